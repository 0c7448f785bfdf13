/*
 * Thin package cursor that passes every call to one JCOPackageHandler, so row iterators get
 * packages, field metadata and close without touching its synchronisation.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOServer;

import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIFieldInfo;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIQueryID;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperException;

import java.util.List;

public class JCOPackageIterator {

    private JCOPackageHandler packageHandler;

    JCOPackageIterator(SapNWBIQueryID queryID, JCOPackageHandler packageHandler) {
        this.packageHandler = packageHandler;
    }

    /**
     * May block until the receiver supplies the next package.
     */
    boolean hasNext() throws SapNWBIWrapperException {
        return packageHandler.hasNext();
    }

    JCOPackage next() {
        return packageHandler.next();
    }

    public List<SapNWBIFieldInfo> getFieldsInfo() {
        return packageHandler.getFieldsInfo();
    }

    void close() {
        packageHandler.close();
    }
}
