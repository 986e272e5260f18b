/*
 * Pairs a Zeichnung with its drawing_id; JAXB writes only the id, since getDrawing is transient,
 * so after reading, drawing stays null until setDrawing is called.
 */
package de.bratator.model;

import de.bratator.draw.Zeichnung;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "drawing_id" })
public class SelectDrawing{
	private long drawing_id;
	private Zeichnung drawing = null;
	public SelectDrawing(){}
	// A null zeichnung leaves drawing null and drawing_id at 0.
	public SelectDrawing(Zeichnung zeichnung){
		if(zeichnung!=null){
			drawing = zeichnung;
			drawing_id = zeichnung.getDrawing_id();
		}
	}
	@Override
	public SelectDrawing clone(){
		SelectDrawing clone = new SelectDrawing();
		clone.setDrawing_id(drawing_id);
		clone.setDrawing(drawing);
		return clone;
	}
	public long getDrawing_id(){
		return drawing_id;
	}
	public void setDrawing_id(long drawing_id){
		this.drawing_id = drawing_id;
	}
	
	@XmlTransient
	
	public Zeichnung getDrawing(){
		return drawing;
	}
	public void setDrawing(Zeichnung zeichnung){
		drawing = zeichnung;
	}
}
