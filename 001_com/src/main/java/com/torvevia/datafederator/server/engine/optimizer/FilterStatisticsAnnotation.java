/*
 * Estimates the statistics of a filter's output by replaying, on copies of the child node's
 * statistics, how the filter's disjunctions would be pushed down and how the child's independent
 * column groups would be combined. Each child statistics group becomes a StatisticsMergeInfo keyed
 * by its position. Each disjunction becomes a DisjunctionInfo that holds the set of group ids its
 * variables come from. computeStatistics repeatedly takes the pending disjunctions with the fewest
 * referenced groups: zero- and one-group filters are applied in place, two-group filters fuse a
 * pair of groups and rewrite the remaining references, and three or more collapse every group into
 * one cartesian product. The groups left at the end become this annotation's statistics.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * the purpose of this annotation is to compute the statistics about the result
 * of a filter
 */
public class FilterStatisticsAnnotation extends StatisticsAnnotation
{
    /**
     * The filter's Disjunction elements, cast one by one in computeStatistics; the list index of
     * each becomes its DisjunctionInfo id.
     */
    private List disjs;

    /**
     * @param disjs the disjunctions of the filter
     */
    public FilterStatisticsAnnotation(PlanNode planNode, List disjs)
    {
        super(planNode);
        this.disjs = disjs;
    }

    /**
     * Requires planNode to be a PipeNode whose subnode carries a statistics annotation; on return
     * this.statistics holds one StatisticsForDependentColumns per group that survives the merging.
     */
    @Override
    public void computeStatistics(List usefulVariables) throws LeSelectException
    {	

        // initialisation
        // 1 - get statistics of sub node of the pipe
        PlanNode subnode = ((PipeNode) planNode).getSubnode();
        // 7 identifies the statistics annotation
        StatisticsAnnotation subStat = (StatisticsAnnotation) subnode
            .getAnnotation(Annotation.STATISTICS);
        // Works on duplicates of the child's statistics rather than on the objects the child
        // annotation returns.
        List prestat = subStat.getStatistics();
        List<StatisticsForDependentColumns> subStats = new ArrayList<StatisticsForDependentColumns>();
        for (int i = 0; i < prestat.size(); i++)
        {
            StatisticsForDependentColumns stat = ((StatisticsForDependentColumns) prestat
                .get(i)).duplicate();
            subStats.add(stat);
        }

        // I prepare all information about filters. For each filter, I store the
        // statistics where I need it
        List<StatisticsMergeInfo> mergeStats = new ArrayList<StatisticsMergeInfo>();
        // Entry i holds the useful variables of group i, so an index into this list is the same id
        // given to the StatisticsMergeInfo; DisjunctionInfo uses it to map variables to group ids.
        List outputVars = new ArrayList();
        for (int id = 0; id < subStats.size(); id++)
        {
            StatisticsForDependentColumns stat = subStats.get(id);
            StatisticsMergeInfo op = new StatisticsMergeInfo(stat, id);
            mergeStats.add(op);
            outputVars.add(stat.getAllUsefulVariables());
        }
        List<DisjunctionInfo> disjInfos = new ArrayList<DisjunctionInfo>();
        for (int i = 0; i < disjs.size(); i++)
        {
            Disjunction disj = (Disjunction) disjs.get(i);
            // Operand refs are computed once here against the initial groups and are later
            // rewritten by updateOperandsRef as groups fuse.
            DisjunctionInfo disjI = new DisjunctionInfo(i, false, disj,
                outputVars);
            disjInfos.add(disjI);
        }

        // ############################
        // 1. construct the mergeStats subtrees with filters asap step
        // the planner maintain a set of pre-computed information
        // Filters are pushed asap step by step but before it starts, it must be
        // clear which merging steps need to be done

        while (hasOneDisjunctionNotPushed(disjInfos))
        {

            // The candidates are only pending disjunctions sharing the smallest reference count,
            // so the first one decides the case for all of them; the loop guard ensures the list
            // is not empty.
            List candidates = getCandidateDisjunctions(disjInfos);

            DisjunctionInfo disjI = (DisjunctionInfo) candidates.get(0);
            if (disjI.getOperandsNumber() == 0)
            {
                // A disjunction with no referenced group, e.g. one whose variables appear in no
                // group's outputs, is applied to whichever group is first in mergeStats, which
                // after fusions need not be id 0.
                StatisticsMergeInfo subtree = mergeStats.get(0);
                for (int i = 0; i < candidates.size(); i++)
                {
                    disjI = (DisjunctionInfo) candidates.get(i);
                    subtree.addFilter(disjI);
                    disjI.isProcessed = true;
                }
            }
            else if (disjI.getOperandsNumber() == 1)
            {
                pushSingleOperandDisjunctions(candidates, mergeStats);
            }
            else if (disjI.getOperandsNumber() == 2)
            {

                // Returns [keptId, removedId]: the removed group's statistics were merged into the
                // kept one, so it is dropped from mergeStats and every pending reference to it is
                // redirected.
                List<Integer> processedMergeInfo = pushEqualityFirst(candidates,
                    mergeStats);
                // remove the stats that has fused
                for (StatisticsMergeInfo mergeInfo : mergeStats)
                {
                    // Matched by id, not list position, because ids stay fixed while removals
                    // shift positions.
                    if (mergeInfo.getId() == processedMergeInfo
                        .get(1).intValue())
                    {
                        mergeStats.remove(mergeInfo);
                        // Leaving the for-each right after remove keeps its iterator from
                        // advancing over a modified list, which would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
                // modify the dependency graph of remaining disjunctions
                for (DisjunctionInfo disjunction : disjInfos)
                {
                    if(!disjunction.isProcessed){
                        // With kept 1 and removed 3, refs {1,3} become {1}, so the disjunction is
                        // a single-operand filter on the next pass; refs {2,3} become {1,2}.
                        disjunction.updateOperandsRef(processedMergeInfo.get(0),
                        processedMergeInfo.get(1));	
                    }                    
                }

            }
            else
            {
                // I gather all disjunctions still available
                List remainingDisjs = new ArrayList();
                // Three or more referenced groups: every pending disjunction, whatever its count,
                // is taken now and marked processed, so the loop ends after this pass.
                for (int i = 0; i < disjInfos.size(); i++)
                {
                    disjI = disjInfos.get(i);
                    if (!disjI.isProcessed)
                    {
                        disjI.isProcessed = true;
                        remainingDisjs.add(disjI.disj);
                    }
                }
                // now create a cartesian product pushing all filters
                StatisticsMergeInfo subtree = mergeStats.get(0);
                // Folds every other group into the first by cartesian product; the filters are
                // applied only afterwards, to the combined statistics.
                for (int i = 1; i < mergeStats.size(); i++)
                {
                    StatisticsMergeInfo op = mergeStats.get(i);
                    subtree.cartesianProductMergeWith(op);
                }
                subtree.addFilters(remainingDisjs);
                // remove all op except the one producing the cartesian product
                mergeStats.clear();
                mergeStats.add(subtree);
            }
        }


        // Each surviving group contributes one statistics object, so groups never linked by a
        // two-operand or wider filter stay separate.
        this.statistics = new ArrayList<StatisticsForDependentColumns>();
        for (int i = 0; i < mergeStats.size(); i++)
        {
            StatisticsMergeInfo finalstat = mergeStats.get(i);
            statistics.add(finalstat.stat);
        }

    }

    /*
	 * choose two appropriate operands to merge; merge them and push filters
	 * fuse 2 sub trees pushing asap
	 *  
	 */
    private List<Integer> pushEqualityFirst(List candidates, List subTreeInfos)
        throws LeSelectException
    {
        // The first candidate fixes the pair of groups via getChosenOperands. Later candidates
        // join this step only if they reference both of that pair, and are split into equality and
        // other lists. Any equality among them makes the step a hash join keyed on the equalities,
        // with the others applied as filters; otherwise the step is a nested-loop merge.
        // Candidates on other pairs stay pending for a later pass.
        List<Integer> chosenOperandsIds = null;
        boolean foundEquiPredicate = false;
        List equiDisjs = new ArrayList();
        List otherDisjs = new ArrayList();
        StatisticsMergeInfo removedMergeInfo = null;
        StatisticsMergeInfo resultMergeInfo = null;
        Set resultOperands = new HashSet();
        // create 2 lists of disjunctions: 1 for hash, 1 for nl
        for (int i = 0; i < candidates.size(); i++)
        {
            DisjunctionInfo disjI = (DisjunctionInfo) candidates.get(i);
            if (disjI.isEquiPredicate)
            {
                if (chosenOperandsIds == null)
                {
                    chosenOperandsIds = getChosenOperands(subTreeInfos, disjI);
                    foundEquiPredicate = true;
                    equiDisjs.add(disjI);
                }
                else
                {
                    if (disjI.operandRefs.containsAll(chosenOperandsIds))
                    {
                        foundEquiPredicate = true;
                        equiDisjs.add(disjI);
                    }
                }
            }
            else
            {
                if (chosenOperandsIds == null)
                {
                    chosenOperandsIds = getChosenOperands(subTreeInfos, disjI);
                    otherDisjs.add(disjI);
                }
                else
                {
                    if (disjI.operandRefs.containsAll(chosenOperandsIds))
                    {
                        otherDisjs.add(disjI);
                    }

                }
            }
        }
        // The first chosen id is the group that absorbs the second.
        resultMergeInfo = getMergeInfo(subTreeInfos, chosenOperandsIds.get(0));
        removedMergeInfo = getMergeInfo(subTreeInfos, chosenOperandsIds.get(1));

        if (foundEquiPredicate)
        {
            resultMergeInfo.hashJoinMergeWith(removedMergeInfo, equiDisjs,
                otherDisjs);
        }
        else
        {
            resultMergeInfo.nlMergeWith(removedMergeInfo, otherDisjs);
        }

        // now mark the equipredicates and the other filters as processed
        for (int i = 0; i < equiDisjs.size(); i++)
        {
            DisjunctionInfo disjIp = (DisjunctionInfo) equiDisjs.get(i);
            disjIp.isProcessed = true;
        }
        for (int i = 0; i < otherDisjs.size(); i++)
        {
            DisjunctionInfo disjIp = (DisjunctionInfo) otherDisjs.get(i);
            disjIp.isProcessed = true;
        }
        return chosenOperandsIds;
    }

    /*
	 * given a disjunction, choose the operand to put first
	 */
    private List<Integer> getChosenOperands(List<StatisticsMergeInfo> subTreeInfos,
        DisjunctionInfo disj)
    {
        // Only two-reference candidates reach here, so operandRefs has exactly two ids; the copy
        // takes the set's iteration order.
        List<Integer> chosenOperandsIds = new ArrayList<Integer>(disj.operandRefs);
        Integer firstId = chosenOperandsIds.get(0);
        Integer secondId = chosenOperandsIds.get(1);
        // Example: refs iterated as [3,5]; if group 5 has not yet copied its statistics, the list
        // becomes [5,3] and group 5 absorbs group 3, otherwise [3,5] is kept.
        if (!getMergeInfo(subTreeInfos, chosenOperandsIds.get(1)).hasBeenCloned)
        {
            // the second operand has not been cloned yet, so put it first
            chosenOperandsIds.clear();
            chosenOperandsIds.add(secondId);
            chosenOperandsIds.add(firstId);
        }
        return chosenOperandsIds;

    }

    private void pushSingleOperandDisjunctions(List candidates,
        List<StatisticsMergeInfo> subTreeInfos) throws LeSelectException
    {
        List candidatesForSubTree[] = new List[subTreeInfos.size()];
        // Groups candidates by their single referenced group id, so each group receives all its
        // filters in one addFilters2 call that counts them together.
        Map<Integer, List<DisjunctionInfo>> mapCandidates = new HashMap<Integer, List<DisjunctionInfo>>();
        // first dispatch candidates among the subTrees
        for (int i = 0; i < candidates.size(); i++)
        {
            DisjunctionInfo disjI = (DisjunctionInfo) candidates.get(i);
            // Each candidate here has exactly one ref, so the first element is its only group id.
            Integer index = (Integer) disjI.operandRefs.iterator().next();
            List<DisjunctionInfo> list = mapCandidates.get(index);
            if (list == null)
            {
                list = new ArrayList<DisjunctionInfo>();
                mapCandidates.put(index, list);
            }
            list.add(disjI);
        }

        // now apply all filters on each subtree
        for (Iterator iter = mapCandidates.keySet().iterator(); iter.hasNext();)
        {
            Integer index = (Integer) iter.next();
            List<DisjunctionInfo> list = mapCandidates.get(index);
            // Matched by id; an id absent from subTreeInfos gets no filters, yet its disjunctions
            // are still marked processed below.
            for (StatisticsMergeInfo mergeInfo : subTreeInfos)
            {
                if (mergeInfo.getId() == index.intValue())
                {
                    mergeInfo.addFilters2(list);
                }
            }
        }

        // mark all filters as done
        for (int i = 0; i < candidates.size(); i++)
        {
            DisjunctionInfo disjI = (DisjunctionInfo) candidates.get(i);
            disjI.isProcessed = true;

        }
    }

    // ###############################
    //  
    // AUXILIARY METHODS
    // 
    // ###############################

    StatisticsMergeInfo getMergeInfo(List<StatisticsMergeInfo> subTreeInfos,
        Integer index)
    {
        // Linear search by id; returns null when no group carries that id, e.g. one already fused
        // away.
        for (StatisticsMergeInfo mergeInfo : subTreeInfos)
        {

            if (mergeInfo.getId() == index.intValue())
            {
                return mergeInfo;

            }

        }
        return null;

    }

    /*
	 * 
	 * @param disjInfos
	 * @return list of disjunctions with less refs
	 */
    List getCandidateDisjunctions(List disjInfos)
    {
        // Each pending disjunction whose count is equal to or below the current minimum is
        // inserted at the front, and lastPos counts how many front entries share the minimum,
        // resetting to 1 when a smaller count appears. Counts above the minimum are never
        // inserted. Example: A(2), B(1), C(1), D(2) build [C,B,A] with lastPos 2, giving [C,B].
        // The result is empty when all are processed.
        List minRefsFirst = new ArrayList(); // the list is structured in the
												// way that
		// the disjs having less refs are first!
        int min = -1;
        int lastPos = 0;
        for (int i = 0; i < disjInfos.size(); i++)
        {
            DisjunctionInfo disjI = (DisjunctionInfo) disjInfos.get(i);
            if (!disjI.isProcessed)
            {
                int nbRefs = disjI.operandRefs.size();
                if (min == -1)
                {
                    min = nbRefs;
                    minRefsFirst.add(0, disjI);
                    lastPos = 1;
                }
                else
                {
                    if (nbRefs == min)
                    {
                        minRefsFirst.add(0, disjI);
                        lastPos++;
                    }
                    else if (nbRefs < min)
                    {
                        minRefsFirst.add(0, disjI);
                        min = nbRefs;
                        lastPos = 1;
                    }
                }
            }
        }
        List result = new ArrayList();
        for (int i = 0; i < lastPos; i++)
        {
            result.add(minRefsFirst.get(i));

        }

        return result;

    }

    private boolean hasOneDisjunctionNotPushed(List disjInfos)
    {
        // Loop guard for computeStatistics; false for an empty list, so a filter with no
        // disjunctions leaves the child's groups as they are.
        for (int i = 0; i < disjInfos.size(); i++)
        {
            DisjunctionInfo disjI = (DisjunctionInfo) disjInfos.get(i);
            if (!disjI.isProcessed)
            {
                return true;
            }
        }
        return false;
    }

    // ###############################
    //  
    // AUXILIARY CLASSES
    // 
    // ###############################

    class StatisticsMergeInfo
    {

        /**
         * The current statistics of one group while filters and merges are replayed; it is
         * replaced by a duplicate before the first change made through this object.
         */
        StatisticsForDependentColumns stat;
        /**
         * Counts filters applied to this group, including those carried in from groups merged into
         * it; once above one, the cardinality is marked with setCanBeLess(true).
         */
        int nbPushedFilters = 0;
        boolean hasBeenMerged = false;
        /**
         * Set by the first change; getChosenOperands reads it to decide which group absorbs the
         * other.
         */
        boolean hasBeenCloned = false;
        /**
         * Position of the group in the child's statistics list, unchanged by removals from
         * mergeStats.
         */
        int id;

        public int getId()
        {
            return id;
        }

        StatisticsMergeInfo(StatisticsForDependentColumns stat, int id)
        {
            this.stat = stat;
            this.id = id;
        }

        void addFilter(DisjunctionInfo disjI)
        {
            // Wraps the single disjunction in a list because computeEffectOnFilter takes a list.
            List disjs = new ArrayList();
            disjs.add(disjI.disj);
            nbPushedFilters++;
            if (!this.hasBeenCloned)
            {
                this.stat = stat.duplicate();
                this.hasBeenCloned = true;
            }
            stat.computeEffectOnFilter(disjs);
            if (nbPushedFilters > 1)
            {
                this.stat.getCardinalityInfo().setCanBeLess(true);
            }

        }

        void addFilters2(List disjs)
        {
            // Takes DisjunctionInfo elements and unwraps each to its Disjunction, while addFilters
            // below takes Disjunction elements directly.
            List disjs2 = new ArrayList();
            for (int i = 0; i < disjs.size(); i++)
            {
                DisjunctionInfo disjI = (DisjunctionInfo) disjs.get(i);
                disjs2.add(disjI.disj);
                nbPushedFilters++;
            }
            if (!this.hasBeenCloned)
            {
                this.stat = stat.duplicate();
                this.hasBeenCloned = true;
            }
            stat.computeEffectOnFilter(disjs2);
            if (nbPushedFilters > 1)
            {
                this.stat.getCardinalityInfo().setCanBeLess(true);
            }

        }

        void addFilters(List disjs)
        {
            if (!this.hasBeenCloned)
            {
                this.stat = stat.duplicate();
                this.hasBeenCloned = true;
            }
            stat.computeEffectOnFilter(disjs);
            nbPushedFilters += disjs.size();
            if (nbPushedFilters > 1)
            {
                this.stat.getCardinalityInfo().setCanBeLess(true);
            }
        }

        void hashJoinMergeWith(StatisticsMergeInfo toRemoveMergeInfo, List equiDisjs,
            List otherDisjIs)
        {
            // The merged group inherits the other group's filter count plus every disjunction used
            // in this step.
            nbPushedFilters += toRemoveMergeInfo.nbPushedFilters;
            nbPushedFilters += equiDisjs.size();
            nbPushedFilters += otherDisjIs.size();
            if (!this.hasBeenCloned)
            {
                this.stat = stat.duplicate();
                this.hasBeenCloned = true;
            }
            // identify all variable refs based on filters
            List leftKeys = new ArrayList();
            List rightKeys = new ArrayList();
            List leftOutputVars = this.stat.getAllUsefulVariables();
            List rightOutputVars = toRemoveMergeInfo.stat
                .getAllUsefulVariables();
            for (int i = 0; i < equiDisjs.size(); i++)
            {
                DisjunctionInfo disjI = (DisjunctionInfo) equiDisjs.get(i);
                List vars = disjI.disj.getVariables();
                PlanVariable leftvar = (PlanVariable) vars.get(0);
                PlanVariable rightvar = (PlanVariable) vars.get(1);
                // Orients each equality so leftKeys holds this group's variable and rightKeys the
                // other's: for b.y = a.x with a.x in this group, vars[0] is not on the left, so
                // a.x goes to leftKeys and b.y to rightKeys.
                if (leftOutputVars.contains(leftvar)
                    && rightOutputVars.contains(rightvar))
                {
                    leftKeys.add(leftvar);
                    rightKeys.add(rightvar);
                }
                else
                {
                    rightKeys.add(leftvar);
                    leftKeys.add(rightvar);
                }

            }

            // now make the merge

            this.stat.mergeOnInnerJoin(toRemoveMergeInfo.stat, leftKeys, rightKeys);

            // now add remaining filters

            List otherDisjs = new ArrayList();
            for (int i = 0; i < otherDisjIs.size(); i++)
            {
                DisjunctionInfo disjI = (DisjunctionInfo) otherDisjIs.get(i);
                otherDisjs.add(disjI.disj);
            }

            // Non-equality disjunctions on the same pair are applied after the join, and only when
            // there are any.
            if (otherDisjs.size() > 0)
            {
                this.stat.computeEffectOnFilter(otherDisjs);
            }
            if (nbPushedFilters > 1)
            {
                this.stat.getCardinalityInfo().setCanBeLess(true);
            }

        }

        void nlMergeWith(StatisticsMergeInfo operandSubTree, List otherDisjIs)
        {
            // No equality was found, so the pair is combined as a cartesian product and every
            // shared disjunction is then applied as a filter.
            nbPushedFilters += operandSubTree.nbPushedFilters;
            nbPushedFilters += otherDisjIs.size();
            if (!this.hasBeenCloned)
            {
                this.stat = stat.duplicate();
                this.hasBeenCloned = true;
            }

            // now make the merge

            this.stat.mergeOnCartesianProduct(operandSubTree.stat);

            // now add remaining filters

            List otherDisjs = new ArrayList();
            for (int i = 0; i < otherDisjIs.size(); i++)
            {
                DisjunctionInfo disjI = (DisjunctionInfo) otherDisjIs.get(i);
                otherDisjs.add(disjI.disj);
            }

            this.stat.computeEffectOnFilter(otherDisjs);
            if (nbPushedFilters > 1)
            {
                this.stat.getCardinalityInfo().setCanBeLess(true);
            }
        }

        void cartesianProductMergeWith(StatisticsMergeInfo operandSubTree)
        {
            // Only combines the statistics; the caller applies the remaining filters afterwards
            // with addFilters.
            nbPushedFilters += operandSubTree.nbPushedFilters;
            if (!this.hasBeenCloned)
            {
                this.stat = stat.duplicate();
                this.hasBeenCloned = true;
            }
            this.stat.mergeOnCartesianProduct(operandSubTree.stat);

            if (nbPushedFilters > 1)
            {
                this.stat.getCardinalityInfo().setCanBeLess(true);
            }

        }

    }

    /**
     * This class stores information to help the join planner.
     */
    class DisjunctionInfo
    {
        /**
         * Set once the disjunction's effect has been applied to some group; computeStatistics
         * loops until every one is set.
         */
        boolean isProcessed = false;
        /**
         * True when isSimpleVariableEquality holds; only such disjunctions can key a hash join in
         * pushEqualityFirst.
         */
        boolean isEquiPredicate = false;

        int getId()
        {
            return id;
        }

        Disjunction getDisjunction()
        {
            return disj;
        }

        Set getReferencedOperands()
        {
            return operandRefs;
        }

        int getOperandsNumber()
        {
            return operandRefs.size();
        }

        private int id; // the id is also the position in the array
		// disjunctionInfos

        private Disjunction disj;

        /**
         * Ids of the groups whose outputs supply this disjunction's variables; its size selects
         * the case in computeStatistics.
         */
        private Set operandRefs;

        /**
         * This constructor builds the structure containing information to help
         * the planner
         * 
         * @throws LeSelectException
         */
        private DisjunctionInfo(int idDisj, boolean isExtended, Disjunction disjunction,
            List operandsOutputVars) throws LeSelectException
        {
            this.disj = disjunction;
            this.isEquiPredicate = disj.isSimpleVariableEquality();
            this.id = idDisj;

            this.operandRefs = new TinySet();
            computeRefs(disjunction.getVariables(), operandsOutputVars, operandRefs);
        }

        void computeRefs(List inputVariables, List operandsOutputVars, Set operandRefs)
            throws LeSelectException
        {
            // Each variable adds the lowest group id whose output list contains it and stops
            // searching; a variable found in no group adds nothing, and as a Set the refs hold
            // each id once. Example: x in group 0 and y in group 2 give {0, 2} for x = y.
            for (int i = 0; i < inputVariables.size(); i++)
            {
                PlanVariable inputVar = (PlanVariable) inputVariables.get(i);
                for (int id = 0; id < operandsOutputVars.size(); id++)
                {
                    List outputVars = (List) operandsOutputVars.get(id);
                    if (outputVars.contains(inputVar))
                    {
                        operandRefs.add(new Integer(id));
                        break;
                    }
                }
            }
        }

        void updateOperandsRef(Integer newOpRef, Integer oldOpRef)
        {
            // Renames old to new only when old is present; if new was already referenced, the set
            // keeps a single copy and the count drops by one.
            if (operandRefs.remove(oldOpRef))
            {
                operandRefs.add(newOpRef);
            }
        }

        @Override
        public String toString()
        {
            // Example output: "[4] isProcessed=false, operandRefs:, 1, 3".
            StringBuffer sb = new StringBuffer("[" + id + "] isProcessed="
                + isProcessed);
            sb.append(", operandRefs:");
            for (Iterator iter = operandRefs.iterator(); iter.hasNext();)
            {
                sb.append(", " + iter.next().toString());
            }
            return sb.toString();
        }

    }

}
