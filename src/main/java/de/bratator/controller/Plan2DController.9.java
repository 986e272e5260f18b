package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Plan2D;
import de.bratator.bundles.Messages;
import de.bratator.draw.Bezier;
import de.bratator.draw.DrawModus;
import de.bratator.draw.Element;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.PlanModus;
import de.bratator.model.Ansicht;
import de.bratator.model.Huf6hle;
import de.bratator.model.Punkt;
import de.bratator.model.Vermesser;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.prefs.Preferences;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Polyline;

public class Plan2DController {

	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	// Referenz zum Hauptprogramm
	private BrataTor mainApp;
	private Ansicht ansicht = null;
	private Plan2D plan = new Plan2D();
	private CaveListController cavelistController;
	private DrawingController drawingController;
	private RibbonController ribbonController;
	private boolean redraw = false;
	private boolean undoEsc = false;

	ObservableList<Zeichnung> drawings = null;
	SortedList<Zeichnung> sortedDrawings = null;
	ObservableList<Zeichnung> allDrawings = null;
	Zeichnung zeichnung = null;
	Zeichnung draftZeichnung = null;
	Point2D startKoor;
	DrawModus modus = DrawModus.VIEW;
	Bezier b;
	Polyline polygon = new Polyline();
	TextArea textField = new TextArea();
	Element textElement = null;
	Element textElementLast = null;
	Image draftImage = null;
	ObservableList<Element> sketch = FXCollections.observableArrayList();
	boolean front = true;

	@FXML
	private Pane plan2D;

	/**
	 * Fills index 0 (title) and 1..12 (info lines) of x, y, text and size, so each array needs at
	 * least 13 entries.
	 */
	void calcPlankopf(double x0, double y0, double width, double height, double[] x, double[] y, String[] text,
			double[] size) {
		// Größe bestimmen
		Huf6hle höhle = cavelistController.getSelectedCaves().get(0);
		// Font size in points from the sheet height and the scale, clamped to 6..144; a value
		// below 6 always becomes 6.
		double pt = Math.max(6.0, Math.min(144.0, height / 5.0 * ansicht.getMaßstabDouble() / 72.0 * 2.54));
		// Snaps the size to a coarser step the larger it gets, e.g. 7 becomes 1.5*round(4.67)=7.5,
		// 10 becomes 3*round(3.33)=9 and 50 becomes 12*round(4.17)=48.
		if (pt < 9.0) {
			pt = 1.5 * Math.round(pt / 1.5);
		} else if (pt < 18.0) {
			pt = 3 * Math.round(pt / 3.0);
		} else if (pt < 36.0) {
			pt = 6 * Math.round(pt / 6.0);
		} else if (pt < 72.0) {
			pt = 12 * Math.round(pt / 12.0);
		} else {
			pt = 24 * Math.round(pt / 24.0);
		}
		// Layout by aspect ratio: wider than 4:1 gives 4 columns by 3 rows, wider than 1.5:1 gives
		// 2 columns by 6 rows, otherwise one column of 12 rows.
		if (width > height * 4.0) {
			// Breit: 4 Spalten zu je 25 %
			size[0] = pt;
			// Info lines use half the title size, but never less than 6 pt.
			pt = Math.max(6.0, pt / 2.0);
			for (int i = 1; i <= 12; i++) {
				size[i] = pt;
			}
			x[0] = x0 + width / 12.0 * 6.0;
			y[0] = y0 - height / 12.0 * 2.75;
			x[1] = x0 + width / 12.0 * 0.5;
			x[2] = x0 + width / 12.0 * 3.5;
			x[3] = x0 + width / 12.0 * 6.5;
			x[4] = x0 + width / 12.0 * 9.5;
			x[5] = x0 + width / 12.0 * 0.5;
			x[6] = x0 + width / 12.0 * 3.5;
			x[7] = x0 + width / 12.0 * 6.5;
			x[8] = x0 + width / 12.0 * 9.5;
			x[9] = x0 + width / 12.0 * 0.5;
			x[10] = x0 + width / 12.0 * 3.5;
			x[11] = x0 + width / 12.0 * 6.5;
			x[12] = x0 + width / 12.0 * 9.5;
			y[1] = y0 - height / 12.0 * 6.0;
			y[2] = y0 - height / 12.0 * 6.0;
			y[3] = y0 - height / 12.0 * 6.0;
			y[4] = y0 - height / 12.0 * 6.0;
			y[5] = y0 - height / 12.0 * 8.0;
			y[6] = y0 - height / 12.0 * 8.0;
			y[7] = y0 - height / 12.0 * 8.0;
			y[8] = y0 - height / 12.0 * 8.0;
			y[9] = y0 - height / 12.0 * 10.0;
			y[10] = y0 - height / 12.0 * 10.0;
			y[11] = y0 - height / 12.0 * 10.0;
			y[12] = y0 - height / 12.0 * 10.0;
		} else if (width > height * 1.5) {
			// Mittel: 50 %, 50 % Aufteilung
			pt = Math.max(6.0, pt / 2.0);
			size[0] = pt;
			pt = Math.max(6.0, pt / 2.0);
			for (int i = 1; i <= 12; i++) {
				size[i] = pt;
			}
			x[0] = x0 + width / 12.0 * 6.0;
			y[0] = y0 - height / 12.0 * 1.75;
			x[1] = x0 + width / 12.0 * 0.5;
			x[2] = x0 + width / 12.0 * 6.5;
			x[3] = x0 + width / 12.0 * 0.5;
			x[4] = x0 + width / 12.0 * 6.5;
			x[5] = x0 + width / 12.0 * 0.5;
			x[6] = x0 + width / 12.0 * 6.5;
			x[7] = x0 + width / 12.0 * 0.5;
			x[8] = x0 + width / 12.0 * 6.5;
			x[9] = x0 + width / 12.0 * 0.5;
			x[10] = x0 + width / 12.0 * 6.5;
			x[11] = x0 + width / 12.0 * 0.5;
			x[12] = x0 + width / 12.0 * 6.5;
			y[1] = y0 - height / 12.0 * 3.5;
			y[2] = y0 - height / 12.0 * 3.5;
			y[3] = y0 - height / 12.0 * 5.0;
			y[4] = y0 - height / 12.0 * 5.0;
			y[5] = y0 - height / 12.0 * 6.5;
			y[6] = y0 - height / 12.0 * 6.5;
			y[7] = y0 - height / 12.0 * 8.0;
			y[8] = y0 - height / 12.0 * 8.0;
			y[9] = y0 - height / 12.0 * 9.5;
			y[10] = y0 - height / 12.0 * 9.5;
			y[11] = y0 - height / 12.0 * 11.0;
			y[12] = y0 - height / 12.0 * 11.0;
		} else {
			// Klein: 100 %, Aufteilung
			if (width < height) {
				pt = Math.max(6.0, pt / 4.0);
			} else {
				pt = Math.max(6.0, pt / 2.0);
			}
			size[0] = pt;
			pt = Math.max(6.0, pt / 2.0);
			for (int i = 1; i <= 12; i++) {
				size[i] = pt;
			}
			x[0] = x0 + width / 12.0 * 6.0;
			y[0] = y0 - height / 12.0 * 1.5;
			x[1] = x0 + width / 12.0 * 1.5;
			x[2] = x0 + width / 12.0 * 1.5;
			x[3] = x0 + width / 12.0 * 1.5;
			x[4] = x0 + width / 12.0 * 1.5;
			x[5] = x0 + width / 12.0 * 1.5;
			x[6] = x0 + width / 12.0 * 1.5;
			x[7] = x0 + width / 12.0 * 1.5;
			x[8] = x0 + width / 12.0 * 1.5;
			x[9] = x0 + width / 12.0 * 1.5;
			x[10] = x0 + width / 12.0 * 1.5;
			x[11] = x0 + width / 12.0 * 1.5;
			x[12] = x0 + width / 12.0 * 1.5;
			y[1] = y0 - height / 12.0 * 3.0;
			y[2] = y0 - height / 12.0 * 3.75;
			y[3] = y0 - height / 12.0 * 4.5;
			y[4] = y0 - height / 12.0 * 5.25;
			y[5] = y0 - height / 12.0 * 6.0;
			y[6] = y0 - height / 12.0 * 6.75;
			y[7] = y0 - height / 12.0 * 7.5;
			y[8] = y0 - height / 12.0 * 8.25;
			y[9] = y0 - height / 12.0 * 9.0;
			y[10] = y0 - height / 12.0 * 9.75;
			y[11] = y0 - height / 12.0 * 10.5;
			y[12] = y0 - height / 12.0 * 11.25;
		}
		// Text setzen
		text[0] = höhle.getName();
		// The area name is the project file name with ".xml" removed, so a project file must be
		// loaded here.
		text[1] = String.format("%s: %s", Messages.getString("Höhle.Gebiet"),
				mainApp.getFile().getName().replace(".xml", ""));
		text[2] = String.format("%s: %s", Messages.getString("Höhle.Höhle"), höhle.getHöhle());
		text[3] = String.format("%s: ", Messages.getString("Höhle.Vermessung"));
		if (mainApp.getDataModel().getFilteredCaveData().size() > 0) {
			for (Vermesser v : mainApp.getDataModel().getVermesser()) {
				// Appends the name of the first surveyor matching the first filtered record; with
				// no filtered data or no match only the label remains.
				if (v.getVermesser() == mainApp.getDataModel().getFilteredCaveData().get(0).getVermesser()) {
					text[3] += v.getName();
					break;
				}
			}
		}
		text[4] = String.format("%s: %s", Messages.getString("Höhle.Zeichnung"), prefs.get("licenseUser", ""));
		text[5] = String.format("%s: %.5f°/%.5f°", Messages.getString("Höhle.WGS"), höhle.getLat(), höhle.getLon());
		text[6] = String.format("%s: %d %s %.0f %.0f", Messages.getString("Höhle.UTM"), höhle.getZoneLon(),
				höhle.getZoneLat(), höhle.getUtmX(), höhle.getUtmY());
		text[7] = String.format("%s", Messages.getString("Höhle.Genauigkeit"));
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("MMMM yyyy");
		LocalDate localDate = LocalDate.now();
		// Month written out and year of today, in the default locale.
		text[8] = String.format("%s: ", Messages.getString("Höhle.Stand")) + dtf.format(localDate);
		text[9] = String.format("%s: %.0f m", Messages.getString("Höhle.Höhe"), höhle.getAlt());
		text[10] = String.format("%s: %.2f m", Messages.getString("Höhle.Gesamtlänge"), höhle.getGesamtlänge());
		// Depth is shown negative: maxz 5 and minz -40 give -45.00 m.
		text[11] = String.format("%s: %.2f m", Messages.getString("Höhle.Gesamttiefe"),
				-(höhle.getMaxz() - höhle.getMinz()));
		// The split into height above and depth below is only added when maxz is not zero, e.g. "
		// (+5.00 m, -40.00 m)".
		if (höhle.getMaxz() != 0.0) {
			text[11] += String.format(" (+%.2f m, %.2f m)", höhle.getMaxz(), höhle.getMinz());
		}
		text[12] = String.format("%s: %.2f m", Messages.getString("Höhle.Ausdehnung"),
				höhle.getHülle().getExtension());
	}

	public Point2D calcDrawCenter() {
		return new Point2D(ansicht.getPunktZoom().x, ansicht.getPunktZoom().y);
	}

	public void draw() {
		// Neuzeichnen
		plan.modus = PlanModus.MOVE;
	}

	public void redraw() {
		redraw = true;
		plan.modus = PlanModus.MOVE;
	}

	public void cutDraw() {
		undoEsc = false;
		// Auswahl ausschneiden
		polygon.getPoints().clear();
		polygon.toBack();
		// Copy before remove, otherwise the clipboard would not get the cut elements.
		zeichnung.copySelected();
		zeichnung.removeSelected();
		draw();
	}

	public void copyDraw() {
		undoEsc = false;
		// Auswahl kopieren
		polygon.getPoints().clear();
		polygon.toBack();
		zeichnung.copySelected();
	}

	public void pasteDraw() {
		undoEsc = false;
		// Auswahl einfügen
		polygon.getPoints().clear();
		polygon.toBack();
		// Selection is cleared before pasting, so the following ordering call, which follows
		// front, is not applied to elements selected before.
		zeichnung.deselectAll();
		zeichnung.pasteSelected();
		zeichnung.orderSelectedNoUndo(front);
		draw();
	}

	public void pasteDrawCursor() {
		undoEsc = false;
		// Auswahl an Cursor einfügen
		polygon.getPoints().clear();
		polygon.toBack();
		zeichnung.deselectAll();
		// Pastes at startKoor, the stored cursor position, as does the mirror below.
		zeichnung.pasteSelectedCursor(startKoor);
		zeichnung.orderSelectedNoUndo(front);
		draw();
	}

	public void mirrorDraw() {
		undoEsc = false;
		// Auswählen an Cursor spiegeln
		polygon.getPoints().clear();
		polygon.toBack();
		zeichnung.mirrorSelectedCursor(startKoor);
		draw();
	}

	public void undoDraw() {
		undoEsc = false;
		if (plan2D.isVisible() && zeichnung != null && modus != DrawModus.VIEW) {
			// An unfinished selection polygon is discarded first; only without one does undo reach
			// the drawing history.
			if (polygon.getPoints().size() > 0) {
				polygon.getPoints().clear();
				polygon.toBack();
			} else {
				// Open text editing is dropped so no text field refers to an element that undo
				// changed.
				textField.setVisible(false);
				textElement = null;
				textElementLast = null;
				zeichnung.undoLast();
				draw();
			}
		}
	}

	public void redoDraw() {
		undoEsc = false;
		if (plan2D.isVisible() && zeichnung != null && modus != DrawModus.VIEW) {
			polygon.getPoints().clear();
			polygon.toBack();
			textField.setVisible(false);
			textElement = null;
			textElementLast = null;
			zeichnung.redoLast();
			draw();
		}
	}

	public void loadDrawing(ObservableList<Huf6hle> caveList) {
		zeichnung = null;
		draftZeichnung = null;
		draftImage = null;
		sketch.clear();
		drawings = drawingController.getDrawings();
		sortedDrawings = drawingController.getSortedDrawings();
		allDrawings = getAllDrawings(caveList);
		if (allDrawings.size() == 0) {
			// Keine Zeichnung mehr angelegt
			ribbonController.loadZeichnung(null);
			return;
		}
		// All clipboards are cleared; the first selected drawing becomes the active one and alone
		// gets the shared clipboard.
		for (Zeichnung ze : allDrawings) {
			ze.setClipboardElements(null);
			if (ze.isSelected() && zeichnung == null) {
				zeichnung = ze;
				draftZeichnung = ze;
			}
		}
		// Drawings exist but none is selected, so the ribbon gets no drawing.
		if (zeichnung == null) {
			// Keine Zeichnung angewählt, aber angelegte Zeichnungen vorhanden
			ribbonController.loadZeichnung(null);
			return;
		}
		// Curves are calculated for every drawing before the active one's curve object is taken.
		for (Zeichnung ze : allDrawings) {
			ze.calcBezier();
		}
		b = zeichnung.getB();
		zeichnung.setModus(modus);
		zeichnung.setClipboardElements(mainApp.getDataModel().getClipboardElements());
		ribbonController.loadZeichnung(zeichnung);

		// Entwurf laden (DXF/SVG/PNG/JPG)
		if (!draftZeichnung.getDraftFile().isEmpty()) {
			File draft = new File(draftZeichnung.getDraftFile());
			if (draft != null) {
				// A missing draft file is looked up by name next to the project file.
				if (!draft.exists() && mainApp.getFile() != null) {
					draft = new File(mainApp.getFile().getParent(), draft.getName());
				}
				if (draft != null && draft.exists()) {
					// Extensions are matched case-insensitively; other types are ignored and leave
					// no draft.
					if (draft.getPath().toLowerCase().endsWith(".jpg")
							|| draft.getPath().toLowerCase().endsWith(".png")) {
						draftImage = new Image("file:///" + draft.getPath());
					} else if (draft.getPath().toLowerCase().endsWith(".dxf")) {
						loadDXF(draft);
					} else if (draft.getPath().toLowerCase().endsWith(".svg")) {
						loadSVG(draft);
					}
				}
			}
		}
	}

	public void calcDrawings() {
		Punkt minDraw = new Punkt(Double.MAX_VALUE, Double.MAX_VALUE);
		Punkt maxDraw = new Punkt(-Double.MAX_VALUE, -Double.MAX_VALUE);
		// Only selected drawings count; calcZeichnung runs first because the bounds depend on
		// setup and scale.
		for (Zeichnung z : allDrawings) {
			if (z.isSelected()) {
				z.calcZeichnung(mainApp.getDataModel().getSetup(), ansicht.getMaßstabDouble());
				minDraw.x = Math.min(z.getMinx(), minDraw.x);
				minDraw.y = Math.min(z.getMiny(), minDraw.y);
				maxDraw.x = Math.max(z.getMaxx(), maxDraw.x);
				maxDraw.y = Math.max(z.getMaxy(), maxDraw.y);
			}
		}
		// No selected drawing leaves the bounds at their start values, so an empty box at the
		// origin is used.
		if (minDraw.x == Double.MAX_VALUE) {
			minDraw.x = 0.0;
			minDraw.y = 0.0;
			maxDraw.x = 0.0;
			maxDraw.y = 0.0;
		}
		ansicht.setDrawMinMax(minDraw, maxDraw);
	}

	public void calcÜbersicht(Punkt pmin, Punkt pmax) {
		// Outside the drawing layout or without an active drawing the overview of the view is
		// used.
		if (mainApp.getDataModel().getRibbon().isLayoutZeichnung() && zeichnung != null) {
			// Übersicht Bounding Box
			pmin.x = Double.MAX_VALUE;
			pmin.y = Double.MAX_VALUE;
			pmax.x = -Double.MAX_VALUE;
			pmax.y = -Double.MAX_VALUE;
			for (Zeichnung z : allDrawings) {
				if (z.isSelected()) {
					z.calcZeichnung(mainApp.getDataModel().getSetup(), ansicht.getMaßstabDouble());
					pmin.x = Math.min(z.getMinx(), pmin.x);
					pmin.y = Math.min(z.getMiny(), pmin.y);
					pmax.x = Math.max(z.getMaxx(), pmax.x);
					pmax.y = Math.max(z.getMaxy(), pmax.y);
				}
			}
			if (pmin.x == Double.MAX_VALUE) {
				pmin.x = 0.0;
				pmin.y = 0.0;
				pmax.x = 0.0;
				pmax.y = 0.0;
			}
		} else {
			mainApp.getDataModel().getAnsicht().calcÜbersicht(pmin, pmax);
		}
	}

	/**
	 * Partial sheets are calculated from the overview box.
	 */
	public void calcTeilblätter() {
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		calcÜbersicht(pmin, pmax);
		mainApp.getDataModel().getAnsicht().calcTeilblätter(pmin, pmax);
	}

	public Zeichnung newDrawing(ObservableList<Zeichnung> selectedDrawings) {
		int i = 0;

		// Returns null until loadDrawing has fetched the drawing list.
		if (drawings == null) {
			return null;
		}

		Zeichnung newDrawing = new Zeichnung();
		if (selectedDrawings.size() > 0 && drawings.size() > 0) {
			Zeichnung selectedDrawing = selectedDrawings.get(0);
			// Inserting before a drawing that is not the last rebuilds the whole list in sorted
			// order with ids 0..n-1; ids 0,1,2 with 1 selected become 0, new 1, 2, 3.
			if (selectedDrawing != drawings.get(drawings.size() - 1)) {
				// Vor Selected einfügen
				ObservableList<Zeichnung> drawingsToUpdate = FXCollections.observableArrayList(sortedDrawings);
				drawings.removeAll(drawingsToUpdate);
				// rest neu hinzufügen mit indizes hinter selected
				for (Zeichnung z : drawingsToUpdate) {
					if (selectedDrawing == z) {
						// neu davor
						newDrawing.setDrawing_id(i);
						newDrawing.setDisplayType(ansicht.getDisplayType());
						newDrawing.setMaßstab(ansicht.getMaßstab());
						newDrawing.setRegel(mainApp.getDataModel().getRibbon().getRegel());
						newDrawing.setAuswahl(mainApp.getDataModel().getRibbon().getAuswahl());
						drawings.add(newDrawing);
						i++;
					}
					z.setDrawing_id(i);
					drawings.addAll(z);
					i++;
				}
			} else {
				// neu dahinter
				newDrawing.setDrawing_id(drawings.size());
				newDrawing.setDisplayType(ansicht.getDisplayType());
				newDrawing.setMaßstab(ansicht.getMaßstab());
				newDrawing.setRegel(mainApp.getDataModel().getRibbon().getRegel());
				newDrawing.setAuswahl(mainApp.getDataModel().getRibbon().getAuswahl());
				drawings.add(newDrawing);
			}
		} else {
			// Ans Ende anfügen
			newDrawing.setDrawing_id(drawings.size());
			newDrawing.setDisplayType(ansicht.getDisplayType());
			newDrawing.setMaßstab(ansicht.getMaßstab());
			newDrawing.setRegel(mainApp.getDataModel().getRibbon().getRegel());
			newDrawing.setAuswahl(mainApp.getDataModel().getRibbon().getAuswahl());
			drawings.add(newDrawing);
		}

		return newDrawing;
	}

	public void deleteDrawing(ObservableList<Zeichnung> selectedDrawings) {
		int i = 0;

		if (selectedDrawings.size() > 0 && drawings.size() > 0) {
			// selected entfernen
			drawings.removeAll(selectedDrawings);
			// rest neu hinzufügen mit neuen indizes
			ObservableList<Zeichnung> drawingsToUpdate = FXCollections.observableArrayList(sortedDrawings);
			drawings.removeAll(drawingsToUpdate);
			i = 0;
			for (Zeichnung z : drawingsToUpdate) {
				z.setDrawing_id(i);
				drawings.add(z);
				i++;
			}
		}
	}

	public void upDrawing(ObservableList<Zeichnung> selectedDrawings) {
		int i = 0;

		if (selectedDrawings.size() > 0 && drawings.size() > 0) {
			Zeichnung selectedPreviousDrawing = null;
			// Searches in list order, which matches id order because every rebuild adds drawings
			// by ascending id.
			for (Zeichnung z : drawings) {
				if (z == selectedDrawings.get(0)) {
					break;
				} else {
					selectedPreviousDrawing = z;
				}
			}
			// The drawing above the selection moves below it: with ids 0..3 and 2,3 selected, 1
			// becomes 3 and the selected become 1,2, then renumbering gives 0,1,2,3. If the
			// selection starts at the top, only its ids drop by one and the order stays.
			if (selectedPreviousDrawing != null) {
				// Weiter hoch setzen
				selectedPreviousDrawing.setDrawing_id(selectedPreviousDrawing.getDrawing_id() + selectedDrawings.size());
			}
			// Um eins nach oben wandern
			for (Zeichnung z : selectedDrawings) {
				z.setDrawing_id(z.getDrawing_id() - 1L);
			}
			// rest neu hinzufügen in richtiger reihenfolge
			ObservableList<Zeichnung> drawingsToUpdate = FXCollections.observableArrayList(sortedDrawings);
			drawings.removeAll(drawingsToUpdate);
			i = 0;
			for (Zeichnung z : drawingsToUpdate) {
				z.setDrawing_id(i);
				drawings.add(z);
				i++;
			}
		}
	}

}
