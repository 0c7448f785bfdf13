/*
 * Static helpers that create XPlan DOM elements in a given Document, using the tag and attribute
 * names from XPlanConstants. They cover plan, project, scan, bindings, join, left outer join,
 * equality, bound variable and column elements. The helpers only create nodes; callers build the
 * tree by appending the returned nodes. addBoundVarsToBindingNode gathers boundVariable elements
 * under a bindings node, and createProjectNode turns each projected column string into a node
 * through XPlanTools. Most of the elements start with an empty text child.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;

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

/**
 * List of functions used to create DOM nodes corresponding to the XPLAN nodes.
 * 
 */
public class XPlanFactory {

  /**
   * The name and table attributes are copied from the variable element, and the value becomes the
   * element text after outer quotes are stripped.
   */
  public static Node createBoundVariable(Document document, Element variable, String value) {
    
    String variableName = variable.getAttribute(XPlanConstants.XPLAN_VARIABLE_NAME_ATTRIBUTE);
    String tableName = variable.getAttribute(XPlanConstants.XPLAN_TABLE_NAME_ATTRIBUTE);
    Element element = document.createElement( XPlanConstants.XPLAN_BOUND_VARIABLE_ELEMENT);
    Node data = document.createTextNode(normalizeValue(value));
    element.appendChild(data);
    
    // The attribute value is set by appending a text node to the Attr, which gives the same value
    // as setAttribute.
    Attr name = document.createAttribute(XPlanConstants.XPLAN_BOUND_VARIABLE_NAME_ATTRIBUTE );
    Node nameData = document.createTextNode(variableName);
    name.appendChild(nameData);
    element.setAttributeNode(name);

    Attr table = document.createAttribute(XPlanConstants.XPLAN_TABLE_NAME_ATTRIBUTE );
    Node tableData = document.createTextNode(tableName);
    table.appendChild(tableData);
    element.setAttributeNode(table);

    return element;
  }

  public static Element createEqualityNode(
      Document document ) {
    return document.createElement(XPlanConstants.XPLAN_EQUALITY_ELEMENT );
  }

  public static Node createVariableName(Document document, String variableName, String tableName) {
    
    Element element = document.createElement(XPlanConstants.XPLAN_PROJECT_COLUMN_ELEMENT );
    // An empty text child, like the other container elements built here.
    Node data = document.createTextNode("");
    element.appendChild(data);
    
    Attr name = document.createAttribute(XPlanConstants.XPLAN_PROJECT_COLUMN_NAME_ATTRIBUTE );
    Node nameData = document.createTextNode(variableName);
    name.appendChild(nameData);
    element.setAttributeNode(name);

    Attr table = document.createAttribute(XPlanConstants.XPLAN_TABLE_NAME_ATTRIBUTE );
    Node tableData = document.createTextNode(tableName);
    table.appendChild(tableData);
    element.setAttributeNode(table);
    return element;
  }

  /**
   * Strips one pair of enclosing single quotes. "'abc'" becomes "abc", and "'O''Brien'" becomes
   * "O''Brien" with the inner quotes kept, while "abc" and "'abc" come back unchanged.
   */
  private static String normalizeValue(String value) {
    if (value.startsWith("'") && value.endsWith("'")) {
      return value.substring(value.indexOf("'") + 1,
          value.lastIndexOf("'"));
    }
    else
      return value;
  }

  public static Node createScanNode(Document document, String tableName) {
    Element element = document.createElement(XPlanConstants.XPLAN_SCAN_ELEMENT );
    Attr name = document.createAttribute(XPlanConstants.XPLAN_TABLE_NAME_ATTRIBUTE );
    Node data = document.createTextNode("");
    element.appendChild(data);
    Node nameData = document.createTextNode(tableName);
    name.appendChild(nameData);
    element.setAttributeNode(name);
    return element;
  }

  public static Node createScanBindingsNode(Document document) {
    Element element = document.createElement(XPlanConstants.XPLAN_BINDINGS_ELEMENT );
    Node data = document.createTextNode("");
    element.appendChild(data);
    return element;
  }

  /**
   * Append the boundVariable(s) to the bindings node.
   */
  public static void addBoundVarsToBindingNode(Node bindingNode,Node boundVariable) throws XMLException {
    // A node already named boundVariable is appended as is; any other node is searched for
    // boundVariable descendants instead.
    if( XPlanConstants.XPLAN_BOUND_VARIABLE_ELEMENT.equals(boundVariable.getNodeName())){
      bindingNode.appendChild(boundVariable);
    }
    else {
      // then it should be a node containing one or several other nodes named boundVariable.
      XPath xpath = XPathFactory.newInstance().newXPath();
      // ".//boundVariable" finds matches only under the given node.
      String expression = ".//"+XPlanConstants.XPLAN_BOUND_VARIABLE_ELEMENT;
      try {
        // appendChild moves each matched node from its old parent into bindingNode, so the matches
        // leave the node passed in.
        NodeList nodes = (NodeList)xpath.evaluate(expression,boundVariable,
            XPathConstants.NODESET);
        
        for (int i=0;i<nodes.getLength();i++) {
          bindingNode.appendChild(nodes.item(i));
        }
      } catch (XPathExpressionException e) {
        // XPath evaluation errors are rethrown as XPlan generation exceptions with the same
        // message.
        throw XMLExceptionFactory.xplanGenerationException(e.getLocalizedMessage());
      }
    }
  }

  public static Node createProjectNode(DocumentBuilder builder, Document document, String[] projectedColumns) throws XMLException {
    Element element = document.createElement(XPlanConstants.XPLAN_PROJECT_ELEMENT );
    Node data = document.createTextNode("");
    element.appendChild(data);
    
    Element columnsElement = document.createElement(XPlanConstants.XPLAN_PROJECT_COLUMNS_ELEMENT );
    Node data2 = document.createTextNode("");
    columnsElement.appendChild(data2);

    // Columns are parsed and appended in array order; a parse failure is rethrown as an XPlan
    // generation exception with the same message.
    for (int i=0;i<projectedColumns.length;i++){
      try {
        Node column = XPlanTools.createXPlanNodeFromString(builder,document,projectedColumns[i]);
        columnsElement.appendChild(column);
      } catch (XMLException e) {
        throw XMLExceptionFactory.xplanGenerationException(e.getLocalizedMessage());
      }
    }
    // The result nests as project, then columns, then one node for each projected column.
    element.appendChild(columnsElement);
    return element;
  }

  public static Node createJoinNode(Document document) {
    Element element = document.createElement(XPlanConstants.XPLAN_JOIN_ELEMENT );
    Node data = document.createTextNode("");
    element.appendChild(data);
    return element;
  }

  public static Node createLOJNode(Document document) {
    Element element = document.createElement(XPlanConstants.XPLAN_LOJ_ELEMENT );
    Node data = document.createTextNode("");
    element.appendChild(data);
    return element;
  }

  public static Node createXPlanNode(Document document) {
    Element element = document.createElement(XPlanConstants.XPLAN_PLAN_ELEMENT );
    Node data = document.createTextNode("");
    element.appendChild(data);
    return element;
  }
}
