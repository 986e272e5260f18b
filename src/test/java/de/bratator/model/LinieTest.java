package de.bratator.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The copy behind clipboard, paste, drag and drop and the displaced profiles.
 */
class LinieTest {

	@Test
	void cloneCopiesDeeply() {
		Linie linie = new Linie(new PunktCave(1, 2, 3, 4, 5), new PunktCave(6, 7, 8, 9, 10));
		linie.setPunkt("5");
		linie.setQuerLinks(new Linie(0, 0, 0, 1, 0, 0));
		linie.getQuader().add(new Linie(0, 0, 0, 0, 1, 0));
		linie.getPunktDC().Set(11, 12, 13);

		Linie clone = linie.clone();
		assertEquals(6, clone.getX());
		assertEquals(9, clone.getL());
		assertEquals("5", clone.getPunkt());
		assertEquals(1, clone.getQuerLinks().getX());
		assertEquals(1, clone.getQuader().get(0).getY());
		assertEquals(12, clone.getPunktDC().y);

		clone.setX(-1);
		clone.setL(-1);
		clone.setPunkt("6");
		clone.getQuerLinks().setX(-1);
		clone.getQuader().get(0).setY(-1);
		clone.getQuader().add(new Linie());
		clone.getPunktDC().y = -1;

		assertEquals(6, linie.getX());
		assertEquals(9, linie.getL());
		assertEquals("5", linie.getPunkt());
		assertEquals(1, linie.getQuerLinks().getX());
		assertEquals(1, linie.getQuader().size());
		assertEquals(1, linie.getQuader().get(0).getY());
		assertEquals(12, linie.getPunktDC().y);
	}
}
