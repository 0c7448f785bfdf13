package com.torvevia.datafederator.server.engine.optimizer;

/**
 * Describe a binding that uses the selection to obtain the bound values, based on the key values.
 * For example : 
 *  select * from store 
 *       inner join customer on (store.customer=customer.id)
 * where customer.age like '__'
 * where customer is on a web service that accepts customer.id keys.
 * 
 * --> The BindAccess is made on the filter condition of pruning can be done on the original cardinality
 * (on the number of calls..). 
 */
public class BindAccessSelectionBasedVariableInfo extends BindAccessJoinKeyInfo 
{
    /** maximal number of selections authorized */
    private long maximalNumberOfSelections;
    /** number of diff binding sources if the key prunes this branch */
    private long numberOfBoundSources;
  
    public int getType() { return SELECTION_BASED; }
  
    public long getMaximalNumberOfSelections() {return maximalNumberOfSelections;}
    public long getNumberOfBoundSources() {return numberOfBoundSources;}
    
    public PlanVariable getBoundVariable() { return (PlanVariable) joinKeys.get(0);}
    public BindAccessSelectionBasedVariableInfo (PlanVariable boundVar,
                                                  long maximalNumberOfSelections,
                                                  long numberOfBoundSources)
    {
        super(boundVar);
        this.maximalNumberOfSelections = maximalNumberOfSelections;
        this.numberOfBoundSources = numberOfBoundSources;
    }
    
    /**
     * Uses the distinct-value count from the column statistics of dvi.
     */
    public boolean isProfitable(DistinctValuesInfo dvi)
    {
        long nbDistinct = dvi.getColumnInfo().getNbDistinctValues();
        return isProfitable(nbDistinct);
    }
    
    /**
     * -1 means unknown and is never profitable; otherwise the count must be strictly below the
     * limit, e.g. 99 distinct values with a limit of 100 is profitable, 100 is not.
     */
    public boolean isProfitable(long nbDistinct) 
    {
        return (nbDistinct != -1) && (nbDistinct < maximalNumberOfSelections);
    }
    
    public String toString()
    {
        return  "<BJ " + maximalNumberOfSelections + "," + numberOfBoundSources 
            + ", " + super.internalToString() + "BJ>";
    }
    public String toAnnotationString()
    {
        // Shown as sources/limit, e.g. "3/100, {...}".
        return  numberOfBoundSources + "/" + maximalNumberOfSelections 
            + ", " + super.internalToAnnotationString() ;
    }
}
