/*
 * Holds one row of computed figures as a JavaFX bean: a plain long id followed by observable
 * string, long and double properties, each reachable through a get/set pair and a ...Property
 * accessor for binding. Callers either use the no-argument constructor and fill values through the
 * setters, or pass everything at once to the eleven-argument constructor, which routes each value
 * through those same setters.
 */
package de.bratator.model;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Statistik {

    /**
     * Gives both string properties empty text, because a SimpleStringProperty starts out null; the
     * long and double properties keep their default of 0, and cave_id stays 0 until set.
     */
    public Statistik() {
        setHöhle("");
        setRingschluss("");
    }
    /**
     * Argument order matches the field order below. Every value goes through its setter, so this
     * is the same as calling the setters one by one after the no-argument constructor; null
     * strings are stored as given.
     */
    public Statistik( long cave_id,String höhle,long ring, String ringschluss, long messzüge, double länge, double fehler, double delta, double deltaX, double deltaY, double deltaZ) {
    	setCave_id(cave_id);
        setHöhle(höhle);
        setRing(ring);
        setRingschluss(ringschluss) ;
        setMesszüge(messzüge);
        setLänge(länge);
        setFehler(fehler);
        setDelta(delta);
        setDeltaX(deltaX);
        setDeltaY(deltaY);
        setDeltaZ(deltaZ);
    }
    
    /**
     * A plain long rather than a property, so unlike every other value here it cannot be observed
     * or bound, and changing it fires no listener.
     */
    private long cave_id;
    
    /**
    * @return cave_id
    */
    public long getCave_id() {
       return cave_id;
    }
    
    public void setCave_id(long cave_id) {
        this.cave_id = cave_id;
    }

    /**
     * Each property object is created once per instance and never replaced, so bindings made
     * through the ...Property accessors stay valid for the object's whole life.
     */
    private StringProperty höhle = new SimpleStringProperty(); 

    public final String getHöhle() {
        return höhle.get();
    }
    /**
     * The setters are final, so a subclass cannot override what the constructors call while the
     * object is still being built.
     */
    public final void setHöhle(String value) {
        höhle.set(value);
    }
    public StringProperty höhleProperty() {
        return höhle;
    }
    
    private LongProperty ring = new SimpleLongProperty();

    public final long getRing() {
        return ring.get();
    }
    public final void setRing(long value) {
        ring.set(value);
    }
    public LongProperty ringProperty() {
        return ring;
    }
    
    private StringProperty ringschluss = new SimpleStringProperty();

    public final String getRingschluss() {
        return ringschluss.get();
    }

    public final void setRingschluss(String value) {
        ringschluss.set(value);
    }

    public StringProperty ringschlussProperty() {
        return ringschluss;
    }

    private LongProperty messzüge = new SimpleLongProperty();

    public final long getMesszüge() {
        return messzüge.get();
    }
    public final void setMesszüge(long value) {
        messzüge.set(value);
    }
    public LongProperty messzügeProperty() {
        return messzüge;
    }

    private DoubleProperty länge = new SimpleDoubleProperty();
    
    public final double getLänge() {
        return länge.get();
    }
    public final void setLänge(double value) {
        länge.set(value);
    }

    public DoubleProperty längeProperty() {
        return länge;
    }

    private DoubleProperty fehler = new SimpleDoubleProperty();
    
    public final double getFehler() {
        return fehler.get();
    }
    public final void setFehler(double value) {
        fehler.set(value);
    }

    public DoubleProperty fehlerProperty() {
        return fehler;
    }

    /**
     * delta, deltaX, deltaY and deltaZ are stored independently; nothing here derives delta from
     * the three components or checks that they agree.
     */
    private DoubleProperty delta = new SimpleDoubleProperty();
    
    public final double getDelta() {
        return delta.get();
    }
    public final void setDelta(double value) {
        delta.set(value);
    }

    public DoubleProperty deltaProperty() {
        return delta;
    }

    private DoubleProperty deltaX = new SimpleDoubleProperty();
    
    public final double getDeltaX() {
        return deltaX.get();
    }
    public final void setDeltaX(double value) {
        deltaX.set(value);
    }

    public DoubleProperty deltaXProperty() {
    	return deltaX;
    }

    private DoubleProperty deltaY = new SimpleDoubleProperty();
    
    public final double getDeltaY() {
        return deltaY.get();
    }
    public final void setDeltaY(double value) {
        deltaY.set(value);
    }

    public DoubleProperty deltaYProperty() {
    	return deltaY;
    }                                    
                                    
    private DoubleProperty deltaZ = new SimpleDoubleProperty();
    
    public final double getDeltaZ() {
        return deltaZ.get();
    }
    public final void setDeltaZ(double value) {
        deltaZ.set(value);
    }

    public DoubleProperty deltaZProperty() {
    	return deltaZ;
    }
   

}
