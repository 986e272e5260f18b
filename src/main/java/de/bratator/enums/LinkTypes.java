package de.bratator.enums;

/**
 * Kodiert die Verknüpfung einer Messlinie mit dem Zug
 *
 */
public enum LinkTypes {

	/**
	 * rückwärts gemessen
	 */
	RÜCKWÄRTS

}
