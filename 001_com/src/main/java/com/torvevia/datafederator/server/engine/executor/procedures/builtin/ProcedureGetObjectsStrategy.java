/*
 * Exposes a wrapper's objects strategy as the built-in procedure getObjectsStrategy, taking a
 * wrapper name and an optional strategy key. The constructor rejects null arguments, checks that
 * the caller may access the catalog named by the first argument, then asks that wrapper's
 * connection metadata for a result set, passing the key or null when only one argument was given.
 * Each next() reads fourteen source columns and reshapes them into fourteen output columns:
 * catalog and schema are merged into one name, a qualified column name is built from the alias or
 * table name, and the wrapper type name becomes a server type name. Errors from the wrapper are
 * rethrown as LeSelectException tied to the wrapper reference.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.core.WrapperReference;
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
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.server.metadata.DatabaseMetaData;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Provides the objects strategy of a targeted wrapper.
 */
public class ProcedureGetObjectsStrategy extends AbstractBuiltInProcedure {

    /**
     * The name of the routine stored procedure.
     */
    private static final String NAME = "getObjectsStrategy";

    /**
     * The message key for the routine description.
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_OBJECTS_STRATEGY";

    /**
     * The name of the columns returned by the procedure.
     */
    private static final String[] COLUMN_NAMES = {
            "TABLE_SCHEM",
            "TABLE_ALIAS_NAME",
            "TABLE_NAME",
            "COLUMN_NAME",
            "USER_TABLE_NAME",
            "USER_COLUMN_NAME",
            "USER_TECHNICAL_NAME",
            "USER_TECHNICAL_PATH",
            "QUALIFIED_COLUMN_NAME",
            "AGGREGATE_FUNCTION",
            "FILTER_EXPRESSION",
            "TYPE_NAME",
            "DESCRIPTION",
            "OBJECT_TYPE"};

    /**
     * The types of the columns returned by the procedure.
     */
    private static final int[] COLUMN_TYPES = {
            WrapperTypes.STRING, //TABLE_SCHEM
            WrapperTypes.STRING, //TABLE_ALIAS_NAME
            WrapperTypes.STRING, //TABLE_NAME
            WrapperTypes.STRING, //COLUMN_NAME
            WrapperTypes.STRING, //USER_TABLE_NAME
            WrapperTypes.STRING, //USER_COLUMN_NAME
            WrapperTypes.STRING, //USER_TECHNICAL_NAME
            WrapperTypes.STRING, //USER_TECHNICAL_PATH
            WrapperTypes.STRING, //QUALIFIED_COLUMN_NAME
            WrapperTypes.STRING, //AGGREGATE_FUNCTION
            WrapperTypes.STRING, //FILTER_EXPRESSION
            WrapperTypes.STRING, //TYPE_NAME
            WrapperTypes.STRING, //DESCRIPTION
            WrapperTypes.STRING //OBJECT_TYPE
    };

    /**
     * The signature of the procedure.
     */
    private static final ProcedureSignature SHORT_SIGNATURE = new ProcedureSignatureImpl(
            NAME,
            new int[] {WrapperTypes.STRING},
            COLUMN_TYPES,
            COLUMN_NAMES);
    
    /**
     * Variant that adds a second string argument, read in the constructor as the strategy key; the
     * entry registers both signatures.
     */
    private static final ProcedureSignature FULL_SIGNATURE = new ProcedureSignatureImpl(
            NAME,
            new int[] {WrapperTypes.STRING, WrapperTypes.STRING},
            COLUMN_TYPES,
            COLUMN_NAMES);


    /**
     * The objects strategy result set.
     */
    private WrapperResultSet results;

    /**
     * The database metadata object.
     */
    private DatabaseMetaData databaseMetadata;

    /**
     * Built from the first argument; it selects the wrapper session, names the wrapper when table
     * names are qualified, and ties every converted exception to that wrapper.
     */
    private WrapperReference wr;

    /**
     * @return the instance description used to register the routine as a 
     *         stored procedure.
     */
    public static ProcedureEntry getRoutineEntry() {
        return new ProcedureEntry() {

            /**
             * The signatures of this routine.
             */
            private final ProcedureSignature[] signatures = {SHORT_SIGNATURE, FULL_SIGNATURE};

            public String getName() {
                return NAME;
            }

            public String getDescription(Locale aLocale) {
                return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, aLocale);
            }

            public ProcedureSignature[] getSignatures() {
                return signatures;
            }

            public ProcedureExecution getInstance(ProcedureSignature signature, ProcedureArgument[] arguments, ServerQueryContext queryContext) throws LeSelectException {
                return new ProcedureGetObjectsStrategy(signature, arguments, queryContext);
            }
        };
    }

    /**
     * Creates an instance of the built-in procedure.
     * 
     * @param signature the procedure signature.
     * @param arguments the procedure arguments.
     * @param queryContext the query context.
     * @throws LeSelectException if anything goes wrong.
     */
    public ProcedureGetObjectsStrategy(ProcedureSignature signature, ProcedureArgument[] arguments, ServerQueryContext queryContext) throws LeSelectException {
        super(signature, arguments, queryContext);

        // Check the arguments value
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i].isNull()) {
                // The argument is reported under the name at the same index in COLUMN_NAMES, so a
                // null second argument is reported as TABLE_ALIAS_NAME.
                throw ProcedureExceptionHelper.invalidArgumentValue(COLUMN_NAMES[i], arguments[i].stringValue());
            }
        }

        // Check security.
        if (!queryContext.getConnectionContext().checkAuthorization(DBAction.ACCESS_CATALOG, arguments[0].stringValue())) {
            // Authorization is checked before any wrapper session or metadata is touched.
            throw ProcedureExceptionHelper.insufficientPrivilege(getSignature());
        }

        wr = new WrapperReference(arguments[0].stringValue());

        // Retrieve the database metadata
        MetaDataManager metadataManager = MetaDataManager.getInstance();
        // Used only in fillHolders, to build the qualified table name for each row.
        databaseMetadata = metadataManager.getDatabaseMetaData(queryContext.getQuerySession());

        String strategyKey = null;

        // The argument count chooses the strategy key: one argument gives null, two give the
        // second argument; any other count leaves the key null.
        switch (arguments.length) {
            case 1:
                strategyKey = null;
                break;
            case 2:
                strategyKey = arguments[1].stringValue();
                break;
        }
        try {
            // Every exception from this chain is converted: a WrapperException by
            // createFromWrapper, and any other exception, including a NullPointerException along
            // the chain, by createFromBadWrapper.
            results = queryContext.getQuerySession().getWrapperSession(wr).getConnection().getMetaData().getObjectsStrategy(strategyKey);
        }
        catch (WrapperException e) {
            throw LeSelectExceptionHelper.createFromWrapper(wr, e);
        }
        catch (Exception e) {
            throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
        }
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#cancel()
     */
    public void cancel() {
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#close()
     */
    public void close() {
        // Clearing the field makes a second close a no-op and makes next return false after close.
        if (results != null) {
            results.close();
            results = null;
        }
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
        try {
            // A null result set, as after close, counts as having no rows.
            if (results == null || !results.next())
                return false;
            else {
                fillHolders();
                return true;
            }

        }
        catch (WrapperException e) {
            // This also catches the WrapperException that fillHolders throws for an unknown data
            // type.
            throw LeSelectExceptionHelper.createFromWrapper(wr, e);
        }
        catch (Exception e) {
            throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
        }
    }

    /** Extracts the value from the cursor of the underlying result_set. */
    private void fillHolders() throws WrapperException {
        // Source columns are 1-based and shifted against the output: source 1 and 2 (catalog,
        // schema) merge into output 0, and source 3 (table alias) goes to output 1.
        String catalog = results.getString(1);
        String schema = results.getString(2);
        String tableAliasName = results.getString(3);
        String tableName = results.getString(4);
        String columnName = results.getString(5);
        String userTableName = results.getString(6);
        String userColumnName = results.getString(7);
        String userTechnicalName = results.getString(8);
        String userTechnicalPath = results.getString(9);

        //prefer the table alias, if any, to build the qualified name
        String tableNameForQualfied = tableAliasName == null ? tableName : tableAliasName;

        // With alias null and table ORDERS, ORDERS is qualified; with alias O, O is qualified
        // instead. The wrapper is named by wr.toString().
        String qualifiedTableName = databaseMetadata.getQualifiedTableName(wr.toString(), catalog, schema, tableNameForQualfied).toDoubleQuotedString();
        // A qualified table Q and column ID give Q."ID"; the column text is put between double
        // quotes as it stands.
        String qualifiedColumnName = buildQualifiedColumnName(qualifiedTableName, columnName);

        String aggregateFunction = results.getString(10);
        String filterExpression = results.getString(11);

        String typeName = null;
        String wrapperTypeName = results.getString(12);
        // The type goes from wrapper type name to wrapper type code, then to a server type code,
        // then to that code's name.
        int wrapperType = WrapperTypes.typeByName(wrapperTypeName);

        try {
            int leselectType = LSJdbcHelper.wrapperTypeToLeSelectType(wrapperType);
            typeName = LSJdbcHelper.leSelectTypeName(leselectType);
        }
        catch (LeSelectException e) {
            // A type with no server mapping becomes a WrapperException, which next() turns into a
            // LeSelectException through createFromWrapper.
            throw new WrapperException("Data type is unknown", e);
        }

        String description = results.getString(13);
        // Output columns 0, 2, 3, 8, 11 and 13 are always marked non-null; each of the others is
        // null exactly when its source value is null.
        String objectType  = results.getString(14);

        ((StringHolder) valueHolders[0]).isNull = false;
        ((StringHolder) valueHolders[0]).value = buildSchemaName(catalog, schema);
        ((StringHolder) valueHolders[1]).isNull = tableAliasName == null;
        ((StringHolder) valueHolders[1]).value = tableAliasName;
        ((StringHolder) valueHolders[2]).isNull = false;
        ((StringHolder) valueHolders[2]).value = tableName;
        ((StringHolder) valueHolders[3]).isNull = false;
        ((StringHolder) valueHolders[3]).value = columnName;
        ((StringHolder) valueHolders[4]).isNull = userTableName == null;
        ((StringHolder) valueHolders[4]).value = userTableName;
        ((StringHolder) valueHolders[5]).isNull = userColumnName == null;
        ((StringHolder) valueHolders[5]).value = userColumnName;
        ((StringHolder) valueHolders[6]).isNull = userTechnicalName == null;
        ((StringHolder) valueHolders[6]).value = userTechnicalName;
        ((StringHolder) valueHolders[7]).isNull = userTechnicalPath == null;
        ((StringHolder) valueHolders[7]).value = userTechnicalPath;
        ((StringHolder) valueHolders[8]).isNull = false;
        ((StringHolder) valueHolders[8]).value = qualifiedColumnName;
        ((StringHolder) valueHolders[9]).isNull = aggregateFunction == null;
        ((StringHolder) valueHolders[9]).value = aggregateFunction;
        ((StringHolder) valueHolders[10]).isNull = filterExpression == null;
        ((StringHolder) valueHolders[10]).value = filterExpression;
        ((StringHolder) valueHolders[11]).isNull = false;
        ((StringHolder) valueHolders[11]).value = typeName;
        ((StringHolder) valueHolders[12]).isNull = description == null;
        ((StringHolder) valueHolders[12]).value = description;
        ((StringHolder) valueHolders[13]).isNull = false;
        ((StringHolder) valueHolders[13]).value = objectType;
    }

    private String buildQualifiedColumnName(String qualifiedTableName, String column) {
        // The column is appended after the qualified table name with a dot, in double quotes.
        return qualifiedTableName + ".\"" + column + "\"";
    }

    /**
     * Build a schema name from Catalog and Schema names returned by the wrapper. If
     * both are null, returns the default PUBLIC schema
     */
    private String buildSchemaName(String sourceCatalog, String sourceSchema) {
        // Examples: ("C", "S") gives "C.S", ("C", null) gives "C", (null, "S") gives "S", and
        // (null, null) gives "PUBLIC".
        if (sourceCatalog != null && sourceSchema != null)
            return sourceCatalog + "." + sourceSchema;
        if (sourceCatalog != null)
            return sourceCatalog;
        if (sourceSchema != null)
            return sourceSchema;
        return "PUBLIC";
    }
}
