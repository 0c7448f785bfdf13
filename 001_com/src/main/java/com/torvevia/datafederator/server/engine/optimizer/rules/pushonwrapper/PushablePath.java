package com.torvevia.datafederator.server.engine.optimizer.rules.pushonwrapper;

import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.UsefulXMLMetadata;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represent a rule that DSL sould respect to let this path be pushable by the method
 * pushJoinsOnWrappersRecursively()
 * For example : we consider the pushable join ab = bc --> c = cd --> d = de Imagine e is an
 * external table according to the DSL, this path should be seen as pushable
 */
class PushablePath {

    /**
     * Ordered root first, extremity last; it is never empty, since the constructor adds one node
     * and only additions follow, so getRoot and getExtremity never throw.
     */
    protected LinkedList<CQGNode> path;
    /**
     * Maps each table to the projection variables it lacks. Keys are created only by
     * addMissingProjection, so every listed table has at least one variable.
     */
    protected Map<CQGNode, List<PlanTableVariable>> incompleteTables;

    // we add a boolean value to know if we have to filter the path or not
    // (if one of the table of the path use a probleme wrapper)
    boolean isAccessible = true;
    /*
     * by default all the path with only one node have only outer joins on it. We'll need this
     * information when checking the necessity of inter-DS
     * copy on the path
     */
    boolean hasOnlyLoj = true;

    public PushablePath(CQGNode table) throws LeSelectException {
        incompleteTables = new HashMap<>();
        this.path = new LinkedList<>();

        path.add(table);
        // A single inaccessible table marks the whole path inaccessible, and nothing sets the flag
        // back to true.
        if (!UsefulXMLMetadata.isAccessible(table)) {
            isAccessible = false;
        }
        hasOnlyLoj = true;
    }

    /**
     * return the first node of the path
     * @return
     *          the first node in the path
     */
    public CQGNode getRoot() {
        return path.getFirst();
    }

    /**
     * return the last node of the path
     * @return
     *          the last node in the path
     */
    public CQGNode getExtremity() {
        return path.getLast();
    }

    /**
     * Add the table as a first node of the path.
     * Be carefull this method doesn't check if the first node is equals to the new table
     * @param newRoot
     */
    public void prolongBeforeRoot(CQGNode newRoot, boolean lastJoinIsLoj) throws LeSelectException {
        // Duplicates are not rejected here, so callers check contains first if a table must appear
        // only once.
        path.addFirst(newRoot);
        if (!UsefulXMLMetadata.isAccessible(newRoot)) {
            isAccessible = false;
        }
        // One inner join on the path clears hasOnlyLoj for good, and later outer joins do not
        // restore it.
        if (!lastJoinIsLoj) {
            hasOnlyLoj = false;
        }
    }

    /**
     * Add the path as a first nodes of this.path.
     * @param newRoot
     */
    public void prolongBeforeRoot(PushablePath newRoot, boolean lastJoinIsLoj) {
        // The other path's list is reused, not copied: this path's nodes are moved onto its end,
        // so newRoot ends up holding the merged path too. Example: newRoot a->b and this c->d give
        // a->b->c->d in both.
        LinkedList<CQGNode> newPath = newRoot.path;
        // This drains this.path, which is then replaced by the merged list below.
        while (!path.isEmpty()) {
            newPath.add(path.removeFirst());
        }

        this.path = newPath;
        // On a shared key the entry from newRoot replaces this path's list of missing variables;
        // the two lists are not merged.
        incompleteTables.putAll(newRoot.incompleteTables);
        isAccessible = isAccessible && newRoot.isAccessible;
        if (!lastJoinIsLoj) {
            hasOnlyLoj = false;
        }
    }

    /**
     * @return a set of tables that haven't all variables in the Projection of the query.
     */
    public Set<CQGNode> getIncompleteTables() {
        // This is a live view of the map's keys, so later addMissingProjection calls show up in
        // it.
        return incompleteTables.keySet();
    }

    public List<PlanTableVariable> getMissingProjections(CQGNode table) {
        // Returns null for a table that has no missing projection.
        return incompleteTables.get(table);
    }

    /**
     * Add a VDGNode to the incomplete table
     * @param t
     * @param v
     */
    public void addMissingProjection(CQGNode t, VVDGNode v) {
        List<PlanTableVariable> vs = incompleteTables.get(t);
        if (vs == null) {
            vs = new ArrayList<>();
            incompleteTables.put(t, vs);
        }
        // The cast assumes every table column's plan variable is a PlanTableVariable; any other
        // kind throws ClassCastException.
        vs.add((PlanTableVariable) v.getPlanVariable());
    }

    /**
     * @return the list of tables from this path. The path is given in the order of the tables
     * inside it, the root first and the extremity last.
     */
    public List<CQGNode> getTables() {
        // This is the internal list, not a copy, so changes made by the caller alter this path.
        return this.path;
    }

    /**
     * @return the path , the first table is on the left hand, and the last table is on the right
     * hand
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (CQGNode t : path) {
            sb.append(" --> " + t.getID());
        }
        return sb.toString();
    }

    /**
     * @param t
     * @return if the table is already used by this path or not
     */
    public boolean contains(CQGNode t) {
        return path.contains(t);
    }

    /**
     * @param o
     * @return true if other represent the same path
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PushablePath) {
            // Equality and hashCode depend only on the node order. The flags and missing
            // projections are ignored, so a->b and b->a are different paths.
            return this.path.equals(((PushablePath) o).path);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.path.hashCode();
    }

    /**
     * if all tables of this path are accessible then isAccesible is true
     * further details : this funtion must be updated with prolongBeforeRoot(table t) method
     * @return the boolean isAccessible : true if all tables are accessible, false if one of the
     *         tables is an external one
     */
    public boolean isAccessible() {
        return isAccessible;
    }

    /**
     * for further details see the update of the variable 'hasOnlyLoj' in the methods
     * pushJoinsOnWrappersRecursively and PushablePath(table t);
     * @return
     *          true if only outer joins
     *          false
     */
    public boolean hasOnlyLoj() {
        return hasOnlyLoj;
    }
}
