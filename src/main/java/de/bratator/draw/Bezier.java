/*
 * Simplifies a polyline and turns it into cubic Bézier control points. filter stores epsilon in a
 * field and drops a closing duplicate. It then runs the recursive Ramer-Douglas-Peucker reduction
 * on a coordinate array and snaps a nearly closed result shut. interpolate builds anchors and
 * handles for each cubic segment, and it treats the line as closed only when the first and last
 * points are exactly equal, which filter's snap produces.
 */
package de.bratator.draw;

import java.util.ArrayList;

import javafx.geometry.Point2D;

public class Bezier {

	/**
	 * filter sets this field on each call and ramerDouglasPeuckerFunction reads it, so calling the
	 * latter directly uses the threshold of the last filter call.
	 */
	private double epsilon;

	// -----------------------------------------------------------------------------------------------------
	//	---	Filter
	// -----------------------------------------------------------------------------------------------------

	public ArrayList<Point2D> filter(ArrayList<Point2D> input, double epsilon, double close) {
		this.epsilon = epsilon;

		// Lists of zero or one point are returned as they are. Otherwise the caller's list itself
		// loses its last point when that point repeats the first.
		if(input.size() <= 1) return input;

		//	Prüfen, ob Endpunkt gleich dem Startpunkt und wenn ja, diesen entfernen
		if(input.get(0).distance(input.get(input.size() - 1)) == 0) input.remove(input.size() - 1);

		double points[][] = new double[input.size()][2];

		for(int i = 0; i < input.size(); i++) points[i] = new double[] {input.get(i).getX(),input.get(i).getY()};
		double result[][] = ramerDouglasPeuckerFunction(points, 0, points.length - 1);

		ArrayList<Point2D> output = new ArrayList<>();
		for(int i = 0; i < result.length; i++) output.add(new Point2D(result[i][0], result[i][1]));

		//	evtl. Linienpunkte auf ursprünglichen Start zusammenziehen
		if(output.size() > 3 && output.get(0).distance(output.get(output.size() - 1)) <= close)
			output.set(output.size() - 1, output.get(0));

		return output;

	}

	//	Interpoliere die verbleibenden Punkte und entferne die unnötigen

	protected double[][] ramerDouglasPeuckerFunction (double[][] points, int startIndex, int endIndex) {

		//	Optimierungswert ermitteln, der den Punkt mit dem größten Abstand darstellt
		double dmax = 0;
		int idx = 0;
		double dx = points[endIndex][0] - points[startIndex][0];
		double dy = points[endIndex][1] - points[startIndex][1];
		double c  = -(dy * points[startIndex][0] - dx * points[startIndex][1]);

		double norm = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
		// Each inner point's perpendicular distance to the line through the end points comes from
		// dy*x - dx*y + c. For ends (0,0) and (4,0) and point (2,3), that is |0 - 12 + 0| / 4 = 3.
		for (int i = startIndex + 1; i < endIndex; i++)
			{
				double distance = Math.abs(dy * points[i][0] - dx * points[i][1] + c) / norm;
				if (distance > dmax) {
					idx  = i;
					dmax = distance;
				}
			}

		//	rekursiv alles in einem neuen Koordinatenarray zusammenfassen
		double [][] resultList;
		if (dmax >= epsilon)
			{
				double[][] recursiveResult1 = ramerDouglasPeuckerFunction(points, startIndex, idx);
				double[][] recursiveResult2 = ramerDouglasPeuckerFunction(points, idx, endIndex);
				// Both halves contain points[idx], so the last row of the first half is dropped.
				// For example, halves of 3 and 2 rows merge into 4 rows.
				resultList = new double[recursiveResult1.length - 1 + recursiveResult2.length][2];
				System.arraycopy(recursiveResult1, 0, resultList, 0, recursiveResult1.length - 1);
				System.arraycopy(recursiveResult2, 0, resultList, recursiveResult1.length- 1, recursiveResult2.length);
			}
			else
			{
				resultList = new double[][] {points[startIndex],points[endIndex]};
			}

		  return resultList;

	}

	//	Bezierkurven zeichnen
	Point2D bezierInterpolation(double t, Point2D a, Point2D b, Point2D c, Point2D d) {

		// The curve is evaluated in cubic Bernstein form. It yields a at t = 0, d at t = 1, and (a
		// + 3b + 3c + d) / 8 at t = 0.5.
		Point2D p = new Point2D(
				Math.pow((1 - t), 3) * a.getX() + 3.0 * t * Math.pow((1 - t),2) * b.getX() + 3.0 * (1 - t) * t * t * c.getX() + Math.pow(t, 3) * d.getX(),
				Math.pow((1 - t), 3) * a.getY() + 3.0 * t * Math.pow((1 - t),2) * b.getY() + 3.0 * (1 - t) * t * t * c.getY() + Math.pow(t, 3) * d.getY()
				);
		return p;

	}

	Point2D bezierTangente(double t, Point2D a, Point2D b, Point2D c, Point2D d) {

		// This is the derivative of the curve above with respect to t. It equals 3(b - a) at t = 0
		// and 3(d - c) at t = 1.
		Point2D p = new Point2D(
				-3.0 * Math.pow((1 - t), 2) * a.getX() + 3.0 * (Math.pow((1 - t), 2) - 2 * t * (1 - t)) * b.getX() + 3.0 * ((1 - t) * 2 * t - (t * t)) * c.getX() + 3.0 * Math.pow(t, 2) * d.getX(),
				-3.0 * Math.pow((1 - t), 2) * a.getY() + 3.0 * (Math.pow((1 - t), 2) - 2 * t * (1 - t)) * b.getY() + 3.0 * ((1 - t) * 2 * t - (t * t)) * c.getY() + 3.0 * Math.pow(t, 2) * d.getY()
				);
		return p;

	}


	//	Berechne minimale kubische Interpolation
	public ArrayList<Point2D> interpolate(ArrayList<Point2D> segmentPoints, double scale) {

		ArrayList<Point2D> controlPoints = new ArrayList<>();

		if (segmentPoints.size() <= 1) return segmentPoints;

		Point2D p0 ;
		Point2D p1 ;
		Point2D p2 ;

		Point2D q0 ;
		Point2D q1 ;

		Point2D tangent;
		boolean closed = segmentPoints.size() >= 3 && segmentPoints.get(0).distance(segmentPoints.get(segmentPoints.size() - 1)) == 0;

		// The result runs anchor, handle, handle, anchor, and so on, so n points give 3n - 2
		// entries. Each run of four entries starting at a multiple of three is one segment, so 3
		// points give 7 entries.
		for(int i = 0; i < segmentPoints.size(); i++) {

			//	Startpunkt als Teilport geschlossener Ports
			if (closed && i == 0) {

				// The last point repeats the first, so the second-to-last point acts as
				// predecessor. This gives the start the same tangent direction as the closed end
				// branch.
				p0 = segmentPoints.get(segmentPoints.size() - 2);
				p1 = segmentPoints.get(i);
				p2 = segmentPoints.get(i+1);

				tangent = p2.subtract(p0).normalize();
				q1 = p1.add(tangent.multiply(scale * p2.subtract(p1).magnitude()));

				controlPoints.add(p1);
				controlPoints.add(q1);
			}
			//	Startpunkt als Teilpunkt offener Ports
			else if (i == 0) {

				p1 = segmentPoints.get(i);
				p2 = segmentPoints.get(i+1);

				// Open ends use the chord without normalizing it, so the handle lies scale times
				// the way toward the neighbour.
				tangent = p2.subtract(p1);
				q1 = p1.add(tangent.multiply(scale));

				controlPoints.add(p1);
				controlPoints.add(q1);
			}
			// Endpunkt bei geschlossenen Ports
			else if (closed && i == (segmentPoints.size() - 1)) {

				p0 = segmentPoints.get(i-1);
				p1 = segmentPoints.get(i);
				p2 = segmentPoints.get(1);

				tangent = p2.subtract(p0).normalize();
				q0 = p1.subtract(tangent.multiply(scale * p1.subtract(p0).magnitude()));

				controlPoints.add(q0);
				controlPoints.add(p1);
			}
			//	Endpunkt bei offenen Ports
			else if (i == (segmentPoints.size() - 1)) {

				p0 = segmentPoints.get(i-1);
				p1 = segmentPoints.get(i);

				tangent = p1.subtract(p0);
				q0 = p1.subtract(tangent.multiply(scale));

				controlPoints.add(q0);
				controlPoints.add(p1);
			}
			//	Alle übrigen Punkte
			else {

				p0 = segmentPoints.get(i-1);
				p1 = segmentPoints.get(i);
				p2 = segmentPoints.get(i+1);

				// With scale 0.25 and points (0,0), (1,0) and (2,0), the unit tangent is (1,0),
				// which gives handles at (0.75,0) and (1.25,0).
				tangent = p2.subtract(p0).normalize();
				q0 = p1.subtract(tangent.multiply(scale * p1.subtract(p0).magnitude()));
				q1 = p1.add(tangent.multiply(scale * p2.subtract(p1).magnitude()));

				controlPoints.add(q0);
				controlPoints.add(p1);
				controlPoints.add(q1);
			}

		}

		return controlPoints;

	}


}
