/*
 * Keeps a multi-select JavaFX list of a cave's drawings in step with each drawing's own selected
 * flag, and creates, deletes, exports and imports drawings. Most public methods return at once
 * unless the ribbon shows the GRUNDRISS, LÄNGSSCHNITT or PROFIL display type. loadDrawing sorts
 * the first cave's drawings into one list per display type and shows the list for the current
 * type. When the user changes the selection, the listener calls setSelectedDrawing, which writes
 * the selected flags, updates the ribbon and redraws the caves. Code that changes the selection
 * itself first clears calcdrawing so that this path does not run. setMainApp and the controller
 * setters must be called before the list is used.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.Zeichnung;
import de.bratator.draw.ZeichnungWrapper;
import de.bratator.enums.DisplayTypes;
import de.bratator.model.Huf6hle;
import de.bratator.model.SelectDrawing;
import de.bratator.model.Sheet;
import de.bratator.view.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Comparator;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class DrawingController {

	private BrataTor mainApp;
	private Plan2DController plan2DController;
	private BrataTorController bratatorController;
	private CaveListController cavelistController;
	private RibbonController ribbonController;
	
	/**
	 * When false, setSelectedDrawing returns at once. It is cleared around selection changes made
	 * by code, so only user changes update the flags, the ribbon and the drawing.
	 */
	private boolean calcdrawing = true;
	/**
	 * When false, setSelectedDrawing skips switching the ribbon tab. handleDrawing_New clears it
	 * while it selects a new drawing.
	 */
	private boolean settab = true;

	private ObservableList<Zeichnung> clipboardDrawings;

	/**
	 * Stays true until setMainApp runs, so the selection listener does not call setSelectedDrawing
	 * before mainApp is set.
	 */
	private boolean init = true;

	/**
	 * The extractor makes this first list report a change to any element's drawing id as an
	 * update. loadDrawing replaces the field with one of the cave's per-type lists.
	 */
	ObservableList<Zeichnung> drawings = FXCollections
			.observableArrayList(zeichnung -> new Observable[] { zeichnung.drawing_idProperty() });
	/**
	 * Built by loadDrawing over the current drawings list and returned by getSortedDrawings. The
	 * list view itself is given the unsorted list.
	 */
	SortedList<Zeichnung> sortedDrawings;

	/**
	 * The cave whose drawings are shown. It is null before loading and after loadDrawing gets an
	 * empty cave list.
	 */
	Huf6hle höhle = null;

	@FXML
	private VBox drawingView;	
	@FXML
	private ListView<Zeichnung> drawing;
	


	/**
	 * The constructor. The constructor is called before the initialize() method.
	 */
	public DrawingController() {
	}

	/**
	 * Is called when the user clicks the Drawings Tab heading.
	 */
	@FXML
	private void handleListHeader() {
		drawing.requestFocus();
	}

	/**
	 * Initializes the drawing list.
	 */
	@FXML
	private void initialize() {
		// The multiple selection mode lets delete, export and sheet storage act on several
		// drawings at once.
		drawing.setCellFactory(listView -> new DrawingCell<>());
		drawing.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		// Reacts to every change in the selected indices, whether the user or the code made it.
		// The calcdrawing check in setSelectedDrawing tells the two apart.
		drawing.getSelectionModel().getSelectedIndices()
		.addListener(new ListChangeListener<Integer>() {
					@Override
					public void onChanged(Change change) {
						if (!init) {
							setSelectedDrawing();
						}
					}
				});

	}

	/**
	 * Is called by the main application to give a reference back to itself.
	 */
	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;
		// Opens the selection listener, which needs mainApp.
		init = false;
	}

	public void setItems(ObservableList<Zeichnung> drawings) {
		// Setting new items can change the selection. The flag keeps that change from being
		// written back into the drawings' selected flags.
		calcdrawing = false;
		drawing.setItems(drawings);
		calcdrawing = true;
	}

	public void setCalcDrawing(boolean calcdrawing) {
		this.calcdrawing = calcdrawing;
	}

	public void requestFocus() {
		drawing.requestFocus();
	}

	public boolean isVisible() {
		return drawingView.isVisible();
	}

	public boolean isFocused() {
		return drawing.isFocused();
	}

	/**
	 * The list of drawings in an ObservableList.
	 */
	public ObservableList<Zeichnung> getDrawings() {
		return drawings;
	}

	public SortedList<Zeichnung> getSortedDrawings() {
		return sortedDrawings;
	}

	public void firstSelectedDrawing() {
		// Assumes at least one selected item. With an empty selection, get(0) throws.
		drawing.scrollTo(drawing.getSelectionModel().getSelectedItems().get(0));
	}

	public Zeichnung getFirstSelectedDrawing() {
		return drawing.getSelectionModel().getSelectedItems().get(0);
	}

	public void setPlan2DController(Plan2DController plan2DController) {
		this.plan2DController = plan2DController;
	}

	public void setCaveListController(CaveListController cavelistController) {
		this.cavelistController = cavelistController;
	}

	public void setBrataTorController(BrataTorController bratatorController) {
		this.bratatorController = bratatorController;
	}
	
	public void setRibbonController(RibbonController ribbonController) {
		this.ribbonController = ribbonController;	
	}

 	public ObservableList<Zeichnung> getSelectedDrawings(){
		return drawing.getSelectionModel().getSelectedItems();
	}

    public void loadDrawing(ObservableList<Huf6hle> caveList) {
    	// Drawings exist only for these three display types, so every other view leaves the list
    	// unchanged.
    	if(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) return;

    	// With no cave, the shown cave is dropped, but the list keeps its current items.
    	if(caveList.size() == 0) {
    		höhle = null;
    		return;
    	}
        // Moves each drawing from the cave's general list into the list for its own display type,
        // then empties the general list so a later call does not move the same drawings again. The
        // data model is marked unsaved only if there was at least one drawing to move.
        for (Zeichnung drawing : caveList.get(0).getDrawings()) {
        	mainApp.getDataModel().setSaved(false);

        	if(drawing.getDisplayType() == DisplayTypes.GRUNDRISS)
        		caveList.get(0).getDrawing_plan().add(drawing);
        	else if(drawing.getDisplayType() == DisplayTypes.LÄNGSSCHNITT)
        		caveList.get(0).getDrawing_section().add(drawing);
        	else if(drawing.getDisplayType() == DisplayTypes.PROFIL)
        		caveList.get(0).getDrawing_profile().add(drawing);
        }
        caveList.get(0).getDrawings().clear();
    	
    	// Picks the per-type list that matches the ribbon. It becomes both this controller's
    	// drawings and the list view's items.
    	if(mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.GRUNDRISS)
    		drawings = caveList.get(0).getDrawing_plan();
    	else if(mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT)
    		drawings = caveList.get(0).getDrawing_section();
    	else if(mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL)
    		drawings = caveList.get(0).getDrawing_profile();
    	else
    		return;
    	höhle = caveList.get(0);
		höhle.setZeichnung();
		if(drawings == null) return;
		
		sortedDrawings = new SortedList<Zeichnung>(drawings);
		// Puts nulls first, then orders by ascending drawing id. For example, ids 2, 0, 1 come out
		// as 0, 1, 2.
		sortedDrawings.setComparator(new Comparator<Zeichnung>() {
            @Override
            public int compare(Zeichnung zeichnung1, Zeichnung zeichnung2) {
                if (zeichnung1 == null && zeichnung2 == null) {
                    return 0;
                }
                if (zeichnung1 == null) {
                    return -1;
                }
                if (zeichnung2 == null) {
                    return 1;
                }
                if (zeichnung1.getDrawing_id() < zeichnung2.getDrawing_id()) {
                    return -1;
                }
                if (zeichnung1.getDrawing_id() > zeichnung2.getDrawing_id()) {
                    return 1;
                }
                return 0;
            }
        });
		
    	setItems(drawings);    	
    	// Restores the list selection from the flags the drawings already carry.
    	setSelections();
	}
	
	public void setSelectedDrawing(){
    	if(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) return;
		// Returns when calcdrawing is false, so the flag updates below only follow changes the
		// user makes.
		if (drawing == null || drawing.getItems() == null || !calcdrawing) return;
	
		// A list with a single drawing is never left unselected. Its only item is selected
		// automatically.
		if (drawing.getItems().size() == 1 && drawing.getSelectionModel().getSelectedItems().size() == 0) {
			drawing.getSelectionModel().select(0);		
		}	
		// The flags are rebuilt from the selection model in two passes. First every drawing that
		// is not selected is cleared, then every selected one is set.
		for (Zeichnung zeichnung : drawing.getItems()) {		
			if (!drawing.getSelectionModel().getSelectedItems().contains(zeichnung)) {
				zeichnung.setSelected(false);
			}
		}	
		for (Zeichnung zeichnung : drawing.getSelectionModel().getSelectedItems()) {
			if (zeichnung != null) {
				zeichnung.setSelected(true);
			}
		}	

		// A drawing selection switches the ribbon layout to drawings and away from sub-sheets.
		mainApp.getDataModel().getRibbon().setLayoutZeichnung(true);
		mainApp.getDataModel().getRibbon().setLayoutTeilblätter(false);
	
		if(settab) ribbonController.setTab();
		
		mainApp.getDataModel().setSaved(false);
				
		// Redraws the caves so that the new set of selected drawings is shown.
		cavelistController.drawCaves();
	}

	public void setSelections() {
    	if(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) return;
		// i follows each item's position in the list, so select(i) picks the drawing whose flag is
		// set. Selections already present are kept, not cleared.
		int i = 0;		
		// Suppresses the listener for each select call, because the flags are already correct.
		calcdrawing = false;
		for (Zeichnung zeichnung : drawing.getItems()) {
			if (zeichnung.isSelected()) {
				drawing.getSelectionModel().select(i);
			}
			i++;
		}		
		calcdrawing = true;
	}
	
	public void saveSheetDrawings(Sheet sheet){
    	if(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) return;
		if (drawing == null || drawing.getItems() == null) return;

		// Replaces the sheet's stored selection with one SelectDrawing for each flagged drawing,
		// in list order. It reads the flags, not the selection model.
		sheet.getSelectDrawing().clear();
		for (Zeichnung zeichnung : drawing.getItems()) {
			if (zeichnung.isSelected()) {
				sheet.getSelectDrawing().add(new SelectDrawing(zeichnung));
			}
		}
	}

	public void loadSheetDrawings(Sheet sheet) {
    	if(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) return;
		// A sheet with no stored drawings leaves the current selection and flags as they are.
		if(sheet.getSelectDrawing().size() == 0 || drawing.getItems() == null) return;

		calcdrawing = false;		
		for (Zeichnung zeichnung : drawing.getItems()) {		
			zeichnung.setSelected(false);
		}	
		drawing.getSelectionModel().clearSelection();
		// Stored drawings that are no longer in the list are skipped. The others are selected and
		// flagged again.
		for (SelectDrawing selectDrawing : sheet.getSelectDrawing()) {		
			if (drawing.getItems().contains(selectDrawing.getDrawing())) {			
				drawing.getSelectionModel().select(selectDrawing.getDrawing());
				selectDrawing.getDrawing().setSelected(true);
			}
		}		
		if (drawing.getSelectionModel().getSelectedItems().size() > 0) {
			drawing.scrollTo( drawing.getSelectionModel().getSelectedItems().get(0));
		}
		calcdrawing = true;
	}

	public void loadSelections() {
    	if(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) return;
		calcdrawing = false;
		// Scrolls to an existing selection. If there is none, it selects and shows the first
		// drawing.
		if (drawing.getSelectionModel().getSelectedItems().size() > 0) {
			drawing.scrollTo( drawing.getSelectionModel().getSelectedItems().get(0));
		} else {
			drawing.getSelectionModel().clearAndSelect(0);
			drawing.scrollTo(0);
		}
		calcdrawing = true;
	}

	public void setVisible(boolean visible) {
		drawingView.setVisible(visible);
	}

	public Zeichnung addFirstDrawing() {
    	// Returns null when the view has no drawings or when newDrawing gives none. The list
    	// selection is not touched.
    	if(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) return null;
		mainApp.getDataModel().setSaved(false);
		Zeichnung zeichnung = plan2DController.newDrawing(drawing.getSelectionModel().getSelectedItems());
		if (zeichnung != null) {
			if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.GRUNDRISS) {
				zeichnung.setBezeichnung(Messages.getString("Plan2DController.Grundriss")); //$NON-NLS-1$
			} else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
				zeichnung.setBezeichnung(Messages.getString("Plan2DController.Längsschnitt")); //$NON-NLS-1$
			} else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) {
				zeichnung.setBezeichnung(Messages.getString("Plan2DController.Profil")); //$NON-NLS-1$
			}		

		}
		return zeichnung;
	}

    @FXML
    public void handleDrawing_New() {
    	if(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) return;
		mainApp.getDataModel().setSaved(false);
		// The current selection is passed to plan2DController, which creates the drawing.
		Zeichnung zeichnung = plan2DController.newDrawing(drawing.getSelectionModel().getSelectedItems());
		if (höhle != null) höhle.setZeichnung();
		if (zeichnung != null) {
			// The tab stays put while the new drawing is selected, but the listener still updates
			// the flags and redraws.
			settab = false;
			drawing.getSelectionModel().clearSelection();
			drawing.getSelectionModel().select(zeichnung);
			drawing.scrollTo(zeichnung);
			settab = true;
		    // Editing is deferred, and the list is laid out first, so the cell of the new drawing is
		    // up to date before it enters edit mode; a later rebuild of the cell would end the edit.
		    Platform.runLater(() -> {
		    	drawing.layout();
		    	drawing.edit(drawing.getSelectionModel().getSelectedIndices().get(0));
		    });
		}
	}

    @FXML
    public void handleDrawing_Delete() {
    	if(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) return;
		if (drawing.getSelectionModel().getSelectedItems().size() == 0)
			return;
		
		AlertDialog alert = new AlertDialog(AlertType.CONFIRMATION);
		alert.setTitle(Messages.getString("DrawingController.Löschen")); //$NON-NLS-1$
		alert.setContentText(Messages.getString("DrawingController.ZeichnungLöschen")); //$NON-NLS-1$
		ButtonType buttonTypeYes = new ButtonType(Messages.getString("DrawingController.Ja"), ButtonData.YES); //$NON-NLS-1$
		ButtonType buttonTypeNo = new ButtonType(Messages.getString("DrawingController.Nein"), ButtonData.NO); //$NON-NLS-1$

		alert.getButtonTypes().setAll(buttonTypeYes,buttonTypeNo);
		alert.create();
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		Optional<ButtonType> result = alert.showAndWait();		
		// Only an explicit Yes deletes anything.
		if (result.get() == buttonTypeYes){
			mainApp.getDataModel().setSaved(false);
			// The first selected item's position is kept so focus can stay near the deleted
			// drawings.
			int nextFocus = drawing.getItems().indexOf(drawing.getSelectionModel().getSelectedItems().get(0));
			// The selection is copied, because clearSelection below empties the live
			// selected-items list that would otherwise be handed to deleteDrawing.
			ObservableList<Zeichnung> drawingsToDelete = FXCollections.observableArrayList(drawing.getSelectionModel().getSelectedItems());
			drawing.getSelectionModel().clearSelection();
			plan2DController.deleteDrawing(drawingsToDelete);
			if (drawing.getItems().size() > 0) {
				// The index is clamped to the shorter list. For example, with five drawings, the
				// first selected at index 4, and two deleted, three remain and min(4, 2) selects
				// index 2.
				nextFocus = Math.min(nextFocus, drawing.getItems().size() - 1);
				drawing.getSelectionModel().select(nextFocus);
				// The view scrolls only after large deletions of ten or more drawings.
				if (drawingsToDelete.size() >= 10) {
					drawing.scrollTo(nextFocus);
				}
				
			}
			if (höhle != null) höhle.setZeichnung();
		}	
	}

    @FXML
    private void handleDrawing_Export(){
    	ribbonController.handleDrawing_Export();
    }
    
    @FXML
    private void handleDrawing_Import(){
    	ribbonController.handleDrawing_Import();
	}
    
	public void exportDrawing(File file) {
		// With nothing selected or no file chosen, the method returns without writing anything or
		// showing a message.
		if (drawing.getSelectionModel().getSelectedItems().size() == 0 || file == null)
			return;
		
		// A snapshot of the selection is wrapped, so the marshalled set does not depend on later
		// selection changes.
		ObservableList<Zeichnung> selectedZeichnungen = FXCollections.observableArrayList(drawing.getSelectionModel().getSelectedItems());
		
		// Marshalling and saving XML to the file.
        try {
	        JAXBContext context = JAXBContext.newInstance(ZeichnungWrapper.class);
	        Marshaller m = context.createMarshaller();
	        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	
	        // Wrapping the selected drawings.
	        ZeichnungWrapper wrapper = new ZeichnungWrapper();
	        wrapper.setDrawings(selectedZeichnungen);
			
	        // Writes all selected drawings as one formatted XML document with the wrapper as its
	        // root.
	        m.marshal(wrapper, file);
		}catch (Exception e) { // catches ANY exception        
			// Any failure is logged and then reported with the file name placed into the localized
			// message.
			System.out.println( e.toString());
			
			AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle(Messages.getString("DrawingController.Export")); //$NON-NLS-1$
			alert.setContentText(String.format(Messages.getString("DrawingController.DateiExport"), file.getName())); //$NON-NLS-1$
			alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.showAndWait();
		}
	}

	public void importDrawing(File file) {
		if (file == null)
			return;

		ObservableList<Zeichnung> importedZeichnungen = FXCollections.observableArrayList();
		
		// Reading the XML from the file and unmarshalling it.
        try {
	        JAXBContext context = JAXBContext.newInstance(ZeichnungWrapper.class);
	        Unmarshaller um = context.createUnmarshaller();
	        
	        // No DTDs or external entities are resolved while reading.
	        XMLInputFactory xif = XMLInputFactory.newFactory();
	        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
	        ZeichnungWrapper wrapper;
	        try (FileInputStream in = new FileInputStream(file)) {
	        	// The stream reader is closed in its own finally block and the file stream by
	        	// try-with-resources, so both are closed even when unmarshalling fails.
	        	XMLStreamReader xsr = xif.createXMLStreamReader(in);
	        	try {
	        		wrapper = (ZeichnungWrapper) um.unmarshal(xsr);
	        	} finally {
	        		xsr.close();
	        	}
	        }
	        
	        importedZeichnungen = wrapper.getDrawings();
	        // Insertion index: just after the first selected drawing, or at 0 when nothing is
	        // selected. For example, a first selection at index 3 inserts the imported drawings at
	        // 4, 5 and so on, in file order.
	        int i = 0;
	        // Counting from 0 inserts the imported drawings at the top when nothing is selected or
	        // the list is empty.
	        if(drawing.getSelectionModel().getSelectedItems().size() > 0 && drawings.size() > 0) {
		        i = drawing.getItems().indexOf(drawing.getSelectionModel().getSelectedItems().get(0));
		        if(i >= 0) i++;
	        }
	        // Clearing the selection leaves only the imported drawings selected once the loop
	        // ends.
	        drawing.getSelectionModel().clearSelection();
	        
	        for(Zeichnung zeichnung : importedZeichnungen) {
	        	// Compares the first imported drawing with the ribbon's display type. A mismatch
	        	// is caught on the first pass, before any drawing is added.
	        	if(importedZeichnungen.get(0).getDisplayType() != mainApp.getDataModel().getRibbon().getDisplayType()) {
	    			AlertDialog alert = new AlertDialog(AlertType.ERROR);
	    			alert.setTitle(Messages.getString("DrawingController.Import")); //$NON-NLS-1$
	    			alert.setContentText(Messages.getString("DrawingController.DisplayType")); //$NON-NLS-1$
	    			alert.create();
	    			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
	    			alert.showAndWait();
	        		return;
	        	}
	        	// Inserts each drawing after the one before it, so file order is kept. Each select
	        	// call fires the listener, which updates the flags and redraws.
	        	drawings.add(i++, zeichnung);
	        	drawing.getSelectionModel().select(zeichnung);
	        }
	        // Die Nummern folgen wieder der Reihenfolge der Liste, so wie nach Anlegen und Löschen.
	        for (int k = 0; k < drawings.size(); k++) {
	        	// For example, drawings inserted at 4 and 5 push the old drawing at 4 to 6, and
	        	// the ids then become 0 through n−1.
	        	drawings.get(k).setDrawing_id(k);
	        }
	        
		}catch (Exception e) { // catches ANY exception        
			// Any failure while reading, checking or inserting is logged and then reported with
			// the file name placed into the localized message.
			System.out.println( e.toString());
			
			AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle(Messages.getString("DrawingController.Import")); //$NON-NLS-1$
			alert.setContentText(String.format(Messages.getString("DrawingController.DateiImport"), file.getName())); //$NON-NLS-1$
			alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.showAndWait();
		}

	}

}
