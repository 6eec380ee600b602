package com.velnelin.xml;

/**
 * A run of character data. The text is kept unescaped; toString() escapes it.
 */
public class TextNode implements XMLNode {

	private String text;

	public TextNode(String text) {
		// Null is stored as "", so getText never returns null.
		this.text = text == null ? "" : text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	@Override
	public short getNodeType() {
		return TEXT_NODE;
	}

	@Override
	public String toString() {
		// In text the double quote stays as it is; only &, < and > are escaped.
		return escape(text, false);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TextNode && ((TextNode) obj).text.equals(text);
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}

	/**
	 * Escapes the markup characters; in attribute values the double quote too.
	 */
	public static String escape(String s, boolean attribute) {
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				b.append("&amp;");
				break;
			case '<':
				b.append("&lt;");
				break;
			case '>':
				// Escaping > everywhere also rules out the ]]> sequence, which text may not
				// contain.
				b.append("&gt;");
				break;
			case '"':
				b.append(attribute ? "&quot;" : "\"");
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}
}
