package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Plan2D;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Element;
import de.bratator.draw.FontAlign;
import de.bratator.draw.FontStyle;
import de.bratator.draw.Zeichnung;
import de.bratator.model.Ansicht;
import de.bratator.model.Linie;
import de.bratator.view.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Der Controller für die 2D-Planansicht
 *
 */
public class Plan2DController {
	private BrataTor mainApp;
	private Ansicht ansicht = null;
	private Plan2D plan = new Plan2D();
	private ObservableList<Linie> caveData = null;
	private CaveListController cavelistController;
	private CaveSheetController cavesheetController;
	private BrataTorController bratatorController;
	private CaveDataTableController cavedatatableController;
	private ElementController elementController;
	private DrawingController drawingController;
	private RibbonController ribbonController;
	private boolean status;
	Zeichnung zeichnung = null;
	Point2D startKoor;
	DrawTypes type = DrawTypes.LINE_2;
	ObservableList<Element> sketch = FXCollections.observableArrayList();
	Color color = Color.BLACK;
	Color colorFill = Color.TRANSPARENT;
	FontStyle style = FontStyle.NORMAL;
	FontAlign align = FontAlign.CENTER;
	boolean front = true;

	@FXML
	private VBox plan2DView;
	@FXML
	private Pane plan2D;
	/**
	 * Importiert die SVG-Datei
	 * 
	 * @param file die zu importierende SVG-Datei
	 */
	public void loadQaveSVG(File file) {
		String readline;
		long count = 0;
		BufferedReader br = null;
		int pos, pos1, pos2;
		double x, y, xFirst = 0.0, yFirst = 0.0;
		int posc;
		int i;
		Element sketchElement = null;
		ArrayList<Point2D> sketchPath = null;
		boolean symbol = false;
		boolean line = false;
		boolean first = false;
		boolean offset = true;
		double xOffset = 0.0, yOffset = 0.0;

		// The old sketch is cleared before parsing, so a file that fails partway leaves only the
		// elements read up to that point.
		sketch.clear();
		try {
			br = new BufferedReader(new FileReader(file));
			readline = null;
			String[] coordinates;
			String[] p;
			Color color;
			readline = br.readLine();
			count++;
			readline = br.readLine();
			count++;
			// The first line is skipped unread and the second must contain "DOCTYPE svg". An empty
			// file gives a null here, which ends up in the catch below.
			if (readline.contains("DOCTYPE svg")) {
				while (true) {
					if ((readline = br.readLine()) == null)
						break;
					count++;
					// Tags are matched with startsWith, so they must begin at the start of the
					// line. Everything inside a symbol block is skipped.
					if (readline.startsWith("<symbol")) {
						symbol = true;
						continue;
					}
					if (readline.startsWith("</symbol")) {
						symbol = false;
						continue;
					}
					if (!symbol && readline.startsWith("<path")) {
						line = true;
						// One line can hold several path tags. Each pass cuts the text up to the
						// next "<path" and handles that one.
						while (true) {
							if ((pos = readline.indexOf("<path")) < 0)
								break;
							readline = readline.substring(pos + 5);
							first = true;
							color = Color.GRAY;
							posc = readline.indexOf("stroke=\"");
							if (posc >= 0) {
								// This skips one character after the opening quote of stroke and
								// reads the next six as a hex color.
								color = Color.web("0x" + readline.substring(posc+9,posc+15));
								// Each channel is moved halfway toward white, c -> 1-0.5*(1-c).
								// For example, black 0.0 becomes 0.5 and 1.0 stays 1.0.
								color = Color.color(1-0.5*(1-color.getRed()),1-0.5*(1-color.getGreen()),1-0.5*(1-color.getBlue()));
							}
							pos1 = readline.indexOf(" d=\"");
							if (pos1 >= 0) {
								readline = readline.substring(pos1 + 4);
								// The d value is taken only if it is followed by a quote and a
								// space. Otherwise the path is left out.
								pos2 = readline.indexOf("\" ");
								if (pos2 >= 0) {
									coordinates = readline.substring(0, pos2).split(" ");
									// Tokens are separated by spaces. The loop never reaches the
									// last token.
									for (i = 0; i < coordinates.length - 1; i++) {
										if (coordinates[i].startsWith("M"))
											coordinates[i] = coordinates[i].substring(1);
										else if (coordinates[i].startsWith("C"))
											i += 2;
										// This check is needed because the C skip can move i past
										// the end of the array.
										if (i < coordinates.length - 1) {
											p = coordinates[i].split(",");
											x = Double.parseDouble(p[0]);
											// The y value is negated because SVG y grows downward.
											y = - Double.parseDouble(p[1]);
											// The very first point in the file becomes the origin
											// for all elements, whether it comes from a path or a
											// line.
											if (offset) {
												xOffset = x;
												yOffset = y;
												offset = false;
											}
											// The first point of each path sets the element
											// position. Later points are stored relative to it.
											// With offset (10,-5), points (10,-5),(13,-1) give
											// position (0,0) and path (0,0),(3,4).
											if (first) {
												xFirst = x;
												yFirst = y;
												sketchElement = new Element();
												sketch.add(sketchElement);
												sketchElement.setType(DrawTypes.SKETCH);
												sketchElement.setColor(color);
												sketchPath = new ArrayList<Point2D>();
												sketchElement.setPath(sketchPath);
												sketchElement.setX(xFirst - xOffset);
												sketchElement.setY(yFirst - yOffset);
												sketchPath.add(new Point2D(0,0));
												first = false;
											}
											else {
												sketchPath.add(new Point2D(x-xFirst, y-yFirst));
											}
										}
									}
									// This moves past the handled path so the outer loop finds the
									// next one on the same line.
									readline = readline.substring(pos2 + 2);
								}
							}
						}
						continue;
					}
					// Line tags are read only after at least one path has been seen. Dashed lines
					// are ignored.
					if (line && !symbol && readline.startsWith("<line")) {
						if (!readline.contains("stroke-dasharray")) {
							color = Color.GRAY;
							pos1 = readline.indexOf("stroke=\"");
							if (pos1 >= 0) {
								// pos2 is relative to the substring, so the end index is
								// pos1+pos2+9. The whole value up to the closing quote is used as
								// the color.
								pos2 = readline.substring(pos1 + 9).indexOf("\"");
								if (pos2 >= 0) {
									color = Color.web("0x" + readline.substring(pos1 + 9, pos1 + pos2 + 9));
									color = Color.color(1-0.5*(1-color.getRed()),1-0.5*(1-color.getGreen()),1-0.5*(1-color.getBlue()));
								}
							}
							// A missing coordinate attribute counts as 0.
							xFirst = 0;
							pos1 = readline.indexOf("x1=\"");
							if (pos1 >= 0) {
								pos2 = readline.substring(pos1 + 4).indexOf("\"");
								if (pos2 >= 0)
									xFirst = Double.parseDouble(readline.substring(pos1 + 4, pos1 + pos2 + 4));
							}
							yFirst = 0;
							pos1 = readline.indexOf("y1=\"");
							if (pos1 >= 0) {
								pos2 = readline.substring(pos1 + 4).indexOf("\"");
								if (pos2 >= 0)
									yFirst = - Double.parseDouble(readline.substring(pos1 + 4, pos1 + pos2 + 4));
							}
							x = 0;
							pos1 = readline.indexOf("x2=\"");
							if (pos1 >= 0) {
								pos2 = readline.substring(pos1 + 4).indexOf("\"");
								if (pos2 >= 0)
									x = Double.parseDouble(readline.substring(pos1 + 4, pos1 + pos2 + 4));
							}
							y = 0;
							pos1 = readline.indexOf("y2=\"");
							if (pos1 >= 0) {
								pos2 = readline.substring(pos1 + 4).indexOf("\"");
								if (pos2 >= 0)
									y = - Double.parseDouble(readline.substring(pos1 + 4, pos1 + pos2 + 4));
							}
							if (offset) {
								xOffset = xFirst;
								yOffset = yFirst;
								offset = false;
							}
							sketchElement = new Element();
							sketch.add(sketchElement);
							sketchElement.setType(DrawTypes.SKETCH);
							sketchElement.setColor(color);
							sketchPath = new ArrayList<Point2D>();
							sketchElement.setPath(sketchPath);
							sketchElement.setX(xFirst - xOffset);
							sketchElement.setY(yFirst - yOffset);
							sketchPath.add(new Point2D(0,0));
							// Each line tag becomes a two-point sketch element, anchored at its
							// start point.
							sketchPath.add(new Point2D(x-xFirst, y-yFirst));
							continue;
						}
					}
				}
			}
			else {
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import SVG");
				alert.setContentText(Messages.getString("Plan2DController.KeinSVG") + file.getName());
				alert.create();
				alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				alert.showAndWait();
			}
		} catch (Exception e) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import SVG");
			// count tells how many lines were read before the failure.
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiNichtVollständig"), file.getName(),count));
			alert.create();
			alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			alert.showAndWait();
		} finally {
			if (br != null) {
				// Errors while closing the file are ignored.
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}
	/**
	 * Setzt die Zeichnungsfarbe
	 */
	public void setColor(Color color) {
		this.color = color;
	}
	/**
	 * Setzt die Hintergrundfarbe
	 */
	public void setColorFill(Color colorFill) { this.colorFill = colorFill; }

	/**
	 * Ändert die Farbe
	 */
	public void changeColor(Color color) {
		this.color = color;
		// If an element is selected, the change goes to it and the plan is redrawn. Otherwise only
		// the stored value changes and the ribbon is notified.
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.colorSelected(color);
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}

	/**
	 * Ändert die Hintergrundfarbe
	 */
	public void changeColorFill(Color colorFill) {
		this.colorFill = colorFill;
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.colorFillSelected(colorFill);
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}

	/**
	 * Setzt/ändert die Reihenfolge der Darstellung (vorne/hinten)
	 */
	public void setFront(boolean front) {
		this.front = front;
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.orderSelected(front);
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}
	/**
	 * Invertiert das gewählte Element
	 */
	public void setInvert() {
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.invertSelected();
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}

	/**
	 * Setzt den Zeichnungstyp
	 */
	public void setLineType() {
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.changeTypeSelected(type);
			// The Bezier data is recomputed because the element type changed.
			zeichnung.calcBezier();
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}

	/**
	 * Setzt den Zeichnungstyp
	 */
	public void setSmallLineType(boolean small) {
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.changeSmallLineSelected(small);
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}

	/**
	 * Setzt den Zeichnungstyp
	 */
	public void setEntryLineType(boolean entry) {
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.changeEntryLineSelected(entry);
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}

	/**
	 * Setzt den Schriftstyp für Texte
	 */
	public void setTextStyle() {
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.changeStyleSelected(style);
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}

	/**
	 * Setzt die Ausrichtung für Texte
	 */
	public void setTextAlign() {
		if ((zeichnung != null) && zeichnung.isElementSelected()) {
			zeichnung.changeAlignSelected(align);
			draw();
		}
		else
			ribbonController.handleDrawElement();
	}

	/**
	 * Start für den Outer Bound Algorithmus; liefert derzeit immer 1
	 */
	public int findFloodSart(int x0, int y0, int k) {
		return 1;
	}

	/**
	 * Nächster Schritt für den Outer Bound Algorithmus; liefert derzeit immer 1
	 */
	public int findFloodNext(int x0, int y0, int k) {
		return 1;
	}

	public Point2D getStartKoor() {
		return startKoor;
	}
	
	public Zeichnung getZeichnung() {
		return zeichnung;
	}

	/**
	 * Setzt die Referenz zur Haupt-Applikation
	 * 
	 * @param mainApp
	 */
	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;
	}

	/**
	 * Setzt die Referenz zum Controller für die Höhlenliste
	 * 
	 * @param cavelistController
	 */
	public void setCaveListController(CaveListController cavelistController) {
		this.cavelistController = cavelistController;
	}

	/**
	 * Setzt die Referenz zum CaveSheetController
	 * 
	 * @param cavesheetController
	 */
	public void setCaveSheetController(CaveSheetController cavesheetController) {
		this.cavesheetController = cavesheetController;
	}

	/**
	 * Setzt die Referenz zum BrataTorController
	 * 
	 * @param bratatorController
	 */
	public void setBrataTorController(
			BrataTorController bratatorController) {
		this.bratatorController = bratatorController;
	}

	/**
	 * Setzt die Referenz zum Controller für die Tabellenansicht
	 * 
	 * @param cavedatatableController
	 */
	public void setCaveDataTableController(
			CaveDataTableController cavedatatableController) {
		this.cavedatatableController = cavedatatableController;
	}

	/**
	 * Setzt die Referenz zum ElementController
	 * 
	 * @param elementController
	 */
	public void setElementController(ElementController elementController) {
		this.elementController = elementController;
	}

	/**
	 * Setzt die Referenz zum DrawingController
	 * 
	 * @param drawingController
	 */
	public void setDarwingController(DrawingController drawingController) {
		this.drawingController = drawingController;
	}

	/**
	 * Setzt die Referenz zum Controller für das Ribbon
	 * 
	 * @param ribbonController
	 */
	public void setRibbonController(RibbonController ribbonController) {
		this.ribbonController = ribbonController;
	}

	/**
	 * Setzt die aktive Ansicht
	 * 
	 * @param ansicht
	 */
	public void setAnsicht(Ansicht ansicht) {
		this.ansicht = ansicht;
	}

	/**
	 * Stoppt die Animation
	 */
	public void stopAnimation() {
		plan.Stop();
	}

	public Node getNode() {
		return plan2D;
	}

	/**
	 * Zeigt den Plan an oder versteckt ihn
	 * 
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		plan2D.setVisible(visible);
		if (visible) {
			plan2DView.toFront();
		}
		else {
			// Hiding the plan clears its nodes, stops the animation and drops the cave data.
			plan2D.getChildren().clear();
			plan.Stop();
			caveData = null;
		}
	}

	/**
	 * Liefert true, wenn Anzeige sichtbar ist
	 */
	public boolean isVisible() {
		return plan2D.isVisible();
	}

    /**
     * Fordert den Input-Fokus für das Plan2D.
     */
    public void requestFocus() {
    	plan2D.requestFocus();
    }
}
