// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api;

import java.io.File;
import java.net.URL;

import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * Stands in for oXygen's workspace (plain stand-in of the oXygen plug-in API, stubs/): its main
 * window, editors, options, messages and file choosers.
 */
public interface PluginWorkspace {

	int MAIN_EDITING_AREA = 0;

	/**
	 * @return the main window, a JFrame
	 */
	Object getParentFrame();

	UtilAccess getUtilAccess();

	WSOptionsStorage getOptionsStorage();

	void showErrorMessage(String message);

	void showErrorMessage(String message, Throwable cause);

	void showInformationMessage(String message);

	/**
	 * Opens the preferences dialog on the pages with those keys.
	 */
	void showPreferencesPages(String[] pagesKeys, String pageKeyToSelect, boolean showChildrenOfPages);

	boolean open(URL url);

	/**
	 * @param imposedPage where the file opens, such as "DITA_Maps_Manager" or "Author"
	 */
	boolean open(URL url, String imposedPage);

	/**
	 * @return the locations of the files open in that editing area
	 */
	URL[] getAllEditorLocations(int editingArea);

	/**
	 * @param fileExtensions extensions such as "xlf", "*xlf" or "*.xlf"
	 * @return the chosen file, or null
	 */
	File chooseFile(String title, String[] fileExtensions, String filesDescription);

	File chooseFile(String title, String[] fileExtensions, String filesDescription, boolean openForSave);

	/**
	 * @return the chosen folder, or null
	 */
	File chooseDirectory(File startingDir);
}
