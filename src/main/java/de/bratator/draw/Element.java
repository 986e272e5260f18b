/*
 * Holds one drawable item of a picture: its type, position, colours, drawing order, optional text
 * with font style and alignment, angle, scale, and a point path with a Bezier list derived from
 * it. JAXB writes it as XML in the propOrder sequence, passing colours through ColorTypeAdapter
 * and path points through Point2DAdapter. The curve, Bezier list, selection flag, undo data and
 * symbol are transient and are not written. Order and selection are JavaFX properties that other
 * code can observe or bind. clone and copy give an element with its own path list and a Bezier
 * list rebuilt from it.
 */
package de.bratator.draw;

import de.bratator.model.Symbol;

import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB requires every mapped property to appear in propOrder and every listed name to exist, so
 * adding, renaming or making a getter transient means updating this list.
 */
@XmlType(propOrder = {
	"type", "order", "color", "fill",
	"x", "y", "angle", "scale",
	"text", "style", "align",
	"path"})
public class Element {
	private double x, y;
	private DrawTypes type;
	// It is created at declaration so every constructor can call set on it, and it is a property
	// rather than a plain long so listeners can follow changes of the drawing order.
	private LongProperty order = new SimpleLongProperty();
	private Color color, fill;
	// Both lists start empty; constructors that take a path or bezier store the caller's list
	// itself, so later changes by the caller show up here.
	private ArrayList<Point2D> path = new ArrayList<>();
	private ArrayList<Point2D> bezier = new ArrayList<>();
	private String text;
	private FontStyle style;
	private FontAlign align;
	private double angle, scale, curve;
	private BooleanProperty selected = new SimpleBooleanProperty();
	// These hold undo bookkeeping; copy hands them on by reference, so a copy names the same
	// UndoCommand object and undoRef element as its source.
	private int undoGroup;
	private UndoCommand undoCommand;
	private Element undoRef;
	private Symbol symbol = null;
	
	// Used by clone and by JAXB when reading. Only this constructor sets text to an empty string
	// and the colour to black on a transparent fill; the others leave each field they do not take
	// at null or 0.
	public Element() {
		text = "";
		color = Color.BLACK;
		fill = Color.TRANSPARENT;
		order.set(0);
	}
	
	public Element(double x, double y, DrawTypes type, long order, Color color, Color fill, String text, double angle, double scale) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.order.set(order);
		this.color = color;
		this.fill = fill;
		this.text = text;
		this.angle = angle;
		this.scale = scale;
		this.selected.set(false);
	}

	// Konstruktor für Symbole mit Schrift
	public Element(double x, double y, DrawTypes type, long order, Color color, Color fill, String text,
			   FontStyle style, FontAlign align, double angle, double scale) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.order.set(order);
		this.color = color;
		this.fill = fill;
		this.text = text;
		this.style = style;
		this.align = align;
		this.angle = angle;
		this.scale = scale;
		this.selected.set(false);
	}

	public Element(double x, double y, DrawTypes type, long order, Color color, Color fill, String text, double curve, ArrayList<Point2D> path, ArrayList<Point2D> bezier) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.order.set(order);
		this.color = color;
		this.fill = fill;
		this.text = text;
		this.curve = curve;
		this.path = path;
		this.bezier = bezier;
		this.selected.set(false);
	}

	public Element(double x, double y, DrawTypes type, long order, Color color, Color fill, double curve, ArrayList<Point2D> path, ArrayList<Point2D> bezier) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.order.set(order);
		this.color = color;
		this.fill = fill;
		this.curve = curve;
		this.path = path;
		this.bezier = bezier;
		this.selected.set(false);
	}

	public Element(double x, double y, DrawTypes type, long order, Color color, Color fill, double curve, ArrayList<Point2D> path, ArrayList<Point2D> bezier, double scale) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.order.set(order);
		this.color = color;
		this.fill = fill;
		this.curve = curve;
		this.path = path;
		this.bezier = bezier;
		this.scale = scale;
		this.selected.set(false);
	}

	public Element(double x, double y, DrawTypes type, long order, Color color, Color fill, String text, ArrayList<Point2D> path, double scale) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.order.set(order);
		this.color = color;
		this.fill = fill;
		this.text = text;
		this.path = path;
		this.scale = scale;
		this.selected.set(false);
	}

	public Element(double x, double y, DrawTypes type, long order, Color color, Color fill, ArrayList<Point2D> path, double scale) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.order.set(order);
		this.color = color;
		this.fill = fill;
		this.path = path;
		this.scale = scale;
		this.selected.set(false);
	}
	
	// The result has selected false and symbol null, since copy sets neither.
	@Override
	public Element clone() {
		Element clone = new Element();
		copy(clone);
		return clone;
	}
	
	// Overwrites the target's fields with this element's values. The path goes into a new list, so
	// adding, removing or replacing points on the copy leaves this path alone. The Bezier list is
	// set from Bezier.interpolate on that new list and the curve instead of taking this element's
	// list. Selected and symbol keep the target's own values.
	public void copy(Element copy) {
		Bezier b = new Bezier();
		copy.setType(getType());
		copy.setX(getX());
		copy.setY(getY());
		copy.setColor(getColor());
		copy.setFill(getFill());
		copy.setOrder(getOrder());
		copy.setStyle(getStyle());
		copy.setAlign(getAlign());
		copy.setAngle(getAngle());
		copy.setText(getText());
		copy.setScale(getScale());
		copy.setCurve(getCurve());
		ArrayList<Point2D> newPath = new ArrayList<>();
		for(int i=0;i<getPath().size();i++)
			newPath.add(new Point2D(getPath().get(i).getX(), getPath().get(i).getY()));
		copy.setPath(newPath);
		copy.setBezier(b.interpolate(copy.getPath(), getCurve()));
		copy.setUndoGroup(getUndoGroup());
		copy.setUndoCommand(getUndoCommand());
		copy.setUndoRef(getUndoRef());
	}
	
	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	// Transient here so JAXB does not map point as a property beside x and y; getPoint returns a
	// new Point2D on each call.
	@XmlTransient
	public void setPoint(Point2D p) {
		x = p.getX();
		y = p.getY();
	}
	
	public Point2D getPoint() {
		return new Point2D(x, y);
	}
	
	public DrawTypes getType() {
		return type;
	}
	
	public void setType(DrawTypes type) {
		this.type = type;
	}
	
	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color getColor() {
		return color;
	}
	
	public void setColor(Color color) {
		this.color = color;
	}
	
	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color getFill() {
		return fill;
	}
	
	public void setFill(Color fill) {
		this.fill = fill;
	}
	
	public final long getOrder() {
		return order.get();
	}
	
	public final void setOrder(long value) {
		order.set(value);
	}
	
	public LongProperty orderProperty() {
		return order;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public FontStyle getStyle() {
		return style;
	}
	
	public void setStyle(FontStyle style) {
		this.style = style;
	}
	
	public FontAlign getAlign() {
		return align;
	}
	
	public void setAlign(FontAlign align) {
		this.align = align;
	}
	
	// Not written to XML, so an element read back has curve 0.0 until it is set.
	@XmlTransient
	public double getCurve() {
		return curve;
	}
	
	public void setCurve(double curve) {
		this.curve = curve;
	}
	
	@XmlJavaTypeAdapter(Point2DAdapter.class)
	public ArrayList<Point2D> getPath() {
		return path;
	}
	
	public void setPath(ArrayList<Point2D> path) {
		this.path = path;
	}
	
	// Not written to XML; an element read back keeps the empty list from the field initializer
	// until setBezier is called.
	@XmlTransient
	public ArrayList<Point2D> getBezier() {
		return bezier;
	}
	
	public void setBezier(ArrayList<Point2D> bezier) {
		this.bezier = bezier;
	}
	
	public double getAngle() {
		return angle;
	}
	
	public void setAngle(double angle) {
		this.angle = angle;
	}
	
	public double getScale() {
		return scale;
	}
	
	public void setScale(double scale) {
		this.scale = scale;
	}
	
	@XmlTransient
	public final boolean isSelected() {
		return selected.get();
	}
	
	public final void setSelected(boolean value) {
		selected.set(value);
	}
	
	public BooleanProperty selectedProperty() {
		return selected;
	}
	
	@XmlTransient
	public int getUndoGroup() {
		return undoGroup;
	}
	
	public void setUndoGroup(int undoGroup) {
		this.undoGroup = undoGroup;
	}
	
	@XmlTransient
	public UndoCommand getUndoCommand() {
		return undoCommand;
	}
	
	public void setUndoCommand(UndoCommand undoCommand) {
		this.undoCommand = undoCommand;
	}
	
	@XmlTransient
	public Element getUndoRef() {
		return undoRef;
	}
	
	public void setUndoRef(Element undoRef) {
		this.undoRef = undoRef;
	}
	
	@XmlTransient
	public Symbol getSymbol() {
		return symbol;
	}
	
	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}
	
}
