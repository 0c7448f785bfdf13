package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.AnalysedTerm;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.BindingPattern;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.sap.tracelog.TraceLog;

import java.util.List;
import java.util.Vector;

/**
 * Abstract class from which plan factories derive. It contains the plan tree and objects
 * reused by all implementations, as well as helper methods.
 */
abstract class PlanFactory {

	/**
	 * Under construction plan
	 */
	private PlanTreeImpl planTree;

	/**
	 * Extended column set
	 */
	private final VariableQuotientSet quotientSet;

	/**
	 * Binding relations, which could be a priori deduced
	 */
	private final VariableQuotientSet bindingRelations;

	/**
	 * Returns the tree this factory builds; it is created in the constructor and shared by every
	 * helper below.
	 */
	protected final PlanTreeImpl getPlanTree() {
		return planTree;
	}

	protected final VariableQuotientSet getQuotientSet() {
		return quotientSet;
	}

	/**
	 * Pairs the key variables of a binding pattern with the pattern itself; both references are
	 * held as given, with no copy.
	 */
	private static class BPQueryResult {

		private final PlanVariable[] keys;

		private final BindingPattern pattern;

		final PlanVariable[] getKeys() {
			return keys;
		}

		final BindingPattern getPattern() {
			return pattern;
		}

		BPQueryResult(final PlanVariable[] someKeys, final BindingPattern aPattern) {
			keys = someKeys;
			pattern = aPattern;
		}
	}

	/**
	 * Pairs a query table with the binding pattern chosen for it; both references are held as
	 * given, with no copy.
	 */
	protected static class FreeTableAndPattern {

		private final QueryTable table;

		private final BindingPattern pattern;

		final QueryTable getTable() {
			return table;
		}

		final BindingPattern getPattern() {
			return pattern;
		}

		FreeTableAndPattern(final QueryTable theTable, final BindingPattern thePattern) {
			table = theTable;
			pattern = thePattern;
		}
	}

	/**
	 * Returns the first restricted access declared on the table, with no choice among several, or
	 * null when the table declares none.
	 */
	protected BindingPattern getAccessRestriction(final QueryTable aQueryTable) throws LeSelectException {
		final TableMetaData theMetaData = aQueryTable.getTableMetaData();
		final int nbBPatterns = theMetaData.getRestrictedAccesses().size();
		// Check pattern restrictions.
		if (nbBPatterns > 0) {
			BindingPattern theBestBP = theMetaData.getRestrictedAccesses().getBindingPattern(0);
			return theBestBP;
		} // End there are pattern restrictions.
		return null;
	}

	/**
	 * Find an optimum binding pattern such that a minimum number of useless columns will be filled.
	 */
	protected BindingPattern getFreeBP(final QueryTable aQueryTable) throws LeSelectException, OptimizerException {
		// A null variable vector means the query uses no column of this table, so every column
		// counts as not needed and each free column adds to the extra count.
		final TableMetaData theMetaData = aQueryTable.getTableMetaData();
		final int nbColumns = theMetaData.getColumnCount();
		Vector neededVariables = planTree.getTableVariables(aQueryTable);
		PlanTableVariable[] allVariables = planTree.getTableVariablesAsArray(aQueryTable, theMetaData);
		if (neededVariables == null) {
			neededVariables = new Vector();
			allVariables = new PlanTableVariable[nbColumns];
		}
		BindingPattern theBestBP = null;
		final int nbColsWeCareAbout = neededVariables.size();
		// Starts one above the column count so the first working pattern always wins, since its
		// extra count is at most nbColumns.
		int bestNbColsWeDontCareAbout = nbColumns + 1;

		final int nbBPatterns = theMetaData.getRestrictedAccesses().size();
		if (nbBPatterns > 0) {
			for (int indexBP = 0; indexBP < nbBPatterns; indexBP++) {
				final BindingPattern theBPattern = theMetaData.getRestrictedAccesses().getBindingPattern(indexBP);
				// A pattern that is not all free works only if every non-free column is neither
				// bound nor needed; free needed columns cost nothing, free unneeded ones count as
				// extra.
				if (!theBPattern.hasAllFree()) {
					// Check whether the binding pattern will work.
					boolean bindingPatternWorks = false;
					int extraColsCount = 0;
					for (int indexCols = 0; indexCols < nbColumns; indexCols++) {
						final boolean needed = (allVariables[indexCols] != null);
						if (theBPattern.isFree(indexCols)) {
							bindingPatternWorks = true;
							if (!needed) {
								extraColsCount++;
							}
						} else {
							// A bound column, or a needed column that the pattern does not supply,
							// rules the pattern out; the break leaves bindingPatternWorks false.
							if (theBPattern.isBound(indexCols) || needed) {
								bindingPatternWorks = false;
								break;
							}
						}
					}

					// Check if the binding pattern was new.
					if (bindingPatternWorks && (extraColsCount < bestNbColsWeDontCareAbout)) {
						bestNbColsWeDontCareAbout = extraColsCount;
						theBestBP = theBPattern;
					}
				} else {
					// An all-free pattern is only a fallback when nothing was chosen yet, costed
					// as all columns minus the needed ones; for example 10 columns with 3 needed
					// gives 7.
					if (theBestBP == null) {
						theBestBP = theBPattern;
						bestNbColsWeDontCareAbout = nbColumns - nbColsWeCareAbout;
					}
				}
				// Zero extra columns cannot be beaten, so the scan stops early.
				if (theBestBP != null && bestNbColsWeDontCareAbout == 0) {
					break;
				}
			}
			// May return null when patterns exist but none works and none is all free.
			return theBestBP;
		} // End there are binding pattern restrictions.
		// illegal table access without restriction
		TraceLog.M("TABLE " + aQueryTable.getName() + " has no binding pattern!");
		// Reached only when the table declares no binding pattern at all.
		throw NewOptimizerExceptionHelper.internalError("pattern access are not defined on a table");
	}

	/**
	 * Inserts a filter under aParent at aSubnodeIndex only when the conjunction has at least one
	 * disjunction; otherwise it returns aParent unchanged, so callers always get the node to
	 * continue under.
	 */
	protected PlanNodeImpl makeAndInsertFilter(final AnalysedTerm aTerm, final PlanNodeImpl aParent,
		final int aSubnodeIndex, final Conjunction aConjunction) throws LeSelectException {
		PlanNodeImpl theResult = aParent;
		if (aConjunction.countDisjunctions() > 0) {
			// $JL-I18N$
			if (TraceLog.S.wouldTrace()) TraceLog.S("CREATE FILTER NODE");
			final FilterNodeImpl theFilterNode = new FilterNodeImpl(planTree, aConjunction);
			aParent.insertNodeUnder(theFilterNode, aSubnodeIndex);
			// $JL-I18N$
			if (TraceLog.S.wouldTrace()) TraceLog.S("TREE CREATED" + aParent);
			theResult = theFilterNode;
			// $JL-I18N$
			if (TraceLog.S.wouldTrace()) TraceLog.S("FILTER NODE IS " + theFilterNode);
		}
		return theResult;
	}

	protected void makeAndInsertEvaluations(final PlanNodeImpl lastFilterNode, final Vector termEvalVariables)
		throws LeSelectException {
		// lastParent moves down as evaluations are inserted, so a later evaluation is placed below
		// the earlier ones.
		PlanNodeImpl lastParent = lastFilterNode;
		final int nbEvalNodes = termEvalVariables.size();
		for (int indexEvalNodes = 0; indexEvalNodes < nbEvalNodes; indexEvalNodes++) {
			final PlanEvalVariable theVariable = (PlanEvalVariable) termEvalVariables.get(indexEvalNodes);
			final EvaluationNodeImpl theNode = new EvaluationNodeImpl(planTree, theVariable);

			// Looking for the correct place to insert the evaluation Node.
			// Rules applied :
			// - evaluation nodes should be inserted under the lastFilter evaluation and highest as
			// possible
			// - evaluation nodes should be inserted not below a node that uses them.
			PlanNodeImpl currentNode = lastParent;
			PlanNodeImpl lastDependentNode = currentNode;

			// Walks down the first-subnode chain through pipe and bind join nodes only; the
			// deepest node in that chain that uses the variable becomes the insertion point, so no
			// user of the variable ends up below its evaluation.
			while (currentNode != null
				&& (currentNode instanceof PipeNode || currentNode instanceof BindJoinNode)) {
				final List usedVariables = currentNode.getUsedVariables();
				if (usedVariables != null && usedVariables.contains(theVariable)) {
					lastDependentNode = currentNode; // currentNode is the latest using the variable
				}
				final PlanNode[] theSubnodes = currentNode.getSubnodes();
				if (theSubnodes.length <= 0) {
					break;
				}
				currentNode = (PlanNodeImpl) theSubnodes[0];
			}

			// It should always be possible to add the evaluation node under one of the currentNode
			// above.
			if (TraceLog.S.wouldTrace()) TraceLog.S("INSERT EVALATION :" + theNode + " UNDER : " + lastDependentNode);
			// Inserts at subnode 0, which is the same chain the walk followed.
			lastDependentNode.insertNodeUnder(theNode, 0);
			// lastParent->lastDependentNode->thenode
			if (lastParent == lastDependentNode) {
				// we keep in our sights the highest inserted evaluation node.
				// so lastParent points the last inserted node to be above.
				lastParent = theNode;
			}
		}
	}

	/**
	 * One implementation of this class should provide the plan tree built by the optimizer.
	 * @return node which should serve as a root node
	 */
	public abstract PlanNode buildPlan() throws LeSelectException;

	/**
	 * Builds a fresh plan tree with default optimizer parameters; quotientSet is the tree's own
	 * set, read from it rather than created here, while bindingRelations starts empty.
	 */
	protected PlanFactory(final AnalysedSQLQuery theQuery, final QueryContext queryContext,
		final ExpressionTreeFactory anETF) throws LeSelectException {
		planTree = new PlanTreeImpl(theQuery, queryContext, new OptimizerParameters(), anETF);
		quotientSet = planTree.getQuotientSet();
		bindingRelations = new VariableQuotientSet();
	}
}
