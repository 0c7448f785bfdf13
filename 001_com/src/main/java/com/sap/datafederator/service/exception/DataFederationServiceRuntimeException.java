package com.sap.datafederator.service.exception;

import com.torvevia.foundation.exception.UncheckedException;

/**
 * This class is the basis for runtime exceptions
 * of the data federation service.
 */
public class DataFederationServiceRuntimeException extends UncheckedException {

	/**
	 * Unchecked variant with the same constructor shapes as DataFederationServiceException, so
	 * callers can switch between them without changing arguments.
	 */
	private static final long serialVersionUID = 2840038446385449222L;

	/**
	 * Construct Exception using MessageResourcelocator. 
	 * All message added to locator.getResourceBundleID() will be available
	 * 
	 * @param locator the callers message locator info
	 * @param cause the Causing exception, if available
	 * @param messageId The message ID to display
	 * @param arguments words replacing placeholder in message
	 */
	public DataFederationServiceRuntimeException(
			MessageResourceLocator locator, 
			String messageId,
			Throwable cause, 
			Object... arguments) {
		// A Throwable passed as the third argument resolves to this overload and becomes the cause
		// instead of a message argument.
		super(locator.getResourceBundleID(), messageId, arguments, cause);
	}

	/**
	 * Construct Exception using MessageResourcelocator. 
	 * All message added to locator.getResourceBundleID() will be available
	 * 
	 * @param locator the callers message locator info
	 * @param messageId The message ID to display
	 * @param arguments words replacing placeholder in message
	 */
	public DataFederationServiceRuntimeException(
			MessageResourceLocator locator, 
			String messageId,
			Object... arguments) {
		// The locator is dereferenced immediately; a null locator throws NullPointerException
		// before the superclass sees the message id.
		super(locator.getResourceBundleID(), messageId, arguments);
	}

}
