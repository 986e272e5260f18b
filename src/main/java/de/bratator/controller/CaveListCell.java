package de.bratator.controller;

import de.bratator.model.Huf6hle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;

/**
 * Anpassen der List an die CaveItems, Darstellen der Namen,   
 * der List mit eigenem Iconsatz sowie Drag and Drop Funktionalität und Styling.
 * 
 */
public class CaveListCell<T> extends ListCell<T> {
	/**
	 * Konstruktor der Klasse mir den Event on drag and Drop
	 */
	public CaveListCell() {	
		
		//Event für Drag Detected.
		setOnDragDetected((MouseEvent event) -> {
			// The fixed string "Cave" marks drags from this list, so the over and entered handlers
			// accept only those.
			Dragboard db = startDragAndDrop(TransferMode.MOVE);
			ClipboardContent content = new ClipboardContent();
			content.putString("Cave");
			db.setContent(content);
			event.consume();
		});
		
		//Event für Drag Over.
		setOnDragOver((DragEvent event) -> {
			Dragboard db = event.getDragboard();
			// Only a filled cell that is not itself selected accepts the drop, so the selection
			// cannot be dropped onto itself.
			if (db.hasString()) 
				if (db.getString().equals("Cave")) 
					if (!isEmpty())
						if (!isSelected()) 
							event.acceptTransferModes(TransferMode.MOVE);
			event.consume();
		});
		
		//Event für Drag Entered (Markierung der Listebeim Drag and Drop Vorgang).
		setOnDragEntered((DragEvent event) -> {
			Dragboard db = event.getDragboard();
			if (db.hasString()) 
				if (db.getString().equals("Cave")) 
					if (!isEmpty())
						if (!isSelected())
							setStyle("-fx-background-color: linear-gradient(#e2b8fd 0%, #d191fb 100%);");
		});
		
		//Event für Drag Exited (Markierung der Listebeim Drag and Drop Vorgang wird entfernt).
		setOnDragExited((DragEvent event) -> {
			// Always clears the style, even when entering set none.
			setStyle("");
		});

		//Event für Drag Dropped. (Verschieben der Selektieren Items).
		setOnDragDropped((DragEvent event) -> {
			Dragboard db = event.getDragboard();
			boolean success = false;
			if (db.hasString()) {
				if (getListView().getSelectionModel().getSelectedItems().size() >= 1) {
					// Works on a copy of the items without the selected caves. Only cave_id values
					// change; the list order is not touched here.
					ObservableList<Huf6hle> cavesToUpdate = FXCollections.observableArrayList((ObservableList<Huf6hle>) getListView().getItems());
					ObservableList<Huf6hle> cavesToMove = FXCollections.observableArrayList((ObservableList<Huf6hle>) getListView().getSelectionModel().getSelectedItems());
					Huf6hle selectedCave = (Huf6hle) getItem();
					cavesToUpdate.removeAll(cavesToMove);
					int i = 0;
					for (Huf6hle höhle : cavesToUpdate) {
						// The moved caves are numbered just before the target cave, unless the
						// target is the last remaining cave; then they follow it. With A,B,C,D and
						// B dropped on D, the result is A=0, C=1, D=2, B=3. With B dropped on C,
						// it is A=0, B=1, C=2, D=3.
						if (selectedCave == höhle && selectedCave != cavesToUpdate.get(cavesToUpdate.size() - 1)) {
							for (Huf6hle pasteCave : cavesToMove) { 
								pasteCave.setCave_id(i);
								i++;
							}
						}
						höhle.setCave_id(i);
						i++;
						if (selectedCave == höhle && selectedCave == cavesToUpdate.get(cavesToUpdate.size() - 1)) {
							for (Huf6hle pasteCave : cavesToMove) { 
								pasteCave.setCave_id(i);
								i++;
							}
						}
					}
				}
				// Reported as completed whenever the dragboard holds a string, even if nothing was
				// selected.
				success = true;
			}
			event.setDropCompleted(success);
			event.consume();
		});
	}

	/**
	 * Methode für Styling der Liste
	 * eigener Iconsatz, Label für den Titel
	 */
	@Override
	public void updateItem(T item, boolean empty) {

		super.updateItem(item, empty);
		
		/* Leeres List Item*/
		if (empty) {
			setText(null);
			setGraphic(null);
		} 
		else {
			/* Setzten und einfügen des Icons*/
			setText(null);
			// A new box is built on every update. The title is shown inside the graphic, so the
			// cell text stays null.
			HBox hbox = new HBox();
			hbox.getStyleClass().add("listItem");
			Image image;
			
			/* Abfrage ob verbindung vorliegt und Zeichnung schon begonnen wurde*/
			if(((Huf6hle) item).isVerbindung() && ((Huf6hle) item).isZeichnung())
				image = new Image("/de/bratator/images/crossicon_edit.png");
			
			/* Abfrage ob verbindung vorliegt und Zeichnung noch nicht begonnen wurde*/
			else if(((Huf6hle) item).isVerbindung() && !((Huf6hle) item).isZeichnung())
				image = new Image("/de/bratator/images/crossicon.png");
			
			/* Abfrage ob keine verbindung vorliegt und Zeichnung schon begonnen wurde*/
			else if(!((Huf6hle) item).isVerbindung() && ((Huf6hle) item).isZeichnung())
				image = new Image("/de/bratator/images/caveicon_edit.png");
			
			/* Abfrage ob keine verbindung vorliegt und Zeichnung noch nicht begonnen wurde*/
			else
				image = new Image("/de/bratator/images/caveicon.png");
			ImageView icon = new ImageView();
			icon.setImage(image);
			icon.setFitWidth(18);
			icon.setPreserveRatio(true);
			
			/*Setzten des Labels und einfügen des Titel */
			Label text = new Label();
			// The leading spaces keep the title apart from the icon.
			text.setText("  " + ((Huf6hle) item).getTitel());
			
			/*Einfügen des Iconennames zur Höhle*/
			hbox.getChildren().addAll(new Node[]{icon, text});
			setGraphic(hbox);
		}
	}
}
