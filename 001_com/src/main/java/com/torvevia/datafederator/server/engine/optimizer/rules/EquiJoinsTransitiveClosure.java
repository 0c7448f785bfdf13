/*
 * Computes the transitive closure of equi-join predicates, and of value ranges, for plan
 * variables. Each equi-join is reduced to an unordered pair of variables. addDisjunctions adds
 * pairs and derives new ones until none appear, so that afterwards every pair of transitively
 * equal variables is present directly. addVarInterval records ranges per variable, and
 * computeInterval narrows them with the ranges of equal partners. Callers then read the closure:
 * join keys split across two outputs, derived equi-joins rebuilt from the first equi-join seen,
 * and single-variable predicates that carry over to an equal variable.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.common.Intervals;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class EquiJoinsTransitiveClosure
{
  /**
   * Holds both given and inferred pairs. Duplicates collapse, because DisjunctionInfo equality and
   * hashCode ignore the order of the two variables.
   */
  private Set disjInfos = new HashSet();
  /**
   * Maps each PlanVariable to its Intervals. The stored object is narrowed in place by later
   * calls.
   */
  private HashMap varIntervals = new HashMap();
  /**
   * Holds the first equi-join ever added. getAllAdditionalDisjunctions duplicates it as the
   * template for every inferred equi-join.
   */
  private Disjunction initialDisj;
  
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<DI_TC>\n");
    sb.append(" " + disjInfos);
    sb.append("</DI_TC>\n");
    return sb.toString();
  }
  
  public void addVarInterval(PlanVariable var, Intervals intervals)
  {
    Intervals entry = (Intervals)varIntervals.get(var);
    if (entry == null) {
      varIntervals.put(var, intervals);
    } else {
      // A second range for the same variable is intersected into the stored one, so the entry ends
      // up as the range allowed by every call; for example, [0,10] and then [5,20] leaves [5,10].
      entry.intersect(intervals);
    }
  }
  
  public void addDisjunctions(List equiJoins)
    throws LeSelectException
  {
    // Only the first non-empty list sets the template, and later calls keep it.
    if ((initialDisj == null) && (equiJoins.size() > 0)) {
      initialDisj = ((Disjunction)equiJoins.get(0));
    }
    List disjInfos = new ArrayList();
    for (int i = 0; i < equiJoins.size(); i++)
    {
      Disjunction equiJoin = (Disjunction)equiJoins.get(i);
      DisjunctionInfo disjInfo = new DisjunctionInfo(equiJoin);
      disjInfos.add(disjInfo);
    }
    addDisjunctionInfos(disjInfos);
  }
  
  /**
   * Adds each pair that is not yet known and collects the pairs it implies together with the known
   * ones, then recurses on those new pairs. The recursion stops once a round implies nothing new,
   * so the closure reaches a fixed point.
   */
  private void addDisjunctionInfos(Collection disjInfos)
    throws LeSelectException
  {
    Set newDisjs = new HashSet();
    for (Iterator it = disjInfos.iterator(); it.hasNext();)
    {
      DisjunctionInfo disjInfo = (DisjunctionInfo)it.next();
      if (TraceLog.S.wouldTrace()) {
        TraceLog.S("SEARCH FOR: " + disjInfo);
      }
      // The pair is added before the search, so searchComplete also meets the pair itself. That
      // match yields a pair of one variable with itself, which searchComplete drops.
      if (this.disjInfos.add(disjInfo))
      {
        Set extendedDisjs = searchComplete(disjInfo);
        if (TraceLog.S.wouldTrace()) {
          TraceLog.S("FOUND:" + extendedDisjs);
        }
        newDisjs.addAll(addNewDisjInfos(extendedDisjs));
      }
    }
    if (!newDisjs.isEmpty()) {
      addDisjunctionInfos(newDisjs);
    }
  }
  
  /**
   * Fills leftKeys and rightKeys in step, one entry each per equality that spans both outputs.
   * Each pair is oriented so that the left key comes from leftOutput.
   */
  public final void extractAllJoinKeys(List leftOutput, List rightOutput, List leftKeys, List rightKeys)
  {
    for (Iterator it = disjInfos.iterator(); it.hasNext();)
    {
      DisjunctionInfo disjInfo = (DisjunctionInfo)it.next();
      disjInfo.extractJoinKeys(leftOutput, rightOutput, leftKeys, rightKeys);
    }
  }
  
  public final boolean isInvolvedInEquiJoin(List output)
  {
    for (Iterator it = disjInfos.iterator(); it.hasNext();)
    {
      DisjunctionInfo disjInfo = (DisjunctionInfo)it.next();
      if (disjInfo.involvesInEquiJoin(output)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns one new Disjunction per inferred pair. Given equi-joins are not returned.
   */
  public List getAllAdditionalDisjunctions()
    throws LeSelectException
  {
    List result = new ArrayList();
    for (Iterator it = disjInfos.iterator(); it.hasNext();)
    {
      DisjunctionInfo disjInfo = (DisjunctionInfo)it.next();
      if (disjInfo.isInferred())
      {
        Disjunction newDisjunction = initialDisj.duplicate();
        List oldVars = new ArrayList();
        List newVars = new ArrayList(1);
        oldVars.addAll(newDisjunction.getVariables());
        newVars.add(disjInfo.first);
        newVars.add(disjInfo.second);
        // Swaps the template's variables for the pair's two. For example, a template on x and y
        // with inferred pair (a, c) gives the same predicate on a and c.
        newDisjunction.replaceVariables(oldVars, newVars);
        result.add(newDisjunction);
      }
    }
    return result;
  }
  
  /**
   * Builds the pairs that d implies with each known pair sharing a variable with it, by joining
   * the two unshared ends. For example, known (x, y) with d = (y, z) matches current.second ==
   * d.first and yields (x, z). Only the first matching case per known pair is used.
   */
  private Set searchComplete(DisjunctionInfo d)
    throws LeSelectException
  {
    Set result = new HashSet();
    for (Iterator it = disjInfos.iterator(); it.hasNext();)
    {
      DisjunctionInfo current = (DisjunctionInfo)it.next();
      DisjunctionInfo newd = null;
      if (current.first.equals(d.first)) {
        newd = new DisjunctionInfo(current.second, d.second);
      } else if (current.second.equals(d.first)) {
        newd = new DisjunctionInfo(current.first, d.second);
      } else if (current.first.equals(d.second)) {
        newd = new DisjunctionInfo(current.second, d.first);
      } else if (current.second.equals(d.second)) {
        newd = new DisjunctionInfo(current.first, d.first);
      }
      if (TraceLog.S.wouldTrace()) {
        TraceLog.S("found new:" + newd);
      }
      // Drops pairs of a variable with itself, such as the one produced when current is d.
      if ((newd != null) && (!newd.first.equals(newd.second))) {
        result.add(newd);
      }
    }
    return result;
  }
  
  /**
   * Keeps only the pairs not yet in the closure, so the caller never recurses on known pairs.
   */
  private List addNewDisjInfos(Collection disjInfos)
  {
    Iterator it = disjInfos.iterator();
    List result = new ArrayList();
    while (it.hasNext())
    {
      DisjunctionInfo disjInfo = (DisjunctionInfo)it.next();
      if (!this.disjInfos.contains(disjInfo)) {
        result.add(disjInfo);
      }
    }
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("ADDED:" + result);
    }
    return result;
  }
  
  /**
   * Returns null when var has no range of its own. Otherwise it intersects, into the stored entry
   * itself, the range of each variable paired with var. For example, a in [0,10], a = b and b in
   * [5,20] gives a in [5,10]. Because the closure is complete, direct pairs reach every
   * transitively equal variable.
   */
  public Intervals computeInterval(PlanVariable var)
  {
    Intervals entry = (Intervals)varIntervals.get(var);
    if (entry == null) {
      return null;
    }
    for (Iterator it = disjInfos.iterator(); it.hasNext();)
    {
      DisjunctionInfo disjInfo = (DisjunctionInfo)it.next();
      Intervals entryJ = null;
      if (disjInfo.first.equals(var)) {
        entryJ = (Intervals)varIntervals.get(disjInfo.second);
      } else if (disjInfo.second.equals(var)) {
        entryJ = (Intervals)varIntervals.get(disjInfo.first);
      }
      if (entryJ != null) {
        entry.intersect(entryJ);
      }
    }
    return entry;
  }
  
  public List getConstrainedVars(List vars)
  {
    List result = new ArrayList();
    for (int i = 0; i < vars.size(); i++)
    {
      PlanVariable var = (PlanVariable)vars.get(i);
      Intervals entry = (Intervals)varIntervals.get(var);
      // When the hash lookup misses, falls back to a scan that compares keys with equals. A
      // variable is returned only if a range was found either way.
      if (entry == null)
      {
        Set keySet = varIntervals.keySet();
        for (Iterator it = keySet.iterator(); it.hasNext();)
        {
          PlanVariable varKey = (PlanVariable)it.next();
          if (varKey.equals(var))
          {
            entry = (Intervals)varIntervals.get(varKey);
            break;
          }
        }
      }
      if (entry != null) {
        result.add(var);
      }
    }
    return result;
  }
  
  /**
   * Uses the same two-step lookup as getConstrainedVars and returns null when no key matches.
   * Unlike computeInterval, it merges no ranges from equal variables.
   */
  public Intervals getIntervals(PlanVariable var)
  {
    Intervals entry = (Intervals)varIntervals.get(var);
    if (entry == null)
    {
      Set keySet = varIntervals.keySet();
      for (Iterator it = keySet.iterator(); it.hasNext();)
      {
        PlanVariable varKey = (PlanVariable)it.next();
        if (varKey.equals(var))
        {
          entry = (Intervals)varIntervals.get(varKey);
          break;
        }
      }
    }
    return entry;
  }
  
  /**
   * Gathers the disjunctions that constrain only a variable paired with var. Through the equality,
   * these predicates also apply to var.
   */
  public List extractSingleVariableDisjsOn(PlanVariable var, List disjunctions)
    throws LeSelectException
  {
    List result = new ArrayList();
    for (Iterator it = disjInfos.iterator(); it.hasNext();)
    {
      DisjunctionInfo disjInfo = (DisjunctionInfo)it.next();
      disjInfo.addSingleVariableDisjsOnOn(var, disjunctions, result);
    }
    return result;
  }
  
  /**
   * Represents one equality between two variables. disj is the source equi-join, or null when the
   * pair was derived.
   */
  class DisjunctionInfo
  {
    PlanVariable first;
    PlanVariable second;
    Disjunction disj;
    
    public String toString()
    {
      return "[" + first + " ; " + second + "] ";
    }
    
    public boolean equals(Object alter)
    {
      if ((alter instanceof DisjunctionInfo))
      {
        DisjunctionInfo alterd = (DisjunctionInfo)alter;
        // The comparison ignores order, so (a, b) equals (b, a). The XOR in hashCode is symmetric
        // too, which keeps the two methods consistent.
        return ((first.equals(alterd.first)) && (second.equals(alterd.second))) || ((first.equals(alterd.second)) && (second.equals(alterd.first)));
      }
      return false;
    }
    
    public int hashCode()
    {
      return first.hashCode() ^ second.hashCode();
    }
    
    /**
     * Takes the first variable on each side of the first term.
     */
    DisjunctionInfo(Disjunction equiJoin)
    {
      first = equiJoin.getTerm(0).getLeftExpression().getVariable(0);
      second = equiJoin.getTerm(0).getRightExpression().getVariable(0);
      disj = equiJoin;
    }
    
    DisjunctionInfo(PlanVariable first, PlanVariable second)
    {
      this.first = first;
      this.second = second;
    }
    
    boolean isInferred()
    {
      return disj == null;
    }
    
    final void extractJoinKeys(List leftOutput, List rightOutput, List leftKeys, List rightKeys)
    {
      // Tries the stated orientation first. A pair whose variables both sit on one side adds no
      // key.
      if ((leftOutput.contains(first)) && (rightOutput.contains(second)))
      {
        leftKeys.add(first);
        rightKeys.add(second);
      }
      else if ((leftOutput.contains(second)) && (rightOutput.contains(first)))
      {
        leftKeys.add(second);
        rightKeys.add(first);
      }
    }
    
    void addSingleVariableDisjsOnOn(PlanVariable var, List disjunctions, List result)
      throws LeSelectException
    {
      if (first.equals(var)) {
        getSimpleVariableDisjsOn(second, disjunctions, result);
      } else if (second.equals(var)) {
        getSimpleVariableDisjsOn(first, disjunctions, result);
      }
    }
    
    /**
     * Adds each disjunction that mentions only var. Disjunctions over several variables are
     * ignored.
     */
    private void getSimpleVariableDisjsOn(PlanVariable var, List disjunctions, List result)
      throws LeSelectException
    {
      for (int i = 0; i < disjunctions.size(); i++)
      {
        Disjunction disj = (Disjunction)disjunctions.get(i);
        List variables = disj.getVariables();
        if (variables.size() == 1)
        {
          PlanVariable cpVar = (PlanVariable)variables.get(0);
          if (cpVar.equals(var)) {
            result.add(disj);
          }
        }
      }
    }
    
    /**
     * True when exactly one of the two variables is in the given output, that is, when the
     * equality crosses that output's boundary.
     */
    private boolean involvesInEquiJoin(List leftOutput)
    {
      if ((leftOutput.contains(first)) && (!leftOutput.contains(second))) {
        return true;
      }
      if ((leftOutput.contains(second)) && (!leftOutput.contains(first))) {
        return true;
      }
      return false;
    }
  }
}
