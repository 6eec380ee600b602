// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.plugin;

/**
 * Stands in for oXygen's plug-in base class (plain stand-in of the oXygen plug-in API, stubs/):
 * the host creates the class that plugin.xml names with the plug-in's descriptor.
 */
public class Plugin {

	private final PluginDescriptor descriptor;

	public Plugin(PluginDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public PluginDescriptor getDescriptor() {
		return descriptor;
	}
}
