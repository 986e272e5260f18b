package de.bratator;

import static de.bratator.Programm.feld;
import static de.bratator.Programm.fx;
import static de.bratator.Programm.mitDialog;
import static de.bratator.Programm.tue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import de.bratator.bundles.Messages;
import de.bratator.controller.CaveListController;
import de.bratator.controller.Plan2DController;
import de.bratator.controller.RibbonController;
import de.bratator.enums.Maudfstab;
import de.bratator.enums.Orientation;
import de.bratator.enums.PaperSize;
import de.bratator.model.Ansicht;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.print.PageLayout;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

/**
 * Drucken und Zwischenablage: Seite einrichten, Grafik, Plan auf Teilblättern und Übersicht drucken,
 * Teilblätter wählen und kopieren, Schnappschuss. Gedruckt wird auf den Standarddrucker, die
 * PDF-Warteschlange von cups-pdf, deren Seiten als PDF in ~/PDF landen.
 */
class DruckJobsTest {

	private static final File PDF_ORDNER = new File(System.getProperty("user.home"), "PDF"); //$NON-NLS-1$

	/** Der Standarddrucker; ohne ihn bricht der Test gleich ab statt zu warten */
	private static Printer drucker() {
		Printer drucker = Printer.getDefaultPrinter();
		assertNotNull(drucker, "kein Drucker: die cups-pdf-Warteschlange fehlt (siehe README, .ci/run)"); //$NON-NLS-1$
		return drucker;
	}

	/** Ruft den Handler des Menübands auf, wie sein Knopf (im JavaFX-Thread) */
	static void drücke(RibbonController ribbon, String handler) throws Exception {
		Method methode = RibbonController.class.getDeclaredMethod(handler);
		methode.setAccessible(true);
		methode.invoke(ribbon);
	}

	/** Das Projekt der zwei Höhlen im Grundriss auf dem Tab Plan (Teilblätter) */
	private static Programm planTab() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		RibbonController ribbon = p.getController().getRibbonController();
		tue(() -> {
			ribbon.handleView_Plan_Grundriss();
			((TabPane) feld(ribbon, "tabPane")).getSelectionModel().select(feld(ribbon, "tabPlan")); //$NON-NLS-1$ //$NON-NLS-2$
			// 1:100, damit die Höhlen mehrere Teilblätter brauchen; über 1:200, weil die Auswahl nach dem
			// Öffnen noch den Maßstab des vorigen Projekts zeigen kann
			ComboBox<Maudfstab> maßstab = feld(ribbon, "comboboxDrawMaßstab"); //$NON-NLS-1$
			maßstab.setValue(Maudfstab.M200);
			maßstab.setValue(Maudfstab.M100);
		});
		return p;
	}

	/** Ein Mausklick (drücken und loslassen an derselben Stelle) in die Mitte des Plans */
	private static void klick(Plan2DController plan2D, MouseButton taste) throws Exception {
		Pane pane = feld(plan2D, "plan2D"); //$NON-NLS-1$
		tue(() -> {
			Point2D mitte = pane.localToScene(pane.getWidth() / 2, pane.getHeight() / 2);
			for (var typ : Arrays.asList(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED))
				Event.fireEvent(pane, new MouseEvent(typ, mitte.getX(), mitte.getY(), 0, 0, taste, 1, false, false,
						false, false, false, false, false, false, false, false, null));
		});
	}

	/**
	 * Wartet höchstens 60 s auf die neue PDF-Datei mit dem Namen des Auftrags, die der Druck ab dem
	 * Zeitpunkt seit hinterlässt, und löscht sie.
	 *
	 * @return die Zahl ihrer Seiten
	 */
	private static int seitenImPdf(long seit, String name) throws Exception {
		for (int i = 0; i < 600; i++) {
			File[] pdfs = PDF_ORDNER.listFiles((d, n) -> n.endsWith(".pdf")); //$NON-NLS-1$
			File pdf = pdfs == null ? null
					: Arrays.stream(pdfs).filter(f -> f.lastModified() >= seit && f.getName().contains(name))
							.max(Comparator.comparingLong(File::lastModified)).orElse(null);
			if (pdf != null) {
				String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
				if (text.contains("%%EOF")) { //$NON-NLS-1$
					Files.delete(pdf.toPath());
					return (int) Pattern.compile("/Type\\s*/Page[^s]").matcher(text).results().count(); //$NON-NLS-1$
				}
			}
			Thread.sleep(100);
		}
		fail("kein PDF in " + PDF_ORDNER + " (cups-pdf-Warteschlange, lpr?)"); //$NON-NLS-1$ //$NON-NLS-2$
		return 0;
	}

	/** Das Projekt der zwei Höhlen im Grundriss */
	private static Programm grundriss() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		tue(p.getController().getRibbonController()::handleView_Plan_Grundriss);
		return p;
	}

	@Test
	void druckerUndSeiteEinrichten() throws Exception {
		Programm p = grundriss();
		RibbonController ribbon = p.getController().getRibbonController();
		Printer drucker = drucker();
		Button knopf = feld(ribbon, "buttonPrinter"); //$NON-NLS-1$
		mitDialog(knopf::fire, null);
		assertEquals(drucker.getName(), Preferences.userNodeForPackage(BrataTor.class).get("printer", null)); //$NON-NLS-1$

		Ansicht ansicht = p.getDataModel().getAnsicht();
		double a4 = ansicht.getPageWidth();
		tue(() -> {
			((ToggleButton) feld(ribbon, "togglePaperA3")).fire(); //$NON-NLS-1$
			((ToggleButton) feld(ribbon, "toggleOrientationLand")).fire(); //$NON-NLS-1$
		});
		assertEquals(PaperSize.A3, ansicht.getPaperSize());
		assertEquals(Orientation.LANDSCAPE, ansicht.getOrientation());
		// Druckbereich in cm: A4 hoch rund 20 breit, A3 quer rund 41
		assertEquals(20, a4, 1.5);
		assertEquals(41, ansicht.getPageWidth(), 1.5);
	}

	@Test
	void grafikDrucken() throws Exception {
		Programm p = grundriss();
		drucker();
		long start = System.currentTimeMillis();
		// Druckerdialog bestätigen; der Auftrag heißt nach dem Projekt
		mitDialog(() -> drücke(p.getController().getRibbonController(), "handleButton_File_Print"), null); //$NON-NLS-1$
		assertEquals(1, seitenImPdf(start, "zweiHoehlen")); //$NON-NLS-1$
	}

	@Test
	void planAufTeilblätternDrucken() throws Exception {
		Programm p = planTab();
		RibbonController ribbon = p.getController().getRibbonController();
		assertEquals(Messages.getString("RibbonController.FunktionVollversion"), //$NON-NLS-1$
				mitDialog(() -> drücke(ribbon, "handleButton_File_Print_Plan"), null)); //$NON-NLS-1$

		// hinter der Sperre: beide Teilblätter gewählt, eine Seite je Teilblatt
		tue(() -> drücke(ribbon, "handleButton_File_Print_Select")); //$NON-NLS-1$
		long start = System.currentTimeMillis();
		drucke(p, true);
		assertEquals(2, seitenImPdf(start, "")); //$NON-NLS-1$
	}

	@Test
	void übersichtDrucken() throws Exception {
		Programm p = grundriss();
		RibbonController ribbon = p.getController().getRibbonController();
		assertEquals(Messages.getString("RibbonController.FunktionVollversion"), //$NON-NLS-1$
				mitDialog(() -> drücke(ribbon, "handleButton_File_Print_Übersicht"), null)); //$NON-NLS-1$

		long start = System.currentTimeMillis();
		drucke(p, false);
		assertEquals(1, seitenImPdf(start, "")); //$NON-NLS-1$
	}

	/** Die Arbeit hinter der Sperre der Vollversion: Teilblätter berechnen und drucken */
	private static void drucke(Programm p, boolean teilblätter) throws Exception {
		Printer drucker = drucker();
		CaveListController liste = p.getController().getCavelistController();
		Plan2DController plan2D = feld(p.getController().getRibbonController(), "plan2DController"); //$NON-NLS-1$
		tue(() -> {
			PrinterJob job = PrinterJob.createPrinterJob(drucker);
			PageLayout layout = job.getJobSettings().getPageLayout();
			plan2D.calcTeilblätter();
			assertTrue(teilblätter
					? liste.printTeilblätter(job, layout.getPrintableWidth(), layout.getPrintableHeight())
					: liste.printÜbersicht(job, layout.getPrintableWidth(), layout.getPrintableHeight()));
			job.endJob();
		});
	}

	@Test
	void teilblätterWählen() throws Exception {
		Programm p = planTab();
		RibbonController ribbon = p.getController().getRibbonController();
		Plan2DController plan2D = feld(ribbon, "plan2DController"); //$NON-NLS-1$
		Ansicht ansicht = p.getDataModel().getAnsicht();
		tue(() -> drücke(ribbon, "handleButton_File_Print_Delete")); //$NON-NLS-1$
		assertEquals(0, ansicht.getTeilblattAuswahl().size());

		// rechte Taste: Kontextmenü, "Teilblatt auswählen"
		klick(plan2D, MouseButton.SECONDARY);
		ContextMenu menü = feld(plan2D, "contextMenuPlan"); //$NON-NLS-1$
		assertTrue(fx(menü::isShowing));
		tue(() -> menü.getItems().stream()
				.filter(i -> Messages.getString("Plan2DController.TeilblattAuswählen").equals(i.getText())) //$NON-NLS-1$
				.findFirst().ifPresent(MenuItem::fire));
		assertEquals(1, ansicht.getTeilblattAuswahl().size());
		// linke Taste wiederholt die Wahl und nimmt das Teilblatt wieder heraus
		klick(plan2D, MouseButton.PRIMARY);
		assertEquals(0, ansicht.getTeilblattAuswahl().size());

		// bei 1:100 zwei Teilblätter nebeneinander
		tue(() -> drücke(ribbon, "handleButton_File_Print_Select")); //$NON-NLS-1$
		assertEquals(2, ansicht.getTeilblattAuswahl().size());

		// ohne Drucker ist die Seite 0 groß: es gibt keine Teilblätter mehr zu wählen
		tue(() -> {
			ansicht.setPageWidth(0);
			ansicht.setPageHeight(0);
			plan2D.calcTeilblätter();
			drücke(ribbon, "handleButton_File_Print_Select"); //$NON-NLS-1$
		});
		assertEquals(0, ansicht.getTeilblattAuswahl().size());
	}

	@Test
	void teilblattKopieren() throws Exception {
		Programm p = planTab();
		RibbonController ribbon = p.getController().getRibbonController();
		Plan2DController plan2D = feld(ribbon, "plan2DController"); //$NON-NLS-1$
		tue(() -> Clipboard.getSystemClipboard().clear());
		klick(plan2D, MouseButton.SECONDARY);
		ContextMenu menü = feld(plan2D, "contextMenuPlan"); //$NON-NLS-1$
		tue(() -> menü.getItems().stream()
				.filter(i -> Messages.getString("Plan2DController.TeilblattKopieren").equals(i.getText())) //$NON-NLS-1$
				.findFirst().ifPresent(MenuItem::fire));
		Image bild = fx(() -> Clipboard.getSystemClipboard().getImage());
		assertNotNull(bild);
		// Teilblatt in Punkt (1/72 Zoll) bei 300 dpi
		Ansicht ansicht = p.getDataModel().getAnsicht();
		double breite = ansicht.getTeilblattX() / ansicht.getMaßstabDouble() * 100 / 2.54 * 300;
		assertEquals(breite, bild.getWidth(), 2);
	}

	@Test
	void schnappschuss() throws Exception {
		Programm p = grundriss();
		tue(() -> Clipboard.getSystemClipboard().clear());
		tue(() -> drücke(p.getController().getRibbonController(), "handleButton_File_Snapshot")); //$NON-NLS-1$
		Node plan = fx(p.getController().getCavelistController()::snapshotCaves);
		Image bild = fx(() -> Clipboard.getSystemClipboard().getImage());
		assertNotNull(bild);
		assertEquals(plan.getBoundsInParent().getWidth(), bild.getWidth(), 1);
		assertEquals(plan.getBoundsInParent().getHeight(), bild.getHeight(), 1);
	}
}
