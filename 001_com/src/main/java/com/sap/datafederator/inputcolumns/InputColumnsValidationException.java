/*
 * Checked exception for input-column validation, with messages resolved from the
 * inputcolumns_validation_service resource of this package. Callers choose between the two message
 * keys defined here.
 */
package com.sap.datafederator.inputcolumns;

import com.sap.datafederator.service.exception.DataFederationServiceException;
import com.sap.datafederator.service.exception.MessageResourceLocator;

public class InputColumnsValidationException extends DataFederationServiceException {

    private static final MessageResourceLocator LOCATOR = new MessageResourceLocator(
            InputColumnsValidationException.class.getPackage().getName(), "inputcolumns_validation_service");

    public static final String VIEW_NOT_FOUND_ID = "ViewNotFoundException";

    public static final String DF_EXCEPTION_ID = "DFException";

    private static final long serialVersionUID = 8658472981185939144L;

    public InputColumnsValidationException(String messageKey, Object... arguments) {
        super(LOCATOR, messageKey, arguments);
    }

    /**
     * Keeps exception as the cause alongside the message arguments.
     */
    public InputColumnsValidationException(String messageKey, Throwable exception, Object... arguments) {
        super(LOCATOR, messageKey, exception, arguments);
    }

}
