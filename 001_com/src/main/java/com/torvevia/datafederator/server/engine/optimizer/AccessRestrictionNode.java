/*
 * Declares an access restriction: the restricted and optional plan variables of a named access,
 * the ways a restricted variable can be solved (constants, a cache node, pushed selections or a
 * plain mark), and queries on what remains unsolved, including text for exception messages.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QualifiedColumnName;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

public interface AccessRestrictionNode extends Cloneable
{
    /**
     * Returns the restricted variables that are not solved yet
     * (by constants, cache or pushed selections).
     */
    public List<PlanVariable> getUnsolvedVariables();

    public List<PlanVariable> getRestrictedVariables();
    
    public List<PlanVariable> getOptionalVariables();

    public void setBindingSolvedWithConstants(PlanVariable name, List<PlanEvalVariable> constantValues);

    public void setBindingSolved(PlanVariable var);

    public List<PlanVariable> getResolvedVariablesWithConstants() throws LeSelectException;

    public List<PlanVariable> getResolvedVariablesWithPushedSelection() throws LeSelectException;

    public void setBindingSolvedWithPushedSelection(PlanVariable boundVariable);

    public List<PlanEvalVariable> getSolutionWithConstants(PlanVariable solvedVariable) throws LeSelectException;

    /**
     * In AccessRestrictionImpl, leftBoundVariables are kept as the cache node's variables and
     * rightBoundVariables are the restricted variables the cache solves.
     */
    public void setBindingSolvedWithCache(CacheNode cacheNode, List<PlanVariable> leftBoundVariables, List<PlanVariable> rightBoundVariables);

    public CacheNode getCacheNode();

    public List<PlanVariable> getCacheNodeVariables();

    public List<PlanVariable> getResolvedVariablesWithCache();

    public boolean hasUnsolvedVariables();

    public boolean hasRestrictedVariables();

    public String getName();

    public String getRestrictedColumnsForExceptionPrinting();

    public List<QualifiedColumnName> getUnsolvedColumnsForPrinting();

    public String getRestrictedVariableName(PlanVariable boundVariable);

    /**
     * Returns a new restriction with the same variables and solutions; AccessRestrictionImpl
     * builds it by replaying each recorded solution.
     */
    public AccessRestrictionNode duplicate() throws LeSelectException;

    public void removeBinding(PlanVariable boundVariable);

    /**
     * In AccessRestrictionImpl, several distinct constants for one variable also make this true,
     * besides any cache solution.
     */
    public boolean isResolvedByCache() throws LeSelectException;

    public void setResolvedByCache(boolean resolveByCache);
}
