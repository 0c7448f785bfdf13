/*
 * Bundles a disjunction with an integer id, a changeable weight and a set of referenced operands
 * so a rule can track and re-weight disjunctions together; toString prints id, weight and
 * references for tracing.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.Disjunction;

import java.util.Set;

//It is only used for easier manipulation of the rule

class DisjunctionInfo {
    private int id;
    private Disjunction disj;
    private int weight;
    /**
     * Kept as the set passed to the constructor, so later changes by the caller show through
     * getReferencedOperands.
     */
    private Set refs;

    DisjunctionInfo(int id, int weight, Disjunction disjunction, Set refs) {
        this.id = id;
        this.weight = weight;
        this.disj = disjunction;
        this.refs = refs;
    }

    int getId() {
        return id;
    }

    int getWeight() {
        return weight;
    }

    void setWeight(int weight) {
        this.weight = weight;
    }

    Disjunction getDisjunction() {
        return disj;
    }

    /**
     * The id and reference set stay the same when the disjunction is replaced.
     */
    void setDisjunction(Disjunction d) {
        this.disj = d;
    }
    Set getReferencedOperands() {
        return this.refs;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("(d" + id + ": ");
        sb.append("weight = " + weight);
        sb.append(", refs = " + refs + ")");
        return sb.toString();
    }
}
