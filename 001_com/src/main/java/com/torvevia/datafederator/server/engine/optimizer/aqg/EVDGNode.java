package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;

/**
 * VDG node holding an expression.
 */
public interface EVDGNode extends VariableVDGNode
{
   /**
    * @return Returns the expression.
    */
   public Expression getExpression();

   /**
    * @return the block expression this node belongs to.
    */
   @Override
   public BlockExpression getBlockExpression();

   /**
    * Return true if this node is defined as a nullable node.
    * @return
    */
   public boolean isNullPropagating();

   /**
    * Return true if this node is an additional node
    * @return
    */
   public boolean isAdditional();

   /**
    * Return true if this node matches with constant expression
    * @return
    */
   public boolean isConstant();

   /**
    * Return true if this node matches with only constant expressions
    * @return
    */
   public boolean isSimpleConstants();

   /**
    * Return true if this node contains only constants or parameters
    * @return
    */
   public boolean containsOnlyConstants();
   
   /** 
    * Get back the optimized PlanEvalVariable corresponding to this EVDGNode.
    * 
    * This use cases takes place during DAG processing where several references
    * are made by variables to the same EvalVariable.
    * Indeed, only one is kept in plan.
    *   
    * @return the associated PlanVariable 
    */
   public PlanEvalVariable getPlanEvalVariable();

   /** Set the associated PlanVariable information.
    * @param variable the associated PlanVariable to set
    */
   public void setPlanEvalVariable(PlanEvalVariable variable);
}
