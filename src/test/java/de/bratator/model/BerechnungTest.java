/*
 * Builds a small cave in a fresh DataModel and checks the computed station coordinates, loop
 * statistics, path length, cross-section sizes and reference errors. Tests add lines through the
 * linie helper, run calcCave on the cave and then read the results from the lines or the model.
 * The cave and its fixed point are created again before every test, so other lines can start at
 * station 0 of passage 0.
 */
package de.bratator.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bratator.enums.ErrorTypes;
import de.bratator.enums.RingAusgleich;
import de.bratator.enums.Vertik;
import de.bratator.enums.Winkel;

import java.time.LocalDate;

import javafx.collections.FXCollections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Die Berechnung einer Höhle: Messzug mit Geräten in Grad und Gon und mit Deklination,
 * Ringausgleich mit Statistik, Weg entlang der Messlinien, Querschnitt aus Hilfslinien und
 * Linien ohne Station.
 */
class BerechnungTest {

	/**
	 * Tolerance for coordinates, because sines and cosines of the test angles are not exact in
	 * floating point.
	 */
	private static final double EPS = 1e-6;

	private DataModel model;
	private Huf6hle höhle;

	@BeforeEach
	void neueHöhle() {
		model = new DataModel();
		höhle = model.newCave(FXCollections.observableArrayList());
		höhle.setHöhle("A");
		// der Festpunkt 0.0 im Eingang
		linie(0, 0, "0", 0, "0", 0, 0, 0);
	}

	/**
	 * Creates a line from refGang.refPunkt to gang.punkt with device 1 and direction 1, and adds
	 * it to the model's cave data. It returns the line so the test can read its computed fields or
	 * change its device. An empty punkt gives a line with no end station.
	 */
	private Linie linie(long id, long refGang, String refPunkt, long gang, String punkt, double länge, double azimut,
			double neigung) {
		Linie linie = new Linie();
		linie.setCave(höhle);
		linie.setCave_id(höhle.getCave_id());
		linie.setId(id);
		linie.setRefGang(refGang);
		linie.setRefPunkt(refPunkt);
		linie.setGang(gang);
		linie.setPunkt(punkt);
		linie.setLänge(länge);
		linie.setAzimut(azimut);
		linie.setNeigung(neigung);
		linie.setGerät(1);
		linie.setRichtung(1);
		model.getCaveData().add(linie);
		return linie;
	}

	@Test
	void messzugMitGradGonUndDeklination() {
		Gerue4t gon = new Gerue4t(2);
		gon.setAzimut(Winkel.GON);
		gon.setNeigung(Winkel.GON);
		gon.setVertik(Vertik.ZENITAL);
		Gerue4t deklination = new Gerue4t(3);
		deklination.setDeklination(2.0);
		deklination.setÄnderung(0.25);
		deklination.setDatum(LocalDate.of(2020, 1, 1));
		model.getGeräte().addAll(gon, deklination);

		// Azimuth 90 with device 1 puts station 1 at x = 10, y = 0, which shows that x points east
		// and y north.
		Linie grad = linie(1, 0, "0", 0, "1", 10, 90, 0);
		// 50 gon Azimut, 66.667 gon Zenitwinkel: 45° und 30° steigend
		Linie gonLinie = linie(2, 0, "1", 0, "2", 10, 50, 200.0 / 3);
		gonLinie.setGerät(2);
		// 177° + 2° + 4 Jahre * 0.25° = 180°
		Linie dekl = linie(3, 0, "2", 0, "3", 5, 177, 0);
		dekl.setGerät(3);
		dekl.setDatum(LocalDate.of(2024, 1, 1));

		model.calcCave(höhle);

		// At 30° elevation, 10 m gives 8.660 m horizontally and z = 5. At 45° azimuth, east and
		// north each get 8.660 * sin 45°, about 6.124 m.
		double h = 10 * Math.cos(Math.toRadians(30)) * Math.sin(Math.toRadians(45));
		assertEquals(10, grad.getX(), EPS);
		assertEquals(0, grad.getY(), EPS);
		assertEquals(10 + h, gonLinie.getX(), EPS);
		assertEquals(h, gonLinie.getY(), EPS);
		assertEquals(5, gonLinie.getZ(), EPS);
		assertEquals(10 + h, dekl.getX(), EPS);
		// The corrected azimuth of 180° points south, so station 3 moves 5 m in minus y and keeps
		// its x and z.
		assertEquals(h - 5, dekl.getY(), EPS);
		assertEquals(5, dekl.getZ(), EPS);
	}

	@Test
	void ringWirdAusgeglichenUndSeinSchlussfehlerGezeigt() {
		// The legs run north, east, south and west, but the last one is 9.6 m instead of 10, so
		// the loop is 0.4 m short in x.
		höhle.setRingAusgleich(RingAusgleich.AUTO);
		linie(1, 0, "0", 0, "1", 10, 0, 0);
		linie(2, 0, "1", 0, "2", 10, 90, 0);
		Linie drei = linie(3, 0, "2", 0, "3", 10, 180, 0);
		Linie schluss = linie(4, 0, "3", 0, "0", 9.6, 270, 0);

		model.calcCave(höhle);

		// der Ring schließt im Eingang, der Fehler von 0.4 m ist nach den Längen verteilt
		assertEquals(0, schluss.getX(), EPS);
		assertEquals(0, schluss.getY(), EPS);
		// Station 3 lies after 30 m of the 39.6 m loop, so it takes 30/39.6 of the 0.4 m
		// correction: 10 - 0.303 = 9.697 m east.
		assertEquals(10 - 0.4 * 30 / 39.6, drei.getX(), EPS);
		assertEquals(drei.getX(), schluss.getRefX(), EPS);
		assertEquals(1, model.getSortedStatistik().size());
		Statistik ring = model.getSortedStatistik().get(0);
		assertEquals(0.4, ring.getDelta(), EPS);
		assertEquals(39.6, ring.getLänge(), EPS);
		// The relative error is delta divided by the loop length: 0.4 / 39.6, about 1 %.
		assertEquals(0.4 / 39.6, ring.getFehler(), EPS);
	}

	@Test
	void wegZwischenZweiStationenEinerAbzweigung() {
		linie(1, 0, "0", 0, "1", 10, 0, 0);
		Linie gang0 = linie(2, 0, "1", 0, "2", 5, 90, 0);
		Linie gang1 = linie(3, 0, "1", 1, "1", 7, 270, 0);

		model.calcCave(höhle);

		// The way runs from station 0.2 back to the fork at 0.1 and out to 1.1, which is 5 + 7 =
		// 12 m.
		assertTrue(model.calcWeg(gang0, gang1));
		assertEquals(12, model.getWeg(), EPS);
	}

	@Test
	void querschnittAusDenHilfslinienDerStation() {
		Linie nord = linie(1, 0, "0", 0, "1", 10, 0, 0);
		Linie ost = linie(2, 0, "1", 0, "", 2, 90, 0);
		Linie west = linie(3, 0, "1", 0, "", 3, 270, 0);
		Linie hoch = linie(4, 0, "1", 0, "", 1.5, 0, 90);
		Linie tief = linie(5, 0, "1", 0, "", 0.5, 0, -90);
		model.calcCave(höhle);

		// For a leg heading north, the west line becomes the left size (3), the east line the
		// right size (2), and the lines at +90 and -90 become up (1.5) and down (0.5).
		model.calcQuerschnittAusHilfslinien(FXCollections.observableArrayList(ost, west, hoch, tief));
		model.calcQuerschnitte(FXCollections.observableArrayList(höhle));

		assertEquals(3, nord.getLinks(), EPS);
		assertEquals(2, nord.getRechts(), EPS);
		assertEquals(1.5, nord.getOben(), EPS);
		assertEquals(0.5, nord.getUnten(), EPS);
		// Station 1 lies at x = 0, so the right end point is 2 m east and the left one 3 m west.
		assertEquals(2, nord.getQuerRechts().getX(), EPS);
		assertEquals(-3, nord.getQuerLinks().getX(), EPS);
	}

	@Test
	void linieOhneStationIstFehlerhaft() {
		Linie gut = linie(1, 0, "0", 0, "1", 10, 0, 0);
		Linie ohneStation = linie(2, 5, "3", 5, "4", 10, 0, 0);
		Linie hilfslinie = linie(3, 7, "7", 0, "", 2, 90, 0);

		model.calcCave(höhle);

		assertNull(gut.getError());
		assertEquals(ErrorTypes.REFERENZ, ohneStation.getError());
		assertEquals(ErrorTypes.REFERENZ, hilfslinie.getError());
	}
}
