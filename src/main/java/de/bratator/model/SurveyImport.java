package de.bratator.model;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Liest die Vermessungsdaten anderer Programme als Messlinien für die Zwischenablage
 * (DataModel.importSurvey): Compass, PocketTopo und SexyTopo (*.txt), Qave (*.cave), Therion
 * (*.th), TopoDroid (*.csv), Toporobot (*.text), VisualTopo/CaveSurvey (*.tro) und Walls (*.srv).
 * <p>
 * Gelesen wird der übliche Fall: Stationen, Länge, Azimut, Neigung und, wo das Format sie hat,
 * Links/Rechts/Oben/Unten und Hilfslinien. Die Werte bleiben in der Einheit der Datei; Grad-Daten
 * bekommen das Gerät setup.getPocketTopoGerät360(), Gon-Daten setup.getPocketTopoGerät400().
 * Ein Stationsname "Gang.Punkt" wie "1.5" wird Gang 1, Punkt "5"; jeder andere Name wird Gang 0
 * mit dem Namen als Punkt. Hat die Datei keine Referenzlinie, wird die erste Station eine.
 */
class SurveyImport {

	private static final double FUSS = 0.3048;
	private static final Pattern GANG_PUNKT = Pattern.compile("(\\d{1,9})\\.(.+)"); //$NON-NLS-1$
	private static final Pattern POCKETTOPO = Pattern.compile("(?m)^\\s*(TRIP|DATA|DECLINATION)\\b"); //$NON-NLS-1$
	private static final Pattern WALLS_LRUD = Pattern.compile("[<*]([^>*]*)[>*]"); //$NON-NLS-1$

	private final long gerät360;
	private final long gerät400;
	private final long farbe;
	private final List<Linie> linien = new ArrayList<>();

	// Zustand beim Lesen: Winkel in Gon, Richtung des Längsschnitts
	private boolean gon;
	private double richtung = 1;

	SurveyImport(Setup setup) {
		gerät360 = setup.getPocketTopoGerät360();
		gerät400 = setup.getPocketTopoGerät400();
		farbe = setup.getPocketTopoFarbe();
	}

	/**
	 * Liest die Datei; das Format folgt aus der Endung, bei *.txt aus dem Inhalt.
	 * 
	 * @param file die Datei
	 * @return die Messlinien mit den ids 0..n-1, ohne Höhle
	 * @throws IOException wenn die Datei nicht gelesen werden kann
	 */
	List<Linie> lesen(File file) throws IOException {
		String name = file.getName().toLowerCase();
		boolean latin = name.endsWith(".tro") || name.endsWith(".text") || name.endsWith(".txt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		List<String> zeilen = zeilen(file, latin ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);

		if (name.endsWith(".th")) { //$NON-NLS-1$
			therion(zeilen);
		} else if (name.endsWith(".text")) { //$NON-NLS-1$
			toporobot(zeilen);
		} else if (name.endsWith(".tro")) { //$NON-NLS-1$
			visualTopo(zeilen);
		} else if (name.endsWith(".srv")) { //$NON-NLS-1$
			walls(zeilen);
		} else if (name.endsWith(".csv") || name.endsWith(".cave")) { //$NON-NLS-1$ //$NON-NLS-2$
			// TopoDroid und Qave: eine Messung je Zeile mit Trennzeichen
			spalten(zeilen);
		} else {
			// *.txt: Compass, PocketTopo oder SexyTopo
			String text = String.join("\n", zeilen).toUpperCase(); //$NON-NLS-1$
			if (text.contains("SURVEY NAME:")) { //$NON-NLS-1$
				compass(zeilen);
			} else if (POCKETTOPO.matcher(text).find()) {
				pocketTopo(zeilen);
			} else {
				spalten(zeilen);
			}
		}

		referenzlinie();
		for (int i = 0; i < linien.size(); i++) {
			linien.get(i).setId(i);
		}
		return linien;
	}

	private static List<String> zeilen(File file, Charset charset) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), charset);
		if (text.startsWith("\uFEFF")) //$NON-NLS-1$
			text = text.substring(1);
		List<String> zeilen = new ArrayList<>();
		for (String zeile : text.split("\r\n|\r|\n", -1)) { //$NON-NLS-1$
			zeilen.add(zeile);
		}
		return zeilen;
	}

	// -------- Formate --------

	/**
	 * Compass (*.dat als *.txt): Kopf mit "SURVEY NAME:" und "FORMAT:", Spaltenkopf "FROM TO ...",
	 * Messungen in Fuß und Grad (nach FORMAT auch Meter und Gon), Umfang in der Reihenfolge von
	 * FORMAT (sonst L U D R); ein Seitenvorschub beendet die Messungen.
	 */
	private void compass(List<String> zeilen) {
		boolean daten = false;
		double einheit = FUSS;
		String lrud = "LUDR"; //$NON-NLS-1$
		String messung = "LAD"; //$NON-NLS-1$
		for (String zeile : zeilen) {
			if (zeile.contains("\f")) { //$NON-NLS-1$
				daten = false;
				zeile = zeile.substring(zeile.lastIndexOf('\f') + 1);
			}
			String z = zeile.trim();
			String gross = z.toUpperCase();
			if (gross.startsWith("SURVEY NAME:")) { //$NON-NLS-1$
				daten = false;
				einheit = FUSS;
				gon = false;
				lrud = "LUDR"; //$NON-NLS-1$
				messung = "LAD"; //$NON-NLS-1$
			} else if (gross.contains("FORMAT:")) { //$NON-NLS-1$
				String format = gross.substring(gross.indexOf("FORMAT:") + 7).trim().split("\\s+")[0]; //$NON-NLS-1$ //$NON-NLS-2$
				if (format.length() >= 4) {
					gon = format.charAt(0) == 'R';
					einheit = format.charAt(1) == 'M' ? 1 : FUSS;
				}
				if (format.length() >= 8)
					lrud = format.substring(4, 8);
				if (format.length() >= 11)
					messung = format.substring(8, 11);
			} else if (gross.startsWith("FROM")) { //$NON-NLS-1$
				daten = true;
			} else if (daten && !z.isEmpty()) {
				String[] t = z.split("\\s+"); //$NON-NLS-1$
				if (t.length < 5 || !isZahl(t[2]) || !isZahl(t[3]) || !isZahl(t[4]))
					continue;
				double[] werte = new double[3];
				for (int i = 0; i < 3; i++) {
					werte[i] = zahl(t[2 + i]);
				}
				double länge = werte[Math.max(0, messung.indexOf('L'))] * einheit;
				double azimut = werte[Math.max(0, messung.indexOf('A'))];
				double neigung = werte[Math.max(0, messung.indexOf('D'))];
				double[] umfang = new double[4];
				String reihenfolge = "LRUD"; //$NON-NLS-1$
				for (int i = 0; i < 4 && 5 + i < t.length && isZahl(t[5 + i]); i++) {
					int k = reihenfolge.indexOf(lrud.charAt(i));
					double wert = zahl(t[5 + i]);
					// negative Werte (-9.9, -999) sind fehlende Maße
					if (k >= 0 && wert > 0)
						umfang[k] = wert * einheit;
				}
				linie(t[0], t[1], länge, azimut, neigung, umfang);
			}
		}
	}

	/**
	 * PocketTopo (Textexport): TRIP, DATE, DECLINATION, DATA, dann je Zeile "von nach Azimut
	 * Neigung Länge" oder ohne Ziel eine Hilfslinie; PLAN und ELEVATION (die Skizzen) beenden die
	 * Messungen.
	 */
	private void pocketTopo(List<String> zeilen) {
		for (String zeile : zeilen) {
			String z = zeile.trim();
			String gross = z.toUpperCase();
			if (gross.contains("GRAD")) //$NON-NLS-1$
				gon = true;
			if (gross.equals("PLAN") || gross.equals("ELEVATION")) //$NON-NLS-1$ //$NON-NLS-2$
				break;
			List<String> t = new ArrayList<>();
			for (String s : z.split("\\s+")) { //$NON-NLS-1$
				// Marken für die Richtung im Längsschnitt und die Tour ([1]) übergehen
				if (!s.isEmpty() && !s.equals("<") && !s.equals(">") && !s.startsWith("[")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					t.add(s);
			}
			int n = t.size();
			if ((n != 4 && n != 5) || !isZahl(t.get(n - 1)) || !isZahl(t.get(n - 2)) || !isZahl(t.get(n - 3)))
				continue;
			linie(t.get(0), n == 5 ? t.get(1) : "", zahl(t.get(n - 1)), zahl(t.get(n - 3)), zahl(t.get(n - 2)), null); //$NON-NLS-1$
		}
	}

	/**
	 * Therion (*.th): die Messungen der centreline-Blöcke im Stil "data normal" mit ihrer
	 * Spaltenfolge (from, to, length/tape, compass/bearing, clino/gradient, left, right, up, down),
	 * dazu "units" (feet, grads) und "extend left/right"; "." und "-" als Ziel sind Hilfslinien.
	 */
	private void therion(List<String> zeilen) {
		boolean centreline = false;
		int[] spalte = null;
		double einheit = 1;
		for (String zeile : zeilen) {
			int kommentar = zeile.indexOf('#');
			String z = (kommentar >= 0 ? zeile.substring(0, kommentar) : zeile).trim();
			if (z.isEmpty())
				continue;
			String[] t = z.split("\\s+"); //$NON-NLS-1$
			String befehl = t[0].toLowerCase();
			if (befehl.equals("centreline") || befehl.equals("centerline")) { //$NON-NLS-1$ //$NON-NLS-2$
				centreline = true;
				// ohne "data" gilt "data normal from to length compass clino"
				spalte = new int[] { 0, 1, 2, 3, 4, -1, -1, -1, -1 };
			} else if (befehl.equals("endcentreline") || befehl.equals("endcenterline")) { //$NON-NLS-1$ //$NON-NLS-2$
				centreline = false;
			} else if (!centreline) {
				continue;
			} else if (befehl.equals("data")) { //$NON-NLS-1$
				spalte = null;
				if (t.length > 2 && t[1].equalsIgnoreCase("normal")) { //$NON-NLS-1$
					String[] namen = new String[t.length - 2];
					System.arraycopy(t, 2, namen, 0, namen.length);
					spalte = spalten(namen);
				}
			} else if (befehl.equals("units")) { //$NON-NLS-1$
				String einheitName = t[t.length - 1].toLowerCase();
				for (int i = 1; i < t.length - 1; i++) {
					String grösse = t[i].toLowerCase();
					if (grösse.equals("length") || grösse.equals("tape")) //$NON-NLS-1$ //$NON-NLS-2$
						einheit = einheitName.startsWith("f") ? FUSS : 1; //$NON-NLS-1$
					if (grösse.equals("compass") || grösse.equals("bearing")) //$NON-NLS-1$ //$NON-NLS-2$
						gon = einheitName.startsWith("grad") || einheitName.startsWith("gon"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else if (befehl.equals("extend")) { //$NON-NLS-1$
				if (t.length > 1 && t[1].equalsIgnoreCase("left")) //$NON-NLS-1$
					richtung = -1;
				else if (t.length > 1 && t[1].equalsIgnoreCase("right")) //$NON-NLS-1$
					richtung = 1;
			} else if (spalte != null) {
				messung(t, spalte, einheit);
			}
		}
	}

	/**
	 * Toporobot (*.text): Kopfzeilen mit negativer erster Zahl ("-1": Code mit den Einheiten
	 * 360/400), Serienkopf "Serie -1 . . . SerieVon PunktVon ...", dann je Punkt "Serie Punkt Code
	 * Tour ... Länge Azimut Neigung L R U D". Punkt 0 einer Serie ist ihre Anfangsstation.
	 */
	private void toporobot(List<String> zeilen) {
		Map<Long, Boolean> codes = new HashMap<>();
		Map<Long, String[]> anfang = new HashMap<>();
		for (String zeile : zeilen) {
			String[] t = zeile.trim().split("\\s+"); //$NON-NLS-1$
			if (t.length < 5 || !isGanzzahl(t[0]) || !isGanzzahl(t[1]))
				continue;
			long serie = Long.parseLong(t[0]);
			long punkt = Long.parseLong(t[1]);
			if (serie == -1) {
				if (t.length > 5 && isZahl(t[5]))
					codes.put(punkt, zahl(t[5]) == 400);
			} else if (serie < 0) {
				continue;
			} else if (punkt == -1) {
				if (t.length > 6 && isGanzzahl(t[5]) && isGanzzahl(t[6]))
					anfang.put(serie, new String[] { t[5], t[6] });
			} else if (t.length >= 11 && isZahl(t[t.length - 7])) {
				int n = t.length;
				gon = isGanzzahl(t[2]) && codes.getOrDefault(Long.parseLong(t[2]), false);
				String[] von = punkt == 1 ? anfang.getOrDefault(serie, new String[] { t[0], "0" }) //$NON-NLS-1$
						: new String[] { t[0], String.valueOf(punkt - 1) };
				if (punkt == 0) {
					// nur die Anfangsstation der Höhle ist eine eigene Linie (Referenzlinie)
					if (!anfang.containsKey(serie) || (anfang.get(serie)[0].equals(t[0]) && anfang.get(serie)[1].equals("0"))) //$NON-NLS-1$
						von = new String[] { t[0], "0" }; //$NON-NLS-1$
					else
						continue;
				}
				Linie linie = linie("", "", zahl(t[n - 7]), zahl(t[n - 6]), zahl(t[n - 5]), //$NON-NLS-1$ //$NON-NLS-2$
						new double[] { zahl(t[n - 4]), zahl(t[n - 3]), zahl(t[n - 2]), zahl(t[n - 1]) });
				linie.setRefGang(Long.parseLong(von[0]));
				linie.setRefPunkt(von[1]);
				linie.setGang(serie);
				linie.setPunkt(String.valueOf(punkt));
			}
		}
	}

	/**
	 * VisualTopo (*.tro): "Param" setzt die Einheiten (Deg/Degd oder Gra) für die folgenden
	 * Zeilen "von nach Länge Azimut Neigung L R U D ..."; "*" als Ziel ist eine Hilfslinie, "*" als
	 * Maß fehlt.
	 */
	private void visualTopo(List<String> zeilen) {
		boolean daten = false;
		for (String zeile : zeilen) {
			int kommentar = zeile.indexOf(';');
			String z = (kommentar >= 0 ? zeile.substring(0, kommentar) : zeile).trim();
			if (z.isEmpty())
				continue;
			String[] t = z.split("\\s+"); //$NON-NLS-1$
			if (t[0].equalsIgnoreCase("Param")) { //$NON-NLS-1$
				daten = true;
				gon = t.length > 2 && t[2].toLowerCase().startsWith("gra"); //$NON-NLS-1$
			} else if (daten && t.length >= 5 && isZahl(t[2]) && isZahl(t[3]) && isZahl(t[4])) {
				double[] umfang = new double[4];
				for (int i = 0; i < 4 && 5 + i < t.length; i++) {
					if (isZahl(t[5 + i]))
						umfang[i] = zahl(t[5 + i]);
				}
				linie(t[0], t[1].equals("*") ? "" : t[1], zahl(t[2]), zahl(t[3]), zahl(t[4]), umfang); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Walls (*.srv): "von nach Länge Azimut Neigung" mit Umfang in &lt;L,R,U,D&gt; oder *L,R,U,D*,
	 * Kommentare nach ";" und in "#[ ... #]", "#units" (feet, a=grads, order=...); Rückmessungen
	 * nach "/" und Einheitenzeichen hinter Zahlen werden übergangen; "-" als Ziel ist eine
	 * Hilfslinie.
	 */
	private void walls(List<String> zeilen) {
		boolean block = false;
		double einheit = 1;
		String reihenfolge = "DAV"; //$NON-NLS-1$
		for (String zeile : zeilen) {
			int kommentar = zeile.indexOf(';');
			String z = (kommentar >= 0 ? zeile.substring(0, kommentar) : zeile).trim();
			String klein = z.toLowerCase();
			if (klein.startsWith("#[")) { //$NON-NLS-1$
				block = true;
			} else if (klein.startsWith("#]")) { //$NON-NLS-1$
				block = false;
			} else if (block || z.isEmpty()) {
				continue;
			} else if (klein.startsWith("#u")) { //$NON-NLS-1$
				for (String option : klein.split("\\s+")) { //$NON-NLS-1$
					if (option.equals("feet") || option.equals("f")) //$NON-NLS-1$ //$NON-NLS-2$
						einheit = FUSS;
					else if (option.equals("meters") || option.equals("m")) //$NON-NLS-1$ //$NON-NLS-2$
						einheit = 1;
					else if (option.startsWith("a=")) //$NON-NLS-1$
						gon = option.startsWith("a=g"); //$NON-NLS-1$
					else if (option.startsWith("order=") && option.length() >= 9) //$NON-NLS-1$
						reihenfolge = option.substring(6).toUpperCase();
				}
			} else if (!z.startsWith("#")) { //$NON-NLS-1$
				double[] umfang = new double[4];
				Matcher matcher = WALLS_LRUD.matcher(z);
				if (matcher.find()) {
					String[] maße = matcher.group(1).split("[,\\s]+"); //$NON-NLS-1$
					for (int i = 0; i < 4 && i < maße.length; i++) {
						if (isZahl(wallsZahl(maße[i])))
							umfang[i] = zahl(wallsZahl(maße[i])) * einheit;
					}
					z = z.substring(0, matcher.start()).trim();
				}
				String[] t = z.split("\\s+"); //$NON-NLS-1$
				if (t.length < 4)
					continue;
				double[] werte = new double[3];
				boolean zahlen = true;
				for (int i = 0; i < 3; i++) {
					String wert = 2 + i < t.length ? wallsZahl(t[2 + i]) : "0"; //$NON-NLS-1$
					zahlen &= isZahl(wert);
					werte[i] = zahlen ? zahl(wert) : 0;
				}
				if (!zahlen)
					continue;
				linie(t[0], t[1].equals("-") ? "" : t[1], werte[Math.max(0, reihenfolge.indexOf('D'))] * einheit, //$NON-NLS-1$ //$NON-NLS-2$
						werte[Math.max(0, reihenfolge.indexOf('A'))], werte[Math.max(0, reihenfolge.indexOf('V'))], umfang);
			}
		}
	}

	// Vorwärtswert ohne Rückmessung und ohne Einheitenzeichen: "123/303" -> "123", "16f" -> "16"
	private static String wallsZahl(String wert) {
		int rück = wert.indexOf('/');
		if (rück >= 0)
			wert = wert.substring(0, rück);
		return wert.replaceAll("[a-zA-Z]+$", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Eine Messung je Zeile, getrennt durch Tabulator oder ";", sonst "," oder Leerraum (TopoDroid
	 * *.csv, Qave *.cave, SexyTopo *.txt). Eine Kopfzeile mit "from" legt die Spalten fest (sonst
	 * von, nach, Länge, Azimut, Neigung); Kommentare beginnen mit "#" oder ";", eine Zeile mit
	 * "units" nennt feet oder grads. Ein "@..." am Stationsnamen fällt weg; "-", "." oder leer als
	 * Ziel ist eine Hilfslinie.
	 */
	private void spalten(List<String> zeilen) {
		int[] spalte = { 0, 1, 2, 3, 4, -1, -1, -1, -1 };
		double einheit = 1;
		for (String zeile : zeilen) {
			String z = zeile.trim();
			if (z.isEmpty())
				continue;
			String klein = z.toLowerCase();
			boolean kommentar = z.startsWith("#") || z.startsWith(";"); //$NON-NLS-1$ //$NON-NLS-2$
			if (klein.contains("units")) { //$NON-NLS-1$
				einheit = klein.contains("feet") ? FUSS : 1; //$NON-NLS-1$
				gon = klein.contains("grad"); //$NON-NLS-1$
			}
			String[] t;
			if (kommentar)
				t = z.substring(1).trim().split("[\\s,;]+"); //$NON-NLS-1$
			else if (z.contains("\t") || z.contains(";")) //$NON-NLS-1$ //$NON-NLS-2$
				t = z.split("\\s*[\\t;]\\s*", -1); //$NON-NLS-1$
			else if (z.contains(",")) //$NON-NLS-1$
				t = z.split("\\s*,\\s*", -1); //$NON-NLS-1$
			else
				t = z.split("\\s+"); //$NON-NLS-1$
			boolean kopf = false;
			for (String s : t) {
				kopf |= s.equalsIgnoreCase("from"); //$NON-NLS-1$
			}
			if (kopf && spalten(t) != null) {
				spalte = spalten(t);
			} else if (!kommentar) {
				for (int i = 0; i < t.length; i++) {
					t[i] = t[i].split("@")[0].trim(); //$NON-NLS-1$
				}
				messung(t, spalte, einheit);
			}
		}
	}

	// Spaltennummern zu den Namen einer Kopfzeile: von, nach, Länge, Azimut, Neigung, L, R, U, D;
	// null, wenn eine der ersten fünf fehlt
	private static int[] spalten(String[] namen) {
		int[] spalte = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		String[][] wörter = { { "from" }, { "to" }, { "length", "tape", "distance", "dist" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				{ "compass", "bearing", "azimuth", "azimut" }, { "clino", "gradient", "inclination", "dip" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
				{ "left" }, { "right" }, { "up" }, { "down" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (int i = 0; i < namen.length; i++) {
			String name = namen[i].trim().toLowerCase();
			for (int k = 0; k < wörter.length; k++) {
				for (String wort : wörter[k]) {
					if (name.equals(wort) && spalte[k] < 0)
						spalte[k] = i;
				}
			}
		}
		for (int k = 0; k < 5; k++) {
			if (spalte[k] < 0)
				return null;
		}
		return spalte;
	}

	// eine Messung nach den Spalten; Zeilen ohne Zahlen (Köpfe, Texte) werden übergangen
	private void messung(String[] t, int[] spalte, double einheit) {
		if (spalte[0] >= t.length || t[spalte[0]].isEmpty() || t[spalte[0]].equals("-")) //$NON-NLS-1$
			return;
		for (int k = 0; k < 5; k++) {
			if (spalte[k] < 0 || spalte[k] >= t.length || (k >= 2 && !isZahl(t[spalte[k]])))
				return;
		}
		double[] umfang = new double[4];
		for (int k = 0; k < 4; k++) {
			int i = spalte[5 + k];
			if (i >= 0 && i < t.length && isZahl(t[i]))
				umfang[k] = zahl(t[i]) * einheit;
		}
		String nach = t[spalte[1]];
		if (nach.equals("-") || nach.equals(".")) //$NON-NLS-1$ //$NON-NLS-2$
			nach = ""; //$NON-NLS-1$
		linie(t[spalte[0]], nach, zahl(t[spalte[2]]) * einheit, zahl(t[spalte[3]]), zahl(t[spalte[4]]), umfang);
	}

	// -------- Messlinien --------

	/**
	 * Neue Messlinie von der Station von zur Station nach (leer: Hilfslinie an von)
	 * 
	 * @param umfang Links, Rechts, Oben, Unten oder null
	 */
	private Linie linie(String von, String nach, double länge, double azimut, double neigung, double[] umfang) {
		Linie linie = new Linie();
		station(linie, von, true);
		if (nach.isEmpty()) {
			linie.setGang(linie.getRefGang());
		} else {
			station(linie, nach, false);
		}
		linie.setLänge(länge);
		linie.setAzimut(azimut);
		linie.setNeigung(neigung);
		if (umfang != null) {
			linie.setLinks(umfang[0]);
			linie.setRechts(umfang[1]);
			linie.setOben(umfang[2]);
			linie.setUnten(umfang[3]);
		}
		linie.setGerät(gon ? gerät400 : gerät360);
		linie.setFarbe(farbe);
		linie.setEbene(1);
		linie.setRichtung(richtung);
		linien.add(linie);
		return linie;
	}

	// "1.5" wird Gang 1, Punkt "5"; jeder andere Name Gang 0 mit dem Namen als Punkt
	private static void station(Linie linie, String name, boolean ref) {
		long gang = 0;
		String punkt = name;
		Matcher matcher = GANG_PUNKT.matcher(name);
		if (matcher.matches()) {
			gang = Long.parseLong(matcher.group(1));
			punkt = matcher.group(2);
		}
		if (ref) {
			linie.setRefGang(gang);
			linie.setRefPunkt(punkt);
		} else {
			linie.setGang(gang);
			linie.setPunkt(punkt);
		}
	}

	// ohne Referenzlinie wird die erste Station festgelegt
	private void referenzlinie() {
		if (linien.isEmpty())
			return;
		for (Linie linie : linien) {
			if (linie.getGang() == linie.getRefGang() && linie.getPunkt().equals(linie.getRefPunkt()))
				return;
		}
		Linie erste = linien.get(0);
		Linie referenz = new Linie();
		referenz.setRefGang(erste.getRefGang());
		referenz.setRefPunkt(erste.getRefPunkt());
		referenz.setGang(erste.getRefGang());
		referenz.setPunkt(erste.getRefPunkt());
		referenz.setGerät(erste.getGerät());
		referenz.setFarbe(farbe);
		referenz.setEbene(1);
		referenz.setRichtung(1);
		linien.add(0, referenz);
	}

	private static boolean isZahl(String text) {
		try {
			zahl(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static boolean isGanzzahl(String text) {
		return text.matches("-?\\d{1,15}"); //$NON-NLS-1$
	}

	private static double zahl(String text) {
		return Double.parseDouble(text.trim().replace(',', '.'));
	}

}
