// Part of the small working replacement of the Fluenta translation engine (stubs/fluenta); see the class comment.
package com.velnelin.fluenta.controllers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velnelin.xml.Attribute;
import com.velnelin.xml.Element;
import com.velnelin.xml.PI;
import com.velnelin.xml.TextNode;
import com.velnelin.xml.XMLNode;

/**
 * Part of the small working replacement of the Fluenta translation engine (stubs/): a run of
 * translatable text with its inline tags, read from DITA, XLIFF 1.2 or 2.x, TMX or JSON and written
 * back to each of them. A tag keeps the native XML code that it stands for.
 */
class Segment {

	static final char START = 'S';
	static final char END = 'E';
	static final char EMPTY = 'P';

	/** Tags are written into plain text as private-use characters from this one on. */
	private static final char TAG_CHAR = '\uE000';

	static class Tag {
		final char kind;
		final String id;
		final String code;

		Tag(char kind, String id, String code) {
			this.kind = kind;
			this.id = id;
			this.code = code;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Tag && ((Tag) obj).kind == kind && ((Tag) obj).id.equals(id)
					&& ((Tag) obj).code.equals(code);
		}

		@Override
		public int hashCode() {
			return id.hashCode() ^ code.hashCode() ^ kind;
		}
	}

	/** Strings and tags, in order. */
	final List<Object> parts = new ArrayList<>();

	private void addText(String text) {
		if (text.isEmpty()) {
			return;
		}
		int last = parts.size() - 1;
		if (last >= 0 && parts.get(last) instanceof String) {
			parts.set(last, parts.get(last) + text);
		} else {
			parts.add(text);
		}
	}

	/**
	 * Flattens DITA content: each inline element becomes a start and an end tag around its content,
	 * or one tag when it is empty or opaque (kept whole, untranslated).
	 */
	static Segment fromNodes(List<XMLNode> nodes, Predicate<Element> opaque) {
		Segment s = new Segment();
		s.flatten(nodes, opaque, new int[] { 1 });
		return s;
	}

	private void flatten(List<XMLNode> nodes, Predicate<Element> opaque, int[] next) {
		for (XMLNode n : nodes) {
			if (n instanceof TextNode) {
				addText(((TextNode) n).getText());
			} else if (n instanceof PI) {
				parts.add(new Tag(EMPTY, String.valueOf(next[0]++), n.toString()));
			} else if (n instanceof Element) {
				Element e = (Element) n;
				String id = String.valueOf(next[0]++);
				if (e.getContent().isEmpty() || opaque.test(e)) {
					parts.add(new Tag(EMPTY, id, e.toString()));
				} else {
					StringBuilder code = new StringBuilder("<").append(e.getName());
					for (Attribute a : e.getAttributes()) {
						code.append(' ').append(a.toString());
					}
					parts.add(new Tag(START, id, code.append('>').toString()));
					flatten(e.getContent(), opaque, next);
					parts.add(new Tag(END, id, "</" + e.getName() + ">"));
				}
			}
		}
	}

	/**
	 * Reads the content of an XLIFF 1.2 or 2.x source or target, or of a TMX seg.
	 *
	 * @param data the native codes of an XLIFF 2.x unit by data id; empty for the other formats
	 */
	static Segment fromXml(Element e, Map<String, String> data) {
		Segment s = new Segment();
		s.read(e, data, new int[] { 1 });
		return s;
	}

	private void read(Element e, Map<String, String> data, int[] next) {
		for (XMLNode n : e.getContent()) {
			if (n instanceof TextNode) {
				addText(((TextNode) n).getText());
				continue;
			}
			if (!(n instanceof Element)) {
				continue;
			}
			Element c = (Element) n;
			String name = c.getName().substring(c.getName().indexOf(':') + 1);
			String id = c.getAttributeValue("id", c.getAttributeValue("i", c.getAttributeValue("x", "")));
			switch (name) {
			case "bpt":
				parts.add(new Tag(START, id, c.getText()));
				break;
			case "ept":
				parts.add(new Tag(END, id, c.getText()));
				break;
			case "ph":
			case "it":
			case "ut":
			case "x":
				String code = c.getAttributes().stream().anyMatch(a -> a.getName().equals("dataRef"))
						? data.getOrDefault(c.getAttributeValue("dataRef"), "") : c.getText();
				parts.add(new Tag(EMPTY, id.isEmpty() ? "x" + next[0]++ : id, code));
				break;
			case "sc":
				parts.add(new Tag(START, id, data.getOrDefault(c.getAttributeValue("dataRef"), "")));
				break;
			case "ec":
				parts.add(new Tag(END, c.getAttributeValue("startRef", id),
						data.getOrDefault(c.getAttributeValue("dataRef"), "")));
				break;
			case "pc":
				parts.add(new Tag(START, id, data.getOrDefault(c.getAttributeValue("dataRefStart"), "")));
				read(c, data, next);
				parts.add(new Tag(END, id, data.getOrDefault(c.getAttributeValue("dataRefEnd"), "")));
				break;
			default:
				// g, mrk, hi and other wrappers carry no code of their own
				read(c, data, next);
			}
		}
	}

	/**
	 * Writes the segment into an XLIFF 1.2 source or target, or a TMX seg, as bpt, ept and ph.
	 */
	void toXliff12(Element e, boolean tmx) {
		for (Object p : parts) {
			if (p instanceof String) {
				e.addContent((String) p);
			} else {
				Tag t = (Tag) p;
				Element tag = new Element(t.kind == START ? "bpt" : t.kind == END ? "ept" : "ph");
				tag.setAttribute(tmx ? (t.kind == EMPTY ? "x" : "i") : "id", t.id);
				tag.addContent(t.code);
				e.addContent(tag);
			}
		}
	}

	/**
	 * Writes the segment into an XLIFF 2.x source or target as sc, ec and ph, and, when
	 * originalData is given, the native codes into it.
	 */
	void toXliff2(Element e, Element originalData) {
		for (Object p : parts) {
			if (p instanceof String) {
				e.addContent((String) p);
				continue;
			}
			Tag t = (Tag) p;
			String dataId = (t.kind == END ? "e" : "d") + t.id;
			Element tag = new Element(t.kind == START ? "sc" : t.kind == END ? "ec" : "ph");
			tag.setAttribute(t.kind == END ? "startRef" : "id", t.id);
			tag.setAttribute("dataRef", dataId);
			e.addContent(tag);
			if (originalData != null) {
				Element data = new Element("data");
				data.setAttribute("id", dataId);
				data.addContent(t.code);
				originalData.addContent(data);
			}
		}
	}

	/**
	 * @return the segment as XML: the text escaped, the tags as their native code
	 */
	String toXml() {
		StringBuilder b = new StringBuilder();
		for (Object p : parts) {
			if (p instanceof String) {
				b.append(((String) p).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			} else {
				b.append(((Tag) p).code);
			}
		}
		return b.toString();
	}

	/**
	 * @return the text with its whitespace normalised and each tag replaced by its kind: the key
	 *         under which memories and earlier builds find a segment
	 */
	String key() {
		StringBuilder b = new StringBuilder();
		for (Object p : parts) {
			b.append(p instanceof String ? (String) p : "{" + ((Tag) p).kind + "}");
		}
		return b.toString().replaceAll("\\s+", " ").trim();
	}

	List<Tag> tags() {
		List<Tag> tags = new ArrayList<>();
		for (Object p : parts) {
			if (p instanceof Tag) {
				tags.add((Tag) p);
			}
		}
		return tags;
	}

	boolean hasText() {
		return parts.stream().anyMatch(p -> p instanceof String && !((String) p).isBlank());
	}

	/**
	 * Gives a translation found for a segment with the same key the tags of this segment: each tag
	 * of the other source is matched with this segment's tag at the same place.
	 *
	 * @param otherSource the source segment that the translation belongs to
	 * @param translation its translation
	 */
	Segment adapt(Segment otherSource, Segment translation) {
		List<Tag> mine = tags();
		List<Tag> theirs = otherSource.tags();
		Segment result = new Segment();
		for (Object p : translation.parts) {
			if (p instanceof String) {
				result.addText((String) p);
				continue;
			}
			Tag t = (Tag) p;
			Tag match = null;
			for (int i = 0; i < theirs.size() && i < mine.size() && match == null; i++) {
				if (theirs.get(i).id.equals(t.id) && theirs.get(i).kind == t.kind) {
					match = mine.get(i);
				}
			}
			result.parts.add(match != null ? match : t);
		}
		return result;
	}

	/**
	 * Splits the segment where the rules allow a break outside any inline element. Each piece has
	 * text; whitespace at the ends of the pieces is left out of them.
	 *
	 * @return the pieces, with the whitespace before each of them and after the last in
	 *         {@code gaps} (one more entry than pieces)
	 */
	List<Segment> split(List<SrxRule> rules, List<String> gaps) {
		StringBuilder plain = new StringBuilder();
		List<Tag> tags = new ArrayList<>();
		for (Object p : parts) {
			if (p instanceof String) {
				plain.append((String) p);
			} else {
				plain.append((char) (TAG_CHAR + tags.size()));
				tags.add((Tag) p);
			}
		}
		String s = plain.toString();
		List<Integer> breaks = new ArrayList<>();
		int depth = 0;
		for (int i = 1; i < s.length(); i++) {
			char c = s.charAt(i - 1);
			if (c >= TAG_CHAR && c < TAG_CHAR + tags.size()) {
				char kind = tags.get(c - TAG_CHAR).kind;
				depth += kind == START ? 1 : kind == END ? -1 : 0;
			}
			if (depth == 0 && rules != null && breaksAt(s, i, rules)) {
				breaks.add(i);
			}
		}
		breaks.add(s.length());
		List<String> pieces = new ArrayList<>();
		int from = 0;
		for (int b : breaks) {
			String piece = s.substring(from, b);
			if (!pieces.isEmpty() && !hasText(piece, tags.size())) {
				pieces.set(pieces.size() - 1, pieces.get(pieces.size() - 1) + piece);
			} else if (pieces.size() == 1 && !hasText(pieces.get(0), tags.size())) {
				pieces.set(0, pieces.get(0) + piece);
			} else {
				pieces.add(piece);
			}
			from = b;
		}
		List<Segment> result = new ArrayList<>();
		gaps.add("");
		for (String piece : pieces) {
			String trimmed = piece.strip();
			int lead = piece.indexOf(trimmed.isEmpty() ? piece : trimmed);
			gaps.set(gaps.size() - 1, gaps.get(gaps.size() - 1) + piece.substring(0, lead));
			Segment seg = new Segment();
			for (char c : trimmed.toCharArray()) {
				if (c >= TAG_CHAR && c < TAG_CHAR + tags.size()) {
					seg.parts.add(tags.get(c - TAG_CHAR));
				} else {
					seg.addText(String.valueOf(c));
				}
			}
			result.add(seg);
			gaps.add(piece.substring(lead + trimmed.length()));
		}
		return result;
	}

	private static boolean hasText(String piece, int tagCount) {
		return piece.chars().anyMatch(c -> !Character.isWhitespace(c) && (c < TAG_CHAR || c >= TAG_CHAR + tagCount));
	}

	private static boolean breaksAt(String s, int i, List<SrxRule> rules) {
		for (SrxRule rule : rules) {
			Matcher before = rule.before.matcher(s).useTransparentBounds(true);
			before.region(0, i);
			Matcher after = rule.after.matcher(s).useTransparentBounds(true);
			after.region(i, s.length());
			if (before.find() && after.lookingAt()) {
				return rule.isBreak;
			}
		}
		return false;
	}

	JSONArray toJSON() {
		JSONArray array = new JSONArray();
		for (Object p : parts) {
			if (p instanceof String) {
				array.put(p);
			} else {
				Tag t = (Tag) p;
				array.put(new JSONObject().put("kind", String.valueOf(t.kind)).put("id", t.id).put("code", t.code));
			}
		}
		return array;
	}

	static Segment fromJSON(JSONArray array) {
		Segment s = new Segment();
		for (int i = 0; i < array.length(); i++) {
			Object o = array.get(i);
			if (o instanceof String) {
				s.addText((String) o);
			} else {
				JSONObject t = (JSONObject) o;
				s.parts.add(new Tag(t.getString("kind").charAt(0), t.getString("id"), t.getString("code")));
			}
		}
		return s;
	}
}
