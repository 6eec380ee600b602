package com.valtevik.fluenta.translation.preferences;

import com.velnelin.languages.Language;
import com.velnelin.utils.Preferences;
import com.valtevik.fluenta.translation.editorvars.EditorVariableName;
import com.valtevik.fluenta.translation.editorvars.EditorVariablesManager;
import com.valtevik.fluenta.translation.exceptions.ExceptionHandler;
import com.valtevik.fluenta.translation.options.OptionsManager;
import com.valtevik.fluenta.translation.util.LanguagesManager;
import com.valtevik.fluenta.translation.util.LoggerUtil;
import com.valtevik.fluenta.translation.util.PreferencesUtil;
import com.valtevik.fluenta.translation.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.json.JSONObject;
import org.slf4j.Logger;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Preferences Manager.
 */
public class PreferencesManager {
  /**
   * The OptionsManager instance.
   */
  private static final OptionsManager OPTIONS_MANAGER = OptionsManager.getInstance();

  /**
   * Default memories sub folder name.
   */
  public static final String DEFAULT_MEMORIES_DIR_NAME = "memories";

  /**
   * Default projects sub folder name.
   */
  public static final String DEFAULT_PROJECTS_DIR_NAME = "projects";
  
  /**
   * The saved language codes preferences key.
   */
  @SuppressWarnings("javadoc")
  private static final String TARGET_LANGUAGES_PREFERENCES_KEY = "DefaultTargetLanguages";
  
  @SuppressWarnings("javadoc")
  public static final String WORK_DIR = "workDir";
  
  /**
   * Private Logger variable.
   */
  private static final Logger LOGGER = LoggerUtil.createLogger(PreferencesManager.class);
  
  /**
   * Holder of a singleton instance of the PreferencesManager.
   */
  private static class SingletonHelper {
    /**
     * Singleton instance of the PreferencesManager.
     */
    @SuppressWarnings("synthetic-access")
    private static final PreferencesManager INSTANCE;

    static {
      // Any failure in the constructor, including one from the listener registration, becomes an
      // ExceptionInInitializerError, and SingletonHelper then cannot be loaded again.
      try {
        INSTANCE = new PreferencesManager();
      } catch (final Exception e) {
        throw new ExceptionInInitializerError(e);
      }
    }
  }
  
  /**
   * Private constructor in order to implement Singleton Design Pattern.
   * 
   */
  private PreferencesManager() {
    // Must run before the listener is added, so the first save the listener makes already has
    // filled-in folders.
    initializePreferences();
    EditorVariablesManager.getInstance().addListener((variableName, oldValue, newValue) -> {
      // Compared by reference, which works because EditorVariableName values are shared constants.
      if (variableName == EditorVariableName.PROJECT_DIR) {
        // Update memories and projects dir.
        savePreferences(
              getProjectsFolder(), 
              getMemoriesFolder(), 
              Arrays.asList(getDefaultTargetLanguages()));
      }
    });
  }

  /**
   * Initialize the the memories and projects dirs by the first time the add-on is installed.
   */
  private void initializePreferences() {
    // Only an empty or null value is replaced from the Fluenta preferences; a value the user has
    // set is kept.
    if (!StringUtils.isNonNullOrEmpty(OPTIONS_MANAGER.getProjectsFolder())) {
      try {
        // Set the projects dir from the Fluenta preferences
        OPTIONS_MANAGER.setProjectsFolder(Preferences.getInstance().getProjectsFolder().getAbsolutePath());
      } catch (IOException e) {
        LOGGER.error(e.getMessage(), e);
      }
    }
    if (!StringUtils.isNonNullOrEmpty(OPTIONS_MANAGER.getMemoriesFolder())) {
      try {
        // Set the memories dir from the Fluenta preferences
        OPTIONS_MANAGER.setMemoriesFolder(Preferences.getInstance().getMemoriesFolder().getAbsolutePath());
      } catch (IOException e) {
        LOGGER.error(e.getMessage(), e);
      } 
    }
    
    // Get the old default target languages.
    List<String> targetLanguages = new ArrayList<>(
        OptionsManager.getInstance().getDefaultTargetLanguages());
    
    // Languages are copied from the Fluenta preferences only when the add-on has none of its own;
    // the keys of the stored table are the language codes.
    if (targetLanguages.isEmpty()) {
      try {
        Preferences preferences = Preferences.getInstance();
        JSONObject table = preferences.get(TARGET_LANGUAGES_PREFERENCES_KEY);
        Iterator<String> languagesCodes = table.keys();
        while (languagesCodes.hasNext()) {
          targetLanguages.add(languagesCodes.next());
        }
        
        // Empty codes are dropped before storing.
        OptionsManager.getInstance().setDefaultTargetLanguages(
            targetLanguages
              .stream()
              .filter(StringUtils::isNonNullOrEmpty)
              .collect(Collectors.toList()));
      } catch (IOException e) {
        LOGGER.error(e.getMessage(), e);
      }
    }
  }
  
  /**
   * @return  Singleton instance of the PreferencesManager.
   */
  public static PreferencesManager getInstance() {
    return SingletonHelper.INSTANCE;
  }
  
  /**
   * @return  The initial default projects folder.
   */
  public String getDefaultProjectsFolder() {
    return  new File(
        PreferencesUtil.getFluentaDir(), 
        DEFAULT_PROJECTS_DIR_NAME).getAbsolutePath();
  }
  
  /**
   * @return  The initial default memories folder.
   */
  public String getDefaultMemoriesFolder() {
    return  new File(
        PreferencesUtil.getFluentaDir(), 
        DEFAULT_MEMORIES_DIR_NAME).getAbsolutePath();
  }
  /**
   * @return  The currently selected project folder, or an empty string if the
   *          <code>Preferences</code> could not be read.
   */
  public String getProjectsFolder() {
    try {
      String projectsFolder = OPTIONS_MANAGER.getProjectsFolder();
      // Only null triggers the lazy load here; an empty string is returned as it is.
      if (projectsFolder == null) {
        // Initialize the projects folder
        projectsFolder = Preferences.getInstance().getProjectsFolder().getAbsolutePath();
        OPTIONS_MANAGER.setProjectsFolder(projectsFolder);
      }
      return projectsFolder;
    } catch (IOException e) {
      // If the Fluenta preferences cannot be read, the result is an empty string instead of an
      // exception.
      return "";
    }
  }
  
  /**
   * @return  The currently selected memories root folder.
   */
  public String getMemoriesFolder() {
    try {
      String memoriesFolder = OPTIONS_MANAGER.getMemoriesFolder();
      if (memoriesFolder == null) {
        // Initialize the memories folder
        memoriesFolder = Preferences.getInstance().getMemoriesFolder().getAbsolutePath();
        OPTIONS_MANAGER.setMemoriesFolder(memoriesFolder);
      }
      return memoriesFolder;
    } catch (IOException e) {
      return "";
    }
  }
  
  /**
   * @return  The default languages that we should show in "Target Languages" for the first time.
   */
  public List<String> getInitialDefaultTargetLanguages() {
    // Space-separated codes; splitting gives a list of 5, for example "ja-JP" stays one entry.
    String defaultLanguages = "fr de it es ja-JP"; //$NON-NLS-1$

    return Arrays.stream(defaultLanguages.split(" ")) //$NON-NLS-1$
        .filter(code -> code !=null && !code.isEmpty()).collect(Collectors.toList());
  }
  
  /**
   * Returns the saved default target languages.
   * @return  The languages(target languages codes) that should be selected when creating a new work.
   */
  public String[] getDefaultTargetLanguages() {
    return OptionsManager.getInstance().getDefaultTargetLanguages().toArray(new String[0]);
  }
  
  /**
   * Saves the plugin Preferences ( projects folder, memories folder and default
   * target languages).
   * 
   * @param projectsFolder Projects folder value.
   * @param memoriesFolder Memories folder value.
   * @param languagesCodes Languages codes.
   */
  public void savePreferences(@Nonnull String projectsFolder, @Nonnull String memoriesFolder, List<String> languagesCodes) {
    // Saves in the order projects, memories, languages; a failure partway leaves the earlier
    // values saved, and the error goes to the handler instead of the caller.
    try {
      saveProjectsFolder(projectsFolder);
      saveMemoryFolder(memoriesFolder);
      saveTargetLanguages(languagesCodes);
    } catch (Exception ex) {
      ExceptionHandler.getInstance().handle(ex);
    }
  }

  /**
   * Saves the memories folder.
   * 
   * @param memoriesFolder Memories folder path.
   * @throws  IOException
   *           If we cannot save the preferences.
   */
  private void saveMemoryFolder(@Nonnull String memoriesFolder) throws IOException {
    // The add-on keeps the raw value, which may contain editor variables; Fluenta gets the
    // expanded path.
    OPTIONS_MANAGER.setMemoriesFolder(memoriesFolder);
    memoriesFolder= PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().expandEditorVariables(memoriesFolder, null);
    
    Preferences preferences = Preferences.getInstance();
    // Reads the whole workDir object and writes it back, so other entries under it are kept.
    JSONObject workDir = preferences.get(WORK_DIR);
    workDir.put("memories", memoriesFolder); //$NON-NLS-1$
    preferences.save(WORK_DIR, workDir);
  }
  
  /**
   * Saves the projects folder and work folder.
   * 
   * @param projectsFolder The projects folder.
   * @throws  IOException
   *           If we cannot save the preferences.
   */
  private void saveProjectsFolder(@Nonnull String projectsFolder) throws IOException {
    OPTIONS_MANAGER.setProjectsFolder(projectsFolder);
    projectsFolder = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().expandEditorVariables(projectsFolder, null);
    
    Preferences preferences = Preferences.getInstance();
    JSONObject workDir = preferences.get(WORK_DIR);
    workDir.put("projects", projectsFolder); //$NON-NLS-1$
    preferences.save(WORK_DIR, workDir);
  }
  
  /**
   * Saves the target languages.
   * 
   * @param languagesCodes Languages codes.
   * @throws IOException If we cannot save the preferences.
   */
  private void saveTargetLanguages(List<String> languagesCodes) throws IOException {
    // The add-on stores every code as given, but Fluenta gets only codes that LanguagesManager
    // recognizes.
    OPTIONS_MANAGER.setDefaultTargetLanguages(languagesCodes);
    
    Preferences preferences = Preferences.getInstance();
    JSONObject targetLangs = new JSONObject();
    Iterator<String> languagesIterator = languagesCodes.iterator();
    while (languagesIterator.hasNext()) {
      Language language = LanguagesManager.getInstance().getLanguageByCode(languagesIterator.next());
      if (language != null) {
        targetLangs.put(language.getCode(), language.getDescription());        
      }
    }
    // First remove
    preferences.remove(TARGET_LANGUAGES_PREFERENCES_KEY);
    // Then save.
    preferences.save(TARGET_LANGUAGES_PREFERENCES_KEY, targetLangs);
  }
}
