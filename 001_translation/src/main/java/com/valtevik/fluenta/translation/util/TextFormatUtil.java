package com.valtevik.fluenta.translation.util;

import com.valtevik.fluenta.translation.translator.Translator;

import java.text.MessageFormat;

/**
 * Text formatting helpers.
 */
public class TextFormatUtil {

  private TextFormatUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * @return the translation of the key with the arguments put in its {0}, {1}... places
   */
  public static String formatText(String key, Object... args) {
    // The translation is the MessageFormat pattern, so a single quote in it starts a quoted
    // section and must be doubled to show.
    return MessageFormat.format(Translator.getTranslator().getTranslation(key), args);
  }

  /**
   * Cuts a text longer than the maximum to its first characters followed by the ellipsis.
   *
   * @param max       the longest text kept whole
   * @param textWidth the width available for the text, 0 when unknown
   */
  public static String shortenText(String text, int max, int textWidth, String ellipsis) {
    // The result exceeds max by the ellipsis: "abcdef" with max 3 and "..." gives "abc...". A null
    // text returns null.
    return text == null || text.length() <= max ? text : text.substring(0, max) + ellipsis;
  }

  /**
   * @return the text as HTML for a Swing label or tooltip; markup in it is kept, so callers may put
   *         {@code <br>} in it
   */
  public static String toHTML(String text) {
    // The text is not escaped, so "<" or "&" in it is read as markup.
    return "<html>" + text + "</html>";
  }
}
