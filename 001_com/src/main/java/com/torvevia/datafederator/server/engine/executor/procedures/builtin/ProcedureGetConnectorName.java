/*
 * Implements the getConnectorName built-in procedure. Given one string of repository options, it
 * asks the WrapperManager singleton which connector name those options correspond to, and it
 * returns that name as a single row. The constructor rejects a null argument and resolves the name
 * immediately, so next() only publishes the stored result. nextCalled limits the output to one
 * row, and cancel and close have nothing to release.
 */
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
 * Built-in procedure : getConnectorName
 */
public class ProcedureGetConnectorName extends AbstractBuiltInProcedure
{
    /**
     * Constants used to store the procedure name
     */
    private static final String NAME = "getConnectorName";

    /**
     * Stays false until the first next() call; it is the only thing that stops a second row from
     * being returned.
     */
    private boolean nextCalled = false;

    /**
     * Connector name.
     */
    private String connector;

    /**
     * Key passed to ProcedureDescriptionHelper to get the localized description.
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_CONNECTOR_NAME";

    /**
     * The result column name contains a space, so callers must quote it when referring to it.
     */
    private static final String[] COLUMN_NAMES =
        {
            /* 0 */"CONNECTOR NAME"};

    private static final int[] COLUMN_TYPES =
        {
            /* 0 */WrapperTypes.STRING};

    /**
     * unique signature
     */
    static private final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME,
            new int[]
                {
                    /* 0 */WrapperTypes.STRING // wrapper repository options
                }, // argsType
            COLUMN_TYPES, COLUMN_NAMES);

    /**
     * Supplies the name, description and single signature, and creates a fresh execution object
     * for each call through getInstance.
     */
    public static ProcedureEntry getRoutineEntry()
    {
        return new ProcedureEntry()
        {
            // Shared by every getSignatures call on the same entry.
            private final ProcedureSignature[] signatures = new ProcedureSignature[]
                {SIGNATURE};

            @Override
            public String getName()
            {
                return NAME;
            }

            @Override
            public String getDescription(Locale locale)
            {
                return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
            }

            @Override
            public ProcedureSignature[] getSignatures()
            {
                return signatures;
            }

            @Override
            public ProcedureExecution getInstance(ProcedureSignature signature,
                    ProcedureArgument[] arguments,
                    ServerQueryContext queryContext) throws LeSelectException
            {
                // Any LeSelectException from the constructor, such as a null argument, propagates
                // from here to the caller.
                return new ProcedureGetConnectorName(signature, arguments, queryContext);
            }
        };
    }

    /**
     * Constructor
     * 
     * @param signature
     * @param arguments
     * @param queryContext
     * @throws LeSelectException 
     */
    public ProcedureGetConnectorName(ProcedureSignature signature, ProcedureArgument[] arguments,
            ServerQueryContext queryContext) throws LeSelectException
    {
        super(signature, arguments, queryContext);

        // A null options string cannot be resolved, so it is rejected before the wrapper manager
        // is consulted; the error is labelled "options".
        if (arguments[0].isNull())
        {
            throw ProcedureExceptionHelper.invalidArgumentValue("options", arguments[0].stringValue());
        }

        // Read only after the null check, so it is a real string from here on.
        String options = arguments[0].stringValue();

        WrapperManager wrapperManager = WrapperManager.getInstance();

        // A null name is not treated as an error: next() turns it into a row whose column is null.
        connector = wrapperManager.getWrapperNameFromRepositoryOptions(options);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel()
    {
        //nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        //nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next() throws LeSelectException
    {
        // Only the first call produces data; the flag is set before the holder is filled.
        if (!nextCalled)
        {
            nextCalled = true;
            // The null and non-null branches both set isNull explicitly, so the holder never keeps
            // a state left over from earlier use.
            if (connector == null)
            {
                ((StringHolder) valueHolders[0]).isNull = true;
            }
            else
            {
                ((StringHolder) valueHolders[0]).isNull = false;
                ((StringHolder) valueHolders[0]).value = connector;
            }
            // Exactly one row is reported, whether or not a connector name was found.
            return true;
        }

        // Any call after the first one ends the result.
        return false;
    }
}
