/*
 * Writes model objects to XML in memory and reads them back, checking that colour, colour-array
 * and date fields come out equal. Each test sets values on a fresh object, passes it through
 * roundTrip and compares the copy it gets back.
 */
package de.bratator.draw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bratator.model.Farben;
import de.bratator.model.Tour;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDate;

import javafx.scene.paint.Color;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

/**
 * Colours and dates are written to the project file and read back through the adapters.
 */
class AdapterTest {

	/**
	 * The value is wrapped in a JAXBElement with the fixed root name x, so the type needs no root
	 * element of its own. It is marshalled to a string, then unmarshalled from that string as the
	 * same declared type.
	 */
	private static <T> T roundTrip(T value, Class<T> type) throws Exception {
		JAXBContext context = JAXBContext.newInstance(type);
		StringWriter xml = new StringWriter();
		context.createMarshaller().marshal(new JAXBElement<T>(new QName("x"), type, value), xml);
		return context.createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml.toString())), type).getValue();
	}

	@Test
	void colorsAndColorArraysKeepTheirValueAndOpacity() throws Exception {
		Color halbtransparent = Color.web("0x99330080");
		Farben farben = new Farben();
		// Color.TRANSPARENT has an alpha of zero, so the array check covers a fully transparent
		// entry as well as the first colour.
		farben.setZeichnen(new Color[] { halbtransparent, Color.TRANSPARENT });
		farben.setLinienFarbe(halbtransparent);
		Farben gelesen = roundTrip(farben, Farben.class);
		assertArrayEquals(new Color[] { halbtransparent, Color.TRANSPARENT }, gelesen.getZeichnen());
		assertEquals(halbtransparent, gelesen.getLinienFarbe());
	}

	@Test
	void dateKeepsItsValue() throws Exception {
		Tour tour = new Tour();
		tour.setDatum(LocalDate.of(2021, 8, 15));
		assertEquals(LocalDate.of(2021, 8, 15), roundTrip(tour, Tour.class).getDatum());
	}
}
