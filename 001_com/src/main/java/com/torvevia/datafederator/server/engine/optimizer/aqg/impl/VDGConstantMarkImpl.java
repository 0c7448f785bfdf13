/*
 * A VDG mark of type CONSTANT that carries a list of plan evaluation variables and a flag telling
 * whether the constants came from a filter. toString renders it as a mark element holding the
 * list's own string form.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGConstantMark;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMarkType;

import java.util.List;

public class VDGConstantMarkImpl implements VDGConstantMark {

	List<PlanEvalVariable>		constants;
	boolean	isByFilter = false;
	
	public VDGConstantMarkImpl(List<PlanEvalVariable> constants, boolean isByFilter) {
		// Stores the list as given, so later changes by the caller show through getConstant.
		this.constants = constants;
		this.isByFilter = isByFilter;
	}

	public List<PlanEvalVariable> getConstant() {
		return constants;
	}

	public VDGMarkType getType() {
		return VDGMarkType.CONSTANT;
	}

	public String toString() {
		return "<mark type=\"" + VDGMarkType.typeString(getType()) + "\">" + constants + "</mark>";
	}

	public boolean isByFilter() {
		return isByFilter;
	}
}
