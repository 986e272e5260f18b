package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Plan2D;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawGroup;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.KeyModusTypes;
import de.bratator.enums.PlanModus;
import de.bratator.model.Ansicht;
import de.bratator.model.Symbol;
import java.util.ArrayList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.control.ContextMenu;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.RotateEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;

/**
 * Controller for the 2D plan pane. It turns mouse, scroll, pinch and rotate input into changes of
 * the view (Ansicht), of the template offset, zoom and angle, or of the selected elements, and it
 * also draws the live preview shapes.
 */
public class Plan2DController {

	private BrataTor mainApp;

	private Ansicht ansicht = null;
	private Plan2D plan = new Plan2D();
	private KeyModusTypes keyModus = KeyModusTypes.NONE;
	private double fitZoom;
	private double startX, startY, zoomX, zoomY;

	private BrataTorController bratatorController;

	final ContextMenu contextMenuGrafik = new ContextMenu();

	private boolean touch = false, zoom = false, start = false, finish = false, change = false;
	Zeichnung zeichnung = null;
	ArrayList<Point2D> line = new ArrayList<>();
	Point2D startPosition, endPosition, startKoor, endKoor, koor, zoomKoor;
	double rotateSum;
	DrawTypes type = DrawTypes.LINE_2;
	Symbol symbol = null;
	DrawModus modus = DrawModus.VIEW;
	Polyline polyline = new Polyline(), polygon = new Polyline();
	Circle circle = new Circle();
	Image draftImage = null;

	@FXML
	private VBox plan2DView;
	@FXML
	private Pane plan2D;


	@FXML
	private void handle_Mouse_Moved(MouseEvent event) {
		if (zeichnung != null && modus != DrawModus.VIEW && modus != DrawModus.VORLAGE) {
			// Screen position to plan coordinates in metres
			koor = new Point2D(
					(event.getX() - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
					(-event.getY() + plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);

			bratatorController.setStatus(String.format("%.2f m, %.2f m", koor.getX(), koor.getY()));
		}
	}

	@FXML
	private void handle_Mouse_Dragged(MouseEvent event) {
		// The first drag after a pinch ends only re-bases startX/startY and is swallowed, so the
		// pan does not jump by the distance the fingers travelled while zooming.
		if (finish) {
			startX = event.getX();
			startY = event.getY();
			finish = false;
			return;
		}

		if (zoom) return;	// NOTE: Do not drag when zooming
		mainApp.getDataModel().setSaved(false);

		if (modus == DrawModus.VIEW && event.getButton() == MouseButton.MIDDLE) {
			// startY is re-based on every VIEW drag below, so each event zooms by its own delta:
			// 10 px downward shrinks the zoom by 1%.
			ansicht.setZoom(ansicht.getZoom() * (1 - 0.001 * (event.getY() - startY)));
		}

		endPosition = new Point2D(event.getX(), event.getY());
		// Plan coordinates: pixel offset from the view centre divided by zoom*fitZoom/100 (pixels
		// per metre), plus punktZoom; y is negated because screen y grows downward. Example: zoom
		// 100, fitZoom 50 gives 50 px/m, so 100 px right of centre is punktZoom.x + 2 m.
		endKoor = new Point2D(
				(event.getX() - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
				(-event.getY() + plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);

		if (zeichnung != null && modus != DrawModus.VIEW && modus != DrawModus.VORLAGE) {
			koor = new Point2D(
					(event.getX() - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
					(-event.getY() + plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);

			if (type==DrawTypes.FRAME || type==DrawTypes.FRAME_FILL || type==DrawTypes.HEADER || type==DrawTypes.BITMAP || type==DrawTypes.BITMAP_FIT) {
				// The pixel extent is turned into metres and then divided by
				// getMaßstabDouble()/100. Example: 200 px at 50 px/m is 4 m, and with 500 the
				// status shows 0.80.
				bratatorController.setStatus(String.format("%.2f m, %.2f m; %s: %.2f cm, %.2f cm",
						koor.getX(), koor.getY(), Messages.getString("Plan2DController.Rahmen"),
						Math.abs(endPosition.getX() - startPosition.getX()) / (ansicht.getZoom() * fitZoom / 100) / (ansicht.getMaßstabDouble() / 100),
						Math.abs(endPosition.getY() - startPosition.getY()) / (ansicht.getZoom() * fitZoom / 100) / (ansicht.getMaßstabDouble() / 100)));
			} else if (type==DrawTypes.CIRCLE || type==DrawTypes.CIRCLE_FILL) {
				// Shows the diameter, twice the dragged radius.
				bratatorController.setStatus(String.format("%.2f m, %.2f m; %s: %.2f cm",
						koor.getX(), koor.getY(), Messages.getString("Plan2DController.Kreis"),
						2 * Math.abs(endPosition.distance(startPosition)) / (ansicht.getZoom() * fitZoom / 100) / (ansicht.getMaßstabDouble() / 100)));
			} else if (type==DrawTypes.STRAIGHT) {
				bratatorController.setStatus(String.format("%.2f m, %.2f m; %s: %.2f cm",
						koor.getX(), koor.getY(), Messages.getString("Plan2DController.Gerade"),
						Math.abs(endPosition.distance(startPosition)) / (ansicht.getZoom() * fitZoom / 100) / (ansicht.getMaßstabDouble() / 100)));
			} else {
				bratatorController.setStatus(String.format("%.2f m, %.2f m", koor.getX(), koor.getY()));
			}
		}

		if (zeichnung != null && modus == DrawModus.VORLAGE && event.getButton() == MouseButton.PRIMARY) {
			// Vorlage verschieben
			double x = event.getX();
			double y = event.getY();
			// Same metres-per-pixel factor, but the template offset is added, so the template
			// moves with the cursor.
			double korrektur = 100 / ansicht.getZoom() / fitZoom;
			zeichnung.setDraftX(zeichnung.getDraftX() + korrektur * (x - startX));
			zeichnung.setDraftY(zeichnung.getDraftY() - korrektur * (y - startY));
			startX = x;
			startY = y;
			plan.modus = PlanModus.MOVE;
		} else if (modus == DrawModus.VIEW || event.getButton() == MouseButton.SECONDARY) {
			endPosition = new Point2D(event.getX(), event.getY());

			// Ansicht verschieben
			double x = event.getX();
			double y = event.getY();
			// korrektur is metres per pixel, the inverse of the factor above. Subtracting the x
			// delta from punktZoom makes the content follow the cursor, and y has the opposite
			// sign.
			double korrektur = 100 / ansicht.getZoom() / fitZoom;
			if (event.getButton() == MouseButton.PRIMARY || event.getButton() == MouseButton.SECONDARY) {
				ansicht.getPunktZoom().x = ansicht.getPunktZoom().x - korrektur * (x - startX);
				ansicht.getPunktZoom().y = ansicht.getPunktZoom().y + korrektur * (y - startY);
			}
			startX = x;
			startY = y;
			plan.modus = PlanModus.MOVE;
		} else if (zeichnung != null && modus != DrawModus.VIEW && modus != DrawModus.VORLAGE && type != DrawTypes.LEARN) {
			if ((modus == DrawModus.DRAW &&
					((zeichnung.getDrawGroup(type) == DrawGroup.LINE ||
					type == DrawTypes.FLOOD ||
					(type == DrawTypes.SYMBOL && mainApp.getDataModel().getRibbon().isMuster() && symbol != null && symbol.isPattern()))) &&
					type != DrawTypes.DEBRIS && type != DrawTypes.STONE && type != DrawTypes.ROCK)) {
				// Points are kept relative to startKoor in plan metres, while the polyline preview
				// stays in screen pixels.
				line.add(endKoor.subtract(startKoor));
				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(event.getY());
			} else if (modus == DrawModus.SELECT || modus ==DrawModus.DELETE || (modus == DrawModus.DRAW && zeichnung.getDrawGroup(type) == DrawGroup.FRAME)) {
				// Rubber-band rectangle drawn as five points, with the first corner repeated to
				// close it.
				polyline.getPoints().clear();
				polyline.getPoints().add(startPosition.getX());
				polyline.getPoints().add(startPosition.getY());
				polyline.getPoints().add(startPosition.getX());
				polyline.getPoints().add(event.getY());
				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(event.getY());
				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(startPosition.getY());
				polyline.getPoints().add(startPosition.getX());
				polyline.getPoints().add(startPosition.getY());
			} else if (modus == DrawModus.DRAW && (type == DrawTypes.POLY || type == DrawTypes.POLY_FILL)) {
				polyline.getPoints().clear();
				// This needs polygon to hold at least one vertex (two coordinates) before the
				// drag.
				polyline.getPoints().add(polygon.getPoints().get(polygon.getPoints().size() - 2));
				polyline.getPoints().add(polygon.getPoints().get(polygon.getPoints().size() - 1));
				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(event.getY());
			} else if (modus == DrawModus.DRAW && (type == DrawTypes.CIRCLE || type == DrawTypes.CIRCLE_FILL)) {
				circle.setCenterX(startPosition.getX());
				circle.setCenterY(startPosition.getY());
				circle.setRadius(Math.abs(endPosition.distance(startPosition)));
			} else if (modus == DrawModus.MOVE || modus == DrawModus.MOVE_1) {
				// change is set by a touch press, so the first move, scale or rotate after a touch
				// calls changeSelected exactly once.
				if (change) {
					change = false;
					zeichnung.changeSelected();
				}
				zeichnung.moveSelected(endKoor.subtract(startKoor));
				// Re-basing startKoor makes moveSelected receive only the step since the last
				// event, not the total drag.
				startKoor = endKoor;
				draw();
			} else if (modus == DrawModus.CHANGE || zeichnung.getDrawGroup(type) == DrawGroup.SYMBOL_FIX) {
				// NOTE: Tu nix!
			} else {
				polyline.getPoints().clear();
				polyline.getPoints().add(startPosition.getX());
				polyline.getPoints().add(startPosition.getY());
				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(event.getY());
			}
		}
	}

	@FXML
	private void handle_Scroll(ScrollEvent event) {
		// NOTE: Bei Touch nicht anwendbar
		if (touch) return;

		contextMenuGrafik.hide();
		plan2D.requestFocus();
		mainApp.getDataModel().setSaved(false);

		double x = event.getX();
		double y = event.getY();
		double zoomKorrektur = 0.005;
		if (keyModus == KeyModusTypes.SHIFT_CTRL) zoomKorrektur = 0.1;
		double angleKorrektur = 0.1;
		if (keyModus == KeyModusTypes.ALT_CTRL) angleKorrektur = 2;

		// Zoom, rotate or scale
		if (keyModus == KeyModusTypes.NONE) {
			// Ansicht zoom
			ansicht.setZoom(ansicht.getZoom() * (1 + 0.1 * Math.signum(event.getDeltaY())));
			// This is computed after setZoom, so the shift toward the cursor uses the new scale.
			double korrektur = 100 / ansicht.getZoom() / fitZoom;
			// Each scroll notch zooms by exactly 10% whatever its delta, because only the sign of
			// the delta is used.
			ansicht.getPunktZoom().x = ansicht.getPunktZoom().x + 0.1 * Math.signum(event.getDeltaY()) * korrektur * (x - plan2DView.getWidth() / 2);
			ansicht.getPunktZoom().y = ansicht.getPunktZoom().y - 0.1 * Math.signum(event.getDeltaY()) * korrektur * (y - plan2DView.getHeight() / 2);
		} else if (modus == DrawModus.VORLAGE &&
				(keyModus == KeyModusTypes.ALT || keyModus == KeyModusTypes.ALT_CTRL)) {
			// Template rotate
			zeichnung.setDraftAngle(zeichnung.getDraftAngle() + angleKorrektur * Math.signum(event.getDeltaY()));
			rotateSum += angleKorrektur * Math.signum(event.getDeltaY());
			// rotateSum accumulates every step and is shown rounded to 0.1°.
			bratatorController.setStatus(String.format("%.1f°", Math.round(rotateSum * 10) / 10f));
		} else if (modus == DrawModus.VORLAGE &&
				(keyModus == KeyModusTypes.SHIFT || keyModus == KeyModusTypes.SHIFT_CTRL)) {
			// Template zoom
			zeichnung.setDraftZoom(zeichnung.getDraftZoom() * (1 + zoomKorrektur * Math.signum(event.getDeltaX())));
			Point2D korrektur2 = new Point2D(-zeichnung.getDraftX() + ansicht.getPunktZoom().x + (x - plan2DView.getWidth() / 2) / ansicht.getZoom() / fitZoom * 100, -zeichnung.getDraftY() + ansicht.getPunktZoom().y - ((y - plan2DView.getHeight() / 2) / ansicht.getZoom() / fitZoom * 100));
			zeichnung.setDraftX(zeichnung.getDraftX() - zoomKorrektur * Math.signum(event.getDeltaX()) * korrektur2.getX());
			zeichnung.setDraftY(zeichnung.getDraftY() - zoomKorrektur * Math.signum(event.getDeltaX()) * korrektur2.getY());

		} else if (modus == DrawModus.MOVE &&
				(keyModus == KeyModusTypes.ALT || keyModus == KeyModusTypes.ALT_CTRL)) {
			// Element rotate
			if (change) {
				change = false;
				zeichnung.changeSelected();
			}
			zeichnung.rotateSelectedCursor(startKoor, angleKorrektur * Math.signum(event.getDeltaY()));
			rotateSum += angleKorrektur * Math.signum(event.getDeltaY());
			bratatorController.setStatus(String.format("%.1f°", Math.round(rotateSum * 10) / 10f));
		} else if (modus == DrawModus.MOVE &&
				(keyModus == KeyModusTypes.SHIFT || keyModus == KeyModusTypes.SHIFT_CTRL)) {
			// Element zoom
			if (change) {
				change = false;
				zeichnung.changeSelected();
			}
			zeichnung.scaleSelectedCursor(startKoor, zoomKorrektur * Math.signum(event.getDeltaX()));
		}

		plan.modus = PlanModus.MOVE;
	}

	@FXML
	private void handle_Touch_Pressed(TouchEvent event) {
		// touch is never cleared in this class, so after the first touch scroll input stays
		// ignored.
		touch = true;	// NOTE: Nur bei Touch relevant!
		change = true;
	}

	@FXML
	private void handle_Zoom_Started(ZoomEvent event) {
		zoom = true;
		start = true;
	}

	@FXML
	private void handle_Zoom_Finished(ZoomEvent event) {
		zoom = false;
		finish = true;
	}

	@FXML
	private void handle_Zoom(ZoomEvent event) {
		// The first zoom event after the gesture starts only records the pinch centre. Later
		// events work with the change from it.
		if (start) {
			zoomX = event.getX();
			zoomY = event.getY();
			start = false;
			return;
		}
		mainApp.getDataModel().setSaved(false);

		double x = event.getX();
		double y = event.getY();
		double korrektur = 100 / ansicht.getZoom() / fitZoom;

		if (modus == DrawModus.VORLAGE && draftImage != null) {
			// Template scale & move
			zeichnung.setDraftZoom(zeichnung.getDraftZoom() * event.getZoomFactor());
			Point2D korrektur2 = new Point2D(korrektur * (x - zoomX), -korrektur * (y - zoomY));
			zeichnung.setDraftX(zeichnung.getDraftX() + event.getZoomFactor() * korrektur2.getX());
			zeichnung.setDraftY(zeichnung.getDraftY() + event.getZoomFactor() * korrektur2.getY());
		} else if (modus == DrawModus.MOVE) {
			// Element scale & move
			if (change) {
				change = false;
				zeichnung.changeSelected();
			}
			koor = new Point2D(
					(event.getX() - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
					(-event.getY() + plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);
			// Scales by the increment for this event (factor 1.05 gives 0.05) around the current
			// pinch point.
			zeichnung.scaleSelectedCursor(koor, event.getZoomFactor() - 1);

			zoomKoor = new Point2D(
					(zoomX - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
					(-zoomY + plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);
			// Then follows the pinch centre's movement since the previous event.
			zeichnung.moveSelected(koor.subtract(zoomKoor));
		} else if (modus == DrawModus.VORLAGE) {
			// Nix
		} else {
			// Ansicht zoom
			ansicht.setZoom(ansicht.getZoom() * event.getZoomFactor());
			// Pans so the content follows the pinch centre before the correction below.
			ansicht.getPunktZoom().x = ansicht.getPunktZoom().x - korrektur * (x - zoomX);
			ansicht.getPunktZoom().y = ansicht.getPunktZoom().y + korrektur * (y - zoomY);

			// Berechne neuen Mittelpunkt, da Zoom um Trackpad-Center!!!
			ansicht.getPunktZoom().x = ansicht.getPunktZoom().x + (event.getZoomFactor() - 1) * korrektur * (x - plan2DView.getWidth() / 2);
			ansicht.getPunktZoom().y = ansicht.getPunktZoom().y - (event.getZoomFactor() - 1) * korrektur * (y - plan2DView.getHeight() / 2);
		}

		// Saving the centre makes the next event use deltas only.
		zoomX = x;
		zoomY = y;
		plan.modus = PlanModus.MOVE;
	}

	@FXML
	private void handle_Rotate(RotateEvent event) {
		if (modus == DrawModus.VORLAGE) {
			// Template rotate
			mainApp.getDataModel().setSaved(false);
			// RotateEvent.getAngle is the change since the previous event, so adding it
			// accumulates the rotation.
			zeichnung.setDraftAngle(zeichnung.getDraftAngle() + event.getAngle());
			plan.modus = PlanModus.MOVE;
		} else if (modus == DrawModus.MOVE) {
			// Element rotate
			if (change) {
				change = false;
				zeichnung.changeSelected();
			}
			koor = new Point2D(
					(event.getX() - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
					(-event.getY() + plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);
			zeichnung.rotateSelectedCursor(koor, event.getAngle());
		}
	}

}
