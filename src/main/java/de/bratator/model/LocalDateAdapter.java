/*
 * Converts between XML text and LocalDate in ISO form, such as "2021-08-15"; null maps to null
 * both ways.
 */
package de.bratator.model;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Datum im XML als ISO-Text, z. B. "2021-08-15".
 */
public class LocalDateAdapter extends XmlAdapter<String, LocalDate> {
	
	@Override
	public LocalDate unmarshal(String v) {
		if(v==null)
			return null;
		try {
			return LocalDate.parse(v);
		} catch(DateTimeParseException e) {
			// Unparseable text becomes null instead of aborting the whole unmarshal.
			return null;
		}
	}
	
	@Override
	public String marshal(LocalDate v) {
		return (v==null ? null : v.toString());
	}
	
}
