package de.bratator.draw;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.enums.DisplayTypes;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;

import java.io.File;
import java.util.ArrayList;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "drawing_id", "bezeichnung", "displayType", "maßstab", "drawGrid", "drawMesslinien", "regel",
		"auswahl", "selected", "draftFile", "draftX", "draftY", "draftZoom", "draftAngle", "draftMirror", "draftDisplay",
		"elements" })
public class Zeichnung {
	private ObservableList<Element> elements = FXCollections
			.observableArrayList(element -> _lambda$0(element));
	private ObservableList<Element> undoList = FXCollections.observableArrayList();
	private ObservableList<Element> redoList = FXCollections.observableArrayList();
	private double draftX, draftY;
	private double draftZoom;
	private double draftAngle;
	private boolean draftMirror = false;
	private boolean draftDisplay = false;
	private boolean drawGrid = false;
	private Bezier b = new Bezier();
	private ArrayList<String> cacheImagePath = new ArrayList<>();
	private ArrayList<String> cacheImageFile = new ArrayList<>();
	private ArrayList<Image> cacheImage = new ArrayList<>();
	BrataTor mainApp;
	private static volatile int[] $SWITCH_TABLE$de$bratator$draw$DrawTypes;

	// delete a point in a line
	public void deletePoint(Point2D clipKoor) {
		// Only the first selected line with more than two points is edited, so a line always keeps
		// at least two points. Path points are offsets from getPoint().
		Element removeElement = null;
		Element restElement = null;
		int i, near = 0;
		double dist = Double.MAX_VALUE;
		for (Element element : elements) {
			if (element.isSelected() && getDrawGroup(element.getType()) == DrawGroup.LINE
					&& element.getPath().size() > 2) {
				removeElement = element;
				restElement = element.clone();
				// The last path point is never a candidate, so the nearest point among the others
				// is the one removed.
				for (i = 0; i < element.getPath().size() - 1; i++) {
					if (element.getPath().get(i).add(element.getPoint()).distance(clipKoor) < dist) {
						dist = element.getPath().get(i).add(element.getPoint()).distance(clipKoor);
						near = i;
					}
				}
				// The first kept point becomes the new origin, so absolute positions stay the
				// same. Example: point (10,5) and path [(0,0),(2,0),(4,1)] with near 0 give point
				// (12,5) and path [(0,0),(2,1)].
				Point2D firstCoor;
				if (near == 0) {
					firstCoor = restElement.getPath().get(1);
				} else {
					firstCoor = restElement.getPath().get(0);
				}
				restElement.getPath().clear();
				restElement.setPoint(restElement.getPoint().add(firstCoor));
				for (i = 0; i < removeElement.getPath().size(); i++) {
					if (i != near) {
						restElement.getPath().add(removeElement.getPath().get(i).subtract(firstCoor));
					}
				}
				// One group number one above the top of the undo list makes the remove and the add
				// a single undo step.
				int undoGroup = 0;
				if (undoList.size() > 0) {
					undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
				}
				remove(removeElement, undoGroup);
				restElement.setBezier(b.interpolate(restElement.getPath(), restElement.getCurve()));
				restElement.setSelected(true);
				add(restElement, undoGroup);
				// A new edit makes the pending redo entries invalid.
				redoList.clear();
				return;
			}
		}
	}

	// connect two lines
	public void connectLines() {
		// Takes the first two selected lines with at least two points. Elements scanned before the
		// second line is found are deselected; those after the break keep their selection.
		Element lineElement1 = null, lineElement2 = null;
		for (Element element : elements) {
			if (element.isSelected() && getDrawGroup(element.getType()) == DrawGroup.LINE
					&& element.getPath().size() >= 2) {
				if (lineElement1 == null) {
					lineElement1 = element;
				} else if (lineElement2 == null) {
					lineElement2 = element;
					break;
				}
			}
			element.setSelected(false);
		}
		if (lineElement1 != null && lineElement2 != null) {
			Element connectElement = null;
			int undoGroup = 0;
			if (undoList.size() > 0) {
				undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
			}
			// The a points are line starts (getPoint()) and the b points are line ends (getPoint()
			// plus the last offset). The closest pair of ends is joined, and on a tie the earlier
			// check wins.
			Point2D pLine1a = lineElement1.getPoint();
			Point2D pLine1b = lineElement1.getPoint()
					.add(lineElement1.getPath().get(lineElement1.getPath().size() - 1));
			Point2D pLine2a = lineElement2.getPoint();
			Point2D pLine2b = lineElement2.getPoint()
					.add(lineElement2.getPath().get(lineElement2.getPath().size() - 1));
			double dist1a2a = pLine1a.distance(pLine2a);
			double dist1a2b = pLine1a.distance(pLine2b);
			double dist1b2a = pLine1b.distance(pLine2a);
			double dist1b2b = pLine1b.distance(pLine2b);
			double dist = Math.min(dist1a2a, Math.min(dist1a2b, Math.min(dist1b2a, dist1b2b)));
			int i;
			if (dist1a2a == dist) {
				connectElement = lineElement1.clone();
				connectElement.getPath().clear();
				connectElement.setPoint(pLine1b);
				for (i = lineElement1.getPath().size() - 1; i >= 0; i--) {
					connectElement.getPath().add(pLine1a.add(lineElement1.getPath().get(i)).subtract(pLine1b));
				}
				for (i = 1; i < lineElement2.getPath().size(); i++) {
					connectElement.getPath().add(pLine2a.add(lineElement2.getPath().get(i)).subtract(pLine1b));
				}
			} else if (dist1a2b == dist) {
				// The other cases append to the clone's existing path and skip the point that
				// coincides with the join.
				connectElement = lineElement2.clone();
				for (i = 1; i < lineElement1.getPath().size(); i++) {
					connectElement.getPath().add(pLine1a.add(lineElement1.getPath().get(i)).subtract(pLine2a));
				}
			} else if (dist1b2a == dist) {
				connectElement = lineElement1.clone();
				for (i = 1; i < lineElement2.getPath().size(); i++) {
					connectElement.getPath().add(pLine2a.add(lineElement2.getPath().get(i)).subtract(pLine1a));
				}
			} else if (dist1b2b == dist) {
				connectElement = lineElement1.clone();
				for (i = lineElement2.getPath().size() - 2; i >= 0; i--) {
					connectElement.getPath().add(pLine2a.add(lineElement2.getPath().get(i)).subtract(pLine1a));
				}
			}
			if (connectElement != null) {
				remove(lineElement1, undoGroup);
				remove(lineElement2, undoGroup);
				connectElement.setBezier(b.interpolate(connectElement.getPath(), connectElement.getCurve()));
				connectElement.setSelected(true);
				add(connectElement, undoGroup);
				redoList.clear();
			}
		}
	}

	// undo
	public void undoLast() {
		// Every entry on top of the undo list that shares the top group number is reversed as one
		// step. The moved entries get one group number above the redo top, so a single redo
		// restores them together.
		if (undoList.size() == 0) {
			return;
		}
		int undoGroup = undoList.get(undoList.size() - 1).getUndoGroup();
		int redoGroup = 0;
		if (redoList.size() > 0) {
			redoGroup = redoList.get(redoList.size() - 1).getUndoGroup() + 1;
		}
		while (undoList.size() > 0 && undoGroup == undoList.get(undoList.size() - 1).getUndoGroup()) {
			Element element = undoList.get(undoList.size() - 1);
			element.setUndoGroup(redoGroup);
			element.setSelected(false);
			if (element.getUndoCommand() == UndoCommand.ADD) {
				if (element.getUndoRef() != null) {
					elements.remove(element.getUndoRef());
				}
				redoList.add(element);
			} else if (element.getUndoCommand() == UndoCommand.REMOVE) {
				if (element.getUndoRef() != null) {
					elements.add(element.getUndoRef());
				}
				redoList.add(element);
			} else if (element.getUndoCommand() == UndoCommand.CHANGE) {
				// The live element is cloned onto the redo list before copy() is called. The redo
				// entry therefore keeps the state as it was before this undo.
				if (element.getUndoRef() != null) {
					element.getUndoRef().setSelected(false);
					redoList.add(element.getUndoRef().clone());
					redoList.get(redoList.size() - 1).setUndoGroup(redoGroup);
					element.copy(element.getUndoRef());
				}
			}
			undoList.remove(undoList.size() - 1);
		}
	}

	// redo
	public void redoLast() {
		if (redoList.size() == 0) {
			return;
		}
		// This mirrors undoLast, with the roles of the two lists swapped.
		int redoGroup = redoList.get(redoList.size() - 1).getUndoGroup();
		int undoGroup = 0;
		if (undoList.size() > 0) {
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		while (redoList.size() > 0 && redoGroup == redoList.get(redoList.size() - 1).getUndoGroup()) {
			Element element = redoList.get(redoList.size() - 1);
			element.setUndoGroup(undoGroup);
			element.setSelected(false);
			if (element.getUndoCommand() == UndoCommand.ADD) {
				if (element.getUndoRef() != null) {
					elements.add(element.getUndoRef());
				}
				undoList.add(element);
			} else if (element.getUndoCommand() == UndoCommand.REMOVE) {
				if (element.getUndoRef() != null) {
					elements.remove(element.getUndoRef());
				}
				undoList.add(element);
			} else if (element.getUndoCommand() == UndoCommand.CHANGE) {
				if (element.getUndoRef() != null) {
					element.getUndoRef().setSelected(false);
					undoList.add(element.getUndoRef().clone());
					undoList.get(undoList.size() - 1).setUndoGroup(undoGroup);
					element.copy(element.getUndoRef());
				}
			}
			redoList.remove(redoList.size() - 1);
		}
		deselectAll();
	}

	// calculate the bounds of the drawing
	public void calcZeichnung(Setup setup, double maßstab) {
		// Bounds start inverted so that any element narrows them. With no elements, min stays
		// above max.
		setMinx(Double.MAX_VALUE);
		setMiny(Double.MAX_VALUE);
		setMaxx(-Double.MAX_VALUE);
		setMaxy(-Double.MAX_VALUE);
		for (Element element : elements) {
			setMinx(Math.min(getMinx(), element.getX()));
			setMiny(Math.min(getMiny(), element.getY()));
			setMaxx(Math.max(getMaxx(), element.getX()));
			setMaxy(Math.max(getMaxy(), element.getY()));
			for (int i = 0; i < element.getPath().size(); i++) {
				setMinx(Math.min(getMinx(), element.getX() + element.getPath().get(i).getX()));
				setMiny(Math.min(getMiny(), element.getY() + element.getPath().get(i).getY()));
				setMaxx(Math.max(getMaxx(), element.getX() + element.getPath().get(i).getX()));
				setMaxy(Math.max(getMaxy(), element.getY() + element.getPath().get(i).getY()));
			}
			String drawFont = "";
			switch ($SWITCH_TABLE$de$bratator$draw$DrawTypes()[element.getType().ordinal()]) {
			case 168:
			case 171: {
				// circular elements extend the bounds by their radius
				double circle = 0;
				if (element.getPath().size() >= 2) {
					circle = Math.abs(element.getPath().get(1).magnitude());
				}
				setMinx(Math.min(getMinx(), element.getX() - circle));
				setMiny(Math.min(getMiny(), element.getY() - circle));
				setMaxx(Math.max(getMaxx(), element.getX() + circle));
				setMaxy(Math.max(getMaxy(), element.getY() + circle));
				break;
			}
			case 176:
				drawFont = setup.getFont1();
				break;
			case 177:
				drawFont = setup.getFont2();
				break;
			case 178:
				drawFont = setup.getFont3();
				break;
			case 179:
				drawFont = "Arial";
				break;
			default:
				break;
			}
			if (!drawFont.isEmpty() && element.getText() != null) {
				// Font points are converted to cm (/72*2.54) and then scaled by maßstab/100.
				// Example: size 12 at maßstab 100 gives about 0.42.
				double textHeight = element.getScale() / 72.0 * 2.54 * maßstab / 100;
				Text text = new Text(element.getText());
				text.setFont(new Font(drawFont, element.getScale()));
				// A quarter of the text height is added to the width as a margin.
				double textWidth = text.getLayoutBounds().getWidth() / 72 * 2.54 * maßstab / 100 + textHeight / 4;
				double textWidth1, textWidth2;
				// LEFT extends to the right of x, RIGHT extends to the left, and any other
				// alignment is centred on x.
				if (element.getAlign() == FontAlign.LEFT) {
					textWidth1 = 0;
					textWidth2 = textWidth;
				} else if (element.getAlign() == FontAlign.RIGHT) {
					textWidth1 = -textWidth;
					textWidth2 = 0;
				} else {
					textWidth1 = -textWidth / 2;
					textWidth2 = textWidth / 2;
				}
				int rows = 1;
				for (int i = 0; i < element.getText().length(); i++) {
					if (element.getText().charAt(i) == '\n') {
						rows++;
					}
				}
				setMinx(Math.min(getMinx(), element.getX() + textWidth1));
				// Each '\n' adds a row, and the vertical extent is ±height·rows/1.75 around y.
				setMiny(Math.min(getMiny(), element.getY() - textHeight * rows / 1.75));
				setMaxx(Math.max(getMaxx(), element.getX() + textWidth2));
				setMaxy(Math.max(getMaxy(), element.getY() + textHeight * rows / 1.75));
			}
		}
	}

	// Sets a fixed curve factor per type (0.25 by default) and rebuilds every Bezier from it.
	public void calcBezier() {
		for (Element element : elements) {
			double curve;
			if (element.getType() == DrawTypes.LINE_P) {
				curve = 0.1;
			} else if (element.getType() == DrawTypes.DEBRIS) {
				curve = 0.15;
			} else if (element.getType() == DrawTypes.STONE) {
				curve = 0.2;
			} else {
				curve = 0.25;
			}
			element.setCurve(curve);
			element.setBezier(b.interpolate(element.getPath(), element.getCurve()));
		}
	}

	// Snaps to the start or end of a compatible element, or to a POINT's position when the type is
	// SURVEY. DEBRIS, STONE and ROCK never snap. Returns null when the nearest candidate is
	// farther than close, and on a tie the first candidate found is kept.
	public Point2D findClosest(Point2D such, double close, DrawTypes type) {
		double distanceMin = Double.MAX_VALUE;
		double distance = Double.MAX_VALUE;
		Point2D p = null;
		if ((type == DrawTypes.DEBRIS) || (type == DrawTypes.STONE) || (type == DrawTypes.ROCK)) {
			return null;
		}
		for (Element element : elements) {
			if ((element.getType() != DrawTypes.DEBRIS) && (element.getType() != DrawTypes.STONE)
					&& (element.getType() != DrawTypes.ROCK)) {
				if (element.getPath().size() >= 2
						&& ((getDrawGroup(type) == DrawGroup.LINE && getDrawGroup(element.getType()) == DrawGroup.LINE)
								|| (type == DrawTypes.PROFIL && element.getType() == DrawTypes.PROFIL)
								|| (type == DrawTypes.SURVEY && element.getType() == DrawTypes.SURVEY)
								|| (type == DrawTypes.POINT && element.getType() == DrawTypes.SURVEY))) {
					distance = such.distance(element.getPoint());
					if (distance < distanceMin) {
						distanceMin = distance;
						p = element.getPoint();
					}
					distance = such.distance(element.getPoint()
							.add(element.getPath().get(element.getPath().size() - 1)));
					if (distance < distanceMin) {
						distanceMin = distance;
						p = element.getPoint().add(element.getPath().get(element.getPath().size() - 1));
					}
				} else if (type == DrawTypes.SURVEY && element.getType() == DrawTypes.POINT) {
					distance = such.distance(element.getPoint());
					if (distance < distanceMin) {
						distanceMin = distance;
						p = element.getPoint();
					}
				}
			}
		}
		if (distanceMin <= close) {
			return p;
		} else {
			return null;
		}
	}

	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;
	}

	// The three cache lists are parallel and keyed by the requested path, not the resolved file.
	// Images that are not found are not cached, so they are looked up again on every call.
	public Image getCacheImage(String imagePath) {
		for (int i = 0; i < cacheImagePath.size(); i++) {
			if (cacheImagePath.get(i).equals(imagePath)) {
				return cacheImage.get(i);
			}
		}
		if (!imagePath.isEmpty()) {
			File imageFile = new File(imagePath);
			if (imageFile != null) {
				// Falls back to a file with the same name in the folder of the current file.
				// setMainApp must have been called before this point is reached.
				if (!imageFile.exists() && mainApp.getFile() != null) {
					imageFile = new File(mainApp.getFile().getParent(), imageFile.getName());
				}
				if (imageFile != null && imageFile.exists()) {
					Image bitmapImage = new Image("file:///" + imageFile.getPath());
					cacheImagePath.add(imagePath);
					cacheImageFile.add(imageFile.getPath());
					cacheImage.add(bitmapImage);
					return bitmapImage;
				}
			}
		}
		return null;
	}

	public String getCacheImageFile(String imagePath) {
		for (int i = 0; i < cacheImagePath.size(); i++) {
			if (cacheImagePath.get(i).equals(imagePath)) {
				return cacheImageFile.get(i);
			}
		}
		return null;
	}

	// draw draft
	public void drawDraft(GraphicsContext gc, double width, double height, Point2D center, double zoom,
			double maßstab, Ribbon ribbon, Image draftImage, ObservableList<Element> sketch) {
		// Nothing is drawn unless the draft is switched on and the ribbon shows the drawing
		// layout.
		if (!draftDisplay || !ribbon.isLayoutZeichnung()) {
			return;
		}
		int mirror = 1;
		// Mirroring applies only outside the GRUNDRISS view.
		if (ribbon.getDisplayType() != DisplayTypes.GRUNDRISS && draftMirror) {
			mirror = -1;
		}
		if (draftImage != null) {
			gc.save();
			// The order matters: centre the view, zoom, pan with y flipped, rotate, scale by
			// draftZoom percent, then centre the image on that origin.
			gc.translate(width / 2, height / 2);
			gc.scale(zoom, zoom);
			gc.translate(-center.getX() + draftX, +center.getY() - draftY);
			gc.rotate(draftAngle);
			gc.scale(mirror * draftZoom / 100, draftZoom / 100);
			gc.translate(-draftImage.getWidth() / 2, -draftImage.getHeight() / 2);
			gc.drawImage(draftImage, 0, 0, draftImage.getWidth(), draftImage.getHeight());
			gc.restore();
		} else if (!sketch.isEmpty()) {
			double detail = zoom * maßstab / 100 / 72 * 2.54;
			double widthFactor = maßstab / 100 / 72 * 2.54;
			double drawWidth = 0.75;
			// Keeps the stroke at least 0.75 px on screen, because the on-screen width equals
			// drawWidth·detail.
			drawWidth = Math.max(drawWidth, 0.75 / detail);
			gc.setLineWidth(drawWidth * widthFactor);
			gc.setLineCap(StrokeLineCap.ROUND);
			gc.setLineDashes(null);
			for (Element sketchElement : sketch) {
				if (sketchElement.getPath().size() >= 2) {
					gc.save();
					gc.beginPath();
					gc.translate(width / 2, height / 2);
					gc.scale(zoom, zoom);
					gc.translate(-center.getX() + draftX, +center.getY() - draftY);
					gc.rotate(draftAngle);
					gc.scale(draftZoom / 100, draftZoom / 100);
					gc.setStroke(sketchElement.getColor());
					for (int i = 1; i < sketchElement.getPath().size(); i++) {
						// Here mirroring and the y flip are applied to the coordinates rather than
						// through gc.scale.
						gc.strokeLine(
								mirror * (sketchElement.getX() + sketchElement.getPath().get(i - 1).getX()),
								-sketchElement.getY() - sketchElement.getPath().get(i - 1).getY(),
								mirror * (sketchElement.getX() + sketchElement.getPath().get(i).getX()),
								-sketchElement.getY() - sketchElement.getPath().get(i).getY());
					}
					gc.stroke();
					gc.restore();
				}
			}
		}
	}

	public void drawGrid(GraphicsContext gc, double width, double height, Point2D center, double zoom,
			double maßstab, Color drawColor) {
		// The grid step is the largest power of ten not above 250/zoom, and at least 1 m. Example:
		// zoom 2 gives 125, so 100 m; zoom 30 gives 1 m.
		double raster = Math.max(1, Math.pow(10, Math.floor(Math.log10(250 / zoom))));
		// The first and last grid lines are snapped to multiples of the step that lie inside the
		// view.
		double x1 = Math.ceil((center.getX() - width / 2 / zoom) / raster) * raster;
		double x2 = Math.floor((center.getX() + width / 2 / zoom) / raster) * raster;
		double y1 = Math.ceil((center.getY() - height / 2 / zoom) / raster) * raster;
		double y2 = Math.floor((center.getY() + height / 2 / zoom) / raster) * raster;
		gc.setFont(Font.font("Arial", 12));
		gc.setFill(drawColor);
		gc.fillText(
				String.format(Messages.getString("Zeichnung.Raster") + " = %.0f m", raster),
				12, 20);
		gc.setStroke(Color.GRAY);
		// The +0.1 tolerates rounding error accumulated by the repeated additions.
		for (double x = x1; x <= x2 + 0.1; x += raster) {
			// Every fifth line is labelled and every tenth is drawn thicker. Labels near the left
			// or top edge are skipped so they stay clear of the caption.
			if (x % (raster * 5) == 0 && width / 2 + (x - center.getX()) * zoom > 120) {
				gc.fillText(String.format("%.0f m", x),
						6 + width / 2 + (x - center.getX()) * zoom, 20);
			}
			if (x % (raster * 10) == 0) {
				gc.setLineWidth(1);
			} else {
				gc.setLineWidth(0.5);
			}
			gc.beginPath();
			gc.moveTo(width / 2 + (x - center.getX()) * zoom, 0);
			gc.lineTo(width / 2 + (x - center.getX()) * zoom, height - 1);
			gc.stroke();
		}
		for (double y = y1; y <= y2 + 0.1; y += raster) {
			if (y % (raster * 5) == 0 && height / 2 - (y - center.getY()) * zoom > 50) {
				gc.fillText(String.format("%.0f m", y),
						12, -8 + height / 2 - (y - center.getY()) * zoom);
			}
			if (y % (raster * 10) == 0) {
				gc.setLineWidth(1);
			} else {
				gc.setLineWidth(0.5);
			}
			gc.beginPath();
			gc.moveTo(0, height / 2 - (y - center.getY()) * zoom);
			gc.lineTo(width - 1, height / 2 - (y - center.getY()) * zoom);
			gc.stroke();
		}
	}
}
