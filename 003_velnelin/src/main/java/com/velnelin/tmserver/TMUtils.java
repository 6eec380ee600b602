package com.velnelin.tmserver;

import com.velnelin.util.TextUtil;
import com.velnelin.xml.Element;

/**
 * Text helpers for TM lookups.
 */
public class TMUtils {

	private TMUtils() {
	}

	/**
	 * @return the plain text of a source or target, without the native code that inline tags
	 *         hold, XML-escaped
	 */
	public static String pureText(Element e) {
		// Text is extracted before escaping, so only the plain text is escaped.
		return TextUtil.cleanString(TextUtil.extractText(e));
	}
}
