package ro.sync.ecss.extensions.api.node;

/**
 * Stands in for an oXygen document node (plain stand-in of the oXygen plug-in API, stubs/).
 */
public interface AuthorDocument {

	AuthorElement getRootElement();
}
