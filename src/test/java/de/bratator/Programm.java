package de.bratator;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Startet das Programm mit seiner Oberfläche einmal je JVM, für die Tests, die es bedienen wie ein
 * Benutzer, und führt Aufgaben im JavaFX-Thread aus.
 */
public class Programm extends BrataTor {

	private static final CountDownLatch gestartet = new CountDownLatch(1);
	private static volatile Programm programm;
	private static volatile Throwable fehler;

	/** Eine Aufgabe ohne Ergebnis */
	public interface Aufgabe {
		void run() throws Exception;
	}

	@Override
	public void start(Stage stage) throws Exception {
		programm = this;
		try {
			super.start(stage);
		} catch (Throwable t) {
			fehler = t;
		}
		gestartet.countDown();
	}

	/**
	 * @return das laufende Programm, beim ersten Aufruf gestartet
	 */
	public static synchronized Programm starten() throws Exception {
		if (programm == null) {
			// Kacheln, Geländehöhe und Deklination kommen vom Stand-in, nie von den Diensten im Netz
			HttpServer standIn = (HttpServer) Class.forName("StubServer").getMethod("start", int.class, String.class) //$NON-NLS-1$ //$NON-NLS-2$
					.invoke(null, 0, "1.0.0"); //$NON-NLS-1$
			String adresse = "http://localhost:" + standIn.getAddress().getPort(); //$NON-NLS-1$
			Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
			prefs.put("tileService", adresse + "/tiles"); //$NON-NLS-1$ //$NON-NLS-2$
			prefs.put("elevationService", adresse + "/elevation"); //$NON-NLS-1$ //$NON-NLS-2$
			prefs.put("declinationService", adresse + "/declination/"); //$NON-NLS-1$ //$NON-NLS-2$
			// 100 ms sind für den ersten Abruf einer Kachel knapp
			prefs.putInt("tileTimeout", 5000); //$NON-NLS-1$
			Thread thread = new Thread(() -> Application.launch(Programm.class), "Programm"); //$NON-NLS-1$
			thread.setDaemon(true);
			thread.start();
			if (!gestartet.await(60, TimeUnit.SECONDS))
				fail("Das Programm startet nicht"); //$NON-NLS-1$
		}
		if (fehler != null)
			throw new AssertionError("Start fehlgeschlagen", fehler); //$NON-NLS-1$
		return programm;
	}

	/**
	 * Startet ein neues, leeres Projekt ohne Rückfrage.
	 */
	public static Programm neuesProjekt() throws Exception {
		Programm p = starten();
		tue(() -> {
			p.getDataModel().setSaved(true);
			p.getController().getRibbonController().handleButton_File_New();
		});
		return p;
	}

	/**
	 * Führt die Aufgabe im JavaFX-Thread aus und wartet auf ihr Ergebnis.
	 */
	public static <T> T fx(Callable<T> aufgabe) throws Exception {
		return warte(starteFx(aufgabe::call));
	}

	/**
	 * Führt die Aufgabe im JavaFX-Thread aus und wartet, bis sie fertig ist.
	 */
	public static void tue(Aufgabe aufgabe) throws Exception {
		warte(starteFx(() -> {
			aufgabe.run();
			return null;
		}));
	}

	/**
	 * Startet eine Aufgabe im JavaFX-Thread, die einen Dialog zeigt, drückt dort den Knopf mit dem
	 * Text (null: den ersten) und wartet, bis die Aufgabe fertig ist.
	 *
	 * @return der Text des Dialogs
	 */
	public static String mitDialog(Aufgabe aufgabe, String knopf) throws Exception {
		CompletableFuture<Object> fertig = starteFx(() -> {
			aufgabe.run();
			return null;
		});
		DialogPane dialog = null;
		for (int i = 0; i < 600 && dialog == null && !fertig.isDone(); i++) {
			dialog = fx(() -> Window.getWindows().stream().filter(Window::isShowing)
					.map(w -> w.getScene() == null ? null : w.getScene().getRoot())
					.filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r).findFirst().orElse(null));
			if (dialog == null)
				Thread.sleep(50);
		}
		assertNotNull(dialog, "kein Dialog"); //$NON-NLS-1$
		DialogPane pane = dialog;
		String text = fx(() -> {
			String inhalt = pane.getContentText();
			for (ButtonType typ : pane.getButtonTypes()) {
				if (knopf == null || typ.getText().equals(knopf)) {
					((Button) pane.lookupButton(typ)).fire();
					return inhalt;
				}
			}
			fail("kein Knopf " + knopf); //$NON-NLS-1$
			return inhalt;
		});
		warte(fertig);
		return text;
	}

	/**
	 * Holt den Fokus in das Fenster und wartet darauf: ohne Fenstermanager kehrt er nach einem
	 * Dialog nicht von selbst zurück.
	 */
	public static void fokus(Window fenster) throws Exception {
		tue(fenster::requestFocus);
		for (int i = 0; i < 100 && !fx(fenster::isFocused); i++)
			Thread.sleep(50);
	}

	/**
	 * Liest ein Feld eines Objekts, auch ein privates.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T feld(Object objekt, String name) throws Exception {
		for (Class<?> klasse = objekt.getClass(); klasse != null; klasse = klasse.getSuperclass()) {
			try {
				Field feld = klasse.getDeclaredField(name);
				feld.setAccessible(true);
				return (T) feld.get(objekt);
			} catch (NoSuchFieldException e) {
				// in der Oberklasse weitersuchen
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static <T> CompletableFuture<T> starteFx(Callable<T> aufgabe) {
		CompletableFuture<T> ergebnis = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				ergebnis.complete(aufgabe.call());
			} catch (Throwable t) {
				ergebnis.completeExceptionally(t);
			}
		});
		return ergebnis;
	}

	private static <T> T warte(CompletableFuture<T> ergebnis) throws Exception {
		try {
			return ergebnis.get(120, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Exception)
				throw (Exception) e.getCause();
			throw new AssertionError(e.getCause());
		}
	}
}
