package de.bratator.draw;

/**
 * Enumerate zu den möglichen Linienstärken
 * 
 * Der RibbonController liest die Zahl aus dem Text ("3 pt"), ein Dezimalkomma ist erlaubt.
 *
 */
public enum FrameWidth {

	S0_5("0,5 pt"), //$NON-NLS-1$
	S1("1 pt"), //$NON-NLS-1$
	S2("2 pt"), //$NON-NLS-1$
	S3("3 pt"), //$NON-NLS-1$
	S5("5 pt"), //$NON-NLS-1$
	S8("8 pt"); //$NON-NLS-1$

	private String value;

	private FrameWidth(String value) {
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
