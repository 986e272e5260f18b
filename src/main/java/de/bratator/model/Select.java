/*
 * Pairs a Huf6hle with its cave_id; JAXB writes only the id, since getCave is transient, so a
 * read-back Select has a null cave.
 */
package de.bratator.model;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "cave_id" })
public class Select{
	private long cave_id;
	private Huf6hle cave = null;
	public Select(){}
	// A null höhle leaves cave null and cave_id at 0.
	public Select(Huf6hle höhle){
		if(höhle!=null){
			cave = höhle;
			cave_id = höhle.getCave_id();
		}
	}
	@Override
	public Select clone(){
		Select clone = new Select();
		clone.setCave_id(cave_id);
		clone.setCave(cave);
		return clone;
	}
	
	public long getCave_id(){
		return cave_id;
	}
	public void setCave_id(long cave_id){
		this.cave_id = cave_id;
	}
	
	@XmlTransient
	
	public Huf6hle getCave(){
		return cave;
	}
	public void setCave(Huf6hle cave){
		this.cave = cave;
	}
}
