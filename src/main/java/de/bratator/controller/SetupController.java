/*
 * Backs a settings accordion with panes for general options, devices, surveyors, layers, colours,
 * fonts and symbols. initialize fills the choice lists and attaches listeners. When a text field
 * loses focus, its listener parses and clamps the input, writes it into the shared Setup object,
 * puts the normalised text back into the field, and clears the data model's saved flag if the
 * value changed. loadSetup goes the other way and copies Setup and colour values into the
 * controls. While it does so, ansichtLaden keeps the combo-box listeners from writing back;
 * loadSymbol uses symbolLaden the same way for the symbol editor. setMainApp binds the tables to
 * the data model's lists. setMainApp and the three controller setters must run before any listener
 * fires, because the listeners use mainApp, ribbonController and bratatorController.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.enums.ColumnTypes;
import de.bratator.enums.Datum;
import de.bratator.enums.DruckAufluf6sung;
import de.bratator.enums.SetupPanes;
import de.bratator.enums.Sprache;
import de.bratator.enums.Vertik;
import de.bratator.enums.Winkel;
import de.bratator.enums.Zahlen;
import de.bratator.model.Ebene;
import de.bratator.model.Gerue4t;
import de.bratator.model.Setup;
import de.bratator.model.Symbol;
import de.bratator.model.SymbolWrapper;
import de.bratator.model.Vermesser;
import de.bratator.view.AlertDialog;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * Holds the state of one setup view: the loaded Setup, the symbol shown in the editor, two guard
 * flags and the file chooser scratch fields. setup stays null until loadSetup runs, and nearly
 * every listener below tests setup != null, so edits made before the general pane is first opened
 * are not stored.
 */
public class SetupController {
	
	// Variablen

	private BrataTor mainApp;
	/**
	 * Filled by loadSetup from the data model; listeners write straight into this object, so it
	 * must be the same instance the data model holds for changes to be kept.
	 */
	private Setup setup = null;
	/**
	 * Used only for the status bar text showing how many symbols are selected.
	 */
	private BrataTorController bratatorController;
	private CaveListController cavelistController;
	/**
	 * Told about every symbol the editor loads or changes, and asked for the version display and
	 * the file name used for export.
	 */
	private RibbonController ribbonController;
	/**
	 * True only while loadSetup copies values into the controls. The combo-box and font listeners
	 * test it so that filling them does not write the same values back into Setup. The checkbox
	 * and text-field listeners do not test it.
	 */
	private boolean ansichtLaden = false;
	/**
	 * The symbol currently shown in the editor fields and on svgCanvas; null disables all editor
	 * fields and draws an empty canvas.
	 */
	private Symbol symbol = null;
	/**
	 * True while loadSymbol fills the editor fields, so that the text and checkbox listeners,
	 * handleSymbolFarben and handleSymbolFillFarben do not write those values back into the
	 * symbol.
	 */
	private boolean symbolLaden = false;

	// Dateien

	private File file;
	/**
	 * Scratch fields shared by the import and export handlers; each handler overwrites all three
	 * before use.
	 */
	private File dir;
	private String filePath;
	/**
	 * Stores the last chosen symbol file path under the key drawingPath; its parent folder becomes
	 * the chooser's start folder next time.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	// Symbole

	public enum ScrollMode {
		UP, DOWN, NONE
	};

	/**
	 * At most one auto-scroll thread exists at a time. It is created when a drag enters the top or
	 * bottom 50-pixel band of the symbol table, and stopped and set to null when the drag leaves
	 * the band or is dropped.
	 */
	private AutoScrollableTableThread autoScrollThread = null;

	// Allgemein

	@FXML
	private Accordion setupView;
	@FXML
	private TitledPane setupViewAllgemein;
	/**
	 * UTM longitude zone; accepted values are 0 for none, or 1 to 60.
	 */
	@FXML
	private TextField utmZoneLon;
	/**
	 * UTM latitude band letter, clamped to the range C to X; an empty entry stores the null
	 * character.
	 */
	@FXML
	private TextField utmZoneLat;
	/**
	 * The three angle fields below are clamped to 0 to 90 and shown as whole numbers.
	 */
	@FXML
	private TextField grenzwinkelSenkrecht;
	@FXML
	private TextField grenzwinkelSpitzerWinkel;
	@FXML
	private TextField grenzwinkelAbzweig;
	@FXML
	private CheckBox querschnitteSenkrecht;
	/**
	 * Integer field with no clamping; invalid input falls back to 500.
	 */
	@FXML
	private TextField maxAusgleich;
	/**
	 * Shows frames per second, while Setup stores milliseconds per frame; the listener converts
	 * between the two.
	 */
	@FXML
	private ComboBox<Number> frames;
	@FXML
	private ComboBox<Number> framesVolumen;
	@FXML
	private ComboBox<Number> animationTime;
	@FXML
	private ComboBox<Number> volumenFaces;
	/**
	 * Decimal value rounded to two places and clamped to 0 to 10; invalid input falls back to 1.
	 */
	@FXML
	private TextField volumenDefault;
	@FXML
	private CheckBox volumenGlanz;
	@FXML
	private ComboBox<DruckAufluf6sung> druckAuflösung;
	/**
	 * The three fields here are parsed as long values; invalid input becomes 0.
	 */
	@FXML
	private TextField pocketTopoGerät360;
	@FXML
	private TextField pocketTopoGerät400;
	@FXML
	private TextField pocketTopoFarbe;
	@FXML
	private CheckBox omegaSymbol;
	@FXML
	private CheckBox proxy;
	/**
	 * Host and port are enabled only while the proxy checkbox is selected.
	 */
	@FXML
	private TextField proxyHost;
	@FXML
	private TextField proxyPort;
	/**
	 * A change here or in freischaltcode makes Setup recompute its demo state and refreshes the
	 * ribbon's version display.
	 */
	@FXML
	private TextField benutzername;
	@FXML
	private TextField freischaltcode;
	@FXML
	private CheckBox versionsUpdate;
	@FXML
	private CheckBox updateZip;
	@FXML
	private CheckBox exportOpen;
	@FXML
	private ComboBox<Sprache> language;
	@FXML
	private ComboBox<Zahlen> numberFormat;
	@FXML
	private ComboBox<Datum> dateFormat;

	// Geräte

	@FXML
	private TitledPane setupViewGeräte;
	@FXML
	private TitledPane setupViewFarben;
	@FXML
	private TitledPane setupViewSchriftarten;
	@FXML
	private TitledPane setupViewSymbole;
	@FXML
	private TitledPane setupViewEbenen;
	@FXML
	private TitledPane setupViewVermesser;

	/**
	 * Its items are set in setMainApp to the data model's device list, so adding or removing rows
	 * changes the model directly.
	 */
	@FXML
	private TableView<Gerue4t> geraetTable;
	@FXML
	private TableColumn<Gerue4t, Number> geraetColumn;
	@FXML
	private TableColumn<Gerue4t, String> bezeichnungColumn;
	@FXML
	private TableColumn<Gerue4t, Number> teilerColumn;
	@FXML
	private TableColumn<Gerue4t, Number> durchhangColumn;
	@FXML
	private TableColumn<Gerue4t, Winkel> azimutColumn;
	@FXML
	private TableColumn<Gerue4t, Number> deklinationColumn;
	@FXML
	private TableColumn<Gerue4t, LocalDate> datumColumn;
	@FXML
	private TableColumn<Gerue4t, Number> aenderungColumn;
	@FXML
	private TableColumn<Gerue4t, Winkel> neigungColumn;
	@FXML
	private TableColumn<Gerue4t, Vertik> vertikColumn;

	// Vermesser

	@FXML
	private TableView<Vermesser> vermesserTable;
	@FXML
	private TableColumn<Vermesser, Number> vermesserColumn;
	@FXML
	private TableColumn<Vermesser, String> nameColumn;
	@FXML
	private TableColumn<Vermesser, String> bemerkungColumn;

	// Ebenen

	@FXML
	private TableView<Ebene> ebenenTable;
	@FXML
	private TableColumn<Ebene, Number> ebeneColumn;
	@FXML
	private TableColumn<Ebene, String> ebeneBezeichnungColumn;
	@FXML
	private TableColumn<Ebene, String> ebeneBemerkungColumn;

	// Farben

	@FXML
	private ColorPicker colorPicker1;
	/**
	 * Together with colorPicker1, the numbered pickers up to colorPicker16 map to getFarbe_1
	 * indexes 0 to 15: loadSetup reads them and handleFarben writes them back.
	 */
	@FXML
	private ColorPicker colorPicker2;
	@FXML
	private ColorPicker colorPicker3;
	@FXML
	private ColorPicker colorPicker4;
	@FXML
	private ColorPicker colorPicker5;
	@FXML
	private ColorPicker colorPicker6;
	@FXML
	private ColorPicker colorPicker7;
	@FXML
	private ColorPicker colorPicker8;
	@FXML
	private ColorPicker colorPicker9;
	@FXML
	private ColorPicker colorPicker10;
	@FXML
	private ColorPicker colorPicker11;
	@FXML
	private ColorPicker colorPicker12;
	@FXML
	private ColorPicker colorPicker13;
	@FXML
	private ColorPicker colorPicker14;
	@FXML
	private ColorPicker colorPicker15;
	@FXML
	private ColorPicker colorPicker16;
	/**
	 * The five line-colour pickers from here to colorPickerRechts each have their own getter and
	 * setter in the colour model.
	 */
	@FXML
	private ColorPicker colorPickerLinien;
	@FXML
	private ColorPicker colorPickerQuerschnitte;
	@FXML
	private ColorPicker colorPickerHilfslinien;
	@FXML
	private ColorPicker colorPickerLinks;
	@FXML
	private ColorPicker colorPickerRechts;
	/**
	 * The pickers from here to colorPickerSteinFüllung map in order to getSymbolFarbe indexes 0 to
	 * 9.
	 */
	@FXML
	private ColorPicker colorPickerDefault;
	@FXML
	private ColorPicker colorPickerGewässer;
	@FXML
	private ColorPicker colorPickerMesslinien;
	@FXML
	private ColorPicker colorPickerSteine;
	@FXML
	private ColorPicker colorPickerHöhenlinien;
	@FXML
	private ColorPicker colorPickerEis;
	@FXML
	private ColorPicker colorPickerLehm;
	@FXML
	private ColorPicker colorPickerSinter;
	@FXML
	private ColorPicker colorPickerGang;
	@FXML
	private ColorPicker colorPickerSteinFüllung;

	// Schriftarten

	@FXML
	private ComboBox<String> font1;
	/**
	 * All three font boxes get the same list of system font family names; each choice is previewed
	 * in the matching label at 24 points.
	 */
	@FXML
	private ComboBox<String> font2;
	@FXML
	private ComboBox<String> font3;

	@FXML
	private Label labelFont1;
	@FXML
	private Label labelFont2;
	@FXML
	private Label labelFont3;

	// Symbole

	@FXML
	private TableView<Symbol> symbolTable;
	@FXML
	private TableColumn<Symbol, String> svgNameColumn;
	@FXML
	private TableColumn<Symbol, String> svgBezeichnungColumn;
	/**
	 * Checkbox column bound to the symbol's select property; its cells also reload the editor
	 * whenever they update.
	 */
	@FXML
	private TableColumn<Symbol, Boolean> svgAuswaehlbarColumn;

	@FXML
	private TextField svgName;
	@FXML
	private TextField svgBezeichnung;
	/**
	 * Stroke and fill colour of the edited symbol; changes arrive through handleSymbolFarben and
	 * handleSymbolFillFarben.
	 */
	@FXML
	private ColorPicker svgColorPicker;
	@FXML
	private ColorPicker svgFillColorPicker;
	@FXML
	private CheckBox svgDrehbar;
	@FXML
	private CheckBox svgAuswählbar;
	@FXML
	private CheckBox svgFill;
	/**
	 * Scale applied to the path when drawing the preview; shown with up to three decimals.
	 */
	@FXML
	private TextField svgScale;
	@FXML
	private TextArea svgPath;
	/**
	 * Preview surface redrawn by drawSymbol after every change to the path, scale, fill, colours
	 * or pattern sizes.
	 */
	@FXML
	private Canvas svgCanvas;
	@FXML
	private CheckBox pattern;
	/**
	 * The two symbol-size fields and the spacing fields below set the blue and red rectangles
	 * drawn over the preview when displayPattern is on.
	 */
	@FXML
	private TextField xsymb;
	@FXML
	private TextField ysymb;
	@FXML
	private TextField xdist;
	@FXML
	private TextField ydist;
	@FXML
	private TextField xrand;
	@FXML
	private TextField yrand;
	/**
	 * Toggles the pattern rectangles on the preview; handleDisplay redraws when it changes.
	 */
	@FXML
	private ToggleButton displayPattern;

	// Aktionen

	@FXML
	public void initialize() {
		// Allgemein
		frames.getItems().addAll(5, 10, 25, 50, 100);
		// The choices are frames per second; the listeners store 1000 divided by the choice, so 25
		// becomes 40 milliseconds per frame.
		framesVolumen.getItems().addAll(5, 10, 25, 50, 100);
		animationTime.getItems().addAll(1, 2, 4, 8, 16);
		volumenFaces.getItems().addAll(8, 16, 32, 64, 128);
		druckAuflösung.getItems().addAll(FXCollections.observableArrayList(DruckAufluf6sung.values()));
		// Placeholder default until loadSetup sets the Setup's value.
		druckAuflösung.setValue(DruckAufluf6sung.R300);
		language.getItems().addAll(FXCollections.observableArrayList(Sprache.values()));
		// One more visible row than there are languages, so the whole list opens without a scroll
		// bar.
		language.setVisibleRowCount(language.getItems().size() + 1);
		language.setValue(Sprache.DE);
		numberFormat.getItems().addAll(FXCollections.observableArrayList(Zahlen.values()));
		numberFormat.setValue(Zahlen.DE);
		dateFormat.getItems().addAll(FXCollections.observableArrayList(Datum.values()));
		dateFormat.setValue(Datum.DE);

		// Schriftarten

		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// Reads the font family names once through AWT's graphics environment; the same array
		// feeds all three font boxes.
		String[] fontNames = ge.getAvailableFontFamilyNames();
		font1.getItems().addAll(fontNames);
		font2.getItems().addAll(fontNames);
		font3.getItems().addAll(fontNames);

		// Setup

		setupViewAllgemein.expandedProperty().addListener(new ChangeListener<Boolean>() {

			// Opening the general pane (new value true) reloads every control from the data
			// model's current Setup; collapsing it does nothing.
			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldValue, Boolean newValue) {
				if (newValue == true) {
					loadSetup();
				}
			}
		});

		// Allgemein

		utmZoneLon.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// The new focus state is false when the field loses focus, so the value is taken
				// only on leaving the field and only once a Setup is loaded.
				if (arg2 == false && setup != null) {
					// The old value is kept so that the saved flag is cleared only when the stored
					// zone really changes.
					int oldutmZoneLon = setup.getZoneLon();
					try {
						String s = utmZoneLon.getText();
						// A zero is kept as "no zone"; any other number is clamped to 1 to 60, so
						// "75" stores 60 and "-3" stores 1. Empty or non-numeric text throws and
						// stores 0.
						long i = Long.parseLong(s);
						if (i == 0) {
							setup.setZoneLon(0);
						} else {
							setup.setZoneLon((int) Math.max(1, Math.min(60, Long.parseLong(s))));
						}
					} catch (Exception e) {
						setup.setZoneLon(0);
					}
					// Writes the stored value back, so the field always shows what Setup holds,
					// for example "60" after "75" was typed.
					utmZoneLon.setText(String.format("%d", (int) setup.getZoneLon()));
					if (oldutmZoneLon != setup.getZoneLon()) {
						mainApp.getDataModel().setSaved(false);
					}
				}
			}
		});

		utmZoneLat.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				if (arg2 == false && setup != null) {
					// Only the first character counts after upper-casing. Empty text or a leading
					// space stores the null character; "o" becomes "P"; anything else is clamped
					// between 'C' and 'X', so "b" gives 'C' and "z" gives 'X'.
					char oldutmZoneLat = setup.getZoneLat();
					String s = utmZoneLat.getText();
					s = s.toUpperCase();
					if (s.isEmpty() || s.charAt(0) == ' ') {
						setup.setZoneLat('\0');
					} else {
						if (s.charAt(0) == 'O') {
							s = "P";
						}
						setup.setZoneLat((char) Math.max('C', Math.min('X', s.charAt(0))));
					}
					utmZoneLat.setText(setup.getZoneLat() + "");
					if (oldutmZoneLat != setup.getZoneLat()) {
						mainApp.getDataModel().setSaved(false);
					}
				}
			}
		});

		grenzwinkelSenkrecht.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Accepts a comma as decimal separator, clamps to 0 to 90 and stores the unrounded
				// value; invalid text stores 0.0. For example, "12,6" stores 12.6 and the field
				// then shows "13".
				if (arg2 == false && setup != null) {
					double oldGrenzwinkelSenkrecht = setup.getGrenzwinkelSenkrecht();
					try {
						String s = grenzwinkelSenkrecht.getText();
						s = s.replace(",", ".");
						setup.setGrenzwinkelSenkrecht(Math.max(0, Math.min(90, Double.parseDouble(s))));
					} catch (Exception e) {
						setup.setGrenzwinkelSenkrecht(0.0);
					}
					grenzwinkelSenkrecht.setText(String.format("%.0f", setup.getGrenzwinkelSenkrecht()));
					if (oldGrenzwinkelSenkrecht != setup.getGrenzwinkelSenkrecht()) {
						mainApp.getDataModel().setSaved(false);
					}
				}
			}
		});

		grenzwinkelSpitzerWinkel.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Same parse, clamp and display rules as the perpendicular angle field above.
				if (arg2 == false && setup != null) {
					double oldGrenzwinkelSpitzerWinkel = setup.getGrenzwinkelSpitzerWinkel();
					try {
						String s = grenzwinkelSpitzerWinkel.getText();
						s = s.replace(",", ".");
						setup.setGrenzwinkelSpitzerWinkel(Math.max(0, Math.min(90, Double.parseDouble(s))));
					} catch (Exception e) {
						setup.setGrenzwinkelSpitzerWinkel(0.0);
					}
					grenzwinkelSpitzerWinkel.setText(String.format("%.0f", setup.getGrenzwinkelSpitzerWinkel()));
					if (oldGrenzwinkelSpitzerWinkel != setup.getGrenzwinkelSpitzerWinkel()) {
						mainApp.getDataModel().setSaved(false);
					}
				}
			}
		});

		grenzwinkelAbzweig.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Same parse, clamp and display rules as the perpendicular angle field.
				if (arg2 == false && setup != null) {
					double oldGrenzwinkelAbzweig = setup.getGrenzwinkelAbzweig();
					try {
						String s = grenzwinkelAbzweig.getText();
						s = s.replace(",", ".");
						setup.setGrenzwinkelAbzweig(Math.max(0, Math.min(90, Double.parseDouble(s))));
					} catch (Exception e) {
						setup.setGrenzwinkelAbzweig(0.0);
					}
					grenzwinkelAbzweig.setText(String.format("%.0f", setup.getGrenzwinkelAbzweig()));
					if (oldGrenzwinkelAbzweig != setup.getGrenzwinkelAbzweig()) {
						mainApp.getDataModel().setSaved(false);
					}
				}
			}
		});

		querschnitteSenkrecht.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Each toggle stores the flag, disables grenzwinkelSpitzerWinkel while
				// perpendicular cross sections are on, and clears the saved flag.
				if (setup != null) {
					setup.setQuerschnitteSenkrecht(querschnitteSenkrecht.isSelected());
					grenzwinkelSpitzerWinkel.setDisable(setup.isQuerschnitteSenkrecht());
					mainApp.getDataModel().setSaved(false);
				}
			}
		});

		maxAusgleich.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Parses a long and casts it to int; there is no range check, and any parse
				// failure stores 500.
				if (arg2 == false && setup != null) {
					try {
						setup.setMaxAusgleich((int) Long.parseLong(maxAusgleich.getText()));
					} catch (Exception e) {
						setup.setMaxAusgleich(500);
					}
					maxAusgleich.setText(String.format("%d", (int) setup.getMaxAusgleich()));
				}
			}
		});

		frames.valueProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2) {
				// Converts the frames per second to milliseconds with integer division, then shows
				// 1000 divided by the stored time. For example, 25 gives 40 and then 25 again, and
				// 100 gives 10 and then 100.
				if (setup != null && !ansichtLaden) {
					int i = (Integer) frames.getValue();
					setup.setFrameTime(1000 / i);
					frames.setValue(1000 / setup.getFrameTime());
				}
			}
		});

		framesVolumen.valueProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2) {
				// Same conversion as frames, for the volume animation's frame time.
				if (setup != null && !ansichtLaden) {
					int i = (Integer) framesVolumen.getValue();
					setup.setFrameTimeVolumen(1000 / i);
					framesVolumen.setValue(1000 / setup.getFrameTimeVolumen());
				}
			}
		});

		volumenFaces.valueProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2) {
				// Stores the face count unchanged, then shows the stored value.
				if (setup != null && !ansichtLaden) {
					setup.setVolumenFaces((Integer) volumenFaces.getValue());
					volumenFaces.setValue(setup.getVolumenFaces());
				}
			}
		});

		volumenDefault.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Rounds to two decimals before clamping to 0 to 10. For example, "2,345" gives
				// 234.5, which rounds to 235 and becomes 2.35; "12" becomes 10. Invalid text
				// stores 1.
				if (arg2 == false && setup != null) {
					double oldVolumenDefault = setup.getVolumenDefault();
					try {
						String s = volumenDefault.getText();
						s = s.replace(",", ".");
						setup.setVolumenDefault(Math.max(0, Math.min(10, Math.round(100 * Double.parseDouble(s)) / 100.0)));
					} catch (Exception e) {
						setup.setVolumenDefault(1);
					}
					// The pattern 0.00 always shows two decimals, so a stored 1 appears as 1.00
					// with the locale's separator.
					DecimalFormat df = new DecimalFormat("0.00");
					volumenDefault.setText(df.format(setup.getVolumenDefault()));
					if (oldVolumenDefault != setup.getVolumenDefault()) {
						mainApp.getDataModel().setSaved(false);
					}
				}
			}
		});

		volumenGlanz.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				if (setup != null) {
					setup.setVolumenGlanz(volumenGlanz.isSelected());
					mainApp.getDataModel().setSaved(false);
				}
			}
		});

		animationTime.valueProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2) {
				// Stores the chosen seconds unchanged and shows the stored value back.
				if (setup != null && !ansichtLaden) {
					int i = (Integer) animationTime.getValue();
					setup.setAnimationTime(i);
					animationTime.setValue(setup.getAnimationTime());
				}
			}
		});

		druckAuflösung.valueProperty().addListener(new ChangeListener<DruckAufluf6sung>() {

			@Override
			public void changed(ObservableValue<? extends DruckAufluf6sung> arg0, DruckAufluf6sung arg1, DruckAufluf6sung arg2) {
				// Guarded by ansichtLaden, like the other combo boxes, so loadSetup's setValue is
				// not written back.
				if (setup != null && !ansichtLaden) {
					setup.setDruckAuflösung(druckAuflösung.getValue());
				}
			}
		});

		pocketTopoGerät360.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Any parse failure, including empty text, stores 0; the field is then rewritten
				// with the stored number.
				if (arg2 == false && setup != null) {
					long oldpocketTopoGerät360 = setup.getPocketTopoGerät360();
					try {
						setup.setPocketTopoGerät360(Long.parseLong(pocketTopoGerät360.getText()));
					} catch (Exception e) {
						setup.setPocketTopoGerät360(0l);
					}
					pocketTopoGerät360.setText(String.format("%d", (long) setup.getPocketTopoGerät360()));
					if (oldpocketTopoGerät360 != setup.getPocketTopoGerät360()) {
						mainApp.getDataModel().setSaved(false);
					}
				}
			}
		});

		pocketTopoGerät400.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Same parse and fallback rules as pocketTopoGerät360.
				if (arg2 == false && setup != null) {
					long oldpocketTopoGerät400 = setup.getPocketTopoGerät400();
					try {
						setup.setPocketTopoGerät400(Long.parseLong(pocketTopoGerät400.getText()));
					} catch (Exception e) {
						setup.setPocketTopoGerät400(0l);
					}
					pocketTopoGerät400.setText(String.format("%d", (long) setup.getPocketTopoGerät400()));
					if (oldpocketTopoGerät400 != setup.getPocketTopoGerät400()) {
						mainApp.getDataModel().setSaved(false);
					}
				}
			}
		});

		pocketTopoFarbe.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Same parse and fallback rules as pocketTopoGerät360.
				if (arg2 == false && setup != null) {
					long oldpocketTopoFarbe = setup.getPocketTopoFarbe();
					try {
						setup.setPocketTopoFarbe(Long.parseLong(pocketTopoFarbe.getText()));
					} catch (Exception e) {
						setup.setPocketTopoFarbe(0l);
					}
					pocketTopoFarbe.setText(String.format("%d", (long) setup.getPocketTopoFarbe()));
					if (oldpocketTopoFarbe != setup.getPocketTopoFarbe()) {
						mainApp.getDataModel().setSaved(false);
					}
				}
			}
		});

		omegaSymbol.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Each toggle stores the flag and clears the saved flag.
				if (setup != null) {
					setup.setOmegaSymbol(omegaSymbol.isSelected());
					mainApp.getDataModel().setSaved(false);

				}
			}
		});
		
		proxy.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Enables host and port only while the checkbox is on; the stored host and port
				// are kept when it is turned off.
				if (setup != null) {
					setup.setProxy(proxy.isSelected());
					proxyHost.setDisable(!setup.isProxy());
					proxyPort.setDisable(!setup.isProxy());
				}
			}
		});

		proxyHost.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Stores the host with surrounding spaces removed and shows the trimmed text.
				if (arg2 == false && setup != null) {
					String oldProxyHost = setup.getProxyHost();
					setup.setProxyHost(proxyHost.getText().trim());
					proxyHost.setText(setup.getProxyHost());
					if (oldProxyHost.equals(setup.getProxyHost())) {
					}
				}
			}
		});

		proxyPort.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// The port is kept as trimmed text, with no numeric check.
				if (arg2 == false && setup != null) {
					String oldProxyPort = setup.getProxyPort();
					setup.setProxyPort(proxyPort.getText().trim());
					proxyPort.setText(setup.getProxyPort());
					if (oldProxyPort.equals(setup.getProxyPort())) {
					}
				}
			}
		});

		benutzername.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Trims the name. Only when it differs from the stored one is the demo state
				// recomputed from name and code and the ribbon's version refreshed. equals is
				// called on the old name, so Setup must return a non-null name.
				if (arg2 == false && setup != null) {
					String oldBenutzername = setup.getBenutzername();
					setup.setBenutzername(benutzername.getText().trim());
					benutzername.setText(setup.getBenutzername());
					if (!oldBenutzername.equals(setup.getBenutzername())) {
						setup.setDemo(setup.getBenutzername(), setup.getFreischaltcode());
						ribbonController.setVersion();
					}
				}
			}
		});

		freischaltcode.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Trims and upper-cases the code, so " ab12 " is stored and shown as "AB12"; a
				// real change triggers the same demo recomputation as the user name.
				if (arg2 == false && setup != null) {
					String oldFreischaltcode = setup.getFreischaltcode();
					setup.setFreischaltcode(freischaltcode.getText().trim().toUpperCase());
					freischaltcode.setText(setup.getFreischaltcode());
					if (!oldFreischaltcode.equals(setup.getFreischaltcode())) {
						setup.setDemo(setup.getBenutzername(), setup.getFreischaltcode());
						ribbonController.setVersion();
					}
				}
			}
		});

		versionsUpdate.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// These three flags are only stored in Setup; the data model's saved flag is left
				// as it is.
				if (setup != null) {
					setup.setVersionsUpdate(versionsUpdate.isSelected());
				}
			}
		});

		updateZip.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				if (setup != null) {
					setup.setUpdateZip(updateZip.isSelected());
				}
			}
		});

		exportOpen.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				if (setup != null) {
					setup.setExportOpen(exportOpen.isSelected());
				}
			}
		});

		language.valueProperty().addListener(new ChangeListener<Sprache>() {

			@Override
			public void changed(ObservableValue<? extends Sprache> arg0, Sprache arg1, Sprache arg2) {
				// Skipped while loadSetup runs, so only choices the user makes reach Setup.
				if (setup != null && !ansichtLaden) {
					setup.setLanguage(language.getValue());
				}
			}
		});

		numberFormat.valueProperty().addListener(new ChangeListener<Zahlen>() {

			@Override
			public void changed(ObservableValue<? extends Zahlen> arg0, Zahlen arg1, Zahlen arg2) {
				if (setup != null && !ansichtLaden) {
					setup.setNumberFormat(numberFormat.getValue());
				}
			}
		});

		dateFormat.valueProperty().addListener(new ChangeListener<Datum>() {

			@Override
			public void changed(ObservableValue<? extends Datum> arg0, Datum arg1, Datum arg2) {
				if (setup != null && !ansichtLaden) {
					setup.setDateFormat(dateFormat.getValue());
				}
			}
		});

		// Schriftarten

		font1.valueProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> arg0, String arg1, String arg2) {
				// Clears the saved flag, stores the family name and renders the preview label in
				// that family at 24 points.
				if (setup != null && !ansichtLaden) {
					mainApp.getDataModel().setSaved(false);
					setup.setFont1(font1.getValue());
					labelFont1.setFont(Font.font(font1.getValue(), 24));
				}
			}
		});

		font2.valueProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> arg0, String arg1, String arg2) {
				// Same steps as font1, for the second font.
				if (setup != null && !ansichtLaden) {
					mainApp.getDataModel().setSaved(false);
					setup.setFont2(font2.getValue());
					labelFont2.setFont(Font.font(font2.getValue(), 24));
				}
			}
		});

		font3.valueProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> arg0, String arg1, String arg2) {
				// Same steps as font1, for the third font.
				if (setup != null && !ansichtLaden) {
					mainApp.getDataModel().setSaved(false);
					setup.setFont3(font3.getValue());
					labelFont3.setFont(Font.font(font3.getValue(), 24));
				}
			}
		});

		// Symbol

		svgName.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> arg0, String arg1, String arg2) {
				// textProperty fires on every keystroke, so the name is stored while typing.
				// symbolLaden keeps loadSymbol's own setText calls from writing back.
				if (setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					symbol.setName(svgName.getText());
				}
			}
		});

		svgBezeichnung.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> arg0, String arg1, String arg2) {
				// Same per-keystroke storing as svgName, for the description.
				if (setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					symbol.setBezeichnung(svgBezeichnung.getText());
				}
			}
		});

		svgScale.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// On leaving the field, a comma becomes a dot and the value is stored with no
				// range check; invalid text stores 1.0. The field shows at most three decimals, so
				// 0.12345 is stored but shown as 0.123. The preview is redrawn.
				if (arg2 == false && setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					String s = svgScale.getText();
					s = s.replace(",", ".");
					try {
						symbol.setScale(Double.parseDouble(s));
					} catch (Exception e) {
						symbol.setScale(1.0);
					}
					DecimalFormat df = new DecimalFormat("0.###");
					svgScale.setText(df.format(symbol.getScale()));
					drawSymbol();
				}
			}
		});

		svgDrehbar.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Stores the rotatable flag; the preview does not depend on it, so no redraw is
				// needed.
				if (setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					symbol.setRotate(svgDrehbar.isSelected());
				}
			}
		});

		svgAuswählbar.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Besides storing the flag, the symbol is passed on to
				// ribbonController.selectSymbol.
				if (setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					symbol.setSelect(svgAuswählbar.isSelected());
					ribbonController.selectSymbol(symbol);
				}
			}
		});

		svgFill.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Fill changes the preview, so it is redrawn.
				if (setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					symbol.setFill(svgFill.isSelected());
					drawSymbol();
				}
			}
		});

		pattern.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Stores the flag, passes the symbol to the ribbon and redraws.
				if (setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					symbol.setPattern(pattern.isSelected());
					ribbonController.selectSymbol(symbol);
					drawSymbol();
				}
			}
		});

		xsymb.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Same parse rules as svgScale: a comma becomes a dot, invalid text stores 1.0, up
				// to three decimals are shown, and the blue pattern rectangle is redrawn.
				if (arg2 == false && setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					String s = xsymb.getText();
					s = s.replace(",", ".");
					try {
						symbol.setXsymb(Double.parseDouble(s));
					} catch (Exception e) {
						symbol.setXsymb(1.0);
					}
					DecimalFormat df = new DecimalFormat("0.###");
					xsymb.setText(df.format(symbol.getXsymb()));
					drawSymbol();
				}
			}
		});

		ysymb.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Same parse, fallback and redraw rules as xsymb.
				if (arg2 == false && setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					String s = ysymb.getText();
					s = s.replace(",", ".");
					try {
						symbol.setYsymb(Double.parseDouble(s));
					} catch (Exception e) {
						symbol.setYsymb(1.0);
					}
					DecimalFormat df = new DecimalFormat("0.###");
					ysymb.setText(df.format(symbol.getYsymb()));
					drawSymbol();
				}
			}
		});

		xdist.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Same parse rules as xsymb; this value sizes the red pattern rectangle.
				if (arg2 == false && setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					String s = xdist.getText();
					s = s.replace(",", ".");
					try {
						symbol.setXdist(Double.parseDouble(s));
					} catch (Exception e) {
						symbol.setXdist(1.0);
					}
					DecimalFormat df = new DecimalFormat("0.###");
					xdist.setText(df.format(symbol.getXdist()));
					drawSymbol();
				}
			}
		});

		ydist.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Same parse rules as xsymb; this value sizes the red pattern rectangle's height.
				if (arg2 == false && setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					String s = ydist.getText();
					s = s.replace(",", ".");
					try {
						symbol.setYdist(Double.parseDouble(s));
					} catch (Exception e) {
						symbol.setYdist(1.0);
					}
					DecimalFormat df = new DecimalFormat("0.###");
					ydist.setText(df.format(symbol.getYdist()));
					drawSymbol();
				}
			}
		});

		xrand.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Same parse, fallback and redraw rules as xsymb.
				if (arg2 == false && setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					String s = xrand.getText();
					s = s.replace(",", ".");
					try {
						symbol.setXrand(Double.parseDouble(s));
					} catch (Exception e) {
						symbol.setXrand(1.0);
					}
					DecimalFormat df = new DecimalFormat("0.###");
					xrand.setText(df.format(symbol.getXrand()));
					drawSymbol();
				}
			}
		});

		yrand.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// Same parse, fallback and redraw rules as xsymb.
				if (arg2 == false && setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					String s = yrand.getText();
					s = s.replace(",", ".");
					try {
						symbol.setYrand(Double.parseDouble(s));
					} catch (Exception e) {
						symbol.setYrand(1.0);
					}
					DecimalFormat df = new DecimalFormat("0.###");
					yrand.setText(df.format(symbol.getYrand()));
					drawSymbol();
				}
			}
		});

		svgPath.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> arg0, String arg1, String arg2) {
				// Stores the path on every keystroke, with each comma replaced by a dot, and
				// redraws the preview each time.
				if (setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					symbol.setPath(svgPath.getText().replace(",", "."));
					drawSymbol();
				}
			}
		});

		// Geräte

		geraetColumn.setCellValueFactory(cellData -> cellData.getValue().gerätProperty());
		// Each column shows a property of the device, so a committed cell edit writes straight
		// into the Gerue4t object in the model list.
		bezeichnungColumn.setCellValueFactory(cellData -> cellData.getValue().bezeichnungProperty());
		durchhangColumn.setCellValueFactory(cellData -> cellData.getValue().durchhangProperty());
		teilerColumn.setCellValueFactory(cellData -> cellData.getValue().teilerProperty());
		azimutColumn.setCellValueFactory(cellData -> cellData.getValue().azimutProperty());
		deklinationColumn.setCellValueFactory(cellData -> cellData.getValue().deklinationProperty());
		datumColumn.setCellValueFactory(cellData -> cellData.getValue().datumProperty());
		aenderungColumn.setCellValueFactory(cellData -> cellData.getValue().änderungProperty());
		neigungColumn.setCellValueFactory(cellData -> cellData.getValue().neigungProperty());
		vertikColumn.setCellValueFactory(cellData -> cellData.getValue().vertikProperty());

		// Every column gets an EditingCell configured with the ColumnTypes value that matches its
		// data type; the three enum columns also receive their enum's values as choices.
		geraetColumn.setCellFactory(column -> {

			return new EditingCell<Gerue4t, Number>(mainApp, true, ColumnTypes.NATURAL);
		});

		bezeichnungColumn.setCellFactory(column -> {

			return new EditingCell<Gerue4t, String>(mainApp, true, ColumnTypes.STRING);
		});

		durchhangColumn.setCellFactory(column -> {

			return new EditingCell<Gerue4t, Number>(mainApp, true, ColumnTypes.DECIMAL2);
		});

		teilerColumn.setCellFactory(column -> {

			return new EditingCell<Gerue4t, Number>(mainApp, true, ColumnTypes.NUMBER);
		});

		azimutColumn.setCellFactory(column -> {

			return new EditingCell<Gerue4t, Winkel>(mainApp, true, ColumnTypes.COMBOBOX, FXCollections.observableArrayList(Winkel.values()));
		});

		deklinationColumn.setCellFactory(column -> {

			return new EditingCell<Gerue4t, Number>(mainApp, true, ColumnTypes.DECIMAL2);
		});

		datumColumn.setCellFactory(column -> {

			return new EditingCell<Gerue4t, LocalDate>(mainApp, true, ColumnTypes.DATE);
		});

		aenderungColumn.setCellFactory(column -> {

			return new EditingCell<Gerue4t, Number>(mainApp, true, ColumnTypes.DECIMAL2);
		});

		neigungColumn.setCellFactory(column -> {

			return new EditingCell<Gerue4t, Winkel>(mainApp, true, ColumnTypes.COMBOBOX, FXCollections.observableArrayList(Winkel.values()));
		});

		vertikColumn.setCellFactory(column -> {

			return new EditingCell<Gerue4t, Vertik>(mainApp, true, ColumnTypes.COMBOBOX, FXCollections.observableArrayList(Vertik.values()));
		});

		// Multi-selection lets one delete remove several devices. The empty placeholder hides the
		// default empty-table text, and the width follows the titled pane.
		geraetTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		geraetTable.setPlaceholder(new Label(""));
		geraetTable.prefWidthProperty().bind(setupViewGeräte.widthProperty());

		// Vermesser

		vermesserColumn.setCellValueFactory(cellData -> cellData.getValue().vermesserProperty());
		nameColumn.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
		bemerkungColumn.setCellValueFactory(cellData -> cellData.getValue().bemerkungProperty());

		vermesserColumn.setCellFactory(column -> {

			// These cells are built with the shorter EditingCell constructor, without the boolean
			// argument the device cells pass.
			return new EditingCell<Vermesser, Number>(mainApp, ColumnTypes.NATURAL);
		});

		nameColumn.setCellFactory(column -> {

			return new EditingCell<Vermesser, String>(mainApp, ColumnTypes.STRING);
		});

		bemerkungColumn.setCellFactory(column -> {

			return new EditingCell<Vermesser, String>(mainApp, ColumnTypes.STRING);
		});

		// Same selection, placeholder and width setup as the device table.
		vermesserTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		vermesserTable.setPlaceholder(new Label(""));
		vermesserTable.prefWidthProperty().bind(setupViewVermesser.widthProperty());

		// Ebenen

		ebeneColumn.setCellValueFactory(cellData -> cellData.getValue().ebeneProperty());
		ebeneBezeichnungColumn.setCellValueFactory(cellData -> cellData.getValue().bezeichnungProperty());
		ebeneBemerkungColumn.setCellValueFactory(cellData -> cellData.getValue().bemerkungProperty());

		ebeneColumn.setCellFactory(column -> {

			return new EditingCell<Ebene, Number>(mainApp, ColumnTypes.NATURAL);
		});

		ebeneBezeichnungColumn.setCellFactory(column -> {

			return new EditingCell<Ebene, String>(mainApp, ColumnTypes.STRING);
		});

		ebeneBemerkungColumn.setCellFactory(column -> {

			return new EditingCell<Ebene, String>(mainApp, ColumnTypes.STRING);
		});

		// Same selection, placeholder and width setup as the device table.
		ebenenTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		ebenenTable.setPlaceholder(new Label(""));
		ebenenTable.prefWidthProperty().bind(setupViewEbenen.widthProperty());

		// Symbole

		svgNameColumn.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
		svgBezeichnungColumn.setCellValueFactory(cellData -> cellData.getValue().bezeichnungProperty());

		svgNameColumn.setCellFactory(column -> {

			return new EditingCell<Symbol, String>(mainApp, ColumnTypes.STRING);
		});

		svgBezeichnungColumn.setCellFactory(column -> {

			return new EditingCell<Symbol, String>(mainApp, ColumnTypes.STRING);
		});

		// Every row gets handlers for reordering or copying the selected symbols by drag and drop.
		symbolTable.setRowFactory(tv -> {

			final TableRow<Symbol> row = new TableRow<>();

			// Ziehen und Ablegen aufsetzen

			row.setOnDragDetected(event -> {

				// The dragboard holds only the marker string "Data"; the table's current selection
				// defines which symbols are moved or copied.
				Dragboard db = row.startDragAndDrop(TransferMode.COPY_OR_MOVE);
				ClipboardContent content = new ClipboardContent();
				content.putString("Data");
				db.setContent(content);
				event.consume();
			});

			row.setOnDragOver(event -> {

				Dragboard db = event.getDragboard();
				// A drop is accepted only when the marker is present, the row holds a symbol and
				// the row is not itself selected, so rows cannot be dropped onto themselves.
				if (db.hasString() && db.getString().equals("Data") && !row.isEmpty() && !row.isSelected()) {
					event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
				}
				event.consume();
			});

			row.setOnDragEntered(event -> {

				Dragboard db = event.getDragboard();
				if (db.hasString() && db.getString().equals("Data") && !row.isEmpty() && !row.isSelected()) {
					// Highlights a valid target row; the exit handler clears the style again.
					row.setStyle("-fx-background-color: linear-gradient(#e2b8fd 0%, #d191fb 100%);");
				}
			});

			row.setOnDragExited(event -> {

				row.setStyle("");
			});

			row.setOnDragDropped(event -> {

				// Rebuilds the whole list. It copies all items and the selection, empties the
				// table, and in MOVE mode drops the selected symbols from the copy. It then
				// re-adds the rest with new numbers and puts clones of the selection at the
				// target. For example, with A0 B1 C2 D3, A selected and a MOVE onto C, the result
				// is B0 A'1 C2 D3; a COPY gives A0 B1 A'2 C3 D4.
				Dragboard db = event.getDragboard();
				boolean success = false;
				if (db.hasString()) {
					if (symbolTable.getSelectionModel().getSelectedItems().size() >= 1) {
						mainApp.getDataModel().setSaved(false);
						ObservableList<Symbol> symbolsToUpdate = FXCollections.observableArrayList(symbolTable.getItems());
						ObservableList<Symbol> symbolsToMove = FXCollections.observableArrayList(symbolTable.getSelectionModel().getSelectedItems());
						// The row under the pointer is the drop target.
						Symbol selectedSymbol = (Symbol)row.getItem();
						// Empties the table; every item is added again below in its new order.
						symbolTable.getItems().removeAll(symbolsToUpdate);
						if (event.getTransferMode() == TransferMode.MOVE) {
							symbolsToUpdate.removeAll(symbolsToMove);
						}
						int i = 0;
						for (Symbol sym : symbolsToUpdate) {
							// For any target except the last row, the clones go before the target.
							// For the last row, they go after it, through the check below, so a
							// MOVE of A onto D in A B C D gives B0 C1 D2 A'3.
							if (selectedSymbol == sym && selectedSymbol != symbolsToUpdate.get(symbolsToUpdate.size() - 1)) {
								// In Mitte bzw. Anfang
								for (Symbol moveSymbol : symbolsToMove) {
									// Clones are separate objects from the dragged symbols; in
									// MOVE mode they replace the originals, which are not
									// re-added.
									Symbol pasteSymbol = moveSymbol.clone();
									pasteSymbol.setSymbol(i);
									symbolTable.getItems().add(pasteSymbol);
									symbolTable.getSelectionModel().select(pasteSymbol);
									i++;
								}
							}
							// Each symbol gets its new position as its number, so numbers stay 0,
							// 1, 2 and so on in table order.
							sym.setSymbol(i);
							symbolTable.getItems().add(sym);
							i++;
							if (selectedSymbol == sym && selectedSymbol == symbolsToUpdate.get(symbolsToUpdate.size() - 1)) {
								// Im Ende
								for (Symbol moveSheet : symbolsToMove) {
									Symbol pasteSheet = moveSheet.clone();
									pasteSheet.setSymbol(i);
									symbolTable.getItems().add(pasteSheet);
									symbolTable.getSelectionModel().select(pasteSheet);
									i++;
								}
							}
						}
					}
					// The drop counts as completed whenever the dragboard holds a string, even if
					// nothing was selected.
					success = true;
				}
				event.setDropCompleted(success);
				event.consume();
			});

			return row;
		});

		// A drop ends any running auto-scroll and releases the thread.
		symbolTable.addEventFilter(DragEvent.DRAG_DROPPED, event -> {

			if (autoScrollThread != null) {
				autoScrollThread.stopScrolling();
				autoScrollThread = null;
			}
		});

		// Starts scrolling when the pointer is within 50 pixels of the table's top or bottom. For
		// a table 400 pixels high, that is y below 50 or above 350. Moving back into the middle
		// stops and releases the thread.
		symbolTable.addEventFilter(DragEvent.DRAG_OVER, event -> {

			double proximity = 50.0;
			Bounds tableBounds = symbolTable.getLayoutBounds();
			double dragY = event.getY();
			double topYProximity = tableBounds.getMinY() + proximity;
			double bottomYProximity = tableBounds.getMaxY() - proximity;

			if (dragY < topYProximity) {
				// A new thread is created only when none is running, so repeated drag-over events
				// do not start more.
				if (autoScrollThread == null) {
					autoScrollThread = new AutoScrollableTableThread(symbolTable);
					autoScrollThread.scrollUp();
					autoScrollThread.start();
				}
			} else if (dragY > bottomYProximity) {
				if (autoScrollThread == null) {
					autoScrollThread = new AutoScrollableTableThread(symbolTable);
					autoScrollThread.scrollDown();
					autoScrollThread.start();
				}
			} else {
				if (autoScrollThread != null) {
					autoScrollThread.stopScrolling();
					autoScrollThread = null;
				}
			}
		});

		symbolTable.prefWidthProperty().bind(setupViewSymbole.widthProperty());

		svgNameColumn.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
		// Whenever a name cell updates while the table has focus and has a selection, the editor
		// reloads the first selected symbol, so edits made in the table show in the editor.
		svgNameColumn.setCellFactory(column -> {
			EditingCell<Symbol, String> cell = new EditingCell<Symbol, String>(mainApp, ColumnTypes.STRING) {

				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					if (symbolTable.isFocused() && !symbolTable.getSelectionModel().getSelectedItems().isEmpty()) {
						loadSymbol(symbolTable.getSelectionModel().getSelectedItems().get(0));
					}
				}
			};
			return cell;
		});

		svgBezeichnungColumn.setCellValueFactory(cellData -> cellData.getValue().bezeichnungProperty());
		// Same editor reload on update as the name column.
		svgBezeichnungColumn.setCellFactory(column -> {
			EditingCell<Symbol, String> cell = new EditingCell<Symbol, String>(mainApp, ColumnTypes.STRING) {

				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					if (symbolTable.isFocused() && !symbolTable.getSelectionModel().getSelectedItems().isEmpty()) {
						loadSymbol(symbolTable.getSelectionModel().getSelectedItems().get(0));
					}
				}
			};
			return cell;
		});

		svgAuswaehlbarColumn.setCellValueFactory(cellData -> cellData.getValue().selectProperty());
		svgAuswaehlbarColumn.setCellFactory(column -> {

			// Unlike the text cells, this one reloads the first selected symbol on every update
			// without checking focus, so toggling the checkbox refreshes the editor's select
			// field.
			CheckBoxTableCell<Symbol, Boolean> cell = new CheckBoxTableCell<Symbol, Boolean>() {

				@Override
				public void updateItem(Boolean item, boolean empty) {
					super.updateItem(item, empty);
					if (!symbolTable.getSelectionModel().getSelectedItems().isEmpty()) {
						loadSymbol(symbolTable.getSelectionModel().getSelectedItems().get(0));
					}
				}
			};
			return cell;
		});
		symbolTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		symbolTable.setPlaceholder(new Label(""));

		// Any change of selection loads the first selected symbol, or null when nothing is
		// selected, and shows the selection count in the status bar.
		symbolTable.getSelectionModel().getSelectedIndices().addListener(new ListChangeListener<Integer>() {
			public void onChanged(Change change) {
				if (symbolTable.getSelectionModel().getSelectedItems().size() > 0) {
					loadSymbol(symbolTable.getSelectionModel().getSelectedItems().get(0));
				} else {
					loadSymbol(null);
				}
				bratatorController.setStatus(Messages.getString("SetupController.AusgewählteSymbole") + ": " + symbolTable.getSelectionModel().getSelectedItems().size());
			}
		});

		// The selection count is shown only while the symbol pane is open: collapsing (old value
		// true) clears the status text, and expanding sets it.
		setupViewSymbole.expandedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				if (arg1 == true) {
					bratatorController.setStatus("");
				}
				if (arg2 == true) {
					bratatorController.setStatus(Messages.getString("SetupController.AusgewählteSymbole") + ": " + symbolTable.getSelectionModel().getSelectedItems().size());
				}
			}
		});
	}

	// Symbole in Setup laden

	public void loadSymbol(Symbol symbol) {
		// The symbol is stored first and symbolLaden is set, so listeners fired by the setText and
		// setSelected calls below change nothing.
		this.symbol = symbol;
		symbolLaden = true;
		if (symbol != null) {
			// Shows at most three decimals, so a scale of 0.05 appears as 0.05 and 1.0 as 1.
			DecimalFormat df = new DecimalFormat("0.###");
			svgName.setText(symbol.getName());
			svgBezeichnung.setText(symbol.getBezeichnung());
			svgColorPicker.setValue(symbol.getColor());
			svgFillColorPicker.setValue(symbol.getFillColor());
			svgScale.setText(df.format(symbol.getScale()));
			svgDrehbar.setSelected(symbol.isRotate());
			svgAuswählbar.setSelected(symbol.isSelect());
			svgFill.setSelected(symbol.isFill());
			pattern.setSelected(symbol.isPattern());
			xsymb.setText(df.format(symbol.getXsymb()));
			ysymb.setText(df.format(symbol.getYsymb()));
			xdist.setText(df.format(symbol.getXdist()));
			ydist.setText(df.format(symbol.getYdist()));
			xrand.setText(df.format(symbol.getXrand()));
			yrand.setText(df.format(symbol.getYrand()));
			svgPath.setText(symbol.getPath());
			svgName.setDisable(false);
			svgBezeichnung.setDisable(false);
			svgColorPicker.setDisable(false);
			svgFillColorPicker.setDisable(false);
			svgScale.setDisable(false);
			svgDrehbar.setDisable(false);
			svgAuswählbar.setDisable(false);
			svgFill.setDisable(false);
			svgPath.setDisable(false);
			pattern.setDisable(false);
			xsymb.setDisable(false);
			ysymb.setDisable(false);
			xdist.setDisable(false);
			ydist.setDisable(false);
			xrand.setDisable(false);
			yrand.setDisable(false);
			// The flag is cleared before the ribbon call and the redraw, so later user edits are
			// stored again.
			symbolLaden = false;
			ribbonController.selectSymbol(symbol);
		} else {
			// With no symbol, every field is reset to an empty or zero value and disabled; the
			// ribbon is told that no symbol is selected.
			svgName.setText("");
			svgBezeichnung.setText("");
			svgColorPicker.setValue(Color.BLACK);
			svgFillColorPicker.setValue(Color.BLACK);
			svgScale.setText("0");
			svgDrehbar.setSelected(false);
			svgAuswählbar.setSelected(false);
			svgFill.setSelected(false);
			svgPath.setText("");
			pattern.setSelected(false);
			xsymb.setText("0");
			ysymb.setText("0");
			xdist.setText("0");
			ydist.setText("0");
			xrand.setText("0");
			yrand.setText("0");
			svgName.setDisable(true);
			svgBezeichnung.setDisable(true);
			svgColorPicker.setDisable(true);
			svgFillColorPicker.setDisable(true);
			svgScale.setDisable(true);
			svgDrehbar.setDisable(true);
			svgAuswählbar.setDisable(true);
			svgFill.setDisable(true);
			svgPath.setDisable(true);
			pattern.setDisable(true);
			xsymb.setDisable(true);
			ysymb.setDisable(true);
			xdist.setDisable(true);
			ydist.setDisable(true);
			xrand.setDisable(true);
			yrand.setDisable(true);
			symbolLaden = false;
			ribbonController.selectSymbol(null);
		}
		// Redraws for either case; drawSymbol tests the symbol field again.
		drawSymbol();
	}

	// Symbol anzeigen

	public void drawSymbol() {
		// The path is drawn centred, with a scale factor of canvas height / 72 * 2 * symbol scale.
		// The line width is divided by that scale, so the stroke stays 0.75 * height / 36 pixels
		// wide. For example, a 144-pixel canvas with scale 0.05 gives a factor of 0.2 and a line
		// width of 15, which is 3 pixels.
		if (symbol != null) {
			GraphicsContext gc = svgCanvas.getGraphicsContext2D();
			double scale = symbol.getScale();
			gc.setFill(Color.WHITE);
			gc.fillRect(0, 0, svgCanvas.getWidth(), svgCanvas.getHeight());
			gc.setStroke(symbol.getColor());
			// save and restore keep the centring translation, the scale and the thick line width
			// from reaching the frame and pattern rectangles drawn afterwards.
			gc.save();
			// beginPath drops any earlier path, so only this symbol's path is filled and stroked.
			gc.beginPath();
			gc.translate(svgCanvas.getWidth() / 2, svgCanvas.getHeight() / 2);
			gc.scale((svgCanvas.getHeight() / 72.0) * 2.0 * scale, (svgCanvas.getHeight() / 72.0) * 2.0 * scale);
			gc.setLineWidth(0.75 / scale);
			gc.appendSVGPath(symbol.getPath());
			// Filling before stroking keeps the outline visible on top of the fill.
			if (symbol.isFill()) {
				gc.setFill(symbol.getFillColor());
				gc.fill();
			}
			gc.stroke();
			gc.restore();
			gc.setLineWidth(1.0);
			gc.setStroke(Color.GRAY);
			gc.strokeRect(0, 0, svgCanvas.getWidth(), svgCanvas.getHeight());
			// Draws two centred rectangles: red from xdist and ydist, and blue from xsymb and
			// ysymb. Width is canvas width * value / 72 * scale, and height is canvas height *
			// value / 36 * scale. On a 144-pixel square canvas with scale 0.05 and value 10, that
			// is 1 pixel wide and 2 pixels high.
			if (displayPattern.isSelected()) {
				gc.setLineWidth(0.5);
				gc.setStroke(Color.RED);
				gc.strokeRect((svgCanvas.getWidth() - svgCanvas.getWidth() * symbol.getXdist() / 72.0 * scale) / 2,
						(svgCanvas.getHeight() - svgCanvas.getHeight() * symbol.getYdist() / 36.0 * scale) / 2,
						svgCanvas.getWidth() * symbol.getXdist() / 72.0 * scale, svgCanvas.getHeight() * symbol.getYdist() / 36.0 * scale);
				gc.setStroke(Color.BLUE);
				gc.strokeRect((svgCanvas.getWidth() - svgCanvas.getWidth() * symbol.getXsymb() / 72.0 * scale) / 2,
						(svgCanvas.getHeight() - svgCanvas.getHeight() * symbol.getYsymb() / 36.0 * scale) / 2,
						svgCanvas.getWidth() * symbol.getXsymb() / 72.0 * scale, svgCanvas.getHeight() * symbol.getYsymb() / 36.0 * scale);
			}
		} else {
			// With no symbol, only a flat background and a light grey frame are drawn.
			GraphicsContext gc = svgCanvas.getGraphicsContext2D();
			gc.setFill(Color.web("f3f3f3"));
			gc.fillRect(0, 0, svgCanvas.getWidth(), svgCanvas.getHeight());
			gc.setStroke(Color.LIGHTGRAY);
			gc.strokeRect(0, 0, svgCanvas.getWidth(), svgCanvas.getHeight());
		}
	}

	public void loadSetup() {
		// The flag stays on until the end, so the combo-box listeners ignore the setValue calls.
		// The text fields are safe anyway, because setText does not move focus.
		ansichtLaden = true;
		setup = mainApp.getDataModel().getSetup();
		// Reading the Setup here replaces the field, so all later edits go to this instance.
		utmZoneLon.setText(String.format("%d", (int) setup.getZoneLon()));
		utmZoneLat.setText(setup.getZoneLat() + "");
		grenzwinkelSenkrecht.setText(String.format("%.0f", setup.getGrenzwinkelSenkrecht()));
		grenzwinkelSpitzerWinkel.setText(String.format("%.0f", setup.getGrenzwinkelSpitzerWinkel()));
		grenzwinkelAbzweig.setText(String.format("%.0f", setup.getGrenzwinkelAbzweig()));
		querschnitteSenkrecht.setSelected(setup.isQuerschnitteSenkrecht());
		grenzwinkelSpitzerWinkel.setDisable(setup.isQuerschnitteSenkrecht());
		maxAusgleich.setText(String.format("%d", (int) setup.getMaxAusgleich()));
		// Shows frames per second as 1000 divided by the stored milliseconds, using integer
		// division; the frame times must not be zero. A stored 30 shows as 33.
		frames.setValue(1000 / setup.getFrameTime());
		framesVolumen.setValue(1000 / setup.getFrameTimeVolumen());
		animationTime.setValue(setup.getAnimationTime());
		volumenFaces.setValue(setup.getVolumenFaces());
		DecimalFormat df = new DecimalFormat("0.00");
		volumenDefault.setText(df.format(setup.getVolumenDefault()));
		volumenGlanz.setSelected(setup.isVolumenGlanz());
		druckAuflösung.setValue(setup.getDruckAuflösung());
		pocketTopoGerät360.setText(String.format("%d", (long) setup.getPocketTopoGerät360()));
		pocketTopoGerät400.setText(String.format("%d", (long) setup.getPocketTopoGerät400()));
		pocketTopoFarbe.setText(String.format("%d", (long) setup.getPocketTopoFarbe()));
		omegaSymbol.setSelected(setup.isOmegaSymbol());
		proxy.setSelected(setup.isProxy());
		proxyHost.setText(setup.getProxyHost());
		proxyPort.setText(setup.getProxyPort());
		proxyHost.setDisable(!setup.isProxy());
		proxyPort.setDisable(!setup.isProxy());
		benutzername.setText(setup.getBenutzername());
		freischaltcode.setText(setup.getFreischaltcode());
		versionsUpdate.setSelected(setup.isVersionsUpdate());
		updateZip.setSelected(setup.isUpdateZip());
		exportOpen.setSelected(setup.isExportOpen());
		language.setValue(setup.getLanguage());
		numberFormat.setValue(setup.getNumberFormat());
		dateFormat.setValue(setup.getDateFormat());
		// The colour pickers are read from the data model's colour set, not from Setup;
		// handleFarben writes them back.
		colorPicker1.setValue(mainApp.getDataModel().getFarben().getFarbe_1(0));
		colorPicker2.setValue(mainApp.getDataModel().getFarben().getFarbe_1(1));
		colorPicker3.setValue(mainApp.getDataModel().getFarben().getFarbe_1(2));
		colorPicker4.setValue(mainApp.getDataModel().getFarben().getFarbe_1(3));
		colorPicker5.setValue(mainApp.getDataModel().getFarben().getFarbe_1(4));
		colorPicker6.setValue(mainApp.getDataModel().getFarben().getFarbe_1(5));
		colorPicker7.setValue(mainApp.getDataModel().getFarben().getFarbe_1(6));
		colorPicker8.setValue(mainApp.getDataModel().getFarben().getFarbe_1(7));
		colorPicker9.setValue(mainApp.getDataModel().getFarben().getFarbe_1(8));
		colorPicker10.setValue(mainApp.getDataModel().getFarben().getFarbe_1(9));
		colorPicker11.setValue(mainApp.getDataModel().getFarben().getFarbe_1(10));
		colorPicker12.setValue(mainApp.getDataModel().getFarben().getFarbe_1(11));
		colorPicker13.setValue(mainApp.getDataModel().getFarben().getFarbe_1(12));
		colorPicker14.setValue(mainApp.getDataModel().getFarben().getFarbe_1(13));
		colorPicker15.setValue(mainApp.getDataModel().getFarben().getFarbe_1(14));
		colorPicker16.setValue(mainApp.getDataModel().getFarben().getFarbe_1(15));
		colorPickerLinien.setValue(mainApp.getDataModel().getFarben().getLinienFarbe());
		colorPickerQuerschnitte.setValue(mainApp.getDataModel().getFarben().getQuerschnittFarbe());
		colorPickerHilfslinien.setValue(mainApp.getDataModel().getFarben().getHilfslinienFarbe());
		colorPickerLinks.setValue(mainApp.getDataModel().getFarben().getLinksFarbe());
		colorPickerRechts.setValue(mainApp.getDataModel().getFarben().getRechtsFarbe());
		colorPickerDefault.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(0));
		colorPickerGewässer.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(1));
		colorPickerMesslinien.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(2));
		colorPickerSteine.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(3));
		colorPickerHöhenlinien.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(4));
		colorPickerEis.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(5));
		colorPickerLehm.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(6));
		colorPickerSinter.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(7));
		colorPickerGang.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(8));
		colorPickerSteinFüllung.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(9));
		font1.setValue(setup.getFont1());
		font2.setValue(setup.getFont2());
		font3.setValue(setup.getFont3());
		// The font lists are long, so 16 rows are shown when they open.
		font1.setVisibleRowCount(16);
		font2.setVisibleRowCount(16);
		font3.setVisibleRowCount(16);
		labelFont1.setFont(Font.font(font1.getValue(), 24));
		labelFont2.setFont(Font.font(font2.getValue(), 24));
		labelFont3.setFont(Font.font(font3.getValue(), 24));
		// The same preview text goes into all three labels, each in its own font.
		labelFont1.setText("BrataTor " + mainApp.getDataModel().getVersion());
		labelFont2.setText("BrataTor " + mainApp.getDataModel().getVersion());
		labelFont3.setText("BrataTor " + mainApp.getDataModel().getVersion());
		// Selects the first row of each table. For the symbol table, this fires the selection
		// listener, which loads that symbol into the editor.
		geraetTable.getSelectionModel().clearAndSelect(0);
		ebenenTable.getSelectionModel().clearAndSelect(0);
		vermesserTable.getSelectionModel().clearAndSelect(0);
		symbolTable.getSelectionModel().clearAndSelect(0);
		// Loads the editor again with whatever symbol the selection listener has just set, so the
		// fields and canvas match the first row.
		loadSymbol(symbol);
		ansichtLaden = false;
	}

	// Referenz auf Hauptprogramm

	public void setMainApp(BrataTor mainApp) {
		// Must run after FXML injection and before any listener fires. The tables then share the
		// data model's lists, so adding, removing or reordering rows changes the model directly.
		this.mainApp = mainApp;

		// Beobachtbare Liste in Setup Tabelle

		geraetTable.setItems(mainApp.getDataModel().getGeräte());
		vermesserTable.setItems(mainApp.getDataModel().getVermesser());
		ebenenTable.setItems(mainApp.getDataModel().getEbenen());
		symbolTable.setItems(mainApp.getDataModel().getSymbole());

	}

	// Referenz auf BrataTor Controller

	public void setBrataTorController(BrataTorController bratatorController) {
		this.bratatorController = bratatorController;
	}

	// Referenz auf CaveList Controller

	public void setCaveListController(CaveListController cavelistController) {
		this.cavelistController = cavelistController;
	}

	// Referenz auf Ribbon Controller

	public void setRibbonController(RibbonController ribbonController) {
		this.ribbonController = ribbonController;
	}

	// View setzen

	public void setVisible(boolean visible) {
		// Bringing the view to the front only when it is shown puts it above the other views in
		// the same parent.
		setupView.setVisible(visible);
		if (visible) {
			setupView.toFront();
		}
	}

	// Expand setzen

	public void setExpanded(SetupPanes pane) {
		// Expanding the general pane first triggers its listener and so loadSetup, if the pane was
		// collapsed. The accordion keeps one pane open at a time, so expanding the requested pane
		// then closes the general one. For example, GERÄTE reloads the values and leaves the
		// device pane open.
		setupViewAllgemein.setExpanded(true);
		switch (pane) {
		case GERÄTE: {
			setupViewGeräte.setExpanded(true);
			setupViewGeräte.requestFocus();
			break;
		}
		case FARBEN: {
			setupViewFarben.setExpanded(true);
			setupViewFarben.requestFocus();
			break;
		}
		case SCHRIFTARTEN: {
			setupViewSchriftarten.setExpanded(true);
			setupViewSchriftarten.requestFocus();
			break;
		}
		case EBENEN: {
			setupViewEbenen.setExpanded(true);
			setupViewEbenen.requestFocus();
			break;
		}
		case VERMESSER: {
			setupViewVermesser.setExpanded(true);
			setupViewVermesser.requestFocus();
			break;
		}
		case SYMBOLE: {
			setupViewSymbole.setExpanded(true);
			setupViewSymbole.requestFocus();
			break;
		}
		default: {
			setupViewAllgemein.setExpanded(true);
			setupViewAllgemein.requestFocus();
			break;
		}
		}
	}

	// Geräte

	@FXML
	public void handleDevice_Delete() {
		// Only the Yes button deletes. The index of the first selected device is kept so that the
		// row at that place can be selected after the deletion.
		if (geraetTable.getSelectionModel().getSelectedItems().size() == 0) {
			return;
		} else {
			// Bestätigungsdialog
			AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("SetupController.Löschen"));
			alert.setContentText(Messages.getString("SetupController.GeräteLöschen"));
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("SetupController.Ja"), ButtonData.YES);
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("SetupController.Nein"), ButtonData.NO);
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
			alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == buttonTypeYes) {
				mainApp.getDataModel().setSaved(false);
				int nextFocus = geraetTable.getItems().indexOf(geraetTable.getSelectionModel().getSelectedItems().get(0));
				// The selection is copied because the selected-items list is live and changes
				// while items are removed.
				ObservableList<Gerue4t> toDelete = FXCollections.observableArrayList(geraetTable.getSelectionModel().getSelectedItems());
				geraetTable.getSelectionModel().clearSelection();
				mainApp.getDataModel().getGeräte().removeAll(toDelete);
				if (geraetTable.getItems().size() > 0) {
					// Clamps to the new last row. For example, deleting the last two of five rows
					// gives index 3, clamped to 2.
					nextFocus = Math.min(nextFocus, geraetTable.getItems().size() - 1);
					geraetTable.getSelectionModel().select(nextFocus);
				}
			}
		}
	}

	@FXML
	public void handleDevice_New() {
		// The new number is one more than the largest existing number, so 1, 4 and 2 give 5, and
		// an empty table gives 1; gaps are not reused.
		mainApp.getDataModel().setSaved(false);
		// Finde größte Geräte-Nummer
		long lastGerät = 0;
		for (Gerue4t g : geraetTable.getItems()) {
			lastGerät = Math.max(lastGerät, g.getGerät());
		}
		Gerue4t gerät = new Gerue4t(lastGerät + 1);
		mainApp.getDataModel().getGeräte().add(gerät);
		geraetTable.getSelectionModel().clearSelection();
		geraetTable.getSelectionModel().select(gerät);
		geraetTable.scrollTo(gerät);
	}

	// Vermesser

	@FXML
	public void handleVermesser_Delete() {
		// Same confirm, delete and reselect steps as handleDevice_Delete, applied to surveyors.
		if (vermesserTable.getSelectionModel().getSelectedItems().size() == 0) {
			return;
		} else {
			// Bestätigungsdialog
			AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("SetupController.Löschen"));
			alert.setContentText(Messages.getString("SetupController.VermesserLöschen"));
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("SetupController.Ja"), ButtonData.YES);
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("SetupController.Nein"), ButtonData.NO);
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
			alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == buttonTypeYes) {
				mainApp.getDataModel().setSaved(false);
				int nextFocus = vermesserTable.getItems().indexOf(vermesserTable.getSelectionModel().getSelectedItems().get(0));
				ObservableList<Vermesser> toDelete = FXCollections.observableArrayList(vermesserTable.getSelectionModel().getSelectedItems());
				vermesserTable.getSelectionModel().clearSelection();
				mainApp.getDataModel().getVermesser().removeAll(toDelete);
				if (vermesserTable.getItems().size() > 0) {
					nextFocus = Math.min(nextFocus, vermesserTable.getItems().size() - 1);
					vermesserTable.getSelectionModel().select(nextFocus);
				}
			}
		}
	}

	@FXML
	public void handleVermesser_New() {
		// Same numbering rule as devices; the new surveyor starts with an empty name.
		mainApp.getDataModel().setSaved(false);
		// Finde größte Vermesser-Nummer
		long lastVermesser = 0;
		for (Vermesser v : vermesserTable.getItems()) {
			lastVermesser = Math.max(lastVermesser, v.getVermesser());
		}
		Vermesser vermesser = new Vermesser(lastVermesser + 1, "");
		mainApp.getDataModel().getVermesser().add(vermesser);
		vermesserTable.getSelectionModel().clearSelection();
		vermesserTable.getSelectionModel().select(vermesser);
		vermesserTable.scrollTo(vermesser);
	}

	// Ebenen

	@FXML
	public void handleEbene_Delete() {
		// Same confirm, delete and reselect steps as handleDevice_Delete, applied to layers.
		if (ebenenTable.getSelectionModel().getSelectedItems().size() == 0) {
			return;
		} else {
			// Bestätigungsdialog
			AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("SetupController.Löschen"));
			alert.setContentText(Messages.getString("SetupController.EbenenLöschen"));
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("SetupController.Ja"), ButtonData.YES);
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("SetupController.Nein"), ButtonData.NO);
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
			alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == buttonTypeYes) {
				mainApp.getDataModel().setSaved(false);
				int nextFocus = ebenenTable.getItems().indexOf(ebenenTable.getSelectionModel().getSelectedItems().get(0));
				ObservableList<Ebene> toDelete = FXCollections.observableArrayList(ebenenTable.getSelectionModel().getSelectedItems());
				ebenenTable.getSelectionModel().clearSelection();
				mainApp.getDataModel().getEbenen().removeAll(toDelete);
				if (ebenenTable.getItems().size() > 0) {
					nextFocus = Math.min(nextFocus, ebenenTable.getItems().size() - 1);
					ebenenTable.getSelectionModel().select(nextFocus);
				}
			}
		}
	}

	@FXML
	public void handleEbene_New() {
		// Same numbering rule as devices; the new layer starts with an empty description.
		mainApp.getDataModel().setSaved(false);
		// Finde größte Ebenen-Nummer
		long lastEbene = 0;
		for (Ebene e : ebenenTable.getItems()) {
			lastEbene = Math.max(lastEbene, e.getEbene());
		}
		Ebene ebene = new Ebene(lastEbene + 1, "");
		mainApp.getDataModel().getEbenen().add(ebene);
		ebenenTable.getSelectionModel().clearSelection();
		ebenenTable.getSelectionModel().select(ebene);
		ebenenTable.scrollTo(ebene);
	}

	// Farben

	@FXML
	public void handleFarben() {
		// Writes every picker back on each call, changed or not, and clears the saved flag each
		// time.
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getFarben().setFarbe_1(0, colorPicker1.getValue());
		mainApp.getDataModel().getFarben().setFarbe_1(1, colorPicker2.getValue());
		mainApp.getDataModel().getFarben().setFarbe_1(2, colorPicker3.getValue());
		mainApp.getDataModel().getFarben().setFarbe_1(3, colorPicker4.getValue());
		mainApp.getDataModel().getFarben().setFarbe_1(4, colorPicker5.getValue());
		mainApp.getDataModel().getFarben().setFarbe_1(5, colorPicker6.getValue());
		mainApp.getDataModel().getFarben().setFarbe_1(6, colorPicker7.getValue());
		mainApp.getDataModel().getFarben().setFarbe_1(7, colorPicker8.getValue());
		mainApp.getDataModel().getFarben().setFarbe_1(8, colorPicker9.getValue());
		mainApp.getDataModel().getFarben().setFarbe_1(9, colorPicker10.getValue());
		mainApp.getDataModel().getFarben().setFarbe_1(10, colorPicker11.getValue());
		mainApp.getDataModel().getFarben().setFarbe_1(11, colorPicker12.getValue());
		mainApp.getDataModel().getFarben().setFarbe_1(12, colorPicker13.getValue());
		mainApp.getDataModel().getFarben().setFarbe_1(13, colorPicker14.getValue());
		mainApp.getDataModel().getFarben().setFarbe_1(14, colorPicker15.getValue());
		mainApp.getDataModel().getFarben().setFarbe_1(15, colorPicker16.getValue());
		mainApp.getDataModel().getFarben().setLinienFarbe(colorPickerLinien.getValue());
		mainApp.getDataModel().getFarben().setQuerschnittFarbe(colorPickerQuerschnitte.getValue());
		mainApp.getDataModel().getFarben().setHilfslinienFarbe(colorPickerHilfslinien.getValue());
		mainApp.getDataModel().getFarben().setLinksFarbe(colorPickerLinks.getValue());
		mainApp.getDataModel().getFarben().setRechtsFarbe(colorPickerRechts.getValue());
		mainApp.getDataModel().getFarben().setSymbolFarbe(0, colorPickerDefault.getValue());
		mainApp.getDataModel().getFarben().setSymbolFarbe(1, colorPickerGewässer.getValue());
		mainApp.getDataModel().getFarben().setSymbolFarbe(2, colorPickerMesslinien.getValue());
		mainApp.getDataModel().getFarben().setSymbolFarbe(3, colorPickerSteine.getValue());
		mainApp.getDataModel().getFarben().setSymbolFarbe(4, colorPickerHöhenlinien.getValue());
		mainApp.getDataModel().getFarben().setSymbolFarbe(5, colorPickerEis.getValue());
		mainApp.getDataModel().getFarben().setSymbolFarbe(6, colorPickerLehm.getValue());
		mainApp.getDataModel().getFarben().setSymbolFarbe(7, colorPickerSinter.getValue());
		mainApp.getDataModel().getFarben().setSymbolFarbe(8, colorPickerGang.getValue());
		mainApp.getDataModel().getFarben().setSymbolFarbe(9, colorPickerSteinFüllung.getValue());
	}

	@FXML
	public void handleSymbolFarben() {
		// Ignored while loadSymbol is filling the editor or when no symbol is loaded; otherwise
		// stores the colour, redraws and informs the ribbon.
		if (!symbolLaden && symbol != null) {
			mainApp.getDataModel().setSaved(false);
			symbol.setColor(svgColorPicker.getValue());
			drawSymbol();
			ribbonController.selectSymbol(symbol);
		}
	}

	@FXML
	public void handleSymbolFillFarben() {
		// Same guard and steps as handleSymbolFarben, for the fill colour.
		if (!symbolLaden && symbol != null) {
			mainApp.getDataModel().setSaved(false);
			symbol.setFillColor(svgFillColorPicker.getValue());
			drawSymbol();
			ribbonController.selectSymbol(symbol);
		}
	}

	// Symbole

	@FXML
	public void handleSymbole_New() {
		// With exactly one selected symbol that is the last row, one blank symbol is appended.
		// Otherwise the table is rebuilt, with one blank symbol per selected row placed before the
		// first selected item. For example, with A B C D and B then D selected, the result is A0
		// N1 N2 B3 C4 D5.
		if (symbolTable.getSelectionModel().getSelectedItems().size() >= 1) {
			mainApp.getDataModel().setSaved(false);
			ObservableList<Symbol> symbolsToUpdate = FXCollections.observableArrayList(symbolTable.getItems());
			ObservableList<Symbol> symbolsToInsert = FXCollections.observableArrayList(symbolTable.getSelectionModel().getSelectedItems());
			Symbol selectedSymbol = symbolTable.getSelectionModel().getSelectedItems().get(0);
			if (symbolsToInsert.size() == 1 && selectedSymbol == symbolTable.getItems().get(symbolTable.getItems().size() - 1)) {
				// Neues Symbol im Ende
				symbolTable.getSelectionModel().clearSelection();
				// Appended with the current item count as its number, which matches its new index.
				Symbol newSymbol = new Symbol(symbolTable.getItems().size(), "", "", "", 0.05, true, false, false, Color.BLACK, Color.BLACK);
				symbolTable.getItems().add(newSymbol);
				symbolTable.getSelectionModel().select(newSymbol);
			} else {
				// Neue Symbole vor dem ersten ausgewählten Symbol einfügen
				symbolTable.getItems().removeAll(symbolsToUpdate);
				int i = 0;
				for (Symbol sym : symbolsToUpdate) {
					if (selectedSymbol == sym) {
						for (Symbol sym1 : symbolsToInsert) {
							Symbol newSymbol = new Symbol(i, "", "", "", 0.05, true, false, false, Color.BLACK, Color.BLACK);
							symbolTable.getItems().add(newSymbol);
							symbolTable.getSelectionModel().select(newSymbol);
							i++;
						}
					}
					sym.setSymbol(i);
					symbolTable.getItems().add(sym);
					i++;
				}
			}
		} else {
			// With no selection, the new symbol is appended, numbered with the current count.
			Symbol newSymbol = new Symbol(symbolTable.getItems().size(), "", "", "", 0.05, true, false, false, Color.BLACK, Color.BLACK);
			symbolTable.getItems().add(newSymbol);
			symbolTable.getSelectionModel().select(newSymbol);
		}
	}

	@FXML
	public void handleSymbole_Delete() {
		// After confirmation, the table is rebuilt without the selected symbols and renumbered
		// from 0. For example, deleting B and C from A B C D E leaves A0 D1 E2 and selects index
		// 1, which is D.
		if (symbolTable.getSelectionModel().getSelectedItems().size() >= 1) {
			// Bestätigungsdialog
			AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("SetupController.Löschen"));
			alert.setContentText(Messages.getString("SetupController.SymboleLöschen"));
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("SetupController.Ja"), ButtonData.YES);
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("SetupController.Nein"), ButtonData.NO);
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
			alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == buttonTypeYes) {
				mainApp.getDataModel().setSaved(false);
				ObservableList<Symbol> symbolsToUpdate = FXCollections.observableArrayList(symbolTable.getItems());
				ObservableList<Symbol> symbolsToRemove = FXCollections.observableArrayList(symbolTable.getSelectionModel().getSelectedItems());
				// Taken before the table is emptied, because the index is needed to choose the row
				// to select afterwards.
				int nextFocus = symbolTable.getItems().indexOf(symbolTable.getSelectionModel().getSelectedItems().get(0));
				symbolTable.getItems().removeAll(symbolsToUpdate);
				symbolsToUpdate.removeAll(symbolsToRemove);
				int i = 0;
				for (Symbol sym : symbolsToUpdate) {
					sym.setSymbol(i);
					symbolTable.getItems().add(sym);
					i++;
				}
				if (symbolTable.getItems().size() > 0) {
					nextFocus = Math.min(nextFocus, symbolTable.getItems().size() - 1);
					symbolTable.getSelectionModel().select(nextFocus);
				}
			}
		}
	}

	@FXML
	public void handleSymbole_Export() {
		// The start folder is the parent of the last path stored in the preferences, or the
		// working folder if that parent is missing. The suggested name combines the ribbon's file
		// name with the localised word for symbols.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("SetupController.ExportSymbole"));
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getString("SetupController.Symbole"), "*.xml"),
				new FileChooser.ExtensionFilter(Messages.getString("SetupController.AlleDateien"), "*.*"));
		filePath = prefs.get("drawingPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(ribbonController.getDateiName() + "_" + Messages.getString("SetupController.Symbole") + ".xml");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			// The preference is updated only when a file was chosen; a cancelled dialog passes
			// null, and exportSymbole returns for null.
			prefs.put("drawingPath", file.getPath());
		}
		exportSymbole(file);
	}

	@FXML
	public void handleDisplay() {
		drawSymbol();
	}

	public void exportSymbole(File file) {
		// Exports only the selected symbols; with no selection or no file, nothing is written.
		if (symbolTable.getSelectionModel().getSelectedItems().size() == 0 || file == null) {
			return;
		}
		ObservableList<Symbol> selectedSymbole = FXCollections.observableArrayList(symbolTable.getSelectionModel().getSelectedItems());

		// XML Export

		try {
			// Marshals a SymbolWrapper holding the selected symbols to the file with JAXB, as
			// indented XML.
			JAXBContext context = JAXBContext.newInstance(SymbolWrapper.class);
			Marshaller m = context.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			SymbolWrapper wrapper = new SymbolWrapper();
			wrapper.setSymbole(selectedSymbole);
			m.marshal(wrapper, file);
		} catch (Exception e) {
			// Any failure, from the JAXB setup through writing the file, is printed and reported
			// in an error dialog naming the file.
			System.out.println(e.toString());
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle(Messages.getString("SetupController.ExportSymbole"));
			alert.setContentText(String.format(Messages.getString("SetupController.DateiExport"), file.getName()));
			alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.showAndWait();
		}
	}

	@FXML
	public void handleSymbole_Import() {
		// Same folder handling as the export, with the XML filter only.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("SetupController.ImportSymbole"));
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getString("SetupController.Symbole"), "*.xml"));
		filePath = prefs.get("drawingPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}
		file = fileChooser.showOpenDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("drawingPath", file.getPath());
		}
		importSymbole(file);
	}

	/**
	 * A cancelled chooser gives null, and nothing happens.
	 */
	public void importSymbole(File file) {
		if (file == null) {
			return;
		}

		// XML Import

		ObservableList<Symbol> importedSymbole = FXCollections.observableArrayList();
		try {
			JAXBContext context = JAXBContext.newInstance(SymbolWrapper.class);
			Unmarshaller um = context.createUnmarshaller();
			// Keine DTDs und externen Entitäten zulassen
			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			SymbolWrapper wrapper;
			try (FileInputStream in = new FileInputStream(file)) {
				// Unmarshalling from the stream reader means the XML is parsed through the factory
				// configured above; the try-with-resources block closes the file stream.
				XMLStreamReader reader = xif.createXMLStreamReader(in);
				wrapper = (SymbolWrapper) um.unmarshal(reader);
				reader.close();
			}
			importedSymbole = wrapper.getSymbole();
			ObservableList<Symbol> symbolsToInsert = FXCollections.observableArrayList();
			boolean insert = false;
			long id = 0;
			long idInsert = symbolsToInsert.size() + 1;
			// Walks the table with a running number. The imported symbols go before the first row
			// that is selected and is not the last row. For example, with A B C, B selected and a
			// file holding X and Y, the result is A0 X1 Y2 B3 C4.
			for (Symbol symbol : symbolTable.getItems()) {
				if (!insert) {
					// Before any insertion, id equals the row's index, so isSelected tests the
					// current row; after the insertion, the insert flag skips this test.
					if (symbolTable.getSelectionModel().isSelected((int) id) && symbolTable.getItems().indexOf(symbol) < symbolTable.getItems().size() - 1) {
						// Ausgangssymbol in Mitte bzw. Anfang eingesetzt
						for (Symbol symbolImport : importedSymbole) {
							symbolImport.setSymbol(id);
							symbolsToInsert.add(symbolImport);
							id++;
						}
						insert = true;
					} else {
						// Ausgangssymbol bisher nicht gefunden
					}

				}
				symbol.setSymbol(id);
				symbolsToInsert.add(symbol);
				id++;
			}
			// If no selected row other than the last was found, the imported symbols are appended.
			// For example, A B C with only C selected gives A0 B1 C2 X3 Y4.
			if (!insert) {
				// Ausgangssymbol kam nicht vor, ganz an das Ende anhängen
				for (Symbol symbolImport : importedSymbole) {
					symbolImport.setSymbol(id);
					symbolsToInsert.add(symbolImport);
					id++;
				}
			}
			mainApp.getDataModel().setSaved(false);
			// The model list is the table's item list, so clearing and refilling it reorders the
			// table; afterwards, only the imported symbols are selected.
			mainApp.getDataModel().getSymbole().clear();
			mainApp.getDataModel().getSymbole().addAll(symbolsToInsert);
			symbolTable.getSelectionModel().clearSelection();
			for (Symbol symbol : importedSymbole) {
				symbolTable.getSelectionModel().select(symbol);
			}
		} catch (Exception e) {
			// Any failure, such as an unreadable file or XML that does not match SymbolWrapper, is
			// printed and shown in an error dialog naming the file.
			System.out.println(e.toString());
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle(Messages.getString("SetupController.ImportSymbole"));
			alert.setContentText(String.format(Messages.getString("SetupController.DateiImport"), file.getName()));
			alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.showAndWait();
		}
	}

	// Symboltabelle scrollen

	public void selectSymbol(Symbol symbol) {
		// Replaces the selection with this one symbol and scrolls to it; the selection listener
		// then loads it into the editor and updates the status count.
		symbolTable.getSelectionModel().clearSelection();
		symbolTable.getSelectionModel().select(symbol);
		symbolTable.scrollTo(symbol);
	}
}
