package com.valtevik.fluenta.translation.actions;

import com.velnelin.fluenta.models.Memory;
import com.velnelin.fluenta.models.Project;
import com.velnelin.utils.Preferences;
import com.valtevik.fluenta.translation.api.APIAccess;
import com.valtevik.fluenta.translation.exceptions.ExceptionHandler;
import com.valtevik.fluenta.translation.exceptions.InvalidPathLocationException;
import com.valtevik.fluenta.translation.exceptions.InvalidXLIFFFileException;
import com.valtevik.fluenta.translation.options.OptionsManager;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.view.LinkLabel;
import com.valtevik.fluenta.translation.view.dialogs.ImportXLIFFDialog;
import com.valtevik.fluenta.translation.view.dialogs.ProgressLoggerOperationDialog;
import com.valtevik.fluenta.translation.view.internal.MessagePresenterProvider;
import com.valtevik.fluenta.translation.view.internal.components.common.DialogType;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * <p>
 * Imports a XLIFF file in a ditamap. This action uses
 * {@link #doAction()} of the {@link FluentaBaseAction} class.
 * </p>
 */
public class ImportXLIFFAction extends FluentaBaseAction {
  /**
   * <p>
   * Preferences page ID.
   * </p>
   */
  private static final String KEY_DITA_MAPS_OPTION_PANE = "key.maps.option.pane";
  /**
   * Translator.
   */
  private static final Translator TRANSLATOR = Translator.getTranslator();

  /**
   * Creates an{@link ImportXLIFFAction action} based on the project that will be
   * the target of the action.
   * 
   * @param project project target of the action. It cannot be <code>null</code>.
   */
  public ImportXLIFFAction(@Nonnull Project project) {
    super(TRANSLATOR.getTranslation("Import_XLIFF") + "...");
    this.putValue(Action.SHORT_DESCRIPTION, TRANSLATOR.getTranslation("Import_XLIFF_Dialog_Info"));
    this.project = project;
  }

  @Override
  void doAction() {
    // Execute in a background thread.
    new Thread(() -> {
      // The previous value is kept so the finally block restores it on every path; the change is
      // JVM-wide while the import runs.
      String oldUserDir = System.getProperty("user.dir");
      try {
        // Point user.dir to the Fluenta preferences folder while the operation runs.
        System.setProperty("user.dir", Preferences.getInstance().getPreferencesFolder().getAbsolutePath());
        importXLIFF(project);
      } catch (InvalidPathLocationException | InvalidXLIFFFileException e) {
        ExceptionHandler.getInstance().handle(e);
      } catch (Exception e) {
        ExceptionHandler.getInstance().handle(e);
      } finally {
        // Restore user.dir.
        System.setProperty("user.dir", oldUserDir);
      }
    }).start();
  }

  /**
   * Imports a XLIFF from a given ditamap project.
   * 
   * @param project the project to be translated.
   * @throws InvalidPathLocationException thrown if the output folder path is
   *                                      invalid.
   * @throws InvalidXLIFFFileException    thrown if the XLIFF is invalid.
   */
  private void importXLIFF(Project project) throws InvalidPathLocationException, InvalidXLIFFFileException {
    Optional<Memory> projectMemory = ActionsUtil.getProjectMemory(project);
    // Continue with a dialog asking other options.
    ImportXLIFFDialog dialog = new ImportXLIFFDialog(projectMemory.isPresent() ? projectMemory.get().getName() : null);

    String defaultOutputFolder = getDefaultOutputFolderParent(project.getMap());
    String actualOutputFolder = OptionsManager.getInstance()
        .getImportXliffOutputFolderForProject(project.getId(), defaultOutputFolder);
    /* Set proposed path for now, before showing the dialog. */
    dialog.setDefaultProposedOutputFolder(actualOutputFolder, !Objects.equals(actualOutputFolder, defaultOutputFolder));

    dialog.setVisible(true);
    // Only a result of 1 continues; anything else ends the import.
    if (dialog.getResult() == 1) {
      String outputFilePath = ActionsUtil.computeOutputFolderLocation(new File(project.getMap()).getParentFile(),
          dialog.getOutputPath());
      // Both locations are validated before the overwrite prompt, so an invalid path throws
      // without asking the user anything.
      ActionsUtil.checkOutputLocation(outputFilePath);

      String xliffFilePath = dialog.getXLIFFFilePath();
      ActionsUtil.checkXLIFFLocation(xliffFilePath);
      if (!this.checkOverriddeDitamap(project, outputFilePath)) {
        return;
      }

      boolean updateMemory = dialog.shouldUpdateMemory();
      boolean acceptUnapprovedTranslations = dialog.shouldAcceptUnapprovedTranslations();
      boolean ignoreInlineTagsErrors = dialog.shouldIgnoreInlineTagsErrors();

      // Set from the progress dialog's success callback; it gates opening the map, because the
      // import call can return without having succeeded.
      AtomicBoolean wasSuccessful = new AtomicBoolean(false);
      ProgressLoggerOperationDialog progressDialog = createImportXliffProgressDialog(wasSuccessful);

      SwingUtilities.invokeLater(() -> {
        // Show the progress dialog.
        progressDialog.setVisible(true);
      });
      try {
        // The memory is updated only when the user asked and the project has a memory.
        APIAccess.importXLIFF(project.getId(), xliffFilePath, outputFilePath, updateMemory && projectMemory.isPresent(),
            acceptUnapprovedTranslations, ignoreInlineTagsErrors, progressDialog);

        // Save the current output path selected by the user as preference.
        saveOutputPathOption(dialog.isUserManuallySetOutputPath() ? outputFilePath : null, project.getId());
        // Open the resulting DITA map.
        File ditamapImportedFile = new File(outputFilePath, new File(project.getMap()).getName());
        // The map is opened only if success was reported and the file exists at the expected place
        // in the output folder.
        if (wasSuccessful.get() && ditamapImportedFile.exists()) {
          PluginWorkspaceProvider.getPluginWorkspace().open(URLUtil.correct(ditamapImportedFile),
              "DITA_Maps_Manager");

          ActionsUtil.refreshWorkspaceForChangedFile(ditamapImportedFile);
        }
      } catch (Exception ex) {
        ExceptionHandler.getInstance().handle(ex);
      } finally {
        if (progressDialog.isShowing()) {
          progressDialog.dispose();
        }
      }
    }
  }

  /**
   * Create the progresser dialog.
   * 
   * @param wasSuccessful if the operation was successful.
   * 
   * @return the progress dialog.
   */
  private ProgressLoggerOperationDialog createImportXliffProgressDialog(AtomicBoolean wasSuccessful) {
    return new ProgressLoggerOperationDialog(TRANSLATOR.getTranslation("Import_XLIFF")) {
      @Override
      public void displaySuccess(String successMessage) {
        super.displaySuccess(successMessage);

        // The flag is set after the base success display, so it is already true when the import
        // call returns on this thread.
        wasSuccessful.set(true);

        LinkLabel goToPrefsLink = new LinkLabel(TRANSLATOR.getTranslation("Go_to_preferences")) {
          @Override
          public void performAction() {
            PluginWorkspaceProvider.getPluginWorkspace().showPreferencesPages(
                new String[] { KEY_DITA_MAPS_OPTION_PANE }, KEY_DITA_MAPS_OPTION_PANE, true);
          }
        };
        MessagePresenterProvider.getBuilder(TRANSLATOR.getTranslation("Import_XLIFF"), DialogType.INFO)
          .setMessage(TRANSLATOR.getTranslation("Import_Xliff_Successfully")).setCustomComponent(goToPrefsLink)
          .buildAndShow();
      }

      @Override
      public void displayError(String errorMessage) {
        // A message containing "Cancelled" is treated as a user cancel, not an error; a null
        // message is read as empty.
        if (Optional.ofNullable(errorMessage).orElse("").contains("Cancelled")) {
          doCancel();
        } else {
          // Captures a path ending in .htm or .html that is followed by a period. The lazy group
          // stops at the first such extension.
          Pattern pattern = Pattern.compile("See report at (.*?\\.html?)\\.");
          Matcher matcher = pattern.matcher(Optional.ofNullable(errorMessage).orElse(""));
          if (matcher.find()) {
            String errorsReportFilePath = matcher.group(1);
            // The operation is marked completed before the blocking error dialog so the progress
            // dialog no longer reports it as running.
            markCompleted();
            int userResult = MessagePresenterProvider.getBuilder(TRANSLATOR.getTranslation("Import_XLIFF"),
                DialogType.ERROR).setMessage(errorMessage).setOkButtonName(TRANSLATOR.getTranslation("Open_Report"))
                .setCancelButtonName(TRANSLATOR.getTranslation("Close")).buildAndShow().getResult();
            if (1 == userResult) {
              openErrorsReport(errorsReportFilePath);
            }
          } else {
            super.displayError(errorMessage);
          }
        }
      }

      /**
       * Opens an HTML document.
       * 
       * @param errorsReportFilePath the file path to open.
       */
      private void openErrorsReport(String errorsReportFilePath) {
        try {
          URL errorsReportURL = URLUtil.correct(new File(errorsReportFilePath));
          // With no desktop browser support, the report opens in the Author editor.
          if (Desktop.isDesktopSupported()) {
            Desktop.getDesktop().browse(errorsReportURL.toURI());
          } else {
            PluginWorkspaceProvider.getPluginWorkspace().open(errorsReportURL, "Author");
          }
        } catch (Exception e) {
          PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(e.getMessage(), e);
        }
      }
    };
  }

  /**
   * Saves the output path for the XLIFF import operation.
   * 
   * @param outputFilePath output folder path to be saved.
   * @param projectId      ID of the project.
   */
  private void saveOutputPathOption(String outputFilePath, long projectId) {
    OptionsManager.getInstance().setImportXliffOutputFolderForProject(outputFilePath, projectId);
  }

  /**
   * <p>
   * Checks if there is some ditamap that will be overriden and warn the user.
   * </p>
   * 
   * @param project        Fluenta project related to the ditamap.
   * @param outputFilePath location where the translated ditamap will be written.
   * 
   * @return <code>true</code> if the import will continue.
   */
  private boolean checkOverriddeDitamap(@Nonnull Project project, @Nonnull String outputFilePath) {
    File outputFile = new File(project.getMap());
    String ditamapFileName = outputFile.getName();
    boolean shouldContinue = true;
    /* Check if the target folder already has the given ditamap file name. */
    if (new File(outputFilePath, ditamapFileName).exists()) {
      // Overriding a file. Warn the user.
      shouldContinue = MessagePresenterProvider.getBuilder(TRANSLATOR.getTranslation("Import_XLIFF"), DialogType.WARNING)
          .setOkButtonName(TRANSLATOR.getTranslation("Overwrite"))
          .setMessage(MessageFormat.format(Translator.getTranslator().getTranslation("Ditamap_Will_Be_Overridden"),
              ditamapFileName))
          .setQuestionMessage(TRANSLATOR.getTranslation("Continue_Question")).buildAndShow()
          .getResult() == 1;
    }
    return shouldContinue;
  }

  /**
   * Gets the default folder relative to a map path.
   * 
   * @param ditamapPath absolute local file system path of the ditamap.
   * @return absolute local file system path of the output folder. In some cases,
   *         it can be <code>null</code>.
   */
  @Nullable
  static String getDefaultOutputFolderParent(@Nonnull String ditamapPath) {
    // A bare file name has no parent, which gives the null result.
    File defaultOutputFolderParent = new File(ditamapPath).getParentFile();
    if (defaultOutputFolderParent != null) {
      defaultOutputFolderParent = new File(defaultOutputFolderParent, "fluenta-translations-out");
    }
    return defaultOutputFolderParent != null ? defaultOutputFolderParent.getAbsolutePath() : null;
  }

  @Override
  protected boolean dependsOnProject() {
    return true;
  }
}
