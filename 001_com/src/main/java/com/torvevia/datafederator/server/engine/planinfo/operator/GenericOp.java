/*
 * The constructor maps the node's CQGNodeType to a fixed human-readable label once. The name has
 * only a private setter, so it cannot change afterwards, and getType reports GENERIC for every
 * node kind.
 */
package com.torvevia.datafederator.server.engine.planinfo.operator;

import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNodeType;
import com.torvevia.datafederator.server.engine.planinfo.AnnotatedPlan;
import com.torvevia.datafederator.server.engine.planinfo.PlanVisitor;

/**
 * Generic operator instance.
 * represents CQGNodes that do not have a mapping to some operator 
 * in the Operator Model
 */
public final class GenericOp extends AbstractOp {

    private String name;
    
    
    public GenericOp(AnnotatedPlan plan, CQGNode node) {
        super(plan, node);
        
        // Each listed kind gets its own label, so a STORE node, for example, is named "Store"; any
        // kind not listed falls to the default label "Unknown Operator".
        switch (CQGNodeType.getType(node)) {
            case ORDER_BY:
                setName("Order By");
                break;
            
            case STORE:
                setName("Store");
                break;
            
            case PROJECTION:
                setName("Projection");
                break;
            
            case EMPTY:
                setName("Empty");
                break;
            
            case BIND_ACCESS:
                setName("Bind Access");
                break;
            
            case BIND_QUERY:
                setName("Bind Query");
                break;
            
            default:
                setName("Unknown Operator");
        }
    }
    
    
    /**
     * Overload resolution picks the visitor's GenericOp method, which lets visitors read the label
     * through getName.
     */
    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }


    @Override
    public Type getType() {
        return Type.GENERIC;
    }
    
    
    private void setName(String name) {
        this.name = name;
    }
    
    
    public String getName() {
        return name;
    }
}
