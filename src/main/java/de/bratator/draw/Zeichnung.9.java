package de.bratator.draw;

import javafx.beans.Observable;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB writes elements in this order and fails if a mapped property is left out.
 */
@XmlType(propOrder = { "drawing_id", "bezeichnung", "displayType", "maßstab", "drawGrid", "drawMesslinien", "regel", "auswahl", "selected" , "draftFile" , "draftX" , "draftY" , "draftZoom" , "draftAngle" , "draftMirror" , "draftDisplay" , "elements"})
public class Zeichnung {

	// Properties of an element whose changes are to be observed.
	private static Observable[] observablesOf(Element element) {
		// Only order and selection changes are observed, no other element property.
		return new Observable[] { element.orderProperty(), element.selectedProperty() };
	}
}
