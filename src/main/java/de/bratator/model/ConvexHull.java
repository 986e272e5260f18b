package de.bratator.model;

import java.util.ArrayList;

/**
 * Berechnung der konvexen Hülle einer Punktmenge
 *
 */
public class ConvexHull  {
	
	ArrayList<Point> points = new ArrayList<Point>();
	ArrayList<Point> result = new ArrayList<Point>();
	ArrayList<Integer> next = new ArrayList<Integer>();
	
	double extension = 0.0;

	ConvexHull() {
		
		clear();
		
	}
	
	/**
	 * Lösche alles
	 */
	public void clear() {
		
		points.clear();
		result.clear();
		next.clear();
		extension = 0.0;
		
	}

	/**
	 * Füge Punkt hinzu
	 * 
	 * @param x x-Koordinate
	 * @param y y-Koordinate
	 */
	public void add(double x, double y) {
		
		// Rounds to two decimals, for example 1.236 becomes 1.24. Only immediately repeated points
		// are dropped.
		x = (double)Math.round(x*100)*0.01;
		y = (double)Math.round(y*100)*0.01;
		
		// direkt aufeinanderfolgende gleiche Punkte auslassen
		if(points.size()==0 || points.get(points.size()-1).x!=x || points.get(points.size()-1).y!=y) points.add(new Point(x, y));
		
	}

	private boolean CCW(Point p, Point q, Point r) {
		
		double val = ((q.y - p.y) * (r.x - q.x) -  
				(q.x - p.x) * (r.y - q.y)); 
		
		// Collinear triples (value 0) do not count, so only a strictly negative value replaces the
		// candidate.
		if (val >= 0) return false;
		else return true;
		
	}
	
	/**
	 * Berechne die konvexe Hülle
	 */
	public void calcConvexHull() {

		// There must be at least 3 points 
		int n = points.size(); 
		
		result.clear();
		next.clear();
		
		extension = 0;

		// With fewer than 3 points the input is returned unchanged and extension stays 0.
		if(n < 3) {
			for(int i=0; i<n; i++) result.add(points.get(i));
			return;
		}
		
		// Initialize all next[i] as -1. A value  
		// of next[i] as -1 indicates that next 
		// node is not yet filled. 
		for(int i=0; i<n; i++) next.add(-1);

		// Find the leftmost point 
		int leftMost = 0; 
		for(int i=1; i<n; i++) { 
			if(points.get(i).x < points.get(leftMost).x) leftMost = i; 
		}
		
		// Damit die Endsegmente auch richtig sind
		Point leftMostPoint = points.get(leftMost);
		points.set(leftMost, new Point(leftMostPoint.x-0.005, leftMostPoint.y));

		// start from leftmost point, keep moving 
		// counterclockwise until reach the start point 
		// again. This loop runs O(h) times where h is 
		// number of points in result or output. 
		int p = leftMost, q; 
		
		// Caps the walk at n+1 steps, so it ends even if it never gets back to leftMost.
		int safety = 0;
		
		do { 

			// Search for a point 'q' such that 
			// orientation(p, i, q) is counterclockwise  
			// for all points 'i'.  
			q = (p+1)%n; 

			for (int i=0; i<n; i++){

				if(CCW(points.get(p), points.get(i), points.get(q))) q=i;
				
			}

			next.set(p, q);
			// Set q as p's next point in result.  
			p = q;
			
			safety++;
			
		} 
		
		// While we don't come to first point 
		while (p != leftMost && safety <= n);

		// Collect the result 
		for(int i=0; i<next.size(); i++) {
			// Result follows index order, not the order of the hull walk; only points reached as a
			// successor are included.
			if(!(next.get(i)==-1)) result.add(points.get(next.get(i)));
		}

		for(int i=0; i<result.size(); i++) {
			for(int j=i+1; j<result.size(); j++) {
				// The largest pairwise distance over the hull points, O(h²); (0,0) and (3,4) give
				// 5.
				extension = Math.max(extension, Math.sqrt(Math.pow(result.get(i).x-result.get(j).x,2) + Math.pow(result.get(i).y-result.get(j).y,2)));
			}
		}
		
		points.set(leftMost, leftMostPoint);
		
	} 
	
	
	/**
	 * 
	 * @return Liste der Punkte der konvexen Hülle
	 */
	public ArrayList<Point> getConvexHull() {return result;}

	/**
	 * 
	 * @return größte Ausdehnung der Punktmenge
	 */
	public double getExtension() {return extension;}
	
}
