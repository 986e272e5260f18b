/*
 * Drives the setup pages of the running program through their controls, as a user would, and
 * checks that each entry reaches the data model, the user preferences, the default proxy selector
 * or the ribbon. Each test opens a page with öffne, which calls a private ribbon handler by
 * reflection and then reads the ribbon's setupController field. Text is entered with eingeben or
 * zelle, so each value is committed by focus loss or by Enter. Before every test merken copies the
 * preference node, and zurücksetzen afterwards restores it and puts the shared Setup back to the
 * values of a fresh Setup, so no test sees another's changes.
 */
package de.bratator;

import static de.bratator.Programm.feld;
import static de.bratator.Programm.mitDialog;
import static de.bratator.Programm.tue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import de.bratator.bundles.Messages;
import de.bratator.controller.RibbonController;
import de.bratator.controller.SetupController;
import de.bratator.model.Ebene;
import de.bratator.model.Gerue4t;
import de.bratator.model.Linie;
import de.bratator.model.Setup;
import de.bratator.model.Symbol;
import de.bratator.model.Vermesser;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die Einstellungen, wie der Benutzer sie im Setup eingibt, erreichen die Stellen, die sie lesen.
 * Die Einstellungen des Programms werden danach zurückgesetzt.
 */
class SetupJobsTest {

	/**
	 * Package node of BrataTor; the assertions read it directly to see what the setup pages wrote.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	/**
	 * Every key and value of the node as it was before the test. JUnit creates a new test instance
	 * per test method by default, so the map starts empty each time.
	 */
	private final Map<String, String> vorher = new HashMap<>();

	/**
	 * Runs before each test, so zurücksetzen always has a snapshot to restore.
	 */
	@BeforeEach
	void merken() throws Exception {
		// Values are read as strings. Booleans are covered too, because Preferences stores them in
		// string form, so put later restores "true" and "false" unchanged.
		for (String key : prefs.keys())
			vorher.put(key, prefs.get(key, null));
	}

	/**
	 * Runs after each test, including failed ones, so a broken test still leaves the preferences
	 * as it found them.
	 */
	@AfterEach
	void zurücksetzen() throws Exception {
		// Keys the test created are removed first. Otherwise an entry such as licenseUser or
		// SetupGeräte would leak into the next test.
		for (String key : prefs.keys())
			if (!vorher.containsKey(key))
				prefs.remove(key);
		// Every old key then gets its old value back, overwriting whatever the test wrote.
		vorher.forEach(prefs::put);
		// A newly built Setup provides the default values. The setters below copy them into the
		// Setup held by the Programm from starten, which restoring the preferences alone does not
		// reach.
		Setup alt = new Setup();
		Setup setup = Programm.starten().getDataModel().getSetup();
		setup.setZoneLon(alt.getZoneLon());
		setup.setFrameTime(alt.getFrameTime());
		setup.setExportOpen(alt.isExportOpen());
		setup.setUpdateZip(alt.isUpdateZip());
		setup.setOmegaSymbol(alt.isOmegaSymbol());
		setup.setProxyHost(alt.getProxyHost());
		setup.setProxyPort(alt.getProxyPort());
		setup.setProxy(alt.isProxy());
		setup.setDemo(alt.getBenutzername(), alt.getFreischaltcode());
		setup.setFont1(alt.getFont1());
	}

	/**
	 * Ruft einen Handler auf, wie ein Knopf der Oberfläche.
	 */
	private static Programm.Aufgabe handler(Object controller, String name) {
		// The returned task may throw checked reflection exceptions. An exception raised inside
		// the handler arrives wrapped in an InvocationTargetException.
		return () -> {
			// getDeclaredMethod finds only a parameterless method declared in the controller's own
			// class, not an inherited one. setAccessible allows calling private FXML handlers.
			Method methode = controller.getClass().getDeclaredMethod(name);
			methode.setAccessible(true);
			methode.invoke(controller);
		};
	}

	/**
	 * Öffnet das Setup über den Knopf des Ribbons.
	 */
	private static SetupController öffne(Programm p, String knopf) throws Exception {
		RibbonController ribbon = p.getController().getRibbonController();
		// The handler runs first. The setupController field is read only afterwards, so the test
		// gets the controller the handler worked with.
		tue(handler(ribbon, knopf));
		return feld(ribbon, "setupController"); //$NON-NLS-1$
	}

	/**
	 * Gibt einen Text ein und geht zum nächsten Feld; das Feld übernimmt ihn beim Verlassen.
	 */
	private static void eingeben(TextField feld, String text, TextField weiter) throws Exception {
		// The window needs focus; otherwise requestFocus does not move focus inside it, and the
		// field never commits the text.
		Programm.fokus(feld.getScene().getWindow());
		// All three steps run in one task: focus the field, set the text, focus weiter. weiter
		// must be a different field in the same window, because the focus loss is what makes the
		// field take the value.
		tue(() -> {
			feld.requestFocus();
			feld.setText(text);
			weiter.requestFocus();
		});
	}

	/**
	 * Bearbeitet eine Zelle der Tabelle: Text eingeben und Enter.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void zelle(TableView<?> tabelle, int zeile, TableColumn<?, ?> spalte, String text) throws Exception {
		// Same window-focus requirement as in eingeben, so the Enter key reaches the cell editor.
		Programm.fokus(tabelle.getScene().getWindow());
		// The raw cast lets a column of unknown generic type start editing. Starting the edit in
		// its own task lets the table create the cell's text field before the next task looks for
		// it.
		tue(() -> tabelle.edit(zeile, (TableColumn) spalte));
		tue(() -> {
			// lookup returns the first node with the text-field style class. That is the editor of
			// the edited cell only while no other cell of the table is in edit mode.
			TextField feld = (TextField) tabelle.lookup(".text-field"); //$NON-NLS-1$
			feld.setText(text);
			// A synthetic Enter press with no modifiers, fired at the editor, commits the cell
			// like a real key press.
			feld.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)); //$NON-NLS-1$ //$NON-NLS-2$
		});
	}

	@Test
	void allgemeineEinstellungenErreichenIhreLeser() throws Exception {
		Programm p = Programm.neuesProjekt();
		SetupController setup = öffne(p, "handleView_Setup_Allgemein"); //$NON-NLS-1$
		TextField zone = feld(setup, "utmZoneLon"); //$NON-NLS-1$
		ComboBox<Number> bilder = feld(setup, "frames"); //$NON-NLS-1$

		// utmZoneLat only serves as the next field to focus, so that the longitude field commits
		// 75.
		eingeben(zone, "75", feld(setup, "utmZoneLat")); //$NON-NLS-1$ //$NON-NLS-2$
		// Selecting 25 in the frames combo box sets the frame time that is checked at the end.
		tue(() -> bilder.setValue(25));
		// die Exporte, die Versionsprüfung und die Karte lesen diese Preferences
		for (String name : new String[] { "exportOpen", "updateZip", "omegaSymbol" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Each check box is looked up by the same name used as its preference key below.
			CheckBox box = feld(setup, name);
			// fire toggles the box and runs its action handler, as a click would.
			tue(box::fire);
			// The default given to getBoolean is the opposite of the box state. The assertion
			// therefore fails when the key was never written, not only when it holds the wrong
			// value.
			assertEquals(box.isSelected(), prefs.getBoolean(name, !box.isSelected()), name);
		}

		// The test enters 75 and expects 60 in both the model and the text field, so the field
		// must rewrite its own text after taking the value.
		assertEquals(60, p.getDataModel().getSetup().getZoneLon());
		assertEquals("60", zone.getText()); //$NON-NLS-1$
		// 25 Bilder pro Sekunde: 40 ms je Bild
		assertEquals(40, p.getDataModel().getSetup().getFrameTime());
	}

	@Test
	void proxyGiltFürDieVerbindungen() throws Exception {
		Programm p = Programm.neuesProjekt();
		SetupController setup = öffne(p, "handleView_Setup_Allgemein"); //$NON-NLS-1$
		CheckBox proxy = feld(setup, "proxy"); //$NON-NLS-1$
		TextField host = feld(setup, "proxyHost"); //$NON-NLS-1$
		TextField port = feld(setup, "proxyPort"); //$NON-NLS-1$

		// The proxy flag is switched on before host and port are entered.
		tue(() -> proxy.setSelected(true));
		// The host is typed with spaces around it, and focus then moves to the port field. The
		// expected proxy address carries no spaces, so the value must be trimmed on the way.
		eingeben(host, " proxy.example ", port);
		// Moving focus back to the host field commits the port text 3128.
		eingeben(port, "3128", host);

		// The default ProxySelector is asked about an https tile address. The first entry must be
		// an HTTP proxy with an unresolved host and port 3128.
		List<Proxy> proxies = ProxySelector.getDefault().select(URI.create("https://tile.example/1/2/3.png")); //$NON-NLS-1$
		assertEquals(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.example", 3128)), proxies.get(0)); //$NON-NLS-1$
		tue(() -> proxy.setSelected(false));
		// Once the box is cleared, the selector returns NO_PROXY first, even for plain http,
		// without host or port being entered again.
		assertEquals(Proxy.NO_PROXY, ProxySelector.getDefault().select(URI.create("http://tile.example/")).get(0)); //$NON-NLS-1$
	}

	@Test
	void lizenzLässtDieDemoversion() throws Exception {
		Programm p = Programm.neuesProjekt();
		RibbonController ribbon = p.getController().getRibbonController();
		SetupController setup = öffne(p, "handleView_Setup_Allgemein"); //$NON-NLS-1$
		TextField name = feld(setup, "benutzername"); //$NON-NLS-1$
		TextField code = feld(setup, "freischaltcode"); //$NON-NLS-1$

		// Focus goes from name to code and then back, so each field commits exactly once.
		eingeben(name, " Erika Mustermann ", code); //$NON-NLS-1$
		eingeben(code, "abcd-efgh-1234", name); //$NON-NLS-1$

		// The code is typed in lower case and read back as ABCD-EFGH-1234, so it is stored in
		// upper case.
		assertEquals("ABCD-EFGH-1234", p.getDataModel().getSetup().getFreischaltcode()); //$NON-NLS-1$
		// der Plankopf liest den Namen unter "licenseUser"
		assertEquals("Erika Mustermann", prefs.get("licenseUser", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// After a name and code are entered, the program still reports demo mode. The ribbon's
		// version label, its full-version box and the export button must all show this.
		assertTrue(p.getDataModel().getSetup().isDemo());
		assertTrue(((Label) feld(ribbon, "version")).getText().endsWith(Messages.getString("RibbonController.Demoversion"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(((VBox) feld(ribbon, "vboxVollversion")).isVisible()); //$NON-NLS-1$
		// The export handler runs through mitDialog, whose result must equal the full-version
		// message.
		assertEquals(Messages.getString("RibbonController.FunktionVollversion"), //$NON-NLS-1$
				mitDialog(handler(ribbon, "handleButton_File_Export"), null)); //$NON-NLS-1$
	}

	@Test
	void einstellungenAusAnderemProjekt() throws Exception {
		Programm p = Programm.neuesProjekt();
		SetupController setup = öffne(p, "handleView_Setup_Allgemein"); //$NON-NLS-1$
		// The first device object is kept so the test can later prove that loading left the device
		// list alone.
		Gerue4t gerät = p.getDataModel().getGeräte().get(0);
		// Zone 33 differs from the value in the file, so the zone field's text afterwards shows
		// the general settings were really loaded.
		p.getDataModel().getSetup().setZoneLon(33);

		// was handleView_Setup_Laden nach der Dateiauswahl tut; im Dialog ist "Geräte" abgewählt
		for (String teil : new String[] { "Allgemein", "Ebenen", "Vermesser", "Farben", "Symbole" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			prefs.putBoolean("Setup" + teil, true); //$NON-NLS-1$
		// With SetupGeräte false, the device list is expected to remain untouched by the load.
		prefs.putBoolean("SetupGeräte", false); //$NON-NLS-1$
		tue(() -> {
			// loadSettings reads the two-cave project file, and loadSetup then refreshes the
			// controls from the model. Both run in one task, load first.
			p.getDataModel().loadSettings(StartTest.ZWEI_HÖHLEN);
			setup.loadSetup();
		});

		TableView<Vermesser> vermesser = feld(setup, "vermesserTable"); //$NON-NLS-1$
		assertEquals("Erika Muster", vermesser.getItems().get(0).getName()); //$NON-NLS-1$
		// The zone field shows 0 instead of 33, taken from the loaded file.
		assertEquals("0", ((TextField) feld(setup, "utmZoneLon")).getText()); //$NON-NLS-1$ //$NON-NLS-2$
		// assertSame checks identity, so only the very same device object passes, not an equal one
		// built during the load.
		assertSame(gerät, p.getDataModel().getGeräte().get(0));
	}

	@Test
	void geräteAnlegenBearbeitenLöschen() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		SetupController setup = öffne(p, "handleView_Setup_Geräte"); //$NON-NLS-1$

		// The project starts with one device. A new device is appended at index 1 and gets number
		// 2.
		tue(setup::handleDevice_New);
		assertEquals(2, p.getDataModel().getGeräte().get(1).getGerät());
		// mitDialog answers the confirmation with the Ja button text. Afterwards only one device
		// remains.
		mitDialog(setup::handleDevice_Delete, Messages.getString("SetupController.Ja")); //$NON-NLS-1$
		assertEquals(1, p.getDataModel().getGeräte().size());

		// 90° Deklination für Gerät 1: die Linie 1.1 (Azimut 45°) zeigt danach nach 135°
		zelle(feld(setup, "geraetTable"), 0, feld(setup, "deklinationColumn"), "90"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		tue(p.getController().getRibbonController()::viewDaten);
		Linie linie = p.getDataModel().getCaveData().get(1);
		assertEquals(90.0, p.getDataModel().getGeräte().get(0).getDeklination());
		// atan2(x, y) gives the bearing measured from the y axis toward x. The line's azimuth of
		// 45° plus 90° declination yields 135°, checked to within 0.01°.
		assertEquals(135.0, Math.toDegrees(Math.atan2(linie.getX(), linie.getY())), 0.01);
	}

	@Test
	void vermesserAnlegenBearbeitenLöschen() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		SetupController setup = öffne(p, "handleView_Setup_Vermesser"); //$NON-NLS-1$

		// The new surveyor is appended at index 1, behind the project's one surveyor, and its name
		// is edited in row 1 of the table.
		tue(setup::handleVermesser_New);
		zelle(feld(setup, "vermesserTable"), 1, feld(setup, "nameColumn"), "Max Muster"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		Vermesser neu = p.getDataModel().getVermesser().get(1);
		// It gets number 2, one above the existing surveyor.
		assertEquals(2, neu.getVermesser());
		assertEquals("Max Muster", neu.getName()); //$NON-NLS-1$
		// After the delete is confirmed with Ja, the new surveyor is no longer in the model's
		// list.
		mitDialog(setup::handleVermesser_Delete, Messages.getString("SetupController.Ja")); //$NON-NLS-1$
		assertFalse(p.getDataModel().getVermesser().contains(neu));
	}

	@Test
	void ebenenAnlegenBearbeitenLöschen() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		SetupController setup = öffne(p, "handleView_Setup_Ebenen"); //$NON-NLS-1$

		// The new level goes to index 1, and its description is edited in row 1 of the level
		// table.
		tue(setup::handleEbene_New);
		zelle(feld(setup, "ebenenTable"), 1, feld(setup, "ebeneBezeichnungColumn"), "Obere Etage"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		Ebene neu = p.getDataModel().getEbenen().get(1);
		// It gets number 2, one above the project's existing level.
		assertEquals(2, neu.getEbene());
		assertEquals("Obere Etage", neu.getBezeichnung()); //$NON-NLS-1$
		mitDialog(setup::handleEbene_Delete, Messages.getString("SetupController.Ja")); //$NON-NLS-1$
		assertFalse(p.getDataModel().getEbenen().contains(neu));
	}

	@Test
	void farbenUndSchriftarten() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		SetupController setup = öffne(p, "handleView_Setup_Farben"); //$NON-NLS-1$
		ColorPicker linien = feld(setup, "colorPickerLinien"); //$NON-NLS-1$
		ComboBox<String> schrift = feld(setup, "font1"); //$NON-NLS-1$
		// The other font must be in the combo box and also installed, so the label can really use
		// that family. get throws if no such font exists.
		String andere = schrift.getItems().stream()
				.filter(f -> !f.equals(schrift.getValue()) && Font.getFamilies().contains(f)).findFirst().get();

		tue(() -> {
			// wie die Farbpalette nach einem Klick
			linien.setValue(Color.BLUE);
			// setValue alone only changes the picker. The ActionEvent is what a palette click also
			// sends, and the picker's handler reacts to it.
			linien.fireEvent(new ActionEvent());
			schrift.setValue(andere);
		});

		// The chosen family is stored in the Setup and applied to the sample label.
		assertEquals(andere, p.getDataModel().getSetup().getFont1());
		assertEquals(andere, ((Label) feld(setup, "labelFont1")).getFont().getFamily()); //$NON-NLS-1$
		// die Messlinien im Grundriss
		tue(p.getController().getRibbonController()::handleView_Plan_Grundriss);
		assertEquals(Color.BLUE, p.getDataModel().getCaveData().get(1).getColor());
	}

	@Test
	void symboleAnlegenBearbeitenLöschen() throws Exception {
		Programm p = StartTest.zweiHöhlen();
		SetupController setup = öffne(p, "handleView_Setup_Symbole"); //$NON-NLS-1$
		ObservableList<Symbol> symbole = p.getDataModel().getSymbole();
		TextField name = feld(setup, "svgName"); //$NON-NLS-1$
		TextArea pfad = feld(setup, "svgPath"); //$NON-NLS-1$
		CheckBox auswählbar = feld(setup, "svgAuswählbar"); //$NON-NLS-1$
		ComboBox<Symbol> ribbonSymbole = feld(p.getController().getRibbonController(), "comboboxSymbol"); //$NON-NLS-1$

		// The project has no symbols yet. Two New calls leave the second symbol at index 1, and
		// the name and path typed next go to it.
		tue(setup::handleSymbole_New);
		tue(setup::handleSymbole_New);
		tue(() -> {
			name.setText("Tropfstein"); //$NON-NLS-1$
			pfad.setText("M 0 0 L 10 10"); //$NON-NLS-1$
		});
		Symbol tropfstein = symbole.get(1);
		assertEquals("Tropfstein", tropfstein.getName()); //$NON-NLS-1$
		assertEquals("M 0 0 L 10 10", tropfstein.getPath()); //$NON-NLS-1$
		// nur auswählbare Symbole stehen in der Liste des Ribbons
		assertTrue(ribbonSymbole.getItems().contains(tropfstein));
		// Clearing the selectable box takes the symbol out of the ribbon's combo box.
		tue(auswählbar::fire);
		assertFalse(ribbonSymbole.getItems().contains(tropfstein));

		// ein neues vor dem ersten, dann das neue löschen: die Nummern folgen
		tue(() -> {
			// Selecting the first symbol and then adding one inserts the new symbol before it,
			// moving Tropfstein from index 1 to 2. Symbol numbers follow the list positions, so
			// its number becomes 2, and drops back to 1 once the new symbol is deleted.
			setup.selectSymbol(symbole.get(0));
			setup.handleSymbole_New();
		});
		assertEquals(2, tropfstein.getSymbol());
		mitDialog(setup::handleSymbole_Delete, Messages.getString("SetupController.Ja")); //$NON-NLS-1$
		assertEquals(2, symbole.size());
		assertEquals(1, tropfstein.getSymbol());
	}

	@Test
	void symboleExportierenUndImportieren(@TempDir File ordner) throws Exception {
		Programm p = StartTest.zweiHöhlen();
		SetupController setup = öffne(p, "handleView_Setup_Symbole"); //$NON-NLS-1$
		ObservableList<Symbol> symbole = p.getDataModel().getSymbole();
		TextField name = feld(setup, "svgName"); //$NON-NLS-1$
		for (String n : new String[] { "Fels", "Tropfstein" }) //$NON-NLS-1$ //$NON-NLS-2$
			tue(() -> {
				// After each New, the name field edits the newly added symbol. Fels is created
				// first, and Tropfstein second, which stays selected.
				setup.handleSymbole_New();
				name.setText(n);
			});
		File datei = new File(ordner, "symbole.xml"); //$NON-NLS-1$

		// was die Knöpfe nach der Dateiauswahl tun; ausgewählt ist der Tropfstein
		tue(() -> setup.exportSymbole(datei));
		// Only the selected symbol is exported, so the file contains Tropfstein and not Fels.
		String xml = Files.readString(datei.toPath());
		assertTrue(xml.contains("Tropfstein") && !xml.contains("Fels"), xml); //$NON-NLS-1$ //$NON-NLS-2$
		tue(() -> {
			// The project is marked saved first, so the last assertion can show that importing
			// clears that mark.
			p.getDataModel().setSaved(true);
			setup.selectSymbol(symbole.get(0));
			// The imported symbol is inserted in front of the selected first symbol.
			setup.importSymbole(datei);
		});

		// The list reads Tropfstein, Fels, Tropfstein, renumbered 0, 1, 2 by position.
		assertEquals(List.of("Tropfstein", "Fels", "Tropfstein"), symbole.stream().map(Symbol::getName).toList()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(List.of(0L, 1L, 2L), symbole.stream().map(Symbol::getSymbol).toList());
		assertFalse(p.getDataModel().isSaved());
	}
}
