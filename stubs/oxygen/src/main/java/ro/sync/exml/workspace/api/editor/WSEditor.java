// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api.editor;

import java.net.URL;

/**
 * Stands in for an oXygen editor (plain stand-in of the oXygen plug-in API, stubs/).
 */
public interface WSEditor {

	URL getEditorLocation();
}
