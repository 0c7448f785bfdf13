/*
 * A one-argument aggregate signature that maps one input type to one result type; for example, SUM
 * over INTEGER gives DECIMAL. AggregateFunction keys its signature map by this name plus the type
 * name of parameter 0.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.engine.executor.functions.Signature;

class AggregateFunctionSignature implements Signature {
	
	private String name; 
	
	private int argumentType;
	private int resultType;
	

	public AggregateFunctionSignature(int aggId, int argumentType, int resultType) {
		this.argumentType = argumentType;
		this.resultType = resultType;
		
		this.name = AggregateFunction.getName(aggId);		
	}
	

	public int getOutputType() {
		return this.resultType;
	}

	/**
	 * Only index 0 exists. Any other index returns -1 rather than throwing.
	 */
	public int getParameterType(int i) {
		if (i == 0 ) {
			return this.argumentType;
		}
		else {
			return -1;
		}
	}

	public int getParametersCount() {
		return 1;
	}

	public int[] getParametersTypes() {
		return new int[]{ this.argumentType };
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

}
