/*
 * Covers project-level work on DataModel: a full project saved to XML and opened in a new model,
 * caves merged in from another saved project, new lines generated from a template, and caves
 * deleted. Each test builds its own model through the cave and line helpers. The application's
 * Preferences node is copied before each test and written back after it.
 */
package de.bratator.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bratator.BrataTor;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The document: a project saved and opened again, caves loaded from another project, new lines
 * and deleted caves. Setup writes its project settings to the Preferences while a project is
 * read; they are put back afterwards.
 */
class DataModelTest {

	/**
	 * The node is the real user preference node of the application, so values written during a
	 * test stay there until restoreKeys runs.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	/**
	 * Holds every key and value of prefs as they were before the test.
	 */
	private final Map<String, String> saved = new HashMap<>();

	@TempDir
	Path dir;

	@BeforeEach
	void saveKeys() throws Exception {
		for (String key : prefs.keys()) {
			saved.put(key, prefs.get(key, null));
		}
	}

	@AfterEach
	void restoreKeys() throws Exception {
		// Keys that appeared during the test are removed first. Every saved key is then written
		// back, which undoes changed values and restores deleted ones.
		for (String key : prefs.keys()) {
			if (!saved.containsKey(key)) {
				prefs.remove(key);
			}
		}
		saved.forEach(prefs::put);
	}

	/**
	 * newCave adds the cave to the model and this helper sets only its name. The list passed in is
	 * always empty here.
	 */
	private static Huf6hle cave(DataModel model, String name) {
		Huf6hle höhle = model.newCave(FXCollections.observableArrayList());
		höhle.setName(name);
		return höhle;
	}

	/**
	 * Builds a line in the cave with device 1 and length 5.5, but does not add it to the model;
	 * the caller decides where it goes. Of the station fields, only refPunkt and punkt are set.
	 */
	private static Linie line(Huf6hle höhle, long id, String refPunkt, String punkt) {
		Linie linie = new Linie();
		linie.setCave(höhle);
		linie.setCave_id(höhle.getCave_id());
		linie.setId(id);
		linie.setRefPunkt(refPunkt);
		linie.setPunkt(punkt);
		linie.setGerät(1);
		linie.setLänge(5.5);
		return linie;
	}

	@Test
	void savedProjectOpensWithAllItsParts() {
		DataModel model = new DataModel();
		Huf6hle a = cave(model, "A");
		Huf6hle b = cave(model, "B");
		// Cave A gets its fixed point and one leg, and cave B only its fixed point. After
		// reopening, A must report 2 through getSize.
		model.getCaveData().addAll(line(a, 0, "0", "0"), line(a, 1, "0", "1"), line(b, 0, "0", "0"));
		model.getGeräte().get(0).setBezeichnung("Disto");
		model.getEbenen().get(0).setBezeichnung("Oben");
		model.getVermesser().add(new Vermesser(1, "Erika"));
		model.getSymbole().add(new Symbol(1, "Tropfstein", "", "M0 0 L1 1", 1.0, true, false, false, Color.RED, Color.BLUE));
		model.getColorTemplates().add(new ColorTemplate(0, "Wasser", Color.BLUE, Color.AQUA));
		model.getFarben().setSymbolFarbe(1, Color.GREEN);
		// The pink list is passed as the first list to saveFarben, and loadFarben must fill the
		// first list with it again.
		model.saveFarben(FXCollections.observableArrayList(Color.PINK), FXCollections.observableArrayList());
		Zeichnung zeichnung = new Zeichnung();
		zeichnung.setDrawing_id(3);
		zeichnung.setDisplayType(DisplayTypes.GRUNDRISS);
		// The drawing sits in cave B's plan and is also selected on the sheet. Reopening must
		// therefore resolve both references to the new objects, which assertSame checks.
		b.getDrawing_plan().add(zeichnung);
		Sheet sheet = model.newSheet(FXCollections.observableArrayList());
		sheet.setBezeichnung("Übersicht");
		sheet.getControls().setDisplayType(DisplayTypes.GRUNDRISS);
		sheet.getSelect().add(new Select(b));
		sheet.getSelectDrawing().add(new SelectDrawing(zeichnung));

		File file = dir.resolve("projekt.xml").toFile();
		model.saveAnsicht();
		model.saveFile(file);

		DataModel opened = new DataModel();
		assertTrue(opened.openFile(file));
		List<Huf6hle> caves = opened.getSortedCaveList();
		assertEquals(2, caves.size());
		assertEquals("A", caves.get(0).getName());
		assertEquals("B", caves.get(1).getName());
		assertEquals(3, opened.getCaveData().size());
		// Every loaded line must point to a cave object of the opened model whose id matches its
		// own cave id, not just carry a matching number.
		for (Linie linie : opened.getCaveData()) {
			assertEquals(linie.getCave_id(), linie.getCave().getCave_id());
			assertTrue(caves.contains(linie.getCave()));
		}
		assertEquals(2, caves.get(0).getSize());
		assertEquals("Disto", opened.getGeräte().get(0).getBezeichnung());
		assertEquals("Oben", opened.getEbenen().get(0).getBezeichnung());
		assertEquals("Erika", opened.getVermesser().get(0).getName());
		assertEquals("Tropfstein", opened.getSymbole().get(0).getName());
		assertEquals("Wasser", opened.getColorTemplates().get(0).getName());
		assertEquals(Color.GREEN, opened.getFarben().getSymbolFarbe(1));
		ObservableList<Color> zeichnen = FXCollections.observableArrayList();
		opened.loadFarben(zeichnen, FXCollections.observableArrayList());
		assertEquals(List.of(Color.PINK), zeichnen);
		Sheet openedSheet = opened.getCaveSheet().get(0);
		assertEquals("Übersicht", openedSheet.getBezeichnung());
		assertSame(caves.get(1), openedSheet.getSelect().get(0).getCave());
		assertSame(caves.get(1).getDrawing_plan().get(0), openedSheet.getSelectDrawing().get(0).getDrawing());
	}

	@Test
	void loadFileAddsCavesWithNewIds() {
		DataModel other = new DataModel();
		Huf6hle fremd = cave(other, "Fremd");
		other.getCaveData().addAll(line(fremd, 0, "0", "0"), line(fremd, 1, "0", "1"));
		File file = dir.resolve("fremd.xml").toFile();
		other.saveFile(file);

		DataModel model = new DataModel();
		Huf6hle a = cave(model, "A");
		cave(model, "B");
		model.getCaveData().add(line(a, 0, "0", "0"));

		// loadFile adds to the current model rather than replacing it, so A and B stay and the
		// total becomes 3.
		assertTrue(model.loadFile(file));
		assertEquals(3, model.getCaveList().size());
		Huf6hle geladen = model.getSortedCaveList().get(2);
		assertEquals("Fremd", geladen.getName());
		// The imported cave must get id 2, past the ids of A and B.
		assertEquals(2, geladen.getCave_id());
		// After loading, the new cave is the selected one and A, which was already present, is
		// not.
		assertTrue(geladen.isSelected());
		assertFalse(a.isSelected());
		// Filtering the calculation data on the loaded cave must give exactly its two lines, both
		// carrying the new id.
		model.setFilteredCalcCaveData(geladen);
		assertEquals(2, model.getFilteredCalcData().size());
		for (Linie linie : model.getFilteredCalcData()) {
			assertEquals(2, linie.getCave_id());
		}
	}

	@Test
	void newLineContinuesTheSurveyFromTheTemplatesStation() {
		DataModel model = new DataModel();
		Huf6hle a = cave(model, "A");
		Linie referenz = line(a, 0, "0", "0");
		Linie erste = line(a, 1, "0", "1");
		// station 2 is already taken further on, so the next free point is 3
		model.getCaveData().addAll(referenz, erste, line(a, 2, "5", "2"));

		// The second argument becomes the id of the first new line, the third is the count, and
		// false asks for a leg. The result starts at the template's end station 1 and is not yet
		// in the cave data.
		List<Linie> neu = model.newLines(erste, 2, 1, false);
		assertEquals(1, neu.size());
		assertEquals("1", neu.get(0).getRefPunkt());
		assertEquals("3", neu.get(0).getPunkt());
		assertEquals(2, neu.get(0).getId());
		assertSame(a, neu.get(0).getCave());
		assertFalse(model.getCaveData().contains(neu.get(0)));

		// the first line of an empty cave is the reference line the caller builds
		Huf6hle b = cave(model, "B");
		Linie vorlage = line(b, 0, "0", "0");
		// In a cave that has no lines, the new line keeps point 0 instead of numbering on.
		assertEquals("0", model.newLines(vorlage, 0, 1, false).get(0).getPunkt());
	}

	@Test
	void newLinesHangHelperLinesOnTheTemplatesStation() {
		DataModel model = new DataModel();
		Huf6hle a = cave(model, "A");
		Linie erste = line(a, 1, "0", "1");
		model.getCaveData().addAll(line(a, 0, "0", "0"), erste);

		// With true, three lines with ids 1 to 3 are made. They start at station 0, the template's
		// reference point, not its end point 1, and have an empty point.
		List<Linie> neu = model.newLines(erste, 1, 3, true);
		assertEquals(3, neu.size());
		for (int i = 0; i < 3; i++) {
			assertEquals("0", neu.get(i).getRefPunkt());
			assertEquals("", neu.get(i).getPunkt());
			assertEquals(1 + i, neu.get(i).getId());
		}
		model.getCaveData().addAll(neu);
		// Five lines start at station 0 at this point, and exactly three are expected from the
		// filter.
		model.setFilteredCalcLine(0, "0");
		assertEquals(3, model.getFilteredCalcData().size());
	}

	@Test
	void deleteCavesRemovesTheirLinesAndSheetSelection() {
		DataModel model = new DataModel();
		Huf6hle a = cave(model, "A");
		Huf6hle b = cave(model, "B");
		Linie bleibt = line(b, 0, "0", "0");
		model.getCaveData().addAll(line(a, 0, "0", "0"), line(a, 1, "0", "1"), bleibt);
		Sheet sheet = model.newSheet(FXCollections.observableArrayList());
		sheet.getSelect().addAll(new Select(a), new Select(b));

		// Deleting A must drop its two lines and its Select on the sheet, and leave B's line and
		// selection in place.
		model.deleteCaves(FXCollections.observableArrayList(a));
		assertEquals(List.of(b), model.getCaveList());
		assertEquals(List.of(bleibt), model.getCaveData());
		assertEquals(1, sheet.getSelect().size());
		assertSame(b, sheet.getSelect().get(0).getCave());
	}
}
