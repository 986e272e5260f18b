package de.bratator.enums;

/**
 * Layout hat Rahmen oder Raster
 *
 */
public enum LayoutFrame {

	/**
	 * kein Rahmen
	 */
	KEIN,

	/**
	 * Rahmen
	 */
	RAHMEN,

	/**
	 * Rahmen mit Raster
	 */
	RASTER

}
