/*
 * Implements the getDefaultSchema built-in procedure. Given a connector name, it returns one row
 * with the default schema name reported by that connector's metadata, or null when no default
 * applies. The constructor obtains a wrapper session for the connector from the query session and
 * reads whether the source supports catalogs and schemas and what their defaults are. It decides
 * from these whether a default exists, and builds the name through Catalog.createSchemaName.
 * next() returns the stored value once, and close() releases the session, which is also closed
 * directly when reading the metadata fails.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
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
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.server.metadata.database.Catalog;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Built-in procedure : getDefaultschema
 */

public class ProcedureGetDefaultSchema extends AbstractBuiltInProcedure
{
    /**
     * Constants used to store the procedure name
     */
    private static final String NAME = "getDefaultSchema";

    /**
     * Defaults to false, so the first next() call produces the row.
     */
    private boolean nextCalled;

    /**
     * default schema
     */
    private String schemaName;

    /**
     * Key resolved by ProcedureDescriptionHelper for the localized description.
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_DEFAULT_SCHEMA";

    /**
     * The result column name contains a space.
     */
    private static final String[] COLUMN_NAMES =
        {
            /* 0 */"DEFAULT SCHEMA"};

    private static final int[] COLUMN_TYPES =
        {
            /* 0 */WrapperTypes.STRING};

    /**
     * unique signature
     */
    static private final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME,
            new int[]
                {
                    /* 0 */WrapperTypes.STRING // connector name
                }, // argsType
            COLUMN_TYPES, COLUMN_NAMES);

    /**
     * Provides the name, description and single signature, and creates one execution object per
     * call.
     */
    public static ProcedureEntry getRoutineEntry()
    {
        return new ProcedureEntry()
        {
            // Shared by all getSignatures calls on this entry.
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
                // If the constructor throws, no execution object exists, so the constructor itself
                // is responsible for releasing anything it opened.
                return new ProcedureGetDefaultSchema(signature, arguments, queryContext);
            }
        };
    }

    /**
     * Built from the argument in the constructor, and used both to get the session and to label
     * wrapper errors.
     */
    private WrapperReference wr;

    /**
     * session to use to call
     */
    private WrapperSession session;

    /**
     * Constructor
     * 
     * @param signature
     * @param arguments
     * @param queryContext
     * @throws LeSelectException
     */
    public ProcedureGetDefaultSchema(ProcedureSignature signature, ProcedureArgument[] arguments,
            ServerQueryContext queryContext) throws LeSelectException
    {
        // The base class is set up before the argument is read.
        super(signature, arguments, queryContext);

        // A null connector name is rejected before any session is requested; the error uses the
        // result column name as its label.
        if (arguments[0].isNull())
        {
            throw ProcedureExceptionHelper.invalidArgumentValue(COLUMN_NAMES[0], arguments[0].stringValue());
        }

        // The connector is identified by the name given in the argument.
        this.wr = new WrapperReference(arguments[0].stringValue());
        // The session comes from the query session; this object releases it in close(), or in the
        // catch block below if construction fails.
        this.session = queryContext.getQuerySession().getWrapperSession(wr);
        try
        {
            // All four metadata values are read before any decision is made, and any
            // WrapperException from these calls is handled by the catch below.
            boolean supportsCatalog = this.session.getConnection().getMetaData().supportsCatalog();
            boolean supportsSchema = this.session.getConnection().getMetaData().supportsSchema();
            String defaultCatalog = this.session.getConnection().getMetaData().getDefaultCatalog();
            String defaultSchema = this.session.getConnection().getMetaData().getDefaultSchema();

            // Starts true, so a source that supports neither catalogs nor schemas still goes to
            // buildSchemaName with whatever defaults it reports.
            boolean hasDefault = true;
            // When both are supported, both defaults are required; a default catalog with no
            // default schema, for example, gives a null result.
            if (supportsCatalog && supportsSchema)
            {
                hasDefault = (defaultCatalog != null) && (defaultSchema != null);
            }
            else if (supportsCatalog)
            {
                // Only catalogs are supported, so only the default catalog has to be present.
                hasDefault = (defaultCatalog != null);
            }
            else if (supportsSchema)
            {
                // Only schemas are supported, so only the default schema has to be present.
                hasDefault = (defaultSchema != null);
            }

            // The combined name is built only when the required parts exist; otherwise the stored
            // value stays null.
            if (hasDefault)
            {
                this.schemaName = buildSchemaName(defaultCatalog, defaultSchema);
            }
            else
            {
                // A null value becomes a row whose column is null, not an empty result.
                this.schemaName = null;
            }
        }
        catch (WrapperException e)
        {
            // The session is closed before rethrowing, because a failed constructor leaves no
            // object whose close() could release it.
            this.session.close();
            // The wrapper failure is converted with the connector reference attached.
            throw LeSelectExceptionHelper.createFromWrapper(this.wr, e);
        }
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
        // Releases the session obtained in the constructor; the null check guards the case where
        // no session was ever assigned.
        if (this.session != null)
            this.session.close();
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
    public boolean next() throws LeSelectException
    {
        // Exactly one row is produced, whether the stored name is null or not.
        if (!this.nextCalled)
        {
            this.nextCalled = true;

            ((StringHolder) valueHolders[0]).isNull = this.schemaName == null;
            ((StringHolder) valueHolders[0]).value = this.schemaName;

            // isNull and the value are both set before this row is reported.
            return true;
        }

        // Every call after the first ends the result.
        return false;
    }

    /**
     * Build the schema name depending on the catalog and the schema present or not.
     * 
     * @param sourceCatalog
     * @param sourceSchema
     * @return the schema name
     */
    private String buildSchemaName(String sourceCatalog, String sourceSchema)
    {
        // The rule for combining the two parts is left to Catalog.createSchemaName; either part
        // may be null when the source supports only catalogs or only schemas.
        return (Catalog.createSchemaName(sourceCatalog, sourceSchema));
    }
}
