/*
 * Holds a dimension's cache reference, its join keys and its row count. Until the setters are
 * called, cardinality is 0 and the reference and key list are null.
 */
package com.torvevia.datafederator.server.engine.planinfo.info;

import java.util.List;

public class DimensionInfo {
	
	private String cacheRef;
	
	private List<JoinKeyInfo> joinKeyList;
	
	private int cardinality;

	public String getCacheRef() {
		return cacheRef;
	}

	public void setCacheRef(String cacheRef) {
		this.cacheRef = cacheRef;
	}

	public List<JoinKeyInfo> getJoinKeyList() {
		return joinKeyList;
	}

	public void setJoinKeyList(List<JoinKeyInfo> joinKeyList) {
		this.joinKeyList = joinKeyList;
	}

	public int getCardinality() {
		return cardinality;
	}

	public void setCardinality(int cardinality) {
		this.cardinality = cardinality;
	}
	
}
