/*
 * Holds the string keys for user-facing text. A caller passes a constant to
 * Translator.getTranslation, which returns the resource bundle's message for that key, or the key
 * itself when no workspace or bundle is available. The class keeps no state and cannot be
 * instantiated, so the constants are all it offers. Each is a static final String set from a
 * literal, so the compiler copies the value into every class that reads it. Changing a value
 * therefore means recompiling those callers and renaming the matching bundle entries.
 */
package com.valtevik.fluenta.translation.translator;

/**
 * Translation keys.
 */
public class Tags {

  /**
   * Private constructor, the class is not meant to be instantiated.
   */
  private Tags() {
    // The private constructor already stops ordinary callers. Throwing here also stops creation
    // through reflection after setAccessible, so even a reflective caller gets this exception
    // instead of an instance.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Only the string value reaches the resource bundle; the constant name exists for Java code
   * alone. Renaming a constant leaves lookups intact. Editing its value breaks the match with
   * existing bundle entries unless those entries change with it.
   */
  public static final String CREATE_PROJECT = "Create_Project";
  
  public static final String ADD = "Add";

  public static final String ADD_MORE_LANGUAGES = "Add_More_Languages";

  public static final String SELECT_LANGUAGES_INFO_MESSAGE = "Select_Languages_Info_Message";

  public static final String ADD_LANGUAGES = "Add_Languages";

  public static final String ENTER_PROJECT_NAME_PLACEHOLDER = "Enter_Project_Name_Placeholder";
  
  public static final String ENTER_MEMORY_NAME_PLACEHOLDER = "Enter_Memory_Name_Placeholder";

  public static final String PROJECT_NAME = "Project_Name";
  
  public static final String PROJECT_NAME_TOOLTIP = "Project_Name_Tooltip";
  
  public static final String MEMORY_NAME = "Memory_Name";

  public static final String DESCRIPTION = "Description";

  public static final String ADD_LANGUAGE_S = "Add_Language_S";

  public static final String REMOVE_SELECTED = "Remove_Selected";

  public static final String SOURCE_LANGUAGE = "Source_Language";

  public static final String CREATE_A_NEW_PROJECT_PARAM = "Create_A_New_Project_Param";

  public static final String REMOVE_LANGUAGES_QUESTION_MESSAGE = "Remove_Languages_Question_Message";

  public static final String REMOVE = "Remove";

  /**
   * FLUENTA and FLUENTA_TITLE are separate keys with different values, so each needs its own
   * bundle entry.
   */
  public static final String FLUENTA = "Fluenta";
  
  public static final String FLUENTA_TITLE = "Fluenta_Title";

  public static final String CLOSE = "Close";

  public static final String NO_PROJECT_NAME_EXCEPTION_MESSAGE = "No_Project_Name_Exception_Message";

  public static final String NO_TARGET_LANGUAGE_EXCEPTION_MESSAGE = "No_Target_Language_Exception_Message";
  
  public static final String GENERATE_XLIFF = "Generate_XLIFF";

  public static final String PROJECT_DOES_NOT_EXIST_MESSAGE = "Project_Does_Not_Exist_Message";

  public static final String GENERATE = "Generate";

  public static final String OUTPUT_FOLDER = "Output_Folder";

  public static final String INVALID_PATH_LOCATION_MESSAGE = "Invalid_Path_Location_Message";

  public static final String IMPORT_XLIFF = "Import_XLIFF";
  
  public static final String IMPORT = "Import";
  
  public static final String CHOOSE_XLIFF_FILE = "Choose_XLIFF_File";
  
  public static final String XLIFF_FILES = "XLIFF_Files";
  
  public static final String XLIFF_FILE = "XLIFF_File";

  public static final String INVALID_XLIFF_FILE_EXCEPTION_MESSAGE = "Invalid_XLIFF_File_Exception_Message";
  
  public static final String STARTING = "Starting";
  
  public static final String GENERATE_XLIFF_DIALOG_INFO = "Generate_XLIFF_Dialog_Info";
  
  public static final String IMPORT_XLIFF_DIALOG_INFO = "Import_XLIFF_Dialog_Info";
  
  public static final String EDIT_PROJECT_PARAM = "Edit_Project_Param";
  
  public static final String PROJECT_SUCCESS_UPDATED = "Project_Success_Updated";
  
  public static final String PROJECT_SUCCESS_CREATED = "Project_Success_Created";
  
  public static final String NEXT_STEPS = "Next_Steps";

  public static final String NEXT_STEP_GENERATE_XLIFF = "Next_Step_Generate_XLIFF";
  
  public static final String NEXT_STEP_AI_TRANSLATE = "Next_Step_AI_Translate";
  
  public static final String NEXT_STEP_IMPORT_XLIFF = "Next_Step_Import_XLIFF";
  
  public static final String PROJECT_ACTIONS_INFO = "Project_Actions_Info";
  
  public static final String MEMORY_SUCCESS_CREATED = "Memory_Success_Created";
 
  /**
   * The constant name spells the word with a doubled D, but the value reads
   * "Xliff_Override_Files_Label". The bundle entry must match the value, not the name.
   */
  public static final String XLIFF_OVERRIDDE_FILES_LABEL = "Xliff_Override_Files_Label";
  
  public static final String CONTINUE_QUESTION = "Continue_Question";

  public static final String YES = "Yes";
  
  public static final String NO = "No";
  
  public static final String CUSTOM_EMPTY_DITAMAP_EXCEPTION_MESSAGE = "Custom_Empty_Ditamap_Exception_Message";
  
  public static final String DITAMAP_WILL_BE_OVERRIDDEN = "Ditamap_Will_Be_Overridden";
  
  public static final String SUCCESS_GENERATED_XLIFF_FILES = "Success_Generated_XLIFF_Files";

  /**
   * Despite the ONE_FILE in its name, this value differs from the key two constants above only by
   * the missing final "s". Swapping the two constants would swap singular and plural text.
   */
  public static final String SUCCESS_GENERATED_XLIFF_ONE_FILE = "Success_Generated_XLIFF_File";
  
  public static final String OVERWRITE = "Overwrite";
  
  public static final String REUSE_ICE_MATCHES = "Reuse_ICE_Matches";
  
  public static final String USE_TRANSLATION_MEMORY_PARAM = "Use_Translation_Memory_Param";
  
  public static final String USE_TRANSLATION_MEMORY = "Use_Translation_Memory";
  
  public static final String REUSE_ICE_MATCHES_TOOLTIP = "Reuse_ICE_Matches_Tooltip";
  
  public static final String USE_TRANSLATION_MEMORIES_TOOLTIP = "Use_Translation_Memories_Tooltip";
  
  public static final String UPDATE_TRANSLATION_MEMORY = "Update_Translation_Memory";
  
  public static final String UPDATE_TRANSLATION_MEMORY_PARAM = "Update_Translation_Memory_Param";
  
  public static final String UPDATE_MEMORY_TOOLTIP = "Update_Memory_Tooltip";
  
  public static final String ACCEPT_UNAPPROVED_TRANSLATIONS = "Accept_Unapproved_Translations";
  
  public static final String ACCEPT_UNAPPROVED_TRANSLATIONS_TOOLTIP = "Accept_Unapproved_Translations_Tooltip";
  
  public static final String NAME = "Name";
  
  public static final String CREATION_DATE = "Creation_Date";
  
  public static final String LAST_UPDATE = "Last_Update";
  
  public static final String DELETE = "Delete";
  
  public static final String DELETE_MEMORY_CONFIRMATION_MESSAGE = "Delete_Memory_Confirmation_Message";
  
  public static final String DELETE_MEMORY = "Delete_Memory";
  
  public static final String CREATE = "Create";
  
  public static final String EDIT_MEMORY = "Edit_Memory";
  
  public static final String CREATE_MEMORY = "Create_Memory";

  public static final String EDIT = "Edit";

  public static final String EXPORT_TMX = "Export_Tmx";

  public static final String IMPORT_TMX = "Import_Tmx";
  
  public static final String EXPORT = "Export";
  
  public static final String EXPORT_TMX_DIALOG_INFO = "Export_TMX_Dialog_Info";
  
  public static final String MANAGE_TRANSLATION_MEMORIES = "Manage_Translation_Memories";
  
  public static final String TRANSLATION_MEMORIES = "Translation_Memories";
  
  public static final String NO_TRANSLATION_MEMORIES_MESSAGE = "No_Translation_Memories_Message";
  
  public static final String TARGET_LANGUAGES = "Target_Languages";
  
  public static final String NO_TRANSLATION_MEMORY_TOOLTIP = "No_Translation_Memory_Tooltip";
  
  public static final String CREATE_TM_TOOLTIP = "Create_TM_Tooltip";
  
  public static final String EDIT_TM_TOOLTIP = "Edit_TM_Tooltip";
  
  public static final String DELETE_TM_TOOLTIP = "Delete_TM_Tooltip";
  
  public static final String IMPORT_TMX_TOOLTIP = "Import_TMX_Tooltip";

  public static final String EXPORT_TMX_TOOLTIP = "Export_TMX_Tooltip";
  
  /**
   * The value leaves out the "Message" that appears in the constant name. Lookups use
   * "Memory_In_Use_Exception_Param" exactly as written here.
   */
  public static final String MEMORY_IN_USE_EXCEPTION_MESSAGE_PARAM = "Memory_In_Use_Exception_Param";
  
  /**
   * The value mixes capitalised and lower-case parts, unlike most keys in this class. Copy it as
   * written when matching or adding the bundle entry rather than normalising its case.
   */
  public static final String FILTER_HINT = "Filter_hint";

  public static final String PROJECTS_FOLDER = "Projects_Folder";
  
  public static final String MEMORIES_FOLDER = "Memories_Folder";
  
  public static final String PREFERENCES = "Preferences";

  public static final String DEFAULT_TARGET_LANGUAGES = "Default_Target_Languages";
  
  public static final String MEMORIES_FOLDER_OUTDATED = "Memories_Folder_Outdated";
  
  public static final String PROJECTS_FOLDER_OUTDATED = "Projects_Folder_Outdated";
  
  /**
   * The name ends in QUESTION, but the value is just "Make_Folder_Update". Search the bundle by
   * the value when changing this text.
   */
  public static final String MAKE_FOLDER_UPDATE_QUESTION = "Make_Folder_Update";
  
  public static final String IMPORT_TMX_SUCCESS = "Import_Tmx_Success";
  
  public static final String EXPORT_TMX_SUCCESS = "Export_Tmx_Success";
  
  public static final String MIGRATE_VERSIONS_WITH_SUCCESS = "Migrate_Versions_With_Success";
  
  public static final String MIGRATE_VERSIONS_FAILED = "Migrate_Versions_Failed";
  
  /**
   * The name's wording, SUCCESS_BUT_SOME_ERRORS, does not appear in the value, which ends
   * "With_Success_And_Errors". Only the value is used for lookup.
   */
  public static final String MIGRATE_VERSIONS_WITH_SUCCESS_BUT_SOME_ERRORS = "Migrate_Versions_With_Success_And_Errors";
  
  public static final String START_MIGRATION = "Start_Migration";
  
  public static final String MIGRATE_PROJECTS = "Migrate_Projects";
  
  public static final String MIGRATE_MEMORIES = "Migrate_Memories";
  
  public static final String PROJECT_DITAMAP = "Project_Ditamap";
  
  public static final String MIGRATE = "Migrate";

  public static final String IGNORE_SVG_FILES_OPTION_NAME = "Ignore_SVG_Files_Option_Name";
  
  public static final String IGNORE_SVG_FILES_OPTION_TOOLTIP = "Ignore_SVG_Files_Option_Tooltip";
  
  public static final String SEGMENT_BY_PARAGRAPHS_OPTION_NAME = "Segment_By_Paragraphs_Option_Name";
  
  public static final String SEGMENT_BY_PARAGRAPHS_OPTION_TOOLTIP = "Segment_By_Paragraphs_Option_Tooltip";
  
  public static final String XLIFF_VERSION = "XLIFF_Version";
  
  public static final String DITAVAL_FILE = "DITAVAL_File";
  
  public static final String IMPORT_DITAVAL = "Import_DITAVAL";
  
  /**
   * The name shortens the last word to DOC, while the value spells out "Documentation".
   */
  public static final String READ_MORE_IN_DOC = "Read_More_In_Documentation";

  public static final String IMPORT_XLIFF_SUCCESSFULLY = "Import_Xliff_Successfully";
  
  public static final String OPEN_GENERATED_XLIFF_FILE = "Open_Generated_XLIFF_File";
  
  public static final String OPEN_GENERATED_XLIFF_FILES = "Open_Generated_XLIFF_Files";
  
  /**
   * The name says INLINE_TAGS, but the value says "Inline_Tag_Errors". This key and the next one
   * form a name and description pair for the same option, distinguished only by their final word.
   */
  public static final String IGNORE_INLINE_TAGS_OPTION_NAME = "Ignore_Inline_Tag_Errors_Name";
  
  public static final String IGNORE_INLINE_TAGS_OPTION_DESCRIPTION = "Ignore_Inline_Tag_Errors_Description";
  
  public static final String FLUENTA_MENU_DISABLED_TOOLTIP = "Fluenta_Menu_Disabled_Tooltip";
  
  public static final String OPEN_REPORT = "Open_Report";
  
  /**
   * Apart from the first letter, this value is entirely lower case, unlike most keys here. Keep it
   * exactly as written so the lookup still matches its bundle entry.
   */
  public static final String CANNOT_EXECUTE_OPERATION_POSSIBLY_DITA_2_X = "Cannot_execute_operation_possibly_dita_2_x";
  
  /**
   * The constant name and the value word this key differently; the value adds "XLIFF" and "Using".
   * Use the value when looking for the matching bundle entry.
   */
  public static final String TRANSLATE_WITH_OXYGEN_AI_TRANSLATOR = "Translate_XLIFF_Using_Oxygen_AI_Translator";
  
  public static final String OXYGEN_AI_TRANSLATOR_TITLE = "Oxygen_AI_Translator_Title";
  
  public static final String INSTALL = "Install";
  
  public static final String AI_TRANSLATOR_NOT_INSTALLED_MESSAGE = "AI_Translator_Not_Installed_Message";
  
  /**
   * This value is also partly lower case, so it should be copied as written rather than rebuilt
   * from the constant name.
   */
  public static final String GO_TO_PREFERENCES = "Go_to_preferences";
}
