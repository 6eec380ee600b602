package com.velnelin.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import com.velnelin.xml.Element;

/**
 * Helpers shared by the programs: arrays, paths and dates.
 */
public class CommonFunctions {

	private CommonFunctions() {
	}

	public static String[] Vector2StringArray(Vector<String> vector) {
		// Sizing the array exactly lets toArray fill this array rather than allocate another.
		return vector.toArray(new String[vector.size()]);
	}

	/**
	 * @param home a folder, or a file whose folder is used
	 * @return the canonical path of relative resolved against home
	 */
	public static String getAbsolutePath(String home, String relative) throws IOException {
		File base = new File(home);
		if (!base.isDirectory()) {
			// A path that is not an existing folder is taken as a file. It is made absolute first
			// so that a bare file name still has a parent folder.
			base = base.getAbsoluteFile().getParentFile();
		}
		File file = new File(relative);
		// An absolute path is used as it is, and home is ignored.
		if (!file.isAbsolute()) {
			file = new File(base, relative);
		}
		return file.getCanonicalPath();
	}

	/**
	 * @param home a folder, or a file whose folder is used
	 * @return the path of file relative to home, with ".." where needed
	 */
	public static String getRelativePath(String home, String file) throws IOException {
		File base = new File(home);
		if (!base.isDirectory()) {
			base = base.getAbsoluteFile().getParentFile();
		}
		Path from = base.getCanonicalFile().toPath();
		Path to = new File(file).getCanonicalFile().toPath();
		// Paths on different roots, such as two Windows drives, cannot be relativized, so the
		// canonical path of file is returned instead.
		if (!from.getRoot().equals(to.getRoot())) {
			return to.toString();
		}
		// From /a/b to /a/c/d.txt this gives ../c/d.txt, written with the platform separator.
		return from.relativize(to).toString();
	}

	public static String[] getItemBySeparator(String text, char separator) {
		return TextUtil.split(text, String.valueOf(separator));
	}

	public static int indexOf(String[] array, String string) {
		for (int i = 0; i < array.length; i++) {
			// Elements of the array must not be null; string may be.
			if (array[i].equals(string)) {
				return i;
			}
		}
		return -1;
	}

	public static int indexOf(Vector<String> vector, String string) {
		return vector.indexOf(string);
	}

	/**
	 * @return the current time in TMX format, UTC
	 */
	public static String retTMXDate() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		// Without UTC the literal Z in the pattern would label local time as UTC.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/**
	 * @return the element's text with its whitespace as written, in both "preserve" and "default"
	 *         modes, so leading and trailing runs can be compared exactly
	 */
	public static String getElementText(Element e, String xmlSpace) {
		return e.getText();
	}
}
