/*
 * Fills a JavaFX table with statistic rows and controls whether its view is shown. After FXML
 * injection, initialize binds each of the ten columns to a property of the row object and gives
 * each column an EditingCell built with a ColumnTypes value. setMainApp then attaches the data
 * model's sorted statistic list as the table's items. setRibbonController must run before the view
 * is hidden, because hiding calls back into the ribbon controller.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.enums.ColumnTypes;
import de.bratator.model.Statistik;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

public class StatistikController {

	//	Rückverweise auf Mainapp und übergeordnete Controller
	private BrataTor mainApp;
	private RibbonController ribbonController;

	@FXML
	private VBox statistikView;
	@FXML
	private TableView<Statistik> statistikTable;
	@FXML
	private TableColumn<Statistik,String> hoehleColumn;
	@FXML
	private TableColumn<Statistik,Number> ringColumn;
	@FXML
	private TableColumn<Statistik,String> ringschlussColumn;
	@FXML
	private TableColumn<Statistik,Number> messzuegeColumn;
	@FXML
	private TableColumn<Statistik,Number> laengeColumn;
	@FXML
	private TableColumn<Statistik,Number> fehlerColumn;
	@FXML
	private TableColumn<Statistik,Number> deltaColumn;
	@FXML
	private TableColumn<Statistik,Number> deltaXColumn;
	@FXML
	private TableColumn<Statistik,Number> deltaYColumn;
	@FXML
	private TableColumn<Statistik,Number> deltaZColumn;

	// -----------------------------------------------------------------------------------------------------
	// ---	Konstruktoren
	// -----------------------------------------------------------------------------------------------------

	//	Die initialize-Methode ist die Initialisierungsmethode, die immer ganz am Ende des Konstruktorablaufs
	//	(des im FXML-File referenzierten Konstruktors) automatisch aufgerufen wird.

	@FXML
	public void initialize() {

		statistikTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		// An empty Label replaces the table's default placeholder text, so an empty table shows
		// nothing.
		statistikTable.setPlaceholder(new Label(""));

		// Each value factory returns the row's property itself rather than its current value, so
		// the cell follows later changes to that property.
		hoehleColumn.setCellValueFactory(cellData -> cellData.getValue().höhleProperty());
		ringColumn.setCellValueFactory(cellData -> cellData.getValue().ringProperty());
		ringschlussColumn.setCellValueFactory(cellData -> cellData.getValue().ringschlussProperty());
		messzuegeColumn.setCellValueFactory(cellData -> cellData.getValue().messzügeProperty());
		laengeColumn.setCellValueFactory(cellData -> cellData.getValue().längeProperty());
		fehlerColumn.setCellValueFactory(cellData -> cellData.getValue().fehlerProperty());
		deltaColumn.setCellValueFactory(cellData -> cellData.getValue().deltaProperty());
		deltaXColumn.setCellValueFactory(cellData -> cellData.getValue().deltaXProperty());
		deltaYColumn.setCellValueFactory(cellData -> cellData.getValue().deltaYProperty());
		deltaZColumn.setCellValueFactory(cellData -> cellData.getValue().deltaZProperty());

		// Column types per cell: STRING for the two text columns, NATURAL for ringColumn and
		// messzuegeColumn, FIX2 for laengeColumn and the four delta columns, and PERCENT for
		// fehlerColumn. Each call of a factory builds a new cell.
		hoehleColumn.setCellFactory(column -> {return new EditingCell<Statistik,String>(ColumnTypes.STRING);});
		ringColumn.setCellFactory(column -> {return new EditingCell<Statistik,Number>(ColumnTypes.NATURAL);});
		ringschlussColumn.setCellFactory(column -> {return new EditingCell<Statistik,String>(ColumnTypes.STRING);});
		messzuegeColumn.setCellFactory(column -> {return new EditingCell<Statistik,Number>(ColumnTypes.NATURAL);});
		laengeColumn.setCellFactory(column -> {return new EditingCell<Statistik,Number>(ColumnTypes.FIX2);});
		fehlerColumn.setCellFactory(column -> {return new EditingCell<Statistik,Number>(ColumnTypes.PERCENT);});
		deltaColumn.setCellFactory(column -> {return new EditingCell<Statistik,Number>(ColumnTypes.FIX2);});
		deltaXColumn.setCellFactory(column -> {return new EditingCell<Statistik,Number>(ColumnTypes.FIX2);});
		deltaYColumn.setCellFactory(column -> {return new EditingCell<Statistik,Number>(ColumnTypes.FIX2);});
		deltaZColumn.setCellFactory(column -> {return new EditingCell<Statistik,Number>(ColumnTypes.FIX2);});

	}

	//	Die folgenden Rücksprünge werden bei Initialisierung gesetzt

	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;
		// This needs the FXML fields to be injected already. The table shows the list itself, so
		// later changes to it appear without another setItems call.
		statistikTable.setItems(mainApp.getDataModel().getSortedStatistik());
	}

	public void setRibbonController(RibbonController controller) {
		this.ribbonController = controller;
	}

	// -----------------------------------------------------------------------------------------------------
	// ---	get- und set-Methoden
	// -----------------------------------------------------------------------------------------------------

	public void setVisible(boolean visible) {
		statistikView.setVisible(visible);
		// Showing the view raises it above its siblings. Hiding it also sets the ribbon's
		// statistic toggle to false, so setRibbonController must have run first.
		if(visible) statistikView.toFront();
		else ribbonController.setToggleAusgleichStatistik(false);
	}

}
