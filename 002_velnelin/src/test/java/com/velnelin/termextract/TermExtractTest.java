/*
 * Runs term extraction on a generated plain-text file, then works the selection table. The test
 * reads each term with its frequency, sorts on two columns, unticks two terms and saves. The
 * written glossary is read with schema validation and must hold exactly the terms still ticked,
 * one langentry term each. The sort checks rely on each row's check box being a separate Button,
 * kept in the item's data under the key selected.
 */
package com.velnelin.termextract;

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

import com.velnelin.xml.Catalogue;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class TermExtractTest {

	@Test
	void listsTheFrequentTermsOfAPlainTextAndSavesTheTickedOnes() throws Exception {
		File doc = new File("target", "manual.txt");
		File gls = new File("target", "manual.gls");
		gls.delete();
		// Three lines carry "glossary term" once each and 120 paragraphs carry "translation
		// memory", giving the frequencies 3 and 120 asserted below; the segment numbers make each
		// paragraph differ.
		StringBuilder text = new StringBuilder("A glossary term.\nEach glossary term.\n\nThe glossary term.\n\n");
		for (int i = 0; i < 120; i++) {
			text.append("The translation memory stores segment " + i + ".\n\n");
		}
		Files.writeString(doc.toPath(), text, UTF_8);
		CompletableFuture<Object> closed = open(parent -> {
			new TermExtractDialog(parent).show();
			return null;
		});
		Shell shell = shell(Messages.getString("TermExtractDialog.0"));
		List<Text> texts = controls(shell, Text.class);
		List<Combo> combos = controls(shell, Combo.class);
		List<Spinner> spinners = controls(shell, Spinner.class);
		on(() -> {
			texts.get(0).setText(doc.getPath());
			texts.get(1).setText(gls.getPath());
			combos.get(0).setText("Plain Text");
			combos.get(1).setText("English");
			combos.get(2).setText("UTF-8");
			spinners.get(3).setSelection(1000);
			return null;
		});
		press(shell, Messages.getString("TermExtractDialog.15"));
		Shell selection = shell(Messages.getString("ConceptSelectionDialog.0"));
		Table table = control(selection, Table.class, null);
		// Maps each row's column 1 text to its column 2 text, which the assertions read as term
		// and frequency; a duplicated term would keep only its last row.
		Map<String, String> rows = on(() -> {
			Map<String, String> found = new HashMap<>();
			for (TableItem item : table.getItems()) {
				found.put(item.getText(1), item.getText(2));
			}
			return found;
		});
		assertEquals("120", rows.get("translation memory"));
		assertEquals("3", rows.get("glossary term"));
		// a sort on each header drops the rows with their check boxes; two terms unticked after it
		int boxes = on(() -> {
			// notifyListeners fires each header's selection handlers as a click would, so the
			// table is sorted twice before the boxes are touched.
			table.getColumn(1).notifyListeners(SWT.Selection, new Event());
			table.getColumn(2).notifyListeners(SWT.Selection, new Event());
			for (TableItem item : table.getItems()) {
				// The check box is reached through the item's data rather than the item itself,
				// because it is a separate Button control.
				if (item.getText(1).equals("glossary term") || item.getText(1).equals("translation memory")) {
					((Button) item.getData("selected")).setSelection(false);
				}
			}
			// getChildren counts the Button controls left in the table, and that count must equal
			// the rows read before sorting, so the sorts neither lost nor added a box.
			return table.getChildren().length;
		});
		assertEquals(rows.size(), boxes);
		press(selection, Messages.getString("ConceptSelectionDialog.4"));
		// Saving ends with a message box, which is closed with Return so that the dialog can
		// finish.
		answer("Return");
		get(closed);

		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(new Catalogue("catalog/catalog.xml"));
		builder.setValidating(true);
		Element root = builder.build(gls).getRootElement();
		assertEquals("en", root.getAttributeValue("srclang"));
		// The root's schemaLocation attribute must match this exact value.
		assertEquals("http://www.velnelin.com/gml GlossML.xsd", root.getAttributeValue("xsi:schemaLocation"));
		List<String> terms = new ArrayList<>();
		for (Element entry : root.getChildren("glossentry")) {
			terms.add(entry.getChild("langentry").getChild("term").getText());
		}
		// Removing the two unticked terms from rows leaves the expected terms; comparing sizes as
		// well as sets catches a term written twice.
		rows.keySet().removeAll(List.of("glossary term", "translation memory"));
		assertEquals(rows.size(), terms.size());
		assertEquals(rows.keySet(), new HashSet<>(terms));
	}
}
