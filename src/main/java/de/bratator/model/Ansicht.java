/*
 * Holds one view of the cave survey: the view settings that JAXB persists (display type, zoom,
 * page layout, selected sheets, positions) and transient data that calcAnsicht derives from the
 * caves, such as bounds, centre, diameter, statistics and convex hull. The prepare methods build
 * frame, grid, title, north-arrow and profile lines in model coordinates. The calc methods colour
 * those lines and the cave lines and project them through the shared matrix into device
 * coordinates. The draw methods paint the projected points onto a JavaFX GraphicsContext centred
 * on the canvas, and calcVolumes and calcFrameVolumes turn lines into TriangleMesh tubes.
 * calcAnsicht must run before the bounds are read, and setMatrix before any projection.
 */
package de.bratator.model;

import de.bratator.animation.Matrix;
import de.bratator.animation.Position;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.GridTypes;
import de.bratator.enums.Huf6henBezug;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.LayoutFrame;
import de.bratator.enums.LayoutLineColors;
import de.bratator.enums.LayoutLinien;
import de.bratator.enums.LayoutMarkierung;
import de.bratator.enums.LinkTypes;
import de.bratator.enums.Maudfstab;
import de.bratator.enums.Orientation;
import de.bratator.enums.PaperSize;
import de.bratator.enums.Regel;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {
    "displayType",
    "zoom",
    "punktZoom",
    "orientation",
    "paperSize",
    "maßstab",
    "offsetX",
    "offsetY",
    "teilblattAuswahl",
    "viewpos",
    "positionen",
    "position",
    "regel",
    "auswahl"
})

public class Ansicht {

    // View Settings
    private DisplayTypes displayType;
    // Bounding box over all caves that report lines, filled by calcAnsicht. The l and p pairs are
    // the horizontal axes of the LÄNGSSCHNITT and PROFIL views; both views take z as their
    // vertical axis, as calcÜbersicht and getPunktMinL/getPunktMinP show.
    private double minx;
    private double miny;
    private double minz;
    private double minl;
    private double minp;
    private double maxx;
    private double maxy;
    private double maxz;
    private double maxl;
    private double maxp;
    // Largest adjustment value of any cave. calcColor in RING mode divides each line's own value
    // by it, so the line with the largest value gets range 1.
    private double maxAusgleich;
    // Earliest and latest survey date across the caves, used for DATUM colouring. Both are null
    // for an empty list or when no cave has lines. When caves have lines but none of them has a
    // date, they stay at LocalDate.MAX and LocalDate.MIN.
    private LocalDate minDatum;
    private LocalDate maxDatum;
    // Midpoints of the bounding box on each axis. calcAnsicht sets them after it has widened a box
    // that collapsed to a single point.
    private double zentrumx;
    private double zentrumy;
    private double zentrumz;
    private double zentruml;
    private double zentrump;
    // Length of the space diagonal of the x, y, z box. calcFrameVolumes divides it by 2000 for the
    // thickness of the frame bars, so that thickness grows with the size of the cave.
    private double diameter;
    // Projection used by every calc method that fills device coordinates. It is null until
    // setMatrix is called, and those methods dereference it without a check, so it must be set
    // first.
    private Matrix matrix = null;
    private Punkt punktZoom = new Punkt();
    private double zoom;
    private double fitZoom;
    private Position viewpos = new Position();
    // Persisted list of saved positions and a persisted position number; this class only stores
    // and clones them.
    private ObservableList<Position> positionen = FXCollections.observableArrayList();
    private long position = 0;
    // Model-space line lists rebuilt by the prepare methods. caveFrame holds frame edges and the
    // north arrow; caveGrid holds ticks, labels, the title, sheet lines and sheet selections;
    // caveProfile holds the shifted profile copies and their helper lines.
    private ObservableList<Linie> caveFrame = FXCollections.observableArrayList();
    private ObservableList<Linie> caveGrid = FXCollections.observableArrayList();
    private ObservableList<Linie> caveProfile = FXCollections.observableArrayList();
    // Kept in step. Each iteration of calcVolumes or calcFrameVolumes adds one mesh and its line
    // together, so index i of volumes belongs to index i of volumesLinien; clearVolumes empties
    // both.
    private ObservableList<TriangleMesh> volumes = FXCollections.observableArrayList();
    private ObservableList<Linie> volumesLinien = FXCollections.observableArrayList();
    // View flags that this class only stores; none of its own methods read them.
    private boolean init = true;
    private boolean center = false;
    private boolean sync = false;

    // Statistik-Daten
    private double gesamtlänge;
    // Survey statistics summed by calcAnsicht over the caves that report lines; they are reset to
    // zero before each sum.
    private double horizontallänge;
    private long messlinien;
    private long hilfslinien;
    // Screen position of the last label or marker. Each draw method that thins out items resets it
    // to Double.MAX_VALUE on entry, so the first item always passes the distance check. It then
    // uses the value to skip items drawn too close to the previous one.
    private double x_alt;
    private double y_alt;

    // Layout-Daten
    private double scale = 1.0;
    // Persisted page layout, with portrait A4 at M500 as defaults. getMaßstabDouble turns the
    // scale into the number used for sheet sizes.
    private Orientation orientation = Orientation.PORTRAIT;
    private PaperSize paperSize = PaperSize.A4;
    private Maudfstab maßstab = Maudfstab.M500;
    // Origin of the sheet grid in model units. The pair 0.0, 0.0 means the grid is not yet placed,
    // and calcTeilblätter then centres it on the drawing; resetTeilblätter returns to that state.
    private double offsetX = 0.0;
    private double offsetY = 0.0;
    // Printable page size. When either value is zero, calcTeilblätter switches sheets off by
    // zeroing every sheet value.
    private double pageWidth = 0.0;
    private double pageHeight = 0.0;
    // Size of one sheet in model units, and below it the outer grid lines that enclose the
    // drawing. calcTeilblätter computes all of them.
    private double teilblattX = 0.0;
    private double teilblattY = 0.0;
    private double teilblattMinX = 0.0;
    private double teilblattMaxX = 0.0;
    private double teilblattMinY = 0.0;
    private double teilblattMaxY = 0.0;
    // Page margins, subtracted from the page size before the sheet size is scaled.
    private double marginX = 0.0;
    private double marginY = 0.0;
    // One marker point per selected sheet. A sheet counts as selected when any point lies inside
    // it; the lower and left edges are inclusive and the upper and right edges exclusive.
    private ObservableList<Punkt> teilblattAuswahl = FXCollections.observableArrayList();

    // Persisted choices that this class only stores and clones.
    private Regel regel = Regel.KEINE;
    private String auswahl;

    // Other values
    private ConvexHull hülle = new ConvexHull();
    // Drawing attached to this view; it is only stored here.
    private Zeichnung zeichnung;
    // Drawing bounds set together through setDrawMinMax. They are package visible and are not read
    // by this class's own methods.
    Punkt minDraw = new Punkt();
    Punkt maxDraw = new Punkt();
    // True while rendering for print. Black lines then stay black, white lines turn black,
    // drawGrayLines uses plain grey, and calcBackground returns white whatever the background
    // setting.
    boolean printing = false;

    // Point buffer for drawContour with 100 entries. drawContour strokes and restarts the polyline
    // when the buffer is full, so it never writes past index 99.
    double[] pointsx = new double[100];
    double[] pointsy = new double[100];

    // Creates a view with no display type. calcQuader treats a null type like the plan views, and
    // calcÜbersicht gives it the x/y bounds.
    public Ansicht() {

        displayType = null;
        auswahl = new String();
    }

    // Creates a view for the given display type. auswahl starts as an empty string, never null.
    public Ansicht(DisplayTypes displayType) {

        this.displayType = displayType;
        auswahl = new String();
    }

    // Copies only the persisted properties, the same set as propOrder. Bounds, statistics, hull,
    // line lists, meshes and matrix are not copied, so the copy needs calcAnsicht and its own
    // prepare and calc calls before it can be drawn. The zoom point and view position are copied
    // through their own clone methods. The two lists are new lists holding the same Punkt and
    // Position objects: adding to one does not change the other, but editing an element does.
    public Ansicht clone() {

        Ansicht clone = new Ansicht();

        clone.setDisplayType(getDisplayType());
        clone.setZoom(getZoom());
        clone.setPunktZoom(getPunktZoom().clone());
        clone.setOrientation(getOrientation());
        clone.setPaperSize(getPaperSize());
        clone.setMaßstab(getMaßstab());
        clone.setOffsetX(getOffsetX());
        clone.setOffsetY(getOffsetY());
        ObservableList<Punkt> cloneTeilblattAuswahl = FXCollections.observableArrayList(getTeilblattAuswahl());
        clone.setTeilblattAuswahl(cloneTeilblattAuswahl);
        clone.setViewpos(getViewpos().clone());
        ObservableList<Position> clonePositionen = FXCollections.observableArrayList(getPositionen());
        clone.setPositionen(clonePositionen);
        clone.setPosition(getPosition());
        clone.setAuswahl(getAuswahl());
        clone.setRegel(getRegel());

        return clone;
    }

    public DisplayTypes getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayTypes displayType) {
        this.displayType = displayType;
    }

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
    public double getMinz() {
        return minz;
    }

    public void setMinz(double minz) {
        this.minz = minz;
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

    @XmlTransient
    public double getMaxz() {
        return maxz;
    }

    public void setMaxz(double maxz) {
        this.maxz = maxz;
    }

    @XmlTransient
    public double getMinp() {
        return minp;
    }

    public void setMinp(double minp) {
        this.minp = minp;
    }

    @XmlTransient
    public double getMaxp() {
        return maxp;
    }

    public void setMaxp(double maxp) {
        this.maxp = maxp;
    }

    @XmlTransient
    public double getMinl() {
        return minl;
    }

    public void setMinl(double minl) {
        this.minl = minl;
    }

    @XmlTransient
    public double getMaxl() {
        return maxl;
    }

    public void setMaxl(double maxl) {
        this.maxl = maxl;
    }

    @XmlTransient
    public double getZentrumx() {
        return zentrumx;
    }

    public void setZentrumx(double zentrumx) {
        this.zentrumx = zentrumx;
    }

    @XmlTransient
    public double getZentrumy() {
        return zentrumy;
    }

    public void setZentrumy(double zentrumy) {
        this.zentrumy = zentrumy;
    }

    @XmlTransient
    public double getZentrumz() {
        return zentrumz;
    }

    public void setZentrumz(double zentrumz) {
        this.zentrumz = zentrumz;
    }

    @XmlTransient
    public double getZentrump() {
        return zentrump;
    }

    public void setZentrump(double zentrump) {
        this.zentrump = zentrump;
    }

    @XmlTransient
    public double getZentruml() {
        return zentruml;
    }

    public void setZentruml(double zentruml) {
        this.zentruml = zentruml;
    }

    @XmlTransient
    public double getDiameter() {
        return diameter;
    }

    public void setDiameter(double diameter) {
        this.diameter = diameter;
    }

    @XmlTransient
    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    @XmlTransient
    public void setCaveFrame(ObservableList<Linie> caveFrame) {
        this.caveFrame = caveFrame;
    }

    // Returns a new Punkt on each call. A caller may therefore change it, as calcÜbersicht does
    // with its arguments, without moving the stored bounds.
    public final Punkt getPunktMin() {
        return new Punkt(minx, miny, minz);
    }

    public final Punkt getPunktMax() {
        return new Punkt(maxx, maxy, maxz);
    }
    
    // Pairs the section axis l with z, the plane drawn in the LÄNGSSCHNITT view. The frame, grid
    // and title builders read only the x and y of such points.
    public final Punkt getPunktMinL() {
        return new Punkt(minl, minz);
    }
    
    public final Punkt getPunktMaxL() {
        return new Punkt(maxl, maxz);
    }
    
    // Same as getPunktMinL for the profile axis p, used by the PROFIL view.
    public final Punkt getPunktMinP() {
        return new Punkt(minp, minz);
    }
    
    public final Punkt getPunktMaxP() {
        return new Punkt(maxp, maxz);
    }
    
    @XmlTransient
    public double getMaxAusgleich() {
        return maxAusgleich;
    }

    public void setMaxAusgleich(double maxAusgleich) {
        this.maxAusgleich = maxAusgleich;
    }

    @XmlTransient
    public LocalDate getMinDatum() {
        return minDatum;
    }

    public void setMinDatum(LocalDate minDatum) {
        this.minDatum = minDatum;
    }

    @XmlTransient
    public LocalDate getMaxDatum() {
        return maxDatum;
    }

    public void setMaxDatum(LocalDate maxDatum) {
        this.maxDatum = maxDatum;
    }

    // Centre of the 3D box. The L and P variants below pair the section or profile centre with the
    // z centre.
    public final Punkt getPunktZentrum() {
        return new Punkt(zentrumx, zentrumy, zentrumz);
    }
    
    public final Punkt getPunktZentrumL() {
        return new Punkt(zentruml, zentrumz);
    }
    
    public final Punkt getPunktZentrumP() {
        return new Punkt(zentrump, zentrumz);
    }
    
    public Punkt getPunktZoom() {
        return punktZoom;
    }

    public void setPunktZoom(Punkt punktZoom) {
        this.punktZoom = punktZoom;
    }

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    @XmlTransient
    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    @XmlTransient
    public boolean isCenter() {
        return center;
    }

    public void setCenter(boolean center) {
        this.center = center;
    }

    @XmlTransient
    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    @XmlTransient
    public double getFitZoom() {
        return fitZoom;
    }

    public void setFitZoom(double fitZoom) {
        this.fitZoom = fitZoom;
    }

    public Position getViewpos() {
        return viewpos;
    }

    public void setViewpos(Position viewpos) {
        this.viewpos = viewpos;
    }
    
    @XmlTransient
    public ObservableList<TriangleMesh> getVolumes() {
        return volumes;
    }
    
    @XmlTransient
    public ObservableList<Linie> getVolumesLinien() {
        return volumesLinien;
    }
    
    @XmlTransient
    public double getGesamtlänge() {
        return gesamtlänge;
    }
    
    public void setGesamtlänge(double gesamtlänge) {
        this.gesamtlänge = gesamtlänge;
    }
    
    @XmlTransient
    public double getHorizontallänge() {
        return horizontallänge;
    }
    
    public void setHorizontallänge(double horizontallänge) {
        this.horizontallänge = horizontallänge;
    }
    
    @XmlTransient
    public long getMesslinien() {
        return messlinien;
    }

    public void setMesslinien(long messlinien) {
        this.messlinien = messlinien;
    }
    
    @XmlTransient
    public long getHilfslinien() {
        return hilfslinien;
    }

    public void setHilfslinien(long hilfslinien) {
        this.hilfslinien = hilfslinien;
    }

    @XmlTransient
    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public PaperSize getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(PaperSize paperSize) {
        this.paperSize = paperSize;
    }

    public Maudfstab getMaßstab() {
        return maßstab;
    }
    
    // Reads the numeric scale from the enum's text, skipping its first two characters. It falls
    // back to 500.0 when the remainder does not parse as a number. calcTeilblätter multiplies the
    // usable page size by this value.
    public double getMaßstabDouble() {
        double m;
        
        try {
            m = Double.parseDouble(maßstab.toString().substring(2));
        } catch (NumberFormatException e) {
            m = 500.0;
        }
        
        return m;
    }

    public void setMaßstab(Maudfstab maßstab) {
        this.maßstab = maßstab;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(double offsetX) {
        this.offsetX = offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(double offsetY) {
        this.offsetY = offsetY;
    }

    @XmlTransient
    public double getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(double pageWidth) {
        this.pageWidth = pageWidth;
    }

    @XmlTransient
    public double getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(double pageHeight) {
        this.pageHeight = pageHeight;
    }

    @XmlTransient
    public double getTeilblattX() {
        return teilblattX;
    }

    public void setTeilblattX(double teilblattX) {
        this.teilblattX = teilblattX;
    }

    @XmlTransient
    public double getTeilblattY() {
        return teilblattY;
    }

    public void setTeilblattY(double teilblattY) {
        this.teilblattY = teilblattY;
    }

    @XmlTransient
    public double getTeilblattMinX() {
        return teilblattMinX;
    }

    public void setTeilblattMinX(double teilblattMinX) {
        this.teilblattMinX = teilblattMinX;
    }

    @XmlTransient
    public double getTeilblattMaxX() {
        return teilblattMaxX;
    }

    public void setTeilblattMaxX(double teilblattMaxX) {
        this.teilblattMaxX = teilblattMaxX;
    }

    @XmlTransient
    public double getTeilblattMinY() {
        return teilblattMinY;
    }

    public void setTeilblattMinY(double teilblattMinY) {
        this.teilblattMinY = teilblattMinY;
    }

    @XmlTransient
    public double getTeilblattMaxY() {
        return teilblattMaxY;
    }

    public void setTeilblattMaxY(double teilblattMaxY) {
        this.teilblattMaxY = teilblattMaxY;
    }

    @XmlTransient
    public double getMarginX() {
        return marginX;
    }

    public void setMarginX(double marginX) {
        this.marginX = marginX;
    }

    @XmlTransient
    public double getMarginY() {
        return marginY;
    }

    public void setMarginY(double marginY) {
        this.marginY = marginY;
    }
    
    public ObservableList<Punkt> getTeilblattAuswahl() {
        return teilblattAuswahl;
    }
    
    public void setTeilblattAuswahl(ObservableList<Punkt> teilblattAuswahl) {
        this.teilblattAuswahl = teilblattAuswahl;
    }

    public ObservableList<Position> getPositionen() {
        return positionen;
    }
    
    public void setPositionen(ObservableList<Position> positionen) {
        this.positionen = positionen;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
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

    @XmlTransient
    public ConvexHull getHülle() {
        return hülle;
    }

    @XmlTransient
    public Punkt getMinDraw() {
        return minDraw;
    }

    public void setMinDraw(Punkt minDraw) {
        this.minDraw = minDraw;
    }

    @XmlTransient
    public Punkt getMaxDraw() {
        return maxDraw;
    }

    public void setMaxDraw(Punkt maxDraw) {
        this.maxDraw = maxDraw;
    }

    @XmlTransient
    public boolean isPrinting() {
        return printing;
    }

    public void setPrinting(boolean printing) {
        this.printing = printing;
    }

    @XmlTransient
    public Zeichnung getZeichnung() {
        return zeichnung;
    }

    public void setZeichnung(Zeichnung zeichnung) {
        this.zeichnung = zeichnung;
    }

    // Appends the rectangle from pmin to pmax as four edges at z 0: bottom, right, top, left, each
    // starting where the previous one ended. It does not clear caveFrame; the legend methods clear
    // it before they call this.
    public void prepare2DFrame(Punkt pmin, Punkt pmax) {

        caveFrame.add(new Linie(pmin.x, pmin.y, 0.0, pmax.x, pmin.y, 0.0));
        caveFrame.add(new Linie(pmax.x, pmin.y, 0.0, pmax.x, pmax.y, 0.0));
        caveFrame.add(new Linie(pmax.x, pmax.y, 0.0, pmin.x, pmax.y, 0.0));
        caveFrame.add(new Linie(pmin.x, pmax.y, 0.0, pmin.x, pmin.y, 0.0));
    }

    // Appends the twelve edges of the box between pmin and pmax. Four edges go around the face at
    // pmin.x, four around the face at pmax.x, and four run along x, joining matching corners.
    public void prepare3DFrame(Punkt pmin, Punkt pmax) {

        caveFrame.add(new Linie(pmin.x, pmin.y, pmin.z, pmin.x, pmin.y, pmax.z));
        caveFrame.add(new Linie(pmin.x, pmin.y, pmax.z, pmin.x, pmax.y, pmax.z));
        caveFrame.add(new Linie(pmin.x, pmax.y, pmax.z, pmin.x, pmax.y, pmin.z));
        caveFrame.add(new Linie(pmin.x, pmax.y, pmin.z, pmin.x, pmin.y, pmin.z));

        caveFrame.add(new Linie(pmax.x, pmin.y, pmin.z, pmax.x, pmin.y, pmax.z));
        caveFrame.add(new Linie(pmax.x, pmin.y, pmax.z, pmax.x, pmax.y, pmax.z));
        caveFrame.add(new Linie(pmax.x, pmax.y, pmax.z, pmax.x, pmax.y, pmin.z));
        caveFrame.add(new Linie(pmax.x, pmax.y, pmin.z, pmax.x, pmin.y, pmin.z));

        caveFrame.add(new Linie(pmin.x, pmin.y, pmin.z, pmax.x, pmin.y, pmin.z));
        caveFrame.add(new Linie(pmin.x, pmin.y, pmax.z, pmax.x, pmin.y, pmax.z));
        caveFrame.add(new Linie(pmin.x, pmax.y, pmax.z, pmax.x, pmax.y, pmax.z));
        caveFrame.add(new Linie(pmin.x, pmax.y, pmin.z, pmax.x, pmax.y, pmin.z));
    }

    // Adds tick marks at a rounded spacing around the rectangle. Labelled ticks go along the
    // bottom and right edges, unlabelled ones along the top and left edges. Each tick is a
    // zero-length Linie that marks a position, and drawGrid draws the short mark and the text
    // there. The spacing is calcOpt of a tenth of the larger side: sides 370 and 200 give 37 and a
    // spacing of 50.
    public void prepare2DGrid(Punkt pmin, Punkt pmax) {

        double raster = calcOpt(Math.max(pmax.x - pmin.x, pmax.y - pmin.y) / 10);
        // Tick positions are whole multiples of the integer spacing, and the "0" pattern rounds
        // away any floating drift from the repeated additions.
        DecimalFormat df = new DecimalFormat("0");

        // Starts at the first multiple of the spacing at or above pmin.x, less a 0.01 tolerance:
        // pmin.x -37 with spacing 20 gives floor(-0.8505) * 20 = -20. The bound pmax.x + 0.01
        // keeps a tick that falls exactly on the edge despite rounding.
        for (double x = Math.floor((pmin.x + raster - 0.01) / raster) * raster; x <= pmax.x + 0.01; x = x + raster) {
            caveGrid.add(new Linie(x, pmin.y, 0.0, x, pmin.y, 0.0, GridTypes.XTEXT, df.format(x)));
        }
        // Counts down from the largest multiple at or below pmax.y: pmax.y 55 with spacing 20
        // gives ceil(1.7505) * 20 = 40, then 20, 0 and so on down to pmin.y.
        for (double y = Math.ceil((pmax.y - raster + 0.01) / raster) * raster; y >= pmin.y - 0.01; y = y - raster) {
            caveGrid.add(new Linie(pmax.x, y, 0.0, pmax.x, y, 0.0, GridTypes.YTEXT, df.format(y)));
        }
        // The same x positions again, on the top edge and without text, so drawGrid draws a tick
        // there but no label.
        for (double x = Math.floor((pmin.x + raster - 0.01) / raster) * raster; x <= pmax.x + 0.01; x = x + raster) {
            caveGrid.add(new Linie(x, pmax.y, 0.0, x, pmax.y, 0.0, GridTypes.X, ""));
        }
        for (double y = Math.ceil((pmax.y - raster + 0.01) / raster) * raster; y >= pmin.y - 0.01; y = y - raster) {
            caveGrid.add(new Linie(pmin.x, y, 0.0, pmin.x, y, 0.0, GridTypes.Y, ""));
        }
    }

    // Adds labelled height ticks along the vertical edge of the 3D box at pmax.x, pmin.y. They are
    // spaced by calcOpt of a tenth of the z extent and counted down from the top, as in
    // prepare2DGrid.
    public void prepare3DGrid(Punkt pmin, Punkt pmax) {

        double raster = calcOpt((pmax.z - pmin.z) / 10);
        DecimalFormat df = new DecimalFormat("0");

        for (double z = Math.ceil((pmax.z - raster + 0.01) / raster) * raster; z >= pmin.z - 0.01; z = z - raster) {
            caveGrid.add(new Linie(pmax.x, pmin.y, z, pmax.x, pmin.y, z, GridTypes.ZTEXT, df.format(z)));
        }
    }

    // Appends a north arrow at the origin of the first cave, sized by size and pointing toward +y.
    // It has a cross bar of length size, a shaft from -0.5 to 0.42 size and a triangular head
    // reaching 0.65 size. Above it, three strokes between 0.69 and 0.81 size form the letter N. It
    // reads caveList.get(0), so the list must not be empty.
    public void prepareNordpfeil(ObservableList<Huf6hle> caveList, double size) {

        Punkt p = caveList.get(0).getKoor();
        caveFrame.add(new Linie(p.x - 0.5 * size, p.y, p.z, p.x + 0.5 * size, p.y, p.z));
        caveFrame.add(new Linie(p.x, p.y - 0.5 * size, p.z, p.x, p.y + 0.42 * size, p.z));
        caveFrame.add(new Linie(p.x - 0.08 * size, p.y + 0.42 * size, p.z, p.x + 0.08 * size, p.y + 0.42 * size, p.z));
        caveFrame.add(new Linie(p.x + 0.08 * size, p.y + 0.42 * size, p.z, p.x, p.y + 0.65 * size, p.z));
        caveFrame.add(new Linie(p.x, p.y + 0.65 * size, p.z, p.x - 0.08 * size, p.y + 0.42 * size, p.z));
        caveFrame.add(new Linie(p.x - 0.05 * size, p.y + 0.69 * size, p.z, p.x - 0.05 * size, p.y + 0.81 * size, p.z));
        caveFrame.add(new Linie(p.x - 0.05 * size, p.y + 0.81 * size, p.z, p.x + 0.05 * size, p.y + 0.69 * size, p.z));
        caveFrame.add(new Linie(p.x + 0.05 * size, p.y + 0.69 * size, p.z, p.x + 0.05 * size, p.y + 0.81 * size, p.z));
    }

    // Clears only the offsets, so the next calcTeilblätter treats the grid as unplaced and centres
    // it again. Sheet selections are kept.
    public void resetTeilblätter() {

        offsetX = 0.0;
        offsetY = 0.0;
    }

    public void setDrawMinMax(Punkt minDraw, Punkt maxDraw) {

        setMinDraw(minDraw);
        setMaxDraw(maxDraw);
    }
    
    // Writes the bounds of the current view into the caller's two points, which serve as output
    // parameters. LÄNGSSCHNITT gets l and z, PROFIL gets p and z, and every other type, null
    // included, gets x and y. Only x and y of the points change.
    public void calcÜbersicht(Punkt pmin, Punkt pmax) {
        
        if (displayType == DisplayTypes.LÄNGSSCHNITT) {

            pmin.x = minl;
            pmax.x = maxl;
            pmin.y = minz;
            pmax.y = maxz;
            
        } else if (displayType == DisplayTypes.PROFIL) {

            pmin.x = minp;
            pmax.x = maxp;
            pmin.y = minz;
            pmax.y = maxz;
            
        } else {

            pmin.x = minx;
            pmax.x = maxx;
            pmin.y = miny;
            pmax.y = maxy;
        }
    }

    // Derives the sheet size and the grid lines that enclose pmin to pmax. The sheet size is the
    // page size less the margin, divided by 100 and multiplied by the scale number: page 297,
    // margin 17 and scale 500 give 2.8 * 500 = 1400. When the offset is 0, 0 the grid is first
    // centred on the drawing. When either page dimension is zero every sheet value becomes zero,
    // which turns off prepareTeilblätter and the selection loops.
    public void calcTeilblätter(Punkt pmin, Punkt pmax) {

        if (pageWidth != 0.0 && pageHeight != 0.0) {

            teilblattX = ((pageWidth  - marginX) / 100.0) * getMaßstabDouble();
            teilblattY = ((pageHeight - marginY) / 100.0) * getMaßstabDouble();
            
            // Places the grid once. If the whole part of extent / sheet size is even, a grid line
            // is put half a sheet beside the centre, so one sheet sits centred. If it is odd, a
            // grid line goes through the centre. Example: extent 3000, from -1500 to 1500, with
            // sheet 1400 gives 2.14, and 2.14 % 2 = 0.14, so offsetX = 700 and the sheets span
            // -2100 to 2100.
            if (offsetX == 0.0 && offsetY == 0.0) {
            
                if ((pmax.x - pmin.x) / teilblattX % 2 < 1.0) {
                    offsetX = (pmin.x + pmax.x + teilblattX) / 2.0;
                } else {
                    offsetX = (pmin.x + pmax.x) / 2.0;
                }

                if ((pmax.y - pmin.y) / teilblattY % 2 < 1.0) {
                    offsetY = (pmin.y + pmax.y + teilblattY) / 2.0;
                } else {
                    offsetY = (pmin.y + pmax.y) / 2.0;
                }
            }
            
            // Grid lines lie at offset % sheet plus whole multiples of the sheet size. MinX is the
            // last such line at or below pmin.x and MaxX the first at or above pmax.x, each with a
            // 0.01 tolerance. With the example above, (-1500 - 1400 - 700 + 0.01) / 1400 = -2.57
            // rounds up to -2, giving -2800 + 700 = -2100. Java's % keeps the sign of the offset,
            // but the result still lands on the same lines.
            teilblattMinX = (Math.ceil((pmin.x - teilblattX - offsetX % teilblattX + 0.01) / teilblattX) * teilblattX) + offsetX % teilblattX;
            teilblattMaxX = (Math.floor((pmax.x + teilblattX - offsetX % teilblattX - 0.01) / teilblattX) * teilblattX) + offsetX % teilblattX;
            teilblattMinY = (Math.ceil((pmin.y - teilblattY - offsetY % teilblattY + 0.01) / teilblattY) * teilblattY) + offsetY % teilblattY;
            teilblattMaxY = (Math.floor((pmax.y + teilblattY - offsetY % teilblattY - 0.01) / teilblattY) * teilblattY) + offsetY % teilblattY;
        } else {

            teilblattX = 0.0;
            teilblattY = 0.0;
            teilblattMinX = 0.0;
            teilblattMaxX = 0.0;
            teilblattMinY = 0.0;
            teilblattMaxY = 0.0;
        }
    }

    public void prepareTeilblätter() {

        // Draws the sheet grid and marks the selected sheets. If there are more than 50 sheets
        // along either axis, nothing is drawn at all, so a very small sheet size cannot add
        // thousands of lines.
        if (teilblattX != 0.0 && teilblattY != 0.0) {
            
            if ((teilblattMaxX - teilblattMinX) / teilblattX > 50.0) {
                return;
            }
            
            if ((teilblattMaxY - teilblattMinY) / teilblattY > 50.0) {
                return;
            }
            
            // Vertical lines run from MinX through MaxX inclusive. The bound MaxX + sheet - 0.01
            // lets the last line through even when repeated additions leave x slightly above MaxX,
            // and stops before one more line is added.
            for (double x = teilblattMinX; x <= teilblattMaxX + teilblattX - 0.01; x = x + teilblattX) {
                caveGrid.add(new Linie(x,
                                       teilblattMinY,
                                       0.0,
                                       x,
                                       teilblattMaxY,
                                       0.0,
                                       GridTypes.TEILBLATT,
                                       ""));
            }

            // Horizontal lines, built the same way from MinY through MaxY.
            for (double y = teilblattMinY; y <= teilblattMaxY + teilblattY - 0.01; y = y + teilblattY) {
                caveGrid.add(new Linie(teilblattMinX,
                                       y,
                                       0.0,
                                       teilblattMaxX,
                                       y,
                                       0.0,
                                       GridTypes.TEILBLATT,
                                       ""));
            }
            
            // Visits each cell by its lower-left corner; the outer MaxX and MaxY lines are not
            // used as corners. A cell with any selected point inside gets one AUSWAHL line from
            // its upper-left to its lower-right corner, and drawGrid fills the rectangle spanned
            // by those two corners. The break stops duplicate points in one cell from adding a
            // second marker.
            for (double x = teilblattMinX; x <= teilblattMaxX - 0.01; x = x + teilblattX) {
                for (double y = teilblattMinY; y <= teilblattMaxY - 0.01; y = y + teilblattY) {
                    for (Punkt p : teilblattAuswahl) {
                        if (p.x >= x && p.x < x + teilblattX && p.y >= y && p.y < y + teilblattY) {
                            caveGrid.add(new Linie(x,
                                                   y + teilblattY,
                                                   0.0,
                                                   x + teilblattX,
                                                   y,
                                                   0.0,
                                                   GridTypes.AUSWAHL,
                                                   ""));
                            break;
                        }
                    }
                }
            }
        }
    }

    // Toggles the sheet under pAuswahl. Every selected point in that cell is removed, and only if
    // none was removed is pAuswahl added as the new marker. Removals are collected first and
    // applied after the loops, so teilblattAuswahl is not changed while it is iterated. A point
    // outside every cell finds nothing to remove and is therefore added.
    public void selectTeilblatt(Punkt pAuswahl) {

        ObservableList<Punkt> toRemove = FXCollections.observableArrayList();
        
        for (double x = teilblattMinX; x <= teilblattMaxX - 0.01; x = x + teilblattX) {
            for (double y = teilblattMinY; y <= teilblattMaxY - 0.01; y = y + teilblattY) {
                if (pAuswahl.x >= x && pAuswahl.x < x + teilblattX && pAuswahl.y >= y && pAuswahl.y < y + teilblattY) {
                    for (Punkt p : teilblattAuswahl) {
                        if (p.x >= x && p.x < x + teilblattX && p.y >= y && p.y < y + teilblattY) {
                            toRemove.add(p);
                        }
                    }
                    // Cells are half-open, so once the cell in this column is found no other row
                    // can match. The break ends only the row loop; the column loop runs on without
                    // further matches.
                    break;
                }
            }
        }
        teilblattAuswahl.removeAll(toRemove);
        
        if (toRemove.size() == 0) {

            teilblattAuswahl.add(pAuswahl);
        }
    }

    public void deleteAllTeilblätter() {

        teilblattAuswahl.clear();
    }

    // Replaces the selection with the centre point of every cell, visiting the cells exactly as
    // prepareTeilblätter does, so that every cell then counts as selected. With sheets off, all
    // bounds are zero, the loop condition fails at once and the selection ends up empty.
    public void selectAllTeilblätter() {

        teilblattAuswahl.clear();
        
        for (double x = teilblattMinX; x <= teilblattMaxX - 0.01; x = x + teilblattX) {
            for (double y = teilblattMinY; y <= teilblattMaxY - 0.01; y = y + teilblattY) {
                teilblattAuswahl.add(new Punkt(x + teilblattX / 2.0, y + teilblattY / 2.0, 0.0));
            }
        }
    }
    
    // Builds the title text from the enabled parts: cave title, file name and first sheet name.
    // They are joined with ", " and empty parts are skipped. The text is added as a zero-length
    // TITEL entry at the horizontal middle of the top edge, and drawGrid writes it 12 * scale
    // above that point. Example: title "A", no file and sheet "B" give "A, B". The cave title
    // comes from caveList.get(0), so the list must not be empty when that part is enabled.
    public void prepareTitel(ObservableList<Sheet> caveSheet, ObservableList<Huf6hle> caveList, String filename, Ribbon ribbon, Punkt pmin, Punkt pmax) {
        
        String titel = "";
        String sheet = "";
        String file = "";
        
        if (ribbon.isLayoutTitel()) {
            
            titel = caveList.get(0).getTitel();
        }
        
        if (ribbon.isLayoutTitelFile()) {
            
            // String.replace removes every ".xml" in the name, not only a trailing one.
            file = filename.replace(".xml", "");
        }

        if (ribbon.isLayoutTitelSheet() && caveSheet.size() > 0) {
            
            sheet = caveSheet.get(0).getBezeichnung();
        }

        if (!titel.isEmpty() && !file.isEmpty()) {
            titel = titel + ", ";
        }

        titel = titel + file;

        if (!titel.isEmpty() && !sheet.isEmpty()) {
            titel = titel + ", ";
        }

        titel = titel + sheet;

        caveGrid.add(new Linie((pmin.x + pmax.x) / 2.0,
                               pmax.y,
                               0.0,
                               (pmin.x + pmax.x) / 2.0,
                               pmax.y,
                               0.0,
                               GridTypes.TITEL,
                               titel));
    }

    // Rebuilds caveFrame and caveGrid for a 2D view; both lists are cleared first so repeated
    // calls do not stack lines. The sheet grid is added before the early return for the
    // drawing-only layout, so that mode shows only sheets. After that, title, frame and grid are
    // built from the bounds that match the display type. RASTER implies the frame too, and only
    // the last branch, used for every type but LÄNGSSCHNITT and PROFIL, gets a north arrow.
    public void prepare2DLegende(ObservableList<Sheet> caveSheet, ObservableList<Huf6hle> caveList, String filename, Ribbon ribbon) {

        caveFrame.clear();
        caveGrid.clear();
        
        if (ribbon.isLayoutTeilblätter()) {
            
            prepareTeilblätter();
        }
        
        if (ribbon.isLayoutZeichnung()) {
            
            return;
        }

        if (getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
        
            if (ribbon.isLayoutTitel() || ribbon.isLayoutTitelSheet() || ribbon.isLayoutTitelFile()) {

                prepareTitel(caveSheet,
                             caveList,
                             filename,
                             ribbon,
                             getPunktMinL(),
                             getPunktMaxL());
            }

            if (ribbon.getLayoutFrame() == LayoutFrame.RAHMEN || ribbon.getLayoutFrame() == LayoutFrame.RASTER) {

                prepare2DFrame(getPunktMinL(), getPunktMaxL());
            }

            if (ribbon.getLayoutFrame() == LayoutFrame.RASTER) {

                prepare2DGrid(getPunktMinL(), getPunktMaxL());
            }
            
        } else if (getDisplayType() == DisplayTypes.PROFIL) {
            
            if (ribbon.isLayoutTitel() || ribbon.isLayoutTitelSheet() || ribbon.isLayoutTitelFile()) {

                prepareTitel(caveSheet,
                             caveList,
                             filename,
                             ribbon,
                             getPunktMinP(),
                             getPunktMaxP());
            }

            if (ribbon.getLayoutFrame() == LayoutFrame.RAHMEN || ribbon.getLayoutFrame() == LayoutFrame.RASTER) {

                prepare2DFrame(getPunktMinP(), getPunktMaxP());
            }

            if (ribbon.getLayoutFrame() == LayoutFrame.RASTER) {

                prepare2DGrid(getPunktMinP(), getPunktMaxP());
            }
            
        } else {

            if (ribbon.isLayoutTitel() || ribbon.isLayoutTitelSheet() || ribbon.isLayoutTitelFile()) {

                prepareTitel(caveSheet,
                             caveList,
                             filename,
                             ribbon,
                             getPunktMin(),
                             getPunktMax());
            }

            if (ribbon.getLayoutFrame() == LayoutFrame.RAHMEN || ribbon.getLayoutFrame() == LayoutFrame.RASTER) {

                prepare2DFrame(getPunktMin(), getPunktMax());
            }

            if (ribbon.getLayoutFrame() == LayoutFrame.RASTER) {

                prepare2DGrid(getPunktMin(), getPunktMax());
            }

            // The arrow size is a twentieth of the larger horizontal extent, with a floor of 1 /
            // 20: extents 400 and 150 give 20, and an empty box gives 0.05.
            double size = Math.max(1.0, Math.max(getMaxx() - getMinx(), getMaxy() - getMiny())) / 20.0;
            
            if (ribbon.isLayoutNordpfeil()) {
                
                prepareNordpfeil(caveList, size);
            }
        }
    }

    // Same legend for a single sheet. Title, frame and grid use the given sheet bounds instead of
    // the cave bounds, no sheet grid is drawn, and the north arrow is added only for GRUNDRISS.
    public void prepareTeilblattLegende(ObservableList<Sheet> caveSheet, ObservableList<Huf6hle> caveList, String filename, Ribbon ribbon, Punkt pmin, Punkt pmax) {

        caveFrame.clear();
        caveGrid.clear();
        
        if (ribbon.isLayoutZeichnung()) {
            
            return;
        }

        if (ribbon.isLayoutTitel() || ribbon.isLayoutTitelSheet() || ribbon.isLayoutTitelFile()) {
            
            prepareTitel(caveSheet,
                         caveList,
                         filename,
                         ribbon,
                         pmin,
                         pmax);
        }

        if (ribbon.getLayoutFrame() == LayoutFrame.RAHMEN || ribbon.getLayoutFrame() == LayoutFrame.RASTER) {
            
            prepare2DFrame(pmin, pmax);
        }

        if (ribbon.getLayoutFrame() == LayoutFrame.RASTER) {
            
            prepare2DGrid(pmin, pmax);
        }

        if (getDisplayType() == DisplayTypes.GRUNDRISS) {
        
            double size = Math.max(1.0, Math.max(pmax.x - pmin.x, pmax.y - pmin.y)) / 20.0;

            if (ribbon.isLayoutNordpfeil()) {

                prepareNordpfeil(caveList, size);
            }
        }
    }

    // Legend for 3D views; the box frame uses the full x, y, z bounds. Height ticks and the north
    // arrow are added only when the ribbon's display type, not this view's displayType, is
    // ANIMATION.
    public void prepare3DLegende(ObservableList<Huf6hle> caveList, Ribbon ribbon) {

        caveFrame.clear();
        caveGrid.clear();
        
        if (ribbon.getLayoutFrame() == LayoutFrame.RAHMEN || ribbon.getLayoutFrame() == LayoutFrame.RASTER) {

            prepare3DFrame(getPunktMin(), getPunktMax());
        }

        if (ribbon.getDisplayType() == DisplayTypes.ANIMATION) {

            if (ribbon.getLayoutFrame() == LayoutFrame.RASTER) {

                prepare3DGrid(getPunktMin(), getPunktMax());
            }

            double size = Math.max(1.0, Math.max(getMaxx() - getMinx(), getMaxy() - getMiny())) / 20.0;
            
            if (ribbon.isLayoutNordpfeil()) {

                prepareNordpfeil(caveList, size);
            }
        }
    }

    // Builds caveProfile from survey lines that carry a profile offset. A line qualifies when both
    // getProfilX and getProfilY are non-zero and its profile code fits the view: 1 for
    // LÄNGSSCHNITT, 2 for PROFIL, any other code for GRUNDRISS. Other display types get no
    // profiles. Each qualifying line yields a shifted copy with cross lines, followed by the
    // rotated helper lines of that station. The list is cleared first, even when profiles are
    // switched off.
    public void prepareProfile(ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, DataModel datamodel, DisplayTypes displayType, Ribbon ribbon, Farben farben) {

        caveProfile.clear();
        
        if (!ribbon.isLayoutProfile()) {
            
            return;
        }
        
        for (Linie linie : caveData) {

            if (linie.getProfilX() != 0.0 && linie.getProfilY() != 0.0 && (displayType == DisplayTypes.LÄNGSSCHNITT && linie.getProfil() == 1 || displayType == DisplayTypes.PROFIL && linie.getProfil() == 2 || displayType == DisplayTypes.GRUNDRISS && linie.getProfil() != 1 && linie.getProfil() != 2)) {
            
                // The copy's reference point is the original end point and its end point is the
                // shifted one, so the copy itself is a leader from the station to the placed
                // profile. x, l and p move by profilX; y and z move by profilY.
                Linie profile = linie.clone();

                profile.setRefX(linie.getX());
                profile.setRefY(linie.getY());
                profile.setRefZ(linie.getZ());
                profile.setRefL(linie.getL());
                profile.setRefP(linie.getP());
                profile.setX(linie.getX() + linie.getProfilX());
                profile.setY(linie.getY() + linie.getProfilY());
                profile.setZ(linie.getZ() + linie.getProfilY());
                profile.setL(linie.getL() + linie.getProfilX());
                profile.setP(linie.getP() + linie.getProfilX());
                profile.setRefGang(linie.getGang());
                profile.setRefPunkt(linie.getPunkt());
                profile.setGridType(GridTypes.PROFIL);
                // The copy's cross lines are reset here and rebuilt below at the shifted point, so
                // none taken over by clone remain.
                profile.setQuerLinks(null);
                profile.setQuerRechts(null);
                profile.setQuerOben(null);
                profile.setQuerUnten(null);

                // Each of the four cross lines is added only for a non-zero dimension. Left and
                // right run horizontally from the shifted point, in x, l and p together. Up and
                // down run vertically, in y and z together, because profilY moves both of those
                // equally.
                if (linie.getLinks() != 0.0) {

                    Linie quer = new Linie(linie.getX() + linie.getProfilX(),
                                           linie.getY() + linie.getProfilY(),
                                           linie.getZ() + linie.getProfilY(),
                                           linie.getL() + linie.getProfilX(),
                                           linie.getP() + linie.getProfilX(),
                                           linie.getX() + linie.getProfilX() - linie.getLinks(),
                                           linie.getY() + linie.getProfilY(),
                                           linie.getZ() + linie.getProfilY(),
                                           linie.getL() + linie.getProfilX() - linie.getLinks(),
                                           linie.getP() + linie.getProfilX() - linie.getLinks());
                    quer.setCave(linie.getCave());
                    quer.setRefGang(linie.getGang());
                    quer.setRefPunkt(linie.getPunkt());

                    profile.setQuerLinks(quer);
                }

                if (linie.getRechts() != 0.0) {

                    Linie quer = new Linie(linie.getX() + linie.getProfilX(),
                                           linie.getY() + linie.getProfilY(),
                                           linie.getZ() + linie.getProfilY(),
                                           linie.getL() + linie.getProfilX(),
                                           linie.getP() + linie.getProfilX(),
                                           linie.getX() + linie.getProfilX() + linie.getRechts(),
                                           linie.getY() + linie.getProfilY(),
                                           linie.getZ() + linie.getProfilY(),
                                           linie.getL() + linie.getProfilX() + linie.getRechts(),
                                           linie.getP() + linie.getProfilX() + linie.getRechts());
                    quer.setCave(linie.getCave());
                    quer.setRefGang(linie.getGang());
                    quer.setRefPunkt(linie.getPunkt());

                    profile.setQuerRechts(quer);
                }

                if (linie.getOben() != 0.0) {

                    Linie quer = new Linie(linie.getX() + linie.getProfilX(),
                                           linie.getY() + linie.getProfilY(),
                                           linie.getZ() + linie.getProfilY(),
                                           linie.getL() + linie.getProfilX(),
                                           linie.getP() + linie.getProfilX(),
                                           linie.getX() + linie.getProfilX(),
                                           linie.getY() + linie.getProfilY() + linie.getOben(),
                                           linie.getZ() + linie.getProfilY() + linie.getOben(),
                                           linie.getL() + linie.getProfilX(),
                                           linie.getP() + linie.getProfilX());
                    quer.setCave(linie.getCave());
                    quer.setRefGang(linie.getGang());
                    quer.setRefPunkt(linie.getPunkt());

                    profile.setQuerOben(quer);
                }

                if (linie.getUnten() != 0.0) {

                    Linie quer = new Linie(linie.getX() + linie.getProfilX(),
                                           linie.getY() + linie.getProfilY(),
                                           linie.getZ() + linie.getProfilY(),
                                           linie.getL() + linie.getProfilX(),
                                           linie.getP() + linie.getProfilX(),
                                           linie.getX() + linie.getProfilX(),
                                           linie.getY() + linie.getProfilY() - linie.getUnten(),
                                           linie.getZ() + linie.getProfilY() - linie.getUnten(),
                                           linie.getL() + linie.getProfilX(),
                                           linie.getP() + linie.getProfilX());
                    quer.setCave(linie.getCave());
                    quer.setRefGang(linie.getGang());
                    quer.setRefPunkt(linie.getPunkt());

                    profile.setQuerUnten(quer);
                }

                caveProfile.add(profile);
                
                // Asks datamodel to filter its calculated lines to this line's gang and punkt; the
                // loop below reads that filtered list.
                datamodel.setFilteredCalcLine(linie.getGang(), linie.getPunkt());
                
                // tmatrix combines a matrix built from the sine and cosine of getQuerNeigung with
                // one built from getQuerAzimut. It is then applied to each helper line's offset
                // vector.
                Matrix tmatrix = new Matrix();
                Matrix matrix = new Matrix();
                
                tmatrix.Clear();
                matrix.Clear();

                matrix.m[1][1] = -Math.sin(linie.getQuerNeigung());
                matrix.m[1][2] = Math.cos(linie.getQuerNeigung());
                matrix.m[2][1] = Math.cos(linie.getQuerNeigung());
                matrix.m[2][2] = Math.sin(linie.getQuerNeigung());
                tmatrix.Mult(matrix);

                matrix.Clear();
                matrix.m[1][1] = Math.cos(linie.getQuerAzimut());
                matrix.m[1][0] = -Math.sin(linie.getQuerAzimut());
                matrix.m[0][1] = Math.sin(linie.getQuerAzimut());
                matrix.m[0][0] = Math.cos(linie.getQuerAzimut());
                tmatrix.Mult(matrix);

                // Each helper line is re-anchored at its reference point plus the profile offset,
                // and it ends at the rotated offset vector. Rotated x feeds x, l and p, and
                // rotated y feeds both y and z, so the cross section lies flat in the drawing
                // plane next to the station.
                for (Linie hilf : datamodel.getFilteredCalcData()) {

                    Linie hilfslinie = hilf.clone();

                    Punkt u = new Punkt(hilf.getDx(), hilf.getDy(), hilf.getDz());
                    Punkt v = tmatrix.MultPunkt(u);
                    hilfslinie.setRefX(hilf.getRefX() + linie.getProfilX());
                    hilfslinie.setRefY(hilf.getRefY() + linie.getProfilY());
                    hilfslinie.setRefZ(hilf.getRefZ() + linie.getProfilY());
                    hilfslinie.setRefL(hilf.getRefL() + linie.getProfilX());
                    hilfslinie.setRefP(hilf.getRefP() + linie.getProfilX());
                    hilfslinie.setX(hilf.getRefX() + linie.getProfilX() + v.x);
                    hilfslinie.setY(hilf.getRefY() + linie.getProfilY() + v.y);
                    hilfslinie.setZ(hilf.getRefZ() + linie.getProfilY() + v.y);
                    hilfslinie.setL(hilf.getRefL() + linie.getProfilX() + v.x);
                    hilfslinie.setP(hilf.getRefP() + linie.getProfilX() + v.x);
                    caveProfile.add(hilfslinie);
                }
            }
        }
    }

    public ObservableList<Linie> getCaveFrame() {
        return caveFrame;
    }

    public ObservableList<Linie> getCaveGrid() {
        return caveGrid;
    }

    public ObservableList<Linie> getCaveProfile() {
        return caveProfile;
    }

    // Recomputes bounds, centre, diameter, statistics and convex hull from all caves. Only caves
    // reporting lines contribute. Their own min and max are relative to the cave origin, so the
    // origin (getX, getY, getZ, getLg, getPg) is added. An empty list zeroes bounds and statistics
    // but leaves centre and diameter as they were; a list without lines is zeroed and then widened
    // like a single point. The hull is cleared in both cases.
    public void calcAnsicht(ObservableList<Huf6hle> caveList) {

        boolean found = false;
        
        hülle.clear();

        if (caveList.size() != 0) {
            
            // Start values that any real coordinate replaces at the first comparison. The dates
            // start at the opposite extremes for the same reason.
            setMinx(Double.MAX_VALUE);
            setMiny(Double.MAX_VALUE);
            setMinz(Double.MAX_VALUE);
            setMinl(Double.MAX_VALUE);
            setMinp(Double.MAX_VALUE);
            setMaxx(-Double.MAX_VALUE);
            setMaxy(-Double.MAX_VALUE);
            setMaxz(-Double.MAX_VALUE);
            setMaxl(-Double.MAX_VALUE);
            setMaxp(-Double.MAX_VALUE);
            setMinDatum(LocalDate.MAX);
            setMaxDatum(LocalDate.MIN);
            setMaxAusgleich(0.0);
            setGesamtlänge(0.0);
            setHorizontallänge(0.0);
            setMesslinien(0);
            setHilfslinien(0);

            for (Huf6hle höhle : caveList) {

                if (höhle.isLineFound()) {

                    found = true;
                    setMinx(Math.min(getMinx(), höhle.getX() + höhle.getMinx()));
                    setMiny(Math.min(getMiny(), höhle.getY() + höhle.getMiny()));
                    setMinz(Math.min(getMinz(), höhle.getZ() + höhle.getMinz()));
                    setMinl(Math.min(getMinl(), höhle.getLg() + höhle.getMinl()));
                    setMinp(Math.min(getMinp(), höhle.getPg() + höhle.getMinp()));
                    setMaxx(Math.max(getMaxx(), höhle.getX() + höhle.getMaxx()));
                    setMaxy(Math.max(getMaxy(), höhle.getY() + höhle.getMaxy()));
                    setMaxz(Math.max(getMaxz(), höhle.getZ() + höhle.getMaxz()));
                    setMaxl(Math.max(getMaxl(), höhle.getLg() + höhle.getMaxl()));
                    setMaxp(Math.max(getMaxp(), höhle.getPg() + höhle.getMaxp()));
                    // A date is compared only when the cave has one, so caves without dates leave
                    // the range unchanged.
                    if (höhle.getMaxDatum() != null && getMaxDatum().compareTo(höhle.getMaxDatum()) < 0) {
                        setMaxDatum(höhle.getMaxDatum());
                    }
                    if (höhle.getMinDatum() != null && getMinDatum().compareTo(höhle.getMinDatum()) > 0) {
                        setMinDatum(höhle.getMinDatum());
                    }
                    // The adjustment value takes the maximum over the caves, while lengths and
                    // line counts are summed.
                    setMaxAusgleich(Math.max(getMaxAusgleich(), höhle.getMaxAusgleich()));
                    setGesamtlänge(getGesamtlänge() + höhle.getGesamtlänge());
                    setHorizontallänge(getHorizontallänge() + höhle.getHorizontallänge());
                    setMesslinien(getMesslinien() + höhle.getMesslinien());
                    setHilfslinien(getHilfslinien() + höhle.getHilfslinien());
                    
                    // Each cave's hull points are shifted by the cave origin in x and y and
                    // collected; the combined hull is calculated after the loop.
                    ArrayList<Point> result = höhle.getHülle().getConvexHull();

                    for (int i=0;i<result.size();i++){
                        hülle.add(result.get(i).x + höhle.getX(), result.get(i).y + höhle.getY());
                    }
                }
            }
            
            // No cave had lines, so everything goes back to zero, and the check below then widens
            // the box around the origin.
            if (!found) {

                setMinx(0.0);
                setMiny(0.0);
                setMinz(0.0);
                setMinl(0.0);
                setMinp(0.0);
                setMaxx(0.0);
                setMaxy(0.0);
                setMaxz(0.0);
                setMaxl(0.0);
                setMaxp(0.0);
                setMinDatum(null);
                setMaxDatum(null);
                setMaxAusgleich(0.0);
                setGesamtlänge(0.0);
                setHorizontallänge(0.0);
                setMesslinien(0);
                setHilfslinien(0);
            }

            // A box that is a single point on all five axes, such as one station or no lines at
            // all, is widened by 10 on every side; 0 to 0 becomes -10 to 10. That leaves the
            // diameter and every extent non-zero for the layout code.
            if (getMinx() == getMaxx() && getMiny() == getMaxy() && getMinz() == getMaxz() && getMinl() == getMaxl() && getMinp() == getMaxp()) {

                setMinx(getMinx() - 10);
                setMiny(getMiny() - 10);
                setMinz(getMinz() - 10);
                setMinl(getMinl() - 10);
                setMinp(getMinp() - 10);
                setMaxx(getMaxx() + 10);
                setMaxy(getMaxy() + 10);
                setMaxz(getMaxz() + 10);
                setMaxl(getMaxl() + 10);
                setMaxp(getMaxp() + 10);
            }

            setZentrumx((getMinx() + getMaxx()) / 2);
            setZentrumy((getMiny() + getMaxy()) / 2);
            setZentrumz((getMinz() + getMaxz()) / 2);
            setZentruml((getMinl() + getMaxl()) / 2);
            setZentrump((getMinp() + getMaxp()) / 2);

            // Length of the box diagonal: extents 30, 40 and 0 give 50. After widening a single
            // point it is sqrt(1200), about 34.6.
            setDiameter(Math.sqrt((getMaxx() - getMinx()) * (getMaxx() - getMinx()) + 
                                       (getMaxy() - getMiny()) * (getMaxy() - getMiny()) + 
                                       (getMaxz() - getMinz()) * (getMaxz() - getMinz())));
            
            // Complete calculation of the convex hull
            hülle.calcConvexHull();
            
        } else {

            setMinx(0.0);
            setMiny(0.0);
            setMinz(0.0);
            setMinl(0.0);
            setMinp(0.0);
            setMaxx(0.0);
            setMaxy(0.0);
            setMaxz(0.0);
            setMaxl(0.0);
            setMaxp(0.0);
            setMaxAusgleich(0.0);
            setMinDatum(null);
            setMaxDatum(null);
            setGesamtlänge(0.0);
            setHorizontallänge(0.0);
            setMesslinien(0);
            setHilfslinien(0);
        }
    }

    // Sets the colour, colour index and label text of each data line from the ribbon settings. The
    // colour follows the chosen scheme, and then pure black and pure white are swapped where they
    // would vanish against the background. Text is built only for survey lines, those with a
    // non-empty punkt; helper lines get an empty text.
    public void calcLayout(ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, DisplayTypes displayType, Ribbon ribbon, Farben farben) {
        
        Huf6hle höhle_alt = null;
        Color farbe = Color.BLACK;
        long farbIndex = 0;
        
        for (Linie linie : caveData) {
        
            // LINIEN uses each line's own colour entry. VERMESSER, EBENE and HÖHLE pick by
            // getVermesser, getEbene or getCave_id. RICHTUNG splits by the sign of getRichtung,
            // and any other scheme gives helper and survey lines their fixed colours.
            switch (ribbon.getLayoutLineColors()) {
                case LINIEN:
                    
                    farbe = farben.getFarbe(linie.getFarbe());
                    farbIndex = farben.getFarbIndex(linie.getFarbe());
                    break;
                case TIEFE:
                case DATUM:
                case RING:

                    // calcColor sets the line's colour index as a side effect, and getPrismaIndex
                    // then maps that fresh index to the value stored below.
                    farbe = calcColor(linie, displayType, ribbon.getLayoutLineColors(), farben);
                    farbIndex = farben.getPrismaIndex(linie.getColorIndex());
                    break;
                case VERMESSER:
                    
                    farbe = farben.getFarbe_1(linie.getVermesser());
                    farbIndex = farben.getFarbIndex_1(linie.getVermesser());
                    break;
                case EBENE:
                    
                    farbe = farben.getFarbe_1(linie.getEbene());
                    farbIndex = farben.getFarbIndex_1(linie.getEbene());
                    break;
                case HÖHLE:
                    
                    farbe = farben.getFarbe_1(linie.getCave_id());
                    farbIndex = farben.getFarbIndex_1(linie.getCave_id());
                    break;
                case RICHTUNG:

                    // Helper lines, those with an empty punkt, get the helper colour before the
                    // direction test. A negative getRichtung takes the left colour; zero or
                    // positive takes the right one.
                    if (linie.getPunkt().isEmpty()) {
                    
                        farbe = farben.getHilfslinienFarbe();
                        farbIndex = farben.getHilfslinienFarbIndex();
                    } else if (linie.getRichtung() < 0.0) {
                    
                        farbe = farben.getLinksFarbe();
                        farbIndex = farben.getLinksFarbIndex();
                    } else {
                    
                        farbe = farben.getRechtsFarbe();
                        farbIndex = farben.getRechtsFarbIndex();
                    }
                    break;
                default:
                    
                    if (linie.getPunkt().isEmpty()) {
                    
                        farbe = farben.getHilfslinienFarbe();
                        farbIndex = farben.getHilfslinienFarbIndex();
                    } else {

                        farbe = farben.getLinienFarbe();
                        farbIndex = farben.getLinienFarbIndex();
                    }
                    break;
            }
                
            // Black becomes white on a black screen background and in the VOLUMEN view, but not
            // while printing. White becomes black when printing or on a white background. equals
            // compares colour values, so only exact black or white is swapped.
            if (farbe.equals(Color.BLACK) && !printing && (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ || ribbon.getDisplayType() == DisplayTypes.VOLUMEN)) {

                farbe = Color.WHITE;
                farbIndex = farben.getFarbIndexWeiss();
            
            } else if (farbe.equals(Color.WHITE) && (printing || ribbon.getLayoutBackground() == LayoutBackground.WEISS)) {
                
                farbe = Color.BLACK;
                farbIndex = farben.getFarbIndexSchwarz();
            }

            linie.setColor(farbe);
            linie.setColorIndex(farbIndex);

            String text = "";
            String textAdd = "";
            
            // Parts are appended in a fixed order: getNummer, getBezeichnung, depth, getInfo,
            // getMaterial, getMaßnahmen. Each is preceded by ", " only when the text already has
            // content and the new part is not empty. OPENTOPO gets none of these parts.
            if (!linie.getPunkt().isEmpty()) {
                
                if (displayType != DisplayTypes.OPENTOPO) {
                
                    if (ribbon.isLayoutTextLinie()) {

                        textAdd = linie.getNummer();
                        if (!text.isEmpty() && !textAdd.isEmpty()) {
                            text = text + ", ";
                        }
                        text = text + textAdd;
                    }
                    if (ribbon.isLayoutTextBezeichnung()) {

                        textAdd = linie.getBezeichnung();
                        if (!text.isEmpty() && !textAdd.isEmpty()) {
                            text = text + ", ";
                        }
                        text = text + textAdd;
                    }
                    if (ribbon.isLayoutTextTiefe()) {

                        // Depth is the cave altitude plus the line's z for SEEHÖHE, otherwise z
                        // alone. It is formatted with two decimals in the default locale, so z
                        // -12.5 gives "-12.50 m", or the same with a decimal comma.
                        if (ribbon.getHöhenBezug() == Huf6henBezug.SEEHÖHE) {
                            textAdd = String.format("%.2f m", (linie.getCave().getAlt() + linie.getZ()));
                        } else {
                            textAdd = String.format("%.2f m", linie.getZ());
                        }

                        if (!text.isEmpty() && !textAdd.isEmpty()) {
                            text = text + ", ";
                        }
                        text = text + textAdd;
                    }
                    if (ribbon.isLayoutTextInfo()) {

                        textAdd = linie.getInfo();
                        if (!text.isEmpty() && !textAdd.isEmpty()) {
                            text = text + ", ";
                        }
                        text = text + textAdd;
                    }
                    if (ribbon.isLayoutTextMaterial()) {

                        textAdd = linie.getMaterial();
                        if (!text.isEmpty() && !textAdd.isEmpty()) {
                            text = text + ", ";
                        }
                        text = text + textAdd;
                    }
                    if (ribbon.isLayoutTextMaßnahme()) {

                        textAdd = linie.getMaßnahmen();
                        if (!text.isEmpty() && !textAdd.isEmpty()) {
                            text = text + ", ";
                        }
                        text = text + textAdd;
                    }
                }

                // On the first survey line of a new cave whose end point lies within 0.01 of the
                // cave origin, the cave title replaces the whole text. höhle_alt is updated for
                // every line, helper lines included, so the title appears only when the first line
                // of the new cave is itself such a survey line at the origin.
                if (ribbon.isLayoutTextHöhle() && höhle_alt != linie.getCave() && linie.getCave() != null && Math.abs(linie.getX()) < 0.01 && Math.abs(linie.getY()) < 0.01 && Math.abs(linie.getZ()) < 0.01) {

                    text = linie.getCave().getTitel();
                }
            }
            
            linie.setText(text);
            höhle_alt = linie.getCave();
        }
    }
    
    // Projects each frame line from its 3D reference and end points into its device points, and
    // gives it the frame colour. No cave origin is added here. Needs matrix.
    public void calcFrame(ObservableList<Huf6hle> caveList, ObservableList<Linie> caveFrame, Farben farben) {
        
        for (Linie linie : caveFrame) {

            matrix.MultLinie(linie.getPunktRef3D(), linie.getPunkt3D(), linie.getPunktRefDC(), linie.getPunktDC());
            linie.setColor(farben.getRahmenfarbe());
        }
    }

    // Projects each data line into device coordinates using the point set of the view: l and z for
    // the section, p and z for the profile, 3D otherwise. Each set is shifted by its cave's origin
    // in that view. The method then projects the line's cross lines and rebuilds its quader
    // outline, so every line must have a cave.
    public void calcLinien(ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, DisplayTypes displayType, Ribbon ribbon, Farben farben, Setup setup) {
        
        for (Linie linie : caveData) {

            if (displayType == DisplayTypes.LÄNGSSCHNITT) {

                matrix.MultLinie(linie.getPunktRefL().Add(linie.getCave().getKoorL()), linie.getPunktL().Add(linie.getCave().getKoorL()), linie.getPunktRefDC(), linie.getPunktDC());
                
            } else if (displayType == DisplayTypes.PROFIL) {

                matrix.MultLinie(linie.getPunktRefP().Add(linie.getCave().getKoorP()), linie.getPunktP().Add(linie.getCave().getKoorP()), linie.getPunktRefDC(), linie.getPunktDC());
                
            } else {

                matrix.MultLinie(linie.getPunktRef3D().Add(linie.getCave().getKoor()), linie.getPunkt3D().Add(linie.getCave().getKoor()), linie.getPunktRefDC(), linie.getPunktDC());
            }
            
            if (linie.getQuerLinks() != null) {
                
                calcQuer(caveList, linie, linie.getQuerLinks(), ribbon, farben);
            }
            if (linie.getQuerRechts() != null) {
                
                calcQuer(caveList, linie, linie.getQuerRechts(), ribbon, farben);
            }
            if (linie.getQuerOben() != null) {
                
                calcQuer(caveList, linie, linie.getQuerOben(), ribbon, farben);
            }
            if (linie.getQuerUnten() != null) {
                
                calcQuer(caveList, linie, linie.getQuerUnten(), ribbon, farben);
            }

            calcQuader(caveList, linie, ribbon, farben, setup);
        }
    }
    
    // Projects one cross line using the owning line's cave origin. It switches on the field
    // displayType, not on a parameter. Cross lines share the line's colour, except under DEFAULT
    // and RICHTUNG, where they get the cross-section colour.
    public void calcQuer(ObservableList<Huf6hle> caveList, Linie linie, Linie quer, Ribbon ribbon, Farben farben) {

        if (displayType == DisplayTypes.LÄNGSSCHNITT) {

            matrix.MultLinie(quer.getPunktRefL().Add(linie.getCave().getKoorL()), quer.getPunktL().Add(linie.getCave().getKoorL()), quer.getPunktRefDC(), quer.getPunktDC());

        } else if (displayType == DisplayTypes.PROFIL) {

            matrix.MultLinie(quer.getPunktRefP().Add(linie.getCave().getKoorP()), quer.getPunktP().Add(linie.getCave().getKoorP()), quer.getPunktRefDC(), quer.getPunktDC());

        } else {

            matrix.MultLinie(quer.getPunktRef3D().Add(linie.getCave().getKoor()), quer.getPunkt3D().Add(linie.getCave().getKoor()), quer.getPunktRefDC(), quer.getPunktDC());
        }
        
        if (ribbon.getLayoutLineColors() != LayoutLineColors.DEFAULT && ribbon.getLayoutLineColors() != LayoutLineColors.RICHTUNG) {
        
            quer.setColor(linie.getColor());
            
        } else {

            quer.setColor(farben.getQuerschnittFarbe());
        }
    }

    // Rebuilds the outline of the passage around one line from its cross dimensions at both ends
    // and stores it in the line's quader list. The shape depends on the view: plan views get the
    // two widths, LÄNGSSCHNITT the two heights, and PROFIL and every other type a box between two
    // rectangles. Nothing is built when the option is off or all eight dimensions are zero, but
    // the list is cleared in every case.
    public void calcQuader(ObservableList<Huf6hle> caveList, Linie linie, Ribbon ribbon, Farben farben, Setup setup) {

        linie.getQuader().clear();

        if (!ribbon.isLayoutQuader()) {
            
            return;
        }

        double quer = setup.getVolumenDefault() / 2.0;

        Punkt punkt = new Punkt();
        Punkt refPunkt = new Punkt();
        ObservableList<PunktCave> ecken = FXCollections.observableArrayList();
        ObservableList<Punkt> profil = FXCollections.observableArrayList();
        
        double querLinks       = linie.getLinks();
        double querRechts      = linie.getRechts();
        double querOben        = linie.getOben();
        double querUnten       = linie.getUnten();
        double querRefLinks    = linie.getRefLinks();
        double querRefRechts   = linie.getRefRechts();
        double querRefOben     = linie.getRefOben();
        double querRefUnten    = linie.getRefUnten();

        // For lines linked RÜCKWÄRTS, left and right are swapped at both ends; up and down stay as
        // they are.
        if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
            
            querLinks     = linie.getRechts();
            querRechts    = linie.getLinks();
            querRefLinks  = linie.getRefRechts();
            querRefRechts = linie.getRefLinks();
        }
        
        if (querRefLinks == 0.0 && querRefRechts == 0.0 && querRefOben == 0.0 && querRefUnten == 0.0 && querLinks == 0.0 && querRechts == 0.0 && querOben == 0.0 && querUnten == 0.0) {
            
            return;
        }
        
        // Plan-like views, including a null type: each end gets two points, the right width along
        // +x and the left width along -x of the cross direction. With zero height offset the
        // formula reduces to x + w * cos(azimuth), y - w * sin(azimuth). For example, azimuth 0
        // with right 2 and left 1 puts the points at x + 2 and x - 1.
        if (displayType == DisplayTypes.GRUNDRISS || displayType == DisplayTypes.OPENTOPO || displayType == DisplayTypes.MAPS || displayType == null) {

            double sinQuerAzimut = Math.sin(linie.getQuerAzimut());
            double cosQuerAzimut = Math.cos(linie.getQuerAzimut());
            double sinQuerNeigung = Math.sin(linie.getQuerNeigung());
            double cosQuerNeigung = Math.cos(linie.getQuerNeigung());
            double sinQuerRefAzimut = Math.sin(linie.getQuerRefAzimut());
            double cosQuerRefAzimut = Math.cos(linie.getQuerRefAzimut());
            double sinQuerRefNeigung = Math.sin(linie.getQuerRefNeigung());
            double cosQuerRefNeigung = Math.cos(linie.getQuerRefNeigung());
            
            refPunkt.Set(linie.getPunktRef3D());
            punkt.Set(linie.getPunkt3D());
            
            profil.clear();
            profil.add(new Punkt(querRefRechts, 0.0));
            profil.add(new Punkt(-querRefLinks, 0.0));
            
            for (Punkt p : profil) {
                PunktCave v = new PunktCave();
                v.x = refPunkt.x + p.x * cosQuerRefAzimut - p.y * sinQuerRefAzimut * sinQuerRefNeigung;
                v.y = refPunkt.y - p.x * sinQuerRefAzimut - p.y * cosQuerRefAzimut * sinQuerRefNeigung;
                v.z = refPunkt.z + p.y * cosQuerRefNeigung;
                ecken.add(v);
            }
            
            profil.clear();
            profil.add(new Punkt(querRechts, 0.0));
            profil.add(new Punkt(-querLinks, 0.0));
            
            for (Punkt p : profil) {
                PunktCave v = new PunktCave();
                v.x = punkt.x + p.x * cosQuerAzimut - p.y * sinQuerAzimut * sinQuerNeigung;
                v.y = punkt.y - p.x * sinQuerAzimut - p.y * cosQuerAzimut * sinQuerNeigung;
                v.z = punkt.z + p.y * cosQuerNeigung;
                ecken.add(v);
            }

            // Corners 0 and 1 belong to the reference end and corners 2 and 3 to the other end.
            // The edges are a cross line at each end plus the two side walls.
            linie.getQuader().add(new Linie(ecken.get(0), ecken.get(1)));
            linie.getQuader().add(new Linie(ecken.get(2), ecken.get(3)));
            linie.getQuader().add(new Linie(ecken.get(0), ecken.get(2)));
            linie.getQuader().add(new Linie(ecken.get(1), ecken.get(3)));

        } else if (displayType == DisplayTypes.LÄNGSSCHNITT) {

            // Section view, heights only. Here the tilt comes from getQuerRichtung. Each point
            // moves along l by -h * sin and along z by h * cos, so a tilt of 0 puts the up and
            // down points straight above and below the point.
            double sinQuerAzimut = Math.sin(linie.getQuerAzimut());
            double cosQuerAzimut = Math.cos(linie.getQuerAzimut());
            double sinQuerNeigung = Math.sin(linie.getQuerRichtung());
            double cosQuerNeigung = Math.cos(linie.getQuerRichtung());
            double sinQuerRefAzimut = Math.sin(linie.getQuerRefAzimut());
            double cosQuerRefAzimut = Math.cos(linie.getQuerRefAzimut());
            double sinQuerRefNeigung = Math.sin(linie.getQuerRefRichtung());
            double cosQuerRefNeigung = Math.cos(linie.getQuerRefRichtung());
            
            refPunkt.Set(linie.getPunktRefL());
            punkt.Set(linie.getPunktL());
            
            profil.clear();
            profil.add(new Punkt(0.0, querRefOben));
            profil.add(new Punkt(0.0, -querRefUnten));

            for (Punkt p : profil) {
                PunktCave v = new PunktCave();
                v.l = refPunkt.x - p.y * sinQuerRefNeigung;
                v.z = refPunkt.y + p.y * cosQuerRefNeigung;
                ecken.add(v);
            }
            
            profil.clear();
            profil.add(new Punkt(0.0, querOben));
            profil.add(new Punkt(0.0, -querUnten));

            for (Punkt p : profil) {
                PunktCave v = new PunktCave();
                v.l = punkt.x - p.y * sinQuerNeigung;
                v.z = punkt.y + p.y * cosQuerNeigung;
                ecken.add(v);
            }
            
            // The same four edges as in the plan view, with the ends at top and bottom.
            linie.getQuader().add(new Linie(ecken.get(0), ecken.get(1)));
            linie.getQuader().add(new Linie(ecken.get(2), ecken.get(3)));
            linie.getQuader().add(new Linie(ecken.get(0), ecken.get(2)));
            linie.getQuader().add(new Linie(ecken.get(1), ecken.get(3)));

        } else if (displayType == DisplayTypes.PROFIL) {

            // Profile view: four corners per end, right and left combined with up and down, are
            // turned by the cross azimuth and tilt as in 3D. The resulting x and y offsets are
            // then projected onto the profile axis using the cave's getProfilg angle in degrees: p
            // gets dx * cos - dy * sin. An angle of 0 keeps only the x offset.
            double sinQuerAzimut = Math.sin(linie.getQuerAzimut());
            double cosQuerAzimut = Math.cos(linie.getQuerAzimut());
            double sinQuerNeigung = Math.sin(linie.getQuerNeigung());
            double cosQuerNeigung = Math.cos(linie.getQuerNeigung());
            double sinQuerRefAzimut = Math.sin(linie.getQuerRefAzimut());
            double cosQuerRefAzimut = Math.cos(linie.getQuerRefAzimut());
            double sinQuerRefNeigung = Math.sin(linie.getQuerRefNeigung());
            double cosQuerRefNeigung = Math.cos(linie.getQuerRefNeigung());
            
            refPunkt.Set(linie.getPunktRefP());
            punkt.Set(linie.getPunktP());
            
            double sinAlpha = Math.sin(linie.getCave().getProfilg() * Math.PI / 180.0);
            double cosAlpha = Math.cos(linie.getCave().getProfilg() * Math.PI / 180.0);
            
            profil.clear();
            profil.add(new Punkt(querRefRechts, querRefOben));
            profil.add(new Punkt(querRefRechts, -querRefUnten));
            profil.add(new Punkt(-querRefLinks, -querRefUnten));
            profil.add(new Punkt(-querRefLinks, querRefOben));
            
            for (Punkt p : profil) {
                PunktCave v = new PunktCave();
                double dx = p.x * cosQuerRefAzimut - p.y * sinQuerRefAzimut * sinQuerRefNeigung;
                double dy = - p.x * sinQuerRefAzimut - p.y * cosQuerRefAzimut * sinQuerRefNeigung;
                v.p = refPunkt.x + dx * cosAlpha - dy * sinAlpha;
                v.z = refPunkt.y + p.y * cosQuerRefNeigung;
                ecken.add(v);
            }
            
            profil.clear();
            profil.add(new Punkt(querRechts, querOben));
            profil.add(new Punkt(querRechts, -querUnten));
            profil.add(new Punkt(-querLinks, -querUnten));
            profil.add(new Punkt(-querLinks, querOben));
            
            for (Punkt p : profil) {
                PunktCave v = new PunktCave();
                double dx = p.x * cosQuerAzimut - p.y * sinQuerAzimut * sinQuerNeigung;
                double dy = - p.x * sinQuerAzimut - p.y * cosQuerAzimut * sinQuerNeigung;
                v.p = punkt.x + dx * cosAlpha - dy * sinAlpha;
                v.z = punkt.y + p.y * cosQuerNeigung;
                ecken.add(v);
            }

            // Twelve edges: the rectangle at the reference end (corners 0 to 3), the one at the
            // other end (corners 4 to 7), and four edges joining corresponding corners.
            linie.getQuader().add(new Linie(ecken.get(0), ecken.get(1)));
            linie.getQuader().add(new Linie(ecken.get(1), ecken.get(2)));
            linie.getQuader().add(new Linie(ecken.get(2), ecken.get(3)));
            linie.getQuader().add(new Linie(ecken.get(3), ecken.get(0)));

            linie.getQuader().add(new Linie(ecken.get(4), ecken.get(5)));
            linie.getQuader().add(new Linie(ecken.get(5), ecken.get(6)));
            linie.getQuader().add(new Linie(ecken.get(6), ecken.get(7)));
            linie.getQuader().add(new Linie(ecken.get(7), ecken.get(4)));

            linie.getQuader().add(new Linie(ecken.get(0), ecken.get(4)));
            linie.getQuader().add(new Linie(ecken.get(1), ecken.get(5)));
            linie.getQuader().add(new Linie(ecken.get(2), ecken.get(6)));
            linie.getQuader().add(new Linie(ecken.get(3), ecken.get(7)));
        } else {
            
            // Every remaining type: the same two rectangles placed in x, y, z, with the height
            // offset tilted by getQuerNeigung.
            double sinQuerAzimut = Math.sin(linie.getQuerAzimut());
            double cosQuerAzimut = Math.cos(linie.getQuerAzimut());
            double sinQuerNeigung = Math.sin(linie.getQuerNeigung());
            double cosQuerNeigung = Math.cos(linie.getQuerNeigung());
            double sinQuerRefAzimut = Math.sin(linie.getQuerRefAzimut());
            double cosQuerRefAzimut = Math.cos(linie.getQuerRefAzimut());
            double sinQuerRefNeigung = Math.sin(linie.getQuerRefNeigung());
            double cosQuerRefNeigung = Math.cos(linie.getQuerRefNeigung());
            
            refPunkt.Set(linie.getPunktRef3D());
            punkt.Set(linie.getPunkt3D());
            
            profil.clear();
            profil.add(new Punkt(querRefRechts, querRefOben));
            profil.add(new Punkt(querRefRechts, -querRefUnten));
            profil.add(new Punkt(-querRefLinks, -querRefUnten));
            profil.add(new Punkt(-querRefLinks, querRefOben));
            
            for (Punkt p : profil) {
                PunktCave v = new PunktCave();
                v.x = refPunkt.x + p.x * cosQuerRefAzimut - p.y * sinQuerRefAzimut * sinQuerRefNeigung;
                v.y = refPunkt.y - p.x * sinQuerRefAzimut - p.y * cosQuerRefAzimut * sinQuerRefNeigung;
                v.z = refPunkt.z + p.y * cosQuerRefNeigung;
                ecken.add(v);
            }
            
            profil.clear();
            profil.add(new Punkt(querRechts, querOben));
            profil.add(new Punkt(querRechts, -querUnten));
            profil.add(new Punkt(-querLinks, -querUnten));
            profil.add(new Punkt(-querLinks, querOben));
            
            for (Punkt p : profil) {
                PunktCave v = new PunktCave();
                v.x = punkt.x + p.x * cosQuerAzimut - p.y * sinQuerAzimut * sinQuerNeigung;
                v.y = punkt.y - p.x * sinQuerAzimut - p.y * cosQuerAzimut * sinQuerNeigung;
                v.z = punkt.z + p.y * cosQuerNeigung;
                ecken.add(v);
            }

            linie.getQuader().add(new Linie(ecken.get(0), ecken.get(1)));
            linie.getQuader().add(new Linie(ecken.get(1), ecken.get(2)));
            linie.getQuader().add(new Linie(ecken.get(2), ecken.get(3)));
            linie.getQuader().add(new Linie(ecken.get(3), ecken.get(0)));

            linie.getQuader().add(new Linie(ecken.get(4), ecken.get(5)));
            linie.getQuader().add(new Linie(ecken.get(5), ecken.get(6)));
            linie.getQuader().add(new Linie(ecken.get(6), ecken.get(7)));
            linie.getQuader().add(new Linie(ecken.get(7), ecken.get(4)));

            linie.getQuader().add(new Linie(ecken.get(0), ecken.get(4)));
            linie.getQuader().add(new Linie(ecken.get(1), ecken.get(5)));
            linie.getQuader().add(new Linie(ecken.get(2), ecken.get(6)));
            linie.getQuader().add(new Linie(ecken.get(3), ecken.get(7)));
        }

        // Projects each new outline edge the same way as the line itself and colours it by the
        // same rule as calcQuer.
        for (Linie l : linie.getQuader()) {
            
            if (displayType == DisplayTypes.LÄNGSSCHNITT) {
                
                matrix.MultLinie(l.getPunktRefL().Add(linie.getCave().getKoorL()), l.getPunktL().Add(linie.getCave().getKoorL()), l.getPunktRefDC(), l.getPunktDC());
                
            } else if (displayType == DisplayTypes.PROFIL) {
                
                matrix.MultLinie(l.getPunktRefP().Add(linie.getCave().getKoorP()), l.getPunktP().Add(linie.getCave().getKoorP()), l.getPunktRefDC(), l.getPunktDC());
                
            } else {
                
                matrix.MultLinie(l.getPunktRef3D().Add(linie.getCave().getKoor()), l.getPunkt3D().Add(linie.getCave().getKoor()), l.getPunktRefDC(), l.getPunktDC());
            }
            
            if (ribbon.getLayoutLineColors() != LayoutLineColors.DEFAULT && ribbon.getLayoutLineColors() != LayoutLineColors.RICHTUNG) {
                
                l.setColor(linie.getColor());
                
            } else {
                
                l.setColor(farben.getQuerschnittFarbe());
            }
        }
    }

    public void clearVolumes() {

        volumes.clear();
        volumesLinien.clear();
    }
    
    // Turns each drawable line into a closed TriangleMesh tube and appends it to volumes, with the
    // line in volumesLinien. Each tube has a ring of faces points at each end, shaped from the
    // four cross dimensions, plus the two end centres. Side walls join the rings, and caps close
    // the ends where the line asks for them. Texture coordinates depend on the colour scheme:
    // wrapped textures, a depth strip, or a single coordinate for everything.
    public void calcVolumes(ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, double width, double height, Setup setup, Ribbon ribbon, double texture_height, long colourIndex) {

        int faces = setup.getVolumenFaces();
        double quer = setup.getVolumenDefault() / 2.0;

        ObservableList<Punkt> profil = FXCollections.observableArrayList();

        Punkt v = new Punkt();
        Punkt punkt = new Punkt();
        Punkt refPunkt = new Punkt();

        for (Linie linie : caveData) {

            // Skips helper lines unless the layout is HILFSLINIEN, and skips lines shorter than
            // 0.01. The negated >= also skips a NaN length.
            if ((linie.getPunkt().isEmpty() && ribbon.getLayoutLinien() != LayoutLinien.HILFSLINIEN) || !(Math.abs(linie.getLänge()) >= 0.01)) {
                
                continue;
            }
            
            // End points are made absolute by adding the cave origin; calcFrameVolumes, by
            // contrast, uses frame points as they are.
            punkt.Set(linie.getPunkt3D().Add(linie.getCave().getKoor()));
            refPunkt.Set(linie.getPunktRef3D().Add(linie.getCave().getKoor()));

            TriangleMesh volume = new TriangleMesh();

            double querLinks       = linie.getLinks();
            double querRechts      = linie.getRechts();
            double querOben        = linie.getOben();
            double querUnten       = linie.getUnten();

            if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
            
                querLinks  = linie.getRechts();
                querRechts = linie.getLinks();
            }

            // Missing cross data, or the HILFSLINIEN layout, gives a round tube of half
            // getVolumenDefault. Adding 0.01 afterwards stops zero dimensions from producing a
            // collapsed ring or a zero divisor in the texture formulas below.
            if ((querLinks == 0.0 && querRechts == 0.0 && querOben == 0.0 && querUnten == 0.0) || ribbon.getLayoutLinien() == LayoutLinien.HILFSLINIEN) {            
            
                querLinks  = quer;
                querRechts = quer;
                querOben   = quer;
                querUnten  = quer;
            }

            querLinks  = querLinks + 0.01;
            querRechts = querRechts + 0.01;
            querOben   = querOben + 0.01;
            querUnten  = querUnten + 0.01;
            double querRefLinks    = linie.getRefLinks();
            double querRefRechts   = linie.getRefRechts();
            double querRefOben     = linie.getRefOben();
            double querRefUnten    = linie.getRefUnten();

            // The reference end gets the same swap and defaults as the far end, but decided
            // independently, so one end can use real data while the other uses the default.
            if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
            
                querRefLinks  = linie.getRefRechts();
                querRefRechts = linie.getRefLinks();
            }

            if ((querRefLinks == 0.0 && querRefRechts == 0.0 && querRefOben == 0.0 && querRefUnten == 0.0) || ribbon.getLayoutLinien() == LayoutLinien.HILFSLINIEN) {            
            
                querRefLinks  = quer;
                querRefRechts = quer;
                querRefOben   = quer;
                querRefUnten  = quer;
            }

            querRefLinks  = querRefLinks + 0.01;
            querRefRechts = querRefRechts + 0.01;
            querRefOben   = querRefOben + 0.01;
            querRefUnten  = querRefUnten + 0.01;
            double sinQuerAzimut = Math.sin(linie.getQuerAzimut());
            double cosQuerAzimut = Math.cos(linie.getQuerAzimut());
            double sinQuerNeigung = Math.sin(linie.getQuerNeigung());
            double cosQuerNeigung = Math.cos(linie.getQuerNeigung());
            double sinQuerRefAzimut = Math.sin(linie.getQuerRefAzimut());
            double cosQuerRefAzimut = Math.cos(linie.getQuerRefAzimut());
            double sinQuerRefNeigung = Math.sin(linie.getQuerRefNeigung());
            double cosQuerRefNeigung = Math.cos(linie.getQuerRefNeigung());

            // Texture schemes: each ring gets a row of wrap coordinates, u = i / faces plus a
            // closing u = 1, then one planar coordinate per ring point and one more for the centre
            // side. v of the wrap rows is 0 at the reference ring and 1 at the far ring. For
            // RÜCKWÄRTS lines each extra entry is written before its row instead of after it.
            if (ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_1 || ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_2 || ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_3) {

                if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
                    volume.getTexCoords().addAll(new float[]{1.0f,
                                                             0.0f});
                }

                profil.clear();
                // The ring angle is i / faces of a full turn, and the quarter decides which
                // half-widths apply: right and up for the first quarter, left and up for the
                // second, left and down for the third, right and down for the rest. This gives
                // four elliptic quarters. With faces 8, i 0 and 1 fall in the first quarter and 2
                // and 3 in the second; at i 2 the cosine is 0, so that point lies straight up.
                // RÜCKWÄRTS lines take i in descending order, which reverses the ring's winding.
                for (int n = 0; n < faces; n++) {

                    int i;
                    if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
                        
                        i = faces - n - 1;
                    
                    } else {
                    
                        i = n;
                    }
                
                    double cosAlpha = Math.cos(((double)i / (double)faces) * 2.0 * Math.PI);
                    double sinAlpha = Math.sin(((double)i / (double)faces) * 2.0 * Math.PI);

                    if (i >= 0 && i < faces / 4) {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRefRechts;
                        p1.y = sinAlpha * querRefOben;
                        profil.add(p1);
                    
                    } else if (i >= faces / 4 && i < faces / 2) {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRefLinks;
                        p1.y = sinAlpha * querRefOben;
                        profil.add(p1);
                    
                    } else if (i >= faces / 2 && i < faces * 3 / 4) {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRefLinks;
                        p1.y = sinAlpha * querRefUnten;
                        profil.add(p1);
                    
                    } else {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRefRechts;
                        p1.y = sinAlpha * querRefUnten;
                        profil.add(p1);
                    }

                    volume.getTexCoords().addAll(new float[]{(float)i / (float)faces,
                                                             0.0f});
                }
                
                if (linie.getLinked() != LinkTypes.RÜCKWÄRTS) {
                    volume.getTexCoords().addAll(new float[]{1.0f,
                                                             0.0f});
                }

                if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
                    volume.getTexCoords().addAll(new float[]{1.0f,
                                                             (float)(querRefUnten / (querRefOben + querRefUnten))});
                }

                // Ring points are placed with the same formula as in calcQuader. Their planar
                // texture coordinate maps the cross section onto the unit square; with right =
                // left = 1 the centre lands at u = 0.5.
                for (Punkt p1 : profil) {

                    v.x = refPunkt.x + p1.x * cosQuerRefAzimut - p1.y * sinQuerRefAzimut * sinQuerRefNeigung;
                    v.y = refPunkt.y - p1.x * sinQuerRefAzimut - p1.y * cosQuerRefAzimut * sinQuerRefNeigung;
                    v.z = refPunkt.z + p1.y * cosQuerRefNeigung;
                    volume.getPoints().addAll(new float[]{(float)v.x,
                                                          (float)v.y,
                                                          (float)v.z});
                
                    volume.getTexCoords().addAll(new float[]{(float)((p1.x + querRefLinks) / (querRefRechts + querRefLinks)),
                                                             (float)((p1.y + querRefUnten) / (querRefOben + querRefUnten))});
                }

                if (linie.getLinked() != LinkTypes.RÜCKWÄRTS) {
                    volume.getTexCoords().addAll(new float[]{1.0f,
                                                             (float)(querRefUnten / (querRefOben + querRefUnten))});
                }
                if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
                    volume.getTexCoords().addAll(new float[]{1.0f,
                                                             1.0f});
                }
                profil.clear();
                for (int n = 0; n < faces; n++) {

                    int i;
                    if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
                        
                        i = faces - n - 1;
                    } else {
                    
                        i = n;
                    }
                
                    double cosAlpha = Math.cos(((double)i / (double)faces) * 2.0 * Math.PI);
                    double sinAlpha = Math.sin(((double)i / (double)faces) * 2.0 * Math.PI);

                    if (i >= 0 && i < faces / 4) {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRechts;
                        p1.y = sinAlpha * querOben;
                        profil.add(p1);
                    
                    } else if (i >= faces / 4 && i < faces / 2) {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querLinks;
                        p1.y = sinAlpha * querOben;
                        profil.add(p1);
                    
                    } else if (i >= faces / 2 && i < faces * 3 / 4) {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querLinks;
                        p1.y = sinAlpha * querUnten;
                        profil.add(p1);
                    
                    } else {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRechts;
                        p1.y = sinAlpha * querUnten;
                        profil.add(p1);
                    }

                    // The far ring's wrap row sits at v = 1, against v = 0 at the reference ring,
                    // so the wall texture stretches once along the line.
                    volume.getTexCoords().addAll(new float[]{(float)i / (float)faces,
                                                             (float)1.0f});
                }
                if (linie.getLinked() != LinkTypes.RÜCKWÄRTS) {
                    volume.getTexCoords().addAll(new float[]{1.0f,
                                                             (float)1.0f});
                }

                if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
                    volume.getTexCoords().addAll(new float[]{1.0f,
                                                             (float)(querUnten / (querOben + querUnten))});
                }

                for (Punkt p1 : profil) {

                    v.x = punkt.x + p1.x * cosQuerAzimut - p1.y * sinQuerAzimut * sinQuerNeigung;
                    v.y = punkt.y - p1.x * sinQuerAzimut - p1.y * cosQuerAzimut * sinQuerNeigung;
                    v.z = punkt.z + p1.y * cosQuerNeigung;
                    volume.getPoints().addAll(new float[]{(float)v.x,
                                                          (float)v.y,
                                                          (float)v.z});
                
                    volume.getTexCoords().addAll(new float[]{(float)((p1.x + querLinks) / (querRechts + querLinks)),
                                                             (float)((p1.y + querUnten) / (querOben + querUnten))});
                }

                if (linie.getLinked() != LinkTypes.RÜCKWÄRTS) {
                    volume.getTexCoords().addAll(new float[]{1.0f,
                                                             (float)(querUnten / (querOben + querUnten))});
                }

                // Point order for every scheme: reference ring 0 .. faces - 1, far ring faces .. 2
                // * faces - 1, reference centre 2 * faces, far centre 2 * faces + 1. Every face
                // loop below relies on this order.
                volume.getPoints().addAll(new float[]{(float)refPunkt.x,
                                                      (float)refPunkt.y,
                                                      (float)refPunkt.z});
                volume.getPoints().addAll(new float[]{(float)punkt.x,
                                                      (float)punkt.y,
                                                      (float)punkt.z});

                // Planar coordinates of the two centres, the last two texture entries; for normal
                // lines these are indices 4 * faces + 4 and 4 * faces + 5.
                volume.getTexCoords().addAll(new float[]{(float)(querRefLinks / (querRefRechts + querRefLinks)),
                                                         (float)(querRefUnten / (querRefOben + querRefUnten))});
                volume.getTexCoords().addAll(new float[]{(float)(querLinks / (querRechts + querLinks)),
                                                         (float)(querUnten / (querOben + querUnten))});
                
                // Each face entry lists point, texture, point, texture, point, texture, the
                // default TriangleMesh layout. There are two triangles per wall segment between
                // ring points i and i + 1 at both ends. % faces closes the point ring back to 0,
                // while the texture index i + 1 stays unwrapped, so the last segment reaches the u
                // = 1 entries at faces and 3 * faces + 2.
                for (int i = 0; i < faces; i++) {
                
                    volume.getFaces().addAll(new int[]{i,
                                                       i,
                                                       faces + i,
                                                       2 * faces + 2 + i,
                                                       faces + (i + 1) % faces,
                                                       2 * faces + 2 + (i + 1)});
                    volume.getFaces().addAll(new int[]{i,
                                                       i,
                                                       faces + (i + 1) % faces,
                                                       2 * faces + 2 + (i + 1),
                                                       (i + 1) % faces,
                                                       i + 1});
                }

                // Caps fan from each ring to its centre point, using the planar texture entries of
                // that ring and the centre's own entry.
                if (linie.isFrontCap()) {

                    for (int i = 0; i < faces; i++) {
                        
                        volume.getFaces().addAll(new int[]{i,
                                                           1 * faces + 1 + i,
                                                           (i + 1) % faces,
                                                           1 * faces + 1 + (i + 1),
                                                           2 * faces,
                                                           4 * faces + 4});
                    }
                }
                
                if (linie.isEndCap()) {

                    for (int i = 0; i < faces; i++) {
                        volume.getFaces().addAll(new int[]{faces + i,
                                                           3 * faces + 3 + i,
                                                           2 * faces + 1,
                                                           4 * faces + 5,
                                                           faces + (i + 1) % faces,
                                                           3 * faces + 3 + (i + 1)});
                    }
                }
            } else if (ribbon.getLayoutLineColors() == LayoutLineColors.TIEFE) {

                // Depth scheme: every point gets u = 0 and a v from calcRange of its z, so a
                // vertical texture strip colours the tube by depth. One extra entry per ring,
                // taken from the end point's depth, sits after the ring for normal lines and
                // before it for RÜCKWÄRTS lines. The two centre entries follow.
                profil.clear();
                for (int n = 0; n < faces; n++) {

                    int i;
                    if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
                        
                        i = faces - n - 1;
                    } else {
                        i = n;
                    }
                
                    double cosAlpha = Math.cos(((double)i / (double)faces) * 2.0 * Math.PI);
                    double sinAlpha = Math.sin(((double)i / (double)faces) * 2.0 * Math.PI);

                    if (i >= 0 && i < faces / 4) {
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRefRechts;
                        p1.y = sinAlpha * querRefOben;
                        profil.add(p1);
                    } else if (i >= faces / 4 && i < faces / 2) {
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRefLinks;
                        p1.y = sinAlpha * querRefOben;
                        profil.add(p1);
                    } else if (i >= faces / 2 && i < faces * 3 / 4) {
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRefLinks;
                        p1.y = sinAlpha * querRefUnten;
                        profil.add(p1);
                    } else {
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRefRechts;
                        p1.y = sinAlpha * querRefUnten;
                        profil.add(p1);
                    }
                }

                if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
                    volume.getTexCoords().addAll(new float[]{0.0f,
                                                             calcRange(texture_height, minz, maxz, refPunkt.z)});
                }

                for (Punkt p1 : profil) {

                    v.x = refPunkt.x + p1.x * cosQuerRefAzimut - p1.y * sinQuerRefAzimut * sinQuerRefNeigung;
                    v.y = refPunkt.y - p1.x * sinQuerRefAzimut - p1.y * cosQuerRefAzimut * sinQuerRefNeigung;
                    v.z = refPunkt.z + p1.y * cosQuerRefNeigung;
                    volume.getPoints().addAll(new float[]{(float)v.x,
                                                          (float)v.y,
                                                          (float)v.z});
                
                    volume.getTexCoords().addAll(new float[]{0.0f,
                                                             calcRange(texture_height, minz, maxz, v.z)});
                }
                if (linie.getLinked() != LinkTypes.RÜCKWÄRTS) {
                    volume.getTexCoords().addAll(new float[]{0.0f,
                                                             calcRange(texture_height, minz, maxz, refPunkt.z)});
                }
                profil.clear();
                for (int n = 0; n < faces; n++) {

                    int i;
                    if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
                        
                        i = faces - n - 1;
                    } else {
                    
                        i = n;
                    }
                
                    double cosAlpha = Math.cos(((double)i / (double)faces) * 2.0 * Math.PI);
                    double sinAlpha = Math.sin(((double)i / (double)faces) * 2.0 * Math.PI);

                    if (i >= 0 && i < faces / 4) {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRechts;
                        p1.y = sinAlpha * querOben;
                        profil.add(p1);
                    
                    } else if (i >= faces / 4 && i < faces / 2) {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querLinks;
                        p1.y = sinAlpha * querOben;
                        profil.add(p1);
                    
                    } else if (i >= faces / 2 && i < faces * 3 / 4) {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querLinks;
                        p1.y = sinAlpha * querUnten;
                        profil.add(p1);
                    
                    } else {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRechts;
                        p1.y = sinAlpha * querUnten;
                        profil.add(p1);
                    }
                }

                if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
                    volume.getTexCoords().addAll(new float[]{0.0f,
                                                             calcRange(texture_height, minz, maxz, punkt.z)});
                }

                for (Punkt p1 : profil) {

                    v.x = punkt.x + p1.x * cosQuerAzimut - p1.y * sinQuerAzimut * sinQuerNeigung;
                    v.y = punkt.y - p1.x * sinQuerAzimut - p1.y * cosQuerAzimut * sinQuerNeigung;
                    v.z = punkt.z + p1.y * cosQuerNeigung;
                    volume.getPoints().addAll(new float[]{(float)v.x,
                                                          (float)v.y,
                                                          (float)v.z});
                
                    volume.getTexCoords().addAll(new float[]{0.0f,
                                                             calcRange(texture_height, minz, maxz, v.z)});
                }

                if (linie.getLinked() != LinkTypes.RÜCKWÄRTS) {
                    volume.getTexCoords().addAll(new float[]{0.0f,
                                                             calcRange(texture_height, minz, maxz, punkt.z)});
                }
                
                volume.getPoints().addAll(new float[]{(float)refPunkt.x,
                                                      (float)refPunkt.y,
                                                      (float)refPunkt.z});
                volume.getPoints().addAll(new float[]{(float)punkt.x,
                                                      (float)punkt.y,
                                                      (float)punkt.z});
                
                volume.getTexCoords().addAll(new float[]{0.0f,
                                                         calcRange(texture_height, minz, maxz, refPunkt.z)});
                volume.getTexCoords().addAll(new float[]{0.0f,
                                                         calcRange(texture_height, minz, maxz, punkt.z)});

                // For normal lines the texture index is the point index on the reference ring and
                // the point index + 1 on the far ring, because the extra entry after the reference
                // ring shifts everything by one. The wrap-around corners of the last segment use
                // the extra entries, which carry the end-point depth.
                for (int i = 0; i < faces; i++) {
                
                    volume.getFaces().addAll(new int[]{i,
                                                       i,
                                                       faces + i,
                                                       faces + 1 + i,
                                                       faces + (i + 1) % faces,
                                                       faces + 1 + (i + 1)});
                    volume.getFaces().addAll(new int[]{i,
                                                       i,
                                                       faces + (i + 1) % faces,
                                                       faces + 1 + (i + 1),
                                                       (i + 1) % faces,
                                                       i + 1});
                }

                if (linie.isFrontCap()) {

                    for (int i = 0; i < faces; i++) {
                        
                        volume.getFaces().addAll(new int[]{i,
                                                           i,
                                                           (i + 1) % faces,
                                                           i + 1,
                                                           2 * faces,
                                                           2 * faces + 2});
                    }
                }

                if (linie.isEndCap()) {

                    for (int i = 0; i < faces; i++) {
                        volume.getFaces().addAll(new int[]{faces + i,
                                                           faces + 1 + i,
                                                           2 * faces + 1,
                                                           2 * faces + 3,
                                                           faces + (i + 1) % faces,
                                                           faces + 1 + (i + 1)});
                    }
                }
            } else {

                // Any other scheme builds geometry only; the single texture coordinate 0, 0 added
                // below serves every vertex.
                profil.clear();
                for (int n = 0; n < faces; n++) {

                    int i;
                    if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
                        
                        i = faces - n - 1;
                    } else {
                        i = n;
                    }
                
                    double cosAlpha = Math.cos(((double)i / (double)faces) * 2.0 * Math.PI);
                    double sinAlpha = Math.sin(((double)i / (double)faces) * 2.0 * Math.PI);

                    if (i >= 0 && i < faces / 4) {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRefRechts;
                        p1.y = sinAlpha * querRefOben;
                        profil.add(p1);
                    
                    } else if (i >= faces / 4 && i < faces / 2) {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRefLinks;
                        p1.y = sinAlpha * querRefOben;
                        profil.add(p1);
                    
                    } else if (i >= faces / 2 && i < faces * 3 / 4) {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRefLinks;
                        p1.y = sinAlpha * querRefUnten;
                        profil.add(p1);
                    
                    } else {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRefRechts;
                        p1.y = sinAlpha * querRefUnten;
                        profil.add(p1);
                    }
                }
            
                for (Punkt p1 : profil) {

                    v.x = refPunkt.x + p1.x * cosQuerRefAzimut - p1.y * sinQuerRefAzimut * sinQuerRefNeigung;
                    v.y = refPunkt.y - p1.x * sinQuerRefAzimut - p1.y * cosQuerRefAzimut * sinQuerRefNeigung;
                    v.z = refPunkt.z + p1.y * cosQuerRefNeigung;
                    volume.getPoints().addAll(new float[]{(float)v.x,
                                                          (float)v.y,
                                                          (float)v.z});
                }

                profil.clear();
                for (int n = 0; n < faces; n++) {

                    int i;
                    if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
                        
                        i = faces - n - 1;
                    } else {
                    
                        i = n;
                    }
                
                    double cosAlpha = Math.cos(((double)i / (double)faces) * 2.0 * Math.PI);
                    double sinAlpha = Math.sin(((double)i / (double)faces) * 2.0 * Math.PI);

                    if (i >= 0 && i < faces / 4) {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRechts;
                        p1.y = sinAlpha * querOben;
                        profil.add(p1);
                    
                    } else if (i >= faces / 4 && i < faces / 2) {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querLinks;
                        p1.y = sinAlpha * querOben;
                        profil.add(p1);
                    
                    } else if (i >= faces / 2 && i < faces * 3 / 4) {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querLinks;
                        p1.y = sinAlpha * querUnten;
                        profil.add(p1);
                    
                    } else {
                    
                        Punkt p1 = new Punkt();
                        p1.x = cosAlpha * querRechts;
                        p1.y = sinAlpha * querUnten;
                        profil.add(p1);
                    }
                }

                for (Punkt p1 : profil) {

                    v.x = punkt.x + p1.x * cosQuerAzimut - p1.y * sinQuerAzimut * sinQuerNeigung;
                    v.y = punkt.y - p1.x * sinQuerAzimut - p1.y * cosQuerAzimut * sinQuerNeigung;
                    v.z = punkt.z + p1.y * cosQuerNeigung;
                    volume.getPoints().addAll(new float[]{(float)v.x,
                                                          (float)v.y,
                                                          (float)v.z});
                }

                volume.getPoints().addAll(new float[]{(float)refPunkt.x,
                                                      (float)refPunkt.y,
                                                      (float)refPunkt.z});
                volume.getPoints().addAll(new float[]{(float)punkt.x,
                                                      (float)punkt.y,
                                                      (float)punkt.z});
            
                volume.getTexCoords().addAll(new float[]{0.0f,
                                                         0.0f});

                // The same walls and caps as the depth scheme, with every texture index 0.
                for (int i = 0; i < faces; i++) {
                
                    volume.getFaces().addAll(new int[]{i,
                                                       0,
                                                       faces + i,
                                                       0,
                                                       faces + (i + 1) % faces,
                                                       0});
                    volume.getFaces().addAll(new int[]{i,
                                                       0,
                                                       faces + (i + 1) % faces,
                                                       0,
                                                       (i + 1) % faces,
                                                       0});
                }

                if (linie.isFrontCap()) {

                    for (int i = 0; i < faces; i++) {
                        
                        volume.getFaces().addAll(new int[]{i,
                                                           0,
                                                           (i + 1) % faces,
                                                           0,
                                                           2 * faces,
                                                           0});
                    }
                }

                if (linie.isEndCap()) {

                    for (int i = 0; i < faces; i++) {
                        volume.getFaces().addAll(new int[]{faces + i,
                                                           0,
                                                           2 * faces + 1,
                                                           0,
                                                           faces + (i + 1) % faces,
                                                           0});
                    }
                }
            }

            volumes.add(volume);

            // A positive colourIndex overrides the colour index of the line itself, which is the
            // same object as in caveData.
            if (colourIndex > 0) {
                
                linie.setColorIndex(colourIndex);
            }
            
            volumesLinien.add(linie);
        }
    }

    // Wraps each frame line in a box so the 3D view can show the frame as solid bars. The box
    // spans the min and max of the two end points on each axis, padded by d on every side; a
    // diameter of 500 gives d = 0.25. The point index is 4 for max x, plus 2 for max y, plus 1 for
    // max z, so index 5 is max x, min y, max z. Twelve triangles cover the six sides in pairs, all
    // with texture 0.
    public void calcFrameVolumes(ObservableList<Linie> caveFrame, double width, double height, Setup setup, Ribbon ribbon, double texture_height) {

        Punkt v = new Punkt();
        Punkt punkt = new Punkt();
        Punkt refPunkt = new Punkt();
        
        double d = getDiameter() / 2000.0;
        
        for (Linie frame : caveFrame) {

            punkt.Set(frame.getPunkt3D());
            refPunkt.Set(frame.getPunktRef3D());
            
            TriangleMesh volume = new TriangleMesh();

            volume.getTexCoords().addAll(new float[]{0.0f,
                                                     0.0f});
            
            v.x = Math.min(punkt.x, refPunkt.x) - d;
            v.y = Math.min(punkt.y, refPunkt.y) - d;
            v.z = Math.min(punkt.z, refPunkt.z) - d;
            volume.getPoints().addAll(new float[]{(float)v.x,
                                                  (float)v.y,
                                                  (float)v.z});

            v.x = Math.min(punkt.x, refPunkt.x) - d;
            v.y = Math.min(punkt.y, refPunkt.y) - d;
            v.z = Math.max(punkt.z, refPunkt.z) + d;
            volume.getPoints().addAll(new float[]{(float)v.x,
                                                  (float)v.y,
                                                  (float)v.z});

            v.x = Math.min(punkt.x, refPunkt.x) - d;
            v.y = Math.max(punkt.y, refPunkt.y) + d;
            v.z = Math.min(punkt.z, refPunkt.z) - d;
            volume.getPoints().addAll(new float[]{(float)v.x,
                                                  (float)v.y,
                                                  (float)v.z});

            v.x = Math.min(punkt.x, refPunkt.x) - d;
            v.y = Math.max(punkt.y, refPunkt.y) + d;
            v.z = Math.max(punkt.z, refPunkt.z) + d;
            volume.getPoints().addAll(new float[]{(float)v.x,
                                                  (float)v.y,
                                                  (float)v.z});

            v.x = Math.max(punkt.x, refPunkt.x) + d;
            v.y = Math.min(punkt.y, refPunkt.y) - d;
            v.z = Math.min(punkt.z, refPunkt.z) - d;
            volume.getPoints().addAll(new float[]{(float)v.x,
                                                  (float)v.y,
                                                  (float)v.z});

            v.x = Math.max(punkt.x, refPunkt.x) + d;
            v.y = Math.min(punkt.y, refPunkt.y) - d;
            v.z = Math.max(punkt.z, refPunkt.z) + d;
            volume.getPoints().addAll(new float[]{(float)v.x,
                                                  (float)v.y,
                                                  (float)v.z});

            v.x = Math.max(punkt.x, refPunkt.x) + d;
            v.y = Math.max(punkt.y, refPunkt.y) + d;
            v.z = Math.min(punkt.z, refPunkt.z) - d;
            volume.getPoints().addAll(new float[]{(float)v.x,
                                                  (float)v.y,
                                                  (float)v.z});

            v.x = Math.max(punkt.x, refPunkt.x) + d;
            v.y = Math.max(punkt.y, refPunkt.y) + d;
            v.z = Math.max(punkt.z, refPunkt.z) + d;
            volume.getPoints().addAll(new float[]{(float)v.x,
                                                  (float)v.y,
                                                  (float)v.z});

            volume.getFaces().addAll(new int[]{0, 0, 1, 0, 2, 0});
            volume.getFaces().addAll(new int[]{3, 0, 2, 0, 1, 0});

            volume.getFaces().addAll(new int[]{4, 0, 6, 0, 5, 0});
            volume.getFaces().addAll(new int[]{7, 0, 5, 0, 6, 0});

            volume.getFaces().addAll(new int[]{1, 0, 0, 0, 4, 0});
            volume.getFaces().addAll(new int[]{4, 0, 5, 0, 1, 0});

            volume.getFaces().addAll(new int[]{2, 0, 7, 0, 6, 0});
            volume.getFaces().addAll(new int[]{2, 0, 3, 0, 7, 0});

            volume.getFaces().addAll(new int[]{3, 0, 1, 0, 5, 0});
            volume.getFaces().addAll(new int[]{3, 0, 5, 0, 7, 0});

            volume.getFaces().addAll(new int[]{4, 0, 2, 0, 6, 0});
            volume.getFaces().addAll(new int[]{2, 0, 4, 0, 0, 0});

            volumes.add(volume);
                
            frame.setColorIndex(35);
            volumesLinien.add(frame);
        }
    }
    
    // Maps z to a v coordinate at the centre of one of height rows. The fraction f of z between
    // minz and maxz is clamped to 0..1, then v = 1 - f * (height - 1) / height - 0.5 / height.
    // With height 16, minz gives 0.96875, maxz 0.03125 and the midpoint 0.5. A flat range returns
    // 0. The parameters shadow the fields of the same name.
    private float calcRange(double height, double minz, double maxz, double z) {
        
        double range = 0.0;
        
        if (minz != maxz) {

            range = (z - minz) / (maxz - minz);
            range = Math.max(0.0, Math.min(1.0, range));
            range = 1.0 - range / height * (height - 1.0) - 0.5 / height;
        }
        
        return (float)range;
    }
    
    // Projects the profile copies and their cross lines like calcLinien does, but builds no quader
    // outlines.
    public void calcProfile(ObservableList<Huf6hle> caveList, ObservableList<Linie> caveProfile, Ribbon ribbon, Farben farben) {

        for (Linie linie : caveProfile) {

            if (displayType == DisplayTypes.LÄNGSSCHNITT) {

                matrix.MultLinie(linie.getPunktRefL().Add(linie.getCave().getKoorL()), linie.getPunktL().Add(linie.getCave().getKoorL()), linie.getPunktRefDC(), linie.getPunktDC());

            } else if (displayType == DisplayTypes.PROFIL) {

                matrix.MultLinie(linie.getPunktRefP().Add(linie.getCave().getKoorP()), linie.getPunktP().Add(linie.getCave().getKoorP()), linie.getPunktRefDC(), linie.getPunktDC());

            } else {

                matrix.MultLinie(linie.getPunktRef3D().Add(linie.getCave().getKoor()), linie.getPunkt3D().Add(linie.getCave().getKoor()), linie.getPunktRefDC(), linie.getPunktDC());
            }

            if (linie.getQuerLinks() != null) {
                calcQuer(caveList, linie, linie.getQuerLinks(), ribbon, farben);
            }
            if (linie.getQuerRechts() != null) {
                calcQuer(caveList, linie, linie.getQuerRechts(), ribbon, farben);
            }
            if (linie.getQuerOben() != null) {
                calcQuer(caveList, linie, linie.getQuerOben(), ribbon, farben);
            }
            if (linie.getQuerUnten() != null) {
                calcQuer(caveList, linie, linie.getQuerUnten(), ribbon, farben);
            }
        }
    }

    // Projects grid entries the same way as calcFrame: 3D points as they are, frame colour.
    public void calcGrid(ObservableList<Huf6hle> caveList, ObservableList<Linie> caveFrame, Farben farben) {

        for (Linie linie : caveFrame) {

            matrix.MultLinie(linie.getPunktRef3D(), linie.getPunkt3D(), linie.getPunktRefDC(), linie.getPunktDC());
            linie.setColor(farben.getRahmenfarbe());
        }
    }
    
    // Subtracts from every contour point the first cave's UTM x and y, plus a z value: the cave z
    // minus its altitude for SEEHÖHE, the altitude otherwise. The point is then projected. The
    // colour is fixed by the background setting, and caveList must not be empty.
    public void calcContour(ObservableList<Huf6hle> caveList, ObservableList<Linie> caveContour, Farben farben, Ribbon ribbon) {

        double x = caveList.get(0).getUtmX();
        double y = caveList.get(0).getUtmY();
        double z;
        Color color;
        
        if (ribbon.getHöhenBezug() == Huf6henBezug.SEEHÖHE) {
        
            z = caveList.get(0).getZ() - caveList.get(0).getAlt();
        } else {
        
            z = caveList.get(0).getAlt();
        }
        
        if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
            color = Color.web("0xcc8033a0");
        } else {
            color = Color.web("0xffa040a0");
        }
        
        for (Linie linie : caveContour) {

            Punkt p1 = new Punkt(linie.getRefX() - x, linie.getRefY() - y, linie.getRefZ() - z);
            Punkt p2 = new Punkt(linie.getX() - x, linie.getY() - y, linie.getZ() - z);
            
            matrix.MultLinie(p1, p2, linie.getPunktRefDC(), linie.getPunktDC());
            linie.setColor(color);
        }
    }

    // Black only on screen with the black background; printing always gets white.
    public Color calcBackground(Ribbon ribbon) {

        if (!printing && ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
        
            return Color.BLACK;
        } else {
        
            return Color.WHITE;
        }
    }
    
    // Maps a line onto a colour scale through a range from 0 to 1. For DATUM the range is 1 minus
    // the line's day offset from the earliest date over the whole day span, so the newest lines
    // get 0. For RING it is the line's adjustment over the largest one. Otherwise it is the line's
    // absolute z within minz..maxz. MAPS, VOLUMEN and EXPORT take one of 16 prism colours; the
    // other views blend linearly between the six stops in r, g and b. The colour index is set as a
    // side effect.
    public Color calcColor(Linie linie, DisplayTypes displayType, LayoutLineColors layoutlineColor, Farben farben) {

        double[] r = {1.0, 0.0, 0.0, 0.0, 1.0, 1.0};
        double[] g = {0.0, 0.0, 1.0, 1.0, 1.0, 0.0};
        double[] b = {1.0, 1.0, 1.0, 0.0, 0.0, 0.0};
        double range;

        switch (layoutlineColor) {
            case DATUM:
                
                if (linie.getDatum() != null && !getMaxDatum().equals(getMinDatum())) {

                    range = 1.0 - (double)ChronoUnit.DAYS.between(getMinDatum(), linie.getDatum()) / (double)ChronoUnit.DAYS.between(getMinDatum(), getMaxDatum());
                } else {
                    range = 1.0;
                }
                break;
            case RING:

                // With no adjustment at all, or for a line without one, RING returns the frame
                // colour at once and skips the scale.
                if (getMaxAusgleich() < 0.0001) {
                
                    linie.setColorIndex(farben.getRahmenFarbIndex());
                    return farben.getRahmenfarbe();
                }
            
                if (linie.getAusgleich() < 0.0001) {
                
                    linie.setColorIndex(farben.getRahmenFarbIndex());
                    return farben.getRahmenfarbe();
                }
            
                range = linie.getAusgleich() / getMaxAusgleich();
                break;
            default:

                if (getMaxz() == getMinz()) {
                    range = 0.0;
                } else {
                    // The line's z is relative to its cave, so the cave z is added before
                    // comparing with the global bounds.
                    range = (linie.getZ() + linie.getCave().getZ() - getMinz()) / (getMaxz() - getMinz());
                }
                break;
        }

        // Clamping to 0.999 rather than 1 keeps the indices below in range. 0.999 * 16 floors to
        // 15, and 0.999 * 5 = 4.995 uses stops 4 and 5, whereas 1.0 would ask for stop 6.
        range = Math.max(0.0, Math.min(0.999, range));
        
        if (displayType == DisplayTypes.MAPS || displayType == DisplayTypes.VOLUMEN || displayType == DisplayTypes.EXPORT) {

            long index = (long)Math.floor(range * 16);
            linie.setColorIndex(index);
            return farben.getPrisma(index);
            
        } else {
            
            // Blends between neighbouring stops. For example, range 0.5 becomes 2.5, halfway
            // between stop 2 (0, 1, 1) and stop 3 (0, 1, 0), which gives (0, 1, 0.5).
            range = range * 5.0;
            
            double red   = (1.0 - range % 1.0) * r[(int)range] + range % 1.0 * r[(int)range + 1];
            double green = (1.0 - range % 1.0) * g[(int)range] + range % 1.0 * g[(int)range + 1];
            double blue  = (1.0 - range % 1.0) * b[(int)range] + range % 1.0 * b[(int)range + 1];
            linie.setColorIndex(0);
            
            return Color.color(red, green, blue);
        }
    }

    public void drawBackground(GraphicsContext gc, double width, double height, Ribbon ribbon) {
        
        gc.setFill(calcBackground(ribbon));
        gc.fillRect(0.0, 0.0, width, height);
    }
    
    // Draws survey lines, their cross lines, outlines and labels. Device points are centred on the
    // canvas and y is flipped, so positive device y runs upward. A device z of -1.0 suppresses a
    // line or its label. Line width, dash length and label offsets grow with scale, and OPENTOPO
    // uses a wider line and a bold 12-point font.
    public void drawLines(ObservableList<Linie> lines, GraphicsContext gc, double width, double height, Ribbon ribbon) {

        x_alt = Double.MAX_VALUE;
        y_alt = Double.MAX_VALUE;

        gc.setTextAlign(TextAlignment.LEFT);
        
        if (displayType != DisplayTypes.OPENTOPO) {
            
            // Line width is half the scale but never below 1 pixel.
            gc.setLineWidth(Math.max(1.0, scale / 2.0));
            gc.setFont(Font.font("System"));
        } else {
            
            gc.setLineWidth(Math.max(1.0, scale * 2.0));
            gc.setFont(Font.font("System", FontWeight.BOLD, 12.0));
        }

        for (Linie linie : lines) {

            gc.setLineDashes(null);
            
            // Cross lines appear only in ALLE or QUERSCHNITTE. Left and right are hidden in
            // LÄNGSSCHNITT, and up and down in GRUNDRISS, except on profile copies, which show all
            // four.
            if (ribbon.getLayoutLinien() == LayoutLinien.ALLE || ribbon.getLayoutLinien() == LayoutLinien.QUERSCHNITTE) {

                if (linie.getQuerLinks() != null && (displayType != DisplayTypes.LÄNGSSCHNITT || linie.getGridType() == GridTypes.PROFIL)) {
                    drawQuer(linie.getQuerLinks(), gc, width, height);
                }
                if (linie.getQuerRechts() != null && (displayType != DisplayTypes.LÄNGSSCHNITT || linie.getGridType() == GridTypes.PROFIL)) {
                    drawQuer(linie.getQuerRechts(), gc, width, height);
                }
                if (linie.getQuerOben() != null && (displayType != DisplayTypes.GRUNDRISS || linie.getGridType() == GridTypes.PROFIL)) {
                    drawQuer(linie.getQuerOben(), gc, width, height);
                }
                if (linie.getQuerUnten() != null && (displayType != DisplayTypes.GRUNDRISS || linie.getGridType() == GridTypes.PROFIL)) {
                    drawQuer(linie.getQuerUnten(), gc, width, height);
                }
            }
            
            // Quader outlines are drawn whenever present; calcQuader leaves the list empty when
            // they are switched off.
            for (Linie l : linie.getQuader()) {

                drawQuer(l, gc, width, height);
            }

            // Profile copies are dashed, 8 * scale on and 8 * scale off. The dash applies to this
            // line only, because the loop resets it for the next line.
            if (linie.getGridType() == GridTypes.PROFIL && displayType != DisplayTypes.OPENTOPO) {

                gc.setLineDashes(new double[]{8.0 * scale, 8.0 * scale});
            }

            // Helper lines, those with an empty punkt, are drawn only for ALLE and HILFSLINIEN.
            if (!linie.getPunkt().isEmpty() || ribbon.getLayoutLinien() == LayoutLinien.ALLE || ribbon.getLayoutLinien() == LayoutLinien.HILFSLINIEN) {

                double refx = width / 2.0 + linie.getPunktRefDC().x;
                double refy = height / 2.0 - linie.getPunktRefDC().y;
                double x = width / 2.0 + linie.getPunktDC().x;
                double y = height / 2.0 - linie.getPunktDC().y;

                if (linie.getPunktDC().z != -1.0) {

                    gc.setStroke(linie.getColor());
                    gc.strokeLine(refx, refy, x, y);
                }
            
                if (!linie.getText().isEmpty()) {
                
                    // A label is written only if its point is visible, inside the canvas, and at
                    // least 12 * scale away from the previous label in x or y. The previous
                    // position moves on for every labelled line, drawn or not, so a dense run of
                    // points is thinned out rather than stacked.
                    if (linie.getPunktDC().z != -1.0 && (Math.abs(x - x_alt) >= scale * 12.0 || Math.abs(y - y_alt) >= scale * 12.0) && x >= 0.0 && x <= width && y >= 0.0 && y <= height) {
                    
                        gc.setFill(linie.getColor());
                        gc.fillText(linie.getText(), x + scale * 6.0, y - scale * 6.0);
                    }
                    
                    x_alt = x;
                    y_alt = y;
                }
            }
        }

        // Leaves the context with no dash and the plain system font for the next drawer.
        gc.setLineDashes(null);
        gc.setFont(Font.font("System"));
    }
    
    // Draws only survey lines, all in one grey chosen for printing or for the current background,
    // with no labels, cross lines or outlines.
    public void drawGrayLines(ObservableList<Linie> lines, GraphicsContext gc, double width, double height, Ribbon ribbon) {

        x_alt = Double.MAX_VALUE;
        y_alt = Double.MAX_VALUE;

        gc.setTextAlign(TextAlignment.LEFT);
        
        if (displayType != DisplayTypes.OPENTOPO) {
            
            gc.setLineWidth(Math.max(1.0, scale / 2.0));
        } else {
            
            gc.setLineWidth(Math.max(1.0, scale * 2.0));
        }

        Color gray;
        
        if (isPrinting()) {
            
            gray = Color.GRAY;
        } else if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
            
            gray = Color.LIGHTGRAY;
        } else {
            
            gray = Color.DIMGRAY;
        }

        for (Linie linie : lines) {

            gc.setLineDashes(null);
            
            if (!linie.getPunkt().isEmpty()) {

                double refx = width / 2.0 + linie.getPunktRefDC().x;
                double refy = height / 2.0 - linie.getPunktRefDC().y;
                double x = width / 2.0 + linie.getPunktDC().x;
                double y = height / 2.0 - linie.getPunktDC().y;

                if (linie.getPunktDC().z != -1.0) {

                    gc.setStroke(gray);
                    gc.strokeLine(refx, refy, x, y);
                }
            }
        }
    }
        
    // Marks each visible survey end point, skipping points that lie within 12 pixels of the
    // previous one in both x and y; this spacing does not scale. LINIEN draws an X where the
    // line's reference gang and point equal its own, and a tick across the line otherwise. KREISE
    // draws a circle.
    public void drawMarkers(ObservableList<Linie> lines, GraphicsContext gc, double width, double height, Ribbon ribbon) {

        x_alt = Double.MAX_VALUE;
        y_alt = Double.MAX_VALUE;

        gc.setLineWidth(Math.max(1.0, scale / 2.0));
        gc.setLineDashes(null);
        
        for (Linie linie : lines) {

            if (!linie.getPunkt().isEmpty()) {

                double refx = width / 2.0 + linie.getPunktRefDC().x;
                double refy = height / 2.0 - linie.getPunktRefDC().y;
                double x = width / 2.0 + linie.getPunktDC().x;
                double y = height / 2.0 - linie.getPunktDC().y;
                
                if (linie.getPunktDC().z != -1.0 && (Math.abs(x - x_alt) >= 12.0 || Math.abs(y - y_alt) >= 12.0) && x >= 0.0 && x <= width && y >= 0.0 && y <= height) {
                    
                    gc.setStroke(linie.getColor());

                    if (ribbon.getLayoutMarkierung() == LayoutMarkierung.LINIEN && linie.getRefGang() == linie.getGang() && linie.getRefPunkt().equals(linie.getPunkt())) {
                    
                        gc.strokeLine(x - scale * 4.0, y - scale * 4.0, x + scale * 4.0, y + scale * 4.0);
                        gc.strokeLine(x - scale * 4.0, y + scale * 4.0, x + scale * 4.0, y - scale * 4.0);
                    
                    } else if (ribbon.getLayoutMarkierung() == LayoutMarkierung.LINIEN && (Math.abs(refx - x) >= 0.01 || Math.abs(refy - y) >= 0.01)) {
                    
                        // alpha is the direction from the end point back to the reference point.
                        // The stroke from (x + 5s sin, y - 5s cos) to (x - 5s sin, y + 5s cos) is
                        // perpendicular to it, 10 * scale long and centred on the point. A
                        // horizontal line gives alpha 0 or pi, and so a vertical tick.
                        double alpha = Math.atan2(refy - y, refx - x);
                        gc.strokeLine(x + scale * 5.0 * Math.sin(alpha), y - scale * 5.0 * Math.cos(alpha), x - scale * 5.0 * Math.sin(alpha), y + scale * 5.0 * Math.cos(alpha));
                        
                    } else if (ribbon.getLayoutMarkierung() == LayoutMarkierung.KREISE) {
                        
                        gc.strokeOval(x - scale * 4.0, y - scale * 4.0, scale * 8.0, scale * 8.0);
                    }
                }

                x_alt = x;
                y_alt = y;
            }
        }
    }

    // Draws a crosshair 40 * scale wide with a circle of 16 * scale at the cursor line's end
    // point. If a measure line is given and visible, it also draws a dashed line to it. Nothing is
    // drawn when the cursor line is null or not visible.
    public void drawCursor(Linie linieCursor, Linie linieMess, GraphicsContext gc, double width, double height, Ribbon ribbon) {

        Color gray;
        
        if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
            
            gray = Color.LIGHTGRAY;
        } else {
            
            gray = Color.DIMGRAY;
        }

        if (linieCursor != null && linieCursor.getPunktDC().z != -1.0) {

            gc.setLineWidth(Math.max(1.0, scale / 2.0));
            gc.setLineDashes(null);

            double x = width / 2.0 + linieCursor.getPunktDC().x;
            double y = height / 2.0 - linieCursor.getPunktDC().y;
            
            gc.setStroke(gray);
            gc.strokeLine(x - scale * 20.0, y, x + scale * 20.0, y);
            gc.strokeLine(x, y + scale * 20.0, x, y - scale * 20.0);
            gc.strokeOval(x - scale * 8.0, y - scale * 8.0, scale * 16.0, scale * 16.0);

            if (linieMess != null && linieMess.getPunktDC().z != -1.0) {

                gc.setLineDashes(new double[]{8.0 * scale, 8.0 * scale});
                
                double xMess = width / 2.0 + linieMess.getPunktDC().x;
                double yMess = height / 2.0 - linieMess.getPunktDC().y;

                gc.strokeLine(x, y, xMess, yMess);
                gc.setLineDashes(null);
            }
        }
    }

    // Draws every frame line in its own colour. Unlike drawLines it does not check punkt and draws
    // no text.
    public void drawFrame(ObservableList<Linie> lines, GraphicsContext gc, double width, double height, Ribbon ribbon) {

        gc.setLineWidth(Math.max(1.0, scale / 2.0));
        gc.setLineDashes(null);
        
        for (Linie linie : lines) {

            double refx = width / 2.0 + linie.getPunktRefDC().x;
            double refy = height / 2.0 - linie.getPunktRefDC().y;
            double x = width / 2.0 + linie.getPunktDC().x;
            double y = height / 2.0 - linie.getPunktDC().y;
                
            if (linie.getPunktDC().z != -1.0) {
            
                gc.setStroke(linie.getColor());
                gc.strokeLine(refx, refy, x, y);
            }
        }
    }

    // Draws grid entries by type: ticks of 10 * scale for X and Y, dotted sheet lines, filled
    // selection rectangles, and the tick, height and title labels. An entry that is closer to the
    // previous drawn one than 48 * scale in x and 24 * scale in y is skipped entirely, so crowded
    // ticks thin out. The fill colour is fixed by the background setting.
    public void drawGrid(ObservableList<Linie> lines, GraphicsContext gc, double width, double height, Ribbon ribbon) {

        x_alt = Double.MAX_VALUE;
        y_alt = Double.MAX_VALUE;

        gc.setLineWidth(Math.max(1.0, scale / 2.0));
        
        if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
            
            gc.setFill(Color.web("0x7d23b950"));
        } else {
            
            gc.setFill(Color.web("0x7d23b928"));
        }

        for (Linie linie : lines) {

            double refx = width / 2.0 + linie.getPunktRefDC().x;
            double refy = height / 2.0 - linie.getPunktRefDC().y;
            double x = width / 2.0 + linie.getPunktDC().x;
            double y = height / 2.0 - linie.getPunktDC().y;

            if (linie.getPunktDC().z != -1.0 && (Math.abs(x - x_alt) >= scale * 48.0 || Math.abs(y - y_alt) >= scale * 24.0)) {

                gc.setLineDashes(null);
                gc.setStroke(linie.getColor());
            
                switch (linie.getGridType()) {
                    case X:
                    case XTEXT:
                        gc.strokeLine(x, y - scale * 5.0, x, y + scale * 5.0);
                        break;
                    case Y:
                    case YTEXT:
                        gc.strokeLine(x - scale * 5.0, y, x + scale * 5.0, y);
                        break;
                    case TEILBLATT:
                        
                        gc.setLineDashes(new double[]{scale * 2.0, scale * 8.0});
                        gc.strokeLine(refx, refy, x, y);
                        break;
                    case AUSWAHL:
                        
                        // The AUSWAHL entry's two points are opposite corners of its cell, so the
                        // filled rectangle covers that cell. Setting y to Double.MAX_VALUE makes
                        // the text test fail and lets the next entry pass the distance check.
                        gc.fillRect(refx, refy, x - refx, y - refy);
                        
                        y = Double.MAX_VALUE;
                        break;
                }
            
                if (!linie.getText().isEmpty() && x >= 0.0 && x <= width && y >= 0.0 && y <= height) {
                    
                    gc.setFill(linie.getColor());
                    
                    // XTEXT labels are centred 20 * scale below their tick, YTEXT and ZTEXT labels
                    // start 10 * scale to the right of it, and the title is centred 12 * scale
                    // above its point.
                    switch (linie.getGridType()) {
                        case XTEXT:
                            
                            gc.setTextAlign(TextAlignment.CENTER);
                            gc.fillText(linie.getText(), x, y + scale * 20.0);
                            break;
                        case YTEXT:
                        case ZTEXT:
                            
                            gc.setTextAlign(TextAlignment.LEFT);
                            gc.fillText(linie.getText(), x + scale * 10.0, y + scale * 3.0);
                            break;
                        case TITEL:
                            
                            gc.setTextAlign(TextAlignment.CENTER);
                            gc.fillText(linie.getText(), x, y - scale * 12.0);
                            break;
                    }
                }

                x_alt = x;
                y_alt = y;
            }
        }
    }

    // Joins consecutive contour lines into polylines, which cuts the number of stroke calls. A
    // polyline starts at the reference point of the first visible line and then gains each line's
    // end point.
    public void drawContour(ObservableList<Linie> lines, GraphicsContext gc, double width, double height, Ribbon ribbon) {

        double lastx = Double.MAX_VALUE;
        double lasty = Double.MAX_VALUE;
        double lastz = Double.MAX_VALUE;
        int points = 0;
        
        gc.setLineWidth(Math.max(1.0, scale / 2.0));
        gc.setLineDashes(null);

        for (Linie linie : lines) {
            
            double refx = width / 2.0 + linie.getPunktRefDC().x;
            double refy = height / 2.0 - linie.getPunktRefDC().y;
            double x = width / 2.0 + linie.getPunktDC().x;
            double y = height / 2.0 - linie.getPunktDC().y;
            double z = linie.getPunktDC().z;

            // The first visible line opens the polyline at its reference point.
            if (points == 0 && z != -1.0) {
                
                pointsx[points] = refx;
                pointsy[points] = refy;
                points++;
            }

            // Flush the polyline when it breaks off, leaves the view or the buffer is full
            if ((lastx != Double.MAX_VALUE && ((refx != lastx && refy != lasty) || (lastz != -1.0 && z == -1.0))) || points == 100) {

                // The polyline so far is stroked, then restarted at this line's reference point so
                // the new run keeps its start.
                gc.setStroke(linie.getColor());
                gc.strokePolyline(pointsx, pointsy, points);

                points = 0;

                pointsx[points] = refx;
                pointsy[points] = refy;
                points++;
            }
            // Every line's end point is appended. The flush test above runs first, so the buffer
            // always has room.
            pointsx[points] = x;
            pointsy[points] = y;
            points++;

            // The last line strokes whatever remains, provided its point is visible.
            if (linie == lines.get(lines.size() - 1) && z != -1.0) {

                gc.setStroke(linie.getColor());
                gc.strokePolyline(pointsx, pointsy, points);
            }

            lastx = x;
            lasty = y;
            lastz = z;
        }
    }

    // Draws one line between its projected points unless its device z is -1.0. It is used for
    // cross lines and outlines and sets no width or dashes of its own.
    public void drawQuer(Linie linie, GraphicsContext gc, double width, double height) {

        double refx = width / 2.0 + linie.getPunktRefDC().x;
        double refy = height / 2.0 - linie.getPunktRefDC().y;
        double x = width / 2.0 + linie.getPunktDC().x;
        double y = height / 2.0 - linie.getPunktDC().y;
                
        if (linie.getPunktDC().z != -1.0) {
                
            gc.setStroke(linie.getColor());
            gc.strokeLine(refx, refy, x, y);
        }
    }

    // Paints white strips over the page margins. The top and bottom strips are half of marginX
    // tall and the left and right strips half of marginY wide, each ending max(1, scale / 4) short
    // of the margin edge.
    public void drawClipping(GraphicsContext gc, double width, double height, double marginX, double marginY) {
        
        gc.setFill(Color.WHITE);
        gc.fillRect(0.0, 0.0, width, marginX / 2.0 - Math.max(1.0, scale / 4.0));
        gc.fillRect(0.0, height - marginX / 2.0 + Math.max(1.0, scale / 4.0), width, height);
        gc.fillRect(0.0, 0.0, marginY / 2.0 - Math.max(1.0, scale / 4.0), height);
        gc.fillRect(width - marginY / 2.0 + Math.max(1.0, scale / 4.0), 0.0, width, height);
    }
    
    // Rounds a rough step to 1, 2, 5 or 10 times a power of ten. fact is 10 to the truncated
    // log10, so 37 gives 10 and any value from 1 to just below 10 gives 1. The mantissa divided by
    // 1.41 picks the step: 37 gives 2.62 and so 50, 25 gives 1.77 and so 20, and 80 gives 5.67 and
    // so 100. The result is never below 1.
    private double calcOpt(double opt) {
        
        double fact = Math.pow(10.0, (int)Math.log10(opt));
        double log1 = opt / fact / 1.41;
        
        if (log1 > 5.0) {
        
            opt = 10.0 * fact;
        } else if (log1 > 2.0) {
        
            opt = 5.0 * fact;
        } else if (log1 > 1.0) {
        
            opt = 2.0 * fact;
        } else {
        
            opt = fact;
        }
        
        return Math.max(1.0, opt);
    }
    
    // Hit test in screen pixels. It returns the first survey line whose end point lies within 10
    // pixels of the click in both x and y, using the same centring and y flip as the draw methods.
    // Only when none is found and helper lines are shown does it try helper lines. It returns null
    // when nothing is close.
    public Linie searchLine(ObservableList<Linie> lines, double x, double y, double width, double height, Ribbon ribbon) {

        Linie foundLine = null;
        
        for (Linie linie : lines) {
            
            if (!linie.getPunkt().isEmpty() && Math.abs(x - (width / 2.0 + linie.getPunktDC().x)) <= 10.0 && Math.abs(y - (height / 2.0 - linie.getPunktDC().y)) <= 10.0) {

                foundLine = linie;
                break;
            }
        }
        
        if (foundLine == null && (ribbon.getLayoutLinien() == LayoutLinien.ALLE || ribbon.getLayoutLinien() == LayoutLinien.HILFSLINIEN)) {
            
            for (Linie linie : lines) {
            
                if (linie.getPunkt().isEmpty() && Math.abs(x - (width / 2.0 + linie.getPunktDC().x)) <= 10.0 && Math.abs(y - (height / 2.0 - linie.getPunktDC().y)) <= 10.0) {

                    foundLine = linie;
                    break;
                }
            }        
        }

        return foundLine;
    }

    // Hit test for the volume view. It compares x and y directly with the device point, without
    // centring or flipping, within 25 units. Helper lines and lines shorter than 0.01 are ignored.
    public Linie searchVolume(ObservableList<Linie> lines, double x, double y) {

        Linie foundLine = null;
        
        for (Linie linie : lines) {
            
            if (!linie.getPunkt().isEmpty() && Math.abs(linie.getLänge()) >= 0.01 && Math.abs(x - linie.getPunktDC().x) <= 25.0 && Math.abs(y - linie.getPunktDC().y) <= 25.0) {

                foundLine = linie;
                break;
            }
        }
        
        return foundLine;
    }
}
