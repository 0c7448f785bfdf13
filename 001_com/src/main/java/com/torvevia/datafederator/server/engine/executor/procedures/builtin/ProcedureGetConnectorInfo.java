/*
 * Implements the getConnectorInfo built-in procedure. It takes one string argument and returns a
 * single row with one STRING column holding the wrapper information that the WrapperManager
 * singleton reports for that argument. getRoutineEntry exposes the name, the localized description
 * and the only signature, and it builds instances through the constructor. The constructor fetches
 * the information at once, so next() only copies the stored value into the result holder a single
 * time and then reports that no more rows remain.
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
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Built-in procedure : getConnectorInfo
 */
public class ProcedureGetConnectorInfo extends AbstractBuiltInProcedure
{
    /**
     * The same constant feeds the signature, the anonymous entry and getName, so all three always
     * report the same procedure name.
     */
    private static final String NAME = "getConnectorInfo";

    /**
     * Key that ProcedureDescriptionHelper resolves into the description text for the requested
     * locale.
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_CONNECTOR_INFO";

    private static final String[] COLUMN_NAMES =
        {
            /* 0 */"RESULT"};

    private static final int[] COLUMN_TYPES =
        {
            /* 0 */WrapperTypes.STRING};

    /**
     * One STRING argument in, one STRING column named RESULT out; getInstance receives this
     * signature when a call matches it.
     */
    static private final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME, new int[]
        {
            WrapperTypes.STRING}, // args
        COLUMN_TYPES, // columns
        COLUMN_NAMES);

    public static ProcedureEntry getRoutineEntry()
    {
        return new ProcedureEntry()
        {
            // Built once per entry object, so every getSignatures call on that entry returns the
            // same array.
            private final ProcedureSignature[] signatures =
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
                return new ProcedureGetConnectorInfo(signature, arguments, queryContext);
            }
        };
    }

    /**
     * Result attributes
     */
    // Indicates if the routine has more results
    boolean hasNext = false;

    // To hold the Connector information
    String connectorInfo;

    /**
     * Constructor
     * 
     * @param signature
     * @param arguments
     * @param queryContext
     * @throws LeSelectException
     */
    public ProcedureGetConnectorInfo(ProcedureSignature signature, ProcedureArgument[] arguments,
            ServerQueryContext queryContext) throws LeSelectException
    {
        super(signature, arguments, queryContext);

        // The single argument is read as a factory class name and handed to the wrapper manager
        // unchanged.
        String wrapperFactoryClass = arguments[0].stringValue();
        WrapperManager wrapperManager = WrapperManager.getInstance();

        // The lookup happens during construction, so the result is fixed before the first next()
        // call.
        this.connectorInfo = wrapperManager.getWrapperInfo(wrapperFactoryClass);

        // Arms exactly one row for next().
        this.hasNext = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next() throws LeSelectException
    {
        // After the single row has been delivered, every further call returns false.
        if (!hasNext)
            return false;

        ((StringHolder) valueHolders[0]).isNull = (this.connectorInfo == null);
        ((StringHolder) valueHolders[0]).value = this.connectorInfo;

        // Clearing the flag limits the result to one row; a null lookup result still produces that
        // row, with RESULT set to null.
        this.hasNext = false;

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel()
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        // nothing to clean
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        // Matches the entry's getName, since both read NAME.
        return NAME;
    }
}
