package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.Locale;

/**
 * Aggregate function variable defined on the plan.
 */
class PlanAggregatVariableImpl extends PlanVariableImpl implements
		PlanAggregatVariable {

	private PlanVariable inputVariable;
	int aggregateFunction;
	boolean distinctClause;
	boolean hasEvalInputVar = false;

	private final Object origin;
	/**
	 * Gets the origin.
	 * 
	 * @return Returns a Object
	 */
	public Object getOrigin() {
		return origin;
	}

	/**
	 * Constructor
	 * 
	 * @param aVariable
	 *            The variable aggregated by this aggregate function variable.
	 * @param aggregateFunction
	 *            Type of aggregate for evaluation
	 */
	protected PlanAggregatVariableImpl(Object origin, int aggregateFunction,
			boolean distinctClause, PlanVariable aVariable,
			boolean hasEvalInputVar) {
		this.origin = origin;
		this.inputVariable = aVariable;
		this.aggregateFunction = aggregateFunction;
		this.distinctClause = distinctClause;
		this.hasEvalInputVar = hasEvalInputVar;

		// If the result type cannot be derived, the error is only traced and construction still
		// succeeds, so the type keeps whatever value the superclass holds by default.
		try {
			int type = AggregateFunction.getResultType(aggregateFunction,
					aVariable.getType());
			setType(type);
		} catch (LeSelectException e) {
			TraceLog.M(e.toString());
		}
	}

	public PlanVariable getInputVariable() {
		return this.inputVariable;
	}

	public boolean isDuplicateSensitive() {
		return AggregateFunction.isDuplicateSensitive(this.aggregateFunction);
	}

	public boolean getDistinctClause() {
		return this.distinctClause;
	}

	public boolean hasEvalInputVar() {
		return this.hasEvalInputVar;
	}

	public int getAggregateFunction() {
		return this.aggregateFunction;
	}

	public final int doHashCode() {
		// Neither the distinct flag nor the origin enters the hash, though equals compares both;
		// an aggregate that differs only in those still hashes alike, which equals allows.
		int theResult = this.aggregateFunction
				^ this.inputVariable.hashCode();
		return theResult;
	}

	public final boolean doEquals(Object alter) {
		if (this == alter)
			return true;
		if (PlanAggregatVariableImpl.class.isInstance(alter)) {
			PlanAggregatVariableImpl alterVariable = (PlanAggregatVariableImpl) alter;
			// Origins are compared by identity, not by equals, so two aggregates over the same
			// input from different origin objects are never equal.
			return this.aggregateFunction == alterVariable
					.getAggregateFunction()
					&& this.distinctClause == alterVariable.getDistinctClause()
					&& this.origin == alterVariable.origin
					&& this.inputVariable.equals(alterVariable
							.getInputVariable());
		}
		return false;
	}

	/**
	 * Clones this plan variable.
	 * <p>
	 * The clone of a plan variable must have the same type and the same
	 * dependencies.
	 * <p>
	 * 
	 * @return a clone (see <code>Object.clone</code>)
	 * 
	 * @see java.lang.Object#clone
	 */
	public Object clone() throws OptimizerException {
		PlanAggregatVariableImpl theCopy;
		try {
			// The shallow copy keeps the same input variable and origin objects; only the plan
			// tree is set again.
			theCopy = (PlanAggregatVariableImpl) super.clone();
		} catch (CloneNotSupportedException aCNSE) {
			throw new OptimizerException("CNSE! " + aCNSE);
		}
		theCopy.setPlanTree(this.planTree);
		return theCopy;
	}

	/**
	 * Predicate to known if this variable is bound
	 * 
	 * @param boundTables
	 *            the list of bound tables
	 * @return true if this variable depends on a bound table, else false
	 * @exception LeSelectException
	 *                propagated from the input variable
	 */
	public final boolean isBound(java.util.Vector boundTables)
			throws LeSelectException {
		// Being bound, being generated and the table set are all taken from the single aggregated
		// input.
		return this.inputVariable.isBound(boundTables);
	} // END : isBound (java.util.Vector) throws LeSelectException

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanVariable#isGenerated(java.util.Vector)
	 */
	public final boolean isGenerated(java.util.Vector boundTables)
			throws LeSelectException {
		return this.inputVariable.isGenerated(boundTables);
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanVariable#getTables()
	 */
	public final java.util.Set getTables() {
		return this.inputVariable.getTables();
	} // getTables

	/**
	 * Return true if given variable is constant
	 * 
	 * @return true if this variable is constant
	 */
	public final boolean isConstant() {
		// An aggregate is never treated as a constant, even when its input is constant.
		return false;
	}

	/**
	 * Gets a String representation for debugging
	 * 
	 * @return a String representation.
	 */
	public final java.lang.String toString() {
		StringBuffer sb = new StringBuffer();
		sb
				.append("<TYPE "
						+ getType()
						+ " "
						+ AggregateFunction.getName(aggregateFunction)
								.toUpperCase(Locale.ENGLISH) + " ");
		if (this.distinctClause)
			sb.append("Distinct ");

		sb.append(this.inputVariable.toString());
		sb.append(" TYPE INPUT : " + this.inputVariable.getType());
		// Only marks that a plan tree is attached; the dependency itself is not printed.
		if (this.planTree != null)
			sb.append(" [HAS DEPENDENCY[");
		sb.append(">");
		return sb.toString();
	}

	public String toAnnotationString() {
		StringBuffer sb = new StringBuffer();
		sb.append(AggregateFunction.getName(this.aggregateFunction)
				.toUpperCase(Locale.ENGLISH)
				+ "(");
		if (this.distinctClause)
			sb.append("D ");
		sb.append(this.inputVariable.toAnnotationString());
		sb.append(")");

		return sb.toString();
	}
}
