package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.AnalyticPartitionByNode;
import com.torvevia.datafederator.server.engine.optimizer.BindJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.CommonOJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.HashJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.JoinNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.NLJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.StarSemiJoinNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The rule that pushes the selections of a site filter node as deep as possible into the plan.
 */
public class PushSelectionsRule implements InferencePlanRule {

	// cookie
	private static class PushSelectionsCookie implements InferenceCookie {

	}

	/**
	 * A rule must be registered in the system by stating its name
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#getName()
	 */
	@Override
	public final String getName() {
		return "PushSelectionsRule";
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#doesFilter(com.torvevia.datafederator.server.engine.optimizer.PlanNode)
	 */
	@Override
	public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {

		InferenceCookie theResult = null;

		if (aPlanNode instanceof FilterNode) {

			// only simple filters located on the site are handled
			Localization locale = aPlanNode.getLocalization();

			if (locale.getIsSite() && ((FilterNode)aPlanNode).isSimpleFilter()) {
				theResult = new PushSelectionsCookie();
			}
		}

		return theResult;
	}

	private static boolean canPerformSelection(Localization aLocalization, CapabilitiesChecker checker,
											   Disjunction aDisjunction) throws LeSelectException
	{
		// if the localization is the site then it can in any case do the selection
		if (aLocalization.getIsSite()) {
			return true;
		}

		// A non-site localization may only take the selection if its wrapper capabilities accept
		// the predicate.
		if (!checker.canDoPredicate(aDisjunction)) {
			return false;
		}

		return true;
	}

	private static boolean canPerformSelection(PlanNode aPlanNode, Disjunction aDisjunction) throws LeSelectException
	{
		Localization theL10n = aPlanNode.getLocalization();

		// the site can in any case do the selection
		if (theL10n.getIsSite()) {
			return true;
		}

		// The checker uses the access restrictions of the node itself, while the overload above
		// takes a checker built by the caller.
		CapabilitiesChecker checker = new CapabilitiesChecker(
				Utils.getAccessRestrictions(aPlanNode),
				theL10n.getWrapperCapabilities(),
				aPlanNode.getPlanTree().getCompCollation(),
				aPlanNode.getPlanTree().getSortCollation());

		if (!checker.canDoPredicate(aDisjunction)) {
			return false;
		}

		PlanNode[] theSubSubnodes = aPlanNode.getSubnodes();

		// a join that cannot be done at this localization can only take a disjunction
		// whose variables come from a single side of the join
		if (aPlanNode instanceof JoinNode) {
			// A multi-variable disjunction on a join that this localization cannot perform must
			// come from one side only. computeSide returns 2 or -1 when that is not the case.
			if (aDisjunction.getVariables().size() > 1
					&& !theL10n.canJoin(theSubSubnodes[0].getLocalization(), theSubSubnodes[1].getLocalization())) {
				int side = aDisjunction.computeSide(theSubSubnodes[0].getOutputVariables(),
						theSubSubnodes[1].getOutputVariables(), new ArrayList(), new ArrayList());
				if (side != 2 && side != -1) {
					return true;
				}
				return false;
			}
			return true;
		}

		return true;
	}

	/**
	 * Activates the rule
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#activate(com.torvevia.datafederator.server.engine.optimizer.PlanNode)
	 */
	@Override
	public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy) throws LeSelectException {

		// we process both the disjunctions of the filter node itself and its extended selections

		// baseDisjunctionsLastIndex is the last index of a non extended selection in allDisjunctions

		List extendedSelections = ((FilterNode)aPlanNode).getExtendedSelections();
		// Disjunctions up to this index come from the filter itself; later ones are extended
		// selections. With 3 own disjunctions and 2 extended ones, the index is 2 and list
		// positions 3 and 4 are extended.
		int baseDisjunctionsLastIndex = ((FilterNode)aPlanNode).countDisjunctions() - 1;

		List allDisjunctions = new ArrayList();
		for (int index = 0; index < ((FilterNode)aPlanNode).countDisjunctions(); index++) {
			allDisjunctions.add(((FilterNode)aPlanNode).getDisjunction(index));
		}
		allDisjunctions.addAll(extendedSelections);

		boolean pushedASelection = false;
		// The rule works on a clone, so the incoming node is left as it was; the result array
		// carries the rewritten filter or its subtree.
		FilterNode theFilterNode = (FilterNode)aPlanNode.clone();
		PlanNode theFirstSubnode = theFilterNode.getSubnode();
		boolean filterIsEmpty = false;

		// process all the disjunctions one by one
		for (int index = 0; index < allDisjunctions.size(); index++) {

			Disjunction theDisjunction = (Disjunction)allDisjunctions.get(index);
			boolean isAnExtendedSelection = (index > baseDisjunctionsLastIndex);

			// The subnode is passed so that a push that would land right above it, on the filter's
			// own localization, can be refused, since that would only rebuild the same filter.
			boolean pushedSelection = processOneDisjunction(theDisjunction, theFilterNode, theFirstSubnode);

			// once we have pushed the selection under the node, we still have to remove it
			// from where it was located

			if (pushedSelection) {
				if (isAnExtendedSelection) {
					theFilterNode.markAppliedExtendedSelection(theDisjunction);
				}
				else {
					// removeDisjunction reports whether the filter is left with no disjunctions;
					// only the last removal decides, because the flag is overwritten each time.
					filterIsEmpty = theFilterNode.removeDisjunction(theDisjunction);
				}

				// mark the current first sub-node as processed by this rule
				theFirstSubnode = theFilterNode.getSubnode();
				theFirstSubnode.markApplied(this);

				pushedASelection = true;

				if(TraceLog.S.wouldTrace()) {
					if (isAnExtendedSelection) {
						TraceLog.S("we pushed an extended selection");
					}
					else {
						TraceLog.S("we pushed a filter node disjunction");
					}
					TraceLog.S("The Filter node is now:\n" + theFilterNode);
				}

			} // end if we can do the push

		} // end for all conditions


		// A null result tells the engine the rule changed nothing.
		PlanNode[] theResult = null;

		// if the filter became empty, we return its subtree instead of the filter

		if (pushedASelection) {

			if (filterIsEmpty) {
				theFirstSubnode.markApplied(this);

				// An emptied filter is dropped and its subtree returned in its place.
				theResult = new PlanNode[] {theFirstSubnode};
			}
			else {
				theFilterNode.markApplied(this);
				theResult = new PlanNode[] {theFilterNode};
			}

		} // end if pushedASelection

		return theResult;

	}

	/**
	 * Utility method that attempts to push one selection
	 * @param aDisjunction the disjunction to push
	 * @param aFilterNode the filter node the disjunction is pushed under
	 * @param theFirstSubnode the subnode of the filter node
	 * @return true if the selection was pushed, or false
	 */
	private boolean processOneDisjunction(Disjunction aDisjunction, FilterNode aFilterNode, PlanNode theFirstSubnode)
		   		throws LeSelectException
	{

		// this is the disjunction that will be pushed, sometimes rewritten during the descent
		Disjunction disjunctionToPush = aDisjunction;

		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("Processing disjunction:\n" + aDisjunction);
		}

		PlanTree thePlanTree = aFilterNode.getPlanTree();

		// the deepest node above which the selection can be placed
		PlanNode deepestNode = null;

		// in case we found a deepest node, then this is its parent
		PlanNode deepestParent = null;

		// did we discover that the deepest node could perform the selection?
		boolean deepestNodeCanPerformSelection = false;

		// The descent starts at the filter and moves down one subnode per pass, stopping at the
		// first node that blocks it.
		PlanNode lastNode = aFilterNode;

		// the localization that would perform the selection at the deepest node
		Localization theDeepestL10n = null;

		boolean foundSubnode;

		// we jump from subnode to subnode as long as possible
		do {

			// no optimization under STARSEMIJOIN nodes
			if (lastNode instanceof StarSemiJoinNode) {
				if(TraceLog.S.wouldTrace()) {
					TraceLog.S("Found an StarSemiJoin node ...skipping");
				}
				break;
			}
			
			// no optimization under ANALYTIC PARTITIONBY nodes
			if (lastNode instanceof AnalyticPartitionByNode) {
				if(TraceLog.S.wouldTrace()) {
					TraceLog.S("Found an PartitionBy node ...skipping");
				}
				break;
			}
			

			// we cannot push under an aggregate, and under a grouping node only if the selection
			// only uses the group by variables
			if (lastNode instanceof AggregateNode) {
				if(TraceLog.S.wouldTrace()) {
					TraceLog.S("Found an Aggregate node ...skipping");
				}
				break;
			}
			else if (lastNode instanceof GroupByAggregateNode) {
				List groupingVar = ((GroupByAggregateNode)lastNode).getGroupByVariables();
				if (!groupingVar.containsAll(disjunctionToPush.getVariables())) {
					break;
				}
			}

			// are we on a node with a least one subnode?
			PlanNode[] theSubnodes = lastNode.getSubnodes();
			int nbSubnodes = theSubnodes.length;

			if (nbSubnodes == 0) {
				break;
			}

			// try and descend first subnode
			foundSubnode = false;
			int start = 0;

			// if we find an outer join, then we can only try the preserved side
			if (lastNode instanceof CommonOJoinNode) {
				int type = ((CommonOJoinNode)lastNode).getOuterJoinType();
				// Outer join types: 10 keeps only the first subnode and 11 only the second, which
				// is the preserved side. Any other type is treated as full and stops the descent.
				if (type == CommonOJoinNode.LEFT) {
					nbSubnodes = 1;
				}
				else if (type == CommonOJoinNode.RIGHT) {
					start = 1;
				}
				// full outer join: cannot descend
				else {
					if(TraceLog.S.wouldTrace()) {
						TraceLog.S("Found a FULL OJ ...skipping");
					}
					break;
				}
			}

			if (lastNode instanceof HashJoinNode) {
				int type = ((HashJoinNode)lastNode).getJoinType();
				if (type == HashJoinNode.OUTER_LEFT) {
					nbSubnodes = 1;
				}
				else if (type == HashJoinNode.OUTER_RIGHT) {
					start = 1;
				}
				else if (type == HashJoinNode.OUTER_FULL) {
					if(TraceLog.S.wouldTrace()) {
						TraceLog.S("Found a FULL OJ ...skipping");
					}
					break;
				}
			}

			// we may have to rephrase the disjunction as we push on the left hand side
			if (lastNode instanceof BindJoinNode) {
				Disjunction newDisjunctionToPush = ((BindJoinNode)lastNode).pushOnLeftSubnode(disjunctionToPush);
				// If the bind join cannot rewrite the disjunction for its left side, the descent
				// ends here.
				if (newDisjunctionToPush == null) {
					break;
				}
				else {
					// we change the pushed disjunction and only try the left subnode
					disjunctionToPush = newDisjunctionToPush;
					nbSubnodes = 1;
				}
			}

			List disjVariables = disjunctionToPush.getVariables();

			// now we loop over subnodes, keeping the first one
			// that has all the disjunction variables in output
			for (int index = start; index < nbSubnodes; index++) {

				PlanNode theSubnode = theSubnodes[index];

				// A subnode qualifies only if its output holds every variable of the disjunction.
				// The first one that qualifies is taken.
				if (!theSubnode.getOutputVariables().containsAll(disjVariables)) {
					continue;
				}

				// this is the hypothetically deeper node that can handle the selection
				if (canPerformSelection(theSubnode, disjunctionToPush))  {
                    if(TraceLog.S.wouldTrace()) {
            			TraceLog.S("CAN PUSH UNDER 1 " + theSubnode);
            		}
                    theDeepestL10n = theSubnode.getLocalization();
            		deepestNode = theSubnode;
            		deepestParent = lastNode;
            		deepestNodeCanPerformSelection = true;
                }
                else {
                    // skip the parent test if the node is a bind join and we are on its right subnode
                    if (index == 1 && (lastNode instanceof BindJoinNode)) {
                        // ...nothing is necessary
                    }
                    // otherwise check that the current parent (lastNode) can handle the selection
                    else {
                        PlanNode subNode = theSubnode;
                        Localization theParentL10n = lastNode.getLocalization();

                        CapabilitiesChecker checker = new CapabilitiesChecker(
                        		Utils.getAccessRestrictions(subNode),
                        		theParentL10n.getWrapperCapabilities(),
                        		lastNode.getPlanTree().getCompCollation(),
                        		lastNode.getPlanTree().getSortCollation());

                        if (canPerformSelection( theParentL10n, checker, disjunctionToPush)) {
                            if(TraceLog.S.wouldTrace()) {
                                TraceLog.S("CAN PUSH UNDER " + subNode);
                            }
                            theDeepestL10n = theParentL10n;
                            deepestNode = subNode;
                            deepestParent = lastNode;
                            // The parent's localization would run the selection, so the node
                            // cannot merge it itself. The result must be a new filter above the
                            // node.
                            deepestNodeCanPerformSelection = false;
                        }
                    }
                }

                // we descend into the subnode that has all the disjunction variables
				lastNode = theSubnode;
				foundSubnode = true;

				break;

			} // end for each subnode

		} while (foundSubnode);

		boolean pushedSelection = false;


		// if no deepest node could be found there is no push
		if (deepestNode != null) {

			// merge with the deepest node if possible
			if (deepestNodeCanPerformSelection && (deepestNode instanceof NLJoinNode)) {
				pushedSelection = ((NLJoinNode)deepestNode).addDisjunction(disjunctionToPush);
			}
			else if (deepestNodeCanPerformSelection && (deepestNode instanceof FilterNode)) {
				pushedSelection = ((FilterNode)deepestNode).addDisjunction(disjunctionToPush);
			}
			// only do the push under at least one node
			else {

				if(TraceLog.S.wouldTrace()) {
					TraceLog.S("filter locale: " + aFilterNode.getLocalization());
					TraceLog.S("node locale: " + theDeepestL10n);
				}

				// theDeepestL10n is never null here, because it is set together with deepestNode.
				boolean deepestLocalizationIsDifferent = !theDeepestL10n.equals(aFilterNode.getLocalization());

				// we avoid pushing right above the first subnode on the same localization,
				// which would just recreate the same filter
				if (deepestLocalizationIsDifferent || (deepestNode != theFirstSubnode)) {

					if(TraceLog.S.wouldTrace()) {
						TraceLog.S("PUSH");
					}

					// try and merge into an existing filter on the same localization
					if(!deepestLocalizationIsDifferent && (deepestParent instanceof FilterNode)) {

	    				// if the deepestParent is a "non simple" filter
	    				// then we need to plant a new selection under it
		    			if (((FilterNode)deepestParent).isSimpleFilter()) {
		    				pushedSelection = ((FilterNode)deepestParent).addDisjunction(disjunctionToPush);
						}
						else {
			    			FilterNode theNewFilterNode =thePlanTree.createFilterNode(disjunctionToPush);
			    			theNewFilterNode.setLocalization(theDeepestL10n);
			    			deepestNode.insertNodeUpon(theNewFilterNode);
			    			theNewFilterNode.markApplied(this);
			    			pushedSelection = true;
						}

					}
					else {
		    			FilterNode theNewFilterNode =thePlanTree.createFilterNode(disjunctionToPush);
		    			theNewFilterNode.setLocalization(theDeepestL10n);
		    			deepestNode.insertNodeUpon(theNewFilterNode);
		    			pushedSelection = true;
					}

				} // end if diff localizations

			} // end if deepest !instanceof NLJoin

		} // end if deepest node found
		return pushedSelection;
	}
}
