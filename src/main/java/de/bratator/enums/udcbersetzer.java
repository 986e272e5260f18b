package de.bratator.enums;

/**
 * Übersetzer Hilfsklasse
 *
 */
public enum udcbersetzer {
	
	DE(""), //$NON-NLS-1$
	
	/**
	 * Englisch
	 */
	EN(""), //$NON-NLS-1$
	
	/**
	 * Französisch
	 */
	FR(""); //$NON-NLS-1$

	private String value;

	private udcbersetzer(String value) {
		this.value = value;
	}

	/**
	 * Returns the stored value, not the constant name; use name() for DE, EN or FR.
	 */
	@Override 
	public String toString() {
		return value;
	}

}
