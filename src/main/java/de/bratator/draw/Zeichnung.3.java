package de.bratator.draw;
import de.bratator.enums.KeyModusTypes;
import java.util.ArrayList;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB writes elements in this order; every mapped property must be listed here under its exact
 * name, or JAXB rejects the class.
 */
@XmlType(propOrder = { "drawing_id", "bezeichnung", "displayType", "maßstab", "drawGrid", "drawMesslinien", "regel", "auswahl", "selected",
                       "draftFile", "draftX", "draftY", "draftZoom", "draftAngle", "draftMirror", "draftDisplay", "elements" })
public class Zeichnung
{
    // The extractor makes the list report an update when position, move offsets, move angle or
    // selection of an element change, not only when elements are added or removed.
    private ObservableList<Element> elements = FXCollections.observableArrayList(
            (Element p) ->
            {
                return new Observable[] { p.xProperty(),
                                          p.yProperty(),
										  p.xMoveProperty(),
										  p.yMoveProperty(),
                                          p.angleMoveProperty(),
                                          p.selectedProperty()
                };
            });

    // Must be assigned before orderSelected or orderSelectedNoUndo runs, since both iterate it.
    private SortedList<Element>    sortedElements;

    // ***** Undo
    private ObservableList<Element> undoList = FXCollections.observableArrayList();
    // Every editing method clears this list, so redo is only possible directly after undo.
    private ObservableList<Element> redoList = FXCollections.observableArrayList();

    // ***** Interpolation
    private Bezier b = new Bezier();

	public void changeEntryLineSelected(boolean entry)
	{
		// All entries recorded by one call share this group so they are undone together; on an
		// empty undo list the first group is 0.
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		
		for (Element element : elements)
		{
			if (element.isSelected())
			{
				if (getDrawGroup(element.getType()) == DrawGroup.LINE)
				{
					// *****  UNDO
					element.setUndoCommand(UndoCommand.CHANGE);
					element.setUndoGroup(undoGroup);
					// Command, group and back reference are set on the live element before cloning
					// so the clone carries them; the clone holds the state before the change.
					element.setUndoRef(element);
					undoList.add(element.clone());

					// Maps each line type to its _E variant or back; types without a counterpart
					// keep their type but still get an undo entry.
					if (entry)
					{
						if (element.getType() == DrawTypes.LINE_1)
							element.setType(DrawTypes.LINE_1_E);
						else if (element.getType() == DrawTypes.LINE_2)
							element.setType(DrawTypes.LINE_2_E);
						else if (element.getType() == DrawTypes.LINE_3)
							element.setType(DrawTypes.LINE_3_E);
						else if (element.getType() == DrawTypes.PUIT_1)
							element.setType(DrawTypes.PUIT_1_E);
						else if (element.getType() == DrawTypes.PUIT_2)
							element.setType(DrawTypes.PUIT_2_E);
						else if (element.getType() == DrawTypes.PUIT_3)
							element.setType(DrawTypes.PUIT_3_E);
						else if (element.getType() == DrawTypes.PUIT_4)
							element.setType(DrawTypes.PUIT_4_E);
						else if (element.getType() == DrawTypes.PUIT_5)
							element.setType(DrawTypes.PUIT_5_E);
						else if (element.getType() == DrawTypes.PUIT_6)
							element.setType(DrawTypes.PUIT_6_E);
						else if (element.getType() == DrawTypes.RESS_1)
							element.setType(DrawTypes.RESS_1_E);
						else if (element.getType() == DrawTypes.RESS_2)
							element.setType(DrawTypes.RESS_2_E);
						else if (element.getType() == DrawTypes.RESS_3)
							element.setType(DrawTypes.RESS_3_E);
						else if (element.getType() == DrawTypes.DASH_1)
							element.setType(DrawTypes.DASH_1_E);
						else if (element.getType() == DrawTypes.DASH_2)
							element.setType(DrawTypes.DASH_2_E);
						else if (element.getType() == DrawTypes.DASH_3)
							element.setType(DrawTypes.DASH_3_E);
						else if (element.getType() == DrawTypes.DASH_4)
							element.setType(DrawTypes.DASH_4_E);
						else if (element.getType() == DrawTypes.DASH_5)
							element.setType(DrawTypes.DASH_5_E);
						else if (element.getType() == DrawTypes.DASH_6)
							element.setType(DrawTypes.DASH_6_E);
						else if (element.getType() == DrawTypes.PUIT_1_2)
							element.setType(DrawTypes.PUIT_1_2_E);
						else if (element.getType() == DrawTypes.PUIT_4_2)
							element.setType(DrawTypes.PUIT_4_2_E);
						else if (element.getType() == DrawTypes.RESS_1_2)
							element.setType(DrawTypes.RESS_1_2_E);
						else if (element.getType() == DrawTypes.DASH_1_2)
							element.setType(DrawTypes.DASH_1_2_E);
						else if (element.getType() == DrawTypes.DASH_4_2)
							element.setType(DrawTypes.DASH_4_2_E);
						else if (element.getType() == DrawTypes.PUIT_2_2)
							element.setType(DrawTypes.PUIT_2_2_E);
						else if (element.getType() == DrawTypes.PUIT_5_2)
							element.setType(DrawTypes.PUIT_5_2_E);
						else if (element.getType() == DrawTypes.RESS_2_2)
							element.setType(DrawTypes.RESS_2_2_E);
						else if (element.getType() == DrawTypes.DASH_2_2)
							element.setType(DrawTypes.DASH_2_2_E);
						else if (element.getType() == DrawTypes.DASH_5_2)
							element.setType(DrawTypes.DASH_5_2_E);
						else if (element.getType() == DrawTypes.PUIT_3_2)
							element.setType(DrawTypes.PUIT_3_2_E);
						else if (element.getType() == DrawTypes.PUIT_6_2)
							element.setType(DrawTypes.PUIT_6_2_E);
						else if (element.getType() == DrawTypes.RESS_3_2)
							element.setType(DrawTypes.RESS_3_2_E);
						else if (element.getType() == DrawTypes.DASH_3_2)
							element.setType(DrawTypes.DASH_3_2_E);
						else if (element.getType() == DrawTypes.DASH_6_2)
							element.setType(DrawTypes.DASH_6_2_E);
						else if (element.getType() == DrawTypes.DOT_1)
							element.setType(DrawTypes.DOT_1_E);
						else if (element.getType() == DrawTypes.DOT_2)
							element.setType(DrawTypes.DOT_2_E);
						else if (element.getType() == DrawTypes.DOT_3)
							element.setType(DrawTypes.DOT_3_E);
						else if (element.getType() == DrawTypes.DOT_1_2)
							element.setType(DrawTypes.DOT_1_2_E);
						else if (element.getType() == DrawTypes.DOT_2_2)
							element.setType(DrawTypes.DOT_2_2_E);
						else if (element.getType() == DrawTypes.DOT_3_2)
							element.setType(DrawTypes.DOT_3_2_E);
					}
					else
					{
						if (element.getType() == DrawTypes.LINE_1_E)
							element.setType(DrawTypes.LINE_1);
						else if (element.getType() == DrawTypes.LINE_2_E)
							element.setType(DrawTypes.LINE_2);
						else if (element.getType() == DrawTypes.LINE_3_E)
							element.setType(DrawTypes.LINE_3);
						else if (element.getType() == DrawTypes.PUIT_1_E)
							element.setType(DrawTypes.PUIT_1);
						else if (element.getType() == DrawTypes.PUIT_2_E)
							element.setType(DrawTypes.PUIT_2);
						else if (element.getType() == DrawTypes.PUIT_3_E)
							element.setType(DrawTypes.PUIT_3);
						else if (element.getType() == DrawTypes.PUIT_4_E)
							element.setType(DrawTypes.PUIT_4);
						else if (element.getType() == DrawTypes.PUIT_5_E)
							element.setType(DrawTypes.PUIT_5);
						else if (element.getType() == DrawTypes.PUIT_6_E)
							element.setType(DrawTypes.PUIT_6);
						else if (element.getType() == DrawTypes.RESS_1_E)
							element.setType(DrawTypes.RESS_1);
						else if (element.getType() == DrawTypes.RESS_2_E)
							element.setType(DrawTypes.RESS_2);
						else if (element.getType() == DrawTypes.RESS_3_E)
							element.setType(DrawTypes.RESS_3);
						else if (element.getType() == DrawTypes.DASH_1_E)
							element.setType(DrawTypes.DASH_1);
						else if (element.getType() == DrawTypes.DASH_2_E)
							element.setType(DrawTypes.DASH_2);
						else if (element.getType() == DrawTypes.DASH_3_E)
							element.setType(DrawTypes.DASH_3);
						else if (element.getType() == DrawTypes.DASH_4_E)
							element.setType(DrawTypes.DASH_4);
						else if (element.getType() == DrawTypes.DASH_5_E)
							element.setType(DrawTypes.DASH_5);
						else if (element.getType() == DrawTypes.DASH_6_E)
							element.setType(DrawTypes.DASH_6);
						else if (element.getType() == DrawTypes.PUIT_1_2_E)
							element.setType(DrawTypes.PUIT_1_2);
						else if (element.getType() == DrawTypes.PUIT_4_2_E)
							element.setType(DrawTypes.PUIT_4_2);
						else if (element.getType() == DrawTypes.RESS_1_2_E)
							element.setType(DrawTypes.RESS_1_2);
						else if (element.getType() == DrawTypes.DASH_1_2_E)
							element.setType(DrawTypes.DASH_1_2);
						else if (element.getType() == DrawTypes.DASH_4_2_E)
							element.setType(DrawTypes.DASH_4_2);
						else if (element.getType() == DrawTypes.PUIT_2_2_E)
							element.setType(DrawTypes.PUIT_2_2);
						else if (element.getType() == DrawTypes.PUIT_5_2_E)
							element.setType(DrawTypes.PUIT_5_2);
						else if (element.getType() == DrawTypes.RESS_2_2_E)
							element.setType(DrawTypes.RESS_2_2);
						else if (element.getType() == DrawTypes.DASH_2_2_E)
							element.setType(DrawTypes.DASH_2_2);
						else if (element.getType() == DrawTypes.DASH_5_2_E)
							element.setType(DrawTypes.DASH_5_2);
						else if (element.getType() == DrawTypes.PUIT_3_2_E)
							element.setType(DrawTypes.PUIT_3_2);
						else if (element.getType() == DrawTypes.PUIT_6_2_E)
							element.setType(DrawTypes.PUIT_6_2);
						else if (element.getType() == DrawTypes.RESS_3_2_E)
							element.setType(DrawTypes.RESS_3_2);
						else if (element.getType() == DrawTypes.DASH_3_2_E)
							element.setType(DrawTypes.DASH_3_2);
						else if (element.getType() == DrawTypes.DASH_6_2_E)
							element.setType(DrawTypes.DASH_6_2);
						else if (element.getType() == DrawTypes.DOT_1_E)
							element.setType(DrawTypes.DOT_1);
						else if (element.getType() == DrawTypes.DOT_2_E)
							element.setType(DrawTypes.DOT_2);
						else if (element.getType() == DrawTypes.DOT_3_E)
							element.setType(DrawTypes.DOT_3);
						else if (element.getType() == DrawTypes.DOT_1_2_E)
							element.setType(DrawTypes.DOT_1_2);
						else if (element.getType() == DrawTypes.DOT_2_2_E)
							element.setType(DrawTypes.DOT_2_2);
						else if (element.getType() == DrawTypes.DOT_3_2_E)
							element.setType(DrawTypes.DOT_3_2);
					}
				}
			}
		}
		// A new edit invalidates anything that could be redone.
		redoList.clear();
	}
	
	public void changeStyleSelected(FontStyle style)
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		
		for (Element element : elements)
		{
			if (element.isSelected())
			{
				if (getDrawGroup(element.getType()) == DrawGroup.TEXT)
				{
					// *****  UNDO
					element.setUndoCommand(UndoCommand.CHANGE);
					element.setUndoGroup(undoGroup);
					element.setUndoRef(element);
					undoList.add(element.clone());

					element.setStyle(style);
				}
			}
		}
		redoList.clear();
	}

	public void changeAlignSelected(FontAlign align)
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		
		for (Element element : elements)
		{
			if (element.isSelected())
			{
				if (getDrawGroup(element.getType()) == DrawGroup.TEXT)
				{
					// *****  UNDO
					element.setUndoCommand(UndoCommand.CHANGE);
					element.setUndoGroup(undoGroup);
					element.setUndoRef(element);
					undoList.add(element.clone());

					element.setAlign(align);
				}
			}
		}
		redoList.clear();
	}

	public void changeScaleSelected(double scale)
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		
		for (Element element : elements)
		{
			if (element.isSelected())
			{
				if (getDrawGroup(element.getType()) == DrawGroup.TEXT)
				{
					// *****  UNDO
					element.setUndoCommand(UndoCommand.CHANGE);
					element.setUndoGroup(undoGroup);
					element.setUndoRef(element);
					undoList.add(element.clone());

					element.setScale(scale);
				}
			}
		}
		redoList.clear();
	}

	public void changeWidthSelected(double scale)
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		
		for (Element element : elements)
		{
			if (element.isSelected())
			{
	            // Only these six shape types are changed; the width is stored in the same scale
	            // value that text uses.
	            if (element.getType() == DrawTypes.FRAME
	            	|| element.getType() == DrawTypes.STRAIGHT
	            	|| element.getType() == DrawTypes.CIRCLE
	            	|| element.getType() == DrawTypes.POLY
	            	|| element.getType() == DrawTypes.POINTER
	            	|| element.getType() == DrawTypes.CURVE)
	            {
					// *****  UNDO
					element.setUndoCommand(UndoCommand.CHANGE);
					element.setUndoGroup(undoGroup);
					element.setUndoRef(element);
					undoList.add(element.clone());

					element.setScale(scale);
				}
			}
		}
		redoList.clear();
	}
	
	public void invertSelected()
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		
		for (Element element : elements)
		{
			if (element.isSelected())
			{
				if (getDrawGroup(element.getType()) == DrawGroup.LINE)
				{
					// *****  UNDO
					element.setUndoCommand(UndoCommand.CHANGE);
					element.setUndoGroup(undoGroup);
					element.setUndoRef(element);
					undoList.add(element.clone());

					// Negating twice restores the value, e.g. 1.5 becomes -1.5 and then 1.5 again.
					element.setScale(-element.getScale());
				}
			}
		}
		redoList.clear();
	}

	public void colorSelected(Color color)
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		
		for (Element element : elements)
		{
			if (element.isSelected())
			{
				// *****  UNDO
				element.setUndoCommand(UndoCommand.CHANGE);
				element.setUndoGroup(undoGroup);
				element.setUndoRef(element);
				undoList.add(element.clone());

				// Applies to every selected element regardless of its draw group.
				element.setColor(color);
			}
		}
		redoList.clear();
	}

	public void colorFillSelected(Color colorFill)
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		
		for (Element element : elements)
		{
			if (element.isSelected())
			{
				// *****  UNDO
				element.setUndoCommand(UndoCommand.CHANGE);
				element.setUndoGroup(undoGroup);
				element.setUndoRef(element);
				undoList.add(element.clone());

				element.setFill(colorFill);
			}
		}
		redoList.clear();
	}

	public void orderSelected(boolean front)
	{
		int undoGroup = 0;
		if (undoList.size() > 0)
		{
			// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
			undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}

		// ***** ggf. Elemente anpassen
		long order = getOrder(front);
		// When sending back, the start is lowered so the run ends at the value from getOrder, e.g.
		// 10 with three selected gives 8, 9, 10; to the front it starts there, giving 10, 11, 12.
		if (!front)
			order = order - countElementSelected() + 1;

	    ObservableList<Element> sortList = FXCollections.observableArrayList();
	    
		// Selected elements are gathered in their current sorted sequence first, so renumbering
		// keeps their relative stacking order.
		for (Element element : sortedElements)
		{
			if (element.isSelected())
			{
				sortList.add(element);
			}
		}
		
		for (Element element : sortList)
		{
			// *****  UNDO
			element.setUndoCommand(UndoCommand.CHANGE);
			element.setUndoGroup(undoGroup);
			element.setUndoRef(element);
			undoList.add(element.clone());

			element.setOrder(order++);
		}
		redoList.clear();
	}

	// Same renumbering as orderSelected but records no undo entries and leaves the redo list
	// intact.
	public void orderSelectedNoUndo(boolean front)
	{
		// ***** ggf. Elemente anpassen
		long order = getOrder(front);
		if (!front)
			order = order - countElementSelected() + 1;

	    ObservableList<Element> sortList = FXCollections.observableArrayList();
	    
		for (Element element : sortedElements)
		{
			if (element.isSelected())
				sortList.add(element);
		}
		
		for (Element element : sortList)
		{
			element.setOrder(order++);
		}
	}

	public void clipSelected(Point2D clipKoor, KeyModusTypes keyModus)
	{
		Element removeElement = null;
		Element clipElement = null;
		Element restElement = null;
		Point2D clip = null;
		int near = 0;
		double restLen = 0;
		double clipLen = 0;
		double dist = Double.MAX_VALUE;
		
		// ***** 1. ausgewähltes Element suchen
		for (Element element : elements)
		{
			if (element.isSelected())
			{
				if ((getDrawGroup(element.getType()) == DrawGroup.LINE && element.getPath().size() >= 2)
					 || (getDrawGroup(element.getType()) == DrawGroup.STRAIGHT && element.getPath().size() == 2))
				{
					removeElement = element;
					restElement = element.clone();
					clipElement = element.clone();
	
					// ***** 2. genauen Kappungspunkt ermitteln
					Point2D probe;
					double delta = 0.001;
					// Path points are stored relative to getPoint(), so adding the point gives
					// drawing coordinates; this first point is the fallback cut position.
					clip = element.getPoint().add(element.getPath().get(0));
					// Samples each segment at t = 0, 0.001, ... up to just below 1, so about 1000
					// probes per segment; a segment's end is only reached as the start of the next
					// one, and the final path point is never probed.
					for (int i = 0; i < element.getPath().size() - 1; i++)
					{
						for (double t = 0; t < 1; t = t + delta)
						{
							if (getDrawGroup(element.getType()) == DrawGroup.LINE)
								probe = element.getPoint().add(b.bezierInterpolation(t, element.getBezier().get(3 * i),
		        						  												   element.getBezier().get(3 * i + 1),
								        						  						   element.getBezier().get(3 * i + 2),
								        						  						   element.getBezier().get(3 * i + 3)));
							else
							{
								probe = new Point2D(element.getPath().get(i).getX() + t * element.getPath().get(i + 1).getX(),
										element.getPath().get(i).getY() + t * element.getPath().get(i + 1).getY()).add(element.getPoint());
							}
							if (probe.distance(clipKoor) < dist)
							{
								dist = probe.distance(clipKoor);
								clip = probe;
								// Remembers the segment holding the nearest probe; points up to
								// and including it go to the rest part, later ones to the clipped
								// part.
								near = i;
							}
						}
					}
					// ***** 3. Kappungspunkt einfügen 
					ArrayList<Point2D> restPath = new ArrayList<>();
					for (int i = 0; i <= near; i++ )
					{
						restPath.add(element.getPath().get(i));
					}
					// The cut point is converted back to coordinates relative to the unchanged
					// origin, so the rest part ends exactly at the cut.
					restPath.add(clip.subtract(element.getPoint()));
					restElement.setPath(restPath);
					if (getDrawGroup(element.getType()) == DrawGroup.LINE)
						restElement.setBezier(b.interpolate(restElement.getPath(), restElement.getCurve()));
					restElement.setSelected(false);
					
					// ***** 4. Elemente anpassen 
					clipElement.setX(clip.getX());
					clipElement.setY(clip.getY());
					ArrayList<Point2D> clipPath = new ArrayList<>();
					clipPath.add(new Point2D(0, 0));
					for (int i = near + 1; i < element.getPath().size(); i++ )
					{
						// Re-expresses the remaining points relative to the cut point, e.g. origin
						// (10,10), point (5,0), cut (12,10) gives (3,0).
						clipPath.add(element.getPoint().add(element.getPath().get(i)).subtract(clip));
					}
					clipElement.setPath(clipPath);
					if (getDrawGroup(element.getType()) == DrawGroup.LINE)
						clipElement.setBezier(b.interpolate(clipElement.getPath(), 0.25));
					clipElement.setSelected(false);
	
					// Only the first selected element that qualifies is cut; any other selected
					// elements stay untouched.
					break;
				}
			}
		}

		// ***** 5. Kappen
		if (removeElement != null)
		{
			// Lengths are sums of straight distances between path points, not the length along the
			// interpolated curve.
			for (int i = 0; i < restElement.getPath().size() - 1; i++)
			{
				restLen = restLen + restElement.getPath().get(i).distance(restElement.getPath().get(i + 1));
			}

			for (int i = 0; i < clipElement.getPath().size() - 1; i++)
			{
				clipLen = clipLen + clipElement.getPath().get(i).distance(clipElement.getPath().get(i + 1));
			}
			
			int undoGroup = 0;
			if (undoList.size() > 0)
			{
				// undoGroup hochzählen, wenn letztes Element vor Undo-Operation schon ein Undo ist
				undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
			}

			// Removal and both additions share one undo group so a single undo reverts the whole
			// cut.
			remove(removeElement, undoGroup);
			if (keyModus == KeyModusTypes.CTRL)
			{
				// With CTRL both parts are kept and the longer one stays selected; on equal length
				// the clipped part is selected.
				if (restLen > clipLen)
					restElement.setSelected(true);
				else
					clipElement.setSelected(true);
				add(restElement, undoGroup);
				add(clipElement, undoGroup);
			}
			else
			{
				// Without a modifier the longer part is kept, with any other modifier the shorter
				// one; on equal length the clipped part is kept either way.
				if ( 		 (restLen > clipLen && keyModus == KeyModusTypes.NONE)
					     || (restLen < clipLen && keyModus != KeyModusTypes.NONE))
					add(restElement, undoGroup);
				else
					add(clipElement, undoGroup);
			}
		}
		// Runs even when no element qualified, so redo is lost without any change.
		redoList.clear();
	}
}
