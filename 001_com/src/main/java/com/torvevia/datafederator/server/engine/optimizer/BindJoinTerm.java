package com.torvevia.datafederator.server.engine.optimizer;

/**
 * A bindJoinTerm is a pair of variable (right side) / expression (left side), that defines the semantic of the key.
 * right side variable MUST be a PlanTableVariable 
 *	e.g. : 
 *    bindRightVariable >E.RegionID bindLeftExpression > C.Customer_Id + 2;
 *    bindRightVariable : E.Employee_Id bindLeftExpression : O.EMPLOYEE_ID;
 */
public class BindJoinTerm {

    private PlanVariable bindRightVariable;
    private Expression bindLeftExpression;
    
    /**
     * Per the class contract, this is expected to be a PlanTableVariable, but the type here is not
     * checked.
     */
    public PlanVariable getBindRightVariable() {
        return bindRightVariable;
    }
    public Expression getBindLeftExpression() {
        return bindLeftExpression;
    }
    
     /**
      * Stores both references as given, without copying or null checks.
      */
     public BindJoinTerm (PlanVariable bindRightVariable, Expression bindLeftExpression)
     {
         this.bindRightVariable = bindRightVariable;
         this.bindLeftExpression = bindLeftExpression;
     }
}
