package de.bratator.draw;

/**
 * Kodiert die rückgängig zu machende Änderung eines Elements
 *
 */
public enum UndoCommand {

	/**
	 * Element hinzugefügt
	 */
	ADD,

	/**
	 * Element entfernt
	 */
	REMOVE,

	/**
	 * Element geändert
	 */
	CHANGE

}
