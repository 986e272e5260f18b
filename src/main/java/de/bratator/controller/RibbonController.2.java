package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawTypes;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.Orientation;
import de.bratator.enums.PaperSize;
import de.bratator.model.Ansicht;
import de.bratator.model.RecentFiles;
import de.bratator.model.Symbol;
import de.bratator.view.AlertDialog;
import java.io.File;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.print.JobSettings;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ToggleButton;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * Ribbon actions for opening, saving and closing files and for printing. The handlers run as FXML
 * event handlers, and each print handler returns early while isPrinting is set.
 */
public class RibbonController {

    private BrataTor mainApp;
    private BrataTorController bratatorController;
    private CaveDataTableController cavedatatableController;
    private Plan2DController plan2DController;
    private Plan3DController plan3DController;
    private PlanOpenTopoController planopenTopoController;
    private PlanMapController planmapController;
    private CaveSheetController cavesheetController;
    private CaveListController cavelistController;
    private CaveDataController cavedataController;
    private ElementController elementController;
    private DrawingController drawingController;
    private SetupController setupController;
    private StatistikController statistikController;

    private File file;
    private File dir;
    private String filePath;
    private Ansicht ansicht = null;
    /**
     * Set only for the span of a running print job. While it is true, every print handler returns
     * without doing anything.
     */
    private boolean isPrinting = false;

    // Einstellungen
    Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
    private RecentFiles recentFiles = new RecentFiles();

    @FXML
    private ColorPicker colorPicker;
    @FXML
    private ColorPicker colorPickerFill;
    @FXML
    private ToggleButton toggleDrawLineCont;
    @FXML
    private ToggleButton toggleDrawLine2;
    @FXML
    private ComboBox<Symbol> comboboxSymbol;

    //=================================================================
    // Menü: File
    //=================================================================
    private void recentFile(String mru) {
        // Opens an entry from the recent-files list. If the file no longer exists, it is dropped
        // from the list, an error is shown, and a new empty document replaces the current one.
        File file = new File(mru);
        if (file.exists()) {
            openFile(file);
        } else {
            recentFiles.remove(mru);

            AlertDialog alert = new AlertDialog(AlertType.ERROR);
            alert.setTitle(Messages.getString("DataModel.Öffnen"));
            alert.setContentText(String.format(Messages.getString("DataModel.DateiLaden"), file.getName()));
            alert.create();
            // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the dialog is at least as
            // tall as its content and long text is not clipped. The other dialogs in this class
            // set it for the same reason.
            alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            alert.showAndWait();
            handleButton_File_New();
        }
    }

    @FXML
    public void handleButton_File_Open() {
        // Unsaved changes are offered for saving first. "No" discards them and continues, and
        // "Cancel" aborts the open.
        if (!mainApp.getDataModel().isSaved()) {
            AlertDialog alert = new AlertDialog(AlertType.CONFIRMATION);
            alert.setTitle(Messages.getString("RibbonController.Öffnen"));
            if (mainApp.getFile() != null) {
                alert.setContentText(String.format(Messages.getString("RibbonController.DateiNameSpeichern"), mainApp.getFile().getName()));
            } else {
                alert.setContentText(Messages.getString("RibbonController.DateiSpeichern"));
            }

            ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonData.YES);
            ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonData.NO);
            ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonData.CANCEL_CLOSE);

            alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
            alert.create();
            alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            Optional<ButtonType> result = alert.showAndWait();

            // Save can fall back to Save As, which the user may cancel. If the model is still
            // unsaved afterwards, the open is abandoned so no data is lost.
            if (result.get() == buttonTypeYes) {
                handleButton_File_Save();
                if (!mainApp.getDataModel().isSaved()) {
                    return;
                }
            } else if (result.get() == buttonTypeCancel) {
                return;
            }
        }
        // openFile ignores a null file, so cancelling the chooser below leaves the loaded data in
        // place.
        mainApp.getDataModel().setSaved(true);

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("RibbonController.Öffnen"));
        fileChooser.getExtensionFilters().addAll(new ExtensionFilter("BrataTor", "*.xml"));

        // The chooser starts in the folder of the last opened or saved file. If there is no stored
        // path or that folder is gone, it starts in the working directory.
        filePath = prefs.get("filePath", "");
        file = new File(filePath);
        dir = file.getParentFile();
        if (dir != null && dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        } else {
            fileChooser.setInitialDirectory(new File("."));
        }

        file = fileChooser.showOpenDialog(mainApp.getStage());
        openFile(file);
    }

    @FXML
    public void handleCave_Load() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("RibbonController.Laden"));
        fileChooser.getExtensionFilters().addAll(new ExtensionFilter("BrataTor", "*.xml"));

        filePath = prefs.get("filePath", "");
        file = new File(filePath);
        dir = file.getParentFile();
        if (dir != null && dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        } else {
            fileChooser.setInitialDirectory(new File("."));
        }

        file = fileChooser.showOpenDialog(mainApp.getStage());

        if (file != null && mainApp.getDataModel().loadFile(file)) {
            mainApp.getDataModel().setSaved(false);

            cavelistController.loadSelections();
            cavelistController.setSelectedCaves();

            handleView_Daten();
            cavelistController.requestFocus();
        }
    }

    /**
     * Opens a file as the current document. A null file does nothing. The path goes into the
     * recent list and preferences before the load, and on failure it is taken out of the recent
     * list and a new document is started.
     */
    public void openFile(File file) {
        if (file != null) {
            // Pfad in Einstellungen speichern
            recentFiles.add(file.getPath());
            prefs.put("filePath", file.getPath());

            // Datei öffnen
            mainApp.setFile(file);
            // Berechnung im CaveSheet sperren
            cavesheetController.setCalcSheet(false);

            if (mainApp.getDataModel().openFile(file)) {
                // Freigabe für CaveSheet
                cavesheetController.setCalcSheet(true);
                cavelistController.stopAnimation();

                // Any symbol chosen in the previous document is cleared. If plan2D was drawing a
                // symbol, it returns to LINE_2 and both line toggles are selected so the ribbon
                // matches the drawing mode.
                setupController.loadSymbol(null);
                comboboxSymbol.setValue(null);
                if (plan2DController.getSymbol() != null) {
                    plan2DController.setSymbol(null);
                    plan2DController.setType(DrawTypes.LINE_2);
                    toggleDrawLineCont.selectedProperty().set(true);
                    toggleDrawLine2.selectedProperty().set(true);
                }

                // Auswahlfelder füllen
                cavesheetController.setSelections();
                // Ribbon, table columns, view and selection lists are filled only after the data
                // model has read the new file.
                loadRibbon();
                cavedatatableController.setColumns();
                mainApp.getDataModel().loadAnsicht();
                cavelistController.loadSelections();
                drawingController.loadSelections();
                // The custom colours of both colour pickers are filled from the opened file.
                // handleButton_File_Save writes them back through saveFarben.
                mainApp.getDataModel().loadFarben(colorPicker.getCustomColors(), colorPickerFill.getCustomColors());

                // Alle Auswahltabellen ausblenden
                plan2DController.setVisible(false);
                plan3DController.setVisible(false);
                planopenTopoController.setVisible(false);
                planmapController.setVisible(false);

                setupController.setVisible(false);
                statistikController.setVisible(false);
                cavedatatableController.setVisible(false);
                cavedataController.setVisible(false);
                elementController.setVisible(false);
                drawingController.setVisible(false);
                drawingController.setItems(null);

                setTab();
                // A freshly opened file counts as saved and opened. The Excel flag and the
                // ribbon's layout-sheet flag are reset.
                mainApp.getDataModel().setSaved(true);
                mainApp.getDataModel().setOpened(true);
                mainApp.getDataModel().setExcel(false);
                mainApp.getDataModel().getRibbon().setLayoutTeilblätter(false);
            } else {
                recentFiles.remove(file.getPath());
                handleButton_File_New();
            }
        }
    }

    @FXML
    public void handleButton_File_Save() {
        // Datei sichern
        file = mainApp.getFile();
        // Saves in place only when there is a current file that still exists on disk. Otherwise it
        // falls through to Save As.
        if (file != null && file.exists()) {
            mainApp.getDataModel().setSaved(true);

            // Ansicht und Farben sichern
            mainApp.getDataModel().saveAnsicht();
            mainApp.getDataModel().saveFarben(colorPicker.getCustomColors(), colorPickerFill.getCustomColors());

            // Data calculation is switched off around the write and turned on again afterwards.
            // The first table line is selected before calculation resumes.
            cavedatatableController.setCalcData(false);
            // Datei sichern
            mainApp.getDataModel().saveFile(file);
            cavedatatableController.selectedFirstLine();
            cavedatatableController.setCalcData(true);
        } else
            handleButton_File_Save_As();
    }

    @FXML
    private void handleButton_File_Save_As() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("RibbonController.Speichern"));
        fileChooser.getExtensionFilters().addAll(new ExtensionFilter("BrataTor", "*.xml"));

        file = mainApp.getFile();
        // Without a current file, the last path from preferences seeds the chooser.
        if (file == null) {
            // Pfad laden
            filePath = prefs.get("filePath", "");
            file = new File(filePath);
        }
        dir = file.getParentFile();

        // Wenn Datei geöffnet, dann Dateiname übernehmen
        if (mainApp.getDataModel().isOpened())
            fileChooser.setInitialFileName(file.getName());

        // Ordner
        if (dir != null && dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        } else {
            fileChooser.setInitialDirectory(new File("."));
        }

        file = fileChooser.showSaveDialog(mainApp.getStage());
        // A cancelled dialog returns null and leaves the model untouched.
        if (file != null) {
            // Pfad in Einstellungen speichern
            recentFiles.add(file.getPath());
            prefs.put("filePath", file.getPath());

            // Datei speichern
            mainApp.setFile(file);
            mainApp.getDataModel().setSaved(true);

            // Ansicht und Farben speichern
            mainApp.getDataModel().saveAnsicht();
            mainApp.getDataModel().saveFarben(colorPicker.getCustomColors(), colorPickerFill.getCustomColors());

            cavedatatableController.setCalcData(false);
            // Datei sichern
            mainApp.getDataModel().saveFile(file);
            cavedatatableController.selectedFirstLine();
            cavedatatableController.setCalcData(true);

            // From here on the model counts as opened, so later Save As dialogs suggest this name.
            mainApp.getDataModel().setOpened(true);
        }
    }

    @FXML
    public void handleButton_File_Exit() {
        // Same save prompt as opening a file: "Yes" saves and aborts the exit if saving did not
        // complete, and "Cancel" aborts.
        if (!mainApp.getDataModel().isSaved()) {
            AlertDialog alert = new AlertDialog(AlertType.CONFIRMATION);
            alert.setTitle(Messages.getString("RibbonController.Schließen"));
            if (mainApp.getFile() != null) {
                alert.setContentText(String.format(Messages.getString("RibbonController.DateiNameSpeichern"), mainApp.getFile().getName()));
            } else {
                alert.setContentText(Messages.getString("RibbonController.DateiSpeichern"));
            }

            ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonData.YES);
            ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonData.NO);
            ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonData.CANCEL_CLOSE);

            alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
            alert.create();
            alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            Optional<ButtonType> result = alert.showAndWait();

            if (result.get() == buttonTypeYes) {
                handleButton_File_Save();

                if (!mainApp.getDataModel().isSaved()) {
                    return;
                }
            } else if (result.get() == buttonTypeCancel) {
                return;
            }
        }

        // Fenstergröße und Positon merken
        double x = mainApp.getStage().getX();
        double y = mainApp.getStage().getY();
        double w = mainApp.getStage().getWidth();
        double h = mainApp.getStage().getHeight();
        // The maximized flag is always stored. Position and size are stored only for a normal
        // window, so the maximized or minimized geometry never overwrites the last normal bounds.
        prefs.putBoolean("windowMaximized", mainApp.getStage().isMaximized());
        if (!mainApp.getStage().isMaximized() && !mainApp.getStage().isIconified()) {
            prefs.putDouble("windowX", x);
            prefs.putDouble("windowY", y);
            prefs.putDouble("windowWidth", w);
            prefs.putDouble("windowHeight", h);
        }

        // Platform.exit ends the JavaFX toolkit and System.exit(0) then ends the JVM, even if
        // other threads are still running.
        Platform.exit();
        System.exit(0);
    }

    //=================================================================
    // Menü: Print
    //=================================================================
    @FXML
    public void handleButton_Printer() {
        // Programm ist beschäftigt
        if (isPrinting) {
            return;
        }

        // Only when the print dialog is confirmed are the partial sheets reset and the caves
        // redrawn.
        if (showPrintDialog()) {
            ansicht.resetTeilblätter();
            cavelistController.drawCaves();
        }
    }

    @FXML
    public void handleButton_File_Print() {
        // Programm ist beschäftigt
        if (isPrinting) {
            return;
        }

        // Abfrage ob Höhlen ausgewählt
        if (cavelistController.getSelectedCaves().size() == 0) {
            return;
        }

        // Graphic printing is limited to these display types. Any other type, or no view at all,
        // leads to the information dialog below.
        if (mainApp.getDataModel().getAnsicht() != null && (mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.GRUNDRISS ||
                mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.LÄNGSSCHNITT ||
                mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.PROFIL ||
                mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.ANIMATION ||
                mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.VOLUMEN ||
                mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.OPENTOPO ||
                mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.MAPS)) {
            // Druckerdialog wie gewohnt
            if (!showPrintDialog()) {
                return;
            }

            // Variablen initialisieren und abfragen
            PrinterJob job = PrinterJob.createPrinterJob();
            // createPrinterJob returns null when no printer is available.
            if (job == null) {
                return;
            }
            JobSettings settings = job.getJobSettings();
            PageLayout layout = settings.getPageLayout();
            Printer printer = getPrinter();
            job.setPrinter(printer);

            // Snapshot anlegen
            Node node = cavelistController.snapshotCaves();
            if (node == null) {
                return;
            }

            // Landschaft oder Portrait
            if (node.getBoundsInParent().getWidth() > node.getBoundsInParent().getHeight()) {
                layout = printer.createPageLayout(layout.getPaper(), PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
            } else {
                layout = printer.createPageLayout(layout.getPaper(), PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
            }
            settings.setPageLayout(layout);

            if (mainApp.getFile() != null) {
                settings.setJobName("BrataTor - " + mainApp.getFile().getName());
            } else {
                settings.setJobName("BrataTor");
            }

            bratatorController.setStatus(Messages.getString("RibbonController.DruckeGrafik"));
            // Set only after every early return that cannot leave it stuck. The null-node path
            // below clears it again.
            isPrinting = true;

            // Grafik anlegen und drucken
            node = cavelistController.printCaves(layout.getPrintableWidth(), layout.getPrintableHeight());
            if (node == null) {
                bratatorController.setStatus("");
                isPrinting = false;
                return;
            }
            boolean success = job.printPage(node);
            // endJob is called only when printPage succeeded.
            if (success) {
                job.endJob();
            }

            bratatorController.setStatus("");
            isPrinting = false;
        } else {
            AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
            alert.setTitle(Messages.getString("RibbonController.GrafikDrucken"));
            alert.setContentText(Messages.getString("RibbonController.DruckenNurBei3D"));
            alert.create();
            alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            alert.showAndWait();
        }
    }

    @FXML
    private void handleButton_File_Print_Plan() {
        // Demo setups get only a notice, and no job is started.
        if (mainApp.getDataModel().getSetup().isDemo()) {
            AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
            alert.setTitle(Messages.getString("RibbonController.PlanDrucken"));
            alert.setContentText(Messages.getString("RibbonController.FunktionVollversion"));
            alert.create();
            alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            alert.showAndWait();
        } else {
            // Programm ist beschäftigt
            if (isPrinting) {
                return;
            }

            // Abfrage ob Höhlen ausgewählt
            if (cavelistController.getSelectedCaves().size() == 0) {
                return;
            }

            if (mainApp.getDataModel().getAnsicht() != null && (mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.GRUNDRISS ||
                    mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.LÄNGSSCHNITT ||
                    mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.PROFIL)) {
                // Sheet printing needs at least one selected partial sheet.
                if (mainApp.getDataModel().getAnsicht().getTeilblattAuswahl().size() == 0) {
                    AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
                    alert.setTitle(Messages.getString("RibbonController.PlanDrucken"));
                    alert.setContentText(Messages.getString("RibbonController.KeineTeilblätter"));
                    alert.create();
                    alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                    alert.showAndWait();
                    return;
                }

                // Variablen initialisieren und abfragen
                PrinterJob job = PrinterJob.createPrinterJob();
                if (job == null) {
                    return;
                }
                JobSettings settings = job.getJobSettings();
                PageLayout layout = settings.getPageLayout();
                Printer printer = getPrinter();
                job.setPrinter(printer);

                // Landschaft oder Portrait
                if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
                    layout = printer.createPageLayout(Paper.A3, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
                } else if (ansicht.getPaperSize() == PaperSize.A4 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
                    layout = printer.createPageLayout(Paper.A4, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
                } else if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.PORTRAIT) {
                    layout = printer.createPageLayout(Paper.A3, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
                } else {
                    layout = printer.createPageLayout(Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
                }
                settings.setPageLayout(layout);

                if (mainApp.getFile() != null) {
                    settings.setJobName("BrataTor - " + mainApp.getFile().getName());
                } else {
                    settings.setJobName("BrataTor");
                }

                // Seitengröße setzen
                setPageSize();
                // Teilblätter berechnen
                plan2DController.calcTeilblätter();

                isPrinting = true;

                // Teilblätter drucken
                boolean success = cavelistController.printTeilblätter(job, layout.getPrintableWidth(), layout.getPrintableHeight());
                if (success) {
                    job.endJob();
                }

                isPrinting = false;
                // Redraw after printing, including after a failed print.
                cavelistController.drawCaves();
            } else {
                AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
                alert.setTitle(Messages.getString("RibbonController.PlanDrucken"));
                alert.setContentText(Messages.getString("RibbonController.DruckenNurBei2D"));
                alert.create();
                alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                alert.showAndWait();
            }
        }
    }

    @FXML
    private void handleButton_File_Print_Übersicht() {
        if (mainApp.getDataModel().getSetup().isDemo()) {
            AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
            alert.setTitle(Messages.getString("RibbonController.PlanDrucken"));
            alert.setContentText(Messages.getString("RibbonController.FunktionVollversion"));
            alert.create();
            alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            alert.showAndWait();
        } else {
            // Programm ist beschäftigt
            if (isPrinting) {
                return;
            }

            // Abfrage ob Höhlen ausgewählt
            if (cavelistController.getSelectedCaves().size() == 0) {
                return;
            }

            if (mainApp.getDataModel().getAnsicht() != null && (mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.GRUNDRISS ||
                    mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.LÄNGSSCHNITT ||
                    mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.PROFIL)) {
                // Variablen initialisieren und abfragen
                PrinterJob job = PrinterJob.createPrinterJob();
                if (job == null) {
                    return;
                }
                JobSettings settings = job.getJobSettings();
                PageLayout layout = settings.getPageLayout();
                Printer printer = getPrinter();
                job.setPrinter(printer);

                // Landschaft oder Portrait
                if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
                    layout = printer.createPageLayout(Paper.A3, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
                } else if (ansicht.getPaperSize() == PaperSize.A4 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
                    layout = printer.createPageLayout(Paper.A4, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
                } else if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.PORTRAIT) {
                    layout = printer.createPageLayout(Paper.A3, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
                } else {
                    layout = printer.createPageLayout(Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
                }
                settings.setPageLayout(layout);

                if (mainApp.getFile() != null) {
                    settings.setJobName("BrataTor - " + mainApp.getFile().getName());
                } else {
                    settings.setJobName("BrataTor");
                }

                // Seitengröße setzen
                setPageSize();
                // Teilblätter berechnen
                plan2DController.calcTeilblätter();

                isPrinting = true;

                // Übersicht drucken
                boolean success = cavelistController.printÜbersicht(job, layout.getPrintableWidth(), layout.getPrintableHeight());
                if (success) {
                    job.endJob();
                }

                isPrinting = false;
                cavelistController.drawCaves();
            } else {
                AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
                alert.setTitle(Messages.getString("RibbonController.PlanDrucken"));
                alert.setContentText(Messages.getString("RibbonController.DruckenNurBei2D"));
                alert.create();
                alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                alert.showAndWait();
            }
        }
    }
}
