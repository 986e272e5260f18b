/*
 * Shows a Zeichnung as a pencil icon followed by its name, swaps in a text field to rename it, and
 * reorders drawings by drag and drop. A drag carries only the marker string "Draw"; the drop
 * handler moves the list's current selection, not the dragged cell's item. On a drop the list is
 * rebuilt, and every drawing's drawing_id is renumbered from 0 in its new order. During an edit,
 * Enter and loss of focus commit the name, Escape cancels, and Up or Down continue editing in the
 * neighbouring row. Items are cast to Zeichnung throughout, so T must be Zeichnung.
 */
package de.bratator.controller;

import de.bratator.draw.Zeichnung;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Zeichnungsobjekt in der Liste editierbar machen
 * 
 */
public class DrawingCell<T> extends ListCell<T> {

    /**
     * hbox is the display graphic and is rebuilt by every createText call.
     */
    private HBox hbox = null;
    /**
     * hboxedit and textField are built on the first edit and reused after that; updateItem drops
     * them when the cell becomes empty.
     */
    private HBox hboxedit = null;
    private TextField textField = null;
    /**
     * The name label inside hbox. Escape copies its text back into the field.
     */
    Label text = null;
    /**
     * Item whose name is shown in the edit field while an edit is running.
     */
    private T editingItem = null;

    public DrawingCell() {
        super();

        // Starts a MOVE drag holding only a marker string; which drawings move is decided by the
        // selection when the drop happens.
        setOnDragDetected(event -> {
            // Initiate drag and drop operation
            Dragboard db = startDragAndDrop(TransferMode.MOVE);

            // Put some string in the dragboard
            ClipboardContent content = new ClipboardContent();
            content.putString("Draw");
            db.setContent(content);
            event.consume();
        });

        setOnDragOver(event -> {
            Dragboard db = event.getDragboard();
            if (db.hasString() && db.getString().equals("Draw")) {
                // Only this cell's own marker is accepted, and only on a non-empty row that is not
                // selected, so the drop target is never one of the drawings being moved.
                if (!isEmpty() && !isSelected()) {
                    event.acceptTransferModes(TransferMode.MOVE);
                }
            }
            event.consume();
        });

        setOnDragEntered(event -> {
            Dragboard db = event.getDragboard();
            if (db.hasString() && db.getString().equals("Draw")) {
                if (!isEmpty() && !isSelected()) {
                    // Highlights the row under the same conditions as acceptance. The highlight is
                    // cleared on exit in every case.
                    setStyle("-fx-background-color: linear-gradient(#e2b8fd 0%, #d191fb 100%);");
                }
            }
        });

        setOnDragExited(event -> {
            setStyle("");
        });

        setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            // Drag Options
            boolean success = false;
            if (db.hasString()) {
                if (getListView().getSelectionModel().getSelectedItems().size() >= 1) {

                    // Copies are taken because the live items and selection change as soon as the
                    // list is emptied below.
                    ObservableList<Zeichnung> zeichnungToUpdate = FXCollections.observableArrayList((ObservableList<Zeichnung>) getListView().getItems());
                    ObservableList<Zeichnung> zeichnungToMove = FXCollections.observableArrayList((ObservableList<Zeichnung>) getListView().getSelectionModel().getSelectedItems());
                    Zeichnung selectedZeichnung = (Zeichnung) getItem();
                    // Removing all items empties the list, which is then rebuilt in the new order.
                    getListView().getItems().removeAll(zeichnungToUpdate);
                    zeichnungToUpdate.removeAll(zeichnungToMove);

                    // Zeichnung neu sortieren
                    int i = 0;
                    // The moved drawings go before the target, or after it if the target is last.
                    // For example, items A B C D with B moved: dropping on C leaves A C D, and the
                    // rebuild gives A0 B1 C2 D3; dropping on D gives A0 C1 D2 B3.
                    for (Zeichnung zeichnung : zeichnungToUpdate) {
                        if (selectedZeichnung == zeichnung && selectedZeichnung != zeichnungToUpdate.get(zeichnungToUpdate.size() - 1)) {
                            for (Zeichnung pasteZeichnung : zeichnungToMove) {
                                pasteZeichnung.setDrawing_id(i);
                                getListView().getItems().add((T) pasteZeichnung);
                                // Each reinserted moved drawing is added to the selection again.
                                getListView().getSelectionModel().select((T) pasteZeichnung);
                                i++;
                            }
                        }

                        // drawing_id always equals the drawing's new position in the list.
                        zeichnung.setDrawing_id(i);
                        getListView().getItems().add((T) zeichnung);
                        i++;

                        if (selectedZeichnung == zeichnung && selectedZeichnung == zeichnungToUpdate.get(zeichnungToUpdate.size() - 1)) {
                            for (Zeichnung pasteZeichnung : zeichnungToMove) {
                                pasteZeichnung.setDrawing_id(i);
                                getListView().getItems().add((T) pasteZeichnung);
                                getListView().getSelectionModel().select((T) pasteZeichnung);
                                i++;
                            }
                        }
                    }
                }

                // The drop reports success whenever the dragboard holds a string, even if nothing
                // was selected and no row moved.
                success = true;
            }
            event.setDropCompleted(success);

            event.consume();
        });
    }

    @Override
    public void startEdit() {
        super.startEdit();
        // The field is built on the first edit. Later edits reuse it but refresh its text, because
        // the cell may now show a different drawing.
        if (hboxedit == null) {
            createTextField();
        } else {
            textField.setText(((Zeichnung) getItem()).getBezeichnung());
        }
        // Remembers which drawing the edit belongs to, so cancelEdit writes to that drawing.
        editingItem = getItem();
        setGraphic(hboxedit);

        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        textField.requestFocus();
        // The whole name is selected, so typing replaces it.
        textField.selectAll();
    }

    @Override
    public void commitEdit(T newValue) {
        super.commitEdit(newValue);
        ((Zeichnung) getItem()).setBezeichnung(textField.getText());
        text.setText(textField.getText());
        // Rebuilds the display row from the renamed item, which also creates a new name label.
        createText(getItem());
        setGraphic(hbox);

        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    @Override
    public void cancelEdit() {
        // Also writes the text field back to the drawing being edited, even when the cell already
        // shows another one. Escape first resets the field to the label text, so cancelling there
        // keeps the old name.
        super.cancelEdit();
        if (editingItem != null && textField != null)
            ((Zeichnung) editingItem).setBezeichnung(textField.getText());
        // The edit is over, so no drawing is tied to the field any longer.
        editingItem = null;
        // The display row is rebuilt only when the cell still holds an item.
        if (getItem() != null) {
            createText(getItem());
            setGraphic(hbox);

            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }
    }

    @Override
    public void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);

        // An empty cell drops its edit field, so the next edit builds a new one for whatever item
        // the cell holds then.
        if (empty) {
            setText(null);
            setGraphic(null);
            hboxedit = null;
            textField = null;
        } else {
            setText(null);
            createText(item);
            // A row that is being edited keeps its name field, also when the list redraws it.
            setGraphic(isEditing() && hboxedit != null ? hboxedit : hbox);

            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }
    }

    private void createText(T item) {
        hbox = new HBox();
        // css
        hbox.getStyleClass().add("listItem");

        // Draw Icon
        final Image image = new Image("/de/bratator/images/pencil.png");
        final ImageView icon = new ImageView();
        icon.setImage(image);
        icon.setFitWidth(18);
        icon.setPreserveRatio(true);

        Label spaces = new Label();
        spaces.setText("  ");

        text = new Label();
        // Replaces the text label, so Escape later resets the field to the name shown most
        // recently.
        text.setText(((Zeichnung) item).getBezeichnung());

        hbox.getChildren().addAll(icon, spaces, text);
    }

    private void createTextField() {
        hboxedit = new HBox();
        // css
        hboxedit.getStyleClass().add("listItem");

        // Draw Icon
        final Image image = new Image("/de/bratator/images/pencil.png");
        final ImageView icon = new ImageView();
        icon.setImage(image);
        icon.setFitWidth(18);
        icon.setPreserveRatio(true);

        Label spaces = new Label();
        spaces.setText("  ");

        textField = new TextField();
        textField.setText(((Zeichnung) getItem()).getBezeichnung());
        // The field grows to fill the rest of the row.
        HBox.setHgrow(textField, Priority.ALWAYS);

        hboxedit.getChildren().addAll(icon, spaces, textField);

        textField.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t) {
                keyEventhandler(t);
            }
        });

        textField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Losing focus commits the edit. The null check covers the case where updateItem
                // has cleared textField because the cell became empty.
                if (!newValue && textField != null) {
                    commitEdit(getItem());
                }
            }
        });
    }

    private void keyEventhandler(KeyEvent t) {
        // The field is reset to the shown name before cancelEdit, because cancelEdit writes the
        // field's text into the drawing.
        if (t.getCode() == KeyCode.ESCAPE) {
            // Reset text
            textField.setText(text.getText());
            cancelEdit();
            t.consume();
        } else if (t.getCode() == KeyCode.ENTER) {
            commitEdit(getItem());
            t.consume();
        } else if (t.getCode() == KeyCode.DOWN) {
            // The key is consumed so the text field does not handle it. A synthetic DOWN key sent
            // to the list moves the selection, and editing continues on the newly selected row.
            // With 5 items and index 4 selected, nothing happens.
            t.consume();
            if (getListView().getSelectionModel().getSelectedIndex() < getListView().getItems().size() - 1) {
                KeyEvent k = new KeyEvent(t.getEventType(), "A", "A", KeyCode.DOWN, false, false, false, false);
                getListView().fireEvent(k);
                getListView().edit(getListView().getSelectionModel().getSelectedIndex());
            }
        } else if (t.getCode() == KeyCode.UP) {
            t.consume();
            // Mirrors Down: the selection moves up only from index 1 or higher, and editing
            // continues on that row.
            if (getListView().getSelectionModel().getSelectedIndex() > 0) {
                KeyEvent k = new KeyEvent(t.getEventType(), "A", "A", KeyCode.UP, false, false, false, false);
                getListView().fireEvent(k);
                getListView().edit(getListView().getSelectionModel().getSelectedIndex());
            }
        }
    }
}
