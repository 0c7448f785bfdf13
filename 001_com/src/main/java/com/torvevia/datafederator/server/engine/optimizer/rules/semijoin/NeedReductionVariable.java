package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

import com.torvevia.datafederator.server.engine.optimizer.annotations.AnnotationFormatter;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

/**
 * Wrapper for a NewReducibleVariable instance. This class contains and compute all the additional information require
 * to perform the reduction computation.
 * 
 */
public class NeedReductionVariable
{

    
    /**
     * Reducible variable fields of the NeedReductionVariable instance.
     */
    private NewReducibleVariable reducibleVariable;

    /**
     * Minimal cardinality of the reducers. This reducer offest the reduction cost.
     */
    private long optimalReducerCard = 0;

    /**
     * Maximal absolute cadinality of the reducers that limits the totaltransfer cost
     * for the original planVariable input of the reducible variable instance.
     */
    private long maxProfitableReducerCard = 0;
    
    /**
     * Positive cost gain given by the use of the reduction variable.
     */
    private double transferCostGain = 0;

    /**
     * Constructor - Bind the wrapper to a NewReducibleVariable instance and update
     * its additional information.
     * 
     * @param rVar : the NewReducibleVariable instance.
     * @param optimalReducerCard : the minimal acceptable absolute cardinality of the reducers. 
     * @param maxProfitableReducerCard : the maxial acceptable absolute cardinality of the reducers.
     * @param tcg : the positive transfer cost gain given by the evaluation 
     * of the  reduction operations (reducers computation + reducing assignation)
     * @throws LeSelectInternalException
     */
    public NeedReductionVariable(NewReducibleVariable rVar, long optimalReducerCard, long maxProfitableReducerCard,double tcg)
            throws LeSelectInternalException
    {
        this.optimalReducerCard = optimalReducerCard;
        this.maxProfitableReducerCard = maxProfitableReducerCard;
        this.reducibleVariable = rVar;
        this.transferCostGain = tcg;
        
        // An optimal cardinality above the maximum is only traced; the instance is still built
        // with those values.
        if (optimalReducerCard > maxProfitableReducerCard && TraceLog.S.wouldTrace())
        {
            TraceLog.S("Incorrect need reduction :" + this.toString());
        }
    }

    /**
     * Return the transfer cost gain associated with the reducible variable. 
     * 
     * @return the positive cost gain.
     */
    public double getTransferCostGain()
    {
        return this.transferCostGain;
    }
    
    /**
     * Store the positif cost gain given by the evaluation of the reduction.
     * 
     * @param tcg : the transfer cost gain.
     */
    public void setTransferCostGain(double tcg)
    {
        this.transferCostGain = tcg;
    }
    
    /**
     * Return the NewReducibleVariable instance bound to the NeedReductionVariable instance.
     * 
     * @return the NewReducibleVariable field.
     */
    public NewReducibleVariable getReducibleVariable()
    {
        return this.reducibleVariable;
    }

    @Override
    public String toString()
    {
        // Intended for trace output only.
        return "NRV(" + AnnotationFormatter.getShortString(reducibleVariable) + ", optimalReducerCard=" + optimalReducerCard + ", maxProfitableReducerCard=" + maxProfitableReducerCard + ", tcg=" + this.transferCostGain + ")";
    }

    /**
     * Return the optimal reducer cardinality evaluation.
     * 
     * @return the cardinality of the reducing set.
     */
    public long getOptimalReducedCard()
    {
        // The getter names say "Reduced" but the fields hold the reducer cardinalities.
        return this.optimalReducerCard;
    }

    /**
     * Return the maximal reducer cardinality. The maximal cardinality is the maximal
     * absolute cardinality for the reducing variable that reduces the broadcasting of the
     * input data.
     * 
     * @return the cardinality of the reducing variable.
     */
    public long getMaxProfitableReducedCard()
    {
        return this.maxProfitableReducerCard;
    }
}
