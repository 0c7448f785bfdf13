/*
 * A runtime exception for the SAP BW wrapper. Its message comes from a message key and arguments,
 * resolved under the wrapper's shared COMPONENT.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.wrappers.Common.CommonWrapperRuntimeException;

public class SapNWBIWrapperRuntimeException extends CommonWrapperRuntimeException {

	SapNWBIWrapperRuntimeException(String messageKey, Object[] arguments) {
		super(SapNWBIWrapperRuntimeExceptionHelper.COMPONENT, messageKey, arguments);
	}

	/**
	 * The cause is attached with initCause after the superclass constructor has run.
	 */
	SapNWBIWrapperRuntimeException(String messageKey, Object[] arguments, Throwable t) {
		super(SapNWBIWrapperRuntimeExceptionHelper.COMPONENT, messageKey, arguments);
		initCause(t);
	}

}
