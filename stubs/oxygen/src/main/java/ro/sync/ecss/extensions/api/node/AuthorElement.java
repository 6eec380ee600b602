// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.ecss.extensions.api.node;

/**
 * Stands in for an oXygen element node (plain stand-in of the oXygen plug-in API, stubs/).
 */
public interface AuthorElement {

	/**
	 * @param name a qualified name, such as "xml:lang"
	 * @return the value, or null when the element has no such attribute
	 */
	AttrValue getAttribute(String name);
}
