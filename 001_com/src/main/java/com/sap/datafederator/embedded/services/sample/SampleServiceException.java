/*
 * Checked exception for the sample service, which resolves its message keys through the
 * sample_service resource of this package. DF_EXCEPTION_ID is the key used when an engine
 * exception is wrapped as the cause.
 */
package com.sap.datafederator.embedded.services.sample;

import com.sap.datafederator.service.exception.DataFederationServiceException;
import com.sap.datafederator.service.exception.MessageResourceLocator;

public class SampleServiceException extends DataFederationServiceException {

    private static final long serialVersionUID = 6413010101954923556L;
    private static final MessageResourceLocator LOCATOR = 
        new MessageResourceLocator( SampleServiceException.class.getPackage().getName(), 
                "sample_service" );

    /** {@value} = {@value} */
    public static final String DF_EXCEPTION_ID = "DFException";

    /**
     * Use this form to keep the underlying failure as the cause.
     */
    public SampleServiceException( String messageKey, Throwable cause, Object... arguments ) {
        super( LOCATOR, messageKey, cause, arguments );
    }

    public SampleServiceException( String messageKey, Object... arguments ) {
        super( LOCATOR, messageKey, arguments );
    }

}
