package de.bratator.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The least-squares solve on which the loop closure rests.
 */
class HouseholderTest {

	@Test
	void solvesOverdeterminedSystemInLeastSquares() {
		// a station measured three times: 10.0, 10.2 and 10.4 give the mean
		double[][] mat = { { 1 }, { 1 }, { 1 } };
		double[] b = { 10.0, 10.2, 10.4 };
		assertEquals(0, Householder.householder(3, 1, mat, b));
		assertEquals(10.2, b[0], 1e-12);

		// two unknowns, exactly determined by the first two rows, the third consistent
		double[][] mat2 = { { 1, 0 }, { 0, 1 }, { 1, -1 } };
		double[] b2 = { 3, 1, 2 };
		assertEquals(0, Householder.householder(3, 2, mat2, b2));
		assertArrayEquals(new double[] { 3, 1 }, new double[] { b2[0], b2[1] }, 1e-12);
	}

	@Test
	void refusesTooFewEquationsAndRankDeficiency() {
		assertEquals(1, Householder.householder(1, 2, new double[][] { { 1, 1 } }, new double[] { 1 }));
		assertEquals(2, Householder.householder(2, 2, new double[][] { { 1, 0 }, { 1, 0 } }, new double[] { 1, 2 }));
	}
}
