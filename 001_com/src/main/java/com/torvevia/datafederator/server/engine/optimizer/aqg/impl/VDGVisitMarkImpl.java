/*
 * A VDG mark of type VISIT holding a visited flag that traversals can set and clear through
 * setVisited. The only constructor requires the starting value.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMarkType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGVisitMark;

public class VDGVisitMarkImpl implements VDGVisitMark {

	private boolean isVisited = false;

	public VDGVisitMarkImpl(boolean isVisited) {
		this.isVisited = isVisited;
	}

	public boolean isVisited() {
		return this.isVisited;
	}

	public VDGMarkType getType() {
		return VDGMarkType.VISIT;
	}

	public void setVisited(boolean isVisited) {
		this.isVisited = isVisited;

	}
	
	public String toString(){
		return "<mark type=\""+VDGMarkType.typeString(getType())+"\">"+this.isVisited+"</mark>";
	}

}
