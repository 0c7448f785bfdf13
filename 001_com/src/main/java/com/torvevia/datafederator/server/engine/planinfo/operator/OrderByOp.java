/*
 * Captures the sort keys of an order-by node as two parallel arrays, one of column references and
 * one of ascending flags, which the constructor fills in key order. isAscending finds a column by
 * equality and reads its flag.
 */
package com.torvevia.datafederator.server.engine.planinfo.operator;

import com.torvevia.datafederator.server.engine.optimizer.OrderByNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.planinfo.AnnotatedPlan;
import com.torvevia.datafederator.server.engine.planinfo.PlanVisitor;
import com.torvevia.datafederator.server.engine.planinfo.info.ColumnRef;

public class OrderByOp extends AbstractOp {

    private ColumnRef[] orderByVariables;
    
    private boolean[] ascOrders;

    public OrderByOp(AnnotatedPlan plan, PlanNodeCQGNodeImpl node) {
        super(plan, node);

        OrderByNode gb = (OrderByNode) node.getPlanNode();

        // keys
        PlanVariable[] keys = gb.getKeys();
        int[] keyOrders = gb.getKeysOrder();
        
        this.orderByVariables = new ColumnRef[keys.length];
        this.ascOrders = new boolean[keys.length];
        
        // Both arrays share indices with the node's keys, and the order array is read at the same
        // index, so it must have at least as many entries as there are keys.
        for (int i = 0; i < keys.length; i++) {
            this.orderByVariables[i] = new ColumnRef(keys[i]);
            // Order codes of 1 or below mark a key as ascending, and larger codes mark it
            // descending; for example, codes {1, 2} give flags {true, false}.
            if (keyOrders[i] <= 1) {
                this.ascOrders[i] = true;
            }else {
                this.ascOrders[i] = false;
            }
        }
    }
    
    

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Type getType() {
        return AbstractOp.Type.ORDER_BY;
    }

    
    /**
     * @return the orderByVariables
     */
    public ColumnRef[] getOrderByVariables() {
        return orderByVariables;
    }

    public boolean isAscending(ColumnRef orderByColumn) {
        for (int i =0; i < orderByVariables.length; ++i) {
            if (orderByVariables[i].equals(orderByColumn)) {
                return this.ascOrders[i];
            }
        }
        // A column that is not a sort key also yields false, the same as a descending key; if a
        // column appears twice, the first match wins.
        return false;
    }
    
}
