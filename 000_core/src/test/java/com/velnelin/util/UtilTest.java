package com.velnelin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

	@Test
	void preferencesPersistAcrossInstances() throws Exception {
		assertTrue(Preferences.getPreferencesDir().endsWith(File.separator));
		Preferences.getInstance("UtilTest.xml").save("prefs", "language", "ja & <pl>");
		Hashtable<String, String> table = new Hashtable<>();
		table.put("other", "1");
		Preferences.getInstance("UtilTest.xml").save("prefs", table);

		Preferences read = Preferences.getInstance("UtilTest.xml");
		assertEquals("ja & <pl>", read.get("prefs", "language", ""));
		assertEquals("1", read.get("prefs", "other", ""));
		assertEquals("x", read.get("none", "language", "x"));
		read.remove("prefs");
		assertEquals(0, Preferences.getInstance("UtilTest.xml").get("prefs").size());
	}

	@Test
	void relativePathsRoundTrip(@TempDir Path dir) throws Exception {
		Path merged = Files.createFile(Files.createDirectories(dir.resolve("out")).resolve("merged.xlf"));
		Path source = Files.createFile(Files.createDirectories(dir.resolve("in/de")).resolve("a.xlf"));
		String relative = CommonFunctions.getRelativePath(merged.toString(), source.toString());
		assertEquals(".." + File.separator + "in" + File.separator + "de" + File.separator + "a.xlf", relative);
		assertEquals(source.toFile().getCanonicalPath(), CommonFunctions.getAbsolutePath(merged.toString(), relative));
	}
}
