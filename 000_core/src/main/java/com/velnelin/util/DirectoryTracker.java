package com.velnelin.util;

/**
 * Remembers the folder last used in a file dialog, in the program's own preferences file.
 */
public class DirectoryTracker {

	private DirectoryTracker() {
	}

	/**
	 * @return the folder saved last, or the user's home folder when none is saved or the settings
	 *         cannot be read
	 */
	public static String lastDirectory(String prefsFile) {
		String home = System.getProperty("user.home");
		// Any failure, including a malformed preferences file, gives the home folder rather than
		// breaking the dialog.
		try {
			return Preferences.getInstance(prefsFile).get("directories", "lastDirectory", home);
		} catch (Exception e) {
			return home;
		}
	}

	/**
	 * Saves the folder; a failure to write only loses the hint, so it is ignored.
	 */
	public static void saveDirectory(String dir, String prefsFile) {
		try {
			// Each save rewrites the whole preferences file.
			Preferences.getInstance(prefsFile).save("directories", "lastDirectory", dir);
		} catch (Exception e) {
			// the next dialog starts in the home folder instead
		}
	}
}
