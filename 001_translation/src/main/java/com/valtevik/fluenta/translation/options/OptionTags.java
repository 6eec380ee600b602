package com.valtevik.fluenta.translation.options;

/**
 * Keys under which settings are stored in the options storage. Changing a value orphans settings
 * saved under the old key. The two default output folder keys act as prefixes: the project ID is
 * appended directly with no separator, so a key for project 42 ends in "folder42".
 */
public class OptionTags {
  /**
   * Default output location of generated XLIFF documents process.
   */
  public static final String GENERATE_XLIFF_DEFAULT_OUTPUT_FOLDER = 
      "com.valtevik.fluenta.translation.generate.xliff.output.folder";
  
  /**
   * Default output location of imported XLIFF documents process.
   */
  public static final String IMPORT_XLIFF_DEFAULT_OUTPUT_FOLDER = 
      "com.valtevik.fluenta.translation.import.xliff.output.folder";
  
  /**
   * Path used to group and organize locally created translation projects.
   */
  public static final String PROJECTS_FOLDER = 
      "com.valtevik.fluenta.translation.projects.folder";
  
  /**
   * Path used to store a structure of Translation Memories.
   */
  public static final String MEMORIES_FOLDER = 
      "com.valtevik.fluenta.translation.memories.folder";
  
  /**
   * Default target languages to use while creating a new translation project.
   */
  public static final String DEFAULT_TARGET_LANGUAGES = 
      "com.valtevik.fluenta.translation.default.target.languages";
  
  /**
   * The preferred XLIFF version to be used while generating XLIFF files.
   */
  public static final String GENERATE_XLIFF_PREFERRED_VERSION = 
      "com.valtevik.fluenta.translation.generate.xliff.version";
  
  /**
   * Whether to ignore inline tag errors when importing the translations of an XLIFF file.
   */
  public static final String IMPORT_XLIFF_IGNORE_INLINE_TAGS_ERRORS = 
      "com.valtevik.fluenta.translation.import.xliff.ignore.tags";
  
  /**
   * Whether to reuse ICE matches when generating XLIFF files.
   */
  public static final String GENERATE_XLIFF_REUSE_ICE_MATCHES = 
      "com.valtevik.fluenta.translation.generate.xliff.reuse.ice.matches";
  
  /**
   * Whether to use the Translation Memories when generating XLIFF files.
   */
  public static final String GENERATE_XLIFF_USE_TRANSLATION_MEMORIES = 
      "com.valtevik.fluenta.translation.generate.xliff.use.tm";
  
  /**
   * Whether to ignore SVG files when generating XLIFF files.
   */
  public static final String GENERATE_XLIFF_IGNORE_SVG_FILES = 
      "com.valtevik.fluenta.translation.generate.xliff.ignore.svg";
  
  /**
   * Whether to segment by paragraphs when generating XLIFF files.
   */
  public static final String GENERATE_XLIFF_SEGMENT_BY_PARAGRAPHS = 
      "com.valtevik.fluenta.translation.generate.xliff.segment.by.paragraphs";
  
  /**
   * Path to a DITAVAL file to use when generating XLIFF files.
   */
  public static final String GENERATE_XLIFF_DITAVAL_PATH = 
      "com.valtevik.fluenta.translation.generate.xliff.ditaval.path";
  
  /**
   * Whether to accept unapproved translations when importing XLIFF files.
   */
  public static final String IMPORT_XLIFF_ACCEPT_UNAPPROVED_TRANSLATIONS = 
      "com.valtevik.fluenta.translation.import.xliff.accept.unapproved";
  
  /**
   * Whether to update the Translation Memories when importing XLIFF files.
   */
  public static final String IMPORT_XLIFF_UPDATE_MEMORY = 
      "com.valtevik.fluenta.translation.import.xliff.update.memory";
	
	/**
	 * Private constructor to avoid instantiation of the class.
	 */
	private OptionTags() {
	  // Throwing here, not only making the constructor private, also stops creation through
	  // reflection.
	  throw new UnsupportedOperationException (
          "Instantiation of this utility class is not allowed!");
	}
}
