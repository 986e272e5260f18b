/*
 * Holds the color palettes of a drawing and turns numeric color codes into JavaFX colors. Codes
 * 0x00 to 0x0F pick from the 16-entry farben table, 0x10 to 0x1F from the 16-step prisma ramp, and
 * 0x20 to 0x27 from single named colors or black and white. getExportFarbe dispatches over all of
 * these, and the get...FarbIndex methods return the fixed codes. farben has two code schemes:
 * getFarbe counts from 1, the _1 methods count from 0. Arrays and named colors go to XML through
 * ColorTypeAdapter, initFarben restores the defaults, and upgradeFarben pads a shorter symbole
 * table to ten entries.
 */
package de.bratator.model;

import de.bratator.draw.ColorTypeAdapter;

import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(propOrder = { "farben", "symbole", "zeichnen", "füllen", "linienFarbe", "querschnittFarbe"
		, "hilfslinienFarbe", "linksFarbe", "rechtsFarbe" })
public class Farben {

	// Sixteen entries, indices 0 to 15; every modulo-16 lookup below relies on this length.
	Color[] farben = { Color.web("0x000000FF"), Color.web("0xFF0000FF"), Color.web("0x00FF00FF"),
			Color.web("0x0000FFFF"), Color.web("0x00FFFFFF"), Color.web("0xFF00FFFF"), Color.web("0xFFFF00FF"),
			Color.web("0xFF8000FF"), Color.web("0x808080FF"), Color.web("0x990000FF"), Color.web("0x008000FF"),
			Color.web("0x6680E6FF"), Color.web("0xE699B3FF"), Color.web("0xB300B3FF"), Color.web("0x999900FF"),
			Color.web("0x994D00FF") };
	// zeichnen and füllen start empty and are only read or replaced whole through their accessors
	// here.
	Color[] zeichnen = new Color[0];
	Color[] füllen = new Color[0];
	// Ten entries; getSymbolFarbe and setSymbolFarbe index it directly, and upgradeFarben grows
	// shorter arrays to this length.
	Color[] symbole = { Color.web("0x000000FF"), Color.web("0x334DB3FF"), Color.web("0xCC3333FF"),
			Color.web("0x666666FF"), Color.web("0xCC8033FF"), Color.web("0x8099FFFF"), Color.web("0x993300FF"),
			Color.web("0x4D804DFF"), Color.web("0xFFE6B3FF"), Color.web("0xFFFFFFFF") };
	
	// Sixteen-step ramp reached by codes 0x10 to 0x1F through getPrisma; no accessor in this class
	// replaces or changes it.
	Color[] prisma = {
	Color.rgb(0xFF, 0x00, 0xFF), Color.rgb(0xAA, 0x00, 0xFF), Color.rgb(0x55, 0x00, 0xFF), Color.rgb(0x00, 0x00, 0xFF), 
	Color.rgb(0x00, 0x55, 0xFF), Color.rgb(0x00, 0xAA, 0xFF), Color.rgb(0x00, 0xFF, 0xFF),	Color.rgb(0x00, 0xFF, 0xAA),
	Color.rgb(0x00, 0xFF, 0x55), Color.rgb(0x00, 0xFF, 0x00), Color.rgb(0x55, 0xFF, 0x00),	Color.rgb(0xAA, 0xFF, 0x00),
	Color.rgb(0xFF, 0xFF, 0x00), Color.rgb(0xFF, 0xAA, 0x00), Color.rgb(0xFF, 0x55, 0x00), Color.rgb(0xFF, 0x00, 0x00)
	};
	
	Color linienFarbe		 	= Color.RED;  // 0x20
	Color querschnittFarbe	 	= Color.BLUE; // 0x21
	Color hilfslinienFarbe 		= Color.CORNFLOWERBLUE; // 0x27
	Color linksFarbe 			= Color.RED; // 0x25
	Color rechtsFarbe 			= Color.LIME; // 0x26
	Color rahmenFarbe			= Color.GRAY; // 0x22
	
	// Writes the defaults into the existing arrays instead of replacing them, so farben needs at
	// least 16 and symbole at least 10 slots, and a caller holding an array from a getter sees the
	// reset.
	void initFarben() {
		farben[0x0] = Color.web("0x000000FF"); 
		farben[0x1] = Color.web("0xFF0000FF"); 
		farben[0x2] = Color.web("0x00FF00FF");
		farben[0x3] = Color.web("0x0000FFFF");
		farben[0x4] = Color.web("0x00FFFFFF");
		farben[0x5] = Color.web("0xFF00FFFF");
		farben[0x6] = Color.web("0xFFFF00FF");
		farben[0x7] = Color.web("0xFF8000FF");
		farben[0x8] = Color.web("0x808080FF");
		farben[0x9] = Color.web("0x990000FF");
		farben[0xA] = Color.web("0x008000FF");
		farben[0xB] = Color.web("0x6680E6FF");
		farben[0xC] = Color.web("0xE699B3FF");
		farben[0xD] = Color.web("0xB300B3FF");
		farben[0xE] = Color.web("0x999900FF");
		farben[0xF] = Color.web("0x994D00FF");
		
		symbole[0x0] = Color.web("0x000000FF"); //scwarz
		symbole[0x1] = Color.web("0x334DB3FF"); //blau
		symbole[0x2] = Color.web("0xCC3333FF"); //rot
		symbole[0x3] = Color.web("0x666666FF"); //dunkelgrau
		symbole[0x4] = Color.web("0xCC8033FF"); //orange
		symbole[0x5] = Color.web("0x8099FFFF"); //fahlblau
		symbole[0x6] = Color.web("0x993300FF"); //darkorange
		symbole[0x7] = Color.web("0x4D804DFF"); //dunkelgrün
		symbole[0x8] = Color.web("0xFFE6B3FF"); //pink
		symbole[0x9] = Color.web("0xFFFFFFFF"); //weiss
		
		linienFarbe	 	= Color.RED;
		querschnittFarbe= Color.BLUE;
		hilfslinienFarbe= Color.CORNFLOWERBLUE;
		linksFarbe 		= Color.RED;
		rechtsFarbe		= Color.LIME;
		rahmenFarbe		= Color.GRAY;
	}
	
	// Pads symbole to ten entries, keeping the colors already present and filling only the missing
	// tail with defaults; e.g. a 7-entry array keeps slots 0 to 6 and gets defaults in 7, 8 and 9.
	// An array that already has ten entries is left as it is.
	void upgradeFarben() {
		Color[] symboleNew = new Color[10];
		if(symbole.length==10) return;
		for(int i=0; i<symbole.length; i++) symboleNew[i] = symbole[i];
		if(symbole.length<=0x0) symboleNew[0x0] = Color.web("0x000000FF"); //schwarz //#000000
		if(symbole.length<=0x1) symboleNew[0x1] = Color.web("0x334DB3FF"); //blau //#334DB3
		if(symbole.length<=0x2) symboleNew[0x2] = Color.web("0xCC3333FF"); //rot //#CC3333
		if(symbole.length<=0x3) symboleNew[0x3] = Color.web("0x666666FF"); //dunkelgrau
		if(symbole.length<=0x4) symboleNew[0x4] = Color.web("0xCC8033FF"); //orange
		if(symbole.length<=0x5) symboleNew[0x5] = Color.web("0x8099FFFF"); //fahlblau
		if(symbole.length<=0x6) symboleNew[0x6] = Color.web("0x993300FF"); //darkorange
		if(symbole.length<=0x7) symboleNew[0x7] = Color.web("0x4D804DFF"); //dunkelgrün //#4D804D
		if(symbole.length<=0x8) symboleNew[0x8] = Color.web("0xFFE6B3FF"); //pink
		if(symbole.length<=0x9) symboleNew[0x9] = Color.web("0xFFFFFFFF"); //weiss
		symbole = symboleNew;
	}
	
	// Getters return the stored array itself, not a copy, so writes through it change this
	// palette; the adapter converts each Color for XML.
	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color[] getFarben() {
		return farben;
	}
	
	public void setFarben(Color[] farben) {
		this.farben = farben;
	}
	
	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color[] getZeichnen() {
		return zeichnen;
	}

	public void setZeichnen(Color[] zeichnen) {
		this.zeichnen = zeichnen;
	}

	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color[] getFüllen() {
		return füllen;
	}

	public void setFüllen(Color[] füllen) {
		this.füllen = füllen;
	}

	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color[] getSymbole() {
		return symbole;
	}
	
	public void setSymbole(Color[] symbole) {
		this.symbole = symbole;
	}
	
	// The long code is cast to int and used directly as an index, so it must lie within symbole or
	// the access throws.
	public void setSymbolFarbe(long farbe, Color color) {
		symbole[(int)farbe] = color;
	}

	public Color getSymbolFarbe(long farbe) {
		return symbole[(int)farbe];
	}

	// Codes 1..16 map to farben[0..15] through (abs - 1)%16, so 5 gives farben[4] and 17 gives
	// farben[0]. Code 0 is handled on its own and gives farben[0].
	public Color getFarbe(long farbe) {
		if(farbe==0) return farben[0];
		return farben[(int)((Math.abs(farbe) - 1)%16)];
	}
	
	// Same mapping as getFarbe, but returns the farben index: 0 and 1 give 0, -3 gives 2, 20 gives
	// 3.
	public long getFarbIndex(long farbe) {
		if(farbe==0) return 0;
		return (int)((Math.abs(farbe) - 1)%16);
	}

	// Zero-based variant: the absolute code modulo 16, so 3 gives farben[3] and both 18 and -18
	// give farben[2].
	public Color getFarbe_1(long farbe) {
		return farben[(int)(Math.abs(farbe)%16)];
	}
	
	public void setFarbe_1(long farbe, Color color) {
		farben[(int)(Math.abs(farbe)%16)] = color;
	}
	
	public long getFarbIndex_1(long farbe) {
		return (int)(Math.abs(farbe)%16);
	}
	
	// Same modulo 16 as getFarbe_1, so 0x13 (19) gives prisma[3].
	public Color getPrisma(long farbe) {
		return prisma[(int)(Math.abs(farbe)%16)];
	}
	
	// Codes above 0x20 pass through unchanged; anything else is folded into 0x10 to 0x1F, e.g. 5
	// gives 0x15, 0x13 stays 0x13 and 0x20 itself gives 0x10.
	public long getPrismaIndex(long farbe) {
		if(farbe > 0x20) return (int)farbe;
		return ((int)(Math.abs(farbe)%16)) + 0x10;
	}
	
	// Checks run in rising order, so negative codes also take the first branch and reach
	// getFarbe_1 with their absolute value; codes above 0x27 fall back to farben[0].
	public Color getExportFarbe(long farbe) {
		if(farbe<0x10) return getFarbe_1(farbe);
		if(farbe<0x20) return getPrisma(farbe);
		if(farbe==0x20) return linienFarbe;		
		if(farbe==0x21) return querschnittFarbe;		
		if(farbe==0x22) return rahmenFarbe;
		if(farbe==0x23) return Color.BLACK;
		if(farbe==0x24) return Color.WHITE;
		if(farbe==0x25) return linksFarbe;		
		if(farbe==0x26) return rechtsFarbe;		
		if(farbe==0x27) return hilfslinienFarbe;
		return farben[0];
	}
	
	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color getLinienFarbe() {
		return linienFarbe;
	}

	public void setLinienFarbe(Color linienFarbe) {
		this.linienFarbe = linienFarbe;
	}

	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color getQuerschnittFarbe() {
		return querschnittFarbe;
	}

	public void setQuerschnittFarbe(Color querschnittFarbe) {
		this.querschnittFarbe = querschnittFarbe;
	}

	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color getHilfslinienFarbe() {
		return hilfslinienFarbe;
	}

	public void setHilfslinienFarbe(Color hilfslinienFarbe) {
		this.hilfslinienFarbe = hilfslinienFarbe;
	}

	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color getLinksFarbe() {
		return linksFarbe;
	}

	public void setLinksFarbe(Color linksFarbe) {
		this.linksFarbe = linksFarbe;
	}

	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color getRechtsFarbe() {
		return rechtsFarbe;
	}

	public void setRechtsFarbe(Color rechtsFarbe) {
		this.rechtsFarbe = rechtsFarbe;
	}

	// Marked transient, so the frame color is left out of the XML.
	@XmlTransient
	public Color getRahmenfarbe() {
		return rahmenFarbe;
	}

	public void setRahmenfarbe(Color rahmenFarbe) {
		this.rahmenFarbe = rahmenFarbe;
	}
	
	// These fixed codes match the branches of getExportFarbe, so passing one back there yields the
	// corresponding named color.
	public long getLinienFarbIndex() {
		return 0x20;
	}

	public long getQuerschnittFarbIndex() {
		return 0x21;
	}

	public long getHilfslinienFarbIndex() {
		return 0x27;
	}

	public long getLinksFarbIndex() {
		return 0x25;
	}

	public long getRechtsFarbIndex() {
		return 0x26;
	}
	
	public long getRahmenFarbIndex() {
		return 0x22;
	}
	
	public long getFarbIndexSchwarz() {
		return 0x23;
	}
	
	public long getFarbIndexWeiss() {
		return 0x24;
	}
}
