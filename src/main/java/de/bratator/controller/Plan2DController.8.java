package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Matrix;
import de.bratator.animation.Plan2D;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Element;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.PlanModus;
import de.bratator.model.Ansicht;
import de.bratator.model.Farben;
import de.bratator.model.Huf6hle;
import de.bratator.model.Linie;
import de.bratator.model.Punkt;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.model.Sheet;
import de.bratator.model.Symbol;
import de.bratator.view.AlertDialog;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;

public class Plan2DController
{
	// Reference to main application
	private BrataTor mainApp;

	private Ansicht        ansicht       = null; // View
	private Plan2D         plan          = new Plan2D();
	private double         fitZoom;
	private ObservableList<Linie> caveData  = null;
	private ObservableList<Linie> caveFrame;
	private ObservableList<Linie> caveGrid;
	private ObservableList<Linie> caveProfile;

	private RibbonController ribbonController; // Ribbon

	private boolean        zoom          = false;
	private boolean        change        = false;

	// Drawing data
	ObservableList<Zeichnung> drawings    = null;
	ObservableList<Zeichnung> allDrawings = null;
	Zeichnung zeichnung   	   	= null;
	Zeichnung draftZeichnung  	= null;
	double    rockScale   		= 1.0;
	double    lineWidth   		= 3.0;
	double    textScale   		= 12.0;
	DrawTypes type        		= DrawTypes.LINE_2;
	Symbol    symbol      		= null;
	DrawModus modus       		= DrawModus.VIEW;
	Polyline  polygon     		= new Polyline();
	Circle    circle      		= new Circle();
	TextArea  textField   		= new TextArea();
	Element   textElement 		= null;
	Element   textElementLast 	= null;
	Image draftImage      		= null;
	ObservableList<Element> sketch = FXCollections.observableArrayList();
	
	@FXML
	private VBox plan2DView;
	@FXML
	private Pane plan2D;


	public Node printTeilblatt(ObservableList<Sheet> caveSheet, ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, 
			ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben, 
			double width, double height, double scale, Punkt pmin, Punkt pmax, boolean printing) 
	{
		Canvas canvas = null;
		GraphicsContext gc = null;
		this.caveData = caveData;
		// Returns null when the plan is hidden or no cave is given. The canvas is created only
		// after this check.
		if (plan2D.isVisible() && caveList.size() > 0) 
		{
			ansicht.setPrinting(true);
			farben.setRahmenfarbe(Color.DIMGRAY);
			ansicht.prepareTeilblattLegende(caveSheet, caveList, mainApp.getFile().getName(), ribbon, pmin, pmax);
			ansicht.prepareProfile(caveList, caveData, mainApp.getDataModel(), ansicht.getDisplayType(), ribbon, farben);
			caveFrame   = ansicht.getCaveFrame();
			caveGrid    = ansicht.getCaveGrid();
			caveProfile = ansicht.getCaveProfile();
			canvas = new Canvas(width, height);
			gc = canvas.getGraphicsContext2D(); 
			double zoom; 
			if (printing) 
			{
				// Margins are given in cm and converted to points (2.54 cm = 72 pt), so 2 cm at
				// scale 1 removes about 56.7 pt. The smaller axis ratio wins so the whole
				// pmin..pmax range fits.
				zoom = Math.min( 
						(width  - ansicht.getMarginX() * scale / 2.54 * 72.0) / (pmax.x - pmin.x), 
						(height - ansicht.getMarginY() * scale / 2.54 * 72.0) / (pmax.y - pmin.y));
			} 
			else
			{
				// If one extent is zero, its quotient is infinite and Math.min takes the other
				// axis.
				zoom = Math.min(width / (pmax.x - pmin.x), height / (pmax.y - pmin.y));
			}
			Matrix m = plan.MatrixTeilblatt(pmin, pmax, zoom);
			// Without a matrix, or with a diameter below 0.01, the blank canvas is returned.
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
		            		// Drawings appear only when the ribbon's drawing layout flag is set.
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
				if (printing) 
				{
					ansicht.drawClipping(gc, width, height, 
							ansicht.getMarginX() * scale / 2.54 * 72.0, ansicht.getMarginY() * scale / 2.54 * 72.0); 
				}
				// The grid is drawn after the clipping, so it stays visible over the margin.
				ansicht.drawGrid   (caveGrid,    gc, width, height, ribbon);
			} 
		}
		return canvas;
	}

	public boolean exportPlan(File file, ObservableList<Sheet> caveSheet, ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, 
			Setup setup, Ribbon ribbon, Farben farben, Point2D pmin, Point2D pmax)
	{
		if (plan2D.isVisible() && caveList.size() != 0) 
		{
			PrintWriter pWriter = null;
			Point2D center = new Point2D(0, 0);
			// The origin is the first cave's coordinate for the current view. Any other display
			// type keeps (0, 0).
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
			// The border is 1% of the x extent on each side, also used for height: x extent 500
			// gives rand 5 and width 510.
			double rand = (pmax.getX() - pmin.getX()) * 0.01;
			double width  = pmax.getX() - pmin.getX() + 2 * rand;
			double height = -pmin.getY() + pmax.getY() + 2 * rand;

			// Width is zero only when the x extent is zero. Returning here leaves the file
			// unopened.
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
				// Size is in cm, model extent divided by the scale times 100: 510 units at scale
				// 1000 give 51 cm. The viewBox origin is shifted by the centre, and y is mirrored
				// (center.y - pmax.y) because SVG y grows downward.
				String command = String.format("<svg width=\"%.2fcm\" height=\"%.2fcm\" viewBox=\"%.2f %.2f %.2f %.2f\" "
						+ "xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" >", 
						width / ansicht.getMaßstabDouble() * 100, height / ansicht.getMaßstabDouble() * 100, 
						-center.getX() + pmin.getX() - rand, center.getY() - pmax.getY() - rand,
						width, height);
				// String.format uses the default locale, so a German locale writes decimal commas.
				// SVG numbers need points, and the header has no other commas, so replacing every
				// comma is enough.
				pWriter.println(command.replace(",", "."));
				pWriter.println("<!-- " + mainApp.getDataModel().getCopyright_c() + " -->");
				pWriter.println("\t<title>BrataTor</title>");
				// Write Shapes
	            for (int i=allDrawings.size()-1;i>=0;i--) 
	            {
	            	Zeichnung drawing = allDrawings.get(i);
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
				return true;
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
	 * Collects the selected drawings of the current display type from every given cave. If a cave
	 * has drawings but none is selected, its first drawing is marked selected (changing the model)
	 * and added. Caves with no drawings add nothing.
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
	 * Resets to 100% zoom, centred on the midpoint of the cave bounds.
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
		// Zoom is a percentage relative to the whole-cave overview. If any extent is zero, it
		// stays at 100 and centres on the cave bounds.
		if (maxDraw.x != minDraw.x && maxDraw.y != minDraw.y &&   
				pmax.x != pmin.x && pmax.y != pmin.y) 
		{
			// The comparison is against the view's aspect ratio, which picks the limiting axis. A
			// cave 1000 wide and a drawing 500 wide, both wider than the view, give 100 * 1000 /
			// 500 = 200.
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
	 * Same fit as drawÜbersicht, but the target box is the sheet (Teilblatt) bounds instead of the
	 * drawing bounds.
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
	 * The 0.9 factor leaves a 10% border: height 600 over a y extent of 300 gives 1.8. Returns 1.0
	 * without a view or with zero x extent.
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
		// A zero width makes height / width infinite, so the test fails and the width branch is
		// taken.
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
	 * Discards any half-entered polygon or open text, so input from the old type is not carried
	 * over.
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

	public void switchModus(DrawModus modus) 
	{
		// Does nothing unless the plan is visible and a drawing is active.
		if (plan2D.isVisible() && zeichnung != null) {		
			this.modus = modus;
			zeichnung.setModus(modus);
			plan2D.requestFocus();
			// Outside draw mode the circle radius is set to -1.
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

	public void setModus(DrawModus modus) 
	{
		this.modus = modus;
		// Only MOVE sets the change flag; nothing here clears it.
		if (modus == DrawModus.MOVE) 
		{
			change = true;
		}
	}

	public DrawModus getModus()
	{
		return modus;
	}

	public void setRockScale(double rockScale) 
	{
		// Unlike width and text size, rock scale is never applied to selected elements. It always
		// goes to the ribbon handler.
		this.rockScale = rockScale;
		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;
		ribbonController.handleDrawElement();
	}

	public void setFrameWidth(double frameWidth) 
	{
		this.lineWidth = frameWidth;
		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;
		// With an element selected, the new width changes that element. Otherwise the ribbon
		// handles it as the setting for the next element.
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

	public void setTextScale(double textScale) 
	{
		this.textScale = textScale;
		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;
		// Same rule as setFrameWidth, applied to text scale.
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
}
