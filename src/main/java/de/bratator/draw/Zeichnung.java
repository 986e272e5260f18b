package de.bratator.draw;

import de.bratator.BrataTor;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.Maudfstab;
import de.bratator.enums.Regel;
import de.bratator.model.Setup;
import java.util.ArrayList;
import java.util.Comparator;
import javafx.beans.Observable;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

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

  private LongProperty          drawing_id      = new SimpleLongProperty();
  private double                minx;
  private double                miny;
  private double                maxx;
  private double                maxy;

  private String                bezeichnung;
  private DisplayTypes          displayType;
  private Maudfstab             maßstab;
  private boolean               selected;

  // The extractor makes selection changes fire list updates, so sortedElements re-sorts whenever
  // an element is selected or deselected. Without it, only adds and removes would reorder the
  // sorted view.
  private ObservableList<Element> elements      = FXCollections
      .observableArrayList(element -> new Observable[] { element.selectedProperty() });
  private SortedList<Element>   sortedElements;
  private ObservableList<Element> undoList  = FXCollections.observableArrayList();
  private ObservableList<Element> redoList  = FXCollections.observableArrayList();
  private ObservableList<Element> clipboardElements;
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

  private Point2D selectedKoor          = null;
  private Point2D selectedPosition      = null;
  private Element  lastSelectedElement  = null;

  DrawModus modus                       = DrawModus.VIEW;

  Color defaultColor = Color.BLACK;
  Color eraseColor = Color.WHITE;

  private ArrayList<String> cacheImagePath = new ArrayList<String>();
  private ArrayList<String> cacheImageFile = new ArrayList<String>();
  private ArrayList<Image>  cacheImage     = new ArrayList<Image>();

  BrataTor                 mainApp;
  
  // Text fields start as empty strings rather than null, and a new drawing starts selected.
  public Zeichnung() {
    this.setBezeichnung("");
    this.setDraftFile("");
    this.setAuswahl("");
    this.selected = true;
    sortedElements = new SortedList<Element>(elements);
    // Sort order is nulls first, then ascending order value, and within equal order unselected
    // before selected elements. sortedElements wraps the list present here; a list given later
    // through setElements is not wrapped.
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

  // Bounds, the Bezier helper and the draw mode are marked XmlTransient and are not written to
  // XML.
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

  // clipboardElements starts as null, so this must be called before copySelected, pasteSelected or
  // pasteSelectedCursor.
  public void setClipboardElements(ObservableList<Element> clipboardElements) {
    this.clipboardElements = clipboardElements;
  }

  public void setSelectedPoint(final Point2D selectedPosition, final Point2D selectedKoor) {
    this.selectedPosition = selectedPosition;
    this.selectedKoor = selectedKoor;
  }

  public void selectPath(final GraphicsContext gc, final double width, final double height, final Point2D center,
      final double zoom) {
    int count = 0;
    for (Element e : elements) {
      // World to screen: x is shifted by the center, scaled by zoom and offset to the canvas
      // middle; y is negated because the canvas y axis points down. E.g. center (10,5), zoom 2,
      // canvas 800x600: anchor (12,8) maps to (404,294).
      double x = (-center.getX() + e.getX()) * zoom + width / 2d;
      double y = (center.getY() - e.getY()) * zoom + height / 2d;

      // Only the anchor point is tested, against the path currently set on gc, so the caller must
      // build that path first.
      if (gc.isPointInPath(x, y)) {
        e.setSelected(true);
        this.lastSelectedElement = e;
        count++;
      }
    }
    // lastSelectedElement is kept only when exactly one element was hit; with no hit it keeps its
    // previous value.
    if (count > 1) {
      this.lastSelectedElement = null;
    }
  }

  public Element getLastSelectedElement() {
    return this.lastSelectedElement;
  }

  public Element getFirstText(final Point2D such, final double maßstab, final Setup setup) {
    // Returns the first hit in list order, not in sorted order, or null if no text matches.
    for (Element e : elements) {
      if (getDrawGroup(e.getType()) == DrawGroup.TEXT) {
        String drawFont;
        switch (e.getType()) {
          case TEXT_FONT1:
            drawFont = setup.getFont1();
            break;
          case TEXT_FONT2:
            drawFont = setup.getFont2();
            break;
          case TEXT_FONT3:
            drawFont = setup.getFont3();
            break;
          default:
            // Text types other than the three font slots fall back to Arial.
            drawFont = "Arial";
        }
        // Converts the font size from points to drawing units: points / 72 * 2.54 gives
        // centimetres, then times maßstab / 100. E.g. size 12 at maßstab 100 gives about 0.423.
        double fHoehe = e.getScale() / 72d * 2.54d * maßstab / 100d;
        Text t = new Text(e.getText());
        t.setFont(new Font(drawFont, e.getScale()));
        // Width is measured with the actual font, then padded by a quarter of the height.
        double fBreite = t.getLayoutBounds().getWidth() / 72d * 2.54d * maßstab / 100d + fHoehe / 4;
        double xmin;
        double xmax;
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
        double px = Math.cos(fWinkel) * xt - Math.sin(fWinkel) * yt;
        double py = Math.sin(fWinkel) * xt + Math.cos(fWinkel) * yt;
        int lines = 1;
        for (int i = 0; i < e.getText().length(); i++) {
          if (e.getText().charAt(i) == '\n') {
            lines++;
          }
        }
        // Hit if the rotated point lies within the aligned width and within lines * height / 1.75
        // above or below the anchor. E.g. two lines of height 0.423 allow |py| up to about 0.48.
        if (px >= xmin && px <= xmax && Math.abs(py) <= lines * fHoehe / 1.75d) {
          return e;
        }
      }
    }
    return null;
  }

  public void deselectAll() {
    for (Element e : elements) {
      e.setSelected(false);
    }
    this.lastSelectedElement = null;
  }

  public boolean isElementSelected() {
    for (Element e : elements) {
      if (e.isSelected()) {
        return true;
      }
    }
    return false;
  }

  public long countElementSelected() {
    long i = 0;
    for (Element element : this.elements) {
      if (element.isSelected()) {
        i++;
      }
    }
    return i;
  }

  // Undo group is 0 for an empty undo list, otherwise one more than the group of the last entry.
  // Entries sharing a group form one undo step. getNextUndoGroup computes the same number.
  public int undoGroup() {
    int ug = 0;
    if (this.undoList.size() > 0) {
      ug = this.undoList.get(this.undoList.size() - 1).getUndoGroup() + 1;
    }
    return ug;
  }

  public int getNextUndoGroup() {
    int undoRef = 0;
    if (undoList.size() > 0) {
      undoRef = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
    }
    return undoRef;
  }

  // Because the search starts at 0, the result is at least 1 for top and at most -1 for bottom,
  // even for an empty drawing. E.g. orders 3 and -2 give 4 for top or -3 for bottom.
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
    // The ADD entry is a clone whose undoRef points back to the live element.
    this.undoList.add(element.clone());
    // Any new action discards the redo history.
    this.redoList.clear();
  }

  // The caller passes the group so that several adds and removes form one undo step.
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

  public void remove(final Element element, final int undoRef) {
    element.setUndoCommand(UndoCommand.REMOVE);
    element.setUndoGroup(undoRef);
    element.setUndoRef(element);
    this.undoList.add(element);
    this.elements.remove(element);
    this.redoList.clear();
  }

  public void removeSelected() {
    // Undo vorbereiten
    final ObservableList<Element> delList = FXCollections.observableArrayList();
    int undoRef = 0;
    if (this.undoList.size() > 0) {
      undoRef = this.undoList.get(this.undoList.size() - 1).getUndoGroup() + 1;
    }
    // All selected elements share one undo group. They are collected first and removed after the
    // loop, since removing while iterating elements would throw.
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
      // The Bezier is rebuilt from path and curve for each pasted copy.
      k.setBezier(b.interpolate(k.getPath(), k.getCurve()));
      this.elements.add(k);
      this.undoList.add(k.clone());
      k.setSelected(true);
      this.lastSelectedElement = k;
      count++;
    }
    this.redoList.clear();
    if (count > 1) {
      this.lastSelectedElement = null;
    }
  }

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
      // Shifts the group so the first clipboard element lands on startKoor and the others keep
      // their offsets to it. E.g. first at (10,10), another at (13,12), startKoor (50,0) gives
      // (50,0) and (53,2).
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
        element.setUndoRef(e);
        // Reflects the anchor across the vertical line x = startKoor.x; e.g. startKoor.x 5 and x 8
        // give 2. Path points are relative to the anchor, so only their x sign flips.
        element.setX(2d * startKoor.getX() - e.getX());
        DrawGroup drawGroup = getDrawGroup(e.getType());
        if (drawGroup == DrawGroup.TEXT || drawGroup == DrawGroup.SYMBOL_LEGENDE) {
          element.setAngle(-e.getAngle());
        }
        if (drawGroup == DrawGroup.SYMBOL_FREE || drawGroup == DrawGroup.SYMBOL_RANDOM) {
          element.setAngle(180 - e.getAngle());
        }
        if (drawGroup == DrawGroup.LINE) {
          e.setScale(-e.getScale());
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
      // Each original, held as undoRef of its mirrored clone, is removed and the clone added under
      // the same undo group, so one undo step reverts the whole mirror. Replacement runs after the
      // scan because changing elements inside the loop over it would throw a
      // ConcurrentModificationException.
      this.remove(e.getUndoRef(), undoRef);
      this.add(e, undoRef);
    }
    this.redoList.clear();
  }

  // Scaling, rotating and moving change elements in place and add nothing to the undo list.
  public void scaleSelectedCursor(final Point2D startKoor, final double scale) {

    for (final Element e : this.elements) {
      if (e.isSelected()) {
        double x = e.getX() - startKoor.getX();
        double y = e.getY() - startKoor.getY();
        // The factor is 1 + scale: 0.5 enlarges by half, 0 leaves sizes unchanged, -1 collapses
        // everything onto startKoor. Only random symbols also change their own scale.
        x *= (1d + scale);
        y *= (1d + scale);
        x += startKoor.getX();
        y += startKoor.getY();
        e.setX(x);
        e.setY(y);

        DrawGroup drawGroup = getDrawGroup(e.getType());
        if (drawGroup == DrawGroup.SYMBOL_RANDOM) {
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

  public void rotateSelectedCursor(final Point2D startKoor, final double angle) {
    // ist wirklich nur ein Text selektiert
    boolean textOnly = true;
    for (final Element e : this.elements) {
      if (e.isSelected() && getDrawGroup(e.getType()) != DrawGroup.TEXT) {
        textOnly = false;
        break;
      }
    }

    for (final Element e : this.elements) {
      // Bitmaps are neither moved nor turned.
      if (e.isSelected() && e.getType() != DrawTypes.BITMAP && e.getType() != DrawTypes.BITMAP_FIT) {
        double x1 = e.getX() - startKoor.getX();
        double y1 = e.getY() - startKoor.getY();
        // Angle is in degrees; positive angles turn clockwise in a y-up system, e.g. 90 degrees
        // sends offset (1,0) to (0,-1). Anchors turn around startKoor, path points around their
        // own anchor.
        double x = x1 * Math.cos(angle / 180d * Math.PI) + y1 * Math.sin(angle / 180d * Math.PI);
        double y = -x1 * Math.sin(angle / 180d * Math.PI) + y1 * Math.cos(angle / 180d * Math.PI);
        x += startKoor.getX();
        y += startKoor.getY();
        e.setX(x);
        e.setY(y);

        DrawGroup drawGroup = getDrawGroup(e.getType());
        // Text angle changes only when every selected element is text; in a mixed selection text
        // anchors move but the text keeps its angle. Custom symbols turn only when their symbol
        // allows rotation.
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

  public void moveSelected(final Point2D trans) {
    for (final Element e : this.elements) {
      if (e.isSelected()) {
        // Verschieben
        e.setX(e.getX() + trans.getX());
        e.setY(e.getY() + trans.getY());

      }
    }
  }

  // Records a CHANGE snapshot of every selected element in one group, taken at the time of this
  // call.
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

}
