/*
 * Describes one drawing symbol as a JavaFX bean that JAXB can also write to and read from XML.
 * Most values sit in observable properties with get/set pairs and ...Property accessors, while the
 * two colours are plain Color fields that ColorTypeAdapter converts for XML. The three
 * constructors set either nothing, the basic look values, or the basic values plus the pattern
 * spacing values. clone() copies all seventeen values into a fresh, independent instance, and
 * toString() yields the bezeichnung text.
 */
package de.bratator.model;

import de.bratator.draw.ColorTypeAdapter;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB writes elements in this order. Because a propOrder is given, every mapped property must
 * appear in the list, so a new getter/setter pair needs an entry here or building the JAXB context
 * fails.
 */
@XmlType(propOrder={"symbol", "name","bezeichnung","path","scale","select","rotate","fill","color","fillColor",
					"pattern","xsymb","ysymb","xdist","ydist","xrand","yrand"})

public class Symbol {

    // Gives the three strings empty text and fillColor black; color stays null, the numbers stay 0
    // and the flags stay false.
    public Symbol() {
    	setName("");
    	setBezeichnung("");
    	setPath("");
    	setFillColor(Color.BLACK);
    }
    // Takes scale and the flags as wrapper types but stores them in primitive properties, so
    // passing null for any of them throws NullPointerException on unboxing. pattern and the six
    // spacing values stay at false and 0.
    public Symbol(long symbol, String name,String bezeichnung,String path,Double scale,Boolean select,Boolean rotate,Boolean fill,Color color,Color fillColor ) {
    	setSymbol( symbol); 
    	setName(name);
    	setBezeichnung(bezeichnung);
    	setPath(path);
    	setScale(scale);
    	setSelect(select);
    	setRotate(rotate);
    	setColor(color);
    	setFillColor(fillColor);
    	setFill(fill);
    }
    // Same as the constructor above, and also sets the pattern flag and the six spacing values
    // xsymb, ysymb, xdist, ydist, xrand and yrand; the same unboxing rule applies to the wrapper
    // arguments.
    public Symbol(long symbol, String name,String bezeichnung,String path,Double scale,Boolean select,Boolean rotate,Boolean fill,Color color,Color fillColor ,
    		Boolean pattern,double xsymb,double ysymb,double xdist,double ydist,double xrand,double yrand) {
    	setSymbol( symbol); 
    	setName(name);
    	setBezeichnung(bezeichnung);
    	setPath(path);
    	setScale(scale);
    	setSelect(select);
    	setRotate(rotate);
    	setColor(color);
    	setFillColor(fillColor);
    	setFill(fill);
    	setPattern(pattern);
    	setXsymb(xsymb); 
    	setYsymb(ysymb); 
    	setXdist(xdist); 
    	setYdist(ydist); 
    	setXrand(xrand); 
    	setYrand(yrand); 
    }
    
    
    private LongProperty symbol = new SimpleLongProperty();
    private StringProperty name = new SimpleStringProperty();
    private StringProperty bezeichnung = new SimpleStringProperty(); 
    private StringProperty path = new SimpleStringProperty();
    private DoubleProperty scale = new SimpleDoubleProperty() ; 
    private BooleanProperty select = new SimpleBooleanProperty();
    private BooleanProperty rotate = new SimpleBooleanProperty();
    // color and fillColor are plain fields rather than properties, so changing them notifies no
    // listener. Sharing references is harmless because JavaFX Color objects are immutable.
    private Color color;
    private Color fillColor;
    private BooleanProperty fill = new SimpleBooleanProperty();
    
    private BooleanProperty pattern = new SimpleBooleanProperty();
    private DoubleProperty xsymb = new SimpleDoubleProperty() ; 
    private DoubleProperty ysymb = new SimpleDoubleProperty() ; 
    private DoubleProperty xdist = new SimpleDoubleProperty() ; 
    private DoubleProperty ydist = new SimpleDoubleProperty() ; 
    private DoubleProperty xrand = new SimpleDoubleProperty() ; 
    private DoubleProperty yrand = new SimpleDoubleProperty() ; 

    public final long getSymbol() {
        return symbol.get();
    }
    public final void setSymbol(long value) {
        symbol.set(value);
    }
    public LongProperty symbolProperty() {
        return symbol;
    }
    
    
    public final String getName() {
        return name.get();
    }
    public final void setName(String value) {
        name.set(value);
    }
    public StringProperty nameProperty() {
        return name;
    }
    
    public final String getBezeichnung() {
        return bezeichnung.get();
    }
    public final void setBezeichnung(String value) {
        bezeichnung.set(value);
    }
    public StringProperty bezeichnungProperty() {
        return bezeichnung;
    }
    
    public final String getPath() {
        return path.get();
    }
    public final void setPath(String value) {
        path.set(value);
    }
    public StringProperty pathProperty() {
        return path;
    }
    
    // Boxes the primitive value into a Double, so the result is never null; the Boolean getters
    // behave the same way.
    public final Double getScale() {
        return scale.get();
    }
    // Unboxes the argument, so null throws NullPointerException; this holds for every Double and
    // Boolean setter in the class.
    public final void setScale(Double value) {
        scale.set(value);
    }
    public DoubleProperty scaleProperty() {
        return scale ;
    }
    
    public final Boolean isRotate() {
        return rotate.get();
    }
    public final void setRotate( Boolean value) {
        rotate.set(value);
    }
    public BooleanProperty rotateProperty() {
        return rotate;
    }
    
    public final Boolean isSelect() {
        return select.get();
    }
    public final void setSelect( Boolean value) {
        select.set(value);
    }
    public BooleanProperty selectProperty() {
        return select;
    }
    
    public final Boolean isFill() {
        return fill.get();
    }
    public final void setFill( Boolean value) {
        fill.set(value);
    }
    public BooleanProperty fillProperty() {
        return fill;
    }
    
    public final Boolean isPattern() {
        return pattern.get();
    }
    public final void setPattern( Boolean value) {
        pattern.set(value);
    }
    public BooleanProperty patternlProperty() {
        return pattern;
    }

	  
    public final Double getXsymb() {
        return xsymb.get();
    }
    public final void setXsymb(Double value) {
        xsymb.set(value);
    }

    public DoubleProperty xsymbProperty() {
        return xsymb ;
    }

    public final Double getYsymb() {
        return ysymb.get();
    }
    public final void setYsymb(Double value) {
        ysymb.set(value);
    }

    public DoubleProperty ysymbProperty() {
        return ysymb ;
    }

    public final Double getXdist() {
        return xdist.get();
    }
    public final void setXdist(Double value) {
        xdist.set(value);
    }

    public DoubleProperty xdistProperty() {
        return xdist ;
    }

    public final Double getYdist() {
        return ydist.get();
    }
    public final void setYdist(Double value) {
        ydist.set(value);
    }

    public DoubleProperty ydistProperty() {
        return ydist ;
    }

    public final Double getXrand() {
        return xrand.get();
    }
    public final void setXrand(Double value) {
        xrand.set(value);
    }

    public DoubleProperty xrandProperty() {
        return xrand ;
    }

    public final Double getYrand() {
        return yrand.get();
    }
    public final void setYrand(Double value) {
        yrand.set(value);
    }

    public DoubleProperty yrandProperty() {
        return yrand ;
    }


	// JAXB reads the adapter named on the getter and uses it to convert the Color to and from its
	// XML form, both when writing and when reading.
	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color getColor() {
		return color;
	}
	public void setColor(Color color) {
		this.color = color;
	}

	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color getFillColor() {
		return fillColor;
	}

	public void setFillColor(Color fillColor) {
		this.fillColor =fillColor;
	}
	
	
    // Builds the copy with the no-argument constructor and the setters instead of super.clone(),
    // so no CloneNotSupportedException can arise and the copy gets its own property objects.
    // Listeners and bindings on this instance are not carried over, and later changes on either
    // side do not reach the other. All seventeen values are copied, and the two Color references
    // are shared.
    @Override
    public Symbol clone() {
    	Symbol clone =new Symbol();
    	clone.setSymbol(this.getSymbol());
    	clone.setName(this.getName());
    	clone.setBezeichnung(this.getBezeichnung());
    	clone.setColor(this.getColor()); 
    	clone.setFillColor(this.getFillColor()); 
    	clone.setPath(this.getPath()); 
    	clone.setScale(this.getScale());
    	clone.setRotate(this.isRotate());
    	clone.setSelect(this.isSelect()); 
    	clone.setFill(this.isFill()); 
    	clone.setPattern(this.isPattern());
    	clone.setXsymb(this.getXsymb()); 
    	clone.setYsymb(this.getYsymb());
    	clone.setXdist(this.getXdist());
    	clone.setYdist(this.getYdist());
    	clone.setXrand(this.getXrand());
    	clone.setYrand(this.getYrand());
    	 return clone;
     }
	
	
	// Shows only the bezeichnung, so two symbols with the same bezeichnung print alike; the result
	// is null if bezeichnung was set to null.
	@Override
	public String toString() {
		return bezeichnung.get();
	}   
}
