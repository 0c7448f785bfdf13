/*
 * Lists the join strategies that a wrapper reports for a catalog, as a built-in procedure called
 * with the catalog name alone or with a strategy key as well. The constructor checks that no
 * argument is null and that the connection may access the catalog. It then opens a wrapper session
 * and asks the wrapper connection's metadata for a join-strategy result set. Each next() reads one
 * row of that set, folding each catalog and schema pair into a single schema name. close()
 * releases both the result set and the session. Wrapper failures become LeSelectException in both
 * the constructor and next().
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
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Built-in procedure to get the join strategies of a wrapper.
 * 
 */
public class ProcedureGetJoinsStrategy extends AbstractBuiltInProcedure {
    /**
     * Shared by both signatures, so calls differ only by argument count.
     */
    private static final String NAME = "getJoinsStrategy"; //$NON-NLS-1$

    /**
     * The key of the localized description of this procedure.
     * 
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_JOINS_STRATEGY"; //$NON-NLS-1$

    /**
     * Seven output columns. fillHolders folds the wrapper's nine-column rows into these. The
     * null-argument check also reports a bad argument under the name at the same index.
     */
    private static final String[] COLUMN_NAMES = { "TABLE_SCHEM1", //$NON-NLS-1$
        "TABLE_NAME1", //$NON-NLS-1$
        "TABLE_SCHEM2", //$NON-NLS-1$
        "TABLE_NAME2", "CONDITION", "OUTERTYPE", "CARDINALITY" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$ //$NON-NLS-5$

    /**
     * Every output column is a string, which is why fillHolders casts each holder to StringHolder.
     */
    private static final int[] COLUMN_TYPES = { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING };

    /**
     * The descriptor with one argument (the catalog name).
     */
    private static final ProcedureSignature SHORT_SIGNATURE = new ProcedureSignatureImpl(
        NAME, new int[] { WrapperTypes.STRING }, COLUMN_TYPES, COLUMN_NAMES);

    /**
     * The descriptor with two arguments (the catalog name and a strategy
     * key).
     */
    private static final ProcedureSignature FULL_SIGNATURE = new ProcedureSignatureImpl(
        NAME, new int[] { WrapperTypes.STRING, WrapperTypes.STRING }, COLUMN_TYPES,
        COLUMN_NAMES);

    /**
     * Obtains the <code>ProcedureEntry</code> wrapping this class (used in
     * order to execute this procedure).
     * 
     * @return the <code>ProcedureEntry</code> wrapping this class
     */
    public static ProcedureEntry getRoutineEntry() {

        return new ProcedureEntry() {
            // Both overloads are offered; the one that matched decides arguments.length in the
            // constructor.
            private final ProcedureSignature[] signatures =
                new ProcedureSignature[] { SHORT_SIGNATURE, FULL_SIGNATURE };

            public String getName() {
                return NAME;
            }

            public String getDescription(Locale locale) {
                return ProcedureDescriptionHelper.getDescription(
                    DESCRIPTION_KEY, locale);
            }

            public ProcedureSignature[] getSignatures() {
                // Returns the shared array itself on every call.
                return this.signatures;
            }

            public ProcedureExecution getInstance(ProcedureSignature signature,
                ProcedureArgument[] arguments, ServerQueryContext queryContext)
                throws LeSelectException {
                // A new execution per call, so each call gets its own wrapper session and result
                // set.
                return new ProcedureGetJoinsStrategy(signature, arguments,
                    queryContext);
            }
        };
    }

    /**
     * Wrapper rows being read. close() sets this to null, and next() then treats it as having no
     * more rows.
     */
    private WrapperResultSet results;
    /**
     * Reference built from the catalog argument. It is also passed to the exception helpers so
     * that errors identify the wrapper.
     */
    private WrapperReference wr;
    /**
     * Session opened for this wrapper. It is closed in close() together with results, or in the
     * constructor if fetching the strategies fails.
     */
    private WrapperSession session;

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
    public ProcedureGetJoinsStrategy(ProcedureSignature signature,
        ProcedureArgument[] arguments, ServerQueryContext queryContext)
        throws LeSelectException {
        super(signature, arguments, queryContext);

        // Rejects a null argument before any authorization or wrapper work, so no session needs
        // cleanup on that path.
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i].isNull()) {
                throw ProcedureExceptionHelper.invalidArgumentValue(
                    COLUMN_NAMES[i], arguments[i].stringValue());
            }
        }

        // The catalog argument is checked against ACCESS_CATALOG for this connection. A denied
        // request fails here, before a session is obtained.
        if (!queryContext.getConnectionContext().checkAuthorization(
            DBAction.ACCESS_CATALOG, arguments[0].stringValue())) {
            throw ProcedureExceptionHelper
                .insufficientPrivilege(getSignature());
        }
        
        this.wr = new WrapperReference(arguments[0].stringValue());
        // The session is obtained from the query session, keyed by the wrapper reference.
        this.session = queryContext.getQuerySession().getWrapperSession(wr);
        this.results = null;

        String strategyKey = null;
        // The argument count tells the signatures apart: with one argument strategyKey stays null,
        // and with two the second argument is the key. getSignatures offers no other count.
        switch (arguments.length) {
        case 1:
            // with 1 argument
            strategyKey = null;
            break;
        case 2:
            // with 2 arguments
            strategyKey = arguments[1].stringValue();
            break;
        }

        // On failure results stays null, and close() only releases the session when results is
        // non-null. Both handlers therefore close the session themselves, otherwise it would stay
        // open.
        try {
            this.results =
                this.session.getConnection().getMetaData().getJoinsStrategy(
                    strategyKey);
        } catch (WrapperException e) {
            this.session.close();
            // Errors raised by the wrapper are converted with createFromWrapper. This catch has to
            // come before the generic one.
            throw LeSelectExceptionHelper.createFromWrapper(wr, e);
        } catch (Exception e) {
            this.session.close();
            // Any other exception, including runtime ones, is converted with createFromBadWrapper
            // instead.
            throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
        }
    }

    /**
     * Left empty; resources are released only in close().
     */
    public void cancel() {
    }

    public void close() {
        // Guarding on results makes a second close() do nothing. The first call sets results to
        // null, so the result set and session are closed only once.
        if (this.results != null) {
            this.results.close();
            this.session.close();
            this.results = null;
        }
    }

    public String getName() {
        return NAME;
    }

    public boolean next() throws LeSelectException {
        try {
            // A null results, as after close(), ends the iteration the same way as an exhausted
            // result set.
            if (this.results == null || !this.results.next()) {
                return false;
            }

            fillHolders();
            return true;
        } catch (WrapperException e) {
            // Same conversion as in the constructor, but the session is not closed here; close()
            // remains responsible for it.
            throw LeSelectExceptionHelper.createFromWrapper(wr, e);
        } catch (Exception e) {
            throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
        }
    }

    /**
     * Reads the wrapper row by 1-based position: catalog, schema and table of the first table,
     * then the same three for the second table, then condition, outer type and cardinality.
     */
    private void fillHolders() throws WrapperException {
        // The schema names are decomposed into catalog and schema.
        String fromTableCatalog = this.results.getString(1);
        String fromTableSchema = this.results.getString(2);
        String fromTableName = this.results.getString(3);

        // Positions 4 to 6 describe the second table and feed output columns 2 and 3.
        String toTableCatalog = this.results.getString(4);
        String toTableSchema = this.results.getString(5);
        String toTableName = this.results.getString(6);

        // Positions 7 to 9 are copied to the output unchanged.
        String condition = this.results.getString(7);
        // Only outer type and cardinality can be flagged null; the other five output columns are
        // always marked non-null.
        String outerType = this.results.getString(8);
        String cardinality = this.results.getString(9);

        // fill the data
        ((StringHolder) this.valueHolders[0]).isNull = false;
        ((StringHolder) this.valueHolders[0]).value =
            buildSchemaName(fromTableCatalog, fromTableSchema);

        ((StringHolder) this.valueHolders[1]).isNull = false;
        ((StringHolder) this.valueHolders[1]).value = fromTableName;

        ((StringHolder) this.valueHolders[2]).isNull = false;
        ((StringHolder) this.valueHolders[2]).value =
            buildSchemaName(toTableCatalog, toTableSchema);

        ((StringHolder) this.valueHolders[3]).isNull = false;
        ((StringHolder) this.valueHolders[3]).value = toTableName;

        ((StringHolder) this.valueHolders[4]).isNull = false;
        ((StringHolder) this.valueHolders[4]).value = condition;

        ((StringHolder) this.valueHolders[5]).isNull = (outerType == null);
        ((StringHolder) this.valueHolders[5]).value = outerType;

        ((StringHolder) this.valueHolders[6]).isNull = (cardinality == null);
        ((StringHolder) this.valueHolders[6]).value = cardinality;
    }

    /**
     * Folds a catalog and schema pair into one name. For example, ("sales", "dbo") gives
     * "sales.dbo", ("sales", null) gives "sales", and (null, "dbo") gives "dbo".
     */
    private String buildSchemaName(String sourceCatalog, String sourceSchema) {
        if (sourceCatalog != null && sourceSchema != null) {
            return sourceCatalog + "." + sourceSchema; //$NON-NLS-1$
        } else if (sourceCatalog != null) {
            return sourceCatalog;
        } else if (sourceSchema != null) {
            return sourceSchema;
        }
        // When both parts are null the name falls back to "PUBLIC", so this method never returns
        // null.
        return "PUBLIC"; //$NON-NLS-1$
    }
}
