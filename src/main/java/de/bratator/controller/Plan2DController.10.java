package de.bratator.controller;

import de.bratator.bundles.Messages;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Element;
import de.bratator.draw.Zeichnung;
import de.bratator.view.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Point2D;
import javafx.scene.control.Alert;
import javafx.scene.paint.Color;

public class Plan2DController {
	ObservableList<Zeichnung> drawings = null;
	SortedList<Zeichnung> sortedDrawings = null;
	ObservableList<Element> sketch = FXCollections.observableArrayList();
	/**
	 * lowers the selected drawings by one position
	 * 
	 * @param selectedDrawings
	 */
	public void downDrawing(ObservableList<Zeichnung> selectedDrawings) {
		// Both lists must hold at least one drawing. The drawing after the last selected one is
		// found by identity (==), so the selection is expected in the same order as drawings, with
		// its last entry the lowest on screen.
		if (selectedDrawings.size() > 0 && drawings.size() > 0) {
			// get the drawing following the last selected one
			Zeichnung bottom = null;
			boolean found = false;
			for (Zeichnung drawing : drawings) {
				if (found) {
					bottom = drawing;
					break;
				}
				if (drawing == selectedDrawings.get(selectedDrawings.size() - 1)) {
					found = true;
				}
			}
			// only if one was found move ist on top of the selected ones
			if (bottom != null) {
				// Worked example: ids 0..4 with ids 1 and 2 selected. The following drawing 3
				// becomes 3 - 2 = 1, and the selected ones become 2 and 3, so the follower now
				// sits above the block.
				bottom.setDrawing_id(bottom.getDrawing_id() - selectedDrawings.size());
			}
			// set the drawings order-id higher
			for (Zeichnung drawing : selectedDrawings) {
				drawing.setDrawing_id(drawing.getDrawing_id() + 1);
			}
			// The order is copied before drawings is modified, so the renumbering loop walks a
			// fixed sequence.
			ObservableList<Zeichnung> drawingsToUpdate =
					FXCollections.observableArrayList(sortedDrawings);
			drawings.removeAll(drawingsToUpdate);
			int i = 0;
			for (Zeichnung drawing : drawingsToUpdate) {
				// Ids are rewritten to 0..n-1 in the order of sortedDrawings, which closes any
				// gaps or duplicates the two shifts above could leave.
				drawing.setDrawing_id(i);
				drawings.add(drawing);
				i++;
			}
		}
	}


	public void loadDXF(File file) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String readline = null;
			readline = br.readLine();
			// Only the second line decides the format, and "SECTION" is tested before "TopoDroid".
			// A file with fewer than two lines yields null here and ends in the catch branch with
			// the load error.
			readline = br.readLine();
			if (readline.contains("SECTION")) {
				// The chosen loader opens the file again; this reader stays open until the finally
				// block.
				loadPocketTopoDXF(file);
			} else if (readline.contains("TopoDroid")) {
				loadTopoDroidDXF(file);
			} else {
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import DXF");
				alert.setContentText(Messages.getString("Plan2DController.KeinDXF") + file.getName()); //$NON-NLS-1$
				alert.create();
				alert.getDialogPane()
						.setMinHeight(Double.NEGATIVE_INFINITY);
				alert.showAndWait();
			}
		} catch (Exception e) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import DXF");
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiLaden"), file //$NON-NLS-1$
					.getName()));
			alert.create();
			alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			alert.showAndWait();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/*****************************************************************************
	 * load DXF File create Sketch from DXF from TopoDroid
	 ****************************************************************************/
	public void loadTopoDroidDXF(File file) {
		BufferedReader br = null;
		// Counts every line read. It is shown in the error message so a truncated or malformed
		// file can be located.
		long count = 0;
		Element sketchElement = null;
		ArrayList<Point2D> sketchPath = null;
		boolean bPolyline = false;
		boolean first = false;
		// The first coordinate read in the whole file becomes the origin. Each element's X/Y is
		// relative to it, and its path points are relative to the element's own first point.
		// Example: origin (105, 20), polyline starting at (110, 25) gives X/Y (5, 5), and a later
		// vertex (112, 30) gives path point (2, 5).
		boolean offset = true;
		double xFirst = 0;
		double yFirst = 0;
		double xOffset = 0;
		double yOffset = 0;
		double scale = 1;
		// The sketch is cleared before parsing. If an exception occurs, the elements added before
		// it stay in the sketch.
		sketch.clear();
		try {
			br = new BufferedReader(new FileReader(file));
			String readline = null;
			readline = br.readLine();
			count++;
			readline = br.readLine();
			count++;
			if (readline.contains("TopoDroid")) {
				while ((readline = br.readLine()) != null) {
					count++;
					// Entity names must match the whole line exactly and case-sensitively. All
					// other lines, including leftover value lines of skipped entities, are ignored
					// by this loop.
					if (readline.equals("POLYLINE")) {
						bPolyline = true;
						first = true;
						sketchElement = new Element();
						sketchElement.setType(DrawTypes.SKETCH);
						sketchPath = new ArrayList<Point2D>();
						sketchElement.setPath(sketchPath);
						sketchElement.setColor(Color.GRAY);
					} else if (readline.equals("VERTEX")) {
						readline = br.readLine();
						count++;
						// DXF lines come as group-code/value pairs, so skipping reads two lines
						// per step to stay on code lines. TopoDroid pads codes to "  10";
						// PocketTopo writes "10". If the file ends here, readline is null and the
						// following parse throws, which leads to the incomplete-file alert.
						while (readline != null && !readline.equals("  10")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						double x = Double.parseDouble(readline) * scale;
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("  20")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						double y = Double.parseDouble(readline) * scale;
						if (offset) {
							xOffset = x;
							yOffset = y;
							offset = false;
						}
						if (first) {
							xFirst = x;
							yFirst = y;
							sketchElement.setX(xFirst - xOffset);
							sketchElement.setY(yFirst - yOffset);
							first = false;
						}
						// A VERTEX seen before any POLYLINE finds sketchPath null and aborts the
						// import through the catch block.
						sketchPath.add(new Point2D((x - xFirst), (y - yFirst)));
					} else if (readline.equals("SEQEND")) {
						// The element is added only while a polyline is open, so a stray or
						// repeated SEQEND cannot add it twice.
						if (bPolyline) {
							sketch.add(sketchElement);
							bPolyline = false;
						}
					} else if (readline.equals("LINE")) {
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("  8")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						// Only lines on the LEG or SPLAY layers (group 8) are imported; lines on
						// any other layer are skipped.
						if (readline.equals("LEG") || readline.equals("SPLAY")) {
							sketchElement = new Element();
							sketchElement.setType(DrawTypes.SKETCH);
							sketchPath = new ArrayList<Point2D>();
							sketchElement.setPath(sketchPath);
							sketchElement.setColor(Color.PINK);
							readline = br.readLine();
							count++;
							while (readline != null && !readline.equals("  10")) {
								// skip all additional lines
								readline = br.readLine();
								count++;
								readline = br.readLine();
								count++;
							}
							readline = br.readLine();
							count++;
							xFirst = Double.parseDouble(readline) * scale;
							readline = br.readLine();
							count++;
							while (readline != null && !readline.equals("  20")) {
								// skip all additional lines
								readline = br.readLine();
								count++;
								readline = br.readLine();
								count++;
							}
							readline = br.readLine();
							count++;
							yFirst = Double.parseDouble(readline) * scale;
							readline = br.readLine();
							count++;
							while (readline != null && !readline.equals("  11")) {
								// skip all additional lines
								readline = br.readLine();
								count++;
								readline = br.readLine();
								count++;
							}
							readline = br.readLine();
							count++;
							double x = Double.parseDouble(readline) * scale;
							readline = br.readLine();
							count++;
							while (readline != null && !readline.equals("  21")) {
								// skip all additional lines
								readline = br.readLine();
								count++;
								readline = br.readLine();
								count++;
							}
							readline = br.readLine();
							count++;
							double y = Double.parseDouble(readline) * scale;
							// For lines, the file origin is taken from the end point (codes
							// 11/21), not the start point.
							if (offset) {
								xOffset = x;
								yOffset = y;
								offset = false;
							}
							sketchElement.setX(xFirst - xOffset);
							sketchElement.setY(yFirst - yOffset);
							// A line becomes a two-point path: its start at (0, 0) and its end
							// relative to the start.
							sketchPath.add(new Point2D(0.0, 0.0));
							sketchPath.add(new Point2D((x - xFirst), (y - yFirst)));
							sketch.add(sketchElement);
						}
					}
				}
			} else {
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import DXF");
				alert.setContentText(Messages.getString("Plan2DController.KeinDXF") + file.getName()); //$NON-NLS-1$
				alert.create();
				alert.getDialogPane()
						.setMinHeight(Double.NEGATIVE_INFINITY);
				alert.showAndWait();
			}
		} catch (Exception e) {
			// Any failure, including NumberFormatException or NullPointerException from a missing
			// value, reports the file name and the number of lines read.
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import DXF");
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiNichtVollständig"), file //$NON-NLS-1$
					.getName(), count));
			alert.create();
			alert.getDialogPane()
					.setMinHeight(Double.NEGATIVE_INFINITY);
			alert.showAndWait();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/*****************************************************************************
	 * load DXF File create Sketch from DXF from PocketTopo <br>
	 * check read line case-sensitiv
	 ****************************************************************************/
	public void loadPocketTopoDXF(File file) {
		BufferedReader br = null;
		long count = 0;
		Element sketchElement = null;
		ArrayList<Point2D> sketchPath = null;
		boolean bPolyline = false;
		boolean first = false;
		boolean offset = true;
		double xFirst = 0;
		double yFirst = 0;
		double xOffset = 0;
		double yOffset = 0;
		sketch.clear();
		try {
			br = new BufferedReader(new FileReader(file));
			String readline = null;
			readline = br.readLine();
			count++;
			readline = br.readLine();
			count++;
			if (readline.contains("SECTION")) {
				while ((readline = br.readLine()) != null) {
					count++;
					if (readline.equals("POLYLINE")) {
						readline = br.readLine();
						count++;
						// Group 62 carries the DXF color number of the polyline. The value line
						// after it picks the display color.
						while (readline != null && !readline.equals("62")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						bPolyline = true;
						first = true;
						sketchElement = new Element();
						sketchElement.setType(DrawTypes.SKETCH);
						sketchPath = new ArrayList<Point2D>();
						sketchElement.setPath(sketchPath);

						// A non-numeric color value throws and ends the import through the catch
						// block. Numbers not listed fall back to gray.
						switch ((int) Long.parseLong(readline)) {
						case 1:
							sketchElement.setColor(Color.PINK);
							break;
						case 9:
							sketchElement.setColor(Color.LIGHTGRAY);
							break;
						case 3:
							sketchElement.setColor(Color.LIGHTGREEN);
							break;
						case 5:
							sketchElement.setColor(Color.LIGHTBLUE);
							break;
						case 30:
							sketchElement.setColor(Color.LIGHTSALMON);
							break;
						case 32:
							sketchElement.setColor(Color.BURLYWOOD);
							break;
						default:
							sketchElement.setColor(Color.GRAY);
						}
					} else if (readline.equals("VERTEX")) {
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("10")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						// PocketTopo coordinates are divided by 1000, e.g. 12500 becomes 12.5,
						// whereas TopoDroid values keep scale 1.
						double x = Double.parseDouble(readline) / 1000;
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("20")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						double y = Double.parseDouble(readline) / 1000;
						if (offset) {
							xOffset = x;
							yOffset = y;
							offset = false;
						}
						if (first) {
							xFirst = x;
							yFirst = y;
							sketchElement.setX(xFirst - xOffset);
							sketchElement.setY(yFirst - yOffset);
							first = false;
						}
						sketchPath.add(new Point2D((x - xFirst), (y - yFirst)));
					} else if (readline.equals("SEQEND")) {
						if (bPolyline) {
							sketch.add(sketchElement);
							bPolyline = false;
						}
					} else if (readline.equals("LINE")) {
						readline = br.readLine();
						count++;
						// The color code must come before the coordinate codes 10/20/11/21,
						// because the search only moves forward through the file.
						while (readline != null && !readline.equals("62")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						sketchElement = new Element();
						sketchElement.setType(DrawTypes.SKETCH);
						sketchPath = new ArrayList<Point2D>();
						sketchElement.setPath(sketchPath);
						switch ((int) Long.parseLong(readline)) {
						case 1:
							sketchElement.setColor(Color.PINK);
							break;
						case 9:
							sketchElement.setColor(Color.LIGHTGRAY);
							break;
						case 3:
							sketchElement.setColor(Color.LIGHTGREEN);
							break;
						case 5:
							sketchElement.setColor(Color.LIGHTBLUE);
							break;
						case 30:
							sketchElement.setColor(Color.LIGHTSALMON);
							break;
						case 32:
							sketchElement.setColor(Color.BURLYWOOD);
							break;
						default:
							sketchElement.setColor(Color.GRAY);
						}
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("10")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						xFirst = Double.parseDouble(readline) / 1000;
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("20")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						yFirst = Double.parseDouble(readline) / 1000;
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("11")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						double x = Double.parseDouble(readline) / 1000;
						readline = br.readLine();
						count++;
						while (readline != null && !readline.equals("21")) {
							// skip all additional lines
							readline = br.readLine();
							count++;
							readline = br.readLine();
							count++;
						}
						readline = br.readLine();
						count++;
						double y = Double.parseDouble(readline) / 1000;
						// Lines here never set the origin. Only a VERTEX does, so lines read
						// before the first vertex are placed relative to (0, 0).
						sketchElement.setX(xFirst - xOffset);
						sketchElement.setY(yFirst - yOffset);
						sketchPath.add(new Point2D(0.0, 0.0));
						sketchPath.add(new Point2D((x - xFirst), (y - yFirst)));
						sketch.add(sketchElement);
					}
				}
			} else {
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import DXF");
				alert.setContentText(Messages.getString("Plan2DController.KeinDXF") + file.getName()); //$NON-NLS-1$
				alert.create();
				alert.getDialogPane()
						.setMinHeight(Double.NEGATIVE_INFINITY);
				alert.showAndWait();
			}
		} catch (Exception e) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import DXF");
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiNichtVollständig"), file //$NON-NLS-1$
					.getName(), count));
			alert.create();
			alert.getDialogPane()
					.setMinHeight(Double.NEGATIVE_INFINITY);
			alert.showAndWait();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * loads an import file in svg format and loads the data in the project
	 * 
	 * @param file
	 */
	public void loadSVG(File file) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			// read first two lines for checking the correct format
			String readline = null;
			readline = br.readLine();
			readline = br.readLine();
			// Only the second line is checked for the SVG doctype before handing the file to
			// loadQaveSVG.
			if (readline.contains("DOCTYPE svg")) {
				loadQaveSVG(file);
			} else {
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import DXF");
				alert.setContentText(Messages.getString("Plan2DController.KeinSVG") + file.getName()); //$NON-NLS-1$
				alert.create();
				alert.getDialogPane()
						.setMinHeight(Double.NEGATIVE_INFINITY);
				alert.showAndWait();
			}
		} catch (Exception e) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import SVG");
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiLaden"), file //$NON-NLS-1$
					.getName()));
			alert.create();
			alert.getDialogPane()
					.setMinHeight(Double.NEGATIVE_INFINITY);
			alert.showAndWait();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
