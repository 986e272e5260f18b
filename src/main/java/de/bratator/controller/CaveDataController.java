package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.model.DatumFormat;
import de.bratator.model.Huf6hle;
import de.bratator.model.Koordinaten;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Stammdaten der ausgewählten Höhle: Katasternummer, Höhle, Name, Info, Verbindung, Breite,
 * Länge, Seehöhe, Datum und Beschreibung; Deklination und Geländehöhe werden nur angezeigt.
 * 
 * Die Textfelder übernehmen ihren Wert beim Verlassen des Felds, wie im ElementController.
 * Eine Änderung der Lage oder des Datums berechnet die Höhle neu, in der Reihenfolge wie nach
 * dem Verschieben einer Markierung in der Karte (PlanMapController.callbackNewPosition).
 *
 */
public class CaveDataController {

	private BrataTor mainApp;

	private CaveListController cavelistController;
	private CaveDataTableController cavedatatableController;
	private SetupController setupController;

	/**
	 * die angezeigte Höhle, null ohne Auswahl
	 */
	private Huf6hle höhle = null;

	/**
	 * true, solange setSelectedCave die Felder füllt; die Listener der CheckBox und des Datums
	 * übernehmen dann nichts
	 */
	private boolean laden = false;

	@FXML
	private VBox caveDataView;

	@FXML
	private GridPane gridDaten;

	@FXML
	private TextField fieldKataster;

	@FXML
	private TextField fieldHöhle;

	@FXML
	private TextField fieldName;

	@FXML
	private TextField fieldInfo;

	@FXML
	private CheckBox checkVerbindung;

	@FXML
	private TextField fieldBreite;

	@FXML
	private TextField fieldLänge;

	@FXML
	private TextField fieldSeehöhe;

	@FXML
	private DatePicker datePickerDatum;

	@FXML
	private TextField fieldDeklination;

	@FXML
	private TextField fieldDem;

	@FXML
	private TextArea areaBeschreibung;

	DecimalFormat df = new DecimalFormat("0.00"); //$NON-NLS-1$
	DecimalFormat dfWGS = new DecimalFormat("0.0000000"); //$NON-NLS-1$

	@FXML
	private void initialize() {

		// Das Datum wird im Format des Setups gezeigt und gelesen, wie in der Datentabelle.
		datePickerDatum.setConverter(new StringConverter<LocalDate>() {
			@Override
			public String toString(LocalDate datum) {
				if (datum == null)
					return ""; //$NON-NLS-1$
				return DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite()).format(datum);
			}

			@Override
			public LocalDate fromString(String s) {
				try {
					return LocalDate.parse(s.replace(",", ".").trim(), //$NON-NLS-1$ //$NON-NLS-2$
							DateTimeFormatter.ofPattern(DatumFormat.getDateFormatRead()));
				} catch (Exception e) {
					return null;
				}
			}
		});

		übernehmen(fieldKataster, () -> übernehmenKataster());
		übernehmen(fieldHöhle, () -> übernehmenHöhle());
		übernehmen(fieldName, () -> übernehmenName());
		übernehmen(fieldInfo, () -> übernehmenInfo());
		übernehmen(fieldBreite, () -> übernehmenBreite());
		übernehmen(fieldLänge, () -> übernehmenLänge());
		übernehmen(fieldSeehöhe, () -> übernehmenSeehöhe());
		übernehmen(areaBeschreibung, () -> übernehmenBeschreibung());

		checkVerbindung.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (laden || höhle == null)
					return;
				if (newValue != höhle.isVerbindung()) {
					höhle.setVerbindung(newValue);
					zeichnen();
				}
			}
		});

		datePickerDatum.valueProperty().addListener(new ChangeListener<LocalDate>() {
			@Override
			public void changed(ObservableValue<? extends LocalDate> observable, LocalDate oldValue, LocalDate newValue) {
				if (laden || höhle == null)
					return;
				if (!Objects.equals(newValue, höhle.getDatum())) {
					höhle.setDatum(newValue);
					berechnen();
				}
			}
		});

		setSelectedCave(null);
	}

	/**
	 * Übernimmt den Wert eines Felds, wenn es den Fokus verliert und eine Höhle angezeigt wird.
	 */
	private void übernehmen(TextInputControl feld, Runnable aktion) {
		feld.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (!newValue && höhle != null)
					aktion.run();
			}
		});
	}

	/**
	 * Liest eine Zahl mit Dezimalpunkt oder -komma; leere oder ungültige Eingabe gibt 0.
	 * 
	 * @param s Text des Felds
	 * @param stellen Anzahl der Nachkommastellen, auf die gerundet wird
	 * @return gerundeter Wert
	 */
	private double parse(String s, int stellen) {
		try {
			return runden(Double.parseDouble(s.replace(",", ".").trim()), stellen); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			return 0.0;
		}
	}

	/**
	 * Rundet wie die Anzeige, damit ein nur neu formatierter Wert keine Änderung auslöst.
	 */
	private double runden(double wert, int stellen) {
		double faktor = Math.pow(10, stellen);
		return Math.round(faktor * wert) / faktor;
	}

	private void übernehmenKataster() {
		long kataster = Math.max(0, Math.round(parse(fieldKataster.getText(), 0)));
		fieldKataster.setText(Long.toString(kataster));
		if (kataster != höhle.getKataster()) {
			höhle.setKataster(kataster);
			mainApp.getDataModel().setSaved(false);
		}
	}

	private void übernehmenHöhle() {
		String text = fieldHöhle.getText();
		if (!text.equals(höhle.getHöhle())) {
			höhle.setHöhle(text);
			// Die Spalte Höhle der Datentabelle zeigt den neuen Namen.
			cavedatatableController.updateLines(höhle);
			zeichnen();
		}
	}

	private void übernehmenName() {
		String text = fieldName.getText();
		if (!text.equals(höhle.getName())) {
			höhle.setName(text);
			zeichnen();
		}
	}

	private void übernehmenInfo() {
		String text = fieldInfo.getText();
		if (!text.equals(höhle.getInfo())) {
			höhle.setInfo(text);
			mainApp.getDataModel().setSaved(false);
		}
	}

	private void übernehmenBeschreibung() {
		String text = areaBeschreibung.getText();
		if (!text.equals(höhle.getBeschreibung())) {
			höhle.setBeschreibung(text);
			mainApp.getDataModel().setSaved(false);
		}
	}

	private void übernehmenBreite() {
		double lat = Math.max(-90, Math.min(90, parse(fieldBreite.getText(), 7)));
		fieldBreite.setText(dfWGS.format(lat));
		if (lat != runden(höhle.getLat(), 7)) {
			höhle.setLat(lat);
			berechnen();
		}
	}

	private void übernehmenLänge() {
		double lon = Math.max(-180, Math.min(180, parse(fieldLänge.getText(), 7)));
		fieldLänge.setText(dfWGS.format(lon));
		if (lon != runden(höhle.getLon(), 7)) {
			höhle.setLon(lon);
			berechnen();
		}
	}

	private void übernehmenSeehöhe() {
		double alt = parse(fieldSeehöhe.getText(), 2);
		fieldSeehöhe.setText(df.format(alt));
		if (alt != runden(höhle.getAlt(), 2)) {
			höhle.setAlt(alt);
			berechnen();
		}
	}

	/**
	 * Nach einer Änderung des Namens, der Höhle oder der Verbindung: Höhle neu berechnen und
	 * zeichnen.
	 */
	private void zeichnen() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().calcCave(höhle);
		cavelistController.drawCaves();
	}

	/**
	 * Nach einer Änderung der Lage oder des Datums: Koordinaten setzen, Geländehöhe und
	 * Deklination abfragen, Höhle neu berechnen und zeichnen, wie nach dem Verschieben der
	 * Markierung in der Karte.
	 */
	private void berechnen() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getKoor().setWGS(höhle.getLat(), höhle.getLon());
		mainApp.getDataModel().getKoor().setAlt(höhle.getAlt());
		höhle.getElevationService();
		höhle.getDeclinationService();
		fieldDem.setText(df.format(höhle.getDem()));
		mainApp.getDataModel().calcCave(höhle);
		cavelistController.drawCaves();
	}

	/**
	 * Zeigt die Daten einer Höhle; null leert und sperrt die Felder.
	 * 
	 * @param höhle Höhle oder null
	 */
	public void setSelectedCave(Huf6hle höhle) {
		laden = true;
		this.höhle = höhle;
		fieldDeklination.textProperty().unbind();
		if (höhle == null) {
			fieldKataster.setText(""); //$NON-NLS-1$
			fieldHöhle.setText(""); //$NON-NLS-1$
			fieldName.setText(""); //$NON-NLS-1$
			fieldInfo.setText(""); //$NON-NLS-1$
			checkVerbindung.setSelected(false);
			fieldBreite.setText(""); //$NON-NLS-1$
			fieldLänge.setText(""); //$NON-NLS-1$
			fieldSeehöhe.setText(""); //$NON-NLS-1$
			datePickerDatum.setValue(null);
			fieldDeklination.setText(""); //$NON-NLS-1$
			fieldDem.setText(""); //$NON-NLS-1$
			areaBeschreibung.setText(""); //$NON-NLS-1$
			gridDaten.setDisable(true);
		} else {
			gridDaten.setDisable(false);
			fieldKataster.setText(Long.toString(höhle.getKataster()));
			fieldHöhle.setText(höhle.getHöhle());
			fieldName.setText(höhle.getName());
			fieldInfo.setText(höhle.getInfo());
			checkVerbindung.setSelected(höhle.isVerbindung());
			fieldBreite.setText(dfWGS.format(höhle.getLat()));
			fieldLänge.setText(dfWGS.format(höhle.getLon()));
			fieldSeehöhe.setText(df.format(höhle.getAlt()));
			datePickerDatum.setValue(höhle.getDatum());
			// Die Deklination folgt der Eigenschaft, damit die Abfrage sie auch später zeigt.
			fieldDeklination.textProperty().bind(
					Bindings.createStringBinding(() -> df.format(höhle.getDeklination()), höhle.deklinationProperty()));
			fieldDem.setText(df.format(höhle.getDem()));
			areaBeschreibung.setText(höhle.getBeschreibung());
		}
		laden = false;
	}

	/**
	 * Übernimmt eingefügte Koordinaten in die angezeigte Höhle und berechnet sie neu.
	 * 
	 * @param koor Breite, Länge und Höhe
	 */
	public void setLocation(Koordinaten koor) {
		if (höhle == null)
			return;
		höhle.setLat(koor.getLat());
		höhle.setLon(koor.getLon());
		höhle.setAlt(koor.getAlt());
		fieldBreite.setText(dfWGS.format(höhle.getLat()));
		fieldLänge.setText(dfWGS.format(höhle.getLon()));
		fieldSeehöhe.setText(df.format(höhle.getAlt()));
		berechnen();
	}

	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;
	}

	public void setCaveListController(CaveListController cavelistController) {
		this.cavelistController = cavelistController;
	}

	public void setCaveDataTableController(CaveDataTableController cavedatatableController) {
		this.cavedatatableController = cavedatatableController;
	}

	public void setSetupController(SetupController setupController) {
		this.setupController = setupController;
	}

	public void setVisible(boolean visible) {
		caveDataView.setVisible(visible);
	}

	public void requestFocus() {
		fieldKataster.requestFocus();
	}

}
