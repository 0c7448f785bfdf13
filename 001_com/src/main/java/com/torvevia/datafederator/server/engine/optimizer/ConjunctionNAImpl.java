package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.Condition;
import com.torvevia.datafederator.server.engine.ConditionalNode;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;
import java.util.Vector;

final class ConjunctionNAImpl extends ConjunctionImpl
{
    private final ExpressionTreeFactory expressionTreeFactory;

    /**
     * Add a disjunction to the set.
     * Don't add a disjunction that's already there. thus check for existance
     * with an us contains().
     * Note: the disjunction has to be a DisjunctionNAImpl.
     *
     * @param aDisjunction The disjunction to add, must no be null.
     * @return true if and only if the disjunction has been successfully added.
     * @exception LeSelectException if the disjunction is not a DisjunctionNAImpl.
     */
    @Override
    public final synchronized boolean addDisjunction(Disjunction aDisjunction)
        throws LeSelectException
    {
        if (!(aDisjunction instanceof DisjunctionNAImpl))
        {
            // Only DisjunctionNAImpl is accepted because toExpressionTree casts every stored
            // disjunction to it to get its conditional nodes.
            throw NewOptimizerExceptionHelper.internalError("Cannot add a disjunction that doesn't belong to the same analyzed query.");
        }

        return doAddDisjunction(aDisjunction);
    }

    /**
     * Transforms the current conjunction into an expression tree
     * Arguments indicate how to map variables to inputs.
     *
     * @param leftIndexes describes for each conditional node the indexes of the left variabes, left is 'main' input.
     * @param rightIndexes describes for each conditional node the indexes of the right variables, right is 'subquery' input.
     * @return The ET that matches the conjunction.
     */
    @Override
    public final synchronized ExpressionTree toExpressionTree(int [][][] leftIndexes,
                                                              int [][][] rightIndexes)
        throws LeSelectException
    {
        // Because of this call, the cached hash code is recomputed after conversion even though
        // nothing is modified.
        Vector theDisjunctions = doGetDisjunctions();
        int nbDisjs = theDisjunctions.size();
        // There is one row of conditional nodes per disjunction, in the same order as the
        // disjunctions. The index arrays must match this order.
        ConditionalNode [][] theCNodes = new ConditionalNode [nbDisjs][];
        int indexDisjs;
        for (indexDisjs = 0; indexDisjs < nbDisjs; indexDisjs++)
        {
            DisjunctionNAImpl theDisjunction = (DisjunctionNAImpl) theDisjunctions.get(indexDisjs);
            theCNodes[indexDisjs] = theDisjunction.getConditionalNodes();
        }

        return expressionTreeFactory.createConjunctionET(theCNodes,
                                                         leftIndexes, rightIndexes);
    }

    /**
     * Builds an empty conjunction.
     * <p>
     * Since the constructor itself does not append any disjunction, the next step
     * will be to append all necessary disjunctions to the conjunct (maybe none).
     * <p>
     *
     * @param anETF is the expression tree factory to be used to created expression trees on
     * this conjunction.
     */
    ConjunctionNAImpl(ExpressionTreeFactory anETF)
    {
        // The default superclass constructor runs and leaves both vectors empty.
        expressionTreeFactory = anETF;
    }

    /**
     * Builds a conjunction using an original formula. Adds all disjunctions from the
     * original formula so that this object corresponds exactly to the original formula.
     * <p>
     *
     * @param origin the operator that is using that element, should not be null, to
     *               associate furnishers to the inputs.
     * @param theCondition is an already parsed and generic formula to be optimized.
     * @param anETF is the expression tree factory to be used to created expression trees on
     *              this conjunction.
     * @param planTree is the plan tree to associate to expressions within the conjunct.
     * @exception LeSelectException if an unrecoverable error occured while
     *                              loading the formula.
     */
    ConjunctionNAImpl(Object     origin,
                      Condition  theCondition,
                      ExpressionTreeFactory anETF,
                      PlanTree planTree)
        throws LeSelectException
    {
        // The vectors are presized to the number of conjuncts in the condition.
        super(theCondition.getConjunctsCount());

        int      indexDisjs;
        Vector   theVariables = doGetVariables();
        Vector   theDisjunctions = doGetDisjunctions();

        expressionTreeFactory = anETF;

        // Now we have the basic informations, let's build the conjunction.
        int nbDisjs = theCondition.getConjunctsCount();
        for (indexDisjs = 0; indexDisjs < nbDisjs; indexDisjs++)
        {
            DisjunctionNAImpl theDisj = new DisjunctionNAImpl(origin,
                                                              theCondition,
                                                              indexDisjs,
                                                              anETF,
                                                              planTree);
            // Disjunctions are added directly, without the duplicate check in doAddDisjunction.
            // Equal conjuncts in the condition are therefore all kept, one per conjunct index.
            theDisjunctions.add(theDisj);
            theVariables.addAll(theDisj.getVariables());
        }
    }

    @Override
    public boolean isSatisfiable(List inputVars)
    throws LeSelectException
    {
    	for ( int i=0 ; i < countDisjunctions() ; i++ )
    	{
    		Disjunction disj = getDisjunction(i);
    		// The conjunction is satisfiable only if every disjunction is. An empty conjunction is
    		// satisfiable, and the loop stops at the first failure.
    		if (! (disj.isSatisfiable(inputVars))) return false;
    	}
    	return true;
    }

}
