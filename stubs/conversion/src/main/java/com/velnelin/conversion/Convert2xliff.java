// Plain stand-in for the document-to-XLIFF filter engine (stubs/conversion); see the class comment.
package com.velnelin.conversion;

import com.velnelin.util.TextUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain stand-in for the document-to-XLIFF filter engine, which cannot be had here. It converts
 * the formats of FileFormats in their plainest form to XLIFF 1.2: plain text gives one unit per
 * paragraph (lines up to a blank line); HTML and XML give one unit per run of text between tags,
 * HTML's inline tags staying inside the unit as ph elements. The skeleton is the document with
 * each unit replaced by %%%id%%%. Filter settings (iniDir), segmentation rules (initSegmenter), the
 * catalogue, the project, customer and subject parameters and the second argument are not used.
 */
public class Convert2xliff {

	private static final Pattern PARAGRAPH = Pattern.compile("(?m)^[ \\t]*\\S.*(?:\\r?\\n[ \\t]*\\S.*)*"); //$NON-NLS-1$
	private static final Pattern MARKUP = Pattern.compile("<!--.*?-->|<\\?.*?\\?>|<!\\[CDATA\\[.*?]]>" //$NON-NLS-1$
			+ "|<!DOCTYPE[^\\[>]*(?:\\[.*?])?\\s*>|<(script|style)\\b.*?</\\1\\s*>|<[^>]*>", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern INLINE = Pattern.compile(
			"</?(a|abbr|b|big|br|cite|code|em|font|i|img|kbd|q|s|small|span|strong|sub|sup|tt|u|var)\\b.*", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|amp|quot|apos|nbsp);"); //$NON-NLS-1$
	private static final Map<String, String> NAMED = Map.of("lt", "<", "gt", ">", "amp", "&", "quot", "\"", //$NON-NLS-1$
			"apos", "'", "nbsp", "\u00A0"); //$NON-NLS-1$

	private Convert2xliff() {
	}

	/**
	 * @return "0" on success; otherwise "1" and the message
	 */
	public static Vector<String> run(Hashtable<String, String> params, Object logger) {
		Vector<String> result = new Vector<>();
		try {
			String format = params.get("format"); //$NON-NLS-1$
			String encoding = params.get("srcEncoding"); //$NON-NLS-1$
			String text = new String(Files.readAllBytes(Paths.get(params.get("source"))), encoding); //$NON-NLS-1$
			if (text.startsWith("\uFEFF")) { //$NON-NLS-1$
				text = text.substring(1);
			}
			String datatype;
			List<int[]> units;
			if (format.equals("Plain Text")) { //$NON-NLS-1$
				datatype = "plaintext"; //$NON-NLS-1$
				units = paragraphs(text);
			} else if (format.equals("HTML Page") || format.equals("XML Document")) { //$NON-NLS-1$ //$NON-NLS-2$
				datatype = format.equals("HTML Page") ? "html" : "xml"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				units = textRuns(text, datatype.equals("html")); //$NON-NLS-1$
			} else {
				result.add("1"); //$NON-NLS-1$
				result.add("Unsupported format: " + format); //$NON-NLS-1$
				return result;
			}
			StringBuilder xliff = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //$NON-NLS-1$
					+ "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">\n<file original=\"" //$NON-NLS-1$
					+ TextUtil.cleanString(params.get("source")) + "\" source-language=\"" + params.get("srcLang") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "\" target-language=\"" + params.get("tgtLang") + "\" datatype=\"" + datatype + "\">\n<header>\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ "<skl><external-file href=\"" + TextUtil.cleanString(params.get("skeleton")) //$NON-NLS-1$ //$NON-NLS-2$
					+ "\"/></skl>\n</header>\n<body>\n"); //$NON-NLS-1$
			StringBuilder skeleton = new StringBuilder();
			int last = 0;
			for (int i = 0; i < units.size(); i++) {
				int[] unit = units.get(i);
				String source = text.substring(unit[0], unit[1]);
				skeleton.append(text, last, unit[0]).append("%%%" + (i + 1) + "%%%"); //$NON-NLS-1$ //$NON-NLS-2$
				last = unit[1];
				xliff.append("<trans-unit id=\"" + (i + 1) + "\" xml:space=\"preserve\">\n<source xml:lang=\"" //$NON-NLS-1$ //$NON-NLS-2$
						+ params.get("srcLang") + "\">" //$NON-NLS-1$ //$NON-NLS-2$
						+ (datatype.equals("plaintext") ? TextUtil.cleanString(source) : content(source)) //$NON-NLS-1$
						+ "</source>\n</trans-unit>\n"); //$NON-NLS-1$
			}
			skeleton.append(text.substring(last));
			xliff.append("</body>\n</file>\n</xliff>\n"); //$NON-NLS-1$
			Files.write(Paths.get(params.get("skeleton")), skeleton.toString().getBytes(encoding)); //$NON-NLS-1$
			Files.write(Paths.get(params.get("xliff")), xliff.toString().getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
			result.add("0"); //$NON-NLS-1$
		} catch (Exception e) {
			result.clear();
			result.add("1"); //$NON-NLS-1$
			result.add(e.getMessage());
		}
		return result;
	}

	/**
	 * @return the start and end of each run of non-blank lines, without its outer whitespace
	 */
	private static List<int[]> paragraphs(String text) {
		List<int[]> units = new ArrayList<>();
		Matcher m = PARAGRAPH.matcher(text);
		while (m.find()) {
			String paragraph = m.group();
			units.add(new int[] { m.end() - paragraph.stripLeading().length(), m.start() + paragraph.stripTrailing().length() });
		}
		return units;
	}

	/**
	 * @return the start and end of each run of text between markup; in HTML inline tags do not end
	 *         a run
	 */
	private static List<int[]> textRuns(String text, boolean html) {
		List<int[]> units = new ArrayList<>();
		Matcher m = MARKUP.matcher(text);
		int start = -1;
		int end = -1;
		int pos = 0;
		while (true) {
			boolean found = m.find();
			String chunk = text.substring(pos, found ? m.start() : text.length());
			if (!chunk.isBlank()) {
				if (start == -1) {
					start = pos + chunk.length() - chunk.stripLeading().length();
				}
				end = pos + chunk.stripTrailing().length();
			}
			if (!found) {
				break;
			}
			if (start != -1 && !(html && INLINE.matcher(m.group()).matches())) {
				units.add(new int[] { start, end });
				start = -1;
			}
			pos = m.end();
		}
		if (start != -1) {
			units.add(new int[] { start, end });
		}
		return units;
	}

	/**
	 * @return the run as XLIFF content: text with its entities resolved, tags as ph elements
	 */
	private static String content(String run) {
		StringBuilder b = new StringBuilder();
		Matcher m = MARKUP.matcher(run);
		int pos = 0;
		int id = 0;
		while (m.find()) {
			b.append(TextUtil.cleanString(decode(run.substring(pos, m.start()))));
			b.append("<ph id=\"" + ++id + "\">" + TextUtil.cleanString(m.group()) + "</ph>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			pos = m.end();
		}
		return b.append(TextUtil.cleanString(decode(run.substring(pos)))).toString();
	}

	private static String decode(String text) {
		Matcher m = ENTITY.matcher(text);
		StringBuilder b = new StringBuilder();
		while (m.find()) {
			String name = m.group(1);
			String c = name.startsWith("#x") ? new String(Character.toChars(Integer.parseInt(name.substring(2), 16))) //$NON-NLS-1$
					: name.startsWith("#") ? new String(Character.toChars(Integer.parseInt(name.substring(1)))) //$NON-NLS-1$
							: NAMED.get(name);
			m.appendReplacement(b, Matcher.quoteReplacement(c));
		}
		return m.appendTail(b).toString();
	}
}
