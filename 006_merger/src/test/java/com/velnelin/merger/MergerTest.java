/*
 * Merges two XLIFF files through the dialog, edits one target in the merged file, then splits it
 * back through the private split method. The merged file must point each file element at its
 * source relative to itself and keep the original name, version and root-level processing
 * instructions as processing instructions; split must restore them, add each version's namespace
 * and carry the edited target back. Files not written by the merger, or not XLIFF, must be refused
 * and left as written.
 */
package com.velnelin.merger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergerTest {

	/**
	 * A has processing instructions at the root and inside file plus an escaped ampersand, so the
	 * test can see each kept in place.
	 */
	private static final String A = "<?xml version=\"1.0\"?>\n<xliff version=\"1.2\"><?root-pi r?>"
			+ "<file original=\"a.html\"><?inside-pi x?><body><trans-unit id=\"1\"><source>Fish &amp; chips</source>"
			+ "<target>Poisson &amp; frites</target></trans-unit></body></file></xliff>";
	/**
	 * B is version 1.1 and sits in a subfolder, so its relative path gets a folder part.
	 */
	private static final String B = "<?xml version=\"1.0\"?>\n<xliff version=\"1.1\"><file original=\"b.txt\"><body>"
			+ "<trans-unit id=\"1\"><source>1 &lt; 2</source><target>un &lt; deux</target></trans-unit></body></file></xliff>";

	/**
	 * split is private and static, so it is made accessible and invoked on null; unwrapping
	 * InvocationTargetException lets callers assert on the real IOException.
	 */
	private static void split(Path merged) throws Throwable {
		Method split = Merger.class.getDeclaredMethod("split", String.class);
		split.setAccessible(true);
		try {
			split.invoke(null, merged.toString());
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * Keeps the last Table in found[0] and the last Text in found[1] met in a depth-first walk; it
	 * does not descend into a Table.
	 */
	private static void findFields(Composite parent, Object[] found) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Table) {
				found[0] = c;
			} else if (c instanceof Text) {
				found[1] = c;
			} else if (c instanceof Composite) {
				findFields((Composite) c, found);
			}
		}
	}

	@Test
	void mergedFilesSplitBackIntoTheirSourcesWithTheChangedTarget(@TempDir Path dir) throws Throwable {
		Path a = dir.resolve("a.xlf");
		Path b = dir.resolve("sub/b.xlf");
		Files.createDirectories(b.getParent());
		Files.writeString(a, A);
		Files.writeString(b, B);
		Path merged = dir.resolve("out/merged.xlf");
		Files.createDirectories(merged.getParent());

		Display display = new Display();
		try {
			Shell parent = new Shell(display);
			MergeDialog dialog = new MergeDialog(parent);
			Object[] fields = new Object[2];
			// The dialog's shell is taken as the first child shell of parent.
			findFields(parent.getShells()[0], fields);
			new TableItem((Table) fields[0], SWT.NONE).setText(a.toString());
			new TableItem((Table) fields[0], SWT.NONE).setText(b.toString());
			((Text) fields[1]).setText(merged.toString());
			// mergeFiles is called directly, with the two table rows and the text field filled
			// above as its only input.
			dialog.mergeFiles();
		} finally {
			display.dispose();
		}
		String text = Files.readString(merged, StandardCharsets.UTF_8);
		// Paths are relative to the out folder holding the merged file, hence the ../ prefix.
		assertTrue(text.contains("<file original=\"../a.xlf\"><?inside-pi x?>"), text);
		assertTrue(text.contains("<?xmoriginal a.html?><?xmversion 1.2?><?root-pi r?>"), text);
		assertTrue(text.contains("<file original=\"../sub/b.xlf\">"), text);
		assertTrue(text.contains("<?xmoriginal b.txt?><?xmversion 1.1?>"), text);
		assertTrue(text.contains("<source>Fish &amp; chips</source>"), text);

		// The edit adds an escaped ampersand, so split must keep it escaped when writing the
		// target back.
		Files.writeString(merged, text.replace("un &lt; deux", "un &lt; deux &amp; trois"));
		split(merged);
		String splitA = Files.readString(a);
		String splitB = Files.readString(b);
		assertTrue(splitA.contains("<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\""), splitA);
		assertTrue(splitA.contains("<file original=\"a.html\"><?inside-pi x?>"), splitA);
		assertFalse(splitA.contains("xmoriginal") || splitA.contains("xmversion"), splitA);
		assertTrue(splitB.contains("<xliff version=\"1.1\" xmlns=\"urn:oasis:names:tc:xliff:document:1.1\""), splitB);
		assertTrue(splitB.contains("<file original=\"b.txt\">"), splitB);
		assertTrue(splitB.contains("<target>un &lt; deux &amp; trois</target>"), splitB);
	}

	@Test
	void splitRefusesFilesThatMergeDidNotWrite(@TempDir Path dir) throws Exception {
		Path plain = dir.resolve("plain.xlf");
		Files.writeString(plain, B);
		// B lacks the merger's processing instructions and gets Merger.34's message; a tmx root
		// gets Merger.31's, and the file keeps its text.
		IOException notMerged = assertThrows(IOException.class, () -> split(plain));
		assertEquals(Messages.getString("Merger.34"), notMerged.getMessage());
		Files.writeString(plain, "<tmx version=\"1.4\"/>");
		IOException notXliff = assertThrows(IOException.class, () -> split(plain));
		assertEquals(Messages.getString("Merger.31"), notXliff.getMessage());
		assertEquals("<tmx version=\"1.4\"/>", Files.readString(plain));
	}
}
