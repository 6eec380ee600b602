package com.valtevik.fluenta.translation.translator;

import java.util.Objects;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Facilitates the translation of keys.
 */
public class Translator {

  private Translator() {
    // SINGLETON
  }

  /**
   * The singleton holder class.
   */
  private static class SingletonHelper {
    /**
     * The singleton instance.
     */
    private static final Translator INSTANCE = new Translator();
  }

  /**
   * @return The singleton instance.
   */
  public static Translator getTranslator() {
    // The holder class defers creating the instance until the first call. Class initialization
    // makes that creation thread-safe without locking.
    return SingletonHelper.INSTANCE;
  }

  /**
   * Return the translation, or the key itself if no resource bundle is available.
   *  
   * @param key Key of the translation.
   * 
   * @return The translation.
   */
  public String getTranslation(String key) {
    String translation = key;
    // Any workspace that is not a StandalonePluginWorkspace throws ClassCastException here.
    StandalonePluginWorkspace standalonePluginWorkspace = (StandalonePluginWorkspace) PluginWorkspaceProvider
        .getPluginWorkspace();
    if (!Objects.isNull(standalonePluginWorkspace) && !Objects.isNull(standalonePluginWorkspace.getResourceBundle())) {
      translation = standalonePluginWorkspace.getResourceBundle().getMessage(key);
    }
    return translation;
  }
}
