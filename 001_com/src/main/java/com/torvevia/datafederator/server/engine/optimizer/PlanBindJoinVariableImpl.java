package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * default implementation of a PlanBindJoinVariable.
 * 
 *  
 */
class PlanBindJoinVariableImpl extends PlanVariableImpl implements
		PlanBindJoinVariable {

	/** The variable (the input for bind join) */
	private PlanVariable leftVariable;

	/** The variableTable (the binded table to the left) */
	private PlanVariable tableVariable;

	public final PlanVariable getLeftVariable() {
		return this.leftVariable;
	}

	public final PlanVariable getRightVariable() {
		return this.tableVariable;
	}

	public boolean isBJKey() {
		// A bind-join key is exactly a variable with a left input.
		return (this.leftVariable != null);
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanVariable#getTables()
	 */
	public final java.util.Set getTables() {
		java.util.Set theResult = new java.util.HashSet(2);
		if (this.leftVariable != null) {
			theResult.addAll(this.leftVariable.getTables());
		}
		theResult.addAll(this.tableVariable.getTables());
		return theResult;
	} // getTables

	/**
	 * Gets a String representation for debugging
	 * 
	 * @return a String representation.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("BIND JOIN VARIABLE ");
		sb.append(" taken from:");
		if (this.leftVariable != null) {
			sb.append("LEFT: " + this.leftVariable + ",");
		}
		sb.append("RIGHT: " + this.tableVariable + " ");
		return sb.toString();
	}

	/**
	 * Implementation specific hash code.
	 * 
	 * @return the hash code of this variable
	 */
	public final int doHashCode() {
		int theResult = 0;
		if (this.leftVariable != null) {
			theResult ^= this.leftVariable.hashCode();
		}
		// The table variable must not be null; here, in equals and in getTables it is used with no
		// check.
		theResult ^= this.tableVariable.hashCode();
		return theResult;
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
		// Compares through the interface, so any PlanBindJoinVariable with equal left and right
		// variables matches.
		if (PlanBindJoinVariable.class.isInstance(alter)) {
			PlanBindJoinVariable alterVariable = (PlanBindJoinVariable) alter;
			return ((this.leftVariable == null && alterVariable
					.getLeftVariable() == null) || (this.leftVariable != null && this.leftVariable
					.equals(alterVariable.getLeftVariable())))
					&& this.tableVariable.equals(alterVariable
							.getRightVariable());
		}
		return false;
	}

	/**
	 * Is it inferred by obj
	 * 
	 * @param alter
	 *            predicate to compare to
	 * @return true if obj implies this or if obj is equal to this predicate
	 */
	public boolean doIsInferredBy(Object alter) {
		boolean isInferred = false;
		// The general inference check runs only when a plan tree is attached; after that, equality
		// with either side counts as inference.
		if (this.planTree != null) {
			isInferred = super.doIsInferredBy(alter);
		}
		if (isInferred)
			return true;
		if (this.leftVariable != null) {
			// Assumes both sides are PlanVariableImpl instances; any other kind causes a
			// ClassCastException.
			isInferred = ((PlanVariableImpl) this.leftVariable).doEquals(alter);
		}
		if (!isInferred) {
			isInferred = ((PlanVariableImpl) this.tableVariable)
					.doEquals(alter);
		}
		if (isInferred)
			return isInferred;

		return false;
	}

	/**
	 * Predicate to known if this variable is bound
	 * 
	 * @param boundTables
	 *            the list of bound tables
	 * @return true if this variable depends on a bound table, else false
	 */
	public final boolean isBound(java.util.Vector boundTables)
			throws LeSelectException {
		// A bind join variable is never bound
		return false;
	} // END : isBound(java.util.Vector)

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanVariable#isGenerated(java.util.Vector)
	 */
	public final boolean isGenerated(java.util.Vector boundTables) {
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
	 * @see java.lang.Object#clone
	 */
	public Object clone() {
		PlanBindJoinVariableImpl theCopy;
		try {
			theCopy = (PlanBindJoinVariableImpl) super.clone();
		} catch (CloneNotSupportedException aCNSE) {
			throw new OptimizerException("CNSE! " + aCNSE);
		}
		// Both sides stay shared with the original; nothing is deep-copied.
		theCopy.leftVariable = this.leftVariable;
		theCopy.tableVariable = this.tableVariable;

		return theCopy;
	}

	/**
	 * Constructor
	 * 
	 * @param leftVariable
	 *            the input variable of the bind join (may be null)
	 * @param tableVariable
	 *            the variable of the bound table
	 */
	protected PlanBindJoinVariableImpl(PlanVariable leftVariable,
			PlanVariable tableVariable) {
		setType(tableVariable.getType());
		this.leftVariable = leftVariable;
		this.tableVariable = tableVariable;
	}

	protected PlanBindJoinVariableImpl(PlanVariable leftVariable,
			PlanVariable tableVariable, PlanTree planTree) {
		setType(tableVariable.getType());
		this.leftVariable = leftVariable;
		this.tableVariable = tableVariable;
		// Records in the tree that this variable is equivalent to its left input, right after the
		// fields are set.
		planTree.addEquivalency(this, leftVariable);
	}

	public String toAnnotationString() {
		// The left variable may be null; it is then left out.
		if (this.leftVariable == null) {
			return "BJV " + this.tableVariable.toAnnotationString();
		}
		return "BJV " + this.leftVariable.toAnnotationString() + "="
				+ this.tableVariable.toAnnotationString();
	}
} // END : PlanBindJoinVariableImpl
