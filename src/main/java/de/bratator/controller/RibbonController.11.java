package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.Maudfstab;
import de.bratator.enums.Regel;
import de.bratator.model.Ansicht;
import java.io.File;
import java.text.DecimalFormat;
import java.util.prefs.Preferences;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.stage.FileChooser;

/**
 * Controller for the ribbon toolbar.
 */
public class RibbonController {

	private BrataTor mainApp;
	private Plan2DController plan2DController;
	private CaveListController cavelistController;
	private DrawingController drawingController;

	private Ansicht ansicht = null;
	/**
	 * True only while controls are being filled from stored state, and set back to false at the
	 * end of each loader.
	 */
	private boolean ansichtLaden = false;

	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	private Zeichnung zeichnung;

	@FXML
	private ToggleButton toggleLineProfile;
	@FXML
	private ToggleButton toggleLineQuader;

	@FXML
	private ComboBox<Regel> comboboxRibbonRegel;
	@FXML
	private TextField fieldRibbonAuswahl;

	@FXML
	private TextField fieldMesslinien;
	@FXML
	private TextField fieldHilfslinien;
	@FXML
	private TextField fieldGesamtlänge;
	@FXML
	private TextField fieldAusdehnung;
	@FXML
	private TextField fieldGesamttiefe;
	@FXML
	private TextField fieldHöhe;
	@FXML
	private TextField fieldTiefe;

	@FXML
	private ComboBox<Maudfstab> comboboxDrawMaßstab;
	@FXML
	private ToggleButton toggleGridAnzeigen;

	@FXML
	private ComboBox<Regel> comboboxRegel;

	@FXML
	private TextField fieldAuswahl;

	@FXML
	private ToggleButton toggleDrawMesslinien;

	@FXML
	private ToggleButton toggleVorlageAnpassen;
	@FXML
	private ToggleButton toggleVorlageSpiegeln;
	@FXML
	private ToggleButton toggleVorlageAnzeigen;

	/**
	 * Handle VorlageLaden.
	 */
	@FXML
	public void handleVorlageLaden() {
		// A drawing is created on first use only when the plan is visible and at least one cave is
		// selected. Otherwise no drawing exists and the second check skips the dialog.
		if (plan2DController != null && plan2DController.isVisible() && cavelistController.getSelectedCaves().size() >= 1) {
			if (zeichnung == null) {
				zeichnung = drawingController.addFirstDrawing();
				drawingController.loadDrawing(cavelistController.getSelectedCaves());
			}
		}
		// This check is separate because a drawing loaded earlier is still used when no cave is
		// selected.
		if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
			final FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(Messages.getString("RibbonController.VorlageLaden")); //$NON-NLS-1$
			fileChooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Vorlage"), "*.jpg", "*.png", "*.dxf", "*.svg"), //$NON-NLS-1$ //$NON-NLS-2$
					new FileChooser.ExtensionFilter("Bitmap", "*.jpg", "*.png"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					new FileChooser.ExtensionFilter("PocketTopo", "*.dxf"), //$NON-NLS-1$ //$NON-NLS-2$
					new FileChooser.ExtensionFilter("Qave", "*.svg"), //$NON-NLS-1$ //$NON-NLS-2$
					new FileChooser.ExtensionFilter("TopoDroid", "*.dxf"), //$NON-NLS-1$ //$NON-NLS-2$
					new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$
			final String draftPath = prefs.get("draftPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
			File draft = new File(draftPath);
			File draftDir = draft.getParentFile();
			// When the stored path has no parent folder, or that folder no longer exists, the
			// chooser opens in the working directory.
			if (draftDir != null && draftDir.exists()) {
				fileChooser.setInitialDirectory(draftDir);
			} else {
				fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
			}

			draft = fileChooser.showOpenDialog(mainApp.getStage());
			if (draft != null) {
				// The chosen path is saved before the drawing is touched, so the next dialog opens
				// in this folder.
				prefs.put("draftPath", draft.getPath()); //$NON-NLS-1$
				if (zeichnung != null) {
					mainApp.getDataModel().setSaved(false);
					zeichnung.setDraftFile(draft.getPath());
					// Ansicht must already be set through setAnsicht or loadAnsicht; the template
					// is anchored at the view's current zoom point.
					zeichnung.setDraftX(ansicht.getPunktZoom().x);
					zeichnung.setDraftY(ansicht.getPunktZoom().y);
					// The extension check ignores case. DXF and SVG templates start at zoom 100,
					// every other file at 24.
					if (draft.getPath().toLowerCase().endsWith(".dxf") || draft.getPath().toLowerCase().endsWith(".svg")) { //$NON-NLS-1$ //$NON-NLS-2$
						zeichnung.setDraftZoom(100.0);
					} else {
						zeichnung.setDraftZoom(24.0);
					}
					// A new template always starts unrotated, unmirrored, shown and in adjust
					// mode, whatever the previous template's settings were.
					zeichnung.setDraftAngle(0.0);
					cavelistController.drawCaves();
					setToggleDraw(toggleVorlageAnpassen);
					plan2DController.switchModus(DrawModus.VORLAGE);
					plan2DController.setCursor(Cursor.MOVE);
					zeichnung.setDraftDisplay(true);
					setToggleVorlagenAnzeigen(true);
					zeichnung.setDraftMirror(false);
					setToggleVorlagenSpiegeln(false);
				}
			}
		}
	}

	/**
	 * Toggles the grid display.
	 */
	public void gridAnzeigen() {
		// The button is flipped first because the handler reads the new state from it.
		toggleGridAnzeigen.selectedProperty().set(!toggleGridAnzeigen.selectedProperty().get());
		handleGridAnzeigen();
	}

	/**
	 * Toggles the display of the survey lines.
	 */
	public void messlinienAnzeigen() {
		toggleDrawMesslinien.selectedProperty().set(!toggleDrawMesslinien.selectedProperty().get());
		handleDraw_Messlinien();
	}

	/**
	 * Toggles the template display.
	 */
	public void vorlageAnzeigen() {
		toggleVorlageAnzeigen.selectedProperty().set(!toggleVorlageAnzeigen.selectedProperty().get());
		handleVorlageAnzeigen();
	}

	/**
	 * Toggles the template adjustment mode.
	 */
	public void vorlageAnpassen() {
		toggleVorlageAnpassen.selectedProperty().set(!toggleVorlageAnpassen.selectedProperty().get());
		handleVorlageAnpassen();
	}

	/**
	 * Toggles the template mirroring.
	 */
	public void vorlageSpiegeln() {
		toggleVorlageSpiegeln.selectedProperty().set(!toggleVorlageSpiegeln.selectedProperty().get());
		handleVorlageSpiegeln();
	}


	/**
	 * GridAnzeigen.
	 */
	@FXML
	public void handleGridAnzeigen() {
		// Like loading a template, toggling the grid creates the first drawing when none exists
		// yet.
		if (plan2DController != null && plan2DController.isVisible() && cavelistController.getSelectedCaves().size() >= 1) {
			if (zeichnung == null) {
				zeichnung = drawingController.addFirstDrawing();
				drawingController.loadDrawing(cavelistController.getSelectedCaves());
			}
		}
		if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
			mainApp.getDataModel().setSaved(false);
			zeichnung.setDrawGrid(toggleGridAnzeigen.selectedProperty().get());
			cavelistController.drawCaves();
		}

	}

	/**
	 * VorlageAnpassen.
	 */
	@FXML
	public void handleVorlageAnpassen() {
		if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
			mainApp.getDataModel().setSaved(false);
			// Entering adjust mode also turns template display on. Leaving it returns the plan to
			// VIEW mode with the default cursor.
			if (toggleVorlageAnpassen.selectedProperty().get()) {
				setToggleDraw(toggleVorlageAnpassen);
				plan2DController.switchModus(DrawModus.VORLAGE);
				plan2DController.setCursor(Cursor.MOVE);
				zeichnung.setDraftDisplay(true);
				setToggleVorlagenAnzeigen(true);
			} else {
				setToggleDraw(null);
				plan2DController.switchModus(DrawModus.VIEW);
				plan2DController.setCursor(Cursor.DEFAULT);
			}
		}
	}

	/**
	 * VorlageSpiegeln.
	 */
	@FXML
	public void handleVorlageSpiegeln() {
		if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
			mainApp.getDataModel().setSaved(false);
			// Mirroring always switches into adjust mode and shows the template, so the change is
			// visible and can be corrected at once.
			zeichnung.setDraftMirror(toggleVorlageSpiegeln.selectedProperty().get());
			setToggleVorlagenAnpassen(true);
			setToggleDraw(toggleVorlageAnpassen);
			plan2DController.switchModus(DrawModus.VORLAGE);
			plan2DController.setCursor(Cursor.MOVE);
			zeichnung.setDraftDisplay(true);
			setToggleVorlagenAnzeigen(true);
			cavelistController.drawCaves();
		}
	}

	/**
	 * VorlageAnzeigen.
	 */
	@FXML
	public void handleVorlageAnzeigen() {
		if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
			mainApp.getDataModel().setSaved(false);
			zeichnung.setDraftDisplay(toggleVorlageAnzeigen.selectedProperty().get());
			setToggleVorlagenAnzeigen(zeichnung.isDraftDisplay());
			// Hiding the template leaves adjust mode only when that mode is active; any other mode
			// is kept.
			if (!toggleVorlageAnzeigen.selectedProperty().get() && plan2DController.getModus() == DrawModus.VORLAGE) {
				setToggleDraw(null);
				plan2DController.switchModus(DrawModus.VIEW);
				plan2DController.setCursor(Cursor.DEFAULT);
			}
			cavelistController.drawCaves();
		}
	}

	/**
	 * These setters change only the buttons and call no handler, so the drawing and the saved flag
	 * stay untouched.
	 */
	private void setToggleGridAnzeigen(boolean gridAnzeigen) {
		toggleGridAnzeigen.selectedProperty().set(gridAnzeigen);
	}

	private void setToggleVorlagenAnpassen(boolean vorlageAnpassen) {
		toggleVorlageAnpassen.selectedProperty().set(vorlageAnpassen);
	}

	private void setToggleVorlagenSpiegeln(boolean vorlageSpiegeln) {
		toggleVorlageSpiegeln.selectedProperty().set(vorlageSpiegeln);
	}

	private void setToggleVorlagenAnzeigen(boolean vorlageAnzeigen) {
		toggleVorlageAnzeigen.selectedProperty().set(vorlageAnzeigen);
	}

	/**
	 * Reset Zeichnung / Layout.
	 */
	public void resetZeichnung() {
		zeichnung = null;
		// Ansicht must be set before this call.
		ansicht.setZeichnung(null);
	}

	/**
	 * Zeichnung / Layout laden.
	 *
	 * @param zeichnung zeichnung
	 */
	public void loadZeichnung(Zeichnung zeichnung) {
		this.zeichnung = zeichnung;
		ansicht.setZeichnung(zeichnung);
		ansichtLaden = true;
		if (zeichnung != null) {
			comboboxDrawMaßstab.setValue(zeichnung.getMaßstab());
			// Missing rule and selection are stored back into the drawing as KEINE and an empty
			// text, so the controls never get null.
			if (zeichnung.getRegel() == null) {
				zeichnung.setRegel(Regel.KEINE);
			}
			if (zeichnung.getAuswahl() == null) {
				zeichnung.setAuswahl(""); //$NON-NLS-1$
			}
			comboboxRegel.setValue(zeichnung.getRegel());
			fieldAuswahl.setText(zeichnung.getAuswahl());
			ansicht.setMaßstab(zeichnung.getMaßstab());
			setToggleGridAnzeigen(zeichnung.isDrawGrid());
			setToggleDrawMesslinien(zeichnung.isDrawMesslinien());
			setToggleVorlagenAnzeigen(zeichnung.isDraftDisplay());
			setToggleVorlagenSpiegeln(zeichnung.isDraftMirror());
		} else {
			// Without a drawing, scale comes from the view and rule and selection from the ribbon,
			// and all drawing toggles are switched off.
			comboboxDrawMaßstab.setValue(ansicht.getMaßstab());
			comboboxRegel.setValue(mainApp.getDataModel().getRibbon().getRegel());
			fieldAuswahl.setText(mainApp.getDataModel().getRibbon().getAuswahl());
			setToggleGridAnzeigen(false);
			setToggleDrawMesslinien(false);
			setToggleVorlagenAnzeigen(false);
			setToggleVorlagenSpiegeln(false);
		}
		ansichtLaden = false;
	}

	/**
	 * Ribbon laden.
	 */
	public void loadRibbon() {
		ansichtLaden = true;
		setToggleCol(mainApp.getDataModel().getRibbon().getColFilter());
		setToggleRow(mainApp.getDataModel().getRibbon().getRowFilter());
		setToggleNord(mainApp.getDataModel().getRibbon().getNordAusrichtung());
		setToggleHöhe(mainApp.getDataModel().getRibbon().getHöhenBezug());

		setToggleLine(mainApp.getDataModel().getRibbon().getLayoutLinien());
		toggleLineProfile.selectedProperty().set(mainApp.getDataModel().getRibbon().isLayoutProfile());
		toggleLineQuader.selectedProperty().set(mainApp.getDataModel().getRibbon().isLayoutQuader());
		setToggleMarker(mainApp.getDataModel().getRibbon().getLayoutMarkierung());
		setToggleTextHöhle(mainApp.getDataModel().getRibbon().isLayoutTextHöhle());
		setToggleTextLinie(mainApp.getDataModel().getRibbon().isLayoutTextLinie());
		setToggleTextBezeichnung(mainApp.getDataModel().getRibbon().isLayoutTextBezeichnung());
		setToggleTextTiefe(mainApp.getDataModel().getRibbon().isLayoutTextTiefe());
		setToggleTextInfo(mainApp.getDataModel().getRibbon().isLayoutTextInfo());
		setToggleTextMaterial(mainApp.getDataModel().getRibbon().isLayoutTextMaterial());
		setToggleTextMaßnahme(mainApp.getDataModel().getRibbon().isLayoutTextMaßnahme());

		setToggleColor(mainApp.getDataModel().getRibbon().getLayoutLineColors());
		setToggleBackgound(mainApp.getDataModel().getRibbon().getLayoutBackground());

		setToggleFrame(mainApp.getDataModel().getRibbon().getLayoutFrame());

		setToggleNordpfeil(mainApp.getDataModel().getRibbon().isLayoutNordpfeil());
		setToggleTitel(mainApp.getDataModel().getRibbon().isLayoutTitel());
		setToggleTitelFile(mainApp.getDataModel().getRibbon().isLayoutTitelFile());
		setToggleTitelSheet(mainApp.getDataModel().getRibbon().isLayoutTitelSheet());

		setToggleHöhelinienAnzeigen(mainApp.getDataModel().getContour().isContourDisplay());

		setToggleViewParallel(mainApp.getDataModel().getRibbon().isParallel());

		comboboxRibbonRegel.setValue(mainApp.getDataModel().getRibbon().getRegel());
		fieldRibbonAuswahl.setText(mainApp.getDataModel().getRibbon().getAuswahl());
		setToggleAuswahlExpand(mainApp.getDataModel().getRibbon().isExpand());
		setToggleAuswahlFilter(mainApp.getDataModel().getRibbon().isFilter());

		ansichtLaden = false;
	}

	/**
	 * Ribbon initialisieren.
	 */
	public void initRibbon() {

		// Rule, selection and filter go back to their defaults, but the expand setting is kept and
		// only shown again.
		mainApp.getDataModel().getRibbon().setRegel(Regel.KEINE);
		mainApp.getDataModel().getRibbon().setAuswahl(""); //$NON-NLS-1$
		mainApp.getDataModel().getRibbon().setFilter(false);

		comboboxRibbonRegel.setValue(mainApp.getDataModel().getRibbon().getRegel());
		fieldRibbonAuswahl.setText(mainApp.getDataModel().getRibbon().getAuswahl());
		setToggleAuswahlExpand(mainApp.getDataModel().getRibbon().isExpand());
		setToggleAuswahlFilter(mainApp.getDataModel().getRibbon().isFilter());


		// The drawing's rule and selection controls get the same reset values as the ribbon's.
		comboboxRegel.setValue(mainApp.getDataModel().getRibbon().getRegel());
		fieldAuswahl.setText(mainApp.getDataModel().getRibbon().getAuswahl());
	}

	/**
	 * Ansicht setzen.
	 *
	 * @param ansicht ansicht
	 */
	public void setAnsicht(Ansicht ansicht) {
		this.ansicht = ansicht;
	}

	/**
	 * Ansicht (Statistik) laden.
	 *
	 * @param ansicht ansicht
	 */
	public void loadAnsicht(Ansicht ansicht) {
		ansichtLaden = true;
		this.ansicht = ansicht;
		setPageSize();
		// Line counts are shown without decimals; lengths and heights with two.
		DecimalFormat df = new DecimalFormat("0"); //$NON-NLS-1$
		fieldMesslinien.setText(df.format(ansicht.getMesslinien()));
		fieldHilfslinien.setText(df.format(ansicht.getHilfslinien()));
		df = new DecimalFormat("0.00"); //$NON-NLS-1$
		fieldGesamtlänge.setText(df.format(ansicht.getGesamtlänge()));
		// Depth is Minz minus Maxz, so it comes out negative or zero: Minz -12.5 and Maxz 3.0 give
		// "-15.50".
		fieldGesamttiefe.setText(df.format(ansicht.getMinz() - ansicht.getMaxz()));
		fieldAusdehnung.setText(df.format(ansicht.getHülle().getExtension()));
		fieldHöhe.setText(df.format(ansicht.getMaxz()));
		fieldTiefe.setText(df.format(ansicht.getMinz()));
		setToggleOrientation(ansicht.getOrientation());
		setTogglePaper(ansicht.getPaperSize());
		ansichtLaden = false;
	}

}
