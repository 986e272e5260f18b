package de.bratator.model;

import de.bratator.bundles.Messages;
import de.bratator.view.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.layout.Region;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Erweiterung zur Darstelleung von externen Daten aus Fremd-GIS-Systemen
 * 
 *
 */
@XmlType(propOrder = {"contourFile", "contourDisplay" })
public class Contour {

	// Only contourFile and contourDisplay go to XML; contourLoad and contourLines are transient
	// via their getters.
	private String contourFile;
	private boolean contourDisplay;
	private boolean contourLoad;
	private ObservableList<Linie> contourLines = FXCollections.observableArrayList();

	public Contour() {

		contourFile = ""; //$NON-NLS-1$
		contourDisplay = false;
		contourLoad = false;
		
	}

	/**
	 * Klonen der Kontur
	 * 
	 * @return das geklonte Kontourobjekt
	 */
	public Contour clone() {

		// Only the file name and the display flag are copied. The clone starts with no lines and
		// with contourLoad false.
		Contour clone = new Contour();
		
		clone.setContourFile(getContourFile());
		clone.setContourDisplay(isContourDisplay());
				
		return clone;
	}

	
	/**
	 * @return the contourFile
	 */
	public String getContourFile() {
		return contourFile;
	}

	/**
	 * @param contourFile the contourFile to set
	 */
	public void setContourFile(String contourFile) {
		this.contourFile = contourFile;
	}

	/**
	 * @return the contourDisplay
	 */
	public boolean isContourDisplay() {
		return contourDisplay;
	}

	/**
	 * @param contourDisplay the contourDisplay to set
	 */
	public void setContourDisplay(boolean contourDisplay) {
		this.contourDisplay = contourDisplay;
	}

	
	/**
	 * @return the contourLoad
	 */
	@XmlTransient
	public boolean isContourLoad() {
		return contourLoad;
	}

	/**
	 * @param contourLoad the contourLoad to set
	 */
	public void setContourLoad(boolean contourLoad) {
		this.contourLoad = contourLoad;
	}

	/**
	 * @return the contourLines
	 */
	@XmlTransient
	public ObservableList<Linie> getContourLines() {
		return contourLines;
	}

	/**
	 * lädt externe Polylinien aus einer Datei 
	 * @param file die Datei mit den Geometriedaten des Fremd-GIS-Systems
	 */
	public void loadContour(File file) {

		BufferedReader br = null;
		String readline = null;
		long count = 0;
		long poly = 0;
		int pos1, pos2;
		String[] zeilenteil;
		String[] koord1;
		String[] koord2;
		Linie linie = null;

		ObservableList<Linie> höhenlinie = FXCollections.observableArrayList();
		
		if(contourLines == null) return;
		
		// Old lines are dropped first, so a failed import never keeps them. Lines parsed before an
		// error do remain.
		contourLines.clear();

		// Höhenlinien laden
		try {

			br = new BufferedReader(new FileReader(file));

			// The first line is skipped and the marker is expected on the second. With fewer than
			// two lines, the null read ends in the error dialog.
			readline = br.readLine();
			count++;
			readline = br.readLine();
			count++;

			if (readline.contains("ogr:FeatureCollection")) { //$NON-NLS-1$
			
				while((readline = br.readLine()) != null) {

					count++;
					
					// Suche Punktdefinition für die Höhenlinie
					if (readline.contains("ogr:geometryProperty")) { //$NON-NLS-1$

						// Collects the segments of the current geometry until an ogr:ELEV line
						// gives them their height.
						höhenlinie.clear();

						// suche nochmals, wenn noch eine gml:coordinates Gruppe vorhanden ist
						while (!((pos1 = readline.indexOf("<gml:coordinates>")) < 0)) { //$NON-NLS-1$

							// suche Ende des Punktebereiches 17 Zeichen später wird der Koordinatenstring kommen
							readline = readline.substring(pos1 + 17);
							// The closing tag must be on the same line; otherwise this block is
							// skipped and the rest of the line is searched again.
							pos2 = readline.indexOf("</gml:coordinates>"); //$NON-NLS-1$

							// nur wenn das Ende gefunden wurde		
							if (!(pos2 < 0)) {

								// zerlegen wir einmal in Koordinatenblöcke
								zeilenteil = readline.substring(0, pos2).split(" "); //$NON-NLS-1$

								// Koordinatenblöcke verbinden
								for (int i = 0; i < zeilenteil.length - 1; i++) {

									// Punkte verbinden
									koord1 = zeilenteil[i].split(","); //$NON-NLS-1$
									// Neighbouring tuples form one segment, so n tuples give n-1
									// segments; "1,2 3,4" gives (1,2)-(3,4). Only x and y are
									// read.
									koord2 = zeilenteil[i + 1].split(","); //$NON-NLS-1$

									// Linie generiern
									linie = new Linie(Double.parseDouble(koord1[0]), Double.parseDouble(koord1[1]), 0, Double.parseDouble(koord2[0]), Double.parseDouble(koord2[1]), 0);
									contourLines.add(linie);
									höhenlinie.add(linie);
								}

								// restlichen Text weiterreichen
								readline = readline.substring(pos2 + 18);
								poly += zeilenteil.length - 1;
							}
						}
						
					}

					// ELEV Marker für alle bisherigen Punkte anwenden
					if (readline.contains("ogr:ELEV")) { //$NON-NLS-1$

						double z = 0;

						// 10 Zeichen vor das Highfield
						pos1 = readline.indexOf("<ogr:ELEV>"); //$NON-NLS-1$

						// endet nachfolgend
						pos2 = readline.indexOf("</ogr:ELEV>"); //$NON-NLS-1$

						if (!(pos1 < 0) && !(pos2 < 0)) {
							// Offset 10 is the length of "<ogr:ELEV>". Both tags must be on one
							// line, and a non-numeric value ends in the error dialog.
							z = Double.parseDouble(readline.substring(pos1 + 10, pos2));

							// Höheninformation einfügen
							for (Linie l : höhenlinie) {

								l.setRefZ(z);
								l.setZ(z);

							}							
						}
						
						// Cleared even when no value was found, so those segments keep z 0.
						höhenlinie.clear();
						
					}

				}
			
			}
			else {

				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle(Messages.getString("Plan3DController.ImportHöhenlinien")); //$NON-NLS-1$
				alert.setContentText(Messages.getString("Plan3DController.KeineHöhenlinien") + file.getName()); //$NON-NLS-1$
				alert.create();
				alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
				alert.showAndWait();
		
			}

		}
		catch (Exception e) {
			
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle(Messages.getString("Plan3DController.ImportHöhenlinien")); //$NON-NLS-1$
			// count is the number of lines read so far, which locates the failing line.
			alert.setContentText(String.format(Messages.getString("Plan3DController.HöhenlinienNichtVollständig"), file.getName(), count)); //$NON-NLS-1$
			alert.create();
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.showAndWait();		
		
		}
		finally {
			
			if(br != null) try {br.close();} catch (IOException e) {}
		
		}
		
	}
}
