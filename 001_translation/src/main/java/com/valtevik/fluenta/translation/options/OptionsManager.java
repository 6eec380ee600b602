/*
 * Gives the plugin one shared access point to its persisted settings by forwarding calls to an
 * IOptions built over the host workspace's options storage. The single instance is created lazily
 * on the first getInstance call, so the plugin workspace must be obtainable at that moment. Most
 * methods are plain pass-throughs; only the import output folder getter adds behaviour,
 * substituting a caller-supplied fallback when nothing is stored.
 */
package com.valtevik.fluenta.translation.options;

import java.util.List;
import java.util.Optional;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Holds no state of its own besides the options structure, which is always the TagBasedOptions
 * created in the constructor.
 */
public class OptionsManager {
	/**
	 * Internal options structure.
	 */
	private final IOptions options;
	
	/**
	 * Constructor of the manager, along with the options structure.
	 */
	private OptionsManager() {
		// Any exception raised while reaching the workspace or its storage propagates out of the
		// holder's static initializer below.
		options = new TagBasedOptions(PluginWorkspaceProvider.getPluginWorkspace()
				.getOptionsStorage());
	}
	
	/**
	 * Singleton helper class.
	 */
	private static class SingletonHelper {
		/**
	     * Singleton instance.
	     */
	    private static final OptionsManager INSTANCE;
	    
	    /**
	     * Actual initialization of the instance.
	     */
	    static {
	        try {
	            // Creating the manager here ties its lifetime to the holder class, which the JVM
	            // initializes once, on the first access from getInstance.
	            INSTANCE = new OptionsManager();
	        }
	        catch(Exception e) {
	            // Wrapping the exception makes class initialization fail; after that the JVM
	            // reports later uses of the holder with NoClassDefFoundError, so getInstance
	            // cannot retry.
	            throw new ExceptionInInitializerError(e);
	        }
	    }
	}
	
	/**
     * Get an instance of the Manager.
     * 
     * @return The singleton instance of the class.
     */
    public static OptionsManager getInstance(){
        return SingletonHelper.INSTANCE;
    }
    
    /**
     * @return The options structure used by the manager.
     */
    public IOptions getOptions() { return options; }
	
	/**
	 * Each project has its own stored value, keyed by its numeric ID, so setting one project's
	 * folder leaves the others untouched.
	 */
	public void setGenerateXliffOutputFolderForProject(String defaultOutputFolder, long projectID) {
	  getOptions().setGenerateXliffOutputFolderForProject(defaultOutputFolder, projectID);
	}
	
	/**
	 * With the tag-based storage an unset folder comes back as an empty string, not null, and no
	 * fallback is applied here.
	 */
	public String getGenerateXliffOutputFolderForProject(long projectID) {
	  return getOptions().getGenerateXliffOutputFolderForProject(projectID);
	}
	
	public void setImportXliffOutputFolderForProject(String defaultOutputFolder, long projectID) {
	  getOptions().setImportXliffOutputFolderForProject(defaultOutputFolder, projectID);
	}
	
	/**
	 * The tag-based storage returns null when no folder is stored for the project, and only then
	 * does defaultOutputFolder win; a stored empty string is returned as is. For example, project
	 * 7 with nothing saved and a default of "out" yields "out".
	 */
	public String getImportXliffOutputFolderForProject(long projectID, String defaultOutputFolder) {
    return Optional.ofNullable(getOptions().getImportXliffOutputFolderForProject(projectID)).orElse(
        defaultOutputFolder);
  }
	
	/**
	 * @see IOptions#setProjectsFolder(String)
	 */
	public void setProjectsFolder(String projectsFolder) {
		getOptions().setProjectsFolder(projectsFolder);
	}
	
	/**
	 * @see IOptions#getProjectsFolder()
	 */
	public String getProjectsFolder() {
		// Null when no projects folder has been saved.
		return getOptions().getProjectsFolder();
	}

	/**
	 * @see IOptions#setMemoriesFolder(String)
	 */
	public void setMemoriesFolder(String memoriesFolder) {
		getOptions().setMemoriesFolder(memoriesFolder);
	}

  /**
   * @see IOptions#getMemoriesFolder()
   */
	public String getMemoriesFolder() {
		return getOptions().getMemoriesFolder();
	}
	
	/**
	 * @see IOptions#setDefaultTargetLanguages(List)
	 */
	public void setDefaultTargetLanguages(List<String> targetLanguagesCodes) {
		getOptions().setDefaultTargetLanguages(targetLanguagesCodes);
	}
	
	/**
	 * @see IOptions#getDefaultTargetLanguages()
	 */
	public List<String> getDefaultTargetLanguages() {
		// Returns an empty list when no languages have been saved; codes come back in the order
		// they were stored.
		return getOptions().getDefaultTargetLanguages();
	}
	
	/**
	 * @see IOptions#setPreferredXLIFFVersion(String)
	 */
	public void setPreferredXLIFFVersion(String xliffVersion) {
		getOptions().setPreferredXLIFFVersion(xliffVersion);
	}
	
	/**
	 * @see IOptions#getPreferredXLIFFVersion()
	 */
	public String getPreferredXLIFFVersion() {
		// Falls back to "1.2" when no version has been saved.
		return getOptions().getPreferredXLIFFVersion();
	}
	
	/**
	 * @see IOptions#setIgnoreInlineTagsErrors(boolean)
	 */
	public void setIgnoreInlineTagsErrors(boolean ignoreInlineTagsErrors) {
		getOptions().setIgnoreInlineTagsErrors(ignoreInlineTagsErrors);
	}
	
	/**
	 * @see IOptions#getIgnoreInlineTagsErrors()
	 */
	public boolean getIgnoreInlineTagsErrors() {
		// Reads false when never saved, as does the SVG option; the ICE, memory, segmentation,
		// unapproved and update-memory flags default to true.
		return getOptions().getIgnoreInlineTagsErrors();
	}
	
	/**
	 * @see IOptions#setReuseIceMatchesOnGenerate(boolean)
	 */
	public void setReuseIceMatchesOnGenerate(boolean reuseIceMatches) {
		getOptions().setReuseIceMatchesOnGenerate(reuseIceMatches);
	}
	
	/**
	 * @see IOptions#getReuseIceMatchesOnGenerate()
	 */
	public boolean getReuseIceMatchesOnGenerate() {
		return getOptions().getReuseIceMatchesOnGenerate();
	}
	
	/**
	 * @see IOptions#setUseTranslationMemoriesOnGenerate(boolean)
	 */
	public void setUseTranslationMemoriesOnGenerate(boolean useTranslationMemories) {
		getOptions().setUseTranslationMemoriesOnGenerate(useTranslationMemories);
	}
	
	/**
	 * @see IOptions#getUseTranslationMemoriesOnGenerate()
	 */
	public boolean getUseTranslationMemoriesOnGenerate() {
		return getOptions().getUseTranslationMemoriesOnGenerate();
	}
	
	/**
	 * @see IOptions#setIgnoreSvgFilesOnGenerate(boolean)
	 */
	public void setIgnoreSvgFilesOnGenerate(boolean ignoreSvgFiles) {
		getOptions().setIgnoreSvgFilesOnGenerate(ignoreSvgFiles);
	}
	
	/**
	 * @see IOptions#getIgnoreSvgFilesOnGenerate()
	 */
	public boolean getIgnoreSvgFilesOnGenerate() {
		return getOptions().getIgnoreSvgFilesOnGenerate();
	}
	
	/**
	 * @see IOptions#setSegmentByParagraphsOnGenerate(boolean)
	 */
	public void setSegmentByParagraphsOnGenerate(boolean segmentByParagraphs) {
		getOptions().setSegmentByParagraphsOnGenerate(segmentByParagraphs);
	}
	
	/**
	 * @see IOptions#getSegmentByParagraphsOnGenerate()
	 */
	public boolean getSegmentByParagraphsOnGenerate() {
		return getOptions().getSegmentByParagraphsOnGenerate();
	}
	
	/**
	 * @see IOptions#setAcceptUnapprovedTranslationsOnImport(boolean)
	 */
	public void setAcceptUnapprovedTranslationsOnImport(boolean acceptUnapprovedTranslations) {
		getOptions().setAcceptUnapprovedTranslationsOnImport(acceptUnapprovedTranslations);
	}
	
	/**
	 * @see IOptions#getAcceptUnapprovedTranslationsOnImport()
	 */
	public boolean getAcceptUnapprovedTranslationsOnImport() {
		return getOptions().getAcceptUnapprovedTranslationsOnImport();
	}
	
	/**
	 * @see IOptions#setUpdateMemoryOnImport(boolean)
	 */
	public void setUpdateMemoryOnImport(boolean updateMemory) {
		getOptions().setUpdateMemoryOnImport(updateMemory);
	}
	
	/**
	 * @see IOptions#getUpdateMemoryOnImport()
	 */
	public boolean getUpdateMemoryOnImport() {
		return getOptions().getUpdateMemoryOnImport();
	}
	
	/**
	 * @see IOptions#setGenerateXliffDitavalPath(String)
	 */
	public void setGenerateXliffDitavalPath(String ditavalPath) {
		getOptions().setGenerateXliffDitavalPath(ditavalPath);
	}
	
	/**
	 * @see IOptions#getGenerateXliffDitavalPath()
	 */
	public String getGenerateXliffDitavalPath() {
		// Empty string when no DITAVAL path has been saved.
		return getOptions().getGenerateXliffDitavalPath();
	}
}
