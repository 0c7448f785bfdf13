/*
 * Describes a grouped aggregation. The constructor reads the group-by variables and the aggregate
 * variables from the wrapped optimizer node and turns each one into a ColumnRef, keeping both
 * lists in their source order for the getters. Type and visitor dispatch follow the shared
 * operator pattern.
 */
package com.torvevia.datafederator.server.engine.planinfo.operator;

import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.planinfo.AnnotatedPlan;
import com.torvevia.datafederator.server.engine.planinfo.PlanVisitor;
import com.torvevia.datafederator.server.engine.planinfo.info.ColumnRef;

import java.util.ArrayList;
import java.util.List;

public class GroupByAggregationOp extends AbstractOp {

    private List<ColumnRef> groupByVariables;

    private List<ColumnRef> aggregationVariables;
    
    
    public GroupByAggregationOp(AnnotatedPlan plan, PlanNodeCQGNodeImpl node) {
        super(plan, node);
        
        // The wrapped plan node must be a GroupByAggregateNode; any other node kind fails here
        // with a ClassCastException before either list is built.
        GroupByAggregateNode gb = (GroupByAggregateNode) node.getPlanNode();

        // group by variables
        List<PlanVariable> gbVars = gb.getGroupByVariables();
        
        // The list is sized to the variable count and holds one entry per group-by variable; an
        // empty variable list yields an empty list, not null.
        this.groupByVariables = new ArrayList<ColumnRef>(gbVars.size());
        for (PlanVariable var : gbVars) {
            this.groupByVariables.add(new ColumnRef(var));
        }
        
        // aggregation variables
        List<PlanVariable> aggVars = gb.getAggregateVariables();
        
        this.aggregationVariables = new ArrayList<ColumnRef>(aggVars.size());
        for (PlanVariable var : aggVars) {
            this.aggregationVariables.add(new ColumnRef(var));
        }
    }
    

    @Override
    public Type getType() {
        return Type.GROUP_BY_AGGREGATION;
    }

    
    public List<ColumnRef> getGroupByVariables() {
        return groupByVariables;
    }


    public List<ColumnRef> getAggregationVariables() {
        return aggregationVariables;
    }


    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }
}
