/*
 * Keeps a multi-selection list of Huf6hle entries and passes each selection change on to the other
 * controllers. A change marks the entries, recalculates and centers them in the data model,
 * reloads drawings and table lines, and redraws through drawCaves, which dispatches on the
 * ribbon's display type to the 2D, OpenTopo, map or 3D controller. The calc flag lets code-driven
 * selection changes through the listener without starting that recalculation. The print,
 * tile-copy, export and snapshot methods also choose their source node by display type, and the
 * clipboardKoor field carries a copied location to a later paste. The main app and every
 * sub-controller must be set before selection events fire, because the handlers use them without
 * null checks.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Position;
import de.bratator.bundles.Messages;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.GrafikContextMenu;
import de.bratator.enums.NordAusrichtung;
import de.bratator.model.Huf6hle;
import de.bratator.model.Koordinaten;
import de.bratator.model.Punkt;
import de.bratator.model.Select;
import de.bratator.model.Sheet;
import de.bratator.model.svg2pdf;
import de.bratator.model.svg2png;
import de.bratator.view.AlertDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Optional;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;

/** Controller für CaveList. */

public class CaveListController {

	// Preferences
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	// Hauptprogramm
	private BrataTor mainApp;

	// Sub-Controller
	private CaveSheetController cavesheetController;
	private CaveDataTableController cavedatatableController;
	private CaveDataController cavedataController;
	private ElementController elementController;
	private DrawingController drawingController;
	private BrataTorController bratatorController;
	private Plan2DController plan2DController;
	private Plan3DController plan3DController;
	private PlanOpenTopoController planopenTopoController;
	private PlanMapController planmapController;
	private RibbonController ribbonController;

	// Variablen
	private boolean calc = true; // Höhlen neu berechnen

	// Variablen
	private boolean caveSelected = false; // Anwahl Höhlen
	/**
	 * Filled by handleKoor_Copy from the data table or the map view, and read by handleKoor_Paste.
	 * Null means there is nothing to paste. A copy made while neither view is visible resets it to
	 * null.
	 */
	private Koordinaten clipboardKoor = null; // Koordinaten Zwischenspeicher
	/**
	 * Display type seen by the previous drawCaves call. It stays null until the first draw, so the
	 * first call never runs the grid-north recalculation check.
	 */
	private DisplayTypes lastDisplayType = null;
	
	// ======== Controller Fields ========

	@FXML
	private VBox caveListView;
	
	// ------- Höhlenliste -------
	@FXML
	private ListView<Huf6hle> caveList;

	/**
	 * Clicking the list header writes the number of selected entries to the status bar and gives
	 * keyboard focus back to the list.
	 */
	@FXML
	private void handleListHeader() {
		bratatorController.setStatus(Messages.getString("CaveListController.AusgewählteHöhlen") + ": " //$NON-NLS-1$ //$NON-NLS-2$
				+ caveList.getSelectionModel().getSelectedItems().size());
		caveList.requestFocus();
	}


	/**
	 * FXML calls this after field injection, before setMainApp, so the list has no items yet. It
	 * sets up the cell renderer, multi-selection and the two listeners.
	 */
	@FXML
	private void initialize() {
		caveList.setCellFactory((ListView<Huf6hle> listView) -> new CaveListCell<Huf6hle>());
		caveList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Every change to the selected indices runs setSelectedCaves, whether the user or the code
		// made it. Code that changes the selection itself switches calc off first, so the listener
		// only updates the status bar, the data panel and the ribbon toggle.
		caveList.getSelectionModel().getSelectedIndices().addListener(new ListChangeListener<Integer>() {
			@Override
			public void onChanged(ListChangeListener.Change change) {
				setSelectedCaves();
			}
		});
		caveList.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Acts only when the list gains focus, not when it loses it. The status bar then
				// shows the current selection count.
				if (newValue) { // Höhlenliste hat Focus bekommen
					bratatorController.setStatus(Messages.getString("CaveListController.AusgewählteHöhlen") + ": " //$NON-NLS-1$ //$NON-NLS-2$
							+ caveList.getSelectionModel().getSelectedItems().size());
				}
			}
		});

	}

	// ======== Allgemein ========

	/** Initialisiere die passende Referenz zum Hauptprogramm. */
	public void setMainApp(BrataTor mainApp) {
		// The list uses the data model's sorted list directly, so entries the model adds or
		// deletes appear here without further calls.
		this.mainApp = mainApp;
		// Liste anzeigen
		caveList.setItems(mainApp.getDataModel().getSortedCaveList());
	}

	/** Initialisiere Referenz zum Blatt-Controller. */
	public void setCaveSheetController(CaveSheetController cavesheetController) {
		this.cavesheetController = cavesheetController;
	}

	/** Initialisiere Referenz zum Datentabellen-Controller. */
	public void setCaveDataTableController(CaveDataTableController cavedatatableController) {
		this.cavedatatableController = cavedatatableController;
	}

	/** Initialisiere Referenz zum Höhlendaten-Controller. */
	public void setCaveDataController(CaveDataController cavedataController) {
		this.cavedataController = cavedataController;
	}

	/** Initialisiere Referenz zum Element-Controller. */
	public void setElementController(ElementController elementController) {
		this.elementController = elementController;
	}

	/** Initialisiere Referenz zum Zeichnungs-Controller. */
	public void setDarwingController(DrawingController drawingController) {
		this.drawingController = drawingController;
	}

	/** Initialisiere Referenz zum Hauptfenster-Controller. */
	public void setBrataTorController(BrataTorController bratatorController) {
		this.bratatorController = bratatorController;
	}

	/** Initialisiere Referenz zum 2D-Plan. */
	public void setPlan2DController(Plan2DController plan2DController) {
		this.plan2DController = plan2DController;
	}

	/** Initialisiere Referenz zum 3D-Plan. */
	public void setPlan3DController(Plan3DController plan3DController) {
		this.plan3DController = plan3DController;
	}

	/** Initialisiere Referenz zum OpenTopo-Plan. */
	public void setPlanOpenTopoController(PlanOpenTopoController planopenTopoController) {
		this.planopenTopoController = planopenTopoController;
	}

	/** Initialisiere Referenz zum Maps-Plan. */
	public void setPlanMapController(PlanMapController planmapController) {
		this.planmapController = planmapController;
	}

	/** Initialisiere Referenz zum Ribbon-Controller. */
	public void setRibbonController(RibbonController ribbonController) {
		this.ribbonController = ribbonController;
	}

	// ======== Eigene Methoden ========

	// -------- Höhlenauswahl --------
	public void setSelectedCaves() {
		// The first selected entry feeds the data panel and the ribbon's ring-adjust toggle. With
		// nothing selected, both are cleared. This part and the status update run even when calc
		// is off.
		if (caveList.getSelectionModel().getSelectedItems().size() >= 1) {
			cavedataController.setSelectedCave((Huf6hle) caveList.getSelectionModel().getSelectedItems().get(0));
			ribbonController.setToggleAusgleich(((Huf6hle) caveList.getSelectionModel().getSelectedItems().get(0))
					.getRingAusgleich());
		} else {
			cavedataController.setSelectedCave(null);
			ribbonController.setToggleAusgleich((ToggleButton) null);
		}
		bratatorController.setStatus(Messages.getString("CaveListController.AusgewählteHöhlen") + ": " //$NON-NLS-1$ //$NON-NLS-2$
				+ caveList.getSelectionModel().getSelectedItems().size());
		// The heavy work below is skipped when calc is off, when the selection is empty, or when
		// the model has no current view (Ansicht) yet.
		if (!calc)
			return;
		if (caveList.getSelectionModel().getSelectedItems().size() == 0)
			return;
		if (mainApp.getDataModel().getAnsicht() == null)
			return;

		// A new selection counts as an unsaved change, and the model's Excel flag is cleared.
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().setExcel(false);

		// wähle die ausgewählten Höhlen im Höhlenblatt
		for (Huf6hle höhle : caveList.getItems()) {
			höhle.setSelected(false);
		}
		for (Huf6hle höhle : caveList.getSelectionModel().getSelectedItems()) {
			höhle.setSelected(true);
		}

		// Höhle in Höhlendaten anzeigen
		if (caveList.getSelectionModel().getSelectedItems().size() >= 1)
			cavedataController.setSelectedCave((Huf6hle) caveList.getSelectionModel().getSelectedItems().get(0));
		// Layout lesen
		drawingController.loadDrawing(caveList.getSelectionModel().getSelectedItems());
		// Drawings are loaded for the selected entries first, then the drawing controller restores
		// its own selection state.
		drawingController.loadSelections();
		// Datentabelle lesen
		cavedatatableController.setSelectedLines(caveList.getSelectionModel().getSelectedItems());
		// Höhlen berechnen
		mainApp.getDataModel().calcCaves(caveList.getSelectionModel().getSelectedItems());
		// The model calculates the selected entries and then centers them. Both steps finish
		// before the view is cleared and redrawn below.
		mainApp.getDataModel().centerCaves();

		// caveSelected is true only while this drawCaves call runs. In the ANIMATION and VOLUMEN
		// branches it resets the 3D view position and the three default positions. Draws from any
		// other caller keep the existing camera.
		caveSelected = true;
		// Zeichne Höhlen
		mainApp.getDataModel().getAnsicht().deleteAllTeilblätter();
		mainApp.getDataModel().getAnsicht().resetTeilblätter();
		// Drawing happens first. The filtered draw data is then set once more for the current
		// selection, and the ribbon switches to the overview plan.
		drawCaves(); // zeichnet die Höhlen neu
		mainApp.getDataModel().setFilteredDrawData(caveList.getSelectionModel().getSelectedItems());
		ribbonController.handlePlan_Übersicht();
		// Reset right away, so later redraws keep the camera positions the user has chosen.
		caveSelected = false;

	}

	// -------- Anwahl Planblatt --------
	public void loadSelectedCaves() {
		// Passes the current selection to the data table without any recalculation.
		cavedatatableController.setSelectedLines(caveList.getSelectionModel().getSelectedItems());
	}

	/**
	 * Replaces the sheet's stored selection with one Select per selected entry, in the order of
	 * the selected-items list. loadSheetCaves reads it back.
	 */
	public void saveSheetCaves(Sheet sheet) {
		sheet.getSelect().clear();
		for (Huf6hle höhle : caveList.getSelectionModel().getSelectedItems()) {
			sheet.getSelect().add(new Select(höhle));
		}
	}

	/**
	 * calc stays off while the selection is rebuilt, so each select call below only updates the
	 * status bar, the data panel and the toggle. No recalculation or redraw is started here.
	 */
	public void loadSheetCaves(Sheet sheet) {
		calc = false;
		for (Huf6hle höhle : caveList.getItems()) {
			höhle.setSelected(false);
		}
		caveList.getSelectionModel().clearSelection();
		for (Select select : sheet.getSelect()) {
			// Stored entries that are no longer in the list, for example deleted ones, are
			// skipped. Only the ones still present are selected and flagged.
			if (caveList.getItems().contains(select.getCave())) {
				caveList.getSelectionModel().select(select.getCave());
				select.getCave().setSelected(true);
			}
		}
		// selektiertes Element anzeigen
		if (caveList.getSelectionModel().getSelectedItems().size() > 0)
			caveList.scrollTo((Huf6hle) caveList.getSelectionModel().getSelectedItems().get(0));
		else {
			// If none of the stored entries is present, the first row is selected instead so that
			// a non-empty list still shows a selection. Its selected flag is not set here.
			caveList.getSelectionModel().clearAndSelect(0);
			caveList.scrollTo(0);
		}
		// calc is switched back on only after the whole selection is rebuilt. From then on, user
		// clicks trigger full recalculation again.
		calc = true;
	}

	/**
	 * Rebuilds the list selection from each entry's isSelected flag, the reverse of the copying in
	 * setSelectedCaves. i tracks the row index because rows are selected with select(int). For
	 * example, flags false, true, true select rows 1 and 2.
	 */
	public void loadSelections() {
		int i = 0;
		calc = false;
		caveList.getSelectionModel().clearSelection();
		for (Huf6hle höhle : caveList.getItems()) {
			if (höhle.isSelected())
				caveList.getSelectionModel().select(i);
			i++;
		}
		// selektiertes Element anzeigen
		if (caveList.getSelectionModel().getSelectedItems().size() > 0)
			caveList.scrollTo((Huf6hle) caveList.getSelectionModel().getSelectedItems().get(0));
		else {
			caveList.getSelectionModel().clearAndSelect(0);
			caveList.scrollTo(0);
		}
		calc = true;
	}
	

	/** erzeugt und selektiert eine neue Höhle, falls die Liste leer ist*/

	public void addFirstCave() {
		// Acts only when the list is empty. newCave gets the current, empty selection, and the new
		// entry is named with the localized default name.
		if (caveList.getItems().size() == 0) {
			// Neue Höhle anlegen
			Huf6hle höhle = mainApp.getDataModel().newCave(caveList.getSelectionModel().getSelectedItems());
			höhle.setName(Messages.getString("CaveListController.Höhle")); //$NON-NLS-1$
			// calc is on here, so selecting row 0 runs the full setSelectedCaves path for the new
			// entry.
			caveList.getSelectionModel().clearAndSelect(0);
			drawingController.setVisible(false);
			cavedataController.setVisible(true);
			elementController.setVisible(false);
			// The focus request is put off with Platform.runLater until the current FX event has
			// finished, after the data panel has just been made visible.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					cavedataController.requestFocus();
				}
			});
		}

	}

	/** selektiert Höhle wenn noch keine selektiert ist*/
	
	public void setSelectFirstCave() {
		// Selects row 0 only when nothing is selected and the list is not empty. calc is off
		// during the selection, so no recalculation or redraw follows.
		caveList.requestFocus();
		if ((caveList.getSelectionModel().getSelectedItems().size() == 0) && (caveList.getItems().size() > 0)) {
			calc = false;
			caveList.getSelectionModel().clearAndSelect(0);
			caveList.scrollTo(0);
			calc = true;
			for (Huf6hle höhle : caveList.getItems()) {
				höhle.setSelected(false);
			}
			// Because the recalculation path was bypassed, the flags are set by hand: all cleared,
			// then only the first entry marked. This matches what setSelectedCaves would have
			// recorded.
			caveList.getItems().get(0).setSelected(true);
		}
	}

	// -------- Höhlenauswahl --------
	@FXML
	public void handleCave_Delete() {
		// Nothing happens with an empty selection. Otherwise the user must confirm with the
		// localized Yes button before anything is deleted.
		if (caveList.getSelectionModel().getSelectedItems().size() == 0)
			return;
		// Löschabfrage anzeigen
		AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
		alert.setTitle(Messages.getString("CaveListController.Löschen")); //$NON-NLS-1$
		alert.setContentText(Messages.getString("CaveListController.HöhlenLöschen")); //$NON-NLS-1$

		ButtonType buttonTypeYes = new ButtonType(Messages.getString("CaveListController.Ja"), ButtonBar.ButtonData.YES); //$NON-NLS-1$
		ButtonType buttonTypeNo = new ButtonType(Messages.getString("CaveListController.Nein"), ButtonBar.ButtonData.NO); //$NON-NLS-1$
		alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
		alert.create();
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

		Optional<ButtonType> result = alert.showAndWait();
		if (result.get() == buttonTypeYes) {
			// ... user chose "Yes"
			mainApp.getDataModel().setSaved(false);
			mainApp.getDataModel().setExcel(false);
			// calc stays off while the selection is cleared and the model deletes, so the listener
			// does not recalculate entries that are about to disappear.
			calc = false;
			// Höhlen löschen
			int nextFocus = caveList.getItems().indexOf(caveList.getSelectionModel().getSelectedItems().get(0));
			// A copy is needed because clearSelection below empties the live selected-items list
			// that getSelectedItems returns.
			ObservableList<Huf6hle> cavesToDelete = FXCollections.observableArrayList(caveList.getSelectionModel().getSelectedItems());
			caveList.getSelectionModel().clearSelection();
			mainApp.getDataModel().deleteCaves(cavesToDelete);
			calc = true;
			if (caveList.getItems().size() > 0) {
				// The remembered row is clamped to the new last index. Example: 5 rows, the entry
				// at index 4 is deleted, 4 remain, and nextFocus = min(4, 3) = 3. The select call
				// runs with calc on, so the new selection is recalculated and drawn.
				nextFocus = Math.min(nextFocus, caveList.getItems().size() - 1);
				caveList.getSelectionModel().select(nextFocus);

				// The list scrolls to the new selection only after a large delete of 10 or more
				// entries. Smaller deletes keep the current scroll position.
				if (cavesToDelete.size() >= 10)
					caveList.scrollTo(nextFocus);
			} else {
				// With the list now empty, the drawing, data, element, 2D, 3D and map panels are
				// hidden, and the drawing items are cleared.
				drawingController.setVisible(false);
				cavedataController.setVisible(false);
				elementController.setVisible(false);
				drawingController.setItems(null);
				plan2DController.setVisible(false);
				plan3DController.setVisible(false);
				planmapController.setVisible(false);

			}
		}

	}

	@FXML
	public void handleCave_New() {
		// Switches the ribbon to the data view first. newCave then gets the current selection, and
		// the new entry becomes the only selected one, which runs setSelectedCaves because calc is
		// on. After that the data panel is shown and focused.
		mainApp.getDataModel().setSaved(false);
		ribbonController.handleView_Daten();
		Huf6hle höhle = mainApp.getDataModel().newCave(caveList.getSelectionModel().getSelectedItems());
		caveList.getSelectionModel().clearSelection();
		caveList.getSelectionModel().select(höhle);
		drawingController.setVisible(false);
		cavedataController.setVisible(true);
		cavedataController.requestFocus();
		elementController.setVisible(false);
		// Unlike a plain selection change, which clears the Excel flag, creating an entry sets it.
		mainApp.getDataModel().setExcel(true);
	}

	// -------- Koordinaten --------
	/** Gibt die Koordinaten der ersten selektierten Höhle zurück. */
	public Koordinaten getLocation() {
		// Returns null when nothing is selected, or when latitude and longitude are both exactly
		// 0. That pair is treated as having no position, even though the altitude may be set.
		if (caveList.getSelectionModel().getSelectedItems().size() == 0)
			return null;
		// Koordinaten nur von der ersten Höhle ermitteln
		double lat = caveList.getSelectionModel().getSelectedItems().get(0).getLat();
		double lon = caveList.getSelectionModel().getSelectedItems().get(0).getLon();
		double alt = caveList.getSelectionModel().getSelectedItems().get(0).getAlt();

		if ((lat == 0) && (lon == 0))
			return null;
		Koordinaten koor = new Koordinaten();
		koor.setWGS(lat, lon);
		koor.setAlt(alt);

		return koor;
	}

	// -------- Höhlen laden --------
	@FXML
	private void handleCave_Load() {
		// Loading is delegated completely to the ribbon controller.
		ribbonController.handleCave_Load();

	}

	// ==================== Koordinaten kopieren/einfügen =====================================

	@FXML
	public void handleKoor_Copy() {

		// The source is chosen by which view is visible: the data table first, then the map. Each
		// found location goes to the status bar and, through setClipboard, to the clipboard as
		// text.
		if (cavedatatableController.isVisible()) {
			clipboardKoor = cavedatatableController.getLocation();
			if (clipboardKoor != null) {
				// Latitude and longitude are formatted with 7 decimals and altitude with 2
				// decimals plus " m". For example, latitude 47.5 is shown as 47.5000000°.
				// String.format uses the default locale, so the decimal separator follows the
				// system locale.
				String status = Messages.getString("CaveListController.Breite") + ": " + String.format("%.7f", clipboardKoor.getLat()) + "°, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						+ Messages.getString("CaveListController.Länge") + ": " + String.format("%.7f", clipboardKoor.getLon()) + "°, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						+ Messages.getString("CaveListController.Höhe") + ": " + String.format("%.2f", clipboardKoor.getAlt()) + " m"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				bratatorController.setStatus(status);
				bratatorController.setClipboard(status);
			}
		} else if (planmapController.isVisible()) {
			clipboardKoor = planmapController.getLocation();
			if (clipboardKoor != null) {
				String status = Messages.getString("CaveListController.Breite") + ": " + String.format("%.7f", clipboardKoor.getLat()) + "°, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						+ Messages.getString("CaveListController.Länge") + ": " + String.format("%.7f", clipboardKoor.getLon()) + "°, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						+ Messages.getString("CaveListController.Höhe") + ": " + String.format("%.2f", clipboardKoor.getAlt()) + " m"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				bratatorController.setStatus(status);
				bratatorController.setClipboard(status);
			}
		} else {
			// With neither view visible, the graphics context-menu preference is set to
			// KOORDINATEN, and the stored coordinates, status and clipboard text are cleared.
			prefs.put("grafikContextMenu", GrafikContextMenu.KOORDINATEN.toString()); //$NON-NLS-1$
			clipboardKoor = null;
			bratatorController.setStatus(""); //$NON-NLS-1$
			bratatorController.setClipboard(""); //$NON-NLS-1$
		}
	}

	@FXML
	public void handleKoor_Paste() {
		// Pasting needs stored coordinates and exactly one selected entry. With two or more
		// selected, nothing happens and no dialog appears.
		if ((clipboardKoor != null) && (caveList.getSelectionModel().getSelectedItems().size() == 1)) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("CaveListController.KoordinatenSetzen")); //$NON-NLS-1$
			alert.setContentText(Messages.getString("CaveListController.KoordinatenÜberschreiben")); //$NON-NLS-1$

			ButtonType buttonTypeYes = new ButtonType(Messages.getString("CaveListController.Ja"), ButtonBar.ButtonData.YES); //$NON-NLS-1$
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("CaveListController.Nein"), ButtonBar.ButtonData.NO); //$NON-NLS-1$
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
			alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == buttonTypeYes) {
				mainApp.getDataModel().setSaved(false);
				// The location is written through the data controller, which setSelectedCaves gave
				// the first selected entry. The model is marked unsaved.
				cavedataController.setLocation(clipboardKoor);
			}
		}
	}

	// ==================== Getter/Setter =====================================

	public Koordinaten getClipboardKoor() {
		return clipboardKoor;
	}

	public void setClipboardKoor(Koordinaten clipboardKoor) {
		this.clipboardKoor = clipboardKoor;
	}

	/**
	 * Shows the selection count before taking focus, the same as when the list gains focus itself.
	 */
	public void requestFocus() {
		bratatorController.setStatus(Messages.getString("CaveListController.AusgewählteHöhlen") + ": " //$NON-NLS-1$ //$NON-NLS-2$
				+ caveList.getSelectionModel().getSelectedItems().size());
		caveList.requestFocus();
	}

	/**
	 * Returns JavaFX's live selected-items list, which changes with the selection. Callers that
	 * need a fixed set must copy it, as handleCave_Delete does.
	 */
	public ObservableList<Huf6hle> getSelectedCaves() {
		return caveList.getSelectionModel().getSelectedItems();
	}

	// ==================== Zeichnen =====================================

	/** Zeichnet alle Höhlen neu. */

	public void drawCaves() {
		Long lastTime = System.currentTimeMillis();

		// Beim Wechsel zu oder von OpenTopo mit Gitter-Nord die Höhlen neu berechnen
		if ((lastDisplayType != null) && (mainApp.getDataModel().getRibbon().getNordAusrichtung() == NordAusrichtung.GITTER)) {
			if (((lastDisplayType != DisplayTypes.OPENTOPO) && (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.OPENTOPO))
					|| ((lastDisplayType == DisplayTypes.OPENTOPO) && (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.OPENTOPO))) {
				mainApp.getDataModel().calcSelectedCaves(caveList.getSelectionModel().getSelectedItems());
			}
		}
		// Recorded before the switch, so the next call compares against the type drawn now.
		lastDisplayType = mainApp.getDataModel().getRibbon().getDisplayType();

		// Each case points the plan controller and the ribbon at one view object. It refreshes the
		// filtered data for the selection, calculates the view, and then loads the lines. The
		// filtered data is set before the lines load because the loaders take it as arguments.
		switch (mainApp.getDataModel().getRibbon().getDisplayType()) {
		// The data view has no plan drawing, so the drawing items are cleared and the ribbon's
		// drawing state is reset.
		case DATEN:
			drawingController.setItems(null);
			ribbonController.resetZeichnung();
			mainApp.getDataModel().getAnsichtDaten().calcAnsicht(caveList.getSelectionModel().getSelectedItems());
			ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtDaten());
			break;
		// Plan view. The drawing layout is loaded only when the ribbon has layout drawing on. The
		// lines are drawn together with the selected sheets from the sheet controller.
		case GRUNDRISS:
			plan2DController.setAnsicht(mainApp.getDataModel().getAnsichtGrundriss());
			ribbonController.setAnsicht(mainApp.getDataModel().getAnsichtGrundriss());
			if (mainApp.getDataModel().getRibbon().isLayoutZeichnung())
				plan2DController.loadDrawing(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().setFilteredDrawData(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().setFilteredGrayData(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().getAnsichtGrundriss().calcAnsicht(caveList.getSelectionModel().getSelectedItems());
			ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtGrundriss());
			plan2DController.load2DLines(cavesheetController.getSelectedSheets(),
					caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(),
					mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(),
					mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
			break;
		// Same sequence as the plan view, using the longitudinal-section view object.
		case LÄNGSSCHNITT:
			plan2DController.setAnsicht(mainApp.getDataModel().getAnsichtLängsschnitt());
			ribbonController.setAnsicht(mainApp.getDataModel().getAnsichtLängsschnitt());
			if (mainApp.getDataModel().getRibbon().isLayoutZeichnung())
				plan2DController.loadDrawing(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().setFilteredDrawData(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().setFilteredGrayData(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().getAnsichtLängsschnitt().calcAnsicht(caveList.getSelectionModel().getSelectedItems());
			ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtLängsschnitt());
			plan2DController.load2DLines(cavesheetController.getSelectedSheets(),
					caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(),
					mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(),
					mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
			break;
		// Same sequence as the plan view, using the profile view object.
		case PROFIL:
			plan2DController.setAnsicht(mainApp.getDataModel().getAnsichtProfil());
			ribbonController.setAnsicht(mainApp.getDataModel().getAnsichtProfil());
			if (mainApp.getDataModel().getRibbon().isLayoutZeichnung())
				plan2DController.loadDrawing(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().setFilteredDrawData(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().setFilteredGrayData(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().getAnsichtProfil().calcAnsicht(caveList.getSelectionModel().getSelectedItems());
			ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtProfil());
			plan2DController.load2DLines(cavesheetController.getSelectedSheets(),
					caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(),
					mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(),
					mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
			break;
		// Plan drawing is not used here, so drawing items are cleared, and the OpenTopo controller
		// gets the selected sheets together with the filtered data.
		case OPENTOPO:
			drawingController.setItems(null);
			ribbonController.resetZeichnung();
			planopenTopoController.setAnsicht(mainApp.getDataModel().getAnsichtOpenTopo());
			ribbonController.setAnsicht(mainApp.getDataModel().getAnsichtOpenTopo());
			mainApp.getDataModel().setFilteredDrawData(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().setFilteredGrayData(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().getAnsichtOpenTopo().calcAnsicht(caveList.getSelectionModel().getSelectedItems());
			ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtOpenTopo());
			planopenTopoController.loadOpenTopo(cavesheetController.getSelectedSheets(),
					caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(),
					mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(),
					mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
			break;
		// Like OPENTOPO, but loadMap takes no sheets and expects the setup as its last argument.
		case MAPS:
			drawingController.setItems(null);
			ribbonController.resetZeichnung();
			planmapController.setAnsicht(mainApp.getDataModel().getAnsichtMaps());
			ribbonController.setAnsicht(mainApp.getDataModel().getAnsichtMaps());
			mainApp.getDataModel().setFilteredDrawData(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().setFilteredGrayData(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().getAnsichtMaps().calcAnsicht(caveList.getSelectionModel().getSelectedItems());
			ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtMaps());
			planmapController.loadMap(caveList.getSelectionModel().getSelectedItems(),
					mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(),
					mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben(),
					mainApp.getDataModel().getSetup());
			break;
		// 3D animation view. The camera depends on whether a fresh selection started this draw and
		// on the volume view's sync state.
		case ANIMATION:
			drawingController.setItems(null);
			ribbonController.resetZeichnung();
			plan3DController.setAnsicht(mainApp.getDataModel().getAnsichtAnimation());
			ribbonController.setAnsicht((mainApp.getDataModel().getAnsichtAnimation()));
			mainApp.getDataModel().setFilteredDrawData(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().setFilteredGrayData(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().getAnsichtAnimation().calcAnsicht(caveList.getSelectionModel().getSelectedItems());
			ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtAnimation());
			// On a fresh selection, the view position and three preset positions are rebuilt
			// around the view's center point. The presets differ only in their first value: 30,
			// 270 and 150.
			if (caveSelected) {
				mainApp.getDataModel().getAnsicht().setViewpos(new Position(30, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
				mainApp.getDataModel().getAnsicht().getPositionen().clear();
				mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(30, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
				mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(270, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
				mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(150, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
			}
			// If the volume view exists and is not initialized, and the animation view asks to
			// sync, the volume view's viewpoint and positions are taken over, starting at position
			// 0. The three presets are added if that list is empty.
			if ((mainApp.getDataModel().getAnsichtVolumen() != null)
					&& !mainApp.getDataModel().getAnsichtVolumen().isInit() && mainApp.getDataModel().getAnsichtAnimation().isSync()) {
				// Übertrage Ansichtsparameter von altem Fenster
				mainApp.getDataModel().getAnsicht().setViewpos(mainApp.getDataModel().getAnsichtVolumen().getViewpos());
				mainApp.getDataModel().getAnsicht().setPositionen(mainApp.getDataModel().getAnsichtVolumen().getPositionen());
				mainApp.getDataModel().getAnsicht().setPosition(0);
				if (mainApp.getDataModel().getAnsicht().getPositionen().size() == 0) {
					// Standard-Ansicht
					mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(30, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
					mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(270, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
					mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(150, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
				}
				// Clearing sync, init and center ends the takeover, so later redraws keep the
				// animation view's own camera until sync is set again.
				mainApp.getDataModel().getAnsichtAnimation().setCenter(false);
				mainApp.getDataModel().getAnsichtAnimation().setInit(false);
				mainApp.getDataModel().getAnsichtAnimation().setSync(false);
			}

			plan3DController.load3DLines(caveList.getSelectionModel().getSelectedItems(),
					mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(),
					mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(),
					mainApp.getDataModel().getFarben(), mainApp.getDataModel().getContour());
			break;
		// Mirror of ANIMATION with the two 3D views swapped. The volume view takes over the
		// animation view's camera when sync is set and the animation view is not initialized.
		case VOLUMEN:
			drawingController.setItems(null);
			ribbonController.resetZeichnung();
			plan3DController.setAnsicht(mainApp.getDataModel().getAnsichtVolumen());
			ribbonController.setAnsicht(mainApp.getDataModel().getAnsichtVolumen());
			mainApp.getDataModel().setFilteredDrawData(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().setFilteredGrayData(caveList.getSelectionModel().getSelectedItems());
			mainApp.getDataModel().getAnsichtVolumen().calcAnsicht(caveList.getSelectionModel().getSelectedItems());
			ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtVolumen());
			if (caveSelected) {
				mainApp.getDataModel().getAnsicht().setViewpos(new Position(30, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
				mainApp.getDataModel().getAnsicht().getPositionen().clear();
				mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(30, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
				mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(270, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
				mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(150, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
			}
			if ((mainApp.getDataModel().getAnsichtAnimation() != null)
					&& !mainApp.getDataModel().getAnsichtAnimation().isInit() && mainApp.getDataModel().getAnsichtVolumen().isSync()) {
				// Übertrage Ansichtsparameter von altem Fenster
				mainApp.getDataModel().getAnsicht().setViewpos(mainApp.getDataModel().getAnsichtAnimation().getViewpos());
				mainApp.getDataModel().getAnsicht().setPositionen(mainApp.getDataModel().getAnsichtAnimation().getPositionen());
				mainApp.getDataModel().getAnsicht().setPosition(0);
				if (mainApp.getDataModel().getAnsicht().getPositionen().size() == 0) {
					// Standard-Ansicht
					mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(30, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
					mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(270, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
					mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(150, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
				}
				mainApp.getDataModel().getAnsichtVolumen().setCenter(false);
				mainApp.getDataModel().getAnsichtVolumen().setInit(false);
				mainApp.getDataModel().getAnsichtVolumen().setSync(false);
			}
			plan3DController.load3DLines(caveList.getSelectionModel().getSelectedItems(),
					mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(),
					mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(),
					mainApp.getDataModel().getFarben(), mainApp.getDataModel().getContour());
			break;
		// Any other type falls back to the data view.
		default:
			drawingController.setItems(null);
			ribbonController.resetZeichnung();
			mainApp.getDataModel().getAnsichtDaten().calcAnsicht(caveList.getSelectionModel().getSelectedItems());
			ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtDaten());
		}

	}

	/**
	 * druckt Höhlen in der angegebenen größe, nur die Ansicht im display
	 */
	public Node printCaves(double width, double height) {
		// Returns null with an empty selection, and also for DATEN or any type not listed below.
		if (caveList.getSelectionModel().getSelectedItems().size() == 0)
			return null;
		switch (mainApp.getDataModel().getRibbon().getDisplayType()) {
		case GRUNDRISS:
		case LÄNGSSCHNITT:
		case PROFIL:
			// Scale is print dpi / 72, with the preference defaulting to 300, so 300 / 72 ≈ 4.167.
			// The plan is rendered at width × 4.167, for example 500 pt becomes about 2083 units,
			// and then scaled back by 1 / 4.167. The node keeps the requested size while the
			// content is drawn at print resolution.
			double scale2D = prefs.getInt("printdpi", 300) / 72.0; //$NON-NLS-1$
			Node node2D = plan2DController.print2DLines(cavesheetController.getSelectedSheets(),
					caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(),
					mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(),
					mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben(), width * scale2D,
					height * scale2D, scale2D);
			node2D.getTransforms().add(new Scale(1 / scale2D, 1 / scale2D));
			return node2D;
		case OPENTOPO:
			// The live OpenTopo node is captured as an image and fitted to the page by the smaller
			// of the two ratios, then centered. Example: a 800×600 image on a 400×400 page gives
			// scale 0.5, a drawn size of 400×300, and a translate of (0, 50).
			Node nodeOpenTopo = planopenTopoController.getNode();
			WritableImage writableImageOpenTopo = nodeOpenTopo.snapshot(new SnapshotParameters(), null);
			nodeOpenTopo = new ImageView(writableImageOpenTopo);
			double scaleOpenTopo = Math.min(width / nodeOpenTopo.getBoundsInParent().getWidth(),
					height / nodeOpenTopo.getBoundsInParent().getHeight());
			nodeOpenTopo.getTransforms()
					.add(new Translate((width - scaleOpenTopo * nodeOpenTopo.getBoundsInParent().getWidth()) / 2,
							(height - scaleOpenTopo * nodeOpenTopo.getBoundsInParent().getHeight()) / 2));
			// Transforms apply in list order as a concatenation, so the scale works first and the
			// translate above is in page units.
			nodeOpenTopo.getTransforms().add(new Scale(scaleOpenTopo, scaleOpenTopo));
			return nodeOpenTopo;
		// Same snapshot, fit and centering as OPENTOPO, using the map node.
		case MAPS:
			Node nodeMaps = planmapController.getNode();
			WritableImage writableImageMaps = nodeMaps.snapshot(new SnapshotParameters(), null);
			nodeMaps = new ImageView(writableImageMaps);
			double scaleMaps = Math.min(width / nodeMaps.getBoundsInParent().getWidth(),
					height / nodeMaps.getBoundsInParent().getHeight());
			nodeMaps.getTransforms().add(new Translate((width - scaleMaps * nodeMaps.getBoundsInParent().getWidth()) / 2,
					(height - scaleMaps * nodeMaps.getBoundsInParent().getHeight()) / 2));
			nodeMaps.getTransforms().add(new Scale(scaleMaps, scaleMaps));
			return nodeMaps;
		case ANIMATION:
			// The animation view is re-rendered at print resolution by plan3DController, with the
			// same dpi / 72 scaling and scale-back as the 2D plans.
			double scaleAnimation = prefs.getInt("printdpi", 300) / 72.0; //$NON-NLS-1$
			Node nodeAnimation = plan3DController.print3DLines(caveList.getSelectionModel().getSelectedItems(),
					mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(),
					mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(),
					mainApp.getDataModel().getFarben(), mainApp.getDataModel().getContour(), width * scaleAnimation,
					height * scaleAnimation, scaleAnimation);
			nodeAnimation.getTransforms().add(new Scale(1 / scaleAnimation, 1 / scaleAnimation));
			return nodeAnimation;
		case VOLUMEN:
			// The volume view is captured as an image, like OPENTOPO, instead of being
			// re-rendered.
			Node nodeVolumen = plan3DController.getNode();
			WritableImage writableImageVolumen = nodeVolumen.snapshot(new SnapshotParameters(), null);
			nodeVolumen = new ImageView(writableImageVolumen);
			double scaleVolumen = Math.min(width / nodeVolumen.getBoundsInParent().getWidth(),
					height / nodeVolumen.getBoundsInParent().getHeight());
			nodeVolumen.getTransforms()
					.add(new Translate((width - scaleVolumen * nodeVolumen.getBoundsInParent().getWidth()) / 2,
							(height - scaleVolumen * nodeVolumen.getBoundsInParent().getHeight()) / 2));
			nodeVolumen.getTransforms().add(new Scale(scaleVolumen, scaleVolumen));
			return nodeVolumen;
		}
		return null;
	}

	/**
	 * druckt die Höhlen in Teilblätter
	 */
	public boolean printTeilblätter(PrinterJob job, double width, double height) {
		// Returns false with an empty selection. Otherwise each marked tile of the view's
		// Teilblatt grid goes to the job as its own page.
		if (caveList.getSelectionModel().getSelectedItems().size() == 0)
			return false;
		double scale = prefs.getInt("printdpi", 300) / 72.0; //$NON-NLS-1$
		// The page counter exists only for the status message and counts printed tiles, not grid
		// cells.
		int seite = 1;
		// Rows run downward from MaxY minus one tile height, and columns run rightward from MinX,
		// one tile per step. The 0.01 margins stop a tile that only touches a bound by rounding.
		// Example: MinX 0, MaxX 30, width 10 gives x = 0, 10, 20. MaxY 20, MinY 0, height 10 gives
		// y = 10, 0.
		for (double y = mainApp.getDataModel().getAnsicht().getTeilblattMaxY()
				- mainApp.getDataModel().getAnsicht().getTeilblattY(); y >= mainApp.getDataModel().getAnsicht()
				.getTeilblattMinY()
				- mainApp.getDataModel().getAnsicht().getTeilblattY() + 0.01; y -= mainApp.getDataModel().getAnsicht()
				.getTeilblattY()) {
			for (double x = mainApp.getDataModel().getAnsicht().getTeilblattMinX(); x <= mainApp.getDataModel()
					.getAnsicht().getTeilblattMaxX() - 0.01; x += mainApp.getDataModel().getAnsicht()
					.getTeilblattX()) {
				// prüfe, ob das Teilblatt gedruckt werden soll
				for (Punkt p : mainApp.getDataModel().getAnsicht().getTeilblattAuswahl()) {
					// A tile is printed only if at least one point of TeilblattAuswahl lies in its
					// half-open range [x, x + width) × [y, y + height). A point on a shared edge
					// belongs to the tile on the right or above.
					if ((p.x >= x) && (p.x < x + mainApp.getDataModel().getAnsicht().getTeilblattX())
							&& (p.y >= y)
							&& (p.y < y + mainApp.getDataModel().getAnsicht().getTeilblattY())) {
						bratatorController.setStatus(Messages.getString("CaveListController.DruckePlanseite") //$NON-NLS-1$
								+ ": " + seite++); //$NON-NLS-1$
						Punkt pmin = new Punkt(x, y);
						Punkt pmax = new Punkt(x + mainApp.getDataModel().getAnsicht().getTeilblattX(),
								y + mainApp.getDataModel().getAnsicht().getTeilblattY());
						Node node = plan2DController.printTeilblatt(cavesheetController.getSelectedSheets(),
								caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel()
										.getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(),
								mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(),
								mainApp.getDataModel().getFarben(), width * scale, height * scale, scale, pmin, pmax,
								true);
						node.getTransforms().add(new Scale(1 / scale, 1 / scale));
						// A failed page stops the whole run and returns false. Pages already sent
						// stay printed.
						boolean success = job.printPage(node);
						if (!success) {
							bratatorController.setStatus(""); //$NON-NLS-1$
							return false;
						}
						// Leaves the point loop after printing, so a tile that holds several
						// marked points is printed once.
						break;
					}
				}
			}
		}
		bratatorController.setStatus(""); //$NON-NLS-1$
		return true;
	}

	/**
	 * kopiert das Teilblatt, das die Koordinaten auswahlX/auswahlY enthält, in
	 * die Zwischenablage; löscht die Zwischenablage, falls kein Bild erzeugt wurde
	 */
	public boolean copyTeilblatt(double auswahlX, double auswahlY) {
		// Returns false with an empty selection.
		if (caveList.getSelectionModel().getSelectedItems().size() == 0)
			return false;

		// Breite und Höhe in Point
		double width = mainApp.getDataModel().getAnsicht().getTeilblattX()
				/ mainApp.getDataModel().getAnsicht().getMaßstabDouble() * 100.0 / 2.54 * 72.0;
		// in point (2.54cm pro Inch)
		double height = mainApp.getDataModel().getAnsicht().getTeilblattY()
				/ mainApp.getDataModel().getAnsicht().getMaßstabDouble() * 100.0 / 2.54 * 72.0;
		// in point

		double scale = prefs.getInt("printdpi", 300) / 72.0; //$NON-NLS-1$

		for (double y = mainApp.getDataModel().getAnsicht().getTeilblattMaxY()
				- mainApp.getDataModel().getAnsicht().getTeilblattY(); y >= mainApp.getDataModel().getAnsicht()
				.getTeilblattMinY()
				- mainApp.getDataModel().getAnsicht().getTeilblattY() + 0.01; y -= mainApp.getDataModel().getAnsicht()
				.getTeilblattY()) {
			for (double x = mainApp.getDataModel().getAnsicht().getTeilblattMinX(); x <= mainApp.getDataModel()
					.getAnsicht().getTeilblattMaxX() - 0.01; x += mainApp.getDataModel().getAnsicht()
					.getTeilblattX()) {
				// prüfe, ob das Teilblatt gedruckt werden soll
				boolean drucken = false;
				// Uses the same grid walk and half-open hit test as printTeilblätter, but against
				// the single given point. If the point lies in no tile, nothing is copied and the
				// method still returns true.
				if ((auswahlX >= x) && (auswahlX < x + mainApp.getDataModel().getAnsicht().getTeilblattX())
						&& (auswahlY >= y)
						&& (auswahlY < y + mainApp.getDataModel().getAnsicht().getTeilblattY())) {
					drucken = true;
				}
				if (drucken == false)
					continue;

				Punkt pmin = new Punkt(x, y);
				Punkt pmax = new Punkt(x + mainApp.getDataModel().getAnsicht().getTeilblattX(),
						y + mainApp.getDataModel().getAnsicht().getTeilblattY());

				// The last argument is false here, while the print paths pass true.
				Node node = plan2DController.printTeilblatt(cavesheetController.getSelectedSheets(),
						caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(),
						mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(),
						mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben(), width * scale,
						height * scale, scale, pmin, pmax, false);
				Clipboard clipboard = Clipboard.getSystemClipboard();

				// Bild in Zwischenablage
				if (node != null) {
					try {
						WritableImage image = node.snapshot(new SnapshotParameters(), null);
						ClipboardContent content = new ClipboardContent();
						content.putImage(image);
						clipboard.setContent(content);
					} catch (Exception e) {
						System.out.println(e.toString());
						AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
						alert.setTitle(Messages.getString("CaveListController.Fehler")); //$NON-NLS-1$
						alert.setContentText(Messages.getString("CaveListController.FehlerSpeicher")); //$NON-NLS-1$
						alert.create();
						alert.showAndWait();
						alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
						ribbonController.handleView_Setup_Allgemein();
						return false;
					}
				} else {
					clipboard.clear();
				}
				// Only one tile can contain the point, so the column loop ends after it. The row
				// loop keeps running but finds no further match.
				break;
			}
		}
		return true;

	}

	/**
	 * Prints the whole overview as one page. Returns false with an empty selection or when the job
	 * rejects the page.
	 */
	public boolean printÜbersicht(PrinterJob job, double width, double height) {
		if (caveList.getSelectionModel().getSelectedItems().size() == 0)
			return false;
		double scale = prefs.getInt("printdpi", 300) / 72.0; //$NON-NLS-1$
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		// calcÜbersicht fills the two empty points as output parameters with the overview bounds
		// used for the page.
		plan2DController.calcÜbersicht(pmin, pmax);
		bratatorController.setStatus(Messages.getString("CaveListController.DruckeÜbersicht")); //$NON-NLS-1$
		Node node = plan2DController.printTeilblatt(cavesheetController.getSelectedSheets(),
				caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(),
				mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(),
				mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben(), width * scale, height * scale,
				scale, pmin, pmax, true);
		// Same dpi / 72 render-and-scale-back as the tile pages.
		node.getTransforms().add(new Scale(1 / scale, 1 / scale));
		boolean success = job.printPage(node);
		if (!success) {
			bratatorController.setStatus(""); //$NON-NLS-1$
			return false;
		}
		bratatorController.setStatus(""); //$NON-NLS-1$
		return true;
	}

	/**
	 * The SVG is always written first, bounded by the drawing extent. If that fails, nothing else
	 * is produced. The first non-null of the PDF, KMZ, KML and PNG files then decides the
	 * follow-up, so only one of them is handled per call.
	 */
	public void exportPlan(File svgFile, File pdfFile, File pngFile, File kmlFile, File kmzFile) {
		if (caveList.getSelectionModel().getSelectedItems().size() == 0)
			return;
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		// Drawings are calculated before the view's draw bounds are read. The fresh Punkt objects
		// above are replaced by those bounds.
		plan2DController.calcDrawings();
		pmin = mainApp.getDataModel().getAnsicht().getMinDraw();
		pmax = mainApp.getDataModel().getAnsicht().getMaxDraw();
		if (!plan2DController.exportPlan(svgFile, cavesheetController.getSelectedSheets(),
				caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredCaveData(),
				mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(),
				mainApp.getDataModel().getFarben(), new Point2D(pmin.x, pmin.y), new Point2D(pmax.x, pmax.y))) {
			return;
		}

		if (pdfFile != null) {

			// The conversion runs in the svg2pdf constructor from the SVG just written.
			new svg2pdf(svgFile.toString(), pdfFile.toString());
			// The exportOpen preference, true by default, decides whether the result opens in the
			// system's default application. Open failures are only logged.
			if (prefs.getBoolean("exportOpen", true)) { // exportierte Datei öffnen
				try {
					Desktop.getDesktop().open(pdfFile);
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}
		} else if (kmzFile != null) {
			// erzeuge das png-File
			new svg2png(svgFile.toString(), pngFile.toString());
			mainApp.getDataModel().exportOverlay(kmlFile, pngFile, caveList.getSelectionModel().getSelectedItems(),
					new Point2D(pmin.x, pmin.y), new Point2D(pmax.x, pmax.y));

			// Zip zusammenbauen
			try (FileOutputStream fos = new FileOutputStream(kmzFile);
					ZipOutputStream zipOut = new ZipOutputStream(fos)) {

				// Both files are copied into the archive through one 1024-byte buffer. read
				// returns -1 at the end, which ends the loop. Each entry is named by the file name
				// alone, without directories.
				byte[] bytes = new byte[1024];
				int length;
				try (FileInputStream fis = new FileInputStream(kmlFile)) {
					ZipEntry zipEntry = new ZipEntry(kmlFile.getName());
					zipOut.putNextEntry(zipEntry);
					while ((length = fis.read(bytes)) >= 0) {
						zipOut.write(bytes, 0, length);
					}
				}

				try (FileInputStream fis = new FileInputStream(pngFile)) {
					ZipEntry zipEntry = new ZipEntry(pngFile.getName());
					zipOut.putNextEntry(zipEntry);
					while ((length = fis.read(bytes)) >= 0) {
						zipOut.write(bytes, 0, length);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle(Messages.getString("CaveListController.Fehler")); //$NON-NLS-1$
				alert.setContentText(String.format(Messages.getString("DataModel.DateiSchreiben"), kmzFile.getPath())); //$NON-NLS-1$
				alert.create();
				alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
				alert.showAndWait();
				return;
			}

			if (prefs.getBoolean("exportOpen", true)) { // exportierte Datei öffnen
				try {
					Desktop.getDesktop().open(kmzFile);
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}

		} else if (kmlFile != null) {
			// KML without an archive: the PNG overlay and the KML are written beside each other.
			new svg2png(svgFile.toString(), pngFile.toString());
			mainApp.getDataModel().exportOverlay(kmlFile, pngFile, caveList.getSelectionModel().getSelectedItems(),
					new Point2D(pmin.x, pmin.y), new Point2D(pmax.x, pmax.y));
			if (prefs.getBoolean("exportOpen", true)) { // exportierte Datei öffnen
				try {
					Desktop.getDesktop().open(kmlFile);
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}
		} else if (pngFile != null) {
			// PNG only: converted from the SVG without any overlay data.
			new svg2png(svgFile.toString(), pngFile.toString());
			if (prefs.getBoolean("exportOpen", true)) { // exportierte Datei öffnen
				try {
					Desktop.getDesktop().open(pngFile);
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}
		} else if ((svgFile != null) && prefs.getBoolean("exportOpen", true)) { // exportierte Datei öffnen
			try {
				Desktop.getDesktop().open(svgFile);
			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
	}

	/**
	 * gibt den Knoten für einen Snapshot der Höhlen zurück, basierend auf dem Display-Mode
	 */
	public Node snapshotCaves() {
		// Returns the live view node without taking a snapshot, or null when nothing is selected
		// or the type is DATEN. The 3D modes return getViewNode, while printing uses other 3D
		// sources.
		if (caveList.getSelectionModel().getSelectedItems().size() == 0)
			return null;
		switch (mainApp.getDataModel().getRibbon().getDisplayType()) {
		case GRUNDRISS:
		case LÄNGSSCHNITT:
		case PROFIL:
			return plan2DController.getNode();
		case OPENTOPO:
			return planopenTopoController.getNode();
		case MAPS:
			return planmapController.getNode();
		case ANIMATION:
		case VOLUMEN:
			return plan3DController.getViewNode();
		}
		return null;
	}
	
	/** startet die Animation*/
	
	public void startAnimation() {
		// Like each animation command below, this is passed to plan3DController only in the
		// ANIMATION or VOLUMEN display types and ignored in every other type.
		if ((mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION) || (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN)) {
				plan3DController.startAnimation();
		}
	}

	/** startet die 360°-Animation*/
	
	public void animation360() {
		if ((mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION) || (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN)) {
			// Passed on only in the two 3D display types.
			plan3DController.animation360();
		}
	}

	/** erzeugt neue animierte Position*/
	

	public void animationNew() {
		if ((mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION) || (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN)) {
			// Passed on only in the two 3D display types.
			plan3DController.animationNew();
		}
	}

	/** springt zur ersten Position*/

	public void animationFirst() {
		if ((mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION) || (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN)) {
			// Passed on only in the two 3D display types.
			plan3DController.animationFirst();
		}
	}

	/** rückt eine Animations-Position nach links*/

	public void animationLeft() {
		if ((mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION) || (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN)) {
			// Passed on only in the two 3D display types.
			plan3DController.animationLeft();
		}
	}

	/** rückt eine Animations-Position nach rechts*/
	
	public void animationRight() {
		if ((mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION) || (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN)) {
			// Passed on only in the two 3D display types.
			plan3DController.animationRight();
		}
	}

	/** springt zur letzten Animations-Position*/
	public void animationLast() {
		if ((mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION) || (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN)) {
			// Passed on only in the two 3D display types.
			plan3DController.animationLast();
		}
	}

	/** Fügt aktuelle Position vor der ausgewählten Position ein */
	
	public void animationInsert() {
		if ((mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION) || (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN)) {
			// Passed on only in the two 3D display types.
			plan3DController.animationInsert();
		}
	}

	/** überschreibt ausgewählte Position mit aktueller Position */
	
	public void animationUpdate() {
		if ((mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION) || (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN)) {
			// Passed on only in the two 3D display types.
			plan3DController.animationUpdate();
		}
	}

	/** löscht ausgewählte Position*/
	public void animationRemove() {
		if ((mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION) || (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN)) {
			// Passed on only in the two 3D display types.
			plan3DController.animationRemove();
		}
	}

	/** stoppt die automatischen Animationen*/
	public void stopAnimation() {
		// Unlike the commands above, stopping ignores the display type and is sent to the
		// OpenTopo, 2D and 3D controllers.
		planopenTopoController.stopAnimation();
		plan2DController.stopAnimation();
		plan3DController.stopAnimation();
	}

	public boolean isFocused() {
		return caveList.isFocused();
	}

	/**
	 * Lets other controllers stop selection changes from recalculating and redrawing. Whoever sets
	 * it to false must set it back to true, or later user selections will no longer redraw.
	 */
	public void setCalc(boolean calc) {
		this.calc = calc;
	}

}
