/*
 * Builds an executable plan tree from a CQG by converting its nodes bottom-up. Each result is
 * stored in a map from CQG node to plan node, and parents take their children's plans out of that
 * map. Plain CQG nodes reuse their own plan node and get their children attached as subnodes,
 * while AQG nodes are rebuilt block by block through a coloring scheme. In that scheme each block
 * expression starts as its own colored group holding a cartesian product of its leaf plans; eval,
 * filter and left outer join nodes are then stacked on a group's plan once their inputs carry the
 * group's color, and each join merges the nullable group into the preserved one.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.BindingFunctionNode;
import com.torvevia.datafederator.server.engine.optimizer.BindingParameterNode;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanBindingParameterVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Only static methods and no fields, so no state outlives a call.
 */
public class QTFactory
{
	/**
	 * @param inputNode the CQG node to convert into a QT
	 */
	public static PlanNode generateQT(CQGNode inputNode) throws LeSelectException
	{
		
		if (TraceLog.S.wouldTrace())
		{
			TraceLog.S(inputNode);
		}
		
		// Holds the plan built for each processed CQG node; parents remove the entries of children
		// they attach, and the input node's entry is read at the end.
		Map<CQGNode,PlanNode> cqgToQtNode = new HashMap<CQGNode,PlanNode>();
		
		// The stack is popped until empty and each node looks up its children in the map, so the
		// traversal must yield children before their parents.
		Stack<CQGNode> cqgStack = inputNode.getCQG().getBottomUpTraversalTo(inputNode);
		
		while (!cqgStack.isEmpty())
		{
			PlanNode planNode;
			
			CQGNode cqgNode = cqgStack.pop();
			
			// type 0: the node wraps an AQG
			if(cqgNode.getType()==CQGNode.AQG)
			{
				// The AQG branch takes the plans of its blocks' leaves from the same map (see
				// makeCartesianProduct).
				planNode = generateSubTree(((AQGCQGNodeImpl)cqgNode).getAQG(),cqgToQtNode);

				if (TraceLog.S.wouldTrace())
				{
					TraceLog.S("Result for aqg " + cqgNode.toIdString() + " is " + planNode.toAnnotationString());
				}
			}
			else
			{
				// Any node not of type AQG is cast to PlanNodeCQGNodeImpl, so another
				// implementation would fail here with ClassCastException.
				planNode = generateSubTree((PlanNodeCQGNodeImpl)cqgNode,cqgToQtNode);

				if (TraceLog.S.wouldTrace())
				{
					TraceLog.S("Result for cqg " + cqgNode.toIdString() + " is " + planNode.toAnnotationString());
				}
			}
			
			// Stored only after the subtree is built, so parents popped later find it.
			cqgToQtNode.put(cqgNode, planNode);
		}
		return cqgToQtNode.get(inputNode);
	}
	
	/**
	 * Converts the whole CQG by starting from its root node.
	 */
	public static PlanNode generateQT(CQG cqg) throws LeSelectException
	{
		return generateQT(cqg.getRoot());
	}
	

    /**
     * Attaches the already built plans of a plain CQG node's children, in outgoing-link order, as
     * subnodes of the node's own plan node, and returns that same node. Each child's entry is
     * removed from the map, so each child plan is handed to one parent only.
     */
    private static PlanNode generateSubTree(
        PlanNodeCQGNodeImpl cqgNode,
        Map<CQGNode,PlanNode> cqgToQtNode) 
        throws LeSelectException
    {
        
        CQGLink[] outcomingLinks = cqgNode.getOutgoingLinks();
        
        PlanNode[] qtChildren = new PlanNode[outcomingLinks.length];
        
        for (int i = 0; i < outcomingLinks.length; i++)
        {
            CQGNode cqgChildren = outcomingLinks[i].getDestination();   
            qtChildren[i] = cqgToQtNode.remove(cqgChildren);
        }

        PlanNode planNode = cqgNode.getPlanNode();
        
        if(outcomingLinks.length != qtChildren.length)
        {
            throw new LeSelectInternalException("Error for node: "+planNode.toAnnotationString()+" have "+outcomingLinks.length+" expected "+qtChildren.length);
        }

        // For a leaf the array is empty and setSubnodes is skipped, so the plan node keeps
        // whatever subnodes it already had.
        if(qtChildren.length != 0)
        {
            planNode.setSubnodes(qtChildren);    
        }
        
        return planNode;
    }
	
	  
	/**
	 * Colors a VDG node by attaching an object mark that wraps the BEColor; printNode reads it
	 * back through AQGUtil.getColor.
	 */
	public static void setColor(VDGNode node, BEColor color)
	{
	    VDGObjectMarkImpl mark = new VDGObjectMarkImpl<BEColor>(color);
	    node.attachMark(mark);
	}
	

	/**
	 * One pass over the pending evals: each eval that AQGUtil.hasAllInputMarked accepts under its
	 * block's color is stacked on that color's current group plan, colored, and dropped from the
	 * list afterwards. Returns true if at least one eval was placed, which the caller uses to
	 * detect progress.
	 */
	private static boolean extendByEvals(
	    List<EVDGNode> evals, 
	    Map<BlockExpression, PlanNode> beToQT, 
	    Map<BlockExpression, BEColor> beToColor, 
	    Localization localization)
	    throws LeSelectException
	{
	    List<EVDGNode> coloredEvals = new ArrayList<EVDGNode>();

	    for (EVDGNode eNode : evals)
	    {
	        // The color is looked up by the eval's own block, but the plan is read and written
	        // under color.beRoot, the root of the group that block has been merged into by earlier
	        // outer joins.
	        BEColor color = beToColor.get(eNode.getBlockExpression());
	        if(AQGUtil.hasAllInputMarked(eNode, color))
	        {
	            if (TraceLog.S.wouldTrace())
	            {
	                TraceLog.S("Create E:" + printNode(eNode));
	            }
	            
	            BlockExpression beRoot = color.beRoot;
	            
	            PlanNode root = beToQT.get(beRoot);
	            
	            PlanNode evalNode = makeEvalNode(
	                                    eNode.getPlanEvalVariable(), 
	                                    root,
	                                    localization);	         
	            
	            // Marked at once, so its color is visible to evals checked later in the same pass.
	            setColor(eNode, color);
	            
	            beToQT.put(beRoot, evalNode);
	            coloredEvals.add(eNode);
	        }
	    }
	    
	    // Removal waits until after the loop, because removing from the list while iterating over
	    // it with for-each would throw ConcurrentModificationException.
	    if (!coloredEvals.isEmpty())
	    {
	        // remove the colored evals from the eval list 
	        evals.removeAll(coloredEvals);
	        return true;
	    }
	    
	    return false;
	}


	/**
	 * Same pass as extendByEvals, but for filters. A filter flagged as a binding function becomes
	 * a BindingFunctionNode without localization; any other filter becomes a FilterNode carrying
	 * the AQG's localization.
	 */
	private static boolean extendByFilters(
	    List<FVDGNode> filters,
	    Map<BlockExpression, PlanNode> beToQT,
	    Map<BlockExpression, BEColor> beToColor,
	    Localization localization)
	    throws LeSelectException
	{
	    List<FVDGNode> coloredFilters = new ArrayList<FVDGNode>();

	    for (FVDGNode fNode : filters)
	    {
	        BEColor color = beToColor.get(fNode.getBlockExpression());
	        if(AQGUtil.hasAllInputMarked(fNode, color))
	        {
	            if (TraceLog.S.wouldTrace())
	            {
	                TraceLog.S("Create F:" + printNode(fNode));
	            }
	            
	            BlockExpression beRoot = color.beRoot;
	            
	            PlanNode root = beToQT.get(beRoot);
	            
	            PlanNode filterNode = null; 
	            
	            if(fNode.isBindingFunction())
	            {
	                filterNode = makeBindingFunctionNode(fNode.getDisjunction(), root);
	            }
	            else
	            {
	                filterNode = makeFilterNode(fNode.getDisjunction(), root, localization);
	            }
	             
	            setColor(fNode, color);
	            beToQT.put(beRoot, filterNode);
	            coloredFilters.add(fNode);
	        }
	    }
	    
	    if (!coloredFilters.isEmpty())
	    {
	        // remove the colored filters from the filter list 
	        filters.removeAll(coloredFilters);
	        return true;
	    }
	    
	    return false;
	}


	/**
	 * One pass over the pending left outer joins. A join that AQGUtil.isComplete accepts for the
	 * current colors of its preserved and nullable blocks becomes an OJoinNode, with the preserved
	 * group's plan on the left, the nullable group's plan on the right, and the disjunctions of
	 * all its LOF nodes. The nullable group is then merged into the preserved one, the join's LOF
	 * and LOE nodes take the preserved color, and the join leaves the list. Returns true if any
	 * join was built.
	 */
	private static boolean extendByLojs(
	    List<BlockExtension> lojs,
	    AQG aqg,
	    VDG vdg,
	    Map<BlockExpression, PlanNode> beToQT,
	    Map<BlockExpression, BEColor> beToColor,
	    Localization localization)
	    throws LeSelectException
	{
	    List<BlockExtension> coloredLojs = new ArrayList<BlockExtension>();
	    
	    for (BlockExtension loj : lojs)
	    {
	        BEColor nullableColor = beToColor.get(aqg.getNullableBlock(loj));
	        BEColor preservedColor = beToColor.get(AQGUtil.getPreservedBE(loj));

	        if (AQGUtil.isComplete(loj, preservedColor, nullableColor))									
	        {
	            BlockExpression nullableBERoot = nullableColor.beRoot;
	            BlockExpression preservedBERoot = preservedColor.beRoot;
	            
	            if (TraceLog.S.wouldTrace())
	            {
	                TraceLog.S("Create LOJ:" + loj.getID() + " from preservedBE#" + preservedBERoot.getID() + " and nullBE#" + nullableBERoot.getID());
	            }
	            
	            List<Disjunction> allDisj = new ArrayList<Disjunction>();
	            for( LOFVDGNode lof : vdg.getLof(loj))
	            {
	                allDisj.add(lof.getDisjunction());
	            }

	            PlanNode leftNode = beToQT.get(preservedBERoot);    
	            PlanNode rightNode = beToQT.get(nullableBERoot);    
	            
	            PlanNode lojNode = makeLOJNode(allDisj, leftNode, rightNode, localization);
	            
	            // merge the color of the two blocks of the loj:
	            // blocks colored with the nullable root take the preserved root
	            BlockExpression rootToUpdate = nullableColor.beRoot;
	            // The nullable block's own color is among those updated, so the old root has to be
	            // held before the loop. Example: preserved A (root A), nullable B (root B), and C
	            // (root B from an earlier join); afterwards B and C both have root A, so later
	            // evals on C extend this join's plan.
	            for( BlockExpression be : aqg.getBlockExpressions() )
	            {
	            	BEColor color = beToColor.get(be);
	            	if( color.beRoot == rootToUpdate)
	            	{
	            		color.update(preservedColor.beRoot);
	            	}
	            }
	            
	            // Storing the join under the preserved root makes it the plan every merged block
	            // now reaches through its color.
	            beToQT.put(preservedBERoot, lojNode);
	            
	            // color the disjs and loe	            
	            for (LOFVDGNode lofNode :vdg.getLof(loj))
	            {
	                setColor(lofNode, preservedColor);
	            }
	            for (LOEVDGNode loeNode :vdg.getLoe(loj))
	            {
	                setColor(loeNode, preservedColor);
	            }

	            coloredLojs.add(loj);
	        }
	    }
	    
	    if (!coloredLojs.isEmpty())
	    {
	        // remove the colored lojs from the list
	        lojs.removeAll(coloredLojs);
	        return true;
	    }

	    return false;
	}


	/**
	 * Builds the plan for one AQG. It seeds one colored group per block expression with the
	 * cartesian product of its leaves' plans, then extends groups with evals, filters and outer
	 * joins until all three lists are empty, and returns the plan stored under the root block.
	 */
	private static PlanNode generateSubTree(
	    AQG aqg, Map<CQGNode, PlanNode> cqgToQtNode) 
	    throws LeSelectException
	{
		Localization localization = aqg.getLocalization();
		
		VDG vdg = aqg.getVDG();
		
		final Map<BlockExpression,BEColor> beToColor = new HashMap<BlockExpression, BEColor>();
		final Map<BlockExpression, PlanNode> beToQT = new HashMap<BlockExpression, PlanNode>();
		
		// These lists are drained by the extend passes through removeAll, so they must be
		// modifiable.
		List<EVDGNode> evals = vdg.getEvalAsList();
		List<FVDGNode> filters = vdg.getFiltersAsList();
		List<BlockExtension> lojs = aqg.getBlockExtensionsAsList();
		
		// remove all Marks
		vdg.removeAllMarks();
				
	    // Marks were cleared just above, so colors left on this VDG from an earlier AQG are not
	    // taken as colors of this one.
	    BlockExpression[] beList = aqg.getBlockExpressions();
	    
	    /* give every BE its own color, build its cartesian product QT
	     * and color the V nodes of its leaves with that color */
	    for (int i = 0; i < beList.length; i++)
		{
			BlockExpression be = beList[i];
			
			// make cartesian product for this BE
            CQGNode[] beLeaves = be.getLeaves();
			
			// create a color for this beRoot
			BEColor color = new BEColor(be);
            // Each block starts as the root of its own group; outer joins later merge groups.
            beToColor.put(be, color);
            
            // Consumes the leaves' plans from cqgToQtNode; a block with no leaves gets null here.
            PlanNode subQTi = makeCartesianProduct(beLeaves, cqgToQtNode,localization);
            
            // Only the root block gets binding parameter nodes: one per P node, each wrapping the
            // previous plan, so the last P node in the array ends up outermost.
            if( be == aqg.getRootBlock())
            {
            	// colors all the binding parameters
            	PVDGNode[] pNodes = vdg.getPVariables();
            	
            	for(PVDGNode pNode : pNodes)
            	{
            		subQTi = makeBindingParameterNode(subQTi, pNode.getPlanBindingParameterVariable()); 
            		setColor(pNode, color);
            	}

            }

            // color the V nodes
            for (int j = 0; j < beLeaves.length; j++)
			{
            	// The V nodes produced by each leaf get the block's color, so the extend passes
            	// see them as colored inputs of this group.
            	VDGNode[] vdgNodes = vdg.getVDGLeaves(beLeaves[j]);
            	
            	for (int k = 0; k < vdgNodes.length; k++)
				{
            		setColor(vdgNodes[k], color);
				}
			}
			
			beToQT.put(be, subQTi);
		}
	    
	    
	    // extend the QTs until every E, F and LOJ has been colored
	    while (!evals.isEmpty() || !filters.isEmpty() || !lojs.isEmpty())
		{
	    	// Evals are tried first, filters only when no eval was placed in this pass, and joins
	    	// only when neither was. For example, if one eval is placed, ready filters wait for
	    	// the next pass. Each pass either removes at least one item or throws, so the loop
	    	// ends.
	    	boolean hasColored = false;
	    	
	        hasColored = extendByEvals(evals, beToQT, beToColor, localization);

	        if (!hasColored)
            {	        
	            hasColored = extendByFilters(filters, beToQT, beToColor, localization);

	            if(!hasColored)
	            {	                
	                hasColored = extendByLojs(lojs, aqg, vdg, beToQT, beToColor, localization);

	                if (!hasColored)
	                {
	                    // Items remain but no pass made progress; without this the loop would
	                    // never end.
	                    throw new LeSelectInternalException("cannot color E/F/LOF");
	                }
	            }
            }
		}
	    
	    // the root will contain the whole QT
		return beToQT.get(aqg.getRootBlock());
	}

	
	/**
	 * Combines a block's leaf plans into a left-deep chain of nested-loop join nodes, each
	 * carrying the localization: leaves [a, b, c] give NLJ(NLJ(a, b), c). A single leaf returns
	 * its plan as is and leaves its map entry in place. With two or more leaves, every leaf's plan
	 * is removed from the map. Null or empty input returns null.
	 */
	private static PlanNode makeCartesianProduct(
		CQGNode[] cqtLeaves,
		Map<CQGNode,PlanNode> cqgToQtNode,
		Localization localization) throws LeSelectException
	{
		if(cqtLeaves!= null && cqtLeaves.length != 0)
		{
			if(cqtLeaves.length==1)
			{
				if (TraceLog.S.wouldTrace())
				{
					TraceLog.S("Create QT with " + cqtLeaves[0].getID());
				}
				return cqgToQtNode.get(cqtLeaves[0]);
			}
			else
			{
				PlanNode leftNode = cqgToQtNode.remove(cqtLeaves[0]);
				// Every join in the chain is created from the first leaf's plan tree.
				PlanTree planTree = leftNode.getPlanTree();
				PlanNode result = planTree.createNLJoinNode();
				
				result.setLocalization(localization);
				
				result.setLeftSubnode(leftNode);
				result.setRightSubnode(cqgToQtNode.remove(cqtLeaves[1]));
				
		        for( int i = 2 ; i< cqtLeaves.length; i++)
		        {
		        	if (TraceLog.S.wouldTrace())
		        	{
		        		TraceLog.S("Create CartesianProduct between:" + cqtLeaves[i-1].getID()+ " and "+ cqtLeaves[i].getID());
		        	}
		        
		        	leftNode = result;
		            result = planTree.createNLJoinNode();
		            result.setLeftSubnode(leftNode);
		            result.setRightSubnode(cqgToQtNode.remove(cqtLeaves[i]));
		            
		            result.setLocalization(localization);
		        }
		        
		        return result;
			}
		}
		else
		{
			return null;
		}
	}
			
		

	/**
	 * @param root
	 * @param param
	 * @return the newly created PlanNode
	 * @throws LeSelectException
	 */
	private static PlanNode makeBindingParameterNode(
			PlanNode root,
	        PlanBindingParameterVariable param) 
	        throws LeSelectException
	{
		// The new node is created in the same plan tree as the plan it wraps.
		PlanTree planTree = root.getPlanTree();
	    BindingParameterNode theNode = planTree.createBindingParameterNode(param);	       
	    theNode.setSubnode(root);
	    return theNode;
	}
	

	
	/**
	 * @param theBindingDisjunction
	 * @param root
	 * @return the newly created PlanNode
	 * @throws LeSelectException
	 */
	private static PlanNode makeBindingFunctionNode(
			Disjunction theBindingDisjunction,
			PlanNode root) 
	        throws LeSelectException
	{
	    PlanTree planTree = root.getPlanTree();
	    
	    BindingFunctionNode bindingFunction = planTree.createBindingFunctionNode(theBindingDisjunction); 
	    bindingFunction.setSubnode(root);
	   	    
	    return bindingFunction;    
	}	
	
	/**
	 * @param planEvalVariable
	 * @param root
	 * @param localization
	 * @return the newly created PlanNode
	 * @throws LeSelectException
	 */
	private static PlanNode makeEvalNode(
			PlanEvalVariable planEvalVariable, 
			PlanNode root, 
			Localization localization) 
	        throws LeSelectException
	{
		// Unlike the other builders, this one takes the plan tree from the eval variable rather
		// than from the wrapped plan.
		PlanTree planTree = planEvalVariable.getPlanTree();
	    
		EvaluationNode evalNode = planTree.createArtificialEvaluationNode(planEvalVariable);			
		evalNode.setSubnode(root);
	    evalNode.setLocalization(localization) ;
	    TraceLog.S("Created E :" + evalNode.getExpression().getVariables());
	    return evalNode;
	}

	
	/**
	 * @param disj
	 * @param root
	 * @param localization
	 * @return the newly created PlanNode
	 * @throws LeSelectException
	 */
	private static PlanNode makeFilterNode(
			Disjunction disj,
			PlanNode root,
			Localization localization) 
	        throws LeSelectException
	{
		PlanTree planTree = root.getPlanTree();
	    FilterNode filterNode = planTree.createFilterNode(disj);	       
	    filterNode.setSubnode(root);
		filterNode.setLocalization(localization);
		return filterNode;
	}
	

	/**
	 * @param disj
	 * @param left
	 * @param right
	 * @param localization
	 * @return the newly created PlanNode
	 * @throws LeSelectException
	 */
	private static PlanNode makeLOJNode(
			List<Disjunction> disj, 
			PlanNode left,
			PlanNode right,
			Localization localization) 
	        throws LeSelectException
	{
		PlanTree planTree = left.getPlanTree();
	    // Created as LEFT, and extendByLojs passes the preserved group's plan as left.
	    OJoinNode lojNode = planTree.createOJoinNode(OJoinNode.LEFT);	
	    lojNode.setLeftSubnode(left);
	    lojNode.setRightSubnode(right);
	    
	    lojNode.setLocalization(localization);
	    
	    // Disjunctions are added in list order; an empty list gives a join with none.
	    for (int i = 0; i < disj.size(); i++)
		{
	        lojNode.addDisjunction(disj.get(i));
		}
	    
	    return lojNode;
	}
	
	
	/**
	 * Renders a trace string with the node's ID and color, then the ID and color of each incoming
	 * link's source. Example: node 5 colored <c> with one uncolored source 3 gives "node:5[<c>,]
	 * --- (3[], )".
	 */
	private static String printNode(VDGNode vdgNode)
	{
		String s = "node:" + vdgNode.getID() + "[";
		if(AQGUtil.getColor(vdgNode) != null)
		{
			s += AQGUtil.getColor(vdgNode) + ",";
		}
		s+= "] --- (";
		VDGLink[] links = vdgNode.getIncomingLinks();
		
		for (int i = 0; i < links.length ; i++)
		{
			VDGNode succ = links[i].getSource();
			s+= succ.getID() + "[";
			if(AQGUtil.getColor(succ) != null)
			{
				s+= AQGUtil.getColor(succ) + ",";
			}
			s+= "], ";
		}
		
		s+=")";
		
		return s;
	}
	

}
