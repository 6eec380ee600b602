/*
 * Drives the stop-word editor through the language-set manager, starting from no stored stop-word
 * file. It first tries to save an empty set, then adds an Italian set with two language codes,
 * picks it in the editor, adds one word and saves. A new StopWordsManager then reads the stored
 * result, checking that the word is found under a code of the set and not only under its name.
 */
package com.velnelin.stopwords;

import static com.velnelin.Screens.answer;
import static com.velnelin.Screens.control;
import static com.velnelin.Screens.controls;
import static com.velnelin.Screens.get;
import static com.velnelin.Screens.on;
import static com.velnelin.Screens.open;
import static com.velnelin.Screens.press;
import static com.velnelin.Screens.shell;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnelin.util.Preferences;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class StopWordsTest {

	@Test
	void aLanguageSetAddedInTheManagerKeepsTheWordsGivenToIt() throws Exception {
		// With the stored file gone, the sets start from what the manager gives by default, so the
		// new set lands at a fixed row, index 3, checked below.
		new File(Preferences.getPreferencesDir(), "stopwords.xml").delete();
		CompletableFuture<Object> closed = open(parent -> {
			new StopWordEditor(parent).show();
			return null;
		});
		Shell editor = shell(Messages.getString("StopWordEditor.0"));
		press(editor, Messages.getString("StopWordEditor.2"));
		Shell sets = shell(Messages.getString("LangSetManager.0"));
		press(sets, Messages.getString("LangSetManager.3"));
		Shell set = shell(Messages.getString("LangSetEditor.0"));
		// a set needs a name and languages
		press(set, Messages.getString("LangSetEditor.4"));
		// Dismisses the message raised for a set with no name or languages; the set editor stays
		// open, and its fields are filled next.
		answer("Return");
		List<Text> fields = controls(set, Text.class);
		on(() -> {
			fields.get(0).setText("Italian");
			// The languages field takes codes separated by semicolons, and the table shows them
			// back in the same form.
			fields.get(1).setText("it;it-IT");
			return null;
		});
		press(set, Messages.getString("LangSetEditor.4"));
		Table table = control(sets, Table.class, null);
		assertEquals("Italian|it;it-IT", on(() -> table.getItem(3).getText(0) + "|" + table.getItem(3).getText(1)));
		on(() -> {
			// The manager is closed so that the editor behind it can be driven again.
			sets.close();
			return null;
		});

		Combo names = control(editor, Combo.class, null);
		on(() -> {
			names.setText("Italian");
			return null;
		});
		press(editor, Messages.getString("StopWordEditor.3"));
		Shell word = shell(Messages.getString("StopWordEditor.10"));
		Text text = control(word, Text.class, null);
		on(() -> {
			text.setText("della");
			return null;
		});
		// The word dialog's button label comes from the dialogs package bundle, not from this
		// package's Messages.
		press(word, com.velnelin.dialogs.Messages.getString("InputTextDialog.0"));
		press(editor, Messages.getString("StopWordEditor.6"));
		get(closed);

		StopWordsManager manager = new StopWordsManager();
		assertEquals("it;it-IT", manager.getLanguages("Italian"));
		// The word was added under the set name Italian yet is looked up by the code it-IT, which
		// shows that each language of the set maps to its words.
		assertArrayEquals(new String[] { "della" }, manager.getStopWordsForLang("it-IT"));
	}
}
