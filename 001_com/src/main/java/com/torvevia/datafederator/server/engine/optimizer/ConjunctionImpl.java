package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Disjunctions form a set without duplicates, and variables holds the concatenated variable lists
 * of those disjunctions in insertion order, so a variable shared by several disjunctions appears
 * more than once. The cached hash code must be cleared whenever either vector may change.
 */
abstract class ConjunctionImpl
    implements Conjunction
{
    private boolean isHashCodeSet = false;
    private int hashCode;
    private Vector disjunctions;
    private Vector variables;

    /**
     * Gives subclasses access to the internal vector of disjunctions.
     *
     * @return The internal vector for disjunctions.
     */
    protected final Vector doGetDisjunctions()
    {
        // If this method is called, this means that the vector may be
        // modified.
        // In these case the hash code needs to be unset.
        isHashCodeSet = false;
        // The caller receives the live vector rather than a copy, so clearing the cached hash here
        // is the only thing keeping hashCode() in step with later edits.
        return disjunctions;
    }

    /**
     * Gives subclasses access to the internal vector of variables.
     *
     * @return The internal vector of the variables of this formula.
     */
    protected final Vector doGetVariables()
    {
        // If this method is called, this means that the vector may be
        // modified.
        // In these case the hash code needs to be unset.
        isHashCodeSet = false;
        return variables;
    }

    /**
     * Returns the number of disjunction that poses constraints on the
     * query's variables.
     *
     * @return the number of disjunctions (perhaps zero if none is specified).
     */
    @Override
    public final synchronized int countDisjunctions()
    {
        return disjunctions.size();
    }

    /**
     * Return the given disjunction.
     *
     * @param aDisjIndex The index of the desired disjunction. Must verify 0<=aDisjIndex<countDisjunctions().
     * @return a non null value implementing the disjunction
     */
    @Override
    public final synchronized Disjunction getDisjunction(int aDisjIndex)
    {
        return (Disjunction) disjunctions.get(aDisjIndex);
    }

    /**
     * Add a disjunction to the set.
     * Don't add a disjunction that's already there. (thus us contains())
     *
     * @param aDisjunction the disjunction to add, must no be null
     * @return true if the disjunction has been successfully added.
     */
    protected final boolean doAddDisjunction(Disjunction aDisjunction)
    {
        // contains() relies on Disjunction.equals, so an equal but distinct disjunction is
        // rejected and the vector stays duplicate-free.
        if (disjunctions.contains(aDisjunction))
        {
            return false;
        }

        // Since this is an effective addition, the hash code must be recomputed.
        isHashCodeSet = false;
        disjunctions.add(aDisjunction);
        // Variables are appended without removing duplicates. For example, adding a=5 and then a<b
        // gives variables [a, a, b].
        variables.addAll(aDisjunction.getVariables());
        return true;
    }

    /**
     * Removes a disjunction from the set and recomputes the variables.
     * <p>
     *
     * @param aDisjunction the disjunction to remove, must no be null
     * @return true if the disjunction has been successfully removed.
     */
    @Override
    public final synchronized boolean removeDisjunction(Disjunction aDisjunction)
    {
        if (disjunctions.contains(aDisjunction))
        {
            isHashCodeSet = false;

            // Variables cannot be removed one by one because another remaining disjunction may
            // still use the same variable. The vector is therefore rebuilt from the disjunctions
            // that are left.
            disjunctions.remove(aDisjunction);
            variables.clear();

            int nbDisjs = disjunctions.size();
            for (int indexDisjs = 0; indexDisjs < nbDisjs; indexDisjs++)
            {
                variables.addAll(((Disjunction) disjunctions.get(indexDisjs)).getVariables());
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the variables that appears in that formula.
     *
     * @return A non null list of variables that are relevant to the current
     * formula.
     */
    @Override
    public final List getVariables()
    {
        // This returns the live internal vector, and changes made through it do not clear the
        // cached hash code.
        return variables;
    }

    /**
     * Clone a conjunction, using the default clone() algorithm, but
     * taking cares of internal elements.
     *
     */
    @Override
    public Object clone()
    {
        ConjunctionImpl theCopy;

        try
        {
            // The shallow copy also carries over isHashCodeSet and hashCode. That is valid because
            // the cloned vectors start with the same contents.
            theCopy = (ConjunctionImpl) super.clone();
        }
        catch (CloneNotSupportedException aCNSE)
        {
            // Not expected; report it as an optimizer error anyway.
            throw new OptimizerException(aCNSE.toString());
        }

        // Each copy gets its own vectors so that later additions or removals do not affect the
        // other. The disjunction objects themselves are still shared.
        theCopy.disjunctions = (Vector) disjunctions.clone();
        theCopy.variables = (Vector) variables.clone();

        return theCopy;
    }

    /**
     * Returns true if and only if the given class is the same of this
     * object, and the disjunctions are equals.
     * <p>
     *
     * @param alter should not be null.
     */
    @Override
    public final boolean equals(Object alter)
    {
        if (alter == null)
        {
            // The argument cannot be null for an equality.
            return false;
        }
        else
            if (this == alter)
            {
                // Same object: no need to check deeper.
                return true;
            }
            else
                if (!(getClass().equals(alter.getClass())))
                {
                    // Different classes mean different elements
                    return false;
                }

        // From now on, the two classes are equal.
        ConjunctionImpl alterConj = (ConjunctionImpl) alter;

        // Different cached hashes prove inequality because equal disjunction sets produce the same
        // XOR value. Equal hashes prove nothing, so the full comparison still follows.
        if (isHashCodeSet && alterConj.isHashCodeSet && (hashCode != alterConj.hashCode))
        {
            // A quick test we can do because both hash codes are set.
            return false;
        }

        // The comparison is done as sets, so order is ignored. Calling doGetDisjunctions here
        // clears both cached hashes as a side effect.
        HashSet thisDisjs = new HashSet(doGetDisjunctions());
        HashSet alterDisjs = new HashSet(alterConj.doGetDisjunctions());
        return thisDisjs.equals(alterDisjs);
    }

    /**
     * Returns the hash code for this conjunction, that is the disjunction hash codes.
     * <p>
     *
     * @return The hash code own by that formula.
     */
    @Override
    public final int hashCode()
    {
        if (!(isHashCodeSet))
        {
            // The value is cached until one of the mutators or doGet accessors clears the flag.
            hashCode = computeHashCode();
            isHashCodeSet = true;
        }
        return hashCode;
    }

    /**
     * Extracts the set of all possible selections out of this formula.
     * Derives new selections from the existing ones through the
     * equalities between simple variables, e.g. for: select * from A, B where A.a=B.b
     *
     * @return A list of all possible selections that the optimizer could apply within that formula.
     */
    @Override
    public List computeExtendedSelections() throws LeSelectException
    {
        // Output list of extended selections
        List newSelections = new ArrayList();

        // Extract the set of all selection predicates
        List selections = new ArrayList();
        // Quotient set contains the quotient set of the equality graph (for equivalence classes)
        VariableQuotientSet quotientSet = new VariableQuotientSet();

        //-----------------------------
        // Extract the selections from the input formula
        // and also the quotient set from the input formula
        //-----------------------------

        // Scan all disjunctions: will find selections
        for (int index = 0; index < disjunctions.size(); index++)
        {
            Disjunction disjunction = (Disjunction) disjunctions.get(index);
            // A disjunction that mentions one variable, even several times (for example a=5 OR
            // a=7), counts as a single-variable selection.
            List variables = disjunction.getVariables();
            // Remove potential double to check if something is left
            Set distinctVariables = new HashSet(variables);
            // If the disjunction has only one variable, it is a selection
            if (distinctVariables.size() == 1)
            {
                // This is a selection
                selections.add(disjunction);
            }
            else if (disjunction.isEquality())
            {
                // Add the equality information to the quotient set
                Expression leftExpr = disjunction.getTerm(0).getLeftExpression();
                // Only the first term is read, which assumes that isEquality() holds only for a
                // disjunction with a single equality term.
                Expression rightExpr = disjunction.getTerm(0).getRightExpression();
                if (leftExpr.isSimpleVariable() && rightExpr.isSimpleVariable())
                {
                    // Equalities involving expressions such as a+1=b are not recorded, so no
                    // selections are derived through them.
                    quotientSet.add(leftExpr.getVariable(0), rightExpr.getVariable(0));
                }
            }
            // Process only equality predicates in the input set
        }

        // Trace log
        if (TraceLog.S.wouldTrace())
        {
            TraceLog.S("Extended selections for: " + this);
            TraceLog.S("Selections to consider:" + selections);
            TraceLog.S("Quotient set:" + quotientSet);
        }

        //-----------------------------
        // Now we have the list of selections and the quotient set
        // Create new selection predicates using the quotient set if possible
        //-----------------------------
        Iterator iterDisj = selections.iterator();
        while (iterDisj.hasNext())
        {
            // Each single-variable selection is copied once for every other variable in its
            // equivalence class. For example, with a=5 and a=b=c, this yields b=5 and c=5.
            Disjunction disjunction  = (Disjunction) iterDisj.next();
            // The variable of the selection predicate, e.g. "a=5"
            PlanVariable var = disjunction.getVariables().get(0);
            // Get all "equivalent" variables from the quotient set
            Set equiVars = quotientSet.get(var);
            if (equiVars == null)
            {
                // A variable that appears in no simple equality has nothing to propagate to.
                continue;
            }
            // Scan the set and replace by the equivalent variables
            Iterator iterVars = equiVars.iterator();
            while (iterVars.hasNext())
            {
                PlanVariable equiVar = (PlanVariable) iterVars.next();
                if (!equiVar.equals(var))
                {
                    // Duplicate the selection predicate before replacing its variable
                    Disjunction newDisjunction = disjunction.duplicate();
                    // Get a list of variables to replace: <var>
                    List oldVars = new ArrayList();
                    // Get a list of variables for replacing: <equiVar>
                    List newVars = new ArrayList(1);
                    // oldVars holds every variable occurrence in the selection, all of them the
                    // same variable, while newVars has only one entry.
                    oldVars.addAll(newDisjunction.getVariables());
                    newVars.add(equiVar);
                    if (TraceLog.S.wouldTrace())
                    {
                        TraceLog.S("Replacing " + oldVars + " by " + newVars);
                    }
                    // Replace the variable names
                    newDisjunction.replaceVariables(oldVars, newVars);
                    newSelections.add(newDisjunction);
                }
            }
        }

        if (TraceLog.S.wouldTrace())
        {
            TraceLog.S("New selections produced:" + newSelections);
        }
        return newSelections;
    }

    /**
     * Creates a new conjugate that has a given initial capacity, but does not
     * contain any disjunctions.
     *
     * @param nbOfDisjunctions the initial size to set.
     */
    protected ConjunctionImpl(int nbOfDisjunctions)
    {
        // The argument is only an initial capacity, and the conjunction starts with no
        // disjunctions.
        disjunctions = new Vector(nbOfDisjunctions);
        variables = new Vector();
    }

    /**
     * Creates a new conjugate that is empty (no variables, no disjuncts).
     */
    protected ConjunctionImpl()
    {
        disjunctions = new Vector();
        variables = new Vector();
    }

    /**
     * Printout the current conjunction.
     *
     * @return String with the variables and the formula.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(" VARS ");
        Iterator it = variables.iterator();
        while (it.hasNext())
        {
            sb.append(" " + it.next().toString() + ",");
        }
        sb.append(" FORMULA ");
        for (int i = 0; i < disjunctions.size(); i++)
        {
            if (i > 0)
            {
                sb.append(" AND ");
            }
            Disjunction d = (Disjunction) disjunctions.get(i);
            Iterator itb = d.getVariables().iterator();
            while (itb.hasNext())
            {
                sb.append(" " + itb.next().toString() + ",");
            }
            sb.append(((Disjunction) disjunctions.get(i)));
        }
        return sb.toString();
    }

    /**
     * Compute the hash code for this conjunction, that is the disjunction hash codes.
     * <p>
     *
     * @return The hash code own by that formula.
     */
    private final int computeHashCode()
    {
        int theResult = getClass().hashCode();
        int nbDisjs = disjunctions.size();

        for (int indexDisjs = 0; indexDisjs < nbDisjs; indexDisjs++)
        {
            // XOR is order-independent, which matches equals() comparing disjunction sets. Two
            // identical disjunctions would cancel out, but doAddDisjunction prevents duplicates.
            theResult ^= disjunctions.get(indexDisjs).hashCode();
        }
        return theResult;
    }

    /**
     * Returns the variables for which a disjunction rejects null values.
     */
    @Override
    public List getNullRejectedVariables()
    {
        List result = new ArrayList();

        int nbDisjs = disjunctions.size();
        for (int indexDisjs = 0; indexDisjs < nbDisjs; indexDisjs++)
        {
            Disjunction disj = (Disjunction) disjunctions.get(indexDisjs);
            Iterator iterVars = disj.getVariables().iterator();
            while (iterVars.hasNext())
            {
                PlanVariable var = (PlanVariable) iterVars.next();
                // A variable rejected by several disjunctions is added once for each of them, so
                // the result may contain duplicates.
                if (disj.rejectNull(var))
                {
                    result.add(var);
                }
            }
        }
        return result;
    }

    /**
     * Eliminates the terms made useless by the given null rejected variables.
     *
     * @return true if a disjunction was left without any term.
     */
    @Override
    public boolean eliminateIsNullPredicates(List nullRejectedVars) throws LeSelectException
    {
        // Set of disjunctions to be added
        List newDisjunctions = new ArrayList();
        // List of disjunctions to be removed
        List disjunctionsToRemove = new ArrayList();

        // Scan all disjunctions
        for (int i = 0; i < countDisjunctions(); i++)
        {
            Disjunction disj = getDisjunction(i);
            Disjunction newDisj = disj.eliminateTerms(nullRejectedVars);
            // A null result means that disjunction is left unchanged.
            if (newDisj != null)
            {
                if (newDisj.countTerms() == 0)
                {
                    // No term left in this disjunction: stop here
                    return true;
                }
                newDisjunctions.add(newDisj);
                disjunctionsToRemove.add(disj);
            }
        }

        // Scanning of disjunctions is finished: replace the changed ones
        for (int i = 0; i < newDisjunctions.size(); i++)
        {
            Disjunction newDisj = (Disjunction) newDisjunctions.get(i);
            Disjunction disj = (Disjunction) disjunctionsToRemove.get(i);
            // Replacements are applied only after the scan finishes, so the indexes used by
            // getDisjunction(i) do not shift during iteration. If the new disjunction equals one
            // already present, addDisjunction does not add it, so the count can shrink.
            removeDisjunction(disj);
            addDisjunction(newDisj);
        }

        return false;
    }

    /**
     * Gets the list of all disjunctions
     * that are simple equality predicates between variables or replicas.
     * for example | T.a = T_R1.a
     */
    @Override
    public List getSimpleVariableEqualityPredicates()
    {
        List result = new ArrayList();

        // Scan the disjunctions and collect possible candidates
        for (int i = 0; i < countDisjunctions(); i++)
        {
            Disjunction disj = getDisjunction(i);
            if (disj.isSimpleVariableEquality())
            {
                result.add(disj);
            }
        }
        return result;
    }

    /**
     * Enriches the quotient set given with informations from the SVE predicates set
     * (also called simple variable predicates)
     *
     * @param equiSet the equivalence quotient set to be enriched
     */
    @Override
    public void enrichEquiSet(VariableQuotientSet equiSet)
    {
        // Get the simple equality predicates
        List toAdd = getSimpleVariableEqualityPredicates();

        // Scans all these equality predicates and combines equiSet
        if (toAdd.size() > 0)
        {
            for (int i = 0; i < toAdd.size(); i++)
            {
                Disjunction disj = (Disjunction) toAdd.get(i);
                // Get the two equated variables from the equality
                List vars = disj.getVariables();
                // isSimpleVariableEquality is expected to guarantee exactly two variables, left
                // then right. Otherwise get(1) fails.
                equiSet.add((PlanVariable) vars.get(0), (PlanVariable) vars.get(1));
            }
        }
    }

    /**
     * Creates a string containing the SQL of all the disjunctions of
     * this predicate.
     *
     * @return string containing the SQL of disjunction
     */
    @Override
    public String toSQLString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < countDisjunctions(); i++)
        {
            if (i > 0)
            {
                sb.append(" AND ");
            }
            sb.append(getDisjunction(i).toSQLString());
        }
        return sb.toString();
    }
}
