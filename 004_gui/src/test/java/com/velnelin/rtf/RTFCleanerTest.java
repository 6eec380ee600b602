/*
 * Runs bilingual RTF, in which hidden-style mark runs wrap each segment's source, match value and
 * translation, through the cleaner and compares the rewritten file exactly. The helper cleans a
 * file in place, so source and output are the same path. ISO 8859-1 maps each char to one byte, so
 * expected strings compare byte for byte. A file that is not RTF must get a non-zero status and a
 * message, and stay as written.
 */
package com.velnelin.rtf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RTFCleanerTest {

	/**
	 * Styles 15 and 16 are the ones the marks and the internal tag below refer to; the header is
	 * expected back unchanged.
	 */
	private static final String HEAD = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}{\\f1 Courier;}}{\\stylesheet{\\s0 Normal;}"
			+ "{\\*\\cs15 \\additive \\v\\f1\\cf2\\sub tw4winMark;}{\\*\\cs16 \\additive \\f1\\cf3 tw4winInternal;}}\n";
	/**
	 * In the first test each segment uses three of these runs: before the source, between source
	 * and translation, and after the translation.
	 */
	private static final String MARK = "{\\cs15\\v\\f1\\cf2\\sub\\lang1024 ";

	/** Cleans the file in place, as the GUI calls it. */
	private static Vector<String> clean(Path file, String content) throws Exception {
		Files.write(file, content.getBytes(StandardCharsets.ISO_8859_1));
		Hashtable<String, String> params = new Hashtable<>();
		params.put("source", file.toString());
		params.put("output", file.toString());
		return RTFCleaner.run(params);
	}

	@Test
	void keepsOnlyTheTranslationAndItsFormatting(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("bilingual.rtf");
		Vector<String> result = clean(file, HEAD + "\\pard " + MARK + "\\{0>}{\\v\\lang1033 The black cat.}" + MARK
				+ "<\\}100\\{>}{\\lang1031 Die {\\b schwarze} Katze \\'e9.}" + MARK + "<0\\}} " + MARK
				+ "\\{0>}{\\v Two}" + MARK + "<\\}0\\{>}Zwei {\\cs16\\f1\\cf3 <br/>}" + MARK + "<0\\}}\\par\n}");
		// Element 0 of the result is the status, "0" meaning success.
		assertEquals("0", result.get(0));
		// The source groups and every mark run vanish, the translation's own groups stay, the cs16
		// tag keeps only its braces and text, and the space between segments survives.
		assertEquals(HEAD + "\\pard {\\lang1031 Die {\\b schwarze} Katze \\'e9.} Zwei {<br/>}\\par\n}",
				Files.readString(file, StandardCharsets.ISO_8859_1));
	}

	@Test
	void removesASourceWrittenInsideTheMarkRunAndKeepsControlWordsApart(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("one-run.rtf");
		// Here the source sits inside the first mark run itself; the expected space after \b keeps
		// the translation from being read as part of that control word.
		clean(file, HEAD + "\\pard\\b" + MARK + "\\{0>Title<\\}85\\{>}T\\'edtulo" + MARK + "<0\\}}\\b0\\par\n}");
		assertEquals(HEAD + "\\pard\\b T\\'edtulo\\b0\\par\n}", Files.readString(file, StandardCharsets.ISO_8859_1));
	}

	@Test
	void leavesPlainRtfAsItIsAndRefusesOtherFiles(@TempDir Path dir) throws Exception {
		Path plain = dir.resolve("plain.rtf");
		// The escaped brace sequence has no mark style around it, so it must be left as text
		// rather than taken as a segment.
		String text = "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\pard Just {\\b bold} \\{0> text {}\\par\n}";
		assertEquals("0", clean(plain, text).get(0));
		assertEquals(text, Files.readString(plain, StandardCharsets.ISO_8859_1));

		Path notRtf = dir.resolve("notes.rtf");
		Vector<String> result = clean(notRtf, "just some text\n");
		assertNotEquals("0", result.get(0));
		// Element 1 carries the message when the status is not "0".
		assertEquals("The file is not an RTF document.", result.get(1));
		assertEquals("just some text\n", Files.readString(notRtf));
	}
}
