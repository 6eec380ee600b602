/*
 * Runs the XLIFF tools of the File menu, TMX export, splitting and merging, on a small sample file
 * written under target. Each tool window is opened through Screens.open and its fields are filled
 * on the UI thread with on. The test then presses the window's buttons and answers its messages.
 * It waits on the returned future before checking the files written next to the input.
 */
package com.velnelin.swordfish;

import static com.velnelin.Screens.answer;
import static com.velnelin.Screens.control;
import static com.velnelin.Screens.get;
import static com.velnelin.Screens.on;
import static com.velnelin.Screens.open;
import static com.velnelin.Screens.press;
import static com.velnelin.Screens.shell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelin.Screens;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.tmserver.TMXExporter;
import com.velnelin.xml.Catalogue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * The XLIFF file tools of the File menu, run through their own windows.
 */
class FileToolsTest {

	/**
	 * Sample with four units: "a" translated, "b" inside group "g" with g and x inline tags and a
	 * target, "c" with no target, and "d" marked translate="no".
	 */
	private static final String XLIFF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<xliff version=\"1.2\"><file original=\"a.html\" source-language=\"en\" target-language=\"fr\" datatype=\"html\"><body>\n"
			+ "<trans-unit id=\"a\"><source>Open the file.</source><target>Ouvrez le fichier.</target></trans-unit>\n"
			+ "<group id=\"g\"><trans-unit id=\"b\"><source>Press <g id=\"1\">Save</g> now<x id=\"2\"/>.</source>"
			+ "<target>Appuyez sur <g id=\"1\">Enregistrer</g><x id=\"2\"/>.</target></trans-unit>\n"
			+ "<trans-unit id=\"c\"><source>Close the file.</source></trans-unit></group>\n"
			+ "<trans-unit id=\"d\" translate=\"no\"><source>Code</source><target>Code</target></trans-unit>\n"
			+ "</body></file></xliff>\n";

	/**
	 * Writes under target and returns an absolute path, so the tools get a full path and write
	 * their outputs into the same folder.
	 */
	private static File write(String name, String content) throws Exception {
		File file = new File("target", name).getAbsoluteFile();
		Files.writeString(file.toPath(), content);
		return file;
	}

	@Test
	void exportsTheTranslatedUnitsAsATmxThatAMemoryImports() throws Exception {
		File xliff = write("export.xlf", XLIFF);
		CompletableFuture<Object> closed = open(parent -> {
			new ExportTMX(parent, xliff.getPath(), Constants.catalogueFile).show();
			return null;
		});
		// The export writes export.tmx beside export.xlf.
		press(shell(Messages.getString("ExportTMX.0")), Messages.getString("ExportTMX.6"));
		get(closed);
		String tmx = Files.readString(new File("target", "export.tmx").toPath());
		// A g tag becomes a bpt/ept pair and an x tag becomes a ph, each holding the escaped
		// original markup.
		assertTrue(tmx.contains("<seg>Press <bpt i=\"1\">&lt;g id=&quot;1&quot;&gt;</bpt>Save<ept i=\"1\">&lt;/g&gt;</ept> now"
				+ "<ph>&lt;x id=&quot;2&quot;/&gt;</ph>.</seg>"), tmx);
		// The unit without a target and the translate="no" unit are left out.
		assertFalse(tmx.contains("Close the file.") || tmx.contains("Code"));
		String db = Screens.createMemory();
		try {
			SwordfishTM tm = new SwordfishTM(db, 0);
			// The first element of the result counts the imported units: 2, namely "a" and "b".
			assertEquals(2, tm.storeTMX(new File("target", "export.tmx").getPath(), "tester", "", "", "", true, null)[0]);
			tm.close();
		} finally {
			Screens.deleteMemory(db);
		}

		File level1 = new File("target", "level1.tmx");
		// With the last argument true, inline tags are dropped and only their text stays, so
		// "Appuyez sur <g>Enregistrer</g><x/>." becomes "Appuyez sur Enregistrer.".
		TMXExporter.export(xliff.getPath(), level1.getPath(), new Catalogue(Constants.catalogueFile), true);
		assertTrue(Files.readString(level1.toPath()).contains("<seg>Appuyez sur Enregistrer.</seg>"));
	}

	/**
	 * Splits the file in three, translates a unit in the last part and merges the parts into the
	 * original's shape.
	 */
	@Test
	void splitsAFileInThreeAndMergesThePartsBack() throws Exception {
		File xliff = write("split.xlf", XLIFF);
		CompletableFuture<Object> splitter = open(parent -> {
			new FileSplitter(parent).show();
			return null;
		});
		Shell split = shell(Messages.getString("FileSplitter.0"));
		on(() -> {
			control(split, Text.class, null).setText(xliff.getPath());
			// Three parts for four units: part 1 gets "a", part 2 gets "b", and part 3 gets "c"
			// and "d".
			control(split, Spinner.class, null).setSelection(3);
			return null;
		});
		press(split, Messages.getString("FileSplitter.9"));
		// Dismisses the message shown after the split.
		answer("Return");
		get(splitter);
		// Each unit id is prefixed with its position in the original, counted from 0, and an @:
		// "b" is second, so it becomes "1@b".
		assertTrue(Files.readString(new File("target", "split_2.xlf").toPath()).contains("id=\"1@b\""));
		File part3 = new File("target", "split_3.xlf");
		String text = Files.readString(part3.toPath());
		assertTrue(text.contains("id=\"2@c\"") && text.contains("id=\"3@d\""));
		// Only unit "c" ends its source with "file.</source></trans-unit>", so only it receives a
		// target.
		Files.writeString(part3.toPath(), text.replace("file.</source></trans-unit>", "file.</source><target>Fermez le fichier.</target></trans-unit>"));

		File merged = new File("target", "merged.xlf");
		// Deleted first so the assertions read the output of this merge.
		merged.delete();
		CompletableFuture<Object> merger = open(parent -> {
			new FileMerger(parent).show();
			return null;
		});
		Shell merge = shell(Messages.getString("FileMerger.0"));
		on(() -> {
			control(merge, Text.class, null).setText(merged.getPath());
			for (int i = 1; i <= 3; i++) {
				control(merge, List.class, null).add(new File("target", "split_" + i + ".xlf").getAbsolutePath());
			}
			return null;
		});
		// Merges, dismisses the message, then closes the window.
		press(merge, Messages.getString("FileMerger.11"));
		answer("Return");
		press(merge, Messages.getString("FileMerger.15"));
		get(merger);
		String result = Files.readString(merged.toPath());
		// The merged file has the group and the original ids back, and "c" carries the target
		// added in its part.
		assertTrue(result.contains("<group id=\"g\"><trans-unit id=\"b\">"), result);
		assertTrue(result.contains("<trans-unit id=\"c\"><source>Close the file.</source><target>Fermez le fichier.</target>"), result);
	}

	@Test
	void refusesToMergeAPartWhoseUnitIsNotTheOriginalOne() throws Exception {
		File xliff = write("other.xlf", XLIFF);
		String part = "<xliff version=\"1.2\"><file datatype=\"x-xliff\" original=\"" + xliff.getPath()
				+ "\" source-language=\"en\"><body><trans-unit id=\"%s\"><source>x</source></trans-unit></body></file></xliff>";
		// Both parts name other.xlf as their original; "0@a" matches its first unit, but "1@z"
		// claims position 1, where the original has "b".
		File one = write("other_1.xlf", String.format(part, "0@a"));
		File two = write("other_2.xlf", String.format(part, "1@z"));
		File merged = new File("target", "other_merged.xlf");
		merged.delete();
		CompletableFuture<Object> merger = open(parent -> {
			new FileMerger(parent).show();
			return null;
		});
		Shell merge = shell(Messages.getString("FileMerger.0"));
		on(() -> {
			control(merge, Text.class, null).setText(merged.getPath());
			control(merge, List.class, null).setItems(one.getPath(), two.getPath());
			return null;
		});
		press(merge, Messages.getString("FileMerger.11"));
		answer("Return");
		press(merge, Messages.getString("FileMerger.15"));
		get(merger);
		// The mismatch leaves no merged file.
		assertFalse(merged.exists());
	}
}
