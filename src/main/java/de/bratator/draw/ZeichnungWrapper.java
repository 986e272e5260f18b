package de.bratator.draw;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Wurzel der XML-Datei für Export und Import von Zeichnungen
 */
@XmlRootElement(name = "zeichnungen")
public class ZeichnungWrapper {

	// JAXB cannot create an ObservableList itself; it fills this one while reading.
	private ObservableList<Zeichnung> drawings = FXCollections.observableArrayList();

	@XmlElement(name = "zeichnung")
	public ObservableList<Zeichnung> getDrawings() {
		return drawings;
	}

	public void setDrawings(ObservableList<Zeichnung> drawings) {
		this.drawings = drawings;
	}
}
