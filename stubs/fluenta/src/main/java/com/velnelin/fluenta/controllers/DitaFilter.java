// Part of the small working replacement of the Fluenta translation engine (stubs/fluenta); see the class comment.
package com.velnelin.fluenta.controllers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.velnelin.converters.ILogger;
import com.velnelin.xml.Catalogue;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.TextNode;
import com.velnelin.xml.XMLNode;
import com.velnelin.xml.XMLOutputter;

/**
 * Part of the small working replacement of the Fluenta translation engine (stubs/): reads a DITA
 * map, the maps and topics it references and, unless told to skip them, the SVG images the topics
 * show, and turns each file into a skeleton and the segments to translate. Elements are known by
 * name or by the types in their class attribute; which are inline and which are left untranslated
 * is read from the filter configuration. Elements that a DITAVAL file excludes, or marked
 * translate="no", are left untranslated.
 */
class DitaFilter {

	/** Stands for the target language code in a skeleton. */
	static final String LANG_MARK = "%%%lang%%%";

	static class SourceFile {
		final String original;
		String skeleton;
		final Map<String, Segment> segments = new LinkedHashMap<>();

		SourceFile(String original) {
			this.original = original;
		}
	}

	private final Set<String> inline = new HashSet<>();
	private final Set<String> ignore = new HashSet<>();
	/** Pairs of attribute name and value (null for any value) that the DITAVAL excludes. */
	private final List<String[]> excluded = new ArrayList<>();
	private final Catalogue catalogue;
	private final boolean ignoreSvg;
	private final List<SrxRule> rules;
	private int counter;

	/**
	 * @param rules the sentence rules, or null to keep each paragraph whole
	 */
	DitaFilter(File filterConfig, File catalog, String ditaval, boolean ignoreSvg, List<SrxRule> rules)
			throws IOException {
		Element config = parse(filterConfig).getRootElement();
		inline.addAll(Arrays.asList(config.getChild("inline").getTextNormalize().split(" ")));
		ignore.addAll(Arrays.asList(config.getChild("ignore").getTextNormalize().split(" ")));
		catalogue = catalog.exists() ? new Catalogue(catalog.getAbsolutePath()) : null;
		if (ditaval != null) {
			for (Element prop : parse(new File(ditaval)).getRootElement().getChildren("prop")) {
				if (prop.getAttributeValue("action").equals("exclude")) {
					String val = prop.getAttributeValue("val", null);
					excluded.add(new String[] { prop.getAttributeValue("att"), val });
				}
			}
		}
		this.ignoreSvg = ignoreSvg;
		this.rules = rules;
	}

	/**
	 * Parses with the catalogue, which is not set yet while the constructor reads the filter
	 * configuration.
	 */
	private Document parse(File file) throws IOException {
		return LocalController.parseXml(file, catalogue);
	}

	/**
	 * @return the map and every file it leads to, map first, each with its skeleton and segments;
	 *         segment ids run on through all files
	 */
	List<SourceFile> extract(File map, ILogger logger) throws IOException {
		File base = map.getAbsoluteFile().getParentFile();
		Set<File> files = new LinkedHashSet<>();
		collect(map.getCanonicalFile(), true, files);
		List<SourceFile> result = new ArrayList<>();
		for (File f : files) {
			if (logger.isCancelled()) {
				throw new IOException("Cancelled");
			}
			logger.log(f.getName());
			SourceFile source = new SourceFile(base.toPath().relativize(f.toPath()).toString().replace('\\', '/'));
			Document doc = parse(f);
			doc.getRootElement().setAttribute("xml:lang", LANG_MARK);
			walk(doc.getRootElement(), source);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new XMLOutputter().output(doc, out);
			source.skeleton = out.toString(StandardCharsets.UTF_8);
			result.add(source);
		}
		return result;
	}

	/**
	 * Adds the file and, for a map, the maps and topics its references lead to; for a topic, the
	 * SVG images it shows.
	 */
	private void collect(File file, boolean isMap, Set<File> files) throws IOException {
		if (files.add(file)) {
			follow(parse(file).getRootElement(), file, isMap, files);
		}
	}

	private void follow(Element e, File file, boolean isMap, Set<File> files) throws IOException {
		if (isExcluded(e)) {
			return;
		}
		String href = e.getAttributeValue("href");
		String scope = e.getAttributeValue("scope");
		String format = e.getAttributeValue("format");
		if (!href.isEmpty() && !href.startsWith("#") && !scope.equals("external") && !scope.equals("peer")
				&& !href.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
			File target = new File(file.getParentFile(), decode(href)).getCanonicalFile();
			String name = target.getName().toLowerCase();
			if (isMap && (format.equals("ditamap") || format.isEmpty() && name.endsWith(".ditamap"))) {
				collect(target, true, files);
			} else if (isMap && (format.equals("dita") || format.isEmpty() && name.matches(".*\\.(dita|xml)"))) {
				collect(target, false, files);
			} else if (!isMap && !ignoreSvg && name.endsWith(".svg")) {
				files.add(target);
			}
		}
		for (Element child : e.getChildren()) {
			follow(child, file, isMap, files);
		}
	}

	private static String decode(String href) {
		String path = href.indexOf('#') != -1 ? href.substring(0, href.indexOf('#')) : href;
		try {
			return new URI(path).getPath();
		} catch (URISyntaxException e) {
			return path;
		}
	}

	/**
	 * @return the element name and the types named in its class attribute
	 */
	private static Set<String> types(Element e) {
		Set<String> types = new HashSet<>();
		types.add(e.getName());
		for (String token : e.getAttributeValue("class").split("\\s+")) {
			types.add(token.substring(token.indexOf('/') + 1));
		}
		return types;
	}

	/**
	 * @return true for inline and ignored elements: both stay inside the text around them
	 */
	private boolean isInline(Element e) {
		return types(e).stream().anyMatch(t -> inline.contains(t) || ignore.contains(t));
	}

	private boolean isExcluded(Element e) {
		for (String[] rule : excluded) {
			String value = e.getAttributeValue(rule[0]);
			if (!value.isEmpty() && (rule[1] == null || Arrays.asList(value.split("\\s+")).contains(rule[1]))) {
				return true;
			}
		}
		return false;
	}

	private boolean isKept(Element e) {
		return isExcluded(e) || e.getAttributeValue("translate").equals("no")
				|| types(e).stream().anyMatch(ignore::contains);
	}

	/**
	 * Replaces each run of text and inline elements in the element and below it with the markers
	 * of its segments.
	 */
	private void walk(Element e, SourceFile source) {
		if (isKept(e)) {
			return;
		}
		List<XMLNode> content = new ArrayList<>();
		List<XMLNode> run = new ArrayList<>();
		for (XMLNode n : e.getContent()) {
			if (n instanceof Element && !isInline((Element) n)) {
				flush(run, content, source);
				walk((Element) n, source);
				content.add(n);
			} else {
				run.add(n);
			}
		}
		flush(run, content, source);
		e.setContent(content);
	}

	private void flush(List<XMLNode> run, List<XMLNode> content, SourceFile source) {
		Segment segment = Segment.fromNodes(run, this::isKept);
		if (!segment.hasText()) {
			content.addAll(run);
		} else {
			List<String> gaps = new ArrayList<>();
			List<Segment> pieces = segment.split(rules, gaps);
			for (int i = 0; i < pieces.size(); i++) {
				String id = String.valueOf(++counter);
				content.add(new TextNode(gaps.get(i)));
				content.add(new TextNode("%%%" + id + "%%%"));
				source.segments.put(id, pieces.get(i));
			}
			content.add(new TextNode(gaps.get(pieces.size())));
		}
		run.clear();
	}
}
