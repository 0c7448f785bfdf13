/*
 * Connects a StatisticsComputer to a bottom-up annotation builder that produces
 * StatisticsAnnotation values.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.statistics;

import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationBuilder;

public class StatisticsAnnotationBuilder extends BottomUpAnnotationBuilder<StatisticsAnnotation> {
    public StatisticsAnnotationBuilder() {
        super(new StatisticsComputer());
    }
}
