package com.velnelin.util;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * The text form of the licence requests and replies: the UTF-8 bytes of a string as signed
 * decimals, each preceded by "|".
 */
public class StringConverter {

	private StringConverter() {
	}

	public static String encodeString(String source) throws UnsupportedEncodingException {
		StringBuilder buffer = new StringBuilder();
		for (byte b : source.getBytes("UTF-8")) { //$NON-NLS-1$
			// Bytes are signed, so "A" gives "|65" and "é" gives "|-61|-87".
			buffer.append('|').append(b);
		}
		return buffer.toString();
	}

	/**
	 * @throws UnsupportedEncodingException also when the text is not in this form
	 */
	public static String decodeString(String source) throws UnsupportedEncodingException {
		StringTokenizer tokens = new StringTokenizer(source, "|"); //$NON-NLS-1$
		// StringTokenizer skips empty tokens, so "||65" decodes to "A" and an empty string to an
		// empty string.
		byte[] bytes = new byte[tokens.countTokens()];
		try {
			for (int i = 0; i < bytes.length; i++) {
				// Spaces around a number are allowed; a value outside -128..127 is refused like
				// any other non-number.
				bytes[i] = Byte.parseByte(tokens.nextToken().trim());
			}
		} catch (NumberFormatException e) {
			throw new UnsupportedEncodingException(source);
		}
		return new String(bytes, "UTF-8"); //$NON-NLS-1$
	}
}
