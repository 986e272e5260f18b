package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Plan2D;
import de.bratator.draw.Bezier;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Element;
import de.bratator.draw.FontAlign;
import de.bratator.draw.FontStyle;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.KeyModusTypes;
import de.bratator.model.Ansicht;
import de.bratator.model.Linie;
import de.bratator.model.Symbol;
import java.util.ArrayList;
import java.util.prefs.Preferences;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;

public class Plan2DController {
	
	/**
	 * The node is keyed by the package of BrataTor, not this controller's package, so these
	 * settings are shared with any class that asks for that same package node.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);	
    
    private BrataTor mainApp;
    private Ansicht ansicht = null;
    private Plan2D plan = new Plan2D();    
    private KeyModusTypes keyModus = KeyModusTypes.NONE;
    
    private Canvas canvas = null;
    private GraphicsContext gc = null;
    
    private double fitZoom, startX, startY, zoomX, zoomY, contextX, contextY;
    
    private Linie linieCursor = null;
    private Linie linieMess = null;
    private Linie linieAbstand = null;
    private Linie linieProfil = null;
    
    private ObservableList<Linie> caveData = null;
    /**
     * These three lists have no initializer and start null, like caveData.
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
     * Each menu is created once per controller and the reference is final; only its items can
     * change.
     */
    final ContextMenu contextMenuGrafik = new ContextMenu();
    final ContextMenu contextMenuPlan = new ContextMenu();
    final ContextMenu contextMenuDraw = new ContextMenu();    
    
    /**
     * status has no initializer but still starts false, the Java default for boolean fields.
     */
    private boolean status, touch = false, zoom = false,
			start = false, finish = false, redraw = false,
			change = false, undoEsc = false;

	// Definition der Variablen
	ObservableList<Zeichnung> drawings = null;

	/**
	 * A SortedList must wrap a source list when it is built, so it cannot be created here while
	 * drawings is still null.
	 */
	SortedList<Zeichnung> sortedDrawings = null;

	ObservableList<Zeichnung> allDrawings = null;

	Zeichnung zeichnung = null;

	Zeichnung draftZeichnung = null;

	ArrayList<Point2D> line = new ArrayList<Point2D>();
	ArrayList<Point2D> pline = new ArrayList<Point2D>();
	ArrayList<Point2D> line1 = new ArrayList<Point2D>();
	ArrayList<Point2D> line2 = new ArrayList<Point2D>();
	ArrayList<Point2D> line3 = new ArrayList<Point2D>();
	ArrayList<Point2D> line4 = new ArrayList<Point2D>();
	ArrayList<Point2D> line5 = new ArrayList<Point2D>();
	
	ArrayList<Point2D> path = new ArrayList<Point2D>();
	ArrayList<Point2D> bezier = new ArrayList<Point2D>();
	
	
	
	
	
	/**
	 * All of these points start null.
	 */
	Point2D tangente, startPosition, endPosition, polyPosition,
			startKoor, endKoor, polyKoor, koor, zoomKoor;

	double rotateSum, angle, length;

	double rockScale = 1, lineWidth = 3, textScale = 12;

	DrawTypes type = DrawTypes.LINE_2;

	Symbol symbol = null;

	DrawModus modus = DrawModus.VIEW;

	Bezier b;

	Polyline polyline = new Polyline();

	Polyline polygon = new Polyline();

	Circle circle = new Circle();

	TextArea textField = new TextArea();

	Element textElement = null;

	Element textElementLast = null;
	
	TextField bezeichnungField = new TextField();
	
	Linie bezeichnungLinie = null;

	String drawFont;

	Color drawColor = Color.BLACK;

	Color backgroundColor = Color.WHITE;

	Image draftImage = null;
	
	/**
	 * Unlike drawings and allDrawings, this list starts empty rather than null, so it can be added
	 * to or iterated without a null check.
	 */
	ObservableList<Element> sketch = FXCollections
			.observableArrayList();
	
		Color color = Color.BLACK;
		
	/**
	 * Transparent by default, so filled shapes show no fill until another colour is set.
	 */
	Color colorFill = Color.TRANSPARENT;
	

	FontStyle style = FontStyle.NORMAL;

	FontAlign align = FontAlign.CENTER;

	boolean front = true;
	

    
    @FXML    
    private VBox plan2DView;
          
    @FXML    
    private Pane plan2D;    

    
}
