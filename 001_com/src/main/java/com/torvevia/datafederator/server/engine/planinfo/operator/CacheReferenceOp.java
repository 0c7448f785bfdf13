/*
 * Represents a plan step that points at an existing cache by its id. The caller supplies the id,
 * and the setter can replace it later; otherwise the class reports its type and dispatches to the
 * visitor the same way the other operators do.
 */
package com.torvevia.datafederator.server.engine.planinfo.operator;

import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.planinfo.AnnotatedPlan;
import com.torvevia.datafederator.server.engine.planinfo.PlanVisitor;

public class CacheReferenceOp extends AbstractOp {

    private String cacheId;
    
    
    public CacheReferenceOp(AnnotatedPlan plan, CQGNode node, String cacheId) {
        super(plan, node);
        setCacheId(cacheId);
    }


    @Override
    public Type getType() {
        return Type.CACHE;
    }


    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }


    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }


    public String getCacheId() {
        return cacheId;
    }

}
