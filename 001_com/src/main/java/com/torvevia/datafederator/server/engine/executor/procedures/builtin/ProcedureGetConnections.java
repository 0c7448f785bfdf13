/*
 * Implements the built-in procedure getConnections, a no-argument listing of server connections
 * that only admins may call. The constructor rejects non-admin callers before anything else is
 * read, then takes an iterator from the ConnectionManager singleton. next advances that iterator
 * and fills one row per connection with the user name, a human-readable form of the connection
 * context and the login time. When the iterator is exhausted, including when there are no
 * connections at all, next returns false.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.core.connectionmanager.ConnectionManager;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Iterator;
import java.util.Locale;

public class ProcedureGetConnections extends AbstractBuiltInProcedure {

    private static final String NAME = "getConnections";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_CONNECTIONS";

    /**
     * Three result columns whose order matches COLUMN_TYPES and the slot indexes written in next.
     */
    private static final String[] COLUMN_NAMES = { "USER", "CONNECTION_ID", "LOGIN_TIME" };

    private static final int[] COLUMN_TYPES = { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.TIMESTAMP };

    /**
     * The empty argument type array means the procedure is called without arguments.
     */
    private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME,
            new int[] { /* none */}, COLUMN_TYPES, COLUMN_NAMES);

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
                return new ProcedureGetConnections(signature, arguments, queryContext);
            }
        };
    }

    /**
     * Raw iterator obtained once in the constructor; next casts each element to LSConnection.
     */
    private Iterator connectionsIt;

    public ProcedureGetConnections(ProcedureSignature signature, ProcedureArgument[] arguments,
            ServerQueryContext queryContext) throws LeSelectException {

        super(signature, arguments, queryContext);

        // The privilege check runs before the iterator is fetched, so a non-admin caller gets an
        // insufficient-privilege error at creation and the connection list is never read.
        if (!queryContext.getConnectionContext().isAdmin()) {
            throw ProcedureExceptionHelper.insufficientPrivilege(getSignature());
        }
        connectionsIt = ConnectionManager.getInstance().getConnections();
    }

    /**
     * Each true return leaves the three slots holding the values for the current connection.
     */
    public boolean next() throws LeSelectException {

        if (connectionsIt.hasNext()) {
            // The CONNECTION_ID column is filled from the connection context's human-readable form
            // rather than from a separate ID getter, and all three slots are flagged non-null.
            LSConnection conn = (LSConnection)connectionsIt.next();
            ((StringHolder)valueHolders[0]).isNull = false;
            ((StringHolder)valueHolders[0]).value = conn.getUserName();
            ((StringHolder)valueHolders[1]).isNull = false;
            ((StringHolder)valueHolders[1]).value = conn.getConnectionContext().getHumanReadable();
            ((TimestampHolder)valueHolders[2]).isNull = false;
            ((TimestampHolder)valueHolders[2]).value = conn.getLoginTime();
            return true;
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
