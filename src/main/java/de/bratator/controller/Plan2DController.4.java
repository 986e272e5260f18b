package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.Bezier;
import de.bratator.draw.DrawGroup;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Element;
import de.bratator.draw.FloodFill;
import de.bratator.draw.FontAlign;
import de.bratator.draw.FontStyle;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.NordAusrichtung;
import de.bratator.model.Ansicht;
import de.bratator.model.Huf6hle;
import de.bratator.model.Symbol;
import java.io.File;
import java.util.ArrayList;
import java.util.prefs.Preferences;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextArea;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

/**
 * Controller of the plan view. Handles the mouse release on the plan canvas:
 * it decides between context menus, text entry, and the drawing of the
 * various element types.
 */
public class Plan2DController {
	Preferences prefs = Preferences.userNodeForPackage(de.bratator.BrataTor.class);

	private BrataTor mainApp;

	private Ansicht ansicht = null;

	private Canvas canvas = null;
	private GraphicsContext gc = null;

	private double fitZoom;

	private double contextX, contextY;

	private CaveListController cavelistController;

	final ContextMenu contextMenuGrafik = new ContextMenu();
	final ContextMenu contextMenuPlan = new ContextMenu();
	final ContextMenu contextMenuDraw = new ContextMenu();

	private boolean redraw = false;
	private boolean undoEsc = false;

	Zeichnung zeichnung = null;

	ArrayList<Point2D> line = new ArrayList<>();
	ArrayList<Point2D> pline = new ArrayList<>();
	ArrayList<Point2D> line1 = new ArrayList<>();
	ArrayList<Point2D> line2 = new ArrayList<>();
	ArrayList<Point2D> line3 = new ArrayList<>();
	ArrayList<Point2D> line4 = new ArrayList<>();
	ArrayList<Point2D> line5 = new ArrayList<>();
	ArrayList<Point2D> path = new ArrayList<>();
	ArrayList<Point2D> bezier = new ArrayList<>();

	Point2D tangente, startPosition, endPosition, polyPosition, startKoor, endKoor, polyKoor, koor;
	double angle, rockScale = 1.0, lineWidth = 3.0, textScale = 12.0;

	DrawTypes type = DrawTypes.LINE_2;

	Symbol symbol = null;

	DrawModus modus = DrawModus.VIEW;

	Bezier b;
	Polyline polyline = new Polyline();
	Polyline polygon = new Polyline();

	Circle circle = new Circle();

	TextArea textField = new TextArea();
	Element textElement = null, textElementLast = null;

	String drawFont;
	Color color = Color.BLACK;
	Color colorFill = Color.TRANSPARENT;
	FontStyle style = FontStyle.NORMAL;
	FontAlign align = FontAlign.CENTER;

	boolean front = true;

	@FXML
	private VBox plan2DView;	// TOP LEVEL - Container
	@FXML
	private Pane plan2D;		// Kinder - Container

	@FXML
	private void handle_Mouse_Released(MouseEvent event) {
		// Any open menu closes on the next release before anything else is decided.
		contextMenuGrafik.hide();
		contextMenuDraw.hide();
		contextMenuPlan.hide();
		// Cleared on every release and set just before each add, so it is true only after this
		// release added elements.
		undoEsc = false;
		// In VORLAGE mode a release only resets the circle radius.
		if (modus != DrawModus.VORLAGE) {
			// The partial-sheet layout takes precedence over every drawing mode.
			if (mainApp.getDataModel().getRibbon().isLayoutTeilblätter()) {
				// Menus open or run only when the release happens exactly where the mouse was
				// pressed, so any drag suppresses them.
				if (contextX == event.getScreenX() && contextY == event.getScreenY()) {
					if (event.getButton() == MouseButton.SECONDARY) {
						contextMenuPlan.show(plan2D, event.getScreenX(), event.getScreenY());
					} else if (event.getButton() == MouseButton.PRIMARY) {
						runContextMenuPlan();
					}
				}
			} else {
				if (modus == DrawModus.VIEW) {
					if (contextX == event.getScreenX() && contextY == event.getScreenY()) {
						if (event.getButton() == MouseButton.SECONDARY) {
							contextMenuGrafik.show(plan2D, event.getScreenX(), event.getScreenY());
						} else if (event.getButton() == MouseButton.PRIMARY) {
							runContextMenuGrafik();
						}
					}
				} else if (zeichnung != null) {
					// The polyline preview is cleared on every release in a drawing mode.
					polyline.getPoints().clear();
					// Pixels per model unit. Tolerances passed to b.filter are divided by it so
					// they stay fixed in screen pixels. Example: zoom 200 % with fitZoom 1 gives
					// detail 2, so 4.0 / detail is 2 model units.
					double detail = (ansicht.getZoom() / 100.0) * fitZoom;
					// Scale used for on-screen font size. Example: zoom 100, fitZoom 1, Maßstab
					// 1000 gives 1000 / 100 / 72 × 2.54 ≈ 0.353. A text scale of 12 then gives
					// about 4.2, which the clamp below raises to 9.
					double textWidth = (ansicht.getZoom() / 100.0) * fitZoom * ansicht.getMaßstabDouble() / 100.0 / 72.0 * 2.54;
					if (event.getButton() == MouseButton.SECONDARY) {
						if (contextX == event.getScreenX() && contextY == event.getScreenY()) {
							contextMenuDraw.show(plan2D, event.getScreenX(), event.getScreenY());
						}
					} else if (modus == DrawModus.CHANGE) {
						Element firstText = zeichnung.getFirstText(new Point2D(startKoor.getX(), startKoor.getY()), ansicht.getMaßstabDouble(), mainApp.getDataModel().getSetup());
						// A hit text is edited only when the mouse moved at most 4 px between
						// press and release.
						if (firstText != null && endPosition.distance(startPosition) <= 4) { // Text von der Zeichnung mit Mausklick getroffen -> editieren
							textElementLast = textElement;
							textElement = firstText;
							plan2D.requestFocus();
							// Font by text type: TEXT_T uses font2, TEXT_C uses font3, TEXT_N uses
							// Arial, and all others use font1.
							drawFont = mainApp.getDataModel().getSetup().getFont1();
							
							if (textElement.getType() == DrawTypes.TEXT_T) {
								drawFont = mainApp.getDataModel().getSetup().getFont2();
							} else if (textElement.getType() == DrawTypes.TEXT_C) {
								drawFont = mainApp.getDataModel().getSetup().getFont3();
							} else if (textElement.getType() == DrawTypes.TEXT_N) {
								drawFont = "Arial";
							}
							// The field's font size is clamped to 9..144 so tiny or huge zooms
							// stay editable.
							double fieldTextScale = Math.max(9, Math.min(144, textElement.getScale() * textWidth));
							textField.setFont(new Font(drawFont, fieldTextScale));
							textField.setText(textElement.getText());
							textField.setPadding(new Insets(fieldTextScale * 0.1d));
							Text text = new Text(textElement.getText());
							text.setFont(new Font(drawFont, fieldTextScale));
							// Three font sizes of extra width leave room to type.
							double len = (fieldTextScale * 3) + text.getLayoutBounds().getWidth();
							int rows = 1;
							for (int i = 0; i < textElement.getText().length(); i++) {
								if (textElement.getText().charAt(i) == '\n') {
									rows++;
								}
							}
							textField.setPrefWidth(len);
							// Height is one more line than the text has, clamped to 2..20 lines.
							// Example: size 12 with one line gives 10 + 12 × 1.3 × 2 = 41.2.
							textField.setPrefHeight(10 + (fieldTextScale * 1.3d * Math.max(2, Math.min(20, rows + 1))));
							Point2D center = calcDrawCenter();
							// Model to screen: the offset from the view centre times the scale,
							// plus half the view. y is negated because model y points up.
							double x = ((-center.getX() + textElement.getX()) * ansicht.getZoom() * this.fitZoom / 100.0d) + ((plan2DView.getWidth() / 2.0d));
							double y = ((center.getY() - textElement.getY()) * ansicht.getZoom() * this.fitZoom / 100.0d) + ((plan2DView.getHeight() / 2.0d));
							double xPos = 0;
							// Shifts the field left by the full text width for right alignment and
							// by half for centre, so it covers the drawn text.
							if (textElement.getAlign() == FontAlign.LEFT) {
								xPos = 0;
							} else if (textElement.getAlign() == FontAlign.RIGHT) {
								xPos = -text.getLayoutBounds().getWidth();
							} else {
								xPos = -text.getLayoutBounds().getWidth() / 2.0d;
							}
							Point2D fieldPos = new Point2D(x, y);
							textField.setTranslateX(fieldPos.getX() - 8 - (fieldTextScale * 0.1d) + xPos);
							textField.setTranslateY(fieldPos.getY() - 6 - (fieldTextScale * 0.6d * rows));
							textField.setVisible(true);
							textField.requestFocus();
						}
					} else {
						if (modus == DrawModus.MOVE || modus == DrawModus.MOVE_1) {
							// MOVE nicht benutzt
						} else if (modus == DrawModus.SELECT || modus == DrawModus.DELETE) {
							// A move over 4 px selects by the drag rectangle. A shorter one
							// selects the point under the cursor.
							if (endPosition.distance(startPosition) > 4) {
								gc.beginPath();
								gc.moveTo(startPosition.getX(), startPosition.getY());
								gc.lineTo(endPosition.getX(), startPosition.getY());
								gc.lineTo(endPosition.getX(), endPosition.getY());
								gc.lineTo(startPosition.getX(), endPosition.getY());
								gc.lineTo(startPosition.getX(), startPosition.getY());
								gc.stroke();
								zeichnung.selectPath(gc, plan2DView.getWidth(), plan2DView.getHeight(), calcDrawCenter(), (ansicht.getZoom() * this.fitZoom / 100.0d));
							} else {
								zeichnung.setSelectedPoint(new Point2D(startPosition.getX(), startPosition.getY()), new Point2D(startKoor.getX(), startKoor.getY()));
								draw();
							}
						} else if (zeichnung.getDrawGroup( type) == DrawGroup.TEXT) {
							angle = 0;
							// Short clicks keep angle 0. Only a drag over 4 px sets the text
							// direction.
							if (endPosition.distance(startPosition) > 4) {
								tangente = endPosition.subtract(startPosition);
								angle = (Math.atan2(tangente.getY(), tangente.getX()) / Math.PI * 180);
							}
							// Snaps to the nearest multiple of 90° when within 10° of it. Example:
							// 83° gives 90°, -85° gives -90°, and 47° is unchanged.
							if (Math.abs(angle % 90) < 10 || Math.abs(angle % 90) > 80) {
								angle = 90 * Math.round(angle / 90);
							}
							textElementLast = textElement;
							textElement = new Element(startKoor.getX(), startKoor.getY(), type, zeichnung.getOrder(front), color, colorFill, "", style, align, angle, textScale);
							drawFont = mainApp.getDataModel().getSetup().getFont1();
							if (textElement.getType() == DrawTypes.TEXT_T) {
								drawFont = mainApp.getDataModel().getSetup().getFont2();
							} else if (textElement.getType() == DrawTypes.TEXT_C) {
								drawFont = mainApp.getDataModel().getSetup().getFont3();
							} else if (textElement.getType() == DrawTypes.TEXT_N) {
								drawFont = "Arial";
							}
							plan2D.requestFocus();
							textField.setVisible(true);
							textField.requestFocus();
							double fieldTextScale = Math.max(9, Math.min(144, textScale * textWidth));
							textField.setFont(new Font(drawFont, fieldTextScale));
							textField.setText("");
							textField.setPrefWidth(fieldTextScale * 8);
							// Room for two lines, the same height as an edited one-line text.
							textField.setPrefHeight(10 + (fieldTextScale * 2.6d));
							textField.setTranslateX(startPosition.getX() - 8 - (fieldTextScale * 0.1d));
							textField.setTranslateY(startPosition.getY() - 6 - (fieldTextScale * 0.6d));
						} else if (this.type == DrawTypes.DEBRIS || this.type == DrawTypes.STONE || this.type == DrawTypes.ROCK) {
							tangente = endPosition.subtract(startPosition);
							double z;
							if (endPosition.distance(startPosition) >= 10) {
								angle = Math.round(Math.atan2(tangente.getY(), tangente.getX()) / Math.PI * 180);
								// Drag length in model units divided by rockScale, clamped to
								// 1..4. Example: a drag of 3 × rockScale stretches the shape
								// threefold along x.
								z = Math.max(1, Math.min(4, endKoor.distance(startKoor) / rockScale));
							} else {
								angle = Math.round(Math.random() * 360);
								z = 1;
							}
							// Every element of one debris, stone or rock shape goes into this same
							// undo group.
							int undoGroup = zeichnung.getNextUndoGroup();
							line.clear();
							line1.clear();
							line2.clear();
							line3.clear();
							line4.clear();
							line5.clear();
							int n;
							double filter, curve;
							if (this.type == DrawTypes.DEBRIS) {
								n = (int) (4 + (2 * Math.random()));
								filter = 0.75d * rockScale;
								curve = 0.15d;
							} else if (this.type == DrawTypes.STONE) {
								n = 8;
								filter = 0.5d * rockScale;
								curve = 0.2d;
							} else {
								n = 12;
								filter = 0.25d * rockScale;
								curve = 0.25d;
							}
							// Places n points around an ellipse, each at a random radius within
							// filter of rockScale / 2. The x axis is stretched by z and the result
							// is rotated by angle. Example: STONE with rockScale 1 gives radii
							// between 0.25 and 0.75.
							for (double t = 0; t < n; t++) {
								double x1 = z * Math.sin(t / n * 2d * Math.PI) * (filter * Math.random() + rockScale / 2 - filter / 2);
								double y1 = Math.cos(t / n * 2d * Math.PI) * (filter * Math.random() + rockScale / 2 - filter / 2);
								double x = x1 * Math.cos(angle / 180 * Math.PI) + y1 * Math.sin(angle / 180 * Math.PI);
								double y = -x1 * Math.sin(angle / 180 * Math.PI) + y1 * Math.cos(angle / 180 * Math.PI);
								line.add(new Point2D(x, y));
							}
							// Repeats the first outline point, shifted 0.01 in y, as the last
							// point so the outline returns to its start.
							line.add(new Point2D(line.get(0).getX(), line.get(0).getY() + 0.01d));
							path = b.filter(line, 0.01d, 0.02d);
							bezier = b.interpolate(path, curve);
							long order = zeichnung.getOrder(front);
							// With front false, the outline is put one step lower in the order, so
							// the three inner strokes at order + 1 still sit directly above it.
							if (!front) {
								order--;
							}
							undoEsc = true;
							zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, order, color, colorFill, curve, path, bezier), undoGroup);
							if (this.type == DrawTypes.ROCK) {
								// Only ROCK reaches here, and it has 12 outline points, so indices
								// 9, 5 and 1 exist. Dropping ROCK's point count below 10 would
								// make line.get(9) throw.
								line1.add(line.get(9));
								line1.add(new Point2D(line.get(9).getX() / 2 + (filter / 2) * (Math.random() - 0.5d), line.get(9).getY() / 2 + (filter / 2) * (Math.random() - 0.5d)));
								line1.add(new Point2D(0, 0));
								path = b.filter(line1, 0.01d, 0.00d);
								bezier = b.interpolate(path, curve);
								zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, order + 1, color, colorFill, curve, path, bezier), undoGroup);
								line2.add(line.get(5));
								line2.add(new Point2D(line.get(5).getX() / 2 + (filter / 2) * (Math.random() - 0.5d), line.get(5).getY() / 2 + (filter / 2) * (Math.random() - 0.5d)));
								line2.add(new Point2D(0, 0));
								path = b.filter(line2, 0.01d, 0.00d);
								bezier = b.interpolate(path, curve);
								zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, order + 1, color, colorFill, curve, path, bezier), undoGroup);
								line3.add(line.get(1));
								line3.add(new Point2D(line.get(1).getX() / 2 + (filter / 2) * (Math.random() - 0.5d), line.get(1).getY() / 2 + (filter / 2) * (Math.random() - 0.5d)));
								line3.add(new Point2D(0, 0));
								path = b.filter(line3, 0.01d, 0.00d);
								bezier = b.interpolate(path, curve);
								zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, order + 1, color, colorFill, curve, path, bezier), undoGroup);
							}
						} else if (zeichnung.getDrawGroup( type).toString().contains("SYMBOL")
								&& !(this.type == DrawTypes.SYMBOL && this.mainApp.getDataModel().getRibbon().isMuster() && symbol != null && symbol.isPattern())) {
							// Pattern symbols are excluded from this placement branch so they are
							// handled as areas below.
							tangente = endPosition.subtract(startPosition);
							String text = "";
							double scale;
							if (zeichnung.getDrawGroup( type) == DrawGroup.SYMBOL_FREE) {
								angle = Math.round(Math.atan2(tangente.getY(), tangente.getX()) / Math.PI * 180);
								scale = 16;
								if (this.type == DrawTypes.CRACK) {
									scale = 6;
								} else if (this.type == DrawTypes.ENTRY) {
									scale = 24;
								}
							} else if (zeichnung.getDrawGroup( type) == DrawGroup.SYMBOL_RANDOM && endPosition.distance(startPosition) >= 10) {
								angle = Math.round(Math.atan2(tangente.getY(), tangente.getX()) / Math.PI * 180);
								scale = rockScale;
							} else if (zeichnung.getDrawGroup( type) == DrawGroup.SYMBOL_RANDOM) {
								angle = Math.round(Math.random() * 360);
								scale = rockScale;
							} else if (zeichnung.getDrawGroup( type) == DrawGroup.SYMBOL_LEGENDE) {
								angle = 0;
								if (this.type == DrawTypes.NORTH && mainApp.getDataModel().getRibbon().getNordAusrichtung() == NordAusrichtung.GITTER) {
									// Grid north is rotated by the negative of the first selected
									// cave's getMeridiankonvergenz. This needs at least one
									// selected cave.
									angle = -((Huf6hle) cavelistController.getSelectedCaves().get(0)).getMeridiankonvergenz();
								}
								scale = 1.0d;
							} else if (this.type == DrawTypes.SYMBOL && symbol != null) {
								text = symbol.getName();
								angle = 0;
								if (endPosition.distance(startPosition) >= 10 && symbol.isRotate()) {
									angle = Math.round(Math.atan2(tangente.getY(), tangente.getX()) / Math.PI * 180);
								}
								scale = symbol.getScale();
							} else {
								angle = 0;
								scale = 6;
								if (this.type == DrawTypes.POINT) {
									scale = 1.5;
								} else if (this.type == DrawTypes.SAND) {
									scale = 1.0;
								} else if (this.type == DrawTypes.TITE ||
									this.type == DrawTypes.MITE ||
									this.type == DrawTypes.NATE ||
									this.type == DrawTypes.STRAW ||
									this.type == DrawTypes.HELIC) {
									scale = 10.0;
								}
							}
							undoEsc = true;
							zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, zeichnung.getOrder(front), color, colorFill, text, angle, scale));
						} else if ((zeichnung.getDrawGroup( type) != DrawGroup.LINE
								&& this.type != DrawTypes.FLOOD
								&& !(this.type == DrawTypes.SYMBOL && this.mainApp.getDataModel().getRibbon().isMuster() && symbol != null && symbol.isPattern()))
								|| (line.size() <= 4 && !(startPosition.distance(endPosition) >= 10))) {
							// This part is reached by area types that are not plain lines, and
							// also by any release with at most four collected points and a move
							// under 10 px. LAKE, SIPHON, GRID, GRID_P and pattern symbols use the
							// fill only when at most two points were collected.
							if (this.type == DrawTypes.FLOOD
									|| ((this.type == DrawTypes.LAKE
									|| this.type == DrawTypes.SIPHON
									|| this.type == DrawTypes.GRID
									|| this.type == DrawTypes.GRID_P
									|| (this.type == DrawTypes.SYMBOL && this.mainApp.getDataModel().getRibbon().isMuster() && symbol != null && symbol.isPattern()))
									&& line.size() <= 2)) {
								boolean found = false;
								int x = (int) startPosition.getX();
								int y = (int) startPosition.getY();
								// The fill runs on a snapshot of the canvas as currently drawn,
								// starting at the clicked pixel and using the view's background
								// colour.
								WritableImage image = canvas.snapshot(new SnapshotParameters(), null);
								FloodFill flood = new FloodFill();
								flood.setImage(image);
								flood.setColor(ansicht.calcBackground(mainApp.getDataModel().getRibbon()));
								flood.setX(x);
								flood.setY(y);
								found = flood.startFlood();
								if (found) {
									found = flood.closeFlood();
								}
								// An element is added only when the fill closed and the boundary
								// has at least three points. Otherwise the click adds nothing.
								if (found && flood.getLine().size() >= 3) {
									// Converts a snapshot pixel to model coordinates. The 0.5
									// moves to the pixel centre, and y is negated because model y
									// points up. Example: width 800, pixel x 500, scale 2 gives
									// (500.5 - 400) / 2 = 50.25 plus punktZoom.x.
									startKoor = new Point2D(((((Point2D) flood.getLine().get(0)).getX() + 0.5d - (plan2DView.getWidth() / 2.0d)) / (ansicht.getZoom() * this.fitZoom / 100.0d)) + ansicht.getPunktZoom().x,
											((-((Point2D) flood.getLine().get(0)).getY() - 0.5d + (plan2DView.getHeight() / 2.0d)) / (ansicht.getZoom() * this.fitZoom / 100.0d)) + ansicht.getPunktZoom().y);
									for (int i = 0; i < flood.getLine().size(); i++) {
										koor = new Point2D(((((Point2D) flood.getLine().get(i)).getX() + 0.5d - (plan2DView.getWidth() / 2.0d)) / (ansicht.getZoom() * this.fitZoom / 100.0d)) + ansicht.getPunktZoom().x,
												((-((Point2D) flood.getLine().get(i)).getY() - 0.5d + (plan2DView.getHeight() / 2.0d)) / (ansicht.getZoom() * this.fitZoom / 100.0d)) + ansicht.getPunktZoom().y);
										// Boundary points are stored relative to the first
										// boundary point, which becomes the element's anchor.
										line.add(koor.subtract(startKoor));
									}
									path = b.filter(line, 1.5d / detail, 10d / detail);
									undoEsc = true;
									if (this.type == DrawTypes.SYMBOL && this.mainApp.getDataModel().getRibbon().isMuster() && symbol != null && symbol.isPattern()) {
										zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), DrawTypes.PATTERN, zeichnung.getOrder(false), color, colorFill, symbol.getName(), path, 0.75d));
									} else {
										zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, zeichnung.getOrder(false), color, colorFill, path, 0.75d));
									}
								}
							} else if ((this.type == DrawTypes.CIRCLE || this.type == DrawTypes.CIRCLE_FILL) && startPosition.distance(endPosition) >= 10) {
								// The circle is stored as the origin plus the offset of the drag
								// end.
								line.add(new Point2D(0, 0));
								line.add(new Point2D(endKoor.getX() - startKoor.getX(), endKoor.getY() - startKoor.getY()));
								if (line.size() >= 2) {
									path = b.filter(line, 4.0d / detail, 10.0d / detail);
									undoEsc = true;
									zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, zeichnung.getOrder(front), color, colorFill, path, lineWidth));
								}
							} else if ((this.type == DrawTypes.BITMAP || this.type == DrawTypes.BITMAP_FIT) && startPosition.distance(endPosition) >= 10) {
								line.add(new Point2D(0, 0));
								line.add(new Point2D(endKoor.getX() - startKoor.getX(), 0));
								line.add(new Point2D(endKoor.getX() - startKoor.getX(), endKoor.getY() - startKoor.getY()));
								line.add(new Point2D(0, endKoor.getY() - startKoor.getY()));
								// The fifth point lies just above the start, 1 / detail model
								// units away, which closes the rectangle back near its first
								// corner.
								line.add(new Point2D(0, 1.0d / detail));
								if (line.size() >= 2) {
									path = b.filter(line, 4.0d / detail, 10.0d / detail);
									undoEsc = true;
									FileChooser fileChooser = new FileChooser();
									fileChooser.setTitle(Messages.getString("Bitmap"));
									fileChooser.getExtensionFilters().addAll(
											new FileChooser.ExtensionFilter("Bitmap", "*.jpg", "*.png"),
											new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
									// Opens the chooser in the folder of the last chosen bitmap if
									// that folder still exists, otherwise in the working
									// directory. The element is added only if a file is chosen.
									String bitmapPath = prefs.get("bitmapPath", "");
									File bitmap = new File(bitmapPath);
									File bitmapDir = bitmap.getParentFile();
									if (bitmapDir != null && bitmapDir.exists()) {
										fileChooser.setInitialDirectory(bitmapDir); // Default Directory
									} else {
										fileChooser.setInitialDirectory(new File(".")); // Startverzeichnis
									}
									bitmap = fileChooser.showOpenDialog(mainApp.getStage());
									if (bitmap != null) {
										prefs.put("bitmapPath", bitmap.getPath());
										zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, zeichnung.getOrder(front), Color.TRANSPARENT, Color.TRANSPARENT, bitmap.getPath(), path, 0));
									}
								}
							} else if ((this.type == DrawTypes.FRAME || this.type == DrawTypes.FRAME_FILL) && startPosition.distance(endPosition) >= 10) {
								line.add(new Point2D(0, 0));
								line.add(new Point2D(endKoor.getX() - startKoor.getX(), 0));
								line.add(new Point2D(endKoor.getX() - startKoor.getX(), endKoor.getY() - startKoor.getY()));
								line.add(new Point2D(0, endKoor.getY() - startKoor.getY()));
								line.add(new Point2D(0, 1.0d / detail));
								if (line.size() >= 2) {
									path = b.filter(line, 4.0d / detail, 10.0d / detail);
									undoEsc = true;
									zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, zeichnung.getOrder(front), color, colorFill, path, lineWidth));
								}
							} else if (this.type == DrawTypes.HEADER && startPosition.distance(endPosition) >= 10) {
								line.add(new Point2D(0, 0));
								line.add(new Point2D(endKoor.getX() - startKoor.getX(), 0));
								line.add(new Point2D(endKoor.getX() - startKoor.getX(), endKoor.getY() - startKoor.getY()));
								line.add(new Point2D(0, endKoor.getY() - startKoor.getY()));
								line.add(new Point2D(0, 1.0d / detail));
								if (line.size() >= 2) {
									path = b.filter(line, 4.0d / detail, 10.0d / detail);
									undoEsc = true;
									int undoGroup = zeichnung.getNextUndoGroup();
									zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), DrawTypes.FRAME, zeichnung.getOrder(front), color, colorFill, path, lineWidth), undoGroup);
									double width = Math.abs(endKoor.getX() - startKoor.getX());
									double height = Math.abs(endKoor.getY() - startKoor.getY());
									double x0 = Math.min(endKoor.getX(), startKoor.getX());
									// Uses the larger y because model y grows upward, so x0, y0 is
									// the top-left corner.
									double y0 = Math.max(endKoor.getY(), startKoor.getY());
									// calcPlankopf fills index 0, which is added centred, and
									// indices 1..12, which are added left-aligned. All thirteen
									// texts share the frame's undo group.
									double[] x = new double[13];
									double[] y = new double[13];
									String[] text = new String[13];
									double[] size = new double[13];
									calcPlankopf(x0, y0, width, height, x, y, text, size);
									zeichnung.add(new Element(x[0], y[0], DrawTypes.TEXT_T, zeichnung.getOrder(front), Color.BLACK, Color.TRANSPARENT, text[0], FontStyle.NORMAL, FontAlign.CENTER, 0, size[0]), undoGroup);
									for (int i = 1; i <= 12; i++) {
										zeichnung.add(new Element(x[i], y[i], DrawTypes.TEXT_T, zeichnung.getOrder(front), Color.BLACK, Color.TRANSPARENT, text[i], FontStyle.NORMAL, FontAlign.LEFT, 0, size[i]), undoGroup);
									}
								}
							} else if (this.type == DrawTypes.POLY || this.type == DrawTypes.POLY_FILL) {
								// Releasing a move of at least 4 px within 10 px of the first
								// vertex closes the polygon. Any other move of at least 4 px
								// appends a vertex. A plain click ends the polygon as it stands.
								if (startPosition.distance(endPosition) >= 4 && endPosition.distance(polyPosition) <= 10) {
									polygon.getPoints().clear();
									polygon.toBack();
									pline.add(new Point2D(0, 1.0d / detail));
									if (pline.size() >= 2) {
										path = b.filter(pline, 4.0d / detail, 10.0d / detail);
										undoEsc = true;
										zeichnung.add(new Element(polyKoor.getX(), polyKoor.getY(), this.type, zeichnung.getOrder(front), color, colorFill, path, lineWidth));
									}
								} else if (startPosition.distance(endPosition) >= 4) {
									polygon.toFront();
									polygon.getPoints().add((double) event.getX());
									polygon.getPoints().add((double) event.getY());
									// Vertices are stored relative to polyKoor, the polygon's
									// anchor.
									pline.add(new Point2D(endKoor.getX() - polyKoor.getX(), endKoor.getY() - polyKoor.getY()));
								} else {
									polygon.getPoints().clear();
									polygon.toBack();
									if (pline.size() >= 2) {
										path = b.filter(pline, 4.0d / detail, 10.0d / detail);
										undoEsc = true;
										zeichnung.add(new Element(polyKoor.getX(), polyKoor.getY(), this.type, zeichnung.getOrder(front), color, colorFill, path, lineWidth));
									}
								}
							} else if (zeichnung.getDrawGroup( type) == DrawGroup.STRAIGHT && startPosition.distance(endPosition) >= 4) {
								Point2D p;
								// Snaps the end to an existing point within max(2 × textWidth, 10)
								// pixels, converted to model units. If no point is found and the
								// type is not SURVEY, PROFIL or POINTER, the line snaps to
								// vertical or horizontal.
								if ((p = zeichnung.findClosest(new Point2D(endKoor.getX(), endKoor.getY()), (Math.max(textWidth * 2, 10)) / detail, this.type)) != null) {
									line.add(p.subtract(startKoor));
								} else if (this.type == DrawTypes.SURVEY || this.type == DrawTypes.PROFIL || this.type == DrawTypes.POINTER) {
									line.add(new Point2D(endKoor.getX() - startKoor.getX(), endKoor.getY() - startKoor.getY()));
								} else if (Math.abs(endKoor.getX() - startKoor.getX()) < (0.1d * Math.abs(endKoor.getY() - startKoor.getY()))) {
									line.add(new Point2D(0, endKoor.getY() - startKoor.getY()));
								} else if (Math.abs(endKoor.getY() - startKoor.getY()) < (0.1d * Math.abs(endKoor.getX() - startKoor.getX()))) {
									line.add(new Point2D(endKoor.getX() - startKoor.getX(), 0));
								} else {
									line.add(new Point2D(endKoor.getX() - startKoor.getX(), endKoor.getY() - startKoor.getY()));
								}
								if (line.size() >= 2) {
									path = b.filter(line, 4.0d / detail, 10.0d / detail);
									undoEsc = true;
									zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, zeichnung.getOrder(front), color, colorFill, path, lineWidth));
								}
							}
						} else {
							Point2D p;
							if (this.type == DrawTypes.FLOOD || this.type == DrawTypes.LAKE || this.type == DrawTypes.SIPHON
									|| this.type == DrawTypes.GRID || this.type == DrawTypes.GRID_P || this.type == DrawTypes.SYMBOL) {
								// Area types end with a point at the origin, so their outline
								// closes on its start.
								line.add(new Point2D(0, 0));
							} else if ((p = zeichnung.findClosest(new Point2D(endKoor.getX(), endKoor.getY()), (Math.max(textWidth * 2, 10)) / detail, this.type)) != null) {
								line.add(p.subtract(startKoor));
							}
							path = b.filter(line, 4.0d / detail, 10.0d / detail);
							double curve;
							if (this.type == DrawTypes.LINE_P) {
								curve = 0.1d;
							} else {
								curve = 0.25d;
							}
							bezier = b.interpolate(path, curve);
							// A freehand stroke is added only if the interpolation yields more
							// than one point.
							if (bezier.size() > 1) {
								undoEsc = true;
								if (this.type == DrawTypes.SYMBOL && this.mainApp.getDataModel().getRibbon().isMuster() && symbol != null && symbol.isPattern()) {
									zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), DrawTypes.PATTERN, zeichnung.getOrder(front), color, colorFill, symbol.getName(), curve, path, bezier));
								} else if (this.type == DrawTypes.CURVE) {
									zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, zeichnung.getOrder(front), color, colorFill, curve, path, bezier, lineWidth));
								} else if (this.type == DrawTypes.FLOOD) {
									// A freehand FLOOD outline is stored as an AREA element.
									zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), DrawTypes.AREA, zeichnung.getOrder(front), color, colorFill, curve, path, bezier));
								} else {
									zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), this.type, zeichnung.getOrder(front), color, colorFill, curve, path, bezier));
								}
							}
						}
					}
					// Repaints after every drawing release, whether or not an element was added.
					redraw();
				}
			}
		}
		// Runs on every release, including VORLAGE mode.
		circle.setRadius(-1);
	}

}
