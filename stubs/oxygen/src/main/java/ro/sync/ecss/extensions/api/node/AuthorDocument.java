// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.ecss.extensions.api.node;

/**
 * Stands in for an oXygen document node (plain stand-in of the oXygen plug-in API, stubs/).
 */
public interface AuthorDocument {

	AuthorElement getRootElement();
}
