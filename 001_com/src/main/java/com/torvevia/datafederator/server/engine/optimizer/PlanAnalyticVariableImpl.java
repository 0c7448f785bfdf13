package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.AnalyticFunctionRepository;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Default implementation of a Variable
 *
 *
 */
public class PlanAnalyticVariableImpl extends PlanVariableImpl implements PlanAnalyticVariable {
    private PlanVariable[] variables;
    private short functionId;
    private PlanVariable[] keys;
    private int[] orders;
    private boolean[] isInternalEval;

    /**
     * Constructor
     *
     * @param functionId
     *            id of the analytic function
     * @param inputVariables
     *            input variables of the function
     * @param isInternalEval
     *            internal evaluation flag per input variable
     * @param keys
     *            key variables
     * @param order
     *            order per key variable
     */
    PlanAnalyticVariableImpl(short functionId, PlanVariable[] inputVariables, boolean[] isInternalEval, PlanVariable[] keys,
            int[] order) throws LeSelectException {
        this.variables = inputVariables;
        this.functionId = functionId;
        this.isInternalEval = isInternalEval;
        this.keys = keys;
        this.orders = order;
    }

    /**
     *
     *
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanAnalyticVariable#getVariables()
     */
    public List getVariables() {
        List theResult = new ArrayList();

        for (int i = 0; i < this.variables.length; i++) {
            theResult.add(this.variables[i]);
        }

        return theResult;
    }

    /**
     *
     *
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanAnalyticVariable#inputVariablesCount()
     */
    public int inputVariablesCount() {
        return this.variables.length;
    }

    /**
     *
     *
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanAnalyticVariable#isInternalEval(int)
     */
    public boolean isInternalEval(int index) {
        // The per-input arrays share positions; an index beyond the array's length throws
        // ArrayIndexOutOfBoundsException.
        return this.isInternalEval[index];
    }

    /**
     *
     *
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanAnalyticVariable#keyVariablesCount()
     */
    public int keyVariablesCount() {
        return this.keys.length;
    }

    /**
     *
     *
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanAnalyticVariable#getOrder(int)
     */
    public int getOrder(int index) {
        return this.orders[index];
    }

    /**
     *
     *
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanAnalyticVariable#getKeyVariable(int)
     */
    public PlanVariable getKeyVariable(int index) {
        return this.keys[index];
    }

    /**
     *
     *
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanAnalyticVariable#getFunctionId()
     */
    public short getFunctionId() {
        return this.functionId;
    }

    /**
     * Implementation specific hash code.
     *
     * @return the hash code of this variable
     */
    public int doHashCode() {
        int theResult = 0;
        int nbVars = this.variables.length;
        // Each step rotates the running value left by one bit before mixing the next element, so
        // order counts: inputs (a, b) and (b, a) give different hashes. Null entries add nothing
        // except the rotation.
        for (int indexVars = nbVars - 1; indexVars >= 0; indexVars--) {
            // as it is a combination of a lot of values we do not want a cycle
            theResult = theResult << 1 | theResult >> 31;
            PlanVariable theVar = this.variables[indexVars];
            if (theVar != null)
                theResult ^= theVar.hashCode();
        }
        nbVars = this.keys.length;
        for (int indexVars = nbVars - 1; indexVars >= 0; indexVars--) {
            // as it is a combination of a lot of values we do not want a cycle
            theResult = theResult << 1 | theResult >> 31;
            PlanVariable theVar = this.keys[indexVars];
            if (theVar != null)
                theResult ^= theVar.hashCode();
        }
        // The orders and the evaluation flags are left out of the hash, though equals compares
        // them.
        theResult ^= this.functionId;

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
        // The test accepts any PlanAnalyticVariable, but the cast below needs this class; another
        // implementation would throw ClassCastException.
        if (PlanAnalyticVariable.class.isInstance(alter)) {
            PlanAnalyticVariableImpl alterVariable = (PlanAnalyticVariableImpl) alter;

            return this.functionId == alterVariable.getFunctionId()
                    && Arrays.equals(this.variables, alterVariable.variables)
                    && Arrays.equals(this.keys, alterVariable.keys) && Arrays.equals(this.orders, alterVariable.orders)
                    && Arrays.equals(this.isInternalEval, alterVariable.isInternalEval);
        }
        return false;
    }

    /**
     * Gets a String representation for debugging
     *
     * @return a String representation.
     */
    public final java.lang.String toString() {
        String s = "<Analytic ";
        s += AnalyticFunctionRepository.getFunctionName(this.functionId) + ":";
        for (int i = 0; i < this.variables.length; i++) {
            s += " " + this.variables[i];
        }
        s += ">";
        return s;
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
    public Object clone() {
        PlanAnalyticVariableImpl theCopy;
        try {
            theCopy = (PlanAnalyticVariableImpl) super.clone();
        } catch (CloneNotSupportedException aCNSE) {
            throw new OptimizerException("CNSE! " + aCNSE);
        }

        // The arrays are copied so that the clone's arrays can change on their own, yet the copies
        // still point to the same variable objects.
        theCopy.variables = this.variables.clone();
        theCopy.functionId = this.functionId;
        theCopy.keys = this.keys.clone();
        theCopy.orders = this.orders.clone();
        theCopy.isInternalEval = this.isInternalEval.clone();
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
     *                propagated from the input variables
     */
    public final boolean isBound(java.util.Vector boundTables) throws LeSelectException {
        int nbVars = this.variables.length;
        for (int indexVars = nbVars - 1; indexVars >= 0; indexVars--) {
            PlanVariable theVar = this.variables[indexVars];
            // True as soon as any non-null input is bound; with no inputs it is false.
            if (theVar != null && theVar.isBound(boundTables))
                return true;
        }
        return false;
    } // END : isBound (java.util.Vector) throws LeSelectException

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanVariable#isGenerated(java.util.Vector)
     */
    public final boolean isGenerated(java.util.Vector boundTables) throws LeSelectException {
        int nbVars = this.variables.length;
        for (int indexVars = nbVars - 1; indexVars >= 0; indexVars--) {
            PlanVariable theVar = this.variables[indexVars];
            // True only when every non-null input is generated; with no inputs it is true.
            if (theVar != null && !theVar.isGenerated(boundTables))
                return false;
        }
        return true;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanVariable#getTables()
     */
    public final java.util.Set getTables() {
        java.util.Set theResult = new java.util.HashSet();
        int nbVars = this.variables.length;
        for (int indexVars = 0; indexVars < nbVars; indexVars++) {
            // Unlike isBound, this does not skip null inputs.
            theResult.addAll(this.variables[indexVars].getTables());
        }
        return theResult;
    } // getTables

    public String toAnnotationString() {
        StringBuffer sb = new StringBuffer();
        sb.append(AnalyticFunctionRepository.getFunctionName(this.functionId).toUpperCase(Locale.ENGLISH)
                + "(");
        sb.append('{');
        // Shows the first input only, so it needs at least one input.
        sb.append(this.variables[0].toAnnotationString()).append(", ...");
        sb.append(")");
        return sb.toString();
    }
} // END : PlanAnalyticVariableImpl
