package de.bratator.enums;

/**
 * Kodiert die Spalten- und Zeilenfilter der Datentabelle
 *
 */
public enum DataTableFilters {

	/**
	 * alle Spalten
	 */
	COL_ALLE,

	/**
	 * Spalten der Messdaten
	 */
	COL_MESSDATEN,

	/**
	 * Spalten der Darstellung
	 */
	COL_DARSTELLUNG,

	/**
	 * Spalten der Zusatzdaten
	 */
	COL_ZUSATZDATEN,

	/**
	 * Spalten der Koordinaten
	 */
	COL_KOORDINATEN,

	/**
	 * alle Zeilen
	 */
	ROW_ALLE,

	/**
	 * nur Messlinien
	 */
	ROW_MESSLINIEN,

	/**
	 * nur Referenzen
	 */
	ROW_REFERENZEN,

	/**
	 * nur Hilfslinien
	 */
	ROW_HILFSLINIEN,

	/**
	 * nur Zeilen mit Fehlern
	 */
	ROW_FEHLER

}
