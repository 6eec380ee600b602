// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api.editor.page.ditamap;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.workspace.api.editor.WSEditor;

/**
 * Stands in for oXygen's DITA Maps Manager page (plain stand-in of the oXygen plug-in API, stubs/).
 */
public interface WSDITAMapEditorPage {

	WSEditor getParentEditor();

	AuthorDocumentController getDocumentController();
}
