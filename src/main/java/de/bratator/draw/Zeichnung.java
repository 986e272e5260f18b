/*
 * Keeps one drawing as an observable list of elements and provides the editing, undo and redo, hit
 * testing, canvas rendering and SVG export that act on it. Each editing method stores snapshots or
 * removed elements on undoList under an undo group number one above the last entry's, and clears
 * redoList; undoLast and redoLast move whole groups between the two lists. drawElements walks
 * sortedElements, ordered by each element's order and selection state, and derives line width,
 * dashes, symbols and detail limits from a case number that drawTypesCases maps from the element
 * type. It paints onto a JavaFX canvas and, when setSelectedPoint has stored a point, toggles the
 * selection of the element found there. exportElements repeats the same style derivation but
 * writes SVG markup lines to a PrintWriter. The bounds from calcZeichnung, the image cache and the
 * mode and colour fields are shared by these paths.
 */
package de.bratator.draw;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.KeyModusTypes;
import de.bratator.enums.Maudfstab;
import de.bratator.enums.Regel;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.model.Symbol;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Random;
import java.util.prefs.Preferences;
import javafx.beans.Observable;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Zeichnungen
 * 
 */
@XmlType(propOrder = { "drawing_id", "bezeichnung", "displayType", "maßstab", "drawGrid", "drawMesslinien", "regel",
    "auswahl", "selected", "draftFile", "draftX", "draftY", "draftZoom", "draftAngle", "draftMirror",
    "draftDisplay", "elements" })
public class Zeichnung {

  // Held as a JavaFX property so that views can bind to the id; getDrawing_id and setDrawing_id
  // both go through drawing_idProperty, so listeners on the property see every change.
  private LongProperty          drawing_id      = new SimpleLongProperty();
  // The four bounds are in drawing coordinates and are written only by calcZeichnung; their
  // getters are marked @XmlTransient, so they are never saved, and they read 0 until calcZeichnung
  // has run once.
  private double                minx;
  private double                miny;
  private double                maxx;
  private double                maxy;

  private String                bezeichnung;
  private DisplayTypes          displayType;
  private Maudfstab             maßstab;
  // A new drawing starts selected, because the constructor sets this flag to true rather than
  // leaving the Java default of false.
  private boolean               selected;

  // The extractor makes order and selection changes fire list updates, so sortedElements re-sorts whenever
  // an element is reordered, selected or deselected. Without it, only adds and removes would reorder the
  // sorted view.
  private ObservableList<Element> elements      = FXCollections
      .observableArrayList(Zeichnung::observablesOf);
  // Sorted read-only view over elements, using the comparator set in the constructor;
  // drawElements, exportElements, orderSelected and the rock grouping all iterate this view, so an
  // element with a higher order is painted later and ends up over lower ones.
  private SortedList<Element>   sortedElements;
  // Undo stack: the last entry always carries the newest undo group, and undoLast pops every
  // trailing entry that shares that number. Entries are clones or the removed elements themselves,
  // and undoRef on each entry names the live element to act on.
  private ObservableList<Element> undoList  = FXCollections.observableArrayList();
  // Redo stack, filled only by undoLast and drained by redoLast; every editing method clears it,
  // so redo is possible only straight after one or more undos with no edit in between.
  private ObservableList<Element> redoList  = FXCollections.observableArrayList();
  // Supplied from outside through setClipboardElements; copySelected, pasteSelected and
  // pasteSelectedCursor use it directly, so it has to be set before any of them is called.
  private ObservableList<Element> clipboardElements;
  // Placement of the underlay drawn by drawDraft: draftX and draftY are offsets in drawing units,
  // draftZoom is a percentage, draftAngle is in degrees, and draftMirror takes effect only outside
  // the GRUNDRISS display type.
  private String draftFile;
  private double draftX;
  private double draftY;
  private double draftZoom;
  private double draftAngle;
  private boolean draftMirror = false;
  private boolean draftDisplay = false;
  private boolean drawMesslinien = true;
  private String auswahl;
  private Regel regel       = Regel.KEINE;
  private boolean drawGrid  = false;

  private Bezier b                      = new Bezier();

  // Drawing coordinate for a single hit test, set by setSelectedPoint; drawElements tests every
  // visible element against it and sets it back to null at its end, so each stored point is used
  // by exactly one redraw.
  private Point2D selectedKoor          = null;
  private Point2D selectedPosition      = null;
  // The one element picked or pasted most recently, or null when a pick or paste touched several
  // elements, after deselectAll, or after a deselecting click.
  private Element  lastSelectedElement  = null;

  // Current interaction mode; drawElements uses it to recolour elements that would be invisible,
  // to suppress the selection highlight, to decide which pick sets lastSelectedElement and to
  // delete the selection in DELETE mode.
  DrawModus modus                       = DrawModus.VIEW;

  // When this is WHITE, drawElements and exportElements swap pure black and pure white in element
  // colours; when it is GRAY, drawElements paints every visible element in grey tones instead of
  // its own colours.
  Color defaultColor = Color.BLACK;
  // Colour painted by the eraser case numbers 121 to 123 in VIEW, DRAW and VORLAGE modes; in other
  // modes they show magenta and pink instead.
  Color eraseColor = Color.WHITE;

  // Three parallel lists forming the image cache: index i holds the requested path, the file path
  // actually loaded and the Image. Entries are only ever appended, and lookup is a linear search
  // over the requested paths.
  private ArrayList<String> cacheImagePath = new ArrayList<String>();
  private ArrayList<String> cacheImageFile = new ArrayList<String>();
  private ArrayList<Image>  cacheImage     = new ArrayList<Image>();

  // Set through setMainApp; getCacheImage reads its getFile result when an image path does not
  // exist, so it must be set before such an image is drawn or exported.
  BrataTor                 mainApp;
  
  // Starts with empty name, draft file and selection strings and the drawing selected, then builds
  // sortedElements on elements. The comparator puts nulls first, sorts by ascending order and, for
  // equal order, puts unselected before selected elements. Example: orders 2 (selected), 1 and 2
  // sort as 1, 2, 2 (selected), so the selected one is painted last among its peers.
  public Zeichnung() {
    this.setBezeichnung("");
    this.setDraftFile("");
    this.setAuswahl("");
    this.selected = true;
    // The sorted view is built here on the list that elements holds at construction, so the
    // comparator below applies to that list.
    sortedElements = new SortedList<Element>(elements);
    sortedElements.setComparator(new Comparator<Element>() {
      @Override
      public int compare(Element o1, Element o2) {
        if (o1 == null && o2 == null) {
          return 0;
        }
        if (o1 == null) {
          return -1;
        }
        if (o2 == null) {
          return 1;
        }
        if (o1.getOrder() < o2.getOrder()) {
          return -1;
        }
        if (o1.getOrder() > o2.getOrder()) {
          return 1;
        }
        // Same order: the selected element sorts after the unselected one, which makes
        // drawElements paint it on top.
        if (o1.isSelected() == false && o2.isSelected() == true) {
          return -1;
        }
        if (o1.isSelected() == true && o2.isSelected() == false) {
          return 1;
        }
        return 0;
      }
    });
  }

  /**
   * Getter für Zeichnungs ID
   * 
   * @return Zeichnungs ID
   */
  public final long getDrawing_id() {
    return drawing_idProperty().get();
  }

  /**
   * Setter für Zeichnungs ID
   * 
   * @param drawing_id Zeichnungs ID
   */
  public final void setDrawing_id(long drawing_id) {
    this.drawing_idProperty().set(drawing_id);
  }

  /**
   * Zugriff auf Property der Drawing-ID
   * 
   * @return Property der Drawing-ID
   */
  public LongProperty drawing_idProperty() {
    return drawing_id;
  }

  // Excluded from XML; the bounds are derived data that calcZeichnung recomputes from the
  // elements.
  @XmlTransient
  public double getMinx() {
    return minx;
  }

  public void setMinx(double minx) {
    this.minx = minx;
  }

  @XmlTransient
  public double getMiny() {
    return miny;
  }

  public void setMiny(double miny) {
    this.miny = miny;
  }

  @XmlTransient
  public double getMaxx() {
    return maxx;
  }

  public void setMaxx(double maxx) {
    this.maxx = maxx;
  }

  @XmlTransient
  public double getMaxy() {
    return maxy;
  }

  public void setMaxy(double maxy) {
    this.maxy = maxy;
  }

  // Builds a new point on every call from the bounds that calcZeichnung last computed.
  public final Point2D getMax() {
    return new Point2D(this.maxx, this.maxy);
  }

  public final Point2D getMin() {
    return new Point2D(this.minx, this.miny);
  }

  public Maudfstab getMaßstab() {
    return maßstab;
  }

  public void setMaßstab(Maudfstab maßstab) {
    this.maßstab = maßstab;
  }

  public String getAuswahl() {
    return auswahl;
  }

  public void setAuswahl(String auswahl) {
    this.auswahl = auswahl;
  }

  public Regel getRegel() {
    return regel;
  }

  public void setRegel(Regel regel) {
    this.regel = regel;
  }

  public boolean isDrawMesslinien() {
    return drawMesslinien;
  }

  public void setDrawMesslinien(boolean drawMesslinien) {
    this.drawMesslinien = drawMesslinien;
  }

  public DisplayTypes getDisplayType() {
    return displayType;
  }

  public void setDisplayType(DisplayTypes displayTpy) {
    this.displayType = displayTpy;
  }

  public String getBezeichnung() {
    return bezeichnung;
  }

  public void setBezeichnung(String bezeichnung) {
    this.bezeichnung = bezeichnung;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isSelected() {
    return selected;
  }

  public String getDraftFile() {
    return draftFile;
  }

  public void setDraftFile(String draftFile) {
    this.draftFile = draftFile;
  }

  public double getDraftX() {
    return draftX;
  }

  public void setDraftX(double draftX) {
    this.draftX = draftX;
  }

  public double getDraftY() {
    return draftY;
  }

  public void setDraftY(double draftY) {
    this.draftY = draftY;
  }

  public double getDraftZoom() {
    return draftZoom;
  }

  public void setDraftZoom(double draftZoom) {
    this.draftZoom = draftZoom;
  }

  public boolean isDraftDisplay() {
    return draftDisplay;
  }

  public void setDraftDisplay(boolean draftDisplay) {
    this.draftDisplay = draftDisplay;
  }

  public double getDraftAngle() {
    return draftAngle;
  }

  public void setDraftAngle(double draftAngle) {
    this.draftAngle = draftAngle;
  }

  public boolean isDraftMirror() {
    return draftMirror;
  }

  public void setDraftMirror(boolean draftMirror) {
    this.draftMirror = draftMirror;
  }

  public boolean isDrawGrid() {
    return drawGrid;
  }

  public void setDrawGrid(boolean drawGrid) {
    this.drawGrid = drawGrid;
  }

  public void setDefaultColor(Color defaultColor) {
    this.defaultColor = defaultColor;
  }

  public void setEraseColor(Color eraseColor) {
    this.eraseColor = eraseColor;
  }

  public ObservableList<Element> getElements() {
    return elements;
  }

  public void setElements(ObservableList<Element> elements) {
    this.elements = elements;
  }

  @XmlTransient
  public Bezier getB() {
    return b;
  }

  @XmlTransient
  public DrawModus getModus() {
    return modus;
  }

  public void setModus(DrawModus modus) {
    this.modus = modus;
  }

  // The list is stored by reference, so copySelected fills the caller's own list and pasting reads
  // whatever that list holds at the time.
  public void setClipboardElements(ObservableList<Element> clipboardElements) {
    this.clipboardElements = clipboardElements;
  }

  // Arms one hit test: the next drawElements call checks every visible element against
  // selectedKoor, toggles the one it finds and then clears selectedKoor.
  public void setSelectedPoint(final Point2D selectedPosition, final Point2D selectedKoor) {
    this.selectedPosition = selectedPosition;
    this.selectedKoor = selectedKoor;
  }

  // Selects every element whose anchor point, turned into canvas pixels, lies inside the path
  // currently built on gc, so the caller must have built that path first. x is (anchor x - center
  // x) * zoom + width / 2, and y is flipped because canvas y grows downward. Example: center
  // (0,0), zoom 10, width 800 and anchor (5,2) give pixel x 450 and y height / 2 - 20. Elements
  // already selected stay selected.
  public void selectPath(final GraphicsContext gc, final double width, final double height, final Point2D center,
      final double zoom) {
    int count = 0;
    for (Element e : elements) {
      double x = (-center.getX() + e.getX()) * zoom + width / 2d;
      double y = (center.getY() - e.getY()) * zoom + height / 2d;

      if (gc.isPointInPath(x, y)) {
        e.setSelected(true);
        this.lastSelectedElement = e;
        count++;
      }
    }
    // With several hits there is no single last element, so it is cleared; with no hit at all, the
    // earlier value is left unchanged.
    if (count > 1) {
      this.lastSelectedElement = null;
    }
  }

  public Element getLastSelectedElement() {
    return this.lastSelectedElement;
  }

  // Returns the first text element, in list order, whose text box contains the drawing point such,
  // or null. Box height in drawing units is scale / 72 * 2.54 * maßstab / 100; width comes from
  // laying out a JavaFX Text in the element's font, converted the same way, plus a quarter of the
  // height. Example: scale 12 and maßstab 500 give height 12 / 72 * 2.54 * 5 ≈ 2.12. drawElements
  // uses the same box for its own text hit test.
  public Element getFirstText(final Point2D such, final double maßstab, final Setup setup) {
    for (Element e : elements) {
      if (getDrawGroup(e.getType()) == DrawGroup.TEXT) {
        String drawFont;
        switch (e.getType()) {
          case TEXT_A:
            drawFont = setup.getFont1();
            break;
          case TEXT_T:
            drawFont = setup.getFont2();
            break;
          case TEXT_C:
            drawFont = setup.getFont3();
            break;
          default:
            // Any other text type is measured in Arial, so its box matches the font that
            // calcZeichnung uses for it.
            drawFont = "Arial";
        }
        double fHoehe = e.getScale() / 72d * 2.54d * maßstab / 100d;
        Text t = new Text(e.getText());
        t.setFont(new Font(drawFont, e.getScale()));
        double fBreite = t.getLayoutBounds().getWidth() / 72d * 2.54d * maßstab / 100d + fHoehe / 4;
        double xmin;
        double xmax;
        // The box extends according to alignment: left-aligned text runs from the anchor to
        // +width, right-aligned from -width to the anchor, and centred text half the width each
        // way.
        if (e.getAlign() == FontAlign.LEFT) {
          xmin = 0;
          xmax = fBreite;
        } else if (e.getAlign() == FontAlign.RIGHT) {
          xmin = -fBreite;
          xmax = 0;
        } else {
          xmin = -fBreite / 2d;
          xmax = fBreite / 2d;
        }
        double fWinkel = e.getAngle() / 180d * Math.PI;

        // Suchpunkt in das gedrehte Koordinatensystem des Textes transformieren
        double xt = such.getX() - e.getX();
        double yt = such.getY() - e.getY();
        // Rotates the offset by +angle; the canvas draws the text rotated by angle in y-down
        // screen space, which is -angle in these y-up coordinates, so this brings the point back
        // into the text's unrotated frame where the box is axis-aligned.
        double px = Math.cos(fWinkel) * xt - Math.sin(fWinkel) * yt;
        double py = Math.sin(fWinkel) * xt + Math.cos(fWinkel) * yt;
        // Lines are counted from newline characters, and the vertical limit is lines * height /
        // 1.75 either side of the anchor. Example: two lines of height 2.12 accept |py| up to 2 *
        // 2.12 / 1.75 ≈ 2.42.
        int lines = 1;
        for (int i = 0; i < e.getText().length(); i++) {
          if (e.getText().charAt(i) == '\n') {
            lines++;
          }
        }
        if (px >= xmin && px <= xmax && Math.abs(py) <= lines * fHoehe / 1.75d) {
          return e;
        }
      }
    }
    return null;
  }

  // Clears selection on every element without any undo entry, since selection changes are never
  // recorded on undoList.
  public void deselectAll() {
    for (Element e : elements) {
      e.setSelected(false);
    }
    this.lastSelectedElement = null;
  }

  // Stops at the first selected element; drawElements calls this to decide whether DELETE mode has
  // anything to remove after a pick.
  public boolean isElementSelected() {
    for (Element e : elements) {
      if (e.isSelected()) {
        return true;
      }
    }
    return false;
  }

  // orderSelected subtracts this count from the bottom order so that a block of n selected
  // elements ends just below the lowest existing order.
  public long countElementSelected() {
    long i = 0;
    for (Element element : this.elements) {
      if (element.isSelected()) {
        i++;
      }
    }
    return i;
  }

  // Returns the number for a new undo group: one above the group of the last undo entry, or 0 when
  // the list is empty. Example: a last entry in group 7 gives 8. The editing methods compute the
  // same value inline.
  public int undoGroup() {
    int ug = 0;
    if (this.undoList.size() > 0) {
      ug = this.undoList.get(this.undoList.size() - 1).getUndoGroup() + 1;
    }
    return ug;
  }

  // Same rule as undoGroup; passing its result to add(element, undoRef) and remove(element,
  // undoRef) puts several edits into one undo step that undoLast reverses together.
  public int getNextUndoGroup() {
    int undoRef = 0;
    if (undoList.size() > 0) {
      undoRef = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
    }
    return undoRef;
  }

  // Returns an order just above the highest (top) or just below the lowest existing order. The
  // search starts at 0, so top always gives at least 1 and bottom at most -1. Example: orders 3, 5
  // and -2 give 6 for top and -3 for bottom; an empty drawing gives 1 and -1.
  public long getOrder(final boolean top) {
    long order = 0;

    // höchste bzw. niedrigste vorhandene Order suchen
    if (top) {
      for (Element e : this.elements) {
        order = Math.max(order, e.getOrder());
      }
    } else {
      for (Element e : this.elements) {
        order = Math.min(order, e.getOrder());
      }
    }
    
    // Order erhöhen bzw. verringern
    if (top) {
      order++;
    } else {
      order--;      
    }

    return order;
  }

  // Appends the element and records the addition: command ADD, a new undo group and undoRef
  // pointing at the element itself. A clone goes on the undo list, so later changes to the live
  // element do not alter the record, and undoLast removes undoRef from elements again. Any pending
  // redo is dropped.
  public void add(final Element element) {
    // Element hinzufügen
    this.elements.add(element);

    // Undo
    element.setUndoCommand(UndoCommand.ADD);
    int ug = 0;
    if (this.undoList.size() > 0) {
      ug = this.undoList.get(this.undoList.size() - 1).getUndoGroup() + 1;
    }
    element.setUndoGroup(ug);
    element.setUndoRef(element);
    this.undoList.add(element.clone());
    this.redoList.clear();
  }

  // Same as add but joins the given undo group instead of opening a new one, so several adds and
  // removes are undone in one step; mirrorSelectedCursor, clipSelected, deletePoint and
  // connectLines use it that way.
  public void add(final Element element, final int undoRef) {
    // Element hinzufügen
    this.elements.add(element);

    // Undo
    element.setUndoCommand(UndoCommand.ADD);
    element.setUndoGroup(undoRef);
    element.setUndoRef(element);
    this.undoList.add(element.clone());
    this.redoList.clear();
  }

  // Records the removal under a new undo group. The element itself, not a clone, goes on the undo
  // list with undoRef pointing at itself, so undoLast puts back the very same instance.
  public void remove(final Element element) {
    int ug = 0;
    if (this.undoList.size() > 0) {
      ug = this.undoList.get(this.undoList.size() - 1).getUndoGroup() + 1;
    }
    element.setUndoCommand(UndoCommand.REMOVE);
    element.setUndoGroup(ug);
    element.setUndoRef(element);
    this.undoList.add(element);
    this.elements.remove(element);
    this.redoList.clear();
  }

  // Joins the given undo group; paired with add(element, undoRef) it replaces one element by
  // others as a single undo step.
  public void remove(final Element element, final int undoRef) {
    element.setUndoCommand(UndoCommand.REMOVE);
    element.setUndoGroup(undoRef);
    element.setUndoRef(element);
    this.undoList.add(element);
    this.elements.remove(element);
    this.redoList.clear();
  }

  // Removes every selected element as one undo group. The elements are collected first and removed
  // with removeAll after the loop, since removing from elements while iterating over it would
  // throw ConcurrentModificationException.
  public void removeSelected() {
    // Undo vorbereiten
    final ObservableList<Element> delList = FXCollections.observableArrayList();
    int undoRef = 0;
    if (this.undoList.size() > 0) {
      undoRef = this.undoList.get(this.undoList.size() - 1).getUndoGroup() + 1;
    }
    for (Element ik : this.elements) {
      if (ik.isSelected()) {
        ik.setUndoCommand(UndoCommand.REMOVE);
        ik.setUndoGroup(undoRef);
        ik.setUndoRef(ik);
        // Liste der zu löschenen Elemente vorbereiten
        delList.add(ik);
        // Undo vorbereiten
        this.undoList.add(ik);
      }
    }
    // Liste löschen
    this.elements.removeAll(delList);
    this.redoList.clear();
  }

  // Replaces the clipboard contents with clones of the selected elements, in list order. Copying
  // records nothing on the undo list and does not clear redo.
  public void copySelected() {
    // Entferenen aller alten Elemente
    this.clipboardElements.clear();
    // Füge allerneuen kopien ein
    for (Element ik : this.elements) {
      if (ik.isSelected()) {
        this.clipboardElements.add(ik.clone());
      }
    }
  }

  // Adds a new clone of every clipboard entry at its stored position, all in one undo group, and
  // selects the new elements; elements selected before stay selected. Because each entry is cloned
  // again, the clipboard itself is left as it was and can be pasted again.
  public void pasteSelected() {
    // Bei leerer Menge gleich die Funktion verlassen
    if (this.clipboardElements.size() == 0) {
      return;
    }

    // Undo vorbereiten
    int undoRef = 0;
    if (this.undoList.size() > 0) {
      undoRef = this.undoList.get(this.undoList.size() - 1).getUndoGroup() + 1;
    }

    int count = 0;
    // neue elemente am ende des Arrays
    for (Element ik : this.clipboardElements) {
      // new element anlegen
      Element k = ik.clone();
      k.setUndoCommand(UndoCommand.ADD);
      k.setUndoGroup(undoRef);
      k.setUndoRef(k);
      // Rebuilds the bezier list from path and curve so the pasted element can be drawn and
      // hit-tested straight away.
      k.setBezier(b.interpolate(k.getPath(), k.getCurve()));
      this.elements.add(k);
      // The undo record is cloned before setSelected, while the new element is still in its pasted
      // state.
      this.undoList.add(k.clone());
      k.setSelected(true);
      this.lastSelectedElement = k;
      count++;
    }
    this.redoList.clear();
    // Only a paste of exactly one element leaves it as lastSelectedElement.
    if (count > 1) {
      this.lastSelectedElement = null;
    }
  }

  // Like pasteSelected, but shifts every clone by the same amount so that the first clipboard
  // entry lands on startKoor and the others keep their offsets to it. Example: entries at x 10 and
  // x 14 pasted at x 100 arrive at 100 and 104.
  public void pasteSelectedCursor(final Point2D startKoor) {
    // Bei leerer Menge gleich die Funktion verlassen
    if (this.clipboardElements.size() == 0) {
      return;
    }
    
    // Undo vorbereiten
    int undoRef = 0;
    if (undoList.size() > 0) {
      undoRef = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
    }

    int count = 0;
    // neue elemente am ende des Arrays
    for (final Element e : clipboardElements) {
      // Neues Elemente anlegen
      Element element = e.clone();
      // clipboardElements.get(0) serves as reference for every entry and is never moved, because
      // only the clones are changed.
      element.setX(element.getX() - clipboardElements.get(0).getX() + startKoor.getX());
      element.setY(element.getY() - clipboardElements.get(0).getY() + startKoor.getY());
      element.setUndoCommand(UndoCommand.ADD);
      element.setUndoGroup(undoRef);
      element.setUndoRef(element);
      element.setBezier(b.interpolate(element.getPath(), element.getCurve()));

      // Element hinzufügen
      elements.add(element);

      // Undo
      undoList.add(element.clone());
      // auch selektieren
      element.setSelected(true);
      lastSelectedElement = element;
      count++;
    }
    redoList.clear();
    if (count > 1) {
      this.lastSelectedElement = null;
    }
  }

  // Mirrors every selected element across the vertical line x = startKoor.x: the anchor becomes 2
  // * startKoor.x - x, each path point has its x negated, and angles or scales are adjusted by
  // group. Example: startKoor.x 5 and anchor x 3 give 7. Every original is then replaced by its
  // mirror image in one undo group.
  public void mirrorSelectedCursor(final Point2D startKoor) {
    // Liste erstellen
    final ObservableList<Element> newList = FXCollections.observableArrayList();
    Element element = null;
    // Undo vorbereiten
    int undoRef = 0;
    if (this.undoList.size() > 0) {
      undoRef = this.undoList.get(this.undoList.size() - 1).getUndoGroup() + 1;
    }
    for (final Element e : this.elements) {
      if (e.isSelected()) {
        element = e.clone();
        element.setUndoGroup(undoRef);
        // undoRef here names the original so that the loop below can remove it; add later resets
        // undoRef to the clone itself.
        element.setUndoRef(e);
        element.setX(2d * startKoor.getX() - e.getX());
        DrawGroup drawGroup = getDrawGroup(e.getType());
        if (drawGroup == DrawGroup.TEXT || drawGroup == DrawGroup.SYMBOL_LEGENDE) {
          // The angle rule depends on the group: an angle of 30 becomes -30 for text and legend
          // symbols, but 150 for free and random symbols.
          element.setAngle(-e.getAngle());
        }
        if (drawGroup == DrawGroup.SYMBOL_FREE || drawGroup == DrawGroup.SYMBOL_RANDOM) {
          element.setAngle(180 - e.getAngle());
        }
        if (drawGroup == DrawGroup.LINE) {
          // Lines negate their scale; drawElements multiplies symbol size and the offset line
          // distance by scale, so the sign decides which side of the line those appear on, and
          // mirroring flips it.
          element.setScale(-e.getScale());
        }
        ArrayList<Point2D> path = new ArrayList<>();
        for (int i = 0; i < e.getPath().size(); i++) {
          path.add(new Point2D(-e.getPath().get(i).getX(), e.getPath().get(i).getY()));
        }
        element.setPath(path);
        element.setBezier(b.interpolate(element.getPath(), element.getCurve()));
        element.setSelected(true);
        newList.add(element);
      }
    }
    // Liste umsetzen
    for (Element e : newList) {
      // The replacement runs in a second loop because remove and add change elements, which the
      // first loop iterates. Undo therefore re-adds every original and removes every mirror
      // together.
      this.remove(e.getUndoRef(), undoRef);
      this.add(e, undoRef);
    }
    this.redoList.clear();
  }

  // Scales the selected elements about startKoor by the factor 1 + scale, moving each anchor and
  // scaling its path around that anchor. Example: scale 0.1, startKoor (0,0) and anchor (10,0)
  // move the anchor to (11,0), and a path point (2,0) becomes (2.2,0). No undo entry is recorded
  // here.
  public void scaleSelectedCursor(final Point2D startKoor, final double scale) {

    for (final Element e : this.elements) {
      if (e.isSelected()) {
        double x = e.getX() - startKoor.getX();
        double y = e.getY() - startKoor.getY();
        x *= (1d + scale);
        y *= (1d + scale);
        x += startKoor.getX();
        y += startKoor.getY();
        e.setX(x);
        e.setY(y);

        DrawGroup drawGroup = getDrawGroup(e.getType());
        if (drawGroup == DrawGroup.SYMBOL_RANDOM) {
          // Only SYMBOL_RANDOM elements also grow their drawn size; other symbols keep their scale
          // and only change position.
          e.setScale(e.getScale() * (1d + scale));
        }

        ArrayList<Point2D> path = new ArrayList<>();
        for (int i = 0; i < e.getPath().size(); i++) {
          x = e.getPath().get(i).getX();
          y = e.getPath().get(i).getY();
          x *= (1d + scale);
          y *= (1d + scale);
          path.add(new Point2D(x, y));
        }
        e.setPath(path);
        e.setBezier(b.interpolate(e.getPath(), e.getCurve()));

      }
    }

  }

  // Rotates the selected elements by angle degrees about startKoor. The formulas x' = x cos a + y
  // sin a and y' = -x sin a + y cos a turn clockwise in these y-up coordinates: with a = 90 the
  // offset (1,0) becomes (0,-1). Bitmaps are left untouched, and no undo entry is recorded.
  public void rotateSelectedCursor(final Point2D startKoor, final double angle) {
    // ist wirklich nur ein Text selektiert
    boolean textOnly = true;
    // Texts turn their own angle only when nothing but text is selected; in a mixed selection they
    // move along with the rest but keep their angle.
    for (final Element e : this.elements) {
      if (e.isSelected() && getDrawGroup(e.getType()) != DrawGroup.TEXT) {
        textOnly = false;
        break;
      }
    }

    for (final Element e : this.elements) {
      if (e.isSelected() && e.getType() != DrawTypes.BITMAP && e.getType() != DrawTypes.BITMAP_FIT) {
        double x1 = e.getX() - startKoor.getX();
        double y1 = e.getY() - startKoor.getY();
        double x = x1 * Math.cos(angle / 180d * Math.PI) + y1 * Math.sin(angle / 180d * Math.PI);
        double y = -x1 * Math.sin(angle / 180d * Math.PI) + y1 * Math.cos(angle / 180d * Math.PI);
        x += startKoor.getX();
        y += startKoor.getY();
        e.setX(x);
        e.setY(y);

        DrawGroup drawGroup = getDrawGroup(e.getType());
        // && binds tighter than ||, so the text term means TEXT and textOnly, and custom symbols
        // rotate only when they have a symbol with isRotate set.
        if (drawGroup == DrawGroup.TEXT && textOnly || drawGroup == DrawGroup.SYMBOL_FREE
            || drawGroup == DrawGroup.SYMBOL_RANDOM
            || drawGroup == DrawGroup.SYMBOL_CUSTOM && e.getSymbol() != null && e.getSymbol().isRotate()) {
          e.setAngle(e.getAngle() + angle);
        }

        ArrayList<Point2D> path = new ArrayList<>();
        for (int i = 0; i < e.getPath().size(); i++) {
          x1 = e.getPath().get(i).getX();
          y1 = e.getPath().get(i).getY();
          x = x1 * Math.cos(angle / 180d * Math.PI) + y1 * Math.sin(angle / 180d * Math.PI);
          y = -x1 * Math.sin(angle / 180d * Math.PI) + y1 * Math.cos(angle / 180d * Math.PI);
          path.add(new Point2D(x, y));
        }
        e.setPath(path);
        e.setBezier(b.interpolate(e.getPath(), e.getCurve()));

      }
    }

  }

  // Adds trans to the anchor of every selected element; paths are stored relative to the anchor,
  // so the whole shape moves with it. No undo entry is recorded here.
  public void moveSelected(final Point2D trans) {
    for (final Element e : this.elements) {
      if (e.isSelected()) {
        // Verschieben
        e.setX(e.getX() + trans.getX());
        e.setY(e.getY() + trans.getY());

      }
    }
  }

  // Records every selected element as a CHANGE snapshot in one new undo group and must be called
  // before they are modified, since the clone is the state undo goes back to; undoLast pairs each
  // snapshot with its live element through undoRef.
  public void changeSelected() {
    int undoRef = 0;
    if (this.undoList.size() > 0) {
      undoRef = this.undoList.get(this.undoList.size() - 1).getUndoGroup() + 1;
    }
    for (final Element e : this.elements) {
      if (e.isSelected()) {
        e.setUndoCommand(UndoCommand.CHANGE);
        e.setUndoGroup(undoRef);
        e.setUndoRef(e);
        this.undoList.add(e.clone());
      }
    }
    this.redoList.clear();
  }

  // Records a CHANGE snapshot of one element under a new undo group; it must be called before the
  // element is modified, because the clone is the state undo goes back to.
  public void change(final Element element) {
    int undoRef = 0;
    if (this.undoList.size() > 0) {
      undoRef = this.undoList.get(this.undoList.size() - 1).getUndoGroup() + 1;
    }
    element.setUndoCommand(UndoCommand.CHANGE);
    element.setUndoGroup(undoRef);
    element.setUndoRef(element);
    this.undoList.add(element.clone());
    this.redoList.clear();
  }

    /**
     * prüft den übergebenen Typen, ob er zu einer Linien oder Text Gruppe gehört.
     * Ausgewählte Elemente derselben Gruppe bekommen den Typen zugewiesen, jede
     * Änderung wird in der Undo-Liste vermerkt.
     * 
     * @param type Element Typ
     */
    public void changeTypeSelected(DrawTypes type) {
        // Only line and text types are accepted, and an element changes only when it is already in
        // the same group as the new type, so a text type never ends up on a line or the reverse.
        DrawGroup drawType = getDrawGroup(type);
        if (drawType != DrawGroup.LINE && drawType != DrawGroup.TEXT)
            return;

        int undoGroup = 0;
        if (undoList.size() > 0)
            undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;

        for (Element element : elements)
            if (element.isSelected() && getDrawGroup(element.getType()) == drawType) {

                element.setUndoCommand(UndoCommand.CHANGE);
                element.setUndoGroup(undoGroup);
                element.setUndoRef(element);
                undoList.add(element.clone());
                // The clone goes on the undo list before setType, so the record keeps the old
                // type.
                element.setType(type);
            }

        redoList.clear();
    }

    /**
     * wechselt die ausgewählten Linien zu einem gleichen Typen in der kleinen
     * Version oder der normalen Version.
     * 
     * @param small true : wechseln zur kleinen Variante.
     */
    public void changeSmallLineSelected(boolean small) {

        int undoGroup = 0;
        if (undoList.size() > 0)
            undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;

        for (Element element : elements) {

            // Every selected line gets an undo entry, even when its type has no small variant and
            // stays as it is.
            if (element.isSelected() && getDrawGroup(element.getType()) == DrawGroup.LINE) {

                element.setUndoCommand(UndoCommand.CHANGE);
                element.setUndoGroup(undoGroup);
                element.setUndoRef(element);
                undoList.add(element.clone());

                if (small) {

                    // Each normal type maps to its _2 variant and each _E type to its _2_E
                    // variant; DASH_2 and OVER both become DASH_2_2, and UNDER becomes UNDER_2.
                    // Types not listed here are left unchanged.
                    if (element.getType() == DrawTypes.PUIT_1)
                        element.setType(DrawTypes.PUIT_1_2);
                    else if (element.getType() == DrawTypes.PUIT_2)
                        element.setType(DrawTypes.PUIT_2_2);
                    else if (element.getType() == DrawTypes.PUIT_3)
                        element.setType(DrawTypes.PUIT_3_2);
                    else if (element.getType() == DrawTypes.PUIT_4)
                        element.setType(DrawTypes.PUIT_4_2);
                    else if (element.getType() == DrawTypes.PUIT_5)
                        element.setType(DrawTypes.PUIT_5_2);
                    else if (element.getType() == DrawTypes.PUIT_6)
                        element.setType(DrawTypes.PUIT_6_2);
                    else if (element.getType() == DrawTypes.RESS_1)
                        element.setType(DrawTypes.RESS_1_2);
                    else if (element.getType() == DrawTypes.RESS_2)
                        element.setType(DrawTypes.RESS_2_2);
                    else if (element.getType() == DrawTypes.RESS_3)
                        element.setType(DrawTypes.RESS_3_2);
                    else if (element.getType() == DrawTypes.DASH_1)
                        element.setType(DrawTypes.DASH_1_2);
                    else if (element.getType() == DrawTypes.DASH_2 || element.getType() == DrawTypes.OVER)
                        element.setType(DrawTypes.DASH_2_2);
                    else if (element.getType() == DrawTypes.DASH_3)
                        element.setType(DrawTypes.DASH_3_2);
                    else if (element.getType() == DrawTypes.DASH_4)
                        element.setType(DrawTypes.DASH_4_2);
                    else if (element.getType() == DrawTypes.DASH_5)
                        element.setType(DrawTypes.DASH_5_2);
                    else if (element.getType() == DrawTypes.DASH_6)
                        element.setType(DrawTypes.DASH_6_2);
                    else if (element.getType() == DrawTypes.PUIT_1_E)
                        element.setType(DrawTypes.PUIT_1_2_E);
                    else if (element.getType() == DrawTypes.PUIT_4_E)
                        element.setType(DrawTypes.PUIT_4_2_E);
                    else if (element.getType() == DrawTypes.RESS_1_E)
                        element.setType(DrawTypes.RESS_1_2_E);
                    else if (element.getType() == DrawTypes.DASH_1_E)
                        element.setType(DrawTypes.DASH_1_2_E);
                    else if (element.getType() == DrawTypes.DASH_4_E)
                        element.setType(DrawTypes.DASH_4_2_E);

                    else if (element.getType() == DrawTypes.PUIT_2_E)
                        element.setType(DrawTypes.PUIT_2_2_E);
                    else if (element.getType() == DrawTypes.PUIT_5_E)
                        element.setType(DrawTypes.PUIT_5_2_E);
                    else if (element.getType() == DrawTypes.RESS_2_E)
                        element.setType(DrawTypes.RESS_2_2_E);
                    else if (element.getType() == DrawTypes.DASH_2_E)
                        element.setType(DrawTypes.DASH_2_2_E);
                    else if (element.getType() == DrawTypes.DASH_5_E)
                        element.setType(DrawTypes.DASH_5_2_E);

                    else if (element.getType() == DrawTypes.PUIT_3_E)
                        element.setType(DrawTypes.PUIT_3_2_E);
                    else if (element.getType() == DrawTypes.PUIT_6_E)
                        element.setType(DrawTypes.PUIT_6_2_E);
                    else if (element.getType() == DrawTypes.RESS_3_E)
                        element.setType(DrawTypes.RESS_3_2_E);
                    else if (element.getType() == DrawTypes.DASH_3_E)
                        element.setType(DrawTypes.DASH_3_2_E);
                    else if (element.getType() == DrawTypes.DASH_6_E)
                        element.setType(DrawTypes.DASH_6_2_E);
                    else if (element.getType() == DrawTypes.UNDER_1)
                        element.setType(DrawTypes.UNDER_1_2);
                    else if (element.getType() == DrawTypes.UNDER)
                        element.setType(DrawTypes.UNDER_2);
                    else if (element.getType() == DrawTypes.UNDER_3)
                        element.setType(DrawTypes.UNDER_3_2);
                    else if (element.getType() == DrawTypes.CEILING_1)
                        element.setType(DrawTypes.CEILING_1_2);
                    else if (element.getType() == DrawTypes.CEILING_2)
                        element.setType(DrawTypes.CEILING_2_2);
                    else if (element.getType() == DrawTypes.CEILING_3)
                        element.setType(DrawTypes.CEILING_3_2);
                    else if (element.getType() == DrawTypes.SINTER_1)
                        element.setType(DrawTypes.SINTER_1_2);
                    else if (element.getType() == DrawTypes.SINTER_2)
                        element.setType(DrawTypes.SINTER_2_2);
                    else if (element.getType() == DrawTypes.SINTER_3)
                        element.setType(DrawTypes.SINTER_3_2);
                    else if (element.getType() == DrawTypes.DOT_1)
                        element.setType(DrawTypes.DOT_1_2);
                    else if (element.getType() == DrawTypes.DOT_2)
                        element.setType(DrawTypes.DOT_2_2);
                    else if (element.getType() == DrawTypes.DOT_3)
                        element.setType(DrawTypes.DOT_3_2);
                    else if (element.getType() == DrawTypes.DOT_1_E)
                        element.setType(DrawTypes.DOT_1_2_E);
                    else if (element.getType() == DrawTypes.DOT_2_E)
                        element.setType(DrawTypes.DOT_2_2_E);
                    else if (element.getType() == DrawTypes.DOT_3_E)
                        element.setType(DrawTypes.DOT_3_2_E);

                } else {

                    // Reverse mapping; DASH_2_2 always returns to DASH_2, so an OVER line made
                    // small comes back as DASH_2.
                    if (element.getType() == DrawTypes.PUIT_1_2)
                        element.setType(DrawTypes.PUIT_1);
                    else if (element.getType() == DrawTypes.PUIT_2_2)
                        element.setType(DrawTypes.PUIT_2);
                    else if (element.getType() == DrawTypes.PUIT_3_2)
                        element.setType(DrawTypes.PUIT_3);
                    else if (element.getType() == DrawTypes.PUIT_4_2)
                        element.setType(DrawTypes.PUIT_4);
                    else if (element.getType() == DrawTypes.PUIT_5_2)
                        element.setType(DrawTypes.PUIT_5);
                    else if (element.getType() == DrawTypes.PUIT_6_2)
                        element.setType(DrawTypes.PUIT_6);
                    else if (element.getType() == DrawTypes.RESS_1_2)
                        element.setType(DrawTypes.RESS_1);
                    else if (element.getType() == DrawTypes.RESS_2_2)
                        element.setType(DrawTypes.RESS_2);
                    else if (element.getType() == DrawTypes.RESS_3_2)
                        element.setType(DrawTypes.RESS_3);
                    else if (element.getType() == DrawTypes.DASH_1_2)
                        element.setType(DrawTypes.DASH_1);
                    else if (element.getType() == DrawTypes.DASH_2_2)
                        element.setType(DrawTypes.DASH_2);
                    else if (element.getType() == DrawTypes.DASH_3_2)
                        element.setType(DrawTypes.DASH_3);
                    else if (element.getType() == DrawTypes.DASH_4_2)
                        element.setType(DrawTypes.DASH_4);
                    else if (element.getType() == DrawTypes.DASH_5_2)
                        element.setType(DrawTypes.DASH_5);
                    else if (element.getType() == DrawTypes.DASH_6_2)
                        element.setType(DrawTypes.DASH_6);
                    else if (element.getType() == DrawTypes.PUIT_1_2_E)
                        element.setType(DrawTypes.PUIT_1_E);
                    else if (element.getType() == DrawTypes.PUIT_4_2_E)
                        element.setType(DrawTypes.PUIT_4_E);
                    else if (element.getType() == DrawTypes.RESS_1_2_E)
                        element.setType(DrawTypes.RESS_1_E);
                    else if (element.getType() == DrawTypes.DASH_1_2_E)
                        element.setType(DrawTypes.DASH_1_E);
                    else if (element.getType() == DrawTypes.DASH_4_2_E)
                        element.setType(DrawTypes.DASH_4_E);

                    else if (element.getType() == DrawTypes.PUIT_2_2_E)
                        element.setType(DrawTypes.PUIT_2_E);
                    else if (element.getType() == DrawTypes.PUIT_5_2_E)
                        element.setType(DrawTypes.PUIT_5_E);
                    else if (element.getType() == DrawTypes.RESS_2_2_E)
                        element.setType(DrawTypes.RESS_2_E);
                    else if (element.getType() == DrawTypes.DASH_2_2_E)
                        element.setType(DrawTypes.DASH_2_E);
                    else if (element.getType() == DrawTypes.DASH_5_2_E)
                        element.setType(DrawTypes.DASH_5_E);

                    else if (element.getType() == DrawTypes.PUIT_3_2_E)
                        element.setType(DrawTypes.PUIT_3_E);
                    else if (element.getType() == DrawTypes.PUIT_6_2_E)
                        element.setType(DrawTypes.PUIT_6_E);
                    else if (element.getType() == DrawTypes.RESS_3_2_E)
                        element.setType(DrawTypes.RESS_3_E);
                    else if (element.getType() == DrawTypes.DASH_3_2_E)
                        element.setType(DrawTypes.DASH_3_E);
                    else if (element.getType() == DrawTypes.DASH_6_2_E)
                        element.setType(DrawTypes.DASH_6_E);
                    else if (element.getType() == DrawTypes.UNDER_1_2)
                        element.setType(DrawTypes.UNDER_1);
                    else if (element.getType() == DrawTypes.UNDER_2)
                        element.setType(DrawTypes.UNDER);
                    else if (element.getType() == DrawTypes.UNDER_3_2)
                        element.setType(DrawTypes.UNDER_3);
                    else if (element.getType() == DrawTypes.CEILING_1_2)
                        element.setType(DrawTypes.CEILING_1);
                    else if (element.getType() == DrawTypes.CEILING_2_2)
                        element.setType(DrawTypes.CEILING_2);
                    else if (element.getType() == DrawTypes.CEILING_3_2)
                        element.setType(DrawTypes.CEILING_3);
                    else if (element.getType() == DrawTypes.SINTER_1_2)
                        element.setType(DrawTypes.SINTER_1);
                    else if (element.getType() == DrawTypes.SINTER_2_2)
                        element.setType(DrawTypes.SINTER_2);
                    else if (element.getType() == DrawTypes.SINTER_3_2)
                        element.setType(DrawTypes.SINTER_3);
                    else if (element.getType() == DrawTypes.DOT_1_2)
                        element.setType(DrawTypes.DOT_1);
                    else if (element.getType() == DrawTypes.DOT_2_2)
                        element.setType(DrawTypes.DOT_2);
                    else if (element.getType() == DrawTypes.DOT_3_2)
                        element.setType(DrawTypes.DOT_3);
                    else if (element.getType() == DrawTypes.DOT_1_2_E)
                        element.setType(DrawTypes.DOT_1_E);
                    else if (element.getType() == DrawTypes.DOT_2_2_E)
                        element.setType(DrawTypes.DOT_2_E);
                    else if (element.getType() == DrawTypes.DOT_3_2_E)
                        element.setType(DrawTypes.DOT_3_E);
                }
            }
        }

        redoList.clear();
    }

	// Switches the selected lines to their _E variant when entry is true and back when it is
	// false. Every selected line gets a CHANGE entry in one undo group, even when its type has no
	// variant.
	public void changeEntryLineSelected(boolean entry)
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		
		for (Element element : elements)
		{
			if (element.isSelected())
			{
				if (getDrawGroup(element.getType()) == DrawGroup.LINE)
				{
					// *****  UNDO
					element.setUndoCommand(UndoCommand.CHANGE);
					element.setUndoGroup(undoGroup);
					element.setUndoRef(element);
					undoList.add(element.clone());

					if (entry)
					{
						// Types without an _E variant, such as the UNDER, CEILING and SINTER
						// families, pass through unchanged.
						if (element.getType() == DrawTypes.LINE_1)
							element.setType(DrawTypes.LINE_1_E);
						else if (element.getType() == DrawTypes.LINE_2)
							element.setType(DrawTypes.LINE_2_E);
						else if (element.getType() == DrawTypes.LINE_3)
							element.setType(DrawTypes.LINE_3_E);
						else if (element.getType() == DrawTypes.PUIT_1)
							element.setType(DrawTypes.PUIT_1_E);
						else if (element.getType() == DrawTypes.PUIT_2)
							element.setType(DrawTypes.PUIT_2_E);
						else if (element.getType() == DrawTypes.PUIT_3)
							element.setType(DrawTypes.PUIT_3_E);
						else if (element.getType() == DrawTypes.PUIT_4)
							element.setType(DrawTypes.PUIT_4_E);
						else if (element.getType() == DrawTypes.PUIT_5)
							element.setType(DrawTypes.PUIT_5_E);
						else if (element.getType() == DrawTypes.PUIT_6)
							element.setType(DrawTypes.PUIT_6_E);
						else if (element.getType() == DrawTypes.RESS_1)
							element.setType(DrawTypes.RESS_1_E);
						else if (element.getType() == DrawTypes.RESS_2)
							element.setType(DrawTypes.RESS_2_E);
						else if (element.getType() == DrawTypes.RESS_3)
							element.setType(DrawTypes.RESS_3_E);
						else if (element.getType() == DrawTypes.DASH_1)
							element.setType(DrawTypes.DASH_1_E);
						else if (element.getType() == DrawTypes.DASH_2)
							element.setType(DrawTypes.DASH_2_E);
						else if (element.getType() == DrawTypes.DASH_3)
							element.setType(DrawTypes.DASH_3_E);
						else if (element.getType() == DrawTypes.DASH_4)
							element.setType(DrawTypes.DASH_4_E);
						else if (element.getType() == DrawTypes.DASH_5)
							element.setType(DrawTypes.DASH_5_E);
						else if (element.getType() == DrawTypes.DASH_6)
							element.setType(DrawTypes.DASH_6_E);
						else if (element.getType() == DrawTypes.PUIT_1_2)
							element.setType(DrawTypes.PUIT_1_2_E);
						else if (element.getType() == DrawTypes.PUIT_4_2)
							element.setType(DrawTypes.PUIT_4_2_E);
						else if (element.getType() == DrawTypes.RESS_1_2)
							element.setType(DrawTypes.RESS_1_2_E);
						else if (element.getType() == DrawTypes.DASH_1_2)
							element.setType(DrawTypes.DASH_1_2_E);
						else if (element.getType() == DrawTypes.DASH_4_2)
							element.setType(DrawTypes.DASH_4_2_E);
						else if (element.getType() == DrawTypes.PUIT_2_2)
							element.setType(DrawTypes.PUIT_2_2_E);
						else if (element.getType() == DrawTypes.PUIT_5_2)
							element.setType(DrawTypes.PUIT_5_2_E);
						else if (element.getType() == DrawTypes.RESS_2_2)
							element.setType(DrawTypes.RESS_2_2_E);
						else if (element.getType() == DrawTypes.DASH_2_2)
							element.setType(DrawTypes.DASH_2_2_E);
						else if (element.getType() == DrawTypes.DASH_5_2)
							element.setType(DrawTypes.DASH_5_2_E);
						else if (element.getType() == DrawTypes.PUIT_3_2)
							element.setType(DrawTypes.PUIT_3_2_E);
						else if (element.getType() == DrawTypes.PUIT_6_2)
							element.setType(DrawTypes.PUIT_6_2_E);
						else if (element.getType() == DrawTypes.RESS_3_2)
							element.setType(DrawTypes.RESS_3_2_E);
						else if (element.getType() == DrawTypes.DASH_3_2)
							element.setType(DrawTypes.DASH_3_2_E);
						else if (element.getType() == DrawTypes.DASH_6_2)
							element.setType(DrawTypes.DASH_6_2_E);
						else if (element.getType() == DrawTypes.DOT_1)
							element.setType(DrawTypes.DOT_1_E);
						else if (element.getType() == DrawTypes.DOT_2)
							element.setType(DrawTypes.DOT_2_E);
						else if (element.getType() == DrawTypes.DOT_3)
							element.setType(DrawTypes.DOT_3_E);
						else if (element.getType() == DrawTypes.DOT_1_2)
							element.setType(DrawTypes.DOT_1_2_E);
						else if (element.getType() == DrawTypes.DOT_2_2)
							element.setType(DrawTypes.DOT_2_2_E);
						else if (element.getType() == DrawTypes.DOT_3_2)
							element.setType(DrawTypes.DOT_3_2_E);
					}
					else
					{
						if (element.getType() == DrawTypes.LINE_1_E)
							element.setType(DrawTypes.LINE_1);
						else if (element.getType() == DrawTypes.LINE_2_E)
							element.setType(DrawTypes.LINE_2);
						else if (element.getType() == DrawTypes.LINE_3_E)
							element.setType(DrawTypes.LINE_3);
						else if (element.getType() == DrawTypes.PUIT_1_E)
							element.setType(DrawTypes.PUIT_1);
						else if (element.getType() == DrawTypes.PUIT_2_E)
							element.setType(DrawTypes.PUIT_2);
						else if (element.getType() == DrawTypes.PUIT_3_E)
							element.setType(DrawTypes.PUIT_3);
						else if (element.getType() == DrawTypes.PUIT_4_E)
							element.setType(DrawTypes.PUIT_4);
						else if (element.getType() == DrawTypes.PUIT_5_E)
							element.setType(DrawTypes.PUIT_5);
						else if (element.getType() == DrawTypes.PUIT_6_E)
							element.setType(DrawTypes.PUIT_6);
						else if (element.getType() == DrawTypes.RESS_1_E)
							element.setType(DrawTypes.RESS_1);
						else if (element.getType() == DrawTypes.RESS_2_E)
							element.setType(DrawTypes.RESS_2);
						else if (element.getType() == DrawTypes.RESS_3_E)
							element.setType(DrawTypes.RESS_3);
						else if (element.getType() == DrawTypes.DASH_1_E)
							element.setType(DrawTypes.DASH_1);
						else if (element.getType() == DrawTypes.DASH_2_E)
							element.setType(DrawTypes.DASH_2);
						else if (element.getType() == DrawTypes.DASH_3_E)
							element.setType(DrawTypes.DASH_3);
						else if (element.getType() == DrawTypes.DASH_4_E)
							element.setType(DrawTypes.DASH_4);
						else if (element.getType() == DrawTypes.DASH_5_E)
							element.setType(DrawTypes.DASH_5);
						else if (element.getType() == DrawTypes.DASH_6_E)
							element.setType(DrawTypes.DASH_6);
						else if (element.getType() == DrawTypes.PUIT_1_2_E)
							element.setType(DrawTypes.PUIT_1_2);
						else if (element.getType() == DrawTypes.PUIT_4_2_E)
							element.setType(DrawTypes.PUIT_4_2);
						else if (element.getType() == DrawTypes.RESS_1_2_E)
							element.setType(DrawTypes.RESS_1_2);
						else if (element.getType() == DrawTypes.DASH_1_2_E)
							element.setType(DrawTypes.DASH_1_2);
						else if (element.getType() == DrawTypes.DASH_4_2_E)
							element.setType(DrawTypes.DASH_4_2);
						else if (element.getType() == DrawTypes.PUIT_2_2_E)
							element.setType(DrawTypes.PUIT_2_2);
						else if (element.getType() == DrawTypes.PUIT_5_2_E)
							element.setType(DrawTypes.PUIT_5_2);
						else if (element.getType() == DrawTypes.RESS_2_2_E)
							element.setType(DrawTypes.RESS_2_2);
						else if (element.getType() == DrawTypes.DASH_2_2_E)
							element.setType(DrawTypes.DASH_2_2);
						else if (element.getType() == DrawTypes.DASH_5_2_E)
							element.setType(DrawTypes.DASH_5_2);
						else if (element.getType() == DrawTypes.PUIT_3_2_E)
							element.setType(DrawTypes.PUIT_3_2);
						else if (element.getType() == DrawTypes.PUIT_6_2_E)
							element.setType(DrawTypes.PUIT_6_2);
						else if (element.getType() == DrawTypes.RESS_3_2_E)
							element.setType(DrawTypes.RESS_3_2);
						else if (element.getType() == DrawTypes.DASH_3_2_E)
							element.setType(DrawTypes.DASH_3_2);
						else if (element.getType() == DrawTypes.DASH_6_2_E)
							element.setType(DrawTypes.DASH_6_2);
						else if (element.getType() == DrawTypes.DOT_1_E)
							element.setType(DrawTypes.DOT_1);
						else if (element.getType() == DrawTypes.DOT_2_E)
							element.setType(DrawTypes.DOT_2);
						else if (element.getType() == DrawTypes.DOT_3_E)
							element.setType(DrawTypes.DOT_3);
						else if (element.getType() == DrawTypes.DOT_1_2_E)
							element.setType(DrawTypes.DOT_1_2);
						else if (element.getType() == DrawTypes.DOT_2_2_E)
							element.setType(DrawTypes.DOT_2_2);
						else if (element.getType() == DrawTypes.DOT_3_2_E)
							element.setType(DrawTypes.DOT_3_2);
					}
				}
			}
		}
		redoList.clear();
	}
	
	// Sets the font style of the selected text elements in one undo group; selected elements of
	// other groups are skipped and get no undo entry.
	public void changeStyleSelected(FontStyle style)
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		
		for (Element element : elements)
		{
			if (element.isSelected())
			{
				if (getDrawGroup(element.getType()) == DrawGroup.TEXT)
				{
					// *****  UNDO
					element.setUndoCommand(UndoCommand.CHANGE);
					element.setUndoGroup(undoGroup);
					element.setUndoRef(element);
					undoList.add(element.clone());

					element.setStyle(style);
				}
			}
		}
		redoList.clear();
	}

	// Alignment also moves the hit box used by getFirstText and drawElements, since left, right
	// and centre put the box on different sides of the anchor.
	public void changeAlignSelected(FontAlign align)
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		
		for (Element element : elements)
		{
			if (element.isSelected())
			{
				if (getDrawGroup(element.getType()) == DrawGroup.TEXT)
				{
					// *****  UNDO
					element.setUndoCommand(UndoCommand.CHANGE);
					element.setUndoGroup(undoGroup);
					element.setUndoRef(element);
					undoList.add(element.clone());

					element.setAlign(align);
				}
			}
		}
		redoList.clear();
	}

	// Writes the value into scale on selected text elements only; drawElements passes a text's
	// scale to Font as its size in points.
	public void changeScaleSelected(double scale)
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		
		for (Element element : elements)
		{
			if (element.isSelected())
			{
				if (getDrawGroup(element.getType()) == DrawGroup.TEXT)
				{
					// *****  UNDO
					element.setUndoCommand(UndoCommand.CHANGE);
					element.setUndoGroup(undoGroup);
					element.setUndoRef(element);
					undoList.add(element.clone());

					element.setScale(scale);
				}
			}
		}
		redoList.clear();
	}

	// Writes the value into scale only for selected FRAME, STRAIGHT, CIRCLE, POLY, POINTER and
	// CURVE elements, each with an undo entry in one group; any other selected type is skipped.
	public void changeWidthSelected(double scale)
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		
		for (Element element : elements)
		{
			if (element.isSelected())
			{
	            if (element.getType() == DrawTypes.FRAME
	            	|| element.getType() == DrawTypes.STRAIGHT
	            	|| element.getType() == DrawTypes.CIRCLE
	            	|| element.getType() == DrawTypes.POLY
	            	|| element.getType() == DrawTypes.POINTER
	            	|| element.getType() == DrawTypes.CURVE)
	            {
					// *****  UNDO
					element.setUndoCommand(UndoCommand.CHANGE);
					element.setUndoGroup(undoGroup);
					element.setUndoRef(element);
					undoList.add(element.clone());

					element.setScale(scale);
				}
			}
		}
		redoList.clear();
	}
	
	// Negates the scale of selected lines in one undo group. drawElements multiplies symbol size
	// and offset line distance by scale, so symbols and the offset line swap sides. Example: scale
	// 1 becomes -1, and a second call brings it back to 1.
	public void invertSelected()
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		
		for (Element element : elements)
		{
			if (element.isSelected())
			{
				if (getDrawGroup(element.getType()) == DrawGroup.LINE)
				{
					// *****  UNDO
					element.setUndoCommand(UndoCommand.CHANGE);
					element.setUndoGroup(undoGroup);
					element.setUndoRef(element);
					undoList.add(element.clone());

					element.setScale(-element.getScale());
				}
			}
		}
		redoList.clear();
	}

	// Applies the colour to every selected element whatever its type, each with an undo entry in
	// one shared group.
	public void colorSelected(Color color)
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		
		for (Element element : elements)
		{
			if (element.isSelected())
			{
				// *****  UNDO
				element.setUndoCommand(UndoCommand.CHANGE);
				element.setUndoGroup(undoGroup);
				element.setUndoRef(element);
				undoList.add(element.clone());

				element.setColor(color);
			}
		}
		redoList.clear();
	}

	// Applies the fill to every selected element with undo; a fill whose opacity is 0 makes the
	// area types in drawElements fall back to the line colour as fill.
	public void colorFillSelected(Color colorFill)
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		
		for (Element element : elements)
		{
			if (element.isSelected())
			{
				// *****  UNDO
				element.setUndoCommand(UndoCommand.CHANGE);
				element.setUndoGroup(undoGroup);
				element.setUndoRef(element);
				undoList.add(element.clone());

				element.setFill(colorFill);
			}
		}
		redoList.clear();
	}

	// Moves the selected elements to the front or back in one undo group, keeping their relative
	// order from sortedElements. To the front they get consecutive orders starting just above the
	// highest; to the back the start is lowered by the count minus one. Example: lowest order -2
	// and two selected give getOrder(false) = -3, start -3 - 2 + 1 = -4, so they get -4 and -3.
	public void orderSelected(boolean front)
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}

		// ***** ggf. Elemente anpassen
		long order = getOrder(front);
		if (!front)
			order = order - countElementSelected() + 1;

	    // The selected elements are collected first because setOrder makes sortedElements re-sort
	    // through the extractor, which would change the view while it is being walked.
	    ObservableList<Element> sortList = FXCollections.observableArrayList();
	    
		for (Element element : sortedElements)
		{
			if (element.isSelected())
			{
				sortList.add(element);
			}
		}
		
		for (Element element : sortList)
		{
			// *****  UNDO
			element.setUndoCommand(UndoCommand.CHANGE);
			element.setUndoGroup(undoGroup);
			element.setUndoRef(element);
			undoList.add(element.clone());

			// order++ hands out the current value and then increments it, so the first selected
			// element gets the start value.
			element.setOrder(order++);
		}
		redoList.clear();
	}

	// Same reordering as orderSelected but without undo entries and without clearing redo.
	public void orderSelectedNoUndo(boolean front)
	{
		// ***** ggf. Elemente anpassen
		long order = getOrder(front);
		if (!front)
			order = order - countElementSelected() + 1;

	    ObservableList<Element> sortList = FXCollections.observableArrayList();
	    
		for (Element element : sortedElements)
		{
			if (element.isSelected())
				sortList.add(element);
		}
		
		for (Element element : sortList)
		{
			element.setOrder(order++);
		}
	}

	// Splits the first selected line with at least two points, or straight with exactly two, at
	// the point nearest clipKoor and replaces it by one or both parts in a single undo group. The
	// nearest point is found by sampling every segment at t steps of 0.001, about 1000 samples
	// each; for lines the samples lie on the bezier curve.
	public void clipSelected(Point2D clipKoor, KeyModusTypes keyModus)
	{
		Element removeElement = null;
		Element clipElement = null;
		Element restElement = null;
		Point2D clip = null;
		int near = 0;
		double restLen = 0;
		double clipLen = 0;
		double dist = Double.MAX_VALUE;
		
		// ***** 1. ausgewähltes Element suchen
		for (Element element : elements)
		{
			if (element.isSelected())
			{
				if ((getDrawGroup(element.getType()) == DrawGroup.LINE && element.getPath().size() >= 2)
					 || (getDrawGroup(element.getType()) == DrawGroup.STRAIGHT && element.getPath().size() == 2))
				{
					removeElement = element;
					restElement = element.clone();
					clipElement = element.clone();
	
					// ***** 2. genauen Kappungspunkt ermitteln
					Point2D probe;
					double delta = 0.001;
					// Fallback clip point; since dist starts at MAX_VALUE, the first sample always
					// replaces it.
					clip = element.getPoint().add(element.getPath().get(0));
					for (int i = 0; i < element.getPath().size() - 1; i++)
					{
						for (double t = 0; t < 1; t = t + delta)
						{
							// Segment i uses bezier entries 3i to 3i+3, and its first point is the
							// previous segment's last one.
							if (getDrawGroup(element.getType()) == DrawGroup.LINE)
								probe = element.getPoint().add(b.bezierInterpolation(t, element.getBezier().get(3 * i),
		        						  												   element.getBezier().get(3 * i + 1),
								        						  						   element.getBezier().get(3 * i + 2),
								        						  						   element.getBezier().get(3 * i + 3)));
							else
							{
								probe = new Point2D(element.getPath().get(i).getX() + t * element.getPath().get(i + 1).getX(),
										element.getPath().get(i).getY() + t * element.getPath().get(i + 1).getY()).add(element.getPoint());
							}
							if (probe.distance(clipKoor) < dist)
							{
								dist = probe.distance(clipKoor);
								clip = probe;
								near = i;
							}
						}
					}
					// ***** 3. Kappungspunkt einfügen 
					ArrayList<Point2D> restPath = new ArrayList<>();
					// The rest part keeps path points 0 to near and then the clip point, made
					// relative to the anchor.
					for (int i = 0; i <= near; i++ )
					{
						restPath.add(element.getPath().get(i));
					}
					restPath.add(clip.subtract(element.getPoint()));
					restElement.setPath(restPath);
					if (getDrawGroup(element.getType()) == DrawGroup.LINE)
						restElement.setBezier(b.interpolate(restElement.getPath(), restElement.getCurve()));
					restElement.setSelected(false);
					
					// ***** 4. Elemente anpassen 
					clipElement.setX(clip.getX());
					// The clipped part starts at the clip point: its anchor moves there, its path
					// starts at (0,0), and every remaining original point is re-expressed relative
					// to the new anchor.
					clipElement.setY(clip.getY());
					ArrayList<Point2D> clipPath = new ArrayList<>();
					clipPath.add(new Point2D(0, 0));
					for (int i = near + 1; i < element.getPath().size(); i++ )
					{
						clipPath.add(element.getPoint().add(element.getPath().get(i)).subtract(clip));
					}
					clipElement.setPath(clipPath);
					if (getDrawGroup(element.getType()) == DrawGroup.LINE)
						clipElement.setBezier(b.interpolate(clipElement.getPath(), clipElement.getCurve()));
					clipElement.setSelected(false);
	
					// Only the first suitable selected element is clipped; any other selected
					// lines are left alone.
					break;
				}
			}
		}

		// ***** 5. Kappen
		if (removeElement != null)
		{
			// Both lengths are measured along the path points as straight segments, not along the
			// curves, and they decide which part survives.
			for (int i = 0; i < restElement.getPath().size() - 1; i++)
			{
				restLen = restLen + restElement.getPath().get(i).distance(restElement.getPath().get(i + 1));
			}

			for (int i = 0; i < clipElement.getPath().size() - 1; i++)
			{
				clipLen = clipLen + clipElement.getPath().get(i).distance(clipElement.getPath().get(i + 1));
			}
			
			int undoGroup = 0;
			if (undoList.size() > 0)
			{
				// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
				undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
			}

			remove(removeElement, undoGroup);
			// CTRL keeps both parts and selects the longer one; with NONE only the longer part
			// stays, with any other key only the shorter. Example: rest 8 and clip 3 keep the rest
			// part under NONE and the clip part under any other non-CTRL key. With equal lengths
			// the clip part is kept in both cases.
			if (keyModus == KeyModusTypes.CTRL)
			{
				if (restLen > clipLen)
					restElement.setSelected(true);
				else
					clipElement.setSelected(true);
				add(restElement, undoGroup);
				add(clipElement, undoGroup);
			}
			else
			{
				if ( 		 (restLen > clipLen && keyModus == KeyModusTypes.NONE)
					     || (restLen < clipLen && keyModus != KeyModusTypes.NONE))
					add(restElement, undoGroup);
				else
					add(clipElement, undoGroup);
			}
		}
		redoList.clear();
	}

	// Built on first use and shared by every instance; volatile makes a fully built table visible
	// to other threads. Two threads may both build one, but the contents are identical.
	private static volatile int[] drawTypesCases;

	// ordinal-to-case map of the DrawTypes switches: each case number is the declaration index + 1
	private static int[] drawTypesCases() {
		// The local array is filled completely before it is assigned to the field, so no reader
		// ever sees a partly filled table.
		if (drawTypesCases == null) {
			int[] table = new int[DrawTypes.values().length];
			for (DrawTypes type : DrawTypes.values()) {
				table[type.ordinal()] = type.ordinal() + 1;
			}
			drawTypesCases = table;
		}
		return drawTypesCases;
	}

	// delete a point in a line
	public void deletePoint(Point2D clipKoor) {
		// Removes the path point nearest clipKoor from the first selected line with more than two
		// points and replaces the line by the shortened copy in one undo group; the last path
		// point is never a candidate. Example: anchor (10,10), path (0,0), (2,0), (4,1) and a
		// click at (10,10) give anchor (12,10) and path (0,0), (2,1).
		Element removeElement = null;
		Element restElement = null;
		int i, near = 0;
		double dist = Double.MAX_VALUE;
		for (Element element : elements) {
			if (element.isSelected() && getDrawGroup(element.getType()) == DrawGroup.LINE
					&& element.getPath().size() > 2) {
				removeElement = element;
				restElement = element.clone();
				for (i = 0; i < element.getPath().size() - 1; i++) {
					if (element.getPath().get(i).add(element.getPoint()).distance(clipKoor) < dist) {
						dist = element.getPath().get(i).add(element.getPoint()).distance(clipKoor);
						near = i;
					}
				}
				Point2D firstCoor;
				if (near == 0) {
					firstCoor = restElement.getPath().get(1);
				} else {
					firstCoor = restElement.getPath().get(0);
				}
				restElement.getPath().clear();
				// Moving the anchor by firstCoor and subtracting firstCoor from every kept point
				// leaves all absolute positions unchanged while the path again starts at (0,0).
				restElement.setPoint(restElement.getPoint().add(firstCoor));
				for (i = 0; i < removeElement.getPath().size(); i++) {
					if (i != near) {
						restElement.getPath().add(removeElement.getPath().get(i).subtract(firstCoor));
					}
				}
				int undoGroup = 0;
				if (undoList.size() > 0) {
					undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
				}
				remove(removeElement, undoGroup);
				restElement.setBezier(b.interpolate(restElement.getPath(), restElement.getCurve()));
				restElement.setSelected(true);
				add(restElement, undoGroup);
				redoList.clear();
				// Returns after the first matching line, so at most one point is deleted per call.
				return;
			}
		}
	}

	// connect two lines
	public void connectLines() {
		// Joins the first two selected lines with at least two points each at their closest pair
		// of end points and replaces both by one new line in one undo group. The four end-to-end
		// distances are compared, and the first one equal to the minimum decides how the points
		// are chained.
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
			// Elements the loop passes are deselected, including the first line found; the loop
			// stops at the second line before reaching this call.
			element.setSelected(false);
		}
		if (lineElement1 != null && lineElement2 != null) {
			Element connectElement = null;
			int undoGroup = 0;
			if (undoList.size() > 0) {
				undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
			}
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
				// The joined line gets a fresh bezier list, is selected, and joins the same undo
				// group as the removal of both originals.
				connectElement.setBezier(b.interpolate(connectElement.getPath(), connectElement.getCurve()));
				connectElement.setSelected(true);
				add(connectElement, undoGroup);
				redoList.clear();
			}
		}
	}

	// undo
	public void undoLast() {
		// Undoes the newest edit: every trailing undo entry sharing the last group number is
		// popped newest first and moved to the redo list under one new redo group. ADD removes
		// undoRef from elements, REMOVE adds it back, and CHANGE first stores a clone of the live
		// element on the redo list, then calls copy with the live element, so redo can return to
		// the current state.
		if (undoList.size() == 0) {
			return;
		}
		// All entries of one edit share this number, so the loop stops at the first entry
		// belonging to an older edit.
		int undoGroup = undoList.get(undoList.size() - 1).getUndoGroup();
		int redoGroup = 0;
		if (redoList.size() > 0) {
			redoGroup = redoList.get(redoList.size() - 1).getUndoGroup() + 1;
		}
		while (undoList.size() > 0 && undoGroup == undoList.get(undoList.size() - 1).getUndoGroup()) {
			Element element = undoList.get(undoList.size() - 1);
			// Renumbered into the redo sequence; example: if the newest redo entry is in group 3,
			// this step becomes group 4 there.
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
				if (element.getUndoRef() != null) {
					element.getUndoRef().setSelected(false);
					// For CHANGE the redo entry is a new clone of the live element taken before
					// copy runs, not the undo snapshot itself.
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
		// Mirror of undoLast: pops the newest redo group, applies ADD and REMOVE forward and, for
		// CHANGE, stores a clone of the live element as a new undo entry before copy. Unlike undo,
		// it ends by deselecting every element.
		if (redoList.size() == 0) {
			return;
		}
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
		// Recomputes minx, miny, maxx and maxy from every element's anchor and absolute path
		// points, widened by radius for circles and by the measured box for text. The bounds start
		// at plus and minus MAX_VALUE, so an empty drawing leaves min at MAX_VALUE and max at
		// -MAX_VALUE.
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
			switch (drawTypesCases()[element.getType().ordinal()]) {
			// Case numbers 168 and 171 are the ones getDrawGroup maps to CIRCLE, and 176 to 179
			// are its TEXT group.
			case 168:
			case 171: {
				// circular elements extend the bounds by their radius
				double circle = 0;
				if (element.getPath().size() >= 2) {
					// The radius is the length of the second path point, the same value
					// drawElements uses for the circle's scale.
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
			// Text uses the same height and width formulas as getFirstText, but the box is taken
			// unrotated whatever the text's angle. Example: height 2.12 and one row widen y by
			// 2.12 / 1.75 ≈ 1.21 each side.
			if (!drawFont.isEmpty() && element.getText() != null) {
				double textHeight = element.getScale() / 72.0 * 2.54 * maßstab / 100;
				Text text = new Text(element.getText());
				text.setFont(new Font(drawFont, element.getScale()));
				double textWidth = text.getLayoutBounds().getWidth() / 72 * 2.54 * maßstab / 100 + textHeight / 4;
				double textWidth1, textWidth2;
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
				setMiny(Math.min(getMiny(), element.getY() - textHeight * rows / 1.75));
				setMaxx(Math.max(getMaxx(), element.getX() + textWidth2));
				setMaxy(Math.max(getMaxy(), element.getY() + textHeight * rows / 1.75));
			}
		}
	}

	// Sets the curve per type (LINE_P 0.1, DEBRIS 0.15, STONE 0.2, all others 0.25) and rebuilds
	// every element's bezier list from its path. drawElements, exportElements and the clip and hit
	// tests read getBezier, so elements without a bezier list need this first.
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

	// Returns the end point, anchor or last path point, of a compatible element nearest to such,
	// or null if none is within close. Lines match lines, PROFIL matches PROFIL, SURVEY matches
	// SURVEY ends and POINT anchors, and POINT matches SURVEY ends. DEBRIS, STONE and ROCK never
	// match, either as the searched type or as candidates.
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
		// Without any candidate, distanceMin stays at MAX_VALUE, so this also returns null.
		if (distanceMin <= close) {
			return p;
		} else {
			return null;
		}
	}

	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;
	}

	// Returns the cached image for imagePath or loads it. If the path does not exist and
	// mainApp.getFile() is not null, a file with the same name in that file's directory is tried
	// instead. Loaded images are cached under the requested path; failures are not cached, so a
	// missing file is searched again on every call, and an empty path gives null.
	public Image getCacheImage(String imagePath) {
		for (int i = 0; i < cacheImagePath.size(); i++) {
			if (cacheImagePath.get(i).equals(imagePath)) {
				return cacheImage.get(i);
			}
		}
		if (!imagePath.isEmpty()) {
			File imageFile = new File(imagePath);
			if (imageFile != null) {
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

	// Returns the file actually loaded for imagePath, which differs from it after the same-name
	// fallback; it stays null until getCacheImage has loaded that path, so exportElements calls
	// getCacheImage first.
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
		// Draws the underlay, draftImage or, when that is null, the sketch elements, under the
		// view transform moved by draftX and draftY, rotated by draftAngle and scaled by draftZoom
		// percent. Nothing is drawn unless draftDisplay is set and the ribbon has the drawing
		// layout turned on.
		if (!draftDisplay || !ribbon.isLayoutZeichnung()) {
			return;
		}
		int mirror = 1;
		// Mirroring applies only outside GRUNDRISS; it flips the image by a -1 x scale and the
		// sketch by negating point x values.
		if (ribbon.getDisplayType() != DisplayTypes.GRUNDRISS && draftMirror) {
			mirror = -1;
		}
		if (draftImage != null) {
			gc.save();
			gc.translate(width / 2, height / 2);
			gc.scale(zoom, zoom);
			// Drawing y grows upward while canvas y grows downward, hence +center.y - draftY.
			gc.translate(-center.getX() + draftX, +center.getY() - draftY);
			gc.rotate(draftAngle);
			gc.scale(mirror * draftZoom / 100, draftZoom / 100);
			// Shifts by half the image size so the image is centred on the draft position rather
			// than hanging from its corner.
			gc.translate(-draftImage.getWidth() / 2, -draftImage.getHeight() / 2);
			gc.drawImage(draftImage, 0, 0, draftImage.getWidth(), draftImage.getHeight());
			gc.restore();
		} else if (!sketch.isEmpty()) {
			double detail = zoom * maßstab / 100 / 72 * 2.54;
			double widthFactor = maßstab / 100 / 72 * 2.54;
			double drawWidth = 0.75;
			// The stroke never drops below 0.75 / detail; example: detail 0.25 raises it to 3,
			// while at detail 1 or more it stays 0.75.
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
						// Every segment is stroked on its own, with y negated to turn drawing
						// coordinates into canvas coordinates.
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

	// Draws grid lines over the whole canvas with a power-of-ten spacing chosen from zoom: raster
	// = max(1, 10^floor(log10(250 / zoom))). Example: zoom 10 gives 25, floor(log10 25) = 1,
	// raster 10; zoom 500 gives 0.5 and a raster of 0.1, clamped to 1. Every tenth line is drawn 1
	// pixel wide, others 0.5, and every fifth gets a label.
	public void drawGrid(GraphicsContext gc, double width, double height, Point2D center, double zoom,
			double maßstab, Color drawColor) {
		double raster = Math.max(1, Math.pow(10, Math.floor(Math.log10(250 / zoom))));
		// First and last multiples of raster inside the view, found by rounding the view edges
		// inward.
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
		// The +0.1 lets the loop still reach x2 when repeated addition has drifted slightly above
		// it.
		for (double x = x1; x <= x2 + 0.1; x += raster) {
			// The label test is an exact floating-point remainder; labels are also skipped within
			// 120 pixels of the left edge.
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
			// Row labels are skipped within 50 pixels of the top edge.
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

  /**
   * drawElements Zeichnet alle Elemente
   * 
   * @param gc GraphicsContext - Zeichenbereich
   * @param width Double - Breite des Bildschirm-Feldes
   * @param height Double - Höhe des Bildschirm-Feldes
   * @param center Point2D - zentrale Fenster-Koordinate
   * @param zoom Double - Zoom-Faktor für die Zeichnung
   * @param maßstab Double - Maßstab für die Zeichnung
   * @param setup Setup - Liste von globalen Parametern und Einstellungen
   * @param ribbon Ribbon
   * @param symbole ObservableList<Symbol> - Liste von Symbolen für Benutzer-Symbole
   */
  public void drawElements(GraphicsContext gc, double width, double height, Point2D center, double zoom, double maßstab, Setup setup, Ribbon ribbon, ObservableList<Symbol> symbole) {

    // detail is canvas pixels per point of line width, zoom times widthFactor, and widthFactor
    // turns points into drawing units: maßstab / 100 / 72 * 2.54. Example: maßstab 500 gives
    // widthFactor ≈ 0.176, and zoom 10 then gives detail ≈ 1.76.
    double detail = zoom * maßstab / 100 / 72 * 2.54;
    double widthFactor = maßstab / 100 / 72 * 2.54;

    double grid;
    // grid sizes legends, scale-bar labels and hatch spacing: maßstab / 25 when maßstab is 2.5
    // times a power of ten, otherwise maßstab / 20. Example: 250 gives 10, 500 gives 25 and 2500
    // gives 100.
    if (maßstab / Math.pow(10, Math.round(Math.log10(maßstab))) == 2.5) {
      grid = maßstab / 25.0;
    } else {
      grid = maßstab / 20.0;
    }

    Element selectedElement = null;
    // maxSymbols comes from user preferences with a default of 500 and caps, per element, the
    // symbols along a line, the copies in a pattern and the lines in a hatch.
    Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
    int maxSymbols = prefs.getInt("maxSymbols", 500);

    // Für alle Elemente
    for (Element element : sortedElements) {

      //////////////////////////////////////////////////////////
      // holt grundlegende Informationen zum Element
      //////////////////////////////////////////////////////////

      // Voreinstellungen
      double drawDistance = 0;
      // Style defaults are reset for every element, and the switch below overrides only what a
      // type needs. Widths, dashes and distances are in points and become drawing units through
      // widthFactor.
      double drawWidth = 0.75;
      double drawSymbolWidth = 0.75;
      double drawDash = 0;
      double drawDashEmpty = 0;
      double drawPointEmpty = 0;
      double drawLegende = 0;
      boolean drawUnder = false;
      boolean drawFill = false;
      boolean drawStroke = true;
      boolean drawSymbolFill = false;
      boolean drawHatch = false;
      boolean drawDetail = true;
      boolean drawRoundCap = true;
      boolean drawPattern = false;
      double xdist = 0;
      double ydist = 0;
      double xsymb = 0;
      double ysymb = 0;
      double xrand = 0;
      double yrand = 0;
      String drawFont = "";
      String drawSymbol = "";
      String drawSymbolName = "";
      double drawSymbolScale = 0.03;
      boolean drawSymbolError = false;
      double drawEntry = 0;
      double distanceEntry = 0;

      // Art und Typ des Elements
      DrawTypes drawType = element.getType();
      DrawGroup drawGroup = getDrawGroup(drawType);

      // Farben
      Color drawColor = element.getColor();
      Color fillColor = element.getFill();

      // Flächen ohne eigene Füllfarbe werden mit der Linienfarbe gefüllt
      if (((drawType == DrawTypes.FILL) || (drawType == DrawTypes.AREA) || (drawType == DrawTypes.FRONT) || (drawType == DrawTypes.BACK) || (drawType == DrawTypes.ERASE)
          || (drawType == DrawTypes.CIRCLE_FILL) || (drawType == DrawTypes.POLY_FILL) || (drawType == DrawTypes.FRAME_FILL) || (drawType == DrawTypes.FLOOD))
          && (fillColor.getOpacity() == 0)) {
        // A fill counts as unset only when its opacity is exactly 0; the stroke then becomes
        // transparent, so only the area shows.
        fillColor = drawColor;
        drawColor = Color.TRANSPARENT;
      }

      // Bilder
      else if ((drawType == DrawTypes.BITMAP) || (drawType == DrawTypes.BITMAP_FIT)) {
        drawColor = Color.TRANSPARENT;
        fillColor = Color.TRANSPARENT;
      }

      else if ((drawType == DrawTypes.POINT) || (drawType == DrawTypes.SAND) || (drawType == DrawTypes.ENTRY)) {
        fillColor = drawColor;
        drawColor = Color.TRANSPARENT;
      }

      // With WHITE as default colour, pure white and pure black swap for line and fill alike, and
      // every other colour passes unchanged.
      if (defaultColor.equals(Color.WHITE) && (drawColor.equals(Color.WHITE))) {
        drawColor = Color.BLACK;
      } else if (defaultColor.equals(Color.WHITE) && (drawColor.equals(Color.BLACK))) {
        drawColor = Color.WHITE;
      }

      if (defaultColor.equals(Color.WHITE) && (fillColor.equals(Color.WHITE))) {
        fillColor = Color.BLACK;
      } else if (defaultColor.equals(Color.WHITE) && (fillColor.equals(Color.BLACK))) {
        fillColor = Color.WHITE;
      }

      // Outside VIEW, DRAW and VORLAGE, elements that would vanish because they match the default
      // colour or are transparent get a pink fill and a magenta stroke, so they stay visible and
      // can be picked.
      if ((modus != DrawModus.VIEW) && (modus != DrawModus.DRAW) && (modus != DrawModus.VORLAGE)) {
        // rosa / weiss / schwarz
        if (defaultColor.equals(Color.BLACK) && (fillColor.equals(Color.WHITE) || fillColor.getOpacity() == 0) && (drawColor.equals(Color.WHITE) || drawColor.getOpacity() == 0)) {
          fillColor = Color.web("#ffc0ff");
        }

        else if (defaultColor.equals(Color.WHITE) && (fillColor.equals(Color.BLACK) || fillColor.getOpacity() == 0) && (drawColor.equals(Color.BLACK) || drawColor.getOpacity() == 0)) {
          fillColor = Color.web("#ffc0ff");
        }

        // magenta / schwarz / weiss
        if (defaultColor.equals(Color.BLACK) && (drawColor.equals(Color.WHITE) || drawColor.getOpacity() == 0)) {
          drawColor = Color.MAGENTA;
        }

        else if (defaultColor.equals(Color.WHITE) && (drawColor.equals(Color.BLACK) || drawColor.getOpacity() == 0)) {
          drawColor = Color.MAGENTA;
        }
      }

      // Beschriftungen nur Linien-Farbe verwenden
      if (drawGroup == DrawGroup.TEXT) {
        fillColor = drawColor;
      } else if (drawType == DrawTypes.FLOOD) {
        drawColor = fillColor;
      }

      // Working copies of the colours; the switches below may still override them, for example red
      // for a missing symbol or eraseColor for erasers.
      Color drawColorElement = drawColor;
      Color drawFillElement = fillColor;

      //////////////////////////////////////////////////////////
      // Zeichnen-Anweisung für das ganze Element
      //////////////////////////////////////////////////////////

      switch (drawTypesCases()[drawType.ordinal()]) {

      // Case numbers come from drawTypesCases as ordinal + 1, so inserting or reordering DrawTypes
      // constants shifts every number in this method, in exportElements, in getDrawGroup and in
      // calcZeichnung.
      case 1:
      case 34:
      case 35:
      case 36:
        drawWidth = 0.75;
        break;

      case 2:
      case 101:
      case 125:
        drawWidth = 1.5;
        break;

      case 3:
        drawWidth = 2.5;
        break;

      // Gestrichelte Linien
      case 4:
      case 37:
      case 38:
      case 39:
        drawDashEmpty = 6;
        drawDash = 5;
        drawWidth = 0.75;
        break;

      // No break: case 8 adds a point gap of 4 and then falls into case 5 for dash, gap and width,
      // which gives a dash-dot line.
      case 8:
        drawPointEmpty = 4;

      case 5:
      case 97:
        drawDashEmpty = 7;
        drawDash = 5;
        drawWidth = 1.5;
        break;

      // Falls through into case 6 in the same way, adding a point gap of 5.
      case 9:
        drawPointEmpty = 5;

      case 6:
        drawDashEmpty = 8;
        drawDash = 5;
        drawWidth = 2.5;
        break;

      case 7:
      case 40:
      case 41:
      case 42:
        drawPointEmpty = 3;
        drawDashEmpty = 6;
        drawDash = 5;
        drawWidth = 0.75;
        break;

      /// ///////////////////////////////////////////////////////////////////////

      case 10:
      case 43:
      case 44:
      case 45:
        drawDistance = 8;
        drawWidth = 0.75;
        drawSymbolFill = true;
        // Symbol shapes are SVG path strings in point units; they are placed every drawDistance
        // points along the line and sized by element scale times widthFactor.
        drawSymbol = "M -2.85 0 0 -6.75 2.85 0 Z";
        break;

      case 11:
        drawDistance = 8;
        drawWidth = 1.5;
        drawSymbolFill = true;
        drawSymbol = "M -3.17 0 0 -7.5 3.17 0 Z";
        break;

      case 12:
        drawDistance = 8;
        drawWidth = 2.5;
        drawSymbolFill = true;
        drawSymbol = "M -3.38 0 0 -8.0 3.38 0 Z";
        break;

      /// ///////////////////////////////////////////////////////////////////////

      case 13:
      case 46:
      case 47:
      case 48:
        drawDistance = 8;
        drawWidth = 0.75;
        drawSymbol = "M -2.5 -0.1 0 -5.9 2.5 -0.1 Z";
        break;

      case 14:
        drawDistance = 8;
        drawWidth = 1.5;
        drawSymbol = "M -2.7 0 0 -6.35 2.7 0 Z";
        break;

      case 15:
        drawDistance = 8;
        drawWidth = 2.5;
        drawSymbol = "M -3.06 0 0 -7.1 3.06 0 Z";
        break;

      /// ///////////////////////////////////////////////////////////////////////

      case 16:
      case 49:
      case 50:
      case 51:
        drawDistance = 8;
        drawWidth = 0.75;
        drawSymbol = "M 0 0 L 0 -6";
        break;

      case 17:
        drawDistance = 8;
        drawWidth = 1.5;
        drawSymbol = "M 0 0 L 0 -6.75";
        break;

      case 18:
        drawDistance = 8;
        drawWidth = 2.5;
        drawSymbol = "M 0 0 L 0 -7.25";
        break;

      /// ///////////////////////////////////////////////////////////////////////

      case 19:
      case 52:
      case 53:
      case 54:
        drawDashEmpty = 3.33;
        drawDash = 3.33;
        drawWidth = 0.75;
        break;

      // Falls through into case 20, adding a point gap of 2.66 to the short dashes.
      case 23:
        drawPointEmpty = 2.66;

      case 20:
        drawDashEmpty = 4.33;
        drawDash = 3.33;
        drawWidth = 1.5;
        break;

      // Falls through into case 21, adding a point gap of 4.
      case 24:
        drawPointEmpty = 4;

      case 21:
        drawDashEmpty = 5.33;
        drawDash = 3.33;
        drawWidth = 2.5;
        break;

      case 22:
      case 55:
      case 56:
      case 57:
        drawPointEmpty = 2;
        drawDashEmpty = 3.33;
        drawDash = 3.33;
        drawWidth = 0.75;
        break;

      /// ///////////////////////////////////////////////////////////////////////

      case 25:
      case 58:
      case 59:
      case 60:
        drawDistance = 5.33;
        drawWidth = 0.75;
        drawSymbolFill = true;
        drawSymbol = "M -1.9 0 0 -4.5 1.9 0 Z";
        break;

      case 26:
        drawDistance = 5.33;
        drawWidth = 1.5;
        drawSymbolFill = true;
        drawSymbol = "M -2.23 0 0 -5.25 2.23 0 Z";
        break;

      case 27:
        drawDistance = 5.33;
        drawWidth = 2.5;
        drawSymbolFill = true;
        drawSymbol = "M -2.54 0 0 -6 2.54 0 Z";
        break;

      /// ///////////////////////////////////////////////////////////////////////

      case 28:
      case 61:
      case 62:
      case 63:
        drawDistance = 5.33;
        drawWidth = 0.75;
        drawSymbol = "M -1.66 -0.05 0 -3.73 1.66 -0.05 Z";
        break;

      case 29:
        drawDistance = 5.33;
        drawWidth = 1.5;
        drawSymbol = "M -1.9 0 0 -4.5 1.9 0 Z";
        break;

      case 30:
        drawDistance = 5.33;
        drawWidth = 2.5;
        drawSymbol = "M -2.22 0 0 -5.25 2.22 0 Z";
        break;

      /// ///////////////////////////////////////////////////////////////////////

      case 31:
      case 64:
      case 65:
      case 66:
        drawDistance = 5.33;
        drawWidth = 0.75;
        drawSymbol = "M 0 0 L 0 -4";
        break;

      case 32:
        drawDistance = 5.33;
        drawWidth = 1.5;
        drawSymbol = "M 0 0 L 0 -4.75";
        break;

      case 33:
        drawDistance = 5.33;
        drawWidth = 2.5;
        drawSymbol = "M 0 0 L 0 -5.25";
        break;

      /// ///////////////////////////////////////////////////////////////////////

      // Gepunktete Linien
      case 67:
      case 73:
      case 74:
      case 75:
        drawPointEmpty = 3;
        drawWidth = 0.75;
        break;

      case 68:
        drawPointEmpty = 4;
        drawWidth = 1.5;
        break;

      case 69:
        drawPointEmpty = 5;
        drawWidth = 2.5;
        break;

      case 70:
      case 76:
      case 77:
      case 78:
        drawPointEmpty = 2;
        drawWidth = 0.75;
        break;

      case 71:
        drawPointEmpty = 2.66;
        drawWidth = 1.5;
        break;

      case 72:
        drawPointEmpty = 4;
        drawWidth = 2.5;
        break;

      /// ///////////////////////////////////////////////////////////////////////

      // Linien mit Symbolen, Linie selbst wird nicht gezeichnet
      case 79:
        // drawUnder means only the symbols are drawn and the line itself is skipped;
        // drawSymbolWidth is then their stroke width.
        drawDistance = 10;
        drawSymbolWidth = 0.75;
        drawUnder = true;
        drawSymbol = "M -3.5 0 l 7 0 M -0.75 -0.375 l 0 -1.5 l 1.5 0 l 0 1.5 M -0.375 -0.375 l 0 -1.5 l 0.75 0 l 0 1.5 ";
        break;

      case 80:
        drawDistance = 6;
        drawSymbolWidth = 0.75;
        drawUnder = true;
        drawSymbol = "M -2 0 l 4 0 M -0.5 -0.375 l 0 -0.75 l 1 0 l 0 0.75 M -0.5 -0.5 l 1 0 ";
        break;

      case 81:
        drawDistance = 12;
        drawSymbolWidth = 0.75;
        drawUnder = true;
        drawSymbol = "M -4 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 8 0 a 0.375 0.375 0 0 1 0 0.75 l -8 0 M -0.75 -0.75 l 0 -1.5 l 1.5 0 l 0 1.5 M -0.375 -0.75 l 0 -1.5 l 0.75 0 l 0 1.5 ";
        break;

      case 82:
        drawDistance = 8;
        drawSymbolWidth = 0.75;
        drawUnder = true;
        drawSymbol = "M -2.5 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 5 0 a 0.375 0.375 0 0 1 0 0.75 l -5 0 M -0.5 -0.75 l 0 -0.75 l 1 0 l 0 0.75 M -0.5 -0.75 l 1 0 ";
        break;

      case 83:
        drawDistance = 16;
        drawSymbolWidth = 0.75;
        drawUnder = true;
        drawSymbol = "M -5 0.875 a 0.875 0.875 0 0 1 0 -1.75 l 10 0 a 0.875 0.875 0 0 1 0 1.75 l -10 0M -5 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 10 0 a 0.375 0.375 0 0 1 0 0.75 l -10 0 M -0.75 -1.25 l 0 -1.5 l 1.5 0 l 0 1.5 M -0.375 -1.25 l 0 -1.5 l 0.75 0 l 0 1.5 ";
        break;

      case 84:
        drawDistance = 11;
        drawSymbolWidth = 0.75;
        drawUnder = true;
        drawSymbol = "M -3 0.875 a 0.875 0.875 0 0 1 0 -1.75 l 6 0 a 0.875 0.875 0 0 1 0 1.75 l -6 0M -3 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 6 0 a 0.375 0.375 0 0 1 0 0.75 l -6 0 M -0.5 -1.25 l 0 -0.75 l 1 0 l 0 0.75 M -0.5 -1.25 l 1 0 ";
        break;

      case 85:
        drawDistance = 14;
        drawSymbolWidth = 0.75;
        drawUnder = true;
        drawSymbol = "M -5 0 l 10 0 M 0 -0.375 l 0 -6";
        break;

      case 86:
        drawDistance = 9;
        drawSymbolWidth = 0.75;
        drawUnder = true;
        drawSymbol = "M -3 0 l 6 0 M 0 -0.375 l 0 -4";
        break;

      case 87:
        drawDistance = 17;
        drawSymbolWidth = 0.75;
        drawUnder = true;
        drawSymbol = "M -6 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 12 0 a 0.375 0.375 0 0 1 0 0.75 l -12 0 M 0 -0.75 l 0 -6";
        break;

      case 88:
        drawDistance = 11;
        drawSymbolWidth = 0.75;
        drawUnder = true;
        drawSymbol = "M -3.5 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 7 0 a 0.375 0.375 0 0 1 0 0.75 l -7 0 M 0 -0.75 l 0 -4";
        break;

      case 89:
        drawDistance = 20;
        drawSymbolWidth = 0.75;
        drawUnder = true;
        drawSymbol = "M -7 0.875 a 0.875 0.875 0 0 1 0 -1.75 l 14 0 a 0.875 0.875 0 0 1 0 1.75 l -14 0 M -7 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 14 0 a 0.375 0.375 0 0 1 0 0.75 l -14 0 M 0 -1.25 l 0 -6";
        break;

      case 90:
        drawDistance = 13;
        drawSymbolWidth = 0.75;
        drawUnder = true;
        drawSymbol = "M -4 0.875 a 0.875 0.875 0 0 1 0 -1.75 l 8 0 a 0.875 0.875 0 0 1 0 1.75 l -8 0 M -4 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 8 0 a 0.375 0.375 0 0 1 0 0.75 l -8 0 M 0 -1.25 l 0 -4";
        break;

      /// ///////////////////////////////////////////////////////////////////////

      case 91:
        drawDistance = 10;
        drawWidth = 0.75;
        drawSymbol = "M -2.5 -3.125 l 5 0";
        break;

      case 92:
        drawDistance = 7;
        drawWidth = 0.75;
        drawSymbol = "M -1.75 -3.125 l 3.5 0";
        break;

      case 93:
        drawDistance = 10;
        drawWidth = 1.5;
        drawSymbol = "M -2.5 -3.5 l 5 0";
        break;

      case 94:
        drawDistance = 7;
        drawWidth = 1.5;
        drawSymbol = "M -1.75 -3.5 l 3.5 0";
        break;

      case 95:
        drawDistance = 10;
        drawWidth = 2.5;
        drawSymbol = "M -2.5 -4 l 5 0";
        break;

      case 96:
        drawDistance = 7;
        drawWidth = 2.5;
        drawSymbol = "M -1.75 -4 l 3.5 0";
        break;

      /// ///////////////////////////////////////////////////////////////////////

      case 98:
      case 102:
      case 127:
      case 128:
      case 129:
      case 130:
      case 131:
      case 155:
        drawWidth = 0.75;
        break;

      case 99:
        // The line width comes straight from the element's scale.
        drawWidth = element.getScale();
        break;

      /// ///////////////////////////////////////////////////////////////////////

      case 100:
        drawFill = true;
        drawStroke = false;
        drawSymbol = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
        break;

      case 103:
        drawSymbol = "M -100 0 L 100 0 M 0 -100 L 0 100";
        break;

      case 104:
        drawSymbol = "M -100 0 L 100 0";
        break;

      case 105:
        drawSymbol = "M -100 0 L 100 0 M 50 -87 L -50 87 M 50 87 L -50 -87";
        break;

      case 106:
        drawSymbol = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
        drawFill = true;
        drawStroke = false;
        // Writes scale 1 back into the element on every draw, so its stored scale is always reset.
        element.setScale(1);
        break;

      case 107:
        drawSymbol = "M -100 0 L 100 0 M 50 33 L 100 0 L 50 -33";
        break;

      case 108:
        drawSymbol = "M -100 0 L 100 0 M 50 33 L 100 0 L 50 -33 M -100 0 L -120 50 M -60 0 L -80 50";
        break;

      case 109:
        drawSymbol = "M -100 0 L 100 0 M 50 33 L 100 0 L 50 -33 M -100 0 L -120 50";
        break;

      case 110:
        drawSymbol = "M -100 0 L 100 0 M 50 33 L 100 0 L 50 -33 M -100 0 L -120 50 M -60 0 L -80 50 M -20 0 L -40 50";
        break;

      case 111:
        drawSymbol = "M -33 100 L 0 50 L 33 100 M 0 50 L 0 -100";
        break;

      case 112:
        drawSymbol = "M -33 -100 L 0 -50 L 33 -100 M 0 -50 L 0 100";
        break;

      case 113:
        drawSymbol = "M -33 100 L 0 50 L 33 100 M 0 50 L 0 -50 M -33 -100 L 0 -50 L 33 -100";
        break;

      case 114:
        drawSymbol = "M -100 -100 L 100 -100 M -50 -100 L -50 50 M 0 -100 L 0 0 M 50 -100 L 50 100";
        break;

      case 115:
        drawSymbol = "M -50 -100 L -50 0 L 50 0 L 50 100 M 0 -100 L 0 100";
        break;

      /// ///////////////////////////////////////////////////////////////////////

      // Benutzer-Symbole und Muster
      case 116:
      case 117:
      case 118:
      case 119:
      case 120: {

        String elementSymbol;

        // SYMBOL and any other type here, such as PATTERN, take the symbol name from the element
        // text; SYMBOL_1 to SYMBOL_3 use the fixed names 1, 2 and 3.
        if (drawType == DrawTypes.SYMBOL) {
          elementSymbol = element.getText();
        } else if (drawType == DrawTypes.SYMBOL_1) {
          elementSymbol = "1";
        } else if (drawType == DrawTypes.SYMBOL_2) {
          elementSymbol = "2";
        } else if (drawType == DrawTypes.SYMBOL_3) {
          elementSymbol = "3";
        } else {
          elementSymbol = element.getText();
        }

        // Setze Error-Symbol
        drawSymbolError = true;
        // Failure is assumed until a symbol with that name is found, and any earlier symbol link
        // is cleared, so a renamed or deleted symbol does not stay attached.
        element.setSymbol(null);

        // Suche Benutzer-Symbol
        for (Symbol symbol : symbole) {
          if (symbol.getName().equals(elementSymbol)) {
            drawSymbol = symbol.getPath();
            drawSymbolScale = symbol.getScale();
            drawFill = symbol.isFill();
            drawSymbolError = false;

            // A pattern needs the symbol's pattern flag and positive x and y spacing; otherwise
            // the symbol is drawn once like a plain custom symbol.
            if (drawType == DrawTypes.PATTERN && symbol.isPattern() && symbol.getXdist() > 0 && symbol.getYdist() > 0) {
              drawPattern = true;

              xsymb = symbol.getXsymb();
              ysymb = symbol.getYsymb();
              xdist = symbol.getXdist();
              ydist = symbol.getYdist();
              xrand = symbol.getXrand();
              yrand = symbol.getYrand();
            }

            element.setSymbol(symbol);
            break;
          }
        }

        // Symbol nicht gefunden
        if (drawSymbolError) {
          // A missing symbol is drawn in red, unfilled, with a fixed error shape at scale 0.05 and
          // a caption naming the symbol it looked for.
          drawColorElement = Color.RED;
          drawFillElement = Color.TRANSPARENT;
          drawSymbol = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200 M -71 71 L 71 -71";
          drawSymbolName = String.format(Messages.getString("DataModel.SymbolError"), elementSymbol);
          drawSymbolScale = 0.05;
        }

        break;
      }

      /// ///////////////////////////////////////////////////////////////////////

      case 121:
      case 122:
      case 123:
      case 124:
        drawWidth = 0.25;
        drawFill = true;
        drawStroke = false;
        break;

      case 126:
        drawSymbol = "M -100 -33 L 100 -33 M -100 33 L 100 33";
        break;

      case 132:
        drawFill = true;
        drawSymbol = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
        break;

      case 133:
        drawFill = true;
        drawSymbol = "M 0 -100 C -21 -100 -100 -21 -100 0 -100 21 -21 100 0 100 21 100 100 21 100 0 100 -21 21 -100 0 -100";
        break;

      case 134:
        drawFill = true;
        drawSymbol = "M 0 100 C -15 100 -79 63 -87 50 -94 37 -94 -37 -87 -50 -79 -63 -15 -100 0 -100 15 -100 79 -63 87 -50 "
            + "94 -37 94 37 87 50 79 63 15 100 0 100";
        break;

      case 135:
        drawFill = true;
        drawSymbol = "M 0 70 C -15 70 -90 62 -100 50 -110 38 -110 -38 -100 -50 -90 -62 -15 -70 0 -70 15 -70 90 -62 100 -50 "
            + "110 -38 110 38 100 50 90 62 15 70 0 70";
        break;

      case 136:
        drawFill = true;
        drawSymbol = "M -50 100 C -60 102 -97 60 -100 50 -105 36 -105 -36 -100 -50 -97 -60 -60 -102 -50 -100 -25 -96 80 -36 "
            + "100 -20 105 -16 105 16 100 20 80 36 -25 96 -50 100";
        break;

      case 137:
        drawFill = true;
        drawSymbol = "M 0 -100 C -21 -100 -100 -21 -100 0 -100 21 -21 100 0 100 21 100 100 21 100 0 100 -21 21 -100 0 -100"
            + "M -52.5 -62.5 L 10 0 M -52.5 62.5 L 10 0 M 10 0 L 100 0";
        break;

      case 138:
        drawFill = true;
        drawSymbol = "M 0 100 C -15 100 -79 63 -87 50 -94 37 -94 -37 -87 -50 -79 -63 -15 -100 0 -100 15 -100 79 -63 87 -50 "
            + "94 -37 94 37 87 50 79 63 15 100 0 100" + "M -87 50 L 0 0 M 87 50 L 0 0 M 0 0 L 0 -100";
        break;

      case 139:
        drawFill = true;
        drawSymbol = "M 0 70 C -15 70 -90 62 -100 50 -110 38 -110 -38 -100 -50 -90 -62 -15 -70 0 -70 15 -70 90 -62 100 -50 "
            + "110 -38 110 38 100 50 90 62 15 70 0 70" + "M -100 -50 L -50 0 M -100 50 L -50 0 M -50 0 L 50 0 M 100 -50 L 50 0 M 100 50 L 50 0";
        break;

      case 140:
        drawFill = true;
        drawSymbol = "M -50 100 C -60 102 -97 60 -100 50 -105 36 -105 -36 -100 -50 -97 -60 -60 -102 -50 -100 -25 -96 80 -36 "
            + "100 -20 105 -16 105 16 100 20 80 36 -25 96 -50 100" + "M -78 78 L 0 0 M -78 -78 L 0 0 M 0 0 L 103 0";
        break;

      /// ///////////////////////////////////////////////////////////////////////

      // Linienbreiten unabhängig vom Maßstab
      case 141:
        // Fixed widths: dividing by widthFactor cancels the later multiplication, so the stroke is
        // 0.0625 drawing units at every maßstab.
        drawWidth = 0.0625 / widthFactor;
        break;

      case 142:
        drawWidth = 0.125 / widthFactor;
        break;

      case 143:
        drawWidth = 0.25 / widthFactor;
        break;

      case 144:
        drawWidth = 0.5 / widthFactor;
        break;

      case 145:
        drawWidth = 1.0 / widthFactor;
        break;

      case 146:
        drawDashEmpty = 0.25 / widthFactor;
        drawDash = 0.25 / widthFactor;
        drawWidth = 0.0625 / widthFactor;
        break;

      case 147:
        drawDashEmpty = 0.5 / widthFactor;
        drawDash = 0.5 / widthFactor;
        drawWidth = 0.125 / widthFactor;
        break;

      case 148:
        drawDashEmpty = 1.0 / widthFactor;
        drawDash = 1.0 / widthFactor;
        drawWidth = 0.25 / widthFactor;
        break;

      case 149:
        drawDashEmpty = 2 / widthFactor;
        drawDash = 2 / widthFactor;
        drawWidth = 0.5 / widthFactor;
        break;

      case 150:
        drawDashEmpty = 4 / widthFactor;
        drawDash = 4 / widthFactor;
        drawWidth = 1 / widthFactor;
        break;

      /// ///////////////////////////////////////////////////////////////////////

      case 151:
        drawSymbol = "M -100 0 C -93 -4 -88 -11 -80 -10 -65 -7 -56 10 -40 10 -24 10 -16 -10 0 -10 16 -10 25 8 40 10 51 12 "
            + "59 2 70 0 80 -2 90 0 100 0" + "M 50 33 L 100 0 L 50 -33";
        break;

      case 152:
        drawSymbol = "M -100 0 C -93 -4 -88 -11 -80 -10 -65 -7 -56 10 -40 10 -24 10 -16 -10 0 -10 16 -10 25 8 40 10 51 12 "
            + "59 2 70 0 80 -2 90 0 100 0" + "M -75 -50 C -100 -50 -125 -25 -125 0 -125 25 -100 50 -75 50" + "M 50 33 L 100 0 L 50 -33";
        break;

      case 153:
        drawSymbol = "M -100 0 C -93 -4 -88 -11 -80 -10 -65 -7 -56 10 -40 10 -24 10 -16 -10 0 -10 16 -10 25 8 40 10 51 12 "
            + "59 2 70 0 80 -2 90 0 100 0" + "M 75 -50 C 100 -50 125 -25 125 0 125 25 100 50 75 50" + "M 50 33 L 100 0 L 50 -33";
        break;

      case 154:
        drawWidth = 0.75;
        drawFill = true;
        drawStroke = false;
        break;

      // Schraffuren
      case 156:
      case 157:
      case 159:
      case 160:
        drawWidth = 0.75;
        drawHatch = true;
        break;

      /// ///////////////////////////////////////////////////////////////////////

      case 161:
        drawSymbol = "M -100 40 L 100 0 L -100 -40 Z";
        drawFill = true;
        drawStroke = false;
        // Stores scale 24 back into the element on every draw.
        element.setScale(24);
        break;

      case 162:
        drawWidth = 4;
        drawRoundCap = false;
        // Legend size follows grid, scale / 200 * grid, halved for this type. Example: scale 200
        // and grid 25 give 12.5.
        drawLegende = element.getScale() / 200 * grid / 2;
        drawSymbol = "M 0 100 L 0 -90"
            + " M -30 -50 L 0 -100 L 30 -50"
            + " M -30 60 L -30 -20"
            + " M -25.15 -17.4 L 25.15 57.4"
            + " M 30 60 L 30 -20";
        break;

      case 163:
        drawWidth = 1.5;
        drawFont = "Arial";
        drawLegende = element.getScale() / 200 * grid;
        drawSymbol = "M -100 -10 L 100 -10 L 100 10 L -100 10 L -100 -10 Z"
            + "M -60 -10 L -60 10 M -20 -10 L -20 10 M 20 -10 L 20 10 M 60 -10 L 60 10";
        break;

      case 164:
        drawWidth = 1.5;
        drawFont = "Arial";
        drawLegende = element.getScale() / 200 * grid;
        drawSymbol = "M -10 -100 L -10 100 L 10 100 L 10 -100 L -10 -100 Z"
            + "M -10 -60 L 10 -60 M -10 -20 L 10 -20 M -10 20 L 10 20 M -10 60 L 10 60";
        break;

      /// ///////////////////////////////////////////////////////////////////////

      case 165:
      case 166:
      case 167:
      case 169:
        drawRoundCap = false;
        drawWidth = element.getScale();
        break;

      case 168:
        drawWidth = element.getScale();
        drawSymbol = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
        break;

      case 170:
      case 172:
      case 174:
      case 175:
        drawWidth = 0.75;
        drawFill = true;
        drawStroke = false;
        break;

      case 171:
        drawWidth = element.getScale();
        drawFill = true;
        drawStroke = false;
        drawSymbol = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
        break;

      case 173:
        drawWidth = 1.25;
        drawFill = true;
        drawStroke = true;
        break;

      /// ///////////////////////////////////////////////////////////////////////

      // Beschriftungen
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

      case 180:
        drawColorElement = Color.MAGENTA;
        drawWidth = 1;
        break;

      /// ///////////////////////////////////////////////////////////////////////

      default:
        // Any type without a case here is not drawn at all.
        drawDetail = false;
        break;
      }

      // Eingangs-Linie neben der Linie
      switch (drawTypesCases()[drawType.ordinal()]) {
      // Each listed case gets an extra offset line drawEntry points wide at distanceEntry points
      // beside the main line, in three steps: 0.75 at 3.125, 1.5 at 3.5 and 2.5 at 4.
      case 34:
      case 37:
      case 40:
      case 43:
      case 46:
      case 49:
      case 52:
      case 55:
      case 58:
      case 61:
      case 64:
      case 73:
      case 76:
        drawEntry = 0.75;
        distanceEntry = 3.125;
        break;

      case 35:
      case 38:
      case 41:
      case 44:
      case 47:
      case 50:
      case 53:
      case 56:
      case 59:
      case 62:
      case 65:
      case 74:
      case 77:
        drawEntry = 1.5;
        distanceEntry = 3.5;
        break;

      case 36:
      case 39:
      case 42:
      case 45:
      case 48:
      case 51:
      case 54:
      case 57:
      case 60:
      case 63:
      case 66:
      case 75:
      case 78:
        drawEntry = 2.5;
        distanceEntry = 4;
        break;

      default:
        break;
      }

      // Zeichnet Element nur bei genügender Detailgenauigkeit
      switch (drawTypesCases()[drawType.ordinal()]) {

      case 1:
      case 10:
      case 13:
      case 16:
      case 25:
      case 28:
      case 31:
      case 128:
      case 129:
      case 132:
      case 133:
      case 134:
      case 135:
      case 136:
      case 137:
      case 138:
      case 139:
      case 140:
      case 155:
      case 156:
      case 157:
        // Below detail 0.5 these types are hidden. Example: maßstab 500 at zoom 2 gives detail ≈
        // 0.35, so they disappear.
        if (detail < 0.5) {
          drawDetail = false;
        }
        break;

      // Dicke Linien dürfen nicht verschwinden, Symbole werden bei wenig Details unterdrückt
      case 2:
      case 3:
      case 11:
      case 12:
      case 14:
      case 15:
      case 17:
      case 18:
      case 26:
      case 27:
      case 29:
      case 30:
      case 32:
      case 33:
      case 36:
      case 45:
      case 48:
      case 51:
      case 60:
      case 63:
      case 66:
      case 102:
      case 180:
        // 1 / detail is one canvas pixel expressed in points, so the width never drops below a
        // pixel; below detail 0.5 only the symbols vanish, because drawDistance is set to 0.
        drawWidth = Math.max(drawWidth, 1 / detail);
        if (detail < 0.5) {
          drawDistance = 0;
        }
        break;

      case 99:
      case 165:
      case 167:
      case 168:
      case 169:
        drawWidth = Math.max(drawWidth, 1 / detail);
        break;

      case 101:
        drawWidth = Math.max(drawWidth, 1 / detail);
        if (detail < 0.5) {
          drawDetail = false;
        }
        break;

      // Radierer
      case 121:
      case 122:
      case 123:
        // Erasers paint in eraseColor and are at least half a pixel wide; in editing modes they
        // show magenta over pink instead.
        drawWidth = Math.max(drawWidth, 0.5 / detail);
        drawColorElement = eraseColor;
        drawFillElement = eraseColor;
        if ((modus != DrawModus.VIEW) && (modus != DrawModus.DRAW) && (modus != DrawModus.VORLAGE)) {
          drawColorElement = Color.MAGENTA;
          drawFillElement = Color.web("#ffc0ff");
        }
        break;

      case 124:
      case 170:
      case 171:
      case 172:
      case 173:
      case 174:
      case 175:
        drawWidth = Math.max(drawWidth, 0.5 / detail);
        break;

      case 125:
        drawWidth = Math.max(drawWidth, 1 / detail);
        if (!(detail < 0.5)) {
          // Outside VIEW and VORLAGE, and when grey is not the default colour, this type is drawn
          // in magenta. Otherwise, and below detail 0.5, it is hidden.
          if ((modus != DrawModus.VIEW) && (modus != DrawModus.VORLAGE) && (!defaultColor.equals(Color.GRAY))) {
            drawColorElement = Color.MAGENTA;
            break;
          }
        }
        drawDetail = false;
        break;

      case 141:
      case 142:
      case 143:
      case 144:
      case 145:
      case 146:
      case 147:
      case 148:
      case 149:
      case 150:
      case 154:
        // Fixed-width types stay visible down to detail 0.25.
        if (detail < 0.25) {
          drawDetail = false;
        }
        break;

      // Cases 159 and 160 are never hidden by detail.
      case 159:
      case 160:
        break;

      // Beschriftungen abhängig von der Schriftgröße
      case 176:
      case 177:
      case 178:
      case 179:
        // Text is hidden when scale * detail, its size in pixels, is under 9. Example: scale 12
        // needs detail of at least 0.75.
        if (detail < 9 / element.getScale()) {
          drawDetail = false;
        }
        break;

      default:
        if (detail < 0.5) {
          drawDetail = false;
        }
        break;
      }

      // Everything below runs only for types that stay visible, and the hit test against
      // selectedKoor is inside it too, so hidden elements cannot be picked.
      if (drawDetail) {

        //////////////////////////////////////////////////////////
        // Weitere per Element Änderungen
        //////////////////////////////////////////////////////////

        // markiert, ausgewählt
        if (element.isSelected() && (modus != DrawModus.CHANGE) && (modus != DrawModus.DELETE) && (modus != DrawModus.MOVE_1)) {
          // The selection highlight overrides all colours except in CHANGE, DELETE and MOVE_1
          // modes.
          if (drawType == DrawTypes.FLOOD) {
            gc.setStroke(Color.PINK);
          } else {
            gc.setStroke(Color.RED);
          }
          if (drawGroup == DrawGroup.TEXT || drawType == DrawTypes.POINT || drawType == DrawTypes.SAND || drawType == DrawTypes.ENTRY) {
            gc.setFill(Color.RED);
          } else if ((drawType == DrawTypes.BITMAP) || (drawType == DrawTypes.BITMAP_FIT)) {
            // halbtransparent über dem Bild
            gc.setFill(Color.web("#ff829880"));
          } else {
            gc.setFill(Color.PINK);
          }
        }

        // Vorlage
        else if (defaultColor.equals(Color.GRAY)) {
          // A GRAY default colour paints every element in grey tones, with LIGHTGRAY for fills and
          // for flood strokes.
          if (drawType == DrawTypes.FLOOD) {
            gc.setStroke(Color.LIGHTGRAY);
          } else {
            gc.setStroke(Color.GRAY);
          }
          if (drawGroup == DrawGroup.TEXT || drawType == DrawTypes.POINT || drawType == DrawTypes.SAND || drawType == DrawTypes.ENTRY) {
            gc.setFill(Color.GRAY);
          } else {
            gc.setFill(Color.LIGHTGRAY);
          }
        }

        // Normal
        else {
          gc.setStroke(drawColorElement);
          gc.setFill(drawFillElement);
        }

        //////////////////////////////////////////////////////////
        // Holt Pfad und zeichnet das Element
        //////////////////////////////////////////////////////////

        // Koordinaten und Pfad des Elements
        ArrayList<Point2D> path = element.getPath();

        // Erzwingt Fill für geschlossene Pfade und Kreise
        if ((path.size() >= 3 && path.get(0).equals(path.get(path.size() - 1))) || (drawType == DrawTypes.CIRCLE)) {
          // A path whose last point equals its first counts as closed; with at least three points
          // it is filled whenever the fill colour is visible.
          if (drawFillElement.getOpacity() != 0) {
            drawFill = true;
          }
        }

        // Unterdrückt Fill bei transparenter Füllfarbe
        if (drawFillElement.getOpacity() == 0) {
          drawFill = false;
        }

        // Resets dashes, which would otherwise carry over from the element drawn before.
        gc.setLineDashes(null);

        if (drawRoundCap) {
          gc.setLineCap(StrokeLineCap.ROUND);
        } else {
          gc.setLineCap(StrokeLineCap.SQUARE);
        }

        // Beschriftung
        if (drawGroup == DrawGroup.TEXT) {

          // Drawn only when the anchor lies within width / zoom horizontally and height / zoom
          // vertically of the centre, twice the half window.
          if ((Math.abs(center.getX() - element.getX()) < width / 2 / zoom * 2) && (Math.abs(center.getY() - element.getY()) < height / 2 / zoom * 2)) {
            if (element.getStyle() == FontStyle.BOLD) {
              gc.setFont(Font.font(drawFont, FontWeight.BOLD, element.getScale()));
            } else if (element.getStyle() == FontStyle.ITALIC) {
              gc.setFont(Font.font(drawFont, FontPosture.ITALIC, element.getScale()));
            } else {
              gc.setFont(new Font(drawFont, element.getScale()));
            }

            gc.save();
            gc.translate(width / 2, height / 2);
            gc.scale(zoom, zoom);
            gc.translate(-center.getX() + element.getX(), center.getY() - element.getY());
            // After moving to the anchor, scaling by widthFactor turns the font size in points
            // into drawing units; the text then turns by its angle.
            gc.scale(widthFactor, widthFactor);
            gc.rotate(element.getAngle());

            if (element.getAlign() == FontAlign.LEFT) {
              gc.setTextAlign(TextAlignment.LEFT);
            } else if (element.getAlign() == FontAlign.RIGHT) {
              gc.setTextAlign(TextAlignment.RIGHT);
            } else {
              gc.setTextAlign(TextAlignment.CENTER);
            }
            // Baseline CENTER puts the anchor at the vertical middle of the text, matching the
            // symmetric ±rows * height / 1.75 hit box.
            gc.setTextBaseline(VPos.CENTER);

            // Same box test as getFirstText; a hit only records selectedElement, and the toggle
            // happens after all elements are drawn.
            if (selectedKoor != null) {
              double textHeight = element.getScale() / 72 * 2.54 * maßstab / 100;
              Text text = new Text(element.getText());
              text.setFont(new Font(drawFont, element.getScale()));
              double textWidth = text.getLayoutBounds().getWidth() / 72 * 2.54 * maßstab / 100 + textHeight / 4;

              double deltaXmin;
              double deltaXmax;
              if (element.getAlign() == FontAlign.LEFT) {
                deltaXmin = 0;
                deltaXmax = textWidth;
              } else if (element.getAlign() == FontAlign.RIGHT) {
                deltaXmin = -textWidth;
                deltaXmax = 0;
              } else {
                deltaXmin = -textWidth / 2;
                deltaXmax = textWidth / 2;
              }
              int rows = 1;
              for (int i = 0; i < element.getText().length(); i++) {
                if (element.getText().charAt(i) == '\n') {
                  ++rows;
                }
              }
              // markierte Koordinate in das gedrehte Text-System umrechnen
              double angle = element.getAngle() / 180 * Math.PI;
              double deltaYkoor = selectedKoor.getY() - element.getY();
              double deltaXkoor = selectedKoor.getX() - element.getX();
              double deltaX = Math.cos(angle) * deltaXkoor - Math.sin(angle) * deltaYkoor;
              double deltaY = Math.sin(angle) * deltaXkoor + Math.cos(angle) * deltaYkoor;

              if ((deltaX >= deltaXmin) && (deltaX <= deltaXmax) && (Math.abs(deltaY) <= (textHeight * rows) / 1.75)) {
                selectedElement = element;
              }

            }

            gc.fillText(element.getText(), 0, 0);
            gc.restore();
          }
        }

        // Muster
        else if (drawPattern) {

          // Pattern: copies of the symbol on a staggered grid inside the element's closed path.
          // Spacings, jitter ranges and the symbol half-size are in symbol units times
          // drawSymbolScale * widthFactor.
          double angle = element.getAngle();
          ArrayList<Point2D> muster = new ArrayList<Point2D>();

          // Berechnungen
          double scale = drawSymbolScale * widthFactor;
          double xmax = -Double.MAX_VALUE;
          double xmin = Double.MAX_VALUE;
          double ymax = -Double.MAX_VALUE;
          double ymin = Double.MAX_VALUE;

          xsymb = xsymb * scale / 2;
          ysymb = ysymb * scale / 2;

          xdist = xdist * scale;
          ydist = ydist * scale;
          xrand = xrand * scale;
          yrand = yrand * scale;

          // Suche Min-Max im Pfad
          for (int i = 0; i < path.size() - 1; i++) {
            // The last path point is skipped, since on a closed path it repeats the first.
            xmin = Math.min(xmin, path.get(i).getX());
            xmax = Math.max(xmax, path.get(i).getX());
            ymin = Math.min(ymin, path.get(i).getY());
            ymax = Math.max(ymax, path.get(i).getY());
          }

          // auf das Raster des Musters runden
          xmin = Math.floor((element.getX() + xmin) / xdist) * xdist;
          // Bounds are snapped outward to multiples of the spacing, so the grid is anchored in
          // drawing coordinates. Example: xdist 2 and xmin 3.3 give floor(1.65) * 2 = 2.
          xmax = Math.ceil((element.getX() + xmax) / xdist) * xdist;
          ymin = Math.floor((element.getY() + ymin) / ydist) * ydist;
          ymax = Math.ceil((element.getY() + ymax) / ydist) * ydist;

          // Erzeuge die Punkte des Musters
          if ((xmin < center.getX() + (width / 2 / zoom) * 1.1) && (xmax > center.getX() - (width / 2 / zoom) * 1.1) && (ymin < center.getY() + (height / 2 / zoom) * 1.1)
              && (ymax > center.getY() - (height / 2 / zoom) * 1.1)) {

            // Copies are generated only when the snapped box overlaps the view enlarged by 10
            // percent on each side.
            Schnitte schnitte = new Schnitte();
            schnitte.setPath(path);

            int count = 0;
            Random r = new Random();
            double xr;
            double yr;
            // fester Startwert, damit das Muster bei jedem Neuzeichnen gleich bleibt
            r.setSeed(0);

            for (double y = ymax; y > ymin; y = y - ydist) {

              // Every other row shifts by half a spacing. Example: ydist 2 at y 6 gives 3 % 2 = 1
              // and an offset of xdist / 2; at y 4 the offset is 0.
              double xoffset = (y / ydist % 2) / 2 * xdist;

              for (double x = xmin + xoffset; x < xmax; x = x + xdist) {

                // Zufällige Verschiebung
                xr = x + xrand * (r.nextDouble() - 0.5);
                yr = y + yrand * (r.nextDouble() - 0.5);

                // lokale Koordinaten des Elements
                double xdc = xr - element.getX();
                double xmaxdc = xmax - element.getX();
                double ydc = yr - element.getY();

                // zeichne Symbol, wenn alle 4 Ecken-Schnitt-Tests ungerade sind
                if (schnitte.ungeradeSchnittpunkte(new Point2D(xdc - xsymb, ydc - ysymb), new Point2D(xmaxdc, ydc - ysymb)) && schnitte.ungeradeSchnittpunkte(new Point2D(xdc - xsymb, ydc + ysymb), new Point2D(xmaxdc, ydc + ysymb))
                    && schnitte.ungeradeSchnittpunkte(new Point2D(xdc + xsymb, ydc - ysymb), new Point2D(xmaxdc, ydc - ysymb)) && schnitte.ungeradeSchnittpunkte(new Point2D(xdc + xsymb, ydc + ysymb), new Point2D(xmaxdc, ydc + ysymb))) {
                  // A copy is kept only when all four corner tests pass; each test passes Schnitte
                  // a horizontal segment from a corner of the symbol box to the right edge of the
                  // snapped bounds.
                  muster.add(new Point2D(xr, yr));
                  ++count;
                }

                // unterdrückt sonst zu viele Symbole
                if (count > maxSymbols) {
                  // The count is checked after adding, so at most maxSymbols + 1 copies are
                  // placed.
                  break;
                }
              }

              // unterdrückt sonst zu viele Symbole
              if (count > maxSymbols) {
                break;
              }
            }

            // suche den Pfad auf dem Bildschirm (Transparent)
            if (selectedKoor != null) {
              // The outline is built with a transparent stroke only so that isPointInPath can test
              // the pick, converted to pixels as in selectPath.
              gc.setLineWidth(drawWidth * widthFactor);
              gc.save();
              gc.beginPath();
              gc.translate(width / 2, height / 2);
              gc.scale(zoom, zoom);
              gc.translate(-center.getX() + element.getX(), center.getY() - element.getY());
              gc.setStroke(Color.TRANSPARENT);

              gc.moveTo(path.get(0).getX(), -path.get(0).getY());
              for (int i = 1; i < path.size(); i++) {
                gc.lineTo(path.get(i).getX(), -path.get(i).getY());
              }
              gc.stroke();

              double x = (-center.getX() + selectedKoor.getX()) * zoom + width / 2;
              double y = (center.getY() - selectedKoor.getY()) * zoom + height / 2;

              // Suche im Pfad
              if (gc.isPointInPath(x, y)) {
                selectedElement = element;
              }

              gc.restore();
            }

            // Dividing by scale cancels the later gc.scale, so the stroke stays drawWidth points
            // whatever the symbol size.
            gc.setLineWidth(drawWidth / scale * widthFactor);

            // zeichne das Muster
            for (Point2D p : muster) {
              gc.save();
              gc.beginPath();
              gc.translate(width / 2, height / 2);
              gc.scale(zoom, zoom);
              gc.translate(-center.getX() + p.getX(), center.getY() - p.getY());
              gc.rotate(angle);
              gc.scale(scale, scale);
              gc.appendSVGPath(drawSymbol);

              // ausgefüllter Pfad
              if (drawFill) {
                gc.fill();
              }
              // Rand des Pfads
              if (drawStroke) {
                gc.stroke();
              }
              gc.restore();
            }
          }
        }

        // Symbole
        else if (drawGroup.toString().contains("SYMBOL")) {

          // nur Symbole innerhalb der sichtbaren Fläche
          if ((Math.abs(center.getX() - element.getX()) < width / 2 / zoom * 1.1) && (Math.abs(center.getY() - element.getY()) < height / 2 / zoom * 1.1)) {

            // Every group whose name contains SYMBOL, including the five SYMBOL_ groups from
            // getDrawGroup, draws here, but only when its anchor is within 1.1 half-windows of the
            // centre.
            double angle = element.getAngle();

            double scale;
            // Shapes span roughly -100 to 100, so scale / 200 makes them scale units wide.
            // Example: scale 10 gives 10 drawing units for a random symbol, or 10 points for a
            // fixed one; legend symbols use drawLegende and custom symbols their own scale.
            if (drawGroup == DrawGroup.SYMBOL_RANDOM) {
              scale = element.getScale() / 200;
            } else if (drawGroup == DrawGroup.SYMBOL_LEGENDE) {
              scale = drawLegende;
            } else if (drawGroup == DrawGroup.SYMBOL_CUSTOM) {
              scale = drawSymbolScale * widthFactor;
              // Error marks are drawn unrotated.
              if (drawSymbolError) {
                angle = 0;
              }
            } else {
              scale = element.getScale() / 200 * widthFactor;
            }

            gc.setLineWidth(drawWidth / scale * widthFactor);
            gc.save();
            gc.beginPath();
            gc.translate(width / 2, height / 2);
            gc.scale(zoom, zoom);
            gc.translate(-center.getX() + element.getX(), center.getY() - element.getY());
            gc.rotate(angle);
            gc.scale(scale, scale);

            // suche dieses Symbol
            if (selectedKoor != null) {
              // Non-custom symbols are hit within their drawn radius, scale * 100, plus
              // widthFactor; custom symbols within 6 points of the anchor.
              if (((drawGroup != DrawGroup.SYMBOL_CUSTOM) && (selectedKoor.distance(element.getPoint()) <= scale * 100 + widthFactor))
                  || ((drawGroup == DrawGroup.SYMBOL_CUSTOM) && (selectedKoor.distance(element.getPoint()) <= 6 * widthFactor))) {
                selectedElement = element;
              }
            }

            // zeichne das Symbol
            gc.appendSVGPath(drawSymbol);

            // Text bei Maßstab-Elementen
            if (drawType == DrawTypes.SCALE_H) {
              gc.setFill(gc.getStroke());
              // The scale-bar label shows grid in metres, with a font sized from drawWidth inside
              // the symbol's scaled frame.
              gc.setFont(new Font(drawFont, drawWidth * 20));
              gc.translate(0, drawWidth * 25);
              gc.setTextAlign(TextAlignment.CENTER);
              gc.setTextBaseline(VPos.CENTER);
              gc.fillText(String.format("%.0f m", grid), 0, 0);
            }

            else if (drawType == DrawTypes.SCALE_V) {
              gc.setFill(gc.getStroke());
              gc.setFont(new Font(drawFont, drawWidth * 20));
              gc.translate(drawWidth * 20, 0);
              gc.setTextAlign(TextAlignment.LEFT);
              gc.setTextBaseline(VPos.CENTER);
              gc.fillText(String.format("%.0f m", grid), 0, 0);
            }

            else if (drawGroup == DrawGroup.SYMBOL_CUSTOM) {
              if (!drawSymbolName.isEmpty()) {
                gc.setFill(gc.getStroke());
                gc.setFont(new Font(drawFont, drawWidth * 220));
                gc.translate(0, -drawWidth * 20);
                gc.setTextAlign(TextAlignment.LEFT);
                gc.setTextBaseline(VPos.CENTER);
                // The error caption sits to the right of the red mark.
                gc.fillText(drawSymbolName, 200, 0);

              }
            }

            // ausgefüllter Pfad
            if (drawFill) {
              gc.fill();
            }
            // Rand des Pfads
            if (drawStroke) {
              gc.stroke();
            }
            gc.restore();
          }
        }

        // Lern-Kurve: zeichnet die Kurve und legt den SVG-Pfad in die Zwischenablage
        else if (drawType == DrawTypes.LEARN) {

          String svgLearnPath = "";

          gc.setLineWidth(drawWidth);
          ArrayList<Point2D> bezier = element.getBezier();

          gc.setLineWidth(1);

          // scale 1 / zoom cancels the zoom, so the bezier points are drawn in unflipped canvas
          // pixels.
          double scale = 1 / zoom;
          gc.save();
          gc.beginPath();
          gc.translate(width / 2, height / 2);
          gc.scale(zoom, zoom);
          gc.translate(-center.getX() + element.getX(), center.getY() - element.getY());
          gc.scale(scale, scale);

          gc.moveTo(bezier.get(0).getX(), bezier.get(0).getY());
          for (int i = 1; i < bezier.size(); i = i + 3) {
            // The bezier list is a start point followed by groups of three: two control points and
            // an end point.
            gc.bezierCurveTo(bezier.get(i).getX(), bezier.get(i).getY(), bezier.get(i + 1).getX(), bezier.get(i + 1).getY(), bezier.get(i + 2).getX(), bezier.get(i + 2).getY());
          }

          svgLearnPath = String.format("M %.0f %.0f C", bezier.get(0).getX(), bezier.get(0).getY());
          for (int i = 1; i < bezier.size(); i = i + 1) {
            svgLearnPath = String.format("%s %.0f %.0f", svgLearnPath, bezier.get(i).getX(), bezier.get(i).getY());
          }
          svgLearnPath = svgLearnPath.replace(",", ".");

          gc.stroke();
          gc.restore();

          // Runs on every redraw in which a LEARN element is drawn, replacing the system clipboard
          // contents each time.
          Clipboard clipboard = Clipboard.getSystemClipboard();
          ClipboardContent content = new ClipboardContent();
          content.putString(svgLearnPath);
          clipboard.setContent(content);
        }

        // Schraffur
        else if (drawHatch) {

          // Hatch: Schraffur computes lines over the element's path at a spacing of 6 points, and
          // at most maxSymbols + 1 of them are stroked.
          double xmax = -Double.MAX_VALUE;
          double xmin = Double.MAX_VALUE;
          double ymax = -Double.MAX_VALUE;
          double ymin = Double.MAX_VALUE;

          // Suche Min-Max im Pfad
          for (int i = 0; i < path.size() - 1; i++) {
            xmin = Math.min(xmin, path.get(i).getX());
            xmax = Math.max(xmax, path.get(i).getX());
            ymin = Math.min(ymin, path.get(i).getY());
            ymax = Math.max(ymax, path.get(i).getY());
          }
          xmin = element.getX() + xmin;
          xmax = element.getX() + xmax;
          ymin = element.getY() + ymin;
          ymax = element.getY() + ymax;

          // bei Sichtbarkeit - aber den ganzen Bereich
          if ((xmin < center.getX() + (width / 2 / zoom) * 1.1) && (xmax > center.getX() - (width / 2 / zoom) * 1.1) && (ymin < center.getY() + (height / 2 / zoom) * 1.1)
              && (ymax > center.getY() - (height / 2 / zoom) * 1.1)) {

            Schraffur schraffur = new Schraffur();
            schraffur.setPath(path, element.getX(), element.getY());
            // Six points converted to drawing units.
            double drawAbstand = 6 * widthFactor;

            schraffur.calcSchraffur(drawType, drawAbstand, grid);

            if (schraffur.getSchraffur().size() >= 1) {
              gc.setLineWidth(drawWidth * widthFactor);
              gc.save();
              gc.beginPath();
              gc.translate(width / 2, height / 2);
              gc.scale(zoom, zoom);
              gc.translate(-center.getX() + element.getX(), center.getY() - element.getY());

              int i = 0;
              int count = 0;

              // erzeuge das Muster bis zur Grenze
              while ((i < schraffur.getSchraffur().size()) && (count <= maxSymbols)) {
                ++count;
                gc.moveTo(((Line) schraffur.getSchraffur().get(i)).getStartX(), -((Line) schraffur.getSchraffur().get(i)).getStartY());
                gc.lineTo(((Line) schraffur.getSchraffur().get(i)).getEndX(), -((Line) schraffur.getSchraffur().get(i)).getEndY());
                ++i;
              }
              gc.stroke();

              // suche den Pfad an dieser Koordinate
              if (selectedKoor != null) {
                // A transparent outline drawn only to give isPointInPath a path to test.
                gc.setStroke(Color.TRANSPARENT);

                gc.moveTo(path.get(0).getX(), -path.get(0).getY());
                for (i = 1; i < path.size(); i++) {
                  gc.lineTo(path.get(i).getX(), -path.get(i).getY());
                }
                gc.stroke();

                double x = (-center.getX() + selectedKoor.getX()) * zoom + width / 2;
                double y = (center.getY() - selectedKoor.getY()) * zoom + height / 2;

                // Suche im Pfad
                if (gc.isPointInPath(x, y)) {
                  selectedElement = element;
                }
              }

              gc.restore();
            }
          }
        }

        // BILD
        else if ((drawType == DrawTypes.BITMAP) || (drawType == DrawTypes.BITMAP_FIT)) {

          // Original-Bild ist größer als 0?
          if (path.size() >= 3 && path.get(2).getX() != 0 && path.get(2).getY() != 0) {

            // Bild aus dem Cache
            Image bitmapImage = getCacheImage(element.getText());

            // A missing or empty image falls to the placeholder branch below.
            if (bitmapImage != null && bitmapImage.getWidth() > 0 && bitmapImage.getHeight() > 0) {

              // path[2] is the size of the image rectangle in drawing units and may point left or
              // down. Example: path[2] (-20, 10) gives x -20 and y 10 as the rectangle's left and
              // top offsets.
              double x = Math.min(0, path.get(2).getX());
              double y = Math.max(0, path.get(2).getY());
              double w = Math.abs(path.get(2).getX()) / bitmapImage.getWidth();
              double h = Math.abs(path.get(2).getY()) / bitmapImage.getHeight();

              // Bild proportional in das Rechteck einpassen
              if (drawType == DrawTypes.BITMAP) {
                // BITMAP keeps the image's proportions by using the smaller factor for both axes,
                // while BITMAP_FIT stretches. Example: a 20 x 10 rectangle and a 200 x 200 image
                // give w 0.1 and h 0.05, so both become 0.05 and the image is drawn 10 x 10.
                if (w >= h) {
                  x = x / w * h;
                  w = h;
                } else {
                  y = (y / h) * w;
                  h = w;
                }
              }

              gc.save();
              gc.translate(width / 2, height / 2);
              gc.scale(zoom, zoom);
              gc.translate(-center.getX() + element.getX() + x, center.getY() - element.getY() - y);
              gc.scale(w, h);

              // ausgewählt: Bild unter der Markierung
              if (element.isSelected() && (modus != DrawModus.CHANGE) && (modus != DrawModus.DELETE) && (modus != DrawModus.MOVE_1)) {
                gc.drawImage(bitmapImage, 0, 0, bitmapImage.getWidth(), bitmapImage.getHeight());
              }

              // Fill-Bereich
              gc.beginPath();
              // The image-sized rectangle is filled with the current fill: when selected,
              // translucent red lies over the image; otherwise the image is drawn afterwards and
              // covers it.
              gc.moveTo(0, 0);
              gc.lineTo(bitmapImage.getWidth(), 0);
              gc.lineTo(bitmapImage.getWidth(), bitmapImage.getHeight());
              gc.lineTo(0, bitmapImage.getHeight());
              gc.closePath();
              gc.fill();

              // nicht ausgewählt: Bild über dem Fill-Bereich
              if (!element.isSelected() || (modus == DrawModus.CHANGE) || (modus == DrawModus.DELETE) || (modus == DrawModus.MOVE_1)) {
                gc.drawImage(bitmapImage, 0, 0, bitmapImage.getWidth(), bitmapImage.getHeight());
              }

              // suche im Fill-Bereich
              if (selectedKoor != null) {
                if (drawFill) {
                  x = (-center.getX() + selectedKoor.getX()) * zoom + width / 2;
                  y = (center.getY() - selectedKoor.getY()) * zoom + height / 2;

                  if (gc.isPointInPath(x, y)) {
                    selectedElement = element;
                  }
                }
              }

              gc.restore();
            }

            // Fehler: Bild nicht gefunden
            else {
              // Missing or empty image: the element's own path is filled in its place.
              gc.save();
              gc.beginPath();
              gc.translate(width / 2, height / 2);
              gc.scale(zoom, zoom);
              gc.translate(-center.getX() + element.getX(), center.getY() - element.getY());

              gc.moveTo(path.get(0).getX(), -path.get(0).getY());
              for (int i = 1; i < path.size(); i++) {
                gc.lineTo(path.get(i).getX(), -path.get(i).getY());
              }
              gc.closePath();
              gc.fill();

              // suche im Pfad
              if (selectedKoor != null) {
                if (drawFill) {
                  double x = (-center.getX() + selectedKoor.getX()) * zoom + width / 2;
                  double y = (center.getY() - selectedKoor.getY()) * zoom + height / 2;
                  if (gc.isPointInPath(x, y)) {
                    selectedElement = element;
                  }
                }
              }

              gc.restore();
            }
          }
        }

        // Rahmen und gerade Linien
        else if ((drawGroup == DrawGroup.FRAME) || (drawGroup == DrawGroup.STRAIGHT)) {
          if (path.size() >= 2) {
            gc.setLineWidth(drawWidth * widthFactor);
            gc.save();
            gc.beginPath();
            gc.translate(width / 2, height / 2);
            gc.scale(zoom, zoom);
            gc.translate(-center.getX() + element.getX(), center.getY() - element.getY());

            gc.moveTo(path.get(0).getX(), -path.get(0).getY());
            for (int i = 1; i < path.size(); i++) {
              gc.lineTo(path.get(i).getX(), -path.get(i).getY());
            }

            // Closed when filled or when the last point repeats the first.
            if (drawFill || (path.size() >= 3 && path.get(0).equals(path.get(path.size() - 1)))) {
              gc.closePath();
            }

            // Pfeilspitze am Zeiger
            if (drawType == DrawTypes.POINTER) {
              // The arrowhead sits at the second path point; angle = atan2(x, y) is its direction
              // measured from the y axis, with the base 4 widths back, the tip 1 width ahead and
              // 3.3 widths to each side.
              double x = path.get(1).getX();
              double y = path.get(1).getY();
              double angle = Math.atan2(x, y);
              double size = drawWidth * widthFactor;
              gc.moveTo(x - size * 4 * Math.sin(angle) - size * 3.3 * Math.cos(angle), -y + size * 4 * Math.cos(angle) - size * 3.3 * Math.sin(angle));
              gc.lineTo(x + size * 1 * Math.sin(angle), -y - size * 1 * Math.cos(angle));
              gc.lineTo(x - size * 4 * Math.sin(angle) + size * 3.3 * Math.cos(angle), -y + size * 4 * Math.cos(angle) + size * 3.3 * Math.sin(angle));
            }

            // ausgefüllter Pfad
            if (drawFill) {
              gc.fill();
            }
            // Rand des Pfads
            if (drawStroke) {
              gc.stroke();
            }

            // suche im Pfad
            if (selectedKoor != null) {
              if (drawFill) {
                double x = (-center.getX() + selectedKoor.getX()) * zoom + width / 2;
                double y = (center.getY() - selectedKoor.getY()) * zoom + height / 2;

                if (gc.isPointInPath(x, y)) {
                  selectedElement = element;
                }
              }
            }
            gc.restore();

            // suche entlang der Linien-Abschnitte
            if (selectedKoor != null) {
              // Line hit test: samples every segment about widthFactor / 2 drawing units apart and
              // accepts a point within 10 pixels, which is 10 / zoom drawing units.
              for (int i = 0; i < path.size() - 1; i++) {
                double delta = 1 / path.get(i).distance(path.get(i + 1)) * widthFactor / 2;
                for (double t = 0; t < 1; t += delta) {
                  Point2D abschnitt = element.getPoint().add(path.get(i).add(path.get(i + 1).subtract(path.get(i)).multiply(t)));
                  if (selectedKoor.distance(abschnitt) <= 10 / zoom) {
                    selectedElement = element;
                  }
                }
              }
            }
          }
        }

        // Kreis
        else if (drawGroup == DrawGroup.CIRCLE) {
          // Fallback for circles without a second path point.
          double scale = element.getScale() / 200;

          if (path.size() >= 2) {
            // This gives |path[1]| / 100, so the 100-unit circle gets a radius equal to path[1]'s
            // distance from the anchor.
            scale = Math.abs(path.get(1).magnitude() / 100);
          }

          gc.setLineWidth(drawWidth / scale * widthFactor);
          gc.save();
          gc.beginPath();
          gc.translate(width / 2, height / 2);
          gc.scale(zoom, zoom);
          gc.translate(-center.getX() + element.getX(), center.getY() - element.getY());
          gc.rotate(element.getAngle());
          gc.scale(scale, scale);

          // suche am Kreisrand
          if (selectedKoor != null) {
            // Rim hit: the click's distance from the anchor is within 10 pixels of the radius
            // scale * 100.
            if (Math.abs(selectedKoor.distance(element.getPoint()) - scale * 100) <= 10 / zoom) {
              selectedElement = element;
            }
          }

          // zeichne das Symbol
          gc.appendSVGPath(drawSymbol);

          // ausgefüllter Pfad
          if (drawFill) {
            gc.fill();
          }
          // Rand des Pfads
          if (drawStroke) {
            gc.stroke();
          }
          // suche im Pfad
          if (selectedKoor != null) {
            if (drawFill) {
              double x = (-center.getX() + selectedKoor.getX()) * zoom + width / 2;
              double y = (center.getY() - selectedKoor.getY()) * zoom + height / 2;

              if (gc.isPointInPath(x, y)) {
                selectedElement = element;
              }
            }
          }
          gc.restore();
        }

        // normale Bezier-Elemente
        else {
          // Bezier branch for lines and for any group not handled above.
          ArrayList<Point2D> bezier = element.getBezier();

          boolean drawLine = false;

          // prüft, ob ein Punkt der Kurve sichtbar ist
          for (int i = 0; i < bezier.size(); i++) {

            // Drawn only when some bezier point lies within two half-windows of the centre.
            if (Math.abs(center.getX() - element.getX() - bezier.get(i).getX()) < width / 2 / zoom * 2 && Math.abs(center.getY() - element.getY() - bezier.get(i).getY()) < height / 2 / zoom * 2) {
              drawLine = true;
            }
          }

          if (drawLine) {

            gc.setLineWidth(drawWidth * widthFactor);

            // stellt sicher, dass Scale nicht 0 ist
            if (element.getScale() == 0) {
              // Scale 0 is replaced by 1 and written back, since symbol size and the offset line
              // distance are multiplied by it.
              element.setScale(1);
            }

            // Linie selbst nur zeichnen, wenn nicht nur Symbole gezeichnet werden
            if (!drawUnder) {

              // Strich
              if ((drawDashEmpty > 0) && (drawPointEmpty == 0)) {
                // Dash patterns are in points times widthFactor: dash only gives dash and gap;
                // dots give 0 and gap, which round caps turn into dots; both give dash, gap, dot
                // and gap.
                gc.setLineDashes(drawDash * widthFactor, drawDashEmpty * widthFactor);
              }

              // Punkt
              else if ((drawDashEmpty == 0) && (drawPointEmpty > 0)) {
                gc.setLineDashes(0, drawPointEmpty * widthFactor);
              }

              // Strich + Punkt
              else if (drawPointEmpty > 0) {
                gc.setLineDashes(drawDash * widthFactor, drawPointEmpty * widthFactor, 0, drawPointEmpty * widthFactor);
              }

              else {
                gc.setLineDashes(null);
              }

              gc.save();
              gc.beginPath();
              gc.translate(width / 2, height / 2);
              gc.scale(zoom, zoom);
              gc.translate(-center.getX() + element.getX(), center.getY() - element.getY());

              gc.moveTo(bezier.get(0).getX(), -bezier.get(0).getY());
              for (int i = 1; i < bezier.size(); i += 3) {
                gc.bezierCurveTo(bezier.get(i).getX(), -bezier.get(i).getY(), bezier.get(i + 1).getX(), -bezier.get(i + 1).getY(), bezier.get(i + 2).getX(), -bezier.get(i + 2).getY());
              }

              // ausgefüllter Pfad
              if (drawFill) {
                gc.fill();
              }
              // Rand des Pfads
              if (drawStroke) {
                gc.stroke();
              }

              // suche im Pfad
              if (selectedKoor != null) {
                if (drawFill) {
                  double x = (-center.getX() + selectedKoor.getX()) * zoom + width / 2;
                  double y = (center.getY() - selectedKoor.getY()) * zoom + height / 2;

                  if (gc.isPointInPath(x, y)) {
                    selectedElement = element;
                  }
                }
              }
              gc.restore();

            }

            // Symbole entlang der Linie und Suche auf der Linie
            if ((drawDistance > 0) || (selectedKoor != null)) {

              boolean first = true;
              double delta;
              double t;
              int count = 0;
              Point2D symbol;
              Point2D tangente;
              Point2D lastSymbol;

              gc.setFill(gc.getStroke());
              gc.setLineWidth(drawSymbolWidth);

              // Spacing is measured straight from the previous symbol, starting at the anchor, and
              // the first symbol needs only half the distance.
              lastSymbol = element.getPoint();

              for (int i = 0; i < bezier.size() - 3; i += 3) {
                // t step giving samples about widthFactor / 2 apart along the chord. Example:
                // chord 10 and widthFactor 0.176 give delta ≈ 0.0088, about 113 samples.
                delta = 1 / bezier.get(i).distance(bezier.get(i + 3)) * widthFactor / 2;
                for (t = 0; t < 1; t += delta) {

                  symbol = element.getPoint().add(b.bezierInterpolation(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3)));

                  // Markierter Punkt
                  if (selectedKoor != null) {
                    if (selectedKoor.distance(symbol) <= 10 / zoom) {
                      // Small rock parts, ROCK with at most six path points, cannot be picked by
                      // their outline; the big rock takes the pick, and the rock handling after
                      // the loop selects the parts.
                      if ((element.getType() != DrawTypes.ROCK) || (element.getPath().size() > 6)) {
                        selectedElement = element;
                      }
                    }
                  }

                  // für alle und für den ersten Punkt
                  if (drawDistance > 0) {
                    if ((lastSymbol.distance(symbol) >= drawDistance * widthFactor) || (first && (lastSymbol.distance(symbol) >= drawDistance * widthFactor / 2))) {

                      // Past maxSymbols the sampling goes on for the hit test, but nothing more is
                      // drawn.
                      if (count <= maxSymbols) {
                        gc.save();
                        gc.beginPath();
                        gc.translate(width / 2, height / 2);
                        gc.scale(zoom, zoom);
                        gc.translate(-center.getX() + symbol.getX(), center.getY() - symbol.getY());

                        // A negative scale turns the symbol by 180 degrees, putting it on the
                        // other side of the line.
                        gc.scale(element.getScale() * widthFactor, element.getScale() * widthFactor);

                        tangente = b.bezierTangente(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));
                        // Rotates the symbol to the tangent; y is negated because canvas y points
                        // down.
                        gc.rotate(Math.atan2(-tangente.getY(), tangente.getX()) / Math.PI * 180);

                        gc.appendSVGPath(drawSymbol);

                        // ausgefüllter Pfad
                        if (drawSymbolFill) {
                          gc.fill();
                        }
                        // Rand des Pfads
                        else {
                          gc.stroke();
                        }
                        gc.restore();

                        lastSymbol = symbol;

                        first = false;
                        ++count;
                      }
                    }
                  }
                }
              }
            }

            // Eingang
            if (drawEntry > 0) {
              // Offset line: every sample moves distanceEntry * scale points sideways, to the
              // right of the direction of travel for positive scale. With ortho = atan2(-ty, tx),
              // tangent (1,0) gives offset (0, -d) and tangent (0,1) gives (+d, 0).
              ArrayList<Point2D> linieEingang = new ArrayList<Point2D>();
              double delta;
              double t;
              Point2D tangente;
              double ortho;
              Point2D punkt;

              for (int i = 0; i < bezier.size() - 3; i += 3) {
                delta = 1 / bezier.get(i).distance(bezier.get(i + 3)) * widthFactor / 2;
                for (t = 0; t < 1; t += delta) {
                  punkt = b.bezierInterpolation(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));
                  tangente = b.bezierTangente(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));
                  ortho = Math.atan2(-tangente.getY(), tangente.getX());
                  linieEingang.add(new Point2D(punkt.getX() - Math.sin(ortho) * distanceEntry * element.getScale() * widthFactor, punkt.getY() - Math.cos(ortho) * distanceEntry * element.getScale() * widthFactor));
                }
              }

              // The sampling loop stops before t = 1, so the final end point is added here using
              // the tangent at t = 1.
              if (bezier.size() > 3) {
                tangente = b.bezierTangente(1, bezier.get(bezier.size() - 4), bezier.get(bezier.size() - 3), bezier.get(bezier.size() - 2), bezier.get(bezier.size() - 1));
                ortho = Math.atan2(-tangente.getY(), tangente.getX());
                linieEingang
                    .add(new Point2D(bezier.get(bezier.size() - 1).getX() - Math.sin(ortho) * distanceEntry * element.getScale() * widthFactor,
                        bezier.get(bezier.size() - 1).getY() - Math.cos(ortho) * distanceEntry * element.getScale() * widthFactor));
              }

              // The offset points go through b.interpolate with curve 0.25 and are drawn as a
              // bezier path.
              ArrayList<Point2D> bezierEingang = b.interpolate(linieEingang, 0.25);

              gc.setLineWidth(drawEntry * widthFactor);
              gc.setLineDashes(null);
              gc.save();
              gc.beginPath();
              gc.translate(width / 2, height / 2);
              gc.scale(zoom, zoom);
              gc.translate(-center.getX() + element.getX(), center.getY() - element.getY());

              gc.moveTo(bezierEingang.get(0).getX(), -bezierEingang.get(0).getY());
              for (int i = 1; i < bezierEingang.size(); i += 3) {
                gc.bezierCurveTo(bezierEingang.get(i).getX(), -bezierEingang.get(i).getY(), bezierEingang.get(i + 1).getX(), -bezierEingang.get(i + 1).getY(), bezierEingang.get(i + 2).getX(),
                    -bezierEingang.get(i + 2).getY());
              }

              // ausgefüllter Pfad
              if (drawFill) {
                gc.fill();
              }
              // Rand des Pfads
              if (drawStroke) {
                gc.stroke();
              }

              gc.restore();
            }
          }
        }
      }
    }

    // Sonderbehandlung für Felsbrocken => 1 Klick markiert alle 3
    if (selectedElement != null) {
      if ((selectedElement.getType() == DrawTypes.ROCK) && (selectedElement.getPath().size() > 6)) {
        // andere Elemente finden und markieren
        Element rock1 = null;
        Element rock2 = null;
        Element rock3 = null;

        // The small rocks are up to three elements directly after the big one in sortedElements;
        // the chain stops at the first element that is not a small rock.
        int i = sortedElements.indexOf(selectedElement);

        // nachfolgende Elemente müssen kleine Felsbrocken sein
        ++i;
        if ((i < sortedElements.size()) && (sortedElements.get(i).getType() == DrawTypes.ROCK) && (sortedElements.get(i).getPath().size() <= 6)) {
          rock1 = sortedElements.get(i);
          ++i;
          if ((i < sortedElements.size()) && (sortedElements.get(i).getType() == DrawTypes.ROCK) && (sortedElements.get(i).getPath().size() <= 6)) {
            rock2 = sortedElements.get(i);
            ++i;
            if ((i < sortedElements.size()) && (sortedElements.get(i).getType() == DrawTypes.ROCK) && (sortedElements.get(i).getPath().size() <= 6)) {
              rock3 = sortedElements.get(i);
            }
          }
        }

        // setzt Marker auf die anderen Elemente
        if (rock1 != null) {
          // Set to the opposite of the big rock's current state, which is the state it is about to
          // get, so all parts end up alike.
          rock1.setSelected(!selectedElement.isSelected());
        }
        if (rock2 != null) {
          rock2.setSelected(!selectedElement.isSelected());
        }
        if (rock3 != null) {
          rock3.setSelected(!selectedElement.isSelected());
        }
      }

      // setzt den Marker für das gesuchte Element
      selectedElement.setSelected(!selectedElement.isSelected());
      // A newly selected element becomes lastSelectedElement only in SELECT and MOVE_1 modes; a
      // deselecting click or another mode leaves it null.
      lastSelectedElement = null;
      if (((modus == DrawModus.SELECT) || (modus == DrawModus.MOVE_1)) && selectedElement.isSelected()) {
        lastSelectedElement = selectedElement;
      }

    }

    // Leaves the canvas in a known state for whatever is drawn next.
    gc.setLineDashes(null);
    gc.setStroke(Color.RED);
    gc.setFill(Color.RED);
    gc.setLineWidth(1);
    // In DELETE mode the pick is followed at once by removing every selected element as one undo
    // group.
    if ((modus == DrawModus.DELETE) && (isElementSelected())) {
      removeSelected();
    }

    // Consumes the pick, so the next redraw does not toggle again.
    selectedKoor = null;
  }

	/*
	 * propOrder fixes the order of XML elements and must name every mapped property exactly. Renaming
	 * a property means changing it here too.
	 */
   // ==========================================================================================
   // Zeichenelemente als SVG Datei exportieren
   // ==========================================================================================
   public void exportElements(PrintWriter pWriter, Point2D center, double zoom, double maßstab, Setup setup, Ribbon ribbon, ObservableList<Symbol> symbole) {

      // --- Detailierung SVG
      Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
      // Writes every element of sortedElements as SVG markup lines to pWriter, with the same
      // type-to-style rules as drawElements and coordinates relative to center with y flipped.
      // Unlike drawing, there is no on-screen test and no mode recolouring of hidden elements, and
      // elements with a missing custom symbol are left out.
      int maxSymbols = prefs.getInt("maxSymbols", 500);
      // Same detail and widthFactor as drawElements, and grid follows the same 2.5-versus-20 rule;
      // zoom enters only through detail.
      double detail = (double) zoom * maßstab / 100.0d / 72.0d * 2.54d;
      double widthFactor = (double) maßstab / 100.0d / 72.0d * 2.54d;

      // --- Maschenweite für das Gitter (abhängig von der Koordinatenbemassung)
      double grid = ((double) maßstab / (double) Math.pow(10, Math.round(Math.log10((double) maßstab))) == 2.5) ? maßstab / 25 : maßstab / 20;

      // ==========================================================================================
      // eigentliche Symbole ausgeben
      // ==========================================================================================
      for (Element element : sortedElements) {

         // --- lokale Stildaten der Elemente definieren
         double drawDistance = 0.0d;
         // Per-element style defaults, identical to drawElements.
         double drawWidth = 0.75d;
         double drawSymbolWidth = 0.75d;
         double drawDash = 0.0d;
         double drawDashEmpty = 0.0d;
         double drawPointEmpty = 0.0d;
         double drawLegende = 0.0d;

         boolean drawUnder = false;
         boolean drawFill = false;
         boolean drawStroke = true;
         boolean drawSymbolFill = false;
         boolean drawHatch = false;
         boolean drawDetail = true;
         boolean drawRoundCap = true;
         boolean drawPattern = false;

         double xdist = 0.0d;
         double ydist = 0.0d;
         double xsymb = 0.0d;
         double ysymb = 0.0d;
         double xrand = 0.0d;
         double yrand = 0.0d;

         String drawFont = "";
         String drawSymbol = "";
         String drawSymbolName = "";
         double drawSymbolScale = 0.03d;
         boolean drawSymbolError = false;

         double drawEntry = 0.0d;
         double distanceEntry = 0.0d;

         // --- Elementdaten holen
         DrawTypes drawType = element.getType();
         DrawGroup drawGroup = getDrawGroup(drawType);

         Color drawColor = element.getColor();
         Color fillColor = element.getFill();

         // --- Füllen Elemente ohne eigene Füllfarbe mit der Linienfarbe
         if ((drawType == DrawTypes.FILL || drawType == DrawTypes.AREA || drawType == DrawTypes.FRONT || drawType == DrawTypes.BACK || drawType == DrawTypes.ERASE || drawType == DrawTypes.CIRCLE_FILL || drawType == DrawTypes.POLY_FILL || drawType == DrawTypes.FRAME_FILL || drawType == DrawTypes.FLOOD) && fillColor.getOpacity() == 0) {
            fillColor = drawColor;
            drawColor = Color.TRANSPARENT;
         } else if (drawType == DrawTypes.BITMAP || drawType == DrawTypes.BITMAP_FIT) {
            // --- Bitmaps ohne Farbe
            fillColor = Color.TRANSPARENT;
            drawColor = Color.TRANSPARENT;

         } else if (drawType == DrawTypes.POINT || drawType == DrawTypes.SAND || drawType == DrawTypes.ENTRY) {
            // --- Diese Elemente werden nur gefüllt
            fillColor = drawColor;
            drawColor = Color.TRANSPARENT;
         }

         // --- Farben für exakte Einhaltung schwarz / weiß erstellen
         if (defaultColor.equals(Color.WHITE) && drawColor.equals(Color.WHITE)) {
            drawColor = Color.BLACK;
         } else if (defaultColor.equals(Color.WHITE) && drawColor.equals(Color.BLACK)) {
            drawColor = Color.WHITE;
         }

         if (defaultColor.equals(Color.WHITE) && fillColor.equals(Color.WHITE)) {
            fillColor = Color.BLACK;
         } else if (defaultColor.equals(Color.WHITE) && fillColor.equals(Color.BLACK)) {
            fillColor = Color.WHITE;
         }

         // Text and flood colour rules match drawing.
         if (drawGroup == DrawGroup.TEXT) {
            fillColor = drawColor;
         } else if (drawType == DrawTypes.FLOOD) {
            drawColor = fillColor;
         }

         // --- Farbe für diese Element definieren
         Color drawColorElement = drawColor;
         Color drawFillElement = fillColor;

         // --- Stil festlegen
         switch (drawTypesCases()[drawType.ordinal()]) {

            // --- Durchgezogene Linien
            case 1:
            // This switch and the two after it have to stay in step with drawElements, since both
            // derive styles from the same case numbers.
            case 34:
            case 35:
            case 36:
               drawWidth = 0.75d;
               break;
            case 2:
            case 101:
            case 125:
               drawWidth = 1.5d;
               break;
            case 3:
               drawWidth = 2.5d;
               break;

            // --- Gestrichelte Linien
            case 4:
            case 37:
            case 38:
            case 39:
               drawDashEmpty = 6.0d;
               drawDash = 5.0d;
               drawWidth = 0.75d;
               break;
            case 8:
               // Falls through into case 5, as on screen, giving a dash-dot line.
               drawPointEmpty = 4.0d;
            case 5:
            case 97:
               drawDashEmpty = 7.0d;
               drawDash = 5.0d;
               drawWidth = 1.5d;
               break;
            case 9:
               drawPointEmpty = 5.0d;
            case 6:
               drawDashEmpty = 8.0d;
               drawDash = 5.0d;
               drawWidth = 2.5d;
               break;
            case 7:
            case 40:
            case 41:
            case 42:
               drawPointEmpty = 3.0d;
               drawDashEmpty = 6.0d;
               drawDash = 5.0d;
               drawWidth = 0.75d;
               break;

            // --- Linien mit Symbolen
            case 10:
            case 43:
            case 44:
            case 45:
               drawDistance = 8.0d;
               drawWidth = 0.75d;
               drawSymbolFill = true;
               drawSymbol = "M -2.85 0 0 -6.75 2.85 0 Z";
               break;
            case 11:
               drawDistance = 8.0d;
               drawWidth = 1.5d;
               drawSymbolFill = true;
               drawSymbol = "M -3.17 0 0 -7.5 3.17 0 Z";
               break;
            case 12:
               drawDistance = 8.0d;
               drawWidth = 2.5d;
               drawSymbolFill = true;
               drawSymbol = "M -3.38 0 0 -8.0 3.38 0 Z";
               break;
            case 13:
            case 46:
            case 47:
            case 48:
               drawDistance = 8.0d;
               drawWidth = 0.75d;
               drawSymbol = "M -2.5 -0.1 0 -5.9 2.5 -0.1 Z";
               break;
            case 14:
               drawDistance = 8.0d;
               drawWidth = 1.5d;
               drawSymbol = "M -2.7 0 0 -6.35 2.7 0 Z";
               break;
            case 15:
               drawDistance = 8.0d;
               drawWidth = 2.5d;
               drawSymbol = "M -3.06 0 0 -7.1 3.06 0 Z";
               break;
            case 16:
            case 49:
            case 50:
            case 51:
               drawDistance = 8.0d;
               drawWidth = 0.75d;
               drawSymbol = "M 0 0 L 0 -6";
               break;
            case 17:
               drawDistance = 8.0d;
               drawWidth = 1.5d;
               drawSymbol = "M 0 0 L 0 -6.75";
               break;
            case 18:
               drawDistance = 8.0d;
               drawWidth = 2.5d;
               drawSymbol = "M 0 0 L 0 -7.25";
               break;

            // --- Kurz gestrichelte Linien
            case 19:
            case 52:
            case 53:
            case 54:
               drawDashEmpty = 3.33d;
               drawDash = 3.33d;
               drawWidth = 0.75d;
               break;
            case 23:
               drawPointEmpty = 2.66d;
            case 20:
               drawDashEmpty = 4.33d;
               drawDash = 3.33d;
               drawWidth = 1.5d;
               break;
            case 24:
               drawPointEmpty = 4.0d;
            case 21:
               drawDashEmpty = 5.33d;
               drawDash = 3.33d;
               drawWidth = 2.5d;
               break;
            case 22:
            case 55:
            case 56:
            case 57:
               drawPointEmpty = 2.0d;
               drawDashEmpty = 3.33d;
               drawDash = 3.33d;
               drawWidth = 0.75d;
               break;

            // --- Linien mit kleinen Symbolen
            case 25:
            case 58:
            case 59:
            case 60:
               drawDistance = 5.33d;
               drawWidth = 0.75d;
               drawSymbolFill = true;
               drawSymbol = "M -1.9 0 0 -4.5 1.9 0 Z";
               break;
            case 26:
               drawDistance = 5.33d;
               drawWidth = 1.5d;
               drawSymbolFill = true;
               drawSymbol = "M -2.23 0 0 -5.25 2.23 0 Z";
               break;
            case 27:
               drawDistance = 5.33d;
               drawWidth = 2.5d;
               drawSymbolFill = true;
               drawSymbol = "M -2.54 0 0 -6 2.54 0 Z";
               break;
            case 28:
            case 61:
            case 62:
            case 63:
               drawDistance = 5.33d;
               drawWidth = 0.75d;
               drawSymbol = "M -1.66 -0.05 0 -3.73 1.66 -0.05 Z";
               break;
            case 29:
               drawDistance = 5.33d;
               drawWidth = 1.5d;
               drawSymbol = "M -1.9 0 0 -4.5 1.9 0 Z";
               break;
            case 30:
               drawDistance = 5.33d;
               drawWidth = 2.5d;
               drawSymbol = "M -2.22 0 0 -5.25 2.22 0 Z";
               break;
            case 31:
            case 64:
            case 65:
            case 66:
               drawDistance = 5.33d;
               drawWidth = 0.75d;
               drawSymbol = "M 0 0 L 0 -4";
               break;
            case 32:
               drawDistance = 5.33d;
               drawWidth = 1.5d;
               drawSymbol = "M 0 0 L 0 -4.75";
               break;
            case 33:
               drawDistance = 5.33d;
               drawWidth = 2.5d;
               drawSymbol = "M 0 0 L 0 -5.25";
               break;

            // --- Punktlinien
            case 67:
            case 73:
            case 74:
            case 75:
               drawPointEmpty = 3.0d;
               drawWidth = 0.75d;
               break;
            case 68:
               drawPointEmpty = 4.0d;
               drawWidth = 1.5d;
               break;
            case 69:
               drawPointEmpty = 5.0d;
               drawWidth = 2.5d;
               break;
            case 70:
            case 76:
            case 77:
            case 78:
               drawPointEmpty = 2.0d;
               drawWidth = 0.75d;
               break;
            case 71:
               drawPointEmpty = 2.66d;
               drawWidth = 1.5d;
               break;
            case 72:
               drawPointEmpty = 4.0d;
               drawWidth = 2.5d;
               break;

            // --- Symbole ohne Kontur
            case 79:
               drawDistance = 10.0d;
               drawSymbolWidth = 0.75d;
               drawUnder = true;
               drawSymbol = "M -3.5 0 l 7 0 M -0.75 -0.375 l 0 -1.5 l 1.5 0 l 0 1.5 M -0.375 -0.375 l 0 -1.5 l 0.75 0 l 0 1.5 ";
               break;
            case 80:
               drawDistance = 6.0d;
               drawSymbolWidth = 0.75d;
               drawUnder = true;
               drawSymbol = "M -2 0 l 4 0 M -0.5 -0.375 l 0 -0.75 l 1 0 l 0 0.75 M -0.5 -0.5 l 1 0 ";
               break;
            case 81:
               drawDistance = 12.0d;
               drawSymbolWidth = 0.75d;
               drawUnder = true;
               drawSymbol = "M -4 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 8 0 a 0.375 0.375 0 0 1 0 0.75 l -8 0 M -0.75 -0.75 l 0 -1.5 l 1.5 0 l 0 1.5 M -0.375 -0.75 l 0 -1.5 l 0.75 0 l 0 1.5 ";
               break;
            case 82:
               drawDistance = 8.0d;
               drawSymbolWidth = 0.75d;
               drawUnder = true;
               drawSymbol = "M -2.5 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 5 0 a 0.375 0.375 0 0 1 0 0.75 l -5 0 M -0.5 -0.75 l 0 -0.75 l 1 0 l 0 0.75 M -0.5 -0.75 l 1 0 ";
               break;
            case 83:
               drawDistance = 16.0d;
               drawSymbolWidth = 0.75d;
               drawUnder = true;
               drawSymbol = "M -5 0.875 a 0.875 0.875 0 0 1 0 -1.75 l 10 0 a 0.875 0.875 0 0 1 0 1.75 l -10 0M -5 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 10 0 a 0.375 0.375 0 0 1 0 0.75 l -10 0 M -0.75 -1.25 l 0 -1.5 l 1.5 0 l 0 1.5 M -0.375 -1.25 l 0 -1.5 l 0.75 0 l 0 1.5 ";
               break;
            case 84:
               drawDistance = 11.0d;
               drawSymbolWidth = 0.75d;
               drawUnder = true;
               drawSymbol = "M -3 0.875 a 0.875 0.875 0 0 1 0 -1.75 l 6 0 a 0.875 0.875 0 0 1 0 1.75 l -6 0M -3 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 6 0 a 0.375 0.375 0 0 1 0 0.75 l -6 0 M -0.5 -1.25 l 0 -0.75 l 1 0 l 0 0.75 M -0.5 -1.25 l 1 0 ";
               break;
            case 85:
               drawDistance = 14.0d;
               drawSymbolWidth = 0.75d;
               drawUnder = true;
               drawSymbol = "M -5 0 l 10 0 M 0 -0.375 l 0 -6";
               break;
            case 86:
               drawDistance = 9.0d;
               drawSymbolWidth = 0.75d;
               drawUnder = true;
               drawSymbol = "M -3 0 l 6 0 M 0 -0.375 l 0 -4";
               break;
            case 87:
               drawDistance = 17.0d;
               drawSymbolWidth = 0.75d;
               drawUnder = true;
               drawSymbol = "M -6 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 12 0 a 0.375 0.375 0 0 1 0 0.75 l -12 0 M 0 -0.75 l 0 -6";
               break;
            case 88:
               drawDistance = 11.0d;
               drawSymbolWidth = 0.75d;
               drawUnder = true;
               drawSymbol = "M -3.5 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 7 0 a 0.375 0.375 0 0 1 0 0.75 l -7 0 M 0 -0.75 l 0 -4";
               break;
            case 89:
               drawDistance = 20.0d;
               drawSymbolWidth = 0.75d;
               drawUnder = true;
               drawSymbol = "M -7 0.875 a 0.875 0.875 0 0 1 0 -1.75 l 14 0 a 0.875 0.875 0 0 1 0 1.75 l -14 0 M -7 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 14 0 a 0.375 0.375 0 0 1 0 0.75 l -14 0 M 0 -1.25 l 0 -6";
               break;
            case 90:
               drawDistance = 13.0d;
               drawSymbolWidth = 0.75d;
               drawUnder = true;
               drawSymbol = "M -4 0.875 a 0.875 0.875 0 0 1 0 -1.75 l 8 0 a 0.875 0.875 0 0 1 0 1.75 l -8 0 M -4 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 8 0 a 0.375 0.375 0 0 1 0 0.75 l -8 0 M 0 -1.25 l 0 -4";
               break;

            // --- Linien mit Querstrichen
            case 91:
               drawDistance = 10.0d;
               drawWidth = 0.75d;
               drawSymbol = "M -2.5 -3.125 l 5 0";
               break;
            case 92:
               drawDistance = 7.0d;
               drawWidth = 0.75d;
               drawSymbol = "M -1.75 -3.125 l 3.5 0";
               break;
            case 93:
               drawDistance = 10.0d;
               drawWidth = 1.5d;
               drawSymbol = "M -2.5 -3.5 l 5 0";
               break;
            case 94:
               drawDistance = 7.0d;
               drawWidth = 1.5d;
               drawSymbol = "M -1.75 -3.5 l 3.5 0";
               break;
            case 95:
               drawDistance = 10.0d;
               drawWidth = 2.5d;
               drawSymbol = "M -2.5 -4 l 5 0";
               break;
            case 96:
               drawDistance = 7.0d;
               drawWidth = 2.5d;
               drawSymbol = "M -1.75 -4 l 3.5 0";
               break;

            case 98:
            case 102:
            case 127:
            case 128:
            case 129:
            case 130:
            case 131:
            case 155:
               drawWidth = 0.75d;
               break;
            case 99:
               drawWidth = element.getScale();
               break;
            case 100:
               drawFill = true;
               drawStroke = false;
               drawSymbol = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
               break;

            // --- Symbole
            case 103:
               drawSymbol = "M -100 0 L 100 0 M 0 -100 L 0 100";
               break;
            case 104:
               drawSymbol = "M -100 0 L 100 0";
               break;
            case 105:
               drawSymbol = "M -100 0 L 100 0 M 50 -87 L -50 87 M 50 87 L -50 -87";
               break;
            case 106:
               drawSymbol = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
               drawFill = true;
               drawStroke = false;
               // Writes scale 1 back into the element, as drawing does.
               element.setScale(1.0d);
               break;
            case 107:
               drawSymbol = "M -100 0 L 100 0 M 50 33 L 100 0 L 50 -33";
               break;
            case 108:
               drawSymbol = "M -100 0 L 100 0 M 50 33 L 100 0 L 50 -33 M -100 0 L -120 50 M -60 0 L -80 50";
               break;
            case 109:
               drawSymbol = "M -100 0 L 100 0 M 50 33 L 100 0 L 50 -33 M -100 0 L -120 50";
               break;
            case 110:
               drawSymbol = "M -100 0 L 100 0 M 50 33 L 100 0 L 50 -33 M -100 0 L -120 50 M -60 0 L -80 50 M -20 0 L -40 50";
               break;
            case 111:
               drawSymbol = "M -33 100 L 0 50 L 33 100 M 0 50 L 0 -100";
               break;
            case 112:
               drawSymbol = "M -33 -100 L 0 -50 L 33 -100 M 0 -50 L 0 100";
               break;
            case 113:
               drawSymbol = "M -33 100 L 0 50 L 33 100 M 0 50 L 0 -50 M -33 -100 L 0 -50 L 33 -100";
               break;
            case 114:
               drawSymbol = "M -100 -100 L 100 -100 M -50 -100 L -50 50 M 0 -100 L 0 0 M 50 -100 L 50 100";
               break;
            case 115:
               drawSymbol = "M -50 -100 L -50 0 L 50 0 L 50 100 M 0 -100 L 0 100";
               break;

            // --- Symbole aus der Symbolliste
            case 116:
            case 117:
            case 118:
            case 119:
            case 120: {
               String elementSymbol;
               if (drawType == DrawTypes.SYMBOL)
                  elementSymbol = element.getText();
               else if (drawType == DrawTypes.SYMBOL_1)
                  elementSymbol = "1";
               else if (drawType == DrawTypes.SYMBOL_2)
                  elementSymbol = "2";
               else if (drawType == DrawTypes.SYMBOL_3)
                  elementSymbol = "3";
               else
                  elementSymbol = element.getText();

               // --- Symbol suchen
               drawSymbolError = true;
               // Export also relinks or clears the element's symbol.
               element.setSymbol(null);
               for (Symbol symbol : symbole) {
                  if (symbol.getName().equals(elementSymbol)) {
                     drawSymbol = symbol.getPath();
                     drawSymbolScale = symbol.getScale();
                     drawFill = symbol.isFill();
                     drawSymbolError = false;

                     // --- Ist es eine Musterfüllung
                     if (drawType == DrawTypes.PATTERN && symbol.isPattern() && symbol.getXdist() > 0 && symbol.getYdist() > 0) {
                        drawPattern = true;
                        xsymb = symbol.getXsymb();
                        ysymb = symbol.getYsymb();
                        xdist = symbol.getXdist();
                        ydist = symbol.getYdist();
                        xrand = symbol.getXrand();
                        yrand = symbol.getYrand();
                     }

                     // --- Symbol dem Element zuordnen
                     element.setSymbol(symbol);
                     break;
                  }
               }

               // --- Undefiniertes Symbol rot markieren
               if (drawSymbolError) {
                  // The red error style is set here too, but elements with drawSymbolError are
                  // skipped when writing, so they do not appear in the SVG.
                  drawColorElement = Color.RED;
                  drawFillElement = Color.TRANSPARENT;
                  drawSymbol = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200 M -71 71 L 71 -71";
                  drawSymbolName = String.format(Messages.getString("DataModel.SymbolError"), elementSymbol);
                  drawSymbolScale = 0.05d;
               }
               break;
            }

            case 121:
            case 122:
            case 123:
            case 124:
               drawWidth = 0.25d;
               drawFill = true;
               drawStroke = false;
               break;
            case 126:
               drawSymbol = "M -100 -33 L 100 -33 M -100 33 L 100 33";
               break;

            // --- Gefüllte Symbole
            case 132:
               drawFill = true;
               drawSymbol = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
               break;
            case 133:
               drawFill = true;
               drawSymbol = "M 0 -100 C -21 -100 -100 -21 -100 0 -100 21 -21 100 0 100 21 100 100 21 100 0 100 -21 21 -100 0 -100";
               break;
            case 134:
               drawFill = true;
               drawSymbol = "M 0 100 C -15 100 -79 63 -87 50 -94 37 -94 -37 -87 -50 -79 -63 -15 -100 0 -100 15 -100 79 -63 87 -50 94 -37 94 37 87 50 79 63 15 100 0 100";
               break;
            case 135:
               drawFill = true;
               drawSymbol = "M 0 70 C -15 70 -90 62 -100 50 -110 38 -110 -38 -100 -50 -90 -62 -15 -70 0 -70 15 -70 90 -62 100 -50 110 -38 110 38 100 50 90 62 15 70 0 70";
               break;
            case 136:
               drawFill = true;
               drawSymbol = "M -50 100 C -60 102 -97 60 -100 50 -105 36 -105 -36 -100 -50 -97 -60 -60 -102 -50 -100 -25 -96 80 -36 100 -20 105 -16 105 16 100 20 80 36 -25 96 -50 100";
               break;
            case 137:
               drawFill = true;
               drawSymbol = "M 0 -100 C -21 -100 -100 -21 -100 0 -100 21 -21 100 0 100 21 100 100 21 100 0 100 -21 21 -100 0 -100M -52.5 -62.5 L 10 0 M -52.5 62.5 L 10 0 M 10 0 L 100 0";
               break;
            case 138:
               drawFill = true;
               drawSymbol = "M 0 100 C -15 100 -79 63 -87 50 -94 37 -94 -37 -87 -50 -79 -63 -15 -100 0 -100 15 -100 79 -63 87 -50 94 -37 94 37 87 50 79 63 15 100 0 100M -87 50 L 0 0 M 87 50 L 0 0 M 0 0 L 0 -100";
               break;
            case 139:
               drawFill = true;
               drawSymbol = "M 0 70 C -15 70 -90 62 -100 50 -110 38 -110 -38 -100 -50 -90 -62 -15 -70 0 -70 15 -70 90 -62 100 -50 110 -38 110 38 100 50 90 62 15 70 0 70M -100 -50 L -50 0 M -100 50 L -50 0 M -50 0 L 50 0 M 100 -50 L 50 0 M 100 50 L 50 0";
               break;
            case 140:
               drawFill = true;
               drawSymbol = "M -50 100 C -60 102 -97 60 -100 50 -105 36 -105 -36 -100 -50 -97 -60 -60 -102 -50 -100 -25 -96 80 -36 100 -20 105 -16 105 16 100 20 80 36 -25 96 -50 100M -78 78 L 0 0 M -78 -78 L 0 0 M 0 0 L 103 0";
               break;

            // --- Linien mit fester Breite
            case 141:
               drawWidth = 0.0625d / widthFactor;
               break;
            case 142:
               drawWidth = 0.125d / widthFactor;
               break;
            case 143:
               drawWidth = 0.25d / widthFactor;
               break;
            case 144:
               drawWidth = 0.5d / widthFactor;
               break;
            case 145:
               drawWidth = 1.0d / widthFactor;
               break;

            // --- Gestrichelte Linien mit fester Breite
            case 146:
               drawDashEmpty = 0.25d / widthFactor;
               drawDash = 0.25d / widthFactor;
               drawWidth = 0.0625d / widthFactor;
               break;
            case 147:
               drawDashEmpty = 0.5d / widthFactor;
               drawDash = 0.5d / widthFactor;
               drawWidth = 0.125d / widthFactor;
               break;
            case 148:
               drawDashEmpty = 1.0d / widthFactor;
               drawDash = 1.0d / widthFactor;
               drawWidth = 0.25d / widthFactor;
               break;
            case 149:
               drawDashEmpty = 2.0d / widthFactor;
               drawDash = 2.0d / widthFactor;
               drawWidth = 0.5d / widthFactor;
               break;
            case 150:
               drawDashEmpty = 4.0d / widthFactor;
               drawDash = 4.0d / widthFactor;
               drawWidth = 1.0d / widthFactor;
               break;

            // --- Wellenlinien mit Pfeil
            case 151:
               drawSymbol = "M -100 0 C -93 -4 -88 -11 -80 -10 -65 -7 -56 10 -40 10 -24 10 -16 -10 0 -10 16 -10 25 8 40 10 51 12 59 2 70 0 80 -2 90 0 100 0M 50 33 L 100 0 L 50 -33";
               break;
            case 152:
               drawSymbol = "M -100 0 C -93 -4 -88 -11 -80 -10 -65 -7 -56 10 -40 10 -24 10 -16 -10 0 -10 16 -10 25 8 40 10 51 12 59 2 70 0 80 -2 90 0 100 0M -75 -50 C -100 -50 -125 -25 -125 0 -125 25 -100 50 -75 50M 50 33 L 100 0 L 50 -33";
               break;
            case 153:
               drawSymbol = "M -100 0 C -93 -4 -88 -11 -80 -10 -65 -7 -56 10 -40 10 -24 10 -16 -10 0 -10 16 -10 25 8 40 10 51 12 59 2 70 0 80 -2 90 0 100 0M 75 -50 C 100 -50 125 -25 125 0 125 25 100 50 75 50M 50 33 L 100 0 L 50 -33";
               break;
            case 154:
               drawWidth = 0.75d;
               drawFill = true;
               drawStroke = false;
               break;

            // --- Schraffuren
            case 156:
            case 157:
            case 159:
            case 160:
               drawWidth = 0.75d;
               drawHatch = true;
               break;
            case 161:
               drawSymbol = "M -100 40 L 100 0 L -100 -40 Z";
               drawFill = true;
               drawStroke = false;
               element.setScale(24.0d);
               break;

            // --- Legendensymbole
            case 162:
               drawWidth = 4.0d;
               drawRoundCap = false;
               drawLegende = element.getScale() / 200d * grid / 2d;
               drawSymbol = "M 0 100 L 0 -90 M -30 -50 L 0 -100 L 30 -50 M -30 60 L -30 -20 M -25.15 -17.4 L 25.15 57.4 M 30 60 L 30 -20";
               break;
            case 163:
               drawWidth = 1.5d;
               drawFont = "Arial";
               drawLegende = element.getScale() / 200d * grid;
               drawSymbol = "M -100 -10 L 100 -10 L 100 10 L -100 10 L -100 -10 ZM -60 -10 L -60 10 M -20 -10 L -20 10 M 20 -10 L 20 10 M 60 -10 L 60 10";
               break;
            case 164:
               drawWidth = 1.5d;
               drawFont = "Arial";
               drawLegende = element.getScale() / 200d * grid;
               drawSymbol = "M -10 -100 L -10 100 L 10 100 L 10 -100 L -10 -100 ZM -10 -60 L 10 -60 M -10 -20 L 10 -20 M -10 20 L 10 20 M -10 60 L 10 60";
               break;

            // --- Linienbreite aus der Elementskalierung
            case 165:
            case 166:
            case 167:
            case 169:
               drawRoundCap = false;
               drawWidth = element.getScale();
               break;
            case 168:
               drawWidth = element.getScale();
               drawSymbol = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
               break;

            // --- Füllungen
            case 170:
            case 172:
            case 174:
            case 175:
               drawWidth = 0.75d;
               drawFill = true;
               drawStroke = false;
               break;
            case 171:
               drawWidth = element.getScale();
               drawFill = true;
               drawStroke = false;
               drawSymbol = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
               break;
            case 173:
               drawWidth = 1.25d;
               drawFill = true;
               drawStroke = true;
               break;

            // --- Text Elemente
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

            case 180:
               drawColorElement = Color.MAGENTA;
               drawWidth = 1.0d;
               break;

            // --- Sonstige Zeichenelemente
            default:
               drawDetail = false;
               break;
         }

         // --- Versetzte Begleitlinie festlegen
         switch (drawTypesCases()[drawType.ordinal()]) {
            case 34:
            case 37:
            case 40:
            case 43:
            case 46:
            case 49:
            case 52:
            case 55:
            case 58:
            case 61:
            case 64:
            case 73:
            case 76:
               drawEntry = 0.75d;
               distanceEntry = 3.125;
               break;

            case 35:
            case 38:
            case 41:
            case 44:
            case 47:
            case 50:
            case 53:
            case 56:
            case 59:
            case 62:
            case 65:
            case 74:
            case 77:
               drawEntry = 1.5d;
               distanceEntry = 3.5d;
               break;

            case 36:
            case 39:
            case 42:
            case 45:
            case 48:
            case 51:
            case 54:
            case 57:
            case 60:
            case 63:
            case 66:
            case 75:
            case 78:
               drawEntry = 2.5d;
               distanceEntry = 4d;
               break;

            default:
               break;
         }

         // --- Mindestbreite und Detailgrad abhängig von der Darstellungsgröße
         switch (drawTypesCases()[drawType.ordinal()]) {
            case 1:
            case 10:
            case 13:
            case 16:
            case 25:
            case 28:
            case 31:
            case 128:
            case 129:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
            case 155:
            case 156:
            case 157:
               if (detail < 0.5d) {
                  drawDetail = false;
               }
               break;

            case 2:
            case 3:
            case 11:
            case 12:
            case 14:
            case 15:
            case 17:
            case 18:
            case 26:
            case 27:
            case 29:
            case 30:
            case 32:
            case 33:
            case 36:
            case 45:
            case 48:
            case 51:
            case 60:
            case 63:
            case 66:
            case 102:
            case 180:
               drawWidth = Math.max(drawWidth, 1.0d / detail);
               if (detail < 0.5d) {
                  drawDistance = 0.0d;
               }
               break;

            case 99:
            case 165:
            case 167:
            case 168:
            case 169:
               drawWidth = Math.max(drawWidth, 1.0d / detail);
               break;

            case 101:
               drawWidth = Math.max(drawWidth, 1.0d / detail);
               if (detail < 0.5d) {
                  drawDetail = false;
               }
               break;

            // --- Radierelemente
            case 121:
            case 122:
            case 123:
               drawWidth = Math.max(drawWidth, 0.5d / detail);
               drawColorElement = eraseColor;
               drawFillElement = eraseColor;
               // Eraser colours still depend on modus in export.
               if (modus != DrawModus.VIEW && modus != DrawModus.DRAW && modus != DrawModus.VORLAGE) {
                  drawColorElement = Color.MAGENTA;
                  drawFillElement = Color.web("#ffc0ff");
               }
               break;

            case 124:
            case 170:
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
               drawWidth = Math.max(drawWidth, 0.5d / detail);
               break;

            case 125:
               drawWidth = Math.max(drawWidth, 1.0d / detail);
               if (!(detail < 0.5d)) {
                  // The break inside this if leaves the switch, so drawDetail stays true only in
                  // the magenta case. In VIEW, in VORLAGE, with a gray default colour, or below
                  // detail 0.5, it is cleared instead.
                  if (modus != DrawModus.VIEW && modus != DrawModus.VORLAGE && !defaultColor.equals(Color.GRAY)) {
                     drawColorElement = Color.MAGENTA;
                     break;
                  }
               }
               drawDetail = false;
               break;

            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
            case 150:
            case 154:
               if (detail < 0.25d) {
                  drawDetail = false;
               }
               break;

            case 159:
            case 160:
               break;

            // --- Texte abhängig von der Schriftgröße
            case 176:
            case 177:
            case 178:
            case 179:
               if (detail < 9 / element.getScale()) {
                  drawDetail = false;
               }
               break;

            default:
               if (detail < 0.5d) {
                  drawDetail = false;
               }
               break;
         }

         // --- Koordinaten berechnen und Elemente ausgeben
         if (!drawSymbolError) {

            // --- Element Koordinaten als Zeichenpfad
            ArrayList<Point2D> path = element.getPath();

            // --- Geschlossener Pfad oder Kreis wird gefüllt
            if ((path.size() >= 3 && path.get(0).equals(path.get(path.size() - 1)) || drawType == DrawTypes.CIRCLE) && (fillColor.getOpacity() != 0)) {
               drawFill = true;
            }

            // --- Linienfarbe setzen
            String stroke = drawStroke
                  ? String.format("#%02x%02x%02x", (int) (255 * drawColorElement.getRed()), (int) (255 * drawColorElement.getGreen()), (int) (255 * drawColorElement.getBlue()))
                  : "none";
            // Colours become #rrggbb with each 0–1 channel times 255, truncated; example: 0.5
            // gives 127, written 7f. A disabled stroke or fill is written as none.
            String fill = drawFill
                  ? String.format("#%02x%02x%02x", (int) (255 * drawFillElement.getRed()), (int) (255 * drawFillElement.getGreen()), (int) (255 * drawFillElement.getBlue()))
                  : "none";
            // Opacity goes into separate attributes with two decimals.
            String strokeOpacity = String.format("%.2f", drawColorElement.getOpacity());
            String fillOpacity = String.format("%.2f", drawFillElement.getOpacity());

            // Line symbols are either filled or stroked in the line colour, never both.
            String symbolFill = drawSymbolFill
                  ? String.format("#%02x%02x%02x", (int) (255 * drawColorElement.getRed()), (int) (255 * drawColorElement.getGreen()), (int) (255 * drawColorElement.getBlue()))
                  : "none";
            String symbolStroke = drawSymbolFill
                  ? "none"
                  : String.format("#%02x%02x%02x", (int) (255 * drawColorElement.getRed()), (int) (255 * drawColorElement.getGreen()), (int) (255 * drawColorElement.getBlue()));

            String round = drawRoundCap ? "round" : "square";

            String dash = "";
            // Same dash rules as on screen, written as stroke-dasharray in drawing units.
            if (drawDashEmpty > 0 && drawPointEmpty == 0) {
               dash = String.format("stroke-dasharray=\"%.2f %.2f\" ", drawDash * widthFactor, drawDashEmpty * widthFactor);
            } else if (drawDashEmpty == 0 && drawPointEmpty > 0) {
               dash = String.format("stroke-dasharray=\"%.2f %.2f\" ", (double) 0, drawPointEmpty * widthFactor);
            } else if (drawPointEmpty > 0) {
               dash = String.format("stroke-dasharray=\"%.2f %.2f %.2f %.2f\" ", drawDash * widthFactor, drawPointEmpty * widthFactor, (double) 0, drawPointEmpty * widthFactor);
            }

            // --- Gruppe Text
            if (drawGroup == DrawGroup.TEXT) {

               // Bold and italic are appended to the inline style; plain style adds nothing.
               String style = "";
               if (element.getStyle() == FontStyle.BOLD) {
                  style = " font-weight:bold;";
               } else if (element.getStyle() == FontStyle.ITALIC) {
                  style = " font-style:italic;";
               }

               // Alignment maps to text-anchor start, end or middle.
               String align = "";
               if (element.getAlign() == FontAlign.LEFT) {
                  align = "start";
               } else if (element.getAlign() == FontAlign.RIGHT) {
                  align = "end";
               } else {
                  align = "middle";
               }

               // --- Textelement beginnen
               String command = String.format("\t<text xml:space=\"preserve\" transform=\"translate(%.2f %.2f) rotate(%.2f) scale(%.6f)\" fill=\"%s\" text-anchor=\"%s\" style=\"font-family:%s; font-size:%.2fpt;" + style + "\">",
                     -center.getX() + element.getX() - 0.75 * Math.sin(element.getAngle() * Math.PI / 180) * element.getScale() / 2 * widthFactor, center.getY() - element.getY() + 0.75 * Math.cos(element.getAngle() * Math.PI / 180) * element.getScale() / 2 * widthFactor, element.getAngle(), widthFactor, stroke, align, drawFont, 0.75d * element.getScale());
               // String.format follows the default locale, which may write decimal commas; SVG
               // needs points, so commas are replaced, as after every formatted line below.
               command = command.replace(",", ".");

               // --- Mehrzeiliger Text Zeile für Zeile
               if (element.getText().contains("\n")) {

                  // Multi-line text is one tspan per line with y offsets in cm, symmetric about
                  // the anchor: three lines get -1, 0 and +1 times a step that is a fixed factor
                  // times the font scale.
                  String[] zeilen = element.getText().split("\n");
                  for (int row = 0; row <= zeilen.length - 1; row++) {
                     String command1 = String.format("<tspan x=\"0cm\" y=\"%.2fcm\">", (0.02998611111111111d * element.getScale() * (-(zeilen.length - 1d) / 2d + row)));
                     command += command1.replace(",", ".");
                     // utf8 escapes XML special characters and non-ASCII letters in each line.
                     command += String.format("%s</tspan>", utf8(zeilen[row]));
                  }
                  command += String.format("</text>", utf8(element.getText()));

               } else {
                  // --- Einzeiliger Text
                  command += String.format("%s</text>", utf8(element.getText()));
               }
               pWriter.println(command);

            } else if (drawType == DrawTypes.LEARN) {

               // --- Nichts zeichnen
            } else if (drawHatch) {

               // --- Schraffur erzeugen und ausgeben
               Schraffur schraffur = new Schraffur();
               schraffur.setPath(path, element.getX(), element.getY());
               // Hatch spacing of 6 points, as on screen.
               schraffur.calcSchraffur(drawType, 6 * widthFactor, grid);

               if (schraffur.getSchraffur().size() >= 1) {

                  // --- Schraffur Pfad
                  String command = String.format("\t<path transform=\"translate(%.2f %.2f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" ", -center.getX() + element.getX(), center.getY() - element.getY(), drawWidth * widthFactor, stroke, strokeOpacity, fill, fillOpacity, round);

                  // --- Schraffurlinien ausgeben
                  command += String.format("d=\"");
                  // Output is capped at maxSymbols + 1 lines, as on screen.
                  for (int i = 0, count = 0; i < schraffur.getSchraffur().size() && count <= maxSymbols; count++, i++) {
                     command += String.format("M %.2f %.2f L %.2f %.2f ", ((Line) schraffur.getSchraffur().get(i)).getStartX(), -((Line) schraffur.getSchraffur().get(i)).getStartY(), ((Line) schraffur.getSchraffur().get(i)).getEndX(), -((Line) schraffur.getSchraffur().get(i)).getEndY());
                  }
                  command += "\" />";
                  pWriter.println(command.replace(",", "."));
               }

            } else if (drawPattern) {

               // --- Winkel für Muster und Füllungen
               double alpha = element.getAngle();

               ArrayList<Point2D> muster = new ArrayList<>();
               // Same staggered grid, seed and corner test as drawElements, so the export places
               // the same copies, but without the view overlap test.
               double scale = drawSymbolScale * widthFactor;
               double xmin = 0.0d;
               double xmax = 0.0d;
               double ymin = 0.0d;
               double ymax = 0.0d;
               xmax = -Double.MAX_VALUE;
               xmin = +Double.MAX_VALUE;
               ymax = -Double.MAX_VALUE;
               ymin = +Double.MAX_VALUE;
               xsymb = xsymb * scale / 2;
               ysymb = ysymb * scale / 2;
               xdist = xdist * scale;
               ydist = ydist * scale;
               xrand = xrand * scale;
               yrand = yrand * scale;

               // --- Extrempunkte Füllung
               for (int i = 0; i < path.size() - 1; i++) {
                  xmin = Math.min(xmin, path.get(i).getX());
                  xmax = Math.max(xmax, path.get(i).getX());
                  ymin = Math.min(ymin, path.get(i).getY());
                  ymax = Math.max(ymax, path.get(i).getY());
               }
               xmin = Math.floor((element.getX() + xmin) / xdist) * xdist;
               xmax = Math.ceil((element.getX() + xmax) / xdist) * xdist;
               ymin = Math.floor((element.getY() + ymin) / ydist) * ydist;
               ymax = Math.ceil((element.getY() + ymax) / ydist) * ydist;

               // --- Schnittpunkttest, damit die Symbole innerhalb der Füllung liegen
               Schnitte schnitte = new Schnitte();
               schnitte.setPath(path);

               // --- Füllung aus randomisierten Symbolen bilden
               Random r = new Random();
               r.setSeed(0);
               int count = 0;
               for (double y = ymax; y > ymin; y = y - ydist) {
                  double xoffset = ((y / ydist) % 2) / 2 * xdist;
                  for (double x = xmin + xoffset; x < xmax; x = x + xdist) {
                     double xr = x + xrand * (r.nextDouble() - 0.5);
                     double yr = y + yrand * (r.nextDouble() - 0.5);
                     // --- Koordinaten relativ zum Element
                     double xdc = xr - element.getX();
                     double xmaxdc = xmax - element.getX();
                     double ydc = yr - element.getY();
                     // --- Vier Ecken
                     if (schnitte.ungeradeSchnittpunkte(new Point2D(xdc - xsymb, ydc - ysymb), new Point2D(xmaxdc, ydc - ysymb)) && schnitte.ungeradeSchnittpunkte(new Point2D(xdc - xsymb, ydc + ysymb), new Point2D(xmaxdc, ydc + ysymb))
                           && schnitte.ungeradeSchnittpunkte(new Point2D(xdc + xsymb, ydc - ysymb), new Point2D(xmaxdc, ydc - ysymb)) && schnitte.ungeradeSchnittpunkte(new Point2D(xdc + xsymb, ydc + ysymb), new Point2D(xmaxdc, ydc + ysymb))) {
                        muster.add(new Point2D(xr, yr));
                        count++;
                     }
                     // --- Schleifenabbruch
                     if (count > maxSymbols) break;
                  }
                  // --- Schleifenabbruch
                  if (count > maxSymbols) break;
               }

               // --- Mustersymbole ausgeben
               for (Point2D p : muster) {
                  // Every copy is its own path with its own transform; stroke width is divided by
                  // scale so it stays drawWidth points.
                  String command = String.format("\t<path transform=\"translate(%.2f %.2f) rotate(%.2f) scale(%.6f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" d=\"%s\" />", -center.getX() + p.getX(), center.getY() - p.getY(), alpha, scale, drawWidth / scale * widthFactor, stroke, strokeOpacity, fill, fillOpacity, round, drawSymbol);
                  pWriter.println(command.replace(",", "."));
               }

            } else if (drawGroup.toString().contains("SYMBOL")) {

               // --- Skalierung der Symbole
               double scale = (drawGroup == DrawGroup.SYMBOL_RANDOM)
                     ? element.getScale() / 200d
                     : (drawGroup == DrawGroup.SYMBOL_LEGENDE)
                           ? drawLegende
                           : (drawGroup == DrawGroup.SYMBOL_CUSTOM)
                                 ? drawSymbolScale * widthFactor
                                 : element.getScale() / 200d * widthFactor;

               // --- Symbol ausgeben
               String command = String.format("\t<path transform=\"translate(%.2f %.2f) rotate(%.2f) scale(%.6f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" d=\"%s\" />", -center.getX() + element.getX(), center.getY() - element.getY(), element.getAngle(), scale, drawWidth / scale * widthFactor, stroke, strokeOpacity, fill, fillOpacity, round, drawSymbol);
               // One path per symbol, with the same scale rules as drawElements.
               pWriter.println(command.replace(",", "."));

               // --- Maßstab als Textelement ausgeben
               if (drawType == DrawTypes.SCALE_H) {
                  // The scale-bar label shows grid in metres, offset from the anchor in
                  // widthFactor-scaled steps.
                  command = String.format("\t<text transform=\"translate(%.2f %.2f) rotate(%.2f)\" fill=\"%s\" text-anchor=\"middle\" style=\"font-family:%s; font-size:%.2fpt;\">%s</text>", -center.getX() + element.getX() - drawWidth * widthFactor * 1, center.getY() - element.getY() + drawWidth * widthFactor * 18, element.getAngle(), stroke, drawFont, drawWidth * widthFactor * 9, String.format("%.0f m", grid));
                  pWriter.println(command.replace(",", "."));
               } else if (drawType == DrawTypes.SCALE_V) {
                  command = String.format("\t<text transform=\"translate(%.2f %.2f) rotate(%.2f)\" fill=\"%s\" text-anchor=\"start\" style=\"font-family:%s; font-size:%.2fpt;\">%s</text>", -center.getX() + element.getX() + drawWidth * widthFactor * 10, center.getY() - element.getY() + drawWidth * widthFactor * 4, element.getAngle(), stroke, drawFont, drawWidth * widthFactor * 9, String.format("%.0f m", grid));
                  pWriter.println(command.replace(",", "."));
               }

            } else if (drawType == DrawTypes.BITMAP || drawType == DrawTypes.BITMAP_FIT) {

               // --- Bild einfügen
               if (path.size() >= 3 && path.get(2).getX() != 0 && path.get(2).getY() != 0) {

                  // getCacheImage has to run first so that getCacheImageFile finds the file it
                  // resolved.
                  Image bitmapImage = getCacheImage(element.getText());
                  String imageFile = getCacheImageFile(element.getText());

                  if (bitmapImage != null && bitmapImage.getWidth() > 0 && bitmapImage.getHeight() > 0) {

                     double x1 = Math.min(0, path.get(2).getX());
                     double y1 = Math.max(0, path.get(2).getY());
                     double x2 = Math.abs(path.get(2).getX());
                     double y2 = Math.abs(path.get(2).getY());
                     double w = x2 / bitmapImage.getWidth();
                     double h = y2 / bitmapImage.getHeight();

                     // --- Seitenverhältnis beibehalten
                     if (drawType == DrawTypes.BITMAP) {
                        // Same aspect rule as on screen, but here the width and height written
                        // out, x2 and y2, are scaled too.
                        if (w >= h) {
                           x1 = (x1 / w) * h;
                           x2 = (x2 / w) * h;
                           w = h;
                        } else {
                           y1 = (y1 / h) * w;
                           y2 = (y2 / h) * w;
                           h = w;
                        }
                     }

                     // Backslashes become forward slashes for the file URL.
                     String command = String.format("\t<image x=\"%.2f\" y=\"%.2f\" width=\"%.2f\" height=\"%.2f\" xlink:href=\"file:///%s\" preserveAspectRatio=\"none\"/>", (element.getX() + x1), (-element.getY() - y1), x2, y2, imageFile.replace("\\", "/"));
                     pWriter.println(command.replace(",", "."));

                  }
               }

            } else if (drawGroup == DrawGroup.FRAME || drawGroup == DrawGroup.STRAIGHT) {

               if (path.size() >= 2) {

                  String command = String.format("\t<path transform=\"translate(%.2f %.2f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" ", -center.getX() + element.getX(), center.getY() - element.getY(), drawWidth * widthFactor, stroke, strokeOpacity, fill, fillOpacity, round);
                  // Polyline: M, then L followed by all later points; Z is added only when the
                  // last point repeats the first, not because of drawFill.
                  command += String.format("d=\"M %.2f %.2f L ", path.get(0).getX(), -path.get(0).getY());
                  for (int i = 1; i < path.size(); i++) {
                     command += String.format("%.2f %.2f ", path.get(i).getX(), -path.get(i).getY());
                  }
                  if (path.size() >= 3 && path.get(0).equals(path.get(path.size() - 1))) {
                     command += "Z ";
                  }

                  // --- Spezialfall Zeiger mit Pfeilspitze
                  if (drawType == DrawTypes.POINTER) {

                     // Same arrowhead geometry as on screen, appended as extra subpaths.
                     double x = path.get(1).getX();
                     double y = path.get(1).getY();

                     double angle = Math.atan2(x, y);
                     double size = drawWidth * widthFactor;

                     command += String.format("M %.2f %.2f ", x - 4 * size * Math.sin(angle) - 3.3 * size * Math.cos(angle), -y + 4 * size * Math.cos(angle) - 3.3 * size * Math.sin(angle));
                     command += String.format("L %.2f %.2f ", x + 1 * size * Math.sin(angle), -y - 1 * size * Math.cos(angle));
                     command += String.format("L %.2f %.2f ", x - 4 * size * Math.sin(angle) + 3.3 * size * Math.cos(angle), -y + 4 * size * Math.cos(angle) + 3.3 * size * Math.sin(angle));
                  }

                  command += "\" />";
                  pWriter.println(command.replace(",", "."));
               }

            } else if (drawGroup == DrawGroup.CIRCLE) {

               // --- Symbol für Kreis
               double scale = element.getScale() / 200d;
               if (path.size() >= 2) {
                  // This gives |p1| / 100, so the 100-radius path gets radius |p1|. For example,
                  // |p1| = 5 gives 0.05.
                  scale = Math.abs(path.get(1).magnitude() / 100);
               }

               // --- Symbol ausgeben
               String command = String.format("\t<path transform=\"translate(%.2f %.2f) rotate(%.2f) scale(%.6f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" d=\"%s\" />", -center.getX() + element.getX(), center.getY() - element.getY(), element.getAngle(), scale, drawWidth / scale * widthFactor, stroke, strokeOpacity, fill, fillOpacity, round, drawSymbol);
               pWriter.println(command.replace(",", "."));

            } else if (drawType != DrawTypes.CLOSE) {

               // ==========================================================================================
               // Bezierkurve berechnen, einladen, ausgeben
               // ==========================================================================================
               ArrayList<Point2D> bezier = element.getBezier();

               // --- Sicherstellen, daß eine ElementScale skalierung vorliegt
               if (element.getScale() == 0.0d) {
                  // Scale 0 becomes 1 and is written back, as on screen.
                  element.setScale(1.0d);
               }

               // --- Elementkonturen ausgeben
               if (!drawUnder) {

                  // Contour: M, then C followed by every remaining bezier point, so the list has
                  // to be one start point plus groups of three.
                  String command = String.format("\t<path transform=\"translate(%.2f %.2f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" %s", -center.getX() + element.getX(), center.getY() - element.getY(), drawWidth * widthFactor, stroke, strokeOpacity, fill, fillOpacity, round, dash);

                  // --- Bezierpunkte ausgeben
                  command += String.format("d=\"M %.2f %.2f C ", bezier.get(0).getX(), -bezier.get(0).getY());
                  for (int i = 1; i < bezier.size(); i++) {
                     command += String.format("%.2f %.2f ", bezier.get(i).getX(), -bezier.get(i).getY());
                  }
                  // --- Fläche schließen
                  if (drawFill) {
                     // Z is added only when drawFill is set.
                     command += String.format("Z");
                  }
                  command += "\" />";
                  pWriter.println(command.replace(",", "."));
               }

               // --- Symbole entlang der Linie ausgeben
               if (drawDistance > 0.0d) {

                  // --- Erstes Symbol schon nach halbem Abstand zeichnen
                  boolean first = true;

                  // --- Begrenzung der Symbolanzahl
                  int count = 0;
                  Point2D lastSymbol = element.getPoint();

                  // Symbols along the line use the same spacing rule as drawElements, and
                  // fill-opacity takes the stroke opacity because symbols use the line colour.
                  for (int i = 0; i < bezier.size() - (3); i += 3) {

                     // --- Schrittweite im Segment
                     double delta = 1.0d / bezier.get(i).distance(bezier.get(i + 3)) * widthFactor / 2;

                     for (double t = 0; t < 1; t += delta) {

                        // --- Punkt auf der Kurve
                        Point2D symbol = element.getPoint().add(b.bezierInterpolation(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3)));

                        // --- Symbol ausgeben, wenn der Abstand zum letzten Symbol erreicht ist
                        if (drawDistance > 0 && (lastSymbol.distance(symbol) >= drawDistance * widthFactor || (first && lastSymbol.distance(symbol) >= drawDistance * widthFactor / 2)) && count <= maxSymbols) {

                           // --- Winkel der Tangente berechnen
                           Point2D tangente = b.bezierTangente(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));

                           String command = String.format("\t<path transform=\"translate(%.2f %.2f) rotate(%.2f) scale(%.6f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" d=\"%s\" />", -center.getX() + symbol.getX(), center.getY() - symbol.getY(), Math.atan2(-tangente.getY(), tangente.getX()) / Math.PI * 180, element.getScale() * widthFactor, drawSymbolWidth, symbolStroke, strokeOpacity, symbolFill, strokeOpacity, round, drawSymbol);
                           pWriter.println(command.replace(",", "."));

                           // --- Nächste Anzeige
                           lastSymbol = symbol;
                           first = false;
                           count++;
                        }
                     }
                  }
               }

               // --- Versetzte Begleitlinie
               if (drawEntry > 0) {

                  ArrayList<Point2D> linieEingang = new ArrayList<>();

                  // The offset line is built exactly as on screen.
                  for (int i = 0; i < bezier.size() - (3); i += 3) {

                     // --- Schrittweite im Segment
                     double delta = 1.0d / bezier.get(i).distance(bezier.get(i + 3)) * widthFactor / 2;

                     for (double t = 0; t < 1; t += delta) {

                        // --- Punktkoordinaten Bezier
                        Point2D punkt = b.bezierInterpolation(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));

                        // --- Tangente im Kurvenpunkt
                        Point2D tangente = b.bezierTangente(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));

                        // --- Winkel der Tangente
                        double ortho = Math.atan2(-tangente.getY(), tangente.getX());

                        // --- Koordinate je nach Elementgröße
                        linieEingang.add(new Point2D(punkt.getX() - Math.sin(ortho) * distanceEntry * element.getScale() * widthFactor, punkt.getY() - Math.cos(ortho) * distanceEntry * element.getScale() * widthFactor));
                     }
                  }

                  // --- Endpunkt der Linie ergänzen
                  if (bezier.size() > 3) {
                     Point2D tangente = b.bezierTangente(1, bezier.get(bezier.size() - 4), bezier.get(bezier.size() - 3), bezier.get(bezier.size() - 2), bezier.get(bezier.size() - 1));
                     double ortho = Math.atan2(-tangente.getY(), tangente.getX());
                     linieEingang.add(new Point2D(bezier.get(bezier.size() - 1).getX() - Math.sin(ortho) * distanceEntry * element.getScale() * widthFactor, bezier.get(bezier.size() - 1).getY() - Math.cos(ortho) * distanceEntry * element.getScale() * widthFactor));
                  }

                  // --- Versetzte Linie als Bezierkurve interpolieren
                  ArrayList<Point2D> bezierEingang = b.interpolate(linieEingang, 0.25d);

                  // No dash pattern for the offset line; the last argument is an empty string.
                  String command = String.format("\t<path transform=\"translate(%.2f %.2f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" %s", -center.getX() + element.getX(), center.getY() - element.getY(), drawEntry * widthFactor, stroke, strokeOpacity, fill, fillOpacity, round, "");

                  // --- Bezierpunkte ausgeben
                  command += String.format("d=\"M %.3f %.3f C ", bezierEingang.get(0).getX(), -bezierEingang.get(0).getY());
                  // Three decimals here, two everywhere else.
                  for (int i = 1; i < bezierEingang.size(); i++) {
                     command += String.format("%.3f %.3f ", bezierEingang.get(i).getX(), -bezierEingang.get(i).getY());
                  }
                  command += "\" />";
                  pWriter.println(command.replace(",", "."));
               }
            }
         }
      }
   }

	/*
	 * JAXB writes the listed properties in this order. Each name must match a bound property of this
	 * class, or building the JAXB context fails.
	 */
    // Any DrawTypes whose mapped number is not listed below falls through to LINE. A null dt
    // throws NullPointerException at dt.ordinal().
    public DrawGroup getDrawGroup(DrawTypes dt) {
        // the lookup table maps each DrawTypes ordinal to the case number used below
        switch (drawTypesCases()[dt.ordinal()]) {
            case 100:
            case 103:
            case 104:
            case 105:
            case 106:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
                // The group picks the drawing branch in drawElements and exportElements: SYMBOL_
                // groups go to the symbol branch, STRAIGHT and FRAME to the polyline branch,
                // CIRCLE to the circle branch and TEXT to the text branch.
                return DrawGroup.SYMBOL_FIX;
            case 101:
            case 102:
            case 155:
            case 165:
            case 166:
            case 169:
            case 172:
            case 173:
                return DrawGroup.STRAIGHT;
            case 107:
            case 108:
            case 109:
            case 110:
            case 126:
            case 151:
            case 152:
            case 153:
            case 161:
                return DrawGroup.SYMBOL_FREE;
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
                return DrawGroup.SYMBOL_CUSTOM;
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
                return DrawGroup.SYMBOL_RANDOM;
            case 158:
            case 167:
            case 170:
            case 174:
            case 175:
                return DrawGroup.FRAME;
            case 162:
            case 163:
            case 164:
                return DrawGroup.SYMBOL_LEGENDE;
            case 168:
            case 171:
                return DrawGroup.CIRCLE;
            case 176:
            case 177:
            case 178:
            case 179:
                return DrawGroup.TEXT;
        }
        return DrawGroup.LINE;

    }


    /**
     * Escapes XML special characters, turns known accented letters and symbols into numeric
     * character references and replaces any remaining non-ASCII character with a space.
     */
    public String utf8(String text) {
        // Must run first: every later replacement inserts an '&', which would otherwise be escaped
        // again, e.g. "§" would end as "&amp;#167;".
        text = text.replaceAll("&", "&amp;");
        // replaceAll takes a regular expression, but every pattern here is one literal character
        // with no regex meaning, and no replacement contains a dollar sign or backslash, so both
        // are taken literally.
        text = text.replaceAll("§", "&#167;");
        text = text.replaceAll("€", "&#8364;");
        text = text.replaceAll("µ", "&#181;");
        text = text.replaceAll("<", "&lt;");
        text = text.replaceAll(">", "&gt;");
        text = text.replaceAll("»", "&#187;");
        text = text.replaceAll("«", "&#171;");
        text = text.replaceAll("\"", "&quot;");
        text = text.replaceAll("'", "&apos;");
        text = text.replaceAll("°", "&#176;");
        text = text.replaceAll("©", "&#169;");
        text = text.replaceAll("²", "&#178;");
        text = text.replaceAll("³", "&#179;");
        text = text.replaceAll("Ä", "&#196;");
        text = text.replaceAll("ä", "&#228;");
        text = text.replaceAll("Á", "&#193;");
        text = text.replaceAll("á", "&#225;");
        text = text.replaceAll("À", "&#192;");
        text = text.replaceAll("à", "&#224;");
        text = text.replaceAll("Â", "&#194;");
        text = text.replaceAll("â", "&#226;");
        text = text.replaceAll("Æ", "&#198;");
        text = text.replaceAll("æ", "&#230;");
        text = text.replaceAll("Å", "&#197;");
        text = text.replaceAll("å", "&#229;");
        text = text.replaceAll("Ç", "&#199;");
        text = text.replaceAll("ç", "&#231;");
        text = text.replaceAll("Č", "&#268;");
        text = text.replaceAll("č", "&#269;");
        text = text.replaceAll("Ď", "&#270;");
        text = text.replaceAll("ď", "&#271;");
        text = text.replaceAll("Ð", "&#208;");
        text = text.replaceAll("ð", "&#240;");
        text = text.replaceAll("Ě", "&#282;");
        text = text.replaceAll("ě", "&#283;");
        text = text.replaceAll("È", "&#200;");
        text = text.replaceAll("è", "&#232;");
        text = text.replaceAll("É", "&#201;");
        text = text.replaceAll("é", "&#233;");
        text = text.replaceAll("Ê", "&#202;");
        text = text.replaceAll("ê", "&#234;");
        text = text.replaceAll("Ë", "&#203;");
        text = text.replaceAll("ë", "&#235;");
        text = text.replaceAll("Ğ", "&#286;");
        text = text.replaceAll("ğ", "&#287;");
        text = text.replaceAll("Í", "&#205;");
        text = text.replaceAll("í", "&#237;");
        text = text.replaceAll("Î", "&#206;");
        text = text.replaceAll("î", "&#238;");
        text = text.replaceAll("Ï", "&#207;");
        text = text.replaceAll("ï", "&#239;");
        text = text.replaceAll("İ", "&#304;");
        text = text.replaceAll("ı", "&#305;");
        text = text.replaceAll("Ň", "&#327;");
        text = text.replaceAll("ň", "&#328;");
        text = text.replaceAll("Ö", "&#214;");
        text = text.replaceAll("ö", "&#246;");
        text = text.replaceAll("Ó", "&#211;");
        text = text.replaceAll("ó", "&#243;");
        text = text.replaceAll("Ô", "&#212;");
        text = text.replaceAll("ô", "&#244;");
        text = text.replaceAll("Ó", "&#211;");
        text = text.replaceAll("ó", "&#243;");
        text = text.replaceAll("Œ", "&#338;");
        text = text.replaceAll("œ", "&#339;");
        text = text.replaceAll("Ø", "&#216;");
        text = text.replaceAll("ø", "&#248;");
        text = text.replaceAll("Ř", "&#344;");
        text = text.replaceAll("ř", "&#345;");
        text = text.replaceAll("Š", "&#352;");
        text = text.replaceAll("š", "&#353;");
        text = text.replaceAll("Ş", "&#350;");
        text = text.replaceAll("ş", "&#351;");
        text = text.replaceAll("Ť", "&#356;");
        text = text.replaceAll("ť", "&#357;");
        text = text.replaceAll("Þ", "&#222;");
        text = text.replaceAll("þ", "&#254;");
        text = text.replaceAll("Ü", "&#220;");
        text = text.replaceAll("ü", "&#252;");
        text = text.replaceAll("Ú", "&#218;");
        text = text.replaceAll("ú", "&#250;");
        text = text.replaceAll("Ù", "&#217;");
        text = text.replaceAll("ù", "&#249;");
        text = text.replaceAll("Û", "&#219;");
        text = text.replaceAll("û", "&#251;");
        text = text.replaceAll("Ů", "&#366;");
        text = text.replaceAll("ů", "&#367;");
        text = text.replaceAll("Ÿ", "&#376;");
        text = text.replaceAll("ÿ", "&#255;");
        text = text.replaceAll("Ý", "&#221;");
        text = text.replaceAll("ý", "&#253;");
        text = text.replaceAll("Ž", "&#381;");
        text = text.replaceAll("ž", "&#382;");
        text = text.replaceAll("ß", "&#223;");

        // Runs last; the references inserted above are pure ASCII, so they survive. Any non-ASCII
        // character not listed, such as "ñ", becomes a space. Example: "Grüße €" gives
        // "Gr&#252;&#223;e &#8364;".
        return text.replaceAll("[^\\p{ASCII}]", " ");
    }



	/*
	 * JAXB writes elements in this order and fails if a mapped property is left out.
	 */
	// Properties of an element whose changes are to be observed.
	private static Observable[] observablesOf(Element element) {
		// The list listens to these two properties on every element it holds, so changing either
		// one fires an update event.
		return new Observable[] { element.orderProperty(), element.selectedProperty() };
	}
}
