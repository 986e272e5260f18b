package de.bratator.draw;

import java.util.ArrayList;

import javafx.geometry.Point2D;

/**
 * Schnittpunkttest einer Strecke mit einem Pfad: eine ungerade Anzahl Schnitte zu einem Punkt
 * außerhalb heißt, dass der Startpunkt innerhalb des Pfades liegt.
 */
public class Schnitte {
	ArrayList<Point2D> path;
	
	public Schnitte() {
		
	}
	
	// The path is read as segments from each point to the next, like Schraffur; a closed outline
	// repeats its first point at the end.
	public void setPath(ArrayList<Point2D> path) {
		this.path = path;
	}
	
	public boolean ungeradeSchnittpunkte(Point2D p1, Point2D p2) {
		int anzahl = 0;
		for(int i=0;i<path.size()-1;i++) {
			Point2D p3 = path.get(i);
			Point2D p4 = path.get(i + 1);
			// Half-open test (> 0 against <= 0): a path point lying on the line p1-p2 counts for
			// only one of its two segments, so passing through a corner is one crossing or none.
			if((seite(p1, p2, p3) > 0) != (seite(p1, p2, p4) > 0)) {
				double s1 = seite(p3, p4, p1);
				double s2 = seite(p3, p4, p2);
				if((s1 <= 0 && s2 >= 0) || (s1 >= 0 && s2 <= 0))
					anzahl++;
			}
		}
		return anzahl % 2 == 1;
	}
	
	// Positive when c lies left of the direction a to b, zero on the line.
	private double seite(Point2D a, Point2D b, Point2D c) {
		return (b.getX() - a.getX()) * (c.getY() - a.getY()) - (b.getY() - a.getY()) * (c.getX() - a.getX());
	}
	
}
