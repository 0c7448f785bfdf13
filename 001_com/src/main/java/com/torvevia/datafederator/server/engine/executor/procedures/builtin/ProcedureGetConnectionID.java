/*
 * Implements the built-in procedure getConnectionID, which takes no arguments and returns one row
 * with a single string column holding the ID of the connection that runs the query.
 * getRoutineEntry supplies the entry that names the procedure, resolves its localized description
 * and creates a new instance for each call. Each instance then yields its one row from next,
 * guarded by the nextCalled flag.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

public class ProcedureGetConnectionID extends AbstractBuiltInProcedure {

    private static final String NAME = "getConnectionID";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_CONNECTION_ID";

    /**
     * Column names and COLUMN_TYPES are parallel arrays, so index 0 of each describes the same
     * result column.
     */
    private static final String[] COLUMN_NAMES = { "CONNECTION_ID" };

    private static final int[] COLUMN_TYPES = { WrapperTypes.STRING };

    /**
     * The empty argument type array makes this a zero-argument signature.
     */
    private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME,
            new int[] { /* none */}, COLUMN_TYPES, COLUMN_NAMES);

    public static ProcedureEntry getRoutineEntry() {
        return new ProcedureEntry() {

            // Built once per entry object and returned by reference from getSignatures.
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
                return new ProcedureGetConnectionID(signature, arguments, queryContext);
            }
        };
    }

    /**
     * Per-instance flag that starts at false, so each execution object from getInstance yields its
     * row once.
     */
    private boolean nextCalled = false;

    public ProcedureGetConnectionID(ProcedureSignature signature, ProcedureArgument[] arguments,
            ServerQueryContext queryContext) throws LeSelectException {

        super(signature, arguments, queryContext);
    }

    /**
     * The first call fills slot 0 with the connection ID read at that moment and returns true.
     * Every later call returns false, so the result ends after exactly one row.
     */
    public boolean next() throws LeSelectException {
        if (!nextCalled) {
            nextCalled = true;
            ((StringHolder)valueHolders[0]).isNull = false;
            ((StringHolder)valueHolders[0]).value = queryContext.getConnectionContext().getID();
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
		//nothing to do		
	}	
	

}
