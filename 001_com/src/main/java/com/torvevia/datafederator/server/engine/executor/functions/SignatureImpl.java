package com.torvevia.datafederator.server.engine.executor.functions;

/**
 * One overload of a built-in function: its name, output type and ordered parameter types.
 */
public class SignatureImpl implements Signature {

	private int outputType;

	private String name;

	private int[] parametersTypes;

	/**
	 * @param outputType output type id
	 * @param name       function name
	 * @param argTypes   parameter type ids, in order
	 */
	public SignatureImpl(int outputType, String name, int[] argTypes) {
		this.outputType = outputType;
		this.name = name;
		// The array is kept, not copied, and getParametersTypes returns the same array, so a
		// caller's changes to it alter this signature.
		this.parametersTypes = argTypes;
	}

	public int getOutputType() {
		return this.outputType;
	}

	public int getParametersCount() {
		return this.parametersTypes.length;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getParameterType(int index) {
		// An index outside 0 .. getParametersCount() - 1 throws ArrayIndexOutOfBoundsException.
		return this.parametersTypes[index];
	}

	public int[] getParametersTypes() {
		return this.parametersTypes;
	}
}
