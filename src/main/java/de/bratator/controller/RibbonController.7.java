package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.LayoutFrame;
import de.bratator.enums.Orientation;
import de.bratator.enums.PaperSize;
import de.bratator.model.Ansicht;
import de.bratator.view.AlertDialog;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Optional;
import java.util.prefs.Preferences;
import javafx.fxml.FXML;
import javafx.print.JobSettings;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.Printer.MarginType;
import javafx.print.PrinterJob;
import javafx.scene.Cursor;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Region;

public class RibbonController
{
	// Referenz zur Hauptanwendung
	private BrataTor mainApp;

	private Plan2DController plan2DController;
	private CaveListController cavelistController;
	private CaveDataController cavedataController;
	private ElementController elementController;
	private DrawingController drawingController;

	private Ansicht ansicht = null;

	private boolean isPrinting = false;

	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	@FXML
	private TabPane tabPane;
	@FXML
	private Tab tabDaten;
	@FXML
	private Tab tabGrafik;
	@FXML
	private Tab tabZeichnung;
	@FXML
	private Tab tabElemente;

	@FXML
	private ToggleButton toggleBackgroundSchwarz;
	@FXML
	private ToggleButton toggleBackgroundWeiss;

	@FXML
	private ToggleButton toggleFrame;
	@FXML
	private ToggleButton toggleFrameGrid;
	@FXML
	private ToggleButton toggleNordpfeil;
	@FXML
	private ToggleButton toggleTitelFile;
	@FXML
	private ToggleButton toggleTitel;
	@FXML
	private ToggleButton toggleTitelSheet;

	@FXML
	private ToggleButton togglePaperA4;
	@FXML
	private ToggleButton togglePaperA3;

	@FXML
	private ToggleButton toggleOrientationPort;
	@FXML
	private ToggleButton toggleOrientationLand;

	@FXML
	private ToggleButton toggleDrawElement;
	@FXML
	private ToggleButton toggleSymbole;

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
			ansicht.setPageWidth(layout.getPrintableWidth() / 72 * 2.54);
			ansicht.setPageHeight(layout.getPrintableHeight() / 72 * 2.54);
			ansicht.setMarginX(2);
			ansicht.setMarginY(2);
		}
		catch (Exception e)
		{
			ansicht.setPageWidth(0);
			ansicht.setPageHeight(0);
			ansicht.setMarginX(0);
			ansicht.setMarginY(0);
		}
	}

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
		versionsUpdate(false);
	}

	// Fragt beim Server die aktuelle Version ab und bietet ggf. den Download an
	public void versionsUpdate(boolean start)
	{
		URL url = null;
		BufferedReader reader = null;

		try
		{
			String code = mainApp.getDataModel().getSetup().getFreischaltcode();
			code = code.substring(0, Math.min(8, code.length()));

			url = new URL(Messages.getString("BrataTor.Version") + "?version=" + mainApp.getDataModel().getVersion() + "&count=" + String.format("%d", prefs.getLong("count", 0)) + "&code=" + URLEncoder.encode(code, "UTF-8"));

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setReadTimeout(2000);
			connection.connect();
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			String line;

			line = reader.readLine();
			line = line.replace("Version=", "");
			String latestVersion = prefs.get("latestVersion", "1.0.0");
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
}
