package de.bratator.model;

/**
 * Punkt in der Ebene für die konvexe Hülle
 */
public class Point {
	public double x;
	public double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
