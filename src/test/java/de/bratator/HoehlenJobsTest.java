/*
 * Exercises the cave list and a cave's master data by driving the running application through its
 * controllers. Each test opens the two-cave project from StartTest.zweiHöhlen, changes JavaFX
 * controls inside tue, reads them back through fx, and then checks the data model. The helpers
 * read private controller fields with feld, fire synthetic drag and mouse events, and switch
 * ribbon tabs. koordinatenEinfügen combines these steps to click the paste button and answer the
 * confirmation dialog. In the coordinate tests, copying has to run before pasting because both go
 * through the shared system clipboard.
 */
package de.bratator;

import static de.bratator.Programm.feld;
import static de.bratator.Programm.fx;
import static de.bratator.Programm.mitDialog;
import static de.bratator.Programm.tue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import de.bratator.bundles.Messages;
import de.bratator.controller.CaveListController;
import de.bratator.controller.RibbonController;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.RingAusgleich;
import de.bratator.model.Huf6hle;
import de.bratator.model.Linie;
import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.web.WebView;
import netscape.javascript.JSObject;

/**
 * Die Höhlenliste (Höhlen wählen, anlegen, löschen, verschieben, Koordinaten kopieren und
 * einfügen) und die Stammdaten der Höhle (Felder, Eingang in der Karte, Ringausgleich).
 */
class HoehlenJobsTest {

	/**
	 * The selection model of this list decides which caves the controller's commands act on, so
	 * the tests select rows here before calling a handler.
	 */
	static ListView<Huf6hle> höhlenliste(Programm p) throws Exception {
		return feld(p.getController().getCavelistController(), "caveList"); //$NON-NLS-1$
	}

	/**
	 * The label is read through fx, like the other control reads in these tests, instead of
	 * directly from the test thread.
	 */
	static String status(Programm p) throws Exception {
		Label status = feld(p.getController(), "status"); //$NON-NLS-1$
		return fx(status::getText);
	}

	/**
	 * Wählt in der Liste oder Tabelle nur die Zeile index.
	 */
	static void wähle(MultipleSelectionModel<?> auswahl, int index) throws Exception {
		// In multiple selection mode, select(index) on its own adds to the rows already selected,
		// so the selection is cleared first to leave exactly one row.
		tue(() -> {
			auswahl.clearSelection();
			auswahl.select(index);
		});
	}

	/**
	 * Legt die in der Liste gewählten Zeilen per Drag and Drop auf der Zeile ziel ab; marke ist der
	 * Text, den die Zelle beim Ziehen mitgibt.
	 */
	static void ablegen(ListView<?> liste, int ziel, TransferMode modus, String marke) throws Exception {
		tue(() -> {
			// Only rendered cells are found, so get() throws NoSuchElementException if row ziel
			// has no visible cell.
			Node zelle = liste.lookupAll(".list-cell").stream().filter(n -> ((ListCell<?>) n).getIndex() == ziel)
					.findFirst().get();
			// A DragEvent needs a Dragboard, and no real drag gesture exists, so one is built over
			// a local clipboard and filled with the marker text, e.g. "Cave" in the reordering
			// test.
			Dragboard db = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
			db.setContent(Map.of(DataFormat.PLAIN_TEXT, marke));
			// Only DRAG_DROPPED is fired, without a preceding drag-over, and the cell's drop
			// handler receives the transfer mode modus.
			Event.fireEvent(zelle, new DragEvent(DragEvent.DRAG_DROPPED, db, 0, 0, 0, 0, modus, null, null, null));
		});
	}

	/**
	 * Maustaste über dem Knoten drücken, ziehen und loslassen, in Koordinaten des Knotens.
	 */
	static void maus(Node knoten, double x, double y, double bisX, double bisY) {
		// The three events run in the order press, drag, release, which is the order a drag
		// handler expects.
		for (EventType<MouseEvent> art : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED,
				MouseEvent.MOUSE_RELEASED)) {
			// The press uses the start point and the drag and release use the end point, e.g.
			// maus(web, x, y, x + 40, y - 30) presses on the marker and lets go 40 px to the right
			// and 30 px higher.
			Point2D s = art == MouseEvent.MOUSE_PRESSED ? knoten.localToScene(x, y) : knoten.localToScene(bisX, bisY);
			// Screen coordinates are set equal to scene coordinates. primaryButtonDown is true for
			// the press and drag and false for the release, and the event is marked as synthesized
			// and still-since-press.
			Event.fireEvent(knoten, new MouseEvent(art, s.getX(), s.getY(), s.getX(), s.getY(), MouseButton.PRIMARY, 1,
					false, false, false, false, art != MouseEvent.MOUSE_RELEASED, false, false, true, false, true, null));
		}
	}

	/**
	 * Wählt den Reiter des Ribbons, wie mit einem Klick darauf.
	 */
	static Tab reiter(Programm p, String name) throws Exception {
		// name is the name of the ribbon controller's Tab field, e.g. "tabHöhlen".
		Tab tab = feld(p.getController().getRibbonController(), name);
		// Selecting through the tab pane's selection model triggers the same selection change that
		// a click on the tab does.
		tue(() -> tab.getTabPane().getSelectionModel().select(tab));
		return tab;
	}

	/**
	 * Klickt im Ribbon-Reiter Höhlen auf "Einfügen" der Koordinaten, mit der Maus wie der Benutzer;
	 * den Fokus behält, was ihn vorher hatte.
	 */
	static void koordinatenEinfügen(Programm p) throws Exception {
		// The focus owner is saved before the ribbon tab changes, because the paste target is the
		// control that had focus.
		Node fokus = fx(() -> p.getStage().getScene().getFocusOwner());
		Tab höhlen = reiter(p, "tabHöhlen"); //$NON-NLS-1$
		Programm.fokus(p.getStage());
		Button einfügen = fx(() -> {
			// applyCss creates the skins of the newly shown tab content, so lookupAll can find its
			// buttons by the ".button" style class.
			höhlen.getContent().applyCss();
			// Focus goes back to the earlier owner, e.g. the cave list or the data table, so the
			// paste applies there and not to the ribbon.
			fokus.requestFocus();
			// get() throws if no button carries the localized "Einfügen" text.
			return (Button) höhlen.getContent().lookupAll(".button").stream() //$NON-NLS-1$
					.filter(b -> ((Button) b).getText().equals(Messages.getString("Ribbon.Einfuegen"))).findFirst().get(); //$NON-NLS-1$
		});
		// The click lands 5 px inside the button, and mitDialog answers the confirmation with the
		// localized "Ja".
		mitDialog(() -> maus(einfügen, 5, 5, 5, 5), Messages.getString("CaveListController.Ja")); //$NON-NLS-1$
	}

	@Test
	void höhlenWählenBerechnetUndZeichnetSie() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		tue(p.getController().getRibbonController()::handleView_Plan_Grundriss);
		// The controllers are held as Object because the test only reads their fields through
		// feld.
		Object plan2D = feld(p.getController().getRibbonController(), "plan2DController"); //$NON-NLS-1$
		Object bild = feld(plan2D, "canvas"); //$NON-NLS-1$

		tue(() -> höhlenliste(p).getSelectionModel().selectAll());

		// Sorted index 1 is the second cave. Its position relative to the first cave is only known
		// once the selection has made it compute.
		Huf6hle nachbar = p.getDataModel().getSortedCaveList().get(1);
		assertEquals(Messages.getString("CaveListController.AusgewählteHöhlen") + ": 2", status(p)); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(nachbar.isSelected());
		// 0.003° nördlich, 0.004° östlich und 50 m über dem Eingang der ersten Höhle
		assertEquals(333.5, nachbar.getY(), 0.5);
		assertEquals(301.3, nachbar.getX(), 0.5);
		assertEquals(50, nachbar.getZ(), 1e-9);
		assertEquals(15, p.getDataModel().getFilteredDrawData().size());
		// Redrawing replaces the canvas object, so the reference taken before the selection must
		// differ from the current one.
		assertNotSame(bild, feld(plan2D, "canvas")); //$NON-NLS-1$
	}

	@Test
	void neueHöhleFolgtDerGewähltenUndÖffnetIhreStammdaten() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		reiter(p, "tabGrafik"); //$NON-NLS-1$
		tue(p.getController().getRibbonController()::handleView_Plan_Grundriss);
		Huf6hle nachbar = p.getDataModel().getSortedCaveList().get(1);

		tue(p.getController().getCavelistController()::handleCave_New);

		// After handleCave_New, the new cave is the selected item in the list.
		Huf6hle neu = fx(() -> höhlenliste(p).getSelectionModel().getSelectedItem());
		// The new cave takes sorted position 1, right after the selected one, and the ids are
		// renumbered so the neighbour moves from 1 to 2.
		assertEquals(List.of(0L, 1L, 2L), p.getDataModel().getSortedCaveList().stream().map(Huf6hle::getCave_id).toList());
		assertSame(neu, p.getDataModel().getSortedCaveList().get(1));
		// The neighbour's measured lines are renumbered too, so each one now carries cave id 2.
		assertTrue(p.getDataModel().getCaveData().stream().filter(l -> l.getCave() == nachbar)
				.allMatch(l -> l.getCave_id() == 2));
		assertEquals(DisplayTypes.DATEN, p.getDataModel().getRibbon().getDisplayType());
		Object stammdaten = feld(p.getController(), "cavedataController"); //$NON-NLS-1$
		Node ansicht = feld(stammdaten, "caveDataView"); //$NON-NLS-1$
		TextField kataster = feld(stammdaten, "fieldKataster"); //$NON-NLS-1$
		assertTrue(fx(() -> ansicht.isVisible() && p.getStage().getScene().getFocusOwner() == kataster));
	}

	@Test
	void höhleLöschenNimmtIhreLinienMit() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		Huf6hle nachbar = p.getDataModel().getSortedCaveList().get(1);

		// mitDialog returns the dialog's question text and answers it with "Ja".
		String frage = mitDialog(p.getController().getCavelistController()::handleCave_Delete,
				Messages.getString("CaveListController.Ja")); //$NON-NLS-1$

		assertEquals(Messages.getString("CaveListController.HöhlenLöschen"), frage); //$NON-NLS-1$
		// Only the neighbour survives. Its four lines remain and the selection moves to it.
		assertEquals(List.of(nachbar), p.getDataModel().getCaveList());
		assertEquals(4, p.getDataModel().getCaveData().size());
		assertTrue(p.getDataModel().getCaveData().stream().allMatch(l -> l.getCave() == nachbar));
		assertEquals(List.of(nachbar), fx(() -> List.copyOf(höhlenliste(p).getSelectionModel().getSelectedItems())));
		// Deleting a cave marks the project as unsaved.
		assertFalse(p.getDataModel().isSaved());
	}

	@Test
	void höhleAufEineAndereZiehenOrdnetDieListeNeu() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		ListView<Huf6hle> liste = höhlenliste(p);
		Huf6hle erste = p.getDataModel().getSortedCaveList().get(0);

		// die gewählte erste Höhle auf die letzte ziehen: sie kommt hinter diese
		ablegen(liste, 1, TransferMode.MOVE, "Cave"); //$NON-NLS-1$

		// The first cave is dropped onto row 1 and ends up behind the neighbour, and its cave id
		// follows its new position.
		assertEquals(List.of("Nachbarhöhle", "Testhöhle"), fx(() -> liste.getItems().stream().map(Huf6hle::getHöhle).toList())); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, erste.getCave_id());
	}

	@Test
	void koordinatenEinerLinieKopierenUndAufDenFestpunktEinfügen() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		tue(p.getController().getRibbonController()::viewDaten);
		TableView<Linie> tabelle = feld(p.getController().getCavedatatableController(), "dataTable"); //$NON-NLS-1$
		Linie festpunkt = fx(() -> tabelle.getItems().get(0));
		Linie station13 = fx(() -> tabelle.getItems().get(3));
		// The values of station 1.3 are copied out first, because moving the fixed point shifts
		// the whole cave and changes the same objects in place.
		double[] lage13 = { station13.getX(), station13.getY(), station13.getZ() };

		wähle(tabelle.getSelectionModel(), 3);
		// handleKoor_Copy acts on the row that is selected in the data table, here index 3.
		tue(p.getController().getCavelistController()::handleKoor_Copy);

		// 9.76 m östlich, 8.30 m südlich und 1.04 m unter dem Eingang auf 47.5° / 11.0° / 1200 m
		String text = String.format("%s: %.7f°, %s: %.7f°, %s: %.2f m", Messages.getString("CaveListController.Breite"), //$NON-NLS-1$ //$NON-NLS-2$
				47.4999254, Messages.getString("CaveListController.Länge"), 11.0001296, //$NON-NLS-1$
				Messages.getString("CaveListController.Höhe"), 1198.96); //$NON-NLS-1$
		assertEquals(text, status(p));
		// The same formatted text appears in the status line and on the system clipboard.
		assertEquals(text, fx(() -> Clipboard.getSystemClipboard().getString()));

		// zurück auf den Festpunkt der Höhle: er liegt dann auf Station 1.3
		wähle(tabelle.getSelectionModel(), 0);
		koordinatenEinfügen(p);
		// After the paste, the fixed point sits within 1 mm of the old position of station 1.3.
		assertEquals(lage13[0], festpunkt.getX(), 1e-3);
		assertEquals(lage13[1], festpunkt.getY(), 1e-3);
		assertEquals(lage13[2], festpunkt.getZ(), 1e-3);
	}

	@Test
	void kopierteKoordinatenInDieHöhlenlisteEinfügen() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		CaveListController liste = p.getController().getCavelistController();
		tue(p.getController().getRibbonController()::viewDaten);
		TableView<Linie> tabelle = feld(p.getController().getCavedatatableController(), "dataTable"); //$NON-NLS-1$
		wähle(tabelle.getSelectionModel(), 3);
		tue(liste::handleKoor_Copy);
		Huf6hle nachbar = p.getDataModel().getSortedCaveList().get(1);

		wähle(höhlenliste(p).getSelectionModel(), 1);
		// Focus on the cave list makes the paste target the selected cave instead of the data
		// table row.
		tue(liste::requestFocus);
		koordinatenEinfügen(p);

		// The pasted latitude, longitude and altitude become the neighbour's entrance, and an
		// elevation value is looked up for it.
		assertEquals(47.4999254, nachbar.getLat(), 1e-7);
		assertEquals(11.0001296, nachbar.getLon(), 1e-7);
		assertEquals(1198.96, nachbar.getAlt(), 0.01);
		assertNotEquals(0, nachbar.getDem());
	}

	@Test
	void stammdatenÄndernRechnetDieHöhleNeu() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		Huf6hle höhle = p.getDataModel().getSortedCaveList().get(0);
		Object stammdaten = feld(p.getController(), "cavedataController"); //$NON-NLS-1$
		TextField feldHöhle = feld(stammdaten, "fieldHöhle"); //$NON-NLS-1$
		TextField breite = feld(stammdaten, "fieldBreite"); //$NON-NLS-1$
		TextField info = feld(stammdaten, "fieldInfo"); //$NON-NLS-1$
		Programm.fokus(p.getStage());

		// A field's value is taken over when it loses focus, so each requestFocus commits the
		// field edited before it; the final info.requestFocus commits the latitude.
		tue(() -> {
			p.getController().getRibbonController().viewDaten();
			feldHöhle.requestFocus();
			feldHöhle.setText("Großhöhle"); //$NON-NLS-1$
			breite.requestFocus();
			breite.setText("47,6"); //$NON-NLS-1$
			info.requestFocus();
		});

		assertTrue(p.getDataModel().getCaveData().stream().filter(l -> l.getCave() == höhle)
				.allMatch(l -> l.getHöhle().equals("Großhöhle"))); //$NON-NLS-1$
		assertEquals(47.6, höhle.getLat());
		// The comma input "47,6" is read as 47.6 and written back with seven decimals.
		assertEquals("47,6000000", fx(breite::getText)); //$NON-NLS-1$
		// Gitter des Stand-ins bei 47.6° / 11.0°: 0.6 * 950 + 0.4 * 1120
		assertEquals(1018.0, höhle.getDem(), 0.01);
		assertNotEquals(0, höhle.getDeklination());
		assertFalse(p.getDataModel().isSaved());
	}

	@Test
	void eingangInDerKarteVerschieben() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		Huf6hle höhle = p.getDataModel().getSortedCaveList().get(0);
		tue(p.getController().getRibbonController()::handleView_Plan_Map);
		Object karte = feld(p.getController().getRibbonController(), "planmapController"); //$NON-NLS-1$
		WebView web = feld(karte, "webView"); //$NON-NLS-1$
		// The map page gets at most 200 × 50 ms = 10 s to finish loading before the marker is
		// queried.
		for (int i = 0; i < 200 && fx(() -> web.getEngine().getLoadWorker().getState()) != Worker.State.SUCCEEDED; i++)
			Thread.sleep(50);
		// The script asks the loaded page for the pixel position of the first marker, using its
		// screenX and screenY functions.
		JSObject lage = fx(() -> (JSObject) web.getEngine().executeScript("[screenX(markers[0].lon), screenY(markers[0].lat)]")); //$NON-NLS-1$
		double x = fx(() -> ((Number) lage.getSlot(0)).doubleValue());
		double y = fx(() -> ((Number) lage.getSlot(1)).doubleValue());

		// die Markierung 40 Pixel nach Osten und 30 nach Norden ziehen
		tue(() -> maus(web, x, y, x + 40, y - 30));

		// Moving right and up on the map raises both longitude and latitude above the entrance's
		// 11.0° / 47.5°.
		assertTrue(höhle.getLat() > 47.5 && höhle.getLon() > 11.0, höhle.getLat() + " / " + höhle.getLon()); //$NON-NLS-1$
		// After the move, the altitude is taken from the elevation at the new position, so it no
		// longer equals 1200.
		assertEquals(höhle.getDem(), höhle.getAlt());
		assertNotEquals(1200, höhle.getAlt());
		assertNotEquals(0, höhle.getDeklination());
		TextField breite = feld(feld(p.getController(), "cavedataController"), "fieldBreite"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(String.format("%.7f", höhle.getLat()), fx(breite::getText)); //$NON-NLS-1$
	}

	@Test
	void ringausgleichVerteiltDenSchlussfehler() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		RibbonController ribbon = p.getController().getRibbonController();
		Huf6hle höhle = p.getDataModel().getSortedCaveList().get(0);
		// Lines with ids 1 to 4 of the first cave form the closed ring.
		List<Linie> ring = p.getDataModel().getCaveData().stream()
				.filter(l -> l.getCave() == höhle && l.getId() >= 1 && l.getId() <= 4).toList();
		ToggleButton kein = feld(ribbon, "toggleAusgleichKein"); //$NON-NLS-1$
		ToggleButton auto = feld(ribbon, "toggleAusgleichAuto"); //$NON-NLS-1$
		// Switching to "none" first gives a known starting point of zero correction, so the later
		// check shows the change made by "auto".
		tue(kein::fire);
		assertEquals(0, ring.get(0).getAusgleich());

		tue(auto::fire);

		assertEquals(RingAusgleich.AUTO, höhle.getRingAusgleich());
		assertTrue(auto.isSelected() && !kein.isSelected());
		// der Schlussfehler des Rings 1.0-1.1-1.2-1.3-1.0 liegt gleich auf allen vier Linien
		assertTrue(ring.get(0).getAusgleich() > 0.1);
		for (Linie linie : ring)
			assertEquals(ring.get(0).getAusgleich(), linie.getAusgleich(), 1e-9);
		// The statistics hold a single entry after the loop closure is computed.
		assertEquals(1, p.getDataModel().getSortedStatistik().size());
	}
}
