package com.torvevia.datafederator.server.engine.common.util;

import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.analyser.NativeQuery;
import com.torvevia.datafederator.server.engine.optimizer.Conjunction;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.FakeVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanAnalyticVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanBindJoinVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanBindingParameterVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * The lists are fields shared by calls on the same instance, so one instance should not run two
 * searches at once.
 */
public class PlanVariableUtil {
List<PlanVariable> variableList;

List<Conjunction> conjunctionList;
	
	/**
	 * parcourt l'arbre de la variable v pour trouver un noeud ayant une expression native
	 * @param v la variable dont l'arbre est à parcourir
	 * @return true ssi la variable ou une de ses filles contiens une expression native
	 */
	public boolean containsNativeExpression(PlanVariable v) {
		// The search walks the tree iteratively with variableList as a stack; the
		// containsNativeItem overloads push child variables onto it.
		variableList = new ArrayList<PlanVariable>();
		conjunctionList = new ArrayList<Conjunction>();
		variableList.add(v);
		while(true) {
			if (!conjunctionList.isEmpty()) {
				// Only ever runs when conjunctionList is non-empty, and nothing in this class adds
				// to it, so this branch is not taken.
				Conjunction conjunction = conjunctionList.remove(variableList.size() - 1);
				if (containsNativeItem(conjunction)) {
					return true;
				}
			}			
			if (!variableList.isEmpty()) {
				// Last-in first-out order gives a depth-first walk; the first native node found
				// ends the search at once.
				PlanVariable current = variableList.remove(variableList.size() - 1);
				if (containsNativeItem(current)) {
					return true;
				}
			} else {
				// Reached once the stack is empty with no native node found.
				return false;
			}
		}
	}
	
	/**
	 * verifie si le noeud contient une expression native. Les filles de la variable reçues en paramètre sont à rajouter à la variableList si nécessaire
	 * @param v la variable à tester
	 * @return true ssi le noeud contient une expression native
	 */
	private boolean containsNativeItem(PlanVariable v) {
		if (v instanceof PlanTableVariable) {
			PlanTableVariable ptv = (PlanTableVariable) v;
			QueryTable table = ptv.getTable();
			if (table instanceof NativeQuery) {
				return true;
			}
			return false;
		} else
		if (v instanceof PlanSetVariable) {
			PlanSetVariable psv = (PlanSetVariable) v;
			PlanVariable[] pvs = psv.getVariables();
			for (int i = 0; i < pvs.length; i++) {
				variableList.add(pvs[i]);
			}
			return false;
		} else
		if (v instanceof PlanEvalVariable) {
			PlanEvalVariable pev = (PlanEvalVariable) v;
			// An eval variable's children are not pushed; only its expression is tested.
			return containsNativeItem(pev.getExpression());
		} else
		if (v instanceof PlanBindJoinVariable) {
			PlanBindJoinVariable bjv = (PlanBindJoinVariable) v;
			variableList.add(bjv.getLeftVariable());
			variableList.add(bjv.getRightVariable());
			return false;

		} else
		if (v instanceof PlanBindingParameterVariable) {
			// A binding parameter has no children to push and is never native by itself.
			return false;
		} else
		if (v instanceof PlanAnalyticVariable) {
			PlanAnalyticVariable pav = (PlanAnalyticVariable) v;
			variableList.addAll(pav.getVariables());
			return false;
		} else
		if (v instanceof PlanAggregatVariable) {
			PlanAggregatVariable pagv = (PlanAggregatVariable) v;
			variableList.add(pagv.getInputVariable());
			return false;
		} else
		if (v instanceof FakeVariable) {
			FakeVariable fv = (FakeVariable) v;
			variableList.add(fv.getPlanVariable());
			return false;
		}
		// Any other variable type counts as not native and its children are not visited.
		return false;
	}
	
	/**
	 * verifie si l'expression contient une expression native.
	 * @param e l'expression à tester
	 * @return true ssi l'expression contient une expression native
	 */
	private boolean containsNativeItem(Expression e) {
		return e.containsNativeExpression();
	}
	
	/**
	 * verifie si une des disjonctions de la conjonction contient une expression native.
	 * @param c la conjonction à tester
	 * @return true ssi une des disjonctions contient une expression native
	 */
	private boolean containsNativeItem(Conjunction c) {
		for(int i = 0, count = c.countDisjunctions() ; i < count; i++) {
			Disjunction d = c.getDisjunction(i);
			if (d.containsNativeExpression()) {
				return true;
			}
		}
		return false;
	}

}
