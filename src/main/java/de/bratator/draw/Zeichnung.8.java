package de.bratator.draw;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB writes the XML elements in exactly this listed order.
 */
@XmlType(propOrder = {"drawing_id","bezeichnung",
		"displayType",
		"maßstab",
		"drawGrid",
		"drawMesslinien",	
		"regel",
		"auswahl",
		"selected",
		"draftFile",
		"draftX",
		"draftY",
		"draftZoom",
		"draftAngle",
		"draftMirror",
		"draftDisplay",
		"elements" })
public class Zeichnung {
}
