package de.bratator.enums;

/**
 * Kodiert das Papierformat
 *
 */
public enum PaperSize {

	/**
	 * DIN A4
	 */
	A4,

	/**
	 * DIN A3
	 */
	A3

}
