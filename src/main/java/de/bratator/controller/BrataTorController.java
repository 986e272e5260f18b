/*
 * Connects the sub-controllers that FXMLLoader injects for the main window, and gives the rest of
 * the program a status line and the system clipboard. FXMLLoader injects every nested controller
 * and then calls initialize. initialize sets which views are visible at the start and gives each
 * sub-controller references to the peers it uses, including this object. setMainApp passes one
 * main-app reference on to all thirteen sub-controllers, so it only works once injection has
 * finished. Getters expose five of the sub-controllers.
 */
package de.bratator.controller;

import de.bratator.BrataTor;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * Haupt-Klasse Verwaltung des Hauptes laden der einzelnen Bereiche.
 * 
 */
public class BrataTorController {

	/** Variablen Deklaration Mainapp und Controller*/
	private BrataTor mainApp;

	/**
	 * For a nested fx:include, FXMLLoader injects its controller into the field named after the
	 * fx:id with "Controller" appended, so renaming either side leaves the field null and
	 * initialize throws a NullPointerException.
	 */
	@FXML // fx:id="cavedatatable"
	private CaveDataTableController cavedatatableController; // Value injected by FXMLLoader

	@FXML // fx:id="plan2D"
	private Plan2DController plan2DController; // Value injected by FXMLLoader

	@FXML // fx:id="plan3D"
	private Plan3DController plan3DController;
	
	@FXML // fx:id="planopenTopo"
	private PlanOpenTopoController planopenTopoController; // Value injected by FXMLLoader
	
	@FXML // fx:id="planmap"
	private PlanMapController planmapController; // Value injected by FXMLLoader

	/**
	 * In initialize the ribbon receives a reference to every other sub-controller and to this
	 * object.
	 */
	@FXML // fx:id="ribbon"
	private RibbonController ribbonController; 
	
	@FXML // fx:id="cavesheet"
	private CaveSheetController cavesheetController; // Value injected by FXMLLoader

	@FXML // fx:id="cavelist"
	private CaveListController  cavelistController; // Value injected by FXMLLoader
	
	@FXML // fx:id="cavedata"
	private CaveDataController cavedataController;  // Value injected by FXMLLoader
  
	@FXML // fx:id="element"
	private ElementController elementController;  // Value injected by FXMLLoader
	
	@FXML // fx:id="drawing"
	private DrawingController drawingController;  // Value injected by FXMLLoader

	@FXML // fx:id="setup"
	private SetupController setupController;  // Value injected by FXMLLoader
	
	@FXML // fx:id="statistik"
	private StatistikController statistikController;  // Value injected by FXMLLoader

	/**
	 * Injected by fx:id and written only through setStatus.
	 */
	@FXML // fx:id="status"
	private Label status;

    /**
     * FXMLLoader calls this no-argument constructor before it injects any field, so no setup may
     * happen here.
     */
    public BrataTorController() {
    }
    
    /**
     * Initalisieren der Controller Klassen.
     */
    @FXML
    private void initialize() {
    	// Of the views switched here, only the data table starts visible; cave sheet, cave list,
    	// ribbon, setup and statistics keep the state the FXML gives them.
    	cavedatatableController.setVisible(true);
    	cavedataController.setVisible(false);
    	elementController.setVisible(false);
    	drawingController.setVisible(false);
    	plan2DController.setVisible(false);
    	plan3DController.setVisible(false);
    	planopenTopoController.setVisible(false);
    	planmapController.setVisible(false);
    	
    	// The references are set here, not in the constructor, because the injected fields are
    	// only non-null once initialize runs; any new dependency between sub-controllers needs a
    	// matching setter call in this block.
    	ribbonController.setBrataTorController(this);
    	ribbonController.setCaveDataTableController(cavedatatableController);
    	ribbonController.setCaveDataController(cavedataController);
    	ribbonController.setElementController(elementController);
    	ribbonController.setDarwingController(drawingController);
    	ribbonController.setCaveSheetController(cavesheetController);
    	ribbonController.setCaveListController(cavelistController);
    	ribbonController.setPlan2DController(plan2DController);
    	ribbonController.setPlan3DController(plan3DController);
    	ribbonController.setPlanOpenTopoController(planopenTopoController);
    	ribbonController.setPlanMapController(planmapController);
    	ribbonController.setSetupController(setupController);
    	ribbonController.setStatistikController(statistikController);
    	
    	// The sheet list gets a reference back to this controller, whose public setStatus and
    	// setClipboard it can then call.
    	cavesheetController.setCaveListController(cavelistController);
    	cavesheetController.setCaveDataTableController(cavedatatableController);
    	cavesheetController.setCaveDataController(cavedataController);
    	cavesheetController.setBrataTorController(this);
    	cavesheetController.setRibbonController(ribbonController);
    	cavesheetController.setDrawingController(drawingController);
    	
    	cavelistController.setCaveSheetController(cavesheetController);
    	cavelistController.setCaveDataTableController(cavedatatableController);
    	cavelistController.setCaveDataController(cavedataController);
    	cavelistController.setElementController(elementController);
    	cavelistController.setDarwingController(drawingController);
    	cavelistController.setBrataTorController(this);
    	cavelistController.setPlan2DController(plan2DController);
    	cavelistController.setPlan3DController(plan3DController);
    	cavelistController.setPlanOpenTopoController(planopenTopoController);
    	cavelistController.setPlanMapController(planmapController);
    	cavelistController.setRibbonController(ribbonController);
    	
    	// Apart from the ribbon, the cave data view is the only controller given the setup
    	// controller.
    	cavedataController.setCaveListController(cavelistController);
    	cavedataController.setCaveDataTableController(cavedatatableController);
    	cavedataController.setSetupController(setupController);
    	
    	cavedatatableController.setBrataTorController(this);
    	cavedatatableController.setCaveListController(cavelistController);
    	cavedatatableController.setRibbonController(ribbonController);
    	
    	drawingController.setBrataTorController(this);
    	drawingController.setPlan2DController(plan2DController);
    	drawingController.setCaveListController(cavelistController);
    	drawingController.setRibbonController(ribbonController);
    	
    	elementController.setDarwingController(drawingController);
    	elementController.setCaveListController(cavelistController);
    	
    	planmapController.setCaveListController(cavelistController);
    	planmapController.setCaveDataController(cavedataController);
    	
    	planopenTopoController.setCaveListController(cavelistController);
    	planopenTopoController.setCaveDataController(cavedataController);
    	planopenTopoController.setRibbonController(ribbonController);
    	planopenTopoController.setBrataTorController(this);
    	
    	plan2DController.setCaveListController(cavelistController);
    	plan2DController.setCaveSheetController(cavesheetController);
    	plan2DController.setDarwingController(drawingController);
    	plan2DController.setBrataTorController(this);
    	plan2DController.setRibbonController(ribbonController);
    	plan2DController.setCaveDataTableController(cavedatatableController);
    	plan2DController.setElementController(elementController);
    	
    	plan3DController.setCaveListController(cavelistController);
    	plan3DController.setBrataTorController(this);
    	plan3DController.setRibbonController(ribbonController);
    	plan3DController.setCaveDataTableController(cavedatatableController);

    	setupController.setBrataTorController(this);
    	setupController.setCaveListController(cavelistController);
    	setupController.setRibbonController(ribbonController);
    	
    	// Statistics receives only the ribbon and no other peer.
    	statistikController.setRibbonController(ribbonController);
    }

    /**
     * Setzte Eine Referenz auf das Hauptprogramm für den Controller
     * 
     * @param mainApp 
     */
	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;
		// Must run after FXML loading, because each of these thirteen calls uses an injected field
		// and would throw a NullPointerException before injection.
		cavesheetController.setMainApp(mainApp);
		cavelistController.setMainApp(mainApp);
		cavedatatableController.setMainApp(mainApp);
		ribbonController.setMainApp(mainApp);
		cavedataController.setMainApp(mainApp);
		drawingController.setMainApp(mainApp);
		elementController.setMainApp(mainApp);
		plan2DController.setMainApp(mainApp);
		plan3DController.setMainApp(mainApp);
		planopenTopoController.setMainApp(mainApp);
		planmapController.setMainApp(mainApp);
		setupController.setMainApp(mainApp);
		statistikController.setMainApp(mainApp);
	}
	
	/**
	 * Methode um Text in Status Zeile zu schreiben.
	 * @param status String der eingesetz wird.
	 */
	public void setStatus(String status) {
		// Each call overwrites the previous message; no history is kept.
		this.status.setText(status);
	}
	
	/**
	 * Methode um Text in die Zwischenablage zu schreiben.
	 * @param status String der eingesetz wird.
	 */
	public void setClipboard(String status) {
		// The system clipboard may only be used on the JavaFX application thread.
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();
		content.putString(status);
		// setContent replaces everything on the clipboard with this single plain-text entry.
		clipboard.setContent(content);
	}
	
	/** Getter Klasse für Controller */
	public RibbonController getRibbonController() {
		// Getters return the injected instances themselves, so callers act on the live views; only
		// these five are exposed.
		return ribbonController;
	}
	public CaveDataTableController getCavedatatableController() {
		return cavedatatableController;
	}
	public CaveSheetController getCavesheetController() {
		return cavesheetController;
	}
	public CaveListController getCavelistController() {
		return cavelistController;
	}
	public DrawingController getDrawingController() {
		return drawingController;
	}
	
}
