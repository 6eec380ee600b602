/*
 * Persists each plugin setting as a string in the host's WSOptionsStorage, under the keys from
 * OptionTags. Per-project folders append the project ID to a shared key, language lists are packed
 * into one space-separated string, and booleans are written with String.valueOf and read back with
 * Boolean.parseBoolean. Each getter passes its own default to getOption, so an unset option yields
 * that default rather than failing.
 */
package com.valtevik.fluenta.translation.options;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Keeps no copy of any value; every getter goes back to the storage.
 */
public class TagBasedOptions implements IOptions {
	/**
	 * Storage of the application's options.
	 */
	private final WSOptionsStorage optionsStorage;
	
	/**
	 * Constructor.
	 * 
	 * @param optionsStorage Storage of the application's options.
	 */
	public TagBasedOptions(@Nonnull WSOptionsStorage optionsStorage) {
		this.optionsStorage = optionsStorage;
	}
	
	@Override
  public void setGenerateXliffOutputFolderForProject(String outputFolder, long projectID) {
    // The ID is appended with no separator: project 42 is stored under the key ending in
    // "output.folder42".
    optionsStorage.setOption(OptionTags.GENERATE_XLIFF_DEFAULT_OUTPUT_FOLDER + projectID, outputFolder);
  }
	
	@Override
  public String getGenerateXliffOutputFolderForProject(long projectID) {
    // Unset yields an empty string, unlike the import folder below, which yields null.
    return optionsStorage.getOption(OptionTags.GENERATE_XLIFF_DEFAULT_OUTPUT_FOLDER + projectID, "");
  }
	
	@Override
  public void setImportXliffOutputFolderForProject(String outputFolder, long projectID) {
    optionsStorage.setOption(OptionTags.IMPORT_XLIFF_DEFAULT_OUTPUT_FOLDER + projectID, outputFolder);
  }

  @Override
  public String getImportXliffOutputFolderForProject(long projectID) {
    // The null default is what lets OptionsManager substitute its caller's fallback folder.
    return optionsStorage.getOption(OptionTags.IMPORT_XLIFF_DEFAULT_OUTPUT_FOLDER + projectID, null);
  }
	
	@Override
	public void setProjectsFolder(String projectsFolder) {
		optionsStorage.setOption(OptionTags.PROJECTS_FOLDER, projectsFolder);
	}
	
	@Override
	public String getProjectsFolder() {
		// Null when unset; the memories folder getter behaves the same way.
		return optionsStorage.getOption(OptionTags.PROJECTS_FOLDER, null);
	}
	
	@Override
	public void setMemoriesFolder(String memoriesFolder) {
		optionsStorage.setOption(OptionTags.MEMORIES_FOLDER, memoriesFolder);
	}
	
	@Override
	public String getMemoriesFolder() {
		return optionsStorage.getOption(OptionTags.MEMORIES_FOLDER, null);
	}
	
	@Override
	public void setDefaultTargetLanguages(List<String> targetLanguagesCodes) {
		// Encode the target languages as a string, each separated with a whitespace
		// to store them as an option
		StringBuilder targetLanguages = new StringBuilder();
		// A null list fails here with a NullPointerException before anything is stored.
		int noOfLanguages = targetLanguagesCodes.size();
		
		for (int i = 0; i < noOfLanguages; i++) {
			targetLanguages.append(targetLanguagesCodes.get(i));
			// The separator goes between codes only, so ["de", "fr"] becomes "de fr" and an empty
			// list stores an empty string; codes must not contain spaces, or they would be split
			// apart when read back.
			if (i != noOfLanguages - 1) {
				targetLanguages.append(' ');
			}
		}
		
		optionsStorage.setOption(OptionTags.DEFAULT_TARGET_LANGUAGES, targetLanguages.toString());
	}
	
	/**
	 * Splitting "" yields one empty token and "de  fr" yields an empty middle token; the filter
	 * drops both, so an unset option gives an empty list and doubled spaces add no entries.
	 */
	@Override
	public List<String> getDefaultTargetLanguages() {
		// Get the value of the option, that - if set - were stored as a string containing
		// whitespace-separated language codes
		String tagValue = optionsStorage.getOption(OptionTags.DEFAULT_TARGET_LANGUAGES, "");
		
		// Split by whitespace and return the target languages in a list
		return Arrays.asList(tagValue.split(" ")).stream()
				.filter(code -> code != null && !code.isEmpty())
				.collect(Collectors.toList());
	}
	
	@Override
	public void setPreferredXLIFFVersion(String xliffVersion) {
		optionsStorage.setOption(OptionTags.GENERATE_XLIFF_PREFERRED_VERSION, xliffVersion);
	}
	
	@Override
	public String getPreferredXLIFFVersion() {
		// "1.2" is the version reported until one is saved.
		return optionsStorage.getOption(OptionTags.GENERATE_XLIFF_PREFERRED_VERSION, "1.2");
	}
	
	@Override
	public void setIgnoreInlineTagsErrors(boolean ignoreInlineTagsErrors) {
		// Booleans are stored as the strings "true" or "false".
		optionsStorage.setOption(OptionTags.IMPORT_XLIFF_IGNORE_INLINE_TAGS_ERRORS,
				String.valueOf(ignoreInlineTagsErrors));
	}
	
	@Override
	public boolean getIgnoreInlineTagsErrors() {
		// parseBoolean accepts "true" in any letter case and reads any other stored text as false;
		// unset reads as false here.
		return Boolean.parseBoolean(optionsStorage.getOption(OptionTags.IMPORT_XLIFF_IGNORE_INLINE_TAGS_ERRORS,
				Boolean.FALSE.toString()));
	}
	
	@Override
	public void setReuseIceMatchesOnGenerate(boolean reuseIceMatches) {
		optionsStorage.setOption(OptionTags.GENERATE_XLIFF_REUSE_ICE_MATCHES,
				String.valueOf(reuseIceMatches));
	}
	
	@Override
	public boolean getReuseIceMatchesOnGenerate() {
		// Unlike the inline-tag option, this one defaults to true when never saved.
		return Boolean.parseBoolean(optionsStorage.getOption(OptionTags.GENERATE_XLIFF_REUSE_ICE_MATCHES,
				Boolean.TRUE.toString()));
	}
	
	@Override
	public void setUseTranslationMemoriesOnGenerate(boolean useTranslationMemories) {
		optionsStorage.setOption(OptionTags.GENERATE_XLIFF_USE_TRANSLATION_MEMORIES,
				String.valueOf(useTranslationMemories));
	}
	
	@Override
	public boolean getUseTranslationMemoriesOnGenerate() {
		return Boolean.parseBoolean(optionsStorage.getOption(OptionTags.GENERATE_XLIFF_USE_TRANSLATION_MEMORIES,
				Boolean.TRUE.toString()));
	}
	
	@Override
	public void setIgnoreSvgFilesOnGenerate(boolean ignoreSvgFiles) {
		optionsStorage.setOption(OptionTags.GENERATE_XLIFF_IGNORE_SVG_FILES,
				String.valueOf(ignoreSvgFiles));
	}
	
	@Override
	public boolean getIgnoreSvgFilesOnGenerate() {
		// Defaults to false until explicitly stored as true.
		return Boolean.parseBoolean(optionsStorage.getOption(OptionTags.GENERATE_XLIFF_IGNORE_SVG_FILES,
				Boolean.FALSE.toString()));
	}
	
	@Override
	public void setSegmentByParagraphsOnGenerate(boolean segmentByParagraphs) {
		optionsStorage.setOption(OptionTags.GENERATE_XLIFF_SEGMENT_BY_PARAGRAPHS,
				String.valueOf(segmentByParagraphs));
	}
	
	@Override
	public boolean getSegmentByParagraphsOnGenerate() {
		return Boolean.parseBoolean(optionsStorage.getOption(OptionTags.GENERATE_XLIFF_SEGMENT_BY_PARAGRAPHS,
				Boolean.TRUE.toString()));
	}
	
	@Override
	public void setAcceptUnapprovedTranslationsOnImport(boolean acceptUnapprovedTranslations) {
		optionsStorage.setOption(OptionTags.IMPORT_XLIFF_ACCEPT_UNAPPROVED_TRANSLATIONS,
				String.valueOf(acceptUnapprovedTranslations));
	}
	
	@Override
	public boolean getAcceptUnapprovedTranslationsOnImport() {
		// Defaults to true when never saved, as do the update-memory and segment-by-paragraph
		// options.
		return Boolean.parseBoolean(optionsStorage.getOption(OptionTags.IMPORT_XLIFF_ACCEPT_UNAPPROVED_TRANSLATIONS,
				Boolean.TRUE.toString()));
	}
	
	@Override
	public void setUpdateMemoryOnImport(boolean updateMemory) {
		optionsStorage.setOption(OptionTags.IMPORT_XLIFF_UPDATE_MEMORY,
				String.valueOf(updateMemory));
	}
	
	@Override
	public boolean getUpdateMemoryOnImport() {
		return Boolean.parseBoolean(optionsStorage.getOption(OptionTags.IMPORT_XLIFF_UPDATE_MEMORY,
				Boolean.TRUE.toString()));
	}
	
	@Override
	public void setGenerateXliffDitavalPath(String ditavalPath) {
		optionsStorage.setOption(OptionTags.GENERATE_XLIFF_DITAVAL_PATH, ditavalPath);
	}
	
	@Override
	public String getGenerateXliffDitavalPath() {
		// Unset yields an empty string rather than null.
		return optionsStorage.getOption(OptionTags.GENERATE_XLIFF_DITAVAL_PATH, "");
	}
}
