package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.LayoutLineColors;
import de.bratator.enums.LayoutLinien;
import de.bratator.enums.LayoutMarkierung;
import javafx.fxml.FXML;
import javafx.scene.control.ToggleButton;

/**
 * Handlers for the ribbon buttons. Each handler writes the choice into the data model's ribbon,
 * syncs the toggle buttons, and redraws. Handlers that change the ribbon clear the saved flag
 * first.
 */
public class RibbonController {
	private BrataTor mainApp;
	private CaveDataTableController cavedatatableController;
	private Plan2DController plan2DController;
	private Plan3DController plan3DController;
	private PlanOpenTopoController planopenTopoController;
	private PlanMapController planmapController;
	private CaveListController cavelistController;
	private SetupController setupController;
	private StatistikController statistikController;
	private boolean isPrinting = false;

	private Zeichnung zeichnung;

	@FXML
	private ToggleButton toggleViewOpenTopo;
	@FXML
	private ToggleButton toggleViewMap;

	@FXML
	private ToggleButton toggleViewParallel;

	@FXML
	private ToggleButton toggleLineQuerschnitt;
	@FXML
	private ToggleButton toggleLineHilfslinien;
	@FXML
	private ToggleButton toggleLineProfile;
	@FXML
	private ToggleButton toggleLineQuader;

	@FXML
	private ToggleButton toggleMarkerKeine;
	@FXML
	private ToggleButton toggleMarkerLinie;
	@FXML
	private ToggleButton toggleMarkerKreis;

	@FXML
	private ToggleButton toggleTextHöhle;
	@FXML
	private ToggleButton toggleTextLinie;
	@FXML
	private ToggleButton toggleTextBezeichnung;
	@FXML
	private ToggleButton toggleTextTiefe;
	@FXML
	private ToggleButton toggleTextInfo;
	@FXML
	private ToggleButton toggleTextMaterial;
	@FXML
	private ToggleButton toggleTextMaßnahme;

	@FXML
	private ToggleButton toggleColorDefault;
	@FXML
	private ToggleButton toggleColorLinien;
	@FXML
	private ToggleButton toggleColorTiefe;
	@FXML
	private ToggleButton toggleColorDatum;
	@FXML
	private ToggleButton toggleColorVermesser;
	@FXML
	private ToggleButton toggleColorAusgleich;
	@FXML
	private ToggleButton toggleColorEbene;
	@FXML
	private ToggleButton toggleColorHöhle;
	@FXML
	private ToggleButton toggleColorRichtung;
	@FXML
	private ToggleButton toggleColorTexture1;
	@FXML
	private ToggleButton toggleColorTexture2;
	@FXML
	private ToggleButton toggleColorTexture3;

	@FXML
	private ToggleButton toggleBackgroundSchwarz;
	@FXML
	private ToggleButton toggleBackgroundWeiss;

	// cached ordinal-to-case maps for the enum switches below
	private static volatile int[] $SWITCH_TABLE$de$bratator$enums$DisplayTypes;
	private static volatile int[] $SWITCH_TABLE$de$bratator$enums$LayoutLineColors;
	private static volatile int[] $SWITCH_TABLE$de$bratator$enums$LayoutLinien;
	private static volatile int[] $SWITCH_TABLE$de$bratator$enums$LayoutMarkierung;
	
	@FXML
	public void handleView_Plan_OpenTopo() {
		// Cleared before anything else, so switching views counts as an unsaved change even if a
		// later step throws.
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.OPENTOPO);
		mainApp.getDataModel().setAnsicht(mainApp.getDataModel().getAnsichtOpenTopo());
		// The data table takes the current cave selection before it is hidden, so it matches the
		// caves shown in this view.
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
		// Only the OpenTopo view button stays selected.
		setToggleView(toggleViewOpenTopo);
		// Exactly one content pane is visible after this block. Any new pane must be hidden here
		// and in every other view handler.
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(false);
		plan3DController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		planopenTopoController.setVisible(true);
		planmapController.setVisible(false);
		// Coordinates for the selected caves are recomputed before the redraw, so the new view
		// never draws positions from the previous one.
		mainApp.getDataModel().calcKoor(mainApp.getDataModel().getCaveList(), cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	/**
	 * Same steps as the OpenTopo handler, but it selects the map type, map view and map pane.
	 */
	@FXML
	public void handleView_Plan_Map() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.MAPS);
		mainApp.getDataModel().setAnsicht(mainApp.getDataModel().getAnsichtMaps());
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
		setToggleView(toggleViewMap);
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(false);
		plan3DController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		planopenTopoController.setVisible(false);
		planmapController.setVisible(true);
		mainApp.getDataModel().calcKoor(mainApp.getDataModel().getCaveList(), cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	/**
	 * Sets the button state directly. Callers use it to show the value stored in the ribbon.
	 */
	private void setToggleViewParallel(boolean parallel) {
		toggleViewParallel.selectedProperty().set(parallel);
	}

	@FXML
	public void handleView_Plan_Parallel() {
		mainApp.getDataModel().setSaved(false);
		// The button's new state is copied into the ribbon. The ribbon's value is then written
		// back, so the button always shows what the model holds.
		mainApp.getDataModel().getRibbon().setParallel(toggleViewParallel.selectedProperty().get());
		setToggleViewParallel(mainApp.getDataModel().getRibbon().isParallel());
		cavelistController.drawCaves();
	}

	@FXML
	public void handlePlan_Übersicht() {
		// While printing, the overview request is ignored and the saved flag stays as it is.
		if (isPrinting) {
			return;
		}
		mainApp.getDataModel().setSaved(false);
		// The display type's ordinal goes through the cached table, and the switch branches on the
		// resulting case number. Types with no case here do nothing.
		switch ($SWITCH_TABLE$de$bratator$enums$DisplayTypes()[mainApp.getDataModel().getRibbon().getDisplayType()
				.ordinal()]) {
		case 3:
		case 4:
		case 5:
			// For the plan views, Teilblätter layout wins over Zeichnung. The drawing overview
			// runs only when a drawing exists. Every other case falls back to the graphic
			// overview.
			if (mainApp.getDataModel().getRibbon().isLayoutTeilblätter()) {
				plan2DController.planÜbersicht();
			} else if (mainApp.getDataModel().getRibbon().isLayoutZeichnung() && zeichnung != null) {
				plan2DController.drawÜbersicht();
			} else {
				plan2DController.grafikÜbersicht();
			}
			break;
		case 6:
			planopenTopoController.mapÜbersicht(cavelistController.getSelectedCaves());
			break;
		case 7:
			planmapController.mapÜbersicht(cavelistController.getSelectedCaves());
			break;
		// Both of these display types use the 3D animation overview.
		case 8:
		case 9:
			plan3DController.animationÜbersicht();
			break;
		default:
			break;
		}
	}

	/**
	 * Starting and stepping through the animation leave the saved flag unchanged. Only the
	 * handlers below that create, insert, store or remove steps clear it.
	 */
	@FXML
	private void handleAnim_Start() {
		cavelistController.startAnimation();
	}

	@FXML
	public void handleAnim_360() {
		mainApp.getDataModel().setSaved(false);
		cavelistController.animation360();
	}

	@FXML
	private void handleAnim_Neu() {
		mainApp.getDataModel().setSaved(false);
		cavelistController.animationNew();
	}

	@FXML
	private void handleAnim_Erste() {
		cavelistController.animationFirst();
	}

	@FXML
	private void handleAnim_Vorherige() {
		cavelistController.animationLeft();
	}

	@FXML
	private void handleAnim_Nächste() {
		cavelistController.animationRight();
	}

	@FXML
	private void handleAnim_Einfügen() {
		mainApp.getDataModel().setSaved(false);
		cavelistController.animationInsert();
	}

	/**
	 * Storing the current step also marks the document unsaved.
	 */
	@FXML
	private void handleAnim_Speichern() {
		mainApp.getDataModel().setSaved(false);
		cavelistController.animationUpdate();
	}

	@FXML
	private void handleAnim_Entfernen() {
		mainApp.getDataModel().setSaved(false);
		cavelistController.animationRemove();
	}

	/**
	 * Radio-style selection for the colour buttons: every button is cleared, then at most one is
	 * set. A null button leaves them all off.
	 */
	private void setToggleColor(ToggleButton button) {
		toggleColorDefault.selectedProperty().set(false);
		toggleColorLinien.selectedProperty().set(false);
		toggleColorTiefe.selectedProperty().set(false);
		toggleColorDatum.selectedProperty().set(false);
		toggleColorVermesser.selectedProperty().set(false);
		toggleColorAusgleich.selectedProperty().set(false);
		toggleColorEbene.selectedProperty().set(false);
		toggleColorHöhle.selectedProperty().set(false);
		toggleColorRichtung.selectedProperty().set(false);
		toggleColorTexture1.selectedProperty().set(false);
		toggleColorTexture2.selectedProperty().set(false);
		toggleColorTexture3.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	/**
	 * Selects the button that matches a stored colour mode, for example when ribbon state is
	 * loaded.
	 */
	private void setToggleColor(LayoutLineColors layoutLineColors) {
		switch ($SWITCH_TABLE$de$bratator$enums$LayoutLineColors()[layoutLineColors.ordinal()]) {
		case 1:
			setToggleColor(toggleColorDefault);
			break;
		case 2:
			setToggleColor(toggleColorLinien);
			break;
		case 3:
			setToggleColor(toggleColorTiefe);
			break;
		case 4:
			setToggleColor(toggleColorDatum);
			break;
		case 5:
			setToggleColor(toggleColorVermesser);
			break;
		case 6:
			setToggleColor(toggleColorAusgleich);
			break;
		case 8:
			setToggleColor(toggleColorEbene);
			break;
		case 9:
			setToggleColor(toggleColorHöhle);
			break;
		case 10:
			setToggleColor(toggleColorRichtung);
			break;
		case 11:
			setToggleColor(toggleColorTexture1);
			break;
		case 12:
			setToggleColor(toggleColorTexture2);
			break;
		case 13:
			setToggleColor(toggleColorTexture3);
			break;
		// Any case without its own button here, including any not listed above, shows the Default
		// button.
		default:
			setToggleColor(toggleColorDefault);
			break;
		}
	}

	/**
	 * Each colour handler stores its mode, selects only its button and redraws. A new colour needs
	 * a handler, a button cleared in setToggleColor and a case in the switch above.
	 */
	@FXML
	private void handleLayout_Default() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.DEFAULT);
		setToggleColor(toggleColorDefault);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_Linien() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.LINIEN);
		setToggleColor(toggleColorLinien);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_Tiefe() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.TIEFE);
		setToggleColor(toggleColorTiefe);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_Datum() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.DATUM);
		setToggleColor(toggleColorDatum);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_Vermesser() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.VERMESSER);
		setToggleColor(toggleColorVermesser);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_Ausgleich() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.RING);
		setToggleColor(toggleColorAusgleich);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_Ebene() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.EBENE);
		setToggleColor(toggleColorEbene);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_Höhle() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.HÖHLE);
		setToggleColor(toggleColorHöhle);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_Richtung() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.RICHTUNG);
		setToggleColor(toggleColorRichtung);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_Texture1() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.TEXTURE_1);
		setToggleColor(toggleColorTexture1);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_Texture2() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.TEXTURE_2);
		setToggleColor(toggleColorTexture2);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_Texture3() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.TEXTURE_3);
		setToggleColor(toggleColorTexture3);
		cavelistController.drawCaves();
	}

	/**
	 * These setters only change the button state. They neither touch the model nor trigger a
	 * redraw.
	 */
	private void setToggleTextHöhle(boolean layoutTextHöhle) {
		toggleTextHöhle.selectedProperty().set(layoutTextHöhle);
	}

	private void setToggleTextLinie(boolean layoutTextLinie) {
		toggleTextLinie.selectedProperty().set(layoutTextLinie);
	}

	private void setToggleTextBezeichnung(boolean layoutTextBezeichnung) {
		toggleTextBezeichnung.selectedProperty().set(layoutTextBezeichnung);
	}

	private void setToggleTextTiefe(boolean layoutTextTiefe) {
		toggleTextTiefe.selectedProperty().set(layoutTextTiefe);
	}

	private void setToggleTextInfo(boolean layoutTextInfo) {
		toggleTextInfo.selectedProperty().set(layoutTextInfo);
	}

	private void setToggleTextMaterial(boolean layoutTextMaterial) {
		toggleTextMaterial.selectedProperty().set(layoutTextMaterial);
	}

	private void setToggleTextMaßnahme(boolean layoutTextMaßnahme) {
		toggleTextMaßnahme.selectedProperty().set(layoutTextMaßnahme);
	}

	@FXML
	private void handleText_Höhle() {
		mainApp.getDataModel().setSaved(false);
		// The flag is read from the button and stored, then read back from the model into the
		// button.
		mainApp.getDataModel().getRibbon().setLayoutTextHöhle(toggleTextHöhle.selectedProperty().get());
		setToggleTextHöhle(mainApp.getDataModel().getRibbon().isLayoutTextHöhle());
		cavelistController.drawCaves();
	}

	@FXML
	private void handleText_Linie() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutTextLinie(toggleTextLinie.selectedProperty().get());
		setToggleTextLinie(mainApp.getDataModel().getRibbon().isLayoutTextLinie());
		cavelistController.drawCaves();
	}

	@FXML
	private void handleText_Bezeichnung() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutTextBezeichnung(toggleTextBezeichnung.selectedProperty().get());
		setToggleTextBezeichnung(mainApp.getDataModel().getRibbon().isLayoutTextBezeichnung());
		cavelistController.drawCaves();
	}

	@FXML
	private void handleText_Tiefe() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutTextTiefe(toggleTextTiefe.selectedProperty().get());
		setToggleTextTiefe(mainApp.getDataModel().getRibbon().isLayoutTextTiefe());
		cavelistController.drawCaves();
	}

	@FXML
	private void handleText_Info() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutTextInfo(toggleTextInfo.selectedProperty().get());
		setToggleTextInfo(mainApp.getDataModel().getRibbon().isLayoutTextInfo());
		cavelistController.drawCaves();
	}

	@FXML
	private void handleText_Material() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutTextMaterial(toggleTextMaterial.selectedProperty().get());
		setToggleTextMaterial(mainApp.getDataModel().getRibbon().isLayoutTextMaterial());
		cavelistController.drawCaves();
	}

	@FXML
	private void handleText_Maßnahme() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutTextMaßnahme(toggleTextMaßnahme.selectedProperty().get());
		setToggleTextMaßnahme(mainApp.getDataModel().getRibbon().isLayoutTextMaßnahme());
		cavelistController.drawCaves();
	}

	/**
	 * Two buttons encode four line modes. Case 1 sets both, case 2 sets neither, case 3 sets only
	 * Querschnitt, and case 4 sets only Hilfslinien. Unknown values clear both.
	 */
	private void setToggleLine(LayoutLinien layoutLinien) {
		switch ($SWITCH_TABLE$de$bratator$enums$LayoutLinien()[layoutLinien.ordinal()]) {
		case 1:
			toggleLineQuerschnitt.selectedProperty().set(true);
			toggleLineHilfslinien.selectedProperty().set(true);
			break;
		case 2:
			toggleLineQuerschnitt.selectedProperty().set(false);
			toggleLineHilfslinien.selectedProperty().set(false);
			break;
		case 3:
			toggleLineQuerschnitt.selectedProperty().set(true);
			toggleLineHilfslinien.selectedProperty().set(false);
			break;
		case 4:
			toggleLineQuerschnitt.selectedProperty().set(false);
			toggleLineHilfslinien.selectedProperty().set(true);
			break;
		default:
			toggleLineQuerschnitt.selectedProperty().set(false);
			toggleLineHilfslinien.selectedProperty().set(false);
			break;
		}
	}

	@FXML
	private void handleLinien_Querschnitte() {
		// Flips only the Querschnitt part of the line mode and keeps the Hilfslinien part.
		// Measured against setToggleLine, case 1 goes to case 4's mode, 2 to 3, 3 to 2 and 4 to 1.
		mainApp.getDataModel().setSaved(false);
		switch ($SWITCH_TABLE$de$bratator$enums$LayoutLinien()[mainApp.getDataModel().getRibbon().getLayoutLinien()
				.ordinal()]) {
		case 1:
			mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.HILFSLINIEN);
			break;
		case 2:
			mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.QUERSCHNITTE);
			break;
		case 3:
			mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.MESSLINIEN);
			break;
		case 4:
			mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.ALLE);
			break;
		// An unrecognised mode becomes QUERSCHNITTE.
		default:
			mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.QUERSCHNITTE);
			break;
		}
		// The buttons are rebuilt from the new mode rather than from the clicked button, so both
		// stay consistent.
		setToggleLine(mainApp.getDataModel().getRibbon().getLayoutLinien());
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLinien_Hilfslinien() {
		// Mirror of the Querschnitte handler. It flips only the Hilfslinien part: case 1 goes to
		// 3, 2 to 4, 3 to 1 and 4 to 2. Unrecognised modes become HILFSLINIEN.
		mainApp.getDataModel().setSaved(false);
		switch ($SWITCH_TABLE$de$bratator$enums$LayoutLinien()[mainApp.getDataModel().getRibbon().getLayoutLinien()
				.ordinal()]) {
		case 1:
			mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.QUERSCHNITTE);
			break;
		case 2:
			mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.HILFSLINIEN);
			break;
		case 3:
			mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.ALLE);
			break;
		case 4:
			mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.MESSLINIEN);
			break;
		default:
			mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.HILFSLINIEN);
			break;
		}
		setToggleLine(mainApp.getDataModel().getRibbon().getLayoutLinien());
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLinien_Profile() {
		mainApp.getDataModel().setSaved(false);
		// Profile and Quader store the button state as is and do not write it back.
		mainApp.getDataModel().getRibbon().setLayoutProfile(toggleLineProfile.selectedProperty().get());
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLinien_Quader() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutQuader(toggleLineQuader.selectedProperty().get());
		cavelistController.drawCaves();
	}

	/**
	 * Radio-style selection for the marker buttons: all three are cleared, then at most one is
	 * set.
	 */
	private void setToggleMarker(ToggleButton button) {
		toggleMarkerKeine.selectedProperty().set(false);
		toggleMarkerLinie.selectedProperty().set(false);
		toggleMarkerKreis.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	/**
	 * Any marker value with no case here shows Keine.
	 */
	private void setToggleMarker(LayoutMarkierung layoutMarkierung) {
		switch ($SWITCH_TABLE$de$bratator$enums$LayoutMarkierung()[layoutMarkierung.ordinal()]) {
		case 1:
			setToggleMarker(toggleMarkerKeine);
			break;
		case 2:
			setToggleMarker(toggleMarkerLinie);
			break;
		case 3:
			setToggleMarker(toggleMarkerKreis);
			break;
		default:
			setToggleMarker(toggleMarkerKeine);
			break;
		}
	}

	@FXML
	private void handleMarkierung_Keine() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutMarkierung(LayoutMarkierung.KEINE);
		setToggleMarker(toggleMarkerKeine);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleMarkierung_Linie() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutMarkierung(LayoutMarkierung.LINIEN);
		setToggleMarker(toggleMarkerLinie);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleMarkierung_Kreis() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutMarkierung(LayoutMarkierung.KREISE);
		setToggleMarker(toggleMarkerKreis);
		cavelistController.drawCaves();
	}

	/**
	 * Radio-style selection for the two background buttons. A null button leaves both off.
	 */
	private void setToggleBackgound(ToggleButton button) {
		toggleBackgroundSchwarz.selectedProperty().set(false);
		toggleBackgroundWeiss.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

}
