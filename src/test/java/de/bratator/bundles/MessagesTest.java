/*
 * Checks the message bundle through Messages.getString in four ways. Formatted keys must take
 * their arguments in German, English and French. Each call must follow the current default locale,
 * with the German file as base. An unknown key must come back as a marker. The three properties
 * files must hold one key set that covers every literal key passed to Messages.getString under
 * src/main/java. Each test changes the JVM default locale, and restoreLocale puts back the one
 * captured for that test.
 */
package de.bratator.bundles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The message bundle: formatted texts, the language chosen in Setup, and a key for every call.
 */
class MessagesTest {

	/**
	 * JUnit Jupiter builds a new instance per test by default, so this holds the locale in force
	 * before each test.
	 */
	private final Locale systemLocale = Locale.getDefault();

	@AfterEach
	void restoreLocale() {
		Locale.setDefault(systemLocale);
	}

	@Test
	void formattedKeysTakeTheirArgumentsInEveryLanguage() {
		// the keys the code runs through String.format; the two "NichtVollständig" ones take %s then %d
		List<String> keys = List.of("DataModel.DateiLaden", "DataModel.DateiSchreiben", "DataModel.SymbolError",
				"DrawingController.DateiExport", "DrawingController.DateiImport", "Plan2DController.DateiLaden",
				"RibbonController.BrataTorHerunterladen", "RibbonController.DateiNameSpeichern",
				"RibbonController.DateiSchreiben", "SetupController.DateiExport", "SetupController.DateiImport",
				"Plan2DController.DateiNichtVollständig", "Plan3DController.HöhenlinienNichtVollständig");
		for (Locale locale : List.of(Locale.GERMAN, Locale.ENGLISH, Locale.FRENCH)) {
			Locale.setDefault(locale);
			for (String key : keys) {
				// Every key gets both arguments. String.format ignores surplus ones, so keys with
				// a single %s pass, while the NichtVollständig keys must render both the name and
				// the number.
				String text = String.format(Messages.getString(key), "plan.xml", 7L);
				assertTrue(text.contains("plan.xml"), locale + " " + key + ": " + text);
				if (key.endsWith("NichtVollständig")) {
					assertTrue(text.contains(" 7 "), locale + " " + key + ": " + text);
				}
			}
			// Zeichnung.Raster becomes part of a format pattern (Zeichnung.java)
			assertTrue(String.format(Messages.getString("Zeichnung.Raster") + " = %.0f m", 5.0).endsWith(" = 5 m"));
		}
		Locale.setDefault(Locale.GERMAN);
		assertEquals("Die Datei plan.xml konnte nicht geladen werden.",
				String.format(Messages.getString("DataModel.DateiLaden"), "plan.xml"));
	}

	@Test
	void followsTheDefaultLocaleAndGermanIsTheBaseFile() {
		// Each getString call must read the default locale anew; a bundle fixed at the first call
		// would keep answering Yes below.
		Locale.setDefault(Locale.ENGLISH);
		assertEquals("Yes", Messages.getString("RibbonController.Ja"));
		// German chosen in Setup after English was read: no messages_de file, so the base file
		Locale.setDefault(Locale.GERMANY);
		assertEquals("Ja", Messages.getString("RibbonController.Ja"));
		Locale.setDefault(Locale.FRANCE);
		assertEquals("Oui", Messages.getString("RibbonController.Ja"));
	}

	@Test
	void missingKeyShowsMarker() {
		assertEquals("!Gibt.Es.Nicht!", Messages.getString("Gibt.Es.Nicht"));
	}

	@Test
	void bundlesHoldTheSameKeysAndEveryKeyOfTheCode() throws IOException {
		Set<String> german = keys("messages.properties");
		assertEquals(german, keys("messages_en.properties"));
		assertEquals(german, keys("messages_fr.properties"));

		// Only literal string arguments are captured; keys built at runtime or passed in variables
		// escape this check.
		Pattern call = Pattern.compile("Messages\\.getString\\(\"([^\"]*)\"\\)");
		Set<String> used = new TreeSet<>();
		// The path is relative to the working directory, so the test must run from the project
		// root.
		try (Stream<Path> files = Files.walk(Paths.get("src", "main", "java"))) {
			for (Path file : files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList())) {
				Matcher m = call.matcher(Files.readString(file));
				while (m.find()) {
					used.add(m.group(1));
				}
			}
		}
		// Without this floor, a walk that finds nothing, from a wrong directory or a broken
		// pattern, would leave used empty and pass the next assertion.
		assertTrue(used.size() > 300, "found " + used.size() + " keys in src/main/java");
		// What remains is keys the code uses but the base file lacks; bundle keys the code never
		// uses are not reported.
		used.removeAll(german);
		assertEquals(Set.of(), used, "keys missing in the bundle");
	}

	private Set<String> keys(String name) throws IOException {
		Properties properties = new Properties();
		// The file is read as UTF-8 explicitly because Properties.load on a raw stream assumes
		// ISO-8859-1, which would garble keys such as the NichtVollständig ones.
		try (Reader reader = new InputStreamReader(Messages.class.getResourceAsStream(name), StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties.stringPropertyNames();
	}
}
