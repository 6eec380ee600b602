// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.ecss.extensions.api;

import ro.sync.ecss.extensions.api.node.AuthorDocument;

/**
 * Stands in for oXygen's document controller (plain stand-in of the oXygen plug-in API, stubs/).
 */
public interface AuthorDocumentController {

	AuthorDocument getAuthorDocumentNode();
}
