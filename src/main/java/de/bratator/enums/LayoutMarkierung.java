package de.bratator.enums;

/**
 * Kodiert die Markierung der Messpunkte
 * 
 * Die Reihenfolge ist festgelegt: der RibbonController schaltet über die Position (1..3).
 *
 */
public enum LayoutMarkierung {

	/**
	 * keine Markierung
	 */
	KEINE,

	/**
	 * Markierung mit Linien
	 */
	LINIEN,

	/**
	 * Markierung mit Kreisen
	 */
	KREISE

}
