package de.bratator.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.svg.PDFTranscoder;

/**
 * Wandelt eine SVG-Datei in eine PDF-Datei um; die Arbeit geschieht im Konstruktor.
 */
public class svg2pdf {

	/**
	 * 
	 * @param svgFile Pfad der SVG-Datei
	 * @param pdfFile Pfad der PDF-Datei
	 */
	public svg2pdf(String svgFile, String pdfFile) {
		try (OutputStream out = new FileOutputStream(pdfFile)) {
			new PDFTranscoder().transcode(new TranscoderInput(new File(svgFile).toURI().toString()), new TranscoderOutput(out));
		} catch (Exception e) {
			new File(pdfFile).delete();
			throw new RuntimeException("SVG-Datei konnte nicht in PDF umgewandelt werden: " + svgFile, e);
		}
	}

}
