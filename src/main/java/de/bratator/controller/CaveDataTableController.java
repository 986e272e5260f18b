/*
 * Drives the JavaFX table that lists Linie rows of the Huf6hle entries chosen in the cave list,
 * binding each column to a Linie property and editing it through EditingCell. The table shows a
 * FilteredList over the data model's filtered cave data. setSelectedLines installs a row-filter
 * predicate and restores the selection. The line handlers (new, cut, delete, copy, paste,
 * drag-and-drop, fill) change the model's caveData directly and then renumber ids per Huf6hle.
 * setMainApp and the three controller setters must run before the table is used, because cell
 * factories, listeners and handlers read those fields. The calcData flag mutes status-bar updates
 * while the code itself changes the selection.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.enums.ColumnTypes;
import de.bratator.enums.DataTableFilters;
import de.bratator.enums.ErrorTypes;
import de.bratator.enums.FillColumns;
import de.bratator.enums.LinkTypes;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.Vertik;
import de.bratator.enums.Winkel;
import de.bratator.model.DatumFormat;
import de.bratator.model.Gerue4t;
import de.bratator.model.Huf6hle;
import de.bratator.model.Koordinaten;
import de.bratator.model.Linie;
import de.bratator.view.AlertDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class CaveDataTableController {
	
	@FXML private TableView<Linie> dataTable;
    @FXML private TableColumn<Linie, String> hoehleColumn;
    @FXML private TableColumn<Linie, Number> idColumn;
    @FXML private TableColumn<Linie, Number> refGangColumn;
    @FXML private TableColumn<Linie, String> refPunktColumn;
    @FXML private TableColumn<Linie, Number> gangColumn;
    @FXML private TableColumn<Linie, String> punktColumn;
    @FXML private TableColumn<Linie, Number> startColumn;
    @FXML private TableColumn<Linie, Number> endeColumn;
    @FXML private TableColumn<Linie, Number> tiefeColumn;
    @FXML private TableColumn<Linie, Number> laengeColumn;
    @FXML private TableColumn<Linie, Number> azimutColumn;
    @FXML private TableColumn<Linie, Number> neigungColumn;
    @FXML private TableColumn<Linie, Number> querschnittColumn;
    @FXML private TableColumn<Linie, Number> linksColumn;
    @FXML private TableColumn<Linie, Number> rechtsColumn;
    @FXML private TableColumn<Linie, Number> obenColumn;
    @FXML private TableColumn<Linie, Number> untenColumn;
    @FXML private TableColumn<Linie, Number> gerätColumn;
    @FXML private TableColumn<Linie, Number> richtungColumn;
    @FXML private TableColumn<Linie, Number> gewichtColumn;
    @FXML private TableColumn<Linie, Number> ringColumn;
    @FXML private TableColumn<Linie, Number> farbeColumn;
    @FXML private TableColumn<Linie, Number> ebeneColumn;
    @FXML private TableColumn<Linie, LocalDate> datumColumn;
    @FXML private TableColumn<Linie, Number> vermesserColumn;
    @FXML private TableColumn<Linie, String> bezeichnungColumn;
    @FXML private TableColumn<Linie, String> infoColumn;
    @FXML private TableColumn<Linie, String> materialColumn;
    @FXML private TableColumn<Linie, String> maßnahmenColumn;
    @FXML private TableColumn<Linie, String> bemerkungColumn;
    @FXML private TableColumn<Linie, String> refHöhleColumn;
    @FXML private TableColumn<Linie, Number> refxColumn;
    @FXML private TableColumn<Linie, Number> refyColumn;
    @FXML private TableColumn<Linie, Number> refzColumn;
    @FXML private TableColumn<Linie, Number> xColumn;
    @FXML private TableColumn<Linie, Number> yColumn;
    @FXML private TableColumn<Linie, Number> zColumn;
    /**
     * Visibility of this container gates findNextColumn, replaceStation and fillColumns, which
     * return at once while it is hidden.
     */
    @FXML private VBox caveDataTableView;
    
    private BrataTor mainApp;
	private BrataTorController bratatorController;
	private CaveListController cavelistController;
	private RibbonController ribbonController;
	/**
	 * Items of the table; built in setMainApp with a reject-all predicate, so the table stays
	 * empty until setSelectedLines installs the row filter.
	 */
	private FilteredList<Linie> filteredLinieData;
	/**
	 * Same list object as the data model's clipboard lines, so cut and copy here and paste read
	 * one shared buffer; it holds clones, never the table's own Linie objects.
	 */
	private ObservableList<Linie> clipboardLines;
	/**
	 * When false, the selection listener leaves the status bar and placeholder alone;
	 * setSelectedLines and searchLine clear it while they move the selection in code and set it
	 * back afterwards.
	 */
	private boolean calcData;
	
    @FXML
	private void handleMousePressed() {
		// Status text is the localized label plus the number of selected rows, for example label
		// then ": 3"; focus is pulled to the table so isFocused reports true after a click.
		bratatorController.setStatus(Messages.getString("CaveDataTableController.AusgewählteDatensätze") + ": "+ dataTable.getSelectionModel().getSelectedItems().size());
		dataTable.requestFocus();
    }

    @FXML
    private void initialize() {
		// Each column reads its value straight from the matching Linie property, so a change to a
		// Linie field shows in its cell without a table refresh.
		hoehleColumn.setCellValueFactory(cellData -> cellData.getValue().höhleProperty());
		idColumn.setCellValueFactory(cellData -> cellData.getValue().idProperty());
		refGangColumn.setCellValueFactory(cellData -> cellData.getValue().refGangProperty());
		refPunktColumn.setCellValueFactory(cellData -> cellData.getValue().refPunktProperty());
		gangColumn.setCellValueFactory(cellData -> cellData.getValue().gangProperty());
		punktColumn.setCellValueFactory(cellData -> cellData.getValue().punktProperty());
		startColumn.setCellValueFactory(cellData -> cellData.getValue().startProperty());
		endeColumn.setCellValueFactory(cellData -> cellData.getValue().endeProperty());
		tiefeColumn.setCellValueFactory(cellData -> cellData.getValue().tiefeProperty());
		laengeColumn.setCellValueFactory(cellData -> cellData.getValue().längeProperty());
		azimutColumn.setCellValueFactory(cellData -> cellData.getValue().azimutProperty());
		neigungColumn.setCellValueFactory(cellData -> cellData.getValue().neigungProperty());
		querschnittColumn.setCellValueFactory(cellData -> cellData.getValue().querschnittProperty());
		linksColumn.setCellValueFactory(cellData -> cellData.getValue().linksProperty());
		rechtsColumn.setCellValueFactory(cellData -> cellData.getValue().rechtsProperty());
		obenColumn.setCellValueFactory(cellData -> cellData.getValue().obenProperty());
		untenColumn.setCellValueFactory(cellData -> cellData.getValue().untenProperty());
		gerätColumn.setCellValueFactory(cellData -> cellData.getValue().gerätProperty());
		richtungColumn.setCellValueFactory(cellData -> cellData.getValue().richtungProperty());
		gewichtColumn.setCellValueFactory(cellData -> cellData.getValue().gewichtProperty());
		ringColumn.setCellValueFactory(cellData -> cellData.getValue().ringProperty());
		farbeColumn.setCellValueFactory(cellData -> cellData.getValue().farbeProperty());
		ebeneColumn.setCellValueFactory(cellData -> cellData.getValue().ebeneProperty());
		datumColumn.setCellValueFactory(cellData -> cellData.getValue().datumProperty());
		vermesserColumn.setCellValueFactory(cellData -> cellData.getValue().vermesserProperty());
		bezeichnungColumn.setCellValueFactory(cellData -> cellData.getValue().bezeichnungProperty());
		infoColumn.setCellValueFactory(cellData -> cellData.getValue().infoProperty());
		materialColumn.setCellValueFactory(cellData -> cellData.getValue().materialProperty());
		maßnahmenColumn.setCellValueFactory(cellData -> cellData.getValue().maßnahmenProperty());
		bemerkungColumn.setCellValueFactory(cellData -> cellData.getValue().bemerkungProperty());
		refHöhleColumn.setCellValueFactory(cellData -> cellData.getValue().refHöhleProperty());
		refxColumn.setCellValueFactory(cellData -> cellData.getValue().refxProperty());
		refyColumn.setCellValueFactory(cellData -> cellData.getValue().refyProperty());
		refzColumn.setCellValueFactory(cellData -> cellData.getValue().refzProperty());
		xColumn.setCellValueFactory(cellData -> cellData.getValue().xProperty());
		yColumn.setCellValueFactory(cellData -> cellData.getValue().yProperty());
		zColumn.setCellValueFactory(cellData -> cellData.getValue().zProperty());
		
		// Each column gets an EditingCell typed by ColumnTypes, some also with an ErrorTypes tag;
		// the lambdas read mainApp and cavelistController when the table creates cells, not during
		// initialize, so both must be set before rows are shown.
		hoehleColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING));
		idColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.NATURAL));
		refGangColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.NATURAL, ErrorTypes.REFERENZ));
		refPunktColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING, ErrorTypes.REFERENZ));
		gangColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.NATURAL, ErrorTypes.REFERENZ));
		punktColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING, ErrorTypes.REFERENZ));
		startColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.NUMBER));
		endeColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.NUMBER));
		tiefeColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2, ErrorTypes.TIEFE));
		laengeColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2, ErrorTypes.LÄNGE));
		azimutColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.DECIMAL2));
		neigungColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.DECIMAL2));
		querschnittColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.NUMBER));
		linksColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
		rechtsColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
		obenColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
		untenColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
		// NUMBERBOX columns also receive a list from the data model (Geräte here, Ebenen and
		// Vermesser below), passed through a raw ObservableList cast; getDataModel is called each
		// time a cell is built, so the current list is used.
		gerätColumn.setCellFactory(column -> new EditingCell<Linie, Number>(mainApp, cavelistController, ColumnTypes.NUMBERBOX, (ObservableList) mainApp.getDataModel().getGeräte(), ErrorTypes.GERÄT));
		richtungColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.DECIMAL2));
		gewichtColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.DECIMAL2));
		ringColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.NUMBER, ErrorTypes.RING));
		farbeColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.NUMBER));
		ebeneColumn.setCellFactory(column -> new EditingCell<Linie, Number>(mainApp, cavelistController, ColumnTypes.NUMBERBOX, (ObservableList) mainApp.getDataModel().getEbenen(), ErrorTypes.EBENE));
		datumColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.DATE));
		vermesserColumn.setCellFactory(column -> new EditingCell<Linie, Number>(mainApp, cavelistController, ColumnTypes.NUMBERBOX, (ObservableList) mainApp.getDataModel().getVermesser(), ErrorTypes.VERMESSER));
		bezeichnungColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING));
		infoColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING));
		materialColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING));
		maßnahmenColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING));
		bemerkungColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING));
		refHöhleColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING, ErrorTypes.HÖHLE));
		refxColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
		refyColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
		refzColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
		xColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
		yColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
		zColumn.setCellFactory(column -> new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
        
		// Every row supports dragging the selection onto another row; the drag carries only the
		// marker string "Data", and the lines moved or copied are read from the table selection
		// when the drop happens.
		dataTable.setRowFactory(tv -> {
            TableRow<Linie> row = new TableRow<>();
            
            row.setOnDragDetected(event -> {
                Dragboard db = row.startDragAndDrop(TransferMode.COPY_OR_MOVE);
                ClipboardContent content = new ClipboardContent();
                content.putString("Data");
                db.setContent(content);
                event.consume();
            });

            // A drop is offered only on a filled row that is not itself selected, so a block
            // cannot be dropped onto one of its own rows.
            row.setOnDragOver(event -> {
                Dragboard db = event.getDragboard();
                if (db.hasString() && db.getString().equals("Data")) {
                	if (!row.isEmpty()) {
                		if (!row.isSelected()) event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                    }
                }
                event.consume();
            });
            
            // Highlights a candidate target under the same conditions as the drag-over check; the
            // exit handler clears the style unconditionally.
            row.setOnDragEntered(event -> {
                Dragboard db = event.getDragboard();
                if (db.hasString() && db.getString().equals("Data")) {
                	if (!row.isEmpty()) {
                		if (!row.isSelected()) row.setStyle("-fx-background-color: linear-gradient(#e2b8fd 0%, #d191fb 100%);");
                    }
                }
            });
            
            row.setOnDragExited(event -> {
            	row.setStyle("");
            });

            // Checks only that the dragboard holds some string, not its value; with at least one
            // selected line it copies or moves those lines to the target row's Huf6hle and
            // position.
            row.setOnDragDropped(event -> {
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.hasString()) {
                	if (dataTable.getSelectionModel().getSelectedItems().size() >= 1) {
                        ribbonController.handleButton_DataTable_Row_Alle();
                        
                    	ObservableList<Linie> newLines = FXCollections.observableArrayList();
                    	// The selection is copied before clearSelection, because the live
                    	// selected-items list would be empty afterwards.
                    	ObservableList<Linie> linesToMove = FXCollections.observableArrayList(dataTable.getSelectionModel().getSelectedItems());
                    	dataTable.getSelectionModel().clearSelection();
            			mainApp.getDataModel().setSaved(false);
            			mainApp.getDataModel().setExcel(false);
                    	mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
            			
                    	// Daten verschieben
                    	if (event.getTransferMode() == TransferMode.MOVE) {
                    		// Daten löschen
                        	mainApp.getDataModel().getCaveData().removeAll(linesToMove);
            	    		
            	    		// Lösch-ID's neu setzen
                        	for (Huf6hle höhleDelete : mainApp.getDataModel().getSortedCaveList()) {
                        		// With MOVE the originals are removed first, then every Huf6hle in
                        		// the sorted list is renumbered 0..n-1 in the order
                        		// getFilteredCalcData yields and given size n, closing the gaps
                        		// the removed lines left.
                        		mainApp.getDataModel().setFilteredCalcCaveData(höhleDelete);
                            	ObservableList<Linie> linesToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getFilteredCalcData());
            					// Lines are pulled out of caveData, renumbered and added back, so
            					// caveData fires change events for the new ids instead of the ids
            					// changing without any list notification.
            					mainApp.getDataModel().getCaveData().removeAll(linesToUpdate);
                            	
            					int i = 0;
            					for (Linie linie : linesToUpdate) {
            						linie.setId(i);
            						i++;
            					}
            					mainApp.getDataModel().getCaveData().addAll(linesToUpdate);
            					höhleDelete.setSize(i);
                        	}
                    	}
                    	
        				// The target row's item is read after the MOVE renumbering, so its id
        				// already reflects the closed gaps.
        				Huf6hle höhle = row.getItem().getCave();
                        mainApp.getDataModel().setFilteredCalcCaveData(höhle);
                        
                        // Zeile unter Zelle einfügen
            	    	long id = row.getItem().getId();
                        // The last entry of the target's filtered data is taken as the highest id.
                        // Dropping onto it appends after it; on any other row the moved lines take
                        // that row's id and push it down. Example: 3 lines dropped on id 4 of ids
                        // 0..9 shift ids 4..9 to 7..12, and the copies get 4, 5 and 6.
                        long lastID = mainApp.getDataModel().getFilteredCalcData().get(mainApp.getDataModel().getFilteredCalcData().size() - 1).getId();
                        if (id == lastID) id = lastID + 1;
                        int count = linesToMove.size();
                        
            	    	// IDs neu setzen
						ObservableList<Linie> linesToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getFilteredCalcData());
    					mainApp.getDataModel().getCaveData().removeAll(linesToUpdate);
            	    	
    					for (Linie linie : linesToUpdate) {
    						if (linie.getId() >= id) linie.setId(linie.getId() + count);
    					}
    					mainApp.getDataModel().getCaveData().addAll(linesToUpdate);
        		    	
    					// Einfügen
    					int i = 0;
    					for (Linie linie : linesToMove) {
    						// Clones are inserted for both COPY and MOVE, since MOVE already
    						// removed the originals; each clone is bound to the target Huf6hle by
    						// object, cave id and Höhle field.
    						Linie pasteLine = linie.clone();
        	                pasteLine.setCave(höhle);
        	                pasteLine.setCave_id(höhle.getCave_id());
        	                pasteLine.setHöhle(höhle.getHöhle());
        	                pasteLine.setId(id + i);
        	                i++;
        	                newLines.add(pasteLine);
    					}
    					mainApp.getDataModel().getCaveData().addAll(newLines);
    					höhle.setSize(höhle.getSize() + count);
                        if (newLines.size() >= 1) {
                            // The inserted block is selected as one index range; selectRange's end
                            // index is exclusive, hence the +1 after the last clone's index.
                            dataTable.getSelectionModel().selectRange(dataTable.getItems().indexOf(newLines.get(0)),
                                    dataTable.getItems().indexOf(newLines.get(newLines.size() - 1)) + 1);
                        }
                	}
                    // Success is reported whenever a string was present, even if nothing was
                    // selected and no line changed.
                    success = true;
                }
                event.setDropCompleted(success);
                event.consume();
            });
            
            return row;
        });
        
		// Multiple selection lets the line handlers and drag-and-drop act on blocks of rows.
		dataTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		calcData = true;
		
		// Runs on every selection change; while calcData is true it refreshes the status count and
		// replaces the start image placeholder with an empty label, so the image only shows until
		// the first such change or focus gain.
		dataTable.getSelectionModel().getSelectedIndices().addListener(new ListChangeListener<Integer>() {
			@Override
		    public void onChanged(ListChangeListener.Change change) {
		        if (calcData) {
		        	bratatorController.setStatus(Messages.getString("CaveDataTableController.AusgewählteDatensätze") + ": "+ dataTable.getSelectionModel().getSelectedItems().size());
		            dataTable.setPlaceholder(new Label(""));
		        }
		    }
		});
		
		// Same status refresh when the table gains focus; losing focus does nothing.
		dataTable.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
				if (newValue) {
					bratatorController.setStatus(Messages.getString("CaveDataTableController.AusgewählteDatensätze") + ": " + dataTable.getSelectionModel().getSelectedItems().size());
		            dataTable.setPlaceholder(new Label(""));
				}
			}
		});
		
		// Platzhalter
		Image img = new Image("/de/bratator/images/BrataTor.png");
		// Initial placeholder shown while the table is empty, until one of the listeners above
		// swaps it for an empty label.
		dataTable.setPlaceholder(new ImageView(img));
    }

	/**
	 * Must be called once after initialize: it wraps the model's filtered cave data in a
	 * FilteredList that rejects every line, so the table starts empty, and takes the model's
	 * clipboard list for cut, copy and paste.
	 */
	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;
        filteredLinieData = new FilteredList<Linie>(mainApp.getDataModel().getFilteredCaveData(), e -> false);
        dataTable.setItems(filteredLinieData);
        clipboardLines = mainApp.getDataModel().getClipboardLines();
	}
	
	/**
	 * Lets other controllers mute or restore the status updates of the selection listener around
	 * selection changes of their own.
	 */
	public void setCalcData(boolean calcData) {
		this.calcData = calcData;
	}

	/**
	 * Narrows the model to the given Huf6hle list, applies the ribbon's row filter and restores
	 * the previous selection where it can. calcData stays false throughout, so the many selection
	 * events raised here do not each rewrite the status bar.
	 */
	public void setSelectedLines(ObservableList<Huf6hle> selectedcaves) {
		calcData = false;
		// Snapshot taken before the model filter changes, since those changes can drop items from
		// the live selection.
		ObservableList<Linie> selectedLines = FXCollections.observableArrayList(dataTable.getSelectionModel().getSelectedItems());
		mainApp.getDataModel().setFilteredCaveData(selectedcaves);
		mainApp.getDataModel().setFilteredDrawData(selectedcaves);
   		// The ribbon's row filter is read on every test. ROW_ALLE passes all lines; ROW_FEHLER
   		// passes lines with an error; a line with empty Punkt passes only ROW_HILFSLINIEN; a line
   		// whose Gang and Punkt equal its RefGang and RefPunkt passes ROW_REFERENZEN and
   		// ROW_MESSLINIEN; any other line with a Punkt passes ROW_MESSLINIEN.
   		filteredLinieData.setPredicate((Linie linie) -> {
   			DataTableFilters rowFilter = mainApp.getDataModel().getRibbon().getRowFilter();
			if (rowFilter == DataTableFilters.ROW_ALLE) return true;
			if (rowFilter == DataTableFilters.ROW_FEHLER && linie.getError() != null) return true;
   			if (linie.getPunkt().isEmpty()) {
   				if (rowFilter == DataTableFilters.ROW_HILFSLINIEN) return true;
   			} else {
   				if (linie.getGang() == linie.getRefGang() && linie.getPunkt().equals(linie.getRefPunkt())) {
   					if (rowFilter == DataTableFilters.ROW_REFERENZEN || rowFilter == DataTableFilters.ROW_MESSLINIEN) return true;
   				} else {
   					if (rowFilter == DataTableFilters.ROW_MESSLINIEN) return true;
   				}
   			}
   			return false;
   		});
   		
		if (filteredLinieData.size() > 0) {
			// Up to 1000 lines are reselected one by one; above that a single range from the first
			// to the last remembered line is selected, which also takes in any rows lying between
			// them.
			if (selectedLines.size() <= 1000) {
				for (Linie linie : selectedLines) {
					dataTable.getSelectionModel().select(linie);
				}
			} else {
				dataTable.getSelectionModel().selectRange(dataTable.getItems().indexOf(selectedLines.get(0)),
						dataTable.getItems().indexOf(selectedLines.get(selectedLines.size() - 1)) + 1);
			}
			// If none of the old lines is selected after filtering, row 0 becomes the selection,
			// focus and scroll target.
			if (dataTable.getSelectionModel().getSelectedItems().size() == 0) {
				dataTable.getSelectionModel().clearAndSelect(0);
				dataTable.getSelectionModel().focus(0);
				dataTable.scrollTo(0);
			}
		}
		calcData = true;
  	}
	
	/**
	 * Selects and scrolls to row 0 when there is one; calcData is left as it is, so the status bar
	 * updates.
	 */
	public void selectedFirstLine() {
		if (dataTable.getItems().size() > 0) {
			dataTable.getSelectionModel().clearAndSelect(0);
			dataTable.scrollTo(0);
		}
	}
	
	/**
	 * A null argument is ignored; otherwise only the given line stays selected and is scrolled
	 * into view, with status updates muted during the change.
	 */
	public void searchLine(Linie linie) {
		if (linie != null) {
			calcData = false;
			dataTable.getSelectionModel().clearAndSelect(dataTable.getItems().indexOf(linie));
			dataTable.scrollTo(linie);
    		calcData = true;
    	}
	}
	
	/**
	 * Copies the Huf6hle's Höhle value onto every line of that Huf6hle after scrolling back to the
	 * first column; the remove and add round trip makes caveData report the change.
	 */
	public void updateLines(Huf6hle höhle) {
		dataTable.scrollToColumnIndex(0);
		mainApp.getDataModel().setFilteredCalcCaveData(höhle);
    	ObservableList<Linie> linesToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getFilteredCalcData());
		mainApp.getDataModel().getCaveData().removeAll(linesToUpdate);
		
		for (Linie linie : linesToUpdate) {
			linie.setHöhle(höhle.getHöhle());
		}
		mainApp.getDataModel().getCaveData().addAll(linesToUpdate);
	}
	
	/**
	 * Returns the first entry of the selection list, or null when nothing is selected, when that
	 * line is the table's first row, or when its status is "x" in either case.
	 */
	public Linie getFirstSelectedLine() {
		if (dataTable.getSelectionModel().getSelectedItems().size() > 0 && dataTable.getSelectionModel().getSelectedItems().get(0) != dataTable.getItems().get(0) && !dataTable.getSelectionModel().getSelectedItems().get(0).getStatus().toLowerCase().equals("x")) {
			return dataTable.getSelectionModel().getSelectedItems().get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Inserts new lines into one Huf6hle and selects them. With no selection, a single line built
	 * from a template goes in at id 0 of the first selected Huf6hle, and addFirstCave is called
	 * first when the cave list has no selection. Otherwise as many lines as are selected are
	 * created from the first selected line.
	 */
	@FXML
	public void handleLine_New() {
		ObservableList<Linie> newLines = FXCollections.observableArrayList();
		
    	if ((cavelistController.getSelectedCaves()).size() == 0) {
	    	cavelistController.addFirstCave();
		}
		
        ribbonController.handleButton_DataTable_Row_Alle();
        
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().setExcel(false);
		mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
		
		Huf6hle höhle;
        long id;
        int count;
		
    	if (dataTable.getSelectionModel().getSelectedItems().size() == 0) {
    		höhle = (cavelistController.getSelectedCaves()).get(0);
    		mainApp.getDataModel().setFilteredCalcCaveData(höhle);
    		id = 0;
    		count = 1;
    		// The template carries fixed start values: Gang and RefGang 0, Punkt and RefPunkt "0",
    		// and 1 for Richtung, Gerät, Farbe and Ebene; newLines is asked for one line at id 0
    		// with the last flag false.
    		Linie template = new Linie();
            template.setCave(höhle);
            template.setCave_id(höhle.getCave_id());
            template.setHöhle(höhle.getHöhle());
            template.setId(0);
            template.setRichtung(1);
            template.setGerät(1);
            template.setFarbe(1);
            template.setEbene(1);
            template.setRefGang(0);
            template.setGang(0);
            template.setRefPunkt("0");
            template.setPunkt("0");
			newLines = mainApp.getDataModel().newLines(template, id, count, false);
    	} else {
    		höhle = dataTable.getSelectionModel().getSelectedItems().get(0).getCave();
    		mainApp.getDataModel().setFilteredCalcCaveData(höhle);
    		id = dataTable.getSelectionModel().getSelectedItems().get(0).getId();
    		
    		// Anzahl Neuer Linien bestimmen
    		count = dataTable.getSelectionModel().getSelectedItems().size();
    		
    		// Sonderfall letzte Zeile
        	long lastID = mainApp.getDataModel().getFilteredCalcData().get(mainApp.getDataModel().getFilteredCalcData().size() - 1).getId();
        	// When the block would run past the last id, the new lines are appended. Example: ids
        	// 0..10, first selected id 9, 3 selected gives 9+3=12 > 10, so id becomes 11; with
        	// first selected id 2 the lines go in at 2 and old ids from 2 move up by 3.
        	if (id + count > lastID) id = lastID + 1;
        	
	    	// Mit Hilfslinie wenn Hilfslinie ausgwählt oder mehr als 1 ausgewählt
    		if (dataTable.getSelectionModel().getSelectedItems().get(0).equals(dataTable.getItems().get(0)) && dataTable.getItems().size() > 1 || count > 1) {
    			newLines = mainApp.getDataModel().newLines(dataTable.getSelectionModel().getSelectedItems().get(0), id, count, true);
    		} else {
    			newLines = mainApp.getDataModel().newLines(dataTable.getSelectionModel().getSelectedItems().get(0), id, count, false);
    		}
    	}
    	
    	// IDs neu setzen
    	ObservableList<Linie> linesToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getFilteredCalcData());
		// Every line of the Huf6hle at or above the insert id moves up by count, opening a gap of
		// count ids starting at id for the new lines.
		mainApp.getDataModel().getCaveData().removeAll(linesToUpdate);
    	for (Linie linie : linesToUpdate) {
    		if (linie.getId() >= id) linie.setId(linie.getId() + count);
    	}
    	mainApp.getDataModel().getCaveData().addAll(linesToUpdate);
    	mainApp.getDataModel().getCaveData().addAll(newLines);
		höhle.setSize(höhle.getSize() + count);
		dataTable.getSelectionModel().clearSelection();
		// The selection is rebuilt one line at a time from the new lines' table indexes.
		for (Linie linie : newLines) {
			dataTable.getSelectionModel().select(dataTable.getItems().indexOf(linie));
		}
	}
    
    /**
     * Copies the selection into the clipboard as clones, deletes the originals without asking,
     * renumbers every Huf6hle and selects the row now at the old position.
     */
    @FXML
    public void handleLine_Cut() {
    	if ((cavelistController.getSelectedCaves()).size() == 0 || dataTable.getSelectionModel().getSelectedItems().size() == 0) return;
    	
    	mainApp.getDataModel().setSaved(false);
    	mainApp.getDataModel().setExcel(false);
    	mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
    	
        ribbonController.handleButton_DataTable_Row_Alle();
		
        // In Clipboard kopieren
        clipboardLines.clear();
    	for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
    		Linie cutLine = linie.clone();
        	clipboardLines.add(cutLine);
    	}
    	
    	// nextFocus is the table index of the first selection entry, taken before deletion.
    	// Afterwards it is clamped to the last row: with 10 rows and rows 8 and 9 cut, 8 rows
    	// remain and row 7 is selected.
    	int nextFocus = dataTable.getItems().indexOf(dataTable.getSelectionModel().getSelectedItems().get(0));
    	ObservableList<Linie> deleteLines = FXCollections.observableArrayList(dataTable.getSelectionModel().getSelectedItems());
		dataTable.getSelectionModel().clearSelection();
    	mainApp.getDataModel().getCaveData().removeAll(deleteLines);
		
		// Lösch-ID's neu setzen
		for (Huf6hle höhle : mainApp.getDataModel().getSortedCaveList()) {
			// Renumbering walks every Huf6hle in the sorted list, not only the ones that lost
			// lines, giving ids 0..n-1 and size n each, so a cut spanning several Huf6hle leaves
			// no gaps.
			mainApp.getDataModel().setFilteredCalcCaveData(höhle);
			ObservableList<Linie> linesToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getFilteredCalcData());
			mainApp.getDataModel().getCaveData().removeAll(linesToUpdate);
			int id = 0;
			for (Linie linie : linesToUpdate) {
				linie.setId(id);
				id++;
			}
			mainApp.getDataModel().getCaveData().addAll(linesToUpdate);
			höhle.setSize(id);
		}
		
		if (dataTable.getItems().size() > 0) {
    		nextFocus = Math.min(nextFocus, dataTable.getItems().size() - 1);
    		dataTable.getSelectionModel().select(nextFocus);
		}
    }
    
    /**
     * Same removal, renumbering and refocus as handleLine_Cut, but behind a yes/no confirmation
     * and without touching the clipboard.
     */
    @FXML
    public void handleLine_Delete() {
    	if ((cavelistController.getSelectedCaves()).size() == 0 || dataTable.getSelectionModel().getSelectedItems().size() == 0) return;
    	
        ribbonController.handleButton_DataTable_Row_Alle();
		
		// Sicherheitsabfrage
		AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
		alert.setTitle(Messages.getString("CaveDataTableController.Löschen"));
		alert.setContentText(Messages.getString("CaveDataTableController.DatenLöschen"));
		
		ButtonType buttonTypeYes = new ButtonType(Messages.getString("CaveDataTableController.Ja"), ButtonBar.ButtonData.YES);
		ButtonType buttonTypeNo = new ButtonType(Messages.getString("CaveDataTableController.Nein"), ButtonBar.ButtonData.NO);

		alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
		alert.create();
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		// showAndWait blocks until the dialog closes; the model is marked unsaved only after the
		// Yes button is chosen.
		Optional<ButtonType> result = alert.showAndWait();
		
		if (result.get() == buttonTypeYes) {
	    	mainApp.getDataModel().setSaved(false);
	    	mainApp.getDataModel().setExcel(false);
	    	mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
	    	
	    	int nextFocus = dataTable.getItems().indexOf(dataTable.getSelectionModel().getSelectedItems().get(0));
	    	ObservableList<Linie> deleteLines = FXCollections.observableArrayList(dataTable.getSelectionModel().getSelectedItems());
			dataTable.getSelectionModel().clearSelection();
	    	mainApp.getDataModel().getCaveData().removeAll(deleteLines);
			
			// Lösch-ID's neu setzen
			for (Huf6hle höhle : mainApp.getDataModel().getSortedCaveList()) {
				mainApp.getDataModel().setFilteredCalcCaveData(höhle);
				ObservableList<Linie> linesToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getFilteredCalcData());
				mainApp.getDataModel().getCaveData().removeAll(linesToUpdate);
				int id = 0;
				for (Linie linie : linesToUpdate) {
					linie.setId(id);
					id++;
				}
				mainApp.getDataModel().getCaveData().addAll(linesToUpdate);
				höhle.setSize(id);
			}
			
			if (dataTable.getItems().size() > 0) {
	    		nextFocus = Math.min(nextFocus, dataTable.getItems().size() - 1);
	    		dataTable.getSelectionModel().select(nextFocus);
			}
		}
    }
    
    /**
     * Replaces the clipboard with clones of the selection, so later edits in the table do not
     * change what a paste inserts.
     */
    @FXML
    public void handleLine_Copy() {
    	if ((cavelistController.getSelectedCaves()).size() == 0 || dataTable.getSelectionModel().getSelectedItems().size() == 0) return;
    	
        ribbonController.handleButton_DataTable_Row_Alle();
		
    	// In Clipboard kopieren
        clipboardLines.clear();
    	for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
    		Linie copyLine = linie.clone();
        	clipboardLines.add(copyLine);
    	}
    }
    
    /**
     * Inserts clones of the clipboard lines into one Huf6hle and selects them as a block; the
     * ribbon action runs before the empty-clipboard check.
     */
    @FXML
    public void handleLine_Paste() {
    	ObservableList<Linie> newLines = FXCollections.observableArrayList();
		
        ribbonController.handleButton_DataTable_Row_Alle();

    	// Clipboard leer?
    	if (clipboardLines.size() == 0) return;
    	
    	if ((cavelistController.getSelectedCaves()).size() == 0) {
	    	cavelistController.addFirstCave();
		}
		
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().setExcel(false);
		mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
		
		Huf6hle höhle;
        long id;
		
    	// With no selection the lines go in at id 0 of the first selected Huf6hle, pushing all of
    	// its existing lines up.
    	if (dataTable.getSelectionModel().getSelectedItems().size() == 0) {
    		höhle = (cavelistController.getSelectedCaves()).get(0);
    		mainApp.getDataModel().setFilteredCalcCaveData(höhle);
    		id = 0;
    	} else {
    		höhle = dataTable.getSelectionModel().getSelectedItems().get(0).getCave();
    		mainApp.getDataModel().setFilteredCalcCaveData(höhle);
    		
    		// Zeile unter Zelle einfügen
	    	id = dataTable.getSelectionModel().getSelectedItems().get(0).getId();
	    	long lastID = mainApp.getDataModel().getFilteredCalcData().get(mainApp.getDataModel().getFilteredCalcData().size() - 1).getId();
	    	// The pasted block takes the selected line's id, so that line and those after it move
	    	// below the block; only when the selected line is the last one does the block go after
	    	// it. Example: 2 clipboard lines, selected id 3 of 0..5: old ids 3..5 become 5..7, the
	    	// pasted lines get 3 and 4.
	    	if (id == lastID) id = lastID + 1;
	    	
    	}
    	int count = clipboardLines.size();
    	
    	// IDs neu setzen
    	ObservableList<Linie> linesToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getFilteredCalcData());
		mainApp.getDataModel().getCaveData().removeAll(linesToUpdate);
    	for (Linie linie : linesToUpdate) {
    		if (linie.getId() >= id) linie.setId(linie.getId() + count);
    	}
    	mainApp.getDataModel().getCaveData().addAll(linesToUpdate);
    	
    	// Einfügen
    	int i = 0;
    	for (Linie linie : clipboardLines) {
    		// Each paste clones again, so the same clipboard can be pasted repeatedly without two
    		// rows sharing a Linie object.
    		Linie pasteLine = linie.clone();
            pasteLine.setCave(höhle);
            pasteLine.setCave_id(höhle.getCave_id());
            pasteLine.setHöhle(höhle.getHöhle());
            pasteLine.setId(id + i);
            i++;
            newLines.add(pasteLine);
    	}
    	mainApp.getDataModel().getCaveData().addAll(newLines);
    	höhle.setSize(höhle.getSize() + count);
    	dataTable.getSelectionModel().clearSelection();
    	if (newLines.size() >= 1) {
    		dataTable.getSelectionModel().selectRange(dataTable.getItems().indexOf(newLines.get(0)),
    				dataTable.getItems().indexOf(newLines.get(newLines.size() - 1)) + 1);
    	}
    }
    
    /**
     * Toggles status "x" on the selection, driven by the first selected line: if it has "x" in
     * either case all selected lines get "", otherwise all get "x", whatever each had before.
     * setSelectedLines then reapplies the row filter and selection.
     */
    @FXML
    public void handleLine_Inactivate() {
    	if (dataTable.getSelectionModel().getSelectedItems().size() == 0) return;
    	mainApp.getDataModel().setSaved(false);
    	mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());

    	String status = dataTable.getSelectionModel().getSelectedItems().get(0).getStatus().toLowerCase();
    	for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
    		if (status.equals("x")) linie.setStatus("");
    		else linie.setStatus("x");
    	}
    	setSelectedLines(cavelistController.getSelectedCaves());
    	mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
    }
    
    /**
     * Same toggle with "y"; since status is a single value, a line marked "x" becomes "y" here and
     * a line marked "y" loses it.
     */
    @FXML
    public void handleLine_Total() {
    	if (dataTable.getSelectionModel().getSelectedItems().size() == 0) return;
    	mainApp.getDataModel().setSaved(false);

    	String status = dataTable.getSelectionModel().getSelectedItems().get(0).getStatus().toLowerCase();
    	for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
    		if (status.equals("y")) linie.setStatus("");
    		else linie.setStatus("y");
    	}
    	setSelectedLines(cavelistController.getSelectedCaves());
    	mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
    }
    
    /**
     * Writes the cave list's clipboard coordinate into the one selected line as X, Y and Z
     * relative to its Huf6hle. Only a reference line, whose Gang and Punkt equal its RefGang and
     * RefPunkt, qualifies, and the user must confirm the overwrite.
     */
    public void handleKoor_Paste() {
		if (cavelistController.getClipboardKoor() != null && dataTable.getSelectionModel().getSelectedItems().size() == 1) {
			Linie linie = dataTable.getSelectionModel().getSelectedItems().get(0);
			if (linie.getGang() == linie.getRefGang() && linie.getPunkt().equals(linie.getRefPunkt())) {
				// Sicherheitsabfrage
				AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
				alert.setTitle(Messages.getString("CaveDataTableController.KoordinatenSetzen"));
				alert.setContentText(Messages.getString("CaveDataTableController.KoordinatenÜberschreiben"));
				
				ButtonType buttonTypeYes = new ButtonType(Messages.getString("CaveDataTableController.Ja"), ButtonBar.ButtonData.YES);
				ButtonType buttonTypeNo = new ButtonType(Messages.getString("CaveDataTableController.Nein"), ButtonBar.ButtonData.NO);
		
				alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
				alert.create();
				alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
				Optional<ButtonType> result = alert.showAndWait();
				if (result.get() == buttonTypeYes) {
					mainApp.getDataModel().setSaved(false);
					mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
					// With GITTER the UTM offset is stored unchanged. Otherwise it is rotated by
					// the meridian convergence in degrees: at 90° sin is 1 and cos 0, so an offset
					// (x, y) is stored as (y, -x). getLocation applies the inverse rotation.
					if (mainApp.getDataModel().getRibbon().getNordAusrichtung() == NordAusrichtung.GITTER) {
						linie.setX(cavelistController.getClipboardKoor().getX() - linie.getCave().getUtmX());
						linie.setY(cavelistController.getClipboardKoor().getY() - linie.getCave().getUtmY());
					} else {
						double meridiankonvergenz = linie.getCave().getMeridiankonvergenz(); 
						double sinAzim = Math.sin(meridiankonvergenz * Math.PI / 180);
						double cosAzim = Math.cos(meridiankonvergenz * Math.PI / 180);
						double x = cavelistController.getClipboardKoor().getX() - linie.getCave().getUtmX();
						double y = cavelistController.getClipboardKoor().getY() - linie.getCave().getUtmY();
						linie.setX(cosAzim * x + sinAzim * y);
						linie.setY(-sinAzim * x + cosAzim * y);
					}
					// Z is the clipboard altitude minus the Huf6hle's altitude.
					linie.setZ(cavelistController.getClipboardKoor().getAlt() - linie.getCave().getAlt());
				}
			}
		}
	}
	
	/**
	 * Order matters: the selected Huf6hle are computed first, then the table filter and selection
	 * are refreshed, then the view data is computed and handed to the ribbon.
	 */
	@FXML
	public void handleBerechnen() {
		mainApp.getDataModel().calcSelectedCaves(cavelistController.getSelectedCaves());
		setSelectedLines(cavelistController.getSelectedCaves());
		
		// Für Grafikansicht berechnen
		mainApp.getDataModel().getAnsichtDaten().calcAnsicht(cavelistController.getSelectedCaves());
		ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtDaten());
	}
	
	/**
	 * Passes the selected lines to calcZusammenfassen; any returned lines are added to caveData,
	 * then the first selected line's Huf6hle is renumbered 0..n-1 and its size set, and the new
	 * lines become the selection with the first scrolled into view.
	 */
	@FXML
	public void handleBerechnen_Zusammenfassen() {
    	ObservableList<Linie> newLines = FXCollections.observableArrayList();
		
		mainApp.getDataModel().setSaved(false);
    	mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
    	
    	if (dataTable.getSelectionModel().getSelectedItems().size() == 0) return;
		Huf6hle höhle = dataTable.getSelectionModel().getSelectedItems().get(0).getCave();
		newLines = mainApp.getDataModel().calcZusammenfassen(dataTable.getSelectionModel().getSelectedItems());
    	
    	if (newLines.size() > 0) {
    		mainApp.getDataModel().getCaveData().addAll(newLines);
    		
    		// IDs neu setzen
    		mainApp.getDataModel().setFilteredCalcCaveData(höhle);
        	ObservableList<Linie> linesToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getFilteredCalcData());
    		mainApp.getDataModel().getCaveData().removeAll(linesToUpdate);
        	
    		int id = 0;
    		for (Linie linie : linesToUpdate) {
    			linie.setId(id);
    			id++;
    		}
    		mainApp.getDataModel().getCaveData().addAll(linesToUpdate);
    		höhle.setSize(id);
    		dataTable.getSelectionModel().clearSelection();
    		
    		for (Linie linie : newLines) {
    			dataTable.getSelectionModel().select(linie);
    		}
    		dataTable.scrollTo(newLines.get(0));
    	}
		
		dataTable.refresh();
		mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
	}
	
	/**
	 * The selected Huf6hle are computed before calcQuerschnittAusHilfslinien runs on the selected
	 * lines, and calcQuerschnitte then runs over all selected Huf6hle.
	 */
	@FXML
	public void handleBerechnen_Querschnitt() {
		mainApp.getDataModel().setSaved(false);
    	mainApp.getDataModel().calcSelectedCaves(cavelistController.getSelectedCaves());
		mainApp.getDataModel().calcQuerschnittAusHilfslinien(dataTable.getSelectionModel().getSelectedItems());
		mainApp.getDataModel().calcQuerschnitte(cavelistController.getSelectedCaves());
		mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
	}
	
	/**
	 * As with the cross sections, calcSelectedCaves runs before calcRichtungHilfslinien works on
	 * the selected lines.
	 */
	@FXML
	public void handleBerechnen_Hilfslinien() {
		mainApp.getDataModel().setSaved(false);
    	mainApp.getDataModel().calcSelectedCaves(cavelistController.getSelectedCaves());
		mainApp.getDataModel().calcRichtungHilfslinien(dataTable.getSelectionModel().getSelectedItems());
		mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
	}
	
	@FXML
	public void handleView_Grafik() {
		ribbonController.handleView_Grafik();
	}
	
	/**
	 * Selects the next row, after the current selection, that matches the given Gang and Punkt
	 * texts; the search wraps around and does nothing when no row matches or nothing is selected.
	 */
	public void findNextColumn (String gang, String punkt) {
    	if (!caveDataTableView.isVisible() || dataTable.getItems().size() == 0) return;
    	if (dataTable.getSelectionModel().getSelectedItems().size() > 0) {
	    	Linie searchLine = null;
	    	boolean found = false;
	    	int count = 0;
	    	// The search starts just after the last entry of the selection list and wraps to row 0
	    	// at the end.
	    	int startIndex = dataTable.getItems().indexOf(dataTable.getSelectionModel().getSelectedItems().get(dataTable.getSelectionModel().getSelectedItems().size() - 1));
	    	int searchIndex = startIndex + 1;
	    	if (searchIndex >= dataTable.getItems().size()) searchIndex = 0;
	    	// At most items.size() rows are tested, so the search ends after one full lap with the
	    	// start row tested last. Example: 5 rows, last selected at 4: rows 0, 1, 2, 3, 4 are
	    	// tested.
	    	while (!found && count < dataTable.getItems().size()) {
	    		searchLine = (Linie) dataTable.getItems().get(searchIndex);
	    		// Empty gang matches on Punkt or RefPunkt, with an empty punkt matching every row;
	    		// empty punkt matches on Gang or RefGang; both given must match as a pair on the
	    		// ref side or the own side. Gang is compared as decimal text, so "3" matches Gang
	    		// 3 but "03" does not.
	    		if ((gang.isEmpty() && (punkt.isEmpty() || punkt.equals(searchLine.getPunkt()) || punkt.equals(searchLine.getRefPunkt()))) ||
					(punkt.isEmpty() && (gang.equals(String.valueOf(searchLine.getGang())) || gang.equals(String.valueOf(searchLine.getRefGang())))) ||
					(!gang.isEmpty() && !punkt.isEmpty() && ((gang.equals(String.valueOf(searchLine.getRefGang())) && punkt.equals(searchLine.getRefPunkt())) ||
							(gang.equals(String.valueOf(searchLine.getGang())) && punkt.equals(searchLine.getPunkt()))))) {
	    			found = true;
	    		} else {
	    			count++;
	    			searchIndex++;
	    			if (searchIndex >= dataTable.getItems().size()) searchIndex = 0;
	    		}
	    	}
	    	if (found) {
	    		dataTable.getSelectionModel().clearAndSelect(dataTable.getItems().indexOf(searchLine));
	    		dataTable.scrollTo(searchLine);
	    		dataTable.requestFocus();
	    	}
    	}
	}
	
	/**
	 * Renames the station oldGang/oldPunkt to newGang/newPunkt in the selected lines, asking first
	 * if the new station already appears in any visible row.
	 */
	public void replaceStation (String sOldGang, String oldPunkt, String sNewGang, String newPunkt) {
		if (!caveDataTableView.isVisible() || dataTable.getItems().size() == 0) return;
		if (sOldGang.trim().isEmpty() || oldPunkt.trim().isEmpty() || sNewGang.trim().isEmpty() || newPunkt.trim().isEmpty()) return;
		
		mainApp.getDataModel().setSaved(false);
    	mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
    	
    	try {
    		// Both Gang texts must parse as long; otherwise the empty catch ends the method with
    		// no line changed.
    		long oldGang = Long.parseLong(sOldGang.trim());
    		long newGang = Long.parseLong(sNewGang.trim());
    		
    		// All table rows are checked, not only the selected ones; one confirmation covers
    		// every match, and declining ends the method.
    		for (Linie linie : dataTable.getItems()) {
    			if ((linie.getRefGang() == newGang && linie.getRefPunkt().equals(newPunkt))
    					|| (linie.getGang() == newGang && linie.getPunkt().equals(newPunkt))) {
    				
    				// Sicherheitsabfrage
    				AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
    				alert.setTitle(Messages.getString("CaveDataTableController.Ersetzen"));
    				alert.setContentText(Messages.getString("CaveDataTableController.ErsetzenFehler"));
    				
    				ButtonType buttonTypeYes = new ButtonType(Messages.getString("CaveDataTableController.Ja"), ButtonBar.ButtonData.YES);
    				ButtonType buttonTypeNo = new ButtonType(Messages.getString("CaveDataTableController.Nein"), ButtonBar.ButtonData.NO);

    				alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
    				alert.create();
    				alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
    				Optional<ButtonType> result = alert.showAndWait();
    				
    				if (result.get() != buttonTypeYes) return;
    				break;
    				
    			}
    		}
    		
    		for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
    			// Both ends of each selected line are checked separately; when the ref side
    			// matches and Punkt is empty, Gang is also set to the new Gang.
    			if (linie.getRefGang() == oldGang && linie.getRefPunkt().equals(oldPunkt)) {
    				linie.setRefGang(newGang);
    				linie.setRefPunkt(newPunkt);
    				if (linie.getPunkt().isEmpty()) linie.setGang(newGang);
    			}
        		if (linie.getGang() == oldGang && linie.getPunkt().equals(oldPunkt)) {
        			linie.setGang(newGang);
        			linie.setPunkt(newPunkt);
	            }
    		}
    	} catch(Exception e) {}
	}
	
	/**
	 * Writes one value into a field of every selected line, chosen by the FillColumns case. It
	 * returns for a null column, a hidden table, or an empty value, except RICHTUNG_AZIMUT,
	 * RICHTUNG_ÄNDERN and MESSLINIE, which run without one. In the parsing cases the value is
	 * parsed before the loop, so one that fails to parse changes no line.
	 */
	public void fillColumns (FillColumns column, String value) {
		if (column == null || (value.isEmpty() && column != FillColumns.RICHTUNG_AZIMUT && column != FillColumns.RICHTUNG_ÄNDERN && column != FillColumns.MESSLINIE) || !caveDataTableView.isVisible()) return;
		
		mainApp.getDataModel().setSaved(false);
    	mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
    	
		switch (column) {
		// GANG writes the same Gang into RefGang and Gang.
		case GANG:
	    	try {
	    		long gang = Long.parseLong(value.trim());
        		for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
        			linie.setRefGang(gang);
        			linie.setGang(gang);
            	}
	    	} catch(Exception e) {}
			break;
		// Adds the offset to both ends: value "-2" on a line with RefGang 5 and Gang 6 gives 3 and
		// 4.
		case GANG_RELATIV:
	    	try {
	    		long gangRelativ = Long.parseLong(value.trim());
        		for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
        			linie.setRefGang(linie.getRefGang() + gangRelativ);
        			linie.setGang(linie.getGang() + gangRelativ);
            	}
	    	} catch(Exception e) {}
			break;
		case GERÄT:
	    	try {
	    		long gerät = Long.parseLong(value.trim());
        		for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
        			linie.setGerät(gerät);
        		}
	    	} catch(Exception e) {}
			break;
		// Swaps the two ends of every selected line that has a Punkt; lines with empty Punkt are
		// skipped.
		case MESSLINIE:
	    	try {
	    		for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
	    			if (!linie.getPunkt().isEmpty()) {
	    				String str = linie.getPunkt();
	    				linie.setPunkt(linie.getRefPunkt());
						linie.setRefPunkt(str);
						long gang = linie.getGang();
						linie.setGang(linie.getRefGang());
						linie.setRefGang(gang);
	        			for (Gerue4t g : mainApp.getDataModel().getGeräte()) {
	        				if (g.getGerät() == linie.getGerät()) {
	        					// Readings are reversed only when Länge, Azimut or Neigung is
	        					// non-zero. The half circle is 200 for GON and 180 otherwise: in
	        					// degrees Azimut 30 becomes 210 and 250 becomes 70. Neigung is
	        					// negated for Vertik.HORIZONTAL, else subtracted from the half
	        					// circle, so 80 becomes 100.
	        					if (linie.getLänge() != 0 || linie.getAzimut() != 0 || linie.getNeigung() != 0) {
									double a = g.getAzimut() == Winkel.GON ? 200 : 180;
									double n = g.getNeigung() == Winkel.GON ? 200 : 180;
									if (linie.getAzimut() < a) linie.setAzimut(linie.getAzimut() + a);
									else linie.setAzimut(linie.getAzimut() - a);
									if (g.getVertik() == Vertik.HORIZONTAL) linie.setNeigung(-linie.getNeigung());
									else linie.setNeigung(n - linie.getNeigung());
	        					}
	        					// Only the first Gerue4t with the line's Gerät number is used;
	        					// with none, the ends are swapped but the readings stay.
	        					break;
	        				}
	        			}
	    			}
            	}
	    	} catch(Exception e) {}
			break;
		case QUERSCHNITT:
	    	try {
	    		long querschnitt = Long.parseLong(value.trim());
        		for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
        			linie.setQuerschnitt(querschnitt);
            	}
	    	} catch(Exception e) {} 
			break;
		case RICHTUNG:
	    	try {
        		// Commas become dots, so "1,5" parses as 1.5.
        		double richtung = Double.parseDouble(value.replace(",", ".").trim());
        		for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
        			if (!linie.getPunkt().isEmpty()) {
        				double richtungAlt = linie.getRichtung();
        				linie.setRichtung(richtung);
        				// Helper lines flip only when the sign of Richtung changes: -1 to 2 flips
        				// them, 1 to 2 does not; zero counts as non-negative.
        				if ((richtungAlt < 0 && richtung >= 0) || (richtungAlt >= 0 && richtung < 0)) {
        					// A helper line belongs to a station when its RefGang and RefPunkt
        					// equal the station's Gang and Punkt and its own Punkt is empty. Only
        					// lines of the station's cave are searched.
        					mainApp.getDataModel().setFilteredCalcCaveData(linie.getCave());
        					for (Linie hilfsLinie : mainApp.getDataModel().getFilteredCalcData()) {
        						if (linie.getGang() == hilfsLinie.getRefGang() && linie.getPunkt().equals(hilfsLinie.getRefPunkt()) &&
            							hilfsLinie.getPunkt().isEmpty()) {
            						hilfsLinie.setRichtung(-hilfsLinie.getRichtung());
            					}
            				}
        				}
            		}
            	}
	    	} catch(Exception e) {}
			break;
		// Negates each selected station line's Richtung and, without any sign test, that of its
		// helper lines.
		case RICHTUNG_ÄNDERN:
	    	try {
        		for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
        			if (!linie.getPunkt().isEmpty()) {
        				linie.setRichtung(-linie.getRichtung());
        				mainApp.getDataModel().setFilteredCalcCaveData(linie.getCave());
        				for (Linie hilfsLinie : mainApp.getDataModel().getFilteredCalcData()) {
        					if (linie.getGang() == hilfsLinie.getRefGang() && linie.getPunkt().equals(hilfsLinie.getRefPunkt()) &&
        							hilfsLinie.getPunkt().isEmpty()) {
        						hilfsLinie.setRichtung(-hilfsLinie.getRichtung());
        					}
        				}
            		}
            	}
	    	} catch(Exception e) {}
			break;
		case RICHTUNG_AZIMUT:
	    	// An unparsable or empty value falls back to getSchnittg of the first selected line's
	    	// Huf6hle; with no selection azimut stays 0.
	    	double azimut = 0;
	    	try {
        		azimut = Double.parseDouble(value.replace(",", ".").trim());
	    	} catch(Exception e) {
	    		if (dataTable.getSelectionModel().getSelectedItems().size() >= 1) azimut = dataTable.getSelectionModel().getSelectedItems().get(0).getCave().getSchnittg();
	    	}
	    	// handleBerechnen runs first so getLinieAzimut returns freshly computed values; it
	    	// also reapplies the row filter, so the loop walks the selection as it stands
	    	// afterwards.
	    	handleBerechnen();
        	for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
        		if (!linie.getPunkt().isEmpty()) {
        			double richtung = 1;
        			double diff = (linie.getLinieAzimut() / Math.PI) * 180 - azimut;
					if (diff < 0) diff += 360;
					if (diff < 0) diff += 360;
					if (diff > 180) richtung = -1;
					if (linie.getLinked() == LinkTypes.RÜCKWÄRTS)  richtung = -richtung;
        			linie.setRichtung(richtung);
    				mainApp.getDataModel().setFilteredCalcCaveData(linie.getCave());
    				for (Linie hilfsLinie : mainApp.getDataModel().getFilteredCalcData()) {
    					if (linie.getGang() == hilfsLinie.getRefGang() && linie.getPunkt().equals(hilfsLinie.getRefPunkt()) &&
    							hilfsLinie.getPunkt().isEmpty()) {
    						// Helper lines get the station's Richtung scaled by the cosine of the
    						// angle between the two lines: parallel helpers take ±1, perpendicular
    						// ones about 0.
    						hilfsLinie.setRichtung(linie.getRichtung() * Math.cos(linie.getLinieAzimut() - hilfsLinie.getLinieAzimut()));
    					}
    				}
        		}
        	}
			break;
		case GEWICHT:
	    	try {
        		double gewicht = Double.parseDouble(value.replace(",", ".").trim());
        		for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
        			linie.setGewicht(gewicht);
            	}
	    	} catch(Exception e) {}
			break;
		case RING:
	    	try {
	    		long ring = Long.parseLong(value.trim());
        		for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
        			linie.setRing(ring);
            	}
	    	} catch(Exception e) {}
			break;
		case FARBE:
	    	try {
	    		long farbe = Long.parseLong(value.trim());
        		for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
        			linie.setFarbe(farbe);
            	}
	    	} catch(Exception e) {}
			break;
		case EBENE:
	    	try {
	    		long ebene = Long.parseLong(value.trim());
        		for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
        			linie.setEbene(ebene);
            	}
	    	} catch(Exception e) {} 
			break;
		case DATUM:
			// The read pattern comes from DatumFormat and commas are turned into dots before
			// parsing.
			DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatRead());
			try {
				LocalDate datum = LocalDate.parse(value.replace(",", ".").trim(), dateFormat);
            	for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
            		linie.setDatum(datum);
	            }
			} catch(Exception e) {}
			break;
		case VERMESSER:
	    	try {
	    		long vermesser = Long.parseLong(value.trim());
        		for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
        			linie.setVermesser(vermesser);
            	}
	    	} catch(Exception e) {}
			break;
		}
	}
	
	/**
	 * Showing the view also raises it above its siblings and gives the table focus.
	 */
	public void setVisible(boolean visible) {
		caveDataTableView.setVisible(visible);
		if (visible) {
			caveDataTableView.toFront();
			dataTable.requestFocus();
		}
	}
	
	public boolean isVisible() {
		return caveDataTableView.isVisible();
	}
	
	public boolean isFocused() {
		return dataTable.isFocused();
	}
	
	/**
	 * Location of the first selection entry, or null with nothing selected.
	 */
	public Koordinaten getLocation() {
		if (dataTable.getSelectionModel().getSelectedItems().size() == 0) return null;
		Linie linie = dataTable.getSelectionModel().getSelectedItems().get(0);
		return getLocation(linie);
	}
	
	/**
	 * Returns null when the Huf6hle has both latitude and longitude 0. Otherwise the line's X and
	 * Y are added to the Huf6hle's UTM position, rotated back by the meridian convergence unless
	 * GITTER is set; at 90° a stored (y, -x) gives the offset (x, y) again.
	 */
	public Koordinaten getLocation(Linie linie) {
		Huf6hle höhle = linie.getCave();
		if (höhle.getLat() == 0 && höhle.getLon() == 0) return null;
		Koordinaten koor = new Koordinaten(höhle.getZoneLon(), höhle.getZoneLat());
		if (mainApp.getDataModel().getRibbon().getNordAusrichtung() == NordAusrichtung.GITTER) {
			koor.setUTM(höhle.getUtmX() + linie.getX(), höhle.getUtmY() + linie.getY());
		} else {
			double meridiankonvergenz = höhle.getMeridiankonvergenz(); 
			double sinAzim = Math.sin(meridiankonvergenz * Math.PI / 180);
			double cosAzim = Math.cos(meridiankonvergenz * Math.PI / 180);
			koor.setUTM(höhle.getUtmX() + cosAzim * linie.getX() - sinAzim * linie.getY(), höhle.getUtmY() + sinAzim * linie.getX() + cosAzim * linie.getY());
		}
		// Altitude is the Huf6hle's altitude plus the line's Z.
		koor.setAlt(höhle.getAlt() + linie.getZ());
		return koor;
	}
	
	/**
	 * Shows or hides columns by id string according to the ribbon's column filter. Branches are
	 * tried in order and the first match wins: COL_ALLE shows everything; otherwise ID, Höhle,
	 * RefGang, RefPunkt, Gang and Punkt are shown, Start, Ende and Höhe hidden, then each filter
	 * shows its own group and every other column is hidden.
	 */
	public void setColumns () {
		DataTableFilters colFilter = mainApp.getDataModel().getRibbon().getColFilter();
		
		// Bezeichnung belongs to both COL_MESSDATEN and COL_ZUSATZDATEN; a column id not named in
		// any branch stays hidden under every filter except COL_ALLE.
		for (TableColumn<Linie, ?> column : dataTable.getColumns()) {
			if (colFilter == DataTableFilters.COL_ALLE) column.setVisible(true);
			else if (column.getId().equals("ID")) column.setVisible(true);
			else if (column.getId().equals("Höhle")) column.setVisible(true);
			else if (column.getId().equals("RefGang") || column.getId().equals("RefPunkt")) column.setVisible(true);
			else if (column.getId().equals("Gang") || column.getId().equals("Punkt")) column.setVisible(true);
			else if (column.getId().equals("Start") || column.getId().equals("Ende")) column.setVisible(false);
			else if (column.getId().equals("Höhe")) column.setVisible(false);
			else if (colFilter == DataTableFilters.COL_MESSDATEN &&
					(column.getId().equals("Länge") ||
					column.getId().equals("Azimut") ||
					column.getId().equals("Neigung"))) column.setVisible(true);
			else if (colFilter == DataTableFilters.COL_MESSDATEN &&
					(column.getId().equals("Querschnitt") ||
					column.getId().equals("Links") ||
					column.getId().equals("Rechts") ||
					column.getId().equals("Oben") ||
					column.getId().equals("Unten"))) column.setVisible(true);
			else if (colFilter == DataTableFilters.COL_DARSTELLUNG && column.getId().equals("Gerät")) column.setVisible(true);
			else if (colFilter == DataTableFilters.COL_DARSTELLUNG &&
					(column.getId().equals("Richtung") ||
					column.getId().equals("Gewicht") ||
					column.getId().equals("Ring") ||
					column.getId().equals("Farbe") ||
					column.getId().equals("Ebene") ||
					column.getId().equals("Datum") ||
					column.getId().equals("Vermesser"))) column.setVisible(true);
			else if ((colFilter == DataTableFilters.COL_MESSDATEN || colFilter == DataTableFilters.COL_ZUSATZDATEN) &&
					column.getId().equals("Bezeichnung")) column.setVisible(true);
			else if (colFilter == DataTableFilters.COL_ZUSATZDATEN &&
					(column.getId().equals("Info") ||
					column.getId().equals("Material") ||
					column.getId().equals("Maßnahmen") ||
					column.getId().equals("Bemerkung"))) column.setVisible(true);
			else if (colFilter == DataTableFilters.COL_KOORDINATEN &&
					(column.getId().equals("RefHöhle") ||
					column.getId().equals("RefX") ||
					column.getId().equals("RefY") ||
					column.getId().equals("RefZ") ||
					column.getId().equals("X") ||
					column.getId().equals("Y") ||
					column.getId().equals("Z"))) column.setVisible(true);
			else column.setVisible(false);
		}
	}
	
	/**
	 * The listeners and handlers call into this and the next two controllers without null checks,
	 * so all three must be set before the table receives events.
	 */
	public void setBrataTorController(BrataTorController bratatorController) {
		this.bratatorController = bratatorController;
	}
	
	public void setCaveListController(CaveListController cavelistController) {
		this.cavelistController = cavelistController;
	}
	
	public void setRibbonController(RibbonController ribbonController) {
		this.ribbonController = ribbonController;
	}
}
