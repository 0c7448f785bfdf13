/*
 * Holds a priority together with a list of disjunction infos and a list of ordered operands. The
 * priority can be changed after construction, and HeapInfoComparator orders entries by it.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import java.util.List;

class HeapInfo
{
  /**
   * This is the sort key for HeapInfoComparator, where lower values come first.
   */
  private int priority;
  private List disjInfoList;
  private List orderedOperands;
  
  HeapInfo(int priority, List disjInfoList, List orderedOperands)
  {
    this.priority = priority;
    this.disjInfoList = disjInfoList;
    this.orderedOperands = orderedOperands;
  }
  
  int getPriority()
  {
    return priority;
  }
  
  void setPriority(int priority)
  {
    this.priority = priority;
  }
  
  List getDisjInfoList()
  {
    return disjInfoList;
  }
  
  List getOrderedOperands()
  {
    return orderedOperands;
  }
  
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("(priority = " + priority);
    sb.append(", ordered operands = " + orderedOperands + ")");
    return sb.toString();
  }
}
