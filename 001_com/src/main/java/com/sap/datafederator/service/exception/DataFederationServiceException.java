package com.sap.datafederator.service.exception;

import com.torvevia.foundation.exception.CheckedException;

/**
 * Checked counterpart of DataFederationServiceRuntimeException; both take the bundle name from a
 * MessageResourceLocator so messages of one module share a properties file.
 */
public class DataFederationServiceException extends CheckedException {

	private static final long serialVersionUID = -2691426521862434512L;

	/**
	 * Construct Exception using MessageResourcelocator. 
	 * All message added to locator.getResourceBundleID() will be available
	 * 
	 * @param locator the callers message locator info
	 * @param cause the Causing exception, if available
	 * @param messageId The message ID to display
	 * @param arguments words replacing placeholder in message
	 */
	public DataFederationServiceException(
			MessageResourceLocator locator, 
			String messageId,
			Throwable cause, 
			Object... arguments) {
		// Arguments go before the cause here, unlike the parameter order; the cause may be null
		// when no underlying exception exists.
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
	public DataFederationServiceException(
			MessageResourceLocator locator, 
			String messageId,
			Object... arguments) {
		// Passing a Throwable as the last vararg picks the other constructor, not this one,
		// because a fixed Throwable parameter is the more specific match.
		super(locator.getResourceBundleID(), messageId, arguments);
	}
	
}
