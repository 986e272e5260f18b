/*
 * A generic JavaFX table cell that edits its value in a TextField, or in a ComboBox for the
 * COMBOBOX and NUMBERBOX column types. startEdit creates the editor lazily and shows it as the
 * cell graphic. Focus loss, ENTER, TAB, UP and DOWN commit the editor content through _fromString,
 * which parses and rounds it according to columnType; ESCAPE cancels instead. _toString formats
 * the item for both the cell text and the editor text. After a user commit, the data model is
 * flagged as unsaved and the affected caves are marked, and updateItem colours cells of Linie rows
 * by status and error.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.enums.ColumnTypes;
import de.bratator.enums.ErrorTypes;
import de.bratator.model.DatumFormat;
import de.bratator.model.Linie;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class EditingCell<S, T> extends TableCell<S, T> {

	/**
	 * Created lazily and reset to null in updateItem when the cell becomes empty, so the next edit
	 * rebuilds it with the cell's current width.
	 */
	private TextField textField=null;
	/**
	 * Created lazily and shared by COMBOBOX and NUMBERBOX columns; unlike textField it is not
	 * discarded when the cell empties.
	 */
	private ComboBox<T> comboBox=null;
	private ColumnTypes columnType;
	/**
	 * When non-null, updateItem treats the row item as a Linie and colours the cell if that line's
	 * error or status matches this type.
	 */
	private ErrorTypes errorType=null;
	/**
	 * Backing list for the ComboBox; it stays null when a constructor without an items list is
	 * used.
	 */
	private ObservableList<T> items=null;
	/**
	 * Set by getNextColumn when TAB wraps past the last column; the TAB branch of keyEventhandler
	 * reads it and resets it.
	 */
	private boolean rowDown=false;
	/**
	 * Set by getNextColumn when Shift+TAB wraps before the first column; the TAB branch of
	 * keyEventhandler reads it and resets it.
	 */
	private boolean rowUp=false;
	/**
	 * Set by ESCAPE so that the focus-loss commit that follows cancelEdit is ignored; commitEdit
	 * clears it on every call, so it suppresses only one commit.
	 */
	private boolean cancel=false;
	private BrataTor mainApp=null;
	private CaveListController cavelistController=null;
	/**
	 * Only consulted when no cavelistController is present; then every cave is marked as edited
	 * after a commit.
	 */
	private boolean calcAll=false;

	
	/**
	 * Konstruktor für Edit-Zelle
	 */
	public EditingCell(ColumnTypes columnType) {
		// Without mainApp, commits still fire the column's edit event but leave the data model
		// untouched.
		this.columnType=columnType;
	}
	
	/**
	 * Konstruktor für Edit-Zelle mit MainApp
	 */
	public EditingCell(BrataTor mainApp, ColumnTypes columnType) {
		this.mainApp=mainApp;
		this.columnType=columnType;
	}
	
	/**
	 * Konstruktor für Edit-Zelle mit MainApp
	 */
	public EditingCell(BrataTor mainApp, boolean calcAll, ColumnTypes columnType) {
		this.mainApp=mainApp;
		this.columnType=columnType;
		this.calcAll=calcAll;
	}
	
	/**
	 * Konstruktor für Bearbeitungs-Zelle.
	 * @param mainApp Hauptprogramm
	 */
	public EditingCell(BrataTor mainApp, boolean calcAll, ColumnTypes columnType, ObservableList<T> items) {
		this.mainApp=mainApp;
		this.columnType=columnType;
		this.calcAll=calcAll;
		this.items=items;
	}

	/**
	 * Konstruktor für Edit-Zelle mit Höhlendaten-Controller
	 */
	public EditingCell(BrataTor mainApp, CaveListController cavelistController, ColumnTypes columnType) {
		this.mainApp=mainApp;
		this.cavelistController=cavelistController;
		this.columnType=columnType;
	}
	
	/**
	 * Konstruktor für Edit-Zelle mit Höhlendaten-Controller
	 */
	public EditingCell(BrataTor mainApp, CaveListController cavelistController, ColumnTypes columnType, ErrorTypes errorType) {
		this.mainApp=mainApp;
		this.cavelistController=cavelistController;
		this.columnType=columnType;
		this.errorType=errorType;
	}
    
    /**
     * Konstruktor für Edit-Zelle mit Höhlendaten-Controller
     */
    public EditingCell(BrataTor mainApp, CaveListController cavelistController, ColumnTypes columnType, ObservableList<T> items) {
        this.mainApp=mainApp;
        this.cavelistController=cavelistController;
        this.columnType=columnType;
        this.items=items;
    }
	
	/**
	 * Konstruktor für Bearbeitungs-Zelle.
	 * @param cavelistController Höhlendaten-Controller: Setzt selektierte Höhlen auf ungespeichert
	 */
	public EditingCell(BrataTor mainApp, CaveListController cavelistController, ColumnTypes columnType, ObservableList<T> items, ErrorTypes errorType) {
		this.mainApp=mainApp;
		this.cavelistController=cavelistController;
		this.columnType=columnType;
		this.items=items;
		this.errorType=errorType;
	}
	
	
	@Override
	public void startEdit() {
		super.startEdit();
		
		// Both combo types edit through the ComboBox; every other column type edits through the
		// TextField.
		if (columnType==ColumnTypes.COMBOBOX || columnType==ColumnTypes.NUMBERBOX) {
			if (columnType==ColumnTypes.NUMBERBOX) {
				//Combo-Box für Numerische Werte
				if (comboBox==null) {
					createComboBox();
				}
				
				comboBox.setVisibleRowCount(16);
				
				// The raw item, such as a number, is set as the value first; the loop below then
				// selects the matching descriptive entry.
				comboBox.setValue(getItem());
				
				//Item im Item-Array suchen: Das Item mit der Zahl am Anfang auswählen
				comboBox.getSelectionModel().clearSelection();
				for(int i=0; i<comboBox.getItems().size(); i++) {
					// Matches an entry whose text is the item followed by a space, e.g. item 3
					// selects "3 …". If nothing matches, the selection stays cleared.
					if (comboBox.getItems().get(i).toString().startsWith(getItem().toString()+" ")) {
						comboBox.getSelectionModel().select(i);
						break;
					}
				}
				
				setGraphic(comboBox);
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				// Opens the popup immediately so the choices are visible without another click.
				comboBox.show();
				comboBox.requestFocus();
			} else {
				//Combo-Box für Strings
				if (comboBox==null) {
					createComboBox();
				}
				comboBox.setValue(getItem());
				setGraphic(comboBox);
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				comboBox.show();
				comboBox.requestFocus();
			}
		} else {
			//Editierbare Text-Box
			if (textField == null) {
		    	createTextField();
		    }
		    
		    // The editor is reused across edits, so its text must be refreshed from the current
		    // item each time.
		    textField.setText(_toString());
		    
		    setGraphic(textField);
		    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		    
		    textField.requestFocus();
		    // Selecting all text makes typing replace the old value instead of appending to it.
		    textField.selectAll();
		}
	}

	
	@Override
	public void cancelEdit() {
		super.cancelEdit();
		
		// The combo branch is also taken when no TextField exists, e.g. after updateItem discarded
		// it; in that case nothing changes unless a ComboBox was built.
		if ((columnType==ColumnTypes.COMBOBOX || columnType==ColumnTypes.NUMBERBOX) || textField==null) {
			if (comboBox!=null) {
				setText(_toString());
				comboBox.setValue(getItem());
				setContentDisplay(ContentDisplay.TEXT_ONLY);
			}
		} else {
			setText(_toString());
			textField.setText(_toString());
			setContentDisplay(ContentDisplay.TEXT_ONLY);
		}
	}

	
	@Override
	public void commitEdit(T item) {
		// While editing, the default TableCell commit applies and none of the data-model flags
		// below are set. The else path handles commits that arrive after editing has ended, such
		// as a focus-loss commit.
		if (isEditing()) {
			//Bearbeiten abschließen
			super.commitEdit(item);
		} else if (cancel==false) {
			//Einzelnen Zell-Wert übernehmen
			final TableView<S> table = getTableView();
			if (table != null) {
				// Builds the position and commit event by hand so the column's onEditCommit
				// handler still receives the value even though the cell is no longer editing.
				final TablePosition<S, T> position = new TablePosition<S, T>(getTableView(), getTableRow().getIndex(), getTableColumn());
				final TableColumn.CellEditEvent<S, T> editEvent = new TableColumn.CellEditEvent<>(table, position, TableColumn.editCommitEvent(), item);
				Event.fireEvent(getTableColumn(), editEvent);
				
				//Bei der Bearbeitung durch den User
				if (mainApp!=null) {
					mainApp.getDataModel().setSaved(false);
					if (cavelistController!=null) {
						//Booleans in selektierten Höhlen setzen
						mainApp.getDataModel().setExcel(false);
						// Marks only the caves currently selected in the cave list as edited,
						// after clearing the Excel flag.
						mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
					} else if (calcAll) {
						mainApp.getDataModel().editAllCaves();
					}
				}
			}
			// Refreshes the displayed text with the committed value.
			updateItem(item, false);
		}
		cancel=false;
	}
	

	@Override
	public void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			//Zelle leeren
			setText(null);
			setGraphic(null);
			setStyle("");
			setTooltip(null);
			// Only the TextField is discarded here; its focus listener checks for null because of
			// this.
			textField=null;
		} else {
			//Zelle bearbeiten
			if (isEditing()) {
				if (columnType==ColumnTypes.COMBOBOX || columnType==ColumnTypes.NUMBERBOX) {
					//Combo-Box für Strings oder Zahlen
					if (comboBox==null) {
						createComboBox();
						// The value is set only when the box is freshly created; an existing box
						// keeps its current selection.
						comboBox.setValue(getItem());
					}
					setGraphic(comboBox);
					setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				} else {
					//Editierbare Text-Box
					if (textField == null) {
        				createTextField();
        				textField.setText(_toString());
        			}
					setGraphic(textField);
					setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				}
			} else {
				//Zelle formatieren
				setText(_toString());
				setContentDisplay(ContentDisplay.TEXT_ONLY);
			}
			
			//Zelle als fehlerhaft markieren
			if (errorType!=null) {
				@SuppressWarnings("unchecked")
				TableRow<Linie> currentRow = (TableRow<Linie>) this.getTableRow();
				Linie linie = (currentRow == null) ? null : currentRow.getItem();
				// Status "x", compared case-insensitively, on a REFERENZ column gives blue
				// "deactivated". A status other than x whose error equals this column's errorType
				// gives red with the error as tooltip. Anything else clears the style.
				if (linie!=null && linie.getStatus().toLowerCase().equals("x") && errorType==ErrorTypes.REFERENZ) {
					setStyle("-fx-background-color: linear-gradient(#8fbae6 0%, #6ea9e6 100%)");
					setTooltip(new Tooltip(Messages.getString("CaveDataTableController.StatusDeaktiviert")));
				} else if (linie!=null && !linie.getStatus().toLowerCase().equals("x") && errorType==linie.getError()) {
					setStyle("-fx-background-color: linear-gradient(#e68396 0%, #e5657e 100%)");
					setTooltip(new Tooltip(linie.getError().toString()));
				} else {
					setStyle("");
					setTooltip(null);
				}
				// Checked after the chain above, so it wins. For example, status "Y" with error
				// LÄNGE in a LÄNGE column first turns red and is then overridden to blue "total".
				if (linie!=null && linie.getStatus().toLowerCase().equals("y") && errorType==ErrorTypes.LÄNGE) {
					setStyle("-fx-background-color: linear-gradient(#8fbae6 0%, #6ea9e6 100%)");
					setTooltip(new Tooltip(Messages.getString("CaveDataTableController.StatusTotal")));
				}
			}
		}
	}

	
	/**
	 * Erzeugt die Textbox zum Editieren.
	 */
	private void createTextField() {
		textField = new TextField(_toString());
		// The width leaves room for the graphic gap on both sides, e.g. a cell 100 wide with a gap
		// of 4 gives 92.
		textField.setMinWidth(this.getWidth() - this.getGraphicTextGap()* 2);
		textField.setAlignment(getAlignment());
		textField.setOnKeyPressed(new EventHandler<KeyEvent>() {
		    @Override
		    public void handle(KeyEvent t) {
		        keyEventhandler(t);
		    }
		});
		// Losing focus commits, so clicking elsewhere keeps the typed value instead of discarding
		// it.
		textField.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue==false && textField!=null) {
					commitEdit(_fromString());
				}
			}
		});
	}

	
	/**
	 * Erzeugt die Combo Box zum Editieren.
	 */
	private void createComboBox() {
		// The box shares the items list passed to the constructor.
		comboBox = new ComboBox<T>(items);
		comboBox.setOnKeyPressed(new EventHandler<KeyEvent>() {
		    @Override
		    public void handle(KeyEvent t) {
		        keyEventhandler(t);
		    }
		});
		comboBox.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue==false && comboBox!=null) {
					commitEdit(_fromString());
				}
			}
		});
	}
	
	
	/**
	 * KeyEvent-Handler für Textbox und Combo-Box mit ESCAPE, TAB, ENTER, DOWN und UP.
	 * @param t Press-Event
	 */
	private void keyEventhandler(KeyEvent t) {
		if (t.getCode() == KeyCode.ESCAPE) {
            // cancel must be set before cancelEdit, because removing the editor makes it lose
            // focus, and the focus listener would otherwise commit.
            cancel=true;
            cancelEdit();
            t.consume();
        } else if (t.getCode() == KeyCode.ENTER) {
            commitEdit(this._fromString());
            t.consume();
            // Focus returns to the table after ENTER.
            this.getTableView().requestFocus();
        } else if (t.getCode() == KeyCode.TAB) {
            commitEdit(this._fromString());
            t.consume();
            
            // Shift+TAB moves backward; getNextColumn may set rowDown or rowUp as a side effect.
            TableColumn<S, ?> nextColumn = getNextColumn(!t.isShiftDown());
            if (nextColumn != null) {
            	if (rowDown) { //Nächste Zeile
            		rowDown=false;
            		// A synthetic DOWN key on the table moves its selection to the next row,
            		// before editing starts there in the first editable column.
            		KeyEvent k = new KeyEvent(t.getEventType(), "A", "A", KeyCode.DOWN, false, false, false, false);
            		if (getTableRow().getIndex()<getTableView().getItems().size()-1) { //Verhindert Crash
            			getTableView().fireEvent(k);
            		}
            		getTableView().scrollToColumn(nextColumn);
            		// The row index is clamped, so on the last row editing stays on that row, in
            		// the first column.
            		getTableView().edit(Math.min(getTableRow().getIndex()+1, getTableView().getItems().size()-1), nextColumn);
            	} else if (rowUp) { //Vorherige Zeile
            		rowUp=false;
            		KeyEvent k = new KeyEvent(t.getEventType(), "A", "A", KeyCode.UP, false, false, false, false);
            		if (getTableRow().getIndex()>0) { //Verhindert Crash
            			getTableView().fireEvent(k);
            		}
            		getTableView().scrollToColumn(nextColumn);
            		// Clamped at row 0, so Shift+TAB on the first row edits that row's last
            		// column.
            		getTableView().edit(Math.max(getTableRow().getIndex()-1, 0), nextColumn);
            	} else { //Links / Rechts
            		getTableView().scrollToColumn(nextColumn);
            		getTableView().edit(getTableRow().getIndex(), nextColumn);
            	}
            }
        } else if (t.getCode() == KeyCode.DOWN && ((columnType!=ColumnTypes.COMBOBOX && columnType!=ColumnTypes.NUMBERBOX) || System.getProperty("java.version").startsWith("1.8"))) {
            commitEdit(this._fromString());
            t.consume();
            if (getTableRow().getIndex()<getTableView().getItems().size()-1) {
            	KeyEvent k = new KeyEvent(t.getEventType(), "A", "A", KeyCode.DOWN, false, false, false, false);
        		getTableView().fireEvent(k);
            }
            // Editing continues in the same column one row down, clamped to the last row.
            getTableView().edit(Math.min(getTableRow().getIndex()+1, getTableView().getItems().size()-1), getTableColumn());
        } else if (t.getCode() == KeyCode.UP && ((columnType!=ColumnTypes.COMBOBOX && columnType!=ColumnTypes.NUMBERBOX) || System.getProperty("java.version").startsWith("1.8"))) {
            commitEdit(this._fromString());
            t.consume();
            if (getTableRow().getIndex()>0) {
            	KeyEvent k = new KeyEvent(t.getEventType(), "A", "A", KeyCode.UP, false, false, false, false);
            	getTableView().fireEvent(k);
            }
            // Editing continues in the same column one row up, clamped to row 0.
            getTableView().edit(Math.max(getTableRow().getIndex()-1, 0), getTableColumn());
        }
	}

	
	/**
	 * Helfer-Methode für die Tab-Taste bei Textboxen.
	 * @param forward vorwärts (true) oder rückwärts (false).
	 * @return Zeiger auf die nächste bearbeitbare Tabellenspalte
	 */
    private TableColumn<S, ?> getNextColumn(boolean forward) {
        // Flattens nested column groups into their editable, visible leaf columns in display
        // order.
        List<TableColumn<S, ?>> columns = new ArrayList<>();
        for (TableColumn<S, ?> column : getTableView().getColumns()) {
            columns.addAll(getLeaves(column));
        }
        //Überspringen bei kleiner 2 Spalten in Tabelle
        if (columns.size() < 2) {
            return null;
        }
        // Example: with three leaves and the current one at index 2, forward wraps to 0 and sets
        // rowDown. If the current column is not a leaf (index -1), forward gives 0 with no row
        // change, while backward wraps to the last leaf and sets rowUp.
        int currentIndex = columns.indexOf(getTableColumn());
        int nextIndex = currentIndex;
        if (forward) {
            nextIndex++;
            if (nextIndex > columns.size() - 1) {
                nextIndex = 0;
                rowDown=true;
            }
        } else {
            nextIndex--;
            if (nextIndex < 0) {
                nextIndex = columns.size() - 1;
                rowUp=true;
            }
        }
        return columns.get(nextIndex);
    }

	
    /**
     * Sucht mögliche Zeiger auf Spalten für Tasten-Events
     * @param column2 Zeiger auf Tabellenspalte
     * @return bearbeitbare und sichtbare Unterspalten ohne weitere Unterspalten
     */
    private List<TableColumn<S, ?>> getLeaves(TableColumn<S, ?> column2) {
        List<TableColumn<S, ?>> columns = new ArrayList<>();
        // A column without children is a leaf and is kept only if it is editable and visible;
        // group columns are searched recursively.
        if (column2.getColumns().isEmpty()) {
            //Leaf
            if (column2.isEditable() && column2.isVisible()) {
                columns.add(column2);
            }
            return columns;
        } else {
            for (TableColumn<S, ?> column : column2.getColumns()) {
                columns.addAll(getLeaves(column));
            }
            return columns;
        }
    }

    
    /**
     * Konvertiert Cellwert in einen String.
     */
    private String _toString() {
    	//Zahlenformate
        DecimalFormat df = null;
        // Pattern "0" prints no decimals, and DecimalFormat rounds half-even by default, e.g. 2.5
        // shows as "2" and 3.5 as "4".
        if (columnType==ColumnTypes.NATURAL || columnType==ColumnTypes.NUMBER) {
			df = new DecimalFormat("0");
			return getItem() == null ? "" : df.format(getItem());
		} else if (columnType==ColumnTypes.FIX2) {
			// FIX2 always prints two decimals (1.5 → "1.50"), whereas DECIMAL2 drops trailing
			// zeros (1.5 → "1.5").
			df = new DecimalFormat("0.00");
			return getItem() == null ? "" : df.format(getItem());
		} else if (columnType==ColumnTypes.DECIMAL1) {
    		df = new DecimalFormat("0.#");
    		return getItem() == null ? "" : df.format(getItem());
    	} else if (columnType==ColumnTypes.DECIMAL2) {
    		df = new DecimalFormat("0.##");
    		return getItem() == null ? "" : df.format(getItem());
    	} else if (columnType==ColumnTypes.DECIMAL3) {
    		df = new DecimalFormat("0.###");
    		return getItem() == null ? "" : df.format(getItem());
    	} else if (columnType==ColumnTypes.PERCENT) {
    		// The percent pattern multiplies by 100, e.g. 0.125 shows as "12.5 %" with the
    		// locale's decimal separator.
    		df = new DecimalFormat("0.## %");
    		return getItem() == null ? "" : df.format(getItem());
    	} else if (columnType==ColumnTypes.DATE) {
    		// The item must be a TemporalAccessor such as LocalDate; the write pattern comes from
    		// DatumFormat.
    		DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite());
			return getItem() == null ? "" : dateFormat.format((TemporalAccessor)getItem());
    	} else if (columnType==ColumnTypes.STRING) {
			return getItem() == null ? "" : getItem().toString();
    	} else if (columnType==ColumnTypes.COMBOBOX || columnType==ColumnTypes.NUMBERBOX) {
			return getItem() == null ? "" : getItem().toString();
    	} else {
    		// Any other column type displays as empty text.
    		return "";
    	}
    }

    
	/**
	 * Konvertiert Cellwert-String in den Eingabewert.
	 * @return gerundeter Eingabewert in der Zelle
	 */
	@SuppressWarnings("unchecked")
	private T _fromString() {
		// Commas become dots so that both "1,5" and "1.5" parse. On a parse failure, the numeric
		// branches return Integer 0, while a successful parse returns a Long or a Double.
		if (columnType==ColumnTypes.NATURAL) {
			//Natürliche Zahl (>= 0)
			try {
				String s=textField.getText();
				s=s.replace(",", ".");
				// Rounds, then clamps at zero, e.g. "2,6" → 3 and "-3" → 0.
				return (T)(Long)(Math.max(0, Math.round(Double.parseDouble(s))));
			} catch (Exception e) {
				return (T)(Integer)(0);
			}
    	} else if (columnType==ColumnTypes.NUMBER) {
			//Ganze Zahl
			try {
				String s=textField.getText();
				s=s.replace(",", ".");
				return (T)(Long)(Math.round(Double.parseDouble(s)));
			} catch (Exception e) {
				return (T)(Integer)(0);
			}
		} else if (columnType==ColumnTypes.DECIMAL1) {
			//Decimal1, auf 0.1 gerundet
			try {
				String s=textField.getText();
				s=s.replace(",", ".");
				// Scales by 10, rounds and scales back, e.g. "1,26" → 12.6 → 13 → 1.3.
				return (T)(Double)(Math.round((10.0)*Double.parseDouble(s))/10.0);
			} catch (Exception e) {
				return (T)(Integer)(0);
			}
		} else if (columnType==ColumnTypes.DECIMAL2 || columnType==ColumnTypes.FIX2) {
			//Decimal2, auf 0.01 gerundet
			try {
				String s=textField.getText();
				s=s.replace(",", ".");
				// FIX2 uses the same 0.01 rounding as DECIMAL2, e.g. "3,456" → 3.46.
				return (T)(Double)(Math.round((100.0)*Double.parseDouble(s))/100.0);
			} catch (Exception e) {
				return (T)(Integer)(0);
			}
		} else if (columnType==ColumnTypes.DECIMAL3) {
			//Decimal3, auf 0.001 gerundet
			try {
				String s=textField.getText();
				s=s.replace(",", ".");
				return (T)(Double)(Math.round((1000.0)*Double.parseDouble(s))/1000.0);
			} catch (Exception e) {
				return (T)(Integer)(0);
			}
		} else if (columnType==ColumnTypes.DATE) {
	    	try {
	    		// Parsing uses the read pattern from DatumFormat, which may differ from the
	    		// pattern used for display.
	    		DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatRead());
				T d = (T)(LocalDate.parse(textField.getText().replace(",", "."), dateFormat));
				return d;
			} catch (Exception e) {
				// An unparseable date yields null instead of a default value.
				return null;
			}
    	} else if (columnType==ColumnTypes.STRING) {
			//String
			return (T)(textField.getText());
    	} else if (columnType==ColumnTypes.COMBOBOX) {
			//Combobox-String
			return (T)(comboBox.getValue());
    	} else if (columnType==ColumnTypes.NUMBERBOX) {
    		//Combobox-ZahlenString
    		try {
    			String s = comboBox.getValue().toString();
    			int pos; //Endposition der ersten Zahl fuer Beschreibung z.B. 0 PORTAL -> 0
    			// Keeps only the text before the first space, e.g. "12 abc" → 12. A leading space
    			// (pos 0) keeps the whole string, which then fails to parse and yields 0, as does
    			// a null value.
    			if ((pos = s.indexOf(" "))>=1) {
        			s = s.substring(0, pos);
        		}
    			return (T)(Long)(Long.parseLong(s));
        	} catch (Exception e) {
        		return (T)(Integer)(0);
        	}
    	} else {
    		// Column types without a branch return null.
    		return null;
    	}
	}
}
