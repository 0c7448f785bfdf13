/*
 * Implements the built-in procedure getConnectorConnections, a no-argument listing of the proxy
 * connections that the WrapperManager keeps for connectors. The constructor only takes an iterator
 * over that list, and next does the filtering lazily. next skips entries whose connector the
 * caller may not view. For each visible entry it fills one row with the connector name, connection
 * ID, reference count, last access time and an ACTIVE or INACTIVE state. The result ends when the
 * iterator runs out or when only unauthorized entries remain.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.core.WrapperProxyConnectionInfo;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Locale;

public class ProcedureGetConnectorConnections extends AbstractBuiltInProcedure {

    private static final String NAME = "getConnectorConnections";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_CONNECTOR_CONNECTIONS";

    /**
     * Five columns. The index order here, in COLUMN_TYPES and in the slot writes of next must stay
     * aligned, because next casts each slot to the holder for its declared type.
     */
    private static final String[] COLUMN_NAMES = { "CONNECTOR", "CONNECTION_ID", "REFERENCE_COUNT", "LAST_ACCESS_TIME", "STATE" };

    private static final int[] COLUMN_TYPES = { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.INTEGER, WrapperTypes.TIMESTAMP, WrapperTypes.STRING };

    private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME, new int[] { /* none */}, COLUMN_TYPES,
            COLUMN_NAMES);

    /**
     * State strings for column 4: ACTIVE when the reference count is above zero, INACTIVE
     * otherwise.
     */
    private static final String ACTIVE = "ACTIVE";

    private static final String INACTIVE = "INACTIVE";

    public static ProcedureEntry getRoutineEntry() {
        return new ProcedureEntry() {

            private final ProcedureSignature[] signatures = new ProcedureSignature[] { SIGNATURE };

            public String getName() {
                return NAME;
            }

            public String getDescription(Locale locale) {
                return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
            }

            public ProcedureSignature[] getSignatures() {
                return signatures;
            }

            public ProcedureExecution getInstance(ProcedureSignature signature, ProcedureArgument[] arguments,
                    ServerQueryContext queryContext) throws LeSelectException {
                return new ProcedureGetConnectorConnections(signature, arguments, queryContext);
            }
        };
    }

    /**
     * Taken once at construction; authorization is not applied to it until next walks it.
     */
    private Iterator<WrapperProxyConnectionInfo> proxyConnectionInfoIt;

    public ProcedureGetConnectorConnections(ProcedureSignature signature, ProcedureArgument[] arguments,
            ServerQueryContext queryContext) throws LeSelectException {

        super(signature, arguments, queryContext);
        this.proxyConnectionInfoIt = WrapperManager.getInstance().getWrapperProxyConnectionsInfo().iterator();
    }

    /**
     * Each call may consume several iterator entries but returns at most one row.
     */
    public boolean next() throws LeSelectException {

        if (proxyConnectionInfoIt.hasNext()) {
            WrapperProxyConnectionInfo conn = proxyConnectionInfoIt.next();
            // Authorization is checked per entry by connector name, so rows reflect the caller's
            // rights at the moment each row is read.
            boolean authorized = queryContext.getConnectionContext().checkAuthorization(DBAction.VIEW_CONNECTOR,
                    conn.getWrapperReference().getName());
            // Example: with entries A (denied), B (allowed) and C (denied), the first call skips A
            // and returns B. The second call reads C, finds it denied with nothing left, and
            // returns false.
            while (!authorized && proxyConnectionInfoIt.hasNext()) { // don't want to show what the current user is not authorized to view
                conn = proxyConnectionInfoIt.next();
                authorized = queryContext.getConnectionContext()
                        .checkAuthorization(DBAction.VIEW_CONNECTOR, conn.getWrapperReference().getName());
            }
            if (authorized) {
                ((StringHolder)valueHolders[0]).isNull = false;
                ((StringHolder)valueHolders[0]).value = conn.getWrapperReference().getHumanReadable();
                ((StringHolder)valueHolders[1]).isNull = false;
                ((StringHolder)valueHolders[1]).value = conn.getID();
                ((IntHolder)valueHolders[2]).isNull = false;
                ((IntHolder)valueHolders[2]).value = conn.getReferenceCount();
                // A last access time of zero or less is reported as a null timestamp. A positive
                // value, for example 1000, becomes a Timestamp 1000 milliseconds after the epoch.
                long accessTime = conn.getLastAccessTime();
                boolean wasNull;
                Timestamp tsValue;
                if (accessTime > 0L) {
                    wasNull = false;
                    tsValue = new Timestamp(accessTime);
                } else {
                    wasNull = true;
                    tsValue = null;
                }

                ((TimestampHolder)valueHolders[3]).isNull = wasNull;
                ((TimestampHolder)valueHolders[3]).value = tsValue;

                conn.getLastAccessTime();

                // Example: a reference count of 2 yields ACTIVE, and a count of 0 yields INACTIVE.
                if (conn.getReferenceCount() > 0) {
                    String value = ACTIVE;
                    ((StringHolder)valueHolders[4]).isNull = false;
                    ((StringHolder)valueHolders[4]).value = value;
                } else {
                    String value = INACTIVE;
                    ((StringHolder)valueHolders[4]).isNull = false;
                    ((StringHolder)valueHolders[4]).value = value;
                }
                return true;
            }
            // Reached when the iterator ran out and every remaining entry was denied.
            return false;
        } else {
            return false;
        }
    }

    public void close() {
        // nothing to do
    }

    public String getName() {
        return NAME;
    }

	public void cancel() 
	{
		// TO DO - cancel				
	}

}
