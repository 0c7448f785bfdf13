/*
 * A VDG mark of type REACHABLE that holds a reachability flag, which can be changed later. The
 * no-argument constructor starts it as reachable, and toString shows the flag inside a mark
 * element.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMarkType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGReachableMark;

public class VDGReachableMarkImpl implements VDGReachableMark {

	private boolean isReachable = true;
	
	public VDGReachableMarkImpl() {
		isReachable = true;
	}

	public VDGReachableMarkImpl(boolean isReachable) {
		this.isReachable = isReachable;
	}

	public boolean isReachable() {
		return this.isReachable;
	}

	public VDGMarkType getType() {
		return VDGMarkType.REACHABLE;
	}

	public void setReachable(boolean isReachable) {
		this.isReachable = isReachable;

	}
	
	public String toString(){
		return "<mark type=\""+VDGMarkType.typeString(getType())+"\">"+this.isReachable()+"</mark>";
	}

}
