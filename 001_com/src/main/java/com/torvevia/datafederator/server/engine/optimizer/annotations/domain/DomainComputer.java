/*
 * Computes the DOMAIN annotation of one query graph node at a time: the intervals of values each
 * output variable may take, derived from the annotations already on its sub-nodes. Each method
 * reads its sub-nodes' DOMAIN annotations, and usually the node's PROJECTED_VARS annotation, so
 * both must be present before it runs. Scans start every variable unbound. Pass-through operators
 * keep only the domains of projected variables, aggregates derive ranges from the aggregate
 * function, and unions combine their children's ranges. Several methods place a child's Domain
 * objects into the output without copying them, so one Domain instance can belong to both a parent
 * and a child annotation.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.domain;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.common.Interval;
import com.torvevia.datafederator.server.engine.common.Intervals;
import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheReferenceNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.ExpressionNAImpl;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanCacheReferenceVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNodeType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DomainComputer implements
		BottomUpAnnotationComputer<DomainAnnotation<PlanVariable>> {

	/**
	 * Delegates the whole computation for an AQG node to DomainComputerForAQG.
	 */
	public DomainAnnotation<PlanVariable> computeAQG(AQGCQGNodeImpl cqgNode)
			throws LeSelectException {
		DomainAnnotation<PlanVariable> annotation = new DomainComputerForAQG(
				cqgNode).computeAnnotation();
		return annotation;

	}

	@SuppressWarnings("unchecked")
	public DomainAnnotation<PlanVariable> computeAggregation(
			PlanNodeCQGNodeImpl node) throws LeSelectException {
		// The first sub-node is the aggregate's input. Each aggregate variable gets a new domain
		// keyed on itself, with intervals derived from the input variable's domain. A variable
		// whose intervals come back null is left out: MIN over an input with no domain is dropped,
		// while COUNT still gets [0, infinity).
		CQGNode input = node.getSubNodes().get(0);
		DomainAnnotation<PlanVariable> inputAnnotation = (DomainAnnotation<PlanVariable>) input
				.getAnnotation(CQGAnnotationType.DOMAIN);
		DomainAnnotation<PlanVariable> outputAnnotation = new DomainAnnotation<PlanVariable>();
		AggregateNode aggregate = ((AggregateNode) node.getPlanNode());
		List<PlanAggregatVariable> aggVars = aggregate.getAggregateVariables();

		for (PlanAggregatVariable aggVar : aggVars) {
			Domain<PlanVariable> inputDomain = inputAnnotation.getDomain(aggVar
					.getInputVariable());
			Domain<PlanVariable> outputDomain = new Domain<PlanVariable>(aggVar);

			Intervals intervals = null;
			if (inputDomain == null) {
				intervals = computeAggregateIntervals(aggVar, null);
			} else {
				intervals = computeAggregateIntervals(aggVar, inputDomain
						.getIntervals());
			}

			if (intervals != null) {
				outputDomain.setIntervals(intervals);
				outputAnnotation.add(outputDomain);
			}
		}
		return outputAnnotation;
	}

	@SuppressWarnings("unchecked")
	public DomainAnnotation<PlanVariable> computeGroupBy(
			PlanNodeCQGNodeImpl node) throws LeSelectException {
		// Starts from the aggregate outputs and then adds the group-by columns. Each column's
		// input domain is cloned, so later changes to this node's intervals do not reach the
		// child; columns with no input domain get no entry.
		DomainAnnotation<PlanVariable> outputAnnotation = computeAggregation(node);

		CQGNode input = node.getSubNodes().get(0);
		DomainAnnotation<PlanVariable> inputAnnotation = (DomainAnnotation<PlanVariable>) input
				.getAnnotation(CQGAnnotationType.DOMAIN);

		GroupByAggregateNode groupby = ((GroupByAggregateNode) node
				.getPlanNode());
		List<PlanVariable> groupVars = groupby.getGroupByVariables();

		for (PlanVariable groupVar : groupVars) {
			Domain<PlanVariable> inputDomain = inputAnnotation
					.getDomain(groupVar);
			if (inputDomain == null) {
				continue;
			}
			Domain<PlanVariable> outputDomain = (Domain<PlanVariable>) (inputDomain
					.clone());
			outputAnnotation.add(outputDomain);
		}
		return outputAnnotation;
	}

	@SuppressWarnings("unchecked")
	public DomainAnnotation<PlanVariable> computeFullOuterJoin(
			PlanNodeCQGNodeImpl node) throws LeSelectException {
		// For each projected variable, takes the domain from the first child that has one, and
		// break stops the search there. The Domain is shared with that child, not copied;
		// variables that no child knows get no entry.
		List<PlanVariable> variables = getProjectedVariables(node);
		List<CQGNode> inputNodes = node.getSubNodes();
		DomainAnnotation<PlanVariable> outputAnno = new DomainAnnotation<PlanVariable>(
				variables.size());

		for (PlanVariable var : variables) {
			for (CQGNode inputNode : inputNodes) {
				DomainAnnotation<PlanVariable> inputAnno = (DomainAnnotation<PlanVariable>) inputNode
						.getAnnotation(CQGAnnotationType.DOMAIN);
				Domain<PlanVariable> inputDomain = inputAnno.getDomain(var);
				if (inputDomain != null) {
					Domain<PlanVariable> outputDomain = inputDomain;

					outputAnno.add(outputDomain);
					break;
				}
			}
		}
		return outputAnno;
	}

	public DomainAnnotation<PlanVariable> computeOrderBy(
			PlanNodeCQGNodeImpl node) throws LeSelectException {
		// Order-by, star semi-join and projection pass domains through unchanged and only drop
		// variables that are not projected.
		return cloneAndProject(node);
	}

	public DomainAnnotation<PlanVariable> computeStarSemiJoin(
			PlanNodeCQGNodeImpl node) throws LeSelectException {
		return cloneAndProject(node);
	}

	public DomainAnnotation<PlanVariable> computeProjection(
			PlanNodeCQGNodeImpl node) throws LeSelectException {
		return cloneAndProject(node);
	}

	public DomainAnnotation<PlanVariable> computeScan(PlanNodeCQGNodeImpl node)
			throws LeSelectException {
		// Every projected variable gets its own unbound domain; nothing here narrows the ranges.
		DomainAnnotation<PlanVariable> annotation = new DomainAnnotation<PlanVariable>();
		List<PlanVariable> variables = getProjectedVariables(node);
		for (PlanVariable variable : variables) {
			// The guard avoids building the trace string when tracing is off.
			if(TraceLog.S.wouldTrace()) {
			    TraceLog.S("Parent Chain Used Variables: "+variable);
			}
			Domain<PlanVariable> domain = new Domain<PlanVariable>(variable);
			Intervals intervals = Intervals.getUnboundIntervals();
			domain.setIntervals(intervals);
			annotation.add(domain);
		}
		return annotation;
	}

	public DomainAnnotation<PlanVariable> computeUnion(PlanNodeCQGNodeImpl node)
			throws LeSelectException {
		DomainAnnotation<PlanVariable> annotation = new DomainAnnotation<PlanVariable>();
		// The projected variables of a union node are taken to be PlanSetVariables; the double
		// cast only satisfies the compiler, so any other element type would fail later, at its
		// use.
		List<PlanSetVariable> unionSetVars = (List<PlanSetVariable>) (List) getProjectedVariables(node);
		List<CQGNode> children = node.getSubNodes();

		// For each Set variable
		for (PlanSetVariable unionSetVar : unionSetVars) {
			// Starts empty and grows by union. If one child gives [1,5] and another gives [10,20],
			// the result is both pieces.
			Domain<PlanVariable> domain = new Domain<PlanVariable>(unionSetVar);
			domain.setIntervals(Intervals.getEmptyIntervals());
			annotation.add(domain);

			// for each var represented by it
			PlanVariable[] planVars = unionSetVar.getVariables();
			// The i-th variable of a set variable belongs to the i-th child, so a set variable
			// must not hold more variables than there are children, or get(i) throws.
			for (int i = 0; i < planVars.length; i++) {
				// get the correspondent PlanVar and its domain
				@SuppressWarnings("unchecked")
				DomainAnnotation<PlanVariable> childAnno = (DomainAnnotation<PlanVariable>) (children
						.get(i).getAnnotation(CQGAnnotationType.DOMAIN));
				Domain<PlanVariable> childDomain = childAnno
						.getDomain(planVars[i]);
				// A child without a domain places no restriction, which makes the union unbounded;
				// the loop stops there because nothing can widen it further.
				if (childDomain == null) { // is "any"
					domain.setIntervals(Intervals.getUnboundIntervals());
					break;
				} else {
					// interval = interval U (...) U child.interval
					domain.getIntervals().add(
							(Intervals) childDomain.getIntervals().clone());
				}
			}
		}
		return annotation;
	}

	public DomainAnnotation<PlanVariable> computeUnhandled(
			PlanNodeCQGNodeImpl node) {
		// Pass a child's annotation upward
		CQGNode access = node.getSubNodes().get(0);
		// Returns a child's annotation object itself, with no projection. It uses the first child
		// if that child is an ACCESS node, otherwise the second child when there are exactly two,
		// and otherwise the first.
		if (CQGNodeType.getType(access) == CQGNodeType.ACCESS) {
			// Use the domain annotation of the access node
			return (DomainAnnotation<PlanVariable>) access
					.getAnnotation(CQGAnnotationType.DOMAIN);
		} else {
			// With two children, use the second one
			if (node.getSubNodes().size() == 2) {
				access = node.getSubNodes().get(1);
			}
			return (DomainAnnotation<PlanVariable>) access
					.getAnnotation(CQGAnnotationType.DOMAIN);
		}
	}

	/**
	 * The node must carry a PROJECTED_VARS annotation. The variables are copied into a new list
	 * that callers own.
	 */
	private List<PlanVariable> getProjectedVariables(CQGNode node)
			throws LeSelectException {
		List<PlanVariable> vars = new ArrayList<PlanVariable>();
		ProjectedVarAnnotation projected = (ProjectedVarAnnotation) node
				.getAnnotation(CQGAnnotationType.PROJECTED_VARS);
		vars.addAll(projected.getVariables());
		return vars;
	}

	/**
	 * AVG, MIN, MAX and any other unlisted function keep the input intervals, null included. SUM
	 * is always unbound. COUNT is always non-negative.
	 */
	private Intervals computeAggregateIntervals(PlanAggregatVariable variable,
			Intervals inputIntervals) {

		int function = variable.getAggregateFunction();
		switch (function) {
		case AggregateFunction.AVG:
			return inputIntervals;
		case AggregateFunction.COUNT:
			// Counting aggregate: the result is a non-negative number
			Intervals intervals = new Intervals();
			Interval interval = new Interval();
			intervals.add(interval);

			// No input domain: only the lower bound is known
			if (inputIntervals == null) {
				interval.setLeft(new BigDecimal(0));
				interval.setIncludeLeft(true);
				return intervals;
			}

			// Example: input intervals holding 4 values, with an aggregate that is not duplicate
			// sensitive, give [0,4]. A duplicate-sensitive count stays [0, infinity), because
			// repeated values can push the count past the number of distinct values.
			long cardinality = inputIntervals.getNumberOfValues();

			// For an empty set, force 0 by hand
			if (cardinality == 0) {
				interval.setRight(new BigDecimal(0));
				interval.setIncludeRight(true);
				interval.setLeft(new BigDecimal(0));
				interval.setIncludeLeft(true);
				intervals.add(interval);
				return intervals;
			}

			// Upper bound only when the input cardinality is finite and the
			// aggregate is not duplicate sensitive
			if (cardinality != Interval.INFINITY
					&& !variable.isDuplicateSensitive()) {
				interval.setRight(new BigDecimal(cardinality));
				interval.setIncludeRight(true);
			}
			// Always set lower bound
			interval.setLeft(new BigDecimal(0));
			interval.setIncludeLeft(true);
			return intervals;
		case AggregateFunction.MIN:
			return inputIntervals;
		case AggregateFunction.MAX:
			return inputIntervals;
		case AggregateFunction.SUM:
			return Intervals.getUnboundIntervals();
		default:
			return inputIntervals;
		}
	}

	/**
	 * Variables that are not eval variables are unbound. A parameter is unbound because its value
	 * is unknown when planning, and a null constant can match no value, so its domain is empty.
	 * For any other constant, an equality term between the variable and the constant is wrapped in
	 * a disjunction, and that disjunction's extracted intervals become the result. Non-constant
	 * expressions are unbound.
	 */
	public static Intervals computeIntervals(PlanVariable variable)
			throws LeSelectException {
		if (!(variable instanceof PlanEvalVariable)) {
			return Intervals.getUnboundIntervals();
		}
		PlanEvalVariable evalVar = (PlanEvalVariable) variable;
		Expression exp = evalVar.getExpression();
		// Special case: parameters are unbounded, a null constant has an empty domain
		if (exp.isConstantParameter()) {
			return Intervals.getUnboundIntervals();
		} else if (exp.isNullConstant()) {
			return Intervals.getEmptyIntervals();
		}
		if (exp.isConstant() ){
			// Create a disjunction for this equality
			List<Term> newTerms = new ArrayList<Term>();
			// The expression must be an ExpressionNAImpl for this cast to succeed.
			Term newTerm = ((ExpressionNAImpl) exp)
					.constructEqualityTerm(evalVar, evalVar.getPlanTree());
			newTerms.add(newTerm);
			Disjunction disj = evalVar.getPlanTree()
					.createDisjunction(newTerms);
			Intervals intervals = disj.extractIntervals();
			// When no intervals can be extracted from the equality, the result falls back to
			// unbound and never to null.
			if (intervals == null) {
				intervals = Intervals.getUnboundIntervals();
			}
			return intervals;
		} else {
			return Intervals.getUnboundIntervals();
		}
	}

	@SuppressWarnings("unchecked")
	public DomainAnnotation<PlanVariable> computeEmpty(PlanNodeCQGNodeImpl node)
			throws LeSelectException {
		return cloneAndProject(node);
	}

	@SuppressWarnings("unchecked")
	public DomainAnnotation<PlanVariable> computeCacheOrStore(
			PlanNodeCQGNodeImpl node) throws LeSelectException {
		return cloneAndProject(node);
	}

	/**
	 * The cache node is found through the graph's cache node map by the reference's cache id, and
	 * it must already be annotated. Each projected variable must be a PlanCacheReferenceVariable.
	 * Its output domain is the cached variable's Domain, added as it is, so the key class stays
	 * the cached one. A reference with no cached domain gets no entry.
	 */
	public DomainAnnotation<PlanVariable> computeCacheReference(
			PlanNodeCQGNodeImpl node) throws LeSelectException {
		List<PlanVariable> variables = getProjectedVariables(node);
		CacheReferenceNodeImpl refNode = (CacheReferenceNodeImpl) node
				.getPlanNode();
		CQGNode _cacheNode = node.getCQG().getCacheNodesMap()
				.get(refNode.getCacheId());
		DomainAnnotation<PlanVariable> cacheAnnotation = (DomainAnnotation<PlanVariable>) _cacheNode
				.getAnnotation(CQGAnnotationType.DOMAIN);
		DomainAnnotation<PlanVariable> outputAnnotation = new DomainAnnotation<PlanVariable>(
				variables.size());

		for (PlanVariable _var : variables) {
			PlanCacheReferenceVariable var = (PlanCacheReferenceVariable) _var;

			Domain<PlanVariable> cacheDomain = cacheAnnotation.getDomain(var
					.getCacheReference());
			if (cacheDomain != null) {
				outputAnnotation.add(cacheDomain);
			}
		}
		return outputAnnotation;
	}

	public DomainAnnotation<PlanVariable> computeBindQuery(
			PlanNodeCQGNodeImpl node) throws LeSelectException {
		// pass through child annotation
		return cloneAndProject(node);
	}

	public CQGAnnotationType getAnnotationType() {
		return CQGAnnotationType.DOMAIN;
	}

	/**
	 * Keeps only the projected variables' domains from the first sub-node. The Domain objects are
	 * added as they are, not copied, so a later setIntervals or intersect on one of them changes
	 * both annotations.
	 */
	@SuppressWarnings("unchecked")
	private DomainAnnotation<PlanVariable> cloneAndProject(
			PlanNodeCQGNodeImpl pipeNode) throws LeSelectException {
		List<PlanVariable> variables = getProjectedVariables(pipeNode);
		CQGNode subNode = pipeNode.getSubNodes().get(0);
		DomainAnnotation<PlanVariable> inputAnnotation = (DomainAnnotation<PlanVariable>) subNode
				.getAnnotation(CQGAnnotationType.DOMAIN);
		DomainAnnotation<PlanVariable> outputAnnotation = new DomainAnnotation<PlanVariable>(
				variables.size());
		for (PlanVariable var : variables) {
			Domain<PlanVariable> inputDomain = inputAnnotation.getDomain(var);
			if (inputDomain != null) {
				outputAnnotation.add(inputDomain);
			}
		}
		return outputAnnotation;
	}

}
