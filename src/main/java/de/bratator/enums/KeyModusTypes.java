package de.bratator.enums;

/**
 * Kodiert die gedrückten Sondertasten
 *
 */
public enum KeyModusTypes {

	/**
	 * keine Sondertaste
	 */
	NONE,

	/**
	 * Strg
	 */
	CTRL,

	/**
	 * Umschalt
	 */
	SHIFT,

	/**
	 * Umschalt und Strg
	 */
	SHIFT_CTRL,

	/**
	 * Alt
	 */
	ALT,

	/**
	 * Alt und Strg
	 */
	ALT_CTRL

}
