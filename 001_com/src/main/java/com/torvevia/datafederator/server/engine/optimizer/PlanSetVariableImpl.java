package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.semantic.TypeCheck;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

// the variables have to be of compatible types; this is checked when the metadata is set
class PlanSetVariableImpl extends PlanVariableImpl implements PlanSetVariable {

	/** Variables composing the set. */
	private PlanVariable[] variables;

	/**
	 * String representation
	 */
	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("SET VARIABLE{");
		for (int indexVars = 0; indexVars < variables.length; indexVars++) {
			final PlanVariable theVar = variables[indexVars];
			sb.append(theVar + "");
			if (indexVars < variables.length - 1) {
				sb.append(",");
			}
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Hashcode
	 */
	@Override
	public final int doHashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(variables);
		return result;
	}

	/**
	 * Equals
	 */
	@Override
	public final boolean doEquals(final Object alter) {
		if (this == alter) {
			return true;
		}
		// alter is also a setVariablePlan and size is the same
		if (PlanSetVariable.class.isInstance(alter)) {
			final PlanSetVariable alterVariable = (PlanSetVariable) alter;
			// if the number of variables are not the same, return false
			if (variables.length != alterVariable.getVariables().length) {
				return false;
			}
			// check if the variables are similar.
			for (int i = 0; i < variables.length; i++) {
				if (variables[i] == null ? alterVariable.getVariables()[i] != null
					: !((PlanVariableImpl) variables[i]).doEquals(alterVariable.getVariables()[i])) {
					return false;
				}
			}
		} else {
			// not a setVariablePlan
			return false;
		}
		// All the cases omitted return true
		return true;
	}

	@Override
	public final boolean isBound(final Vector boundTables) throws LeSelectException {
		final int nbVars = variables.length;
		for (int indexVars = nbVars - 1; indexVars >= 0; indexVars--) {
			final PlanVariable theVar = variables[indexVars];
			if (theVar != null && theVar.isBound(boundTables)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean isGenerated(final Vector boundTables) throws LeSelectException {
		final int nbVars = variables.length;

		for (int indexVars = nbVars - 1; indexVars >= 0; indexVars--) {
			final PlanVariable theVar = variables[indexVars];
			if (theVar != null && !theVar.isGenerated(boundTables)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Computes the size and the common type of the variables of the set.
	 * @throws LeSelectException if the variable types are incompatible
	 */
	private final void doCheckAndSetMetaData() throws LeSelectException {

		// Size becomes the largest member size; type becomes the common set-operation type of all
		// non-null members, folded in order; for example members with sizes 4 and 10 give size 10.
		int theSize = 0;
		// When every member is null, the size stays 0 and the type stays -1.
		int theType = -1;

		boolean metaDataSet = false;
		final int nbVariables = variables.length;
		for (int indexVars = 0; indexVars < nbVariables; indexVars++) {

			final PlanVariable theVariable = variables[indexVars];
			if (theVariable != null) {
				// size set to the biggest
				final int thisVarSize = theVariable.getSize();
				if (thisVarSize > theSize) {
					theSize = thisVarSize;
				}
				// if not the 1st variable, then check coherence between variable types
				final int thisVarType = theVariable.getType();
				if (metaDataSet) {
					if (thisVarType != theType) {
						final int theCommonType //
						= //
						TypeCheck.setOperationTypeConversion(theType, thisVarType);

						// A negative result means the types cannot be combined, which aborts
						// construction or setVariable.
						if (theCommonType < 0) {

							// cannot find common general type : so this object is not correctly
							// initialized
							final String msg = //
							"SETVAR: Type of data of one variable" + //
								"  is incompatible with the type of the other variables.";
							TraceLog.M("[OPT] WRONG SET VAR " + this + "msg:" + msg + "; indexVar=" + indexVars);
							throw NewOptimizerExceptionHelper.internalError(msg);
						}
						theType = theCommonType;
					}
				} else {
					theType = thisVarType;
					metaDataSet = true;
				}
			}
		}

		setSize(theSize);
		setType(theType);
	}

	@Override
	public final Set getTables() {
		// Union of the tables of all non-null members.
		final Set theResult = new HashSet();
		final int nbVars = variables.length;
		for (int indexVars = 0; indexVars < nbVars; indexVars++) {
			final PlanVariable theVar = variables[indexVars];
			if (theVar != null) {
				theResult.addAll(theVar.getTables());
			}
		}
		return theResult;
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		PlanSetVariableImpl theCopy;
		try {
			theCopy = (PlanSetVariableImpl) super.clone();
		} catch (CloneNotSupportedException aCNSE) {
			{
				throw new OptimizerException("CNSE! " + aCNSE);
			}
		}

		// The member array is copied so setVariable on the copy does not change the original.
		theCopy.variables = variables.clone();
		theCopy.setPlanTree(planTree);
		return theCopy;
	}

	@Override
	public final PlanVariable[] getVariables() {
		return variables;
	}

	@Override
	public final void setVariable(final int newVarIndex, final PlanVariable newVariable)
		throws LeSelectException {
		// The size and type are recomputed after each replacement, so they always reflect the
		// current members.
		variables[newVarIndex] = newVariable;
		doCheckAndSetMetaData();
	}

	/**
	 * @param someVariables the variables composing the set
	 * @param planTree the plan tree owning this variable
	 */
	protected PlanSetVariableImpl(final PlanVariable[] someVariables, final PlanTree planTree)
		throws LeSelectException {
		super();
		variables = someVariables;
		setPlanTree(planTree);
		doCheckAndSetMetaData();
	}

	@Override
	public String toAnnotationString() {
		// Shows only the first member, which must exist and be non-null; the same holds for
		// toSQLString.
		return "{" + variables[0].toAnnotationString() + ", ...}";
	}

	@Override
	public String toSQLString() {
	  return "{" + variables[0].toSQLString() + ", ...}";
	}
}
