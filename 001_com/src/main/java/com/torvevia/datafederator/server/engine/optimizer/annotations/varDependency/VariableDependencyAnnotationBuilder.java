package com.torvevia.datafederator.server.engine.optimizer.annotations.varDependency;

import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationBuilder;

/**Builds @VariableDependency annotations*/
public class VariableDependencyAnnotationBuilder extends BottomUpAnnotationBuilder<VariableDependencyAnnotation> {

	/**
	 * Builds an annotation builder attached to @VariableDependencyComputer
	 */
	public VariableDependencyAnnotationBuilder() {
		// Dependencies are computed bottom-up, so a node's inputs are annotated before the node
		// itself; the UI explain computer reads these annotations.
		super(new VariableDependencyComputer());
	}

}
