package de.bratator.enums;

/**
 * Kodiert die Ausrichtung des Papiers
 *
 */
public enum Orientation {

	/**
	 * Hochformat
	 */
	PORTRAIT,

	/**
	 * Querformat
	 */
	LANDSCAPE

}
