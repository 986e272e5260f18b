/*
 * Runs the File actions of the ribbon controller on a running program: new project, closing the
 * window, reopening from the recent-files menu, a missing and an unreadable file, saving, and
 * loading the caves of another project. Dialogs are answered through mitDialog, which returns the
 * dialog text so it can be compared with the message bundle strings. Private fields such as
 * recentFiles and contextMenu are reached by name through feld. ersterEintrag opens the
 * recent-files menu and returns its top entry for the tests to fire.
 */
package de.bratator;

import static de.bratator.Programm.feld;
import static de.bratator.Programm.fx;
import static de.bratator.Programm.mitDialog;
import static de.bratator.Programm.tue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import de.bratator.bundles.Messages;
import de.bratator.controller.CaveListController;
import de.bratator.controller.RibbonController;
import de.bratator.model.DataModel;
import de.bratator.model.RecentFiles;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die Aufgaben im Menü Datei: neues Projekt, öffnen (auch aus der Liste der letzten Dateien),
 * sichern, Höhlen eines anderen Projekts laden und beenden (nur bis zur Frage: danach ruft es
 * System.exit).
 */
class DateiJobsTest {

	/**
	 * JUnit creates a fresh directory for each test, holding the missing, broken and copied
	 * project files.
	 */
	@TempDir
	Path dir;

	@Test
	void neuesProjektFragtNachUngesichertenÄnderungen() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		RibbonController ribbon = p.getController().getRibbonController();
		DataModel dm = p.getDataModel();
		// Marking the model unsaved is what makes handleButton_File_New ask; with Abbrechen both
		// caves stay loaded.
		tue(() -> dm.setSaved(false));

		String frage = mitDialog(ribbon::handleButton_File_New, Messages.getString("RibbonController.Abbrechen")); //$NON-NLS-1$
		assertEquals(String.format(Messages.getString("RibbonController.DateiNameSpeichern"), "zweiHoehlen.xml"), frage); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(2, dm.getCaveList().size());

		// Nein discards the changes: caves and data are emptied, no file is set, the model counts
		// as saved and the data table is shown.
		mitDialog(ribbon::handleButton_File_New, Messages.getString("RibbonController.Nein")); //$NON-NLS-1$
		assertTrue(dm.getCaveList().isEmpty() && dm.getCaveData().isEmpty());
		assertNull(p.getFile());
		assertTrue(dm.isSaved());
		assertTrue(fx(() -> p.getController().getCavedatatableController().isVisible()));
	}

	@Test
	void schließenDesFenstersFragtVorDemBeenden() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		tue(() -> p.getDataModel().setSaved(false));
		// Fires the close request the window itself would send; cancelling keeps the stage showing
		// and the model unsaved.
		String frage = mitDialog(() -> p.getStage().fireEvent(new WindowEvent(p.getStage(), WindowEvent.WINDOW_CLOSE_REQUEST)),
				Messages.getString("RibbonController.Abbrechen")); //$NON-NLS-1$
		assertEquals(String.format(Messages.getString("RibbonController.DateiNameSpeichern"), "zweiHoehlen.xml"), frage); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(fx(p.getStage()::isShowing));
		assertFalse(p.getDataModel().isSaved());
	}

	@Test
	void zuletztGeöffneteDateiAusDemMenü() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		Programm.neuesProjekt();
		// The most recent entry is the path of the two-cave project opened at start.
		MenuItem eintrag = ersterEintrag(p);
		assertEquals(StartTest.ZWEI_HÖHLEN.getPath(), eintrag.getText());

		tue(eintrag::fire);
		DataModel dm = p.getDataModel();
		assertEquals(StartTest.ZWEI_HÖHLEN, p.getFile());
		assertEquals(2, dm.getCaveList().size());
		assertEquals("Testhöhle", fx(() -> p.getController().getCavelistController().getSelectedCaves().get(0).getHöhle())); //$NON-NLS-1$
		// The reopened project selects "Testhöhle", whose 11 lines fill the filtered data.
		assertEquals(11, dm.getFilteredCaveData().size());
		assertTrue(dm.isSaved() && dm.isOpened());
	}

	@Test
	void fehlendeDateiAusDemMenüWirdEntferntUndNeuBegonnen() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		RecentFiles zuletzt = feld(p.getController().getRibbonController(), "recentFiles"); //$NON-NLS-1$
		String fehlt = dir.resolve("fehlt.xml").toString(); //$NON-NLS-1$
		// Adding the missing path puts it at the top, so ersterEintrag returns its entry.
		tue(() -> zuletzt.add(fehlt));
		MenuItem eintrag = ersterEintrag(p);

		String meldung = mitDialog(eintrag::fire, null);
		assertEquals(String.format(Messages.getString("DataModel.DateiLaden"), "fehlt.xml"), meldung); //$NON-NLS-1$ //$NON-NLS-2$
		// Loading failed, so the missing path is removed and the two-cave path is first again; the
		// project starts empty.
		assertEquals(StartTest.ZWEI_HÖHLEN.getPath(), zuletzt.get(0));
		assertTrue(p.getDataModel().getCaveList().isEmpty());
	}

	@Test
	void unlesbaresProjektStartetNeuUndVerlässtDieListe() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		RibbonController ribbon = p.getController().getRibbonController();
		// The unclosed root element makes the file unreadable as a project.
		File kaputt = Files.writeString(dir.resolve("kaputt.xml"), "<projekt>").toFile(); //$NON-NLS-1$ //$NON-NLS-2$

		String meldung = mitDialog(() -> ribbon.openFile(kaputt), null);
		assertEquals(String.format(Messages.getString("DataModel.DateiLaden"), "kaputt.xml"), meldung); //$NON-NLS-1$ //$NON-NLS-2$
		RecentFiles zuletzt = feld(ribbon, "recentFiles"); //$NON-NLS-1$
		assertEquals(StartTest.ZWEI_HÖHLEN.getPath(), zuletzt.get(0));
		assertTrue(p.getDataModel().getCaveList().isEmpty());
		assertNull(p.getFile());
	}

	@Test
	void sichernSchreibtDasProjekt() throws Exception {
		Programm p = Programm.neuesProjekt();
		RibbonController ribbon = p.getController().getRibbonController();
		// Saving writes to a copy in the temp directory, so the shared project file stays
		// unchanged for other tests.
		File kopie = Files.copy(StartTest.ZWEI_HÖHLEN.toPath(), dir.resolve("kopie.xml")).toFile(); //$NON-NLS-1$
		tue(() -> ribbon.openFile(kopie));
		tue(() -> {
			p.getController().getCavelistController().getSelectedCaves().get(0).setName("Seitengang"); //$NON-NLS-1$
			p.getDataModel().setSaved(false);
			ribbon.handleButton_File_Save();
		});

		assertTrue(p.getDataModel().isSaved());
		assertTrue(Files.readString(kopie.toPath()).contains("<name>Seitengang</name>")); //$NON-NLS-1$
	}

	@Test
	void höhlenEinesAnderenProjektsLaden() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		DataModel dm = p.getDataModel();
		CaveListController liste = p.getController().getCavelistController();
		int linien = dm.getCaveData().size();

		// was RibbonController.handleCave_Load nach der Dateiauswahl tut
		tue(() -> {
			// Loading into an open project appends: 2 caves become 4 and the line count doubles;
			// the added caves carry ids 2 and 3 and become the selection.
			assertTrue(dm.loadFile(StartTest.ZWEI_HÖHLEN));
			dm.setSaved(false);
			liste.loadSelections();
			liste.setSelectedCaves();
		});

		assertEquals(4, dm.getCaveList().size());
		assertEquals(2 * linien, dm.getCaveData().size());
		assertEquals("2 3", fx(() -> liste.getSelectedCaves().stream().map(h -> String.valueOf(h.getCave_id())) //$NON-NLS-1$
				.collect(Collectors.joining(" ")))); //$NON-NLS-1$
		assertFalse(dm.isSaved());
	}

	// zeigt das Menü der letzten Dateien und gibt seinen ersten Eintrag
	private static MenuItem ersterEintrag(Programm p) throws Exception {
		RibbonController ribbon = p.getController().getRibbonController();
		ContextMenu menü = feld(ribbon, "contextMenu"); //$NON-NLS-1$
		return fx(() -> {
			ribbon.handleView_Datei();
			ribbon.handleButton_File_Recent();
			assertTrue(menü.isShowing());
			MenuItem eintrag = menü.getItems().get(0);
			// The menu is hidden again so it does not stay open for later steps of the test.
			menü.hide();
			return eintrag;
		});
	}
}
