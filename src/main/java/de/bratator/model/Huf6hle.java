/*
 * Holds one record's settings and results as a JAXB-mapped bean. The values named in the XmlType
 * order are written to XML. Getters marked XmlTransient (extents, lengths, line counts, hull,
 * drawing flag) hold values that other code fills, and these are not stored. Many values are
 * JavaFX properties so views can bind to them. The two service methods derive values from lat and
 * lon over HTTP: getElevationService writes a height into dem, and getDeclinationService sets the
 * deklination and änderung properties. Both methods take their base address from the shared user
 * preferences.
 */
package de.bratator.model;

import de.bratator.BrataTor;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.RingAusgleich;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.prefs.Preferences;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * propOrder fixes the order of elements in the written XML. Each entry must name a JAXB property
 * of this class, so renaming a getter/setter pair means renaming it here too. Properties whose
 * getter is XmlTransient must stay out of this list.
 */
@XmlType(propOrder = { "cave_id", "kataster", "höhle", "name", "info", "beschreibung", "lat", "lon", "alt", "zoneLon",
		"zoneLat", "utmX", "utmY", "ringAusgleich", "meridiankonvergenz", "dem", "datum", "deklination", "änderung", "x",
		"y", "z", "lx", "p", "schnitt", "profil", "selected", "verbindung", "drawings", "drawing_plan",
		"drawing_section", "drawing_profile" })
public class Huf6hle {
	// gespeicherte Daten
	private LongProperty cave_id = new SimpleLongProperty();
	private LongProperty kataster = new SimpleLongProperty();
	private StringProperty höhle = new SimpleStringProperty();
	private StringProperty name = new SimpleStringProperty();
	private StringProperty info = new SimpleStringProperty();
	// verbindung is both observable and stored, since it appears in propOrder.
	private BooleanProperty verbindung = new SimpleBooleanProperty();
	private double lat;
	private double lon;
	private double alt;
	private String beschreibung;
	private double x;
	private double y;
	private double z;
	private double lx;
	private double p;
	private double schnitt;
	private double profil;
	private double meridiankonvergenz;
	private double dem;
	// datum is sent to the declination service. When it is null, getDeclinationService only resets
	// its two results to 0.
	private ObjectProperty<LocalDate> datum = new SimpleObjectProperty<LocalDate>();
	// deklination and änderung are reset to 0 at the start of every getDeclinationService call and
	// then hold values rounded to two decimals.
	private DoubleProperty deklination = new SimpleDoubleProperty();
	private DoubleProperty änderung = new SimpleDoubleProperty();

	// verwaltete Daten
	// Einstellungen des Programms, hier die Adressen der Dienste
	private static Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	// lg, pg, schnittg and profilg have XmlTransient getters, so, unlike lx, p, schnitt and
	// profil, they are not written to XML. getKoorL and getKoorP pair lg and pg with z.
	private double lg;
	private double pg;
	private double schnittg;
	private double profilg;
	private boolean localS;
	private boolean localP;
	// drawings is built without an extractor, so its listeners hear only additions, removals and
	// replacements.
	private ObservableList<Zeichnung> drawings = FXCollections.observableArrayList();
	// The extractor makes each of the three view lists also report an update change whenever an
	// element's drawing_idProperty changes. A list passed to the matching setter replaces this one
	// and keeps whatever extractor it was built with.
	private ObservableList<Zeichnung> drawing_plan = FXCollections.observableArrayList(e -> new Observable[] { e.drawing_idProperty() });
	private ObservableList<Zeichnung> drawing_section = FXCollections.observableArrayList(e -> new Observable[] { e.drawing_idProperty() });
	private ObservableList<Zeichnung> drawing_profile = FXCollections.observableArrayList(e -> new Observable[] { e.drawing_idProperty() });

	// berechnete bzw. gemessene Daten
	private BooleanProperty zeichnung = new SimpleBooleanProperty();
	private long size;
	private double minx;
	private double miny;
	private double minz;
	private double minl;
	private double minp;
	private double maxx;
	private double maxy;
	private double maxz;
	private double maxl;
	private double maxp;
	private double maxAusgleich;
	// ringe has no setter and an XmlTransient getter; callers change its contents in place, and
	// nothing of it is stored.
	private ObservableList<Ring> ringe = FXCollections.observableArrayList();
	private RingAusgleich ringAusgleich;
	private LocalDate minDatum;
	private LocalDate maxDatum;
	private int zoneLon;
	private char zoneLat;
	private double utmX;
	private double utmY;
	private boolean selected;
	private double gesamtlänge;
	private double horizontallänge;
	private long messlinien;
	private long hilfslinien;
	// The hull is created once per object and has no setter, so callers work on the returned
	// instance.
	private ConvexHull hülle = new ConvexHull();
	private boolean berechnet;
	private boolean lineFound;

	// Text values start as empty strings so getTitel can call isEmpty on höhle for a fresh object.
	// The constructor also sets ring balancing to KEIN and size to 0. Numbers not set here start
	// at 0 and datum at null.
	public Huf6hle() {
		setCave_id(0);
		setHöhle("");
		setName("");
		setInfo("");
		setBeschreibung("");
		ringAusgleich = RingAusgleich.KEIN;
		size = 0;
	}

	public final long getCave_id() {
		return cave_id.get();
	}

	public final void setCave_id(long value) {
		cave_id.set(value);
	}

	public LongProperty cave_idProperty() {
		return cave_id;
	}

	public final long getKataster() {
		return kataster.get();
	}

	public final void setKataster(long value) {
		kataster.set(value);
	}

	public LongProperty katasterProperty() {
		return kataster;
	}

	public final String getHöhle() {
		return höhle.get();
	}

	public final void setHöhle(String value) {
		höhle.set(value);
	}

	public StringProperty höhleProperty() {
		return höhle;
	}

	public final String getName() {
		return name.get();
	}

	public final void setName(String value) {
		name.set(value);
	}

	public StringProperty nameProperty() {
		return name;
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

	public final boolean isVerbindung() {
		return verbindung.get();
	}

	public final void setVerbindung(boolean value) {
		verbindung.set(value);
	}

	public BooleanProperty verbindungProperty() {
		return verbindung;
	}

	// Joins höhle and name with a colon: höhle "A" and name "B" give "A: B", while an empty höhle
	// gives just "B".
	public String getTitel() {
		if (!getHöhle().isEmpty())
			return this.getHöhle() + ": " + this.getName();
		else
			return this.getName();
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public double getAlt() {
		return alt;
	}

	public void setAlt(double alt) {
		this.alt = alt;
	}

	public String getBeschreibung() {
		return beschreibung;
	}

	public void setBeschreibung(String beschreibung) {
		this.beschreibung = beschreibung;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}

	public double getLx() {
		return lx;
	}

	public void setLx(double lx) {
		this.lx = lx;
	}

	// getL and setL are a second name for lx. The XmlTransient on getL keeps lx from being written
	// a second time.
	@XmlTransient
	public double getL() {
		return lx;
	}

	public void setL(double lx) {
		this.lx = lx;
	}

	public double getP() {
		return p;
	}

	public void setP(double p) {
		this.p = p;
	}

	public double getSchnitt() {
		return schnitt;
	}

	public void setSchnitt(double schnitt) {
		this.schnitt = schnitt;
	}

	public double getProfil() {
		return profil;
	}

	public void setProfil(double profil) {
		this.profil = profil;
	}

	public double getMeridiankonvergenz() {
		return meridiankonvergenz;
	}

	public void setMeridiankonvergenz(double meridiankonvergenz) {
		this.meridiankonvergenz = meridiankonvergenz;
	}

	public double getDem() {
		return dem;
	}

	public void setDem(double dem) {
		this.dem = dem;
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

	public final double getDeklination() {
		return deklination.get();
	}

	public final void setDeklination(double value) {
		deklination.set(value);
	}

	public DoubleProperty deklinationProperty() {
		return deklination;
	}

	public final double getÄnderung() {
		return änderung.get();
	}

	public final void setÄnderung(double value) {
		änderung.set(value);
	}

	public DoubleProperty änderungProperty() {
		return änderung;
	}

	@XmlTransient
	public double getLg() {
		return lg;
	}

	public void setLg(double lg) {
		this.lg = lg;
	}

	@XmlTransient
	public double getPg() {
		return pg;
	}

	public void setPg(double pg) {
		this.pg = pg;
	}

	@XmlTransient
	public double getProfilg() {
		return profilg;
	}

	public void setProfilg(double profilg) {
		this.profilg = profilg;
	}

	@XmlTransient
	public double getSchnittg() {
		return schnittg;
	}

	public void setSchnittg(double schnittg) {
		this.schnittg = schnittg;
	}

	public int getZoneLon() {
		return zoneLon;
	}

	public void setZoneLon(int zoneLon) {
		this.zoneLon = zoneLon;
	}

	public char getZoneLat() {
		return zoneLat;
	}

	public void setZoneLat(char zoneLat) {
		this.zoneLat = zoneLat;
	}

	public double getUtmX() {
		return utmX;
	}

	public void setUtmX(double utmX) {
		this.utmX = utmX;
	}

	public double getUtmY() {
		return utmY;
	}

	public void setUtmY(double utmY) {
		this.utmY = utmY;
	}

	@XmlTransient
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@XmlTransient
	public double getMinx() {
		return minx;
	}

	public void setMinx(double minx) {
		this.minx = minx;
	}

	@XmlTransient
	public double getMiny() {
		return miny;
	}

	public void setMiny(double miny) {
		this.miny = miny;
	}

	@XmlTransient
	public double getMinz() {
		return minz;
	}

	public void setMinz(double minz) {
		this.minz = minz;
	}

	@XmlTransient
	public double getMaxx() {
		return maxx;
	}

	public void setMaxx(double maxx) {
		this.maxx = maxx;
	}

	@XmlTransient
	public double getMaxy() {
		return maxy;
	}

	public void setMaxy(double maxy) {
		this.maxy = maxy;
	}

	@XmlTransient
	public double getMaxz() {
		return maxz;
	}

	public void setMaxz(double maxz) {
		this.maxz = maxz;
	}

	@XmlTransient
	public double getMinp() {
		return minp;
	}

	public void setMinp(double minp) {
		this.minp = minp;
	}

	@XmlTransient
	public double getMaxp() {
		return maxp;
	}

	public void setMaxp(double maxp) {
		this.maxp = maxp;
	}

	@XmlTransient
	public double getMinl() {
		return minl;
	}

	public void setMinl(double minl) {
		this.minl = minl;
	}

	@XmlTransient
	public double getMaxl() {
		return maxl;
	}

	public void setMaxl(double maxl) {
		this.maxl = maxl;
	}

	// A new Punkt is built on each call, so changing the returned point leaves x, y and z
	// untouched.
	public final Punkt getKoor() {
		return new Punkt(x, y, z);
	}

	// Builds a two-dimensional point with lg as its x and z as its y; the Punkt's own z is 0.
	public final Punkt getKoorL() {
		return new Punkt(lg, z);
	}

	public final Punkt getKoorP() {
		return new Punkt(pg, z);
	}

	// Like getKoor, getMin and getMax return fresh copies of the stored extents.
	public final Punkt getMin() {
		return new Punkt(minx, miny, minz);
	}

	public final Punkt getMax() {
		return new Punkt(maxx, maxy, maxz);
	}

	public RingAusgleich getRingAusgleich() {
		return ringAusgleich;
	}

	public void setRingAusgleich(RingAusgleich ringAusgleich) {
		this.ringAusgleich = ringAusgleich;
	}

	@XmlTransient
	public ObservableList<Ring> getRinge() {
		return ringe;
	}

	@XmlTransient
	public double getMaxAusgleich() {
		return maxAusgleich;
	}

	public void setMaxAusgleich(double maxAusgleich) {
		this.maxAusgleich = maxAusgleich;
	}

	@XmlTransient
	public LocalDate getMinDatum() {
		return minDatum;
	}

	public void setMinDatum(LocalDate minDatum) {
		this.minDatum = minDatum;
	}

	@XmlTransient
	public LocalDate getMaxDatum() {
		return maxDatum;
	}

	public void setMaxDatum(LocalDate maxDatum) {
		this.maxDatum = maxDatum;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@XmlTransient
	public double getGesamtlänge() {
		return gesamtlänge;
	}

	public void setGesamtlänge(double gesamtlänge) {
		this.gesamtlänge = gesamtlänge;
	}

	@XmlTransient
	public double getHorizontallänge() {
		return horizontallänge;
	}

	public void setHorizontallänge(double horizontallänge) {
		this.horizontallänge = horizontallänge;
	}

	@XmlTransient
	public long getMesslinien() {
		return messlinien;
	}

	public void setMesslinien(long messlinien) {
		this.messlinien = messlinien;
	}

	@XmlTransient
	public long getHilfslinien() {
		return hilfslinien;
	}

	public void setHilfslinien(long hilfslinien) {
		this.hilfslinien = hilfslinien;
	}

	@XmlTransient
	public ConvexHull getHülle() {
		return hülle;
	}

	@XmlTransient
	public boolean isBerechnet() {
		return berechnet;
	}

	public void setBerechnet(boolean berechnet) {
		this.berechnet = berechnet;
	}

	@XmlTransient
	public boolean isLineFound() {
		return lineFound;
	}

	public void setLineFound(boolean lineFound) {
		this.lineFound = lineFound;
	}

	public ObservableList<Zeichnung> getDrawings() {
		return drawings;
	}

	public void setDrawings(ObservableList<Zeichnung> drawings) {
		this.drawings = drawings;
	}
	
	public ObservableList<Zeichnung> getDrawing_plan() {
		return drawing_plan;
	}

	public void setDrawing_plan(ObservableList<Zeichnung> drawing_plan) {
		this.drawing_plan = drawing_plan;
	}

	public ObservableList<Zeichnung> getDrawing_section() {
		return drawing_section;
	}

	public void setDrawing_section(ObservableList<Zeichnung> drawing_section) {
		this.drawing_section = drawing_section;
	}

	public ObservableList<Zeichnung> getDrawing_profile() {
		return drawing_profile;
	}

	public void setDrawing_profile(ObservableList<Zeichnung> drawing_profile) {
		this.drawing_profile = drawing_profile;
	}

	@XmlTransient
	public final boolean isZeichnung() {
		return zeichnung.get();
	}

	public final void setZeichnung(boolean value) {
		zeichnung.set(value);
	}

	// Sets the flag true when at least one of the plan, section or profile lists has an element.
	// The general drawings list is not consulted.
	public final void setZeichnung() {
		zeichnung.setValue((!drawing_plan.isEmpty() || !drawing_section.isEmpty() || !drawing_profile.isEmpty()));
	}

	public BooleanProperty zeichnungProperty() {
		return zeichnung;
	}

	// Stores the looked-up height in dem. dem becomes 0 when the lookup is skipped or fails.
	public void getElevationService() {
		dem = getElevationService(lat, lon);
	}

	// Asks the elevation service for the given point and returns its height rounded to two
	// decimals. It returns 0 when the query is skipped or an IOException occurs.
	public double getElevationService(double lat, double lon) {
		double g = 0;
		URL url = null;
		BufferedReader br = null;
		String s;
		int pos;

		// A coordinate of exactly 0 counts as unset, so the service is not contacted and 0 is
		// returned.
		if (lat == 0 || lon == 0)
			return g;

		try {
			// %f uses the default locale and six decimals. A locale with a decimal comma gives
			// "47,500000", which the replace turns into "47.500000" for the query string.
			String sLat = String.format("%f", lat).replace(",", ".");
			String sLon = String.format("%f", lon).replace(",", ".");

			// The base address comes from the elevationService preference, with the built-in
			// address as fallback. The point is appended as "lat,lon".
			url = new URL(prefs.get("elevationService", "https://maps.googleapis.com/maps/api/elevation/json") + "?locations=" + sLat + "," + sLon
					+ "&key=YOUR_API_KEY");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			// Each read waits at most 2000 ms.
			con.setReadTimeout(2000);
			con.connect();
			br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			// Every line containing "elevation" overwrites g, so the last such line decides the
			// result.
			while ((s = br.readLine()) != null) {
				pos = s.indexOf("elevation");
				if (pos >= 0) {
					// The number is taken to start 13 characters after the key and to end at the
					// line's first comma. For a line "elevation" : 1234.5678, the cut gives
					// 1234.5678, and round(123456.78) / 100 gives 1234.57. The cast to double
					// keeps the division from being integer division on the long.
					g = (double) Math.round(100 * Double.parseDouble(s.substring(pos + 13, s.indexOf(",")))) / 100;
				}
			}
		} catch (IOException e) {
		} finally {
			// The close runs in finally, so the reader is closed whether reading ended normally or
			// with an IOException.
			if (br != null) {
				try {
					br.close();
				} catch (IOException ex) {
				}
			}
		}

		return g;
	}

	// Sets deklination and the change value änderung from the declination service, using lat, lon,
	// alt and datum. Both stay 0 when the inputs are incomplete or the request fails.
	public void getDeclinationService() {
		URL url = null;
		BufferedReader br = null;
		String s;
		int pos;
		int count = 0;

		deklination.set(0);
		änderung.set(0);
		// Unlike the elevation query, this one also needs a date.
		if (lat == 0 || lon == 0 || getDatum() == null)
			return;

		try {
			String sLat = String.format("%f", lat).replace(",", ".");
			String sLon = String.format("%f", lon).replace(",", ".");
			// Altitude is divided by 1000 before it is sent, e.g. 1250 becomes "1.250000".
			String sAlt = String.format("%f", alt / 1000).replace(",", ".");
			// The date is sent as year-month-day, e.g. 2020-03-07.
			DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
			String sDatum = dateFormat.format(datum.get());

			url = new URL(
					prefs.get("declinationService", "http://geomag.bgs.ac.uk/web_service/GMModels/igrf/13/") + "?latitude=" + sLat + "&longitude=" + sLon
							+ "&altitude=" + sAlt + "&date=" + sDatum + "&format=json");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setReadTimeout(2000);
			con.connect();
			br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			// count records how many "declination" lines have been handled. The first fills
			// deklination, the second fills änderung, and any later ones are ignored. In both
			// cases the value is read from the second line after the key.
			while ((s = br.readLine()) != null) {
				pos = s.indexOf("declination");
				if (pos >= 0 && count == 0) {
					s = br.readLine();
					s = br.readLine();
					pos = s.indexOf("value");
					if (pos >= 0) {
						// The value is taken from 8 characters after "value" to the end of the
						// line, then rounded to two decimals.
						deklination.set((double) Math.round(100 * Double.parseDouble(s.substring(pos + 8))) / 100);
					}
					count++;
				} else if (pos >= 0 && count == 1) {
					s = br.readLine();
					s = br.readLine();
					pos = s.indexOf("value");
					if (pos >= 0) {
						// The second value is divided by 60 before rounding: 6.5 gives round(100 ×
						// 6.5 / 60) = round(10.83) = 11, which is stored as 0.11.
						änderung.set((double) Math.round(100 * Double.parseDouble(s.substring(pos + 8)) / 60) / 100);
					}
					count++;
				}
			}
		} catch (IOException e) {
			// Unlike getElevationService, a failed request here prints its stack trace. The two
			// properties keep the 0 set above.
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ex) {
				}
			}
		}
	}

}
