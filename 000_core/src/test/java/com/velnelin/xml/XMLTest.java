/*
 * Tests of the XML package's parse and write cycle. Parsing is done either through a helper or
 * through SAXBuilder directly; XMLOutputter writes the document back. The tests cover processing
 * instructions, qualified attribute names and escaping, missing files, changing an element's
 * children, and DTD validation.
 */
package com.velnelin.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class XMLTest {

	/**
	 * The string is parsed as UTF-8 bytes, which is what XML assumes when the prolog names no
	 * encoding.
	 */
	private static Document parse(String xml) throws Exception {
		return new SAXBuilder().build(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void roundTripKeepsPIsQualifiedNamesAndEscapes() throws Exception {
		// There is one processing instruction before the root and one inside file, a default
		// namespace, an escaped attribute and mixed content.
		Document doc = parse("<?xml version=\"1.0\"?>\n<?stat a=\"1\"?>\n"
				+ "<xliff xmlns=\"urn:x\"><file original=\"a&amp;b\"><?xmoriginal a.xlf?>"
				+ "<source xml:lang=\"en\">x &lt; y <b>z</b></source></file></xliff>");
		Element file = doc.getRootElement().getChild("file");
		assertEquals("a&b", file.getAttributeValue("original"));
		assertEquals("a.xlf", file.getPI("xmoriginal").get(0).getData());
		assertEquals("en", file.getChild("source").getAttributeValue("xml:lang"));
		// A missing attribute yields an empty string, not null.
		assertEquals("", file.getAttributeValue("missing"));
		// The text includes the text inside the nested b element.
		assertEquals("x < y z", file.getChild("source").getText());
		file.setAttribute("title", "say \"hi\" & <go>");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XMLOutputter().output(doc, out);
		String written = out.toString(StandardCharsets.UTF_8);
		assertTrue(written.contains("<?stat a=\"1\"?>"), written);
		assertTrue(written.contains("<?xmoriginal a.xlf?>"), written);
		// In an attribute value, quotes, ampersands and both angle brackets are written as
		// entities.
		assertTrue(written.contains("title=\"say &quot;hi&quot; &amp; &lt;go&gt;\""), written);
		// In content, only the less-than sign needs escaping here; the b child is written back as
		// markup.
		assertTrue(written.contains("x &lt; y <b>z</b>"), written);

		Document again = parse(written);
		// The written document, with its added title, parses back to an equal root element.
		assertEquals(doc.getRootElement(), again.getRootElement());
		// The processing instruction that comes before the root stays at document level.
		assertEquals("stat", again.getPI().get(0).getTarget());
	}

	@Test
	void missingFileThrowsFileNotFound() {
		// Both the File overload and the String overload report a missing file this way.
		assertThrows(FileNotFoundException.class, () -> new SAXBuilder().build(new File("no/such.xml")));
		assertThrows(FileNotFoundException.class, () -> new SAXBuilder().build("no/such.xml"));
	}

	@Test
	void childrenAreACopyAndRemoveChildByNameRemovesAll() throws Exception {
		Element root = parse("<r><w>a</w><w>b</w><x/><w>c</w></r>").getRootElement();
		// Removing children by index while looping works only because getChildren returns a copy;
		// on the live list every other child would be skipped.
		List<Element> words = root.getChildren("w");
		for (int i = 0; i < words.size(); i++) {
			root.removeChild(words.get(i));
		}
		assertEquals("<r><x/></r>", root.toString());
		root = parse("<r><w>a</w><w>b</w><x/><w>c</w></r>").getRootElement();
		// Removing by name removes every child with that name, not only the first.
		root.removeChild("w");
		assertEquals("<r><x/></r>", root.toString());
	}

	@Test
	void validatingBuilderRefusesInvalidDocuments() throws Exception {
		// The DTD requires a to hold exactly one b, so the c child makes the document invalid.
		String xml = "<!DOCTYPE a [<!ELEMENT a (b)><!ELEMENT b EMPTY>]><a><c/></a>";
		SAXBuilder builder = new SAXBuilder();
		// Without validation the builder accepts the invalid document.
		assertEquals("a", builder.build(new ByteArrayInputStream(xml.getBytes())).getRootElement().getName());
		builder.setValidating(true);
		assertThrows(SAXException.class, () -> builder.build(new ByteArrayInputStream(xml.getBytes())));
	}
}
