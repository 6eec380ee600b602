// Host example of the oXygen stand-in (stubs/oxygen): does the editor's part for one plug-in.
package com.velnelin.oxygenhost;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ro.sync.exml.plugin.PluginDescriptor;
import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * A short host example that does the oXygen XML Editor's part for one plug-in, and no more (part
 * of the plain oXygen stand-in in stubs/): it reads the plug-in's plugin.xml, loads its libraries,
 * creates the plug-in class and its WorkspaceAccess and OptionPage extensions, and starts them in
 * a main window that has a Project view, a DITA Maps Manager, an editing area and a preferences
 * dialog.
 * <p>
 * Start it from the plug-in folder: {@code java ... com.velnelin.oxygenhost.OxygenHost [plugin
 * folder] [project folder]}.
 */
public class OxygenHost {

	private OxygenHost() {
	}

	public static void main(String[] args) throws Exception {
		File pluginDir = new File(args.length > 0 ? args[0] : ".");
		File projectDir = new File(args.length > 1 ? args[1] : System.getProperty("user.dir"));
		start(pluginDir, projectDir);
	}

	/**
	 * Starts the plug-in in the folder and shows the main window.
	 *
	 * @return the workspace the plug-in runs in
	 */
	public static HostWorkspace start(File pluginDir, File projectDir) throws Exception {
		File baseDir = pluginDir.getCanonicalFile();
		Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(baseDir, "plugin.xml")).getDocumentElement();
		List<URL> libraries = new ArrayList<>();
		NodeList list = plugin.getElementsByTagName("library");
		for (int i = 0; i < list.getLength(); i++) {
			libraries.add(new File(baseDir, ((Element) list.item(i)).getAttribute("name")).toURI().toURL());
		}
		ClassLoader loader = new URLClassLoader(libraries.toArray(new URL[0]), OxygenHost.class.getClassLoader());
		HostWorkspace[] workspace = new HostWorkspace[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				workspace[0] = new HostWorkspace(baseDir, projectDir.getCanonicalFile());
				PluginWorkspaceProvider.setPluginWorkspace(workspace[0]);
				loader.loadClass(plugin.getAttribute("class")).getConstructor(PluginDescriptor.class)
						.newInstance(new PluginDescriptor(baseDir));
				NodeList extensions = plugin.getElementsByTagName("extension");
				for (int i = 0; i < extensions.getLength(); i++) {
					Element e = (Element) extensions.item(i);
					Object extension = loader.loadClass(e.getAttribute("class")).getConstructor().newInstance();
					// Only WorkspaceAccess and OptionPage extensions are handed to the workspace
					// here; an extension of any other type is created and then left unused, unlike
					// oXygen, which also runs types such as URLHandler.
					if (e.getAttribute("type").equals("WorkspaceAccess")) {
						workspace[0].addExtension((WorkspaceAccessPluginExtension) extension);
					} else if (e.getAttribute("type").equals("OptionPage")) {
						workspace[0].addOptionPage((OptionPagePluginExtension) extension);
					}
				}
				workspace[0].showMainWindow();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return workspace[0];
	}
}
