package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * This procedure finds the connector name corresponding to a repository options string.
 */
public class ProcedureFindConnector extends AbstractBuiltInProcedure
{
    /**
     * Name under which the entry and every execution report this procedure; both getName methods
     * return it, so they cannot disagree.
     */
    private static final String                             NAME                       = "findConnector";

    /** Indicates if the next method was already called for this procedure */
    private boolean                                         nextCalled                 = false;

    /** Contain the name of the connector which support the specified option String */
    private String                                          connector;

    private static final String                             DESCRIPTION_KEY            = "DESCRIPTION_FIND_CONNECTOR";

    private static final String[]                           COLUMN_NAMES               = {"CONNECTOR_NAME"};

    /**
     * One result column; the type code matches the single argument type in SIGNATURE, so the
     * connector name is returned with the same type code as the options string.
     */
    private static final int[]                              COLUMN_TYPES               = {WrapperTypes.STRING};

    /**
     * Takes exactly one argument of type 4 and returns one column named CONNECTOR_NAME.
     */
    private static final ProcedureSignature                 SIGNATURE                  = new ProcedureSignatureImpl(
                                                                                               NAME,
                                                                                               new int[]{WrapperTypes.STRING},
                                                                                               COLUMN_TYPES,
                                                                                               COLUMN_NAMES);

    /**
     * @return the entry points of this procedure
     */
    public static ProcedureEntry getRoutineEntry()
    {
        // A fresh entry object is built on each call, but every entry shares the one static
        // SIGNATURE.
        return new ProcedureEntry()
        {
            /** The signature of the procedure */
            private final ProcedureSignature[] signatures = new ProcedureSignature[]{ProcedureFindConnector.SIGNATURE};

            /**
             * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry#getName()
             */
            public String getName()
            {
                return ProcedureFindConnector.NAME;
            }

            /**
             * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry#getDescription(java.util.Locale)
             */
            public String getDescription(final Locale locale)
            {
                return ProcedureDescriptionHelper.getDescription(ProcedureFindConnector.DESCRIPTION_KEY, locale);
            }

            /**
             * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry#getSignatures()
             */
            public ProcedureSignature[] getSignatures()
            {
                return signatures;
            }

            /**
             * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry#getInstance(com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature,
             *      com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument[],
             *      com.torvevia.datafederator.server.engine.ServerQueryContext)
             */
            public ProcedureExecution getInstance(final ProcedureSignature sign,
                                                  final ProcedureArgument[] args,
                                                  final ServerQueryContext context) throws LeSelectException
            {
                // Each call makes a new execution, so the nextCalled flag and the resolved
                // connector are never shared between queries.
                return new ProcedureFindConnector(sign, args, context);
            }
        };
    }

    /**
     * Constructor.
     * 
     * @param signature the signature of the procedure
     * @param arguments the argument of the procedure
     * @param context the QueryContext of the query
     * @exception LeSelectException
     */
    public ProcedureFindConnector(final ProcedureSignature signature,
                                  final ProcedureArgument[] arguments,
                                  final ServerQueryContext context) throws LeSelectException
    {
        super(signature, arguments, context);

        // A null options value is rejected here, before the wrapper manager is asked, so the
        // lookup only ever sees a non-null string.
        if (arguments[0].isNull())
        {
            // We throw a exception for the first argument
            throw ProcedureExceptionHelper.invalidArgumentValue("options", arguments[0].stringValue());
        }

        // Else we have a String content, so let's retrieve that string
        final String options = arguments[0].stringValue();

        // And find which connector support this option
        final WrapperManager manager = WrapperManager.getInstance();
        // The lookup runs once, at construction, not in next(); a null result means no connector
        // matched and yields an empty result set rather than an error.
        connector = manager.getWrapperNameFromRepositoryOptions(options);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#cancel()
     */
    public void cancel()
    {
    // Nothing to do
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#close()
     */
    public void close()
    {
    // Nothing to do
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#getName()
     */
    public String getName()
    {
        return NAME;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#next()
     */
    public boolean next() throws LeSelectException
    {
        // We only have ONE row to return to the client
        if (!nextCalled)
        {
            // We update this flag to do not execute the above block of code
            // the next call to next
            this.nextCalled = true;

            // No connector supports our option, so there is no row
            if (this.connector == null)
            {
                // The flag is already set, so later calls also return false and the result stays
                // empty.
                return false;
            }

            // Finally, get the holder for the first column (index 0 in the array)
            // configure it with the connector name
            ((StringHolder)this.valueHolders[0]).isNull = false;
            ((StringHolder)this.valueHolders[0]).value = this.connector;
            // Exactly one row is produced; any later call falls through to the final return false.
            return true;
        }
        // So no more rows
        return false;
    }
}
