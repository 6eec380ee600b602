/*
 * Streams a TMX file through SAX and, with a stack, builds an Element tree only for each tu and
 * everything inside it. When a tu closes, it goes to the database with the source language taken
 * from the header. A header without srclang, or units that come before the header, keep the
 * default "*all*". Every unit adds to count, and a unit whose storeTU throws IOException also adds
 * to discarded. Every 50 units the progress dialog, when one is given, gets the file position as a
 * percentage.
 */
package com.velnelin.tmserver;

import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.xml.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a TMX file as a stream and hands each tu element to a database, with the header's source
 * language. A unit that the database refuses is counted as discarded.
 */
public class TMXReader extends DefaultHandler {

	private IDatabase db;
	private ProgressDialog dialog;
	private String srcLang = "*all*";
	/**
	 * Holds the open elements of the current tu, with the tu at the bottom; it is empty between
	 * units.
	 */
	private Deque<Element> stack = new ArrayDeque<>();
	private int count;
	private int discarded;
	/**
	 * Set by parse so that endElement can read the channel position for the progress bar.
	 */
	private FileInputStream input;
	private long length;

	public TMXReader(IDatabase db, ProgressDialog dialog) {
		this.db = db;
		this.dialog = dialog;
	}

	public void parse(File file) throws SAXException, IOException {
		try (FileInputStream in = new FileInputStream(file)) {
			input = in;
			// At least 1, so that the percentage below never divides by zero for an empty file.
			length = Math.max(1, file.length());
			SAXParserFactory factory = SAXParserFactory.newInstance();
			XMLReader reader = factory.newSAXParser().getXMLReader();
			// the TMX DTD is not needed to read the units
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// External entities are not fetched, so a unit reads the same without network or disk
			// access.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setContentHandler(this);
			InputSource source = new InputSource((InputStream) in);
			// The system id lets the parser resolve relative references against the file's own
			// folder.
			source.setSystemId(file.getAbsoluteFile().toURI().toString());
			reader.parse(source);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * @return the units read, discarded ones included
	 */
	public int getCount() {
		return count;
	}

	public int getdiscared() {
		return discarded;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if (qName.equals("header")) {
			srcLang = atts.getValue("srclang") == null ? srcLang : atts.getValue("srclang");
		}
		// Outside a unit, only a tu starts a tree; header, body and other elements are skipped.
		if (stack.isEmpty() && !qName.equals("tu")) {
			return;
		}
		Element e = new Element(qName);
		for (int i = 0; i < atts.getLength(); i++) {
			e.setAttribute(atts.getQName(i), atts.getValue(i));
		}
		// A nested element is attached to its parent before it becomes the new top.
		if (!stack.isEmpty()) {
			stack.peek().addContent(e);
		}
		stack.push(e);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (stack.isEmpty()) {
			return;
		}
		Element e = stack.pop();
		// An empty stack after the pop means the popped element was the tu itself.
		if (stack.isEmpty()) {
			count++;
			try {
				db.storeTU(e, srcLang);
			} catch (IOException ex) {
				discarded++;
			}
			// For example, at position 5000 of a 20000-byte file the bar gets 5000*100/20000 = 25.
			if (dialog != null && count % 50 == 0) {
				try {
					dialog.updateProgress((int) (input.getChannel().position() * 100 / length));
				} catch (IOException ex) {
					// the bar only shows progress
				}
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int len) {
		// Text outside a unit, such as whitespace between tu elements, is dropped.
		if (!stack.isEmpty()) {
			stack.peek().addContent(new String(ch, start, len));
		}
	}
}
