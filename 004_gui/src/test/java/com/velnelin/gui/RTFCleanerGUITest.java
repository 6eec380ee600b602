package com.velnelin.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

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
			Locale.setDefault(Locale.ENGLISH);
			new RTFCleanerGUI(new Shell(display));
			assertEquals("es", Locale.getDefault().getLanguage());
		} finally {
			display.dispose();
			Locale.setDefault(before);
		}
	}
}
