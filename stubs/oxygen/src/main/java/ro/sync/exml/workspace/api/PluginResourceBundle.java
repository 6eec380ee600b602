// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api;

/**
 * Stands in for oXygen's plug-in message bundle (plain stand-in of the oXygen plug-in API,
 * stubs/), read from the plug-in's i18n/translation.xml.
 */
public interface PluginResourceBundle {

	/**
	 * @return the text of the key, or the key itself when the bundle has none
	 */
	String getMessage(String key);
}
