// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api.util;

import java.io.File;
import java.net.URL;

/**
 * Stands in for oXygen's utility access (plain stand-in of the oXygen plug-in API, stubs/).
 */
public interface UtilAccess {

	/**
	 * Replaces editor variables such as ${pd}, the folder of the current project.
	 *
	 * @param currentEditedFileURL the file that relative variables refer to, or null
	 */
	String expandEditorVariables(String pattern, URL currentEditedFileURL);

	/**
	 * @return the local file of the URL, or null when it is not a local file
	 */
	File locateFile(URL url);
}
