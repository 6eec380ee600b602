package com.valtevik.fluenta.translation.options;

import java.util.List;

/**
 * Contract for persisting translation plugin settings, including per-project output folders keyed
 * by a numeric project ID. Getters differ on unset values: some return an empty string, others
 * null, and the boolean getters fall back to implementation defaults.
 */
public interface IOptions {
	/**
	 * Set the default output folder for a concrete project when XLIFF files from that project
	 * are generated.
	 * 
	 * @param outputFolder Output folder to set.
	 * @param projectID ID of the project to use.
	 */
	void setGenerateXliffOutputFolderForProject(String outputFolder, long projectID);
	
	/**
	 * Get the default output folder for a concrete project when XLIFF files from that project
	 * are generated. The value may not be set.
	 * 
	 * @param projectID ID of the project to use.
	 * 
	 * @return The output folder if set, an empty string otherwise.
	 */
	String getGenerateXliffOutputFolderForProject(long projectID);
	
	/**
	 * Set the default output folder for a concrete project when translated content from XLIFFs
	 * is imported into that project.
	 * 
	 * @param outputFolder Output folder to set.
	 * @param projectID ID of the project to use.
	 */
	void setImportXliffOutputFolderForProject(String outputFolder, long projectID);
	
	/**
	 * Get the default output folder for a concrete project when translated content from XLIFFs
	 * is imported into that project. The value may not be set.
	 * 
	 * @param projectID ID of the project to use.
	 * 
	 * @return The output folder if set, {@code null} otherwise.
	 */
	String getImportXliffOutputFolderForProject(long projectID);
	
	/**
	 * Set a path to be used to group and organize locally created projects.
	 * 
	 * @param projectsFolder Path to set.
	 */
	void setProjectsFolder(String projectsFolder);
	
	/**
	 * Get the path used to group and organize locally created projects. If it does not exist,
	 * {@code null} is returned.
	 * 
	 * @return The projects root folder if set, {@code null} otherwise.
	 */
	String getProjectsFolder();
	
	/**
	 * Set a path to be used to store a memories structure.
	 * 
	 * @param memoriesFolder Path to set.
	 */
	void setMemoriesFolder(String memoriesFolder);
	
	/**
	 * Get the path used to store a memories structure.
	 * 
	 * @return The path used to store a memories structure if set, {@code null} otherwise.
	 */
	String getMemoriesFolder();
	
	/**
	 * Set the target languages to be used while creating a new translation project.
	 * 
	 * @param targetLanguagesCodes The codes of the target languages to set.
	 */
	void setDefaultTargetLanguages(List<String> targetLanguagesCodes);
	
	/**
	 * Get the target languages to be used while creating a new translation project. The list
	 * may be empty, if the default target languages have not been specified yet.
	 * 
	 * @return The list of default target languages.
	 */
	List<String> getDefaultTargetLanguages();
	
	/**
	 * Set the preferred XLIFF version to be used when generating XLIFF documents.
	 * 
	 * @param xliffVersion Preferred XLIFF version to set.
	 */
	void setPreferredXLIFFVersion(String xliffVersion);
	
	/**
	 * Get the preferred XLIFF version to be used when generating XLIFF documents.
	 * 
	 * @return The preferred XLIFF version.
	 */
	String getPreferredXLIFFVersion();
	
	/**
	 * Whether to ignore inline tag errors when importing the translations of an XLIFF file.
	 * 
	 * @param ignoreInlineTagsErrors Whether to ignore inline tag errors when importing the
	 * translations of an XLIFF file.
	 */
	void setIgnoreInlineTagsErrors(boolean ignoreInlineTagsErrors);
	
	/**
	 * States whether to ignore inline tag errors when importing the translations of an XLIFF file.
	 * 
	 * @return Whether to ignore inline tag errors when importing the translations of an XLIFF file.
	 */
	boolean getIgnoreInlineTagsErrors();
	
	/**
	 * Whether to reuse ICE matches when generating XLIFF documents.
	 * 
	 * @param reuseIceMatches Whether to reuse ICE matches when generating XLIFF documents.
	 */
	void setReuseIceMatchesOnGenerate(boolean reuseIceMatches);
	
	/**
	 * States whether to reuse ICE matches when generating XLIFF documents.
	 * 
	 * @return Whether to reuse ICE matches when generating XLIFF documents.
	 */
	boolean getReuseIceMatchesOnGenerate();
	
	/**
	 * Whether to use the Translation Memories when generating XLIFF documents.
	 * 
	 * @param useTranslationMemories Whether to use the Translation Memories when generating
	 * XLIFF documents.
	 */
	void setUseTranslationMemoriesOnGenerate(boolean useTranslationMemories);
	
	/**
	 * States whether to use the Translation Memories when generating XLIFF documents.
	 * 
	 * @return Whether to use the Translation Memories when generating XLIFF documents.
	 */
	boolean getUseTranslationMemoriesOnGenerate();
	
	/**
	 * Whether to ignore SVG files when generating XLIFF documents.
	 * 
	 * @param ignoreSvgFiles Whether to ignore SVG files when generating XLIFF documents.
	 */
	void setIgnoreSvgFilesOnGenerate(boolean ignoreSvgFiles);
	
	/**
	 * States whether to ignore SVG files when generating XLIFF documents.
	 * 
	 * @return Whether to ignore SVG files when generating XLIFF documents.
	 */
	boolean getIgnoreSvgFilesOnGenerate();
	
	/**
	 * Whether to segment by paragraphs when generating XLIFF documents.
	 * 
	 * @param segmentByParagraphs Whether to segment by paragraphs when generating XLIFF documents.
	 */
	void setSegmentByParagraphsOnGenerate(boolean segmentByParagraphs);
	
	/**
	 * States whether to segment by paragraphs when generating XLIFF documents.
	 * 
	 * @return Whether to segment by paragraphs when generating XLIFF documents.
	 */
	boolean getSegmentByParagraphsOnGenerate();
	
	/**
	 * Whether to accept unapproved translations when importing XLIFF documents.
	 * 
	 * @param acceptUnapprovedTranslations Whether to accept unapproved translations
	 * when importing XLIFF documents.
	 */
	void setAcceptUnapprovedTranslationsOnImport(boolean acceptUnapprovedTranslations);
	
	/**
	 * States whether to accept unapproved translations when importing XLIFF documents.
	 * 
	 * @return Whether to accept unapproved translations when importing XLIFF documents.
	 */
	boolean getAcceptUnapprovedTranslationsOnImport();
	
	/**
	 * Whether to update the Translation Memories when importing XLIFF documents.
	 * 
	 * @param updateMemory Whether to update the Translation Memories when importing XLIFF documents.
	 */
	void setUpdateMemoryOnImport(boolean updateMemory);
	
	/**
	 * States whether to update the Translation Memories when importing XLIFF documents.
	 * 
	 * @return Whether to update the Translation Memories when importing XLIFF documents.
	 */
	boolean getUpdateMemoryOnImport();
	
	/**
	 * Set a path to a DITAVAL file used when generating XLIFF documents.
	 * 
	 * @param ditavalPath Path to set.
	 */
	void setGenerateXliffDitavalPath(String ditavalPath);
	
	/**
	 * Get the path to a DITAVAL file used when generating XLIFF documents.
	 * 
	 * @return Path to a DITAVAL file used when generating XLIFF documents.
	 */
	String getGenerateXliffDitavalPath();
}
