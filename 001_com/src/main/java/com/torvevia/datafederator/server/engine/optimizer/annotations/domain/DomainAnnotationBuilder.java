/*
 * Builds DOMAIN annotations for plan variables across a query graph, using a DomainComputer to
 * compute each node's annotation.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.domain;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationBuilder;

public class DomainAnnotationBuilder extends BottomUpAnnotationBuilder<DomainAnnotation <PlanVariable> > {
    
    public DomainAnnotationBuilder() {
        super(new DomainComputer());
    }
}
