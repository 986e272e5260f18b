/*
 * A graph node with coordinates and a list of edges, plus package-visible fields weg, gesehen and
 * vorgänger that other code sets. Nodes are ordered by weg, so sorted or priority collections
 * return the smallest weg first.
 */
package de.bratator.model;

import java.util.ArrayList;
import java.util.Collection;

public class Knoten implements Comparable<Knoten> {
	public long id;
	public double x;
	public double y;
	public double z;
	public double l;
	public double p;
	double weg;
	boolean gesehen;
	Knoten vorgänger;

	ArrayList<Kante> kanten = new ArrayList<Kante>();
	
	public Knoten(long id) {
		this.id = id;
	}
	
	public long getId() {
		return id;
	}
	
    public Collection<Kante> getKanten() {
        return kanten;
    }	
    
    public void addKante(Kante e) {
        kanten.add(e);
    }    
    
    /**
     * Equal weg gives 0. A NaN weg is neither less than nor equal to anything, so it compares as
     * greater.
     */
    public int compareTo(Knoten o) {
        if (weg < o.weg) {
            return -1;
        }
        if (weg == o.weg) {
            return 0;
        }
        return 1;
    }
}
