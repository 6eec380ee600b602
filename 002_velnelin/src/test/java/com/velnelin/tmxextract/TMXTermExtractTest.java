/*
 * Writes small English-to-Spanish TMX files and drives the TMX term-pair dialog over them. One
 * test reviews the extracted pairs, unticks one after a sort and checks that only the other is
 * exported. Another presses one more button before extracting and expects common words to be
 * paired. A third checks that a TMX with no units and a file that is not a TMX each give a message
 * and write nothing. openDialog stores the dialog's future in closed, which each test waits on at
 * the end.
 */
package com.velnelin.tmxextract;

import static com.velnelin.Screens.answer;
import static com.velnelin.Screens.control;
import static com.velnelin.Screens.controls;
import static com.velnelin.Screens.get;
import static com.velnelin.Screens.isOpen;
import static com.velnelin.Screens.on;
import static com.velnelin.Screens.open;
import static com.velnelin.Screens.press;
import static com.velnelin.Screens.shell;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelin.xml.Catalogue;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class TMXTermExtractTest {

	/**
	 * "file" and "archivo" share five units and "server" and "servidor" four, while "the" is in
	 * all seven and "el" in six, so only common words compete with the two expected pairs.
	 */
	private static final String[][] UNITS = { { "Open the file menu.", "Abra el menú archivo." },
			{ "Save the file before you close it.", "Guarde el archivo antes de cerrarlo." },
			{ "The file is on the server.", "El archivo está en el servidor." },
			{ "Connect to the server.", "Conéctese al servidor." },
			{ "The server stores the file.", "El servidor guarda el archivo." },
			{ "Restart the server now.", "Reinicie el servidor ahora." }, { "Print the file.", "Imprima el archivo." } };

	/**
	 * Set by each openDialog call and waited on at the end of the test, so each test tracks one
	 * dialog.
	 */
	private CompletableFuture<Object> closed;

	/**
	 * Writes a TMX of the units and opens the dialog on it, English to Spanish.
	 */
	private Shell openDialog(String name, String[][] units, File gls) throws Exception {
		// Segment texts are appended unescaped, so the units must hold no markup characters such
		// as < or &.
		StringBuilder tmx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tmx SYSTEM \"tmx14.dtd\">\n"
				+ "<tmx version=\"1.4\"><header srclang=\"en\"/><body>\n");
		for (String[] unit : units) {
			tmx.append("<tu><tuv xml:lang=\"en\"><seg>" + unit[0] + "</seg></tuv><tuv xml:lang=\"es\"><seg>" + unit[1]
					+ "</seg></tuv></tu>\n");
		}
		File file = new File("target", name);
		Files.writeString(file.toPath(), tmx.append("</body></tmx>\n"), UTF_8);
		// Deleting the old glossary lets the tests use its absence to show that nothing was
		// exported.
		gls.delete();
		closed = open(parent -> {
			new TMXTermExtractDialog(parent).show();
			return null;
		});
		Shell shell = shell(Messages.getString("TMXTermExtractDialog.0"));
		List<Text> texts = controls(shell, Text.class);
		List<Combo> combos = controls(shell, Combo.class);
		on(() -> {
			texts.get(0).setText(file.getPath());
			texts.get(1).setText(gls.getPath());
			// Combo 0 takes the source language and combo 1 the target, matching the en-then-es
			// order checked in the export.
			combos.get(0).setText("English");
			combos.get(1).setText("Spanish");
			return null;
		});
		return shell;
	}

	/**
	 * @return the pairs the review window lists, as source|target
	 */
	private static List<String> pairs(Shell editor) throws Exception {
		Table table = control(editor, Table.class, null);
		return on(() -> {
			List<String> found = new ArrayList<>();
			for (TableItem item : table.getItems()) {
				// Columns 4 and 5 hold the source and target term of each row.
				found.add(item.getText(4) + "|" + item.getText(5));
			}
			return found;
		});
	}

	@Test
	void extractsTermPairsFromATmxAndExportsThem() throws Exception {
		File gls = new File("target", "pairs.gls");
		Shell shell = openDialog("pairs.tmx", UNITS, gls);
		press(shell, Messages.getString("TMXTermExtractDialog.20"));
		Shell editor = shell(Messages.getString("ExtractedTermsEditor.0"));
		// Exactly these two pairs come out, in this order; "the"/"el" is absent here but appears
		// in the next test once the extra button has been pressed.
		assertEquals(List.of("file|archivo", "server|servidor"), pairs(editor));
		// a sort on Score drops the rows with their check boxes; one pair unticked after it
		Table table = control(editor, Table.class, null);
		assertEquals(2, (int) on(() -> {
			// Sorting fires the column 1 header's handlers; the child count of 2 then shows that
			// both check boxes survived the sort, and the file pair is unticked through its box in
			// the item data.
			table.getColumn(1).notifyListeners(SWT.Selection, new Event());
			for (TableItem item : table.getItems()) {
				if (item.getText(4).equals("file")) {
					((Button) item.getData("selected")).setSelection(false);
				}
			}
			return table.getChildren().length;
		}));
		press(editor, Messages.getString("ExtractedTermsEditor.4"));
		// Exporting ends with a message box, which is closed with Return before waiting for the
		// dialog.
		answer("Return");
		get(closed);

		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(new Catalogue("catalog/catalog.xml"));
		builder.setValidating(true);
		List<String> written = new ArrayList<>();
		for (Element entry : builder.build(gls).getRootElement().getChildren("glossentry")) {
			List<Element> langs = entry.getChildren("langentry");
			// Each entry is flattened to lang:term|lang:term from its first two langentry
			// elements, in document order.
			written.add(langs.get(0).getAttributeValue("xml:lang") + ":" + langs.get(0).getChild("term").getText() + "|"
					+ langs.get(1).getAttributeValue("xml:lang") + ":" + langs.get(1).getChild("term").getText());
		}
		// Only the server pair is written, since the file pair was unticked.
		assertEquals(List.of("en:server|es:servidor"), written);
	}

	@Test
	void withoutStopWordsCommonWordsArePairedToo() throws Exception {
		Shell shell = openDialog("common.tmx", UNITS, new File("target", "common.gls"));
		press(shell, Messages.getString("TMXTermExtractDialog.13"));
		press(shell, Messages.getString("TMXTermExtractDialog.20"));
		Shell editor = shell(Messages.getString("ExtractedTermsEditor.0"));
		// contains rather than equals: the order of the pairs and the full list are not checked
		// here.
		assertTrue(pairs(editor).contains("the|el"));
		// This editor button closes the review window, and the dialog then finishes so that closed
		// completes.
		press(editor, Messages.getString("ExtractedTermsEditor.5"));
		get(closed);
	}

	@Test
	void aTmxWithoutUnitsOrAFileThatIsNoTmxGivesAMessage() throws Exception {
		File gls = new File("target", "none.gls");
		// A TMX with no units gives an empty review table; exporting it raises a message instead
		// of writing a file, and the main dialog stays open.
		Shell shell = openDialog("none.tmx", new String[0][], gls);
		press(shell, Messages.getString("TMXTermExtractDialog.20"));
		Shell editor = shell(Messages.getString("ExtractedTermsEditor.0"));
		assertEquals(List.of(), pairs(editor));
		press(editor, Messages.getString("ExtractedTermsEditor.4"));
		answer("Return");
		assertFalse(gls.exists());
		assertTrue(isOpen(shell));

		File other = new File("target", "other.xml");
		// A well-formed XML file that is not a TMX: extraction answers with a message, and the
		// dialog still stays open for another try.
		Files.writeString(other.toPath(), "<glossary/>", UTF_8);
		Text source = controls(shell, Text.class).get(0);
		on(() -> {
			source.setText(other.getPath());
			return null;
		});
		press(shell, Messages.getString("TMXTermExtractDialog.20"));
		answer("Return");
		assertTrue(isOpen(shell));
		// A third button closes the dialog, and gls is checked again to show that neither attempt
		// left a file.
		press(shell, Messages.getString("TMXTermExtractDialog.34"));
		get(closed);
		assertFalse(gls.exists());
	}
}
