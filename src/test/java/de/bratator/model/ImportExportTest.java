/*
 * Exercises DataModel's file exchange. A table export is read back by importTabelle, foreign
 * survey files are imported into the clipboard lines, and a computed cave is exported as .tro,
 * DXF, GPX and KML. Caves get a fixed entrance from LAT, LON and ALT, so geographic output can be
 * compared with station12, which converts the local offset of station 1.2 through Koordinaten. The
 * date format is set once for the class, and the device preference is cleared before every test.
 */
package de.bratator.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import de.bratator.BrataTor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javafx.collections.FXCollections;

/**
 * The ribbon's imports and exports: the table, the survey formats of other programs and the
 * exports for PocketTopo/VisualTopo, CAD, GPS and Google Earth.
 */
class ImportExportTest {

	// Eingang der Höhle und die berechnete Station 1.2: 10 m nach Norden, dann 10 m nach Osten
	private static final double LAT = 47.5;
	private static final double LON = 11.5;
	/**
	 * Station 1.2 lies level with the entrance, so its KML altitude must equal ALT to within 0.01.
	 */
	private static final double ALT = 1000;

	@TempDir
	Path dir;

	/**
	 * A new model for each test; the helpers add caves and lines to it.
	 */
	private DataModel dataModel;

	@BeforeAll
	static void datumFormat() {
		// The setting is static, so it holds for every test in the class, including the table
		// round trip that writes a date.
		DatumFormat.setDateFormat("DE");
	}

	@BeforeEach
	void neu() {
		// ohne Einstellung gilt die Vorgabe für das Gerät der Grad-Daten
		Preferences.userNodeForPackage(BrataTor.class).remove("pocketTopoGerät360");
		dataModel = new DataModel();
	}

	@Test
	void tabelleGeschriebenUndGelesen() throws Exception {
		Huf6hle höhle = höhle("Test");
		linie(höhle, "0", "0", 0, 0, 0);
		// Besides the numbers, this leg sets left, neighbouring cave, date, remark and status. The
		// second export can only match the first if importTabelle reads every one of them.
		Linie linie = linie(höhle, "0", "1", 12.345, 271.5, -3.25);
		linie.setLinks(1.5);
		linie.setRefHöhle("Nachbar");
		linie.setDatum(LocalDate.of(2021, 8, 15));
		linie.setBemerkung("enger Schluf");
		linie.setStatus("x");
		dataModel.setFilteredCaveData(FXCollections.observableArrayList(höhle));
		File tabelle = dir.resolve("tabelle.txt").toFile();
		assertTrue(dataModel.exportTabelle(tabelle, dataModel.getFilteredCaveData()));

		DataModel gelesen = new DataModel();
		// With false the table goes into an empty model, which must then hold one cave named Test
		// with its two lines.
		gelesen.importTabelle(tabelle, false);
		assertEquals(1, gelesen.getCaveList().size());
		assertEquals("Test", gelesen.getCaveList().get(0).getHöhle());
		assertEquals(2, gelesen.getCaveData().size());
		assertEquals(LocalDate.of(2021, 8, 15), gelesen.getCaveData().get(1).getDatum());
		// alle Spalten: dieselbe Tabelle, wenn sie wieder geschrieben wird
		gelesen.setFilteredCaveData(gelesen.getCaveList());
		File wieder = dir.resolve("wieder.txt").toFile();
		gelesen.exportTabelle(wieder, gelesen.getFilteredCaveData());
		// Comparing the files as text means every column, and its formatting, must survive the
		// import and the second export.
		assertEquals(Files.readString(tabelle.toPath()), Files.readString(wieder.toPath()));
	}

	@Test
	void excelAbgleichErsetztDieLinienDerHöhle() {
		Huf6hle höhle = höhle("Test");
		linie(höhle, "0", "0", 0, 0, 0);
		linie(höhle, "0", "1", 5, 10, 0);
		dataModel.setFilteredCaveData(FXCollections.observableArrayList(höhle));
		File tabelle = dir.resolve("BrataTor.txt").toFile();
		dataModel.exportTabelle(tabelle, dataModel.getFilteredCaveData());
		// The length is changed after the export. Importing with true must replace the cave's
		// lines, so the old length 5 returns and neither cave nor line is duplicated.
		dataModel.getCaveData().get(1).setLänge(99);

		dataModel.importTabelle(tabelle, true);
		assertEquals(1, dataModel.getCaveList().size());
		assertEquals(2, dataModel.getCaveData().size());
		assertEquals(5, dataModel.getCaveData().get(1).getLänge());
	}

	/**
	 * Je Format dieselbe Messung von der ersten zur zweiten Station (10 m, Azimut 90, Neigung -5,
	 * Links 1 m, wo das Format Umfang hat) und, wo es Hilfslinien hat, eine Hilfslinie von 2 m.
	 */
	static Stream<Arguments> formate() {
		// Each set gives the file name, its content, the expected left value and the number of
		// lines without an end station. The Compass file is in feet: 32.81 ft and 3.28 ft are
		// about 10 m and 1 m, which the 0.01 tolerance accepts. Sets with left 0.0 carry no
		// passage size for the leg.
		return Stream.of(
				Arguments.of("compass.txt", "Test Cave\nSURVEY NAME: A\nSURVEY DATE: 1 2 2020  COMMENT:\nSURVEY TEAM:\n\n"
						+ "DECLINATION:    0.00  FORMAT: DDDDLUDRLADN  CORRECTIONS:  0.00 0.00 0.00\n\n"
						+ "        FROM           TO   LENGTH  BEARING      INC     LEFT       UP     DOWN    RIGHT\n\n"
						+ "          A1           A2    32.81    90.00    -5.00     3.28    -9.90    -9.90    -9.90\n\f\n", 1.0, 0),
				Arguments.of("pockettopo.txt", "TRIP\nDATE 2020-01-02\nDECLINATION\t0.00\nDATA\n"
						+ "1.0\t1.1\t90.00\t-5.00\t10.000\t[1]\n1.1\t\t45.00\t10.00\t2.000\t[1]\n", 0.0, 1),
				Arguments.of("sexytopo.txt", "from\tto\ttape\tcompass\tclino\n1\t2\t10.00\t90.00\t-5.00\n2\t-\t2.00\t45.00\t10.00\n", 0.0, 1),
				Arguments.of("qave.cave", "From;To;Length;Azimuth;Inclination;Left;Right;Up;Down\nA;B;10.0;90.0;-5.0;1.0;2.0;3.0;4.0\n"
						+ "B;;2.0;45.0;10.0;;;;\n", 1.0, 1),
				Arguments.of("therion.th", "survey test\n  centreline\n    units compass clino degrees\n"
						+ "    data normal from to length compass clino left right up down\n    1 2 10.00 90.00 -5.00 1 2 3 4\n"
						+ "    2 . 2.00 45.00 10.00 - - - -\n  endcentreline\nendsurvey\n", 1.0, 1),
				Arguments.of("topodroid.csv", "# TopoDroid v 5.1.40\n# test\n# from to tape compass clino roll\n# units meters degrees\n"
						+ "1@test,2@test,10.000,90.0,-5.0,0.0\n2@test,-,2.000,45.0,10.0,0.0\n", 0.0, 1),
				Arguments.of("toporobot.text", "    -6     1     1     1     1  Test\n"
						+ "    -1     1     1     1     1   360.00   360.00     0.05     0.50     0.00   100.00     0.00\n"
						+ "     1    -1     1     1     1     1     0     1     1     1     0     0\n"
						+ "     1     0     1     1     1     0.00     0.00     0.00     0.00     0.00     0.00     0.00\n"
						+ "     1     1     1     1     1    10.00    90.00    -5.00     1.00     2.00     3.00     4.00\n", 1.0, 0),
				Arguments.of("visualtopo.tro", "Version 5.02\n\nTrou Test,0.000,0.000,0,\nEntree A0\n\n"
						+ "Param Deca Degd Clino Degd 0.0000 Dir,Dir,Dir Arr Std\n\nA0 A0 0.00 0.00 0.00 * * * * N I * *\n"
						+ "A0 A1 10.00 90.00 -5.00 1.00 2.00 3.00 4.00 N I * *\nA1 * 2.00 45.00 10.00 * * * * N I * *\n", 1.0, 1),
				Arguments.of("walls.srv", ";test\n#units meters\nA1 A2 10.0 90 -5 <1,2,3,4>\nA2 - 2.0 45 10\n", 1.0, 1));
	}

	@ParameterizedTest
	@MethodSource("formate")
	void vermessungImportiert(String name, String inhalt, double links, int hilfslinien) throws Exception {
		Path datei = Files.writeString(dir.resolve(name), inhalt, StandardCharsets.ISO_8859_1);
		// The imported lines end up in the clipboard lines, not in a cave, so the test reads them
		// from there.
		dataModel.importSurvey(datei.toFile(), dataModel.getSetup());
		List<Linie> linien = dataModel.getClipboardLines();

		// The expected order is the reference line, the measured leg, then any line without an end
		// station.
		assertEquals(2 + hilfslinien, linien.size());
		Linie referenz = linien.get(0);
		Linie messung = linien.get(1);
		// die erste Station ist festgelegt, die Messung führt von ihr weg
		assertEquals(referenz.getGang(), referenz.getRefGang());
		assertEquals(referenz.getPunkt(), referenz.getRefPunkt());
		// getNummer is compared with refGang, a dot and refPunkt, so the leg must start at the
		// reference station written as passage.point.
		assertEquals(referenz.getNummer(), messung.getRefGang() + "." + messung.getRefPunkt());
		assertTrue(!messung.getPunkt().isEmpty() && !messung.getNummer().equals(referenz.getNummer()));
		assertEquals(10, messung.getLänge(), 0.01);
		// Angles must match to 1e-9, while length and left allow 0.01 for the feet conversion and
		// rounding.
		assertEquals(90, messung.getAzimut(), 1e-9);
		assertEquals(-5, messung.getNeigung(), 1e-9);
		assertEquals(links, messung.getLinks(), 0.01);
		// das Gerät hat jedes neue Projekt
		assertTrue(dataModel.getGeräte().stream().anyMatch(g -> g.getGerät() == messung.getGerät()));
		if (hilfslinien > 0) {
			Linie hilfslinie = linien.get(2);
			assertEquals("", hilfslinie.getPunkt());
			// This line starts at the leg's end station and has no point of its own.
			assertEquals(messung.getNummer(), hilfslinie.getRefGang() + "." + hilfslinie.getRefPunkt());
			assertEquals(2, hilfslinie.getLänge(), 1e-9);
		}
	}

	@Test
	void troGeschriebenUndGelesen() {
		// berechneteHöhle computes the cave and fills the filtered data that every export here
		// receives.
		berechneteHöhle();
		File tro = dir.resolve("test.tro").toFile();
		// The .tro export is read back by importSurvey, so the writer and the reader must agree on
		// the format.
		dataModel.exportPocketTopo(tro, dataModel.getCaveList(), dataModel.getFilteredCaveData(), dataModel.getSetup(),
				dataModel.getRibbon(), dataModel.getFarben());

		dataModel.importSurvey(tro, dataModel.getSetup());
		List<Linie> gelesen = dataModel.getClipboardLines();
		// The lines must come back in the same order and count, with the same from and to numbers.
		// Length and angles must be exactly equal, with no tolerance.
		assertEquals(dataModel.getFilteredCaveData().size(), gelesen.size());
		for (int i = 0; i < gelesen.size(); i++) {
			Linie linie = dataModel.getFilteredCaveData().get(i);
			assertEquals(linie.getRefGang() + "." + linie.getRefPunkt() + ">" + linie.getNummer(),
					gelesen.get(i).getRefGang() + "." + gelesen.get(i).getRefPunkt() + ">" + gelesen.get(i).getNummer());
			assertEquals(linie.getLänge(), gelesen.get(i).getLänge());
			assertEquals(linie.getAzimut(), gelesen.get(i).getAzimut());
			assertEquals(linie.getNeigung(), gelesen.get(i).getNeigung());
		}
	}

	@Test
	void dxfHältDieStationen() throws Exception {
		berechneteHöhle();
		File dxf = dir.resolve("test.dxf").toFile();
		dataModel.exportDXF(dxf, dataModel.getCaveList(), dataModel.getFilteredCaveData(), dataModel.getSetup(),
				dataModel.getRibbon(), dataModel.getFarben());

		// A DXF file ends with EOF, so the last line shows the export wrote the whole file.
		List<String> zeilen = Files.readAllLines(dxf.toPath());
		assertEquals("EOF", zeilen.get(zeilen.size() - 1));
		// Endpunkt (Gruppen 11, 21, 31) der Linie zur Station 1.2 und ihr Name
		List<String> endpunkte = new ArrayList<>();
		// The loop steps over code and value pairs, taking the values after code 11 and two and
		// four lines later as x, y and z. Rounding to whole metres turns station 1.2, 10 m east,
		// 10 m north and level, into 10,10,0.
		for (int i = 0; i + 5 < zeilen.size(); i += 2) {
			if (zeilen.get(i).equals("11"))
				endpunkte.add(Math.round(Double.parseDouble(zeilen.get(i + 1))) + "," + Math.round(Double.parseDouble(zeilen.get(i + 3)))
						+ "," + Math.round(Double.parseDouble(zeilen.get(i + 5))));
		}
		assertTrue(endpunkte.contains("10,10,0"), endpunkte.toString());
		// The station name must appear as a line of its own.
		assertTrue(zeilen.contains("1.2"));
	}

	@Test
	void gpxHältDieStationen() throws Exception {
		berechneteHöhle();
		File gpx = dir.resolve("test.gpx").toFile();
		dataModel.exportGPX(gpx, dataModel.getCaveList(), dataModel.getFilteredCaveData(), dataModel.getSetup(),
				dataModel.getRibbon(), dataModel.getFarben());

		// The track points are looked up in the GPX 1.1 namespace, which works because xml parses
		// with namespaces enabled.
		NodeList punkte = xml(gpx).getElementsByTagNameNS("http://www.topografix.com/GPX/1/1", "trkpt");
		Koordinaten station = station12();
		boolean gefunden = false;
		for (int i = 0; i < punkte.getLength(); i++) {
			Element punkt = (Element) punkte.item(i);
			// A point matches if its text ends with 1.2 and its latitude and longitude agree with
			// station12 to 1e-7 degrees, about a centimetre.
			gefunden |= punkt.getTextContent().endsWith("1.2")
					&& Math.abs(Double.parseDouble(punkt.getAttribute("lat")) - station.getLat()) < 1e-7
					&& Math.abs(Double.parseDouble(punkt.getAttribute("lon")) - station.getLon()) < 1e-7;
		}
		assertTrue(gefunden);
	}

	@Test
	void kmlHältDieStationen() throws Exception {
		berechneteHöhle();
		File kml = dir.resolve("test.kml").toFile();
		assertTrue(dataModel.exportGoogleEarth(kml, dataModel.getCaveList(), dataModel.getFilteredCaveData(),
				dataModel.getFilteredGrayData(), dataModel.getSetup(), dataModel.getRibbon(), dataModel.getFarben()));

		// KML coordinates are whitespace-separated triples with longitude first, then latitude and
		// altitude.
		NodeList linien = xml(kml).getElementsByTagNameNS("http://www.opengis.net/kml/2.2", "LineString");
		Koordinaten station = station12();
		boolean gefunden = false;
		for (int i = 0; i < linien.getLength(); i++) {
			for (String punkt : linien.item(i).getTextContent().trim().split("\\s+")) {
				String[] lonLatAlt = punkt.split(",");
				gefunden |= Math.abs(Double.parseDouble(lonLatAlt[0]) - station.getLon()) < 1e-7
						&& Math.abs(Double.parseDouble(lonLatAlt[1]) - station.getLat()) < 1e-7
						&& Math.abs(Double.parseDouble(lonLatAlt[2]) - ALT) < 0.01;
			}
		}
		assertTrue(gefunden);
	}

	// -------- Hilfen --------

	private Huf6hle höhle(String name) {
		// newCave registers the cave, and these entrance coordinates are the origin of every
		// geographic export.
		Huf6hle höhle = dataModel.newCave(FXCollections.observableArrayList());
		höhle.setHöhle(name);
		höhle.setLat(LAT);
		höhle.setLon(LON);
		höhle.setAlt(ALT);
		return höhle;
	}

	private Linie linie(Huf6hle höhle, String von, String nach, double länge, double azimut, double neigung) {
		Linie linie = new Linie();
		linie.setCave(höhle);
		linie.setCave_id(höhle.getCave_id());
		linie.setHöhle(höhle.getHöhle());
		// The id is the cave's current size, which is then raised by one, so lines get ids 0, 1, 2
		// in the order they are added.
		linie.setId(höhle.getSize());
		// All stations are in passage 1, so they read 1.0, 1.1 and 1.2.
		linie.setRefGang(1);
		linie.setRefPunkt(von);
		linie.setGang(1);
		linie.setPunkt(nach);
		linie.setLänge(länge);
		linie.setAzimut(azimut);
		linie.setNeigung(neigung);
		linie.setGerät(1);
		linie.setRichtung(1);
		linie.setFarbe(1);
		linie.setEbene(1);
		höhle.setSize(höhle.getSize() + 1);
		dataModel.getCaveData().add(linie);
		return linie;
	}

	// Referenzlinie 1.0 und zwei Messungen: 10 m nach Norden zu 1.1, 10 m nach Osten zu 1.2
	private Huf6hle berechneteHöhle() {
		Huf6hle höhle = höhle("Test");
		linie(höhle, "0", "0", 0, 0, 0);
		linie(höhle, "0", "1", 10, 0, 0);
		linie(höhle, "1", "2", 10, 90, 0);
		// calcCave fills in the coordinates the exports read, and setFilteredCaveData then selects
		// all caves for export.
		dataModel.calcCave(höhle);
		dataModel.setFilteredCaveData(dataModel.getCaveList());
		return höhle;
	}

	private static Koordinaten station12() {
		Koordinaten koor = new Koordinaten();
		// Gives 10 m east and 10 m north with false, so north is true north and the offset is
		// turned by the meridian convergence, as KoordinatenTest shows.
		koor.setGEO(LAT, LON, 10, 10, false);
		return koor;
	}

	// liest die Datei als XML; nicht wohlgeformt wirft eine Ausnahme
	private static Document xml(File file) throws Exception {
		// Without namespace awareness, the getElementsByTagNameNS lookups in the GPX and KML tests
		// would find nothing.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(file);
	}
}
