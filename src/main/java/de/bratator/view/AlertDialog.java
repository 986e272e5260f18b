/*
 * Extends the JavaFX Alert with a create() step that sets the window icon and stylesheet, picks a
 * graphic by alert type, and makes Enter fire the focused button. Call create() after the button
 * types are set and before showing the dialog.
 */
package de.bratator.view;

import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

public class AlertDialog extends Alert {

    public AlertDialog(AlertType type){
        super(type);

    }

    /**
     * This is not called by the constructor, so an alert built without calling it keeps the
     * default header, icon, graphic and key behaviour.
     */
    public void create(){
        this.setHeaderText(null);
        Stage stage = (Stage) this.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("/de/bratator/images/icon.png"));
        getDialogPane().getScene().getStylesheets().add("/de/bratator/view/BrataTor.css");

        // WARNING and NONE alerts fall through all three branches and keep their default graphic.
        if(this.getAlertType() == AlertType.ERROR)
            this.setGraphic(new ImageView(new Image("/de/bratator/images/error.png")));
        else if(this.getAlertType() == AlertType.INFORMATION)
            this.setGraphic(new ImageView(new Image("/de/bratator/images/information.png")));
        else if(this.getAlertType() == AlertType.CONFIRMATION)
            this.setGraphic(new ImageView(new Image("/de/bratator/images/question.png")));

        EventHandler<KeyEvent> fireOnEnter = event -> {
            // When Enter is pressed, fire the focused button
            if (KeyCode.ENTER.equals(event.getCode()) && event.getTarget() instanceof Button) {
                ((Button) event.getTarget()).fire();
            }
        };
        // Event handlers to handle ENTER pressed
        DialogPane dialogPane = getDialogPane();
        // Buttons are looked up once, so a button type added after create() runs never gets the
        // Enter handler.
        dialogPane.getButtonTypes().stream()
                // Map the button types to actual buttons
                .map(dialogPane::lookupButton)
                // Add the event handler
                .forEach(b -> b.addEventHandler(KeyEvent.KEY_PRESSED, fireOnEnter));
    }
}
