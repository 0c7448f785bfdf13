/*
 * Exposes the key columns of an object known to the metadata dictionary as the built-in procedure
 * getKeys, one row per key column with its key name, column name, position in the key and whether
 * the key is primary. getRoutineEntry supplies the registration entry, whose getInstance builds a
 * new execution. The constructor rejects null arguments and opens a KeyIterator right away,
 * passing the three string arguments in the order given. Each next() advances that iterator and
 * copies the current key column into the inherited value holders, and close() releases the
 * iterator.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.DatabaseMetaDataDictionary;
import com.torvevia.datafederator.server.metadata.KeyIterator;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Returns primary keys or foreign keys information.
 */
public class ProcedureGetKeys extends AbstractBuiltInProcedure {

    /**
     * The name of the routine stored procedure.
     */
    private static final String NAME = "getKeys";

    /**
     * The message key for the routine description.
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_KEYS";

    /**
     * The name of the columns returned by the procedure.
     */
    private static final String[] COLUMN_NAMES = {
            "KEY_NAME",
            "COLUMN_NAME",
            "KEY_SEQ",
            "IS_PRIMARY"};

    /**
     * The types of the columns returned by the procedure.
     */
    private static final int[] COLUMN_TYPES = {
            WrapperTypes.STRING,
            WrapperTypes.STRING,
            WrapperTypes.INTEGER,
            WrapperTypes.BOOLEAN};

    /**
     * The signature of the procedure.
     */
    private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(
            NAME,
            new int[] {WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING},
            COLUMN_TYPES,
            COLUMN_NAMES);

    /**
     * @return the instance description used to register the routine as a 
     *         stored procedure.
     */
    public static ProcedureEntry getRoutineEntry() {
        // Anonymous registration entry that holds no per-call state, so each getInstance call
        // yields an independent execution.
        return new ProcedureEntry() {

            /**
             * The signatures of this routine.
             */
            private final ProcedureSignature[] signatures = {SIGNATURE};

            public String getName() {
                return NAME;
            }

            public String getDescription(Locale aLocale) {
                return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, aLocale);
            }

            // Returns the field's own array rather than a copy, so a caller that changed its
            // elements would change the signatures this entry reports.
            public ProcedureSignature[] getSignatures() {
                return signatures;
            }

            // The constructor already fetches the keys, so argument and metadata errors surface
            // when the instance is created rather than on the first next().
            public ProcedureExecution getInstance(ProcedureSignature signature, ProcedureArgument[] arguments, ServerQueryContext queryContext) throws LeSelectException {
                return new ProcedureGetKeys(signature, arguments, queryContext);
            }
        };
    }

    /**
     * The iterator enumerating the keys.
     */
    private KeyIterator keys;

    /**
     * Creates an instance of the built-in procedure.
     */
    public ProcedureGetKeys(ProcedureSignature signature, ProcedureArgument[] arguments, ServerQueryContext queryContext) throws LeSelectException {
        super(signature, arguments, queryContext);

        /*
         * Check the arguments value.
         */
        for (int i = 0; i < arguments.length; i++) {
            // All three string arguments are required; a null one stops construction before any
            // metadata lookup takes place.
            if (arguments[i].isNull()) {
                // The argument is reported under the name at the same index in COLUMN_NAMES, so a
                // null second argument is reported as COLUMN_NAME.
                throw ProcedureExceptionHelper.invalidArgumentValue(COLUMN_NAMES[i], arguments[i].stringValue());
            }
        }

        /*
         * Retrieve the keys information.
         */
        MetaDataManager metadataManager = MetaDataManager.getInstance();
        // The dictionary is obtained from the singleton manager for the session of this query.
        DatabaseMetaDataDictionary metadata = metadataManager.getDatabaseMetaDataDictionary(queryContext.getQuerySession());
        // The iterator opened here stays open across next() calls until close() releases it.
        keys = metadata.getKeys(arguments[0].stringValue(), arguments[1].stringValue(), arguments[2].stringValue());
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#cancel()
     */
    public void cancel() {
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#close()
     */
    public void close() {
        // cancel() does nothing, so this is the only place the key iterator is released.
        keys.close();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#getName()
     */
    public String getName() {
        return NAME;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#next()
     */
    public boolean next() throws LeSelectException {
        // Each call moves the iterator one key column forward; once it reports no more rows, next
        // returns false and the holders keep the previous row's values.
        if (keys.next()) {
            // fillHolders marks all four holders non-null and casts them by position to String,
            // String, Int and Boolean holders, the same order as COLUMN_TYPES.
            fillHolders();
            return true;
        }

        return false;
    }

    /**
     * Fills the holders for the current row.
     */
    private void fillHolders() {
        ((StringHolder) valueHolders[0]).isNull = false;
        ((StringHolder) valueHolders[0]).value = keys.getKeyName();
        ((StringHolder) valueHolders[1]).isNull = false;
        ((StringHolder) valueHolders[1]).value = keys.getColumnName();
        ((IntHolder) valueHolders[2]).isNull = false;
        ((IntHolder) valueHolders[2]).value = keys.getKeySequence();
        ((BooleanHolder) valueHolders[3]).isNull = false;
        ((BooleanHolder) valueHolders[3]).value = keys.isPrimary();
    }
}
