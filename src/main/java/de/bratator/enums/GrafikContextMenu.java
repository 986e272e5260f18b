package de.bratator.enums;

/**
 * Aktionscodierung für Publisher
 *
 */
public enum GrafikContextMenu {

	/**
	 * Datensatz hervorheben zum Editieren
	 */
	DATENSATZ,
	
	/**
	 * Informationen zum Punkt einblenden
	 */
	INFORMATION,
	
	/**
	 * Punkt zentrieren
	 */
	ZENTRIEREN,
	
	/**
	 * Abstand zu einem weiteren Punkt
	 */
	ABSTAND,
	
	/**
	 * Koordinaten zum Punkt
	 */
	KOORDINATEN,
	
	/**
	 * Punkt ist Anfang einer Richtungsberechnung
	 */
	RICHTUNG,
	
	/**
	 * Der Querschnitt ist Anfang einer Profildarstelleung
	 */
	PROFIL,
	
	/**
	 * Den Datensatz mit der Bezeichnung anzeigen
	 */
	BEZEICHNUNG
	
}
