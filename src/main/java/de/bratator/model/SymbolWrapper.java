package de.bratator.model;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Wurzel der XML-Datei für Export und Import von Symbolen
 */
@XmlRootElement(name = "symbole")
public class SymbolWrapper {

	// JAXB cannot create an ObservableList itself; it fills this one while reading.
	private ObservableList<Symbol> symbole = FXCollections.observableArrayList();

	@XmlElement(name = "symbol")
	public ObservableList<Symbol> getSymbole() {
		return symbole;
	}

	public void setSymbole(ObservableList<Symbol> symbole) {
		this.symbole = symbole;
	}
}
