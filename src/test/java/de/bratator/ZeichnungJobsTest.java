/*
 * Exercises the drawing tools of the floor plan by firing ribbon buttons and synthetic mouse and
 * key events at the plan's pane, then checks the elements of the current Zeichnung. Each test
 * begins with zeichnung, which opens the two-cave project, shows the floor plan and the elements
 * tab, and fills the shared fields p, ribbon, plan, dc and pane. All helpers read those fields, so
 * they work only after zeichnung has run. Mouse positions are pane pixels, and meterJePixel
 * converts pixel distances into the units the elements store, which the geometric assertions rely
 * on. Dialogs are answered through mitDialog, and warte polls for state that appears later.
 */
package de.bratator;

import static de.bratator.Programm.feld;
import static de.bratator.Programm.fx;
import static de.bratator.Programm.mitDialog;
import static de.bratator.Programm.tue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import de.bratator.bundles.Messages;
import de.bratator.controller.DrawingController;
import de.bratator.controller.Plan2DController;
import de.bratator.controller.RibbonController;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Element;
import de.bratator.draw.FontAlign;
import de.bratator.draw.FontStyle;
import de.bratator.draw.FrameWidth;
import de.bratator.draw.TextScale;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.Regel;
import de.bratator.model.ColorTemplate;
import de.bratator.model.Huf6hle;
import de.bratator.model.Symbol;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die Zeichenaufgaben auf dem Grundriss, mit der Maus auf dem Plan und den Knöpfen des Ribbon:
 * Zeichnungen verwalten, Elemente zeichnen, wählen und ändern, Texte, Symbole, Vorlagen und der
 * Austausch von Zeichnungen als Datei.
 */
class ZeichnungJobsTest {

	/**
	 * Set by zeichnung and null until it has run; the helpers below depend on it.
	 */
	private Programm p;
	private RibbonController ribbon;
	private Plan2DController plan;
	private DrawingController dc;
	/**
	 * Drawing pane of the plan. It receives every synthetic mouse and key event, and taking focus
	 * with it commits text fields.
	 */
	private Pane pane;

	/**
	 * Öffnet das Projekt, zeigt den Grundriss und den Reiter Elemente; dieser legt die erste
	 * Zeichnung an.
	 */
	private Zeichnung zeichnung() throws Exception {
		// Each call opens the project again, so drawings from one test never reach another.
		p = StartTest.zweiHöhlen();
		ribbon = p.getController().getRibbonController();
		dc = p.getController().getDrawingController();
		plan = feld(ribbon, "plan2DController"); //$NON-NLS-1$
		pane = feld(plan, "plan2D"); //$NON-NLS-1$
		// Window focus is required for the focus changes the tests use to commit fields.
		Programm.fokus(p.getStage());
		tue(() -> {
			ribbon.handleView_Plan_Grundriss();
			ribbon.handleView_Elements();
		});
		// Read after both handlers have run, so this is the drawing the elements tab created for
		// the floor plan.
		return fx(plan::getZeichnung);
	}

	/** Drückt den Knopf des Ribbon und wartet, bis die Aufgaben danach erledigt sind */
	private void knopf(String name) throws Exception {
		ButtonBase knopf = feld(ribbon, name);
		// For a toggle button, fire switches the selection and then runs the action handler, as a
		// click does.
		tue(knopf::fire);
		// The empty task gives work queued by the handler its turn before the test reads any
		// state.
		tue(() -> { });
	}

	private static void rufe(Object objekt, String methode) throws Exception {
		// Works like handler in SetupJobsTest but runs at once. Only parameterless methods
		// declared in the object's own class are found.
		Method m = objekt.getClass().getDeclaredMethod(methode);
		m.setAccessible(true);
		m.invoke(objekt);
	}

	private static void warte(Callable<Boolean> bedingung) throws Exception {
		// At most 100 checks 50 ms apart, about five seconds. Each check evaluates the condition
		// through fx.
		for (int i = 0; i < 100 && !fx(bedingung); i++)
			Thread.sleep(50);
		// Checked once more, so that a timeout ends in a failed assertion instead of returning
		// silently.
		assertTrue(fx(bedingung));
	}

	/** Wartet, bis der Plan ein Bild gemalt hat */
	private void gemalt() throws Exception {
		// Requests a redraw, then waits until the plan's redraw flag is cleared, which marks the
		// finished frame.
		tue(plan::redraw);
		warte(() -> !(Boolean) feld(plan, "redraw")); //$NON-NLS-1$
	}

	private void maus(EventType<MouseEvent> typ, double x, double y, MouseButton taste) throws Exception {
		tue(() -> {
			// Scene and screen positions are derived from the pane's own transforms, so x and y
			// are pane pixels regardless of the surrounding layout.
			Point2D s = pane.localToScene(x, y);
			Point2D b = pane.localToScreen(x, y);
			// Click count is 1 and no modifier is held. The primary or secondary button-down flag
			// matches the button, popupTrigger is false and stillSincePress is true, so the plan's
			// context menu must open through the plan's own handling of a secondary press and
			// release.
			Event.fireEvent(pane, new MouseEvent(typ, s.getX(), s.getY(), b.getX(), b.getY(), taste, 1, false, false,
					false, false, taste == MouseButton.PRIMARY, false, taste == MouseButton.SECONDARY, false, false, true, null));
		});
	}

	private void taste(Node ziel, EventType<KeyEvent> typ, KeyCode code) throws Exception {
		// controlDown is true only when the key itself is CONTROL, matching how a real Ctrl press
		// reports.
		tue(() -> Event.fireEvent(ziel, new KeyEvent(typ, "", "", code, false, code == KeyCode.CONTROL, false, false))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Zieht die Maus mit der linken Taste über die Punkte; ein Punkt allein ist ein Klick */
	private void ziehe(double... xy) throws Exception {
		// xy holds x, y pairs: press at the first pair, drag through each later pair, release at
		// the last. With a single pair, press and release fall on the same point, which makes a
		// click.
		maus(MouseEvent.MOUSE_PRESSED, xy[0], xy[1], MouseButton.PRIMARY);
		for (int i = 2; i < xy.length; i += 2)
			maus(MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], MouseButton.PRIMARY);
		maus(MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], MouseButton.PRIMARY);
	}

	/** Zeichnet eine freie Linie von (100, 100) nach (200, 150) */
	private void linie() throws Exception {
		// Tests select this line either around its start (100, 100) or at (150, 135), which lies
		// on its middle segment.
		ziehe(100, 100, 120, 110, 140, 130, 160, 140, 200, 150);
	}

	/** Wählt im Auswahlmodus die Elemente, deren Ankerpunkt im Rechteck liegt */
	private void wähle(double x0, double y0, double x1, double y1) throws Exception {
		// Switches to select mode first, so the drag draws a selection rectangle instead of a
		// shape.
		knopf("toggleDrawSelect"); //$NON-NLS-1$
		ziehe(x0, y0, x1, y1);
	}

	/** Meter je Pixel des Plans */
	private double meterJePixel() throws Exception {
		// Example: with zoom 100 and fitZoom 2, one pixel is 100 / 100 / 2 = 0.5 metres.
		return fx(() -> 100 / p.getDataModel().getAnsichtGrundriss().getZoom() / (Double) feld(plan, "fitZoom")); //$NON-NLS-1$
	}

	private static List<DrawTypes> typen(Zeichnung z) {
		// Element types in list order, so assertions compare both content and order.
		return z.getElements().stream().map(Element::getType).collect(Collectors.toList());
	}

	private static MenuItem eintrag(ContextMenu menü, String schlüssel) {
		// Items are matched by their translated text: top-level items first, then the items of any
		// submenu one level down.
		for (MenuItem item : menü.getItems()) {
			if (item.getText().equals(Messages.getString(schlüssel)))
				return item;
			if (item instanceof Menu)
				for (MenuItem unter : ((Menu) item).getItems())
					if (unter.getText().equals(Messages.getString(schlüssel)))
						return unter;
		}
		// An AssertionError naming the key fails the test when no item has that text.
		throw new AssertionError(schlüssel);
	}

	/** Eine Zeichnung anlegen, in der Liste umbenennen, wählen und löschen */
	@Test
	void zeichnungAnlegenUmbenennenWählenLöschen() throws Exception {
		Zeichnung erste = zeichnung();
		ListView<Zeichnung> liste = feld(dc, "drawing"); //$NON-NLS-1$
		// The new drawing is appended at index 1 with id 1 and immediately becomes the plan's
		// drawing.
		tue(() -> rufe(ribbon, "handleDrawing_New")); //$NON-NLS-1$
		Zeichnung neu = fx(() -> liste.getItems().get(1));
		assertEquals(1, neu.getDrawing_id());
		assertSame(neu, plan.getZeichnung());

		// The list starts editing the new row's name, but its text field appears later, so the
		// test waits for it.
		warte(() -> liste.lookup(".text-field") != null); //$NON-NLS-1$
		TextField name = fx(() -> (TextField) liste.lookup(".text-field")); //$NON-NLS-1$
		tue(() -> name.setText("Seitengang")); //$NON-NLS-1$
		// Enter commits the typed name to the drawing.
		taste(name, KeyEvent.KEY_PRESSED, KeyCode.ENTER);
		assertEquals("Seitengang", neu.getBezeichnung()); //$NON-NLS-1$

		// Selecting row 0 shows the first drawing again and clears the selected flag of the new
		// one.
		tue(() -> liste.getSelectionModel().clearAndSelect(0));
		assertSame(erste, plan.getZeichnung());
		assertFalse(neu.isSelected());

		// With Ja as the answer, the selected first drawing is deleted. The remaining drawing is
		// renumbered from id 1 to id 0.
		mitDialog(() -> rufe(ribbon, "handleDrawing_Delete"), Messages.getString("DrawingController.Ja")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(List.of(neu), fx(() -> List.copyOf(liste.getItems())));
		assertEquals(0, neu.getDrawing_id());
	}

	/** Die gewählte Zeichnung als Datei ausgeben und wieder einlesen */
	@Test
	void zeichnungExportierenUndImportieren(@TempDir Path ordner) throws Exception {
		Zeichnung z = zeichnung();
		knopf("toggleDrawLineCont"); //$NON-NLS-1$
		// A continuous line gives the drawing one element to export.
		linie();
		File datei = ordner.resolve("zeichnung.xml").toFile(); //$NON-NLS-1$
		// The selected drawing is written and then read back while the floor plan is still shown.
		tue(() -> dc.exportDrawing(datei));
		tue(() -> dc.importDrawing(datei));

		List<Zeichnung> liste = dc.getDrawings();
		assertEquals(2, liste.size());
		// die eingelesene kommt nach der gewählten, mit der nächsten Nummer
		assertSame(z, liste.get(0));
		Zeichnung neu = liste.get(1);
		assertEquals(1, neu.getDrawing_id());
		assertTrue(neu.isSelected());
		assertEquals(typen(z), typen(neu));
		// The first element keeps its number of path points through the round trip.
		assertEquals(z.getElements().get(0).getPath().size(), neu.getElements().get(0).getPath().size());

		// eine Zeichnung des Grundrisses passt nicht in den Längsschnitt
		tue(ribbon::handleView_Plan_Längschnitt);
		// The longitudinal section refuses the floor-plan file. mitDialog returns the text of the
		// dialog shown instead.
		String text = mitDialog(() -> dc.importDrawing(datei), null);
		assertEquals(Messages.getString("DrawingController.DisplayType"), text); //$NON-NLS-1$
	}

	/** Der Assistent zeichnet Messzüge, Punkte und Namen in einem Schritt */
	@Test
	void assistentZeichnetMesszüge() throws Exception {
		Zeichnung z = zeichnung();
		// The wizard's dialog is answered with OK.
		mitDialog(() -> rufe(ribbon, "handleDraw_Wizard"), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Set.of(DrawTypes.SURVEY, DrawTypes.POINT, DrawTypes.TEXT_N), Set.copyOf(typen(z)));
		// One SURVEY element is expected for each filtered drawing line whose Punkt is not empty.
		long züge = p.getDataModel().getFilteredDrawData().stream().filter(l -> !l.getPunkt().isEmpty()).count();
		assertEquals(züge, typen(z).stream().filter(t -> t == DrawTypes.SURVEY).count());
		// After the wizard, the drawing no longer shows its plain survey lines.
		assertFalse(z.isDrawMesslinien());

		// A single undo removes everything the wizard added.
		knopf("buttonDrawUndo"); //$NON-NLS-1$
		assertEquals(List.of(), typen(z));
	}

	/** Messlinien, Gitter, Regel und Auswahl der Zeichnung */
	@Test
	void anzeigeDerZeichnung() throws Exception {
		Zeichnung z = zeichnung();
		tue(ribbon::viewZeichnung);
		boolean messlinien = z.isDrawMesslinien();
		// The toggle inverts whatever state the drawing had, so the assertion compares against the
		// state read before.
		knopf("toggleDrawMesslinien"); //$NON-NLS-1$
		assertEquals(!messlinien, z.isDrawMesslinien());
		knopf("toggleGridAnzeigen"); //$NON-NLS-1$
		assertTrue(z.isDrawGrid());

		ComboBox<Regel> regel = feld(ribbon, "comboboxRegel"); //$NON-NLS-1$
		tue(() -> regel.setValue(Regel.GANG));
		assertEquals(Regel.GANG, z.getRegel());
		TextField auswahl = feld(ribbon, "fieldAuswahl"); //$NON-NLS-1$
		tue(() -> {
			auswahl.requestFocus();
			// Spaces around 2 are dropped, and the value is committed when the pane takes focus.
			auswahl.setText(" 2 "); //$NON-NLS-1$
			pane.requestFocus();
		});
		assertEquals("2", z.getAuswahl()); //$NON-NLS-1$
		// Once a selection is entered, survey lines are on, whatever state the toggle left them
		// in.
		assertTrue(z.isDrawMesslinien());
	}

	/** Eine Vorlage zeigen, verschieben, spiegeln und ausblenden */
	@Test
	void vorlageAnpassen(@TempDir Path ordner) throws Exception {
		Zeichnung z = zeichnung();
		File skizze = ordner.resolve("skizze.png").toFile(); //$NON-NLS-1$
		// A blank 40 by 30 pixel PNG; only its width is checked.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", skizze); //$NON-NLS-1$
		// die gewählte Datei wird die Vorlage, wie nach der Dateiauswahl von Vorlage laden
		tue(() -> {
			// Same as after a file is chosen: set the draft file, then redraw the caves so the
			// plan loads the image.
			z.setDraftFile(skizze.getPath());
			p.getController().getCavelistController().drawCaves();
		});
		Image bild = feld(plan, "draftImage"); //$NON-NLS-1$
		assertFalse(bild.isError());
		assertEquals(40, bild.getWidth());

		knopf("toggleVorlageAnpassen"); //$NON-NLS-1$
		assertEquals(DrawModus.VORLAGE, plan.getModus());
		double x = z.getDraftX();
		// The drag moves 100 pixels to the right in two steps. The draft's x must grow by the same
		// distance in metres, for example 50 at 0.5 metres per pixel.
		ziehe(100, 100, 150, 100, 200, 100);
		assertEquals(x + 100 * meterJePixel(), z.getDraftX(), 1e-9);

		knopf("toggleVorlageSpiegeln"); //$NON-NLS-1$
		assertTrue(z.isDraftMirror());
		// Hiding the draft also leaves draft mode and returns the plan to VIEW.
		knopf("toggleVorlageAnzeigen"); //$NON-NLS-1$
		assertFalse(z.isDraftDisplay());
		assertEquals(DrawModus.VIEW, plan.getModus());

		// eine SVG-Vorlage, deren Strichfarbe ein Name ist
		File svg = ordner.resolve("skizze.svg").toFile(); //$NON-NLS-1$
		// An SVG with one path whose stroke is the colour name black. The plan is expected to turn
		// it into one sketch element drawn in mid grey.
		Files.writeString(svg.toPath(), "<?xml version=\"1.0\"?>\n<!DOCTYPE svg>\n" //$NON-NLS-1$
				+ "<path stroke=\"black\" d=\"M0,0 10,10 20,0\" />\n"); //$NON-NLS-1$
		tue(() -> {
			z.setDraftFile(svg.getPath());
			p.getController().getCavelistController().drawCaves();
		});
		List<Element> linien = feld(plan, "sketch"); //$NON-NLS-1$
		assertEquals(1, linien.size());
		assertEquals(Color.gray(0.5), linien.get(0).getColor());
	}

	/** Die Bearbeitungsmodi aus dem Ribbon, mit Strg und aus dem Kontextmenü */
	@Test
	void bearbeitungsmodusWählen() throws Exception {
		zeichnung();
		// Each pair holds a ribbon toggle's field name and the mode it should set; the loop ends
		// with DRAW active.
		String[][] modi = { { "toggleDrawSelect", "SELECT" }, { "toggleDrawMove", "MOVE_1" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				{ "toggleDrawChange", "CHANGE" }, { "toggleDrawElement", "DRAW" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (String[] modus : modi) {
			knopf(modus[0]);
			assertEquals(DrawModus.valueOf(modus[1]), plan.getModus(), modus[0]);
		}
		// Holding Ctrl switches to SELECT, and releasing it restores the mode from before, DRAW.
		taste(pane, KeyEvent.KEY_PRESSED, KeyCode.CONTROL);
		assertEquals(DrawModus.SELECT, plan.getModus());
		taste(pane, KeyEvent.KEY_RELEASED, KeyCode.CONTROL);
		assertEquals(DrawModus.DRAW, plan.getModus());

		// A right-button press and release at the same point open the plan's context menu.
		maus(MouseEvent.MOUSE_PRESSED, 300, 300, MouseButton.SECONDARY);
		maus(MouseEvent.MOUSE_RELEASED, 300, 300, MouseButton.SECONDARY);
		ContextMenu menü = feld(plan, "contextMenuDraw"); //$NON-NLS-1$
		assertTrue(fx(menü::isShowing));
		// The menu item is fired, and the empty task that follows lets its handler finish.
		tue(() -> eintrag(menü, "Plan2DController.Auswählen").fire()); //$NON-NLS-1$
		tue(() -> { });
		assertEquals(DrawModus.SELECT, plan.getModus());
	}

	/** Eine Begrenzungslinie zeichnen und ihre Linienart ändern */
	@Test
	void begrenzungslinieZeichnenUndÄndern() throws Exception {
		Zeichnung z = zeichnung();
		knopf("toggleDrawDash"); //$NON-NLS-1$
		// The dash toggle combined with line width 3 produces the type DASH_3.
		knopf("toggleDrawLine3"); //$NON-NLS-1$
		linie();
		assertEquals(List.of(DrawTypes.DASH_3), typen(z));
		Element linie = z.getElements().get(0);
		// The five drag points leave at least three path points, and the smoothed Bézier curve has
		// more points than the path.
		assertTrue(linie.getPath().size() >= 3);
		assertTrue(linie.getBezier().size() > linie.getPath().size());

		// The rectangle around the start point selects the line. The continuous-line toggle then
		// changes its type to LINE_3 and keeps the 3.
		wähle(90, 90, 110, 110);
		knopf("toggleDrawLineCont"); //$NON-NLS-1$
		assertEquals(DrawTypes.LINE_3, linie.getType());
	}

	/** Feste, zufällige und eigene Symbole setzen */
	@Test
	void symboleSetzen() throws Exception {
		Zeichnung z = zeichnung();
		knopf("toggleDrawStar"); //$NON-NLS-1$
		ziehe(300, 300);
		knopf("toggleDrawRock"); //$NON-NLS-1$
		ziehe(400, 300);
		// One click with the rock tool produces four ROCK elements after the single star.
		assertEquals(List.of(DrawTypes.STAR, DrawTypes.ROCK, DrawTypes.ROCK, DrawTypes.ROCK, DrawTypes.ROCK), typen(z));
		// die Teile eines Felsens gehen mit einem Schritt zurück
		knopf("buttonDrawUndo"); //$NON-NLS-1$
		// All four rock parts go back with one undo.
		assertEquals(List.of(DrawTypes.STAR), typen(z));

		// Number 0, scale 2.0, blue as first colour and cyan as second; the placed element takes
		// the first colour and the scale.
		Symbol tropfen = new Symbol(0, "Tropfen", "Tropfen", "M 0 0 L 10 0 L 10 10 Z", 2.0, true, true, true, Color.BLUE, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Color.CYAN);
		ComboBox<Symbol> symbole = feld(ribbon, "comboboxSymbol"); //$NON-NLS-1$
		tue(() -> {
			p.getDataModel().getSymbole().add(tropfen);
			// The combo's list is refreshed from the model before setValue selects the new symbol.
			ribbon.handleSymbole_Showing();
			symbole.setValue(tropfen);
		});
		ziehe(500, 300);
		// Index 1, because the star stays at index 0.
		Element symbol = z.getElements().get(1);
		assertEquals(DrawTypes.SYMBOL, symbol.getType());
		assertEquals("Tropfen", symbol.getText()); //$NON-NLS-1$
		assertEquals(Color.BLUE, symbol.getColor());
		assertEquals(2.0, symbol.getScale());
	}

	/** Rahmen und Kreis aufziehen, eine Fläche füllen */
	@Test
	void formenUndFlächen() throws Exception {
		Zeichnung z = zeichnung();
		double m = meterJePixel();
		knopf("toggleDrawFrame"); //$NON-NLS-1$
		maus(MouseEvent.MOUSE_PRESSED, 100, 100, MouseButton.PRIMARY);
		maus(MouseEvent.MOUSE_DRAGGED, 300, 250, MouseButton.PRIMARY);
		Labeled status = feld(p.getController(), "status"); //$NON-NLS-1$
		// The frame spans 200 by 150 pixels. At 0.05 metres per pixel and scale 500, the width is
		// 200 × 0.05 / 5 = 2.00 cm, and the height is three quarters of that, 1.50 cm.
		double cm = 200 * m / (p.getDataModel().getAnsichtGrundriss().getMaßstabDouble() / 100);
		assertTrue(fx(status::getText).endsWith(String.format("%.2f cm, %.2f cm", cm, cm * 0.75)), fx(status::getText)); //$NON-NLS-1$
		maus(MouseEvent.MOUSE_RELEASED, 300, 250, MouseButton.PRIMARY);
		Element rahmen = z.getElements().get(0);
		assertEquals(DrawTypes.FRAME, rahmen.getType());
		// The third path point is the corner opposite the anchor, at (200 m, -150 m). y is
		// negative because pane y grows downward.
		assertEquals(0, rahmen.getPath().get(2).distance(200 * m, -150 * m), 1e-9);

		knopf("toggleDrawCircle"); //$NON-NLS-1$
		ziehe(500, 300, 540, 300);
		// The circle is dragged 40 pixels to the right, so its second point lies 40 pixels' worth
		// of metres from the centre.
		assertEquals(0, z.getElements().get(1).getPath().get(1).distance(40 * m, 0), 1e-9);

		// The test waits for a painted frame before the fill is started.
		gemalt();
		knopf("toggleDrawFloodFill"); //$NON-NLS-1$
		// A click at (200, 200), inside the frame.
		ziehe(200, 200);
		Element fläche = z.getElements().get(2);
		assertEquals(DrawTypes.FLOOD, fläche.getType());
		for (Point2D punkt : fläche.getPath()) {
			// Each fill point is moved from the fill's anchor to the frame's anchor. It must then
			// lie strictly inside the 200 by 150 pixel frame.
			Point2D im = fläche.getPoint().add(punkt).subtract(rahmen.getPoint());
			assertTrue(im.getX() > 0 && im.getX() < 200 * m && im.getY() < 0 && im.getY() > -150 * m, im.toString());
		}
	}

	/** Ein Bild in sein Rechteck malen */
	@Test
	void bildEinfügen(@TempDir Path ordner) throws Exception {
		Zeichnung z = zeichnung();
		File datei = ordner.resolve("bild.png").toFile(); //$NON-NLS-1$
		BufferedImage rot = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics stift = rot.getGraphics();
		stift.setColor(java.awt.Color.RED);
		stift.fillRect(0, 0, 40, 30);
		// A red 40 by 30 image, so the pixel check below can tell it from the background.
		ImageIO.write(rot, "png", datei); //$NON-NLS-1$
		knopf("toggleDrawFrame"); //$NON-NLS-1$
		ziehe(100, 100, 300, 250);
		// was das Einfügen nach der Dateiauswahl tut, im aufgezogenen Rechteck
		Element rahmen = z.getElements().get(0);
		// The bitmap reuses the frame's anchor and path, takes the next order number, and has
		// transparent colours.
		tue(() -> z.add(new Element(rahmen.getX(), rahmen.getY(), DrawTypes.BITMAP, z.getOrder(true), Color.TRANSPARENT,
				Color.TRANSPARENT, datei.getPath(), rahmen.getPath(), 0)));
		gemalt();
		Canvas canvas = feld(plan, "canvas"); //$NON-NLS-1$
		// (200, 175) is the centre of the frame dragged from (100, 100) to (300, 250), so the
		// pixel there must come from the red image.
		assertEquals(Color.RED, fx(() -> canvas.snapshot(null, null).getPixelReader().getColor(200, 175)));
	}

	/**
	 * Der Plankopf füllt den Rahmen mit den Daten der Höhle; die Höhle hat keine UTM-Zone, das
	 * Projekt lässt sich mit ihm sichern und wieder öffnen
	 */
	@Test
	void plankopfEinfügen(@TempDir Path ordner) throws Exception {
		Zeichnung z = zeichnung();
		tue(() -> {
			Huf6hle höhle = p.getController().getCavelistController().getSelectedCaves().get(0);
			// The selected cave gets zero coordinates, zone 0 and the NUL character as zone
			// letter.
			höhle.setLat(0.0);
			höhle.setLon(0.0);
			höhle.setZoneLon(0);
			höhle.setZoneLat('\0');
		});
		knopf("toggleDrawHeader"); //$NON-NLS-1$
		ziehe(100, 100, 400, 300);
		// Fourteen elements: the frame first, then thirteen texts.
		assertEquals(14, z.getElements().size());
		assertEquals(DrawTypes.FRAME, z.getElements().get(0).getType());
		List<String> texte = z.getElements().stream().skip(1).map(Element::getText).collect(Collectors.toList());
		assertTrue(texte.contains("Höhle: Testhöhle"), texte.toString()); //$NON-NLS-1$
		assertTrue(texte.contains("Gebiet: zweiHoehlen"), texte.toString()); //$NON-NLS-1$
		// The text at index 6 is the UTM entry, which must not carry the NUL zone letter.
		String utm = texte.get(6);
		assertFalse(utm.contains("\0"), utm); //$NON-NLS-1$

		// The file is copied, so saving never changes the shared project copy.
		File datei = Files.copy(StartTest.ZWEI_HÖHLEN.toPath(), ordner.resolve("kopf.xml")).toFile(); //$NON-NLS-1$
		tue(() -> {
			p.setFile(datei);
			ribbon.handleButton_File_Save();
		});
		// The saved XML must contain no NUL character either.
		assertFalse(Files.readString(datei.toPath()).contains("\0")); //$NON-NLS-1$
		tue(() -> ribbon.openFile(datei));
		// After reopening, some drawing of the first cave still holds exactly the same UTM text.
		assertTrue(p.getDataModel().getCaveList().get(0).getDrawing_plan().stream()
				.anyMatch(g -> g.getElements().stream().anyMatch(e -> utm.equals(e.getText()))), utm);
	}

	/** Einen Text schreiben, fett und links setzen und im Ändern-Modus neu schreiben */
	@Test
	void textSchreibenUndÄndern() throws Exception {
		Zeichnung z = zeichnung();
		TextArea feld = feld(plan, "textField"); //$NON-NLS-1$
		knopf("toggleDrawText1"); //$NON-NLS-1$
		ziehe(300, 300);
		// A click with the text tool puts focus in the plan's text area.
		assertTrue(fx(feld::isFocused));
		tue(() -> {
			feld.setText("Halle"); //$NON-NLS-1$
			// Moving focus to the pane commits the text as a new TEXT_A element.
			pane.requestFocus();
		});
		Element text = z.getElements().get(0);
		assertEquals(DrawTypes.TEXT_A, text.getType());
		assertEquals("Halle", text.getText()); //$NON-NLS-1$

		// The rectangle around the click point selects the text, so style and alignment apply to
		// it.
		wähle(290, 290, 310, 310);
		knopf("toggleDrawStyleBold"); //$NON-NLS-1$
		knopf("toggleDrawAlignLeft"); //$NON-NLS-1$
		assertEquals(FontStyle.BOLD, text.getStyle());
		assertEquals(FontAlign.LEFT, text.getAlign());

		knopf("toggleDrawChange"); //$NON-NLS-1$
		// A click on the text in change mode loads its content back into the text area.
		ziehe(305, 300);
		assertEquals("Halle", fx(feld::getText)); //$NON-NLS-1$
		tue(() -> {
			feld.setText("Dom"); //$NON-NLS-1$
			pane.requestFocus();
		});
		assertEquals("Dom", text.getText()); //$NON-NLS-1$
	}

	/** Wählen, mit Pfeiltaste und Maus verschieben, kopieren, einfügen, rückgängig, löschen */
	@Test
	void elementeWählenVerschiebenKopierenLöschen() throws Exception {
		Zeichnung z = zeichnung();
		double m = meterJePixel();
		knopf("toggleDrawLineCont"); //$NON-NLS-1$
		linie();
		Element linie = z.getElements().get(0);
		double x = linie.getX();
		knopf("toggleDrawSelect"); //$NON-NLS-1$
		// A click on the middle segment selects the line; the selection can appear later, so the
		// test waits for it.
		ziehe(150, 135);
		warte(linie::isSelected);
		// One right-arrow press moves the selected line by one pixel, that is x + m.
		taste(pane, KeyEvent.KEY_PRESSED, KeyCode.RIGHT);
		assertEquals(x + m, linie.getX(), 1e-9);
		knopf("toggleDrawMove"); //$NON-NLS-1$
		// Dragging 100 pixels in move mode, after the one pixel from the arrow key, gives x + 101
		// m.
		ziehe(150, 130, 200, 130, 250, 130);
		assertEquals(x + 101 * m, linie.getX(), 1e-9);

		knopf("buttonDrawCopy"); //$NON-NLS-1$
		// Paste adds the copy, selects it and switches the plan to MOVE.
		knopf("buttonDrawPaste"); //$NON-NLS-1$
		assertEquals(2, z.getElements().size());
		Element kopie = z.getElements().get(1);
		assertTrue(kopie.isSelected());
		assertEquals(DrawModus.MOVE, plan.getModus());
		// Delete removes only the selected copy.
		knopf("toggleDrawDelete"); //$NON-NLS-1$
		assertEquals(List.of(linie), z.getElements());
		knopf("buttonDrawUndo"); //$NON-NLS-1$
		assertEquals(List.of(linie, kopie), z.getElements());
		knopf("buttonDrawRedo"); //$NON-NLS-1$
		assertEquals(List.of(linie), z.getElements());

		// Esc nimmt das zuletzt gezeichnete Element zurück
		knopf("toggleDrawElement"); //$NON-NLS-1$
		linie();
		assertEquals(2, z.getElements().size());
		// Esc removes the element drawn last, leaving only the original line.
		taste(pane, KeyEvent.KEY_PRESSED, KeyCode.ESCAPE);
		assertEquals(List.of(linie), z.getElements());
	}

	/** Farbe, Reihenfolge und Umkehren des gewählten Elements */
	@Test
	void farbeReihenfolgeUmkehren() throws Exception {
		Zeichnung z = zeichnung();
		knopf("toggleDrawLineCont"); //$NON-NLS-1$
		linie();
		// A second line, starting at (300, 300), outside the selection rectangle used next.
		ziehe(300, 300, 320, 320, 340, 330, 400, 340);
		Element erste = z.getElements().get(0);
		Element zweite = z.getElements().get(1);
		wähle(90, 90, 110, 110);
		ColorPicker farbe = feld(ribbon, "colorPicker"); //$NON-NLS-1$
		tue(() -> {
			farbe.setValue(Color.RED);
			// The ActionEvent applies the picker colour to the selected first line only; the
			// second stays black.
			farbe.fireEvent(new ActionEvent());
		});
		assertEquals(Color.RED, erste.getColor());
		assertEquals(Color.BLACK, zweite.getColor());
		// Bringing the first line to the front gives it a higher order than the second, and
		// sending it back gives it a lower one.
		knopf("toggleDrawFront"); //$NON-NLS-1$
		assertTrue(erste.getOrder() > zweite.getOrder());
		knopf("toggleDrawBack"); //$NON-NLS-1$
		assertTrue(erste.getOrder() < zweite.getOrder());
		// The test waits for a painted frame before inverting.
		gemalt();
		double maß = erste.getScale();
		knopf("buttonDrawInvert"); //$NON-NLS-1$
		// Inverting negates the line's scale.
		assertEquals(-maß, erste.getScale());
	}

	/** Eine Farbvorlage anlegen, benennen, wählen und löschen */
	@Test
	void farbvorlagen() throws Exception {
		zeichnung();
		ComboBox<ColorTemplate> vorlagen = feld(ribbon, "comboboxColorTemplate"); //$NON-NLS-1$
		ColorPicker farbe = feld(ribbon, "colorPicker"); //$NON-NLS-1$
		TextField name = feld(ribbon, "fieldColorTemplate"); //$NON-NLS-1$
		tue(() -> farbe.setValue(Color.GREEN));
		// The combo's context menu entry Neu puts focus in the name field.
		tue(() -> eintrag(vorlagen.getContextMenu(), "RibbonController.Neu").fire()); //$NON-NLS-1$
		assertTrue(fx(name::isFocused));
		tue(() -> name.setText("Wasser")); //$NON-NLS-1$
		// Enter creates the template with the picker's current colour, green.
		taste(name, KeyEvent.KEY_PRESSED, KeyCode.ENTER);
		ColorTemplate wasser = p.getDataModel().getColorTemplates().get(0);
		assertEquals("Wasser", wasser.getName()); //$NON-NLS-1$
		assertEquals(Color.GREEN, wasser.getColor());

		tue(() -> farbe.setValue(Color.BLUE));
		tue(() -> {
			// Showing and hiding the combo applies the selected template, so both the picker and
			// the plan's colour return to green.
			vorlagen.show();
			vorlagen.hide();
		});
		assertEquals(Color.GREEN, farbe.getValue());
		assertEquals(Color.GREEN, feld(plan, "color")); //$NON-NLS-1$

		// Deleting the only template leaves the list empty.
		tue(() -> eintrag(vorlagen.getContextMenu(), "RibbonController.Löschen").fire()); //$NON-NLS-1$
		assertEquals(List.of(), p.getDataModel().getColorTemplates());
	}

	/** Linie kappen, zwei Linien verbinden, spiegeln */
	@Test
	void linienKappenVerbindenSpiegeln() throws Exception {
		Zeichnung z = zeichnung();
		double m = meterJePixel();
		ContextMenu menü = feld(plan, "contextMenuDraw"); //$NON-NLS-1$
		knopf("toggleDrawLineCont"); //$NON-NLS-1$
		// Line a runs from 100 to 300 at y 400, and the second line from 330 to 430.
		ziehe(100, 400, 150, 400, 200, 400, 250, 400, 300, 400);
		ziehe(330, 400, 380, 400, 430, 400);
		Element a = z.getElements().get(0);
		// The rectangle around a's start selects only a.
		wähle(90, 390, 110, 410);
		maus(MouseEvent.MOUSE_PRESSED, 150, 400, MouseButton.SECONDARY);
		maus(MouseEvent.MOUSE_RELEASED, 150, 400, MouseButton.SECONDARY);
		// Kurz cuts a at x 150. a is replaced by its longer part, which starts 50 pixels further
		// right, within 2 pixels.
		tue(() -> eintrag(menü, "Plan2DController.Kurz").fire()); //$NON-NLS-1$
		// die längere Seite bleibt, vom Schnitt an
		Element rest = z.getElements().get(1);
		assertFalse(z.getElements().contains(a));
		assertEquals(a.getX() + 50 * m, rest.getX(), 2 * m);

		// The rectangle now covers the anchors at 150 and 330, so both lines are selected.
		wähle(90, 390, 340, 410);
		assertEquals(2, z.countElementSelected());
		// Joining leaves one element running from 150 to 430, so its last point lies 280 pixels
		// from its anchor.
		tue(() -> eintrag(menü, "Plan2DController.Verbinden").fire()); //$NON-NLS-1$
		assertEquals(1, z.getElements().size());
		Element ganz = z.getElements().get(0);
		Point2D ende = ganz.getPath().get(ganz.getPath().size() - 1);
		assertEquals(280 * m, Math.abs(ende.getX()), 2 * m);

		// an der Senkrechten durch den Klick gespiegelt, die Zeichen der Linie mit
		double maß = ganz.getScale();
		// A right click at x 100 sets the vertical mirror axis.
		maus(MouseEvent.MOUSE_PRESSED, 100, 400, MouseButton.SECONDARY);
		maus(MouseEvent.MOUSE_RELEASED, 100, 400, MouseButton.SECONDARY);
		tue(() -> eintrag(menü, "Plan2DController.Spiegeln").fire()); //$NON-NLS-1$
		tue(() -> { });
		Element bild = z.getElements().get(0);
		// The mirrored last point has the negated x, measured from the anchor.
		assertEquals(-ende.getX(), bild.getPath().get(bild.getPath().size() - 1).getX(), 1e-9);
		assertEquals(-maß, bild.getScale());
		assertEquals(DrawModus.MOVE, plan.getModus());
		// Undo restores the joined line with its original scale.
		knopf("buttonDrawUndo"); //$NON-NLS-1$
		assertEquals(List.of(ganz), z.getElements());
		assertEquals(maß, ganz.getScale());
	}

	/** Die Breite eines Rahmens im Elementfeld ändern */
	@Test
	void elementZahlenÄndern() throws Exception {
		Zeichnung z = zeichnung();
		knopf("toggleDrawFrame"); //$NON-NLS-1$
		ziehe(100, 100, 300, 250);
		// The rectangle around the frame's anchor selects it.
		wähle(90, 90, 110, 110);
		Object elemente = feld(p.getController(), "elementController"); //$NON-NLS-1$
		TextField dx = feld(elemente, "dx"); //$NON-NLS-1$
		// The element panel takes the selection later, so the test waits until it shows this
		// frame.
		warte(() -> feld(elemente, "element") == z.getElements().get(0)); //$NON-NLS-1$
		tue(() -> {
			dx.requestFocus();
			// The decimal comma in "2,5" is read as 2.5, and the value is committed when the pane
			// takes focus.
			dx.setText("2,5"); //$NON-NLS-1$
			pane.requestFocus();
		});
		List<Point2D> pfad = z.getElements().get(0).getPath();
		// The frame path has five points. Points 1 and 2 form the right edge and move to x 2.5.
		assertEquals(5, pfad.size());
		assertEquals(2.5, pfad.get(1).getX());
		assertEquals(2.5, pfad.get(2).getX());
	}

	/** Rahmenbreite und Textgröße des Ribbon gelten für neue und gewählte Elemente */
	@Test
	void rahmenbreiteUndTextgröße() throws Exception {
		Zeichnung z = zeichnung();
		ComboBox<FrameWidth> breite = feld(ribbon, "comboboxFrameWidth"); //$NON-NLS-1$
		ComboBox<TextScale> größe = feld(ribbon, "comboboxTextScale"); //$NON-NLS-1$
		tue(() -> {
			// setValue followed by show and hide acts like a choice from the popup.
			breite.setValue(FrameWidth.S8);
			breite.show();
			breite.hide();
		});
		knopf("toggleDrawFrame"); //$NON-NLS-1$
		ziehe(100, 100, 300, 250);
		Element rahmen = z.getElements().get(0);
		// The new frame takes width 8.
		assertEquals(8.0, rahmen.getScale());
		wähle(90, 90, 110, 110);
		tue(() -> {
			breite.setValue(FrameWidth.S1);
			breite.show();
			breite.hide();
		});
		// Changing the width while the frame is selected updates that frame to 1.
		assertEquals(1.0, rahmen.getScale());

		// The plan goes back to draw mode before the text size is changed.
		knopf("toggleDrawElement"); //$NON-NLS-1$
		tue(() -> {
			größe.setValue(TextScale.S8);
			größe.show();
			größe.hide();
		});
		knopf("toggleDrawText1"); //$NON-NLS-1$
		ziehe(400, 400);
		TextArea feld = feld(plan, "textField"); //$NON-NLS-1$
		tue(() -> {
			feld.setText("Gang"); //$NON-NLS-1$
			pane.requestFocus();
		});
		// The new text gets scale 8, the size chosen before it was written.
		assertEquals(8.0, z.getElements().get(1).getScale());
	}
}
