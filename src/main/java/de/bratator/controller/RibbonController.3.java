package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.enums.DisplayTypes;
import de.bratator.model.Ansicht;
import de.bratator.view.AlertDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;
import javafx.fxml.FXML;
import javafx.print.Printer;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Handlers for the ribbon buttons. They remember folders and the printer in user Preferences under
 * "exportPath", "importPath", "contourPath" and "printer". "exportPath" is shared by plan, overlay
 * and cave exports.
 */
public class RibbonController {

	private BrataTor mainApp;
	
	private BrataTorController bratatorController;
	private CaveDataTableController cavedatatableController;
	private CaveListController cavelistController;
	
	/**
	 * file, dir and filePath are scratch state shared by every file-dialog handler. Each handler
	 * overwrites them, so no value carries over meaningfully between calls.
	 */
	private File file;
	private File dir;
	private String filePath;
	private Ansicht ansicht = null;
	private boolean isPrinting = false;
	
	// preferences
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	@FXML
	private ToggleButton toggleHöhenlinienAnzeigen;
	
	// "Datei" - Zeichnung exportieren
	
	@FXML
	private void handleButton_File_Export() {
		
		// nur Export wenn Vollversion
		
		if (mainApp.getDataModel().getSetup().isDemo() == true) {
			
            // The demo check comes first, so demo users get this message even with no cave
            // selected or an unsuitable view.
            AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
            alert.setTitle(Messages.getString("RibbonController.PlanExport")); //$NON-NLS-1$

			alert.setContentText(Messages.getString("RibbonController.FunktionVollversion")); //$NON-NLS-1$
		    alert.create();
			// Lets the pane grow to the height of the message text instead of cutting it off.
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.showAndWait();
			return;
		}
		
		// nur Export wenn Höhlen ausgewählt
		
		if (cavelistController.getSelectedCaves().size() ==  0) {
			// With no cave selected, nothing happens and no message is shown.
			return;
		}
		
		// nur Export bei Grundriss, Längsschnitt und Profil
		
		if (mainApp.getDataModel().getAnsicht() == null ||
				(mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.GRUNDRISS &&
				mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.LÄNGSSCHNITT &&
				mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.PROFIL)) {
	        // Reached when no view exists or the view is not one of the three 2D display types.
	        AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
	        alert.setTitle(Messages.getString("RibbonController.PlanExport")); //$NON-NLS-1$
	        alert.setContentText(Messages.getString("RibbonController.ExportNurBei2D")); //$NON-NLS-1$
		    alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		    alert.showAndWait();
			return;
		}

		FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("RibbonController.PlanExport")); //$NON-NLS-1$
        fileChooser.getExtensionFilters().addAll(
        		new FileChooser.ExtensionFilter("PDF-Format", "*.pdf"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("SVG-Format", "*.svg"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$

        // letzten Pfad laden
		filePath = prefs.get("exportPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // The stored path is the last chosen file, so its parent directory is used as the starting
        // folder. A bare file name has no parent (null), and a deleted folder fails exists(); both
        // fall back to the working directory.
        file = new File(filePath);
        dir = file.getParentFile();
        
        // Name vorbelegen PDF
        fileChooser.setInitialFileName(getDateiZeichung() + ".pdf"); //$NON-NLS-1$

        // Pfad setzen
        if (dir != null && dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        } else {
            fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
        }

        // Zeichnung speichern
        file = fileChooser.showSaveDialog(mainApp.getStage());
        if (file != null) {
            // letzten Pfad speichern
        	prefs.put("exportPath", file.getPath()); //$NON-NLS-1$
            // An existing target is deleted before exporting, so the old file is gone even if the
            // export that follows fails. The path preference has already been saved at this point.
            if (file.exists()) {
                // If the old file cannot be deleted, the export is abandoned with an error, and
                // nothing is written.
                if (!file.delete()) {
                	AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
                	alert.setTitle(Messages.getString("RibbonController.PlanExport")); //$NON-NLS-1$
                	alert.setContentText(String.format(Messages.getString("RibbonController.DateiSchreiben"), file.getPath())); //$NON-NLS-1$
        		    alert.create();
        			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
              	  	alert.showAndWait();
        			return;
                }
            }
	        
	        // Zeichnung exportieren
        	File svgFile, pdfFile, pngFile, kmlFile, kmzFile;
           	// Only the file name is tested, and only for the substring ".pdf", case-sensitively.
           	// "plan.pdf.svg" counts as PDF, but "PLAN.PDF" or a name typed under "*.*" falls into
           	// the SVG branch. A PDF export also hands exportPlan a fixed-name SVG file in the
           	// working directory.
           	if (file.getName().contains(".pdf")) { //$NON-NLS-1$
           		svgFile = new File("BrataTor.svg"); //$NON-NLS-1$
           		pdfFile = file;
           		pngFile = null;
           		kmlFile = null;
           		kmzFile = null;
           	} else {
           		svgFile = file;
           		pdfFile = null;
           		pngFile = null;
           		kmlFile = null;
           		kmzFile = null;
           	}
           	// Formats that are not produced are passed as null.
           	cavelistController.exportPlan(svgFile, pdfFile, pngFile, kmlFile, kmzFile);
        }
	}
	
	// "Datei" - Overlay exportieren
	
	@FXML
	private void handleButton_File_Overlay() {
		
		// nur Export wenn Vollversion
		
		if (mainApp.getDataModel().getSetup().isDemo() == true) {
			
            AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
            alert.setTitle(Messages.getString("RibbonController.ExportOverlay")); //$NON-NLS-1$

			alert.setContentText(Messages.getString("RibbonController.FunktionVollversion")); //$NON-NLS-1$
		    alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.showAndWait();
			return;
		}
		
		// nur Export wenn Höhlen ausgewählt

		if (cavelistController.getSelectedCaves().size() ==  0) {
			// With no cave selected, nothing happens and no message is shown.
			return;
		}
		
		// nur Export bei Grundriss
		
		if (mainApp.getDataModel().getAnsicht() == null ||
				mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.GRUNDRISS) {
	        // The overlay needs a georeferenced plan, so only the ground-plan view is accepted.
	        AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
	        alert.setTitle(Messages.getString("RibbonController.ExportOverlay")); //$NON-NLS-1$
	        alert.setContentText(Messages.getString("RibbonController.ExportNurBeiGrundriss")); //$NON-NLS-1$
		    alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		    alert.showAndWait();
			return;
		}

		FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("RibbonController.ExportOverlay")); //$NON-NLS-1$
        fileChooser.getExtensionFilters().addAll(
        		new FileChooser.ExtensionFilter("Google Earth Overlay", "*.kmz"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("Bitmap", "*.png"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$

        // letzten Pfad laden
		filePath = prefs.get("exportPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
        file = new File(filePath);
        dir = file.getParentFile();
        
        // Name vorbelegen KMZ
        fileChooser.setInitialFileName(getDateiZeichung() + ".kmz"); //$NON-NLS-1$

        // Pfad setzen
        if (dir != null && dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        } else {
            fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
        }

        // Zeichnung speichern
        file = fileChooser.showSaveDialog(mainApp.getStage());
        if (file != null) {
            // letzten Pfad speichern
        	prefs.put("exportPath", file.getPath()); //$NON-NLS-1$
            if (file.exists()) {
                if (!file.delete()) {
                	AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
                	alert.setTitle(Messages.getString("RibbonController.ExportOverlay")); //$NON-NLS-1$
                	alert.setContentText(String.format(Messages.getString("RibbonController.DateiSchreiben"), file.getPath())); //$NON-NLS-1$
        		    alert.create();
        			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
              	  	alert.showAndWait();
        			return;
                }
            }
	        
	        // Zeichnung exportieren
        	File svgFile, pdfFile, pngFile, kmlFile, kmzFile;
           	// Any name without ".kmz" is exported as PNG, including names chosen under the "*.*"
           	// filter. The KMZ branch also passes fixed-name SVG, PNG and KML files in the working
           	// directory to exportPlan.
           	if (file.getName().contains(".kmz")) { //$NON-NLS-1$
           		svgFile = new File("BrataTor.svg"); //$NON-NLS-1$
           		pdfFile = null;
           		pngFile = new File("BrataTor.png"); //$NON-NLS-1$
           		kmlFile = new File("BrataTor.kml"); //$NON-NLS-1$
           		kmzFile = file;
           	} else { // also png
           		svgFile = new File("BrataTor.svg"); //$NON-NLS-1$
           		pdfFile = null;
           		pngFile = file;
           		kmlFile = null;
           		kmzFile = null;
           	}
           	cavelistController.exportPlan(svgFile, pdfFile, pngFile, kmlFile, kmzFile);
        }
	}
	
	// "Datei" - alle Teilblätter auswählen bzw. löschen
	
	@FXML
	private void handleButton_File_Print_Select() {
		
		// nur Auswahl alle wenn nicht drucken
		
		if (isPrinting == true) {
			// Selecting all sheets is blocked while printing is in progress.
			return;
		}
		
		// Changing the sheet selection marks the model unsaved before the change is made.
		mainApp.getDataModel().setSaved(false);
		
		ansicht.selectAllTeilblätter();
		
		bratatorController.setStatus(""); //$NON-NLS-1$
		// Redraw so the changed sheet selection becomes visible.
		cavelistController.drawCaves();
	}

	@FXML
	private void handleButton_File_Print_Delete() {
		
		// nur Löschen alle wenn nicht drucken
		
		if (isPrinting == true) {
			// Deleting all sheets is blocked while printing is in progress.
			return;
		}
		
		mainApp.getDataModel().setSaved(false);
		
		ansicht.deleteAllTeilblätter();
		
		bratatorController.setStatus(""); //$NON-NLS-1$
		cavelistController.drawCaves();
	}
	
	private boolean showPrintDialog() {
				
		// freie Drucker finden
		
		List<String> choices = new ArrayList<String>();
	    for (Printer p : Printer.getAllPrinters()){
	        choices.add(p.getName());
	    }
	    
	    // letzten Drucker laden oder Standarddrucker
	    
	    String choise = prefs.get("printer", Printer.getDefaultPrinter().getName()); //$NON-NLS-1$
	    // A saved printer that is no longer installed is replaced by the system default.
	    if (!choices.contains(choise)) {
	    	choise = Printer.getDefaultPrinter().getName();
	    }
	    
		ChoiceDialog<String> dialog = new ChoiceDialog<>(choise, choices);
		dialog.setTitle(Messages.getString("RibbonController.Drucken")); //$NON-NLS-1$
		dialog.setHeaderText(Messages.getString("RibbonController.DruckerAuswählen")); //$NON-NLS-1$
		dialog.setContentText(Messages.getString("RibbonController.Drucker")); //$NON-NLS-1$

		// The dialog's window already exists before it is shown, so the icon can be set here.
		Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
		stage.getIcons().add(new Image("/de/bratator/images/icon.png")); //$NON-NLS-1$

		dialog.getDialogPane().getScene().getStylesheets().add("/de/bratator/view/BrataTor.css"); //$NON-NLS-1$
		dialog.setGraphic(new ImageView(new Image("/de/bratator/images/question.png"))); //$NON-NLS-1$
		dialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

		// Drucker auswählen und merken
		
	    Optional<String> result = dialog.showAndWait();
	    // Only a confirmed choice is remembered. Cancelling keeps the previous printer and returns
	    // false.
	    if (result.isPresent()){
	        prefs.put("printer", result.get()); //$NON-NLS-1$
	        return true;
	    }
		return false;
	}

	/**
	 * Returns the installed printer whose name exactly matches the saved one. Otherwise it returns
	 * the system default.
	 */
	private Printer getPrinter() {
		
		// gespeicherten Drucker finden, sonst Standarddrucker
		
		for (Printer p : Printer.getAllPrinters()){
			if (p.getName().equals(prefs.get("printer", Printer.getDefaultPrinter().getName()))) { //$NON-NLS-1$
				return p;
			}
	    }
		return Printer.getDefaultPrinter();
	}
	
	// Bild in Zwischenablage einfügen
	
	@FXML
	public void handleButton_File_Snapshot() {
	
		// nur bei bestimmten Ansichten
		
		if (mainApp.getDataModel().getAnsicht() == null ||
				(mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.GRUNDRISS &&
				 mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.LÄNGSSCHNITT &&
				 mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.PROFIL &&
				 mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.ANIMATION &&
				 mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.VOLUMEN &&
				 mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.OPENTOPO &&
				 mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.MAPS)) {
            AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
            alert.setTitle(Messages.getString("RibbonController.Snapshot")); //$NON-NLS-1$
            alert.setContentText(Messages.getString("RibbonController.SnapshotNurBei")); //$NON-NLS-1$
		    alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		    alert.showAndWait();
			return;
		}
	
		// A view that yields no node empties the clipboard rather than leaving older content in
		// it.
		Clipboard clipboard = Clipboard.getSystemClipboard();
		Node node = cavelistController.snapshotCaves();
		if (node != null) {
			// Default snapshot parameters are used, and a null image lets JavaFX allocate one of
			// the node's size.
			WritableImage snapshot = node.snapshot(new SnapshotParameters(), null);
			ClipboardContent content = new ClipboardContent();
			content.putImage(snapshot);
		    clipboard.setContent(content);
		} else {
			clipboard.clear();
		}
	}
	
	// Höhenlinien laden
	
	@FXML
	public void handleHöhenlinienLaden() {
		
		// Without a contour object, the load button does nothing and no dialog opens.
		if (mainApp.getDataModel().getContour() != null) {
			
			FileChooser fileChooser = new FileChooser();

	        // Extensionfilter
	        fileChooser.setTitle(Messages.getString("RibbonController.HöhenlinienLaden")); //$NON-NLS-1$
	        fileChooser.getExtensionFilters().addAll(
	        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Höhenlinien"), "*.gml"), //$NON-NLS-1$ //$NON-NLS-2$
	        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$

		    // letzten Pfad laden
			String contourPath = prefs.get("contourPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
	        File contourFile = new File(contourPath);
	        File contourDir = contourFile.getParentFile();

	        // Pfad setzen
	        if (contourDir != null && contourDir.exists()) {
	            fileChooser.setInitialDirectory(contourDir);
	        } else {
	            fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
	        }
	
	        // Höhenlinien laden
	        contourFile = fileChooser.showOpenDialog(mainApp.getStage());
	        if (contourFile != null) {
	            prefs.put("contourPath", contourFile.getPath()); //$NON-NLS-1$
			
				if (mainApp.getDataModel().getContour() != null) {
					mainApp.getDataModel().setSaved(false);
					// The file path is stored before loading, so the model records which file the
					// contours came from.
					mainApp.getDataModel().getContour().setContourFile(contourFile.getPath());
					mainApp.getDataModel().getContour().loadContour(contourFile);
					mainApp.getDataModel().getContour().setContourDisplay(true);
					mainApp.getDataModel().getContour().setContourLoad(true);
					// Loading turns the display on, so the ribbon toggle is set to match the
					// model.
					setToggleHöhelinienAnzeigen(true);
			        cavelistController.drawCaves();
				}
	        }
		}
	}	

	// Höhenlinien anzeigen
	
	@FXML
	public void handleHöhenlinienAnzeigen() {
		
		if (mainApp.getDataModel().getContour() != null) {
		
			mainApp.getDataModel().setSaved(false);
			// The toggle state is copied into the model and then read back. The button therefore
			// shows what the model actually holds.
			mainApp.getDataModel().getContour().setContourDisplay(toggleHöhenlinienAnzeigen.selectedProperty().get());
			setToggleHöhelinienAnzeigen(mainApp.getDataModel().getContour().isContourDisplay());
	        cavelistController.drawCaves();
		}
	}
	
	private void setToggleHöhelinienAnzeigen(boolean höhenlinienAnzeigen) {
		toggleHöhenlinienAnzeigen.selectedProperty().set(höhenlinienAnzeigen);
	}

	// Tabelle bei Import
	
	@FXML
	private void handleButton_Import_Tabelle() {
	
		// Zone prüfen
		
		if (mainApp.getDataModel().getSetup().getZoneLat() == '\0' || mainApp.getDataModel().getSetup().getZoneLon() == 0) {
            // UTM zone missing: Yes opens the setup and drops this import, No imports anyway,
            // Cancel aborts. Because a CANCEL_CLOSE button exists, closing the window also counts
            // as Cancel.
            AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
            alert.setTitle(Messages.getString("RibbonController.ImportTabelle")); //$NON-NLS-1$
            alert.setContentText(Messages.getString("RibbonController.UTMZone")); //$NON-NLS-1$
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonData.YES); //$NON-NLS-1$
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonData.NO); //$NON-NLS-1$
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonData.CANCEL_CLOSE); //$NON-NLS-1$
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
		    alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		    Optional<ButtonType> result = alert.showAndWait();
			// After the setup, the import is not resumed; the user has to start it again.
			if (result.get() == buttonTypeYes){
				handleView_Setup_Allgemein();
				return;
			} else if (result.get() == buttonTypeCancel) {
				return;
			}
		}
		
		// Tabele laden
		
		FileChooser fileChooser = new FileChooser();

        // Extensionfilter
        fileChooser.setTitle(Messages.getString("RibbonController.ImportTabelle")); //$NON-NLS-1$
        fileChooser.getExtensionFilters().addAll(
        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Tabelle"), "*.txt"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$
    
	    // letzten Pfad laden
		filePath = prefs.get("importPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
        file = new File(filePath);
        dir = file.getParentFile();

        // Pfad setzen
        if (dir != null && dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        } else {
            fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
        }
		
		// Tabelle öffnen
		
		file = fileChooser.showOpenDialog(mainApp.getStage());
		if (file != null) {
            // letzten Pfad speichern
            prefs.put("importPath", file.getPath()); //$NON-NLS-1$
    		
			mainApp.getDataModel().setSaved(false);

			// Tabelle importieren
			mainApp.getDataModel().importTabelle(file, false);

			// The first cave is selected before calcAllCaves, since the calculation works on the
			// selected caves.
			cavelistController.setSelectFirstCave();
			mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
			handleView_Daten();
			cavelistController.requestFocus();
		}
	}
	
	@FXML
	private void handleButton_Import_Excel() {
	
	  	// nachfragen, wenn Messdaten überschrieben werden
    	
    	if (mainApp.getDataModel().isExcel() == false) {

            // The user is asked only while the model is not yet in Excel mode. After a successful
            // Excel import, later ones overwrite the survey data without asking.
            AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
            alert.setTitle(Messages.getString("RibbonController.ExcelLaden")); //$NON-NLS-1$
            alert.setContentText(Messages.getString("RibbonController.MessdatenÜberschreiben")); //$NON-NLS-1$
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonData.YES); //$NON-NLS-1$
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonData.NO); //$NON-NLS-1$
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
		    alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		    Optional<ButtonType> result = alert.showAndWait();
			// Any answer other than Yes, including closing the dialog, aborts the import.
			if (result.get() != buttonTypeYes){
				return;
			}
    	}
		
		// Tabele laden

		File file = new File("BrataTor.txt"); //$NON-NLS-1$

		// Tabelle importieren
		mainApp.getDataModel().importTabelle(file, true);

		// The Excel import reads a fixed-name table in the working directory. The true flag
		// separates it from a table import chosen by the user.
		cavelistController.setSelectFirstCave();
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
		cavelistController.requestFocus();

		// The data table is positioned on its first line before the data view is shown.
		cavedatatableController.selectedFirstLine();
		viewDaten();

		mainApp.getDataModel().setSaved(false);
		// Excel mode is set only after the import has finished, so a failed import still asks next
		// time.
		mainApp.getDataModel().setExcel(true);
	}
	
	// Vermessung bei Import
	
	@FXML
	private void handleButton_Import_Survey() {
	
		FileChooser fileChooser = new FileChooser();

        // Extensionfilter
        fileChooser.setTitle(Messages.getString("DataModel.ImportSurvey")); //$NON-NLS-1$
        fileChooser.getExtensionFilters().addAll(
        		// alle Extensions
        		new FileChooser.ExtensionFilter(Messages.getString("DataModel.Survey"), "*.cave","*.csv","*.srv","*.text","*.th","*.tro","*.txt"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        		new FileChooser.ExtensionFilter("Compass", "*.txt"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("PocketTopo", "*.txt"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("Qave", "*.cave"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("SexyTopo", "*.txt"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("Therion", "*.th"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("TopoDroid", "*.csv"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("Toporobot", "*.text"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("VisualTopo/CaveSurvey", "*.tro"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("Walls", "*.srv"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$
    
	    // letzten Pfad laden
		filePath = prefs.get("importPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
        file = new File(filePath);
        dir = file.getParentFile();

        // Pfad setzen
        if (dir != null && dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        } else {
            fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
        }
		
		// Höhlen öffnen
		
		file = fileChooser.showOpenDialog(mainApp.getStage());
		// A cancelled dialog leaves the model and the stored path untouched.
		if (file != null) {
            // letzten Pfad speichern
            prefs.put("importPath", file.getPath()); //$NON-NLS-1$

            mainApp.getDataModel().setSaved(false);
            
            // Vermessungsdaten importieren
    		mainApp.getDataModel().importSurvey(file, mainApp.getDataModel().getSetup());
    		
			handleLine_Paste();
			
			// The caves are recalculated after the import and before switching to the data view.
			mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
			handleView_Daten();
		}
	}

	// Höhlen bei Export
	
	@FXML
	private void handleButton_Export_Höhlen() {
	
		FileChooser fileChooser = new FileChooser();

        // Extensionfilter
        fileChooser.setTitle(Messages.getString("RibbonController.ExportHöhlen")); //$NON-NLS-1$
        fileChooser.getExtensionFilters().addAll(
        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Tabelle"), "*.txt"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$

	    // letzten Pfad laden
		filePath = prefs.get("exportPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
        file = new File(filePath);
        dir = file.getParentFile();
        
        // Dateiname setzen
        fileChooser.setInitialFileName(getDateiHöhle() + "_" + Messages.getString("Höhlen") + ".txt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        

        // Pfad setzen - Dateiname immer setzen
        if (dir != null && dir.exists()) {
            // The suggested file name is set regardless of which folder is used. It combines the
            // cave name with the localized word for caves.
            fileChooser.setInitialDirectory(dir);
        } else {
            fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
        }
		
		// Höhlen speichern
		
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
            // letzten Pfad speichern
            prefs.put("exportPath", file.getPath()); //$NON-NLS-1$
			// Only the currently selected caves are exported.
			mainApp.getDataModel().exportHöhlen(file, cavelistController.getSelectedCaves());
		}
	}

}
