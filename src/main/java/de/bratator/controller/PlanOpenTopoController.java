/*
 * Shows the cave plan over downloaded topographic map tiles on a JavaFX canvas and lets the user
 * pan and zoom it with the mouse, the wheel and pinch gestures. The input handlers only change the
 * shared view state, which is the zoom and center point held in the Ansicht, and set the plan to
 * MOVE. The actual drawing happens in a loop that loadOpenTopo starts, which redraws tiles, gray
 * lines and cave lines on the FX thread every frame time. drawOpenTopoTiles turns the view center
 * and extent into a Web Mercator tile level and tile indices, and getTileImage finds each tile in
 * memory, then on disk next to the open project file, then on the tile server. The main app,
 * Ansicht, ribbon and main controller setters must run before loadOpenTopo or any input event, and
 * setVisible(false) or stopAnimation ends the loops.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Matrix;
import de.bratator.animation.Plan2D;
import de.bratator.bundles.Messages;
import de.bratator.enums.KeyModusTypes;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.PlanModus;
import de.bratator.model.Ansicht;
import de.bratator.model.Farben;
import de.bratator.model.Huf6hle;
import de.bratator.model.Linie;
import de.bratator.model.Punkt;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.model.Sheet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public class PlanOpenTopoController {
	
	private BrataTor			mainApp;
	private Ansicht					ansicht					= null;

	/**
	 * Its isAnimation() state is the loop condition of both drawing threads, and NaechstesBild
	 * supplies the transform matrix for each frame.
	 */
	private Plan2D					plan					= new Plan2D();
	private KeyModusTypes			keyModus				= KeyModusTypes.NONE;

	private CaveListController		cavelistController;
	private CaveDataController		cavedataController;
	private BrataTorController bratatorController;
	private RibbonController		ribbonController;
	
	/**
	 * Parallel memory cache of tiles: index i of each list describes the same tile, and lookups
	 * compare the full tile URL.
	 */
	private ArrayList<String>		cacheTileURL			= new ArrayList<String>();
	private ArrayList<String>		cacheTileFile			= new ArrayList<String>();
	private ArrayList<Image>		cacheTileImage			= new ArrayList<Image>();
	
	private GraphicsContext			gc						= null;
	private Canvas					canvas					= null;
	/**
	 * Pixels per meter at view zoom 100, where the whole cave extent fills 90% of the limiting
	 * view side. Dividing 100 by the view zoom and by this value gives meters per screen pixel.
	 */
	private double					fitZoom;
	private boolean					status;
	/**
	 * Set by the first touch and reset only by loadOpenTopo. While set, wheel events are ignored
	 * so that touch gestures are not also handled as scrolling.
	 */
	private boolean					touch					= false;
	/**
	 * True between the start and end of a pinch gesture. While set, mouse drags do not pan.
	 */
	private boolean					zoom					= false;
	private boolean					start					= false;
	/**
	 * Set when a pinch ends so that the next drag first re-anchors startX/startY instead of
	 * jumping by the distance moved during the pinch.
	 */
	private boolean					finish					= false;
	/**
	 * True while a mouse button is held; getTileImage skips downloads during that time.
	 */
	private boolean					move					= false;
	/**
	 * Set by each wheel step and cleared after the next drawn frame, so tile downloads pause for
	 * that frame.
	 */
	private boolean					scroll					= false;
	private double					startX, startY;
	private double					zoomX, zoomY;

	private ObservableList<Linie>	caveData				= null;

	/**
	 * Holds the tileService, tileTimeout and tileRetry keys used below.
	 */
	Preferences						prefs					= Preferences.userNodeForPackage(BrataTor.class);

    @FXML
    private VBox planOpenTopoView;
    
    @FXML
    private Pane planOpenTopo;



    /**
     * Runs when the FXML is loaded, before setAnsicht, which is why calcFitZoom tolerates a null
     * Ansicht.
     */
    @FXML
    private void initialize() {            
    	// Einstellungen
    	planOpenTopo.setStyle("-fx-background-color: #f4f4f4"); // Hintergrundfarbe des Plans
        plan.Stop();
        
        // Listener für Größenänderungen der Bildschirmdarstellung
    	planOpenTopo.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth,Number newSceneWidth) {
				// Zoom an die neue Größe anpassen und Neuzeichnen auslösen
				fitZoom = calcFitZoom(planOpenTopoView.getWidth(), planOpenTopoView.getHeight());
				// Turns pointer mode into MOVE so the resized view is treated as a view change.
				if (plan.modus == PlanModus.MAUS) plan.modus = PlanModus.MOVE;
				if (canvas != null) canvas.setWidth(planOpenTopoView.getWidth());
			}
		});
    	planOpenTopo.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth,Number newSceneWidth) {
				// Zoom an die neue Größe anpassen und Neuzeichnen auslösen
				fitZoom = calcFitZoom(planOpenTopoView.getWidth(), planOpenTopoView.getHeight());
				if (plan.modus == PlanModus.MAUS) plan.modus = PlanModus.MOVE;
				if (canvas != null) canvas.setHeight(planOpenTopoView.getHeight());
			}
		});
    }
    
    @FXML
    private void handle_Mouse_Pressed(MouseEvent event) {
    	move = true;
		planOpenTopo.requestFocus();
		startX = event.getX();
		startY = event.getY();
    }
    
    @FXML
    private void handle_Mouse_Released(MouseEvent event) {
    	move = false;
    }
    
    @FXML
    private void handle_Mouse_Dragged(MouseEvent event) {
    	// The first drag after a pinch only records the new anchor point.
    	if (finish) {
        	startX = event.getX();
        	startY = event.getY();
        	finish = false;
        	return;
    	}

    	if (zoom) return;
    	
		// Änderungsstatus auf geändert setzen, Änderungen am Verzeichnis noch nicht gespeichert
		mainApp.getDataModel().setSaved(false);

		if (event.getButton() == MouseButton.MIDDLE) {
			// Mittlere Maustaste: vertikale Bewegung ändert den Zoom
        	ansicht.setZoom(ansicht.getZoom() * (1 - 0.001*(event.getY() - startY)));
        	startX = event.getX();
        	startY = event.getY();
		} else {
			double x = event.getX();
			double y = event.getY();
			// Meters per pixel. For example, at zoom 100 with fitZoom 0.5 px/m this gives 2 m/px,
			// so a 10 px drag to the right moves the center 20 m west. Y is added because screen y
			// grows downward while map north grows upward.
			double dx = 100/ansicht.getZoom()/fitZoom;
			ansicht.getPunktZoom().x -= dx*(x-startX);
			ansicht.getPunktZoom().y += dx*(y-startY);
			startX = x;
			startY = y;
		}

		plan.modus = PlanModus.MOVE;
    }
    
    @FXML
    private void handle_Scroll(ScrollEvent event) {
    	if (touch) return;
    	
    	scroll = true;
    	planOpenTopo.requestFocus();
		
		// Änderungsstatus auf geändert setzen, Änderungen am Verzeichnis noch nicht gespeichert
		mainApp.getDataModel().setSaved(false);
		double x = event.getX();
		double y = event.getY();
    	// Each wheel step changes the zoom by 10% in the direction of the delta sign, whatever the
    	// delta size.
    	ansicht.setZoom(ansicht.getZoom()*(1+0.1*Math.signum(event.getDeltaY())));
		double dx = 100/ansicht.getZoom()/fitZoom;
		// Moves the center 10% of the cursor's offset from the view center, in meters at the new
		// zoom, so the map zooms roughly about the cursor position.
		ansicht.getPunktZoom().x += 0.1*Math.signum(event.getDeltaY())*dx*(x-planOpenTopoView.getWidth()/2);
		ansicht.getPunktZoom().y -= 0.1*Math.signum(event.getDeltaY())*dx*(y-planOpenTopoView.getHeight()/2);

		plan.modus = PlanModus.MOVE;
    }

    @FXML
    private void handle_Touch_Pressed(TouchEvent event) {
    	touch = true;
    }

    @FXML
    private void handle_Zoom_Started(ZoomEvent event) {
    	zoom = true;
    	start = true;
    }

    @FXML
    private void handle_Zoom_Finished(ZoomEvent event) {
    	zoom = false;
    	finish = true;
    }

    @FXML
    private void handle_Zoom(ZoomEvent event) {
    	// The first event of a pinch only records the finger position as the reference for the
    	// following events.
    	if (start) {
        	zoomX = event.getX();
        	zoomY = event.getY();
        	start = false;
        	return;
    	}
    	
    	// Änderungsstatus auf geändert setzen, Änderungen am Verzeichnis noch nicht gespeichert
    	mainApp.getDataModel().setSaved(false);
    	double x = event.getX();
		double y = event.getY();
    	// Meters per pixel is taken before the zoom change, so the pan part uses the scale that
    	// was on screen.
    	double dx = 100/ansicht.getZoom()/fitZoom;
    	ansicht.setZoom(ansicht.getZoom()*event.getZoomFactor());
    	ansicht.getPunktZoom().x -= dx*(x-zoomX);
		ansicht.getPunktZoom().y += dx*(y-zoomY);
    	// Shifts the center toward the pinch point by the relative zoom change, so the area under
    	// the fingers stays roughly in place.
    	ansicht.getPunktZoom().x += (event.getZoomFactor()-1)*dx*(x-planOpenTopoView.getWidth()/2);
		ansicht.getPunktZoom().y -= (event.getZoomFactor()-1)*dx*(y-planOpenTopoView.getHeight()/2);
    	zoomX = x;
    	zoomY = y;
    	
		plan.modus = PlanModus.MOVE;
    }
    
    /**
     * Prepares the view and a fresh canvas, then starts the drawing loops if none are running. The
     * loops keep the caveList, caveData, grayData and setup objects from the call that started
     * them, while gc is a field, so later calls draw on their new canvas.
     */
    public void loadOpenTopo(ObservableList<Sheet> caveSheet, ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben) {
    	Long time1 = System.currentTimeMillis();
    	status = false;
    	touch = false;
    	this.caveData = caveData;
    	// With the plan hidden or no caves, nothing is prepared and no loop is started.
    	if (planOpenTopo.isVisible() && caveList.size() > 0) {
        	plan.modus = PlanModus.MOVE;
			// On first display the plan is initialised, and a zoom of 0 is replaced by the
			// overview before the center flag is cleared.
			if (ansicht.isInit()) {
				plan.Init(ribbon.getDisplayType());
				if (ansicht.getZoom() == 0) ribbonController.handlePlan_Übersicht();
				ansicht.setInit(false);
				ansicht.setCenter(false);
			}
	    	// A pending center request re-initialises the plan and resets the view to the
	    	// overview.
	    	if (ansicht.isCenter()) {
	    		plan.Init(ribbon.getDisplayType());
				ribbonController.handlePlan_Übersicht();
				ansicht.setCenter(false);
	    	}
	    	ansicht.setPrinting(false);
	    	fitZoom = calcFitZoom(planOpenTopoView.getWidth(), planOpenTopoView.getHeight());
	    	if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
	            farben.setRahmenfarbe(Color.LIGHTGRAY);
			} else {
	            farben.setRahmenfarbe(Color.DIMGRAY);
			}
	    	String filename = "";
	    	if (mainApp.getFile() != null) filename = mainApp.getFile().getName();
	    	ansicht.prepare2DLegende(caveSheet, caveList, filename, ribbon);
	    	ansicht.prepareProfile(caveList, caveData, mainApp.getDataModel(), ansicht.getDisplayType(), ribbon, farben);

	    	// The old canvas is replaced on every load, which also sizes the new one to the
	    	// current view.
	    	planOpenTopo.getChildren().clear();
	    	canvas = new Canvas(planOpenTopoView.getWidth(), planOpenTopoView.getHeight());
	    	gc = canvas.getGraphicsContext2D();
	    	planOpenTopo.getChildren().add(canvas);
	    	ansicht.calcLayout(caveList, caveData, ansicht.getDisplayType(), ribbon, farben);
	    	// The isAnimation guard keeps repeated loads from starting a second pair of threads;
	    	// plan.Start() must come first so the loop conditions hold.
	    	if (!plan.isAnimation()) {
	        	plan.Start();
	    		new Thread(new Runnable() {
	                @Override public void run() {
	                	while (plan.isAnimation()) {
	    	    			// Regelmäßig neu zeichnen, damit nachgeladene Kacheln erscheinen
	    	        		try {
	    	        			// The retry interval defaults to 100 ms, and writing it back
	    	        			// stores that default in the preferences on first use.
	    	        			int tileRetry = prefs.getInt("tileRetry", 100);
	    	        			prefs.putInt("tileRetry", tileRetry);
	    	        			Thread.sleep(tileRetry);
	    	        		} catch (InterruptedException e) {
	    	        			e.printStackTrace();
	    	        		}
	    					if (plan.isAnimation()) {
	    						Platform.runLater(new Runnable() {
	    				        	public void run() {
				    		    		plan.modus = PlanModus.MOVE;
	    				        	}

	    				    	});
	    				    }
	    				}
	    			}
	    		}).start();
	    		// The frame loop sleeps for the frame time from setup and then does all drawing
	    		// inside Platform.runLater, because canvas and scene access must happen on the FX
	    		// thread.
	    		new Thread(new Runnable() {
	    		    @Override public void run() {
	    		    	while (plan.isAnimation()) {
	    		    		try {
	    						Thread.sleep(setup.getFrameTime());
	    					} catch (InterruptedException ex) {
	    						ex.printStackTrace();
	    		            }
	    					if (plan.isAnimation()) {
	    						Platform.runLater(new Runnable() {
	    				        	public void run() {
	    		    					// Ribbon, setup and colors are read again from the data
	    		    					// model on each frame, so settings changes apply without
	    		    					// reloading.
	    		    					Ribbon ribbon = mainApp.getDataModel().getRibbon();
	    		    					Setup  setup = mainApp.getDataModel().getSetup();
	    				            	// Gespeicherte Farben holen
	    				            	Farben farben = mainApp.getDataModel().getFarben();
	    				            	if (plan.modus == PlanModus.MOVE) {
	    				            	} else {
	    				            	}
	    				            	status = true;
	    				            	
			    		            	// Matrix zum Zeichnen holen
	    				            	Matrix m = plan.NaechstesBild(ansicht.getPunktZoom(), ansicht.getZoom()*fitZoom);
	    				            	// Frames are skipped while no matrix is available or the
	    				            	// diameter is below 0.01.
	    				            	if (m != null && ansicht.getDiameter() >= 0.01) {
	    				            		ansicht.setMatrix(m);
	    				            		
	    						            // Linienenliste erzeugen
	    				            		ansicht.calcLinien(caveList, caveData, ansicht.getDisplayType(), ribbon, farben, setup);
	    						            ansicht.calcLinien(caveList, grayData, ansicht.getDisplayType(), ribbon, farben, setup);
	    						            
	    						            ansicht.setScale(1D);
	    		    
	    						            drawOpenTopoTiles(caveList.get(0), gc, planOpenTopoView.getWidth(), planOpenTopoView.getHeight(), ribbon);
	    						            ansicht.drawGrayLines(grayData, gc, planOpenTopoView.getWidth(), planOpenTopoView.getHeight(), ribbon);
	    						            ansicht.drawLines(caveData, gc, planOpenTopoView.getWidth(), planOpenTopoView.getHeight(), ribbon);
	    						            // Clearing scroll after a drawn frame allows tile
	    						            // downloads again on the next frame.
	    						            scroll = false;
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
     * Fills the whole canvas, so it must run before the line drawing of each frame. It also writes
     * the attribution text and a scale bar in the bottom corners.
     */
    public void drawOpenTopoTiles(Huf6hle höhle, GraphicsContext gc, double width, double height, Ribbon ribbon) {
    	Long time1 = System.currentTimeMillis();
		// Dimension des angezeigten Ausschnitts
    	double dx = (ansicht.getPunktMax().x-ansicht.getPunktMin().x)/(ansicht.getZoom()/100)/0.9;// Durch 0.9 wird der Zoom, auf den umgeschaltet wird noch 90% sein, noch ein wenig kleiner
    	double dy = (ansicht.getPunktMax().y-ansicht.getPunktMin().y)/(ansicht.getZoom()/100)/0.9;
    	double cx = ansicht.getPunktZoom().x;
    	double cy = ansicht.getPunktZoom().y;
    	
    	// Ausschnitt an das Seitenverhältnis der Zeichenfläche anpassen
    	double ratio = dx/width/(dy/height);
		if (ratio <= 1) {
			dx /= ratio;
		} else {
			dy *= ratio;
		}
		
    	// In grid alignment the view center is an absolute UTM position and is made relative to
    	// the cave's UTM point; otherwise it is already used as an offset in meters from the
    	// cave's lat/lon.
    	if (ribbon.getNordAusrichtung() == NordAusrichtung.GITTER) {
        	cx -= höhle.getUtmX();
        	cy -= höhle.getUtmY();
    	}
    	// Mittelpunkt des Ausschnitts in geografische Koordinaten umrechnen
    	double lat = höhle.getLat()+cy/40008000*360;
    	// The east offset is also divided by the cosine of the latitude, because circles of
    	// longitude shrink toward the poles.
    	double lon = höhle.getLon()+cx/40075000*360/Math.cos(lat/180.0*Math.PI);
    	
		// Umrechnen von Meter pro Pixel in Level (Zooms)
		double range = 0.75;
		// Fractional tile level whose 256 px tiles match the screen's meters per pixel, raised by
		// range. For example, 1000 m over 1000 px at latitude 0 gives log2(156543.75) ≈ 17.26,
		// plus 0.75 ≈ 18.0.
		double zoom =  range + Math.log(40075000/dx*width/256*Math.cos(lat/180.0*Math.PI))/Math.log(2D);
    	// Outside levels 9 to 26 only the background is filled and no tiles or scale bar are
    	// drawn.
    	if (zoom >= 9 && zoom <= 26) {
			// Tiles are fetched at most at level 17. Deeper views stretch level-17 tiles instead.
			int z = (int) Math.min(zoom,17); // Höchstens Zoomlevel 17 verwenden
			double x1 = Math.pow(2D, z)*((lon + 180)/360);
			double y1 = Math.pow(2D, z)*(1-Math.log(Math.tan(lat/180.0*Math.PI)+1/Math.cos(lat/180.0*Math.PI))/Math.PI)/2;
			int x = (int) x1; // Ursprung
			int y = (int) y1;
			bratatorController.setStatus(String.format("%d_%d_%d.png", z, x, y));
			// On-screen tile size for the clamped level. In the example above,
			// 256·2^(18.0−0.75−17) ≈ 306 px.
			double tileSize = 256*Math.pow(2D, zoom-range-z);
		    gc.setFill(Color.web("f4f4f4")); 
		    gc.fillRect(0, 0, width, height);
		    int i = 0;
		    int j = 0;
			// The loop covers enough tiles on each side of the center tile to fill the view plus
			// one extra. With a 1000 px width and 306 px tiles, i runs from −2 to 2.
			for (i = (int)(-width/tileSize/2-1); i <= (int)(width /tileSize/2+1); i++) {
				for (j = (int)(-height/tileSize/2-1); j <= (int)(height/tileSize/2+1); j++) {
					Image tile = getTileImage(z, x+i, y+j);
					// The tile holding the view center is shifted left and up by the fractional
					// part of x1 and y1, so that point lands at the canvas center. Tiles not
					// available yet are skipped and appear on a later frame.
					if (tile!=null) gc.drawImage(tile, width/2 + tileSize*(i-x1+(int)x1), height/2 + tileSize*(j-y1+(int)y1), tileSize, tileSize);
				}
			}
			String copyright = Messages.getString("PlanOpenTopoController.OSM");	
			Text text = new Text(copyright);
			// The text width is measured so a background box can be fitted behind the
			// right-aligned label.
			double textLen = text.getLayoutBounds().getWidth();
		    gc.setFill(Color.web("f4f4f4")); gc.fillRect(width-textLen-10, height-18, textLen+10, 18);
		    gc.setFill(Color.BLACK); gc.setTextAlign(TextAlignment.RIGHT);
		    gc.fillText(copyright, width-5, height-5);
		    
			double maßstab = dx*0.1;
			// The fractional part of the base-10 log of 10% of the visible width chooses a round
			// bar length of 2, 5 or 10 times the power of ten. For example, 100 m gives 200 m, and
			// 300 m (fraction 0.48) gives 500 m.
			double scale = Math.log10(maßstab)-(int)Math.log10(maßstab);
			if (scale < 0.2) {
				maßstab = 2*Math.pow(10, (int)Math.log10(maßstab));
			} else if (scale < 0.5) {
				maßstab = 5*Math.pow(10, (int)Math.log10(maßstab));
			} else {
				maßstab = 10*Math.pow(10, (int)Math.log10(maßstab));
			}
			// Bar length in pixels. A 200 m bar across a 1000 m wide view on 1000 px is 200 px
			// long.
			double len = maßstab/dx*width;
			
			// Bars shorter than 5 m are not drawn.
			if (maßstab >= 5) {
		        gc.setStroke(Color.BLACK); gc.setLineWidth(1);
		        gc.setFill(Color.web("f4f4f4")); gc.fillRect(0, height-18, len+4, 18);
		        gc.strokeLine(2, height-16, 2, height-2);
		        gc.strokeLine(len+2, height-16, len+2, height-2);
		        gc.strokeLine(2, height-2, len+2, height-2);
			    gc.setFill(Color.BLACK); gc.setTextAlign(TextAlignment.CENTER);
			    if (maßstab < 1000)
			    	gc.fillText(String.format("%.0f m", maßstab), len/2+2, height-5);
			    else
			    	gc.fillText(String.format("%.0f km", maßstab/1000), len/2+2, height-5);
			}
    	} else {
			gc.setFill(Color.web("f4f4f4")); 
		    gc.fillRect(0, 0, width, height);
		}
    }

	public Image getTileImage(int z, int x, int y) {
    	Long time1 = System.currentTimeMillis();
    	// The tile server base comes from the tileService preference and is followed by the z/x/y
    	// path. The full URL is the cache key.
    	String tileURL = prefs.get("tileService", "https://c.tile.opentopomap.org") + String.format("/%d/%d/%d.png", z, x, y);
    	String tileFile = String.format("%d_%d_%d.png", z, x, y);
    	// The first lookup is a linear search of the memory cache.
    	for (int i = 0; i < cacheTileURL.size(); i++) {
    		if ((cacheTileURL.get(i)).equals(tileURL)) {
	    		return cacheTileImage.get(i);
    		}
		}
    	
		// Tiles are kept on disk in an OpenTopoMap folder next to the open file; a project that
		// was never saved keeps them in memory only.
		File directory = mainApp.getFile() == null ? null : new File(mainApp.getFile().getParent()+"/OpenTopoMap");
		File file = directory == null ? null : new File(mainApp.getFile().getParent()+"/OpenTopoMap", tileFile);
		if (file != null) {
			if (file.exists()) {
    	    	// A tile already on disk is loaded from there and added to the memory cache.
    	    	Image  bitmapImage = new Image("file:///"+file.getPath());
    	        if (bitmapImage != null) {
    	        	cacheTileURL.add(tileURL);
    	        	cacheTileFile.add(tileFile);
    	        	cacheTileImage.add(bitmapImage);
    	    		return bitmapImage;
    	    	}
			}
		}
		// Downloads are skipped while dragging or right after a wheel step, because this runs on
		// the FX thread during drawing. A null result leaves the tile to a later frame.
		if (!move && !scroll) {
			try {
				URL url = new URL(tileURL);
		        URLConnection con = url.openConnection();
		        // Connect and read timeouts default to 100 ms, so a slow server delays a frame by
		        // a bounded time per tile.
		        int tileTimeout = prefs.getInt("tileTimeout", 100);
		        prefs.putInt("tileTimeout", tileTimeout);
		        con.setConnectTimeout(tileTimeout);
		        con.setReadTimeout(tileTimeout);
				try (InputStream in = con.getInputStream()) {
					// Without a project file the tile is decoded straight from the stream into the
					// memory cache.
					if (file == null) {
						cacheTileURL.add(tileURL);
						cacheTileFile.add(tileFile);
						cacheTileImage.add(new Image(in));
						return cacheTileImage.get(cacheTileImage.size() - 1);
					}
					// Otherwise the download is saved into the tile folder, which is created if
					// needed, and then loaded from the file below.
					if(!directory.exists()) directory.mkdir();
					Files.copy(in, Paths.get(file.getPath()));
				}
			} catch (IOException e) {
				// Nothing is cached on failure and a partly written tile file is removed, so the tile
				// is tried again on the next redraw.
				if (file != null) file.delete();
				return null;
			}

	    	Image  bitmapImage = new Image("file:///"+file.getPath());
	        if (bitmapImage != null) {
	        	cacheTileURL.add(tileURL);
	        	cacheTileFile.add(tileFile);
	        	cacheTileImage.add(bitmapImage);
	    		return bitmapImage;
	    	}
		}
		return null;
	}


	
	/**
	 * Resets the view to the overview: zoom 100 together with the freshly computed fitZoom fits
	 * the whole extent, centered on the middle of the overview box.
	 */
	public void mapÜbersicht(ObservableList<Huf6hle> caveList) {
    	Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		ansicht.calcÜbersicht(pmin, pmax);
    	double zoom = 100;
    	// Berechnung des bestmöglichen Zooms, damit das ganze Höhlensystem gerade noch auf dem Bildschirm Platz hat
    	fitZoom = calcFitZoom(planOpenTopoView.getWidth(), planOpenTopoView.getHeight());
		ansicht.setZoom(zoom);
		ansicht.getPunktZoom().Set(new Punkt((pmin.x+pmax.x)/2, (pmin.y+pmax.y)/2));
		plan.modus = PlanModus.MOVE;
	}
	
	/**
	 * Returns pixels per meter so the extent fills 90% of the view side that limits it. For
	 * example, an extent of 200 m × 100 m in an 800×600 view has a shape ratio of 0.5, below 0.75,
	 * so it is width-bound: 0.9·800/200 = 3.6.
	 */
	public double calcFitZoom(double width, double height) {
		if (ansicht == null) return 1;
		Punkt pmax = new Punkt();
		Punkt pmin = new Punkt();
		ansicht.calcÜbersicht(pmin, pmax);
		// With a zero-height extent only the width is used. With a zero width, or without an
		// Ansicht, 1 is returned.
		if (pmax.x != pmin.x && pmax.y != pmin.y) {
	    	if ((pmax.y-pmin.y)/(pmax.x-pmin.x) > height/width) {
				return 0.90*height/(pmax.y-pmin.y);
			} else {
				return 0.90*width/(pmax.x-pmin.x);
			}
			
		} else if (pmax.x != pmin.x) {
			return 0.90*width/(pmax.x-pmin.x);
		}
		return 1;
	}
	
	public void stopAnimation() {
		plan.Stop();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
    // GETTER UND SETTER
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public Node getNode() {
    	return planOpenTopo;
    }
    
    /**
     * Hiding the view clears the canvas, stops the plan so both drawing loops end, and drops the
     * cave data.
     */
    public void setVisible(boolean visible) {
    	planOpenTopo.setVisible(visible);
        if (visible) {
            planOpenTopoView.toFront();
        } else {
        	planOpenTopo.getChildren().clear();
        	plan.Stop();
        	caveData = null;
        }
    }
    
    public boolean isVisible() {
    	return planOpenTopo.isVisible();
    }
    
    public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;
	}
    
    public void setAnsicht(Ansicht ansicht) {
		this.ansicht = ansicht;
	}
    
    public void setCaveListController(CaveListController cavelistController) {
		this.cavelistController = cavelistController;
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

}
