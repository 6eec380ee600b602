/*
 * Opens the Manage Memories dialog, filled with the memories from APIAccess.getMemories(). Unlike
 * the project actions, this action takes no project and runs directly in doAction, on the calling
 * thread. Any failure, in fetching the memories or in showing the dialog, goes to
 * ExceptionHandler.
 */
package com.valtevik.fluenta.translation.actions;

import com.valtevik.fluenta.translation.api.APIAccess;
import com.valtevik.fluenta.translation.exceptions.ExceptionHandler;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.view.dialogs.tmx.ManageMemoriesDialog;

/**
 * Action opening the Manage Memories dialog.
 */
public class ManageMemoriesAction extends FluentaBaseAction {

  /**
   * Constructs the action.
   */
  public ManageMemoriesAction() {
    super(Translator.getTranslator().getTranslation("Manage_Translation_Memories") +  "...");
  }
  
  @Override
  void doAction() {
    try {
      ManageMemoriesDialog dialog = new ManageMemoriesDialog(APIAccess.getMemories());
      dialog.setVisible(true);
    } catch (Exception ex) {
      ExceptionHandler.getInstance().handle(ex);
    }
  }
}
