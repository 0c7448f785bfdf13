package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.AnalyticPartitionByNode;
import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.SetNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A rule related to PushSelectionsRule that pushes a selection under the underlying union (set) nodes
 */
public class PushSelectionsUnderUnion implements InferencePlanRule {

	// cookie
	private static class PushSelectionsUnderUnionCookie implements InferenceCookie {
		
	}

	/** 
	 * A rule must be registered in the system by stating its name
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#getName()
	 */
	@Override
	public final String getName() {
		return "PushSelectionsUnderUnion";
	}
	
	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#doesFilter(com.torvevia.datafederator.server.engine.optimizer.PlanNode)
	 */
	@Override
	public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
		
		InferenceCookie theResult = null;
		if (aPlanNode instanceof FilterNode) {
			if (((FilterNode)aPlanNode).isSimpleFilter()) {		
				theResult = new PushSelectionsUnderUnionCookie();
			}
		}
		return theResult;
	}

	/**
	 * Activates the rule
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#activate(com.torvevia.datafederator.server.engine.optimizer.PlanNode)
	 */
	@Override
	public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy) throws LeSelectException {
		
		FilterNode theFilterNode = (FilterNode)aPlanNode;
		
		PlanNode theFirstSubnode = theFilterNode.getSubnode();

		List extendedSelections = theFilterNode.getExtendedSelections();
		int baseDisjunctionsLastIndex = theFilterNode.countDisjunctions() - 1;

		List allDisjunctions = new ArrayList();
		for (int index = 0; index < theFilterNode.countDisjunctions(); index++) {
			allDisjunctions.add(theFilterNode.getDisjunction(index));
		}
		allDisjunctions.addAll(extendedSelections);

		
		List underlyingUnionNodes = new ArrayList();
		// Union nodes are collected once per activation, before any disjunction is moved.
		getUnderlyingUnionNodes(aPlanNode, underlyingUnionNodes);
		
		if(TraceLog.S.wouldTrace()) {
			TraceLog.S("Underlying union nodes:" + underlyingUnionNodes);
		}
		
		boolean filterIsEmpty = false;
		boolean pushedASelection = false;
		
		// for each disjunction (from the filter node or from the extended selections)
		// we look for an underlying union node whose output holds all its variables
		for (int index = 0; index < allDisjunctions.size(); index++) {

			Disjunction theDisjunction = (Disjunction)allDisjunctions.get(index);
			boolean isAnExtendedSelection = (index > baseDisjunctionsLastIndex);			

			List variables = theDisjunction.getVariables();
			          
			// for each union node
			for (Iterator it = underlyingUnionNodes.iterator(); it.hasNext();) {
				SetNode unionNode = (SetNode)it.next();
				
				// we intersect the variable lists, and find the mappings
				Vector unionVariables = unionNode.getOutputVariables();
				
				if(TraceLog.S.wouldTrace()) {
					TraceLog.S("unionVariables :" + unionVariables);
					TraceLog.S("disjunction variables :" + variables);
				}
				
				int[] signature = getCommonVariables(variables, unionVariables);
				// getCommonVariables never returns null, so this break is never taken.
				if (signature == null) {
					break;
				}
				
				if(TraceLog.S.wouldTrace()) {
					TraceLog.S("signature :");
					for (int i = 0; i < signature.length; i++) {
						TraceLog.S("" + signature[i]);
					}
				}
				
				// no common variable with this union node: try the next one
				int nbFound = countNbFound(signature);
				if (nbFound  <= 0) {
					continue;
				}
				
				// only exact matching is admitted
				if (nbFound == variables.size()) {
					
					// remove the disjunction from the filter / extended selections
					// before creating the new filter nodes
					if (isAnExtendedSelection) {
						theFilterNode.markAppliedExtendedSelection(theDisjunction);
					}
					else {
						// The disjunction is removed from the filter before the copies are created
						// under the union branches.
						filterIsEmpty = theFilterNode.removeDisjunction(theDisjunction);
					}
					
					processDisjunction(theFilterNode, signature, variables, theDisjunction, unionNode);
											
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
					
					break;
				}

				// only part of the variables match: we stop here
				break;
				
			} // end for each union node			
		} // end for each disjunction
		
		PlanNode[] theResult = null;

		if (pushedASelection) {
			if (filterIsEmpty) {
				// An emptied filter is replaced by its subtree. Unlike PushSelectionsRule, the
				// subtree is not marked applied.
				theResult = new PlanNode[] {theFirstSubnode};
			}
			else {
				theFilterNode.markApplied(this);
				theResult = new PlanNode[] {theFilterNode};
			}
		}
		return theResult;
	}
	
	private void getUnderlyingUnionNodes(PlanNode aPlanNode, List result) {
		// selections are only pushed while we stay on local nodes
		if (!aPlanNode.isLocal()) {	
			return;
		}
		
		// we don't push anything under analytic partitioning nodes
		if (aPlanNode instanceof AnalyticPartitionByNode) {
			return;
		}
		
		PlanNode[] subNodes = aPlanNode.getSubnodes();
		
		if (subNodes != null) {
			
			int start = 0;
			int end = subNodes.length;

			// if we find an outer join we can only try the preserved side
			if (aPlanNode instanceof OJoinNode) {
				int type = ((OJoinNode)aPlanNode).getOuterJoinType();
				
				// full outer join
				if (type == OJoinNode.FULL) {
					return;
				}
				// Type 10 keeps the first subnode and type 12 keeps none; every other type keeps
				// only the second subnode.
				if (type == OJoinNode.LEFT) {
					end = 1;
				}
				else {
					start = 1;
				}
			}
			
			for (int i = start; i < end; i++) {			
				
				// we do not dive under set nodes, and only keep the local ones
				if (subNodes[i] instanceof SetNode) {
					if (subNodes[i].isLocal()) {
						result.add(subNodes[i]);
					}
				}
				else {
					getUnderlyingUnionNodes(subNodes[i], result);
				}
			}			
		}
	}
	
	/**
	 * Each entry i holds the union output position of variables[i], or -1 if there is none. For
	 * example, vars (a, b) against outputs (x, b) give [-1, 1].
	 */
	private int[] getCommonVariables(List variables, Vector unionVariables) {
		
		int size = variables.size();
		
		int[] prepare = new int[size];
		Arrays.fill(prepare, -1);
		
		for (int i = 0; i < size; i++) {
			PlanVariable var = (PlanVariable)variables.get(i);
			for (int j = 0; j < unionVariables.size(); j++) {
				PlanSetVariable uVar = (PlanSetVariable)unionVariables.get(j);
				if (var.equals(uVar)) {
					prepare[i] = j;
					break;
				}
			}
		}		
		return prepare;
	}

	private int countNbFound(int[] signature) {
		int nbFound = 0;
		for (int i = 0; i < signature.length; i++) {
			// a match exists
			if (signature[i] >= 0) {
				nbFound++;
			}
		}
		return nbFound;
	}

	/**
	 * Pushes a copy of the disjunction, rewritten on the branch variables, under each subnode of the union
	 * @param aFilterNode
	 * @param signature
	 * @param oldVariables
	 * @param theDisjunction
	 * @param unionNode
	 * @return true
	 * @throws LeSelectException
	 */
	private boolean processDisjunction(FilterNode aFilterNode, int[] signature, List oldVariables,
			Disjunction theDisjunction, SetNode unionNode) throws LeSelectException {

		if(TraceLog.S.wouldTrace()) {
			TraceLog.S("DISJUNCTION TO PROCESS :");
			
			TraceLog.S("VARS:");
			StringBuffer sbi = new StringBuffer();
			for (Iterator itd = theDisjunction.getVariables().iterator(); itd.hasNext();) {
				sbi.append(" " + itd.next().toString() + ",");
			}
			TraceLog.S(sbi.toString());
			
			TraceLog.S(theDisjunction);
		}
		
		Localization theL10n = aFilterNode.getLocalization();
		PlanTree thePlanTree = aFilterNode.getPlanTree();		

		Vector unionVariables = unionNode.getOutputVariables();
		PlanNode[] subNodes = unionNode.getSubnodes();

		// we push one selection under each sub node
		for (int i = 0; i < subNodes.length; i++) {

			Localization subLocale = subNodes[i].getLocalization();

			PlanNode pushOver = subNodes[i];

			ProjectionNode projectionNode = null;
			FilterNode filterOnSameLocale = null;
			FilterNode filterOnDifferentLocale = null;
			
			// skip a projection on top of the union branch
			if (pushOver instanceof ProjectionNode) {

				projectionNode = (ProjectionNode)pushOver;
				// A projection on top of a branch is skipped, and the filter is placed below it,
				// over the projection's first subnode.
				pushOver = pushOver.getSubnodes()[0];
			}
			
			// already optimized branches are left untouched: the selection is only placed above them
			boolean alreadyOptimized = pushOver.getInferenceDataAlways().isOptimized();
			
			if (!alreadyOptimized && pushOver instanceof FilterNode) {
				// if this is a filter node on the same locale as the parent then dont create a new selection
				if (pushOver.getLocalization().equals(theL10n)) {
					filterOnSameLocale = (FilterNode)pushOver;
					PlanNode subnode = ((FilterNode)pushOver).getSubnode();
					
					pushOver = subnode;
					
					// and if there is another selection on a different locale under it
					if ((subnode instanceof FilterNode) && !subnode.getLocalization().equals(theL10n)) {										
						filterOnDifferentLocale = (FilterNode)subnode;
						// A filter on another localization under a same-localization filter
						// becomes the target, and its localization decides what can be pushed.
						subLocale = filterOnDifferentLocale.getLocalization();
					}
				}
				else {					
					filterOnDifferentLocale = (FilterNode)pushOver;					
				}
			}
									
			// test that we can do the selection in this locale
			boolean canPushOnLocale = true;
			if (!subLocale.getIsSite()) {
				CapabilitiesChecker checker = new CapabilitiesChecker(
										subLocale.getWrapperCapabilities(),
										subNodes[i].getPlanTree().getCompCollation(),
										subNodes[i].getPlanTree().getSortCollation());	
				// The capability check is run on the original disjunction, before its variables
				// are renamed for this branch.
				canPushOnLocale = checker.canDoPredicate(theDisjunction);
			}
					
			// the variables of this branch that correspond to the disjunction variables
			Vector newVariables = new Vector(signature.length);
			for (int j = 0; j < signature.length; j++) {
				PlanVariable[] uVars = ((PlanSetVariable)unionVariables.get(signature[j])).getVariables();
				// Branch i uses the i-th member variable of each union variable, so a union
				// variable maps onto the variables of every branch by branch position.
				newVariables.addElement(uVars[i]);
			}
			
			Disjunction newDisjunction = theDisjunction.duplicate();
			newDisjunction.replaceVariables(oldVariables, newVariables);
					
			// The copy goes to the branch's own localization only when the branch is not already
			// optimized, that localization differs and can run the predicate; otherwise it stays
			// on the filter's localization.
			if (	!alreadyOptimized						&&
					(!subLocale.equals(theL10n)) 			&&
					canPushOnLocale							) {

				if (filterOnDifferentLocale != null) {
					filterOnDifferentLocale.addDisjunction(newDisjunction);
				}
				else {
					FilterNode theNewFilterNode = thePlanTree.createFilterNode(newDisjunction);
					theNewFilterNode.setLocalization(subLocale);
					pushOver.insertNodeUpon(theNewFilterNode);
				}
			}
			else {
				if (filterOnSameLocale != null) {
					filterOnSameLocale.addDisjunction(newDisjunction);
				}
				else {
					FilterNode theNewFilterNode = thePlanTree.createFilterNode(newDisjunction);
					theNewFilterNode.setLocalization(theL10n);
					pushOver.insertNodeUpon(theNewFilterNode);
				}
			}
		} // end for one disjunction on each set node
				
		return true;
	}
}
