package de.bratator.enums;

/**
 * Kodiert den Betriebsmodus des Plans
 *
 */
public enum PlanModus {

	/**
	 * Plan verschieben
	 */
	MOVE,

	/**
	 * Mausbetrieb
	 */
	MAUS

}
