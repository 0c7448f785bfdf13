package com.torvevia.datafederator.sourcedefiner.definers.sapnw.impl;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;

/**
 * Class used to throw Sap NW exception, when using Sap NW source definer.
 *
 */
public class SapNWException extends DataFederatorSourceDefinerException {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -2962659622726572234L;

    /** Fact table list is empty or could not be retrieved */
    static final String TYPE_FACT_TABLE_EMPTYORERROR_EXCEPTION = "FactTableEmptyErrorException";
   
    /**
     * SapNWException constructor
     * @param type Exception type
     */
    private SapNWException(String type) {
        // The type string is the message passed to the parent exception. The private constructor
        // means instances can only come from the factory methods here.
        super(type);
    }

    /**
     * @return a new fact table empty or error exception
     */
    static SapNWException createFactTableEmptyErrorException() {
        // Built with TYPE_FACT_TABLE_EMPTYORERROR_EXCEPTION, one type for both an empty result and
        // a failed fetch, so callers cannot tell the two apart from the type.
        SapNWException exception = 
            new SapNWException(TYPE_FACT_TABLE_EMPTYORERROR_EXCEPTION);
        return exception;
    }

}
