package de.bratator.enums;

/**
 * Kodiert die Einfärbung der Linien
 * 
 * Die Reihenfolge ist festgelegt: der RibbonController schaltet über die Position (1..13).
 *
 */
public enum LayoutLineColors {

	/**
	 * Standardfarben
	 */
	DEFAULT,

	/**
	 * Farbe der Linie
	 */
	LINIEN,

	/**
	 * nach Tiefe
	 */
	TIEFE,

	/**
	 * nach Datum
	 */
	DATUM,

	/**
	 * nach Vermesser
	 */
	VERMESSER,

	/**
	 * nach Ringausgleich
	 */
	RING,

	/**
	 * unbelegt: hält Position 7 frei, für die der RibbonController keinen Knopf hat; kein Code
	 * setzt diesen Wert
	 */
	UNBELEGT,

	/**
	 * nach Ebene
	 */
	EBENE,

	/**
	 * nach Höhle
	 */
	HÖHLE,

	/**
	 * nach Richtung
	 */
	RICHTUNG,

	/**
	 * Textur 1
	 */
	TEXTURE_1,

	/**
	 * Textur 2
	 */
	TEXTURE_2,

	/**
	 * Textur 3
	 */
	TEXTURE_3

}
