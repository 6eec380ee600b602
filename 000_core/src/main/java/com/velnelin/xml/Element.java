package com.velnelin.xml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * An XML element. Names are qualified names as written; attribute values and text are kept
 * unescaped and escaped only by toString(). Lists returned by the getters are copies, but the
 * nodes in them are the live ones.
 */
public class Element implements XMLNode {

	private String name;
	private List<Attribute> attributes = new ArrayList<>();
	private List<XMLNode> content = new ArrayList<>();

	public Element(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public short getNodeType() {
		return ELEMENT_NODE;
	}

	/**
	 * @return the value of the attribute, or "" when it is absent
	 */
	public String getAttributeValue(String attName) {
		// An absent attribute and an empty one both give "", so this form cannot tell them apart.
		return getAttributeValue(attName, "");
	}

	public String getAttributeValue(String attName, String defaultValue) {
		for (Attribute a : attributes) {
			if (a.getName().equals(attName)) {
				return a.getValue();
			}
		}
		return defaultValue;
	}

	public void setAttribute(String attName, String value) {
		for (Attribute a : attributes) {
			// An existing attribute keeps its place in the order and only takes the new value.
			if (a.getName().equals(attName)) {
				a.setValue(value);
				return;
			}
		}
		// New attributes go last, and toString writes them in this order.
		attributes.add(new Attribute(attName, value));
	}

	public List<Attribute> getAttributes() {
		return new ArrayList<>(attributes);
	}

	/**
	 * @return the first child element with that name, or null
	 */
	public Element getChild(String childName) {
		for (XMLNode n : content) {
			if (n instanceof Element && ((Element) n).name.equals(childName)) {
				return (Element) n;
			}
		}
		return null;
	}

	public List<Element> getChildren() {
		List<Element> result = new ArrayList<>();
		for (XMLNode n : content) {
			if (n instanceof Element) {
				result.add((Element) n);
			}
		}
		return result;
	}

	public List<Element> getChildren(String childName) {
		List<Element> result = new ArrayList<>();
		for (XMLNode n : content) {
			if (n instanceof Element && ((Element) n).name.equals(childName)) {
				result.add((Element) n);
			}
		}
		return result;
	}

	public List<XMLNode> getContent() {
		// A copy: change the content through setContent or the add and remove methods.
		return new ArrayList<>(content);
	}

	/**
	 * Replaces the content with the given nodes, which must all be XMLNode instances.
	 */
	public void setContent(List<?> newContent) {
		List<XMLNode> list = new ArrayList<>();
		for (Object o : newContent) {
			// A node that is not an XMLNode throws ClassCastException before the content is
			// replaced, so the content stays as it was.
			list.add((XMLNode) o);
		}
		content = list;
	}

	public void addContent(Element e) {
		content.add(e);
	}

	public void addContent(String text) {
		content.add(new TextNode(text));
	}

	public void addContent(PI pi) {
		content.add(pi);
	}

	/**
	 * @return the unescaped text of this element and of all elements below it, never null
	 */
	public String getText() {
		// Child elements add their text in document order. Processing instructions add nothing.
		StringBuilder b = new StringBuilder();
		for (XMLNode n : content) {
			if (n instanceof TextNode) {
				b.append(((TextNode) n).getText());
			} else if (n instanceof Element) {
				b.append(((Element) n).getText());
			}
		}
		return b.toString();
	}

	public void setText(String text) {
		// All children, elements and instructions included, are replaced by one text node.
		content = new ArrayList<>();
		content.add(new TextNode(text));
	}

	public String getTextNormalize() {
		return getText().replaceAll("\\s+", " ").trim();
	}

	/**
	 * Removes that child, or failing that the first child element equal to it.
	 */
	public void removeChild(Element child) {
		for (int i = 0; i < content.size(); i++) {
			// Identity is tried first, so of two equal children the one passed in is removed.
			if (content.get(i) == child) {
				content.remove(i);
				return;
			}
		}
		// Falls back to equals, removing the first structurally equal node, or nothing.
		content.remove(child);
	}

	/**
	 * Removes every child element with that name.
	 */
	public void removeChild(String childName) {
		content.removeIf(n -> n instanceof Element && ((Element) n).name.equals(childName));
	}

	public List<PI> getPI() {
		List<PI> result = new ArrayList<>();
		for (XMLNode n : content) {
			if (n instanceof PI) {
				result.add((PI) n);
			}
		}
		return result;
	}

	public List<PI> getPI(String target) {
		List<PI> result = new ArrayList<>();
		for (PI pi : getPI()) {
			if (pi.getTarget().equals(target)) {
				result.add(pi);
			}
		}
		return result;
	}

	public void removePI(String target) {
		content.removeIf(n -> n instanceof PI && ((PI) n).getTarget().equals(target));
	}

	/**
	 * Makes this element a deep copy of src: name, attributes and content. src is not changed.
	 */
	public void clone(Element src) {
		name = src.name;
		attributes = new ArrayList<>();
		for (Attribute a : src.attributes) {
			attributes.add(new Attribute(a.getName(), a.getValue()));
		}
		content = new ArrayList<>();
		for (XMLNode n : src.content) {
			if (n instanceof Element) {
				// The null name is replaced at once by clone.
				Element copy = new Element(null);
				copy.clone((Element) n);
				content.add(copy);
			} else if (n instanceof TextNode) {
				content.add(new TextNode(((TextNode) n).getText()));
			} else if (n instanceof PI) {
				content.add(new PI(((PI) n).getTarget(), ((PI) n).getData()));
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append('<').append(name);
		for (Attribute a : attributes) {
			b.append(' ').append(a.toString());
		}
		// Only an empty content list gives the short form. An empty text node still gives
		// <name></name>.
		if (content.isEmpty()) {
			return b.append("/>").toString();
		}
		b.append('>');
		for (XMLNode n : content) {
			// Each node escapes itself: text as text, attributes as attribute values.
			b.append(n.toString());
		}
		return b.append("</").append(name).append('>').toString();
	}

	/**
	 * Structural equality: same name, same set of attributes and equal content.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Element)) {
			return false;
		}
		Element e = (Element) obj;
		// Attributes compare as sets, so their order does not matter. Content compares in order,
		// node by node, so text split over two nodes differs from the same text in one node.
		return name.equals(e.name) && new HashSet<>(attributes).equals(new HashSet<>(e.attributes))
				&& content.equals(e.content);
	}

	@Override
	public int hashCode() {
		// Built from the same parts as equals, attributes as a set, so equal elements hash alike.
		return name.hashCode() ^ new HashSet<>(attributes).hashCode() ^ content.hashCode();
	}
}
