package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.XMLNodeTree;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * Tools class to get XMLNode lists easily
 *
 */
public class XMLNodeTools {

	/**
	 * gives the list of leaf XMLNode of an XMLNodeTree
	 * @param root the root of the mapping
	 * @return an array containing the leaves
	 * @throws Exception 
	 */	
	static XMLNodeTree[] getNodeLeaves(XMLNodeTree root) throws Exception{
		// leaves and paths are filled in step, one entry each, but only leaves is returned here.
		List<XMLNodeTree> leaves = new LinkedList<XMLNodeTree>();
		List<String> paths = new LinkedList<String>();
		Stack<String> ancs = new Stack<>();
		getRecLeaves(root,ancs,leaves,paths);
		return leaves.toArray(new XMLNodeTree[leaves.size()]);
	}

	/**
	 * gives the list of leaf XMLNode of an XMLNodeTree
	 * @param root the root of the mapping
	 * @return an array containing the leaves
	 * @throws Exception 
	 */	
	static XMLNodeTreeLeaf[] getLeaves(XMLNodeTree root) throws Exception{
		List<XMLNodeTree> leaves = new LinkedList<XMLNodeTree>();
		List<String> paths = new LinkedList<String>();
		Stack<String> ancs = new Stack<>();
		getRecLeaves(root,ancs,leaves,paths);
		List<XMLNodeTreeLeaf> ls = new LinkedList<XMLNodeTreeLeaf>();
		// Relies on leaves and paths having the same length and order; each leaf is paired with
		// the path at its index.
		for(int i=0;i<leaves.size();i++)
			ls.add(new XMLNodeTreeLeaf(leaves.get(i),paths.get(i)));
		return ls.toArray(new XMLNodeTreeLeaf[ls.size()]);
	}	
	
	/**
	 * recursively gives the list of leaf XMLNode of an XMLNodeTree
	 * @param root the current XMLNodeTree of the recursive call
	 * @param leaves the list of leaves to be filled
	 * @throws Exception 
	 */		
	private static void getRecLeaves(XMLNodeTree root, Stack<String> ancs, List<XMLNodeTree> leaves, List<String> paths) throws Exception {
		if (root == null) return;
		// Every node in the tree must be an XMLNodeTreeImpl, or this cast throws
		// ClassCastException.
		XMLNodeTreeImpl cur = (XMLNodeTreeImpl)root;

		// init runs before the children are read, because the child lists below are read from the
		// node.
		cur.init();

		// stop on a node already among its ancestors to avoid an infinite loop
		if (ancs.contains(root.getName())) {
			return;
		}
		
		//add any XMLAttributes children
		ancs.push(root.getName());
		boolean hadAttribute = false, hadElement = false;
		XMLNodeTree[] xmlAttributes =  root.getXMLAttributesChildNodes();
		if (xmlAttributes != null) {
			for (int i = 0; i < xmlAttributes.length; i++) {
				hadAttribute = true;
				leaves.add(xmlAttributes[i]);
				paths.add(getAttributePathFromStack(xmlAttributes[i].getName(),ancs));
			}
		}
		//rec call on any children
		XMLNodeTree[] childNodes =  root.getXMLElementChildNodes();
		if (childNodes != null) {
			for (int i = 0; i < childNodes.length; i++) {
				((XMLNodeTreeImpl)childNodes[i]).init();
				hadElement = true;

				XMLNodeTree[] atts =  childNodes[i].getXMLAttributesChildNodes();
				XMLNodeTree[] descs =  childNodes[i].getXMLElementChildNodes();
				
				// A child with attributes or elements is recursed into; one without them is
				// recorded here as a leaf, without recursion.
				if ((atts != null && atts.length > 0) ||
					(descs != null && descs.length > 0)) {
					getRecLeaves(childNodes[i], ancs, leaves, paths);
				}
				else {
					//it is a leaf -- adding it to leaves
					leaves.add(childNodes[i]);
					paths.add(getElementPathFromStack(childNodes[i].getName(),ancs));
				}
			}
			
		}
		//if no attribute nor element, then the current node is a leaf
		if (!hadElement && !hadAttribute) {
			leaves.add(root);			
			paths.add(getPathFromStack(ancs).toString());
		}
		// Must match the push above so sibling paths do not inherit this node; the early return
		// comes before the push, so it needs no pop.
		ancs.pop();
	}
	/**
	 * get the XPATH of the node from its ancestors stack
	 */	
	private static StringBuffer getPathFromStack(Stack<String> elementStack)
	{
		// Stack elements run from bottom to top, so the path goes from root down, e.g.
		// ["root","item"] gives "/root/item".
		Enumeration<String> els = elementStack.elements();
		StringBuffer path = new StringBuffer();
		while (els.hasMoreElements()) {
			path.append("/" + els.nextElement());
		}
		return path;
	}

	/**
	 * get the attribute XPATH of the node from its ancestors stack
	 */	
	private static String getAttributePathFromStack(String attName, Stack<String> elementStack)
	{
		StringBuffer path = getPathFromStack(elementStack);
		path.append("/@" + attName);
		return path.toString();
	}

	/**
	 * get the node XPATH of the node from its ancestors stack
	 */	
	private static String getElementPathFromStack(String elementName, Stack<String> elementStack)
	{
		StringBuffer path = getPathFromStack(elementStack);
		path.append("/" + elementName);
		return path.toString();
	}
	
}
