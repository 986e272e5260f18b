package de.bratator.controller;

import de.bratator.model.Sheet;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Klasse für die Darstellung der Name, Drag and Drop Funktiin und füllen einer Liste.
 * 
 */
public class CaveSheetCell<T> extends ListCell<T> {

	/**
	 * Inizalisieren der Zellen, im Standartzustand keine
	 */
	private HBox hbox = null;
	/**
	 * The edit graphic and its field are built once and then reused. Both are reset when the cell
	 * turns empty; startEdit fills the field with the name of the item being edited.
	 */
	private HBox hboxedit = null;
	private TextField textField = null;
	/**
	 * Label of the display graphic. Escape copies its text back into the field.
	 */
	Label text = null;
	/**
	 * Item whose name is shown in the edit field while an edit is running.
	 */
	private T editingItem = null;
	
	/**
	 * Konstuktor für die Klasse CaveSheetCell
	 * registriert die Drag and Drop Events. 
	 */
	public CaveSheetCell() {
		
		//Event für Drag Detected.
		setOnDragDetected((MouseEvent event) -> {
			// COPY_OR_MOVE lets the drop gesture decide whether the selected sheets are copied or
			// moved.
			Dragboard db = startDragAndDrop(TransferMode.COPY_OR_MOVE);
			ClipboardContent content = new ClipboardContent();
			content.putString("Sheet");
			db.setContent(content);
			event.consume();
		});
		
		//Event für Drag Over.
		setOnDragOver((DragEvent event) -> {
			Dragboard db = event.getDragboard();
			if (db.hasString()) 
				if (db.getString().equals("Sheet"))
					if (!isEmpty()) 
						if (!isSelected()) 
							event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
			event.consume();
		});
		
		//Event für Drag Entered (Markierung der Listebeim Drag and Drop Vorgang).
		setOnDragEntered((DragEvent event) -> {
			Dragboard db = event.getDragboard();
			if (db.hasString()) 
				if (db.getString().equals("Sheet"))
					if (!isEmpty()) 
						if (!isSelected()) 
							setStyle("-fx-background-color: linear-gradient(#e2b8fd 0%, #d191fb 100%);");
		});
		
		//Event für Drag Exited (Markierung der Listebeim Drag and Drop Vorgang wird entfernt).
		setOnDragExited((DragEvent event) -> {
			setStyle("");
		});

		//Event für Drag Dropped. (Verschieben der Selektieren Items).
		setOnDragDropped((DragEvent event) -> {
			Dragboard db = event.getDragboard();
			boolean success = false;
			if (db.hasString()) {
				if (getListView().getSelectionModel().getSelectedItems().size() >= 1) {
					ObservableList<Sheet> sheetsToUpdate = FXCollections.observableArrayList((ObservableList<Sheet>) getListView().getItems());
					ObservableList<Sheet> sheetsToMove = FXCollections.observableArrayList((ObservableList<Sheet>) getListView().getSelectionModel().getSelectedItems());
					Sheet selectedSheet = (Sheet) getItem();
					// The snapshot holds every item, so this empties the list, which is then
					// refilled in the new order below. In MOVE mode the selected sheets are taken
					// out of the snapshot; in COPY mode the originals stay.
					getListView().getItems().removeAll(sheetsToUpdate);
					if (event.getTransferMode() == TransferMode.MOVE) 
						sheetsToUpdate.removeAll(sheetsToMove);
					int i = 0;
					for (Sheet sheet : sheetsToUpdate) {
						// Dragged sheets are inserted as clones before the target, or after it
						// when the target is last, and every sheet is renumbered with setSheet.
						// Copying S0 onto S2 in S0,S1,S2 gives S0=0, S1=1, S2=2, clone=3.
						if (selectedSheet == sheet && selectedSheet != sheetsToUpdate.get(sheetsToUpdate.size() - 1)) {
							for (Sheet moveSheet : sheetsToMove) {
								Sheet pasteSheet = moveSheet.clone();
								pasteSheet.setSheet(i);
								getListView().getItems().add((T) pasteSheet);
								// Each inserted clone is selected.
								getListView().getSelectionModel().select((T) pasteSheet);
								i++;
							}
						}
						sheet.setSheet(i);
						getListView().getItems().add((T) sheet);
						i++;
						if (selectedSheet == sheet && selectedSheet == sheetsToUpdate.get(sheetsToUpdate.size() - 1)) 
							for (Sheet moveSheet : sheetsToMove) {
								Sheet pasteSheet = moveSheet.clone();
								pasteSheet.setSheet(i);
								getListView().getItems().add((T) pasteSheet);
								getListView().getSelectionModel().select((T) pasteSheet);
								i++;
							}
					}
				}
				success = true;
			}
			event.setDropCompleted(success);
			event.consume();
		});
	}
	
	/**
	 * startEdit Funktionalität, setzten des Textfields und der Events.
	 */
	@Override
	public void startEdit() {
		super.startEdit();
		if (hboxedit == null) 
			createTextField();
		textField.setText(((Sheet) getItem()).getBezeichnung());
		editingItem = getItem();
		setGraphic(hboxedit);
		setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		// Focus and full selection mean that typing replaces the whole name.
		textField.requestFocus();
		textField.selectAll();
	}
	
	/**
	 * CommitEdit Funktion setzte die neue Bezeichnung übernimmt ins CaveItem 
	 * und erzeugt einen HBox mit Icon und Text
	 */
	@Override
	public void commitEdit(T newValue) {
		super.commitEdit(newValue);
		((Sheet) getItem()).setBezeichnung(textField.getText());
		text.setText(textField.getText());
		createText((T)getItem());
		setGraphic(hbox);
		setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
	}
	
	/**
	 * CancelEdit Funktion übernimmt den Text des Textfelds ins CaveItem 
	 * und erzeugt einen HBox mit Icon und Text
	 */
	@Override
	public void cancelEdit() {
		super.cancelEdit();
		if (editingItem != null && textField != null)
			((Sheet) editingItem).setBezeichnung(textField.getText());
		editingItem = null;
		if (getItem() != null) {
			createText((T)getItem());
			setGraphic(hbox);
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		}
	}
	
	/**
	 * Updatefunktion für die ListCell.
	 */
	@Override
    public void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		
		if (empty) {
			setText(null);
			setGraphic(null);
			hboxedit = null;
			textField = null;
		} 
		else {
			setText(null);
			createText(item);
			// A row that is being edited keeps its name field, also when the list redraws it.
			setGraphic(isEditing() && hboxedit != null ? hboxedit : hbox);
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		}
	}
	
	/**
	 *  Methode für die Gestaltet der Listcell ( Icon + Text). 
	 */
	private void createText(T item) {
		hbox = new HBox();
		hbox.getStyleClass().add("listItem");
		Image image = new Image("/de/bratator/images/document_empty.png");
		ImageView icon = new ImageView();
		icon.setImage(image);
		icon.setFitWidth(18);
		icon.setPreserveRatio(true);
		Label spaces = new Label();
		spaces.setText("  ");
		text = new Label();
		text.setText(((Sheet) item).getBezeichnung());
		hbox.getChildren().addAll(new Node[]{icon, spaces, text});
	}
	
	 /**
	 *  Methode für die Gestaltet der Listcell ( Icon + Textfield). 
	 */	
	private void createTextField() {
			hboxedit = new HBox();
			hboxedit.getStyleClass().add("listItem");
			Image image = new Image("/de/bratator/images/document_empty.png");
			ImageView icon = new ImageView();
			icon.setImage(image);
			icon.setFitWidth(18);
			icon.setPreserveRatio(true);
			Label spaces = new Label();
			spaces.setText("  ");
			textField = new TextField();
			textField.setText(((Sheet) getItem()).getBezeichnung());
			HBox.setHgrow(textField,Priority.ALWAYS);
			hboxedit.getChildren().addAll(new Node[]{icon, spaces, textField});
			
			textField.setOnKeyPressed(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent t) {
					keyEventhandler(t);
				}
			});
			
			// Verlassen des Textfelds übernimmt die Eingabe
			textField.focusedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					// Losing focus commits the edit. The null check skips listeners of fields that
					// were dropped after the cell became empty.
					if (!newValue && textField != null) 
						commitEdit((T)getItem());
				}
			});
	}
	
	/**
	 * Keyhandler für das spätere setzten des Names.
	 */
	private void keyEventhandler(KeyEvent t) {
		if (t.getCode() == KeyCode.ESCAPE) {
			textField.setText(text.getText());
			cancelEdit();
			t.consume();
		} else if (t.getCode() == KeyCode.ENTER) {
				commitEdit((T)getItem());
				t.consume();
		} else if (t.getCode() == KeyCode.DOWN) {
				// Consumed so the field does not handle the arrow itself. A fresh arrow key event
				// on the ListView moves the selection, and editing continues on the newly selected
				// row. The bound check stops at the last row.
				t.consume();
				if ((getListView().getSelectionModel().getSelectedIndex()) < (getListView().getItems().size() - 1)) {
					KeyEvent k = new KeyEvent(t.getEventType(),"A","A", KeyCode.DOWN,false,false,false,false);
					getListView().fireEvent(k);
					getListView().edit(getListView().getSelectionModel().getSelectedIndex());
				}
		} else if (t.getCode() == KeyCode.UP) {
				t.consume();
				// Same as above for UP; the check stops at the first row.
				if ((getListView().getSelectionModel().getSelectedIndex()) > 0) {
					KeyEvent k = new KeyEvent(t.getEventType(),"A","A", KeyCode.UP,false,false,false,false);
					getListView().fireEvent(k);
					getListView().edit(getListView().getSelectionModel().getSelectedIndex());
				}
		}
	}
}
