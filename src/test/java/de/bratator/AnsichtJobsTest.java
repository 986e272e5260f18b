/*
 * Drives the program's views through ribbon handlers and synthetic mouse, key and scroll events,
 * then checks the results in the data model, in pixel counts of node snapshots, in the status
 * label, in the clipboard and in the JavaScript state of the map page. The static helpers at the
 * top are used by the tests below them: linie finds a line by cave index and number, plan2D opens
 * a 2D view, lage turns a line's endpoint into pane coordinates, and maus, klick, wähle, tasten
 * and rad fire events at those coordinates. Most tests start from StartTest.zweiHöhlen(), and the
 * OpenTopo tests start from a copy of its project file. Tests that pick a drawing tool or the
 * Elements tab switch back to the Datei tab before they end.
 */
package de.bratator;

import static de.bratator.Programm.feld;
import static de.bratator.Programm.fx;
import static de.bratator.Programm.mitDialog;
import static de.bratator.Programm.tue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


import de.bratator.animation.Animation;
import de.bratator.bundles.Messages;
import de.bratator.controller.Plan2DController;
import de.bratator.controller.RibbonController;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;
import de.bratator.model.Ansicht;
import de.bratator.model.Contour;
import de.bratator.model.Huf6hle;
import de.bratator.model.Linie;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SubScene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.MeshView;
import javafx.scene.web.WebView;

/**
 * Die Ansichten (jobs.md §9): was Grundriss, Schnitt, Profil, 3D, Kacheln und Karte zeichnen, die
 * Navigation, die Klick-Aktionen, die Höhenlinien und die 3D-Tour.
 */
class AnsichtJobsTest {

	static RibbonController ribbon(Programm p) {
		return p.getController().getRibbonController();
	}

	/** die Linie gang.punkt der Höhle mit dem Index höhle */
	static Linie linie(Programm p, int höhle, String nummer) {
		// The cave is looked up by index first, and the line is then matched by identity with that
		// cave object plus its number; get() throws when nothing matches, which fails the calling
		// test.
		Huf6hle h = p.getDataModel().getCaveList().get(höhle);
		return p.getDataModel().getCaveData().stream().filter(l -> l.getCave() == h && l.getNummer().equals(nummer))
				.findFirst().get();
	}

	/** wartet einige Bilder der Zeichenschleifen ab */
	static void warte() throws Exception {
		// The 400 ms pause gives the drawing loops time to render some frames; the empty task is
		// then passed through tue like any other work, so warte returns only after tue has
		// returned for it.
		Thread.sleep(400);
		tue(() -> {
		});
	}

	static String status(Programm p) throws Exception {
		Label status = feld(p.getController(), "status"); //$NON-NLS-1$
		return fx(status::getText);
	}

	/** der (private) Handler als Aufgabe */
	static Programm.Aufgabe knopf(Object controller, String handler) throws Exception {
		// getDeclaredMethod finds only no-argument methods declared on the controller's own class,
		// not inherited ones; setAccessible is what allows private handlers to be invoked.
		var methode = controller.getClass().getDeclaredMethod(handler);
		methode.setAccessible(true);
		return () -> methode.invoke(controller);
	}

	/**
	 * Zeigt eine 2D-Ansicht über den Reiter Grafik, wie der Benutzer sie wählt, mit dem Werkzeug
	 * Ansicht (ein Zeichenwerkzeug, das ein anderer Test gewählt hat, fängt sonst die Klicks ab).
	 */
	static Plan2DController plan2D(Programm p, Programm.Aufgabe ansicht) throws Exception {
		// The controller is fetched before the task; inside it the Grafik tab is opened, the given
		// view task runs, and VIEW mode is set last, so that mode is the one left in place after
		// both handlers have run.
		Plan2DController p2d = feld(ribbon(p), "plan2DController"); //$NON-NLS-1$
		tue(() -> {
			ribbon(p).handleView_Grafik();
			ansicht.run();
			p2d.setModus(DrawModus.VIEW);
		});
		warte();
		return p2d;
	}

	/** Bildschirmlage des Endpunkts der Linie in der Fläche */
	static Point2D lage(Pane fläche, Linie l) throws Exception {
		// Model coordinates are centred on the pane and y is flipped because screen y grows
		// downward; for an 800×600 pane and a point DC of (10, 5) the result is (410, 295).
		return fx(() -> new Point2D(fläche.getWidth() / 2 + l.getPunktDC().x, fläche.getHeight() / 2 - l.getPunktDC().y));
	}

	static void maus(Pane fläche, EventType<MouseEvent> typ, Point2D lokal, MouseButton taste) throws Exception {
		tue(() -> {
			Point2D s = fläche.localToScene(lokal);
			// Screen coordinates are set equal to scene coordinates, the click count is 1, and
			// exactly one of the primary, middle or secondary button-down flags is set to match
			// taste. The event is fired straight at the pane, so no hit test picks a child node.
			Event.fireEvent(fläche, new MouseEvent(typ, s.getX(), s.getY(), s.getX(), s.getY(), taste, 1, false, false,
					false, false, taste == MouseButton.PRIMARY, taste == MouseButton.MIDDLE,
					taste == MouseButton.SECONDARY, false, false, false, null));
		});
	}

	/** Klick: Drücken und Loslassen an derselben Stelle */
	static void klick(Pane fläche, Point2D lokal) throws Exception {
		// Only pressed and released are sent and no MOUSE_CLICKED follows, so this reaches only
		// handlers that react to press and release.
		maus(fläche, MouseEvent.MOUSE_PRESSED, lokal, MouseButton.PRIMARY);
		maus(fläche, MouseEvent.MOUSE_RELEASED, lokal, MouseButton.PRIMARY);
	}

	/** Rechtsklick auf die Linie und Wahl des Eintrags im Kontextmenü */
	static void wähle(Object controller, Pane fläche, Linie l, String eintrag) throws Exception {
		// A right press and release at the line's endpoint brings up the controller's
		// contextMenuGrafik. The menu is hidden and the item whose text equals the localized
		// eintrag key is fired; get() fails if no item carries that text.
		Point2D lage = lage(fläche, l);
		maus(fläche, MouseEvent.MOUSE_PRESSED, lage, MouseButton.SECONDARY);
		maus(fläche, MouseEvent.MOUSE_RELEASED, lage, MouseButton.SECONDARY);
		ContextMenu menü = feld(controller, "contextMenuGrafik"); //$NON-NLS-1$
		tue(() -> {
			menü.hide();
			menü.getItems().stream().filter(i -> Messages.getString(eintrag).equals(i.getText())).findFirst().get().fire();
		});
	}

	/**
	 * All codes are pressed in the given order, and afterwards only the modifier keys are
	 * released. For SHIFT, DOWN the sequence is press SHIFT, press DOWN, release SHIFT, and DOWN
	 * never gets a release.
	 */
	static void tasten(Pane fläche, KeyCode... codes) throws Exception {
		tue(() -> {
			for (KeyCode code : codes)
				Event.fireEvent(fläche, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false)); //$NON-NLS-1$ //$NON-NLS-2$
			for (KeyCode code : codes)
				if (code.isModifierKey())
					Event.fireEvent(fläche, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false)); //$NON-NLS-1$ //$NON-NLS-2$
		});
	}

	static void rad(Pane fläche, Point2D lokal, double delta) throws Exception {
		tue(() -> {
			Point2D s = fläche.localToScene(lokal);
			// deltaY and totalDeltaY both carry delta and the x deltas are 0; in the navigation
			// test a delta of +40 zooms in by 10 %.
			Event.fireEvent(fläche, new ScrollEvent(ScrollEvent.SCROLL, s.getX(), s.getY(), s.getX(), s.getY(), false,
					false, false, false, false, false, 0, delta, 0, delta, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
					ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
		});
	}

	/** Anzahl der Bildpunkte des Knotens in (fast genau) der Farbe */
	static int punkte(Node knoten, Color farbe) throws Exception {
		// Alpha is ignored, and a pixel counts when the summed absolute RGB difference is below
		// 0.02. For example, (0.99, 0.995, 1.0) against white differs by 0.015 and is counted.
		Image bild = fx(() -> knoten.snapshot(null, null));
		int n = 0;
		for (int x = 0; x < bild.getWidth(); x++)
			for (int y = 0; y < bild.getHeight(); y++) {
				Color c = bild.getPixelReader().getColor(x, y);
				if (Math.abs(c.getRed() - farbe.getRed()) + Math.abs(c.getGreen() - farbe.getGreen())
						+ Math.abs(c.getBlue() - farbe.getBlue()) < 0.02)
					n++;
			}
		return n;
	}

	/** Steigung der Linie 1.0-1.1 auf dem Bildschirm */
	static double steigung(Programm p) {
		// The slope is dy/dx of the screen-space endpoints, so it yields an infinite value or NaN
		// if both points share the same x.
		Linie a = linie(p, 0, "1.0"), b = linie(p, 0, "1.1"); //$NON-NLS-1$ //$NON-NLS-2$
		return (b.getPunktDC().y - a.getPunktDC().y) / (b.getPunktDC().x - a.getPunktDC().x);
	}

	@Test
	void grundrissLängsschnittUndProfilZeichnenDieMesslinien() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		RibbonController ribbon = ribbon(p);
		Pane fläche = feld(feld(ribbon, "plan2DController"), "plan2D"); //$NON-NLS-1$ //$NON-NLS-2$
		// tan(-10°) ≈ -0.1763. In plan view the 45° azimuth gives equal x and y offsets, so the
		// slope is 1. In the longitudinal section the whole horizontal distance lies on x, so the
		// slope is the tangent of the inclination. In profile only the sin 45° share of the
		// horizontal distance lies on x, giving about -0.2494.
		double neigung = Math.tan(Math.toRadians(-10));
		// 1.1 liegt 10 m unter Azimut 45° und Neigung -10° von 1.0
		Object[][] ansichten = { { (Programm.Aufgabe) ribbon::handleView_Plan_Grundriss, 1.0 },
				{ (Programm.Aufgabe) ribbon::handleView_Plan_Längschnitt, neigung },
				{ (Programm.Aufgabe) ribbon::handleView_Plan_Profil, neigung / Math.sin(Math.toRadians(45)) } };
		for (Object[] ansicht : ansichten) {
			// The cast is needed because the table is Object[][]; each row holds a handler and its
			// expected slope.
			tue((Programm.Aufgabe) ansicht[0]);
			warte();
			assertEquals((double) ansicht[1], steigung(p), 1e-6);
			// The first Canvas child of the pane is used; more than 50 pixels in the line colour
			// count as proof that the lines were drawn.
			Canvas leinwand = fx(() -> (Canvas) fläche.getChildren().stream().filter(Canvas.class::isInstance).findFirst().get());
			assertTrue(punkte(leinwand, p.getDataModel().getFarben().getLinienFarbe()) > 50);
		}
	}

	@Test
	void animationZeichnetDieLinienInDieLeinwand() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		tue(ribbon(p)::handleView_Plan_Animation);
		warte();
		Pane fläche = feld(feld(ribbon(p), "plan3DController"), "plan3D"); //$NON-NLS-1$ //$NON-NLS-2$
		Canvas leinwand = fx(() -> (Canvas) fläche.getChildren().get(0));
		// A non-zero x for 1.1 shows that the 3D view has computed display coordinates before the
		// pixels are counted.
		assertNotEquals(0, linie(p, 0, "1.1").getPunktDC().x); //$NON-NLS-1$
		assertTrue(punkte(leinwand, p.getDataModel().getFarben().getLinienFarbe()) > 50);
	}

	@Test
	void volumenBautDieSubSceneUndParallelVerengtDieKamera() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		RibbonController ribbon = ribbon(p);
		tue(ribbon::handleView_Plan_Volumen);
		warte();
		Object p3d = feld(ribbon, "plan3DController"); //$NON-NLS-1$
		SubScene szene = feld(p3d, "subScene"); //$NON-NLS-1$
		List<Node> körper = fx(() -> List.copyOf(szene.getRoot().getChildrenUnmodifiable()));
		// The scene root must hold one MeshView for each volume of the volume view, and fewer
		// white pixels than the scene area shows that something was rendered.
		assertEquals(p.getDataModel().getAnsichtVolumen().getVolumes().size(), körper.size());
		assertTrue(körper.size() > 0 && körper.stream().allMatch(MeshView.class::isInstance));
		assertTrue(punkte(szene, Color.WHITE) < fx(() -> szene.getWidth() * szene.getHeight()));

		ToggleButton parallel = feld(ribbon, "toggleViewParallel"); //$NON-NLS-1$
		tue(() -> {
			parallel.setSelected(true);
			ribbon.handleView_Plan_Parallel();
		});
		assertTrue(p.getDataModel().getRibbon().isParallel());
		// Parallel mode is checked through the perspective camera narrowing its field of view to
		// 5°.
		assertEquals(5.0, ((PerspectiveCamera) feld(p3d, "camera")).getFieldOfView()); //$NON-NLS-1$
		// The toggle and the model flag are switched back before the test ends.
		tue(() -> {
			parallel.setSelected(false);
			ribbon.handleView_Plan_Parallel();
		});
	}

	/** öffnet eine Kopie des Testprojekts im Ordner, damit die Kacheln dort abgelegt werden */
	static Programm kopie(Path ordner) throws Exception {
		// Files.copy fails if the target already exists, which is why it writes into the fresh
		// temporary folder; the copy is then opened through openFile so the project has a file in
		// that folder.
		File datei = ordner.resolve("Projekt.xml").toFile(); //$NON-NLS-1$
		Files.copy(StartTest.ZWEI_HÖHLEN.toPath(), datei.toPath());
		Programm p = Programm.neuesProjekt();
		tue(() -> ribbon(p).openFile(datei));
		return p;
	}

	/** wartet, bis die Leinwand der OpenTopo-Ansicht Kacheln des Stand-ins zeigt */
	static int kacheln(Programm p) throws Exception {
		Pane fläche = feld(feld(ribbon(p), "planopenTopoController"), "planOpenTopo"); //$NON-NLS-1$ //$NON-NLS-2$
		int n = 0;
		// The count is polled up to 20 times, each after warte (about 8 s or more in all), and
		// polling stops at the first non-zero count of the fixed web colour; the result is 0 if no
		// such pixel ever appears.
		for (int i = 0; i < 20 && n == 0; i++) {
			warte();
			n = punkte(fläche, Color.web("F2EFE9")); //$NON-NLS-1$
		}
		return n;
	}

	@Test
	void openTopoLegtKachelnImProjektordnerAbUndZoomtMitDemRad(@TempDir Path ordner) throws Exception {
		Programm p = kopie(ordner);
		// Kacheln, die schon im Speicher liegen, holt die Ansicht nicht noch einmal
		Object openTopo = feld(ribbon(p), "planopenTopoController"); //$NON-NLS-1$
		// The three lists are cleared through tue before the view opens, so the tiles have to be
		// fetched and written again.
		for (String cache : new String[] { "cacheTileURL", "cacheTileFile", "cacheTileImage" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			tue(((List<?>) feld(openTopo, cache))::clear);
		tue(ribbon(p)::handleView_Plan_OpenTopo);
		assertTrue(kacheln(p) > 0);
		assertTrue(status(p).matches("\\d+_\\d+_\\d+\\.png")); //$NON-NLS-1$
		assertTrue(ordner.resolve("OpenTopoMap").resolve(status(p)).toFile().exists()); //$NON-NLS-1$

		Ansicht ansicht = p.getDataModel().getAnsichtOpenTopo();
		double zoom = ansicht.getZoom();
		Pane fläche = feld(feld(ribbon(p), "planopenTopoController"), "planOpenTopo"); //$NON-NLS-1$ //$NON-NLS-2$
		rad(fläche, new Point2D(100, 100), 40);
		// A wheel delta of +40 multiplies the zoom by 1.1; with zoom 2.0 the expected value is
		// 2.2.
		assertEquals(zoom * 1.1, ansicht.getZoom(), 1e-9);
	}

	/** ein neues Projekt, dem die beiden Höhlen dazugeladen werden (F5): es bleibt ohne Datei */
	static Programm ungespeichert() throws Exception {
		// loadFile is called directly on the data model instead of openFile, so the project keeps
		// a null file; selecting the first cave gives the views something to draw.
		Programm p = Programm.neuesProjekt();
		tue(() -> {
			p.getDataModel().loadFile(StartTest.ZWEI_HÖHLEN);
			p.getController().getCavelistController().setSelectFirstCave();
		});
		assertNull(p.getFile());
		return p;
	}

	@Test
	void openTopoZeigtKachelnAuchOhneGespeichertesProjekt() throws Exception {
		Programm p = ungespeichert();
		tue(ribbon(p)::handleView_Plan_OpenTopo);
		assertTrue(kacheln(p) > 0);
	}

	@Test
	void plankopfAuchOhneGespeichertesProjekt() throws Exception {
		Programm p = ungespeichert();
		Plan2DController p2d = plan2D(p, ribbon(p)::handleView_Plan_Grundriss);
		tue(() -> {
			ribbon(p).handleView_Elements();
			((ButtonBase) feld(ribbon(p), "toggleDrawHeader")).fire(); //$NON-NLS-1$
		});
		Pane fläche = feld(p2d, "plan2D"); //$NON-NLS-1$
		// Press at (100, 100), drag to (400, 300) and release draws the header frame over that
		// rectangle.
		maus(fläche, MouseEvent.MOUSE_PRESSED, new Point2D(100, 100), MouseButton.PRIMARY);
		maus(fläche, MouseEvent.MOUSE_DRAGGED, new Point2D(400, 300), MouseButton.PRIMARY);
		maus(fläche, MouseEvent.MOUSE_RELEASED, new Point2D(400, 300), MouseButton.PRIMARY);
		Zeichnung zeichnung = feld(p2d, "zeichnung"); //$NON-NLS-1$
		// der Rahmen und 13 Texte, das Gebiet (der Name der Projektdatei) leer
		assertEquals(14, zeichnung.getElements().size());
		// Element 2 is the area text; with no project file it holds only the localized label
		// followed by ": ".
		assertEquals(Messages.getString("Höhle.Gebiet") + ": ", zeichnung.getElements().get(2).getText()); //$NON-NLS-1$ //$NON-NLS-2$
		tue(ribbon(p)::handleView_Datei);
	}

	/** die Karte, sobald die Seite geladen und gezeichnet ist */
	static WebView karte(Programm p) throws Exception {
		Object map = feld(ribbon(p), "planmapController"); //$NON-NLS-1$
		// The webView member can be null until the map controller creates it, so it is looked up
		// again on each of at most 50 tries 200 ms apart (about 10 s).
		for (int i = 0; i < 50; i++) {
			Thread.sleep(200);
			WebView web = feld(map, "webView"); //$NON-NLS-1$
			if (web != null && fx(web::isVisible))
				return web;
		}
		throw new AssertionError("Karte nicht geladen"); //$NON-NLS-1$
	}

	/** das Ergebnis des Skripts, sobald es das erwartete ist (höchstens 10 s) */
	static Object js(WebView web, String skript, Object erwartet) throws Exception {
		Object wert = null;
		// The assignment inside the condition evaluates the script again on every try. Because
		// wert starts as null, erwartet.equals fails on the first check, and the last value is
		// returned so that a failing assertEquals shows what the page actually held.
		for (int i = 0; i < 50 && !erwartet.equals(wert = fx(() -> web.getEngine().executeScript(skript))); i++)
			Thread.sleep(200);
		return wert;
	}

	@Test
	void karteRuftDieSeiteMitDenAusgewähltenHöhlenAuf() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		tue(ribbon(p)::handleView_Plan_Map);
		WebView web = karte(p);
		String markierungen = "markers.map(m => m.title + ' ' + m.draggable).join()"; //$NON-NLS-1$
		assertEquals("Testhöhle: Hauptgang true", js(web, markierungen, "Testhöhle: Hauptgang true")); //$NON-NLS-1$ //$NON-NLS-2$
		// die sieben Linien mit Punkt der Testhöhle
		assertEquals(7, js(web, "lines.length", 7)); //$NON-NLS-1$

		// die Karte zeichnet die neue Auswahl, nicht die Listen des ersten Aufrufs
		ListView<?> liste = feld(p.getController().getCavelistController(), "caveList"); //$NON-NLS-1$
		// Selecting all caves must redraw the page with both caves' markers and 11 lines instead
		// of 7, proving the map reads the current selection.
		tue(() -> liste.getSelectionModel().selectAll());
		String beide = "Testhöhle: Hauptgang false,Nachbarhöhle: Eingang false"; //$NON-NLS-1$
		assertEquals(beide, js(web, markierungen, beide));
		assertEquals(11, js(web, "lines.length", 11)); //$NON-NLS-1$
	}

	@Test
	void markierungZiehenVersetztDenEingangAuchNachDerSpeicherbereinigung() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		tue(ribbon(p)::handleView_Plan_Map);
		WebView web = karte(p);
		// Five collections with pauses run before the drag, as the test name requires.
		for (int i = 0; i < 5; i++) {
			System.gc();
			Thread.sleep(100);
		}
		Huf6hle höhle = p.getDataModel().getCaveList().get(0);
		// The script puts the pointer on the first marker's screen position, presses on the
		// canvas, and moves and releases on the window 20 px right and 20 px down.
		fx(() -> web.getEngine().executeScript("var m = markers[0], x = screenX(m.lon), y = screenY(m.lat);" //$NON-NLS-1$
				+ "canvas.dispatchEvent(new MouseEvent('mousedown', {clientX: x, clientY: y, button: 0}));" //$NON-NLS-1$
				+ "window.dispatchEvent(new MouseEvent('mousemove', {clientX: x + 20, clientY: y + 20}));" //$NON-NLS-1$
				+ "window.dispatchEvent(new MouseEvent('mouseup', {clientX: x + 20, clientY: y + 20}));")); //$NON-NLS-1$
		// Moving right and down on the map should lower the latitude and raise the longitude; the
		// altitude must also differ from 1200.
		assertTrue(höhle.getLat() < 47.5 && höhle.getLon() > 11.0);
		assertNotEquals(1200.0, höhle.getAlt());
	}

	@Test
	void navigationImGrundrissMitMausRadUndTasten() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		Plan2DController p2d = plan2D(p, ribbon(p)::handleView_Plan_Grundriss);
		Pane fläche = feld(p2d, "plan2D"); //$NON-NLS-1$
		Ansicht ansicht = p.getDataModel().getAnsichtGrundriss();
		double x0 = ansicht.getPunktZoom().x, y0 = ansicht.getPunktZoom().y;
		// Metres per screen pixel are 100 / zoom / fitZoom, read before any zooming, so the pan
		// assertions use the scale at zoom 100.
		double meterJePunkt = 100 / ansicht.getZoom() / (double) feld(p2d, "fitZoom"); //$NON-NLS-1$

		// Ziehen verschiebt den Plan mit dem Zeiger
		maus(fläche, MouseEvent.MOUSE_PRESSED, new Point2D(300, 300), MouseButton.PRIMARY);
		maus(fläche, MouseEvent.MOUSE_DRAGGED, new Point2D(350, 300), MouseButton.PRIMARY);
		// A 50 px drag to the right moves the zoom centre 50 px' worth of metres to the left, so
		// the plan follows the pointer.
		assertEquals(x0 - 50 * meterJePunkt, ansicht.getPunktZoom().x, 1e-9);
		// Umschalt + Pfeil verschiebt um 40 Bildpunkte
		tasten(fläche, KeyCode.SHIFT, KeyCode.DOWN);
		assertEquals(y0 + 40 * meterJePunkt, ansicht.getPunktZoom().y, 1e-9);
		// das Rad zoomt um 10 %, Strg + Pfeil hoch ebenso
		rad(fläche, new Point2D(fläche.getWidth() / 2, fläche.getHeight() / 2), 40);
		// The starting zoom is 100; the wheel gives 100 × 1.1 = 110, and Ctrl+Up then gives 110 ×
		// 1.1 = 121.
		assertEquals(110, ansicht.getZoom(), 1e-9);
		tasten(fläche, KeyCode.CONTROL, KeyCode.UP);
		assertEquals(121, ansicht.getZoom(), 1e-9);

		// The overview handler restores zoom 100 and the original centre in the same view object.
		tue(ribbon(p)::handlePlan_Übersicht);
		assertEquals(100, ansicht.getZoom());
		assertEquals(x0, ansicht.getPunktZoom().x, 1e-9);
		assertEquals(y0, ansicht.getPunktZoom().y, 1e-9);
	}

	@Test
	void navigationIn3DMitMausRadUndTasten() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		tue(ribbon(p)::handleView_Plan_Animation);
		warte();
		Object p3d = feld(ribbon(p), "plan3DController"); //$NON-NLS-1$
		Pane fläche = feld(p3d, "plan3D"); //$NON-NLS-1$
		Animation anim = feld(p3d, "anim"); //$NON-NLS-1$
		double azimut = anim.viewpos.Azimut, neigung = anim.viewpos.Neigung;

		// Ziehen mit links dreht um ein Grad je Bildpunkt
		maus(fläche, MouseEvent.MOUSE_PRESSED, new Point2D(300, 300), MouseButton.PRIMARY);
		// A drag of +20 px in x and -10 px in y turns the azimuth by +20° (wrapped with % 360) and
		// raises the inclination by 10°.
		maus(fläche, MouseEvent.MOUSE_DRAGGED, new Point2D(320, 290), MouseButton.PRIMARY);
		assertEquals((azimut + 20) % 360, anim.viewpos.Azimut, 1e-9);
		assertEquals(neigung + 10, anim.viewpos.Neigung, 1e-9);
		// Pfeile drehen um 5°, Strg + Pfeil und das Rad ändern den Abstand
		tasten(fläche, KeyCode.RIGHT);
		// A single right arrow adds 5°, so the total turn becomes 25°.
		assertEquals((azimut + 25) % 360, anim.viewpos.Azimut, 1e-9);
		double abstand = anim.viewpos.Abstand;
		tasten(fläche, KeyCode.CONTROL, KeyCode.UP);
		assertTrue(anim.viewpos.Abstand < abstand);
		abstand = anim.viewpos.Abstand;
		// A negative wheel delta moves the camera farther away, the opposite of Ctrl+Up.
		rad(fläche, new Point2D(300, 300), -40);
		assertTrue(anim.viewpos.Abstand > abstand);

		// The overview resets the distance to 0 and the centre x to the animation view's stored
		// centre.
		tue(ribbon(p)::handlePlan_Übersicht);
		assertEquals(0, anim.viewpos.Abstand);
		assertEquals(p.getDataModel().getAnsichtAnimation().getZentrumx(), anim.viewpos.Zentrum.x);
	}

	@Test
	void klickZeigtInformationSpringtZumDatensatzUndÄndertDieBezeichnung() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		Plan2DController p2d = plan2D(p, ribbon(p)::handleView_Plan_Grundriss);
		Pane fläche = feld(p2d, "plan2D"); //$NON-NLS-1$
		Linie l = linie(p, 0, "2.2"); //$NON-NLS-1$

		wähle(p2d, fläche, l, "Plan2DController.Information"); //$NON-NLS-1$
		// The status line must start with the cave title, the localized point label and the line
		// number 2.2.
		assertTrue(status(p).startsWith(l.getCave().getTitel() + ", " + Messages.getString("Plan2DController.Punkt") + ": 2.2")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// der Fokuswechsel braucht das Fenster im Fokus (Dialoge anderer Tests können ihn genommen haben)
		tue(p.getStage()::requestFocus);
		wähle(p2d, fläche, l, "Plan2DController.Bezeichnung"); //$NON-NLS-1$
		TextField feld = feld(p2d, "bezeichnungField"); //$NON-NLS-1$
		assertTrue(fx(feld::isVisible));
		tue(() -> {
			feld.setText("Engstelle"); //$NON-NLS-1$
			fläche.requestFocus();
		});
		assertEquals("Engstelle", l.getBezeichnung()); //$NON-NLS-1$

		warte();
		wähle(p2d, fläche, l, "Plan2DController.Datensatz"); //$NON-NLS-1$
		warte();
		// Choosing the data record item must switch the display to DATEN and select the very same
		// Linie object in the data table.
		assertEquals(DisplayTypes.DATEN, p.getDataModel().getRibbon().getDisplayType());
		assertSame(l, fx(p.getController().getCavedatatableController()::getFirstSelectedLine));
	}

	@Test
	void koordinatenDesPunktsMitFelsüberdeckungIn3D() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		tue(ribbon(p)::handleView_Plan_Animation);
		warte();
		Object p3d = feld(ribbon(p), "plan3DController"); //$NON-NLS-1$
		Linie l = linie(p, 0, "1.3"); //$NON-NLS-1$
		l.getCave().setDem(1000);
		wähle(p3d, feld(p3d, "plan3D"), l, "Plan3DController.Koordinaten"); //$NON-NLS-1$ //$NON-NLS-2$
		String text = fx(() -> Clipboard.getSystemClipboard().getString());
		// String.format uses the default locale, the same one the program formats with, so the
		// decimal separator matches; the latitude is expected as 47.4999 to four places.
		assertTrue(text.startsWith(Messages.getString("Plan3DController.Breite") + ": " + String.format("%.4f", 47.4999)), text); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(status(p).startsWith(text + ", " + Messages.getString("Plan3DController.Oberfläche")), status(p)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void abstandUndWegZwischenZweiPunktenIn3D() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		tue(ribbon(p)::handleView_Plan_Animation);
		warte();
		Object p3d = feld(ribbon(p), "plan3DController"); //$NON-NLS-1$
		Pane fläche = feld(p3d, "plan3D"); //$NON-NLS-1$
		// The measuring item marks 1.1 as the start point; a left click on 2.2 then ends the
		// measurement.
		wähle(p3d, fläche, linie(p, 0, "1.1"), "Plan3DController.Abstandsmessung"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Messages.getString("Plan3DController.Startpunkt") + ": 1.1", status(p)); //$NON-NLS-1$ //$NON-NLS-2$
		klick(fläche, lage(fläche, linie(p, 0, "2.2"))); //$NON-NLS-1$
		// kürzester Weg 1.1 - 1.2 - 2.1 - 2.2: 8 m + 6 m + 7 m
		assertTrue(status(p).endsWith(Messages.getString("Plan3DController.Weg") + ": " + String.format("%.2f", 21.0) + " m"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				status(p));
	}

	@Test
	void richtungKehrtDieLinieImLängsschnittUm() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		Plan2DController p2d = plan2D(p, ribbon(p)::handleView_Plan_Längschnitt);
		Linie l = linie(p, 0, "2.2"); //$NON-NLS-1$
		// 2.2 liegt 7 m unter -30° vom Punkt 2.1, waagrecht 6.06 m weiter im Längsschnitt
		double waagrecht = 7 * Math.cos(Math.toRadians(30));
		assertEquals(waagrecht, l.getL() - linie(p, 0, "2.1").getL(), 1e-6); //$NON-NLS-1$
		wähle(p2d, feld(p2d, "plan2D"), l, "Plan2DController.Richtung"); //$NON-NLS-1$ //$NON-NLS-2$
		// After the direction item, richtung is -1 and the same horizontal step is subtracted
		// instead of added.
		assertEquals(-1.0, l.getRichtung());
		assertEquals(-waagrecht, l.getL() - linie(p, 0, "2.1").getL(), 1e-6); //$NON-NLS-1$
	}

	@Test
	void profilAnEinerLinieDerZweitenHöhleUndIhrPunktImAssistenten() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		ListView<?> liste = feld(p.getController().getCavelistController(), "caveList"); //$NON-NLS-1$
		// All caves are selected inside the plan2D task, before the plan handler runs, so the plan
		// shows the second cave as well.
		Plan2DController p2d = plan2D(p, () -> {
			liste.getSelectionModel().selectAll();
			ribbon(p).handleView_Plan_Grundriss();
		});
		Pane fläche = feld(p2d, "plan2D"); //$NON-NLS-1$
		Linie l = linie(p, 1, "1.2"); //$NON-NLS-1$
		wähle(p2d, fläche, l, "Plan2DController.Profil"); //$NON-NLS-1$
		// After the profile item, a click at (60, 60) places the profile, giving the line non-zero
		// profile offsets and turning on the profile layout flag.
		klick(fläche, new Point2D(60, 60));
		assertTrue(l.getProfilX() != 0 && l.getProfilY() != 0);
		assertTrue(p.getDataModel().getRibbon().isLayoutProfile());

		// der Assistent (Reiter Elemente) setzt den Profilpunkt an die gewählte Stelle, relativ zur eigenen Höhle
		tue(ribbon(p)::handleView_Elements);
		mitDialog(knopf(ribbon(p), "handleDraw_Wizard"), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		Zeichnung zeichnung = feld(p2d, "zeichnung"); //$NON-NLS-1$
		// The expected drawing point is the sum of the cave origin, the line's offset within its
		// cave and the profile offset.
		double x = l.getCave().getX() + l.getX() + l.getProfilX(), y = l.getCave().getY() + l.getY() + l.getProfilY();
		assertTrue(zeichnung.getElements().stream().anyMatch(e -> e.getType() == DrawTypes.POINT
				&& Math.abs(e.getX() - x) < 1e-6 && Math.abs(e.getY() - y) < 1e-6));
		// den Reiter Elemente verlassen, damit das Zeichenwerkzeug nicht in den nächsten Test reicht
		tue(ribbon(p)::handleView_Datei);
	}

	@Test
	void höhenlinienWerdenIn3DGeladenGezeichnetUndAusgeblendet(@TempDir Path ordner) throws Exception {
		Programm p = StartTest.zweiHöhlen();
		Huf6hle höhle = p.getDataModel().getCaveList().get(0);
		double x = höhle.getUtmX(), y = höhle.getUtmY();
		Path gml = ordner.resolve("Höhenlinien.gml"); //$NON-NLS-1$
		Files.writeString(gml, "<?xml version=\"1.0\"?>\n<ogr:FeatureCollection>\n<ogr:geometryProperty><gml:coordinates>" //$NON-NLS-1$
				+ (x - 20) + "," + y + " " + x + "," + (y + 20) + " " + (x + 20) + "," + y //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ "</gml:coordinates></ogr:geometryProperty>\n<ogr:ELEV>1190</ogr:ELEV>\n</ogr:FeatureCollection>\n"); //$NON-NLS-1$
		// was handleHöhenlinienLaden nach der Dateiauswahl tut
		Contour höhenlinien = p.getDataModel().getContour();
		tue(() -> {
			höhenlinien.setContourFile(gml.toString());
			höhenlinien.loadContour(gml.toFile());
			höhenlinien.setContourDisplay(true);
			höhenlinien.setContourLoad(true);
			ribbon(p).handleView_Plan_Animation();
		});
		warte();
		assertEquals(2, höhenlinien.getContourLines().size());
		assertEquals(1190, höhenlinien.getContourLines().get(0).getZ());
		assertEquals(Color.web("0xffa040a0"), höhenlinien.getContourLines().get(0).getColor()); //$NON-NLS-1$

		ToggleButton anzeigen = feld(ribbon(p), "toggleHöhenlinienAnzeigen"); //$NON-NLS-1$
		// Clearing the toggle and calling its handler must clear the contour display flag.
		tue(() -> {
			anzeigen.setSelected(false);
			ribbon(p).handleHöhenlinienAnzeigen();
		});
		assertFalse(höhenlinien.isContourDisplay());
	}

	@Test
	void tourLäuftUndHältAn() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		RibbonController ribbon = ribbon(p);
		tue(ribbon::handleView_Plan_Animation);
		warte();
		Object p3d = feld(ribbon, "plan3DController"); //$NON-NLS-1$
		Animation anim = feld(p3d, "anim"); //$NON-NLS-1$
		// The private start handler is invoked through knopf; after one warte the frame counter
		// must have moved past 0.
		tue(knopf(ribbon, "handleAnim_Start")); //$NON-NLS-1$
		warte();
		int bild = anim.n_Animation;
		assertTrue(bild > 0);
		// Space stops the tour. The counter is read after one more warte, so a frame already under
		// way is not counted, and it must be unchanged one warte later.
		tasten(feld(p3d, "plan3D"), KeyCode.SPACE); //$NON-NLS-1$
		warte();
		bild = anim.n_Animation;
		warte();
		assertEquals(bild, anim.n_Animation);
	}

	@Test
	void rundumUndNeuLegenDieSchlüsselstellungenAn() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		RibbonController ribbon = ribbon(p);
		tue(ribbon::handleView_Plan_Animation);
		warte();
		Animation anim = feld(feld(ribbon, "plan3DController"), "anim"); //$NON-NLS-1$ //$NON-NLS-2$
		Ansicht ansicht = p.getDataModel().getAnsichtAnimation();
		String ja = Messages.getString("Plan3DController.Ja"); //$NON-NLS-1$
		tue(() -> anim.viewpos.Azimut = 50);
		// Starting from azimuth 50 and answering yes, the 360° action creates three positions 120°
		// apart going downward: 50, then -70 wrapped to 290, then 170.
		mitDialog(ribbon::handleAnim_360, ja);
		assertEquals(List.of(50.0, 290.0, 170.0), ansicht.getPositionen().stream().map(pos -> pos.Azimut).toList());
		// Answering yes to the new action clears all positions.
		mitDialog(knopf(ribbon, "handleAnim_Neu"), ja); //$NON-NLS-1$
		assertEquals(0, ansicht.getPositionen().size());
	}

	@Test
	void schlüsselstellungenDurchgehenEinfügenSpeichernUndEntfernen() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		RibbonController ribbon = ribbon(p);
		tue(ribbon::handleView_Plan_Animation);
		warte();
		Object p3d = feld(ribbon, "plan3DController"); //$NON-NLS-1$
		Animation anim = feld(p3d, "anim"); //$NON-NLS-1$
		Ansicht ansicht = p.getDataModel().getAnsichtAnimation();
		assertEquals(3, ansicht.getPositionen().size());

		// Starting from three positions, the next handler moves the current index from 0 to 1.
		tue(knopf(ribbon, "handleAnim_Nächste")); //$NON-NLS-1$
		assertEquals(1, ansicht.getPosition());
		// der Sprung übernimmt die Stellung erst mit dem nächsten Bild
		warte();
		tue(() -> anim.viewpos.Azimut = 10);
		// Inserting places the current view after the current position, so the size becomes 4 and
		// the index 2 with azimuth 10; saving then overwrites that entry with 20.
		tue(knopf(ribbon, "handleAnim_Einfügen")); //$NON-NLS-1$
		assertEquals(4, ansicht.getPositionen().size());
		assertEquals(2, ansicht.getPosition());
		assertEquals(10, ansicht.getPositionen().get(2).Azimut);
		tue(() -> anim.viewpos.Azimut = 20);
		tue(knopf(ribbon, "handleAnim_Speichern")); //$NON-NLS-1$
		assertEquals(20, ansicht.getPositionen().get(2).Azimut);
		// Removing the current entry brings the size back to 3, and the first handler resets the
		// index to 0.
		tue(knopf(ribbon, "handleAnim_Entfernen")); //$NON-NLS-1$
		assertEquals(3, ansicht.getPositionen().size());
		tue(knopf(ribbon, "handleAnim_Erste")); //$NON-NLS-1$
		assertEquals(0, ansicht.getPosition());
		// "Letzte" gibt es nur über Umschalt + Strg + Ende
		tasten(feld(p3d, "plan3D"), KeyCode.SHIFT, KeyCode.CONTROL, KeyCode.END); //$NON-NLS-1$
		assertEquals(2, ansicht.getPosition());
	}
}
