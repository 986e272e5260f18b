package de.bratator.enums;

/**
 * Tabellenspaltenkodierung
 *
 */
public enum ColumnTypes {

	/**
	 * natürliche Zahl
	 */
	NATURAL,

	/**
	 * ganze Zahl
	 */
	NUMBER,

	/**
	 * Dezimalzahl mit 1 Stelle
	 */
	DECIMAL1,

	/**
	 * Dezimalzahl mit 2 Stellen
	 */
	DECIMAL2,
	
	/**
	 * Dezimalzahl mit 3 Stellen
	 */
	DECIMAL3,
	
	/**
	 * Fixe Dezimalzahl mit 2 Stellen
	 */
	FIX2,
	
	/**
	 * Datum
	 */
	DATE,
	
	/**
	 * String
	 */
	STRING,
	
	/**
	 * Kombinierte Auswahlbox
	 */
	COMBOBOX,
	
	/**
	 * Kombinierte Auswahlbox
	 */
	NUMBERBOX,

	/**
	 * Prozent
	 */
	PERCENT
}
