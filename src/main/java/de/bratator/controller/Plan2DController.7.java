package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Matrix;
import de.bratator.animation.Plan2D;
import de.bratator.draw.DrawModus;
import de.bratator.draw.Element;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.PlanModus;
import de.bratator.model.Ansicht;
import de.bratator.model.Farben;
import de.bratator.model.Huf6hle;
import de.bratator.model.Linie;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.model.Sheet;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;

public class Plan2DController {
    // Verweis auf Main-Application
    private BrataTor mainApp;
    private Ansicht ansicht = null;
    private Plan2D plan = new Plan2D();
    private Canvas canvas = null;
    private GraphicsContext gc = null;
    private double fitZoom;
    private Linie linieCursor = null;
    private Linie linieMess = null;
    private ObservableList<Linie> caveData = null;
    private ObservableList<Linie> caveFrame;
    private ObservableList<Linie> caveGrid;
    private ObservableList<Linie> caveProfile;
    private CaveDataTableController cavedatatableController;
    private ElementController elementController;
    private RibbonController ribbonController;

    // Flags
    private boolean status;
    private boolean touch = false;
    private boolean start = false;
    private boolean redraw = false;

    // Zeichnungen
    ObservableList<Zeichnung> allDrawings = null;
    Zeichnung zeichnung = null;
    Zeichnung draftZeichnung = null;
    DrawModus modus = DrawModus.VIEW;
    javafx.scene.shape.Polyline polyline = new javafx.scene.shape.Polyline();
    javafx.scene.shape.Polyline polygon = new javafx.scene.shape.Polyline();
    Circle circle = new Circle();
    TextArea textField = new TextArea();
    Element textElement = null;
    Element textElementLast = null;
    TextField bezeichnungField = new TextField();
    Color drawColor = Color.BLACK;
    Color backgroundColor = Color.WHITE;
    Image draftImage = null;
    ObservableList<Element> sketch = FXCollections.observableArrayList();

    // Verweis auf FXML-Elemente
    @FXML
    private VBox plan2DView;
    @FXML
    private Pane plan2D;

    /**
     * Rebuilds the live canvas and its overlay nodes and starts the frame thread if needed. It
     * does nothing beyond storing caveData when the view is hidden or no cave is loaded.
     */
    public void load2DLines(ObservableList<Sheet> caveSheet, ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben) {
        status = false;
        touch = false;

        this.caveData = caveData;

        if (this.plan2D.isVisible()) {
            if (caveList.size() > 0) {
                this.plan.modus = PlanModus.MOVE;
                // INIT
                if (this.ansicht.isInit()) {
                    this.plan.Init(ribbon.getDisplayType());
                    if (this.ansicht.getZoom() == 0)
                        this.ribbonController.handlePlan_Übersicht();
                    this.ansicht.setInit(false);
                    this.ansicht.setCenter(false);
                }
                // Übersicht
                if (this.ansicht.isCenter()) {
                    this.plan.Init(ribbon.getDisplayType());
                    this.ribbonController.handlePlan_Übersicht();
                    this.ansicht.setCenter(false);
                }
                // Drucken
                this.ansicht.setPrinting(false);
                // fitZoom follows the current view size, so it is recomputed on every call.
                this.fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight());

                // Seiten
                calcTeilblätter();
                // Without an open file the legend gets an empty file name.
                String filename = "";
                if (this.mainApp.getFile() != null)
                    filename = this.mainApp.getFile().getName();
                this.ansicht.prepare2DLegende(caveSheet, caveList, filename, ribbon);
                this.ansicht.prepareProfile(caveList, caveData, this.mainApp.getDataModel(), this.ansicht.getDisplayType(), ribbon, farben);
                this.caveFrame = this.ansicht.getCaveFrame();
                this.caveGrid = this.ansicht.getCaveGrid();
                this.caveProfile = this.ansicht.getCaveProfile();
                // Child order is the paint order: the canvas first, then the overlays above it.
                this.plan2D.getChildren().clear();
                // The canvas is sized to the view at this moment; a resize needs another call to
                // get a matching canvas.
                this.canvas = new Canvas(this.plan2DView.getWidth(), this.plan2DView.getHeight());
                this.gc = this.canvas.getGraphicsContext2D();

                this.ansicht.drawBackground(gc, this.plan2DView.getWidth(), this.plan2DView.getHeight(), ribbon);

                this.plan2D.getChildren().add(this.canvas);
                this.plan2D.getChildren().add(this.polyline);
                this.plan2D.getChildren().add(this.polygon);
                this.plan2D.getChildren().add(this.circle);
                this.plan2D.getChildren().add(this.textField);
                this.plan2D.getChildren().add(this.bezeichnungField);

                this.circle.setFill(Color.TRANSPARENT);
                this.circle.setRadius(-1);

                this.polygon.getPoints().clear();
                // toBack makes the polygon the first child, so it is rendered beneath the canvas.
                this.polygon.toBack();

                this.textField.setVisible(false);
                this.textElement = null;
                this.textElementLast = null;

                this.bezeichnungField.setVisible(false);

                // A black layout background swaps the draw and erase colours and uses a lighter
                // frame colour so it stays visible.
                if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
                    farben.setRahmenfarbe(Color.LIGHTGRAY);
                    this.drawColor = Color.WHITE;
                    this.backgroundColor = Color.BLACK;
                } else {
                    farben.setRahmenfarbe(Color.DIMGRAY);
                    this.drawColor = Color.BLACK;
                    this.backgroundColor = Color.WHITE;
                }

                // Layout is calculated for both the survey lines and the profile lines.
                this.ansicht.calcLayout(caveList, caveData, this.ansicht.getDisplayType(), ribbon, farben);
                this.ansicht.calcLayout(caveList, caveProfile, this.ansicht.getDisplayType(), ribbon, farben);

                this.linieCursor = cavedatatableController.getFirstSelectedLine();
                // A selected line that is not part of the current data is not drawn as the cursor.
                if (!caveData.contains(linieCursor))
                    this.linieCursor = null;
                this.linieMess = null;

                // Only one frame thread may run: it is started only while no animation is active,
                // and a later call just rebuilds the canvas for it. The thread keeps using the
                // caveList, caveData, grayData and setup passed to the call that started it.
                if (!this.plan.isAnimation()) {
                    this.plan.Start();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (Plan2DController.this.plan.isAnimation()) {
                                try {
                                    // The frame interval comes from the setup captured when the
                                    // thread started, not from the data model.
                                    Thread.sleep(setup.getFrameTime());
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                                // Checked again after the sleep so no frame is queued once the
                                // animation has stopped.
                                if (Plan2DController.this.plan.isAnimation())
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Ribbon, setup and colours are read fresh from the
                                            // data model each frame, so changes to them show up on
                                            // the next frame.
                                            Ribbon ribbon = Plan2DController.this.mainApp.getDataModel().getRibbon();
                                            Setup setup = Plan2DController.this.mainApp.getDataModel().getSetup();
                                            Farben farben = Plan2DController.this.mainApp.getDataModel().getFarben();
                                            if (Plan2DController.this.plan.modus == PlanModus.MOVE) {
                                            }
                                            Plan2DController.this.status = true;
                                            // The effective zoom is the view zoom times fitZoom. A
                                            // null matrix means nothing is drawn this frame and
                                            // the canvas keeps its last image.
                                            Matrix m = Plan2DController.this.plan.NaechstesBild(Plan2DController.this.ansicht.getPunktZoom(), Plan2DController.this.ansicht.getZoom() * Plan2DController.this.fitZoom);
                                            if (m != null) {
                                                // Below a diameter of 0.01 the frame is skipped
                                                // entirely.
                                                if (Plan2DController.this.ansicht.getDiameter() >= 0.01) {
                                                    // The matrix must be set before the calc calls,
                                                    // which project the lines with it.
                                                    Plan2DController.this.ansicht.setMatrix(m);
                                                    Plan2DController.this.ansicht.calcLinien(caveList, caveData, Plan2DController.this.ansicht.getDisplayType(), ribbon, farben, setup);
                                                    Plan2DController.this.ansicht.calcLinien(caveList, grayData, Plan2DController.this.ansicht.getDisplayType(), ribbon, farben, setup);
                                                    Plan2DController.this.ansicht.calcProfile(caveList, Plan2DController.this.caveProfile, ribbon, farben);
                                                    Plan2DController.this.ansicht.calcFrame(caveList, Plan2DController.this.caveFrame, farben);
                                                    Plan2DController.this.ansicht.calcGrid(caveList, Plan2DController.this.caveGrid, farben);
                                                    Plan2DController.this.ansicht.setScale(1);
                                                    // The background is painted first and clears the
                                                    // previous frame; everything after it is drawn on
                                                    // top in call order.
                                                    Plan2DController.this.ansicht.drawBackground(Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);
                                                    if (Plan2DController.this.zeichnung != null) {
                                                        if (Plan2DController.this.draftZeichnung != null)
                                                            Plan2DController.this.draftZeichnung.drawDraft(Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), Plan2DController.this.calcDrawCenter(), Plan2DController.this.ansicht.getZoom() * Plan2DController.this.fitZoom / 100.0, Plan2DController.this.ansicht.getMaßstabDouble(), ribbon, Plan2DController.this.draftImage, Plan2DController.this.sketch);
                                                        // Drawings are painted in reverse, so index 0 ends
                                                        // up on top.
                                                        for (int i = Plan2DController.this.allDrawings.size() - 1; i >= 0; i--) {
                                                            Zeichnung drawing = Plan2DController.this.allDrawings.get(i);
                                                            if (drawing.isSelected() && (Plan2DController.this.mainApp.getDataModel().getRibbon().isLayoutZeichnung())) {
                                                                drawing.setModus(Plan2DController.this.modus);
                                                                drawing.setEraseColor(Plan2DController.this.backgroundColor);
                                                                // In VIEW mode every selected drawing uses the
                                                                // normal colour. In the other modes only the active
                                                                // drawing does, and the rest are greyed out.
                                                                if (Plan2DController.this.modus == DrawModus.VIEW || drawing == Plan2DController.this.zeichnung)
                                                                    drawing.setDefaultColor(Plan2DController.this.drawColor);
                                                                else
                                                                    drawing.setDefaultColor(Color.GRAY);
                                                                drawing.setMainApp(Plan2DController.this.mainApp);
                                                                // The drawing scale is zoom * fitZoom / 100, e.g.
                                                                // zoom 150 and fitZoom 2 give 3.0.
                                                                drawing.drawElements(Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), Plan2DController.this.calcDrawCenter(), Plan2DController.this.ansicht.getZoom() * Plan2DController.this.fitZoom / 100.0, Plan2DController.this.ansicht.getMaßstabDouble(), setup, ribbon, Plan2DController.this.mainApp.getDataModel().getSymbole());
                                                            }
                                                        }
                                                        if (Plan2DController.this.zeichnung.isDrawGrid() && (Plan2DController.this.mainApp.getDataModel().getRibbon().isLayoutZeichnung()))
                                                            Plan2DController.this.zeichnung.drawGrid(Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), Plan2DController.this.calcDrawCenter(), Plan2DController.this.ansicht.getZoom() * Plan2DController.this.fitZoom / 100.0, Plan2DController.this.ansicht.getMaßstabDouble(), Plan2DController.this.drawColor);
                                                    }

                                                    Plan2DController.this.gc.setLineCap(StrokeLineCap.SQUARE);
                                                    Plan2DController.this.gc.setFont(Font.font("SansSerif", 12));

                                                    Plan2DController.this.ansicht.drawGrayLines(grayData, Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);
                                                    Plan2DController.this.ansicht.drawLines(caveData, Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);
                                                    Plan2DController.this.ansicht.drawMarkers(caveData, Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);
                                                    Plan2DController.this.ansicht.drawLines(Plan2DController.this.caveProfile, Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);
                                                    Plan2DController.this.ansicht.drawMarkers(Plan2DController.this.caveProfile, Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);
                                                    Plan2DController.this.ansicht.drawCursor(Plan2DController.this.linieCursor, Plan2DController.this.linieMess, Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);

                                                    Plan2DController.this.ansicht.drawFrame(Plan2DController.this.caveFrame, Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);
                                                    Plan2DController.this.ansicht.drawGrid(Plan2DController.this.caveGrid, Plan2DController.this.gc, Plan2DController.this.plan2DView.getWidth(), Plan2DController.this.plan2DView.getHeight(), ribbon);

                                                    // redraw is one-shot: after one drawn frame the plan
                                                    // returns to MOVE and the flag is cleared.
                                                    if (Plan2DController.this.redraw) {
                                                        Plan2DController.this.plan.modus = PlanModus.MOVE;
                                                        Plan2DController.this.redraw = false;
                                                    }
                                                    if (Plan2DController.this.zeichnung != null)
                                                        Plan2DController.this.elementController.setElement(Plan2DController.this.zeichnung, Plan2DController.this.zeichnung.getLastSelectedElement());
                                                }
                                            }
                                        }
                                    });
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Renders one frame onto a new canvas of the given size and leaves the live canvas alone. It
     * returns null when the view is hidden or no cave is loaded. It does replace the frame, grid
     * and profile lists that the live frames draw, and the printing flag stays set until
     * load2DLines clears it.
     */
    public Node print2DLines(ObservableList<Sheet> caveSheet, ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben, double width, double height, double scale) {
        Canvas canvas = null;
        GraphicsContext gc = null;
        this.caveData = caveData;

        if (this.plan2D.isVisible()) {
            if (caveList.size() > 0) {
                // A local fitZoom for the print size, leaving the screen's fitZoom unchanged.
                double fitZoom = calcFitZoom(width, height);

                this.ansicht.setPrinting(true);

                // Print output always uses the frame colour of the white background.
                farben.setRahmenfarbe(Color.DIMGRAY);

                String filename = "";
                if (this.mainApp.getFile() != null)
                    filename = this.mainApp.getFile().getName();
                this.ansicht.prepare2DLegende(caveSheet, caveList, filename, ribbon);
                this.ansicht.prepareProfile(caveList, caveData, this.mainApp.getDataModel(), this.ansicht.getDisplayType(), ribbon, farben);
                this.caveFrame = this.ansicht.getCaveFrame();
                this.caveGrid = this.ansicht.getCaveGrid();
                this.caveProfile = this.ansicht.getCaveProfile();
                canvas = new Canvas(width, height);
                gc = canvas.getGraphicsContext2D();
                // The matrix is built directly from the current zoom point and zoom, without
                // waiting for an animation frame.
                Matrix m = this.plan.MatrixPlan2D(this.ansicht.getPunktZoom(), this.ansicht.getZoom() * fitZoom);
                if (m != null) {
                    if (this.ansicht.getDiameter() >= 0.01) {
                        this.ansicht.calcLayout(caveList, caveData, this.ansicht.getDisplayType(), ribbon, farben);
                        this.ansicht.calcLayout(caveList, caveProfile, this.ansicht.getDisplayType(), ribbon, farben);
                        this.ansicht.setMatrix(m);
                        this.ansicht.calcLinien(caveList, caveData, this.ansicht.getDisplayType(), ribbon, farben, setup);
                        this.ansicht.calcLinien(caveList, grayData, this.ansicht.getDisplayType(), ribbon, farben, setup);
                        this.ansicht.calcProfile(caveList, caveProfile, ribbon, farben);
                        this.ansicht.calcFrame(caveList, caveFrame, farben);
                        this.ansicht.calcGrid(caveList, caveGrid, farben);
                        // Print scale is 0.71 times the requested scale, e.g. 2 gives 1.42. The
                        // live frames set it back to 1.
                        this.ansicht.setScale(.71 * scale);

                        if (zeichnung != null) {
                            if (draftZeichnung != null)
                                draftZeichnung.drawDraft(gc, width, height, calcDrawCenter(), ansicht.getZoom() * fitZoom / 100.0, ansicht.getMaßstabDouble(), ribbon, draftImage, sketch);
                            for (int i = allDrawings.size() - 1; i >= 0; i--) {
                                final Zeichnung drawing = allDrawings.get(i);
                                if (drawing.isSelected() && (mainApp.getDataModel().getRibbon().isLayoutZeichnung())) {
                                    drawing.setModus(modus);
                                    // Printed drawings are always black on white, whatever the
                                    // layout background.
                                    drawing.setDefaultColor(Color.BLACK);
                                    drawing.setEraseColor(Color.WHITE);
                                    drawing.setMainApp(mainApp);
                                    drawing.drawElements(gc, width, height, this.calcDrawCenter(), ansicht.getZoom() * fitZoom / 100.0, ansicht.getMaßstabDouble(), setup, ribbon, mainApp.getDataModel().getSymbole());
                                }
                            }
                        }
                        // 8.52 is 12 * 0.71, so printed text matches the 12-point screen font
                        // under the same factor.
                        gc.setFont(Font.font("SansSerif", 8.52 * scale));
                        gc.setLineCap(StrokeLineCap.SQUARE);

                        // Same layer order as on screen, but without the cursor.
                        this.ansicht.drawGrayLines(grayData, gc, width, height, ribbon);
                        this.ansicht.drawLines(caveData, gc, width, height, ribbon);
                        this.ansicht.drawMarkers(caveData, gc, width, height, ribbon);
                        this.ansicht.drawLines(this.caveProfile, gc, width, height, ribbon);
                        this.ansicht.drawMarkers(this.caveProfile, gc, width, height, ribbon);

                        this.ansicht.drawFrame(this.caveFrame, gc, width, height, ribbon);

                        this.ansicht.drawGrid(this.caveGrid, gc, width, height, ribbon);
                    }
                }
            }
        }
        return canvas;
    }
}
