package de.bratator.model;

/**
 * Kante des Graphen zum Nachfolger mit der Weglänge als Gewicht
 */
public class Kante {
	Knoten nachfolger;
	// Dijkstra rejects a negative weg.
	double weg;

	public Kante(Knoten nachfolger, double weg) {
		this.nachfolger = nachfolger;
		this.weg = weg;
	}
}
