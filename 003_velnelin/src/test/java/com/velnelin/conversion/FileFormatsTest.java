/*
 * Checks format detection by file extension and how the encoding resolver finds an encoding from a
 * byte-order mark, an XML declaration, an HTML meta charset or the bytes alone.
 */
package com.velnelin.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileFormatsTest {

	@Test
	void aFormatIsKnownByItsExtensionsAndOffersItsFilter() {
		// The upper-case ".HTM" still maps to HTML Page, so extension matching ignores case.
		assertEquals("HTML Page", FileFormats.detectFormat("/docs/Index.HTM"));
		assertNull(FileFormats.detectFormat("/docs/report.doc"));
		// The index from the format list is used in the extension list, so the two arrays run in
		// parallel.
		int html = java.util.Arrays.asList(FileFormats.getMonolingualFormats()).indexOf("HTML Page");
		assertEquals("*.html;*.htm", FileFormats.getMonolingualExtensions()[html]);
	}

	@Test
	void theEncodingComesFromTheMarkTheDeclarationOrTheBytes(@TempDir Path dir) throws Exception {
		// The bytes FF FE start a little-endian UTF-16 text; 'a',0 is one such character.
		Path bom = Files.write(dir.resolve("a.txt"), new byte[] { (byte) 0xFF, (byte) 0xFE, 'a', 0 });
		assertEquals("UTF-16LE", EncodingResolver.getEncoding(bom.toString(), "Plain Text"));
		Path xml = Files.writeString(dir.resolve("a.xml"), "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><a/>");
		assertEquals("ISO-8859-1", EncodingResolver.getEncoding(xml.toString(), "XML Document"));
		// An XML format gives UTF-8 even for an empty path, and its encoding counts as fixed.
		assertEquals("UTF-8", EncodingResolver.getEncoding("", "XML Document"));
		assertTrue(EncodingResolver.isFixedEncoding("XML Document"));
		Path html = Files.writeString(dir.resolve("a.html"), "<html><head><meta charset=windows-1252></head></html>");
		assertEquals("windows-1252", EncodingResolver.getEncoding(html.toString(), "HTML Page"));
		Path utf8 = Files.write(dir.resolve("b.txt"), "café".getBytes(StandardCharsets.UTF_8));
		assertEquals("UTF-8", EncodingResolver.getEncoding(utf8.toString(), null));
		Path latin = Files.write(dir.resolve("c.txt"), "café".getBytes(StandardCharsets.ISO_8859_1));
		// 'é' in ISO-8859-1 is the single byte E9, which is invalid UTF-8, so no encoding is
		// guessed.
		assertNull(EncodingResolver.getEncoding(latin.toString(), "Plain Text"));
		assertNull(EncodingResolver.getEncoding("", null));
	}
}
