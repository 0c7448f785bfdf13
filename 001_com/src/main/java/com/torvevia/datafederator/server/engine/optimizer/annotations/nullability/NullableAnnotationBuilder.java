/*
 * Plugs a NullableComputer into the generic bottom-up annotation builder, which calls the
 * computer's per-node-kind methods to produce NULLABLE annotations.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.nullability;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationBuilder;

/**
 * Builder to compute the Nullable annotation.
 */
public class NullableAnnotationBuilder extends BottomUpAnnotationBuilder<NullableAnnotation<PlanVariable>> {

    public NullableAnnotationBuilder() {
        super(new NullableComputer());
    }

}
