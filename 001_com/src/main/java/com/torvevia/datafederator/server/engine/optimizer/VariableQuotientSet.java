package com.torvevia.datafederator.server.engine.optimizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This object describes the quotient sets that represent equivalent variables.
 * 
 */
public class VariableQuotientSet {
    /**
     * The main container for the equivalence classes. Associates variables to
     * their equivalence class.
     */
    private Hashtable classes;

    /**
     * A default constructor create the initial empty dictionary.
     */
    public VariableQuotientSet() {
        classes = new Hashtable();
    }

    /**
     * A private constructor which allows the duplication of an initial
     * container
     * 
     * @param classes
     */
    private VariableQuotientSet(Hashtable classes) {
        this.classes = classes;
    }

    /**
     * A function to clone an existing quotient set
     */
    public Object clone() {
        // This is a shallow clone. The class Sets are shared, so a later add on either copy
        // mutates classes seen by both.
        return new VariableQuotientSet((Hashtable) classes.clone());
    }

    /**
     * Clean max the dictionary for all variables that are not in the variable
     * list.
     * 
     * @param variablesToKeep
     */
    public VariableQuotientSet produceReducedQuotientSet(List variablesToKeep) {
        // The new classes are fresh Sets per kept variable, so members are no longer shared
        // instances. Each set holds only the kept variables found through searchEqualVariable.
        Hashtable newClasses = new Hashtable();
        for (int i = 0; i < variablesToKeep.size(); i++) {
            PlanVariable var = (PlanVariable) variablesToKeep.get(i);
            Set eqClasses = get(var);
            Set newEqClasses = null;
            if (eqClasses != null) {
                newEqClasses = new HashSet();
                Iterator it = eqClasses.iterator();
                while (it.hasNext()) {
                    PlanVariable eqVar = (PlanVariable) it.next();
                    PlanVariable newEqVar = eqVar.searchEqualVariable(variablesToKeep);
                    if (newEqVar != null) {
                        newEqClasses.add(newEqVar);
                    }
                }
            }
            if (newEqClasses != null) {
                // Kept variables with no class are left out, while a class that shrinks to empty
                // is still stored.
                newClasses.put(var, newEqClasses);
            }
        }
        return new VariableQuotientSet(newClasses);
    }

    /**
     * Clean max the dictionary for all variables that are not in the first
     * variable list. The variables that are kept are replaced by the new ones
     * with similar index in the newVariables list.
     * 
     * @param variablesToKeepAndReplace
     * @param newVariables
     */
    public VariableQuotientSet produceDerivedQuotientSet(List variablesToKeepAndReplace,
                                                         List newVariables) {
        Hashtable newClasses = new Hashtable();
        for (int i = 0; i < variablesToKeepAndReplace.size(); i++) {
            PlanVariable var = (PlanVariable) variablesToKeepAndReplace.get(i);
            Set eqClasses = get(var);
            Set newEqClasses = null;
            if (eqClasses != null) {
                Iterator it = eqClasses.iterator();
                newEqClasses = new HashSet();
                while (it.hasNext()) {
                    PlanVariable eqVar = (PlanVariable) it.next();
                    // indexOf uses equals, so a variable is replaced by the entry at the same
                    // position in newVariables; both lists must align. For example, keep [a,b]
                    // with new [x,y] and class {a,b} gives x→{x,y}.
                    int index = variablesToKeepAndReplace.indexOf(eqVar);
                    if (index >= 0) {
                        newEqClasses.add(newVariables.get(index));
                    }
                }
            }
            if (newEqClasses != null) {
                // Add the variable only if it has an equivalence class.
                newClasses.put(newVariables.get(i), newEqClasses);
            }
        }
        return new VariableQuotientSet(newClasses);
    }

    public void merge(VariableQuotientSet eqSet) {
        Iterator it = eqSet.classes.keySet().iterator();
        List mergeVars = new ArrayList();
        while (it.hasNext()) {
            PlanVariable keyVar = (PlanVariable) it.next();
            // eqSet.get may resolve through references, but here keys come straight from the map,
            // so entry is non-null.
            Set entry = eqSet.get(keyVar);
            if (entry.size() == 0) {
                // This variable is on an empty eq class.
                // We still have to insert it if it's not yet present !

                Set previous = get(keyVar);
                if (previous == null) {
                    // The empty set object is inserted by reference, so it is shared with eqSet.
                    this.classes.put(keyVar, entry);
                }

            } else {
                Iterator iteq = entry.iterator();
                while (iteq.hasNext()) {
                    PlanVariable eqVar = (PlanVariable) iteq.next();
                    // mergeVars skips variables already joined, because each add unites the whole
                    // class and re-adding them would redo the same union.
                    if (!mergeVars.contains(eqVar)) {
                        this.add(keyVar, eqVar);
                        mergeVars.add(eqVar);
                    }
                }
            }
            mergeVars.add(keyVar);
        }
    }

    /**
     * Add 2 variables to the set of equivalent variables. Return the new set.
     * 
     * @param leftVar
     * @param rightVar
     */
    public Set add(PlanVariable leftVar,
                   PlanVariable rightVar) {
        Set theLeftVarSet = get(leftVar);
        Set theRightVarSet = get(rightVar);

        if (theLeftVarSet == null) {
            if (theRightVarSet == null) {
                Set theNewClass = new HashSet();
                theNewClass.add(leftVar);
                classes.put(leftVar, theNewClass);
                theNewClass.add(rightVar);
                classes.put(rightVar, theNewClass);
                return theNewClass;
            } else {
                theRightVarSet.add(leftVar);
                classes.put(leftVar, theRightVarSet);
                return theRightVarSet;
            }
        } else {
            if (theRightVarSet == null) {
                theLeftVarSet.add(rightVar);
                classes.put(rightVar, theLeftVarSet);
                return theLeftVarSet;
            }
        }

        // Set.equals is content equality, so two separate but equal classes are also treated as
        // already merged and stay separate instances.
        if (theLeftVarSet.equals(theRightVarSet)) {
            return theLeftVarSet; // Nothing else to do,
        }

        // Add the smaller to the bigger to have a better complexity.
        Set theSmallSet, theBigSet;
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
            PlanVariable theElement = (PlanVariable) theSmallElems.next();
            theBigSet.add(theElement);
            // Every moved member is re-pointed to the surviving set, so all members of a class
            // share one Set instance.
            classes.put(theElement, theBigSet);
        }

        return theBigSet;
    }

    /**
     * Retrieve the equivalent variable set of the given variable. Note that for
     * a reference variable, if the variable is not inserted in the equivalence
     * set map, the referenced variable is searched.
     * 
     * @param aVariable
     */
    public Set get(PlanVariable aVariable) {
        // A direct hit wins. Otherwise the lookup falls back to the plan tree's dependents, and
        // the first one with a class is used.
        Set result = (Set) classes.get(aVariable);
        if (result != null) {
            return result;
        }
        // Not directly, this may be caused by a reference.
        PlanTree planTree = aVariable.getPlanTree();
        if (planTree != null) {
            List equivalentVars = planTree.getDependents(aVariable);
            for (int i = 0; i < equivalentVars.size(); i++) {
                PlanVariable eqVar = (PlanVariable) equivalentVars.get(i);
                result = (Set) classes.get(eqVar);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * The equality of this data structure is the one of the quotient set and
     * not the physical one.
     */
    public boolean equals(Object alter) {
        if (alter == this) {
            return true;
        }
        if (VariableQuotientSet.class.isInstance(alter)) {
            // Map equality compares classes by content, not by Set identity.
            return classes.equals(((VariableQuotientSet) alter).classes);
        }
        return false;
    }

    /**
     * The hashcode is coherent with the implementation of the equals method.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((classes == null) ? 0 : classes.hashCode());
        return result;
    }

    public String toString() {
        return classes.toString();
    }

    public Set getReferencedVariables() {
        // This is the live key view, so removing from it removes entries from this quotient set.
        return classes.keySet();
    }
}
