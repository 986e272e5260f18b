/*
 * Holds one tour as a JavaFX bean: a numeric id, a bezeichnung text and a LocalDate, each an
 * observable property with a get/set pair and a ...Property accessor.
 */
package de.bratator.model;

import java.time.LocalDate;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class Tour {
	
	/**
	 * Only bezeichnung gets a start value (empty text); tour stays 0 and datum stays null until
	 * set.
	 */
	public Tour() {
        setBezeichnung("");
       
	}
	
    private LongProperty tour= new SimpleLongProperty();
    private StringProperty bezeichnung = new SimpleStringProperty(); 
    private ObjectProperty<LocalDate>  datum  = new SimpleObjectProperty<>();
    
    
    /**
     * @return tour
     */
    public final long getTour() {
        return tour.get();
    }
    public final void setTour(long value) {
        tour.set(value);
    }
    public LongProperty tourProperty() {
        return tour;
    }
    
    
    /**
     * @return bezeichnung
     */
    public final String getBezeichnung() {
        return bezeichnung.get();
    }
    public final void setBezeichnung(String value) {
        bezeichnung.set(value);
    }
    public StringProperty bezeichnungProperty() {
        return bezeichnung;
    }
    
    
    /**
     * @return datum
     */
    @XmlJavaTypeAdapter(LocalDateAdapter.class)
    public final LocalDate getDatum() {
        // Because of the LocalDateAdapter annotation on this getter, JAXB converts the date
        // through that adapter when writing and reading XML. An unset date comes back as null.
        return datum.get();
    }
    public final void setDatum(LocalDate value) {
        datum.set(value);
    }
    public ObjectProperty<LocalDate> datumProperty() {
        return datum;
    }
    
}
