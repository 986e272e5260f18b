package de.bratator.enums;

import de.bratator.bundles.Messages;

/**
 * Kodiert die möglichen gemessenen Feldwinkel
 *
 */
public enum Winkel {

	/**
	 * Grad 
	 */
	GRAD(Messages.getString("Winkel.Grad")), //$NON-NLS-1$
	
	/**
	 * Gon
	 */
	GON(Messages.getString("Winkel.Gon")); //$NON-NLS-1$

	/**
	 * The label is resolved from the message bundle once, when the class initializes; toString
	 * returns it.
	 */
	private String value;
	
	private Winkel(String value) {
	    this.value = value;
	}

	/**
	 * Konvertiert in einen String
	 * 
	 * @return String
	 */
	public String toString() {
		return value;
	}
}
