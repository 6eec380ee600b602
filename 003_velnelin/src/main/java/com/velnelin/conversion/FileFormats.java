package com.velnelin.conversion;

import java.util.Locale;

/**
 * The document formats that can be converted to XLIFF: their names, as the format combos show
 * them and the converter takes them, and the file patterns of each, in the same order.
 */
public class FileFormats {

	/**
	 * The order here must match EXTENSIONS and EXTENSION_NAMES, which are looked up by the same
	 * index.
	 */
	public static String[] formats = { "Plain Text", "HTML Page", "XML Document" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private static final String[] EXTENSIONS = { "*.txt", "*.html;*.htm", "*.xml" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private static final String[] EXTENSION_NAMES = { "Plain Text Files [*.txt]", "HTML Pages [*.html, *.htm]", //$NON-NLS-1$ //$NON-NLS-2$
			"XML Documents [*.xml]" }; //$NON-NLS-1$

	private FileFormats() {
	}

	public static String[] getMonolingualFormats() {
		// Returns clones, so a caller's changes stay out of the shared arrays.
		return formats.clone();
	}

	public static String[] getMonolingualExtensions() {
		return EXTENSIONS.clone();
	}

	public static String[] getMonolingualExtensionNames() {
		return EXTENSION_NAMES.clone();
	}

	/**
	 * @return the format whose patterns match the file name's extension, or null when none does
	 */
	public static String detectFormat(String file) {
		// Lowercased with a fixed locale, so matching ignores case whatever the default locale is.
		String name = file.toLowerCase(Locale.ENGLISH);
		for (int i = 0; i < formats.length; i++) {
			for (String pattern : EXTENSIONS[i].split(";")) { //$NON-NLS-1$
				// substring(1) drops the "*", so "Index.HTM" ends with ".htm" and gives "HTML
				// Page".
				if (name.endsWith(pattern.substring(1))) {
					return formats[i];
				}
			}
		}
		return null;
	}
}
