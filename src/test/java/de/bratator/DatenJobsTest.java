package de.bratator;

import static de.bratator.Programm.feld;
import static de.bratator.Programm.fx;
import static de.bratator.Programm.mitDialog;
import static de.bratator.Programm.tue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import de.bratator.bundles.Messages;
import de.bratator.controller.RibbonController;
import de.bratator.enums.DataTableFilters;
import de.bratator.enums.FillColumns;
import de.bratator.enums.Huf6henBezug;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.Regel;
import de.bratator.model.DataModel;
import de.bratator.model.Huf6hle;
import de.bratator.model.Linie;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Die Aufgaben der Datentabelle und der Berechnung aus dem laufenden Programm: Zeilen und Spalten
 * filtern, Zellen bearbeiten, Linien anlegen, löschen, kopieren und einfügen, deaktivieren,
 * suchen, umbenennen und füllen, berechnen, zusammenfassen, Querschnitte und Richtungen aus
 * Hilfslinien, Nord- und Höhenbezug und die Auswahl nach Regel. Die Zahlen der Berechnung selbst
 * prüft BerechnungTest.
 */
class DatenJobsTest {

	private Programm p;
	private DataModel dm;
	private RibbonController ribbon;
	private TableView<Linie> tab;

	/**
	 * Öffnet das Projekt mit zwei Höhlen wie ein Benutzer aus dem Reiter Datei; das Programm
	 * wechselt dann in die Datentabelle der ersten Höhle.
	 */
	@BeforeEach
	void öffnen() throws Exception {
		p = Programm.neuesProjekt();
		dm = p.getDataModel();
		ribbon = p.getController().getRibbonController();
		tab = feld(p.getController().getCavedatatableController(), "dataTable"); //$NON-NLS-1$
		Programm.fokus(p.getStage());
		tue(() -> {
			ribbon.handleView_Datei();
			ribbon.openFile(StartTest.ZWEI_HÖHLEN);
		});
		assertTrue(fx(p.getStage()::isFocused));
	}

	/** Ruft einen (privaten) Handler ohne Parameter auf. */
	private static void rufe(Object objekt, String name) throws Exception {
		Method m = objekt.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(objekt);
	}

	/** Klickt einen Knopf des Ribbons, der eine fx:id hat. */
	private void klicke(String knopf) throws Exception {
		ButtonBase b = feld(ribbon, knopf);
		tue(b::fire);
	}

	private void wähle(int... zeilen) throws Exception {
		tue(() -> {
			tab.getSelectionModel().clearSelection();
			for (int z : zeilen)
				tab.getSelectionModel().select(z);
		});
	}

	private Linie zeile(int i) throws Exception {
		return fx(() -> tab.getItems().get(i));
	}

	private List<String> stationen() throws Exception {
		return fx(() -> tab.getItems().stream()
				.map(l -> l.getId() + ":" + l.getRefGang() + "." + l.getRefPunkt() + ">" + l.getGang() + "." + l.getPunkt()) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.collect(Collectors.toList()));
	}

	private void beideHöhlen() throws Exception {
		ListView<Huf6hle> liste = feld(p.getController().getCavelistController(), "caveList"); //$NON-NLS-1$
		tue(() -> liste.getSelectionModel().selectAll());
	}

	/** Beginnt die Bearbeitung einer Zelle und gibt ihr Textfeld zurück. */
	private TextField bearbeite(int zeile, String spalte) throws Exception {
		return fx(() -> {
			TableColumn<Linie, ?> col = tab.getColumns().stream().filter(c -> spalte.equals(c.getId())).findFirst().get();
			tab.scrollToColumn(col);
			tab.layout();
			tab.edit(zeile, col);
			for (Node n : tab.lookupAll(".table-cell")) { //$NON-NLS-1$
				TableCell<?, ?> c = (TableCell<?, ?>) n;
				if (c.getIndex() == zeile && c.getTableColumn() == col)
					return (TextField) c.getGraphic();
			}
			throw new AssertionError("keine Zelle " + spalte); //$NON-NLS-1$
		});
	}

	private static void taste(Node node, KeyCode taste) {
		node.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", taste, false, false, false, false)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String knopf(String ja) {
		return Messages.getString("CaveDataTableController." + ja); //$NON-NLS-1$
	}

	@Test
	void zeilenUndSpaltenFiltern() throws Exception {
		assertEquals(11, fx(() -> tab.getItems().size()));
		klicke("toggleRowHilfslinien"); //$NON-NLS-1$
		assertEquals(List.of("7:1.1>1.", "8:1.1>1.", "9:1.1>1.", "10:1.1>1."), stationen()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		klicke("toggleRowReferenzen"); //$NON-NLS-1$
		assertEquals(List.of("0:1.0>1.0"), stationen()); //$NON-NLS-1$
		klicke("toggleRowMesslinien"); //$NON-NLS-1$
		assertEquals(7, stationen().size());

		// eine Linie ohne Station ist fehlerhaft und allein im Fehlerfilter
		klicke("toggleRowAlle"); //$NON-NLS-1$
		Linie fehlerhaft = zeile(6);
		tue(() -> fehlerhaft.setRefPunkt("9")); //$NON-NLS-1$
		tue(ribbon::handleBerechnen);
		klicke("toggleRowError"); //$NON-NLS-1$
		assertEquals(List.of("6:2.9>2.2"), stationen()); //$NON-NLS-1$
		assertEquals(DataTableFilters.ROW_FEHLER, dm.getRibbon().getRowFilter());

		klicke("toggleColKoordinaten"); //$NON-NLS-1$
		List<String> sichtbar = fx(() -> tab.getVisibleLeafColumns().stream().map(TableColumn::getId).collect(Collectors.toList()));
		assertEquals(List.of("Höhle", "ID", "RefGang", "RefPunkt", "Gang", "Punkt", "RefHöhle", "RefX", "RefY", "RefZ", "X", "Y", "Z"), sichtbar); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
		klicke("toggleColAlle"); //$NON-NLS-1$
		assertEquals(37, fx(() -> tab.getVisibleLeafColumns().size()));
	}

	@Test
	void zelleBearbeitenMitKommaUndEscape() throws Exception {
		Huf6hle höhle = zeile(2).getCave();
		TextField länge = bearbeite(2, "Länge"); //$NON-NLS-1$
		tue(() -> {
			länge.setText("12,5"); //$NON-NLS-1$
			taste(länge, KeyCode.ENTER);
		});
		assertEquals(12.5, zeile(2).getLänge());
		assertFalse(höhle.isBerechnet());
		assertFalse(dm.isSaved());

		TextField datum = bearbeite(2, "Datum"); //$NON-NLS-1$
		tue(() -> {
			datum.setText("1.6.2023"); //$NON-NLS-1$
			taste(datum, KeyCode.ENTER);
		});
		assertEquals(LocalDate.of(2023, 6, 1), zeile(2).getDatum());

		// Escape verwirft die Eingabe, auch wenn das Feld danach den Fokus verliert
		TextField azimut = bearbeite(2, "Azimut"); //$NON-NLS-1$
		tue(() -> {
			azimut.setText("99"); //$NON-NLS-1$
			taste(azimut, KeyCode.ESCAPE);
			tab.requestFocus();
		});
		assertEquals(120.0, zeile(2).getAzimut());

		// eine falsche Zahl wird 0
		TextField falsch = bearbeite(2, "Länge"); //$NON-NLS-1$
		tue(() -> {
			falsch.setText("abc"); //$NON-NLS-1$
			taste(falsch, KeyCode.ENTER);
		});
		assertEquals(0.0, zeile(2).getLänge());
	}

	@Test
	void neueLinieSetztDenMesszugFort() throws Exception {
		wähle(4);
		tue(() -> rufe(ribbon, "handleLine_New")); //$NON-NLS-1$
		List<String> s = stationen();
		// die neue Linie steht vor der gewählten und beginnt an deren Endpunkt
		assertEquals("4:1.0>1.4", s.get(4)); //$NON-NLS-1$
		assertEquals("5:1.3>1.0", s.get(5)); //$NON-NLS-1$
		assertEquals(12, s.size());
		assertEquals(12, zeile(0).getCave().getSize());
		assertEquals(List.of(4), fx(() -> List.copyOf(tab.getSelectionModel().getSelectedIndices())));
	}

	@Test
	void ausschneidenKopierenEinfügenUndLöschen() throws Exception {
		beideHöhlen();
		// Linie 2.1-2.2 ausschneiden und in die Nachbarhöhle vor deren Linie 1.1-1.2 einfügen
		wähle(6);
		tue(() -> rufe(ribbon, "handleLine_Cut")); //$NON-NLS-1$
		assertEquals(10, zeile(0).getCave().getSize());
		assertEquals("6:1.1>1.", stationen().get(6)); //$NON-NLS-1$
		wähle(12);
		tue(() -> rufe(ribbon, "handleLine_Paste")); //$NON-NLS-1$
		Linie eingefügt = fx(() -> tab.getSelectionModel().getSelectedItem());
		assertEquals("Nachbarhöhle", eingefügt.getCave().getHöhle()); //$NON-NLS-1$
		assertEquals(2, eingefügt.getId());
		assertEquals(7.0, eingefügt.getLänge());
		assertEquals(5, eingefügt.getCave().getSize());

		// kopieren lässt das Original stehen
		wähle(1);
		tue(() -> rufe(ribbon, "handleLine_Copy")); //$NON-NLS-1$
		wähle(1);
		tue(() -> rufe(ribbon, "handleLine_Paste")); //$NON-NLS-1$
		assertEquals(List.of("0:1.0>1.0", "1:1.0>1.1", "2:1.0>1.1"), stationen().subList(0, 3)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// löschen fragt nach; Nein lässt alles stehen
		wähle(1, 2);
		mitDialog(() -> rufe(ribbon, "handleLine_Delete"), knopf("Nein")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(16, stationen().size());
		mitDialog(() -> rufe(ribbon, "handleLine_Delete"), knopf("Ja")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(List.of("0:1.0>1.0", "1:1.1>1.2"), stationen().subList(0, 2)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(9, zeile(0).getCave().getSize());
	}

	@Test
	void deaktivierenUndTotalAusDemKontextmenü() throws Exception {
		wähle(5, 6);
		tue(() -> tab.getContextMenu().getItems().get(0).fire());
		assertEquals("x", zeile(5).getStatus()); //$NON-NLS-1$
		assertEquals("x", zeile(6).getStatus()); //$NON-NLS-1$
		tue(ribbon::handleBerechnen);
		assertEquals("4", fx(() -> ((TextField) feld(ribbon, "fieldMesslinien")).getText())); //$NON-NLS-1$ //$NON-NLS-2$

		// die erste gewählte Linie bestimmt: Total ersetzt x, ein zweites Mal hebt es auf
		wähle(5);
		tue(() -> tab.getContextMenu().getItems().get(1).fire());
		assertEquals("y", zeile(5).getStatus()); //$NON-NLS-1$
		wähle(5, 6);
		tue(() -> tab.getContextMenu().getItems().get(0).fire());
		assertEquals("x", zeile(5).getStatus()); //$NON-NLS-1$
		tue(() -> tab.getContextMenu().getItems().get(0).fire());
		assertEquals("", zeile(5).getStatus()); //$NON-NLS-1$
		assertEquals("", zeile(6).getStatus()); //$NON-NLS-1$
	}

	@Test
	void suchenMitEnterAufDemKnopf() throws Exception {
		TextField gang = feld(ribbon, "fieldFindGang"); //$NON-NLS-1$
		Button suchen = feld(ribbon, "buttonFind"); //$NON-NLS-1$
		wähle(0);
		tue(() -> {
			gang.setText("2"); //$NON-NLS-1$
			((TextField) feld(ribbon, "fieldFindPunkt")).setText(""); //$NON-NLS-1$ //$NON-NLS-2$
		});
		tue(() -> taste(suchen, KeyCode.ENTER));
		assertEquals(5, fx(() -> tab.getSelectionModel().getSelectedIndex()));
		tue(suchen::fire);
		assertEquals(6, fx(() -> tab.getSelectionModel().getSelectedIndex()));
		// nach der letzten Zeile beginnt die Suche von vorn
		tue(suchen::fire);
		assertEquals(5, fx(() -> tab.getSelectionModel().getSelectedIndex()));
	}

	@Test
	void stationUmbenennenFragtBeiVorhandenerStation() throws Exception {
		tue(() -> {
			((TextField) feld(ribbon, "fieldFindGang")).setText("1"); //$NON-NLS-1$ //$NON-NLS-2$
			((TextField) feld(ribbon, "fieldFindPunkt")).setText("2"); //$NON-NLS-1$ //$NON-NLS-2$
			((TextField) feld(ribbon, "fieldReplaceGang")).setText("1"); //$NON-NLS-1$ //$NON-NLS-2$
			((TextField) feld(ribbon, "fieldReplacePunkt")).setText("7"); //$NON-NLS-1$ //$NON-NLS-2$
			tab.getSelectionModel().selectAll();
		});
		klicke("buttonReplace"); //$NON-NLS-1$
		assertEquals(List.of("2:1.1>1.7", "3:1.7>1.3", "5:1.7>2.1"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				List.of(stationen().get(2), stationen().get(3), stationen().get(5)));

		// 1.7 in 1.3 umbenennen: 1.3 gibt es schon, Nein bricht ab
		tue(() -> ((TextField) feld(ribbon, "fieldReplacePunkt")).setText("3")); //$NON-NLS-1$ //$NON-NLS-2$
		tue(() -> ((TextField) feld(ribbon, "fieldFindPunkt")).setText("7")); //$NON-NLS-1$ //$NON-NLS-2$
		mitDialog(((ButtonBase) feld(ribbon, "buttonReplace"))::fire, knopf("Nein")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("2:1.1>1.7", stationen().get(2)); //$NON-NLS-1$
	}

	@Test
	void messlinieUmkehrenUndRichtungFüllen() throws Exception {
		ComboBox<FillColumns> spalte = feld(ribbon, "comboboxFill"); //$NON-NLS-1$
		TextField wert = feld(ribbon, "fieldFill"); //$NON-NLS-1$
		wähle(5);
		tue(() -> spalte.setValue(FillColumns.MESSLINIE));
		klicke("buttonFill"); //$NON-NLS-1$
		assertEquals("5:2.1>1.2", stationen().get(5)); //$NON-NLS-1$
		assertEquals(260.0, zeile(5).getAzimut());
		assertEquals(20.0, zeile(5).getNeigung());

		// eine neue Richtung mit anderem Vorzeichen kehrt auch die Hilfslinien am Endpunkt um
		wähle(1);
		tue(() -> {
			spalte.setValue(FillColumns.RICHTUNG);
			wert.setText("-1"); //$NON-NLS-1$
		});
		klicke("buttonFill"); //$NON-NLS-1$
		assertEquals(-1.0, zeile(1).getRichtung());
		for (int i = 7; i <= 10; i++)
			assertEquals(-1.0, zeile(i).getRichtung(), "Hilfslinie " + i); //$NON-NLS-1$

		// Umkehren und Richtung nach Azimut, jeweils gleich nach dem Öffnen
		öffnen();
		wähle(1);
		tue(() -> spalte.setValue(FillColumns.RICHTUNG_ÄNDERN));
		klicke("buttonFill"); //$NON-NLS-1$
		assertEquals(-1.0, zeile(1).getRichtung());
		assertEquals(-1.0, zeile(7).getRichtung());
		öffnen();
		wähle(1);
		tue(() -> {
			spalte.setValue(FillColumns.RICHTUNG_AZIMUT);
			wert.setText("200"); //$NON-NLS-1$
		});
		klicke("buttonFill"); //$NON-NLS-1$
		Linie station = zeile(1);
		Linie hilfslinie = zeile(9);
		assertEquals(-1.0, station.getRichtung());
		assertEquals(-Math.cos(station.getLinieAzimut() - hilfslinie.getLinieAzimut()), hilfslinie.getRichtung(), 1e-9);
	}

	@Test
	void berechnenFülltDieKennzahlen() throws Exception {
		Linie linie = zeile(1);
		tue(() -> linie.setLänge(20));
		tue(() -> rufe(ribbon, "handleBerechnen")); //$NON-NLS-1$
		DecimalFormat df = new DecimalFormat("0.00"); //$NON-NLS-1$
		assertEquals("6", fx(() -> ((TextField) feld(ribbon, "fieldMesslinien")).getText())); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("4", fx(() -> ((TextField) feld(ribbon, "fieldHilfslinien")).getText())); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(df.format(66.9), fx(() -> ((TextField) feld(ribbon, "fieldGesamtlänge")).getText())); //$NON-NLS-1$
		double horizontal = fx(dm.getAnsichtDaten()::getHorizontallänge);
		assertTrue(horizontal > 0 && horizontal < 66.9);
		assertEquals(df.format(zeile(6).getZ()), fx(() -> ((TextField) feld(ribbon, "fieldTiefe")).getText())); //$NON-NLS-1$
		assertTrue(zeile(0).getCave().isBerechnet());
	}

	@Test
	void zusammenfassenErsetztDenZug() throws Exception {
		Linie a = zeile(5);
		Linie b = zeile(6);
		wähle(5, 6);
		tue(() -> rufe(ribbon, "handleBerechnen_Zusammenfassen")); //$NON-NLS-1$
		Linie neu = fx(() -> tab.getSelectionModel().getSelectedItem());
		assertEquals("1.2>2.2", neu.getRefGang() + "." + neu.getRefPunkt() + ">" + neu.getGang() + "." + neu.getPunkt()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("x", a.getStatus()); //$NON-NLS-1$
		assertEquals("x", b.getStatus()); //$NON-NLS-1$
		assertEquals(12, neu.getCave().getSize());
		assertEquals(List.of(0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L),
				fx(() -> tab.getItems().stream().map(Linie::getId).sorted().collect(Collectors.toList())));
	}

	@Test
	void querschnittUndRichtungAusHilfslinien() throws Exception {
		wähle(7, 8, 9, 10);
		tue(() -> rufe(ribbon, "handleBerechnen_Querschnitt")); //$NON-NLS-1$
		Linie station = zeile(1);
		assertEquals(2.0, station.getOben());
		assertEquals(0.5, station.getUnten());
		assertTrue(station.getLinks() > 0 && station.getRechts() > 0);

		// quer zur Linie der Station stehende Hilfslinien haben im Längsschnitt keine Richtung
		wähle(1);
		tue(() -> rufe(ribbon, "handleBerechnen_Hilfslinien")); //$NON-NLS-1$
		assertEquals(0.0, zeile(7).getRichtung(), 1e-9);
		assertEquals(0.0, zeile(8).getRichtung(), 1e-9);
	}

	@Test
	void nordUndHöhenbezug() throws Exception {
		beideHöhlen();
		Huf6hle nachbar = dm.getCaveList().get(1);
		double xGeo = nachbar.getX();
		double yGeo = nachbar.getY();
		klicke("toggleNordGitter"); //$NON-NLS-1$
		assertEquals(NordAusrichtung.GITTER, dm.getRibbon().getNordAusrichtung());
		assertNotEquals(xGeo, nachbar.getX());
		assertEquals(Math.hypot(xGeo, yGeo), Math.hypot(nachbar.getX(), nachbar.getY()), 1e-6);
		klicke("toggleNordGeographisch"); //$NON-NLS-1$
		assertEquals(xGeo, nachbar.getX(), 1e-9);

		klicke("toggleHöheSeehöhe"); //$NON-NLS-1$
		assertEquals(Huf6henBezug.SEEHÖHE, dm.getRibbon().getHöhenBezug());
		assertEquals(1250.0, nachbar.getZ());
		klicke("toggleHöheEingang"); //$NON-NLS-1$
		assertEquals(50.0, nachbar.getZ());
	}

	@Test
	void auswahlNachRegelUndFilter() throws Exception {
		ComboBox<Regel> regel = feld(ribbon, "comboboxRibbonRegel"); //$NON-NLS-1$
		TextField auswahl = feld(ribbon, "fieldRibbonAuswahl"); //$NON-NLS-1$
		tue(ribbon::handleView_Grafik);
		tue(() -> {
			regel.setValue(Regel.GANG);
			auswahl.requestFocus();
			auswahl.setText(" 2 "); //$NON-NLS-1$
			((Node) feld(p.getController().getCavelistController(), "caveList")).requestFocus(); //$NON-NLS-1$
		});
		assertEquals("2", dm.getRibbon().getAuswahl()); //$NON-NLS-1$
		assertEquals(List.of(5L, 6L), fx(() -> dm.getFilteredDrawData().stream().map(Linie::getId).collect(Collectors.toList())));

		klicke("toggleRibbonFilter"); //$NON-NLS-1$
		assertTrue(dm.getRibbon().isFilter());
		klicke("toggleRibbonExpand"); //$NON-NLS-1$
		assertTrue(dm.getRibbon().isExpand());
		assertFalse(dm.getRibbon().isFilter());
	}

	@Test
	void koordinatenPerMausklickAufDenRibbonEinfügen() throws Exception {
		beideHöhlen();
		tue(ribbon::handleView_Höhlen);
		wähle(6);
		tue(() -> rufe(ribbon, "handleKoor_Copy")); //$NON-NLS-1$
		Linie ziel = zeile(11);
		assertEquals("Nachbarhöhle", ziel.getCave().getHöhle()); //$NON-NLS-1$
		wähle(11);
		tue(tab::requestFocus);

		javafx.scene.control.Tab höhlen = feld(ribbon, "tabHöhlen"); //$NON-NLS-1$
		Button einfügen = fx(() -> höhlen.getContent().lookupAll(".button").stream().map(n -> (Button) n) //$NON-NLS-1$
				.filter(b -> b.getText().equals(Messages.getString("Ribbon.Einfuegen"))).findFirst().get()); //$NON-NLS-1$
		mitDialog(() -> {
			einfügen.fireEvent(maus(MouseEvent.MOUSE_PRESSED));
			einfügen.fireEvent(maus(MouseEvent.MOUSE_RELEASED));
		}, knopf("Ja")); //$NON-NLS-1$
		// die Nachbarhöhle liegt 1250 m hoch, die Station 2.2 der Testhöhle 1200 m + z
		assertEquals(zeile(6).getZ() - 50, ziel.getZ(), 1e-6);
	}

	private static MouseEvent maus(javafx.event.EventType<MouseEvent> typ) {
		return new MouseEvent(typ, 5, 5, 5, 5, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false,
				true, false, true, null);
	}
}
