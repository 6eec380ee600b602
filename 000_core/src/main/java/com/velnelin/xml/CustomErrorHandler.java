package com.velnelin.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Stops parsing at the first error, so invalid documents are refused; warnings are ignored.
 */
public class CustomErrorHandler implements ErrorHandler {

	@Override
	public void warning(SAXParseException exception) {
		// warnings do not make a document invalid
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		// Rethrowing ends the parse. A SAX reader with no handler only reports validity errors and
		// carries on.
		throw exception;
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		throw exception;
	}
}
