package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.AnnotationFormatter;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceClass;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a wrapper for the PlanVariable instance.
 * This class is attached to an annotation instance of a NodeCQG instance to recompose the dependency path 
 */
public class NewReducibleVariable
{
    /**
     * Plan variable used as reducible variable. This variable can be equal to one variables of a planVariable instance
     * that is an output variable of another planNode. However we cannot found it inside the vdg and the instance given
     * by the annotation is used.
     */
    private PlanVariable outputVar;

    /**
     * Equivalence set of the reducible variable. The equivalence class is the equivalence class with representants
     * defined with the leaf variable.
     */
    private List<EquivalenceClass<VariableVDGNode>> propagatedEqClassVar = new ArrayList<EquivalenceClass<VariableVDGNode>>();

    /**
     * Cardinality of the reducer for this variable, as expected after the application of the reducing semi-join
     * operators.
     */
    private long reducedCard = -1;

    /**
     * Current evaluation of the cardinality of the variable. The reducedCard attribute can be different of this 
     * attribute if an annotation evolves without reevaluation of the reduction framework.
     */
    private long currentCard = -1;

    
    /**
     * The plan variable may be null when getOutputVariable found no match; equals and hashCode
     * would then throw.
     */
    public NewReducibleVariable(PlanVariable planVariable)
    {
        this.outputVar = planVariable;
    }

    /**
     *  Return the Equivalence class associated to the variable instance 
     * 
     * @return the list of the equi-class.
     */
    public List<EquivalenceClass<VariableVDGNode>> getPropagatedEqClassVar()
    {
        // Returns the live list; callers that add to it change this variable.
        return this.propagatedEqClassVar;
    }

    /**
     * Add an equivalence class to the set of variable equivalence classes
     * 
     * @param propagatedEqClassVar : the equivalence class instance.
     */
    public void addPropagatedEqClassVar(EquivalenceClass<VariableVDGNode> propagatedEqClassVar)
    {
        this.propagatedEqClassVar.add(propagatedEqClassVar);
    }

    /**
     * Return the expected cardinality of the reduced set. 
     * 
     * @return the computed cardinality.
     */
    public long getReducedCard()
    {
        // -1 means the cardinality has not been computed.
        return this.reducedCard;
    }

    /**
     * Store the cardinality of the variable. 
     * 
     * @param reducedCard : the cardinality of the variable.
     */
    public void setReducedCard(long reducedCard)
    {
        this.reducedCard = reducedCard;
    }

    /**
     * Return the plan variable wrapped by the instance.
     * 
     * @return the output plan variable.
     */
    public PlanVariable getOutputVar()
    {
        return this.outputVar;
    }

    /**
     * Compare two PlanVariable instances. This method is used to find two similar instances that remains equivalent
     * after a translation.
     * 
     * @return true if the PlanVariable instances are equivalente. 
     * @see PlanVariable.
     */
    @Override
    public boolean equals(Object theOtherObject)
    {
        // Identity rests only on outputVar. Two instances with different cardinalities or classes
        // are equal, so sets keep whichever one was added first.
        NewReducibleVariable theOther = null;
        if (!(theOtherObject instanceof NewReducibleVariable))
        {
            return false;
        }
        else
        {
            theOther = (NewReducibleVariable)theOtherObject;
            return this.outputVar.equals(theOther.outputVar);
        }
    }

    /**
     * Return the hashcode of the instance. This hashcode is the hashcode of the PlanVariable bound to 
     * the instance.
     * 
     * @return the hashcode.
     */
    @Override
    public int hashCode()
    {
        // Consistent with equals; outputVar must not change while the instance sits in a
        // hash-based set.
        return outputVar.hashCode();
    }

    /**
     * Return a string alias, a line of text to describe a RV instance that can 
     * be used as a reducing variable.
     * 
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer("RV(");
        sb.append(AnnotationFormatter.getShortString(outputVar));
        sb.append(",rCard=").append(reducedCard);
        // Only positive current cardinalities are shown; the -1 and 0 values are left out.
        if (this.currentCard > 0)
        {
            sb.append(",cCard=").append(currentCard);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Return the current evaluation of the variable cardinality.
     * 
     * @return the current evaluation of the cardinality.
     * 
     */
    public long getCurrentCard()
    {
        return this.currentCard;
    }

    /**
     * Reset the current cardinality to the variable.
     * 
     * @param currentCard : the reset cardinality.
     * 
     */
    public void setCurrentCard(long currentCard)
    {
        this.currentCard = currentCard;
    }
}
