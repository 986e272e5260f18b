/*
 * Runs import and export jobs the way the ribbon handlers do, on the two-cave project, and then
 * checks the data that comes back or the files that are written. Private ribbon handlers are
 * called by reflection through knopf. Model and view work runs on the JavaFX thread through tue
 * and fx, while mitDialog answers a dialog that a handler opens and returns the dialog's text.
 * Plan and overlay exports need a drawn ground plan, which grundriss prepares. The format tests
 * share nurTesthöhle to check that only the selected cave was exported.
 */
package de.bratator;

import static de.bratator.Programm.feld;
import static de.bratator.Programm.fx;
import static de.bratator.Programm.mitDialog;
import static de.bratator.Programm.tue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import de.bratator.bundles.Messages;
import de.bratator.controller.CaveListController;
import de.bratator.controller.RibbonController;
import de.bratator.enums.Tabelle;
import de.bratator.model.DataModel;
import de.bratator.model.Huf6hle;
import de.bratator.model.Linie;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Importe und Exporte aus dem Ribbon, mit dem Projekt aus zwei Höhlen, von denen die erste
 * gewählt ist. Die Formate selbst prüft model.ImportExportTest; hier geht es darum, dass die
 * Aufgabe im laufenden Programm ihr Ergebnis erreicht.
 */
class ImportExportJobsTest {

	/**
	 * JUnit gives each test a fresh temporary directory for its files; the Excel test writes
	 * BrataTor.txt in the working directory instead and deletes it in its finally block.
	 */
	@TempDir
	Path dir;

	// ---------------- Import ----------------

	@Test
	void tabellenImportOhneUtmZoneÖffnetDasSetup() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		// The dialog is answered with yes, and its text must be the UTM zone question.
		String frage = mitDialog(() -> knopf(p, "handleButton_Import_Tabelle"), Messages.getString("RibbonController.Ja")); //$NON-NLS-1$ //$NON-NLS-2$

		assertEquals(Messages.getString("RibbonController.UTMZone"), frage); //$NON-NLS-1$
		// setupView is read by reflection from the ribbon's private setupController.
		Node setup = feld(feld(p.getController().getRibbonController(), "setupController"), "setupView"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(fx(setup::isVisible));
		// The project still holds exactly two caves, so the handler imported nothing.
		assertEquals(2, p.getDataModel().getCaveList().size());
	}

	@Test
	void tabelleImportiertBerechnetUndGewählt() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		File tabelle = dir.resolve("tabelle.txt").toFile(); //$NON-NLS-1$
		// The current lines are exported, and their computed coordinates are recorded before
		// anything changes, as the reference for the re-import.
		String vorher = fx(() -> {
			p.getDataModel().exportTabelle(tabelle, p.getDataModel().getFilteredCaveData());
			return stationen(p.getDataModel().getFilteredCaveData());
		});
		// die berechneten Koordinaten stehen nicht mehr in der Tabelle
		List<String> zeilen = Files.readAllLines(tabelle.toPath());
		// The regex replaces the last seven tab-prefixed fields of every line, header included,
		// with seven empty ones, so the column count stays the same; "a\tb\t1\t2\t3\t4\t5\t6\t7"
		// becomes "a\tb" followed by seven tabs, and a line with fewer than eight fields stays
		// unchanged.
		Files.write(tabelle.toPath(), zeilen.stream().map(z -> z.replaceAll("(\t[^\t]*){7}$", "\t\t\t\t\t\t\t")) //$NON-NLS-1$ //$NON-NLS-2$
				.collect(Collectors.toList()));
		// neuesProjekt returns the same singleton program, so p is still valid, but the import
		// must now rebuild the caves by itself.
		Programm.neuesProjekt();
		DataModel dm = p.getDataModel();
		CaveListController liste = p.getController().getCavelistController();

		// was RibbonController.handleButton_Import_Tabelle (im Reiter Datei) nach der Dateiauswahl tut
		tue(() -> {
			// The coordinates come back only through calcAllCaves on the selection that
			// setSelectFirstCave makes, because the file no longer carries them.
			p.getController().getRibbonController().handleView_Datei();
			dm.importTabelle(tabelle, false);
			liste.setSelectFirstCave();
			dm.calcAllCaves(liste.getSelectedCaves());
			p.getController().getRibbonController().handleView_Daten();
		});

		assertEquals("Testhöhle", fx(() -> liste.getSelectedCaves().get(0).getHöhle())); //$NON-NLS-1$
		// The strings are rounded to two decimals, so equality means the recomputed stations match
		// the exported ones.
		assertEquals(vorher, fx(() -> stationen(dm.getFilteredCaveData())));
	}

	@Test
	void vermessungWirdInDieGewählteHöhleEingefügt() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		DataModel dm = p.getDataModel();
		Huf6hle höhle = fx(() -> p.getController().getCavelistController().getSelectedCaves().get(0));
		// dataTable is the private table of the line view; row selection decides where the paste
		// goes.
		TableView<Linie> tabelle = feld(p.getController().getCavedatatableController(), "dataTable"); //$NON-NLS-1$
		// The file holds one shot of 10.0 from A1 to A2, with 90 and 0 as the angles, written in
		// ISO-8859-1.
		File walls = Files.writeString(dir.resolve("test.srv"), ";test\n#units meters\nA1 A2 10.0 90 0\n", //$NON-NLS-1$ //$NON-NLS-2$
				StandardCharsets.ISO_8859_1).toFile();
		long größe = höhle.getSize();

		// was RibbonController.handleButton_Import_Survey nach der Dateiauswahl tut, in Zeile 1.1
		tue(() -> {
			// Row index 1 is selected first, so the pasted lines are expected to take IDs 1 and 2.
			tabelle.getSelectionModel().clearAndSelect(1);
			dm.importSurvey(walls, dm.getSetup());
			knopf(p, "handleLine_Paste"); //$NON-NLS-1$
			// The selected caves are recomputed after pasting, so the new lines get X values for
			// the check below.
			dm.calcAllCaves(p.getController().getCavelistController().getSelectedCaves());
		});

		// One shot adds two lines, one for each station, so the cave grows by two.
		assertEquals(größe + 2, höhle.getSize());
		List<Linie> eingefügt = fx(() -> List.copyOf(tabelle.getSelectionModel().getSelectedItems()));
		assertEquals(2, eingefügt.size());
		assertTrue(eingefügt.stream().allMatch(l -> l.getCave() == höhle && l.getId() >= 1 && l.getId() <= 2));
		// A horizontal 10 m shot at 90 must shift X by exactly 10, within 1e-6.
		assertEquals(10, eingefügt.get(1).getX() - eingefügt.get(0).getX(), 1e-6);
	}

	@Test
	void excelAbgleichÜberDieTabelleImArbeitsordner() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		DataModel dm = p.getDataModel();
		// This is a relative path, so the file is found in the working directory, where the Excel
		// handlers look for it.
		File tabelle = new File("BrataTor.txt"); //$NON-NLS-1$
		try {
			// nach dem Öffnen fragt der Abgleich, ob die Messdaten überschrieben werden sollen
			assertEquals(Messages.getString("RibbonController.MessdatenÜberschreiben"), //$NON-NLS-1$
					mitDialog(() -> knopf(p, "handleButton_Import_Excel"), Messages.getString("RibbonController.Nein"))); //$NON-NLS-1$ //$NON-NLS-2$
			tue(() -> knopf(p, "handleButton_Export_Excel")); //$NON-NLS-1$
			List<String> zeilen = Files.readAllLines(tabelle.toPath());
			// The file holds one header line plus 11 line rows of the selected cave.
			assertEquals(1 + 11, zeilen.size());
			// die Länge der Linie 1.1 in "Excel" ändern
			String[] zellen = zeilen.get(2).split("\t", -1); //$NON-NLS-1$
			// The column index is the ordinal of Tabelle.LÄNGE, so the enum order must match the
			// column order of the file.
			zellen[Tabelle.LÄNGE.ordinal()] = "20"; //$NON-NLS-1$
			zeilen.set(2, String.join("\t", zellen)); //$NON-NLS-1$
			Files.write(tabelle.toPath(), zeilen);

			// isExcel is already true from the first import, so the second import only reads the
			// file back.
			assertTrue(dm.isExcel());
			tue(() -> knopf(p, "handleButton_Import_Excel")); //$NON-NLS-1$
			Linie linie = fx(() -> dm.getFilteredCaveData().stream().filter(l -> l.getNummer().equals("1.1")).findFirst().get()); //$NON-NLS-1$
			assertEquals(20, linie.getLänge());
			// Changing the length must mark the project as unsaved.
			assertFalse(dm.isSaved());
		} finally {
			Files.deleteIfExists(tabelle.toPath());
		}
	}

	// ---------------- Export ----------------

	@Test
	void gesperrteExporteZeigenDenHinweis() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		// Each of the three handlers must show the full-version notice; null presses the first
		// button, and the handler name is the failure message.
		for (String handler : new String[] { "handleButton_File_Export", "handleButton_File_Overlay", "handleButton_Export_KML" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertEquals(Messages.getString("RibbonController.FunktionVollversion"), mitDialog(() -> knopf(p, handler), null), handler); //$NON-NLS-1$
	}

	@Test
	void planAlsPdfUndSvg() throws Exception {
		Programm p = grundriss();
		File svg = dir.resolve("plan.svg").toFile(); //$NON-NLS-1$
		File pdf = dir.resolve("plan.pdf").toFile(); //$NON-NLS-1$
		CaveListController liste = p.getController().getCavelistController();

		// With null for png, kml and kmz, only the SVG and the PDF are written.
		tue(() -> liste.exportPlan(svg, pdf, null, null, null));

		assertTrue(Files.readString(svg.toPath()).contains("<svg")); //$NON-NLS-1$
		// The first five bytes are decoded as ISO-8859-1, one character per byte, and a PDF starts
		// with "%PDF".
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF")); //$NON-NLS-1$
	}

	@Test
	void planNachSchreibfehlerOhnePdf() throws Exception {
		Programm p = grundriss();
		// The directory fehlt does not exist, so writing the SVG fails.
		File svg = dir.resolve("fehlt/plan.svg").toFile(); //$NON-NLS-1$
		File pdf = dir.resolve("plan.pdf").toFile(); //$NON-NLS-1$
		CaveListController liste = p.getController().getCavelistController();

		String meldung = mitDialog(() -> liste.exportPlan(svg, pdf, null, null, null), null);
		assertEquals(String.format(Messages.getString("DataModel.DateiSchreiben"), svg.getPath()), meldung); //$NON-NLS-1$
		// After the SVG write fails, no PDF may be created.
		assertFalse(pdf.exists());
	}

	@Test
	void overlayAlsKmzUndPng() throws Exception {
		Programm p = grundriss();
		File png = dir.resolve("BrataTor.png").toFile(); //$NON-NLS-1$
		File kml = dir.resolve("BrataTor.kml").toFile(); //$NON-NLS-1$
		File kmz = dir.resolve("overlay.kmz").toFile(); //$NON-NLS-1$
		File bild = dir.resolve("bild.png").toFile(); //$NON-NLS-1$
		CaveListController liste = p.getController().getCavelistController();

		// The first call names its files BrataTor.*, and the KMZ must contain the KML and PNG
		// under those names; the second call writes only a PNG.
		tue(() -> liste.exportPlan(dir.resolve("BrataTor.svg").toFile(), null, png, kml, kmz)); //$NON-NLS-1$
		tue(() -> liste.exportPlan(dir.resolve("bild.svg").toFile(), null, bild, null, null)); //$NON-NLS-1$

		try (ZipFile zip = new ZipFile(kmz)) {
			assertTrue(zip.getEntry("BrataTor.kml") != null && zip.getEntry("BrataTor.png") != null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A PNG starts with byte 0x89 followed by "PNG".
		assertEquals("\u0089PNG", new String(Files.readAllBytes(bild.toPath()), 0, 4, StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
	}

	@Test
	void googleEarthNurMitDerGewähltenHöhle() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		DataModel dm = p.getDataModel();
		File kml = dir.resolve("test.kml").toFile(); //$NON-NLS-1$
		assertTrue(fx(() -> dm.exportGoogleEarth(kml, gewählt(p), dm.getFilteredCaveData(), dm.getFilteredGrayData(),
				dm.getSetup(), dm.getRibbon(), dm.getFarben())));
		// For KML the station name sits in a name element.
		nurTesthöhle(kml, "Testhöhle: Hauptgang", "<name>2.2</name>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void gpxNurMitDerGewähltenHöhle() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		DataModel dm = p.getDataModel();
		File gpx = dir.resolve("test.gpx").toFile(); //$NON-NLS-1$
		tue(() -> dm.exportGPX(gpx, gewählt(p), dm.getFilteredCaveData(), dm.getSetup(), dm.getRibbon(), dm.getFarben()));
		nurTesthöhle(gpx, "Testhöhle: Hauptgang", "<name>2.2</name>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void dxfNurMitDerGewähltenHöhle() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		DataModel dm = p.getDataModel();
		File dxf = dir.resolve("test.dxf").toFile(); //$NON-NLS-1$
		tue(() -> dm.exportDXF(dxf, gewählt(p), dm.getFilteredCaveData(), dm.getSetup(), dm.getRibbon(), dm.getFarben()));
		// In DXF the cave name is expected with an underscore in place of the umlaut.
		nurTesthöhle(dxf, "Testh_hle", "\n2.2\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void pocketTopoNurMitDerGewähltenHöhle() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		DataModel dm = p.getDataModel();
		File tro = dir.resolve("test.tro").toFile(); //$NON-NLS-1$
		tue(() -> dm.exportPocketTopo(tro, gewählt(p), dm.getFilteredCaveData(), dm.getSetup(), dm.getRibbon(), dm.getFarben()));
		// A PocketTopo file lists the shot as "2.1 2.2" on its own line.
		nurTesthöhle(tro, "Trou Testhöhle: Hauptgang", "\n2.1 2.2 "); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void tabellenDerHöhlenVermesserUndLinien() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		DataModel dm = p.getDataModel();
		File höhlen = dir.resolve("höhlen.txt").toFile(); //$NON-NLS-1$
		File vermesser = dir.resolve("vermesser.txt").toFile(); //$NON-NLS-1$
		File linien = dir.resolve("linien.txt").toFile(); //$NON-NLS-1$
		tue(() -> {
			dm.exportHöhlen(höhlen, gewählt(p));
			dm.exportVermesser(vermesser, dm.getSortedVermesser());
			dm.exportTabelle(linien, dm.getFilteredCaveData());
		});

		List<String> zeilen = Files.readAllLines(höhlen.toPath());
		// The file holds a header plus the one selected cave.
		assertEquals(2, zeilen.size());
		assertTrue(zeilen.get(1).contains("\tTesthöhle\tHauptgang\t")); //$NON-NLS-1$
		assertTrue(Files.readString(vermesser.toPath()).contains("\tErika Muster\t")); //$NON-NLS-1$
		zeilen = Files.readAllLines(linien.toPath());
		assertEquals(1 + 11, zeilen.size());
		// Every line row after the header begins with the name of the selected cave.
		assertTrue(zeilen.stream().skip(1).allMatch(z -> z.startsWith("Testhöhle\t"))); //$NON-NLS-1$
	}

	// -------- Hilfen --------

	// ruft einen privaten Handler des Ribbons auf, wie sein Knopf
	private static void knopf(Programm p, String handler) throws Exception {
		// getDeclaredMethod finds only parameterless methods declared in RibbonController itself;
		// setAccessible opens private handlers, and exceptions arrive wrapped in
		// InvocationTargetException.
		Method methode = RibbonController.class.getDeclaredMethod(handler);
		methode.setAccessible(true);
		methode.invoke(p.getController().getRibbonController());
	}

	private static javafx.collections.ObservableList<Huf6hle> gewählt(Programm p) {
		// This returns the cave list's selection, which the export methods receive as the caves to
		// write.
		return p.getController().getCavelistController().getSelectedCaves();
	}

	// der Grundriss mit einer Zeichnung vom Assistenten; exportierte Dateien werden nicht geöffnet
	private static Programm grundriss() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		RibbonController ribbon = p.getController().getRibbonController();
		TabPane reiter = feld(ribbon, "tabPane"); //$NON-NLS-1$
		Tab elemente = feld(ribbon, "tabElemente"); //$NON-NLS-1$
		tue(() -> {
			p.getDataModel().getSetup().setExportOpen(false);
			ribbon.handleView_Plan_Grundriss();
			reiter.getSelectionModel().select(elemente);
		});
		// The wizard's dialog is answered with OK, so a drawing exists for the plan exports.
		mitDialog(() -> knopf(p, "handleDraw_Wizard"), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		return p;
	}

	// Nummer und Lage jeder berechneten Station
	private static String stationen(List<Linie> linien) {
		// Two decimals make the comparison tolerate differences below 0.005; 10.004 and 10.001
		// both give "10.00".
		return linien.stream().map(l -> String.format("%s %.2f %.2f %.2f", l.getNummer(), l.getX(), l.getY(), l.getZ())) //$NON-NLS-1$
				.collect(Collectors.joining("\n")); //$NON-NLS-1$
	}

	// die Datei nennt die gewählte Testhöhle und ihre Station 2.2, aber nicht die Nachbarhöhle
	private static void nurTesthöhle(File datei, String testhöhle, String station) throws Exception {
		// .tro files are read as ISO-8859-1 and all others as UTF-8, so the umlauts in the checked
		// names decode.
		String text = new String(Files.readAllBytes(datei.toPath()),
				datei.getName().endsWith(".tro") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8); //$NON-NLS-1$
		// Carriage returns are removed so that "\n2.2\n" also matches CRLF line ends; the whole
		// text becomes the failure message.
		assertTrue(text.contains(testhöhle) && text.replace("\r", "").contains(station), text); //$NON-NLS-1$ //$NON-NLS-2$
		// Only the prefix "Nachbarh" is searched, so the umlaut encoding does not matter.
		assertFalse(text.contains("Nachbarh"), text); //$NON-NLS-1$
	}
}
