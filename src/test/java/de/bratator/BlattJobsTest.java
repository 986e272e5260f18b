/*
 * Drives the worksheet list of a running two-cave program through its controllers and checks what
 * each sheet captures and restores. The helpers build on each other: blätter reaches the list
 * through the controller's private field, namensfeld waits for the cell being edited and returns
 * its name field, taste types into that field and fires a key, and neuesBlatt chains
 * handleSheet_New, naming and reading back the selected sheet. Each test first sets program state
 * (display type, cave selection, drawing selection), then creates, switches, updates, drags or
 * deletes sheets and compares the data model and the list selection.
 */
package de.bratator;

import static de.bratator.HoehlenJobsTest.ablegen;
import static de.bratator.HoehlenJobsTest.höhlenliste;
import static de.bratator.HoehlenJobsTest.reiter;
import static de.bratator.HoehlenJobsTest.wähle;
import static de.bratator.Programm.feld;
import static de.bratator.Programm.fx;
import static de.bratator.Programm.mitDialog;
import static de.bratator.Programm.tue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.bratator.bundles.Messages;
import de.bratator.controller.CaveSheetController;
import de.bratator.enums.DisplayTypes;
import de.bratator.model.Huf6hle;
import de.bratator.model.Select;
import de.bratator.model.Sheet;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;

/**
 * Die Arbeitsblätter: anlegen, wechseln, aktualisieren, umbenennen, ziehen und löschen.
 */
class BlattJobsTest {

	/**
	 * The list is read from the private field "caveSheet" by name, so renaming that field fails
	 * every test here at run time, not at compile time.
	 */
	static ListView<Sheet> blätter(Programm p) throws Exception {
		return feld(p.getController().getCavesheetController(), "caveSheet"); //$NON-NLS-1$
	}

	/**
	 * Wartet, bis eine Zeile der Arbeitsblätter bearbeitet wird, und gibt ihr Namensfeld zurück.
	 */
	static TextField namensfeld(Programm p) throws Exception {
		// Polls up to 100 times with 50 ms pauses, about 5 seconds in all, because the editing
		// cell need not exist yet when the call that starts editing returns.
		for (int i = 0; i < 100; i++) {
			// Takes the first cell in editing state and casts child 2 of its HBox graphic to the
			// name field; if the cell's graphic changes so that the field is no longer the third
			// child, this cast fails.
			TextField feld = fx(() -> blätter(p).lookupAll(".list-cell").stream().map(n -> (ListCell<?>) n)
					.filter(ListCell::isEditing).map(z -> (TextField) ((HBox) z.getGraphic()).getChildren().get(2))
					.findFirst().orElse(null));
			if (feld != null)
				return feld;
			Thread.sleep(50);
		}
		throw new AssertionError("kein Namensfeld"); //$NON-NLS-1$
	}

	static void taste(TextField feld, String text, KeyCode taste) throws Exception {
		tue(() -> {
			feld.setText(text);
			// The text is set before the key is fired, so ENTER commits the new text while ESCAPE
			// must discard it; the deletion test relies on both cases.
			Event.fireEvent(feld, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", taste, false, false, false, false)); //$NON-NLS-1$ //$NON-NLS-2$
		});
	}

	/**
	 * Legt ein Blatt aus dem aktuellen Zustand an und gibt ihm im Feld, das sich dabei öffnet, den
	 * Namen.
	 */
	static Sheet neuesBlatt(Programm p, String name) throws Exception {
		tue(p.getController().getCavesheetController()::handleSheet_New);
		taste(namensfeld(p), name, KeyCode.ENTER);
		// Relies on the newly named sheet being the only selected item; with several selected,
		// index 0 would not necessarily be the new one.
		return fx(() -> blätter(p).getSelectionModel().getSelectedItems().get(0));
	}

	static List<Huf6hle> höhlen(Sheet blatt) {
		// Keeps the order of the sheet's Select entries, so the list comparisons below also check
		// cave order.
		return blatt.getSelect().stream().map(Select::getCave).toList();
	}

	@Test
	void neuesBlattHältDenZustandFest() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		reiter(p, "tabGrafik"); //$NON-NLS-1$
		tue(p.getController().getRibbonController()::handleView_Plan_Grundriss);
		Huf6hle erste = p.getDataModel().getSortedCaveList().get(0);

		Sheet blatt = neuesBlatt(p, "Grundriss"); //$NON-NLS-1$

		assertEquals(List.of(blatt), p.getDataModel().getCaveSheet());
		assertEquals("Grundriss", blatt.getBezeichnung()); //$NON-NLS-1$
		assertEquals(DisplayTypes.GRUNDRISS, blatt.getControls().getDisplayType());
		// The sheet must hold its own controls object rather than the live ribbon, otherwise later
		// ribbon changes would also alter the stored sheet.
		assertNotSame(p.getDataModel().getRibbon(), blatt.getControls());
		assertEquals(DisplayTypes.GRUNDRISS, blatt.getView().getDisplayType());
		// Only the first cave is selected after opening, so that single cave is what the sheet
		// records.
		assertEquals(List.of(erste), höhlen(blatt));
	}

	@Test
	void blattWechselnStelltSeinenZustandHer() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		reiter(p, "tabGrafik"); //$NON-NLS-1$
		tue(p.getController().getRibbonController()::handleView_Plan_Grundriss);
		reiter(p, "tabZeichnung"); //$NON-NLS-1$
		ListView<?> zeichnungen = feld(p.getController().getDrawingController(), "drawing"); //$NON-NLS-1$
		for (int i = 0; i < 2; i++) {
			tue(p.getController().getDrawingController()::handleDrawing_New);
			// Ends the name editing that each new drawing starts, so the next handleDrawing_New
			// and the selections below work on a list that is not editing.
			tue(() -> zeichnungen.edit(-1));
		}
		wähle(zeichnungen.getSelectionModel(), 0);
		neuesBlatt(p, "A"); //$NON-NLS-1$
		wähle(zeichnungen.getSelectionModel(), 1);
		reiter(p, "tabDaten"); //$NON-NLS-1$
		wähle(höhlenliste(p).getSelectionModel(), 1);
		neuesBlatt(p, "B"); //$NON-NLS-1$

		// A was created with drawing 0, first cave and Grundriss, while B has drawing 1 and cave
		// 1; switching back to A must restore all of A's values, not leave B's.
		wähle(blätter(p).getSelectionModel(), 0);

		assertEquals(DisplayTypes.GRUNDRISS, p.getDataModel().getRibbon().getDisplayType());
		Node plan = feld(feld(p.getController().getRibbonController(), "plan2DController"), "plan2DView"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(fx(plan::isVisible));
		assertEquals(List.of(p.getDataModel().getSortedCaveList().get(0)),
				fx(() -> List.copyOf(höhlenliste(p).getSelectionModel().getSelectedItems())));
		// die Zeichnung, die beim Anlegen von A gewählt war
		assertEquals(List.of(0), fx(() -> List.copyOf(zeichnungen.getSelectionModel().getSelectedIndices())));
	}

	@Test
	void blattAktualisierenÜbernimmtDenZustand() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		Sheet blatt = neuesBlatt(p, "A"); //$NON-NLS-1$
		tue(() -> höhlenliste(p).getSelectionModel().selectAll());
		reiter(p, "tabGrafik"); //$NON-NLS-1$
		tue(p.getController().getRibbonController()::handleView_Plan_Längschnitt);

		// Writes the current state (all caves, Längsschnitt) into A, the sheet still selected
		// since it was created.
		tue(p.getController().getCavesheetController()::handleSheet_Update);

		assertEquals(DisplayTypes.LÄNGSSCHNITT, blatt.getControls().getDisplayType());
		assertEquals(DisplayTypes.LÄNGSSCHNITT, blatt.getView().getDisplayType());
		assertEquals(p.getDataModel().getSortedCaveList(), höhlen(blatt));
	}

	@Test
	void blattZiehenVerschiebtOderKopiertEs() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		ListView<Sheet> liste = blätter(p);
		List<Sheet> blätter = p.getDataModel().getCaveSheet();
		neuesBlatt(p, "A"); //$NON-NLS-1$
		neuesBlatt(p, "B"); //$NON-NLS-1$

		// A auf das letzte Blatt ziehen: A kommt dahinter
		wähle(liste.getSelectionModel(), 0);
		ablegen(liste, 1, TransferMode.MOVE, "Sheet"); //$NON-NLS-1$
		assertEquals(List.of("B", "A"), blätter.stream().map(Sheet::getBezeichnung).toList()); //$NON-NLS-1$ //$NON-NLS-2$
		// After the move, sheet numbers follow list order again: B becomes 0 and A becomes 1.
		assertEquals(List.of(0L, 1L), blätter.stream().map(Sheet::getSheet).toList());

		// B auf das letzte Blatt kopieren: die Kopie kommt dahinter, B bleibt
		wähle(liste.getSelectionModel(), 0);
		ablegen(liste, 1, TransferMode.COPY, "Sheet"); //$NON-NLS-1$
		assertEquals(List.of("B", "A", "B"), blätter.stream().map(Sheet::getBezeichnung).toList()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertNotSame(blätter.get(0), blätter.get(2));
		// The copy is appended as the third entry and gets number 2, one past the existing 0 and
		// 1.
		assertEquals(2, blätter.get(2).getSheet());
	}

	@Test
	void blattLöschenUndDasNächsteUmbenennen() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		CaveSheetController controller = p.getController().getCavesheetController();
		ListView<Sheet> liste = blätter(p);
		neuesBlatt(p, "A"); //$NON-NLS-1$
		wähle(höhlenliste(p).getSelectionModel(), 1);
		Sheet b = neuesBlatt(p, "B"); //$NON-NLS-1$
		wähle(liste.getSelectionModel(), 0);

		// Answers the confirmation with the Ja button and returns the question text for the
		// comparison below.
		String frage = mitDialog(controller::handleSheet_Delete, Messages.getString("CaveSheetController.Ja")); //$NON-NLS-1$

		assertEquals(Messages.getString("CaveSheetController.ArbeitsblätterLöschen"), frage); //$NON-NLS-1$
		assertEquals(List.of(b), p.getDataModel().getCaveSheet());
		assertEquals(List.of(b), fx(() -> List.copyOf(liste.getSelectionModel().getSelectedItems())));
		// After A is removed, the selection moves to B, and the cave selection follows B, which
		// was created with cave 1 selected.
		assertEquals(List.of(p.getDataModel().getSortedCaveList().get(1)),
				fx(() -> List.copyOf(höhlenliste(p).getSelectionModel().getSelectedItems())));

		// die Zeile, die vorher A zeigte, bearbeitet jetzt B
		tue(() -> liste.edit(0));
		TextField feld = namensfeld(p);
		assertEquals("B", fx(feld::getText)); //$NON-NLS-1$
		taste(feld, "C", KeyCode.ESCAPE); //$NON-NLS-1$
		assertEquals("B", b.getBezeichnung()); //$NON-NLS-1$
		tue(() -> liste.edit(0));
		taste(namensfeld(p), "C", KeyCode.ENTER); //$NON-NLS-1$
		assertEquals("C", b.getBezeichnung()); //$NON-NLS-1$
	}
}
