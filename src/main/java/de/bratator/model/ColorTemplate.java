/*
 * Holds one colour template: a numeric key, a name, a line colour and a fill colour, each kept in
 * a JavaFX property so controls can bind to it. JAXB reads and writes the template through the
 * public getters and setters, in the propOrder order, and turns both colours into text through
 * ColorTypeAdapter.
 */
package de.bratator.model;

import de.bratator.draw.ColorTypeAdapter;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Farbvorlage des Ribbons: Linien- und Füllfarbe unter einem Namen
 */
@XmlType(propOrder = { "colorTemplate", "name", "color", "fillColor" })
public class ColorTemplate {

	// gespeicherte Daten
	private LongProperty colorTemplate = new SimpleLongProperty();
	private StringProperty name = new SimpleStringProperty();
	private ObjectProperty<Color> color = new SimpleObjectProperty<>();
	private ObjectProperty<Color> fillColor = new SimpleObjectProperty<>();

	// No-arg form, as JAXB requires.
	public ColorTemplate() {
		// Without this the name property starts as null, so getName and toString would give null
		// until JAXB sets a name.
		setName("");
	}

	// colorTemplate is the position in the sorted list of templates.
	public ColorTemplate(long colorTemplate, String name, Color color, Color fillColor) {
		setColorTemplate(colorTemplate);
		setName(name);
		setColor(color);
		setFillColor(fillColor);
	}

	public final long getColorTemplate() {
		return colorTemplate.get();
	}

	public final void setColorTemplate(long value) {
		colorTemplate.set(value);
	}

	public LongProperty colorTemplateProperty() {
		return colorTemplate;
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

	// Written as text such as "0x993300ff", which keeps the opacity; a null colour is written as
	// "null" and read back as null, as is unreadable text.
	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public final Color getColor() {
		return color.get();
	}

	public final void setColor(Color value) {
		color.set(value);
	}

	public ObjectProperty<Color> colorProperty() {
		return color;
	}

	// The same adapter is used here, so a template without a fill colour is still null after
	// saving and loading.
	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public final Color getFillColor() {
		return fillColor.get();
	}

	public final void setFillColor(Color value) {
		fillColor.set(value);
	}

	public ObjectProperty<Color> fillColorProperty() {
		return fillColor;
	}

	// The ribbon's ComboBox has no cell factory, so it shows this text.
	@Override
	public String toString() {
		return getName();
	}
}
