/*
 * Summarizes a calculation node as a join description string, built once in the constructor from
 * the AQG's block expressions and exposed through getJoinInfo. Each block becomes a parenthesized
 * chain of child operator ids linked by INNER_JOIN, and every block after the first is appended
 * after LEFT_OUTER_JOIN.
 */
package com.torvevia.datafederator.server.engine.planinfo.operator;

import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.planinfo.AnnotatedPlan;
import com.torvevia.datafederator.server.engine.planinfo.PlanVisitor;

public class CalculationOp extends AbstractOp {

    private String joinInfo;
    
    
    public CalculationOp(AnnotatedPlan plan, AQGCQGNodeImpl node) {
        super(plan, node);
        
        // build the join information string
        AQG aqg = node.getAQG();
        // With a single leaf there is nothing to join, so the description is left empty.
        if (aqg.getLeaves().length == 1) {
            this.joinInfo = "";
        }
        else {
            BlockExpression[] blocks = aqg.getBlockExpressions();
            StringBuilder outer = new StringBuilder();
            StringBuilder inner = new StringBuilder();
            
            // The first block is written without a leading join keyword. For example, blocks [a,
            // b] and [c], where a, b and c stand for generated operator ids, give "(a INNER_JOIN
            // b)LEFT_OUTER_JOIN(c)", with no spaces around the outer keyword.
            BlockExpression block = blocks[0];
            CQGNode[] children = block.getLeaves();
            inner.append('(');
            if (children.length > 0) {
                inner.append(AnnotatedPlan.generateOperatorId(children[0]));
            }
            else {
                // A block with no leaves is shown as "(CONSTANTS)" so that it still takes a place
                // in the chain.
                inner.append("CONSTANTS");
            }
            for (int j = 1; j < children.length; ++j) {
                inner.append(' ');
                inner.append(JoinType.INNER_JOIN);
                inner.append(' ');
                inner.append(AnnotatedPlan.generateOperatorId(children[j]));
            }
            inner.append(')');
            outer.append(inner);
            
            for (int i = 1; i < blocks.length; ++i) {
                block = blocks[i];
                children = block.getLeaves();
                
                // outer already holds a copy of the previous block's characters, so clearing inner
                // for reuse leaves it unchanged.
                inner.setLength(0);
                inner.append('(');
                if (children.length > 0) {
                    inner.append(AnnotatedPlan.generateOperatorId(children[0]));
                }
                else {
                    inner.append("CONSTANTS");
                }
                for (int j = 1; j < children.length; ++j) {
                    inner.append(' ');
                    inner.append(JoinType.INNER_JOIN);
                    inner.append(' ');
                    inner.append(AnnotatedPlan.generateOperatorId(children[j]));
                }
                inner.append(')');
                
                outer.append(JoinType.LEFT_OUTER_JOIN);
                outer.append(inner);
            }
            
            this.joinInfo = outer.toString();
        }
    }


    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

    
    public void setJoinInfo(String joinInfo) {
        this.joinInfo = joinInfo;
    }


    public String getJoinInfo() {
        return joinInfo;
    }


    @Override
    public Type getType() {
        return Type.CALCULATION;
    }
    
}
