package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.Condition;
import com.torvevia.datafederator.server.engine.ConditionalNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to Set a Condition assuming all its sub operands are AND related
 */
public class Conjunction implements Condition {
  /**
   * The list containing all disjunctions of the conjunction
   */
  private List<Disjunction> disjunctions;

  /**
   * Create an empty operand set
   */
  public Conjunction() {
    // Each element is a disjunction, and the elements together are joined by AND, so a conjunct
    // index from the Condition interface is an index into this list.
    disjunctions = new ArrayList<Disjunction>();
  }

  /**
   * Add a Disjunction object to the Conjunction list
   */
  public void addDisjunction(Disjunction disjunction) {
    disjunctions.add(disjunction);
  }

  /**
   * @return the number of disjunctions in the conjunction
   */
  public int getDisjunctionsCount() {
    return disjunctions.size();
  }

  /**
   * @see com.torvevia.datafederator.server.engine.Condition#getConjunctsCount()
   */
  @Override
  public int getConjunctsCount() {
    // Same count as getDisjunctionsCount, since each disjunction is one conjunct.
    return disjunctions.size();
  }

  /**
   * Returns a Disjunction object at the specified position
   *
   * @param index index of the Disjunction to return.
   */
  public Disjunction getDisjunction(int index) {
    return disjunctions.get(index);
  }

  /**
   * Replaces the element at the specified position
   *
   * @param index     index of element to replace.
   * @param disjunction the Disjunction to be stored at the specified position.
   * @return the Disjunction element previously at the specified position.
   */
  public Disjunction setDisjunction(int index, Disjunction disjunction) {
    return disjunctions.set(index, disjunction);
  }

  /**
   * @see com.torvevia.datafederator.server.engine.Condition#getDisjunctsCount(int)
   */
  @Override
  public int getDisjunctsCount(int conjunctIndex) {
    // Throws IndexOutOfBoundsException if conjunctIndex is not below getConjunctsCount.
    return getDisjunction(conjunctIndex).getConditionsCount();
  }

  /**
   * @see com.torvevia.datafederator.server.engine.Condition#getConditionalNode(int, int)
   */
  @Override
  public ConditionalNode getConditionalNode(int conjunctIndex, int disjunctIndex) {
    return getDisjunction(conjunctIndex).getCondition(disjunctIndex);
  }

  /**
   * @param prefix
   * @return string
   */
  public String toIndentedString(String prefix) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < disjunctions.size(); i++) {
      sb.append("\n");
      Disjunction d = disjunctions.get(i);
      sb.append(prefix + "Disjunction " + i + ":\n");
      // The extra fixed-width prefix indents each disjunction's conditions under its "Disjunction
      // i:" header.
      sb.append(d.toIndentedString(prefix + "               "));
    }
    return sb.toString();
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return toIndentedString("");
  }
  
  /** Clear all references. 
   * @see com.torvevia.datafederator.server.engine.Condition#close()
   */
  @Override
  public void close() {
    // Closes each disjunction but keeps them in the list, so the count stays the same after close.
    for (int i = 0; i < disjunctions.size(); i++) {
      Disjunction d = disjunctions.get(i);
      d.close();
    }
  }

}
