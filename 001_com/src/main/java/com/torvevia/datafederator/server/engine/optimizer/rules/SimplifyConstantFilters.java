package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.optimizer.Annotation;
import com.torvevia.datafederator.server.engine.optimizer.Conjunction;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EmptyNode;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.engine.optimizer.annotations.NullableVariablesAnnotation;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Simplify filters according to children constants.
 *
 */

public class SimplifyConstantFilters implements InferencePlanRule
{

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#activate(com.torvevia.datafederator.server.engine.optimizer.PlanNode, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy)
	 */
	public PlanNode[] activate(PlanNode aPlanNode,
			InferenceCookie aCookie,
			InferenceEngine inferenceEngine,
			InferenceStrategy inferenceStrategy) throws LeSelectException
	{
		// The filter is changed in place; its disjunctions are removed one by one and later either
		// added back or rebuilt into a new filter.
		FilterNode filterNode = (FilterNode) aPlanNode;
		// Keep the old disjuncts ready, in case of failure
		List<Disjunction> oldDisjunctions = new ArrayList<Disjunction>();
		// get the variables we know as null variables
		List<PlanVariable> nullableVariables = ((NullableVariablesAnnotation)filterNode.getSubnode().getAnnotation(Annotation.NULLABLE_VARIABLES)).getNullableVariables();
		// could be one of : 
		// -2 (no evaluation has succeeded)
		// 0: TRUE
		// 1: FALSE or UNKNOWN
		final int cstTrue = 0;
		// TRUE and FALSE stop or empty the result; any other value, including -2, means the term
		// must stay.
		final int cstFalse = 1;
		final int cstUnknown = -2;
		// Disjunctions that remain after simplification
		List<Disjunction> newDisList = new ArrayList<Disjunction>();
		// Set as soon as one disjunction is FALSE: the whole conjunction then yields no rows and
		// processing stops.
		boolean emptySubplan = false;
		// Process each disjunction 
		while (filterNode.countDisjunctions() > 0)
		{
			// Take first disjunction
			Disjunction d = filterNode.getDisjunction(0);
			// take it out
			filterNode.removeDisjunction(d);
			// keep it, in case of failure  
			oldDisjunctions.add(d);

			// Term evaluation for disjunction :
			int[] termEvaluationArray = new int[d.countTerms()]; 
			//Loop on every term
			for (int j = 0 ; j < d.countTerms() ; j++)
			{
				Term t = d.getTerm(j);
				boolean canBeEvaluated = true;
				boolean isNullPredicate = false;

				// Check if all the variables are constant and non nullable
				List<PlanVariable> inputVars = t.getVariables();
				AnalysedExpressionNode conditionNode = t.getConditionalNode().getAnalysedExpressionNode();

				if (inputVars.size()>0)
				{
					// IS NULL and IS NOT NULL are decided from the nullable-variable list, not
					// from constant values.
					if (conditionNode.isSimpleNotNullPredicate() || conditionNode.isSimpleNullPredicate())
					{
						isNullPredicate=true;
					}
					else
					{
						Iterator<PlanVariable> iter = inputVars.iterator();
						while (iter.hasNext())
						{
							PlanVariable var = iter.next();
							boolean unEvaluable = false;

							// Unevaluable if var is nullable (previously computed)
							if (nullableVariables.contains(var)) unEvaluable = true;
							//Unevaluable if not PlanEvalVar
							else if (!(var instanceof PlanEvalVariable)) unEvaluable = true;
							//Unevaluable if not constant
							else if (!((PlanEvalVariable)var).isConstant()) unEvaluable = true;
							//Unevaluable if expression contains parameters
							else if (conditionNode.containsParameters() ||
									conditionNode.containsNativeExpression())
								unEvaluable =  true;

							// One variable that is nullable, non-constant or not an evaluation
							// variable, or an expression with parameters or native code, makes the
							// term unknown.
							if (unEvaluable)
							{
								canBeEvaluated = false;
								break;
							}
						}
					}
				}
				else
				{
					//No input var, simple case
					if (conditionNode.containsParameters() ||
							conditionNode.containsNativeExpression()) canBeEvaluated = false;
				}
				if (canBeEvaluated)
				{
					//Variables are fit for evaluation

					// Utils.computeConstantTerm knows how to compute the result for simple constant and constant expressions
					termEvaluationArray[j] = cstUnknown;
					if (isNullPredicate)
					{
						PlanVariable inputVar = inputVars.get(0);
						if (conditionNode.isSimpleNotNullPredicate())
						{
							// A variable not known to be nullable makes IS NOT NULL true;
							// otherwise the term stays unknown.
							if (!nullableVariables.contains(inputVar)) termEvaluationArray[j] = cstTrue;
						}
						else
						{
							if (!nullableVariables.contains(inputVar)) {termEvaluationArray[j] = cstFalse; }
						}
					}
					else
					{
						boolean evaluatesTrue = Utils.computeConstantTerm(t);
						if (evaluatesTrue) termEvaluationArray[j] = cstTrue;
						else termEvaluationArray[j] = cstFalse;
					}
				}
				else termEvaluationArray[j] = cstUnknown;
			}

			// Compute if we apply, and keep the list of terms to keep
			List<Term> termsToKeep = new ArrayList<Term>();

			// We have computed the evaluation of every term. Let's run through them and compute the disjunction result

			// Start with the first term
			int evaluateDisjunction = cstUnknown;
			// Assumes every disjunction has at least one term; with zero terms this index throws.
			evaluateDisjunction = termEvaluationArray[0];
			if (evaluateDisjunction==cstUnknown)
			{
				//... keep this term anyway
				termsToKeep.add(d.getTerm(0));
			}
			// ... else, loop to compute the disjunction result
			for (int j = 1 ; j < termEvaluationArray.length && evaluateDisjunction != cstTrue ; j++)
			{
				// The loop stops at the first TRUE term. Example: [FALSE, unknown, TRUE] gives
				// TRUE with the unknown term collected but unused.
				switch (termEvaluationArray[j]) {
				case cstTrue:
					//the node is true and evaluation is finished
					evaluateDisjunction = cstTrue;
					break;
				// FALSE terms are dropped from termsToKeep, since they cannot make the OR true.
				case cstFalse:
					//nothing to do
					break;
				default:
					//unknown, compute with the previous one
					evaluateDisjunction = cstUnknown;
					//We keep the term anyway
					termsToKeep.add(d.getTerm(j));
					break;
				}
			}
			// Calculate action to take with the disjunction result
			switch (evaluateDisjunction) {
			// A true disjunction is always satisfied, so it is dropped from the filter.
			case cstTrue:
				//nothing to do
				break;
			case cstFalse:
				//Mark the trash flag
				emptySubplan = true;
				break;
			default:
				//keep the remaining terms
				newDisList.add(filterNode.getPlanTree().createDisjunction(termsToKeep));
				break;
			}
			// Leaves the remaining disjunctions on filterNode; they are collected below.
			if (emptySubplan) 
				// empty subplan so we can stop the process now
				break;
		}
		// check if we have to replace the subplan by the hidden null node
		if (emptySubplan)
		{
			//We store the empty node for further use
			EmptyNode emptyNode = filterNode.getPlanTree().createEmptyNode();
			// Rebuild oldDisjunctions with what has already run through in the loop and what has not
			for (int i=0;i<filterNode.countDisjunctions();i++)
				oldDisjunctions.add(filterNode.getDisjunction(i));
			//Create Conjunction
			Conjunction conj = filterNode.getPlanTree().createConjunction(oldDisjunctions);
			//Create Filter Node
			FilterNode newFilterNode = filterNode.getPlanTree().createFilterNode(conj);
			// The original conditions are rebuilt under the empty node so the trace of the
			// discarded branch keeps them.
			PlanNode subNode = filterNode.getSubnode();
			// We connect our new filter under the site so that the trace is preserved
			// The connection has to be Top/Down
			newFilterNode.setSubnode(subNode);
			// We connect the new filter node to the empty node 
			emptyNode.setSubnode(newFilterNode);
			emptyNode.markOptimized();

			newFilterNode.setLocalization(filterNode.getLocalization());
			emptyNode.setLocalization(filterNode.getLocalization());

			return new PlanNode[]{emptyNode};

		}
		else
		{
			// All disjunctions were true, so the filter is removed and its child takes its place.
			if (newDisList.size()==0)
			{
				// Remove this node. The least expensive remove possible : directly reconnect parent/child
				PlanNode subNode = filterNode.getSubnode();

				return new PlanNode[]{subNode};
			}
			else
			{
				for (Disjunction d : newDisList)
					filterNode.addDisjunction(d);
			}
		}
		// Marks this rule as applied so the same filter is not simplified again.
		filterNode.markApplied(this);
		return new PlanNode[]{filterNode};
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#doesFilter(com.torvevia.datafederator.server.engine.optimizer.PlanNode)
	 */
	public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException
	{
		// Cheap pre-check: applies if at least one term looks constant-evaluable; activate does
		// the stricter nullable test.
		if (aPlanNode instanceof FilterNode)
		{
			FilterNode filterNode = (FilterNode)aPlanNode;
			for (int i=0;i<filterNode.countDisjunctions();i++)
			{
				Disjunction d = filterNode.getDisjunction(i);
				for (int j=0;j<d.countTerms();j++)
				{
					Term t = d.getTerm(j);
					boolean canBeEvaluated = true;

					// Check if all the variables are constant
					List<PlanVariable> inputVars = t.getVariables();
					if (inputVars.size()>0)
					{
						Iterator<PlanVariable> iter = inputVars.iterator();
						while (iter.hasNext())
						{
							PlanVariable var = iter.next();
							//Unevaluable if not PlanEvalVar
							if (!(var instanceof PlanEvalVariable)) 
							{
								canBeEvaluated = false;
								break;
							}
							//Unevaluable if not constant
							PlanEvalVariable eval = (PlanEvalVariable)var;
							if (!eval.isConstant()) 
							{
								canBeEvaluated = false;
								break;
							}
							//Unevaluable if expression contains parameters
							if (eval.getExpression().containsParameters()) 
							{
								canBeEvaluated = false;
								break;
							}
						}
					}
					//Else, no variables so we are certain that the node can be evaluated
					else
					{
						// Exception : it let the NativeExpression and Parameters be
						if (t.getConditionalNode().getAnalysedExpressionNode().containsParameters() ||
								t.getConditionalNode().getAnalysedExpressionNode().containsNativeExpression())
							canBeEvaluated = false;
					}
					if (canBeEvaluated)
					{
						return new DefaultInferenceRuleCookie();
					}
				}
			}
			return null;
		}
		else
			return null;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#getName()
	 */
	public String getName()
	{
		return "SimplifyConstantFilters";
	}

}
