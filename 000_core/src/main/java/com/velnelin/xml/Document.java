package com.velnelin.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole XML document: the root element, the processing instructions outside it and the public
 * and system ids of its DOCTYPE, if any.
 */
public class Document {

	private Element root;
	private String publicId;
	private String systemId;
	private List<PI> pis = new ArrayList<>();

	/**
	 * Creates a document with an empty root element. A namespace becomes the root's xmlns; a
	 * public or system id makes the outputter write a DOCTYPE.
	 */
	public Document(String namespaceURI, String rootName, String publicId, String systemId) {
		// The root starts with no attributes and no content.
		root = new Element(rootName);
		if (namespaceURI != null) {
			root.setAttribute("xmlns", namespaceURI);
		}
		this.publicId = publicId;
		this.systemId = systemId;
	}

	public Element getRootElement() {
		return root;
	}

	/**
	 * Package-private: the builder replaces the placeholder root with the first element it reads.
	 */
	void setRootElement(Element root) {
		this.root = root;
	}

	void setDocType(String publicId, String systemId) {
		this.publicId = publicId;
		this.systemId = systemId;
	}

	String getPublicId() {
		return publicId;
	}

	String getSystemId() {
		return systemId;
	}

	public List<PI> getPI() {
		// A copy: adding to the returned list does not change the document, so use addPI.
		return new ArrayList<>(pis);
	}

	public void addPI(PI pi) {
		pis.add(pi);
	}
}
