/*
 * Holds one saved sheet for XML binding: an id, a label, a selected flag, the ribbon, contour and
 * view objects, and two observable selection lists. The constructor creates ribbon, contour and
 * view, so clone can call their clone methods without null checks. clone copies the id, label and
 * flag, clones the three objects, and rebuilds both lists from cloned entries, so the copy shares
 * no list with the original.
 */
package de.bratator.model;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlType;

/**
 * Arbeitsblatt: eine gespeicherte Ansicht mit Ribbon, Kontur und der Auswahl der Höhlen und
 * Zeichnungen.
 */
@XmlType(propOrder = { "sheet", "bezeichnung", "selected", "controls", "contour", "view", "select", "selectDrawing" })
public class Sheet {
	private long sheet;
	private String bezeichnung;
	private boolean selected;
	private Ribbon controls;
	private Contour contour;
	private Ansicht view;
	// Observable lists let JavaFX listeners react to changes; they start empty and non-null for
	// every new sheet.
	private ObservableList<Select> select = FXCollections.observableArrayList();
	private ObservableList<SelectDrawing> selectDrawing = FXCollections.observableArrayList();

	// Ribbon, Kontur und Ansicht sind nie null, weil die Aufrufer sie ungeprüft klonen.
	public Sheet() {
		bezeichnung = ""; //$NON-NLS-1$
		controls = new Ribbon();
		contour = new Contour();
		view = new Ansicht();
	}

	/**
	 * Kopie mit geklonten Ribbon, Kontur und Ansicht und neuen Auswahllisten aus geklonten
	 * Einträgen.
	 */
	@Override
	public Sheet clone() {
		// A new Sheet brings its own empty lists, so the loops below fill lists that the original
		// does not share.
		Sheet clone = new Sheet();

		clone.setSheet(getSheet());
		clone.setBezeichnung(getBezeichnung());
		clone.setSelected(isSelected());
		clone.setControls(getControls().clone());
		clone.setContour(getContour().clone());
		clone.setView(getView().clone());
		// Each entry is cloned on its own rather than the list reference being copied.
		for (Select s : select) {
			clone.getSelect().add(s.clone());
		}
		for (SelectDrawing s : selectDrawing) {
			clone.getSelectDrawing().add(s.clone());
		}

		return clone;
	}

	public long getSheet() {
		return sheet;
	}

	public void setSheet(long sheet) {
		this.sheet = sheet;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Ribbon getControls() {
		return controls;
	}

	public void setControls(Ribbon controls) {
		this.controls = controls;
	}

	public Contour getContour() {
		return contour;
	}

	public void setContour(Contour contour) {
		this.contour = contour;
	}

	public Ansicht getView() {
		return view;
	}

	public void setView(Ansicht view) {
		this.view = view;
	}

	public ObservableList<Select> getSelect() {
		return select;
	}

	// This replaces the list object itself, so a list obtained earlier from getSelect no longer
	// belongs to this sheet.
	public void setSelect(ObservableList<Select> select) {
		this.select = select;
	}

	public ObservableList<SelectDrawing> getSelectDrawing() {
		return selectDrawing;
	}

	public void setSelectDrawing(ObservableList<SelectDrawing> selectDrawing) {
		this.selectDrawing = selectDrawing;
	}
}
