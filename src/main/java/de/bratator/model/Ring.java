package de.bratator.model;

import java.util.ArrayList;

/**
 * Ring (geschlossene Schleife) einer Höhle: die ids seiner Messlinien
 */
public class Ring {
	private ArrayList<Long> linien = new ArrayList<Long>();

	public ArrayList<Long> getLinien() {
		return linien;
	}
}
