/*
 * Traces the border of a region of one colour in an image. setImage must be called first, since
 * reader comes from it; the seed is given by setX, setY and a colour. startFlood walks out from
 * the seed to the first pixel of another colour. closeFlood then follows the border from there
 * through getNext and gathers the visited pixels in line. All of these calls share and move the
 * fields x, y and k.
 */
package de.bratator.draw;

import java.util.ArrayList;

import javafx.geometry.Point2D;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * Suche des Randes einer gleichfarbigen Fläche im Bild.
 */
public class FloodFill {
	WritableImage image;
	PixelReader reader;
	/**
	 * k is a direction from 0 to 7: 0 is +x and each step turns 45 degrees towards +y, so 2 is +y,
	 * 4 is -x and 6 is -y.
	 */
	int x, y, k = 0;
	Color color = Color.WHITE;
	ArrayList<Point2D> line = new ArrayList<>();
	
	public FloodFill() {
		
	}
	
	public void setImage(WritableImage image) {
		this.image = image;
		reader = image.getPixelReader();
	}
	
	public int getX() {
		return x;
	}
	
	public void setX(int x) {
		this.x = x;
	}
	
	public int getY() {
		return y;
	}
	
	public void setY(int y) {
		this.y = y;
	}
	
	public int getK() {
		return k;
	}
	
	public void setK(int k) {
		this.k = k;
	}
	
	public void setColor(Color color) {
		this.color = color;
	}
	
	public void setColor(int x, int y) {
		color = reader.getColor(x, y);
	}
	
	public ArrayList<Point2D> getLine() {
		return line;
	}
	
	public boolean startFlood() {
		boolean found = false;
		int j = 0;
		if(image==null)
			return false;
		if(!reader.getColor(x, y).equals(color))
			return false;
		// With k starting at 0 and a seed at (0,0), the probes circle growing squares: (1,0),
		// (1,1), (0,1), (-1,1), (-1,0), (-1,-1), (0,-1), (1,-1), then on to (2,0). Leaving the
		// image ends the search with false.
		while(!found && x>=0 && y>=0 && !(x>=image.getWidth()) && !(y>=image.getHeight())) {
			if(!reader.getColor(x, y).equals(color)) {
				found = true;
				break;
			} else {
				// Suche bis zu der ersten Stelle mit anderer Farbe
				switch(k) {
				case 0:
					y+=j;
					x++;
					j++;
					break;
				case 1:
					y+=j;
					break;
				case 2:
					x-=j;
					break;
				case 3:
					x-=j;
					break;
				case 4:
					y-=j;
					break;
				case 5:
					y-=j;
					break;
				case 6:
					x+=j;
					break;
				case 7:
					x+=j;
					break;
				}
				k = (k + 1) % 8;
			}
		}
		k = (k + 1) % 8;
		return found;
	}
	
	public boolean closeFlood() {
		int count = 0;
		int startX = x, startY = y;
		line.clear();
		line.add(new Point2D(x, y));
		while(count<10000) {
			getNext();
			count++;
			// The trace ends on return to the start, or after more than 5 steps when the squared
			// distance to the start is below 4 (one pixel off on both axes gives 2), and the
			// closing point is dropped. If the first getNext cannot move, the start point is
			// dropped and line ends empty.
			if((count>0 && x==startX && y==startY) || (count>5 && Math.pow(x-startX,2)+Math.pow(y-startY,2)<4)) {
				line.remove(line.size()-1);
				break;
			}
		}
		return true;
	}
	
	public boolean getNext() {
		// Tries directions from k+5 round to k+3 and takes the first whose neighbour is not the
		// seed colour while the next direction's neighbour is; with no match, x, y and line stay
		// unchanged.
		if(checkNext(x, y, (k+5)%8) && !checkNext(x, y, (k+6)%8)) {
			stepNext((k+5)%8);
			line.add(new Point2D(x, y));
		} else if(checkNext(x, y, (k+6)%8) && !checkNext(x, y, (k+7)%8)) {
			stepNext((k+6)%8);
			line.add(new Point2D(x, y));
		} else if(checkNext(x, y, (k+7)%8) && !checkNext(x, y, (k+0)%8)) {
			stepNext((k+7)%8);
			line.add(new Point2D(x, y));
		} else if(checkNext(x, y, (k+0)%8) && !checkNext(x, y, (k+1)%8)) {
			stepNext((k+0)%8);
			line.add(new Point2D(x, y));
		} else if(checkNext(x, y, (k+1)%8) && !checkNext(x, y, (k+2)%8)) {
			stepNext((k+1)%8);
			line.add(new Point2D(x, y));
		} else if(checkNext(x, y, (k+2)%8) && !checkNext(x, y, (k+3)%8)) {
			stepNext((k+2)%8);
			line.add(new Point2D(x, y));
		} else if(checkNext(x, y, (k+3)%8) && !checkNext(x, y, (k+4)%8)) {
			stepNext((k+3)%8);
			line.add(new Point2D(x, y));
		}
		return true;
	}
	
	public void stepNext(int k) {
		this.k = k;
		switch(k) {
		case 0:
			x++;
			break;
		case 1:
			x++;
			y++;
			break;
		case 2:
			y++;
			break;
		case 3:
			x--;
			y++;
			break;
		case 4:
			x--;
			break;
		case 5:
			x--;
			y--;
			break;
		case 6:
			y--;
			break;
		case 7:
			x++;
			y--;
			break;
		}
	}
	
	public boolean checkNext(int x, int y, int k) {
		switch(k) {
		case 0:
			x++;
			break;
		case 1:
			x++;
			y++;
			break;
		case 2:
			y++;
			break;
		case 3:
			x--;
			y++;
			break;
		case 4:
			x--;
			break;
		case 5:
			x--;
			y--;
			break;
		case 6:
			y--;
			break;
		case 7:
			x++;
			y--;
			break;
		}
		// A pixel beyond the image counts as not the seed colour.
		if(x>=0 && y>=0 && !(x>=image.getWidth()) && !(y>=image.getHeight())) {
			if(!reader.getColor(x, y).equals(color))
				return true;
			else
				return false;
		} else
			return true;
	}
	
}
