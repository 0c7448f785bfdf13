/*
 * Adapts a PlanVariable into the analyser's Variable type, so a plan-level variable can appear as
 * a leaf inside an analysed expression node. Position and type are set at construction, and the
 * type is copied from the plan variable.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.Variable;
import com.torvevia.datafederator.server.engine.analyser.VariableImpl;

public class FakeVariable extends VariableImpl implements Variable{
    private PlanVariable planVariable;

    public PlanVariable getPlanVariable() {
        return planVariable;
    }
     
    public String getColumnName(){return null;}
    
    public String toString () { 
        return "FAKEVAR"+getPosition()+"("+planVariable+")" ;
    }
    
    public FakeVariable (int thePosition, PlanVariable planVariable) {
        this.planVariable = planVariable;
        setPosition(thePosition);
        setType (planVariable.getType());
    }
    
    /**
     * Equality and hashing depend only on the wrapped plan variable, so two fake variables at
     * different positions are equal when they wrap equal plan variables.
     */
    public boolean equals (Object obj) {
        if (! (obj instanceof FakeVariable)) return false;
        else return planVariable.equals(((FakeVariable)obj).getPlanVariable());
    }
    
    public int hashCode () {
        return planVariable.hashCode();
    }

    public boolean isTheSame(VariableImpl otherVariable) {
        return false;
    }

    public VariableImpl duplicate() {
        return new FakeVariable(getPosition(), planVariable);
    }

    public String toSQLString() {
        return "Fake"+ getPosition() +"("+planVariable.toSQLString()+")";
    }

}
