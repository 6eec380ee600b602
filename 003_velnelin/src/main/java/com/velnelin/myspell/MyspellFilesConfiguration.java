/*
 * Loads a Hunspell dictionary from a zip archive or from an .aff/.dic pair on disk. Both paths
 * feed their two streams to one Lucene Dictionary. One Hunspell instance built on that dictionary
 * is shared by the word composer and the spelling corrector, which the getters return.
 */
package com.velnelin.myspell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.lucene.analysis.hunspell.Dictionary;
import org.apache.lucene.analysis.hunspell.Hunspell;
import org.apache.lucene.analysis.hunspell.SortingStrategy;

/**
 * A MySpell/Hunspell dictionary read from its .aff and .dic files, which the .aff's SET names the
 * encoding of. The path is either a zip archive holding the pair, as OpenOffice packs them, or
 * one file of a pair lying side by side (xx_YY.aff and xx_YY.dic).
 */
public class MyspellFilesConfiguration implements SpellCheckerConfiguration {

	private WordComposer composer;
	private SpellingCorrector corrector;

	public MyspellFilesConfiguration(String path) throws IOException, ParseException {
		Dictionary dictionary;
		// The extension test ignores case, so ".ZIP" also opens as an archive.
		if (path.toLowerCase().endsWith(".zip")) {
			try (ZipFile zip = new ZipFile(path)) {
				ZipEntry aff = null;
				ZipEntry dic = null;
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					// When the archive holds several affix or word files, the last one listed of
					// each kind is used.
					if (entry.getName().toLowerCase().endsWith(".aff")) {
						aff = entry;
					} else if (entry.getName().toLowerCase().endsWith(".dic")) {
						dic = entry;
					}
				}
				if (aff == null || dic == null) {
					throw new FileNotFoundException(path + ": no .aff and .dic files");
				}
				try (InputStream affix = zip.getInputStream(aff); InputStream words = zip.getInputStream(dic)) {
					dictionary = load(affix, words);
				}
			}
		} else {
			// Strips one trailing ".aff" or ".dic" (lower case only), so "en_US.dic" and
			// "en_US.aff" both give the base "en_US". A path with neither ending is used whole as
			// the base.
			String base = path.replaceFirst("\\.(aff|dic)$", "");
			try (InputStream affix = new FileInputStream(new File(base + ".aff"));
					InputStream words = new FileInputStream(new File(base + ".dic"))) {
				dictionary = load(affix, words);
			}
		}
		Hunspell hunspell = new Hunspell(dictionary);
		composer = new WordComposer(hunspell);
		corrector = new SpellingCorrector(hunspell);
	}

	private static Dictionary load(InputStream affix, InputStream words) throws IOException, ParseException {
		// The false keeps the dictionary case-sensitive. The streams are read here, before the
		// callers' try blocks close them.
		return new Dictionary(affix, List.of(words), false, SortingStrategy.inMemory());
	}

	@Override
	public SpellingCorrector getSpellingCorrector() {
		return corrector;
	}

	@Override
	public WordComposer getWordComposer() {
		return composer;
	}
}
