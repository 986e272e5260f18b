/*
 * Handles the interactive 2D plan pane: mouse, scroll, touch and key events pan and zoom the view
 * held in ansicht, query survey lines for status information, or turn strokes into Element objects
 * added to the active Zeichnung. Every pointer position becomes plan metres by dividing its offset
 * from the pane centre by ansicht.getZoom() * fitZoom / 100, flipping y and adding
 * ansicht.getPunktZoom(). Painting happens only in the frame loop that load2DLines starts; draw()
 * and redraw() merely set plan.modus to MOVE. The collaborator setters and setAnsicht must run
 * before load2DLines, and loadDrawing before any drawing; printing, SVG export and sketch import
 * reuse the same view and drawing lists.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Matrix;
import de.bratator.animation.Plan2D;
import de.bratator.bundles.Messages;
import de.bratator.draw.Bezier;
import de.bratator.draw.DrawGroup;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Element;
import de.bratator.draw.FloodFill;
import de.bratator.draw.FontAlign;
import de.bratator.draw.FontStyle;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.GrafikContextMenu;
import de.bratator.enums.Huf6henBezug;
import de.bratator.enums.KeyModusTypes;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.PlanContextMenu;
import de.bratator.enums.PlanModus;
import de.bratator.model.Ansicht;
import de.bratator.model.Farben;
import de.bratator.model.Huf6hle;
import de.bratator.model.Koordinaten;
import de.bratator.model.Linie;
import de.bratator.model.Punkt;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.model.Sheet;
import de.bratator.model.Symbol;
import de.bratator.model.Vermesser;
import de.bratator.view.AlertDialog;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Optional;
import java.util.prefs.Preferences;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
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
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

public class Plan2DController {

	
	/**
	 * The node is keyed by the package of BrataTor, not this controller's package, so these
	 * settings are shared with any class that asks for that same package node.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);	
    
    /**
     * Source of the data model (ribbon, setup, colours, save flag) and of the project file; set
     * through setMainApp before any handler runs, since nearly every handler reaches the model
     * through it.
     */
    private BrataTor mainApp;
    /**
     * View state shared by every coordinate conversion here: zoom in percent, the view centre
     * punktZoom, the map scale and the sheet layout. It stays null until setAnsicht; calcFitZoom
     * returns 1 while it is null.
     */
    private Ansicht ansicht = null;
    /**
     * Frame driver: Start and Stop control the frame loop of load2DLines, and setting its modus
     * field to MOVE is how every method here asks for a repaint.
     */
    private Plan2D plan = new Plan2D();    
    /**
     * Modifier keys currently held, maintained by the key handlers; reset to NONE when the pane
     * loses focus, so a release that happens elsewhere cannot leave a modifier stuck.
     */
    private KeyModusTypes keyModus = KeyModusTypes.NONE;
    
    /**
     * Recreated by every load2DLines at the pane size; the resize listeners only change its size,
     * so before the first load they have nothing to resize.
     */
    private Canvas canvas = null;
    private GraphicsContext gc = null;
    
    /**
     * fitZoom is pixels per plan metre at zoom 100, from calcFitZoom. startX/startY hold the last
     * press or drag position in pixels, zoomX/zoomY the previous pinch position, and
     * contextX/contextY the screen position of the press, compared at release to tell a click from
     * a drag.
     */
    private double fitZoom, startX, startY, zoomX, zoomY, contextX, contextY;
    
    /**
     * Survey line highlighted by the cursor mark; passed with linieMess to drawCursor in every
     * frame and cleared by Esc.
     */
    private Linie linieCursor = null;
    private Linie linieMess = null;
    /**
     * linieAbstand is the start station of a distance measurement, and linieProfil a station
     * waiting for the click that places its profile.
     */
    private Linie linieAbstand = null;
    private Linie linieProfil = null;
    
    /**
     * Survey lines of the last load or print call; runContextMenuGrafik searches them for the line
     * under a click, and hiding the pane sets this back to null.
     */
    private ObservableList<Linie> caveData = null;
    /**
     * Frame, grid and profile line lists are fetched again from ansicht after each prepare call in
     * load2DLines, print2DLines and printTeilblatt, so they always belong to the last render
     * target.
     */
    private ObservableList<Linie> caveFrame;   
    private ObservableList<Linie> caveGrid;  
    private ObservableList<Linie> caveProfile;
    
    private CaveListController cavelistController;
    private CaveSheetController cavesheetController;
    private BrataTorController bratatorController;
    private CaveDataTableController cavedatatableController;
    private ElementController elementController;
    private DrawingController drawingController;
    private RibbonController ribbonController;  
    

    /**
     * Context menus built once in initialize; every press hides all three, and a release without
     * movement shows the one that fits the current layout and mode.
     */
    final ContextMenu contextMenuGrafik = new ContextMenu();
    final ContextMenu contextMenuPlan = new ContextMenu();
    final ContextMenu contextMenuDraw = new ContextMenu();    
    
    /**
     * status turns true once a frame has been painted. touch disables scroll handling after a
     * touch press, zoom blocks drag handling during a pinch, start makes the first pinch event
     * only record its position, finish makes the first drag after a pinch only reset its anchor,
     * redraw asks for one more frame, change makes the first move, scale or rotate of a selection
     * call changeSelected once, and undoEsc lets Esc undo the element just added.
     */
    private boolean status, touch = false, zoom = false,
			start = false, finish = false, redraw = false,
			change = false, undoEsc = false;

	// Definition der Variablen
	ObservableList<Zeichnung> drawings = null;

	SortedList<Zeichnung> sortedDrawings = null;

	/**
	 * Selected drawings of the selected caves for the current display type, built by
	 * getAllDrawings; all of them are painted, but only the active one is edited.
	 */
	ObservableList<Zeichnung> allDrawings = null;

	/**
	 * Active drawing that receives all new elements; null when no drawing is selected, which makes
	 * the drawing parts of the mouse handlers do nothing.
	 */
	Zeichnung zeichnung = null;

	/**
	 * Drawing whose template file is loaded and painted beneath everything else; loadDrawing sets
	 * it to the active drawing.
	 */
	Zeichnung draftZeichnung = null;

	/**
	 * line holds the current stroke as offsets in plan metres from startKoor, its first entry 0,0
	 * the press itself. pline holds polygon vertices relative to polyKoor. line1 to line5 are
	 * cleared before a rock is built, and line1 to line3 receive its inner strokes.
	 */
	ArrayList<Point2D> line = new ArrayList<Point2D>();
	ArrayList<Point2D> pline = new ArrayList<Point2D>();
	ArrayList<Point2D> line1 = new ArrayList<Point2D>();
	ArrayList<Point2D> line2 = new ArrayList<Point2D>();
	ArrayList<Point2D> line3 = new ArrayList<Point2D>();
	ArrayList<Point2D> line4 = new ArrayList<Point2D>();
	ArrayList<Point2D> line5 = new ArrayList<Point2D>();
	
	/**
	 * path is the filtered point list of the element being built, and bezier the interpolated
	 * curve that is stored with it.
	 */
	ArrayList<Point2D> path = new ArrayList<Point2D>();
	ArrayList<Point2D> bezier = new ArrayList<Point2D>();
	
	
	
	
	
	/**
	 * startPosition/endPosition are the press and current pointer in pixels, startKoor/endKoor the
	 * same points in plan metres; polyPosition and polyKoor anchor an unfinished polygon, and koor
	 * and zoomKoor are scratch conversions of event positions.
	 */
	Point2D tangente, startPosition, endPosition, polyPosition,
			startKoor, endKoor, polyKoor, koor, zoomKoor;

	/**
	 * rotateSum adds up rotation steps for the status display and is reset once every modifier is
	 * released; angle is the rotation, in degrees, given to the next generated element.
	 */
	double rotateSum, angle, length;

	/**
	 * Defaults for new elements: rockScale sizes debris, stones and rocks, lineWidth frames and
	 * shapes, and textScale is the text size in printed points.
	 */
	double rockScale = 1, lineWidth = 3, textScale = 12;

	DrawTypes type = DrawTypes.LINE_2;

	/**
	 * Symbol placed by the SYMBOL type; a symbol whose isPattern is true, with the pattern ribbon
	 * option on, fills an area as a PATTERN element instead of being placed once.
	 */
	Symbol symbol = null;

	/**
	 * Current drawing mode; VIEW disables all drawing input and VORLAGE lets the pointer move,
	 * rotate and scale the template instead.
	 */
	DrawModus modus = DrawModus.VIEW;

	Bezier b;

	/**
	 * Overlay shapes for previews: polyline is the rubber band of the stroke or rectangle, polygon
	 * the unfinished polygon, and circle the circle preview, hidden by a negative radius.
	 */
	Polyline polyline = new Polyline();

	Polyline polygon = new Polyline();

	Circle circle = new Circle();

	/**
	 * In-place editor for text elements, placed over the pane and committed by its focus listener.
	 */
	TextArea textField = new TextArea();

	/**
	 * textElement is the text being typed or edited; textElementLast holds the previous one while
	 * its field is still being committed.
	 */
	Element textElement = null;

	Element textElementLast = null;
	
	/**
	 * In-place editor for the label of a survey line; bezeichnungLinie is the line it writes to
	 * when focus leaves it.
	 */
	TextField bezeichnungField = new TextField();
	
	Linie bezeichnungLinie = null;

	/**
	 * Font family for the text field, chosen from the setup by text type.
	 */
	String drawFont;

	/**
	 * Default colour of the active drawing on screen and the erase colour; load2DLines swaps both
	 * for a black background.
	 */
	Color drawColor = Color.BLACK;

	Color backgroundColor = Color.WHITE;

	/**
	 * Template image shown under the drawings; loadDrawing sets it for JPG and PNG template files.
	 */
	Image draftImage = null;
	
	/**
	 * Sketch lines imported from a DXF or SVG template, drawn together with the template image.
	 */
	ObservableList<Element> sketch = FXCollections
			.observableArrayList();
	
		/**
		 * Stroke colour of new elements; changeColor also recolours a selection.
		 */
		Color color = Color.BLACK;
		
	/**
	 * Fill colour of new elements; transparent means unfilled.
	 */
	Color colorFill = Color.TRANSPARENT;
	

	FontStyle style = FontStyle.NORMAL;

	FontAlign align = FontAlign.CENTER;

	/**
	 * Whether new elements are placed in front of or behind existing ones, passed to getOrder.
	 */
	boolean front = true;
	

    
    @FXML    
    private VBox plan2DView;
          
    @FXML    
    private Pane plan2D;    

    

	/**
	 * Run by the FXML loader after injection, so plan2D and plan2DView exist but mainApp and the
	 * controllers do not yet; the listeners and menu handlers built here only use those when they
	 * fire.
	 */
	@FXML
	private void initialize() {
		plan2D.setStyle("-fx-background-color: #f4f4f4;");	// Hintergrund der Pane

		// Makes sure no frame loop is running until load2DLines starts one.
		plan.Stop();
		
		//Pane Größe verändert
		// Breite
		plan2D.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
		    	// fitZoom depends on the pane size, so it is recomputed on every width change
		    	// before the canvas follows.
		    	fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight());
		    	if(plan.modus == PlanModus.MAUS)	//Sonderfall es darf nur Move möglich sein!
		    		plan.modus = PlanModus.MOVE;
				// canvas is null until the first load2DLines, which creates it at the size the
				// pane has then.
				if(canvas != null) {
					canvas.setWidth(plan2DView.getWidth());	//Zeichenfläche zum Verändern bringen & Zeichnen
				}
			}
		});
		// Höhe
		plan2D.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
		    	fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight());
		    	if(plan.modus == PlanModus.MAUS)	//Sonderfall es darf nur Move möglich sein!
		    		plan.modus = PlanModus.MOVE;
				if(canvas != null) {
					canvas.setHeight(plan2DView.getHeight());	//Zeichenfläche zum Verändern bringen & Zeichnen
				}
			}
		});

		// Bei nicht Pane focus keine keyModi!
		plan2D.focusedProperty().addListener(new ChangeListener<Boolean>(){
	        @Override
	        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue){
	        	// Only losing focus matters: keyModus goes back to NONE and Esc no longer undoes
	        	// the last added element.
	        	if(!newValue) {
	        		keyModus = KeyModusTypes.NONE;
	        		undoEsc = false;
	        	}
	        }
	    });

		// ***** Plan Context Menu *****
		// --------------------------------
		prefs.put("grafikContextMenu", GrafikContextMenu.INFORMATION.toString());
        MenuItem itemInfo = new MenuItem(Messages.getString("Plan2DController.Information")); 
        itemInfo.setGraphic(new ImageView(new Image("/de/bratator/images/message.png", 16, 16, true, true))); 
        itemInfo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.INFORMATION.toString()); 
            	runContextMenuGrafik();
            }
        });
        // Data-set item: the hit line is selected in the data table and the data view is opened.
        MenuItem itemDaten = new MenuItem(Messages.getString("Plan2DController.Datensatz")); 
        itemDaten.setGraphic(new ImageView(new Image("/de/bratator/images/vector_line.png", 16, 16, true, true))); 
        itemDaten.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.DATENSATZ.toString()); 
            	runContextMenuGrafik();
            }
        });
        // Label item: the hit line's label opens for editing in a field placed at its station.
        MenuItem itemBezeichnung = new MenuItem(Messages.getString("Plan2DController.Bezeichnung")); 
        itemBezeichnung.setGraphic(new ImageView(new Image("/de/bratator/images/symbol_letter.png", 16, 16, true, true))); 
        itemBezeichnung.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.BEZEICHNUNG.toString()); 
            	runContextMenuGrafik();
            }
        });
        // Coordinates item: shows latitude, longitude and height of the hit station and keeps them
        // as clipboard text and clipboard coordinate.
        MenuItem itemKoordinaten = new MenuItem(Messages.getString("Plan2DController.Koordinaten")); 
        itemKoordinaten.setGraphic(new ImageView(new Image("/de/bratator/images/location_pin.png", 16, 16, true, true))); 
        itemKoordinaten.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.KOORDINATEN.toString()); 
            	runContextMenuGrafik();
            }
        });
        MenuItem itemAbstand = new MenuItem(Messages.getString("Plan2DController.Abstandsmessung")); 
        itemAbstand.setGraphic(new ImageView(new Image("/de/bratator/images/tape_measure.png", 16, 16, true, true))); 
        itemAbstand.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.ABSTAND.toString()); 
            	// Clearing the start station makes the next hit the start of a new measurement
            	// rather than its end.
            	linieAbstand = null;
        		bratatorController.setStatus(""); //$NON-NLS-1$
            	runContextMenuGrafik();
            }
        });
        // Direction item: reverses the survey direction of the hit station and of the side lines
        // that branch there.
        MenuItem itemRichtung = new MenuItem(Messages.getString("Plan2DController.Richtung")); 
        itemRichtung.setGraphic(new ImageView(new Image("/de/bratator/images/signpost2.png", 16, 16, true, true))); 
        itemRichtung.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.RICHTUNG.toString()); 
        		bratatorController.setStatus(""); //$NON-NLS-1$
            	runContextMenuGrafik();
            }
        });
        // Profile item: the first click picks a station, a later click on empty space places its
        // profile.
        MenuItem itemProfil = new MenuItem(Messages.getString("Plan2DController.Profil")); 
        itemProfil.setGraphic(new ImageView(new Image("/de/bratator/images/vector_profil.png", 16, 16, true, true))); 
        itemProfil.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
        		prefs.put("grafikContextMenu", GrafikContextMenu.PROFIL.toString()); 
        		bratatorController.setStatus(""); //$NON-NLS-1$
            	runContextMenuGrafik();
            }
        });
        MenuItem itemÜbersicht = new MenuItem(Messages.getString("Plan2DController.Übersicht")); 
        itemÜbersicht.setGraphic(new ImageView(new Image("/de/bratator/images/view_1_1.png", 16, 16, true, true))); 
        itemÜbersicht.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
        		// The view position is stored with the model, so changing it marks the model
        		// unsaved.
        		mainApp.getDataModel().setSaved(false);
        		ribbonController.handlePlan_Übersicht();
            }
        });
        MenuItem itemZeichnen = new MenuItem(Messages.getString("Plan2DController.Zeichnen")); 
        itemZeichnen.setGraphic(new ImageView(new Image("/de/bratator/images/pencil.png", 16, 16, true, true))); 
        itemZeichnen.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
        		ribbonController.handleView_Elements();
            }
        });
        SeparatorMenuItem separator1 = new SeparatorMenuItem();
        contextMenuGrafik.getItems().addAll(itemInfo, itemDaten, itemBezeichnung, itemKoordinaten, itemAbstand, itemRichtung, itemProfil
        , separator1, itemÜbersicht, itemZeichnen
        );

		// ***** Teilblatt Context Menu *****
		// --------------------------------
        // Seiten
        MenuItem itemSeiten = new MenuItem(Messages.getString("Plan2DController.Teilblattposition")); 
        itemSeiten.setGraphic(new ImageView(new Image("/de/bratator/images/frame_pages.png", 16, 16, true, true))); 
        itemSeiten.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	mainApp.getDataModel().setSaved(false);
            	// Plan menu items follow the same pattern under planContextMenu; with sheet layout
            	// on, a left click repeats the last stored choice.
            	prefs.put("planContextMenu", PlanContextMenu.TEILBLATT.toString()); 
            	runContextMenuPlan();
            }
        });
        MenuItem itemAuswahl = new MenuItem(Messages.getString("Plan2DController.TeilblattAuswählen")); 
        itemAuswahl.setGraphic(new ImageView(new Image("/de/bratator/images/frame_pages_select.png", 16, 16, true, true))); 
        itemAuswahl.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	mainApp.getDataModel().setSaved(false);
            	prefs.put("planContextMenu", PlanContextMenu.AUSWAHL.toString()); 
            	runContextMenuPlan();
            }
        });
        // Sheet copy item: copies the sheet under the click through the cave list controller.
        MenuItem itemKopieren = new MenuItem(Messages.getString("Plan2DController.TeilblattKopieren")); 
        itemKopieren.setGraphic(new ImageView(new Image("/de/bratator/images/clipboard_empty.png", 16, 16, true, true))); 
        itemKopieren.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	mainApp.getDataModel().setSaved(false);
            	prefs.put("planContextMenu", PlanContextMenu.SNAPSHOT.toString()); 
            	runContextMenuPlan();
            }
        });
        MenuItem itemÜbersicht2 = new MenuItem(Messages.getString("Plan2DController.Übersicht")); 
        itemÜbersicht2.setGraphic(new ImageView(new Image("/de/bratator/images/view_1_1.png", 16, 16, true, true))); 
        itemÜbersicht2.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	mainApp.getDataModel().setSaved(false);
            	ribbonController.handlePlan_Übersicht();
            }
        });
        SeparatorMenuItem separator2 = new SeparatorMenuItem();
        contextMenuPlan.getItems().addAll(itemAuswahl, itemSeiten, itemKopieren, separator2, itemÜbersicht2);

		// ***** Zeichnen Context Menu *****
		// --------------------------------
        MenuItem itemZeichnen3 = new MenuItem(Messages.getString("Plan2DController.Zeichnen")); 
        itemZeichnen3.setGraphic(new ImageView(new Image("/de/bratator/images/pencil.png", 16, 16, true, true))); 
        itemZeichnen3.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawElement();
            }
        });
        MenuItem itemUndo = new MenuItem(Messages.getString("Plan2DController.Wiederholen")); 
        itemUndo.setGraphic(new ImageView(new Image("/de/bratator/images/redo.png", 16, 16, true, true))); 
        itemUndo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	// Acts on zeichnung directly; this menu only opens in drawing modes, and
            	// handle_Mouse_Released only reaches that point with zeichnung set.
            	zeichnung.redoLast();
        		draw();
            }
        });
        MenuItem itemRedo = new MenuItem(Messages.getString("Plan2DController.Rückgängig")); 
        itemRedo.setGraphic(new ImageView(new Image("/de/bratator/images/undo.png", 16, 16, true, true))); 
        itemRedo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	// With a selection present, a first press only clears the selection; in MOVE_1 the
            	// selection is the single element picked by the press, so the undo goes through.
            	if (zeichnung.isElementSelected() && modus != DrawModus.MOVE_1)
            	{
        			zeichnung.deselectAll();
            	}
            	else
            	{
            		zeichnung.undoLast();
            	}
        		draw();
            }
        });
        MenuItem itemSelect = new MenuItem(Messages.getString("Plan2DController.Auswählen")); 
        itemSelect.setGraphic(new ImageView(new Image("/de/bratator/images/selection.png", 16, 16, true, true))); 
        itemSelect.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawSelect();
            	zeichnung.deselectAll();
    			draw();
            }
        });
        MenuItem itemChange = new MenuItem(Messages.getString("Plan2DController.Ändern")); 
        itemChange.setGraphic(new ImageView(new Image("/de/bratator/images/draw_text_arial.png", 16, 16, true, true))); 
        itemChange.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawChange();
            	zeichnung.deselectAll();
    			draw();
            }
        });
        MenuItem itemMove = new MenuItem(Messages.getString("Plan2DController.Verschieben")); 
        itemMove.setGraphic(new ImageView(new Image("/de/bratator/images/hand_point_up.png", 16, 16, true, true))); 
        itemMove.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawMove();
            }
        });
        MenuItem itemClipShort = new MenuItem(Messages.getString("Plan2DController.Kurz")); 
        itemClipShort.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {	
            	// The three clip items pass a modifier code in place of a held key: NONE for
            	// short, SHIFT for long, CTRL for cut.
            	ribbonController.handleDrawClip(KeyModusTypes.NONE);
            }
        });
        MenuItem itemClipLong= new MenuItem(Messages.getString("Plan2DController.Lang")); 
        itemClipLong.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawClip(KeyModusTypes.SHIFT);
            }
        });
        MenuItem itemClipCut= new MenuItem(Messages.getString("Plan2DController.Trennen")); 
        itemClipCut.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawClip(KeyModusTypes.CTRL);
            }
        });
        MenuItem itemDeletePoint = new MenuItem(Messages.getString("Plan2DController.PunktLöschen")); 
        itemDeletePoint.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawDeletePoint();
            }
        });
        MenuItem itemConnect = new MenuItem(Messages.getString("Plan2DController.Verbinden")); 
        itemConnect.setGraphic(new ImageView(new Image("/de/bratator/images/schluss.png", 16, 16, true, true))); 
        itemConnect.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawConnect();
            }
        });
        MenuItem itemMirror = new MenuItem(Messages.getString("Plan2DController.Spiegeln")); 
        itemMirror.setGraphic(new ImageView(new Image("/de/bratator/images/mirror_horizontally.png", 16, 16, true, true))); 
        itemMirror.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	// The mirror axis passes through startKoor, the plan point of the right click that
            	// opened this menu; the tool then switches to moving so the result can be dragged.
            	mirrorDraw();
            	ribbonController.handleDrawMove();
            }
        });
        MenuItem itemDelete = new MenuItem(Messages.getString("Plan2DController.Löschen")); 
        itemDelete.setGraphic(new ImageView(new Image("/de/bratator/images/delete.png", 16, 16, true, true))); 
        itemDelete.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawDelete();
            }
        });
        MenuItem itemCopy = new MenuItem(Messages.getString("Plan2DController.Kopieren")); 
        itemCopy.setGraphic(new ImageView(new Image("/de/bratator/images/clipboard_empty.png", 16, 16, true, true))); 
        itemCopy.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	copyDraw();
            }
        });
        MenuItem itemPaste = new MenuItem(Messages.getString("Plan2DController.Einfügen")); 
        itemPaste.setGraphic(new ImageView(new Image("/de/bratator/images/clipboard_paste.png", 16, 16, true, true))); 
        itemPaste.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	// Pasted elements land at startKoor, the press point that opened the menu, and the
            	// move tool follows so they can be placed.
            	pasteDrawCursor();
            	ribbonController.handleDrawMove();
            }
        });
        MenuItem itemDrawÜbersicht = new MenuItem(Messages.getString("Plan2DController.Übersicht")); 
        itemDrawÜbersicht.setGraphic(new ImageView(new Image("/de/bratator/images/view_1_1.png", 16, 16, true, true))); 
        itemDrawÜbersicht.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	mainApp.getDataModel().setSaved(false);
            	ribbonController.handlePlan_Übersicht();
            }
        });
        MenuItem itemGrafik = new MenuItem(Messages.getString("Plan2DController.Grafik")); 
        itemGrafik.setGraphic(new ImageView(new Image("/de/bratator/images/magnifying_glass.png", 16, 16, true, true))); 
        itemGrafik.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleView_Grafik();
            }
        });
        SeparatorMenuItem separator3 = new SeparatorMenuItem();
        final Menu subMenuClip = new Menu(Messages.getString("Plan2DController.Abschneiden")); 
        subMenuClip.setGraphic(new ImageView(new Image("/de/bratator/images/army_knife.png", 16, 16, true, true)));
        subMenuClip.getItems().addAll(itemClipShort, itemClipLong, itemClipCut, itemDeletePoint);
        contextMenuDraw.getItems().addAll(itemZeichnen3, itemSelect, itemMove, itemDelete, itemCopy, itemPaste, itemChange, subMenuClip, itemConnect, itemMirror, itemRedo, itemUndo
                , separator3, itemDrawÜbersicht, itemGrafik
                );

		// ***** TextField lose focus change *****
		// -------------------------------------
		// Übernimmt den Text in das neue bzw. geänderte Textelement
		textField.focusedProperty().addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue) {
					if(modus == DrawModus.DRAW)	{
						// textElementLast is handled first: when a new text is started while a
						// field is still open, the open element was moved there and this focus
						// loss commits it.
						if(textElementLast != null)	{//neue Bezeichnung
							if(!textField.getText().isEmpty()) {
								textElementLast.setText(textField.getText());
								undoEsc = true;
								zeichnung.add(textElementLast);
							}
							textElementLast = null;
						}
						else if(textElementLast == null && textElement != null)	{//neue Bezeichnung
							if(!textField.getText().isEmpty()) {
								textElement.setText(textField.getText());
								undoEsc = true;
								zeichnung.add(textElement);
							}
							textElement = null;
						}
					}
					else {
						if(textElementLast != null) {//Bezeichnung ändern
							// zeichnung.change is called while the element still holds its old
							// text.
							if(!textElementLast.getText().equals(textField.getText()))
								zeichnung.change(textElementLast);
							textElementLast.setText(textField.getText());
							if(textField.getText().isEmpty())
								zeichnung.remove(textElementLast);
							textElementLast = null;
						}
						else if(textElementLast == null && textElement != null) {//Bezeichnung ändern
							if(!textElement.getText().equals(textField.getText()))
								zeichnung.change(textElement);
							textElement.setText(textField.getText());
							if(textField.getText().isEmpty())
								zeichnung.remove(textElement);
							textElement = null;
						}
					}
					textField.setVisible(false);
					draw();
				}
			}
		});
		// Alle View Modi .. Bezeichnung ändern
		bezeichnungField.focusedProperty().addListener(new ChangeListener<Boolean>(){
	        @Override
	        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue){
	        	// Losing focus writes the field text to the label of bezeichnungLinie when one is
	        	// set, then repaints the plan and the cave list, which shows labels and colours.
	        	if(!newValue) {
	    			mainApp.getDataModel().setSaved(false);
	        		if(bezeichnungLinie != null) {
		        		bezeichnungLinie.setBezeichnung(bezeichnungField.getText());
	        		}
	        		bezeichnungField.setVisible(false);
	        		draw();
	    			cavelistController.drawCaves(); //Caveliste oben Bezeichnungen und Farben
	        	}
	        }
	    });
	}

	/**
	 * In DRAW mode a request for the text cursor is answered with a pencil image whose hot spot is
	 * 4,28 px, except for the text types TEXT_A, TEXT_T and TEXT_C, which keep the text cursor.
	 */
	public void setCursor(Cursor cursor) {

		if (modus == DrawModus.DRAW 
				&& cursor == Cursor.TEXT
				&& getType() != DrawTypes.TEXT_A
				&& getType() != DrawTypes.TEXT_T
				&& getType() != DrawTypes.TEXT_C) {
			Image image = new Image("/de/bratator/images/cursor_draw.png");
			plan2D.setCursor(new ImageCursor(image, 4, 28));
		} else {
			plan2D.setCursor(cursor);
		}

	}

	public void setStyle(FontStyle style) {
		this.style = style;
	}

	public void setAlign(FontAlign align) {
		this.align = align;
	}

	/**
	 * Converts the last press point startX/startY to plan metres and applies the stored plan menu
	 * choice there. Example: pane 800 px wide, zoom 100, fitZoom 2 and punktZoom.x 10 put a press
	 * at x 500 at (500 - 400) / 2 + 10 = 60 m; y is flipped, so points above the centre get larger
	 * values.
	 */
	private void runContextMenuPlan() {

		String planContextMenu = prefs.get("planContextMenu", "");

		if (planContextMenu.equals(PlanContextMenu.TEILBLATT.toString())) {
			mainApp.getDataModel().setSaved(false);
			double offsetX, offsetY;

			offsetX = (startX - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100)
					+ ansicht.getPunktZoom().x;
			offsetY = -(startY - plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100)
					+ ansicht.getPunktZoom().y;

			ansicht.setOffsetX(offsetX);
			ansicht.setOffsetY(offsetY);

			bratatorController.setStatus("");
			cavelistController.drawCaves();

		} else if (planContextMenu.equals(PlanContextMenu.AUSWAHL.toString())) {
			mainApp.getDataModel().setSaved(false);

			double auswahlX, auswahlY;

			auswahlX = (startX - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100)
					+ ansicht.getPunktZoom().x;
			auswahlY = -(startY - plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100)
					+ ansicht.getPunktZoom().y;

			// The sheet containing this plan point becomes the selected one.
			ansicht.selectTeilblatt(new Punkt(auswahlX, auswahlY, 0.0));

			bratatorController.setStatus("");
			cavelistController.drawCaves();

		} else if (planContextMenu.equals(PlanContextMenu.SNAPSHOT.toString())) {
			mainApp.getDataModel().setSaved(false);

			// Auswahl Snapshot
			double auswahlX, auswahlY;

			auswahlX = (startX - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100)
					+ ansicht.getPunktZoom().x;
			auswahlY = -(startY - plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100)
					+ ansicht.getPunktZoom().y;

			cavelistController.copyTeilblatt(auswahlX, auswahlY);

			bratatorController.setStatus("");
			cavelistController.drawCaves();
		}
	}

	/**
	 * Finds the survey line at the press point and applies the stored grafik menu choice. The
	 * first part sets the highlights, the second, when a line was hit, shows or edits its details,
	 * and the last handles a click on empty space, which completes a profile placement and ends a
	 * measurement.
	 */
	private void runContextMenuGrafik() {

		String grafikContextMenu = prefs.get("grafikContextMenu", "");

		// searchLine works on screen pixels, so the raw press position and the pane size are
		// passed rather than plan coordinates.
		Linie linie = ansicht.searchLine(caveData, startX, startY, plan2DView.getWidth(), plan2DView.getHeight(),
				mainApp.getDataModel().getRibbon());

		//Bezeichnung übertragen
		if (grafikContextMenu.equals(GrafikContextMenu.BEZEICHNUNG.toString())) {
			linieCursor = null;
			linieMess = null;
			cavedatatableController.searchLine(linie);
			draw();
		}
		// Start und Endpunkt Messung
		else if (grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString()) && linieAbstand != null) {
			if (linieAbstand != null && linie != null) {
				if (grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString()) && linieAbstand != null) {
					linieMess = linie;
					draw();
				}
			} else {
				linieCursor = null;
				linieMess = null;
				draw();
			}

		} else {
			// Every other choice highlights the hit line, or clears the highlight on a miss, and
			// selects it in the data table.
			linieCursor = linie;
			linieMess = null;
			cavedatatableController.searchLine(linie);
			draw();
		}

		// Wenn ein Punkt gefunden
		if (linie != null) {

			if (grafikContextMenu.equals(GrafikContextMenu.DATENSATZ.toString())) {

				ribbonController.handleView_Daten();

			} else if (grafikContextMenu.equals(GrafikContextMenu.INFORMATION.toString())) {

				// The status uses the absolute height, the line's z plus the cave's z offset. The
				// azimuth goes from radians to 0 to 360 degrees: -pi/2 gives -90 + 360 = 270, and
				// % 360 maps 370 back to 10. The adjustment appears both as a percentage and as
				// its share of the measured length in metres.
				String höhenbezug = Messages.getString("Plan2DController.Tiefe");// Tiefe String

				//Höhe = Seehöhe
				if (mainApp.getDataModel().getRibbon().getHöhenBezug() == Huf6henBezug.SEEHÖHE)
					höhenbezug = Messages.getString("Plan2DController.Höhe");

				bratatorController.setStatus(
						linie.getCave().getTitel() 
						+ ", " 
						+ Messages.getString("Plan2DController.Punkt")
						+": " 
						+ linie.getNummer() 
						+ ", " 
						+ höhenbezug + ": "
						+ String.format("%.2f", linie.getZ() + linie.getCave().getKoor().z)
						+ " m, " 
						+ Messages.getString("Plan2DController.BerechneteLänge") 
						+ ": "
						+ String.format("%.2f", linie.getLinieLänge()) 
						+ " m, " 
						+ Messages.getString("Plan2DController.BerechneterAzimut")
						+ ": " 
						+ String.format("%.2f",
								(linie.getLinieAzimutOrig() / Math.PI * 180 + 360) % 360)
						+ "°, " 
						+ Messages.getString("Plan2DController.BerechneterNeigung")
						+ ": " 
						+ String.format("%.2f", linie.getLinieNeigungOrig() / Math.PI * 180) 
						+ "°, "
						+ Messages.getString("Plan2DController.Ausgleich") 
						+ ": " + String.format("%.1f", linie.getAusgleich() * 100) 
						+ " % (" 
						+ String.format("%.2f", linie.getAusgleich() * linie.getLänge()) + " m)");

			} else if (grafikContextMenu.equals(GrafikContextMenu.BEZEICHNUNG.toString())) {

				bezeichnungField.setText(linie.getBezeichnung());

				//Berechnung der Textlänge
				Text text = new Text(linie.getBezeichnung());
				// The field is as wide as the label plus 40 px, at least 100 px: a 30 px label
				// gives 100, a 150 px label 190.
				double len = Math.max(100, text.getLayoutBounds().getWidth() + 40);
				bezeichnungField.setPrefWidth(len);

				// getPunktDC is measured from the pane centre with y up, hence plus for x and
				// minus for y; the field sits 24 px above the station.
				bezeichnungField.setTranslateX(plan2DView.getWidth() / 2 + linie.getPunktDC().x - 1);
				bezeichnungField.setTranslateY(plan2DView.getHeight() / 2 - linie.getPunktDC().y - 24);

				bezeichnungField.setVisible(true);
				bezeichnungField.requestFocus();
				bezeichnungLinie = linie;

			} else if (grafikContextMenu.equals(GrafikContextMenu.KOORDINATEN.toString())) {

				// The clipboard coordinate is replaced even when it is null, so a station without
				// a location clears it.
				Koordinaten koor = cavedatatableController.getLocation(linie);
				cavelistController.setClipboardKoor(koor);// Start, Ziel für Route;

				if (koor != null) {

					String status = 
							Messages.getString("Plan2DController.Breite") 
							+ ": "
							+ String.format("%.7f", koor.getLat()) 
							+ "°, " 
							+ Messages.getString("Plan2DController.Länge") 
							+ ": "
							+ String.format("%.7f", koor.getLon()) 
							+ "°, " 
							+ Messages.getString("Plan2DController.Höhe") 
							+ ": "
							+ String.format("%.2f", koor.getAlt()) 
							+ " m";

					bratatorController.setClipboard(status);

					// The surface height above the station is the terrain value at the station
					// minus the terrain value stored for the cave, minus the station's altitude,
					// plus the cave's altitude. It is added only when both terrain values are
					// above 0.
					double dem = linie.getCave().getElevationService(koor.getLat(), koor.getLon());

					// Nenne die Oberflächenhöhe über dem Punkt
					if (linie.getCave().getDem() > 0 && dem > 0) {
						double oberfläche = dem - linie.getCave().getDem() -koor.getAlt() + linie.getCave().getAlt();

						status += ", " + Messages.getString("Plan2DController.Oberfläche") + ": "
								+ String.format("%.2f", oberfläche) + " m";
					}

					bratatorController.setStatus(status);
				}

			} else if (grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString())) {

				// The first hit stores the start; later hits show start, end and distances from
				// absolute coordinates, station plus cave offset, so stations of different caves
				// compare. Example: start 0,0,0 and end 3,4,-12 give 13 m in space, 5 m horizontal
				// and -12 m vertical, end minus start. The start stays set, so further hits
				// measure from it until a click on empty space.
				if (linieAbstand == null) {
					linieAbstand = linie;
					bratatorController
					.setStatus(Messages.getString("Plan2DController.Startpunkt") + ": " + linieAbstand.getNummer());
				} else {

					String weg = "";
					if (mainApp.getDataModel().calcWeg(linieAbstand, linie)) {
						weg = ", " + Messages.getString("Plan2DController.Weg") + ": "
								+ String.format("%.2f", mainApp.getDataModel().getWeg()) + " m";
					}

					bratatorController.setStatus(Messages.getString("Plan2DController.Startpunkt") + ": "
							+ linieAbstand.getNummer() + ", " + Messages.getString("Plan2DController.Endpunkt") + ": "
							+ linie.getNummer() + ", " + Messages.getString("Plan2DController.Abstand") + ": "
							+ String.format("%.2f",
									Math.sqrt(Math.pow(
											linie.getX() + linie.getCave().getKoor().x
											- linieAbstand.getX() - linieAbstand.getCave().getKoor().x, 2)
											+ Math.pow(linie.getY() + linie.getCave().getKoor().y
													- linieAbstand.getY()
															- linieAbstand.getCave().getKoor().y, 2)
											+ Math.pow(linie.getZ() + linie.getCave().getKoor().z
													- linieAbstand.getZ()
															- linieAbstand.getCave().getKoor().z, 2)))
							+ " m, "

							+ Messages.getString("Plan2DController.Horizontal") + ": "
							+ String.format("%.2f",
									Math.sqrt(Math.pow(
											linie.getX() + linie.getCave().getKoor().x
											- linieAbstand.getX() - linieAbstand.getCave().getKoor().x, 2)
											+ Math.pow(linie.getY() + linie.getCave().getKoor().y
													- linieAbstand.getY()
															- linieAbstand.getCave().getKoor().y, 2)))
							+ " m, " 
							+ Messages.getString("Plan2DController.Vertikal") + ": "
							+ String.format("%.2f",
									linie.getZ() + linie.getCave().getKoor().z
									- linieAbstand.getZ() - linieAbstand.getCave().getKoor().z)
							+ " m" + weg);
				}

			} else if (grafikContextMenu.equals(GrafikContextMenu.RICHTUNG.toString())) {

				// Only stations of a cave are reversed. The direction is negated, as is that of
				// every side line hanging off this station, meaning it references this passage and
				// point and has no point of its own; the cave is then recalculated and the method
				// returns.
				if (linie.getCave() != null && !linie.getPunkt().isEmpty()) {
					linie.setRichtung(-linie.getRichtung());

					//Kompensiere Umkehrung in den darauf folgenden Linien
					mainApp.getDataModel().setFilteredCalcCaveData(linie.getCave());
					for (Linie hilfsLinie : mainApp.getDataModel().getFilteredCalcData()) {
						if (linie.getGang() == hilfsLinie.getRefGang()
								&& linie.getPunkt().equals(hilfsLinie.getRefPunkt()) 
								&& hilfsLinie.getPunkt().isEmpty()) {
							hilfsLinie.setRichtung(-hilfsLinie.getRichtung());
						}
					}

					//Berechne
					mainApp.getDataModel().setSaved(false);
					mainApp.getDataModel().calcCave(linie.getCave());
					cavelistController.drawCaves();
				
					return;
				}

			} else if (grafikContextMenu.equals(GrafikContextMenu.PROFIL.toString())
					&& linie.getCave() != null 
					&& !linie.getPunkt().isEmpty()) {
				// A station without a stored profile offset waits in linieProfil for a click on
				// empty space, which places the profile there; a station with one offers to delete
				// it.
				if ((linie.getProfilX() == 0) || (linie.getProfilY() == 0)) {

					linieProfil = linie;
					bratatorController.setStatus(
							Messages.getString("Plan2DController.ProfilEinfügen") + ": " + linie.getNummer());

				} else {

					// Yes - No
					AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
					alert.setTitle(Messages.getString("CaveListController.Löschen"));
					alert.setContentText(Messages.getString("Plan2DController.ProfilLöschen"));

					ButtonType buttonTypeYes = new ButtonType(Messages.getString("BrataTor.Ja"), ButtonBar.ButtonData.YES);
					ButtonType buttonTypeNo = new ButtonType(Messages.getString("BrataTor.Nein"), ButtonBar.ButtonData.NO);

					alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
					alert.create();
					alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

					Optional<ButtonType> result = alert.showAndWait();
					if (result.get() == buttonTypeYes) {
						// Yes resets the profile code and both offsets to zero, so the next
						// profile click on this station picks it again.
						linie.setProfil(0L);
						linie.setProfilX(0);
						linie.setProfilY(0);
						mainApp.getDataModel().setSaved(false);
						cavelistController.drawCaves();
						bratatorController.setStatus("");
					}

				}
			}
		} else // Reset Profil
		{
			// Completes a pending profile placement: the offset is the clicked plan point minus
			// the station's position in the current display type, and the profile code records
			// that type, 1 for longitudinal section, 2 for profile, 0 otherwise. Example: in plan
			// view a click at x 120 on a station at 100 in a cave offset by 5 stores 15.
			if ((grafikContextMenu.equals(GrafikContextMenu.PROFIL.toString())) && (linieProfil != null)) {
				double profilX, profilY;

				profilX = (startX - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100)
						+ ansicht.getPunktZoom().x;
				profilY = -(startY - plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100)
						+ ansicht.getPunktZoom().y;

				if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
					linieProfil.setProfilX(profilX - linieProfil.getL() - linieProfil.getCave().getLg());
					linieProfil.setProfilY(profilY - linieProfil.getZ() - linieProfil.getCave().getZ());
					linieProfil.setProfil(1L);
				} else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) {
					linieProfil.setProfilX(profilX - linieProfil.getP() - linieProfil.getCave().getPg());
					linieProfil.setProfilY(profilY - linieProfil.getZ() - linieProfil.getCave().getZ());
					linieProfil.setProfil(2L);
				} else {
					linieProfil.setProfilX(profilX - linieProfil.getX() - linieProfil.getCave().getX());
					linieProfil.setProfilY(profilY - linieProfil.getY() - linieProfil.getCave().getY());
					linieProfil.setProfil(0L);
				}
				
				linieProfil = null;
				mainApp.getDataModel().getRibbon().setLayoutProfile(true);
				mainApp.getDataModel().setSaved(false);
				cavelistController.drawCaves();
			}

			// A click on empty space ends any distance measurement and clears the status and
			// clipboard text.
			linieAbstand = null;

			bratatorController.setStatus("");
			bratatorController.setClipboard("");

			if (grafikContextMenu.equals(GrafikContextMenu.KOORDINATEN.toString()))
				cavelistController.setClipboardKoor(null);
		}
	}

	/**
	 * Records the press for the drag and release handlers: startX/startY in pixels,
	 * contextX/contextY in screen coordinates for click detection at release, and
	 * startPosition/startKoor as the same point in pixels and in plan metres.
	 */
	@FXML
	private void handle_Mouse_Pressed(MouseEvent event) {

		// Makes the first move, scale or rotate after this press call changeSelected once before
		// altering the selection.
		change = true;
		contextMenuGrafik.hide();
		contextMenuDraw.hide();
		contextMenuPlan.hide();
		// Focus goes to the pane, so the key handlers receive keys and an open text field loses
		// focus and is committed.
		plan2D.requestFocus();

		startX = event.getX();
		startY = event.getY();
		contextX = event.getScreenX();
		contextY = event.getScreenY();

		//Quitte ohne Zeichnung
		if (modus == DrawModus.VORLAGE) {
			// A radius of -1 keeps the circle preview hidden; template mode records the press and
			// draws nothing.
			circle.setRadius(-1);
			return;
		}

		// Abbruch
		if (zeichnung == null || modus == DrawModus.VIEW)
			return;

		// detail is pixels per plan metre. textWidth is pixels per printed point: detail scaled by
		// the map scale and by 2.54/72 cm per point. Example: detail 2 and scale 500 give 2 * 5 *
		// 0.0353 = 0.35 px.
		double detail = ansicht.getZoom() / 100 * fitZoom;
		double textWidth = ansicht.getZoom() / 100 * fitZoom * ansicht.getMaßstabDouble() / 100 / 72 * 2.54;

		//Set Polyline
		startPosition = new Point2D(event.getX(), event.getY());
		endPosition = new Point2D(event.getX(), event.getY());

		// Plan metres of the press: offset from the pane centre divided by pixels per metre, plus
		// the view centre, with y flipped.
		startKoor = new Point2D(
				(event.getX() - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
				-(event.getY() - plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);
		endKoor = new Point2D(startKoor.getX(), startKoor.getY());

		line.clear();

		polyline.getPoints().clear();
		polyline.getPoints().add(event.getX());
		polyline.getPoints().add(event.getY());

		// Preview strokes are red while selecting or moving and blue while drawing.
		if (modus != DrawModus.DRAW) {
			polyline.setStroke(Color.RED);
			polyline.setStrokeWidth(1.5);
			
			polygon.setStroke(Color.RED);
			polygon.setStrokeWidth(1.5);
			
			circle.setStroke(Color.RED);
			circle.setStrokeWidth(1.5);	
		} else {
			polyline.setStroke(Color.BLUE);
			polyline.setStrokeWidth(1.5);
			
			polygon.setStroke(Color.BLUE);
			polygon.setStrokeWidth(1.5);
			
			circle.setStroke(Color.BLUE);
			circle.setStrokeWidth(1.5);	
		}

		// Any press that gets this far marks the model unsaved, even if nothing ends up drawn.
		mainApp.getDataModel().setSaved(false);

		// Return wegen Lernfunktion
		if (type == DrawTypes.LEARN) {
			// The learn type records a fixed diamond of five points 100 units from the origin and
			// stops handling the press.
			line.add(new Point2D(0.0, -100.0));
			line.add(new Point2D(-100.0, 0.0));
			line.add(new Point2D(0.0, 100.0));
			line.add(new Point2D(100.0, 0.0));
			line.add(new Point2D(0.0, -99.0));
			return;
		}

		// In single-move mode the element under the press becomes the only selection, so the
		// following drag moves just that element.
		if (modus == DrawModus.MOVE_1) {
			zeichnung.deselectAll();
			zeichnung.setSelectedPoint(new Point2D(startPosition.getX(), startPosition.getY()), 
					new Point2D(startKoor.getX(), startKoor.getY()));
			draw();
		}

		// Erzeuge Feld zum zeichnen
		if (modus == DrawModus.DRAW && event.getButton() == MouseButton.PRIMARY) {

			// Snap to the nearest existing point
			Point2D p = zeichnung.findClosest(
					new Point2D(startKoor.getX(), startKoor.getY()), Math.max(textWidth * 2, 10) / detail, type);

			if (p != null) {
				startKoor = p;
			}

			// Start Points Maße
			line.add(new Point2D(0.0, 0.0));
		}


		//Zeichne Polygon
		if (((type == DrawTypes.POLY) || (type == DrawTypes.POLY_FILL)) && polygon.getPoints().size() == 0) {
			polygon.getPoints().add(startPosition.getX());
			polygon.getPoints().add(startPosition.getY());

			pline.clear();
			pline.add(new Point2D(0.0, 0.0));
			polyPosition = new Point2D(event.getX(), event.getY());
			polyKoor = new Point2D(startKoor.getX(), startKoor.getY());
		}

	}

	/*
	 * Controller of the plan view. Handles the mouse release on the plan canvas:
	 * it decides between context menus, text entry, and the drawing of the
	 * various element types.
	 */
	@FXML
	private void handle_Mouse_Released(MouseEvent event) {
		contextMenuGrafik.hide();
		contextMenuDraw.hide();
		contextMenuPlan.hide();
		// Any release ends the window in which Esc undoes the last addition; adding an element
		// below opens it again.
		undoEsc = false;
		if (modus != DrawModus.VORLAGE) {
			// With sheet layout shown, a click is always a sheet action, even in drawing modes.
			if (mainApp.getDataModel().getRibbon().isLayoutTeilblätter()) {
				// Equal screen coordinates at press and release mean a click; after any drag, such
				// as panning, no menu opens.
				if (contextX == event.getScreenX() && contextY == event.getScreenY()) {
					if (event.getButton() == MouseButton.SECONDARY) {
						contextMenuPlan.show(plan2D, event.getScreenX(), event.getScreenY());
					} else if (event.getButton() == MouseButton.PRIMARY) {
						runContextMenuPlan();
					}
				}
			} else {
				if (modus == DrawModus.VIEW) {
					if (contextX == event.getScreenX() && contextY == event.getScreenY()) {
						if (event.getButton() == MouseButton.SECONDARY) {
							contextMenuGrafik.show(plan2D, event.getScreenX(), event.getScreenY());
						} else if (event.getButton() == MouseButton.PRIMARY) {
							runContextMenuGrafik();
						}
					}
				} else if (zeichnung != null) {
					// The rubber band is cleared on every release in a drawing mode.
					polyline.getPoints().clear();
					double detail = (ansicht.getZoom() / 100.0) * fitZoom;
					double textWidth = (ansicht.getZoom() / 100.0) * fitZoom * ansicht.getMaßstabDouble() / 100.0 / 72.0 * 2.54;
					if (event.getButton() == MouseButton.SECONDARY) {
						if (contextX == event.getScreenX() && contextY == event.getScreenY()) {
							contextMenuDraw.show(plan2D, event.getScreenX(), event.getScreenY());
						}
					} else if (modus == DrawModus.CHANGE) {
						// Only a click with at most 4 px of movement on an existing text opens it
						// for editing; a longer drag in change mode does nothing.
						Element firstText = zeichnung.getFirstText(new Point2D(startKoor.getX(), startKoor.getY()), ansicht.getMaßstabDouble(), mainApp.getDataModel().getSetup());
						if (firstText != null && endPosition.distance(startPosition) <= 4) { // Text von der Zeichnung mit Mausklick getroffen -> editieren
							textElementLast = textElement;
							textElement = firstText;
							plan2D.requestFocus();
							drawFont = mainApp.getDataModel().getSetup().getFont1();
							
							if (textElement.getType() == DrawTypes.TEXT_T) {
								drawFont = mainApp.getDataModel().getSetup().getFont2();
							} else if (textElement.getType() == DrawTypes.TEXT_C) {
								drawFont = mainApp.getDataModel().getSetup().getFont3();
							} else if (textElement.getType() == DrawTypes.TEXT_N) {
								drawFont = "Arial";
							}
							// The field font is the element's size in printed points converted to
							// pixels, clamped to 9 to 144 px so it stays usable at any zoom.
							double fieldTextScale = Math.max(9, Math.min(144, textElement.getScale() * textWidth));
							textField.setFont(new Font(drawFont, fieldTextScale));
							textField.setText(textElement.getText());
							textField.setPadding(new Insets(fieldTextScale * 0.1d));
							Text text = new Text(textElement.getText());
							text.setFont(new Font(drawFont, fieldTextScale));
							// The field is the text width plus three font sizes wide and one row
							// taller than the text's line count, from 2 to 20 rows. Example: two
							// lines at 12 px give a height of 10 + 12 * 1.3 * 3 = 56.8 px.
							double len = (fieldTextScale * 3) + text.getLayoutBounds().getWidth();
							int rows = 1;
							for (int i = 0; i < textElement.getText().length(); i++) {
								if (textElement.getText().charAt(i) == '\n') {
									rows++;
								}
							}
							textField.setPrefWidth(len);
							textField.setPrefHeight(10 + (fieldTextScale * 1.3d * Math.max(2, Math.min(20, rows + 1))));
							Point2D center = calcDrawCenter();
							// Plan to screen, the inverse of the press conversion: offset from the
							// view centre times pixels per metre, plus half the pane, with y
							// flipped.
							double x = ((-center.getX() + textElement.getX()) * ansicht.getZoom() * this.fitZoom / 100.0d) + ((plan2DView.getWidth() / 2.0d));
							double y = ((center.getY() - textElement.getY()) * ansicht.getZoom() * this.fitZoom / 100.0d) + ((plan2DView.getHeight() / 2.0d));
							// Right-aligned text shifts the field left by the full text width and
							// centred text by half, so the field covers the drawn text.
							double xPos = 0;
							if (textElement.getAlign() == FontAlign.LEFT) {
								xPos = 0;
							} else if (textElement.getAlign() == FontAlign.RIGHT) {
								xPos = -text.getLayoutBounds().getWidth();
							} else {
								xPos = -text.getLayoutBounds().getWidth() / 2.0d;
							}
							Point2D fieldPos = new Point2D(x, y);
							textField.setTranslateX(fieldPos.getX() - 8 - (fieldTextScale * 0.1d) + xPos);
							textField.setTranslateY(fieldPos.getY() - 6 - (fieldTextScale * 0.6d * rows));
							textField.setVisible(true);
							textField.requestFocus();
						}
					} else {
						if (modus == DrawModus.MOVE || modus == DrawModus.MOVE_1) {
							// MOVE nicht benutzt
						} else if (modus == DrawModus.SELECT || modus == DrawModus.DELETE) {
							// A drag over 4 px selects by rectangle: the rectangle becomes the
							// current path of gc, and selectPath is given that gc; a shorter
							// movement selects the element at the point.
							if (endPosition.distance(startPosition) > 4) {
								gc.beginPath();
								gc.moveTo(startPosition.getX(), startPosition.getY());
								gc.lineTo(endPosition.getX(), startPosition.getY());
								gc.lineTo(endPosition.getX(), endPosition.getY());
								gc.lineTo(startPosition.getX(), endPosition.getY());
								gc.lineTo(startPosition.getX(), startPosition.getY());
								gc.stroke();
								zeichnung.selectPath(gc, plan2DView.getWidth(), plan2DView.getHeight(), calcDrawCenter(), (ansicht.getZoom() * this.fitZoom / 100.0d));
							} else {
								zeichnung.setSelectedPoint(new Point2D(startPosition.getX(), startPosition.getY()), new Point2D(startKoor.getX(), startKoor.getY()));
								draw();
							}
						} else if (zeichnung.getDrawGroup( type) == DrawGroup.TEXT) {
							// The text angle follows the drag direction in screen degrees when the
							// drag exceeds 4 px, and snaps to the nearest multiple of 90 when
							// within 10 degrees of one. Example: 85 gives 85 % 90 = 85, above 80,
							// so 90; 45 stays 45.
							angle = 0;
							if (endPosition.distance(startPosition) > 4) {
								tangente = endPosition.subtract(startPosition);
								angle = (Math.atan2(tangente.getY(), tangente.getX()) / Math.PI * 180);
							}
							if (Math.abs(angle % 90) < 10 || Math.abs(angle % 90) > 80) {
								angle = 90 * Math.round(angle / 90);
							}
							// The previous element moves to textElementLast before the pane takes
							// focus; the focus loss of the still open field then commits that
							// element, not the new one.
							textElementLast = textElement;
							textElement = new Element(startKoor.getX(), startKoor.getY(), type, zeichnung.getOrder(front), color, colorFill, "", style, align, angle, textScale);
							drawFont = mainApp.getDataModel().getSetup().getFont1();
							if (textElement.getType() == DrawTypes.TEXT_T) {
								drawFont = mainApp.getDataModel().getSetup().getFont2();
							} else if (textElement.getType() == DrawTypes.TEXT_C) {
								drawFont = mainApp.getDataModel().getSetup().getFont3();
							} else if (textElement.getType() == DrawTypes.TEXT_N) {
								drawFont = "Arial";
							}
							plan2D.requestFocus();
							textField.setVisible(true);
							textField.requestFocus();
							// The new field uses the current text size in points converted to
							// pixels, clamped to 9 to 144, and is placed at the press point.
							double fieldTextScale = Math.max(9, Math.min(144, textScale * textWidth));
							textField.setFont(new Font(drawFont, fieldTextScale));
							textField.setText("");
							textField.setPrefWidth(fieldTextScale * 8);
							textField.setPrefHeight(10 + (fieldTextScale * 2.6d));
							textField.setTranslateX(startPosition.getX() - 8 - (fieldTextScale * 0.1d));
							textField.setTranslateY(startPosition.getY() - 6 - (fieldTextScale * 0.6d));
						} else if (this.type == DrawTypes.DEBRIS || this.type == DrawTypes.STONE || this.type == DrawTypes.ROCK) {
							// Debris, stones and rocks are generated shapes. A drag of 10 px or
							// more sets their rotation and stretches them along it by the drag
							// length divided by rockScale, 1 to 4 times; a click uses a random
							// angle and no stretch.
							tangente = endPosition.subtract(startPosition);
							double z;
							if (endPosition.distance(startPosition) >= 10) {
								angle = Math.round(Math.atan2(tangente.getY(), tangente.getX()) / Math.PI * 180);
								z = Math.max(1, Math.min(4, endKoor.distance(startKoor) / rockScale));
							} else {
								angle = Math.round(Math.random() * 360);
								z = 1;
							}
							// All parts of one rock are added with the same undo group number.
							int undoGroup = zeichnung.getNextUndoGroup();
							line.clear();
							line1.clear();
							line2.clear();
							line3.clear();
							line4.clear();
							line5.clear();
							int n;
							double filter, curve;
							// Debris gets 4 or 5 outline points with the widest jitter, stones 8,
							// rocks 12 with the narrowest; curve is the smoothing handed to
							// interpolate.
							if (this.type == DrawTypes.DEBRIS) {
								n = (int) (4 + (2 * Math.random()));
								filter = 0.75d * rockScale;
								curve = 0.15d;
							} else if (this.type == DrawTypes.STONE) {
								n = 8;
								filter = 0.5d * rockScale;
								curve = 0.2d;
							} else {
								n = 12;
								filter = 0.25d * rockScale;
								curve = 0.25d;
							}
							// Each outline point lies on an ellipse of radius rockScale / 2 plus a
							// random jitter of up to filter / 2 either way, with x stretched by z,
							// and is then rotated by angle.
							for (double t = 0; t < n; t++) {
								double x1 = z * Math.sin(t / n * 2d * Math.PI) * (filter * Math.random() + rockScale / 2 - filter / 2);
								double y1 = Math.cos(t / n * 2d * Math.PI) * (filter * Math.random() + rockScale / 2 - filter / 2);
								double x = x1 * Math.cos(angle / 180 * Math.PI) + y1 * Math.sin(angle / 180 * Math.PI);
								double y = -x1 * Math.sin(angle / 180 * Math.PI) + y1 * Math.cos(angle / 180 * Math.PI);
								line.add(new Point2D(x, y));
							}
							// A final point 0.01 above the first closes the outline without
							// repeating it exactly.
							line.add(new Point2D(line.get(0).getX(), line.get(0).getY() + 0.01d));
							path = b.filter(line, 0.01d, 0.02d);
							bezier = b.interpolate(path, curve);
							long order = zeichnung.getOrder(front);
							// Behind placement puts the outline one below getOrder, so the inner
							// strokes at order + 1 take getOrder itself.
							if (!front) {
								order--;
							}
							undoEsc = true;
							zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, order, color, colorFill, curve, path, bezier), undoGroup);
							// A rock also gets three inner strokes from outline points 9, 5 and 1
							// through a jittered midpoint to the centre; the rock's 13 outline
							// points make those indices valid.
							if (this.type == DrawTypes.ROCK) {
								line1.add(line.get(9));
								line1.add(new Point2D(line.get(9).getX() / 2 + (filter / 2) * (Math.random() - 0.5d), line.get(9).getY() / 2 + (filter / 2) * (Math.random() - 0.5d)));
								line1.add(new Point2D(0, 0));
								path = b.filter(line1, 0.01d, 0.00d);
								bezier = b.interpolate(path, curve);
								zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, order + 1, color, colorFill, curve, path, bezier), undoGroup);
								line2.add(line.get(5));
								line2.add(new Point2D(line.get(5).getX() / 2 + (filter / 2) * (Math.random() - 0.5d), line.get(5).getY() / 2 + (filter / 2) * (Math.random() - 0.5d)));
								line2.add(new Point2D(0, 0));
								path = b.filter(line2, 0.01d, 0.00d);
								bezier = b.interpolate(path, curve);
								zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, order + 1, color, colorFill, curve, path, bezier), undoGroup);
								line3.add(line.get(1));
								line3.add(new Point2D(line.get(1).getX() / 2 + (filter / 2) * (Math.random() - 0.5d), line.get(1).getY() / 2 + (filter / 2) * (Math.random() - 0.5d)));
								line3.add(new Point2D(0, 0));
								path = b.filter(line3, 0.01d, 0.00d);
								bezier = b.interpolate(path, curve);
								zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, order + 1, color, colorFill, curve, path, bezier), undoGroup);
							}
						} else if (zeichnung.getDrawGroup( type).toString().contains("SYMBOL")
								&& !(this.type == DrawTypes.SYMBOL && this.mainApp.getDataModel().getRibbon().isMuster() && symbol != null && symbol.isPattern())) {
							tangente = endPosition.subtract(startPosition);
							String text = "";
							double scale;
							if (zeichnung.getDrawGroup( type) == DrawGroup.SYMBOL_FREE) {
								angle = Math.round(Math.atan2(tangente.getY(), tangente.getX()) / Math.PI * 180);
								scale = 16;
								if (this.type == DrawTypes.CRACK) {
									scale = 6;
								} else if (this.type == DrawTypes.ENTRY) {
									scale = 24;
								}
							} else if (zeichnung.getDrawGroup( type) == DrawGroup.SYMBOL_RANDOM && endPosition.distance(startPosition) >= 10) {
								angle = Math.round(Math.atan2(tangente.getY(), tangente.getX()) / Math.PI * 180);
								scale = rockScale;
							} else if (zeichnung.getDrawGroup( type) == DrawGroup.SYMBOL_RANDOM) {
								angle = Math.round(Math.random() * 360);
								scale = rockScale;
							} else if (zeichnung.getDrawGroup( type) == DrawGroup.SYMBOL_LEGENDE) {
								angle = 0;
								// With grid north, the north arrow is turned by the meridian
								// convergence of the first selected cave, so at least one cave
								// must be selected.
								if (this.type == DrawTypes.NORTH && mainApp.getDataModel().getRibbon().getNordAusrichtung() == NordAusrichtung.GITTER) {
									angle = -((Huf6hle) cavelistController.getSelectedCaves().get(0)).getMeridiankonvergenz();
								}
								scale = 1.0d;
							} else if (this.type == DrawTypes.SYMBOL && symbol != null) {
								text = symbol.getName();
								angle = 0;
								if (endPosition.distance(startPosition) >= 10 && symbol.isRotate()) {
									angle = Math.round(Math.atan2(tangente.getY(), tangente.getX()) / Math.PI * 180);
								}
								scale = symbol.getScale();
							} else {
								angle = 0;
								scale = 6;
								if (this.type == DrawTypes.POINT) {
									scale = 1.5;
								} else if (this.type == DrawTypes.SAND) {
									scale = 1.0;
								} else if (this.type == DrawTypes.TITE ||
									this.type == DrawTypes.MITE ||
									this.type == DrawTypes.NATE ||
									this.type == DrawTypes.STRAW ||
									this.type == DrawTypes.HELIC) {
									scale = 10.0;
								}
							}
							undoEsc = true;
							zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, zeichnung.getOrder(front), color, colorFill, text, angle, scale));
						} else if ((zeichnung.getDrawGroup( type) != DrawGroup.LINE
								&& this.type != DrawTypes.FLOOD
								&& !(this.type == DrawTypes.SYMBOL && this.mainApp.getDataModel().getRibbon().isMuster() && symbol != null && symbol.isPattern()))
								|| (line.size() <= 4 && !(startPosition.distance(endPosition) >= 10))) {
							// Flood, and lake, siphon, grid and pattern types with at most 2
							// recorded points, fill the region around the click: the canvas is
							// snapshot and FloodFill is given the plan background colour and the
							// click pixel. When startFlood and closeFlood succeed and at least 3
							// points come back, each pixel, taken at its centre with 0.5 added,
							// becomes plan metres relative to the first point.
							if (this.type == DrawTypes.FLOOD
									|| ((this.type == DrawTypes.LAKE
									|| this.type == DrawTypes.SIPHON
									|| this.type == DrawTypes.GRID
									|| this.type == DrawTypes.GRID_P
									|| (this.type == DrawTypes.SYMBOL && this.mainApp.getDataModel().getRibbon().isMuster() && symbol != null && symbol.isPattern()))
									&& line.size() <= 2)) {
								boolean found = false;
								int x = (int) startPosition.getX();
								int y = (int) startPosition.getY();
								WritableImage image = canvas.snapshot(new SnapshotParameters(), null);
								FloodFill flood = new FloodFill();
								flood.setImage(image);
								flood.setColor(ansicht.calcBackground(mainApp.getDataModel().getRibbon()));
								flood.setX(x);
								flood.setY(y);
								found = flood.startFlood();
								if (found) {
									found = flood.closeFlood();
								}
								if (found && flood.getLine().size() >= 3) {
									startKoor = new Point2D(((((Point2D) flood.getLine().get(0)).getX() + 0.5d - (plan2DView.getWidth() / 2.0d)) / (ansicht.getZoom() * this.fitZoom / 100.0d)) + ansicht.getPunktZoom().x,
											((-((Point2D) flood.getLine().get(0)).getY() - 0.5d + (plan2DView.getHeight() / 2.0d)) / (ansicht.getZoom() * this.fitZoom / 100.0d)) + ansicht.getPunktZoom().y);
									for (int i = 0; i < flood.getLine().size(); i++) {
										koor = new Point2D(((((Point2D) flood.getLine().get(i)).getX() + 0.5d - (plan2DView.getWidth() / 2.0d)) / (ansicht.getZoom() * this.fitZoom / 100.0d)) + ansicht.getPunktZoom().x,
												((-((Point2D) flood.getLine().get(i)).getY() - 0.5d + (plan2DView.getHeight() / 2.0d)) / (ansicht.getZoom() * this.fitZoom / 100.0d)) + ansicht.getPunktZoom().y);
										line.add(koor.subtract(startKoor));
									}
									// The outline is thinned with tolerances of 1.5 and 10 px,
									// turned into metres by dividing by detail.
									path = b.filter(line, 1.5d / detail, 10d / detail);
									undoEsc = true;
									if (this.type == DrawTypes.SYMBOL && this.mainApp.getDataModel().getRibbon().isMuster() && symbol != null && symbol.isPattern()) {
										// Filled areas go to the back through getOrder(false).
										zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), DrawTypes.PATTERN, zeichnung.getOrder(false), color, colorFill, symbol.getName(), path, 0.75d));
									} else {
										zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, zeichnung.getOrder(false), color, colorFill, path, 0.75d));
									}
								}
							} else if ((this.type == DrawTypes.CIRCLE || this.type == DrawTypes.CIRCLE_FILL) && startPosition.distance(endPosition) >= 10) {
								line.add(new Point2D(0, 0));
								line.add(new Point2D(endKoor.getX() - startKoor.getX(), endKoor.getY() - startKoor.getY()));
								if (line.size() >= 2) {
									path = b.filter(line, 4.0d / detail, 10.0d / detail);
									undoEsc = true;
									zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, zeichnung.getOrder(front), color, colorFill, path, lineWidth));
								}
							} else if ((this.type == DrawTypes.BITMAP || this.type == DrawTypes.BITMAP_FIT) && startPosition.distance(endPosition) >= 10) {
								// Rectangles store four corners and a fifth point one pixel above
								// the start, all relative to the start corner.
								line.add(new Point2D(0, 0));
								line.add(new Point2D(endKoor.getX() - startKoor.getX(), 0));
								line.add(new Point2D(endKoor.getX() - startKoor.getX(), endKoor.getY() - startKoor.getY()));
								line.add(new Point2D(0, endKoor.getY() - startKoor.getY()));
								line.add(new Point2D(0, 1.0d / detail));
								if (line.size() >= 2) {
									path = b.filter(line, 4.0d / detail, 10.0d / detail);
									undoEsc = true;
									FileChooser fileChooser = new FileChooser();
									fileChooser.setTitle(Messages.getString("Bitmap"));
									fileChooser.getExtensionFilters().addAll(
											new FileChooser.ExtensionFilter("Bitmap", "*.jpg", "*.png"),
											new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
									// The chooser opens in the folder of the last chosen bitmap,
									// kept in preferences, or else in the working directory.
									String bitmapPath = prefs.get("bitmapPath", "");
									File bitmap = new File(bitmapPath);
									File bitmapDir = bitmap.getParentFile();
									if (bitmapDir != null && bitmapDir.exists()) {
										fileChooser.setInitialDirectory(bitmapDir); // Default Directory
									} else {
										fileChooser.setInitialDirectory(new File(".")); // Startverzeichnis
									}
									bitmap = fileChooser.showOpenDialog(mainApp.getStage());
									if (bitmap != null) {
										prefs.put("bitmapPath", bitmap.getPath());
										// The bitmap path is kept as the element's text and both
										// colours are transparent.
										zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, zeichnung.getOrder(front), Color.TRANSPARENT, Color.TRANSPARENT, bitmap.getPath(), path, 0));
									}
								}
							} else if ((this.type == DrawTypes.FRAME || this.type == DrawTypes.FRAME_FILL) && startPosition.distance(endPosition) >= 10) {
								line.add(new Point2D(0, 0));
								line.add(new Point2D(endKoor.getX() - startKoor.getX(), 0));
								line.add(new Point2D(endKoor.getX() - startKoor.getX(), endKoor.getY() - startKoor.getY()));
								line.add(new Point2D(0, endKoor.getY() - startKoor.getY()));
								line.add(new Point2D(0, 1.0d / detail));
								if (line.size() >= 2) {
									path = b.filter(line, 4.0d / detail, 10.0d / detail);
									undoEsc = true;
									zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, zeichnung.getOrder(front), color, colorFill, path, lineWidth));
								}
							} else if (this.type == DrawTypes.HEADER && startPosition.distance(endPosition) >= 10) {
								line.add(new Point2D(0, 0));
								line.add(new Point2D(endKoor.getX() - startKoor.getX(), 0));
								line.add(new Point2D(endKoor.getX() - startKoor.getX(), endKoor.getY() - startKoor.getY()));
								line.add(new Point2D(0, endKoor.getY() - startKoor.getY()));
								line.add(new Point2D(0, 1.0d / detail));
								if (line.size() >= 2) {
									path = b.filter(line, 4.0d / detail, 10.0d / detail);
									undoEsc = true;
									int undoGroup = zeichnung.getNextUndoGroup();
									zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), DrawTypes.FRAME, zeichnung.getOrder(front), color, colorFill, path, lineWidth), undoGroup);
									double width = Math.abs(endKoor.getX() - startKoor.getX());
									double height = Math.abs(endKoor.getY() - startKoor.getY());
									double x0 = Math.min(endKoor.getX(), startKoor.getX());
									double y0 = Math.max(endKoor.getY(), startKoor.getY());
									double[] x = new double[13];
									double[] y = new double[13];
									String[] text = new String[13];
									double[] size = new double[13];
									calcPlankopf(x0, y0, width, height, x, y, text, size);
									zeichnung.add(new Element(x[0], y[0], DrawTypes.TEXT_T, zeichnung.getOrder(front), Color.BLACK, Color.TRANSPARENT, text[0], FontStyle.NORMAL, FontAlign.CENTER, 0, size[0]), undoGroup);
									for (int i = 1; i <= 12; i++) {
										zeichnung.add(new Element(x[i], y[i], DrawTypes.TEXT_T, zeichnung.getOrder(front), Color.BLACK, Color.TRANSPARENT, text[i], FontStyle.NORMAL, FontAlign.LEFT, 0, size[i]), undoGroup);
									}
								}
							} else if (this.type == DrawTypes.POLY || this.type == DrawTypes.POLY_FILL) {
								if (startPosition.distance(endPosition) >= 4 && endPosition.distance(polyPosition) <= 10) {
									polygon.getPoints().clear();
									polygon.toBack();
									// Closing adds a point one pixel above the start instead of
									// repeating it.
									pline.add(new Point2D(0, 1.0d / detail));
									if (pline.size() >= 2) {
										path = b.filter(pline, 4.0d / detail, 10.0d / detail);
										undoEsc = true;
										zeichnung.add(new Element(polyKoor.getX(), polyKoor.getY(), this.type, zeichnung.getOrder(front), color, colorFill, path, lineWidth));
									}
								} else if (startPosition.distance(endPosition) >= 4) {
									polygon.toFront();
									polygon.getPoints().add((double) event.getX());
									polygon.getPoints().add((double) event.getY());
									pline.add(new Point2D(endKoor.getX() - polyKoor.getX(), endKoor.getY() - polyKoor.getY()));
								} else {
									polygon.getPoints().clear();
									polygon.toBack();
									if (pline.size() >= 2) {
										path = b.filter(pline, 4.0d / detail, 10.0d / detail);
										undoEsc = true;
										zeichnung.add(new Element(polyKoor.getX(), polyKoor.getY(), this.type, zeichnung.getOrder(front), color, colorFill, path, lineWidth));
									}
								}
							} else if (zeichnung.getDrawGroup( type) == DrawGroup.STRAIGHT && startPosition.distance(endPosition) >= 4) {
								Point2D p;
								if ((p = zeichnung.findClosest(new Point2D(endKoor.getX(), endKoor.getY()), (Math.max(textWidth * 2, 10)) / detail, this.type)) != null) {
									line.add(p.subtract(startKoor));
								} else if (this.type == DrawTypes.SURVEY || this.type == DrawTypes.PROFIL || this.type == DrawTypes.POINTER) {
									line.add(new Point2D(endKoor.getX() - startKoor.getX(), endKoor.getY() - startKoor.getY()));
								} else if (Math.abs(endKoor.getX() - startKoor.getX()) < (0.1d * Math.abs(endKoor.getY() - startKoor.getY()))) {
									line.add(new Point2D(0, endKoor.getY() - startKoor.getY()));
								} else if (Math.abs(endKoor.getY() - startKoor.getY()) < (0.1d * Math.abs(endKoor.getX() - startKoor.getX()))) {
									line.add(new Point2D(endKoor.getX() - startKoor.getX(), 0));
								} else {
									line.add(new Point2D(endKoor.getX() - startKoor.getX(), endKoor.getY() - startKoor.getY()));
								}
								// line holds the 0,0 from the press plus the end, so the check
								// passes whenever an end was added.
								if (line.size() >= 2) {
									path = b.filter(line, 4.0d / detail, 10.0d / detail);
									undoEsc = true;
									zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, zeichnung.getOrder(front), color, colorFill, path, lineWidth));
								}
							}
						} else {
							// Freehand line types: the drag handler filled in the stroke.
							// Area-like types add the start again to close the outline, other
							// lines end on a nearby existing point when one is in snap range.
							Point2D p;
							if (this.type == DrawTypes.FLOOD || this.type == DrawTypes.LAKE || this.type == DrawTypes.SIPHON
									|| this.type == DrawTypes.GRID || this.type == DrawTypes.GRID_P || this.type == DrawTypes.SYMBOL) {
								line.add(new Point2D(0, 0));
							} else if ((p = zeichnung.findClosest(new Point2D(endKoor.getX(), endKoor.getY()), (Math.max(textWidth * 2, 10)) / detail, this.type)) != null) {
								line.add(p.subtract(startKoor));
							}
							path = b.filter(line, 4.0d / detail, 10.0d / detail);
							double curve;
							if (this.type == DrawTypes.LINE_P) {
								curve = 0.1d;
							} else {
								curve = 0.25d;
							}
							// The element is added only if interpolation gives more than one
							// point. A freehand flood stroke becomes an AREA element and a pattern
							// symbol a PATTERN element named after the symbol.
							bezier = b.interpolate(path, curve);
							if (bezier.size() > 1) {
								undoEsc = true;
								if (this.type == DrawTypes.SYMBOL && this.mainApp.getDataModel().getRibbon().isMuster() && symbol != null && symbol.isPattern()) {
									zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), DrawTypes.PATTERN, zeichnung.getOrder(front), color, colorFill, symbol.getName(), curve, path, bezier));
								} else if (this.type == DrawTypes.CURVE) {
									zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, zeichnung.getOrder(front), color, colorFill, curve, path, bezier, lineWidth));
								} else if (this.type == DrawTypes.FLOOD) {
									zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), DrawTypes.AREA, zeichnung.getOrder(front), color, colorFill, curve, path, bezier));
								} else {
									zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, zeichnung.getOrder(front), color, colorFill, curve, path, bezier));
								}
							}
						}
					}
					// Requests one further frame after the next one.
					redraw();
				}
			}
		}
		// Hides the circle preview after every release.
		circle.setRadius(-1);
	}

	@FXML
	private void handle_Mouse_Moved(MouseEvent event) {
		// Shows the pointer position in plan metres while a drawing mode is active.
		if (zeichnung != null && modus != DrawModus.VIEW && modus != DrawModus.VORLAGE) {
			// Screen position to plan coordinates in metres
			koor = new Point2D(
					(event.getX() - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
					(-event.getY() + plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);

			bratatorController.setStatus(String.format("%.2f m, %.2f m", koor.getX(), koor.getY()));
		}
	}

	@FXML
	private void handle_Mouse_Dragged(MouseEvent event) {
		// The first drag after a pinch only resets the anchor, so the view does not jump by the
		// distance the fingers moved during the gesture.
		if (finish) {
			startX = event.getX();
			startY = event.getY();
			finish = false;
			return;
		}

		if (zoom) return;	// NOTE: Do not drag when zooming
		mainApp.getDataModel().setSaved(false);

		// A middle-button drag in view mode zooms by 0.1 % per pixel: dragging down 10 px
		// multiplies the zoom by 0.99. The pan branch below updates startY, so each event uses
		// only its own movement.
		if (modus == DrawModus.VIEW && event.getButton() == MouseButton.MIDDLE) {
			ansicht.setZoom(ansicht.getZoom() * (1 - 0.001 * (event.getY() - startY)));
		}

		endPosition = new Point2D(event.getX(), event.getY());
		endKoor = new Point2D(
				(event.getX() - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
				(-event.getY() + plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);

		if (zeichnung != null && modus != DrawModus.VIEW && modus != DrawModus.VORLAGE) {
			koor = new Point2D(
					(event.getX() - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
					(-event.getY() + plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);

			// For shapes the status shows the size on paper in cm: pixels divided by pixels per
			// metre, then by scale / 100. Example: 200 px at 2 px per metre is 100 m, which at
			// scale 500 is 20 cm. Circles show the diameter, straight lines their length.
			if (type==DrawTypes.FRAME || type==DrawTypes.FRAME_FILL || type==DrawTypes.HEADER || type==DrawTypes.BITMAP || type==DrawTypes.BITMAP_FIT) {
				bratatorController.setStatus(String.format("%.2f m, %.2f m; %s: %.2f cm, %.2f cm",
						koor.getX(), koor.getY(), Messages.getString("Plan2DController.Rahmen"),
						Math.abs(endPosition.getX() - startPosition.getX()) / (ansicht.getZoom() * fitZoom / 100) / (ansicht.getMaßstabDouble() / 100),
						Math.abs(endPosition.getY() - startPosition.getY()) / (ansicht.getZoom() * fitZoom / 100) / (ansicht.getMaßstabDouble() / 100)));
			} else if (type==DrawTypes.CIRCLE || type==DrawTypes.CIRCLE_FILL) {
				bratatorController.setStatus(String.format("%.2f m, %.2f m; %s: %.2f cm",
						koor.getX(), koor.getY(), Messages.getString("Plan2DController.Kreis"),
						2 * Math.abs(endPosition.distance(startPosition)) / (ansicht.getZoom() * fitZoom / 100) / (ansicht.getMaßstabDouble() / 100)));
			} else if (type==DrawTypes.STRAIGHT) {
				bratatorController.setStatus(String.format("%.2f m, %.2f m; %s: %.2f cm",
						koor.getX(), koor.getY(), Messages.getString("Plan2DController.Gerade"),
						Math.abs(endPosition.distance(startPosition)) / (ansicht.getZoom() * fitZoom / 100) / (ansicht.getMaßstabDouble() / 100)));
			} else {
				bratatorController.setStatus(String.format("%.2f m, %.2f m", koor.getX(), koor.getY()));
			}
		}

		// Dragging in template mode moves the template by the pixel movement converted to metres
		// through korrektur, with y flipped.
		if (zeichnung != null && modus == DrawModus.VORLAGE && event.getButton() == MouseButton.PRIMARY) {
			// Vorlage verschieben
			double x = event.getX();
			double y = event.getY();
			double korrektur = 100 / ansicht.getZoom() / fitZoom;
			zeichnung.setDraftX(zeichnung.getDraftX() + korrektur * (x - startX));
			zeichnung.setDraftY(zeichnung.getDraftY() - korrektur * (y - startY));
			startX = x;
			startY = y;
			plan.modus = PlanModus.MOVE;
		} else if (modus == DrawModus.VIEW || event.getButton() == MouseButton.SECONDARY) {
			endPosition = new Point2D(event.getX(), event.getY());

			// Ansicht verschieben
			double x = event.getX();
			double y = event.getY();
			double korrektur = 100 / ansicht.getZoom() / fitZoom;
			if (event.getButton() == MouseButton.PRIMARY || event.getButton() == MouseButton.SECONDARY) {
				ansicht.getPunktZoom().x = ansicht.getPunktZoom().x - korrektur * (x - startX);
				ansicht.getPunktZoom().y = ansicht.getPunktZoom().y + korrektur * (y - startY);
			}
			startX = x;
			startY = y;
			plan.modus = PlanModus.MOVE;
		} else if (zeichnung != null && modus != DrawModus.VIEW && modus != DrawModus.VORLAGE && type != DrawTypes.LEARN) {
			// Freehand strokes of line types, flood and pattern areas record every drag position
			// as an offset from startKoor and extend the preview polyline.
			if ((modus == DrawModus.DRAW &&
					((zeichnung.getDrawGroup(type) == DrawGroup.LINE ||
					type == DrawTypes.FLOOD ||
					(type == DrawTypes.SYMBOL && mainApp.getDataModel().getRibbon().isMuster() && symbol != null && symbol.isPattern()))) &&
					type != DrawTypes.DEBRIS && type != DrawTypes.STONE && type != DrawTypes.ROCK)) {
				line.add(endKoor.subtract(startKoor));
				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(event.getY());
			} else if (modus == DrawModus.SELECT || modus ==DrawModus.DELETE || (modus == DrawModus.DRAW && zeichnung.getDrawGroup(type) == DrawGroup.FRAME)) {
				polyline.getPoints().clear();
				polyline.getPoints().add(startPosition.getX());
				polyline.getPoints().add(startPosition.getY());
				polyline.getPoints().add(startPosition.getX());
				polyline.getPoints().add(event.getY());
				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(event.getY());
				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(startPosition.getY());
				polyline.getPoints().add(startPosition.getX());
				polyline.getPoints().add(startPosition.getY());
			} else if (modus == DrawModus.DRAW && (type == DrawTypes.POLY || type == DrawTypes.POLY_FILL)) {
				polyline.getPoints().clear();
				polyline.getPoints().add(polygon.getPoints().get(polygon.getPoints().size() - 2));
				polyline.getPoints().add(polygon.getPoints().get(polygon.getPoints().size() - 1));
				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(event.getY());
			} else if (modus == DrawModus.DRAW && (type == DrawTypes.CIRCLE || type == DrawTypes.CIRCLE_FILL)) {
				circle.setCenterX(startPosition.getX());
				circle.setCenterY(startPosition.getY());
				circle.setRadius(Math.abs(endPosition.distance(startPosition)));
			} else if (modus == DrawModus.MOVE || modus == DrawModus.MOVE_1) {
				if (change) {
					change = false;
					zeichnung.changeSelected();
				}
				zeichnung.moveSelected(endKoor.subtract(startKoor));
				startKoor = endKoor;
				draw();
			} else if (modus == DrawModus.CHANGE || zeichnung.getDrawGroup(type) == DrawGroup.SYMBOL_FIX) {
				// NOTE: Tu nix!
			} else {
				polyline.getPoints().clear();
				polyline.getPoints().add(startPosition.getX());
				polyline.getPoints().add(startPosition.getY());
				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(event.getY());
			}
		}
	}

	@FXML
	private void handle_Scroll(ScrollEvent event) {
		// NOTE: Bei Touch nicht anwendbar
		if (touch) return;

		// Touch devices send pinch events to handle_Zoom, so scrolling is ignored after any touch
		// press until load2DLines resets touch.
		contextMenuGrafik.hide();
		plan2D.requestFocus();
		mainApp.getDataModel().setSaved(false);

		double x = event.getX();
		double y = event.getY();
		// Ctrl with Shift scales templates and selections 20 times faster, 10 % per step instead
		// of 0.5 %; Ctrl with Alt rotates 2 degrees per step instead of 0.1.
		double zoomKorrektur = 0.005;
		if (keyModus == KeyModusTypes.SHIFT_CTRL) zoomKorrektur = 0.1;
		double angleKorrektur = 0.1;
		if (keyModus == KeyModusTypes.ALT_CTRL) angleKorrektur = 2;

		// Zoom, rotate or scale
		if (keyModus == KeyModusTypes.NONE) {
			// Ansicht zoom
			ansicht.setZoom(ansicht.getZoom() * (1 + 0.1 * Math.signum(event.getDeltaY())));
			double korrektur = 100 / ansicht.getZoom() / fitZoom;
			ansicht.getPunktZoom().x = ansicht.getPunktZoom().x + 0.1 * Math.signum(event.getDeltaY()) * korrektur * (x - plan2DView.getWidth() / 2);
			ansicht.getPunktZoom().y = ansicht.getPunktZoom().y - 0.1 * Math.signum(event.getDeltaY()) * korrektur * (y - plan2DView.getHeight() / 2);
		} else if (modus == DrawModus.VORLAGE &&
				(keyModus == KeyModusTypes.ALT || keyModus == KeyModusTypes.ALT_CTRL)) {
			// Template rotate
			zeichnung.setDraftAngle(zeichnung.getDraftAngle() + angleKorrektur * Math.signum(event.getDeltaY()));
			rotateSum += angleKorrektur * Math.signum(event.getDeltaY());
			bratatorController.setStatus(String.format("%.1f°", Math.round(rotateSum * 10) / 10f));
		} else if (modus == DrawModus.VORLAGE &&
				(keyModus == KeyModusTypes.SHIFT || keyModus == KeyModusTypes.SHIFT_CTRL)) {
			// Template zoom
			zeichnung.setDraftZoom(zeichnung.getDraftZoom() * (1 + zoomKorrektur * Math.signum(event.getDeltaX())));
			Point2D korrektur2 = new Point2D(-zeichnung.getDraftX() + ansicht.getPunktZoom().x + (x - plan2DView.getWidth() / 2) / ansicht.getZoom() / fitZoom * 100, -zeichnung.getDraftY() + ansicht.getPunktZoom().y - ((y - plan2DView.getHeight() / 2) / ansicht.getZoom() / fitZoom * 100));
			zeichnung.setDraftX(zeichnung.getDraftX() - zoomKorrektur * Math.signum(event.getDeltaX()) * korrektur2.getX());
			zeichnung.setDraftY(zeichnung.getDraftY() - zoomKorrektur * Math.signum(event.getDeltaX()) * korrektur2.getY());

		} else if (modus == DrawModus.MOVE &&
				(keyModus == KeyModusTypes.ALT || keyModus == KeyModusTypes.ALT_CTRL)) {
			// Element rotate
			if (change) {
				change = false;
				zeichnung.changeSelected();
			}
			// Rotation and scaling of a selection pivot on startKoor, the last press point.
			zeichnung.rotateSelectedCursor(startKoor, angleKorrektur * Math.signum(event.getDeltaY()));
			rotateSum += angleKorrektur * Math.signum(event.getDeltaY());
			bratatorController.setStatus(String.format("%.1f°", Math.round(rotateSum * 10) / 10f));
		} else if (modus == DrawModus.MOVE &&
				(keyModus == KeyModusTypes.SHIFT || keyModus == KeyModusTypes.SHIFT_CTRL)) {
			// Element zoom
			if (change) {
				change = false;
				zeichnung.changeSelected();
			}
			zeichnung.scaleSelectedCursor(startKoor, zoomKorrektur * Math.signum(event.getDeltaX()));
		}

		plan.modus = PlanModus.MOVE;
	}

	@FXML
	private void handle_Touch_Pressed(TouchEvent event) {
		// Nothing here resets touch; only load2DLines sets it back to false.
		touch = true;	// NOTE: Nur bei Touch relevant!
		change = true;
	}

	@FXML
	private void handle_Zoom_Started(ZoomEvent event) {
		// zoom blocks drag handling for the rest of the pinch; start makes the first pinch event
		// only record its position.
		zoom = true;
		start = true;
	}

	@FXML
	private void handle_Zoom_Finished(ZoomEvent event) {
		zoom = false;
		// finish makes the next drag reset its anchor instead of panning.
		finish = true;
	}

	@FXML
	private void handle_Zoom(ZoomEvent event) {
		// Later events work on the movement since the previous one, which is stored in zoomX/zoomY
		// at the end.
		if (start) {
			zoomX = event.getX();
			zoomY = event.getY();
			start = false;
			return;
		}
		mainApp.getDataModel().setSaved(false);

		double x = event.getX();
		double y = event.getY();
		double korrektur = 100 / ansicht.getZoom() / fitZoom;

		// A template is scaled by the zoom factor and moved with the gesture's movement, korrektur
		// converting pixels to metres.
		if (modus == DrawModus.VORLAGE && draftImage != null) {
			// Template scale & move
			zeichnung.setDraftZoom(zeichnung.getDraftZoom() * event.getZoomFactor());
			Point2D korrektur2 = new Point2D(korrektur * (x - zoomX), -korrektur * (y - zoomY));
			zeichnung.setDraftX(zeichnung.getDraftX() + event.getZoomFactor() * korrektur2.getX());
			zeichnung.setDraftY(zeichnung.getDraftY() + event.getZoomFactor() * korrektur2.getY());
		} else if (modus == DrawModus.MOVE) {
			// Element scale & move
			if (change) {
				change = false;
				zeichnung.changeSelected();
			}
			koor = new Point2D(
					(event.getX() - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
					(-event.getY() + plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);
			// A selection is scaled around the gesture point and moved by the gesture's movement
			// since the previous event.
			zeichnung.scaleSelectedCursor(koor, event.getZoomFactor() - 1);

			zoomKoor = new Point2D(
					(zoomX - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
					(-zoomY + plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);
			zeichnung.moveSelected(koor.subtract(zoomKoor));
		} else if (modus == DrawModus.VORLAGE) {
			// Nix
		} else {
			// Ansicht zoom
			ansicht.setZoom(ansicht.getZoom() * event.getZoomFactor());
			ansicht.getPunktZoom().x = ansicht.getPunktZoom().x - korrektur * (x - zoomX);
			ansicht.getPunktZoom().y = ansicht.getPunktZoom().y + korrektur * (y - zoomY);

			// Berechne neuen Mittelpunkt, da Zoom um Trackpad-Center!!!
			ansicht.getPunktZoom().x = ansicht.getPunktZoom().x + (event.getZoomFactor() - 1) * korrektur * (x - plan2DView.getWidth() / 2);
			ansicht.getPunktZoom().y = ansicht.getPunktZoom().y - (event.getZoomFactor() - 1) * korrektur * (y - plan2DView.getHeight() / 2);
		}

		zoomX = x;
		zoomY = y;
		plan.modus = PlanModus.MOVE;
	}

	@FXML
	private void handle_Rotate(RotateEvent event) {
		// Two-finger rotation turns a template, or in move mode the selection around the gesture
		// point; other modes ignore it.
		if (modus == DrawModus.VORLAGE) {
			// Template rotate
			mainApp.getDataModel().setSaved(false);
			zeichnung.setDraftAngle(zeichnung.getDraftAngle() + event.getAngle());
			plan.modus = PlanModus.MOVE;
		} else if (modus == DrawModus.MOVE) {
			// Element rotate
			if (change) {
				change = false;
				zeichnung.changeSelected();
			}
			koor = new Point2D(
					(event.getX() - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
					(-event.getY() + plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);
			zeichnung.rotateSelectedCursor(koor, event.getAngle());
		}
	}

	/*
	 * Controller of the 2D plan view: keyboard input and survey drawing elements.
	 */
    @FXML
    private void handle_Key_Pressed(KeyEvent event) {
        // Modifier keys combine into one state: Shift, Ctrl or Alt from NONE, and Ctrl joined with
        // Shift or Alt. Other combinations are not tracked and leave the state unchanged. Key
        // names come from KeyCode.getName.
        String key = event.getCode().getName();
        if (key.equals("Shift") && keyModus==KeyModusTypes.NONE)
            keyModus = KeyModusTypes.SHIFT;
        else if (key.equals("Ctrl") && keyModus==KeyModusTypes.NONE)
            keyModus = KeyModusTypes.CTRL;
        else if (key.equals("Alt") && keyModus==KeyModusTypes.NONE)
            keyModus = KeyModusTypes.ALT;
        else if (key.equals("Shift") && keyModus==KeyModusTypes.CTRL)
            keyModus = KeyModusTypes.SHIFT_CTRL;
        else if (key.equals("Ctrl") && keyModus==KeyModusTypes.SHIFT)
            keyModus = KeyModusTypes.SHIFT_CTRL;
        else if (key.equals("Alt") && keyModus==KeyModusTypes.CTRL)
            keyModus = KeyModusTypes.ALT_CTRL;
        else if (key.equals("Ctrl") && keyModus==KeyModusTypes.ALT)
            keyModus = KeyModusTypes.ALT_CTRL;
        // Modus Zeichnen
        if (ribbonController.isZeichnen() && textElement==null) { 
            if (modus==DrawModus.DRAW && keyModus==KeyModusTypes.CTRL) {
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
                draw();
            } else if (keyModus==KeyModusTypes.SHIFT || keyModus==KeyModusTypes.ALT) {
                if (getZeichnung()!=null && !getZeichnung().isElementSelected()) {
                    switchModus(DrawModus.MOVE_1);
                    getZeichnung().setModus(DrawModus.MOVE_1);
                } else {
                    setModus(DrawModus.MOVE);
                }
                setCursor(Cursor.HAND);
            }
            if (zeichnung==null || modus!=DrawModus.DRAW)
                circle.setRadius(-1);
        // Modus Auswahl    
        } else if (ribbonController.isAuswahl()) {
            if (keyModus==KeyModusTypes.SHIFT || keyModus==KeyModusTypes.ALT
               || keyModus==KeyModusTypes.SHIFT_CTRL || keyModus==KeyModusTypes.ALT_CTRL) { 
                if (getZeichnung()!=null && !getZeichnung().isElementSelected()) {
                    switchModus(DrawModus.MOVE_1);
                    getZeichnung().setModus(DrawModus.MOVE_1);
                } else {
                    setModus(DrawModus.MOVE);
                }
                setCursor(Cursor.HAND);
            } 
        // Modus Verschieben
        } else if (ribbonController.isVerschieben()) {
            if (keyModus==KeyModusTypes.CTRL) {
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
            } else if (keyModus==KeyModusTypes.SHIFT_CTRL || keyModus==KeyModusTypes.ALT_CTRL) {
                if (getZeichnung()!=null && !getZeichnung().isElementSelected()) {
                    switchModus(DrawModus.MOVE_1);
                    getZeichnung().setModus(DrawModus.MOVE_1);
                } else {
                    setModus(DrawModus.MOVE);
                }
                setCursor(Cursor.HAND);
            }
        }
        // Esc cancels one thing at a time, first match wins: an open text field, an unfinished
        // polygon, an open label field, a selection, then the element just added while undoEsc is
        // set, otherwise the line highlights.
        if (key.equals("Esc")) { // abbrechen
            if (textField.isVisible()) {
                textField.setVisible(false);
                textElement = null;
                textElementLast = null;
                plan2D.requestFocus();
                event.consume();
            } else if (polygon.getPoints().size()>0) {
                polygon.getPoints().clear();
                polygon.toBack();
                event.consume();
            } else if (bezeichnungField.isVisible()) {
                bezeichnungField.setVisible(false);
                if (bezeichnungLinie != null)
                    bezeichnungField.setText(bezeichnungLinie.getBezeichnung());
                bezeichnungLinie = null;
                plan2D.requestFocus();
                event.consume();
            } else if (zeichnung != null && zeichnung.isElementSelected() && modus!=DrawModus.MOVE_1) {
                zeichnung.deselectAll();
                event.consume();
                draw();
            } else if (undoEsc) {
                undoDraw();
                undoEsc = false;
            } else {
                linieCursor  = null;
                linieMess    = null;
                draw();
            }
            // Esc also hides the element panel and clears any held modifier.
            elementController.setVisible(false);
            keyModus = KeyModusTypes.NONE;
        } else if (key.equals("Enter")) {
            if (textField.isVisible()) {
                plan2D.requestFocus();
                event.consume();
            } else if (bezeichnungField.isVisible()) {
                plan2D.requestFocus();
                event.consume();
            }
            keyModus = KeyModusTypes.NONE;
        } else if (keyModus==KeyModusTypes.NONE && zeichnung != null) {
            if (key.equals("Left") ) {
                double detail = ansicht.getZoom() / 100.0 * fitZoom;
                if (change) {
                    change = false;
                    if (zeichnung!=null)
                        zeichnung.changeSelected();
                }
                zeichnung.moveSelected(new Point2D( -1/detail, 0));
                draw();
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if (key.equals("Right")) {
                double detail = ansicht.getZoom() / 100.0 * fitZoom;
                if (change) {
                    change = false;
                    zeichnung.changeSelected();
                }
                zeichnung.moveSelected(new Point2D( 1/detail, 0));
                draw();
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if (key.equals("Down")) {
                double detail = ansicht.getZoom() / 100.0 * fitZoom;
                if (change) {
                    change = false;
                    zeichnung.changeSelected();
                }
                zeichnung.moveSelected(new Point2D( 0, -1/detail));
                draw();
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if (key.equals("Up")) {
                double detail = ansicht.getZoom() / 100.0 * fitZoom;
                if (change) {
                    change = false;
                    zeichnung.changeSelected();
                }
                zeichnung.moveSelected(new Point2D( 0, 1/detail));
                draw();
                mainApp.getDataModel().setSaved(false);
                event.consume();
            }
        // Strg + Pfeil hoch/runter zoomt, auch ohne Zeichnung
        } else if (keyModus==KeyModusTypes.CTRL) {
                if (key.equals("Left") ) {
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Right")) {
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Down") ) {
                    ansicht.setZoom(ansicht.getZoom() * 0.9);
                    plan.modus = PlanModus.MOVE;
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Up")) {
                    ansicht.setZoom(ansicht.getZoom() * 1.1);
                    plan.modus = PlanModus.MOVE;
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                }
        } else if (keyModus==KeyModusTypes.SHIFT) { // move
            double delta = 100.0 / ansicht.getZoom() / fitZoom * 40;
            if (key.equals("Left")) {
                ansicht.getPunktZoom().x+=delta;
                plan.modus = PlanModus.MOVE;
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if (key.equals("Right")) {
                ansicht.getPunktZoom().x-=delta;
                plan.modus = PlanModus.MOVE;
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if (key.equals("Down")) {
                ansicht.getPunktZoom().y+=delta;
                plan.modus = PlanModus.MOVE;
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if (key.equals("Up")) {
                ansicht.getPunktZoom().y-=delta;
                plan.modus = PlanModus.MOVE;
                mainApp.getDataModel().setSaved(false);
                event.consume();
            }
        }
    }
    
    @FXML
    private void handle_Key_Released(KeyEvent event) {
        // The inverse of the pressed state: releasing one key of a pair leaves the other held.
        String key = event.getCode().getName();
        if (key.equals("Shift") && keyModus==KeyModusTypes.SHIFT)
            keyModus = KeyModusTypes.NONE;
        else if (key.equals("Ctrl") && keyModus==KeyModusTypes.CTRL)
            keyModus = KeyModusTypes.NONE;
        else if (key.equals("Alt") && keyModus==KeyModusTypes.ALT)
            keyModus = KeyModusTypes.NONE;
        else if (key.equals("Shift") && keyModus==KeyModusTypes.SHIFT_CTRL)
            keyModus = KeyModusTypes.CTRL;
        else if (key.equals("Ctrl") && keyModus==KeyModusTypes.SHIFT_CTRL)
            keyModus = KeyModusTypes.SHIFT;
        else if (key.equals("Alt") && keyModus==KeyModusTypes.ALT_CTRL)
            keyModus = KeyModusTypes.CTRL;
        else if (key.equals("Ctrl") && keyModus==KeyModusTypes.ALT_CTRL)
            keyModus = KeyModusTypes.ALT;
        // Modus Zeichnen
        if (ribbonController.isZeichnen()) {
            if (modus==DrawModus.SELECT && keyModus==KeyModusTypes.NONE) {
                setModus(DrawModus.DRAW);
                setCursor(Cursor.TEXT);
            } else if ((modus==DrawModus.MOVE||modus==DrawModus.MOVE_1) && keyModus==KeyModusTypes.CTRL) {
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
            } else if (modus==DrawModus.MOVE) {
                setModus(DrawModus.DRAW);
                setCursor(Cursor.TEXT);
            } else if (modus==DrawModus.MOVE_1) {
                getZeichnung().deselectAll();
                setModus(DrawModus.DRAW);
                setCursor(Cursor.TEXT);
            }
            draw();
        // Modus Auswahl
        } else if (ribbonController.isAuswahl()) {
            if (modus==DrawModus.MOVE && keyModus==KeyModusTypes.NONE) {
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
            } else if (modus==DrawModus.MOVE_1 && keyModus==KeyModusTypes.NONE) {
                getZeichnung().deselectAll();
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
            }
        // Modus Verschieben
        } else if (ribbonController.isVerschieben()) {
            if (modus==DrawModus.SELECT && keyModus==KeyModusTypes.NONE) {
                if (getZeichnung()!=null && !getZeichnung().isElementSelected()) {
                    switchModus(DrawModus.MOVE_1);
                    getZeichnung().setModus(DrawModus.MOVE_1);
                } else {
                    setModus(DrawModus.MOVE);
                }
                setCursor(Cursor.HAND);
            }
        }
        // With every modifier released, the rotation sum shown in the status starts again from
        // zero.
        if (keyModus==KeyModusTypes.NONE) {
            rotateSum = 0;
            bratatorController.setStatus("");
        }
    }

    /**
     * Generates survey elements in the active drawing for the filtered draw data: a SURVEY line
     * from each station's reference point, a POINT at the station, a TEXT_N label when the line
     * has text, and another point and label at the profile offset when one is stored. All elements
     * share one undo group number. With delete, earlier SURVEY, POINT and TEXT_N elements are
     * removed first; with farbe each line's colour replaces the current colour.
     */
    public void drawWizard(boolean delete, boolean farbe) {
        // Without a selected cave there is nothing to draw.
        if (zeichnung==null || cavelistController.getSelectedCaves().size()==0)
            return;
        
        long order = zeichnung.getOrder(front);
        int group  = zeichnung.undoGroup();
        Element element;
        Linie linie;
        Color birdColor, textColor;
        
        // Removal iterates over a copy of the element list, so removing from the drawing does not
        // disturb the loop.
        ObservableList<Element> elements = FXCollections.observableArrayList(zeichnung.getElements());
        
        birdColor = textColor = color;
        
        if (delete) {
            for (Element e : elements) {
                if (e.getType() == DrawTypes.SURVEY || e.getType() == DrawTypes.POINT ||
                        e.getType() == DrawTypes.TEXT_N) {
                    zeichnung.remove(e, group);
                }
            }
        }
        
        // pRef and p are reused for every line; both coordinates are set afresh each time.
        Punkt pRef = new Punkt(), p = new Punkt();

        for (Linie lin : mainApp.getDataModel().getFilteredDrawData()) {
            // Lines without a station name produce nothing.
            if (!lin.getPunkt().isEmpty()) {
                linie = lin;
                // The coordinate pair follows the display type: distance along the section and
                // height, projected distance and height, or x and y in plan, each plus the cave's
                // offset.
                if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
                    pRef.x = linie.getCave().getLg() + linie.getRefL();
                    pRef.y = linie.getCave().getZ() + linie.getRefZ();
                    p.x    = linie.getCave().getLg() + linie.getL();
                    p.y    = linie.getCave().getZ() + linie.getZ();
                } else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) {
                    pRef.x = linie.getCave().getPg() + linie.getRefP();
                    pRef.y = linie.getCave().getZ() + linie.getRefZ();
                    p.x    = linie.getCave().getPg() + linie.getP();
                    p.y    = linie.getCave().getZ() + linie.getZ();
                } else {
                    pRef.x = linie.getCave().getX() + linie.getRefX();
                    pRef.y = linie.getCave().getY() + linie.getRefY();
                    p.x    = linie.getCave().getX() + linie.getX();
                    p.y    = linie.getCave().getY() + linie.getY();
                }
                if (farbe)
                    birdColor = textColor = linie.getColor();

                path = new ArrayList<>();
                path.add(new Point2D(0, 0));
                path.add(new Point2D(p.x - pRef.x, p.y - pRef.y));
                element = new Element(pRef.x, pRef.y, DrawTypes.SURVEY,
                        order, birdColor, colorFill, path, 1.0);
                zeichnung.add(element, group);

                element = new Element(p.x, p.y, DrawTypes.POINT, order,
                        birdColor, colorFill, "", 0.0, 1.5);
                zeichnung.add(element, group);

                String text = linie.getText();
                if (!text.isEmpty()) {
                    // The label sits right of and above the station, offset in plan metres by
                    // scale / 100 times 1/8 plus 0.05 per character. Example: scale 500 and a
                    // 4-character text give 5 * (0.125 + 0.2) = 1.625 m right and 0.625 m up.
                    element = new Element(p.x + ansicht.getMaßstabDouble() / 100 * (1.0 / 8 + 0.05 * text.length()),
                            p.y + ansicht.getMaßstabDouble() / 100 * 1.0 / 8, DrawTypes.TEXT_N, order,
                            textColor, colorFill, text, 0.0, 6.0);
                    zeichnung.add(element, group);
                }
                if (linie.getProfilX() != 0 || linie.getProfilY() != 0) {
                    
                    if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
                        p.x = linie.getCave().getLg() + linie.getL() + linie.getProfilX();
                        p.y = linie.getCave().getZ() + linie.getZ() + linie.getProfilY();
                    } else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) {
                        p.x = linie.getCave().getPg() + linie.getP() + linie.getProfilX();
                        p.y = linie.getCave().getZ() + linie.getZ() + linie.getProfilY();
                    } else {
                        p.x = linie.getCave().getX() + linie.getX() + linie.getProfilX();
                        p.y = linie.getCave().getY() + linie.getY() + linie.getProfilY();
                    }
                    element = new Element(p.x, p.y, DrawTypes.POINT, order,
                            birdColor, colorFill, "", 0.0, 1.5);
                    zeichnung.add(element, group);

                    if (!text.isEmpty()) {
                        element = new Element(p.x + ansicht.getMaßstabDouble() / 100 * (1.0 / 8 + 0.05 * text.length()),
                                p.y + ansicht.getMaßstabDouble() / 100 * 1.0 / 8, DrawTypes.TEXT_N, order,
                                textColor, colorFill, text, 0.0, 6.0);
                        zeichnung.add(element, group);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the pane for the given data and starts the frame loop if none runs. Nothing is
     * drawn when the pane is hidden or the cave list is empty, but caveData is stored for later
     * clicks either way.
     */
    public void load2DLines(ObservableList<Sheet> caveSheet, ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben) {
        // touch is reset so scroll zooming works again until the next touch press.
        status = false;
        touch = false;

        this.caveData = caveData;

        if (this.plan2D.isVisible()) {
            if (caveList.size() > 0) {
                this.plan.modus = PlanModus.MOVE;
                // INIT
                if (this.ansicht.isInit()) {
                    this.plan.Init(ribbon.getDisplayType());
                    if (this.ansicht.getZoom() == 0)
                        this.ribbonController.handlePlan_Übersicht();
                    this.ansicht.setInit(false);
                    this.ansicht.setCenter(false);
                }
                // Übersicht
                if (this.ansicht.isCenter()) {
                    this.plan.Init(ribbon.getDisplayType());
                    this.ribbonController.handlePlan_Übersicht();
                    this.ansicht.setCenter(false);
                }
                // Drucken
                this.ansicht.setPrinting(false);
                this.fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight());

                // Seiten
                calcTeilblätter();
                String filename = "";
                if (this.mainApp.getFile() != null)
                    filename = this.mainApp.getFile().getName();
                this.ansicht.prepare2DLegende(caveSheet, caveList, filename, ribbon);
                this.ansicht.prepareProfile(caveList, caveData, this.mainApp.getDataModel(), this.ansicht.getDisplayType(), ribbon, farben);
                this.caveFrame = this.ansicht.getCaveFrame();
                this.caveGrid = this.ansicht.getCaveGrid();
                this.caveProfile = this.ansicht.getCaveProfile();
                // The canvas is added before the overlays, so previews, the text field and the
                // label field lie above it.
                this.plan2D.getChildren().clear();
                this.canvas = new Canvas(this.plan2DView.getWidth(), this.plan2DView.getHeight());
                this.gc = this.canvas.getGraphicsContext2D();

                // The background is painted once here; the frame loop paints it again for each
                // frame.
                this.ansicht.drawBackground(gc, this.plan2DView.getWidth(), this.plan2DView.getHeight(), ribbon);

                this.plan2D.getChildren().add(this.canvas);
                this.plan2D.getChildren().add(this.polyline);
                this.plan2D.getChildren().add(this.polygon);
                this.plan2D.getChildren().add(this.circle);
                this.plan2D.getChildren().add(this.textField);
                this.plan2D.getChildren().add(this.bezeichnungField);

                this.circle.setFill(Color.TRANSPARENT);
                this.circle.setRadius(-1);

                this.polygon.getPoints().clear();
                this.polygon.toBack();

                this.textField.setVisible(false);
                this.textElement = null;
                this.textElementLast = null;

                this.bezeichnungField.setVisible(false);

                // A black background swaps the default drawing colour and the erase colour and
                // lightens the frame colour.
                if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
                    farben.setRahmenfarbe(Color.LIGHTGRAY);
                    this.drawColor = Color.WHITE;
                    this.backgroundColor = Color.BLACK;
                } else {
                    farben.setRahmenfarbe(Color.DIMGRAY);
                    this.drawColor = Color.BLACK;
                    this.backgroundColor = Color.WHITE;
                }

                // Layout runs for the survey data and for the profile lines once per load, not per
                // frame.
                this.ansicht.calcLayout(caveList, caveData, this.ansicht.getDisplayType(), ribbon, farben);
                this.ansicht.calcLayout(caveList, caveProfile, this.ansicht.getDisplayType(), ribbon, farben);

                // The table's selected line stays highlighted only if it belongs to the data now
                // shown.
                this.linieCursor = cavedatatableController.getFirstSelectedLine();
                if (!caveData.contains(linieCursor))
                    this.linieCursor = null;
                this.linieMess = null;

                // Only one frame loop runs; a new one starts only after plan.Stop has ended the
                // last. The thread sleeps the configured frame time and posts one frame to the FX
                // thread, where all painting happens, and ends when the animation stops.
                if (!this.plan.isAnimation()) {
                    this.plan.Start();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (Plan2DController.this.plan.isAnimation()) {
                                try {
                                    Thread.sleep(setup.getFrameTime());
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                                // The animation may have stopped during the sleep, so it is
                                // checked again before a frame is posted.
                                if (Plan2DController.this.plan.isAnimation())
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Ribbon, setup and colours are read from the model
                                            // for every frame, while caveList, caveData and
                                            // grayData remain those passed to this load.
                                            Ribbon ribbon = Plan2DController.this.mainApp.getDataModel().getRibbon();
                                            Setup setup = Plan2DController.this.mainApp.getDataModel().getSetup();
                                            Farben farben = Plan2DController.this.mainApp.getDataModel().getFarben();
                                            if (Plan2DController.this.plan.modus == PlanModus.MOVE) {
                                            }
                                            Plan2DController.this.status = true;
                                            // A frame is painted only when NaechstesBild returns a
                                            // matrix and the view diameter is at least 0.01.
                                            Matrix m = Plan2DController.this.plan.NaechstesBild(Plan2DController.this.ansicht.getPunktZoom(), Plan2DController.this.ansicht.getZoom() * Plan2DController.this.fitZoom);
                                            if (m != null) {
                                                if (Plan2DController.this.ansicht.getDiameter() >= 0.01) {
                                                    Plan2DController.this.ansicht.setMatrix(m);
                                                    // Line positions are recomputed with the new matrix
                                                    // before anything is drawn.
                                                    Plan2DController.this.ansicht.calcLinien(caveList, caveData, Plan2DController.this.ansicht.getDisplayType(), ribbon, farben, setup);
                                                    Plan2DController.this.ansicht.calcLinien(caveList, grayData, Plan2DController.this.ansicht.getDisplayType(), ribbon, farben, setup);
                                                    Plan2DController.this.ansicht.calcProfile(caveList, Plan2DController.this.caveProfile, ribbon, farben);
                                                    Plan2DController.this.ansicht.calcFrame(caveList, Plan2DController.this.caveFrame, farben);
                                                    Plan2DController.this.ansicht.calcGrid(caveList, Plan2DController.this.caveGrid, farben);
                                                    Plan2DController.this.ansicht.setScale(1);
                                                    Plan2DController.this.ansicht.drawBackground(Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);
                                                    if (Plan2DController.this.zeichnung != null) {
                                                        if (Plan2DController.this.draftZeichnung != null)
                                                            Plan2DController.this.draftZeichnung.drawDraft(Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), Plan2DController.this.calcDrawCenter(), Plan2DController.this.ansicht.getZoom() * Plan2DController.this.fitZoom / 100.0, Plan2DController.this.ansicht.getMaßstabDouble(), ribbon, Plan2DController.this.draftImage, Plan2DController.this.sketch);
                                                        // Drawings are painted from the last to the first of
                                                        // allDrawings, so the first ends on top. The active
                                                        // drawing, or every drawing in view mode, uses the
                                                        // normal colour; the others are gray.
                                                        for (int i = Plan2DController.this.allDrawings.size() - 1; i >= 0; i--) {
                                                            Zeichnung drawing = Plan2DController.this.allDrawings.get(i);
                                                            if (drawing.isSelected() && (Plan2DController.this.mainApp.getDataModel().getRibbon().isLayoutZeichnung())) {
                                                                drawing.setModus(Plan2DController.this.modus);
                                                                drawing.setEraseColor(Plan2DController.this.backgroundColor);
                                                                if (Plan2DController.this.modus == DrawModus.VIEW || drawing == Plan2DController.this.zeichnung)
                                                                    drawing.setDefaultColor(Plan2DController.this.drawColor);
                                                                else
                                                                    drawing.setDefaultColor(Color.GRAY);
                                                                drawing.setMainApp(Plan2DController.this.mainApp);
                                                                drawing.drawElements(Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), Plan2DController.this.calcDrawCenter(), Plan2DController.this.ansicht.getZoom() * Plan2DController.this.fitZoom / 100.0, Plan2DController.this.ansicht.getMaßstabDouble(), setup, ribbon, Plan2DController.this.mainApp.getDataModel().getSymbole());
                                                            }
                                                        }
                                                        if (Plan2DController.this.zeichnung.isDrawGrid() && (Plan2DController.this.mainApp.getDataModel().getRibbon().isLayoutZeichnung()))
                                                            Plan2DController.this.zeichnung.drawGrid(Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), Plan2DController.this.calcDrawCenter(), Plan2DController.this.ansicht.getZoom() * Plan2DController.this.fitZoom / 100.0, Plan2DController.this.ansicht.getMaßstabDouble(), Plan2DController.this.drawColor);
                                                    }

                                                    Plan2DController.this.gc.setLineCap(StrokeLineCap.SQUARE);
                                                    Plan2DController.this.gc.setFont(Font.font("SansSerif", 12));

                                                    // Survey data is painted over the drawings: gray
                                                    // lines, lines and markers, profiles, the cursor
                                                    // highlight, then frame and grid.
                                                    Plan2DController.this.ansicht.drawGrayLines(grayData, Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);
                                                    Plan2DController.this.ansicht.drawLines(caveData, Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);
                                                    Plan2DController.this.ansicht.drawMarkers(caveData, Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);
                                                    Plan2DController.this.ansicht.drawLines(Plan2DController.this.caveProfile, Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);
                                                    Plan2DController.this.ansicht.drawMarkers(Plan2DController.this.caveProfile, Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);
                                                    Plan2DController.this.ansicht.drawCursor(Plan2DController.this.linieCursor, Plan2DController.this.linieMess, Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);

                                                    Plan2DController.this.ansicht.drawFrame(Plan2DController.this.caveFrame, Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);
                                                    Plan2DController.this.ansicht.drawGrid(Plan2DController.this.caveGrid, Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);

                                                    // A pending redraw request asks for one more frame
                                                    // after this one.
                                                    if (Plan2DController.this.redraw) {
                                                        Plan2DController.this.plan.modus = PlanModus.MOVE;
                                                        Plan2DController.this.redraw = false;
                                                    }
                                                    // The element panel is refreshed with the last
                                                    // selected element after every painted frame.
                                                    if (Plan2DController.this.zeichnung != null)
                                                        Plan2DController.this.elementController.setElement(Plan2DController.this.zeichnung, Plan2DController.this.zeichnung.getLastSelectedElement());
                                                }
                                            }
                                        }
                                    });
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Renders the current view into a new canvas of the given size for printing and returns it, or
     * null when the pane is hidden or no cave is loaded. It uses its own fitZoom for the target
     * size, fixed black on white, no cursor highlight, and text scaled by 0.71 times scale.
     */
    public Node print2DLines(ObservableList<Sheet> caveSheet, ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben, double width, double height, double scale) {
        Canvas canvas = null;
        GraphicsContext gc = null;
        this.caveData = caveData;

        if (this.plan2D.isVisible()) {
            if (caveList.size() > 0) {
                double fitZoom = calcFitZoom(width, height);

                this.ansicht.setPrinting(true);

                farben.setRahmenfarbe(Color.DIMGRAY);

                String filename = "";
                if (this.mainApp.getFile() != null)
                    filename = this.mainApp.getFile().getName();
                this.ansicht.prepare2DLegende(caveSheet, caveList, filename, ribbon);
                this.ansicht.prepareProfile(caveList, caveData, this.mainApp.getDataModel(), this.ansicht.getDisplayType(), ribbon, farben);
                this.caveFrame = this.ansicht.getCaveFrame();
                this.caveGrid = this.ansicht.getCaveGrid();
                this.caveProfile = this.ansicht.getCaveProfile();
                canvas = new Canvas(width, height);
                gc = canvas.getGraphicsContext2D();
                Matrix m = this.plan.MatrixPlan2D(this.ansicht.getPunktZoom(), this.ansicht.getZoom() * fitZoom);
                if (m != null) {
                    if (this.ansicht.getDiameter() >= 0.01) {
                        this.ansicht.calcLayout(caveList, caveData, this.ansicht.getDisplayType(), ribbon, farben);
                        this.ansicht.calcLayout(caveList, caveProfile, this.ansicht.getDisplayType(), ribbon, farben);
                        this.ansicht.setMatrix(m);
                        this.ansicht.calcLinien(caveList, caveData, this.ansicht.getDisplayType(), ribbon, farben, setup);
                        this.ansicht.calcLinien(caveList, grayData, this.ansicht.getDisplayType(), ribbon, farben, setup);
                        this.ansicht.calcProfile(caveList, caveProfile, ribbon, farben);
                        this.ansicht.calcFrame(caveList, caveFrame, farben);
                        this.ansicht.calcGrid(caveList, caveGrid, farben);
                        this.ansicht.setScale(.71 * scale);

                        if (zeichnung != null) {
                            if (draftZeichnung != null)
                                draftZeichnung.drawDraft(gc, width, height, calcDrawCenter(), ansicht.getZoom() * fitZoom / 100.0, ansicht.getMaßstabDouble(), ribbon, draftImage, sketch);
                            for (int i = allDrawings.size() - 1; i >= 0; i--) {
                                final Zeichnung drawing = allDrawings.get(i);
                                if (drawing.isSelected() && (mainApp.getDataModel().getRibbon().isLayoutZeichnung())) {
                                    drawing.setModus(modus);
                                    drawing.setDefaultColor(Color.BLACK);
                                    drawing.setEraseColor(Color.WHITE);
                                    drawing.setMainApp(mainApp);
                                    drawing.drawElements(gc, width, height, this.calcDrawCenter(), ansicht.getZoom() * fitZoom / 100.0, ansicht.getMaßstabDouble(), setup, ribbon, mainApp.getDataModel().getSymbole());
                                }
                            }
                        }
                        gc.setFont(Font.font("SansSerif", 8.52 * scale));
                        gc.setLineCap(StrokeLineCap.SQUARE);

                        this.ansicht.drawGrayLines(grayData, gc, width, height, ribbon);
                        this.ansicht.drawLines(caveData, gc, width, height, ribbon);
                        this.ansicht.drawMarkers(caveData, gc, width, height, ribbon);
                        this.ansicht.drawLines(this.caveProfile, gc, width, height, ribbon);
                        this.ansicht.drawMarkers(this.caveProfile, gc, width, height, ribbon);

                        this.ansicht.drawFrame(this.caveFrame, gc, width, height, ribbon);

                        this.ansicht.drawGrid(this.caveGrid, gc, width, height, ribbon);
                    }
                }
            }
        }
        return canvas;
    }

	/**
	 * Renders the sheet bounded by pmin and pmax into a new canvas, centred on the sheet's middle
	 * and scaled to fit; returns null when the pane is hidden or no cave is loaded.
	 */
	public Node printTeilblatt(ObservableList<Sheet> caveSheet, ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, 
			ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben, 
			double width, double height, double scale, Punkt pmin, Punkt pmax, boolean printing) 
	{
		Canvas canvas = null;
		GraphicsContext gc = null;
		this.caveData = caveData;
		if (plan2D.isVisible() && caveList.size() > 0) 
		{
			ansicht.setPrinting(true);
			farben.setRahmenfarbe(Color.DIMGRAY);
			// ohne Datei bleibt der Dateiname der Legende leer, wie in den anderen Legenden
			ansicht.prepareTeilblattLegende(caveSheet, caveList, mainApp.getFile() == null ? "" : mainApp.getFile().getName(), ribbon, pmin, pmax);
			ansicht.prepareProfile(caveList, caveData, mainApp.getDataModel(), ansicht.getDisplayType(), ribbon, farben);
			caveFrame   = ansicht.getCaveFrame();
			caveGrid    = ansicht.getCaveGrid();
			caveProfile = ansicht.getCaveProfile();
			canvas = new Canvas(width, height);
			gc = canvas.getGraphicsContext2D(); 
			double zoom; 
			// zoom is pixels per plan metre that fits the sheet on its tighter axis. For printing
			// the margins, given in cm, are first subtracted as points: margin * scale / 2.54 *
			// 72. Example: a 2 cm margin at scale 1 is 56.7, so a 500 px wide canvas holds 443.3
			// px for a 100 m wide sheet, 4.43 px per metre.
			if (printing) 
			{
				zoom = Math.min( 
						(width  - ansicht.getMarginX() * scale / 2.54 * 72.0) / (pmax.x - pmin.x), 
						(height - ansicht.getMarginY() * scale / 2.54 * 72.0) / (pmax.y - pmin.y));
			} 
			else
			{
				zoom = Math.min(width / (pmax.x - pmin.x), height / (pmax.y - pmin.y));
			}
			Matrix m = plan.MatrixTeilblatt(pmin, pmax, zoom);
			if (m != null && ansicht.getDiameter() >= 0.01) 
			{               
				ansicht.calcLayout  (caveList,   caveData,   ansicht.getDisplayType(), ribbon, farben);
				ansicht.calcLayout  (caveList,   caveProfile,ansicht.getDisplayType(), ribbon, farben);
				ansicht.setMatrix   (m);
				ansicht.calcLinien(caveList, caveData, ansicht.getDisplayType(), ribbon, farben, setup);
				ansicht.calcLinien(caveList, grayData, ansicht.getDisplayType(), ribbon, farben, setup);
				ansicht.calcProfile (caveList,   caveProfile, ribbon, farben);
				ansicht.calcFrame   (caveList,   caveFrame, farben);
				ansicht.calcGrid    (caveList,   caveGrid, farben);
				ansicht.setScale(scale * 0.71 /* Point to device */);
	            // drawing shapes 1st        
				if (zeichnung != null) 
				{	 
					// 1) draw draft image
					if (draftZeichnung != null) 
					{
						draftZeichnung.drawDraft(gc, width, height, new Point2D((pmin.x + pmax.x) / 2.0, (pmin.y + pmax.y) / 2.0), zoom, ansicht.getMaßstabDouble(), ribbon, draftImage, sketch);
					}
					// 2) draw elements
		            for (int i=allDrawings.size()-1;i>=0;i--) 
		            {
		            	Zeichnung drawing = allDrawings.get(i);
		            	if (drawing.isSelected())
		            	{
		            		if (mainApp.getDataModel().getRibbon().isLayoutZeichnung()) 
		            		{
		            			drawing.setModus(modus);
		            			drawing.setDefaultColor(Color.BLACK);
		            			drawing.setEraseColor (Color.WHITE);
		            			drawing.setMainApp(mainApp);
		            			drawing.drawElements(gc, width, height, 
		            					new Point2D((pmin.x + pmax.x) / 2.0, (pmin.y + pmax.y) / 2.0), 
		            					zoom, 
		            					ansicht.getMaßstabDouble(), setup, ribbon, mainApp.getDataModel().getSymbole());
		            		}
		            	}
					}
				}
				// draw lines 2nd    
				gc.setFont(Font.font("SansSerif", 8.52 * scale));
				gc.setLineCap(StrokeLineCap.SQUARE);
				ansicht.drawGrayLines(grayData, gc, width, height, ribbon);
				ansicht.drawLines  (caveData,   gc, width, height, ribbon);
				ansicht.drawMarkers(caveData,   gc, width, height, ribbon);
				ansicht.drawLines  (caveProfile,gc, width, height, ribbon);
				ansicht.drawMarkers(caveProfile,gc, width, height, ribbon);
				ansicht.drawFrame  (caveFrame,  gc, width, height, ribbon);
				// Clipping is drawn only for print output and before the grid, so the grid stays
				// visible over it.
				if (printing) 
				{
					ansicht.drawClipping(gc, width, height, 
							ansicht.getMarginX() * scale / 2.54 * 72.0, ansicht.getMarginY() * scale / 2.54 * 72.0); 
				}
				ansicht.drawGrid   (caveGrid,    gc, width, height, ribbon);
			} 
		}
		return canvas;
	}

	/**
	 * Writes the selected drawings as an SVG file, one group per drawing, with coordinates
	 * relative to the first cave's position in the current display type. Returns true on success;
	 * false when the pane is hidden, no cave is loaded, the area is empty or writing fails, the
	 * last after an error dialog.
	 */
	public boolean exportPlan(File file, ObservableList<Sheet> caveSheet, ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, 
			Setup setup, Ribbon ribbon, Farben farben, Point2D pmin, Point2D pmax)
	{
		if (plan2D.isVisible() && caveList.size() != 0) 
		{
			PrintWriter pWriter = null;
			Point2D center = new Point2D(0, 0);
			if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.GRUNDRISS) 
			{
				center = new Point2D(caveList.get(0).getX(), caveList.get(0).getY());
			}
			else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) 
			{
				center = new Point2D(caveList.get(0).getLx(), caveList.get(0).getZ());
			}
			else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) 
			{
				center = new Point2D(caveList.get(0).getP(), caveList.get(0).getZ());
			}
			// The view box gets a border of 1 % of the width on every side.
			double rand = (pmax.getX() - pmin.getX()) * 0.01;
			double width  = pmax.getX() - pmin.getX() + 2 * rand;
			double height = -pmin.getY() + pmax.getY() + 2 * rand;

			// A zero width or height would give an empty view box, so no file is written.
			if (width == 0 || height == 0) 
			{
				return false;
			}

			try 
			{		
				// Open file and prepare svg document outline
				pWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
				// Scalable vector graphics
				pWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				// The document size is the paper size in cm: extent in metres divided by scale /
				// 100, so 102 m at scale 500 gives 20.4 cm. The view box starts at the area's left
				// edge and top relative to the centre, with y flipped.
				String command = String.format("<svg width=\"%.2fcm\" height=\"%.2fcm\" viewBox=\"%.2f %.2f %.2f %.2f\" "
						+ "xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" >", 
						width / ansicht.getMaßstabDouble() * 100, height / ansicht.getMaßstabDouble() * 100, 
						-center.getX() + pmin.getX() - rand, center.getY() - pmax.getY() - rand,
						width, height);
				// String.format uses the default locale, which may write decimal commas; the
				// command contains no other commas, so every comma is turned into a point.
				pWriter.println(command.replace(",", "."));
				pWriter.println("<!-- " + mainApp.getDataModel().getCopyright_c() + " -->");
				pWriter.println("\t<title>BrataTor</title>");
				// Write Shapes
	            for (int i=allDrawings.size()-1;i>=0;i--) 
	            {
	            	Zeichnung drawing = allDrawings.get(i);
					// Drawings are written from the last to the first of allDrawings, the same
					// order as on screen.
					if (drawing.isSelected())
					{
						pWriter.println("<g id=\"" + drawing.utf8(drawing.getBezeichnung()) + "\">");
						drawing.setDefaultColor(Color.BLACK);
						drawing.setEraseColor (Color.WHITE);
						drawing.exportElements(pWriter, center, 100.0, 
		    					ansicht.getMaßstabDouble(), setup, ribbon, mainApp.getDataModel().getSymbole());
						pWriter.println("</g>");
					}
	            }
				pWriter.println("</svg>");
				pWriter.flush();
				// PrintWriter does not throw on write errors; checkError reports them, and the
				// thrown exception sends a failed write to the same error dialog.
				if (pWriter.checkError())
				{
					throw new IOException(file.getPath());
				}
				return true;
			} 
			catch (Exception e) 
			{
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Export SVG");
				alert.setContentText(String.format(Messages.getString("DataModel.DateiSchreiben"), file.getPath()));
				alert.create();
				alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
				alert.showAndWait();
				// nach dem Fehler wird nichts weiter erzeugt oder geöffnet
				return false;
			}
			finally 
			{
				if (pWriter != null)
				{
					pWriter.close();
				}
			}
		}
		return false;
	}

	/**
	 * Collects, for each given cave, its selected drawings for the current display type. A cave
	 * with drawings but none selected gets its first drawing selected and included, so each such
	 * cave contributes at least one; the selection flag is changed on the drawing itself.
	 */
	public ObservableList<Zeichnung> getAllDrawings(ObservableList<Huf6hle> selectedcaves) 
	{
		ObservableList<Zeichnung> allDrawings = FXCollections.observableArrayList();
		for (Huf6hle höhle:selectedcaves) 
		{
			ObservableList<Zeichnung> drawings = null;
	    	if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.GRUNDRISS) 
	    	{
	    		drawings = höhle.getDrawing_plan();
	    	}
	    	else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) 
	    	{
	    		drawings = höhle.getDrawing_section();
	    	}
	    	else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) 
	    	{
	    		drawings = höhle.getDrawing_profile();
	    	}
	    	if (drawings != null) 
	    	{
	    		boolean selected = false;
	    		for (Zeichnung zeichnung:drawings) 
	    		{
	    			if (zeichnung.isSelected()) 
	    			{
	    				allDrawings.add(zeichnung);
	    				selected = true;
	    			}
	        	}
	    		if (!selected) 
	    		{
	    			if (drawings.size() >= 1) 
	    			{
	    				drawings.get(0).setSelected(true);
	    				allDrawings.add(drawings.get(0));
	    			}
	    		}
	    	}
		}
		return allDrawings;
	}

	/**
	 * Centres the view on the overview box at zoom 100, which with the recomputed fitZoom shows
	 * the whole box at 90 % of the limiting pane side.
	 */
	public void grafikÜbersicht() 
	{
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		ansicht.calcÜbersicht(pmin, pmax);
		fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight());
		ansicht.setZoom(100.0);
		ansicht.getPunktZoom().Set(new Punkt((pmin.x + pmax.x) / 2.0, (pmin.y + pmax.y) / 2.0));
		plan.modus = PlanModus.MOVE;
	}

	/**
	 * Zooms so the drawings' box fits the pane the way fitZoom fits the overview box at zoom 100:
	 * zoom is 100 times the overview extent over the drawing extent on the limiting axis, with
	 * mixed cases converted through the pane's aspect ratio. Example: an overview 200 m tall and
	 * drawings 100 m tall, both height-limited, give zoom 200.
	 */
	public void drawÜbersicht()
	{
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		Punkt minDraw = new Punkt();
		Punkt maxDraw = new Punkt();
		ansicht.calcÜbersicht(pmin, pmax);
		calcDrawings();
		minDraw = ansicht.getMinDraw();
		maxDraw = ansicht.getMaxDraw();
		double zoom = 100.0;
		if (maxDraw.x != minDraw.x && maxDraw.y != minDraw.y &&   
				pmax.x != pmin.x && pmax.y != pmin.y) 
		{
			if ((pmax.y - pmin.y) / (pmax.x - pmin.x) > plan2DView.getHeight() / plan2DView.getWidth()) 
			{
				if ((maxDraw.y - minDraw.y) / (maxDraw.x - minDraw.x) > plan2DView.getHeight() / plan2DView.getWidth()) 
				{
					zoom = 100.0 * (pmax.y - pmin.y) / (maxDraw.y - minDraw.y);
				} 
				else 
				{
					zoom = 100.0 * (pmax.y - pmin.y) / plan2DView.getHeight() * plan2DView.getWidth() / (maxDraw.x - minDraw.x);
				}
			}
			else 
			{
				if ((maxDraw.y - minDraw.y) / (maxDraw.x - minDraw.x) > plan2DView.getHeight() / plan2DView.getWidth()) 
				{
					zoom = 100.0 * (pmax.x - pmin.x) / plan2DView.getWidth() * plan2DView.getHeight() / (maxDraw.y - minDraw.y);
				} 
				else 
				{
					zoom = 100.0 * (pmax.x - pmin.x) / (maxDraw.x - minDraw.x);
				}
			}
		}
		else 
		{
			// With a degenerate box on either side the view falls back to the overview at zoom
			// 100.
			minDraw = pmin;
			maxDraw = pmax;
		}
		fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight());
		ansicht.setZoom(zoom);
		ansicht.getPunktZoom().Set(new Punkt((minDraw.x + maxDraw.x) / 2.0, (minDraw.y + maxDraw.y) / 2.0));
		plan.modus = PlanModus.MOVE;
	}

	/**
	 * Same fitting as drawÜbersicht, but with the bounds of the sheet layout from ansicht in place
	 * of the drawings' box.
	 */
	public void planÜbersicht()  
	{
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		Punkt minDraw = new Punkt(ansicht.getTeilblattMinX(), ansicht.getTeilblattMinY());
		Punkt maxDraw = new Punkt(ansicht.getTeilblattMaxX(), ansicht.getTeilblattMaxY());
		ansicht.calcÜbersicht(pmin, pmax);
		calcDrawings();
		double zoom = 100.0;
		if (maxDraw.x != minDraw.x && maxDraw.y != minDraw.y && 
				pmax.x != pmin.x && pmax.y != pmin.y) 
		{
			if ((pmax.y - pmin.y) / (pmax.x - pmin.x) > plan2DView.getHeight() / plan2DView.getWidth()) 
			{
				if ((maxDraw.y - minDraw.y) / (maxDraw.x - minDraw.x) > plan2DView.getHeight() / plan2DView.getWidth()) 
				{
					zoom = 100.0 * (pmax.y - pmin.y) / (maxDraw.y - minDraw.y);
				} 
				else 
				{
					zoom = 100.0 * (pmax.y - pmin.y) / plan2DView.getHeight() * plan2DView.getWidth() / (maxDraw.x - minDraw.x);
				}
			} 
			else 
			{
				if ((maxDraw.y - minDraw.y) / (maxDraw.x - minDraw.x) > plan2DView.getHeight() / plan2DView.getWidth()) 
				{
					zoom = 100.0 * (pmax.x - pmin.x) / plan2DView.getWidth() * plan2DView.getHeight() / (maxDraw.y - minDraw.y);
				} 
				else 
				{
					zoom = 100.0 * (pmax.x - pmin.x) / (maxDraw.x - minDraw.x);
				}
			}
		} 
		else 
		{
			minDraw = pmin;
			maxDraw = pmax;
		}
		fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight());
		ansicht.setZoom(zoom);
		ansicht.getPunktZoom().Set(new Punkt((minDraw.x + maxDraw.x) / 2.0, (minDraw.y + maxDraw.y) / 2.0));
		plan.modus = PlanModus.MOVE;
	}

	/**
	 * Pixels per plan metre that fit the overview box into width by height with a 10 % margin on
	 * the tighter axis. Example: width 1000, height 500 and a box 400 by 100 m: 100 / 400 = 0.25
	 * is not above 500 / 1000, so 0.9 * 1000 / 400 = 2.25. Returns 1 without ansicht or when the
	 * box has no width.
	 */
	public double calcFitZoom(double width, double height)  
	{
		if (ansicht == null) 
		{
			return 1.0;
		}
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		ansicht.calcÜbersicht(pmin, pmax);
		if (pmax.x != pmin.x && pmax.y != pmin.y && (pmax.y - pmin.y) / (pmax.x - pmin.x) > height / width) 
		{
			return 0.9 * height / (pmax.y - pmin.y);
		} 
		else 
		{ 
			if (pmax.x != pmin.x) 
			{
				return 0.9 * width / (pmax.x - pmin.x);
			} 
			else 
			{
				return 1.0;
			}
		}
	}

	public DrawTypes getType()
	{
		return type;
	}

	/**
	 * Changing the type abandons an unfinished polygon and drops the pending text elements.
	 */
	public void setType(DrawTypes type)
	{
		this.type = type;
		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;
	}

	public Symbol getSymbol()
	{
		return symbol;
	}

	public void setSymbol(Symbol symbol)
	{
		this.symbol = symbol;
	}

	/**
	 * Changes the drawing mode only while the pane is visible and a drawing is active, and resets
	 * everything in progress: circle preview, polygon, text field and selection.
	 */
	public void switchModus(DrawModus modus) 
	{
		if (plan2D.isVisible() && zeichnung != null) {		
			this.modus = modus;
			zeichnung.setModus(modus);
			plan2D.requestFocus();
			if (zeichnung == null || modus != DrawModus.DRAW)
			{
				circle.setRadius(-1.0);
			}
			polygon.getPoints().clear();
			polygon.toBack();
			textField.setVisible(false);
			textElement = null;
			textElementLast = null;
			zeichnung.deselectAll();
			draw();
		}
	}

	/**
	 * Unlike switchModus this keeps selection and previews; entering MOVE sets change so the first
	 * alteration calls changeSelected once.
	 */
	public void setModus(DrawModus modus) 
	{
		this.modus = modus;
		if (modus == DrawModus.MOVE) 
		{
			change = true;
		}
	}

	public DrawModus getModus()
	{
		return modus;
	}

	/**
	 * Resets pending input and has the ribbon reapply its element settings.
	 */
	public void setRockScale(double rockScale) 
	{
		this.rockScale = rockScale;
		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;
		ribbonController.handleDrawElement();
	}

	/**
	 * With a selection the new width is applied to it; otherwise it only becomes the width of new
	 * elements and the ribbon reapplies its settings.
	 */
	public void setFrameWidth(double frameWidth) 
	{
		this.lineWidth = frameWidth;
		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;
		if (zeichnung != null && zeichnung.isElementSelected()) 
		{
			zeichnung.changeWidthSelected(frameWidth);
			draw();
		} 
		else 
		{
			ribbonController.handleDrawElement();
		}
	}

	/**
	 * Same as setFrameWidth, for the text size of the selection or of new texts.
	 */
	public void setTextScale(double textScale) 
	{
		this.textScale = textScale;
		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;
		if (zeichnung != null && zeichnung.isElementSelected()) 
		{
			zeichnung.changeScaleSelected(textScale);
			draw();
		} 
		else 
		{
			ribbonController.handleDrawElement();
		}
	}

	/**
	 * Fills 13 positions, texts and point sizes for a title block in the rectangle width by height
	 * whose left top corner is x0,y0, with y growing upward. Index 0 is the centred title, 1 to 12
	 * the left-aligned data lines; the first selected cave supplies the data.
	 */
	void calcPlankopf(double x0, double y0, double width, double height, double[] x, double[] y, String[] text,
			double[] size) {
		// Größe bestimmen
		Huf6hle höhle = cavelistController.getSelectedCaves().get(0);
		// The base size comes from a fifth of the height, clamped to 6 to 144 pt and rounded to a
		// step that grows with size: 1.5 below 9, 3 below 18, 6 below 36, 12 below 72, 24 above.
		// Example: 10 becomes 3 * round(3.33) = 9 and 7 becomes 1.5 * round(4.67) = 7.5.
		double pt = Math.max(6.0, Math.min(144.0, height / 5.0 * ansicht.getMaßstabDouble() / 72.0 * 2.54));
		if (pt < 9.0) {
			pt = 1.5 * Math.round(pt / 1.5);
		} else if (pt < 18.0) {
			pt = 3 * Math.round(pt / 3.0);
		} else if (pt < 36.0) {
			pt = 6 * Math.round(pt / 6.0);
		} else if (pt < 72.0) {
			pt = 12 * Math.round(pt / 12.0);
		} else {
			pt = 24 * Math.round(pt / 24.0);
		}
		// Wider than 4:1 gives four columns in three rows below a full-size title, data at half
		// size; columns start at 0.5, 3.5, 6.5 and 9.5 twelfths of the width.
		if (width > height * 4.0) {
			// Breit: 4 Spalten zu je 25 %
			size[0] = pt;
			pt = Math.max(6.0, pt / 2.0);
			for (int i = 1; i <= 12; i++) {
				size[i] = pt;
			}
			x[0] = x0 + width / 12.0 * 6.0;
			y[0] = y0 - height / 12.0 * 2.75;
			x[1] = x0 + width / 12.0 * 0.5;
			x[2] = x0 + width / 12.0 * 3.5;
			x[3] = x0 + width / 12.0 * 6.5;
			x[4] = x0 + width / 12.0 * 9.5;
			x[5] = x0 + width / 12.0 * 0.5;
			x[6] = x0 + width / 12.0 * 3.5;
			x[7] = x0 + width / 12.0 * 6.5;
			x[8] = x0 + width / 12.0 * 9.5;
			x[9] = x0 + width / 12.0 * 0.5;
			x[10] = x0 + width / 12.0 * 3.5;
			x[11] = x0 + width / 12.0 * 6.5;
			x[12] = x0 + width / 12.0 * 9.5;
			y[1] = y0 - height / 12.0 * 6.0;
			y[2] = y0 - height / 12.0 * 6.0;
			y[3] = y0 - height / 12.0 * 6.0;
			y[4] = y0 - height / 12.0 * 6.0;
			y[5] = y0 - height / 12.0 * 8.0;
			y[6] = y0 - height / 12.0 * 8.0;
			y[7] = y0 - height / 12.0 * 8.0;
			y[8] = y0 - height / 12.0 * 8.0;
			y[9] = y0 - height / 12.0 * 10.0;
			y[10] = y0 - height / 12.0 * 10.0;
			y[11] = y0 - height / 12.0 * 10.0;
			y[12] = y0 - height / 12.0 * 10.0;
		} else if (width > height * 1.5) {
			// Mittel: 50 %, 50 % Aufteilung
			pt = Math.max(6.0, pt / 2.0);
			size[0] = pt;
			pt = Math.max(6.0, pt / 2.0);
			for (int i = 1; i <= 12; i++) {
				size[i] = pt;
			}
			x[0] = x0 + width / 12.0 * 6.0;
			y[0] = y0 - height / 12.0 * 1.75;
			x[1] = x0 + width / 12.0 * 0.5;
			x[2] = x0 + width / 12.0 * 6.5;
			x[3] = x0 + width / 12.0 * 0.5;
			x[4] = x0 + width / 12.0 * 6.5;
			x[5] = x0 + width / 12.0 * 0.5;
			x[6] = x0 + width / 12.0 * 6.5;
			x[7] = x0 + width / 12.0 * 0.5;
			x[8] = x0 + width / 12.0 * 6.5;
			x[9] = x0 + width / 12.0 * 0.5;
			x[10] = x0 + width / 12.0 * 6.5;
			x[11] = x0 + width / 12.0 * 0.5;
			x[12] = x0 + width / 12.0 * 6.5;
			y[1] = y0 - height / 12.0 * 3.5;
			y[2] = y0 - height / 12.0 * 3.5;
			y[3] = y0 - height / 12.0 * 5.0;
			y[4] = y0 - height / 12.0 * 5.0;
			y[5] = y0 - height / 12.0 * 6.5;
			y[6] = y0 - height / 12.0 * 6.5;
			y[7] = y0 - height / 12.0 * 8.0;
			y[8] = y0 - height / 12.0 * 8.0;
			y[9] = y0 - height / 12.0 * 9.5;
			y[10] = y0 - height / 12.0 * 9.5;
			y[11] = y0 - height / 12.0 * 11.0;
			y[12] = y0 - height / 12.0 * 11.0;
		} else {
			// Klein: 100 %, Aufteilung
			if (width < height) {
				pt = Math.max(6.0, pt / 4.0);
			} else {
				pt = Math.max(6.0, pt / 2.0);
			}
			size[0] = pt;
			pt = Math.max(6.0, pt / 2.0);
			for (int i = 1; i <= 12; i++) {
				size[i] = pt;
			}
			x[0] = x0 + width / 12.0 * 6.0;
			y[0] = y0 - height / 12.0 * 1.5;
			x[1] = x0 + width / 12.0 * 1.5;
			x[2] = x0 + width / 12.0 * 1.5;
			x[3] = x0 + width / 12.0 * 1.5;
			x[4] = x0 + width / 12.0 * 1.5;
			x[5] = x0 + width / 12.0 * 1.5;
			x[6] = x0 + width / 12.0 * 1.5;
			x[7] = x0 + width / 12.0 * 1.5;
			x[8] = x0 + width / 12.0 * 1.5;
			x[9] = x0 + width / 12.0 * 1.5;
			x[10] = x0 + width / 12.0 * 1.5;
			x[11] = x0 + width / 12.0 * 1.5;
			x[12] = x0 + width / 12.0 * 1.5;
			y[1] = y0 - height / 12.0 * 3.0;
			y[2] = y0 - height / 12.0 * 3.75;
			y[3] = y0 - height / 12.0 * 4.5;
			y[4] = y0 - height / 12.0 * 5.25;
			y[5] = y0 - height / 12.0 * 6.0;
			y[6] = y0 - height / 12.0 * 6.75;
			y[7] = y0 - height / 12.0 * 7.5;
			y[8] = y0 - height / 12.0 * 8.25;
			y[9] = y0 - height / 12.0 * 9.0;
			y[10] = y0 - height / 12.0 * 9.75;
			y[11] = y0 - height / 12.0 * 10.5;
			y[12] = y0 - height / 12.0 * 11.25;
		}
		// Text setzen
		text[0] = höhle.getName();
		// The area name is the project file name with ".xml" removed; a project never saved has
		// none.
		text[1] = String.format("%s: %s", Messages.getString("Höhle.Gebiet"),
				mainApp.getFile() == null ? "" : mainApp.getFile().getName().replace(".xml", ""));
		text[2] = String.format("%s: %s", Messages.getString("Höhle.Höhle"), höhle.getHöhle());
		text[3] = String.format("%s: ", Messages.getString("Höhle.Vermessung"));
		// The surveyor is the name whose id matches that of the first filtered data row; without
		// data or a match the label stays empty.
		if (mainApp.getDataModel().getFilteredCaveData().size() > 0) {
			for (Vermesser v : mainApp.getDataModel().getVermesser()) {
				if (v.getVermesser() == mainApp.getDataModel().getFilteredCaveData().get(0).getVermesser()) {
					text[3] += v.getName();
					break;
				}
			}
		}
		// The drawer line takes the licence user name from preferences, empty if none is stored.
		text[4] = String.format("%s: %s", Messages.getString("Höhle.Zeichnung"), prefs.get("licenseUser", ""));
		text[5] = String.format("%s: %.5f°/%.5f°", Messages.getString("Höhle.WGS"), höhle.getLat(), höhle.getLon());
		// A zone letter of '\0' is printed as nothing.
		text[6] = String.format("%s: %d %s %.0f %.0f", Messages.getString("Höhle.UTM"), höhle.getZoneLon(),
				höhle.getZoneLat() == '\0' ? "" : String.valueOf(höhle.getZoneLat()), höhle.getUtmX(), höhle.getUtmY());
		text[7] = String.format("%s", Messages.getString("Höhle.Genauigkeit"));
		// The date line shows the current month and year, formatted in the default locale.
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("MMMM yyyy");
		LocalDate localDate = LocalDate.now();
		text[8] = String.format("%s: ", Messages.getString("Höhle.Stand")) + dtf.format(localDate);
		text[9] = String.format("%s: %.0f m", Messages.getString("Höhle.Höhe"), höhle.getAlt());
		text[10] = String.format("%s: %.2f m", Messages.getString("Höhle.Gesamtlänge"), höhle.getGesamtlänge());
		// Total depth is the negative vertical range; when the highest point is not at zero, both
		// extremes follow in brackets.
		text[11] = String.format("%s: %.2f m", Messages.getString("Höhle.Gesamttiefe"),
				-(höhle.getMaxz() - höhle.getMinz()));
		if (höhle.getMaxz() != 0.0) {
			text[11] += String.format(" (+%.2f m, %.2f m)", höhle.getMaxz(), höhle.getMinz());
		}
		text[12] = String.format("%s: %.2f m", Messages.getString("Höhle.Ausdehnung"),
				höhle.getHülle().getExtension());
	}

	/**
	 * Centre of the current view in plan metres as a new point, used as the drawing origin when
	 * painting on screen.
	 */
	public Point2D calcDrawCenter() {
		return new Point2D(ansicht.getPunktZoom().x, ansicht.getPunktZoom().y);
	}

	/**
	 * Paints nothing itself; the next frame of the loop repaints.
	 */
	public void draw() {
		// Neuzeichnen
		plan.modus = PlanModus.MOVE;
	}

	public void redraw() {
		redraw = true;
		plan.modus = PlanModus.MOVE;
	}

	/**
	 * Clipboard operations end the Esc undo window and discard an unfinished polygon first.
	 */
	public void cutDraw() {
		undoEsc = false;
		// Auswahl ausschneiden
		polygon.getPoints().clear();
		polygon.toBack();
		zeichnung.copySelected();
		zeichnung.removeSelected();
		draw();
	}

	public void copyDraw() {
		undoEsc = false;
		// Auswahl kopieren
		polygon.getPoints().clear();
		polygon.toBack();
		zeichnung.copySelected();
	}

	/**
	 * The old selection is cleared before pasting, then the pasted elements are ordered to the
	 * front or back according to front.
	 */
	public void pasteDraw() {
		undoEsc = false;
		// Auswahl einfügen
		polygon.getPoints().clear();
		polygon.toBack();
		zeichnung.deselectAll();
		zeichnung.pasteSelected();
		zeichnung.orderSelectedNoUndo(front);
		draw();
	}

	/**
	 * Pastes at startKoor, the plan point of the last press.
	 */
	public void pasteDrawCursor() {
		undoEsc = false;
		// Auswahl an Cursor einfügen
		polygon.getPoints().clear();
		polygon.toBack();
		zeichnung.deselectAll();
		zeichnung.pasteSelectedCursor(startKoor);
		zeichnung.orderSelectedNoUndo(front);
		draw();
	}

	public void mirrorDraw() {
		undoEsc = false;
		// Auswählen an Cursor spiegeln
		polygon.getPoints().clear();
		polygon.toBack();
		zeichnung.mirrorSelectedCursor(startKoor);
		draw();
	}

	/**
	 * An unfinished polygon is discarded first; only when none is open does the drawing undo its
	 * last step. Nothing happens in view mode, while hidden or without an active drawing.
	 */
	public void undoDraw() {
		undoEsc = false;
		if (plan2D.isVisible() && zeichnung != null && modus != DrawModus.VIEW) {
			if (polygon.getPoints().size() > 0) {
				polygon.getPoints().clear();
				polygon.toBack();
			} else {
				textField.setVisible(false);
				textElement = null;
				textElementLast = null;
				zeichnung.undoLast();
				draw();
			}
		}
	}

	public void redoDraw() {
		undoEsc = false;
		if (plan2D.isVisible() && zeichnung != null && modus != DrawModus.VIEW) {
			polygon.getPoints().clear();
			polygon.toBack();
			textField.setVisible(false);
			textElement = null;
			textElementLast = null;
			zeichnung.redoLast();
			draw();
		}
	}

	/**
	 * Reloads the drawings of the given caves and makes the first selected one active and the
	 * template source. Without drawings, or without a selected one, the ribbon gets null and no
	 * drawing is active. The template file is loaded by extension: JPG and PNG as image, DXF and
	 * SVG as sketch lines.
	 */
	public void loadDrawing(ObservableList<Huf6hle> caveList) {
		zeichnung = null;
		draftZeichnung = null;
		draftImage = null;
		sketch.clear();
		drawings = drawingController.getDrawings();
		sortedDrawings = drawingController.getSortedDrawings();
		allDrawings = getAllDrawings(caveList);
		if (allDrawings.size() == 0) {
			// Keine Zeichnung mehr angelegt
			ribbonController.loadZeichnung(null);
			return;
		}
		// Clipboards are detached from every drawing; only the active one is attached to the
		// model's clipboard below.
		for (Zeichnung ze : allDrawings) {
			ze.setClipboardElements(null);
			if (ze.isSelected() && zeichnung == null) {
				zeichnung = ze;
				draftZeichnung = ze;
			}
		}
		if (zeichnung == null) {
			// Keine Zeichnung angewählt, aber angelegte Zeichnungen vorhanden
			ribbonController.loadZeichnung(null);
			return;
		}
		for (Zeichnung ze : allDrawings) {
			ze.calcBezier();
		}
		b = zeichnung.getB();
		zeichnung.setModus(modus);
		zeichnung.setClipboardElements(mainApp.getDataModel().getClipboardElements());
		ribbonController.loadZeichnung(zeichnung);

		// Entwurf laden (DXF/SVG/PNG/JPG)
		if (!draftZeichnung.getDraftFile().isEmpty()) {
			File draft = new File(draftZeichnung.getDraftFile());
			if (draft != null) {
				// A template not found at its stored path is looked up by file name in the project
				// file's folder.
				if (!draft.exists() && mainApp.getFile() != null) {
					draft = new File(mainApp.getFile().getParent(), draft.getName());
				}
				if (draft != null && draft.exists()) {
					if (draft.getPath().toLowerCase().endsWith(".jpg")
							|| draft.getPath().toLowerCase().endsWith(".png")) {
						// JavaFX Image takes a URL, hence the file prefix.
						draftImage = new Image("file:///" + draft.getPath());
					} else if (draft.getPath().toLowerCase().endsWith(".dxf")) {
						loadDXF(draft);
					} else if (draft.getPath().toLowerCase().endsWith(".svg")) {
						loadSVG(draft);
					}
				}
			}
		}
	}

	/**
	 * Stores the combined bounding box of all selected drawings in ansicht; with none it is all
	 * zeros.
	 */
	public void calcDrawings() {
		Punkt minDraw = new Punkt(Double.MAX_VALUE, Double.MAX_VALUE);
		Punkt maxDraw = new Punkt(-Double.MAX_VALUE, -Double.MAX_VALUE);
		// Only selected drawings count; calcZeichnung runs first because the bounds depend on
		// setup and scale.
		// Ohne geladene Zeichnungen (Zeichnen nie geöffnet) zählen die der gewählten Höhlen.
		for (Zeichnung z : allDrawings != null ? allDrawings : getAllDrawings(cavelistController.getSelectedCaves())) {
			if (z.isSelected()) {
				z.calcZeichnung(mainApp.getDataModel().getSetup(), ansicht.getMaßstabDouble());
				minDraw.x = Math.min(z.getMinx(), minDraw.x);
				minDraw.y = Math.min(z.getMiny(), minDraw.y);
				maxDraw.x = Math.max(z.getMaxx(), maxDraw.x);
				maxDraw.y = Math.max(z.getMaxy(), maxDraw.y);
			}
		}
		if (minDraw.x == Double.MAX_VALUE) {
			minDraw.x = 0.0;
			minDraw.y = 0.0;
			maxDraw.x = 0.0;
			maxDraw.y = 0.0;
		}
		ansicht.setDrawMinMax(minDraw, maxDraw);
	}

	/**
	 * Overview box used for sheets and fitting: the drawings' box when drawing layout is on and a
	 * drawing is active, otherwise the model's view box.
	 */
	public void calcÜbersicht(Punkt pmin, Punkt pmax) {
		if (mainApp.getDataModel().getRibbon().isLayoutZeichnung() && zeichnung != null) {
			// Übersicht Bounding Box
			pmin.x = Double.MAX_VALUE;
			pmin.y = Double.MAX_VALUE;
			pmax.x = -Double.MAX_VALUE;
			pmax.y = -Double.MAX_VALUE;
			for (Zeichnung z : allDrawings) {
				if (z.isSelected()) {
					z.calcZeichnung(mainApp.getDataModel().getSetup(), ansicht.getMaßstabDouble());
					pmin.x = Math.min(z.getMinx(), pmin.x);
					pmin.y = Math.min(z.getMiny(), pmin.y);
					pmax.x = Math.max(z.getMaxx(), pmax.x);
					pmax.y = Math.max(z.getMaxy(), pmax.y);
				}
			}
			if (pmin.x == Double.MAX_VALUE) {
				pmin.x = 0.0;
				pmin.y = 0.0;
				pmax.x = 0.0;
				pmax.y = 0.0;
			}
		} else {
			mainApp.getDataModel().getAnsicht().calcÜbersicht(pmin, pmax);
		}
	}

	/**
	 * Sheets follow calcÜbersicht, so with drawing layout on they cover the drawings rather than
	 * the survey.
	 */
	public void calcTeilblätter() {
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		calcÜbersicht(pmin, pmax);
		mainApp.getDataModel().getAnsicht().calcTeilblätter(pmin, pmax);
	}

	/**
	 * Adds a drawing for the current display type, scale, rule and selection and returns it, or
	 * null before drawings are loaded. It goes before the first selected drawing unless that one
	 * is last, in which case, as with no selection, it is appended. On insertion, ids are
	 * rewritten 0, 1, 2 in the order of sortedDrawings, the new drawing taking the selected one's
	 * place.
	 */
	public Zeichnung newDrawing(ObservableList<Zeichnung> selectedDrawings) {
		int i = 0;

		if (drawings == null) {
			return null;
		}

		Zeichnung newDrawing = new Zeichnung();
		if (selectedDrawings.size() > 0 && drawings.size() > 0) {
			Zeichnung selectedDrawing = selectedDrawings.get(0);
			if (selectedDrawing != drawings.get(drawings.size() - 1)) {
				// Vor Selected einfügen
				ObservableList<Zeichnung> drawingsToUpdate = FXCollections.observableArrayList(sortedDrawings);
				drawings.removeAll(drawingsToUpdate);
				// rest neu hinzufügen mit indizes hinter selected
				for (Zeichnung z : drawingsToUpdate) {
					if (selectedDrawing == z) {
						// neu davor
						newDrawing.setDrawing_id(i);
						newDrawing.setDisplayType(ansicht.getDisplayType());
						newDrawing.setMaßstab(ansicht.getMaßstab());
						newDrawing.setRegel(mainApp.getDataModel().getRibbon().getRegel());
						newDrawing.setAuswahl(mainApp.getDataModel().getRibbon().getAuswahl());
						drawings.add(newDrawing);
						i++;
					}
					z.setDrawing_id(i);
					drawings.addAll(z);
					i++;
				}
			} else {
				// neu dahinter
				newDrawing.setDrawing_id(drawings.size());
				newDrawing.setDisplayType(ansicht.getDisplayType());
				newDrawing.setMaßstab(ansicht.getMaßstab());
				newDrawing.setRegel(mainApp.getDataModel().getRibbon().getRegel());
				newDrawing.setAuswahl(mainApp.getDataModel().getRibbon().getAuswahl());
				drawings.add(newDrawing);
			}
		} else {
			// Ans Ende anfügen
			newDrawing.setDrawing_id(drawings.size());
			newDrawing.setDisplayType(ansicht.getDisplayType());
			newDrawing.setMaßstab(ansicht.getMaßstab());
			newDrawing.setRegel(mainApp.getDataModel().getRibbon().getRegel());
			newDrawing.setAuswahl(mainApp.getDataModel().getRibbon().getAuswahl());
			drawings.add(newDrawing);
		}

		return newDrawing;
	}

	/**
	 * Removes the selected drawings and renumbers the rest from 0 in the order of sortedDrawings,
	 * so ids stay consecutive.
	 */
	public void deleteDrawing(ObservableList<Zeichnung> selectedDrawings) {
		int i = 0;

		if (selectedDrawings.size() > 0 && drawings.size() > 0) {
			// selected entfernen
			drawings.removeAll(selectedDrawings);
			// rest neu hinzufügen mit neuen indizes
			ObservableList<Zeichnung> drawingsToUpdate = FXCollections.observableArrayList(sortedDrawings);
			drawings.removeAll(drawingsToUpdate);
			i = 0;
			for (Zeichnung z : drawingsToUpdate) {
				z.setDrawing_id(i);
				drawings.add(z);
				i++;
			}
		}
	}

	/**
	 * Moves the selected drawings one place up: the drawing before the first selected one is
	 * raised by the number of selected drawings, each selected one is lowered by 1, then all are
	 * renumbered from 0 in the order of sortedDrawings. Example: ids 0, 1, 2 with 2 selected: 1
	 * becomes 2 and 2 becomes 1.
	 */
	public void upDrawing(ObservableList<Zeichnung> selectedDrawings) {
		int i = 0;

		if (selectedDrawings.size() > 0 && drawings.size() > 0) {
			Zeichnung selectedPreviousDrawing = null;
			for (Zeichnung z : drawings) {
				if (z == selectedDrawings.get(0)) {
					break;
				} else {
					selectedPreviousDrawing = z;
				}
			}
			if (selectedPreviousDrawing != null) {
				// Weiter hoch setzen
				selectedPreviousDrawing.setDrawing_id(selectedPreviousDrawing.getDrawing_id() + selectedDrawings.size());
			}
			// Um eins nach oben wandern
			for (Zeichnung z : selectedDrawings) {
				z.setDrawing_id(z.getDrawing_id() - 1L);
			}
			// rest neu hinzufügen in richtiger reihenfolge
			ObservableList<Zeichnung> drawingsToUpdate = FXCollections.observableArrayList(sortedDrawings);
			drawings.removeAll(drawingsToUpdate);
			i = 0;
			for (Zeichnung z : drawingsToUpdate) {
				z.setDrawing_id(i);
				drawings.add(z);
				i++;
			}
		}
	}

	/**
	 * lowers the selected drawings by one position
	 * 
	 * @param selectedDrawings
	 */
	public void downDrawing(ObservableList<Zeichnung> selectedDrawings) {
		if (selectedDrawings.size() > 0 && drawings.size() > 0) {
			// get the drawing following the last selected one
			Zeichnung bottom = null;
			boolean found = false;
			for (Zeichnung drawing : drawings) {
				if (found) {
					bottom = drawing;
					break;
				}
				if (drawing == selectedDrawings.get(selectedDrawings.size() - 1)) {
					found = true;
				}
			}
			// only if one was found move ist on top of the selected ones
			if (bottom != null) {
				// The following drawing is lowered by the number of selected drawings and each
				// selected one raised by 1, the mirror of upDrawing, before all are renumbered
				// from 0.
				bottom.setDrawing_id(bottom.getDrawing_id() - selectedDrawings.size());
			}
			// set the drawings order-id higher
			for (Zeichnung drawing : selectedDrawings) {
				drawing.setDrawing_id(drawing.getDrawing_id() + 1);
			}
			ObservableList<Zeichnung> drawingsToUpdate =
					FXCollections.observableArrayList(sortedDrawings);
			drawings.removeAll(drawingsToUpdate);
			int i = 0;
			for (Zeichnung drawing : drawingsToUpdate) {
				drawing.setDrawing_id(i);
				drawings.add(drawing);
				i++;
			}
		}
	}


	/**
	 * The second line tells the format: SECTION hands the file to the PocketTopo reader, TopoDroid
	 * to the TopoDroid reader, anything else shows an error. A file too short to have two lines
	 * ends in the load error dialog.
	 */
	public void loadDXF(File file) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String readline = null;
			readline = br.readLine();
			readline = br.readLine();
			if (readline.contains("SECTION")) {
				loadPocketTopoDXF(file);
			} else if (readline.contains("TopoDroid")) {
				loadTopoDroidDXF(file);
			} else {
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import DXF");
				alert.setContentText(Messages.getString("Plan2DController.KeinDXF") + file.getName()); //$NON-NLS-1$
				alert.create();
				alert.getDialogPane()
						.setMinHeight(Double.NEGATIVE_INFINITY);
				alert.showAndWait();
			}
		} catch (Exception e) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import DXF");
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiLaden"), file //$NON-NLS-1$
					.getName()));
			alert.create();
			alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			alert.showAndWait();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/*****************************************************************************
	 * load DXF File create Sketch from DXF from TopoDroid
	 ****************************************************************************/
	public void loadTopoDroidDXF(File file) {
		BufferedReader br = null;
		// count numbers the lines read so far and is reported when parsing fails.
		long count = 0;
		Element sketchElement = null;
		ArrayList<Point2D> sketchPath = null;
		boolean bPolyline = false;
		boolean first = false;
		boolean offset = true;
		double xFirst = 0;
		double yFirst = 0;
		double xOffset = 0;
		double yOffset = 0;
		double scale = 1;
		// The sketch is emptied first, so a failed import leaves only what was read before the
		// error.
		sketch.clear();
		try {
			br = new BufferedReader(new FileReader(file));
			String readline = null;
			readline = br.readLine();
			count++;
			readline = br.readLine();
			count++;
			if (readline.contains("TopoDroid")) {
				// DXF lists group codes and values on alternate lines. Each skip loop reads a code
				// and its value until the wanted code, then reads that value. POLYLINE starts a
				// gray sketch line filled by VERTEX entries and added at SEQEND; LINE entries on
				// the LEG or SPLAY layer become two-point pink lines.
				while ((readline = br.readLine()) != null) {
					count++;
					if (readline.equals("POLYLINE")) {
						bPolyline = true;
						first = true;
						sketchElement = new Element();
						sketchElement.setType(DrawTypes.SKETCH);
						sketchPath = new ArrayList<Point2D>();
						sketchElement.setPath(sketchPath);
						sketchElement.setColor(Color.GRAY);
					} else if (readline.equals("VERTEX")) {
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("  10")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						double x = Double.parseDouble(readline) * scale;
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("  20")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						double y = Double.parseDouble(readline) * scale;
						// The first coordinate of the whole file becomes the origin, so the sketch
						// elements keep their positions relative to each other.
						if (offset) {
							xOffset = x;
							yOffset = y;
							offset = false;
						}
						// Each element sits at its first vertex relative to the origin, and its
						// path holds the vertices relative to that first vertex.
						if (first) {
							xFirst = x;
							yFirst = y;
							sketchElement.setX(xFirst - xOffset);
							sketchElement.setY(yFirst - yOffset);
							first = false;
						}
						sketchPath.add(new Point2D((x - xFirst), (y - yFirst)));
					} else if (readline.equals("SEQEND")) {
						if (bPolyline) {
							sketch.add(sketchElement);
							bPolyline = false;
						}
					} else if (readline.equals("LINE")) {
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("  8")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						if (readline.equals("LEG") || readline.equals("SPLAY")) {
							sketchElement = new Element();
							sketchElement.setType(DrawTypes.SKETCH);
							sketchPath = new ArrayList<Point2D>();
							sketchElement.setPath(sketchPath);
							sketchElement.setColor(Color.PINK);
							readline = br.readLine();
							count++;
							while (readline != null && !readline.equals("  10")) {
								// skip all additional lines
								readline = br.readLine();
								count++;
								readline = br.readLine();
								count++;
							}
							readline = br.readLine();
							count++;
							xFirst = Double.parseDouble(readline) * scale;
							readline = br.readLine();
							count++;
							while (readline != null && !readline.equals("  20")) {
								// skip all additional lines
								readline = br.readLine();
								count++;
								readline = br.readLine();
								count++;
							}
							readline = br.readLine();
							count++;
							yFirst = Double.parseDouble(readline) * scale;
							readline = br.readLine();
							count++;
							while (readline != null && !readline.equals("  11")) {
								// skip all additional lines
								readline = br.readLine();
								count++;
								readline = br.readLine();
								count++;
							}
							readline = br.readLine();
							count++;
							double x = Double.parseDouble(readline) * scale;
							readline = br.readLine();
							count++;
							while (readline != null && !readline.equals("  21")) {
								// skip all additional lines
								readline = br.readLine();
								count++;
								readline = br.readLine();
								count++;
							}
							readline = br.readLine();
							count++;
							double y = Double.parseDouble(readline) * scale;
							if (offset) {
								xOffset = x;
								yOffset = y;
								offset = false;
							}
							sketchElement.setX(xFirst - xOffset);
							sketchElement.setY(yFirst - yOffset);
							sketchPath.add(new Point2D(0.0, 0.0));
							sketchPath.add(new Point2D((x - xFirst), (y - yFirst)));
							sketch.add(sketchElement);
						}
					}
				}
			} else {
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import DXF");
				alert.setContentText(Messages.getString("Plan2DController.KeinDXF") + file.getName()); //$NON-NLS-1$
				alert.create();
				alert.getDialogPane()
						.setMinHeight(Double.NEGATIVE_INFINITY);
				alert.showAndWait();
			}
		} catch (Exception e) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import DXF");
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiNichtVollständig"), file //$NON-NLS-1$
					.getName(), count));
			alert.create();
			alert.getDialogPane()
					.setMinHeight(Double.NEGATIVE_INFINITY);
			alert.showAndWait();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/*****************************************************************************
	 * load DXF File create Sketch from DXF from PocketTopo <br>
	 * check read line case-sensitiv
	 ****************************************************************************/
	public void loadPocketTopoDXF(File file) {
		BufferedReader br = null;
		long count = 0;
		Element sketchElement = null;
		ArrayList<Point2D> sketchPath = null;
		boolean bPolyline = false;
		boolean first = false;
		boolean offset = true;
		double xFirst = 0;
		double yFirst = 0;
		double xOffset = 0;
		double yOffset = 0;
		sketch.clear();
		try {
			br = new BufferedReader(new FileReader(file));
			String readline = null;
			readline = br.readLine();
			count++;
			readline = br.readLine();
			count++;
			// Same structure as the TopoDroid reader, but group codes carry no leading spaces,
			// coordinates are divided by 1000, and the number under group 62 picks the colour of
			// each POLYLINE and LINE, gray for numbers not listed.
			if (readline.contains("SECTION")) {
				while ((readline = br.readLine()) != null) {
					count++;
					if (readline.equals("POLYLINE")) {
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("62")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						bPolyline = true;
						first = true;
						sketchElement = new Element();
						sketchElement.setType(DrawTypes.SKETCH);
						sketchPath = new ArrayList<Point2D>();
						sketchElement.setPath(sketchPath);

						switch ((int) Long.parseLong(readline)) {
						case 1:
							sketchElement.setColor(Color.PINK);
							break;
						case 9:
							sketchElement.setColor(Color.LIGHTGRAY);
							break;
						case 3:
							sketchElement.setColor(Color.LIGHTGREEN);
							break;
						case 5:
							sketchElement.setColor(Color.LIGHTBLUE);
							break;
						case 30:
							sketchElement.setColor(Color.LIGHTSALMON);
							break;
						case 32:
							sketchElement.setColor(Color.BURLYWOOD);
							break;
						default:
							sketchElement.setColor(Color.GRAY);
						}
					} else if (readline.equals("VERTEX")) {
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("10")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						double x = Double.parseDouble(readline) / 1000;
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("20")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						double y = Double.parseDouble(readline) / 1000;
						if (offset) {
							xOffset = x;
							yOffset = y;
							offset = false;
						}
						if (first) {
							xFirst = x;
							yFirst = y;
							sketchElement.setX(xFirst - xOffset);
							sketchElement.setY(yFirst - yOffset);
							first = false;
						}
						sketchPath.add(new Point2D((x - xFirst), (y - yFirst)));
					} else if (readline.equals("SEQEND")) {
						if (bPolyline) {
							sketch.add(sketchElement);
							bPolyline = false;
						}
					} else if (readline.equals("LINE")) {
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("62")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						sketchElement = new Element();
						sketchElement.setType(DrawTypes.SKETCH);
						sketchPath = new ArrayList<Point2D>();
						sketchElement.setPath(sketchPath);
						switch ((int) Long.parseLong(readline)) {
						case 1:
							sketchElement.setColor(Color.PINK);
							break;
						case 9:
							sketchElement.setColor(Color.LIGHTGRAY);
							break;
						case 3:
							sketchElement.setColor(Color.LIGHTGREEN);
							break;
						case 5:
							sketchElement.setColor(Color.LIGHTBLUE);
							break;
						case 30:
							sketchElement.setColor(Color.LIGHTSALMON);
							break;
						case 32:
							sketchElement.setColor(Color.BURLYWOOD);
							break;
						default:
							sketchElement.setColor(Color.GRAY);
						}
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("10")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						xFirst = Double.parseDouble(readline) / 1000;
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("20")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						yFirst = Double.parseDouble(readline) / 1000;
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("11")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						double x = Double.parseDouble(readline) / 1000;
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("21")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						double y = Double.parseDouble(readline) / 1000;
						sketchElement.setX(xFirst - xOffset);
						sketchElement.setY(yFirst - yOffset);
						sketchPath.add(new Point2D(0.0, 0.0));
						sketchPath.add(new Point2D((x - xFirst), (y - yFirst)));
						sketch.add(sketchElement);
					}
				}
			} else {
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import DXF");
				alert.setContentText(Messages.getString("Plan2DController.KeinDXF") + file.getName()); //$NON-NLS-1$
				alert.create();
				alert.getDialogPane()
						.setMinHeight(Double.NEGATIVE_INFINITY);
				alert.showAndWait();
			}
		} catch (Exception e) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import DXF");
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiNichtVollständig"), file //$NON-NLS-1$
					.getName(), count));
			alert.create();
			alert.getDialogPane()
					.setMinHeight(Double.NEGATIVE_INFINITY);
			alert.showAndWait();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * loads an import file in svg format and loads the data in the project
	 * 
	 * @param file
	 */
	public void loadSVG(File file) {
		// Checks the second line for a DOCTYPE svg declaration and hands the file to loadQaveSVG;
		// otherwise shows an error.
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			// read first two lines for checking the correct format
			String readline = null;
			readline = br.readLine();
			readline = br.readLine();
			if (readline.contains("DOCTYPE svg")) {
				loadQaveSVG(file);
			} else {
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import DXF");
				alert.setContentText(Messages.getString("Plan2DController.KeinSVG") + file.getName()); //$NON-NLS-1$
				alert.create();
				alert.getDialogPane()
						.setMinHeight(Double.NEGATIVE_INFINITY);
				alert.showAndWait();
			}
		} catch (Exception e) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import SVG");
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiLaden"), file //$NON-NLS-1$
					.getName()));
			alert.create();
			alert.getDialogPane()
					.setMinHeight(Double.NEGATIVE_INFINITY);
			alert.showAndWait();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads a stroke value of an imported sketch as a color and lightens it: each channel is moved
	 * halfway toward white, c -> 1-0.5*(1-c), so black 0.0 becomes 0.5 and 1.0 stays 1.0. A value
	 * that is not a color gives gray.
	 */
	private static Color sketchColor(String stroke) {
		try {
			Color color = Color.web(stroke);
			return Color.color(1-0.5*(1-color.getRed()),1-0.5*(1-color.getGreen()),1-0.5*(1-color.getBlue()));
		} catch (IllegalArgumentException ex) {
			return Color.GRAY;
		}
	}

	/*
	 * Der Controller für die 2D-Planansicht
	 *
	 */
	/**
	 * Importiert die SVG-Datei
	 * 
	 * @param file die zu importierende SVG-Datei
	 */
	public void loadQaveSVG(File file) {
		String readline;
		long count = 0;
		BufferedReader br = null;
		int pos, pos1, pos2;
		double x, y, xFirst = 0.0, yFirst = 0.0;
		int posc;
		int i;
		Element sketchElement = null;
		ArrayList<Point2D> sketchPath = null;
		boolean symbol = false;
		boolean line = false;
		boolean first = false;
		boolean offset = true;
		double xOffset = 0.0, yOffset = 0.0;

		// The sketch is emptied first; elements are added as soon as they start, so a failed parse
		// keeps what was read.
		sketch.clear();
		try {
			br = new BufferedReader(new FileReader(file));
			readline = null;
			String[] coordinates;
			String[] p;
			Color color;
			readline = br.readLine();
			count++;
			readline = br.readLine();
			count++;
			if (readline.contains("DOCTYPE svg")) {
				// The file is scanned line by line without an XML parser: content inside symbol
				// definitions is skipped, path elements become polylines and, once a path has been
				// seen, undashed line elements become two-point lines. y values are negated
				// because SVG y grows downward.
				while (true) {
					if ((readline = br.readLine()) == null)
						break;
					count++;
					if (readline.startsWith("<symbol")) {
						symbol = true;
						continue;
					}
					if (readline.startsWith("</symbol")) {
						symbol = false;
						continue;
					}
					if (!symbol && readline.startsWith("<path")) {
						line = true;
						// A text line may hold several path elements; each pass cuts off one
						// through its d attribute.
						while (true) {
							if ((pos = readline.indexOf("<path")) < 0)
								break;
							readline = readline.substring(pos + 5);
							first = true;
							color = Color.GRAY;
							posc = readline.indexOf("stroke=\"");
							int posq = (posc >= 0) ? readline.indexOf("\"", posc + 8) : -1;
							if (posq >= 0) {
								// The whole stroke value up to the closing quote is read as a
								// color.
								color = sketchColor(readline.substring(posc + 8, posq));
							}
							pos1 = readline.indexOf(" d=\"");
							if (pos1 >= 0) {
								readline = readline.substring(pos1 + 4);
								pos2 = readline.indexOf("\" ");
								if (pos2 >= 0) {
									// Path data is split on spaces. An M prefix is stripped, and a
									// token starting with C skips ahead by two, so a cubic segment
									// contributes only its end point. Each point becomes an offset
									// from the path's first point, which itself places the element
									// relative to the file's first point.
									coordinates = readline.substring(0, pos2).split(" ");
									for (i = 0; i < coordinates.length - 1; i++) {
										if (coordinates[i].startsWith("M"))
											coordinates[i] = coordinates[i].substring(1);
										else if (coordinates[i].startsWith("C"))
											i += 2;
										if (i < coordinates.length - 1) {
											p = coordinates[i].split(",");
											x = Double.parseDouble(p[0]);
											y = - Double.parseDouble(p[1]);
											if (offset) {
												xOffset = x;
												yOffset = y;
												offset = false;
											}
											if (first) {
												xFirst = x;
												yFirst = y;
												sketchElement = new Element();
												sketch.add(sketchElement);
												sketchElement.setType(DrawTypes.SKETCH);
												sketchElement.setColor(color);
												sketchPath = new ArrayList<Point2D>();
												sketchElement.setPath(sketchPath);
												sketchElement.setX(xFirst - xOffset);
												sketchElement.setY(yFirst - yOffset);
												sketchPath.add(new Point2D(0,0));
												first = false;
											}
											else {
												sketchPath.add(new Point2D(x-xFirst, y-yFirst));
											}
										}
									}
									readline = readline.substring(pos2 + 2);
								}
							}
						}
						continue;
					}
					// Dashed lines are not imported.
					if (line && !symbol && readline.startsWith("<line")) {
						if (!readline.contains("stroke-dasharray")) {
							color = Color.GRAY;
							pos1 = readline.indexOf("stroke=\"");
							if (pos1 >= 0) {
								// pos2 counts from pos1 + 9, so the stroke value runs from pos1 +
								// 8 up to pos1 + pos2 + 9, the closing quote.
								pos2 = readline.substring(pos1 + 9).indexOf("\"");
								if (pos2 >= 0) {
									color = sketchColor(readline.substring(pos1 + 8, pos1 + pos2 + 9));
								}
							}
							xFirst = 0;
							// A missing coordinate defaults to 0.
							pos1 = readline.indexOf("x1=\"");
							if (pos1 >= 0) {
								pos2 = readline.substring(pos1 + 4).indexOf("\"");
								if (pos2 >= 0)
									xFirst = Double.parseDouble(readline.substring(pos1 + 4, pos1 + pos2 + 4));
							}
							yFirst = 0;
							pos1 = readline.indexOf("y1=\"");
							if (pos1 >= 0) {
								pos2 = readline.substring(pos1 + 4).indexOf("\"");
								if (pos2 >= 0)
									yFirst = - Double.parseDouble(readline.substring(pos1 + 4, pos1 + pos2 + 4));
							}
							x = 0;
							pos1 = readline.indexOf("x2=\"");
							if (pos1 >= 0) {
								pos2 = readline.substring(pos1 + 4).indexOf("\"");
								if (pos2 >= 0)
									x = Double.parseDouble(readline.substring(pos1 + 4, pos1 + pos2 + 4));
							}
							y = 0;
							pos1 = readline.indexOf("y2=\"");
							if (pos1 >= 0) {
								pos2 = readline.substring(pos1 + 4).indexOf("\"");
								if (pos2 >= 0)
									y = - Double.parseDouble(readline.substring(pos1 + 4, pos1 + pos2 + 4));
							}
							if (offset) {
								xOffset = xFirst;
								yOffset = yFirst;
								offset = false;
							}
							sketchElement = new Element();
							sketch.add(sketchElement);
							sketchElement.setType(DrawTypes.SKETCH);
							sketchElement.setColor(color);
							sketchPath = new ArrayList<Point2D>();
							sketchElement.setPath(sketchPath);
							sketchElement.setX(xFirst - xOffset);
							sketchElement.setY(yFirst - yOffset);
							sketchPath.add(new Point2D(0,0));
							sketchPath.add(new Point2D(x-xFirst, y-yFirst));
							continue;
						}
					}
				}
			}
			else {
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import SVG");
				alert.setContentText(Messages.getString("Plan2DController.KeinSVG") + file.getName());
				alert.create();
				alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				alert.showAndWait();
			}
		} catch (Exception e) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import SVG");
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiNichtVollständig"), file.getName(),count));
			alert.create();
			alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			alert.showAndWait();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}
	/**
	 * Setzt die Zeichnungsfarbe
	 */
	public void setColor(Color color) {
		this.color = color;
	}
	/**
	 * Setzt die Hintergrundfarbe
	 */
	public void setColorFill(Color colorFill) { this.colorFill = colorFill; }

	/**
	 * Ändert die Farbe
	 */
	public void changeColor(Color color) {
		// The colour becomes the colour of new elements; with a selection it is also applied to
		// the selection, otherwise the ribbon reapplies its element settings.
		this.color = color;
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.colorSelected(color);
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}

	/**
	 * Ändert die Hintergrundfarbe
	 */
	public void changeColorFill(Color colorFill) {
		this.colorFill = colorFill;
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.colorFillSelected(colorFill);
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}

	/**
	 * Setzt/ändert die Reihenfolge der Darstellung (vorne/hinten)
	 */
	public void setFront(boolean front) {
		this.front = front;
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.orderSelected(front);
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}
	/**
	 * Invertiert das gewählte Element
	 */
	public void setInvert() {
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.invertSelected();
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}

	/**
	 * Setzt den Zeichnungstyp
	 */
	public void setLineType() {
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			// The selection takes the current type, and its curves are recomputed afterwards.
			zeichnung.changeTypeSelected(type);
			zeichnung.calcBezier();
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}

	/**
	 * Setzt den Zeichnungstyp
	 */
	public void setSmallLineType(boolean small) {
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.changeSmallLineSelected(small);
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}

	/**
	 * Setzt den Zeichnungstyp
	 */
	public void setEntryLineType(boolean entry) {
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.changeEntryLineSelected(entry);
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}

	/**
	 * Setzt den Schriftstyp für Texte
	 */
	public void setTextStyle() {
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.changeStyleSelected(style);
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}

	/**
	 * Setzt die Ausrichtung für Texte
	 */
	public void setTextAlign() {
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.changeAlignSelected(align);
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}

	/**
	 * Start für den Outer Bound Algorithmus; liefert derzeit immer 1
	 */
	public int findFloodSart(int x0, int y0, int k) {
		return 1;
	}

	/**
	 * Nächster Schritt für den Outer Bound Algorithmus; liefert derzeit immer 1
	 */
	public int findFloodNext(int x0, int y0, int k) {
		return 1;
	}

	public Point2D getStartKoor() {
		return startKoor;
	}
	
	public Zeichnung getZeichnung() {
		return zeichnung;
	}

	/**
	 * Setzt die Referenz zur Haupt-Applikation
	 * 
	 * @param mainApp
	 */
	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;
	}

	/**
	 * Setzt die Referenz zum Controller für die Höhlenliste
	 * 
	 * @param cavelistController
	 */
	public void setCaveListController(CaveListController cavelistController) {
		this.cavelistController = cavelistController;
	}

	/**
	 * Setzt die Referenz zum CaveSheetController
	 * 
	 * @param cavesheetController
	 */
	public void setCaveSheetController(CaveSheetController cavesheetController) {
		this.cavesheetController = cavesheetController;
	}

	/**
	 * Setzt die Referenz zum BrataTorController
	 * 
	 * @param bratatorController
	 */
	public void setBrataTorController(
			BrataTorController bratatorController) {
		this.bratatorController = bratatorController;
	}

	/**
	 * Setzt die Referenz zum Controller für die Tabellenansicht
	 * 
	 * @param cavedatatableController
	 */
	public void setCaveDataTableController(
			CaveDataTableController cavedatatableController) {
		this.cavedatatableController = cavedatatableController;
	}

	/**
	 * Setzt die Referenz zum ElementController
	 * 
	 * @param elementController
	 */
	public void setElementController(ElementController elementController) {
		this.elementController = elementController;
	}

	/**
	 * Setzt die Referenz zum DrawingController
	 * 
	 * @param drawingController
	 */
	public void setDarwingController(DrawingController drawingController) {
		this.drawingController = drawingController;
	}

	/**
	 * Setzt die Referenz zum Controller für das Ribbon
	 * 
	 * @param ribbonController
	 */
	public void setRibbonController(RibbonController ribbonController) {
		this.ribbonController = ribbonController;
	}

	/**
	 * Setzt die aktive Ansicht
	 * 
	 * @param ansicht
	 */
	public void setAnsicht(Ansicht ansicht) {
		this.ansicht = ansicht;
	}

	/**
	 * Stoppt die Animation
	 */
	public void stopAnimation() {
		plan.Stop();
	}

	public Node getNode() {
		return plan2D;
	}

	/**
	 * Zeigt den Plan an oder versteckt ihn
	 * 
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		// Hiding removes the canvas and overlays, stops the frame loop and drops caveData;
		// load2DLines rebuilds them. Showing brings the view to the front.
		plan2D.setVisible(visible);
		if (visible) {
			plan2DView.toFront();
		}
		else {
			plan2D.getChildren().clear();
			plan.Stop();
			caveData = null;
		}
	}

	/**
	 * Liefert true, wenn Anzeige sichtbar ist
	 */
	public boolean isVisible() {
		return plan2D.isVisible();
	}

    /**
     * Fordert den Input-Fokus für das Plan2D.
     */
    public void requestFocus() {
    	plan2D.requestFocus();
    }
}
