/*
 * Keeps Knoten in insertion order; getKnoten returns that live list, not a copy.
 */
package de.bratator.model;

import java.util.ArrayList;
import java.util.Collection;

public class Graph {

	ArrayList<Knoten> knoten = new ArrayList<Knoten>();

	public Collection<Knoten> getKnoten() {
		return knoten;
	}
	public void addKnoten(Knoten v) {
		knoten.add(v);
	}
}
