// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api.standalone.project;

import java.net.URL;

/**
 * Stands in for oXygen's project change listener (plain stand-in of the oXygen plug-in API, stubs/).
 */
public interface ProjectChangeListener {

	void projectChanged(URL oldProjectURL, URL newProjectURL);
}
