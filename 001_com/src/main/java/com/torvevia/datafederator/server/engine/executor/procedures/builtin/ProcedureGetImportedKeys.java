/*
 * Exposes foreign-key metadata as a built-in procedure that takes three string arguments and
 * returns one row per entry of a ForeignKeyIterator, laid out like the JDBC
 * DatabaseMetaData.getImportedKeys result. getRoutineEntry supplies the entry whose getInstance
 * builds an execution. The constructor asks the query session's metadata dictionary for the
 * iterator. Each next() call advances that iterator and copies its current entry into the
 * inherited valueHolders. The update rule, delete rule and deferrability are not read from the
 * iterator but fixed to JDBC constants. Callers read the holders only after next() returns true,
 * and call close() to release the iterator.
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
import com.torvevia.datafederator.server.metadata.ForeignKeyIterator;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.sql.DatabaseMetaData;
import java.util.Locale;

/**
 * Built-in procedure to get the information about the imported keys.
 * 
 */
public class ProcedureGetImportedKeys extends AbstractBuiltInProcedure {
    /**
     * The name of the procedure.
     */
    private static final String NAME = "getImportedKeys"; //$NON-NLS-1$

    /**
     * fillHolders puts this constant in DELETE_RULE (column 10) instead of iterator data, so every
     * row reports the same JDBC importedKeyRestrict code.
     */
    private static final Integer IMPLICIT_DELETE_RULE = new Integer(
        DatabaseMetaData.importedKeyRestrict);

    /**
     * UPDATE_RULE (column 9) is likewise fixed to importedKeyRestrict for every row, regardless of
     * the key being described.
     */
    private static final Integer IMPLICIT_UPDATE_RULE = new Integer(
        DatabaseMetaData.importedKeyRestrict);

    /**
     * DEFERRABILITY (column 13) is always reported as JDBC importedKeyNotDeferrable.
     */
    private static final Integer IMPLICIT_DEFERRABILITY = new Integer(
        DatabaseMetaData.importedKeyNotDeferrable);

    /**
     * The key of the localized description of this procedure.
     * 
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_IMPORTED_KEYS"; //$NON-NLS-1$

    /**
     * The output columns' identifiers.
     * 
     */
    private static final String[] COLUMN_NAMES = { "PKTABLE_CAT", //$NON-NLS-1$
        "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
        "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        "UPDATE_RULE", "DELETE_RULE", //$NON-NLS-1$ //$NON-NLS-2$ 
        "FK_NAME", "PK_NAME", //$NON-NLS-1$ //$NON-NLS-2$ 
        "DEFERRABILITY" }; //$NON-NLS-1$

    /**
     * The type codes of the output columns (4 for strings, 1 for integers).
     * 
     */
    private static final int[] COLUMN_TYPES = { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.INTEGER, WrapperTypes.INTEGER,
        WrapperTypes.INTEGER, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.INTEGER };

    /**
     * The descriptor of this procedure.
     */
    private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(
        NAME, new int[] { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING },
        COLUMN_TYPES, COLUMN_NAMES);

    /**
     * Obtains the <code>ProcedureEntry</code> wrapping this class (used in
     * order to execute this procedure).
     * 
     * @return the <code>ProcedureEntry</code> wrapping this class
     */
    public static ProcedureEntry getRoutineEntry() {

        // The entry holds no per-execution state; each getInstance call builds a fresh execution,
        // so every invocation of the procedure gets its own iterator.
        return new ProcedureEntry() {
            // A single signature: three string arguments producing the fourteen output columns.
            private final ProcedureSignature[] signatures =
                new ProcedureSignature[] { SIGNATURE };

            public String getName() {
                return NAME;
            }

            public String getDescription(Locale locale) {
                // Looks up DESCRIPTION_KEY in the localized descriptions for the requested locale.
                return ProcedureDescriptionHelper.getDescription(
                    DESCRIPTION_KEY, locale);
            }

            public ProcedureSignature[] getSignatures() {
                // Returns the same array on every call, not a copy.
                return this.signatures;
            }

            public ProcedureExecution getInstance(ProcedureSignature signature,
                ProcedureArgument[] arguments, ServerQueryContext queryContext)
                throws LeSelectException {
                // Any LeSelectException raised while the constructor opens the metadata iterator
                // propagates to the caller here.
                return new ProcedureGetImportedKeys(signature, arguments,
                    queryContext);
            }
        };
    }

    /**
     * Cursor over the foreign-key entries. It is opened in the constructor, advanced by next(),
     * read by fillHolders and released by close().
     */
    private ForeignKeyIterator fkeys;

    /**
     * Constructs a new procedure execution object of this class.
     * 
     * @param signature
     *            The <code>ProcedureSignature</code> of this procedure
     *            execution
     * @param arguments
     *            The value of the arguments to be used for the procedure
     *            execution
     * @param queryContext
     *            The context of the query requesting this procedure to be
     *            executed
     * @throws LeSelectException
     *             if the constructor fails
     */
    public ProcedureGetImportedKeys(ProcedureSignature signature,
        ProcedureArgument[] arguments, ServerQueryContext queryContext)
        throws LeSelectException {
        super(signature, arguments, queryContext);

        MetaDataManager metadataManager = MetaDataManager.getInstance();
        // Metadata is resolved through the query's session, so the rows reflect that session's
        // dictionary.
        DatabaseMetaDataDictionary metadata =
            metadataManager.getDatabaseMetaDataDictionary(queryContext
                .getQuerySession());
        // The three arguments are passed positionally as strings. The iterator is opened here, so
        // lookup failures surface at construction rather than on the first next().
        fkeys = metadata.getImportedKeysJDBC(arguments[0].stringValue(),
            arguments[1].stringValue(), arguments[2].stringValue());
    }

    /**
     * Left empty; only close() releases the iterator.
     */
    public void cancel() {
    }

    public void close() {
        // Releases the iterator opened by the constructor.
        fkeys.close();
    }

    public String getName() {
        return NAME;
    }

    /**
     * Advances exactly one entry per call. On true the holders describe that entry. On false, when
     * the iterator is exhausted or was empty from the start, the holders are not touched and still
     * hold the previous row, so callers stop reading.
     */
    public boolean next() throws LeSelectException {
        if (fkeys.next()) {
            fillHolders();
            return true;
        }
        return false;
    }

    /**
     * Copies the current entry into the inherited valueHolders in COLUMN_NAMES order. The cast at
     * each index follows COLUMN_TYPES (StringHolder for STRING, IntHolder for INTEGER), so
     * reordering either array means changing this method too. Every column is flagged non-null.
     * Columns 9, 10 and 13 take the fixed constants.
     */
    private void fillHolders() {
        ((StringHolder) valueHolders[0]).isNull = false;
        ((StringHolder) valueHolders[0]).value = fkeys.getPKCatalogName();
        
        ((StringHolder) valueHolders[1]).isNull = false;
        ((StringHolder) valueHolders[1]).value = fkeys.getPKSchemaName();
        
        ((StringHolder) valueHolders[2]).isNull = false;
        ((StringHolder) valueHolders[2]).value = fkeys.getPKTableName();
        
        ((StringHolder) valueHolders[3]).isNull = false;
        ((StringHolder) valueHolders[3]).value = fkeys.getPKColumnName();
        
        ((StringHolder) valueHolders[4]).isNull = false;
        ((StringHolder) valueHolders[4]).value = fkeys.getFKCatalogName();
        
        ((StringHolder) valueHolders[5]).isNull = false;
        ((StringHolder) valueHolders[5]).value = fkeys.getFKSchemaName();
        
        ((StringHolder) valueHolders[6]).isNull = false;
        ((StringHolder) valueHolders[6]).value = fkeys.getFKTableName();
        
        ((StringHolder) valueHolders[7]).isNull = false;
        ((StringHolder) valueHolders[7]).value = fkeys.getFKColumnName();
        
        ((IntHolder) valueHolders[8]).isNull = false;
        ((IntHolder) valueHolders[8]).value = fkeys.getKeySequence();
        
        ((IntHolder) valueHolders[9]).isNull = false;
        ((IntHolder) valueHolders[9]).value = IMPLICIT_UPDATE_RULE ;
        
        ((IntHolder) valueHolders[10]).isNull = false;
        ((IntHolder) valueHolders[10]).value = IMPLICIT_DELETE_RULE ;
        
        ((StringHolder) valueHolders[11]).isNull = false;
        ((StringHolder) valueHolders[11]).value = fkeys.getFKName() ;
        
        ((StringHolder) valueHolders[12]).isNull = false;
        ((StringHolder) valueHolders[12]).value = fkeys.getPKName() ;
        
        ((IntHolder) valueHolders[13]).isNull = false;
        ((IntHolder) valueHolders[13]).value = IMPLICIT_DEFERRABILITY ;
    }

}
