package com.torvevia.datafederator.server.engine.optimizer.rules.pushonwrapper;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.ExpressionNAImpl;
import com.torvevia.datafederator.server.engine.optimizer.FakeVariable;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.NewOptimizerExceptionHelper;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQGFactory;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLinkTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.BlockExtensionImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.SimpleAQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 
 * Rewrites the local nodes of a CQG so that every native expression found in an evaluation, a filter, a left outer
 * join or a full outer join predicate is computed by its own eval variable and replaced in the original expression
 * by a fake variable referring to that eval variable.
 * 
 */
public class ExtractNativeExpression {
	/**
	 * Set by process() for each local AQG node and cleared by reset() before a full outer join, so
	 * an outer join never works on the previous AQG's VDG.
	 */
	private CQG cqg; // current CQG
	private AQGImpl aqg; // current AQG
	private VDGImpl vdg; // current VDG
	private PlanTree plan; // current PlanTree

	/**
	 * Processes the given CQG.
	 * 
	 * @param cqg
	 * @throws LeSelectException
	 */
	public void process(CQG cqg) throws LeSelectException {
		// extract the native expression which needs to be extracted
		// from the CQG

		this.cqg = cqg;
		// traverse the CQG
		Stack<CQGNode> stack = cqg.toStack();
		// Nodes that are remote or already optimized are skipped, so running this again over the
		// same CQG leaves them as they are.
		while (!stack.isEmpty()) {
			CQGNode cqgNode = stack.pop();

			// filter out remote node
			Localization localization = cqgNode.getLocalization();
			if (!localization.isLocal() || cqgNode.isOptimized()) {
				continue;
			}
			
			// if CQGNode is a plannode->OJoinNode then process it else process the AQG
			
			int cqgNodeType = cqgNode.getType();
		    
		    // type 1: plan node
		    if (cqgNodeType == CQGNode.NOT_AQG)
		    {
		    	// Only plan nodes of type OUTER_JOIN are rewritten; other plan nodes are left
		    	// untouched.
		    	PlanNode planNode = ((PlanNodeCQGNodeImpl) cqgNode).getPlanNode();
		    	NodeType nodeType = planNode.getNodeType();
		    	
		    	if ( nodeType.equals(NodeType.OUTER_JOIN) ) {
		    		// reset the state
		    		reset();
					// Process FullOuterJoin and stop here
		    		processFullOuterJoin((PlanNodeCQGNodeImpl) cqgNode);
		    	} 
		    } 
		    else
		    {
				// Every node that is not of type 1 is cast to an AQG node; a node of any other
				// kind would fail this cast.
				AQGCQGNodeImpl aqgCqgNode = (AQGCQGNodeImpl) cqgNode;
				// initialize internal structures such as AQG, VDG, PlanTree...
				aqg = (AQGImpl) aqgCqgNode.getAQG();
				vdg = (VDGImpl) aqg.getVDG();
				// The plan tree comes from the CQG, not the AQG, so eval and fake variables are
				// created in the shared plan.
				plan = cqg.getPlanTree();

				// Process the AQG
				processAQG();
		    }
		}
	}

	/**
	 * Processes the evaluations, filters and left outer joins of the current AQG.
	 * 
	 * The plan tree is used to create new plan variables such as FakeVar.
	 * 
	 * @throws LeSelectException
	 */
	private void processAQG() throws LeSelectException {
		// Process the EVDG
		EVDGNode[] evaluations = vdg.getEval();
		// Evaluations are handled first, then filters, then left outer joins, because the later
		// steps look up VDG nodes that the earlier steps may have replaced.
		for (EVDGNode evaluation : evaluations) {
			processEVDG(evaluation);
		}

		// Process the FVDG
		FVDGNode[] filters = vdg.getFilters();
		for (FVDGNode filter : filters) {
			processFVDG(filter);
		}

		// Process LOJ/ROJ
		LOFVDGNode[] lofs = vdg.getLof();
		for (LOFVDGNode lof : lofs) {
			processLOFVDG(lof);
		}
	}

	/**
	 * Processes a LOF node
	 * 
	 * @param inputLOF
	 * @throws LeSelectException
	 */
	private void processLOFVDG(LOFVDGNode inputLOF) throws LeSelectException {
		BlockExtensionImpl loj = (BlockExtensionImpl) inputLOF.getBlockExtension();

		// Get the incoming disjunction from non-nullable 'table'

		Disjunction disjunction = inputLOF.getDisjunction();

		// A list of Variable VDGNode coming from non-nullable block which are preserved by the LOJ
		List<VariableVDGNode> preservedInputVDGVars = new ArrayList<>();
		// Only the sources of preserved links are collected; these decide later which variables of
		// the new disjunction get link type 1.
		VDGLink[] links = inputLOF.getIncomingLinks();
		for (VDGLink link : links) {
			// link type 1: preserved
			if (link.getType() == VDGLinkTypes.P) {
				preservedInputVDGVars.add((VariableVDGNode) link.getSource());
			}
		}

		// The number of terms in the initial disjunction
		int count = disjunction.countTerms();
		// THe list of terms that will compose the new disjunction
		List<Term> terms = new ArrayList<>(count);
		// The list of new native expressions (new EVDG)
		List<VDGNode> newEVDGs = new ArrayList<>();

		// Process each term of the disjunction
		for (int i = 0; i < count; i++) {
			Term term = disjunction.getTerm(i);

			// The native expressions are replaced inside this same analyser tree, so the term is
			// rebuilt from it afterwards.
			Node analyzerExpr = (Node) term.getConditionalNode().getAnalysedExpressionNode();

			// retrieve native expressions if any
			List<Node> nativeExprs = getNativeExpressionList(analyzerExpr);
			if (nativeExprs.isEmpty()) {
				terms.add(term);
			} else {
				// replace each native expression by an FakeVariable with a PlanEvalVariable sub expression
				for (int exprIndex = 0; exprIndex < nativeExprs.size(); exprIndex++) {
					Node nativeExpr = nativeExprs.get(exprIndex);

					// create eval plan variables
					PlanEvalVariable planEvalVariable = plan.createEvalvariable(nativeExpr);

					// extract input plan variables
					List<PlanVariable> inputPlanVars = planEvalVariable.getExpression().getVariables();

					// Map input plan variables with VDG variables
					List<VariableVDGNode> inputVDGVars = new ArrayList<>();
					for (PlanVariable inputPlanVar : inputPlanVars) {
						inputVDGVars.add((VariableVDGNode) vdg.getVDGNode(inputPlanVar));
					}

					// If the inputs span more than one block, or there are none, the native
					// expression stays in the predicate and no eval is created.
					BlockExpression be = getCommonOwningBlockExpr(inputVDGVars);

					// be is not null if all input variables of the eval belong to the same block
					if (be != null) {
						// Create the fake variable
						FakeVariable fake = new FakeVariable(0, planEvalVariable);
						// The fake node takes the result type of the native expression, so the
						// rebuilt term type-checks the same way.
						Node fakeVarNode = new Node(fake, Node.VARIABLE);
						fakeVarNode.setResultType(nativeExpr.getResultType());

						// replace the native expression by the new fake variable
						nativeExpr.getParent().replace(nativeExpr, fakeVarNode);
						// create native expression VDG node
						EVDGNode eVDG = vdg.createEVDGNode(planEvalVariable, be);
						newEVDGs.add(eVDG);
						// Add links variable vdg nodes to the eval vdg node
						// only once per input as input to the eval is allowed only once

						// Get the type of the link between loj node and VariableVDGNode
						int linkType = getLinkType(inputLOF, inputVDGVars.get(0));
						// The eval takes the preserved or nullable side of its first input, which
						// is enough because all its inputs share the block be.
						if (linkType == VDGLinkTypes.P) {
							// The link bewteen loj VDG and input EVDG is preserved
							preservedInputVDGVars.add(eVDG);
							// link type 3: feed
							addVDGLinks(eVDG, inputPlanVars, VDGLinkTypes.D, null);
						} else {
							// The link bewteen loj VDG and input EVDG is nullable
							addVDGLinks(eVDG, inputPlanVars, VDGLinkTypes.D, be);
						}
					}
				}
				// The term is rebuilt even when no expression was extracted, because the analyser
				// tree may have been partly rewritten.
				Term _term = createTerm(plan, analyzerExpr);
				terms.add(_term);
			}
		}

		// If some native expressions must be processed
		if (!newEVDGs.isEmpty()) {
			// Remove the old term
			vdg.removeVDGNode(inputLOF);
			// The old LOF node is detached before its replacement is linked, so no variable feeds
			// both nodes.
			inputLOF.removeAllLinks();

			boolean isAdditional = disjunction.isAdditional();
			// Create the new disjunction
			disjunction = plan.createDisjunction(terms);
			// The additional flag is copied from the old disjunction, since createDisjunction
			// builds a new one.
			disjunction.setAdditional(isAdditional);

			// Create the new LOF node
			VDGNode newLOF = vdg.createLOFVDGNode(disjunction, loj);

			// Now it is time to create links from variables vdg nodes to the new loj vdg node
			// Both nullable and non nullable input
			List<PlanVariable> preservedPlanVars = new ArrayList<>();
			List<PlanVariable> nullablePlanVars = new ArrayList<>();

			// The variables now include the new eval variables, which is why evals on the
			// preserved side were added to preservedInputVDGVars.
			List<PlanVariable> planVars = disjunction.getVariables();

			// Get the plan variables for the new disjunction and categorize it in two groups
			// preserved, nullable
			BlockExpression nullable = aqg.getNullableBlock(loj);

			for (PlanVariable planVar : planVars) {
				VDGNode vdgVar = vdg.getVDGNode(planVar);

				// If is is preserved in the LOJ
				if (preservedInputVDGVars.contains(vdgVar)) {
					preservedPlanVars.add(planVar);
				} else {
					// Else it will be nullable
					nullablePlanVars.add(planVar);
				}
			}

			// Link preserved (type 1) and nullable (type 2) input to the new LOF VDG
			addVDGLinks(newLOF, preservedPlanVars, VDGLinkTypes.P, null);
			// Nullable inputs from outside the nullable block are routed through their LOE node by
			// addVDGLinks.
			addVDGLinks(newLOF, nullablePlanVars, VDGLinkTypes.N, nullable);
		}
	}

	/**
	 * Process a FVDGNode
	 * 
	 * @param inputFVDG
	 * @throws LeSelectException
	 */
	private void processFVDG(FVDGNode inputFVDG) throws LeSelectException {
		BlockExpression be = inputFVDG.getBlockExpression();
		Disjunction disjunction = inputFVDG.getDisjunction();
		// Process each term
		int count = disjunction.countTerms();
		List<Term> terms = new ArrayList<>(count);
		List<EVDGNode> newEvals = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			Term term = disjunction.getTerm(i);

			Node analyzerExpr = (Node) term.getConditionalNode().getAnalysedExpressionNode();

			// retrieve native expressions if any
			List<Node> nativeExprs = getNativeExpressionList(analyzerExpr);
			if (nativeExprs.isEmpty()) {
				terms.add(term);
			}
			// If some native expressions must be processed
			else {
				// replace each native expression by an FakeVariable with a PlanEvalVariable sub expression
				for (int nativeExprIdx = 0; nativeExprIdx < nativeExprs.size(); nativeExprIdx++) {
					Node nativeExpr = nativeExprs.get(nativeExprIdx);
					// create eval plan variable
					PlanEvalVariable planEvalVariable = plan.createEvalvariable(nativeExpr);
					// The result is unused; unlike the LOJ path, this eval is created whatever
					// blocks its inputs come from.
					nativeExpr.getVariables();
					// Create FakeVariable with PlanEvalVariable sub expression
					FakeVariable fake = new FakeVariable(0, planEvalVariable);
					Node fakeVarNode = new Node(fake, Node.VARIABLE);
					fakeVarNode.setResultType(nativeExpr.getResultType());

					// replace native expression in analyzer expression
					nativeExpr.getParent().replace(nativeExpr, fakeVarNode);
					// create native expression VDG node
					EVDGNode eval = vdg.createEVDGNode(planEvalVariable, be);
					newEvals.add(eval);
					// Add links variable vdg nodes to the eval vdg node
					// only once per input as input to the eval is allowed only once
					addVDGLinks(eval, planEvalVariable.getExpression().getVariables(), VDGLinkTypes.D, be);
				}

				Term _term = createTerm(plan, analyzerExpr);
				terms.add(_term);
			}
		}

		// If some native expressions must be processed
		if (!newEvals.isEmpty()) {
			// Remove the old term
			vdg.removeVDGNode(inputFVDG);
			inputFVDG.removeAllLinks();

			boolean isAdditional = disjunction.isAdditional();
			disjunction = plan.createDisjunction(terms);
			disjunction.setAdditional(isAdditional);

			// The binding-function flag is kept from the old filter node.
			VDGNode newFVDG = vdg.createFVDGNode(disjunction, be, inputFVDG.isBindingFunction());
			addVDGLinks(newFVDG, disjunction.getVariables(), VDGLinkTypes.D, be);
		}
	}

	/**
	 * Adds a list of links from source VDGNodes (created from plan variables included in a list)
	 * to a destination VDGNode
	 * 
	 * The source VDGNode: input variables VDGNode, or LOE VDGNode if returned
	 * 
	 *  
	 * @param destination
	 * @param sourcePlanVars
	 * @param vdgLinkType
	 *            the type of the links to create
	 * @param be
	 *            the context (can be null), then variable VDGNode is always returned
	 */
	private void addVDGLinks(VDGNode destination, List<PlanVariable> sourcePlanVars, int vdgLinkType, BlockExpression be) {
		for (PlanVariable planVar : sourcePlanVars) {
			VDGNode vdgNode = vdg.getVariable(planVar);
			// With a context block, a variable owned by another block is linked through its LOE
			// node. A null be always links the variable node directly.
			if (be != null && vdg.getBlock(vdgNode) != be) {
				VDGNode loe = vdg.getLoe(planVar);
				vdg.addLink(loe, destination, vdgLinkType);
			} else {
				vdg.addLink(vdgNode, destination, vdgLinkType);
			}
		}
	}

	/**
	 * Process a EVDGNode
	 * 
	 * @param inputEval
	 * @throws LeSelectException
	 */
	private void processEVDG(EVDGNode inputEval) throws LeSelectException {
		AnalysedExpressionNode inputAnalyzerExpr = inputEval.getExpression().getAnalysedExpressionNode();

		// retrieve native expressions if any
		List<Node> nativeExprs = getNativeExpressionList((Node) inputAnalyzerExpr);

		// No native expression or a global native expression
		if (nativeExprs.isEmpty() // no native expression
				|| nativeExprs.get(0) == inputAnalyzerExpr) // global native expresion
		{
			// By passing
			return;
		}

		BlockExpression be = inputEval.getBlockExpression();
		// The old eval node is removed first, but its links are still moved by
		// replaceVariableVDGNode below.
		vdg.removeVDGNode(inputEval);
		PlanTree planTree = inputEval.getPlanEvalVariable().getPlanTree();
		inputEval.getExpression().getExpressionTreeFactory();

		// Never used
		Object origin = null;

		EVDGNode nativeExprEvals[] = new EVDGNode[nativeExprs.size()];

		// Replace native expressions by fake variables
		for (int i = 0; i < nativeExprs.size(); i++) {
			Node nativeExpr = nativeExprs.get(i);

			// create eval plan variable linked to the native expression
			PlanEvalVariable planEvalVar = planTree.createEvalvariable(nativeExpr);
			// Create FakeVariable with PlanEvalVariable sub expression
			FakeVariable fakeVar = new FakeVariable(0, planEvalVar);
			Node fakeVarNode = new Node(fakeVar, Node.VARIABLE);
			fakeVarNode.setResultType(nativeExpr.getResultType());

			// replace native expression in analyzer expression
			nativeExpr.getParent().replace(nativeExpr, fakeVarNode);

			// create native expression VDG node
			nativeExprEvals[i] = vdg.createEVDGNode(planEvalVar, be);
		}

		// Create a backward EVD-V with the global native expression
		PlanEvalVariable globalPlanEvalVar = planTree.createEvalvariable(inputAnalyzerExpr);
		EVDGNode globalEval = vdg.createEVDGNode(globalPlanEvalVar, be);

		// Linked all input OUT links to output of globalEval
		// input node will be removed
		replaceVariableVDGNode(inputEval, globalEval);

		// membership equivalencies
		planTree.addEquivalency(inputEval.getPlanVariable(), globalPlanEvalVar);

		// native expression eval, feed natives expression eval
		for (int i = 0; i < nativeExprEvals.length; i++) {
			// add edges from input tables to native expression
			List<PlanVariable> planVariables = nativeExprEvals[i].getExpression().getVariables();
			addVDGLinks(nativeExprEvals[i], planVariables, VDGLinkTypes.D, be);
		}

		// global eval, feed global expression eval with native expression variable
		List<PlanVariable> planVariables = globalEval.getExpression().getVariables();
		// The global eval's variables are now the fake/eval variables, so it is fed by the
		// native-expression evals created above.
		addVDGLinks(globalEval, planVariables, VDGLinkTypes.D, be);

		return;
	}

	/**
	 * Returns all native expressions
	 * 
	 * @param inputExpr
	 * 
	 * @return the list of native expressions (never returns null)
	 */
	private static List<Node> getNativeExpressionList(Node inputExpr) {
		List<Node> nativeExprs = new ArrayList<>();
		nativeExprs = getNativeExpressionList(inputExpr, nativeExprs);
		return nativeExprs;
	}

	/**
	 * Scans the expression tree to return all sub native expressions
	 * 
	 * @param expr
	 *            current expression
	 * @param list
	 *            intermediate list
	 * 
	 * @return list of nodes (native expression)
	 */
	private static List<Node> getNativeExpressionList(Node expr, List<Node> list) {
		// Found! (type 121: native expression)
		if (expr.getType() == Node.NATIVE_EXPRESSION) {
			// The search stops at a native expression and does not descend, so nested native
			// expressions are never returned separately.
			list.add(expr);
			return list;
		}

		int childCount = expr.getNumberOfChildren();
		for (int i = 0; i < childCount; i++) {
			Node child = expr.getChild(i);
			// signal to the recursive call there already found native expressions in the list to collect
			list = getNativeExpressionList(child, list);
		}

		return list;
	}

	/**
	 * Process full outer Join predicates in order to send them down into the underlying taking care of the block nature.
	 * all native expressions are extracted from the ojoin disjunctiononly and upon the branch containing all the
	 * variables the eval variable must be added to a new trivial AQG. This last must be inserted as the only child node
	 * upon the branch.
	 * 
	 * @param cqgNode
	 * @throws LeSelectException
	 */
	private void processFullOuterJoin(PlanNodeCQGNodeImpl cqgNode) throws LeSelectException {
		OJoinNode planNode = (OJoinNode) cqgNode.getPlanNode();
		PlanTree plan = planNode.getPlanTree();
		// List of native expression to be added for each branch
		List<PlanEvalVariable> evaluations[] = new List[] { new ArrayList(), new ArrayList() };

		// Retrieve native expressions from disjunctions
		int disjCount = planNode.countDisjunctions();
		for (int disjIdx = 0; disjIdx < disjCount; disjIdx++) {
			int newTermCount = 0;
			Disjunction disjunction = planNode.getDisjunction(disjIdx);
			// Process each term
			int termCount = disjunction.countTerms();
			List<Term> terms = new ArrayList<>(termCount);
			for (int termIdx = 0; termIdx < termCount; termIdx++) {
				Term term = disjunction.getTerm(termIdx);

				Node analyzerExpr = (Node) term.getConditionalNode().getAnalysedExpressionNode();

				// retrieve native expressions if any
				List<Node> nativeExprs = getNativeExpressionList(analyzerExpr);
				if (nativeExprs.isEmpty()) {
					terms.add(term);
				}
				// If some native expressions must be processed
				else {

					for (int exprIndex = 0; exprIndex < nativeExprs.size(); exprIndex++) {
						Node nativeExpr = nativeExprs.get(exprIndex);

						// create eval planvariable
						PlanEvalVariable planEvalVariable = plan.createEvalvariable(nativeExpr);
						// Create FakeVariable with PlanEvalVariable sub expression
						FakeVariable fakeVar = new FakeVariable(0, planEvalVariable);
						Node fakeVarNode = new Node(fakeVar, Node.VARIABLE);
						fakeVarNode.setResultType(nativeExpr.getResultType());

						// get input variables of the corresponding eval
						List<PlanVariable> inputVars = planEvalVariable.getExpression().getVariables();

						// Loop on each children to detect if all variables are upon the branch
						// if it is the case, the disjunction will be transferred in it.
						int side = -1;
						List<CQGNode> children = cqgNode.getSubNodes();
						for (int childIdx = 0; childIdx < children.size(); childIdx++) {
							CQGNode child = children.get(childIdx);
							List<PlanVariable> outputVars = child.getOutputVariables();
							// The first child whose outputs contain every input wins. An
							// expression with no inputs matches the first child.
							if (outputVars.containsAll(inputVars)) {
								side = childIdx;
								break;
							}
						}

						// If no single branch supplies all inputs, the native expression stays in
						// the join predicate.
						if (side != -1) {
							evaluations[side].add(planEvalVariable);
							// Rewrite the native expression mapper
							nativeExpr.getParent().replace(nativeExpr, fakeVarNode);
						}
					}

					Term _term = createTerm(plan, analyzerExpr);
					++newTermCount;
					terms.add(_term);
				}
			}

			// The disjunction is replaced only if some term was rebuilt; the new one is appended
			// after the other disjunctions, and the additional flag is kept.
			if (newTermCount > 0) {
				boolean isAdditional = disjunction.isAdditional();
				planNode.removeDisjunction(disjunction);

				disjunction = plan.createDisjunction(terms);
				disjunction.setAdditional(isAdditional);
				planNode.addDisjunction(disjunction);
				// the next disjunction has moved into this index and the new one is not revisited
				disjIdx--;
				disjCount--;
			}
		}

		List<CQGNode> children = cqgNode.getSubNodes();
		// Now introduces new trivial AQG on each branch upon which evals must be added
		for (int side = 0; side < 2; side++) {
			// if some evals at this side
			if (!evaluations[side].isEmpty()) {
				// Create a trivial AQG
				CQGNode child = children.get(side);
				SimpleAQG aqg = AQGFactory.createEmptyAQG();
				// The new AQG wraps the branch child as its only leaf and is then inserted between
				// the join and that child.
				aqg.getRootBlock().addLeaf(child);
				CQGImpl cqg = (CQGImpl) cqgNode.getCQG();
				AQGCQGNodeImpl aqgNode = (AQGCQGNodeImpl) cqg.createCQGNode(aqg);
				// Add to the new node as the only one
				CQGUtil.insertUpon(child, aqgNode);

				// Add the EVD-V nodes
				BlockExpression be = aqgNode.getAQG().getRootBlock();
				VDGImpl _vdg = (VDGImpl) aqgNode.getAQG().getVDG();

				for (int evalIdx = 0; evalIdx < evaluations[side].size(); evalIdx++) {
					PlanEvalVariable planEvalVar = evaluations[side].get(evalIdx);
					EVDGNode evalNode = _vdg.createEVDGNode(planEvalVar, be);

					// link input variables
					List<PlanVariable> inputVars = planEvalVar.getExpression().getVariables();
					for (PlanVariable inputVar : inputVars) {
						VDGNode vdgVar = _vdg.getVDGNode(inputVar);
						if (vdgVar == null) {
							// A variable node is created on first use, so an input shared by
							// several evals gets only one node.
							vdgVar = _vdg.createVVDGNode(inputVar, be, child);
						}
						_vdg.addLink(vdgVar, evalNode, VDGLinkTypes.D);
					}

					// Create V-EVD
					_vdg.createWVDGNode(evalNode);
				}
			}
		}
	}

	/**
	 * Creates a term from an analyzer expression
	 * 
	 * @param plan
	 * @param analyzerExpr
	 * @return
	 * @throws LeSelectException
	 */
	private static Term createTerm(PlanTree plan, Node analyzerExpr) throws LeSelectException {
		WhereExpressionNode where = new WhereExpressionNode(analyzerExpr);
		// The analyser expression is taken to have two operands; child 0 and child 1 become the
		// two sides of the term.
		Expression leftOptimizerExpr = new ExpressionNAImpl(analyzerExpr.getChild(0), plan.getExpressionTreeFactory(),
				plan);
		Expression rightOptimizerExpr = new ExpressionNAImpl(analyzerExpr.getChild(1), plan.getExpressionTreeFactory(),
				plan);
		return plan.createTerm(where, leftOptimizerExpr, rightOptimizerExpr);
	}

	/**
	 * Resets the internal memebers of the processor
	 * 
	 */
	private void reset() {
		aqg = null;
		vdg = null;
		plan = null;
	}

	/**
	 * Replaces the old variable vdgnode by the new one, moving its outgoing links
	 * 
	 * @param oldVar
	 * @param newVar
	 */
	private void replaceVariableVDGNode(VariableVDGNode oldVar, VariableVDGNode newVar) {
		VDGLink[] inLinks = oldVar.getIncomingLinks();
		VDGLink[] outLinks = oldVar.getOutgoingLinks();

		// detach incoming links
		for (VDGLink link : inLinks) {
			VDGNode source = link.getSource();
			source.removeOutgoing(link);
			oldVar.removeIncoming(link);
		}

		for (VDGLink link : outLinks) {
			VDGNode destination = link.getDestination();
			// Store the source link type
			int type = link.getType();
			destination.removeIncoming(link);
			oldVar.removeOutgoing(link);

			// The new node keeps each link's original type. Incoming links of the old node are
			// dropped, not moved.
			vdg.addLink(newVar, destination, type);
		}
	}

	/**
	 * Returns the block expression in AQG common to all variables.
	 * 
	 * @param vdgVars
	 *            variableVDGNode to investigate (may be empty)
	 * 
	 * @return null if the list is empty or has elements having different block expressions, else
	 *         returns the block expression containing the vdg nodes.
	 */
	private BlockExpression getCommonOwningBlockExpr(List<VariableVDGNode> vdgVars) {
		if (vdgVars.isEmpty()) {
			return null;
		}

		BlockExpression be = vdgVars.get(0).getBlockExpression();
		// The loop starts at 0, so the first element is compared with itself; this is harmless.
		for (int i = 0; i < vdgVars.size(); i++) {
			if (vdgVars.get(i).getBlockExpression() != be) {
				return null;
			}
		}
		return be;
	}

	/**
	 * Returns the type of the incoming link of destination coming from source.
	 * 
	 * @param destination
	 * @param source
	 * @return
	 */
	private int getLinkType(VDGNode destination, VariableVDGNode source) throws LeSelectException {
		VDGLink[] links = destination.getIncomingLinks();
		for (VDGLink link : links) {
			if (link.getSource() == source) {
				return link.getType();
			}
		}

		// A missing link means the LOF VDG was inconsistent with its inputs, and this is raised as
		// an internal error.
		throw NewOptimizerExceptionHelper.internalError("Incoming link from variable " + source.getPlanVariable().toSQLString() + " is missing");
	}

}
