/*
 * Implements the getConnectors built-in procedure. It lists the connectors known to the
 * WrapperManager singleton, with one row per connector holding its name, its modification time as
 * a timestamp, and whether it has custom properties. It has two signatures: with no arguments the
 * filter is built from a null pattern, and with one string argument that string becomes the
 * pattern. The constructor builds a WildCardsFilter and takes an iterator of WrapperReferences.
 * Each next() call advances that iterator past names the filter rejects and fills the holders for
 * the first match, so connectors are read lazily, one row per call, and wrapper failures are
 * raised as LeSelectException for that connector.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.metadatamanager.WildCardsFilter;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Locale;

/**
 * Built-in procedure : getConnectors
 */
public class ProcedureGetConnectors extends AbstractBuiltInProcedure
{
    /**
     * Shared by both signatures and by getName.
     */
    private static final String NAME = "getConnectors";

    /**
     * Key resolved by ProcedureDescriptionHelper for the localized text.
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_CONNECTORS";

    /**
     * By position, NAME is a string, MODIFICATION_TIME a timestamp and CUSTOM_PROPERTIES a
     * boolean; fillHolders casts the holders to match.
     */
    private static final String[] COLUMN_NAMES =
        {
            /* 0 */"NAME", /* 1 */"MODIFICATION_TIME", /* 2 */"CUSTOM_PROPERTIES"};

    /**
     * The holder casts in fillHolders follow these types.
     */
    private static final int[] COLUMN_TYPES =
        {
            /* 0 */WrapperTypes.STRING, /* 1 */WrapperTypes.TIMESTAMP, /* 2 */WrapperTypes.BOOLEAN};

    /**
     * short signature : getConnectors()
     */
    static private final ProcedureSignature SHORT_SIGNATURE = new ProcedureSignatureImpl(NAME, new int[]
        {}, // argsType
        COLUMN_TYPES, COLUMN_NAMES);

    /**
     * long signature : getConnectors(String connectorName)
     */
    static private final ProcedureSignature LONG_SIGNATURE = new ProcedureSignatureImpl(NAME, new int[]
        {WrapperTypes.STRING}, // argsType
        COLUMN_TYPES, COLUMN_NAMES);

    /**
     * Exposes both signatures under one name; every invocation gets a fresh execution object.
     */
    public static ProcedureEntry getRoutineEntry()
    {
        return new ProcedureEntry()
        {
            // Both signatures share the column layout and differ only in argument count, which the
            // constructor uses to tell them apart.
            private final ProcedureSignature[] signatures =
                {SHORT_SIGNATURE, LONG_SIGNATURE};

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
                // The same constructor serves both signatures; it checks arguments.length to
                // decide whether a pattern was given.
                return new ProcedureGetConnectors(signature, arguments, queryContext);
            }
        };
    }

    // the instance of W.M.
    WrapperManager wrapperManager;

    /**
     * Built from the optional pattern; next() keeps only the references whose readable name it
     * accepts.
     */
    private WildCardsFilter connectorNameFilter;

    /**
     * Consumed across calls to next(), so the position in the connector list lives here between
     * rows.
     */
    private Iterator<WrapperReference> connectorIterator;

    // Connection Context
    ConnectionContext connectionContext;

    String connectorInfo;

    /**
     * Constructor
     * 
     * @param signature
     * @param arguments
     * @param queryContext
     * @throws LeSelectException
     */
    public ProcedureGetConnectors(ProcedureSignature signature, ProcedureArgument[] arguments,
            ServerQueryContext queryContext) throws LeSelectException
    {
        // The base class is set up first, and it provides the valueHolders array that fillHolders
        // writes to.
        super(signature, arguments, queryContext);

        // Kept so fillHolders can ask for the modification time and custom-property flag of each
        // connector.
        this.wrapperManager = WrapperManager.getInstance();
        this.connectionContext = queryContext.getConnectionContext();

        // Stays null when the no-argument signature is used.
        String pattern = null;

        // use the filter depending on which signature is used
        if (arguments.length == 1)
        {
            // One argument means the long signature was matched, and its string becomes the name
            // pattern.
            pattern = arguments[0].stringValue();
        }
        this.connectorNameFilter = new WildCardsFilter(pattern);

        // Connector's reference iterator
        this.connectorIterator = this.wrapperManager.getWrapperReferences();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next() throws LeSelectException
    {
        // Skips every reference the filter does not accept in a single call. For example, with
        // three connectors where only the second matches, the first call skips the first connector
        // and returns a row for the second; the next call consumes the third, skips it and returns
        // false.
        while (connectorIterator.hasNext())
        {
            // Stored in a field so that fillHolders and the exception helpers both see the
            // connector being processed.
            currentWrapperReference = connectorIterator.next();

            // keep only the connectors matching the name pattern
            if (connectorNameFilter.getConform(currentWrapperReference.getHumanReadable()) == 1)
            {
                // A row counts as produced only if all three holders were filled without an
                // exception.
                try
                {
                    fillHolders();
                    return true;
                }
                catch (WrapperException e)
                {
                    // Wrapper-reported failures are converted with the current connector reference
                    // attached.
                    throw LeSelectExceptionHelper.createFromWrapper(currentWrapperReference, e);
                }
                catch (Exception e)
                {
                    // Any other exception from filling the row is also converted into a
                    // LeSelectException tied to the current connector.
                    throw LeSelectExceptionHelper.createFromBadWrapper(currentWrapperReference, e);
                }
            }
        }

        // Reached once the iterator is exhausted, including when no connector matched the pattern.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        // Drops the iterator and the current reference so they are not kept after the result ends.
        connectorIterator = null;
        currentWrapperReference = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        // Same constant as the entry's getName.
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel()
    {
        // Nothing to do, no cancellation
    }
    
    /**
     * Set by next() before fillHolders runs and cleared by close().
     */
    private WrapperReference currentWrapperReference = null;

    /**
     * Fill the holders with the current element of the iterator.
     * @throws WrapperException 
     * @throws LeSelectException 
     */
    private void fillHolders() throws WrapperException, LeSelectException
    {
        ((StringHolder) valueHolders[0]).isNull = false;
        ((StringHolder) valueHolders[0]).value = currentWrapperReference.getHumanReadable();

        // The returned Long is handed to the Timestamp constructor, which treats it as
        // milliseconds since the epoch.
        Long modificationTime = wrapperManager.getWrapperModificationTime(currentWrapperReference);
        ((TimestampHolder) valueHolders[1]).isNull = false;
        ((TimestampHolder) valueHolders[1]).value = new Timestamp(modificationTime.longValue());

        ((BooleanHolder) valueHolders[2]).isNull = false;
        ((BooleanHolder) valueHolders[2]).value = wrapperManager
                .hasCustomProperties(currentWrapperReference);
    }
}
