/*
 * Records how a plan variable was produced: the graph node that created it, the operation, its
 * name, id and wrapper data type, and the dependencies it was derived from. These links form a
 * graph that UIExplainInfoComputer walks down to its leaves. Equality and hashing go by the plan
 * variable, while ordering goes by the id string.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.varDependency;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;

import java.util.ArrayList;
import java.util.List;

public class VariableDependency implements Comparable<VariableDependency> {

   public enum Operation {
      UNION, EVALUATION, MAX, MIN, SUM, AVERAGE, COUNT, ACCESS
   }

   private CQGNode creator;
   private Operation operation;
   private PlanVariable planVariable;
   private String name;
   private String id;
   private int wrapperDataType;
   private List<VariableDependency> dependentVariableList;

   /**
    * The dependent list starts out empty; setDependentVariables replaces it, and
    * addDependentVariable appends to whichever list is current.
    */
   public VariableDependency(CQGNode creator, Operation operation, PlanVariable planVariable, String name,
         String id, int wrapperDataType) {
      super();
      this.planVariable = planVariable;
      this.creator = creator;
      this.operation = operation;
      setName(name);
      this.id = id;
      setWrapperDataType(wrapperDataType);

      this.dependentVariableList = new ArrayList<VariableDependency>();

      setDependentVariables(new ArrayList<VariableDependency>());
   }

   /**
    * set the name
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * get the name
    */
   public String getName() {
      return name;
   }

   /**
    * set dependent variables
    */
   public void setDependentVariables(List<VariableDependency> variableDependencies) {
      // The given list itself is stored, so later additions through addDependentVariable also
      // change the caller's list.
      this.dependentVariableList = variableDependencies;
   }

   /**
    * get dependent variables
    */
   public List<VariableDependency> getDependentVariables() {
      return dependentVariableList;
   }

   /**
    * add a dependent variable
    */
   public void addDependentVariable(VariableDependency variableDependency) {
      dependentVariableList.add(variableDependency);
   }

   public void setWrapperDataType(int wrapperDataType) {
      this.wrapperDataType = wrapperDataType;
   }

   public int getWrapperDataType() {
      return wrapperDataType;
   }

   /**
    * A dependency also counts as equal to a bare PlanVariable that equals its own plan variable.
    * hashCode matches this by hashing the plan variable alone, and a null plan variable hashes to
    * 31.
    */
   @Override
   public boolean equals(Object other) {
      if (other instanceof PlanVariable) {
         return planVariable.equals(other);
      }
      if (other instanceof VariableDependency) {
         return planVariable.equals(((VariableDependency) other).planVariable);
      }
      return false;

   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((planVariable == null) ? 0 : planVariable.hashCode());
      return result;
   }

   public void setCreator(CQGNode creator) {
      this.creator = creator;
   }

   public CQGNode getCreator() {
      return creator;
   }

   public void setOperation(Operation operation) {
      this.operation = operation;
   }

   public Operation getOperation() {
      return operation;
   }

   public String getId() {
      return id;
   }

   /**
    * Ordering uses the id string alone and ignores the plan variable, so a sorted map keys
    * dependencies by id while a hash-based map keys them by plan variable. A null id throws
    * NullPointerException.
    */
   public int compareTo(VariableDependency var) {
      return id.compareTo(var.id);
   }

}
