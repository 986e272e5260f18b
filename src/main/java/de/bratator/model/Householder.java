/*
 * Solves an m-by-n linear system with m ≥ n in the least-squares sense by Householder QR, working
 * in place. mat is overwritten by the reflection vectors and the upper part of R, and the first n
 * entries of b receive the solution. Returns 1 for bad dimensions, 2 when a column is zero from
 * the diagonal down, and 0 on success.
 */
package de.bratator.model;

public class Householder {

	public static int householder(int m, int n, double[][] mat, double[] b) {
		
		// d collects the diagonal of R, one entry per column.
		double[] d = new double[n];
		int l1, l2, i, j, k, kk;
		double s, ak, akk, rowmax, dummy;
		
		if (m < 1 || n < 1 || m < n)   // not enough equations  
			return (1);

		rowmax = 0.;
		l1 = m;
		l2 = n - 1;
		for (i = 0; i <= l2; i++) {
			// calculate constants for the
			s = 0.;   // transformations
			for (k = i; k <= l1 - 1; k++)
				s = s + mat[k][i] * mat[k][i];
			if (s == 0.) {  // A has not full rank
				return (2);
			}
			// akk takes the sign of the pivot so that pivot plus akk adds magnitudes instead of
			// cancelling.
			if (mat[i][i] >= 0)
				akk = Math.sqrt(s);
			else
				akk = -Math.sqrt(s);
			// Because the pivot becomes a_ii + akk, ak equals 2 divided by the squared length of
			// the reflection vector.
			ak = 1. / (s + akk * mat[i][i]);
			mat[i][i] = mat[i][i] + akk;
			d[i] = -akk;
			// Compute matrix A and the vector b of the
			s = 0.;   // transformed system
			for (k = i + 1; k <= n - 1; k++) {
				dummy = 0.;
				s = 0.;
				for (j = i; j <= l1 - 1; j++) {
					dummy = dummy + mat[j][k] * mat[j][i];
					s = s + mat[j][k] * mat[j][k];
				}
				if (s > rowmax)
					rowmax = s;
				dummy = dummy * ak;
				for (j = i; j <= l1 - 1; j++)
					mat[j][k] = mat[j][k] - dummy * mat[j][i];
			}
			dummy = 0.;
			for (j = i; j <= l1 - 1; j++)
				dummy = dummy + b[j] * mat[j][i];
			dummy = dummy * ak;
			for (j = i; j <= l1 - 1; j++)
				b[j] = b[j] - dummy * mat[j][i];
		}
		// Solution of equations   
		b[n - 1] = b[n - 1] / d[n - 1];
		for (i = n - 2; i >= 0; i--) {
			s = 0.;
			for (kk = i + 1; kk <= n - 1; kk++)
				s = s + mat[i][kk] * b[kk];
			b[i] = (b[i] - s) / d[i];
		}
		return (0);
	}
}
