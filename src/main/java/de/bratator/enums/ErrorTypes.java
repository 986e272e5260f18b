package de.bratator.enums;

import de.bratator.bundles.Messages;

/**
 * eindeutige Fehlermeldungen
 * 
 *
 */
public enum ErrorTypes {

	/**
	 * Referenz
	 */
	REFERENZ (Messages.getString("ErrorTypes.Referenz")), //$NON-NLS-1$
	
	/**
	 * Höhle
	 */
	HÖHLE (Messages.getString("ErrorTypes.Höhle")), //$NON-NLS-1$
	
	/**
	 * Ring
	 */
	RING (Messages.getString("ErrorTypes.Ring")), //$NON-NLS-1$

	/**
	 * Gerät
	 */
	GERÄT (Messages.getString("ErrorTypes.Gerät")), //$NON-NLS-1$

	/**
	 * Vermesser
	 */
	VERMESSER (Messages.getString("ErrorTypes.Vermesser")), //$NON-NLS-1$

	/**
	 * Ebene
	 */
	EBENE (Messages.getString("ErrorTypes.Ebene")), //$NON-NLS-1$

	/**
	 * Tiefe
	 */
	TIEFE (Messages.getString("ErrorTypes.Tiefe")), //$NON-NLS-1$

	/**
	 * 3D Länge
	 */
	LÄNGE (Messages.getString("ErrorTypes.Länge")); //$NON-NLS-1$

	/**
	 * The label is taken from the message bundle once, when the enum class initializes, and is
	 * never looked up again.
	 */
	private String value;

	private ErrorTypes(String value) {
		this.value = value;
	}

	/**
	 * Konvertiert in einen String
	 * 
	 * @return String
	 */
	public String toString() {
		// This is the label, not the constant name, so valueOf(toString()) does not round-trip.
		return value;
	}
	
}
