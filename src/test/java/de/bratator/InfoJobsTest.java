package de.bratator;

import static de.bratator.Programm.feld;
import static de.bratator.Programm.fx;
import static de.bratator.Programm.mitDialog;
import static de.bratator.Programm.tue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import com.sun.net.httpserver.HttpServer;

import de.bratator.bundles.Messages;
import de.bratator.controller.RibbonController;
import de.bratator.model.Statistik;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * Statistik des Ringschlusses und die Info-Seiten: Adressen der Web-Seiten aus dem Bundle, Kauf oder
 * Spende, Update-Prüfung gegen den Stand-in (stubs/StubServer.java).
 */
class InfoJobsTest {

	/** Startet den Stand-in auf dem Port der Adressen im Bundle */
	private static HttpServer standIn(String version) throws Exception {
		return (HttpServer) Class.forName("StubServer").getMethod("start", int.class, String.class).invoke(null, //$NON-NLS-1$ //$NON-NLS-2$
				URI.create(Messages.getString("BrataTor.Version")).getPort(), version); //$NON-NLS-1$
	}

	/** Die Seite des Stand-ins unter der Adresse des Schlüssels */
	private static String seite(String schlüssel) throws Exception {
		try (InputStream in = URI.create(Messages.getString(schlüssel)).toURL().openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	@Test
	void ringschlussStatistik() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		RibbonController ribbon = p.getController().getRibbonController();
		Object statistik = feld(ribbon, "statistikController"); //$NON-NLS-1$
		VBox ansicht = feld(statistik, "statistikView"); //$NON-NLS-1$
		TableView<Statistik> tabelle = feld(statistik, "statistikTable"); //$NON-NLS-1$
		ToggleButton knopf = feld(ribbon, "toggleAusgleichStatistik"); //$NON-NLS-1$

		tue(knopf::fire);
		assertTrue(fx(ansicht::isVisible));
		List<Node> geschwister = fx(() -> List.copyOf(ansicht.getParent().getChildrenUnmodifiable()));
		assertSame(ansicht, geschwister.get(geschwister.size() - 1));
		// der Ring der Testhöhle, in der Tabelle gezeigt
		Statistik ring = fx(() -> tabelle.getItems().get(0));
		assertEquals("Testhöhle: Hauptgang", ring.getHöhle()); //$NON-NLS-1$
		assertTrue(fx(() -> tabelle.lookupAll(".table-cell").stream() //$NON-NLS-1$
				.anyMatch(c -> ring.getRingschluss().equals(((Labeled) c).getText()))));

		// eine andere Ansicht verbirgt sie und löst den Knopf
		tue(ribbon::handleView_Plan_Grundriss);
		assertFalse(fx(ansicht::isVisible));
		assertFalse(fx(knopf::isSelected));
	}

	@Test
	void webSeitenUndMail() throws Exception {
		// die Adressen, die handleInfo_Homepage, _Release_Notes, _Forum, _Manual und _CaveRenderApp dem Browser geben
		Map<String, String> seiten = Map.of("BrataTor.Homepage", "homepage", "BrataTor.ReleaseNotes", "releasenotes", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"BrataTor.Forum", "forum", "BrataTor.Manual", "manual", "BrataTor.CaveRenderApp", "caverenderapp"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		HttpServer server = standIn("1.0.0"); //$NON-NLS-1$
		try {
			for (Map.Entry<String, String> e : seiten.entrySet())
				assertEquals(e.getValue(), seite(e.getKey()), e.getKey());
		} finally {
			server.stop(0);
		}
		// handleInfo_Mail gibt dem Mailprogramm eine mailto-Adresse
		assertEquals("mailto", URI.create(Messages.getString("BrataTor.Mail")).getScheme()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void vollversionKaufenInDerDemo() throws Exception {
		Programm p = Programm.neuesProjekt();
		RibbonController ribbon = p.getController().getRibbonController();
		assertTrue(p.getDataModel().getSetup().isDemo());
		assertTrue(fx(((VBox) feld(ribbon, "vboxVollversion"))::isVisible)); //$NON-NLS-1$
		assertFalse(fx(((VBox) feld(ribbon, "vboxSpende"))::isVisible)); //$NON-NLS-1$
		assertTrue(fx(((Label) feld(ribbon, "version"))::getText) //$NON-NLS-1$
				.endsWith(Messages.getString("RibbonController.Demoversion"))); //$NON-NLS-1$
		HttpServer server = standIn("1.0.0"); //$NON-NLS-1$
		try {
			assertEquals("vollversion", seite("BrataTor.Vollversion")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("spende", seite("BrataTor.Spende")); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			server.stop(0);
		}
	}

	@Test
	void abgelehntesUpdateBeimStartNichtNochmal() throws Exception {
		Programm p = Programm.neuesProjekt();
		RibbonController ribbon = p.getController().getRibbonController();
		Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
		HttpServer server = standIn("1.0.1"); //$NON-NLS-1$
		try {
			// 1.0.1 wurde schon einmal abgelehnt: der Start fragt nicht
			prefs.put("latestVersion", "1.0.1"); //$NON-NLS-1$ //$NON-NLS-2$
			AtomicBoolean gefragt = new AtomicBoolean();
			tue(() -> {
				// läuft erst, wenn ein Dialog wartet oder die Prüfung fertig ist, und schließt den Dialog
				Platform.runLater(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w != p.getStage())
						.findFirst().ifPresent(w -> {
							gefragt.set(true);
							w.hide();
						}));
				ribbon.versionsUpdate(true);
			});
			assertFalse(gefragt.get());
			// Info, Update fragt trotzdem
			assertEquals(String.format(Messages.getString("RibbonController.BrataTorHerunterladen"), "1.0.1"), //$NON-NLS-1$ //$NON-NLS-2$
					mitDialog(() -> DruckJobsTest.drücke(ribbon, "handleInfo_Update"), //$NON-NLS-1$
							Messages.getString("RibbonController.Abbrechen"))); //$NON-NLS-1$
		} finally {
			server.stop(0);
			prefs.remove("latestVersion"); //$NON-NLS-1$
		}
	}
}
