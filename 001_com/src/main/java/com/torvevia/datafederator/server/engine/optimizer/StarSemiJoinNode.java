/*
 * Declares a plan node that links one fact node to several dimension nodes. Each dimension is tied
 * to the fact by paired key arrays and a maximum cardinality, and its keys are looked up per
 * dimension. Dimensions can be added and removed, and getStrategies returns SemiJoinStrategy
 * values for the node.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

public interface StarSemiJoinNode extends PlanNode
{
    public PlanNode getFact();

    public PlanNode[] getDimensions();

    public PlanVariable[] getFactKeys(PlanNode dimension);

    public PlanCacheReferenceVariable[] getDimensionKeys(PlanNode dimension);

    public void setFact(PlanNode fact) throws LeSelectException;

    public void addSemiJoin
        (CacheReferenceNodeImpl dim,
         List<PlanVariable> factKeys,
         List<PlanCacheReferenceVariable> dimKeys,
         int maxCardinality);

    public void removeDimension(PlanNode dimension);
    
    public SemiJoinStrategy[] getStrategies() throws LeSelectException;
}
