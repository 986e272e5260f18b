/*
 * Stand-ins for the outside services of BrataTor, all served by one process on the JDK's HTTP server.
 *
 * Start from the repository root (the elevation grid is read from stubs/elevation.txt):
 *     java stubs/StubServer.java PORT [VERSION]
 * VERSION is the version the update check offers (1.0.0 if left out). Port 8090 is the one the message
 * bundles name for the update check and the web pages.
 *
 *   /version        update server of RibbonController.versionsUpdate (bundle key BrataTor.Version)
 *   /download/...   the download address that /version hands out
 *   /homepage ...   web pages of the bundle keys BrataTor.Homepage, ReleaseNotes, Forum, Manual,
 *                   Vollversion, Spende and CaveRenderApp
 *   /elevation      elevation API of Huf6hle.getElevationService and PlanMapController.getElevation
 *                   (preference "elevationService")
 *   /declination    geomagnetic declination service of Huf6hle.getDeclinationService
 *                   (preference "declinationService")
 *   /tiles          OpenTopoMap tile server of PlanOpenTopoController.getTileImage (preference "tileService")
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class StubServer {

	/** The pages of the bundle keys BrataTor.Homepage etc., each answered with one line naming it */
	private static final String[] SEITEN = { "homepage", "releasenotes", "forum", "manual", "vollversion", "spende",
			"caverenderapp" };

	/**
	 * Starts the stand-ins and keeps running.
	 *
	 * @param args port, and the version the update check offers
	 */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "1.0.0");
		System.out.println("StubServer: http://localhost:" + server.getAddress().getPort() + "/");
	}

	/**
	 * Starts all stand-ins on the loopback address.
	 *
	 * @param port    the port, 0 for a free one
	 * @param version the version the update check offers
	 * @return the running server; stop it with stop(0)
	 */
	public static HttpServer start(int port, String version) throws IOException {
		double[][] gitter = leseGitter("stubs/elevation.txt");
		// One tile at start, so that the first tile request is answered within the program's short tile timeout.
		kachel(0, 0, 0);

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

		// Update check: RibbonController.versionsUpdate sends ?version=..&count=..&code=.. and reads the first line
		// "Version=x.y.z"; after the user says yes it reads "Download=host/path" and opens "http://" + host/path
		// (with "_setup.exe" swapped for ".zip" if the preference updateZip is set).
		server.createContext("/version", ex -> {
			String host = ex.getRequestHeaders().getFirst("Host");
			antworte(ex, "text/plain; charset=UTF-8", ("Version=" + version + "\r\nDownload=" + host + "/download/BrataTor_"
					+ version + "_setup.exe\r\n").getBytes(StandardCharsets.UTF_8));
		});
		// The download address handed out by the update check.
		server.createContext("/download", ex -> {
			String pfad = ex.getRequestURI().getPath();
			antworte(ex, "text/plain; charset=UTF-8",
					("download " + pfad.substring(pfad.lastIndexOf('/') + 1) + "\n").getBytes(StandardCharsets.UTF_8));
		});
		// Web pages of the bundle keys, opened in the desktop's browser by RibbonController.handleInfo_*.
		for (String seite : SEITEN) {
			server.createContext("/" + seite, ex -> antworte(ex, "text/plain; charset=UTF-8",
					(seite + "\n").getBytes(StandardCharsets.UTF_8)));
		}

		// Elevation API: ?locations=lat,lon&key=..; the callers read the number after "elevation" up to the first
		// comma of its line.
		server.createContext("/elevation", ex -> {
			String[] ort = parameter(ex).get("locations").split(",");
			double lat = Double.parseDouble(ort[0]);
			double lon = Double.parseDouble(ort[1]);
			String json = "{\n   \"results\" : [\n      {\n         \"elevation\" : " + hoehe(gitter, lat, lon) + ",\n"
					+ "         \"location\" : {\n            \"lat\" : " + lat + ",\n            \"lng\" : " + lon + "\n"
					+ "         }\n      }\n   ],\n   \"status\" : \"OK\"\n}\n";
			antworte(ex, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
		});

		// Geomagnetic declination service: ?latitude=..&longitude=..&altitude=..&date=yyyy-MM-dd&format=json; the
		// caller takes the first "declination" key as the declination in degrees and the second as its yearly
		// change in arc minutes, each value two lines below its key and ending its line.
		server.createContext("/declination", ex -> {
			Map<String, String> p = parameter(ex);
			double lat = Double.parseDouble(p.get("latitude"));
			double lon = Double.parseDouble(p.get("longitude"));
			LocalDate datum = LocalDate.parse(p.get("date"));
			double jahr = datum.getYear() + (datum.getDayOfYear() - 1) / (double) datum.lengthOfYear();
			double d = deklination(lat, lon, jahr);
			double aenderung = 60 * (deklination(lat, lon, jahr + 0.5) - deklination(lat, lon, jahr - 0.5));
			String json = String.format(Locale.ROOT, "{\n  \"geomagnetic-field-model-result\": {\n"
					+ "    \"field-value\": {\n      \"declination\": {\n        \"units\": \"deg (east)\",\n"
					+ "        \"value\": %.3f\n      }\n    },\n"
					+ "    \"secular-variation\": {\n      \"declination\": {\n        \"units\": \"arcmin/y (east)\",\n"
					+ "        \"value\": %.3f\n      }\n    }\n  }\n}\n", d, aenderung);
			antworte(ex, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
		});

		// Tile server: /z/x/y.png, a plain 256 x 256 tile for every z/x/y.
		server.createContext("/tiles", ex -> {
			String[] teile = ex.getRequestURI().getPath().substring("/tiles/".length()).replace(".png", "").split("/");
			antworte(ex, "image/png",
					kachel(Integer.parseInt(teile[0]), Integer.parseInt(teile[1]), Integer.parseInt(teile[2])));
		});

		server.start();
		return server;
	}

	/**
	 * Reads the elevation grid: first line latitude and longitude of the south-west corner and the spacing in
	 * degrees, then one line per latitude from south to north with the heights from west to east. Lines starting
	 * with # are comments.
	 *
	 * @return the grid; row 0 holds corner and spacing
	 */
	static double[][] leseGitter(String datei) throws IOException {
		List<double[]> zeilen = new ArrayList<>();
		for (String zeile : Files.readAllLines(Paths.get(datei), StandardCharsets.UTF_8)) {
			zeile = zeile.trim();
			if (zeile.isEmpty() || zeile.startsWith("#"))
				continue;
			String[] werte = zeile.split("\\s+");
			double[] z = new double[werte.length];
			for (int i = 0; i < werte.length; i++)
				z[i] = Double.parseDouble(werte[i]);
			zeilen.add(z);
		}
		return zeilen.toArray(new double[0][]);
	}

	/**
	 * Interpolates the grid bilinearly; a point outside takes the value of the nearest point of the grid.
	 */
	static double hoehe(double[][] gitter, double lat, double lon) {
		int zeilen = gitter.length - 1;
		int spalten = gitter[1].length;
		double schritt = gitter[0][2];
		double i = Math.max(0, Math.min(zeilen - 1, (lat - gitter[0][0]) / schritt));
		double j = Math.max(0, Math.min(spalten - 1, (lon - gitter[0][1]) / schritt));
		int i0 = Math.min((int) i, Math.max(0, zeilen - 2));
		int j0 = Math.min((int) j, Math.max(0, spalten - 2));
		int i1 = Math.min(i0 + 1, zeilen - 1);
		int j1 = Math.min(j0 + 1, spalten - 1);
		double fi = i - i0;
		double fj = j - j0;
		double sued = (1 - fj) * gitter[1 + i0][j0] + fj * gitter[1 + i0][j1];
		double nord = (1 - fj) * gitter[1 + i1][j0] + fj * gitter[1 + i1][j1];
		return (1 - fi) * sued + fi * nord;
	}

	/**
	 * Declination in degrees (east positive) of a tilted geocentric dipole: the horizontal field points along the
	 * great circle towards the geomagnetic north pole, which moves slowly (about 80.65 N, 72.68 W in 2020).
	 *
	 * @param jahr the date as a decimal year
	 */
	static double deklination(double lat, double lon, double jahr) {
		double polBreite = Math.toRadians(80.65 + 0.052 * (jahr - 2020));
		double polLaenge = Math.toRadians(-72.68 - 0.054 * (jahr - 2020));
		double breite = Math.toRadians(lat);
		double dl = polLaenge - Math.toRadians(lon);
		return Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(polBreite),
				Math.cos(breite) * Math.sin(polBreite) - Math.sin(breite) * Math.cos(polBreite) * Math.cos(dl)));
	}

	/**
	 * Draws a tile: a light fill, grid lines and its z/x/y.
	 *
	 * @return the PNG
	 */
	static byte[] kachel(int z, int x, int y) throws IOException {
		BufferedImage bild = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bild.createGraphics();
		g.setColor(new Color(0xF2EFE9));
		g.fillRect(0, 0, 256, 256);
		g.setColor(new Color(0xD9D4CA));
		for (int i = 64; i < 256; i += 64) {
			g.drawLine(i, 0, i, 255);
			g.drawLine(0, i, 255, i);
		}
		g.setColor(new Color(0x8C877D));
		g.setStroke(new BasicStroke(2));
		g.drawRect(1, 1, 254, 254);
		g.drawString(z + "/" + x + "/" + y, 10, 22);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(bild, "png", png);
		return png.toByteArray();
	}

	/** The query parameters of a request. */
	static Map<String, String> parameter(HttpExchange ex) {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String teil : query.split("&")) {
				int pos = teil.indexOf('=');
				if (pos > 0)
					p.put(URLDecoder.decode(teil.substring(0, pos), StandardCharsets.UTF_8),
							URLDecoder.decode(teil.substring(pos + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	static void antworte(HttpExchange ex, String typ, byte[] inhalt) throws IOException {
		ex.getResponseHeaders().set("Content-Type", typ);
		ex.sendResponseHeaders(200, inhalt.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(inhalt);
		}
	}
}
