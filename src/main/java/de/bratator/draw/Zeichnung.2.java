package de.bratator.draw;

import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javax.xml.bind.annotation.XmlType;

/**
 * The order here fixes the element order in the XML, and each name must match a bean property of
 * this class. JAXB rejects the mapping if a mapped property is left out of the list, so a new
 * persisted property must also be added here.
 */
@XmlType(propOrder = { "drawing_id", "bezeichnung", "displayType", "maßstab", "drawGrid", "drawMesslinien",
        "regel", "auswahl", "selected", "draftFile", "draftX", "draftY", "draftZoom", "draftAngle", "draftMirror",
        "draftDisplay", "elements" })
public class Zeichnung {

    // The extractor makes the list fire update events when any of these element properties
    // changes, not just on add or remove. A property left out of this array changes silently for
    // list listeners. The names are used exactly as the Element class spells them.
    private ObservableList<Element> elements = FXCollections.observableArrayList(param -> new Observable[] {
            param.sizeOrderProperty(), param.drawTypeProperty(), param.layerProperty(),
            param.selectedPorperty(), param.sizeXProperty(), param.sizeYProperty(),
            param.symbolAreaColorProperty(),
            param.symbolBorderColorProperty(),
            param.symbolBorderSizeProperty(),
            param.symbolTextProperty(), param.symbolTextFontProperty(),
            param.symbolTextLBAProperty(),
            param.symbolSketchProperty(), param.symbolAngleProperty(),
            param.linePointsProperty(), param.textPropertyProperty(),
            param.textStyleProperty(),
            param.lineColorProperty(), param.lineThicknessProperty() });

    // Holds clones of elements taken before a change. Entries that share an undo group number
    // belong to one user action.
    private ObservableList<Element> undoList = FXCollections.observableArrayList();
    // Any new change makes the redo entries stale, so both change methods empty this list.
    private ObservableList<Element> redoList = FXCollections.observableArrayList();

    /**
     * prüft den übergebenen Typen, ob er zu einer Linien oder Text Gruppe gehört.
     * Ausgewählte Elemente derselben Gruppe bekommen den Typen zugewiesen, jede
     * Änderung wird in der Undo-Liste vermerkt.
     * 
     * @param type Element Typ
     */
    public void changeTypeSelected(DrawTypes type) {
        // Only line and text types can be assigned this way. For any other group the method
        // returns before touching the undo or redo lists.
        DrawGroup drawType = getDrawGroup(type);
        if (drawType != DrawGroup.LINE && drawType != DrawGroup.TEXT)
            return;

        // The group number is one more than the group of the last undo entry, so all clones from
        // this call can be undone together. If the last entry has group 4, this call uses 5. An
        // empty undo list starts at 0. If no element matches, nothing is added and the number is
        // not used.
        int undoGroup = 0;
        if (undoList.size() > 0)
            undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;

        // Only selected elements already in the same group as the new type are changed. In a mixed
        // selection, elements of other groups keep their type and get no undo entry.
        for (Element element : elements)
            if (element.isSelected() && getDrawGroup(element.getType()) == drawType) {

                // The undo fields are set on the live element before cloning so the clone carries
                // them, including the reference back to the element. They also stay on the live
                // element.
                element.setUndoCommand(UndoCommand.CHANGE);
                element.setUndoGroup(undoGroup);
                element.setUndoRef(element);
                // The clone must be taken before setType so it holds the old type. Swapping the
                // two lines would store the new type and make undo a no-op.
                undoList.add(element.clone());
                element.setType(type);
            }

        // Runs even when no element matched, so the redo history is lost whenever a line or text
        // type is chosen.
        redoList.clear();
    }

    /**
     * wechselt die ausgewählten Linien zu einem gleichen Typen in der kleinen
     * Version oder der normalen Version.
     * 
     * @param small true : wechseln zur kleinen Variante.
     */
    public void changeSmallLineSelected(boolean small) {

        // The group numbering works the same as in changeTypeSelected: the last undo group plus
        // one, or 0 on an empty list.
        int undoGroup = 0;
        if (undoList.size() > 0)
            undoGroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;

        for (Element element : elements) {

            // A change entry is recorded for every selected line before its type is checked. Lines
            // with no counterpart, or already in the requested variant, keep their type but still
            // add an undo entry.
            if (element.isSelected() && getDrawGroup(element.getType()) == DrawGroup.LINE) {

                element.setUndoCommand(UndoCommand.CHANGE);
                element.setUndoGroup(undoGroup);
                element.setUndoRef(element);
                undoList.add(element.clone());

                if (small) {

                    // Each normal type maps to its small variant. DASH_2 and OVER both map to
                    // DASH_2_2, and UNDER maps to UNDER_2. Types not listed here stay as they are.
                    if (element.getType() == DrawTypes.PUIT_1)
                        element.setType(DrawTypes.PUIT_1_2);
                    else if (element.getType() == DrawTypes.PUIT_2)
                        element.setType(DrawTypes.PUIT_2_2);
                    else if (element.getType() == DrawTypes.PUIT_3)
                        element.setType(DrawTypes.PUIT_3_2);
                    else if (element.getType() == DrawTypes.PUIT_4)
                        element.setType(DrawTypes.PUIT_4_2);
                    else if (element.getType() == DrawTypes.PUIT_5)
                        element.setType(DrawTypes.PUIT_5_2);
                    else if (element.getType() == DrawTypes.PUIT_6)
                        element.setType(DrawTypes.PUIT_6_2);
                    else if (element.getType() == DrawTypes.RESS_1)
                        element.setType(DrawTypes.RESS_1_2);
                    else if (element.getType() == DrawTypes.RESS_2)
                        element.setType(DrawTypes.RESS_2_2);
                    else if (element.getType() == DrawTypes.RESS_3)
                        element.setType(DrawTypes.RESS_3_2);
                    else if (element.getType() == DrawTypes.DASH_1)
                        element.setType(DrawTypes.DASH_1_2);
                    else if (element.getType() == DrawTypes.DASH_2 || element.getType() == DrawTypes.OVER)
                        element.setType(DrawTypes.DASH_2_2);
                    else if (element.getType() == DrawTypes.DASH_3)
                        element.setType(DrawTypes.DASH_3_2);
                    else if (element.getType() == DrawTypes.DASH_4)
                        element.setType(DrawTypes.DASH_4_2);
                    else if (element.getType() == DrawTypes.DASH_5)
                        element.setType(DrawTypes.DASH_5_2);
                    else if (element.getType() == DrawTypes.DASH_6)
                        element.setType(DrawTypes.DASH_6_2);
                    else if (element.getType() == DrawTypes.PUIT_1_E)
                        element.setType(DrawTypes.PUIT_1_2_E);
                    else if (element.getType() == DrawTypes.PUIT_4_E)
                        element.setType(DrawTypes.PUIT_4_2_E);
                    else if (element.getType() == DrawTypes.RESS_1_E)
                        element.setType(DrawTypes.RESS_1_2_E);
                    else if (element.getType() == DrawTypes.DASH_1_E)
                        element.setType(DrawTypes.DASH_1_2_E);
                    else if (element.getType() == DrawTypes.DASH_4_E)
                        element.setType(DrawTypes.DASH_4_2_E);

                    else if (element.getType() == DrawTypes.PUIT_2_E)
                        element.setType(DrawTypes.PUIT_2_2_E);
                    else if (element.getType() == DrawTypes.PUIT_5_E)
                        element.setType(DrawTypes.PUIT_5_2_E);
                    else if (element.getType() == DrawTypes.RESS_2_E)
                        element.setType(DrawTypes.RESS_2_2_E);
                    else if (element.getType() == DrawTypes.DASH_2_E)
                        element.setType(DrawTypes.DASH_2_2_E);
                    else if (element.getType() == DrawTypes.DASH_5_E)
                        element.setType(DrawTypes.DASH_5_2_E);

                    else if (element.getType() == DrawTypes.PUIT_3_E)
                        element.setType(DrawTypes.PUIT_3_2_E);
                    else if (element.getType() == DrawTypes.PUIT_6_E)
                        element.setType(DrawTypes.PUIT_6_2_E);
                    else if (element.getType() == DrawTypes.RESS_3_E)
                        element.setType(DrawTypes.RESS_3_2_E);
                    else if (element.getType() == DrawTypes.DASH_3_E)
                        element.setType(DrawTypes.DASH_3_2_E);
                    else if (element.getType() == DrawTypes.DASH_6_E)
                        element.setType(DrawTypes.DASH_6_2_E);
                    else if (element.getType() == DrawTypes.UNDER_1)
                        element.setType(DrawTypes.UNDER_1_2);
                    else if (element.getType() == DrawTypes.UNDER)
                        element.setType(DrawTypes.UNDER_2);
                    else if (element.getType() == DrawTypes.UNDER_3)
                        element.setType(DrawTypes.UNDER_3_2);
                    else if (element.getType() == DrawTypes.CEILING_1)
                        element.setType(DrawTypes.CEILING_1_2);
                    else if (element.getType() == DrawTypes.CEILING_2)
                        element.setType(DrawTypes.CEILING_2_2);
                    else if (element.getType() == DrawTypes.CEILING_3)
                        element.setType(DrawTypes.CEILING_3_2);
                    else if (element.getType() == DrawTypes.SINTER_1)
                        element.setType(DrawTypes.SINTER_1_2);
                    else if (element.getType() == DrawTypes.SINTER_2)
                        element.setType(DrawTypes.SINTER_2_2);
                    else if (element.getType() == DrawTypes.SINTER_3)
                        element.setType(DrawTypes.SINTER_3_2);
                    else if (element.getType() == DrawTypes.DOT_1)
                        element.setType(DrawTypes.DOT_1_2);
                    else if (element.getType() == DrawTypes.DOT_2)
                        element.setType(DrawTypes.DOT_2_2);
                    else if (element.getType() == DrawTypes.DOT_3)
                        element.setType(DrawTypes.DOT_3_2);
                    else if (element.getType() == DrawTypes.DOT_1_E)
                        element.setType(DrawTypes.DOT_1_2_E);
                    else if (element.getType() == DrawTypes.DOT_2_E)
                        element.setType(DrawTypes.DOT_2_2_E);
                    else if (element.getType() == DrawTypes.DOT_3_E)
                        element.setType(DrawTypes.DOT_3_2_E);

                } else {

                    // This is the reverse of the small mapping. DASH_2_2 always returns to DASH_2,
                    // so a line that was OVER before going small comes back only through undo.
                    // UNDER_2 returns to UNDER.
                    if (element.getType() == DrawTypes.PUIT_1_2)
                        element.setType(DrawTypes.PUIT_1);
                    else if (element.getType() == DrawTypes.PUIT_2_2)
                        element.setType(DrawTypes.PUIT_2);
                    else if (element.getType() == DrawTypes.PUIT_3_2)
                        element.setType(DrawTypes.PUIT_3);
                    else if (element.getType() == DrawTypes.PUIT_4_2)
                        element.setType(DrawTypes.PUIT_4);
                    else if (element.getType() == DrawTypes.PUIT_5_2)
                        element.setType(DrawTypes.PUIT_5);
                    else if (element.getType() == DrawTypes.PUIT_6_2)
                        element.setType(DrawTypes.PUIT_6);
                    else if (element.getType() == DrawTypes.RESS_1_2)
                        element.setType(DrawTypes.RESS_1);
                    else if (element.getType() == DrawTypes.RESS_2_2)
                        element.setType(DrawTypes.RESS_2);
                    else if (element.getType() == DrawTypes.RESS_3_2)
                        element.setType(DrawTypes.RESS_3);
                    else if (element.getType() == DrawTypes.DASH_1_2)
                        element.setType(DrawTypes.DASH_1);
                    else if (element.getType() == DrawTypes.DASH_2_2)
                        element.setType(DrawTypes.DASH_2);
                    else if (element.getType() == DrawTypes.DASH_3_2)
                        element.setType(DrawTypes.DASH_3);
                    else if (element.getType() == DrawTypes.DASH_4_2)
                        element.setType(DrawTypes.DASH_4);
                    else if (element.getType() == DrawTypes.DASH_5_2)
                        element.setType(DrawTypes.DASH_5);
                    else if (element.getType() == DrawTypes.DASH_6_2)
                        element.setType(DrawTypes.DASH_6);
                    else if (element.getType() == DrawTypes.PUIT_1_2_E)
                        element.setType(DrawTypes.PUIT_1_E);
                    else if (element.getType() == DrawTypes.PUIT_4_2_E)
                        element.setType(DrawTypes.PUIT_4_E);
                    else if (element.getType() == DrawTypes.RESS_1_2_E)
                        element.setType(DrawTypes.RESS_1_E);
                    else if (element.getType() == DrawTypes.DASH_1_2_E)
                        element.setType(DrawTypes.DASH_1_E);
                    else if (element.getType() == DrawTypes.DASH_4_2_E)
                        element.setType(DrawTypes.DASH_4_E);

                    else if (element.getType() == DrawTypes.PUIT_2_2_E)
                        element.setType(DrawTypes.PUIT_2_E);
                    else if (element.getType() == DrawTypes.PUIT_5_2_E)
                        element.setType(DrawTypes.PUIT_5_E);
                    else if (element.getType() == DrawTypes.RESS_2_2_E)
                        element.setType(DrawTypes.RESS_2_E);
                    else if (element.getType() == DrawTypes.DASH_2_2_E)
                        element.setType(DrawTypes.DASH_2_E);
                    else if (element.getType() == DrawTypes.DASH_5_2_E)
                        element.setType(DrawTypes.DASH_5_E);

                    else if (element.getType() == DrawTypes.PUIT_3_2_E)
                        element.setType(DrawTypes.PUIT_3_E);
                    else if (element.getType() == DrawTypes.PUIT_6_2_E)
                        element.setType(DrawTypes.PUIT_6_E);
                    else if (element.getType() == DrawTypes.RESS_3_2_E)
                        element.setType(DrawTypes.RESS_3_E);
                    else if (element.getType() == DrawTypes.DASH_3_2_E)
                        element.setType(DrawTypes.DASH_3_E);
                    else if (element.getType() == DrawTypes.DASH_6_2_E)
                        element.setType(DrawTypes.DASH_6_E);
                    else if (element.getType() == DrawTypes.UNDER_1_2)
                        element.setType(DrawTypes.UNDER_1);
                    else if (element.getType() == DrawTypes.UNDER_2)
                        element.setType(DrawTypes.UNDER);
                    else if (element.getType() == DrawTypes.UNDER_3_2)
                        element.setType(DrawTypes.UNDER_3);
                    else if (element.getType() == DrawTypes.CEILING_1_2)
                        element.setType(DrawTypes.CEILING_1);
                    else if (element.getType() == DrawTypes.CEILING_2_2)
                        element.setType(DrawTypes.CEILING_2);
                    else if (element.getType() == DrawTypes.CEILING_3_2)
                        element.setType(DrawTypes.CEILING_3);
                    else if (element.getType() == DrawTypes.SINTER_1_2)
                        element.setType(DrawTypes.SINTER_1);
                    else if (element.getType() == DrawTypes.SINTER_2_2)
                        element.setType(DrawTypes.SINTER_2);
                    else if (element.getType() == DrawTypes.SINTER_3_2)
                        element.setType(DrawTypes.SINTER_3);
                    else if (element.getType() == DrawTypes.DOT_1_2)
                        element.setType(DrawTypes.DOT_1);
                    else if (element.getType() == DrawTypes.DOT_2_2)
                        element.setType(DrawTypes.DOT_2);
                    else if (element.getType() == DrawTypes.DOT_3_2)
                        element.setType(DrawTypes.DOT_3);
                    else if (element.getType() == DrawTypes.DOT_1_2_E)
                        element.setType(DrawTypes.DOT_1_E);
                    else if (element.getType() == DrawTypes.DOT_2_2_E)
                        element.setType(DrawTypes.DOT_2_E);
                    else if (element.getType() == DrawTypes.DOT_3_2_E)
                        element.setType(DrawTypes.DOT_3_E);
                }
            }
        }

        // Clears the redo list on every call, even when no line was selected.
        redoList.clear();
    }

}
