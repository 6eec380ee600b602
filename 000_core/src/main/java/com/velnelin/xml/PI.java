/*
 * Holds a processing instruction for element content or the document prolog. Null data becomes an
 * empty string, so toString, equals and hashCode never meet null.
 */
package com.velnelin.xml;

/**
 * A processing instruction, written as {@code <?target data?>}.
 */
public class PI implements XMLNode {

	private String target;
	private String data;

	public PI(String target, String data) {
		this.target = target;
		this.data = data == null ? "" : data;
	}

	public String getTarget() {
		return target;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data == null ? "" : data;
	}

	@Override
	public short getNodeType() {
		return PROCESSING_INSTRUCTION_NODE;
	}

	@Override
	public String toString() {
		// With empty data no space is written, so a PI built with null data prints as <?target?>.
		return "<?" + target + (data.isEmpty() ? "" : " " + data) + "?>";
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PI && ((PI) obj).target.equals(target) && ((PI) obj).data.equals(data);
	}

	@Override
	public int hashCode() {
		return target.hashCode() ^ data.hashCode();
	}
}
