package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.BoundVariable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

/**
 * Various helper functions used in other classes to work with
 * segments of an XPlan.<br> This class only hosts methods that
 * retrieve information about a structural aspect of an XPLAN.
 */
public class XPlanTools {

	/**
	 * Returns the column and table name of a PLAN column node from 
	 * its XML serialization.
	 *
	 * @param builder
	 * @param doc
	 * @param nodeAsString
	 * @return a String[2] containing the column name at [0] and
	 * the table name at [1]
	 * @throws XMLException 
	 */
	public static String [] getTableAndColumnNameFromColumnNode(DocumentBuilder builder, Document doc, String nodeAsString) throws XMLException {

		// this is the XML representation of a XML column node inside a plan
		Element columnNode = (Element) createXPlanNodeFromString(builder, doc, nodeAsString);
		
		// getAttribute returns an empty string, not null, when the attribute is missing.
		return new String []{
				columnNode.getAttribute("name"),
				columnNode.getAttribute("table")};
	}
	

	/**
	 * Returns the string representation of an XML Plan node; it does not
	 * worry about residual documents; the calling method should take care 
	 * of all other cleanups.
	 *
	 * @param node
	 * @return the serialized node, or an empty string if the node is null
	 */
	public static String serializeXPlanNodeToString(Node node) {

		// A null node yields an empty string rather than null, so callers cannot tell a null node
		// from an empty serialization.
		if (node != null) {
			String encoding = "UTF-8";

			DOMImplementationLS domImplementation =	(DOMImplementationLS) node
					.getOwnerDocument().getImplementation();

			LSSerializer lsSerializer = domImplementation.createLSSerializer();
			// Dropping the XML declaration keeps the output a bare fragment that
			// createXPlanNodeFromString can parse back and that can be embedded in other text.
			lsSerializer.getDomConfig().setParameter("xml-declaration", false);
			LSOutput lsoutput = domImplementation.createLSOutput();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// The same encoding must be used for the byte stream and for decoding it on the next
			// lines, otherwise non-ASCII names would be garbled.
			lsoutput.setEncoding(encoding);
			lsoutput.setByteStream(outputStream);
			lsSerializer.write(node, lsoutput);
			try {
				return outputStream.toString(encoding);
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported by the Java platform, so this branch is not expected
				// to run.
				throw new RuntimeException("[Internal] " + e.getLocalizedMessage());
			}
		}
		return "";
	}

	/**
	 * Parses a serialized XPlan node and imports it into the given document.
	 * 
	 * @param builder
	 * @param doc
	 * @param nodeAsString
	 * @return the imported node
	 */
	public static Node createXPlanNodeFromString(DocumentBuilder builder, Document doc, String nodeAsString) throws XMLException{

		try {
			byte[] xmlbytes;

			// The string is encoded as UTF-8 bytes for the parser; a declaration inside the string
			// naming another encoding would conflict with these bytes.
			xmlbytes = nodeAsString.getBytes("UTF-8");

			// The fragment must have exactly one root element, since only the document element is
			// imported below.
			Document document = builder.parse(new ByteArrayInputStream(xmlbytes));

			// Nodes from the freshly parsed document cannot be inserted into doc directly;
			// importNode makes a deep copy owned by doc.
			return doc.importNode((Node)document.getDocumentElement(), true);

		} catch (SAXException e) {
			throw XMLExceptionFactory.xplanGenerationException(e.getLocalizedMessage());
		} catch (IOException e) {
			throw XMLExceptionFactory.xplanGenerationException(e.getLocalizedMessage());
		}
	}

	/**
	 * Returns all the bound variables that are referenced in a scan node
	 * 
	 * @param scanNode
	 * @return
	 * @throws XMLException
	 */
	public static BoundVariable[] getBoundVariablesFromScanNode(Node scanNode) throws XMLException {
		List<BoundVariable> boundVars = new LinkedList<BoundVariable>();

		// A null scan node gives an empty array, unlike getEqualitiesFromBindingsNode, which
		// returns null.
		if(scanNode == null) {
			return new BoundVariable[0];
		}
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		// Relative path: only boundVariable elements under direct bindings children of this scan
		// node are found, not deeper ones.
		String expression = "bindings/boundVariable";
		try {
			NodeList nodes = (NodeList) xpath.evaluate(expression, scanNode, XPathConstants.NODESET);

			for (int i = 0; i < nodes.getLength(); i++) {
				String value = nodes.item(i).getTextContent();
				// Every boundVariable must carry a name attribute; without one getNamedItem
				// returns null and this line throws NullPointerException.
				String name = nodes.item(i).getAttributes().getNamedItem("name").getTextContent();


				BoundVariable bv = new BoundVariable(name);
				bv.setValue(value);

				boundVars.add(bv);	
			}

			return boundVars.toArray(new BoundVariable[boundVars.size()]);

		} catch (XPathExpressionException e) {
			throw XMLExceptionFactory.xplanGenerationException(e.getLocalizedMessage());
		}
	}

	/**
	 * Returns the table name from a scan node or null.
	 * @param scanNode
	 * @return
	 */
	public static String getTableNameFromScanNode(Node scanNode) {
		// The cast assumes scanNode is an Element; null returned here means the attribute is
		// absent, not that it is empty.
		Attr att = ((Element)scanNode).getAttributeNode("table");
		if(att != null) {
			return att.getNodeValue();
		}
		return null;
	}

	/**
	 * Given a bound variable node, or a node whose document contains bound
	 * variables, returns the name and table attribute values of each bound
	 * variable.
	 * @param boundNode
	 * @return pairs of {name, table}
	 * @throws XMLException 
	 */
	public static String[][] getVariableNameFromBoundVariable(Node boundNode) throws XMLException {

		List<String[]> result = new LinkedList<String[]>();
		// return first if we have a leaf
		if("boundVariable".equals(boundNode.getNodeName())) {
			String [] value = new String[2];
			value[0] = ((Element)boundNode).getAttribute("name");
			value[1] = ((Element)boundNode).getAttribute("table");
			result.add(value);
			return result.toArray(new String[result.size()][2]);
		}

		XPath xpath = XPathFactory.newInstance().newXPath();
		// An absolute path searches the whole owner document, not only the subtree of boundNode,
		// so unrelated bound variables are returned as well.
		String expression = "//boundVariable";

		try {
			NodeList res = (NodeList) xpath.evaluate(expression, boundNode, XPathConstants.NODESET);
			for (int i = 0; i < res.getLength(); i++) {
				result.add(new String[]
				                      {
						((Element)res.item(i)).getAttribute("name"),
						((Element)res.item(i)).getAttribute("table")

				                      });
			}
			return result.toArray(new String[result.size()][2]);
		} catch (XPathExpressionException e) {
			throw XMLExceptionFactory.xplanGenerationException(e.getLocalizedMessage());
		}

	}

	/**
	 * Given a bound variable node, or a node whose document contains bound
	 * variables, returns the name attribute value and the text content of each
	 * bound variable.
	 * @param boundNode
	 * @return pairs of {name, value}
	 * @throws XMLException 
	 */
	public static String[][] getVariableNameAndValueFromBoundVariable(Node boundNode) throws XMLException {

		List<String[]> result = new LinkedList<String[]>();
		// return first if we have a leaf
		if("boundVariable".equals(boundNode.getNodeName())) {
			String [] value = new String[2];
			value[0] = ((Element)boundNode).getAttribute("name");
			// The value is the full text content, including text from any nested elements.
			value[1] = ((Element)boundNode).getTextContent();
			result.add(value);
			return result.toArray(new String[result.size()][2]);
		}

		XPath xpath = XPathFactory.newInstance().newXPath();
		// Absolute path: matches every boundVariable in the owner document, not just those under
		// boundNode.
		String expression = "//boundVariable";

		try {
			NodeList res = (NodeList) xpath.evaluate(expression, boundNode, XPathConstants.NODESET);
			for (int i = 0; i < res.getLength(); i++) {
				result.add(new String[]
				                      {
						((Element)res.item(i)).getAttribute("name"),
						((Element)res.item(i)).getTextContent()

				                      });
			}
			return result.toArray(new String[result.size()][2]);
		} catch (XPathExpressionException e) {
			throw XMLExceptionFactory.xplanGenerationException(e.getLocalizedMessage());
		}

	}
	
	/**
	 * Retrieves equality conditions from a binding node.
	 * 
	 * @param bindingsNode
	 * @return the equality nodes, or null if the bindings node is null
	 * @throws XMLException 
	 */
	public static Node[] getEqualitiesFromBindingsNode(Node bindingsNode) throws XMLException {

		if(bindingsNode == null) {
			return null;
		}

		if("equality".equals(bindingsNode.getNodeName())) {
			return new Node[]{bindingsNode};
		}

		List<Node> result = new LinkedList<Node>();
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		// Relative path: for a non-equality node this returns only the equalities inside
		// bindingsNode.
		String expression = ".//equality";
		try {
			NodeList res = (NodeList) xpath.evaluate(expression, bindingsNode, XPathConstants.NODESET);
			for (int i = 0; i < res.getLength(); i++) {
				result.add(res.item(i));
			}

			return result.toArray(new Node[result.size()]);


		} catch (XPathExpressionException e) {
			throw XMLExceptionFactory.xplanGenerationException(e.getLocalizedMessage());
		}

	}
	
	/**
	 * Parses an equality condition in the xplan and returns an object that
	 * encapsulates the equality. The equality must have exactly two column
	 * operands.
	 * 
	 * @param equality
	 * @return the equality condition between the two columns
	 * 
	 * @throws XMLException
	 */
	public static XPlanEqualityCondition parseEqualityCondition(Node equality) throws XMLException {


		String expression = "column";
		XPath xpath = XPathFactory.newInstance().newXPath();

		try {

			// Only direct column children count; columns nested deeper in the equality are
			// ignored.
			NodeList res = (NodeList) xpath.evaluate(expression, equality, XPathConstants.NODESET);

			XPlanVariable rezult [] = new XPlanVariable[res.getLength()];

			// develop the equality condition
			for (int i = 0; i < res.getLength(); i++) {
				String columnName = ((Element)res.item(i)).getAttribute("name");
				String tableName = ((Element)res.item(i)).getAttribute("table");
				rezult[i] = new XPlanVariable(tableName, columnName);
			}


			// Fewer than two columns also fails here, despite the message; the null checks cannot
			// trigger since every slot is filled above.
			if(rezult.length != 2 || rezult[0] == null || rezult[1] == null) {
				throw XMLExceptionFactory.internalError("Invalid equality specification in the XPlan: more than two variables were found. ");
			} else {
				return new XPlanEqualityCondition(rezult[0], rezult[1]);
			}
		} catch (XPathExpressionException e) {
			throw XMLExceptionFactory.xplanGenerationException(e.getLocalizedMessage());
		}


	}

	/**
	 * Returns all variable equalities in a PLAN.
	 * 
	 * @param xplan the root of an xplan
	 * @return
	 * @throws XMLException 
	 */
	public static Node[] getAllVariableEqualities(Node xplan) throws XMLException   {
		List<Node> result = new LinkedList<Node>();

		XPath xpath = XPathFactory.newInstance().newXPath();
		// Returns equalities from the whole owner document, whatever node of it is passed.
		String expression = "//equality";
		try {
			NodeList res = (NodeList) xpath.evaluate(expression, xplan, XPathConstants.NODESET);
			for (int i = 0; i < res.getLength(); i++) {
				result.add(res.item(i));
			}

			return result.toArray(new Node[result.size()]);


		} catch (XPathExpressionException e) {
			throw XMLExceptionFactory.xplanGenerationException(e.getLocalizedMessage());
		}

	}


	/**
	 * Returns the name attribute of each column under the project node's columns child, in
	 * document order.
	 */
	public static String[] getColumnsFromProjectNode(Node projectNode) throws XMLException {
		List<String> columns = new LinkedList<String>();

		XPath xpath = XPathFactory.newInstance().newXPath();
		String expression = "columns/column/@name";
		try {
			NodeList nodes = (NodeList) xpath.evaluate(expression, projectNode, XPathConstants.NODESET);

			for (int i = 0; i < nodes.getLength(); i++) {
				String name = nodes.item(i).getTextContent();
				columns.add(name);
			}

			return columns.toArray(new String[columns.size()]);

		} catch (XPathExpressionException e) {
			throw XMLExceptionFactory.xplanGenerationException(e.getLocalizedMessage());
		}
	}

	/**
	 * Maps an XPlan element name to a numeric code; unknown names give -1. The codes are not in
	 * document-nesting order, so compare by value only.
	 */
	public static int getNodeType(Node node) {
		if("plan".equals(node.getNodeName())) {
			return XPlanConstants.XPLAN_PLAN_TYPE;
		}
		if("project".equals(node.getNodeName())) {
			return XPlanConstants.XPLAN_PROJECT_TYPE;
		}
		if("columns".equals(node.getNodeName())) {
			return XPlanConstants.XPLAN_PROJECT_COLUMNS_TYPE;
		}
		if("column".equals(node.getNodeName())) {
			return XPlanConstants.XPLAN_PROJECT_COLUMN_TYPE;
		}
		if("boundVariable".equals(node.getNodeName())) {
			return XPlanConstants.XPLAN_BOUNDVARIABLE_TYPE;
		}
		if("bindings".equals(node.getNodeName())) {
			return XPlanConstants.XPLAN_BINDINGS_TYPE;
		}
		if("scan".equals(node.getNodeName())) {
			return XPlanConstants.XPLAN_SCAN_TYPE;
		}

		if("sjoin".equals(node.getNodeName())) {
			return XPlanConstants.XPLAN_JOIN_TYPE;
		}

		if("sloj".equals(node.getNodeName())) {
			return XPlanConstants.XPLAN_LOJ_TYPE;
		}

		if("equality".equals(node.getNodeName())) {
			return XPlanConstants.XPLAN_EQUALITY_COLUMN_TYPE;
		}

		return -1;
	}
}
