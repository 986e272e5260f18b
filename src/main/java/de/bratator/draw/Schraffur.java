/*
 * Computes hatching inside a closed outline. setPath supplies the outline relative to the element,
 * together with the element's position. calcSchraffur lays parallel lines over the bounding box,
 * and schraffurLinie cuts each line against the outline edges, keeping the pieces inside. The
 * pieces are appended to schraffur as Line objects, again relative to the element.
 */
package de.bratator.draw;

import java.util.ArrayList;

import javafx.geometry.Point2D;
import javafx.scene.shape.Line;

public class Schraffur {
	ArrayList<Point2D> path;
	ArrayList<Line> schraffur = new ArrayList<>();
	double xElement, yElement;
	
	public Schraffur() {
		
	}
	
	public void setPath(ArrayList<Point2D> path, double xElement, double yElement) {
		this.path = path;
		this.xElement = xElement;
		this.yElement = yElement;
	}
	
	public ArrayList<Line> getSchraffur() {
		return schraffur;
	}
	
	public void calcSchraffur(DrawTypes drawType, double dist, double gitter) {
		double xmax = -Double.MAX_VALUE, xmin = Double.MAX_VALUE;
		double ymax = -Double.MAX_VALUE, ymin = Double.MAX_VALUE;
		double xdist, ydist;
		// 1.41 approximates the square root of 2, so 45 degree lines stepped 1.41*dist along x lie
		// dist apart: dist 10 gives a step of 14.1 and a gap of about 9.97.
		if(drawType==DrawTypes.LAKE || drawType==DrawTypes.SIPHON) {
			xdist = 1.41 * dist;
			ydist = 1.41 * dist;
		} else {
			xdist = gitter;
			ydist = gitter;
		}
		for(int i=0;i<path.size()-1;i++) {
			xmin = Math.min(xmin, path.get(i).getX());
			xmax = Math.max(xmax, path.get(i).getX());
			ymin = Math.min(ymin, path.get(i).getY());
			ymax = Math.max(ymax, path.get(i).getY());
		}
		// The box is snapped to multiples of the step in absolute coordinates, so the lines sit on
		// one shared pattern: xElement 10, xmin 3 and step 5 give floor(13/5)*5 = 10.
		xmin = Math.floor((xElement + xmin) / xdist) * xdist;
		xmax = Math.ceil((xElement + xmax) / xdist) * xdist;
		ymin = Math.floor((yElement + ymin) / ydist) * ydist;
		ymax = Math.ceil((yElement + ymax) / ydist) * ydist;
		if(drawType==DrawTypes.SIPHON) {
			// Starting ymax-ymin further left makes the first diagonal end at the corner (xmin,
			// ymax), so the diagonals cover the whole box.
			for(double x=xmin-ymax+ymin;x<xmax;x+=xdist)
				schraffurLinie(
					new Point2D(x - xElement, ymin - yElement),
					new Point2D(x - xElement + ymax - ymin, ymax - yElement));
		}
		// LAKE gets only these diagonals, SIPHON gets both sets, GRID gets vertical and horizontal
		// lines, and GRID_P gets horizontal lines only.
		if(drawType == DrawTypes.LAKE || drawType == DrawTypes.SIPHON) {
			for(double x = xmin - ymax + ymin; x < xmax; x += xdist)
				schraffurLinie(
					new Point2D(x - xElement + ymax - ymin, ymin - yElement),
					new Point2D(x - xElement, ymax - yElement));
		}
		if(drawType==DrawTypes.GRID) {
			for(double x=xmin;x<xmax;x+=xdist)
				schraffurLinie(
					new Point2D(x - xElement, ymin - yElement),
					new Point2D(x - xElement, ymax - yElement));
		}
		if(drawType==DrawTypes.GRID || drawType==DrawTypes.GRID_P) {
			for(double y=ymin;y<ymax;y+=ydist)
				schraffurLinie(
					new Point2D(xmin - xElement, y - yElement),
					new Point2D(xmax - xElement, y - yElement));
		}
	}
	
	public void schraffurLinie(Point2D p1, Point2D p2) {
		ArrayList<Point2D> schnitte = new ArrayList<>();
		Point2D pSchnitt = null;
		for(int i=0;i<path.size()-1;i++) {
			pSchnitt = intersectLines(p1, p2, path.get(i), path.get(i + 1));
			if(pSchnitt!=null)
				schnitte.add(pSchnitt);
		}
		for(int j=0;j<schnitte.size()-2;j++)
			for(int i=0;i<schnitte.size()-1;i++)
				if(schnitte.get(i).getX()>schnitte.get(i + 1).getX()) {
					Point2D temp = schnitte.get(i);
					schnitte.set(i, schnitte.get(i + 1));
					schnitte.set(i + 1, temp);
				}
		// Sorted crossings pair up as entry and exit, first with second and third with fourth; an
		// odd last crossing draws nothing.
		for(int i=0;i<schnitte.size()-1;i+=2)
			schraffur.add(new Line(
				schnitte.get(i).getX(), schnitte.get(i).getY(),
				schnitte.get(i + 1).getX(), schnitte.get(i + 1).getY()));
	}
	
	public Point2D intersectLines(Point2D p1, Point2D p2, Point2D p3, Point2D p4) {
		double e = 0.000001;
		// Shifting x1 by e keeps every hatch line off the exact vertical, so along a vertical grid
		// line the crossings still differ in x and sorting by x orders them along the line.
		double x1 = p1.getX() - e;
		double x2 = p2.getX();
		double x3 = p3.getX() - e;
		double x4 = p4.getX();
		double y1 = p1.getY();
		double y2 = p2.getY();
		double y3 = p3.getY();
		double y4 = p4.getY();
		double zx = ((x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4));
		double zy = ((x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4));
		double n = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
		double x = zx / n;
		double y = zy / n;
		if(Double.isNaN(x) || Double.isNaN(y))
			return null;
		// A vertex lying on the hatch line counts only for the segment that leaves its side.
		double s3 = (x2 - x1) * (p3.getY() - y1) - (y2 - y1) * (p3.getX() - x1);
		double s4 = (x2 - x1) * (p4.getY() - y1) - (y2 - y1) * (p4.getX() - x1);
		if((s3 > 0) == (s4 > 0))
			return null;
		// Keeps the point only inside the edge's x and y range, widened by e on each side.
		if((x + e >= x3 || x + e >= x4) && (x - e <= x3 || x - e <= x4) && (y + e >= y3 || y + e >= y4) && (y - e <= y3 || y - e <= y4))
			return new Point2D(x, y);
		return null;
	}
	
}
