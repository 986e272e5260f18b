/*
 * Pairs two number display choices with a sample pattern; toString returns that pattern instead of
 * the constant name.
 */
package de.bratator.enums;

/**
 * Die Anzeige der Zahlenformate 
 * 
 *
 */
public enum Zahlen {
	
	/**
	 * 0,00
	 */
	DE("0,00"), //$NON-NLS-1$
	
	/**
	 * 0.00
	 */
	EN("0.00"); //$NON-NLS-1$

	private String value;

	private Zahlen(String value) {
		this.value = value;
	}

	@Override 
	public String toString() {
		return value;
	}

}
