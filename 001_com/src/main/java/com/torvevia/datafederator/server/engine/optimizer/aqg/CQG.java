package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.Stack;
import java.util.TreeMap;

/**
 * Interface for classes containing the Context Query Graph for a query.
 * 
 * CQG is a special graph containing nodes and links which is
 * equipped with some traversal methods.
 */
public interface CQG {
	
	/********************************************************/
	/** GETTER AND SETTER METHODS ONLY used by CQGBuilder **/

	/**
	 * Add specified node to the initial list of CQG nodes 
	 * Even if node linked with other node, it can be recover by 
	 * this list
	 * 
	 * @param node CQGNode to add
	 */
	public void addNode(CQGNode node);
	
	/** END OF GETTER AND SETTER METHODS ONLY USED BY CQGBuilder **/
	/*************************************************************/
	
	/** 
	 * Get the queryContext associated to the CQG
	 * 
	 * @return the query context
	 */
	public QueryContext getQueryContext();
	
	/**
	 * Get the equivalent plan for the CQG
	 * 
	 * @return plan, if no plan is built return null
	 */
	public PlanTree getPlanTree();
	
	/**
	 * Prints the CQG as an xml string
	 * 
	 * @param type
	 *           the type of annotation that will be displayed with nodes
	 * @return the xml string representation
	 */
	public String toXMLAnnotationString(CQGAnnotationType type);
		
	/** 
	 * Get the root node
	 * 
	 * @return the root of the graph
	 */
	public CQGNode getRoot();
	
	/**
	 * Return a stack which contains the reference of all the CQG nodes
	 * ordered in such a way that if you pop them one by one you get
	 * the leaves first and the root last
	 * 
	 * @return a stack of CQGNode
	 * @throws LeSelectException 
	 */
	public Stack<CQGNode> toStack() throws LeSelectException;
	
	
	/** Same as toStack but begins at startNode instead of root
	 * 
	 * @param startNode the node to start from
	 * @return a stack of CQGNode
	 * @throws LeSelectException
	 */
	public Stack<CQGNode> toStackFrom(CQGNode startNode) throws LeSelectException;
	
	/**
	 * Returns a list of CacheNodes generated into the CQG graph during block conversion
	 * Note that this will not contain all Cache nodes if their order has been changed
	 * during the conversion process.
	 * Example, a table scan belonging to 2 cache nodes, feeding the first will be considered
	 * a Cache node, but the table scan itself for the second cache node will still be a table
	 * scan access.
	 * This list is used to build the final sorted list of cache nodes for the plan.
	 * 
	 * 
	 * @return the list of cache nodes
	 */
	public TreeMap<Integer, CQGNode> getCacheNodesMap();

	/**  
	 * Same as toStack but returns a list containing the fromNode and every nodes
	 *  between the root and fromNode.
	 * 
	 * @param from the node to start from
	 * @return list of CQGNode between the root and fromNode
	 * @throws LeSelectException 
	 */
	public Stack<CQGNode> getTopDownTraversalFrom(CQGNode from) throws LeSelectException;
	
	/**  
	 * Same as toStack but returns a list containing the targetNode and every nodes
	 *  between leaves and targetNode
	 * 
	 * @param target
	 * @return list of CQGNode between leaves and targetNode
	 * @throws LeSelectException 
	 */
	public Stack<CQGNode> getTopDownTraversalTo(CQGNode target) throws LeSelectException;
	
	/**  
	 * Same as toStack but returns a list containing the targetNode and every nodes
	 * between leaves and target node.
	 * But the returned list is build from the end to the start.
	 * So the first elements are targetNode childs, and leaves are at the end.
	 * 
	 * @param target
	 * @return list of CQGNode between leaves and targetNode in a bottom up traversal
	 * @throws LeSelectException 
	 */
	public Stack<CQGNode> getBottomUpTraversalTo(CQGNode target) throws LeSelectException;
	
}
