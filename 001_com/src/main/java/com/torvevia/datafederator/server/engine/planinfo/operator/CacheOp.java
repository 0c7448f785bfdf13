/*
 * Represents a generated cache step in the plan; it carries only the inherited metadata and
 * statistics, reports the CACHE type and routes visitors to their CacheOp overload.
 */
package com.torvevia.datafederator.server.engine.planinfo.operator;

import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.planinfo.AnnotatedPlan;
import com.torvevia.datafederator.server.engine.planinfo.PlanVisitor;

public class CacheOp extends AbstractOp {

    public CacheOp(AnnotatedPlan plan, CQGNode node) {
        super(plan, node);
    }


    @Override
    public Type getType() {
        return Type.CACHE;
    }


    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

}
