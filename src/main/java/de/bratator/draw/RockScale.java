package de.bratator.draw;

/**
 * Enumerate zu den möglichen Größen der Felsblöcke
 * 
 * Der RibbonController liest die Zahl aus dem Text ("100 cm") und rechnet sie in Meter um;
 * die Zahl braucht einen Dezimalpunkt, kein Komma.
 *
 */
public enum RockScale {

	S25("25 cm"), //$NON-NLS-1$
	S50("50 cm"), //$NON-NLS-1$
	S100("100 cm"), //$NON-NLS-1$
	S200("200 cm"); //$NON-NLS-1$

	private String value;

	private RockScale(String value) {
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
