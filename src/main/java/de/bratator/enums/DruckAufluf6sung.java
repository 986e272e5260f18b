package de.bratator.enums;

/**
 * Enumerate zu den möglichen Druckauflösungen
 *
 */
public enum DruckAufluf6sung {

	/**
	 * 150 dpi
	 */
	R150("150 dpi", 150), //$NON-NLS-1$

	/**
	 * 300 dpi
	 */
	R300("300 dpi", 300), //$NON-NLS-1$

	/**
	 * 600 dpi
	 */
	R600("600 dpi", 600); //$NON-NLS-1$

	private String value;

	private int dpi;

	private DruckAufluf6sung(String value, int dpi) {
		this.value = value;
		this.dpi = dpi;
	}

	/**
	 * Auflösung in Punkten pro Zoll
	 * 
	 * @return dpi
	 */
	public int getDpi() {
		return dpi;
	}

	/**
	 * Konvertiert in einen String
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		return value;
	}
}
