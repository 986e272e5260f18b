package de.bratator.draw;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB writes the listed properties in this order. Each name must match a bound property of this
 * class, or building the JAXB context fails.
 */
@XmlType(propOrder = {"drawing_id", "bezeichnung", "displayType", "maßstab", "drawGrid", "drawMesslinien", "regel",
        "auswahl", "selected", "draftFile", "draftX", "draftY", "draftZoom",
        "draftAngle", "draftMirror", "draftDisplay", "elements"})
public class Zeichnung {
    // Marked volatile so a table stored by one thread is seen by others that read the field.
    private static volatile int[] $SWITCH_TABLE$de$bratator$draw$DrawTypes;

    // Any DrawTypes whose mapped number is not listed below falls through to LINE. A null dt
    // throws NullPointerException at dt.ordinal().
    public DrawGroup getDrawGroup(DrawTypes dt) {
        // the lookup table maps each DrawTypes ordinal to the case number used below
        switch ($SWITCH_TABLE$de$bratator$draw$DrawTypes()[dt.ordinal()]) {
            // Cases sharing a result are stacked, so each one falls through to the single return
            // below it.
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
        // Default for every unlisted case number.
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
}
