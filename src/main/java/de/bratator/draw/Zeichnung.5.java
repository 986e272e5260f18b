package de.bratator.draw;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.model.Symbol;
import java.util.ArrayList;
import java.util.Random;
import java.util.prefs.Preferences;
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
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB writes the properties in this order. Every name here must match a bound property.
 */
@XmlType(propOrder = { "drawing_id", "bezeichnung", "displayType", "maßstab", "drawGrid", "drawMesslinien", "regel",
  "auswahl", "selected", "draftFile", "draftX", "draftY", "draftZoom", "draftAngle", "draftMirror", "draftDisplay", "elements" })

public class Zeichnung {
  /**
   * sortedElements Sortierte Liste aller grafischen Elemente
   */
  private SortedList<Element> sortedElements;

  /**
   * b Klasse mit Bezier-Kurven Mathematik
   */
  private Bezier b = new Bezier();

  /**
   * selectedKoor Markierte Koordinate zum auswählen von Elementen
   */
  private Point2D selectedKoor = null;

  /**
   * lastSelectedElement Letztes ausgewähltes Element
   */
  private Element lastSelectedElement = null;

  /**
   * modus Aktueller Benutzer-Modus
   */
  DrawModus modus = DrawModus.VIEW;

  /**
   * defaultColor Standard-Farbe
   */
  Color defaultColor = Color.BLACK;

  /**
   * eraseColor Standard-Farbe für Radierer
   */
  Color eraseColor = Color.WHITE;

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

    // Points are turned into centimetres (2.54 / 72) and scaled by maßstab / 100. detail also
    // includes zoom: maßstab 500 at zoom 1 gives 5 / 72 * 2.54 ≈ 0.176. A width in points times
    // widthFactor is in drawing units, and times detail it is in screen pixels.
    double detail = zoom * maßstab / 100 / 72 * 2.54;
    double widthFactor = maßstab / 100 / 72 * 2.54;

    double grid;
    // The grid follows the leading digits of maßstab. 250 gives 250 / 10^2 = 2.5, so grid is 250 /
    // 25 = 10. 500 rounds to 10^3, gives 0.5, so grid is 500 / 20 = 25. Only an exact mantissa of
    // 2.5 takes the first branch.
    if (maßstab / Math.pow(10, Math.round(Math.log10(maßstab))) == 2.5) {
      grid = maßstab / 25.0;
    } else {
      grid = maßstab / 20.0;
    }

    // Every hit test overwrites this. So when several elements lie under the point, the last one
    // in sortedElements wins, which is the one drawn on top.
    Element selectedElement = null;
    // This is read on every redraw, with 500 as the default. It caps pattern symbols, hatch lines
    // and symbols along a line.
    Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
    int maxSymbols = prefs.getInt("maxSymbols", 500);

    // Für alle Elemente
    for (Element element : sortedElements) {

      //////////////////////////////////////////////////////////
      // holt grundlegende Informationen zum Element
      //////////////////////////////////////////////////////////

      // Voreinstellungen
      double drawDistance = 0;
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
        // The outline is made transparent, so such an area is drawn only as a filled shape.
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

      // With a white default colour, black and white are swapped for line and fill, so contrast is
      // kept.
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

      // In every mode except VIEW, DRAW and VORLAGE, colours that would vanish against the default
      // colour become pink fill and magenta outline, so everything stays visible while editing.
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
        // fillText paints with the fill colour, so text takes the line colour here.
        fillColor = drawColor;
      } else if (drawType == DrawTypes.FLOOD) {
        // Flood areas use their fill colour for the outline as well.
        drawColor = fillColor;
      }

      // Working copies, so the eraser, error and magenta overrides below change only this
      // element's colours.
      Color drawColorElement = drawColor;
      Color drawFillElement = fillColor;

      //////////////////////////////////////////////////////////
      // Zeichnen-Anweisung für das ganze Element
      //////////////////////////////////////////////////////////

      switch ($SWITCH_TABLE$de$bratator$draw$DrawTypes()[drawType.ordinal()]) {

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

      // Case 8 only adds drawPointEmpty and then falls through, taking the dash and width of case
      // 5. Cases 9→6, 23→20 and 24→21 work the same way. Putting a break here would drop the dash
      // settings.
      case 8:
        drawPointEmpty = 4;

      case 5:
      case 97:
        drawDashEmpty = 7;
        drawDash = 5;
        drawWidth = 1.5;
        break;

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

      case 23:
        drawPointEmpty = 2.66;

      case 20:
        drawDashEmpty = 4.33;
        drawDash = 3.33;
        drawWidth = 1.5;
        break;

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
        // This changes the element itself while it is drawn, not just a local value.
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
        // The link is cleared first, so an element whose name matches no symbol is left with null.
        // The first symbol with an equal name wins.
        element.setSymbol(null);

        // Suche Benutzer-Symbol
        for (Symbol symbol : symbole) {
          if (symbol.getName().equals(elementSymbol)) {
            drawSymbol = symbol.getPath();
            drawSymbolScale = symbol.getScale();
            drawFill = symbol.isFill();
            drawSymbolError = false;

            // A pattern needs positive xdist and ydist. Both are divisors in the grid rounding and
            // step sizes in the loops below, so zero would divide by zero or never advance.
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
        // These widths are multiplied by widthFactor again when the line width is set, so they
        // stay fixed in drawing units at every maßstab: 0.25 / widthFactor * widthFactor = 0.25.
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
        // This also writes the scale back into the element.
        element.setScale(24);
        break;

      case 162:
        drawWidth = 4;
        drawRoundCap = false;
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
        // Types not listed above get drawDetail false. No later step sets it back to true, so such
        // types are never drawn.
        drawDetail = false;
        break;
      }

      // Eingangs-Linie neben der Linie
      switch ($SWITCH_TABLE$de$bratator$draw$DrawTypes()[drawType.ordinal()]) {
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
      switch ($SWITCH_TABLE$de$bratator$draw$DrawTypes()[drawType.ordinal()]) {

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
        // Thin lines and fine symbols disappear once a point is less than half a pixel.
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
        // On screen a line is drawWidth * widthFactor * zoom = drawWidth * detail pixels wide, so
        // 1 / detail keeps it at least one pixel wide. At detail 0.25 the width becomes 4, which
        // gives 4 * 0.25 = 1 pixel.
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
        // Same rule with half a pixel as the minimum. At detail 0.25 the width becomes at least 2.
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
          // in magenta. Otherwise it is hidden.
          if ((modus != DrawModus.VIEW) && (modus != DrawModus.VORLAGE) && (!defaultColor.equals(Color.GRAY))) {
            drawColorElement = Color.MAGENTA;
            break;
          }
          drawDetail = false;
        }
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
        if (detail < 0.25) {
          drawDetail = false;
        }
        break;

      // These hatches get no detail threshold, so they are drawn at any zoom.
      case 159:
      case 160:
        break;

      // Beschriftungen abhängig von der Schriftgröße
      case 176:
      case 177:
      case 178:
      case 179:
        // A label appears on screen at element.getScale() * detail pixels, and it is hidden below
        // 9 pixels. A size of 12 needs a detail of at least 0.75.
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

      if (drawDetail) {

        //////////////////////////////////////////////////////////
        // Weitere per Element Änderungen
        //////////////////////////////////////////////////////////

        // markiert, ausgewählt
        if (element.isSelected() && (modus != DrawModus.CHANGE) && (modus != DrawModus.DELETE) && (modus != DrawModus.MOVE_1)) {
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
          if (drawFillElement.getOpacity() != 0) {
            drawFill = true;
          }
        }

        // Unterdrückt Fill bei transparenter Füllfarbe
        if (drawFillElement.getOpacity() == 0) {
          drawFill = false;
        }

        // The GraphicsContext keeps its state from the element before, so dashes are reset here.
        gc.setLineDashes(null);

        if (drawRoundCap) {
          gc.setLineCap(StrokeLineCap.ROUND);
        } else {
          gc.setLineCap(StrokeLineCap.SQUARE);
        }

        // Beschriftung
        if (drawGroup == DrawGroup.TEXT) {

          // Only the anchor is tested, so the margin is twice half the view to keep long or
          // rotated text from being cut off at the edge.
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
            // Drawing coordinates point y upward and the canvas points it downward, so every y is
            // negated here and in all path points.
            gc.translate(-center.getX() + element.getX(), center.getY() - element.getY());
            gc.scale(widthFactor, widthFactor);
            gc.rotate(element.getAngle());

            if (element.getAlign() == FontAlign.LEFT) {
              gc.setTextAlign(TextAlignment.LEFT);
            } else if (element.getAlign() == FontAlign.RIGHT) {
              gc.setTextAlign(TextAlignment.RIGHT);
            } else {
              gc.setTextAlign(TextAlignment.CENTER);
            }
            gc.setTextBaseline(VPos.CENTER);

            if (selectedKoor != null) {
              // Font size in points converted to drawing units. This is the same as
              // element.getScale() * widthFactor.
              double textHeight = element.getScale() / 72 * 2.54 * maßstab / 100;
              Text text = new Text(element.getText());
              text.setFont(new Font(drawFont, element.getScale()));
              // textWidth adds a quarter of textHeight as a margin. The alignment then places the
              // hit range left of, right of or around the anchor.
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

              // The vertical tolerance grows with the number of lines, counted as newlines plus
              // one.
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

          double angle = element.getAngle();
          ArrayList<Point2D> muster = new ArrayList<Point2D>();

          // Berechnungen
          double scale = drawSymbolScale * widthFactor;
          double xmax = -Double.MAX_VALUE;
          double xmin = Double.MAX_VALUE;
          double ymax = -Double.MAX_VALUE;
          double ymin = Double.MAX_VALUE;

          // The box is halved here, so xsymb and ysymb are half-extents measured from the symbol
          // centre.
          xsymb = xsymb * scale / 2;
          ysymb = ysymb * scale / 2;

          xdist = xdist * scale;
          ydist = ydist * scale;
          xrand = xrand * scale;
          yrand = yrand * scale;

          // Suche Min-Max im Pfad
          for (int i = 0; i < path.size() - 1; i++) {
            xmin = Math.min(xmin, path.get(i).getX());
            xmax = Math.max(xmax, path.get(i).getX());
            ymin = Math.min(ymin, path.get(i).getY());
            ymax = Math.max(ymax, path.get(i).getY());
          }

          // auf das Raster des Musters runden
          xmin = Math.floor((element.getX() + xmin) / xdist) * xdist;
          xmax = Math.ceil((element.getX() + xmax) / xdist) * xdist;
          ymin = Math.floor((element.getY() + ymin) / ydist) * ydist;
          ymax = Math.ceil((element.getY() + ymax) / ydist) * ydist;

          // Erzeuge die Punkte des Musters
          if ((xmin < center.getX() + (width / 2 / zoom) * 1.1) && (xmax > center.getX() - (width / 2 / zoom) * 1.1) && (ymin < center.getY() + (height / 2 / zoom) * 1.1)
              && (ymax > center.getY() - (height / 2 / zoom) * 1.1)) {

            Schnitte schnitte = new Schnitte();
            schnitte.setPath(path);

            int count = 0;
            Random r = new Random();
            double xr;
            double yr;
            // fester Startwert, damit das Muster bei jedem Neuzeichnen gleich bleibt
            r.setSeed(0);

            for (double y = ymax; y > ymin; y = y - ydist) {

              // y is a whole multiple of ydist, so every other row is shifted by half of xdist.
              // For a negative row index Java's % gives -1, and the shift of -xdist/2 lands on the
              // same lattice.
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
                  muster.add(new Point2D(xr, yr));
                  ++count;
                }

                // unterdrückt sonst zu viele Symbole
                if (count > maxSymbols) {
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

            // The width is divided by scale because gc.scale(scale) follows and multiplies it
            // back, so the stroke ends up as drawWidth * widthFactor.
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

            // Every DrawGroup whose name contains SYMBOL ends up here. The visibility test above
            // checks only the anchor, with a 10 % margin.
            double angle = element.getAngle();

            double scale;
            if (drawGroup == DrawGroup.SYMBOL_RANDOM) {
              scale = element.getScale() / 200;
            } else if (drawGroup == DrawGroup.SYMBOL_LEGENDE) {
              scale = drawLegende;
            } else if (drawGroup == DrawGroup.SYMBOL_CUSTOM) {
              scale = drawSymbolScale * widthFactor;
              if (drawSymbolError) {
                // The error marker is always drawn upright.
                angle = 0;
              }
            } else {
              scale = element.getScale() / 200 * widthFactor;
            }

            // Same compensation as for patterns. The symbol paths span about ±100 units, which is
            // why scales divide by 200.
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
              // Built-in symbols are hit within their radius (scale * 100) plus widthFactor.
              // Custom symbols use a fixed radius of 6 * widthFactor.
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
              gc.setFont(new Font(drawFont, drawWidth * 20));
              gc.translate(0, drawWidth * 25);
              gc.setTextAlign(TextAlignment.CENTER);
              gc.setTextBaseline(VPos.CENTER);
              // The label shows the grid size in metres without decimals: grid 10 gives "10 m".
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
                // The error text sits to the right of the marker, past its ±100 extent, at x =
                // 200.
                gc.setFont(new Font(drawFont, drawWidth * 220));
                gc.translate(0, -drawWidth * 20);
                gc.setTextAlign(TextAlignment.LEFT);
                gc.setTextBaseline(VPos.CENTER);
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

          // Scaling by 1 / zoom cancels the zoom, so this curve keeps the same screen size at
          // every zoom.
          double scale = 1 / zoom;
          gc.save();
          gc.beginPath();
          gc.translate(width / 2, height / 2);
          gc.scale(zoom, zoom);
          gc.translate(-center.getX() + element.getX(), center.getY() - element.getY());
          gc.scale(scale, scale);

          gc.moveTo(bezier.get(0).getX(), bezier.get(0).getY());
          // The list holds a start point followed by groups of three (two control points and an
          // end point). Its size must be 1 + 3n, or get(i + 2) runs past the end.
          for (int i = 1; i < bezier.size(); i = i + 3) {
            gc.bezierCurveTo(bezier.get(i).getX(), bezier.get(i).getY(), bezier.get(i + 1).getX(), bezier.get(i + 1).getY(), bezier.get(i + 2).getX(), bezier.get(i + 2).getY());
          }

          // The path is rebuilt and written to the system clipboard on every redraw that reaches
          // this element.
          svgLearnPath = String.format("M %.0f %.0f C", bezier.get(0).getX(), bezier.get(0).getY());
          for (int i = 1; i < bezier.size(); i = i + 1) {
            svgLearnPath = String.format("%s %.0f %.0f", svgLearnPath, bezier.get(i).getX(), bezier.get(i).getY());
          }
          // String.format follows the default locale. Any comma is turned into a dot so the SVG
          // can be read back.
          svgLearnPath = svgLearnPath.replace(",", ".");

          gc.stroke();
          gc.restore();

          Clipboard clipboard = Clipboard.getSystemClipboard();
          ClipboardContent content = new ClipboardContent();
          content.putString(svgLearnPath);
          clipboard.setContent(content);
        }

        // Schraffur
        else if (drawHatch) {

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
            // Hatch spacing is 6 points in drawing units.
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
                // The outline is traced with a transparent stroke only so isPointInPath can test
                // it. The hatch lines have already been stroked.
                gc.setStroke(Color.TRANSPARENT);

                gc.moveTo(path.get(0).getX(), -path.get(0).getY());
                for (i = 1; i < path.size(); i++) {
                  gc.lineTo(path.get(i).getX(), -path.get(i).getY());
                }
                gc.stroke();

                // The clicked point is converted to canvas pixels: offset from the view centre,
                // times zoom, plus half the canvas. y is negated.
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

            if (bitmapImage != null && bitmapImage.getWidth() > 0 && bitmapImage.getHeight() > 0) {

              // The min and max pick the top left corner in the y-up system, whatever the signs. w
              // and h are drawing units per image pixel.
              double x = Math.min(0, path.get(2).getX());
              double y = Math.max(0, path.get(2).getY());
              double w = Math.abs(path.get(2).getX()) / bitmapImage.getWidth();
              double h = Math.abs(path.get(2).getY()) / bitmapImage.getHeight();

              // Bild proportional in das Rechteck einpassen
              if (drawType == DrawTypes.BITMAP) {
                // BITMAP keeps the aspect ratio by using the smaller factor. A 100 × 50 rectangle
                // with a 200 × 200 image gives w 0.5 and h 0.25, so both become 0.25 and the image
                // fills 50 × 50. The x shift follows so a negative width stays anchored.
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

            // A path is closed when it is filled or when its end matches its start, so the outline
            // has no gap at the join.
            if (drawFill || (path.size() >= 3 && path.get(0).equals(path.get(path.size() - 1)))) {
              gc.closePath();
            }

            // Pfeilspitze am Zeiger
            if (drawType == DrawTypes.POINTER) {
              double x = path.get(1).getX();
              double y = path.get(1).getY();
              // The arrowhead points along the vector from the anchor to path[1]. Its tip lies one
              // line width beyond, and its barbs lie 4 widths back and 3.3 widths to the side.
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
              // Samples are taken every widthFactor / 2 drawing units along each segment, and a
              // hit is within 10 screen pixels. A zero-length segment gives delta = Infinity, so
              // only t = 0 is tested.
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
          double scale = element.getScale() / 200;

          if (path.size() >= 2) {
            // When drawWidth is still the element scale, this reduces to |path[1]| / 100. The
            // 100-unit circle then gets a radius equal to path[1]'s distance from the anchor.
            scale *= Math.abs(path.get(1).magnitude() / drawWidth * 2);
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
            // A hit counts within 10 screen pixels of the rim, on either side.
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
          ArrayList<Point2D> bezier = element.getBezier();

          boolean drawLine = false;

          // prüft, ob ein Punkt der Kurve sichtbar ist
          for (int i = 0; i < bezier.size(); i++) {

            // The curve is drawn if any of its points lies within twice half the view of the
            // centre.
            if (Math.abs(center.getX() - element.getX() - bezier.get(i).getX()) < width / 2 / zoom * 2 && Math.abs(center.getY() - element.getY() - bezier.get(i).getY()) < height / 2 / zoom * 2) {
              drawLine = true;
            }
          }

          if (drawLine) {

            gc.setLineWidth(drawWidth * widthFactor);

            // stellt sicher, dass Scale nicht 0 ist
            if (element.getScale() == 0) {
              element.setScale(1);
            }

            // Linie selbst nur zeichnen, wenn nicht nur Symbole gezeichnet werden
            if (!drawUnder) {

              // Strich
              if ((drawDashEmpty > 0) && (drawPointEmpty == 0)) {
                // Dash lengths are given in points and are scaled like the width.
                gc.setLineDashes(drawDash * widthFactor, drawDashEmpty * widthFactor);
              }

              // Punkt
              else if ((drawDashEmpty == 0) && (drawPointEmpty > 0)) {
                // A zero-length dash shows only through the line cap. With ROUND caps each one
                // becomes a dot.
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

              // Spacing is measured from the element anchor. The first symbol appears after half
              // of drawDistance * widthFactor, and each later one after the full distance: with
              // drawDistance 8 and widthFactor 0.176, the gaps are about 0.70, then 1.41 drawing
              // units.
              lastSymbol = element.getPoint();

              for (int i = 0; i < bezier.size() - 3; i += 3) {
                // The step is based on the distance between the curve's two end points. If they
                // coincide, delta is Infinity and only t = 0 is sampled.
                delta = 1 / bezier.get(i).distance(bezier.get(i + 3)) * widthFactor / 2;
                for (t = 0; t < 1; t += delta) {

                  symbol = element.getPoint().add(b.bezierInterpolation(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3)));

                  // Markierter Punkt
                  if (selectedKoor != null) {
                    if (selectedKoor.distance(symbol) <= 10 / zoom) {
                      // A ROCK with six or fewer path points is never picked by a hit on its line.
                      // Only the larger rock is picked, and the group logic after the loop then
                      // passes the selection on to the small rocks behind it.
                      if ((element.getType() != DrawTypes.ROCK) || (element.getPath().size() > 6)) {
                        selectedElement = element;
                      }
                    }
                  }

                  // für alle und für den ersten Punkt
                  if (drawDistance > 0) {
                    if ((lastSymbol.distance(symbol) >= drawDistance * widthFactor) || (first && (lastSymbol.distance(symbol) >= drawDistance * widthFactor / 2))) {

                      // Past the cap, symbols stop being drawn but the loop goes on, so hit
                      // testing still covers the whole line.
                      if (count <= maxSymbols) {
                        gc.save();
                        gc.beginPath();
                        gc.translate(width / 2, height / 2);
                        gc.scale(zoom, zoom);
                        gc.translate(-center.getX() + symbol.getX(), center.getY() - symbol.getY());

                        // Symbols are scaled by the element scale and turned along the curve. The
                        // tangent's y is negated for the canvas.
                        gc.scale(element.getScale() * widthFactor, element.getScale() * widthFactor);

                        tangente = b.bezierTangente(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));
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
                  // Each sample is moved sideways by distanceEntry * scale * widthFactor, which
                  // gives a line that runs alongside the curve.
                  linieEingang.add(new Point2D(punkt.getX() - Math.sin(ortho) * distanceEntry * element.getScale() * widthFactor, punkt.getY() - Math.cos(ortho) * distanceEntry * element.getScale() * widthFactor));
                }
              }

              // The loops stop short of t = 1, so the curve's end point is added here.
              if (bezier.size() > 3) {
                tangente = b.bezierTangente(1, bezier.get(bezier.size() - 4), bezier.get(bezier.size() - 3), bezier.get(bezier.size() - 2), bezier.get(bezier.size() - 1));
                ortho = Math.atan2(-tangente.getY(), tangente.getX());
                linieEingang
                    .add(new Point2D(bezier.get(bezier.size() - 1).getX() - Math.sin(ortho) * distanceEntry * element.getScale() * widthFactor,
                        bezier.get(bezier.size() - 1).getY() - Math.cos(ortho) * distanceEntry * element.getScale() * widthFactor));
              }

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

        int i = sortedElements.indexOf(selectedElement);

        // nachfolgende Elemente müssen kleine Felsbrocken sein
        ++i;
        // Only ROCK elements that follow the large one directly in sortedElements, each with at
        // most six path points, join its group. There are at most three, and the chain stops at
        // the first element that does not match.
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
          // Each small rock gets the opposite of the large rock's current state. That is the state
          // the large rock takes a few lines below. If the large rock were toggled first, the
          // small ones would end up in the wrong state.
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
      // Only a click in SELECT or MOVE_1 that leaves the element selected is remembered.
      lastSelectedElement = null;
      if (((modus == DrawModus.SELECT) || (modus == DrawModus.MOVE_1)) && selectedElement.isSelected()) {
        lastSelectedElement = selectedElement;
      }

    }

    gc.setLineDashes(null);
    gc.setStroke(Color.RED);
    gc.setFill(Color.RED);
    gc.setLineWidth(1);
    // In DELETE mode a click removes whatever is selected right away.
    if ((modus == DrawModus.DELETE) && (isElementSelected())) {
      removeSelected();
    }

    // The clicked point is used up, so each click is tested in exactly one pass.
    selectedKoor = null;
  }
}
