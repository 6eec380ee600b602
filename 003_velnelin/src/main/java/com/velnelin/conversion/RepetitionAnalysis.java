package com.velnelin.conversion;

import com.velnelin.statushistory.Messages;
import com.velnelin.statushistory.Status;
import com.velnelin.util.TextUtil;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Word counts of an XLIFF document by the best match each unit has, and the HTML report of a
 * file's status history.
 */
public class RepetitionAnalysis {

	/**
	 * A word is a run of letters or digits, so "don't" counts as two words.
	 */
	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+"); //$NON-NLS-1$
	/**
	 * The lowest match-quality of the 100%, 95-99%, 85-94%, 75-84% and 50-74% ranges.
	 */
	private static final int[] RANGES = { 100, 95, 85, 75, 50 };

	private RepetitionAnalysis() {
	}

	/**
	 * Counts the words of the sources of the translatable units. A unit whose source text came
	 * before is a repetition; any other unit counts in the range of its best alt-trans, or as new.
	 * 
	 * @return the words that are new, in 100% matches, repeated, in the 95-99%, 85-94%, 75-84% and
	 *         50-74% ranges, in all, in approved units and in units with a target
	 */
	public static int[] analyseWords(Document doc) {
		// Slots in javadoc order: 0 new, 1 100%, 2 repeated, 3 to 6 the fuzzy ranges, 7 total, 8
		// approved, 9 with target.
		int[] result = new int[10];
		// Trimmed source texts of the whole document. Only the first unit with a given text
		// escapes counting as a repetition.
		Set<String> seen = new HashSet<>();
		countUnits(doc.getRootElement(), seen, result);
		return result;
	}

	private static void countUnits(Element e, Set<String> seen, int[] result) {
		for (Element child : e.getChildren()) {
			// Any other element is searched for units. A trans-unit's own children are not
			// searched.
			if (!child.getName().equals("trans-unit")) { //$NON-NLS-1$
				countUnits(child, seen, result);
				continue;
			}
			if (child.getAttributeValue("translate").equals("no")) { //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			String text = TextUtil.extractText(child.getChild("source")); //$NON-NLS-1$
			int words = countWords(text);
			// Total, approved and with-target words are added before the repetition check, so
			// repetitions count in them too.
			result[7] += words;
			if (child.getAttributeValue("approved").equals("yes")) { //$NON-NLS-1$ //$NON-NLS-2$
				result[8] += words;
			}
			Element target = child.getChild("target"); //$NON-NLS-1$
			if (target != null && !TextUtil.extractText(target).trim().equals("")) { //$NON-NLS-1$
				result[9] += words;
			}
			if (!seen.add(text.trim())) {
				result[2] += words;
				continue;
			}
			int best = 0;
			for (Element match : child.getChildren("alt-trans")) { //$NON-NLS-1$
				try {
					// Rounded, so a quality of 94.6 counts as 95. A missing quality counts as 0.
					best = Math.max(best, Math.round(Float.parseFloat(match.getAttributeValue("match-quality", "0")))); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (NumberFormatException ex) {
					// a quality that is no number counts as none
				}
			}
			// Example: a best of 90 stops at range 2 (85) and goes to index 4. A best of 30 runs
			// past all five ranges and counts as new. A best of 100 or more stays at range 0,
			// index 1.
			int range = 0;
			while (range < RANGES.length && best < RANGES[range]) {
				range++;
			}
			// new, then 100% at index 1 and the fuzzy ranges from index 3
			result[range == RANGES.length ? 0 : range == 0 ? 1 : range + 2] += words;
		}
	}

	private static int countWords(String text) {
		int count = 0;
		Matcher m = WORD.matcher(text);
		while (m.find()) {
			count++;
		}
		return count;
	}

	/**
	 * Writes fileName + ".status.html": a table with a row of word counts for each status.
	 */
	public static void generateStatusHistoryView(Status[] status, String fileName) throws IOException {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>") //$NON-NLS-1$
				.append(TextUtil.cleanString(new File(fileName).getName())).append("</title></head><body>\n<h2>") //$NON-NLS-1$
				.append(Messages.getString("RepetitionAnalysis.0")).append(": ") //$NON-NLS-1$ //$NON-NLS-2$
				.append(TextUtil.cleanString(new File(fileName).getName())).append("</h2>\n<table border=\"1\">\n<tr>"); //$NON-NLS-1$
		// Twelve headings, from keys .1 to .12: description, date, then one per count cell.
		for (int i = 1; i <= 12; i++) {
			html.append("<th>").append(Messages.getString("RepetitionAnalysis." + i)).append("</th>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		html.append("</tr>\n"); //$NON-NLS-1$
		for (Status s : status) {
			html.append("<tr><td>").append(TextUtil.cleanString(s.getDescription())).append("</td><td>") //$NON-NLS-1$ //$NON-NLS-2$
					.append(TextUtil.cleanString(s.getDate())).append("</td>"); //$NON-NLS-1$
			for (int count : s.getCounts()) {
				html.append("<td align=\"right\">").append(count).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			html.append("</tr>\n"); //$NON-NLS-1$
		}
		html.append("</table>\n</body></html>\n"); //$NON-NLS-1$
		// Written in UTF-8 to match the meta charset. Files.write replaces any earlier report of
		// the same name.
		Files.write(new File(fileName + ".status.html").toPath(), html.toString().getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
	}
}
