package de.bratator.model;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.Element;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.ErrorTypes;
import de.bratator.enums.Huf6henBezug;
import de.bratator.enums.LinkTypes;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.QuerschnittTypes;
import de.bratator.enums.Regel;
import de.bratator.enums.RingAusgleich;
import de.bratator.enums.Vertik;
import de.bratator.enums.Winkel;
import de.bratator.view.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * Das Dokument des Programms: Höhlen, Messlinien, Geräte, Ebenen, Vermesser, Symbole,
 * Farbvorlagen, Arbeitsblätter, Farben, Ribbon, Kontur, Ansichten und Setup.
 * <p>
 * Die Listen werden einmal im Konstruktor angelegt und nie ersetzt, da die Controller sie in
 * setMainApp einmal binden; Neu, Öffnen und Laden leeren und füllen sie an Ort und Stelle.
 * Ribbon, Farben, Kontur und Ansichten lesen die Aufrufer jedes Mal neu über die Getter.
 */
public class DataModel {

	// Programm
	private final String version = "1.0.0"; //$NON-NLS-1$
	private final String jahr = "2025"; //$NON-NLS-1$
	private final String copyright_c = "Copyright (c) " + jahr + " Erika Muster, www.hoehlenplan.example"; //$NON-NLS-1$ //$NON-NLS-2$

	// Höhlen; der Extractor lässt die sortierte Liste neu sortieren, wenn CaveListCell die
	// cave_id beim Verschieben ändert, und die Liste den Titel und das Symbol neu zeigen.
	private final ObservableList<Huf6hle> caveList = FXCollections
			.observableArrayList(höhle -> new Observable[] { höhle.cave_idProperty(), höhle.höhleProperty(),
					höhle.nameProperty(), höhle.verbindungProperty(), höhle.zeichnungProperty() });
	private final SortedList<Huf6hle> sortedCaveList = new SortedList<>(caveList,
			Comparator.comparingLong(Huf6hle::getCave_id));

	// Messlinien aller Höhlen; die gefilterten Listen liegen auf der nach cave_id und id
	// sortierten Liste. Die Controller nehmen Linien heraus, ändern die id und fügen sie wieder
	// ein, damit die Sortierung stimmt.
	private final ObservableList<Linie> caveData = FXCollections.observableArrayList();
	private final SortedList<Linie> sortedCaveData = new SortedList<>(caveData,
			Comparator.comparingLong(Linie::getCave_id).thenComparingLong(Linie::getId));
	private final FilteredList<Linie> filteredCaveData = new FilteredList<>(sortedCaveData, linie -> false);
	private final FilteredList<Linie> filteredDrawData = new FilteredList<>(sortedCaveData, linie -> false);
	private final FilteredList<Linie> filteredGrayData = new FilteredList<>(sortedCaveData, linie -> false);
	private final FilteredList<Linie> filteredCalcData = new FilteredList<>(sortedCaveData, linie -> false);

	// Einstellungen
	private final ObservableList<Gerue4t> geräte = FXCollections.observableArrayList();
	private final ObservableList<Ebene> ebenen = FXCollections.observableArrayList();
	private final ObservableList<Vermesser> vermesser = FXCollections
			.observableArrayList(v -> new Observable[] { v.vermesserProperty() });
	private final SortedList<Vermesser> sortedVermesser = new SortedList<>(vermesser,
			Comparator.comparingLong(Vermesser::getVermesser));
	private final ObservableList<Symbol> symbole = FXCollections.observableArrayList();
	private final FilteredList<Symbol> filteredSymbole = new FilteredList<>(symbole);
	private final ObservableList<ColorTemplate> colorTemplates = FXCollections
			.observableArrayList(ct -> new Observable[] { ct.colorTemplateProperty() });
	private final SortedList<ColorTemplate> sortedColorTemplates = new SortedList<>(colorTemplates,
			Comparator.comparingLong(ColorTemplate::getColorTemplate));

	// Arbeitsblätter und Zwischenablagen
	private final ObservableList<Sheet> caveSheet = FXCollections.observableArrayList();
	private final ObservableList<Linie> clipboardLines = FXCollections.observableArrayList();
	private final ObservableList<Sheet> clipboardSheets = FXCollections.observableArrayList();
	private final ObservableList<Element> clipboardElements = FXCollections.observableArrayList();

	// Ringschlüsse der Ausgleichung
	private final ObservableList<Statistik> statistik = FXCollections.observableArrayList();
	private final SortedList<Statistik> sortedStatistik = new SortedList<>(statistik,
			Comparator.comparingLong(Statistik::getCave_id).thenComparingLong(Statistik::getRing));

	private final Setup setup;
	private final Koordinaten koor;
	private Ribbon ribbon;
	private Farben farben;
	private Contour contour;

	// die aktuelle Ansicht und die Ansicht jeder Darstellung
	private Ansicht ansicht;
	private Ansicht ansichtDaten;
	private Ansicht ansichtGrundriss;
	private Ansicht ansichtLängsschnitt;
	private Ansicht ansichtProfil;
	private Ansicht ansichtOpenTopo;
	private Ansicht ansichtMaps;
	private Ansicht ansichtAnimation;
	private Ansicht ansichtVolumen;

	private boolean saved = true;
	private boolean opened = false;
	private boolean excel = true;

	private Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	/**
	 * Legt alle Listen an, liest das Setup und beginnt mit einem leeren Projekt.
	 */
	public DataModel() {
		setup = new Setup();
		koor = new Koordinaten();
		newFile();
	}

	// Programm

	public String getVersion() {
		return version;
	}

	public String getJahr() {
		return jahr;
	}

	public String getCopyright_c() {
		return copyright_c;
	}

	public Setup getSetup() {
		return setup;
	}

	public Koordinaten getKoor() {
		return koor;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public boolean isOpened() {
		return opened;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
	}

	public boolean isExcel() {
		return excel;
	}

	public void setExcel(boolean excel) {
		this.excel = excel;
	}

	public Ribbon getRibbon() {
		return ribbon;
	}

	public void setRibbon(Ribbon ribbon) {
		this.ribbon = ribbon;
	}

	public Farben getFarben() {
		return farben;
	}

	public Contour getContour() {
		return contour;
	}

	public void setContour(Contour contour) {
		this.contour = contour;
	}

	// Listen

	public ObservableList<Huf6hle> getCaveList() {
		return caveList;
	}

	public SortedList<Huf6hle> getSortedCaveList() {
		return sortedCaveList;
	}

	public ObservableList<Linie> getCaveData() {
		return caveData;
	}

	public ObservableList<Gerue4t> getGeräte() {
		return geräte;
	}

	public ObservableList<Ebene> getEbenen() {
		return ebenen;
	}

	public ObservableList<Vermesser> getVermesser() {
		return vermesser;
	}

	public SortedList<Vermesser> getSortedVermesser() {
		return sortedVermesser;
	}

	public ObservableList<Symbol> getSymbole() {
		return symbole;
	}

	public FilteredList<Symbol> getFilteredSymbole() {
		return filteredSymbole;
	}

	/**
	 * Symbole der Auswahlliste im Ribbon: mit select nur die ausgewählten; bei eingeschaltetem
	 * Muster (Ribbon) nur die Muster.
	 * 
	 * @param select nur die ausgewählten Symbole
	 */
	public void setFilteredSymbole(boolean select) {
		boolean muster = ribbon.isMuster();
		filteredSymbole.setPredicate(symbol -> (!select || Boolean.TRUE.equals(symbol.isSelect()))
				&& (!muster || Boolean.TRUE.equals(symbol.isPattern())));
	}

	public ObservableList<ColorTemplate> getColorTemplates() {
		return colorTemplates;
	}

	public SortedList<ColorTemplate> getSortedColorTemplates() {
		return sortedColorTemplates;
	}

	public ObservableList<Sheet> getCaveSheet() {
		return caveSheet;
	}

	public ObservableList<Linie> getClipboardLines() {
		return clipboardLines;
	}

	public ObservableList<Sheet> getClipboardSheets() {
		return clipboardSheets;
	}

	public ObservableList<Element> getClipboardElements() {
		return clipboardElements;
	}

	public SortedList<Statistik> getSortedStatistik() {
		return sortedStatistik;
	}

	// Gefilterte Linien

	/**
	 * @return die Linien der ausgewählten Höhlen (Datentabelle, Exporte)
	 */
	public FilteredList<Linie> getFilteredCaveData() {
		return filteredCaveData;
	}

	public void setFilteredCaveData(ObservableList<Huf6hle> caves) {
		Set<Huf6hle> höhlen = new HashSet<>(caves);
		filteredCaveData.setPredicate(linie -> höhlen.contains(linie.getCave()));
	}

	/**
	 * @return die gezeichneten Linien der ausgewählten Höhlen
	 */
	public FilteredList<Linie> getFilteredDrawData() {
		return filteredDrawData;
	}

	/**
	 * Gezeichnet werden die Linien der Höhlen, die zur Auswahl (Regel und Auswahl der aktuellen
	 * Zeichnung, sonst des Ribbons) gehören; ohne Auswahl alle.
	 * 
	 * @param caves die ausgewählten Höhlen
	 */
	public void setFilteredDrawData(ObservableList<Huf6hle> caves) {
		Set<Huf6hle> höhlen = new HashSet<>(caves);
		Regel regel = getRegel();
		List<double[]> bereiche = getBereiche();
		filteredDrawData.setPredicate(linie -> höhlen.contains(linie.getCave())
				&& (bereiche.isEmpty() || isAuswahl(linie, regel, bereiche)));
	}

	/**
	 * @return die grau gezeichneten Linien der ausgewählten Höhlen
	 */
	public FilteredList<Linie> getFilteredGrayData() {
		return filteredGrayData;
	}

	/**
	 * Grau gezeichnet werden die Linien der Höhlen außerhalb der Auswahl; ist der Filter des
	 * Ribbons an oder gibt es keine Auswahl, keine.
	 * 
	 * @param caves die ausgewählten Höhlen
	 */
	public void setFilteredGrayData(ObservableList<Huf6hle> caves) {
		Set<Huf6hle> höhlen = new HashSet<>(caves);
		Regel regel = getRegel();
		List<double[]> bereiche = getBereiche();
		boolean filter = ribbon.isFilter();
		filteredGrayData.setPredicate(linie -> !filter && !bereiche.isEmpty() && höhlen.contains(linie.getCave())
				&& !isAuswahl(linie, regel, bereiche));
	}

	/**
	 * @return die Linien, die setFilteredCalcCaveData oder setFilteredCalcLine zuletzt gewählt hat,
	 *         nach id sortiert
	 */
	public FilteredList<Linie> getFilteredCalcData() {
		return filteredCalcData;
	}

	/**
	 * @param höhle alle Linien dieser Höhle
	 */
	public void setFilteredCalcCaveData(Huf6hle höhle) {
		filteredCalcData.setPredicate(linie -> linie.getCave() == höhle);
	}

	/**
	 * Die Hilfslinien einer Station: ohne Punkt, von Gang und Punkt der Station.
	 * 
	 * @param gang  Gang der Station
	 * @param punkt Punkt der Station
	 */
	public void setFilteredCalcLine(long gang, String punkt) {
		filteredCalcData.setPredicate(linie -> linie.getPunkt().isEmpty() && linie.getRefGang() == gang
				&& linie.getRefPunkt().equals(punkt));
	}

	// Regel und Auswahl der aktuellen Zeichnung, ohne Zeichnung die des Ribbons
	private Regel getRegel() {
		if (ansicht != null && ansicht.getZeichnung() != null && ansicht.getZeichnung().getRegel() != null)
			return ansicht.getZeichnung().getRegel();
		return ribbon.getRegel();
	}

	/**
	 * Die Auswahl als Liste von Bereichen: Werte oder Bereiche "von-bis", getrennt durch Komma,
	 * Strichpunkt oder Leerzeichen, z.B. "1, 3-5". Ohne Regel oder gültige Werte leer.
	 */
	private List<double[]> getBereiche() {
		List<double[]> bereiche = new ArrayList<>();
		String auswahl = ribbon.getAuswahl();
		if (ansicht != null && ansicht.getZeichnung() != null && ansicht.getZeichnung().getAuswahl() != null)
			auswahl = ansicht.getZeichnung().getAuswahl();
		if (getRegel() == null || getRegel() == Regel.KEINE || auswahl == null)
			return bereiche;
		for (String teil : auswahl.trim().split("[,;\\s]+")) { //$NON-NLS-1$
			// das Minus eines Bereichs steht nach einer Ziffer, ein Vorzeichen nicht
			int bis = -1;
			for (int i = 1; i < teil.length(); i++) {
				if (teil.charAt(i) == '-' && Character.isDigit(teil.charAt(i - 1))) {
					bis = i;
					break;
				}
			}
			try {
				if (bis < 0) {
					double wert = Double.parseDouble(teil);
					bereiche.add(new double[] { wert, wert });
				} else {
					double von = Double.parseDouble(teil.substring(0, bis));
					double nach = Double.parseDouble(teil.substring(bis + 1));
					bereiche.add(new double[] { Math.min(von, nach), Math.max(von, nach) });
				}
			} catch (NumberFormatException e) {
				// kein Wert
			}
		}
		return bereiche;
	}

	// Wert der Linie nach der Regel in einem der Bereiche
	private boolean isAuswahl(Linie linie, Regel regel, List<double[]> bereiche) {
		double wert;
		switch (regel) {
		case EBENE:
			wert = linie.getEbene();
			break;
		case GANG:
			wert = linie.getGang();
			break;
		case JAHR:
			if (linie.getDatum() == null)
				return false;
			wert = linie.getDatum().getYear();
			break;
		case TIEFE:
			wert = -linie.getZ();
			break;
		case HÖHE:
			wert = linie.getZ();
			break;
		case SEEHÖHE:
			wert = linie.getZ() + (linie.getCave() != null ? linie.getCave().getAlt() : 0.0);
			break;
		case ID:
			wert = linie.getId();
			break;
		default:
			return true;
		}
		for (double[] bereich : bereiche) {
			if (wert >= bereich[0] && wert <= bereich[1])
				return true;
		}
		return false;
	}

	// Ansichten

	/**
	 * @return die aktuelle Ansicht
	 */
	public Ansicht getAnsicht() {
		return ansicht;
	}

	public void setAnsicht(Ansicht ansicht) {
		this.ansicht = ansicht;
	}

	public Ansicht getAnsichtDaten() {
		return ansichtDaten;
	}

	public Ansicht getAnsichtGrundriss() {
		return ansichtGrundriss;
	}

	public Ansicht getAnsichtLängsschnitt() {
		return ansichtLängsschnitt;
	}

	public Ansicht getAnsichtProfil() {
		return ansichtProfil;
	}

	public Ansicht getAnsichtOpenTopo() {
		return ansichtOpenTopo;
	}

	public Ansicht getAnsichtMaps() {
		return ansichtMaps;
	}

	public Ansicht getAnsichtAnimation() {
		return ansichtAnimation;
	}

	public Ansicht getAnsichtVolumen() {
		return ansichtVolumen;
	}

	/**
	 * Übernimmt die aktuelle Ansicht (aus einem Arbeitsblatt oder der Datei) als Ansicht ihrer
	 * Darstellung, damit die Darstellung sie beim nächsten Aufruf zeigt.
	 */
	public void loadAnsicht() {
		setAnsichtDarstellung(ansicht);
	}

	/**
	 * Übernimmt vor dem Speichern die aktuelle Ansicht als Ansicht ihrer Darstellung, da die Datei
	 * die Ansicht jeder Darstellung enthält.
	 */
	public void saveAnsicht() {
		setAnsichtDarstellung(ansicht);
	}

	// legt die Ansicht auf den Platz ihrer Darstellung
	private void setAnsichtDarstellung(Ansicht ansicht) {
		if (ansicht == null || ansicht.getDisplayType() == null)
			return;
		switch (ansicht.getDisplayType()) {
		case DATEN:
			ansichtDaten = ansicht;
			break;
		case GRUNDRISS:
			ansichtGrundriss = ansicht;
			break;
		case LÄNGSSCHNITT:
			ansichtLängsschnitt = ansicht;
			break;
		case PROFIL:
			ansichtProfil = ansicht;
			break;
		case OPENTOPO:
			ansichtOpenTopo = ansicht;
			break;
		case MAPS:
			ansichtMaps = ansicht;
			break;
		case ANIMATION:
			ansichtAnimation = ansicht;
			break;
		case VOLUMEN:
			ansichtVolumen = ansicht;
			break;
		default:
		}
	}

	// die Ansichten aller Darstellungen, DATEN zuerst
	private List<Ansicht> getAnsichten() {
		List<Ansicht> ansichten = new ArrayList<>();
		ansichten.add(ansichtDaten);
		ansichten.add(ansichtGrundriss);
		ansichten.add(ansichtLängsschnitt);
		ansichten.add(ansichtProfil);
		ansichten.add(ansichtOpenTopo);
		ansichten.add(ansichtMaps);
		ansichten.add(ansichtAnimation);
		ansichten.add(ansichtVolumen);
		return ansichten;
	}

	// neue Ansichten; aktuell ist der Grundriss, den die Grafik ohne Ansicht zeigt
	private void newAnsichten() {
		ansichtDaten = new Ansicht(DisplayTypes.DATEN);
		ansichtGrundriss = new Ansicht(DisplayTypes.GRUNDRISS);
		ansichtLängsschnitt = new Ansicht(DisplayTypes.LÄNGSSCHNITT);
		ansichtProfil = new Ansicht(DisplayTypes.PROFIL);
		ansichtOpenTopo = new Ansicht(DisplayTypes.OPENTOPO);
		ansichtMaps = new Ansicht(DisplayTypes.MAPS);
		ansichtAnimation = new Ansicht(DisplayTypes.ANIMATION);
		ansichtVolumen = new Ansicht(DisplayTypes.VOLUMEN);
		ansicht = ansichtGrundriss;
	}

	/**
	 * Alle Ansichten werden beim nächsten Zeichnen neu auf die Höhlen zentriert.
	 */
	public void centerCaves() {
		for (Ansicht a : getAnsichten()) {
			a.setCenter(true);
		}
		if (ansicht != null)
			ansicht.setCenter(true);
	}

	// Farben

	/**
	 * Füllt die eigenen Farben der beiden Farbwähler (Linie, Füllung) aus den Farben des Projekts.
	 */
	public void loadFarben(ObservableList<Color> zeichnen, ObservableList<Color> füllen) {
		zeichnen.setAll(farben.getZeichnen());
		füllen.setAll(farben.getFüllen());
	}

	/**
	 * Speichert die eigenen Farben der beiden Farbwähler (Linie, Füllung) in den Farben des
	 * Projekts.
	 */
	public void saveFarben(ObservableList<Color> zeichnen, ObservableList<Color> füllen) {
		farben.setZeichnen(zeichnen.toArray(new Color[0]));
		farben.setFüllen(füllen.toArray(new Color[0]));
	}

	// Datei

	// leert Höhlen, Linien, Arbeitsblätter, Zwischenablagen und Ringschlüsse; Geräte, Ebenen,
	// Vermesser, Symbole und Farbvorlagen setzen die Aufrufer neu
	private void leereListen() {
		caveSheet.clear();
		clipboardLines.clear();
		clipboardSheets.clear();
		clipboardElements.clear();
		statistik.clear();
		caveData.clear();
		caveList.clear();
	}

	/**
	 * Leeres Projekt: alle Listen werden geleert und mit den Vorgaben gefüllt (Gerät 1, Ebene 1);
	 * Ribbon, Farben, Kontur und Ansichten sind neu. Das Setup bleibt.
	 */
	public void newFile() {
		leereListen();

		geräte.setAll(new Gerue4t(1));
		ebenen.setAll(new Ebene(1, "")); //$NON-NLS-1$
		vermesser.clear();
		symbole.clear();
		colorTemplates.clear();

		ribbon = new Ribbon();
		contour = new Contour();
		farben = new Farben();
		farben.initFarben();
		newAnsichten();
	}

	/**
	 * Öffnet ein Projekt und ersetzt damit das aktuelle; die Listen werden an Ort und Stelle neu
	 * gefüllt. Kann die Datei nicht gelesen werden, bleibt das aktuelle Projekt und eine Meldung
	 * wird gezeigt.
	 * 
	 * @param file die Projektdatei (*.xml)
	 * @return true, wenn die Datei gelesen wurde
	 */
	public boolean openFile(File file) {
		Projekt projekt;
		try {
			projekt = lesen(file);
		} catch (Exception e) {
			System.out.println(e.toString());
			zeigeFehler(Messages.getString("DataModel.Öffnen"), //$NON-NLS-1$
					String.format(Messages.getString("DataModel.DateiLaden"), file.getName())); //$NON-NLS-1$
			return false;
		}

		leereListen();

		if (projekt.getSetup() != null)
			übernehmeSetup(projekt.getSetup());
		ribbon = projekt.getRibbon() != null ? projekt.getRibbon() : new Ribbon();
		contour = projekt.getContour() != null ? projekt.getContour() : new Contour();
		if (projekt.getFarben() != null) {
			farben = projekt.getFarben();
		} else {
			farben = new Farben();
			farben.initFarben();
		}
		farben.upgradeFarben();

		newAnsichten();
		for (Ansicht a : projekt.getAnsichten()) {
			setAnsichtDarstellung(a);
		}
		// die aktuelle Ansicht ist die ihrer Darstellung
		if (projekt.getAnsicht() != null && projekt.getAnsicht().getDisplayType() != null) {
			setAnsichtDarstellung(projekt.getAnsicht());
			ansicht = projekt.getAnsicht();
		}

		geräte.setAll(projekt.getGeräte());
		ebenen.setAll(projekt.getEbenen());
		vermesser.setAll(projekt.getVermesser());
		symbole.setAll(projekt.getSymbole());
		colorTemplates.setAll(projekt.getColorTemplates());

		// Verweise neu setzen: Linie und Auswahl zur Höhle, Zeichnungsauswahl zur Zeichnung
		Map<Long, Huf6hle> höhlen = new HashMap<>();
		for (Huf6hle höhle : projekt.getHöhlen()) {
			höhlen.put(höhle.getCave_id(), höhle);
			höhle.setSize(0);
			höhle.setZeichnung();
		}
		List<Linie> linien = new ArrayList<>();
		for (Linie linie : projekt.getLinien()) {
			Huf6hle höhle = höhlen.get(linie.getCave_id());
			if (höhle != null) {
				linie.setCave(höhle);
				höhle.setSize(höhle.getSize() + 1);
				linien.add(linie);
			}
		}
		for (Sheet sheet : projekt.getSheets()) {
			for (Select select : sheet.getSelect()) {
				select.setCave(höhlen.get(select.getCave_id()));
			}
			// Zeichnungen von Arbeitsblättern gehören zur ersten gewählten Höhle und zur
			// Darstellung des Blattes (DrawingController.saveSheetDrawings)
			Huf6hle höhle = sheet.getSelect().isEmpty() ? null : sheet.getSelect().get(0).getCave();
			for (SelectDrawing selectDrawing : sheet.getSelectDrawing()) {
				selectDrawing.setDrawing(findeZeichnung(höhle, sheet.getControls().getDisplayType(),
						selectDrawing.getDrawing_id()));
			}
		}

		caveList.setAll(projekt.getHöhlen());
		caveData.setAll(linien);
		caveSheet.setAll(projekt.getSheets());
		return true;
	}

	/**
	 * Lädt die Höhlen eines anderen Projekts mit ihren Linien und Zeichnungen dazu. Sie bekommen
	 * neue cave_ids nach den vorhandenen und werden die ausgewählten Höhlen.
	 * 
	 * @param file die Projektdatei (*.xml)
	 * @return true, wenn Höhlen geladen wurden
	 */
	public boolean loadFile(File file) {
		Projekt projekt;
		try {
			projekt = lesen(file);
		} catch (Exception e) {
			System.out.println(e.toString());
			zeigeFehler(Messages.getString("RibbonController.Laden"), //$NON-NLS-1$
					String.format(Messages.getString("DataModel.DateiLaden"), file.getName())); //$NON-NLS-1$
			return false;
		}
		if (projekt.getHöhlen().isEmpty())
			return false;

		long cave_id = 0;
		for (Huf6hle höhle : caveList) {
			cave_id = Math.max(cave_id, höhle.getCave_id() + 1);
			höhle.setSelected(false);
		}
		List<Huf6hle> neueHöhlen = new ArrayList<>(projekt.getHöhlen());
		neueHöhlen.sort(Comparator.comparingLong(Huf6hle::getCave_id));
		Map<Long, Huf6hle> höhlen = new HashMap<>();
		for (Huf6hle höhle : neueHöhlen) {
			höhlen.put(höhle.getCave_id(), höhle);
			höhle.setCave_id(cave_id++);
			höhle.setSelected(true);
			höhle.setSize(0);
			höhle.setZeichnung();
		}
		List<Linie> linien = new ArrayList<>();
		for (Linie linie : projekt.getLinien()) {
			Huf6hle höhle = höhlen.get(linie.getCave_id());
			if (höhle != null) {
				linie.setCave(höhle);
				linie.setCave_id(höhle.getCave_id());
				höhle.setSize(höhle.getSize() + 1);
				linien.add(linie);
			}
		}
		caveList.addAll(neueHöhlen);
		caveData.addAll(linien);
		return true;
	}

	/**
	 * Schreibt das ganze Projekt. Geht das nicht, wird eine Meldung gezeigt und das Projekt
	 * bleibt ungesichert.
	 * 
	 * @param file die Projektdatei (*.xml)
	 */
	public void saveFile(File file) {
		aktualisiereIds();

		Projekt projekt = new Projekt();
		projekt.setSetup(setup);
		projekt.setRibbon(ribbon);
		projekt.setFarben(farben);
		projekt.setContour(contour);
		projekt.setAnsicht(ansicht);
		projekt.getAnsichten().addAll(getAnsichten());
		projekt.getGeräte().addAll(geräte);
		projekt.getEbenen().addAll(ebenen);
		projekt.getVermesser().addAll(sortedVermesser);
		projekt.getSymbole().addAll(symbole);
		projekt.getColorTemplates().addAll(sortedColorTemplates);
		projekt.getHöhlen().addAll(sortedCaveList);
		projekt.getLinien().addAll(sortedCaveData);
		projekt.getSheets().addAll(caveSheet);

		try {
			JAXBContext context = JAXBContext.newInstance(Projekt.class);
			Marshaller m = context.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			m.marshal(projekt, file);
		} catch (Exception e) {
			System.out.println(e.toString());
			saved = false;
			zeigeFehler(Messages.getString("RibbonController.Speichern"), //$NON-NLS-1$
					String.format(Messages.getString("DataModel.DateiSchreiben"), file.getPath())); //$NON-NLS-1$
		}
	}

	/**
	 * Übernimmt Teile der Einstellungen eines anderen Projekts; welche, sagen die Preferences
	 * SetupAllgemein, SetupGeräte, SetupEbenen, SetupVermesser, SetupFarben und SetupSymbole.
	 * 
	 * @param file die Projektdatei (*.xml)
	 */
	public void loadSettings(File file) {
		Projekt projekt;
		try {
			projekt = lesen(file);
		} catch (Exception e) {
			System.out.println(e.toString());
			zeigeFehler(Messages.getString("RibbonController.EinstellungenLaden"), //$NON-NLS-1$
					String.format(Messages.getString("DataModel.DateiLaden"), file.getName())); //$NON-NLS-1$
			return;
		}
		if (prefs.getBoolean("SetupAllgemein", true) && projekt.getSetup() != null) //$NON-NLS-1$
			übernehmeSetup(projekt.getSetup());
		if (prefs.getBoolean("SetupGeräte", true)) //$NON-NLS-1$
			geräte.setAll(projekt.getGeräte());
		if (prefs.getBoolean("SetupEbenen", true)) //$NON-NLS-1$
			ebenen.setAll(projekt.getEbenen());
		if (prefs.getBoolean("SetupVermesser", true)) //$NON-NLS-1$
			vermesser.setAll(projekt.getVermesser());
		if (prefs.getBoolean("SetupFarben", true) && projekt.getFarben() != null) { //$NON-NLS-1$
			farben = projekt.getFarben();
			farben.upgradeFarben();
		}
		if (prefs.getBoolean("SetupSymbole", true)) //$NON-NLS-1$
			symbole.setAll(projekt.getSymbole());
		// Geräte und Setup ändern die Berechnung
		editAllCaves();
	}

	// liest eine Projektdatei ohne DTD und externe Entitäten
	private Projekt lesen(File file) throws Exception {
		JAXBContext context = JAXBContext.newInstance(Projekt.class);
		Unmarshaller um = context.createUnmarshaller();
		XMLInputFactory xif = XMLInputFactory.newFactory();
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		Projekt projekt;
		try (FileInputStream in = new FileInputStream(file)) {
			XMLStreamReader xsr = xif.createXMLStreamReader(in);
			try {
				projekt = (Projekt) um.unmarshal(xsr);
			} finally {
				xsr.close();
			}
		}
		// Setup schreibt beim Lesen jede Einstellung in die Preferences; dort gilt weiter das
		// Setup des Programms, bis der Aufrufer die gelesenen Einstellungen übernimmt.
		übernehmeSetup(setup);
		return projekt;
	}

	// die Einstellungen des Projekts (propOrder von Setup)
	private void übernehmeSetup(Setup quelle) {
		setup.setZoneLon(quelle.getZoneLon());
		setup.setZoneLat(quelle.getZoneLat());
		setup.setGrenzwinkelSenkrecht(quelle.getGrenzwinkelSenkrecht());
		setup.setGrenzwinkelSpitzerWinkel(quelle.getGrenzwinkelSpitzerWinkel());
		setup.setGrenzwinkelAbzweig(quelle.getGrenzwinkelAbzweig());
		setup.setQuerschnitteSenkrecht(quelle.isQuerschnitteSenkrecht());
		setup.setVolumenDefault(quelle.getVolumenDefault());
		setup.setVolumenGlanz(quelle.isVolumenGlanz());
		setup.setPocketTopoGerät360(quelle.getPocketTopoGerät360());
		setup.setPocketTopoGerät400(quelle.getPocketTopoGerät400());
		setup.setPocketTopoFarbe(quelle.getPocketTopoFarbe());
		setup.setOmegaSymbol(quelle.isOmegaSymbol());
		setup.setFont1(quelle.getFont1());
		setup.setFont2(quelle.getFont2());
		setup.setFont3(quelle.getFont3());
	}

	/**
	 * Gespeichert werden nur die ids; CaveListCell und DrawingCell nummerieren Höhlen und
	 * Zeichnungen um, ohne Linien und Auswahlen nachzuführen. Linien werden dazu aus der Liste
	 * genommen und wieder eingefügt, damit die Sortierung stimmt.
	 */
	private void aktualisiereIds() {
		List<Linie> linien = new ArrayList<>();
		for (Linie linie : caveData) {
			if (linie.getCave() != null && linie.getCave_id() != linie.getCave().getCave_id())
				linien.add(linie);
		}
		if (!linien.isEmpty()) {
			caveData.removeAll(new HashSet<>(linien));
			for (Linie linie : linien) {
				linie.setCave_id(linie.getCave().getCave_id());
			}
			caveData.addAll(linien);
		}
		for (Sheet sheet : caveSheet) {
			for (Select select : sheet.getSelect()) {
				if (select.getCave() != null)
					select.setCave_id(select.getCave().getCave_id());
			}
			for (SelectDrawing selectDrawing : sheet.getSelectDrawing()) {
				if (selectDrawing.getDrawing() != null)
					selectDrawing.setDrawing_id(selectDrawing.getDrawing().getDrawing_id());
			}
		}
	}

	// Zeichnung mit der id in der Liste der Darstellung, sonst in den noch nicht einsortierten
	private Zeichnung findeZeichnung(Huf6hle höhle, DisplayTypes displayType, long drawing_id) {
		if (höhle == null)
			return null;
		List<Zeichnung> zeichnungen = new ArrayList<>();
		if (displayType == DisplayTypes.GRUNDRISS)
			zeichnungen.addAll(höhle.getDrawing_plan());
		else if (displayType == DisplayTypes.LÄNGSSCHNITT)
			zeichnungen.addAll(höhle.getDrawing_section());
		else if (displayType == DisplayTypes.PROFIL)
			zeichnungen.addAll(höhle.getDrawing_profile());
		zeichnungen.addAll(höhle.getDrawings());
		for (Zeichnung zeichnung : zeichnungen) {
			if (zeichnung.getDrawing_id() == drawing_id)
				return zeichnung;
		}
		return null;
	}

	private void zeigeFehler(String titel, String text) {
		AlertDialog alert = new AlertDialog(AlertType.ERROR);
		alert.setTitle(titel);
		alert.setContentText(text);
		alert.create();
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		alert.showAndWait();
	}

	/**
	 * Die Projektdatei: alles, was ein Projekt speichert. Die Verweise (Linie und Auswahl zur
	 * Höhle, Zeichnungsauswahl zur Zeichnung) stehen als ids darin und werden nach dem Lesen neu
	 * gesetzt.
	 */
	@XmlRootElement(name = "projekt")
	@XmlType(propOrder = { "setup", "ribbon", "farben", "contour", "ansicht", "ansichten", "geräte", "ebenen",
			"vermesser", "symbole", "colorTemplates", "höhlen", "linien", "sheets" })
	static class Projekt {
		private Setup setup;
		private Ribbon ribbon;
		private Farben farben;
		private Contour contour;
		private Ansicht ansicht;
		private List<Ansicht> ansichten = new ArrayList<>();
		private List<Gerue4t> geräte = new ArrayList<>();
		private List<Ebene> ebenen = new ArrayList<>();
		private List<Vermesser> vermesser = new ArrayList<>();
		private List<Symbol> symbole = new ArrayList<>();
		private List<ColorTemplate> colorTemplates = new ArrayList<>();
		private List<Huf6hle> höhlen = new ArrayList<>();
		private List<Linie> linien = new ArrayList<>();
		private List<Sheet> sheets = new ArrayList<>();

		public Setup getSetup() {
			return setup;
		}

		public void setSetup(Setup setup) {
			this.setup = setup;
		}

		public Ribbon getRibbon() {
			return ribbon;
		}

		public void setRibbon(Ribbon ribbon) {
			this.ribbon = ribbon;
		}

		public Farben getFarben() {
			return farben;
		}

		public void setFarben(Farben farben) {
			this.farben = farben;
		}

		public Contour getContour() {
			return contour;
		}

		public void setContour(Contour contour) {
			this.contour = contour;
		}

		public Ansicht getAnsicht() {
			return ansicht;
		}

		public void setAnsicht(Ansicht ansicht) {
			this.ansicht = ansicht;
		}

		@XmlElement(name = "ansichten")
		public List<Ansicht> getAnsichten() {
			return ansichten;
		}

		public void setAnsichten(List<Ansicht> ansichten) {
			this.ansichten = ansichten;
		}

		@XmlElement(name = "gerät")
		public List<Gerue4t> getGeräte() {
			return geräte;
		}

		public void setGeräte(List<Gerue4t> geräte) {
			this.geräte = geräte;
		}

		@XmlElement(name = "ebene")
		public List<Ebene> getEbenen() {
			return ebenen;
		}

		public void setEbenen(List<Ebene> ebenen) {
			this.ebenen = ebenen;
		}

		@XmlElement(name = "vermesser")
		public List<Vermesser> getVermesser() {
			return vermesser;
		}

		public void setVermesser(List<Vermesser> vermesser) {
			this.vermesser = vermesser;
		}

		@XmlElement(name = "symbol")
		public List<Symbol> getSymbole() {
			return symbole;
		}

		public void setSymbole(List<Symbol> symbole) {
			this.symbole = symbole;
		}

		@XmlElement(name = "colorTemplate")
		public List<ColorTemplate> getColorTemplates() {
			return colorTemplates;
		}

		public void setColorTemplates(List<ColorTemplate> colorTemplates) {
			this.colorTemplates = colorTemplates;
		}

		@XmlElement(name = "höhle")
		public List<Huf6hle> getHöhlen() {
			return höhlen;
		}

		public void setHöhlen(List<Huf6hle> höhlen) {
			this.höhlen = höhlen;
		}

		@XmlElement(name = "linie")
		public List<Linie> getLinien() {
			return linien;
		}

		public void setLinien(List<Linie> linien) {
			this.linien = linien;
		}

		@XmlElement(name = "sheet")
		public List<Sheet> getSheets() {
			return sheets;
		}

		public void setSheets(List<Sheet> sheets) {
			this.sheets = sheets;
		}
	}

	// Bearbeiten

	/**
	 * Neue Höhle nach der letzten ausgewählten, sonst am Ende; die folgenden Höhlen rücken eine
	 * cave_id weiter.
	 * 
	 * @param selectedCaves die ausgewählten Höhlen
	 * @return die neue Höhle
	 */
	public Huf6hle newCave(ObservableList<Huf6hle> selectedCaves) {
		long cave_id = 0;
		if (selectedCaves.isEmpty()) {
			for (Huf6hle höhle : caveList) {
				cave_id = Math.max(cave_id, höhle.getCave_id() + 1);
			}
		} else {
			for (Huf6hle höhle : selectedCaves) {
				cave_id = Math.max(cave_id, höhle.getCave_id() + 1);
			}
			for (Huf6hle höhle : caveList) {
				if (höhle.getCave_id() >= cave_id)
					setCave_id(höhle, höhle.getCave_id() + 1);
			}
		}
		Huf6hle höhle = new Huf6hle();
		höhle.setCave_id(cave_id);
		caveList.add(höhle);
		return höhle;
	}

	// neue cave_id einer Höhle, auch in ihren Linien
	private void setCave_id(Huf6hle höhle, long cave_id) {
		List<Linie> linien = new ArrayList<>();
		for (Linie linie : caveData) {
			if (linie.getCave() == höhle)
				linien.add(linie);
		}
		caveData.removeAll(new HashSet<>(linien));
		höhle.setCave_id(cave_id);
		for (Linie linie : linien) {
			linie.setCave_id(cave_id);
		}
		caveData.addAll(linien);
	}

	/**
	 * Löscht die Höhlen mit ihren Linien, Ringschlüssen und ihrer Auswahl in den Arbeitsblättern.
	 * 
	 * @param caves die zu löschenden Höhlen
	 */
	public void deleteCaves(ObservableList<Huf6hle> caves) {
		Set<Huf6hle> höhlen = new HashSet<>(caves);
		Set<Zeichnung> zeichnungen = new HashSet<>();
		Set<Long> cave_ids = new HashSet<>();
		for (Huf6hle höhle : caves) {
			zeichnungen.addAll(höhle.getDrawings());
			zeichnungen.addAll(höhle.getDrawing_plan());
			zeichnungen.addAll(höhle.getDrawing_section());
			zeichnungen.addAll(höhle.getDrawing_profile());
			cave_ids.add(höhle.getCave_id());
		}
		List<Linie> linien = new ArrayList<>();
		for (Linie linie : caveData) {
			if (höhlen.contains(linie.getCave()))
				linien.add(linie);
		}
		caveData.removeAll(new HashSet<>(linien));
		statistik.removeIf(s -> cave_ids.contains(s.getCave_id()));
		for (Sheet sheet : caveSheet) {
			sheet.getSelect().removeIf(select -> höhlen.contains(select.getCave()));
			sheet.getSelectDrawing().removeIf(selectDrawing -> zeichnungen.contains(selectDrawing.getDrawing()));
		}
		caveList.removeAll(höhlen);
	}

	/**
	 * Neues Arbeitsblatt nach dem letzten ausgewählten, sonst am Ende; die Blätter werden neu
	 * nummeriert.
	 * 
	 * @param selectedSheets die ausgewählten Arbeitsblätter
	 * @return das neue Arbeitsblatt
	 */
	public Sheet newSheet(ObservableList<Sheet> selectedSheets) {
		int index = caveSheet.size();
		if (!selectedSheets.isEmpty()) {
			index = 0;
			for (Sheet sheet : selectedSheets) {
				index = Math.max(index, caveSheet.indexOf(sheet) + 1);
			}
		}
		Sheet sheet = new Sheet();
		caveSheet.add(index, sheet);
		nummeriereSheets();
		return sheet;
	}

	/**
	 * Löscht die Arbeitsblätter; die übrigen werden neu nummeriert.
	 * 
	 * @param sheets die zu löschenden Arbeitsblätter
	 */
	public void deleteSheets(ObservableList<Sheet> sheets) {
		caveSheet.removeAll(new HashSet<>(sheets));
		nummeriereSheets();
	}

	private void nummeriereSheets() {
		int i = 0;
		for (Sheet sheet : caveSheet) {
			sheet.setSheet(i++);
		}
	}

	/**
	 * Neue Linien mit den ids id bis id + count - 1 in der Höhle der Vorlage; sie sind noch nicht
	 * in den Daten. Mit hilfslinien hängen sie als Hilfslinien an der Station, von der die Vorlage
	 * ausgeht; sonst setzen sie den Messzug von der Station fort, an der die Vorlage endet, mit dem
	 * nächsten freien Punkt. Eine Vorlage, die nicht in den Daten ist (erste Linie einer Höhle),
	 * wird übernommen.
	 * 
	 * @param template    Vorlage
	 * @param id          id der ersten neuen Linie
	 * @param count       Anzahl
	 * @param hilfslinien Hilfslinien statt Messlinien
	 * @return die neuen Linien
	 */
	public ObservableList<Linie> newLines(Linie template, long id, int count, boolean hilfslinien) {
		ObservableList<Linie> newLines = FXCollections.observableArrayList();
		if (!caveData.contains(template)) {
			Linie linie = template.clone();
			linie.setId(id);
			newLines.add(linie);
			return newLines;
		}

		// Stationen der Höhle, um freie Punkte zu finden
		Set<String> stationen = new HashSet<>();
		for (Linie linie : caveData) {
			if (linie.getCave() == template.getCave()) {
				stationen.add(linie.getRefGang() + "." + linie.getRefPunkt()); //$NON-NLS-1$
				stationen.add(linie.getGang() + "." + linie.getPunkt()); //$NON-NLS-1$
			}
		}

		long gang;
		String punkt;
		if (hilfslinien || template.getPunkt().isEmpty()) {
			gang = template.getRefGang();
			punkt = template.getRefPunkt();
		} else {
			gang = template.getGang();
			punkt = template.getPunkt();
		}
		for (int i = 0; i < count; i++) {
			Linie linie = new Linie();
			linie.setCave(template.getCave());
			linie.setCave_id(template.getCave_id());
			linie.setHöhle(template.getHöhle());
			linie.setId(id + i);
			linie.setGerät(template.getGerät());
			linie.setRichtung(template.getRichtung() < 0 ? -1 : 1);
			linie.setFarbe(template.getFarbe());
			linie.setEbene(template.getEbene());
			linie.setDatum(template.getDatum());
			linie.setVermesser(template.getVermesser());
			linie.setRefGang(gang);
			linie.setRefPunkt(punkt);
			linie.setGang(gang);
			if (!hilfslinien) {
				String nächster = nächsterPunkt(punkt);
				while (stationen.contains(gang + "." + nächster)) //$NON-NLS-1$
					nächster = nächsterPunkt(nächster);
				stationen.add(gang + "." + nächster); //$NON-NLS-1$
				linie.setPunkt(nächster);
				punkt = nächster;
			}
			newLines.add(linie);
		}
		return newLines;
	}

	/**
	 * Der nächste Punkt: die Zahl am Ende um eins erhöht, mit gleich vielen Stellen ("9" → "10",
	 * "A07" → "A08"); ohne Zahl am Ende wird "1" angehängt.
	 */
	private static String nächsterPunkt(String punkt) {
		int i = punkt.length();
		while (i > 0 && Character.isDigit(punkt.charAt(i - 1)))
			i--;
		if (i == punkt.length())
			return punkt + "1"; //$NON-NLS-1$
		String ziffern = punkt.substring(i);
		String zahl = new BigInteger(ziffern).add(BigInteger.ONE).toString();
		while (zahl.length() < ziffern.length())
			zahl = "0" + zahl; //$NON-NLS-1$
		return punkt.substring(0, i) + zahl;
	}

	/**
	 * Die Höhlen wurden bearbeitet und werden neu berechnet.
	 * 
	 * @param caves die bearbeiteten Höhlen
	 */
	public void editSelectedCaves(ObservableList<Huf6hle> caves) {
		for (Huf6hle höhle : caves) {
			höhle.setBerechnet(false);
		}
	}

	/**
	 * Alle Höhlen werden neu berechnet (z.B. nach Änderung eines Geräts).
	 */
	public void editAllCaves() {
		editSelectedCaves(caveList);
	}

	// Berechnung

	// Weglänge der letzten erfolgreichen Wegberechnung (calcWeg)
	private double weg;

	// die Höhlen, die calcKoor zuletzt angeordnet hat (die Auswahl der Höhlenliste); calcCave
	// ordnet sie danach neu an
	private ObservableList<Huf6hle> koorHöhlen;

	// Höhlen ohne eigene Lage, die über RefHöhle an einer Station einer anderen Höhle hängen,
	// und diese andere Höhle
	private final Map<Huf6hle, Huf6hle> verbundeneHöhlen = new HashMap<>();

	// Höhlen, deren Berechnung gerade läuft (Höhlen, die sich gegenseitig über RefHöhle
	// referenzieren)
	private final Set<Huf6hle> inBerechnung = new HashSet<>();

	/**
	 * Eine Station (Gang und Punkt) einer Höhle während der Berechnung
	 */
	private static class Station {
		// "Gang.Punkt" wie Linie.getNummer
		private final String name;
		// die Messlinien, die an der Station beginnen oder enden
		private final List<Messung> messungen = new ArrayList<>();
		private double x;
		private double y;
		private double z;
		private double l;
		private boolean bekannt;
		private boolean fest;
		// Tiefe der Station (Tauchvermessung), NaN wenn unbekannt
		private double tiefe = Double.NaN;
		// Knoten in DeepFirstSearch
		private int index;
		// die Messlinie, über die die Station im Messzug erreicht wurde
		private Messung vorgänger;

		private Station(String name) {
			this.name = name;
		}
	}

	/**
	 * Der reduzierte Vektor einer Messlinie von Station zu Station
	 */
	private static class Messung {
		private final Linie linie;
		private final Station von;
		private final Station nach;
		// gemessen (nach den Korrekturen des Geräts)
		private double dx;
		private double dy;
		private double dz;
		// ausgeglichen
		private double ax;
		private double ay;
		private double az;
		private double länge;
		private double varianz;
		private boolean baum;

		private Messung(Linie linie, Station von, Station nach) {
			this.linie = linie;
			this.von = von;
			this.nach = nach;
		}
	}

	/**
	 * Ein Messzug des Ausgleichs: die Messlinien zwischen zwei Knotenpunkten (Stationen mit mehr
	 * oder weniger als zwei Messlinien und festen Stationen)
	 */
	private static class Zug {
		private final Station start;
		private Station ende;
		private final List<Messung> messungen = new ArrayList<>();
		private final List<Boolean> vorwärts = new ArrayList<>();
		private double vx;
		private double vy;
		private double vz;
		private double varianz;

		private Zug(Station start) {
			this.start = start;
		}
	}

	/**
	 * Berechnet eine Höhle: Lage des Eingangs, Messzüge, Ringausgleich, Längsschnitt und Profil,
	 * Querschnitte, Fehler, Grenzen und Summen. Danach werden die zuletzt angeordneten Höhlen neu
	 * angeordnet, da sich die Lage der Höhle geändert haben kann.
	 * 
	 * @param höhle die Höhle
	 */
	public void calcCave(Huf6hle höhle) {
		berechneHöhle(höhle);
		if (koorHöhlen != null)
			calcKoor(caveList, koorHöhlen);
	}

	/**
	 * Berechnet die Höhlen, die noch nicht berechnet sind, und ordnet sie an. Die Grenzen und
	 * Summen der übrigen folgen den gezeichneten Linien, die sich mit der Auswahl ändern.
	 * 
	 * @param caves die ausgewählten Höhlen
	 */
	public void calcCaves(ObservableList<Huf6hle> caves) {
		for (Huf6hle höhle : new ArrayList<>(caves)) {
			if (!höhle.isBerechnet())
				berechneHöhle(höhle);
			else
				grenzen(höhle, linienDerHöhle(höhle));
		}
		calcKoor(caveList, caves);
	}

	/**
	 * Berechnet die Höhlen neu und ordnet sie an.
	 * 
	 * @param caves die ausgewählten Höhlen
	 */
	public void calcSelectedCaves(ObservableList<Huf6hle> caves) {
		for (Huf6hle höhle : new ArrayList<>(caves)) {
			berechneHöhle(höhle);
		}
		calcKoor(caveList, caves);
	}

	/**
	 * Eine Einstellung aller Höhlen hat sich geändert: alle Höhlen sind neu zu berechnen, die
	 * ausgewählten werden gleich berechnet. Die Ringschlüsse zeigen danach die ausgewählten
	 * Höhlen.
	 * 
	 * @param caves die ausgewählten Höhlen
	 */
	public void calcAllCaves(ObservableList<Huf6hle> caves) {
		for (Huf6hle höhle : caveList) {
			höhle.setBerechnet(false);
		}
		statistik.clear();
		calcSelectedCaves(caves);
	}

	/**
	 * Ordnet die Höhlen zueinander an: x, y und z jeder Höhle aus ihrer UTM-Lage und Seehöhe
	 * gegenüber der ersten ausgewählten Höhle (mit Gitternord in UTM-Achsen, sonst um deren
	 * Meridiankonvergenz nach geographisch Nord gedreht; in OpenTopo mit Gitternord die
	 * UTM-Koordinaten selbst), z als Seehöhe oder gegenüber deren Eingang. Höhlen ohne Lage
	 * behalten ihr x, y und z, oder nehmen die der Höhle, an der sie über RefHöhle hängen.
	 * Schnitt und Profil der ersten ausgewählten Höhle gelten für alle Höhlen; lg und pg sind die
	 * Versätze im Längsschnitt und im Profil.
	 * 
	 * @param allCaves      alle Höhlen
	 * @param selectedCaves die ausgewählten Höhlen
	 */
	public void calcKoor(ObservableList<Huf6hle> allCaves, ObservableList<Huf6hle> selectedCaves) {
		koorHöhlen = selectedCaves;
		Huf6hle ursprung = !selectedCaves.isEmpty() ? selectedCaves.get(0) : !allCaves.isEmpty() ? allCaves.get(0) : null;
		if (ursprung == null)
			return;

		boolean gitter = ribbon.getNordAusrichtung() == NordAusrichtung.GITTER;
		boolean seehöhe = ribbon.getHöhenBezug() == Huf6henBezug.SEEHÖHE;
		Koordinaten koorUrsprung = null;
		if (hatLage(ursprung)) {
			koorUrsprung = new Koordinaten();
			koorUrsprung.setWGS(ursprung.getLat(), ursprung.getLon());
		}
		boolean absolut = gitter && ribbon.getDisplayType() == DisplayTypes.OPENTOPO && koorUrsprung != null;
		double sinKonv = koorUrsprung == null ? 0 : Math.sin(Math.toRadians(koorUrsprung.getMeridiankonvergenz()));
		double cosKonv = koorUrsprung == null ? 1 : Math.cos(Math.toRadians(koorUrsprung.getMeridiankonvergenz()));

		for (Huf6hle höhle : allCaves) {
			if (koorUrsprung != null && hatLage(höhle)) {
				Koordinaten k = new Koordinaten(koorUrsprung.getZoneLon(), koorUrsprung.getZoneLat());
				k.setWGS(höhle.getLat(), höhle.getLon());
				double dx = absolut ? k.getX() : k.getX() - koorUrsprung.getX();
				double dy = absolut ? k.getY() : k.getY() - koorUrsprung.getY();
				if (gitter) {
					höhle.setX(dx);
					höhle.setY(dy);
				} else {
					höhle.setX(cosKonv * dx + sinKonv * dy);
					höhle.setY(-sinKonv * dx + cosKonv * dy);
				}
				höhle.setZ(seehöhe ? höhle.getAlt() : höhle.getAlt() - ursprung.getAlt());
			} else if (höhle == ursprung) {
				höhle.setX(0);
				höhle.setY(0);
				höhle.setZ(seehöhe ? höhle.getAlt() : 0);
			}
		}

		for (Huf6hle höhle : allCaves) {
			// Höhlen ohne Lage an der Höhle, an der sie hängen (auch über mehrere Höhlen)
			Huf6hle verbunden = höhle;
			for (int i = 0; i < allCaves.size() && verbundeneHöhlen.containsKey(verbunden); i++) {
				verbunden = verbundeneHöhlen.get(verbunden);
			}
			if (verbunden != höhle && !hatLage(höhle)) {
				höhle.setX(verbunden.getX());
				höhle.setY(verbunden.getY());
				höhle.setZ(verbunden.getZ());
				höhle.setLg(verbunden.getLx());
			} else {
				höhle.setLg(höhle.getLx());
			}

			höhle.setSchnittg(ursprung.getSchnitt());
			if (höhle.getProfilg() != ursprung.getProfil()) {
				höhle.setProfilg(ursprung.getProfil());
				if (höhle.isBerechnet()) {
					List<Linie> linien = linienDerHöhle(höhle);
					setzeProfil(höhle, linien);
					grenzen(höhle, linien);
				}
			}
			höhle.setPg(profilKoordinate(höhle, höhle.getX(), höhle.getY()) + höhle.getP());
		}
	}

	/**
	 * Kürzester Weg entlang der Messlinien aller Höhlen zwischen den Stationen zweier Linien
	 * (bei einer Hilfslinie ihre Station).
	 * 
	 * @param start Linie der ersten Station
	 * @param ende  Linie der zweiten Station
	 * @return true, wenn die Stationen verbunden sind; die Länge gibt getWeg()
	 */
	public boolean calcWeg(Linie start, Linie ende) {
		Graph graph = new Graph();
		Map<String, Knoten> knoten = new HashMap<>();

		for (Linie linie : caveData) {
			if (linie.getCave() == null || !aktiv(linie) || linie.getPunkt().isEmpty()
					|| linie.getError() == ErrorTypes.REFERENZ || linie.getError() == ErrorTypes.HÖHLE)
				continue;
			Knoten von = knoten(graph, knoten, wegSchlüssel(linie, true));
			Knoten nach = knoten(graph, knoten, wegSchlüssel(linie, false));
			if (von == nach)
				continue;
			double länge = Math.sqrt(linie.getDx() * linie.getDx() + linie.getDy() * linie.getDy()
					+ linie.getDz() * linie.getDz());
			von.addKante(new Kante(nach, länge));
			nach.addKante(new Kante(von, länge));
		}

		Knoten knotenStart = knoten.get(wegSchlüssel(start, start.getPunkt().isEmpty()));
		Knoten knotenEnde = knoten.get(wegSchlüssel(ende, ende.getPunkt().isEmpty()));
		if (knotenStart == null || knotenEnde == null)
			return false;

		new Dijkstra().dijkstra(graph, knotenStart);
		if (knotenEnde.weg < Double.MAX_VALUE) {
			weg = knotenEnde.weg;
			return true;
		}
		return false;
	}

	/**
	 * @return Länge (m) des Weges der letzten erfolgreichen Wegberechnung
	 */
	public double getWeg() {
		return weg;
	}

	/**
	 * Fasst die ausgewählten Messlinien einer Höhle zusammen: je zusammenhängender Zug ohne
	 * Abzweigung und Ring eine neue Messlinie vom ersten zum letzten Punkt, deren Vektor die
	 * Summe der Vektoren ist (mehrfach gemessene Linien zwischen zwei Stationen gemittelt). Die
	 * neuen Linien tragen die Messwerte im Gerät der letzten Linie; die zusammengefassten Linien
	 * werden deaktiviert (Status "x").
	 * 
	 * @param lines die ausgewählten Linien
	 * @return die neuen Linien, die der Aufrufer einfügt
	 */
	public ObservableList<Linie> calcZusammenfassen(ObservableList<Linie> lines) {
		ObservableList<Linie> neueLinien = FXCollections.observableArrayList();
		List<Linie> auswahl = new ArrayList<>(lines);
		if (auswahl.isEmpty() || auswahl.get(0).getCave() == null)
			return neueLinien;
		Huf6hle höhle = auswahl.get(0).getCave();
		berechneHöhle(höhle);

		List<Linie> messlinien = new ArrayList<>();
		Map<String, List<Linie>> anStation = new HashMap<>();
		for (Linie linie : auswahl) {
			if (linie.getCave() == höhle && aktiv(linie) && !linie.getPunkt().isEmpty() && !isReferenz(linie)
					&& linie.getRefHöhle().isEmpty() && linie.getError() != ErrorTypes.REFERENZ) {
				messlinien.add(linie);
				anStation.computeIfAbsent(vonSchlüssel(linie), s -> new ArrayList<>()).add(linie);
				anStation.computeIfAbsent(nachSchlüssel(linie), s -> new ArrayList<>()).add(linie);
			}
		}
		messlinien.sort(Comparator.comparingLong(Linie::getId));

		Set<Linie> besucht = new HashSet<>();
		for (Linie erste : messlinien) {
			if (besucht.contains(erste))
				continue;
			// zusammenhängende Linien
			List<Linie> zug = new ArrayList<>();
			Map<String, Set<String>> nachbarn = new HashMap<>();
			List<String> offen = new ArrayList<>();
			offen.add(vonSchlüssel(erste));
			besucht.add(erste);
			zug.add(erste);
			for (int i = 0; i < offen.size(); i++) {
				for (Linie linie : anStation.get(offen.get(i))) {
					if (besucht.add(linie)) {
						zug.add(linie);
					}
					String von = vonSchlüssel(linie);
					String nach = nachSchlüssel(linie);
					nachbarn.computeIfAbsent(von, s -> new HashSet<>()).add(nach);
					nachbarn.computeIfAbsent(nach, s -> new HashSet<>()).add(von);
					if (!offen.contains(von))
						offen.add(von);
					if (!offen.contains(nach))
						offen.add(nach);
				}
			}

			// nur ein Zug ohne Abzweigung und Ring aus mindestens zwei Linien
			int kanten = 0;
			List<String> enden = new ArrayList<>();
			boolean abzweigung = false;
			for (String station : offen) {
				int n = nachbarn.get(station).size();
				kanten += n;
				if (n == 1)
					enden.add(station);
				if (n > 2 || nachbarn.get(station).contains(station))
					abzweigung = true;
			}
			if (zug.size() < 2 || abzweigung || kanten / 2 != offen.size() - 1 || enden.size() != 2)
				continue;
			zug.sort(Comparator.comparingLong(Linie::getId));

			// in Richtung der ersten Linie
			List<String> folge = laufeZug(enden.get(0), enden.get(1), nachbarn);
			if (folge.indexOf(vonSchlüssel(zug.get(0))) > folge.indexOf(nachSchlüssel(zug.get(0))))
				Collections.reverse(folge);

			// Summe der gemittelten Vektoren von Station zu Station
			double[] summe = new double[3];
			for (int i = 0; i + 1 < folge.size(); i++) {
				double[] mittel = new double[3];
				int anzahl = 0;
				for (Linie linie : zug) {
					double vorzeichen;
					if (vonSchlüssel(linie).equals(folge.get(i)) && nachSchlüssel(linie).equals(folge.get(i + 1)))
						vorzeichen = 1;
					else if (nachSchlüssel(linie).equals(folge.get(i)) && vonSchlüssel(linie).equals(folge.get(i + 1)))
						vorzeichen = -1;
					else
						continue;
					double[] v = messVektor(linie);
					for (int k = 0; k < 3; k++) {
						mittel[k] += vorzeichen * v[k];
					}
					anzahl++;
				}
				for (int k = 0; k < 3; k++) {
					summe[k] += mittel[k] / anzahl;
				}
			}

			// die neue Linie trägt die Werte der Linie, die am letzten Punkt endet
			String anfang = folge.get(0);
			String schluss = folge.get(folge.size() - 1);
			Linie vorlage = null;
			for (Linie linie : zug) {
				if (vorlage == null && nachSchlüssel(linie).equals(schluss))
					vorlage = linie;
			}
			for (Linie linie : zug) {
				if (vorlage == null && vonSchlüssel(linie).equals(schluss))
					vorlage = linie;
			}
			Linie neu = vorlage.clone();
			for (Linie linie : zug) {
				if (vonSchlüssel(linie).equals(anfang)) {
					neu.setRefGang(linie.getRefGang());
					neu.setRefPunkt(linie.getRefPunkt());
				} else if (nachSchlüssel(linie).equals(anfang)) {
					neu.setRefGang(linie.getGang());
					neu.setRefPunkt(linie.getPunkt());
				}
				if (nachSchlüssel(linie).equals(schluss)) {
					neu.setGang(linie.getGang());
					neu.setPunkt(linie.getPunkt());
				} else if (vonSchlüssel(linie).equals(schluss)) {
					neu.setGang(linie.getRefGang());
					neu.setPunkt(linie.getRefPunkt());
				}
			}
			neu.setRefHöhle(""); //$NON-NLS-1$
			neu.setStatus(""); //$NON-NLS-1$
			neu.setError(null);
			neu.setId(zug.get(zug.size() - 1).getId());
			setzeMesswerte(neu, summe);
			neueLinien.add(neu);

			for (Linie linie : zug) {
				linie.setStatus("x"); //$NON-NLS-1$
			}
		}
		return neueLinien;
	}

	/**
	 * Links, rechts, oben und unten der Stationen aus den ausgewählten Hilfslinien: die
	 * Hilfslinien einer Station werden in die Querschnittsebene der Linien gedreht, die an der
	 * Station enden, und deren größte Ausdehnung zu jeder Seite wird deren Querschnitt.
	 * 
	 * @param lines die ausgewählten Linien
	 */
	public void calcQuerschnittAusHilfslinien(ObservableList<Linie> lines) {
		Map<String, List<Linie>> hilfslinien = new HashMap<>();
		Map<String, Huf6hle> höhlen = new HashMap<>();
		for (Linie linie : lines) {
			if (linie.getCave() != null && aktiv(linie) && linie.getPunkt().isEmpty() && linie.getRefHöhle().isEmpty()
					&& linie.getError() != ErrorTypes.REFERENZ) {
				String schlüssel = linie.getCave_id() + "|" + vonSchlüssel(linie); //$NON-NLS-1$
				hilfslinien.computeIfAbsent(schlüssel, s -> new ArrayList<>()).add(linie);
				höhlen.put(schlüssel, linie.getCave());
			}
		}

		for (Map.Entry<String, List<Linie>> eintrag : hilfslinien.entrySet()) {
			Huf6hle höhle = höhlen.get(eintrag.getKey());
			Linie erste = eintrag.getValue().get(0);
			for (Linie linie : linienDerHöhle(höhle)) {
				if (!aktiv(linie) || linie.getPunkt().isEmpty() || linie.getGang() != erste.getRefGang()
						|| !linie.getPunkt().equals(erste.getRefPunkt()))
					continue;
				double sinA = Math.sin(linie.getQuerAzimut());
				double cosA = Math.cos(linie.getQuerAzimut());
				double sinN = Math.sin(linie.getQuerNeigung());
				double cosN = Math.cos(linie.getQuerNeigung());
				double links = 0;
				double rechts = 0;
				double oben = 0;
				double unten = 0;
				for (Linie hilf : eintrag.getValue()) {
					// wie Ansicht.prepareProfile: quer nach rechts und in der Ebene nach oben
					double quer = hilf.getDx() * cosA - hilf.getDy() * sinA;
					double hoch = -(hilf.getDx() * sinA + hilf.getDy() * cosA) * sinN + hilf.getDz() * cosN;
					rechts = Math.max(rechts, quer);
					links = Math.max(links, -quer);
					oben = Math.max(oben, hoch);
					unten = Math.max(unten, -hoch);
				}
				// rückwärts gemessene Linien tragen links und rechts in Richtung des Zuges
				if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
					double s = links;
					links = rechts;
					rechts = s;
				}
				linie.setLinks(Math.round(links * 100) / 100.0);
				linie.setRechts(Math.round(rechts * 100) / 100.0);
				linie.setOben(Math.round(oben * 100) / 100.0);
				linie.setUnten(Math.round(unten * 100) / 100.0);
			}
		}
	}

	/**
	 * Berechnet die Querschnitte (Lage der Querschnittsebenen, Querschnittslinien und die
	 * Querschnitte am Startpunkt) aller Linien der Höhlen neu.
	 * 
	 * @param caves die Höhlen
	 */
	public void calcQuerschnitte(ObservableList<Huf6hle> caves) {
		for (Huf6hle höhle : caves) {
			querschnitte(höhle, linienDerHöhle(höhle));
		}
	}

	/**
	 * Richtung der Hilfslinien der ausgewählten Stationen im Längsschnitt: die Richtung der
	 * Linie der Station mal dem Kosinus des Winkels zwischen ihr und der Hilfslinie.
	 * 
	 * @param lines die ausgewählten Linien (Messlinien oder Hilfslinien)
	 */
	public void calcRichtungHilfslinien(ObservableList<Linie> lines) {
		for (Linie linie : new ArrayList<>(lines)) {
			if (linie.getCave() == null)
				continue;
			if (!linie.getPunkt().isEmpty()) {
				for (Linie hilf : linienDerHöhle(linie.getCave())) {
					if (hilf.getPunkt().isEmpty() && hilf.getRefGang() == linie.getGang()
							&& hilf.getRefPunkt().equals(linie.getPunkt())) {
						hilf.setRichtung(linie.getRichtung() * Math.cos(linie.getLinieAzimut() - hilf.getLinieAzimut()));
					}
				}
			} else {
				for (Linie station : linienDerHöhle(linie.getCave())) {
					if (!station.getPunkt().isEmpty() && aktiv(station) && station.getGang() == linie.getRefGang()
							&& station.getPunkt().equals(linie.getRefPunkt())) {
						linie.setRichtung(station.getRichtung() * Math.cos(station.getLinieAzimut() - linie.getLinieAzimut()));
						break;
					}
				}
			}
		}
	}

	// die vollständige Berechnung einer Höhle ohne die Anordnung der Höhlen
	private void berechneHöhle(Huf6hle höhle) {
		inBerechnung.add(höhle);
		try {
			berechneLage(höhle);
			verbundeneHöhlen.remove(höhle);
			List<Linie> linien = linienDerHöhle(höhle);
			höhle.setSize(linien.size());

			Map<String, Station> stationen = new HashMap<>();
			List<Station> stationsListe = new ArrayList<>();
			List<Station> feste = new ArrayList<>();
			List<Messung> messungen = new ArrayList<>();
			Map<Linie, Station> hilfsStation = new HashMap<>();
			Map<Linie, double[]> hilfsVektor = new HashMap<>();

			for (Linie linie : linien) {
				linie.setError(null);
				linie.setLinked(null);
				linie.setAusgleich(0.0);
			}

			// Tiefe einer Station ist die Tiefe der ersten Linie, die an ihr endet
			for (Linie linie : linien) {
				if (aktiv(linie) && !linie.getPunkt().isEmpty()) {
					Station station = station(stationen, stationsListe, nachSchlüssel(linie), linie.getNummer());
					if (Double.isNaN(station.tiefe))
						station.tiefe = linie.getTiefe();
				}
			}

			// Festpunkte, Messlinien und Hilfslinien
			for (Linie linie : linien) {
				boolean aktiv = aktiv(linie);
				if (isReferenz(linie)) {
					Station station = station(stationen, stationsListe, nachSchlüssel(linie), linie.getNummer());
					if (aktiv && !station.fest) {
						double[] lage = null;
						if (!linie.getRefHöhle().isEmpty()) {
							lage = fremdeStation(höhle, linie.getRefHöhle(), linie.getRefGang(), linie.getRefPunkt());
							if (lage == null)
								fehler(linie, ErrorTypes.HÖHLE);
						}
						if (lage == null)
							lage = new double[] { linie.getX(), linie.getY(), linie.getZ(), Double.NaN };
						fixiere(höhle, station, lage, feste);
					}
					continue;
				}

				Station von = station(stationen, stationsListe, vonSchlüssel(linie), linie.getRefGang() + "." + linie.getRefPunkt()); //$NON-NLS-1$
				if (aktiv && !linie.getRefHöhle().isEmpty() && !von.fest) {
					double[] lage = fremdeStation(höhle, linie.getRefHöhle(), linie.getRefGang(), linie.getRefPunkt());
					if (lage == null)
						fehler(linie, ErrorTypes.HÖHLE);
					else
						fixiere(höhle, von, lage, feste);
				}

				Gerue4t gerät = findeGerät(linie.getGerät());
				if (aktiv) {
					if (gerät == null)
						fehler(linie, ErrorTypes.GERÄT);
					if (linie.getEbene() != 0 && ebenen.stream().noneMatch(e -> e.getEbene() == linie.getEbene()))
						fehler(linie, ErrorTypes.EBENE);
					if (linie.getVermesser() != 0 && vermesser.stream().noneMatch(v -> v.getVermesser() == linie.getVermesser()))
						fehler(linie, ErrorTypes.VERMESSER);
				}
				double[] v = reduziere(linie, gerät, von.tiefe);
				if (!aktiv) {
					hilfsStation.put(linie, von);
					hilfsVektor.put(linie, v);
				} else if (linie.getPunkt().isEmpty()) {
					hilfsStation.put(linie, von);
					hilfsVektor.put(linie, v);
				} else {
					Station nach = station(stationen, stationsListe, nachSchlüssel(linie), linie.getNummer());
					Messung messung = new Messung(linie, von, nach);
					messung.dx = v[0];
					messung.dy = v[1];
					messung.dz = v[2];
					messung.länge = v[3];
					messungen.add(messung);
					von.messungen.add(messung);
					if (nach != von)
						nach.messungen.add(messung);
				}
			}

			// ohne Festpunkt beginnt die erste Linie im Eingang
			if (feste.isEmpty()) {
				Station erste = !messungen.isEmpty() ? messungen.get(0).von : null;
				for (Linie linie : linien) {
					if (erste == null && aktiv(linie) && hilfsStation.containsKey(linie))
						erste = hilfsStation.get(linie);
				}
				if (erste != null)
					fixiere(höhle, erste, new double[] { 0, 0, 0, Double.NaN }, feste);
			}

			// Messzüge von den Festpunkten aus, die Linien nach ihrer id: ein Ring schließt mit
			// seiner letzten Linie
			List<Messung> baum = new ArrayList<>();
			PriorityQueue<Messung> kandidaten = new PriorityQueue<>(Comparator.comparingLong(m -> m.linie.getId()));
			for (Station fest : feste) {
				kandidaten.addAll(fest.messungen);
				while (!kandidaten.isEmpty()) {
					Messung messung = kandidaten.poll();
					Station andere = messung.von.bekannt ? messung.nach : messung.von;
					if (andere.bekannt)
						continue;
					andere.bekannt = true;
					andere.vorgänger = messung;
					messung.baum = true;
					if (andere == messung.von)
						messung.linie.setLinked(LinkTypes.RÜCKWÄRTS);
					baum.add(messung);
					kandidaten.addAll(andere.messungen);
				}
			}

			List<Messung> netz = new ArrayList<>();
			for (Messung messung : messungen) {
				messung.ax = messung.dx;
				messung.ay = messung.dy;
				messung.az = messung.dz;
				if (messung.von.bekannt)
					netz.add(messung);
				else if (messung.linie.getError() != ErrorTypes.HÖHLE)
					fehler(messung.linie, ErrorTypes.REFERENZ);
			}
			for (Map.Entry<Linie, Station> eintrag : hilfsStation.entrySet()) {
				if (aktiv(eintrag.getKey()) && !eintrag.getValue().bekannt && eintrag.getKey().getError() != ErrorTypes.HÖHLE)
					fehler(eintrag.getKey(), ErrorTypes.REFERENZ);
			}

			// Ringe und Ausgleich
			List<Statistik> zeilen = new ArrayList<>();
			List<Ring> ringe = new ArrayList<>();
			RingAusgleich ausgleich = höhle.getRingAusgleich() == null ? RingAusgleich.KEIN : höhle.getRingAusgleich();
			if (ausgleich == RingAusgleich.RING) {
				ringAusgleich(höhle, netz, zeilen, ringe);
			} else {
				ringeSuchen(höhle, stationsListe, netz, feste, zeilen, ringe);
				if (ausgleich == RingAusgleich.AUTO || ausgleich == RingAusgleich.GEWICHT)
					netzAusgleich(netz, ausgleich == RingAusgleich.GEWICHT);
			}

			// Lage und Längsschnitt der Stationen entlang der Messzüge
			for (Messung messung : baum) {
				double h = Math.sqrt(messung.ax * messung.ax + messung.ay * messung.ay) * messung.linie.getRichtung();
				if (messung.nach.vorgänger == messung) {
					messung.nach.x = messung.von.x + messung.ax;
					messung.nach.y = messung.von.y + messung.ay;
					messung.nach.z = messung.von.z + messung.az;
					messung.nach.l = messung.von.l + h;
				} else {
					messung.von.x = messung.nach.x - messung.ax;
					messung.von.y = messung.nach.y - messung.ay;
					messung.von.z = messung.nach.z - messung.az;
					messung.von.l = messung.nach.l - h;
				}
			}

			// Koordinaten der Linien
			Map<Linie, Messung> messungDerLinie = new HashMap<>();
			for (Messung messung : messungen) {
				messungDerLinie.put(messung.linie, messung);
			}
			for (Linie linie : linien) {
				Messung messung = messungDerLinie.get(linie);
				if (isReferenz(linie)) {
					Station station = stationen.get(nachSchlüssel(linie));
					if (aktiv(linie)) {
						setzeKoordinaten(linie, station.x, station.y, station.z, station.l, station.x, station.y, station.z, station.l);
					} else {
						setzeKoordinaten(linie, linie.getX(), linie.getY(), linie.getZ(), 0, linie.getX(), linie.getY(), linie.getZ(), 0);
					}
				} else if (messung != null && messung.von.bekannt) {
					Station von = messung.von;
					Station nach = messung.nach;
					double h = Math.sqrt(messung.ax * messung.ax + messung.ay * messung.ay) * linie.getRichtung();
					setzeKoordinaten(linie, von.x, von.y, von.z, von.l, nach.x, nach.y, nach.z, messung.baum ? nach.l : von.l + h);
					double fx = nach.x - von.x - messung.dx;
					double fy = nach.y - von.y - messung.dy;
					double fz = nach.z - von.z - messung.dz;
					if (messung.länge > 0)
						linie.setAusgleich(Math.sqrt(fx * fx + fy * fy + fz * fz) / messung.länge);
					linie.setLinieAzimut(Math.atan2(nach.x - von.x, nach.y - von.y));
				} else if (hilfsStation.containsKey(linie) && hilfsStation.get(linie).bekannt) {
					Station von = hilfsStation.get(linie);
					double[] v = hilfsVektor.get(linie);
					double h = Math.sqrt(v[0] * v[0] + v[1] * v[1]) * linie.getRichtung();
					setzeKoordinaten(linie, von.x, von.y, von.z, von.l, von.x + v[0], von.y + v[1], von.z + v[2], von.l + h);
					linie.setLinieAzimut(Math.atan2(v[0], v[1]));
				} else {
					// hängt an keiner Station
					setzeKoordinaten(linie, 0, 0, 0, 0, 0, 0, 0, 0);
				}
			}

			querschnitte(höhle, linien);
			setzeProfil(höhle, linien);
			grenzen(höhle, linien);

			statistik.removeIf(s -> s.getCave_id() == höhle.getCave_id());
			statistik.addAll(zeilen);
			höhle.getRinge().setAll(ringe);
			höhle.setBerechnet(true);
		} finally {
			inBerechnung.remove(höhle);
		}
	}

	// UTM-Lage des Eingangs und Meridiankonvergenz
	private void berechneLage(Huf6hle höhle) {
		if (hatLage(höhle)) {
			koor.setWGS(höhle.getLat(), höhle.getLon());
			koor.setAlt(höhle.getAlt());
			höhle.setZoneLon(koor.getZoneLon());
			höhle.setZoneLat(koor.getZoneLat());
			höhle.setUtmX(koor.getX());
			höhle.setUtmY(koor.getY());
			höhle.setMeridiankonvergenz(koor.getMeridiankonvergenz());
		} else {
			höhle.setUtmX(0.0);
			höhle.setUtmY(0.0);
			höhle.setMeridiankonvergenz(0.0);
		}
	}

	/**
	 * Reduziert die Messwerte einer Linie mit ihrem Gerät: Länge aus den Zählerständen (durch den
	 * Teiler) oder der Länge, mit der Durchhangkorrektur; Azimut und Neigung in Grad oder Gon,
	 * Neigung vom Nullpunkt des Geräts (horizontal, Zenit oder Nadir); Deklination mit ihrer
	 * jährlichen Änderung vom Datum des Geräts zum Datum der Linie; mit Gitternord die
	 * Meridiankonvergenz. Mit einer Tiefe (Tauchvermessung) ergibt die Tiefe der Startstation
	 * die Höhe der Linie.
	 * 
	 * @return dx, dy, dz, 3D-Länge, Azimut und Neigung (Bogenmaß)
	 */
	private double[] reduziere(Linie linie, Gerue4t gerät, double tiefeVon) {
		double länge = linie.getLänge();
		double azimut = linie.getAzimut();
		double neigung = linie.getNeigung();

		if (gerät != null) {
			if (gerät.getTeiler() != 0 && (linie.getStart() != 0 || linie.getEnde() != 0))
				länge = (linie.getEnde() - linie.getStart()) / gerät.getTeiler();
			länge = länge * (1 + gerät.getKorrektur());
			if (gerät.getAzimut() == Winkel.GON)
				azimut = azimut * 0.9;
			if (gerät.getNeigung() == Winkel.GON)
				neigung = neigung * 0.9;
			if (gerät.getVertik() == Vertik.ZENITAL)
				neigung = 90 - neigung;
			else if (gerät.getVertik() == Vertik.NADIRAL)
				neigung = neigung - 90;
			azimut += gerät.getDeklination() + gerät.getÄnderung() * jahre(gerät.getDatum(), linie.getDatum());
		}
		if (ribbon.getNordAusrichtung() == NordAusrichtung.GITTER && linie.getCave() != null)
			azimut -= linie.getCave().getMeridiankonvergenz();

		if (länge < 0 && aktiv(linie) && !linie.getStatus().equalsIgnoreCase("y")) //$NON-NLS-1$
			fehler(linie, ErrorTypes.LÄNGE);

		double a = Math.toRadians(azimut);
		double n = Math.toRadians(neigung);
		double dz = länge * Math.sin(n);
		double h = länge * Math.cos(n);
		if (linie.getTiefe() != 0) {
			if (Double.isNaN(tiefeVon)) {
				if (aktiv(linie))
					fehler(linie, ErrorTypes.TIEFE);
			} else {
				// die Tiefe wächst nach unten
				dz = tiefeVon - linie.getTiefe();
				if (Math.abs(dz) > Math.abs(länge)) {
					if (aktiv(linie) && !linie.getStatus().equalsIgnoreCase("y")) //$NON-NLS-1$
						fehler(linie, ErrorTypes.LÄNGE);
					dz = Math.signum(dz) * Math.abs(länge);
				}
				h = Math.sqrt(länge * länge - dz * dz);
				n = Math.atan2(dz, h);
			}
		}

		linie.setLinieLänge(länge);
		linie.setLinieAzimutOrig(a);
		linie.setLinieNeigungOrig(n);
		return new double[] { h * Math.sin(a), h * Math.cos(a), dz, Math.abs(länge) };
	}

	/**
	 * Setzt Länge, Azimut und Neigung einer Linie so, dass sie im Gerät der Linie den Vektor
	 * ergeben (die Umkehrung von reduziere ohne Zählerstände).
	 */
	private void setzeMesswerte(Linie linie, double[] v) {
		Gerue4t gerät = findeGerät(linie.getGerät());
		double länge = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		double azimut = Math.toDegrees(Math.atan2(v[0], v[1]));
		double neigung = Math.toDegrees(Math.atan2(v[2], Math.sqrt(v[0] * v[0] + v[1] * v[1])));
		if (ribbon.getNordAusrichtung() == NordAusrichtung.GITTER && linie.getCave() != null)
			azimut += linie.getCave().getMeridiankonvergenz();
		if (gerät != null) {
			länge = länge / (1 + gerät.getKorrektur());
			azimut -= gerät.getDeklination() + gerät.getÄnderung() * jahre(gerät.getDatum(), linie.getDatum());
			if (gerät.getVertik() == Vertik.ZENITAL)
				neigung = 90 - neigung;
			else if (gerät.getVertik() == Vertik.NADIRAL)
				neigung = neigung + 90;
		}
		azimut = (azimut % 360 + 360) % 360;
		if (gerät != null && gerät.getAzimut() == Winkel.GON)
			azimut = azimut / 0.9;
		if (gerät != null && gerät.getNeigung() == Winkel.GON)
			neigung = neigung / 0.9;
		linie.setStart(0);
		linie.setEnde(0);
		linie.setLänge(länge);
		linie.setAzimut(azimut);
		linie.setNeigung(neigung);
	}

	// gemessener (reduzierter) Vektor einer berechneten Linie
	private static double[] messVektor(Linie linie) {
		double h = linie.getLinieLänge() * Math.cos(linie.getLinieNeigungOrig());
		return new double[] { h * Math.sin(linie.getLinieAzimutOrig()), h * Math.cos(linie.getLinieAzimutOrig()),
				linie.getLinieLänge() * Math.sin(linie.getLinieNeigungOrig()) };
	}

	// Jahre zwischen zwei Daten, 0 ohne eines der Daten
	private static double jahre(LocalDate von, LocalDate bis) {
		if (von == null || bis == null)
			return 0.0;
		return (bis.toEpochDay() - von.toEpochDay()) / 365.25;
	}

	/**
	 * Die Lage einer Station einer anderen Höhle im Koordinatensystem dieser Höhle (die andere
	 * Höhle wird wenn nötig zuerst berechnet).
	 * 
	 * @return x, y, z und l, oder null, wenn Höhle oder Station nicht gefunden
	 */
	private double[] fremdeStation(Huf6hle höhle, String refHöhle, long gang, String punkt) {
		Huf6hle andere = null;
		for (Huf6hle h : caveList) {
			if (h != höhle && h.getHöhle().trim().equalsIgnoreCase(refHöhle.trim()))
				andere = h;
		}
		for (Huf6hle h : caveList) {
			if (andere == null && h != höhle && h.getName().trim().equalsIgnoreCase(refHöhle.trim()))
				andere = h;
		}
		if (andere == null)
			return null;
		if (!andere.isBerechnet() && !inBerechnung.contains(andere))
			berechneHöhle(andere);

		double[] lage = null;
		for (Linie linie : linienDerHöhle(andere)) {
			if (!aktiv(linie) || linie.getError() == ErrorTypes.REFERENZ || linie.getError() == ErrorTypes.HÖHLE)
				continue;
			if (!linie.getPunkt().isEmpty() && linie.getGang() == gang && linie.getPunkt().equals(punkt)) {
				lage = new double[] { linie.getX(), linie.getY(), linie.getZ(), linie.getL() };
				break;
			}
			if (lage == null && linie.getRefHöhle().isEmpty() && linie.getRefGang() == gang && linie.getRefPunkt().equals(punkt))
				lage = new double[] { linie.getRefX(), linie.getRefY(), linie.getRefZ(), linie.getRefL() };
		}
		if (lage == null)
			return null;

		if (hatLage(höhle) && hatLage(andere)) {
			Koordinaten k = new Koordinaten(höhle.getZoneLon(), höhle.getZoneLat());
			k.setWGS(andere.getLat(), andere.getLon());
			double dx = k.getX() - höhle.getUtmX();
			double dy = k.getY() - höhle.getUtmY();
			if (ribbon.getNordAusrichtung() != NordAusrichtung.GITTER) {
				double sinKonv = Math.sin(Math.toRadians(höhle.getMeridiankonvergenz()));
				double cosKonv = Math.cos(Math.toRadians(höhle.getMeridiankonvergenz()));
				double x = cosKonv * dx + sinKonv * dy;
				dy = -sinKonv * dx + cosKonv * dy;
				dx = x;
			}
			lage[0] += dx;
			lage[1] += dy;
			lage[2] += andere.getAlt() - höhle.getAlt();
		} else if (!hatLage(höhle)) {
			verbundeneHöhlen.put(höhle, andere);
		}
		return lage;
	}

	// legt eine Station fest; ohne Längsschnitt-Wert liegt sie im Längsschnitt quer zum Schnitt
	private void fixiere(Huf6hle höhle, Station station, double[] lage, List<Station> feste) {
		station.x = lage[0];
		station.y = lage[1];
		station.z = lage[2];
		station.l = Double.isNaN(lage[3]) ? schnittKoordinate(höhle, lage[0], lage[1]) : lage[3];
		station.bekannt = true;
		station.fest = true;
		feste.add(station);
	}

	/**
	 * Sucht die Ringe mit DeepFirstSearch: ein Knoten je Station und der Knoten 0, der alle
	 * Festpunkte verbindet (damit ist auch ein Zug zwischen zwei Festpunkten ein Ring). Jeder
	 * Ring ergibt eine Zeile der Statistik mit seinem Schlussfehler.
	 */
	private void ringeSuchen(Huf6hle höhle, List<Station> stationen, List<Messung> netz, List<Station> feste,
			List<Statistik> zeilen, List<Ring> ringe) {
		if (netz.isEmpty())
			return;
		List<Station> knoten = new ArrayList<>();
		knoten.add(null);
		for (Station station : stationen) {
			station.index = -1;
			if (station.bekannt) {
				station.index = knoten.size();
				knoten.add(station);
			}
		}
		if (knoten.size() > DeepFirstSearch.N)
			return;

		DeepFirstSearch.init();
		for (Station station : feste) {
			DeepFirstSearch.addEdge(0, station.index);
		}
		Map<Long, List<Messung>> kanten = new HashMap<>();
		for (Messung messung : netz) {
			if (messung.von == messung.nach)
				continue;
			DeepFirstSearch.addEdge(messung.von.index, messung.nach.index);
			kanten.computeIfAbsent(kantenSchlüssel(messung.von.index, messung.nach.index), k -> new ArrayList<>()).add(messung);
		}
		// die Suche ist so tief rekursiv wie der längste Zug: ein eigener Thread mit großem Stack
		Thread suche = new Thread(null, DeepFirstSearch::start, "DeepFirstSearch", 1L << 26); //$NON-NLS-1$
		suche.start();
		try {
			suche.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}

		// mehrfach gemessene Linien zwischen zwei Stationen schließen je einen Ring
		Map<Long, Integer> schlusslinien = new HashMap<>();
		for (int i = 0; i < DeepFirstSearch.cyclenumber; i++) {
			List<Integer> zyklus = DeepFirstSearch.cycles[i];
			Ring ring = new Ring();
			double[] schluss = new double[3];
			double länge = 0;
			int knotenpunkte = 0;
			for (int j = 0; j < zyklus.size(); j++) {
				int a = zyklus.get(j);
				int b = zyklus.get((j + 1) % zyklus.size());
				if (a == 0 || knoten.get(a).fest || knoten.get(a).messungen.size() != 2)
					knotenpunkte++;
				if (a == 0) {
					schluss[0] += knoten.get(b).x;
					schluss[1] += knoten.get(b).y;
					schluss[2] += knoten.get(b).z;
				} else if (b == 0) {
					schluss[0] -= knoten.get(a).x;
					schluss[1] -= knoten.get(a).y;
					schluss[2] -= knoten.get(a).z;
				} else {
					List<Messung> parallel = kanten.get(kantenSchlüssel(a, b));
					int n = j + 1 == zyklus.size() ? schlusslinien.merge(kantenSchlüssel(a, b), 1, Integer::sum) - 1 : 0;
					Messung messung = parallel.get(Math.min(n, parallel.size() - 1));
					double vorzeichen = messung.von.index == a ? 1 : -1;
					schluss[0] += vorzeichen * messung.dx;
					schluss[1] += vorzeichen * messung.dy;
					schluss[2] += vorzeichen * messung.dz;
					länge += messung.länge;
					ring.getLinien().add(messung.linie.getId());
				}
			}
			// ein Ring über den Knoten 0 ist ein Zug zwischen zwei Festpunkten
			if (zyklus.contains(0))
				knotenpunkte -= 2;
			int erster = zyklus.get(0);
			int letzter = zyklus.get(zyklus.size() - 1) == 0 ? zyklus.get(zyklus.size() - 2) : zyklus.get(zyklus.size() - 1);
			String ringschluss = knoten.get(erster).name + " - " + knoten.get(letzter).name; //$NON-NLS-1$
			ringe.add(ring);
			zeilen.add(statistikZeile(höhle, ringe.size(), ringschluss, Math.max(1, knotenpunkte), länge, schluss));
		}
	}

	private static long kantenSchlüssel(int a, int b) {
		return (long) Math.min(a, b) * DeepFirstSearch.N + Math.max(a, b);
	}

	private static Statistik statistikZeile(Huf6hle höhle, long ring, String ringschluss, long messzüge, double länge, double[] schluss) {
		double delta = Math.sqrt(schluss[0] * schluss[0] + schluss[1] * schluss[1] + schluss[2] * schluss[2]);
		return new Statistik(höhle.getCave_id(), höhle.getTitel(), ring, ringschluss, messzüge, länge,
				länge > 0 ? delta / länge : 0.0, delta, schluss[0], schluss[1], schluss[2]);
	}

	/**
	 * Ausgleich aller Ringe nach der Methode der kleinsten Quadrate: Äste ohne Ring bleiben,
	 * die übrigen Linien bilden Messzüge zwischen Knotenpunkten; deren Lage löst Householder,
	 * und der Schlussfehler jedes Messzugs wird nach den Varianzen (Länge, mit Gewicht durch das
	 * Gewicht der Linie) auf seine Linien verteilt. Mehr unbekannte Knotenpunkte als
	 * Setup.getMaxAusgleich() werden nicht ausgeglichen.
	 */
	private void netzAusgleich(List<Messung> netz, boolean gewicht) {
		Map<Station, Integer> grad = new HashMap<>();
		Set<Messung> kern = new HashSet<>();
		for (Messung messung : netz) {
			double varianz = Math.max(messung.länge, 0.01);
			if (gewicht && messung.linie.getGewicht() > 0)
				varianz = varianz / messung.linie.getGewicht();
			messung.varianz = varianz;
			if (messung.von != messung.nach) {
				kern.add(messung);
				grad.merge(messung.von, 1, Integer::sum);
				grad.merge(messung.nach, 1, Integer::sum);
			}
		}

		// Äste ohne Ring abschneiden
		List<Station> blätter = new ArrayList<>();
		for (Map.Entry<Station, Integer> eintrag : grad.entrySet()) {
			if (eintrag.getValue() == 1 && !eintrag.getKey().fest)
				blätter.add(eintrag.getKey());
		}
		for (int i = 0; i < blätter.size(); i++) {
			Station blatt = blätter.get(i);
			for (Messung messung : blatt.messungen) {
				if (kern.remove(messung)) {
					Station andere = messung.von == blatt ? messung.nach : messung.von;
					grad.merge(blatt, -1, Integer::sum);
					if (grad.merge(andere, -1, Integer::sum) == 1 && !andere.fest)
						blätter.add(andere);
					break;
				}
			}
		}
		if (kern.isEmpty())
			return;

		// Messzüge zwischen den Knotenpunkten
		List<Zug> züge = new ArrayList<>();
		Set<Messung> benutzt = new HashSet<>();
		for (Station station : grad.keySet()) {
			if (grad.get(station) == 0 || !isKnotenpunkt(station, grad))
				continue;
			for (Messung erste : station.messungen) {
				if (!kern.contains(erste) || benutzt.contains(erste))
					continue;
				Zug zug = new Zug(station);
				Station aktuell = station;
				Messung messung = erste;
				while (messung != null) {
					benutzt.add(messung);
					boolean vorwärts = messung.von == aktuell;
					zug.messungen.add(messung);
					zug.vorwärts.add(vorwärts);
					double vorzeichen = vorwärts ? 1 : -1;
					zug.vx += vorzeichen * messung.dx;
					zug.vy += vorzeichen * messung.dy;
					zug.vz += vorzeichen * messung.dz;
					zug.varianz += messung.varianz;
					aktuell = vorwärts ? messung.nach : messung.von;
					zug.ende = aktuell;
					Messung nächste = null;
					if (!isKnotenpunkt(aktuell, grad)) {
						for (Messung m : aktuell.messungen) {
							if (kern.contains(m) && !benutzt.contains(m))
								nächste = m;
						}
					}
					messung = nächste;
				}
				züge.add(zug);
			}
		}

		// Lage der unbekannten Knotenpunkte
		Map<Station, Integer> spalte = new HashMap<>();
		for (Station station : grad.keySet()) {
			if (grad.get(station) > 0 && isKnotenpunkt(station, grad) && !station.fest)
				spalte.put(station, spalte.size());
		}
		int n = spalte.size();
		if (n > setup.getMaxAusgleich())
			return;
		if (n > 0) {
			List<Zug> beobachtungen = new ArrayList<>();
			for (Zug zug : züge) {
				if (zug.start != zug.ende)
					beobachtungen.add(zug);
			}
			int m = beobachtungen.size();
			double[][] matrix = new double[Math.max(m, 1)][n];
			double[][] b = new double[3][Math.max(m, n)];
			for (int i = 0; i < m; i++) {
				Zug zug = beobachtungen.get(i);
				double s = 1 / Math.sqrt(zug.varianz);
				double[] v = { zug.vx, zug.vy, zug.vz };
				double[] start = { zug.start.x, zug.start.y, zug.start.z };
				double[] ende = { zug.ende.x, zug.ende.y, zug.ende.z };
				if (spalte.containsKey(zug.ende))
					matrix[i][spalte.get(zug.ende)] += s;
				if (spalte.containsKey(zug.start))
					matrix[i][spalte.get(zug.start)] -= s;
				for (int k = 0; k < 3; k++) {
					b[k][i] = s * (v[k] + (zug.start.fest ? start[k] : 0) - (zug.ende.fest ? ende[k] : 0));
				}
			}
			for (int k = 0; k < 3; k++) {
				double[][] kopie = new double[matrix.length][];
				for (int i = 0; i < matrix.length; i++) {
					kopie[i] = matrix[i].clone();
				}
				if (Householder.householder(m, n, kopie, b[k]) != 0)
					return;
			}
			for (Map.Entry<Station, Integer> eintrag : spalte.entrySet()) {
				eintrag.getKey().x = b[0][eintrag.getValue()];
				eintrag.getKey().y = b[1][eintrag.getValue()];
				eintrag.getKey().z = b[2][eintrag.getValue()];
			}
		}

		// Schlussfehler der Messzüge auf ihre Linien verteilen
		for (Zug zug : züge) {
			double cx = zug.ende.x - zug.start.x - zug.vx;
			double cy = zug.ende.y - zug.start.y - zug.vy;
			double cz = zug.ende.z - zug.start.z - zug.vz;
			for (int i = 0; i < zug.messungen.size(); i++) {
				Messung messung = zug.messungen.get(i);
				double anteil = messung.varianz / zug.varianz * (zug.vorwärts.get(i) ? 1 : -1);
				messung.ax = messung.dx + cx * anteil;
				messung.ay = messung.dy + cy * anteil;
				messung.az = messung.dz + cz * anteil;
			}
		}
	}

	// Knotenpunkt des Ausgleichs: fest oder nicht genau zwei Linien im Kern
	private static boolean isKnotenpunkt(Station station, Map<Station, Integer> grad) {
		return station.fest || grad.getOrDefault(station, 0) != 2;
	}

	/**
	 * Ausgleich der Ringe, die die Spalte Ring der Linien festlegt: die Linien eines Rings
	 * bilden einen geschlossenen Zug oder einen Zug zwischen zwei Festpunkten, dessen
	 * Schlussfehler nach den Längen verteilt wird; sonst ist der Ring fehlerhaft.
	 */
	private void ringAusgleich(Huf6hle höhle, List<Messung> netz, List<Statistik> zeilen, List<Ring> ringe) {
		Map<Long, List<Messung>> nachRing = new HashMap<>();
		for (Messung messung : netz) {
			if (messung.linie.getRing() != 0)
				nachRing.computeIfAbsent(messung.linie.getRing(), r -> new ArrayList<>()).add(messung);
		}
		Map<Station, Integer> netzGrad = new HashMap<>();
		for (Messung messung : netz) {
			netzGrad.merge(messung.von, 1, Integer::sum);
			netzGrad.merge(messung.nach, 1, Integer::sum);
		}
		List<Long> nummern = new ArrayList<>(nachRing.keySet());
		nummern.sort(null);

		for (long nummer : nummern) {
			List<Messung> ringMessungen = nachRing.get(nummer);
			Map<Station, Integer> grad = new HashMap<>();
			for (Messung messung : ringMessungen) {
				grad.merge(messung.von, 1, Integer::sum);
				grad.merge(messung.nach, 1, Integer::sum);
			}
			List<Station> enden = new ArrayList<>();
			boolean gültig = true;
			for (Map.Entry<Station, Integer> eintrag : grad.entrySet()) {
				if (eintrag.getValue() == 1)
					enden.add(eintrag.getKey());
				else if (eintrag.getValue() != 2)
					gültig = false;
			}
			boolean geschlossen = enden.isEmpty();
			if (!geschlossen && (enden.size() != 2 || !enden.get(0).fest || !enden.get(1).fest))
				gültig = false;

			// den Ring entlang laufen
			List<Messung> folge = new ArrayList<>();
			List<Boolean> vorwärts = new ArrayList<>();
			Station start = geschlossen ? ringMessungen.get(0).von : enden.isEmpty() ? null : enden.get(0);
			Station aktuell = start;
			while (gültig) {
				Messung nächste = null;
				for (Messung messung : ringMessungen) {
					if (!folge.contains(messung) && (messung.von == aktuell || messung.nach == aktuell)) {
						nächste = messung;
						break;
					}
				}
				if (nächste == null)
					break;
				folge.add(nächste);
				vorwärts.add(nächste.von == aktuell);
				aktuell = nächste.von == aktuell ? nächste.nach : nächste.von;
			}
			if (!gültig || folge.size() != ringMessungen.size()) {
				for (Messung messung : ringMessungen) {
					fehler(messung.linie, ErrorTypes.RING);
				}
				continue;
			}

			double[] schluss = new double[3];
			double länge = 0;
			int knotenpunkte = 0;
			Ring ring = new Ring();
			for (int i = 0; i < folge.size(); i++) {
				Messung messung = folge.get(i);
				double vorzeichen = vorwärts.get(i) ? 1 : -1;
				schluss[0] += vorzeichen * messung.dx;
				schluss[1] += vorzeichen * messung.dy;
				schluss[2] += vorzeichen * messung.dz;
				länge += messung.länge;
				ring.getLinien().add(messung.linie.getId());
				Station von = vorwärts.get(i) ? messung.von : messung.nach;
				if (von.fest || netzGrad.getOrDefault(von, 0) != 2)
					knotenpunkte++;
			}
			if (!geschlossen) {
				schluss[0] -= aktuell.x - start.x;
				schluss[1] -= aktuell.y - start.y;
				schluss[2] -= aktuell.z - start.z;
			}
			for (int i = 0; i < folge.size(); i++) {
				Messung messung = folge.get(i);
				double anteil = (länge > 0 ? messung.länge / länge : 1.0 / folge.size()) * (vorwärts.get(i) ? 1 : -1);
				messung.ax = messung.dx - schluss[0] * anteil;
				messung.ay = messung.dy - schluss[1] * anteil;
				messung.az = messung.dz - schluss[2] * anteil;
			}
			String ringschluss = geschlossen ? start.name : start.name + " - " + aktuell.name; //$NON-NLS-1$
			ringe.add(ring);
			zeilen.add(statistikZeile(höhle, nummer, ringschluss, Math.max(1, knotenpunkte), länge, schluss));
		}
	}

	/**
	 * Querschnitte der Linien einer Höhle: die Querschnittsebene am Ziel- und am Startpunkt (nach
	 * der Spalte Querschnitt der Linie, 1 rechter Winkel, 2 spitzer Winkel, 3 Winkelhalbierende,
	 * sonst nach den Grenzwinkeln des Setups), die Querschnittslinien am Zielpunkt, der
	 * Querschnitt am Startpunkt aus der Linie, die dort endet, und die Deckel der Volumen.
	 */
	private void querschnitte(Huf6hle höhle, List<Linie> linien) {
		Map<String, List<Linie>> anStation = new HashMap<>();
		Map<String, Linie> referenzen = new HashMap<>();
		List<Linie> messlinien = new ArrayList<>();
		for (Linie linie : linien) {
			linie.setQuerLinks(null);
			linie.setQuerRechts(null);
			linie.setQuerOben(null);
			linie.setQuerUnten(null);
			linie.setFrontCap(false);
			linie.setEndCap(false);
			if (!aktiv(linie) || linie.getError() == ErrorTypes.REFERENZ || linie.getError() == ErrorTypes.HÖHLE
					&& !isReferenz(linie) || linie.getPunkt().isEmpty())
				continue;
			if (isReferenz(linie)) {
				referenzen.putIfAbsent(nachSchlüssel(linie), linie);
				continue;
			}
			messlinien.add(linie);
			anStation.computeIfAbsent(vonSchlüssel(linie), s -> new ArrayList<>()).add(linie);
			anStation.computeIfAbsent(nachSchlüssel(linie), s -> new ArrayList<>()).add(linie);
		}

		for (Linie linie : messlinien) {
			double[] u = richtung(linie);
			String von = vonSchlüssel(linie);
			String nach = nachSchlüssel(linie);

			// Zielpunkt: die Linie, die am geradesten weiterführt
			double[] weiter = null;
			int anzahl = 0;
			for (Linie andere : anStation.get(nach)) {
				if (andere == linie)
					continue;
				anzahl++;
				double[] w = richtung(andere);
				if (!vonSchlüssel(andere).equals(nach))
					w = new double[] { -w[0], -w[1], -w[2] };
				if (weiter == null || skalar(u, w) > skalar(u, weiter))
					weiter = w;
			}
			if (anzahl >= 2 && weiter != null && winkel(u, weiter) > setup.getGrenzwinkelAbzweig())
				weiter = null;
			double[] normale = normale(u, weiter, linie.getQuerschnitt());
			linie.setQuerAzimut(azimut(normale, linie));
			linie.setQuerNeigung(neigung(normale));
			linie.setEndCap(weiter == null);

			// Startpunkt: die Linie, die am geradesten hierher führt
			double[] ein = null;
			Linie einLinie = null;
			anzahl = 0;
			for (Linie andere : anStation.getOrDefault(von, new ArrayList<>())) {
				if (andere == linie)
					continue;
				anzahl++;
				double[] w = richtung(andere);
				if (!nachSchlüssel(andere).equals(von))
					w = new double[] { -w[0], -w[1], -w[2] };
				if (ein == null || skalar(w, u) > skalar(ein, u)) {
					ein = w;
					einLinie = andere;
				}
			}
			if (anzahl >= 2 && ein != null && winkel(ein, u) > setup.getGrenzwinkelAbzweig()) {
				ein = null;
				einLinie = null;
			}
			long typ = einLinie != null && nachSchlüssel(einLinie).equals(von) ? einLinie.getQuerschnitt() : linie.getQuerschnitt();
			double[] refNormale = ein == null ? u : normale(ein, u, typ);
			if (skalar(refNormale, u) < 0)
				refNormale = new double[] { -refNormale[0], -refNormale[1], -refNormale[2] };
			linie.setQuerRefAzimut(azimut(refNormale, linie));
			linie.setQuerRefNeigung(neigung(refNormale));
			linie.setFrontCap(ein == null);

			// Querschnitt am Startpunkt aus der Linie, die dort endet
			Linie träger = einLinie != null && nachSchlüssel(einLinie).equals(von) ? einLinie : null;
			for (Linie andere : anStation.getOrDefault(von, new ArrayList<>())) {
				if (träger == null && andere != linie && nachSchlüssel(andere).equals(von))
					träger = andere;
			}
			if (träger == null)
				träger = referenzen.get(von);
			linie.setRefLinks(träger == null ? 0.0 : träger.getLinks());
			linie.setRefRechts(träger == null ? 0.0 : träger.getRechts());
			linie.setRefOben(träger == null ? 0.0 : träger.getOben());
			linie.setRefUnten(träger == null ? 0.0 : träger.getUnten());

			linie.setQuerRichtung(Math.signum(linie.getRichtung()) * linie.getQuerNeigung());
			linie.setQuerRefRichtung(Math.signum(linie.getRichtung()) * linie.getQuerRefNeigung());
			querLinien(höhle, linie);
		}

		// Festpunkte: quer zur ersten Linie, die an der Station beginnt, sonst die dort endet
		for (Linie linie : referenzen.values()) {
			double[] u = null;
			for (Linie andere : anStation.getOrDefault(nachSchlüssel(linie), new ArrayList<>())) {
				if (vonSchlüssel(andere).equals(nachSchlüssel(linie))) {
					u = richtung(andere);
					break;
				}
				if (u == null)
					u = richtung(andere);
			}
			if (u == null)
				u = new double[] { 0, 1, 0 };
			linie.setQuerAzimut(azimut(u, linie));
			linie.setQuerNeigung(neigung(u));
			linie.setQuerRefAzimut(linie.getQuerAzimut());
			linie.setQuerRefNeigung(linie.getQuerNeigung());
			linie.setQuerRichtung(0.0);
			linie.setQuerRefRichtung(0.0);
			linie.setRefLinks(linie.getLinks());
			linie.setRefRechts(linie.getRechts());
			linie.setRefOben(linie.getOben());
			linie.setRefUnten(linie.getUnten());
			linie.setFrontCap(true);
			linie.setEndCap(true);
			querLinien(höhle, linie);
		}
	}

	// Querschnittslinien am Zielpunkt; rückwärts gemessene Linien tragen links und rechts in
	// Richtung des Zuges
	private void querLinien(Huf6hle höhle, Linie linie) {
		double links = linie.getLinked() == LinkTypes.RÜCKWÄRTS ? linie.getRechts() : linie.getLinks();
		double rechts = linie.getLinked() == LinkTypes.RÜCKWÄRTS ? linie.getLinks() : linie.getRechts();
		double sinA = Math.sin(linie.getQuerAzimut());
		double cosA = Math.cos(linie.getQuerAzimut());
		double sinN = Math.sin(linie.getQuerNeigung());
		double cosN = Math.cos(linie.getQuerNeigung());
		// nach rechts waagrecht, nach oben in der Querschnittsebene
		double[] r = { cosA, -sinA, 0 };
		double[] o = { -sinA * sinN, -cosA * sinN, cosN };
		double sinR = Math.sin(linie.getQuerRichtung());
		if (links != 0)
			linie.setQuerLinks(querLinie(höhle, linie, r, -links, 0));
		if (rechts != 0)
			linie.setQuerRechts(querLinie(höhle, linie, r, rechts, 0));
		if (linie.getOben() != 0)
			linie.setQuerOben(querLinie(höhle, linie, o, linie.getOben(), -linie.getOben() * sinR));
		if (linie.getUnten() != 0)
			linie.setQuerUnten(querLinie(höhle, linie, o, -linie.getUnten(), linie.getUnten() * sinR));
	}

	private Linie querLinie(Huf6hle höhle, Linie linie, double[] richtung, double weite, double dl) {
		double x = linie.getX() + richtung[0] * weite;
		double y = linie.getY() + richtung[1] * weite;
		double z = linie.getZ() + richtung[2] * weite;
		Linie quer = new Linie(linie.getX(), linie.getY(), linie.getZ(), linie.getL(),
				profilKoordinate(höhle, linie.getX(), linie.getY()), x, y, z, linie.getL() + dl, profilKoordinate(höhle, x, y));
		quer.setCave(höhle);
		quer.setCave_id(höhle.getCave_id());
		quer.setRefGang(linie.getGang());
		quer.setRefPunkt(linie.getPunkt());
		return quer;
	}

	/**
	 * Normale der Querschnittsebene zwischen der ankommenden Linie u und der weiterführenden w:
	 * rechter Winkel zu u, Winkelhalbierende oder (spitzer Winkel) quer zur Winkelhalbierenden.
	 */
	private double[] normale(double[] u, double[] w, long querschnitt) {
		QuerschnittTypes typ;
		if (w == null) {
			typ = QuerschnittTypes.RECHTER_WINKEL;
		} else if (querschnitt >= 1 && querschnitt <= QuerschnittTypes.values().length) {
			typ = QuerschnittTypes.values()[(int) querschnitt - 1];
		} else if (setup.isQuerschnitteSenkrecht()) {
			typ = QuerschnittTypes.RECHTER_WINKEL;
		} else if (180 - winkel(u, w) < setup.getGrenzwinkelSpitzerWinkel()) {
			typ = QuerschnittTypes.SPITZER_WINKEL;
		} else {
			typ = QuerschnittTypes.WINKEL_HALBIEREND;
		}

		double[] n;
		switch (typ) {
		case WINKEL_HALBIEREND:
			n = new double[] { u[0] + w[0], u[1] + w[1], u[2] + w[2] };
			break;
		case SPITZER_WINKEL:
			n = new double[] { u[0] - w[0], u[1] - w[1], u[2] - w[2] };
			break;
		default:
			n = u.clone();
			break;
		}
		double betrag = Math.sqrt(skalar(n, n));
		if (betrag < 1e-9)
			return u.clone();
		return new double[] { n[0] / betrag, n[1] / betrag, n[2] / betrag };
	}

	// Azimut (Bogenmaß) der Normale; eine senkrechte Normale nimmt den Azimut der Linie
	private static double azimut(double[] n, Linie linie) {
		if (Math.abs(n[0]) < 1e-9 && Math.abs(n[1]) < 1e-9)
			return linie.getLinieAzimut();
		return Math.atan2(n[0], n[1]);
	}

	// Neigung (Bogenmaß) der Querschnittsebene: bis zum Grenzwinkel senkrecht steht sie senkrecht
	private double neigung(double[] n) {
		double neigung = Math.asin(Math.max(-1, Math.min(1, n[2])));
		if (Math.abs(Math.toDegrees(neigung)) <= setup.getGrenzwinkelSenkrecht())
			return 0.0;
		return neigung;
	}

	// Einheitsvektor der berechneten Linie (ohne Länge aus den Messwerten)
	private static double[] richtung(Linie linie) {
		double[] v = { linie.getDx(), linie.getDy(), linie.getDz() };
		double betrag = Math.sqrt(skalar(v, v));
		if (betrag < 1e-9) {
			double h = Math.cos(linie.getLinieNeigungOrig());
			return new double[] { h * Math.sin(linie.getLinieAzimutOrig()), h * Math.cos(linie.getLinieAzimutOrig()),
					Math.sin(linie.getLinieNeigungOrig()) };
		}
		return new double[] { v[0] / betrag, v[1] / betrag, v[2] / betrag };
	}

	private static double skalar(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	// Winkel (Grad) zwischen zwei Richtungen im Grundriss, bei senkrechten Richtungen im Raum
	private static double winkel(double[] a, double[] b) {
		double ha = Math.sqrt(a[0] * a[0] + a[1] * a[1]);
		double hb = Math.sqrt(b[0] * b[0] + b[1] * b[1]);
		double cos = ha < 1e-9 || hb < 1e-9 ? skalar(a, b) : (a[0] * b[0] + a[1] * b[1]) / (ha * hb);
		return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
	}

	// Profil-Koordinaten der Linien und ihrer Querschnittslinien
	private void setzeProfil(Huf6hle höhle, List<Linie> linien) {
		for (Linie linie : linien) {
			linie.setRefP(profilKoordinate(höhle, linie.getRefX(), linie.getRefY()));
			linie.setP(profilKoordinate(höhle, linie.getX(), linie.getY()));
			for (Linie quer : new Linie[] { linie.getQuerLinks(), linie.getQuerRechts(), linie.getQuerOben(), linie.getQuerUnten() }) {
				if (quer != null) {
					quer.setRefP(profilKoordinate(höhle, quer.getRefX(), quer.getRefY()));
					quer.setP(profilKoordinate(höhle, quer.getX(), quer.getY()));
				}
			}
		}
	}

	// Koordinate im Profil mit dem Winkel profilg (Grad), wie Ansicht.calcQuader
	private static double profilKoordinate(Huf6hle höhle, double x, double y) {
		double alpha = Math.toRadians(höhle.getProfilg());
		return x * Math.cos(alpha) - y * Math.sin(alpha);
	}

	// Koordinate quer zum Schnitt (schnittg, Grad): Längsschnitt-Wert eines weiteren Festpunkts
	private static double schnittKoordinate(Huf6hle höhle, double x, double y) {
		double sigma = Math.toRadians(höhle.getSchnittg());
		return x * Math.cos(sigma) - y * Math.sin(sigma);
	}

	/**
	 * Grenzen, Summen, Daten und Hülle der gezeichneten Linien einer Höhle (ohne deaktivierte
	 * Linien und Linien ohne Station).
	 */
	private void grenzen(Huf6hle höhle, List<Linie> linien) {
		Set<Linie> gezeichnet = new HashSet<>();
		for (Linie linie : filteredDrawData) {
			if (linie.getCave() == höhle)
				gezeichnet.add(linie);
		}

		double[] min = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
		double[] max = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		double gesamtlänge = 0;
		double horizontallänge = 0;
		double maxAusgleich = 0;
		long messlinien = 0;
		long hilfslinien = 0;
		LocalDate minDatum = null;
		LocalDate maxDatum = null;
		boolean gefunden = false;
		höhle.getHülle().clear();

		for (Linie linie : linien) {
			if (!gezeichnet.contains(linie) || !aktiv(linie) || linie.getError() == ErrorTypes.REFERENZ
					|| linie.getError() == ErrorTypes.HÖHLE && !isReferenz(linie))
				continue;
			gefunden = true;
			double[][] punkte = { { linie.getRefX(), linie.getRefY(), linie.getRefZ(), linie.getRefL(), linie.getRefP() },
					{ linie.getX(), linie.getY(), linie.getZ(), linie.getL(), linie.getP() } };
			for (double[] punkt : punkte) {
				for (int i = 0; i < 5; i++) {
					min[i] = Math.min(min[i], punkt[i]);
					max[i] = Math.max(max[i], punkt[i]);
				}
				höhle.getHülle().add(punkt[0], punkt[1]);
			}
			if (linie.getPunkt().isEmpty()) {
				hilfslinien++;
				if (linie.getStatus().equalsIgnoreCase("y")) { //$NON-NLS-1$
					gesamtlänge += linie.getLinieLänge();
					horizontallänge += linie.getLinieLänge() * Math.cos(linie.getLinieNeigungOrig());
				}
			} else if (!isReferenz(linie)) {
				messlinien++;
				gesamtlänge += linie.getLinieLänge();
				horizontallänge += linie.getLinieLänge() * Math.cos(linie.getLinieNeigungOrig());
				maxAusgleich = Math.max(maxAusgleich, linie.getAusgleich());
			}
			if (linie.getDatum() != null) {
				if (minDatum == null || linie.getDatum().isBefore(minDatum))
					minDatum = linie.getDatum();
				if (maxDatum == null || linie.getDatum().isAfter(maxDatum))
					maxDatum = linie.getDatum();
			}
		}
		if (!gefunden) {
			min = new double[5];
			max = new double[5];
		}
		höhle.getHülle().calcConvexHull();

		höhle.setMinx(min[0]);
		höhle.setMiny(min[1]);
		höhle.setMinz(min[2]);
		höhle.setMinl(min[3]);
		höhle.setMinp(min[4]);
		höhle.setMaxx(max[0]);
		höhle.setMaxy(max[1]);
		höhle.setMaxz(max[2]);
		höhle.setMaxl(max[3]);
		höhle.setMaxp(max[4]);
		höhle.setGesamtlänge(gesamtlänge);
		höhle.setHorizontallänge(horizontallänge);
		höhle.setMesslinien(messlinien);
		höhle.setHilfslinien(hilfslinien);
		höhle.setMaxAusgleich(maxAusgleich);
		höhle.setMinDatum(minDatum);
		höhle.setMaxDatum(maxDatum);
		höhle.setLineFound(gefunden);
	}

	// die Linien einer Höhle nach id
	private List<Linie> linienDerHöhle(Huf6hle höhle) {
		List<Linie> linien = new ArrayList<>();
		for (Linie linie : sortedCaveData) {
			if (linie.getCave() == höhle)
				linien.add(linie);
		}
		return linien;
	}

	private static void setzeKoordinaten(Linie linie, double refX, double refY, double refZ, double refL, double x, double y,
			double z, double l) {
		linie.setRefX(refX);
		linie.setRefY(refY);
		linie.setRefZ(refZ);
		linie.setRefL(refL);
		linie.setX(x);
		linie.setY(y);
		linie.setZ(z);
		linie.setL(l);
	}

	private static Station station(Map<String, Station> stationen, List<Station> liste, String schlüssel, String name) {
		Station station = stationen.get(schlüssel);
		if (station == null) {
			station = new Station(name);
			stationen.put(schlüssel, station);
			liste.add(station);
		}
		return station;
	}

	// Schlüssel der Startstation; eine Station einer anderen Höhle (RefHöhle) ist eine eigene
	private static String vonSchlüssel(Linie linie) {
		if (!linie.getRefHöhle().isEmpty() && !isReferenz(linie))
			return "@" + linie.getRefHöhle() + ":" + linie.getRefGang() + "." + linie.getRefPunkt(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return linie.getRefGang() + "." + linie.getRefPunkt(); //$NON-NLS-1$
	}

	private static String nachSchlüssel(Linie linie) {
		return linie.getGang() + "." + linie.getPunkt(); //$NON-NLS-1$
	}

	// Station einer Linie über alle Höhlen für calcWeg
	private String wegSchlüssel(Linie linie, boolean von) {
		Huf6hle höhle = linie.getCave();
		long gang = von ? linie.getRefGang() : linie.getGang();
		String punkt = von ? linie.getRefPunkt() : linie.getPunkt();
		if (von && !linie.getRefHöhle().isEmpty()) {
			for (Huf6hle h : caveList) {
				if (h != linie.getCave() && (h.getHöhle().trim().equalsIgnoreCase(linie.getRefHöhle().trim())
						|| h.getName().trim().equalsIgnoreCase(linie.getRefHöhle().trim())))
					höhle = h;
			}
		}
		return (höhle == null ? "" : höhle.getCave_id()) + "|" + gang + "." + punkt; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static Knoten knoten(Graph graph, Map<String, Knoten> knoten, String schlüssel) {
		Knoten k = knoten.get(schlüssel);
		if (k == null) {
			k = new Knoten(knoten.size());
			knoten.put(schlüssel, k);
			graph.addKnoten(k);
		}
		return k;
	}

	// die Stationen eines Zugs ohne Abzweigung von einem Ende zum anderen
	private static List<String> laufeZug(String start, String ende, Map<String, Set<String>> nachbarn) {
		List<String> weg = new ArrayList<>();
		String vorher = null;
		String aktuell = start;
		while (aktuell != null) {
			weg.add(aktuell);
			String nächste = null;
			for (String n : nachbarn.get(aktuell)) {
				if (!n.equals(vorher))
					nächste = n;
			}
			vorher = aktuell;
			aktuell = aktuell.equals(ende) ? null : nächste;
		}
		return weg;
	}

	// Gang und Punkt gleich: Referenzlinie, die eine Station festlegt
	private static boolean isReferenz(Linie linie) {
		return !linie.getPunkt().isEmpty() && linie.getGang() == linie.getRefGang() && linie.getPunkt().equals(linie.getRefPunkt());
	}

	private static boolean aktiv(Linie linie) {
		return !linie.getStatus().equalsIgnoreCase("x"); //$NON-NLS-1$
	}

	private static boolean hatLage(Huf6hle höhle) {
		return höhle.getLat() != 0 || höhle.getLon() != 0;
	}

	private Gerue4t findeGerät(long gerät) {
		for (Gerue4t g : geräte) {
			if (g.getGerät() == gerät)
				return g;
		}
		return null;
	}

	// der schwerste Fehler einer Linie bleibt (Reihenfolge von ErrorTypes)
	private static void fehler(Linie linie, ErrorTypes typ) {
		if (linie.getError() == null || typ.ordinal() < linie.getError().ordinal())
			linie.setError(typ);
	}

	// Import und Export

	/**
	 * Liest eine Tabelle: Tabulator-getrennt, die erste Zeile ist der Kopf, die Spalten folgen
	 * Tabelle (die Umkehrung von exportTabelle). Höhlen werden nach ihrem Namen (Spalte Höhle)
	 * gesucht und, wo keine ist, mit der UTM-Zone des Setups angelegt; die Linien kommen ans Ende
	 * ihrer Höhle. Im Excel-Abgleich (./BrataTor.txt) ersetzen sie die Linien der Höhlen der
	 * Tabelle. Kann die Datei nicht gelesen werden, bleibt alles, wie es war, und eine Meldung wird
	 * gezeigt.
	 * 
	 * @param file  die Tabelle (*.txt)
	 * @param excel true beim Excel-Abgleich
	 */
	public void importTabelle(File file, boolean excel) {
		List<Linie> linien = new ArrayList<>();
		try {
			byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
			String text;
			try {
				text = java.nio.charset.StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString();
			} catch (java.nio.charset.CharacterCodingException e) {
				// von Excel als ANSI-Text gespeichert
				text = new String(bytes, java.nio.charset.Charset.forName("windows-1252")); //$NON-NLS-1$
			}
			String[] zeilen = text.replace("\uFEFF", "").split("\r\n|\r|\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			java.time.format.DateTimeFormatter datum = java.time.format.DateTimeFormatter.ofPattern(DatumFormat.getDateFormatRead());
			for (int i = 1; i < zeilen.length; i++) {
				if (!zeilen[i].trim().isEmpty())
					linien.add(leseTabelle(zeilen[i].split("\t", -1), datum)); //$NON-NLS-1$
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			zeigeFehler(Messages.getString(excel ? "RibbonController.ExcelLaden" : "RibbonController.ImportTabelle"), //$NON-NLS-1$ //$NON-NLS-2$
					String.format(Messages.getString("DataModel.DateiLaden"), file.getName())); //$NON-NLS-1$
			return;
		}

		Map<String, Huf6hle> höhlen = new HashMap<>();
		for (Huf6hle höhle : caveList) {
			höhlen.putIfAbsent(höhle.getHöhle(), höhle);
		}
		if (excel) {
			Set<Huf6hle> ersetzt = new HashSet<>();
			for (Linie linie : linien) {
				if (höhlen.containsKey(linie.getHöhle()))
					ersetzt.add(höhlen.get(linie.getHöhle()));
			}
			caveData.removeIf(linie -> ersetzt.contains(linie.getCave()));
			for (Huf6hle höhle : ersetzt) {
				höhle.setSize(0);
			}
		}
		// nächste id jeder Höhle
		Map<Huf6hle, Long> ids = new HashMap<>();
		for (Linie linie : caveData) {
			if (linie.getCave() != null)
				ids.merge(linie.getCave(), linie.getId() + 1, Math::max);
		}
		for (Linie linie : linien) {
			Huf6hle höhle = höhlen.get(linie.getHöhle());
			if (höhle == null) {
				höhle = newCave(FXCollections.observableArrayList());
				höhle.setHöhle(linie.getHöhle());
				höhle.setName(linie.getHöhle());
				höhle.setZoneLon(setup.getZoneLon());
				höhle.setZoneLat(setup.getZoneLat());
				höhlen.put(linie.getHöhle(), höhle);
			}
			long id = ids.getOrDefault(höhle, 0L);
			ids.put(höhle, id + 1);
			linie.setId(id);
			linie.setCave(höhle);
			linie.setCave_id(höhle.getCave_id());
			höhle.setSize(höhle.getSize() + 1);
		}
		caveData.addAll(linien);
	}

	// eine Zeile der Tabelle; fehlende Zellen sind leer, leere Zahlen 0
	private static Linie leseTabelle(String[] zellen, java.time.format.DateTimeFormatter datum) {
		Linie linie = new Linie();
		for (de.bratator.enums.Tabelle spalte : de.bratator.enums.Tabelle.values()) {
			String wert = spalte.ordinal() < zellen.length ? zellen[spalte.ordinal()].trim() : ""; //$NON-NLS-1$
			// von Excel in Anführungszeichen gesetzter Text
			if (wert.length() >= 2 && wert.startsWith("\"") && wert.endsWith("\"")) //$NON-NLS-1$ //$NON-NLS-2$
				wert = wert.substring(1, wert.length() - 1).replace("\"\"", "\""); //$NON-NLS-1$ //$NON-NLS-2$
			switch (spalte) {
			case HÖHLE: linie.setHöhle(wert); break;
			case REFHÖHLE: linie.setRefHöhle(wert); break;
			case REFGANG: linie.setRefGang(Math.round(zahl(wert))); break;
			case REFPUNKT: linie.setRefPunkt(wert); break;
			case GANG: linie.setGang(Math.round(zahl(wert))); break;
			case PUNKT: linie.setPunkt(wert); break;
			case START: linie.setStart(Math.round(zahl(wert))); break;
			case ENDE: linie.setEnde(Math.round(zahl(wert))); break;
			case LÄNGE: linie.setLänge(zahl(wert)); break;
			case AZIMUT: linie.setAzimut(zahl(wert)); break;
			case NEIGUNG: linie.setNeigung(zahl(wert)); break;
			case TIEFE: linie.setTiefe(zahl(wert)); break;
			case QUERSCHNITT: linie.setQuerschnitt(Math.round(zahl(wert))); break;
			case LINKS: linie.setLinks(zahl(wert)); break;
			case RECHTS: linie.setRechts(zahl(wert)); break;
			case OBEN: linie.setOben(zahl(wert)); break;
			case UNTEN: linie.setUnten(zahl(wert)); break;
			case PROFIL: linie.setProfil(Math.round(zahl(wert))); break;
			case PROFILX: linie.setProfilX(zahl(wert)); break;
			case PROFILY: linie.setProfilY(zahl(wert)); break;
			case GERÄTE: linie.setGerät(Math.round(zahl(wert))); break;
			case RICHTUNG: linie.setRichtung(zahl(wert)); break;
			case GEWICHT: linie.setGewicht(zahl(wert)); break;
			case RING: linie.setRing(Math.round(zahl(wert))); break;
			case FARBE: linie.setFarbe(Math.round(zahl(wert))); break;
			case EBENE: linie.setEbene(Math.round(zahl(wert))); break;
			case DATUM: linie.setDatum(wert.isEmpty() ? null : java.time.LocalDate.parse(wert, datum)); break;
			case VERMESSER: linie.setVermesser(Math.round(zahl(wert))); break;
			case BEZEICHNUNG: linie.setBezeichnung(wert); break;
			case INFO: linie.setInfo(wert); break;
			case MATERIAL: linie.setMaterial(wert); break;
			case MASSNAHME: linie.setMaßnahmen(wert); break;
			case BEMERKUNG: linie.setBemerkung(wert); break;
			case REFX: linie.setRefX(zahl(wert)); break;
			case REFY: linie.setRefY(zahl(wert)); break;
			case REFZ: linie.setRefZ(zahl(wert)); break;
			case X: linie.setX(zahl(wert)); break;
			case Y: linie.setY(zahl(wert)); break;
			case Z: linie.setZ(zahl(wert)); break;
			case STATUS: linie.setStatus(wert); break;
			}
		}
		return linie;
	}

	// Zahl einer Zelle mit Dezimalpunkt oder -komma; leer ist 0
	private static double zahl(String wert) {
		return wert.isEmpty() ? 0 : Double.parseDouble(wert.replace(',', '.'));
	}

	/**
	 * Liest die Vermessungsdaten eines anderen Programms (SurveyImport) in die Zwischenablage der
	 * Linien, die der Aufrufer dann einfügt. Kann die Datei nicht gelesen werden, wird eine
	 * Meldung gezeigt.
	 * 
	 * @param file  die Datei (*.txt, *.cave, *.th, *.csv, *.text, *.tro, *.srv)
	 * @param setup gibt Geräte und Farbe der importierten Linien
	 */
	public void importSurvey(File file, Setup setup) {
		try {
			clipboardLines.setAll(new SurveyImport(setup).lesen(file));
		} catch (Exception e) {
			System.out.println(e.toString());
			zeigeFehler(Messages.getString("DataModel.ImportSurvey"), //$NON-NLS-1$
					String.format(Messages.getString("DataModel.DateiLaden"), file.getName())); //$NON-NLS-1$
		}
	}

	/**
	 * Schreibt die Linien als Tabelle: Tabulator-getrennt, erste Zeile die Spaltennamen, Spalten
	 * in der Reihenfolge von Tabelle, Zahlen im Zahlenformat des Setups, Datum im Format von
	 * DatumFormat.
	 * 
	 * @param file  die Tabelle (*.txt)
	 * @param lines die Linien
	 * @return true, wenn die Datei geschrieben wurde
	 */
	public boolean exportTabelle(File file, FilteredList<Linie> lines) {
		java.time.format.DateTimeFormatter datum = java.time.format.DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite());
		StringBuilder text = new StringBuilder();
		List<String> kopf = new ArrayList<>();
		for (de.bratator.enums.Tabelle spalte : de.bratator.enums.Tabelle.values()) {
			kopf.add(spalte.toString());
		}
		zeile(text, kopf.toArray(new String[0]));
		for (Linie linie : lines) {
			zeile(text, schreibeTabelle(linie, datum));
		}
		return schreibe(file, Messages.getString("RibbonController.ExportTabelle"), text); //$NON-NLS-1$
	}

	// die Zellen einer Linie in der Reihenfolge von Tabelle
	private String[] schreibeTabelle(Linie linie, java.time.format.DateTimeFormatter datum) {
		String[] zellen = new String[de.bratator.enums.Tabelle.values().length];
		for (de.bratator.enums.Tabelle spalte : de.bratator.enums.Tabelle.values()) {
			String wert;
			switch (spalte) {
			case HÖHLE: wert = zelle(linie.getHöhle()); break;
			case REFHÖHLE: wert = zelle(linie.getRefHöhle()); break;
			case REFGANG: wert = String.valueOf(linie.getRefGang()); break;
			case REFPUNKT: wert = zelle(linie.getRefPunkt()); break;
			case GANG: wert = String.valueOf(linie.getGang()); break;
			case PUNKT: wert = zelle(linie.getPunkt()); break;
			case START: wert = String.valueOf(linie.getStart()); break;
			case ENDE: wert = String.valueOf(linie.getEnde()); break;
			case LÄNGE: wert = zahl(linie.getLänge()); break;
			case AZIMUT: wert = zahl(linie.getAzimut()); break;
			case NEIGUNG: wert = zahl(linie.getNeigung()); break;
			case TIEFE: wert = zahl(linie.getTiefe()); break;
			case QUERSCHNITT: wert = String.valueOf(linie.getQuerschnitt()); break;
			case LINKS: wert = zahl(linie.getLinks()); break;
			case RECHTS: wert = zahl(linie.getRechts()); break;
			case OBEN: wert = zahl(linie.getOben()); break;
			case UNTEN: wert = zahl(linie.getUnten()); break;
			case PROFIL: wert = String.valueOf(linie.getProfil()); break;
			case PROFILX: wert = zahl(linie.getProfilX()); break;
			case PROFILY: wert = zahl(linie.getProfilY()); break;
			case GERÄTE: wert = String.valueOf(linie.getGerät()); break;
			case RICHTUNG: wert = zahl(linie.getRichtung()); break;
			case GEWICHT: wert = zahl(linie.getGewicht()); break;
			case RING: wert = String.valueOf(linie.getRing()); break;
			case FARBE: wert = String.valueOf(linie.getFarbe()); break;
			case EBENE: wert = String.valueOf(linie.getEbene()); break;
			case DATUM: wert = linie.getDatum() == null ? "" : linie.getDatum().format(datum); break; //$NON-NLS-1$
			case VERMESSER: wert = String.valueOf(linie.getVermesser()); break;
			case BEZEICHNUNG: wert = zelle(linie.getBezeichnung()); break;
			case INFO: wert = zelle(linie.getInfo()); break;
			case MATERIAL: wert = zelle(linie.getMaterial()); break;
			case MASSNAHME: wert = zelle(linie.getMaßnahmen()); break;
			case BEMERKUNG: wert = zelle(linie.getBemerkung()); break;
			case REFX: wert = zahl(linie.getRefX()); break;
			case REFY: wert = zahl(linie.getRefY()); break;
			case REFZ: wert = zahl(linie.getRefZ()); break;
			case X: wert = zahl(linie.getX()); break;
			case Y: wert = zahl(linie.getY()); break;
			case Z: wert = zahl(linie.getZ()); break;
			default: wert = zelle(linie.getStatus()); break;
			}
			zellen[spalte.ordinal()] = wert;
		}
		return zellen;
	}

	/**
	 * Schreibt die Stammdaten der Höhlen als Tabelle (Tabulator-getrennt, erste Zeile die Namen
	 * der Felder).
	 * 
	 * @param file  die Tabelle (*.txt)
	 * @param caves die Höhlen
	 */
	public void exportHöhlen(File file, ObservableList<Huf6hle> caves) {
		StringBuilder text = new StringBuilder();
		zeile(text, "cave_id", "kataster", "höhle", "name", "info", "lat", "lon", "alt", "zoneLon", "zoneLat", "utmX", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
				"utmY", "datum", "deklination", "änderung", "beschreibung"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		java.time.format.DateTimeFormatter datum = java.time.format.DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite());
		for (Huf6hle höhle : caves) {
			zeile(text, String.valueOf(höhle.getCave_id()), String.valueOf(höhle.getKataster()), zelle(höhle.getHöhle()),
					zelle(höhle.getName()), zelle(höhle.getInfo()), zahl(höhle.getLat()), zahl(höhle.getLon()),
					zahl(höhle.getAlt()), String.valueOf(höhle.getZoneLon()),
					höhle.getZoneLat() == '\0' ? "" : String.valueOf(höhle.getZoneLat()), zahl(höhle.getUtmX()), //$NON-NLS-1$
					zahl(höhle.getUtmY()), höhle.getDatum() == null ? "" : höhle.getDatum().format(datum), //$NON-NLS-1$
					zahl(höhle.getDeklination()), zahl(höhle.getÄnderung()), zelle(höhle.getBeschreibung()));
		}
		schreibe(file, Messages.getString("RibbonController.ExportHöhlen"), text); //$NON-NLS-1$
	}

	/**
	 * Schreibt die Vermesser als Tabelle (Tabulator-getrennt, erste Zeile die Namen der Felder).
	 * 
	 * @param file      die Tabelle (*.txt)
	 * @param vermesser die Vermesser
	 */
	public void exportVermesser(File file, SortedList<Vermesser> vermesser) {
		StringBuilder text = new StringBuilder();
		zeile(text, "vermesser", "name", "bemerkung"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (Vermesser v : vermesser) {
			zeile(text, String.valueOf(v.getVermesser()), zelle(v.getName()), zelle(v.getBemerkung()));
		}
		schreibe(file, Messages.getString("RibbonController.ExportVermesser"), text); //$NON-NLS-1$
	}

	/**
	 * Schreibt die Linien der Höhlen im VisualTopo-Format (*.tro), das PocketTopo liest: je Höhle
	 * und Einheit des Geräts (Grad oder Gon) eine Zeile "Param", dann je Linie "von nach Länge
	 * Azimut Neigung L R U D" mit den gemessenen Werten. Stationen heißen "Gang.Punkt"; eine
	 * Hilfslinie hat "*" als Ziel, eine Referenzlinie führt von der Station zu ihr selbst.
	 */
	public void exportPocketTopo(File file, ObservableList<Huf6hle> caves, FilteredList<Linie> lines, Setup setup,
			Ribbon ribbon, Farben farben) {
		StringBuilder text = new StringBuilder();
		zeile(text, "Version 5.02"); //$NON-NLS-1$
		zeile(text, "Verification 1"); //$NON-NLS-1$
		zeile(text);
		if (!caves.isEmpty()) {
			Huf6hle höhle = caves.get(0);
			zeile(text, "Trou " + zelle(höhle.getTitel()).replace(",", " ") + "," + zahl(höhle.getUtmX(), false) + "," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					+ zahl(höhle.getUtmY(), false) + "," + zahl(höhle.getAlt(), false) + ",UTM" + höhle.getZoneLon()); //$NON-NLS-1$ //$NON-NLS-2$
			for (Linie linie : lines) {
				if (linie.getCave() == höhle && linie.getGang() == linie.getRefGang() && linie.getPunkt().equals(linie.getRefPunkt())) {
					zeile(text, "Entree " + linie.getNummer()); //$NON-NLS-1$
					break;
				}
			}
		}
		for (Huf6hle höhle : caves) {
			String param = null;
			for (Linie linie : lines) {
				if (linie.getCave() != höhle)
					continue;
				Gerue4t gerät = null;
				for (Gerue4t g : geräte) {
					if (g.getGerät() == linie.getGerät())
						gerät = g;
				}
				String einheiten = (gerät != null && gerät.getAzimut() == de.bratator.enums.Winkel.GON ? "Gra" : "Degd") //$NON-NLS-1$ //$NON-NLS-2$
						+ " Clino " + (gerät != null && gerät.getNeigung() == de.bratator.enums.Winkel.GON ? "Gra" : "Degd"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (!einheiten.equals(param)) {
					zeile(text);
					zeile(text, "Param Deca " + einheiten + " 0.0000 Dir,Dir,Dir Arr Std"); //$NON-NLS-1$ //$NON-NLS-2$
					zeile(text);
					param = einheiten;
				}
				zeile(text, String.join(" ", linie.getRefGang() + "." + linie.getRefPunkt(), //$NON-NLS-1$ //$NON-NLS-2$
						linie.getPunkt().isEmpty() ? "*" : linie.getNummer(), zahl(linie.getLänge(), false), //$NON-NLS-1$
						zahl(linie.getAzimut(), false), zahl(linie.getNeigung(), false), zahl(linie.getLinks(), false),
						zahl(linie.getRechts(), false), zahl(linie.getOben(), false), zahl(linie.getUnten(), false),
						"N I * *")); //$NON-NLS-1$
			}
		}
		schreibe(file, "Export PocketTopo", text, java.nio.charset.StandardCharsets.ISO_8859_1); //$NON-NLS-1$
	}

	/**
	 * Schreibt die berechneten Linien als DXF (R12, nur ENTITIES): je Linie eine LINE auf der
	 * Ebene ihrer Höhle in der Farbe der Darstellung, je Station ein TEXT mit ihrem Namen. Die
	 * Koordinaten sind die der Ansichten (Höhle plus Linie).
	 */
	public void exportDXF(File file, ObservableList<Huf6hle> caves, FilteredList<Linie> lines, Setup setup,
			Ribbon ribbon, Farben farben) {
		StringBuilder text = new StringBuilder();
		dxf(text, "0", "SECTION", "2", "ENTITIES"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (Linie linie : lines) {
			Huf6hle höhle = linie.getCave();
			if (höhle == null || !isExportLinie(linie, ribbon))
				continue;
			String ebene = höhle.getHöhle().replaceAll("[^A-Za-z0-9_\\-]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
			if (ebene.isEmpty())
				ebene = String.valueOf(höhle.getCave_id());
			Punkt p = höhle.getKoor();
			dxf(text, "0", "LINE", "8", ebene, "62", String.valueOf(aci(farben.getExportFarbe(linie.getColorIndex()))), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					"10", zahl(p.x + linie.getRefX(), false), "20", zahl(p.y + linie.getRefY(), false), "30", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					zahl(p.z + linie.getRefZ(), false), "11", zahl(p.x + linie.getX(), false), "21", //$NON-NLS-1$ //$NON-NLS-2$
					zahl(p.y + linie.getY(), false), "31", zahl(p.z + linie.getZ(), false)); //$NON-NLS-1$
			if (!linie.getPunkt().isEmpty()) {
				dxf(text, "0", "TEXT", "8", ebene, "10", zahl(p.x + linie.getX(), false), "20", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						zahl(p.y + linie.getY(), false), "30", zahl(p.z + linie.getZ(), false), "40", "0.5", "1", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						linie.getNummer());
			}
		}
		dxf(text, "0", "ENDSEC", "0", "EOF"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		schreibe(file, "Export DXF", text); //$NON-NLS-1$
	}

	/**
	 * Schreibt GPX 1.1: je Höhle ihren Eingang als Wegpunkt und ihre berechneten Linien als Track
	 * mit einem Segment je Linie (Station von und nach mit Höhe).
	 */
	public void exportGPX(File file, ObservableList<Huf6hle> caves, FilteredList<Linie> lines, Setup setup,
			Ribbon ribbon, Farben farben) {
		StringBuilder text = new StringBuilder();
		zeile(text, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
		zeile(text, "<gpx version=\"1.1\" creator=\"BrataTor\" xmlns=\"http://www.topografix.com/GPX/1/1\">"); //$NON-NLS-1$
		for (Huf6hle höhle : caves) {
			zeile(text, "<wpt lat=\"" + grad(höhle.getLat()) + "\" lon=\"" + grad(höhle.getLon()) + "\"><ele>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ zahl(höhle.getAlt(), false) + "</ele><name>" + xml(höhle.getTitel()) + "</name></wpt>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Koordinaten koor = new Koordinaten();
		for (Huf6hle höhle : caves) {
			zeile(text, "<trk><name>" + xml(höhle.getTitel()) + "</name>"); //$NON-NLS-1$ //$NON-NLS-2$
			for (Linie linie : lines) {
				if (linie.getCave() != höhle || !isExportLinie(linie, ribbon))
					continue;
				StringBuilder segment = new StringBuilder("<trkseg>"); //$NON-NLS-1$
				for (boolean ref : new boolean[] { true, false }) {
					koor.setGEO(höhle.getLat(), höhle.getLon(), ref ? linie.getRefX() : linie.getX(), ref ? linie.getRefY() : linie.getY(),
							ribbon.getNordAusrichtung() == de.bratator.enums.NordAusrichtung.GITTER);
					segment.append("<trkpt lat=\"" + grad(koor.getLat()) + "\" lon=\"" + grad(koor.getLon()) + "\"><ele>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ zahl(höhle.getAlt() + (ref ? linie.getRefZ() : linie.getZ()), false) + "</ele><name>" //$NON-NLS-1$
							+ xml(ref ? linie.getRefGang() + "." + linie.getRefPunkt() : linie.getNummer()) + "</name></trkpt>"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				zeile(text, segment.append("</trkseg>").toString()); //$NON-NLS-1$
			}
			zeile(text, "</trk>"); //$NON-NLS-1$
		}
		zeile(text, "</gpx>"); //$NON-NLS-1$
		schreibe(file, "Export GPX", text); //$NON-NLS-1$
	}

	/**
	 * Schreibt KML für Google Earth: je Höhle einen Ordner mit dem Eingang als Punkt und den
	 * berechneten Linien als LineString in der Farbe der Darstellung, die Linien der grauen Daten
	 * in der Rahmenfarbe.
	 * 
	 * @return true, wenn die Datei geschrieben wurde
	 */
	public boolean exportGoogleEarth(File file, ObservableList<Huf6hle> caves, FilteredList<Linie> lines,
			FilteredList<Linie> grayLines, Setup setup, Ribbon ribbon, Farben farben) {
		StringBuilder text = new StringBuilder();
		zeile(text, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
		zeile(text, "<kml xmlns=\"http://www.opengis.net/kml/2.2\">"); //$NON-NLS-1$
		zeile(text, "<Document><name>" + xml(file.getName()) + "</name>"); //$NON-NLS-1$ //$NON-NLS-2$
		for (Huf6hle höhle : caves) {
			zeile(text, "<Folder><name>" + xml(höhle.getTitel()) + "</name>"); //$NON-NLS-1$ //$NON-NLS-2$
			zeile(text, "<Placemark><name>" + xml(höhle.getTitel()) + "</name><Point><coordinates>" + grad(höhle.getLon()) //$NON-NLS-1$ //$NON-NLS-2$
					+ "," + grad(höhle.getLat()) + "," + zahl(höhle.getAlt(), false) + "</coordinates></Point></Placemark>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for (Linie linie : lines) {
				if (linie.getCave() == höhle && isExportLinie(linie, ribbon))
					zeile(text, kmlLinie(linie, farben.getExportFarbe(linie.getColorIndex()), ribbon));
			}
			zeile(text, "</Folder>"); //$NON-NLS-1$
		}
		zeile(text, "<Folder>"); //$NON-NLS-1$
		for (Linie linie : grayLines) {
			if (linie.getCave() != null && !linie.getPunkt().isEmpty())
				zeile(text, kmlLinie(linie, farben.getRahmenfarbe(), ribbon));
		}
		zeile(text, "</Folder>"); //$NON-NLS-1$
		zeile(text, "</Document></kml>"); //$NON-NLS-1$
		return schreibe(file, "Export Google Earth", text); //$NON-NLS-1$
	}

	// Placemark einer Linie mit Länge, Breite und Höhe ihrer beiden Stationen
	private String kmlLinie(Linie linie, Color farbe, Ribbon ribbon) {
		Huf6hle höhle = linie.getCave();
		Koordinaten koor = new Koordinaten();
		StringBuilder koordinaten = new StringBuilder();
		for (boolean ref : new boolean[] { true, false }) {
			koor.setGEO(höhle.getLat(), höhle.getLon(), ref ? linie.getRefX() : linie.getX(), ref ? linie.getRefY() : linie.getY(),
					ribbon.getNordAusrichtung() == de.bratator.enums.NordAusrichtung.GITTER);
			koordinaten.append(ref ? "" : " ").append(grad(koor.getLon())).append(",").append(grad(koor.getLat())).append(",") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					.append(zahl(höhle.getAlt() + (ref ? linie.getRefZ() : linie.getZ()), false));
		}
		// KML-Farbe aabbggrr
		String kmlFarbe = String.format("ff%02x%02x%02x", Math.round(farbe.getBlue() * 255), Math.round(farbe.getGreen() * 255), //$NON-NLS-1$
				Math.round(farbe.getRed() * 255));
		return "<Placemark><name>" + xml(linie.getPunkt().isEmpty() ? linie.getRefGang() + "." + linie.getRefPunkt() : linie.getNummer()) //$NON-NLS-1$ //$NON-NLS-2$
				+ "</name><Style><LineStyle><color>" + kmlFarbe + "</color><width>2</width></LineStyle></Style>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<LineString><coordinates>" + koordinaten + "</coordinates></LineString></Placemark>"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Schreibt die KML-Datei eines Overlays: ein GroundOverlay mit dem PNG (Name ohne Pfad, der
	 * Aufrufer packt beide in ein KMZ) über dem Bereich pmin bis pmax der Zeichnung, umgerechnet vom
	 * Ursprung der ersten Höhle; bei Gitternord um die Meridiankonvergenz gedreht.
	 * 
	 * @param kmlFile die KML-Datei
	 * @param pngFile das Bild
	 * @param caves   die ausgewählten Höhlen
	 * @param pmin    kleinste Koordinaten der Zeichnung
	 * @param pmax    größte Koordinaten der Zeichnung
	 */
	public void exportOverlay(File kmlFile, File pngFile, ObservableList<Huf6hle> caves, javafx.geometry.Point2D pmin,
			javafx.geometry.Point2D pmax) {
		if (caves.isEmpty())
			return;
		Huf6hle höhle = caves.get(0);
		Koordinaten koor = new Koordinaten();
		koor.setGEO(höhle.getLat(), höhle.getLon(), pmin.getX() - höhle.getX(), pmin.getY() - höhle.getY(), false);
		double süd = koor.getLat();
		double west = koor.getLon();
		koor.setGEO(höhle.getLat(), höhle.getLon(), pmax.getX() - höhle.getX(), pmax.getY() - höhle.getY(), false);
		double rotation = ribbon.getNordAusrichtung() == de.bratator.enums.NordAusrichtung.GITTER ? -höhle.getMeridiankonvergenz() : 0;
		StringBuilder text = new StringBuilder();
		zeile(text, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
		zeile(text, "<kml xmlns=\"http://www.opengis.net/kml/2.2\">"); //$NON-NLS-1$
		zeile(text, "<GroundOverlay><name>" + xml(höhle.getTitel()) + "</name>"); //$NON-NLS-1$ //$NON-NLS-2$
		zeile(text, "<Icon><href>" + xml(pngFile.getName()) + "</href></Icon>"); //$NON-NLS-1$ //$NON-NLS-2$
		zeile(text, "<LatLonBox><north>" + grad(koor.getLat()) + "</north><south>" + grad(süd) + "</south><east>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ grad(koor.getLon()) + "</east><west>" + grad(west) + "</west><rotation>" + zahl(rotation, false) //$NON-NLS-1$ //$NON-NLS-2$
				+ "</rotation></LatLonBox>"); //$NON-NLS-1$
		zeile(text, "</GroundOverlay></kml>"); //$NON-NLS-1$
		schreibe(kmlFile, Messages.getString("RibbonController.ExportOverlay"), text); //$NON-NLS-1$
	}

	// berechnete Linien mit Ziel, Hilfslinien nur, wenn das Layout sie zeigt (wie die Karte)
	private static boolean isExportLinie(Linie linie, Ribbon ribbon) {
		return !linie.getPunkt().isEmpty() || ribbon.getLayoutLinien() == de.bratator.enums.LayoutLinien.ALLE
				|| ribbon.getLayoutLinien() == de.bratator.enums.LayoutLinien.HILFSLINIEN;
	}

	// nächste DXF-Farbnummer (ACI 1 bis 9; 7 ist Schwarz oder Weiß)
	private static int aci(Color farbe) {
		double[][] farben = { { 1, 0, 0 }, { 1, 1, 0 }, { 0, 1, 0 }, { 0, 1, 1 }, { 0, 0, 1 }, { 1, 0, 1 }, { 1, 1, 1 },
				{ 0.5, 0.5, 0.5 }, { 0.75, 0.75, 0.75 }, { 0, 0, 0 } };
		int aci = 7;
		double abstand = Double.MAX_VALUE;
		for (int i = 0; i < farben.length; i++) {
			double d = Math.pow(farbe.getRed() - farben[i][0], 2) + Math.pow(farbe.getGreen() - farben[i][1], 2)
					+ Math.pow(farbe.getBlue() - farben[i][2], 2);
			if (d < abstand) {
				abstand = d;
				aci = i < 9 ? i + 1 : 7;
			}
		}
		return aci;
	}

	// Zahl im Zahlenformat des Setups (Tabellen)
	private String zahl(double wert) {
		return zahl(wert, setup.getNumberFormat() == de.bratator.enums.Zahlen.DE);
	}

	// Zahl ohne Exponent und ohne Nullen am Ende, mit Dezimalpunkt oder -komma
	private static String zahl(double wert, boolean komma) {
		String text = Double.isFinite(wert) ? java.math.BigDecimal.valueOf(wert).stripTrailingZeros().toPlainString()
				: String.valueOf(wert);
		return komma ? text.replace('.', ',') : text;
	}

	// Breite oder Länge in Grad auf etwa 1 cm
	private static String grad(double wert) {
		return String.format(java.util.Locale.ROOT, "%.8f", wert); //$NON-NLS-1$
	}

	// Text für eine Zelle: ohne Tabulatoren und Zeilenumbrüche
	private static String zelle(String text) {
		return text == null ? "" : text.replaceAll("[\\t\\r\\n]+", " "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static String xml(String text) {
		return zelle(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	// eine Zeile aus Zellen, durch Tabulatoren getrennt
	private static void zeile(StringBuilder text, String... zellen) {
		text.append(String.join("\t", zellen)).append(System.lineSeparator()); //$NON-NLS-1$
	}

	// DXF: Gruppencodes und Werte, jeder auf einer eigenen Zeile
	private static void dxf(StringBuilder text, String... werte) {
		for (String wert : werte) {
			text.append(wert).append(System.lineSeparator());
		}
	}

	private boolean schreibe(File file, String titel, StringBuilder text) {
		return schreibe(file, titel, text, java.nio.charset.StandardCharsets.UTF_8);
	}

	// schreibt die Datei; geht das nicht, eine Meldung
	private boolean schreibe(File file, String titel, StringBuilder text, java.nio.charset.Charset charset) {
		try {
			java.nio.file.Files.write(file.toPath(), text.toString().getBytes(charset));
			return true;
		} catch (java.io.IOException e) {
			System.out.println(e.toString());
			zeigeFehler(titel, String.format(Messages.getString("DataModel.DateiSchreiben"), file.getPath())); //$NON-NLS-1$
			return false;
		}
	}

}
