package com.valtevik.fluenta.translation.workspace;

import com.valtevik.fluenta.translation.actions.ActionsUtil;
import com.valtevik.fluenta.translation.actions.FluentaActionsProvider;
import com.valtevik.fluenta.translation.cache.CacheManager;
import com.valtevik.fluenta.translation.configuration.ConfigurationHelper;
import com.valtevik.fluenta.translation.operations.listeners.OperationListenersManager;
import com.valtevik.fluenta.translation.util.LoggerUtil;
import com.valtevik.fluenta.translation.util.PreferencesUtil;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import org.slf4j.Logger;

import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Extension for the WorkspaceAccessPlugin
 */
public class FluentaAddonExtension implements WorkspaceAccessPluginExtension {

  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerUtil.createLogger(FluentaAddonExtension.class);
  
  @Override
  public void applicationStarted(StandalonePluginWorkspace pluginWorkspaceAccess) {
    try {
      // Installa le configurazioni necessarie
      installConfigurations();
      
      // Prepara la cache all'avvio
      prepareCache();
      
      // Cattura le azioni di Oxygen
      ActionsUtil.captureOxygenActions();
      
      // Aggiungi le azioni Fluenta al menu DITA Map
      FluentaActionsProvider.populateDitaMapMenuWithActions(pluginWorkspaceAccess);
      
      // Registra il menu contestuale per i progetti
      pluginWorkspaceAccess.getProjectManager().addPopUpMenuCustomizer(
          new ProjectMenuCustomizer(pluginWorkspaceAccess));
      
    } catch (Throwable t) {
      // Catching Throwable keeps a failure in any setup step from propagating out of startup;
      // steps after the failing one are skipped and only logged.
      LOGGER.error(t.getMessage(), t);
    }
  }

  /**
   * Prepara la cache e i listener correlati
   */
  private void prepareCache() {
    // Reset before register so a second startup in the same JVM does not leave the cache manager
    // registered twice.
    OperationListenersManager.getInstance().reset();
    OperationListenersManager.getInstance().register(CacheManager.getInstance());

    // quando si attiva la finestra, ripulisce la cache
    JFrame parentFrame = (JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame();
    // Every time the main window regains focus the cache is dropped, so project data edited
    // outside Oxygen is reloaded on the next menu build.
    parentFrame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowActivated(WindowEvent e) {
        CacheManager.getInstance().reset();
      }
    });
  }

  /**
   * Installa le configurazioni necessarie nella directory utente
   */
  private void installConfigurations() {
    // Runs first so the configuration files exist in the Fluenta directory before the cache and
    // actions that may read them are set up.
    ConfigurationHelper.installConfigurations(
        PreferencesUtil.getFluentaDir(),
        WorkspaceAccessPlugin.getInstance().getDescriptor().getBaseDir());
  }

  @Override
  public boolean applicationClosing() {
    // Never vetoes closing the application.
    return true;
  }
}
