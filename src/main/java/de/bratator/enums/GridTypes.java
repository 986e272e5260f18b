package de.bratator.enums;

/**
 * Kodiert die Art einer Raster-, Rahmen- oder Profillinie
 *
 */
public enum GridTypes {

	/**
	 * Rasterlinie in X-Richtung
	 */
	X,

	/**
	 * Beschriftung der X-Rasterlinie
	 */
	XTEXT,

	/**
	 * Rasterlinie in Y-Richtung
	 */
	Y,

	/**
	 * Beschriftung der Y-Rasterlinie
	 */
	YTEXT,

	/**
	 * Beschriftung der Höhe
	 */
	ZTEXT,

	/**
	 * Rahmen eines Teilblatts
	 */
	TEILBLATT,

	/**
	 * Rahmen der Auswahl
	 */
	AUSWAHL,

	/**
	 * Titel
	 */
	TITEL,

	/**
	 * Querschnitt einer Profildarstellung
	 */
	PROFIL

}
