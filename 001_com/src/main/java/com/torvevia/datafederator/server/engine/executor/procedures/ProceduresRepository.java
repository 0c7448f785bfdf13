package com.torvevia.datafederator.server.engine.executor.procedures;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureCheckAuthorization;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureDescribeNative;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureExecuteConnectorCommand;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureExecuteNativeUpdateQuery;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureFindConnector;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetAggregateFunctionSignatures;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetAggregateFunctions;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetAllNeededStatistics;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetAvailableStrategies;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetCatalogs;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetColumnCardinality;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetColumns;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetConnectionID;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetConnections;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetConnectorCapabilities;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetConnectorConfiguration;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetConnectorConnections;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetConnectorInfo;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetConnectorName;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetConnectorProperties;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetConnectors;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetDefaultSchema;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetExportedKeys;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetExtendedColumns;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetFunctionSignatures;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetFunctions;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetImportedKeys;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetInputColumns;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetInstallParameters;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetJoinsStrategy;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetKeys;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetNeededStatistics;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetObjectsStrategy;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetPrimaryKeys;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetProcedureSignatures;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetProcedures;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetRecordedStatistics;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetSchemas;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetSessionParameters;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetSourceSchemaName;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetSourceTableName;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetStartupParameters;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetSystemParameters;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetSystemProperties;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetTableCardinality;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetTableStatisticsInfo;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetTables;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetUsers;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedurePingConnector;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * This repository class provides access to all the routines that are provided by
 * Le Select Server, and delivers routine entities and instances based on names
 * and signatures.
 */
public class ProceduresRepository
{

    /**
     * The default catalog part for all routines implemented by Le Select
     * Server.
     */
    public final static String DEFAULT_CATALOG = "SYSTEM";


    /**
     * The default schema part for all routines implemented by Le Select Server.
     */
    public final static String DEFAULT_SCHEMA = "JDBC";


    /**
     * This is the list of supported routines.
     */
    private static final ProcedureEntry[] BUILT_IN_ROUTINES =
    {
        ProcedureGetConnections.getRoutineEntry(),
        ProcedureGetConnectionID.getRoutineEntry(),
        ProcedureGetSessionParameters.getRoutineEntry(),
        ProcedureGetConnectorConnections.getRoutineEntry(),
        ProcedureGetCatalogs.getRoutineEntry(),
        ProcedureGetSchemas.getRoutineEntry(),
        ProcedureGetTables.getRoutineEntry(),
        ProcedureGetColumns.getRoutineEntry(),
        ProcedureGetInputColumns.getRoutineEntry(),
        ProcedureGetExtendedColumns.getRoutineEntry(),
        ProcedureGetPrimaryKeys.getRoutineEntry(),
        ProcedureGetImportedKeys.getRoutineEntry(),
        ProcedureGetExportedKeys.getRoutineEntry(),
        ProcedureDescribeNative.getRoutineEntry(),
        ProcedureExecuteNativeUpdateQuery.getRoutineEntry(),
        ProcedureGetJoinsStrategy.getRoutineEntry(),
        ProcedureGetObjectsStrategy.getRoutineEntry(),
        ProcedureGetAvailableStrategies.getRoutineEntry(),
        ProcedureExecuteConnectorCommand.getRoutineEntry(),
        ProcedureGetConnectorInfo.getRoutineEntry(),
        ProcedureGetConnectors.getRoutineEntry(),
        ProcedureGetConnectorConfiguration.getRoutineEntry(),
        ProcedureCheckAuthorization.getRoutineEntry(),
        ProcedureGetConnectorProperties.getRoutineEntry(),
        ProcedurePingConnector.getRoutineEntry(),
        ProcedureGetConnectorCapabilities.getRoutineEntry(),
        ProcedureGetConnectorName.getRoutineEntry(),
        ProcedureFindConnector.getRoutineEntry(),
        ProcedureGetDefaultSchema.getRoutineEntry(),
        ProcedureGetKeys.getRoutineEntry(),
        ProcedureGetFunctions.getRoutineEntry(),
        ProcedureGetFunctionSignatures.getRoutineEntry(),
        ProcedureGetAggregateFunctions.getRoutineEntry(),
        ProcedureGetAggregateFunctionSignatures.getRoutineEntry(),
        ProcedureGetProcedures.getRoutineEntry(),
        ProcedureGetProcedureSignatures.getRoutineEntry(),
        ProcedureGetUsers.getRoutineEntry(),
        ProcedureGetSystemProperties.getRoutineEntry(),
        ProcedureGetSystemParameters.getRoutineEntry(),
        ProcedureGetInstallParameters.getRoutineEntry(),
        ProcedureGetStartupParameters.getRoutineEntry(),
        ProcedureGetSourceTableName.getRoutineEntry(),
        ProcedureGetSourceSchemaName.getRoutineEntry(),
        ProcedureGetTableCardinality.getRoutineEntry(),
        ProcedureGetColumnCardinality.getRoutineEntry(),
        ProcedureGetRecordedStatistics.getRoutineEntry(),
        ProcedureGetNeededStatistics.getRoutineEntry(),
        ProcedureGetAllNeededStatistics.getRoutineEntry(),
        ProcedureGetTableStatisticsInfo.getRoutineEntry(),
        
    };


    /**
     * This map contains all {@link String routine name} -to -
     * {@link ProcedureEntry entry} mappings for all built-in routines.
     * <p>
     * Routines with different signatures may appear only once here.
     */
    private static final Map<String, ProcedureEntry> MAP_ROUTINE_ENTRIES =
        new TreeMap<String, ProcedureEntry>();


    /**
     * This map contains all {@link String routineName + parameter types} -to-
     * {@link ProcedureSignature signature} mappings for all built-in routines.
     * <p>
     * For each routine name, there may be one map entry per supported
     * signature.
     */
    private static final Map<String, ProcedureSignature> MAP_ROUTINE_SIGNATURES =
        new TreeMap<String, ProcedureSignature>();

    /**
     * Fills both lookup maps once, when the class loads. Every later method only reads them, so
     * they need no locking as long as nothing else changes them. If two entries share a name,
     * ignoring case, the later one in BUILT_IN_ROUTINES silently replaces the earlier one.
     * Likewise, a repeated signature key keeps only the last signature.
     */
    static
    {
        // The order of BUILT_IN_ROUTINES does not decide iteration order. Both maps are TreeMaps,
        // so they iterate in ascending order of their upper-cased keys.
        for (int i = 0; i < BUILT_IN_ROUTINES.length; i ++)
        {
            // register routine entry
            MAP_ROUTINE_ENTRIES.put(
                BUILT_IN_ROUTINES[i].getName().toUpperCase(Locale.ENGLISH),
                BUILT_IN_ROUTINES[i]);
            // register routine's signatures
            ProcedureSignature [] sign = BUILT_IN_ROUTINES[i].getSignatures();
            // A routine with an empty signature array is still registered by name. In that case
            // getSignature always throws ProcedureSignatureNotSupportedException for it.
            for (int j = 0; j < sign.length; j ++)
            {
                // The procedure name is upper-cased here, exactly as in getSignature. Without
                // this, a signature whose name differs in case from its entry's name could never
                // be found. The key is built from the signature's own name, not the entry's name.
                MAP_ROUTINE_SIGNATURES
                    .put(
                        getSignatureKey(
                            sign[j].getProcedureName().toUpperCase(
                                Locale.ENGLISH), 
                            sign[j].getParameterTypes()),
                        sign[j]);
            }
        }
    }


    /**
     * @return an iterator for traversing over all supported routine entities.
     */
    public static Iterator<ProcedureEntry> routineEntryIterator()
    {
        // The iterator runs over the live static map in sorted name order. Calling remove on it
        // would take the routine out of the repository for every caller.
        return MAP_ROUTINE_ENTRIES.values().iterator();
    }


    /**
     * @return an iterator for traversing over all supported routine signatures.
     */
    public static Iterator<ProcedureSignature> signatureIterator()
    {
        // This iterator is ordered by signature key, so all signatures of one routine come out
        // next to each other. Calling remove changes the shared map.
        return MAP_ROUTINE_SIGNATURES.values().iterator();
    }


    /**
     * @return the number of supported routines.
     */
    public static int routinesCount()
    {
        // This counts distinct names after upper-casing, not the length of BUILT_IN_ROUTINES.
        // Duplicates that collapse into one key are counted once.
        return MAP_ROUTINE_ENTRIES.size();
    }


    /**
     * @return the overall number of supported routine signatures. This counts
     *         all routine signatures, even for the same routine name.
     */
    public static int routineSignaturesCount()
    {
        // Only distinct keys are counted. Signatures that produce the same key count as one.
        return MAP_ROUTINE_SIGNATURES.size();
    }


    /**
     * Gets the signature that corresponds to the routine and parameter types
     * provided as arguments.
     * 
     * @param routine
     *            the name of the routine for which the signature is requested
     * @param parameterTypes
     *            the parameter types list
     * @return a valid signature when the arguments match, throws an exception
     *         otherwise.
     * 
     * @throw ProcedureSignatureNotSupported when routine signature is not
     *        supported
     * 
     * @throw ProcedureNotFound when routine name is not supported
     */
    public static ProcedureSignature getSignature(
        String routine,
        int[] parameterTypes)
        throws ProcedureSignatureNotSupportedException,
            ProcedureNotFoundException
    {
        // Locale.ENGLISH makes the case folding the same whatever the server's default locale is.
        // With a locale-sensitive rule, such as the Turkish dotted and dotless i, a name like
        // "GetTables" could fold to a key that was never registered. A null routine fails here
        // with a NullPointerException.
        String routineUp = routine.toUpperCase(Locale.ENGLISH);

        // The name is checked first so that callers can tell an unknown routine apart from a known
        // routine called with unsupported parameter types.
        if (MAP_ROUTINE_ENTRIES.containsKey(routineUp))
        {
            // The key must be built exactly as in the static block, with the same upper-cased name
            // and the same type-name formatting. Otherwise valid calls would miss. A null
            // parameterTypes array fails inside getSignatureKey.
            String key = getSignatureKey(routineUp, parameterTypes);
            ProcedureSignature signature = MAP_ROUTINE_SIGNATURES.get(key);

            if (signature != null)
            {
                return signature;
            }
            
            // The exception carries both the caller's original spelling of the name and the
            // computed key, so the rejected type list can be seen in the message.
            throw new ProcedureSignatureNotSupportedException(routine.toString(), key);
        }

        throw new ProcedureNotFoundException(routine.toString());
    }


    /**
     * @param routine
     *            the name of the routine to be checked for existence
     * @return <code>true</code> when a routine with this name (ignoring case)
     *         exists, <code>false</code> otherwise.
     */
    public static boolean exists(String routine)
    {
        // The name is folded the same way as in getSignature, so the existence check and signature
        // lookup agree on case. A null name throws a NullPointerException.
        return MAP_ROUTINE_ENTRIES.containsKey(routine.toUpperCase(Locale.ENGLISH));
    }


    /**
     * Creates a new procedure for the routine and parameter types provided as
     * arguments.
     * 
     * @param signature
     *            the signature of the executor
     * @param arguments
     *            key-value list of procedure arguments
     * @param context
     *            the execution context for the procedure
     * 
     * @return a valid procedure instance when the arguments match, throws an
     *         exception otherwise.
     * @throws LeSelectException
     *             when the operation happens to fail
     */
    public static ProcedureExecution generateProcedure(
        ProcedureSignature signature,
        ProcedureArgument[] arguments,
        ServerQueryContext context)
        throws LeSelectException
    {
        // This is upper-cased the same way as the map keys. The signature is expected to come from
        // getSignature or signatureIterator. If its name has no registered entry, entry is null
        // and the next statement throws a NullPointerException instead of a
        // ProcedureNotFoundException.
        String procedureName =
            signature.getProcedureName().toUpperCase(Locale.ENGLISH);
        ProcedureEntry entry = MAP_ROUTINE_ENTRIES.get(procedureName);

        // Each call asks the entry for an instance built for this signature, arguments and
        // context. Nothing is cached here.
        return entry.getInstance(
            signature,
            arguments,
            context);
    }


    /**
     * Builds the routine signature key out of the name and parameter types of
     * the procedure.
     * 
     * @param procedureName
     *            the name of the procedure
     * 
     * @param parameterTypes
     *            the parameter types of the procedure
     * 
     * @return the procedure signature key which can be used within the supported
     *         signatures map in order to find out the corresponding procedure.
     */
    private static String getSignatureKey(
        String procedureName,
        int[] parameterTypes)
    {
        // The key has the form "<NAME> <type1>,<type2>,...", where each type part is
        // WrapperTypes.typeName of the type code. For example, name "GETTABLES" with two codes
        // whose type names are A and B gives "GETTABLES A,B". With no parameters the key is just
        // "GETTABLES", with no trailing space.
        StringBuffer ret = new StringBuffer();

        ret.append(procedureName);
        // The space is added only when there are parameters. That way a parameterless signature's
        // key equals the plain routine name.
        if (parameterTypes.length > 0)
        {
            // add parameter types as part of the identification
            ret.append(" ");
            for (int i = 0; i < parameterTypes.length; i ++)
            {
                if (i > 0)
                {
                    ret.append(",");
                }

                // Two different type codes that share a type name would produce the same key. One
                // signature would then overwrite the other in the static block.
                ret.append(WrapperTypes.typeName(parameterTypes[i]));
            }
        }

        return ret.toString();
    }
}
