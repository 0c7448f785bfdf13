package com.torvevia.datafederator.server.engine.optimizer.annotations.statistics;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationBuilder;
import com.torvevia.datafederator.server.engine.optimizer.annotations.TopDownAnnotationBuilder;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/**
 * Each instance owns its own computers and builders. Needs must be decided top-down before
 * statistics are computed bottom-up.
 */
public class StatisticsUtility {
    private DecideNeededStatistics decideStatsComputer = new DecideNeededStatistics();
    private TopDownAnnotationBuilder<StatisticsAnnotation> dsbuilder = new TopDownAnnotationBuilder<StatisticsAnnotation>(decideStatsComputer);
    private StatisticsComputer statsComputer = new StatisticsComputer();
    private BottomUpAnnotationBuilder<StatisticsAnnotation> csbuilder = new BottomUpAnnotationBuilder<StatisticsAnnotation>(statsComputer);

    public StatisticsAnnotation computeStatistics(final CQGNode cqgNode, final List<PlanVariable> variables) throws LeSelectException {
        // Must run before the bottom-up pass, which fills the annotations this pass sets up.
        this.dsbuilder.buildAnnotationFrom(cqgNode, variables);
        this.csbuilder.buildAnnotationFor(cqgNode);
        return (StatisticsAnnotation) cqgNode.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
    }

    public static StatisticsAnnotation computeAQGStatisticsAnnotation(final AQGCQGNodeImpl node, final Map<CQGNode, StatisticsAnnotation> childrenAnnotation, final List<PlanVariable> outputStatistics) throws LeSelectException {
        final StatisticsUtility su = new StatisticsUtility();
        // Seeds the needed output columns so the decider sees which statistics are required.
        final StatisticsAnnotation statAnnot = new StatisticsAnnotation();
        for (final PlanVariable var : outputStatistics) {
            statAnnot.addEmptyColumnInfo(var);
        }
        su.decideStatsComputer.computeAQG(node, statAnnot);
        return su.statsComputer.computeAQG(node, childrenAnnotation, outputStatistics);
    }

    /**
     * Estimates statistics after semi-joining each fact variable with a dimension key of the given
     * distinct count. cardinalities.get(i) pairs with factVars.get(i). Returns the input unchanged
     * when estimation is not possible.
     */
    public static StatisticsAnnotation computeSemiJoinEffect(final StatisticsAnnotation initialStatistics,
                                                             final List<PlanVariable> factVars,
                                                             final List<Long> cardinalities) {
        final StatisticsAnnotation dupAnnot = new StatisticsAnnotation(initialStatistics);
        // Adds the reverse of every known fanout to the copy, so lookups from a join variable to
        // other columns work in both directions.
        updateFanouts(initialStatistics, dupAnnot);
        if (!dupAnnot.isCardinalityAvailable()) {
            return initialStatistics;
        }
        long card = dupAnnot.getCardinality();
        for (int i = 0; i < factVars.size(); i++) {
            PlanVariable var = factVars.get(i);
            long distValFactKey = dupAnnot.getNbOfDistinctValues(var);
            long distValDimKey = cardinalities.get(i).longValue();
            if (distValDimKey == GenericStatisticsAnnotation.NOT_AVAILABLE
                || distValFactKey == GenericStatisticsAnnotation.NOT_AVAILABLE) {
                // Bails out if either count is unknown.
                return initialStatistics;
            }
            // A dimension with at least as many values as the fact key filters nothing.
            if (distValDimKey > distValFactKey) {
                continue;
            }
            // Rows per fact-key value, at least 1. Example: card=1000, dv=100, dim=20 gives a
            // factor of 10 and card 200.
            double dupFactor = (double) card / (double) distValFactKey;
            dupFactor = Math.max(dupFactor, 1.0);
            card = (long) ((double) distValDimKey * dupFactor);
            List<ColumnInfo<PlanVariable>> colInfos = dupAnnot.getColumnsInfo();
            for (ColumnInfo<PlanVariable> colInfo : colInfos) {
                PlanVariable currVar = colInfo.getVariable();
                long initialDistValue = dupAnnot.getNbOfDistinctValues(currVar);
                // Skips the join variable and columns with unknown counts.
                if ((currVar.equals(var)) || initialDistValue == GenericStatisticsAnnotation.NOT_AVAILABLE) {
                    continue;
                }
                double fanout = dupAnnot.getFanout(var, currVar);
                if (fanout == GenericStatisticsAnnotation.NOT_AVAILABLE) {
                    fanout = getEstimatedFanout(distValFactKey,
                                                initialDistValue,
                                                dupAnnot.getCardinality());
                }
                long distVal = getEstimatedDistinctValue(fanout,
                                                         distValDimKey,
                                                         initialDistValue);
                // A column cannot have more distinct values than there are rows.
                distVal = Math.min(card, distVal);
                colInfo.setNbDistinctValues(distVal);
            }
            // The join variable takes the dimension's count. This is set after the other columns
            // are updated, because those updates use the old count.
            dupAnnot.setNbOfDistinctValues(var, distValDimKey);
        }
        dupAnnot.setCardinality(Long.valueOf(card));
        return dupAnnot;
    }

    /**
     * Product of the group-by distinct counts, capped at the node cardinality. Any unknown count
     * gives NOT_AVAILABLE. With no group-by variables the result is 1. The code assumes the node
     * has a statistics annotation.
     */
    public static long estimateGroupBy(final CQGNode node, final List<PlanVariable> gbVars) {
        StatisticsAnnotation statAnnot = (StatisticsAnnotation) node.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
        boolean isCardAvailable = statAnnot.isCardinalityAvailable();
        long distValueOfGbVars = 1;
        for (final PlanVariable gbVar : gbVars) {
            long nbDistinctValues = statAnnot.getNbOfDistinctValues(gbVar);
            if (nbDistinctValues == GenericStatisticsAnnotation.NOT_AVAILABLE) {
                distValueOfGbVars = GenericStatisticsAnnotation.NOT_AVAILABLE;
                break;
            }
            else {
                // The cap check after each multiply keeps the product from growing past the
                // cardinality.
                distValueOfGbVars *= nbDistinctValues;
                if ((isCardAvailable) && (distValueOfGbVars > statAnnot.getCardinality())) {
                    return statAnnot.getCardinality();
                }
            }
        }
        return distValueOfGbVars;
    }

    private static void updateFanouts(final StatisticsAnnotation statAnnot, final StatisticsAnnotation dupStatAnnot) {
        final List<FanoutInfo<PlanVariable>> fanoutInfos = statAnnot.getFanoutsInfo();
        for (final FanoutInfo<PlanVariable> fi : fanoutInfos) {
            dupStatAnnot.addReverseFanout(fi);
        }
    }

    /**
     * Scales newDistVal1 by the ratio distVal2 / distVal1.
     * 
     * @param card
     * @param distVal1
     * @param distVal2
     * @param newDistVal1
     * @param fanout12
     * @return <code>distVal2 * newDistVal1 / distVal1</code>
     */
    public static long getMinValueForReduction(final long card, final long distVal1, final long distVal2, final long newDistVal1, final double fanout12) {
        return distVal2 * newDistVal1 / distVal1;
    }

    /**
     * Divides distVal1 by the reduction ratio distVal2 / newDistVal2.
     * Returns 0 if one of distVal1, distVal2 or newDistVal2 is not positive.
     * 
     * @param card
     * @param distVal1
     * @param distVal2
     * @param newDistVal2
     * @param fanout12
     * @return <code>distVal1 * newDistVal2 / distVal2</code>
     */
    public static long getMaxValueForReduction(final long card, final long distVal1, final long distVal2, final long newDistVal2, final double fanout12) {
        final long value1;
        if (distVal1 > 0 && distVal2 > 0 && newDistVal2 > 0) {
            value1 = distVal1 * newDistVal2 / distVal2;
        }
        else {
            value1 = 0;
        }
        return value1;
    }

    /**
     * get maximum number of possible distinct values for a multidimensional fact table taking into account a reduction factor<br>
     * <br>
     * Starting from the maximum number of values (product of all column distinct values) and then dividing by a reduction factor.
     * 
     * @param reductionFactor
     *            factor to apply
     * @param factVars
     *            list of number of distinct values for the columns of the fact table
     * @return maximum number of distinct values for multidimensional fact table
     */
    public static long getMaxDimensionalDistinctValues(final long reductionFactor, final List<Long> factVars) {
        // Compute distinct values of fact
        BigInteger maxFactDistValues = BigInteger.ONE;
        for (int i = 0; i < factVars.size(); i++) {
            maxFactDistValues = maxFactDistValues.multiply(BigInteger.valueOf(factVars.get(i).longValue()));
        }
        // A BigInteger product avoids overflow while multiplying. longValue() keeps only the low
        // 64 bits if the quotient exceeds a long.
        final long maxDimDistValues = maxFactDistValues.divide(BigInteger.valueOf(reductionFactor)).longValue();
        return maxDimDistValues;
    }

    /**
     * Returns the nunber of distinct values of the column after an operation which applies a certain fanout number of times on a column.
     * The ratio of the new distinct value and the initial distinct value indicates the coverage.
     * The ratio of the number of remaining rows and the coverage shows the replication factor.
     * This method may initially appear as the reverse of some bounding formulas, but this one is different. It is based on a heuristic.
     * We assume that we can compute a so-called compensation factor which help us to compensate the fact that removing rows does not mean that all distinct values will diappear
     * For this, the current examined column starts being a perfect key, but its distinct values remain the same while the fanout reduces them
     * The closer the fanout is to 1 the more compensation impact we have.
     * @param fanout
     * @param noOfTimes
     * @param initialDistinctValue
     * @return estimated value of the new disctinct value
     */
    public static long getEstimatedDistinctValue(final double fanout, final long noOfTimes, final long initialDistinctValue) {
        final double statisticsConstant1 = .9;
        final double statisticsConstant2 = .004;
        long estDistValue = GenericStatisticsAnnotation.NOT_AVAILABLE;
        // Any nonpositive input, including -1, yields NOT_AVAILABLE.
        if (fanout > 0 && noOfTimes > 0 && initialDistinctValue > 0) {
            // The coverage estimation
            estDistValue = (long) Math.ceil(statisticsConstant1 * fanout * noOfTimes + statisticsConstant2 * initialDistinctValue);
            // Capped by both the original count and fanout*noOfTimes. Example: fanout=2, times=10,
            // initial=1000 gives ceil(18+4)=22, capped to 20.
            estDistValue = (long) Math.min(Math.min(estDistValue, initialDistinctValue), fanout * noOfTimes);
        }
        return estDistValue;
    }

    /**
     * Estimated fanout is min(dv2, card/dv1). Example: card=1000, dv1=100, dv2=5 gives 5. When dv1
     * is 0, the result is dv2.
     */
    public static double getEstimatedFanout(final long distinctValue1, final long distinctValue2, final long cardinality) {
        double estFanout = GenericStatisticsAnnotation.NOT_AVAILABLE;
        if (!(distinctValue1 == GenericStatisticsAnnotation.NOT_AVAILABLE || distinctValue2 == GenericStatisticsAnnotation.NOT_AVAILABLE || cardinality == GenericStatisticsAnnotation.NOT_AVAILABLE)) {
            if (distinctValue1 == 0) {
                estFanout = distinctValue2;
            }
            else {
                final double noOfDuplicates = (double) cardinality / (double) distinctValue1;
                estFanout = Math.min((double) distinctValue2, noOfDuplicates);
            }
        }
        return estFanout;
    }

    public static double getEstimatedFanout(final long distinctValue1, final long distinctValue2, final BigInteger cardinality) {
        double estFanout = GenericStatisticsAnnotation.NOT_AVAILABLE;
        if (!(distinctValue1 == GenericStatisticsAnnotation.NOT_AVAILABLE || distinctValue2 == GenericStatisticsAnnotation.NOT_AVAILABLE || cardinality == null)) {
            if (distinctValue1 == 0) {
                estFanout = distinctValue2;
            }
            else {
                // Integer division truncates before the conversion to double, unlike the long
                // overload.
                final double noOfDuplicates = cardinality.divide(BigInteger.valueOf(distinctValue1)).doubleValue();
                estFanout = Math.min((double) distinctValue2, noOfDuplicates);
            }
        }
        return estFanout;
    }
}
