/*
 * Produces plan-view matrices: NaechstesBild returns a pan-and-zoom matrix once whenever modus is
 * not MAUS, then sets modus to MAUS so that later calls return null until modus changes again.
 * MatrixTeilblatt builds a separate matrix that centres the box spanned by two points.
 */
package de.bratator.animation;

import de.bratator.enums.DisplayTypes;
import de.bratator.enums.PlanModus;
import de.bratator.model.Punkt;

public class Plan2D
{
  //Animation form Maus oder Tastatur
  public PlanModus modus;
  boolean animation = false;
  private DisplayTypes displayType;


  public Plan2D()
  { 
  }
  
  /**
   * Setting modus to MOVE makes the next NaechstesBild call return a matrix.
   */
  public void Init(DisplayTypes displayType)
  { this.displayType = displayType;
	modus = PlanModus.MOVE;
  }
  
  //Neues Bild berechnen. verschiebt den Zoommittelpunkt pzoom, zoomt (Fensterfaktor) zoom 
  public Matrix NaechstesBild(Punkt pzoom, double zoom)
  {
    Matrix m = null;
    
    //Mausbetrieb
    if(modus == PlanModus.MAUS) return null;
    
     //Bewegen
    m = MatrixPlan2D(pzoom, zoom);
    
    modus = PlanModus.MAUS;
    return m;
  }



  /**
   * A point is first shifted by -pzoom and then scaled by zoom percent. For zoom 200 and pzoom
   * (10,5,0), the point (12,5,0) maps to (4,0,0).
   */
  public Matrix MatrixPlan2D(Punkt pzoom, double zoom)
  {
    Matrix tmatrix = new Matrix();
    Matrix matrix = new Matrix();
    
    tmatrix.Clear();
  
    //Zoom
    matrix.Clear();
    matrix.m[0][0] =  zoom/100.0;
    matrix.m[1][1] =  zoom/100.0;
    matrix.m[2][2] =  zoom/100.0;
    tmatrix.Mult( matrix );
  
    //Zentrum bewegen
    matrix.Clear();
    matrix.m[3][0] = -pzoom.x;
    matrix.m[3][1] = -pzoom.y;
    matrix.m[3][2] = -pzoom.z;
    tmatrix.Mult( matrix );
  
    return tmatrix;
  }

  /**
   * Here zoom is a plain factor, not a percentage, and z is not shifted. For pmin (0,0) and pmax
   * (100,50) the shift is (-50,-25).
   */
  public Matrix MatrixTeilblatt(Punkt pmin, Punkt pmax, double zoom)
  {
    Matrix tmatrix = new Matrix();
    Matrix matrix = new Matrix();
    
    tmatrix.Clear();
  
    //Zoom
    matrix.Clear();
    matrix.m[0][0] = zoom;
    matrix.m[1][1] = zoom;
    matrix.m[2][2] = zoom;
    tmatrix.Mult( matrix );
  
    //Mittelpunkt zum Ursprung bewegen
    matrix.Clear();
    matrix.m[3][0] = -(pmin.x + pmax.x) / 2.0;
    matrix.m[3][1] = -(pmin.y + pmax.y) / 2.0;
    matrix.m[3][2] = 0;
    tmatrix.Mult( matrix );
  
    return tmatrix;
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
  
}
