/*
 * Starts the viewer on a properties file on its own thread and reads the rows of the first visible
 * table, checking that comments are skipped, '=', ':' and blank separators are read, continuation
 * lines are joined and UTF-8 text survives, in file order. The second test checks each offered
 * language has its own bundle with the English keys.
 */
package com.velnelin.propviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropViewerTest {

	@Test
	void showsEveryEntryOfTheFileGivenAtStartInFileOrder(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("messages.properties");
		// The file is UTF-8, so "café=crème" tests the viewer's charset; in "mid value with =
		// sign" the space is the separator, so the = belongs to the value.
		Files.write(file, ("# comment\nzeta=last letter\nalpha: first\n! other comment\nmid value with = sign\n"
				+ "long = one \\\n  two\ncafé=crème\n").getBytes(StandardCharsets.UTF_8));
		Thread program = new Thread(() -> PropViewer.main(new String[] { file.toString() }));
		program.start();
		List<String> rows = new ArrayList<>();
		// Polls every 100 ms for at most 200 tries, ending once rows were read.
		for (int i = 0; i < 200 && rows.isEmpty(); i++) {
			Thread.sleep(100);
			Display display = Display.findDisplay(program);
			if (display == null) {
				continue;
			}
			try {
				display.syncExec(() -> {
					for (Shell shell : display.getShells()) {
						for (Control c : shell.getChildren()) {
							// Only direct children of a visible shell are searched, and the shell
							// is disposed once its rows are read.
							if (c instanceof Table && shell.isVisible()) {
								for (TableItem item : ((Table) c).getItems()) {
									rows.add(item.getText(0) + "|" + item.getText(1));
								}
								shell.dispose();
							}
						}
					}
				});
			} catch (RuntimeException e) {
				// the display is still being set up
			}
		}
		// The ten-second bound keeps a viewer that does not end from stopping the run.
		program.join(10000);
		assertEquals(List.of("zeta|last letter", "alpha|first", "mid|value with = sign", "long|one two",
				"café|crème"), rows);
	}

	@Test
	void everyOfferedLanguageHasItsOwnBundleWithEveryKey() throws Exception {
		Set<Object> english = keys("");
		for (String code : new String[] { "es", "pl", "ja", "zh-cn", "zh-tw" }) {
			ResourceBundle bundle = ResourceBundle.getBundle("com.velnelin.propviewer.propviewer", new Locale(code));
			// A fallback to another locale would show here as a mismatch.
			assertEquals(new Locale(code), bundle.getLocale());
			assertEquals(english, keys("_" + code), code);
		}
	}

	private Set<Object> keys(String suffix) throws Exception {
		Properties p = new Properties();
		try (InputStream in = getClass().getResourceAsStream("propviewer" + suffix + ".properties")) {
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return p.keySet();
	}
}
