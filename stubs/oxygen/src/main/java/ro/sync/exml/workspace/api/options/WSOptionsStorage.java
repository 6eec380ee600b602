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
