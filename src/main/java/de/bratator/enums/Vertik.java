package de.bratator.enums;

import de.bratator.bundles.Messages;

/**
 * Kodiert die Vertikalwinkel 
 * 
 *
 */
public enum Vertik {

	/**
	 * Nadirwinkel
	 */
	NADIRAL(Messages.getString("Vertik.Nadiral")), //$NON-NLS-1$
	
	/**
	 * Horizontalnormal
	 */
	HORIZONTAL(Messages.getString("Vertik.Horizontal")), //$NON-NLS-1$
	
	/**
	 * Zenitwinkel
	 */
	ZENITAL(Messages.getString("Vertik.Zenital")); //$NON-NLS-1$

	/**
	 * The label is resolved once from the message bundle, at class initialization.
	 */
	private String value;
	
	private Vertik(String value) {
        this.value = value;
	}

	/**
	 * Konvertiert in einen String
	 * 
	 * @return String
	 */
	public String toString() {
        // Returns that label, not the constant name.
        return value;
	}
}
