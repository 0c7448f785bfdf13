package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.PlanBindingParameterVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AbstractVDGNodeImpl;

/**
 * Bind parameter node in the VDG. It keeps its own block-expression reference, which the setter
 * can change.
 */
public class PVDGNodeImpl extends AbstractVDGNodeImpl implements PVDGNode
{
   /** the bind parameter represented by this PVDGNode. */
   private PlanBindingParameterVariable param;

   /** block expression this node belongs to. */
   private BlockExpression blockExpression;

   /**
    * Constructor.
    * @param nid node id
    * @param nt node type
    * @param param the underlying parameter
    * @param blockExpression the blockExpression
    */
   public PVDGNodeImpl(int nid, int nt,
                       PlanBindingParameterVariable param,
                       BlockExpression blockExpression)
   {
      super(nid, nt);
      this.param = param;
      this.blockExpression = blockExpression;
   }

   /**
    * @return Returns the parameter.
    */
   public PlanBindingParameterVariable getPlanBindingParameterVariable()
   {
      return this.param;
   }

   /*
    * Set the parameter of this PVDGNode.
    * @param param the plan binding parameter variable.
    */
   public void setPlanBindingParameterVariable(PlanBindingParameterVariable param)
   {
      // The parameter is replaceable, so getPlanVariable always returns the current one and not
      // the value given at construction.
      this.param = param;
   }

   /**
    * @return the blockExpression
    */
   public BlockExpression getBlockExpression()
   {
      return this.blockExpression;
   }

   /**
    * @return the associated plan variable.
    */
   public PlanVariable getPlanVariable()
   {
      // A binding parameter is itself a PlanVariable, so the node exposes it directly as its plan
      // variable.
      return getPlanBindingParameterVariable();
   }

   /**
    * @param blockExpression the blockExpression to set
    */
   public void setBlockExpression(BlockExpression blockExpression)
   {
      this.blockExpression = blockExpression;
   }
}
