/*
 * Parses XML from a path, file, URL or stream into a Document tree. Each public build method ends
 * in the private build(InputSource), which sets up a new JDK SAX reader on every call from the
 * validating flag and resolver stored beforehand, then lets TreeHandler assemble the tree.
 * TreeHandler keeps a stack of open elements and buffers character data, so each run of text
 * between two pieces of markup becomes one text node.
 */
package com.velnelin.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Builds a Document with the JDK's SAX parser. Names are kept qualified as written, processing
 * instructions are kept in the prolog and inside elements, and text keeps its whitespace. A
 * validating builder checks the document against its DTD or XML Schema and throws on the first
 * error.
 */
public class SAXBuilder {

	private EntityResolver resolver;
	private boolean validating;

	public void setEntityResolver(EntityResolver resolver) {
		this.resolver = resolver;
	}

	public void setValidating(boolean validating) {
		this.validating = validating;
	}

	/**
	 * @param path a file-system path, absolute or relative to the working directory
	 */
	public Document build(String path) throws SAXException, IOException {
		return build(new File(path));
	}

	public Document build(File file) throws SAXException, IOException {
		// isFile refuses missing paths and folders up front, with a FileNotFoundException that
		// names the path.
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		try (InputStream in = new FileInputStream(file)) {
			InputSource source = new InputSource(in);
			// The absolute file URI becomes the system id, the base for relative DTD, entity and
			// schema references.
			source.setSystemId(file.getAbsoluteFile().toURI().toString());
			return build(source);
		}
	}

	public Document build(URL url) throws SAXException, IOException {
		try (InputStream in = url.openStream()) {
			InputSource source = new InputSource(in);
			source.setSystemId(url.toString());
			return build(source);
		}
	}

	public Document build(InputStream stream) throws SAXException, IOException {
		return build(new InputSource(stream));
	}

	private Document build(InputSource source) throws SAXException, IOException {
		XMLReader reader;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(validating);
			factory.setValidating(validating);
			reader = factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		if (validating) {
			// In namespace-aware mode this makes SAX report qualified names and xmlns attributes,
			// which the tree stores as written.
			reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			reader.setFeature("http://apache.org/xml/features/validation/schema", true);
			reader.setFeature("http://apache.org/xml/features/validation/dynamic", true);
			// CustomErrorHandler rethrows errors, so validation stops at the first one instead of
			// reporting it and going on.
			reader.setErrorHandler(new CustomErrorHandler());
		}
		if (resolver != null) {
			reader.setEntityResolver(resolver);
		}
		TreeHandler handler = new TreeHandler();
		reader.setContentHandler(handler);
		// The same handler also receives lexical events, which is how startDTD records the DOCTYPE
		// ids.
		reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
		reader.parse(source);
		return handler.doc;
	}

	private static class TreeHandler extends DefaultHandler2 {

		/**
		 * A placeholder root with an empty name; setRootElement replaces it when the first start
		 * tag arrives.
		 */
		Document doc = new Document(null, "", null, null);
		private Deque<Element> stack = new ArrayDeque<>();
		private StringBuilder text = new StringBuilder();

		/**
		 * Adds the characters read since the last markup as one text node.
		 */
		private void flushText() {
			if (text.length() > 0) {
				// Flushing at each start tag, end tag and inner PI keeps text in document order,
				// even when SAX splits one run over several calls.
				stack.peek().addContent(text.toString());
				text.setLength(0);
			}
		}

		@Override
		public void startDTD(String name, String publicId, String systemId) {
			doc.setDocType(publicId, systemId);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			flushText();
			Element e = new Element(qName);
			for (int i = 0; i < atts.getLength(); i++) {
				e.setAttribute(atts.getQName(i), atts.getValue(i));
			}
			if (stack.isEmpty()) {
				doc.setRootElement(e);
			} else {
				stack.peek().addContent(e);
			}
			stack.push(e);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			flushText();
			stack.pop();
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Character data outside the root element is dropped, since no element is open to hold
			// it.
			if (!stack.isEmpty()) {
				text.append(ch, start, length);
			}
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) {
			// Whitespace that a DTD marks as ignorable is still kept as text, so the tree
			// preserves it.
			characters(ch, start, length);
		}

		@Override
		public void processingInstruction(String target, String data) {
			PI pi = new PI(target, data);
			// A PI before or after the root goes to the document's list. Inside an element,
			// pending text is flushed first so the PI lands after it.
			if (stack.isEmpty()) {
				doc.addPI(pi);
			} else {
				flushText();
				stack.peek().addContent(pi);
			}
		}
	}
}
