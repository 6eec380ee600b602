/*
 * A Swing action, labelled with the translated Preferences text, that asks the plugin workspace to
 * show its preferences with the Fluenta add-on page listed and selected. The same page id is
 * passed as both the page list and the initial page.
 */
package com.valtevik.fluenta.translation.actions;

import com.valtevik.fluenta.translation.translator.Translator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Action which opens the Fluenta Addon Preferences page.
 */
public class OpenPreferencesPageAction extends AbstractAction {

  private static final Translator TRANSLATOR = Translator.getTranslator();

  public OpenPreferencesPageAction() {
    super(TRANSLATOR.getTranslation("Preferences"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    PluginWorkspaceProvider.getPluginWorkspace().showPreferencesPages(new String[] { "Fluenta_Addon_preferences_page" },
        "Fluenta_Addon_preferences_page", true);
  }

}
