/*
 * Holds the values of one Gerue4t entry as JavaFX properties so that views can bind to them: a
 * numeric id, a label, angle and direction settings, a date and several numbers. They map to XML
 * in the propOrder sequence. Each value has a final getter, a final setter and a ...Property
 * accessor that returns the live property. korrektur is kept out of XML and is recomputed by
 * setDurchhang from each new durchhang.
 */
package de.bratator.model;

import de.bratator.enums.Vertik;
import de.bratator.enums.Winkel;

import java.time.LocalDate;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(propOrder = {"gerät", "bezeichnung", "teiler", "durchhang", "azimut", "datum", "deklination", "änderung", "neigung", "vertik"})
public class Gerue4t {
	
	  // JAXB needs a no-argument constructor; only bezeichnung is set, so azimut, datum, neigung
	  // and vertik start null and the doubles start at 0.
	  public Gerue4t() {
		  setBezeichnung("");
	  }
	  // Sets the id and gives every other field a default except datum, which stays null;
	  // setDurchhang(0.0) also sets korrektur to 0.
	  public Gerue4t(long id) {
		  this.gerät.set(id);
		  setBezeichnung("");
		  setTeiler(0.0);
		  setDurchhang(0.0);
		  setAzimut(Winkel.GRAD);
		  setÄnderung(0.0);
		  setDeklination(0.0);
		  setNeigung(Winkel.GRAD);
		  setVertik(Vertik.HORIZONTAL);
	  }
	  // Every field goes through its setter, so korrektur is derived from durchhang here as well.
	  public Gerue4t(long gerät, String bezeichnung, double teiler, double durchhang, Winkel azimut, double deklination, LocalDate datum, double änderung, Winkel neigung, Vertik vertik) {
		  setGerät(gerät);
		  setBezeichnung(bezeichnung);
		  setTeiler(teiler);
		  setDurchhang(durchhang);
		  setAzimut(azimut);
		  setDatum(datum);
		  setÄnderung(änderung);
		  setDeklination(deklination);
		  setNeigung(neigung);
		  setVertik(vertik);
	  }
	 
	 private LongProperty gerät = new SimpleLongProperty();
	 private StringProperty bezeichnung = new SimpleStringProperty();
     private DoubleProperty teiler = new SimpleDoubleProperty();
     private DoubleProperty durchhang = new SimpleDoubleProperty();
     private ObjectProperty<Winkel> azimut = new SimpleObjectProperty<>();
     private ObjectProperty<LocalDate> datum = new SimpleObjectProperty<>();
     private DoubleProperty deklination = new SimpleDoubleProperty();
     private DoubleProperty änderung = new SimpleDoubleProperty();
     private ObjectProperty<Winkel> neigung = new SimpleObjectProperty<>();
     private ObjectProperty<Vertik> vertik = new SimpleObjectProperty<>();
     // Plain field rather than a property, so changes to it are not observable by bindings.
     private double korrektur;
     
     
     public final long getGerät() {
         return gerät.get();
     }
     public final void setGerät(long value) {
         gerät.set(value);
     }
     public LongProperty gerätProperty() {
         return gerät;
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
     
     public final double getTeiler() {
         return teiler.get();
     }
     public final void setTeiler(double value) {
         teiler.set(value);
     }
     public DoubleProperty teilerProperty() {
         return teiler;
     }
     
     public final double getDurchhang() {
         return durchhang.get();
     }
     // Only this setter updates korrektur; a value set through durchhangProperty() or a binding
     // leaves korrektur unchanged.
     public final void setDurchhang(double value) {
         durchhang.set(value);
         setKorrektur(value);
     }
     public DoubleProperty durchhangProperty() {
         return durchhang;
     }
     
     public final Winkel getAzimut() {
         return azimut.get();
     }
     public final void setAzimut(Winkel value) {
         azimut.set(value);
     }
     public ObjectProperty<Winkel> azimutProperty() {
         return azimut;
     }
     
     // LocalDateAdapter converts the date for XML.
     @XmlJavaTypeAdapter(LocalDateAdapter.class)
     public final LocalDate getDatum() {
         return datum.get();
     }
     public final void setDatum(LocalDate value) {
         datum.set(value);
     }
     public ObjectProperty<LocalDate> datumProperty() {
         return datum;
     }
     
     public final double getDeklination() {
         return deklination.get();
     }
     public final void setDeklination(double value) {
         deklination.set(value);
     }
     public DoubleProperty deklinationProperty() {
         return deklination;
     }
     
     public final double getÄnderung() {
         return änderung.get();
     }
     public final void setÄnderung(double value) {
         änderung.set(value);
     }
     public DoubleProperty änderungProperty() {
         return änderung;
     }
     
     public final Winkel getNeigung() {
         return neigung.get();
     }
     public final void setNeigung(Winkel value) {
         neigung.set(value);
     }
     public ObjectProperty<Winkel> neigungProperty() {
         return neigung;
     }
     
     public final Vertik getVertik() {
         return vertik.get();
     }
     public final void setVertik(Vertik value) {
         vertik.set(value);
     }
     public ObjectProperty<Vertik> vertikProperty() {
         return vertik;
     }
     
     // Joins id and label with a space, e.g. id 3 and label "A" give "3 A".
     @Override
     public String toString() {
    	 return getGerät()+" "+getBezeichnung();
     }
     
     @XmlTransient
 	public double getKorrektur() {
 		return korrektur;
 	}

 	// With a = 1 + durchhang/100, r is acosh(a) and sinh(r) equals sqrt(a*a-1), so the result is
 	// r/sinh(r) - 1, which is negative for any durchhang above 0. Example: durchhang 1 gives a =
 	// 1.01, r ≈ 0.14130, sinh(r) ≈ 0.14177 and korrektur ≈ -0.0033. Zero is handled separately
 	// because r and sinh(r) would both be 0, and any negative durchhang yields NaN.
 	public void setKorrektur(double durchhang) {
 		if (durchhang == 0)
 			korrektur = 0.0;
 		else {
 			double a = 1 + durchhang / 100;
 			double r = Math.log(a + Math.sqrt(a*a-1));
 			korrektur = (r - Math.sinh(r)) / Math.sinh(r);
 		}
 	}
}
