/*
 * Drives the program's SWT dialogs from JUnit tests. Each test hands the Screens helper open a
 * function that builds and shows a dialog, and gets back a future of that function's result. The
 * test then finds the dialog's shell by title and changes widgets inside on. It presses buttons by
 * label, answers message boxes with answer, and reads the future with get. Other results are
 * checked in the files and preferences the dialogs write, so several tests copy or restore files
 * under lib and target around their steps.
 */
package com.velnelin.dialogs;

import static com.velnelin.Screens.answer;
import static com.velnelin.Screens.control;
import static com.velnelin.Screens.controls;
import static com.velnelin.Screens.get;
import static com.velnelin.Screens.isOpen;
import static com.velnelin.Screens.on;
import static com.velnelin.Screens.open;
import static com.velnelin.Screens.press;
import static com.velnelin.Screens.shell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelin.configuration.ColorOptions;
import com.velnelin.swordfish.ProxySettings;
import com.velnelin.util.Preferences;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class DialogsTest {

	@Test
	void changesTheCaseOfATurkishText() throws Exception {
		AtomicReference<ChangeCaseDialog> dialog = new AtomicReference<>();
		// The dialog is held in an AtomicReference so that the test thread can still call its case
		// methods after show returns. The function's result joins the cancel flag and the final
		// text with a bar.
		CompletableFuture<String> result = open(parent -> {
			dialog.set(new ChangeCaseDialog(parent, "istanbul ılık", "tr-TR"));
			dialog.get().show();
			return dialog.get().wasCancelled() + "|" + dialog.get().getString();
		});
		// This dialog's shell is found by an empty title.
		Shell shell = shell("");
		press(shell, Messages.getString("ChangeCaseDialog.6"));
		// Upper-casing under tr-TR maps i to İ and ı to I, so "istanbul ılık" becomes "İSTANBUL
		// ILIK". The leading false shows the pressed button did not count as a cancel.
		assertEquals("false|İSTANBUL ILIK", get(result));
		assertEquals("istanbul ılık", on(() -> dialog.get().lowerCase("İSTANBUL ILIK")));
		// Title case also capitalises the word after the hyphen, giving "İzmir" as well as
		// "İstanbul".
		assertEquals("İstanbul-İzmir Ilık", on(() -> dialog.get().titleCase("istanbul-izmir ılık")));
	}

	@Test
	void editsANoteAndKeepsTheOldOneOnClose() throws Exception {
		AtomicReference<NoteEditor> editor = new AtomicReference<>();
		CompletableFuture<String> saved = open(parent -> {
			editor.set(new NoteEditor(parent, "Check"));
			editor.get().open();
			return editor.get().wasCancelled() + "|" + editor.get().getNote();
		});
		Shell shell = shell(Messages.getString("NoteEditor.0"));
		// A null third argument finds the Text by type alone.
		Text note = control(shell, Text.class, null);
		// Widget changes run through on, which takes a function with a result, hence the null
		// return.
		on(() -> {
			note.setText("Check the term");
			return null;
		});
		press(shell, Messages.getString("NoteEditor.1"));
		assertEquals("false|Check the term", get(saved));

		// A second editor is closed with NoteEditor.2, which counts as a cancel, and getNote still
		// gives the starting "Check".
		CompletableFuture<String> closed = open(parent -> {
			editor.set(new NoteEditor(parent, "Check"));
			editor.get().open();
			return editor.get().wasCancelled() + "|" + editor.get().getNote();
		});
		press(shell(Messages.getString("NoteEditor.0")), Messages.getString("NoteEditor.2"));
		assertEquals("true|Check", get(closed));
	}

	@Test
	void setsAutosaveAndRefusesAnIntervalThatIsNoNumber() throws Exception {
		AtomicReference<AutoSaveConfig> dialog = new AtomicReference<>();
		CompletableFuture<String> result = open(parent -> {
			dialog.set(new AutoSaveConfig(parent, 120, false));
			// show returns the code of the closing button, and only SWT.OK makes the first field
			// true.
			int button = dialog.get().show();
			return (button == SWT.OK) + "|" + dialog.get().getSeconds() + "|" + dialog.get().isEnabled();
		});
		Shell shell = shell(Messages.getString("AutoSaveConfig.0"));
		Text interval = control(shell, Text.class, null);
		on(() -> {
			interval.setText("five");
			return null;
		});
		// "five" is not a number, so OK brings up a message box. After Return the dialog is still
		// open.
		press(shell, Messages.getString("AutoSaveConfig.3"));
		answer("Return");
		assertTrue(isOpen(shell));
		on(() -> {
			interval.setText("300");
			return null;
		});
		// AutoSaveConfig.1 switches autosave on, because the dialog was built with false and the
		// result expects true.
		press(shell, Messages.getString("AutoSaveConfig.1"));
		press(shell, Messages.getString("AutoSaveConfig.3"));
		assertEquals("true|300|true", get(result));
	}

	@Test
	void changesAShortcutWithAnArrowKeyAndResetsIt() throws Exception {
		// Both the config and its .original are copied fresh into target on each run, so changes
		// from an earlier run cannot leak into this one.
		File config = new File("target", "shortcuts.xml");
		Files.copy(Path.of("lib/shortcuts.xml"), config.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Path.of("lib/shortcuts.xml.original"), Path.of("target/shortcuts.xml.original"),
				StandardCopyOption.REPLACE_EXISTING);
		// Shortcuts are bit masks: modifier flags OR-ed with the key code.
		int defaults = SWT.CTRL | SWT.ARROW_DOWN;
		assertEquals(defaults, ShortcutsDialog.getShortcut("nextSegment", config.getPath()));

		// adding Alt to "Next Segment" (Ctrl + Down) is saved
		shortcuts(config, shell -> press(shell, "Alt"), Messages.getString("ShortcutsDialog.43"));
		// Saving with OK brings up a message box, closed here with Return.
		answer("Return");
		// The saved XML keeps Ctrl and adds alt="yes", and both lookups reflect it: the mask gains
		// SWT.ALT and the text reads "Ctrl + Alt + Down".
		assertTrue(Files.readString(config.toPath()).contains("method=\"nextSegment\" ctrl=\"yes\" shift=\"no\" alt=\"yes\""));
		assertEquals(defaults | SWT.ALT, ShortcutsDialog.getShortcut("nextSegment", config.getPath()));
		assertEquals("Ctrl + Alt + Down", ShortcutsDialog.getShortcutText("nextSegment", config.getPath()));

		// Reset then Cancel leaves the file and the lookups as they were
		shortcuts(config, shell -> press(shell, Messages.getString("ShortcutsDialog.44")),
				Messages.getString("ShortcutsDialog.45"));
		assertEquals(defaults | SWT.ALT, ShortcutsDialog.getShortcut("nextSegment", config.getPath()));

		// a key that repeats another shortcut is refused
		shortcuts(config, shell -> press(shell, "Alt"), null);
		Shell shell = shell(Messages.getString("ShortcutsDialog.26"));
		List<Combo> keys = controls(shell, Combo.class);
		on(() -> {
			// Setting the second combo to Down makes the new shortcut repeat an existing one. OK
			// then shows a message, and the dialog stays open.
			keys.get(1).setText("Down");
			return null;
		});
		press(shell, Messages.getString("ShortcutsDialog.43"));
		answer("Return");
		assertTrue(isOpen(shell));

		// Reset then OK writes the defaults
		press(shell, Messages.getString("ShortcutsDialog.44"));
		press(shell, Messages.getString("ShortcutsDialog.43"));
		answer("Return");
		assertEquals(Files.readString(Path.of("lib/shortcuts.xml.original")), Files.readString(config.toPath()));
		assertEquals(defaults, ShortcutsDialog.getShortcut("nextSegment", config.getPath()));
	}

	/**
	 * Lets a lambda that throws act on the found shell.
	 */
	interface Action {
		void on(Shell shell) throws Exception;
	}

	/**
	 * Opens the shortcuts editor, acts on it and, when a button is named, presses it.
	 */
	static void shortcuts(File config, Action action, String button) throws Exception {
		CompletableFuture<Object> closed = open(parent -> {
			new ShortcutsDialog(parent, config.getPath()).show();
			return null;
		});
		Shell shell = shell(Messages.getString("ShortcutsDialog.26"));
		action.on(shell);
		// Only a Cancel press waits for the dialog to close. After OK a message box still needs an
		// answer, which the caller gives.
		if (button != null) {
			press(shell, button);
			if (button.equals(Messages.getString("ShortcutsDialog.45"))) {
				get(closed);
			}
		}
	}

	@Test
	void transformsAnXmlFileAndReportsAStylesheetThatIsMissing() throws Exception {
		File source = new File("target", "books.xml");
		Files.writeString(source.toPath(), "<books><book lang=\"fr\">Les Misérables</book></books>");
		File stylesheet = new File("target", "books.xsl");
		// The stylesheet outputs text and, for each book, writes its content upper-cased followed
		// by its lang attribute.
		Files.writeString(stylesheet.toPath(), "<xsl:stylesheet version=\"2.0\" "
				+ "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
				+ "<xsl:template match=\"book\"><xsl:value-of select=\"upper-case(.), @lang\"/></xsl:template>"
				+ "</xsl:stylesheet>");
		File output = new File("target", "books.txt");
		// The old output is deleted so that the compared text can only come from this run.
		output.delete();
		AtomicReference<XSLTransformer> dialog = new AtomicReference<>();
		CompletableFuture<Object> closed = open(parent -> {
			dialog.set(new XSLTransformer(parent, source.getAbsolutePath(), "SwordfishIII.xml", "catalog/catalog.xml"));
			dialog.get().show();
			return null;
		});
		Shell shell = shell(Messages.getString("XSLTransformer.0"));
		on(() -> {
			dialog.get().styleText.setText(new File("target", "none.xsl").getAbsolutePath());
			dialog.get().resultText.setText(output.getAbsolutePath());
			// The dialog's fields are set directly, and open is turned off before the transform.
			dialog.get().open.setSelection(false);
			return null;
		});
		// none.xsl does not exist, so the transform brings up a message, and the dialog stays open
		// after Return.
		press(shell, Messages.getString("XSLTransformer.21"));
		answer("Return");
		assertTrue(isOpen(shell));
		on(() -> {
			dialog.get().styleText.setText(stylesheet.getAbsolutePath());
			return null;
		});
		press(shell, Messages.getString("XSLTransformer.21"));
		answer("Return");
		get(closed);
		// value-of joins the two values with a space, which gives "LES MISÉRABLES fr".
		assertEquals("LES MISÉRABLES fr", Files.readString(output.toPath()));
	}

	@Test
	void addsALanguageCodeAndIgnoresAWindowClosedWithoutOk() throws Exception {
		Path codes = Path.of("lib/langCodes.xml");
		// The shipped language list is kept and written back in finally, even when an assertion
		// fails.
		String shipped = Files.readString(codes);
		try {
			CompletableFuture<Object> closed = open(parent -> {
				new LangCodes(parent).show();
				return null;
			});
			Shell list = shell(Messages.getString("LangCodes.0"));
			press(list, Messages.getString("LangCodes.4"));
			Shell entry = shell(Messages.getString("Languages.0"));
			// Closing the entry window without its OK button must add nothing, which the check for
			// an empty code confirms.
			on(() -> {
				entry.close();
				return null;
			});
			press(list, Messages.getString("LangCodes.4"));
			Shell language = shell(Messages.getString("Languages.0"));
			List<Text> fields = controls(language, Text.class);
			on(() -> {
				fields.get(0).setText("qq");
				return null;
			});
			// "qq" with no name is refused. The message closes with Escape, and the entry window
			// stays open.
			press(language, Messages.getString("Languages.6"));
			answer("Escape");
			assertTrue(isOpen(language));
			on(() -> {
				fields.get(0).setText("haw");
				fields.get(1).setText("Hawaiian");
				return null;
			});
			press(language, Messages.getString("Languages.6"));
			// LangCodes.12 closes the list, and the file is read only after the future completes.
			press(list, Messages.getString("LangCodes.12"));
			get(closed);
			String saved = Files.readString(codes);
			assertTrue(saved.contains("<lang code=\"haw\" bidi=\"No\">Hawaiian</lang>"));
			assertFalse(saved.contains("code=\"\""));
			assertFalse(saved.contains("code=\"qq\""));
		} finally {
			Files.writeString(codes, shipped);
		}
	}

	@Test
	void savesColoursAndProxySettings() throws Exception {
		CompletableFuture<Object> closed = open(parent -> {
			new ColorOptions(parent).show();
			return null;
		});
		Shell colours = shell(com.velnelin.configuration.Messages.getString("ColorOptions.0"));
		StyledText tags = control(colours, StyledText.class, null);
		on(() -> {
			// Colours are typed as comma-separated hex triples.
			tags.setText("12,34,56");
			return null;
		});
		press(colours, com.velnelin.configuration.Messages.getString("ColorOptions.21"));
		get(closed);
		// Preferences are fetched again after the dialog closes so that the reads see what it
		// saved. The untouched contextBG2 is also written with its default.
		Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
		assertEquals("12,34,56", prefs.get("defaultColors", "normalTag", ""));
		assertEquals("E8,E8,E8", prefs.get("defaultColors", "contextBG2", ""));

		closed = open(parent -> {
			new ProxySettings(parent).show();
			return null;
		});
		// This dialog's title and Save button are matched by literal English text, not through
		// Messages.
		Shell proxy = shell("Proxy Settings");
		List<Text> fields = controls(proxy, Text.class);
		on(() -> {
			fields.get(0).setText("127.0.0.1");
			fields.get(1).setText("3128");
			return null;
		});
		press(proxy, "Save");
		get(closed);
		prefs = Preferences.getInstance("SwordfishIII.xml");
		assertEquals("127.0.0.1", prefs.get("proxySettings", "server", ""));
		assertEquals("3128", prefs.get("proxySettings", "port", ""));
	}
}
