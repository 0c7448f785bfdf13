package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsUtility;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceClass;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * compute the NeedReductionAnnotation type on CQG<BR>
 * requires:<BR>
 * the ReducibleAnnotation annotation<BR>
 * the VVDG
 * 
 */
public class ComputeNeedReduction implements BottomUpAnnotationComputer<NeedReductionAnnotation>
{
    private Map<Localization, SemiJoinParameters> semiJoinParams;

    public ComputeNeedReduction( Map<Localization, SemiJoinParameters> semiJoinParams )
    {
        this.semiJoinParams = semiJoinParams;
    }

    /**
     * Evaluates a localized root. It either marks every reducible variable as needing reduction or
     * returns an empty annotation. Tracing only records why the variables were dropped.
     */
    private NeedReductionAnnotation computeOnLocalized( CQGNode node ) throws LeSelectException
    {
        ReducibleAnnotation annotation = getReducibleAnnotation( node );
        Set<NewReducibleVariable> vars = annotation.getVariables();

        NeedReductionAnnotation nrAnn = new NeedReductionAnnotation();
        // With no reducible variables there is nothing to evaluate, and an empty annotation is
        // returned.
        if( vars.size() == 0 )
        {
            return nrAnn;
        }

        Localization localization = node.getLocalization();
        // the statistics about reference table
        StatisticsAnnotation soAnnotation = getStatisticsAnnotation( node );
        // The working copy is what computeSemiJoinEffect receives. soAnnotation keeps the node's
        // original cardinality for the ratio test and the transfer cost gain below.
        StatisticsAnnotation sAnnotation = new StatisticsAnnotation( soAnnotation );
        // the SemiJoinParameters
        SemiJoinParameters sjParams = semiJoinParams.get( localization );

        // if the cardinality is not available, all the reducible variables
        // are fully non significant
        if( !sAnnotation.isCardinalityAvailable() )
        {
            if( TraceLog.S.wouldTrace() )
            {
                TraceLog.S( "Remove all RVs (bad cardinality evaluation) " + vars + " " );
            }
            return nrAnn;
        }

        // check the minimum reducible table cardinality
        // if the cardinality is lower than the minimum cardinality
        // all the reducible variables are fully non significant
        if( sjParams.getMinCardinality() > sAnnotation.getCardinality().longValue() )
        {
            if( TraceLog.S.wouldTrace() )
            {
                TraceLog.S( "Remove all RVs (table to small) "
                            + vars
                            + " c="
                            + sAnnotation.getCardinality()
                            + " r="
                            + sjParams.getMinCardinality() );
            }
            return nrAnn;
        }

        // compute the statistics of the table after a semi join on all the reducible variables
        List<PlanVariable> factVars = new ArrayList<PlanVariable>();
        // cardinalities is filled in the same order as factVars, because computeSemiJoinEffect
        // pairs the two lists by position.
        List<Long> cardinalities = new ArrayList<Long>();
        for( NewReducibleVariable rVar : vars )
        {
            factVars.add( rVar.getOutputVar() );
            cardinalities.add( Long.valueOf( rVar.getReducedCard() ) );
        }
        // the statistics after a semi-join
        StatisticsAnnotation sjSAnnotation = StatisticsUtility.computeSemiJoinEffect( sAnnotation, factVars, cardinalities );

        // If the resulting statistics annotation is not available, all the reducible variables should
        // not be reduced
        if( !sjSAnnotation.isCardinalityAvailable() )
        {
            if( TraceLog.S.wouldTrace() )
            {
                TraceLog.S( "Remove all RVs (bad cardinality evaluation) "
                            + vars
                            + " "
                            + sjSAnnotation.getCardinality() );
            }
            return nrAnn;
        }
        // If the reduction factor is not enough, none of the reducible variables are significant
        long card = sjSAnnotation.getCardinality().longValue();
        // Adds need-reduction variables only when the original-to-semi-join cardinality ratio
        // reaches the reduction factor. Integer division truncates, so 1000/300 gives 3 and passes
        // a factor of 3.0. When card is 0 the test is skipped and no variable is added, which also
        // avoids a divide by zero.
        if( card != 0 && !( ( (soAnnotation.getCardinality().longValue()) / card ) < sjParams.getReductionFactor() ) )
        {
            // all RVar are fully significants, create NeedReductionVariables
            for( NewReducibleVariable rVar : vars )
            {
                long optimalReducedCard = rVar.getReducedCard();
                List<Long> aFactVarCard = new ArrayList<Long>();
                // Each variable's distinct count comes from the node's statistics before any
                // semi-join.
                aFactVarCard.add( Long.valueOf( sAnnotation.getNbOfDistinctValues( rVar.getOutputVar() ) ) );
                // The reduction factor is truncated to a long here, so a factor of 2.5 is passed
                // as 2.
                long maxProfitableReducedCard = StatisticsUtility
                        .getMaxDimensionalDistinctValues( (long)sjParams.getReductionFactor(), aFactVarCard );
                NeedReductionVariable nrVar = new NeedReductionVariable( rVar, optimalReducedCard, maxProfitableReducedCard,
                        computeLocalizedTransferCostGain( rVar.getCurrentCard(), rVar.getReducedCard(), soAnnotation
                                .getCardinality()
                                .longValue() ) );
                nrAnn.addVariable( nrVar );
            }

            if( TraceLog.S.wouldTrace() )
            {
                TraceLog.S( localization + ": list of NRVs " + vars );
            }
            return nrAnn;
        }
        else
        {
            if( TraceLog.S.wouldTrace() )
            {
                TraceLog.S( "Remove all RVs (not enough reductionFactor) "
                            + vars
                            + " "
                            + soAnnotation.getCardinality()
                            + "/"
                            + card );
            }
            return nrAnn;
        }
    }

    /**
     * Computes the Transfer Cost Gain for a localized node
     * 
     * @param currentCard
     *            the currentCard value in the reducible variable
     * @param reducedCard
     *            the evaluated reduced card value in the reducible variable
     * @param nodeCardinality
     *            cardinality of the node
     * @return the Transfer Cost Gain for a localized node
     */
    private double computeLocalizedTransferCostGain( long currentCard, long reducedCard, long nodeCardinality )
    {
        // Gain is the share of rows removed times the node cardinality. For example, currentCard
        // 100, reducedCard 20 and a node of 5000 rows give (1-0.2)*5000 = 4000. currentCard 0
        // yields an infinite or NaN double rather than an exception.
        return ( 1d - ( (double)reducedCard / currentCard ) ) * nodeCardinality;
    }

    @Override
    public NeedReductionAnnotation computeAQG( AQGCQGNodeImpl node ) throws LeSelectException
    {
        // if node is being localized, compute annotation for a localized node
        if( CQGUtil.isLocalizedRoot( node ) )
        {
            return computeOnLocalized( node );
        }
        ReducibleAnnotation rAnn = getReducibleAnnotation( node );
        NeedReductionAnnotation nrAnn = new NeedReductionAnnotation();

        Map<NeedReductionVariable, Long> inputNRV = new HashMap<NeedReductionVariable, Long>();
        Map<CQGNode, StatisticsAnnotation> inputStatistics = new HashMap<CQGNode, StatisticsAnnotation>();

        // calcul des stats des tables en entree
        List<PlanVariable> inputNrvVars = new ArrayList<PlanVariable>();
        // The first pass collects the output variables of every child's need-reduction variables.
        // It must complete before the node statistics are computed, since
        // computeAQGStatisticsAnnotation takes the full list.
        for( CQGNode child : node.getSubNodes() )
        {
            StatisticsAnnotation childStats = new StatisticsAnnotation( getStatisticsAnnotation( child ) );
            NeedReductionAnnotation childNRVAnn = getNeedReductionAnnotation( child );
            for( NeedReductionVariable rVar : childNRVAnn.getVariables() )
            {
                inputNrvVars.add( rVar.getReducibleVariable().getOutputVar() );
            }
            inputStatistics.put( child, childStats );
        }

        StatisticsAnnotation sAnn = StatisticsUtility.computeAQGStatisticsAnnotation( node, inputStatistics, inputNrvVars );

        // The second pass records each child variable's distinct count in the node's combined
        // statistics. This count is the baseline that computeTcgOnSemiJoin measures reductions
        // against. inputStatistics is overwritten with equal fresh copies.
        for( CQGNode child : node.getSubNodes() )
        {
            StatisticsAnnotation childStats = new StatisticsAnnotation( getStatisticsAnnotation( child ) );
            NeedReductionAnnotation childNRVAnn = getNeedReductionAnnotation( child );
            for( NeedReductionVariable rVar : childNRVAnn.getVariables() )
            {
                inputNRV.put( rVar, Long.valueOf( sAnn.getNbOfDistinctValues( rVar.getReducibleVariable().getOutputVar() ) ) );
            }
            inputStatistics.put( child, childStats );
        }

        // for each reducible variable, estimate the statistics after the semi-join
        // and sum the tcg of the children's need reduction variables
        for( NewReducibleVariable rVar : rAnn.getVariables() )
        {
            long reducedCard = rVar.getReducedCard();

            // compute the new statistics for the node

            Map<CQGNode, StatisticsAnnotation> tempStat = new HashMap<CQGNode, StatisticsAnnotation>();
            // Each reducible variable starts from its own copy of the children's statistics.
            // Without this copy, the semi-join effect of one variable would carry over into the
            // next.
            for( CQGNode child : node.getSubNodes() )
            {
                tempStat.put( child, new StatisticsAnnotation( inputStatistics.get( child ) ) );
            }

            double tcg = 0;
            long optimalReducedCard = 0;
            long maxProfitableReducedCard = 0;

            // The TreeMap orders the impacted leaves by CQGNode's ordering, so CQGNode must be
            // comparable or this map throws on the first put.
            Map<CQGNode, Map<PlanVariable, Long>> semijoins = new TreeMap<CQGNode, Map<PlanVariable, Long>>();

            List<EquivalenceClass<VariableVDGNode>> propagatedClasses = rVar.getPropagatedEqClassVar();
            // find the impacted table

            for( EquivalenceClass<VariableVDGNode> eqClass : propagatedClasses )
            {
                for( VariableVDGNode element : eqClass.getElements() )
                {
                    // Only elements of type 1 are cast to VVDGNode and used to find an impacted
                    // leaf. Other elements are ignored.
                    if( element.getType() == VDGNodeTypes.V )
                    {
                        CQGNode child = ( (VVDGNode)element ).getAQGLeaf();
                        Map<PlanVariable, Long> childSemiJoin = semijoins.get( child );
                        if( childSemiJoin == null )
                        {
                            childSemiJoin = new HashMap<PlanVariable, Long>();
                        }
                        // Every variable found in the propagated classes is semi-joined down to
                        // the same reducedCard. A variable that repeats within a leaf keeps a
                        // single entry.
                        childSemiJoin.put( element.getPlanVariable(), Long.valueOf( reducedCard ) );
                        semijoins.put( child, childSemiJoin );
                    }
                }
            }
            for( CQGNode impactedLeaf : semijoins.keySet() )
            {
                Map<PlanVariable, Long> varCards = semijoins.get( impactedLeaf );
                List<PlanVariable> vars = new ArrayList<PlanVariable>();
                List<Long> cardinalities = new ArrayList<Long>();
                for( PlanVariable var : varCards.keySet() )
                {
                    vars.add( var );
                    cardinalities.add( varCards.get( var ) );
                }

                StatisticsAnnotation newChildStat = StatisticsUtility
                        .computeSemiJoinEffect( tempStat.get( impactedLeaf ), vars, cardinalities );
                tempStat.put( impactedLeaf, newChildStat );
            }
            StatisticsAnnotation newStatAnnotation = StatisticsUtility.computeAQGStatisticsAnnotation( node, tempStat, inputNrvVars );

            // compute tcg diff on each child of RV in evaluation
            for( CQGNode child : node.getSubNodes() )
            {
                NeedReductionAnnotation childNRVAnn = getNeedReductionAnnotation( child );
                // find the child NRV
                for( NeedReductionVariable crVar : childNRVAnn.getVariables() )
                {
                    // initialCard is unboxed when passed on. A child variable missing from
                    // inputNRV, which is keyed by the child variables themselves, would throw a
                    // NullPointerException here.
                    Long initialCard = inputNRV.get( crVar );
                    // The tcg sums, over all child need-reduction variables, the relative drop in
                    // distinct values caused by this semi-join, weighted by the child variable's
                    // transfer cost gain.
                    tcg += computeTcgOnSemiJoin( initialCard, newStatAnnotation.getNbOfDistinctValues( crVar.getReducibleVariable()
                            .getOutputVar() ), ( (crVar.getTransferCostGain()) ) );
                }
                /*
                 * Take optimalReducedCard and maxProfitableReducedCard from the last subnode that has the variable
                 */
                NeedReductionVariable nrv = childNRVAnn.getNeedReductionVariable( rVar.getOutputVar() );
                if( nrv != null )
                {
                    optimalReducedCard = nrv.getOptimalReducedCard();
                    maxProfitableReducedCard = nrv.getMaxProfitableReducedCard();
                }
            }
            // Only a strictly positive gain makes the variable worth reducing. A zero or negative
            // sum drops it.
            if( tcg > 0 )
            {
                nrAnn.addVariable( new NeedReductionVariable( rVar, optimalReducedCard, maxProfitableReducedCard, tcg ) );
            }
        }
        return nrAnn;
    }

    /**
     * Result: (1 - outSJCard/outCard) * tcg. For example, 50 distinct values reduced to 10 on a
     * child variable with a gain of 2000 gives 0.8*2000 = 1600.
     */
    private double computeTcgOnSemiJoin( long outCard, long outSJCard, double tcg )
    {
        return ( 1d - ( (double)outSJCard / outCard ) ) * tcg;
    }

    /**
     * <B>computeUnion</B><BR>
     * The TransferCostGain of a rv after a semijoin on the outpur variable of a union is the sum of the transfer cost gain on all the input
     * variables of the union
     */
    @Override
    public NeedReductionAnnotation computeUnion( PlanNodeCQGNodeImpl node ) throws LeSelectException
    {
        // if node is being localized, compute annotation for a localized node
        if( CQGUtil.isLocalizedRoot( node ) )
        {
            return computeOnLocalized( node );
        }
        NeedReductionAnnotation nrAnn = new NeedReductionAnnotation();
        ReducibleAnnotation rAnn = getReducibleAnnotation( node );

        for( NewReducibleVariable rVar : rAnn.getVariables() )
        {
            double tcg = 0;
            // Long.MAX_VALUE marks "no child seen yet", so the first matching child sets both
            // values.
            long optimalReducedCard = Long.MAX_VALUE;
            long maxProfitableReducedCard = Long.MAX_VALUE;

            for( int i = 0; i < node.getSubNodes().size(); i++ )
            {
                NeedReductionAnnotation cnrAnn = getNeedReductionAnnotation( node.getSubNodes().get( i ) );
                // Relies on the union's output variable being a PlanSetVariable whose i-th
                // component belongs to the i-th subnode. The ordering of components and subnodes
                // must stay aligned.
                NeedReductionVariable childNRV = cnrAnn.getNeedReductionVariable( ( (PlanSetVariable)rVar.getOutputVar() )
                        .getVariables()[i] );

                if( childNRV != null )
                {
                    tcg += childNRV.getTransferCostGain();
                    // the maxProfitableReducedCard of the need reduction variable is the
                    // max of all the childs
                    if( maxProfitableReducedCard == Long.MAX_VALUE
                        || maxProfitableReducedCard < childNRV.getMaxProfitableReducedCard() )
                    {
                        maxProfitableReducedCard = childNRV.getMaxProfitableReducedCard();
                    }
                    // the optimalReducedCard is the min of all the childs
                    if( optimalReducedCard == Long.MAX_VALUE || optimalReducedCard > childNRV.getOptimalReducedCard() )
                    {
                        optimalReducedCard = childNRV.getOptimalReducedCard();
                    }
                }
            }
            // A union keeps the variable only if at least one input gains something.
            if( tcg > 0 )
            {
                nrAnn.addVariable( new NeedReductionVariable( rVar, optimalReducedCard, maxProfitableReducedCard, tcg ) );
            }
        }
        return nrAnn;
    }

    /***
     * ComputeAggregation:
     *                   
     *  The tcg is the sum of the child's tcg
     */
    @Override
    public NeedReductionAnnotation computeAggregation( PlanNodeCQGNodeImpl node ) throws LeSelectException
    {
        // if node is being localized, compute annotation for a localized node
        if( CQGUtil.isLocalizedRoot( node ) )
        {
            return computeOnLocalized( node );
        }
        return computeFromChildren( node );
    }

    /***
     * computeCacheOrStore: The tcg is the sum of the childs' tcg
     */
    @Override
    public NeedReductionAnnotation computeCacheOrStore( PlanNodeCQGNodeImpl node ) throws LeSelectException
    {
        // if node is being localized, compute annotation for a localized node
        if( CQGUtil.isLocalizedRoot( node ) )
        {
            return computeOnLocalized( node );
        }
        return computeFromChildren( node );
    }

    /***
     * computeCacheReference: There is no impact of a node on a CRg in the total transfer cost.
     */
    @Override
    public NeedReductionAnnotation computeCacheReference( PlanNodeCQGNodeImpl node ) throws LeSelectException
    {
        // A cache reference never reports any variable needing reduction, whatever its children
        // hold.
        return new NeedReductionAnnotation();
    }

    /***
     * computeBindQuery: The tcg is the sum of the childs' tcg
     */
    @Override
    public NeedReductionAnnotation computeBindQuery( PlanNodeCQGNodeImpl node ) throws LeSelectException
    {
        // if node is being localized, compute annotation for a localized node
        if( CQGUtil.isLocalizedRoot( node ) )
        {
            return computeOnLocalized( node );
        }
        return computeFromChildren( node );
    }

    /***
     * computeEmpty: There are no childs for an empty. The tcg is 0 so we return an empty NeedReductionAnnotation.
     */
    @Override
    public NeedReductionAnnotation computeEmpty( PlanNodeCQGNodeImpl node ) throws LeSelectException
    {
        // if node is being localized, compute annotation for a localized node
        if( CQGUtil.isLocalizedRoot( node ) )
        {
            return computeOnLocalized( node );
        }
        return computeFromChildren( node );
    }

    /***
     * computeFullOuterJoin: The tcg is the sum of the childs' tcg
     */
    @Override
    public NeedReductionAnnotation computeFullOuterJoin( PlanNodeCQGNodeImpl node ) throws LeSelectException
    {
        // if node is being localized, compute annotation for a localized node
        if( CQGUtil.isLocalizedRoot( node ) )
        {
            return computeOnLocalized( node );
        }
        return computeFromChildren( node );
    }

    /***
     * computeGroupBy: The tcg is the sum of the childs' tcg
     */
    @Override
    public NeedReductionAnnotation computeGroupBy( PlanNodeCQGNodeImpl node ) throws LeSelectException
    {
        // if node is being localized, compute annotation for a localized node
        if( CQGUtil.isLocalizedRoot( node ) )
        {
            return computeOnLocalized( node );
        }
        return computeFromChildren( node );
    }

    /***
     * computeOrderBy: The tcg is the sum of the childs' tcg
     */
    @Override
    public NeedReductionAnnotation computeOrderBy( PlanNodeCQGNodeImpl node ) throws LeSelectException
    {
        // if node is being localized, compute annotation for a localized node
        if( CQGUtil.isLocalizedRoot( node ) )
        {
            return computeOnLocalized( node );
        }
        return computeFromChildren( node );
    }

    /***
     * computeProjection: The tcg is the sum of the childs' tcg
     */
    @Override
    public NeedReductionAnnotation computeProjection( PlanNodeCQGNodeImpl node ) throws LeSelectException
    {
        // if node is being localized, compute annotation for a localized node
        if( CQGUtil.isLocalizedRoot( node ) )
        {
            return computeOnLocalized( node );
        }
        return computeFromChildren( node );
    }

    /***
     * computeScan: The tcg is the sum of the childs' tcg
     */
    @Override
    public NeedReductionAnnotation computeScan( PlanNodeCQGNodeImpl node ) throws LeSelectException
    {
        // if node is being localized, compute annotation for a localized node
        if( CQGUtil.isLocalizedRoot( node ) )
        {
            return computeOnLocalized( node );
        }
        return computeFromChildren( node );
    }

    /***
     * computeStarSemiJoin: The tcg is the sum of the childs' tcg
     */
    @Override
    public NeedReductionAnnotation computeStarSemiJoin( PlanNodeCQGNodeImpl node ) throws LeSelectException
    {
        // if node is being localized, compute annotation for a localized node
        if( CQGUtil.isLocalizedRoot( node ) )
        {
            return computeOnLocalized( node );
        }
        return computeFromChildren( node );
    }

    private ReducibleAnnotation getReducibleAnnotation( CQGNode node )
    {
        return (ReducibleAnnotation)node.getAnnotation( CQGAnnotationType.SJ_REDUCVARS );
    }

    private NeedReductionAnnotation getNeedReductionAnnotation( CQGNode node )
    {
        return (NeedReductionAnnotation)node.getAnnotation( CQGAnnotationType.SJ_NEEDREDUCVARS );
    }

    private StatisticsAnnotation getStatisticsAnnotation( CQGNode node )
    {
        return (StatisticsAnnotation)node.getAnnotation( CQGAnnotationType.STATISTICS_ANNOTATION );
    }

    /**
     * Used by the non-localized unary and pass-through node types. Each reducible variable's gain
     * is the sum of the gains of the children that carry the same variable. optimalReducedCard and
     * maxProfitableReducedCard come from the last such child in subnode order.
     */
    private NeedReductionAnnotation computeFromChildren( CQGNode node ) throws LeSelectException
    {
        NeedReductionAnnotation nrAnn = new NeedReductionAnnotation();
        ReducibleAnnotation rAnn = getReducibleAnnotation( node );

        for( NewReducibleVariable rVar : rAnn.getVariables() )
        {
            double tcg = 0;
            long optimalReducedCard = 0;
            long maxProfitableReducedCard = 0;

            for( CQGNode child : node.getSubNodes() )
            {
                NeedReductionAnnotation cnrAnn = getNeedReductionAnnotation( child );
                // Children are looked up by the parent's reducible variable itself, unlike the
                // union, which looks up by the component output variable.
                NeedReductionVariable childNRV = cnrAnn.getNeedReductionVariable( rVar );
                if( childNRV != null )
                {
                    tcg += childNRV.getTransferCostGain();
                    optimalReducedCard = childNRV.getOptimalReducedCard();
                    maxProfitableReducedCard = childNRV.getMaxProfitableReducedCard();
                }
            }
            // Variables with no positive child gain are left out, so parents see them as absent.
            if( tcg > 0 )
            {
                nrAnn.addVariable( new NeedReductionVariable( rVar, optimalReducedCard, maxProfitableReducedCard, tcg ) );
            }
        }
        return nrAnn;
    }

    /**
     * The TransferCostGain of a rv after a semijoin on the output variable is:
     * <OL>
     * <LI>On a localized node with cardinality Ctc, the gain function is: gain=Ctc*(1-rcv/cv)</LI>
     * <LI>In the general case of a node, the gain function of a RV and a semijoin on v is: dgd=1-scv/cv</LI>
     * </OL>
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationComputer#computeUnhandled(com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl)
     */
    @Override
    public NeedReductionAnnotation computeUnhandled( PlanNodeCQGNodeImpl node ) throws LeSelectException
    {
        return computeFromChildren( node );
    }

    @Override
    public CQGAnnotationType getAnnotationType()
    {
        return CQGAnnotationType.SJ_NEEDREDUCVARS;
    }
}
