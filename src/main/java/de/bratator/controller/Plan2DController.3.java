package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.FontAlign;
import de.bratator.draw.FontStyle;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.GrafikContextMenu;
import de.bratator.enums.Huf6henBezug;
import de.bratator.enums.PlanContextMenu;
import de.bratator.model.Ansicht;
import de.bratator.model.Koordinaten;
import de.bratator.model.Linie;
import de.bratator.model.Punkt;
import de.bratator.view.AlertDialog;
import java.util.ArrayList;
import java.util.Optional;
import java.util.prefs.Preferences;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;
import javafx.scene.text.Text;

public class Plan2DController {
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	//  Member

	private BrataTor mainApp;
	private Ansicht ansicht = null;
	private double fitZoom;

	private double startX, startY; //  contextmenu
	private double contextX, contextY; 
	private Linie linieCursor = null;
	private Linie linieMess = null;
	private Linie linieAbstand = null;
	private Linie linieProfil = null;

	private ObservableList<Linie> caveData = null;

	private CaveListController cavelistController;
	private BrataTorController bratatorController;
	private CaveDataTableController cavedatatableController;
	private RibbonController ribbonController;

	final ContextMenu contextMenuGrafik = new ContextMenu();
	final ContextMenu contextMenuPlan = new ContextMenu();
	final ContextMenu contextMenuDraw = new ContextMenu();

	private boolean status;
	private boolean change = false;

	// Drawer
	Zeichnung zeichnung = null;

	ArrayList<Point2D> line = new ArrayList<>();
	ArrayList<Point2D> pline = new ArrayList<>();
	Point2D startPosition;
	Point2D endPosition;
	Point2D polyPosition;
	Point2D startKoor;
	Point2D endKoor;
	Point2D polyKoor;
	Point2D koor;

	DrawTypes type = DrawTypes.LINE_2;
	DrawModus modus = DrawModus.VIEW;

	Polyline polyline = new Polyline();
	Polyline polygon = new Polyline();
	Circle circle = new Circle();

	TextField bezeichnungField = new TextField();
	Linie bezeichnungLinie = null;

	FontStyle style = FontStyle.NORMAL;
	FontAlign align = FontAlign.CENTER;

	@FXML
	private VBox plan2DView;
	@FXML
	private Pane plan2D;

	public void setCursor(Cursor cursor) {

		// The text cursor is replaced by the draw image except for the three text types. The image
		// hotspot is at 4, 28.
		if (modus == DrawModus.DRAW 
				&& cursor == Cursor.TEXT
				&& getType() != DrawTypes.TEXT_A
				&& getType() != DrawTypes.TEXT_T
				&& getType() != DrawTypes.TEXT_C) {
			Image image = new Image("/de/bratator/images/cursor_draw.png");
			plan2D.setCursor(new ImageCursor(image, 4, 28));
		} else {
			plan2D.setCursor(cursor);
		}

	}

	public void setStyle(FontStyle style) {
		this.style = style;
	}

	public void setAlign(FontAlign align) {
		this.align = align;
	}

	private void runContextMenuPlan() {

		// An unset preference matches no menu entry, so nothing happens.
		String planContextMenu = prefs.get("planContextMenu", "");

		if (planContextMenu.equals(PlanContextMenu.TEILBLATT.toString())) {
			mainApp.getDataModel().setSaved(false);
			double offsetX, offsetY;

			// Converts the click from pane pixels to drawing coordinates: offset from the pane
			// centre, divided by the scale zoom*fitZoom/100, plus the zoom centre. Y is negated
			// because screen Y grows downward. Example: width 800, startX 500, zoom 100, fitZoom 2
			// gives (500-400)/2 = 50 plus punktZoom.x.
			offsetX = (startX - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100)
					+ ansicht.getPunktZoom().x;
			offsetY = -(startY - plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100)
					+ ansicht.getPunktZoom().y;

			ansicht.setOffsetX(offsetX);
			ansicht.setOffsetY(offsetY);

			bratatorController.setStatus("");
			cavelistController.drawCaves();

		} else if (planContextMenu.equals(PlanContextMenu.AUSWAHL.toString())) {
			mainApp.getDataModel().setSaved(false);

			double auswahlX, auswahlY;

			auswahlX = (startX - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100)
					+ ansicht.getPunktZoom().x;
			auswahlY = -(startY - plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100)
					+ ansicht.getPunktZoom().y;

			ansicht.selectTeilblatt(new Punkt(auswahlX, auswahlY, 0.0));

			bratatorController.setStatus("");
			cavelistController.drawCaves();

		} else if (planContextMenu.equals(PlanContextMenu.SNAPSHOT.toString())) {
			mainApp.getDataModel().setSaved(false);

			// Auswahl Snapshot
			double auswahlX, auswahlY;

			auswahlX = (startX - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100)
					+ ansicht.getPunktZoom().x;
			auswahlY = -(startY - plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100)
					+ ansicht.getPunktZoom().y;

			cavelistController.copyTeilblatt(auswahlX, auswahlY);

			bratatorController.setStatus("");
			cavelistController.drawCaves();
		}
	}

	private void runContextMenuGrafik() {

		String grafikContextMenu = prefs.get("grafikContextMenu", "");

		// May return null when no line is near the click; the branches below handle both cases.
		Linie linie = ansicht.searchLine(caveData, startX, startY, plan2DView.getWidth(), plan2DView.getHeight(),
				mainApp.getDataModel().getRibbon());

		//Bezeichnung übertragen
		if (grafikContextMenu.equals(GrafikContextMenu.BEZEICHNUNG.toString())) {
			// Both highlights are cleared before jumping to the line in the table.
			linieCursor = null;
			linieMess = null;
			cavedatatableController.searchLine(linie);
			draw();
		}
		// Start und Endpunkt Messung
		else if (grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString()) && linieAbstand != null) {
			if (linieAbstand != null && linie != null) {
				if (grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString()) && linieAbstand != null) {
					linieMess = linie;
					draw();
				}
			} else {
				linieCursor = null;
				linieMess = null;
				draw();
			}

		} else {
			// A null line here clears the cursor highlight.
			linieCursor = linie;
			linieMess = null;
			cavedatatableController.searchLine(linie);
			draw();
		}

		// Wenn ein Punkt gefunden
		if (linie != null) {

			if (grafikContextMenu.equals(GrafikContextMenu.DATENSATZ.toString())) {

				ribbonController.handleView_Daten();

			} else if (grafikContextMenu.equals(GrafikContextMenu.INFORMATION.toString())) {

				String höhenbezug = Messages.getString("Plan2DController.Tiefe");// Tiefe String

				//Höhe = Seehöhe
				if (mainApp.getDataModel().getRibbon().getHöhenBezug() == Huf6henBezug.SEEHÖHE)
					höhenbezug = Messages.getString("Plan2DController.Höhe");

				bratatorController.setStatus(
						linie.getCave().getTitel() 
						+ ", " 
						+ Messages.getString("Plan2DController.Punkt")
						+": " 
						+ linie.getNummer() 
						+ ", " 
						+ höhenbezug + ": "
						+ String.format("%.2f", linie.getZ() + linie.getCave().getKoor().z)
						+ " m, " 
						+ Messages.getString("Plan2DController.BerechneteLänge") 
						+ ": "
						+ String.format("%.2f", linie.getLinieLänge()) 
						+ " m, " 
						+ Messages.getString("Plan2DController.BerechneterAzimut")
						+ ": " 
						+ String.format("%.2f",
								(linie.getLinieAzimutOrig() / Math.PI * 180 + 360) % 360)
						+ "°, " 
						+ Messages.getString("Plan2DController.BerechneterNeigung")
						+ ": " 
						+ String.format("%.2f", linie.getLinieNeigungOrig() / Math.PI * 180) 
						+ "°, "
						+ Messages.getString("Plan2DController.Ausgleich") 
						+ ": " + String.format("%.1f", linie.getAusgleich() * 100) 
						+ " % (" 
						+ String.format("%.2f", linie.getAusgleich() * linie.getLänge()) + " m)");

			} else if (grafikContextMenu.equals(GrafikContextMenu.BEZEICHNUNG.toString())) {

				bezeichnungField.setText(linie.getBezeichnung());

				//Berechnung der Textlänge
				Text text = new Text(linie.getBezeichnung());
				// At least 100 pixels wide, otherwise the text width plus 40. Example: text 150 px
				// gives 190.
				double len = Math.max(100, text.getLayoutBounds().getWidth() + 40);
				bezeichnungField.setPrefWidth(len);

				// Places the field at the line's point on screen; the point's Y is subtracted
				// because screen Y grows downward, and the field is lifted 24 pixels.
				bezeichnungField.setTranslateX(plan2DView.getWidth() / 2 + linie.getPunktDC().x - 1);
				bezeichnungField.setTranslateY(plan2DView.getHeight() / 2 - linie.getPunktDC().y - 24);

				bezeichnungField.setVisible(true);
				bezeichnungField.requestFocus();
				// Remembered so the edited text can be written back to this line.
				bezeichnungLinie = linie;

			} else if (grafikContextMenu.equals(GrafikContextMenu.KOORDINATEN.toString())) {

				Koordinaten koor = cavedatatableController.getLocation(linie);
				// Set even when koor is null, so a failed lookup clears the previous clipboard
				// coordinate.
				cavelistController.setClipboardKoor(koor);// Start, Ziel für Route;

				if (koor != null) {

					String status = 
							Messages.getString("Plan2DController.Breite") 
							+ ": "
							+ String.format("%.7f", koor.getLat()) 
							+ "°, " 
							+ Messages.getString("Plan2DController.Länge") 
							+ ": "
							+ String.format("%.7f", koor.getLon()) 
							+ "°, " 
							+ Messages.getString("Plan2DController.Höhe") 
							+ ": "
							+ String.format("%.2f", koor.getAlt()) 
							+ " m";

					bratatorController.setClipboard(status);

					double dem = linie.getCave().getElevationService(koor.getLat(), koor.getLon());

					// Nenne die Oberflächenhöhe über dem Punkt
					if (linie.getCave().getDem() > 0 && dem > 0) {
						// Only used when both elevations are positive; zero is treated as no
						// value. Example: dem 1200, cave dem 1150, alt 1100, cave alt 1140 gives
						// 90 m.
						double oberfläche = dem - linie.getCave().getDem() -koor.getAlt() + linie.getCave().getAlt();

						status += ", " + Messages.getString("Plan2DController.Oberfläche") + ": "
								+ String.format("%.2f", oberfläche) + " m";
					}

					bratatorController.setStatus(status);
				}

			} else if (grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString())) {

				// The first click stores the start point. Every later click measures from that
				// same start until a click on empty space clears it.
				if (linieAbstand == null) {
					linieAbstand = linie;
					bratatorController
					.setStatus(Messages.getString("Plan2DController.Startpunkt") + ": " + linieAbstand.getNummer());
				} else {

					String weg = "";
					if (mainApp.getDataModel().calcWeg(linieAbstand, linie)) {
						weg = ", " + Messages.getString("Plan2DController.Weg") + ": "
								+ String.format("%.2f", mainApp.getDataModel().getWeg()) + " m";
					}

					// Each coordinate adds its cave's offset so points in different caves share
					// one frame. Example: dx 3, dy 4, dz 12 gives 13 m total and 5 m horizontal.
					// The vertical value is signed, end minus start.
					bratatorController.setStatus(Messages.getString("Plan2DController.Startpunkt") + ": "
							+ linieAbstand.getNummer() + ", " + Messages.getString("Plan2DController.Endpunkt") + ": "
							+ linie.getNummer() + ", " + Messages.getString("Plan2DController.Abstand") + ": "
							+ String.format("%.2f",
									Math.sqrt(Math.pow(
											linie.getX() + linie.getCave().getKoor().x
											- linieAbstand.getX() - linieAbstand.getCave().getKoor().x, 2)
											+ Math.pow(linie.getY() + linie.getCave().getKoor().y
													- linieAbstand.getY()
															- linieAbstand.getCave().getKoor().y, 2)
											+ Math.pow(linie.getZ() + linie.getCave().getKoor().z
													- linieAbstand.getZ()
															- linieAbstand.getCave().getKoor().z, 2)))
							+ " m, "

							+ Messages.getString("Plan2DController.Horizontal") + ": "
							+ String.format("%.2f",
									Math.sqrt(Math.pow(
											linie.getX() + linie.getCave().getKoor().x
											- linieAbstand.getX() - linieAbstand.getCave().getKoor().x, 2)
											+ Math.pow(linie.getY() + linie.getCave().getKoor().y
													- linieAbstand.getY()
															- linieAbstand.getCave().getKoor().y, 2)))
							+ " m, " 
							+ Messages.getString("Plan2DController.Vertikal") + ": "
							+ String.format("%.2f",
									linie.getZ() + linie.getCave().getKoor().z
									- linieAbstand.getZ() - linieAbstand.getCave().getKoor().z)
							+ " m" + weg);
				}

			} else if (grafikContextMenu.equals(GrafikContextMenu.RICHTUNG.toString())) {

				if (linie.getCave() != null && !linie.getPunkt().isEmpty()) {
					// Reversing a shot also reverses the shots that branch from this point and
					// have no point name of their own, so they keep their direction. The cave is
					// then recalculated and redrawn.
					linie.setRichtung(-linie.getRichtung());

					//Kompensiere Umkehrung in den darauf folgenden Linien
					mainApp.getDataModel().setFilteredCalcData(linie.getCave());
					for (Linie hilfsLinie : mainApp.getDataModel().getFilteredCalcData()) {
						if (linie.getGang() == hilfsLinie.getRefGang()
								&& linie.getPunkt().equals(hilfsLinie.getRefPunkt()) 
								&& hilfsLinie.getPunkt().isEmpty()) {
							hilfsLinie.setRichtung(-hilfsLinie.getRichtung());
						}
					}

					//Berechne
					mainApp.getDataModel().setSaved(false);
					mainApp.getDataModel().calcCave(linie.getCave());
					cavelistController.drawCaves();
				
					return;
				}

			} else if (grafikContextMenu.equals(GrafikContextMenu.PROFIL.toString())
					&& linie.getCave() != null 
					&& !linie.getPunkt().isEmpty()) {
				// A zero offset on either axis counts as no profile. The line is then only
				// remembered, and the next click on empty space places its profile.
				if ((linie.getProfilX() == 0) || (linie.getProfilY() == 0)) {

					linieProfil = linie;
					bratatorController.setStatus(
							Messages.getString("Plan2DController.ProfilEinfügen") + ": " + linie.getNummer());

				} else {

					// Yes - No
					AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
					alert.setTitle(Messages.getString("CaveListController.Löschen"));
					alert.setContentText(Messages.getString("Plan2DController.ProfilLöschen"));

					ButtonType buttonTypeYes = new ButtonType(Messages.getString("BrataTor.Ja"), ButtonBar.ButtonData.YES);
					ButtonType buttonTypeNo = new ButtonType(Messages.getString("BrataTor.Nein"), ButtonBar.ButtonData.NO);

					alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
					alert.create();
					alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

					Optional<ButtonType> result = alert.showAndWait();
					// Only Yes clears the profile offsets and the profile code.
					if (result.get() == buttonTypeYes) {
						linie.setProfil(0L);
						linie.setProfilX(0);
						linie.setProfilY(0);
						mainApp.getDataModel().setSaved(false);
						cavelistController.drawCaves();
						bratatorController.setStatus("");
					}

				}
			}
		} else // Reset Profil
		{
			// Second step of placing a profile: a click that hits no line drops the pending
			// profile there. The offset is stored relative to the line's position in the current
			// display type, and the profile code (1, 2 or 0) records which display it belongs to.
			if ((grafikContextMenu.equals(GrafikContextMenu.PROFIL.toString())) && (linieProfil != null)) {
				double profilX, profilY;

				profilX = (startX - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100)
						+ ansicht.getPunktZoom().x;
				profilY = -(startY - plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100)
						+ ansicht.getPunktZoom().y;

				if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
					linieProfil.setProfilX(profilX - linieProfil.getL() - linieProfil.getCave().getLg());
					linieProfil.setProfilY(profilY - linieProfil.getZ() - linieProfil.getCave().getZ());
					linieProfil.setProfil(1L);
				} else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) {
					linieProfil.setProfilX(profilX - linieProfil.getP() - linieProfil.getCave().getPg());
					linieProfil.setProfilY(profilY - linieProfil.getZ() - linieProfil.getCave().getZ());
					linieProfil.setProfil(2L);
				} else {
					linieProfil.setProfilX(profilX - linieProfil.getX() - linieProfil.getCave().getX());
					linieProfil.setProfilY(profilY - linieProfil.getY() - linieProfil.getCave().getY());
					linieProfil.setProfil(0L);
				}
				
				linieProfil = null;
				mainApp.getDataModel().getRibbon().setLayoutProfile(true);
				mainApp.getDataModel().setSaved(false);
				cavelistController.drawCaves();
			}

			// A click on empty space also ends a pending distance measurement.
			linieAbstand = null;

			bratatorController.setStatus("");
			bratatorController.setClipboard("");

			// Only KOORDINATEN clears the stored route coordinate.
			if (grafikContextMenu.equals(GrafikContextMenu.KOORDINATEN.toString()))
				cavelistController.setClipboardKoor(null);
		}
	}

	@FXML
	private void handle_Mouse_Pressed(MouseEvent event) {

		// Set on every press, including the early returns below.
		change = true;
		contextMenuGrafik.hide();
		contextMenuDraw.hide();
		contextMenuPlan.hide();
		plan2D.requestFocus();

		startX = event.getX();
		startY = event.getY();
		contextX = event.getScreenX();
		contextY = event.getScreenY();

		//Quitte ohne Zeichnung
		if (modus == DrawModus.VORLAGE) {
			// VORLAGE returns before the zeichnung check, so it works even without a drawing.
			circle.setRadius(-1);
			return;
		}

		// Abbruch
		if (zeichnung == null || modus == DrawModus.VIEW)
			return;

		double detail = ansicht.getZoom() / 100 * fitZoom;
		// Example: zoom 100, fitZoom 2, Maßstab 500 gives 2 * 5 / 72 * 2.54 ≈ 0.35.
		double textWidth = ansicht.getZoom() / 100 * fitZoom * ansicht.getMaßstabDouble() / 100 / 72 * 2.54;

		//Set Polyline
		startPosition = new Point2D(event.getX(), event.getY());
		endPosition = new Point2D(event.getX(), event.getY());

		startKoor = new Point2D(
				(event.getX() - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
				-(event.getY() - plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);
		// End starts equal to start, so the shape has zero length until the mouse moves.
		endKoor = new Point2D(startKoor.getX(), startKoor.getY());

		line.clear();

		polyline.getPoints().clear();
		polyline.getPoints().add(event.getX());
		polyline.getPoints().add(event.getY());

		// Red strokes for the non-drawing modes, blue while drawing.
		if (modus != DrawModus.DRAW) {
			polyline.setStroke(Color.RED);
			polyline.setStrokeWidth(1.5);
			
			polygon.setStroke(Color.RED);
			polygon.setStrokeWidth(1.5);
			
			circle.setStroke(Color.RED);
			circle.setStrokeWidth(1.5);	
		} else {
			polyline.setStroke(Color.BLUE);
			polyline.setStrokeWidth(1.5);
			
			polygon.setStroke(Color.BLUE);
			polygon.setStrokeWidth(1.5);
			
			circle.setStroke(Color.BLUE);
			circle.setStrokeWidth(1.5);	
		}

		mainApp.getDataModel().setSaved(false);

		// Return wegen Lernfunktion
		if (type == DrawTypes.LEARN) {
			// Fixed outline of five points; the last stops one unit short of the first. Returns
			// before the move, snap and polygon steps.
			line.add(new Point2D(0.0, -100.0));
			line.add(new Point2D(-100.0, 0.0));
			line.add(new Point2D(0.0, 100.0));
			line.add(new Point2D(100.0, 0.0));
			line.add(new Point2D(0.0, -99.0));
			return;
		}

		if (modus == DrawModus.MOVE_1) {
			// Only one point is selected at a time: the point under the press.
			zeichnung.deselectAll();
			zeichnung.setSelectedPoint(new Point2D(startPosition.getX(), startPosition.getY()), 
					new Point2D(startKoor.getX(), startKoor.getY()));
			draw();
		}

		// Erzeuge Feld zum zeichnen
		if (modus == DrawModus.DRAW && event.getButton() == MouseButton.PRIMARY) {

			// Snap to the nearest existing point
			Point2D p = zeichnung.findClosest(
					new Point2D(startKoor.getX(), startKoor.getY()), Math.max(textWidth * 2, 10) / detail, type);

			if (p != null) {
				// Only the drawing coordinate snaps; startPosition stays at the mouse pixel.
				startKoor = p;
			}

			// Start Points Maße
			line.add(new Point2D(0.0, 0.0));
		}


		//Zeichne Polygon
		if (((type == DrawTypes.POLY) || (type == DrawTypes.POLY_FILL)) && polygon.getPoints().size() == 0) {
			// Seeded only when the polygon is empty, so later presses extend the existing polygon
			// instead of restarting it.
			polygon.getPoints().add(startPosition.getX());
			polygon.getPoints().add(startPosition.getY());

			pline.clear();
			pline.add(new Point2D(0.0, 0.0));
			polyPosition = new Point2D(event.getX(), event.getY());
			polyKoor = new Point2D(startKoor.getX(), startKoor.getY());
		}

	}

}
