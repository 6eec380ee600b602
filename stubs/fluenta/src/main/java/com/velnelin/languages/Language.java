// Part of the small working replacement of the Fluenta translation engine (stubs/fluenta); see the class comment.
package com.velnelin.languages;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

/**
 * Stands in for the language class of the Fluenta translation engine (part of its small working
 * replacement in stubs/): a language code such as {@code fr} or {@code ja-JP} with its English
 * description. The table of known languages is read from languages.xml beside this class, whose
 * entries read {@code <lang code="...">description</lang>}.
 */
public class Language {

	private static List<Language> languages;

	private String code;
	private String description;

	public Language(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return all known languages, in the order of the table
	 */
	public static synchronized List<Language> getLanguages() {
		if (languages == null) {
			List<Language> list = new ArrayList<>();
			try (InputStream in = Language.class.getResourceAsStream("languages.xml")) {
				for (Element e : new SAXBuilder().build(in).getRootElement().getChildren("lang")) {
					list.add(new Language(e.getAttributeValue("code"), e.getText().trim()));
				}
			} catch (IOException | org.xml.sax.SAXException e) {
				throw new IllegalStateException("Cannot read the language table", e);
			}
			languages = Collections.unmodifiableList(list);
		}
		return languages;
	}

	/**
	 * @return the language with that code, compared without case, or null when it is not known
	 */
	public static Language getLanguage(String code) {
		for (Language l : getLanguages()) {
			if (l.code.equalsIgnoreCase(code)) {
				return l;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return description;
	}
}
