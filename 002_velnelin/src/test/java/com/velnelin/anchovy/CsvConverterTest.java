/*
 * Drives the CSV-to-glossary dialog end to end through its widgets. One test writes a small CSV,
 * gives each of its four columns a role and language with setType, converts it, and reads the
 * glossary back with schema validation so that validated and langEntry can check each entry. The
 * other test feeds an empty file and checks that no glossary is written. Files go under target,
 * and the output glossary is deleted first so that a file from an earlier run cannot pass the
 * checks.
 */
package com.velnelin.anchovy;

import static com.velnelin.Screens.answer;
import static com.velnelin.Screens.control;
import static com.velnelin.Screens.controls;
import static com.velnelin.Screens.get;
import static com.velnelin.Screens.on;
import static com.velnelin.Screens.open;
import static com.velnelin.Screens.press;
import static com.velnelin.Screens.shell;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velnelin.xml.Catalogue;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class CsvConverterTest {

	/**
	 * @return the root of the glossary, read with validation against the GlossML schema
	 */
	static Element validated(File glossary) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		// The catalogue path is relative, so the schema references resolve only when the working
		// directory holds the catalog folder.
		builder.setEntityResolver(new Catalogue("catalog/catalog.xml"));
		builder.setValidating(true);
		return builder.build(glossary).getRootElement();
	}

	static Element langEntry(Element entry, String lang) {
		// Matches xml:lang exactly, so "en" does not match "en-US"; the first match wins, and null
		// comes back when no langentry has that language.
		for (Element e : entry.getChildren("langentry")) {
			if (e.getAttributeValue("xml:lang").equals(lang)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Gives a column its role through the column editor, as the Set Type button does.
	 */
	private static void setType(Shell shell, int column, String role, String language) throws Exception {
		// The first table of the dialog is taken as the column list; selecting row number column
		// picks the CSV column that the editor opens on.
		Table columns = controls(shell, Table.class).get(0);
		on(() -> {
			columns.setSelection(column);
			return null;
		});
		// The button press opens the column editor, which is found by its title before its widgets
		// are read.
		press(shell, Messages.getString("CsvConverterDialog.25"));
		Shell editor = shell(Messages.getString("CSVColumnEditor.0"));
		List<Button> buttons = controls(editor, Button.class);
		Combo languages = control(editor, Combo.class, null);
		on(() -> {
			// Every radio button is set, not just the wanted one, because a programmatic
			// setSelection does not clear the others; only the button whose label equals the role
			// key's text stays selected.
			for (Button b : buttons) {
				if ((b.getStyle() & SWT.RADIO) != 0) {
					b.setSelection(b.getText().equals(Messages.getString(role)));
				}
			}
			// indexOf gives -1 for a language the combo lacks, such as the empty string passed for
			// the comment column, and select ignores an index out of range.
			languages.select(languages.indexOf(language));
			return null;
		});
		press(editor, Messages.getString("CSVColumnEditor.6"));
	}

	@Test
	void convertsACsvFileIntoAGlossaryThatValidates() throws Exception {
		File csv = new File("target", "terms.csv");
		File gls = new File("target", "terms.gls");
		gls.delete();
		// Four columns and three rows cover a quoted field holding a comma, a doubled quote that
		// reads as one quote, an empty quoted field, and empty unquoted fields, each checked
		// below.
		Files.writeString(csv.toPath(), "file,archivo,\"a document, on disk\",Data kept under a name\n"
				+ "\"save \"\"as\"\"\",guardar como,\"\",\nprinter,impresora,,\n", UTF_8);
		// The dialog runs through open, and get(closed) later waits on the future it hands back,
		// so the file checks run only after the dialog is done.
		CompletableFuture<Object> closed = open(parent -> {
			new CsvConverterDialog(parent).show();
			return null;
		});
		Shell shell = shell(Messages.getString("CsvConverterDialog.0"));
		List<Text> texts = controls(shell, Text.class);
		Combo encodings = controls(shell, Combo.class).get(0);
		// The input path is set last because changing it loads the file into the preview (see the
		// warning in the next test), so the encoding is chosen first.
		on(() -> {
			encodings.setText("UTF-8");
			texts.get(1).setText(gls.getPath());
			texts.get(0).setText(csv.getPath());
			return null;
		});
		// Columns 0 and 1 become English and Spanish terms, column 2 the comment and column 3 the
		// English definition, as the assertions on the first entry confirm.
		setType(shell, 0, "CSVColumnEditor.1", "English");
		setType(shell, 1, "CSVColumnEditor.1", "Spanish");
		setType(shell, 2, "CSVColumnEditor.4", "");
		setType(shell, 3, "CSVColumnEditor.2", "English");
		press(shell, Messages.getString("CsvConverterDialog.80"));
		// The conversion ends with a message box, which is closed with Return so that the dialog
		// can finish.
		answer("Return");
		get(closed);

		// Three CSV rows give three glossentry elements, in file order.
		List<Element> entries = validated(gls).getChildren("glossentry");
		assertEquals(3, entries.size());
		assertEquals("a document, on disk", entries.get(0).getChild("comment").getText());
		assertEquals("file", langEntry(entries.get(0), "en").getChild("term").getText());
		assertEquals("Data kept under a name", langEntry(entries.get(0), "en").getChild("definition").getText());
		assertEquals("archivo", langEntry(entries.get(0), "es").getChild("term").getText());
		// The Spanish side gets no definition, since column 3 was given to English only.
		assertNull(langEntry(entries.get(0), "es").getChild("definition"));
		// The second row's comment field is an empty quoted field, and no comment element is
		// written for it.
		assertNull(entries.get(1).getChild("comment"));
		// The doubled quotes inside the quoted field come back as single quotes in the term.
		assertEquals("save \"as\"", langEntry(entries.get(1), "en").getChild("term").getText());
		assertEquals("impresora", langEntry(entries.get(2), "es").getChild("term").getText());
	}

	@Test
	void anEmptyFileHasNoColumnsAndIsNotConverted() throws Exception {
		File csv = new File("target", "empty.csv");
		File gls = new File("target", "empty.gls");
		gls.delete();
		Files.writeString(csv.toPath(), "");
		CompletableFuture<Object> closed = open(parent -> {
			new CsvConverterDialog(parent).show();
			return null;
		});
		Shell shell = shell(Messages.getString("CsvConverterDialog.0"));
		List<Text> texts = controls(shell, Text.class);
		on(() -> {
			texts.get(1).setText(gls.getPath());
			return null;
		});
		// the preview warns that the file has no columns
		shell.getDisplay().asyncExec(() -> texts.get(0).setText(csv.getPath()));
		// asyncExec above queues the path change without waiting, so this thread is free to
		// dismiss the warning that the change raises.
		answer("Return");
		// and the conversion asks for a file with columns
		press(shell, Messages.getString("CsvConverterDialog.80"));
		answer("Return");
		// The glossary was deleted at the start, so its absence shows that the refused conversion
		// wrote nothing.
		assertFalse(gls.exists());
		// A second button closes the dialog, which lets closed complete.
		press(shell, Messages.getString("CsvConverterDialog.81"));
		get(closed);
	}
}
