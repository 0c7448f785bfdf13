package com.torvevia.datafederator.wrappers.Common;

/**
 * An exception that is thrown when a wrapper configuration parameter
 * has a value that does not match its expected type.
 */
public class InvalidParameterException extends Exception {
	
	private String parameterName;
	private String expectedType;
	private String parameterValue;

	public InvalidParameterException(
			String parameterName, 
			String expectedType, 
			String parameterValue) {
		
		// The message quotes the raw value untrimmed, so stray spaces show up in the error.
		super("Error in wrapper configuration for parameter '" + parameterName + "': expected " + expectedType + ", found: '" + parameterValue + "'");
		
		this.parameterName = parameterName;
		this.expectedType = expectedType;
		this.parameterValue = parameterValue;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getExpectedType() {
		return expectedType;
	}

	public String getParameterValue() {
		return parameterValue;
	}

}
