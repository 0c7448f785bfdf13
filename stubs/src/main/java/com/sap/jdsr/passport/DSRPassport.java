/* Stand-in for the passport library com.sap.jdsr (not served by any registry): the fields of a passport, turned into
 * bytes and back by EncodeDecode. */
package com.sap.jdsr.passport;

public class DSRPassport {
    final int version;
    final int traceFlag;
    final byte[] systemId;
    final int service;
    final byte[] user;
    final byte[] action;
    final int actionType;
    final byte[] prevSystemId;
    final byte[] transId;
    final byte[] clientNumber;
    final int systemType;
    final byte[] rootContextId;
    final byte[] connectionId;
    final int connectionCounter;

    public DSRPassport(int version, int traceFlag, byte[] systemId, int service, byte[] user, byte[] action,
            int actionType, byte[] prevSystemId, byte[] transId, byte[] clientNumber, int systemType,
            byte[] rootContextId, byte[] connectionId, int connectionCounter) {
        this.version = version;
        this.traceFlag = traceFlag;
        this.systemId = systemId;
        this.service = service;
        this.user = user;
        this.action = action;
        this.actionType = actionType;
        this.prevSystemId = prevSystemId;
        this.transId = transId;
        this.clientNumber = clientNumber;
        this.systemType = systemType;
        this.rootContextId = rootContextId;
        this.connectionId = connectionId;
        this.connectionCounter = connectionCounter;
    }

    /** The action as text (empty when the passport has none). */
    public String getAction() {
        return action == null ? "" : new String(action);
    }
}
