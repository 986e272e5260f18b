/*
 * A mutable point with x, y and z plus l and p. Every constructor that does not take l and p sets
 * them to 0, including the one that copies a Punkt.
 */
package de.bratator.model;

public class PunktCave {
	public double x;
	public double y;
	public double z;
	public double l;
	public double p;

	public PunktCave() {
		x = 0;y = 0;z = 0;p = 0;l = 0;
	}

	public PunktCave(double x, double y) {
		this.x = x;this.y = y;z = 0;l=0;p=0;
	}

	public PunktCave(double x, double y, double z) {
		this.x = x;this.y = y;this.z = z;l=0;p=0;
	}

	public PunktCave(double x, double y, double z, double l, double p) {
		this.x = x;this.y = y;this.z = z;this.l = l;this.p = p;
	}

	public PunktCave(Punkt p1) {
		x = p1.x;y = p1.y;z = p1.z;l=0;p=0;
	}

}
