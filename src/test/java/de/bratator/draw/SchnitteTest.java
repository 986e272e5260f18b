/*
 * Checks ungeradeSchnittpunkte, which tells whether a segment crosses the stored closed path an
 * odd number of times. A segment that starts inside the shape must give true, and one that starts
 * outside must give false.
 */
package de.bratator.draw;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.Test;

/**
 * The even/odd test that keeps pattern symbols inside a filled outline.
 */
class SchnitteTest {

	/**
	 * The varargs are read as x0, y0, x1, y1 and so on, so the count must be even. Each test
	 * closes its polygon by repeating the first point at the end.
	 */
	private static Schnitte schnitte(double... xy) {
		ArrayList<Point2D> path = new ArrayList<>();
		for (int i = 0; i < xy.length; i += 2)
			path.add(new Point2D(xy[i], xy[i + 1]));
		Schnitte schnitte = new Schnitte();
		schnitte.setPath(path);
		return schnitte;
	}

	@Test
	void pointInsideSquareCrossesOddly() {
		Schnitte quadrat = schnitte(0, 0, 10, 0, 10, 10, 0, 10, 0, 0);
		assertTrue(quadrat.ungeradeSchnittpunkte(new Point2D(5, 5), new Point2D(20, 5)));
		assertFalse(quadrat.ungeradeSchnittpunkte(new Point2D(-5, 5), new Point2D(20, 5)));
	}

	@Test
	void cornerOnTheSegmentCountsOnce() {
		// the segment runs through the left and right corners of the diamond
		Schnitte raute = schnitte(0, -5, 5, 0, 0, 5, -5, 0, 0, -5);
		assertTrue(raute.ungeradeSchnittpunkte(new Point2D(-2, 0), new Point2D(10, 0)));
		// From -10 the segment enters and leaves through the two corners, so each corner counting
		// once gives an even total and false.
		assertFalse(raute.ungeradeSchnittpunkte(new Point2D(-10, 0), new Point2D(10, 0)));
	}
}
