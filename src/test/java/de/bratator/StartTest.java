package de.bratator;

import static de.bratator.Programm.feld;
import static de.bratator.Programm.fx;
import static de.bratator.Programm.tue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import de.bratator.controller.CaveListController;
import de.bratator.controller.RibbonController;
import de.bratator.model.Huf6hle;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

/**
 * Das Programm startet mit seinem Hauptfenster, jede Ansicht lässt sich zeigen, und eine Änderung
 * in den Stammdaten der Höhle erscheint in der Höhlenliste.
 */
class StartTest {

	/** eine Kopie des Projekts mit zwei Höhlen; die Kacheln der Karte legt das Programm daneben ab */
	static final File ZWEI_HÖHLEN = kopie();

	private static File kopie() {
		try {
			Path datei = Files.createTempDirectory("bratator").resolve("zweiHoehlen.xml"); //$NON-NLS-1$ //$NON-NLS-2$
			Files.copy(StartTest.class.getResourceAsStream("zweiHoehlen.xml"), datei); //$NON-NLS-1$
			return datei.toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Öffnet das Projekt mit zwei Höhlen vom Reiter Datei aus, wie der Benutzer, und wählt die
	 * erste.
	 */
	static Programm zweiHöhlen() throws Exception {
		Programm p = Programm.neuesProjekt();
		tue(() -> {
			p.getController().getRibbonController().handleView_Datei();
			p.getController().getRibbonController().openFile(ZWEI_HÖHLEN);
		});
		return p;
	}

	@Test
	void hauptfensterZeigtJedeAnsicht() throws Exception {
		Programm p = zweiHöhlen();
		RibbonController ribbon = p.getController().getRibbonController();
		assertTrue(fx(() -> p.getStage().isShowing()));
		assertNotNull(feld(p.getController(), "status")); //$NON-NLS-1$
		assertEquals(2, p.getDataModel().getCaveList().size());

		Node daten = feld(p.getController().getCavedatatableController(), "caveDataTableView"); //$NON-NLS-1$
		StackPane mitte = (StackPane) daten.getParent();
		Object[][] ansichten = {
				{ (Programm.Aufgabe) ribbon::handleView_Plan_Grundriss, "plan2DController", "plan2DView" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ (Programm.Aufgabe) ribbon::handleView_Plan_Längschnitt, "plan2DController", "plan2DView" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ (Programm.Aufgabe) ribbon::handleView_Plan_Profil, "plan2DController", "plan2DView" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ (Programm.Aufgabe) ribbon::handleView_Plan_Animation, "plan3DController", "plan3DView" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ (Programm.Aufgabe) ribbon::handleView_Plan_Volumen, "plan3DController", "plan3DView" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ (Programm.Aufgabe) ribbon::handleView_Plan_OpenTopo, "planopenTopoController", "planOpenTopoView" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ (Programm.Aufgabe) ribbon::handleView_Plan_Map, "planmapController", "planMapView" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ (Programm.Aufgabe) ribbon::handleView_Setup_Allgemein, "setupController", "setupView" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ (Programm.Aufgabe) ribbon::viewDaten, "cavedatatableController", "caveDataTableView" } }; //$NON-NLS-1$ //$NON-NLS-2$
		for (Object[] ansicht : ansichten) {
			tue((Programm.Aufgabe) ansicht[0]);
			Node root = feld(feld(ribbon, (String) ansicht[1]), (String) ansicht[2]);
			List<Node> kinder = fx(() -> List.copyOf(mitte.getChildren()));
			assertSame(root, kinder.get(kinder.size() - 1), (String) ansicht[2]);
		}
	}

	@Test
	void höhlennameAusDenStammdatenErscheintInDerHöhlenliste() throws Exception {
		Programm p = zweiHöhlen();
		CaveListController liste = p.getController().getCavelistController();
		Huf6hle höhle = fx(() -> liste.getSelectedCaves().get(0));
		Object stammdaten = feld(p.getController(), "cavedataController"); //$NON-NLS-1$
		TextField name = feld(stammdaten, "fieldName"); //$NON-NLS-1$
		TextField info = feld(stammdaten, "fieldInfo"); //$NON-NLS-1$

		// das Feld übernimmt beim Verlassen; dazu braucht das Fenster den Fokus
		Programm.fokus(p.getStage());
		tue(() -> {
			p.getController().getRibbonController().viewDaten();
			name.requestFocus();
			name.setText("Seitengang"); //$NON-NLS-1$
			info.requestFocus();
		});

		assertEquals("Seitengang", höhle.getName()); //$NON-NLS-1$
		ListView<?> listView = feld(liste, "caveList"); //$NON-NLS-1$
		String titel = fx(() -> listView.lookupAll(".listItem").stream() //$NON-NLS-1$
				.flatMap(n -> ((javafx.scene.layout.HBox) n).getChildren().stream())
				.filter(n -> n instanceof Label).map(n -> ((Label) n).getText()).filter(t -> t.contains(höhle.getHöhle()))
				.findFirst().orElse("")); //$NON-NLS-1$
		assertEquals("  " + höhle.getHöhle() + ": Seitengang", titel); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
