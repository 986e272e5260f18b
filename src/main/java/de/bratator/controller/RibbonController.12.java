package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.draw.FrameWidth;
import de.bratator.draw.RockScale;
import de.bratator.draw.TextScale;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.FillColumns;
import de.bratator.enums.Maudfstab;
import de.bratator.enums.Regel;
import de.bratator.model.Ansicht;
import de.bratator.model.ColorTemplate;
import de.bratator.model.Symbol;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * Ribbon tabs and their controls. Listeners on the controls write into the data model, the current
 * drawing and the plan view; most of them do nothing while ansichtLaden is true or while no
 * Ansicht is set.
 */
public class RibbonController {

	@FXML
	private TabPane tabPane;	
	@FXML
	private Tab tabDatei;	
	@FXML
	private Tab tabHöhlen;
	@FXML
	private Tab tabDaten;
	@FXML
	private Tab tabGrafik;
	@FXML
	private Tab tabLayout;
	@FXML
	private Tab tabPlan;
	@FXML
	private Tab tabZeichnung;
	@FXML
	private Tab tabElemente;
	@FXML
	private Button buttonFind;
	@FXML
	private Button buttonReplace;
	@FXML
	private ComboBox<FillColumns> comboboxFill;
	@FXML
	private Button buttonFill;
	@FXML
	private ToggleButton toggleRowAlle;	
	@FXML
	private ToggleButton toggleColAlle;
	@FXML
	private ToggleButton toggleHöheEingang;
	@FXML	
	private ToggleButton toggleNordGeographisch;
	@FXML
	private ToggleButton toggleViewParallel;
	@FXML
	private ToggleButton toggleMarkerKeine;
	@FXML
	private ToggleButton toggleTextHöhle;	
	@FXML
	private ToggleButton toggleColorDefault;
	@FXML
	private ToggleButton toggleBackgroundWeiss;
	@FXML
	private ToggleButton toggleFrame;
	@FXML
	private ToggleButton toggleFrameGrid;
	@FXML
	private ToggleButton toggleNordpfeil;
	@FXML
	private ComboBox<Regel> comboboxRibbonRegel;
	@FXML
	private TextField fieldRibbonAuswahl;
	@FXML
	private ToggleButton toggleOrientationPort;
	@FXML
	private ToggleButton toggleDrawElement;	
	@FXML
	private ToggleButton toggleDrawFront;
	@FXML
	private ComboBox<ColorTemplate> comboboxColorTemplate;
	@FXML
	private TextField fieldColorTemplate;	
	@FXML
	private HBox hboxColorTemplate;
	@FXML
	private ColorPicker colorPicker;
	@FXML
	private ColorPicker colorPickerFill;
	@FXML
	private ComboBox<Maudfstab> comboboxDrawMaßstab;
	@FXML
	private ComboBox<Regel> comboboxRegel;
	@FXML
	private TextField fieldAuswahl;
	@FXML
	private ToggleButton toggleDrawMesslinien;	
	@FXML
	private ToggleButton toggleDrawLineCont;
	@FXML
	private ToggleButton toggleDrawLine2;	
	@FXML
	private ToggleButton toggleDrawStyleNormal;
	@FXML
	private ToggleButton toggleDrawAlignCenter;
	@FXML
	private ComboBox<Symbol> comboboxSymbol;
	@FXML
	private ComboBox<RockScale> comboboxRockScale;
	@FXML
	private ComboBox<FrameWidth> comboboxFrameWidth;
	@FXML
	private ComboBox<TextScale> comboboxTextScale;
	

	private BrataTor mainApp;
	private BrataTorController bratatorController;
	private Plan2DController plan2DController;
	private CaveListController cavelistController;
	private CaveDataController cavedataController;
	private ElementController elementController;
	private DrawingController drawingController;
	
	private Ansicht ansicht = null;

	
	/**
	 * While true, the value and focus listeners below skip their work, so values set on the
	 * controls don't mark the model unsaved or trigger a redraw.
	 */
	private boolean ansichtLaden = false;
	
	
	/**
	 * Stays null until the elements tab creates the first drawing. While it is null, the rule and
	 * selection fields act on the ribbon instead.
	 */
	private Zeichnung zeichnung;
		
		
	/**
	 * Sets the default toggle states and colours, attaches every listener, and loads an empty
	 * Ansicht last.
	 */
	@FXML
	private void initialize() {
		

		toggleViewParallel.selectedProperty().set(false);
		toggleRowAlle.selectedProperty().set(true);
		toggleColAlle.selectedProperty().set(true);
		toggleNordGeographisch.selectedProperty().set(true);
		toggleHöheEingang.selectedProperty().set(true);		
		toggleMarkerKeine.selectedProperty().set(true);
		toggleColorDefault.selectedProperty().set(true);
		toggleTextHöhle.selectedProperty().set(true);
		toggleBackgroundWeiss.selectedProperty().set(true);		
		toggleDrawFront.selectedProperty().set(true);
		toggleFrame.selectedProperty().set(true);
		toggleFrameGrid.selectedProperty().set(true);
		toggleNordpfeil.selectedProperty().set(true);
		toggleOrientationPort.selectedProperty().set(true);
		toggleDrawElement.selectedProperty().set(true);		
		toggleDrawLineCont.selectedProperty().set(true);
		toggleDrawLine2.selectedProperty().set(true);	
		toggleDrawStyleNormal.selectedProperty().set(true);
		toggleDrawAlignCenter.selectedProperty().set(true);
		colorPicker.setValue(Color.BLACK);
		colorPickerFill.setValue(Color.TRANSPARENT);

		
		// Tab switching controls which side panels are visible and which draw mode the plan view
		// is in.
		tabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
	                @Override
	                public void changed(ObservableValue<? extends Tab> ov, Tab oldValue, Tab newValue) {
	                	// The status line is cleared only when leaving the elements tab, not on
	                	// other tab changes.
	                	if (oldValue==tabElemente && newValue!=tabElemente) bratatorController.setStatus("");
	                	if (newValue!=tabElemente) {
		                	// Leaving the elements tab always drops back to view mode with the
		                	// default cursor, so no drawing tool stays active on other tabs.
		                	plan2DController.switchModus(DrawModus.VIEW);
		                	plan2DController.setCursor(Cursor.DEFAULT);
	                	}
	                	// Reset on every switch; the plan tab below is the only place that turns
	                	// it back on.
	                	mainApp.getDataModel().getRibbon().setLayoutTeilblätter(false);
	                	if (newValue==tabDatei) {
	                		if (cavelistController.getSelectedCaves().size()>=1) cavedataController.setVisible(true);
	    	            	else cavedataController.setVisible(false);
	                		drawingController.setVisible(false);
	                		elementController.setVisible(false);
	                	}
	                	else if (newValue==tabHöhlen) {
	                		if (cavelistController.getSelectedCaves().size()>=1) cavedataController.setVisible(true);
	    	            	else cavedataController.setVisible(false);
	                		drawingController.setVisible(false);
	                		elementController.setVisible(false);
	                	}
	                	else if (newValue==tabDaten) viewDaten();
						else if (newValue==tabGrafik) {
							mainApp.getDataModel().getRibbon().setLayoutZeichnung(false);
							viewGrafik();
						}
						else if (newValue==tabZeichnung) {			
							mainApp.getDataModel().getRibbon().setLayoutZeichnung(true);
							viewZeichnung();
						}
						else if (newValue==tabElemente) {
							// Both lists are refreshed before the view is loaded and the first
							// drawing is created.
							handleSymbole_Showing();
				        	handleColorTemplates_Showing();
				        	// The view is loaded only once, for the first drawing. It uses the
				        	// model's display type, or GRUNDRISS when the model has no Ansicht.
				        	if (cavelistController.getSelectedCaves().size()>=1 && zeichnung==null) {
		                		if (mainApp.getDataModel().getAnsicht()!=null) loadView(mainApp.getDataModel().getAnsicht().getDisplayType());
		                		else loadView(DisplayTypes.GRUNDRISS);
		                	}
							mainApp.getDataModel().getRibbon().setLayoutZeichnung(true);
							viewElemente();
							// viewElemente runs a second time after the drawing exists, so the tab
							// reflects the new drawing.
							if (cavelistController.getSelectedCaves().size()>=1 && zeichnung==null) {
								zeichnung = drawingController.addFirstDrawing();
								viewElemente();
							}
						}
						else if (newValue==tabLayout) viewLayout();		
						else if (newValue==tabPlan) {
							mainApp.getDataModel().getRibbon().setLayoutTeilblätter(true);
							viewPlan();
						}
	                }
	        });
				
		comboboxFill.getItems().addAll(FXCollections.observableArrayList(FillColumns.values()));
		// Shows up to 16 entries before the list scrolls.
		comboboxFill.setVisibleRowCount(16);		
		
		comboboxRibbonRegel.getItems().addAll(FXCollections.observableArrayList(Regel.values()));
		comboboxRibbonRegel.setValue(Regel.KEINE);
		// Changing the ribbon rule always stores it and marks the model unsaved. Caves are
		// recalculated and redrawn only when a selection is set, because the rule is applied
		// together with that selection.
		comboboxRibbonRegel.valueProperty().addListener(new ChangeListener<Regel>() {
            @Override  
            public void changed(ObservableValue<? extends Regel> observable, Regel oldValue, Regel newValue) {
                if (!ansichtLaden) {
	                mainApp.getDataModel().setSaved(false);	            	
	            	mainApp.getDataModel().getRibbon().setRegel(comboboxRibbonRegel.getValue());	            	
	            	if (!mainApp.getDataModel().getRibbon().getAuswahl().isEmpty()) {
	                	mainApp.getDataModel().setFilteredDrawData(cavelistController.getSelectedCaves());	                		            	
	                	mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
	                	cavelistController.drawCaves();
	                	handlePlan_Übersicht();
	            	}
                }
            }  
		});

		comboboxRegel.getItems().addAll(FXCollections.observableArrayList(Regel.values()));
		comboboxRegel.setValue(Regel.KEINE);
		// With a drawing, the rule belongs to that drawing. The measuring lines are switched on so
		// the filtered result is visible.
		comboboxRegel.valueProperty().addListener(new ChangeListener<Regel>() {
            @Override  
            public void changed(ObservableValue<? extends Regel> observable, Regel oldValue, Regel newValue) {
                if (!ansichtLaden) {
                	if (zeichnung!=null) {
    	                mainApp.getDataModel().setSaved(false);	            	
    	            	zeichnung.setRegel(comboboxRegel.getValue());
	                	// An empty drawing selection stores the rule without redrawing.
	                	if (!zeichnung.getAuswahl().isEmpty()) {
	                		mainApp.getDataModel().setFilteredDrawData(cavelistController.getSelectedCaves());	                		
	                		toggleDrawMesslinien.selectedProperty().set(true);
	                		handleDraw_Messlinien();
	                		cavelistController.drawCaves();
	                	}
                	}
                	else comboboxRibbonRegel.setValue(comboboxRegel.getValue()); // without a drawing the ribbon rule is used
                }
            }  
		});
		
		comboboxDrawMaßstab.getItems().addAll(FXCollections.observableArrayList(Maudfstab.values()));
    	// The visible row count equals the number of entries, so the whole list shows without
    	// scrolling.
    	comboboxDrawMaßstab.setVisibleRowCount(comboboxDrawMaßstab.getItems().size());
    	comboboxDrawMaßstab.setValue(Maudfstab.M500);
    	// Order matters: the scale is set on the Ansicht before the page size is recalculated, and
    	// the partial sheets are reset only after that. The caves are then drawn with the new
    	// layout.
    	comboboxDrawMaßstab.valueProperty().addListener(new ChangeListener<Maudfstab>() {
            @Override  
            public void changed(ObservableValue<? extends Maudfstab> observable, Maudfstab oldValue, Maudfstab newValue) {
                if (ansicht!=null && !ansichtLaden) {	
                	mainApp.getDataModel().setSaved(false);	  
                	if (zeichnung!=null) zeichnung.setMaßstab(comboboxDrawMaßstab.getValue());	                    		                
                	ansicht.setMaßstab(comboboxDrawMaßstab.getValue());	
                	setPageSize();
                	ansicht.resetTeilblätter();
                	cavelistController.drawCaves();
                }
            }  
		});
    	
		// Applied again when the popup closes, so picking the symbol that is already selected (no
		// value change) still activates its draw type.
		comboboxSymbol.setOnHiding(new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
	            if (ansicht!=null && !ansichtLaden) {
	            	handleDrawType(null);
	            	plan2DController.requestFocus();
	            }
            }
		});

    	comboboxSymbol.valueProperty().addListener(new ChangeListener<Symbol>() {
            @Override  
            public void changed(ObservableValue<? extends Symbol> observable, Symbol oldValue, Symbol newValue) {
                if (ansicht!=null && !ansichtLaden) {     
    	        	handleDrawType(null);
    	        	plan2DController.requestFocus();
                }
            }  
		});

    	
    	// When the rename field loses focus, its text becomes the template name. The field is
    	// swapped back for the combobox, and mouse input is enabled again.
    	fieldColorTemplate.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override  
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && !ansichtLaden) {
						fieldColorTemplate.setVisible(false);
						comboboxColorTemplate.setVisible(true);
						comboboxColorTemplate.setMouseTransparent(false);
						hboxColorTemplate.setMouseTransparent(false);
						if (comboboxColorTemplate.getValue()!=null) {
							// The template is kept in a local variable so the same object can be
							// selected again after the list is reloaded.
							ColorTemplate ct = comboboxColorTemplate.getValue();
							comboboxColorTemplate.getValue().setName(fieldColorTemplate.getText());
							loadColorTemplates();
							comboboxColorTemplate.getSelectionModel().select(ct);							
						}
						comboboxColorTemplate.requestFocus();
                }
            }
    	});
    	
    	// Enter and Escape both end editing by moving focus to the combobox, which fires the
    	// focus-lost rename above.
    	fieldColorTemplate.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent evt) {
                if (evt.getCode() == KeyCode.ENTER) {
                	comboboxColorTemplate.setVisible(true);
                	comboboxColorTemplate.requestFocus();
                }
                else if (evt.getCode() == KeyCode.ESCAPE) {
                	// Escape first restores the current name into the field, so the rename that
                	// follows writes the old name back.
                	if (comboboxColorTemplate.getValue()!=null) fieldColorTemplate.setText(comboboxColorTemplate.getValue().getName());
                	comboboxColorTemplate.setVisible(true);
                	comboboxColorTemplate.requestFocus();
                }
            }
        });


    	final MenuItem itemNew = new MenuItem(Messages.getString("RibbonController.Neu")); //$NON-NLS-1$
    	itemNew.setGraphic(new ImageView(new Image("/de/bratator/images/color_new.png", 16, 16, true, true))); //$NON-NLS-1$
    	itemNew.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
        	public void handle(ActionEvent e) {
                mainApp.getDataModel().setSaved(false);
        		ColorTemplate newColorTemplate = null;
        		// With a selected template that is not the last entry of the model list, the new
        		// template goes in at the selected position. Otherwise it is appended, numbered by
        		// the current item count.
        		if (comboboxColorTemplate.getItems().size()>=1 && comboboxColorTemplate.getValue()!=null) {
        			ObservableList<ColorTemplate> colorsToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getColorTemplates());
        			ColorTemplate selectedColor = comboboxColorTemplate.getValue();
        			if (selectedColor!=mainApp.getDataModel().getColorTemplates().get(mainApp.getDataModel().getColorTemplates().size()-1)) {
        				// insert the new template before the selected one and renumber all templates
                		mainApp.getDataModel().getColorTemplates().removeAll(colorsToUpdate);
    	                // The list is rebuilt from a copy taken before removeAll, numbering the
    	                // templates 0, 1, 2, … For templates 0, 1, 2 with 1 selected, the new one
    	                // gets 1, and the old 1 and 2 become 2 and 3.
    	                int i = 0;
    	                for (ColorTemplate ct:colorsToUpdate) {
	    	                if (selectedColor==ct) {
	    	                	newColorTemplate = new ColorTemplate(i, "", colorPicker.getValue(), colorPickerFill.getValue());
	    	                	mainApp.getDataModel().getColorTemplates().add(newColorTemplate);
	    	                	i++;
	    	                }
    	                	ct.setColorTemplate(i);
    	                	mainApp.getDataModel().getColorTemplates().add(ct);
    	                	i++;
    	                }
        			}
        			else {
            			newColorTemplate = new ColorTemplate(comboboxColorTemplate.getItems().size(), "", colorPicker.getValue(), colorPickerFill.getValue()); //$NON-NLS-1$
                		mainApp.getDataModel().getColorTemplates().add(newColorTemplate);
        			}
    	        }
    	        else {
			        newColorTemplate = new ColorTemplate(comboboxColorTemplate.getItems().size(), "", colorPicker.getValue(), colorPickerFill.getValue()); //$NON-NLS-1$
			        mainApp.getDataModel().getColorTemplates().add(newColorTemplate);
    	        }
    			loadColorTemplates();
	 			// The new template is opened straight away in the rename field, with an empty
	 			// name. The combobox and its box stay mouse-transparent until editing ends.
	 			comboboxColorTemplate.getSelectionModel().select(newColorTemplate);	
				if (comboboxColorTemplate.getValue()!=null) {
					comboboxColorTemplate.setVisible(false);
					comboboxColorTemplate.setMouseTransparent(true);
					hboxColorTemplate.setMouseTransparent(true);
					fieldColorTemplate.setVisible(true);
					fieldColorTemplate.setText(comboboxColorTemplate.getValue().getName());
					fieldColorTemplate.requestFocus();
				}		        
        	}
    	});
    	
    	final MenuItem itemEdit = new MenuItem(Messages.getString("RibbonController.Ändern")); //$NON-NLS-1$
    	itemEdit.setGraphic(new ImageView(new Image("/de/bratator/images/color_edit.png", 16, 16, true, true))); //$NON-NLS-1$
    	itemEdit.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
        	public void handle(ActionEvent e) {
                if (comboboxColorTemplate.getValue()!=null) {
                	mainApp.getDataModel().setSaved(false);
    		        comboboxColorTemplate.setVisible(false);
    		        comboboxColorTemplate.setMouseTransparent(true);
    		        hboxColorTemplate.setMouseTransparent(true);
    		        fieldColorTemplate.setVisible(true);
    		        fieldColorTemplate.setText(comboboxColorTemplate.getValue().getName());
    		        fieldColorTemplate.requestFocus();
    	        }
	        }
    	});

    	final MenuItem itemSave = new MenuItem(Messages.getString("RibbonController.Speichern")); //$NON-NLS-1$
    	itemSave.setGraphic(new ImageView(new Image("/de/bratator/images/color_save.png", 16, 16, true, true))); //$NON-NLS-1$
    	itemSave.setOnAction(new EventHandler<ActionEvent>() {
                @Override  
                public void handle(ActionEvent e) {
                    if (comboboxColorTemplate.getValue()!=null) {
                    	mainApp.getDataModel().setSaved(false);
   		        		comboboxColorTemplate.getValue().setColor(colorPicker.getValue());
   		        		comboboxColorTemplate.getValue().setFillColor(colorPickerFill.getValue());
    	        	}
                }
        });			        
               
        final MenuItem itemUp = new MenuItem(Messages.getString("RibbonController.Hoch")); //$NON-NLS-1$
        itemUp.setGraphic(new ImageView(new Image("/de/bratator/images/color_up.png", 16, 16, true, true))); //$NON-NLS-1$
        // Moves the selected template up by swapping its number with its neighbour in sorted
        // order. The index is taken from the sorted list, not from the model list.
        itemUp.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
        	public void handle(ActionEvent e) {
                if (comboboxColorTemplate.getValue()!=null) {
                	mainApp.getDataModel().setSaved(false);
    		        int index = mainApp.getDataModel().getSortedColorTemplates().indexOf(comboboxColorTemplate.getValue());
    		        // Index 0 is already first. The -1 returned for a template not in the list
    		        // also fails this check.
    		        if (mainApp.getDataModel().getColorTemplates().size()>=2 && index>=1) {
	    		        ColorTemplate ct1 = mainApp.getDataModel().getSortedColorTemplates().get(index);
	    		        ColorTemplate ct2 = mainApp.getDataModel().getSortedColorTemplates().get(index-1);
	    		        long id = ct1.getColorTemplate();
	    		        ct1.setColorTemplate(ct2.getColorTemplate());
	    		        ct2.setColorTemplate(id);
	    		        loadColorTemplates();
	    		        // The moved template is selected again after the reload, so repeated
	    		        // clicks keep moving the same template.
	    		        comboboxColorTemplate.getSelectionModel().select(ct1);
    		        }
    	        }
	        }
        });
        
        final MenuItem itemDown = new MenuItem(Messages.getString("RibbonController.Runter")); //$NON-NLS-1$
        itemDown.setGraphic(new ImageView(new Image("/de/bratator/images/color_down.png", 16, 16, true, true))); //$NON-NLS-1$
        // Same swap as moving up, with the next neighbour. The last entry cannot move down.
        itemDown.setOnAction(new EventHandler<ActionEvent>() {
        		@Override
        		public void handle(ActionEvent e) {
                if (comboboxColorTemplate.getValue()!=null) {
                	mainApp.getDataModel().setSaved(false);
    		        int index = mainApp.getDataModel().getSortedColorTemplates().indexOf(comboboxColorTemplate.getValue());
    		        if (mainApp.getDataModel().getColorTemplates().size()>=2 && index<(mainApp.getDataModel().getColorTemplates().size()-1)) {
	    		        ColorTemplate ct1 = mainApp.getDataModel().getSortedColorTemplates().get(index);
	    		        ColorTemplate ct2 = mainApp.getDataModel().getSortedColorTemplates().get(index+1);
	    		        long id = ct1.getColorTemplate();
	    		        ct1.setColorTemplate(ct2.getColorTemplate());
	    		        ct2.setColorTemplate(id);
	    		        loadColorTemplates();
	    		        comboboxColorTemplate.getSelectionModel().select(ct1);
    		        }
    	        }
	        }
        });
        
        final MenuItem itemDelete = new MenuItem(Messages.getString("RibbonController.Löschen")); //$NON-NLS-1$
        itemDelete.setGraphic(new ImageView(new Image("/de/bratator/images/color_delete.png", 16, 16, true, true))); //$NON-NLS-1$
        itemDelete.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
        	public void handle(ActionEvent e) {
                if (comboboxColorTemplate.getValue()!=null) {
                	mainApp.getDataModel().setSaved(false);
                	// The copy is taken before removeAll, so the loop can re-add every template
                	// except the selected one. The loop renumbers them without gaps, starting at
                	// 0.
                	ObservableList<ColorTemplate> colorsToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getColorTemplates());
   		        	ColorTemplate selectedColor = comboboxColorTemplate.getValue();
	                int nextFocus = mainApp.getDataModel().getColorTemplates().indexOf(selectedColor);
	                // re-add all templates except the selected one and renumber them
	                mainApp.getDataModel().getColorTemplates().removeAll(colorsToUpdate);
	                int i = 0;
	                for (ColorTemplate ct:colorsToUpdate) {
	                    if (selectedColor!=ct) {
	                    	ct.setColorTemplate(i);
	                    	mainApp.getDataModel().getColorTemplates().add(ct);
	                    	i++;
	                    }
	                }
	                loadColorTemplates();
	                if (mainApp.getDataModel().getColorTemplates().size()>0) {
	                    // Keeps the selection at the same position, or at the new last entry.
	                    // Deleting index 2 of 3 selects index 1. When nothing is left, nothing is
	                    // selected.
	                    nextFocus = Math.min(nextFocus, mainApp.getDataModel().getColorTemplates().size()-1);
	       		        comboboxColorTemplate.getSelectionModel().select(nextFocus);
	                }
    	        }
	        }
        });
        
        comboboxColorTemplate.setContextMenu(new ContextMenu(itemNew, itemEdit, itemSave, itemUp, itemDown, itemDelete));

		// Consuming the right-button release keeps it from reaching the combobox's own mouse
		// handling, so a right-click brings up the context menu without acting on the list.
		comboboxColorTemplate.addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
		    @Override
		    public void handle(MouseEvent event) {
		        if (event.getButton() == MouseButton.SECONDARY) {
		            event.consume();  
		        }
		    }
		});

		// Applied again when the popup closes, so reselecting the current template resets both
		// pickers and the plan colours to its stored colours.
		comboboxColorTemplate.setOnHiding(new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                if (ansicht!=null && !ansichtLaden && comboboxColorTemplate.getValue()!=null) {	
                	comboboxColorTemplate.setEditable(false);
                	colorPicker.setValue(comboboxColorTemplate.getValue().getColor());
                	colorPickerFill.setValue(comboboxColorTemplate.getValue().getFillColor());
                	plan2DController.changeColor(comboboxColorTemplate.getValue().getColor());
                	plan2DController.changeColorFill(comboboxColorTemplate.getValue().getFillColor());
                }
            }
		});
		
    	comboboxColorTemplate.valueProperty().addListener(new ChangeListener<ColorTemplate>() {
            @Override  
            public void changed(ObservableValue<? extends ColorTemplate> observable, ColorTemplate oldValue, ColorTemplate newValue) {
                if (ansicht!=null && !ansichtLaden && comboboxColorTemplate.getValue()!=null) {	
                	comboboxColorTemplate.setEditable(false);
                	colorPicker.setValue(comboboxColorTemplate.getValue().getColor());
                	colorPickerFill.setValue(comboboxColorTemplate.getValue().getFillColor());
                	plan2DController.changeColor(comboboxColorTemplate.getValue().getColor());
                	plan2DController.changeColorFill(comboboxColorTemplate.getValue().getFillColor());
                }
            }  
		});

		comboboxRockScale.getItems().addAll(FXCollections.observableArrayList(RockScale.values()));
		comboboxRockScale.setVisibleRowCount(comboboxRockScale.getItems().size());
		comboboxRockScale.setValue(RockScale.S100);
		comboboxRockScale.valueProperty().addListener(new ChangeListener<RockScale>() {
            @Override  
            public void changed(ObservableValue<? extends RockScale> observable, RockScale oldValue, RockScale newValue) {
                if (ansicht!=null && !ansichtLaden) { 
                	// The entry text is read as centimetres and converted to metres: "50 cm" gives
                	// 0.5. Any other text format makes parseDouble throw.
                	plan2DController.setRockScale(Double.parseDouble(comboboxRockScale.getValue().toString().replace(" cm", ""))/100);          		
                	plan2DController.requestFocus();
                }
            }  
		});

		comboboxFrameWidth.getItems().addAll(FXCollections.observableArrayList(FrameWidth.values()));
		comboboxFrameWidth.setVisibleRowCount(comboboxFrameWidth.getItems().size());
		comboboxFrameWidth.setValue(FrameWidth.S3);
		comboboxFrameWidth.showingProperty().addListener((obs, wasShowing, isShowing) -> _lambda$0(obs, wasShowing, isShowing));

		comboboxTextScale.getItems().addAll(FXCollections.observableArrayList(TextScale.values()));
		comboboxTextScale.setVisibleRowCount(comboboxTextScale.getItems().size());
		comboboxTextScale.setValue(TextScale.S12);
		comboboxTextScale.showingProperty().addListener((obs, wasShowing, isShowing) -> _lambda$1(obs, wasShowing, isShowing));


		// Applied when the field loses focus. The trimmed text is stored, and the stored value is
		// written back into the field.
		fieldRibbonAuswahl.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override  
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && !ansichtLaden) {
	            	String oldAuswahl = mainApp.getDataModel().getRibbon().getAuswahl();
	            	mainApp.getDataModel().getRibbon().setAuswahl(fieldRibbonAuswahl.getText().trim());
	            	fieldRibbonAuswahl.setText(mainApp.getDataModel().getRibbon().getAuswahl());
                	// The model is marked unsaved and the caves are recalculated only when the
                	// selection actually changed, so leaving the field without an edit costs
                	// nothing.
                	if (!oldAuswahl.equals(mainApp.getDataModel().getRibbon().getAuswahl())) {	                		            		
	                	mainApp.getDataModel().setSaved(false);
	                	mainApp.getDataModel().setFilteredDrawData(cavelistController.getSelectedCaves());	                		            	
	                	mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
	                	cavelistController.drawCaves();
	                	handlePlan_Übersicht();
                	}
                }
            }
    	});
		
		fieldAuswahl.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override  
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && !ansichtLaden) {
                	// With a drawing, the selection belongs to that drawing and switches on the
                	// measuring lines. Without one, the field edits the ribbon selection.
                	if (zeichnung!=null) {
                		String oldAuswahl = zeichnung.getAuswahl();
                		zeichnung.setAuswahl(fieldAuswahl.getText().trim());	                		
                		if (!oldAuswahl.equals(zeichnung.getAuswahl())) {
	                		mainApp.getDataModel().setSaved(false);
		                	mainApp.getDataModel().setFilteredDrawData(cavelistController.getSelectedCaves());	                		
	                		toggleDrawMesslinien.selectedProperty().set(true);
	                		handleDraw_Messlinien();
	                		cavelistController.drawCaves();
	                	}
                	}
                	else {
                		String oldAuswahl = mainApp.getDataModel().getRibbon().getAuswahl();
                		mainApp.getDataModel().getRibbon().setAuswahl(fieldAuswahl.getText().trim());
		            	fieldAuswahl.setText(mainApp.getDataModel().getRibbon().getAuswahl());
	                	if (!oldAuswahl.equals(mainApp.getDataModel().getRibbon().getAuswahl())) {
	                		// The ribbon field is updated only through setText. Because its focus
	                		// listener doesn't fire from that, the recalculation and redraw run
	                		// here directly.
	                		fieldRibbonAuswahl.setText(fieldAuswahl.getText().trim());
		                	mainApp.getDataModel().setSaved(false);
		                	mainApp.getDataModel().setFilteredDrawData(cavelistController.getSelectedCaves());	                		            	
		                	mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		                	cavelistController.drawCaves();
		                	handlePlan_Übersicht();
	                	}
                	}
                }
            }
    	});

		// Lets Enter trigger the focused button, as Space already does.
		buttonFind.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent evt) {
                if (evt.getCode() == KeyCode.ENTER) buttonFind.fire();
            }
        });
		buttonReplace.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent evt) {
                if (evt.getCode() == KeyCode.ENTER) buttonReplace.fire();
            }
        });
		buttonFill.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent evt) {
                if (evt.getCode() == KeyCode.ENTER) buttonFill.fire();
            }
        });
	    
		// Runs after all defaults and listeners above are in place.
		loadAnsicht(new Ansicht());
	}

}
