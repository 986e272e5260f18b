package de.bratator.draw;

/**
 * Enumerate zu den möglichen Schriftgrößen
 * 
 * Der RibbonController liest die Zahl aus dem Text ("12 pt"), ein Dezimalkomma ist erlaubt.
 *
 */
public enum TextScale {

	S8("8 pt"), //$NON-NLS-1$
	S10("10 pt"), //$NON-NLS-1$
	S12("12 pt"), //$NON-NLS-1$
	S14("14 pt"), //$NON-NLS-1$
	S18("18 pt"), //$NON-NLS-1$
	S24("24 pt"), //$NON-NLS-1$
	S36("36 pt"), //$NON-NLS-1$
	S48("48 pt"); //$NON-NLS-1$

	private String value;

	private TextScale(String value) {
		this.value = value;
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
