package de.bratator.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bratator.BrataTor;
import de.bratator.enums.DruckAufluf6sung;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The licence stays in demo mode, and settings reach the Preferences keys their readers use.
 * The Preferences touched here are put back afterwards.
 */
class SetupTest {

	private static final String[] KEYS = { "licenseUser", "freischaltcode", "printdpi" };

	private final Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	private final Map<String, String> saved = new HashMap<>();

	@BeforeEach
	void saveKeys() {
		for (String key : KEYS) {
			saved.put(key, prefs.get(key, null));
		}
	}

	@AfterEach
	void restoreKeys() {
		for (String key : KEYS) {
			if (saved.get(key) == null) {
				prefs.remove(key);
			} else {
				prefs.put(key, saved.get(key));
			}
		}
	}

	@Test
	void staysInDemoModeForAnyNameAndCode() {
		Setup setup = new Setup();
		setup.setDemo("Erika Mustermann", "ABCD-EFGH-1234");
		assertTrue(setup.isDemo());
		assertEquals("Erika Mustermann", setup.getBenutzername());
		assertEquals("ABCD-EFGH-1234", setup.getFreischaltcode());
		// the plan title block reads the user under "licenseUser"
		assertEquals("Erika Mustermann", prefs.get("licenseUser", ""));
		assertTrue(new Setup().isDemo());
	}

	@Test
	void printResolutionReachesPrintdpi() {
		Setup setup = new Setup();
		setup.setDruckAuflösung(DruckAufluf6sung.R600);
		assertEquals(600, prefs.getInt("printdpi", 300));
		assertEquals(DruckAufluf6sung.R600, new Setup().getDruckAuflösung());
	}
}
