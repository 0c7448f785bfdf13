/*
 * Records, for one named target table, which plan variables must be bound (restricted) or may be
 * bound (optional), and tracks how each restricted variable gets solved: by constant values, by a
 * cache node, by pushed selections, or by a plain mark. Every restricted variable starts in the
 * unsolved list, and each setBinding method removes the variables it solves, so
 * hasUnsolvedVariables and the printing methods report what is left. Names for error text are kept
 * in a list that runs parallel to the restricted variables, by index. Most getters return fresh
 * copies, and duplicate rebuilds an equal object by replaying the recorded solutions.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QualifiedColumnName;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessRestrictionImpl implements AccessRestrictionNode
{
    private String name = null;

    private CacheNode cacheNode = null;

    /**
     * Cache-side variables given to setBindingSolvedWithCache as leftBoundVariables; null until
     * that call, which is why getCacheNodeVariables checks for null.
     */
    private List<PlanVariable> cacheVariables;

    /**
     * Restricted variables solved by the cache node; setBindingSolvedWithCache replaces this field
     * wholesale with the caller's list.
     */
    private List<PlanVariable> columnVariablesSolvedByCache = new ArrayList<PlanVariable>();

    /**
     * Constant values kept for each variable solved by constants, without repeated expressions;
     * its key set matches columnVariablesSolvedByConstants.
     */
    private Map<PlanVariable, List<PlanEvalVariable>> mapColumnVariablesSolvedByConstants;

    private List<PlanVariable> columnVariablesSolvedByConstants = new ArrayList<PlanVariable>();

    /**
     * Variables solved by pushed selections; adding one drops any constant solution recorded for
     * it.
     */
    private List<PlanVariable> columnVariablesSolvedByPushedSelections = new ArrayList<PlanVariable>();

    private List<PlanVariable> restrictedVariables = new ArrayList<PlanVariable>();

    private List<PlanVariable> optionalVariables = new ArrayList<PlanVariable>();

    /**
     * Starts as a copy of restrictedVariables and only shrinks as bindings are solved or removed.
     */
    private List<PlanVariable> unsolvedRestrictedVariables = new ArrayList<PlanVariable>();

    /**
     * Parallel to restrictedVariables: the name at index i belongs to the variable at index i. It
     * stays null for objects built from an array, and names are then derived on demand.
     */
    private List<String> restrictedVariablesNames = null;

    /**
     * Set directly or as a side effect of getResolvedVariablesWithCache; isResolvedByCache falls
     * back to it when its other checks fail.
     */
    protected boolean resolvedByCache = false;


    public AccessRestrictionImpl(String name, List<PlanVariable> initialRestrictedVariables, List<String> restrictedVariablesNames)
    {
        this.initializeAccessRestrictionImpl(name, initialRestrictedVariables, restrictedVariablesNames, null);
    }

    public AccessRestrictionImpl(String name, List<PlanVariable> initialRestrictedVariables,
            List<String> restrictedVariablesNames, List<PlanVariable> optionalVariables)
    {
        this.initializeAccessRestrictionImpl(name, initialRestrictedVariables, restrictedVariablesNames, optionalVariables);
    }

    /**
     * Shared by both list constructors. Duplicates in either input list are dropped with a trace
     * warning, so restrictedVariables and its names list always stay the same length.
     */
    private void initializeAccessRestrictionImpl(String name, List<PlanVariable> initialRestrictedVariables,
            List<String> restrictedVariablesNames, List<PlanVariable> optionalVariables)
    {
        this.name = name;
        this.restrictedVariables = new ArrayList<PlanVariable>();
        this.restrictedVariablesNames = new ArrayList<String>();
        this.optionalVariables = new ArrayList<PlanVariable>();

        if (initialRestrictedVariables != null)
        {
            for (int i = 0; i < initialRestrictedVariables.size(); i++)
            {
                PlanVariable restrictedVariable = initialRestrictedVariables.get(i);

                String restrictedName;
                // Without supplied names, a table column uses its column name and any other
                // variable its SQL text; with names, they are matched to the input variables by
                // position, so both input lists must follow the same order.
                if ((restrictedVariablesNames == null) || (restrictedVariablesNames.size() == 0))
                {
                    if (restrictedVariable instanceof PlanTableVariable)
                    {                        
                        restrictedName = ((PlanTableVariable)restrictedVariable).getColumnName();
                    }
                    else
                    {
                        restrictedName = restrictedVariable.toSQLString();
                    }
                }
                else
                {
                    restrictedName = restrictedVariablesNames.get(i);
                }

                // The first occurrence wins: for inputs [a, b, a], only a and b are kept, with the
                // names at positions 0 and 1.
                if (!this.restrictedVariables.contains(restrictedVariable))
                {
                    this.restrictedVariables.add(restrictedVariable);
                    this.restrictedVariablesNames.add(restrictedName);
                }
                else
                {
                    TraceLog.Warning("Ignoring bound for column " + restrictedName +
                            " since variable " + restrictedVariable.toAnnotationString() +
                            " is already bound for target table " + name);
                }
            }
        }

        if (optionalVariables != null)
        {
            for (int i = 0; i < optionalVariables.size(); i++)
            {
                PlanVariable opVariable = optionalVariables.get(i);

                // This name is only used in the warning below; optional variables get no entry in
                // restrictedVariablesNames.
                String opName;
                if ((restrictedVariablesNames == null) || (restrictedVariablesNames.size() == 0))
                {
                    if (opVariable instanceof PlanTableVariable)
                    {                        
                        opName = ((PlanTableVariable)opVariable).getColumnName();
                    }
                    else
                    {
                        opName = opVariable.toSQLString();
                    }
                }
                else
                {
                    // Finds the name by the variable's position among the restricted variables
                    // already stored above.
                    opName = getRestrictedVariableName(opVariable);
                }

                if (!this.optionalVariables.contains(opVariable))
                {
                    this.optionalVariables.add(opVariable);
                }
                else
                {
                    TraceLog.Warning("Ignoring optional for column " + opName +
                            " since variable " + opVariable.toAnnotationString() +
                            " is already optional for table " + name);
                }
            }
        }

        // Every restricted variable starts unsolved; optional variables are never put in the
        // unsolved list.
        this.mapColumnVariablesSolvedByConstants = new HashMap<PlanVariable, List<PlanEvalVariable>>();
        this.unsolvedRestrictedVariables = new ArrayList<PlanVariable>();
        this.unsolvedRestrictedVariables.addAll(this.restrictedVariables);
    }

    /**
     * Keeps the array as given, without removing duplicates, and leaves restrictedVariablesNames
     * null and optionalVariables empty.
     */
    public AccessRestrictionImpl(String name,
            PlanVariable[] initialRestrictedVariables)
    {
        this.name = name;
        this.restrictedVariables = new ArrayList<PlanVariable>();
        for (PlanVariable var : initialRestrictedVariables)
        {
            this.restrictedVariables.add(var);
        }
        this.mapColumnVariablesSolvedByConstants = new HashMap<PlanVariable, List<PlanEvalVariable>>();
        this.unsolvedRestrictedVariables = new ArrayList<PlanVariable>();
        this.unsolvedRestrictedVariables.addAll(this.restrictedVariables);
    }

    public CacheNode getCacheNode()
    {
        return this.cacheNode;
    }

    /**
     * Returns an empty list, not null, before any cache solution has been set.
     */
    public List<PlanVariable> getCacheNodeVariables()
    {
        ArrayList<PlanVariable> result = new ArrayList<PlanVariable>();
        if (this.cacheVariables != null)
        {
            result.addAll(this.cacheVariables);
        }
        return result;
    }

    public List<PlanVariable> getResolvedVariablesWithCache()
    {
        ArrayList<PlanVariable> result = new ArrayList<PlanVariable>();
        if (this.columnVariablesSolvedByCache != null)
        {
            result.addAll(this.columnVariablesSolvedByCache);
            // Reading these variables also sets resolvedByCache to true when any variable is
            // solved by the cache.
            if (!this.columnVariablesSolvedByCache.isEmpty())
            {
                setResolvedByCache(true);
            }
        }
        return result;
    }

    public List<PlanVariable> getResolvedVariablesWithConstants()
            throws LeSelectException
    {
        ArrayList<PlanVariable> result = new ArrayList<PlanVariable>();
        if (this.columnVariablesSolvedByConstants != null)
        {
            result.addAll(this.columnVariablesSolvedByConstants);
        }
        return result;
    }

    /**
     * Returns a String representing the list of unsolved bindings for
     * printing in a SelectException message.
     * Columns are printed with their bound names.
     */
    public String getRestrictedColumnsForExceptionPrinting()
    {
        StringBuffer sb = new StringBuffer();
        for (PlanVariable var : getUnsolvedVariables())
        {
            sb.append("'");
            sb.append(getRestrictedVariableName(var));
            sb.append("', ");
        }
        // Strips the trailing ", " after the last entry, so unsolved variables named a and b print
        // as 'a', 'b'.
        sb.delete(sb.length()-2, sb.length());
        return sb.toString();
    }

    public String getRestrictedVariableName(PlanVariable boundVariable)
    {
        if (this.restrictedVariablesNames != null)
        {
            // indexOf relies on PlanVariable equality, and the same index is then read from the
            // parallel names list.
            int index = this.restrictedVariables.indexOf(boundVariable);
            return this.restrictedVariablesNames.get(index);
        }
        else
        {
        	// restrictedVariablesNames is null when built from an array of variables
            if (boundVariable instanceof PlanTableVariable)
            {                
                PlanTableVariable tableVar = (PlanTableVariable)boundVariable;
                return tableVar.getColumnName();
            }
            
            return boundVariable.toSQLString();
        }
    }

    public List<PlanVariable> getUnsolvedVariables()
    {
        ArrayList<PlanVariable> result = new ArrayList<PlanVariable>();
        if (this.unsolvedRestrictedVariables != null)
        {
            result.addAll(this.unsolvedRestrictedVariables);
        }
        return result;
    }

    public List<PlanVariable> getRestrictedVariables()
    {
        ArrayList<PlanVariable> result = new ArrayList<PlanVariable>();
        if (this.restrictedVariables != null)
        {
            result.addAll(this.restrictedVariables);
        }
        return result;
    }

    public List<PlanVariable> getOptionalVariables()
    {
        ArrayList<PlanVariable> result = new ArrayList<PlanVariable>();
        if (this.optionalVariables != null)
        {
            result.addAll(this.optionalVariables);
        }
        return result;
    }

    /**
     * Returns an empty list for a variable that has no constant solution.
     */
    public List<PlanEvalVariable> getSolutionWithConstants(PlanVariable
                                                         solvedVariable)
            throws LeSelectException
    {
        ArrayList<PlanEvalVariable> result = new ArrayList<PlanEvalVariable>();
        List<PlanEvalVariable> solutions = this.mapColumnVariablesSolvedByConstants.get(solvedVariable);
        if (solutions != null)
        {
            result.addAll(solutions);
        }
        return result;
    }

    /**
     * Replaces any earlier cache solution, keeping references to the given lists rather than
     * copies, then removes the right-hand variables from the unsolved list. Variables solved by an
     * earlier cache call stay solved.
     */
    public void setBindingSolvedWithCache(CacheNode cacheNode, List<PlanVariable> leftBoundVariables, List<PlanVariable> rightBoundVariables)
    {
        this.cacheNode = cacheNode;
        this.cacheVariables = leftBoundVariables;
        this.columnVariablesSolvedByCache = rightBoundVariables;

        this.resolveVariables(this.columnVariablesSolvedByCache);
    }

    public void setBindingSolvedWithConstants(PlanVariable boundVariable,
                                            List<PlanEvalVariable> constantValues)
    {
        // Only the first constant solution for a variable counts; later calls for the same
        // variable are ignored unless a pushed selection has removed it in between.
        if (!this.columnVariablesSolvedByConstants.contains(boundVariable))
        {
            List<PlanEvalVariable> uniqueConstantValues = new ArrayList<PlanEvalVariable>();
            List<Expression> uniqueValues = new ArrayList<Expression>();

            // Repeats are detected by expression equality, keeping the first entry for each
            // expression: constants with expressions 1, 2, 1 leave two entries.
            for (PlanEvalVariable constantValue : constantValues)
            {
                Expression cstExp = constantValue.getExpression();
                if (!uniqueValues.contains(cstExp))
                {
                    uniqueValues.add(cstExp);
                    uniqueConstantValues.add(constantValue);
                }
            }

            this.mapColumnVariablesSolvedByConstants.put(boundVariable, uniqueConstantValues);
            this.columnVariablesSolvedByConstants.add(boundVariable);

            resolveVariable(boundVariable);
        }
    }

    public String getName()
    {
        return this.name;
    }

    public boolean hasUnsolvedVariables()
    {
        return this.unsolvedRestrictedVariables.size() > 0 ;
    }

    public boolean hasRestrictedVariables()
    {
        return this.restrictedVariables.size() > 0;
    }

    private void resolveVariables(List<PlanVariable> vars)
    {
        if (vars != null)
        {
            this.unsolvedRestrictedVariables.removeAll(vars);
        }
    }

    private void resolveVariable(PlanVariable var)
    {
        if (var != null)
        {
            this.unsolvedRestrictedVariables.remove(var);
        }
    }

    public void setBindingSolved(PlanVariable var)
    {
        resolveVariable(var);
    }

    /**
     * Builds the copy through the list constructor, then replays constants, cache and pushed
     * selections in that order, so a pushed selection again removes any constant solution as it
     * did here. Last, any variable still unsolved in the copy but solved here, for example through
     * setBindingSolved, is marked solved.
     */
    public AccessRestrictionNode duplicate() throws LeSelectException
    {
        AccessRestrictionImpl newRestriction = new AccessRestrictionImpl(
                this.name, this.restrictedVariables, this.restrictedVariablesNames, this.optionalVariables);

        for (PlanVariable var : this.mapColumnVariablesSolvedByConstants.keySet())
        {
            newRestriction.setBindingSolvedWithConstants(var, this.mapColumnVariablesSolvedByConstants.get(var));
        }

        if (this.cacheNode != null)
        {
            newRestriction.setBindingSolvedWithCache(this.cacheNode, this.cacheVariables, this.columnVariablesSolvedByCache);
        }

        for (PlanVariable var : this.columnVariablesSolvedByPushedSelections)
        {
            newRestriction.setBindingSolvedWithPushedSelection(var);
        }

        // Loops over the copy returned by getUnsolvedVariables, so calling setBindingSolved inside
        // the loop does not change the list being iterated.
        for (PlanVariable var : newRestriction.getUnsolvedVariables())
        {
            if (!this.unsolvedRestrictedVariables.contains(var))
            {
                newRestriction.setBindingSolved(var);
            }
        }

        return newRestriction;
    }

    public List<PlanVariable> getResolvedVariablesWithPushedSelection()
            throws LeSelectException
    {
        // Unlike the other getters, this returns the live list, so changes made by the caller
        // alter this restriction.
        return this.columnVariablesSolvedByPushedSelections;
    }

    public void setBindingSolvedWithPushedSelection(PlanVariable boundVariable)
    {
        // A pushed selection replaces a constant solution for the same variable, so
        // isResolvedByCache and getSolutionWithConstants no longer see those constants.
        if(!this.columnVariablesSolvedByPushedSelections.contains(boundVariable))
        {
            if(this.columnVariablesSolvedByConstants.contains(boundVariable))
            {
                this.mapColumnVariablesSolvedByConstants.remove(boundVariable);
                this.columnVariablesSolvedByConstants.remove(boundVariable);
            }
            this.columnVariablesSolvedByPushedSelections.add(boundVariable);
            resolveVariable(boundVariable);
        }
    }

    public void removeBinding(PlanVariable boundVariable)
    {
        // The name is removed by index before the variable itself, because once the variable is
        // gone indexOf can no longer find its position.
        if(this.restrictedVariablesNames != null)
        {
            int index = this.restrictedVariables.indexOf(boundVariable);
            if (index >= 0)
            {
                this.restrictedVariablesNames.remove(index);
            }
        }
        this.unsolvedRestrictedVariables.remove(boundVariable);
        this.restrictedVariables.remove(boundVariable);
        this.optionalVariables.remove(boundVariable);
    }

    /**
     * True when the cache solves any variable, or when some variable is solved by more than one
     * distinct constant: constants 1 and 2 for one variable give true, a single constant does not.
     * Otherwise the stored flag decides; the first check goes through
     * getResolvedVariablesWithCache, which also sets that flag.
     */
    public boolean isResolvedByCache() throws LeSelectException
    {
        if(getResolvedVariablesWithCache().size() > 0)
        {
            return true;
        }

        for(PlanVariable var : getResolvedVariablesWithConstants())
        {
            if(getSolutionWithConstants(var).size() > 1)
            {
                return true;
            }
        }
        return this.resolvedByCache;
    }

    public void setResolvedByCache(boolean resolveByCache)
    {
        this.resolvedByCache = resolveByCache;
    }
    

    public List<QualifiedColumnName> getUnsolvedColumnsForPrinting()
    {
        List<QualifiedColumnName> unsolvedColumns = new ArrayList<QualifiedColumnName>();
        for (PlanVariable unsolvedVar : this.unsolvedRestrictedVariables)
        {
            // Only table-column variables produce an entry; other unsolved variables are left out
            // of this list.
            if (unsolvedVar instanceof PlanTableVariable)
            {
                PlanTableVariable planTableVar = (PlanTableVariable)unsolvedVar;
                QueryTable table = planTableVar.getTable();
                QualifiedName qualifiedTableName = table.getQualifiedName();
                String tableAlias = table.getAlias();
                QualifiedColumnName qCN = new QualifiedColumnName(qualifiedTableName, tableAlias, planTableVar.getColumnName());
                unsolvedColumns.add(qCN);
            }
        }
        return unsolvedColumns;
    }
}
