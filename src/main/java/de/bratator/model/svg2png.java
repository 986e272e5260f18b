package de.bratator.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

/**
 * Wandelt eine SVG-Datei in eine PNG-Datei um; die Arbeit geschieht im Konstruktor.
 */
public class svg2png {

	/**
	 * 
	 * @param svgFile Pfad der SVG-Datei
	 * @param pngFile Pfad der PNG-Datei
	 */
	public svg2png(String svgFile, String pngFile) {
		try (OutputStream out = new FileOutputStream(pngFile)) {
			new PNGTranscoder().transcode(new TranscoderInput(new File(svgFile).toURI().toString()), new TranscoderOutput(out));
		} catch (Exception e) {
			new File(pngFile).delete();
			throw new RuntimeException("PNG-Datei konnte nicht erzeugt werden: " + pngFile, e);
		}
	}

}
