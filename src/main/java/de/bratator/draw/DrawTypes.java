/*
 * Names every kind of drawing element as one enum, grouped by the source comments into line marks,
 * general symbols, hazards with rock and water kinds, sections and objects, parametric shapes,
 * texts, and two final constants. Declaration order fixes each constant's ordinal() and its
 * position in values(), so inserting a constant shifts every constant that follows it.
 */
package de.bratator.draw;

public enum DrawTypes {

	//	Start- und Endzeichen einer Linie, Leitzeichen, Symbole allgemein
	LINE_1, LINE_2, LINE_3, DASH_1, DASH_2, DASH_3, DASH_4, DASH_5,DASH_6, PUIT_1, PUIT_2, PUIT_3, PUIT_4, PUIT_5, PUIT_6,
	RESS_1, RESS_2, RESS_3,	DASH_1_2, DASH_2_2, DASH_3_2, DASH_4_2, DASH_5_2, DASH_6_2, PUIT_1_2, PUIT_2_2, PUIT_3_2,
	PUIT_4_2, PUIT_5_2,	PUIT_6_2, RESS_1_2, RESS_2_2, RESS_3_2,

	/**
	 * This block repeats the names of the block above in the same order, each with _E appended.
	 */
	LINE_1_E, LINE_2_E, LINE_3_E, DASH_1_E, DASH_2_E, DASH_3_E, DASH_4_E, DASH_5_E,DASH_6_E, PUIT_1_E,
	PUIT_2_E, PUIT_3_E, PUIT_4_E, PUIT_5_E, PUIT_6_E, RESS_1_E, RESS_2_E, RESS_3_E,	DASH_1_2_E, DASH_2_2_E,
	DASH_3_2_E, DASH_4_2_E, DASH_5_2_E, DASH_6_2_E, PUIT_1_2_E, PUIT_2_2_E, PUIT_3_2_E,	PUIT_4_2_E,
	PUIT_5_2_E,	PUIT_6_2_E, RESS_1_2_E, RESS_2_2_E, RESS_3_2_E,

	/**
	 * The same _2, _E and _2_E pattern appears here over three DOT base names.
	 */
	DOT_1, DOT_2, DOT_3, DOT_1_2, DOT_2_2, DOT_3_2, DOT_1_E, DOT_2_E, DOT_3_E, DOT_1_2_E, DOT_2_2_E, DOT_3_2_E,

	UNDER_1, UNDER_1_2, UNDER, UNDER_2, UNDER_3, UNDER_3_2,

	CEILING_1, CEILING_1_2, CEILING_2, CEILING_2_2, CEILING_3, CEILING_3_2,

	SINTER_1, SINTER_1_2, SINTER_2, SINTER_2_2, SINTER_3, SINTER_3_2,

	OVER,

	//	Symbole Visiere, Strukturen, ....
	LINE_ISO, CURVE, POINT, PROFIL, SURVEY, PLUS, MINUS, STAR, SAND, ARROW, WIND, WIND_L, WIND_S, MITE, TITE, NATE, STRAW,
	HELIC, SYMBOL, SYMBOL_1, SYMBOL_2, SYMBOL_3, PATTERN, BACK, FRONT, ERASE, AREA,

	//	Gefahren, Gesteine, Lokalitäten
	CLOSE, CRACK, DEBRIS, STONE, ROCK, LINE, LINE_P,

	STONE_0, STONE_1, STONE_2, STONE_3, STONE_4, ROCK_1, ROCK_2, ROCK_3, ROCK_4,

	WATER_00, WATER_0, WATER_1, WATER_2, WATER_3,
	/**
	 * This line mirrors the line above with _D appended.
	 */
	WATER_00_D, WATER_0_D, WATER_1_D, WATER_2_D, WATER_3_D,
	FLOW, SOURCE, PONOR, FILL, HATCH, LAKE, SIPHON,

	// 	Abschnitte, Objekte, Elemente
	HEADER, GRID, GRID_P, ENTRY, NORTH, SCALE_H, SCALE_V, STRAIGHT,

	//	Parametrische Grafik, Zeichnungen
	POINTER, FRAME, CIRCLE, POLY,
	FRAME_FILL, CIRCLE_FILL, POLY_FILL,	FLOOD, BITMAP, BITMAP_FIT,

	//	Texte
	TEXT_A, TEXT_T, TEXT_C, TEXT_N,

	LEARN, SKETCH

}
