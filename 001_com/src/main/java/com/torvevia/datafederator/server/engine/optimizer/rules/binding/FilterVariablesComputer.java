package com.torvevia.datafederator.server.engine.optimizer.rules.binding;

import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.TopDownAnnotationComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.annotations.outputVars.OutputVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Initialize a list of used variables for the current CQGNode.
 */
public class FilterVariablesComputer implements TopDownAnnotationComputer<FilterVariablesAnnotation> {

	private Map<CQGNode, FilterVariablesAnnotation> map = new HashMap<CQGNode, FilterVariablesAnnotation>();

	/**
	 * Initializes the map of FilterVariablesAnnotation for the children of the
	 * current CQG node
	 * 
	 * @param node
	 * @return the initialized map
	 */
	private Map<CQGNode, FilterVariablesAnnotation> emptyAnnotation(CQGNode node) {

		// The single map field is cleared and handed out on every call, so a caller must consume
		// the returned map before asking this computer for the next node.
		this.map.clear();
		for (CQGNode child : node.getSubNodes()) {
			this.map.put(child, new FilterVariablesAnnotation());
		}
		return this.map;
	}

	/**
	 * Simply propagate the FilterVariablesAnnotation to the root of the
	 * children
	 * 
	 * @param node
	 * @param annotation
	 * @return the propagated Annotation
	 */
	private Map<CQGNode, FilterVariablesAnnotation> propagateToChildren(CQGNode node,
																																			FilterVariablesAnnotation annotation) {
		this.map.clear();
		for (CQGNode child : node.getSubNodes()) {
			FilterVariablesAnnotation newAnnotation = new FilterVariablesAnnotation();
			for (PlanVariable rVar : annotation.getVariables()) {
				// The child's own output variable instance is stored, not the parent's; if the
				// child does not output the variable, it is skipped.
				PlanVariable childVar = getOutputVariable(child, rVar);
				if (childVar != null) {
					newAnnotation.addVariable(childVar);
				}
			}
			this.map.put(child, newAnnotation);
		}
		return this.map;
	}

	/**
	 * Returns the empty annotation
	 */
	public Map<CQGNode, FilterVariablesAnnotation> computeAggregation(PlanNodeCQGNodeImpl node,
																																		FilterVariablesAnnotation annotation)
			throws LeSelectException {
		return emptyAnnotation(node);
	}

	/**
	 * Returns the empty annotation
	 */
	public Map<CQGNode, FilterVariablesAnnotation> computeEmpty(PlanNodeCQGNodeImpl node,
																															FilterVariablesAnnotation annotation)
			throws LeSelectException {
		return emptyAnnotation(node);
	}

	/**
	 * The FilterVariablesAnnotation send to the children is empty if it is
	 * localizable Simply propagate it unless
	 */
	public Map<CQGNode, FilterVariablesAnnotation> computeFullOuterJoin(PlanNodeCQGNodeImpl node,
																																			FilterVariablesAnnotation annotation)
			throws LeSelectException {

		// Below a localized root nothing is passed down, so every child gets an empty set.
		if (CQGUtil.isLocalizedRoot(node)) {
			return emptyAnnotation(node);
		}
		return propagateToChildren(node, annotation);

	}

	/**
	 * Fetch the variables used in the output variables of the GroupBy node as
	 * groupby are only use for calculs
	 */
	public Map<CQGNode, FilterVariablesAnnotation> computeGroupBy(PlanNodeCQGNodeImpl node,
																																FilterVariablesAnnotation annotation)
			throws LeSelectException {
		// Read before the localized check, so a group-by node with no children fails here even
		// when it is localized.
		CQGNode childNode = node.getSubNodes().get(0);

		if (CQGUtil.isLocalizedRoot(node)) {
			return emptyAnnotation(node);
		}

		GroupByAggregateNode gbNode = (GroupByAggregateNode) node.getPlanNode();
		List gbVars = gbNode.getGroupByVariables();

		Set<PlanVariable> parentRVars = new TinySet<PlanVariable>(annotation.getVariables());
		// Only parent filter variables that are also grouping variables reach the child;
		// aggregated outputs are not columns of the child.
		parentRVars.retainAll(gbVars);

		FilterVariablesAnnotation result = new FilterVariablesAnnotation();
		for (PlanVariable var : parentRVars) {
			result.addVariable(getOutputVariable(childNode, var));
		}

		this.map.clear();
		// Only the first child is annotated; any other sub nodes get no entry.
		this.map.put(childNode, result);
		return this.map;
	}

	/**
	 * Should be unnecessary as filter should be called before semi-join
	 * insertion
	 */
	public Map<CQGNode, FilterVariablesAnnotation> computeStarSemiJoinNode(PlanNodeCQGNodeImpl node,
																																				 FilterVariablesAnnotation annotation)
			throws LeSelectException {
		TraceLog.Warning("Unexpected behavior. This method should be called before the SemiJoin is generated.");
		// Falls back to empty annotations so no optional input column is kept bound because of
		// this node.
		return computeUnhandled(node, annotation);
	}

	/**
	 * The FilterVariablesAnnotation send to the children is empty if it is
	 * localizable Simply propagate it unless
	 */
	public Map<CQGNode, FilterVariablesAnnotation> computeOrderBy(PlanNodeCQGNodeImpl node,
																																FilterVariablesAnnotation annotation)
			throws LeSelectException {

		if (CQGUtil.isLocalizedRoot(node)) {
			return emptyAnnotation(node);
		}
		return propagateToChildren(node, annotation);

	}

	/**
	 * The FilterVariablesAnnotation send to the children is empty if it is
	 * localizable Simply propagate it unless
	 */
	public Map<CQGNode, FilterVariablesAnnotation> computeProjection(PlanNodeCQGNodeImpl node,
																																	 FilterVariablesAnnotation annotation)
			throws LeSelectException {

		if (CQGUtil.isLocalizedRoot(node)) {
			return emptyAnnotation(node);
		}
		return propagateToChildren(node, annotation);

	}

	/**
	 * The root annotation holds the given variables, if any
	 */
	public FilterVariablesAnnotation computeRootNode(PlanNodeCQGNodeImpl node, List variables)
			throws LeSelectException {
		FilterVariablesAnnotation annot = new FilterVariablesAnnotation();
		// A null list, as passed by the rule for the CQG root, gives an empty root annotation.
		if (variables != null) {
			for (PlanVariable var : (List<PlanVariable>) variables) {
				annot.addVariable(var);
			}
		}
		return annot;
	}

	/**
	 * The root annotation holds the given variables, if any
	 */
	public FilterVariablesAnnotation computeRootNode(AQGCQGNodeImpl node, List variables)
			throws LeSelectException {
		FilterVariablesAnnotation annot = new FilterVariablesAnnotation();
		if (variables != null) {
			for (PlanVariable var : (List<PlanVariable>) variables) {
				annot.addVariable(var);
			}
		}
		return annot;
	}

	/**
	 * On unhandled nodes always return empty FilterVariablesAnnotation to avoid
	 * input-filter breakage
	 */
	public Map<CQGNode, FilterVariablesAnnotation> computeUnhandled(PlanNodeCQGNodeImpl node,
																																	FilterVariablesAnnotation annotation)
			throws LeSelectException {

		if (CQGUtil.isLocalizedRoot(node)) {
			return emptyAnnotation(node);
		}
		// Both branches return empty annotations, so an unhandled node never forwards filter
		// variables.
		return emptyAnnotation(node);
	}

	/**
	 * Collects the variables used in equalities and binding relations of the
	 * AQG and assigns them to the leaves that produce them
	 */
	public Map<CQGNode, FilterVariablesAnnotation> computeAQG(AQGCQGNodeImpl node,
																														FilterVariablesAnnotation annotation)
			throws LeSelectException {

		if (CQGUtil.isLocalizedRoot(node)) {
			return emptyAnnotation(node);
		}

		this.map.clear();

		// Now collect from VDG the correct variables

		AQGImpl aqg = (AQGImpl) node.getAQG();
		VDGImpl vdg = (VDGImpl) aqg.getVDG();

		// Collect all variables we need

		Set<PlanVariable> usedVariables = new TinySet<PlanVariable>();

		// 1. All propagated variables known to the VDG
		Set<PlanVariable> propagateVars = annotation.getVariables();
		for (PlanVariable var : propagateVars) {
			// Propagated variables the VDG does not know are dropped.
			VariableVDGNode vdgNode = vdg.getVariable(var);
			if (vdgNode != null) {
				usedVariables.add(vdgNode.getPlanVariable());
			}
		}

		// 2. Variables in LOF: the nullable side of a simple variable equality,
		// or all variables of a constant or IN binding relation
		for (LOFVDGNode lof : aqg.getVDG().getLof()) {
			if (lof.isSimpleVariableEqualityOnBothSides()) {
				// For a simple variable equality only one nullable side is kept, the side that can
				// receive a bound value.
				VariableVDGNode nullvar = aqg.getVDG().getOneNullable(lof);
				usedVariables.add(nullvar.getPlanVariable());
			}
			else if (lof.getDisjunction().isConstantBindingRelation() || lof.getDisjunction().isInBindingRelation()) {
				usedVariables.addAll(lof.getDisjunction().getVariables());
			}
		}

		// 3. Variables in filters if it is an equality or a simpleVariableBinding
		for (FVDGNode filter : aqg.getVDG().getFiltersAsList()) {
			if (filter.isSimpleVariableEquality() || filter.isConstantBindingRelation()) {
				usedVariables.addAll(filter.getDisjunction().getVariables());
			}
		}

		// Initialize filter variables
		for (CQGNode child : aqg.getLeaves()) {
			this.map.put(child, new FilterVariablesAnnotation());
		}

		for (PlanVariable var : usedVariables) {
			VVDGNode vdgVar = vdg.getLeafVariable(var);
			// Variables with no producing leaf are skipped rather than assigned.
			if (vdgVar != null) {
				CQGNode child = vdgVar.getAQGLeaf();
				// Each used variable is recorded only on the one leaf the VDG names as its
				// producer.
				this.map.get(child).addVariable(getOutputVariable(child, var));
			}
		}

		return this.map;
	}

	/**
	 * Propagate the set-annotation to the corresponding children.
	 */
	public Map<CQGNode, FilterVariablesAnnotation> computeUnion(PlanNodeCQGNodeImpl node,
																															FilterVariablesAnnotation annotation)
			throws LeSelectException {

		if (CQGUtil.isLocalizedRoot(node)) {
			return emptyAnnotation(node);
		}
		Set<PlanVariable> unionVars = annotation.getVariables();

		this.map.clear();

		List<CQGNode> children = node.getSubNodes();
		for (int index = 0; index < children.size(); index++) {
			CQGNode childNode = children.get(index);
			FilterVariablesAnnotation childAnnotation = new FilterVariablesAnnotation();
			for (PlanVariable var : unionVars) {
				// Every filter variable above a union is expected to be a set variable; any other
				// type fails this cast.
				PlanSetVariable unionVar = (PlanSetVariable) var;
				// The set variable's members follow the order of the union's children, so member
				// index matches child index; for the second child, element 1 is used.
				PlanVariable unionChildVar = getOutputVariable(childNode, unionVar.getVariables()[index]);
				childAnnotation.addVariable(unionChildVar);
			}
			this.map.put(childNode, childAnnotation);
		}
		return this.map;
	}

	/**
	 * Returns the FilterVariablesAnnotation-Key used by this Computer
	 */
	public CQGAnnotationType getAnnotationType() {
		return CQGAnnotationType.FILTER_VARS;
	}

	public Map<CQGNode, FilterVariablesAnnotation> computeCacheOrStore(PlanNodeCQGNodeImpl node,
																																		FilterVariablesAnnotation anotation)
			throws LeSelectException {
		// Same fallback as the semi-join case: empty annotations for all children.
		TraceLog.Warning("Unexpected behavior. This method should be called before the SemiJoin is generated.");
		return computeUnhandled(node, anotation);
	}

	public Map<CQGNode, FilterVariablesAnnotation> computeBindQuery(PlanNodeCQGNodeImpl node,
																																	FilterVariablesAnnotation anotation)
			throws LeSelectException {
		TraceLog.Warning("Unexpected behavior. This method should be called before the SemiJoin is generated.");
		return computeUnhandled(node, anotation);
	}

	private PlanVariable getOutputVariable(CQGNode node, PlanVariable var) {
		OutputVarAnnotation oA = (OutputVarAnnotation) node.getAnnotation(CQGAnnotationType.OUTPUT_VARS);
		List<PlanVariable> outputVars = oA.getOutputVariables();
		for (PlanVariable oVar : outputVars) {
			// Returns the child's own instance that equals var, so later lookups against that
			// node's output list match it.
			if (oVar.equals(var)) {
				return oVar;
			}
		}
		// No output variable equal to var gives null, which some callers add as is.
		return null;
	}

}
