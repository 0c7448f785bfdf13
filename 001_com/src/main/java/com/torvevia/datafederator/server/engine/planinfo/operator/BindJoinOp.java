/*
 * Marks a bind join in the annotated plan and adds no data of its own, so everything it exposes
 * comes from the shared operator state built in the superclass constructor.
 */
package com.torvevia.datafederator.server.engine.planinfo.operator;

import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.planinfo.AnnotatedPlan;
import com.torvevia.datafederator.server.engine.planinfo.PlanVisitor;

public class BindJoinOp extends AbstractOp {

    /**
     * Constructor
     * @param node CQG Node.
     */
    public BindJoinOp(AnnotatedPlan plan, CQGNode node) {
        super(plan, node);
    }

    @Override
    public void accept(PlanVisitor visitor) {
    	visitor.visit(this);
    }

    @Override
    public Type getType() {
        return Type.BIND_JOIN;
    }

}
