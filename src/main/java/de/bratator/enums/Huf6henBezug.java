package de.bratator.enums;

/**
 * Kodiert den Bezug der Höhenangaben
 *
 */
public enum Huf6henBezug {

	/**
	 * relativ zum Eingang
	 */
	EINGANG,

	/**
	 * Seehöhe
	 */
	SEEHÖHE

}
