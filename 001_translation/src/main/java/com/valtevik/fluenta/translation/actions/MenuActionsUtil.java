package com.valtevik.fluenta.translation.actions;

import java.awt.Component;

import javax.swing.JPopupMenu;

import ro.sync.exml.workspace.api.standalone.actions.ActionsProvider;

/**
 * Various utility methods for menus.
 */
public class MenuActionsUtil {
  /**
   * Action ID for the 'Translate - Fluenta' action for project view menu.
   */
  public static final String TRANSLATE_FLUENTA_PROJECT_VIEW_ACTION_ID = "Project/Translate_Fluenta";
  
  /**
   * Action ID for the 'Translate - Fluenta' action for DITA Maps Manager view menu.
   */
  public static final String TRANSLATE_FLUENTA_DMM_VIEW_ACTION_ID = "DITA_Maps_Manager/Translate_Fluenta";
  
  /**
   * Default constructor. Not meant to be instantiated.
   */
  private MenuActionsUtil() {
      // Throwing also stops reflective instantiation.
      throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Finds the index of the given action(specified by its ID) in a given popup
   * menu.
   * 
   * @param popUp           the given popup menu.
   * @param actionsProvider the actions provider of the popup. Can help to find
   *                        the ID of each action component item.
   * @param actionID        action ID to be located.
   * 
   * @return the location of the action in the given popup. The index is zero
   *         based. <code>-1</code> in case the action could not be found.
   */
  public static int findActionIndex(JPopupMenu popUp, ActionsProvider actionsProvider, String actionID) {
    int index = -1;
    
    // Any null argument returns -1, the same as not found.
    if (popUp == null || actionsProvider == null || actionID == null) {
      return index;
    }
    
    /* Compute the location of the actions to be considered. */
    Component[] componentList = popUp.getComponents();
    
    // Indexes count every popup component, separators included, so the result can be used directly
    // as an insertion index. The first match wins.
    for (int i = 0; i < componentList.length; i++) {
      Component component = componentList[i];
      String id = actionsProvider.getActionID(component);
      if (actionID.equals(id)) {
        index = i;
        break;
      }
    }
    return index;
  }
}
