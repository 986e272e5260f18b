package de.bratator.draw;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.model.Symbol;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;
import java.util.prefs.Preferences;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the order of XML elements and must name every mapped property exactly. Renaming
 * a property means changing it here too.
 */
@XmlType(propOrder = { "drawing_id", "bezeichnung", "displayType", "maßstab", "drawGrid", "drawMesslinien","regel", "auswahl",
         "selected", "draftFile", "draftX", "draftY", "draftZoom", "draftAngle", "draftMirror", "draftDisplay", "elements" })
// ==========================================================================================
// Eine Render Pro Zeichnung
// ==========================================================================================
public class Zeichnung {

   // --- Parameter der Renderzeichnung
   private SortedList<Element> sortedElements;

   // --- Hilfsvariable
   private Bezier b = new Bezier();
   DrawModus modus = DrawModus.VIEW;
   Color defaultColor = Color.BLACK;
   Color eraseColor = Color.WHITE;
   // The style switches below look up this table with drawType.ordinal(). Their case labels are
   // values from the table, not ordinals, so reordering DrawTypes has to keep this table in step.
   private static volatile int[] $SWITCH_TABLE$de$bratator$draw$DrawTypes;

   // ==========================================================================================
   // Zeichenelemente als SVG Datei exportieren
   // ==========================================================================================
   public void exportElements(PrintWriter pWriter, Point2D center, double zoom, double maßstab, Setup setup, Ribbon ribbon, ObservableList<Symbol> symbole) {

      // --- Detailierung SVG
      Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
      // The limit applies per element to symbols along lines, pattern symbols and hatch lines.
      int maxSymbols = prefs.getInt("maxSymbols", 500);
      // detail equals zoom * widthFactor. For example, zoom 2 at scale 500 gives 500 / 100 / 72 *
      // 2.54 = 0.1764 * 2 = 0.3528.
      double detail = (double) zoom * maßstab / 100.0d / 72.0d * 2.54d;
      // This converts a length in points (1/72 inch) on paper into drawing units at this scale.
      // For example, scale 1000 gives 0.3528 per point.
      double widthFactor = (double) maßstab / 100.0d / 72.0d * 2.54d;

      // --- Maschenweite für das Gitter (abhängig von der Koordinatenbemassung)
      double grid = ((double) maßstab / (double) Math.pow(10, Math.round(Math.log10((double) maßstab))) == 2.5) ? maßstab / 25 : maßstab / 20;

      // ==========================================================================================
      // eigentliche Symbole ausgeben
      // ==========================================================================================
      for (Element element : sortedElements) {

         // --- lokale Stildaten der Elemente definieren
         double drawDistance = 0.0d;
         // Every element starts from these defaults, and the switch overrides only what its type
         // needs. Widths, dashes and distances are in points and get multiplied by widthFactor
         // when written.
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
            // The stroke is made transparent so the area is drawn once, in the line colour.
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

         // The fill swap runs after the fill has taken over the line colour, so substituted fills
         // are swapped too.
         if (defaultColor.equals(Color.WHITE) && fillColor.equals(Color.WHITE)) {
            fillColor = Color.BLACK;
         } else if (defaultColor.equals(Color.WHITE) && fillColor.equals(Color.BLACK)) {
            fillColor = Color.WHITE;
         }

         if (drawGroup == DrawGroup.TEXT) {
            // Text is written with the stroke colour, so its fill follows the line colour after
            // the swap.
            fillColor = drawColor;
         } else if (drawType == DrawTypes.FLOOD) {
            drawColor = fillColor;
         }

         // --- Farbe für diese Element definieren
         Color drawColorElement = drawColor;
         // Separate copies let the style switches override the written colours while drawColor and
         // fillColor keep the element's own colours.
         Color drawFillElement = fillColor;

         // --- Stil festlegen
         switch ($SWITCH_TABLE$de$bratator$draw$DrawTypes()[drawType.ordinal()]) {

            // --- Durchgezogene Linien
            case 1:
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
               drawPointEmpty = 4.0d;
            // Case 8 has no break and falls through to here. It keeps its point gap and takes this
            // case's dash, gap and width.
            case 5:
            case 97:
               drawDashEmpty = 7.0d;
               drawDash = 5.0d;
               drawWidth = 1.5d;
               break;
            case 9:
               drawPointEmpty = 5.0d;
            // Case 9 falls through to here in the same way, adding its point gap to this case's
            // dash settings.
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
            // Case 23 falls through to here, keeping its point gap of 2.66.
            case 20:
               drawDashEmpty = 4.33d;
               drawDash = 3.33d;
               drawWidth = 1.5d;
               break;
            case 24:
               drawPointEmpty = 4.0d;
            // Case 24 falls through to here, keeping its point gap of 4.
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
               // This changes the element's stored scale to 1, not just this export.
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
               // The link is cleared first, so an element whose name no longer matches keeps no
               // stale symbol. The first symbol whose name matches exactly wins.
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
               // Dividing by widthFactor cancels the later multiplication, so the written width is
               // this value in drawing units at any scale. For example, 0.25 stays 0.25.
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
               // This stores a scale of 24 in the element itself.
               element.setScale(24.0d);
               break;

            // --- Legendensymbole
            case 162:
               drawWidth = 4.0d;
               drawRoundCap = false;
               // The path is 200 units tall, so this scale makes the symbol half of getScale()
               // grid cells high. Cases 163 and 164 use a full cell per unit of scale.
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
               // With detail = zoom * widthFactor, the written width drawWidth * widthFactor is at
               // least 1 / zoom drawing units. For example, zoom 2 gives at least 0.5, whatever
               // the scale.
               drawWidth = Math.max(drawWidth, 1.0d / detail);
               if (detail < 0.5d) {
                  // Setting drawDistance to 0 turns off the symbols along the line, leaving only
                  // the stroke.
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
               // Erase areas take the erase colour in VIEW, DRAW and VORLAGE. Every other mode
               // shows them magenta with a light pink fill.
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
                  // the magenta case. In VIEW, in VORLAGE, or with a gray default colour, it is
                  // cleared instead.
                  if (modus != DrawModus.VIEW && modus != DrawModus.VORLAGE && !defaultColor.equals(Color.GRAY)) {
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
               // The threshold depends on the font size. For example, scale 12 needs detail of at
               // least 0.75.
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
            // Colour components are truncated to integers. For example, 0.5 gives 127, written as
            // 7f. Opacity is written separately.
            String fill = drawFill
                  ? String.format("#%02x%02x%02x", (int) (255 * drawFillElement.getRed()), (int) (255 * drawFillElement.getGreen()), (int) (255 * drawFillElement.getBlue()))
                  : "none";
            String strokeOpacity = String.format("%.2f", drawColorElement.getOpacity());
            String fillOpacity = String.format("%.2f", drawFillElement.getOpacity());

            String symbolFill = drawSymbolFill
                  ? String.format("#%02x%02x%02x", (int) (255 * drawColorElement.getRed()), (int) (255 * drawColorElement.getGreen()), (int) (255 * drawColorElement.getBlue()))
                  : "none";
            // Filled symbols use the line colour as their fill and have no stroke. All other
            // symbols are stroked only.
            String symbolStroke = drawSymbolFill
                  ? "none"
                  : String.format("#%02x%02x%02x", (int) (255 * drawColorElement.getRed()), (int) (255 * drawColorElement.getGreen()), (int) (255 * drawColorElement.getBlue()));

            // Square caps are used only where a case clears drawRoundCap.
            String round = drawRoundCap ? "round" : "square";

            String dash = "";
            // A dash gap alone gives "dash gap". A point gap alone gives "0 gap", a zero-length
            // dash drawn as a dot by the round cap. When both are set, the pattern is dash, point
            // gap, dot, point gap, and drawDashEmpty only selects that branch. For example, dash 5
            // with point gap 3 and widthFactor 0.3528 writes "1.76 1.06 0.00 1.06".
            if (drawDashEmpty > 0 && drawPointEmpty == 0) {
               dash = String.format("stroke-dasharray=\"%.2f %.2f\" ", drawDash * widthFactor, drawDashEmpty * widthFactor);
            } else if (drawDashEmpty == 0 && drawPointEmpty > 0) {
               dash = String.format("stroke-dasharray=\"%.2f %.2f\" ", (double) 0, drawPointEmpty * widthFactor);
            } else if (drawPointEmpty > 0) {
               dash = String.format("stroke-dasharray=\"%.2f %.2f %.2f %.2f\" ", drawDash * widthFactor, drawPointEmpty * widthFactor, (double) 0, drawPointEmpty * widthFactor);
            }

            // --- Gruppe Text
            if (drawGroup == DrawGroup.TEXT) {

               String style = "";
               if (element.getStyle() == FontStyle.BOLD) {
                  style = " font-weight:bold;";
               } else if (element.getStyle() == FontStyle.ITALIC) {
                  style = " font-style:italic;";
               }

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
               // String.format uses the default locale, so decimals may come out with a comma.
               // This replace runs before the text is appended, so commas inside the text itself
               // are kept.
               command = command.replace(",", ".");

               // --- Mehrzeiliger Text Zeile für Zeile
               if (element.getText().contains("\n")) {

                  String[] zeilen = element.getText().split("\n");
                  for (int row = 0; row <= zeilen.length - 1; row++) {
                     // Lines are centred on the anchor. For example, 3 lines at scale 10 sit at
                     // -0.30, 0 and 0.30 cm.
                     String command1 = String.format("<tspan x=\"0cm\" y=\"%.2fcm\">", (0.02998611111111111d * element.getScale() * (-(zeilen.length - 1d) / 2d + row)));
                     command += command1.replace(",", ".");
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
               schraffur.calcSchraffur(drawType, 6 * widthFactor, grid);

               if (schraffur.getSchraffur().size() >= 1) {

                  // --- Schraffur Pfad
                  String command = String.format("\t<path transform=\"translate(%.2f %.2f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" ", -center.getX() + element.getX(), center.getY() - element.getY(), drawWidth * widthFactor, stroke, strokeOpacity, fill, fillOpacity, round);

                  // --- Schraffurlinien ausgeben
                  command += String.format("d=\"");
                  // At most maxSymbols + 1 hatch lines are written. The y values are negated for
                  // SVG's downward axis.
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
                  // The last path point is skipped because a closed outline repeats its first
                  // point.
                  xmin = Math.min(xmin, path.get(i).getX());
                  xmax = Math.max(xmax, path.get(i).getX());
                  ymin = Math.min(ymin, path.get(i).getY());
                  ymax = Math.max(ymax, path.get(i).getY());
               }
               // The box is snapped outward to multiples of the spacing, so the pattern lines up
               // with a grid that does not depend on where the element sits. For example, xdist 2
               // with x from 3.1 to 7.4 gives 2 to 8.
               xmin = Math.floor((element.getX() + xmin) / xdist) * xdist;
               xmax = Math.ceil((element.getX() + xmax) / xdist) * xdist;
               ymin = Math.floor((element.getY() + ymin) / ydist) * ydist;
               ymax = Math.ceil((element.getY() + ymax) / ydist) * ydist;

               // --- Schnittpunkttest, damit die Symbole innerhalb der Füllung liegen
               Schnitte schnitte = new Schnitte();
               schnitte.setPath(path);

               // --- Füllung aus randomisierten Symbolen bilden
               Random r = new Random();
               // A fixed seed gives the same jitter on every export, so repeated exports produce
               // identical output.
               r.setSeed(0);
               int count = 0;
               for (double y = ymax; y > ymin; y = y - ydist) {
                  // Every other grid row is shifted by half the x spacing. For example, with ydist
                  // 2, y = 6 gives 3 % 2 = 1 and a shift of xdist / 2. Java's % keeps the sign, so
                  // rows with negative y shift by -xdist / 2 instead.
                  double xoffset = ((y / ydist) % 2) / 2 * xdist;
                  for (double x = xmin + xoffset; x < xmax; x = x + xdist) {
                     // Each position is jittered by up to half of xrand and yrand in each
                     // direction.
                     double xr = x + xrand * (r.nextDouble() - 0.5);
                     double yr = y + yrand * (r.nextDouble() - 0.5);
                     // --- Koordinaten relativ zum Element
                     double xdc = xr - element.getX();
                     // The test works in element-relative coordinates, because the path is stored
                     // relative to the element.
                     double xmaxdc = xmax - element.getX();
                     double ydc = yr - element.getY();
                     // --- Vier Ecken
                     if (schnitte.ungeradeSchnittpunkte(new Point2D(xdc - xsymb, ydc - ysymb), new Point2D(xmaxdc, ydc - ysymb)) && schnitte.ungeradeSchnittpunkte(new Point2D(xdc - xsymb, ydc + ysymb), new Point2D(xmaxdc, ydc + ysymb))
                           && schnitte.ungeradeSchnittpunkte(new Point2D(xdc + xsymb, ydc - ysymb), new Point2D(xmaxdc, ydc - ysymb)) && schnitte.ungeradeSchnittpunkte(new Point2D(xdc + xsymb, ydc + ysymb), new Point2D(xmaxdc, ydc + ysymb))) {
                        // A symbol is kept only when all four corners of its box, half sizes xsymb
                        // and ysymb, pass the test against a horizontal segment out to xmax.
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
                  // The transform also scales the stroke, so the width is divided by scale. The
                  // written stroke then comes out as drawWidth * widthFactor.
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
               // Built-in symbol paths span -100 to 100, so a scale of element.getScale() / 200
               // makes the symbol getScale() units wide. Scale 10 gives 0.05. SYMBOL_RANDOM skips
               // widthFactor, legend symbols use drawLegende, and custom symbols use the symbol's
               // own scale. As for patterns, the stroke width is divided by scale to undo the
               // transform.
               pWriter.println(command.replace(",", "."));

               // --- Maßstab als Textelement ausgeben
               if (drawType == DrawTypes.SCALE_H) {
                  // The label shows one grid mesh in metres. Its offsets and font size are
                  // multiples of the stroke width. For example, drawWidth 1.5 gives a font size of
                  // 13.5 * widthFactor pt.
                  command = String.format("\t<text transform=\"translate(%.2f %.2f) rotate(%.2f)\" fill=\"%s\" text-anchor=\"middle\" style=\"font-family:%s; font-size:%.2fpt;\">%s</text>", -center.getX() + element.getX() - drawWidth * widthFactor * 1, center.getY() - element.getY() + drawWidth * widthFactor * 18, element.getAngle(), stroke, drawFont, drawWidth * widthFactor * 9, String.format("%.0f m", grid));
                  pWriter.println(command.replace(",", "."));
               } else if (drawType == DrawTypes.SCALE_V) {
                  command = String.format("\t<text transform=\"translate(%.2f %.2f) rotate(%.2f)\" fill=\"%s\" text-anchor=\"start\" style=\"font-family:%s; font-size:%.2fpt;\">%s</text>", -center.getX() + element.getX() + drawWidth * widthFactor * 10, center.getY() - element.getY() + drawWidth * widthFactor * 4, element.getAngle(), stroke, drawFont, drawWidth * widthFactor * 9, String.format("%.0f m", grid));
                  pWriter.println(command.replace(",", "."));
               }

            } else if (drawType == DrawTypes.BITMAP || drawType == DrawTypes.BITMAP_FIT) {

               // --- Bild einfügen
               if (path.size() >= 3 && path.get(2).getX() != 0 && path.get(2).getY() != 0) {

                  // path.get(2) holds the image's width and height relative to the element, and
                  // both must be non-zero.
                  Image bitmapImage = getCacheImage(element.getText());
                  String imageFile = getCacheImageFile(element.getText());

                  if (bitmapImage != null && bitmapImage.getWidth() > 0 && bitmapImage.getHeight() > 0) {

                     // A negative width or height places the image left of or below the anchor. y1
                     // uses max because y is flipped.
                     double x1 = Math.min(0, path.get(2).getX());
                     double y1 = Math.max(0, path.get(2).getY());
                     double x2 = Math.abs(path.get(2).getX());
                     double y2 = Math.abs(path.get(2).getY());
                     double w = x2 / bitmapImage.getWidth();
                     double h = y2 / bitmapImage.getHeight();

                     // --- Seitenverhältnis beibehalten
                     if (drawType == DrawTypes.BITMAP) {
                        // BITMAP keeps the aspect ratio by shrinking the box along its larger
                        // factor, while BITMAP_FIT stretches. For example, a 200 × 100 box with a
                        // 400 × 100 image gives w 0.5 and h 1, so the height shrinks to 50.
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

                     // Backslashes become slashes so that Windows paths form a file URL.
                     String command = String.format("\t<image x=\"%.2f\" y=\"%.2f\" width=\"%.2f\" height=\"%.2f\" xlink:href=\"file:///%s\" preserveAspectRatio=\"none\"/>", (element.getX() + x1), (-element.getY() - y1), x2, y2, imageFile.replace("\\", "/"));
                     pWriter.println(command.replace(",", "."));

                  }
               }

            } else if (drawGroup == DrawGroup.FRAME || drawGroup == DrawGroup.STRAIGHT) {

               if (path.size() >= 2) {

                  String command = String.format("\t<path transform=\"translate(%.2f %.2f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" ", -center.getX() + element.getX(), center.getY() - element.getY(), drawWidth * widthFactor, stroke, strokeOpacity, fill, fillOpacity, round);
                  command += String.format("d=\"M %.2f %.2f L ", path.get(0).getX(), -path.get(0).getY());
                  for (int i = 1; i < path.size(); i++) {
                     command += String.format("%.2f %.2f ", path.get(i).getX(), -path.get(i).getY());
                  }
                  // The path is closed only when it has at least three points and its last point
                  // equals its first.
                  if (path.size() >= 3 && path.get(0).equals(path.get(path.size() - 1))) {
                     command += "Z ";
                  }

                  // --- Spezialfall Zeiger mit Pfeilspitze
                  if (drawType == DrawTypes.POINTER) {

                     double x = path.get(1).getX();
                     double y = path.get(1).getY();

                     // The angle is measured from the y axis toward the path's second point, which
                     // takes the tip.
                     double angle = Math.atan2(x, y);
                     double size = drawWidth * widthFactor;

                     // The head scales with the line width: it reaches 1 size past the point, runs
                     // 4 sizes back, and spreads 3.3 sizes to each side.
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
                  // If drawWidth equals element.getScale(), this reduces to |p1| / 100, so the
                  // 100-radius path gets radius |p1|. For example, |p1| = 5 gives 0.05. A width
                  // raised by the minimum-width rule changes the result.
                  scale *= Math.abs(path.get(1).magnitude() / drawWidth * 2);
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
                  // This writes 1.0 back into the element. The scale multiplies symbol size and
                  // the offset of the companion line, so a zero scale would collapse both.
                  element.setScale(1.0d);
               }

               // --- Elementkonturen ausgeben
               if (!drawUnder) {

                  // drawUnder types write no outline, only the symbols along the line.
                  String command = String.format("\t<path transform=\"translate(%.2f %.2f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" %s", -center.getX() + element.getX(), center.getY() - element.getY(), drawWidth * widthFactor, stroke, strokeOpacity, fill, fillOpacity, round, dash);

                  // --- Bezierpunkte ausgeben
                  command += String.format("d=\"M %.2f %.2f C ", bezier.get(0).getX(), -bezier.get(0).getY());
                  for (int i = 1; i < bezier.size(); i++) {
                     command += String.format("%.2f %.2f ", bezier.get(i).getX(), -bezier.get(i).getY());
                  }
                  // --- Fläche schließen
                  if (drawFill) {
                     // The path is closed only when filled. Open lines stay open even if their
                     // ends meet.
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
                  // Curve points are offset by element.getPoint(), so symbol positions and
                  // lastSymbol are absolute coordinates, not element-relative.
                  Point2D lastSymbol = element.getPoint();

                  // The bezier list holds a start point followed by groups of three: two control
                  // points and an end point. Segment i uses points i to i + 3.
                  for (int i = 0; i < bezier.size() - (3); i += 3) {

                     // --- Schrittweite im Segment
                     double delta = 1.0d / bezier.get(i).distance(bezier.get(i + 3)) * widthFactor / 2;

                     // The step is chosen so samples fall about widthFactor / 2 apart along the
                     // chord. For example, a chord of 10 with widthFactor 0.3528 gives delta
                     // 0.0176, about 57 samples. A zero-length chord makes delta infinite, so only
                     // t = 0 is sampled.
                     for (double t = 0; t < 1; t += delta) {

                        // --- Punkt auf der Kurve
                        Point2D symbol = element.getPoint().add(b.bezierInterpolation(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3)));

                        // --- Symbol ausgeben, wenn der Abstand zum letzten Symbol erreicht ist
                        if (drawDistance > 0 && (lastSymbol.distance(symbol) >= drawDistance * widthFactor || (first && lastSymbol.distance(symbol) >= drawDistance * widthFactor / 2)) && count <= maxSymbols) {

                           // --- Winkel der Tangente berechnen
                           Point2D tangente = b.bezierTangente(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));

                           // The tangent's y is negated because SVG's y axis points down. The
                           // symbol is sized by element scale times widthFactor, and its stroke
                           // width is written unscaled.
                           String command = String.format("\t<path transform=\"translate(%.2f %.2f) rotate(%.2f) scale(%.6f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" d=\"%s\" />", -center.getX() + symbol.getX(), center.getY() - symbol.getY(), Math.atan2(-tangente.getY(), tangente.getX()) / Math.PI * 180, element.getScale() * widthFactor, drawSymbolWidth, symbolStroke, strokeOpacity, symbolFill, strokeOpacity, round, drawSymbol);
                           pWriter.println(command.replace(",", "."));

                           // --- Nächste Anzeige
                           lastSymbol = symbol;
                           // Only the first symbol may appear after half the spacing. Every later
                           // one needs the full drawDistance * widthFactor.
                           first = false;
                           count++;
                        }
                     }
                  }
               }

               // --- Versetzte Begleitlinie
               if (drawEntry > 0) {

                  ArrayList<Point2D> linieEingang = new ArrayList<>();

                  for (int i = 0; i < bezier.size() - (3); i += 3) {

                     // --- Schrittweite im Segment
                     double delta = 1.0d / bezier.get(i).distance(bezier.get(i + 3)) * widthFactor / 2;

                     // Each sample moves perpendicular to the tangent by distanceEntry * scale *
                     // widthFactor, to the right of the direction of travel. For example, tangent
                     // (1, 0) gives ortho 0 and moves the point down by the full offset.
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
                     // The sampling loops stop before t = 1, so the end of the last segment is
                     // added here, offset in the same way.
                     Point2D tangente = b.bezierTangente(1, bezier.get(bezier.size() - 4), bezier.get(bezier.size() - 3), bezier.get(bezier.size() - 2), bezier.get(bezier.size() - 1));
                     double ortho = Math.atan2(-tangente.getY(), tangente.getX());
                     linieEingang.add(new Point2D(bezier.get(bezier.size() - 1).getX() - Math.sin(ortho) * distanceEntry * element.getScale() * widthFactor, bezier.get(bezier.size() - 1).getY() - Math.cos(ortho) * distanceEntry * element.getScale() * widthFactor));
                  }

                  // --- Versetzte Linie als Bezierkurve interpolieren
                  ArrayList<Point2D> bezierEingang = b.interpolate(linieEingang, 0.25d);

                  // The companion line is written without dashes, at its own width drawEntry *
                  // widthFactor.
                  String command = String.format("\t<path transform=\"translate(%.2f %.2f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" %s", -center.getX() + element.getX(), center.getY() - element.getY(), drawEntry * widthFactor, stroke, strokeOpacity, fill, fillOpacity, round, "");

                  // --- Bezierpunkte ausgeben
                  command += String.format("d=\"M %.3f %.3f C ", bezierEingang.get(0).getX(), -bezierEingang.get(0).getY());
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
}
