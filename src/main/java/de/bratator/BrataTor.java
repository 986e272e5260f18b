package de.bratator;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import de.bratator.controller.BrataTorController;
import de.bratator.controller.RibbonController;
import de.bratator.model.DataModel;
import de.bratator.model.DatumFormat;
import de.bratator.model.Setup;
import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Hauptprogramm: erzeugt das Datenmodell, lädt die Oberfläche und öffnet das Hauptfenster.
 *
 */
public class BrataTor extends Application {

	/** Das Datenmodell des Programms, das alle Controller über getDataModel erreichen */
	private DataModel dataModel;

	/** Die aktuelle Projektdatei, null für ein neues Projekt */
	private File file;

	private Stage stage;
	private BrataTorController controller;

	private Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	/**
	 * Startet das Programm.
	 *
	 * @param args eine Projektdatei, die geöffnet wird
	 */
	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) throws Exception {
		this.stage = stage;

		// Die Sprache steht fest, bevor das Datenmodell und die Oberfläche ihre Texte lesen
		Locale.setDefault(Locale.forLanguageTag(new Setup().getLanguage().name().toLowerCase()));
		dataModel = new DataModel();
		Setup setup = dataModel.getSetup();
		DatumFormat.setDateFormat(setup.getDateFormat().name());

		FXMLLoader loader = new FXMLLoader(BrataTor.class.getResource("view/BrataTor.fxml"), //$NON-NLS-1$
				ResourceBundle.getBundle("de.bratator.bundles.messages")); //$NON-NLS-1$
		Parent root = loader.load();
		controller = loader.getController();
		controller.setMainApp(this);

		Scene scene = new Scene(root);
		scene.getStylesheets().add(BrataTor.class.getResource("view/BrataTor.css").toExternalForm()); //$NON-NLS-1$
		stage.setScene(scene);
		stage.getIcons().add(new Image(BrataTor.class.getResourceAsStream("images/icon.png"))); //$NON-NLS-1$

		// Fenster wie beim letzten Beenden
		stage.setX(prefs.getDouble("windowX", 50)); //$NON-NLS-1$
		stage.setY(prefs.getDouble("windowY", 50)); //$NON-NLS-1$
		stage.setWidth(prefs.getDouble("windowWidth", 1470)); //$NON-NLS-1$
		stage.setHeight(prefs.getDouble("windowHeight", 900)); //$NON-NLS-1$
		stage.setMaximized(prefs.getBoolean("windowMaximized", false)); //$NON-NLS-1$

		RibbonController ribbon = controller.getRibbonController();
		stage.setOnCloseRequest(event -> {
			event.consume();
			ribbon.handleButton_File_Exit();
		});
		stage.widthProperty().addListener((observable, oldWidth, newWidth) -> ribbon.setTabSize(newWidth.doubleValue()));

		setFile(null);
		stage.show();
		ribbon.setTabSize(stage.getWidth());

		// Neues Projekt, oder die Datei aus der Befehlszeile
		ribbon.handleButton_File_New();
		List<String> args = getParameters().getRaw();
		if (!args.isEmpty()) {
			ribbon.openFile(new File(args.get(0)));
		}

		prefs.putLong("count", prefs.getLong("count", 0) + 1); //$NON-NLS-1$ //$NON-NLS-2$
		if (setup.isVersionsUpdate()) {
			ribbon.versionsUpdate(true);
		}
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Setzt die aktuelle Projektdatei und zeigt ihren Namen im Fenstertitel.
	 *
	 * @param file die Datei, null für ein neues Projekt
	 */
	public void setFile(File file) {
		this.file = file;
		if (stage != null) {
			stage.setTitle(file == null ? "BrataTor" : "BrataTor - " + file.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public Stage getStage() {
		return stage;
	}

	/**
	 * @return der Controller des Hauptfensters
	 */
	public BrataTorController getController() {
		return controller;
	}
}
