package de.bratator.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plan export as PDF and the PNG of the overlay are converted from the exported SVG.
 */
class SvgConvertTest {

	private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"30\">"
			+ "<line x1=\"0\" y1=\"0\" x2=\"40\" y2=\"30\" stroke=\"black\"/></svg>";

	@Test
	void svg2pngWritesPng(@TempDir Path dir) throws Exception {
		Path svg = Files.writeString(dir.resolve("plan.svg"), SVG, StandardCharsets.UTF_8);
		Path png = dir.resolve("plan.png");
		new svg2png(svg.toString(), png.toString());
		byte[] bytes = Files.readAllBytes(png);
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));
	}

	@Test
	void svg2pdfWritesPdf(@TempDir Path dir) throws Exception {
		Path svg = Files.writeString(dir.resolve("plan.svg"), SVG, StandardCharsets.UTF_8);
		Path pdf = dir.resolve("plan.pdf");
		new svg2pdf(svg.toString(), pdf.toString());
		String text = new String(Files.readAllBytes(pdf), StandardCharsets.ISO_8859_1);
		assertEquals("%PDF", text.substring(0, 4));
		assertTrue(text.trim().endsWith("%%EOF"));
	}
}
