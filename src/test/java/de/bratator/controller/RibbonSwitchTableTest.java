package de.bratator.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import de.bratator.enums.DisplayTypes;
import de.bratator.enums.LayoutLineColors;
import de.bratator.enums.LayoutLinien;
import de.bratator.enums.LayoutMarkierung;

/**
 * The switch tables of RibbonController map the enums as the toggles need.
 */
class RibbonSwitchTableTest {

	private static int caseOf(Enum<?> constant) throws Exception {
		String name = constant.getDeclaringClass().getSimpleName();
		Method table = RibbonController.class
				.getDeclaredMethod(Character.toLowerCase(name.charAt(0)) + name.substring(1) + "Cases");
		table.setAccessible(true);
		return ((int[]) table.invoke(null))[constant.ordinal()];
	}

	@Test
	void casesReachTheirToggles() throws Exception {
		// setToggleLine: 1 both on, 2 both off, 3 only Querschnitt, 4 only Hilfslinien
		assertEquals(1, caseOf(LayoutLinien.ALLE));
		assertEquals(2, caseOf(LayoutLinien.MESSLINIEN));
		assertEquals(3, caseOf(LayoutLinien.QUERSCHNITTE));
		assertEquals(4, caseOf(LayoutLinien.HILFSLINIEN));

		// setToggleMarker: 1 Keine, 2 Linie, 3 Kreis
		assertEquals(1, caseOf(LayoutMarkierung.KEINE));
		assertEquals(2, caseOf(LayoutMarkierung.LINIEN));
		assertEquals(3, caseOf(LayoutMarkierung.KREISE));

		// setToggleColor: case 7 has no button, so Ebene and all after it sit one further on
		assertEquals(1, caseOf(LayoutLineColors.DEFAULT));
		assertEquals(6, caseOf(LayoutLineColors.RING));
		assertEquals(8, caseOf(LayoutLineColors.EBENE));
		assertEquals(9, caseOf(LayoutLineColors.HÖHLE));
		assertEquals(10, caseOf(LayoutLineColors.RICHTUNG));
		assertEquals(13, caseOf(LayoutLineColors.TEXTURE_3));

		// handlePlan_Übersicht: 3..5 plan views, 6 OpenTopo, 7 map, 8..9 animation overview
		assertEquals(3, caseOf(DisplayTypes.GRUNDRISS));
		assertEquals(4, caseOf(DisplayTypes.LÄNGSSCHNITT));
		assertEquals(5, caseOf(DisplayTypes.PROFIL));
		assertEquals(6, caseOf(DisplayTypes.OPENTOPO));
		assertEquals(7, caseOf(DisplayTypes.MAPS));
		assertEquals(8, caseOf(DisplayTypes.ANIMATION));
		assertEquals(9, caseOf(DisplayTypes.VOLUMEN));
	}
}
