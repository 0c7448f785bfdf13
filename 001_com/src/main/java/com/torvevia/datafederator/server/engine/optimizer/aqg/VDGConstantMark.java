/*
 * Mark carrying a list of plan evaluation variables for a node, with a flag isByFilter.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;

import java.util.List;

public interface VDGConstantMark extends VDGMark
{

	/**
	 * @return the constant
	 */
	public List<PlanEvalVariable> getConstant();
	
	public boolean isByFilter();

}
