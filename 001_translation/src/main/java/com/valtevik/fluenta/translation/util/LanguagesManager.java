package com.valtevik.fluenta.translation.util;

import com.velnelin.languages.Language;
import com.velnelin.xml.SAXBuilder;
import com.valtevik.fluenta.translation.constants.Constants;

import java.io.File;
import java.io.StringReader;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.xml.sax.InputSource;

import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;

/**
 * The languages known to Fluenta, by code and by name. A language's name is its description, such
 * as "French" for "fr".
 */
public class LanguagesManager {

  private static final Logger LOGGER = LoggerUtil.createLogger(LanguagesManager.class);

  private static final LanguagesManager INSTANCE = new LanguagesManager();

  private LanguagesManager() {
  }

  public static LanguagesManager getInstance() {
    return INSTANCE;
  }

  /**
   * @return the language, or null when the code is not known
   */
  @Nullable
  public Language getLanguageByCode(String code) {
    // A null code gives null.
    return code == null ? null : Language.getLanguage(code);
  }

  /**
   * @return the language with that description, or null
   */
  @Nullable
  public Language getLanguageByName(String name) {
    // Matches the description exactly, case included; a null name matches nothing, and when two
    // languages share a description the first wins.
    return Language.getLanguages().stream().filter(l -> l.getDescription().equals(name)).findFirst().orElse(null);
  }

  /**
   * @return the names of all languages, sorted
   */
  public String[] getLanguagesNames() {
    // Sorted in String order, which is case-sensitive and not locale-aware.
    return Language.getLanguages().stream().map(Language::getDescription).sorted().toArray(String[]::new);
  }

  /**
   * @return the name of the language of the map's root element (its xml:lang), or English
   */
  public String detectDitaMapLanguageName(@Nullable AuthorElement rootElement) {
    // A missing root element or xml:lang attribute falls back to English.
    AttrValue lang = rootElement == null ? null : rootElement.getAttribute("xml:lang");
    return getLanguageName(lang == null ? null : lang.getValue());
  }

  /**
   * @return the name of the language of the map file's root element (its xml:lang), or English
   */
  public String detectDitaMapLanguageFromFile(File ditamap) {
    String code = null;
    try {
      SAXBuilder builder = new SAXBuilder();
      // Every external entity resolves to empty content, so the map's DTD is never fetched and a
      // missing DTD does not stop the read.
      builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
      // The null default lets a missing xml:lang fall back to English instead of passing an empty
      // code.
      code = builder.build(ditamap).getRootElement().getAttributeValue("xml:lang", null);
    } catch (Exception e) {
      // Any failure to read the file is logged at debug level only and yields English.
      LoggerUtil.debugIfEnabled(LOGGER, e);
    }
    return getLanguageName(code);
  }

  /**
   * A code with a region that is not known, such as "en-XX", falls back to its language.
   */
  private String getLanguageName(@Nullable String code) {
    Language language = getLanguageByCode(code);
    // Only the part before the first hyphen is tried: "en-XX" falls back to "en".
    if (language == null && code != null && code.indexOf('-') != -1) {
      language = getLanguageByCode(code.substring(0, code.indexOf('-')));
    }
    return language != null ? language.getDescription() : Constants.ENGLISH_LANGUAGE;
  }
}
