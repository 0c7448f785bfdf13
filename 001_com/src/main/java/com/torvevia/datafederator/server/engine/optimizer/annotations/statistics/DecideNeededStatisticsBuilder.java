/*
 * Connects a DecideNeededStatistics instance to a top-down annotation builder so that the builder
 * produces StatisticsAnnotation values.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.statistics;

import com.torvevia.datafederator.server.engine.optimizer.annotations.TopDownAnnotationBuilder;

public class DecideNeededStatisticsBuilder extends TopDownAnnotationBuilder<StatisticsAnnotation> {
    public DecideNeededStatisticsBuilder() {
        super(new DecideNeededStatistics());
    }
}
