/*
 * Tests spell checking with an English dictionary that each test first installs as a zip under the
 * preferences folder and lists in dictionaries.xml. The dialog tests build MySpellChecker or
 * ConfigMyDictionaries inside Screens.open and keep the instance in an AtomicReference so the test
 * thread can reach it. They then drive the dialog with shell, press, answer and on, and read each
 * outcome from the future that open returns. The checker test depends on the added-word list kept
 * in custom_en-US.xml, which the setup deletes. The download test starts a local dictionary server
 * in a child process and stops it in a finally block.
 */
package com.velnelin.spell;

import static com.velnelin.Screens.answer;
import static com.velnelin.Screens.control;
import static com.velnelin.Screens.get;
import static com.velnelin.Screens.on;
import static com.velnelin.Screens.open;
import static com.velnelin.Screens.press;
import static com.velnelin.Screens.shell;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelin.myspell.MyspellFilesConfiguration;
import com.velnelin.util.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Spelling against Debian's en-US Hunspell dictionary (hunspell-en-us), packed as the dictionary
 * download packs it.
 */
class SpellingTest {

	/**
	 * Folder holding the en_US.aff and en_US.dic pair; the setup zips them and the
	 * dictionary-reading test also opens the .dic from here directly.
	 */
	static final String HUNSPELL = "/usr/share/hunspell/";
	/**
	 * Folder where the zips named in dictionaries.xml are looked for.
	 */
	static final File FOLDER = new File(Preferences.getPreferencesDir(), "dictionaries");

	@BeforeEach
	void installEnglish() throws Exception {
		FOLDER.mkdirs();
		// Both files go in at the root of the zip under their own names, the layout the zip test
		// below reads back with lookup.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(FOLDER, "en_US.zip")))) {
			for (String name : new String[] { "en_US.aff", "en_US.dic" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(Files.readAllBytes(Path.of(HUNSPELL, name)));
			}
		}
		// Pairs en-US with the zip just written, so a checker built for en-US finds its dictionary
		// without asking the user.
		Files.writeString(new File(Preferences.getPreferencesDir(), "dictionaries.xml").toPath(),
				"<dictionaries><dictionary xml:lang=\"en-US\">en_US.zip</dictionary></dictionaries>");
		// Removes words added by earlier runs; a stored "jumpd" left in place would make the first
		// test's checker skip its second unknown word.
		new File(FOLDER, "custom_en-US.xml").delete();
	}

	@Test
	void correctsAWordAndKeepsAnAddedWordAfterARestart() throws Exception {
		// Set on the thread that runs the lambda, and read from the test thread through on.
		AtomicReference<MySpellChecker> checker = new AtomicReference<>();
		CompletableFuture<String> result = open(parent -> {
			checker.set(new MySpellChecker(parent, "en-US", parent.getFont()));
			checker.get().setTarget("The quikc fox, 12 times, jumpd.");
			checker.get().show();
			// The string is built after show, so it holds the state once the dialog has closed
			// after the last press.
			return checker.get().isCancelled() + "|" + checker.get().getTarget();
		});
		// The returned shell is unused; the call waits for the dialog to appear before its fields
		// are read.
		shell(Messages.getString("SpellingOptions.1"));
		assertEquals("quikc", on(() -> checker.get().unknown.getText()));
		// Position of "quick" among the suggestions for "quikc"; it must be present for the
		// selection below.
		int quick = on(() -> Arrays.asList(checker.get().table.getItems()).stream().map(i -> i.getText()).toList()
				.indexOf("quick"));
		assertTrue(quick >= 0);
		on(() -> {
			checker.get().table.setSelection(quick);
			// In SWT, setSelection alone sends no Selection event, so the listener is fired by
			// hand to put the suggestion in place.
			checker.get().table.notifyListeners(SWT.Selection, null);
			return null;
		});
		Shell shell = shell(Messages.getString("SpellingOptions.1"));
		press(shell, Messages.getString("SpellingOptions.0"));
		// After the replacement the checker moves on: "fox", "12" and "times" raise no question,
		// so the next unknown word is "jumpd".
		assertEquals("jumpd", on(() -> checker.get().unknown.getText()));
		press(shell, Messages.getString("SpellingOptions.8"));
		// The replaced word stands in the target, "jumpd" is kept as written, and the dialog
		// reports that it was not cancelled.
		assertEquals("false|The quick fox, 12 times, jumpd.", get(result));

		// a new checker reads the added word back and finds nothing to ask
		result = open(parent -> {
			MySpellChecker again = new MySpellChecker(parent, "en-US", parent.getFont());
			again.setTarget("It jumpd.");
			again.show();
			return again.isCancelled() + "|" + again.getTarget();
		});
		assertEquals("false|It jumpd.", get(result));
	}

	@Test
	void acceptsCaseVariantsTheDictionaryAllowsAndSuggestsForTheRest() throws Exception {
		AtomicReference<MySpellChecker> checker = new AtomicReference<>();
		get(open(parent -> {
			checker.set(new MySpellChecker(parent, "en-US", parent.getFont()));
			return null;
		}));
		// check returns null for a word the dictionary accepts, here a proper noun in capitals or
		// all capitals and a common noun with or without a capital first letter, and an array of
		// suggestions otherwise.
		assertNull(on(() -> checker.get().check("Paris")));
		assertNull(on(() -> checker.get().check("PARIS")));
		assertNull(on(() -> checker.get().check("house")));
		assertNull(on(() -> checker.get().check("House")));
		assertTrue(Arrays.asList(on(() -> checker.get().check("hosue"))).contains("house"));
		on(() -> {
			// The checker was never shown, so the test disposes it itself.
			checker.get().dispose();
			return null;
		});
	}

	@Test
	void readsADictionaryPairOrAZipAndRefusesAZipWithoutOne() throws Exception {
		// Given the .dic path, the configuration reads the pair from its folder; lookup returns
		// non-null for a known word and null for an unknown one, as it does for the zip.
		assertNotNull(new MyspellFilesConfiguration(HUNSPELL + "en_US.dic").getWordComposer().lookup("dictionaries"));
		assertNull(new MyspellFilesConfiguration(new File(FOLDER, "en_US.zip").getPath()).getWordComposer()
				.lookup("dictionarys"));
		File empty = new File(FOLDER, "empty.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(empty))) {
			zip.putNextEntry(new ZipEntry("readme.txt"));
		}
		// The constructor fails on a zip that holds no dictionary pair.
		assertThrows(FileNotFoundException.class, () -> new MyspellFilesConfiguration(empty.getPath()));
	}

	@Test
	void aLanguageWithoutDictionaryIsRefusedWhenTheUserDoesNotConfigureOne() throws Exception {
		CompletableFuture<Object> result = open(parent -> new MySpellChecker(parent, "de-DE", parent.getFont()));
		// Dismisses the prompt to configure a dictionary, so the constructor ends with the error
		// that the future carries.
		answer("Escape");
		ExecutionException error = assertThrows(ExecutionException.class, () -> get(result));
		assertEquals("There is no spelling dictionary for de-DE.", error.getCause().getMessage());
	}

	@Test
	void downloadsADictionaryFromTheStandInAndPairsItWithALanguage() throws Exception {
		int port;
		// Binding port 0 yields a free port number, which goes to the server once this socket is
		// closed.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The server runs from its Java source in a separate process and serves the files of
		// HUNSPELL on that port; the relative path is resolved from the working directory.
		Process server = new ProcessBuilder("java", "../stubs/dictionaryserver/DictionaryServer.java", HUNSPELL,
				"" + port).inheritIO().start();
		try {
			String url = "http://127.0.0.1:" + port + "/";
			// Polls the list address up to 100 times, 200 ms apart, about 20 seconds in all, until
			// the server answers.
			for (int i = 0; i < 100; i++) {
				try {
					new URL(url + "list").openStream().close();
					break;
				} catch (Exception e) {
					Thread.sleep(200);
				}
			}
			// Points the dictionary download at the local server.
			System.setProperty("dictionaries.vendor", url);
			// Empties the folder and drops dictionaries.xml so the configuration dialog starts
			// with no dictionaries; the setup created the folder, so listFiles returns an array
			// here.
			for (File file : FOLDER.listFiles()) {
				file.delete();
			}
			FOLDER.delete();
			new File(Preferences.getPreferencesDir(), "dictionaries.xml").delete();

			AtomicReference<ConfigMyDictionaries> config = new AtomicReference<>();
			CompletableFuture<Object> closed = open(parent -> {
				config.set(new ConfigMyDictionaries(parent));
				config.get().show();
				return null;
			});
			Shell configShell = shell(Messages.getString("ConfigMyDictionaries.0"));
			assertEquals(0, on(() -> config.get().dictionaries.getItemCount()));
			press(configShell, Messages.getString("ConfigMyDictionaries.1"));
			// The dictionary list window has an empty title.
			Shell list = shell("");
			press(list, Messages.getString("DictionaryList.3"));
			Table table = control(list, Table.class, null);
			// Column 1 of the listed row holds the name of the file the server offers.
			assertEquals("en_US.zip", on(() -> table.getItem(0).getText(1)));
			on(() -> {
				table.setSelection(0);
				return null;
			});
			// Downloads the selected row; the message that follows is dismissed before the list is
			// closed.
			press(list, Messages.getString("DictionaryList.4"));
			answer("Return");
			press(list, Messages.getString("DictionaryList.5"));

			// The downloaded zip now appears in the configuration's dictionary list.
			assertArrayEquals(new String[] { "en_US.zip" }, on(() -> config.get().dictionaries.getItems()));
			Combo languages = control(configShell, Combo.class, null);
			on(() -> {
				languages.select(languages.indexOf("English (United States)"));
				config.get().dictionaries.select(0);
				return null;
			});
			// Pairs the selected language with the selected dictionary; the second press closes
			// the dialog.
			press(configShell, Messages.getString("ConfigMyDictionaries.18"));
			press(configShell, Messages.getString("AspellConfig.23"));
			get(closed);
			// The saved pairing matches the one the setup wrote, and the downloaded zip reads as a
			// dictionary.
			assertTrue(Files.readString(new File(Preferences.getPreferencesDir(), "dictionaries.xml").toPath())
					.contains("<dictionary xml:lang=\"en-US\">en_US.zip</dictionary>"));
			assertNotNull(new MyspellFilesConfiguration(new File(FOLDER, "en_US.zip").getPath()).getWordComposer()
					.lookup("house"));
		} finally {
			// Stops the server process even when an assertion has failed.
			server.destroy();
		}
	}
}
