package de.bratator.draw;

/**
 * Kodiert die Gruppe einer Zeichenart
 * 
 * toString liefert den Namen; genau die Symbolgruppen enthalten "SYMBOL".
 *
 */
public enum DrawGroup {

	/**
	 * Linie
	 */
	LINE,

	/**
	 * Text
	 */
	TEXT,

	/**
	 * Gerade
	 */
	STRAIGHT,

	/**
	 * Rahmen
	 */
	FRAME,

	/**
	 * Kreis
	 */
	CIRCLE,

	/**
	 * festes Symbol
	 */
	SYMBOL_FIX,

	/**
	 * frei gezeichnetes Symbol
	 */
	SYMBOL_FREE,

	/**
	 * eigenes Symbol
	 */
	SYMBOL_CUSTOM,

	/**
	 * zufällig verteilte Symbole
	 */
	SYMBOL_RANDOM,

	/**
	 * Symbol der Legende
	 */
	SYMBOL_LEGENDE

}
