package com.velnelin.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a Document as UTF-8: the XML declaration, the DOCTYPE when the document has ids, the
 * document's processing instructions and the root element. Text is written exactly as stored.
 */
public class XMLOutputter {

	/**
	 * Text nodes, including the line breaks callers add for layout, are always written as stored,
	 * so both values keep the whitespace as written.
	 */
	public void preserveSpace(boolean value) {
		// nothing to change: no indentation is ever added or removed
	}

	/**
	 * Writes the document; the caller closes the stream.
	 */
	public void output(Document doc, OutputStream out) throws IOException {
		// The writer is flushed but never closed, because closing it would close the caller's
		// stream.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		Element root = doc.getRootElement();
		if (doc.getPublicId() != null) {
			// In XML a public id must be followed by a system id, so "" is written when none is
			// set.
			writer.write("<!DOCTYPE " + root.getName() + " PUBLIC \"" + doc.getPublicId() + "\" \""
					+ (doc.getSystemId() == null ? "" : doc.getSystemId()) + "\">\n");
		} else if (doc.getSystemId() != null) {
			writer.write("<!DOCTYPE " + root.getName() + " SYSTEM \"" + doc.getSystemId() + "\">\n");
		}
		for (PI pi : doc.getPI()) {
			writer.write(pi.toString() + "\n");
		}
		// The element is written with no indentation; line breaks appear only where text nodes
		// hold them.
		writer.write(root.toString());
		writer.write("\n");
		// Without this flush the bytes would stay in the writer's buffer, since the writer is
		// never closed.
		writer.flush();
	}
}
