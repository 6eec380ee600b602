// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api.options;

/**
 * Stands in for oXygen's option storage (plain stand-in of the oXygen plug-in API, stubs/).
 */
public interface WSOptionsStorage {

	String getOption(String key, String defaultValue);

	/**
	 * @param value the new value; null removes the option
	 */
	void setOption(String key, String value);
}
