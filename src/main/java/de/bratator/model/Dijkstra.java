package de.bratator.model;

import java.util.PriorityQueue;

/**
 * Algorithmus zur Bestimmung des kürzesten Weges zwischen zwei Knoten
 * 
 * 
 */
public class Dijkstra {

	/**
	 * Bestimme kürzesten Weg zu allen Punkten
	 * 
	 * @param g Graph
	 * @param start Start
	 */
	public void dijkstra(Graph g, Knoten start) {

		PriorityQueue<Knoten> p = new PriorityQueue<Knoten>();

		// Daten initialisieren
		for (Knoten v : g.getKnoten()) {

			v.weg = Double.MAX_VALUE;
			v.gesehen = false;
			v.vorgänger = null;

		}

		// Unreachable nodes keep weg Double.MAX_VALUE and vorgänger null.
		start.weg = 0;
		p.add(start);

		while (!p.isEmpty()) {
			Knoten v = p.poll();
			// A node can be queued several times; stale copies are skipped once it is final.
			if (v.gesehen)
				continue;
			v.gesehen = true;

			for (Kante e : v.kanten) {

				Knoten w = e.nachfolger;
				double c = e.weg;

				// negative Kantengewichte sind nicht erlaubt
				if (c < 0) throw new RuntimeException("Negativ"); //$NON-NLS-1$
				
				if (w.weg > v.weg + c) {
					w.weg = v.weg + c;
					w.vorgänger = v;
					p.add(w);
				}

			}

		}

	}

}
