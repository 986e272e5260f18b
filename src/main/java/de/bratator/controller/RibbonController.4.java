package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.enums.DataTableFilters;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.FillColumns;
import de.bratator.enums.SetupPanes;
import de.bratator.view.AlertDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.prefs.Preferences;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;

/**
 * Handles the ribbon buttons. Most actions forward to the view controllers; exports go through a
 * save dialog and the data model. Filter toggles are kept in sync with the ribbon state.
 */
public class RibbonController {
	private BrataTor mainApp;
	private CaveDataTableController cavedatatableController;
	private Plan2DController plan2DController;
	private Plan3DController plan3DController;
	private PlanOpenTopoController planopenTopoController;
	private PlanMapController planmapController;
	private CaveSheetController cavesheetController;
	private CaveListController cavelistController;
	private SetupController setupController;
	private StatistikController statistikController;

	/**
	 * These fields are scratch values shared by all file dialogs and are overwritten on every
	 * call.
	 */
	private File file, dir;
	private String filePath;
	/**
	 * User preferences shared with the rest of the application through the package node of
	 * BrataTor.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	@FXML
	private TextField fieldFindGang, fieldFindPunkt, fieldReplaceGang, fieldReplacePunkt, fieldFill;
	@FXML
	private ComboBox<FillColumns> comboboxFill;
	@FXML
	private ToggleButton toggleRowAlle, toggleRowMesslinien, toggleRowReferenzen, toggleRowHilfslinien, toggleRowError,
			toggleColAlle, toggleColMessdaten, toggleColKoordinaten, toggleColDarstellung, toggleColZusatzdaten;

	@FXML
	private void handleButton_Export_Vermesser() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.ExportVermesser"));
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Tabelle"), "*.txt"),
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		// "exportPath" holds the full path of the last export of any format, so every export
		// dialog starts in that file's folder. With no stored value, new File("") has no parent,
		// so the chooser starts in the working directory. A stored folder that no longer exists
		// gets the same fallback.
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		// The suggested name is built as cave-file name, "_", localized label, ".txt". For
		// example, "Hoehle" and "Vermesser" give "Hoehle_Vermesser.txt".
		fileChooser.setInitialFileName(getDateiVermesser() + "_" + Messages.getString("Vermesser") + ".txt");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new java.io.File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			// The path is remembered before the export runs, so it is kept even if the export
			// fails.
			prefs.put("exportPath", file.getPath());
			mainApp.getDataModel().exportVermesser(file, (mainApp).getDataModel().getSortedVermesser());
		}
	}

	@FXML
	private void handleButton_Export_Tabelle() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.ExportTabelle"));
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Tabelle"), "*.txt"),
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiHöhle() + ".txt");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new java.io.File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			mainApp.getDataModel().exportTabelle(file, (mainApp).getDataModel().getFilteredCaveData());
		}
	}

	@FXML
	private void handleButton_Export_Excel() {
		// This writes to a fixed file name relative to the working directory, with no dialog. The
		// .xls file is opened and the Excel flag set only when exportTabelle returns true. An
		// IOException from opening is only printed.
		File file = new File("BrataTor.txt");
		if (mainApp.getDataModel().exportTabelle(file, mainApp.getDataModel().getFilteredCaveData())) {
			File excelFile = new File("BrataTor.xls");
			try {
				Desktop.getDesktop().open(excelFile);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			mainApp.getDataModel().setExcel(true);
		}
	}

	@FXML
	private void handleButton_Export_PocketTopo() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Export PocketTopo");
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("PocketTopo/VisualTopo", "*.tro"),
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiHöhle() + ".tro");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new java.io.File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			// Only the caves selected in the cave list are exported, taken from the filtered table
			// data together with setup, ribbon and colour settings.
			mainApp.getDataModel().exportPocketTopo(file, cavelistController.getSelectedCaves(),
					mainApp.getDataModel().getFilteredCaveData(), mainApp.getDataModel().getSetup(),
					(mainApp).getDataModel().getRibbon(), (mainApp).getDataModel().getFarben());
		}
	}

	@FXML
	private void handleButton_Export_DXF() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Export DXF");
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("DXF-Format", "*.dxf"),
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiHöhle() + ".dxf");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new java.io.File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			mainApp.getDataModel().exportDXF(file, cavelistController.getSelectedCaves(),
					mainApp.getDataModel().getFilteredCaveData(), mainApp.getDataModel().getSetup(),
					(mainApp).getDataModel().getRibbon(), (mainApp).getDataModel().getFarben());
		}
	}

	@FXML
	public void handleButton_Export_KML() {
		// In demo mode only an information dialog is shown and nothing is exported.
		if (mainApp.getDataModel().getSetup().isDemo()) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
			alert.setTitle("Export Google Earth");
			alert.setContentText(Messages.getString("RibbonController.FunktionVollversion"));
			alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.showAndWait();
		} else {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Export Google Earth");
			fileChooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter("Google Earth", "*.kml"),
					new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
			filePath = prefs.get("exportPath", "");
			file = new File(filePath);
			dir = file.getParentFile();
			fileChooser.setInitialFileName(getDateiHöhle() + ".kml");
			if (dir != null && dir.exists()) {
				fileChooser.setInitialDirectory(dir);
			} else {
				fileChooser.setInitialDirectory(new java.io.File("."));
			}
			file = fileChooser.showSaveDialog(mainApp.getStage());
			if (file != null) {
				prefs.put("exportPath", file.getPath());
				// The file is opened only when exportGoogleEarth returns false and the
				// "exportOpen" preference is on, which defaults to true when never stored. An
				// IOException from opening is only printed.
				if (!mainApp.getDataModel().exportGoogleEarth(file, cavelistController.getSelectedCaves(),
						mainApp.getDataModel().getFilteredCaveData(), mainApp.getDataModel().getFilteredGrayData(),
						mainApp.getDataModel().getSetup(), (mainApp).getDataModel().getRibbon(),
						(mainApp).getDataModel().getFarben())) {
					if (prefs.getBoolean("exportOpen", true)) {
						try {
							Desktop.getDesktop().open(file);
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
				}
			}
		}
	}

	@FXML
	private void handleButton_Export_GPX() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Export GPX");
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("GPX-Format", "*.gpx"),
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiHöhle() + ".gpx");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new java.io.File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			mainApp.getDataModel().exportGPX(file, cavelistController.getSelectedCaves(),
					mainApp.getDataModel().getFilteredCaveData(), mainApp.getDataModel().getSetup(),
					mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
		}
	}

	@FXML
	private void handleCave_New() {
		cavelistController.handleCave_New();
	}

	@FXML
	private void handleCave_Delete() {
		cavelistController.handleCave_Delete();
	}

	@FXML
	private void handleKoor_Copy() {
		cavelistController.handleKoor_Copy();
	}

	@FXML
	private void handleKoor_Paste() {
		// Paste goes to whichever of the two controllers has focus, and the table is checked
		// first. If neither has focus, nothing happens.
		if (cavedatatableController.isFocused()) {
			cavedatatableController.handleKoor_Paste();
		} else if (cavelistController.isFocused()) {
			cavelistController.handleKoor_Paste();
		}
	}

	@FXML
	public void handleSheet_Update() {
		cavesheetController.handleSheet_Update();
	}

	@FXML
	private void handleSheet_New() {
		cavesheetController.handleSheet_New();
	}

	@FXML
	private void handleSheet_Delete() {
		cavesheetController.handleSheet_Delete();
	}

	@FXML
	private void handleLine_New() {
		cavedatatableController.handleLine_New();
	}

	@FXML
	private void handleLine_Delete() {
		cavedatatableController.handleLine_Delete();
	}

	@FXML
	private void handleLine_Cut() {
		cavedatatableController.handleLine_Cut();
	}

	@FXML
	private void handleLine_Copy() {
		cavedatatableController.handleLine_Copy();
	}

	@FXML
	private void handleLine_Paste() {
		cavedatatableController.handleLine_Paste();
	}

	/**
	 * Switches the main area to the setup view: every plan, table and statistics view is hidden,
	 * and the setup values are reloaded into the pane.
	 */
	@FXML
	private void handleView_Setup() {
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.SETUP);
		setToggleView(null);
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(false);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);
		planmapController.setVisible(false);
		setupController.setVisible(true);
		statistikController.setVisible(false);
		setupController.loadSetup();
	}

	@FXML
	public void handleView_Setup_Laden() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.Einstellungen"));
		fileChooser.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter("BrataTor", "*.xml"));
		// This uses the "filePath" key, not "exportPath", so the start folder comes from a
		// different remembered path than the exports use.
		filePath = prefs.get("filePath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new java.io.File("."));
		}
		file = fileChooser.showOpenDialog(mainApp.getStage());
		if (file != null) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.NONE);
			alert.setTitle(Messages.getString("RibbonController.EinstellungenLaden"));
			ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"),
					ButtonBar.ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeOk, buttonTypeCancel);
			CheckBox cb1 = new CheckBox(Messages.getString("RibbonController.SetupAllgemein"));
			cb1.setSelected(prefs.getBoolean("SetupAllgemein", true));
			CheckBox cb2 = new CheckBox(Messages.getString("RibbonController.SetupGeräte"));
			cb2.setSelected(prefs.getBoolean("SetupGeräte", true));
			CheckBox cb3 = new CheckBox(Messages.getString("RibbonController.SetupEbenen"));
			cb3.setSelected(prefs.getBoolean("SetupEbenen", true));
			CheckBox cb4 = new CheckBox(Messages.getString("RibbonController.SetupVermesser"));
			cb4.setSelected(prefs.getBoolean("SetupVermesser", true));
			CheckBox cb5 = new CheckBox(Messages.getString("RibbonController.SetupFarben"));
			cb5.setSelected(prefs.getBoolean("SetupFarben", true));
			CheckBox cb6 = new CheckBox(Messages.getString("RibbonController.SetupSymbole"));
			cb6.setSelected(prefs.getBoolean("SetupSymbole", true));
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.add(cb1, 0, 0);
			grid.add(cb2, 0, 1);
			grid.add(cb3, 0, 2);
			grid.add(cb4, 0, 3);
			grid.add(cb5, 0, 4);
			grid.add(cb6, 0, 5);
			alert.getDialogPane().setContent(grid);
			alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			Optional<ButtonType> result = alert.showAndWait();
			// The checkbox states are stored before the result is checked, so they persist even
			// when the dialog is cancelled and the next dialog opens with the same choices.
			prefs.putBoolean("SetupAllgemein", cb1.isSelected());
			prefs.putBoolean("SetupGeräte", cb2.isSelected());
			prefs.putBoolean("SetupEbenen", cb3.isSelected());
			prefs.putBoolean("SetupVermesser", cb4.isSelected());
			prefs.putBoolean("SetupFarben", cb5.isSelected());
			prefs.putBoolean("SetupSymbole", cb6.isSelected());
			// Cancel does nothing; any other result loads the chosen file, refreshes the setup
			// pane and marks the model unsaved.
			if (result.get() == buttonTypeCancel) {
				// nichts machen
			} else {
				mainApp.getDataModel().loadSettings(file);
				setupController.loadSetup();
				mainApp.getDataModel().setSaved(false);
			}
		}
	}

	@FXML
	public void handleView_Setup_Allgemein() {
		// The setup view must be shown and reloaded before a pane is expanded; the other setup
		// handlers follow the same order.
		handleView_Setup();
		setupController.setExpanded(SetupPanes.ALLGEMEIN);
	}

	@FXML
	private void handleView_Setup_Farben() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.FARBEN);
	}

	@FXML
	private void handleView_Setup_Symbole() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.SYMBOLE);
	}

	@FXML
	private void handleView_Setup_Geräte() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.GERÄTE);
	}

	@FXML
	private void handleView_Setup_Schriftarten() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.SCHRIFTARTEN);
	}

	@FXML
	private void handleView_Setup_Ebenen() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.EBENEN);
	}

	@FXML
	private void handleView_Setup_Vermesser() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.VERMESSER);
	}

	/**
	 * The toggles work as an exclusive group by hand: all are cleared, then one is selected.
	 * Passing null leaves all of them cleared.
	 */
	private void setToggleCol(ToggleButton button) {
		toggleColAlle.selectedProperty().set(false);
		toggleColMessdaten.selectedProperty().set(false);
		toggleColKoordinaten.selectedProperty().set(false);
		toggleColDarstellung.selectedProperty().set(false);
		toggleColZusatzdaten.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	/**
	 * Any value without its own case, including row filters, selects the "Alle" toggle. A null
	 * filter throws a NullPointerException in the switch.
	 */
	private void setToggleCol(DataTableFilters colFilter) {
		switch (colFilter) {
		case COL_ALLE:
			setToggleCol(toggleColAlle);
			break;
		case COL_MESSDATEN:
			setToggleCol(toggleColMessdaten);
			break;
		case COL_DARSTELLUNG:
			setToggleCol(toggleColDarstellung);
			break;
		case COL_ZUSATZDATEN:
			setToggleCol(toggleColZusatzdaten);
			break;
		case COL_KOORDINATEN:
			setToggleCol(toggleColKoordinaten);
			break;
		default:
			setToggleCol(toggleColAlle);
			break;
		}
	}

	@FXML
	private void handleButton_Find() {
		// The search texts for passage and point are passed unchanged and may be empty.
		cavedatatableController.findNextColumn(fieldFindGang.getText(), fieldFindPunkt.getText());
	}

	@FXML
	private void handleButton_Replace() {
		cavedatatableController.replaceStation(fieldFindGang.getText(), fieldFindPunkt.getText(),
				fieldReplaceGang.getText(), fieldReplacePunkt.getText());
	}

	@FXML
	private void handleButton_Fill() {
		// The combo box value is null while nothing is chosen, and the text field may be empty.
		// Both are passed on as they are.
		cavedatatableController.fillColumns(comboboxFill.getValue(), fieldFill.getText());
	}

	@FXML
	private void handleButton_DataTable_Col_Alle() {
		// The column filter is stored in the ribbon state, so changing it marks the model unsaved.
		// The toggle, the filter and the table columns are updated in that order.
		mainApp.getDataModel().setSaved(false);
		setToggleCol(toggleColAlle);
		mainApp.getDataModel().getRibbon().setColFilter(DataTableFilters.COL_ALLE);
		cavedatatableController.setColumns();
	}

	@FXML
	private void handleButton_DataTable_Col_Messdaten() {
		mainApp.getDataModel().setSaved(false);
		setToggleCol(toggleColMessdaten);
		mainApp.getDataModel().getRibbon().setColFilter(DataTableFilters.COL_MESSDATEN);
		cavedatatableController.setColumns();
	}

	@FXML
	private void handleButton_DataTable_Col_Koordinaten() {
		mainApp.getDataModel().setSaved(false);
		setToggleCol(toggleColKoordinaten);
		mainApp.getDataModel().getRibbon().setColFilter(DataTableFilters.COL_KOORDINATEN);
		cavedatatableController.setColumns();
	}

	@FXML
	private void handleButton_DataTable_Col_Darstellung() {
		mainApp.getDataModel().setSaved(false);
		setToggleCol(toggleColDarstellung);
		mainApp.getDataModel().getRibbon().setColFilter(DataTableFilters.COL_DARSTELLUNG);
		cavedatatableController.setColumns();
	}

	@FXML
	private void handleButton_DataTable_Col_Zusatzdaten() {
		mainApp.getDataModel().setSaved(false);
		setToggleCol(toggleColZusatzdaten);
		mainApp.getDataModel().getRibbon().setColFilter(DataTableFilters.COL_ZUSATZDATEN);
		cavedatatableController.setColumns();
	}

	/**
	 * This is the same exclusive selection as setToggleCol, applied to the row toggles. Passing
	 * null clears them all.
	 */
	private void setToggleRow(ToggleButton button) {
		toggleRowAlle.selectedProperty().set(false);
		toggleRowMesslinien.selectedProperty().set(false);
		toggleRowReferenzen.selectedProperty().set(false);
		toggleRowHilfslinien.selectedProperty().set(false);
		toggleRowError.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	/**
	 * Any value without its own case selects "Alle". A null filter throws a NullPointerException.
	 */
	private void setToggleRow(DataTableFilters rowFilter) {
		switch (rowFilter) {
		case ROW_ALLE:
			setToggleRow(toggleRowAlle);
			break;
		case ROW_MESSLINIEN:
			setToggleRow(toggleRowMesslinien);
			break;
		case ROW_REFERENZEN:
			setToggleRow(toggleRowReferenzen);
			break;
		case ROW_HILFSLINIEN:
			setToggleRow(toggleRowHilfslinien);
			break;
		case ROW_ERROR:
			setToggleRow(toggleRowError);
			break;
		default:
			setToggleRow(toggleRowAlle);
			break;
		}
	}

	@FXML
	public void handleButton_DataTable_Row_Alle() {
		// The row filter is stored in the ribbon, then the table lines are rebuilt from the caves
		// currently selected in the list.
		mainApp.getDataModel().setSaved(false);
		setToggleRow(toggleRowAlle);
		mainApp.getDataModel().getRibbon().setRowFilter(DataTableFilters.ROW_ALLE);
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
	}

	@FXML
	private void handleButton_DataTable_Row_Messlinien() {
		mainApp.getDataModel().setSaved(false);
		setToggleRow(toggleRowMesslinien);
		mainApp.getDataModel().getRibbon().setRowFilter(DataTableFilters.ROW_MESSLINIEN);
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
	}

}
