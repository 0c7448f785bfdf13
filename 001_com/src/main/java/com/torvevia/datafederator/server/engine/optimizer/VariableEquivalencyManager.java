/*
 * Tracks which plan variables are known to be equal by grouping their VariableProxy objects into
 * equivalence classes. Every member of a class maps to one shared Set instance. The add method
 * merges two classes by moving the members of the smaller set into the larger one and re-pointing
 * their entries. This lets getDependents and areEquivalent answer from a single map lookup. Two
 * managers are equal when their maps are equal.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class VariableEquivalencyManager {
    /**
     * The main container for the equivalence classes. Associates variable
     * proxies to their equivalence class.
     */
    private Hashtable classes;

    VariableEquivalencyManager() {
        classes = new Hashtable();
    }

    public void add(PlanVariable leftVariable,
                    PlanVariable rightVariable) {
        VariableProxy leftVar = leftVariable.getVariableProxy();
        VariableProxy rightVar = rightVariable.getVariableProxy();

        Set theLeftVarSet = (Set) classes.get(leftVar);
        Set theRightVarSet = (Set) classes.get(rightVar);

        // Three cases need no merge. If neither variable is known, a new two-member class is
        // started. If only one is known, the other joins that class and is mapped to it.
        if (theLeftVarSet == null) {
            if (theRightVarSet == null) {
                Set theNewClass = new HashSet();
                theNewClass.add(leftVar);
                classes.put(leftVar, theNewClass);
                theNewClass.add(rightVar);
                classes.put(rightVar, theNewClass);
                return;
            } else {
                theRightVarSet.add(leftVar);
                classes.put(leftVar, theRightVarSet);
                return;
            }
        } else {
            if (theRightVarSet == null) {
                theLeftVarSet.add(rightVar);
                classes.put(rightVar, theLeftVarSet);
                return;
            }
        }

        // This is reached only when both variables already have classes. If they are already in
        // the same class, there is nothing to merge.
        if (theLeftVarSet.equals(theRightVarSet)) {
            return; // Nothing else to do,
        }

        // Add the smaller to the bigger to have a better complexity.
        Set theSmallSet, theBigSet;
        // On a tie the right set is moved. For example, left {a,b} and right {c,d,e} move a and b
        // into the right set, giving five members, and both entries are re-pointed to it.
        boolean leftIsSmaller = theLeftVarSet.size() < theRightVarSet.size();
        if (leftIsSmaller) {
            theSmallSet = theLeftVarSet;
            theBigSet = theRightVarSet;
        } else {
            theSmallSet = theRightVarSet;
            theBigSet = theLeftVarSet;
        }

        Iterator theSmallElems = theSmallSet.iterator();
        while (theSmallElems.hasNext()) {
            Object elt = theSmallElems.next();
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S(elt.getClass());
                TraceLog.S(elt);
            }
            VariableProxy theElement = (VariableProxy) elt;
            theBigSet.add(theElement);
            classes.put(theElement, theBigSet);
        }
    }

    private Set get(PlanVariable aVariable) {
        return (Set) classes.get(aVariable.getVariableProxy());
    }

    /**
     * Returns the variable wrapped by each proxy in the class, or an empty list when the variable
     * was never added.
     */
    List getDependents(PlanVariable variable) {
        List result = new ArrayList();
        Set quotientSet = get(variable);
        if (quotientSet != null) {
            Iterator it = quotientSet.iterator();
            while (it.hasNext()) {
                result.add(((VariableProxy) it.next()).variable);
            }
        }

        return result;
    }

    /**
     * Returns false whenever the left variable was never added, even if both arguments are the
     * same variable.
     */
    public boolean areEquivalent(PlanVariable leftVariable,
                                 PlanVariable rightVariable) {

        Set quotientSet = this.get(leftVariable);
        if (quotientSet != null && quotientSet.contains(rightVariable.getVariableProxy())) {
            return true;
        }
        return false;
    }

    public boolean equals(Object alter) {
        if (alter == this) {
            return true;
        }
        if (VariableEquivalencyManager.class.isInstance(alter)) {
            return this.classes.equals(((VariableEquivalencyManager) alter).classes);
        }
        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((classes == null) ? 0 : classes.hashCode());
        return result;
    }

}
