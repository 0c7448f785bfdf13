package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * default implementation of a PlanEvalVariable.
 * 
 *  
 */
class PlanEvalVariableImpl extends PlanVariableImpl implements PlanEvalVariable {

	private Expression expression;

	private final Object origin;

	/**
	 * Gets the expression.
	 * 
	 * @return Returns a Expression
	 */
	public final Expression getExpression() {
		return this.expression;
	}

	/**
	 * Changing the expression after the variable is put in a hash collection changes its hash
	 * code.
	 */
	public void setExpression(Expression expression) {
		this.expression = expression;
	}

	/**
	 * Implementation specific hash code.
	 * 
	 * @return the hash code of the expression
	 */
	public final int doHashCode() {
		return this.expression.hashCode();
	}

	/**
	 * Implementation specific equals.
	 * 
	 * @param alter
	 *            variable to compare to
	 * @return true if obj equals this object, else false
	 * @see java.lang.Object#equals
	 */
	public final boolean doEquals(Object alter) {
		if (this == alter)
			return true;
		if (PlanEvalVariableImpl.class.isInstance(alter)) {
			PlanEvalVariableImpl alterVariable = (PlanEvalVariableImpl) alter;
			if (!this.expression.equals(alterVariable.getExpression()))
				return false;
			// As the expression can be instanciated and thus without variables
			// we can use the origin to guarantee the equals method for the
			// variable
			boolean sameOrigin = false;
			// Plain origins are compared with equals, and only when both are non-null and neither
			// is a tree origin. Two tree origins are compared by identity. Any other mix, or a
			// null origin, makes the variables unequal, even when the expressions match.
			if (!((this.origin instanceof PlanTreeImpl.Origin) || (alterVariable.origin instanceof PlanTreeImpl.Origin))
					&& (this.origin != null && alterVariable.origin != null)) {
				sameOrigin = this.origin.equals(alterVariable.origin);
			} else if ((this.origin instanceof PlanTreeImpl.Origin)
					&& (alterVariable.origin instanceof PlanTreeImpl.Origin)) {
				sameOrigin = this.origin == alterVariable.origin;
			}
			return sameOrigin;
		}
		return false;
	}

	/**
	 * Predicate to known if this variable is bound
	 * 
	 * @param boundTables
	 *            the list of bound tables
	 * @return true if this variable depends on a bound table, else false
	 * @exception LeSelectException
	 *                Could not use Expression.getVariable()
	 */
	public final boolean isBound(java.util.Vector boundTables)
			throws LeSelectException {
		int nbVars = this.expression.countVariables();
		for (int indexVars = 0; indexVars < nbVars; indexVars++) {
			PlanVariable theVar = this.expression.getVariable(indexVars);
			if (theVar.isBound(boundTables))
				return true;
		}
		return false;
	} // END : isBound(java.util.Vector) throws LeSelectException

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanVariable#isGenerated(java.util.Vector)
	 */
	public final boolean isGenerated(java.util.Vector boundTables)
			throws LeSelectException {
		int nbVars = this.expression.countVariables();
		for (int indexVars = 0; indexVars < nbVars; indexVars++) {
			PlanVariable theVar = this.expression.getVariable(indexVars);
			// True only when every input is generated; with no inputs it is true.
			if (!theVar.isGenerated(boundTables))
				return false;
		}
		return true;
	}

	/**
	 * Gets a String representation for debugging
	 * 
	 * @return a String representation.
	 */
	public final String toString() {
		String res = "<Eval: "
				+ (this.expression == null ? "NULL" : this.expression
						.toString()) + "IN "
				+ (this.planTree == null ? "NULL" : "TREE");
		if (this.origin instanceof PlanTreeImpl.Origin) {
			res += "ORIGIN " + this.origin;
		} else if (this.expression != null && this.expression.getVariables().size() == 0) {
			// Constant expressions show a hash of their origin to tell them apart; a null origin
			// here would throw.
			res += " QT" + this.origin.hashCode();
		}
		return res;
	}

	/*
	 * As this method is called in so many cases we need a simpler representation
	 * which does not need to go into the plan tree or something like this
	 */
	public final String toSimpleString() {
		return "<Eval: " + (this.expression == null ? "NULL" : this.expression.toString()) + "IN "
				+ (this.planTree == null ? "NULL" : "TREE") + " >";
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanVariable#getTables()
	 */
	public final java.util.Set getTables() {
		java.util.Set theResult = new java.util.HashSet();
		int nbVars = this.expression.countVariables();
		for (int indexVars = 0; indexVars < nbVars; indexVars++) {
			PlanVariable theVar = this.expression.getVariable(indexVars);
			theResult.addAll(theVar.getTables());
		}
		return theResult;
	} // getTables

	/**
	 * Return true if given variable is constant
	 * 
	 * @return true if this variable is constant
	 */
	public final boolean isConstant() {
		// An expression with no variables counts as constant.
		return this.expression.countVariables() == 0;
	}

	/**
	 * Constructor
	 * 
	 * @param origin
	 *            origin of this variable
	 * @param anExpression
	 *            evaluated expression
	 * @param planTree
	 *            owning plan tree
	 */
	PlanEvalVariableImpl(Object origin, Expression anExpression,
			PlanTree planTree) throws LeSelectException {
		this.origin = origin;
		if (com.sap.tracelog.TraceLog.S.wouldTrace()) {
			com.sap.tracelog.TraceLog.S("CREATE VAR Of ORIGIN" + origin);
		}
		setPlanTree(planTree);
		this.expression = anExpression;

		// PROCESS TYPE
		int theType = anExpression.getOutputType();
		setType(theType);
		// PROCESS SIZE
		setSize(LSJdbcHelper.wrapperTypeColumnSize(theType, -1));
	}

	public String toAnnotationString() {
		StringBuffer sb = new StringBuffer("Ev ");
		if (this.expression == null) {
			sb.append("NULL");
		} else
		// show the number of inputs and the first one
		{
			int inputSize = this.expression.getVariables().size();
			sb.append("(").append(inputSize).append(")");
			if (inputSize > 0) {
				sb.append(" {");
				sb.append(this.expression.getVariable(0).toAnnotationString());
				if (inputSize > 1)
					sb.append(", ...");
				sb.append("}");
			}
		}
		return sb.toString();
	}

	/**
	 * String representation
	 * 
	 * @return a String representation.
	 */
	public String toSQLString() {
		return this.expression.toSQLString();
	}
} // END : PlanEvalVariableImpl
