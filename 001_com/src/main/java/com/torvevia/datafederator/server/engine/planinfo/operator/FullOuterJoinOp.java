/*
 * Represents a full outer join between exactly two sub-nodes. The constructor checks the child
 * count and builds text of the form "left FULL_OUTER_JOIN right" from the two generated operator
 * ids; type and visitor dispatch follow the other operators.
 */
package com.torvevia.datafederator.server.engine.planinfo.operator;

import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.planinfo.AnnotatedPlan;
import com.torvevia.datafederator.server.engine.planinfo.PlanVisitor;

import java.util.List;

public class FullOuterJoinOp extends AbstractOp {

    public FullOuterJoinOp(AnnotatedPlan plan, PlanNodeCQGNodeImpl node) {
        super(plan, node);

        // Join info: 2 and only 2 children!
        List<CQGNode> children = node.getSubNodes();

        // This check runs only when assertions are enabled; with it off, fewer than two children
        // make the get calls below throw, and extra children pass unnoticed.
        assert( children.size() == 2);

        StringBuilder predicate = new StringBuilder();

        predicate.append(AnnotatedPlan.generateOperatorId(children.get(0)));
        predicate.append(' ');
        predicate.append(JoinType.FULL_OUTER_JOIN.name());
        predicate.append(' ');
        predicate.append(AnnotatedPlan.generateOperatorId(children.get(1)));
    }
    
    
    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

    
    @Override
    public Type getType() {
        return Type.FULL_OUTER_JOIN;
    }
    
}
