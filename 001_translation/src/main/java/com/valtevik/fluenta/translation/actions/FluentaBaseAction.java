package com.valtevik.fluenta.translation.actions;

import com.velnelin.fluenta.models.Project;
import com.valtevik.fluenta.translation.configuration.ConfigurationHelper;

import java.awt.event.ActionEvent;
import java.util.Optional;

import javax.swing.AbstractAction;

/**
 * Base abstract action class from which more specialized actions in the plugin extend.
 * Common functionality includes verifying the Fluenta folders before executing the action.
 * 
 *
 */
abstract class FluentaBaseAction extends AbstractAction {
  
  /**
   * Set by dependent actions. It may be replaced, or set to null, when the project is reloaded
   * after folder verification.
   */
  protected Project project;

    
  /**
   * Constructor
   * 
   * @param name The name of the action.
   */
  protected FluentaBaseAction(String name) {
	  super(name);
  }
  
  /**
   * Executes the current {@link FluentaBaseAction} object.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    setupAndExecuteAction();
  }
  
  /**
   * Actual action method to be executed when the action is triggered.
   */
  abstract void doAction();
  
  /**
   * Performs any initialization needed before executing the action, like making sure the workspace
   * has all the needed folders for Fluenta.
   */
  private void setupAndExecuteAction() {
    if (!ConfigurationHelper.wasVersionsVerified()) {
      // Verification runs asynchronously; the action proceeds only from the callback.
      ConfigurationHelper.checkProjectsAndMemoriesFolders(status -> {
        // Actions that do not depend on a project run whatever the status is.
        boolean continueAction = !dependsOnProject();
        if (!continueAction) {
        	/*
        	 * Continue if no folder initialization was needed OR a new project has been adopted.
        	 */
          continueAction = (0 == status) || (1 == status) && useNewProjectIfPossible(); 
        }
        if (continueAction) {
          doAction();
        }
      });
    } else {
      doAction();
    }
  }

	/**
	 * @return <code>true</code> for success.
	 */
	private boolean useNewProjectIfPossible() {
		boolean canUseNewProject = false;
		// With no project set, this returns false and the dependent action does not run.
		if (project != null) {
			try {
				Optional<Project> newProjectOpt = ActionsUtil.findProjectById(project.getId());
				// If no project with this ID remains, the field becomes null.
				setProject(newProjectOpt.orElse(null));
				canUseNewProject = newProjectOpt.isPresent();
			} catch (Exception e) {
				// Project is no longer available;
			}
		}
		return canUseNewProject;
	}
  
  /**
   * @return <code>true</code> if action is depending on a specific project.
   */
  protected boolean dependsOnProject() {
    return false;
  }
      
	public void setProject(Project project) {
		this.project = project;
	}

}
