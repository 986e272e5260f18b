/*
 * Fits a cubic spline through sample points and evaluates it. Create sizes the arrays, SetBases
 * computes the knots and the coefficients for each interval, and GetValue reads them, so the calls
 * must come in that order. SetBases solves a tridiagonal system for second derivatives that are
 * zero at both ends, and periodic mode adds one padding knot at each end.
 */
package de.bratator.animation;

public class Spline {

	/**
	 * Coefficients for each interval n, used with dx = x - x[n]: pa is the cubic term, pb the
	 * quadratic, pc the linear and pd the constant.
	 */
	protected double[] pa;
	protected double[] pb;
	protected double[] pc;
	protected double[] pd;
	protected double[] x;
	protected int nSplines;
	protected boolean bPeriodisch;
	
	public Spline() { }
	public Spline(int n, boolean p) {
		Create( n, p);
	}

	public void Create( int n, boolean p ) {
	    nSplines = n;
	    if( nSplines < 0 ) {
	    	nSplines = 0;
	    }
	    // Periodic mode needs at least three points; Create(4, true) gives six slots, two of them
	    // for padding.
	    bPeriodisch = ( p && nSplines >= 3 );
	    if( bPeriodisch ) {
	        nSplines += 2;
	    }
	    pa = new double[nSplines];
	    pb = new double[nSplines];
	    pc = new double[nSplines];
	    pd = new double[nSplines];
	    x = new double[nSplines];
	}
	public void SetBases(double[] px, double[] py) {
		double[] y = new double[nSplines];
		double[] h = new double[nSplines];
		double[] b = new double[nSplines];
		double[] v = new double[nSplines];
		double[] u = new double[nSplines];
		double[] m = new double[nSplines];
		double[] l = new double[nSplines];
		double[] q = new double[nSplines];
		double[] z = new double[nSplines];

	    if( bPeriodisch ) {
	        // ueberzaehlige Stuetzstellen am Anfang und Ende bestimmen
	    	int pSplines = nSplines - 2;
	        // Example px = {0, 1, 3, 4}: x[0] = 0 - 4 + 3 = -1 and x[5] = 4 - 0 + 1 = 5.
	        x[0] = px[0] - px[pSplines-1] + px[pSplines-2];
	        y[0] = py[0] - py[pSplines-1] + py[pSplines-2];
	        for( int n = 0; n < pSplines; n++ ) {
	            x[n+1] = px[n];
	            y[n+1] = py[n];
	        }
	        x[nSplines-1] = px[pSplines-1] - px[0] + px[1];
	        y[nSplines-1] = py[pSplines-1] - py[0] + py[1];
	    } else {
	        // keine ueberzaehligen Stuetzstellen
	        for( int n = 0; n < nSplines; n++ ) {
	            x[n] = px[n];
	            y[n] = py[n];
	        }
	    }

	    // Einmal Groesse aller globalen Arrays auf Null setzen
	    for( int n = 0; n < nSplines; n++ ) {
	        h[n] = 0.0;
	        b[n] = 0.0;
	        u[n] = 0.0;
	        v[n] = 0.0;
	        m[n] = 0.0;
	        l[n] = 0.0;
	        q[n] = 0.0;
	        z[n] = 0.0;
	        pa[n] = 0.0;
	        pb[n] = 0.0;
	        pc[n] = 0.0;
	        pd[n] = 0.0;
	    }

	    // Hilfsgroessen der Reihe nach bestimmen
	    for( int n = 0; n < (nSplines - 1); n++ ) {
	        // Knots must be strictly increasing, otherwise h is zero and the coefficients become
	        // infinite or NaN.
	        h[n] = x[n + 1] - x[n];
	        b[n] = (y[n + 1] - y[n]) / h[n];
	    }

	    for( int n = 1; n < (nSplines - 1); n++ ) {
	        u[n] = 2 * (h[n - 1] + h[n]);
	        v[n] = 6 * (b[n] - b[n - 1]);
	    }

	    // Forward elimination with diagonal u, off-diagonals h and right side v; it needs at least
	    // two points, or m[1] is out of range.
	    m[1] = u[1];
	    for( int n = 1; n < (nSplines - 1); n++ ) {
	        l[n] = h[n] / m[n];
	        m[n + 1] = u[n + 1] - l[n] * h[n];
	    }

	    q[1] = v[1];
	    for( int n = 2; n < (nSplines - 1); n++ ) {
	        q[n] = v[n] - l[n - 1] * q[n - 1];
	    }

	    z[nSplines - 1] = nSplines > 2 ? q[nSplines - 1] / m[nSplines - 1] : 0.0;
	    for( int n = nSplines - 2; n > 0; n-- ) {
	        z[n] = (q[n] - h[n] * z[n + 1]) / m[n];
	    }

	    // Abschliessend alle Basen bestimmen
	    for( int n = 0; n < nSplines - 1; n++ ) {
	        pa[n] = (z[n + 1] - z[n]) / 6 / h[n];
	        pb[n] = z[n] / 2;
	        pc[n] = (y[n + 1] - y[n]) / h[n] - h[n] / 6 * (z[n + 1] + 2 * z[n]);
	        pd[n] = y[n];
	    }
	}

	public double GetValue(double xx)
	{
	        int n = 0;
	        double y = 0.0;
	        
	        // ausserhalb des Stuetzstellenbereichs wird 0 geliefert
	        if (!(xx >= x[0] && xx <= x[nSplines - 1]))
	        	return y;

	        // For x = {0, 1, 3}: xx = 1 gives n = 1; xx = 3 gives n = 2, which is stepped back to
	        // 1 below so the last interval is used.
	        while( n < (nSplines - 1) && x[n + 1] <= xx )
	            n++;
	        if( xx == x[nSplines-1] )
	            n--;

	        double dx = xx - x[n];
	        y = pa[n] * dx * dx * dx + pb[n] * dx * dx + pc[n] * dx + pd[n];

	        return y;
	}
}
