package de.bratator.bundles;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texte der Oberfläche aus dem Ressourcenbündel messages (Deutsch als Grundsprache, Englisch,
 * Französisch)
 *
 */
public class Messages {

	private static final String BUNDLE_NAME = "de.bratator.bundles.messages"; //$NON-NLS-1$

	/**
	 * Ohne Ausweichen auf die Systemsprache: Deutsch auf einem englischen System liefert die
	 * Grunddatei messages.properties und nicht messages_en.properties.
	 */
	private static final ResourceBundle.Control CONTROL = ResourceBundle.Control
			.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	private Messages() {
	}

	/**
	 * Liefert den Text zum Schlüssel in der Sprache von Locale.getDefault(), die beim Start aus
	 * der Sprache des Setups gesetzt wird. Das Bündel wird bei jedem Aufruf für die aktuelle
	 * Sprache geholt (ResourceBundle hält es je Sprache im Cache).
	 * 
	 * @param key Schlüssel, z.B. "RibbonController.Ja"
	 * @return Text, oder !key! wenn der Schlüssel fehlt
	 */
	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), CONTROL).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
