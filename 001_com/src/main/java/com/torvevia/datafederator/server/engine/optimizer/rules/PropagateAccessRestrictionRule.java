/*
 * Attaches access restrictions to the nodes of a CQG held by a root plan node, then wraps that
 * same CQG in a fresh CQG plan node as the rule's single result. activate hands the CQG to
 * propagateAccessRestriction, which pops every node from the stack given by toStack and passes it
 * to processCQG. processCQG reads the restriction already stored on each node's link destinations.
 * A child's restriction is therefore only seen by its parent if the child was popped first.
 * Aggregate (AQG) nodes and pipe plan nodes copy their single child's restriction. Union plan
 * nodes merge the unsolved variables of all their branches.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionImpl;
import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.PipeNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * A <tt>PropagateAccessRestrictionRule</tt> is an <tt>InferencePlanRule</tt>
 * that tries to find access restriction that are propagated through CQG.
 * 
 */
public class PropagateAccessRestrictionRule implements InferencePlanRule
{
    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#activate(com.torvevia.datafederator.server.engine.optimizer.PlanNode,
     *      com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie,
     *      com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine,
     *      com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy)
     */
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
                               InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
        throws LeSelectException
    {
        // Both casts assume the root accepted by doesFilter holds a CQGPlanNodeImpl whose CQG is a
        // CQGImpl; any other type fails here with ClassCastException.
        CQG cqg = ((CQGPlanNodeImpl) aPlanNode).getCQG();
        // Restrictions are written into the nodes of this same CQG object, so the node created
        // next sees them without any copying step.
        propagateAccessRestriction((CQGImpl) cqg);
        PlanNode result = aPlanNode.getPlanTree().createCQGNode(cqg);
        return new PlanNode[] { result };
    }

    /**
     * This method attaches AccessRestriction to PlanCQGNode according to
     * information on its subnode in the CQG.
     * 
     * @param cqg
     *            the node to analyze
     * @throws LeSelectException
     */
    private void processCQG(CQGNode cqg) throws LeSelectException
    {
        // An AQG node takes its restriction from its only destination; that value may be null when
        // the child has none.
        if (cqg.getType() == CQGNode.AQG)
        {
            AQGCQGNodeImpl cqgNode = (AQGCQGNodeImpl) cqg;
            CQGLink[] links = cqg.getOutgoingLinks();
            // With zero or several outgoing links nothing is copied, and any restriction the node
            // already had is kept.
            if (links.length != 1)
            {
                return;
            }
            CQGNode subNode = links[0].getDestination();
            cqgNode.setAccessRestriction(subNode.getAccessRestriction());
        }
        else
        {
            PlanNodeCQGNodeImpl cqgPlanNode = (PlanNodeCQGNodeImpl) cqg;
            PlanNode planNode = cqgPlanNode.getPlanNode();
            // A plan node that is itself an AccessRestrictionNode counts only when it has
            // restricted variables; one without them falls through to the pipe and union cases.
            if (planNode instanceof AccessRestrictionNode
                && ((AccessRestrictionNode) planNode).hasRestrictedVariables())
            {
                cqgPlanNode.setAccessRestriction((AccessRestrictionNode) planNode);
            }
            else if (planNode instanceof PipeNode)
            {
                CQGLink[] links = cqg.getOutgoingLinks();
                // A pipe with no outgoing link is a leaf in the CQG and gets no restriction; more
                // than one link is treated as an internal error.
                if (links.length == 0)
                {
                    return;
                }
                if (links.length != 1)
                {
                    throw new LeSelectInternalException("Pipe node must have only one child : "
                        + planNode.toAnnotationString());
                }
                CQGNode subNode = links[0].getDestination();
                cqgPlanNode.setAccessRestriction(subNode.getAccessRestriction());
            }
            else if (planNode instanceof UnionNode)
            {
                UnionNode unionNode = (UnionNode) planNode;
                // The two lists stay index-aligned: entry i of boundNames is the restricted name
                // of the variable that bound set variable i.
                List<PlanVariable> boundSetVar = new ArrayList<PlanVariable>();
                List<String> boundNames = new ArrayList<String>();
                String restrictionName = null;
                
                for (CQGLink link : cqg.getOutgoingLinks())
                {
                    AccessRestrictionNode access = link.getDestination().getAccessRestriction();
                    if (access != null)
                    {
                        for (PlanVariable var : access.getUnsolvedVariables())
                        {
                            // Only the first branch's name is captured, and it serves purely as a
                            // flag that at least one branch had an unsolved variable; the merged
                            // restriction is always named "union".
                            if (restrictionName == null)
                            {
                                restrictionName = access.getName();
                            }
                            // Example: branch A is unsolved on x and branch B on y, and both
                            // belong to output set variable s. Then s is added once, with x's
                            // name, because contains() rejects the second hit.
                            PlanSetVariable setVar = getSetVariable(unionNode, var);
                            if (setVar != null && !boundSetVar.contains(setVar))
                            {
                                boundSetVar.add(setVar);
                                boundNames.add(access.getRestrictedVariableName(var));
                            }
                        }
                    }
                }
                // The restriction is created even when no unsolved variable mapped to a set
                // variable, in which case both lists are empty.
                if (restrictionName != null)
                {
                    cqgPlanNode.setAccessRestriction(new AccessRestrictionImpl("union", boundSetVar,
                        boundNames));
                }
            }
        }
    }

    /**
     * This method traverse cqg to analyze each node and put access restriction
     * 
     * @param cqg
     * @throws LeSelectException
     */
    private void propagateAccessRestriction(CQGImpl cqg) throws LeSelectException
    {
        Stack<CQGNode> stack = cqg.toStack();
        // Each node is processed exactly once, in pop order; nothing is revisited after a later
        // node changes.
        while (!stack.isEmpty())
        {
            CQGNode node = stack.pop();
            processCQG(node);
        }
    }

    /**
     * Return the set variable corresponding to the variable pass in
     * argument
     * 
     * @param union the node where the variable is defined
     * @param var the variable to find
     * @return <B>null</B> if not find
     */
    private static PlanSetVariable getSetVariable(UnionNode union, PlanVariable var)
        throws LeSelectException
    {
        // The union's output set variables are scanned in order, and the first one whose member
        // variables include var wins.
        Vector<PlanSetVariable> unionVars = union.getOutputVariables();
        PlanSetVariable setVar = null;
        for (PlanSetVariable unionVar : unionVars)
        {
            for (PlanVariable subVar : unionVar.getVariables())
            {
                if (subVar.equals(var))
                {
                    setVar = unionVar;
                    // This break leaves only the inner loop; the check below then returns from the
                    // outer one.
                    break;
                }
            }
            if (setVar != null)
            {
                return setVar;
            }
        }
        // Reached only when no set variable contains var, so the result is null and the caller
        // skips that variable.
        return setVar;
    }
    // ------------------------------------------
    // InferencePlanRule interface
    // ------------------------------------------

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#doesFilter(com.torvevia.datafederator.server.engine.optimizer.PlanNode)
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException
    {
        // Only the root triggers this rule, so the whole CQG is processed once per activation.
        if (aPlanNode.isRoot())
        {
            return new AccessRestrictionRuleCookie();
        }
        else
        {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#getName()
     */
    public String getName()
    {
        return "PropagateAccessRestrictionRule";
    }

    // ------------------------------------------------
    // Inner classes
    // ------------------------------------------------

    /**
     * Cookie returned when the rule applies to the root node
     * 
     */
    private static class AccessRestrictionRuleCookie implements InferenceCookie
    {
    }
}
