/*
 * Drives the main editor window end to end: opening XLIFF, editing and saving targets, filters,
 * find and replace, memory and glossary matches, TTX round trips, segment plugins, status history
 * and the licence request. openWindow writes a sample file and builds the window on the UI thread,
 * keeping it in window and its closing future in closed. Each test then calls openFile, directly
 * or through openUnits, and the AfterEach method closes the window and waits for that future. Menu
 * actions are fired with select, which finds an item by its message text. Tests that enable
 * memories remove the preferences and databases in finally blocks.
 */
package com.velnelin.swordfish;

import static com.velnelin.Screens.answer;
import static com.velnelin.Screens.control;
import static com.velnelin.Screens.controls;
import static com.velnelin.Screens.get;
import static com.velnelin.Screens.on;
import static com.velnelin.Screens.open;
import static com.velnelin.Screens.press;
import static com.velnelin.Screens.shell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelin.Screens;
import com.velnelin.capi.LFile;
import com.velnelin.plugins.PluginsManagement;
import com.velnelin.statushistory.FileStatusModel;
import com.velnelin.statushistory.Status;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.util.Preferences;
import com.velnelin.util.TTXExporter;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SwordfishTest {

	/**
	 * The %s takes extra attributes of the file element, such as target-language; unit 1 has g and
	 * x inline tags and no target, unit 2 sits in a group with a translated target and a note, and
	 * unit 3 is approved.
	 */
	private static final String XLIFF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">\n"
			+ "<file original=\"a.html\" source-language=\"en\" datatype=\"html\"%s><body>\n"
			+ "<trans-unit id=\"1\"><source>Press <g id=\"1\">Save</g> now<x id=\"2\"/>.</source></trans-unit>\n"
			+ "<group id=\"g\"><trans-unit id=\"2\"><source>The cat sleeps.</source>"
			+ "<target state=\"translated\">Le chat dort.</target><note>Check</note></trans-unit></group>\n"
			+ "<trans-unit id=\"3\" approved=\"yes\"><source>A cat.</source><target>Un chat.</target></trans-unit>\n"
			+ "</body></file></xliff>\n";

	/**
	 * Set by openWindow and cleared by close, which acts only when a test built a window.
	 */
	private Swordfish window;
	/**
	 * Completes once the lambda that showed the window has returned.
	 */
	private CompletableFuture<Object> closed;

	/**
	 * Builds the main window as main() does once the licence check has passed, and opens a file.
	 */
	private File openWindow(String fileAttributes) throws Exception {
		// Always window.xlf under target, so openUnits and the tests that read the saved file use
		// the same path.
		File file = new File("target", "window.xlf");
		Files.writeString(file.toPath(), String.format(XLIFF, fileAttributes));
		AtomicReference<Swordfish> created = new AtomicReference<>();
		closed = open(parent -> {
			created.set(new Swordfish(parent.getDisplay()));
			created.get().show();
			return null;
		});
		// The window is created on the UI thread, so the test thread waits here until the
		// reference is set.
		while (created.get() == null) {
			Thread.sleep(50);
		}
		window = created.get();
		return file;
	}

	@AfterEach
	void close() throws Exception {
		if (window != null) {
			on(() -> {
				window.segments = null;
				window.shell.close();
				return null;
			});
			get(closed);
			window = null;
		}
	}

	@Test
	void aNewUsersTrialRequestToTheRefusingServerLeavesTheLicenceUnpassed() throws Exception {
		int port;
		// A free port is picked by binding port 0 and closing the socket.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The licence server runs from its Java source in a child process.
		Process server = new ProcessBuilder("java", "../stubs/licenseserver/LicenseServer.java", "" + port).inheritIO()
				.start();
		try {
			for (int i = 0; i < 100; i++) {
				// Tries a TCP connection up to 100 times, 200 ms apart, until the server accepts.
				try (Socket socket = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException e) {
					Thread.sleep(200);
				}
			}
			// Licence requests go to the local server.
			System.setProperty("license.server", "http://127.0.0.1:" + port + "/LicenseServer/");
			// Deleting the licence file under .audio in the home folder makes this machine a new
			// user, the state that NEWTRIAL checks at the end.
			new File(System.getProperty("user.home"), ".audio/" + Constants.licFile).delete();

			CompletableFuture<Boolean> passed = open(parent -> Swordfish.checkLicense(parent, new Splash(parent)));
			Shell manager = shell(Messages.getString("LicenseManager.0"));
			// Sends the trial request.
			press(manager, Messages.getString("LicenseManager.15"));
			// refused by the stand-in, or stopped before it where the machine has no disk ids
			answer("Return");
			// Closing the manager without a licence makes checkLicense return false.
			press(manager, Messages.getString("LicenseManager.6"));
			assertFalse(get(passed));
			// No licence file was written, so the state is still that of a new trial.
			assertEquals(LFile.NEWTRIAL, new LFile(Constants.licFile, Swordfish.PRODUCT).checkLicense());
		} finally {
			server.destroy();
		}
	}

	@Test
	void encodesTheNamesOfTheLicenceRequestsAsUtf8() {
		// The two UTF-8 bytes of é become %C3%A9, the space becomes %20 rather than +, and +
		// itself becomes %2B.
		assertEquals("Jos%C3%A9%20M%2B", LicenseManager.encodeURIcomponent("José M+"));
	}

	@Test
	void opensAFileAsksItsTargetLanguageEditsAUnitAndSavesIt() throws Exception {
		// The file has no target-language attribute, so openFile asks for one; it runs through
		// open because the request dialog waits for an answer.
		File file = openWindow("");
		CompletableFuture<Object> opened = open(parent -> {
			window.openFile(file.getPath());
			return null;
		});
		Shell request = shell(Messages.getString("LanguageRequest.0"));
		Combo languages = control(request, Combo.class, null);
		on(() -> {
			languages.select(languages.indexOf("French"));
			return null;
		});
		press(request, Messages.getString("LanguageRequest.1"));
		get(opened);
		// Inline tags appear as numbered markers in order: «1» for the g start, «2» for its end
		// and «3» for the x.
		assertEquals("Press \u00ab1\u00bbSave\u00ab2\u00bb now\u00ab3\u00bb.", on(() -> window.tpanel.getSourceText().getText()));
		on(() -> {
			// The markers are moved: «3» now comes first and the g pair wraps the French word.
			window.tpanel.setTarget("Appuyez \u00ab3\u00bbmaintenant sur \u00ab1\u00bbEnregistrer\u00ab2\u00bb.");
			window.saveFile();
			return null;
		});
		String saved = Files.readString(file.toPath());
		assertTrue(saved.contains("target-language=\"fr\""));
		// Markers map back to the source tags by number, the file gets target-language fr, and the
		// new target carries xml:lang.
		assertTrue(saved.contains("<target xml:lang=\"fr\">Appuyez <x id=\"2\"/>maintenant sur <g id=\"1\">Enregistrer</g>.</target>"));
		// The other unit's target, state and note are written back unchanged.
		assertTrue(saved.contains("<target state=\"translated\">Le chat dort.</target><note>Check</note>"));
	}

	@Test
	void refusesATargetWhoseTagsDoNotNestOrAreUnknown() throws Exception {
		File file = openWindow(" target-language=\"fr\"");
		on(() -> {
			window.openFile(file.getPath());
			return null;
		});
		// The first target closes «2» before it opens «1», so the pair does not nest; the second
		// uses «9», which the source does not have.
		for (String target : new String[] { "\u00ab2\u00bbA\u00ab1\u00bb", "A\u00ab9\u00bb" }) {
			assertThrows(IOException.class, () -> on(() -> {
				window.tpanel.setTarget(target);
				window.saveCurrTarget();
				return null;
			}));
		}
		// Neither refused target reached the first unit.
		assertEquals(null, on(() -> window.segments.get(0).getChild("target")));
	}

	/**
	 * Chooses the menu item of an action, as a click does.
	 */
	private void select(String method) throws Exception {
		// Menu texts come from the Swordfish.<method> messages; find matches them by prefix.
		String text = Messages.getString("Swordfish." + method);
		MenuItem item = on(() -> find(window.shell.getMenuBar(), text));
		// Posted with asyncExec rather than run through on, so an action that opens a dialog does
		// not hold up the test thread.
		item.getDisplay().asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
	}

	/**
	 * Searches depth-first, checking each item before its cascade, and returns the first item
	 * whose text starts with text, or null when none does.
	 */
	private static MenuItem find(Menu menu, String text) {
		for (MenuItem item : menu.getItems()) {
			if (item.getText().startsWith(text)) {
				return item;
			}
			MenuItem found = item.getMenu() == null ? null : find(item.getMenu(), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	void filtersOutTheTranslatedAndTheApprovedUnits() throws Exception {
		File file = openWindow(" target-language=\"fr\"");
		on(() -> {
			window.openFile(file.getPath());
			return null;
		});
		select("filters");
		Shell filters = shell(Messages.getString("FiltersDialog.0"));
		// Three presses in the filter dialog; the loop below waits until the dialog is disposed
		// before segnum is read.
		press(filters, Messages.getString("FiltersDialog.7"));
		press(filters, Messages.getString("FiltersDialog.2"));
		press(filters, Messages.getString("FiltersDialog.20"));
		while (on(() -> !filters.isDisposed())) {
			Thread.sleep(50);
		}
		// Unit 1 has no target and is not approved, so it is the one left; moving next and back
		// leaves segnum where it was.
		assertEquals(1, on(() -> window.segnum));
		select("nextSegment");
		select("previousSegment");
		assertEquals(1, on(() -> window.segnum));
	}

	@Test
	void replacesAWordInTheTargetsOfEveryUnit() throws Exception {
		File file = openWindow(" target-language=\"fr\"");
		on(() -> {
			window.openFile(file.getPath());
			return null;
		});
		select("findReplace");
		Shell find = shell(Messages.getString("FindWindow.0"));
		// The first text field holds the word to find and the second its replacement.
		List<Text> texts = controls(find, Text.class);
		on(() -> {
			texts.get(0).setText("chat");
			texts.get(1).setText("chien");
			return null;
		});
		// Replaces in every unit, then dismisses the message that follows.
		press(find, Messages.getString("FindWindow.12"));
		answer("Return");
		on(() -> {
			window.saveFile();
			return null;
		});
		String saved = Files.readString(file.toPath());
		// Both targets that held "chat" are changed.
		assertTrue(saved.contains(">Le chien dort.</target>"));
		assertTrue(saved.contains(">Un chien.</target>"));
	}

	@Test
	void theTranslationMemoryPassAddsTheMatchesOfAnEmptyUnit() throws Exception {
		String db = Screens.createMemory();
		try {
			SwordfishTM tm = new SwordfishTM(db, 0);
			// One memory entry whose English equals unit 1 with its inline tags left out.
			tm.storeTU(new SAXBuilder().build(new ByteArrayInputStream(("<tu><tuv xml:lang=\"en\"><seg>Press Save now.</seg></tuv>"
					+ "<tuv xml:lang=\"fr\"><seg>Appuyez maintenant.</seg></tuv></tu>").getBytes(StandardCharsets.UTF_8)))
					.getRootElement(), "en");
			tm.close();
			Preferences prefs = Preferences.getInstance(Constants.preferences);
			// Removing the key first leaves this memory as the only enabled one.
			prefs.remove("enabledDBs");
			prefs.save("enabledDBs", db, "0");
			File file = openWindow(" target-language=\"fr\"");
			on(() -> {
				window.openFile(file.getPath());
				return null;
			});
			select("nextSegment");
			// The memory pass completes asynchronously, so the loop polls up to 100 times, 100 ms
			// apart, for the first match.
			select("applyTM");
			for (int i = 0; i < 100 && on(() -> window.segments.get(0).getChildren("alt-trans").isEmpty()); i++) {
				Thread.sleep(100);
			}
			Element match = on(() -> window.segments.get(0).getChild("alt-trans"));
			// A full match, 100, with the memory's name as its origin.
			assertEquals("100", match.getAttributeValue("match-quality"));
			assertEquals(db, match.getAttributeValue("origin"));
			assertEquals("Appuyez maintenant.", match.getChild("target").getText());
			// Unit 2 already has a target and gets no match.
			assertTrue(on(() -> window.segments.get(1).getChildren("alt-trans").isEmpty()));
		} finally {
			Preferences.getInstance(Constants.preferences).remove("enabledDBs");
			Screens.deleteMemory(db);
		}
	}

	/**
	 * Builds a tu element from an English and French pair; the strings go in unescaped, so they
	 * must be well-formed XML text.
	 */
	private static Element tu(String source, String target) throws Exception {
		return new SAXBuilder().build(new ByteArrayInputStream(("<tu><tuv xml:lang=\"en\"><seg>" + source
				+ "</seg></tuv><tuv xml:lang=\"fr\"><seg>" + target + "</seg></tuv></tu>").getBytes(StandardCharsets.UTF_8)))
				.getRootElement();
	}

	/**
	 * Overwrites the sample that openWindow wrote with a plaintext file holding the given units,
	 * then opens it.
	 */
	private void openUnits(String units) throws Exception {
		File file = openWindow(" target-language=\"fr\"");
		Files.writeString(file.toPath(), "<xliff version=\"1.2\"><file original=\"a.txt\" source-language=\"en\" "
				+ "target-language=\"fr\" datatype=\"plaintext\"><body>" + units + "</body></file></xliff>");
		on(() -> {
			window.openFile(file.getPath());
			return null;
		});
	}

	@Test
	void thePanelsShowTheFuzzyMatchItsNumberFixAndTheTermsOfTheUnitOnScreen() throws Exception {
		String memory = Screens.createMemory();
		String glossary = Screens.createMemory();
		Preferences prefs = Preferences.getInstance(Constants.preferences);
		try {
			SwordfishTM tm = new SwordfishTM(memory, 0);
			// The stored sentence differs from the unit only in its number, which gives the 95%
			// match checked below.
			tm.storeTU(tu("You have 3 new messages.", "Vous avez 3 nouveaux messages."), "en");
			tm.close();
			tm = new SwordfishTM(glossary, 0);
			tm.storeTU(tu("printer", "imprimante"), "en");
			tm.close();
			prefs.save("enabledDBs", memory, "0");
			prefs.save("enabledTermDBs", glossary, "");
			openUnits("<trans-unit id=\"1\"><source>You have 5 new messages.</source></trans-unit>"
					+ "<trans-unit id=\"2\"><source>The printer is ready.</source></trans-unit>");
			CTabFolder matches = controls(window.matchesPanel, CTabFolder.class).get(0);
			assertEquals("95%", on(() -> matches.getItem(0).getText()));
			// The other panel shows the match with the unit's number, 5, in place of the stored 3.
			assertEquals("Vous avez 5 nouveaux messages.",
					on(() -> ((StyledText) controls(window.ttPanel, CTabFolder.class).get(0).getSelection().getControl()).getText()));
			on(() -> {
				window.matchesPanel.acceptAltTrans();
				return null;
			});
			// Accepting the match puts its stored target, still with 3, into the editor.
			assertEquals("Vous avez 3 nouveaux messages.", on(() -> window.tpanel.getTarget()));

			// Moves to unit 2, whose "printer" is in the glossary; the loop polls until the terms
			// table has rows.
			select("nextSegment");
			Table terms = control(window.termsPanel, Table.class, null);
			for (int i = 0; i < 100 && on(() -> terms.getItemCount()) == 0; i++) {
				Thread.sleep(100);
			}
			on(() -> {
				terms.select(0);
				terms.notifyListeners(SWT.MouseDoubleClick, new Event());
				return null;
			});
			// A double click on the term puts its French into the target.
			assertEquals("imprimante", on(() -> window.tpanel.getTarget()));
		} finally {
			prefs.remove("enabledDBs");
			prefs.remove("enabledTermDBs");
			Screens.deleteMemory(memory);
			Screens.deleteMemory(glossary);
		}
	}

	@Test
	void aTtxFileExportedAndTranslatedBringsItsTargetsAndTagsBack() throws Exception {
		// Unit a has g and x tags, unit b is translate="no", and unit c already has a target with
		// bpt/ept tags.
		openUnits("<trans-unit id=\"a\"><source>Press <g id=\"1\">Save</g> now<x id=\"2\"/>.</source></trans-unit>"
				+ "<trans-unit id=\"b\" translate=\"no\"><source>Code</source></trans-unit>"
				+ "<trans-unit id=\"c\"><source><bpt id=\"1\">&lt;b></bpt>Save<ept id=\"1\">&lt;/b></ept></source>"
				+ "<target><bpt id=\"1\">&lt;b></bpt>Enregistrer<ept id=\"1\">&lt;/b></ept></target></trans-unit>");
		File ttx = new File("target", "window.ttx");
		on(() -> {
			// The TTX is written in UTF-16LE, hence the decoding and re-encoding around the edit.
			TTXExporter.saveTTX(ttx.getPath(), "window.xlf", window.segments, "en", "fr");
			return null;
		});
		// Translates unit a in the TTX while keeping its tag marker, and changes the text of b to
		// "Kode".
		String text = new String(Files.readAllBytes(ttx.toPath()), StandardCharsets.UTF_16LE)
				.replace("<Tuv Lang=\"FR\">Press <ut DisplayText=\"\u00ab1\u00bb\">Save</ut> now",
						"<Tuv Lang=\"FR\">Appuyez <ut DisplayText=\"\u00ab1\u00bb\">Enregistrer</ut> maintenant")
				.replace("<Tuv Lang=\"FR\">Code", "<Tuv Lang=\"FR\">Kode");
		Files.write(ttx.toPath(), text.getBytes(StandardCharsets.UTF_16LE));
		on(() -> {
			window.importTTX(ttx.getPath());
			window.saveFile();
			return null;
		});
		String saved = Files.readString(new File("target", "window.xlf").toPath());
		// The import restores the g and x tags around the new French text.
		assertTrue(saved.contains("<target xml:lang=\"fr\">Appuyez <g id=\"1\">Enregistrer</g> maintenant<x id=\"2\"/>.</target>"), saved);
		// Unit b is translate="no", so its edited text is not taken.
		assertFalse(saved.contains("Kode"));
		// the unchanged unit keeps its closing tag
		assertTrue(saved.contains("<target><bpt id=\"1\">&lt;b&gt;</bpt>Enregistrer<ept id=\"1\">&lt;/b&gt;</ept></target>"), saved);
	}

	@Test
	void aFileThatIsNoXliffLeavesTheOpenFileInTheWindow() throws Exception {
		openUnits("<trans-unit id=\"1\"><source>Hello</source></trans-unit>");
		File text = new File("target", "notes.txt");
		Files.writeString(text.toPath(), "plain text");
		// Opening a file that is not XLIFF throws, yet the window still holds the one unit of the
		// file opened before.
		assertThrows(Exception.class, () -> on(() -> {
			window.openFile(text.getPath());
			return null;
		}));
		assertEquals(1, on(() -> window.segments.size()));
	}

	@Test
	void aChangedFileWhoseSaveFailsStaysOpenWhenAnotherFileIsOpened() throws Exception {
		openUnits("<trans-unit id=\"1\"><source>Hello</source></trans-unit>");
		File file = new File("target", "window.xlf");
		File other = new File("target", "other.xlf");
		Files.writeString(other.toPath(), "<xliff version=\"1.2\"><file original=\"b.txt\" source-language=\"en\" "
				+ "target-language=\"fr\" datatype=\"plaintext\"><body><trans-unit id=\"1\"><source>A</source></trans-unit>"
				+ "<trans-unit id=\"2\"><source>B</source></trans-unit></body></file></xliff>");
		on(() -> {
			// Changes the target without saving, so opening another file asks to save first.
			window.tpanel.setTarget("Bonjour");
			return null;
		});
		// a folder in the file's place makes the save fail
		Files.delete(file.toPath());
		Files.createDirectory(file.toPath());
		try {
			CompletableFuture<Object> opened = open(parent -> {
				window.openFile(other.getPath());
				return null;
			});
			// Agrees to save; the save fails on the folder and its error message is dismissed.
			answer(SWT.YES);
			answer("Return");
			get(opened);
			// Opening stopped: the window still has one unit, not the two of other.xlf, and the
			// unsaved target is kept.
			assertEquals(1, on(() -> window.segments.size()));
			assertEquals("Bonjour", on(() -> window.segments.get(0).getChild("target").getText()));
		} finally {
			// Removes the folder so later tests can write window.xlf again.
			Files.delete(file.toPath());
		}
	}

	@Test
	void aSegmentPluginConfiguredInThePluginsWindowChangesTheUnitOnScreen() throws Exception {
		File script = new File("target", "upper.sh").getAbsoluteFile();
		// sed edits the file given as the first argument in place, turning to capitals the text
		// right after the first target tag on each line; \U is a GNU sed feature.
		Files.writeString(script.toPath(), "#!/bin/sh\nsed -i -E 's/(<target[^>]*>)([^<]*)/\\1\\U\\2/' \"$1\"\n");
		script.setExecutable(true);
		// Removing the plugin list leaves Upper as the only plugin.
		new File(Swordfish.pluginsFile()).delete();
		openUnits("<trans-unit id=\"1\"><source>Hello</source><target>bonjour</target></trans-unit>");
		CompletableFuture<Object> management = open(parent -> {
			new PluginsManagement(parent, Swordfish.pluginsFile(), Swordfish.SHORTCUTS).show();
			return null;
		});
		Shell plugins = shell(com.velnelin.plugins.Messages.getString("PluginsManagement.0"));
		press(plugins, com.velnelin.plugins.Messages.getString("PluginsManagement.5"));
		Shell config = shell(com.velnelin.plugins.Messages.getString("PluginsConfiguration.0"));
		List<Text> texts = controls(config, Text.class);
		List<Combo> combos = controls(config, Combo.class);
		on(() -> {
			texts.get(0).setText("Upper");
			texts.get(1).setText(script.getPath());
			// Field 0 holds the name, field 1 the command and field 3 the exchange file that the
			// plugin edits.
			texts.get(3).setText(new File("target", "exchange.xml").getAbsolutePath());
			combos.get(0).select(1);
			combos.get(1).select(1);
			return null;
		});
		// Saves the plugin, then closes the management window.
		press(config, com.velnelin.plugins.Messages.getString("PluginsConfiguration.8"));
		press(plugins, com.velnelin.plugins.Messages.getString("PluginsManagement.12"));
		get(management);
		on(() -> {
			// The plugin changes the unit's target to capitals, and the editor then shows the
			// result.
			window.runPlugin("Upper");
			return null;
		});
		assertEquals("BONJOUR", on(() -> window.tpanel.getTarget()));
	}

	/**
	 * A status added in the history window holds the word counts of the file, and a '$' in its
	 * description does not split it.
	 */
	@Test
	void theStatusHistoryRecordsTheWordCountsOfTheFile() throws Exception {
		// Unit a is translated, b has a 90% alt-trans, c repeats the source of a, and d is
		// translate="no".
		openUnits("<trans-unit id=\"a\"><source>Open the file.</source><target>Ouvrez le fichier.</target></trans-unit>"
				+ "<trans-unit id=\"b\"><source>Close the file.</source><alt-trans match-quality=\"90\"><source>Close a file."
				+ "</source><target>Fermez un fichier.</target></alt-trans></trans-unit>"
				+ "<trans-unit id=\"c\"><source>Open the file.</source></trans-unit>"
				+ "<trans-unit id=\"d\" translate=\"no\"><source>Code</source></trans-unit>");
		select("fileStatusHistory");
		Shell history = shell(com.velnelin.statushistory.Messages.getString("FileStatusDialog.0"));
		// Opens the status creator; the description goes into its text field, and the next two
		// presses add the status and close the history.
		press(history, com.velnelin.statushistory.Messages.getString("FileStatusDialog.7"));
		Shell creator = shell(com.velnelin.statushistory.Messages.getString("StatusCreatorDialog.0"));
		on(() -> {
			control(creator, Text.class, null).setText("Review $1");
			return null;
		});
		press(creator, com.velnelin.statushistory.Messages.getString("StatusCreatorDialog.1"));
		press(history, com.velnelin.statushistory.Messages.getString("FileStatusDialog.8"));
		on(() -> {
			window.saveFile();
			return null;
		});
		// Statistics are read back from the saved file, so the status must survive the save.
		Status[] status = FileStatusModel.getStatistics(new SAXBuilder().build("target/window.xlf"));
		assertEquals(1, status.length);
		// The $ stays as typed and does not split the description.
		assertEquals("Review $1", status[0].getDescription());
		// new: the first "Open the file."; 85-94%: "Close the file."; repeated: the second "Open the file."
		assertEquals("[3, 0, 3, 0, 3, 0, 0, 9, 0, 3]", Arrays.toString(status[0].getCounts()));
	}
}
