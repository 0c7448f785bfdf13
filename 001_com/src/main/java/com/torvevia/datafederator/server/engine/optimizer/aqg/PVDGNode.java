package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.PlanBindingParameterVariable;

/**
 * VDG node holding a parameter.
 * 
 */
public interface PVDGNode extends VariableVDGNode
{
   /**
    * @return Returns the parameter.
    */
   public PlanBindingParameterVariable getPlanBindingParameterVariable();

   /**
    * Set the parameter of this PVDGNode.
    * 
    * @param param the plan binding parameter variable.
    */
   public void setPlanBindingParameterVariable(PlanBindingParameterVariable param);
}
