package de.bratator.draw;

/**
 * Kodiert die Ausrichtung eines Textes
 *
 */
public enum FontAlign {

	/**
	 * linksbündig
	 */
	LEFT,

	/**
	 * zentriert
	 */
	CENTER,

	/**
	 * rechtsbündig
	 */
	RIGHT

}
