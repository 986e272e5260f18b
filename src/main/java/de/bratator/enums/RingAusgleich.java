package de.bratator.enums;

/**
 * Kodiert den Ringausgleich einer Höhle
 *
 */
public enum RingAusgleich {

	/**
	 * kein Ausgleich
	 */
	KEIN,

	/**
	 * Ausgleich der Ringe
	 */
	RING,

	/**
	 * automatischer Ausgleich
	 */
	AUTO,

	/**
	 * Ausgleich mit den Gewichten der Linien
	 */
	GEWICHT

}
