package com.sap.datafederator.inputcolumns;

import com.sap.datafederator.embedded.lib.LibraryModeInit;
import com.sap.datafederator.inputcolumns.impl.InputColumnServiceImpl;

/**
 * Factory for {@link InputColumnService} instances
 */
public class InputColumnInstanceFactory extends LibraryModeInit {

    /**
     * @return a new instance of a {@link InputColumnService}
     */
    public static final InputColumnService createInstance() {
        // A new, unshared instance is created on every call.
        return new InputColumnServiceImpl();
    }

    /**
     * Private constructor to prevent usage of constructor
     */
    private InputColumnInstanceFactory() {
        // Proper use is only via factory. Instantiation is not allowed
    }

}
