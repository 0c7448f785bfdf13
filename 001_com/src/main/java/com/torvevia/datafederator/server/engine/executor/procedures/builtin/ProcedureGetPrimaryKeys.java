/*
 * Lists the primary-key columns of tables as a built-in procedure result set. getRoutineEntry
 * publishes a single signature taking three strings, and the engine calls getInstance to build an
 * execution. The constructor asks the session's metadata dictionary for a key iterator using the
 * three arguments in order, so the lookup happens before any row is read. Each next() advances
 * that iterator and copies the current key into the six value holders inherited from the base
 * class, and close() releases the iterator.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.DatabaseMetaDataDictionary;
import com.torvevia.datafederator.server.metadata.KeyIterator;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

public class ProcedureGetPrimaryKeys extends AbstractBuiltInProcedure
{
    private static final String NAME = "getPrimaryKeys";
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_PRIMARY_KEYS";

    /**
     * Result column names. Position i here must match position i in COLUMN_TYPES and the holder
     * index written in fillHolders; for example, KEY_SEQ is index 4 and is the only integer
     * column.
     */
    private static final String[] COLUMN_NAMES = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
                                                  "COLUMN_NAME", "KEY_SEQ", "PK_NAME"};
    private static final int[] COLUMN_TYPES = {WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING,
                                               WrapperTypes.INTEGER, WrapperTypes.STRING};

    /**
     * The only accepted call form is three string inputs, which the constructor passes on in the
     * same order to getPrimaryKeysJDBC.
     */
    private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME,
                                                                                   new int[] {WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING},
                                                                                   COLUMN_TYPES, COLUMN_NAMES);

    public static ProcedureEntry getRoutineEntry()
    {
        return new ProcedureEntry()
        {
            // Built once per entry object, so repeated getSignatures calls return the same array
            // instance.
            private final ProcedureSignature[] signatures = new ProcedureSignature[] {SIGNATURE};

            @Override
            public String getName()
            {
                return NAME;
            }

            @Override
            public String getDescription(Locale language)
            {
                return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, language);
            }

            @Override
            public ProcedureSignature[] getSignatures()
            {
                return signatures;
            }

            // Creates a fresh execution on every call and hands the matched signature and
            // arguments straight to the constructor, which starts the metadata lookup at once.
            @Override
            public ProcedureExecution getInstance(ProcedureSignature sign, ProcedureArgument[] args, ServerQueryContext context) throws LeSelectException
            {
                return new ProcedureGetPrimaryKeys(sign, args, context);
            }
        };
    }

    /**
     * Cursor over the matching keys. Its current position feeds fillHolders, and close() closes
     * it.
     */
    private KeyIterator keys;

    /**
     * Construct a new procedure to get the list of primary keys.
     * @param signature signature which has matched this procedure during expand phase.
     * @param arguments arguments given to the procedure.
     */
    public ProcedureGetPrimaryKeys(ProcedureSignature signature, ProcedureArgument[] arguments, ServerQueryContext queryContext) throws LeSelectException
    {
        super(signature, arguments, queryContext);

        MetaDataManager metadataManager = MetaDataManager.getInstance();
        DatabaseMetaDataDictionary metadata = metadataManager.getDatabaseMetaDataDictionary(queryContext.getQuerySession());
        // Arguments are read by position without a count check, relying on the three-string
        // signature having matched.
        keys = metadata.getPrimaryKeysJDBC(arguments[0].stringValue(), arguments[1].stringValue(), arguments[2].stringValue());
    }

    /**
     * {@inheritDoc}
     */
    public void cancel()
    {
        // noop
    }

    /**
     * {@inheritDoc}
     */
    public void close()
    {
        keys.close();
    }

    public String getName()
    {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    public boolean next() throws LeSelectException
    {
        // Holders are refreshed only when the iterator has a row. When next() returns false they
        // keep the previous row's values.
        if (keys.next())
        {
            fillHolders();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Copies the current key into the holders. The casts depend on COLUMN_TYPES, so index 4 must
     * stay an IntHolder and the others StringHolders. Every column is marked non-null whatever the
     * iterator returns.
     */
    private void fillHolders()
    {
        // Catalog
        ((StringHolder) valueHolders[0]).isNull = false;
        ((StringHolder) valueHolders[0]).value = keys.getCatalogName();

        // Schema
        ((StringHolder) valueHolders[1]).isNull = false;
        ((StringHolder) valueHolders[1]).value = keys.getSchemaName();

        // Table
        ((StringHolder) valueHolders[2]).isNull = false;
        ((StringHolder) valueHolders[2]).value = keys.getTableName();

        // Column
        ((StringHolder) valueHolders[3]).isNull = false;
        ((StringHolder) valueHolders[3]).value = keys.getColumnName();

        // Key sequence
        ((IntHolder) valueHolders[4]).isNull = false;
        ((IntHolder) valueHolders[4]).value = keys.getKeySequence();

        // Primary key name
        ((StringHolder) valueHolders[5]).isNull = false;
        ((StringHolder) valueHolders[5]).value = keys.getKeyName();
    }

}
