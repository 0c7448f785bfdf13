/*
 * Reports a failed type conversion under the shared LeSelectExceptionHelper component. Each
 * constructor picks one of four message keys according to which details the caller has. Integer
 * type codes are turned into names with LeSelectTypes.typeName before they are stored as message
 * arguments.
 */
package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.server.util.typeconversions.ConversionException;

public class LeSelectConversionException extends LeSelectException {
    private static final String TYPE_CONVERSION_ERROR_1 = "TYPE_CONVERSION_ERROR_1";

    private static final String TYPE_CONVERSION_ERROR_2 = "TYPE_CONVERSION_ERROR_2";

    private static final String TYPE_CONVERSION_ERROR_3 = "TYPE_CONVERSION_ERROR_3";

    private static final String REPORTED_CONVERSION_ERROR = "REPORTED_CONVERSION_ERROR";

    /**
     * The argument array holds the value, then the source type name, then the target type name.
     */
    public LeSelectConversionException(Object value, int fromType, int toType) {
        super(LeSelectExceptionHelper.COMPONENT, TYPE_CONVERSION_ERROR_1, new Object[] {
            value, LeSelectTypes.typeName(fromType), LeSelectTypes.typeName(toType)
        });
    }

    public LeSelectConversionException(int fromType, int toType) {
        super(LeSelectExceptionHelper.COMPONENT, TYPE_CONVERSION_ERROR_2, new Object[] {
            LeSelectTypes.typeName(fromType), LeSelectTypes.typeName(toType)
        });
    }

    /**
     * Holds the value and the target type name only, with no source type.
     */
    public LeSelectConversionException(Object value, int toType) {
        super(LeSelectExceptionHelper.COMPONENT, TYPE_CONVERSION_ERROR_3, new Object[] {
            value, LeSelectTypes.typeName(toType)
        });
    }

    /**
     * Passes the ConversionException twice, as the only message argument and as the cause.
     */
    public LeSelectConversionException(ConversionException e) {
        super(LeSelectExceptionHelper.COMPONENT, REPORTED_CONVERSION_ERROR,
                new Object[] { e }, e);
    }

}
