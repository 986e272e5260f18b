/*
 * Holds a numeric id, a name and a bemerkung as JavaFX properties, with the XML element order
 * fixed by the XmlType annotation and toString joining the id and the name.
 */
package de.bratator.model;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "vermesser", "name", "bemerkung" })

public class Vermesser {

    public Vermesser() {
        setName("");
        setBemerkung("");
    }
    
    
    // Writes the id and name straight into the properties, which has the same effect as calling
    // the final setters, then gives bemerkung empty text. A null s is stored as null.
    public Vermesser(long id, String s) {
        vermesser.set(id);
        name.set(s);
        setBemerkung("");
    }

    private LongProperty vermesser = new SimpleLongProperty();
    private StringProperty name = new SimpleStringProperty();
    private StringProperty bemerkung = new SimpleStringProperty();

    public final long getVermesser() {
        return vermesser.get();
    }

    public final void setVermesser(long value) {
        vermesser.set(value);
    }

    public LongProperty vermesserProperty() {
        return vermesser;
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

    public final String getBemerkung() {
        return bemerkung.get();
    }

    public final void setBemerkung(String value) {
        bemerkung.set(value);
    }

    public StringProperty bemerkungProperty() {
        return bemerkung;
    }

	@Override
	public String toString() {
		// Joins the id and the name with one space: id 3 with name "abc" gives "3 abc", and a
		// default-constructed instance gives "0 " with a trailing space.
		return   getVermesser() + " " + getName();
	}

}
