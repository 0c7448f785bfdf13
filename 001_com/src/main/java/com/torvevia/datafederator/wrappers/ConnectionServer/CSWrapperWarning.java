package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.DBDError;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;
import com.sap.connectivity.foundation.api.CSException;

/**
 * A wrapper warning.
 */
class CSWrapperWarning extends WrapperWarning {
    
    /**
     * Returns a CSWrapperWarning instance.
     * @param w A DBDError or a CSException.
     */
    static CSWrapperWarning getInstance(CSException w) { 
	// The cast through Object lets the instanceof check compile, because DBDError is not declared
	// as a subtype of CSException. A DBDError keeps its SQL state and database error code.
	if ((Object) w instanceof DBDError) 
	    return new CSWrapperWarning((DBDError) (Object) w);
	
	return new CSWrapperWarning(w); 
    }

    /**
     * Returns a CSWrapperWarning instance.
     * @param w A DBDError or a CSException.
     * @param e The next WrapperWarning.
     */
    static CSWrapperWarning getInstance(CSException w, WrapperWarning e) { 
	if ((Object) w instanceof DBDError) 
	    return new CSWrapperWarning((DBDError) (Object) w, e);

	return new CSWrapperWarning(w, e); 
    }

    private CSWrapperWarning(CSException w) { 
	super(w.getMessage());
    }

    private CSWrapperWarning(DBDError w) { 
	super(w.getMessage(), w.State(), w.RDBMSError());
    }
    
    private CSWrapperWarning(CSException w, WrapperWarning e) { 
	super(w.getMessage(), e);
    }

    /**
     * There is no superclass constructor that takes the state, the error code and a next warning
     * together, so the chain is attached afterwards.
     */
    private CSWrapperWarning(DBDError w, WrapperWarning e) { 
	super(w.getMessage(), w.State(), w.RDBMSError());
	this.setNextWarning(e);
    }
}
