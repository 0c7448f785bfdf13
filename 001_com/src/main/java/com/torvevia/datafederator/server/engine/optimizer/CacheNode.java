/*
 * Contract for a pipe node that shares one subtree's results: it has an integer id, builds its
 * query plan from a factory, and accepts extra output variables.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public interface CacheNode extends PipeNode {
    public Integer getId();
    public QueryPlan getQueryPlan(QueryPlanFactory theQPFactory) throws LeSelectException;
    public void addOuputVariable(PlanVariable var);
}
