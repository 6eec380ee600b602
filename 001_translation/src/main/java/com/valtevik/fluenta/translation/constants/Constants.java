package com.valtevik.fluenta.translation.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The {@code Constants} class from the Translation Part of Fluenta */
public class Constants {

  /** The system property key of the current user's working directory */
  public static final String USER_DIR = "user.dir";

  /** The system property key of the current user's name */
  public static final String USER_NAME = "user.name";

  /** The catalog folder's name */
  public static final String CATALOG_FOLDER_NAME = "catalog";

  /** The catalog folder location */
  public static final String CATALOG_FOLDER_LOCATION = "configuration/" + CATALOG_FOLDER_NAME;

  /** The xmlfilter folder's name */
  public static final String XML_FILTER_FOLDER_NAME = "xmlfilter";

  /** The xmlfilter folder location */
  public static final String XML_FILTER_FOLDER_LOCATION =
      "configuration/" + XML_FILTER_FOLDER_NAME;

  /** The srx folder's name */
  public static final String SRX_FOLDER_NAME = "srx";

  /** The srx folder location */
  public static final String SRX_FOLDER_LOCATION = "configuration/" + SRX_FOLDER_NAME;

  /** The xliff extension for files */
  public static final String XLIFF_EXTENSION = "xlf";

  /** The tmx extension for files */
  public static final String TMX_EXTENSION = "tmx";

  /** The ditaval extension for files */
  public static final String DITAVAL_EXTENSION = "ditaval";

  /** The ditamap extension for files */
  public static final String DITAMAP_EXTENSION = ".ditamap";


  /** The maximum length of the project name */
  public static final int PROJECT_NAME_MAX_LENGTH = 50;

  /** The delay until a status message is presented */
  public static final int STATUS_MESSAGE_PRESENTED_DELAY = 100;

  /** The empty string */
  public static final String EMPTY_STRING = "";

  /** The underline character */
  public static final char UNDERLINE = '_';


  /**
   * Constructor
   *
   * <p/> Private Constructor will prevent the instantiation of this class directly
   */
  private Constants() {
    // Throwing here, not just hiding the constructor, also stops instantiation through reflection;
    // every member is static, so no instance is ever needed.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /** The translations output folder name */
  public static final String TRANSLATIONS_FOLDER_NAME = "fluenta-translations-out";

  /** The maximum length of the translation memory name */
  public static final int MEMORY_NAME_MAX_LENGTH = 50;

  /** The English language */
  public static final String ENGLISH_LANGUAGE = "English";

  /** The supported xliff versions */
  public static final List<String> XLIFF_VERSIONS =
      Collections.unmodifiableList(Arrays.asList("1.2", "2.0", "2.1", "2.2"));

  /** The default xliff version */
  public static final String DEFAULT_XLIFF_VERSION = "1.2";

  /** The default target languages */
  public static final String DEFAULT_TARGET_LANGUAGES_CODES = "fr de it es ja-JP";

}
