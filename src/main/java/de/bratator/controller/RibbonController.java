package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.FrameWidth;
import de.bratator.draw.RockScale;
import de.bratator.draw.TextScale;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.FillColumns;
import de.bratator.enums.Maudfstab;
import de.bratator.enums.Regel;
import de.bratator.model.Ansicht;
import de.bratator.model.ColorTemplate;
import de.bratator.model.RecentFiles;
import de.bratator.model.Symbol;
import de.bratator.view.AlertDialog;
import java.io.File;
import java.util.Optional;
import java.util.prefs.Preferences;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Controller behind the ribbon. It holds the other view controllers so that a ribbon command can
 * hide, reset or show them.
 */
public class RibbonController {

	// Reference to the main application.
	private BrataTor mainApp;
	private BrataTorController bratatorController;
	private CaveDataTableController cavedatatableController;
	private Plan2DController plan2DController;
	private Plan3DController plan3DController;
	private PlanOpenTopoController planopenTopoController;
	private PlanMapController planmapController;
	private CaveSheetController cavesheetController;
	private CaveListController cavelistController;
	private CaveDataController cavedataController;
	private ElementController elementController;
	private DrawingController drawingController;
	private SetupController setupController;
	private StatistikController statistikController;

	private File file, dir;
	private String filePath;

	private Ansicht ansicht = null;
	private boolean ansichtLaden = false;
	private boolean isPrinting = false;
	/**
	 * Preferences node tied to the package of BrataTor.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	private RecentFiles recentFiles = new RecentFiles();
	/**
	 * A single menu kept for the recent-files list. It is rebuilt each time it opens, so it never
	 * keeps entries from an earlier opening.
	 */
	final ContextMenu contextMenu = new ContextMenu();

	/**
	 * Set by the first touch press. After that, scroll events no longer switch tabs.
	 */
	private boolean touch = false;
	private Zeichnung zeichnung;
	
	// Tabs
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
	private Tab tabBerechnen;
	@FXML
	private Tab tabZeichnung;
	@FXML
	private Tab tabElemente;
	@FXML
	private Tab tabInfo;

	@FXML
	private ToggleButton toggleHöhenlinienAnzeigen;
	@FXML
	private TextField fieldFindGang;
	@FXML
	private TextField fieldFindPunkt;
	@FXML
	private Button buttonFind;
	@FXML
	private TextField fieldReplaceGang;
	@FXML
	private TextField fieldReplacePunkt;
	@FXML
	private Button buttonReplace;
	@FXML
	private TextField fieldFill;
	@FXML
	private ComboBox<FillColumns> comboboxFill;
	@FXML
	private Button buttonFill;

	@FXML
	private Button buttonRecent;
	@FXML
	private ToggleButton toggleRowAlle, toggleRowMesslinien, toggleRowReferenzen, toggleRowHilfslinien, toggleRowError;
	@FXML
	private ToggleButton toggleColID, toggleColAlle, toggleColMessdaten, toggleColKoordinaten, toggleColDarstellung, toggleColZusatzdaten;
	@FXML
	private ToggleButton toggleAusgleichKein, toggleAusgleichRing, toggleAusgleichAuto, toggleAusgleichGewicht, toggleAusgleichStatistik;
	@FXML
	private ToggleButton toggleHöheEingang, toggleHöheSeehöhe;
	@FXML
	private ToggleButton toggleNordGeographisch, toggleNordGitter;

	@FXML
	private ToggleButton toggleViewGrundriss, toggleViewSchnitt, toggleViewProfil, toggleViewAnimation, toggleViewVolumen, toggleViewOpenTopo, toggleViewMap,
			toggleViewParallel, toggleViewGrundriss_Draw, toggleViewSchnitt_Draw, toggleViewProfil_Draw;
	@FXML
	private ToggleButton toggleLineQuerschnitt, toggleLineHilfslinien, toggleLineProfile, toggleLineQuader;
	@FXML
	private ToggleButton toggleMarkerKeine, toggleMarkerLinie, toggleMarkerKreis;
	@FXML
	private ToggleButton toggleTextHöhle, toggleTextLinie, toggleTextBezeichnung, toggleTextTiefe, toggleTextInfo, toggleTextMaterial, toggleTextMaßnahme;
	@FXML
	private ToggleButton toggleColorDefault, toggleColorLinien, toggleColorTiefe, toggleColorDatum, toggleColorVermesser, toggleColorAusgleich, toggleColorEbene,
			toggleColorHöhle, toggleColorRichtung;
	@FXML
	private ToggleButton toggleColorTexture1, toggleColorTexture2, toggleColorTexture3;
	@FXML
	private ToggleButton toggleBackgroundSchwarz, toggleBackgroundWeiss;
	@FXML
	private ToggleButton toggleFrame, toggleFrameGrid, toggleNordpfeil;
	@FXML
	private ToggleButton toggleTitelFile, toggleTitel, toggleTitelSheet;

	@FXML
	private Button buttonAnimationStart;
	@FXML
	private Button buttonAnimation360;
	@FXML
	private ComboBox<Regel> comboboxRibbonRegel;
	@FXML
	private TextField fieldRibbonAuswahl;
	@FXML
	private ToggleButton toggleRibbonExpand;
	@FXML
	private ToggleButton toggleRibbonFilter;

	@FXML
	private TextField fieldMesslinien, fieldHilfslinien, fieldGesamtlänge, fieldAusdehnung;
	@FXML
	private TextField fieldGesamttiefe, fieldHöhe, fieldTiefe;

	@FXML
	private Button buttonPrinter;
	@FXML
	private ToggleButton togglePaperA4, togglePaperA3, toggleOrientationPort, toggleOrientationLand;

	@FXML
	private ToggleButton toggleDrawElement;
	@FXML
	private ToggleButton toggleDrawChange, toggleDrawSelect, toggleDrawMove, toggleDrawDelete;
	@FXML
	private Button buttonDrawCopy;
	@FXML
	private Button buttonDrawPaste;
	@FXML
	private Button buttonDrawUndo;
	@FXML
	private Button buttonDrawRedo;
	@FXML
	private ToggleButton toggleDrawBack;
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
	private ToggleButton toggleLock;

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
	private Button buttonDrawWizard;

	@FXML
	private Button buttonVorlageLaden;
	@FXML
	private ToggleButton toggleVorlageAnpassen, toggleVorlageSpiegeln, toggleVorlageAnzeigen;

	@FXML
	private ToggleButton toggleDrawLineCont, toggleDrawDash, toggleDrawLinePoint, toggleDrawDashPoint, toggleDrawPuit, toggleDrawPuitSmall, toggleDrawRessaut,
			toggleDrawUnder, toggleDrawCeiling, toggleDrawSinter, toggleDrawLine1, toggleDrawLine2, toggleDrawLine3, toggleDrawEntryLine, toggleDrawSmall,
			toggleDrawClose, toggleDrawLineIso, toggleDrawCrack, toggleDrawSource, toggleDrawFlow, toggleDrawPonor;
	@FXML
	private Button buttonDrawInvert;
	@FXML
	private ToggleButton toggleDrawWater00, toggleDrawWater0, toggleDrawWater1, toggleDrawWater2, toggleDrawWater3, toggleDrawWaterDash;
	@FXML
	private ToggleButton toggleDrawFill, toggleDrawLake, toggleDrawSiphon, toggleDrawMinus, toggleDrawPlus, toggleDrawStar, toggleDrawPoint, toggleDrawSand;
	@FXML
	private ToggleButton toggleDrawArrow, toggleDrawWind, toggleDrawWindLight, toggleDrawWindStrong, toggleDrawTite, toggleDrawMite, toggleDrawNate, toggleDrawHelic,
			toggleDrawStraw, toggleDrawSurvey, toggleDrawProfil;
	@FXML
	private ToggleButton toggleDrawDebris, toggleDrawStone, toggleDrawRock;
	@FXML
	private ToggleButton toggleDrawLine, toggleDrawLineP, toggleDrawHeader, toggleDrawGrid, toggleDrawGridProfile, toggleDrawEntry, toggleDrawNorth,
			toggleDrawScaleH, toggleDrawScaleV;
	@FXML
	private ToggleButton toggleDrawBitmap, toggleDrawBitmapFit;
	@FXML
	private ToggleButton toggleDrawStraight, toggleDrawPointer, toggleDrawCurve, toggleDrawFrame, toggleDrawCircle, toggleDrawPoly, toggleDrawFrameFill, toggleDrawCircleFill,
			toggleDrawPolyFill, toggleDrawFloodFill;
	@FXML
	private ToggleButton toggleDrawText1, toggleDrawText2, toggleDrawText3;
	@FXML
	private ToggleButton toggleDrawStyleNormal, toggleDrawStyleBold, toggleDrawStyleItalic, toggleDrawAlignLeft, toggleDrawAlignCenter, toggleDrawAlignRight;
	@FXML
	private ComboBox<Symbol> comboboxSymbol;
	@FXML
	private ToggleButton toggleSymbole;
	@FXML
	private ToggleButton toggleMuster;
	@FXML
	private ComboBox<RockScale> comboboxRockScale;
	@FXML
	private ComboBox<FrameWidth> comboboxFrameWidth;
	@FXML
	private ComboBox<TextScale> comboboxTextScale;

	// Info
	@FXML
	private VBox vboxVollversion, vboxSpende;
	@FXML
	private Label version;
	@FXML
	private Label copyright;
	@FXML
	private Label java;

	@FXML
	private void handleNextTab(ScrollEvent event) {
		// On touch input a swipe arrives as a scroll event. Without this guard it would flip
		// ribbon tabs while the user scrolls.
		if (touch)
			return;
		tabPane.requestFocus();
		// Scrolling down (negative deltaY) moves to the next tab. Zero or positive moves to the
		// previous one.
		if (event.getDeltaY() < 0) {
			tabPane.getSelectionModel().selectNext();
		} else {
			tabPane.getSelectionModel().selectPrevious();
		}
	}

	@FXML
	private void handle_Touch_Pressed(TouchEvent event) {
		touch = true;
	}

	@FXML
	public void handleButton_File_New() {
		// Unsaved changes: Yes saves first, No discards, and Cancel leaves everything as it is.
		if (!mainApp.getDataModel().isSaved()) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("RibbonController.Neu"));
			if (mainApp.getFile() != null)
				alert.setContentText(String.format(Messages.getString("RibbonController.DateiNameSpeichern"), mainApp.getFile().getName()));
			else
				alert.setContentText(Messages.getString("RibbonController.DateiSpeichern"));
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonBar.ButtonData.YES);
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonBar.ButtonData.NO);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonBar.ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
			alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			Optional<ButtonType> result = alert.showAndWait();
			// If the save does not complete, the model still reports unsaved, and the reset is
			// abandoned so no data is lost.
			if (result.get() == buttonTypeYes) {
				handleButton_File_Save();
				if (!mainApp.getDataModel().isSaved())
					return;
			} else {
				if (result.get() == buttonTypeCancel) {
					return;
				}
			} // nein
		}
		mainApp.setFile(null);

		// Sheet calculation stays off while views are hidden and the model is replaced. It comes
		// back on only after newFile, so keep newFile between these two calls.
		cavesheetController.setCalcSheet(false);

		plan2DController.setVisible(false);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);
		planmapController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);

		setupController.loadSymbol(null);
		comboboxSymbol.setValue(null);
		// An active symbol is dropped. The tool falls back to the continuous line of type LINE_2,
		// and the matching toggles are selected so the ribbon shows that tool.
		if (plan2DController.getSymbol() != null) {
			plan2DController.setSymbol(null);
			plan2DController.setType(DrawTypes.LINE_2);
			toggleDrawLineCont.selectedProperty().set(true);
			toggleDrawLine2.selectedProperty().set(true);
		}

		cavedatatableController.setVisible(true);
		mainApp.getDataModel().newFile();

		cavesheetController.setCalcSheet(true);

		cavedataController.setVisible(false);
		elementController.setVisible(false);
		drawingController.setVisible(false);
		// Clears the drawing list so it holds no items from the discarded file.
		drawingController.setItems(null);
		initRibbon();
		mainApp.getDataModel().centerCaves();
		// A fresh file starts as saved, so the next New or Open does not prompt. These flags are
		// set after initRibbon and centerCaves, so they hold their final values at the end.
		mainApp.getDataModel().setSaved(true);
		mainApp.getDataModel().setOpened(false);
		mainApp.getDataModel().setExcel(true);
	}

	@FXML
	public void handleButton_File_Recent() {
		// Same save prompt as for a new file, because picking a recent entry replaces the current
		// data.
		if (!mainApp.getDataModel().isSaved()) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("RibbonController.Öffnen"));
			if (mainApp.getFile() != null)
				alert.setContentText(String.format(Messages.getString("RibbonController.DateiNameSpeichern"), mainApp.getFile().getName()));
			else
				alert.setContentText(Messages.getString("RibbonController.DateiSpeichern"));
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonBar.ButtonData.YES);
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonBar.ButtonData.NO);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonBar.ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
			alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == buttonTypeYes) {
				handleButton_File_Save();
				if (!mainApp.getDataModel().isSaved())
					return;
			} else {
				if (result.get() == buttonTypeCancel) {
					return;
				}
			} // nein
		}
		// The answer above is final. From here the model counts as saved, whether the menu is then
		// shown or only hidden again.
		mainApp.getDataModel().setSaved(true);

		// A second press while the menu is open just closes it.
		if (!contextMenu.isShowing()) {
			// Removes the entries from the previous opening before the list is rebuilt.
			contextMenu.getItems().removeAll(contextMenu.getItems());
			// Looks at up to 10 slots. Empty slots are skipped, and a gap after the first slot
			// does not end the loop.
			for (int i = 0; i < 10; i++) {
				final String mru = recentFiles.get(i);
				if (!mru.isEmpty()) {
					final MenuItem item = new MenuItem(mru);
					// File paths may contain underscores. Turning off mnemonic parsing keeps them
					// shown literally instead of being taken as keyboard shortcuts.
					item.setMnemonicParsing(false);
					contextMenu.getItems().addAll(item);
					item.setOnAction(new EventHandler<ActionEvent>() {
						public void handle(ActionEvent e) {
							// The item text is the stored path, so it is passed straight on to
							// open that file.
							recentFile(item.getText());
						}
					});
				} else if (i == 0) {
					// no recent files at all: open the file dialog instead
					handleButton_File_Open();
					return;
				}
			}
			// Places the menu at the bottom-left corner of the button in screen coordinates, so it
			// drops down below the button.
			Point2D point = buttonRecent.localToScreen(0, buttonRecent.getHeight());
			contextMenu.show(buttonRecent, point.getX(), point.getY());
		} else {
			contextMenu.hide();
		}

	}

}
