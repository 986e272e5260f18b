package de.bratator.enums;

/**
 * Kodiert die Beschriftung im Layout
 *
 */
public enum LayoutText {

	/**
	 * keine Beschriftung
	 */
	KEINE

}
