package com.valtevik.fluenta.translation.workspace;

import ro.sync.exml.plugin.Plugin;
import ro.sync.exml.plugin.PluginDescriptor;

/**
 * The plug-in class that plugin.xml names; oXygen creates it before the extensions.
 */
public class WorkspaceAccessPlugin extends Plugin {

  /**
   * Set by the constructor. It is null until oXygen creates the plug-in, and a later plug-in
   * object replaces it.
   */
  private static WorkspaceAccessPlugin instance;

  public WorkspaceAccessPlugin(PluginDescriptor descriptor) {
    super(descriptor);
    instance = this;
  }

  public static WorkspaceAccessPlugin getInstance() {
    return instance;
  }
}
