package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.BindAccessNode;
import com.torvevia.datafederator.server.engine.optimizer.BindQueryNode;
import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.HashJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PipeNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.SetNode;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A <tt>PushEvaluationsOnWrapperRule</tt> is an <tt>InferencePlanRule</tt>
 * that tries to find Evaluation node that may be pushed under some conditions
 * 
 */
public class PushEvaluationsOnWrapperRule implements InferencePlanRule
{

    // ------------------------------------------
    // InferencePlanRule interface
    // ------------------------------------------

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#getName()
     */
    public final String getName()
    {
        return "PushEvaluationsOnWrapperRule";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#doesFilter(com.torvevia.datafederator.server.engine.optimizer.PlanNode)
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException
    {
        InferenceCookie theResult = null;
        // An evaluation without a subnode has nothing to be pushed into.
        if ((aPlanNode instanceof EvaluationNode) &&  (((EvaluationNode) aPlanNode).getSubnode() != null))
        {
            theResult = new PushEvaluationsOnWrapperCookie();
        }
        return theResult;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#activate(com.torvevia.datafederator.server.engine.optimizer.PlanNode)
     */
    @SuppressWarnings("synthetic-access")
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy) throws LeSelectException
    {
        PlanNode[] theResult     = null;
        PlanNode   theResultTree = null;
        PlanNode   theSubnode;
        PlanNode   theFirstSubnode;

        EvaluationNode theEvalNode = (EvaluationNode) aPlanNode;
        // The variable departure set must be smaller than the subnode's output set
        // -> if the variable departure set is empty then this evaluation node can't use any wrapper
        List theEvalVariables = theEvalNode.getUsedVariables();
        // The subnode is cloned so the original tree is left intact when nothing is pushed.
        theSubnode            = (PlanNode) theEvalNode.getSubnode().clone();
        theFirstSubnode       = theSubnode;
        ArrayList crossedProjectionNodes = new ArrayList();
        
        // check if theEvalNode uses any variable which is in the parent chain
        // if it does, then we may expect to be able to push the evaluation under some
        // specific nodes. If not, there is no need for this Evaluation node to
        // go through the parent chain.
        
        if (theEvalNode.getParentChainUsedVariables().contains(theEvalNode.getVariable()))
        {
            // With no used variables no subnode can be chosen by its outputs, so the rule gives
            // up.
            if (theEvalVariables.size() == 0)
            {
                //The variable departure set must be smaller than the subnode's output set
                //-> if the variable departure set is empty then this evaluation node can't
                //use any wrapper
                theResult = null;
                return theResult;
            }
            boolean found;
            processing: do
            {
                Localization theSubnodeL10n = theSubnode.getLocalization();
                // Aggregates and set operations change rows, so the evaluation is never pushed
                // below them.
                if (theSubnode instanceof AggregateNode ||
                    theSubnode instanceof SetNode)
                {
                    break processing;                    
                }
                
                // The first node that is not on a site is on a wrapper; the search ends there
                // whether or not the push succeeds.
                if (!theSubnodeL10n.getIsSite())
                {
                    // Traverse the tree looking for the first hit...
                    // This node, the subnode or a his subnode.
                    
                    // Check if the EvalNode is solved by a subnode containing a CacheNode
                    if (Utils.containsEntitySolvedByCacheNode(theEvalNode))
                    {
                        // Impossible to find Subnode that contains a variable solved by a cacheNode
                        // do nothing
                        break processing;                        
                    }
                    
                    // The current subnode is on a wrapper !
                    Capabilities cap = theSubnodeL10n.getWrapperCapabilities();
                    CapabilitiesChecker checker = new CapabilitiesChecker(cap,
                                                                          theSubnode.getPlanTree()
                                                                              .getCompCollation(),
                                                                          theSubnode.getPlanTree().getSortCollation());

                    // Bind query and bind access nodes never receive the evaluation.
                    if (!(theSubnode instanceof BindQueryNode) && 
                        !(theSubnode instanceof BindAccessNode))
                    {
                        if (checker.canDoEvaluation(theEvalNode))
                        {
                            // Create a copy of the evaluation node
                            boolean isOnTop = theSubnode == theFirstSubnode;
                            PlanNode theNewEvalNode = theEvalNode.shallowClone();
                            theNewEvalNode.setLocalization(theSubnodeL10n);
                            theNewEvalNode.markApplied(this);
                            theSubnode.insertNodeUpon((PipeNode) theNewEvalNode);

                            // When the wrapper node is the first subnode the new evaluation
                            // becomes the result root, replacing the original one; otherwise the
                            // original stays above and the cloned subtree is returned.
                            if (isOnTop)
                            {
                                theResultTree = theNewEvalNode;
                                break processing;                                
                            }
                            else
                            {
                                // Projections crossed on the way down must keep the computed
                                // variable, or it would be dropped before reaching the original
                                // evaluation.
                                addEvalVariable(theEvalNode, crossedProjectionNodes);
                                theResultTree = theFirstSubnode;
                            }
                        }
                    }
                    break processing;
                }

                if (theSubnode instanceof ProjectionNode)
                {
                    crossedProjectionNodes.add(theSubnode);
                }
                
                PlanNode[] theSubSubnodes = theSubnode.getSubnodes();
                int nbSubnodes = theSubSubnodes.length;
                found = false;    

                int start = 0;
                int end = nbSubnodes;
                // For outer joins only one side is searched, first when the type is 10 and second
                // when it is 11; any other outer join type stops the search.
                if (theSubnode instanceof OJoinNode)
                {
                    OJoinNode oJoinNode = (OJoinNode) theSubnode;
                    int oJoinType = oJoinNode.getOuterJoinType();
                    if (oJoinType == OJoinNode.LEFT)
                    {
                        end = 1;
                    }
                    else if (oJoinType == OJoinNode.RIGHT)
                    {
                        start = 1;
                    }
                    else
                    {
                        // Full outer join : do not go further
                        break processing;
                    }
                }
                
                // Hash joins follow the same sides for types 10 and 11 and stop on 12; other types
                // search all subnodes.
                if (theSubnode instanceof HashJoinNode)
                {
                    HashJoinNode hashJoinNode = (HashJoinNode) theSubnode;
                    int oJoinType = hashJoinNode.getJoinType();
                    if (oJoinType == HashJoinNode.OUTER_LEFT)
                    {
                        end = 1;
                    }
                    else if (oJoinType == HashJoinNode.OUTER_RIGHT)
                    {
                        start = 1;
                    }
                    else if (oJoinType == HashJoinNode.OUTER_FULL)
                    {
                        // Full outer join : do not go further
                        break processing;
                    }
                }
                
                for (int indexSubnodes = start; indexSubnodes < end; indexSubnodes++)
                {
                    PlanNode theSubSubnode = theSubSubnodes[indexSubnodes];
                    // The descent follows the first subnode whose outputs contain every variable
                    // used by the evaluation; if none does, the loop ends.
                    if (theSubSubnode.getOutputVariables().containsAll(theEvalVariables))
                    {
                        theSubnode = theSubSubnode;
                        found = true;
                        break;
                    }
                }                
            } while (found);
        }

        if (theResultTree != null)
        {
            theResult = new PlanNode[] { theResultTree };
        }
        return theResult;
    }

    /**
     * Adds evalNode variable to all variable to retain set of all nodes of
     * crossedProjectionNodes
     * 
     * @param evalNode the evaluation node to retain
     * @param crossedProjectionNodes list of projection node crossed by evalNode
     */
    @SuppressWarnings("unchecked")
    private void addEvalVariable(EvaluationNode evalNode, List crossedProjectionNodes)
    {
        for (int i = 0; i < crossedProjectionNodes.size(); i++)
        {
            ProjectionNode projectNode = (ProjectionNode) crossedProjectionNodes.get(i);
            // A new vector is set instead of modifying the one returned by the projection.
            Vector oldVariablesToRetain = projectNode.getVariablesToRetain();
            Vector newVariablesToRetain = new Vector();
            newVariablesToRetain.addAll(oldVariablesToRetain);
            newVariablesToRetain.add(evalNode.getVariable());
            projectNode.setVariablesToRetain(newVariablesToRetain);
        }
    }

    /**
     * Cookie returned when the rule applies to an evaluation node.
     * 
     */
    private static class PushEvaluationsOnWrapperCookie implements InferenceCookie
    {
    }
}
