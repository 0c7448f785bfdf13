/*
 * Plugs ProjectedVarComputer into the generic top-down annotation traversal, so each node's
 * projected variables are derived from its parent's.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.projection;

import com.torvevia.datafederator.server.engine.optimizer.annotations.TopDownAnnotationBuilder;

public class ProjectedVarAnnotationBuilder extends TopDownAnnotationBuilder<ProjectedVarAnnotation> {

	public ProjectedVarAnnotationBuilder() {
		super(new ProjectedVarComputer());
	}
	
}
