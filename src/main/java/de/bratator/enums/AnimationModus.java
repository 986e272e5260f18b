package de.bratator.enums;

/**
 * Kodiert den Betriebsmodus der 3D-Animation
 *
 */
public enum AnimationModus {

	/**
	 * Einmal bewegen: ein Bild berechnen, danach Mausbetrieb
	 */
	MOVE,

	/**
	 * Mausbetrieb
	 */
	MAUS,

	/**
	 * Automatisch um die Hochachse drehen
	 */
	PITCH,

	/**
	 * Automatikbetrieb entlang der gespeicherten Animationsschritte
	 */
	AUTO,

	/**
	 * Zu einem Animationsschritt springen: ein Bild berechnen, danach Mausbetrieb
	 */
	SPRINGE

}
