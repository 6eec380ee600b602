package com.velnelin.conversion;

import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.XMLNode;

import java.util.List;
import java.util.Vector;

/**
 * Helpers for turning translated XLIFF back into its original form.
 */
public class ReverseConversion {

	private ReverseConversion() {
	}

	/**
	 * Flattens the groups of each file's body, so that every trans-unit sits directly under body,
	 * in document order.
	 */
	public static void removeGroups(Element root, Document doc) {
		for (Element file : root.getChildren("file")) { //$NON-NLS-1$
			Element body = file.getChild("body"); //$NON-NLS-1$
			if (body != null) {
				Vector<XMLNode> content = new Vector<>();
				flatten(body, content);
				// Replaces the body's whole content. The group elements and their attributes are
				// dropped, while the units and any other nodes they held are kept in order.
				body.setContent(content);
			}
		}
	}

	/**
	 * Groups nested inside groups are opened recursively. Every other node is copied as it is,
	 * whatever its type.
	 */
	private static void flatten(Element e, List<XMLNode> content) {
		for (XMLNode n : e.getContent()) {
			if (n.getNodeType() == XMLNode.ELEMENT_NODE && ((Element) n).getName().equals("group")) { //$NON-NLS-1$
				flatten((Element) n, content);
			} else {
				content.add(n);
			}
		}
	}
}
