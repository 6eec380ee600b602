package com.valtevik.fluenta.translation.actions;

import com.valtevik.fluenta.translation.api.APIAccess;
import com.valtevik.fluenta.translation.exceptions.ExceptionHandler;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.LanguagesManager;
import com.valtevik.fluenta.translation.view.dialogs.CreateProjectDialog;
import com.valtevik.fluenta.translation.view.internal.MessagePresenterProvider;
import com.valtevik.fluenta.translation.view.internal.components.common.DialogType;

import javax.annotation.Nonnull;

/**
 * Action class for creating a new translation project.
 * 
 * <p>
 * This action provides functionality to create a new translation project from a
 * DITA Map file.
 * </p>
 * 
 */ 
public class CreateProjectAction extends FluentaBaseAction {
  private static final Translator TRANSLATOR = Translator.getTranslator();
  private final String ditamapLocation;
  private final String defaultSelectedLanguageName;

  /**
   * Constructor
   * 
   * @param ditamapLocation             The location of the DITA Map.
   * @param defaultSelectedLanguageName The source language selected by default.
   */
  public CreateProjectAction(@Nonnull final String ditamapLocation, @Nonnull final String defaultSelectedLanguageName) {
    // The trailing "..." marks that the action opens a dialog.
    super(TRANSLATOR.getTranslation("Create_Project") + "...");
    this.ditamapLocation = ditamapLocation;
    this.defaultSelectedLanguageName = defaultSelectedLanguageName;
  }
  
  @Override
  void doAction() {
    final CreateProjectDialog dialog = new CreateProjectDialog(defaultSelectedLanguageName);
    dialog.setVisible(true);
    // Only a dialog result of 1 creates the project; any other result does nothing.
    if (dialog.getResult() == 1) {
      try {
        // The dialog gives a language name, which is converted to its code before being passed on.
        APIAccess.createProject(dialog.getProjectName(),
          ditamapLocation, 
          LanguagesManager.getInstance().getLanguageByName(dialog.getSourceLanguage()).getCode(), 
          dialog.getTargetLanguages());
        
        // Show success message with next steps
        String successMessage = buildSuccessMessage(dialog.getProjectName());
        // The message is shown only after createProject returns; on an exception, the handler
        // below runs instead.
        MessagePresenterProvider.getBuilder(TRANSLATOR.getTranslation("Fluenta_Title"), DialogType.INFO)
          .setMessage(successMessage)
          .setOkButtonName(TRANSLATOR.getTranslation("Close"))
          .setCancelButtonVisible(false)
          .buildAndShow();
      } catch (Exception ex) {
        ExceptionHandler.getInstance().handle(ex);
      }
    }
  }
  
  /**
   * Builds a success message with next steps for the user.
   * 
   * @param projectName The name of the created project
   * @return Formatted success message with actionable next steps
   */
  private String buildSuccessMessage(@Nonnull String projectName) {
    StringBuilder message = new StringBuilder();
    
    // Layout: status line, blank line, "Next steps:", three numbered steps, blank line, then the
    // info text.
    message.append(TRANSLATOR.getTranslation("Project_Success_Created"));
    message.append("\n\n");
    message.append(TRANSLATOR.getTranslation("Next_Steps")).append(":\n");
    message.append("1. ").append(TRANSLATOR.getTranslation("Next_Step_Generate_XLIFF")).append("\n");
    message.append("2. ").append(TRANSLATOR.getTranslation("Next_Step_AI_Translate")).append("\n");
    message.append("3. ").append(TRANSLATOR.getTranslation("Next_Step_Import_XLIFF")).append("\n\n");
    message.append(TRANSLATOR.getTranslation("Project_Actions_Info"));
    
    return message.toString();
  }
  

}
