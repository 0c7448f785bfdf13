/*
 * Describes an aggregation step that has no grouping. The constructor reads the aggregate
 * variables from the wrapped optimizer node and keeps them as column references, while the
 * overrides report the AGGREGATION type and send visitors to their AggregationOp overload.
 */
package com.torvevia.datafederator.server.engine.planinfo.operator;

import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.planinfo.AnnotatedPlan;
import com.torvevia.datafederator.server.engine.planinfo.PlanVisitor;
import com.torvevia.datafederator.server.engine.planinfo.info.ColumnRef;

import java.util.ArrayList;
import java.util.List;

public class AggregationOp extends AbstractOp {

    private List<ColumnRef> aggregationVariables;
    
    
    public AggregationOp(AnnotatedPlan plan, PlanNodeCQGNodeImpl node) {
        super(plan, node);
        
        // The cast requires the node to wrap an AggregateNode; any other plan node fails here with
        // a ClassCastException.
        AggregateNode gb = (AggregateNode) node.getPlanNode();
        List<PlanVariable> aggVars = gb.getAggregateVariables();
        
        this.aggregationVariables = new ArrayList<ColumnRef>(aggVars.size());
        // The aggregate variables keep their order, with one ColumnRef for each variable.
        for (PlanVariable var : aggVars) {
            this.aggregationVariables.add(new ColumnRef(var));
        }
    }
    

    @Override
    public Type getType() {
        return Type.AGGREGATION;
    }

    
    public List<ColumnRef> getAggregationVariables() {
        return aggregationVariables;
    }


    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }
}
