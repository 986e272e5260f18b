package de.bratator.enums;

import de.bratator.bundles.Messages;

/**
 * Spaltencodes für die Tabellenansicht
 *
 */
public enum Tabelle {
	
	/**
	 * Höhle
	 */
	HÖHLE(Messages.getString("Tabelle.Höhle")), //$NON-NLS-1$

	/**
	 * Referenzhöhle zum Laden von Referenzgängen 
	 */
	REFHÖHLE(Messages.getString("Tabelle.RefHöhle")), //$NON-NLS-1$

	/**
	 * Referenzgang-Name
	 */
	REFGANG(Messages.getString("Tabelle.RefGang")), //$NON-NLS-1$

	/**
	 * Referenzgang-Punkte
	 */
	REFPUNKT(Messages.getString("Tabelle.RefPunkt")), //$NON-NLS-1$

	/**
	 * Gang-Name
	 */
	GANG(Messages.getString("Tabelle.Gang")), //$NON-NLS-1$

	/**
	 * Punkt-Name
	 */
	PUNKT(Messages.getString("Tabelle.Punkt")), //$NON-NLS-1$

	/**
	 * Start-Punkt
	 */
	START(Messages.getString("Tabelle.Start")), //$NON-NLS-1$

	/**
	 * Ziel-Punkt
	 */
	ENDE(Messages.getString("Tabelle.Ende")), //$NON-NLS-1$

	/**
	 * Länge
	 */
	LÄNGE(Messages.getString("Tabelle.Länge")), //$NON-NLS-1$

	/**
	 * Richtungswinkel
	 */
	AZIMUT(Messages.getString("Tabelle.Azimut")), //$NON-NLS-1$

	/**
	 * Winkel zur Horizonnatelebene
	 */
	NEIGUNG(Messages.getString("Tabelle.Neigung")), //$NON-NLS-1$

	/**
	 * Begehungstiefe unter dem Referenzniveau (Eingangshöhe)
	 */
	TIEFE(Messages.getString("Tabelle.Tiefe")), //$NON-NLS-1$
	
	/**
	 * Der Querschnitt eines Ganges oder Punktes
	 */
	QUERSCHNITT(Messages.getString("Tabelle.Querschnitt")), //$NON-NLS-1$
	
	/**
	 * Querschnitt nach links
	 */
	LINKS(Messages.getString("Tabelle.Links")), //$NON-NLS-1$
	
	/**
	 * Querschnitt nach rechts
	 */
	RECHTS(Messages.getString("Tabelle.Rechts")), //$NON-NLS-1$
	
	/**
	 * Querschnitt nach oben
	 */
	OBEN(Messages.getString("Tabelle.Oben")), //$NON-NLS-1$
	
	/**
	 * Querschnitt nach unten
	 */
	UNTEN(Messages.getString("Tabelle.Unten")), //$NON-NLS-1$
	
	/**
	 * Ist das Profil der 3D-Profildarstellung für den Querschnitt eingeblendet?
	 */
	PROFIL(Messages.getString("Tabelle.Profil")), //$NON-NLS-1$
	
	/**
	 * Profil X-Offset
	 */
	PROFILX(Messages.getString("Tabelle.ProfilX")), //$NON-NLS-1$
	
	/**
	 * Profil Y-Offset
	 */
	PROFILY(Messages.getString("Tabelle.ProfilY")), //$NON-NLS-1$

	/**
	 * Vermessungsgerät zur Vermessung des Punktes (für Profildarstellungen)
	 */
	GERÄTE(Messages.getString("Tabelle.Gerät")), //$NON-NLS-1$
	
	/**
	 * Die Richtung in diesem Punkt (aktuelle Berechnung abhängig von der Richtungsberechnegruppe)
	 */
	RICHTUNG(Messages.getString("Tabelle.Richtung")), //$NON-NLS-1$
	
	/**
	 * Gewichtskoeffizient auf Liniensegmenten
	 */
	GEWICHT(Messages.getString("Tabelle.Gewicht")), //$NON-NLS-1$
	
	/**
	 * Ringzugehörigkeit
	 */
	RING(Messages.getString("Tabelle.Ring")), //$NON-NLS-1$
	
	/**
	 * ARGB Farbe des Punktes
	 */
	FARBE(Messages.getString("Tabelle.Farbe")), //$NON-NLS-1$

	/**
	 * Ebene des Punktes
	 */
	EBENE(Messages.getString("Tabelle.Ebene")), //$NON-NLS-1$
	
	/**
	 * Vermessungsdatum des Punktes
	 */
	DATUM(Messages.getString("Tabelle.Datum")), //$NON-NLS-1$
	
	/**
	 * Vermesser des Punktes
	 */
	VERMESSER(Messages.getString("Tabelle.Vermesser")), //$NON-NLS-1$
	
	/**
	 * Bezeichnung eines Höhleninformationspunktes
	 */
	BEZEICHNUNG(Messages.getString("Tabelle.Bezeichnung")), //$NON-NLS-1$
	
	/**
	 * Infos zur Höhle (Profilierung bzw. Höhlensymbole)
	 */
	INFO(Messages.getString("Tabelle.Info")), //$NON-NLS-1$
	
	/**
	 * Materialantreffpunkt
	 */
	MATERIAL(Messages.getString("Tabelle.Material")), //$NON-NLS-1$
	
	/**
	 * Maßnahme auf Arbeitstag an diesem Punkt (z.B. Ausbauen des Schuttes)
	 */
	MASSNAHME(Messages.getString("Tabelle.Maßnahmen")), //$NON-NLS-1$
	
	/**
	 * Bemerkung zur Höhle (es können diverse Auffälligkeiten eingetragen werden, die anschließend mit einer Schlagwortsuche durchsucht werden können)
	 */
	BEMERKUNG(Messages.getString("Tabelle.Bemerkung")), //$NON-NLS-1$
	
	/**
	 * X Koordinate des Referenzpunktes (Geokoordinaten)
	 */
	REFX(Messages.getString("Tabelle.RefX")), //$NON-NLS-1$

	/**
	 * Y Koordinate des Referenzpunktes (Geokoordinaten)
	 */
	REFY(Messages.getString("Tabelle.RefY")), //$NON-NLS-1$

	/**
	 * Z Koordinate des Referenzpunktes (Geokoordinaten)
	 */
	REFZ(Messages.getString("Tabelle.RefZ")), //$NON-NLS-1$

	/**
	 * X Koordinate des Punktes (Geokoordinaten)
	 */
	X(Messages.getString("Tabelle.X")), //$NON-NLS-1$

	/**
	 * Y Koordinate des Punktes (Geokoordinaten)
	 */
	Y(Messages.getString("Tabelle.Y")), //$NON-NLS-1$

	/**
	 * Z Koordinate des Punktes (Geohöhe)
	 */
	Z(Messages.getString("Tabelle.Z")), //$NON-NLS-1$

	/**
	 * Farbe des Textes
	 */
	STATUS(Messages.getString("Tabelle.STATUS")); //$NON-NLS-1$
	
	/**
	 * Bundle keys do not always match the constant name: GERÄTE reads Tabelle.Gerät and MASSNAHME
	 * reads Tabelle.Maßnahmen. Search by key when renaming either one.
	 */
	private String value;

	/**
	 * Each label is resolved once, when the enum class initializes; a locale change afterwards
	 * leaves the column texts as they were.
	 */
	private Tabelle(String value) {
		// Declaration order fixes ordinal(); inserting a constant in the middle shifts the ordinal
		// of every later one.
		this.value = value;
	}

	/**
	 * Konvertiert in einen String
	 * 
	 * @return String
	 */
	public String toString() {
		// Returns the localized column text. Because it changes with the locale, identify columns
		// by the constant or name(), not by this string.
		return value;
	}
	
}
