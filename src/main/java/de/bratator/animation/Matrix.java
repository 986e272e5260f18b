/*
 * Holds a 4x4 homogeneous transform that acts on row vectors: a point is multiplied as u times m,
 * so translation sits in row 3 and the projective weight w comes from column 3. Callers start from
 * the identity and call Mult repeatedly; because Mult pre-multiplies, the factor added last is the
 * first one applied to a point. MultPunkt projects one point, and MultLinie projects a segment,
 * cutting it where it crosses w = 0.
 */
package de.bratator.animation;

import de.bratator.model.Punkt;

public class Matrix
{
public double[][] m;

public Matrix()
{ m = new double[4][4];
  Clear();
}

public void Clear()
{ for(int i=0; i<4;i++)
  { for(int j=0;j<4;j++) m[i][j] = 0;
    m[i][i] = 1;
  }
}

/**
 * Out-of-range indices are ignored without an error.
 */
public void Set(int i, int j, double e)
{ if( i < 0 || i > 3 ||  j < 0 || j > 3) return;
  m[i][j] = e;
}

public void Set(Matrix m1)
{ for(int i=0; i<4; i++)
  { for(int j=0; j<4;j++)
    { m[i][j] = m1.m[i][j];
    }
  }
}

public void Print()
{ 
  for(int i=0; i<4;i++)
  { for(int j=0;j<4;j++) System.out.print(m[i][j]+" ");
    System.out.println("");
  }
  System.out.println("");
}

/**
 * Replaces this with ma times this; mc is needed because every entry of this is still read while
 * the product is formed. Example: Mult(T) then Mult(S) leaves S*T, so a point is scaled by S first
 * and then translated by T.
 */
public void Mult(Matrix ma)
{ Matrix mb = this;
  Matrix mc = new Matrix();
  
  for(int i=0; i<4; i++)
  { for(int j=0; j<4; j++)
    { mc.m[i][j] = ma.m[i][0] * mb.m[0][j]
                  +ma.m[i][1] * mb.m[1][j]
                  +ma.m[i][2] * mb.m[2][j]
                  +ma.m[i][3] * mb.m[3][j];
    }
  }
  //Ergebnis in diese Matrix zurueckkopieren
  for(int i=0; i<4;i++){ for(int j=0;j<4;j++) mb.m[i][j] = mc.m[i][j]; }
} 

/**
 * Only x and y are divided by w, and z keeps its undivided value; when w is zero or negative the
 * result is the origin.
 */
public Punkt MultPunkt(Punkt u)
{ Punkt v = new Punkt();
  v.x    = m[0][0]*u.x + m[1][0]*u.y + m[2][0]*u.z + m[3][0];
  v.y    = m[0][1]*u.x + m[1][1]*u.y + m[2][1]*u.z + m[3][1];
  v.z    = m[0][2]*u.x + m[1][2]*u.y + m[2][2]*u.z + m[3][2];
  double w = m[0][3]*u.x + m[1][3]*u.y + m[2][3]*u.z + m[3][3];

  if( w>0 )
  { v.x   /= w;
    v.y   /= w;
  }
  else 
  { v.x=0; 
    v.y=0; 
    v.z=0; 
  }   
  return v;
}

/**
 * Writes the results into the caller's v1 and v2. If both w are positive, both endpoints are
 * projected as in MultPunkt; if both are zero or negative, both become (0, 0, -1).
 */
public void MultLinie( Punkt u1,  Punkt u2, Punkt v1, Punkt v2 )
{ 
  double plane = 0.0; //Abstand Brille zur Leinwand
  double eps = 0.001; //Genauigkeit
  Punkt diff = new Punkt(); //Richtung der Verlaengerung
  Punkt clip = new Punkt(); //Vektor Punkt * Richtung

  //Projektion
  double w1    = m[0][3]*u1.x + m[1][3]*u1.y + m[2][3]*u1.z + m[3][3];
  double w2    = m[0][3]*u2.x + m[1][3]*u2.y + m[2][3]*u2.z + m[3][3];

  //beide in Blickrichtung
  if( w1>0 && w2>0)
  { 
    //w1
    v1.x = m[0][0]*u1.x + m[1][0]*u1.y + m[2][0]*u1.z + m[3][0];
    v1.y = m[0][1]*u1.x + m[1][1]*u1.y + m[2][1]*u1.z + m[3][1];
    v1.z = m[0][2]*u1.x + m[1][2]*u1.y + m[2][2]*u1.z + m[3][2];
    v1.x /= w1;
    v1.y /= w1;
    
    //w2
    v2.x = m[0][0]*u2.x + m[1][0]*u2.y + m[2][0]*u2.z + m[3][0];
    v2.y = m[0][1]*u2.x + m[1][1]*u2.y + m[2][1]*u2.z + m[3][1];
    v2.z = m[0][2]*u2.x + m[1][2]*u2.y + m[2][2]*u2.z + m[3][2];
    v2.x /= w2;
    v2.y /= w2;
  }
  
  //beide sind hinten
  else
    if( w1<=0 && w2<=0){ 
      v1.x=0; v1.y=0; v1.z=-1;
      v2.x=0; v2.y=0; v2.z=-1;
    }
    else
    {
      //w1 hinten (w2 vorn)
      if( w1<=0 )
      {
        //Richtung
        diff.x = u2.x - u1.x;
        diff.y = u2.y - u1.y;
        diff.z = u2.z - u1.z;

        //erstmal w1 abschneiden
        clip.x = u1.x;
        clip.y = u1.y;
        clip.z = u1.z;
        // Bisection toward u2: the step halves each round, and clip moves forward while w1 is not
        // positive and back while w1 is at least 0.001. Example: with w -1 at u1 and 1 at u2,
        // varying linearly, clip goes to w 0, then 0.5, then 0.25, and so on down toward zero.
        while(w1 <= 0 || w1 >= 0.001)
        {
          diff.x /= 2;
          diff.y /= 2;
          diff.z /= 2;
          if(w1 <= 0)
          {
            clip.x += diff.x;
            clip.y += diff.y;
            clip.z += diff.z;
          }
          else
          {
            clip.x -= diff.x;
            clip.y -= diff.y;
            clip.z -= diff.z;
          }
          w1 = m[0][3]*clip.x + m[1][3]*clip.y + m[2][3]*clip.z + m[3][3];
        }
        v1.x = m[0][0]*clip.x + m[1][0]*clip.y + m[2][0]*clip.z + m[3][0];
        v1.y = m[0][1]*clip.x + m[1][1]*clip.y + m[2][1]*clip.z + m[3][1];
        v1.z = m[0][2]*clip.x + m[1][2]*clip.y + m[2][2]*clip.z + m[3][2];
        // Because w1 ends just above zero, this division can give very large x and y.
        v1.x /= w1;
        v1.y /= w1;

        //w2
        v2.x = m[0][0]*u2.x + m[1][0]*u2.y + m[2][0]*u2.z + m[3][0];
        v2.y = m[0][1]*u2.x + m[1][1]*u2.y + m[2][1]*u2.z + m[3][1];
        v2.z = m[0][2]*u2.x + m[1][2]*u2.y + m[2][2]*u2.z + m[3][2];
        v2.x /= w2;
        v2.y /= w2;
        return;
      }
      
      //w2 hinten (w1 vorn)
      if( w2<=0 )
      {
        //Richtung
        diff.x = u1.x - u2.x;
        diff.y = u1.y - u2.y;
        diff.z = u1.z - u2.z;
        
        //erstmal w2 abschneiden
        clip.x = u2.x;
        clip.y = u2.y;
        clip.z = u2.z;
        // This is the same bisection with the endpoints swapped, moving clip from u2 toward u1.
        while(w2 <= 0 || w2 >= 0.001)
        {
          diff.x /= 2;
          diff.y /= 2;
          diff.z /= 2;
          if(w2 <= 0)
          {
            clip.x += diff.x;
            clip.y += diff.y;
            clip.z += diff.z;
          }
          else
          {
            clip.x -= diff.x;
            clip.y -= diff.y;
            clip.z -= diff.z;
          }
          w2 = m[0][3]*clip.x + m[1][3]*clip.y + m[2][3]*clip.z + m[3][3];
        }
        //w1
        v1.x = m[0][0]*u1.x + m[1][0]*u1.y + m[2][0]*u1.z + m[3][0];
        v1.y = m[0][1]*u1.x + m[1][1]*u1.y + m[2][1]*u1.z + m[3][1];
        v1.z = m[0][2]*u1.x + m[1][2]*u1.y + m[2][2]*u1.z + m[3][2];
        v1.x /= w1;
        v1.y /= w1;

        //w2
        v2.x = m[0][0]*clip.x + m[1][0]*clip.y + m[2][0]*clip.z + m[3][0];
        v2.y = m[0][1]*clip.x + m[1][1]*clip.y + m[2][1]*clip.z + m[3][1];
        v2.z = m[0][2]*clip.x + m[1][2]*clip.y + m[2][2]*clip.z + m[3][2];
        v2.x /= w2;
        v2.y /= w2;
        return;
      }
    }
}

}
