package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.optimizer.CacheNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheReferenceNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.StarSemiJoinNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNodeType;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.TreeMap;

/**
 * This class is the implementation of CQG interface.
 */
public class CQGImpl implements CQG
{
    /**
     * Holds the CQG nodes.
     **/
    private List<CQGNode> nodes;

    /**
     * Holds the CQG links.
     **/
    private List<CQGLink> links;

    /**
     * Next node number; each createCQGNode call takes the current value and increments it, so
     * created nodes get 0, 1, 2 and so on.
     */
    private int index = 0;

    /**
     * The query context containing all the runtime data of query being optimized.
     */
    private QueryContext queryContext;

    /**
     * Reference to the source plan tree.
     */
    private PlanTree planTree;
    
    /**
     * The root node of the graph (if already set BY SETROOT). Otherwise, it's the first node.
     * This root could have parent (cache node case) or not (other cases).
     * This object is set when setRoot is called, or getRoot first call.
     */
    private CQGNode root = null;
    
    /**
     * Contains the cache nodes inside this graph, mapped with their id. At
     * the end of the graph creation, nodes are here in the order of their ids.
     */
    private TreeMap<Integer, CQGNode> cacheNodeMap;
    

    /**
     * The basic constructor.
     * 
     * @param planTree The source plan tree
     */
    public CQGImpl(PlanTree planTree)
    {
        this.nodes = new ArrayList<CQGNode>();
        this.links = new ArrayList<CQGLink>();
        this.cacheNodeMap = new TreeMap<Integer, CQGNode>();
        this.planTree = planTree;

        this.queryContext = planTree.getQueryContext();
    }

    /**
     * Helper method to add an AQG to the graph
     */
    public CQGNode createCQGNode(AQG aqg)
    {
        CQGNode node = new AQGCQGNodeImpl(this, index++, aqg);
        nodes.add(node);

        return node;
    }

    /**
     * Helper method to add a plan node to the graph
     */
    public CQGNode createCQGNode(PlanNode plannode)
    {
        CQGNode node = new PlanNodeCQGNodeImpl(this, index++, plannode);
        nodes.add(node);
        // Cache nodes are also indexed by their cache id so cache references can find them.
        if (CQGNodeType.getType(node) == CQGNodeType.CACHE)
        {
            int id = ((CacheNode) plannode).getId();
            this.cacheNodeMap.put(id, node);
        }

        return node;
    }

    /**
     * Adds a CQG node to this graph.
     * 
     * @param node the node to be added.
     */
    public void addNode(CQGNode node)
    {
        nodes.add(node);
    }

    /**
     * Creates an link between two CQGNodes
     */
    public void addLink(CQGNode source, CQGNode destination)
    {
        // The link is recorded on both ends and in the graph list; removeLink undoes all three.
        CQGLink link = new CQGLink(source, destination);
        ((AbstractCQGNodeImpl) destination).addIncomingLink(link);
        ((AbstractCQGNodeImpl) source).addOutgoingLink(link);

        links.add(link);
    }

    /**
     * Removes an incoming and outgoing link between two CQGNodes
     */
    public void removeLink(CQGNode source, CQGNode destination, CQGLink link)
    {
        links.remove(link);
        ((AbstractCQGNodeImpl) destination).removeIncomingLink(link);
        ((AbstractCQGNodeImpl) source).removeOutgoingLink(link);
    }

    /**
     * Remove a node from this graph. And removes it from cache map (if it's a cache node). Reset root reference if it's the root node.
     * 
     * @param node the node to be removed.
     */
    public void removeNode(CQGNode node)
    {
        this.nodes.remove(node);
        // Removes the node from the values view, which also drops its map entry.
        this.cacheNodeMap.values().remove(node);
        // Clears the stored root so the next getRoot recomputes it.
        if (node == this.root)
        {
            this.root = null;
        }
    }

    /**
     * Translates to XML
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuffer result = new StringBuffer();

        result.append("<CQG>");
        for (int i = 0; i < nodes.size(); i++)
        {
            result.append("\n");
            result.append(nodes.get(i).toString());
        }

        for (int i = 0; i < links.size(); i++)
        {
            result.append("\n");
            result.append(links.get(i).toString());
        }

        result.append("\n");

        result.append("</CQG>");

        return result.toString();
    }

    /**
     * Return the root node of the CQG.
     * It could return a CacheNode if there it's a subgraph.
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQG#getRoot()
     */
    public CQGNode getRoot()
    {
        // if root has been already calculated, just returns it.
        if (this.root != null)
            return this.root;
        // if there are no nodes returns null.
        if (nodes.size() == 0)
            return null;
        // starts from the first node, get its parent until we find the root.
        this.root = this.nodes.get(0);
        // Climbs parents from the first node created; the last node without a parent is cached as
        // the root until removed or replaced by setRoot.
        CQGNode parent = root.getParentNode();
        while (parent != null)
        {
            this.root = parent;
            parent = root.getParentNode();
        }

        return this.root;
    }

    /**
     * Internal method that can set the root of this CQG, could be used inside optimisation time. Arbitrary chose (possibly not the original root).
     * 
     * @param node the node to be set in the root of the graph;
     */
    public void setRoot(CQGNode node)
    {
        this.root = node;
    }

    /**
     * 
     * {@inheritDoc}
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQG#toStack()
     */
    public Stack<CQGNode> toStack() throws LeSelectException
    {
        // Breadth-first walk from the root; the result stack holds parents below their children.
        List<CQGNode> delta = new ArrayList<CQGNode>();
        Stack<CQGNode> result = new Stack<CQGNode>();

        delta.add(this.getRoot());

        while (!delta.isEmpty())
        {
            CQGNode cNode = delta.remove(0);

            // A node whose parent, or a referencing cache node, is still waiting is moved to the
            // end of the queue and retried later.
            boolean cacheNodeNotAdded = containParentNode(cNode, delta);

            if (cacheNodeNotAdded)
            {
                delta.add(cNode);
                continue;
            }

            result.push(cNode);

            // Children are queued in outgoing-link order.
            for (int i = 0; i < cNode.getOutgoingLinks().length; i++)
                delta.add((cNode.getOutgoingLinks())[i].getDestination());
        }

        return result;
    }

    /**
     * 
     * {@inheritDoc}
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQG#toStackFrom(com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode)
     */
    public Stack<CQGNode> toStackFrom(CQGNode cqgNode) throws LeSelectException
    {
        List<CQGNode> delta = new ArrayList<CQGNode>();
        Stack<CQGNode> result = new Stack<CQGNode>();
        Stack<CQGNode> cacheRefNodes = new Stack<CQGNode>();

        delta.add(this.getRoot());

        while (!delta.isEmpty())
        {
            CQGNode cNode = delta.remove(0);
            // Here the test is against nodes still queued, and deferred nodes are
            // appended after the walk.
            boolean cacheNodeNotAdded = containParentNode(cNode, delta);
            if (cacheNodeNotAdded)
            {
                cacheRefNodes.add(cNode);
            }
            else
            {
                result.push(cNode);
                for (int i = 0; i < cNode.getOutgoingLinks().length; i++)
                    delta.add((cNode.getOutgoingLinks())[i].getDestination());
            }
            // if we are in the middle of graph, stop here.
            if (cNode.equals(cqgNode))
                break;
        }
        result.addAll(cacheRefNodes);
        return result;
    }
    


    /**
     * 
     * {@inheritDoc}
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQG#getTopDownTraversalTo(com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode)
     */
    public Stack<CQGNode> getTopDownTraversalTo(CQGNode toNode) throws LeSelectException
    {
        Stack<CQGNode> stack = new Stack<CQGNode>();

        // get the root of the CQG.
        CQGNode current = toNode.getCQG().getRoot();

        // Walks incoming links upward from the root, adding each source except cache references;
        // the index loop picks up nodes added during iteration.
        stack.add(current);

        for (int i = 0; i < stack.size(); i++)
        {
            CQGLink[] links = stack.get(i).getIncomingLinks();

            for (CQGLink link : links)
            {
                CQGNode source = link.getSource();

                if (CQGNodeType.getType(source) != CQGNodeType.CACHE_REFERENCE)
                    stack.add(source);
            }
        }
        return stack;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQG#getTopDownTraversalFrom(com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode)
     */
    public Stack<CQGNode> getTopDownTraversalFrom(CQGNode start) throws LeSelectException
    {
        // Orders the reachable nodes so a node comes after its parent, deferring any node whose
        // parent or referencing node is still unplaced.
        List<CQGNode> nonOrdered = getNonOrderedTopDownFrom(start);
        List<CQGNode> orderedResult = new ArrayList<CQGNode>();
        orderedResult.add(start);
        // The start node goes first regardless of its parent.
        nonOrdered.remove(start);
        while (!nonOrdered.isEmpty())
        {
            CQGNode curNode = nonOrdered.remove(0);
            if (containParentNode(curNode, nonOrdered))
            {
                nonOrdered.add(curNode);
            }
            else
            {
                orderedResult.add(curNode);
            }
        }
        Stack<CQGNode> stack = new Stack<CQGNode>();
        // Pushed in reverse, so the start node ends on top of the stack and pops first.
        for (int i = orderedResult.size() - 1; i >= 0; i--)
        {
            stack.push(orderedResult.get(i));
        }
        return stack;
    }

    /**
     * Tells if the given node aNode contains his parent in given node list.
     * 
     * @param aNode the node to test.
     * @param nodes the node list containing the the possible parent nodes.
     * @return true if aNode contains is parent in nodes list else false.
     */
    private boolean containParentNode(CQGNode aNode, List<CQGNode> nodes)
    {
        // A node without a parent never waits.
        CQGNode parent = aNode.getParentNode();
        if (parent == null)
            return false;

        if (nodes.contains(parent))
            return true;

        // check if the node is a cache and a cacheRef is in the list
        if (CQGNodeType.getType(aNode) != CQGNodeType.CACHE)
            return false;

        CacheNode cacheNode = ((CacheNode) ((PlanNodeCQGNodeImpl) aNode).getPlanNode());
        int cacheID = cacheNode.getId();
        for (CQGNode nodeL : nodes)
        {
            // CacheRef case
            if (CQGNodeType.getType(nodeL) == CQGNodeType.CACHE_REFERENCE)
            {
                int cacheIDNodeL = ((CacheReferenceNodeImpl) ((PlanNodeCQGNodeImpl) nodeL).getPlanNode()).getCacheId();
                if (cacheID == cacheIDNodeL)
                    return true;
            }
            // STAR Semi -Join case.
            else
                if (CQGNodeType.getType(nodeL) == CQGNodeType.STAR_SEMI_JOIN)
                {
                    // Each dimension of a star semi-join is cast to a cache reference; a dimension
                    // of another kind throws ClassCastException.
                    PlanNode[] dims = ((StarSemiJoinNodeImpl) ((PlanNodeCQGNodeImpl) nodeL).getPlanNode()).getDimensions();
                    for (int d = 0; d < dims.length; d++)
                    {
                        int cacheID2 = ((CacheReferenceNodeImpl) dims[d]).getCacheId();
                        if (cacheID == cacheID2)
                            return true;
                    }
                }

        }
        return false;
    }

    /**
     * Returns the elements of the CQG reachable from a given root, including the cache nodes pointed to by cache references.
     * 
     * @param root the root
     * @return the unordered CQGNode list.
     */
    private List<CQGNode> getNonOrderedTopDownFrom(CQGNode root) throws LeSelectException
    {
        List<CQGNode> result = new ArrayList<CQGNode>();
        List<CQGNode> nodesToVisit = new ArrayList<CQGNode>();
        nodesToVisit.add(root);
        while (!nodesToVisit.isEmpty())
        {
            CQGNode currNode = nodesToVisit.remove(0);
            // A node seen twice is tolerated only for cache nodes, reached through several
            // references; any other repeat is treated as a cycle and raised as an internal error.
            if (result.contains(currNode))
            { 
                // if the current node is a cache, it's could be attached to several cacheRef nodes we will visit 
                // outgoing links serveral times.
                if (CQGNodeType.getType(currNode) == CQGNodeType.CACHE)
                    continue;
                // Else it's a real cycle.
                else
                    throw new LeSelectInternalException("Invalid optimization plan: there is a cycle");
            }
            result.add(currNode);
            nodesToVisit.addAll(currNode.getSubNodes());
            // Special cases for Cache Reference and Star semi-join.
            // They point to a CacheNode hidden by a planNode
            // so we need to retrieve CacheNode and add it to list.
            if (CQGNodeType.getType(currNode) == CQGNodeType.CACHE_REFERENCE)
            {
                int cacheID = ((CacheReferenceNodeImpl) ((PlanNodeCQGNodeImpl) currNode).getPlanNode()).getCacheId();
                // A cache reference reaches its cache through the id map, not a link; the cache is
                // queued and skipped later if already visited.
                CQGNode cache = currNode.getCQG().getCacheNodesMap().get(cacheID);
                nodesToVisit.add(cache);
            }
            if (CQGNodeType.getType(currNode) == CQGNodeType.STAR_SEMI_JOIN)
            {
                PlanNode[] dims = ((StarSemiJoinNodeImpl) ((PlanNodeCQGNodeImpl) currNode).getPlanNode()).getDimensions();
                for (int d = 0; d < dims.length; d++)
                {
                    int cacheID = ((CacheReferenceNodeImpl) dims[d]).getCacheId();
                    CQGNode cacheNode = currNode.getCQG().getCacheNodesMap().get(cacheID);
                    // Each cache is queued at most once per pending pass from the dimensions.
                    if (!nodesToVisit.contains(cacheNode))
                        nodesToVisit.add(cacheNode);
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQG#getBottomUpTraversalTo(com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode)
     */
    public Stack<CQGNode> getBottomUpTraversalTo(CQGNode toNode) throws LeSelectException
    {
        // Popping the top-down stack into a new stack reverses the order, so the given node ends
        // at the bottom.
        Stack<CQGNode> bottomUp = new Stack<CQGNode>();
        Stack<CQGNode> topDown = getTopDownTraversalFrom(toNode);
        while (!topDown.isEmpty())
        {
            CQGNode node = topDown.pop();

            bottomUp.push(node);
        }
        return bottomUp;
    }
    
    /**
     * Returns the CQG node wrapping the given AQG, or null if there is none.
     */
	public CQGNode getCQGNodeByAQG(AQG aqg)
	{
		for(CQGNode node : nodes)
		{
			if(node instanceof AQGCQGNodeImpl)
			{
				// Compared by identity; returns the first match.
				if(((AQGCQGNodeImpl)node).getAQG() == aqg)
				{
					return node;
				}
			}
		}
		return null;
	}

    /**
     * Returns the context of the query.
     * @return the context of the query.
     */
    public QueryContext getQueryContext()
    {
        return this.queryContext;
    }
    
    /**
     * Returns the source plan tree.
     * @return the source plan tree.
     */
    public PlanTree getPlanTree()
    {
        return this.planTree;
    }
    
    /**
     * Translates to XML, showing the annotations of the given type.
     */
    public String toXMLAnnotationString(CQGAnnotationType annotationType)
    {
        StringBuffer result = new StringBuffer();
        result.append("<CQG>");
        for (int i = 0; i < nodes.size(); i++)
        {
            result.append("\n");
            result.append(nodes.get(i).toXMLAnnotationString(annotationType));
        }
        for (int i = 0; i < links.size(); i++)
        {
            result.append("\n");
            result.append(links.get(i).toString());
        }
        result.append("\n");
        result.append("</CQG>");
        
        return result.toString();

    }

    /**
     * Returns the cache node with the given id, or null.
     */
    public CQGNode getCacheNode(Integer id)
    {
        return this.cacheNodeMap.get(id);
    }

    /**
     * Returns the map of cache nodes.
     * @return the cache node map.
     */
	public TreeMap<Integer, CQGNode> getCacheNodesMap()
	{
		// Returns the live map; changes made by callers affect this graph.
		return this.cacheNodeMap;
	}
}
