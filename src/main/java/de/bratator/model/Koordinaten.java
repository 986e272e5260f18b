package de.bratator.model;

/**
 * Umrechnung zwischen WGS84 (Breite, Länge) und UTM (Zone, Rechtswert, Hochwert) mit der
 * Krüger-Reihe der transversalen Mercatorprojektion, dazu die Meridiankonvergenz und die Höhe.
 * 
 * Die Meridiankonvergenz ist der Winkel von geographisch Nord nach Gitternord im Uhrzeigersinn,
 * in Grad. Östlich des Mittelmeridians ist sie auf der Nordhalbkugel positiv, westlich negativ.
 *
 */
public class Koordinaten {

	// WGS84
	private static final double A = 6378137.0;
	private static final double F = 1 / 298.257223563;
	private static final double EXZENTRIZITÄT = Math.sqrt(F * (2 - F));
	private static final double K0 = 0.9996;
	private static final double FALSE_EASTING = 500000.0;
	private static final double FALSE_NORTHING = 10000000.0;
	private static final String BÄNDER = "CDEFGHJKLMNPQRSTUVWX"; //$NON-NLS-1$

	// Krüger-Reihe bis n³
	private static final double N = F / (2 - F);
	private static final double RADIUS = A / (1 + N) * (1 + N * N / 4 + N * N * N * N / 64);
	private static final double[] ALPHA = { N / 2 - 2 * N * N / 3 + 5 * N * N * N / 16,
			13 * N * N / 48 - 3 * N * N * N / 5, 61 * N * N * N / 240 };
	private static final double[] BETA = { N / 2 - 2 * N * N / 3 + 37 * N * N * N / 96,
			N * N / 48 + N * N * N / 15, 17 * N * N * N / 480 };

	private double lat;
	private double lon;
	private double alt;
	private double x;
	private double y;
	private int zoneLon;
	private char zoneLat;
	private double meridiankonvergenz;
	/**
	 * true, wenn die Zone im Konstruktor festgelegt wurde; sonst folgt sie der Länge in setWGS
	 * und setGEO.
	 */
	private final boolean zoneFest;

	/**
	 * Koordinaten, deren UTM-Zone sich aus der Länge und Breite ergibt
	 */
	public Koordinaten() {
		zoneFest = false;
	}

	/**
	 * Koordinaten in einer festen UTM-Zone
	 * 
	 * @param zoneLon Zonennummer 1..60
	 * @param zoneLat Breitenband 'C'..'X'; ab 'N' Nordhalbkugel
	 */
	public Koordinaten(int zoneLon, char zoneLat) {
		this.zoneLon = zoneLon;
		this.zoneLat = zoneLat;
		zoneFest = true;
	}

	/**
	 * Setzt Breite und Länge und berechnet Rechts-, Hochwert und Meridiankonvergenz.
	 * 
	 * @param lat Breite in Grad
	 * @param lon Länge in Grad
	 */
	public void setWGS(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
		if (!zoneFest) {
			setZone(lat, lon);
		}
		double[] utm = toUTM(lat, lon);
		x = utm[0];
		y = utm[1];
		meridiankonvergenz = utm[2];
	}

	/**
	 * Setzt Rechts- und Hochwert in der aktuellen Zone und berechnet Breite, Länge und
	 * Meridiankonvergenz.
	 * 
	 * @param x Rechtswert (m)
	 * @param y Hochwert (m)
	 */
	public void setUTM(double x, double y) {
		this.x = x;
		this.y = y;
		double[] wgs = toWGS(x, y);
		lat = wgs[0];
		lon = wgs[1];
		meridiankonvergenz = toUTM(lat, lon)[2];
	}

	/**
	 * Berechnet Breite und Länge eines Punkts, der lokal um (dx, dy) Meter vom Ursprung einer
	 * Höhle (lat0, lon0) entfernt liegt. Ohne Gitternord zeigt die lokale y-Achse nach
	 * geographisch Nord und wird um die Meridiankonvergenz am Ursprung auf das UTM-Gitter gedreht
	 * (wie CaveDataTableController.getLocation).
	 * 
	 * @param lat0 Breite des Ursprungs in Grad
	 * @param lon0 Länge des Ursprungs in Grad
	 * @param dx lokaler Abstand nach Osten (m)
	 * @param dy lokaler Abstand nach Norden (m)
	 * @param gitterNord true, wenn die lokalen Achsen die UTM-Achsen sind
	 */
	public void setGEO(double lat0, double lon0, double dx, double dy, boolean gitterNord) {
		if (!zoneFest) {
			setZone(lat0, lon0);
		}
		double[] utm = toUTM(lat0, lon0);
		if (gitterNord) {
			setUTM(utm[0] + dx, utm[1] + dy);
		} else {
			double sinKonv = Math.sin(Math.toRadians(utm[2]));
			double cosKonv = Math.cos(Math.toRadians(utm[2]));
			setUTM(utm[0] + cosKonv * dx - sinKonv * dy, utm[1] + sinKonv * dx + cosKonv * dy);
		}
	}

	/**
	 * Zone nach Länge (6°-Streifen mit den Ausnahmen Norwegen und Spitzbergen) und Breitenband
	 * (8°, X bis 84°)
	 */
	private void setZone(double lat, double lon) {
		zoneLon = (int) Math.floor((lon + 180) / 6) % 60 + 1;
		if (lat >= 56 && lat < 64 && lon >= 3 && lon < 12) {
			zoneLon = 32;
		} else if (lat >= 72 && lon >= 0 && lon < 42) {
			zoneLon = lon < 9 ? 31 : lon < 21 ? 33 : lon < 33 ? 35 : 37;
		}
		int band = (int) Math.floor((lat + 80) / 8);
		zoneLat = BÄNDER.charAt(Math.max(0, Math.min(BÄNDER.length() - 1, band)));
	}

	private double getMittelmeridian() {
		return Math.toRadians(zoneLon * 6 - 183);
	}

	/**
	 * @return Rechtswert, Hochwert (m) und Meridiankonvergenz (Grad) in der aktuellen Zone
	 */
	private double[] toUTM(double lat, double lon) {
		double phi = Math.toRadians(lat);
		double lambda = Math.toRadians(lon) - getMittelmeridian();
		// tan der konformen Breite
		double t = Math.sinh(atanh(Math.sin(phi)) - EXZENTRIZITÄT * atanh(EXZENTRIZITÄT * Math.sin(phi)));
		double xi = Math.atan2(t, Math.cos(lambda));
		double eta = atanh(Math.sin(lambda) / Math.sqrt(1 + t * t));
		double e = eta;
		double n = xi;
		double sigma = 1;
		double tau = 0;
		for (int j = 1; j <= 3; j++) {
			double a = ALPHA[j - 1];
			e += a * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
			n += a * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
			sigma += 2 * j * a * Math.cos(2 * j * xi) * Math.cosh(2 * j * eta);
			tau += 2 * j * a * Math.sin(2 * j * xi) * Math.sinh(2 * j * eta);
		}
		double wurzel = Math.sqrt(1 + t * t);
		double konvergenz = Math.atan2(tau * wurzel + sigma * t * Math.tan(lambda), sigma * wurzel - tau * t * Math.tan(lambda));
		return new double[] { FALSE_EASTING + K0 * RADIUS * e, (isNord() ? 0 : FALSE_NORTHING) + K0 * RADIUS * n,
				Math.toDegrees(konvergenz) };
	}

	/**
	 * @return Breite und Länge (Grad) zu Rechts- und Hochwert in der aktuellen Zone
	 */
	private double[] toWGS(double x, double y) {
		double xi = (y - (isNord() ? 0 : FALSE_NORTHING)) / (K0 * RADIUS);
		double eta = (x - FALSE_EASTING) / (K0 * RADIUS);
		double xi1 = xi;
		double eta1 = eta;
		for (int j = 1; j <= 3; j++) {
			xi1 -= BETA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
			eta1 -= BETA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
		}
		double chi = Math.asin(Math.sin(xi1) / Math.cosh(eta1));
		// Breite aus der konformen Breite chi, iteriert bis zur Rechengenauigkeit
		double phi = chi;
		for (int i = 0; i < 10; i++) {
			double esin = EXZENTRIZITÄT * Math.sin(phi);
			phi = 2 * Math.atan(Math.pow((1 + esin) / (1 - esin), EXZENTRIZITÄT / 2) * Math.tan(Math.PI / 4 + chi / 2)) - Math.PI / 2;
		}
		double lambda = getMittelmeridian() + Math.atan2(Math.sinh(eta1), Math.cos(xi1));
		return new double[] { Math.toDegrees(phi), Math.toDegrees(lambda) };
	}

	private boolean isNord() {
		return zoneLat >= 'N';
	}

	private static double atanh(double x) {
		return 0.5 * Math.log((1 + x) / (1 - x));
	}

	/**
	 * @return Breite in Grad (WGS84)
	 */
	public double getLat() {
		return lat;
	}

	/**
	 * @return Länge in Grad (WGS84)
	 */
	public double getLon() {
		return lon;
	}

	/**
	 * @return Höhe (m)
	 */
	public double getAlt() {
		return alt;
	}

	public void setAlt(double alt) {
		this.alt = alt;
	}

	/**
	 * @return UTM-Rechtswert (m)
	 */
	public double getX() {
		return x;
	}

	/**
	 * @return UTM-Hochwert (m)
	 */
	public double getY() {
		return y;
	}

	/**
	 * @return UTM-Zonennummer 1..60
	 */
	public int getZoneLon() {
		return zoneLon;
	}

	/**
	 * @return UTM-Breitenband 'C'..'X'
	 */
	public char getZoneLat() {
		return zoneLat;
	}

	/**
	 * @return Meridiankonvergenz in Grad, positiv wenn Gitternord östlich von geographisch Nord
	 *         liegt
	 */
	public double getMeridiankonvergenz() {
		return meridiankonvergenz;
	}

}
