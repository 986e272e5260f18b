/*
 * Shows cave survey data in a JavaFX pane, either as a 3D scene of triangle meshes under a canvas
 * overlay or, for the ANIMATION display type, as projected lines drawn on a canvas, and can draw
 * the same line view into a separate canvas for printing. load3DLines builds the materials,
 * camera, sub-scene and canvas from the data passed to it. It then starts a timer thread that
 * sleeps anim.time milliseconds and posts each frame to the FX thread with Platform.runLater,
 * where the scene or canvas is rebuilt from anim.viewpos. The mouse, scroll, touch, gesture and
 * key handlers mostly change anim.viewpos (azimuth, tilt, distance, centre) or the keyframe list
 * and set anim.modus, so their effect appears on the next tick. Context-menu items store their
 * action under the preference key "grafikContextMenu", and runContextMenu reads it to decide what
 * to do with the picked line.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Animation;
import de.bratator.animation.Matrix;
import de.bratator.animation.Position;
import de.bratator.bundles.Messages;
import de.bratator.enums.AnimationModus;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.GrafikContextMenu;
import de.bratator.enums.Huf6henBezug;
import de.bratator.enums.KeyModusTypes;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.LayoutLineColors;
import de.bratator.model.Ansicht;
import de.bratator.model.Contour;
import de.bratator.model.Farben;
import de.bratator.model.Huf6hle;
import de.bratator.model.Koordinaten;
import de.bratator.model.Linie;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.view.AlertDialog;

import java.io.File;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.RotateEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

/**
 * Fields are written both by the FX event handlers and by the per-frame runLater callback, so both
 * run on the FX thread. The timer thread started in load3DLines only reads anim.isAnimation() and
 * anim.time. The setter methods at the end must have been called before load3DLines or any input
 * event, because the handlers use mainApp, ansicht and the other controllers without null checks.
 */
public class Plan3DController {

	/**
	 * The preference node carries the chosen context-menu action from the menu item handlers to
	 * runContextMenu under the key "grafikContextMenu". initialize overwrites it with INFORMATION,
	 * so a primary click shows line information until another menu item is chosen.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	
	// Reference to the main application.
	private BrataTor mainApp;
	// Reference to the ansicht.
    private Ansicht ansicht = null;
	// Animation erzeugen
    private Animation anim = new Animation();
	// x,y-Koordinaten der Maus beim Drücken der Maustaste
	private double startX, startY, zoomX, zoomY;
	// x,y-Koordinaten für Kontextmenü
	private double contextX, contextY;
	// Linie unter Cursor, Messlinie
	private Linie linieCursor = null, linieMess = null, linieAbstand = null; 
	// Tastaturmodus
	private KeyModusTypes keyModus = KeyModusTypes.NONE;
	// 2D-Grafik
	private Canvas canvas = null;
	// 2D-Grafik
	private GraphicsContext gc = null;
	// Übergebene Daten für Animation
  	private ObservableList<Linie> caveData = null;
	// Datenlinien für Rahmen
	private ObservableList<Linie> caveFrame;
	// Datenlinien für Koordinatengitter
	private ObservableList<Linie> caveGrid;
	// Materialfarben
    private PhongMaterial[] color = new PhongMaterial[40];
    // Texturen für Höhlen
    private PhongMaterial texture = new PhongMaterial();
    // Rahmenmaterial für Höhlen
    private PhongMaterial frame = new PhongMaterial();
    // Grau-Material für Höhlen
    private PhongMaterial gray = new PhongMaterial();
    // Tiefenbasiertes Material für Höhlen
    private PhongMaterial tiefe = new PhongMaterial();
	// Hauptgruppe für Animation
	private Group root = null;
	// Container für 3D-Grafik
	private SubScene subScene = null;
	// Kamera für 3D-Grafik
	private PerspectiveCamera camera = null;
	// Referenz auf den HöhlenlistenController.
    private CaveListController cavelistController;
  	// Referenz auf den BrataTorController.
    private BrataTorController bratatorController;
    // Referenz auf den HöhlendatenController.
    private CaveDataTableController cavedatatableController;
    // Referenz auf den RibbonController.
    private RibbonController ribbonController;
 
    // Kontextmenü
    final ContextMenu contextMenuGrafik = new ContextMenu();

	/**
	 * When false, the next animation tick skips writing the azimuth and tilt into the status bar
	 * and then sets it true again. draw() and load3DLines clear it, so a message that
	 * runContextMenu has just written survives at least one frame.
	 */
	private boolean status;
	
	// False = Mausgesteuert
	private boolean touch = false;
	
	// Zoom-Geste aktiv
	private boolean zoom = false;

	// Beginn der Zoom-Geste
	private boolean start = false;

	// Ende der Zoom-Geste
	private boolean finish = false;

	// Text-Feld in 3D-Ansicht zur Linienüberschrift
	TextField bezeichnungField = new TextField();

	// Linie zur Bearbeitung mit Titelfeld
	Linie bezeichnungLinie = null;

	/**
	 * The outer VBox. Its width and height are used as the drawing size everywhere (canvas size,
	 * centre offsets, zoom scaling), and its style string sets the background colour.
	 */
	@FXML
	private VBox plan3DView;

	/**
	 * The pane that holds the sub-scene, the canvas and the label text field and that gets
	 * keyboard focus. Its size listeners resize the canvas and sub-scene, and it is cleared and
	 * refilled on every load.
	 */
	@FXML
    private Pane plan3D;
		
	/**
	 * The constructor.
	 * The constructor is called before the initialize() method.
	 */
	public Plan3DController() {
		// No setup happens here; the FXML fields are injected only after construction, so all work
		// that touches plan3D or plan3DView is in initialize.
		super();
	}

	/**
	 * Initializes the controller class. This method is automatically called
	 * after the fxml file has been loaded.
	 */
	@FXML
	private void initialize() {
		// Hintergrundfarbe setzen bevor erster Plan gezeichnet wird
		plan3DView.setStyle("-fx-background-color: #f4f4f4;");
		// Animation beenden
		anim.Stop();
		// Größe der Grafik aktualisieren, falls Grafik geändert wurde
        plan3D.widthProperty().addListener(new ChangeListener<Number>(){
            @Override 
            public void changed(ObservableValue <? extends Number > observableValue, Number oldSceneWidth, Number newSceneWidth) {
            	// A resize while in still-image mode (MAUS) switches to MOVE so the next tick
            	// redraws at the new size. The new size is taken from plan3DView rather than from
            	// the listened pane's value.
            	if(anim.modus == AnimationModus.MAUS)
            		anim.modus = AnimationModus.MOVE;
            	// canvas and subScene are created only by load3DLines, so a resize before the
            	// first load has nothing to adjust.
            	if(canvas != null)
            		canvas.setWidth(plan3DView.getWidth());
            	if(subScene != null)
            		subScene.setWidth(plan3DView.getWidth());
            }
		});
        // Same as the width listener, for the height: leave MAUS for MOVE and follow plan3DView's
        // height.
        plan3D.heightProperty().addListener(new ChangeListener<Number>(){
            @Override 
            public void changed(ObservableValue <? extends Number > observableValue, Number oldSceneHeight, Number newSceneHeight) {
            	if(anim.modus == AnimationModus.MAUS)
            		anim.modus = AnimationModus.MOVE;
            	if(canvas != null)
            		canvas.setHeight(plan3DView.getHeight());
            	if(subScene != null)
            		subScene.setHeight(plan3DView.getHeight());
            }
		});
        
		// Bei Start Kontextmenü auf Information setzen
		prefs.put("grafikContextMenu", GrafikContextMenu.INFORMATION.toString());
		// Kontextmenü generieren
		MenuItem itemInfo = new MenuItem(Messages.getString("Plan3DController.Information"));
		itemInfo.setGraphic(new ImageView(
				new Image("/de/bratator/images/message.png", 16, 16, true, true)));
		// Each item handler follows the same pattern: store its action in the preferences, then
		// run runContextMenu at once. The run acts on the point recorded by the last mouse press
		// (startX/startY or contextX/contextY), which is where the secondary click that opened the
		// menu happened.
		itemInfo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.INFORMATION.toString());
            	runContextMenu();
            }
		});
		MenuItem itemDaten = new MenuItem(Messages.getString("Plan3DController.Datensatz"));
		itemDaten.setGraphic(new ImageView(
				new Image("/de/bratator/images/magnifying_glass.png", 16, 16, true, true)));
		itemDaten.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.DATENSATZ.toString());
            	runContextMenu();
            }
		});
		MenuItem itemBezeichnung = new MenuItem(Messages.getString("Plan3DController.Bezeichnung"));
		itemBezeichnung.setGraphic(new ImageView(
				new Image("/de/bratator/images/symbol_letter.png", 16, 16, true, true)));
		itemBezeichnung.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.BEZEICHNUNG.toString());
            	runContextMenu();
            }
		});
		MenuItem itemKoordinaten = new MenuItem(Messages.getString("Plan3DController.Koordinaten"));
		itemKoordinaten.setGraphic(new ImageView(
				new Image("/de/bratator/images/location_pin.png", 16, 16, true, true)));
		itemKoordinaten.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.KOORDINATEN.toString());
            	runContextMenu();
            }
		});
		MenuItem itemZentrieren = new MenuItem(Messages.getString("Plan3DController.Zentrieren"));
		itemZentrieren.setGraphic(new ImageView(
				new Image("/de/bratator/images/reticle.png", 16, 16, true, true)));
		itemZentrieren.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.ZENTRIEREN.toString());
            	runContextMenu();
            }
		});
		MenuItem itemAbstand = new MenuItem(Messages.getString("Plan3DController.Abstandsmessung"));
		itemAbstand.setGraphic(new ImageView(
				new Image("/de/bratator/images/tape_measure.png", 16, 16, true, true)));
		itemAbstand.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.ABSTAND.toString());
        		// Choosing distance measurement resets the start point, so the next picked line
        		// becomes a new start rather than an end point of an older measurement.
        		linieAbstand = null;
            	bratatorController.setStatus("");
            	runContextMenu();
            }
		});
		MenuItem itemRichtung = new MenuItem(Messages.getString("Plan2DController.Richtung"));
		itemRichtung.setGraphic(new ImageView(
				new Image("/de/bratator/images/signpost2.png", 16, 16, true, true)));
		itemRichtung.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.RICHTUNG.toString());
        		// Switching to direction mode also drops any pending distance start point and
        		// clears the status text.
        		linieAbstand = null;
            	bratatorController.setStatus("");
            	runContextMenu();
            }
		});
		MenuItem itemÜbersicht = new MenuItem(Messages.getString("Plan3DController.Übersicht"));
		itemÜbersicht.setGraphic(new ImageView(
				new Image("/de/bratator/images/view_1_1.png", 16, 16, true, true)));
		itemÜbersicht.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
           		// The overview view change counts as an unsaved change of the model before the
           		// view is recentred.
           		mainApp.getDataModel().setSaved(false);
            	animationÜbersicht();
            }
		});
		MenuItem item360 = new MenuItem("360°");
		item360.setGraphic(new ImageView(
				new Image("/de/bratator/images/arrow_circle.png", 16, 16, true, true)));
		item360.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	// The 360° entry does not act here; it is handed to the ribbon controller, the
            	// same path as the ribbon button.
            	ribbonController.handleAnim_360();
            }
		});
		SeparatorMenuItem separator = new SeparatorMenuItem();
        // The order of addAll is the order shown: point actions first, then after the separator
        // the two whole-view actions.
        contextMenuGrafik.getItems().addAll(itemInfo, 
        		itemDaten,
        		itemBezeichnung, 
        		itemKoordinaten, 
        		itemAbstand, 
        		itemZentrieren, 
        		itemRichtung, 
        		separator,
        		itemÜbersicht, 
        		item360);
        // Focus auf 3D-Grafik setzen, wenn Text-Feld Fokus verliert
   		bezeichnungField.focusedProperty().addListener(new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable,
                        Boolean oldValue, Boolean newValue)
                {
                    // Only focus loss (newValue false) commits: the edited text goes into
                    // bezeichnungLinie when one is set, the field is hidden and the caves are
                    // redrawn. Enter triggers this by moving focus to plan3D. Escape first
                    // restores the old text and clears bezeichnungLinie, so its focus change
                    // commits nothing.
                    if (!newValue) {
                   		mainApp.getDataModel().setSaved(false);
                    	if(bezeichnungLinie != null)
                    		bezeichnungLinie.setBezeichnung(bezeichnungField.getText());
                    	bezeichnungField.setVisible(false);
                    	anim.modus = AnimationModus.MOVE;
                    	cavelistController.drawCaves();
                    }                    
                }
      	});

	}

	/**
	 * Zeigt Kontextmenü für 3D-Grafik
	 */
    private void runContextMenu(){
    	// The picked line is looked up in one of two ways. In ANIMATION display the canvas lines
    	// are searched with the local press position startX/startY and the view size. Otherwise
    	// the volumes are searched with the screen position contextX/contextY, which matches the
    	// screen-space centres that the frame loop stores in each volume line's PunktDC.
    	Linie linie = null;
		// Grafik-Kontextmenü abfragen
		String grafikContextMenu = prefs.get("grafikContextMenu", "");
		// Linie oder Höhle in DataModel suchen
		if(ansicht.getDisplayType() == DisplayTypes.ANIMATION)
			linie = ansicht.searchLine(caveData, startX, startY, plan3DView.getWidth(), plan3DView.getHeight(), mainApp.getDataModel().getRibbon());
		else
			linie = ansicht.searchVolume(caveData,contextX,contextY);
		// Cursorposition setzen und Zeichnen
		if(grafikContextMenu.equals(GrafikContextMenu.BEZEICHNUNG.toString())){
			// For labels the cursor and measure markers are removed and the picked line is
			// selected in the data table. The redraw happens on the next tick through draw().
			linieCursor = null;
			linieMess = null;
			cavedatatableController.searchLine(linie);
			draw();
		}
		else if(grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString()) && linieAbstand != null) {
			// Wenn Kontextmenü auf Abstandsmessung geändert wird, Messabstand berechnen
			if(linieAbstand == null || linie == null)
			{
				// Reached only when a distance start point already exists. With no line under the
				// pointer both markers are cleared. With a line, it becomes linieMess, the second
				// marker that drawCursor shows next to the cursor line.
				linieCursor = null;
				linieMess = null;
				draw();
			}
			else if(grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString()) && linieAbstand != null)
			{
				linieMess = linie;
				draw();
			}
		}
		else {
			// Every other action, and distance mode before a start point exists, moves the cursor
			// marker to the picked line or removes it when nothing was hit. The line is also
			// selected in the data table.
			linieCursor = linie;
			linieMess = null;
			cavedatatableController.searchLine(linie);
			draw();
		}
		// The action-specific work below runs only when a line was hit. A miss falls to the final
		// else, which clears the measurement and the status text.
		if(linie != null) {
			if(grafikContextMenu.equals(GrafikContextMenu.DATENSATZ.toString()))
			{
	   			// The data-record action only opens the data view. Selecting the line in the table
	   			// has already happened above.
	   			ribbonController.handleView_Daten();
			}
			// Wenn Kontextmenü auf Information gesetzt, Informationstext ausgeben
			else if(grafikContextMenu.equals(GrafikContextMenu.INFORMATION.toString()))
			{
				// The height label depends on the height reference: depth by default, altitude
				// when the ribbon uses SEEHÖHE. The printed value is the line's z plus its cave's
				// z offset.
				String höhenbezug = Messages.getString("Plan3DController.Tiefe");
				if(mainApp.getDataModel().getRibbon().getHöhenBezug() == Huf6henBezug.SEEHÖHE)
					höhenbezug = Messages.getString("Plan3DController.Höhe");
				// Azimuth is converted from radians and wrapped into [0,360): −π/2 gives −90 + 360
				// = 270°. Tilt is converted without wrapping. The Ausgleich factor is printed as a
				// percent and as factor × Länge, e.g. 0.015 and 20 m give "1.5 % (0.30 m)".
				bratatorController.setStatus(linie.getCave().getTitel() + ", " + Messages.getString("Plan3DController.Punkt") + ": " + linie.getNummer() + ", " + höhenbezug + ": " + String.format("%.2f", (linie.getZ() + linie.getCave().getKoor().z)) + " m, " +
					Messages.getString("Plan3DController.BerechneteLänge") + ": " + String.format("%.2f", linie.getLinieLänge()) + " m, " + 
					Messages.getString("Plan3DController.BerechneterAzimut") + ": " + String.format("%.2f", ((linie.getLinieAzimutOrig() / Math.PI * 180.0 +360.0) %360.0)) + "°, " + 
					Messages.getString("Plan3DController.BerechneterNeigung") + ": " + String.format("%.2f", (linie.getLinieNeigungOrig() / Math.PI * 180.0)) + "°, " + 
					Messages.getString("Plan3DController.Ausgleich") + ": " + String.format("%.1f", linie.getAusgleich() * 100.0) + " % (" + String.format("%.2f", linie.getAusgleich() * linie.getLänge()) + " m)");
			}
			else if(grafikContextMenu.equals(GrafikContextMenu.BEZEICHNUNG.toString()))
			{
				bezeichnungField.setText(linie.getBezeichnung());
				Text text = new Text(linie.getBezeichnung());
				// The field is sized to the current label: rendered text width plus 40 px, at
				// least 100 px. A 150 px wide label gives 190 px.
				double len = Math.max(100.0, text.getLayoutBounds().getWidth() + 40.0);
		   		bezeichnungField.setPrefWidth(len);
		   		// PunktDC is read as an offset from the view centre with y pointing up, hence
		   		// minus for y. The extra −24 px places the field above the point, e.g. width 800
		   		// and x 50 give a translateX of 449. The field is only added to the pane in the
		   		// ANIMATION branch of load3DLines.
		   		bezeichnungField.setTranslateX(plan3DView.getWidth() / 2.0 + linie.getPunktDC().x - 1.0);
		   		bezeichnungField.setTranslateY(plan3DView.getHeight() / 2.0 - linie.getPunktDC().y - 24.0);
		   		bezeichnungField.setVisible(true);
		   		// Focus must move into the field so that the focus listener from initialize can
		   		// later commit the text when focus leaves it.
		   		bezeichnungField.requestFocus();
		   		bezeichnungLinie = linie;
			}
			else if(grafikContextMenu.equals(GrafikContextMenu.KOORDINATEN.toString()))
			{
				// The coordinates are passed to the cave list clipboard even when null, which
				// clears any earlier value there.
				Koordinaten koor = cavedatatableController.getLocation(linie);
				cavelistController.setClipboardKoor(koor);
				// Wenn Kontextmenü auf Koordinaten geändert wird, Koordinaten in Eingabeleiste ausgeben
				if(koor != null)
				{
					// The same status text also goes to the main controller's clipboard before the
					// surface part is appended.
					String status = Messages.getString("Plan3DController.Breite") + ": " + String.format("%.7f", koor.getLat()) + "°, " + Messages.getString("Plan3DController.Länge") + ": " +  String.format("%.7f", koor.getLon()) + "°, " + Messages.getString("Plan3DController.Höhe") + ": " + String.format("%.2f", koor.getAlt()) + " m";
					bratatorController.setClipboard(status);
					// The elevation value is requested for every pick. The surface line is added
					// only if both it and the cave's own DEM value are above zero.
					double dem = linie.getCave().getElevationService(koor.getLat(), koor.getLon());
					if(linie.getCave().getDem() > 0 && dem > 0)
					{
						// The surface value is dem − caveDem − alt + caveAlt. For example dem 812,
						// caveDem 800, alt 780 and caveAlt 790 give 812 − 800 − 780 + 790 = 22 m.
						double oberfläche = dem - linie.getCave().getDem() - koor.getAlt() + linie.getCave().getAlt();
						status = status + ", " + Messages.getString("Plan3DController.Oberfläche") + ": " + String.format("%.2f", oberfläche) + " m";
					}
					bratatorController.setStatus(status);
				}
			}
			else if(grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString()))
			{
				// Wenn Kontextmenü auf Abstandsmessung geändert wird, Messabstand berechnen
				if(linieAbstand == null)
				{
					// The first pick in distance mode only stores the start point and shows its
					// number. Later picks keep this start, so each further click measures from the
					// same point.
					linieAbstand = linie;
					bratatorController.setStatus(Messages.getString("Plan3DController.Startpunkt") + ": " + linieAbstand.getNummer());
				}
				else
				{
					String weg = "";
					// The path length along the survey is appended only when calcWeg reports
					// success; otherwise only straight-line values are shown.
					if(mainApp.getDataModel().calcWeg(linieAbstand, linie))
						weg = ", " + Messages.getString("Plan3DController.Weg") + ": " + String.format("%.2f", mainApp.getDataModel().getWeg()) + " m";
					// All three values use absolute positions (line x/y/z plus the cave's offset).
					// Start (0,0,0) and end (3,4,−12) give a distance of √(9+16+144) = 13.00 m,
					// horizontal 5.00 m and vertical −12.00 m; the vertical value keeps its sign.
					bratatorController.setStatus(Messages.getString("Plan3DController.Startpunkt") + ": " + linieAbstand.getNummer() + ", " + Messages.getString("Plan3DController.Endpunkt") + ": " + linie.getNummer() + ", " + 
							Messages.getString("Plan3DController.Abstand") + ": " + String.format("%.2f", Math.sqrt( Math.pow(linie.getX() + linie.getCave().getKoor().x - linieAbstand.getX() - linieAbstand.getCave().getKoor().x, 2) + Math.pow(linie.getY() + linie.getCave().getKoor().y - linieAbstand.getY() - linieAbstand.getCave().getKoor().y, 2) + Math.pow(linie.getZ() + linie.getCave().getKoor().z - linieAbstand.getZ() - linieAbstand.getCave().getKoor().z, 2))) + " m" + ", " + 
							Messages.getString("Plan3DController.Horizontal") + ": " + String.format("%.2f", Math.sqrt( Math.pow(linie.getX() + linie.getCave().getKoor().x - linieAbstand.getX() - linieAbstand.getCave().getKoor().x, 2) + Math.pow(linie.getY() + linie.getCave().getKoor().y - linieAbstand.getY() - linieAbstand.getCave().getKoor().y, 2))) + " m" + ", " + 
							Messages.getString("Plan3DController.Vertikal") + ": " + String.format("%.2f", linie.getZ() + linie.getCave().getKoor().z - linieAbstand.getZ() - linieAbstand.getCave().getKoor().z) + " m" + weg);    
				}
			}
			else if(grafikContextMenu.equals(GrafikContextMenu.ZENTRIEREN.toString()))
			{
	            // Ansicht auf den Punkt zentrieren
	            anim.viewpos.Set(linie.getPunkt3D().Add(linie.getCave().getKoor()));
	            // The view centre becomes the absolute 3D position of the point, and MOVE makes
	            // the next tick redraw around it.
	            anim.modus = AnimationModus.MOVE;
			}
			else if(grafikContextMenu.equals(GrafikContextMenu.RICHTUNG.toString()))
			{
				// Linie drehen
				if(linie.getCave() != null && !linie.getPunkt().isEmpty())
				{
					// Flipping the sign of the direction reverses the picked line. It needs a cave
					// and a non-empty point, so a line without a point is left alone.
					linie.setRichtung(-linie.getRichtung());
	        		mainApp.getDataModel().setFilteredCalcCaveData(linie.getCave());
					// The loop reads getFilteredCalcData after setFilteredCalcCaveData has been
					// given this cave. It reverses every line whose reference Gang and reference
					// point match the picked line and whose own point is empty, i.e. the lines
					// branching off at that point.
					for(Linie hilfsLinie: mainApp.getDataModel().getFilteredCalcData())
					{
						// Abgehende Linien drehen
						if(linie.getGang() == hilfsLinie.getRefGang() && linie.getPunkt().equals(hilfsLinie.getRefPunkt()) && hilfsLinie.getPunkt().isEmpty())
							hilfsLinie.setRichtung(-hilfsLinie.getRichtung());
					}
		    		// After the direction changes, the cave is recalculated and all caves redrawn.
		    		// The return then skips nothing, since this is the last branch.
		    		mainApp.getDataModel().setSaved(false);
		    		mainApp.getDataModel().calcCave(linie.getCave());
		    		cavelistController.drawCaves();
		    		return;
				}
			}
		}
		else
		{
			// A miss resets the distance start and clears both status and clipboard. In coordinate
			// mode the coordinate clipboard is emptied as well.
			linieAbstand = null;
			bratatorController.setStatus("");
			bratatorController.setClipboard("");
			if(grafikContextMenu.equals(GrafikContextMenu.KOORDINATEN.toString()))
				cavelistController.setClipboardKoor(null);
		}
    }
   
    /**
     * Aktion bei Mausklick
     * @param event
     */
	@FXML
    private void handle_Mouse_Pressed(MouseEvent event) {
		// Kontextmenu schließen
		contextMenuGrafik.hide();
		// Focus auf 3D-Grafik setzen
		plan3D.requestFocus();
        // YZ-Plan-Drehung und Zoomen setzen
    	if(anim.isAnimation()) {
        	// A press during automatic playback first calls MausPositionSetzen, then leaves AUTO.
        	// Any mode except MOVE becomes the still mode MAUS.
        	if(anim.modus == AnimationModus.AUTO)
        		anim.MausPositionSetzen();
    		if(anim.modus != AnimationModus.MOVE)
    			anim.modus = AnimationModus.MAUS;
    		// Local coordinates are the drag origin for rotation and panning. Screen coordinates
    		// are kept so the release can tell a click from a drag and so the context menu opens
    		// where the press happened.
    		startX = event.getX();
    		startY = event.getY();
    		contextX = event.getScreenX();
    		contextY = event.getScreenY();
        	// pitch is zeroed so a value left by an earlier drag is not taken up by the release
        	// handlers; only a following drag sets it again.
        	anim.pitch = 0;
    	}
 	}
    
   /**
     * Aktion bei Loslassen
     * @param event
     */
	@FXML
    private void handle_Mouse_Released(MouseEvent event) {
		// Kontextmenu schließen
		contextMenuGrafik.hide();
	   	// A click means release at exactly the press's screen pixel, so a one-pixel movement
	   	// already counts as a drag. The secondary button opens the menu and the primary button
	   	// runs the stored action.
	   	if(contextX == event.getScreenX() && contextY == event.getScreenY())
		{
	    	if (event.getButton() == MouseButton.SECONDARY) {
	    		contextMenuGrafik.show(plan3D, contextX, contextY);
	    	}
	    	else if (event.getButton() == MouseButton.PRIMARY) {
	    		runContextMenu();
	    	}
		}
        else if(anim.isAnimation()) {
    		// After a real drag, MOVE becomes PITCH, which hands the last drag speed stored in
    		// anim.pitch to the animation.
    		if(anim.modus == AnimationModus.MOVE)
    			anim.modus = AnimationModus.PITCH;
        }
	}

	/**
	 * Aktion bei Bewegen
	 * @param event
	 */
	@FXML
    private void handle_Mouse_Dragged(MouseEvent event) {
		// The first drag after a pinch gesture ends only resets the drag origin, so the jump from
		// the gesture's position causes no rotation or panning.
		if(finish) {
    		startX = event.getX();
    		startY = event.getY();
    		finish = false;
    		return;
		}
		// Drag events during a pinch gesture are ignored; handle_Zoom moves the view then.
		if(zoom)
			return;
		// 3D-Drehung oder Zoom
		if(anim.isAnimation()) {
	   		mainApp.getDataModel().setSaved(false);
	    	double x = event.getX();
	    	double y = event.getY();
	    	// delta is the model distance per pixel: max(d/5, d+Abstand)/zoom/height × 115. With d
	    	// 100, Abstand −50, zoom 1 and height 575 this is 50/575 × 115 = 10. The d/5 floor
	    	// keeps panning from stopping when Abstand brings the camera close.
	    	double delta = Math.max(ansicht.getDiameter()/5.0,ansicht.getDiameter()+anim.viewpos.Abstand) / anim.zoom / plan3DView.getHeight()*115.0;
	    	if (event.getButton() == MouseButton.PRIMARY) {
        		// With the primary button one pixel is one degree. Tilt is clamped to ±90 and
        		// azimuth wrapped into [0,360), e.g. 350 + 20 → 370 → 10.
        		anim.viewpos.Azimut = anim.viewpos.Azimut + (x - startX);
        		anim.viewpos.Neigung = anim.viewpos.Neigung - (y - startY);
        		if(anim.viewpos.Neigung > 90.0)
        			anim.viewpos.Neigung = 90.0;
           		if(anim.viewpos.Neigung < - 90.0)
        			anim.viewpos.Neigung = -90.0;
        		while(anim.viewpos.Azimut < 0.0)
        			anim.viewpos.Azimut = anim.viewpos.Azimut + 360.0;
        		while(anim.viewpos.Azimut >= 360.0)
        			anim.viewpos.Azimut = anim.viewpos.Azimut - 360.0;
	    	}
	    	else if (event.getButton() == MouseButton.SECONDARY) {
	    		// The secondary button pans the centre in the screen plane. Horizontal movement
	    		// goes along (−cos az, sin az). Vertical movement is split into a z part by
	    		// cos(tilt) and a horizontal part by sin(tilt). At azimuth 0 and tilt 0, dx moves
	    		// x by −delta·dx and dy moves z by +delta·dy.
	    		double neig = anim.viewpos.Neigung * Math.PI / 180.0;
	    		double azim = anim.viewpos.Azimut * Math.PI / 180.0;
	        	anim.viewpos.Zentrum.x -= delta * (x - startX) * Math.cos(azim);
	        	anim.viewpos.Zentrum.y += delta * (x - startX) * Math.sin(azim);
	        	anim.viewpos.Zentrum.z += delta * (y - startY) * Math.cos(neig);
	        	double horiz = delta * (y - startY) * Math.sin(neig);
	        	anim.viewpos.Zentrum.x -= horiz * Math.sin(azim);
	        	anim.viewpos.Zentrum.y -= horiz * Math.cos(azim);
	    	}
	        else if (event.getButton() == MouseButton.MIDDLE) {
	    		// The middle button changes only the camera distance, downward movement moving the
	    		// camera away.
	    		anim.viewpos.Abstand += delta * (y - startY);
	        }
	        // The spin speed for PITCH is 100 × dx / frames, truncated. dx 6 with 250 frames gives
	        // 2, and any dx below 2.5 px gives 0, so a slow release does not set it spinning.
	        anim.pitch = (int) (100.0*(x - startX) / anim.frames);
        	// The origin moves with every event, so each delta is the step since the previous
        	// event, not since the press.
        	startX = x;
        	startY = y;
    		anim.modus = AnimationModus.MOVE;
		}
	}

    /**
     * Aktion bei Mausrad
     * @param event
     */
    @FXML
    private void handle_Scroll(ScrollEvent event) {
    	// Once a touch press has been seen, scroll events are ignored until load3DLines resets the
    	// flag.
    	if(touch)
    		return;
		// Kontextmenu schließen
		contextMenuGrafik.hide();
		// Focus auf 3D-Grafik setzen
		plan3D.requestFocus();
        // Zoomen
        if(anim.isAnimation()) {
			mainApp.getDataModel().setSaved(false);
        	if(anim.modus == AnimationModus.AUTO)
        		anim.MausPositionSetzen();
        	anim.modus = AnimationModus.MOVE;
    		double x = event.getX() ;
    		double y = event.getY() ;
    		// Ctrl makes wheel zoom ten times finer. Only the sign of deltaY is used, so each
    		// wheel notch has the same effect whatever its size.
    		double speed = 10.0;
    		if(keyModus == KeyModusTypes.CTRL)
    			speed = 1.0;
    		// The centre is shifted by the cursor's offset from the view centre, in the same
    		// screen-plane way as a secondary drag. The model point under the cursor therefore
    		// moves toward or away from the centre as the camera moves in or out.
    		double delta = - Math.signum(event.getDeltaY()) * Math.max(ansicht.getDiameter()/5.0,ansicht.getDiameter()+anim.viewpos.Abstand) / anim.zoom / plan3DView.getHeight() * speed;
    		// x,y - Koordinatenänderung
        	double neig = anim.viewpos.Neigung * Math.PI / 180.0;
        	double azim = anim.viewpos.Azimut * Math.PI / 180.0;
        	anim.viewpos.Zentrum.x -= delta * (x - plan3DView.getWidth() / 2.0) * Math.cos(azim);
        	anim.viewpos.Zentrum.y += delta * (x - plan3DView.getWidth() / 2.0) * Math.sin(azim);
        	anim.viewpos.Zentrum.z += delta * (y - plan3DView.getHeight() / 2.0) * Math.cos(neig);
        	double horiz = delta * (y - plan3DView.getHeight() / 2.0) * Math.sin(neig);
        	anim.viewpos.Zentrum.x -= horiz * Math.sin(azim);
        	anim.viewpos.Zentrum.y -= horiz * Math.cos(azim);
        	// delta Abstand
        	double delta_dist = Math.max(ansicht.getDiameter()/5.0,ansicht.getDiameter()+anim.viewpos.Abstand) / anim.zoom * speed;
        	anim.viewpos.Abstand -= delta_dist * Math.signum(event.getDeltaY());
        }
    }

    /**
     * Aktion bei Anfassen des Bildschirms
     * @param event
     */
	@FXML
    private void handle_Touch_Pressed(TouchEvent event) {
		// Touch mode stays on until the next load3DLines and turns off wheel zooming.
		touch = true;
	}
    
   /**
     * Aktion bei Loslassen
     * @param event
     */
	@FXML
    private void handle_Touch_Released(TouchEvent event) {
        // 3D-Drehung
        if(anim.pitch != 0) {
       		// A lifted finger continues the rotation only if the last drag left a non-zero spin
       		// speed.
       		anim.modus = AnimationModus.PITCH;
        }
	}

	/**
     * Aktion bei Anfang Fingergeste
     * @param event
     */
	@FXML
    private void handle_Zoom_Started(ZoomEvent event) {
		// start makes the first zoom event only record its position. zoom blocks drag handling
		// while the gesture lasts.
		zoom = true;
		start = true;
	}

	/**
     * Aktion bei Ende Fingergeste
     * @param event
     */
	@FXML
    private void handle_Zoom_Finished(ZoomEvent event) {
		// finish makes the next drag event only reset the drag origin.
		zoom = false;
		finish = true;
	}

	/**
     * Aktion bei Fingergeste Zoom
     * @param event
     */
	@FXML
    private void handle_Zoom(ZoomEvent event) {
		// The first event of a gesture gives the reference point for the following pan steps and
		// changes nothing yet.
		if(start) {
    		zoomX = event.getX();
    		zoomY = event.getY();
    		start = false;
    		return;
		}
        // Zoomen
        if(anim.isAnimation()) {
			mainApp.getDataModel().setSaved(false);
        	if(anim.modus == AnimationModus.AUTO)
        		anim.MausPositionSetzen();
        	anim.modus = AnimationModus.MOVE;
    		double x = event.getX() ;
    		double y = event.getY() ;
    		// x,y - Koordinatenänderung
    		double delta = Math.max(ansicht.getDiameter()/5.0,ansicht.getDiameter()+anim.viewpos.Abstand) / anim.zoom / plan3DView.getHeight() * 115.0;
        	double neig = anim.viewpos.Neigung * Math.PI / 180.0;
        	double azim = anim.viewpos.Azimut * Math.PI / 180.0;
        	anim.viewpos.Zentrum.x -= delta * (x - zoomX) * Math.cos(azim);
        	anim.viewpos.Zentrum.y += delta * (x - zoomX) * Math.sin(azim);
        	anim.viewpos.Zentrum.z += delta * (y - zoomY) * Math.cos(neig);
        	double horiz = delta * (y - zoomY) * Math.sin(neig);
        	anim.viewpos.Zentrum.x -= horiz * Math.sin(azim);
        	anim.viewpos.Zentrum.y -= horiz * Math.cos(azim);
    		delta = -(event.getZoomFactor() - 1.0) * Math.max(ansicht.getDiameter()/5.0,ansicht.getDiameter()+anim.viewpos.Abstand) / anim.zoom / plan3DView.getHeight()*150.0;
        	anim.viewpos.Zentrum.x -= delta * (x - plan3DView.getWidth() / 2.0) * Math.cos(azim);
        	anim.viewpos.Zentrum.y += delta * (x - plan3DView.getWidth() / 2.0) * Math.sin(azim);
        	anim.viewpos.Zentrum.z += delta * (y - plan3DView.getHeight() / 2.0) * Math.cos(neig);
        	horiz = delta * (y - plan3DView.getHeight() / 2.0) * Math.sin(neig);
        	anim.viewpos.Zentrum.x -= horiz * Math.sin(azim);
        	anim.viewpos.Zentrum.y -= horiz * Math.cos(azim);
        	// delta Abstand
        	double delta_dist = - Math.max(ansicht.getDiameter()/5.0,ansicht.getDiameter()+anim.viewpos.Abstand) / anim.zoom * 150.0;
	    	anim.viewpos.Abstand += delta_dist * (event.getZoomFactor() - 1.0);
        	// The reference point follows the fingers, so the next pan step is incremental.
        	zoomX = x;
        	zoomY = y;
        }
	}

	/**
     * Aktion bei Fingergeste Rotate
     * @param event
     */
	@FXML
    private void handle_Rotate(RotateEvent event) {
        // Drehen
        if(anim.isAnimation()) {
			mainApp.getDataModel().setSaved(false);
        	if(anim.modus == AnimationModus.AUTO)
        		anim.MausPositionSetzen();
        	anim.modus = AnimationModus.MOVE;
        	// The sign of the added gesture angle follows the sign of the tilt, so a view from
        	// below turns the opposite way to one from above. The result is wrapped into [0,360).
        	if(anim.viewpos.Neigung >= 0.0)
        		anim.viewpos.Azimut = anim.viewpos.Azimut + event.getAngle();
        	else
        		anim.viewpos.Azimut = anim.viewpos.Azimut - event.getAngle();
    		while(anim.viewpos.Azimut < 0.0)
    			anim.viewpos.Azimut = anim.viewpos.Azimut + 360.0;
    		while(anim.viewpos.Azimut >= 360.0)
    			anim.viewpos.Azimut = anim.viewpos.Azimut - 360.0;
        }
	}

	/**
	 * Aktion bei gedrückter Taste
	 * @param event
	 */
	@FXML
    private void handle_Key_Pressed(KeyEvent event) {
		// XY-Plan
		if(anim.isAnimation()) {
	    	// Keyboard lesen
			String key = event.getCode().getName();
			// Space and Enter toggle playback. In MAUS they start AUTO, in PITCH they stop to
			// MAUS, and in AUTO they stop to MAUS after MausPositionSetzen. In MOVE or SPRINGE
			// nothing changes and the event is not consumed. Enter first serves to close an open
			// label field.
			if (key.equals("Space") || key.equals("Enter")) {
				// Bezeichnung schließen
				if(key.equals("Enter") && bezeichnungField.isVisible())
				{
					// Focus auf 3D-Grafik setzen
					plan3D.requestFocus();
					// Moving focus to the pane triggers the text field's focus listener, which
					// stores the typed label.
					event.consume();
				}
				// Animation von und in Standbild umschalten
				else if (anim.modus == AnimationModus.MAUS) {
					// Starting playback at or beyond the last frame restarts it from frame 0.
					if(anim.n_Animation >= anim.n_Frames)
						anim.n_Animation = 0;
					anim.modus = AnimationModus.AUTO;
					keyModus = KeyModusTypes.NONE;
					// Event konsumieren, um Button-Verhalten zu verhindern
					event.consume();
					return;
				}
				// Animationsstop
				else if (anim.modus == AnimationModus.PITCH) {
					// Standbild-Modus
					anim.modus = AnimationModus.MAUS;
					// Event konsumieren, um Button-Verhalten zu verhindern
					event.consume();
					return;
				}
				// Animationsstart
				else if (anim.modus == AnimationModus.AUTO) {
					// Standbild-Modus
					anim.modus = AnimationModus.MAUS;
					anim.MausPositionSetzen();
					// Event konsumieren, um Button-Verhalten zu verhindern
					event.consume();
					return;
				}
			}
			// Cursorposition löschen
	        if(key.equals("Esc")) {
	        	// Escape while editing a label hides the field and puts back the line's old text.
	        	// It clears bezeichnungLinie before moving focus, so the focus listener that then
	        	// fires stores nothing.
	        	if(bezeichnungField.isVisible())
	        	{
	        		bezeichnungField.setVisible(false);
	            	if(bezeichnungLinie != null)
	            		bezeichnungField.setText(bezeichnungLinie.getBezeichnung());
	        		bezeichnungLinie = null;
	        		// Focus auf 3D-Grafik setzen
	        		plan3D.requestFocus();
        			
	        		event.consume();
	        	}
	        	else
	        	{
	        		// Escape without an open label removes the cursor and measure markers on the
	        		// next redraw.
	        		linieCursor = null;
	        		linieMess = null;
	            	draw();
	        	}
	        }
			// Tastaturmodus setzen
			if(key.equals("Shift") && keyModus == KeyModusTypes.NONE)
				keyModus = KeyModusTypes.SHIFT;
			else if (key.equals("Ctrl") && keyModus == KeyModusTypes.NONE)
	    		keyModus = KeyModusTypes.CTRL;		
			else if(key.equals("Shift") && keyModus == KeyModusTypes.CTRL)
				keyModus = KeyModusTypes.SHIFT_CTRL;
			else if (key.equals("Ctrl") && keyModus == KeyModusTypes.SHIFT)
	    		keyModus = KeyModusTypes.SHIFT_CTRL;		
			// Pfeiltasten
			if(keyModus == KeyModusTypes.NONE) {
	    		// delta Winkel
	    		int delta_rot = 5;
		    	// Without modifiers, Left and Right turn the azimuth by 5° with wrap-around. Down
		    	// and Up tilt by 5°, clamped to ±90.
		    	if (key.equals("Left"))
		    	{
		    		anim.viewpos.Azimut = anim.viewpos.Azimut - delta_rot;
		    		while(anim.viewpos.Azimut < 0.0)
		    			anim.viewpos.Azimut = anim.viewpos.Azimut + 360.0;
		    		anim.modus = AnimationModus.MOVE;
					mainApp.getDataModel().setSaved(false);
					event.consume();
		    		return;
		    	}	    	
		    	else if (key.equals("Right"))
		    	{
		    		anim.viewpos.Azimut = anim.viewpos.Azimut + delta_rot;
		    		while(anim.viewpos.Azimut >= 360.0)
		    			anim.viewpos.Azimut = anim.viewpos.Azimut - 360.0;
		    		anim.modus = AnimationModus.MOVE;
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
		    		return;
		    	}	    	
		    	else if (key.equals("Down"))
		    	{
		    		anim.viewpos.Neigung = anim.viewpos.Neigung - delta_rot;
		    		if(anim.viewpos.Neigung < -90.0)
		    			anim.viewpos.Neigung = -90.0;
		    		anim.modus = AnimationModus.MOVE;
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
		    	}	    	
		    	else if (key.equals("Up"))
		    	{
		    		anim.viewpos.Neigung = anim.viewpos.Neigung + delta_rot;
			    		if(anim.viewpos.Neigung > 90.0)
			    			anim.viewpos.Neigung = 90.0;
		    		anim.modus = AnimationModus.MOVE;
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
		    	}	    	
			}
	    	// SHIFT Taste
			else if(keyModus == KeyModusTypes.SHIFT) {
	    		// Translation
	    		double delta_trans = Math.max(ansicht.getDiameter()/5.0,ansicht.getDiameter()+anim.viewpos.Abstand) / anim.zoom * 2.5;
	    		// Koordinatenänderung
	    		double x = 0.0;
	    		// With Shift, the arrows pan by max(d/5, d+Abstand)/zoom × 2.5 model units: Left
	    		// and Right along the screen's horizontal axis, Up and Down along its vertical
	    		// axis, using the same decomposition as a secondary drag.
	    		double y = 0.0;
	    		// Translation
	    		if(key.equals("Left")) {
	    			x = - delta_trans;
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
	    		}
	    		else if(key.equals("Right")) {
	    			x = delta_trans;
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
	    		}
	    		else if(key.equals("Down")) {
	    			y = delta_trans;
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
	    		}
	    		else if(key.equals("Up")) {
	    			y = -delta_trans;
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
	    		}
            	// x and y are non-zero only when an arrow key was pressed, so a Shift press itself
            	// changes nothing.
            	if(x != 0.0 || y != 0.0)
            	{
	    			// Animation regenerieren
	            	// x,y - Koordinatenänderung
		        	double neig = anim.viewpos.Neigung * Math.PI / 180.0;
		        	double azim = anim.viewpos.Azimut * Math.PI / 180.0;
		        	anim.viewpos.Zentrum.x -= x * Math.cos(azim);
		        	anim.viewpos.Zentrum.y += x * Math.sin(azim);
		        	anim.viewpos.Zentrum.z += y * Math.cos(neig);
		        	double horiz = y * Math.sin(neig);
		        	anim.viewpos.Zentrum.x -= horiz * Math.sin(azim);
		        	anim.viewpos.Zentrum.y -= horiz * Math.cos(azim);
		    		anim.modus = AnimationModus.MOVE;
            	}
	    	}
	    	// CTRL Taste
			else if(keyModus == KeyModusTypes.CTRL) {
	    		// delta Abstand
	    		double delta_dist = Math.max(ansicht.getDiameter()/5.0,ansicht.getDiameter()+anim.viewpos.Abstand) / anim.zoom * 10.0;
		    	// With Ctrl, Left and Right only mark the model unsaved and consume the event; the
		    	// view does not change.
		    	if (key.equals("Left"))
		    	{
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
		    	}	    	
		    	else if (key.equals("Right"))
		    	{
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
		    	}	    
		    	else if (key.equals("Up"))
		    	{
		    		// Ctrl+Up moves the camera in and Ctrl+Down moves it out, by max(d/5,
		    		// d+Abstand)/zoom × 10.
		    		anim.viewpos.Abstand -= delta_dist;
		    		anim.modus = AnimationModus.MOVE;
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
		    	}	    	
		    	else if (key.equals("Down"))
		    	{
		    		anim.viewpos.Abstand += delta_dist;
		    		anim.modus = AnimationModus.MOVE;
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
		    	}	    	
			}
	    	// SHIFT CTRL Taste
			else if(keyModus == KeyModusTypes.SHIFT_CTRL) {
	    		// Pfeiltasten
		    	if (key.equals("Left")) {
		    		// With Shift and Ctrl, Left/Right step between keyframes and Home/End jump to
		    		// the first or last one. E inserts the current view as a keyframe, S
		    		// overwrites the current keyframe, and A replays from the start.
		    		animationLeft();
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
		    	}	    	
		    	else if (key.equals("Right")) {
		    		animationRight();
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
		    	}	    
		    	else if (key.equals("Home")) {
		    		animationFirst();
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
		    	}	    	
		    	else if (key.equals("End")) {
		    		animationLast();
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
		    	}	    	
		    	else if (key.equals("E")) {
		    		animationInsert();
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
		    	}
		    	else if (key.equals("S")) {
		    		animationUpdate();
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
		    	}
		    	else if (key.equals("A")) {
		    		initAnimation();
		    		mainApp.getDataModel().setSaved(false);
					event.consume();
		    	} 
			}
		}	    	   
	}

	/**
	 * Aktion bei losgelassener Taste
	 * @param event
	 */
	@FXML
    private void handle_Key_Released(KeyEvent event) {
		// keyModus records which modifiers are held: presses raise NONE to SHIFT or CTRL and
		// either of these to SHIFT_CTRL, and these releases step back. Shift then Ctrl gives
		// SHIFT_CTRL, and releasing Shift leaves CTRL. A release of a key that is not recorded
		// changes nothing.
		if(anim.isAnimation()) {
	    	// Keyboard lesen
			String key = event.getCode().getName();
			// Tastaturmodus setzen
			if(key.equals("Shift") && keyModus == KeyModusTypes.SHIFT_CTRL)
				keyModus = KeyModusTypes.CTRL;
			else if (key.equals("Ctrl") && keyModus == KeyModusTypes.SHIFT_CTRL)
	    		keyModus = KeyModusTypes.SHIFT;		
			else if(key.equals("Shift") && keyModus == KeyModusTypes.SHIFT)
				keyModus = KeyModusTypes.NONE;
			else if (key.equals("Ctrl") && keyModus == KeyModusTypes.CTRL)
	    		keyModus = KeyModusTypes.NONE;		
		}
	}

    /**
     * Übergibt Daten für 3D-Plan und zeigt 3D-Animation an.
	 * @param caveList
	 * @param caveData
	 * @param grayData
	 * @param setup
	 * @param ribbon
	 * @param farben
	 * @param contour
	 */
	public void load3DLines(ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben, Contour contour) {
		// Flag zurücksetzen
		status = false;
		// Each load re-enables wheel zoom and makes the first tick skip the azimuth/tilt status
		// text.
		touch = false;
	    // Datensatz zuweisen
	  	this.caveData = caveData;
    	// Plan sichtbar?
       	if (plan3D.isVisible() && caveList.size() > 0) {
       		// caveData is replaced even when the pane is hidden or the list is empty, but then
       		// nothing is built or started.
       		anim.modus = AnimationModus.MOVE;
       		bezeichnungField.setVisible(false);
       		// On the first load without stored keyframes, three default views at tilt −45 around
       		// the model centre are created, at azimuths 30, 270 and 150, i.e. steps of −120°.
       		// Clearing the centre flag afterwards keeps the next block from replacing them again.
       		if(ansicht.isInit()) {
           		anim.Init();
       			if(ansicht.getPositionen().size() == 0) {
       				ansicht.setViewpos(new Position(30.0, -45.0, 0.0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
       				ansicht.getPositionen().add(new Position(30.0, -45.0, 0.0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
       				ansicht.getPositionen().add(new Position(270.0, -45.0, 0.0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
       				ansicht.getPositionen().add(new Position(150.0, -45.0, 0.0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
       				ribbonController.handlePlan_Übersicht();
       			}
           		ansicht.setInit(false);
           		ansicht.setCenter(false);
       		}
       		// A centre request always replaces the keyframes with the same three default views,
       		// whatever was stored before.
       		if(ansicht.isCenter()) {
           		anim.Init();
           		ansicht.getPositionen().clear();
   				ansicht.setViewpos(new Position(30.0, -45.0, 0.0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
   				ansicht.getPositionen().add(new Position(30.0, -45.0, 0.0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
   				ansicht.getPositionen().add(new Position(270.0, -45.0, 0.0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
   				ansicht.getPositionen().add(new Position(150.0, -45.0, 0.0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
   				ribbonController.handlePlan_Übersicht();
           		ansicht.setCenter(false);
       		}
        	// XY-Plan-Daten berechnen
       		anim.viewpos.Set(ansicht.getViewpos());
       		// anim gets a fresh copy of the keyframes held by ansicht, so both start in step.
       		anim.RemoveAll();
       		for(Position pos: ansicht.getPositionen()) 
       			anim.Add(pos);
       		// Drucken?
       		ansicht.setPrinting(false);
       		//  3D-Plan-Daten berechnen
       		if(ansicht.getDisplayType() != DisplayTypes.ANIMATION) {
          		// Daten für Legende vorbereiten
           		ansicht.prepare3DLegende(caveList, ribbon);
           		// Rahmendaten zuweisen
           		caveFrame = ansicht.getCaveFrame();
        		// Tiefentextur laden, Datei im Verzeichnis bevorzugen
            	Image texture_z = new Image(getClass().getResource("/de/bratator/images/texture_z.png").toExternalForm());
        		// Datei wurde schon gespeichert?
    			if(mainApp.getFile() != null)
    			{	
    				// The depth texture comes from the application resources unless texture_z.png
    				// exists next to the opened file or, failing that, in the working directory.
    				// Its height is passed to calcVolumes.
    				File textureFile = new File(mainApp.getFile().getParent(), "texture_z.png");
    				if(textureFile == null || !textureFile.exists())
    					textureFile = new File("texture_z.png");
    				if(textureFile != null && textureFile.exists())
     		    		texture_z = new Image("file:" + textureFile.getPath());				
    			}
                // Rahemnfarbe wird im 3D-Plan nicht unterstützt
                farben.setRahmenfarbe(Color.GRAY);
       			// Höhlendaten vorbereiten
       			ansicht.calcLayout(caveList, caveData, ribbon.getDisplayType(), ribbon, farben);
       			// Volumes are rebuilt from scratch: cave lines with colour offset 0, gray lines
       			// with 36, then frame volumes. The frame loop gives gray material to lines with
       			// colour index 36 and frame material to index 35.
       			ansicht.clearVolumes();
       			ansicht.calcVolumes(caveList, caveData, plan3DView.getWidth(), plan3DView.getHeight(), setup, ribbon, texture_z.getHeight(), 0L);
       			ansicht.calcVolumes(caveList, grayData, plan3DView.getWidth(), plan3DView.getHeight(), setup, ribbon, texture_z.getHeight(), 36L);
       			ansicht.calcFrameVolumes(caveFrame, plan3DView.getWidth(), plan3DView.getHeight(), setup, ribbon, texture_z.getHeight());
       			// Timer einstellen
       			anim.time = setup.getFrameTimeVolumen();
       			// frames is the number of ticks between two keyframes: animation time in ms
       			// divided by frame time, e.g. 10 × 1000 / 40 = 250 with integer division.
       			anim.frames = setup.getAnimationTime() * 1000 / setup.getFrameTimeVolumen();
       			// Grafikelemente entfernen
       			plan3D.getChildren().clear();
       			// Hintergrundfarbe setzen
       			if(ribbon.getLayoutBackground() == LayoutBackground.WEISS)
       				plan3DView.setStyle("-fx-background-color: #ffffff;");
       			else
       				plan3DView.setStyle("-fx-background-color: linear-gradient(#444444 0%, #aaaaaa 100%);");
       			// Materialfarben berechnen
       			for(int i = 0; i <= 39; i++)
       			{
       				// One material per colour index 0–39. The frame loop uses this array for any
       				// index other than 35 and 36 when neither the depth nor a texture layout is
       				// chosen. Gloss adds a white specular colour.
       				color[i] = new PhongMaterial();
       				color[i].setDiffuseColor(farben.getExportFarbe(i));
        			if (setup.isVolumenGlanz()) {
        				color[i].setSpecularColor(Color.WHITE);
        			}
       			}
           		// Materialfarben für Rahmen berechnen
        		frame = new PhongMaterial();
        		// Frame and gray materials are re-created on every load, so colour changes in
        		// farben take effect after a reload.
        		frame.setDiffuseColor(farben.getExportFarbe(35L));
        		// Materialfarben für Grau berechnen
           		gray = new PhongMaterial();
        		gray.setDiffuseColor(farben.getExportFarbe(36L));
           		// Materialfarben für Tiefe berechnen
        		tiefe = new PhongMaterial();
                // Textur bestimmen und Material berechnen
        		texture = new PhongMaterial();
       			// Only the material of the chosen colour layout gets a diffuse map; in other
       			// layouts tiefe and texture stay plain.
       			if(ribbon.getLayoutLineColors() == LayoutLineColors.TIEFE)
       			{
       				tiefe.setDiffuseMap(texture_z);
        			if (setup.isVolumenGlanz()) {
        				tiefe.setSpecularColor(Color.WHITE);
        			}
       			}
       			else
       			if(ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_1)
       			{
                	// The same lookup as for the depth texture: a resource image by default,
                	// replaced by texture_1.png next to the opened file or in the working
                	// directory.
                	texture.setDiffuseMap(new Image(getClass().getResource("/de/bratator/images/texture_1.png").toExternalForm()));
        			// Datei wurde schon gespeichert?
        			if(mainApp.getFile() != null)
        			{	
        				File textureFile = new File(mainApp.getFile().getParent(), "texture_1.png");
        				if(textureFile == null || !textureFile.exists())
        					textureFile = new File("texture_1.png");
        				if(textureFile != null && textureFile.exists())
         					texture.setDiffuseMap(new Image("file:" + textureFile.getPath()));				
        			}
        			if (setup.isVolumenGlanz()) {
        				texture.setSpecularColor(Color.WHITE);
        			}
       			}
       			else
       			if(ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_2)
       			{
                	// Same resource-then-file lookup for texture_2.png.
                	texture.setDiffuseMap(new Image(getClass().getResource("/de/bratator/images/texture_2.png").toExternalForm()));
        			// Datei wurde schon gespeichert?
        			if(mainApp.getFile() != null)
        			{	
        				File textureFile = new File(mainApp.getFile().getParent(), "texture_2.png");
        				if(textureFile == null || !textureFile.exists())
        					textureFile = new File("texture_2.png");
        				if(textureFile != null && textureFile.exists())
         					texture.setDiffuseMap(new Image("file:" + textureFile.getPath()));				
        			}
        			if (setup.isVolumenGlanz()) {
        				texture.setSpecularColor(Color.WHITE);
        			}
       			}
       			else
       			if(ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_3)
       			{
                	// Same resource-then-file lookup for texture_3.png.
                	texture.setDiffuseMap(new Image(getClass().getResource("/de/bratator/images/texture_3.png").toExternalForm()));
        			// Datei wurde schon gespeichert?
        			if(mainApp.getFile() != null)
        			{	
        				File textureFile = new File(mainApp.getFile().getParent(), "texture_3.png");
        				if(textureFile == null || !textureFile.exists())
        					textureFile = new File("texture_3.png");
        				if(textureFile != null && textureFile.exists())
         					texture.setDiffuseMap(new Image("file:" + textureFile.getPath()));				
        			}
        			if (setup.isVolumenGlanz()) {
        				texture.setSpecularColor(Color.WHITE);
        			}
       			}
       			// Kamera und Container erzeugen
       			camera = new PerspectiveCamera(true);
       			// Clip planes span 0.1 to 1,000,000 scene units; geometry outside this range is
       			// not drawn.
       			camera.setNearClip(0.1);
       			camera.setFarClip(1000000.0);
       			// Gesichtsfeld
       			if (!ribbon.isParallel()) {
       				// The normal view uses a 62° field of view. The parallel view uses 5°, and the
       				// frame loop places the camera 13.9 times further away to match.
       				camera.setFieldOfView(62.0);
       			}
       			else {
       				camera.setFieldOfView(5.0);
       			}
       			root = new Group();
       			// The sub-scene has a depth buffer and balanced antialiasing. It is sized from
       			// plan3D, while the canvas is sized from plan3DView.
       			subScene = new SubScene(root, plan3D.getWidth(), plan3D.getHeight(), true, SceneAntialiasing.BALANCED);
       			subScene.setCamera(camera);
       			plan3D.getChildren().add(subScene);
        		// Canvas erstellen
           		canvas = new Canvas(plan3DView.getWidth(), plan3DView.getHeight());
        		// In the 3D mode the canvas lies on top of the sub-scene and is cleared each tick.
        		// The label field is not added in this mode.
        		gc = canvas.getGraphicsContext2D();
        		// Canvas einbinden
           		plan3D.getChildren().add(canvas);
       		}
       		else {
       			// Daten für Legende vorbereiten
           		ansicht.prepare3DLegende(caveList, ribbon);
              	// Rahmendaten zuweisen
               	caveFrame = ansicht.getCaveFrame();
               	// The line mode also uses the coordinate grid, which the 3D mode does not take.
               	caveGrid = ansicht.getCaveGrid();
                // Rahemnfarbe für Animationen im Hintergrund setzen
                if(ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ)
                	farben.setRahmenfarbe(Color.LIGHTGRAY);
                else
                	farben.setRahmenfarbe(Color.DIMGRAY);
            	// Linien für Animation berechnen
              	ansicht.calcLayout(caveList, caveData, ribbon.getDisplayType(), ribbon, farben);
    			// Timer einstellen
    			anim.time = setup.getFrameTime();
    			anim.frames = setup.getAnimationTime() * 1000 / setup.getFrameTime();
           		// Grafikelemente entfernen
           		plan3D.getChildren().clear();
        		// Canvas erstellen
           		canvas = new Canvas(plan3DView.getWidth(), plan3DView.getHeight());
        		gc = canvas.getGraphicsContext2D();
           		// Hintergrund zeichnen
           		ansicht.drawBackground(gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
           		// The font is set once here for all text the canvas drawing adds.
           		gc.setFont(Font.font("SansSerif", 12.0));
           		// Canvas einbinden
           		plan3D.getChildren().add(canvas);
               	// Bezeichnungsfeld einbinden
        		plan3D.getChildren().add(bezeichnungField);
				// Contour laden
				if(!contour.getContourFile().isEmpty() && contour.isContourDisplay() && !contour.isContourLoad())	
				{
					// The contour file is loaded only once per Contour, guarded by isContourLoad.
					// It is tried at its stored path and, if missing, by file name next to the
					// opened file.
					File contourFile = new File(contour.getContourFile());
					if(contourFile != null)
					{
						if(!contourFile.exists() && mainApp.getFile() != null)
							contourFile = new File(mainApp.getFile().getParent(), contourFile.getName());
						if(contourFile != null && contourFile.exists())
						{
							contour.loadContour(contourFile);
							contour.setContourLoad(true);
						}
					}
				}
           	}
       		// AnimationFrames erzeugen
           	if(!anim.Berechnen(anim.frames, anim.repeat))
    			anim.modus = AnimationModus.MOVE;
           	// Playback resumes at the stored keyframe index times the frames per keyframe segment.
           	anim.n_Animation = (int) (anim.frames * ansicht.getPosition());
           	// The cursor comes back from the table selection only if that line belongs to the data
           	// just loaded.
           	linieCursor = cavedatatableController.getFirstSelectedLine();
           	if(!caveData.contains(linieCursor))
           		linieCursor = null;
			linieMess = null;
           	// Thread starten
			if(!anim.isAnimation()) {
				// The timer thread is started only if no animation is running, so later loads
				// reuse the running loop with the new settings.
				anim.Start();
				new Thread(
				new Runnable() { 
 			        public void run() {
 			            while (anim.isAnimation()) {
 			            	try
 			                {
 			            		// Animation pausieren
 			            		Thread.sleep(anim.time);
 			                }
 			                catch (InterruptedException ex)
 			                {
 			                   // An interrupted sleep is only logged, and the loop goes on.
 			                   ex.printStackTrace();
 			                }
 			            	// Checking again after the sleep keeps a stop during the pause from
 			            	// posting one more frame.
 			            	if(anim.isAnimation())
 			            	{
			        			Platform.runLater(new Runnable() {
						            @Override
						            public void run() {
							        	// Ribbon, setup and colours are read anew from the data
							        	// model every tick. caveList, caveData, grayData and
							        	// contour stay those passed to the load that started the
							        	// thread.
							        	Ribbon ribbon = mainApp.getDataModel().getRibbon();
							        	Setup setup = mainApp.getDataModel().getSetup();
							        	Farben farben = mainApp.getDataModel().getFarben();
							        	// Update StatusText
 			                    		if (anim.modus != AnimationModus.MAUS && status)
 				              				bratatorController.setStatus(Messages.getString("Plan3DController.Azimut") + ": " + String.format("%.0f", anim.viewpos.Azimut) + "°, " + Messages.getString("Plan3DController.Neigung") + ": " + String.format("%.0f", anim.viewpos.Neigung) + "°");
 			            				// If NaechstesBild gives no matrix or the model diameter
 			            				// is below 0.01, the tick ends without drawing.
 			            				status = true;
 			            				// Animationswerte berechnen
 			    		            	Matrix m = anim.NaechstesBild(anim.repeat, ansicht.getDiameter(), anim.zoom * plan3DView.getHeight() / 600.0, ribbon.isParallel());
 			                    		// Animation vorhanden?
 			    		            	if(m == null || ansicht.getDiameter() < 0.01)
 			    		            		return;
 			    		            	// Wenn Animation, ViewPos setzen
 			    		            	ansicht.getViewpos().Set(anim.viewpos);
 			                    		// 3D-Szene erzeugen
 			                    		if(ansicht.getDisplayType() != DisplayTypes.ANIMATION) {
 			                    			// The 3D scene graph is rebuilt completely each tick.
 			                    			// The transforms apply to points in reverse list
 			                    			// order: move the centre to the origin, rotate about Z
 			                    			// by the azimuth, then about X by 90 − tilt. Tilt 90
 			                    			// gives no X rotation and tilt −45 gives 135°.
 			                    			root.getChildren().removeAll(root.getChildren());
 			                    			gc.clearRect(0, 0, plan3DView.getWidth(), plan3DView.getHeight());
 			                    			Translate zentrum = new Translate(-anim.viewpos.Zentrum.x, -anim.viewpos.Zentrum.y, -anim.viewpos.Zentrum.z);
 			                    			Rotate neigung = new Rotate(90.0 - anim.viewpos.Neigung, 0.0, 0.0, 0.0, Rotate.X_AXIS);
 			                    			Rotate azimut = new Rotate(anim.viewpos.Azimut, 0.0, 0.0, 0.0, Rotate.Z_AXIS);
 			                    			if (!ribbon.isParallel()) {
 				                    			// Camera distance is diameter + Abstand, scaled by
 				                    			// 13.9 for the narrow parallel field of view.
 				                    			camera.setTranslateZ(- 1.0 * ansicht.getDiameter() - anim.viewpos.Abstand);
 				                    		}
 				                    		else {
 				                    			camera.setTranslateZ(- 13.9 * (ansicht.getDiameter() + anim.viewpos.Abstand));
 				                    		}
 			                    			// i walks getVolumesLinien alongside getVolumes, so
 			                    			// the two lists must have the same order and length.
 			                    			int i = 0;
 			                    		    for (TriangleMesh volume : ansicht.getVolumes()) {
 			                    	          	MeshView cave = new MeshView(volume);
 			                    		       	cave.setDrawMode(DrawMode.FILL);
 			                    		       	if (ansicht.getVolumesLinien().get(i).getColorIndex() == 35) {
 			                    		       		cave.setMaterial(frame);
 			                    		       	}
 			                    		       	else if (ansicht.getVolumesLinien().get(i).getColorIndex() == 36) {
 			                    		       		cave.setMaterial(gray);
 			                    		       	}
 			                    		       	else if(ribbon.getLayoutLineColors() == LayoutLineColors.TIEFE)
 			                    		       		cave.setMaterial(tiefe);
 			                    		       	else if(ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_1 || 
 			                    		       			ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_2 || 
 			                    		       			ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_3)
 			                    		       		cave.setMaterial(texture);
 			                    		       	else {
 			                    		      	   	// Any other colour index selects one of the 40
 			                    		      	   	// prepared colour materials.
 			                    		      	   	cave.setMaterial(color[(int) ansicht.getVolumesLinien().get(i).getColorIndex()]);
 			                    					}
 			                    			    cave.getTransforms().addAll(neigung, azimut, zentrum);
 			                    			    root.getChildren().add(cave);
 			                    			    try
 			                    			    {
 			                    		            // The centre of the mesh's screen bounds is stored
 			                    		            // as the line's PunktDC, which searchVolume uses for
 			                    		            // picking. If the conversion throws, the previous
 			                    		            // value stays.
 			                    		            final Bounds localBounds = cave.localToScreen(cave.getBoundsInLocal());
 			                    		            ansicht.getVolumesLinien().get(i).getPunktDC().Set((localBounds.getMaxX() + localBounds.getMinX()) / 2.0, (localBounds.getMaxY() + localBounds.getMinY()) / 2.0, 0.0);
 			                    			    }
 			                    			    catch(Exception e) {}
 			                    			    i++;
 			                    		    }
 			                    		}
 			                    		else
 			                    		{
 			                    			// Matrix setzen		
 			    		            		ansicht.setMatrix(m);
 			                    			// Linien berechnen
 			    		            		ansicht.calcLinien(caveList, caveData, ribbon.getDisplayType(), ribbon, farben, setup);
 			    		            		// Gray lines are projected with the same matrix as the
 			    		            		// cave lines, then frame, grid and optional contour.
 			    		            		ansicht.calcLinien(caveList, grayData, ribbon.getDisplayType(), ribbon, farben, setup);
 			                    			// Rahmenlinien berechnen
 			                    			ansicht.calcFrame(caveList, caveFrame, farben);
 			                    			// Koordinatengitterlinien berechnen
 			                    			ansicht.calcGrid(caveList, caveGrid, farben);
 											if(contour.isContourDisplay())
 											{
 												// Höhenlinienlinien berechnen
 												ansicht.calcContour(caveList, contour.getContourLines(), farben, ribbon);
 											}
 			                				// Skalierungsfaktor setzen
 			                				ansicht.setScale(1.0);
 			                    			// Hintergrund zeichnen
 			                    			ansicht.drawBackground(gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
 			    		                    // The drawing order sets the layering: background,
 			    		                    // gray lines, lines, markers, cursor, frame, grid,
 			    		                    // contour last on top.
 			    		                    ansicht.drawGrayLines(grayData, gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
 			    		                    ansicht.drawLines(caveData, gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
 	                           				ansicht.drawMarkers(caveData, gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
 			                    			ansicht.drawCursor(linieCursor, linieMess, gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
 			                    			ansicht.drawFrame(caveFrame, gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
 			    		                    ansicht.drawGrid(caveGrid, gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
 	                						if(contour.isContourDisplay())
	 										ansicht.drawContour(contour.getContourLines(), gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
 			                    			
 			                    	}
 							    	}
 						    });
 	            	}
 			   		}
 		    	} 
    		}).start();
       		}
    	}
	}

    /**
     * Druckt 3D-Plan mit optimierter Auflösung und gibt gezeichnetes 2D-Canvas zurück.
	 * @param caveList
	 * @param caveData
	 * @param grayData
	 * @param setup
	 * @param ribbon
	 * @param farben
	 * @param contour
	 * @param width
	 * @param height
	 * @param scale
	 * @return gezeichnetes 2D-Canvas
	 */
  	public Node print3DLines(ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben, Contour contour, double width, double height, double scale) {
		// The local canvas and gc hide the fields, so printing never touches the on-screen canvas.
		// The result is null when the pane is hidden or the list is empty.
		Canvas canvas = null;
		GraphicsContext gc = null;

	    // Datensatz zuweisen
	  	this.caveData = caveData;
	  	// Plan sichtbar?
	   	if (plan3D.isVisible() && caveList.size() > 0) {
       		anim.modus = AnimationModus.MOVE;
       		// Printing mode stays set until the next load3DLines turns it off.
       		ansicht.setPrinting(true);
            // Rahmenfarbe für den Druck setzen
       		farben.setRahmenfarbe(Color.DIMGRAY);
	    	// Daten für Legende vorbereiten
	       	ansicht.prepare3DLegende(caveList, ribbon);
            // Rahmendaten zuweisen
	       	caveFrame = ansicht.getCaveFrame();
            // Gitterdaten zuweisen
	       	caveGrid = ansicht.getCaveGrid();
			// Canvas erstellen
  	       	canvas = new Canvas(width, height);
			gc = canvas.getGraphicsContext2D();
  	       	// Print output is scaled by 0.71 × scale both in font size (8.52 × scale) and in the
  	       	// projection zoom passed to NaechstesBild.
  	       	gc.setFont(Font.font("SansSerif", 8.52 * scale));
			// Contour laden
			if(!contour.getContourFile().isEmpty() && contour.isContourDisplay() && !contour.isContourLoad())	
			{
				// Same one-time contour load as in load3DLines: stored path first, then the file
				// name next to the opened file.
				File contourFile = new File(contour.getContourFile());
				if(contourFile != null)
				{
					if(!contourFile.exists() && mainApp.getFile() != null)
						contourFile = new File(mainApp.getFile().getParent(), contourFile.getName());
					if(contourFile != null && contourFile.exists())
					{
						contour.loadContour(contourFile);
						contour.setContourLoad(true);
					}
				}
			}
			// Animationswerte berechnen
        	Matrix m = anim.NaechstesBild(anim.repeat, ansicht.getDiameter(), anim.zoom * plan3DView.getHeight() / 600.0 *0.71 * scale, ribbon.isParallel());
            // Animation vorhanden?
            if(m == null || ansicht.getDiameter() < 0.01)
            	return canvas;
            // ViewPos setzen
            ansicht.getViewpos().Set(anim.viewpos);
           	// Linien berechnen
			ansicht.calcLayout(caveList, caveData, ribbon.getDisplayType(), ribbon, farben);
            // Matrix setzen		
    		ansicht.setMatrix(m);
			// Linien berechnen
    		ansicht.calcLinien(caveList, caveData, ribbon.getDisplayType(), ribbon, farben, setup);
    		// Unlike the screen path, layout is recalculated here before the projection, and no
    		// background and no cursor are drawn.
    		ansicht.calcLinien(caveList, grayData, ribbon.getDisplayType(), ribbon, farben, setup);
            // Rahmenlinien berechnen
			ansicht.calcFrame(caveList, caveFrame, farben);
            // Koordinatengitterlinien berechnen
			ansicht.calcGrid(caveList, caveGrid, farben);
			if(contour.isContourDisplay())
			{
				// Höhenlinienlinien berechnen
				ansicht.calcContour(caveList, contour.getContourLines(), farben, ribbon);
			}
			// Skalierungsfaktor setzen
			ansicht.setScale(0.71 * scale);
			// Linien drucken
            ansicht.drawGrayLines(grayData, gc, width, height, ribbon);
            // Lines are drawn over the gray lines, then markers, frame, grid and contour, the same
            // layering as on screen.
            ansicht.drawLines(caveData, gc, width, height, ribbon);
			// Geodaten
            ansicht.drawMarkers(caveData, gc, width, height, ribbon);
            ansicht.drawFrame(caveFrame, gc, width, height, ribbon);
            ansicht.drawGrid(caveGrid, gc, width, height, ribbon);
        	// Höhenlinien
			if(contour.isContourDisplay())
				ansicht.drawContour(contour.getContourLines(), gc, width, height, ribbon);
		}
		// Without a matrix the canvas is returned empty.
		return canvas;
	}

  	 /**
  	  * Startet Animation von Anfang an.
  	  */
  	public void initAnimation() {
   		// Focus auf 3D-Grafik setzen
		plan3D.requestFocus();
       	// Resetting the frame counter and choosing AUTO lets the running loop play from the first
       	// keyframe.
       	anim.n_Animation = 0;
   		anim.modus = AnimationModus.AUTO;
	}

  	 /**
  	  * Startet Animation, stellt auf Standbild ein, wenn Modus in XY-Plan.
  	  */
  	public void startAnimation() {
   		// Focus auf 3D-Grafik setzen
		plan3D.requestFocus();
   		// A toggle: a still view starts playback, while playback or spin stops to a still view
   		// after MausPositionSetzen. MOVE and SPRINGE are left unchanged.
   		if(anim.modus == AnimationModus.MAUS)
   			anim.modus = AnimationModus.AUTO;
   		else if(anim.modus == AnimationModus.AUTO || anim.modus == AnimationModus.PITCH) {
        	anim.modus = AnimationModus.MAUS;
        	anim.MausPositionSetzen();
   		}
	}

  	 /**
  	  * Stoppt Animation.
  	  */
  	public void stopAnimation() {
   		// Focus auf 3D-Grafik setzen
		plan3D.requestFocus();
       	// Stop makes the timer loop end after its current sleep, since isAnimation then returns
       	// false.
       	anim.Stop();
	}

	/**
	 * Zeichnet Plan.
	 */
	public void draw() {
		// Nothing is drawn here. MOVE makes the next tick redraw, and clearing status keeps that
		// tick from overwriting the status text.
		anim.modus = AnimationModus.MOVE;
		status = false;
	}
	
	/**
	 * Übersicht anzeigen.
	 */
	public void animationÜbersicht() {
        // The overview puts the centre back at the centre computed by ansicht and resets the extra
        // distance to 0, so the camera stands at the model diameter.
        anim.viewpos.Zentrum.x = ansicht.getZentrumx();
        anim.viewpos.Zentrum.y = ansicht.getZentrumy();
        anim.viewpos.Zentrum.z = ansicht.getZentrumz();
    	anim.viewpos.Abstand = 0.0;
		anim.modus = AnimationModus.MOVE;
	}
	
	public void animationNew() {
		AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
		alert.setTitle(Messages.getString("Plan3DController.Animation"));
		alert.setContentText(Messages.getString("Plan3DController.PositionLöschen"));
		ButtonType buttonTypeYes = new ButtonType(Messages.getString("Plan3DController.Ja"), ButtonBar.ButtonData.YES);
		ButtonType buttonTypeNo = new ButtonType(Messages.getString("Plan3DController.Nein"), ButtonBar.ButtonData.NO);
		alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
		alert.create();
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		Optional<ButtonType> result = alert.showAndWait();
		// On Yes every keyframe is removed, the frames are recalculated, and ansicht gets a new
		// list copied from anim.positionen with position 0.
		if (result.get() == buttonTypeYes){
           	mainApp.getDataModel().setSaved(false);
        	plan3D.requestFocus();
           	anim.RemoveAll();
           	anim.Berechnen(anim.frames, anim.repeat);
            ansicht.setPositionen(FXCollections.observableArrayList(anim.positionen));
            ansicht.setPosition(0L);
			anim.modus = AnimationModus.MOVE;
		}
	}
	
	public void animationFirst() {
		mainApp.getDataModel().setSaved(false);
       	plan3D.requestFocus();
		// SPRINGE mode makes the loop jump to n_Animation.
		anim.n_Animation = 0;
       	ansicht.setPosition(0L);
		anim.modus = AnimationModus.SPRINGE;
	}

	public void animationLeft() {
		mainApp.getDataModel().setSaved(false);
       	plan3D.requestFocus();
		// Stepping back goes to the keyframe before the current frame. With 250 frames per
		// segment, frame 600 gives floor(598/250) = 2, i.e. 500, and frame 500 gives
		// floor(498/250) = 1, i.e. 250. In repeat mode, frame 0 or 1 first wraps to the end.
		if(anim.repeat && anim.n_Animation <= 1)
			anim.n_Animation = anim.n_Frames;
		anim.n_Animation = anim.frames * (int) Math.max(0, Math.floor((double)(anim.n_Animation - 2) / anim.frames));
       	ansicht.setPosition(anim.n_Animation / anim.frames);
		anim.modus = AnimationModus.SPRINGE;
	}
	
	public void animationRight() {
		mainApp.getDataModel().setSaved(false);
       	plan3D.requestFocus();
		// Stepping forward goes to the next keyframe boundary, capped at the total. Frame 500
		// gives ceil(501/250) = 3, i.e. 750. In repeat mode reaching the end wraps to 0.
		anim.n_Animation = Math.min(anim.n_Animation, anim.n_Frames);
		anim.n_Animation = Math.min(anim.n_Frames, anim.frames * (int) Math.ceil((double)(anim.n_Animation + 1) / anim.frames));
		if(anim.repeat && anim.n_Animation == anim.n_Frames)
			anim.n_Animation = 0;
       	ansicht.setPosition(anim.n_Animation / anim.frames);
		anim.modus = AnimationModus.SPRINGE;
	}
	
	public void animationLast() {
		mainApp.getDataModel().setSaved(false);
       	plan3D.requestFocus();
		// In repeat mode the last keyframe is the last boundary before the end: 750 total frames
		// and 250 per segment give floor(749/250) = 2, i.e. 500. Otherwise the very end is used.
		if(anim.repeat) 
			anim.n_Animation = anim.frames * (int) Math.max(0, Math.floor((double)(anim.n_Frames - 1) / anim.frames));
		else
			anim.n_Animation = anim.n_Frames;
       	ansicht.setPosition(anim.n_Animation / anim.frames);
		anim.modus = AnimationModus.SPRINGE;
	}
	
	public void animationInsert() {
		mainApp.getDataModel().setSaved(false);
       	plan3D.requestFocus();
	 	// The new keyframe goes after the current one, or at 0 when the list is empty. The frame
	 	// counter then points at it.
	 	if(ansicht.getPositionen().size() == 0)
	 		ansicht.setPosition(0L);
	 	else 
	 		ansicht.setPosition(ansicht.getPosition() + 1);
       	anim.Insert(new Position(anim.viewpos), (int) ansicht.getPosition()); 
        ansicht.setPositionen(FXCollections.observableArrayList(anim.positionen));
       	anim.Berechnen(anim.frames, anim.repeat);
    	anim.n_Animation = (int) (anim.frames * ansicht.getPosition());
	}
	
	public void animationUpdate() {
		// With no keyframes there is nothing to overwrite; only the position is reset.
		if(ansicht.getPositionen().size() <= 0) {
	 		ansicht.setPosition(0L);
	 		return;
		}
		mainApp.getDataModel().setSaved(false);
       	plan3D.requestFocus();
        anim.Update(new Position(anim.viewpos), (int) ansicht.getPosition()); 
        ansicht.setPositionen(FXCollections.observableArrayList(anim.positionen));
       	anim.Berechnen(anim.frames, anim.repeat);
    	anim.n_Animation = (int) (anim.frames * ansicht.getPosition());
	}

	public void animationRemove() {
		mainApp.getDataModel().setSaved(false);
       	plan3D.requestFocus();
	 	// With two keyframes or fewer, all are removed, since fewer than two leave no path.
	 	// Otherwise the current one is removed and the position is clamped: removing index 2 of 3
	 	// leaves 2 keyframes and position 1.
	 	if(ansicht.getPositionen().size() <= 2) {
           	anim.RemoveAll();
           	anim.Berechnen(anim.frames, anim.repeat);
            ansicht.setPositionen(FXCollections.observableArrayList(anim.positionen));
	 		ansicht.setPosition(0L);
	 	}
	 	else {
	        anim.Remove((int) ansicht.getPosition()); 
            ansicht.setPositionen(FXCollections.observableArrayList(anim.positionen));
           	anim.Berechnen(anim.frames, anim.repeat);
           	if(ansicht.getPosition() >= ansicht.getPositionen().size())
           		ansicht.setPosition(Math.max(0, ansicht.getPositionen().size() - 1));
        	anim.n_Animation = (int) (anim.frames * ansicht.getPosition());
	 	}
	 	// SPRINGE makes the loop show the new frame position at once.
	 	anim.modus = AnimationModus.SPRINGE;
	}

	/**
	 * 360°
	 */
	public void animation360() {
		AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
		alert.setTitle(Messages.getString("Plan3DController.Animation"));
		alert.setContentText(Messages.getString("Plan3DController.PositionÜberschreiben"));
		ButtonType buttonTypeYes = new ButtonType(Messages.getString("Plan3DController.Ja"), ButtonBar.ButtonData.YES);
		ButtonType buttonTypeNo = new ButtonType(Messages.getString("Plan3DController.Nein"), ButtonBar.ButtonData.NO);
		alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
		alert.create();
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		Optional<ButtonType> result = alert.showAndWait();
		if (result.get() == buttonTypeYes){
           	mainApp.getDataModel().setSaved(false);
        	plan3D.requestFocus();
           	anim.RemoveAll();
           	// Three keyframes at the current view, the azimuth + 240 and the azimuth + 120, all
           	// mod 360, give a full turn. Azimuth 30 gives 30, 270 and 150, the same as the
           	// defaults in load3DLines.
           	anim.Add(new Position(anim.viewpos.Azimut, anim.viewpos.Neigung, anim.viewpos.Abstand, anim.viewpos.Zentrum));
           	anim.Add(new Position((anim.viewpos.Azimut + 240.0) % 360.0, anim.viewpos.Neigung, anim.viewpos.Abstand, anim.viewpos.Zentrum));
           	anim.Add(new Position((anim.viewpos.Azimut + 120.0) % 360.0, anim.viewpos.Neigung, anim.viewpos.Abstand, anim.viewpos.Zentrum));
           	anim.Berechnen(anim.frames, anim.repeat);
            ansicht.setPositionen(FXCollections.observableArrayList(anim.positionen));
		 	ansicht.setPosition(0L);
		}
	}

	/**
	 * Referenz von Hauptanwendung fuer diesen Controller setzen.
	 * 
	 * @param mainApp
	 */
	public void setMainApp(BrataTor mainApp) {
		// The main application supplies the data model, the file path for textures and contours,
		// and the unsaved flag used by almost every handler.
		this.mainApp = mainApp;
	}

	/**
	 * Referenz von Hoehlenlise fuer diesen Controller setzen.
	 * 
	 * @param cavelistController
	 */
	public void setCaveListController(CaveListController cavelistController) {
		// Used for redrawing all caves and for the coordinate clipboard.
		this.cavelistController = cavelistController;
	}

	/**
	 * Referenz von MainController fuer diesen Controller setzen.
	 * 
	 * @param bratatorController
	 */
	public void setBrataTorController(BrataTorController bratatorController) {
		// Used for the status bar and the text clipboard.
		this.bratatorController = bratatorController;
	}

	/**
	 * Referenz von CaveDataTableController fuer diesen Controller setzen.
	 * 
	 * @param cavedatatableController
	 */
	public void setCaveDataTableController(CaveDataTableController cavedatatableController) {
		// Used to select picked lines, read their geographic location and restore the cursor on
		// load.
		this.cavedatatableController = cavedatatableController;
	}

	/**
	 * Referenz von RibbonController fuer diesen Controller setzen.
	 * 
	 * @param ribbonController
	 */
	public void setRibbonController(RibbonController ribbonController) {
		// Used for the data view, the overview and the 360° action.
		this.ribbonController = ribbonController;
	}

	/**
	 * Referenz von planansicht fuer diesen Controller setzen.
	 * 
	 * @param ansicht
	 */
	public void setAnsicht(Ansicht ansicht) {
		// Holds the view state (view position, keyframes, volumes, layout) that this controller
		// draws and updates.
		this.ansicht = ansicht;
	}

	/**
	 * Gibt Knoten-Element für GUI-Übergabe zurück.
	 */
	public Node getNode() {
		// The inner pane with the graphics and input handling.
		return plan3D;
	}

	/**
	 * Gibt Knoten-Element für GUI-Übergabe zurück.
	 */
	public Node getViewNode() {
		// The outer VBox, whose size is the drawing size.
		return plan3DView;
	}

	/**
	 * Setzt Sichtbarkeit für 3D-Pane.
	 * 
	 * @param visible
	 */
	public void setVisible(boolean visible) {
        // GUI-Übergabe des Planes zur Übernahme im MainController
		plan3D.setVisible(visible);
        // Showing brings the view to the front and resets the modifier state, so a modifier
        // recorded before hiding does not carry over. Hiding clears the pane, drops the data
        // reference and stops the timer thread; the next load3DLines rebuilds the pane and
        // restarts the loop.
        if(visible)
        {
	    	// Plan-Pane in die Vordergrund setzen
	    	plan3DView.toFront();
			//Tastatur-Modus
			keyModus = KeyModusTypes.NONE;
        }
        else
        {
        	// Plan-Pane löschen
			plan3DView.setStyle("-fx-background-color: #f4f4f4;");
			// The children are removed, but canvas and subScene stay referenced, so the resize
			// listeners still update them until the next load replaces them.
			plan3D.getChildren().clear();
 			// Datensatz löschen
        	caveData = null;
			// Animation beenden
			anim.Stop();
        }
	}

}
