package com.torvevia.datafederator.server.engine.optimizer;

/**
 * Describe an opportunity to prun the right branch 
 * select store.*, balance.* 
 * from store, balance 
 *  where store.id1= balance.storeS1
 *   and store.id2= balance.storeS2
 const:store.id1 = 'a or name=abc', calls=1
 const:store.id2 = '1.a or id=cde', calls=2
* and store.name in ('a', 'b', 'c')
*

 *<br/>The filter condition of pruning can be done on the original cardinality
 * (on the number of calls..)
 * balance.storeS1="a or name=abc' and balance.StoreS2="1.a or id=cde"
 * OR balance.storeS1="a or name=abc' and balance.StoreS2="1.a or id=cde"
 */
public class BindAccessPrunningVariableInfo extends BindAccessJoinKeyInfo {
   
    /** number of diff binding sources if the key prunes this branch */
    private long numberOfPrunedSubTrees;
  
    /**
     * Always describes exactly one variable; the count is reported through
     * getNumberOfBoundSources().
     */
    public BindAccessPrunningVariableInfo(PlanVariable var, long numberOfDisjointBranches) {
        super(var);
        this.numberOfPrunedSubTrees = numberOfDisjointBranches;
    }
    
    public int getType() { return PRUNING_BASED; }
    
    public PlanVariable getBoundVariable() { return (PlanVariable) joinKeys.get(0);}
  
    /**
     * Pruning places no selection limit, so this returns the -2 sentinel rather than a count.
     */
    public long getMaximalNumberOfSelections() { return NBSELECTION_CONSTRAINT_FREE;}
    public long getNumberOfBoundSources() { return numberOfPrunedSubTrees;}
    
  /**
   * Copies the branch count onto another variable, leaving this instance unchanged.
   */
  public BindAccessPrunningVariableInfo duplicate(PlanVariable var){
    return new BindAccessPrunningVariableInfo(var, numberOfPrunedSubTrees);
  }
  
    public String toString()
    {
        return  "<BAPV> " + super.internalToString() + "<BAPV>";
    }
    public String toAnnotationString()
    {
        return super.internalToAnnotationString() ;
    }
}
