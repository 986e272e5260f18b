package de.bratator.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import de.bratator.BrataTor;

/**
 * Huf6hle liest Höhe und Deklination vom Stand-in (stubs/StubServer.java), auf den die Einstellungen
 * "elevationService" und "declinationService" zeigen.
 */
class StubServicesTest {

	private static HttpServer server;
	private static String adresse;

	private final Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	@BeforeAll
	static void starteStandIn() throws Exception {
		// StubServer liegt im unbenannten Paket und ist daher nur über Reflection erreichbar
		server = (HttpServer) Class.forName("StubServer").getMethod("start", int.class, String.class).invoke(null, 0,
				"1.0.0");
		adresse = "http://localhost:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stoppeStandIn() {
		server.stop(0);
	}

	private static Huf6hle höhle() {
		Huf6hle höhle = new Huf6hle();
		höhle.setLat(47.1);
		höhle.setLon(11.2);
		höhle.setAlt(1500);
		höhle.setDatum(LocalDate.of(2024, 6, 1));
		return höhle;
	}

	/**
	 * Setzt die Einstellung für die Dauer des Aufrufs und stellt danach den alten Wert wieder her.
	 */
	private void mitEinstellung(String key, String wert, Runnable aufruf) {
		String alt = prefs.get(key, null);
		prefs.put(key, wert);
		try {
			aufruf.run();
		} finally {
			if (alt == null)
				prefs.remove(key);
			else
				prefs.put(key, alt);
		}
	}

	@Test
	void höheAusDemGitter() {
		Huf6hle höhle = höhle();
		mitEinstellung("elevationService", adresse + "/elevation", höhle::getElevationService);
		// stubs/elevation.txt bilinear bei 47.1 / 11.2: 0.6 * 698 + 0.4 * 996
		assertEquals(817.2, höhle.getDem());
	}

	@Test
	void deklinationUndÄnderung() {
		Huf6hle höhle = höhle();
		mitEinstellung("declinationService", adresse + "/declination/", höhle::getDeclinationService);
		// Der Dipol des Stand-ins gibt hier -13.432 Grad und 4.638 Bogenminuten im Jahr (/ 60 = 0.0773)
		assertEquals(-13.43, höhle.getDeklination());
		assertEquals(0.08, höhle.getÄnderung());
	}
}
