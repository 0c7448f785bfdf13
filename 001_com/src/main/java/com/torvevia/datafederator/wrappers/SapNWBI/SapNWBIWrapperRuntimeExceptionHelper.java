/*
 * Holds the wrapper's message component and builds its internal-error runtime exceptions, with or
 * without a root cause.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.common.Component;

/**
 * Static helper class used by the wrapper to instantiate exceptions.
 */
public class SapNWBIWrapperRuntimeExceptionHelper {

    private static final Object[] VOID = new String[0];

    /**
     * This component is tied to the wrapper's package and the name "sapnwbiwrapper". Exception
     * messages and the localized strategy labels are both looked up under it.
     */
    static final Component COMPONENT =
        new Component(
            SapNWBIWrapperRuntimeExceptionHelper.class.getPackage(),
            "sapnwbiwrapper");

    public static SapNWBIWrapperRuntimeException internalError(String message) {
        return new SapNWBIInternalRuntimeException(message);
    }

    public static SapNWBIWrapperRuntimeException internalError(String message, Throwable rootCause) {
        return new SapNWBIInternalRuntimeException(message, rootCause);
    }

}
