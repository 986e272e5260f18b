/*
 * A mutable point of three doubles with copy, add and per-coordinate min/max helpers. Add returns
 * a new point, while Set, Min and Max change this one.
 */
package de.bratator.model;

public class Punkt {
	public double x;
	public double y;
	public double z;

	public Punkt() {
		x = 0;y = 0;z = 0;
	}

	public Punkt(double x, double y) {
		this.x = x;this.y = y;z = 0;
	}

	public Punkt(double x, double y, double z) {
		this.x = x;this.y = y;this.z = z;
	}

	public Punkt(Punkt p1) {
		x = p1.x;y = p1.y;z = p1.z;
	}

	public Punkt clone() {
		Punkt clone = new Punkt(this);
		return clone;
	}

	public void Set(double x, double y, double z) {
		this.x = x;this.y = y;this.z = z;
	}

	public void Set(Punkt p1) {
		x = p1.x;y = p1.y;z = p1.z;
	}
	
	public Punkt Add(Punkt p1) {
		Punkt p2 = new Punkt();
		p2.x = x + p1.x; p2.y = y + p1.y; p2.z = z + p1.z;
		return p2;
	}
	
	/**
	 * Min works per coordinate, so repeated calls move this point toward the lower corner of the
	 * box around every point passed; Max does the same toward the upper corner.
	 */
	public void Min(Punkt p1) {
		x = Math.min(x, p1.x); y = Math.min(y, p1.y); z = Math.min(z, p1.z);
	}
	
	public void Max(Punkt p1) {
		x = Math.max(x, p1.x); y = Math.max(y, p1.y); z = Math.max(z, p1.z);
	}
	
	/**
	 * Tests exact equality of all three doubles and returns a boolean, not an ordering.
	 */
	public boolean compareTo(Punkt p1) {
		if (x == p1.x && y == p1.y && z == p1.z) {
			return true;
		} else {
			return false;
		}
	}
	
	public void Print() {
		System.out.println(x + " " + y + " " + z + "\n");
	}
}
