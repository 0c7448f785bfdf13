/*
 * Describes one function overload: its name, output type and ordered parameter type ids.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

public interface Signature {
	
	public int getOutputType();
	
	public int getParametersCount();

	public String getName();
	
	public void setName(String name);
	
	public int getParameterType(int index);

	public int[] getParametersTypes();


}
