package com.torvevia.datafederator.server.engine.optimizer;

import java.util.List;

/**
 * Describe a binding that uses key values to obtain the bound values.
 * For example :
 * select store.name, customer.firstname from store, customer 
 *  where store.customer=customer.id
 * and store.name like 'A**'. 
 *  customer is on a web service that accepts customer.id keys.
 * 
 * --> BindAccess on Customer is based on the cardinality of the store selection 
 */

public class BindAccessSourceKeyInfo extends BindAccessJoinKeyInfo
{
    /**
     * Neither field is ever assigned here, so both getters return 0 unless a subclass sets them.
     */
    private long maximalNumberOfSelections;
    private int numberOfBoundSources;

    public BindAccessSourceKeyInfo(List joinKeys){
    super(joinKeys);
  }
  
    public long getMaximalNumberOfSelections() {return maximalNumberOfSelections;}
    public long getNumberOfBoundSources() {return numberOfBoundSources;}
    /**
     * The key list is passed through without copying; see the base constructor.
     */
    public int getType() { return KEY_BASED; }
}
