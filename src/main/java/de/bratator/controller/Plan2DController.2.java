package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Plan2D;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.draw.Element;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.GrafikContextMenu;
import de.bratator.enums.KeyModusTypes;
import de.bratator.enums.PlanContextMenu;
import de.bratator.enums.PlanModus;
import de.bratator.model.Linie;
import java.util.prefs.Preferences;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class Plan2DController {

	//--------------------------------------------------------------------------
	/* 
	 * Plan2DController.class
	 * Javafx Controller für die untere rechte Grundkarte, und ihr Kontextmenu.
	 * Zeichnungen, Messungen werden hier vorbereitet und über canevas erstellt.
	 * Ebenso die Messung von Abständen.
	 */
	//--------------------------------------------------------------------------

	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	
	private BrataTor mainApp;	//Hauptprogramm
	/**
	 * Created with the controller, so it exists before initialize and before any listener fires.
	 */
	private Plan2D plan = new Plan2D();	//Instanz der Grundkarte

	private KeyModusTypes keyModus = KeyModusTypes.NONE;	//aktuelle KeyModus (für Draw & Plan)
	private Canvas canvas = null;	//Canvas von Plan2D zum Zeichenen
	private double fitZoom;	//globale Zoomfaktor (Gesamtdun Plan in die Grundkarte fit)
	private Linie linieAbstand = null;	//Linie für die Abstandsmessung im Grundriss
	private CaveListController cavelistController;	//globale Instanz des CaveListController
	private BrataTorController bratatorController;	//globale Instanz von BrataTorController

	private RibbonController ribbonController;	//globale Instanz von RibbonController

	/**
	 * Three separate menus: data points in graphic mode, part sheets in plan mode, and drawing in
	 * draw mode.
	 */
	final ContextMenu contextMenuGrafik = new ContextMenu(); //Datenpunkt Kontextmenu
	final ContextMenu contextMenuPlan = new ContextMenu(); //Teilblatt Kontextmenu
	final ContextMenu contextMenuDraw = new ContextMenu(); //Zeichnen Kontextmenu

	private boolean change = false; //globaler Flag, wann das DatenModel im Grafik verändert wurde

	// Zeichnungselemente
	private boolean undoEsc = false; //Für ESC
	/**
	 * Must be assigned before any draw context-menu entry runs, because those handlers call it
	 * without a null check.
	 */
	Zeichnung zeichnung = null;
	DrawModus modus = DrawModus.VIEW;
	TextArea textField = new TextArea();	//TextField für Bezeichnung
	/**
	 * textElement is a newly placed label not yet in the drawing. textElementLast is an existing
	 * label being edited.
	 */
	Element textElement = null; //Aktuelles neues Textelement
	Element textElementLast = null; //alles changende Textelement

	// Bezeichnung in Profilansicht, bei der Mouse klick auf Linie
	TextField bezeichnungField = new TextField();
	/**
	 * When null, the typed text is discarded on focus loss, but the model is still marked unsaved.
	 */
	Linie bezeichnungLinie = null;

	@FXML
	private VBox plan2DView;
	@FXML
	private Pane plan2D;

	@FXML
	private void initialize() {
		// The pane keeps a light grey background even where the canvas does not cover it.
		plan2D.setStyle("-fx-background-color: #f4f4f4;");	// Hintergrund der Pane

		plan.Stop();
		
		//Pane Größe verändert
		// Breite
		plan2D.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
		    	// Both size listeners recompute the zoom from the width and height of plan2DView,
		    	// not from the value passed in. A change in either dimension therefore refits the
		    	// whole plan.
		    	fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight());
		    	// Resizing while in MAUS mode forces MOVE, so after a width or height change only
		    	// panning stays active. The height listener below does the same.
		    	if(plan.modus == PlanModus.MAUS)	//Sonderfall es darf nur Move möglich sein!
		    		plan.modus = PlanModus.MOVE;
				// canvas stays null until a drawing surface is assigned. Resizes before that only
				// update fitZoom and the mode.
				if(canvas != null) {
					canvas.setWidth(plan2DView.getWidth());	//Zeichenfläche zum Verändern bringen & Zeichnen
				}
			}
		});
		// Höhe
		plan2D.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
		    	fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight());
		    	if(plan.modus == PlanModus.MAUS)	//Sonderfall es darf nur Move möglich sein!
		    		plan.modus = PlanModus.MOVE;
				if(canvas != null) {
					canvas.setHeight(plan2DView.getHeight());	//Zeichenfläche zum Verändern bringen & Zeichnen
				}
			}
		});

		// Bei nicht Pane focus keine keyModi!
		plan2D.focusedProperty().addListener(new ChangeListener<Boolean>(){
	        @Override
	        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue){
	        	// On focus loss the held modifier resets to NONE so Shift or Ctrl cannot stay
	        	// active. ESC-undo is cleared with it.
	        	if(!newValue) {
	        		keyModus = KeyModusTypes.NONE;
	        		undoEsc = false;
	        	}
	        }
	    });

		// ***** Plan Context Menu *****
		// --------------------------------
		prefs.put("grafikContextMenu", GrafikContextMenu.INFORMATION.toString());
        // The put just above resets the graphic mode to INFORMATION on every initialize. A choice
        // stored from an earlier session is therefore not kept.
        MenuItem itemInfo = new MenuItem(Messages.getString("Plan2DController.Information")); 
        // Icons load at 16x16, keep their aspect ratio and are smoothed.
        itemInfo.setGraphic(new ImageView(new Image("/de/bratator/images/message.png", 16, 16, true, true))); 
        itemInfo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.INFORMATION.toString()); 
            	runContextMenuGrafik();
            }
        });
        MenuItem itemDaten = new MenuItem(Messages.getString("Plan2DController.Datensatz")); 
        itemDaten.setGraphic(new ImageView(new Image("/de/bratator/images/vector_line.png", 16, 16, true, true))); 
        itemDaten.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.DATENSATZ.toString()); 
            	runContextMenuGrafik();
            }
        });
        MenuItem itemBezeichnung = new MenuItem(Messages.getString("Plan2DController.Bezeichnung")); 
        itemBezeichnung.setGraphic(new ImageView(new Image("/de/bratator/images/symbol_letter.png", 16, 16, true, true))); 
        itemBezeichnung.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.BEZEICHNUNG.toString()); 
            	runContextMenuGrafik();
            }
        });
        MenuItem itemKoordinaten = new MenuItem(Messages.getString("Plan2DController.Koordinaten")); 
        itemKoordinaten.setGraphic(new ImageView(new Image("/de/bratator/images/location_pin.png", 16, 16, true, true))); 
        itemKoordinaten.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.KOORDINATEN.toString()); 
            	runContextMenuGrafik();
            }
        });
        MenuItem itemAbstand = new MenuItem(Messages.getString("Plan2DController.Abstandsmessung")); 
        itemAbstand.setGraphic(new ImageView(new Image("/de/bratator/images/tape_measure.png", 16, 16, true, true))); 
        itemAbstand.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.ABSTAND.toString()); 
            	// Starting a new distance measurement drops the previous line and clears the
            	// status text, so the first click begins a fresh segment.
            	linieAbstand = null;
        		bratatorController.setStatus(""); //$NON-NLS-1$
            	runContextMenuGrafik();
            }
        });
        MenuItem itemRichtung = new MenuItem(Messages.getString("Plan2DController.Richtung")); 
        itemRichtung.setGraphic(new ImageView(new Image("/de/bratator/images/signpost2.png", 16, 16, true, true))); 
        itemRichtung.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	prefs.put("grafikContextMenu", GrafikContextMenu.RICHTUNG.toString()); 
        		bratatorController.setStatus(""); //$NON-NLS-1$
            	runContextMenuGrafik();
            }
        });
        MenuItem itemProfil = new MenuItem(Messages.getString("Plan2DController.Profil")); 
        itemProfil.setGraphic(new ImageView(new Image("/de/bratator/images/vector_profil.png", 16, 16, true, true))); 
        itemProfil.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
        		prefs.put("grafikContextMenu", GrafikContextMenu.PROFIL.toString()); 
        		bratatorController.setStatus(""); //$NON-NLS-1$
            	runContextMenuGrafik();
            }
        });
        MenuItem itemÜbersicht = new MenuItem(Messages.getString("Plan2DController.Übersicht")); 
        itemÜbersicht.setGraphic(new ImageView(new Image("/de/bratator/images/view_1_1.png", 16, 16, true, true))); 
        itemÜbersicht.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
        		// The overview entries mark the model unsaved before refitting the view.
        		mainApp.getDataModel().setSaved(false);
        		ribbonController.handlePlan_Übersicht();
            }
        });
        MenuItem itemZeichnen = new MenuItem(Messages.getString("Plan2DController.Zeichnen")); 
        itemZeichnen.setGraphic(new ImageView(new Image("/de/bratator/images/pencil.png", 16, 16, true, true))); 
        itemZeichnen.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
        		ribbonController.handleView_Elements();
            }
        });
        SeparatorMenuItem separator1 = new SeparatorMenuItem();
        // The seven mode entries share one preference key, grafikContextMenu. The separator splits
        // them from the view-switching actions.
        contextMenuGrafik.getItems().addAll(itemInfo, itemDaten, itemBezeichnung, itemKoordinaten, itemAbstand, itemRichtung, itemProfil
        , separator1, itemÜbersicht, itemZeichnen
        );

		// ***** Teilblatt Context Menu *****
		// --------------------------------
        // Seiten
        MenuItem itemSeiten = new MenuItem(Messages.getString("Plan2DController.Teilblattposition")); 
        itemSeiten.setGraphic(new ImageView(new Image("/de/bratator/images/frame_pages.png", 16, 16, true, true))); 
        itemSeiten.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	// Each part-sheet action marks the model unsaved first. It then stores its choice
            	// under planContextMenu for runContextMenuPlan to read.
            	mainApp.getDataModel().setSaved(false);
            	prefs.put("planContextMenu", PlanContextMenu.TEILBLATT.toString()); 
            	runContextMenuPlan();
            }
        });
        MenuItem itemAuswahl = new MenuItem(Messages.getString("Plan2DController.TeilblattAuswählen")); 
        itemAuswahl.setGraphic(new ImageView(new Image("/de/bratator/images/frame_pages_select.png", 16, 16, true, true))); 
        itemAuswahl.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	mainApp.getDataModel().setSaved(false);
            	prefs.put("planContextMenu", PlanContextMenu.AUSWAHL.toString()); 
            	runContextMenuPlan();
            }
        });
        MenuItem itemKopieren = new MenuItem(Messages.getString("Plan2DController.TeilblattKopieren")); 
        itemKopieren.setGraphic(new ImageView(new Image("/de/bratator/images/clipboard_empty.png", 16, 16, true, true))); 
        itemKopieren.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	mainApp.getDataModel().setSaved(false);
            	prefs.put("planContextMenu", PlanContextMenu.SNAPSHOT.toString()); 
            	runContextMenuPlan();
            }
        });
        MenuItem itemÜbersicht2 = new MenuItem(Messages.getString("Plan2DController.Übersicht")); 
        itemÜbersicht2.setGraphic(new ImageView(new Image("/de/bratator/images/view_1_1.png", 16, 16, true, true))); 
        itemÜbersicht2.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	mainApp.getDataModel().setSaved(false);
            	ribbonController.handlePlan_Übersicht();
            }
        });
        SeparatorMenuItem separator2 = new SeparatorMenuItem();
        // Display order differs from creation order: selecting a sheet comes before positioning
        // it.
        contextMenuPlan.getItems().addAll(itemAuswahl, itemSeiten, itemKopieren, separator2, itemÜbersicht2);

		// ***** Zeichnen Context Menu *****
		// --------------------------------
        MenuItem itemZeichnen3 = new MenuItem(Messages.getString("Plan2DController.Zeichnen")); 
        itemZeichnen3.setGraphic(new ImageView(new Image("/de/bratator/images/pencil.png", 16, 16, true, true))); 
        itemZeichnen3.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawElement();
            }
        });
        MenuItem itemUndo = new MenuItem(Messages.getString("Plan2DController.Wiederholen")); 
        itemUndo.setGraphic(new ImageView(new Image("/de/bratator/images/redo.png", 16, 16, true, true))); 
        itemUndo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	// This entry re-applies the last undone step through redoLast, then repaints.
            	zeichnung.redoLast();
        		draw();
            }
        });
        MenuItem itemRedo = new MenuItem(Messages.getString("Plan2DController.Rückgängig")); 
        itemRedo.setGraphic(new ImageView(new Image("/de/bratator/images/undo.png", 16, 16, true, true))); 
        itemRedo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	// The first press only clears an existing selection and leaves the history alone.
            	// Undo runs when nothing is selected, or while in MOVE_1, where the selection
            	// belongs to the move being undone.
            	if (zeichnung.isElementSelected() && modus != DrawModus.MOVE_1)
            	{
        			zeichnung.deselectAll();
            	}
            	else
            	{
            		zeichnung.undoLast();
            	}
        		draw();
            }
        });
        MenuItem itemSelect = new MenuItem(Messages.getString("Plan2DController.Auswählen")); 
        itemSelect.setGraphic(new ImageView(new Image("/de/bratator/images/selection.png", 16, 16, true, true))); 
        itemSelect.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawSelect();
            	// Switching to select mode also clears any current selection. The next click then
            	// starts from nothing selected.
            	zeichnung.deselectAll();
    			draw();
            }
        });
        MenuItem itemChange = new MenuItem(Messages.getString("Plan2DController.Ändern")); 
        itemChange.setGraphic(new ImageView(new Image("/de/bratator/images/draw_text_arial.png", 16, 16, true, true))); 
        itemChange.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawChange();
            	// The change mode clears the selection the same way as the select entry.
            	zeichnung.deselectAll();
    			draw();
            }
        });
        MenuItem itemMove = new MenuItem(Messages.getString("Plan2DController.Verschieben")); 
        itemMove.setGraphic(new ImageView(new Image("/de/bratator/images/hand_point_up.png", 16, 16, true, true))); 
        itemMove.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawMove();
            }
        });
        MenuItem itemClipShort = new MenuItem(Messages.getString("Plan2DController.Kurz")); 
        itemClipShort.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {	
            	// The three clip entries differ only in the modifier passed: NONE gives the short
            	// clip, SHIFT the long clip and CTRL the cut.
            	ribbonController.handleDrawClip(KeyModusTypes.NONE);
            }
        });
        MenuItem itemClipLong= new MenuItem(Messages.getString("Plan2DController.Lang")); 
        itemClipLong.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawClip(KeyModusTypes.SHIFT);
            }
        });
        MenuItem itemClipCut= new MenuItem(Messages.getString("Plan2DController.Trennen")); 
        itemClipCut.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawClip(KeyModusTypes.CTRL);
            }
        });
        MenuItem itemDeletePoint = new MenuItem(Messages.getString("Plan2DController.PunktLöschen")); 
        itemDeletePoint.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawDeletePoint();
            }
        });
        MenuItem itemConnect = new MenuItem(Messages.getString("Plan2DController.Verbinden")); 
        itemConnect.setGraphic(new ImageView(new Image("/de/bratator/images/schluss.png", 16, 16, true, true))); 
        itemConnect.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawConnect();
            }
        });
        MenuItem itemMirror = new MenuItem(Messages.getString("Plan2DController.Spiegeln")); 
        itemMirror.setGraphic(new ImageView(new Image("/de/bratator/images/mirror_horizontally.png", 16, 16, true, true))); 
        itemMirror.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	// After mirroring, the ribbon switches to move mode so the mirrored elements can
            	// be positioned at once.
            	mirrorDraw();
            	ribbonController.handleDrawMove();
            }
        });
        MenuItem itemDelete = new MenuItem(Messages.getString("Plan2DController.Löschen")); 
        itemDelete.setGraphic(new ImageView(new Image("/de/bratator/images/delete.png", 16, 16, true, true))); 
        itemDelete.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleDrawDelete();
            }
        });
        MenuItem itemCopy = new MenuItem(Messages.getString("Plan2DController.Kopieren")); 
        itemCopy.setGraphic(new ImageView(new Image("/de/bratator/images/clipboard_empty.png", 16, 16, true, true))); 
        itemCopy.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	copyDraw();
            }
        });
        MenuItem itemPaste = new MenuItem(Messages.getString("Plan2DController.Einfügen")); 
        itemPaste.setGraphic(new ImageView(new Image("/de/bratator/images/clipboard_paste.png", 16, 16, true, true))); 
        itemPaste.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	// Pasting at the cursor is followed by move mode, matching the mirror entry.
            	pasteDrawCursor();
            	ribbonController.handleDrawMove();
            }
        });
        MenuItem itemDrawÜbersicht = new MenuItem(Messages.getString("Plan2DController.Übersicht")); 
        itemDrawÜbersicht.setGraphic(new ImageView(new Image("/de/bratator/images/view_1_1.png", 16, 16, true, true))); 
        itemDrawÜbersicht.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	mainApp.getDataModel().setSaved(false);
            	ribbonController.handlePlan_Übersicht();
            }
        });
        MenuItem itemGrafik = new MenuItem(Messages.getString("Plan2DController.Grafik")); 
        itemGrafik.setGraphic(new ImageView(new Image("/de/bratator/images/magnifying_glass.png", 16, 16, true, true))); 
        itemGrafik.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	ribbonController.handleView_Grafik();
            }
        });
        SeparatorMenuItem separator3 = new SeparatorMenuItem();
        final Menu subMenuClip = new Menu(Messages.getString("Plan2DController.Abschneiden")); 
        subMenuClip.setGraphic(new ImageView(new Image("/de/bratator/images/army_knife.png", 16, 16, true, true)));
        subMenuClip.getItems().addAll(itemClipShort, itemClipLong, itemClipCut, itemDeletePoint);
        // Clip, short, long, cut and delete-point sit in one submenu. The overview and graphic
        // views follow the separator.
        contextMenuDraw.getItems().addAll(itemZeichnen3, itemSelect, itemMove, itemDelete, itemCopy, itemPaste, itemChange, subMenuClip, itemConnect, itemMirror, itemRedo, itemUndo
                , separator3, itemDrawÜbersicht, itemGrafik
                );

		// ***** TextField lose focus change *****
		// -------------------------------------
		// Übernimmt den Text in das neue bzw. geänderte Textelement
		textField.focusedProperty().addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Only focus loss matters here. Leaving the text area commits, changes or drops
				// the text element, then hides the area and repaints.
				if(!newValue) {
					if(modus == DrawModus.DRAW)	{
						// textElementLast takes priority over textElement. Only one of them is
						// handled per focus loss, and that reference is cleared even when its text
						// was empty.
						if(textElementLast != null)	{//neue Bezeichnung
							// Empty text means the new element is never added to the drawing.
							// undoEsc is set only when an element was actually added.
							if(!textField.getText().isEmpty()) {
								textElementLast.setText(textField.getText());
								undoEsc = true;
								zeichnung.add(textElementLast);
							}
							textElementLast = null;
						}
						else if(textElementLast == null && textElement != null)	{//neue Bezeichnung
							if(!textField.getText().isEmpty()) {
								textElement.setText(textField.getText());
								undoEsc = true;
								zeichnung.add(textElement);
							}
							textElement = null;
						}
					}
					else {
						if(textElementLast != null) {//Bezeichnung ändern
							// change() runs before setText, so it sees the element still holding
							// its old text. It is skipped when the text is unchanged, so no
							// history entry is made.
							if(!textElementLast.getText().equals(textField.getText()))
								zeichnung.change(textElementLast);
							textElementLast.setText(textField.getText());
							// Clearing the text of an existing element removes it from the drawing
							// instead of keeping an empty label.
							if(textField.getText().isEmpty())
								zeichnung.remove(textElementLast);
							textElementLast = null;
						}
						else if(textElementLast == null && textElement != null) {//Bezeichnung ändern
							if(!textElement.getText().equals(textField.getText()))
								zeichnung.change(textElement);
							textElement.setText(textField.getText());
							if(textField.getText().isEmpty())
								zeichnung.remove(textElement);
							textElement = null;
						}
					}
					textField.setVisible(false);
					draw();
				}
			}
		});
		// Alle View Modi .. Bezeichnung ändern
		bezeichnungField.focusedProperty().addListener(new ChangeListener<Boolean>(){
	        @Override
	        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue){
	        	if(!newValue) {
	    			// The model is marked unsaved on every focus loss, even when the text did not
	    			// change. drawCaves afterwards refreshes names and colours in the cave list
	    			// above.
	    			mainApp.getDataModel().setSaved(false);
	        		if(bezeichnungLinie != null) {
		        		bezeichnungLinie.setBezeichnung(bezeichnungField.getText());
	        		}
	        		bezeichnungField.setVisible(false);
	        		draw();
	    			cavelistController.drawCaves(); //Caveliste oben Bezeichnungen und Farben
	        	}
	        }
	    });
	}
}
