/*
 * Fixes the generic statistics to PlanVariable keys and a Long cardinality. The copy constructor
 * reuses the generic copy logic.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.statistics;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;

public class StatisticsAnnotation extends GenericStatisticsAnnotation<PlanVariable, Long> {

    public StatisticsAnnotation() {
        super();
    }

    public StatisticsAnnotation(final StatisticsAnnotation statAnnot) {
        super(statAnnot);
    }
}
