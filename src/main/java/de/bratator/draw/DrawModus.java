package de.bratator.draw;

/**
 * Kodiert den Betriebsmodus der Zeichnung
 *
 */
public enum DrawModus {

	/**
	 * nur anzeigen
	 */
	VIEW,

	/**
	 * zeichnen
	 */
	DRAW,

	/**
	 * Vorlage übernehmen
	 */
	VORLAGE,

	/**
	 * Element ändern
	 */
	CHANGE,

	/**
	 * Element löschen
	 */
	DELETE,

	/**
	 * ausgewählte Elemente verschieben, drehen und skalieren
	 */
	MOVE,

	/**
	 * einen einzelnen Punkt auswählen und verschieben
	 */
	MOVE_1,

	/**
	 * Elemente auswählen
	 */
	SELECT

}
