/*
 * Implements the getConnectorProperties built-in procedure. Given a connector name, it returns one
 * row for each property the WrapperManager reports for that connector, with columns for name,
 * description, type, current value, default value and a user-defined flag. The constructor rejects
 * a null name, checks that the caller's connection is authorized for VIEW_CONNECTOR on that name,
 * and then loads the whole WrapperPropertyInfo array. next() walks that array by position and
 * fills the six holders for one property on each call.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Built-in procedure : getConnectorProperties
 */
public class ProcedureGetConnectorProperties extends AbstractBuiltInProcedure
{
    /**
     * Used both by the signature and by getName.
     */
    private static final String NAME = "getConnectorProperties";

    /**
     * Filled once by the constructor; next() only reads from it, by index.
     */
    private WrapperPropertyInfo[] wrapperPropertyInfos;

    /**
     * Position of the property that the next row will show; it equals the array length once every
     * row has been returned.
     */
    private int index = 0;

    /**
     * Key resolved by ProcedureDescriptionHelper for the localized description.
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_CONNECTOR_PROPERTIES";

    /**
     * Matches COLUMN_TYPES by position: the first five columns are strings and USER_DEFINED is a
     * boolean, which is why next() casts holder 5 to BooleanHolder.
     */
    private static final String[] COLUMN_NAMES =
        {
            /* 0 */"NAME", /* 1 */"DESCRIPTION", /* 2 */"TYPE", /* 3 */"VALUE",
            /* 4 */"DEFAULT_VALUE", /* 5 */"USER_DEFINED"};

    /**
     * Holder casts in next() must follow these types; TYPE is a string, so the numeric property
     * type is turned into text there.
     */
    private static final int[] COLUMN_TYPES =
        {
            /* 0 */WrapperTypes.STRING, /* 1 */WrapperTypes.STRING, /* 2 */WrapperTypes.STRING,
            /* 3 */WrapperTypes.STRING, /* 4 */WrapperTypes.STRING, /* 5 */WrapperTypes.BOOLEAN};

    /**
     * One STRING argument, the connector name.
     */
    static private final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME, new int[]
        {WrapperTypes.STRING}, // argsType
        COLUMN_TYPES, COLUMN_NAMES);

    /**
     * Provides the name, description and single signature, and creates a new execution object for
     * each invocation.
     */
    public static ProcedureEntry getRoutineEntry()
    {
        return new ProcedureEntry()
        {
            // Built once per entry, so getSignatures returns the same array every time.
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
                // Construction throws if the argument is null or the caller is not authorized, so
                // no execution object is returned in those cases.
                return new ProcedureGetConnectorProperties(signature, arguments, queryContext);
            }
        };
    }

    /**
     * @param signature
     * @param arguments
     * @param queryContext
     */
    public ProcedureGetConnectorProperties(ProcedureSignature signature, ProcedureArgument[] arguments,
            ServerQueryContext queryContext) throws LeSelectException
    {
        super(signature, arguments, queryContext);

        // A null connector name is rejected with an invalid-argument error labelled "connector".
        if (arguments[0].isNull())
        {
            throw ProcedureExceptionHelper.invalidArgumentValue("connector", arguments[0].stringValue());
        }

        // The authorization check runs against the caller's own connection context.
        ConnectionContext connectionContext = queryContext.getConnectionContext();
        // This check comes before any wrapper lookup, so an unauthorized caller gets an error
        // before any property information is fetched.
        if (!connectionContext.checkAuthorization(DBAction.VIEW_CONNECTOR, arguments[0].stringValue()))
        {
            // The insufficient-privilege error is built from this procedure's signature.
            throw ProcedureExceptionHelper.insufficientPrivilege(getSignature());
        }

        WrapperManager wrapperManager = WrapperManager.getInstance();
        String connectorName = arguments[0].stringValue();
        // The connector is identified to the wrapper manager by its name, wrapped in a
        // WrapperReference.
        WrapperReference wr = new WrapperReference(connectorName);
        // The connection context is passed along with the reference, so the lookup is made for
        // this caller's connection.
        this.wrapperPropertyInfos = wrapperManager.getWrapperPropertyInfo(wr, queryContext.getConnectionContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel()
    {
        // no cancellation
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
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
        // An empty array gives zero rows; the array itself must not be null, because its length is
        // read on every call.
        if (index >= wrapperPropertyInfos.length)
        {
            return false;
        }

        // Each call reads from one WrapperPropertyInfo and fills all six columns from it.
        WrapperPropertyInfo wpi = wrapperPropertyInfos[index];

        // Name
        ((StringHolder) valueHolders[0]).isNull = false;
        ((StringHolder) valueHolders[0]).value = wpi.getName();

        // Description
        String description = wpi.getDescription();
        ((StringHolder) valueHolders[1]).isNull = (description == null);
        ((StringHolder) valueHolders[1]).value = description;

        // Type
        ((StringHolder) valueHolders[2]).isNull = false;
        ((StringHolder) valueHolders[2]).value = String.valueOf(wpi.getType());

        // Value
        String currentValue = wpi.getCurrentValue();
        ((StringHolder) valueHolders[3]).isNull = (currentValue == null);
        ((StringHolder) valueHolders[3]).value = currentValue;

        // Default value
        String defaultValue = wpi.getDefaultValue();
        ((StringHolder) valueHolders[4]).isNull = (defaultValue == null);
        ((StringHolder) valueHolders[4]).value = defaultValue;

        // User defined
        ((BooleanHolder) valueHolders[5]).isNull = false;
        ((BooleanHolder) valueHolders[5]).value = wpi.isUserDefined();

        // The index advances only after every holder has been set. With three properties, for
        // example, the calls return rows for indexes 0, 1 and 2, and the fourth call returns
        // false.
        index++;

        // One row per call.
        return true;
    }

}
