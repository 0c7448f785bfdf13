package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PipeNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.SetNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class implement the MergeUnions inference plan rule.
 */
public class MergeUnions implements InferencePlanRule {
    
    /**
     * Carries the flattened subnode list computed by doesFilter to activate, so the recursive walk
     * is done only once per matched union.
     */
    private static class MergeUnionsCookie implements InferenceCookie {
        /**
         * The list of nodes to be used for merging unions
         */
        List newSubNodes;
      
        /**
         * Creates the merge subnode list
         * 
         * @param newSubNodes the new list of subnodes; this list contains projections collapsed 
         */
        MergeUnionsCookie(List newSubNodes) {
            this.newSubNodes = newSubNodes;
        }
    }
    
    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#getName()
     */
    public final String getName() {
        return "MergeUnions";
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#doesFilter(com.torvevia.datafederator.server.engine.optimizer.PlanNode)
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
        InferenceCookie theResult = null;

        if (aPlanNode instanceof UnionNode) {          
            if (aPlanNode.getLocalization().getIsSite()) {
                Localization L10n = aPlanNode.getLocalization();                
                UnionNode unionNode = (UnionNode) aPlanNode;
                // set node type 1 is UNION ALL
                boolean unionAllOnly = unionNode.getSetNodeType() == SetOperationNode.UNION_ALL;   
                // Flattening starts from the union's own output variables, so every leaf gets a
                // projection onto exactly the columns this union exposes, in the same order.
                List deepSubNodes = getDeepSubnodes(((UnionNode) aPlanNode), unionAllOnly, L10n, aPlanNode.getOutputVariables());
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("SET PRJ  FROM :" + aPlanNode.getOutputVariables());
                }
                // The cookie is returned only when flattening produced more branches than the
                // union already has. Each nested union is replaced by at least two of its own
                // branches, so a larger count means at least one union was absorbed.
                if (deepSubNodes.size() > aPlanNode.getSubnodes().length) {
                    theResult = new MergeUnionsCookie(deepSubNodes);
                }
            }
        }
        return theResult;
    }

    /**
     * This private method is made to recursively find all projection nodes under UNION nodes.
     * 
     * @param unionNode the UnionNode from which you are looking to gather nodes
     * @param unionAllOnly if the unionAll operators only have to be merged ? 
     * @param l10n the localization that has to be on the nodes we merge
     * @param variableToRetain the cumulative list of variables to retain before the UNION takes place.
     *            This list of variable will be pushed inside the subNodes.
     */
    private List getDeepSubnodes(UnionNode unionNode,
    							 boolean unionAllOnly,
    							 Localization l10n, 
            					 Vector variableToRetain) throws LeSelectException {
        List result = new ArrayList();
        PlanTree planTree = unionNode.getPlanTree();
        PlanNode[] subnodes = unionNode.getSubnodes();
        List outputVars = unionNode.getOutputVariables();
        List setVariables = new ArrayList();

        // Each retained variable is mapped to the matching set variable of this union. Index i of
        // setVariables lines up with index i of variableToRetain.
        for (int i=0; i<variableToRetain.size(); i++) {
            PlanVariable setVar = ((PlanVariable) variableToRetain.get(i)).searchEqualVariable(outputVars);
            setVariables.add(setVar);
        }
        
        for (int sni = 0; sni < subnodes.length; sni++) {          
            
            // For branch sni, take the sni-th component of each set variable. If a union has 3
            // branches and retains columns (a, b), branch 1 gets (a[1], b[1]).
            Vector propagateVars = new Vector(variableToRetain.size());
            for (int vj = 0; vj < setVariables.size(); vj++) {               
                propagateVars.add(( (PlanSetVariable) setVariables.get(vj)).getVariables()[sni]);
            }

            // If the node is a projection node, find the projection node to
			// attach to the variables under a pipe or simply add the node in
			// case of nodes without any projections.
            List projNodes = new ArrayList();
            PlanNode subnode = subnodes[sni];
            if (subnode.isPipeNode()) {
                // A pipe is looked through to reach the node under its projections, which are
                // collected into projNodes in the process.
                subnode = ((PipeNode) subnode).getNodeUnderProjection( projNodes);
            }

            // Merge unions now
            if ( (subnode instanceof UnionNode) 
                    && (!unionAllOnly || ((SetNode)subnode).getSetNodeType() == SetOperationNode.UNION_ALL) 
                    && (subnode.getLocalization().equals(l10n))) {
                // Only nested unions of the same localization are inlined. When the outer union is
                // distinct, any nested union qualifies. When it is UNION ALL, only UNION ALL
                // children qualify, because inlining a distinct child would lose its duplicate
                // removal.
                result.addAll(getDeepSubnodes((UnionNode)subnode, unionAllOnly, l10n, propagateVars));
            } else {
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("SET PRJ:" + subnodes[sni] + propagateVars);
                }

                // If no projection found, create one and add it to the result;
                // otherwise, collapse two consecutive projections.
                ProjectionNode res = null;
			    // The last collected projection is reused and narrowed to the propagated
			    // variables, which avoids stacking a second projection on top of it.
			    if (projNodes.size() > 0) {
                    res = (ProjectionNode) projNodes.get(projNodes.size()-1);
                    res.setVariablesToRetain(propagateVars);
                } else {
                    res = planTree.createProjectionNode(propagateVars);
                    res.setSubnodes(new PlanNode[] { subnodes[sni] });
                }
			    result.add(res);
            }
        }
        return result;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#activate
     */
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy) throws LeSelectException {
        PlanTree planTree = aPlanNode.getPlanTree();
        UnionNode theUnionNode = (UnionNode)aPlanNode;

	//retrieve variables of this node in order to re-create an equivalent 
	//union
	Vector oldOutputVars = theUnionNode.getOutputVariables();
	
	//retrieve merged subnodes and create union node which contains them
	List newSubnodes=((MergeUnionsCookie)aCookie).newSubNodes;
	
	//create the merged union node
	UnionNode theNewUnionNode=null;
	// The merged union keeps the set type of the original, 1 meaning UNION ALL as tested in
	// doesFilter.
	if (theUnionNode.getSetNodeType() == SetOperationNode.UNION_ALL){
	    theNewUnionNode = planTree.createUnionNode();
	}
	else{
	    theNewUnionNode = planTree.createUnionDistinctNode();
	}	    
	theNewUnionNode.setSubnodes(
                           (PlanNode[])newSubnodes.toArray(new PlanNode[0]));
	
	//retrieve new variables of the merged union node
	//and insert equivalency
	Vector newOutputVars = theNewUnionNode.getOutputVariables();
	// The new union's output variables are declared equivalent to the old ones position by
	// position. This relies on both unions exposing the same column count and order, which the
	// projections built in getDeepSubnodes ensure.
	for (int i = 0; i<oldOutputVars.size(); i++){
	    planTree.addEquivalency((PlanSetVariable)newOutputVars.get(i),
				    (PlanSetVariable)oldOutputVars.get(i));
	}

	//mark rule is applied to this node	    
        theNewUnionNode.markApplied(this);
        // The rule is marked applied on the new node so the engine does not try to merge the same
        // union again.
        return new PlanNode[] { theNewUnionNode };
    }
}
