// Part of the small working replacement of the Fluenta translation engine (stubs/fluenta); see the class comment.
package com.velnelin.fluenta.controllers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.velnelin.fluenta.controllers.DitaFilter.SourceFile;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;

/**
 * Part of the small working replacement of the Fluenta translation engine (stubs/): writes the
 * files of a DITA map as an XLIFF 1.2 or 2.x document, one {@code <file>} per DITA file with its
 * skeleton embedded, and reads the units of such a document back. The project id and the build
 * number go into the header (1.2) or the file metadata (2.x).
 */
class Xliff {

	static final String NS_12 = "urn:oasis:names:tc:xliff:document:1.2";
	static final String NS_2 = "urn:oasis:names:tc:xliff:document:2.0";
	static final String NS_MDA = "urn:oasis:names:tc:xliff:metadata:2.0";

	/** A translation found for a segment before the translator sees it. */
	static class Match {
		final Segment target;
		/** True for a translation of the same text in the same file of an earlier build. */
		final boolean inContext;

		Match(Segment target, boolean inContext) {
			this.target = target;
			this.inContext = inContext;
		}
	}

	/** A unit read back from an XLIFF document. */
	static class Unit {
		String id;
		Segment source;
		Segment target;
		boolean approved;
	}

	/** A file read back from an XLIFF document. */
	static class XliffFile {
		String original;
		String skeleton;
		final List<Unit> units = new ArrayList<>();
	}

	private Xliff() {
	}

	/**
	 * @param matches the translations found for the segments, by file and segment id
	 */
	static Document write(List<SourceFile> files, long projectId, int build, String srcLang, String tgtLang,
			String version, Map<String, Match> matches) {
		boolean v12 = version.startsWith("1");
		Document doc = new Document(v12 ? NS_12 : NS_2, "xliff", null, null);
		Element root = doc.getRootElement();
		root.setAttribute("version", version);
		if (!v12) {
			root.setAttribute("xmlns:mda", NS_MDA);
			root.setAttribute("srcLang", srcLang);
			root.setAttribute("trgLang", tgtLang);
		}
		int fileCount = 0;
		for (SourceFile source : files) {
			Element file = new Element("file");
			file.setAttribute("original", source.original);
			root.addContent("\n");
			root.addContent(file);
			Element body = file;
			if (v12) {
				file.setAttribute("source-language", srcLang);
				file.setAttribute("target-language", tgtLang);
				file.setAttribute("datatype", "xml");
				file.setAttribute("build-num", String.valueOf(build));
				Element header = new Element("header");
				file.addContent(header);
				Element skl = new Element("skl");
				header.addContent(skl);
				Element internal = new Element("internal-file");
				internal.setAttribute("form", "text/xml");
				internal.addContent(source.skeleton);
				skl.addContent(internal);
				Element group = new Element("prop-group");
				group.setAttribute("name", "project");
				header.addContent(group);
				group.addContent(property("prop", "prop-type", "project", projectId));
				group.addContent(property("prop", "prop-type", "build", build));
				body = new Element("body");
				file.addContent(body);
			} else {
				file.setAttribute("id", "f" + ++fileCount);
				Element skeleton = new Element("skeleton");
				skeleton.addContent(source.skeleton);
				file.addContent(skeleton);
				Element metadata = new Element("mda:metadata");
				Element group = new Element("mda:metaGroup");
				group.setAttribute("category", "project");
				group.addContent(property("mda:meta", "type", "project", projectId));
				group.addContent(property("mda:meta", "type", "build", build));
				metadata.addContent(group);
				file.addContent(metadata);
				if (source.segments.isEmpty()) {
					Element empty = new Element("group");
					empty.setAttribute("id", "empty");
					file.addContent(empty);
				}
			}
			for (Map.Entry<String, Segment> entry : source.segments.entrySet()) {
				Match match = matches.get(source.original + '\n' + entry.getKey());
				body.addContent("\n");
				body.addContent(v12 ? unit12(entry.getKey(), entry.getValue(), match, srcLang, tgtLang)
						: unit2(entry.getKey(), entry.getValue(), match));
			}
		}
		root.addContent("\n");
		return doc;
	}

	private static Element property(String name, String attribute, String type, long value) {
		Element e = new Element(name);
		e.setAttribute(attribute, type);
		e.addContent(String.valueOf(value));
		return e;
	}

	private static Element unit12(String id, Segment segment, Match match, String srcLang, String tgtLang) {
		Element unit = new Element("trans-unit");
		unit.setAttribute("id", id);
		unit.setAttribute("xml:space", "preserve");
		Element source = new Element("source");
		source.setAttribute("xml:lang", srcLang);
		segment.toXliff12(source, false);
		unit.addContent(source);
		if (match != null) {
			Element target = new Element("target");
			target.setAttribute("xml:lang", tgtLang);
			target.setAttribute("state", match.inContext ? "final" : "needs-review-translation");
			target.setAttribute("state-qualifier", match.inContext ? "id-match" : "exact-match");
			match.target.toXliff12(target, false);
			unit.addContent(target);
			if (match.inContext) {
				unit.setAttribute("approved", "yes");
			}
		}
		return unit;
	}

	private static Element unit2(String id, Segment segment, Match match) {
		Element unit = new Element("unit");
		unit.setAttribute("id", id);
		unit.setAttribute("xml:space", "preserve");
		Element originalData = new Element("originalData");
		Element seg = new Element("segment");
		seg.setAttribute("state", match == null ? "initial" : match.inContext ? "final" : "translated");
		Element source = new Element("source");
		segment.toXliff2(source, originalData);
		seg.addContent(source);
		if (match != null) {
			Element target = new Element("target");
			match.target.toXliff2(target, null);
			seg.addContent(target);
		}
		if (!originalData.getChildren().isEmpty()) {
			unit.addContent(originalData);
		}
		unit.addContent(seg);
		return unit;
	}

	/**
	 * Reads an XLIFF document written by {@link #write}, in any version.
	 *
	 * @param info receives the project id, the build number and the target language
	 */
	static List<XliffFile> read(File xliff, Map<String, String> info) throws IOException {
		Element root = LocalController.parseXml(xliff, null).getRootElement();
		if (!root.getName().equals("xliff")) {
			throw new IOException(xliff.getName() + " is not an XLIFF file");
		}
		boolean v12 = root.getAttributeValue("version").startsWith("1");
		info.put("language", root.getAttributeValue("trgLang"));
		List<XliffFile> result = new ArrayList<>();
		for (Element file : root.getChildren("file")) {
			XliffFile xf = new XliffFile();
			xf.original = file.getAttributeValue("original");
			Element header = v12 ? file.getChild("header") : file;
			Element skl = header == null ? null : header.getChild(v12 ? "skl" : "skeleton");
			if (skl == null || v12 && skl.getChild("internal-file") == null) {
				throw new IOException(xliff.getName() + " has no skeleton for " + xf.original);
			}
			xf.skeleton = v12 ? skl.getChild("internal-file").getText() : skl.getText();
			if (v12) {
				info.put("language", file.getAttributeValue("target-language"));
				for (Element group : header.getChildren("prop-group")) {
					for (Element prop : group.getChildren("prop")) {
						info.put(prop.getAttributeValue("prop-type"), prop.getText().trim());
					}
				}
			} else {
				for (Element metadata : file.getChildren("mda:metadata")) {
					for (Element group : metadata.getChildren("mda:metaGroup")) {
						for (Element meta : group.getChildren("mda:meta")) {
							info.put(meta.getAttributeValue("type"), meta.getText().trim());
						}
					}
				}
			}
			readUnits(v12 ? file.getChild("body") : file, v12, xf);
			result.add(xf);
		}
		return result;
	}

	private static void readUnits(Element parent, boolean v12, XliffFile xf) {
		if (parent == null) {
			return;
		}
		for (Element e : parent.getChildren()) {
			if (e.getName().equals("group")) {
				readUnits(e, v12, xf);
			} else if (v12 && e.getName().equals("trans-unit")) {
				Unit unit = new Unit();
				unit.id = e.getAttributeValue("id");
				unit.source = Segment.fromXml(e.getChild("source"), Map.of());
				Element target = e.getChild("target");
				if (target != null) {
					unit.target = Segment.fromXml(target, Map.of());
					String state = target.getAttributeValue("state");
					unit.approved = e.getAttributeValue("approved").equals("yes") || state.equals("final")
							|| state.equals("signed-off");
				}
				xf.units.add(unit);
			} else if (!v12 && e.getName().equals("unit")) {
				xf.units.add(unit2(e));
			}
		}
	}

	/**
	 * Reads a 2.x unit; the source and target of its segments and ignorables are joined.
	 */
	private static Unit unit2(Element e) {
		Map<String, String> data = new HashMap<>();
		Element originalData = e.getChild("originalData");
		if (originalData != null) {
			for (Element d : originalData.getChildren("data")) {
				data.put(d.getAttributeValue("id"), d.getText());
			}
		}
		Unit unit = new Unit();
		unit.id = e.getAttributeValue("id");
		Element source = new Element("source");
		Element target = new Element("target");
		boolean translated = false;
		unit.approved = true;
		for (Element seg : e.getChildren()) {
			if (!seg.getName().equals("segment") && !seg.getName().equals("ignorable")) {
				continue;
			}
			source.addContent(copy(seg.getChild("source")));
			Element t = seg.getChild("target");
			target.addContent(copy(t != null ? t : seg.getChild("source")));
			translated |= t != null && seg.getName().equals("segment");
			String state = seg.getAttributeValue("state", "initial");
			unit.approved &= !seg.getName().equals("segment") || state.equals("final") || state.equals("reviewed");
		}
		unit.source = Segment.fromXml(source, data);
		unit.target = translated ? Segment.fromXml(target, data) : null;
		return unit;
	}

	private static Element copy(Element e) {
		Element c = new Element(null);
		c.clone(e);
		return c;
	}
}
