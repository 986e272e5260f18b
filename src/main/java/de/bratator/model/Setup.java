package de.bratator.model;

import de.bratator.BrataTor;
import de.bratator.enums.Datum;
import de.bratator.enums.DruckAufluf6sung;
import de.bratator.enums.Sprache;
import de.bratator.enums.Zahlen;

import java.util.prefs.Preferences;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Die Einstellungen des Programms (Setup - Allgemein und Schriftarten).
 * 
 * Jede Einstellung liegt in den Preferences des Benutzers und gilt damit auch nach einem
 * Neustart; der Konstruktor liest sie. Einstellungen, die anderer Code unter eigenem Namen aus
 * den Preferences liest (exportOpen, updateZip, omegaSymbol, printdpi, licenseUser), stehen unter
 * diesem Namen. Die Einstellungen eines Projekts (propOrder) werden auch mit dem Projekt
 * gespeichert.
 *
 */
@XmlType(propOrder = { "zoneLon", "zoneLat", "grenzwinkelSenkrecht", "grenzwinkelSpitzerWinkel", "grenzwinkelAbzweig",
		"querschnitteSenkrecht", "volumenDefault", "volumenGlanz", "pocketTopoGerät360", "pocketTopoGerät400",
		"pocketTopoFarbe", "omegaSymbol", "font1", "font2", "font3" })
public class Setup {

	private Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	// Projekt
	private int zoneLon;
	private char zoneLat;
	private double grenzwinkelSenkrecht;
	private double grenzwinkelSpitzerWinkel;
	private double grenzwinkelAbzweig;
	private boolean querschnitteSenkrecht;
	private double volumenDefault;
	private boolean volumenGlanz;
	private long pocketTopoGerät360;
	private long pocketTopoGerät400;
	private long pocketTopoFarbe;
	private boolean omegaSymbol;
	private String font1;
	private String font2;
	private String font3;

	// Programm
	private int maxAusgleich;
	private int frameTime;
	private int frameTimeVolumen;
	private int animationTime;
	private Integer volumenFaces;
	private DruckAufluf6sung druckAuflösung;
	private boolean proxy;
	private String proxyHost;
	private String proxyPort;
	private String benutzername;
	private String freischaltcode;
	private boolean versionsUpdate;
	private boolean updateZip;
	private boolean exportOpen;
	private Sprache language;
	private Zahlen numberFormat;
	/**
	 * Name des Datumsformats: Datum liest seine Texte beim Laden der Klasse aus Messages, und das
	 * darf erst geschehen, wenn die Sprache gesetzt ist (BrataTor nach new DataModel()).
	 */
	private String dateFormat;

	/**
	 * Liest die Einstellungen aus den Preferences; was dort fehlt, bekommt den Standardwert.
	 */
	public Setup() {
		// 0 und '\0': keine UTM-Zone (der Tabellenimport fragt dann nach)
		zoneLon = prefs.getInt("zoneLon", 0); //$NON-NLS-1$
		zoneLat = (char) prefs.getInt("zoneLat", 0); //$NON-NLS-1$
		grenzwinkelSenkrecht = prefs.getDouble("grenzwinkelSenkrecht", 45); //$NON-NLS-1$
		grenzwinkelSpitzerWinkel = prefs.getDouble("grenzwinkelSpitzerWinkel", 45); //$NON-NLS-1$
		grenzwinkelAbzweig = prefs.getDouble("grenzwinkelAbzweig", 45); //$NON-NLS-1$
		querschnitteSenkrecht = prefs.getBoolean("querschnitteSenkrecht", false); //$NON-NLS-1$
		volumenDefault = prefs.getDouble("volumenDefault", 1); //$NON-NLS-1$
		volumenGlanz = prefs.getBoolean("volumenGlanz", false); //$NON-NLS-1$
		// Gerät 1 hat jedes neue Projekt (DataModel.newFile)
		pocketTopoGerät360 = prefs.getLong("pocketTopoGerät360", 1); //$NON-NLS-1$
		pocketTopoGerät400 = prefs.getLong("pocketTopoGerät400", 0); //$NON-NLS-1$
		pocketTopoFarbe = prefs.getLong("pocketTopoFarbe", 0); //$NON-NLS-1$
		omegaSymbol = prefs.getBoolean("omegaSymbol", true); //$NON-NLS-1$
		font1 = prefs.get("font1", "Arial"); //$NON-NLS-1$ //$NON-NLS-2$
		font2 = prefs.get("font2", "Times New Roman"); //$NON-NLS-1$ //$NON-NLS-2$
		font3 = prefs.get("font3", "Courier New"); //$NON-NLS-1$ //$NON-NLS-2$

		maxAusgleich = prefs.getInt("maxAusgleich", 500); //$NON-NLS-1$
		// Bildzeiten in ms: 40 ms sind 25 Bilder pro Sekunde
		frameTime = prefs.getInt("frameTime", 40); //$NON-NLS-1$
		frameTimeVolumen = prefs.getInt("frameTimeVolumen", 40); //$NON-NLS-1$
		animationTime = prefs.getInt("animationTime", 4); //$NON-NLS-1$
		volumenFaces = prefs.getInt("volumenFaces", 16); //$NON-NLS-1$
		druckAuflösung = DruckAufluf6sung.R300;
		int dpi = prefs.getInt("printdpi", DruckAufluf6sung.R300.getDpi()); //$NON-NLS-1$
		for (DruckAufluf6sung d : DruckAufluf6sung.values()) {
			if (d.getDpi() == dpi) {
				druckAuflösung = d;
			}
		}
		proxy = prefs.getBoolean("proxy", false); //$NON-NLS-1$
		proxyHost = prefs.get("proxyHost", ""); //$NON-NLS-1$ //$NON-NLS-2$
		proxyPort = prefs.get("proxyPort", ""); //$NON-NLS-1$ //$NON-NLS-2$
		benutzername = prefs.get("licenseUser", ""); //$NON-NLS-1$ //$NON-NLS-2$
		freischaltcode = prefs.get("freischaltcode", ""); //$NON-NLS-1$ //$NON-NLS-2$
		versionsUpdate = prefs.getBoolean("versionsUpdate", false); //$NON-NLS-1$
		updateZip = prefs.getBoolean("updateZip", false); //$NON-NLS-1$
		exportOpen = prefs.getBoolean("exportOpen", true); //$NON-NLS-1$
		language = Sprache.valueOf(prefs.get("language", Sprache.DE.name())); //$NON-NLS-1$
		numberFormat = Zahlen.valueOf(prefs.get("numberFormat", Zahlen.DE.name())); //$NON-NLS-1$
		dateFormat = prefs.get("dateFormat", "DE"); //$NON-NLS-1$ //$NON-NLS-2$

		if (proxy) {
			setzeProxy();
		}
	}

	// Projekt

	/**
	 * @return UTM-Zonennummer für den Tabellenimport, 0 = keine
	 */
	public int getZoneLon() {
		return zoneLon;
	}

	public void setZoneLon(int zoneLon) {
		this.zoneLon = zoneLon;
		prefs.putInt("zoneLon", zoneLon); //$NON-NLS-1$
	}

	/**
	 * @return UTM-Breitenband für den Tabellenimport, '\0' = keines
	 */
	public char getZoneLat() {
		return zoneLat;
	}

	public void setZoneLat(char zoneLat) {
		this.zoneLat = zoneLat;
		// als Zahl, da Preferences kein '\0' in Texten erlauben
		prefs.putInt("zoneLat", zoneLat); //$NON-NLS-1$
	}

	/**
	 * @return Grenzwinkel (Grad) für senkrechte Querschnitte
	 */
	public double getGrenzwinkelSenkrecht() {
		return grenzwinkelSenkrecht;
	}

	public void setGrenzwinkelSenkrecht(double grenzwinkelSenkrecht) {
		this.grenzwinkelSenkrecht = grenzwinkelSenkrecht;
		prefs.putDouble("grenzwinkelSenkrecht", grenzwinkelSenkrecht); //$NON-NLS-1$
	}

	/**
	 * @return Grenzwinkel (Grad) für Querschnitte an spitzen Winkeln
	 */
	public double getGrenzwinkelSpitzerWinkel() {
		return grenzwinkelSpitzerWinkel;
	}

	public void setGrenzwinkelSpitzerWinkel(double grenzwinkelSpitzerWinkel) {
		this.grenzwinkelSpitzerWinkel = grenzwinkelSpitzerWinkel;
		prefs.putDouble("grenzwinkelSpitzerWinkel", grenzwinkelSpitzerWinkel); //$NON-NLS-1$
	}

	/**
	 * @return Grenzwinkel (Grad) für Querschnitte an Abzweigungen
	 */
	public double getGrenzwinkelAbzweig() {
		return grenzwinkelAbzweig;
	}

	public void setGrenzwinkelAbzweig(double grenzwinkelAbzweig) {
		this.grenzwinkelAbzweig = grenzwinkelAbzweig;
		prefs.putDouble("grenzwinkelAbzweig", grenzwinkelAbzweig); //$NON-NLS-1$
	}

	/**
	 * @return true: Querschnitte immer senkrecht
	 */
	public boolean isQuerschnitteSenkrecht() {
		return querschnitteSenkrecht;
	}

	public void setQuerschnitteSenkrecht(boolean querschnitteSenkrecht) {
		this.querschnitteSenkrecht = querschnitteSenkrecht;
		prefs.putBoolean("querschnitteSenkrecht", querschnitteSenkrecht); //$NON-NLS-1$
	}

	/**
	 * @return Gangweite (m) für Volumen und Quader ohne Querschnittsdaten
	 */
	public double getVolumenDefault() {
		return volumenDefault;
	}

	public void setVolumenDefault(double volumenDefault) {
		this.volumenDefault = volumenDefault;
		prefs.putDouble("volumenDefault", volumenDefault); //$NON-NLS-1$
	}

	/**
	 * @return true: glänzendes Material in der 3D-Ansicht
	 */
	public boolean isVolumenGlanz() {
		return volumenGlanz;
	}

	public void setVolumenGlanz(boolean volumenGlanz) {
		this.volumenGlanz = volumenGlanz;
		prefs.putBoolean("volumenGlanz", volumenGlanz); //$NON-NLS-1$
	}

	/**
	 * @return Gerät für PocketTopo-Daten in Grad
	 */
	public long getPocketTopoGerät360() {
		return pocketTopoGerät360;
	}

	public void setPocketTopoGerät360(long pocketTopoGerät360) {
		this.pocketTopoGerät360 = pocketTopoGerät360;
		prefs.putLong("pocketTopoGerät360", pocketTopoGerät360); //$NON-NLS-1$
	}

	/**
	 * @return Gerät für PocketTopo-Daten in Gon
	 */
	public long getPocketTopoGerät400() {
		return pocketTopoGerät400;
	}

	public void setPocketTopoGerät400(long pocketTopoGerät400) {
		this.pocketTopoGerät400 = pocketTopoGerät400;
		prefs.putLong("pocketTopoGerät400", pocketTopoGerät400); //$NON-NLS-1$
	}

	/**
	 * @return Farbe für PocketTopo-Daten
	 */
	public long getPocketTopoFarbe() {
		return pocketTopoFarbe;
	}

	public void setPocketTopoFarbe(long pocketTopoFarbe) {
		this.pocketTopoFarbe = pocketTopoFarbe;
		prefs.putLong("pocketTopoFarbe", pocketTopoFarbe); //$NON-NLS-1$
	}

	/**
	 * @return true: Höhleneingänge in der Karte markieren
	 */
	public boolean isOmegaSymbol() {
		return omegaSymbol;
	}

	/**
	 * Speichert auch unter "omegaSymbol", das PlanMapController liest.
	 */
	public void setOmegaSymbol(boolean omegaSymbol) {
		this.omegaSymbol = omegaSymbol;
		prefs.putBoolean("omegaSymbol", omegaSymbol); //$NON-NLS-1$
	}

	/**
	 * @return Schriftart für Text 1
	 */
	public String getFont1() {
		return font1;
	}

	public void setFont1(String font1) {
		this.font1 = font1;
		prefs.put("font1", font1); //$NON-NLS-1$
	}

	/**
	 * @return Schriftart für Text 2
	 */
	public String getFont2() {
		return font2;
	}

	public void setFont2(String font2) {
		this.font2 = font2;
		prefs.put("font2", font2); //$NON-NLS-1$
	}

	/**
	 * @return Schriftart für Text 3
	 */
	public String getFont3() {
		return font3;
	}

	public void setFont3(String font3) {
		this.font3 = font3;
		prefs.put("font3", font3); //$NON-NLS-1$
	}

	// Programm

	/**
	 * @return Grenze für den Ringausgleich
	 */
	@XmlTransient
	public int getMaxAusgleich() {
		return maxAusgleich;
	}

	public void setMaxAusgleich(int maxAusgleich) {
		this.maxAusgleich = maxAusgleich;
		prefs.putInt("maxAusgleich", maxAusgleich); //$NON-NLS-1$
	}

	/**
	 * @return Bildzeit (ms) der Animation der Linien
	 */
	@XmlTransient
	public int getFrameTime() {
		return frameTime;
	}

	public void setFrameTime(int frameTime) {
		this.frameTime = frameTime;
		prefs.putInt("frameTime", frameTime); //$NON-NLS-1$
	}

	/**
	 * @return Bildzeit (ms) der Animation des Volumens
	 */
	@XmlTransient
	public int getFrameTimeVolumen() {
		return frameTimeVolumen;
	}

	public void setFrameTimeVolumen(int frameTimeVolumen) {
		this.frameTimeVolumen = frameTimeVolumen;
		prefs.putInt("frameTimeVolumen", frameTimeVolumen); //$NON-NLS-1$
	}

	/**
	 * @return Dauer (s) einer Animation
	 */
	@XmlTransient
	public int getAnimationTime() {
		return animationTime;
	}

	public void setAnimationTime(int animationTime) {
		this.animationTime = animationTime;
		prefs.putInt("animationTime", animationTime); //$NON-NLS-1$
	}

	/**
	 * @return Anzahl der Flächen eines Volumenrings
	 */
	@XmlTransient
	public Integer getVolumenFaces() {
		return volumenFaces;
	}

	public void setVolumenFaces(Integer volumenFaces) {
		this.volumenFaces = volumenFaces;
		prefs.putInt("volumenFaces", volumenFaces); //$NON-NLS-1$
	}

	/**
	 * @return Druckauflösung
	 */
	@XmlTransient
	public DruckAufluf6sung getDruckAuflösung() {
		return druckAuflösung;
	}

	/**
	 * Speichert die Auflösung in dpi unter "printdpi", das beim Drucken gelesen wird.
	 */
	public void setDruckAuflösung(DruckAufluf6sung druckAuflösung) {
		this.druckAuflösung = druckAuflösung;
		prefs.putInt("printdpi", druckAuflösung.getDpi()); //$NON-NLS-1$
	}

	/**
	 * @return true: Verbindungen über den Proxy
	 */
	@XmlTransient
	public boolean isProxy() {
		return proxy;
	}

	public void setProxy(boolean proxy) {
		this.proxy = proxy;
		prefs.putBoolean("proxy", proxy); //$NON-NLS-1$
		setzeProxy();
	}

	@XmlTransient
	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
		prefs.put("proxyHost", proxyHost); //$NON-NLS-1$
		setzeProxy();
	}

	@XmlTransient
	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
		prefs.put("proxyPort", proxyPort); //$NON-NLS-1$
		setzeProxy();
	}

	/**
	 * Gibt den Proxy an die URL-Verbindungen des Programms (http und https) weiter, oder nimmt
	 * ihn weg.
	 */
	private void setzeProxy() {
		for (String protokoll : new String[] { "http", "https" }) { //$NON-NLS-1$ //$NON-NLS-2$
			if (proxy) {
				System.setProperty(protokoll + ".proxyHost", proxyHost); //$NON-NLS-1$
				if (proxyPort.isEmpty()) {
					System.clearProperty(protokoll + ".proxyPort"); //$NON-NLS-1$
				} else {
					System.setProperty(protokoll + ".proxyPort", proxyPort); //$NON-NLS-1$
				}
			} else {
				System.clearProperty(protokoll + ".proxyHost"); //$NON-NLS-1$
				System.clearProperty(protokoll + ".proxyPort"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * @return Benutzername der Lizenz
	 */
	@XmlTransient
	public String getBenutzername() {
		return benutzername;
	}

	/**
	 * Speichert unter "licenseUser", das der Plankopf liest.
	 */
	public void setBenutzername(String benutzername) {
		this.benutzername = benutzername;
		prefs.put("licenseUser", benutzername); //$NON-NLS-1$
	}

	/**
	 * @return Freischaltcode der Lizenz
	 */
	@XmlTransient
	public String getFreischaltcode() {
		return freischaltcode;
	}

	public void setFreischaltcode(String freischaltcode) {
		this.freischaltcode = freischaltcode;
		prefs.put("freischaltcode", freischaltcode); //$NON-NLS-1$
	}

	/**
	 * Das Programm läuft als Demoversion: nichts im Programm unterscheidet einen gültigen
	 * Freischaltcode von einem anderen.
	 * 
	 * @return immer true
	 */
	public boolean isDemo() {
		return true;
	}

	/**
	 * Speichert Benutzername und Freischaltcode; das Programm bleibt eine Demoversion.
	 * 
	 * @param benutzername Benutzername
	 * @param freischaltcode Freischaltcode
	 */
	public void setDemo(String benutzername, String freischaltcode) {
		setBenutzername(benutzername);
		setFreischaltcode(freischaltcode);
	}

	/**
	 * @return true: beim Start nach einer neuen Version fragen
	 */
	@XmlTransient
	public boolean isVersionsUpdate() {
		return versionsUpdate;
	}

	public void setVersionsUpdate(boolean versionsUpdate) {
		this.versionsUpdate = versionsUpdate;
		prefs.putBoolean("versionsUpdate", versionsUpdate); //$NON-NLS-1$
	}

	/**
	 * @return true: Update als zip laden
	 */
	@XmlTransient
	public boolean isUpdateZip() {
		return updateZip;
	}

	/**
	 * Speichert unter "updateZip", das die Versionsprüfung liest.
	 */
	public void setUpdateZip(boolean updateZip) {
		this.updateZip = updateZip;
		prefs.putBoolean("updateZip", updateZip); //$NON-NLS-1$
	}

	/**
	 * @return true: exportierte Dateien öffnen
	 */
	@XmlTransient
	public boolean isExportOpen() {
		return exportOpen;
	}

	/**
	 * Speichert unter "exportOpen", das die Exporte lesen.
	 */
	public void setExportOpen(boolean exportOpen) {
		this.exportOpen = exportOpen;
		prefs.putBoolean("exportOpen", exportOpen); //$NON-NLS-1$
	}

	/**
	 * @return Sprache; sie gilt ab dem nächsten Start
	 */
	@XmlTransient
	public Sprache getLanguage() {
		return language;
	}

	public void setLanguage(Sprache language) {
		this.language = language;
		prefs.put("language", language.name()); //$NON-NLS-1$
	}

	/**
	 * @return Zahlenformat
	 */
	@XmlTransient
	public Zahlen getNumberFormat() {
		return numberFormat;
	}

	public void setNumberFormat(Zahlen numberFormat) {
		this.numberFormat = numberFormat;
		prefs.put("numberFormat", numberFormat.name()); //$NON-NLS-1$
	}

	/**
	 * @return Datumsformat
	 */
	@XmlTransient
	public Datum getDateFormat() {
		return Datum.valueOf(dateFormat);
	}

	/**
	 * Setzt das Datumsformat auch für DatumFormat, das die Tabelle und das Sortieren nutzen.
	 */
	public void setDateFormat(Datum dateFormat) {
		this.dateFormat = dateFormat.name();
		prefs.put("dateFormat", dateFormat.name()); //$NON-NLS-1$
		DatumFormat.setDateFormat(dateFormat.name());
	}

}
