package de.bratator.enums;

/**
 * Aktionscodierung für das Kontextmenü des Plans
 *
 */
public enum PlanContextMenu {

	/**
	 * Teilblatt an die Klickposition setzen
	 */
	TEILBLATT,

	/**
	 * Teilblatt an der Klickposition auswählen
	 */
	AUSWAHL,

	/**
	 * Teilblatt als Schnappschuss kopieren
	 */
	SNAPSHOT

}
