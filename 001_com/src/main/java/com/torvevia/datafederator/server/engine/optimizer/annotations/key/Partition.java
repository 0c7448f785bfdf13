package com.torvevia.datafederator.server.engine.optimizer.annotations.key;

import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.Set;

/**
 * This class represents a partition with its keys.
 */
public class Partition {

    /**
     * A partition may have several keys created by the intersection of each
     * keys.
     */
    private TinySet<Key<VariableVDGNode>> keys;

    /**
     * The variables of the partition this is the join of all keys and thus
     * should remain 1:N.
     */
    private TinySet<VariableVDGNode> variables;

    /**
     * Intialize of new empty partition.
     */
    public Partition() {
        // Both sets start empty. toString needs at least one variable before it is called.
        keys = new TinySet<Key<VariableVDGNode>>();
        variables = new TinySet<VariableVDGNode>();
    }

    /**
     * Copy constructor.
     */
    public Partition(Partition input) {
        // This is a shallow copy. The sets are new, but the Key and VariableVDGNode objects are
        // shared with the input.
        keys = new TinySet<Key<VariableVDGNode>>();
        for (final Key<VariableVDGNode> key : input.getKeys()) {
            keys.add(key);
        }
        variables = new TinySet<VariableVDGNode>();
        for (final VariableVDGNode variable : input.getVariables()) {
            variables.add(variable);
        }
    }

    /**
     * Initialize partition with given keys and variables. On a partition, key
     * and variables MUST be valid.
     * 
     * @param keys
     * @param nodes
     * @throws LeSelectException
     */
    public Partition(TinySet<Key<VariableVDGNode>> keys, TinySet<VariableVDGNode> nodes)
            throws LeSelectException {
        // The given sets are kept by reference, not copied. Later changes through addKey or
        // addVariable are visible to the caller's sets.
        this.keys = keys;
        variables = nodes;
    }

    /**
     * @return Returns the keys.
     */
    public TinySet<Key<VariableVDGNode>> getKeys() {
        return keys;
    }

    /**
     * @param keys
     *            The keys to set.
     */
    public void setKeys(TinySet<Key<VariableVDGNode>> keys) {
        this.keys = keys;
    }

    /**
     * @param variables
     *            The variables to set.
     */
    public void setVariables(TinySet<VariableVDGNode> variables) {
        this.variables = variables;
    }

    /**
     * Compute list of Dominance link between two partitions.
     * 
     * @param source
     * @param target
     * @return Returns the links computed.
     */
    public static Set<DominanceLink> computeDominanceLink(Partition source, Partition target) {
        // Always returns an empty set, so callers see no dominance links.
        final Set<DominanceLink> links = new TinySet<DominanceLink>();
        /*
         * TODO: Nothing has been done here We need to check each key of source
         * and each key of target to see if there exists a key in target for
         * each source see if there is a dominant link on target.
         */
        return links;
    }

    /**
     * @return Returns the variables.
     */
    public TinySet<VariableVDGNode> getVariables() {
        return variables;
    }

    public void addKey(Key<VariableVDGNode> key) {
        keys.add(key);
    }

    public void addVariable(VariableVDGNode variable) {
        variables.add(variable);
    }

    @Override
    public String toString() {
        // Throws if variables is empty. Only the first variable's SQL name is shown.
        return variables.getElements().get(0).getPlanVariable().toSQLString();
    }
}
