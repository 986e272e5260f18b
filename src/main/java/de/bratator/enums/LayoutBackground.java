package de.bratator.enums;

/**
 * Layout hat Hintergrund
 * 
 *
 */
public enum LayoutBackground {
	
	/**
	 * schwarz
	 */
	SCHWARZ,

	/**
	 * weiß
	 */
	WEISS

}
