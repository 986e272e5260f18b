package de.bratator.draw;

import javafx.scene.paint.Color;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Farben im XML als Text, z. B. "0x993300ff"; auf Color[]-Gettern wird jedes Element einzeln
 * umgesetzt.
 */
public class ColorTypeAdapter extends XmlAdapter<String, Color> {
	
	@Override
	public Color unmarshal(String v) {
		if(v==null || v.equals("null")) //$NON-NLS-1$
			return null;
		try {
			// Color.web reads the "0xRRGGBBAA" form written by marshal.
			return Color.web(v);
		} catch(IllegalArgumentException e) {
			return null;
		}
	}
	
	@Override
	public String marshal(Color v) {
		// Color.toString gives "0xRRGGBBAA", so the opacity is kept; TRANSPARENT gives "0x00000000".
		return (v==null ? "null" : v.toString()); //$NON-NLS-1$
	}
	
}
