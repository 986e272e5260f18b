/*
 * Shows both caves in the ground plan, presses layout toggle buttons of the ribbon, and checks the
 * resulting ribbon settings, the line colours and texts, the frame and grid elements of the view,
 * and pixel counts in a snapshot of the plan canvas. grundriss sets up the view, klick fires a
 * toggle found by its field name, and bildpunkte counts the canvas pixels that pass a colour test
 * such as schwarz, rot or blau.
 */
package de.bratator;

import static de.bratator.Programm.feld;
import static de.bratator.Programm.fx;
import static de.bratator.Programm.tue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;

import de.bratator.enums.LayoutFrame;
import de.bratator.enums.LayoutLineColors;
import de.bratator.enums.LayoutLinien;
import de.bratator.enums.LayoutMarkierung;
import de.bratator.enums.Maudfstab;
import de.bratator.model.Ansicht;
import de.bratator.model.Linie;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

/**
 * Die Knöpfe des Layouts im Ribbon ändern, was der Grundriss zeichnet.
 */
class LayoutJobsTest {

	/**
	 * Öffnet das Projekt mit zwei Höhlen und zeigt beide im Grundriss.
	 */
	private static Programm grundriss() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		ListView<?> höhlen = feld(p.getController().getCavelistController(), "caveList"); //$NON-NLS-1$
		tue(() -> {
			p.getController().getRibbonController().handleView_Plan_Grundriss();
			// selectAll selects both caves, so the plan draws the lines of cave 0 and cave 1.
			höhlen.getSelectionModel().selectAll();
		});
		return p;
	}

	/**
	 * Klickt einen Knopf des Ribbons.
	 */
	private static void klick(Programm p, String knopf) throws Exception {
		ToggleButton button = feld(p.getController().getRibbonController(), knopf);
		tue(button::fire);
	}

	/**
	 * @return die Zahl der Bildpunkte des gezeichneten Grundrisses, auf die der Test passt
	 */
	private static int bildpunkte(Programm p, Predicate<Color> test) throws Exception {
		// The pause before the snapshot gives the plan time to show the last click's change.
		Thread.sleep(300);
		Object plan2D = feld(p.getController().getRibbonController(), "plan2DController"); //$NON-NLS-1$
		return fx(() -> {
			Canvas canvas = feld(plan2D, "canvas"); //$NON-NLS-1$
			// The snapshot runs inside fx because JavaFX allows snapshots only on its application
			// thread.
			WritableImage bild = canvas.snapshot(null, null);
			PixelReader pixel = bild.getPixelReader();
			int n = 0;
			// Every pixel is visited, so the result is the number of matching pixels in the whole
			// canvas.
			for (int x = 0; x < bild.getWidth(); x++)
				for (int y = 0; y < bild.getHeight(); y++)
					if (test.test(pixel.getColor(x, y)))
						n++;
			return n;
		});
	}

	@Test
	void linienNachHöhleGefärbt() throws Exception {
		Programm p = grundriss();
		// At the start no pixel has a brightness below 0.2.
		assertEquals(0, bildpunkte(p, LayoutJobsTest::schwarz));

		klick(p, "toggleColorHöhle"); //$NON-NLS-1$

		// Farbe 0 und 1 der Palette für die Höhlen 0 und 1
		assertEquals(LayoutLineColors.HÖHLE, p.getDataModel().getRibbon().getLayoutLineColors());
		for (Linie linie : p.getDataModel().getFilteredDrawData())
			assertEquals(linie.getCave_id() == 0 ? Color.BLACK : Color.RED, linie.getColor(), linie.getHöhle());
		assertTrue(bildpunkte(p, LayoutJobsTest::schwarz) > 0);

		// nach der Farbe der Linie: 1 bis 16 sind die Farben der Palette, 16 die letzte
		Linie linie = p.getDataModel().getFilteredDrawData().get(1);
		// setFarbe(16) is expected to map to getFarbe_1(15), so colour numbers are one above the
		// palette index.
		tue(() -> linie.setFarbe(16));
		klick(p, "toggleColorLinien"); //$NON-NLS-1$
		assertEquals(p.getDataModel().getFarben().getFarbe_1(15), linie.getColor());
	}

	@Test
	void beschriftungHilfslinienUndMarkierung() throws Exception {
		Programm p = grundriss();
		assertEquals(0, bildpunkte(p, LayoutJobsTest::blau));
		// The count of red pixels before the clicks is the baseline that circles must raise.
		int rot = bildpunkte(p, LayoutJobsTest::rot);

		klick(p, "toggleTextLinie"); //$NON-NLS-1$
		klick(p, "toggleLineHilfslinien"); //$NON-NLS-1$
		klick(p, "toggleMarkerKreis"); //$NON-NLS-1$

		Linie linie = p.getDataModel().getFilteredDrawData().get(1);
		assertEquals("1.1", linie.getText()); //$NON-NLS-1$
		assertEquals(LayoutLinien.HILFSLINIEN, p.getDataModel().getRibbon().getLayoutLinien());
		assertTrue(bildpunkte(p, LayoutJobsTest::blau) > 0, "Hilfslinien"); //$NON-NLS-1$
		assertEquals(LayoutMarkierung.KREISE, p.getDataModel().getRibbon().getLayoutMarkierung());
		assertTrue(bildpunkte(p, LayoutJobsTest::rot) > rot, "Kreise"); //$NON-NLS-1$
	}

	@Test
	void hintergrundRahmenNordpfeilUndTitel() throws Exception {
		Programm p = grundriss();
		Ansicht ansicht = p.getDataModel().getAnsicht();
		// The frame starts with 12 elements and must drop to 4 after the clicks.
		assertEquals(12, ansicht.getCaveFrame().size());

		klick(p, "toggleBackgroundSchwarz"); //$NON-NLS-1$
		klick(p, "toggleFrameGrid"); //$NON-NLS-1$
		klick(p, "toggleNordpfeil"); //$NON-NLS-1$
		klick(p, "toggleTitel"); //$NON-NLS-1$
		klick(p, "toggleTitelFile"); //$NON-NLS-1$

		// c -> true counts every canvas pixel, so the check means more than half the plan is dark.
		assertTrue(bildpunkte(p, LayoutJobsTest::schwarz) > bildpunkte(p, c -> true) / 2);
		assertEquals(LayoutFrame.RAHMEN, p.getDataModel().getRibbon().getLayoutFrame());
		// nur noch der Rahmen, ohne Pfeil und Raster
		assertEquals(4, ansicht.getCaveFrame().size());
		assertEquals(1, ansicht.getCaveGrid().size());
		// With toggleTitelFile set, the title is expected to carry the cave and the project file
		// name.
		assertEquals("Testhöhle: Hauptgang, zweiHoehlen", ansicht.getCaveGrid().get(0).getText()); //$NON-NLS-1$
	}

	@Test
	void maßstab() throws Exception {
		Programm p = grundriss();
		Ansicht ansicht = p.getDataModel().getAnsicht();
		double blatt = ansicht.getTeilblattX();
		ComboBox<Maudfstab> maßstab = feld(p.getController().getRibbonController(), "comboboxDrawMaßstab"); //$NON-NLS-1$

		tue(() -> maßstab.setValue(Maudfstab.M1000));

		assertEquals(Maudfstab.M1000, ansicht.getMaßstab());
		// Setting the scale to M1000 is expected to double the sheet width that was read before.
		assertEquals(2 * blatt, ansicht.getTeilblattX(), 1e-6);
	}

	private static boolean schwarz(Color c) {
		// A brightness below 0.2 counts as black, which also catches dark anti-aliased edges.
		return c.getBrightness() < 0.2;
	}

	private static boolean rot(Color c) {
		return c.getRed() > 0.8 && c.getGreen() < 0.3 && c.getBlue() < 0.3;
	}

	// die Farbe der Hilfslinien
	private static boolean blau(Color c) {
		// Blue must exceed red by 0.2 and also exceed green, which excludes grey, where all
		// channels are equal.
		return c.getBlue() > c.getRed() + 0.2 && c.getBlue() > c.getGreen();
	}
}
