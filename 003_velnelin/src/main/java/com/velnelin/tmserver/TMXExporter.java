package com.velnelin.tmserver;

import com.velnelin.swordfish.Constants;
import com.velnelin.util.CommonFunctions;
import com.velnelin.util.TextUtil;
import com.velnelin.xml.Attribute;
import com.velnelin.xml.Catalogue;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.TextNode;
import com.velnelin.xml.XMLNode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the translated units of an XLIFF file as a TMX 1.4 memory.
 */
public class TMXExporter {

	private TMXExporter() {
	}

	/**
	 * Exports each translatable unit with a target as a tu holding its source and target.
	 * 
	 * @param level1 true for plain text segments (TMX level 1); else the inline tags become TMX
	 *               bpt, ept, ph and it elements holding their XLIFF markup (level 2)
	 */
	public static void export(String xliff, String tmx, Catalogue catalogue, boolean level1) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(catalogue);
		Element root = builder.build(xliff).getRootElement();
		if (!root.getName().equals("xliff")) { //$NON-NLS-1$
			throw new IOException(Messages.getString("TMXExporter.0")); //$NON-NLS-1$
		}
		// One date serves the header and every tu.
		String date = CommonFunctions.retTMXDate();
		String srcLang = ""; //$NON-NLS-1$
		// The body is built in memory, so a failure while reading the XLIFF leaves no output file.
		StringBuilder body = new StringBuilder();
		for (Element file : root.getChildren("file")) { //$NON-NLS-1$
			// The header takes the source language of the first file. Each tuv still carries its
			// own file's languages.
			if (srcLang.equals("")) { //$NON-NLS-1$
				srcLang = file.getAttributeValue("source-language"); //$NON-NLS-1$
			}
			exportUnits(file, file.getAttributeValue("source-language"), file.getAttributeValue("target-language"), //$NON-NLS-1$ //$NON-NLS-2$
					date, level1, body);
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(tmx), StandardCharsets.UTF_8)) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tmx version=\"1.4\">\n<header creationtool=\"" //$NON-NLS-1$
					+ Constants.CREATIONTOOL + "\" creationtoolversion=\"" + Constants.version + "\" srclang=\"" //$NON-NLS-1$ //$NON-NLS-2$
					+ TextUtil.cleanString(srcLang) + "\" adminlang=\"en\" datatype=\"xml\" o-tmf=\"XLIFF\"" //$NON-NLS-1$
					+ " segtype=\"block\" creationdate=\"" + date + "\"/>\n<body>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			out.write(body.toString());
			out.write("</body>\n</tmx>\n"); //$NON-NLS-1$
		}
	}

	private static void exportUnits(Element e, String srcLang, String tgtLang, String date, boolean level1,
			StringBuilder body) {
		for (Element unit : e.getChildren()) {
			if (!unit.getName().equals("trans-unit")) { //$NON-NLS-1$
				// Any element other than trans-unit is searched recursively, so units at any depth
				// are exported.
				exportUnits(unit, srcLang, tgtLang, date, level1, body);
				continue;
			}
			Element target = unit.getChild("target"); //$NON-NLS-1$
			// Units are skipped when marked translate="no", when they have no target, or when the
			// target's text is blank.
			if (unit.getAttributeValue("translate").equals("no") || target == null //$NON-NLS-1$ //$NON-NLS-2$
					|| TextUtil.extractText(target).trim().equals("")) { //$NON-NLS-1$
				continue;
			}
			body.append("<tu creationtool=\"").append(Constants.CREATIONTOOL).append("\" creationdate=\"").append(date) //$NON-NLS-1$ //$NON-NLS-2$
					.append("\">\n"); //$NON-NLS-1$
			body.append(tuv(unit.getChild("source"), srcLang, level1)); //$NON-NLS-1$
			// The target's own xml:lang takes precedence over the file's target-language.
			body.append(tuv(target, target.getAttributeValue("xml:lang", tgtLang), level1)); //$NON-NLS-1$
			body.append("</tu>\n"); //$NON-NLS-1$
		}
	}

	private static String tuv(Element e, String lang, boolean level1) {
		// A new counter for each tuv, so i numbering starts at 1 again in each segment.
		return "<tuv xml:lang=\"" + TextUtil.cleanString(lang) + "\"><seg>" //$NON-NLS-1$ //$NON-NLS-2$
				+ (level1 ? TMUtils.pureText(e) : inline(e, new int[1])) + "</seg></tuv>\n"; //$NON-NLS-1$
	}

	/**
	 * @param pairs the count of g elements written as bpt and ept pairs so far
	 */
	private static String inline(Element e, int[] pairs) {
		StringBuilder result = new StringBuilder();
		for (XMLNode n : e.getContent()) {
			if (n.getNodeType() == XMLNode.TEXT_NODE) {
				result.append(TextUtil.cleanString(((TextNode) n).getText()));
			} else if (n.getNodeType() == XMLNode.ELEMENT_NODE) {
				result.append(tag((Element) n, pairs));
			}
		}
		return result.toString();
	}

	private static String tag(Element e, int[] pairs) {
		String name = e.getName();
		if (name.equals("g") && !e.getContent().isEmpty()) { //$NON-NLS-1$
			// Pre-increment numbers the pairs 1, 2, and so on. An outer g takes its number before
			// its content is walked, so in <g>a<g>b</g></g> the outer is 1 and the inner is 2.
			int i = ++pairs[0];
			StringBuilder start = new StringBuilder("<g"); //$NON-NLS-1$
			for (Attribute a : e.getAttributes()) {
				start.append(' ').append(a.toString());
			}
			start.append('>');
			// The g markup is escaped, so bpt and ept hold it as text.
			return "<bpt i=\"" + i + "\">" + TextUtil.cleanString(start.toString()) + "</bpt>" + inline(e, pairs) + "<ept i=\"" + i //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ "\">" + TextUtil.cleanString("</g>") + "</ept>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// The mrk tag itself is dropped; only its content is kept.
		if (name.equals("mrk")) { //$NON-NLS-1$
			return inline(e, pairs);
		}
		if (name.equals("bpt") || name.equals("ept")) { //$NON-NLS-1$ //$NON-NLS-2$
			// Uses rid as i when present, else id.
			return "<" + name + " i=\"" + TextUtil.cleanString(e.getAttributeValue("rid", e.getAttributeValue("id"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ "\">" + inline(e, pairs) + "</" + name + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (name.equals("it")) { //$NON-NLS-1$
			// pos "close" becomes "end"; any other value becomes "begin".
			return "<it pos=\"" + (e.getAttributeValue("pos").equals("close") ? "end" : "begin") + "\">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
					+ inline(e, pairs) + "</it>"; //$NON-NLS-1$
		}
		if (name.equals("ph") || name.equals("sub")) { //$NON-NLS-1$ //$NON-NLS-2$
			return "<" + name + ">" + inline(e, pairs) + "</" + name + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		// x, bx, ex and empty g: the whole tag as a placeholder
		return "<ph>" + TextUtil.cleanString(e.toString()) + "</ph>"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
