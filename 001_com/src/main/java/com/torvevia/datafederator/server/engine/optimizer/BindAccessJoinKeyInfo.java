package com.torvevia.datafederator.server.engine.optimizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Information used for filtering of BindJoin Operator.
 * There are currently 3 implementations of the type :
 * - selection based
 * - key based
 * - prunning based
 */
public abstract class BindAccessJoinKeyInfo
{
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
  public static final int SELECTION_BASED=0;
  /**
   * Describe a binding that uses the key values to obtain the bound values.
   * For example :
   * select store.name, customer.firstname from store, customer 
   *  where store.customer=customer.id
   * and store.name like 'A**'. 
   *  customer is on a web service that accepts customer.id keys.
   * 
   * --> BindAccess on Customer in based on the cardinality of the store selection 
   */
  public static final int KEY_BASED = 1;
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
   * --> The filter condition of pruning can be done on the original cardinality
   * (on the number of calls..). The filter, becomes
   * balance.storeS1="a or name=abc' and balance.StoreS2="1.a or id=cde"
   * OR balance.storeS1="a or name=abc' and balance.StoreS2="1.a or id=cde"
   */
  public static final int PRUNING_BASED = 2;
  
  /**
   * Sentinel returned by getMaximalNumberOfSelections() when no selection limit applies; the
   * pruning-based info uses it in place of a count.
   */
  public static final int NBSELECTION_CONSTRAINT_FREE=-2;
  
   /**
    * Never assigned here, so getType() on this base class yields 0; each subclass overrides
    * getType() with its own constant.
    */
   private int type;

  public int getType() { return type; }
  
  /**
   * Base defaults: -1 selections and 0 bound sources; subclasses override both.
   */
  public long getMaximalNumberOfSelections() { return -1;}
  public long getNumberOfBoundSources() { return 0;}
  public List getBindAccessJoinKeys() { return joinKeys;}

  /** List of <Left side Key variable> that may be sent as parameters on a bind join */
  protected List joinKeys = new ArrayList();
  
  /**
   * Keeps the caller's list as it is, without copying, so later changes by the caller show through
   * getBindAccessJoinKeys().
   */
  protected BindAccessJoinKeyInfo(List joinKeys) {
    this.joinKeys = joinKeys;
  }
  /**
   * Single-variable form: joinKeys holds exactly one element, which getBoundVariable() in the
   * subclasses reads back at index 0.
   */
  protected BindAccessJoinKeyInfo(PlanVariable boundVar)
  {super();
  List joinKeys = new ArrayList();
  joinKeys.add(boundVar);
  this.joinKeys = joinKeys;
  }
  
  protected String internalToString()
  {
      return " " + joinKeys;
  }
  
  protected String internalToAnnotationString()
  {
    StringBuffer sb = new StringBuffer("{" );
    // A null list from the List constructor yields "{}" rather than failing.
    if (joinKeys != null)
    {
        for (int i = 0; i < joinKeys.size(); i++)
        {
            if (i > 0) sb.append(", " );
            // Every element must be a PlanVariable, or this cast throws ClassCastException.
            sb.append(((PlanVariable)joinKeys.get(i)).toAnnotationString());
        } 
    }
    sb.append("}" );
    return sb.toString();
  }
}
