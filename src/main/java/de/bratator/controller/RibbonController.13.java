package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.FrameWidth;
import de.bratator.draw.TextScale;
import de.bratator.enums.Sprache;
import de.bratator.model.Ansicht;
import de.bratator.model.Huf6hle;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;

/**
 * Ribbon controller. The other controllers arrive through setters, and setMainApp must run before
 * any other method, since nearly all of them read mainApp.
 */
public class RibbonController {

	// Referenz zum MainController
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

	private Ansicht ansicht = null;
	private boolean ansichtLaden = false;

	@FXML
	private TabPane tabPane;
	// ------------------- Einstellungen Plan2D ---------------------
	@FXML
	private ComboBox<FrameWidth> comboboxFrameWidth;
	@FXML
	private ComboBox<TextScale> comboboxTextScale;
	// ------------------- About ------------------------------------
	@FXML
	private VBox vboxVollversion;
	@FXML
	private VBox vboxSpende;
	@FXML
	private Label version;
	@FXML
	private Label copyright;
	@FXML
	private Label java;

	public void setTabSize(double tabSize) {
		// Prüfen, ob Tabgröße kleiner als limitMax bzw limitMin Pixel
		// und dann anpassen
		double limitMin = 1024;
		double limitMax = 1470;

		// The reference width depends on the language because the tab labels differ in length. Any
		// other language keeps 1470.
		if (this.mainApp.getDataModel().getSetup().getLanguage() == Sprache.EN)
			// englische Tab ist in der Breite deutlich schmaler als eine deutsche
			limitMax = 1437;
		else if (this.mainApp.getDataModel().getSetup().getLanguage() == Sprache.FR)
			// französische Tab ist in der Breite etwas schmaler als eine deutsche
			limitMax = 1463;

		if (tabSize < limitMin) {
			// Tab width 1200 with limitMax 1470 gives a scale of about 0.816 and a shift of -135,
			// half the lost 270 px. JavaFX scales around the node centre, so this shift keeps the
			// left edge in place. Below limitMin the scale stays at 1024/1470, about 0.697, with a
			// shift of about -223.
			tabPane.setTranslateX(-0.5 * limitMax * (1 - limitMin / limitMax));
			tabPane.setScaleX(limitMin / limitMax);
		} else if (tabSize < limitMax) {
			tabPane.setTranslateX(-0.5 * limitMax * (1 - tabSize / limitMax));
			tabPane.setScaleX(tabSize / limitMax);
		} else {
			// At or above limitMax the ribbon fits, so the scale and shift are reset.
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

	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;

		// setVersion reads mainApp, so it has to follow the assignment.
		setVersion();
	}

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
		String dateiname = "";

		if (dateiname.isEmpty() && mainApp.getFile() != null)
			// XML-Datentname
			dateiname = mainApp.getFile().getName().replace(".xml", "");


		// An empty name falls back to "Export".
		if (dateiname.isEmpty())
			dateiname = "Export";

		return dateiname;

	}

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

	public String getDateiVermesser() {
		String dateiname = "";

		if (dateiname.isEmpty() && mainApp.getFile() != null)
			// XML-Datentname
			dateiname = mainApp.getFile().getName().replace(".xml", "");

		if (dateiname.isEmpty())
			dateiname = "Export";

		return dateiname;

	}

	public String getDateiZeichung() {
		String dateiname = "";

		// The title of the first selected cave is used even when several are selected.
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
		String[] vals1 = version1.split("\\.");
		String[] vals2 = version2.split("\\.");
		int i = 0;

		// Alle Ziffern durchgehen bis eine nicht mehr gleich ist
		while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i]))
			i++;

		// Only the first differing segment is parsed as a number, so "1.10" against "1.9" gives 1.
		// A non-numeric segment there throws a NumberFormatException.
		if (i < vals1.length && i < vals2.length) {
			// Bei allen i bis < der Anzahl der Ziffern
			int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
			return Integer.signum(diff);
		}

		// Länge verschieden?
		return Integer.signum(vals1.length - vals2.length);
	}

	private void onFrameWidthShowingChanged(ObservableValue<? extends Boolean> observable, Boolean wasShowing,
			Boolean isShowing) {

		// This reacts only when the dropdown closes, and only while a view is loaded and not being
		// loaded, so loading does not write values back to the drawing.
		if (!isShowing && this.ansicht != null && !this.ansichtLaden) {
			// neuen Wert an Zeichnung übergeben
			plan2DController.setFrameWidth(Double.parseDouble(comboboxFrameWidth.getValue().toString().replace(" pt", "")
					.replace(",", ".")));

			// Focus goes back to the plan so that key input reaches the drawing again.
			plan2DController.requestFocus();
		}
	}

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
