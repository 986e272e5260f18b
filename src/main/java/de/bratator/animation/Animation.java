package de.bratator.animation;

import de.bratator.enums.AnimationModus;
import de.bratator.model.Punkt;

import java.util.Vector;

/**
 * Holds the keyframe list and fits one spline per view parameter over the frame index.
 * NaechstesBild then returns one view matrix per call.
 */
public class Animation
{
  //Daten fuer die Animation
  public Vector<Position> positionen;
  public int n_Frames;
  public int n_Pos;
  public int n_Animation;
  boolean animation;
  Spline splAzimut = new Spline();
  Spline splNeigung = new Spline();
  Spline splAbstand = new Spline();
  Spline splX = new Spline();
  Spline splY = new Spline();
  Spline splZ = new Spline();

  
  //Einstellunen fuer die Animation
  public  int time;              //Zeit zwischen der Darstellung der einzenelen Bilder
  public  int frames;            //Anzahl der Bilder zwischen zwei Positionen

  
  //Einstellungen fuer die Projektion
  public  double zoom;           //Zoomfaktor (in %)
  public  boolean repeat;        //Animation bei der letzten Position fortsetzen

  
  //Aktuelle Position
  public int startpos;           //Startposition
  public Position viewpos;       //Aktuelle Betrachterposition
  public Position animpos;       //Aktuelle Position der Animation

  //Animation form Maus oder Tastatur / Pitch
  public AnimationModus modus;  //Moduss der Aktuellen Position
  public int pitch = 0;

  public Animation()
  { //Animation
	positionen = new Vector<Position>(10,10);
	animation = false;
  }
  
  public void Init()
  { 
	positionen.removeAllElements();
    //Daten fuer Animation
    n_Frames = 0;
    n_Pos = 0;
    n_Animation = 0;

    //Einstellungen fuer Animation
    time = 40;
    frames = 50;
  
    //Einstellungen fuer Projektion
    zoom = 100;
    repeat = true;

    //Einstellungen fuer Position
    viewpos = new Position();
    animpos = new Position();

    //Animation form Maus oder Tastatur
    modus = AnimationModus.MOVE;

    //Auto Pitch
    pitch = 0;
  }
  
  //Neuen Wert hinzufuegen
  public void Add(Position p)
  { positionen.addElement(p);
  }
  
  //Neuen Wert einfuegen
  public void Insert(Position p, int i)
  { positionen.insertElementAt(p,i);
  }

  //Wert ersetzen
  public void Update(Position p, int i)
  { positionen.setElementAt(p,i);
  }

  //Wert loeschen
  public void Remove( int i)
  { positionen.remove(i);
  }
  
  //Alle Werte entfernen
  public void RemoveAll()
  { positionen.removeAllElements();
  }
  
    //Betrachterposition setzen
  public void Viewpos(Position p)
  { 
    //Position uebernehmen
    viewpos = new Position(p);
   }

  //Bewegung starten
  public void Start()
  { animation = true;
  }
  
  //Bewegung Pausieren
  public void Stop()
  { animation = false;
  }
  
  //Bewegung Pausiert?
  public boolean isAnimation()
  { return animation;
  }
  
  
  public boolean Berechnen(int Bilder, boolean Endlos)
  {
    double LastAzimut = 0,OffsetAzimut = 0;
    // 257 slots hold up to 256 keyframes plus the closing point that is appended when looping.
    double dFrames[] = new double[256+1];
    double dAzimut[] = new double[256+1];
    double dNeigung[] = new double[256+1];
    double dAbstand[] = new double[256+1];
    double dX[] = new double[256+1];
    double dY[] = new double[256+1];
    double dZ[] = new double[256+1];
    
    //Daten fuer Animation
    n_Frames = 0;
    n_Pos = 0;
    n_Animation = 0;
    
    //Mindestens 3 Werte (bei Endlosen 2) in der Liste
    if (Endlos && (positionen.size() <= 1) 
    || !Endlos && (positionen.size() <= 2)) return false;

    //Stuetzstellen sammeln (maximal 256)
    for(int i=0; i<positionen.size() && i<=255; i++)
    { 
      //aktuelle Viewposition
      Position pView = positionen.elementAt(i);
      
      //Offsetberechnung
      //<180: 10<20, 350>180
      //<180: 10>180 (10+360), Lastpos>180
      if(i >= 1)
      {
        // Unwraps the azimut across 0/360 so the spline turns the short way. Example: 350 then 10
        // gives 350-10 = 340 >= 180, so the offset becomes +360 and 370 is stored.
        if (LastAzimut >= 180.0 && (LastAzimut - pView.Azimut) >= 180.0) 
        {
          OffsetAzimut += 360;
        }
  
        if (LastAzimut  < 180.0 && (pView.Azimut - LastAzimut) >= 180.0) 
        {
          OffsetAzimut -= 360;
        }
      }
      
      //Spline-Daten
      dFrames[n_Pos] = n_Frames;
      // Keyframe i sits at frame i*Bilder. With Bilder 50 and 3 positions the keyframes are at 0,
      // 50, 100, and n_Frames ends at 150. Without looping it is cut back to 100, the last
      // keyframe.
      n_Frames += Bilder;
  
      //Spline-Punkte
      dAzimut[n_Pos] = OffsetAzimut + pView.Azimut;
      dNeigung[n_Pos] = pView.Neigung;
      dAbstand[n_Pos] = pView.Abstand;
      dX[n_Pos] = pView.Zentrum.x;
      dY[n_Pos] = pView.Zentrum.y;
      dZ[n_Pos] = pView.Zentrum.z;
      
      LastAzimut = pView.Azimut;
      n_Pos ++;
    }

    //Evtl zurueck zum Anfang
    if(Endlos)
    { //Offsetberechnung
      //<180: 10<20, 350>180
      //<180: 10>180 (10+360), Lastpos>180
      if (LastAzimut >= 180.0 && (LastAzimut - dAzimut[0]) >= 180.0) 
      {
        // The same unwrap is applied to the closing segment back to the first keyframe.
        OffsetAzimut += 360;
      }
      if (LastAzimut  < 180.0 && (dAzimut[0] - LastAzimut) >= 180.0) 
      {
        OffsetAzimut -= 360;
      }
      
      //Endpunkt anhaengen
      dFrames[n_Pos] = n_Frames;
      // The closing point repeats the first keyframe at frame n_Frames, so the looping spline
      // returns to the start.
      dAzimut[n_Pos] = OffsetAzimut + dAzimut[0];
      dNeigung[n_Pos] = dNeigung[0];
      dAbstand[n_Pos] = dAbstand[0];
      dX[n_Pos] = dX[0];
      dY[n_Pos] = dY[0];
      dZ[n_Pos] = dZ[0];
      n_Pos ++;
    }
    else  n_Frames -= Bilder;

    //Create Splines
    splAzimut.Create(n_Pos, Endlos);
    // Create must come before SetBases. All six splines share the same frame positions in dFrames.
    splNeigung.Create(n_Pos, Endlos);
    splAbstand.Create(n_Pos, Endlos);
    splX.Create(n_Pos, Endlos);
    splY.Create(n_Pos, Endlos);
    splZ.Create(n_Pos, Endlos);
    
    //Splinecoeffiziens berechnen
    splAzimut.SetBases(dFrames,dAzimut);
    splNeigung.SetBases(dFrames,dNeigung);
    splAbstand.SetBases(dFrames,dAbstand);
    splX.SetBases(dFrames,dX);
    splY.SetBases(dFrames,dY);
    splZ.SetBases(dFrames,dZ);
    return true;
  }

  
  public Matrix NaechstesBild(boolean Endlos, double Diameter, double Zoom, boolean parallel)
  {
    double Azimut, Neigung, Abstand;
    Punkt Zentrum = new Punkt();
    Matrix m = null;
    // animpos starts as a copy of viewpos, so a call that evaluates no spline writes viewpos back
    // unchanged in MausPositionSetzen.
    animpos.Set(viewpos);

    //Mausbetrieb
    if(modus == AnimationModus.MAUS)  
      return null;
    
    //Pitch
    if(modus == AnimationModus.PITCH)
    { viewpos.Azimut += pitch;                          //Automatisch neigen   
      while(viewpos.Azimut < 0) viewpos.Azimut += 360;
      while(viewpos.Azimut >= 360) viewpos.Azimut -= 360;
      // PITCH turns the azimut by pitch degrees on every call and keeps it in [0, 360).
      m = MatrixAnimation(viewpos.Azimut, viewpos.Neigung, viewpos.Abstand, Diameter, viewpos.Zentrum, Zoom, parallel);
      return m;
    }

    //Einmal bewegen
    if (modus == AnimationModus.MOVE)
    { m = MatrixAnimation(viewpos.Azimut, viewpos.Neigung, viewpos.Abstand, Diameter, viewpos.Zentrum, Zoom, parallel);
      // MOVE yields exactly one matrix. Later calls return null in MAUS until modus is changed
      // again.
      modus = AnimationModus.MAUS;
      return m;
    }
    
    //Automatikbetrieb
    if(animation == false) return null; //angehalten

    //Berechnung der Spline-Position
    if( (n_Animation < n_Frames && Endlos) || (n_Animation <= n_Frames && !Endlos))
    {
      // When looping, frames 0..n_Frames-1 are played, because frame n_Frames equals frame 0.
      // Without looping, frame n_Frames, the last keyframe, is included.
      Azimut = splAzimut.GetValue(n_Animation);
      while(Azimut >= 360) Azimut -= 360;
      while(Azimut < 0) Azimut += 360;
      Neigung = splNeigung.GetValue(n_Animation);
      Abstand = splAbstand.GetValue(n_Animation);
      Zentrum.x = splX.GetValue(n_Animation);
      Zentrum.y = splY.GetValue(n_Animation);
      Zentrum.z = splZ.GetValue(n_Animation);
      n_Animation ++;

      //Matrix erzeugen
      m = MatrixAnimation(Azimut,Neigung,Abstand,Diameter,Zentrum, Zoom, parallel);
      
      //Position speichern
      animpos.Set(Azimut, Neigung, Abstand, Zentrum);
    }
    
    //Endlos: Wieder bei 0 anfangen
    if (Endlos && (n_Animation == n_Frames)){  n_Animation = 0;}
    // A non-looping run ends after frame n_Frames. AUTO keeps this last matrix and drops to MAUS;
    // any other mode returns null.
    if (!Endlos && (n_Animation == n_Frames+1))
    { 
      //automatik anhalten, weiterhin Mausbetrieb
      if(modus == AnimationModus.AUTO){ modus = AnimationModus.MAUS;}
      else m = null;	
    }

    // SPRINGE yields a single frame, like MOVE.
    if(modus == AnimationModus.SPRINGE) {modus = AnimationModus.MAUS;}
    
    //viewPosition
    MausPositionSetzen();
    return m;
  }

  public void MausPositionSetzen()
  { viewpos.Set(animpos);
  }
  
  
  public Matrix MatrixAnimation(double azim, double inc, double dist, double diameter, Punkt zentrum, double zoom, boolean parallel)
  {
    double pi_180 = Math.PI / 180.0;
    double Offset = 500;
    double Fake = 1000;
    double zoomFaktor;

    Matrix tmatrix = new Matrix();
    Matrix matrix = new Matrix();

    //Matroxen multiplizieren a*(b*(c*(d*(e*(f*(g*(h*i)))))))
    //a=Folie umkehren
    //b=Zentrieren
    //c=Abstand zu Kamera
    //d=Neigung
    //e=Azimut
    //f=Drehung x+: nach rechts
    //g=Projektion (parallel-perspektivisch)
    //h=Zoom
    //i=Zentrum cave
    tmatrix.Clear();

    //Zoom
    if(!parallel) zoomFaktor = (zoom / 100.0);
    else
    { zoomFaktor = (zoom / 100.0) / 2.0 * diameter / (diameter + dist);
      // A negative factor only occurs when dist < -diameter; the factor is then replaced by Fake.
      if(zoomFaktor < 0) zoomFaktor = Fake;
    }
    matrix.Clear();
    matrix.m[0][0] = zoomFaktor;  
    matrix.m[1][1] = zoomFaktor;  
    matrix.m[2][2] = zoomFaktor;
    tmatrix.Mult( matrix );

    //wenn perspktivisch:
    if(!parallel)
    { matrix.Clear();
      // With row vectors this gives w = 1 + 0.002*z. Points with z <= -500 get w <= 0 and count as
      // behind the viewer.
      matrix.m[2][3] = 0.002; //öeffnungswinkel
      tmatrix.Mult( matrix );
    }
    
    //Distanz + Perspektive
    matrix.Clear();
    // Maps the diameter to 1000 units. For example, diameter 200 gives a scale of 5, so dist 40
    // shifts z by 5*40 + 500 = 700.
    double FakeScale = Fake/diameter; //Skalierung relativ zum Durchmesser
    matrix.m[3][2] = FakeScale*dist + Offset;  //Bild vergroessern => Abstand vergroessern (positiv)
    tmatrix.Mult( matrix );
    
    //Neigung
    matrix.Clear();
    matrix.m[1][1] =  Math.cos( inc*pi_180 );
    matrix.m[1][2] =  Math.sin( inc*pi_180 );
    matrix.m[2][1] = -Math.sin( inc*pi_180 );
    matrix.m[2][2] =  Math.cos( inc*pi_180 );
    tmatrix.Mult( matrix );
  
    //Azimut
    matrix.Clear();
    matrix.m[2][2] =  Math.cos( azim*pi_180 );
    matrix.m[2][0] = -Math.sin( azim*pi_180 );
    matrix.m[0][2] =  Math.sin( azim*pi_180 );
    matrix.m[0][0] =  Math.cos( azim*pi_180 );
    tmatrix.Mult( matrix );
  
    //x+ zeigt nach oben
    matrix.Clear();
    // Swaps the y and z axes.
    matrix.m[1][1] =  0.0;
    matrix.m[2][2] =  0.0;
    matrix.m[1][2] =  1.0;
    matrix.m[2][1] =  1.0;
    tmatrix.Mult( matrix );

    //Skalierung
    matrix.Clear();
    matrix.m[0][0] =  FakeScale;
    matrix.m[1][1] =  FakeScale;
    matrix.m[2][2] =  FakeScale;
    tmatrix.Mult( matrix );
    
    //Zentrum cave zum Ursprung bewegen
    matrix.Clear();
    // Added last, so with Mult's ordering this translation is applied to each point first.
    matrix.m[3][0] = -zentrum.x;
    matrix.m[3][1] = -zentrum.y;
    matrix.m[3][2] = -zentrum.z;
    tmatrix.Mult( matrix );

    return tmatrix;
  }


}
