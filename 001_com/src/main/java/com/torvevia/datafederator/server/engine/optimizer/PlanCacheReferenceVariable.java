package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.Set;
import java.util.Vector;

/**
 * Variable referencing a cached plan variable; delegates to it.
 *
 *
 */
public class PlanCacheReferenceVariable extends PlanVariableImpl {

    private PlanVariable cacheVariable;

    public PlanCacheReferenceVariable(PlanVariable cacheVariable) {
        this.cacheVariable = cacheVariable;
    }

    /**
     * The variable this reference stands for; every query goes to it.
     */
    public PlanVariable getCacheReference() {
        return this.cacheVariable;
    }

    public boolean isBound(Vector boundTables) throws LeSelectException {
        return this.cacheVariable.isBound(boundTables);
    }

    public boolean isGenerated(Vector boundTables) throws LeSelectException {
        return this.cacheVariable.isGenerated(boundTables);
    }

    public Set getTables() {
        return this.cacheVariable.getTables();
    }

    public boolean doEquals(Object alter) {
        if (this == alter)
            return true;
        if (!(alter instanceof PlanCacheReferenceVariable))
            return false;
        // Two references are equal when their cached variables are equal, whether or not the
        // reference objects are the same.
        return this.cacheVariable.equals(((PlanCacheReferenceVariable) alter).getCacheReference());
    }

    public int doHashCode() {
        return this.cacheVariable.hashCode();
    }

    /**
     * String representation
     *
     * @return a String representation.
     */
    public String toSQLString() {
        return this.cacheVariable.toSQLString();
    }

    /**
     * Gets a String representation for debugging
     *
     * @return a String representation.
     */
    public String toString() {
        return "CACHE_REFERENCE: " + this.cacheVariable.toString();
    }

    /**
     * Gets the table (if any) this variable belongs to.
     *
     * @return the table (if any) this variable belongs to.
     */
    public QueryTable getTable() {
        return this.cacheVariable.getTable();
    }

} // END : PlanCacheReferenceVariable
