package de.bratator.enums;

/**
 * Kodiert die Bereiche der Einstellungen
 *
 */
public enum SetupPanes {

	/**
	 * Allgemein
	 */
	ALLGEMEIN,

	/**
	 * Farben
	 */
	FARBEN,

	/**
	 * Symbole
	 */
	SYMBOLE,

	/**
	 * Geräte
	 */
	GERÄTE,

	/**
	 * Schriftarten
	 */
	SCHRIFTARTEN,

	/**
	 * Ebenen
	 */
	EBENEN,

	/**
	 * Vermesser
	 */
	VERMESSER

}
