package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryTable;

import java.util.List;
import java.util.Set;

/** {@code PlanVariable} implementation class.
 *
 */
abstract class PlanVariableImpl implements PlanVariable {
    /** variable size attribute.
     * @see {@link #getSize}.
     */
    private int size = 0;

    /** variable type attribute.
     * @see {@link #getType}.
     */
    private int type = 0;

    /** my unified pointer to optimizer. */
    protected PlanTree planTree;

    /** Proxy associated to this variable. Initialized to null, the proxy is built only when needed */
    protected VariableProxy variableProxy;

    /** {@inheritDoc} */
    @Override
    public void setPlanTree(final PlanTree planTree) {
        // doIsInferredBy reads this tree; while it is null, equals falls back to the other
        // variable's tree or to doEquals alone.
        this.planTree = planTree;
    }

    /** {@inheritDoc} */
    @Override
    public PlanTree getPlanTree() {
        return planTree;
    }

    /** {@inheritDoc} */
    @Override
    public int getSize() {
        return size;
    }

    /** Set the size atttribute.
     * @param newSize the query plan variable size.
     */
    protected void setSize(final int newSize) {
        this.size = newSize;
    }

    /** Set the type attribute.
     * @param newType type of the eval var.
     */
    protected void setType(final int newType) {
        this.type = newType;
    }

    /** {@inheritDoc} */
    @Override
    public int getType() {
        return type;
    }

    /** {@inheritDoc} */
    @Override
    public QueryTable getTable() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public final int countTables() {
        // Duplicate tables collapse in the set, so the count is of distinct tables.
        final Set theTables = getTables();
        return theTables.size();
    }

    /** {@inheritDoc} */
    @Override
    public abstract Set getTables();

    /** {@inheritDoc} */
    @Override
    public boolean isConstant() {
        return false;
    }

    /** Constructor.
     */
    protected PlanVariableImpl() {
    }

    /** {@inheritDoc} */
    @Override
    public final boolean equals(final Object alter) {
        // Rejects null before the subclass doEquals runs, so doEquals implementations need not
        // check for it.
        if (alter == null) {
            return false;
        }
        if (this == alter) {
            return true;
        }
        // Equal either structurally or because the plan tree reports the two as equivalent, so
        // equals can hold between different kinds of variable.
        return doEquals(alter) || doIsInferredBy(alter);
    }

    /** {@inheritDoc} */
    @Override
    public final int hashCode() {
        // hashCode only depends on doHashCode; equality through plan tree equivalence is not
        // reflected in the hash.
        return doHashCode();
    }

    /** Perform the real equals operation, without checking obvious aspects
     * (e.g. the object is this one).
     * @param alter variable to compare.
     * @return true iff the objects look like the same.
     */
    public abstract boolean doEquals(Object alter);

    /** Compute the real hash code object.
     * @return an int corresponding to the hashCode() method.
     */
    public abstract int doHashCode();

    /** {@inheritDoc} */
    @Override
    public VariableProxy getVariableProxy() {
        //Build the proxy only if not already present
        if(variableProxy == null) {
            // Built lazily on the first call and then reused, so every call returns the same proxy
            // for this variable.
            variableProxy = new VariableProxy(this);
        }
        return this.variableProxy;
    }

    /** Return true iff the given Object matches the type of this class.
     * @param alter Object to compare.
     * @return true iff the given Object can be inferred as this.
     */
    public boolean doIsInferredBy(final Object alter) {
        if (!(alter instanceof PlanVariable)) {
            return false;
        }
        PlanTree comparePlanTree;
        // Prefers this variable's tree and uses the other variable's tree only when this one is
        // unattached.
        if (planTree != null) {
            comparePlanTree = planTree;
        } else {
            // The cast requires alter to extend PlanVariableImpl; any other PlanVariable
            // implementation throws ClassCastException here.
            comparePlanTree = ((PlanVariableImpl) alter).planTree;
        }
        // With neither variable attached to a tree, no equivalence can be inferred.
        if (comparePlanTree != null) {
            return comparePlanTree.areEquivalent(this, (PlanVariable) alter);
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public PlanVariable searchEqualVariable(final List vars) {
        for (int i = 0; i < vars.size(); i++) {
            final PlanVariable current = (PlanVariable) vars.get(i);
            // Calls equals on the list element, so that element's doEquals and plan tree decide;
            // the first match in list order wins.
            if (current.equals(this)) {
                return current;
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanVariable#toAnnotationString()
     */
    @Override
    public String toAnnotationString() {
        // The default is the class name; subclasses override it to give a readable form.
        return this.getClass().getName();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanVariable#toSQLString()
     */
    @Override
    public String toSQLString() {
        // SQL form defaults to the annotation form unless a subclass overrides it.
        return this.toAnnotationString();
    }

}
