package com.velnelin.xml;

/**
 * A node of a parsed or built XML tree: an element, a text run, a processing instruction or an
 * attribute. toString() gives the node as XML.
 */
public interface XMLNode {

	short ELEMENT_NODE = 1;
	short ATTRIBUTE_NODE = 2;
	/**
	 * The values must stay distinct, because TextUtil.extractText dispatches on them.
	 */
	short TEXT_NODE = 6;
	short PROCESSING_INSTRUCTION_NODE = 7;

	short getNodeType();
}
