/*
 * Keeps the sheet list's selection and the data model in step. setMainApp binds the list to the
 * model's sheets and selects the first row; after that, every selection change runs
 * setSelectedSheet. That method copies the list selection into each Sheet's selected flag and
 * calls loadSelections, which loads clones of the first selected sheet's ribbon, contour and view
 * into the model, together with its caves and drawings; the other controllers then refresh from
 * the model. The other controllers must be set through their setters before the first user
 * selection, because setSelectedSheet and loadSelections call them directly. New and Update write
 * clones of the current model state into sheets, and Delete removes the selected sheets after a
 * confirmation.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.model.Sheet;
import de.bratator.view.AlertDialog;

import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Controller für die Liste der Arbeitsblätter. Verwaltet die Auswahl der
 * Arbeitsblätter sowie Anlegen, Löschen und Aktualisieren.
 * 
 */
public class CaveSheetController {

    // Referenz auf die Hauptanwendung
    private BrataTor mainApp;
    private CaveListController cavelistController;
    private CaveDataTableController cavedatatableController;
    private CaveDataController cavedataController;
    private BrataTorController bratatorController;
    private DrawingController drawingController;
    private RibbonController ribbonController;
    /**
     * Re-entry guard: while false, setSelectedSheet returns at once. loadSelections and
     * setSelections clear it while they select rows in code, so the selection listener does not
     * start another full reload in the middle of one.
     */
    private boolean calcSheet = true;
    private ObservableList<Sheet> clipboardSheets;
    /**
     * Stays true until setMainApp has finished, so selection events from initialize and from the
     * first clearAndSelect(0) are ignored while mainApp and the other controllers are still unset.
     */
    private boolean init = true;

    @FXML
    private VBox caveSheetView;

    @FXML
    private ListView<Sheet> caveSheet;

    /**
     * Focus auf die Liste setzen
     */
    @FXML
    private void handleListHeader() {
        caveSheet.requestFocus();
    }

    /**
     * Initialisierung des Controller, wird von JavaFX aufgerufen, nachdem das
     * FXML-file geladen wurde. Liste für Daten vorbereiten. Listener für Änderung
     * der Zeilenauswahl einrichten.
     */
    @FXML
    private void initialize() {
        // Each row is drawn by a CaveSheetCell.
        caveSheet.setCellFactory(listView -> new CaveSheetCell<Sheet>());

        // Multiple selection lets Update and Delete act on several sheets in one step, and
        // loadSelections treats the first selected sheet as the source.
        caveSheet.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Benutzer wählt ein oder mehrere Arbeitsblätter
        caveSheet.getSelectionModel().getSelectedIndices().addListener(new ListChangeListener<Integer>() {
            @Override
            public void onChanged(ListChangeListener.Change change) {
                // Ignores changes made before setMainApp completes, because setSelectedSheet
                // dereferences mainApp and the controllers.
                if (!init) {
                    setSelectedSheet();
                }
            }
        });

    }

    /**
     * Ist der Controller der Haupt Anwendung gesetzt, Liste Arbeitsblätter laden
     */
    public void setMainApp(BrataTor mainApp) {
        this.mainApp = mainApp;
        caveSheet.setItems(mainApp.getDataModel().getCaveSheet());
        // This happens while init is still true, so it selects row 0 without calling
        // setSelectedSheet.
        caveSheet.getSelectionModel().clearAndSelect(0);
        caveSheet.scrollTo(0);
        clipboardSheets = mainApp.getDataModel().getClipboardSheets();
        init = false;
    }

    public void setCalcSheet(boolean calcSheet) {
        this.calcSheet = calcSheet;
    }

    public void requestFocus() {
        caveSheet.requestFocus();
    }

    public boolean isFocused() {
        return caveSheet.isFocused();
    }

    public void firstSelectetSheet() {
        // Assumes at least one sheet is selected; with an empty selection, get(0) throws.
        caveSheet.scrollTo(caveSheet.getSelectionModel().getSelectedItems().get(0));
    }

    public void setCaveListController(CaveListController cavedlistController) {
        this.cavelistController = cavedlistController;
    }

    public void setCaveDataTableController(CaveDataTableController cavedatatableController) {
        this.cavedatatableController = cavedatatableController;
    }

    public void setCaveDataController(CaveDataController cavedataController) {
        this.cavedataController = cavedataController;
    }

    public void setBrataTorController(BrataTorController bratatorController) {
        this.bratatorController = bratatorController;
    }

    public void setRibbonController(RibbonController ribbonController) {
        this.ribbonController = ribbonController;
    }

    public void setDrawingController(DrawingController drawingController) {
        this.drawingController = drawingController;
    }

    /**
     * Returns the selection model's live list, so callers see later selection changes.
     */
    public ObservableList<Sheet> getSelectedSheets() {
        return caveSheet.getSelectionModel().getSelectedItems();
    }

    public void setSelectedSheet() {
        if (!calcSheet) {
            return;
        }

        // If there is exactly one sheet and nothing is selected, that sheet is forced into the
        // selection, so the load below has a source sheet.
        if (caveSheet.getItems().size() == 1 && caveSheet.getSelectionModel().getSelectedItems().size() == 0) {
            caveSheet.getSelectionModel().select(0);
        }

        // alle Sheet Referenzen updaten
        for (Sheet sheet : caveSheet.getItems()) {
            // Flags are cleared first and then set in a second pass. The Sheet.isSelected flags,
            // not the list selection, are what loadSelections and setSelections read back.
            if (!caveSheet.getSelectionModel().getSelectedItems().contains(sheet)) {
                sheet.setSelected(false);
            }
        }

        for (Sheet sheet : caveSheet.getSelectionModel().getSelectedItems()) {
            // Null entries in the selection are skipped.
            if (sheet != null) {
                sheet.setSelected(true);
            }
        }

        // Änderung der Daten
        mainApp.getDataModel().setSaved(false);

        // Animation Stoppen
        cavelistController.stopAnimation();

        // Controls Laden
        loadSelections();

        // Höhlendaten Laden
        ribbonController.loadRibbon();
        // These calls run after loadSelections, so they read the ribbon, view and caves that were
        // just copied from the first selected sheet.
        cavedatatableController.setColumns();
        mainApp.getDataModel().loadAnsicht();
        mainApp.getDataModel().centerCaves();
        cavelistController.loadSelectedCaves();

        mainApp.getDataModel().getRibbon().setLayoutTeilblätter(false);
        ribbonController.setTab();
        ribbonController.loadView(mainApp.getDataModel().getRibbon().getDisplayType());

        // Focus wieder auf die Liste setzen
        requestFocus();
    }

    /**
     * Zeigt die Einstellungen des Ribbon übertragen aus dem aktuell ausgewählten
     * Sheet
     */
    public void loadSelections() {
        // i follows the item index, so select(i) can pick rows by position.
        int i = 0;
        calcSheet = false;

        for (Sheet sheet : caveSheet.getItems()) {
            if (sheet.isSelected()) {
                // In multiple mode, select(i) adds to the selection without clearing it, so rows
                // that are already selected stay selected.
                caveSheet.getSelectionModel().select(i);
            }
            i++;
        }

        if (caveSheet.getSelectionModel().getSelectedItems().size() > 0) {
            // The model receives clone() results of the first selected sheet's controls, contour
            // and view, rather than the sheet's own objects.
            mainApp.getDataModel().setRibbon(caveSheet.getSelectionModel().getSelectedItems().get(0).getControls().clone());
            // Contour (muss vorher sein)
            String oldContourFile = mainApp.getDataModel().getContour().getContourFile();
            mainApp.getDataModel().setContour(caveSheet.getSelectionModel().getSelectedItems().get(0).getContour().clone());
            // Nur Contour tauschen, wenn es ein anderes File ist
            if (!oldContourFile.equals(mainApp.getDataModel().getContour().getContourFile())) {
                // Only when the file name changes is contourLoad set to false on the new contour.
                // If the name is unchanged, the value carried by the clone is kept.
                mainApp.getDataModel().getContour().setContourLoad(false);
            }

            mainApp.getDataModel().setAnsicht(caveSheet.getSelectionModel().getSelectedItems().get(0).getView().clone());
            // The sheet's caves are loaded first, because loadDrawing takes its cave list from
            // cavelistController.getSelectedCaves().
            cavelistController.loadSheetCaves(caveSheet.getSelectionModel().getSelectedItems().get(0));
            drawingController.loadDrawing(cavelistController.getSelectedCaves());
            drawingController.loadSheetDrawings(caveSheet.getSelectionModel().getSelectedItems().get(0));
            drawingController.loadSelections();
        }

        // Re-enables the listener path only after every programmatic select above has run.
        calcSheet = true;
    }

    /**
     * Setzt die Auswahl der Liste anhand der ausgewählten Sheets
     */
    public void setSelections() {
        // Uses the same loop as loadSelections but only restores the list selection from the
        // flags; nothing is loaded into the model.
        int i = 0;
        calcSheet = false;

        for (Sheet sheet : caveSheet.getItems()) {
            if (sheet.isSelected()) {
                caveSheet.getSelectionModel().select(i);
            }
            i++;
        }

        calcSheet = true;
    }

    /**
     * Neues Arbeitsblatt anlegen/anhängen und Controldaten übertragen
     */
    @FXML
    public void handleSheet_New() {
        // Änderung der Daten
        mainApp.getDataModel().setSaved(false);

        // newSheet receives the current selection. If it returns null, nothing more happens.
        Sheet sheet = mainApp.getDataModel().newSheet(caveSheet.getSelectionModel().getSelectedItems());
        if (sheet != null) {
            // Controls Ribbon nach Sheet schreiben
            sheet.setControls(mainApp.getDataModel().getRibbon().clone());

            // CaveContour nach Sheet schreiben
            sheet.setContour(mainApp.getDataModel().getContour().clone());

            // Ansicht nach Sheet schreiben
            if (mainApp.getDataModel().getAnsicht() != null) {
                sheet.setView(mainApp.getDataModel().getAnsicht().clone());
            }

            // Höhlenwahl des aktuellen Sheetes nach Sheet kopieren
            cavelistController.saveSheetCaves(sheet);

            // Zeichnung nach Sheet kopieren
            drawingController.saveSheetDrawings(sheet);

            // Zeile direkt in Edit setzen
            caveSheet.getSelectionModel().clearSelection();
            // The new sheet becomes the only selected row. Because calcSheet is normally true
            // here, the listener runs setSelectedSheet, which reloads the model from the copies
            // just stored in the sheet.
            caveSheet.getSelectionModel().select(sheet);
            caveSheet.scrollTo(sheet);

            // The edit is deferred to a later pulse, so it starts after the list has processed the
            // selection and scroll and a cell exists for the new row.
            Platform.runLater(() -> {
                caveSheet.edit(caveSheet.getSelectionModel().getSelectedIndices().get(0));
            });
        }
    }

    /**
     * Arbeitsblatt löschen mit Rückfrage
     */
    @FXML
    public void handleSheet_Delete() {
        // Nothing to do
        if (caveSheet.getSelectionModel().getSelectedItems().size() == 0) {
            return;
        }

        // The confirmation dialog is only built when at least one sheet is selected.
        AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
        alert.setTitle(Messages.getString("CaveSheetController.Löschen"));
        alert.setContentText(Messages.getString("CaveSheetController.ArbeitsblätterLöschen"));
        ButtonType buttonTypeYes = new ButtonType(Messages.getString("CaveSheetController.Ja"), ButtonBar.ButtonData.YES);
        ButtonType buttonTypeNo = new ButtonType(Messages.getString("CaveSheetController.Nein"), ButtonBar.ButtonData.NO);

        alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
        alert.create();
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        Optional<ButtonType> result = alert.showAndWait();

        if (result.get() == buttonTypeYes) {
            // Änderung der Daten
            mainApp.getDataModel().setSaved(false);

            // The index of the first selected entry becomes the row to select after deletion.
            int nextFocus = caveSheet.getItems().indexOf(caveSheet.getSelectionModel().getSelectedItems().get(0));
            // The selection is copied because clearSelection empties the live list that
            // getSelectedItems returns.
            ObservableList<Sheet> sheetsToDelete = FXCollections.observableArrayList(caveSheet.getSelectionModel().getSelectedItems());
            caveSheet.getSelectionModel().clearSelection();
            mainApp.getDataModel().deleteSheets(sheetsToDelete);
            if (caveSheet.getItems().size() > 0) {
                // The index is clamped to the shortened list. With 5 sheets, deleting rows 3 and 4
                // gives nextFocus 3 and leaves 3 items, so min(3, 2) = 2 selects the new last row.
                nextFocus = Math.min(nextFocus, caveSheet.getItems().size() - 1);
                caveSheet.getSelectionModel().select(nextFocus);
                // The list is scrolled only when ten or more sheets were deleted at once.
                if (sheetsToDelete.size() >= 10) {
                    caveSheet.scrollTo(nextFocus);
                }
            }
        }
    }

    /**
     * Arbeitsblatt mit aktuellen Einstellungen updaten
     */
    @FXML
    public void handleSheet_Update() {
        // Nothing to do
        if (caveSheet.getSelectionModel().getSelectedItems().size() == 0) {
            return;
        }

        // Änderung der Daten
        mainApp.getDataModel().setSaved(false);

        // Every selected sheet gets the same current ribbon, contour, view, cave selection and
        // drawings.
        for (Sheet sheet : caveSheet.getSelectionModel().getSelectedItems()) {
            // Controls Ribbon nach Sheet schreiben
            sheet.setControls(mainApp.getDataModel().getRibbon().clone());

            // CaveContour nach Sheet schreiben
            sheet.setContour(mainApp.getDataModel().getContour().clone());

            // Ansicht nach Sheet schreiben
            if (mainApp.getDataModel().getAnsicht() != null) {
                sheet.setView(mainApp.getDataModel().getAnsicht().clone());
            }

            // Höhlenwahl des aktuellen Sheetes nach Sheet kopieren
            cavelistController.saveSheetCaves(sheet);

            // Zeichnung nach Sheet kopieren
            drawingController.saveSheetDrawings(sheet);
        }
    }
}
