package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.draw.FontAlign;
import de.bratator.draw.FontStyle;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.KeyModusTypes;
import de.bratator.model.ColorTemplate;
import de.bratator.model.Symbol;
import de.bratator.view.AlertDialog;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

public class RibbonController {
    private BrataTor mainApp;
    private Plan2DController plan2DController;
    private CaveListController cavelistController;
    private ElementController elementController;
    private DrawingController drawingController;
    private SetupController setupController;
    private boolean ansichtLaden = false;
    Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
    private Zeichnung zeichnung;

    @FXML
    private TabPane tabPane;
    @FXML
    private Tab tabGrafik;
    @FXML
    private Tab tabZeichnung;
    @FXML
    private Tab tabElemente;

    @FXML
    private ToggleButton toggleDrawElement;
    @FXML
    private ToggleButton toggleDrawChange;
    @FXML
    private ToggleButton toggleDrawSelect;
    @FXML
    private ToggleButton toggleDrawMove;
    @FXML
    private ToggleButton toggleDrawDelete;

    @FXML
    private ToggleButton toggleDrawBack;
    @FXML
    private ToggleButton toggleDrawFront;

    @FXML
    private ComboBox<ColorTemplate> comboboxColorTemplate;
    @FXML
    private ColorPicker colorPicker;
    @FXML
    private ColorPicker colorPickerFill;

    @FXML
    private ToggleButton toggleDrawMesslinien;
    @FXML
    private ToggleButton toggleVorlageAnpassen;

    @FXML
    private ToggleButton toggleDrawStyleNormal;
    @FXML
    private ToggleButton toggleDrawStyleBold;
    @FXML
    private ToggleButton toggleDrawStyleItalic;
    @FXML
    private ToggleButton toggleDrawAlignLeft;
    @FXML
    private ToggleButton toggleDrawAlignCenter;
    @FXML
    private ToggleButton toggleDrawAlignRight;

    @FXML
    private ComboBox<Symbol> comboboxSymbol;
    @FXML
    private ToggleButton toggleSymbole;
    @FXML
    private ToggleButton toggleMuster;

    /**
     * Acts like a radio group for the edit tools: every mode toggle is cleared, and only the given
     * one is reselected. Passing null leaves none selected. The front/back, measurement-line and
     * pattern toggles are not touched here.
     */
    private void setToggleDraw(ToggleButton toggle) {
        toggleDrawElement.selectedProperty().set(false);
        toggleDrawChange.selectedProperty().set(false);
        toggleDrawSelect.selectedProperty().set(false);
        toggleDrawMove.selectedProperty().set(false);
        toggleDrawDelete.selectedProperty().set(false);
        toggleVorlageAnpassen.selectedProperty().set(false);
        if (toggle != null) {
            toggle.selectedProperty().set(true);
        }
    }

    @FXML
    public void handleDrawView() {
        // View mode is only reachable from the Elemente tab. Unlike the other draw handlers, this
        // one does not switch over from the Zeichnung tab.
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        setToggleDraw(null);
        plan2DController.switchModus(DrawModus.VIEW);
        plan2DController.setCursor(Cursor.DEFAULT);
    }

    /**
     * Compares the selected tab by identity with the injected Tab instance.
     */
    public boolean isTabElemente() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabElemente) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isTabGrafik() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabGrafik) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isTabZeichnung() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when both the Elemente tab is open and the draw toggle is on. A selected toggle on
     * another tab does not count.
     */
    public boolean isZeichnen() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabElemente
                && toggleDrawElement.selectedProperty().getValue()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isAuswahl() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabElemente
                && toggleDrawSelect.selectedProperty().getValue()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isVerschieben() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabElemente
                && toggleDrawMove.selectedProperty().getValue()) {
            return true;
        } else {
            return false;
        }
    }

    public void loadSymbole() {
        mainApp.getDataModel().setFilteredSymbole(true);
        comboboxSymbol.getItems().clear();
        comboboxSymbol.getItems().addAll(FXCollections.observableArrayList(mainApp.getDataModel().getFilteredSymbole()));
        // The popup shows at most 16 rows. For example, 5 symbols give 5 rows and 40 symbols give
        // 16. An empty list gives 0 rows.
        comboboxSymbol.setVisibleRowCount(Math.min(16, mainApp.getDataModel().getFilteredSymbole().size()));
    }

    public void selectSymbol(Symbol symbol) {
        loadSymbole();
        // The symbol is reselected only if it is still in the freshly filtered list. Otherwise
        // nothing new is selected.
        if (comboboxSymbol.getItems().contains(symbol)) {
            comboboxSymbol.getSelectionModel().select(symbol);
        }
    }

    @FXML
    public void handleSymbole() {
        if (toggleSymbole.isSelected()) {
            // Stays null when no symbol is chosen, so setupController.selectSymbol can receive
            // null.
            Symbol s = null;
            if (comboboxSymbol.getValue() != null) {
                s = comboboxSymbol.getValue();
            }
            // The setup view is opened first, so the symbol is selected in the view that is now
            // shown.
            handleView_Setup_Symbole();
            setupController.selectSymbol(s);
        } else {
            viewElemente();
        }
    }

    /**
     * Beim Öffnen der DropDown Liste der Symbole wird diese aktualisiert
     */
    @FXML
    public void handleSymbole_Showing() {
        ansichtLaden = true;
        // The current choice is read before loadSymbole clears the items, so it can be restored
        // afterwards.
        Symbol auswahl = comboboxSymbol.getValue();
        loadSymbole();
        // indexOf is negative when the previous choice was filtered out, or when there was none.
        // In that case the selection is cleared rather than left pointing at a missing item.
        if (mainApp.getDataModel().getFilteredSymbole().indexOf(auswahl) < 0) {
            comboboxSymbol.getSelectionModel().clearSelection();
        } else {
            comboboxSymbol.getSelectionModel().select(auswahl);
        }
        ansichtLaden = false;
    }

    /**
     * Setzt die Musterfüllung
     */
    @FXML
    public void handleMuster() {
        mainApp.getDataModel().getRibbon().setMuster(toggleMuster.isSelected());
        // Ohne ausgewähltes Element in den Zeichenmodus wechseln
        if (zeichnung == null || !zeichnung.isElementSelected()) {
            handleDrawElement();
        }
        // Reloads the list with the new pattern setting and keeps the current symbol if it is
        // still listed.
        selectSymbol(comboboxSymbol.getValue());
    }

    public void loadColorTemplates() {
        comboboxColorTemplate.getItems().clear();
        comboboxColorTemplate.getItems()
                .addAll(FXCollections.observableArrayList(mainApp.getDataModel().getSortedColorTemplates()));
        // Always 16 rows, whatever the number of templates. This differs from the symbol list.
        comboboxColorTemplate.setVisibleRowCount(16);
    }

    public void handleColorTemplates_Showing() {
        ansichtLaden = true;
        // The choice is captured before loadColorTemplates replaces the items, then restored only
        // if it is still in the sorted list.
        ColorTemplate auswahl = comboboxColorTemplate.getValue();
        loadColorTemplates();
        if (mainApp.getDataModel().getSortedColorTemplates().indexOf(auswahl) < 0) {
            comboboxColorTemplate.getSelectionModel().clearSelection();
        } else {
            comboboxColorTemplate.getSelectionModel().select(auswahl);
        }
        ansichtLaden = false;
    }

    @FXML
    public void handleDrawElement() {
        // From the Zeichnung tab the handler first switches to Elemente, so the check below
        // passes. From any other tab it returns without effect.
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            tabPane.getSelectionModel().select(tabElemente);
        }
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        // The toggle is set even without a drawing. The plan mode and cursor change only when a
        // drawing exists.
        setToggleDraw(toggleDrawElement);
        if (plan2DController.getZeichnung() == null) {
            return;
        }
        plan2DController.switchModus(DrawModus.DRAW);
        plan2DController.setCursor(Cursor.TEXT);
    }

    @FXML
    public void handleDrawChange() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            tabPane.getSelectionModel().select(tabElemente);
        }
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        // Runs after the current event has been handled. The toggle selection and mode are
        // therefore set after the button's own click processing.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                setToggleDraw(toggleDrawChange);
                if (plan2DController.getZeichnung() == null) {
                    return;
                }
                plan2DController.switchModus(DrawModus.CHANGE);
                plan2DController.setCursor(Cursor.TEXT);
            }
        });
    }

    @FXML
    public void handleDrawMove() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            tabPane.getSelectionModel().select(tabElemente);
        }
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                setToggleDraw(toggleDrawMove);
                if (plan2DController.getZeichnung() == null) {
                    return;
                }
                // Without a selection the move starts in the first phase, MOVE_1, which is set on
                // both the plan and the drawing. With a selection the plan goes straight to MOVE
                // through setModus instead of switchModus.
                if (!plan2DController.getZeichnung().isElementSelected()) {
                    plan2DController.switchModus(DrawModus.MOVE_1);
                    plan2DController.getZeichnung().setModus(DrawModus.MOVE_1);
                } else {
                    plan2DController.setModus(DrawModus.MOVE);
                }
                plan2DController.setCursor(Cursor.HAND);
            }
        });
    }

    @FXML
    public void handleDrawDelete() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            tabPane.getSelectionModel().select(tabElemente);
        }
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        // The drawing is checked before deferring. Inside run() it is fetched again from
        // plan2DController.
        if (plan2DController.getZeichnung() == null) {
            return;
        }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Must be read before setToggleDraw clears the draw toggle; afterwards isZeichnen
                // would always be false.
                boolean zeichnen = isZeichnen();
                setToggleDraw(toggleDrawDelete);
                // Selected elements are removed immediately, except during the first phase of a
                // move, MOVE_1. Otherwise the plan enters the interactive delete mode.
                if (plan2DController.getZeichnung().isElementSelected()
                        && plan2DController.getZeichnung().getModus() != DrawModus.MOVE_1) {
                    // Ausgewählte Elemente werden direkt gelöscht
                    if (!zeichnen) {
                        // Im Auswahlmodus die Linie löschen und zurück in den
                        // Auswahlmodus
                        plan2DController.getZeichnung().removeSelected();
                        setToggleDraw(toggleDrawSelect);
                        plan2DController.switchModus(DrawModus.SELECT);
                        plan2DController.setCursor(Cursor.CROSSHAIR);
                    } else {
                        // Im Zeichen-Modus das Symbol löschen und zurück in den
                        // Zeichenmodus
                        plan2DController.getZeichnung().removeSelected();
                        setToggleDraw(toggleDrawElement);
                        plan2DController.switchModus(DrawModus.SELECT);
                        Image image = new Image("/de/bratator/images/cursor_draw.png");
                        // The hotspot (4, 28) is in image pixels, measured from the top-left
                        // corner of the cursor image.
                        plan2DController.setCursor(new ImageCursor(image, 4, 28));
                    }
                } else {
                    // Normaler Lösch-Modus
                    plan2DController.switchModus(DrawModus.DELETE);
                    Image image = new Image("/de/bratator/images/cursor_delete.png");
                    // The hotspot (16, 16) is in image pixels.
                    plan2DController.setCursor(new ImageCursor(image, 16, 16));
                }
            }
        });
    }

    @FXML
    public void handleDrawCut() {
        // Cut and copy stay disabled on the Zeichnung tab. Only paste, undo, redo and the mode
        // handlers switch over from it.
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        if (plan2DController.getZeichnung() == null) {
            return;
        }
        // Ausschneiden der selektierten Elemente
        elementController.setVisible(false);
        plan2DController.cutDraw();
    }

    @FXML
    public void handleDrawCopy() {
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        if (plan2DController.getZeichnung() == null) {
            return;
        }
        elementController.setVisible(false);
        plan2DController.copyDraw();
    }

    @FXML
    public void handleDrawPaste() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            tabPane.getSelectionModel().select(tabElemente);
        }
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        if (plan2DController.getZeichnung() == null) {
            return;
        }
        // Einfügen der Elemente und anschließend verschieben
        elementController.setVisible(false);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Pasting happens first, so the MOVE mode set next acts on the newly inserted
                // elements.
                plan2DController.pasteDraw();
                setToggleDraw(toggleDrawMove);
                plan2DController.setModus(DrawModus.MOVE);
                plan2DController.setCursor(Cursor.HAND);
            }
        });
    }

    @FXML
    public void handleDrawSelect() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            tabPane.getSelectionModel().select(tabElemente);
        }
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                setToggleDraw(toggleDrawSelect);
                if (plan2DController.getZeichnung() == null) {
                    return;
                }
                plan2DController.switchModus(DrawModus.SELECT);
                plan2DController.setCursor(Cursor.CROSSHAIR);
            }
        });
    }

    public void handleDrawClip(KeyModusTypes keyModus) {
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        if (plan2DController.getZeichnung() == null) {
            return;
        }

        // Clipping works on exactly one selected element. With zero or several selected, the
        // handler only falls back to select mode.
        if (plan2DController.getZeichnung().countElementSelected() == 1) {
            // Uses the plan's start coordinate as the clip position, together with the modifier
            // key state.
            plan2DController.getZeichnung().clipSelected(plan2DController.getStartKoor(), keyModus);
            plan2DController.draw();
        } else {
            setToggleDraw(toggleDrawSelect);
            plan2DController.switchModus(DrawModus.SELECT);
            plan2DController.setCursor(Cursor.CROSSHAIR);
        }
    }

    public void handleDrawDeletePoint() {
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        if (plan2DController.getZeichnung() == null) {
            return;
        }

        // Deleting a point likewise needs exactly one selected element.
        if (plan2DController.getZeichnung().countElementSelected() == 1) {
            plan2DController.getZeichnung().deletePoint(plan2DController.getStartKoor());
            plan2DController.draw();
        } else {
            setToggleDraw(toggleDrawSelect);
            plan2DController.switchModus(DrawModus.SELECT);
            plan2DController.setCursor(Cursor.CROSSHAIR);
        }
    }

    public void handleDrawConnect() {
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        if (plan2DController.getZeichnung() == null) {
            return;
        }

        // Connecting needs exactly two selected lines. Any other count falls back to select mode.
        if (plan2DController.getZeichnung().countElementSelected() == 2) {
            plan2DController.getZeichnung().connectLines();
            plan2DController.draw();
        } else {
            setToggleDraw(toggleDrawSelect);
            plan2DController.switchModus(DrawModus.SELECT);
            plan2DController.setCursor(Cursor.CROSSHAIR);
        }
    }

    @FXML
    public void handleDrawUndo() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            tabPane.getSelectionModel().select(tabElemente);
        }
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        elementController.setVisible(false);
        plan2DController.undoDraw();
    }

    @FXML
    public void handleDrawRedo() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            tabPane.getSelectionModel().select(tabElemente);
        }
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        elementController.setVisible(false);
        plan2DController.redoDraw();
    }

    /**
     * Ändert die Zeichenfarbe
     */
    @FXML
    public void handleDrawColor() {
        plan2DController.changeColor(colorPicker.getValue());
        // Gives keyboard focus back to the plan after the colour picker has been used.
        plan2DController.requestFocus();
    }

    /**
     * Ändert die Füllfarbe
     */
    @FXML
    public void handleDrawColorFill() {
        plan2DController.changeColorFill(colorPickerFill.getValue());
        plan2DController.requestFocus();
    }

    @FXML
    public void handleDrawFront() {
        // Front and back are kept mutually exclusive by setting both toggles explicitly.
        toggleDrawFront.selectedProperty().set(true);
        toggleDrawBack.selectedProperty().set(false);
        plan2DController.setFront(true);
    }

    @FXML
    public void handleDrawBack() {
        toggleDrawFront.selectedProperty().set(false);
        toggleDrawBack.selectedProperty().set(true);
        plan2DController.setFront(false);
    }

    @FXML
    public void handleDrawInvert() {
        plan2DController.setInvert();
    }

    private void setToggleDrawMesslinien(boolean drawMesslinien) {
        toggleDrawMesslinien.selectedProperty().set(drawMesslinien);
    }

    /**
     * Schaltet die Anzeige der Messlinien um
     */
    @FXML
    private void handleDraw_Messlinien() {
        // Only has an effect while the plan is visible and a drawing exists. Any change marks the
        // data model as unsaved.
        if (plan2DController != null && plan2DController.isVisible()) {
            if (zeichnung != null) {
                mainApp.getDataModel().setSaved(false);
                toggleDrawMesslinien.requestFocus();
                zeichnung.setDrawMesslinien(toggleDrawMesslinien.selectedProperty().get());
                cavelistController.drawCaves();
            }
        }
    }

    @FXML
    private void handleDraw_Wizard() {
        if (plan2DController != null && plan2DController.isVisible()) {
            // A first drawing is created on demand when at least one cave is selected and no
            // drawing exists yet.
            if (cavelistController.getSelectedCaves().size() >= 1 && zeichnung == null) {
                zeichnung = drawingController.addFirstDrawing();
                drawingController.loadDrawing(cavelistController.getSelectedCaves());
            }
        }
        if (plan2DController != null && plan2DController.isVisible()) {
            if (zeichnung != null) {
                // Dialog mit der Frage, ob die Wizard Werte überschrieben
                // sollen, ausführen
                AlertDialog alert = new AlertDialog(Alert.AlertType.NONE);
                alert.setTitle(Messages.getString("RibbonController.Übernehmen"));

                ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
                ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"),
                        ButtonBar.ButtonData.CANCEL_CLOSE);
                alert.getButtonTypes().setAll(buttonTypeOk, buttonTypeCancel);

                CheckBox cb1 = new CheckBox(Messages.getString("RibbonController.Wizard"));
                CheckBox cb2 = new CheckBox(Messages.getString("RibbonController.Linienfarben"));
                // Both options default to true when no preference has been stored.
                cb1.setSelected(prefs.getBoolean("LinienÜberschreiben", true));
                cb2.setSelected(prefs.getBoolean("LinienFarben", true));

                GridPane grid = new GridPane();
                grid.setHgap(10);
                grid.setVgap(10);
                grid.add(cb1, 0, 0);
                grid.add(cb2, 0, 1);

                alert.getDialogPane().setContent(grid);
                alert.create();
                alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

                // Wait for the modal dialog to close
                Optional<ButtonType> result = alert.showAndWait();

                // The checkbox states are stored before the result is checked, so they persist
                // even when the dialog is cancelled.
                prefs.putBoolean("LinienÜberschreiben", cb1.isSelected());
                prefs.putBoolean("LinienFarben", cb2.isSelected());

                if (result.get() == buttonTypeCancel) {
                    return;
                }
                // Alle Linien Berechnen
                cavelistController.drawCaves();
                colorPicker.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(2L));
                plan2DController.setColor(mainApp.getDataModel().getFarben().getSymbolFarbe(2L));
                // Also selects the front toggle and sets plan drawing to the front.
                handleDrawFront();
                // Reads back the values just stored from the checkboxes.
                plan2DController.drawWizard(prefs.getBoolean("LinienÜberschreiben", true),
                        prefs.getBoolean("LinienFarben", true));
                mainApp.getDataModel().setSaved(false);
                // Measurement lines are switched off on the drawing after the wizard has run.
                zeichnung.setDrawMesslinien(false);
                cavelistController.drawCaves();
            }
        }
    }

    /**
     * Same exclusive-toggle pattern as setToggleDraw, applied to the font style buttons.
     */
    private void setToggleFontStyle(ToggleButton toggle) {
        toggleDrawStyleNormal.selectedProperty().set(false);
        toggleDrawStyleBold.selectedProperty().set(false);
        toggleDrawStyleItalic.selectedProperty().set(false);
        if (toggle != null) {
            toggle.selectedProperty().set(true);
        }
    }

    @FXML
    private void handleDrawStyleNormal() {
        setToggleFontStyle(toggleDrawStyleNormal);
        // The style is stored first; setTextStyle is called after it.
        plan2DController.setStyle(FontStyle.NORMAL);
        plan2DController.setTextStyle();
    }

    @FXML
    private void handleDrawStyleBold() {
        setToggleFontStyle(toggleDrawStyleBold);
        plan2DController.setStyle(FontStyle.BOLD);
        plan2DController.setTextStyle();
    }

    @FXML
    private void handleDrawStyleItalic() {
        setToggleFontStyle(toggleDrawStyleItalic);
        plan2DController.setStyle(FontStyle.ITALIC);
        plan2DController.setTextStyle();
    }

    /**
     * Same exclusive-toggle pattern, applied to the text alignment buttons.
     */
    private void setToggleFontAlign(ToggleButton toggle) {
        toggleDrawAlignLeft.selectedProperty().set(false);
        toggleDrawAlignCenter.selectedProperty().set(false);
        toggleDrawAlignRight.selectedProperty().set(false);
        if (toggle != null) {
            toggle.selectedProperty().set(true);
        }
    }

    @FXML
    private void handleDrawAlignLeft() {
        setToggleFontAlign(toggleDrawAlignLeft);
        // The alignment is stored before setTextAlign is called.
        plan2DController.setAlign(FontAlign.LEFT);
        plan2DController.setTextAlign();
    }

    @FXML
    private void handleDrawAlignCenter() {
        setToggleFontAlign(toggleDrawAlignCenter);
        plan2DController.setAlign(FontAlign.CENTER);
        plan2DController.setTextAlign();
    }

    @FXML
    private void handleDrawAlignRight() {
        setToggleFontAlign(toggleDrawAlignRight);
        plan2DController.setAlign(FontAlign.RIGHT);
        plan2DController.setTextAlign();
    }
}
