/*
 * Generates XLIFF files for one project on a background thread. The runnable asks the user for
 * options and confirms overwriting existing XLIFF files. It then saves the chosen output folder
 * and calls APIAccess.generateXLIFF, passing a progress dialog that reports back. On success, that
 * dialog's displaySuccess refreshes the workspace and offers to open one expected XLIFF URL per
 * selected language. While the runnable works, the user.dir system property points to the
 * preferences folder. The project field set in the constructor is read by the runnable and by
 * getGeneratedXliffURLs.
 */
package com.valtevik.fluenta.translation.actions;

import com.velnelin.fluenta.models.Memory;
import com.velnelin.fluenta.models.Project;
import com.velnelin.languages.Language;
import com.velnelin.utils.Preferences;
import com.valtevik.fluenta.translation.api.APIAccess;
import com.valtevik.fluenta.translation.exceptions.ExceptionHandler;
import com.valtevik.fluenta.translation.exceptions.InvalidPathLocationException;
import com.valtevik.fluenta.translation.options.OptionsManager;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.LanguagesManager;
import com.valtevik.fluenta.translation.util.LoggerUtil;
import com.valtevik.fluenta.translation.view.dialogs.GenerateXLIFFDialog;
import com.valtevik.fluenta.translation.view.dialogs.ProgressLoggerOperationDialog;
import com.valtevik.fluenta.translation.view.internal.MessagePresenterProvider;
import com.valtevik.fluenta.translation.view.internal.components.common.DialogType;
import com.valtevik.fluenta.translation.view.internal.components.common.Item;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Generates XLIFF files.
 */
public class GenerateXLIFFAction extends FluentaBaseAction{
  /**
   * Translator.
   */
  private static final Translator TRANSLATOR = Translator.getTranslator();
  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerUtil.createLogger(GenerateXLIFFAction.class);
  
  /**
   * Creates the action for the given project.
   */
  public GenerateXLIFFAction(@Nonnull Project project) {
    super(TRANSLATOR.getTranslation("Generate_XLIFF") + "...");
    this.putValue(Action.SHORT_DESCRIPTION, TRANSLATOR.getTranslation("Generate_XLIFF_Dialog_Info"));
    // The project field is inherited from FluentaBaseAction; the runnable reads it later on its
    // own thread, so it must be set before doAction runs.
    this.project = project;
  }

  /**
   * Each call starts a new thread, so two quick invocations run two independent generations, each
   * with its own dialogs.
   */
  @Override
  void doAction() {
    // Execute in a background thread.
    new Thread(new GenerateXLIFFRunnable()).start();
  }

  @Override
  protected boolean dependsOnProject() {
    return true;
  }
  
  /**
   * <p><b>Description:</b> the runnable which generates a XLIFF file for a selected project.</p>
   */
  private final class GenerateXLIFFRunnable implements Runnable {

    @Override
    public void run() {
      // Saved before the change so the finally block can restore it, even when generateXLIFF
      // throws or returns early after a cancelled dialog.
      String oldUserDir = System.getProperty("user.dir");
      try {
        // Point user.dir to the Fluenta preferences folder while the operation runs.
        System.setProperty("user.dir", Preferences.getInstance().getPreferencesFolder().getAbsolutePath());
        // Any exception, including InvalidPathLocationException, goes to ExceptionHandler rather
        // than ending the thread silently.
        generateXLIFF(project);
      } catch (Exception e) {
        ExceptionHandler.getInstance().handle(e);
      } finally {
        // Restore user.dir.
        System.setProperty("user.dir", oldUserDir);
      }
    }
    
    /**
     * Generates a XLIFF from a given ditamap.
     * @param project the current project
     * @throws InvalidPathLocationException thrown if the output folder path is invalid.
     */
    private void generateXLIFF(Project project) throws InvalidPathLocationException {

      // The memory may be absent. Its name, or null, pre-fills the dialog, and its presence also
      // gates whether translation memories are used later.
      Optional<Memory> projectMemory = ActionsUtil.getProjectMemory(project);
      // The dialog is pre-filled with the output folder last stored for this project's id.
      GenerateXLIFFDialog dialog = new GenerateXLIFFDialog(project.getLanguages().stream().toList().toArray(new String [0]), 
          OptionsManager.getInstance().getGenerateXliffOutputFolderForProject(project.getId()), projectMemory.isPresent() ? projectMemory.get().getName() : null);
     
      dialog.setVisible(true);
      // Only a result of 1 continues; any other result ends the run with nothing written and no
      // option saved.
      if (dialog.getResult() == 1) {
        String outputFolderPath = ActionsUtil.computeOutputFolderLocation(new File(project.getMap()).getParentFile(), dialog.getOutputPath());
        String [] targetLanguages = dialog.getSelectedLanguages();
        // Returning here when the user declines skips saving the output folder.
        if (!this.checkOverriddenXLIFFFiles(project, outputFolderPath, targetLanguages)) {
          return;
        }
        
        ActionsUtil.setDefaultOutputPathForProject(project.getId(), outputFolderPath);
        
        // Codes with no matching Language are dropped silently. For codes {"de", "xx"} where "xx"
        // is unknown, languages holds one entry, yet the overwrite check above and the URL list on
        // success still use both codes.
        List<Language> languages = new LinkedList<>();
        IntStream.range(0, targetLanguages.length)
          .forEach(index -> Optional.ofNullable(LanguagesManager.getInstance().getLanguageByCode(targetLanguages[index]))
            .ifPresent(languages::add));
       
        // The same instance is later passed to APIAccess.generateXLIFF, so it both shows progress
        // and receives the success callback.
        ProgressLoggerOperationDialog progressDialog = createProgressOperationDialog(targetLanguages, outputFolderPath);
        // Every option is read here, on the background thread after the modal dialog has closed,
        // before generation starts.
        boolean reuseICEMatches = dialog.shouldReuseICEMatches();
        boolean useTranslationMemories =  dialog.shouldUseTranslationMemories();
        boolean ignoreSVGFiles = dialog.shouldIgnoreSVGFiles();
        boolean segmentByParagraphs = dialog.shouldSegmentByParagraphs();
        String xliffVersion = dialog.getXLIFFVersion();
        String ditavalFilePath = dialog.getDitavalFilePath();
        // The dialog is shown asynchronously on the event thread, so generation below may begin
        // before it is visible.
        SwingUtilities.invokeLater(() -> {
          // Show the progress dialog.
          progressDialog.setVisible(true);
        });
        
        try {
          // Translation memories are used only when the user asked for them and the project
          // actually has a memory.
          APIAccess.generateXLIFF(project.getId(), outputFolderPath, languages, reuseICEMatches, useTranslationMemories && projectMemory.isPresent(), 
              ignoreSVGFiles, segmentByParagraphs, xliffVersion, ditavalFilePath, progressDialog);
        } catch (Exception ex) {
          ExceptionHandler.getInstance().handle(ex);
        } finally {
          // The dialog is disposed only if it is still on screen after success, failure or an
          // exception.
          if (progressDialog.isShowing()) {
            progressDialog.dispose();
          }
        }
      }
    }
    
    /**
     * <p>
     * Checks if there are some XLIFF files that will be overriden and warn the user. 
     * </p>
     *  
     * @param project Fluenta project related to the ditamap.
     * @param outputFilePath location where XLIFFs will be generated.
     * @param targetLanguages languages used for the generation.
     *
     * @return <code>true</code> if generation will continue.
     */
    private boolean checkOverriddenXLIFFFiles(Project project, String outputFilePath, String [] targetLanguages) {
      // Starts true so that, when no file would be overwritten, generation continues without a
      // prompt.
      boolean shouldContinue = true;
      List<File> overridenXliffFiles = 
          ActionsUtil.getOverriddenXLIFFFiles(project.getMap(), targetLanguages, outputFilePath);
      if (!overridenXliffFiles.isEmpty()) {
        // Overriding some files. Warn the user.
        List<Item> filesToBePresented = new ArrayList<>();
        overridenXliffFiles.forEach(file -> filesToBePresented.add(new Item(file.getName(), file.getAbsolutePath())));
        // A result of 1 is the Overwrite button; any other result stops the generation.
        shouldContinue =
            MessagePresenterProvider
              .getBuilder(TRANSLATOR.getTranslation("Generate_XLIFF"), DialogType.WARNING)
                .setMessage(TRANSLATOR.getTranslation("Xliff_Override_Files_Label"))
                .setOkButtonName(TRANSLATOR.getTranslation("Overwrite"))
                .setQuestionMessage(TRANSLATOR.getTranslation("Continue_Question"))
                .setTargetItems(filesToBePresented)
              .buildAndShow().getResult() == 1;
      }
      return shouldContinue;
    }
    
    /**
     * Creates the progress dialog for the XLIFF generation operation.
     * 
     * @param targetLanguages the target languages selected be the user.
     * @param outputFolderPath the output folder path.
     * 
     * @return the progression dialog.
     */
    private ProgressLoggerOperationDialog createProgressOperationDialog(String[] targetLanguages, String outputFolderPath) {
      // Only displaySuccess is overridden; other progress callbacks keep the base dialog's
      // behaviour.
      return new ProgressLoggerOperationDialog(TRANSLATOR.getTranslation("Generate_XLIFF")) {
        @Override
        public void displaySuccess(String successMessage) {
          // Refresh the WS for the output location.
          File outputFolder = new File(outputFolderPath);
          // The output folder is refreshed first so the workspace sees the new files before the
          // user is offered to open them.
          ActionsUtil.refreshWorkspaceForChangedFile(outputFolder);
          
          super.displaySuccess(successMessage);
          
          PluginWorkspace pluginWS = PluginWorkspaceProvider.getPluginWorkspace();
          // The URLs are derived from the selected codes and the map name, not from a scan of the
          // folder.
          List<URL> generatedXliffUrls = getGeneratedXliffURLs(targetLanguages, outputFolderPath);

          // True only when every expected URL equals an open main-editor location. An empty URL
          // list also gives true, because allMatch on an empty stream is true.
          boolean areAllXliffFilesAlreadyOpened = 
              generatedXliffUrls
                .stream().allMatch(
                  xliffURL -> 
                    Arrays.asList(pluginWS.getAllEditorLocations(PluginWorkspace.MAIN_EDITING_AREA))
                      .stream().anyMatch(
                          editorURL -> Objects.equals(editorURL, xliffURL)));
          
          AbstractAction openAllXliffs = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
              generatedXliffUrls.forEach(pluginWS::open);
            }
          };
          
          // When every file is already open, only a Close button is shown, and each URL is then
          // passed to open anyway.
          if (areAllXliffFilesAlreadyOpened) {
            // No need to show an unhelpful button.
            MessagePresenterProvider.getBuilder(TRANSLATOR.getTranslation("Generate_XLIFF"), DialogType.INFO)
              .setOkButtonVisible(false)
              .setCancelButtonName(TRANSLATOR.getTranslation("Close"))
              .setMessage(MessageFormat.format(TRANSLATOR.getTranslation(
                  generatedXliffUrls.size() > 1 ? "Success_Generated_XLIFF_Files" : "Success_Generated_XLIFF_File"),
                  outputFolderPath))
              .buildAndShow();
            // The event is null because actionPerformed above never reads it.
            openAllXliffs.actionPerformed(null);
          } else {
            // Otherwise the OK button is labelled to open the files, and openAllXliffs runs as its
            // additional action. The singular or plural label follows the count of URLs built.
            MessagePresenterProvider.getBuilder(TRANSLATOR.getTranslation("Generate_XLIFF"), DialogType.INFO)
              // Ask to open the generated XLIFF files for further editing.
              .setOkButtonName(TRANSLATOR.getTranslation(generatedXliffUrls.size() > 1 ? "Open_Generated_XLIFF_Files" : "Open_Generated_XLIFF_File"))
              .setCancelButtonName(TRANSLATOR.getTranslation("Close"))
              .setMessage(MessageFormat.format(TRANSLATOR.getTranslation(
                  generatedXliffUrls.size() > 1 ? "Success_Generated_XLIFF_Files" : "Success_Generated_XLIFF_File"),
                  outputFolderPath))
              .setAdditionalOkActions(Arrays.asList(openAllXliffs))
              .buildAndShow();
          }
        }
      };
    }
  }
  
  /**
   * Gets a list containing all the XLIFF file URLs.
   * 
   * @param targetLanguages the target languages.
   * @param outputFolderPath the output folder path.
   * 
   * @return the list with all URLs.
   */
  private List<URL> getGeneratedXliffURLs(String [] targetLanguages, String outputFolderPath) {
    // One entry per selected code: the name comes from the map's file name and the code, resolved
    // inside the output folder.
    List<URL> generatedXliffUrls = new ArrayList<>();
    
    for (String targetLang : targetLanguages) {
      try {
        String xliffName = ActionsUtil.computeXLIFFName(new File(project.getMap()).getName(), targetLang);
        URL xliffURL = URLUtil.correct(new File(outputFolderPath, xliffName));
        generatedXliffUrls.add(xliffURL);
      } catch (MalformedURLException ex) {
        LOGGER.error(ex.getMessage(), ex);
      }
    }
    
    return generatedXliffUrls;
  }
}
