/*
 * Converts a Point2D to and from JAXB text of the form "x y".
 */
package de.bratator.draw;

import javafx.geometry.Point2D;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class Point2DAdapter extends XmlAdapter<String, Point2D> {
	
	@Override
	public Point2D unmarshal(String v) {
		if(v==null)
			return null;
		try {
			int pos = v.indexOf(' ');
			double x = Double.valueOf(v.substring(0, pos));
			double y = Double.valueOf(v.substring(pos + 1));
			return new Point2D(x, y);
		} catch(NumberFormatException e) {
			return null;
		}
	}
	
	@Override
	public String marshal(Point2D v) {
		// The value has three decimals, and the comma replacement keeps a dot under locales such
		// as German: (1.23456, 2) becomes "1.235 2.000".
		return (v==null ? "null" : String.format("%.3f %.3f", v.getX(), v.getY()).replace(",", "."));
	}
	
}
