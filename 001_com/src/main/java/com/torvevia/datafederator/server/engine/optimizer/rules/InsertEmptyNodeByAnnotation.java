/*
 * Finds query-graph nodes whose result the domain and nullability annotations prove empty, and
 * places an empty node over each one. doesFilter accepts only the root plan node. activate unwraps
 * that node's CQG, and simplifyEmptyFilters walks the graph breadth first, calling
 * insertEmptyNodeUpon for each node that passes the check. A fresh CQG plan node is then built
 * from the edited graph and returned.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.EmptyNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.domain.Domain;
import com.torvevia.datafederator.server.engine.optimizer.annotations.domain.DomainAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.nullability.NullableAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNodeType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGUtil;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Inserts empty nodes above the CQG nodes that the domain and nullability
 * annotations prove to be empty.
 */
public class InsertEmptyNodeByAnnotation implements InferencePlanRule {

    /**
     * first constructor
     */
    public InsertEmptyNodeByAnnotation() {
        super();
    }

    /**
     * @see InferencePlanRule#getName()
     */
    @Override
    public String getName() {
        return "InsertEmptyNodeByAnnotation";
    }

    /**
     * @see InferencePlanRule#doesFilter(PlanNode)
     */
    @Override
    public InferenceCookie doesFilter(PlanNode aPlanNode)
        throws LeSelectException {
        // Infer only with complete CQGs.
        return aPlanNode.isRoot() ? new DefaultInferenceRuleCookie() : null;

    }

    /**
     * @see InferencePlanRule#activate(PlanNode, InferenceCookie, InferenceEngine, InferenceStrategy)
     */
    @Override
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
        throws LeSelectException {
        // The casts require the root plan node to be a CQGPlanNodeImpl whose graph is a CQGImpl;
        // any other type throws ClassCastException here.
        CQG cqg = (CQGImpl) ((CQGPlanNodeImpl) aPlanNode).getCQG();
        // The graph is edited in place, and the call returns the same CQG object it was given.
        cqg = simplifyEmptyFilters(cqg);
        // Force synchronisation between CQG & wrapping PlanNode
        PlanNode result = aPlanNode.getPlanTree().createCQGNode(cqg);
        // Only the newly created plan node is returned, not aPlanNode, so the caller receives a
        // wrapper rebuilt from the edited graph.
        return new PlanNode[]{
            result
        };
    }

    /**
     * A list used as a queue, with remove(0) at the front and addAll at the back, gives a
     * breadth-first walk from the root. The walk ends when the queue is empty.
     */
    private CQG simplifyEmptyFilters(CQG cqg) throws LeSelectException {
        final List nodesToProcess = new ArrayList();
        nodesToProcess.add(cqg.getRoot());
        CQGNode node;
        while (!nodesToProcess.isEmpty()) {
            node = (CQGNode) nodesToProcess.remove(0);

            DomainAnnotation domainAnno = (DomainAnnotation) node.getAnnotation(CQGAnnotationType.DOMAIN);
            NullableAnnotation nullAnno = (NullableAnnotation) node.getAnnotation(CQGAnnotationType.NULLABLE);

            // Not visiting subtree of detected Emptiness nodes.
            boolean emptyDetected = false;
            Domain domain;
            for (int i = 0; i < domainAnno.size(); i++) {
                domain = domainAnno.getDomain(i);
                // Emptiness is looked up through the representative of the domain's key, and the
                // match below compares against all of that key's elements. Example: an empty
                // domain whose key holds a.x and b.y, with b.y in the non-nullable list, marks the
                // node empty. If a.x and b.y were both nullable, the node would be left unchanged.
                if (domainAnno.isEmpty(domain.getKey().getRepresentant())) {
                    // The node is Empty if ANY Non-nullable var is in the Empty domain
                    for (Iterator iterator = nullAnno.getNonNullableList().iterator(); iterator.hasNext();) {
                        final PlanVariable variable = (PlanVariable) iterator.next();
                        if (variable.searchEqualVariable(domain.getKey().getElements()) != null) {
                            insertEmptyNodeUpon(node);
                            emptyDetected = true;
                            // The break ends only the scan of non-nullable variables for the
                            // current domain.
                            break;
                        }
                    }
                }
            }
            // Children of a node found empty are not queued, so nothing below an inserted empty
            // node is examined.
            if (!emptyDetected) {
                nodesToProcess.addAll(node.getSubNodes());
            }
        }
        return cqg;
    }

    private void insertEmptyNodeUpon(CQGNode node) throws LeSelectException {
        final CQGImpl cqg = (CQGImpl) node.getCQG();
        final PlanTree planTree = cqg.getPlanTree();

        // Create an EmptyNode
        final EmptyNode emptyNode = planTree.createEmptyNode();
        // The new node is marked optimized before it is placed in the graph.
        emptyNode.markOptimized();
        // The root has no parent, so its empty node copies the root's own localization. Every
        // other node's empty node takes its parent's localization instead.
        if (node.getParentNode() == null) {
            emptyNode.setLocalization(node.getLocalization());
        } else {
            emptyNode.setLocalization(node.getParentNode().getLocalization());
        }
        final CQGNode emptyCQGNode = cqg.createCQGNode(emptyNode);
        // Don't insert the empty node above a projection: insert it under the projection instead.
        if (CQGNodeType.getType(node) == CQGNodeType.PROJECTION) {
            // get(0) takes the projection's first subnode, so a projection reaching this point
            // must have at least one. The empty node then sits between the projection and that
            // child.
            CQGUtil.insertUpon(node.getSubNodes().get(0), emptyCQGNode);
        } else {
            CQGUtil.insertUpon(node, emptyCQGNode);
        }
    }
}
