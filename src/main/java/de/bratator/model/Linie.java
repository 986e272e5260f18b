/*
 * Holds one survey line as JavaFX properties that back the data table columns, alongside plain
 * fields for values that are stored but have no column, values the computation fills in, and
 * values the views use for drawing. The constructors chain: the empty one sets every text property
 * to "", the coordinate ones set both endpoints, and the richer ones add grid data or the l and p
 * coordinates of both ends. Whether a member reaches the XML is decided on its getter. Every
 * getter from getCave onward carries @XmlTransient, and every stored member must appear under its
 * JAXB name in the @XmlType propOrder list, because JAXB reports an error for a mapped property
 * missing from it. clone builds an independent deep copy that shares only the Huf6hle reference
 * and immutable values.
 */
package de.bratator.model;

import de.bratator.enums.ErrorTypes;
import de.bratator.enums.GridTypes;
import de.bratator.enums.LinkTypes;

import java.time.LocalDate;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Eine Messlinie (eine Zeile der Datentabelle) von der Station (refGang, refPunkt) zur Station
 * (gang, punkt), und zugleich jede Linie, die die Ansichten zeichnen (Rahmen, Raster, Profile,
 * Querschnitte, Quader).
 * <p>
 * Gespeichert werden die Spalten der Tabelle in der Reihenfolge der Tabelle-Spalten; alles, was
 * die Berechnung und die Ansichten setzen, ist XML-transient.
 */
@XmlType(propOrder = { "cave_id", "id", "höhle", "refHöhle", "refGang", "refPunkt", "gang", "punkt", "start", "ende",
		"länge", "azimut", "neigung", "tiefe", "querschnitt", "links", "rechts", "oben", "unten", "profil", "profilX",
		"profilY", "gerät", "richtung", "gewicht", "ring", "farbe", "ebene", "datum", "vermesser", "bezeichnung", "info",
		"material", "maßnahmen", "bemerkung", "refX", "refY", "refZ", "x", "y", "z", "status" })
public class Linie {
	// gespeicherte Daten (Spalten der Datentabelle)
	private StringProperty höhle = new SimpleStringProperty();
	// XML element order comes from propOrder, not from the order of these fields, so moving a
	// field here changes nothing in the saved file; cave_id is written before id.
	private LongProperty id = new SimpleLongProperty();
	private StringProperty refHöhle = new SimpleStringProperty();
	private LongProperty refGang = new SimpleLongProperty();
	private StringProperty refPunkt = new SimpleStringProperty();
	private LongProperty gang = new SimpleLongProperty();
	private StringProperty punkt = new SimpleStringProperty();
	// start and ende are plain long properties with no range check here; whatever the table writes
	// is stored as is.
	private LongProperty start = new SimpleLongProperty();
	private LongProperty ende = new SimpleLongProperty();
	// länge, azimut and neigung are the measured values as entered; the computed counterparts live
	// in linieLänge, linieAzimut and linieNeigungOrig further down, so the input survives a
	// recomputation.
	private DoubleProperty länge = new SimpleDoubleProperty();
	private DoubleProperty azimut = new SimpleDoubleProperty();
	private DoubleProperty neigung = new SimpleDoubleProperty();
	private DoubleProperty tiefe = new SimpleDoubleProperty();
	// querschnitt, links, rechts, oben and unten are the stored cross-section inputs for the
	// target point; the values for the start point are copied into refLinks and the other ref
	// fields by the computation rather than stored.
	private LongProperty querschnitt = new SimpleLongProperty();
	private DoubleProperty links = new SimpleDoubleProperty();
	private DoubleProperty rechts = new SimpleDoubleProperty();
	private DoubleProperty oben = new SimpleDoubleProperty();
	private DoubleProperty unten = new SimpleDoubleProperty();
	private LongProperty gerät = new SimpleLongProperty();
	private DoubleProperty richtung = new SimpleDoubleProperty();
	private DoubleProperty gewicht = new SimpleDoubleProperty();
	private LongProperty ring = new SimpleLongProperty();
	private LongProperty farbe = new SimpleLongProperty();
	private LongProperty ebene = new SimpleLongProperty();
	// The only property whose default stays null after the empty constructor, so callers reading
	// getDatum must handle null; it goes through LocalDateAdapter when written to XML.
	private ObjectProperty<LocalDate> datum = new SimpleObjectProperty<LocalDate>();
	private LongProperty vermesser = new SimpleLongProperty();
	private StringProperty bezeichnung = new SimpleStringProperty();
	private StringProperty info = new SimpleStringProperty();
	private StringProperty material = new SimpleStringProperty();
	private StringProperty maßnahmen = new SimpleStringProperty();
	private StringProperty bemerkung = new SimpleStringProperty();
	// The lower-case property names match the table columns, while the accessors getRefX, setRefX
	// and so on give JAXB the property name "refX" that propOrder lists; renaming either side
	// breaks one of the two mappings.
	private DoubleProperty refx = new SimpleDoubleProperty();
	private DoubleProperty refy = new SimpleDoubleProperty();
	private DoubleProperty refz = new SimpleDoubleProperty();
	private DoubleProperty x = new SimpleDoubleProperty();
	private DoubleProperty y = new SimpleDoubleProperty();
	private DoubleProperty z = new SimpleDoubleProperty();

	// gespeicherte Daten ohne Tabellenspalte
	private long cave_id;
	// "" normal, "x" deaktiviert, "y" Gesamtlänge
	private String status;
	// 0 Grundriss, 1 Längsschnitt, 2 Profil
	private long profil;
	// profilX and profilY are plain stored doubles without a table column; together with profil
	// they are written by JAXB through their getter and setter pairs.
	private double profilX;
	private double profilY;

	// berechnete Daten
	private Huf6hle cave = null;
	// l and p, refL and refP are set only by the ten-argument constructor or their setters; every
	// other constructor leaves them at 0, which is where getPunktL and getPunktP then place those
	// points.
	private double l;
	private double p;
	private double refL;
	private double refP;
	private double refLinks;
	private double refRechts;
	private double refOben;
	private double refUnten;
	private double querAzimut;
	private double querNeigung;
	private double querRichtung;
	private double querRefAzimut;
	private double querRefNeigung;
	private double querRefRichtung;
	private double linieAzimut;
	private double linieAzimutOrig;
	private double linieNeigungOrig;
	private double linieLänge;
	// Written only by setAusgleich from outside; this class never reads it except in clone.
	private double ausgleich;
	private boolean frontCap;
	private boolean endCap;
	// linked and error stay null until the computation sets them; null is the normal state, not a
	// failure.
	private LinkTypes linked = null;
	private ErrorTypes error = null;
	// The four cross-section lines are separate Linie objects owned by this line, which is why
	// clone copies each one with clone instead of sharing it.
	private Linie querLinks = null;
	private Linie querRechts = null;
	private Linie querOben = null;
	private Linie querUnten = null;
	// Created once and never replaced, since there is no setter; callers fill it through
	// getQuader, and clone relies on this by adding to the clone's own fresh list.
	private ObservableList<Linie> quader = FXCollections.observableArrayList();

	// Darstellung
	private Punkt punktDC = new Punkt();
	// Both device points are created once per line and handed out by reference, so the projection
	// can write into them repeatedly without allocating.
	private Punkt punktRefDC = new Punkt();
	// Lines that never get a color assigned are drawn black.
	private Color color = Color.BLACK;
	private long colorIndex;
	private String text;
	// Stays null for every line except those built by the grid constructor, so a null gridType
	// marks an ordinary line.
	private GridTypes gridType = null;

	/**
	 * Leere Messlinie; alle Texte sind "", alle Zahlen 0, das Datum null.
	 */
	public Linie() {
		// Filling the text properties with "" means their getters return "" rather than null for a
		// new line, and getNummer never prints "null" for an empty point.
		setHöhle("");
		setRefHöhle("");
		setRefPunkt("");
		setPunkt("");
		setBezeichnung("");
		setInfo("");
		setMaterial("");
		setMaßnahmen("");
		setBemerkung("");
		// status and text are plain fields outside the properties, so they need their own
		// initialization here.
		status = "";
		text = "";
	}

	/**
	 * Linie von (refX, refY, refZ) nach (x, y, z), z.B. Rahmen und Höhenlinien.
	 */
	public Linie(double refX, double refY, double refZ, double x, double y, double z) {
		// Calling this() first gives these drawing lines the same "" texts as a table line before
		// the endpoints are set.
		this();
		setRefX(refX);
		setRefY(refY);
		setRefZ(refZ);
		setX(x);
		setY(y);
		setZ(z);
	}

	/**
	 * Rasterlinie mit Typ und Beschriftung.
	 */
	public Linie(double refX, double refY, double refZ, double x, double y, double z, GridTypes gridType, String text) {
		// Only the grid constructor sets gridType and text; text overwrites the "" from the empty
		// constructor, and passing null leaves it null.
		this(refX, refY, refZ, x, y, z);
		this.gridType = gridType;
		this.text = text;
	}

	/**
	 * Linie mit den Koordinaten für Grundriss (x, y, z), Längsschnitt (l) und Profil (p).
	 */
	public Linie(double refX, double refY, double refZ, double refL, double refP, double x, double y, double z, double l,
			double p) {
		// The x, y and z values go through the six-argument constructor; only l and p of both ends
		// are added here, so these lines carry coordinates for all three views.
		this(refX, refY, refZ, x, y, z);
		this.refL = refL;
		this.refP = refP;
		this.l = l;
		this.p = p;
	}

	/**
	 * Linie vom Punkt von zum Punkt nach, mit x, y, z, l und p beider Punkte (Quaderkanten).
	 */
	public Linie(PunktCave von, PunktCave nach) {
		// The first point becomes the start side (ref values) and the second the target side, so
		// swapping the arguments reverses the direction of the edge and the sign of getDx, getDy
		// and getDz.
		this(von.x, von.y, von.z, von.l, von.p, nach.x, nach.y, nach.z, nach.l, nach.p);
	}

	/**
	 * Tiefe Kopie: eine neue Linie mit eigenen Properties, eigenen Punkten, geklonten
	 * Querschnittslinien und einer neuen Quaderliste mit geklonten Linien. Nur die Höhle wird
	 * geteilt.
	 */
	@Override
	public Linie clone() {
		// Starting from a fresh Linie gives the copy its own property objects, its own two device
		// points and its own empty quader list; the setters below only copy values into them.
		Linie clone = new Linie();

		// Copying through the setters rather than sharing properties means a listener bound to the
		// original does not see changes made to the clone.
		clone.setHöhle(getHöhle());
		clone.setId(getId());
		clone.setRefHöhle(getRefHöhle());
		clone.setRefGang(getRefGang());
		clone.setRefPunkt(getRefPunkt());
		clone.setGang(getGang());
		clone.setPunkt(getPunkt());
		clone.setStart(getStart());
		clone.setEnde(getEnde());
		clone.setLänge(getLänge());
		clone.setAzimut(getAzimut());
		clone.setNeigung(getNeigung());
		clone.setTiefe(getTiefe());
		clone.setQuerschnitt(getQuerschnitt());
		clone.setLinks(getLinks());
		clone.setRechts(getRechts());
		clone.setOben(getOben());
		clone.setUnten(getUnten());
		clone.setGerät(getGerät());
		clone.setRichtung(getRichtung());
		clone.setGewicht(getGewicht());
		clone.setRing(getRing());
		clone.setFarbe(getFarbe());
		clone.setEbene(getEbene());
		// LocalDate is immutable, so sharing the reference does not couple the copy to the
		// original.
		clone.setDatum(getDatum());
		clone.setVermesser(getVermesser());
		clone.setBezeichnung(getBezeichnung());
		clone.setInfo(getInfo());
		clone.setMaterial(getMaterial());
		clone.setMaßnahmen(getMaßnahmen());
		clone.setBemerkung(getBemerkung());
		clone.setRefX(getRefX());
		clone.setRefY(getRefY());
		clone.setRefZ(getRefZ());
		clone.setX(getX());
		clone.setY(getY());
		clone.setZ(getZ());

		// The plain stored fields and the computed fields are copied by value; only the Huf6hle
		// reference below is shared.
		clone.setCave_id(getCave_id());
		clone.setStatus(getStatus());
		clone.setProfil(getProfil());
		clone.setProfilX(getProfilX());
		clone.setProfilY(getProfilY());

		// The cave is deliberately shared, so the copy still belongs to the same Huf6hle object as
		// the original.
		clone.setCave(getCave());
		clone.setL(getL());
		clone.setP(getP());
		clone.setRefL(getRefL());
		clone.setRefP(getRefP());
		clone.setRefLinks(getRefLinks());
		clone.setRefRechts(getRefRechts());
		clone.setRefOben(getRefOben());
		clone.setRefUnten(getRefUnten());
		clone.setQuerAzimut(getQuerAzimut());
		clone.setQuerNeigung(getQuerNeigung());
		clone.setQuerRichtung(getQuerRichtung());
		clone.setQuerRefAzimut(getQuerRefAzimut());
		clone.setQuerRefNeigung(getQuerRefNeigung());
		clone.setQuerRefRichtung(getQuerRefRichtung());
		clone.setLinieAzimut(getLinieAzimut());
		clone.setLinieAzimutOrig(getLinieAzimutOrig());
		clone.setLinieNeigungOrig(getLinieNeigungOrig());
		clone.setLinieLänge(getLinieLänge());
		clone.setAusgleich(getAusgleich());
		clone.setFrontCap(isFrontCap());
		clone.setEndCap(isEndCap());
		// linked and error are enum values and are copied as references, null included.
		clone.setLinked(getLinked());
		clone.setError(getError());
		// Each cross-section line is cloned recursively, so the copy can be moved or recolored
		// without touching the original; a null side stays null.
		clone.setQuerLinks(querLinks == null ? null : querLinks.clone());
		clone.setQuerRechts(querRechts == null ? null : querRechts.clone());
		clone.setQuerOben(querOben == null ? null : querOben.clone());
		clone.setQuerUnten(querUnten == null ? null : querUnten.clone());
		// The edges are cloned one by one in list order into the clone's own list, so the copy has
		// the same number of edges in the same order but none of the same objects.
		for (Linie kante : quader) {
			clone.getQuader().add(kante.clone());
		}

		// The clone's device points are its own objects from the constructor; Set is handed the
		// original's points instead of assigning the reference.
		clone.getPunktDC().Set(punktDC);
		clone.getPunktRefDC().Set(punktRefDC);
		// JavaFX Color is immutable, so the color reference can be shared.
		clone.setColor(getColor());
		clone.setColorIndex(getColorIndex());
		clone.setText(getText());
		clone.setGridType(getGridType());

		return clone;
	}

	// Getters and setters of the properties are final so that every change goes through the
	// property and reaches bound table cells and listeners; the xxxProperty methods return the
	// live property object for binding.
	public final String getHöhle() {
		return höhle.get();
	}

	public final void setHöhle(String value) {
		höhle.set(value);
	}

	public StringProperty höhleProperty() {
		return höhle;
	}

	public final long getId() {
		return id.get();
	}

	public final void setId(long value) {
		id.set(value);
	}

	public LongProperty idProperty() {
		return id;
	}

	public final String getRefHöhle() {
		return refHöhle.get();
	}

	public final void setRefHöhle(String value) {
		refHöhle.set(value);
	}

	public StringProperty refHöhleProperty() {
		return refHöhle;
	}

	public final long getRefGang() {
		return refGang.get();
	}

	public final void setRefGang(long value) {
		refGang.set(value);
	}

	public LongProperty refGangProperty() {
		return refGang;
	}

	public final String getRefPunkt() {
		return refPunkt.get();
	}

	public final void setRefPunkt(String value) {
		refPunkt.set(value);
	}

	public StringProperty refPunktProperty() {
		return refPunkt;
	}

	public final long getGang() {
		return gang.get();
	}

	public final void setGang(long value) {
		gang.set(value);
	}

	public LongProperty gangProperty() {
		return gang;
	}

	public final String getPunkt() {
		return punkt.get();
	}

	public final void setPunkt(String value) {
		punkt.set(value);
	}

	public StringProperty punktProperty() {
		return punkt;
	}

	public final long getStart() {
		return start.get();
	}

	public final void setStart(long value) {
		start.set(value);
	}

	public LongProperty startProperty() {
		return start;
	}

	public final long getEnde() {
		return ende.get();
	}

	public final void setEnde(long value) {
		ende.set(value);
	}

	public LongProperty endeProperty() {
		return ende;
	}

	public final double getLänge() {
		return länge.get();
	}

	public final void setLänge(double value) {
		länge.set(value);
	}

	public DoubleProperty längeProperty() {
		return länge;
	}

	public final double getAzimut() {
		return azimut.get();
	}

	public final void setAzimut(double value) {
		azimut.set(value);
	}

	public DoubleProperty azimutProperty() {
		return azimut;
	}

	public final double getNeigung() {
		return neigung.get();
	}

	public final void setNeigung(double value) {
		neigung.set(value);
	}

	public DoubleProperty neigungProperty() {
		return neigung;
	}

	public final double getTiefe() {
		return tiefe.get();
	}

	public final void setTiefe(double value) {
		tiefe.set(value);
	}

	public DoubleProperty tiefeProperty() {
		return tiefe;
	}

	public final long getQuerschnitt() {
		return querschnitt.get();
	}

	public final void setQuerschnitt(long value) {
		querschnitt.set(value);
	}

	public LongProperty querschnittProperty() {
		return querschnitt;
	}

	public final double getLinks() {
		return links.get();
	}

	public final void setLinks(double value) {
		links.set(value);
	}

	public DoubleProperty linksProperty() {
		return links;
	}

	public final double getRechts() {
		return rechts.get();
	}

	public final void setRechts(double value) {
		rechts.set(value);
	}

	public DoubleProperty rechtsProperty() {
		return rechts;
	}

	public final double getOben() {
		return oben.get();
	}

	public final void setOben(double value) {
		oben.set(value);
	}

	public DoubleProperty obenProperty() {
		return oben;
	}

	public final double getUnten() {
		return unten.get();
	}

	public final void setUnten(double value) {
		unten.set(value);
	}

	public DoubleProperty untenProperty() {
		return unten;
	}

	public final long getGerät() {
		return gerät.get();
	}

	public final void setGerät(long value) {
		gerät.set(value);
	}

	public LongProperty gerätProperty() {
		return gerät;
	}

	public final double getRichtung() {
		return richtung.get();
	}

	public final void setRichtung(double value) {
		richtung.set(value);
	}

	public DoubleProperty richtungProperty() {
		return richtung;
	}

	public final double getGewicht() {
		return gewicht.get();
	}

	public final void setGewicht(double value) {
		gewicht.set(value);
	}

	public DoubleProperty gewichtProperty() {
		return gewicht;
	}

	public final long getRing() {
		return ring.get();
	}

	public final void setRing(long value) {
		ring.set(value);
	}

	public LongProperty ringProperty() {
		return ring;
	}

	public final long getFarbe() {
		return farbe.get();
	}

	public final void setFarbe(long value) {
		farbe.set(value);
	}

	public LongProperty farbeProperty() {
		return farbe;
	}

	public final long getEbene() {
		return ebene.get();
	}

	public final void setEbene(long value) {
		ebene.set(value);
	}

	public LongProperty ebeneProperty() {
		return ebene;
	}

	@XmlJavaTypeAdapter(LocalDateAdapter.class)
	public final LocalDate getDatum() {
		return datum.get();
	}

	public final void setDatum(LocalDate value) {
		datum.set(value);
	}

	public ObjectProperty<LocalDate> datumProperty() {
		return datum;
	}

	public final long getVermesser() {
		return vermesser.get();
	}

	public final void setVermesser(long value) {
		vermesser.set(value);
	}

	public LongProperty vermesserProperty() {
		return vermesser;
	}

	public final String getBezeichnung() {
		return bezeichnung.get();
	}

	public final void setBezeichnung(String value) {
		bezeichnung.set(value);
	}

	public StringProperty bezeichnungProperty() {
		return bezeichnung;
	}

	public final String getInfo() {
		return info.get();
	}

	public final void setInfo(String value) {
		info.set(value);
	}

	public StringProperty infoProperty() {
		return info;
	}

	public final String getMaterial() {
		return material.get();
	}

	public final void setMaterial(String value) {
		material.set(value);
	}

	public StringProperty materialProperty() {
		return material;
	}

	public final String getMaßnahmen() {
		return maßnahmen.get();
	}

	public final void setMaßnahmen(String value) {
		maßnahmen.set(value);
	}

	public StringProperty maßnahmenProperty() {
		return maßnahmen;
	}

	public final String getBemerkung() {
		return bemerkung.get();
	}

	public final void setBemerkung(String value) {
		bemerkung.set(value);
	}

	public StringProperty bemerkungProperty() {
		return bemerkung;
	}

	// Die Properties der Koordinaten heißen refx, refy und refz wie die Tabellenspalten, die
	// Accessoren getRefX usw.
	public final double getRefX() {
		// The getter reads refx and not a field called refX; the names differ only by case here.
		return refx.get();
	}

	public final void setRefX(double value) {
		refx.set(value);
	}

	public DoubleProperty refxProperty() {
		return refx;
	}

	public final double getRefY() {
		return refy.get();
	}

	public final void setRefY(double value) {
		refy.set(value);
	}

	public DoubleProperty refyProperty() {
		return refy;
	}

	public final double getRefZ() {
		return refz.get();
	}

	public final void setRefZ(double value) {
		refz.set(value);
	}

	public DoubleProperty refzProperty() {
		return refz;
	}

	public final double getX() {
		return x.get();
	}

	public final void setX(double value) {
		x.set(value);
	}

	public DoubleProperty xProperty() {
		return x;
	}

	public final double getY() {
		return y.get();
	}

	public final void setY(double value) {
		y.set(value);
	}

	public DoubleProperty yProperty() {
		return y;
	}

	public final double getZ() {
		return z.get();
	}

	public final void setZ(double value) {
		z.set(value);
	}

	public DoubleProperty zProperty() {
		return z;
	}

	public long getCave_id() {
		return cave_id;
	}

	public void setCave_id(long cave_id) {
		this.cave_id = cave_id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getProfil() {
		return profil;
	}

	public void setProfil(long profil) {
		this.profil = profil;
	}

	public double getProfilX() {
		return profilX;
	}

	public void setProfilX(double profilX) {
		this.profilX = profilX;
	}

	public double getProfilY() {
		return profilY;
	}

	public void setProfilY(double profilY) {
		this.profilY = profilY;
	}

	// Alles ab hier wird berechnet oder von den Ansichten gesetzt und nicht gespeichert.
	@XmlTransient
	public Huf6hle getCave() {
		return cave;
	}

	public void setCave(Huf6hle cave) {
		this.cave = cave;
	}

	/**
	 * Stationsname des Zielpunkts, Gang und Punkt durch einen Punkt getrennt, z.B. "1.5".
	 */
	@XmlTransient
	public String getNummer() {
		// Built from the target side only, for example gang 1 and punkt "5" give "1.5"; with an
		// empty punkt the result ends in a dot, such as "1.".
		return getGang() + "." + getPunkt();
	}

	/**
	 * Längsschnitt-Koordinate des Zielpunkts
	 */
	@XmlTransient
	public double getL() {
		return l;
	}

	public void setL(double l) {
		this.l = l;
	}

	/**
	 * Profil-Koordinate des Zielpunkts
	 */
	@XmlTransient
	public double getP() {
		return p;
	}

	public void setP(double p) {
		this.p = p;
	}

	@XmlTransient
	public double getRefL() {
		return refL;
	}

	public void setRefL(double refL) {
		this.refL = refL;
	}

	@XmlTransient
	public double getRefP() {
		return refP;
	}

	public void setRefP(double refP) {
		this.refP = refP;
	}

	/**
	 * Vektor der Linie vom Start- zum Zielpunkt
	 */
	@XmlTransient
	public double getDx() {
		// Each difference is target minus start, for example refX 10 and x 13 give getDx 3; a line
		// built with the start and end swapped gives the negated value.
		return getX() - getRefX();
	}

	@XmlTransient
	public double getDy() {
		return getY() - getRefY();
	}

	@XmlTransient
	public double getDz() {
		return getZ() - getRefZ();
	}

	/**
	 * Die Punkte für die Ansichten sind jedes Mal neue Objekte: Grundriss (x, y, z), Längsschnitt
	 * (l, z) und Profil (p, z).
	 */
	@XmlTransient
	public Punkt getPunkt3D() {
		// Because every call returns a new Punkt, changing the returned object does not move the
		// line; the x, y and z properties must be set instead.
		return new Punkt(getX(), getY(), getZ());
	}

	@XmlTransient
	public Punkt getPunktRef3D() {
		return new Punkt(getRefX(), getRefY(), getRefZ());
	}

	@XmlTransient
	public Punkt getPunktL() {
		// The l coordinate is paired with z, so the longitudinal section uses the same height as
		// the plan view.
		return new Punkt(l, getZ());
	}

	@XmlTransient
	public Punkt getPunktRefL() {
		return new Punkt(refL, getRefZ());
	}

	@XmlTransient
	public Punkt getPunktP() {
		return new Punkt(p, getZ());
	}

	@XmlTransient
	public Punkt getPunktRefP() {
		return new Punkt(refP, getRefZ());
	}

	/**
	 * Gerätekoordinaten des Zielpunkts; immer dasselbe Objekt, in das die Projektion schreibt (z
	 * = -1: nicht sichtbar).
	 */
	@XmlTransient
	public Punkt getPunktDC() {
		// In contrast to getPunkt3D, this returns the same object on every call, so writes to it
		// persist until the next projection overwrites them.
		return punktDC;
	}

	@XmlTransient
	public Punkt getPunktRefDC() {
		return punktRefDC;
	}

	/**
	 * Querschnitt (links, rechts, oben, unten) am Startpunkt
	 */
	@XmlTransient
	public double getRefLinks() {
		// The ref cross-section values are only held here; this class does not derive them from
		// another line.
		return refLinks;
	}

	public void setRefLinks(double refLinks) {
		this.refLinks = refLinks;
	}

	@XmlTransient
	public double getRefRechts() {
		return refRechts;
	}

	public void setRefRechts(double refRechts) {
		this.refRechts = refRechts;
	}

	@XmlTransient
	public double getRefOben() {
		return refOben;
	}

	public void setRefOben(double refOben) {
		this.refOben = refOben;
	}

	@XmlTransient
	public double getRefUnten() {
		return refUnten;
	}

	public void setRefUnten(double refUnten) {
		this.refUnten = refUnten;
	}

	/**
	 * Winkel der Querschnittsebene am Zielpunkt (Bogenmaß)
	 */
	@XmlTransient
	public double getQuerAzimut() {
		// Stored in radians as they come from the computation; the azimut and neigung table
		// properties are not converted or updated from these.
		return querAzimut;
	}

	public void setQuerAzimut(double querAzimut) {
		this.querAzimut = querAzimut;
	}

	@XmlTransient
	public double getQuerNeigung() {
		return querNeigung;
	}

	public void setQuerNeigung(double querNeigung) {
		this.querNeigung = querNeigung;
	}

	@XmlTransient
	public double getQuerRichtung() {
		return querRichtung;
	}

	public void setQuerRichtung(double querRichtung) {
		this.querRichtung = querRichtung;
	}

	/**
	 * Winkel der Querschnittsebene am Startpunkt (Bogenmaß)
	 */
	@XmlTransient
	public double getQuerRefAzimut() {
		return querRefAzimut;
	}

	public void setQuerRefAzimut(double querRefAzimut) {
		this.querRefAzimut = querRefAzimut;
	}

	@XmlTransient
	public double getQuerRefNeigung() {
		return querRefNeigung;
	}

	public void setQuerRefNeigung(double querRefNeigung) {
		this.querRefNeigung = querRefNeigung;
	}

	@XmlTransient
	public double getQuerRefRichtung() {
		return querRefRichtung;
	}

	public void setQuerRefRichtung(double querRefRichtung) {
		this.querRefRichtung = querRefRichtung;
	}

	/**
	 * berechneter Azimut der ausgeglichenen Linie (Bogenmaß)
	 */
	@XmlTransient
	public double getLinieAzimut() {
		// Set independently of linieAzimutOrig, so after a loop adjustment both the adjusted and
		// the unadjusted direction remain available.
		return linieAzimut;
	}

	public void setLinieAzimut(double linieAzimut) {
		this.linieAzimut = linieAzimut;
	}

	/**
	 * berechneter Azimut vor dem Ringausgleich (Bogenmaß)
	 */
	@XmlTransient
	public double getLinieAzimutOrig() {
		return linieAzimutOrig;
	}

	public void setLinieAzimutOrig(double linieAzimutOrig) {
		this.linieAzimutOrig = linieAzimutOrig;
	}

	/**
	 * berechnete Neigung vor dem Ringausgleich (Bogenmaß)
	 */
	@XmlTransient
	public double getLinieNeigungOrig() {
		return linieNeigungOrig;
	}

	public void setLinieNeigungOrig(double linieNeigungOrig) {
		this.linieNeigungOrig = linieNeigungOrig;
	}

	/**
	 * berechnete Länge
	 */
	@XmlTransient
	public double getLinieLänge() {
		return linieLänge;
	}

	public void setLinieLänge(double linieLänge) {
		this.linieLänge = linieLänge;
	}

	/**
	 * Ringausgleich dieser Linie als Anteil der Länge
	 */
	@XmlTransient
	public double getAusgleich() {
		return ausgleich;
	}

	public void setAusgleich(double ausgleich) {
		this.ausgleich = ausgleich;
	}

	/**
	 * Das Volumen braucht am Startpunkt einen Deckel.
	 */
	@XmlTransient
	public boolean isFrontCap() {
		// Both cap flags default to false, so a line whose caps are never set is drawn without end
		// faces.
		return frontCap;
	}

	public void setFrontCap(boolean frontCap) {
		this.frontCap = frontCap;
	}

	/**
	 * Das Volumen braucht am Zielpunkt einen Deckel.
	 */
	@XmlTransient
	public boolean isEndCap() {
		return endCap;
	}

	public void setEndCap(boolean endCap) {
		this.endCap = endCap;
	}

	@XmlTransient
	public LinkTypes getLinked() {
		return linked;
	}

	public void setLinked(LinkTypes linked) {
		this.linked = linked;
	}

	/**
	 * Fehler der Linie, null ohne Fehler
	 */
	@XmlTransient
	public ErrorTypes getError() {
		return error;
	}

	public void setError(ErrorTypes error) {
		this.error = error;
	}

	/**
	 * Querschnittslinien am Zielpunkt, null wenn keine
	 */
	@XmlTransient
	public Linie getQuerLinks() {
		// null here means the target point has no left cross-section line; callers must check
		// before drawing, as clone does.
		return querLinks;
	}

	public void setQuerLinks(Linie querLinks) {
		this.querLinks = querLinks;
	}

	@XmlTransient
	public Linie getQuerRechts() {
		return querRechts;
	}

	public void setQuerRechts(Linie querRechts) {
		this.querRechts = querRechts;
	}

	@XmlTransient
	public Linie getQuerOben() {
		return querOben;
	}

	public void setQuerOben(Linie querOben) {
		this.querOben = querOben;
	}

	@XmlTransient
	public Linie getQuerUnten() {
		return querUnten;
	}

	public void setQuerUnten(Linie querUnten) {
		this.querUnten = querUnten;
	}

	/**
	 * Kanten des Gangquaders
	 */
	@XmlTransient
	public ObservableList<Linie> getQuader() {
		// Returns the live list, not a copy; adding or removing edges changes this line directly
		// and notifies any listener on the observable list.
		return quader;
	}

	@XmlTransient
	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	@XmlTransient
	public long getColorIndex() {
		// colorIndex is a separate value from color; setting one does not update the other.
		return colorIndex;
	}

	public void setColorIndex(long colorIndex) {
		this.colorIndex = colorIndex;
	}

	@XmlTransient
	public String getText() {
		// For a grid line this holds the label passed to the grid constructor; all other lines
		// keep "" unless it is set later.
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@XmlTransient
	public GridTypes getGridType() {
		return gridType;
	}

	// Setting a grid type does not set text; the two are independent after construction.
	public void setGridType(GridTypes gridType) {
		this.gridType = gridType;
	}
}
