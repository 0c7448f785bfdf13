package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.wrappers.Common.CommonWrapperException;

/**
 * A SapNW exception, just a specialized CommonWrapperException.
 * 
 */
public class SapNWBIWrapperException extends CommonWrapperException {
	/**
	 * Construction.
	 * 
	 * @param messageKey
	 *            for resource bundle
	 * @param arguments
	 *            for message formatting
	 */
	SapNWBIWrapperException(String messageKey, Object[] arguments) {
		// Every exception of this type is tagged with the wrapper's component, so the message key
		// is resolved in that component's resource bundle.
		super(SapNWBIWrapperExceptionHelper.COMPONENT, messageKey, arguments);
	}
	
	/**
	 * Construction.
	 * 
	 * @param messageKey for resource bundle
	 * @param arguments for message formatting
	 * @param t a Throwable 
	 */
	SapNWBIWrapperException(String messageKey, Object[] arguments, Throwable t) {
		super(SapNWBIWrapperExceptionHelper.COMPONENT, messageKey, arguments);
		// The cause is attached after construction because the parent constructor shown takes no
		// throwable.
		initCause(t);
	}
}
