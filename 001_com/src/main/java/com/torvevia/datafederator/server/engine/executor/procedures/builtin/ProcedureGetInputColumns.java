package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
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
import com.torvevia.datafederator.server.metadata.ColumnIterator;
import com.torvevia.datafederator.server.metadata.DatabaseMetaDataDictionary;
import com.torvevia.datafederator.server.metadata.InputStatus;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Built-in procedure to get information about used source columns.
 */
public class ProcedureGetInputColumns extends AbstractBuiltInProcedure {

    /**
     * The name of the procedure.
     */
    private static final String NAME = "getInputColumns"; //$NON-NLS-1$

    /**
     * The key of the localized description of this procedure.
     * 
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_INPUT_COLUMNS"; //$NON-NLS-1$

    /**
     * The output columns' identifiers.
     * 
     */
    private static final String[] COLUMN_NAMES = { "TABLE_CAT", //$NON-NLS-1$
        "TABLE_SCHEM", //$NON-NLS-1$
        "TABLE_NAME", //$NON-NLS-1$
        "COLUMN_NAME", //$NON-NLS-1$
        "ORDINAL_POSITION", //$NON-NLS-1$
        "STATUS" //$NON-NLS-1$
    };

    /**
     * The type codes of the output columns (4 for strings, 1 for integers).
     * 
     */
    private static final int[] COLUMN_TYPES = { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.INTEGER, WrapperTypes.STRING };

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

        return new ProcedureEntry() {
            private final ProcedureSignature[] signatures =
                new ProcedureSignature[] { SIGNATURE };

            public String getName() {
                return NAME;
            }

            public String getDescription(Locale locale) {
                return ProcedureDescriptionHelper.getDescription(
                    DESCRIPTION_KEY, locale);
            }

            public ProcedureSignature[] getSignatures() {
                return this.signatures;
            }

            public ProcedureExecution getInstance(ProcedureSignature signature,
                ProcedureArgument[] arguments, ServerQueryContext queryContext)
                throws LeSelectException {
                return new ProcedureGetInputColumns(signature, arguments,
                    queryContext);
            }
        };
    }

    /**
     * Opened in the constructor and released by close().
     */
    private ColumnIterator columns;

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
    public ProcedureGetInputColumns(ProcedureSignature signature,
        ProcedureArgument[] arguments, ServerQueryContext queryContext)
        throws LeSelectException {
        super(signature, arguments, queryContext);

        // Every argument must be non-null. The name reported in the error is COLUMN_NAMES[i], so a
        // null third argument is reported as TABLE_NAME. This works only because the argument
        // count (3) never exceeds the column count (6).
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i].isNull()) {
                throw ProcedureExceptionHelper.invalidArgumentValue(
                    COLUMN_NAMES[i], arguments[i].stringValue());
            }
        }

        DatabaseMetaDataDictionary metadata =
            MetaDataManager.getInstance().getDatabaseMetaDataDictionary(
                queryContext.getQuerySession());

        // The iterator yields all columns of the matched tables; filtering by input status happens
        // in next().
        this.columns =
            metadata.getColumns(arguments[0].stringValue(), arguments[1]
                .stringValue(), arguments[2].stringValue());

    }

    public void cancel() {
    }

    public void close() {
        this.columns.close();
    }

    public String getName() {
        return NAME;
    }

    /**
     * Columns whose status is NONE are consumed without producing a row. A table with no used
     * columns therefore yields an empty result rather than an error.
     */
    public boolean next() throws LeSelectException {
        
        // Skip the columns that are not used as input
        while (this.columns.next()) {
            if (this.columns.getInputStatus() != InputStatus.NONE) {
                fillHolders();
                return true;
            }
        }
        return false;
    }

    /**
     * The status column is the text of the InputStatus value, which is never NONE here because
     * next() filters it out.
     */
    private void fillHolders() {
        ((StringHolder) this.valueHolders[0]).isNull = false;
        ((StringHolder) this.valueHolders[0]).value = 
            this.columns.getCatalogName();

        ((StringHolder) this.valueHolders[1]).isNull = false;
        ((StringHolder) this.valueHolders[1]).value = 
            this.columns.getSchemaName();

        ((StringHolder) this.valueHolders[2]).isNull = false;
        ((StringHolder) this.valueHolders[2]).value = 
            this.columns.getTableName();

        ((StringHolder) this.valueHolders[3]).isNull = false;
        ((StringHolder) this.valueHolders[3]).value = 
            this.columns.getColumnName();

        ((IntHolder) this.valueHolders[4]).isNull = false;
        ((IntHolder) this.valueHolders[4]).value = 
            this.columns.getOrdinalPosition();

        ((StringHolder) this.valueHolders[5]).isNull = false;
        ((StringHolder) this.valueHolders[5]).value =
            this.columns.getInputStatus().toString();
    }
}
