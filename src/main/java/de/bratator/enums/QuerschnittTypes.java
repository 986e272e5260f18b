package de.bratator.enums;

/**
 * Der Typ der Querschnitte (alle oder einzeln)
 * 
 *
 */
public enum QuerschnittTypes {

	/**
	 * Rechter Winkel
	 */
	RECHTER_WINKEL,
	
	/**
	 * Spitzer Winkel
	 */
	SPITZER_WINKEL,
	
	/**
	 * Winkelhalbierende
	 */
	WINKEL_HALBIEREND

}
