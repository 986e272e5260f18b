package de.bratator.enums;

import de.bratator.bundles.Messages;

/**
 * Kodiert die vorbelegten Spalten in der Tabellenansicht
 * 
 *
 */
public enum FillColumns {

	/**
	 * LinieFX (Gang)
	 */
	GANG (Messages.getString("FillColumns.Gang")), //$NON-NLS-1$

	/**
	 * LinieFX (Gang relativ)
	 */
	GANG_RELATIV (Messages.getString("FillColumns.GangRelativ")), //$NON-NLS-1$
	
	/**
	 * (Gerät)
	 */
	GERÄT (Messages.getString("FillColumns.Gerät")), //$NON-NLS-1$
	
	/**
	 * PunktFX (Messlinie)
	 */
	MESSLINIE (Messages.getString("FillColumns.Messlinie")), //$NON-NLS-1$
	
	/**
	 * PunktFX (Querschnitt)
	 */
	QUERSCHNITT (Messages.getString("FillColumns.Querschnitt")), //$NON-NLS-1$
	
	/**
	 * LinieFX (Richtung)
	 */
	RICHTUNG (Messages.getString("FillColumns.Richtung")), //$NON-NLS-1$
	
	/**
	 * LinieFX (Richtung)
	 */
	RICHTUNG_ÄNDERN (Messages.getString("FillColumns.RichtungÄndern")), //$NON-NLS-1$
	
	/**
	 * LinieFX (Richtung)
	 */
	RICHTUNG_AZIMUT (Messages.getString("FillColumns.RichtungAzimut")), //$NON-NLS-1$
	
	/**
	 * LinieFX (Gewicht)
	 */
	GEWICHT (Messages.getString("FillColumns.Gewicht")), //$NON-NLS-1$
	
	/**
	 * Datensatz FX (Ring)
	 */
	RING (Messages.getString("FillColumns.Ring")), //$NON-NLS-1$
	
	/**
	 * Datensatz FX (Farbe)
	 */
	FARBE (Messages.getString("FillColumns.Farbe")), //$NON-NLS-1$
	
	/**
	 * Datensatz FX (Ebene)
	 */
	EBENE (Messages.getString("FillColumns.Ebene")), //$NON-NLS-1$
	
	/**
	 * Datensatz FX (Datum)
	 */
	DATUM (Messages.getString("FillColumns.Datum")), //$NON-NLS-1$

	/**
	 * Datensatz FX (Vermesser)
	 */
	VERMESSER (Messages.getString("FillColumns.Vermesser")); //$NON-NLS-1$
	
	/**
	 * The label is read from the message bundle once, at class initialization; a later locale
	 * switch does not change it.
	 */
	private String value;
	
	/**
	 * Constants are built in declaration order, so ordinal() and values() follow the order listed
	 * above.
	 */
	private FillColumns(String value) {
		this.value = value;
	}

	/**
	 * Konvertiert in einen String
	 * 
	 * @return String
	 */
	public String toString() {
		// The label changes with the language, so it cannot identify a constant across locales;
		// name() can.
		return value;
	}
	
}
