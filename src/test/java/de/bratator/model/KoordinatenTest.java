package de.bratator.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * WGS84 and UTM both ways, the meridian convergence and the local offset of the map view.
 * Reference values from an independent transverse Mercator implementation.
 */
class KoordinatenTest {

	@Test
	void referencePointBothWays() {
		Koordinaten koor = new Koordinaten();
		koor.setWGS(47.5, 11.25);
		assertEquals(32, koor.getZoneLon());
		assertEquals('T', koor.getZoneLat());
		assertEquals(669451.4718, koor.getX(), 0.001);
		assertEquals(5263183.3877, koor.getY(), 0.001);

		Koordinaten zurück = new Koordinaten(32, 'T');
		zurück.setUTM(669451.4718, 5263183.3877);
		assertEquals(47.5, zurück.getLat(), 1e-8);
		assertEquals(11.25, zurück.getLon(), 1e-8);
	}

	@Test
	void southernHemisphereUsesFalseNorthing() {
		Koordinaten koor = new Koordinaten();
		koor.setWGS(-33.9, 18.4);
		assertEquals(34, koor.getZoneLon());
		assertEquals('H', koor.getZoneLat());
		assertEquals(259583.2217, koor.getX(), 0.001);
		assertEquals(6245888.0454, koor.getY(), 0.001);

		Koordinaten zurück = new Koordinaten(34, 'H');
		zurück.setUTM(259583.2217, 6245888.0454);
		assertEquals(-33.9, zurück.getLat(), 1e-8);
		assertEquals(18.4, zurück.getLon(), 1e-8);
	}

	@Test
	void norwayExceptionGivesZone32() {
		Koordinaten koor = new Koordinaten();
		koor.setWGS(60.5, 5.5);
		assertEquals(32, koor.getZoneLon());
		assertEquals('V', koor.getZoneLat());
		assertEquals(307793.0189, koor.getX(), 0.001);
	}

	@Test
	void convergenceIsPositiveEastAndNegativeWestOfTheCentralMeridian() {
		// zone 32 has its central meridian at 9° E
		Koordinaten osten = new Koordinaten();
		osten.setWGS(47.5, 11.25);
		assertTrue(osten.getMeridiankonvergenz() > 0);
		assertEquals(1.659267, osten.getMeridiankonvergenz(), 1e-6);

		Koordinaten westen = new Koordinaten();
		westen.setWGS(47.5, 7.5);
		assertTrue(westen.getMeridiankonvergenz() < 0);
		assertEquals(-1.106032, westen.getMeridiankonvergenz(), 1e-6);
	}

	@Test
	void localOffsetIsRotatedByTheConvergenceUnlessGridNorth() {
		// 1000 m east and 2000 m north of the entrance, north = true north
		Koordinaten koor = new Koordinaten();
		koor.setGEO(47.5, 11.25, 1000, 2000, false);
		assertEquals(47.5179887286, koor.getLat(), 1e-8);
		assertEquals(11.2632777810, koor.getLon(), 1e-8);

		// grid north: the offset is added to the UTM coordinates as it is
		koor.setGEO(47.5, 11.25, 1000, 2000, true);
		assertEquals(669451.4718 + 1000, koor.getX(), 0.001);
		assertEquals(5263183.3877 + 2000, koor.getY(), 0.001);
	}
}
