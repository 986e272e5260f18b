package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.enums.DisplayTypes;
import java.io.File;
import java.util.prefs.Preferences;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.FileChooser;

/**
 * Handles ribbon actions: importing and exporting drawings and switching the plan view and its
 * side panels.
 */
public class RibbonController {

	private BrataTor mainApp;

	private Plan2DController plan2DController;
	private CaveListController cavelistController;
	private CaveDataController cavedataController;
	private ElementController elementController;
	private DrawingController drawingController;

	private File file;
	private File dir;
	private String filePath;

	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	@FXML
	private TabPane tabPane;
	@FXML
	private Tab tabPlan;
	@FXML
	public void handleDrawing_Export() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.ExportZeichnungen"));

		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Zeichnungen"), "*.xml"),
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));

		// Import and export share one "drawingPath" key holding a full file path, so both dialogs
		// open in the folder last used by either.
		filePath = prefs.get("drawingPath", "");
		file = new File(filePath);
		dir = file.getParentFile();

		fileChooser.setInitialFileName(getDateiZeichung() + "_" + Messages.getString("RibbonController.Zeichnungen") + ".xml");
		// The saved folder may have been moved or deleted, and JavaFX rejects a missing initial
		// directory when the dialog opens. With no saved path the parent is null, so the working
		// directory is used.
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}

		file = fileChooser.showSaveDialog(mainApp.getStage());
		// Only a chosen file is stored, so cancelling keeps the previous location.
		if (file != null) {
			prefs.put("drawingPath", file.getPath());
		}
		drawingController.exportDrawing(file);
	}

	@FXML
	public void handleDrawing_Import() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.ImportZeichnungen"));

		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Zeichnungen"),
													"*.xml"));

		filePath = prefs.get("drawingPath", "");
		file = new File(filePath);
		dir = file.getParentFile();

		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}

		file = fileChooser.showOpenDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("drawingPath", file.getPath());
		}
		drawingController.importDrawing(file);
	}

	public void viewLayout() {
		handleDrawView();
		// With no view set, the floor plan is shown.
		if (mainApp.getDataModel().getAnsicht() != null) {
			loadView(mainApp.getDataModel().getAnsicht().getDisplayType());
		} else {
			loadView(DisplayTypes.GRUNDRISS);
		}
	}

	@FXML
	public void handleView_Plan() {
		tabPane.getSelectionModel().select(tabPlan);
	}

	public void viewPlan() {
		if (mainApp.getDataModel().getAnsicht() != null) {
			loadView(mainApp.getDataModel().getAnsicht().getDisplayType());
		} else {
			loadView(DisplayTypes.GRUNDRISS);
		}
		// Layout mode shows only the drawing panel. Otherwise cave data appears only while at
		// least one cave is selected.
		if (mainApp.getDataModel().getRibbon().isLayoutZeichnung()) {
			cavedataController.setVisible(false);
			drawingController.setVisible(true);
			elementController.setVisible(false);
		} else {
			if (cavelistController.getSelectedCaves().size() >= 1) {
				cavedataController.setVisible(true);
			} else {
				cavedataController.setVisible(false);
			}
			drawingController.setVisible(false);
			elementController.setVisible(false);
		}
		// View mode and the default cursor are set before redrawing, so the plan is drawn in view
		// mode.
		plan2DController.switchModus(DrawModus.VIEW);
		plan2DController.setCursor(Cursor.DEFAULT);
		plan2DController.draw();
	}

}
