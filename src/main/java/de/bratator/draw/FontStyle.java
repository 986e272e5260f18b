package de.bratator.draw;

/**
 * Kodiert den Schriftschnitt eines Textes
 *
 */
public enum FontStyle {

	/**
	 * normal
	 */
	NORMAL,

	/**
	 * fett
	 */
	BOLD,

	/**
	 * kursiv
	 */
	ITALIC

}
