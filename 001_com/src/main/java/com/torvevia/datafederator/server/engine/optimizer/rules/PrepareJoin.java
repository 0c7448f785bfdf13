/*
 * Holds the pipe-chain cost and under-hash store info for a join being prepared, plus two flag
 * arrays, indexed by join side, saying where a store or virtual store node must be added.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

class PrepareJoin {
	PipeChainInfo pipeChainInfo;
	UnderHashStoreInfo storeInfo;
	
	boolean[] addStoreNodeFlags;
	boolean[] addVirtualStoreNodeFlags;
	
	PrepareJoin( PipeChainInfo pipeChainInfo, UnderHashStoreInfo storeInfo, boolean[] addStoreNodeFlags, boolean[] addVirtualStoreNodeFlags ){
		this.pipeChainInfo= pipeChainInfo;
		this.storeInfo    = storeInfo;
		
		this.addStoreNodeFlags        = addStoreNodeFlags;
		this.addVirtualStoreNodeFlags = addVirtualStoreNodeFlags;
	}

	/**
	 * side indexes the arrays directly, so it must lie within their length.
	 */
	boolean mustAddStore( final int side ){
		return addStoreNodeFlags[side];
	}
	boolean mustAddVirtualStore( final int side ){
		return addVirtualStoreNodeFlags[side];
	}

	void setPipeChainInfo(PipeChainInfo pipeChainInfo) {
		this.pipeChainInfo = pipeChainInfo;
	}

	void setStoreInfo(UnderHashStoreInfo storeInfo) {
		this.storeInfo = storeInfo;
	}
}
