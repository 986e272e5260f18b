package de.bratator.enums;

/**
 * Auswahl der Sprache
 * 
 *
 */
public enum Sprache {
	
	/**
	 * Deutsch
	 */
	DE("Deutsch"), //$NON-NLS-1$
	
	/**
	 * English
	 */
	EN("English"), //$NON-NLS-1$
	
	/**
	 * Français
	 */
	FR("Français"); //$NON-NLS-1$

	/**
	 * Fixed literals, independent of the message bundle, so each language shows its own name.
	 */
	private String value;

	private Sprache(String value) {
		this.value = value;
	}

	@Override 
	public String toString() {
		return value;
	}

}
