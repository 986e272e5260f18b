/*
 * Edits the position and size of one selected drawing element through text fields. setElement
 * copies values from the element, and from the points of its path, into the fields and caches them
 * in the old* fields. It also shows the field groups that fit the element's type. The focus-loss
 * listeners registered in initialize parse each field and round it to two decimals. When the value
 * differs from the cached one, they notify the Zeichnung, write the value into the element and ask
 * the cave list controller to redraw. setCaveListController must therefore have been called before
 * any edit is committed.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Element;
import de.bratator.draw.Zeichnung;

import java.text.DecimalFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class ElementController {

	private BrataTor mainApp;
	
	private DrawingController drawingController;
	private CaveListController cavelistController;

	/**
	 * Set at the end of setElement and read by the focus listeners; while element is null every
	 * listener returns without touching the field.
	 */
	Element element = null;
	Zeichnung zeichnung = null;

    @FXML
    private VBox elementView;
    
    @FXML
    private ScrollPane elementPane;
    
    @FXML
    private TextField x;
    
    @FXML
    private TextField y;
    
    @FXML
    private TextField dx;
    
    @FXML
    private TextField dy;
    
    @FXML
    private TextField radius;

    @FXML
    private Group groupKoordinaten;
    
    @FXML
    private Group groupDelta;
    
    @FXML
    private Group groupRadius;
        
    /**
     * Values last loaded by setElement or committed by a listener; comparing rounded input against
     * them keeps an untouched field from triggering changeSelected and a redraw when it loses
     * focus.
     */
    private double oldX, oldY; // for change check
    private double oldDx, oldDy;
    private double oldRadius;
    
    /**
     * Uses the default locale's symbols, so it may print a comma as decimal separator; the
     * listeners therefore turn commas back into dots before parsing.
     */
    DecimalFormat df = new DecimalFormat("0.00");
    
    /**
     * Moves the focus to the x field.
     */
    @FXML
    private void handleMouse_Pressed() {
    	x.requestFocus();
    }
    
    
    @FXML
    private void initialize() {

    	// Commits only when x loses focus (newValue false). Example: "3,456" becomes "3.456", 100
    	// times that rounds to 346, giving 3.46. Text that does not parse gives 0.0, so the
    	// element moves to 0 rather than keeping its old value.
    	x.focusedProperty().addListener(new ChangeListener<Boolean>() {
    	    @Override
    	    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
    	            Boolean newValue) {
    	    	if (!newValue) {
    	    		if (element == null)
    	    			return;
    	    		double d;
    	    		try {
	    				String s = x.getText();
	    				s = s.replace(",", ".");
	    				d = Math.round(100.0*Double.parseDouble(s))/100.0;
	    			}
	    			catch(Exception e) {
	    				d = 0.0;
	    			}
    	    		x.setText(df.format(d));
	    			// The old value is rounded the same way, so an element loaded at 1.234 and
	    			// shown as 1.23 does not count as changed when the field is left as it is.
	    			if (d != Math.round(100.0*oldX)/100.0) {
	    				if (zeichnung != null)
	    					zeichnung.changeSelected();
	    				oldX = d;
	    				element.setX(d);
						cavelistController.drawCaves ();
	    			}
		        }
    	    }
    	});

    	// Same commit steps as x, applied to the y position.
    	y.focusedProperty().addListener(new ChangeListener<Boolean>() {
    	    @Override
    	    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
    	            Boolean newValue) {
    	    	if (!newValue) {
    	    		if (element == null)
    	    			return;
    	    		double d;
    	    		try {
	    				String s = y.getText();
	    				s = s.replace(",", ".");
	    				d = Math.round(100.0*Double.parseDouble(s))/100.0;
	    			}
	    			catch(Exception e) {
	    				d = 0.0;
	    			}
    	    		y.setText(df.format(d));
	    			if (d != Math.round(100.0*oldY)/100.0) {
	    				if (zeichnung != null)
	    					zeichnung.changeSelected();
	    				oldY = d;
	    				element.setY(d);
						cavelistController.drawCaves ();
	    			}
		        }
    	    }
    	});
    	
    	// Commits dx. The new path is built from the new oldDx and the cached oldDy. Frames and
    	// bitmaps get a closed rectangle; with dx 4 and dy 2 that is
    	// (0,0),(4,0),(4,2),(0,2),(0,0). Straights and pointers get (0,0) and (4,2). For any other
    	// type only oldDx changes and the path stays as it was, but the caves are still redrawn.
    	dx.focusedProperty().addListener(new ChangeListener<Boolean>() {
    	    @Override
    	    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
    	            Boolean newValue) {
    	    	if (!newValue) {
    	    		if (element == null)
    	    			return;
    	    		double d;
    	    		try {
	    				String s = dx.getText();
	    				s = s.replace(",", ".");
	    				d = Math.round(100.0*Double.parseDouble(s))/100.0;
	    			}
	    			catch(Exception e) {
	    				d = 0.0;
	    			}
    	    		dx.setText(df.format(d));
	    			if (d != Math.round(100.0*oldDx)/100.0) {
	    				if (zeichnung != null)
	    					zeichnung.changeSelected();
	    				oldDx = d;
	    				if (element.getType() == DrawTypes.FRAME || element.getType() == DrawTypes.FRAME_FILL
	    						|| element.getType() == DrawTypes.BITMAP || element.getType() == DrawTypes.BITMAP_FIT){
		    				// The far corner lands at index 2, the point setElement reads back for
		    				// frames and bitmaps.
		    				element.getPath().clear();
			    			element.getPath().add(new Point2D(0, 0));
			    			element.getPath().add(new Point2D(oldDx, 0));
			    			element.getPath().add(new Point2D(oldDx, oldDy));
			    			element.getPath().add(new Point2D(0, oldDy));
			    			element.getPath().add(new Point2D(0, 0));
	    				}
	    				// The end point lands at index 1, the point setElement reads back for
	    				// straights and pointers.
	    				if (element.getType() == DrawTypes.STRAIGHT || element.getType() == DrawTypes.POINTER){
		    				element.getPath().clear();
			    			element.getPath().add(new Point2D(0, 0));
			    			element.getPath().add(new Point2D(oldDx, oldDy));
	    				}
						cavelistController.drawCaves ();
	    			}
		        }
    	    }
    	});
    	
    	// Mirror of the dx listener; it uses the cached oldDx, so both fields must have been
    	// loaded by setElement for the rebuilt shape to match what is shown.
    	dy.focusedProperty().addListener(new ChangeListener<Boolean>() {
    	    @Override
    	    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
    	            Boolean newValue) {
    	    	if (!newValue) {
    	    		if (element == null)
    	    			return;
    	    		double d;
    	    		try {
	    				String s = dy.getText();
	    				s = s.replace(",", ".");
	    				d = Math.round(100.0*Double.parseDouble(s))/100.0;
	    			}
	    			catch(Exception e) {
	    				d = 0.0;
	    			}
    	    		dy.setText(df.format(d));
	    			if (d != Math.round(100.0*oldDy)/100.0) {
	    				if (zeichnung != null)
	    					zeichnung.changeSelected();
	    				oldDy = d;
	    				if (element.getType() == DrawTypes.FRAME || element.getType() == DrawTypes.FRAME_FILL
	    						|| element.getType() == DrawTypes.BITMAP || element.getType() == DrawTypes.BITMAP_FIT){
		    				element.getPath().clear();
			    			element.getPath().add(new Point2D(0, 0));
			    			element.getPath().add(new Point2D(oldDx, 0));
			    			element.getPath().add(new Point2D(oldDx, oldDy));
			    			element.getPath().add(new Point2D(0, oldDy));
			    			element.getPath().add(new Point2D(0, 0));
	    				}
	    				if (element.getType() == DrawTypes.STRAIGHT || element.getType() == DrawTypes.POINTER){
		    				element.getPath().clear();
			    			element.getPath().add(new Point2D(0, 0));
			    			element.getPath().add(new Point2D(oldDx, oldDy));
	    				}
						cavelistController.drawCaves ();
	    			}
		        }
    	    }
    	});
    	
    	// For circles the path becomes the origin plus the point (radius, 0). A circle whose
    	// second point was (3,4) shows 5.00 and, once a different radius is committed, is stored
    	// as (r,0).
    	radius.focusedProperty().addListener(new ChangeListener<Boolean>() {
    	    @Override
    	    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
    	            Boolean newValue) {
    	    	if (!newValue) {
    	    		if (element == null)
    	    			return;
    	    		double d;
    	    		try {
	    				String s = radius.getText();
	    				s = s.replace(",", ".");
	    				d = Math.round(100.0*Double.parseDouble(s))/100.0;
	    			}
	    			catch(Exception e) {
	    				d = 0.0;
	    			}
    	    		radius.setText(df.format(d));
	    			if (d != Math.round(100.0*oldRadius)/100.0) {
	    				if (zeichnung != null)
	    					zeichnung.changeSelected();
	    				oldRadius = d;
	    				if (element.getType() == DrawTypes.CIRCLE || element.getType() == DrawTypes.CIRCLE_FILL) {
		    				element.getPath().clear();
			    			element.getPath().add(new Point2D(0, 0));
			    			element.getPath().add(new Point2D(oldRadius, 0));
	    				}
						cavelistController.drawCaves ();
	    			}
		        }
    	    }
    	});
    }
    
    
    /**
     * A null element hides the panel and all groups and clears element, which stops the listeners;
     * the field texts stay as they were. Group visibility is recomputed only when a different
     * element arrives. The field values are reloaded on every call, so passing the same element
     * again refreshes them after outside changes.
     */
    public void setElement(Zeichnung zeichnung, Element element) {
    	if (element == null) {
    		setVisible(false);
    		groupKoordinaten.setVisible(false);
    		groupDelta.setVisible(false);
    		groupRadius.setVisible(false);
    	}
    	else {
    		if (this.element != element) {
    			setVisible(true);
    			groupKoordinaten.setVisible(true);
    			if (element.getType() == DrawTypes.FRAME || element.getType() == DrawTypes.FRAME_FILL
						|| element.getType() == DrawTypes.BITMAP || element.getType() == DrawTypes.BITMAP_FIT
		    			|| element.getType() == DrawTypes.STRAIGHT || element.getType() == DrawTypes.POINTER) {
    				groupDelta.setVisible(true);
    			}
    			else {
    				groupDelta.setVisible(false);
    			}
	    		if (element.getType() == DrawTypes.CIRCLE || element.getType() == DrawTypes.CIRCLE_FILL) {
	    			groupRadius.setVisible(true);
    			}
    			else {
    				groupRadius.setVisible(false);
    			}
    		}
    		oldX = element.getX();
    		oldY = element.getY();
    		x.setText(df.format(oldX));
    		y.setText(df.format(oldY));
    		if (element.getType() == DrawTypes.FRAME || element.getType() == DrawTypes.FRAME_FILL
					|| element.getType() == DrawTypes.BITMAP || element.getType() == DrawTypes.BITMAP_FIT){
    			// Defaults shown when the path is too short to hold the corner point.
    			oldDx = 0.0;
    			oldDy = 0.0;
    			// A frame or bitmap path needs at least three points before its corner at index 2
    			// can be read; shorter paths show 0.00 for both deltas.
    			if (element.getPath().size() >=3) {
    				oldDx = element.getPath().get(2).getX();
    				oldDy = element.getPath().get(2).getY();
    			}
    			dx.setText(df.format(oldDx));
    			dy.setText(df.format(oldDy));
			}
			if (element.getType() == DrawTypes.STRAIGHT || element.getType() == DrawTypes.POINTER){
    			oldDx = 0.0;
    			oldDy = 0.0;
    			if (element.getPath().size() >=2) {
    				oldDx = element.getPath().get(1).getX();
    				oldDy = element.getPath().get(1).getY();
    			}
    			dx.setText(df.format(oldDx));
    			dy.setText(df.format(oldDy));
			}
			if (element.getType() == DrawTypes.CIRCLE || element.getType() == DrawTypes.CIRCLE_FILL){
				oldRadius = 0.0;
				if (element.getPath().size() >=2) {
					// The radius is the distance of point 1 from the origin, so a point (3,4)
					// loads as 5.00.
					oldRadius = Math.sqrt(element.getPath().get(1).getX()*element.getPath().get(1).getX()
										+ element.getPath().get(1).getY()*element.getPath().get(1).getY());
    			}
    			radius.setText(df.format(oldRadius));
			}
    	}
		// Stored after the fields are filled; setText does not move focus, so no listener runs
		// during loading.
		this.zeichnung = zeichnung;
		this.element = element;
    }
    
    

    public void setMainApp(BrataTor mainApp) {
        this.mainApp = mainApp;
    }
    
    public void setDarwingController(DrawingController drawingController) {
        this.drawingController = drawingController;
    }

    /**
     * Required before any field commits, since every changed value ends with drawCaves on this
     * controller.
     */
    public void setCaveListController(CaveListController cavelistController) {
        this.cavelistController = cavelistController;
    }

    /**
     * Toggles the whole element view; the groups inside keep their own visibility.
     */
    public void setVisible(boolean visible) {
    	elementView.setVisible(visible);
    }

    /**
     * Moving focus to x makes any other field that held focus lose it and commit its value first.
     */
    public void requestFocus() {
    	x.requestFocus();
    }


}
