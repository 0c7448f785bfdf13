package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.ScanAccessNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Static helpers that rewire nodes and links of a CQG; every rewiring method keeps the AQG leaf
 * list and the CQG links in step.
 */
public class CQGUtil
{

    /**
     * 
     * insert parent before child - before child means up to it ...
     * 
     * ... -> child ==> ... -> parent -> child
     * 
     * @param child
     * @param parent
     * @return the inserted parent node
     */
    public static CQGNode insertUpon(CQGNode child, CQGNode parent)
    {

        // Only the first incoming link is read, so a child with several parents keeps the others
        // pointing at it and only the first is moved to parent.
        CQGImpl cqg = (CQGImpl)child.getCQG();
        // save
        CQGLink ancestorLink = child.getIncomingLinks()[0];
        CQGNode ancestorNode = ancestorLink.getSource();

        // A null source marks the child as the root; then no link is removed and parent takes the
        // root slot.
        if (ancestorNode != null)
        {

            // type 0: AQG node
            if (ancestorNode.getType() == CQGNode.AQG)
            {
                AQG ancestorAQG = ((AQGCQGNodeImpl)ancestorNode).getAQG();
                // An AQG ancestor keeps its own leaf list, which must be updated as well as the
                // link, or the AQG would still name the child as its leaf.
                ancestorAQG.replaceLeaf(child, parent);
            }

            /*
             * we remove the input link of the node
             */

            cqg.removeLink(ancestorLink.getSource(), ancestorLink.getDestination(), ancestorLink);
            /*
             * the the ancestor node the end of the link is now parent
             */
            cqg.addLink(ancestorNode, parent);
        }
        else
        {
            /*
             * parent becomes the root
             */
            cqg.setRoot(parent);
        }

        // Done last in both branches so parent always ends with exactly the link down to the
        // child, whether or not it became the root.
        cqg.addLink(parent, child);
        return parent;
    }

    /**
     * replace oldCQGNode by the newCQGNode and detroy the old note In every cases: AQG, root, or pipe if newCQGNode has
     * a parent or alone then it fail
     * 
     * @param oldCQGNode
     * @param newCQGNode
     * @return the new node
     */
    public static CQGNode replace(CQGNode oldCQGNode, CQGNode newCQGNode)
    {

        // Same rewiring as insertUpon, but the old node is dropped instead of kept below the new
        // one; only its first incoming link is moved.
        CQGImpl cqg = (CQGImpl)oldCQGNode.getCQG();
        // save
        CQGLink ancestorLink = oldCQGNode.getIncomingLinks()[0];
        CQGNode ancestorNode = ancestorLink.getSource();

        if (ancestorNode != null)
        {

            // type 0: AQG node
            if (ancestorNode.getType() == CQGNode.AQG)
            {
                AQG ancestorAQG = ((AQGCQGNodeImpl)ancestorNode).getAQG();
                ancestorAQG.replaceLeaf(oldCQGNode, newCQGNode);
            }

            /*
             * we remove the input link of the node
             */

            cqg.removeLink(ancestorLink.getSource(), ancestorLink.getDestination(), ancestorLink);
            /*
             * the the ancestor node the end of the link is now parent
             */
            cqg.addLink(ancestorNode, newCQGNode);
        }
        else
        {
            /*
             * parent becomes the root
             */
            cqg.setRoot(newCQGNode);
        }

        // Removed only after its incoming link is moved, so the ancestor is never left pointing at
        // a removed node.
        cqg.removeNode(oldCQGNode);
        return newCQGNode;
    }

    /**
     * insert the simple AQG before the cqgSubNode update references
     * 
     * @param cqgSubNode
     * @param newSimpleAQG
     */
    public static void insertSimpleAQG(CQGImpl cqg, AQGCQGNodeImpl aqgNode, CQGNode cqgSubNode, SimpleAQG newSimpleAQG)
    {
        /*
         * 1)insert simple AQG in a BExpression
         */
        CQGNode newCQG = cqg.createCQGNode(newSimpleAQG);
        // The sub node becomes a leaf of the new simple AQG's root block before the outer AQG is
        // rewired.
        BlockExpression be = newSimpleAQG.getRootBlock();
        ((BlockExpressionImpl)be).addLeaf(cqgSubNode);

        /*
         * 2) replace cqgSubNode with simpleAQG
         */

        AQG aqg = aqgNode.getAQG();
        /*
         * we need to replace back and forth the link .
         */
        aqg.replaceLeaf(cqgSubNode, newCQG);

        /*
         * replace al outgoing link 
         */
        CQGLink[] outNodes = aqgNode.getOutgoingLinks();
        // Outgoing links of aqgNode that reached cqgSubNode are redirected to the new node in
        // place, keeping the link objects and their order in aqgNode.
        for (int i = 0; i < outNodes.length; i++)
        {
            if (outNodes[i].getDestination() == cqgSubNode)
            {
                /*
                 * change the removal link of cqgSubnode in the newCQG
                 */
                outNodes[i].setDestination(newCQG);
                ((AbstractCQGNodeImpl)newCQG).addIncomingLink(outNodes[i]);
            }
        }

        /*
         * replace incoming from the aqgNode.
         */
        CQGLink[] inNodes = cqgSubNode.getIncomingLinks();
        // The sub node's incoming links from aqgNode are dropped and one fresh link from the new
        // node is added per dropped link.
        for (int i = 0; i < inNodes.length; i++)
        {
            if (inNodes[i].getSource() == aqgNode)
            {
                /*
                 * we made the link from the newCQG node
                 */
                ((AbstractCQGNodeImpl)cqgSubNode).removeIncomingLink(inNodes[i]);
                cqg.addLink(newCQG, cqgSubNode);
            }
        }
    }

    /**
     * @param root
     * @return true if an aggregate plan node is reachable from root
     */
    public static boolean hasGroupByAggregate(CQGNode root)
    {
        // Breadth-first walk over sub nodes; there is no visited set, so a node reachable along
        // two paths is checked twice.
        List queue = new ArrayList();
        queue.add(root);
        while (!queue.isEmpty())
        {
            CQGNode qNode = (CQGNode)queue.remove(0);

            // type 1: plan node
            if (qNode.getType() == CQGNode.NOT_AQG)
            {
                PlanNode pn = ((PlanNodeCQGNodeImpl)qNode).getPlanNode();
                // Any AggregateNode counts, not only GroupByAggregateNode.
                if (pn instanceof AggregateNode)
                    return true;
            }

            queue.addAll(qNode.getSubNodes());
        }
        return false;
    }

    /**
     * get outputed TableVariable of the pipe chain upon the root argument
     * 
     * @param pipeRoot
     * @return null if a node of the chain has several sub nodes, or leaf is not scanAccessNode
     * @throws LeSelectException
     */
    public static List<PlanTableVariable> getPlanTableVariableInPipeChain(CQGNode pipeRoot) throws LeSelectException
    {
        // The chain is followed through single sub nodes; a fork anywhere returns null.
        CQGNode minCQGNode = pipeRoot;
        // get minNode
        List subNodes = minCQGNode.getSubNodes();
        
        while((subNodes!=null)&&subNodes.size()!=0)
        {
           if(subNodes.size()!=1)return null;
           minCQGNode = (CQGNode)subNodes.get(0);
           subNodes = minCQGNode.getSubNodes();
        }
        
        
        // The CQG leaf must wrap a plan node, which is then followed down its own single-child
        // plan chain.
        if (!(minCQGNode instanceof PlanNodeCQGNodeImpl))
            return null;

        PlanNode minPlanNode = ((PlanNodeCQGNodeImpl)minCQGNode).getPlanNode();

        // get minPlanNode
        PlanNode subPlanNodes[] = minPlanNode.getSubnodes();
        while((subPlanNodes!=null)&&subPlanNodes.length!=0)
        {
           if(subPlanNodes.length!=1)return null;
           minPlanNode = subPlanNodes[0];
           subPlanNodes = minPlanNode.getSubnodes();
        }
        
        
        
        
        // Only a scan leaf yields variables; any other plan leaf gives null.
        if (!(minPlanNode instanceof ScanAccessNode))
            return null;

        return ((ScanAccessNode)minPlanNode).getOutputVariables();

    }


    /**
     * insert a trusted aggregate upon a non trusted Aggregate
     * 
     * @param untrustedAggCQGNOde
     * @return the aggregate CQG Node
     * @throws LeSelectException
     */
    public static CQGNode insertAggUponUntrustedAgg(PlanNodeCQGNodeImpl untrustedAggCQGNOde)
            throws LeSelectException
    {
        // Builds a trusted aggregate over the untrusted one so the result is aggregated again
        // above it.
        CQGImpl cqg = (CQGImpl)untrustedAggCQGNOde.getCQG();
        PlanTree pt = cqg.getPlanTree();
        AggregateNode an = (AggregateNode)untrustedAggCQGNOde.getPlanNode();

        List untrustedAggrVars = an.getAggregateVariables();
        Vector trustedAggVars = new Vector();
        for (int j = 0; j < untrustedAggrVars.size(); j++)
        {

            PlanAggregatVariable pav = (PlanAggregatVariable)untrustedAggrVars.get(j);
            int aggregateFunction = 0;
            // function 2 is re-aggregated with function 5, the others with themselves
            switch (pav.getAggregateFunction())
            {
                case AggregateFunction.COUNT :
                {
                    // Function 2 cannot be re-applied to its own partial results, so it is
                    // re-aggregated with 5; every other function is applied again to itself.
                    aggregateFunction = AggregateFunction.SUM;
                    break;
                }
                default :
                {
                    aggregateFunction = pav.getAggregateFunction();
                    break;
                }
            }

            PlanAggregatVariable trustedVar = pt.createArtificialAggregatVariable(aggregateFunction, false, pav,
                    false);
            trustedAggVars.add(trustedVar);
            // Each new variable is declared equivalent to the untrusted one it replaces.
            pt.addEquivalency(pav, trustedVar);
        }

        // we use the new aggregate group variables to construct the trusted
        // aggregate
        AggregateNode trustedAn;
        if (an instanceof GroupByAggregateNode)
        {
            List groupingColumns = ((GroupByAggregateNode)an).getGroupByVariables();
            // Grouping columns are copied into a new Vector so the trusted node does not share the
            // untrusted node's list.
            trustedAn = pt.createGroupByAggregateNode(trustedAggVars, new Vector(groupingColumns));
        }
        else
            trustedAn = pt.createAggregateNode(trustedAggVars);

        // set malagregate node to untrusted
        an.setUntrusted(true);
        // add trustedAggregate node t surface of plannode.

        CQGNode trustedAggCQGNOde = cqg.createCQGNode(trustedAn);
        // The trusted node takes the untrusted node's place under its ancestor, or becomes the
        // root.
        CQGUtil.insertUpon(untrustedAggCQGNOde, trustedAggCQGNOde);
        return trustedAggCQGNOde;
    }
    
 
    /**
     * Breadth-first from the root through local nodes; each non-local node reached is kept as a
     * subplan root and not searched below. An empty list means every reached node is local.
     */
    public static List<CQGNode> getLocalizedSubplans(CQG cqg)
    {
        // Get All subRoots 
        // Take a root and while it is local get its outputs. 
        // if it is not local keep it as a suplan root
        List<CQGNode> res = new ArrayList<CQGNode>();
        List<CQGNode> queue = new ArrayList<CQGNode>();
        queue.add(cqg.getRoot());

        while (!queue.isEmpty())
        {
            CQGNode node = queue.remove(0);
            if (!node.getLocalization().isLocal())
            {
                res.add(node);
            } else
            {
                for (int i = 0; i < node.getOutgoingLinks().length; i++)
                    queue.add(node.getOutgoingLinks()[i].getDestination());
            }
        }
        return res;
    }

    /**
     * True for a non-local node that is the root or whose parent is local, matching the roots
     * getLocalizedSubplans returns.
     */
    public static boolean isLocalizedRoot(CQGNode cqgNode)
    {
        if (cqgNode.getCQG().getRoot() == cqgNode)//root 
            return !cqgNode.getLocalization().isLocal();
        else return !cqgNode.getLocalization().isLocal() && // not local
                    cqgNode.getParentNode().getLocalization().isLocal(); //parent local
    }
}
