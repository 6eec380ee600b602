/*
 * Drives the term dialogs through the Screens helpers. Each test opens a dialog from a function
 * and keeps the future that open returns. It then finds shells and presses buttons by their
 * localised Messages labels, waits on the future with get, and checks what was stored in a memory
 * or in the preferences directory. The tests that add terms create a memory with
 * Screens.createMemory and delete it in finally, so a failing assertion still removes it.
 */
package com.velnelin.term;

import static com.velnelin.Screens.answer;
import static com.velnelin.Screens.controls;
import static com.velnelin.Screens.get;
import static com.velnelin.Screens.isOpen;
import static com.velnelin.Screens.on;
import static com.velnelin.Screens.open;
import static com.velnelin.Screens.press;
import static com.velnelin.Screens.shell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelin.Screens;
import com.velnelin.db.TU;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.util.Preferences;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class TermTest {

	/**
	 * Opens the memory with penalty 0 and searches all translations of the term from en-US at
	 * similarity level 70. The finally block closes the memory even when the search throws.
	 */
	static Vector<TU> search(String db, String term) throws Exception {
		SwordfishTM tm = new SwordfishTM(db, 0);
		try {
			return tm.searchAllTranslations(term, "en-US", 70, false);
		} finally {
			tm.close();
		}
	}

	@Test
	void addsATermAndFindsItAgainBySearch() throws Exception {
		String db = Screens.createMemory();
		try {
			CompletableFuture<Object> closed = open(parent -> {
				new AddTermDialog(parent, "SwordfishIII.xml", "translation memory", "Translationsspeicher", "en-US",
						"de-DE", db).show();
				return null;
			});
			press(shell(Messages.getString("AddTermDialog.0")), Messages.getString("AddTermDialog.5"));
			get(closed);
			Vector<TU> found = search(db, "translation memories");
			assertEquals(1, found.size());
			assertEquals("Translationsspeicher", found.get(0).getTuvs().get("de-DE").getPureText());
			// The search text "translation memories" differs from the stored "translation memory",
			// so the only hit is fuzzy and its similarity property must be below 100.
			assertTrue(Integer.parseInt(found.get(0).getProperty("similarity")) < 100);
			// The dialog keeps the chosen target language under addtermdialog in the
			// SwordfishIII.xml preferences, and it is read back here.
			assertEquals("de-DE", Preferences.getInstance("SwordfishIII.xml").get("addtermdialog", "targetlang", ""));
		} finally {
			Screens.deleteMemory(db);
		}
	}

	@Test
	void aTermWithoutTargetLanguageIsRefusedAndTheWindowKeepsIt() throws Exception {
		String db = Screens.createMemory();
		try {
			// Dropping the stored addtermdialog preferences keeps a target language saved by
			// another test from filling the empty one passed below.
			Preferences.getInstance("SwordfishIII.xml").remove("addtermdialog");
			CompletableFuture<Object> closed = open(parent -> {
				new AddTermDialog(parent, "SwordfishIII.xml", "glossary", "Glossar", "en-US", "", db).show();
				return null;
			});
			Shell shell = shell(Messages.getString("AddTermDialog.0"));
			press(shell, Messages.getString("AddTermDialog.5"));
			// After the refusal is answered with Return, the shell must still be open and the
			// memory must still hold nothing for the term.
			answer("Return");
			assertTrue(isOpen(shell));
			assertTrue(search(db, "glossary").isEmpty());
			press(shell, Messages.getString("AddTermDialog.6"));
			get(closed);
		} finally {
			Screens.deleteMemory(db);
		}
	}

	@Test
	void createsTheFirstWebSearchSiteOnlyWithTheTermMarker() throws Exception {
		// Deleting searchSites.xml first means the first entry read back at the end can only be
		// the one this test adds.
		File sites = new File(Preferences.getPreferencesDir(), "searchSites.xml");
		sites.delete();
		CompletableFuture<Object> closed = open(parent -> {
			new ConfigSearchesDialog(parent, "SwordfishIII.xml").show();
			return null;
		});
		Shell config = shell(Messages.getString("ConfigSearchesDialog.0"));
		press(config, Messages.getString("ConfigSearchesDialog.3"));
		Shell entry = shell(Messages.getString("WebSearchEntryDialog.1"));
		List<Text> fields = controls(entry, Text.class);
		on(() -> {
			fields.get(0).setText("Local & test");
			fields.get(1).setText("http://127.0.0.1/search?q=");
			return null;
		});
		// This URL lacks the %%%TERM%%% marker, so saving is refused. The refusal is answered with
		// Return, and the same fields take the corrected URL.
		press(entry, Messages.getString("WebSearchEntryDialog.11"));
		answer("Return");
		on(() -> {
			fields.get(1).setText("http://127.0.0.1/search?q=%%%TERM%%%&lang=en");
			return null;
		});
		press(entry, Messages.getString("WebSearchEntryDialog.11"));
		press(config, Messages.getString("ConfigSearchesDialog.6"));
		get(closed);
		Element site = new SAXBuilder().build(sites).getRootElement().getChild("entry");
		assertEquals("Local & test", site.getChild("description").getText());
		assertEquals("http://127.0.0.1/search?q=%%%TERM%%%&lang=en", site.getChild("url").getText());
		// The entry carries "+" as its separator even though the test never sets one.
		assertEquals("+", site.getAttributeValue("separator"));
	}
}
