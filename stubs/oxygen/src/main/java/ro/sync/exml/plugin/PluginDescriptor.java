// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.plugin;

import java.io.File;

/**
 * Stands in for oXygen's plug-in descriptor (plain stand-in of the oXygen plug-in API, stubs/):
 * what the host read from a plug-in's plugin.xml.
 */
public class PluginDescriptor {

	private final File baseDir;

	public PluginDescriptor(File baseDir) {
		this.baseDir = baseDir;
	}

	/**
	 * @return the plug-in folder, which holds plugin.xml
	 */
	public File getBaseDir() {
		return baseDir;
	}
}
