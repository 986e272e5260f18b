package de.bratator.enums;

/**
 * Kodiert die Nordausrichtung
 *
 */
public enum NordAusrichtung {

	/**
	 * geographisch Nord
	 */
	GEOGRAPHISCH,

	/**
	 * Gitternord
	 */
	GITTER

}
