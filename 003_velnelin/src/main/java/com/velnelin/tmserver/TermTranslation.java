package com.velnelin.tmserver;

import com.velnelin.db.TU;
import com.velnelin.util.DifferenceTagger;
import com.velnelin.xml.Element;
import com.velnelin.xml.TextNode;
import com.velnelin.xml.XMLNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.xml.sax.SAXException;

public class TermTranslation {

	/**
	 * Expects e to have a source child. databases is read only when checkTM is true. Any result
	 * scoring 100 ends the search at once, returning it sorted together with everything collected
	 * so far.
	 */
	public static Vector<Element> translate(Element e, String srcLang,
			String tgtLang, int fuzzyLevel, boolean caseSensitive, Vector<SwordfishTM> databases, Vector<SwordfishTM> termDatabases, boolean checkTM)
			throws SAXException, IOException {

		Vector<Element> result = new Vector<Element>();

		List<Element> matches = null;
		String s = extractText(e.getChild("source"));
		// A purely numeric segment gets one TT match whose target equals its source, with no TM or
		// term lookups.
		if (SwordfishTM.isNumeric(s)) {
			// whole segment is numeric, return it as is
			Element qt = new Element("alt-trans");
			qt.setAttribute("tool", "TT");
			qt.setAttribute("match-quality", "100");
			Element source = new Element("source");
			source.addContent(s);
			Element target = new Element("target");
			target.addContent(s);
			qt.addContent("\n");
			qt.addContent(source);
			qt.addContent("\n");
			qt.addContent(target);
			qt.addContent("\n");
			result.add(qt);
			return result;
		}
		// With checkTM, results from every database are merged and null results are skipped;
		// otherwise the alt-trans children already attached to e are reused.
		if (checkTM) {

			matches = new Vector<Element>();
			for (int i = 0; i < databases.size(); i++) {

				List<Element> found = databases.get(i).searchText(e, srcLang, tgtLang, fuzzyLevel, caseSensitive);
				if (found != null) {
					matches.addAll(found);
				}
				
			}
			
		} else {
			matches = e.getChildren("alt-trans");
		}
		// Counts the child elements (inline tags) of the segment's source; this count decides
		// whether matches are flattened or have their tags aligned.
		int numOfTags = e.getChild("source").getChildren().size();
		if (matches != null) {
			for (int i = 0; i < matches.size(); i++) {
				Element match = matches.get(i);
				// TT is the tool value this method puts on its own results, so such matches are
				// not adapted again; a match with no tool attribute defaults to "TM Search" and is
				// kept.
				if (match.getAttributeValue("tool", "TM Search").equals("TT")) {
					// ignore TermTranslation matches
					continue;
				}
				Element src = match.getChild("source");
				Element tgt = match.getChild("target");
				String srcText = extractText(src);
				String tgtText = extractText(tgt);

				if (!srcText.equals("") && !tgtText.equals("")) {
					String source = extractText(e.getChild("source"));
					// A tagged match for an untagged segment is flattened to plain text in place,
					// which changes the match element itself; it is returned only if the flattened
					// source equals the segment exactly.
					if (numOfTags == 0
							&& match.getChild("source").getChildren().size() > 0) {
						
						//copy source and target as plain text
						String srcPure = pureText(src);
						String tgtPure = pureText(tgt);
						src.setContent(new Vector<XMLNode>());
						src.addContent(srcPure);
						tgt.setContent(new Vector<XMLNode>());
						tgt.addContent(tgtPure);
						int quality = MatchQuality.similarity(source, srcPure);
						if (quality == 100) {

							match.setAttribute("match-quality", quality + "");
							result.add(match);
							return SwordfishTM.sortMatches(result);
						}
					}
					// compare placeholders
					if (numOfTags > 0
							&& match.getChild("source").getChildren().size() == numOfTags
							&& match.getChild("target").getChildren().size() == numOfTags) {
						// same number of tags in e and match
						List<Element> sourceTags = e.getChild("source").getChildren();
						List<Element> sourceMatchTags = match.getChild("source").getChildren();
						List<Element> targetMatchTags = match.getChild("target").getChildren();
						for (int m = 0; m < numOfTags; m++) {
							// set content of placeholders
							// in match to content of placeholders in e
							sourceMatchTags.get(m).clone(sourceTags.get(m));
							targetMatchTags.get(m).clone(sourceTags.get(m));
						}
					}
					// Compares the segment text with the match source text. Later, fixMatch
					// replaces tgtDiff with srcDiff in the match source, so tgtDiff must be text
					// found in that source.
					DifferenceTagger tagger = new DifferenceTagger(source,
							srcText);
					String taggedSrc = tagger.getXDifferences();
					String taggedTgt = tagger.getYDifferences();
					int srcDiffs = countDiffs(taggedSrc);
					int tgtDiffs = countDiffs(taggedTgt);
					// Spans can only be paired one to one, so a match with unequal span counts is
					// dropped.
					if (srcDiffs != tgtDiffs) {
						continue;
					}
					int srcStart = taggedSrc.indexOf("\uf000");
					int srcEnd = taggedSrc.indexOf("\uf001");
					int tgtStart = taggedTgt.indexOf("\uf000");
					int tgtEnd = taggedTgt.indexOf("\uf001");
					for (int j = 0; j < srcDiffs; j++) {
						// The start skips the one-character open marker and the end stops before
						// the close marker.
						String srcDiff = taggedSrc.substring(srcStart
								+ "\uf000".length(), srcEnd);
						String tgtDiff = taggedTgt.substring(tgtStart
								+ "\uf000".length(), tgtEnd);
						// Example: segment "Page 5", match "Page 4" / "Seite 4" gives srcDiff "5"
						// and tgtDiff "4", so the clone becomes "Page 5" / "Seite 5". The term
						// lookup below still runs for this span.
						if (SwordfishTM.isNumeric(srcDiff)
								&& SwordfishTM.isNumeric(tgtDiff)) {
							// quick translation quick quality translation of
							// numbers: no need to look at term databases
							Element qt = new Element("alt-trans");
							qt.clone(match);
							fixMatch(qt, tgtDiff, tgtDiff, srcDiff, srcDiff);
							qt.setAttribute("tool", "TT");
							srcText = extractText(qt.getChild("source"));
							int quality = MatchQuality.similarity(TMUtils.pureText(e.getChild("source")), TMUtils.pureText(qt.getChild("source")));
							qt.setAttribute("match-quality", quality + "");
							result.add(qt);
							if (quality == 100) {
								return SwordfishTM.sortMatches(result);
							}
						}
						if (SwordfishTM.isEmail(srcDiff) && SwordfishTM.isEmail(tgtDiff)) {
							// quick translation quick quality translation of emails: no need to look at term databases
							Element qt = new Element("alt-trans");
							qt.clone(match);
							fixMatch(qt, tgtDiff, tgtDiff, srcDiff, srcDiff);
							qt.setAttribute("tool", "TT");
							srcText = extractText(qt.getChild("source"));
							int quality = MatchQuality.similarity(TMUtils.pureText(e.getChild("source")), TMUtils.pureText(qt.getChild("source")));
							qt.setAttribute("match-quality", quality + "");
							result.add(qt);
							if (quality == 100) {
								return SwordfishTM.sortMatches(result);
							}
						}
						// Each term database is searched for both spans. The original translation
						// is the first tgtTables hit whose target term occurs in the match target.
						// The replacement is the target term of the first srcTables hit.
						for (int k = 0; k < termDatabases.size(); k++) {
							// search in term databases for each difference
							// pattern

							Vector<TU> srcTables = termDatabases.get(k)
									.searchText(srcDiff, srcLang, tgtLang,
											caseSensitive);
							Vector<TU> tgtTables = termDatabases.get(k)
									.searchText(tgtDiff, srcLang, tgtLang,
											caseSensitive);
							// Both spans need at least one hit in this database; otherwise it
							// contributes nothing for this span.
							if (srcTables.size() > 0 && tgtTables.size() > 0) {
								String originalTranslation = "";
								Iterator<TU> tg = tgtTables.iterator();
								while (tg.hasNext()) {
									TU matchTerm = tg.next();
									if (tgtText.indexOf(matchTerm.getTuv(
											tgtLang).getPureText()) >= 0) {
										originalTranslation = matchTerm.getTuv(
												tgtLang).getPureText();
										break;
									}
								}
								// If no candidate term occurs in the match target, there is
								// nothing to replace, so no clone is made.
								if (!originalTranslation.equals("")) {
									// original translation has been found
									String newTranslation = srcTables.get(0)
											.getTuv(tgtLang).getPureText();
									Element qt = new Element("alt-trans");
									qt.clone(match);
									fixMatch(qt, tgtDiff, originalTranslation,
											srcDiff, newTranslation);
									qt.setAttribute("tool", "TT");
									int quality = MatchQuality.similarity(TMUtils.pureText(e.getChild("source")), TMUtils.pureText(qt.getChild("source")));
									qt.setAttribute("match-quality",
											quality + "");
									result.add(qt);
									if (quality == 100) {
										return SwordfishTM
												.sortMatches(result);
									}
								}
							}
						}
						// Each search resumes from the previous close marker, so the spans are
						// visited left to right in matching order on both sides.
						srcStart = taggedSrc.indexOf("\uf000",
								srcEnd);
						srcEnd = taggedSrc.indexOf("\uf001",
								srcStart);
						tgtStart = taggedTgt.indexOf("\uf000",
								tgtEnd);
						tgtEnd = taggedTgt.indexOf("\uf001",
								tgtStart);
					}
				}
			}
		}
		// phrase translation
		for (int j = 0; j < termDatabases.size(); j++) {
			// Runs for every call that was not ended by a 100 match; databases returning null add
			// nothing.
			Element translation = termDatabases.get(j).translatePhrases(e,
					srcLang, tgtLang, caseSensitive);
			if (translation != null) {
				result.add(translation);
			}
		}
		return SwordfishTM.sortMatches(result);
	}

	/**
	 * Recursively concatenates text. A text node counts only if its direct parent is source,
	 * target, g, sub or mrk, but child elements of any name are still descended into.
	 */
	private static String pureText(Element root) {
		String result = "";
		List<XMLNode> content = root.getContent();
		for (int i = 0; i < content.size(); i++) {
			XMLNode o = content.get(i);
			// 6: text node, 1: element node
			if (o.getNodeType() == 6
					&& (root.getName().equals("source")
							|| root.getName().equals("target")
							|| root.getName().equals("g")
							|| root.getName().equals("sub")
							|| root.getName().equals("mrk"))) {
				result += ((TextNode) o).getText();
			}
			if (o.getNodeType() == 1) {
				result += pureText((Element) o);
			}
		}
		return result;
	}

	/**
	 * Edits the clone in place. The source swaps tgtDiff for srcDiff, and the target swaps
	 * originalTranslation for newTranslation. Each direct text node is checked separately, so
	 * every node containing the text gets one replacement.
	 */
	private static void fixMatch(Element match, String tgtDiff,
			String originalTranslation, String srcDiff, String newTranslation) {
		// fix source
		Element source = match.getChild("source");
		List<XMLNode> content = source.getContent();
		List<XMLNode> newContent = new Vector<XMLNode>();
		Iterator<XMLNode> it = content.iterator();
		while (it.hasNext()) {
			XMLNode n = it.next();
			if (n.getNodeType() == 6) {
				String text = ((TextNode) n).getText();
				// Only the first occurrence is replaced. Text inside child elements is left unchanged.
				if (text.indexOf(tgtDiff) >= 0) {
					text = text.substring(0, text.indexOf(tgtDiff)) + srcDiff
							+ text.substring(text.indexOf(tgtDiff)
									+ tgtDiff.length());
					((TextNode) n).setText(text);
				}
			}
			newContent.add(n);
		}
		source.setContent(newContent);
		// fix target
		Element target = match.getChild("target");
		content = target.getContent();
		newContent = new Vector<XMLNode>();
		it = content.iterator();
		while (it.hasNext()) {
			XMLNode n = it.next();
			if (n.getNodeType() == 6) {
				String text = ((TextNode) n).getText();
				if (text.indexOf(originalTranslation) >= 0) {
					text = text
							.substring(0, text.indexOf(originalTranslation))
							+ newTranslation
							+ text.substring(text
									.indexOf(originalTranslation)
									+ originalTranslation.length());
					((TextNode) n).setText(text);
				}
			}
			newContent.add(n);
		}
		target.setContent(newContent);
	}

	private static int countDiffs(String string) {
		int result = 0;
		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) == "\uf000".charAt(0)) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Joins the string forms of direct text nodes and child elements, so inline tags appear as
	 * markup in the result. Other node types are skipped.
	 */
	private static String extractText(Element e) {
		String result = "";
		List<XMLNode> content = e.getContent();
		Iterator<XMLNode> it = content.iterator();
		while (it.hasNext()) {
			XMLNode n = it.next();
			if (n.getNodeType() == 6) {
				result += n.toString();
			}
			if (n.getNodeType() == 1) {
				result += ((Element) n).toString();
			}
		}
		return result;
	}

}
