package com.valtevik.fluenta.translation.actions;

import com.velnelin.fluenta.models.Memory;
import com.velnelin.fluenta.models.Project;
import com.valtevik.fluenta.translation.api.APIAccess;
import com.valtevik.fluenta.translation.exceptions.InvalidPathLocationException;
import com.valtevik.fluenta.translation.exceptions.InvalidXLIFFFileException;
import com.valtevik.fluenta.translation.options.OptionsManager;
import com.valtevik.fluenta.translation.util.FileUtil;
import com.valtevik.fluenta.translation.util.LoggerUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.slf4j.Logger;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.project.ProjectController;

/**
 * Utility class for common tasks on actions.
 *
 */
public class ActionsUtil {
	/**
	 * Matched against the ID that the workspace reports for each menu item's action.
	 */
	private static final String INSTALL_NEW_ADDONS_ACTION_ID = "Help/Install_new_addons";
    private static final String AI_TRANSLATOR_ACTION_ID = "Tools/AI_Translator";
    private static final String AI_TRANSLATOR_ACTION_NAME = "AI Translator";
	/**
	 * Filled in by the menu bar customizer registered in captureOxygenActions; stays null until a
	 * matching item is seen.
	 */
	private static Action installAddonsAction;
    private static Action aITranslatorAction;
	/**
	 * Despite the names, these flags are set only when the action is actually found, not when a
	 * search is tried.
	 */
	private static boolean captureInstallNewAddonsAttempted = false;
    private static boolean captureAITranslatorAttempted = false;

	
  /**
	   * Logger for logging.
	   */
	  private static final Logger LOGGER = LoggerUtil.createLogger(ActionsUtil.class);
  
	  
	private ActionsUtil() {
		throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
	}
	
	/**
	 * 
	 * Makes sure the given path represents a valid directory.
	 * 
	 * @param filePath
	 * @throws InvalidPathLocationException
	 */
		public static void checkOutputLocation(@Nonnull final String filePath) throws InvalidPathLocationException {
		// Only absolute paths get their directories created; a relative path passes only if it
		// already names an existing directory.
		File file = null;
		try {
			file = new File(filePath);
			if (FileSystems.getDefault().getPath(filePath).isAbsolute()) {
				FileUtil.makeDirectories(file);
			}
		} catch (Exception e) {
			// Errors while creating directories are only logged; the directory check below decides
			// the outcome.
			LoggerUtil.debugIfEnabled(LOGGER, e);
		}
		
		if (file != null && (!file.isDirectory() || !file.exists())) {
			throw new InvalidPathLocationException();
		}
	}
	
	/**
	 * This method checks if a location represents a valid path to a file.
	 * 
	 * @param filePath The path to check.
	 * 
	 * @throws InvalidXLIFFFileException If the path is not a file or no XLIFF file is found at the specified path.
	 */
    public static void checkXLIFFLocation(@Nonnull final String filePath) throws InvalidXLIFFFileException {
        // Any path whose text ends in "xlf" and names an existing regular file is accepted.
        File file = null;
        try {
            file = new File(filePath);
            if (!file.isFile() || !file.getPath().endsWith("xlf")) {
            	throw new InvalidXLIFFFileException();
            }
        } catch (Exception e) {
		LoggerUtil.debugIfEnabled(LOGGER, e);
            // Every failure, including the explicit throw above, comes out as a new
            // InvalidXLIFFFileException.
            throw new InvalidXLIFFFileException();
        }
    }

	
	/**
	 * Find the {@link Project} whose ditamap corresponds to the one received as a
	 * parameter.
	 * 
	 * @param ditamapPath   The ditamap location (filesystem).
	 * @return The found {@link Project} or an empty {@link Optional} if no project
	 *         exists for this ditamap.
	 * @throws Exception
	 */
	@Nonnull
	public static Optional<Project> findProjectByDitamap(@Nonnull String ditamapPath) throws Exception {
		// If several projects use the same map path, any one of them may be returned. The match is
		// exact string equality, so paths must be spelled the same way.
		return APIAccess.getProjects().stream()
				.filter(p -> ditamapPath.equals(p.getMap()))
				.findAny();
	}

  /**
	 * Find the {@link Project} with the given id.
	 * 
	 * @param id   The id corresponding to the project.
	 * @return The found {@link Project} or an empty {@link Optional} if no project
	 *         exists for this id.
	 * @throws Exception
	 */
  	@Nonnull
  public static Optional<Project> findProjectById(final long id) throws Exception {
    return APIAccess.getProjects().stream()
      .filter(p -> Objects.equals(id, p.getId()))
      .findAny();
  }

	/**
	 * A list of all XLIFF files that will be overridden if the user generates
	 * xliffs in the same target languages, in the same output folder.
	 * 
	 * @param ditamapPath     The location of the ditamap.
	 * @param targetLanguages An array of target languages.
	 * @param folderPath      The output folder.
	 * @return A list of files to check.
	 */
	@Nonnull
	public static List<File> getOverriddenXLIFFFiles(@Nonnull final String ditamapPath,
			@Nonnull final String[] targetLanguages, @Nonnull final String folderPath) {
		// Returns only the existing files, named as computeXLIFFName would name them. An empty
		// language array gives an empty list.
		File dMapFile = new File(ditamapPath);
		String dMapFileName = dMapFile.getName();
		List<File> alreadyCreatedXliff = new ArrayList<>();
		
		if (dMapFileName != null) {
			for (String langCode : targetLanguages) {
				String xliffName = ActionsUtil.computeXLIFFName(dMapFileName, langCode);
				File xliffFile = new File(folderPath, xliffName);
				if (xliffFile.exists()) {
					alreadyCreatedXliff.add(xliffFile);
				}
			}
		}
		
		return alreadyCreatedXliff;
	}
	
  
  /**
   * Use provided path if it is valid. Otherwise, resolve it relative to the DITA Map's folder.
   * 
   * @param ditamapParentDir The folder containing the {@code .ditamap} file in the file system
   * @param initialLocation The path that may or may not work.
   * @throws InvalidPathLocationException in case no suitable directory could be found.
   * @return The path that ended up being used.
   */
  public static String computeOutputFolderLocation(@Nonnull final File ditamapParentDir, @Nonnull final String initialLocation)
	      throws InvalidPathLocationException {
	    // A relative location is first checked against the process working directory. Only if that
	    // fails is it resolved under the map's folder, where the now absolute path can be created.
	    String path = initialLocation;
	    try {
	      ActionsUtil.checkOutputLocation(path);
	    } catch (Exception ex) {	
	    	LoggerUtil.debugIfEnabled(LOGGER, ex);
	      try {
	        // Try resolving the folder relative to the DITA Map's location
	        path = new File(ditamapParentDir, initialLocation).getAbsolutePath();
	        ActionsUtil.checkOutputLocation(path);
	      } catch (Exception t) {
	    	  LoggerUtil.debugIfEnabled(LOGGER, t);
	        throw new InvalidPathLocationException();
	      }
	    }
	    return path;
	  }
  
	/**
	 * Compute the file name for a generated XLIFF.
	 * 
	 * @param ditamapFileName The ditamap file name.
	 * @param langCode        The target language.
	 * @return The XLIFF file name.
	 */
	@Nonnull
	public static String computeXLIFFName(@Nonnull final String ditamapFileName, @Nonnull final String langCode) {
		// For example, "guide.ditamap" with "de" gives "guide_de.ditamap.xlf". Every ".ditamap" in
		// the name is removed before the suffix is appended.
		StringBuilder strBuilder = new StringBuilder(ditamapFileName.replace(".ditamap", ""));
		strBuilder
			.append('_')
			.append(langCode)
			.append(".ditamap")
			.append(".")
			.append("xlf");

		return strBuilder.toString();
	}

	/**
	 * The output path comes first in the options call, so the argument order differs from this
	 * method's.
	 */
	public static void setDefaultOutputPathForProject(long projectId, String outputPath) {
		OptionsManager.getInstance().setGenerateXliffOutputFolderForProject(
				outputPath,
				projectId);
	}

	
    /**
     * Returns the memory for the provided project. 
     * 
     * @param project Project to get memory for
     * @return The memory, if found. 
     */
	public static Optional<Memory> getProjectMemory(Project project) {
		return project.getMemories().stream()
		.filter(m -> Objects.equals(project.getId(), m))
		.map(id -> {
			Memory newMemory = null;
			try {
				newMemory = APIAccess.getMemoryById(id);
			} catch (Exception ex) {
				LoggerUtil.debugIfEnabled(LOGGER, ex);
			}
			return newMemory;
		})
		.filter(Objects::nonNull)
		.findAny();		
	}

	/**
	 * Refresh Workspace for the changed file
	 * 
	 * @param file The changed file
	 */
	public static void refreshWorkspaceForChangedFile(File file) {
		try {
			// "${pd}" expands to the current project's directory. A null or empty result means
			// there is no project folder to refresh.
			String projectDirPath = PluginWorkspaceProvider.getPluginWorkspace()
							.getUtilAccess().expandEditorVariables("${pd}", null);
			if (projectDirPath == null || projectDirPath.isEmpty()) {
				return;
			}
			File projectDir = new File(projectDirPath);
			File canonicalFile = file.getCanonicalFile();
			File canonicalProjectDir = projectDir.getCanonicalFile();
			String filePath = canonicalFile.getAbsolutePath();
			String projectPath = canonicalProjectDir.getAbsolutePath();
			// Adding the separator keeps a sibling such as /work/proj2 from matching the project
			// /work/proj.
			if (filePath.startsWith(projectPath + File.separator) || filePath.equals(projectPath)) {
				// Refresh the narrowest existing folder: the directory itself, else its parent,
				// else the whole project folder.
				if (file.exists() && file.isDirectory()) {
					refreshProjectFolder(file);
				} else {
					File parentDir = file.getParentFile();
					if (parentDir != null && parentDir.exists()) {
						refreshProjectFolder(parentDir);
					} else {
						refreshProjectFolder(projectDir);
					}
				}
			}
		} catch (IOException ex) {
			// Canonicalization can fail with IOException; the refresh is then skipped and only a
			// warning is logged.
			LOGGER.warn("Error refreshing file parent folder: {}", ex.getMessage());
		}	
	}

	private static void refreshProjectFolder(File folder) {
		StandalonePluginWorkspace pluginWS = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
		ProjectController projectManager = pluginWS.getProjectManager();
		projectManager.refreshFolders(new File[] {folder});
	}
	
    /**
     * Attempts to capture the Oxygen actions "Install_new_addons" and "AI Translator"
     * from the Oxygen menu bar. Searches all menus for menu items that have actions
     * with matching Oxygen action IDs or names, and stores the references for later use.
     * Does nothing once both actions have been captured.
     */
    public static void captureOxygenActions() {
        // Each call that gets past this check registers another menu bar customizer.
        if (captureInstallNewAddonsAttempted && captureAITranslatorAttempted) {
            return;
        }
        
        final StandalonePluginWorkspace workspace = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
        if (workspace == null) {
            return;
        }
        
        workspace.addMenuBarCustomizer((JMenuBar menuBar) -> {
            if (menuBar == null) {
                return;
            }
            
            // Traverse all menus in the menu bar
            boolean foundBoth = false;
            // Only the direct items of each top-level menu are examined; items inside nested
            // submenus are not searched.
            for (int i = 0; i < menuBar.getMenuCount() && !foundBoth; i++) {
                JMenu menu = menuBar.getMenu(i);
                if (menu == null) {
                    continue;
                }
                
                // Traverse all menu items in the current menu
                for (int j = 0; j < menu.getItemCount() && !foundBoth; j++) {
                    JMenuItem item = menu.getItem(j);
                    if (item == null) {
                        continue;
                    }
                    
                    Action action = item.getAction();
                    if (action == null) {
                        continue;
                    }
                    
                    // Check for "Install_new_addons" action if not yet found
                    if (!captureInstallNewAddonsAttempted) {
                        String actionID = workspace.getOxygenActionID(action);
                        if (INSTALL_NEW_ADDONS_ACTION_ID.equals(actionID)) {
                            installAddonsAction = action;
                            captureInstallNewAddonsAttempted = true;
                        }
                    }
                    
                    // Check for "AI Translator" action if not yet found
                    if (!captureAITranslatorAttempted) {
                        String actionID = workspace.getOxygenActionID(action);
                        // The AI Translator can also be matched by its display name, in case its
                        // action ID does not match.
                        String actionName = (String) action.getValue(javax.swing.Action.NAME);
                        if (AI_TRANSLATOR_ACTION_ID.equals(actionID) 
                                || AI_TRANSLATOR_ACTION_NAME.equals(actionName)) {
                            aITranslatorAction = action;
                            captureAITranslatorAttempted = true;
                        }
                    }
                    
                    // If both actions are found, we can stop searching
                    foundBoth = captureInstallNewAddonsAttempted && captureAITranslatorAttempted;
                }
            }
        });
    }
    
    /**
     * Gets the "Install_new_addons" action captured from the Oxygen menu.
     * 
     * @return The "Install_new_addons" action, or {@code null} if not found.
     */
    public static Action getInstallAddonsAction() {
        return installAddonsAction;
    }
    
    /**
     * Gets the "AI Translator" action captured from the Oxygen menu.
     * 
     * @return The "AI Translator" action, or {@code null} if not found.
     */
    public static Action getAITranslatorAction() {
        return aITranslatorAction;
    }
    
}
