package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Plan2D;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Element;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.KeyModusTypes;
import de.bratator.enums.PlanModus;
import de.bratator.model.Ansicht;
import de.bratator.model.Linie;
import de.bratator.model.Punkt;
import java.util.ArrayList;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;

/**
 * Controller of the 2D plan view: keyboard input and survey drawing elements.
 */
public class Plan2DController {

    // Verweis auf Hauptapplikation
    private BrataTor mainApp;
    private Ansicht ansicht = null;
    private Plan2D     plan = new Plan2D();
    private KeyModusTypes keyModus = KeyModusTypes.NONE;
    private double fitZoom;
    private Linie linieCursor = null;
    private Linie linieMess = null;
    // referenced controllers
    private CaveListController       cavelistController;
    private BrataTorController  bratatorController;
    private ElementController        elementController;
    private RibbonController         ribbonController;

    private boolean change = false;

    private boolean undoEsc = false;

    /**************** Vorbereitung für Zeichnung *******************/
    Zeichnung       zeichnung = null;
    ArrayList<Point2D> path  = new ArrayList<>();
    double          rotateSum;
    DrawModus       modus = DrawModus.VIEW;
    Polyline        polygon  = new Polyline();
    Circle          circle   = new Circle();
    TextArea        textField = new TextArea();
    Element         textElement = null, textElementLast = null;
    TextField       bezeichnungField = new TextField();
    Linie           bezeichnungLinie = null;
    Color           color     = Color.BLACK;
    Color           colorFill = Color.TRANSPARENT;
    boolean         front     = true;
    
    @FXML
    private Pane plan2D;

    @FXML
    private void handle_Key_Pressed(KeyEvent event) {
        // Modifier state is a small state machine: a single modifier is only taken from NONE, and
        // a combination only from CTRL plus Shift or Alt. Shift with Alt has no combined state, so
        // pressing Alt while SHIFT is held leaves SHIFT unchanged, and repeated key events for a
        // held modifier change nothing.
        String key = event.getCode().getName();
        if (key.equals("Shift") && keyModus==KeyModusTypes.NONE)
            keyModus = KeyModusTypes.SHIFT;
        else if (key.equals("Ctrl") && keyModus==KeyModusTypes.NONE)
            keyModus = KeyModusTypes.CTRL;
        else if (key.equals("Alt") && keyModus==KeyModusTypes.NONE)
            keyModus = KeyModusTypes.ALT;
        else if (key.equals("Shift") && keyModus==KeyModusTypes.CTRL)
            keyModus = KeyModusTypes.SHIFT_CTRL;
        else if (key.equals("Ctrl") && keyModus==KeyModusTypes.SHIFT)
            keyModus = KeyModusTypes.SHIFT_CTRL;
        else if (key.equals("Alt") && keyModus==KeyModusTypes.CTRL)
            keyModus = KeyModusTypes.ALT_CTRL;
        else if (key.equals("Ctrl") && keyModus==KeyModusTypes.ALT)
            keyModus = KeyModusTypes.ALT_CTRL;
        // Modus Zeichnen
        if (ribbonController.isZeichnen() && textElement==null) { 
            if (modus==DrawModus.DRAW && keyModus==KeyModusTypes.CTRL) {
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
                draw();
            } else if (keyModus==KeyModusTypes.SHIFT || keyModus==KeyModusTypes.ALT) {
                // With nothing selected, MOVE_1 is set on both this controller and the drawing;
                // the release handler deselects again. With a selection, MOVE moves that
                // selection.
                if (getZeichnung()!=null && !getZeichnung().isElementSelected()) {
                    switchModus(DrawModus.MOVE_1);
                    getZeichnung().setModus(DrawModus.MOVE_1);
                } else {
                    setModus(DrawModus.MOVE);
                }
                setCursor(Cursor.HAND);
            }
            // Outside active drawing, the circle radius is kept at -1.
            if (zeichnung==null || modus!=DrawModus.DRAW)
                circle.setRadius(-1);
        // Modus Auswahl    
        } else if (ribbonController.isAuswahl()) {
            if (keyModus==KeyModusTypes.SHIFT || keyModus==KeyModusTypes.ALT
               || keyModus==KeyModusTypes.SHIFT_CTRL || keyModus==KeyModusTypes.ALT_CTRL) { 
                if (getZeichnung()!=null && !getZeichnung().isElementSelected()) {
                    switchModus(DrawModus.MOVE_1);
                    getZeichnung().setModus(DrawModus.MOVE_1);
                } else {
                    setModus(DrawModus.MOVE);
                }
                setCursor(Cursor.HAND);
            } 
        // Modus Verschieben
        } else if (ribbonController.isVerschieben()) {
            if (keyModus==KeyModusTypes.CTRL) {
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
            } else if (keyModus==KeyModusTypes.SHIFT_CTRL || keyModus==KeyModusTypes.ALT_CTRL) {
                if (getZeichnung()!=null && !getZeichnung().isElementSelected()) {
                    switchModus(DrawModus.MOVE_1);
                    getZeichnung().setModus(DrawModus.MOVE_1);
                } else {
                    setModus(DrawModus.MOVE);
                }
                setCursor(Cursor.HAND);
            }
        }
        // Esc cancels only the first thing that applies, in this order: text editor, polygon in
        // progress, label field, selection, pending undo, then the cursor and measuring lines.
        // Whichever ran, the element panel is hidden and the modifier state is forced to NONE, so
        // a modifier still held is not matched on its later release.
        if (key.equals("Esc")) { // abbrechen
            if (textField.isVisible()) {
                textField.setVisible(false);
                textElement = null;
                textElementLast = null;
                plan2D.requestFocus();
                event.consume();
            } else if (polygon.getPoints().size()>0) {
                polygon.getPoints().clear();
                polygon.toBack();
                event.consume();
            } else if (bezeichnungField.isVisible()) {
                bezeichnungField.setVisible(false);
                // The field text goes back to the line's stored label, so a cancelled edit is not
                // kept.
                if (bezeichnungLinie != null)
                    bezeichnungField.setText(bezeichnungLinie.getBezeichnung());
                bezeichnungLinie = null;
                plan2D.requestFocus();
                event.consume();
            } else if (zeichnung != null && zeichnung.isElementSelected() && modus!=DrawModus.MOVE_1) {
                zeichnung.deselectAll();
                event.consume();
                draw();
            } else if (undoEsc) {
                undoDraw();
                undoEsc = false;
            } else {
                linieCursor  = null;
                linieMess    = null;
                draw();
            }
            elementController.setVisible(false);
            keyModus = KeyModusTypes.NONE;
        } else if (key.equals("Enter")) {
            if (textField.isVisible()) {
                plan2D.requestFocus();
                event.consume();
            } else if (bezeichnungField.isVisible()) {
                plan2D.requestFocus();
                event.consume();
            }
            keyModus = KeyModusTypes.NONE;
        } else if (keyModus==KeyModusTypes.NONE && zeichnung != null) {
            if (key.equals("Left") ) {
                // detail is screen pixels per model unit, so each arrow press moves the selection
                // by one pixel. Example: zoom 200 and fitZoom 0.5 give detail 1.0, a step of 1
                // unit.
                double detail = ansicht.getZoom() / 100.0 * fitZoom;
                // A pending change is applied once, before the first move, and then the flag is
                // cleared.
                if (change) {
                    change = false;
                    if (zeichnung!=null)
                        zeichnung.changeSelected();
                }
                zeichnung.moveSelected(new Point2D( -1/detail, 0));
                draw();
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if (key.equals("Right")) {
                double detail = ansicht.getZoom() / 100.0 * fitZoom;
                if (change) {
                    change = false;
                    zeichnung.changeSelected();
                }
                zeichnung.moveSelected(new Point2D( 1/detail, 0));
                draw();
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if (key.equals("Down")) {
                double detail = ansicht.getZoom() / 100.0 * fitZoom;
                if (change) {
                    change = false;
                    zeichnung.changeSelected();
                }
                // Down subtracts from y, so model y grows upward, opposite to screen y.
                zeichnung.moveSelected(new Point2D( 0, -1/detail));
                draw();
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if (key.equals("Up")) {
                double detail = ansicht.getZoom() / 100.0 * fitZoom;
                if (change) {
                    change = false;
                    zeichnung.changeSelected();
                }
                zeichnung.moveSelected(new Point2D( 0, 1/detail));
                draw();
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if (keyModus==KeyModusTypes.CTRL) {
                if (key.equals("Left") ) {
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Right")) {
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Down") ) {
                    ansicht.setZoom(ansicht.getZoom() * 0.9);
                    plan.modus = PlanModus.MOVE;
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Up")) {
                    ansicht.setZoom(ansicht.getZoom() * 1.1);
                    plan.modus = PlanModus.MOVE;
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                }
            }
        } else if (keyModus==KeyModusTypes.SHIFT) { // move
            // The pan step is 40 screen pixels expressed in model units. Example: zoom 100 and
            // fitZoom 2 give 100 / 100 / 2 * 40 = 20.
            double delta = 100.0 / ansicht.getZoom() / fitZoom * 40;
            if (key.equals("Left")) {
                ansicht.getPunktZoom().x+=delta;
                plan.modus = PlanModus.MOVE;
                // Panning and zooming change the stored view, so the data model is marked unsaved
                // as well.
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if (key.equals("Right")) {
                ansicht.getPunktZoom().x-=delta;
                plan.modus = PlanModus.MOVE;
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if (key.equals("Down")) {
                ansicht.getPunktZoom().y+=delta;
                plan.modus = PlanModus.MOVE;
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if (key.equals("Up")) {
                ansicht.getPunktZoom().y-=delta;
                plan.modus = PlanModus.MOVE;
                mainApp.getDataModel().setSaved(false);
                event.consume();
            }
        }
    }
    
    @FXML
    private void handle_Key_Released(KeyEvent event) {
        String key = event.getCode().getName();
        // Releasing a key reverses the press transitions; releasing a key that does not match the
        // current state leaves it unchanged.
        if (key.equals("Shift") && keyModus==KeyModusTypes.SHIFT)
            keyModus = KeyModusTypes.NONE;
        else if (key.equals("Ctrl") && keyModus==KeyModusTypes.CTRL)
            keyModus = KeyModusTypes.NONE;
        else if (key.equals("Alt") && keyModus==KeyModusTypes.ALT)
            keyModus = KeyModusTypes.NONE;
        else if (key.equals("Shift") && keyModus==KeyModusTypes.SHIFT_CTRL)
            keyModus = KeyModusTypes.CTRL;
        else if (key.equals("Ctrl") && keyModus==KeyModusTypes.SHIFT_CTRL)
            keyModus = KeyModusTypes.SHIFT;
        else if (key.equals("Alt") && keyModus==KeyModusTypes.ALT_CTRL)
            keyModus = KeyModusTypes.CTRL;
        else if (key.equals("Ctrl") && keyModus==KeyModusTypes.ALT_CTRL)
            keyModus = KeyModusTypes.ALT;
        // Modus Zeichnen
        if (ribbonController.isZeichnen()) {
            // In drawing mode, releasing all modifiers returns to DRAW. If Ctrl is still held
            // after leaving a combination, the mode drops back to SELECT instead.
            if (modus==DrawModus.SELECT && keyModus==KeyModusTypes.NONE) {
                setModus(DrawModus.DRAW);
                setCursor(Cursor.TEXT);
            } else if ((modus==DrawModus.MOVE||modus==DrawModus.MOVE_1) && keyModus==KeyModusTypes.CTRL) {
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
            } else if (modus==DrawModus.MOVE) {
                setModus(DrawModus.DRAW);
                setCursor(Cursor.TEXT);
            } else if (modus==DrawModus.MOVE_1) {
                // MOVE_1 selected the element only for this move, so it is deselected before
                // drawing resumes.
                getZeichnung().deselectAll();
                setModus(DrawModus.DRAW);
                setCursor(Cursor.TEXT);
            }
            draw();
        // Modus Auswahl
        } else if (ribbonController.isAuswahl()) {
            if (modus==DrawModus.MOVE && keyModus==KeyModusTypes.NONE) {
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
            } else if (modus==DrawModus.MOVE_1 && keyModus==KeyModusTypes.NONE) {
                getZeichnung().deselectAll();
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
            }
        // Modus Verschieben
        } else if (ribbonController.isVerschieben()) {
            // In move mode, releasing Ctrl returns from SELECT to moving.
            if (modus==DrawModus.SELECT && keyModus==KeyModusTypes.NONE) {
                if (getZeichnung()!=null && !getZeichnung().isElementSelected()) {
                    switchModus(DrawModus.MOVE_1);
                    getZeichnung().setModus(DrawModus.MOVE_1);
                } else {
                    setModus(DrawModus.MOVE);
                }
                setCursor(Cursor.HAND);
            }
        }
        // The accumulated rotation and the status text last only while a modifier is held.
        if (keyModus==KeyModusTypes.NONE) {
            rotateSum = 0;
            bratatorController.setStatus("");
        }
    }

    /**
     * Regenerates the survey drawing elements, their station points and labels, for all filtered
     * survey lines. All new elements share one order and one undo group, so they can be undone as
     * one step.
     */
    public void drawWizard(boolean delete, boolean farbe) {
        // The profile points below read the first selected cave, so at least one must be selected.
        if (zeichnung==null || cavelistController.getSelectedCaves().size()==0)
            return;
        
        long order = zeichnung.getOrder(front);
        int group  = zeichnung.undoGroup();
        Element element;
        Linie linie;
        Color birdColor, textColor;
        
        // Removals go through the drawing while this copy is iterated, so the loop never walks the
        // list it changes.
        ObservableList<Element> elements = FXCollections.observableArrayList(zeichnung.getElements());
        
        birdColor = textColor = color;
        
        // Only generated element types are removed; every other element in the drawing is kept.
        if (delete) {
            for (Element e : elements) {
                if (e.getType() == DrawTypes.SURVEY || e.getType() == DrawTypes.POINT ||
                        e.getType() == DrawTypes.TEXT_N) {
                    zeichnung.remove(e, group);
                }
            }
        }
        
        // Both points are reused for every line; Element receives their coordinates as numbers.
        Punkt pRef = new Punkt(), p = new Punkt();

        for (Linie lin : mainApp.getDataModel().getFilteredDrawData()) {
            // Lines without a Punkt produce no elements.
            if (!lin.getPunkt().isEmpty()) {
                linie = lin;
                // Longitudinal section uses Lg plus L against Z, profile uses Pg plus P against Z,
                // and every other display type uses plan X and Y. The cave origin is added in each
                // case.
                if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
                    pRef.x = linie.getCave().getLg() + linie.getRefL();
                    pRef.y = linie.getCave().getZ() + linie.getRefZ();
                    p.x    = linie.getCave().getLg() + linie.getL();
                    p.y    = linie.getCave().getZ() + linie.getZ();
                } else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) {
                    pRef.x = linie.getCave().getPg() + linie.getRefP();
                    pRef.y = linie.getCave().getZ() + linie.getRefZ();
                    p.x    = linie.getCave().getPg() + linie.getP();
                    p.y    = linie.getCave().getZ() + linie.getZ();
                } else {
                    pRef.x = linie.getCave().getX() + linie.getRefX();
                    pRef.y = linie.getCave().getY() + linie.getRefY();
                    p.x    = linie.getCave().getX() + linie.getX();
                    p.y    = linie.getCave().getY() + linie.getY();
                }
                // With farbe set, the survey and its labels take the line's colour; otherwise both
                // use the current drawing colour.
                if (farbe)
                    birdColor = textColor = linie.getColor();

                // The path is relative to pRef. Example: pRef (10, 5) and p (13, 9) give the path
                // (0, 0) to (3, 4).
                path = new ArrayList<>();
                path.add(new Point2D(0, 0));
                path.add(new Point2D(p.x - pRef.x, p.y - pRef.y));
                element = new Element(pRef.x, pRef.y, DrawTypes.SURVEY,
                        order, birdColor, colorFill, path, 1.0);
                zeichnung.add(element, group);

                element = new Element(p.x, p.y, DrawTypes.POINT, order,
                        birdColor, colorFill, "", 0.0, 1.5);
                zeichnung.add(element, group);

                String text = linie.getText();
                if (!text.isEmpty()) {
                    // The label sits right of and above the point and moves further right for
                    // longer text. Example: scale 500 and 4 characters give x + 5 * (0.125 + 0.2)
                    // = x + 1.625 and y + 0.625.
                    element = new Element(p.x + ansicht.getMaßstabDouble() / 100 * (1.0 / 8 + 0.05 * text.length()),
                            p.y + ansicht.getMaßstabDouble() / 100 * 1.0 / 8, DrawTypes.TEXT_N, order,
                            textColor, colorFill, text, 0.0, 6.0);
                    zeichnung.add(element, group);
                }
                // A second point, with a copy of the label, is drawn only when the profile offset
                // is nonzero in either axis.
                if (linie.getProfilX() != 0 || linie.getProfilY() != 0) {
                    
                    if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
                        p.x = cavelistController.getSelectedCaves().get(0).getLg() + linie.getL() + linie.getProfilX();
                        p.y = cavelistController.getSelectedCaves().get(0).getZ() + linie.getZ() + linie.getProfilY();
                    } else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) {
                        p.x = cavelistController.getSelectedCaves().get(0).getPg() + linie.getP() + linie.getProfilX();
                        p.y = cavelistController.getSelectedCaves().get(0).getZ() + linie.getZ() + linie.getProfilY();
                    } else {
                        p.x = cavelistController.getSelectedCaves().get(0).getX() + linie.getX() + linie.getProfilX();
                        p.y = cavelistController.getSelectedCaves().get(0).getY() + linie.getY() + linie.getProfilY();
                    }
                    element = new Element(p.x, p.y, DrawTypes.POINT, order,
                            birdColor, colorFill, "", 0.0, 1.5);
                    zeichnung.add(element, group);

                    if (!text.isEmpty()) {
                        element = new Element(p.x + ansicht.getMaßstabDouble() / 100 * (1.0 / 8 + 0.05 * text.length()),
                                p.y + ansicht.getMaßstabDouble() / 100 * 1.0 / 8, DrawTypes.TEXT_N, order,
                                textColor, colorFill, text, 0.0, 6.0);
                        zeichnung.add(element, group);
                    }
                }
            }
        }
    }

}
