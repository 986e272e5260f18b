/*
 * Holds one viewer position made of Azimut, Neigung, Abstand and a Zentrum point.
 */
package de.bratator.animation;

import de.bratator.model.Punkt;

public class Position
{
  public double Azimut;
  public double Neigung;
  public double Abstand;
  public Punkt Zentrum;
  
  /**
   * The clone gets its own Zentrum object, so writing to the clone's Zentrum fields leaves this
   * one unchanged.
   */
  @Override
  public Position clone()
  { Position clone = new Position();
    clone.Azimut = Azimut;
    clone.Neigung = Neigung;
    clone.Abstand = Abstand;
    clone.Zentrum = new Punkt(Zentrum);
    return clone;
  }

  public Position()
  { Abstand = 0;
    Neigung = 0;
    Azimut = 0;
    Zentrum = new Punkt();
  }
  
  public Position(double azimut, double neigung, double abstand, Punkt zentrum)
  { Azimut = azimut;
    Neigung = neigung;
    Abstand = abstand;
    Zentrum = new Punkt(zentrum);
  }
  
  public Position(Position p)
  { Azimut = p.Azimut;
    Neigung = p.Neigung;
    Abstand = p.Abstand;
    Zentrum = new Punkt(p.Zentrum);
  }
  
  /**
   * The Set methods copy coordinates into the existing Zentrum object instead of replacing it, so
   * any other holder of that Punkt reference sees the change.
   */
  public void Set(Punkt zentrum)
  { Zentrum.x = zentrum.x;
    Zentrum.y = zentrum.y;
    Zentrum.z = zentrum.z;
  }

  public void Set(double azimut, double neigung, double abstand, Punkt zentrum)
  { Azimut = azimut;
    Neigung = neigung;
    Abstand = abstand;
    Zentrum.x = zentrum.x;
    Zentrum.y = zentrum.y;
    Zentrum.z = zentrum.z;
  }
  
  public void Set(Position p)
  { Azimut = p.Azimut;
    Neigung = p.Neigung;
    Abstand = p.Abstand;
    Zentrum.x = p.Zentrum.x;
    Zentrum.y = p.Zentrum.y;
    Zentrum.z = p.Zentrum.z;
  }
}
