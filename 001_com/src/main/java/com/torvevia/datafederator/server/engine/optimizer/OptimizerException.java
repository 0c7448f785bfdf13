package com.torvevia.datafederator.server.engine.optimizer;

/**
 * This kind of exception is thrown when a non-recoverable internal error occurs during the optimization process.
 * 
 */
public class OptimizerException extends RuntimeException {

	/**
	 * Stays -1 when the one-argument constructor is used, meaning no code was given.
	 */
	private int errorCode = -1;

	/**
	 * Constructor.
	 */
	public OptimizerException(String theMessage) {
		// Unchecked, so it can leave methods that declare no exceptions; the prefix marks it as
		// internal in logs.
		super("Optimizer Internal Exception> " + theMessage);
	}

	/**
	 * Constructor.
	 */
	public OptimizerException(String theMessage, int theErrorCode) {
		super("Optimizer Internal Exception> " + theMessage);
		errorCode = theErrorCode;
	}

	/**
	 * Get the error code of the exception.
	 * 
	 * @return the error code
	 */
	protected int getErrorCode() {
		return errorCode;
	}

}
