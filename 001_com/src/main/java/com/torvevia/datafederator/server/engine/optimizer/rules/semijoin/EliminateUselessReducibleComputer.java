package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.annotations.outputVars.OutputVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNodeType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceClass;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Bottom-up computer for SJ_REDUCVARS: each method narrows the node's existing reducible
 * annotation in place and returns that same object, so children are computed before their parent
 * reads them.
 */
public class EliminateUselessReducibleComputer implements	BottomUpAnnotationComputer<ReducibleAnnotation> {

	/**
	 * Applied at a localized root: drops every reducible variable the wrapper cannot receive, then
	 * rewrites the annotation in output-variable order.
	 */
	private ReducibleAnnotation computeOnLocalized(CQGNode node) throws LeSelectException {

		Localization localization = node.getLocalization();
		ReducibleAnnotation annotation = getReducibleAnnotation(node);		
		// vars is the live set of the annotation, so once annotation.clear() runs the loops below
		// see no variables; the trace messages print it beforehand.
		Set<NewReducibleVariable> vars = annotation.getVariables();

		List<AccessRestrictionNode> arNodes = new ArrayList<AccessRestrictionNode>();
		AccessRestrictionNode accessRestriction = node.getAccessRestriction();
		if (accessRestriction != null) {
			arNodes.add(accessRestriction);
		}

		CapabilitiesChecker checker = new CapabilitiesChecker(arNodes, localization.getWrapperCapabilities(), node.getCQG().getPlanTree().getSortCollation(), node.getCQG().getPlanTree().getCompCollation());
		
		// useless = regarding the capabilities of the wrapper
		Set<PlanVariable> toRemove = new TinySet<PlanVariable>();
		// Checked first, so a bind query clears everything even when capabilities or access
		// restrictions would allow pushing.
		if (CQGNodeType.getType(node) == CQGNodeType.BIND_QUERY) {
			// no reducible variable because bindQuery cannot be reduced
			annotation.clear();      			
			if (TraceLog.S.wouldTrace()) {
				TraceLog.S("Don't support to push RVs " + vars + " on a BindQueryNode");
			}
		} else if (!checker.canPushOn(accessRestriction)) {
			// no reducible variable because capabilities
			annotation.clear();  			
			if (TraceLog.S.wouldTrace()) {
				TraceLog.S("Capabilities don't support to push RVs " + vars);
			}
		} else if (accessRestriction != null) {
			boolean resolvedByCache = accessRestriction .isResolvedByCache();

			if (resolvedByCache) {
				// no reducible variable because of the cache
				annotation.clear();
				if (TraceLog.S.wouldTrace()) {
					TraceLog.S("Remove all (restricted access solved by cache) RVs " + vars);
				}
			}
		} else if (localization.isNWBI()) {			
			// A variable is removed if it already carries a SAP range, is not a table variable, or
			// the wrapper reports NO support for a range on it; PARTIAL or better keeps it.
			List<PlanTableVariable> varsWithSAPRange = localization.getSapNWBIPlanTableVariables();
			// variables that already carry a SAP range are not reduced
			for (NewReducibleVariable rVar : vars) {
				PlanVariable pVar = rVar.getOutputVar();				
				if (varsWithSAPRange.contains(pVar)) {
					toRemove.add(pVar);
				}				
			}

			for (NewReducibleVariable rVar : vars) {
				PlanVariable pVar = rVar.getOutputVar();				
				// The cast below needs a PlanTableVariable, so any other variable kind is removed
				// before the capability check.
				if (!(rVar.getOutputVar() instanceof PlanTableVariable)) {
					toRemove.add(pVar);
					continue;
				}
				Capabilities.Support supportLevel = checker.canDoNWBISAPRange((PlanTableVariable)rVar.getOutputVar());
				if (supportLevel == Capabilities.Support.NO) {
					toRemove.add(pVar);
				}				
			}	
		} else if (localization.isRelational()) {
			// Relational sources keep only variables on which the checker accepts a semi-join.
			for (NewReducibleVariable rVar : vars) {	
				PlanVariable pVar = rVar.getOutputVar();
				if (!checker.canDoSemiJoin(pVar)) {
					toRemove.add(pVar);
				}
			}
		} else {
			// no reducible variable because unsupported localization
			annotation.clear();  			
			if (TraceLog.S.wouldTrace()) {
				TraceLog.S("Remove all (unsupported localization) RVs " + vars);
			}
		}

		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("Remove useless RVs " + toRemove);
		}

		// each variable in the annotation must be supported
		// here we change the order of variable in the AnnotationSet
		// so that it follows the order of the node's output variables
		List<PlanVariable> outputVars = ((OutputVarAnnotation)node.getAnnotation(CQGAnnotationType.OUTPUT_VARS)).getOutputVariables();
		// Output variables drive the loop, so a reducible variable whose output var is not among
		// the node's outputs is dropped as well. For example, outputs [a,b,c] with RVs {c,a} and b
		// removed give [a,c].
		Set<NewReducibleVariable> orderedReducible = new TinySet<NewReducibleVariable>();		
		for (PlanVariable oVar : outputVars) {
			for (NewReducibleVariable rv : vars) {
				if (rv.getOutputVar().equals(oVar)) {
					if (!toRemove.contains(oVar)) {
						orderedReducible.add(rv);
					}
					// Stops at the first RV matching this output variable, so at most one RV per
					// output var is kept.
					break;
				}				
			}			
		}		
		
		// reset root annotations
		annotation.clear();
		
		// keep only the ordered reducible variables not in the toRemove list
		for (NewReducibleVariable rVar : orderedReducible) {
			annotation.addVariable(rVar);	
		}

		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("Keep RVs " + annotation.getVariables());
		}

		return annotation;
	}
	
	
	/**
	 * At a localized root the AQG is handled like any other localized root; otherwise an RV
	 * survives only if one of its propagated equivalence-class variables is still reducible in
	 * some child.
	 */
	@Override
	public ReducibleAnnotation computeAQG(AQGCQGNodeImpl node) throws LeSelectException {
		
		// the AQGCQGNodeImpl case must be treated separately from the others PlanNodeCQGNodeImpl types
		// since in this case, the first child of the AQG is not the final of the AQG

		// in the other hand, if the node is the "actual" sub tree of the AQG plan, i.e. it's localizedSubTreeRoot
		// then it must be processed like the other localized roots
		if (CQGUtil.isLocalizedRoot(node)) {
			return computeOnLocalized(node);
		} else {
			ReducibleAnnotation annotation = getReducibleAnnotation(node);
	
			List<PlanVariable> allReducible = new ArrayList<PlanVariable>();
			
			// for each child of an AQG node
			for (CQGNode leaf : node.getSubNodes()) {
				// get all reducible variables coming from the leaves of the AGQ planNode
				allReducible.addAll(getReducibleAnnotation(
						leaf).getPlanVariables());
			}
			
			// process on each propagatedEqClassVar of all the reducible variables of the Aqg node
			List<NewReducibleVariable> toRemove = new ArrayList<NewReducibleVariable>();
			List<PlanVariable> varPropagated = new ArrayList<PlanVariable>();		
			for (NewReducibleVariable rVar : annotation.getVariables()) {
				// The list is reused for each RV, so it must be emptied before collecting that
				// RV's variables.
				varPropagated.clear();
				List<EquivalenceClass<VariableVDGNode>> propagated = rVar.getPropagatedEqClassVar();
				for (EquivalenceClass<VariableVDGNode> eqClass : propagated) {
					for (VariableVDGNode vdgVar : eqClass.getElements()) {
						varPropagated.add(vdgVar.getPlanVariable());
					}
				}
				// remove all variables guaranteed to be used in the future 
				// in allReducible Variables obtained on the leaves of the AQG plan	
				int beforeNbPropagated = varPropagated.size();
				varPropagated.removeAll(allReducible);
				// An unchanged size means none of the propagated variables appear in the
				// children's reducible set.
				if (varPropagated.size() == beforeNbPropagated) {
					// if varPropagated has not been modified,
					// remove this rVar
					toRemove.add(rVar);
				} 
			}
	
			
			// Removal happens after the loop because the loop iterates over the annotation's own
			// variables.
			for (NewReducibleVariable rVar : toRemove) {
				annotation.removeVariable(rVar);
			}
			
			return annotation;
		}
	}


	// the 2 variables that comes from the 2 children of a planSetNode
	// are equivalent by definition
	// if one of the planVariable is present on the child class of a CQGNode  
	// then we can propagate the variable
	// otherwise we remove the variable as it is useless
	@Override
	public ReducibleAnnotation computeUnion(PlanNodeCQGNodeImpl node) throws LeSelectException {
		List<NewReducibleVariable> toRemove = new ArrayList<NewReducibleVariable>();
		
		List<CQGNode> children = node.getSubNodes();	
		
		ReducibleAnnotation annotation = getReducibleAnnotation(node);
		
		for (NewReducibleVariable rUnionVar : annotation.getVariables()) {			
			// The index-th entry of a set variable is assumed to be the matching variable in the
			// index-th child, so the union's children and this array must line up.
			PlanSetVariable unionVar = (PlanSetVariable)rUnionVar.getOutputVar();
			boolean stillReferenced = false;
			
			// check if one of the corresponding variable in the child is still referenced
		    for (int index = 0; index < children.size(); index++) {
		    	CQGNode cqgNode = children.get(index);
		    	PlanVariable childVar = unionVar.getVariables()[index];
		    	if (getReducibleAnnotation(cqgNode).getPlanVariables().contains(childVar)) {
		    		stillReferenced = true;
		    		break;
		    	}
		    }
		    
		    // all variables are not reference any more		    	
		    if (!stillReferenced) {
		    	toRemove.add(rUnionVar);
		    }
		}

		// remove outside loop to avoid a ConcurrentModificationException
		for (NewReducibleVariable rVar : toRemove) {
			annotation.removeVariable(rVar);
		}

		return annotation;
	}


	@Override
	public ReducibleAnnotation computeAggregation(PlanNodeCQGNodeImpl node) throws LeSelectException {
		if (CQGUtil.isLocalizedRoot(node)) {
			return computeOnLocalized(node);
		} else {			
			return intersectWithChildAnnotation(node);
			
		}
	}


	@Override
	public ReducibleAnnotation computeCacheOrStore(PlanNodeCQGNodeImpl node) throws LeSelectException {
		if (CQGUtil.isLocalizedRoot(node)) {
			return computeOnLocalized(node);
		} else {			
			return intersectWithChildAnnotation(node);
		}
	}


	/**
	 * A cache reference always starts from an empty annotation, which clears whatever it held
	 * before.
	 */
	@Override
	public ReducibleAnnotation computeCacheReference(PlanNodeCQGNodeImpl node) throws LeSelectException {
		// root
		return new ReducibleAnnotation();
		// TODO : are reducible variables forwared by the cache-and-store nodes ?
		// if so, there is something to do here
	}


	@Override
	public ReducibleAnnotation computeBindQuery(PlanNodeCQGNodeImpl node) throws LeSelectException {
		if (CQGUtil.isLocalizedRoot(node)) {			
			return computeOnLocalized(node);
		} else {			
			return intersectWithChildAnnotation(node);
		}
	}




	@Override
	public ReducibleAnnotation computeEmpty(PlanNodeCQGNodeImpl node) throws LeSelectException {
		if (CQGUtil.isLocalizedRoot(node)) {			
			return computeOnLocalized(node);
		} else {			
			return intersectWithChildAnnotation(node);
		}
	}


	@Override
	public ReducibleAnnotation computeFullOuterJoin(PlanNodeCQGNodeImpl node)	throws LeSelectException {
		if (CQGUtil.isLocalizedRoot(node)) {			
			return computeOnLocalized(node);
		} else {			
			return intersectWithChildAnnotation(node);
		}		
	}


	@Override
	public ReducibleAnnotation computeGroupBy(PlanNodeCQGNodeImpl node) throws LeSelectException {
		if (CQGUtil.isLocalizedRoot(node)) {			
			return computeOnLocalized(node);
		} else {			
			return intersectWithChildAnnotation(node);
		}			
	}


	@Override
	public ReducibleAnnotation computeOrderBy(PlanNodeCQGNodeImpl node) throws LeSelectException {
		if (CQGUtil.isLocalizedRoot(node)) {	
			return computeOnLocalized(node);
		} else {			
			return intersectWithChildAnnotation(node);
		}			
	}	


	@Override
	public ReducibleAnnotation computeProjection(PlanNodeCQGNodeImpl node) throws LeSelectException {
		if (CQGUtil.isLocalizedRoot(node)) {			
			return computeOnLocalized(node);
		} else {			
			return intersectWithChildAnnotation(node);
		}		
	}

	@Override
	public ReducibleAnnotation computeScan(PlanNodeCQGNodeImpl node) throws LeSelectException {
		if (CQGUtil.isLocalizedRoot(node)) {			
			return computeOnLocalized(node);
		} else {			
			return intersectWithChildAnnotation(node);
		}	
	}


	/**
	 * Star semi-join nodes are never treated as localized roots; only the intersection applies.
	 */
	@Override
	public ReducibleAnnotation computeStarSemiJoin(PlanNodeCQGNodeImpl node) throws LeSelectException {
		// Created in this rule => need to intersect with children's annotation
		return intersectWithChildAnnotation(node);
	}


	@Override
	public ReducibleAnnotation computeUnhandled(PlanNodeCQGNodeImpl node) throws LeSelectException {
		return intersectWithChildAnnotation(node);
	}

	@Override
	public CQGAnnotationType getAnnotationType() {
		return CQGAnnotationType.SJ_REDUCVARS;
	}

	private ReducibleAnnotation getReducibleAnnotation(CQGNode node) {
		return (ReducibleAnnotation)node.getAnnotation(CQGAnnotationType.SJ_REDUCVARS);
	}

	/**
	 * Narrows the node's own annotation in place to the variables reducible in every child; with
	 * no children it returns the annotation unchanged.
	 */
	private ReducibleAnnotation intersectWithChildAnnotation(CQGNode node) {
		ReducibleAnnotation annotation = getReducibleAnnotation(node);
		for (CQGNode child : node.getSubNodes()) {
			ReducibleAnnotation childAnnotation = getReducibleAnnotation(child);		
			annotation.intersect(childAnnotation);			
		}
		return annotation;		
	}

}
