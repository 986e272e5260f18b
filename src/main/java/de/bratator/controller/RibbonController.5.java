package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.enums.DataTableFilters;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.Huf6henBezug;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.RingAusgleich;
import de.bratator.model.Huf6hle;
import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;

/**
 * Controller for the ribbon's toggle buttons and view switches. Most handlers mark the data model
 * unsaved, store the choice in the model's ribbon settings, then recalculate and redraw the
 * selected caves. Every controller field is dereferenced without a null check, so all of them must
 * be assigned before any handler fires.
 */
public class RibbonController {

	private BrataTor mainApp;

	private CaveDataTableController cavedatatableController;
	private Plan2DController plan2DController;
	private Plan3DController plan3DController;
	private PlanOpenTopoController planopenTopoController;
	private PlanMapController planmapController;
	private CaveListController cavelistController;
	private CaveDataController cavedataController;
	private ElementController elementController;
	private DrawingController drawingController;
	private SetupController setupController;
	private StatistikController statistikController;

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
	private ToggleButton toggleRowReferenzen;
	@FXML
	private ToggleButton toggleRowHilfslinien;
	@FXML
	private ToggleButton toggleRowError;

	@FXML
	private ToggleButton toggleAusgleichKein;
	@FXML
	private ToggleButton toggleAusgleichRing;
	@FXML
	private ToggleButton toggleAusgleichAuto;
	@FXML
	private ToggleButton toggleAusgleichGewicht;
	@FXML
	private ToggleButton toggleAusgleichStatistik;

	@FXML
	private ToggleButton toggleHöheEingang;
	@FXML
	private ToggleButton toggleHöheSeehöhe;

	@FXML
	private ToggleButton toggleNordGeographisch;
	@FXML
	private ToggleButton toggleNordGitter;

	@FXML
	private ToggleButton toggleViewGrundriss;
	@FXML
	private ToggleButton toggleViewSchnitt;
	@FXML
	private ToggleButton toggleViewProfil;
	@FXML
	private ToggleButton toggleViewAnimation;
	@FXML
	private ToggleButton toggleViewVolumen;
	@FXML
	private ToggleButton toggleViewOpenTopo;
	@FXML
	private ToggleButton toggleViewMap;

	@FXML
	private ToggleButton toggleViewGrundriss_Draw;
	@FXML
	private ToggleButton toggleViewSchnitt_Draw;
	@FXML
	private ToggleButton toggleViewProfil_Draw;

	@FXML
	private ToggleButton toggleRibbonExpand;
	@FXML
	private ToggleButton toggleRibbonFilter;

	/**
	 * The filter is stored before the table lines are reloaded, so the reload uses the new row
	 * filter.
	 */
	@FXML
	private void handleButton_DataTable_Row_Referenzen() {
		mainApp.getDataModel().setSaved(false);
		setToggleRow(toggleRowReferenzen);
		mainApp.getDataModel().getRibbon().setRowFilter(DataTableFilters.ROW_REFERENZEN);
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
	}

	@FXML
	private void handleButton_DataTable_Row_Hilfslinien() {
		mainApp.getDataModel().setSaved(false);
		setToggleRow(toggleRowHilfslinien);
		mainApp.getDataModel().getRibbon().setRowFilter(DataTableFilters.ROW_HILFSLINIEN);
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
	}

	@FXML
	private void handleButton_DataTable_Row_Error() {
		mainApp.getDataModel().setSaved(false);
		setToggleRow(toggleRowError);
		mainApp.getDataModel().getRibbon().setRowFilter(DataTableFilters.ROW_FEHLER);
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
	}

	/**
	 * Acts as a hand-made radio group for the two north toggles; null leaves both off.
	 */
	private void setToggleNord(ToggleButton button) {
		toggleNordGeographisch.selectedProperty().set(false);
		toggleNordGitter.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	/**
	 * A null argument throws NullPointerException; an unlisted value selects the geographic
	 * toggle.
	 */
	private void setToggleNord(NordAusrichtung nordAusrichtung) {
		switch (nordAusrichtung) {
		case GEOGRAPHISCH:
			setToggleNord(toggleNordGeographisch);
			break;
		case GITTER:
			setToggleNord(toggleNordGitter);
			break;
		default:
			setToggleNord(toggleNordGeographisch);
		}
	}

	/**
	 * The stored orientation must be set before calcAllCaves so the recalculation uses it. The
	 * caves are recentred and redrawn before handlePlan_Übersicht is called.
	 */
	@FXML
	private void handleNordGeographisch() {
		mainApp.getDataModel().setSaved(false);
		setToggleNord(toggleNordGeographisch);
		mainApp.getDataModel().getRibbon().setNordAusrichtung(NordAusrichtung.GEOGRAPHISCH);
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		mainApp.getDataModel().centerCaves();

		cavelistController.drawCaves();
		handlePlan_Übersicht();
	}

	@FXML
	private void handleNordGitter() {
		mainApp.getDataModel().setSaved(false);
		setToggleNord(toggleNordGitter);
		mainApp.getDataModel().getRibbon().setNordAusrichtung(NordAusrichtung.GITTER);
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		mainApp.getDataModel().centerCaves();

		cavelistController.drawCaves();
		handlePlan_Übersicht();
	}

	/**
	 * Radio group for the two height reference toggles; null leaves both off.
	 */
	private void setToggleHöhe(ToggleButton button) {
		toggleHöheEingang.selectedProperty().set(false);
		toggleHöheSeehöhe.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	/**
	 * A null argument throws NullPointerException; an unlisted value selects the entrance toggle.
	 */
	private void setToggleHöhe(Huf6henBezug höhenBezug) {
		switch (höhenBezug) {
		case EINGANG:
			setToggleHöhe(toggleHöheEingang);
			break;
		case SEEHÖHE:
			setToggleHöhe(toggleHöheSeehöhe);
			break;
		default:
			setToggleHöhe(toggleHöheEingang);
		}
	}

	/**
	 * The height reference is stored before recalculating so the new reference applies.
	 */
	@FXML
	private void handleHöheEingang() {
		mainApp.getDataModel().setSaved(false);
		setToggleHöhe(toggleHöheEingang);
		mainApp.getDataModel().getRibbon().setHöhenBezug(Huf6henBezug.EINGANG);
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		mainApp.getDataModel().centerCaves();

		cavelistController.drawCaves();
		handlePlan_Übersicht();
	}

	@FXML
	private void handleHöheSeehöhe() {
		mainApp.getDataModel().setSaved(false);
		setToggleHöhe(toggleHöheSeehöhe);
		mainApp.getDataModel().getRibbon().setHöhenBezug(Huf6henBezug.SEEHÖHE);
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		mainApp.getDataModel().centerCaves();

		cavelistController.drawCaves();
		handlePlan_Übersicht();
	}

	/**
	 * Keeps the four method toggles exclusive by clearing all of them before selecting one; null
	 * leaves none selected. The statistics toggle is left alone because it only shows or hides a
	 * panel.
	 */
	public void setToggleAusgleich(ToggleButton button) {
		toggleAusgleichKein.selectedProperty().set(false);
		toggleAusgleichRing.selectedProperty().set(false);
		toggleAusgleichAuto.selectedProperty().set(false);
		toggleAusgleichGewicht.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	/**
	 * A null argument throws NullPointerException from the switch; an unlisted value selects the
	 * KEIN toggle.
	 */
	public void setToggleAusgleich(RingAusgleich ringAusgleich) {
		switch (ringAusgleich) {
		case KEIN:
			setToggleAusgleich(toggleAusgleichKein);
			break;
		case RING:
			setToggleAusgleich(toggleAusgleichRing);
			break;
		case AUTO:
			setToggleAusgleich(toggleAusgleichAuto);
			break;
		case GEWICHT:
			setToggleAusgleich(toggleAusgleichGewicht);
			break;
		default:
			setToggleAusgleich(toggleAusgleichKein);
		}
	}

	/**
	 * With no cave selected, nothing is changed or marked unsaved, and all four method toggles are
	 * cleared so the ribbon shows no method.
	 */
	@FXML
	private void handleAusgleichKein() {
		if (cavelistController.getSelectedCaves().size() >= 1) {
			mainApp.getDataModel().setSaved(false);
			setToggleAusgleich(toggleAusgleichKein);
			for (Huf6hle höhle : cavelistController.getSelectedCaves()) {
				höhle.setRingAusgleich(RingAusgleich.KEIN);
			}
			mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
			cavelistController.drawCaves();
		} else {
			setToggleAusgleich((ToggleButton) null);
		}
	}

	@FXML
	private void handleAusgleichRing() {
		if (cavelistController.getSelectedCaves().size() >= 1) {
			mainApp.getDataModel().setSaved(false);
			setToggleAusgleich(toggleAusgleichRing);
			for (Huf6hle höhle : cavelistController.getSelectedCaves()) {
				höhle.setRingAusgleich(RingAusgleich.RING);
			}
			mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
			cavelistController.drawCaves();
		} else {
			setToggleAusgleich((ToggleButton) null);
		}
	}

	@FXML
	private void handleAusgleichAuto() {
		if (cavelistController.getSelectedCaves().size() >= 1) {
			mainApp.getDataModel().setSaved(false);
			setToggleAusgleich(toggleAusgleichAuto);
			for (Huf6hle höhle : cavelistController.getSelectedCaves()) {
				höhle.setRingAusgleich(RingAusgleich.AUTO);
			}
			mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
			cavelistController.drawCaves();
		} else {
			setToggleAusgleich((ToggleButton) null);
		}
	}

	@FXML
	private void handleAusgleichGewicht() {
		if (cavelistController.getSelectedCaves().size() >= 1) {
			mainApp.getDataModel().setSaved(false);
			setToggleAusgleich(toggleAusgleichGewicht);
			for (Huf6hle höhle : cavelistController.getSelectedCaves()) {
				höhle.setRingAusgleich(RingAusgleich.GEWICHT);
			}
			mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
			cavelistController.drawCaves();
		} else {
			setToggleAusgleich((ToggleButton) null);
		}
	}

	/**
	 * Only mirrors the toggle into the statistics panel's visibility, so the model is not marked
	 * unsaved.
	 */
	@FXML
	private void handleAusgleichStatistik() {
		if (toggleAusgleichStatistik.selectedProperty().get()) {
			statistikController.setVisible(true);
		} else {
			statistikController.setVisible(false);
		}
	}

	public void setToggleAusgleichStatistik(boolean ausgleichStatistik) {
		toggleAusgleichStatistik.selectedProperty().set(ausgleichStatistik);
	}

	private void setToggleAuswahlExpand(boolean auswahlExpand) {
		toggleRibbonExpand.selectedProperty().set(auswahlExpand);
	}

	/**
	 * Expand and filter exclude each other: turning expand on or off always switches filter off.
	 * Both toggles are then read back from the stored ribbon state so the buttons match the model.
	 */
	@FXML
	private void handleAuswahlExpand() {
		mainApp.getDataModel().setSaved(false);
		toggleRibbonExpand.requestFocus();
		mainApp.getDataModel().getRibbon().setExpand(toggleRibbonExpand.selectedProperty().get());
		setToggleAuswahlExpand(mainApp.getDataModel().getRibbon().isExpand());
		mainApp.getDataModel().getRibbon().setFilter(false);
		setToggleAuswahlFilter(mainApp.getDataModel().getRibbon().isFilter());

		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
		handlePlan_Übersicht();
	}

	private void setToggleAuswahlFilter(boolean auswahlFilter) {
		toggleRibbonFilter.selectedProperty().set(auswahlFilter);
	}

	/**
	 * Same rule as expand with the roles swapped: any filter change switches expand off.
	 */
	@FXML
	private void handleAuswahlFilter() {
		mainApp.getDataModel().setSaved(false);
		toggleRibbonFilter.requestFocus();
		mainApp.getDataModel().getRibbon().setFilter(toggleRibbonFilter.selectedProperty().get());
		setToggleAuswahlFilter(mainApp.getDataModel().getRibbon().isFilter());
		mainApp.getDataModel().getRibbon().setExpand(false);
		setToggleAuswahlExpand(mainApp.getDataModel().getRibbon().isExpand());

		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
		handlePlan_Übersicht();
	}

	/**
	 * The calculation commands are passed on unchanged to the data table controller.
	 */
	@FXML
	public void handleBerechnen() {
		cavedatatableController.handleBerechnen();
	}

	@FXML
	public void handleBerechnen_Zusammenfassen() {
		cavedatatableController.handleBerechnen_Zusammenfassen();
	}

	@FXML
	public void handleBerechnen_Querschnitt() {
		cavedatatableController.handleBerechnen_Querschnitt();
	}

	@FXML
	public void handleBerechnen_Hilfslinien() {
		cavedatatableController.handleBerechnen_Hilfslinien();
	}

	/**
	 * Only switches the ribbon tab; the graphics view itself is set up in viewGrafik.
	 */
	@FXML
	public void handleView_Grafik() {
		tabPane.getSelectionModel().select(tabGrafik);
	}

	/**
	 * The cave data panel is shown only while at least one cave is selected. Without a current
	 * view the plan view GRUNDRISS is loaded.
	 */
	@FXML
	public void viewGrafik() {
		if (cavelistController.getSelectedCaves().size() >= 1) {
			cavedataController.setVisible(true);
		} else {
			cavedataController.setVisible(false);
		}
		drawingController.setVisible(false);
		elementController.setVisible(false);

		if (mainApp.getDataModel().getAnsicht() != null) {
			loadView(mainApp.getDataModel().getAnsicht().getDisplayType());
		} else {
			loadView(DisplayTypes.GRUNDRISS);
		}
	}

	/**
	 * Clears all ten view toggles first so that at most one view and one drawing toggle end up
	 * selected; null clears them all.
	 */
	private void setToggleView(ToggleButton button) {
		toggleViewGrundriss.selectedProperty().set(false);
		toggleViewSchnitt.selectedProperty().set(false);
		toggleViewProfil.selectedProperty().set(false);
		toggleViewAnimation.selectedProperty().set(false);
		toggleViewVolumen.selectedProperty().set(false);
		toggleViewOpenTopo.selectedProperty().set(false);
		toggleViewMap.selectedProperty().set(false);

		toggleViewGrundriss_Draw.selectedProperty().set(false);
		toggleViewSchnitt_Draw.selectedProperty().set(false);
		toggleViewProfil_Draw.selectedProperty().set(false);

		if (button != null) {
			button.selectedProperty().set(true);
		}

		// mirror the 2D view selection onto the matching drawing toggle
		if (button == toggleViewGrundriss) {
			toggleViewGrundriss_Draw.selectedProperty().set(true);
		} else if (button == toggleViewSchnitt) {
			toggleViewSchnitt_Draw.selectedProperty().set(true);
		} else if (button == toggleViewProfil) {
			toggleViewProfil_Draw.selectedProperty().set(true);
		}
	}

	/**
	 * Stores the display type and recalculates the selected caves before the null check, so a null
	 * type still updates the model but switches no view. The early return is needed because a
	 * switch on a null enum throws NullPointerException.
	 */
	public void loadView(DisplayTypes displayType) {
		mainApp.getDataModel().getRibbon().setDisplayType(displayType);
		mainApp.getDataModel().calcCaves(cavelistController.getSelectedCaves());
		if (displayType == null) {
			return;
		}
		switch (displayType) {
		case DATEN:
			handleView_Daten();
			break;
		case GRUNDRISS:
			handleView_Plan_Grundriss();
			break;
		case LÄNGSSCHNITT:
			handleView_Plan_Längschnitt();
			break;
		case PROFIL:
			handleView_Plan_Profil();
			break;
		// ANIMATION and VOLUMEN call the view methods directly, so unlike the button handlers they
		// leave the view's sync flag as it is.
		case ANIMATION:
			viewPlanAnimation();
			break;
		case VOLUMEN:
			viewPlanVolumen();
			break;
		case OPENTOPO:
			handleView_Plan_OpenTopo();
			break;
		case MAP:
			handleView_Plan_Map();
			break;
		// Any type without its own case falls back to the data tab.
		default:
			handleView_Daten();
		}
	}

	@FXML
	public void handleView_Datei() {
		tabPane.getSelectionModel().select(tabDatei);
	}

	@FXML
	public void handleView_Höhlen() {
		tabPane.getSelectionModel().select(tabHöhlen);
	}

	@FXML
	public void handleView_Daten() {
		tabPane.getSelectionModel().select(tabDaten);
	}

	/**
	 * The filtered draw and gray data are set before the data view is calculated from the same
	 * selection, and that view is loaded before the table is made visible in place of every plan
	 * panel.
	 */
	@FXML
	public void viewDaten() {
		if (cavelistController.getSelectedCaves().size() >= 1) {
			cavedataController.setVisible(true);
		} else {
			cavedataController.setVisible(false);
		}
		drawingController.setVisible(false);
		elementController.setVisible(false);

		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.DATEN);
		mainApp.getDataModel().calcCaves(cavelistController.getSelectedCaves());

		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());

		mainApp.getDataModel().setFilteredDrawData(cavelistController.getSelectedCaves());
		mainApp.getDataModel().setFilteredGrayData(cavelistController.getSelectedCaves());
		mainApp.getDataModel().getAnsichtDaten().calcAnsicht(cavelistController.getSelectedCaves());
		loadAnsicht(mainApp.getDataModel().getAnsichtDaten());
		plan2DController.setVisible(false);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);
		planmapController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		cavedatatableController.setVisible(true);
	}

	/**
	 * The three 2D views share plan2DController and differ only in the display type and the view
	 * object set here. Only the floor plan also calls loadSelections after loading the drawing.
	 */
	@FXML
	public void handleView_Plan_Grundriss() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.GRUNDRISS);
		mainApp.getDataModel().setAnsicht(mainApp.getDataModel().getAnsichtGrundriss());

		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());

		setToggleView(toggleViewGrundriss);
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(true);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);
		planmapController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		drawingController.loadDrawing(cavelistController.getSelectedCaves());
		drawingController.loadSelections();
		// Coordinates are calculated from the full cave list together with the current selection,
		// and the caves are drawn only after that.
		mainApp.getDataModel().calcKoor(mainApp.getDataModel().getCaveList(), cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	@FXML
	public void handleView_Plan_Längschnitt() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.LÄNGSSCHNITT);
		mainApp.getDataModel().setAnsicht(mainApp.getDataModel().getAnsichtLängsschnitt());

		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());

		setToggleView(toggleViewSchnitt);
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(true);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);
		planmapController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		drawingController.loadDrawing(cavelistController.getSelectedCaves());
		mainApp.getDataModel().calcKoor(mainApp.getDataModel().getCaveList(), cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	@FXML
	public void handleView_Plan_Profil() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.PROFIL);
		mainApp.getDataModel().setAnsicht(mainApp.getDataModel().getAnsichtProfil());

		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());

		setToggleView(toggleViewProfil);
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(true);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);
		planmapController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		drawingController.loadDrawing(cavelistController.getSelectedCaves());
		mainApp.getDataModel().calcKoor(mainApp.getDataModel().getCaveList(), cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	/**
	 * Sync is switched on only when the user presses the button; restoring the view through
	 * loadView skips this step.
	 */
	@FXML
	public void handleView_Plan_Animation() {
		mainApp.getDataModel().getAnsichtAnimation().setSync(true);
		viewPlanAnimation();
	}

	/**
	 * Animation and volume both use plan3DController; all other plan panels and the table are
	 * hidden.
	 */
	public void viewPlanAnimation() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.ANIMATION);
		mainApp.getDataModel().setAnsicht(mainApp.getDataModel().getAnsichtAnimation());

		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());

		setToggleView(toggleViewAnimation);
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(false);
		plan3DController.setVisible(true);
		planopenTopoController.setVisible(false);
		planmapController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		mainApp.getDataModel().calcKoor(mainApp.getDataModel().getCaveList(), cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	@FXML
	public void handleView_Plan_Volumen() {
		mainApp.getDataModel().getAnsichtVolumen().setSync(true);
		viewPlanVolumen();
	}

	public void viewPlanVolumen() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.VOLUMEN);
		mainApp.getDataModel().setAnsicht(mainApp.getDataModel().getAnsichtVolumen());

		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());

		setToggleView(toggleViewVolumen);
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(false);
		plan3DController.setVisible(true);
		planopenTopoController.setVisible(false);
		planmapController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		mainApp.getDataModel().calcKoor(mainApp.getDataModel().getCaveList(), cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

}
