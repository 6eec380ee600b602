/*
 * Checks that a language saved as a preference becomes the default locale when the next window is
 * built, and that each offered language has its own bundle with exactly the English file's keys.
 * The first test restores the default locale and disposes its display in finally, so a failure
 * leaks neither into later tests.
 */
package com.velnelin.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class RTFCleanerGUITest {

	@Test
	void theChosenLanguageIsUsedAtTheNextStart() {
		Locale before = Locale.getDefault();
		Display display = new Display();
		try {
			new RTFCleanerGUI(new Shell(display)).savePreferences("language", "es");
			// Resetting to English before the second window is built means only the saved
			// preference can bring the locale back to "es".
			Locale.setDefault(Locale.ENGLISH);
			new RTFCleanerGUI(new Shell(display));
			assertEquals("es", Locale.getDefault().getLanguage());
		} finally {
			display.dispose();
			Locale.setDefault(before);
		}
	}

	@Test
	void everyOfferedLanguageHasItsOwnBundleWithEveryKey() throws Exception {
		Set<Object> english = keys("");
		for (String code : new String[] { "es", "pl", "ja", "zh-cn", "zh-tw" }) {
			ResourceBundle bundle = ResourceBundle.getBundle("com.velnelin.gui.rtfcleanergui", new Locale(code));
			// getBundle falls back to a parent or the default locale when no file matches, so
			// comparing the bundle's locale catches a missing translation file.
			assertEquals(new Locale(code), bundle.getLocale());
			assertEquals(english, keys("_" + code), code);
		}
	}

	private Set<Object> keys(String suffix) throws Exception {
		Properties p = new Properties();
		// The name is resolved against this class's package, and the UTF-8 reader replaces the ISO
		// 8859-1 that Properties.load uses for a bare stream.
		try (InputStream in = getClass().getResourceAsStream("rtfcleanergui" + suffix + ".properties")) {
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return p.keySet();
	}
}
