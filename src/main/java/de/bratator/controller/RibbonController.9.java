package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Zeichnung;
import de.bratator.model.Symbol;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ToggleButton;
import javafx.scene.paint.Color;

/**
 * Controller for the drawing ribbon. It maps toggle and combo box state to a DrawTypes value and
 * colors on the Plan2DController, and it keeps the toggles mutually exclusive by hand.
 */
public class RibbonController {

    // Reference to the main application
    private BrataTor mainApp;
    /**
     * mainApp and plan2DController must be set before the first handler call; both are
     * dereferenced on every event path.
     */
    private Plan2DController plan2DController;

    // Reference to model
    private Zeichnung zeichnung;

    // Handling of the tool bar
    @FXML private ColorPicker colorPicker, colorPickerFill;
    /**
     * When selected, no handler in this class changes either color picker or the plan controller's
     * colors.
     */
    @FXML private ToggleButton toggleLock;
    /**
     * Groups: ten line styles (LineCont to Sinter), three widths (Line1 to Line3), three flags
     * (EntryLine, Small, WaterDash), and all other tools, which exclude each other and the line
     * styles.
     */
    @FXML private ToggleButton toggleDrawLineCont, toggleDrawDash, toggleDrawLinePoint, toggleDrawDashPoint,
            toggleDrawPuit, toggleDrawPuitSmall, toggleDrawRessaut, toggleDrawUnder, toggleDrawCeiling, toggleDrawSinter,
            toggleDrawLine1, toggleDrawLine2, toggleDrawLine3, toggleDrawEntryLine, toggleDrawSmall, toggleDrawClose,
            toggleDrawLineIso, toggleDrawCrack, toggleDrawSource, toggleDrawFlow, toggleDrawPonor, toggleDrawWater00,
            toggleDrawWater0, toggleDrawWater1, toggleDrawWater2, toggleDrawWater3, toggleDrawWaterDash,
            toggleDrawFill, toggleDrawLake, toggleDrawSiphon, toggleDrawMinus, toggleDrawPlus, toggleDrawStar,
            toggleDrawPoint, toggleDrawSand, toggleDrawArrow, toggleDrawWind, toggleDrawWindLight, toggleDrawWindStrong,
            toggleDrawTite, toggleDrawMite, toggleDrawNate, toggleDrawHelic, toggleDrawStraw, toggleDrawSurvey,
            toggleDrawProfil, toggleDrawDebris, toggleDrawStone, toggleDrawRock, toggleDrawLine, toggleDrawLineP,
            toggleDrawHeader, toggleDrawGrid, toggleDrawGridProfile, toggleDrawEntry, toggleDrawNorth, toggleDrawScaleH,
            toggleDrawScaleV, toggleDrawBitmap, toggleDrawBitmapFit, toggleDrawStraight, toggleDrawPointer,
            toggleDrawCurve, toggleDrawFrame, toggleDrawCircle, toggleDrawPoly, toggleDrawFrameFill,
            toggleDrawCircleFill, toggleDrawPolyFill, toggleDrawFloodFill, toggleDrawText1, toggleDrawText2,
            toggleDrawText3;

    /**
     * A non-null value marks symbol mode; choosing any line style or tool resets it to null.
     */
    @FXML private ComboBox<Symbol> comboboxSymbol;



    /**
     * Handles every tool, line-style, width and flag toggle, and is also called with a null event
     * to apply the symbol chosen in the combo box. A non-null event must come from one of the
     * ToggleButtons below; any other source fails the ToggleButton cast unless it is one of the
     * three flag toggles. The pressed tool is forced to selected, so clicking an already active
     * tool keeps it active instead of switching it off. The small, entry line and water dash
     * toggles are left as the user set them, because they act as on/off flags.
     */
    @FXML
    private void handleDrawType(ActionEvent event) {
        // Unselects all other types
        if ((event != null && !event.getSource().equals(toggleDrawLine1) && !event.getSource().equals(toggleDrawLine2) &&
                !event.getSource().equals(toggleDrawLine3) && !event.getSource().equals(toggleDrawEntryLine) &&
                !event.getSource().equals(toggleDrawSmall) && !event.getSource().equals(toggleDrawWaterDash)) ||
                comboboxSymbol.getValue() != null) {
            // This list leaves out the line-style, width and flag toggles, which are handled
            // separately. A tool toggle missing from this list stays selected when another tool is
            // chosen. It runs for every tool press, and also for any call while a symbol is
            // chosen, even from a width or flag toggle.
            toggleDrawLineIso.selectedProperty().set(false);
            toggleDrawClose.selectedProperty().set(false);
            toggleDrawCrack.selectedProperty().set(false);
            toggleDrawFill.selectedProperty().set(false);
            toggleDrawSource.selectedProperty().set(false);
            toggleDrawFlow.selectedProperty().set(false);
            toggleDrawPonor.selectedProperty().set(false);
            toggleDrawWater00.selectedProperty().set(false);
            toggleDrawWater0.selectedProperty().set(false);
            toggleDrawWater1.selectedProperty().set(false);
            toggleDrawWater2.selectedProperty().set(false);
            toggleDrawWater3.selectedProperty().set(false);
            toggleDrawLake.selectedProperty().set(false);
            toggleDrawSiphon.selectedProperty().set(false);
            toggleDrawMinus.selectedProperty().set(false);
            toggleDrawPlus.selectedProperty().set(false);
            toggleDrawStar.selectedProperty().set(false);
            toggleDrawPoint.selectedProperty().set(false);
            toggleDrawSand.selectedProperty().set(false);
            toggleDrawArrow.selectedProperty().set(false);
            toggleDrawWind.selectedProperty().set(false);
            toggleDrawWindLight.selectedProperty().set(false);
            toggleDrawWindStrong.selectedProperty().set(false);
            toggleDrawTite.selectedProperty().set(false);
            toggleDrawMite.selectedProperty().set(false);
            toggleDrawNate.selectedProperty().set(false);
            toggleDrawHelic.selectedProperty().set(false);
            toggleDrawStraw.selectedProperty().set(false);
            toggleDrawSurvey.selectedProperty().set(false);
            toggleDrawProfil.selectedProperty().set(false);
            toggleDrawDebris.selectedProperty().set(false);
            toggleDrawStone.selectedProperty().set(false);
            toggleDrawRock.selectedProperty().set(false);
            toggleDrawLine.selectedProperty().set(false);
            toggleDrawLineP.selectedProperty().set(false);
            toggleDrawHeader.selectedProperty().set(false);
            toggleDrawGrid.selectedProperty().set(false);
            toggleDrawGridProfile.selectedProperty().set(false);
            toggleDrawEntry.selectedProperty().set(false);
            toggleDrawNorth.selectedProperty().set(false);
            toggleDrawScaleH.selectedProperty().set(false);
            toggleDrawScaleV.selectedProperty().set(false);
            toggleDrawStraight.selectedProperty().set(false);
            toggleDrawPointer.selectedProperty().set(false);
            toggleDrawCurve.selectedProperty().set(false);
            toggleDrawFrame.selectedProperty().set(false);
            toggleDrawBitmap.selectedProperty().set(false);
            toggleDrawBitmapFit.selectedProperty().set(false);
            toggleDrawCircle.selectedProperty().set(false);
            toggleDrawPoly.selectedProperty().set(false);
            toggleDrawFrameFill.selectedProperty().set(false);
            toggleDrawCircleFill.selectedProperty().set(false);
            toggleDrawPolyFill.selectedProperty().set(false);
            toggleDrawFloodFill.selectedProperty().set(false);
            toggleDrawText1.selectedProperty().set(false);
            toggleDrawText2.selectedProperty().set(false);
            toggleDrawText3.selectedProperty().set(false);
        }

        // No event -> applies the symbol selected in the combo box
        if (event == null) {
            // With a null event and an empty combo box, nothing is changed at all.
            if (comboboxSymbol.getValue() != null) {
                plan2DController.setType(DrawTypes.SYMBOL);
                plan2DController.setSymbol(comboboxSymbol.getValue());
                // Sets the colors of the selected symbol
                if (!toggleLock.selectedProperty().get()) {
                    // The symbol's own colors replace the current ones only when toggleLock is
                    // off, the same rule the tool path applies at the end.
                    Color color = comboboxSymbol.getValue().getColor();
                    colorPicker.setValue(color);
                    plan2DController.setColor(color);
                    Color colorFill = comboboxSymbol.getValue().getFillColor();
                    if (!comboboxSymbol.getValue().isFill()) {
                        // A symbol that is not filled always gets a transparent fill, whatever
                        // fill color it stores.
                        colorFill = Color.TRANSPARENT;
                    }
                    colorPickerFill.setValue(colorFill);
                    plan2DController.setColorFill(colorFill);
                }
                // handleDrawElement is skipped only when a drawing exists and it has an element
                // selected.
                if (zeichnung == null || (zeichnung != null && !zeichnung.isElementSelected())) {
                    handleDrawElement();
                }
                // Unselects the line style toggles
                toggleDrawLineCont.selectedProperty().set(false);
                toggleDrawDash.selectedProperty().set(false);
                toggleDrawLinePoint.selectedProperty().set(false);
                toggleDrawDashPoint.selectedProperty().set(false);
                toggleDrawPuit.selectedProperty().set(false);
                toggleDrawPuitSmall.selectedProperty().set(false);
                toggleDrawRessaut.selectedProperty().set(false);
                toggleDrawUnder.selectedProperty().set(false);
                toggleDrawCeiling.selectedProperty().set(false);
                toggleDrawSinter.selectedProperty().set(false);
            }
            // The symbol path ends here, so the small, entry and line-type calls and the default
            // tool colors below never run for a symbol. The symbol branch clears the line-style
            // toggles itself, because the first block never touches them.
            return;
        }

        // Selects the pressed button unless it is the small, entry line or water dash toggle
        if (!event.getSource().equals(toggleDrawSmall) && !event.getSource().equals(toggleDrawEntryLine) &&
                !event.getSource().equals(toggleDrawWaterDash)) {
            ((ToggleButton)event.getSource()).selectedProperty().set(true);
        }

        // Sets the resp. color
        Color color = mainApp.getDataModel().getFarben().getSymbolFarbe(0L);
        // Tools that do not set a fill push a transparent fill, replacing any fill the user had
        // picked while unlocked.
        Color colorFill = Color.TRANSPARENT;

        // Decides whether the colors are pushed at the end. Width and flag toggles clear it, and
        // any branch that resolves a line style or water level sets it again. So pressing small,
        // entry line or water dash with no style or water level active never changes a type or a
        // color.
        boolean setType = true;

        // Line1, Line2 and Line3 act as one radio group kept by hand: exactly the pressed width
        // stays selected. The pressed width was already forced on above, so clicking the active
        // width does not leave the group empty. Width and flag toggles neither clear the symbol
        // combo box nor the line-style toggles, so they only refine the current style.
        if (event.getSource().equals(toggleDrawLine1)) {
            toggleDrawLine1.selectedProperty().set(true);
            toggleDrawLine2.selectedProperty().set(false);
            toggleDrawLine3.selectedProperty().set(false);
            setType = false;
        } else if (event.getSource().equals(toggleDrawLine2)) {
            toggleDrawLine1.selectedProperty().set(false);
            toggleDrawLine2.selectedProperty().set(true);
            toggleDrawLine3.selectedProperty().set(false);
            setType = false;
        } else if (event.getSource().equals(toggleDrawLine3)) {
            toggleDrawLine1.selectedProperty().set(false);
            toggleDrawLine2.selectedProperty().set(false);
            toggleDrawLine3.selectedProperty().set(true);
            setType = false;
        } else if (event.getSource().equals(toggleDrawEntryLine)) {
            // Unlike the widths, the entry line, small and water dash flags do not clear each
            // other; any mix of them may be active at once.
            setType = false;
        } else if (event.getSource().equals(toggleDrawSmall)) {
            setType = false;
        } else if (event.getSource().equals(toggleDrawWaterDash)) {
            setType = false;
        } else {
            // Unselects all line style toggles except the pressed one
            toggleDrawLineCont.selectedProperty().set(false);
            toggleDrawDash.selectedProperty().set(false);
            toggleDrawLinePoint.selectedProperty().set(false);
            toggleDrawDashPoint.selectedProperty().set(false);
            toggleDrawPuit.selectedProperty().set(false);
            toggleDrawPuitSmall.selectedProperty().set(false);
            toggleDrawRessaut.selectedProperty().set(false);
            toggleDrawUnder.selectedProperty().set(false);
            toggleDrawCeiling.selectedProperty().set(false);
            toggleDrawSinter.selectedProperty().set(false);
            // The clear just above also unset the pressed style, so it has to be selected again
            // here; removing this chain would leave no line style selected.
            if (event.getSource().equals(toggleDrawLineCont)) {
                toggleDrawLineCont.selectedProperty().set(true);
            } else if (event.getSource().equals(toggleDrawDash)) {
                toggleDrawDash.selectedProperty().set(true);
            } else if (event.getSource().equals(toggleDrawLinePoint)) {
                toggleDrawLinePoint.selectedProperty().set(true);
            } else if (event.getSource().equals(toggleDrawDashPoint)) {
                toggleDrawDashPoint.selectedProperty().set(true);
            } else if (event.getSource().equals(toggleDrawPuit)) {
                toggleDrawPuit.selectedProperty().set(true);
            } else if (event.getSource().equals(toggleDrawPuitSmall)) {
                toggleDrawPuitSmall.selectedProperty().set(true);
            } else if (event.getSource().equals(toggleDrawRessaut)) {
                toggleDrawRessaut.selectedProperty().set(true);
            } else if (event.getSource().equals(toggleDrawUnder)) {
                toggleDrawUnder.selectedProperty().set(true);
            } else if (event.getSource().equals(toggleDrawCeiling)) {
                toggleDrawCeiling.selectedProperty().set(true);
            } else if (event.getSource().equals(toggleDrawSinter)) {
                toggleDrawSinter.selectedProperty().set(true);
            }

            // Unselects all symbols
            comboboxSymbol.setValue(null);
            // The symbol is dropped from the plan as well as from the combo box. With the combo
            // box value now null, a later call with a null event returns without doing anything.
            plan2DController.setSymbol(null);
        }

        // Checks the line types

        // Continuous line
        if (toggleDrawLineCont.isSelected()){
            // The continuous line has no small variant, so only width and entry line are read
            // here. If no width is selected, the type is left unchanged, but setType is still set
            // to true below.
            if (toggleDrawLine1.isSelected()) {
                if (!toggleDrawEntryLine.isSelected()) {
                    plan2DController.setType(DrawTypes.LINE_1);
                } else {
                    plan2DController.setType(DrawTypes.LINE_1_E);
                }
            } else if (toggleDrawLine2.isSelected()) {
                if (!toggleDrawEntryLine.isSelected()) {
                    plan2DController.setType(DrawTypes.LINE_2);
                } else {
                    plan2DController.setType(DrawTypes.LINE_2_E);
                }
            } else if (toggleDrawLine3.isSelected()) {
                if (!toggleDrawEntryLine.isSelected()) {
                    plan2DController.setType(DrawTypes.LINE_3);
                } else {
                    plan2DController.setType(DrawTypes.LINE_3_E);
                }
            }
            // This is set to true even when a width or flag toggle fired the event. Switching
            // width while a line style is active therefore also resets the stroke to color index 0
            // and the fill to transparent, unless toggleLock is on.
            setType = true;

            // Dashed Line
        } else if (toggleDrawDash.isSelected()) {
            // The type is built from width, then small, then entry line. For example, dash with
            // width 2, small and entry line selected gives DASH_2_2_E; width 3 without either flag
            // gives DASH_3.
            if (toggleDrawLine1.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DASH_1);
                    } else {
                        plan2DController.setType(DrawTypes.DASH_1_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DASH_1_2);
                    } else {
                        plan2DController.setType(DrawTypes.DASH_1_2_E);
                    }
                }
            } else if (toggleDrawLine2.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DASH_2);
                    } else {
                        plan2DController.setType(DrawTypes.DASH_2_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DASH_2_2);
                    } else {
                        plan2DController.setType(DrawTypes.DASH_2_2_E);
                    }
                }
            } else if (toggleDrawLine3.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DASH_3);
                    } else {
                        plan2DController.setType(DrawTypes.DASH_3_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DASH_3_2);
                    } else {
                        plan2DController.setType(DrawTypes.DASH_3_2_E);
                    }
                }
            }
            setType = true;

            // Dash dotted Line
        } else if (toggleDrawDashPoint.isSelected()) {
            if (toggleDrawLine1.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DASH_4);
                    } else {
                        plan2DController.setType(DrawTypes.DASH_4_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DASH_4_2);
                    } else {
                        plan2DController.setType(DrawTypes.DASH_4_2_E);
                    }
                }
            } else if (toggleDrawLine2.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DASH_5);
                    } else {
                        plan2DController.setType(DrawTypes.DASH_5_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DASH_5_2);
                    } else {
                        plan2DController.setType(DrawTypes.DASH_5_2_E);
                    }
                }
            } else if (toggleDrawLine3.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DASH_6);
                    } else {
                        plan2DController.setType(DrawTypes.DASH_6_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DASH_6_2);
                    } else {
                        plan2DController.setType(DrawTypes.DASH_6_2_E);
                    }
                }
            }
            setType = true;

            // Dotted Line
        } else if (toggleDrawLinePoint.isSelected()) {
            if (toggleDrawLine1.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DOT_1);
                    } else {
                        plan2DController.setType(DrawTypes.DOT_1_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DOT_1_2);
                    } else {
                        plan2DController.setType(DrawTypes.DOT_1_2_E);
                    }
                }
            } else if (toggleDrawLine2.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DOT_2);
                    } else {
                        plan2DController.setType(DrawTypes.DOT_2_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DOT_2_2);
                    } else {
                        plan2DController.setType(DrawTypes.DOT_2_2_E);
                    }
                }
            } else if (toggleDrawLine3.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DOT_3);
                    } else {
                        plan2DController.setType(DrawTypes.DOT_3_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.DOT_3_2);
                    } else {
                        plan2DController.setType(DrawTypes.DOT_3_2_E);
                    }
                }
            }
            setType = true;

            // Large pit
        } else if (toggleDrawPuit.isSelected()) {
            if (toggleDrawLine1.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.PUIT_1);
                    } else {
                        plan2DController.setType(DrawTypes.PUIT_1_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.PUIT_1_2);
                    } else {
                        plan2DController.setType(DrawTypes.PUIT_1_2_E);
                    }
                }
            } else if (toggleDrawLine2.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.PUIT_2);
                    } else {
                        plan2DController.setType(DrawTypes.PUIT_2_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.PUIT_2_2);
                    } else {
                        plan2DController.setType(DrawTypes.PUIT_2_2_E);
                    }
                }
            } else if (toggleDrawLine3.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.PUIT_3);
                    } else {
                        plan2DController.setType(DrawTypes.PUIT_3_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.PUIT_3_2);
                    } else {
                        plan2DController.setType(DrawTypes.PUIT_3_2_E);
                    }
                }
            }
            setType = true;

            // Small pit
        } else if (toggleDrawPuitSmall.isSelected()) {
            if (toggleDrawLine1.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.PUIT_4);
                    } else {
                        plan2DController.setType(DrawTypes.PUIT_4_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.PUIT_4_2);
                    } else {
                        plan2DController.setType(DrawTypes.PUIT_4_2_E);
                    }
                }
            } else if (toggleDrawLine2.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.PUIT_5);
                    } else {
                        plan2DController.setType(DrawTypes.PUIT_5_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.PUIT_5_2);
                    } else {
                        plan2DController.setType(DrawTypes.PUIT_5_2_E);
                    }
                }
            } else if (toggleDrawLine3.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.PUIT_6);
                    } else {
                        plan2DController.setType(DrawTypes.PUIT_6_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.PUIT_6_2);
                    } else {
                        plan2DController.setType(DrawTypes.PUIT_6_2_E);
                    }
                }
            }
            setType = true;

            // Ledge
        } else if (toggleDrawRessaut.isSelected()) {
            if (toggleDrawLine1.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.RESS_1);
                    } else {
                        plan2DController.setType(DrawTypes.RESS_1_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.RESS_1_2);
                    } else {
                        plan2DController.setType(DrawTypes.RESS_1_2_E);
                    }
                }
            } else if (toggleDrawLine2.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.RESS_2);
                    } else {
                        plan2DController.setType(DrawTypes.RESS_2_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.RESS_2_2);
                    } else {
                        plan2DController.setType(DrawTypes.RESS_2_2_E);
                    }
                }
            } else if (toggleDrawLine3.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.RESS_3);
                    } else {
                        plan2DController.setType(DrawTypes.RESS_3_E);
                    }
                } else {
                    if (!toggleDrawEntryLine.isSelected()) {
                        plan2DController.setType(DrawTypes.RESS_3_2);
                    } else {
                        plan2DController.setType(DrawTypes.RESS_3_2_E);
                    }
                }
            }
            setType = true;

            // Undercut
        } else if (toggleDrawUnder.isSelected()) {
            // Undercut, ceiling and sinter ignore the entry line flag; only width and small are
            // read.
            if (toggleDrawLine1.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    plan2DController.setType(DrawTypes.UNDER_1);
                } else {
                    plan2DController.setType(DrawTypes.UNDER_1_2);
                }
            } else if (toggleDrawLine2.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    // For width 2 the plain undercut type is UNDER and the small one is UNDER_2,
                    // so the constants here do not follow the NAME_width_small pattern of the
                    // other families.
                    plan2DController.setType(DrawTypes.UNDER);
                } else {
                    plan2DController.setType(DrawTypes.UNDER_2);
                }
            } else if (toggleDrawLine3.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    plan2DController.setType(DrawTypes.UNDER_3);
                } else {
                    plan2DController.setType(DrawTypes.UNDER_3_2);
                }
            }
            setType = true;

            // Ceiling
        } else if (toggleDrawCeiling.isSelected()) {
            if (toggleDrawLine1.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    plan2DController.setType(DrawTypes.CEILING_1);
                } else {
                    plan2DController.setType(DrawTypes.CEILING_1_2);
                }
            } else if (toggleDrawLine2.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    plan2DController.setType(DrawTypes.CEILING_2);
                } else {
                    plan2DController.setType(DrawTypes.CEILING_2_2);
                }
            } else if (toggleDrawLine3.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    plan2DController.setType(DrawTypes.CEILING_3);
                } else {
                    plan2DController.setType(DrawTypes.CEILING_3_2);
                }
            }
            setType = true;

            // Sinter
        } else if (toggleDrawSinter.isSelected()) {
            if (toggleDrawLine1.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    plan2DController.setType(DrawTypes.SINTER_1);
                } else {
                    plan2DController.setType(DrawTypes.SINTER_1_2);
                }
            } else if (toggleDrawLine2.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    plan2DController.setType(DrawTypes.SINTER_2);
                } else {
                    plan2DController.setType(DrawTypes.SINTER_2_2);
                }
            } else if (toggleDrawLine3.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    plan2DController.setType(DrawTypes.SINTER_3);
                } else {
                    plan2DController.setType(DrawTypes.SINTER_3_2);
                }
            }
            setType = true;

            // Water levels
        } else if (toggleDrawWater00.isSelected()) {
            // Water levels are checked by selection state, not by event source. When water dash is
            // pressed, the first block is skipped and the active water level stays selected, so
            // the type switches to its _D variant in place.
            if (!toggleDrawWaterDash.isSelected()) {
                plan2DController.setType(DrawTypes.WATER_00);
            } else {
                plan2DController.setType(DrawTypes.WATER_00_D);
            }
            // All water-level types, and source, flow, ponor, fill, lake and siphon below, use
            // stroke color index 1.
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
            setType = true;
        } else if (toggleDrawWater0.isSelected()) {
            if (!toggleDrawWaterDash.isSelected()) {
                plan2DController.setType(DrawTypes.WATER_0);
            } else {
                plan2DController.setType(DrawTypes.WATER_0_D);
            }
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
            setType = true;
        } else if (toggleDrawWater1.isSelected()) {
            if (!toggleDrawWaterDash.isSelected()) {
                plan2DController.setType(DrawTypes.WATER_1);
            } else {
                plan2DController.setType(DrawTypes.WATER_1_D);
            }
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
            setType = true;
        } else if (toggleDrawWater2.isSelected()) {
            if (!toggleDrawWaterDash.isSelected()) {
                plan2DController.setType(DrawTypes.WATER_2);
            } else {
                plan2DController.setType(DrawTypes.WATER_2_D);
            }
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
            setType = true;
        } else if (toggleDrawWater3.isSelected()) {
            if (!toggleDrawWaterDash.isSelected()) {
                plan2DController.setType(DrawTypes.WATER_3);
            } else {
                plan2DController.setType(DrawTypes.WATER_3_D);
            }
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
            setType = true;

            // Other drawing types
        } else if (event.getSource().equals(toggleDrawClose)) {
            // Tools that do not assign a color keep stroke index 0 and a transparent fill. They
            // also keep setType as true, so their colors are still pushed when unlocked.
            plan2DController.setType(DrawTypes.CLOSE);

        } else if (event.getSource().equals(toggleDrawLineIso)) {
            plan2DController.setType(DrawTypes.LINE_ISO);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(4L);

        } else if (event.getSource().equals(toggleDrawArrow)) {
            plan2DController.setType(DrawTypes.ARROW);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(4L);

        } else if (event.getSource().equals(toggleDrawCrack)) {
            plan2DController.setType(DrawTypes.CRACK);

        } else if (event.getSource().equals(toggleDrawSand)) {
            plan2DController.setType(DrawTypes.SAND);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);

        } else if (event.getSource().equals(toggleDrawMinus)) {
            plan2DController.setType(DrawTypes.MINUS);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(6L);

        } else if (event.getSource().equals(toggleDrawPlus)) {
            plan2DController.setType(DrawTypes.PLUS);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(5L);

        } else if (event.getSource().equals(toggleDrawStar)) {
            plan2DController.setType(DrawTypes.STAR);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);

        } else if (event.getSource().equals(toggleDrawWind)) {
            plan2DController.setType(DrawTypes.WIND);

        } else if (event.getSource().equals(toggleDrawWindLight)) {
            plan2DController.setType(DrawTypes.WIND_L);

        } else if (event.getSource().equals(toggleDrawWindStrong)) {
            plan2DController.setType(DrawTypes.WIND_S);

        } else if (event.getSource().equals(toggleDrawTite)) {
            plan2DController.setType(DrawTypes.TITE);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);

        } else if (event.getSource().equals(toggleDrawMite)) {
            plan2DController.setType(DrawTypes.MITE);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);

        } else if (event.getSource().equals(toggleDrawNate)) {
            plan2DController.setType(DrawTypes.NATE);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);

        } else if (event.getSource().equals(toggleDrawHelic)) {
            plan2DController.setType(DrawTypes.HELIC);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);

        } else if (event.getSource().equals(toggleDrawStraw)) {
            plan2DController.setType(DrawTypes.STRAW);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);

        } else if (event.getSource().equals(toggleDrawPoint)) {
            plan2DController.setType(DrawTypes.POINT);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(2L);

        } else if (event.getSource().equals(toggleDrawSurvey)) {
            plan2DController.setType(DrawTypes.SURVEY);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(2L);

        } else if (event.getSource().equals(toggleDrawProfil)) {
            plan2DController.setType(DrawTypes.PROFIL);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(2L);

        } else if (event.getSource().equals(toggleDrawSource)) {
            plan2DController.setType(DrawTypes.SOURCE);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);

        } else if (event.getSource().equals(toggleDrawFlow)) {
            plan2DController.setType(DrawTypes.FLOW);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
        } else if (event.getSource().equals(toggleDrawPonor)) {
            plan2DController.setType(DrawTypes.PONOR);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);

        } else if (event.getSource().equals(toggleDrawFill)) {
            plan2DController.setType(DrawTypes.FILL);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);

        } else if (event.getSource().equals(toggleDrawLake)) {
            plan2DController.setType(DrawTypes.LAKE);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);

        } else if (event.getSource().equals(toggleDrawSiphon)) {
            plan2DController.setType(DrawTypes.SIPHON);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);

        } else if (event.getSource().equals(toggleDrawDebris)) {
            // Debris, stone, rock, line and LINE_P share stroke index 3 with fill index 9.
            plan2DController.setType(DrawTypes.DEBRIS);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
            colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(9L);

        } else if (event.getSource().equals(toggleDrawStone)) {
            plan2DController.setType(DrawTypes.STONE);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
            colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(9L);

        } else if (event.getSource().equals(toggleDrawRock)) {
            plan2DController.setType(DrawTypes.ROCK);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
            colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(9L);

        } else if (event.getSource().equals(toggleDrawLine)) {
            plan2DController.setType(DrawTypes.LINE);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
            colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(9L);

        } else if (event.getSource().equals(toggleDrawLineP)) {
            plan2DController.setType(DrawTypes.LINE_P);
            color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
            colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(9L);

        } else if (event.getSource().equals(toggleDrawHeader)) {
            plan2DController.setType(DrawTypes.HEADER);

        } else if (event.getSource().equals(toggleDrawGrid)) {
            plan2DController.setType(DrawTypes.GRID);

        } else if (event.getSource().equals(toggleDrawGridProfile)) {
            plan2DController.setType(DrawTypes.GRID_P);

        } else if (event.getSource().equals(toggleDrawEntry)) {
            plan2DController.setType(DrawTypes.ENTRY);

        } else if (event.getSource().equals(toggleDrawNorth)) {
            plan2DController.setType(DrawTypes.NORTH);

        } else if (event.getSource().equals(toggleDrawScaleH)) {
            plan2DController.setType(DrawTypes.SCALE_H);

        } else if (event.getSource().equals(toggleDrawScaleV)) {
            plan2DController.setType(DrawTypes.SCALE_V);

        } else if (event.getSource().equals(toggleDrawStraight)) {
            plan2DController.setType(DrawTypes.STRAIGHT);

        } else if (event.getSource().equals(toggleDrawPointer)) {
            plan2DController.setType(DrawTypes.POINTER);

        } else if (event.getSource().equals(toggleDrawCurve)) {
            plan2DController.setType(DrawTypes.CURVE);

        } else if (event.getSource().equals(toggleDrawFrame)) {
            plan2DController.setType(DrawTypes.FRAME);

        } else if (event.getSource().equals(toggleDrawBitmap)) {
            plan2DController.setType(DrawTypes.BITMAP);

        } else if (event.getSource().equals(toggleDrawBitmapFit)) {
            plan2DController.setType(DrawTypes.BITMAP_FIT);

        } else if (event.getSource().equals(toggleDrawCircle)) {
            plan2DController.setType(DrawTypes.CIRCLE);

        } else if (event.getSource().equals(toggleDrawPoly)) {
            plan2DController.setType(DrawTypes.POLY);

        } else if (event.getSource().equals(toggleDrawFrameFill)) {
            // The filled shapes and flood fill set only the fill, to index 8, and keep stroke
            // index 0.
            plan2DController.setType(DrawTypes.FRAME_FILL);
            colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(8L);

        } else if (event.getSource().equals(toggleDrawCircleFill)) {
            plan2DController.setType(DrawTypes.CIRCLE_FILL);
            colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(8L);

        } else if (event.getSource().equals(toggleDrawPolyFill)) {
            plan2DController.setType(DrawTypes.POLY_FILL);
            colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(8L);

        } else if (event.getSource().equals(toggleDrawFloodFill)) {
            plan2DController.setType(DrawTypes.FLOOD);
            colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(8L);

        } else if (event.getSource().equals(toggleDrawText1)) {
            plan2DController.setType(DrawTypes.TEXT_A);

        } else if (event.getSource().equals(toggleDrawText2)) {
            plan2DController.setType(DrawTypes.TEXT_T);

        } else if (event.getSource().equals(toggleDrawText3)) {
            plan2DController.setType(DrawTypes.TEXT_C);

        }

        // Checks Small line flag and entry line flag
        if (event.getSource().equals(toggleDrawSmall)) {
            // The flag is passed with its state after the click, so pressing the toggle again
            // sends false.
            plan2DController.setSmallLineType(toggleDrawSmall.isSelected());
        } else if (event.getSource().equals(toggleDrawEntryLine)) {
            plan2DController.setEntryLineType(toggleDrawEntryLine.isSelected());
        } else {
            // Every button other than the two flags reaches this call, including Line1 to Line3,
            // water dash and all tools.
            plan2DController.setLineType();
        }

        // Colors go to both the pickers and the plan controller only when a type was resolved and
        // toggleLock is off. When locked, the user's own colors survive any tool change.
        if (setType) {
            if (!toggleLock.selectedProperty().get()) {
                colorPicker.setValue(color);
                plan2DController.setColor(color);
                colorPickerFill.setValue(colorFill);
                plan2DController.setColorFill(colorFill);
            }
        }
    }
}
