/*
 * Names the two date display formats, each holding a label read from the message bundle when the
 * enum initializes; toString returns that label.
 */
package de.bratator.enums;

import de.bratator.bundles.Messages;

/**
 * Die Anzeige der Datumsformate
 * 
 *
 */
public enum Datum {
	
	/**
	 * dd.MM.yyyy
	 */
	DE(Messages.getString("Datum.TT.MM.JJJJ")), //$NON-NLS-1$
	
	/**
	 * MM/dd/yyyy
	 */
	EN(Messages.getString("Datum.MM/TT/JJJJ")); //$NON-NLS-1$

	private String value;

	private Datum(String value) {
		this.value = value;
	}

	@Override 
	public String toString() {
		return value;
	}
	
}
