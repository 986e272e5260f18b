/*
 * Shows caves and their survey lines on a web map inside a JavaFX WebView by calling the page's
 * JavaScript functions (clearAll, setBound, addMarker, addCrossMarker, addLine, fitBounds,
 * moveToLocation, getLocation). loadMap must run first: it creates the WebView once, registers a
 * listener that binds the JavaApplication bridge as window.app and calls drawPlanMap when the page
 * finishes loading, then loads the HTML page. drawPlanMap passes each cave's entrance lat/lon plus
 * an x/y offset to Koordinaten.setGEO and sends the resulting positions to the page. When exactly
 * one cave is shown it becomes höhle_drag, and a marker drag reported by the page writes the new
 * position and a fetched elevation back through the data model and both cave controllers.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Matrix;
import de.bratator.bundles.Messages;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.LayoutLinien;
import de.bratator.enums.NordAusrichtung;
import de.bratator.model.Ansicht;
import de.bratator.model.Farben;
import de.bratator.model.Huf6hle;
import de.bratator.model.Koordinaten;
import de.bratator.model.Linie;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.view.AlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.prefs.Preferences;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

public class PlanMapController {
	private BrataTor mainApp;
	
	/**
	 * Must be set through setAnsicht before loadMap or drawPlanMap, because both dereference it
	 * without a null check.
	 */
	private Ansicht ansicht = null;
	private CaveListController cavelistController;
	private CaveDataController cavedataController;
	/**
	 * Reset to false by every loadMap and set to true on the first touch press on the map.
	 */
	private boolean touch = false;
	
	/**
	 * Supplies the elevation service base URL and the omegaSymbol flag that decides whether cave
	 * markers are drawn.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	@FXML
	private VBox planMapView;

	/**
	 * Stays null until the first loadMap, which is why setVisible, mapÜbersicht and drawPlanMap
	 * check it before using the engine.
	 */
	private WebView webView = null;
	private WebEngine webEngine;

	
	/**
	 * Bound to the page as window.app on every successful load so that the page's script can call
	 * callbackNewPosition.
	 */
	public class JavaApplication {		
		/**
		 * The page sends the position as text such as "(47.123456789, 11.5)". Parentheses are
		 * stripped, the text is split at the comma, and each part is rounded to seven decimals and
		 * clamped, giving lat 47.1234568 and lon 11.5. If a part fails to parse, the cave keeps
		 * its old value for that coordinate.
		 */
		public void callbackNewPosition(String pos) {
			// Drags are only processed when drawPlanMap has chosen a single cave; otherwise the
			// callback does nothing.
			if (höhle_drag != null) {
				pos = pos.trim();
				pos = pos.replace("(", "");
				pos = pos.replace(")", "");
				String[] latlon = pos.split(",");
				
				double oldLat = höhle_drag.getLat();
				try {
					double lat = Math.max(-90, Math.min(90, Math.round(Double.parseDouble(latlon[0].trim())*10000000) / 10000000.0));
					höhle_drag.setLat(lat);
				} catch (Exception e) {
				}
				
				double oldLon = höhle_drag.getLon();
				try {
					double lon = Math.max(-180, Math.min(180, Math.round(Double.parseDouble(latlon[1].trim())*10000000) / 10000000.0));
					höhle_drag.setLon(lon);
				} catch (Exception e) {
				}
				
				double oldAlt = höhle_drag.getAlt();
				// Queried with the coordinates just stored, so the new elevation matches the
				// dragged position.
				double alt = getElevation(höhle_drag.getLat(), höhle_drag.getLon());
				// getElevation returns 0 when the request fails or finds no value, so zero keeps
				// the cave's previous altitude.
				if (alt != 0) {
					höhle_drag.setAlt(alt);
				}

				// The selection update, model coordinates, services, recalculation and list redraw
				// run only when at least one of the three values actually changed.
				if (oldLat != höhle_drag.getLat() || oldLon != höhle_drag.getLon() || oldAlt != höhle_drag.getAlt()) {
					cavedataController.setSelectedCave(höhle_drag);
					mainApp.getDataModel().getKoor().setWGS(höhle_drag.getLat(), höhle_drag.getLon());
					mainApp.getDataModel().getKoor().setAlt(höhle_drag.getAlt());
					höhle_drag.getElevationService();
					höhle_drag.getDeclinationService();
					mainApp.getDataModel().calcCave(höhle_drag);
					cavelistController.drawCaves();					
				}
			}
		}
	}

	JSObject window;
	// Die Seite hält window.app nur schwach; dieser Verweis bewahrt es vor der Speicherbereinigung
	private final JavaApplication app = new JavaApplication();
	
	/**
	 * Chosen by drawPlanMap; it is non-null only while the drawn list holds exactly one cave.
	 */
	Huf6hle höhle_drag = null;
	/**
	 * Remembers that the previous draw stopped on bad coordinates, so the error alert is not
	 * repeated until a draw passes the check again.
	 */
	boolean koor_error = false;
	
	
	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;
	}
	
	/**
	 * Showing the pane does not make the WebView visible again; the load listener does that after
	 * the page has loaded and been drawn.
	 */
	public void setVisible(boolean visible) {
		planMapView.setVisible(visible);
		if (visible) {
			planMapView.toFront();
			if (webView != null)
				webView.requestFocus();
		} else {
			if (webView != null)
				webView.setVisible(false);
		}
	}

	public boolean isVisible() {
		return planMapView.isVisible();
	}

	/**
	 * Needs webEngine, so loadMap must have run first; the coordinates are inserted using Java's
	 * double-to-text conversion.
	 */
	public void setPosition(double lat, double lon) {
		webEngine.executeScript("moveToLocation("+lat+", "+lon+")");
	}

	/**
	 * Parses the page's position text the same way as callbackNewPosition and then makes one
	 * elevation request.
	 */
	public Koordinaten getLocation() {
		Object posObject = webEngine.executeScript("getLocation()");	
		String pos = posObject.toString();
		
		double lat = 0;
		double lon = 0;
		
		pos = pos.trim();
		pos = pos.replace("(", "");
		pos = pos.replace(")", "");
		String[] latlon = pos.split(",");
		
		try {
			lat = Math.max(-90, Math.min(90, Math.round(Double.parseDouble(latlon[0].trim())*10000000) / 10000000.0));
		} catch (Exception e) {
		}

		try {
			lon = Math.max(-180, Math.min(180, Math.round(Double.parseDouble(latlon[1].trim())*10000000) / 10000000.0));
		} catch (Exception e) {
		}

		// Both values stay 0 when parsing fails, so that case, like a real position of exactly
		// 0,0, returns null.
		if (lat == 0 && lon == 0)
			return null;
		
		Koordinaten koor = new Koordinaten();
		koor.setWGS(lat, lon);
		koor.setAlt(getElevation(lat, lon));
		
		return koor;
	}
	
	/**
	 * Formats each coordinate with six decimals and replaces a decimal comma, so 47.5 in a German
	 * locale becomes "47.500000" and not "47,500000". The read timeout is 2 s. Only IOException is
	 * caught, and then 0 is returned. If several lines contain the key, the last one wins.
	 */
	public double getElevation(double lat, double lon) {
		URL url = null;
		BufferedReader reader = null;
		double alt = 0;

		try {
			String sLat = String.format("%f", lat).replace(",", ".");
			String sLon = String.format("%f", lon).replace(",", ".");
			
			// The base URL comes from the elevationService preference, with the Google elevation
			// JSON endpoint as the default; one latitude,longitude pair is sent as the locations
			// parameter.
			url = new URL(prefs.get("elevationService", "https://maps.googleapis.com/maps/api/elevation/json")+"?locations="+sLat+","+sLon+"&key=YOUR_API_KEY");

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setReadTimeout(2000);
			connection.connect();
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				// value follows the "elevation" key, up to the next comma
				int pos = line.indexOf("elevation");
				if (pos >= 0) {
					// The offset 13 assumes text laid out as "elevation" : 1234.56, where the
					// quoted key takes 10 characters (from its first letter through the closing
					// quote) and a space, colon and space follow. The value is rounded to two
					// decimals.
					alt = Math.round(Double.parseDouble(line.substring(pos+13, line.indexOf(",")))*100)/100.0;
				}
			}

		} catch (IOException e)
		{
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		
		return alt;
	}
	
	/**
	 * Refits the view only when the pane is visible, the list is not empty and the WebView exists.
	 */
	public void mapÜbersicht(ObservableList<Huf6hle> caveList) {
		if (planMapView.isVisible()) {
			if (caveList.size() > 0) {
				if (this.webView != null)
					webEngine.executeScript("fitBounds()");
			}
		}
	}
	
	// Escapes text for use inside a double-quoted JavaScript string literal
	private static String escapeJs(String s) {
		if (s == null)
			return null;
		// Backslashes are escaped first so that the backslashes added for quotes and line breaks
		// are not doubled again.
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Checks all caves before drawing anything. A cave is rejected if its latitude or longitude is
	 * 0 or its latitude is beyond ±85 (so a cave at latitude 86 fails). One alert appears for each
	 * such cave, but only if the previous draw did not already fail, and then nothing is drawn.
	 */
	public void drawPlanMap(ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData) { 
		Ribbon ribbon = mainApp.getDataModel().getRibbon();
		Farben farben = mainApp.getDataModel().getFarben();
		Setup setup = mainApp.getDataModel().getSetup();
		
		Koordinaten koorRef = new Koordinaten();
		Koordinaten koor = new Koordinaten();
		Koordinaten koorQuer = new Koordinaten();
		Koordinaten koorQuaderRef = new Koordinaten();
		Koordinaten koorQuader = new Koordinaten();

		boolean error = false;
		for (Huf6hle höhle : caveList) {
			if (höhle.getLat() == 0 || Math.abs(höhle.getLat()) > 85 || höhle.getLon() == 0) {
				if (!koor_error) {
					AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
					alert.setTitle("Google Maps");
					String title = höhle.getTitel();
					alert.setContentText(Messages.getString("PlanMapController.FehlendeEingangskoordinaten") + ": " + title);
					alert.create();
					alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
					alert.showAndWait();
				}			
				error = true;
			}
		}
		if (error) {
			koor_error = true;
			return;
		} else {
			koor_error = false;			
		}
		
		// Only a single cave gets a draggable marker and becomes the target of
		// callbackNewPosition.
		if (caveList.size() == 1)
			höhle_drag = caveList.get(0);
		else
			höhle_drag = null;

		if (planMapView.isVisible()) {
			if (caveList.size() > 0) {
				if (webView != null) {
					// The matrix is replaced before calcLinien so that the line positions are
					// computed from a fresh default matrix.
					ansicht.setMatrix(new Matrix());
					ansicht.calcLinien(caveList, caveData, ribbon.getDisplayType(), ribbon, farben, setup);

					// Removes earlier drawings so that repeated calls do not stack duplicate
					// markers and lines.
					webEngine.executeScript("clearAll()");

					// Registers the cave's minimum and maximum corners as bounds, so the final
					// fitBounds covers the whole extent of every cave.
					for (Huf6hle höhle : caveList) {
						koor.setGEO(höhle.getLat(), höhle.getLon(), höhle.getMinx(), höhle.getMiny(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
						webEngine.executeScript("setBound("+koor.getLat()+", "+koor.getLon()+")");

						koor.setGEO(höhle.getLat(), höhle.getLon(), höhle.getMaxx(), höhle.getMaxy(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
						webEngine.executeScript("setBound("+koor.getLat()+", "+koor.getLon()+")");
						
						if(prefs.getBoolean("omegaSymbol", true))
						{
							String title = escapeJs(höhle.getTitel());
							boolean draggable = (caveList.size() == 1);
							// Caves flagged as connections get a cross marker and all others get
							// the normal marker.
							if (höhle.isVerbindung()) {
								webEngine.executeScript("addCrossMarker("+höhle.getLat()+", "+höhle.getLon()+", \""+title+"\", "+draggable+")");
							} else {
								webEngine.executeScript("addMarker("+höhle.getLat()+", "+höhle.getLon()+", \""+title+"\", "+draggable+")");
							}
						}
					}

					// Gray lines all use the frame colour set by loadMap, and lines without a
					// point are skipped.
					for (Linie linie : grayData) {
						if (!linie.getPunkt().isEmpty()) {						
							Huf6hle höhle = linie.getCave();
							koorRef.setGEO(höhle.getLat(), höhle.getLon(), linie.getRefX(), linie.getRefY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
							koor.setGEO(höhle.getLat(), höhle.getLon(), linie.getX(), linie.getY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
							// Each channel is scaled to 0–255 and written as two hex digits inside
							// quotes, ready to use as a JavaScript string; for example, DIMGRAY
							// gives "#696969".
							String color = String.format("\"#%02x%02x%02x\"", (int)(255*farben.getRahmenfarbe().getRed()), (int)(255*farben.getRahmenfarbe().getGreen()), (int)(255*farben.getRahmenfarbe().getBlue()));

							webEngine.executeScript("addLine("+koorRef.getLat()+", "+koorRef.getLon()+", "+koor.getLat()+", "+koor.getLon()+", "+color+")");
						}
					}

					for (Linie linie : caveData) {
						// Lines without a point are drawn only when the layout is ALLE or
						// HILFSLINIEN.
						if (!linie.getPunkt().isEmpty() || ribbon.getLayoutLinien() == LayoutLinien.ALLE || ribbon.getLayoutLinien() == LayoutLinien.HILFSLINIEN) {
							Huf6hle höhle = linie.getCave();

							//Linie
							koorRef.setGEO(höhle.getLat(), höhle.getLon(), linie.getRefX(), linie.getRefY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
							koor.setGEO(höhle.getLat(), höhle.getLon(), linie.getX(), linie.getY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
							
							//Querschnitte
							if (ribbon.getLayoutLinien() == LayoutLinien.ALLE || ribbon.getLayoutLinien() == LayoutLinien.QUERSCHNITTE) {
								if (linie.getQuerLinks() != null) {
									String color = String.format("\"#%02x%02x%02x\"", (int)(255*linie.getQuerLinks().getColor().getRed()), (int)(255*linie.getQuerLinks().getColor().getGreen()), (int)(255*linie.getQuerLinks().getColor().getBlue()));
									koorQuer.setGEO(höhle.getLat(), höhle.getLon(), linie.getQuerLinks().getX(), linie.getQuerLinks().getY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
									webEngine.executeScript("addLine("+koor.getLat()+", "+koor.getLon()+", "+koorQuer.getLat()+", "+koorQuer.getLon()+", "+color+")");
								}
								if (linie.getQuerRechts() != null) {
									String color = String.format("\"#%02x%02x%02x\"", (int)(255*linie.getQuerRechts().getColor().getRed()), (int)(255*linie.getQuerRechts().getColor().getGreen()), (int)(255*linie.getQuerRechts().getColor().getBlue()));
									koorQuer.setGEO(höhle.getLat(), höhle.getLon(), linie.getQuerRechts().getX(), linie.getQuerRechts().getY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
									webEngine.executeScript("addLine("+koor.getLat()+", "+koor.getLon()+", "+koorQuer.getLat()+", "+koorQuer.getLon()+", "+color+")");
								}
							}

							//Blöcke
							for (Linie l : linie.getQuader()) {
								koorQuaderRef.setGEO(höhle.getLat(), höhle.getLon(), l.getRefX(), l.getRefY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
								koorQuader.setGEO(höhle.getLat(), höhle.getLon(), l.getX(), l.getY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
								
								String color = String.format("\"#%02x%02x%02x\"", (int)(255*l.getColor().getRed()), (int)(255*l.getColor().getGreen()), (int)(255*l.getColor().getBlue()));
								webEngine.executeScript("addLine("+koorQuaderRef.getLat()+", "+koorQuaderRef.getLon()+", "+koorQuader.getLat()+", "+koorQuader.getLon()+", "+color+")");
							}

							// The segment itself is added after its cross sections and blocks.
							String color = String.format("\"#%02x%02x%02x\"", (int)(255*linie.getColor().getRed()), (int)(255*linie.getColor().getGreen()), (int)(255*linie.getColor().getBlue()));
							webEngine.executeScript("addLine("+koorRef.getLat()+", "+koorRef.getLon()+", "+koor.getLat()+", "+koor.getLon()+", "+color+")");
						}
					}

					webEngine.executeScript("fitBounds()");

				}
			}
		}
	
	}
	
	@FXML
	private void initialize() {			
		planMapView.setStyle("-fx-background-color: #f4f4f4");		
	}
	
	public void setAnsicht(Ansicht ansicht) {
		this.ansicht = ansicht;
	}

	public void setCaveListController(CaveListController cavelistController) {
		this.cavelistController = cavelistController;
	}
	
	public void setCaveDataController(CaveDataController cavedataController) {
		this.cavedataController = cavedataController;
	}
	
	/**
	 * The frame colour depends on the background: light gray on black, dim gray otherwise. Layout
	 * is computed for both the main and the gray lines before the page loads.
	 */
	public void loadMap(ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> caveGray, Ribbon ribbon, Farben farben, Setup setup) {

		touch  = false;
		if (planMapView.isVisible()) {
			if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) 
				farben.setRahmenfarbe(Color.LIGHTGRAY);
			else 
				farben.setRahmenfarbe(Color.DIMGRAY);
	
			ansicht.calcLayout(caveList, caveData, ribbon.getDisplayType(), ribbon, farben);
			ansicht.calcLayout(caveList, caveGray, ribbon.getDisplayType(), ribbon, farben);

			// The WebView and its load listener are created only once, so each later page load
			// draws from the lists captured by the first loadMap call.
			if (webView == null) {
				webView = new WebView();					
				webView.setOnTouchPressed(new EventHandler<TouchEvent>() {
					@Override
					public void handle(TouchEvent t) {
						touch = true;
						// After a touch, the page's scroll-wheel zoom is switched off.
						webEngine.executeScript("disableScrollWheelZoom()");
					}
				});		

				planMapView.getChildren().addAll(webView);
				VBox.setVgrow(webView, Priority.ALWAYS);				
				
				webEngine = webView.getEngine();
				webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
					@Override
					public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
						if (newState == Worker.State.SUCCEEDED) {
							// Each load creates a new window object, so the bridge has to be bound
							// again before drawing.
							window = (JSObject) webEngine.executeScript("window");
							window.setMember("app", app);

							drawPlanMap(caveList, caveData, caveGray);
							webView.setVisible(true);
						}
					}
				});				
			}
			webEngine = webView.getEngine();			
			// Loading the page again clears all drawings; drawing happens only in the load
			// listener once the page has loaded successfully.
			webEngine.load(this.getClass().getResource("/de/bratator/view/PlanMap.html").toString());
		}
	}

	/**
	 * Returns null before the first loadMap.
	 */
	public Node getNode() {
		return webView;
	}

}
