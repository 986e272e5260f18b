/*
 * Runs the ribbon toolbar of the main window. Each FXML handler turns a button, toggle, combo box
 * or text field into calls on the data model (reached through mainApp) and on the sibling
 * controllers wired in by the setters near the end, then syncs the toggles and usually redraws
 * through cavelistController.drawCaves. The model's ribbon object holds the chosen options. The
 * field ansicht holds the view that paper, orientation, scale and print sheets act on, and
 * zeichnung holds the drawing edited on the Elemente tab. Most views open through the tab listener
 * registered in initialize, which calls viewDaten, viewGrafik, viewZeichnung, viewElemente,
 * viewLayout or viewPlan. Code that fills controls itself sets ansichtLaden, so the value and
 * focus listeners do not write back. setMainApp and every controller setter must be called before
 * any handler runs, because the handlers dereference those references directly.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.FontAlign;
import de.bratator.draw.FontStyle;
import de.bratator.draw.FrameWidth;
import de.bratator.draw.RockScale;
import de.bratator.draw.TextScale;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DataTableFilters;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.FillColumns;
import de.bratator.enums.Huf6henBezug;
import de.bratator.enums.KeyModusTypes;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.LayoutFrame;
import de.bratator.enums.LayoutLineColors;
import de.bratator.enums.LayoutLinien;
import de.bratator.enums.LayoutMarkierung;
import de.bratator.enums.Maudfstab;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.Orientation;
import de.bratator.enums.PaperSize;
import de.bratator.enums.Regel;
import de.bratator.enums.RingAusgleich;
import de.bratator.enums.SetupPanes;
import de.bratator.enums.Sprache;
import de.bratator.model.Ansicht;
import de.bratator.model.ColorTemplate;
import de.bratator.model.Huf6hle;
import de.bratator.model.RecentFiles;
import de.bratator.model.Symbol;
import de.bratator.view.AlertDialog;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.print.JobSettings;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer.MarginType;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * All handlers and listeners here run on the JavaFX application thread. The only exception is the
 * short-lived thread started by the Excel export, which only opens a file.
 */
public class RibbonController {

	// Reference to the main application.
	private BrataTor mainApp;
	/**
	 * References to the sibling controllers, each filled by its setter near the end of the class.
	 * They stay null until the main application wires them, and the handlers use them without null
	 * checks.
	 */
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

	/**
	 * Scratch fields shared by the file dialogs. Each handler overwrites them with the stored
	 * preference path, its parent folder and finally the chosen file, so their values carry no
	 * meaning from one handler to the next.
	 */
	private File file, dir;
	private String filePath;

	/**
	 * View whose page size, orientation, scale and print sheets the layout and print handlers
	 * change. It is set by setAnsicht and loadAnsicht, and initialize makes it non-null through
	 * loadAnsicht(new Ansicht()).
	 */
	private Ansicht ansicht = null;
	/**
	 * True while the code itself fills combo boxes, fields and toggles. Every value, focus and
	 * hiding listener checks it and then does nothing, so loading a view or the ribbon does not
	 * mark the file unsaved or write values back into the model.
	 */
	private boolean ansichtLaden = false;
	/**
	 * Set for the length of a print run. The print, sheet-selection, orientation, paper and
	 * overview handlers check it, and then refuse the action or put the toggle back.
	 */
	private boolean isPrinting = false;
	/**
	 * Preferences node tied to the package of BrataTor.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	/**
	 * Most-recently-used list. The Recent button reads entries 0 to 9, opening or saving a file
	 * adds to it, and a failed open removes the path again.
	 */
	private RecentFiles recentFiles = new RecentFiles();
	/**
	 * Popup reused by the Recent button; it is emptied and refilled on every click that finds it
	 * hidden.
	 */
	final ContextMenu contextMenu = new ContextMenu();

	/**
	 * Becomes true on the first touch press and is never reset; from then on handleNextTab ignores
	 * scroll events.
	 */
	private boolean touch = false;
	/**
	 * Drawing edited on the Elemente tab. It stays null until loadZeichnung sets it, or until the
	 * wizard, template, grid or tab-listener code creates the first drawing.
	 */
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

	/**
	 * Scrolling over the ribbon switches tabs. A negative vertical delta (wheel turned down)
	 * selects the next tab and any other delta the previous one; selectNext and selectPrevious
	 * stop at the first and last tab.
	 */
	@FXML
	private void handleNextTab(ScrollEvent event) {
		if (touch)
			return;
		tabPane.requestFocus();
		if (event.getDeltaY() < 0) {
			tabPane.getSelectionModel().selectNext();
		} else {
			tabPane.getSelectionModel().selectPrevious();
		}
	}

	/**
	 * Marks that a touch screen is in use, so touch-scroll gestures no longer switch tabs through
	 * handleNextTab.
	 */
	@FXML
	private void handle_Touch_Pressed(TouchEvent event) {
		touch = true;
	}

	/**
	 * Starts an empty project. With unsaved changes the user is asked first: Yes saves and stops
	 * if the model is still unsaved afterwards (for example after a cancelled save-as dialog),
	 * Cancel stops, and No discards the changes. Then every panel is hidden, the symbol tool falls
	 * back to a plain line, the model creates a new file and initRibbon clears rule, selection and
	 * filter.
	 */
	@FXML
	public void handleButton_File_New() {
		if (!mainApp.getDataModel().isSaved()) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("RibbonController.Neu"));
			// The prompt names the current file when there is one, otherwise it uses the generic
			// text.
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
			// The dialog has a cancel-close button, so closing the window returns that button and
			// result.get() has a value.
			if (result.get() == buttonTypeYes) {
				handleButton_File_Save();
				// handleButton_File_Save can end in a save-as dialog. If that dialog was cancelled
				// the model stays unsaved, and starting the new project is abandoned so no data is
				// lost.
				if (!mainApp.getDataModel().isSaved())
					return;
			} else {
				if (result.get() == buttonTypeCancel) {
					return;
				}
			} // nein
		}
		mainApp.setFile(null);

		// Sheet calculation is held off from here until newFile has built the empty model, and is
		// switched on again right after it.
		cavesheetController.setCalcSheet(false);

		plan2DController.setVisible(false);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);
		planmapController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);

		// The chosen symbol is cleared in setup, combo box and plan. If the plan still had a
		// symbol tool, it falls back to a continuous LINE_2 line and the two matching toggles are
		// selected, so ribbon and tool agree.
		setupController.loadSymbol(null);
		comboboxSymbol.setValue(null);
		if (plan2DController.getSymbol() != null) {
			plan2DController.setSymbol(null);
			plan2DController.setType(DrawTypes.LINE_2);
			toggleDrawLineCont.selectedProperty().set(true);
			toggleDrawLine2.selectedProperty().set(true);
		}

		// In a new project the data table is the visible panel; the cave data, element and drawing
		// panels are hidden and the drawing list is emptied below.
		cavedatatableController.setVisible(true);
		mainApp.getDataModel().newFile();

		cavesheetController.setCalcSheet(true);

		cavedataController.setVisible(false);
		elementController.setVisible(false);
		drawingController.setVisible(false);
		drawingController.setItems(null);
		// Flags last, after initRibbon. The fresh model counts as saved and as not opened from a
		// file, so save-as proposes no file name. It is also in the Excel state, so the Excel
		// import will not ask before overwriting.
		initRibbon();
		mainApp.getDataModel().centerCaves();
		mainApp.getDataModel().setSaved(true);
		mainApp.getDataModel().setOpened(false);
		mainApp.getDataModel().setExcel(true);
	}

	/**
	 * Shows the recent-files menu below the Recent button, after the same save prompt as
	 * handleButton_File_New. A click while the menu is open hides it. When entry 0 is empty the
	 * list counts as empty, and the open-file dialog is shown instead.
	 */
	@FXML
	public void handleButton_File_Recent() {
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
		// From here on the model counts as saved, so picking a recent entry does not prompt again;
		// after a No the discarded changes are simply forgotten.
		mainApp.getDataModel().setSaved(true);

		if (!contextMenu.isShowing()) {
			// Old items are removed and up to ten new ones are built from the list; empty entries
			// after the first are skipped.
			contextMenu.getItems().removeAll(contextMenu.getItems());
			for (int i = 0; i < 10; i++) {
				final String mru = recentFiles.get(i);
				if (!mru.isEmpty()) {
					final MenuItem item = new MenuItem(mru);
					// Mnemonic parsing is off so an underscore in a path is shown literally
					// instead of being taken as a keyboard shortcut marker.
					item.setMnemonicParsing(false);
					contextMenu.getItems().addAll(item);
					item.setOnAction(new EventHandler<ActionEvent>() {
						public void handle(ActionEvent e) {
							// The item's own text is the full path, so it goes straight to
							// recentFile.
							recentFile(item.getText());
						}
					});
				} else if (i == 0) {
					// no recent files at all: open the file dialog instead
					handleButton_File_Open();
					return;
				}
			}
			// Screen point at the button's bottom-left corner, so the menu opens just below the
			// button.
			Point2D point = buttonRecent.localToScreen(0, buttonRecent.getHeight());
			contextMenu.show(buttonRecent, point.getX(), point.getY());
		} else {
			contextMenu.hide();
		}

	}

	/*
	 * Ribbon actions for opening, saving and closing files and for printing. The handlers run as FXML
	 * event handlers, and each print handler returns early while isPrinting is set.
	 */
    //=================================================================
    // Menü: File
    //=================================================================
    private void recentFile(String mru) {
        // Opens a recent entry when the file still exists. Otherwise the path is dropped from the
        // list, an error naming the file is shown, and the window falls back to an empty project
        // through handleButton_File_New.
        File file = new File(mru);
        if (file.exists()) {
            openFile(file);
        } else {
            recentFiles.remove(mru);

            AlertDialog alert = new AlertDialog(AlertType.ERROR);
            alert.setTitle(Messages.getString("DataModel.Öffnen"));
            alert.setContentText(String.format(Messages.getString("DataModel.DateiLaden"), file.getName()));
            alert.create();
            alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            alert.showAndWait();
            handleButton_File_New();
        }
    }

    /**
     * Asks to save unsaved changes, as in handleButton_File_New, then shows an open dialog for
     * .xml project files. From that point the model counts as saved. A cancelled dialog passes
     * null to openFile, which then does nothing.
     */
    @FXML
    public void handleButton_File_Open() {
        if (!mainApp.getDataModel().isSaved()) {
            AlertDialog alert = new AlertDialog(AlertType.CONFIRMATION);
            alert.setTitle(Messages.getString("RibbonController.Öffnen"));
            if (mainApp.getFile() != null) {
                alert.setContentText(String.format(Messages.getString("RibbonController.DateiNameSpeichern"), mainApp.getFile().getName()));
            } else {
                alert.setContentText(Messages.getString("RibbonController.DateiSpeichern"));
            }

            ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonData.YES);
            ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonData.NO);
            ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonData.CANCEL_CLOSE);

            alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
            alert.create();
            alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            Optional<ButtonType> result = alert.showAndWait();

            if (result.get() == buttonTypeYes) {
                handleButton_File_Save();
                if (!mainApp.getDataModel().isSaved()) {
                    return;
                }
            } else if (result.get() == buttonTypeCancel) {
                return;
            }
        }
        mainApp.getDataModel().setSaved(true);

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("RibbonController.Öffnen"));
        fileChooser.getExtensionFilters().addAll(new ExtensionFilter("BrataTor", "*.xml"));

        // The filePath preference holds the last opened or saved project, and its parent folder
        // becomes the start folder. An empty stored path gives a File with no parent, so the
        // working directory is used instead; the other dialogs below follow the same rule.
        filePath = prefs.get("filePath", "");
        file = new File(filePath);
        dir = file.getParentFile();
        if (dir != null && dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        } else {
            fileChooser.setInitialDirectory(new File("."));
        }

        // The chosen file, or null after Cancel, replaces the scratch field and is handed on.
        file = fileChooser.showOpenDialog(mainApp.getStage());
        openFile(file);
    }

    /**
     * Adds caves from another project file to the current one without replacing it, using loadFile
     * rather than openFile. On success the model is marked unsaved, the cave list selections are
     * rebuilt and the data tab is selected. Unlike Open, this neither asks to save first nor
     * stores the path in the preferences or the recent list.
     */
    @FXML
    public void handleCave_Load() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("RibbonController.Laden"));
        fileChooser.getExtensionFilters().addAll(new ExtensionFilter("BrataTor", "*.xml"));

        filePath = prefs.get("filePath", "");
        file = new File(filePath);
        dir = file.getParentFile();
        if (dir != null && dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        } else {
            fileChooser.setInitialDirectory(new File("."));
        }

        file = fileChooser.showOpenDialog(mainApp.getStage());

        // A cancelled dialog or a false result from loadFile leaves the current project unchanged.
        if (file != null && mainApp.getDataModel().loadFile(file)) {
            mainApp.getDataModel().setSaved(false);

            cavelistController.loadSelections();
            cavelistController.setSelectedCaves();

            handleView_Daten();
            cavelistController.requestFocus();
        }
    }

    /**
     * Replaces the current project with the given file; null, as from a cancelled dialog, is
     * ignored. The path enters the recent list and the preferences before the open is tried. A
     * file that then fails to open is removed from the list again and an empty project is started.
     */
    public void openFile(File file) {
        if (file != null) {
            // Pfad in Einstellungen speichern
            recentFiles.add(file.getPath());
            prefs.put("filePath", file.getPath());

            // Datei öffnen
            mainApp.setFile(file);
            // Berechnung im CaveSheet sperren
            cavesheetController.setCalcSheet(false);

            // Sheet calculation stays off unless the open succeeds; only the success branch
            // switches it on again.
            if (mainApp.getDataModel().openFile(file)) {
                // Freigabe für CaveSheet
                cavesheetController.setCalcSheet(true);
                // Any running animation is stopped before the loaded file's settings are applied.
                cavelistController.stopAnimation();

                // Same symbol reset as in handleButton_File_New, so a symbol tool from the
                // previous file does not carry over.
                setupController.loadSymbol(null);
                comboboxSymbol.setValue(null);
                if (plan2DController.getSymbol() != null) {
                    plan2DController.setSymbol(null);
                    plan2DController.setType(DrawTypes.LINE_2);
                    toggleDrawLineCont.selectedProperty().set(true);
                    toggleDrawLine2.selectedProperty().set(true);
                }

                // Auswahlfelder füllen
                cavesheetController.setSelections();
                // loadRibbon fills the toggles from the loaded ribbon before the table columns,
                // view, selections and the custom colors of both pickers are read from the file.
                loadRibbon();
                cavedatatableController.setColumns();
                mainApp.getDataModel().loadAnsicht();
                cavelistController.loadSelections();
                drawingController.loadSelections();
                mainApp.getDataModel().loadFarben(colorPicker.getCustomColors(), colorPickerFill.getCustomColors());

                // Alle Auswahltabellen ausblenden
                plan2DController.setVisible(false);
                plan3DController.setVisible(false);
                planopenTopoController.setVisible(false);
                planmapController.setVisible(false);

                setupController.setVisible(false);
                statistikController.setVisible(false);
                cavedatatableController.setVisible(false);
                cavedataController.setVisible(false);
                elementController.setVisible(false);
                drawingController.setVisible(false);
                drawingController.setItems(null);

                // Bleibt der Reiter derselbe, meldet er keinen Wechsel: die Ansicht dann hier laden
                Tab reiter = tabPane.getSelectionModel().getSelectedItem();
                // setTab picks Daten, Zeichnung or Grafik from the loaded display type and drawing
                // flag. A real change of tab fires the listener in initialize, which then builds
                // the view.
                setTab();
                if (reiter == tabPane.getSelectionModel().getSelectedItem())
                    if (reiter == tabDaten) viewDaten(); else if (reiter == tabZeichnung) viewZeichnung(); else viewGrafik();
                // These flags are set only now because loading a view above marks the model
                // unsaved. opened enables the proposed file name in save-as, the Excel state is
                // cleared so the next Excel import asks first, and the sheet layout flag is
                // switched off.
                mainApp.getDataModel().setSaved(true);
                mainApp.getDataModel().setOpened(true);
                mainApp.getDataModel().setExcel(false);
                mainApp.getDataModel().getRibbon().setLayoutTeilblätter(false);
            } else {
                recentFiles.remove(file.getPath());
                handleButton_File_New();
            }
        }
    }

    /**
     * Saves to the current file when it exists on disk, otherwise falls through to save-as. The
     * saved flag is set before writing, and the view and both pickers' custom colors are stored
     * into the model first so they become part of the file.
     */
    @FXML
    public void handleButton_File_Save() {
        // Datei sichern
        file = mainApp.getFile();
        if (file != null && file.exists()) {
            mainApp.getDataModel().setSaved(true);

            // Ansicht und Farben sichern
            mainApp.getDataModel().saveAnsicht();
            mainApp.getDataModel().saveFarben(colorPicker.getCustomColors(), colorPickerFill.getCustomColors());

            // Data recalculation is switched off while saveFile runs. Afterwards the table
            // selection returns to the first line and recalculation is switched back on.
            cavedatatableController.setCalcData(false);
            // Datei sichern
            mainApp.getDataModel().saveFile(file);
            cavedatatableController.selectedFirstLine();
            cavedatatableController.setCalcData(true);
        } else
            handleButton_File_Save_As();
    }

    /**
     * Asks for a target .xml file, starting in the current file's folder or, with no current file,
     * in the folder of the last stored path. On a chosen file the same steps as
     * handleButton_File_Save run and the model is marked opened. A cancelled dialog leaves
     * everything as it was, including the unsaved flag that the New, Open and Exit prompts check.
     */
    @FXML
    private void handleButton_File_Save_As() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("RibbonController.Speichern"));
        fileChooser.getExtensionFilters().addAll(new ExtensionFilter("BrataTor", "*.xml"));

        file = mainApp.getFile();
        if (file == null) {
            // Pfad laden
            filePath = prefs.get("filePath", "");
            file = new File(filePath);
        }
        // file is not null here: it is either the current file or a File built from the stored
        // path, which may be empty and then has a null parent.
        dir = file.getParentFile();

        // Wenn Datei geöffnet, dann Dateiname übernehmen
        if (mainApp.getDataModel().isOpened())
            fileChooser.setInitialFileName(file.getName());

        // Ordner
        if (dir != null && dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        } else {
            fileChooser.setInitialDirectory(new File("."));
        }

        file = fileChooser.showSaveDialog(mainApp.getStage());
        if (file != null) {
            // Pfad in Einstellungen speichern
            recentFiles.add(file.getPath());
            prefs.put("filePath", file.getPath());

            // Datei speichern
            mainApp.setFile(file);
            mainApp.getDataModel().setSaved(true);

            // Ansicht und Farben speichern
            mainApp.getDataModel().saveAnsicht();
            mainApp.getDataModel().saveFarben(colorPicker.getCustomColors(), colorPickerFill.getCustomColors());

            cavedatatableController.setCalcData(false);
            // Datei sichern
            mainApp.getDataModel().saveFile(file);
            cavedatatableController.selectedFirstLine();
            cavedatatableController.setCalcData(true);

            mainApp.getDataModel().setOpened(true);
        }
    }

    /**
     * Closes the application after the usual save prompt; Cancel, or a save that leaves the model
     * unsaved, keeps it running.
     */
    @FXML
    public void handleButton_File_Exit() {
        if (!mainApp.getDataModel().isSaved()) {
            AlertDialog alert = new AlertDialog(AlertType.CONFIRMATION);
            alert.setTitle(Messages.getString("RibbonController.Schließen"));
            if (mainApp.getFile() != null) {
                alert.setContentText(String.format(Messages.getString("RibbonController.DateiNameSpeichern"), mainApp.getFile().getName()));
            } else {
                alert.setContentText(Messages.getString("RibbonController.DateiSpeichern"));
            }

            ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonData.YES);
            ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonData.NO);
            ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonData.CANCEL_CLOSE);

            alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
            alert.create();
            alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            Optional<ButtonType> result = alert.showAndWait();

            if (result.get() == buttonTypeYes) {
                handleButton_File_Save();

                if (!mainApp.getDataModel().isSaved()) {
                    return;
                }
            } else if (result.get() == buttonTypeCancel) {
                return;
            }
        }

        // Fenstergröße und Positon merken
        double x = mainApp.getStage().getX();
        double y = mainApp.getStage().getY();
        double w = mainApp.getStage().getWidth();
        double h = mainApp.getStage().getHeight();
        prefs.putBoolean("windowMaximized", mainApp.getStage().isMaximized());
        if (!mainApp.getStage().isMaximized() && !mainApp.getStage().isIconified()) {
            prefs.putDouble("windowX", x);
            prefs.putDouble("windowY", y);
            prefs.putDouble("windowWidth", w);
            prefs.putDouble("windowHeight", h);
        }

        // Platform.exit ends the JavaFX toolkit and System.exit(0) then stops the whole JVM,
        // including any other threads that are still running.
        Platform.exit();
        System.exit(0);
    }

    //=================================================================
    // Menü: Print
    //=================================================================
    @FXML
    public void handleButton_Printer() {
        // Programm ist beschäftigt
        if (isPrinting) {
            return;
        }

        // Here the button only lets the user pick and store a printer. On confirmation the print
        // sheets are reset and redrawn, because the page size that setPageSize gives the sheets is
        // taken from the chosen printer's layout.
        if (showPrintDialog()) {
            ansicht.resetTeilblätter();
            cavelistController.drawCaves();
        }
    }

    /**
     * Prints the current view as one page. It requires that no print is running, that at least one
     * cave is selected and that the display type is one of the seven listed; any other type shows
     * a notice. After the printer is confirmed, the page takes the paper of the job's default
     * layout with the printer's minimal margins.
     */
    @FXML
    public void handleButton_File_Print() {
        // Programm ist beschäftigt
        if (isPrinting) {
            return;
        }

        // Abfrage ob Höhlen ausgewählt
        if (cavelistController.getSelectedCaves().size() == 0) {
            return;
        }

        if (mainApp.getDataModel().getAnsicht() != null && (mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.GRUNDRISS ||
                mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.LÄNGSSCHNITT ||
                mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.PROFIL ||
                mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.ANIMATION ||
                mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.VOLUMEN ||
                mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.OPENTOPO ||
                mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.MAPS)) {
            // Druckerdialog wie gewohnt
            if (!showPrintDialog()) {
                return;
            }

            // Variablen initialisieren und abfragen
            PrinterJob job = PrinterJob.createPrinterJob();
            if (job == null) {
                return;
            }
            JobSettings settings = job.getJobSettings();
            PageLayout layout = settings.getPageLayout();
            // The job gets the printer stored by showPrintDialog, or the default printer when that
            // name is not installed.
            Printer printer = getPrinter();
            job.setPrinter(printer);

            // Snapshot anlegen
            Node node = cavelistController.snapshotCaves();
            if (node == null) {
                return;
            }

            // Landschaft oder Portrait
            if (node.getBoundsInParent().getWidth() > node.getBoundsInParent().getHeight()) {
                layout = printer.createPageLayout(layout.getPaper(), PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
            } else {
                layout = printer.createPageLayout(layout.getPaper(), PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
            }
            settings.setPageLayout(layout);

            // The job name shows the project file name when there is one.
            if (mainApp.getFile() != null) {
                settings.setJobName("BrataTor - " + mainApp.getFile().getName());
            } else {
                settings.setJobName("BrataTor");
            }

            bratatorController.setStatus(Messages.getString("RibbonController.DruckeGrafik"));
            // isPrinting is set right before the page is built and cleared on both exits below, so
            // other handlers stay blocked only during printing.
            isPrinting = true;

            // Grafik anlegen und drucken
            node = cavelistController.printCaves(layout.getPrintableWidth(), layout.getPrintableHeight());
            if (node == null) {
                bratatorController.setStatus("");
                isPrinting = false;
                return;
            }
            // endJob is called only after a successful page; after a failed printPage the job is
            // not ended.
            boolean success = job.printPage(node);
            if (success) {
                job.endJob();
            }

            bratatorController.setStatus("");
            isPrinting = false;
        } else {
            AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
            alert.setTitle(Messages.getString("RibbonController.GrafikDrucken"));
            alert.setContentText(Messages.getString("RibbonController.DruckenNurBei3D"));
            alert.create();
            alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            alert.showAndWait();
        }
    }

    /**
     * Prints the selected print sheets of one of the three 2D plan views. Demo setups get only a
     * notice. It also requires that no print is running, that at least one cave is selected and
     * that the model's view has a sheet selection. The page follows the paper size and orientation
     * chosen on the ribbon, not the shape of the plan.
     */
    @FXML
    private void handleButton_File_Print_Plan() {
        if (mainApp.getDataModel().getSetup().isDemo()) {
            AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
            alert.setTitle(Messages.getString("RibbonController.PlanDrucken"));
            alert.setContentText(Messages.getString("RibbonController.FunktionVollversion"));
            alert.create();
            alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            alert.showAndWait();
        } else {
            // Programm ist beschäftigt
            if (isPrinting) {
                return;
            }

            // Abfrage ob Höhlen ausgewählt
            if (cavelistController.getSelectedCaves().size() == 0) {
                return;
            }

            if (mainApp.getDataModel().getAnsicht() != null && (mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.GRUNDRISS ||
                    mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.LÄNGSSCHNITT ||
                    mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.PROFIL)) {
                // An empty sheet selection is rejected with a notice before any printer job is
                // created.
                if (mainApp.getDataModel().getAnsicht().getTeilblattAuswahl().size() == 0) {
                    AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
                    alert.setTitle(Messages.getString("RibbonController.PlanDrucken"));
                    alert.setContentText(Messages.getString("RibbonController.KeineTeilblätter"));
                    alert.create();
                    alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                    alert.showAndWait();
                    return;
                }

                // Variablen initialisieren und abfragen
                PrinterJob job = PrinterJob.createPrinterJob();
                if (job == null) {
                    return;
                }
                JobSettings settings = job.getJobSettings();
                PageLayout layout = settings.getPageLayout();
                Printer printer = getPrinter();
                job.setPrinter(printer);

                // Landschaft oder Portrait
                if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
                    layout = printer.createPageLayout(Paper.A3, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
                } else if (ansicht.getPaperSize() == PaperSize.A4 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
                    layout = printer.createPageLayout(Paper.A4, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
                } else if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.PORTRAIT) {
                    layout = printer.createPageLayout(Paper.A3, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
                } else {
                    layout = printer.createPageLayout(Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
                }
                settings.setPageLayout(layout);

                if (mainApp.getFile() != null) {
                    settings.setJobName("BrataTor - " + mainApp.getFile().getName());
                } else {
                    settings.setJobName("BrataTor");
                }

                // Seitengröße setzen
                setPageSize();
                // Teilblätter berechnen
                plan2DController.calcTeilblätter();

                // setPageSize has just written this page size in centimetres into the view, and
                // calcTeilblätter has tiled the plan with it, so the tiles match the page being
                // printed. Only then is isPrinting set for the print pass.
                isPrinting = true;

                // Teilblätter drucken
                boolean success = cavelistController.printTeilblätter(job, layout.getPrintableWidth(), layout.getPrintableHeight());
                if (success) {
                    job.endJob();
                }

                isPrinting = false;
                cavelistController.drawCaves();
            } else {
                AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
                alert.setTitle(Messages.getString("RibbonController.PlanDrucken"));
                alert.setContentText(Messages.getString("RibbonController.DruckenNurBei2D"));
                alert.create();
                alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                alert.showAndWait();
            }
        }
    }

    /**
     * Prints one overview page of the 2D plan with the same checks, page setup and sheet
     * calculation as handleButton_File_Print_Plan, except that an empty sheet selection is not
     * rejected.
     */
    @FXML
    private void handleButton_File_Print_Übersicht() {
        if (mainApp.getDataModel().getSetup().isDemo()) {
            AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
            alert.setTitle(Messages.getString("RibbonController.PlanDrucken"));
            alert.setContentText(Messages.getString("RibbonController.FunktionVollversion"));
            alert.create();
            alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            alert.showAndWait();
        } else {
            // Programm ist beschäftigt
            if (isPrinting) {
                return;
            }

            // Abfrage ob Höhlen ausgewählt
            if (cavelistController.getSelectedCaves().size() == 0) {
                return;
            }

            // Only the three 2D plan display types are accepted; others show the same notice as
            // the plan print.
            if (mainApp.getDataModel().getAnsicht() != null && (mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.GRUNDRISS ||
                    mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.LÄNGSSCHNITT ||
                    mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.PROFIL)) {
                // Variablen initialisieren und abfragen
                PrinterJob job = PrinterJob.createPrinterJob();
                if (job == null) {
                    return;
                }
                JobSettings settings = job.getJobSettings();
                PageLayout layout = settings.getPageLayout();
                Printer printer = getPrinter();
                job.setPrinter(printer);

                // Landschaft oder Portrait
                if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
                    layout = printer.createPageLayout(Paper.A3, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
                } else if (ansicht.getPaperSize() == PaperSize.A4 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
                    layout = printer.createPageLayout(Paper.A4, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
                } else if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.PORTRAIT) {
                    layout = printer.createPageLayout(Paper.A3, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
                } else {
                    layout = printer.createPageLayout(Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
                }
                settings.setPageLayout(layout);

                if (mainApp.getFile() != null) {
                    settings.setJobName("BrataTor - " + mainApp.getFile().getName());
                } else {
                    settings.setJobName("BrataTor");
                }

                // Seitengröße setzen
                setPageSize();
                // Teilblätter berechnen
                plan2DController.calcTeilblätter();

                // isPrinting is set only for the overview print itself and cleared before the plan
                // is drawn again.
                isPrinting = true;

                // Übersicht drucken
                boolean success = cavelistController.printÜbersicht(job, layout.getPrintableWidth(), layout.getPrintableHeight());
                if (success) {
                    job.endJob();
                }

                isPrinting = false;
                cavelistController.drawCaves();
            } else {
                AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
                alert.setTitle(Messages.getString("RibbonController.PlanDrucken"));
                alert.setContentText(Messages.getString("RibbonController.DruckenNurBei2D"));
                alert.create();
                alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                alert.showAndWait();
            }
        }
    }

	
	// "Datei" - Zeichnung exportieren
	
	@FXML
	private void handleButton_File_Export() {
		
		// nur Export wenn Vollversion
		
		if (mainApp.getDataModel().getSetup().isDemo() == true) {
			
            AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
            alert.setTitle(Messages.getString("RibbonController.PlanExport")); //$NON-NLS-1$

			alert.setContentText(Messages.getString("RibbonController.FunktionVollversion")); //$NON-NLS-1$
		    alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.showAndWait();
			return;
		}
		
		// nur Export wenn Höhlen ausgewählt
		
		if (cavelistController.getSelectedCaves().size() ==  0) {
			return;
		}
		
		// nur Export bei Grundriss, Längsschnitt und Profil
		
		if (mainApp.getDataModel().getAnsicht() == null ||
				(mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.GRUNDRISS &&
				mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.LÄNGSSCHNITT &&
				mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.PROFIL)) {
	        AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
	        alert.setTitle(Messages.getString("RibbonController.PlanExport")); //$NON-NLS-1$
	        alert.setContentText(Messages.getString("RibbonController.ExportNurBei2D")); //$NON-NLS-1$
		    alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		    alert.showAndWait();
			return;
		}

		// Exports the 2D plan of the selected caves after three checks: full version, at least one
		// selected cave (otherwise a silent return), and a plan display type. The start folder
		// comes from the exportPath preference, shared by all export dialogs. The proposed name is
		// getDateiZeichung plus .pdf.
		FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("RibbonController.PlanExport")); //$NON-NLS-1$
        fileChooser.getExtensionFilters().addAll(
        		new FileChooser.ExtensionFilter("PDF-Format", "*.pdf"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("SVG-Format", "*.svg"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$

        // letzten Pfad laden
		filePath = prefs.get("exportPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
        file = new File(filePath);
        dir = file.getParentFile();
        
        // Name vorbelegen PDF
        fileChooser.setInitialFileName(getDateiZeichung() + ".pdf"); //$NON-NLS-1$

        // Pfad setzen
        if (dir != null && dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        } else {
            fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
        }

        // Zeichnung speichern
        file = fileChooser.showSaveDialog(mainApp.getStage());
        // A cancelled dialog exports nothing; for a chosen file its path is stored before anything
        // is written.
        if (file != null) {
            // letzten Pfad speichern
        	prefs.put("exportPath", file.getPath()); //$NON-NLS-1$
            // An existing target is deleted first. If deleting fails, an error names the path and
            // nothing is exported.
            if (file.exists()) {
                if (!file.delete()) {
                	AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
                	alert.setTitle(Messages.getString("RibbonController.PlanExport")); //$NON-NLS-1$
                	alert.setContentText(String.format(Messages.getString("RibbonController.DateiSchreiben"), file.getPath())); //$NON-NLS-1$
        		    alert.create();
        			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
              	  	alert.showAndWait();
        			return;
                }
            }
	        
	        // Zeichnung exportieren
        	File svgFile, pdfFile, pngFile, kmlFile, kmzFile;
           	// The route depends on whether the chosen name contains .pdf anywhere. If it does, a
           	// helper SVG named BrataTor.svg in the working directory is passed along with the PDF
           	// target; otherwise the chosen file itself is the SVG target. The PNG, KML and KMZ
           	// slots stay null here.
           	if (file.getName().contains(".pdf")) { //$NON-NLS-1$
           		svgFile = new File("BrataTor.svg"); //$NON-NLS-1$
           		pdfFile = file;
           		pngFile = null;
           		kmlFile = null;
           		kmzFile = null;
           	} else {
           		svgFile = file;
           		pdfFile = null;
           		pngFile = null;
           		kmlFile = null;
           		kmzFile = null;
           	}
           	cavelistController.exportPlan(svgFile, pdfFile, pngFile, kmlFile, kmzFile);
        }
	}
	
	// "Datei" - Overlay exportieren
	
	@FXML
	private void handleButton_File_Overlay() {
		
		// nur Export wenn Vollversion
		
		if (mainApp.getDataModel().getSetup().isDemo() == true) {
			
            AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
            alert.setTitle(Messages.getString("RibbonController.ExportOverlay")); //$NON-NLS-1$

			alert.setContentText(Messages.getString("RibbonController.FunktionVollversion")); //$NON-NLS-1$
		    alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.showAndWait();
			return;
		}
		
		// nur Export wenn Höhlen ausgewählt

		if (cavelistController.getSelectedCaves().size() ==  0) {
			return;
		}
		
		// nur Export bei Grundriss
		
		if (mainApp.getDataModel().getAnsicht() == null ||
				mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.GRUNDRISS) {
	        AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
	        alert.setTitle(Messages.getString("RibbonController.ExportOverlay")); //$NON-NLS-1$
	        alert.setContentText(Messages.getString("RibbonController.ExportNurBeiGrundriss")); //$NON-NLS-1$
		    alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		    alert.showAndWait();
			return;
		}

		// Exports the ground plan of the selected caves as a KMZ overlay or as a PNG image, after
		// the full-version, selection and ground-plan checks above. The proposed name is
		// getDateiZeichung plus .kmz.
		FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("RibbonController.ExportOverlay")); //$NON-NLS-1$
        fileChooser.getExtensionFilters().addAll(
        		new FileChooser.ExtensionFilter("Google Earth Overlay", "*.kmz"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("Bitmap", "*.png"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$

        // letzten Pfad laden
		filePath = prefs.get("exportPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
        file = new File(filePath);
        dir = file.getParentFile();
        
        // Name vorbelegen KMZ
        fileChooser.setInitialFileName(getDateiZeichung() + ".kmz"); //$NON-NLS-1$

        // Pfad setzen
        if (dir != null && dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        } else {
            fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
        }

        // Zeichnung speichern
        file = fileChooser.showSaveDialog(mainApp.getStage());
        if (file != null) {
            // letzten Pfad speichern
        	prefs.put("exportPath", file.getPath()); //$NON-NLS-1$
            if (file.exists()) {
                if (!file.delete()) {
                	AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
                	alert.setTitle(Messages.getString("RibbonController.ExportOverlay")); //$NON-NLS-1$
                	alert.setContentText(String.format(Messages.getString("RibbonController.DateiSchreiben"), file.getPath())); //$NON-NLS-1$
        		    alert.create();
        			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
              	  	alert.showAndWait();
        			return;
                }
            }
	        
	        // Zeichnung exportieren
        	File svgFile, pdfFile, pngFile, kmlFile, kmzFile;
           	// A name containing .kmz writes helper files BrataTor.svg, BrataTor.png and
           	// BrataTor.kml into the working directory and the KMZ to the chosen path. Any other
           	// name writes the PNG to the chosen path, with only the SVG helper.
           	if (file.getName().contains(".kmz")) { //$NON-NLS-1$
           		svgFile = new File("BrataTor.svg"); //$NON-NLS-1$
           		pdfFile = null;
           		pngFile = new File("BrataTor.png"); //$NON-NLS-1$
           		kmlFile = new File("BrataTor.kml"); //$NON-NLS-1$
           		kmzFile = file;
           	} else { // also png
           		svgFile = new File("BrataTor.svg"); //$NON-NLS-1$
           		pdfFile = null;
           		pngFile = file;
           		kmlFile = null;
           		kmzFile = null;
           	}
           	cavelistController.exportPlan(svgFile, pdfFile, pngFile, kmlFile, kmzFile);
        }
	}
	
	// "Datei" - alle Teilblätter auswählen bzw. löschen
	
	@FXML
	private void handleButton_File_Print_Select() {
		
		// nur Auswahl alle wenn nicht drucken
		
		if (isPrinting == true) {
			return;
		}
		
		// Selecting or clearing every sheet counts as a change to the project. It is refused while
		// printing, and the plan is redrawn to show the new selection.
		mainApp.getDataModel().setSaved(false);
		
		ansicht.selectAllTeilblätter();
		
		bratatorController.setStatus(""); //$NON-NLS-1$
		cavelistController.drawCaves();
	}

	@FXML
	private void handleButton_File_Print_Delete() {
		
		// nur Löschen alle wenn nicht drucken
		
		if (isPrinting == true) {
			return;
		}
		
		mainApp.getDataModel().setSaved(false);
		
		ansicht.deleteAllTeilblätter();
		
		bratatorController.setStatus(""); //$NON-NLS-1$
		cavelistController.drawCaves();
	}
	
	/**
	 * Lets the user choose among all installed printers, in a choice dialog preselected with the
	 * stored printer, or with the default printer when the stored name is no longer installed. A
	 * confirmed choice is stored in the printer preference and true is returned. Closing the
	 * dialog returns false and keeps the old preference.
	 */
	private boolean showPrintDialog() {
				
		// freie Drucker finden
		
		List<String> choices = new ArrayList<String>();
	    for (Printer p : Printer.getAllPrinters()){
	        choices.add(p.getName());
	    }
	    
	    // letzten Drucker laden oder Standarddrucker
	    
	    String choise = prefs.get("printer", Printer.getDefaultPrinter().getName()); //$NON-NLS-1$
	    // Worked case: the stored name belongs to a printer that was removed, so it is not in
	    // choices and the default printer is preselected instead.
	    if (!choices.contains(choise)) {
	    	choise = Printer.getDefaultPrinter().getName();
	    }
	    
		ChoiceDialog<String> dialog = new ChoiceDialog<>(choise, choices);
		dialog.setTitle(Messages.getString("RibbonController.Drucken")); //$NON-NLS-1$
		dialog.setHeaderText(Messages.getString("RibbonController.DruckerAuswählen")); //$NON-NLS-1$
		dialog.setContentText(Messages.getString("RibbonController.Drucker")); //$NON-NLS-1$

		// The dialog window gets the application icon, the application style sheet and a question
		// graphic, all loaded from the class path.
		Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
		stage.getIcons().add(new Image("/de/bratator/images/icon.png")); //$NON-NLS-1$

		dialog.getDialogPane().getScene().getStylesheets().add("/de/bratator/view/BrataTor.css"); //$NON-NLS-1$
		dialog.setGraphic(new ImageView(new Image("/de/bratator/images/question.png"))); //$NON-NLS-1$
		dialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

		// Drucker auswählen und merken
		
	    Optional<String> result = dialog.showAndWait();
	    if (result.isPresent()){
	        prefs.put("printer", result.get()); //$NON-NLS-1$
	        return true;
	    }
		return false;
	}

	/**
	 * Returns the installed printer whose name equals the stored preference. With no stored name
	 * the default printer's own name is compared. When nothing matches, the default printer is
	 * returned.
	 */
	private Printer getPrinter() {
		
		// gespeicherten Drucker finden, sonst Standarddrucker
		
		for (Printer p : Printer.getAllPrinters()){
			if (p.getName().equals(prefs.get("printer", Printer.getDefaultPrinter().getName()))) { //$NON-NLS-1$
				return p;
			}
	    }
		return Printer.getDefaultPrinter();
	}
	
	// Bild in Zwischenablage einfügen
	
	@FXML
	public void handleButton_File_Snapshot() {
	
		// nur bei bestimmten Ansichten
		
		if (mainApp.getDataModel().getAnsicht() == null ||
				(mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.GRUNDRISS &&
				 mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.LÄNGSSCHNITT &&
				 mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.PROFIL &&
				 mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.ANIMATION &&
				 mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.VOLUMEN &&
				 mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.OPENTOPO &&
				 mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.MAPS)) {
            AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
            alert.setTitle(Messages.getString("RibbonController.Snapshot")); //$NON-NLS-1$
            alert.setContentText(Messages.getString("RibbonController.SnapshotNurBei")); //$NON-NLS-1$
		    alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		    alert.showAndWait();
			return;
		}
	
		// Copies a bitmap of the current view to the system clipboard, for the seven view types
		// listed above; other views show a notice. When the cave list provides no node, the
		// clipboard is cleared instead, so it does not keep an older image.
		Clipboard clipboard = Clipboard.getSystemClipboard();
		Node node = cavelistController.snapshotCaves();
		if (node != null) {
			// The snapshot uses default parameters, and the null second argument lets JavaFX
			// allocate a new image sized to the node.
			WritableImage snapshot = node.snapshot(new SnapshotParameters(), null);
			ClipboardContent content = new ClipboardContent();
			content.putImage(snapshot);
		    clipboard.setContent(content);
		} else {
			clipboard.clear();
		}
	}
	
	// Höhenlinien laden
	
	@FXML
	public void handleHöhenlinienLaden() {
		
		// Loads contour lines from a .gml file; the whole action is skipped when the model has no
		// contour object. For a chosen file the path is stored in the contourPath preference and
		// in the contour, the lines are loaded, display and load flags are set, the toggle is
		// selected and the plan is redrawn.
		if (mainApp.getDataModel().getContour() != null) {
			
			FileChooser fileChooser = new FileChooser();

	        // Extensionfilter
	        fileChooser.setTitle(Messages.getString("RibbonController.HöhenlinienLaden")); //$NON-NLS-1$
	        fileChooser.getExtensionFilters().addAll(
	        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Höhenlinien"), "*.gml"), //$NON-NLS-1$ //$NON-NLS-2$
	        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$

		    // letzten Pfad laden
			String contourPath = prefs.get("contourPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
	        File contourFile = new File(contourPath);
	        File contourDir = contourFile.getParentFile();

	        // Pfad setzen
	        if (contourDir != null && contourDir.exists()) {
	            fileChooser.setInitialDirectory(contourDir);
	        } else {
	            fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
	        }
	
	        // Höhenlinien laden
	        contourFile = fileChooser.showOpenDialog(mainApp.getStage());
	        if (contourFile != null) {
	            prefs.put("contourPath", contourFile.getPath()); //$NON-NLS-1$
			
				if (mainApp.getDataModel().getContour() != null) {
					mainApp.getDataModel().setSaved(false);
					mainApp.getDataModel().getContour().setContourFile(contourFile.getPath());
					mainApp.getDataModel().getContour().loadContour(contourFile);
					mainApp.getDataModel().getContour().setContourDisplay(true);
					mainApp.getDataModel().getContour().setContourLoad(true);
					setToggleHöhelinienAnzeigen(true);
			        cavelistController.drawCaves();
				}
	        }
		}
	}	

	// Höhenlinien anzeigen
	
	@FXML
	public void handleHöhenlinienAnzeigen() {
		
		// The toggle's state goes into the contour and the toggle is then set from the contour, so
		// the button shows what was actually stored; several handlers below follow the same
		// pattern.
		if (mainApp.getDataModel().getContour() != null) {
		
			mainApp.getDataModel().setSaved(false);
			mainApp.getDataModel().getContour().setContourDisplay(toggleHöhenlinienAnzeigen.selectedProperty().get());
			setToggleHöhelinienAnzeigen(mainApp.getDataModel().getContour().isContourDisplay());
	        cavelistController.drawCaves();
		}
	}
	
	private void setToggleHöhelinienAnzeigen(boolean höhenlinienAnzeigen) {
		toggleHöhenlinienAnzeigen.selectedProperty().set(höhenlinienAnzeigen);
	}

	// Tabelle bei Import
	
	@FXML
	private void handleButton_Import_Tabelle() {
	
		// Zone prüfen
		
		if (mainApp.getDataModel().getSetup().getZoneLat() == '\0' || mainApp.getDataModel().getSetup().getZoneLon() == 0) {
            // An unset UTM zone, meaning a latitude letter equal to the null character or a
            // longitude zone of 0, triggers a prompt. Yes opens the general setup pane and
            // abandons the import, No imports anyway, and Cancel abandons.
            AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
            alert.setTitle(Messages.getString("RibbonController.ImportTabelle")); //$NON-NLS-1$
            alert.setContentText(Messages.getString("RibbonController.UTMZone")); //$NON-NLS-1$
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonData.YES); //$NON-NLS-1$
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonData.NO); //$NON-NLS-1$
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonData.CANCEL_CLOSE); //$NON-NLS-1$
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
		    alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		    Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == buttonTypeYes){
				handleView_Setup_Allgemein();
				return;
			} else if (result.get() == buttonTypeCancel) {
				return;
			}
		}
		
		// Tabele laden
		
		FileChooser fileChooser = new FileChooser();

        // Extensionfilter
        fileChooser.setTitle(Messages.getString("RibbonController.ImportTabelle")); //$NON-NLS-1$
        fileChooser.getExtensionFilters().addAll(
        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Tabelle"), "*.txt"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$
    
	    // letzten Pfad laden
		filePath = prefs.get("importPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
        file = new File(filePath);
        dir = file.getParentFile();

        // Pfad setzen
        if (dir != null && dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        } else {
            fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
        }
		
		// Tabelle öffnen
		
		file = fileChooser.showOpenDialog(mainApp.getStage());
		if (file != null) {
            // letzten Pfad speichern
            prefs.put("importPath", file.getPath()); //$NON-NLS-1$
    		
			mainApp.getDataModel().setSaved(false);

			// Tabelle importieren
			mainApp.getDataModel().importTabelle(file, false);

			// importTabelle is called with false here and with true in handleButton_Import_Excel.
			// Afterwards the first cave is selected, all selected caves are recalculated and the
			// data tab is selected.
			cavelistController.setSelectFirstCave();
			mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
			handleView_Daten();
			cavelistController.requestFocus();
		}
	}
	
	@FXML
	private void handleButton_Import_Excel() {
	
	  	// nachfragen, wenn Messdaten überschrieben werden
    	
    	if (mainApp.getDataModel().isExcel() == false) {

            // Asks before overwriting only when the model is not in the Excel state. Opening a
            // file clears that state, while New, the Excel import and the Excel export set it, so
            // a repeated Excel round trip runs without prompting. Only Yes continues.
            AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
            alert.setTitle(Messages.getString("RibbonController.ExcelLaden")); //$NON-NLS-1$
            alert.setContentText(Messages.getString("RibbonController.MessdatenÜberschreiben")); //$NON-NLS-1$
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonData.YES); //$NON-NLS-1$
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonData.NO); //$NON-NLS-1$
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
		    alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		    Optional<ButtonType> result = alert.showAndWait();
			if (result.get() != buttonTypeYes){
				return;
			}
    	}
		
		// Tabele laden

		File file = new File("BrataTor.txt"); //$NON-NLS-1$

		// Tabelle importieren
		mainApp.getDataModel().importTabelle(file, true);

		// The table is always read from BrataTor.txt in the working directory, the same file
		// handleButton_Export_Excel writes; this local file variable hides the field of the same
		// name.
		cavelistController.setSelectFirstCave();
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
		cavelistController.requestFocus();

		cavedatatableController.selectedFirstLine();
		// viewDaten is called directly rather than through the tab, so the data view is refreshed
		// even when the data tab is already selected and no tab change would fire.
		viewDaten();

		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().setExcel(true);
	}
	
	// Vermessung bei Import
	
	@FXML
	private void handleButton_Import_Survey() {
	
		// Imports survey data in any of the listed formats. The filter chosen in the dialog is not
		// passed on; importSurvey receives only the file and the setup.
		FileChooser fileChooser = new FileChooser();

        // Extensionfilter
        fileChooser.setTitle(Messages.getString("DataModel.ImportSurvey")); //$NON-NLS-1$
        fileChooser.getExtensionFilters().addAll(
        		// alle Extensions
        		new FileChooser.ExtensionFilter(Messages.getString("DataModel.Survey"), "*.cave","*.csv","*.srv","*.text","*.th","*.tro","*.txt"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        		new FileChooser.ExtensionFilter("Compass", "*.txt"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("PocketTopo", "*.txt"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("Qave", "*.cave"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("SexyTopo", "*.txt"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("Therion", "*.th"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("TopoDroid", "*.csv"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("Toporobot", "*.text"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("VisualTopo/CaveSurvey", "*.tro"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter("Walls", "*.srv"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$
    
	    // letzten Pfad laden
		filePath = prefs.get("importPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
        file = new File(filePath);
        dir = file.getParentFile();

        // Pfad setzen
        if (dir != null && dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        } else {
            fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
        }
		
		// Höhlen öffnen
		
		file = fileChooser.showOpenDialog(mainApp.getStage());
		if (file != null) {
            // letzten Pfad speichern
            prefs.put("importPath", file.getPath()); //$NON-NLS-1$

            mainApp.getDataModel().setSaved(false);
            
            // Vermessungsdaten importieren
    		mainApp.getDataModel().importSurvey(file, mainApp.getDataModel().getSetup());
    		
			// After the import the data table's paste action runs, then all selected caves are
			// recalculated and the data tab is selected.
			handleLine_Paste();
			
			mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
			handleView_Daten();
		}
	}

	// Höhlen bei Export
	
	@FXML
	private void handleButton_Export_Höhlen() {
	
		// Writes the selected caves to a text table. The proposed name is getDateiHöhle, an
		// underscore and the bundle text for Höhlen, plus .txt; a cancelled dialog writes nothing.
		FileChooser fileChooser = new FileChooser();

        // Extensionfilter
        fileChooser.setTitle(Messages.getString("RibbonController.ExportHöhlen")); //$NON-NLS-1$
        fileChooser.getExtensionFilters().addAll(
        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Tabelle"), "*.txt"), //$NON-NLS-1$ //$NON-NLS-2$
        		new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$

	    // letzten Pfad laden
		filePath = prefs.get("exportPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
        file = new File(filePath);
        dir = file.getParentFile();
        
        // Dateiname setzen
        fileChooser.setInitialFileName(getDateiHöhle() + "_" + Messages.getString("Höhlen") + ".txt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        

        // Pfad setzen - Dateiname immer setzen
        if (dir != null && dir.exists()) {
            fileChooser.setInitialDirectory(dir);
        } else {
            fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
        }
		
		// Höhlen speichern
		
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
            // letzten Pfad speichern
            prefs.put("exportPath", file.getPath()); //$NON-NLS-1$
			mainApp.getDataModel().exportHöhlen(file, cavelistController.getSelectedCaves());
		}
	}

	/**
	 * Same dialog pattern for the surveyor list, which is passed in the model's sorted order. The
	 * name comes from getDateiVermesser.
	 */
	@FXML
	private void handleButton_Export_Vermesser() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.ExportVermesser"));
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Tabelle"), "*.txt"),
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiVermesser() + "_" + Messages.getString("Vermesser") + ".txt");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new java.io.File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			mainApp.getDataModel().exportVermesser(file, (mainApp).getDataModel().getSortedVermesser());
		}
	}

	/**
	 * Writes the model's filtered cave data as a text table, named after getDateiHöhle.
	 */
	@FXML
	private void handleButton_Export_Tabelle() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.ExportTabelle"));
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Tabelle"), "*.txt"),
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiHöhle() + ".txt");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new java.io.File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			mainApp.getDataModel().exportTabelle(file, (mainApp).getDataModel().getFilteredCaveData());
		}
	}

	@FXML
	private void handleButton_Export_Excel() {
		// This writes to a fixed file name relative to the working directory, with no dialog. The
		// .xls file is opened and the Excel flag set only when exportTabelle returns true. The
		// .xls file is opened in a thread of its own, so the window keeps answering; an error
		// from opening (also a missing BrataTor.xls) is only printed.
		File file = new File("BrataTor.txt");
		// The text file and the .xls file both live in the working directory.
		if (mainApp.getDataModel().exportTabelle(file, mainApp.getDataModel().getFilteredCaveData())) {
			File excelFile = new File("BrataTor.xls");
			new Thread(new Runnable() {
				@Override public void run() {
					try {
						Desktop.getDesktop().open(excelFile);
					} catch (Exception ioe) {
						ioe.printStackTrace();
					}
				}
			}).start();
			mainApp.getDataModel().setExcel(true);
		}
	}

	/**
	 * Writes the selected caves as a .tro file; the filtered rows, setup, ribbon options and
	 * colors are passed along to the model's exporter.
	 */
	@FXML
	private void handleButton_Export_PocketTopo() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Export PocketTopo");
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("PocketTopo/VisualTopo", "*.tro"),
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiHöhle() + ".tro");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new java.io.File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			mainApp.getDataModel().exportPocketTopo(file, cavelistController.getSelectedCaves(),
					mainApp.getDataModel().getFilteredCaveData(), mainApp.getDataModel().getSetup(),
					(mainApp).getDataModel().getRibbon(), (mainApp).getDataModel().getFarben());
		}
	}

	/**
	 * Same pattern for DXF, with the same arguments as the PocketTopo export.
	 */
	@FXML
	private void handleButton_Export_DXF() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Export DXF");
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("DXF-Format", "*.dxf"),
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiHöhle() + ".dxf");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new java.io.File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			mainApp.getDataModel().exportDXF(file, cavelistController.getSelectedCaves(),
					mainApp.getDataModel().getFilteredCaveData(), mainApp.getDataModel().getSetup(),
					(mainApp).getDataModel().getRibbon(), (mainApp).getDataModel().getFarben());
		}
	}

	/**
	 * Google Earth export, available in the full version only; demo setups get a notice.
	 */
	@FXML
	public void handleButton_Export_KML() {
		if (mainApp.getDataModel().getSetup().isDemo()) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
			alert.setTitle("Export Google Earth");
			alert.setContentText(Messages.getString("RibbonController.FunktionVollversion"));
			alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.showAndWait();
		} else {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Export Google Earth");
			fileChooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter("Google Earth", "*.kml"),
					new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
			filePath = prefs.get("exportPath", "");
			file = new File(filePath);
			dir = file.getParentFile();
			fileChooser.setInitialFileName(getDateiHöhle() + ".kml");
			if (dir != null && dir.exists()) {
				fileChooser.setInitialDirectory(dir);
			} else {
				fileChooser.setInitialDirectory(new java.io.File("."));
			}
			file = fileChooser.showSaveDialog(mainApp.getStage());
			if (file != null) {
				prefs.put("exportPath", file.getPath());
				// The file is opened only when exportGoogleEarth returns true and the
				// "exportOpen" preference is on, which defaults to true when never stored. An
				// IOException from opening is only printed.
				if (mainApp.getDataModel().exportGoogleEarth(file, cavelistController.getSelectedCaves(),
						mainApp.getDataModel().getFilteredCaveData(), mainApp.getDataModel().getFilteredGrayData(),
						mainApp.getDataModel().getSetup(), (mainApp).getDataModel().getRibbon(),
						(mainApp).getDataModel().getFarben())) {
					if (prefs.getBoolean("exportOpen", true)) {
						try {
							Desktop.getDesktop().open(file);
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Same pattern for GPX; unlike the KML export, the file is not opened afterwards.
	 */
	@FXML
	private void handleButton_Export_GPX() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Export GPX");
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("GPX-Format", "*.gpx"),
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiHöhle() + ".gpx");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new java.io.File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			mainApp.getDataModel().exportGPX(file, cavelistController.getSelectedCaves(),
					mainApp.getDataModel().getFilteredCaveData(), mainApp.getDataModel().getSetup(),
					mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
		}
	}

	/**
	 * The cave, coordinate, sheet and line buttons below only forward to the cave list, data table
	 * or sheet controller.
	 */
	@FXML
	private void handleCave_New() {
		cavelistController.handleCave_New();
	}

	@FXML
	private void handleCave_Delete() {
		cavelistController.handleCave_Delete();
	}

	@FXML
	private void handleKoor_Copy() {
		cavelistController.handleKoor_Copy();
	}

	/**
	 * Paste goes to whichever of the data table or the cave list has focus, the table being
	 * checked first; with neither focused nothing happens.
	 */
	@FXML
	private void handleKoor_Paste() {
		if (cavedatatableController.isFocused()) {
			cavedatatableController.handleKoor_Paste();
		} else if (cavelistController.isFocused()) {
			cavelistController.handleKoor_Paste();
		}
	}

	@FXML
	public void handleSheet_Update() {
		cavesheetController.handleSheet_Update();
	}

	@FXML
	private void handleSheet_New() {
		cavesheetController.handleSheet_New();
	}

	@FXML
	private void handleSheet_Delete() {
		cavesheetController.handleSheet_Delete();
	}

	@FXML
	private void handleLine_New() {
		cavedatatableController.handleLine_New();
	}

	@FXML
	private void handleLine_Delete() {
		cavedatatableController.handleLine_Delete();
	}

	@FXML
	private void handleLine_Cut() {
		cavedatatableController.handleLine_Cut();
	}

	@FXML
	private void handleLine_Copy() {
		cavedatatableController.handleLine_Copy();
	}

	@FXML
	private void handleLine_Paste() {
		cavedatatableController.handleLine_Paste();
	}

	/**
	 * Shows the setup panel in place of all plan and table panels, stores SETUP as the display
	 * type, clears every view toggle and reloads the setup values.
	 */
	@FXML
	private void handleView_Setup() {
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.SETUP);
		setToggleView(null);
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(false);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);
		planmapController.setVisible(false);
		setupController.setVisible(true);
		statistikController.setVisible(false);
		setupController.loadSetup();
	}

	/**
	 * Loads settings from another project file. Six check boxes choose the setting groups; each is
	 * preset from a preference that defaults to true. Their states are written back to the
	 * preferences whether the dialog ends with OK or Cancel.
	 */
	@FXML
	public void handleView_Setup_Laden() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.Einstellungen"));
		fileChooser.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter("BrataTor", "*.xml"));
		filePath = prefs.get("filePath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new java.io.File("."));
		}
		file = fileChooser.showOpenDialog(mainApp.getStage());
		if (file != null) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.NONE);
			alert.setTitle(Messages.getString("RibbonController.EinstellungenLaden"));
			ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"),
					ButtonBar.ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeOk, buttonTypeCancel);
			CheckBox cb1 = new CheckBox(Messages.getString("RibbonController.SetupAllgemein"));
			cb1.setSelected(prefs.getBoolean("SetupAllgemein", true));
			CheckBox cb2 = new CheckBox(Messages.getString("RibbonController.SetupGeräte"));
			cb2.setSelected(prefs.getBoolean("SetupGeräte", true));
			CheckBox cb3 = new CheckBox(Messages.getString("RibbonController.SetupEbenen"));
			cb3.setSelected(prefs.getBoolean("SetupEbenen", true));
			CheckBox cb4 = new CheckBox(Messages.getString("RibbonController.SetupVermesser"));
			cb4.setSelected(prefs.getBoolean("SetupVermesser", true));
			CheckBox cb5 = new CheckBox(Messages.getString("RibbonController.SetupFarben"));
			cb5.setSelected(prefs.getBoolean("SetupFarben", true));
			CheckBox cb6 = new CheckBox(Messages.getString("RibbonController.SetupSymbole"));
			cb6.setSelected(prefs.getBoolean("SetupSymbole", true));
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.add(cb1, 0, 0);
			grid.add(cb2, 0, 1);
			grid.add(cb3, 0, 2);
			grid.add(cb4, 0, 3);
			grid.add(cb5, 0, 4);
			grid.add(cb6, 0, 5);
			alert.getDialogPane().setContent(grid);
			alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			Optional<ButtonType> result = alert.showAndWait();
			prefs.putBoolean("SetupAllgemein", cb1.isSelected());
			prefs.putBoolean("SetupGeräte", cb2.isSelected());
			prefs.putBoolean("SetupEbenen", cb3.isSelected());
			prefs.putBoolean("SetupVermesser", cb4.isSelected());
			prefs.putBoolean("SetupFarben", cb5.isSelected());
			prefs.putBoolean("SetupSymbole", cb6.isSelected());
			// Any result other than Cancel loads the settings; the dialog has only OK and Cancel.
			// Loading refreshes the setup view and marks the model unsaved.
			if (result.get() == buttonTypeCancel) {
				// nichts machen
			} else {
				mainApp.getDataModel().loadSettings(file);
				setupController.loadSetup();
				mainApp.getDataModel().setSaved(false);
			}
		}
	}

	/**
	 * Each of these opens the setup view and then expands one of its panes.
	 */
	@FXML
	public void handleView_Setup_Allgemein() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.ALLGEMEIN);
	}

	@FXML
	private void handleView_Setup_Farben() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.FARBEN);
	}

	@FXML
	private void handleView_Setup_Symbole() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.SYMBOLE);
	}

	@FXML
	private void handleView_Setup_Geräte() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.GERÄTE);
	}

	@FXML
	private void handleView_Setup_Schriftarten() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.SCHRIFTARTEN);
	}

	@FXML
	private void handleView_Setup_Ebenen() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.EBENEN);
	}

	@FXML
	private void handleView_Setup_Vermesser() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.VERMESSER);
	}

	/**
	 * The column filter toggles act as a radio group kept by hand: all are cleared, then the given
	 * one is selected; null leaves none selected.
	 */
	private void setToggleCol(ToggleButton button) {
		toggleColAlle.selectedProperty().set(false);
		toggleColMessdaten.selectedProperty().set(false);
		toggleColKoordinaten.selectedProperty().set(false);
		toggleColDarstellung.selectedProperty().set(false);
		toggleColZusatzdaten.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	/**
	 * Maps the stored column filter to its toggle; any constant without a case, such as a row
	 * filter, selects Alle.
	 */
	private void setToggleCol(DataTableFilters colFilter) {
		switch (colFilter) {
		case COL_ALLE:
			setToggleCol(toggleColAlle);
			break;
		case COL_MESSDATEN:
			setToggleCol(toggleColMessdaten);
			break;
		case COL_DARSTELLUNG:
			setToggleCol(toggleColDarstellung);
			break;
		case COL_ZUSATZDATEN:
			setToggleCol(toggleColZusatzdaten);
			break;
		case COL_KOORDINATEN:
			setToggleCol(toggleColKoordinaten);
			break;
		default:
			setToggleCol(toggleColAlle);
			break;
		}
	}

	/**
	 * Searches in the data table for the values of the two find fields.
	 */
	@FXML
	private void handleButton_Find() {
		cavedatatableController.findNextColumn(fieldFindGang.getText(), fieldFindPunkt.getText());
	}

	/**
	 * Replaces the station given by the two find fields with the one in the two replace fields.
	 */
	@FXML
	private void handleButton_Replace() {
		cavedatatableController.replaceStation(fieldFindGang.getText(), fieldFindPunkt.getText(),
				fieldReplaceGang.getText(), fieldReplacePunkt.getText());
	}

	/**
	 * Fills the column chosen in the combo box with the fill field's text; a combo with no choice
	 * passes null.
	 */
	@FXML
	private void handleButton_Fill() {
		cavedatatableController.fillColumns(comboboxFill.getValue(), fieldFill.getText());
	}

	/**
	 * Each column filter button marks the model unsaved, syncs the toggle group, stores the filter
	 * in the ribbon and rebuilds the table columns.
	 */
	@FXML
	private void handleButton_DataTable_Col_Alle() {
		mainApp.getDataModel().setSaved(false);
		setToggleCol(toggleColAlle);
		mainApp.getDataModel().getRibbon().setColFilter(DataTableFilters.COL_ALLE);
		cavedatatableController.setColumns();
	}

	@FXML
	private void handleButton_DataTable_Col_Messdaten() {
		mainApp.getDataModel().setSaved(false);
		setToggleCol(toggleColMessdaten);
		mainApp.getDataModel().getRibbon().setColFilter(DataTableFilters.COL_MESSDATEN);
		cavedatatableController.setColumns();
	}

	@FXML
	private void handleButton_DataTable_Col_Koordinaten() {
		mainApp.getDataModel().setSaved(false);
		setToggleCol(toggleColKoordinaten);
		mainApp.getDataModel().getRibbon().setColFilter(DataTableFilters.COL_KOORDINATEN);
		cavedatatableController.setColumns();
	}

	@FXML
	private void handleButton_DataTable_Col_Darstellung() {
		mainApp.getDataModel().setSaved(false);
		setToggleCol(toggleColDarstellung);
		mainApp.getDataModel().getRibbon().setColFilter(DataTableFilters.COL_DARSTELLUNG);
		cavedatatableController.setColumns();
	}

	@FXML
	private void handleButton_DataTable_Col_Zusatzdaten() {
		mainApp.getDataModel().setSaved(false);
		setToggleCol(toggleColZusatzdaten);
		mainApp.getDataModel().getRibbon().setColFilter(DataTableFilters.COL_ZUSATZDATEN);
		cavedatatableController.setColumns();
	}

	/**
	 * Radio group for the five row filter toggles, kept the same way as the column group.
	 */
	private void setToggleRow(ToggleButton button) {
		toggleRowAlle.selectedProperty().set(false);
		toggleRowMesslinien.selectedProperty().set(false);
		toggleRowReferenzen.selectedProperty().set(false);
		toggleRowHilfslinien.selectedProperty().set(false);
		toggleRowError.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	/**
	 * Unknown or column constants select Alle.
	 */
	private void setToggleRow(DataTableFilters rowFilter) {
		switch (rowFilter) {
		case ROW_ALLE:
			setToggleRow(toggleRowAlle);
			break;
		case ROW_MESSLINIEN:
			setToggleRow(toggleRowMesslinien);
			break;
		case ROW_REFERENZEN:
			setToggleRow(toggleRowReferenzen);
			break;
		case ROW_HILFSLINIEN:
			setToggleRow(toggleRowHilfslinien);
			break;
		case ROW_FEHLER:
			setToggleRow(toggleRowError);
			break;
		default:
			setToggleRow(toggleRowAlle);
			break;
		}
	}

	/**
	 * Each row filter button stores the filter and reloads the table rows of the selected caves.
	 */
	@FXML
	public void handleButton_DataTable_Row_Alle() {
		mainApp.getDataModel().setSaved(false);
		setToggleRow(toggleRowAlle);
		mainApp.getDataModel().getRibbon().setRowFilter(DataTableFilters.ROW_ALLE);
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
	}

	@FXML
	private void handleButton_DataTable_Row_Messlinien() {
		mainApp.getDataModel().setSaved(false);
		setToggleRow(toggleRowMesslinien);
		mainApp.getDataModel().getRibbon().setRowFilter(DataTableFilters.ROW_MESSLINIEN);
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
	}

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
	 * Radio group for the north reference toggles.
	 */
	private void setToggleNord(ToggleButton button) {
		toggleNordGeographisch.selectedProperty().set(false);
		toggleNordGitter.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	/**
	 * Any constant other than GITTER shows the geographic toggle.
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
	 * With the new north reference all selected caves are recalculated and re-centred before the
	 * redraw. handlePlan_Übersicht then runs the overview action of the current display type,
	 * unless a print is running.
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
	 * Radio group for the height reference toggles.
	 */
	private void setToggleHöhe(ToggleButton button) {
		toggleHöheEingang.selectedProperty().set(false);
		toggleHöheSeehöhe.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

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
	 * Same recalculate, re-centre, redraw and overview sequence as the north handlers.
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
	 * Radio group for the four loop adjustment toggles; toggleAusgleichStatistik is not part of it
	 * and keeps its state.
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
	 * Shows a cave's stored mode on the toggles; constants without a case show KEIN.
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
	 * Applies the mode to every selected cave and recalculates them. With no selection all four
	 * toggles are cleared, so none appears active.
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
	 * The statistics panel follows the toggle directly; the model is not changed.
	 */
	@FXML
	private void handleAusgleichStatistik() {
		if (toggleAusgleichStatistik.selectedProperty().get()) {
			statistikController.setVisible(true);
		} else {
			statistikController.setVisible(false);
		}
	}

	/**
	 * Public so code outside the ribbon can set the statistics toggle without running its handler.
	 */
	public void setToggleAusgleichStatistik(boolean ausgleichStatistik) {
		toggleAusgleichStatistik.selectedProperty().set(ausgleichStatistik);
	}

	private void setToggleAuswahlExpand(boolean auswahlExpand) {
		toggleRibbonExpand.selectedProperty().set(auswahlExpand);
	}

	/**
	 * Expand and filter exclude each other. Switching one stores it, clears the other in the
	 * ribbon and syncs both toggles from the model, then recalculates, redraws and runs the
	 * overview.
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
	 * Mirror of handleAuswahlExpand: turning the filter on or off always turns expand off.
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
	 * The calculation buttons forward to the data table controller.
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
	 * Selecting the tab makes the tab listener call viewGrafik.
	 */
	@FXML
	public void handleView_Grafik() {
		tabPane.getSelectionModel().select(tabGrafik);
	}

	/**
	 * Shows the cave data panel only when at least one cave is selected, hides the drawing and
	 * element panels, then loads the display type of the model's current view, or the ground plan
	 * when there is none.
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
	 * Clears every view toggle, selects the given one and, for the three plan views, also the
	 * matching toggle on the drawing tab, so both tabs show the same view.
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
	 * Stores the display type, recalculates the selected caves and dispatches to the handler for
	 * that type; a null type returns after the calculation. DATEN, and any type without a case,
	 * goes to handleView_Daten, which only selects the data tab; if that tab is already selected,
	 * no tab change fires.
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
		case ANIMATION:
			// For animation and volume the view methods are used, not the button handlers, so the
			// view's sync flag is left as it is.
			viewPlanAnimation();
			break;
		case VOLUMEN:
			viewPlanVolumen();
			break;
		case OPENTOPO:
			handleView_Plan_OpenTopo();
			break;
		case MAPS:
			handleView_Plan_Map();
			break;
		default:
			handleView_Daten();
		}
	}

	/**
	 * These only select a tab; the tab listener in initialize does the rest.
	 */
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
	 * Builds the data view. It stores DATEN as the display type (marking the model unsaved),
	 * recalculates, and loads the table rows and the filtered draw and gray data. It then computes
	 * the data view's statistics, shows them through loadAnsicht and leaves the data table as the
	 * only visible main panel.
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
		// loadAnsicht also makes the data view the field ansicht, so the paper and orientation
		// handlers act on it while this tab is shown.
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
	 * Shows the ground plan: switches the model's current view, syncs the view toggles and makes
	 * the 2D plan the only visible main panel. It then loads the drawings and their selections for
	 * the selected caves, computes coordinates for the selection over the whole cave list, and
	 * draws.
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
		mainApp.getDataModel().calcKoor(mainApp.getDataModel().getCaveList(), cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	/**
	 * Same steps as the ground plan with the Längsschnitt view and toggle; the drawing
	 * controller's loadSelections is not called here.
	 */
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

	/**
	 * Same steps again with the Profil view and toggle.
	 */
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
	 * The button sets the animation view's sync flag before showing it; loadView calls
	 * viewPlanAnimation directly and leaves the flag unchanged.
	 */
	@FXML
	public void handleView_Plan_Animation() {
		mainApp.getDataModel().getAnsichtAnimation().setSync(true);
		viewPlanAnimation();
	}

	/**
	 * Like the 2D plan views, but the 3D plan panel is shown and no drawings are loaded.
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

	/**
	 * The button sets the volume view's sync flag; viewPlanVolumen itself does not.
	 */
	@FXML
	public void handleView_Plan_Volumen() {
		mainApp.getDataModel().getAnsichtVolumen().setSync(true);
		viewPlanVolumen();
	}

	/**
	 * Same steps as viewPlanAnimation with the volume view, also shown on the 3D plan panel.
	 */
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

	/*
	 * Handlers for the ribbon buttons. Each handler writes the choice into the data model's ribbon,
	 * syncs the toggle buttons, and redraws. Handlers that change the ribbon clear the saved flag
	 * first.
	 */
	// cached ordinal-to-case maps for the enum switches below
	private static volatile int[] displayTypesCases;
	private static volatile int[] layoutLineColorsCases;
	private static volatile int[] layoutLinienCases;
	private static volatile int[] layoutMarkierungCases;

	// each case number is the constant's declaration index + 1
	private static int[] switchTable(Enum<?>[] values) {
		// Worked case: for an enum declared A, B, C the table is {1, 2, 3}, so switch case 2 is
		// reached for B. The case labels in handlePlan_Übersicht, setToggleColor, setToggleLine,
		// the two line handlers and setToggleMarker therefore depend on each enum's declaration
		// order.
		int[] table = new int[values.length];
		for (Enum<?> value : values) {
			table[value.ordinal()] = value.ordinal() + 1;
		}
		return table;
	}

	/**
	 * Lazy creation. Two callers may both see null and build equal tables, and volatile makes the
	 * finished array visible; the tables are never changed after they are built.
	 */
	private static int[] displayTypesCases() {
		if (displayTypesCases == null) {
			displayTypesCases = switchTable(DisplayTypes.values());
		}
		return displayTypesCases;
	}

	private static int[] layoutLineColorsCases() {
		if (layoutLineColorsCases == null) {
			layoutLineColorsCases = switchTable(LayoutLineColors.values());
		}
		return layoutLineColorsCases;
	}

	private static int[] layoutLinienCases() {
		if (layoutLinienCases == null) {
			layoutLinienCases = switchTable(LayoutLinien.values());
		}
		return layoutLinienCases;
	}

	private static int[] layoutMarkierungCases() {
		if (layoutMarkierungCases == null) {
			layoutMarkierungCases = switchTable(LayoutMarkierung.values());
		}
		return layoutMarkierungCases;
	}
	
	/**
	 * Same steps as the other views, with the OpenTopo panel as the only visible main panel and
	 * its view made current.
	 */
	@FXML
	public void handleView_Plan_OpenTopo() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.OPENTOPO);
		mainApp.getDataModel().setAnsicht(mainApp.getDataModel().getAnsichtOpenTopo());
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
		setToggleView(toggleViewOpenTopo);
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(false);
		plan3DController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		planopenTopoController.setVisible(true);
		planmapController.setVisible(false);
		mainApp.getDataModel().calcKoor(mainApp.getDataModel().getCaveList(), cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	/**
	 * Same steps with the map panel and the maps view.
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

	private void setToggleViewParallel(boolean parallel) {
		toggleViewParallel.selectedProperty().set(parallel);
	}

	/**
	 * The parallel flag goes into the ribbon and the plan is redrawn without a recalculation.
	 */
	@FXML
	public void handleView_Plan_Parallel() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setParallel(toggleViewParallel.selectedProperty().get());
		setToggleViewParallel(mainApp.getDataModel().getRibbon().isParallel());
		cavelistController.drawCaves();
	}

	/**
	 * Runs the overview action of the current display type; it is skipped during printing and
	 * otherwise marks the model unsaved. Cases are ordinal + 1 of DisplayTypes: ordinals 2 to 4 go
	 * to the 2D plan, 5 and 6 to the two map controllers, 7 and 8 to the 3D plan, and every other
	 * constant does nothing.
	 */
	@FXML
	public void handlePlan_Übersicht() {
		if (isPrinting) {
			return;
		}
		mainApp.getDataModel().setSaved(false);
		switch (displayTypesCases()[mainApp.getDataModel().getRibbon().getDisplayType()
				.ordinal()]) {
		case 3:
		case 4:
		case 5:
			// On the 2D plan the sheet layout is checked first. The drawing overview needs the
			// layout flag and a loaded drawing; otherwise the plain graphic overview runs.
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
		case 8:
		case 9:
			plan3DController.animationÜbersicht();
			break;
		default:
			break;
		}
	}

	/**
	 * Animation buttons forward to the cave list. 360, new, insert, save and remove also mark the
	 * model unsaved; start and the navigation buttons do not.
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
	 * Radio group of the twelve line-color toggles.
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
	 * Case numbers are ordinal + 1 of LayoutLineColors; values without a case select the default
	 * toggle.
	 */
	private void setToggleColor(LayoutLineColors layoutLineColors) {
		switch (layoutLineColorsCases()[layoutLineColors.ordinal()]) {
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
		default:
			setToggleColor(toggleColorDefault);
			break;
		}
	}

	/**
	 * Each color handler stores its constant in the ribbon, syncs the group and redraws without
	 * recalculating.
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

	/**
	 * The Ausgleich button stores LayoutLineColors.RING.
	 */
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
	 * Setters that show one text-label flag each; the handlers below use them after storing the
	 * flag.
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

	/**
	 * Text label toggles: the ribbon takes the toggle's state, the toggle is set back from the
	 * ribbon, and the plan is redrawn.
	 */
	@FXML
	private void handleText_Höhle() {
		mainApp.getDataModel().setSaved(false);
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
	 * LayoutLinien is shown by two independent toggles. Case 1 turns both on, case 2 both off,
	 * case 3 only toggleLineQuerschnitt and case 4 only toggleLineHilfslinien; cases are ordinal +
	 * 1, and unknown values clear both.
	 */
	private void setToggleLine(LayoutLinien layoutLinien) {
		switch (layoutLinienCases()[layoutLinien.ordinal()]) {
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

	/**
	 * Steps the stored value on a press of the Querschnitte toggle: case 1 becomes HILFSLINIEN,
	 * case 2 QUERSCHNITTE, case 3 MESSLINIEN and case 4 ALLE. The toggle pair is then set from the
	 * new value, whatever the clicked toggle showed.
	 */
	@FXML
	private void handleLinien_Querschnitte() {
		mainApp.getDataModel().setSaved(false);
		switch (layoutLinienCases()[mainApp.getDataModel().getRibbon().getLayoutLinien()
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
		default:
			mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.QUERSCHNITTE);
			break;
		}
		setToggleLine(mainApp.getDataModel().getRibbon().getLayoutLinien());
		cavelistController.drawCaves();
	}

	/**
	 * Same stepping for the Hilfslinien toggle: case 1 becomes QUERSCHNITTE, case 2 HILFSLINIEN,
	 * case 3 ALLE and case 4 MESSLINIEN.
	 */
	@FXML
	private void handleLinien_Hilfslinien() {
		mainApp.getDataModel().setSaved(false);
		switch (layoutLinienCases()[mainApp.getDataModel().getRibbon().getLayoutLinien()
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

	/**
	 * Profile and Quader are plain booleans copied straight from their toggles.
	 */
	@FXML
	private void handleLinien_Profile() {
		mainApp.getDataModel().setSaved(false);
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
	 * Radio group for the three marker toggles.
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
	 * Cases are ordinal + 1 of LayoutMarkierung; unknown values select Keine.
	 */
	private void setToggleMarker(LayoutMarkierung layoutMarkierung) {
		switch (layoutMarkierungCases()[layoutMarkierung.ordinal()]) {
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

	/**
	 * Each marker handler stores its constant, syncs the group and redraws.
	 */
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
	 * Radio group for the two background toggles.
	 */
	private void setToggleBackgound(ToggleButton button) {
		toggleBackgroundSchwarz.selectedProperty().set(false);
		toggleBackgroundWeiss.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	private void setToggleBackgound(LayoutBackground layoutBackground)
	{
		switch (layoutBackground)
		{
		case SCHWARZ:
			setToggleBackgound(toggleBackgroundSchwarz);
			break;
		case WEISS:
			setToggleBackgound(toggleBackgroundWeiss);
			break;
		default:
			setToggleBackgound(toggleBackgroundSchwarz);
			break;
		}
	}

	/**
	 * Background choice is stored and the plan redrawn; no recalculation is needed.
	 */
	@FXML
	private void handleLayout_Schwarz()
	{
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutBackground(LayoutBackground.SCHWARZ);
		setToggleBackgound(toggleBackgroundSchwarz);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_Weiss()
	{
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutBackground(LayoutBackground.WEISS);
		setToggleBackgound(toggleBackgroundWeiss);
		cavelistController.drawCaves();
	}

	/**
	 * Two toggles show three states: KEIN clears both, RAHMEN shows only the frame, RASTER shows
	 * both; unknown values show both.
	 */
	private void setToggleFrame(LayoutFrame layoutFrame)
	{
		switch (layoutFrame)
		{
		case KEIN:
			toggleFrame.selectedProperty().set(false);
			toggleFrameGrid.selectedProperty().set(false);
			break;
		case RAHMEN:
			toggleFrame.selectedProperty().set(true);
			toggleFrameGrid.selectedProperty().set(false);
			break;
		case RASTER:
			toggleFrame.selectedProperty().set(true);
			toggleFrameGrid.selectedProperty().set(true);
			break;
		default:
			toggleFrame.selectedProperty().set(true);
			toggleFrameGrid.selectedProperty().set(true);
			break;
		}
	}

	/**
	 * The grid needs the frame. With the frame toggle off the state becomes KEIN even if the grid
	 * toggle was on, and setToggleFrame then clears the grid toggle as well.
	 */
	@FXML
	private void handleLayout_Frame()
	{
		mainApp.getDataModel().setSaved(false);
		if (toggleFrame.selectedProperty().get() && toggleFrameGrid.selectedProperty().get())
		{
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.RASTER);
		}
		else if (toggleFrame.selectedProperty().get())
		{
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.RAHMEN);
		}
		else
		{
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.KEIN);
		}
		setToggleFrame(mainApp.getDataModel().getRibbon().getLayoutFrame());
		cavelistController.drawCaves();
	}

	/**
	 * Here the grid toggle decides first: switching it on gives RASTER, and setToggleFrame turns
	 * the frame toggle on too; switching it off keeps RAHMEN or KEIN as the frame toggle shows.
	 */
	@FXML
	private void handleLayout_FrameGrid()
	{
		mainApp.getDataModel().setSaved(false);
		if (toggleFrameGrid.selectedProperty().get())
		{
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.RASTER);
		}
		else if (toggleFrame.selectedProperty().get())
		{
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.RAHMEN);
		}
		else
		{
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.KEIN);
		}
		setToggleFrame(mainApp.getDataModel().getRibbon().getLayoutFrame());
		cavelistController.drawCaves();
	}

	private void setToggleNordpfeil(boolean layoutNordpfeil)
	{
		toggleNordpfeil.selectedProperty().set(layoutNordpfeil);
	}

	/**
	 * North arrow and the three title toggles follow the same store-then-reflect pattern.
	 */
	@FXML
	private void handleLayout_Nordpfeil()
	{
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutNordpfeil(toggleNordpfeil.selectedProperty().get());
		setToggleNordpfeil(mainApp.getDataModel().getRibbon().isLayoutNordpfeil());
		cavelistController.drawCaves();
	}

	private void setToggleTitel(boolean layoutTitel)
	{
		toggleTitel.selectedProperty().set(layoutTitel);
	}

	@FXML
	private void handleLayout_Titel()
	{
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutTitel(toggleTitel.selectedProperty().get());
		setToggleTitel(mainApp.getDataModel().getRibbon().isLayoutTitel());
		cavelistController.drawCaves();
	}

	private void setToggleTitelFile(boolean layoutTitel)
	{
		toggleTitelFile.selectedProperty().set(layoutTitel);
	}

	@FXML
	private void handleLayout_TitelFile()
	{
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutTitelFile(toggleTitelFile.selectedProperty().get());
		setToggleTitelFile(mainApp.getDataModel().getRibbon().isLayoutTitelFile());
		cavelistController.drawCaves();
	}

	private void setToggleTitelSheet(boolean layoutTitel)
	{
		toggleTitelSheet.selectedProperty().set(layoutTitel);
	}

	@FXML
	private void handleLayout_TitelSheet()
	{
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutTitelSheet(toggleTitelSheet.selectedProperty().get());
		setToggleTitelSheet(mainApp.getDataModel().getRibbon().isLayoutTitelSheet());
		cavelistController.drawCaves();
	}

	/**
	 * Radio group for the two orientation toggles.
	 */
	private void setToggleOrientation(ToggleButton button)
	{
		toggleOrientationPort.selectedProperty().set(false);
		toggleOrientationLand.selectedProperty().set(false);
		if (button != null)
		{
			button.selectedProperty().set(true);
		}
	}

	private void setToggleOrientation(Orientation layoutOrientation)
	{
		switch (layoutOrientation)
		{
		case PORTRAIT:
			setToggleOrientation(toggleOrientationPort);
			break;
		case LANDSCAPE:
			setToggleOrientation(toggleOrientationLand);
			break;
		default:
			setToggleOrientation(toggleOrientationPort);
			break;
		}
	}

	/**
	 * While printing, the toggle is put back to the view's orientation. Otherwise the view gets
	 * PORTRAIT, its print sheets are reset because their tiling follows the page shape, and the
	 * plan is redrawn; with no view only the toggle changes.
	 */
	@FXML
	private void handleLayout_Orientation_Portrait()
	{
		if (isPrinting)
		{
			setToggleOrientation(ansicht.getOrientation());
		}
		else
		{
			mainApp.getDataModel().setSaved(false);
			if (ansicht != null)
			{
				ansicht.setOrientation(Orientation.PORTRAIT);
				ansicht.resetTeilblätter();
				cavelistController.drawCaves();
			}
			setToggleOrientation(toggleOrientationPort);
		}
	}

	/**
	 * Mirror of the portrait handler for LANDSCAPE.
	 */
	@FXML
	private void handleLayout_Orientation_Landscape()
	{
		if (isPrinting)
		{
			setToggleOrientation(ansicht.getOrientation());
		}
		else
		{
			mainApp.getDataModel().setSaved(false);
			if (ansicht != null)
			{
				ansicht.setOrientation(Orientation.LANDSCAPE);
				ansicht.resetTeilblätter();
				cavelistController.drawCaves();
			}
			setToggleOrientation(toggleOrientationLand);
		}
	}

	/**
	 * Radio group for the two paper toggles.
	 */
	private void setTogglePaper(ToggleButton button)
	{
		togglePaperA4.selectedProperty().set(false);
		togglePaperA3.selectedProperty().set(false);

		if (button != null)
		{
			button.selectedProperty().set(true);
		}
	}

	private void setTogglePaper(PaperSize layoutPaper)
	{
		switch (layoutPaper)
		{
		case A4:
			setTogglePaper(togglePaperA4);
			break;
		case A3:
			setTogglePaper(togglePaperA3);
			break;
		default:
			setTogglePaper(togglePaperA4);
			break;
		}
	}

	/**
	 * Same guard and reset as the orientation handlers, for the paper size A4.
	 */
	@FXML
	private void handleLayout_Paper_A4()
	{
		if (isPrinting)
		{
			setTogglePaper(ansicht.getPaperSize());
		}
		else
		{
			mainApp.getDataModel().setSaved(false);
			if (ansicht != null)
			{
				ansicht.setPaperSize(PaperSize.A4);
				ansicht.resetTeilblätter();
				cavelistController.drawCaves();
			}
			setTogglePaper(togglePaperA4);
		}
	}

	@FXML
	private void handleLayout_Paper_A3()
	{
		if (isPrinting)
		{
			setTogglePaper(ansicht.getPaperSize());
		}
		else
		{
			mainApp.getDataModel().setSaved(false);
			if (ansicht != null)
			{
				ansicht.setPaperSize(PaperSize.A3);
				ansicht.resetTeilblätter();
				cavelistController.drawCaves();
			}
			setTogglePaper(togglePaperA3);
		}
	}

	// Druckbereich der Seite (in cm) aus dem Seitenlayout des Druckers übernehmen
	private void setPageSize()
	{
		// A throwaway job is created only to ask the chosen printer for a page layout; without any
		// printer the view keeps its old page size.
		PrinterJob job = PrinterJob.createPrinterJob();
		if (job == null)
		{
			return;
		}
		try
		{
			JobSettings settings = job.getJobSettings();
			PageLayout layout = settings.getPageLayout();
			Printer printer = getPrinter();
			job.setPrinter(printer);
			// Same four-way paper and orientation choice as in the sheet print handlers, so the
			// page computed here matches the printed page.
			if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.LANDSCAPE)
			{
				layout = printer.createPageLayout(Paper.A3, PageOrientation.LANDSCAPE, MarginType.HARDWARE_MINIMUM);
			}
			else if (ansicht.getPaperSize() == PaperSize.A4 && ansicht.getOrientation() == Orientation.LANDSCAPE)
			{
				layout = printer.createPageLayout(Paper.A4, PageOrientation.LANDSCAPE, MarginType.HARDWARE_MINIMUM);
			}
			else if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.PORTRAIT)
			{
				layout = printer.createPageLayout(Paper.A3, PageOrientation.PORTRAIT, MarginType.HARDWARE_MINIMUM);
			}
			else
			{
				layout = printer.createPageLayout(Paper.A4, PageOrientation.PORTRAIT, MarginType.HARDWARE_MINIMUM);
			}
			// Printable size in points (1/72 inch) converted to centimetres; a printable width of
			// 540 points gives 540 / 72 * 2.54 = 19.05 cm. Both margins are then set to 2.
			ansicht.setPageWidth(layout.getPrintableWidth() / 72 * 2.54);
			ansicht.setPageHeight(layout.getPrintableHeight() / 72 * 2.54);
			ansicht.setMarginX(2);
			ansicht.setMarginY(2);
		}
		catch (Exception e)
		{
			// Any failure while building the layout sets page size and margins to zero.
			ansicht.setPageWidth(0);
			ansicht.setPageHeight(0);
			ansicht.setMarginX(0);
			ansicht.setMarginY(0);
		}
	}

	/**
	 * The info buttons open an address from the message bundle in the default browser; a failure,
	 * such as missing desktop support, is only printed.
	 */
	@FXML
	private void handleInfo_Homepage()
	{
		try
		{
			Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.Homepage")));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@FXML
	private void handleInfo_Release_Notes()
	{
		try
		{
			Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.ReleaseNotes")));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@FXML
	private void handleInfo_Forum()
	{
		try
		{
			Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.Forum")));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@FXML
	private void handleInfo_Manual()
	{
		try
		{
			Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.Manual")));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@FXML
	private void handleInfo_Update()
	{
		// false marks a manual check, so a newer version is always offered and the no-update
		// notice is shown.
		versionsUpdate(false);
	}

	// Fragt beim Server die aktuelle Version ab und bietet ggf. den Download an
	public void versionsUpdate(boolean start)
	{
		// Asks the update server for the newest version and offers a download. With start true
		// (the automatic check) a dialog appears only when the server's version is newer than the
		// one last answered and newer than the running one. With start false any newer version is
		// offered, and otherwise the no-update notice is shown. Any network or parse error is only
		// printed to standard output.
		URL url = null;
		BufferedReader reader = null;

		try
		{
			// Only the first eight characters of the setup's code are sent, or the whole code when
			// shorter, URL-encoded as UTF-8. count is the stored counter preference, 0 when
			// absent.
			String code = mainApp.getDataModel().getSetup().getFreischaltcode();
			code = code.substring(0, Math.min(8, code.length()));

			url = new URL(Messages.getString("BrataTor.Version") + "?version=" + mainApp.getDataModel().getVersion() + "&count=" + String.format("%d", prefs.getLong("count", 0)) + "&code=" + URLEncoder.encode(code, "UTF-8"));

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			// Reading times out after 2000 ms.
			connection.setReadTimeout(2000);
			connection.connect();
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			String line;

			// The first response line carries the version after a Version= prefix, so
			// Version=2.1.0 gives 2.1.0. A missing line makes readLine return null, and the
			// replace then throws into the catch below.
			line = reader.readLine();
			line = line.replace("Version=", "");
			String latestVersion = prefs.get("latestVersion", "1.0.0");
			// Worked case at start: server 2.1.0 and stored answer 2.0.0; 2.1.0 is newer, so it is
			// compared with the running version next. Had the user already answered 2.1.0, the
			// check would end silently.
			if ((start && versionCompare(line, latestVersion) > 0) || !start)
			{
				if (versionCompare(line, mainApp.getDataModel().getVersion()) > 0)
				{
					AlertDialog alert = new AlertDialog(AlertType.CONFIRMATION);
					alert.setTitle("Update");
					alert.setContentText(String.format(Messages.getString("RibbonController.BrataTorHerunterladen"), line));
					ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonData.YES);
					ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonData.NO);
					ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonData.CANCEL_CLOSE);

					alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
					alert.create();
					alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
					Optional<ButtonType> result = alert.showAndWait();

					// Yes and No both record the offered version, so the start-up check stays
					// quiet about it; Cancel records nothing and the version is offered again next
					// time.
					if (result.get() == buttonTypeYes)
					{
						prefs.put("latestVersion", line);
						line = reader.readLine();
						line = "http://" + line.replace("Download=", "");
						if (prefs.getBoolean("updateZip", false))
						{
							line = line.replace("_setup.exe", ".zip");
						}
						try
						{
							Desktop.getDesktop().browse(new URI(line));
							handleButton_File_Exit();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else if (result.get() == buttonTypeNo)
					{
						prefs.put("latestVersion", line);
					}
				}
				else
				{
					// At start an up-to-date program shows nothing; only the manual check reports
					// it.
					if (!start)
					{
						AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
						alert.setTitle("Update");
						alert.setContentText(Messages.getString("RibbonController.KeinUpdate"));
						alert.create();
						alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
						alert.showAndWait();
					}
				}
			}
		}
		catch (final Exception e)
		{
			System.out.println(e.toString());
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					System.out.println(e.toString());
				}
			}
		}
	}

	/**
	 * Opens the mail client with the address from the message bundle; failures are only printed.
	 */
	@FXML
	private void handleInfo_Mail()
	{
		try
		{
			Desktop.getDesktop().mail(new URI(Messages.getString("BrataTor.Mail")));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@FXML
	public void handleInfo_Vollversion()
	{
		try
		{
			Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.Vollversion")));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@FXML
	public void handleInfo_Spende()
	{
		try
		{
			Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.Spende")));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@FXML
	private void handleInfo_CaveRenderApp()
	{
		try
		{
			Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.CaveRenderApp")));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Called from buttons and from the tab listener. When the drawing tab is not selected, this
	 * only selects it; the listener then calls viewZeichnung again and takes the else branch. That
	 * branch shows the drawing panel, reloads the current view and sets view mode with the default
	 * cursor.
	 */
	@FXML
	public void viewZeichnung()
	{
		if (tabPane.getSelectionModel().getSelectedItem() != tabZeichnung)
		{
			tabPane.getSelectionModel().select(tabZeichnung);
		}
		else
		{
			cavedataController.setVisible(false);
			drawingController.setVisible(true);
			elementController.setVisible(false);
			// handleDrawView acts only on the Elemente tab, so here it returns at once.
			handleDrawView();
			if (mainApp.getDataModel().getAnsicht() != null)
			{
				loadView(mainApp.getDataModel().getAnsicht().getDisplayType());
			}
			else
			{
				loadView(DisplayTypes.GRUNDRISS);
			}
			setToggleDraw(toggleDrawElement);
			plan2DController.switchModus(DrawModus.VIEW);
			plan2DController.setCursor(Cursor.DEFAULT);
		}
	}

	@FXML
	public void handleView_Elements()
	{
		tabPane.getSelectionModel().select(tabElemente);
	}

	/**
	 * Prepares the Elemente tab: drawing panel on, element panel hidden and cleared, Symbole
	 * toggle off, current view reloaded and draw toggle on. Draw mode with the text cursor is
	 * entered only when the 2D plan has a drawing.
	 */
	@FXML
	public void viewElemente()
	{
		cavedataController.setVisible(false);
		drawingController.setVisible(true);
		elementController.setVisible(false);
		elementController.setElement(null, null);
		toggleSymbole.setSelected(false);
		handleDrawView();
		if (mainApp.getDataModel().getAnsicht() != null)
		{
			loadView(mainApp.getDataModel().getAnsicht().getDisplayType());
		}
		else
		{
			loadView(DisplayTypes.GRUNDRISS);
		}
		setToggleDraw(toggleDrawElement);
		if (plan2DController.getZeichnung() == null)
		{
			return;
		}
		plan2DController.switchModus(DrawModus.DRAW);
		plan2DController.setCursor(Cursor.TEXT);
	}

	/**
	 * Chooses the tab matching the model: Daten for the DATEN display type, otherwise Zeichnung
	 * when the drawing layout flag is set and Grafik when it is not. Each select happens only when
	 * that tab is not already shown, so the listener fires only on a real change.
	 */
	public void setTab()
	{
		if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.DATEN)
		{
			if (tabPane.getSelectionModel().getSelectedItem() != tabDaten)
			{
				tabPane.getSelectionModel().select(tabDaten);
			}
		}
		else
		{
			if (mainApp.getDataModel().getRibbon().isLayoutZeichnung())
			{
				if (tabPane.getSelectionModel().getSelectedItem() != tabZeichnung)
				{
					tabPane.getSelectionModel().select(tabZeichnung);
				}
			}
			else
			{
				if (tabPane.getSelectionModel().getSelectedItem() != tabGrafik)
				{
					tabPane.getSelectionModel().select(tabGrafik);
				}
			}
		}
	}

	/**
	 * After a drawing is added or removed, the drawing tab is selected or, if already selected,
	 * refreshed.
	 */
	@FXML
	private void handleDrawing_New()
	{
		drawingController.handleDrawing_New();
		viewZeichnung();
	}

	@FXML
	private void handleDrawing_Delete()
	{
		drawingController.handleDrawing_Delete();
		viewZeichnung();
	}

	/**
	 * Exports the drawings to XML, proposing getDateiZeichung plus an underscore and the bundle
	 * word for drawings. The drawingPath preference changes only for a chosen file, but
	 * exportDrawing is called in both cases, with null after a cancel.
	 */
	@FXML
	public void handleDrawing_Export() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.ExportZeichnungen"));

		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Zeichnungen"), "*.xml"),
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));

		filePath = prefs.get("drawingPath", "");
		file = new File(filePath);
		dir = file.getParentFile();

		fileChooser.setInitialFileName(getDateiZeichung() + "_" + Messages.getString("RibbonController.Zeichnungen") + ".xml");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}

		file = fileChooser.showSaveDialog(mainApp.getStage());
		// The stored path is the one later imports and exports start from.
		if (file != null) {
			prefs.put("drawingPath", file.getPath());
		}
		drawingController.exportDrawing(file);
	}

	/**
	 * Imports drawings from XML; as with the export, importDrawing is called even after a cancel,
	 * then with null.
	 */
	@FXML
	public void handleDrawing_Import() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.ImportZeichnungen"));

		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Zeichnungen"),
													"*.xml"));

		filePath = prefs.get("drawingPath", "");
		file = new File(filePath);
		dir = file.getParentFile();

		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}

		file = fileChooser.showOpenDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("drawingPath", file.getPath());
		}
		drawingController.importDrawing(file);
	}

	/**
	 * The layout tab leaves any edit mode and reloads the current view, or the ground plan when
	 * there is none.
	 */
	public void viewLayout() {
		handleDrawView();
		if (mainApp.getDataModel().getAnsicht() != null) {
			loadView(mainApp.getDataModel().getAnsicht().getDisplayType());
		} else {
			loadView(DisplayTypes.GRUNDRISS);
		}
	}

	@FXML
	public void handleView_Plan() {
		tabPane.getSelectionModel().select(tabPlan);
	}

	/**
	 * The plan tab reloads the view, after the listener has already set the sheet layout flag. It
	 * shows the drawing panel or the cave data panel according to the drawing layout flag, then
	 * forces view mode and a redraw of the 2D plan.
	 */
	public void viewPlan() {
		if (mainApp.getDataModel().getAnsicht() != null) {
			loadView(mainApp.getDataModel().getAnsicht().getDisplayType());
		} else {
			loadView(DisplayTypes.GRUNDRISS);
		}
		if (mainApp.getDataModel().getRibbon().isLayoutZeichnung()) {
			cavedataController.setVisible(false);
			drawingController.setVisible(true);
			elementController.setVisible(false);
		} else {
			if (cavelistController.getSelectedCaves().size() >= 1) {
				cavedataController.setVisible(true);
			} else {
				cavedataController.setVisible(false);
			}
			drawingController.setVisible(false);
			elementController.setVisible(false);
		}
		plan2DController.switchModus(DrawModus.VIEW);
		plan2DController.setCursor(Cursor.DEFAULT);
		plan2DController.draw();
	}

    /**
     * Handler for every drawing-tool toggle and, when called with null, for the symbol combo box.
     * It keeps the toggles consistent, sets a DrawTypes value on the 2D plan and, unless
     * toggleLock is on, sets stroke and fill color for the tool. Line tools combine a style
     * toggle, a width toggle (toggleDrawLine1 to 3) and the modifiers toggleDrawSmall and
     * toggleDrawEntryLine. Pressing a width or modifier recomputes the type from the other
     * toggles.
     */
    @FXML
    private void handleDrawType(ActionEvent event) {
        // Unselects all other types
        if ((event != null && !event.getSource().equals(toggleDrawLine1) && !event.getSource().equals(toggleDrawLine2) &&
                !event.getSource().equals(toggleDrawLine3) && !event.getSource().equals(toggleDrawEntryLine) &&
                !event.getSource().equals(toggleDrawSmall) && !event.getSource().equals(toggleDrawWaterDash)) ||
                comboboxSymbol.getValue() != null) {
            // All symbol and shape toggles are cleared, except when a width or modifier toggle was
            // pressed while no combo symbol is chosen; such a press keeps the current tool's
            // toggle lit. With no event and no symbol nothing is cleared.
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
            // Symbol path: the tool becomes SYMBOL with the combo's symbol. Without the lock,
            // pickers and plan take the symbol's stroke color and its fill color, or transparent
            // when the symbol is not filled.
            if (comboboxSymbol.getValue() != null) {
                plan2DController.setType(DrawTypes.SYMBOL);
                plan2DController.setSymbol(comboboxSymbol.getValue());
                // Sets the colors of the selected symbol
                if (!toggleLock.selectedProperty().get()) {
                    Color color = comboboxSymbol.getValue().getColor();
                    colorPicker.setValue(color);
                    plan2DController.setColor(color);
                    Color colorFill = comboboxSymbol.getValue().getFillColor();
                    if (!comboboxSymbol.getValue().isFill()) {
                        colorFill = Color.TRANSPARENT;
                    }
                    colorPickerFill.setValue(colorFill);
                    plan2DController.setColorFill(colorFill);
                }
                // Without a drawing, or with no element selected, draw mode is entered so the
                // symbol can be placed at once.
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
            return;
        }

        // Selects the pressed button unless it is the small, entry line or water dash toggle
        if (!event.getSource().equals(toggleDrawSmall) && !event.getSource().equals(toggleDrawEntryLine) &&
                !event.getSource().equals(toggleDrawWaterDash)) {
            ((ToggleButton)event.getSource()).selectedProperty().set(true);
        }

        // Sets the resp. color
        Color color = mainApp.getDataModel().getFarben().getSymbolFarbe(0L);
        // The pressed toggle has just been forced on, so clicking an active tool does not switch
        // it off; the three modifiers keep their own on/off state. Colors start at symbol color
        // index 0 with a transparent fill, and the branches below replace them; setType decides at
        // the end whether they are applied.
        Color colorFill = Color.TRANSPARENT;

        boolean setType = true;

        // Width toggles form their own radio group. Like the modifiers they clear setType, so a
        // width or modifier press alone leaves the colors alone unless a line style or water type
        // below recomputes the type.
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
            // The pressed style is switched back on after the clear, and below the combo symbol is
            // dropped because a line style replaces a symbol.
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
            plan2DController.setSymbol(null);
        }

        // Checks the line types

        // Continuous line
        if (toggleDrawLineCont.isSelected()){
            // The type is recomputed from the toggles, not from the event source, so a width or
            // modifier press updates the active style. Worked case: dash, width 2, small on and
            // entry off gives DASH_2_2; with entry also on, DASH_2_2_E. The continuous style
            // ignores toggleDrawSmall.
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
            setType = true;

            // Dashed Line
        } else if (toggleDrawDash.isSelected()) {
            // With no width toggle selected, none of the branches sets a type, but setType still
            // becomes true.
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
            // The under, ceiling and sinter styles have no entry-line variant; only width and
            // small count.
            if (toggleDrawLine1.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
                    plan2DController.setType(DrawTypes.UNDER_1);
                } else {
                    plan2DController.setType(DrawTypes.UNDER_1_2);
                }
            } else if (toggleDrawLine2.isSelected()) {
                if (!toggleDrawSmall.isSelected()) {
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
            // Water levels 00 to 3 each have a dashed variant selected by toggleDrawWaterDash, and
            // all take symbol color index 1.
            if (!toggleDrawWaterDash.isSelected()) {
                plan2DController.setType(DrawTypes.WATER_00);
            } else {
                plan2DController.setType(DrawTypes.WATER_00_D);
            }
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
            // From here the type follows the pressed button only. A width or modifier press with
            // none of the styles above selected leaves the plan's type unchanged.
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
            // Debris, stone, rock and the two line tools pair symbol color 3 with fill color 9.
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
            // Filled shapes and flood fill keep the default stroke color and take fill color index
            // 8.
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
            // A modifier press updates only its own flag on the plan; every other press calls
            // setLineType.
            plan2DController.setSmallLineType(toggleDrawSmall.isSelected());
        } else if (event.getSource().equals(toggleDrawEntryLine)) {
            plan2DController.setEntryLineType(toggleDrawEntryLine.isSelected());
        } else {
            plan2DController.setLineType();
        }

        // Colors are applied only for tool changes and only while the lock toggle is off; with the
        // lock on, the user's picker colors stay.
        if (setType) {
            if (!toggleLock.selectedProperty().get()) {
                colorPicker.setValue(color);
                plan2DController.setColor(color);
                colorPickerFill.setValue(colorFill);
                plan2DController.setColorFill(colorFill);
            }
        }
    }

    /**
     * Radio group of the edit modes: draw, change, select, move, delete and template adjust; null
     * clears them all, which the callers pair with view mode.
     */
    private void setToggleDraw(ToggleButton toggle) {
        toggleDrawElement.selectedProperty().set(false);
        toggleDrawChange.selectedProperty().set(false);
        toggleDrawSelect.selectedProperty().set(false);
        toggleDrawMove.selectedProperty().set(false);
        toggleDrawDelete.selectedProperty().set(false);
        toggleVorlageAnpassen.selectedProperty().set(false);
        if (toggle != null) {
            toggle.selectedProperty().set(true);
        }
    }

    /**
     * Leaves any edit mode on the Elemente tab; on other tabs it does nothing.
     */
    @FXML
    public void handleDrawView() {
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        setToggleDraw(null);
        plan2DController.switchModus(DrawModus.VIEW);
        plan2DController.setCursor(Cursor.DEFAULT);
    }

    /**
     * True only while the Elemente tab is selected; the next two queries do the same for their
     * tabs.
     */
    public boolean isTabElemente() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabElemente) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isTabGrafik() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabGrafik) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isTabZeichnung() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * isZeichnen, isAuswahl and isVerschieben are true only on the Elemente tab with the matching
     * mode toggle on.
     */
    public boolean isZeichnen() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabElemente
                && toggleDrawElement.selectedProperty().getValue()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isAuswahl() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabElemente
                && toggleDrawSelect.selectedProperty().getValue()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isVerschieben() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabElemente
                && toggleDrawMove.selectedProperty().getValue()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Refills the combo from the model's filtered symbols, after switching the filter on. It shows
     * up to 16 rows, fewer when there are fewer symbols, and 0 rows when there are none.
     */
    public void loadSymbole() {
        mainApp.getDataModel().setFilteredSymbole(true);
        comboboxSymbol.getItems().clear();
        comboboxSymbol.getItems().addAll(FXCollections.observableArrayList(mainApp.getDataModel().getFilteredSymbole()));
        comboboxSymbol.setVisibleRowCount(Math.min(16, mainApp.getDataModel().getFilteredSymbole().size()));
    }

    /**
     * After the refill the symbol is selected only if it is still in the list; otherwise the combo
     * keeps whatever the refill left.
     */
    public void selectSymbol(Symbol symbol) {
        loadSymbole();
        if (comboboxSymbol.getItems().contains(symbol)) {
            comboboxSymbol.getSelectionModel().select(symbol);
        }
    }

    /**
     * With the Symbole toggle on, setup opens on the symbol pane with the combo's symbol
     * preselected, or null when none is chosen; switching it off returns to the Elemente view.
     */
    @FXML
    public void handleSymbole() {
        if (toggleSymbole.isSelected()) {
            Symbol s = null;
            if (comboboxSymbol.getValue() != null) {
                s = comboboxSymbol.getValue();
            }
            handleView_Setup_Symbole();
            setupController.selectSymbol(s);
        } else {
            viewElemente();
        }
    }

    /**
     * Beim Öffnen der DropDown Liste der Symbole wird diese aktualisiert
     */
    @FXML
    public void handleSymbole_Showing() {
        // ansichtLaden is held during the refill, so clearing and reselecting the value does not
        // run handleDrawType through the value listener. A symbol no longer in the filtered list
        // is deselected.
        ansichtLaden = true;
        Symbol auswahl = comboboxSymbol.getValue();
        loadSymbole();
        if (mainApp.getDataModel().getFilteredSymbole().indexOf(auswahl) < 0) {
            comboboxSymbol.getSelectionModel().clearSelection();
        } else {
            comboboxSymbol.getSelectionModel().select(auswahl);
        }
        ansichtLaden = false;
    }

    /**
     * Setzt die Musterfüllung
     */
    @FXML
    public void handleMuster() {
        mainApp.getDataModel().getRibbon().setMuster(toggleMuster.isSelected());
        // Ohne ausgewähltes Element in den Zeichenmodus wechseln
        if (zeichnung == null || !zeichnung.isElementSelected()) {
            handleDrawElement();
        }
        // selectSymbol reloads the list and keeps the current symbol only when it is still in it.
        selectSymbol(comboboxSymbol.getValue());
    }

    /**
     * Fills the template combo from the model's sorted list with 16 visible rows.
     */
    public void loadColorTemplates() {
        comboboxColorTemplate.getItems().clear();
        comboboxColorTemplate.getItems()
                .addAll(FXCollections.observableArrayList(mainApp.getDataModel().getSortedColorTemplates()));
        comboboxColorTemplate.setVisibleRowCount(16);
    }

    /**
     * Same refresh and reselect as for symbols, under the ansichtLaden guard, so the value
     * listener does not copy the template colors into the pickers.
     */
    public void handleColorTemplates_Showing() {
        ansichtLaden = true;
        ColorTemplate auswahl = comboboxColorTemplate.getValue();
        loadColorTemplates();
        if (mainApp.getDataModel().getSortedColorTemplates().indexOf(auswahl) < 0) {
            comboboxColorTemplate.getSelectionModel().clearSelection();
        } else {
            comboboxColorTemplate.getSelectionModel().select(auswahl);
        }
        ansichtLaden = false;
    }

    /**
     * The mode buttons first move from the Zeichnung tab to the Elemente tab and do nothing on any
     * other tab. Draw mode is entered only when the 2D plan has a drawing; without one only the
     * toggle changes.
     */
    @FXML
    public void handleDrawElement() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            tabPane.getSelectionModel().select(tabElemente);
        }
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        setToggleDraw(toggleDrawElement);
        if (plan2DController.getZeichnung() == null) {
            return;
        }
        plan2DController.switchModus(DrawModus.DRAW);
        plan2DController.setCursor(Cursor.TEXT);
    }

    @FXML
    public void handleDrawChange() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            tabPane.getSelectionModel().select(tabElemente);
        }
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        // runLater defers the mode switch until the current event, including the tab change above
        // and its listener, has been fully handled.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                setToggleDraw(toggleDrawChange);
                if (plan2DController.getZeichnung() == null) {
                    return;
                }
                plan2DController.switchModus(DrawModus.CHANGE);
                plan2DController.setCursor(Cursor.TEXT);
            }
        });
    }

    @FXML
    public void handleDrawMove() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            tabPane.getSelectionModel().select(tabElemente);
        }
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                setToggleDraw(toggleDrawMove);
                if (plan2DController.getZeichnung() == null) {
                    return;
                }
                // Without a selected element, move starts in MOVE_1 on both plan and drawing; with
                // a selection the plan goes straight to MOVE.
                if (!plan2DController.getZeichnung().isElementSelected()) {
                    plan2DController.switchModus(DrawModus.MOVE_1);
                    plan2DController.getZeichnung().setModus(DrawModus.MOVE_1);
                } else {
                    plan2DController.setModus(DrawModus.MOVE);
                }
                plan2DController.setCursor(Cursor.HAND);
            }
        });
    }

    @FXML
    public void handleDrawDelete() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            tabPane.getSelectionModel().select(tabElemente);
        }
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        if (plan2DController.getZeichnung() == null) {
            return;
        }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // isZeichnen must be read before setToggleDraw clears toggleDrawElement; read
                // afterwards it would always be false.
                boolean zeichnen = isZeichnen();
                setToggleDraw(toggleDrawDelete);
                // A selection is deleted at once unless the drawing is in MOVE_1. Afterwards
                // select mode returns, with the crosshair when coming from select mode and the
                // draw cursor when coming from draw mode. Without a selection the plan enters
                // delete mode with its own cursor.
                if (plan2DController.getZeichnung().isElementSelected()
                        && plan2DController.getZeichnung().getModus() != DrawModus.MOVE_1) {
                    // Ausgewählte Elemente werden direkt gelöscht
                    if (!zeichnen) {
                        // Im Auswahlmodus die Linie löschen und zurück in den
                        // Auswahlmodus
                        plan2DController.getZeichnung().removeSelected();
                        setToggleDraw(toggleDrawSelect);
                        plan2DController.switchModus(DrawModus.SELECT);
                        plan2DController.setCursor(Cursor.CROSSHAIR);
                    } else {
                        // Im Zeichen-Modus das Symbol löschen und zurück in den
                        // Zeichenmodus
                        plan2DController.getZeichnung().removeSelected();
                        setToggleDraw(toggleDrawElement);
                        plan2DController.switchModus(DrawModus.SELECT);
                        Image image = new Image("/de/bratator/images/cursor_draw.png");
                        // Cursor images come from the class path; the two numbers are the hotspot
                        // within the image.
                        plan2DController.setCursor(new ImageCursor(image, 4, 28));
                    }
                } else {
                    // Normaler Lösch-Modus
                    plan2DController.switchModus(DrawModus.DELETE);
                    Image image = new Image("/de/bratator/images/cursor_delete.png");
                    plan2DController.setCursor(new ImageCursor(image, 16, 16));
                }
            }
        });
    }

    /**
     * Cut and copy act only on the Elemente tab with a loaded drawing, and hide the element panel
     * first.
     */
    @FXML
    public void handleDrawCut() {
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        if (plan2DController.getZeichnung() == null) {
            return;
        }
        // Ausschneiden der selektierten Elemente
        elementController.setVisible(false);
        plan2DController.cutDraw();
    }

    @FXML
    public void handleDrawCopy() {
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        if (plan2DController.getZeichnung() == null) {
            return;
        }
        elementController.setVisible(false);
        plan2DController.copyDraw();
    }

    /**
     * Paste also switches from the Zeichnung tab and needs a drawing.
     */
    @FXML
    public void handleDrawPaste() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            tabPane.getSelectionModel().select(tabElemente);
        }
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        if (plan2DController.getZeichnung() == null) {
            return;
        }
        // Einfügen der Elemente und anschließend verschieben
        elementController.setVisible(false);
        // After pasting, move mode with the hand cursor is set, so the pasted elements can be
        // moved right away.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                plan2DController.pasteDraw();
                setToggleDraw(toggleDrawMove);
                plan2DController.setModus(DrawModus.MOVE);
                plan2DController.setCursor(Cursor.HAND);
            }
        });
    }

    @FXML
    public void handleDrawSelect() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            tabPane.getSelectionModel().select(tabElemente);
        }
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                setToggleDraw(toggleDrawSelect);
                if (plan2DController.getZeichnung() == null) {
                    return;
                }
                plan2DController.switchModus(DrawModus.SELECT);
                plan2DController.setCursor(Cursor.CROSSHAIR);
            }
        });
    }

    /**
     * Clipping needs exactly one selected element and uses the plan's start coordinate; with any
     * other count the ribbon falls back to select mode.
     */
    public void handleDrawClip(KeyModusTypes keyModus) {
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        if (plan2DController.getZeichnung() == null) {
            return;
        }

        // For example two selected elements fail the test and switch to select mode instead.
        if (plan2DController.getZeichnung().countElementSelected() == 1) {
            plan2DController.getZeichnung().clipSelected(plan2DController.getStartKoor(), keyModus);
            plan2DController.draw();
        } else {
            setToggleDraw(toggleDrawSelect);
            plan2DController.switchModus(DrawModus.SELECT);
            plan2DController.setCursor(Cursor.CROSSHAIR);
        }
    }

    public void handleDrawDeletePoint() {
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        if (plan2DController.getZeichnung() == null) {
            return;
        }

        if (plan2DController.getZeichnung().countElementSelected() == 1) {
            plan2DController.getZeichnung().deletePoint(plan2DController.getStartKoor());
            plan2DController.draw();
        } else {
            setToggleDraw(toggleDrawSelect);
            plan2DController.switchModus(DrawModus.SELECT);
            plan2DController.setCursor(Cursor.CROSSHAIR);
        }
    }

    /**
     * Joining lines needs exactly two selected elements; otherwise select mode is entered.
     */
    public void handleDrawConnect() {
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        if (plan2DController.getZeichnung() == null) {
            return;
        }

        if (plan2DController.getZeichnung().countElementSelected() == 2) {
            plan2DController.getZeichnung().connectLines();
            plan2DController.draw();
        } else {
            setToggleDraw(toggleDrawSelect);
            plan2DController.switchModus(DrawModus.SELECT);
            plan2DController.setCursor(Cursor.CROSSHAIR);
        }
    }

    /**
     * Undo and redo switch to the Elemente tab when coming from Zeichnung and hide the element
     * panel first.
     */
    @FXML
    public void handleDrawUndo() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            tabPane.getSelectionModel().select(tabElemente);
        }
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        elementController.setVisible(false);
        plan2DController.undoDraw();
    }

    @FXML
    public void handleDrawRedo() {
        if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) {
            tabPane.getSelectionModel().select(tabElemente);
        }
        if (tabPane.getSelectionModel().getSelectedItem() != tabElemente) {
            return;
        }
        elementController.setVisible(false);
        plan2DController.redoDraw();
    }

    /**
     * Ändert die Zeichenfarbe
     */
    @FXML
    public void handleDrawColor() {
        // requestFocus gives keyboard focus back to the plan after the picker was used.
        plan2DController.changeColor(colorPicker.getValue());
        plan2DController.requestFocus();
    }

    /**
     * Ändert die Füllfarbe
     */
    @FXML
    public void handleDrawColorFill() {
        plan2DController.changeColorFill(colorPickerFill.getValue());
        plan2DController.requestFocus();
    }

    /**
     * Front and back form a two-toggle radio group that sets where new elements go.
     */
    @FXML
    public void handleDrawFront() {
        toggleDrawFront.selectedProperty().set(true);
        toggleDrawBack.selectedProperty().set(false);
        plan2DController.setFront(true);
    }

    @FXML
    public void handleDrawBack() {
        toggleDrawFront.selectedProperty().set(false);
        toggleDrawBack.selectedProperty().set(true);
        plan2DController.setFront(false);
    }

    /**
     * Forwards to the plan; no toggle is synced.
     */
    @FXML
    public void handleDrawInvert() {
        plan2DController.setInvert();
    }

    private void setToggleDrawMesslinien(boolean drawMesslinien) {
        toggleDrawMesslinien.selectedProperty().set(drawMesslinien);
    }

    /**
     * Schaltet die Anzeige der Messlinien um
     */
    @FXML
    private void handleDraw_Messlinien() {
        // Acts only while the 2D plan is visible and a drawing is loaded; the toggle's state goes
        // into the drawing.
        if (plan2DController != null && plan2DController.isVisible()) {
            if (zeichnung != null) {
                mainApp.getDataModel().setSaved(false);
                toggleDrawMesslinien.requestFocus();
                zeichnung.setDrawMesslinien(toggleDrawMesslinien.selectedProperty().get());
                cavelistController.drawCaves();
            }
        }
    }

    @FXML
    private void handleDraw_Wizard() {
        // When the 2D plan is visible, at least one cave is selected and no drawing is loaded, a
        // first drawing is created and loaded for the selection.
        if (plan2DController != null && plan2DController.isVisible()) {
            if (cavelistController.getSelectedCaves().size() >= 1 && zeichnung == null) {
                zeichnung = drawingController.addFirstDrawing();
                drawingController.loadDrawing(cavelistController.getSelectedCaves());
            }
        }
        if (plan2DController != null && plan2DController.isVisible()) {
            if (zeichnung != null) {
                // Dialog mit der Frage, ob die Wizard Werte überschrieben
                // sollen, ausführen
                AlertDialog alert = new AlertDialog(Alert.AlertType.NONE);
                alert.setTitle(Messages.getString("RibbonController.Übernehmen"));

                ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
                ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"),
                        ButtonBar.ButtonData.CANCEL_CLOSE);
                alert.getButtonTypes().setAll(buttonTypeOk, buttonTypeCancel);

                CheckBox cb1 = new CheckBox(Messages.getString("RibbonController.Wizard"));
                CheckBox cb2 = new CheckBox(Messages.getString("RibbonController.Linienfarben"));
                cb1.setSelected(prefs.getBoolean("LinienÜberschreiben", true));
                cb2.setSelected(prefs.getBoolean("LinienFarben", true));

                GridPane grid = new GridPane();
                grid.setHgap(10);
                grid.setVgap(10);
                grid.add(cb1, 0, 0);
                grid.add(cb2, 0, 1);

                alert.getDialogPane().setContent(grid);
                alert.create();
                alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

                // Wait for the modal dialog to close
                Optional<ButtonType> result = alert.showAndWait();

                // Both choices are stored before the result is checked, so they persist even when
                // the wizard is cancelled, and the wizard call reads them back from the
                // preferences.
                prefs.putBoolean("LinienÜberschreiben", cb1.isSelected());
                prefs.putBoolean("LinienFarben", cb2.isSelected());

                if (result.get() == buttonTypeCancel) {
                    return;
                }
                // Alle Linien Berechnen
                cavelistController.drawCaves();
                // Caves are drawn once before the wizard and again after it with survey lines
                // hidden. The stroke color becomes symbol color index 2 and new elements go to the
                // front.
                colorPicker.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(2L));
                plan2DController.setColor(mainApp.getDataModel().getFarben().getSymbolFarbe(2L));
                handleDrawFront();
                plan2DController.drawWizard(prefs.getBoolean("LinienÜberschreiben", true),
                        prefs.getBoolean("LinienFarben", true));
                mainApp.getDataModel().setSaved(false);
                zeichnung.setDrawMesslinien(false);
                cavelistController.drawCaves();
            }
        }
    }

    /**
     * Radio group for the three font style toggles.
     */
    private void setToggleFontStyle(ToggleButton toggle) {
        toggleDrawStyleNormal.selectedProperty().set(false);
        toggleDrawStyleBold.selectedProperty().set(false);
        toggleDrawStyleItalic.selectedProperty().set(false);
        if (toggle != null) {
            toggle.selectedProperty().set(true);
        }
    }

    /**
     * Each style or alignment button syncs its group, sets the value on the plan and applies it to
     * text.
     */
    @FXML
    private void handleDrawStyleNormal() {
        setToggleFontStyle(toggleDrawStyleNormal);
        plan2DController.setStyle(FontStyle.NORMAL);
        plan2DController.setTextStyle();
    }

    @FXML
    private void handleDrawStyleBold() {
        setToggleFontStyle(toggleDrawStyleBold);
        plan2DController.setStyle(FontStyle.BOLD);
        plan2DController.setTextStyle();
    }

    @FXML
    private void handleDrawStyleItalic() {
        setToggleFontStyle(toggleDrawStyleItalic);
        plan2DController.setStyle(FontStyle.ITALIC);
        plan2DController.setTextStyle();
    }

    /**
     * Radio group for the three alignment toggles.
     */
    private void setToggleFontAlign(ToggleButton toggle) {
        toggleDrawAlignLeft.selectedProperty().set(false);
        toggleDrawAlignCenter.selectedProperty().set(false);
        toggleDrawAlignRight.selectedProperty().set(false);
        if (toggle != null) {
            toggle.selectedProperty().set(true);
        }
    }

    @FXML
    private void handleDrawAlignLeft() {
        setToggleFontAlign(toggleDrawAlignLeft);
        plan2DController.setAlign(FontAlign.LEFT);
        plan2DController.setTextAlign();
    }

    @FXML
    private void handleDrawAlignCenter() {
        setToggleFontAlign(toggleDrawAlignCenter);
        plan2DController.setAlign(FontAlign.CENTER);
        plan2DController.setTextAlign();
    }

    @FXML
    private void handleDrawAlignRight() {
        setToggleFontAlign(toggleDrawAlignRight);
        plan2DController.setAlign(FontAlign.RIGHT);
        plan2DController.setTextAlign();
    }

	/*
	 * Controller for the ribbon toolbar.
	 */
	/**
	 * Handle VorlageLaden.
	 */
	@FXML
	public void handleVorlageLaden() {
		// Loads a template image or vector file under the drawing, creating a first drawing when
		// needed as in the wizard. The draftPath preference sets the start folder and is updated
		// for a chosen file.
		if (plan2DController != null && plan2DController.isVisible() && cavelistController.getSelectedCaves().size() >= 1) {
			if (zeichnung == null) {
				zeichnung = drawingController.addFirstDrawing();
				drawingController.loadDrawing(cavelistController.getSelectedCaves());
			}
		}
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
			if (draftDir != null && draftDir.exists()) {
				fileChooser.setInitialDirectory(draftDir);
			} else {
				fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
			}

			draft = fileChooser.showOpenDialog(mainApp.getStage());
			if (draft != null) {
				prefs.put("draftPath", draft.getPath()); //$NON-NLS-1$
				if (zeichnung != null) {
					mainApp.getDataModel().setSaved(false);
					zeichnung.setDraftFile(draft.getPath());
					// The template is placed at the view's zoom point, with zoom 100 for .dxf and
					// .svg and 24 for other files, unrotated and unmirrored. Adjust mode with the
					// move cursor is entered and the template is shown.
					zeichnung.setDraftX(ansicht.getPunktZoom().x);
					zeichnung.setDraftY(ansicht.getPunktZoom().y);
					if (draft.getPath().toLowerCase().endsWith(".dxf") || draft.getPath().toLowerCase().endsWith(".svg")) { //$NON-NLS-1$ //$NON-NLS-2$
						zeichnung.setDraftZoom(100.0);
					} else {
						zeichnung.setDraftZoom(24.0);
					}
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
		// Flips the toggle in code and runs the same handler a click would, so callers without a
		// click share the button's logic; the next three methods do the same.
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
		// Creates a first drawing when needed, as in the wizard, then stores the grid flag and
		// redraws.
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
		// Adjust mode also forces the template visible; switching it off returns to view mode.
		if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
			mainApp.getDataModel().setSaved(false);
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
		// Mirroring always switches to adjust mode and shows the template.
		if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
			mainApp.getDataModel().setSaved(false);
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
		// Hiding the template while it is being adjusted ends adjust mode.
		if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
			mainApp.getDataModel().setSaved(false);
			zeichnung.setDraftDisplay(toggleVorlageAnzeigen.selectedProperty().get());
			setToggleVorlagenAnzeigen(zeichnung.isDraftDisplay());
			if (!toggleVorlageAnzeigen.selectedProperty().get() && plan2DController.getModus() == DrawModus.VORLAGE) {
				setToggleDraw(null);
				plan2DController.switchModus(DrawModus.VIEW);
				plan2DController.setCursor(Cursor.DEFAULT);
			}
			cavelistController.drawCaves();
		}
	}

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
		// Drops the drawing here and in the view; ansicht must be non-null.
		zeichnung = null;
		ansicht.setZeichnung(null);
	}

	/**
	 * Zeichnung / Layout laden.
	 *
	 * @param zeichnung zeichnung
	 */
	public void loadZeichnung(Zeichnung zeichnung) {
		// Shows a drawing's scale, rule, selection, grid, survey-line and template flags in the
		// ribbon, under the ansichtLaden guard. A missing rule or selection is set on the drawing
		// itself to KEINE or the empty string. With null the ribbon falls back to the view's scale
		// and the ribbon's rule and selection, and the drawing toggles are cleared.
		this.zeichnung = zeichnung;
		ansicht.setZeichnung(zeichnung);
		ansichtLaden = true;
		if (zeichnung != null) {
			comboboxDrawMaßstab.setValue(zeichnung.getMaßstab());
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
		// Copies every ribbon option from the model into the toggles, combo and field under the
		// ansichtLaden guard; nothing is written back. openFile calls it after a file has been
		// read.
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

		// Resets rule to KEINE, selection to empty and filter off, then shows them in both the
		// ribbon group and the drawing group; the expand flag is shown as stored.
		mainApp.getDataModel().getRibbon().setRegel(Regel.KEINE);
		mainApp.getDataModel().getRibbon().setAuswahl(""); //$NON-NLS-1$
		mainApp.getDataModel().getRibbon().setFilter(false);

		comboboxRibbonRegel.setValue(mainApp.getDataModel().getRibbon().getRegel());
		fieldRibbonAuswahl.setText(mainApp.getDataModel().getRibbon().getAuswahl());
		setToggleAuswahlExpand(mainApp.getDataModel().getRibbon().isExpand());
		setToggleAuswahlFilter(mainApp.getDataModel().getRibbon().isFilter());


		comboboxRegel.setValue(mainApp.getDataModel().getRibbon().getRegel());
		fieldAuswahl.setText(mainApp.getDataModel().getRibbon().getAuswahl());
	}

	/**
	 * Ansicht setzen.
	 *
	 * @param ansicht ansicht
	 */
	public void setAnsicht(Ansicht ansicht) {
		// Only stores the view; unlike loadAnsicht it does not update page size or fields.
		this.ansicht = ansicht;
	}

	/**
	 * Ansicht (Statistik) laden.
	 *
	 * @param ansicht ansicht
	 */
	public void loadAnsicht(Ansicht ansicht) {
		// Makes the given view current, updates its page size from the printer and fills the
		// statistics fields under the ansichtLaden guard.
		ansichtLaden = true;
		this.ansicht = ansicht;
		setPageSize();
		DecimalFormat df = new DecimalFormat("0"); //$NON-NLS-1$
		// Counts are shown without decimals and lengths with two; DecimalFormat uses the default
		// locale's separators.
		fieldMesslinien.setText(df.format(ansicht.getMesslinien()));
		fieldHilfslinien.setText(df.format(ansicht.getHilfslinien()));
		df = new DecimalFormat("0.00"); //$NON-NLS-1$
		fieldGesamtlänge.setText(df.format(ansicht.getGesamtlänge()));
		// Gesamttiefe is minz minus maxz: a highest point of 12.5 and a lowest of -80.25 give
		// -92.75.
		fieldGesamttiefe.setText(df.format(ansicht.getMinz() - ansicht.getMaxz()));
		fieldAusdehnung.setText(df.format(ansicht.getHülle().getExtension()));
		fieldHöhe.setText(df.format(ansicht.getMaxz()));
		fieldTiefe.setText(df.format(ansicht.getMinz()));
		setToggleOrientation(ansicht.getOrientation());
		setTogglePaper(ansicht.getPaperSize());
		ansichtLaden = false;
	}

		
		
	@FXML
	private void initialize() {
		

		// FXML calls this after injection, before setMainApp. It sets the default toggles,
		// registers the listeners and finally loads an empty view.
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

		
		// Runs on every tab change. Leaving Elemente clears the status line, any tab but Elemente
		// puts the plan into view mode, and the sheet layout flag is cleared before branching,
		// only Plan setting it again. Grafik and Zeichnung switch the drawing layout flag off or
		// on before showing their view.
		tabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
	                @Override
	                public void changed(ObservableValue<? extends Tab> ov, Tab oldValue, Tab newValue) {
	                	if (oldValue==tabElemente && newValue!=tabElemente) bratatorController.setStatus("");
	                	if (newValue!=tabElemente) {
		                	plan2DController.switchModus(DrawModus.VIEW);
		                	plan2DController.setCursor(Cursor.DEFAULT);
	                	}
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
							// Elemente: refresh both combos, load the view once if a first drawing
							// will be needed, then create that drawing and run viewElemente a
							// second time so the new drawing gets draw mode.
							handleSymbole_Showing();
				        	handleColorTemplates_Showing();
				        	if (cavelistController.getSelectedCaves().size()>=1 && zeichnung==null) {
		                		if (mainApp.getDataModel().getAnsicht()!=null) loadView(mainApp.getDataModel().getAnsicht().getDisplayType());
		                		else loadView(DisplayTypes.GRUNDRISS);
		                	}
							mainApp.getDataModel().getRibbon().setLayoutZeichnung(true);
							viewElemente();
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
		comboboxFill.setVisibleRowCount(16);		
		
		// Ribbon rule combo: a user change stores the rule and, when a selection text exists,
		// refilters, recalculates, redraws and runs the overview.
		comboboxRibbonRegel.getItems().addAll(FXCollections.observableArrayList(Regel.values()));
		comboboxRibbonRegel.setValue(Regel.KEINE);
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

		// Rule combo of the drawing group. With a drawing the rule goes into it, and when the
		// drawing's selection is not empty survey lines are switched on and redrawn. Without a
		// drawing the value is copied to the ribbon rule combo, whose own listener then stores it.
		comboboxRegel.getItems().addAll(FXCollections.observableArrayList(Regel.values()));
		comboboxRegel.setValue(Regel.KEINE);
		comboboxRegel.valueProperty().addListener(new ChangeListener<Regel>() {
            @Override  
            public void changed(ObservableValue<? extends Regel> observable, Regel oldValue, Regel newValue) {
                if (!ansichtLaden) {
                	if (zeichnung!=null) {
    	                mainApp.getDataModel().setSaved(false);	            	
    	            	zeichnung.setRegel(comboboxRegel.getValue());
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
		
		// The scale combo starts at M500. A user change updates drawing and view, recomputes the
		// page size, resets the sheets and redraws.
		comboboxDrawMaßstab.getItems().addAll(FXCollections.observableArrayList(Maudfstab.values()));
    	comboboxDrawMaßstab.setVisibleRowCount(comboboxDrawMaßstab.getItems().size());
    	comboboxDrawMaßstab.setValue(Maudfstab.M500);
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
    	
		// Closing the symbol dropdown and changing its value both apply the symbol through
		// handleDrawType(null) and return focus to the plan; the hiding handler also covers
		// picking the same symbol again, which fires no value change.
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

    	
    	// When the rename field loses focus the combo returns, the selected template takes the
    	// typed name, and the list is reloaded with the same template selected again.
    	fieldColorTemplate.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override  
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && !ansichtLaden) {
						fieldColorTemplate.setVisible(false);
						comboboxColorTemplate.setVisible(true);
						comboboxColorTemplate.setMouseTransparent(false);
						hboxColorTemplate.setMouseTransparent(false);
						if (comboboxColorTemplate.getValue()!=null) {
							ColorTemplate ct = comboboxColorTemplate.getValue();
							comboboxColorTemplate.getValue().setName(fieldColorTemplate.getText());
							loadColorTemplates();
							comboboxColorTemplate.getSelectionModel().select(ct);							
						}
						comboboxColorTemplate.requestFocus();
                }
            }
    	});
    	
    	// Enter and Escape both hand focus back to the combo, which ends editing through the focus
    	// listener above; Escape first restores the old name so the rename changes nothing.
    	fieldColorTemplate.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent evt) {
                if (evt.getCode() == KeyCode.ENTER) {
                	comboboxColorTemplate.setVisible(true);
                	comboboxColorTemplate.requestFocus();
                }
                else if (evt.getCode() == KeyCode.ESCAPE) {
                	if (comboboxColorTemplate.getValue()!=null) fieldColorTemplate.setText(comboboxColorTemplate.getValue().getName());
                	comboboxColorTemplate.setVisible(true);
                	comboboxColorTemplate.requestFocus();
                }
            }
        });


    	// Context menu of the template combo. New creates a template from the current picker
    	// colors, inserted before the selected template, or appended when the selected one is last
    	// or none is selected, and then opens the rename field.
    	final MenuItem itemNew = new MenuItem(Messages.getString("RibbonController.Neu")); //$NON-NLS-1$
    	itemNew.setGraphic(new ImageView(new Image("/de/bratator/images/color_new.png", 16, 16, true, true))); //$NON-NLS-1$
    	itemNew.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
        	public void handle(ActionEvent e) {
                mainApp.getDataModel().setSaved(false);
        		ColorTemplate newColorTemplate = null;
        		if (comboboxColorTemplate.getItems().size()>=1 && comboboxColorTemplate.getValue()!=null) {
        			ObservableList<ColorTemplate> colorsToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getColorTemplates());
        			ColorTemplate selectedColor = comboboxColorTemplate.getValue();
        			// Worked case: templates numbered 0, 1, 2 with 1 selected are rebuilt as old 0
        			// → 0, new → 1, old 1 → 2, old 2 → 3. The check against the last entry of the
        			// unsorted list is by identity.
        			if (selectedColor!=mainApp.getDataModel().getColorTemplates().get(mainApp.getDataModel().getColorTemplates().size()-1)) {
        				// insert the new template before the selected one and renumber all templates
                		mainApp.getDataModel().getColorTemplates().removeAll(colorsToUpdate);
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
            			// Appending uses the current number of combo items as the new number, for
            			// example 3 after three templates.
            			newColorTemplate = new ColorTemplate(comboboxColorTemplate.getItems().size(), "", colorPicker.getValue(), colorPickerFill.getValue()); //$NON-NLS-1$
                		mainApp.getDataModel().getColorTemplates().add(newColorTemplate);
        			}
    	        }
    	        else {
			        newColorTemplate = new ColorTemplate(comboboxColorTemplate.getItems().size(), "", colorPicker.getValue(), colorPickerFill.getValue()); //$NON-NLS-1$
			        mainApp.getDataModel().getColorTemplates().add(newColorTemplate);
    	        }
    			loadColorTemplates();
	 			comboboxColorTemplate.getSelectionModel().select(newColorTemplate);	
				// While the rename field is shown in its place, the combo and its box are hidden
				// from the mouse.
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
    	
    	// Edit opens the rename field for the selected template.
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

    	// Save stores the current picker colors into the selected template.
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
               
        // Up swaps the selected template's number with its neighbour one place earlier in sorted
        // order and reloads; numbers 4 and 3 become 3 and 4. At index 0 nothing happens.
        final MenuItem itemUp = new MenuItem(Messages.getString("RibbonController.Hoch")); //$NON-NLS-1$
        itemUp.setGraphic(new ImageView(new Image("/de/bratator/images/color_up.png", 16, 16, true, true))); //$NON-NLS-1$
        itemUp.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
        	public void handle(ActionEvent e) {
                if (comboboxColorTemplate.getValue()!=null) {
                	mainApp.getDataModel().setSaved(false);
    		        int index = mainApp.getDataModel().getSortedColorTemplates().indexOf(comboboxColorTemplate.getValue());
    		        if (mainApp.getDataModel().getColorTemplates().size()>=2 && index>=1) {
	    		        ColorTemplate ct1 = mainApp.getDataModel().getSortedColorTemplates().get(index);
	    		        ColorTemplate ct2 = mainApp.getDataModel().getSortedColorTemplates().get(index-1);
	    		        long id = ct1.getColorTemplate();
	    		        ct1.setColorTemplate(ct2.getColorTemplate());
	    		        ct2.setColorTemplate(id);
	    		        loadColorTemplates();
	    		        comboboxColorTemplate.getSelectionModel().select(ct1);
    		        }
    	        }
	        }
        });
        
        // Down swaps with the next neighbour; the last template cannot move.
        final MenuItem itemDown = new MenuItem(Messages.getString("RibbonController.Runter")); //$NON-NLS-1$
        itemDown.setGraphic(new ImageView(new Image("/de/bratator/images/color_down.png", 16, 16, true, true))); //$NON-NLS-1$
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
        
        // Delete rebuilds the list without the selected template, renumbering from 0, and selects
        // the entry at the old position, or the last one when the last was deleted: deleting index
        // 2 of three leaves two entries and selects index 1.
        final MenuItem itemDelete = new MenuItem(Messages.getString("RibbonController.Löschen")); //$NON-NLS-1$
        itemDelete.setGraphic(new ImageView(new Image("/de/bratator/images/color_delete.png", 16, 16, true, true))); //$NON-NLS-1$
        itemDelete.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
        	public void handle(ActionEvent e) {
                if (comboboxColorTemplate.getValue()!=null) {
                	mainApp.getDataModel().setSaved(false);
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
	                    nextFocus = Math.min(nextFocus, mainApp.getDataModel().getColorTemplates().size()-1);
	       		        comboboxColorTemplate.getSelectionModel().select(nextFocus);
	                }
    	        }
	        }
        });
        
        comboboxColorTemplate.setContextMenu(new ContextMenu(itemNew, itemEdit, itemSave, itemUp, itemDown, itemDelete));

		// Right-button releases are consumed before the combo handles them, so the combo itself
		// does not react to the right button.
		comboboxColorTemplate.addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
		    @Override
		    public void handle(MouseEvent event) {
		        if (event.getButton() == MouseButton.SECONDARY) {
		            event.consume();  
		        }
		    }
		});

		// Closing the dropdown with a template chosen copies its colors into both pickers and onto
		// the plan; this also covers choosing the same template again.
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
		
    	// A value change applies the same colors; both handlers skip while ansichtLaden is set.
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

		// The rock scale starts at S100. A user change passes the item text, without " cm",
		// divided by 100 to the plan: a text of 50 cm would give 0.5.
		comboboxRockScale.getItems().addAll(FXCollections.observableArrayList(RockScale.values()));
		comboboxRockScale.setVisibleRowCount(comboboxRockScale.getItems().size());
		comboboxRockScale.setValue(RockScale.S100);
		comboboxRockScale.valueProperty().addListener(new ChangeListener<RockScale>() {
            @Override  
            public void changed(ObservableValue<? extends RockScale> observable, RockScale oldValue, RockScale newValue) {
                if (ansicht!=null && !ansichtLaden) { 
                	plan2DController.setRockScale(Double.parseDouble(comboboxRockScale.getValue().toString().replace(" cm", ""))/100);          		
                	plan2DController.requestFocus();
                }
            }  
		});

		// Frame width and text size are read when their dropdowns close, not on each value change.
		comboboxFrameWidth.getItems().addAll(FXCollections.observableArrayList(FrameWidth.values()));
		comboboxFrameWidth.setVisibleRowCount(comboboxFrameWidth.getItems().size());
		comboboxFrameWidth.setValue(FrameWidth.S3);
		comboboxFrameWidth.showingProperty().addListener((obs, wasShowing, isShowing) -> onFrameWidthShowingChanged(obs, wasShowing, isShowing));

		comboboxTextScale.getItems().addAll(FXCollections.observableArrayList(TextScale.values()));
		comboboxTextScale.setVisibleRowCount(comboboxTextScale.getItems().size());
		comboboxTextScale.setValue(TextScale.S12);
		comboboxTextScale.showingProperty().addListener((obs, wasShowing, isShowing) -> onTextScaleShowingChanged(obs, wasShowing, isShowing));


		// The ribbon selection text is committed when the field loses focus. It is trimmed and
		// written back to the field, and only a real change refilters, recalculates, redraws and
		// runs the overview.
		fieldRibbonAuswahl.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override  
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && !ansichtLaden) {
	            	String oldAuswahl = mainApp.getDataModel().getRibbon().getAuswahl();
	            	mainApp.getDataModel().getRibbon().setAuswahl(fieldRibbonAuswahl.getText().trim());
	            	fieldRibbonAuswahl.setText(mainApp.getDataModel().getRibbon().getAuswahl());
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
		
		// Selection field of the drawing group. With a drawing the trimmed text goes into it, and
		// a change switches survey lines on and redraws. Without one it acts on the ribbon
		// selection as above and copies the text into the ribbon field.
		fieldAuswahl.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override  
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && !ansichtLaden) {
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

		// Enter on a focused Find, Replace or Fill button fires it.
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
	    
		// An empty view makes ansicht non-null before any listener above can run.
		loadAnsicht(new Ansicht());
	}

	/**
	 * Scales the tab pane horizontally to fit a narrow window. At or above limitMax it is shown at
	 * full size, between the limits it shrinks to tabSize / limitMax, and below limitMin it stays
	 * at limitMin / limitMax.
	 */
	public void setTabSize(double tabSize) {
		// Prüfen, ob Tabgröße kleiner als limitMax bzw limitMin Pixel
		// und dann anpassen
		double limitMin = 1024;
		double limitMax = 1470;

		if (this.mainApp.getDataModel().getSetup().getLanguage() == Sprache.EN)
			// englische Tab ist in der Breite deutlich schmaler als eine deutsche
			limitMax = 1437;
		else if (this.mainApp.getDataModel().getSetup().getLanguage() == Sprache.FR)
			// französische Tab ist in der Breite etwas schmaler als eine deutsche
			limitMax = 1463;

		// The shift equals -(limitMax - tabSize) / 2, half the width lost. Worked case with the
		// German limit: tabSize 1200 gives scale 1200 / 1470 ≈ 0.816 and translateX -135; tabSize
		// 900 gives 1024 / 1470 ≈ 0.697 and -223.
		if (tabSize < limitMin) {
			tabPane.setTranslateX(-0.5 * limitMax * (1 - limitMin / limitMax));
			tabPane.setScaleX(limitMin / limitMax);
		} else if (tabSize < limitMax) {
			tabPane.setTranslateX(-0.5 * limitMax * (1 - tabSize / limitMax));
			tabPane.setScaleX(tabSize / limitMax);
		} else {
			tabPane.setScaleX(1.0);
			tabPane.setTranslateX(0.0);
		}
	}

	public void setVersion() {
		version.setText(
				"BrataTor " + this.mainApp.getDataModel().getVersion() + " / " + (this.mainApp.getDataModel().getSetup()
						.isDemo() ? Messages.getString("RibbonController.Demoversion") : Messages.getString("RibbonController.Vollversion")));
		copyright.setText("© " + this.mainApp.getDataModel().getJahr() + " Erika Muster, www.hoehlenplan.example");
		java.setText("Java " + System.getProperty("java.version") + " "
				+ System.getProperty("sun.arch.data.model") + Messages.getString("BrataTor.Bit"));
		// Ausgabe des Links für die Vollversion nur wenn Demoversion
		if (this.mainApp.getDataModel().getSetup().isDemo()) {
			vboxVollversion.setVisible(true);
			vboxSpende.setVisible(false);
		} else {
			vboxVollversion.setVisible(false);
			vboxSpende.setVisible(true);
		}
	}

	/**
	 * setVersion reads the data model, so it runs as soon as mainApp is set.
	 */
	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;

		setVersion();
	}

	/**
	 * Setters used when the window is assembled; each only stores the reference.
	 */
	public void setCaveSheetController(CaveSheetController cavesheetController) {
		this.cavesheetController = cavesheetController;
	}

	public void setCaveListController(CaveListController cavelistController) {
		this.cavelistController = cavelistController;
	}

	public void setCaveDataTableController(CaveDataTableController cavedatatableController) {
		this.cavedatatableController = cavedatatableController;
	}

	public void setCaveDataController(CaveDataController cavedataController) {
		this.cavedataController = cavedataController;
	}

	public void setElementController(ElementController elementController) {
		this.elementController = elementController;
	}

	public void setDarwingController(DrawingController drawingController) {
		this.drawingController = drawingController;
	}

	public void setPlan2DController(Plan2DController plan2DController) {
		this.plan2DController = plan2DController;
	}

	public void setPlan3DController(Plan3DController plan3DController) {
		this.plan3DController = plan3DController;
	}

	public void setPlanOpenTopoController(PlanOpenTopoController planopenTopoController) {
		this.planopenTopoController = planopenTopoController;
	}

	public void setPlanMapController(PlanMapController planmapController) {
		this.planmapController = planmapController;
	}

	public void setSetupController(SetupController setupController) {
		this.setupController = setupController;
	}

	public void setStatistikController(StatistikController statistikController) {
		this.statistikController = statistikController;
	}

	public void setBrataTorController(BrataTorController bratatorController) {
		this.bratatorController = bratatorController;
	}

	/**
	 * Liefert den Dateinamen für den Export
	 */
	public String getDateiName() {
		// Export base name: the project file name with every .xml removed (plan.xml gives plan),
		// or Export when there is no project file.
		String dateiname = "";

		if (dateiname.isEmpty() && mainApp.getFile() != null)
			// XML-Datentname
			dateiname = mainApp.getFile().getName().replace(".xml", "");


		if (dateiname.isEmpty())
			dateiname = "Export";

		return dateiname;

	}

	/**
	 * With exactly one selected cave whose title is not empty, the name is that title with colons
	 * removed and slashes turned into underscores, so A:B/C gives AB_C. Otherwise the project name
	 * without .xml is used, and Export as a last resort.
	 */
	public String getDateiHöhle() {
		String dateiname = "";

		// Nur ein Eintrag, dann Höhlenname zufügen
		if (cavelistController.getSelectedCaves().size() > 0 && cavelistController.getSelectedCaves().get(0) != null
				&& cavelistController.getSelectedCaves().size() == 1
				&& !((Huf6hle) cavelistController.getSelectedCaves().get(0)).getTitel().isEmpty())
			dateiname = ((Huf6hle) cavelistController.getSelectedCaves().get(0)).getTitel().replace(":", "")
					.replace("/", "_");

		// Bei mehreren Einträgen nichts zufügen
		if (dateiname.isEmpty() && mainApp.getFile() != null)
			// XML-Datentname
			dateiname = mainApp.getFile().getName().replace(".xml", "");

		if (dateiname.isEmpty())
			dateiname = "Export";

		return dateiname;

	}

	/**
	 * Same rule as getDateiName.
	 */
	public String getDateiVermesser() {
		String dateiname = "";

		if (dateiname.isEmpty() && mainApp.getFile() != null)
			// XML-Datentname
			dateiname = mainApp.getFile().getName().replace(".xml", "");

		if (dateiname.isEmpty())
			dateiname = "Export";

		return dateiname;

	}

	/**
	 * Builds from the first selected cave's title for any number of selected caves, cleaned as in
	 * getDateiHöhle, then appends a space and the first selected drawing's name when it has one.
	 * The fallbacks are the project name and then Export. Worked case: title A:B and drawing Plan
	 * 1 give AB Plan 1.
	 */
	public String getDateiZeichung() {
		String dateiname = "";

		if (cavelistController.getSelectedCaves().size() > 0 && cavelistController.getSelectedCaves().get(0) != null
				&& !((Huf6hle) cavelistController.getSelectedCaves().get(0)).getTitel().isEmpty())
			dateiname = ((Huf6hle) cavelistController.getSelectedCaves().get(0)).getTitel().replace(":", "")
					.replace("/", "_");

		if (drawingController.getFirstSelectedDrawing() != null
				&& !drawingController.getFirstSelectedDrawing().getBezeichnung().isEmpty())
			// Plan
			dateiname += " " + drawingController.getFirstSelectedDrawing().getBezeichnung();

		if (dateiname.isEmpty() && mainApp.getFile() != null)
			// XML-Datentname
			dateiname = mainApp.getFile().getName().replace(".xml", "");

		if (dateiname.isEmpty())
			dateiname = "Export";

		return dateiname;
	}

	/**
	 * Vergleichen von Versionsnummern als String
	 */
	public Integer versionCompare(String version1, String version2) {
		// Compares dotted version strings part by part and returns -1, 0 or 1. Leading parts that
		// are equal as text are skipped, and the first differing part is compared as an integer,
		// so 1.2.10 is newer than 1.2.9.
		String[] vals1 = version1.split("\\.");
		String[] vals2 = version2.split("\\.");
		int i = 0;

		// Alle Ziffern durchgehen bis eine nicht mehr gleich ist
		while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i]))
			i++;

		// When one string runs out first, the longer one counts as newer: 1.2 against 1.2.0 gives
		// -1. A non-numeric differing part throws NumberFormatException.
		if (i < vals1.length && i < vals2.length) {
			// Bei allen i bis < der Anzahl der Ziffern
			int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
			return Integer.signum(diff);
		}

		// Länge verschieden?
		return Integer.signum(vals1.length - vals2.length);
	}

	/**
	 * When the dropdown closes, the text without " pt" and with the comma turned into a point is
	 * passed to the plan: a text of 0,5 pt would give 0.5. The guards skip this while the ribbon
	 * loads or before a view exists.
	 */
	private void onFrameWidthShowingChanged(ObservableValue<? extends Boolean> observable, Boolean wasShowing,
			Boolean isShowing) {

		if (!isShowing && this.ansicht != null && !this.ansichtLaden) {
			// neuen Wert an Zeichnung übergeben
			plan2DController.setFrameWidth(Double.parseDouble(comboboxFrameWidth.getValue().toString().replace(" pt", "")
					.replace(",", ".")));

			plan2DController.requestFocus();
		}
	}

	/**
	 * Same parsing for the text size, which goes to the plan's text scale.
	 */
	private void onTextScaleShowingChanged(ObservableValue<? extends Boolean> observable, Boolean wasShowing,
			Boolean isShowing) {

		if (!isShowing && this.ansicht != null && !this.ansichtLaden) {
			// neuen Wert an Zeichnung übergeben
			plan2DController.setTextScale(Double.parseDouble(comboboxTextScale.getValue().toString().replace(" pt", "")
					.replace(",", ".")));

			plan2DController.requestFocus();
		}
	}
}
