/*
 * Implements an optimizer inference rule that removes redundant operands under a filter that sits
 * over a tree of nested-loop joins sharing the filter's localization. doesFilter gathers the
 * filter's simple variable-equality disjunctions into a cookie, and activate uses them on a clone
 * of the filter. activate descends past evaluation and bind-join nodes, flattens the nested-loop
 * joins into an operand array and groups each scan with scans of the same qualified table linked
 * by keys, plus at most one non-scan operand that can stand in for it. Grouped operands are nulled
 * in the array as they are absorbed. Each group yields one node, the plan tree records variable
 * equivalencies for the removed columns, and a left-deep nested-loop join is rebuilt over the
 * group nodes and the untouched operands.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.optimizer.AccessNode;
import com.torvevia.datafederator.server.engine.optimizer.BindJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.CommonOJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.DistinctNode;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.HashJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.NLJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ScanAccessNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class EliminateRedundantTables implements InferencePlanRule
{
   /**
    * Carries the equality disjunctions found by doesFilter to activate, so activate does not scan
    * the filter again.
    */
   private static class EliminateRedundantTablesCookie implements InferenceCookie
   {
      private List               equiJoins;

      EliminateRedundantTablesCookie(List equiJoins)
      {
         this.equiJoins = equiJoins;
      }

      public List getEquiJoins()
      {
         return equiJoins;
      }
   };

   // Inference rule implementation
   public final String getName()
   {
      return "EliminateRedundantTables";
   }

   /**
    * Returns a cookie only for a FilterNode with at least one disjunction that is a simple
    * variable equality. For example, disjunctions (a.x = b.x) and (a.y > 3) give a cookie holding
    * only the first; any other node, or a filter with no such equality, gives null.
    */
   public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException
   {
      // Candidate keys are invalidated for every node examined, before the type test, so this
      // happens even when null is returned.
      aPlanNode.invalidateCandidateKeys();
      if (aPlanNode instanceof FilterNode)
      {
         FilterNode filterNode = (FilterNode) aPlanNode;
         List equiJoins = new ArrayList();
         for (int i = 0; i < filterNode.countDisjunctions(); i++)
         {
            Disjunction disj = filterNode.getDisjunction(i);
            if (disj.isSimpleVariableEquality())
            {
               equiJoins.add(disj);
            }
         }
         if (equiJoins.size() > 0)
         {
            return new EliminateRedundantTablesCookie(equiJoins);
         }
      }
      return null;
   }

   public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
         throws LeSelectException
   {

      // The cookie is expected to be the one doesFilter built for this same node.
      List equiJoins = ((EliminateRedundantTablesCookie) aCookie).getEquiJoins();

      PlanTree planTree = aPlanNode.getPlanTree();

      Localization locale = aPlanNode.getLocalization();

      // The rebuilt join tree is attached below this clone, and the clone is the single node
      // returned.
      FilterNode theFilterNode = (FilterNode) aPlanNode.clone();
      List nlJoins = new ArrayList();
      List operandsL = new ArrayList();
      // Fills nlJoins with every nested-loop join in the tree and operandsL with their non-join
      // subnodes, left to right. It returns the node whose first subnode is the top join.
      PlanNode parent = getNLJoinNodes(theFilterNode, nlJoins, operandsL);
      // A null parent means a localization change or no nested-loop join below the filter, so the
      // rule does not apply.
      if (parent == null || nlJoins.size() == 0)
      {
         return null;
      }
      PlanNode[] operands = (PlanNode[]) operandsL.toArray(new PlanNode[operandsL.size()]);
      // Only a scan can anchor a duplicate group, so an operand list without any scan cannot be
      // reduced.
      if (!hasOneScanAsOperand(operands))
      {
         return null;
      }
      EquiJoinsTransitiveClosure disjunctionInfos = new EquiJoinsTransitiveClosure();
      disjunctionInfos.addDisjunctions(equiJoins);
      if (TraceLog.S.wouldTrace())
      {
         TraceLog.S(disjunctionInfos);
      }
      // This call nulls every operand it absorbs into a group, including each group's anchor scan,
      // so the loop below collects exactly the operands that stay as they are.
      List duplicateGroups = extractDuplicateGroups(operands, disjunctionInfos);
      List remainingOperands = new ArrayList();
      for (int i = 0; i < operands.length; i++)
      {
         if (operands[i] != null)
         {
            remainingOperands.add(operands[i]);
         }
      }
      // prepareForNewTree may append duplicates it could not remove to remainingOperands, which is
      // why remainingOperands is added to newNodes only after this loop.
      List newNodes = new ArrayList();
      for (int i = 0; i < duplicateGroups.size(); i++)
      {
         DuplicatesInfo dInfo = (DuplicatesInfo) duplicateGroups.get(i);
         PlanNode newNode = dInfo.prepareForNewTree(planTree, remainingOperands);
         newNodes.add(newNode);
      }
      newNodes.addAll(remainingOperands);

      // newNodes is never empty here, because the scan found above either anchors a group or
      // remains an operand.
      PlanNode upperNode = constructNLJoinTree(newNodes, planTree, locale);
      // Replaces the old nested-loop join tree at parent's first subnode, where getNLJoinNodes
      // found it.
      parent.setIthSubnode(upperNode, 0);
      theFilterNode.markApplied(this);
      return new PlanNode[]
      {theFilterNode};
   }

   private boolean hasOneScanAsOperand(PlanNode[] operands)
   {
      for (int i = 0; i < operands.length; i++)
      {
         if (operands[i] instanceof ScanAccessNode)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Builds a left-deep tree, each join taking the filter's localization. For [A, B, C] it yields
    * NL(NL(A, B), C), and a single operand is returned unchanged.
    */
   private PlanNode constructNLJoinTree(List operands, PlanTree planTree, Localization locale) throws LeSelectException
   {
      PlanNode result = (PlanNode) operands.get(0);
      for (int i = 1; i < operands.size(); i++)
      {
         NLJoinNode joinNode = planTree.createNLJoinNode();
         joinNode.setLeftSubnode(result);
         joinNode.setRightSubnode((PlanNode) operands.get(i));
         joinNode.setLocalization(locale);
         result = joinNode;
      }
      return result;
   }

   /**
    * Each scan still present acts as anchor i. A later scan of the same table with a key link
    * joins its group, and the first non-scan operand that getDuplicateEquivalent accepts becomes
    * the group's equivalent node. Once that node is set, no other non-scan is tested for this
    * anchor. An anchor that gathers nothing stays in the array and can still be absorbed by a
    * later anchor. Example: [S1(T), S2(T), N] with S1 and S2 key-linked gives one group {S1,
    * [S2]}, leaving only N.
    */
   private List extractDuplicateGroups(PlanNode[] operands, EquiJoinsTransitiveClosure equiJoins) throws LeSelectException
   {
      List duplicatesInfos = new ArrayList();
      for (int i = 0; i < operands.length; i++)
      {
         List duplicates = new ArrayList();
         EquivalentOperandInfo equivalentDupNode = null;
         if (operands[i] == null)
         {
            continue;
         }
         if (!(operands[i] instanceof ScanAccessNode))
         {
            continue;
         }
         ScanAccessNode table = (ScanAccessNode) operands[i];
         for (int j = 0; j < operands.length; j++)
         {
            if (i == j || operands[j] == null)
            {
               continue;
            }
            if (operands[j] instanceof ScanAccessNode)
            {
               ScanAccessNode duplicate = (ScanAccessNode) operands[j];
               if (areDuplicates(table, duplicate) && hasKeyLink(table, duplicate, equiJoins))
               {
                  duplicates.add(duplicate);
                  // Nulling here keeps the operand out of every later anchor's search and out of
                  // the remaining operands.
                  operands[j] = null;
               }
            }
            else
            {
               if (equivalentDupNode == null)
               {
                  EquivalentOperandInfo dupEqNode = getDuplicateEquivalent(operands[j], table, equiJoins);
                  if (dupEqNode != null)
                  {
                     equivalentDupNode = dupEqNode;
                     operands[j] = null;
                  }
               }
            }
         }

         if (duplicates.size() > 0 || equivalentDupNode != null)
         {
            duplicatesInfos.add(new DuplicatesInfo(table, duplicates, equivalentDupNode));
            operands[i] = null;
         }
      }
      return duplicatesInfos;
   }

   /**
    * Scans count as duplicates when their tables have equal qualified names, whatever their
    * aliases.
    */
   private boolean areDuplicates(ScanAccessNode left, ScanAccessNode right)
   {
      if (right.getTable().getQualifiedName().equals(left.getTable().getQualifiedName()))
      {
         return true;
      }
      return false;
   }

   /**
    * Asks the equality closure for the join keys connecting the two outputs. Both sides must have
    * a key on their own key list, so each row of one side matches at most one row of the other. No
    * join keys gives false.
    */
   private boolean hasKeyLink(PlanNode leftOp, PlanNode rightOp, EquiJoinsTransitiveClosure equiJoins) throws LeSelectException
   {
      List leftOutput = leftOp.getOutputVariables();
      List leftKeys = new ArrayList();

      List rightOutput = rightOp.getOutputVariables();
      List rightKeys = new ArrayList();

      equiJoins.extractAllJoinKeys(leftOutput, rightOutput, leftKeys, rightKeys);
      if (rightKeys.size() > 0)
      {
         return rightOp.hasKey(rightKeys, new ArrayList()) && leftOp.hasKey(leftKeys, new ArrayList());
      }
      return false;

   }

   private EquivalentOperandInfo getDuplicateEquivalent(PlanNode operand, ScanAccessNode tableScan, EquiJoinsTransitiveClosure equiJoins)
         throws LeSelectException
   {
      List opOutput = operand.getOutputVariables();
      List opJKs = new ArrayList();
      List tableOutput = tableScan.getOutputVariables();
      List tableJKs = new ArrayList();
      equiJoins.extractAllJoinKeys(opOutput, tableOutput, opJKs, tableJKs);
      if (opJKs.size() == 0)
      {
         return null;
      }
      // verify the original table has a key on the join keys linking it to the node
      if (!tableScan.hasKey(tableJKs, new ArrayList()))
      {
         return null;
      }
      QueryTable duplicateTable = getDuplicateTableOnJoinKeys(opJKs, tableScan);
      if (duplicateTable == null)
      {
         return null;
      }

      // Copies are matched so the originals stay intact. Removing each matched scan variable stops
      // two operand keys from claiming the same scan column.
      List dupOPJKs = new ArrayList();
      dupOPJKs.addAll(opJKs);
      List duptableJKs = new ArrayList();
      duptableJKs.addAll(tableJKs);
      Iterator it;

      for (it = dupOPJKs.iterator(); it.hasNext();)
      {
         PlanVariable currentVar = (PlanVariable) it.next();
         if (currentVar instanceof PlanTableVariable)
         {
            PlanTableVariable corespondingVar = null;
            Iterator it2 = duptableJKs.iterator();
            while (it2.hasNext())
            {
               PlanVariable secondVar = (PlanVariable) it2.next();
               if (secondVar instanceof PlanTableVariable)
               {
                  if (((PlanTableVariable) currentVar).getColumnIndex() == ((PlanTableVariable) secondVar).getColumnIndex())
                  {
                     corespondingVar = (PlanTableVariable) secondVar;
                     break;
                  }
               }
            }
            if (corespondingVar == null)
            {
               TraceLog.S("Cannot find correspondance for var " + currentVar);
               return null;
            }
            duptableJKs.remove(corespondingVar);
         }
         else
         {
            return null;
         }
      }
      // check can be nullified
      boolean canBeNullified = false;
      // Stops at the first join key that an outer join inside the operand could turn into null.
      for (int i = 0; i < opJKs.size(); i++)
      {
         canBeNullified = checkCanBeNullified(operand, (PlanVariable) opJKs.get(i));
         if (canBeNullified)
         {
            break;
         }
      }
      if (canBeNullified)
      {
         return null;
      }
      // check has key
      if (!operand.hasKey(opJKs, new ArrayList()))
      {
         return null;
      }
      EquivalentOperandInfo equivalentOperand = new EquivalentOperandInfo(operand, opJKs);
      // which vars are used from the original table..and already in the parent node output
      List usedVars = new ArrayList();
      // Maps each variable used by the scan's ancestors to the scan's own output variable. Used
      // variables the scan does not produce are skipped.
      for (it = tableScan.getParentChainUsedVariables().iterator(); it.hasNext();)
      {
         PlanVariable usedVar = (PlanVariable) it.next();
         PlanVariable usedOutputVar = usedVar.searchEqualVariable(tableOutput);
         if (usedOutputVar == null)
         {
            continue;
         }
         usedVars.add(usedOutputVar);
      }

      // Acts only as a feasibility check. The list is discarded here, and prepareForNewTree
      // computes it again with the variables used for the whole group.
      List duplicatedVars = equivalentOperand.computeDuplicatedVars(usedVars, duplicateTable);
      if (duplicatedVars == null)
      {
         return null;
      }
      return equivalentOperand;
   }

   /**
    * Walks down toward the subnode that outputs var. An access node gives false, and a
    * single-child node is passed through. If no child outputs var, the answer is true. A full
    * outer join gives true, as does a left outer join with var from subnode 1 or a right outer
    * join with var from subnode 0; otherwise the walk continues into that subnode. Example: a left
    * outer hash join whose subnode 1 outputs var returns true.
    */
   boolean checkCanBeNullified(PlanNode node, PlanVariable var) throws LeSelectException
   {
      PlanNode[] subnodes;
      if (node instanceof AccessNode)
      {
         return false;
      }
      subnodes = node.getSubnodes();
      if (subnodes.length == 1)
      {
         return checkCanBeNullified(subnodes[0], var);
      }
      int index = -1;
      for (int i = 0; i < subnodes.length; i++)
      {
         PlanVariable varS = var.searchEqualVariable(subnodes[i].getOutputVariables());
         if (varS != null)
         {
            index = i;
            break;
         }
      }
      if (index == -1)
      {
         return true;
      }

      // Any node that is neither a HashJoinNode nor a CommonOJoinNode keeps OUTER_NONE and is
      // treated as an inner join.
      int jType = HashJoinNode.OUTER_NONE;
      if (node instanceof HashJoinNode)
      {
         jType = ((HashJoinNode) node).getJoinType();
      }

      if (node instanceof CommonOJoinNode)
      {
         jType = ((CommonOJoinNode) node).getOuterJoinType();
      }

      if (jType == HashJoinNode.OUTER_FULL)
      {
         return true;
      }

      if (jType == HashJoinNode.OUTER_LEFT && index == 1)
      {
         return true;
      }

      if (jType == HashJoinNode.OUTER_RIGHT && index == 0)
      {
         return true;
      }
      return checkCanBeNullified(subnodes[index], var);

   }

   /**
    * All join keys must be table variables of one QueryTable, and that table's qualified name must
    * equal the scan's. Any other case returns null. Callers pass a non-empty list, since qTable is
    * dereferenced after the loop.
    */
   private QueryTable getDuplicateTableOnJoinKeys(List opJKs, ScanAccessNode tableScan)
   {
      QueryTable qTable = null;
      for (int i = 0; i < opJKs.size(); i++)
      {
         PlanVariable var = (PlanVariable) opJKs.get(i);
         if (!(var instanceof PlanTableVariable))
         {
            return null;
         }
         PlanTableVariable tableVar = (PlanTableVariable) var;
         if (qTable == null)
         {
            qTable = tableVar.getTable();
         }
         else if (!qTable.equals(tableVar.getTable()))
         {
            return null;
         }
      }
      boolean isDuplicate = qTable.getQualifiedName().equals(tableScan.getTable().getQualifiedName());
      return (isDuplicate) ? qTable : null;
   }

   /**
    * Expects the filter, then any evaluation nodes, then any bind joins followed through their
    * left subnode, then a nested-loop join. Every node on that path must have the filter's
    * localization. Returns the last node above the join, which is the filter itself when the join
    * is directly below it.
    */
   private PlanNode getNLJoinNodes(FilterNode theFilterNode, List nlJoins, List operands)
   {
      PlanNode node = theFilterNode.getSubnode();
      Localization locale = theFilterNode.getLocalization();
      PlanNode parent = theFilterNode;
      // Search first nljoin after evaluation nodes and bind joins
      while (node instanceof EvaluationNode)
      {
         Localization cLocale = node.getLocalization();
         if (!cLocale.equals(locale))
         {
            return null;
         }
         parent = node;
         node = ((EvaluationNode) node).getSubnode();
      }
      while (node instanceof BindJoinNode)
      {
         Localization cLocale = node.getLocalization();
         if (!cLocale.equals(locale))
         {
            return null;
         }
         parent = node;
         node = ((BindJoinNode) node).getLeftSubnode();
      }
      Localization cLocale = node.getLocalization();
      if (cLocale.equals(locale) && (node instanceof NLJoinNode))
      {

         getAllNLJoins((NLJoinNode) node, nlJoins, operands, locale);
      }
      else
      {
         return null;
      }
      return parent;

   }

   /**
    * Flattens recursively, collecting operands left to right. A nested-loop join with another
    * localization is kept whole as an operand.
    */
   private void getAllNLJoins(NLJoinNode nlJoin, List nlJoins, List operands, Localization locale)
   {
      nlJoins.add(nlJoin);
      PlanNode[] subnodes = nlJoin.getSubnodes();
      for (int i = 0; i < subnodes.length; i++)
      {
         Localization cLocale = subnodes[i].getLocalization();
         if (cLocale.equals(locale) && (subnodes[i] instanceof NLJoinNode))
         {
            getAllNLJoins((NLJoinNode) subnodes[i], nlJoins, operands, locale);
         }
         else
         // if the subnode is not an nljoin with the same locale add it to the operand list
         {
            operands.add(subnodes[i]);
         }
      }
   }

   /**
    * DISJUNCTION TRANSITIVE CLOSURE OF VARIABLES
    */
   class DisjunctionInfosTC
   {
      private Set disjInfos = new HashSet();

      public String toString()
      {
         StringBuffer sb = new StringBuffer();
         sb.append("<DI_TC>\n");
         sb.append(" " + disjInfos);
         sb.append("</DI_TC>\n");
         return sb.toString();
      }

      void addDisjunctions(List equiJoins) throws LeSelectException
      {
         List disjInfos = new ArrayList();
         for (int i = 0; i < equiJoins.size(); i++)
         {
            Disjunction equiJoin = (Disjunction) equiJoins.get(i);
            disjInfos.add(new DisjunctionInfo(equiJoin));
         }
         addDisjunctionInfos(disjInfos);
      }

      /**
       * Each new pair is combined with the stored pairs, and the newly derived pairs are fed back
       * in until nothing new appears. Example: adding a=b and b=c also yields a=c. The recursion
       * ends because only finitely many pairs exist among the given variables.
       */
      private void addDisjunctionInfos(Collection disjInfos) throws LeSelectException
      {
         Set newDisjs = new HashSet();
         for (Iterator it = disjInfos.iterator(); it.hasNext();)
         {
            DisjunctionInfo disjInfo = (DisjunctionInfo) it.next();
            this.disjInfos.add(disjInfo);
            Set extendedDisjs = searchComplete(disjInfo);
            newDisjs.addAll(addNewDisjInfos(extendedDisjs));
         }
         if (!newDisjs.isEmpty())
         {
            addDisjunctionInfos(newDisjs);
         }
      }

      /**
       * Lets every stored pair add its keys, so one variable can appear many times in the key
       * lists.
       */
      final void extractAllJoinKeys(List leftOutput, List rightOutput, List leftKeys, List rightKeys)
      {
         for (Iterator it = disjInfos.iterator(); it.hasNext();)
         {
            DisjunctionInfo disjInfo = (DisjunctionInfo) it.next();
            disjInfo.extractJoinKeys(leftOutput, rightOutput, leftKeys, rightKeys);
         }

      }

      /**
       * Joins d with each stored pair that shares an endpoint with it. d is already stored, and
       * pairing it with itself gives a pair of identical variables, which the check below drops.
       */
      private Set searchComplete(DisjunctionInfo d) throws LeSelectException
      {
         Set result = new HashSet();
         for (Iterator it = disjInfos.iterator(); it.hasNext();)
         {
            DisjunctionInfo current = (DisjunctionInfo) it.next();
            DisjunctionInfo newd = null;
            if (current.first.equals(d.first))
            {
               newd = new DisjunctionInfo(current.second, d.second);
            }
            else if (current.second.equals(d.first))
            {
               newd = new DisjunctionInfo(current.first, d.second);
            }
            else if (current.first.equals(d.second))
            {
               newd = new DisjunctionInfo(current.second, d.first);
            }
            else if (current.second.equals(d.second))
            {
               newd = new DisjunctionInfo(current.first, d.first);
            }
            if (newd != null)
            {
               if (!newd.first.equals(newd.second))
               {
                  result.add(newd);
               }
            }
         }
         return result;
      }

      /**
       * Set.add returns false for a pair already held in either orientation, since
       * DisjunctionInfo's equals and hashCode ignore order.
       */
      private List addNewDisjInfos(Collection disjInfos)
      {
         Iterator it;
         List result = new ArrayList();
         for (it = disjInfos.iterator(); it.hasNext();)
         {
            DisjunctionInfo disjInfo = (DisjunctionInfo) it.next();
            if (this.disjInfos.add(disjInfo))
            {
               result.add(disjInfo);
            }
         }
         return result;
      }

   }// end class DisjunctionInfosTC

   /**
    * Pairs a column of a removed scan with the same-named column of the anchor scan that replaces
    * it.
    */
   class EquivalencyPair
   {
      PlanTableVariable varToRemove;
      PlanTableVariable varToKeep;

      EquivalencyPair(PlanTableVariable varToRemove, PlanTableVariable varToKeep)
      {
         this.varToRemove = varToRemove;
         this.varToKeep = varToKeep;
      }

      final void setEquivalency(PlanTree planTree)
      {
         planTree.addEquivalency(varToRemove, varToKeep);
      }

      public String toString()
      {
         StringBuffer sb = new StringBuffer();
         sb.append("<" + varToRemove + "," + varToKeep + ">\n");
         return sb.toString();
      }

      PlanTableVariable getVarToKeep()
      {
         return varToKeep;
      }
   }// end class EquivalencyPair

   /**
    * Holds one group: the anchor scan, the scans of the same table it absorbed, and an optional
    * non-scan operand that can replace the anchor.
    */
   class DuplicatesInfo
   {
      ScanAccessNode         table;
      ScanAccessNode[]       duplicates;
      EquivalentOperandInfo  eqDupNode;
      List                   removedTables   = new ArrayList();
      List                   equivalentVars  = new ArrayList();;

      DuplicatesInfo(ScanAccessNode table, List duplicates, EquivalentOperandInfo eqDupNode)
      {
         this.table = table;
         this.duplicates = (ScanAccessNode[]) duplicates.toArray(new ScanAccessNode[0]);
         this.eqDupNode = eqDupNode;
      }

      public String toString()
      {
         StringBuffer sb = new StringBuffer();
         sb.append("<DUPLICATEINFO>\n");
         sb.append("<TABLE>\n");
         sb.append(table + "\n");
         sb.append("</TABLE>\n");
         sb.append("<DUPLICATES>\n");
         for (int i = 0; i < duplicates.length; i++)
         {
            sb.append(duplicates[i] + "\n");
         }
         sb.append("</DUPLICATES>\n");
         sb.append("<EQNODE>\n");
         sb.append("" + eqDupNode);
         sb.append("</EQNODE>\n");
         return sb.toString();
      }

      /**
       * Matches each column of tableToRemove used above it to a column of tableToKeep with the
       * same name. If any used column has no match, it returns null, and that duplicate cannot be
       * removed.
       */
      private List computeEquivalentUsedVars(ScanAccessNode tableToRemove, ScanAccessNode tableToKeep) throws LeSelectException
      {
         List result = new ArrayList();
         List usedVars = getUsedVariables(tableToRemove);
         List rightOutputVars = tableToKeep.getOutputVariables();
         for (int i = 0; i < usedVars.size(); i++)
         {
            PlanTableVariable varToRemove = (PlanTableVariable) usedVars.get(i);
            boolean found = false;
            for (int j = 0; j < rightOutputVars.size(); j++)
            {
               PlanTableVariable varToKeep = (PlanTableVariable) rightOutputVars.get(j);
               if (varToRemove.getColumnName().equals(varToKeep.getColumnName()))
               {
                  result.add(new EquivalencyPair(varToRemove, varToKeep));
                  found = true;
                  break;
               }
            }
            if (!found)
            {
               return null;
            }
         }
         return result;
      }

      /**
       * Returns the node's output variables that its ancestors use, in the order of the used list.
       */
      private List getUsedVariables(PlanNode aPlanNode) throws LeSelectException
      {
         List res = new ArrayList();

         List outputVars = aPlanNode.getOutputVariables();

         List used = aPlanNode.getParentChainUsedVariables();

         for (int i = 0; i < used.size(); i++)
         {
            PlanVariable var = (PlanVariable) used.get(i);
            PlanVariable outputVar = var.searchEqualVariable(outputVars);
            if (outputVar != null)
            {
               res.add(outputVar);
            }
         }

         return res;
      }

      /**
       * A duplicate whose used columns cannot be mapped goes back into notEliminatedNodes and
       * stays in the join. With an equivalent node, the anchor's used columns, plus the anchor
       * columns standing in for duplicates, are mapped onto the operand. On success the operand,
       * possibly rekeyed, replaces the anchor in the tree. Otherwise the operand returns to the
       * join list and the anchor scan is the group's node.
       */
      PlanNode prepareForNewTree(PlanTree planTree, List notEliminatedNodes) throws LeSelectException
      {
         List[] equivalentUsedVars = new List[duplicates.length];
         for (int i = 0; i < duplicates.length; i++)
         {
            equivalentUsedVars[i] = computeEquivalentUsedVars(duplicates[i], table);
            if (equivalentUsedVars[i] == null)
            {
               notEliminatedNodes.add(duplicates[i]);
            }
         }
         List duplicateVars = null;
         List allUsedVars = null;
         if (eqDupNode != null)
         {
            allUsedVars = getAllUsedVars(equivalentUsedVars);
            QueryTable duplicateTable = getDuplicateTableOnJoinKeys(eqDupNode.opJkeys, table);
            duplicateVars = eqDupNode.computeDuplicatedVars(allUsedVars, duplicateTable);
         }
         // Duplicate columns are mapped to anchor columns first, in both outcomes. When the
         // operand replaces the anchor, the anchor columns are then mapped on to the operand's
         // columns.
         setEquivalencies(equivalentUsedVars, planTree);

         if (duplicateVars != null)
         {

            setEquivalencies(allUsedVars, duplicateVars, planTree);
            return eqDupNode.constructEquivalentNode(duplicateVars);
         }
         else
         {
            if (eqDupNode != null)
            {
               notEliminatedNodes.add(eqDupNode.operand);
            }
            return table;
         }
      }

      private void setEquivalencies(List[] equivalentUsedVars, PlanTree planTree)
      {
         for (int id = 0; id < equivalentUsedVars.length; id++)
         {
            if (equivalentUsedVars[id] == null)
            {
               continue;
            }
            for (int i = 0; i < equivalentUsedVars[id].size(); i++)
            {
               ((EquivalencyPair) equivalentUsedVars[id].get(i)).setEquivalency(planTree);
            }
         }
      }

      /**
       * Pairs lists by index. They have equal length because computeDuplicatedVars adds one entry
       * per used variable, in order.
       */
      private void setEquivalencies(List usedVars, List duplicates, PlanTree planTree)
      {
         for (int id = 0; id < usedVars.size(); id++)
         {
            planTree.addEquivalency((PlanVariable) usedVars.get(id), (PlanVariable) duplicates.get(id));
         }
      }

      /**
       * Starts from the anchor's own used columns, then adds each anchor column that stands in for
       * a duplicate's column, using equals to avoid repeats.
       */
      private List getAllUsedVars(List[] equivalentUsedVars) throws LeSelectException
      {
         List result = getUsedVariables(table);
         for (int i = 0; i < equivalentUsedVars.length; i++)
         {
            if (equivalentUsedVars[i] == null)
            {
               continue;
            }
            for (int j = 0; j < equivalentUsedVars[i].size(); j++)
            {
               EquivalencyPair eqPair = ((EquivalencyPair) equivalentUsedVars[i].get(j));
               if (!result.contains(eqPair.getVarToKeep()))
               {
                  result.add(eqPair.getVarToKeep());
               }
            }
         }
         return result;
      }
   }// end DuplicatesInfo

   /**
    * An unordered pair of variables that an equality makes equal. [a ; b] equals [b ; a], and XOR
    * keeps hashCode symmetric to match.
    */
   class DisjunctionInfo
   {
      PlanVariable first;
      PlanVariable second;

      public String toString()
      {
         return "[" + first + " ; " + second + "] ";
      }

      public boolean equals(Object alter)
      {
         if (alter instanceof DisjunctionInfo)
         {
            DisjunctionInfo alterd = (DisjunctionInfo) alter;
            return first.equals(alterd.first) && second.equals(alterd.second) || first.equals(alterd.second) && second.equals(alterd.first);
         }
         else
         {
            return false;
         }
      }

      public int hashCode()
      {
         return first.hashCode() ^ second.hashCode();
      }

      /**
       * Reads the first variable on each side of the first term, which fits the disjunctions
       * doesFilter selected as simple variable equalities.
       */
      DisjunctionInfo(Disjunction equiJoin)
      {
         first = equiJoin.getTerm(0).getLeftExpression().getVariable(0);
         second = equiJoin.getTerm(0).getRightExpression().getVariable(0);
      }

      DisjunctionInfo(PlanVariable first, PlanVariable second)
      {
         this.first = first;
         this.second = second;
      }

      /**
       * Adds the pair oriented so each key lies in its side's output. When both orientations fit,
       * the first branch wins.
       */
      final void extractJoinKeys(List leftOutput, List rightOutput, List leftKeys, List rightKeys)
      {
         if (leftOutput.contains(first) && rightOutput.contains(second))
         {
            leftKeys.add(first);
            rightKeys.add(second);
         }
         else if (leftOutput.contains(second) && rightOutput.contains(first))
         {
            leftKeys.add(second);
            rightKeys.add(first);
         }
      }
   }// end disjunction info

   /**
    * Records a non-scan operand that can replace an anchor scan, with the operand's join-key
    * variables.
    */
   class EquivalentOperandInfo
   {
      PlanNode operand;
      List     opJkeys;

      EquivalentOperandInfo(PlanNode operand, List opJKeys)
      {
         this.operand = operand;
         this.opJkeys = opJKeys;
      }

      public String toString()
      {
         return "OPERAND:" + operand + "KEYS" + opJkeys;
      }

      /**
       * For a distinct or group-by operand, replaces its keys or grouping variables with the
       * mapped columns, changing the operand itself. Other operands are returned unchanged.
       */
      PlanNode constructEquivalentNode(List duplicatedVars)
      {
         if (operand instanceof DistinctNode || operand instanceof GroupByAggregateNode)
         {
            Vector newKeys = new Vector(duplicatedVars.size());
            newKeys.addAll(duplicatedVars);
            if (operand instanceof DistinctNode)
            {
               DistinctNode distinctNode = (DistinctNode) operand;
               distinctNode.setKeys(newKeys);
            }
            else
            {
               GroupByAggregateNode groupByNode = (GroupByAggregateNode) operand;
               groupByNode.setGroupByVariables(newKeys);
            }
         }
         return operand;
      }

      /**
       * Returns true only when no aggregate reads any of the new keys, directly or through an
       * evaluated expression.
       */
      private boolean checkAggregateUsedVariables(GroupByAggregateNode gp, List newKeys)
      {
         List aggregateVars = gp.getAggregateVariables();
         for (int i = 0; i < aggregateVars.size(); i++)
         {
            PlanAggregatVariable aggVar = (PlanAggregatVariable) aggregateVars.get(i);
            if (refersOne(aggVar.getInputVariable(), newKeys))
            {
               return false;
            }
         }
         return true;
      }

      /**
       * Looks through evaluated variables recursively, to their input variables at any depth.
       */
      private boolean refersOne(PlanVariable var, List newKeys)
      {
         PlanVariable searchVar = var.searchEqualVariable(newKeys);
         if (searchVar != null)
         {
            return true;
         }

         if (var instanceof PlanEvalVariable)
         {
            PlanEvalVariable evalVar = (PlanEvalVariable) var;
            List inputVars = evalVar.getExpression().getVariables();
            for (int i = 0; i < inputVars.size(); i++)
            {
               PlanVariable nVar = (PlanVariable) inputVars.get(i);
               if (refersOne(nVar, newKeys))
               {
                  return true;
               }
            }
         }
         return false;
      }

      /**
       * For a distinct or group-by operand, columns are looked up in its child's output, because
       * its new keys come from there. Each used column must match a variable of qTable with the
       * same column name, or the result is null. A group-by whose child has no key on the join
       * keys is accepted only if its aggregates do not read the new keys.
       */
      List computeDuplicatedVars(List usedVars, QueryTable qTable) throws LeSelectException
      {
         List opOutput = operand.getOutputVariables();
         PlanNode outputProducer = operand;
         if (operand instanceof DistinctNode || operand instanceof GroupByAggregateNode)
         {
            outputProducer = operand.getSubnodes()[0];
            opOutput = outputProducer.getOutputVariables();
         }

         List res = new ArrayList();
         for (Iterator it = usedVars.iterator(); it.hasNext();)
         {
            PlanTableVariable planVar = (PlanTableVariable) it.next();
            PlanTableVariable duplicatedVar = searchTableVariable(qTable, planVar.getColumnName(), opOutput);
            if (duplicatedVar == null)
            {
               return null;
            }
            res.add(duplicatedVar);

         }

         if (operand instanceof GroupByAggregateNode && res != null)
         {
            boolean hasKey = outputProducer.hasKey(opJkeys, new ArrayList());
            if (!hasKey && !checkAggregateUsedVariables((GroupByAggregateNode) operand, res))
            {
               return null;
            }
         }
         return res;
      }

      /**
       * Returns the first variable of qTable with that column name, skipping variables that are
       * not table variables.
       */
      private PlanTableVariable searchTableVariable(QueryTable qTable, String columnName, List vars)
      {
         for (Iterator it = vars.iterator(); it.hasNext();)
         {
            PlanVariable varV = (PlanVariable) it.next();
            if (!(varV instanceof PlanTableVariable))
            {
               continue;
            }
            PlanTableVariable var = (PlanTableVariable) varV;
            if (var.getTable().equals(qTable) && var.getColumnName().equals(columnName))
            {
               return var;
            }
         }
         return null;
      }
   }// end class EquivalentOperandInfo
}// end class EliminateRedundantTables
