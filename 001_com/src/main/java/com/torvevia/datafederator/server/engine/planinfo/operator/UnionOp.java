package com.torvevia.datafederator.server.engine.planinfo.operator;

import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.planinfo.AnnotatedPlan;
import com.torvevia.datafederator.server.engine.planinfo.PlanVisitor;

/**
 *
 * This class represents information necessary for "Union" report element
 */
public class UnionOp extends SemiJoinFactOp
{
    /**
     * Mirrors the parallel flag of the optimizer's union node. It can be overridden later through
     * setExecutionMode.
     */
    private UnionExecutionMode executionMode;
    
    /**
     * Creates a new union operator
     * @param plan the plan containing this operator
     * @param node the query graph node corresponding to this operator
     */
    public UnionOp(AnnotatedPlan plan, PlanNodeCQGNodeImpl node)
    {
        super(plan, node);
        // get the execution mode from the parallel flag of the union node
        UnionNode union = (UnionNode)node.getPlanNode();
        // Any union that is not flagged as parallel is reported as sequential.
        if (union.isParallel())
        		executionMode = UnionExecutionMode.PARALLEL;
        else
        		//default execution Mode: SEQUENTIAL 
        		executionMode = UnionExecutionMode.SEQUENTIAL;
    }
    
    /*
     * (non-Javadoc)
     * @see com.torvevia.datafederator.server.engine.planinfo.operator.AbstractOp#getType()
     */
    public Type getType()
    {
        return Type.UNION;
    }
 
    /**
     * Sets the execution mode of this union operator
     * 
     * @param executionMode the execution mode to set
     */
    public void setExecutionMode(UnionExecutionMode executionMode)
    {
        this.executionMode = executionMode;
    }

    /**
     * Returns the execution mode of this union operator
     * 
     * @return the execution mode
     */
    public UnionExecutionMode getExecutionMode()
    {
        return executionMode;
    }

	/**
	 * @see com.torvevia.datafederator.server.engine.planinfo.operator.AbstractOp#accept(com.torvevia.datafederator.server.engine.planinfo.PlanVisitor)
	 */
	public void accept(PlanVisitor visitor)
	{
		visitor.visit(this);
	}
    
}
