/*
 * Maps each plan variable of a graph node to its VariableDependency through the inherited
 * SearchSet lookup, which UIExplainInfoComputer queries with get. Its XML form is always the same
 * empty column element.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.varDependency;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.SearchSet;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

public class VariableDependencyAnnotation extends SearchSet<PlanVariable, VariableDependency> implements
      CQGAnnotation, Cloneable {

   private static final long serialVersionUID = 1L;

   public CQGAnnotationType getType() {
      return CQGAnnotationType.VAR_DEPENDENCY;
   }

   public String toXMLString() {
      return "<column/>";
   }

}
