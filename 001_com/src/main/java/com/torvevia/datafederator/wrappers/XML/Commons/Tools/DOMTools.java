/*
 * Static helpers over W3C DOM trees. The two path matchers add matching nodes to a list the caller
 * supplies, and each matches the first path name against the start node itself. compareXMLDoc
 * parses two XML strings and gives both document elements to compareDOMNode, which returns a
 * DOMCompareErrorCodes value.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Tools;

import com.sap.tracelog.TraceLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DOMTools {

	/**
	 * Adds to result every node reached by matching path[i..] one name at a time, starting with
	 * root itself; call with i = 0. Example: path {"a","b"} on <a><b/><c/><b/></a> adds both b
	 * elements in document order, while a root not named "a" adds nothing.
	 */
	public static void getNodeByPath(Node root, String[] path, int i,
			List result) {
		if (i > path.length - 1) {
			return;
		}
		if (path[i].equals(root.getNodeName())) {
			if (i == path.length - 1) {
				result.add(root);
			} else {
				NodeList children = root.getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					getNodeByPath(children.item(j), path, i + 1, result);
				}
			}
		}

	}

	public static void getNodeByPathWithAttValue(Node root, String[] path,
			int i, List result, String attName, String attValue) {
		if (i > path.length - 1) {
			return;
		}
		if (path[i].equals(root.getNodeName())) {
			if (i == path.length - 1) {
				// The attribute test applies only at the last path step. getAttributes is null for
				// nodes that are not elements, such as text, so those nodes are skipped instead of
				// failing.
				if (root.getAttributes() != null
						&& root.getAttributes().getNamedItem(attName) != null
						&& attValue.equals(root.getAttributes().getNamedItem(
								attName).getNodeValue())) {

					result.add(root);
				}
			} else {
				NodeList children = root.getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					getNodeByPathWithAttValue(children.item(j), path, i + 1,
							result, attName, attValue);
				}
			}
		}
	}

	/**
	 * Compare 2 xml documents.
	 * 
	 * @return XML_COMPARE_OK if the 2 documents have the same structure,
	 *         otherwise a negative DOMCompareErrorCodes value
	 */
	public static int compareXMLDoc(String result, String expected) {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With namespaces on, getNodeName returns the qualified name with any prefix, so the same
		// local name under different prefixes counts as a different name.
		factory.setNamespaceAware(true);

		try {
			// do not resolve external entities or DTDs
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			factory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			StringReader stringReder1 = new StringReader(result);
			StringReader stringReder2 = new StringReader(expected);
			// One builder parses both strings in turn. A malformed or empty string raises
			// SAXException, which is reported as XML_PARSE_EXCEPTION.
			Document dom1 = builder.parse(new InputSource(stringReder1));
			Document dom2 = builder.parse(new InputSource(stringReder2));

			Node first = dom1.getDocumentElement();
			Node second = dom2.getDocumentElement();
			// compare the root nodes
			return DOMTools.compareDOMNode(first, second);

		} catch (ParserConfigurationException e) {
			TraceLog.M(e.getLocalizedMessage());
			return DOMCompareErrorCodes.XML_PARSE_EXCEPTION;
		} catch (SAXException e) {
			TraceLog.M(e.getLocalizedMessage());
			return DOMCompareErrorCodes.XML_PARSE_EXCEPTION;
		} catch (IOException e) {
			TraceLog.M(e.getLocalizedMessage());
			return DOMCompareErrorCodes.XML_PARSE_EXCEPTION;
		}

	}

	/**
	 * Walks both trees depth-first, comparing only names and child counts, and returns the first
	 * negative code it finds. Text and attribute values are never compared, because every text
	 * node is named "#text" and attributes are not child nodes. Whitespace between elements stays
	 * as text nodes, so <a><b/></a> against <a> <b/></a> gives XML_DIFFERENT_CHILD_NUMBER (1 child
	 * against 2).
	 */
	private static int compareDOMNode(Node node1, Node node2) {
		if (!node1.getNodeName().equals(node2.getNodeName())) {
			return DOMCompareErrorCodes.XML_DIFFERENT_NODE_NAME;
		}
		NodeList childNodeList1 = node1.getChildNodes();
		NodeList childNodeList2 = node2.getChildNodes();
		if (childNodeList1.getLength() != childNodeList2.getLength()) {
			return DOMCompareErrorCodes.XML_DIFFERENT_CHILD_NUMBER;
		}
		for (int i = 0; i < childNodeList1.getLength(); ++i) {
			int id = DOMTools.compareDOMNode(childNodeList1.item(i),
					childNodeList2.item(i));
			if (id < 0)
				return id;
		}
		return DOMCompareErrorCodes.XML_COMPARE_OK;
	}
}
