/*
 * Runs the update check, map tile fetching and elevation lookup against a local HTTP server that
 * StubServer starts and that is reached by reflection. JavaFX starts once for the class.
 * Controllers are created, dialogs read and buttons fired on the FX thread through aufFx, while
 * the test thread polls and waits. Each test points a user preference at the server with setze and
 * restores the old value with zurück in a finally block. The server is stopped after every test.
 */
package de.bratator.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.model.DataModel;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.image.Image;
import javafx.stage.Window;

/**
 * Update-Prüfung, Kartenkacheln und Höhe der Karte gegen den Stand-in (stubs/StubServer.java). Die
 * Update-Prüfung zeigt ihre Dialoge, braucht also eine Anzeige (Xvfb).
 */
class StubControllerTest {

	/**
	 * This is the real per-user node of BrataTor's package, so every write here persists beyond
	 * the test unless it is undone.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	private HttpServer server;

	@BeforeAll
	static void starteFx() {
		try {
			// Platform.startup throws IllegalStateException when the toolkit is already running,
			// for example after another test class in the same JVM started it.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException e) {
			// läuft schon
		}
		// Keeps the FX runtime alive after the last dialog closes, so later runLater calls still
		// execute.
		Platform.setImplicitExit(false);
	}

	@AfterEach
	void stoppeStandIn() {
		if (server != null)
			server.stop(0);
	}

	/** Startet den Stand-in; StubServer liegt im unbenannten Paket und ist nur über Reflection erreichbar. */
	private void standIn(int port, String version) throws Exception {
		// With port 0 the OS picks a free port; adresse reads the real one back from the server.
		server = (HttpServer) Class.forName("StubServer").getMethod("start", int.class, String.class).invoke(null,
				port, version);
	}

	private String adresse() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	private static <T> T aufFx(Callable<T> aufruf) throws Exception {
		FutureTask<T> task = new FutureTask<>(aufruf);
		Platform.runLater(task);
		// Waits at most 10 s; an exception thrown on the FX thread arrives wrapped in an
		// ExecutionException.
		return task.get(10, TimeUnit.SECONDS);
	}

	/** Setzt die Einstellung und liefert den alten Wert (null wenn keiner) zum Zurücksetzen. */
	private String setze(String key, String wert) {
		String alt = prefs.get(key, null);
		prefs.put(key, wert);
		return alt;
	}

	private void zurück(String key, String alt) {
		if (alt == null)
			prefs.remove(key);
		else
			prefs.put(key, alt);
	}

	/**
	 * Startet versionsUpdate(false) auf dem FX-Thread gegen den Stand-in auf dem Port von BrataTor.Version, liest
	 * den Text des Dialogs und schließt ihn mit der Taste der Art taste.
	 */
	private String updateDialog(String serverVersion, ButtonData taste) throws Exception {
		// The port is taken from the BrataTor.Version URL rather than chosen freely, so that fixed
		// port must be free to bind.
		standIn(URI.create(Messages.getString("BrataTor.Version")).getPort(), serverVersion);
		DataModel model = aufFx(DataModel::new);
		BrataTor app = new BrataTor() {
			@Override
			public DataModel getDataModel() {
				return model;
			}
		};
		RibbonController ribbon = aufFx(RibbonController::new);
		// setMainApp füllt auch die Beschriftungen der Oberfläche, die hier fehlt
		Field mainApp = RibbonController.class.getDeclaredField("mainApp");
		mainApp.setAccessible(true);
		mainApp.set(ribbon, app);

		// The latch is released only when versionsUpdate returns. The polling below relies on the
		// FX thread still running queued tasks while the dialog is open.
		CountDownLatch fertig = new CountDownLatch(1);
		Platform.runLater(() -> {
			ribbon.versionsUpdate(false);
			fertig.countDown();
		});
		DialogPane dialog = null;
		// Polls up to 100 times at 100 ms, about 10 s in all, for a showing window whose scene
		// root holds a .dialog-pane node.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			dialog = aufFx(() -> Window.getWindows().stream().filter(Window::isShowing)
					.map(w -> w.getScene().getRoot().lookup(".dialog-pane")).filter(DialogPane.class::isInstance)
					.map(DialogPane.class::cast).findFirst().orElse(null));
		}
		if (dialog == null)
			fail("kein Dialog");
		DialogPane pane = dialog;
		String text = aufFx(pane::getContentText);
		aufFx(() -> {
			// If no button has the ButtonData taste, nothing fires, the dialog stays open and the
			// latch wait fails after 10 s.
			for (ButtonType typ : pane.getButtonTypes())
				if (typ.getButtonData() == taste)
					((Button) pane.lookupButton(typ)).fire();
			return null;
		});
		assertTrue(fertig.await(10, TimeUnit.SECONDS));
		return text;
	}

	@Test
	void updateAngeboten() throws Exception {
		String alt = prefs.get("latestVersion", null);
		try {
			String text = updateDialog("1.0.1", ButtonData.NO);
			assertEquals(String.format(Messages.getString("RibbonController.BrataTorHerunterladen"), "1.0.1"), text);
			// Nein merkt sich die angebotene Version
			assertEquals("1.0.1", prefs.get("latestVersion", null));
		} finally {
			zurück("latestVersion", alt);
		}
	}

	@Test
	void keinUpdate() throws Exception {
		// With the server reporting 1.0.0, the dialog states KeinUpdate and is closed with its
		// OK_DONE button.
		assertEquals(Messages.getString("RibbonController.KeinUpdate"), updateDialog("1.0.0", ButtonData.OK_DONE));
	}

	@Test
	void kachelImOrdnerDesProjekts(@TempDir Path ordner) throws Exception {
		standIn(0, "1.0.0");
		BrataTor app = new BrataTor();
		// The tile is expected in an OpenTopoMap folder beside this project file, named after the
		// three getTileImage arguments joined by underscores.
		app.setFile(ordner.resolve("Höhle.xml").toFile());
		PlanOpenTopoController topo = aufFx(PlanOpenTopoController::new);
		topo.setMainApp(app);
		String altService = setze("tileService", adresse() + "/tiles");
		// 100 ms sind für den ersten Abruf einer frischen JVM knapp
		String altTimeout = setze("tileTimeout", "5000");
		try {
			Image kachel = aufFx(() -> topo.getTileImage(12, 2170, 1420));
			assertNotNull(kachel);
			assertEquals(256, kachel.getWidth());
			assertTrue(Files.exists(ordner.resolve("OpenTopoMap").resolve("12_2170_1420.png")));
		} finally {
			zurück("tileService", altService);
			zurück("tileTimeout", altTimeout);
		}
	}

	@Test
	void höheDerKarte() throws Exception {
		standIn(0, "1.0.0");
		// Points the elevation lookup at the server's /elevation path for this test only.
		String alt = setze("elevationService", adresse() + "/elevation");
		try {
			// stubs/elevation.txt bilinear bei 47.1 / 11.2
			assertEquals(817.2, new PlanMapController().getElevation(47.1, 11.2));
		} finally {
			zurück("elevationService", alt);
		}
	}
}
