// Part of the small working replacement of the Fluenta translation engine (stubs/fluenta); see the class comment.
package com.velnelin.fluenta.controllers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

/**
 * Part of the small working replacement of the Fluenta translation engine (stubs/): one break or
 * no-break rule of an SRX 2.0 file, which places sentence boundaries.
 */
class SrxRule {

	final boolean isBreak;
	/** Matches the text that ends at the boundary. */
	final Pattern before;
	/** Matches the text that starts at the boundary. */
	final Pattern after;

	private SrxRule(boolean isBreak, String before, String after) {
		this.isBreak = isBreak;
		this.before = Pattern.compile("(?:" + before + ")\\z");
		this.after = Pattern.compile(after);
	}

	/**
	 * @return the rules of every language rule that the SRX maps to the language, in cascade order
	 */
	static List<SrxRule> load(File srx, String language) throws IOException {
		Element root;
		try {
			root = new SAXBuilder().build(srx).getRootElement();
		} catch (SAXException e) {
			throw new IOException("Invalid segmentation rules " + srx.getAbsolutePath(), e);
		}
		boolean cascade = !root.getChild("header").getAttributeValue("cascade").equals("no");
		Element body = root.getChild("body");
		List<SrxRule> rules = new ArrayList<>();
		for (Element map : body.getChild("maprules").getChildren("languagemap")) {
			if (!Pattern.compile(map.getAttributeValue("languagepattern")).matcher(language).matches()) {
				continue;
			}
			for (Element lr : body.getChild("languagerules").getChildren("languagerule")) {
				if (lr.getAttributeValue("languagerulename").equals(map.getAttributeValue("languagerulename"))) {
					for (Element rule : lr.getChildren("rule")) {
						Element before = rule.getChild("beforebreak");
						Element after = rule.getChild("afterbreak");
						rules.add(new SrxRule(!rule.getAttributeValue("break", "yes").equals("no"),
								before == null ? "" : before.getText(), after == null ? "" : after.getText()));
					}
				}
			}
			if (!cascade) {
				break;
			}
		}
		return rules;
	}
}
