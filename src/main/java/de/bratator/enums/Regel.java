package de.bratator.enums;

import de.bratator.bundles.Messages;

/**
 * Diese Enumerate legen fest, wie die Punkte verbunden werden
 * 
 *
 */
public enum Regel {
	
	/**
	 * keine Regel
	 */
	KEINE(""), //$NON-NLS-1$

	/**
	 * Wenn die Ebene in Punkt bzw. Gang übereinstimmt, werden die Punkte verbunden
	 */
	EBENE(Messages.getString("Regel.Ebene")), //$NON-NLS-1$
	
	/**
	 * Alle Gänge lassen sich verbinden
	 */
	GANG(Messages.getString("Regel.Gang")), //$NON-NLS-1$
	
	/**
	 * Alle Jahre lassen sich verbinden (z.B.: zur Darstellung von Vermessungssegmenten)
	 */
	JAHR(Messages.getString("Regel.Jahr")), //$NON-NLS-1$
	
	/**
	 * Alle Tiefengruppen lassen sich verbinden (z.B.: zur Darstellung von Schichtlinien)
	 */
	TIEFE(Messages.getString("Regel.Tiefe")), //$NON-NLS-1$
	
	/**
	 * Alle Höhengruppen lassen sich verbinden (z.B.: zur Darstellung von Schichtlinien)
	 */
	HÖHE(Messages.getString("Regel.Höhe")), //$NON-NLS-1$
	
	/**
	 * Alle Seehöhengruppen lassen sich verbinden (z.B.: zur Darstellung von Schichtlinien)
	 */
	SEEHÖHE(Messages.getString("Regel.Seehöhe")), //$NON-NLS-1$
	
	/**
	 * 1:1 Beziehungen mit ID
	 */
	ID(Messages.getString("Regel.ID")); //$NON-NLS-1$

	/**
	 * Labels come from the message bundle once, at class initialization, except for KEINE, whose
	 * text is a fixed literal.
	 */
	private String value;
	
	private Regel(String value) {
	        this.value = value;
	}
	
	/**
	 * toString yields the label, so storing or matching a rule must go through name() or the
	 * constant itself.
	 */
	@Override 
	public String toString() {
		return value;
	}

}
