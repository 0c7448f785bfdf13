/*
 * Buffers data packages pushed through a server function and hands them one at a time to a reading
 * iterator on another thread. handlePackageRequest runs on the receiving thread: it builds a table
 * or binary XML package and puts it in the single nextPackage slot, blocking while that slot is
 * full. hasNext runs on the reader's thread: it waits for the slot to fill, moves the package to
 * currentPackage and frees the slot. Every hand-off uses this object's monitor with wait and
 * notifyAll, and both closing and a posted error wake both sides. The first package also fixes the
 * field order and sizes.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOServer;

import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIFieldInfo;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIQueryID;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperExceptionHelper;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperRuntimeExceptionHelper;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.tracelog.TraceLog;

import java.util.LinkedList;
import java.util.List;

public class JCOPackageHandler {

    private SapNWBIQueryID queryID;
    /**
     * Package the reader is on; null before the first hasNext and after closing.
     */
    private JCOPackage currentPackage = null;
    /**
     * One-package hand-off slot between receiver and reader; while it is non-null the receiver
     * must wait.
     */
    private JCOPackage nextPackage = null;
    /**
     * Error posted from the function execution; checkException hands it out once and clears it.
     */
    private SapNWBIWrapperException destinationException = null;
    private boolean closing = false;
    /**
     * Count of packages accepted, where empty ones count only if final; zero marks the first call,
     * which reads the field table.
     */
    private int packageNumberLastReceived = 0;
    /**
     * Count of packages given to the reader by hasNext.
     */
    private int packageNumberReturned = 0;
    /**
     * Number of the end-of-data package; it stays -1 until then, so it cannot match
     * packageNumberReturned earlier.
     */
    private int finalPackageNumber = -1;
    private List<SapNWBIFieldInfo> fieldInfosList;

    private JCODataFetcher dataFetcher;
    private JCODataFetcherParameters parameters;

    JCOPackageHandler(SapNWBIQueryID queryID, List<SapNWBIFieldInfo> fieldInfosList, JCODataFetcher dataFetcher,
            JCODataFetcherParameters parameters) {
        this.queryID = queryID;
        this.fieldInfosList = fieldInfosList;
        this.dataFetcher = dataFetcher;
        this.parameters = parameters;
    }

    /**
     * Called by the function that manages the results reception.
     * 
     * @param context the server context of the call
     * @param function the called function holding the received package
     * @throws AbapException
     */
    void handlePackageRequest(JCoServerContext context, JCoFunction function) throws AbapException {
        JCoParameterList input = function.getImportParameterList();
        JCoParameterList tables = function.getTableParameterList();
        // Field metadata is read only with the first package, and the list is rebuilt in the order
        // of the I_T_FIELD rows, so readers see fields in received order with their sizes.
        if (packageNumberLastReceived == 0) {
            List<SapNWBIFieldInfo> newList = new LinkedList<SapNWBIFieldInfo>();
            JCoTable fields = tables.getTable("I_T_FIELD");
            for (int i = 0; i < fields.getNumRows(); i++) {
                fields.setRow(i);
                String alias = fields.getString("FLDNAME");
                // A blank name is accepted only in the first two rows, as INT and CHAR; a blank
                // name in any later row throws.
                if (alias == null || alias.length() == 0) {
                    switch (i) {
                    case 0:
                        TraceLog.Warning("Empty FLDNAME received in a data package.");
                        alias = "INT"; // default value
                        break;
                    case 1:
                        alias = "CHAR"; // default value
                        break;
                    default:
                        throw new RuntimeException("Unknow index: " + i);
                    }
                }
                int length = fields.getInt("LENGTH");
                // The name must match an alias in the list given at construction; the matching
                // object is reused and its size overwritten.
                SapNWBIFieldInfo fieldInfo = getFieldInfoByAlias(alias);
                if (fieldInfo == null) {
                    String msg = "Invalid state, found unknown field: " + alias + ".";
                    throw SapNWBIWrapperRuntimeExceptionHelper.internalError(msg);
                }
                fieldInfo.setSize(length);
                newList.add(fieldInfo);
            }
            fieldInfosList = newList;
        }
        JCOPackage newPackage;
        byte[] xmlBytes = input.getByteArray("I_BXDATA");
        // A non-empty I_BXDATA byte array selects a binary XML package; otherwise the rows of
        // I_T_DATA form a table package.
        if (xmlBytes != null && xmlBytes.length > 0) {
            newPackage = new JCOXMLPackage(input.getByteArray("I_BXDATA"));
        } else {
            newPackage = new JCOTablePackage(tables.getTable("I_T_DATA").clone());
        }

        if (newPackage.isXMLPackage()) {
            TraceLog.S("[sync] XML Package " + (packageNumberLastReceived + 1) + " received. ("
                    + ((JCOXMLPackage)newPackage).getNumberOfBytes() + " bytes)");
        } else {
            TraceLog.S("[sync] Package " + (packageNumberLastReceived + 1) + " received. ("
                    + newPackage.getJCoTable().getNumRows() + " rows)");
        }

        // The end-of-data package is counted even if it is empty, and its number is recorded so
        // the reader can stop after it; with three packages, finalPackageNumber becomes 3.
        if (input.getChar("I_END_OF_DATA") == 'X') { // last package
            packageNumberLastReceived++;
            TraceLog.S("[sync] Package " + packageNumberLastReceived + " is the last");
            finalPackageNumber = packageNumberLastReceived;
        } else {
            // An empty intermediate package is dropped without being counted, so numbering stays
            // consecutive over the packages the reader gets.
            if (newPackage.isEmpty()) {
                TraceLog.S("[sync] Last package received is ignored because it is empty");
                return;
            }
            packageNumberLastReceived++;
        }
        // Blocks the receiving thread until the reader has taken the previous package.
        waitFreeSlot(newPackage);

    }

    /**
     * Called by the user (Data Federator JCoServer function)
     * 
     * @return a row iterator over the received packages
     */
    RowIterator getRowIterator() {
        JCOPackageIterator packIterator = new JCOPackageIterator(queryID, this);
		if (parameters.useBinaryXML()) {
			return new JCOXMLRowIterator(packIterator);
		} else {
			return new JCORowIterator(packIterator);
		}
    }

    /**
     * Returns when a package arrives, closing is set, or an error is posted; throws if the thread
     * is interrupted, keeping its interrupt status.
     */
    private synchronized void waitNewCurrentPackage() throws SapNWBIWrapperException {
        while (nextPackage == null && !closing && destinationException == null) {
            try {
                TraceLog.S("[sync] Waiting package " + (packageNumberLastReceived + 1) + " reception...");
                wait();
            } catch (InterruptedException e) {
                TraceLog.S(e, "[sync] Package reception waiting interrupted");
                Thread.currentThread().interrupt();
                throw SapNWBIWrapperExceptionHelper.internalError("Package reception waiting interrupted.");
            }
        }
        // The error is checked before closing, so a posted error is thrown even when closing is
        // set.
        SapNWBIWrapperException e = checkException();
        if (e != null) {
            throw e;
        }

        if (closing) {
            currentPackage = null;
            return;
        }
        currentPackage = nextPackage;
        nextPackage = null;
        // Wakes a receiver blocked in waitFreeSlot now that the slot is empty.
        notifyAll();
    }

    /**
     * Parks the receiving thread while the slot holds an unread package. An interrupt is noted but
     * waiting goes on, and the interrupt status is restored afterwards, so the package is dropped
     * only when closing is set.
     */
    private synchronized void waitFreeSlot(JCOPackage newPackage) {
        boolean hasWait = false;
        boolean interrupted = false;
        while (nextPackage != null && !closing) {
            try {
                hasWait = true;
                TraceLog.S("[sync] Waiting package " + packageNumberReturned + " consumption...");
                wait();
            } catch (InterruptedException e) {
                String msg = "[sync] Package consumption waiting interrupted";
                TraceLog.S(e, msg);
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // When closing, the new package is discarded.
        if (closing) {
            return;
        }
        if (hasWait) {
            TraceLog.S("[sync] Package " + (packageNumberReturned - 1) + " consumed. Take the slot.");
        } else {
            TraceLog.S("[sync] A slot is free. Put received package in.");
        }
        nextPackage = newPackage;
        notifyAll();
    }

    private synchronized SapNWBIWrapperException checkException() {
        if (destinationException != null) {
            SapNWBIWrapperException e = destinationException;
            destinationException = null;
            TraceLog.Error(e, "Error in package handler");
            return e;
        } else {
            return null;
        }
    }

    /**
     * Releases both waiting sides; later waits return without a package.
     */
    synchronized void setClosingState() {
        closing = true;
        notifyAll();
    }

    /**
     * Records an error for the reader and wakes it; a later error replaces one not yet taken.
     */
    synchronized void functionExecutionException(SapNWBIWrapperException e) {
        destinationException = e;
        notifyAll();
    }

    List<SapNWBIFieldInfo> getFieldsInfo() {
        return fieldInfosList;
    }

    private SapNWBIFieldInfo getFieldInfoByAlias(String fieldInfoAlias) {
        for (int i = 0; i < fieldInfosList.size(); i++) {
            SapNWBIFieldInfo fi = fieldInfosList.get(i);
            if (fi.getAlias().equals(fieldInfoAlias)) {
                return fi;
            }
        }
        return null;
    }

    /**
     * Advances the reader to the next package. The first branch covers the first call and the
     * state after closing, where no package is held. Once the package numbered finalPackageNumber
     * has been returned, it stops without waiting: if package 3 is final and has been returned,
     * packageNumberReturned is 3, so the result is false. An empty package can only be the
     * end-of-data one, and it also ends iteration.
     */
    boolean hasNext() throws SapNWBIWrapperException {
        if (currentPackage == null) {
            waitNewCurrentPackage();
            if (currentPackage == null) {
                return false;
            }
            packageNumberReturned++;
            if (currentPackage.isEmpty()) {
                return false;
            }
            return true;
        }
        if (packageNumberReturned == finalPackageNumber) {
            return false;
        }
        waitNewCurrentPackage();
        if (currentPackage == null) {
            return false;
        }
        packageNumberReturned++;
        if (currentPackage.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the package made current by the last true hasNext; it does not advance.
     */
    JCOPackage next() {
        return currentPackage;
    }

    /**
     * Closes the fetcher first, then releases waiting threads; a pending error is logged rather
     * than thrown.
     */
    void close() {
        dataFetcher.close();
        setClosingState();
        Exception e = checkException();
        if (e != null) {
            TraceLog.Error(e, "Exception during handler close()");
        }
    }

}
