/*
 * Pairs a plan variable with the intervals of values it is constrained to, and derives such a
 * pairing from an evaluated variable bound to a constant. computeConstraintVariable turns the
 * constant into one equality term, wraps it in a disjunction made by the plan tree and asks that
 * disjunction for its intervals. A null result means no constraint could be derived.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.common.Interval;
import com.torvevia.datafederator.server.engine.common.Intervals;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

/**
 * A variable together with the intervals of values it is constrained to.
 */
public class ConstrainedVariable
{
    private PlanVariable variable;
    private Intervals    intervals;

    /**
     * Non calcule.
     */
    public static final int NOT_DEFINED = -1;

    public Intervals getIntervals()
    {
        return intervals;
    }

    public PlanVariable getVariable()
    {
        return variable;
    }

    public ConstrainedVariable(final PlanVariable aVariable,
                               final Intervals    theIntervals)
    {
        variable  = aVariable;
        intervals = theIntervals;
    }

    public long getNumberOfValues()
    {
        final long res = intervals.getNumberOfValues();
        // Unknown or infinite counts both collapse to NOT_DEFINED, so callers see -1 for either; a
        // finite count such as 3 is returned unchanged.
        return ((res == Interval.UNKNOWN)
                || (res == Interval.INFINITY))
                ? NOT_DEFINED : res;

    }

    public ConstrainedVariable duplicate(final PlanVariable var)
    {
        // The intervals are shared between the two variables.
        return new ConstrainedVariable(var, intervals);
    }

    public boolean isSingleValue()
    {
        return intervals.isSingleValue();
    }

    public static ConstrainedVariable computeConstraintVariable
        (final PlanTree planTree,
         final PlanEvalVariable evalVar)
        throws LeSelectException
    {
        final Expression exp = evalVar.getExpression();

        // Only constants that are neither null nor parameters give a constraint.
        if (exp.isConstant() && (!exp.isNullConstant()) && (!exp.isConstantParameter()))
        {
            final List newTerms = new ArrayList();
            // Requires the expression to be an ExpressionNAImpl, or the cast fails; the term ties
            // evalVar to the constant's value.
            final Term newTerm = ((ExpressionNAImpl) exp).constructEqualityTerm(evalVar, planTree);
            newTerms.add(newTerm);
            final Disjunction disj = planTree.createDisjunction(newTerms);

            // computes intervals from a disjunction.
            final Intervals dIntervals = disj.extractIntervals();
            // The disjunction may yield no intervals, in which case no constraint is reported.
            if (dIntervals == null)
            {
                return null;
            }
            else
            {
                return new ConstrainedVariable(evalVar, dIntervals);
            }
        }
        else
        {
            return null;
        }
    }

    @Override
    public String toString()
    {
        return "<CT > " + variable + "IT" + intervals + "<CT>";
    }

    @Override
    public Object clone()
    {
        Intervals newIntervals = null;
        // Unlike duplicate, the clone gets intervals from intervals.duplicate() rather than the
        // same reference, keeps the same variable, and leaves null intervals as null.
        if (intervals != null) newIntervals = intervals.duplicate();
        return new ConstrainedVariable(variable, newIntervals);
    }

    public String toAnnotationString()
    {
        // Unbounded or unknown counts print as nb=-1 here, via getNumberOfValues.
        return variable.toAnnotationString() + " nb=" + this.getNumberOfValues() ;
    }

}
