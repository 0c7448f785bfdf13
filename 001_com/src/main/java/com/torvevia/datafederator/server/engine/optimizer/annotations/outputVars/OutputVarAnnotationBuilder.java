/*
 * Wires an OutputVarComputer into the bottom-up annotation builder, so that building from a CQG
 * root produces OUTPUT_VARS annotations.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.outputVars;

import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationBuilder;

public class OutputVarAnnotationBuilder
    extends BottomUpAnnotationBuilder<OutputVarAnnotation>
{
    public OutputVarAnnotationBuilder()
    {
        super(new OutputVarComputer());
    }
}
