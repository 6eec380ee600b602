// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.basic.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stands in for oXygen's URL helper (plain stand-in of the oXygen plug-in API, stubs/).
 */
public class URLUtil {

	private URLUtil() {
	}

	/**
	 * @return the file: URL of the file, with its characters escaped
	 */
	public static URL correct(File file) throws MalformedURLException {
		return file.getAbsoluteFile().toURI().toURL();
	}
}
