/*
 * Caches the expanded project directory for the PROJECT_DIR editor variable, recomputing it
 * through the workspace utility access whenever the project manager reports a project change and
 * notifying the shared listener manager only when the value differs.
 */
package com.valtevik.fluenta.translation.editorvars;

import com.valtevik.fluenta.translation.constants.Constants;

import java.util.Objects;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.project.ProjectController;

/** 
 * The {@code ProjectDirEditorVariable} class from the Translation Part of Oxygen XML Developer
 */
public class ProjectDirEditorVariable implements IEditorVariable {
  
  /**
   * Never null after construction, because updateProjectDir replaces a null expansion with the
   * empty string.
   */
  private String projectDir;
  
  ProjectDirEditorVariable() {
    final ProjectController projectManager = 
        ((StandalonePluginWorkspace)PluginWorkspaceProvider.getPluginWorkspace()).getProjectManager();

    // Filled before the listener is registered, so resolve returns a value even if no project
    // change ever fires.
    updateProjectDir();
    
    projectManager.addProjectChangeListener((oldUrl, currentUrl) -> {
      // Captured first because updateProjectDir overwrites the field.
      final String oldValue = projectDir;
      updateProjectDir();
      // Objects.equals skips notification when a project switch leaves the directory unchanged.
      if(!Objects.equals(oldValue, projectDir)) {
        EditorVariableListenersManager.getInstance().notify(EditorVariableName.PROJECT_DIR, oldValue, projectDir);
      }
    });
  }
  
  /**
   * Updates the editor variable value.
   */
  private void updateProjectDir() {
    projectDir = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().expandEditorVariables(getName(), null);
    if(projectDir == null) {
      projectDir = Constants.EMPTY_STRING;
    }
  }
  
  @Override
  public final String getName() {
    return EditorVariableName.PROJECT_DIR.getName();
  }
  
  @Override
  public String resolve() {
    return projectDir;
  }
  
}
