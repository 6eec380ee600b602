/*
 * Builds an edit entry for one project, labelled with a shortened form of its title, that opens a
 * dialog prefilled with the project's title, source-language description and target languages.
 * When the dialog returns 1, the project object is changed in place and passed to
 * APIAccess.updateProject. Any failure goes to ExceptionHandler.
 */
package com.valtevik.fluenta.translation.actions;

import com.velnelin.fluenta.models.Project;
import com.velnelin.languages.Language;
import com.valtevik.fluenta.translation.api.APIAccess;
import com.valtevik.fluenta.translation.exceptions.ExceptionHandler;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.LanguagesManager;
import com.valtevik.fluenta.translation.util.TextFormatUtil;
import com.valtevik.fluenta.translation.view.dialogs.EditProjectDialog;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Action class for editing a translation project. 
 * 
 * <p>
 * This action handles the editing of an existing translation project.
 * </p>
 * 
 */ 
public class EditProjectAction extends FluentaBaseAction {
   
  /**
   * Constructor
   * 
   * @param project The project to edit.
   */
  public EditProjectAction(@Nonnull final Project project) {
    super(TextFormatUtil.formatText("Edit_Project_Param", TextFormatUtil.shortenText(project.getTitle(), 50, 0, "")));
    // Kept in the base-class field so that, if folder verification runs first,
    // useNewProjectIfPossible can swap in the project reloaded by id before doAction reads it.
    this.project = project;
  }
  
  @Override
  void doAction() {
    final Language projectSrcLanguage = LanguagesManager.getInstance().getLanguageByCode(project.getSrcLanguage());
    final EditProjectDialog dialog = new EditProjectDialog(
      project.getTitle(), 
      projectSrcLanguage.getDescription(),
      project.getLanguages().toArray(new String[0]));
    dialog.setVisible(true);
    if(dialog.getResult() == 1) {
      try {
        // Each target value from the dialog is looked up with getLanguageByCode, and that
        // language's code is what gets stored.
        project.setTitle(dialog.getProjectName());
        project.setTargetLanguages(
          Arrays.asList(dialog.getTargetLanguages()).stream()
            .map(n -> LanguagesManager.getInstance().getLanguageByCode(n).getCode())
            .collect(Collectors.toList()));
        APIAccess.updateProject(project);
        PluginWorkspaceProvider.getPluginWorkspace().showInformationMessage(Translator.getTranslator().getTranslation("Project_Success_Updated"));
      } catch (Exception ex) {
        ExceptionHandler.getInstance().handle(ex);
      }
    }
  }
  
  @Override
  protected boolean dependsOnProject() {
    // Returning true means that, after a folder check, the base class runs doAction only for
    // status 0, or for status 1 when the project is found again by its id.
    return true;
  }

}
