package com.velnelin.installer;

import java.io.File;
import java.io.IOException;

/**
 * Path helpers of the installer.
 */
public class CommonFunctions {

	private CommonFunctions() {
	}

	/**
	 * @return relative resolved against the folder home, as a normalized absolute path
	 */
	public static String getAbsolutePath(String home, String relative) throws IOException {
		File file = new File(relative);
		// An absolute relative path ignores home entirely.
		if (!file.isAbsolute()) {
			file = new File(home, relative);
		}
		// Normalizing drops "." and "..": home /opt/p with "a/../b" gives /opt/p/b.
		return file.getAbsoluteFile().toPath().normalize().toString();
	}

	/**
	 * @return the path of file relative to the folder home, with the system's separators
	 */
	public static String getRelativePath(String home, String file) throws IOException {
		// Both sides are made absolute and normalized first, since relativize needs paths of the
		// same kind. A file outside home gives leading ".." parts.
		return new File(home).getAbsoluteFile().toPath().normalize()
				.relativize(new File(file).getAbsoluteFile().toPath().normalize()).toString();
	}
}
