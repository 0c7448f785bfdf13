/*
 * Pushes filter predicates from one variable dependency graph (VDG) into another graph or block,
 * and folds known constants through evaluations. A push first seeds marks on chosen source
 * variables. It spreads those marks through evaluations whose inputs are all marked and, when
 * deduction is allowed, along equivalence classes. It then copies each filter whose inputs are all
 * marked into the destination, flagging a copy as additional unless it can replace its original.
 * The public entry points (leaf, aggregate, outer join, left-outer-join nullable side) only differ
 * in which variables they seed, how they map them to destination variables and which Capability
 * they pass, then all call computeSelectionToPush. Marks stored on the graph nodes are the shared
 * state: OBJECT marks hold push reachability and are cleared at the start of each push, INTEGER
 * marks flag pushed filters for cleanPushedSelections, and CONSTANT marks hold constant values for
 * the binding-pattern solver.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AbstractCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.BlockExpressionImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.SimpleAQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGConstantMarkImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGLinkImpl;
import com.torvevia.datafederator.server.engine.optimizer.rules.Utils;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The PushSelectionUtility is a collection of methods to optimize parts of the
 * AQG by pushing selections. Several methods compute the selections to be
 * pushed as simple AQGs containing only filters. When pushing selections, if
 * the filter to be pushed is equivalent to the original filter, then the
 * original filter can be marked pushed as the new filter eliminates it. If the
 * filter to be pushed is not equivalent then the original filter must stay
 * while the new filter is marked as *isAdditional*.
 */
public class PushSelectionUtility {

	/**
	 * INTEGER mark value that markAsPushed puts on a filter whose copy fully replaces it;
	 * removePushedNodes deletes only nodes carrying this value that have no outgoing links.
	 */
	private static final int PUSHED = 1;
	/**
	 * Capability that lets every disjunction, evaluation and equality predicate through; the leaf,
	 * aggregate and left-outer-join pushes use it.
	 */
	private static final Capability ALL_CAPABILITY = new Capability() {
		public boolean canPushDisjunction(Disjunction disjunction) throws LeSelectException {
			return true;
		}

		public boolean canPushEvaluation(PlanEvalVariable evaluation) throws LeSelectException {
			return true;
		}

		public boolean canPushEquiPredicate() throws LeSelectException {
			return true;
		}
	};

	/**
	 * Capability for the full outer join push: a disjunction passes only if it rejects null, and
	 * an evaluation only if its expression propagates null.
	 */
	private static final Capability FOJ_CAPABILITY = new Capability() {
		public boolean canPushDisjunction(Disjunction disjunction) throws LeSelectException {
			return disjunction.rejectNull();
		}

		public boolean canPushEvaluation(PlanEvalVariable evaluation) throws LeSelectException {
			return evaluation.getExpression().propagatesNull();
		}

		public boolean canPushEquiPredicate() throws LeSelectException {
			return true;
		}
	};

	/*
	 * Deduces additional filters on the nullable block of a left outer join
	 * from its single equality join conditions.
	 */
	public static void computeAdditionalFilters(AQG aqg, BlockExpression nullableBe, EquivalenceManager<VariableVDGNode> equivManager, boolean canDeduceFilters)
			throws LeSelectException {
		// With deduction disabled nothing is added to the graph.
		if (!canDeduceFilters) return;
		VDGImpl vdg = (VDGImpl) aqg.getVDG();
		// The root block is left untouched; the exporting block extension is only looked up for
		// non-root blocks.
		if (nullableBe == aqg.getRootBlock()) {
			return;
		}
		// loj is the block extension exporting nullableBe; its LOF nodes carry the join conditions
		// scanned below.
		BlockExtension loj = aqg.getExportingBlock(nullableBe);
		List<VariableVDGNode> varsSrc = new ArrayList<VariableVDGNode>();
		HashMap<VariableVDGNode, VariableVDGNode> varsrcTovarDest = new HashMap<VariableVDGNode, VariableVDGNode>();
		List<BlockExpression> beSrc = new ArrayList<BlockExpression>();
		/*
		 * Find all equi LOF variable:
		 */
		for (LOFVDGNode lof : vdg.getLof(loj)) {
			final Disjunction disj = lof.getDisjunction();
			// Only single-term equality conditions are used, such as p = n, where the P link gives
			// the preserved-side input and the N link the nullable-side input.
			if (disj.countTerms() == 1 && disj.isEquality()) {
				VDGNode preservedVar = null;
				VDGNode nullableVar = null;
				final VDGLink[] links = lof.getIncomingLinks();
				for (VDGLink link : links) {
					if (link.getType() == VDGLinkTypes.P) {
						preservedVar = link.getSource();
					} else if (link.getType() == VDGLinkTypes.N) {
						nullableVar = link.getSource();
					}
				}
				if (preservedVar != null && nullableVar != null) {
					// A preserved input reached through an LOE node is replaced by the variable
					// that node reads, so the seeds and map keys are plain variables.
					if (preservedVar.getType() == VDGNodeTypes.LOE) {
						preservedVar = ((LOEVDGNode) preservedVar).getIncomingVariableVDGNode();
					}
					VariableVDGNode preservedV = (VariableVDGNode) preservedVar;
					VariableVDGNode nullableV = (VariableVDGNode) nullableVar;
					varsSrc.add(preservedV);
					// If the preserved variable already maps to a nullable variable, e.g. p = n1
					// then p = n2, the map keeps n1 and an equality filter n1 = n2 is added in the
					// VDG and recorded in the manager, unless the two are already equivalent.
					if (varsrcTovarDest.get(preservedV) != null) {
						VariableVDGNode nullableV2 = varsrcTovarDest.get(preservedV);
						if (!equivManager.isEquivalent(nullableV, nullableV2)) {
							vdg.createEquivFilter(nullableV, nullableV2);
							equivManager.setEquivalence(nullableV, nullableV2);
						}
					} else {
						varsrcTovarDest.put(preservedV, nullableV);
					}
					// beSrc collects each distinct block holding a preserved variable; the
					// evaluations and filters of these blocks are the candidates for copying.
					if (!beSrc.contains(preservedV.getBlockExpression())) {
						beSrc.add(preservedV.getBlockExpression());
					}
				}
			}
		}
		// Source and destination are the same VDG and isAdditional is true, so filters are copied
		// into nullableBe while the originals on the preserved side stay.
		computeSelectionToPush(varsSrc, vdg, beSrc, equivManager, varsrcTovarDest, vdg, nullableBe, equivManager, ALL_CAPABILITY, true, canDeduceFilters);
		// Runs after the equality deduction, so conditions whose preserved inputs carry a single
		// constant are also turned into constant filters on the nullable block.
		addFiltersWithConstants(aqg, loj, equivManager);
	}

	/**
	 * For each join condition of loj whose preserved inputs each carry exactly one constant,
	 * builds an additional filter on the nullable block. The preserved variables are replaced by
	 * their constants and the nullable inputs are linked straight in; for example p = n with p
	 * marked constant 5 gives the filter 5 = n.
	 */
	private static void addFiltersWithConstants(AQG aqg, BlockExtension loj, EquivalenceManager<VariableVDGNode> equivManager) throws LeSelectException {
		VDGImpl vdg = (VDGImpl) aqg.getVDG();
		for (LOFVDGNode lof : vdg.getLof(loj)) {
			if (hasAllPreservedInputMarkedConstant(lof)) {
				BlockExpression nullableBE = aqg.getNullableBlock(lof.getBlockExtension());
				Disjunction disjDest = lof.getDisjunction().duplicate();
				disjDest.setAdditional(true);
				FVDGNode filterDest = vdg.createFVDGNode(disjDest, nullableBE, false);
				for (VDGLink linkIn : lof.getIncomingLinks()) {
					VDGNode inputSrc = linkIn.getSource();
					if (inputSrc.getType() == VDGNodeTypes.LOE) {
						inputSrc = ((LOEVDGNode) inputSrc).getIncomingVariableVDGNode();
					}
					if (linkIn.getType() == VDGLinkTypes.P) {
						// Index 0 exists because hasAllPreservedInputMarkedConstant required
						// exactly one constant on each preserved input.
						PlanEvalVariable eval = getConstantValues((VariableVDGNode) inputSrc).get(0);
						// disjDest is reassigned and set on the filter each time, so with several
						// preserved inputs every substitution accumulates on the same filter.
						disjDest = Utils.replaceInput(disjDest, ((VariableVDGNode) inputSrc).getPlanVariable(), eval.getExpression());
						filterDest.setDisjunction(disjDest);
					} else {
						// Nullable-side inputs, with LOE nodes already unwrapped, become D-linked
						// data inputs of the new filter.
						VDGNode inputDest = inputSrc;
						VDGLink link = new VDGLinkImpl(inputDest, filterDest, VDGLinkTypes.D);
						filterDest.addIncoming(link);
						inputDest.addOutgoing(link);
					}
				}
				// Registers the new filter with the equivalence manager so any equality it states
				// is visible to later steps.
				vdg.updateEquivalenceManager(equivManager, filterDest);
			}
		}
	}

	/**
	 * Builds a one-leaf SimpleAQG with a fresh V node for each variable of aqgLeaf in be, mapping
	 * each source variable to its copy, then copies into it the filters of be computable from
	 * those variables. isAdditional is false, so a copy becomes additional only when one of its
	 * inputs was deduced; otherwise its original receives the PUSHED mark.
	 */
	public static SimpleAQG computeSelectionToPushOnLeaf(AQG aqg, BlockExpression be, CQGNode aqgLeaf, EquivalenceManager<VariableVDGNode> equivManager,
			boolean canDeduceFilters) throws LeSelectException {
		List<VariableVDGNode> varsSrc = new ArrayList<VariableVDGNode>();
		HashMap<VariableVDGNode, VariableVDGNode> varsrcTovarDest = new HashMap<VariableVDGNode, VariableVDGNode>();
		List<BlockExpression> beSrc = new ArrayList<BlockExpression>();
		beSrc.add(be);
		VDGImpl vdg = (VDGImpl) aqg.getVDG();
		SimpleAQG pushedAQG = AQGFactory.createEmptyAQG();
		BlockExpression pushedBe = pushedAQG.getRootBlock();
		((BlockExpressionImpl) pushedBe).addLeaf(aqgLeaf);
		VDGImpl pushedVDG = (VDGImpl) pushedAQG.getVDG();
		EquivalenceManager<VariableVDGNode> pushedequivManager = pushedVDG.buildEquivalenceManager();
		for (VVDGNode vNode : vdg.getLeafVariables(be, aqgLeaf)) {
			VVDGNode pushedNode = pushedVDG.createVVDGNode(vNode.getPlanVariable(), pushedBe, aqgLeaf);
			varsSrc.add(vNode);
			varsrcTovarDest.put(vNode, pushedNode);
		}
		computeSelectionToPush(varsSrc, vdg, beSrc, equivManager, varsrcTovarDest, pushedVDG, pushedBe, pushedequivManager, ALL_CAPABILITY, false, canDeduceFilters);
		return pushedAQG;
	}

	/**
	 * Same scheme below a group-by: only root-block leaf variables that are group-by variables are
	 * seeded, so only filters over grouping columns, or over evaluations of them, are copied under
	 * the aggregate.
	 */
	public static SimpleAQG computeSelectionToPushUnderAggregate(AQG aqg, GroupByAggregateNode aggregateNode, CQGNode subNode, boolean canDeduceFilters)
			throws LeSelectException {
		VDGImpl vdg = (VDGImpl) aqg.getVDG();
		EquivalenceManager<VariableVDGNode> equivManager = vdg.buildEquivalenceManager();
		List<VariableVDGNode> varsSrc = new ArrayList<VariableVDGNode>();
		HashMap<VariableVDGNode, VariableVDGNode> varsrcTovarDest = new HashMap<VariableVDGNode, VariableVDGNode>();
		List<BlockExpression> beSrc = new ArrayList<BlockExpression>();
		beSrc.add(aqg.getRootBlock());
		SimpleAQG pushedAQG = AQGFactory.createEmptyAQG();
		BlockExpression pushedBe = pushedAQG.getRootBlock();
		((BlockExpressionImpl) pushedBe).addLeaf(subNode);
		VDGImpl pushedVDG = (VDGImpl) pushedAQG.getVDG();
		EquivalenceManager<VariableVDGNode> pushedequivManager = pushedVDG.buildEquivalenceManager();
		List<PlanVariable> gbVars = aggregateNode.getGroupByVariables();
		for (VVDGNode vNode : vdg.getLeafVariables(aqg.getRootBlock())) {
			if (gbVars.contains(vNode.getPlanVariable())) {
				VVDGNode pushedNode = pushedVDG.createVVDGNode(vNode.getPlanVariable(), pushedBe, subNode);
				varsSrc.add(vNode);
				varsrcTovarDest.put(vNode, pushedNode);
			}
		}
		computeSelectionToPush(varsSrc, vdg, beSrc, equivManager, varsrcTovarDest, pushedVDG, pushedBe, pushedequivManager, ALL_CAPABILITY, false, canDeduceFilters);
		// Deletes from aqg the original filters that were marked pushed, together with upstream
		// nodes left without outgoing links.
		cleanPushedSelections(aqg);
		return pushedAQG;
	}

	public static SimpleAQG computeSelectionToPushUnderOuterJoin(SimpleAQG aqg, OJoinNode fullOuter, CQGNode subNode, boolean canDeduceFilters)
			throws LeSelectException {
		// With deduction disabled an empty one-leaf AQG is returned; every copy here would be
		// additional, and computeSelectionToPush does nothing in that case anyway.
		if (!canDeduceFilters) {
			SimpleAQG pushedAQG = AQGFactory.createEmptyAQG();
			BlockExpression pushedBe = pushedAQG.getRootBlock();
			((BlockExpressionImpl) pushedBe).addLeaf(subNode);
			return pushedAQG;
		}
		VDGImpl vdg = (VDGImpl) aqg.getVDG();
		EquivalenceManager<VariableVDGNode> equivManager = aqg.getVDG().buildEquivalenceManager();
		List<VariableVDGNode> varsSrc = new ArrayList<VariableVDGNode>();
		HashMap<VariableVDGNode, VariableVDGNode> varsrcTovarDest = new HashMap<VariableVDGNode, VariableVDGNode>();
		List<BlockExpression> beSrc = new ArrayList<BlockExpression>();
		beSrc.add(aqg.getRootBlock());
		SimpleAQG pushedAQG = AQGFactory.createEmptyAQG();
		BlockExpression pushedBe = pushedAQG.getRootBlock();
		((BlockExpressionImpl) pushedBe).addLeaf(subNode);
		VDGImpl pushedVDG = (VDGImpl) pushedAQG.getVDG();
		EquivalenceManager<VariableVDGNode> pushedequivManager = pushedVDG.buildEquivalenceManager();
		// Seeds only root-block variables that are output variables of subNode, the outer join
		// input the filters are pushed towards.
		List<PlanVariable> subNodeVars = subNode.getOutputVariables();
		for (VVDGNode vNode : vdg.getLeafVariables(aqg.getRootBlock())) {
			if (subNodeVars.contains(vNode.getPlanVariable())) {
				VVDGNode pushedNode = pushedVDG.createVVDGNode(vNode.getPlanVariable(), pushedBe, subNode);
				varsSrc.add(vNode);
				varsrcTovarDest.put(vNode, pushedNode);
			}
		}

		// FOJ_CAPABILITY limits what can cross the outer join, and isAdditional true keeps every
		// original filter above it.
		computeSelectionToPush(varsSrc, vdg, beSrc, equivManager, varsrcTovarDest, pushedVDG, pushedBe, pushedequivManager, FOJ_CAPABILITY, true, canDeduceFilters);
		return pushedAQG;
	}

	/**
	 * Copies into beDest of vdgDest each filter of the beSrc blocks that can be computed from
	 * varsSrc. varsrcTovarDest must map every seed to its destination variable, and it grows as
	 * pushed evaluations are cached. The destination equivalence manager is extended with the
	 * equalities pushed in.
	 */
	public static void computeSelectionToPush(List<VariableVDGNode> varsSrc, VDGImpl vdgSrc, List<BlockExpression> beSrc,
			EquivalenceManager<VariableVDGNode> equivManagerSrc, HashMap<VariableVDGNode, VariableVDGNode> varsrcTovarDest, VDGImpl vdgDest, BlockExpression beDest,
			EquivalenceManager<VariableVDGNode> equivManagerDest, Capability capability, boolean isAdditional, boolean canDeduceFilters) throws LeSelectException {
		// When every copy would be additional, the push only runs if deduction is allowed.
		if (isAdditional && !canDeduceFilters) return;
		/* 1/ Collect the evaluations and filters of the source blocks */
		vdgSrc.removeMarks(VDGMarkType.OBJECT);
		// OBJECT marks from any earlier push are removed first, because getMark treats any OBJECT
		// mark as reached.
		List<EVDGNode> unmarkedEvalSrc = new ArrayList<EVDGNode>();
		List<FVDGNode> unmarkedFilterSrc = new ArrayList<FVDGNode>();
		for (BlockExpression be : beSrc) {
			unmarkedEvalSrc.addAll(vdgSrc.getEvalsAsList(be));
			unmarkedFilterSrc.addAll(vdgSrc.getFiltersAsList(be));
		}

		/* 2/ Mark variables, evaluations and variables deduced by equivalence */
		boolean markedByEquiv = false;
		// Fixpoint loop: each pass marks evaluations whose inputs are all marked. When a pass
		// marks none and deduction is allowed, marks spread along equivalence classes, and the
		// loop goes on while that adds marks. Example: seed a, e = a + 1 gets marked, e equivalent
		// to b marks b as deduced, then f = b * 2 gets marked. After the first equivalence step
		// markedByEquiv is true, so all later evaluation marks are flagged deduced.
		boolean hasMarked = markVariables(varsSrc, markedByEquiv);
		while (hasMarked) {
			hasMarked = markEvaluations(unmarkedEvalSrc, capability, markedByEquiv);
			if (!hasMarked && canDeduceFilters) {
				hasMarked = markVarByEquiv(equivManagerSrc, unmarkedEvalSrc);
				markedByEquiv = true;
			}
		}
		/* 3/ Push filters */
		pushFilters(unmarkedFilterSrc, vdgSrc, equivManagerSrc, vdgDest, beDest, equivManagerDest, varsrcTovarDest, capability, isAdditional, canDeduceFilters);
	}

	/**
	 * Each seed is marked as its own equivalent variable; returns false for an empty list, which
	 * skips the loop.
	 */
	private static boolean markVariables(List<VariableVDGNode> varsSrc, boolean isDeduced) {
		for (VariableVDGNode varSrc : varsSrc) {
			setMark(varSrc, isDeduced, varSrc);
		}
		return varsSrc.size() != 0;
	}

	/**
	 * Constant evaluations are never marked here. Marked evaluations leave the unmarked list so
	 * later passes only revisit the rest; returning true triggers another pass.
	 */
	private static boolean markEvaluations(List<EVDGNode> unmarkedEvalsSrc, Capability capability, boolean isDeduced) throws LeSelectException {
		List<EVDGNode> markedEvals = new ArrayList<EVDGNode>();
		for (EVDGNode evalSrc : unmarkedEvalsSrc) {
			if (!evalSrc.isConstant() && AQGUtil.hasAllInputMarked(evalSrc, VDGMarkType.OBJECT)
					&& capability.canPushEvaluation(evalSrc.getPlanEvalVariable())) {
				setMark(evalSrc, isDeduced, evalSrc);
				markedEvals.add(evalSrc);
			}
		}
		if (!markedEvals.isEmpty()) {
			unmarkedEvalsSrc.removeAll(markedEvals);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For each equivalence class, the first marked E or V member becomes the pivot, and every
	 * unmarked E or V member is marked as deduced with the pivot's equivVar. pushAll then maps all
	 * of them to the pivot's destination. Members of other node types are skipped, and the method
	 * returns true if any class gained marks.
	 */
	private static boolean markVarByEquiv(EquivalenceManager<VariableVDGNode> equivManagerSrc, List<EVDGNode> unmarkedEvalsSrc) {
		boolean hasExtendedByEquiv = false;
		for (EquivalenceClass<VariableVDGNode> equivClass : equivManagerSrc.getEquivalentClasses()) {
			PushSelectionMark markPivot = null;
			List<VariableVDGNode> notMarkedVar = new ArrayList<VariableVDGNode>();
			for (VariableVDGNode varSrc : equivClass.getElements()) {
				PushSelectionMark mark = getMark(varSrc);
				if (varSrc.getType() != VDGNodeTypes.E && varSrc.getType() != VDGNodeTypes.V) {
					continue;
				}
				if (mark == null) {
					notMarkedVar.add(varSrc);
				} else {
					if (markPivot == null) {
						markPivot = mark;
					}
				}
			}
			if (markPivot != null && !notMarkedVar.isEmpty()) {
				hasExtendedByEquiv = true;
				for (VariableVDGNode varSrc : notMarkedVar) {
					setMark(varSrc, true, markPivot.getEquivVar());
					if (varSrc.getType() == VDGNodeTypes.E) {
						// A newly marked evaluation leaves the unmarked list so markEvaluations
						// cannot re-mark it and overwrite its equivalence pointer.
						unmarkedEvalsSrc.remove(varSrc);
					}
				}
			}
		}
		return hasExtendedByEquiv;
	}

	/**
	 * First copies each filter whose inputs are all marked and which the capability allows. Plain
	 * variable equalities are skipped here because the second loop rebuilds them from the
	 * equivalence classes.
	 */
	private static void pushFilters(List<FVDGNode> filtersSrc, VDGImpl vdgSrc, EquivalenceManager<VariableVDGNode> equivManagerSrc, VDGImpl vdgDest,
			BlockExpression beDest, EquivalenceManager<VariableVDGNode> equivManagerDest, HashMap<VariableVDGNode, VariableVDGNode> srcToDest, Capability capability,
			boolean setAdditional, boolean canDeduceFilters) throws LeSelectException {
		for (FVDGNode filterSrc : filtersSrc) {
			if (AQGUtil.hasAllInputMarked(filterSrc, VDGMarkType.OBJECT) && capability.canPushDisjunction(filterSrc.getDisjunction())
					&& !filterSrc.isSimpleVariableEquality()) {
				// A copy is additional when the caller asks for it or when any input is unmarked
				// or deduced; only a copy built from directly reached inputs replaces its
				// original, which is then marked PUSHED.
				boolean isAdditional = setAdditional || !hasNoDeducedInput(filterSrc);
				pushAll(filterSrc, vdgSrc, vdgDest, beDest, isAdditional, srcToDest);
				if (!isAdditional) {
					markAsPushed(filterSrc);
				}
			}
		}

		if (!capability.canPushEquiPredicate()) {
			return;
		}

		if (!canDeduceFilters) return;

		// For each source equivalence class, every marked member is mapped into the destination by
		// pushAll. Each resulting distinct destination variable is tied to the first one by an
		// equality filter, unless the destination manager already knows they are equivalent.
		// Example: class {a, b, c} mapping to a', b', a' yields one filter a' = b'.
		for (EquivalenceClass<VariableVDGNode> equivClass : equivManagerSrc.getEquivalentClasses()) {
			VariableVDGNode pivotDest = null;
			for (VariableVDGNode varSrc : equivClass.getElements()) {
				if (getMark(varSrc) == null) {
					continue;
				}
				// isAdditional is true here; for a V node pushAll only looks up the mapped
				// variable, while an unmapped evaluation is created once and cached.
				VariableVDGNode varDest = (VariableVDGNode) pushAll(varSrc, vdgSrc, vdgDest, beDest, true, srcToDest);
				if (varDest != null) {
					if (pivotDest == null) {
						pivotDest = varDest;
					} else if (pivotDest != varDest && !equivManagerDest.isEquivalent(pivotDest, varDest)) {
						vdgDest.createEquivFilter(pivotDest, varDest);
						equivManagerDest.setEquivalence(pivotDest, varDest);
					}
				}
			}
		}
	}

	/*
	 * Propagates constants from binding relations and constant evaluations,
	 * then uses them to solve bound variables and parameters.
	 */
	public static void solveBindingPatternBySelection(CQGImpl cqg, CQGNode aqgNode, AQG aqg, BlockExpression be, EquivalenceManager<VariableVDGNode> equivManager)
			throws LeSelectException {
		// Constants are kept as CONSTANT marks holding lists of evaluation variables; a list with
		// several entries means the node can take any of those values.
		VDGImpl vdg = (VDGImpl) aqg.getVDG();
		List<VariableVDGNode> delta = new ArrayList<VariableVDGNode>();
		VDGMarkType markType = VDGMarkType.CONSTANT;

		/* 1/a) Check for binding relation output => initialize delta */
		for (FVDGNode filter : vdg.getFilters(be)) {
			// A constant binding relation gives the node on its first incoming link a list of
			// allowed constants, each turned into a new evaluation variable of that node's plan
			// tree.
			if (filter.isConstantBindingRelation()) {
				VDGLink[] links = filter.getIncomingLinks();
				VDGNode inputNode = links[0].getSource();
				VariableVDGNode inputVar = (VariableVDGNode) inputNode;
				List<PlanEvalVariable> constantList = new ArrayList<PlanEvalVariable>();
				for (Expression constantExpression : AQGUtil.getConstantsFromBindingRelation(filter)) {
					PlanTree planTree = inputVar.getPlanVariable().getPlanTree();
					PlanEvalVariable newEval = planTree.createEvalVariable(new Object(), constantExpression.duplicateForEval());
					constantList.add(newEval);
				}
				// byFilter true records that these constants come from a filter, which
				// hasAllPreservedInputMarkedConstant checks for equi-joins.
				if (attachConstant(inputVar, constantList, true)) {
					if (!delta.contains(inputVar)) {
						delta.add(inputVar);
					}
				}
			}
		}

		/* 1/b) Check for constant output => initialize delta */
		for (EVDGNode constantEval : vdg.getConstantEvals(be)) {
			// A constant evaluation carries its own value, with byFilter false.
			List<PlanEvalVariable> constantList = new ArrayList<PlanEvalVariable>();
			constantList.add(constantEval.getPlanEvalVariable());
			if (attachConstant(constantEval, constantList, false)) {
				if (!delta.contains(constantEval)) {
					delta.add(constantEval);
				}
			}
		}

		/* 2/ browse the delta structure to find evaluations with constants */
		while (!delta.isEmpty()) {
			// Worklist: a node is processed each time its constant set is first set or narrowed.
			// Successor evaluations whose inputs all carry constants get folded results, and every
			// equivalent node receives the same constants; attachConstant reports whether a node
			// changed and thus re-enters delta.
			VariableVDGNode currNode = delta.remove(0);
			List<PlanEvalVariable> constantEval = getConstantValues(currNode);
			VDGLink[] successorsLinks = currNode.getOutgoingLinks();
			for (int i = 0; i < successorsLinks.length; i++) {
				VDGNode succ = successorsLinks[i].getDestination();
				switch (succ.getType()) {
					case VDGNodeTypes.E: {
						EVDGNode eNode = (EVDGNode) succ;
						if (AQGUtil.hasAllInputMarked(eNode, markType)) {
							PlanEvalVariable eval = eNode.getPlanEvalVariable();
							// Evaluations over parameters are not folded.
							if (eval.getExpression().containsParameters()) {
								continue;
							}
							List<PlanVariable> oldVars = new ArrayList<PlanVariable>();
							List<PlanEvalVariable> newVars = new ArrayList<PlanEvalVariable>();
							List<VariableVDGNode> multipleResolutionInput = new ArrayList<VariableVDGNode>();
							// Folding needs every input constant to be a simple constant; the
							// break only leaves the inner loop, and the flag carries the result.
							boolean inputsAreNotConstants = false;
							for (VDGLink linkIn : eNode.getIncomingLinks()) {
								VariableVDGNode input = (VariableVDGNode) linkIn.getSource();
								oldVars.add(input.getPlanVariable());
								for (PlanEvalVariable inputCst : getConstantValues(input)) {
									if (!inputCst.getExpression().isSimpleConstant()) {
										inputsAreNotConstants = true;
										break;
									}
								}
								// An input with several candidate constants is recorded; the first
								// constant of each input fills newVars, and the multi-valued slot
								// is overwritten below.
								if (getConstantValues(input).size() > 1) {
									multipleResolutionInput.add(input);
								}
								newVars.add(getConstantValues(input).get(0));
							}
							// Folding happens only when at most one input is multi-valued.
							// Example: e = x + y with x in {1, 2} and y = {10} gives e in {11,
							// 12}; two multi-valued inputs would need a cross product and are left
							// unfolded.
							if (multipleResolutionInput.size() < 2 && !inputsAreNotConstants) {
								List<PlanEvalVariable> constants = new ArrayList<PlanEvalVariable>();
								PlanEvalVariable cstResolution = null;
								if (multipleResolutionInput.size() == 0) {
									cstResolution = Utils.computeExpression(eval, oldVars, newVars);
									constants.add(cstResolution);
								} else {
									VariableVDGNode vNode = multipleResolutionInput.get(0);
									PlanVariable oldVar = vNode.getPlanVariable();
									int index = oldVars.indexOf(oldVar);
									for (PlanEvalVariable cst : getConstantValues(vNode)) {
										// The multi-valued input's slot in newVars is swapped for
										// each candidate, keeping the positions aligned with
										// oldVars.
										newVars.remove(index);
										newVars.add(index, cst);
										cstResolution = Utils.computeExpression(eval, oldVars, newVars);
										constants.add(cstResolution);
									}
								}
								if (attachConstant(eNode, constants, false)) {
									if (!delta.contains(eNode)) {
										delta.add(eNode);
									}
								}
							}
						}
						break;
					}
					default:
						break;
				}
			}
			// attach all constants to equivalent nodes and add to delta
			for (VariableVDGNode equivVar : equivManager.getEquivalenceClass(currNode).getElements()) {
				if (currNode == equivVar) {
					continue;
				}
				if (attachConstant(equivVar, constantEval, true)) {
					if (!delta.contains(equivVar)) {
						delta.add(equivVar);
					}
				}
			}
		}
		/*
		 * 3/ Resolve parameters constrained by constants - give resolution to
		 * blocks
		 */
		for (VVDGNode inputVar : vdg.getLeafVariables(be)) {
			// Step 3 applies only to leaf variables that are not accessible; those with constants
			// are solved on their leaf's access restriction.
			if (!AQGUtil.isAccessible(inputVar)) {
				List<PlanEvalVariable> resolution = getConstantValues(inputVar);
				if (resolution != null && resolution.size() > 0) {
					solveVariable(equivManager, inputVar, resolution);
				}
			}
		}

		/* 4/ Replace parameters by filtered parameters / evaluations */
		replaceSolvedParametersByEvaluations(cqg, aqgNode, vdg, equivManager);
	}

	/**
	 * For each parameter node with constants, creates a plan node producing them: one artificial
	 * evaluation, or a union of evaluations for several values. That node becomes a CQG child of
	 * aqgNode and a root-block leaf. Every outgoing link of the parameter is moved onto a new V
	 * node for its output, and the variable is renamed in each destination. The parameter is then
	 * dropped and its constants are reattached to the new node.
	 */
	private static void replaceSolvedParametersByEvaluations(CQGImpl cqg, CQGNode aqgNode, VDGImpl vdg, EquivalenceManager<VariableVDGNode> equivManager)
			throws LeSelectException {
		PVDGNode[] params = vdg.getPVariables();
		for (PVDGNode param : params) {
			List<PlanEvalVariable> constants = getConstantValues(param);
			if (constants == null || constants.size() == 0) {
				continue;
			}
			PlanVariable paramVariable = param.getPlanVariable();
			PlanTree planTree = paramVariable.getPlanTree();
			PlanNode resolutionForParameter = null;
			if (constants.size() == 1) {
				resolutionForParameter = planTree.createArtificialEvaluationNode(constants.get(0));
			} else {
				resolutionForParameter = planTree.createUnionOfEvaluations(constants);
			}
			PlanVariable newPlanVar = (PlanVariable) resolutionForParameter.getOutputVariables().get(0);
			AQGImpl aqg = vdg.getAQG();
			CQGNode resolutionForParameterCQGNode = AQGFactory.createCQGNodes(cqg, resolutionForParameter);
			// Linking the resolution node under aqgNode and adding it as a root leaf lets the new
			// V node be backed by a real leaf.
			cqg.addLink(aqgNode, resolutionForParameterCQGNode);
			aqg.getRootBlock().addLeaf(resolutionForParameterCQGNode);
			VVDGNode vNode = vdg.createVVDGNode(newPlanVar, aqg.getRootBlock(), resolutionForParameterCQGNode);
			VDGLink[] outLinks = param.getOutgoingLinks();
			for (VDGLink link : outLinks) {
				VDGNode destination = link.getDestination();
				if (destination.getType() == VDGNodeTypes.F) {
					/* Remove binding function on a filteredParameter */
					FVDGNode filter = (FVDGNode) destination;
					if (filter.isBindingFunction()) {
						filter.setBindingFunction(false);
					}
				}
				vNode.addOutgoing(link);
				link.setSource(vNode);
				// The link's destination still refers to the parameter variable, so it is
				// rewritten to the resolution's output variable.
				AQGUtil.replaceVariable(link.getDestination(), paramVariable, newPlanVar);
			}
			vdg.removeVDGNode(param);
			// The new node joins the parameter's equivalence class before the parameter leaves the
			// manager, so equivalences found so far carry over to it.
			equivManager.setEquivalence(param, vNode);
			equivManager.remove(param);
			vdg.removeVDGNode(param);
			attachConstant(vNode, constants, true);
		}
	}

	/**
	 * Tracing lists each constant. The constants are recorded as the binding solution only if the
	 * leaf's access restriction still lists the variable as unsolved.
	 */
	private static void solveVariable(EquivalenceManager<VariableVDGNode> equivManager, VVDGNode boundVar, List<PlanEvalVariable> constantEvals) {
		CQGNode aqgLeaf = boundVar.getAQGLeaf();
		for (PlanEvalVariable cst : constantEvals) {
			if (TraceLog.S.wouldTrace()) TraceLog.S("The var " + boundVar.getPlanVariable().toAnnotationString() + " is solved by " + cst.toSQLString());
		}
		AccessRestrictionNode accessNode = aqgLeaf.getAccessRestriction();
		if (accessNode.getUnsolvedVariables().contains(boundVar.getPlanVariable())) {
			accessNode.setBindingSolvedWithConstants(boundVar.getPlanVariable(), constantEvals);
		}
	}

	/**
	 * For every filter, removes it if it is marked PUSHED and has no consumers, then walks
	 * upstream removing inputs that meet the same test.
	 */
	public static void cleanPushedSelections(AQG aqg) {
		VDGImpl vdg = (VDGImpl) aqg.getVDG();
		for (FVDGNode fNode : vdg.getFilters()) {
			removePushedNodes(vdg, fNode);
		}
	}

	private static void removePushedNodes(VDGImpl vdg, VDGNode vdgNode) {
		List<VDGNode> toRemove = new ArrayList<VDGNode>();
		toRemove.add(vdgNode);
		while (!toRemove.isEmpty()) {
			// Each source's outgoing link is removed before that source is examined, so a source
			// whose only consumer was the removed node now has no outgoing links and can qualify.
			VDGNode node = toRemove.remove(0);
			VDGIntegerMark mark = (VDGIntegerMark) node.getMark(VDGMarkType.INTEGER);
			if (mark != null && mark.getInt() == PUSHED && node.getOutgoingLinks().length == 0) {
				for (VDGLink link : node.getIncomingLinks()) {
					toRemove.add(link.getSource());
					link.getSource().removeOutgoing(link);
				}
				vdg.removeVDGNode(node);
			}
		}
	}

	/* This method updates constants attached to a node */
	private static boolean attachConstant(VariableVDGNode vdgNode, List<PlanEvalVariable> constants, boolean byFilter) {
		List<PlanEvalVariable> oldConstants = getConstantValues(vdgNode);
		if (oldConstants == null) {
			VDGConstantMark markConstant = new VDGConstantMarkImpl(constants, byFilter);
			vdgNode.attachMark(markConstant);
			return true;
		}
		List<PlanEvalVariable> intersect = new ArrayList<PlanEvalVariable>();
		boolean hasBeenModified = false;
		for (PlanEvalVariable oldEvalCst : oldConstants) {
			boolean hasBeenFound = false;
			for (PlanEvalVariable evalCst : constants) {
				if (evalCst.getExpression().equals(oldEvalCst.getExpression())) {
					hasBeenFound = true;
					break;
				}
			}
			if (hasBeenFound) {
				intersect.add(oldEvalCst);
			} else {
				hasBeenModified = true;
			}
		}
		VDGConstantMark markConstant = new VDGConstantMarkImpl(intersect, byFilter);
		vdgNode.attachMark(markConstant);
		// An empty intersection keeps the first old constant, added to the list the new mark
		// already holds; e.g. old {1} and new {2} leave {1} and return false, so the worklist
		// stops there.
		if (intersect.size() == 0 && oldConstants.size() != 0) {
			intersect.add(oldConstants.get(0));
			return oldConstants.size() != 1;
		}
		return hasBeenModified;
	}

	/**
	 * Payload of the OBJECT mark. isDeduced says whether the node was reached through equivalence,
	 * and equivVar is the source node whose destination counterpart stands for this node in
	 * pushAll.
	 */
	static class PushSelectionMark {
		boolean isDeduced = false;
		VariableVDGNode equivVar = null;

		public PushSelectionMark(boolean isDeduced, VariableVDGNode equivVar) {
			this.isDeduced = isDeduced;
			this.equivVar = equivVar;
		}

		public boolean isDeduced() {
			return isDeduced;
		}

		public VariableVDGNode getEquivVar() {
			return equivVar;
		}

		public String toString() {
			StringBuffer result = new StringBuffer();
			result.append("<PushSelectionMark>");
			result.append("<equiv>").append("node#").append(equivVar.getID()).append("</equiv>");
			result.append("<isDeduced>").append(isDeduced).append("</isDeduced>");
			result.append("</PushSelectionMark>");
			return result.toString();
		}
	}

	/**
	 * Wraps the push state in an OBJECT mark on the node; getMark reads it back.
	 */
	private static void setMark(VDGNode vdgNode, boolean isDeduced, VariableVDGNode equivVar) {
		PushSelectionMark obj = new PushSelectionMark(isDeduced, equivVar);
		VDGObjectMarkImpl<PushSelectionMark> mark = new VDGObjectMarkImpl<PushSelectionMark>(obj);
		vdgNode.attachMark(mark);
	}

	private static void markAsPushed(VDGNode vdgNode) {
		VDGIntegerMark mark = new VDGIntegerMarkImpl(PUSHED);
		vdgNode.attachMark(mark);
	}

	/**
	 * Null means the node was not reached in the current push.
	 */
	private static PushSelectionMark getMark(VDGNode vdgNode) {
		VDGObjectMarkImpl mark = (VDGObjectMarkImpl) vdgNode.getMark(VDGMarkType.OBJECT);
		if (mark == null) {
			return null;
		}
		return (PushSelectionMark) mark.getObject();
	}

	/**
	 * Null means no CONSTANT mark, unlike an empty list; callers test for both.
	 */
	private static List<PlanEvalVariable> getConstantValues(VariableVDGNode vdgNode) {
		VDGConstantMark contantMark = (VDGConstantMark) vdgNode.getMark(VDGMarkType.CONSTANT);
		if (contantMark == null) {
			return null;
		}
		return contantMark.getConstant();
	}

	/**
	 * Recursively rebuilds nodeSrc in vdgDest. A filter is duplicated into beDest with its inputs
	 * pushed and its disjunction renamed to the destination variables. A V or E node resolves to
	 * the destination of its mark's equivVar. If an evaluation has no destination yet, its
	 * expression is duplicated, its inputs pushed, and the result cached in srcToDest for reuse.
	 * Unmarked nodes or other node types throw.
	 */
	private static VDGNode pushAll(VDGNode nodeSrc, VDGImpl vdgSrc, VDGImpl vdgDest, BlockExpression beDest, boolean isAdditional,
			HashMap<VariableVDGNode, VariableVDGNode> srcToDest) throws LeSelectException {
		VariableVDGNode equiNodeSrc = null;
		VDGNode nodeDest = null;
		List<PlanVariable> oldVar = null;
		List<PlanVariable> newVar = null;
		PushSelectionMark mark;
		VDGLink[] childrenLinks;
		switch (nodeSrc.getType()) {
			case VDGNodeTypes.F:
				FVDGNode fNodeSrc = (FVDGNode) nodeSrc;
				Disjunction oldDisj = fNodeSrc.getDisjunction();
				Disjunction newDisj = oldDisj.duplicate();
				// The additional flag carries over: an original that is already additional always
				// yields an additional copy.
				newDisj.setAdditional(isAdditional || oldDisj.isAdditional());
				oldVar = new ArrayList<PlanVariable>();
				newVar = new ArrayList<PlanVariable>();
				nodeDest = vdgDest.createFVDGNode(newDisj, beDest, false);
				childrenLinks = nodeSrc.getIncomingLinks();
				for (int i = 0; i < childrenLinks.length; i++) {
					VariableVDGNode childSrc = (VariableVDGNode) childrenLinks[i].getSource();
					oldVar.add(childSrc.getPlanVariable());
					VariableVDGNode childDest = (VariableVDGNode) pushAll(childrenLinks[i].getSource(), vdgSrc, vdgDest, beDest, isAdditional, srcToDest);
					vdgDest.addLink(childDest, nodeDest, VDGLinkTypes.D);
					newVar.add(childDest.getPlanVariable());
				}
				newDisj.replaceVariables(oldVar, newVar);
				break;
			case VDGNodeTypes.V:
				mark = getMark(nodeSrc);
				if (mark == null) {
					throw new LeSelectInternalException("No mark found for this node");
				}
				equiNodeSrc = mark.getEquivVar();
				nodeDest = srcToDest.get(equiNodeSrc);
				// An unmapped V node is allowed only when its equivalence points to an evaluation,
				// which is then pushed in its place.
				if (nodeDest == null) {
					if (equiNodeSrc.getType() != VDGNodeTypes.E) {
						throw new LeSelectInternalException("There is no dest variable for : " + nodeSrc);
					}
					nodeDest = pushAll(equiNodeSrc, vdgSrc, vdgDest, beDest, isAdditional, srcToDest);
				}
				break;
			case VDGNodeTypes.E:
				mark = getMark(nodeSrc);
				if (mark == null) {
					throw new LeSelectInternalException("No mark found for this node");
				}
				equiNodeSrc = mark.getEquivVar();
				nodeDest = srcToDest.get(equiNodeSrc);
				if (nodeDest == null) {
					if (equiNodeSrc.getType() != VDGNodeTypes.E) {
						throw new LeSelectException("E node is expected");
					}
					PlanEvalVariable planEvalVariable = ((EVDGNode) equiNodeSrc).getPlanEvalVariable();
					Expression oldExp = planEvalVariable.getExpression();
					Expression newExp = oldExp.duplicateForEval();
					// The pushed evaluation gets a new evaluation variable of the same plan tree,
					// so source and destination do not share an expression object.
					newExp.setAdditional(isAdditional || oldExp.isAdditional());
					planEvalVariable = planEvalVariable.getPlanTree().createEvalVariable(new Object(), newExp);
					oldVar = new ArrayList<PlanVariable>();
					newVar = new ArrayList<PlanVariable>();
					nodeDest = vdgDest.createEVDGNode(planEvalVariable, beDest);
					childrenLinks = equiNodeSrc.getIncomingLinks();
					for (int i = 0; i < childrenLinks.length; i++) {
						VariableVDGNode childSrc = (VariableVDGNode) childrenLinks[i].getSource();
						oldVar.add(childSrc.getPlanVariable());
						VariableVDGNode childDest = (VariableVDGNode) pushAll(childrenLinks[i].getSource(), vdgSrc, vdgDest, beDest, isAdditional, srcToDest);
						vdgDest.addLink(childDest, nodeDest, VDGLinkTypes.D);
						newVar.add(childDest.getPlanVariable());
					}
					newExp.replaceVariables(oldVar, newVar);
					// Caching means several filters sharing this evaluation reuse one destination
					// E node.
					srcToDest.put(equiNodeSrc, (VariableVDGNode) nodeDest);
				}
				break;
			default:
				throw new LeSelectInternalException("Not supported");
		}
		return nodeDest;
	}

	/**
	 * Copies a filter subtree into the root block of vdgDest. Filters are always new nodes built
	 * on the source's Disjunction instance. V inputs must already exist there or as LOE nodes,
	 * else an exception is thrown. E nodes are reused when present, and their inputs are linked in
	 * either case.
	 */
	public static VDGNode copyToRoot(VDGNode nodeSrc, VDGImpl vdgDest) throws LeSelectException {
		VDGNode newNode = null;
		BlockExpression be = vdgDest.getAQG().getRootBlock();
		VDGLink[] childrenLinks;
		switch (nodeSrc.getType()) {
			case VDGNodeTypes.F:
				newNode = vdgDest.createFVDGNode(((FVDGNode) nodeSrc).getDisjunction(), be, ((FVDGNode) nodeSrc).isBindingFunction());
				childrenLinks = nodeSrc.getIncomingLinks();
				for (int i = 0; i < childrenLinks.length; i++) {
					VDGNode childNode = copyToRoot(childrenLinks[i].getSource(), vdgDest);
					vdgDest.addLink(childNode, newNode, VDGLinkTypes.D);
				}
				break;
			case VDGNodeTypes.V:
				PlanVariable planVariable = ((VVDGNode) nodeSrc).getPlanVariable();
				newNode = vdgDest.getVariable(vdgDest.getAQG().getRootBlock(), planVariable);
				if (newNode == null) {
					newNode = vdgDest.getLoe(planVariable);
				}
				if (newNode == null) {
					throw new LeSelectInternalException("The VVariable is missing");
				}
				break;
			case VDGNodeTypes.E:
				PlanEvalVariable evalVariable = ((EVDGNode) nodeSrc).getPlanEvalVariable();
				newNode = vdgDest.getVariable(be, evalVariable);
				if (newNode == null) {
					newNode = vdgDest.createEVDGNode(((EVDGNode) nodeSrc).getPlanEvalVariable(), be);
				}
				childrenLinks = nodeSrc.getIncomingLinks();
				for (int i = 0; i < childrenLinks.length; i++) {
					VDGNode childNode = copyToRoot(childrenLinks[i].getSource(), vdgDest);
					vdgDest.addLink(childNode, newNode, VDGLinkTypes.D);
				}
				break;
			default:
				throw new LeSelectInternalException("Not supported");
		}
		return newNode;
	}

	/**
	 * Same as copyToRoot but targets beDest, and a missing V node is created on cqgLeaf instead of
	 * failing.
	 */
	public static VDGNode copyFromLeaf(VDGNode nodeSrc, VDGImpl vdgDest, BlockExpression beDest, CQGNode cqgLeaf) throws LeSelectException {
		VDGNode newNode = null;
		VDGLink[] childrenLinks;
		switch (nodeSrc.getType()) {
			case VDGNodeTypes.F:
				newNode = vdgDest.createFVDGNode(((FVDGNode) nodeSrc).getDisjunction(), beDest, ((FVDGNode) nodeSrc).isBindingFunction());
				childrenLinks = nodeSrc.getIncomingLinks();
				for (int i = 0; i < childrenLinks.length; i++) {
					VDGNode childNode = copyFromLeaf(childrenLinks[i].getSource(), vdgDest, beDest, cqgLeaf);
					vdgDest.addLink(childNode, newNode, VDGLinkTypes.D);
				}
				break;
			case VDGNodeTypes.V:
				PlanVariable planVariable = ((VVDGNode) nodeSrc).getPlanVariable();
				newNode = vdgDest.getVariable(beDest, planVariable);
				if (newNode == null) {
					newNode = vdgDest.createVVDGNode(planVariable, beDest, cqgLeaf);
				}
				break;
			case VDGNodeTypes.E:
				PlanEvalVariable evalVariable = ((EVDGNode) nodeSrc).getPlanEvalVariable();
				newNode = vdgDest.getVariable(beDest, evalVariable);
				if (newNode == null) {
					newNode = vdgDest.createEVDGNode(((EVDGNode) nodeSrc).getPlanEvalVariable(), beDest);
				}
				childrenLinks = nodeSrc.getIncomingLinks();
				for (int i = 0; i < childrenLinks.length; i++) {
					VDGNode childNode = copyFromLeaf(childrenLinks[i].getSource(), vdgDest, beDest, cqgLeaf);
					vdgDest.addLink(childNode, newNode, VDGLinkTypes.D);
				}
				break;
			default:
				throw new LeSelectInternalException("Not supported");
		}
		return newNode;
	}

	/**
	 * When parent is an AQG node, the simple AQG's filters are merged into the parent block
	 * holding child, skipping simple equalities the parent's equivalences already imply, and
	 * parent is returned. Otherwise a new CQG node wrapping simpleAqg is spliced in: parent's
	 * links to child are redirected to it, child's links from parent are replaced by one from the
	 * new node, and the simple AQG's leaves are rebound to child.
	 */
	public static CQGNode insertSimpleAQG(CQGImpl cqg, CQGNode parent, CQGNode child, SimpleAQG simpleAqg) throws LeSelectException {
		if (parent.getType() == CQGNode.AQG) {
			AQG parentAQG = ((AQGCQGNodeImpl) parent).getAQG();
			VDGImpl parentVDG = (VDGImpl) parentAQG.getVDG();
			BlockExpression parentBE = parentAQG.getBlockExpression(child);
			EquivalenceManager<VariableVDGNode> parentEquivManager = parentVDG.buildEquivalenceManager();
			for (FVDGNode filter : simpleAqg.getVDG().getFilters()) {
				if (!hasEquivFilter(parentVDG, parentEquivManager, parentBE, filter.getDisjunction())) {
					PushSelectionUtility.copyFromLeaf(filter, parentVDG, parentBE, child);
				}
			}
			return parent;
		} else {
			// Insert a new node for the simple AQG between parent and child
			CQGNode toInsert = cqg.createCQGNode(simpleAqg);
			for (VVDGNode vNode : simpleAqg.getVDG().getVDGLeaves()) {
				vNode.setAQGLeaf(child);
			}
			CQGLink[] linksFrom = parent.getOutgoingLinks();
			for (int i = 0; i < linksFrom.length; i++) {
				if (linksFrom[i].getDestination() == child) {
					linksFrom[i].setDestination(toInsert);
					((AbstractCQGNodeImpl) toInsert).addIncomingLink(linksFrom[i]);
				}
			}
			CQGLink[] linksTo = child.getIncomingLinks();
			for (int i = 0; i < linksTo.length; i++) {
				if (linksTo[i].getSource() == parent) {
					((AbstractCQGNodeImpl) child).removeIncomingLink(linksTo[i]);
					cqg.addLink(toInsert, child);
				}
			}
			// Child's projected variables become V nodes of the simple AQG so the new node exposes
			// the same variables.
			addProjectedVars(child, simpleAqg);
			return toInsert;
		}
	}

	/**
	 * Projected variables are added before the filters are copied because copyToRoot requires each
	 * V input to already exist in the root block.
	 */
	public static SimpleAQG createSimpleAQG(FVDGNode[] filters, CQGNode aqgLeaf) throws LeSelectException {
		SimpleAQG aqg = new SimpleAQG();
		VDGImpl vdg = aqg.createVariableDependencyGraph();
		BlockExpressionImpl rootBE = aqg.createBlockExpression();
		rootBE.addLeaf(aqgLeaf);
		addProjectedVars(aqgLeaf, aqg);
		for (FVDGNode filter : filters) {
			PushSelectionUtility.copyToRoot(filter, vdg);
		}
		return aqg;
	}

	/**
	 * Returns true only for a simple equality over exactly two variables whose VDG nodes are E or
	 * V nodes in be and are already equivalent; every other disjunction returns false and is
	 * therefore copied.
	 */
	public static boolean hasEquivFilter(VDG vdg, EquivalenceManager<VariableVDGNode> equivManager, BlockExpression be, Disjunction disj) {
		if (disj.isSimpleVariableEquality()) {
			List<PlanVariable> vars = disj.getVariables();
			if (vars.size() != 2) {
				return false;
			}
			VDGNode lNode = vdg.getVDGNode(vars.get(0));
			VDGNode rNode = vdg.getVDGNode(vars.get(1));
			if (lNode == null || !(lNode.getType() == VDGNodeTypes.E || lNode.getType() == VDGNodeTypes.V)) {
				return false;
			}
			if (rNode == null || !(rNode.getType() == VDGNodeTypes.E || rNode.getType() == VDGNodeTypes.V)) {
				return false;
			}
			VariableVDGNode lVar = (VariableVDGNode) lNode;
			VariableVDGNode rVar = (VariableVDGNode) rNode;
			if (lVar.getBlockExpression() == be && rVar.getBlockExpression() == be) {
				return equivManager.isEquivalent((VariableVDGNode) lNode, (VariableVDGNode) rNode);
			}
			return false;
		}
		return false;
	}

	/**
	 * True when every P-linked input, unwrapped from LOE, carries exactly one constant; for an
	 * equi-join, constants obtained from a filter disqualify it. Other links are not checked, so a
	 * condition without P links returns true.
	 */
	private static boolean hasAllPreservedInputMarkedConstant(LOFVDGNode filter) throws LeSelectException {
		VDGLink[] links = filter.getIncomingLinks();
		boolean isEquiJoin = filter.isSimpleVariableEquality();
		for (int i = 0; i < links.length; i++) {
			VDGNode pred = links[i].getSource();
			if (pred.getType() == VDGNodeTypes.LOE) {
				pred = ((LOEVDGNode) pred).getIncomingVariableVDGNode();
			}
			if (links[i].getType() == VDGLinkTypes.P) {
				VDGConstantMark contantMark = (VDGConstantMark) pred.getMark(VDGMarkType.CONSTANT);
				if (contantMark == null) {
					return false;
				} else {
					if (isEquiJoin && contantMark.isByFilter()) {
						return false;
					}
				}
				final List<PlanEvalVariable> constants = getConstantValues((VariableVDGNode) pred);
				if (constants == null || constants.size() != 1) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * True only when every input carries a non-deduced OBJECT mark; a node with no inputs returns
	 * true.
	 */
	private static boolean hasNoDeducedInput(VDGNode node) throws LeSelectException {
		VDGNode pred;
		VDGLink[] links = node.getIncomingLinks();
		for (int i = 0; i < links.length; i++) {
			pred = links[i].getSource();
			PushSelectionMark mark = getMark(pred);
			if (mark == null || mark.isDeduced) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds a V node on subNode for each of its projected variables not already in the AQG's VDG;
	 * throws when the annotation is missing.
	 */
	private static void addProjectedVars(CQGNode subNode, SimpleAQG aqg) throws LeSelectException {
		ProjectedVarAnnotation nodeAnnot = (ProjectedVarAnnotation) subNode.getAnnotation(CQGAnnotationType.PROJECTED_VARS);
		if (nodeAnnot == null) {
			throw new LeSelectException("Internal Error. Projected Variable Annotation is not available.");
		}
		List<PlanVariable> pUsedVars = nodeAnnot.getVariables();
		for (PlanVariable planVar : pUsedVars) {
			VDGImpl vdg = (VDGImpl) aqg.getVDG();
			if (vdg.getVariable(planVar) == null) {
				vdg.createVVDGNode(planVar, aqg.getRootBlock(), subNode);
			}
		}
	}
}
