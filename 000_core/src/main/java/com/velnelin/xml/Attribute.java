/*
 * Holds one attribute of an element, with its value stored unescaped. A null value becomes an
 * empty string, so toString, equals and hashCode never meet null, and Element can compare
 * attribute lists as sets.
 */
package com.velnelin.xml;

/**
 * An attribute with its qualified name as written; toString() gives {@code name="value"}.
 */
public class Attribute implements XMLNode {

	private String name;
	private String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value == null ? "" : value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Package-private: Element.setAttribute uses it to change a value in place instead of adding a
	 * second attribute with the same name.
	 */
	void setValue(String value) {
		this.value = value == null ? "" : value;
	}

	@Override
	public short getNodeType() {
		return ATTRIBUTE_NODE;
	}

	@Override
	public String toString() {
		return name + "=\"" + TextNode.escape(value, true) + "\"";
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Attribute && ((Attribute) obj).name.equals(name)
				&& ((Attribute) obj).value.equals(value);
	}

	@Override
	public int hashCode() {
		return name.hashCode() ^ value.hashCode();
	}
}
