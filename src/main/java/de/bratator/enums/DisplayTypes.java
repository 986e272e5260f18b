package de.bratator.enums;

/**
 * Kodiert die Ansichten
 * 
 * Die Reihenfolge ist festgelegt: der RibbonController schaltet über die Position
 * (GRUNDRISS, LÄNGSSCHNITT, PROFIL = 3..5, OPENTOPO = 6, MAPS = 7, ANIMATION, VOLUMEN = 8..9).
 *
 */
public enum DisplayTypes {

	/**
	 * Datentabelle
	 */
	DATEN,

	/**
	 * Einstellungen
	 */
	SETUP,

	/**
	 * Grundriss
	 */
	GRUNDRISS,

	/**
	 * Längsschnitt
	 */
	LÄNGSSCHNITT,

	/**
	 * Profil
	 */
	PROFIL,

	/**
	 * Topographische Karte (OpenTopo)
	 */
	OPENTOPO,

	/**
	 * Karte
	 */
	MAPS,

	/**
	 * 3D-Animation
	 */
	ANIMATION,

	/**
	 * 3D-Volumen
	 */
	VOLUMEN,

	/**
	 * Export
	 */
	EXPORT

}
