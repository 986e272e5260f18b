package de.bratator.model;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlType;

/**
 * Ebenen falls die Druckansicht auf einzelne Ebenen beschränkt wird. Wenn also nun eine Ebene für eine höhle existiert, wird diese im Layoutobjekt ausgewählt.
 * Nach dem Drucken einer Seite muss dann die Ebenenauswahl zurückgesetzt werden und die nächste Ebene ausgewählt werden
 * 
 *
 */
@XmlType(propOrder = { "ebene" , "bezeichnung" , "bemerkung"}) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
public class Ebene {
	
	/**
	 * Ebene Default Konstruktor für JavaBeans
	 */
	public Ebene() {
		
		// ebene stays 0; both texts are set so their getters do not return null.
		this.setBezeichnung(""); //$NON-NLS-1$
		this.setBemerkung(""); //$NON-NLS-1$
		
	}
	
	/**
	 * Ebene
	 * 
	 * @param id ID
	 * @param s String
	 */
	public Ebene(long id, String s) {
		
		// Fields are initialized before any constructor body runs, even though they are declared
		// below.
		ebene.set(id);
		bezeichnung.set(s);
		this.setBemerkung(""); //$NON-NLS-1$

	}

	// The names in the XmlType propOrder must match these properties: ebene, bezeichnung and
	// bemerkung.
	private LongProperty ebene = new SimpleLongProperty();

	/**
	 * Gibt die Ebene des Objekts zurück
	 * 
	 * @return Ebene 
	 */
	public final long getEbene() {return ebene.get();}
	
	/**
	 * setzt die Ebene des Objekts
	 * 
	 * @param value Wert
	 */
	public final void setEbene(long value) {ebene.set(value);}
	
	/**
	 * @return Ebene
	 */
	public LongProperty ebeneProperty() {return ebene;}

	private StringProperty bezeichnung = new SimpleStringProperty();

	/**
	 * Gibt die Bezeichnung des Objekts zurück
	 * 
	 * @return Bezeichnung 
	 */
	public final String getBezeichnung() {return bezeichnung.get();}
	
	/**
	 * setzt die Bezeichnung des Objekts
	 * 
	 * @param value Wert
	 */
	public final void setBezeichnung(String value) {bezeichnung.set(value);}

	/**
	 * @return Bezeichnung!
	 */
	public StringProperty bezeichnungProperty() {return bezeichnung;}

	private StringProperty bemerkung = new SimpleStringProperty();

	/**
	 * Gibt die Bemerkung des Objekts zurück
	 * 
	 * @return Bemerkung 
	 */
	public final String getBemerkung() {return bemerkung.get();}
	
	/**
	 * setzt die Bemerkung des Objekts
	 * 
	 * @param value Wert
	 */
	public final void setBemerkung(String value) {bemerkung.set(value);}

	/**
	 * @return Bemerkung!
	 */
	public StringProperty bemerkungProperty() {return bemerkung;}
	
	public String toString() {

		// Gives the id, then the label; Ebene(3, "Nord") gives "3 Nord", and a null label prints
		// as "null".
		return new StringBuilder().append(getEbene()).append(" ").append(getBezeichnung()).toString();  //$NON-NLS-1$
		
	}
}
