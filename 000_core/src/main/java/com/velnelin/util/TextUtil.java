package com.velnelin.util;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Pattern;

import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.TextNode;
import com.velnelin.xml.XMLNode;

/**
 * Text helpers and language data. Language names, codes and writing direction come from
 * lib/langCodes.xml in the working directory, whose entries read
 * {@code <lang code="..." bidi="Yes|No">name</lang>}; the file is read again when it changes.
 */
public class TextUtil {

	private static final String LANG_CODES = "lib/langCodes.xml";
	private static long loaded = -1;
	private static TreeMap<String, String> names = new TreeMap<>();
	private static TreeMap<String, Boolean> bidi = new TreeMap<>();

	private TextUtil() {
	}

	/**
	 * Escapes the XML markup characters, the double quote included, and drops characters that XML
	 * does not allow.
	 */
	public static String cleanString(String input) {
		StringBuilder b = new StringBuilder(input.length());
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			// Controls other than tab, line feed and carriage return, and U+FFFE and U+FFFF, are
			// not allowed in XML 1.0 and are dropped.
			if (c < 0x20 && c != '\t' && c != '\n' && c != '\r' || c == 0xFFFE || c == 0xFFFF) {
				continue;
			}
			b.append(c);
		}
		// true also escapes the double quote, so the result fits inside a double-quoted attribute.
		return TextNode.escape(b.toString(), true);
	}

	private static synchronized void loadLanguages() {
		File file = new File(LANG_CODES);
		// The file is read only when its modification time differs from the last load. A missing
		// file reports 0, so after one failed attempt it counts as loaded and empty until it
		// appears.
		if (file.lastModified() == loaded) {
			return;
		}
		// The new maps replace the old ones only after reading. A file that fails midway keeps the
		// entries read before the error.
		TreeMap<String, String> newNames = new TreeMap<>();
		TreeMap<String, Boolean> newBidi = new TreeMap<>();
		try {
			for (Element e : new SAXBuilder().build(file).getRootElement().getChildren("lang")) {
				newNames.put(e.getAttributeValue("code"), e.getText().trim());
				// Only the exact value "Yes" marks a right-to-left language. A missing bidi
				// attribute reads as "" and counts as No.
				newBidi.put(e.getAttributeValue("code"), e.getAttributeValue("bidi").equals("Yes"));
			}
		} catch (Exception e) {
			// no language data: names fall back to the codes
		}
		names = newNames;
		bidi = newBidi;
		loaded = file.lastModified();
	}

	/**
	 * @return the display names of all languages, sorted
	 */
	public static String[] getLanguageNames() {
		loadLanguages();
		String[] result = names.values().toArray(new String[names.size()]);
		// The order is by display name, ignoring case, not by code.
		Arrays.sort(result, String.CASE_INSENSITIVE_ORDER);
		return result;
	}

	/**
	 * @return the display name of the code, or the code itself when it is not listed
	 */
	public static String getLanguageName(String code) {
		loadLanguages();
		String name = names.get(code);
		return name != null ? name : code;
	}

	/**
	 * @return the code of a display name, or the name itself when it is not listed
	 */
	public static String getLanguageCode(String name) {
		loadLanguages();
		for (String code : names.keySet()) {
			// The comparison is exact and case-sensitive. With duplicate names, the code that
			// sorts first wins.
			if (names.get(code).equals(name)) {
				return code;
			}
		}
		return name;
	}

	/**
	 * @return true for a right-to-left language; a code with a region falls back to its language
	 */
	public static boolean isBiDiLanguage(String code) {
		loadLanguages();
		Boolean value = bidi.get(code);
		if (value == null && code.indexOf('-') != -1) {
			// For "ar-EG" this looks up "ar" when "ar-EG" itself is not listed.
			value = bidi.get(code.substring(0, code.indexOf('-')));
		}
		return value != null && value;
	}

	public static String[] getPageCodes() {
		// Names of every charset this JVM supports, in the map's case-insensitive order.
		return Charset.availableCharsets().keySet().toArray(new String[0]);
	}

	/**
	 * @param file a list of {@code <lang code="...">name</lang>} entries, such as lib/ISO639-1.xml
	 * @return the name of the language code, or "" when it is not listed
	 */
	public static String getISO639(String code, String file) {
		try {
			// The list is parsed again on every call.
			for (Element e : new SAXBuilder().build(file).getRootElement().getChildren("lang")) {
				// Codes compare ignoring case, so "EN" matches "en".
				if (e.getAttributeValue("code").equalsIgnoreCase(code)) {
					return e.getText().trim();
				}
			}
		} catch (Exception e) {
			// an unreadable list knows no code
		}
		return "";
	}

	/**
	 * @return the English name of an ISO 3166 country code, or "" when it is not one
	 */
	public static String getCountryName(String code) {
		// getISOCountries lists upper-case two-letter codes, so "de" gives "Germany" and a
		// three-letter code gives "".
		if (!Arrays.asList(Locale.getISOCountries()).contains(code.toUpperCase())) {
			return "";
		}
		return new Locale("", code.toUpperCase()).getDisplayCountry(Locale.ENGLISH);
	}

	/**
	 * @return the plain text of a term or segment, without the native code of inline tags
	 */
	public static String extractText(Element e) {
		StringBuilder b = new StringBuilder();
		for (XMLNode n : e.getContent()) {
			if (n.getNodeType() == XMLNode.TEXT_NODE) {
				b.append(((TextNode) n).getText());
			} else if (n.getNodeType() == XMLNode.ELEMENT_NODE) {
				String name = ((Element) n).getName();
				// The content of ph, bpt, ept and it is native code and is skipped. Every other
				// element adds its text.
				if (!name.equals("ph") && !name.equals("bpt") && !name.equals("ept") && !name.equals("it")) {
					b.append(extractText((Element) n));
				}
			}
		}
		return b.toString();
	}

	/**
	 * @return the text with each run of whitespace made one space, trimmed
	 */
	public static String normalise(String text) {
		return text.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Splits on a literal separator; empty fields, trailing ones too, are kept.
	 */
	public static String[] split(String text, String separator) {
		// Pattern.quote makes separators such as "." or "|" literal. The limit -1 keeps trailing
		// empty fields, so "a,,b," gives four fields.
		return text.split(Pattern.quote(separator), -1);
	}

	/**
	 * @return an elapsed time as h:mm:ss
	 */
	public static String calcTime(long millis) {
		long seconds = millis / 1000;
		// 3725000 ms gives 1:02:05. Hours are not wrapped at 24.
		return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
