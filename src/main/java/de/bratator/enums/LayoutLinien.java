package de.bratator.enums;

/**
 * Kodiert, welche Linien neben den Messlinien gezeigt werden
 * 
 * Die Reihenfolge ist festgelegt: der RibbonController schaltet über die Position (1..4).
 *
 */
public enum LayoutLinien {

	/**
	 * Messlinien, Querschnitte und Hilfslinien
	 */
	ALLE,

	/**
	 * nur Messlinien
	 */
	MESSLINIEN,

	/**
	 * Messlinien und Querschnitte
	 */
	QUERSCHNITTE,

	/**
	 * Messlinien und Hilfslinien
	 */
	HILFSLINIEN

}
