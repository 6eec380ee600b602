/*
 * Drives the CSV converter dialog through Screens on the shared UI thread. One test imports a
 * two-column file into a fresh internal memory and reads the stored units back by concordance
 * search. The other gives the dialog a missing file and checks that a message appears only after
 * the file is tested, and that the column list then stays empty.
 */
package com.velnelin.csv;

import static com.velnelin.Screens.answer;
import static com.velnelin.Screens.control;
import static com.velnelin.Screens.controls;
import static com.velnelin.Screens.get;
import static com.velnelin.Screens.messageShown;
import static com.velnelin.Screens.on;
import static com.velnelin.Screens.open;
import static com.velnelin.Screens.press;
import static com.velnelin.Screens.shell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.velnelin.Screens;
import com.velnelin.db.TU;
import com.velnelin.tmserver.SwordfishTM;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

class CsvTest {

	/**
	 * Gives the selected column of the dialog's column list the language through the column editor.
	 */
	static void setLanguage(Shell shell, Table columns, int column, String language) throws Exception {
		// The column editor works on the selected row of the column list, so the selection is set
		// first on the UI thread.
		on(() -> {
			columns.setSelection(column);
			return null;
		});
		press(shell, Messages.getString("CsvConverterDialog.12"));
		Shell editor = shell(Messages.getString("CSVColumnEditor.0"));
		Combo languages = control(editor, Combo.class, null);
		on(() -> {
			languages.select(languages.indexOf(language));
			return null;
		});
		press(editor, Messages.getString("CSVColumnEditor.4"));
	}

	@Test
	void importsABilingualFileWithQuotedCommasIntoAMemory() throws Exception {
		String db = Screens.createMemory();
		File csv = new File("target", "terms.csv");
		// The four rows hold a quoted comma, doubled quotes inside quotes, a row with a single
		// column, and non-ASCII text.
		Files.writeString(csv.toPath(), "\"Hello, world\",Hallo Welt\n\"Say \"\"yes\"\"\",Sag ja\nno second column\n"
				+ "Open the file,Öffnen Sie die Datei\n");
		try {
			AtomicReference<CsvConverterDialog> dialog = new AtomicReference<>();
			CompletableFuture<Object> closed = open(parent -> {
				dialog.set(new CsvConverterDialog(parent));
				dialog.get().show();
				return null;
			});
			Shell shell = shell(Messages.getString("CsvConverterDialog.0"));
			List<Combo> combos = controls(shell, Combo.class);
			on(() -> {
				// In layout order, the first combo takes the database and the second the encoding.
				combos.get(0).setText(db);
				combos.get(1).setText("UTF-8");
				dialog.get().csvText.setText(csv.getAbsolutePath());
				return null;
			});
			List<Label> counts = controls(shell, Label.class);
			// The label second from the end shows the row count, and the single-column row counts
			// too, giving 4.
			assertEquals("Rows: 4", on(() -> counts.get(counts.size() - 2).getText()));
			Table columns = controls(shell, Table.class).get(0);
			setLanguage(shell, columns, 0, "English (United States)");
			setLanguage(shell, columns, 1, "German (Germany)");
			press(shell, Messages.getString("CsvConverterDialog.34"));
			// Return takes the default button of the message box shown after the conversion; after
			// that, the dialog's show returns and closed completes.
			answer("Return");
			get(closed);

			SwordfishTM tm = new SwordfishTM(db, 0);
			try {
				// Only the first row contains "world", and its comma stays inside the source text.
				Vector<TU> found = tm.concordanceSearch("world", "en-US", 10, false, false);
				assertEquals(1, found.size());
				assertEquals("Hello, world", found.get(0).getTuvs().get("en-US").getPureText());
				assertEquals("Hallo Welt", found.get(0).getTuvs().get("de-DE").getPureText());
				// The doubled quotes are stored as single quote marks.
				TU yes = tm.concordanceSearch("Say \"yes\"", "en-US", 10, false, true).get(0);
				assertEquals("Say \"yes\"", yes.getTuvs().get("en-US").getPureText());
				assertEquals("Sag ja", yes.getTuvs().get("de-DE").getPureText());
				// All four first-column texts contain "e", but only three are found, so the row
				// without a second column was not stored.
				assertEquals(3, tm.concordanceSearch("e", "en-US", 10, false, false).size());
			} finally {
				tm.close();
			}
		} finally {
			// The memory is deleted even when an assertion above fails.
			Screens.deleteMemory(db);
		}
	}

	@Test
	void anUnreadableFileIsReportedOnTestOnly() throws Exception {
		AtomicReference<CsvConverterDialog> dialog = new AtomicReference<>();
		CompletableFuture<Object> closed = open(parent -> {
			dialog.set(new CsvConverterDialog(parent));
			dialog.get().show();
			return null;
		});
		Shell shell = shell(Messages.getString("CsvConverterDialog.0"));
		on(() -> {
			dialog.get().csvText.setText(new File("target", "missing.csv").getAbsolutePath());
			return null;
		});
		// Setting the path alone opens no message box.
		assertFalse(messageShown());
		press(shell, Messages.getString("CsvConverterDialog.33"));
		// Testing the missing file raises a message box, which Return dismisses.
		answer("Return");
		Table columns = controls(shell, Table.class).get(0);
		assertEquals(0, on(() -> columns.getItemCount()));
		press(shell, Messages.getString("CsvConverterDialog.35"));
		get(closed);
	}
}
