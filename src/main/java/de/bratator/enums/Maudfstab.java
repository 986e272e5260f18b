package de.bratator.enums;

/**
 * Enumerate zu den möglichen Maßstabsangaben
 *
 */
public enum Maudfstab {
	
	/**
	 * Ordered by growing denominator; ordinal() and values() keep this order.
	 */
	M25("1:25"), //$NON-NLS-1$
	M50("1:50"), //$NON-NLS-1$
	M100("1:100"), //$NON-NLS-1$
	M200("1:200"), //$NON-NLS-1$
	M250("1:250"), //$NON-NLS-1$
	M500("1:500"), //$NON-NLS-1$
	M1000("1:1000"), //$NON-NLS-1$
	M2000("1:2000"), //$NON-NLS-1$
	M2500("1:2500"), //$NON-NLS-1$
	M5000("1:5000"), //$NON-NLS-1$
	M10000("1:10000"), //$NON-NLS-1$
	M20000("1:20000"), //$NON-NLS-1$
	M25000("1:25000"), //$NON-NLS-1$
	M50000("1:50000"), //$NON-NLS-1$
	M100000("1:100000"); //$NON-NLS-1$

	private String value;
	
	private Maudfstab(String value) {
	    this.value = value;
	}

	/**
	 * Konvertiert in einen String
	 * 
	 * @return String
	 */
	public String toString() {
	    // Returns the ratio text, for example "1:500" for M500, not the constant name.
	    return value;
	}
}
