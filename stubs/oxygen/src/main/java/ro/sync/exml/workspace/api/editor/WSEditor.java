package ro.sync.exml.workspace.api.editor;

import java.net.URL;

/**
 * Stands in for an oXygen editor (plain stand-in of the oXygen plug-in API, stubs/).
 */
public interface WSEditor {

	URL getEditorLocation();
}
