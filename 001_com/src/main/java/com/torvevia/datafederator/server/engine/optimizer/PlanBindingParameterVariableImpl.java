/*
 * Represents a plan variable fed by a prepared-statement binding parameter and identified by its
 * query node and index. It reports itself as not constant, never bound and never generated.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.Set;
import java.util.Vector;

/**
 * Implementation of the <code>PlanBindingParameterVariable</code> interface.
 */
public class PlanBindingParameterVariableImpl extends PlanVariableImpl implements
        PlanBindingParameterVariable {

    private QueryNode queryNode;

    private int index;

    private String name;

    public PlanBindingParameterVariableImpl(QueryNode fromEntity, int index, String name,
            PlanTree planTree) {
        this.queryNode = fromEntity;
        this.index = index;
        this.name = name;

        this.setPlanTree(planTree);
    }

    public boolean isConstant() {
        return false;
    }

    public String toAnnotationString() {
        return this.toString();
    }

    public boolean doEquals(Object alter) {

        if (!(alter instanceof PlanBindingParameterVariableImpl)) {
            return false;
        }

        PlanBindingParameterVariableImpl theOther = (PlanBindingParameterVariableImpl) alter;

        // Only the query node and the index decide equality; the name is ignored, so two
        // parameters at the same position with different names compare equal.
        return this.queryNode.equals(theOther.queryNode) && this.index == theOther.index;
    }

    public int doHashCode() {
        final int prime = 31;
        // Folds the index and the query node's hash into the inherited hash with multiplier 31;
        // for inherited hash h, index 2 and node hash q the result is 31*(31*h+2)+q.
        int result = super.hashCode();
        result = prime * result + this.index;
        result = prime * result + ((this.queryNode == null) ? 0 : this.queryNode.hashCode());
        return result;
    }

    public String toString() {
        return "InputParameter " + this.name;
    }

    public boolean isBound(Vector boundTables) throws LeSelectException {
        return false;
    }

    public boolean isGenerated(Vector boundTables) throws LeSelectException {
        return false;
    }

    public int getType() {
        // The type is not stored: each call reads the column type at this index from the query
        // node's metadata.
        return this.queryNode.getMetaData().getColumnType(this.index);
    }

    public int getIndex() {
        return this.index;
    }

    public String getParameterName() {
        return this.name;
    }

    public Set getTables() {
        return null;
    }

}
