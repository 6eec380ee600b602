// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.ecss.extensions.api.node;

/**
 * Stands in for an oXygen attribute value (plain stand-in of the oXygen plug-in API, stubs/).
 */
public class AttrValue {

	private final String value;

	public AttrValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
