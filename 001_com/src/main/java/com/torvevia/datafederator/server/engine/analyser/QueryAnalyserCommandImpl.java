/*
 * Turns SQL text into descriptions the caller can read: the tables a query touches, the columns it
 * returns, or a Procedure for a stored procedure call. The query methods each parse and analyse
 * the text through a new QueryAnalyserImpl with a new AnalyserCookie, read the resulting
 * operations tree, build their answer, and then close the analysed query. Procedure calls take a
 * separate path: parseParameterizedProcedure runs SQLParser to get a ParsedProcedure, and
 * analyseProcedure resolves a signature from ProceduresRepository and wraps it in an anonymous
 * Procedure. Parser errors and failed signature lookups are turned into AnalyserParseException,
 * and lookup failures are also written to the admin log first.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.AnalyserException;
import com.torvevia.datafederator.server.engine.JavaCCException;
import com.torvevia.datafederator.server.engine.ParsedParameterizedQuery;
import com.torvevia.datafederator.server.engine.Procedure;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryAnalyserCommand;
import com.torvevia.datafederator.server.engine.QueryNodeMetadata;
import com.torvevia.datafederator.server.engine.ResultType;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureNotFoundException;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureNotSupportedException;
import com.torvevia.datafederator.server.engine.executor.procedures.ProceduresRepository;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetProcedureSignatures;
import com.torvevia.datafederator.server.engine.executor.procedures.builtin.ProcedureGetProcedures;
import com.torvevia.datafederator.server.engine.parsers.dml.ParseException;
import com.torvevia.datafederator.server.engine.parsers.dml.SQLParser;
import com.torvevia.datafederator.server.engine.parsers.dml.TokenMgrError;
import com.torvevia.datafederator.server.legacycore.BasicResultSet;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.UnknownLeSelectTypeException;
import com.torvevia.datafederator.server.legacycore.UnknownWrapperTypeException;
import com.sap.tracelog.AdminLog;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * This class parses and analyses a query, returning inner query tree of result
 * when requested.
 */
public class QueryAnalyserCommandImpl implements QueryAnalyserCommand {

    /**
     * @see QueryAnalyserCommand#parseForTables
     */
    public LSResultSet parseForTables (String sql, ConnectionContext connCtx, 
        ServerQueryContext queryContext) throws AnalyserException, JavaCCException { 
            
        // A new cookie is created per call, so no analysis state is shared between calls or
        // overloads.
        AnalysedSQLQuery q = semanticAnalyse (sql, queryContext, new AnalyserCookie ());
        ArrayList tablesA = new ArrayList ();
        // addTables walks the operations tree and appends the tables it references to the given
        // list.
        q.getOperationsTree ().addTables (tablesA);
        // One row per collected table, with two cells each.
        String[][] result = new String[tablesA.size()][];

        for (int i = 0; i < result.length; i++) {
            TableImpl t = (TableImpl)tablesA.get (i);
            result[i] = new String[2];
            result[i][0] = t.getQualifiedName ().toString ();
            // Concatenating with an empty string turns the boolean into the text "true" or
            // "false", even though the column is declared as Types.BIT.
            result[i][1] = t.isVirtual () + "";
        }

        // Column names and JDBC types are positional and must stay aligned with the row layout
        // above: cell 0 is the table name, cell 1 the virtual flag.
        LSResultSet ret = new BasicResultSet (queryContext,
            new String[] { "Table", "IsVirtual" },
            new int[] { Types.VARCHAR, Types.BIT },
            result);
        // The rows contain only strings copied out of the tree, so the analysed query can be
        // closed before the result set is returned.
        q.close ();
            
        return ret;
    }


    /**
     * @see QueryAnalyserCommand#parseForTables
     */
    public List<QualifiedName> parseForTables (String sql, ServerQueryContext queryContext)
            throws AnalyserException, JavaCCException {
            
        List<QualifiedName> tableList = new ArrayList<QualifiedName> ();
        AnalysedSQLQuery q = semanticAnalyse (sql, queryContext, new AnalyserCookie ());
        ArrayList tablesA = new ArrayList ();
        q.getOperationsTree ().addTables (tablesA);

        for (int i = 0; i < tablesA.size (); i++) {
            // Only TableImpl entries are kept, so the returned list can be shorter than the
            // collected list.
            if (tablesA.get (i) instanceof TableImpl) {
                TableImpl t = (TableImpl)tablesA.get (i);
                tableList.add (t.getQualifiedName ());
            }
        }
        
        q.close ();
        
        return tableList;
    }


    /**
     * @see QueryAnalyserCommand#parseForMetadata
     */
    public LSResultSet parseForMetadata (String sql, ServerQueryContext queryContext) throws AnalyserException, JavaCCException {
        AnalysedSQLQuery q = semanticAnalyse (sql, queryContext, new AnalyserCookie ());
        
        QueryNodeMetadata md = q.getOperationsTree ().getMetaData ();
        String[][] result = new String[md.getColumnCount ()][];

        // The counter advances only after all four cells of the row are filled, and every
        // conversion failure throws out of the method, so no partly filled row is ever returned.
        for (int i = 0; i < result.length; ) {
            result[i] = new String[4];
            // The index is reported 1-based, so metadata column 0 appears as "1".
            result[i][0] = (i + 1) + "";
            result[i][1] = md.getColumnName (i);
            
            try {
                int lsType;
                // The metadata holds a wrapper type code. It is mapped to a LeSelect type, whose
                // number fills cell 2 and whose name fills cell 3.
                lsType = LSJdbcHelper.wrapperTypeToLeSelectType (md.getColumnType (i));
                result[i][2] = lsType + "";
                result[i][3] = LSJdbcHelper.leSelectTypeName (lsType) + "";
                ++i;
            } catch (UnknownWrapperTypeException e) {
                // The unmapped wrapper type code is passed as the message argument so the error
                // names the offending type.
                throw new AnalyserException (
                    "UNKNOWN_DATA_TYPE",
                    new String[] { Integer.toString (md.getColumnType (i)) });
            } catch (UnknownLeSelectTypeException e) {
                throw new AnalyserParseException (
                    "UNKNOWN_DATA_TYPE",
                    new String[] { Integer.toString (md.getColumnType (i)) });
            }
        }

        // Four columns, in the same order as the cells filled in the loop above.
        LSResultSet ret = new BasicResultSet (
            queryContext,
            new String[] { "Index", "Name", "Type", "TypeName" },
            new int[] { Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.VARCHAR },
            result);
        
        q.close ();
            
        return ret;
    }


    /**
     * Sequence: parsing then semantic analyse.
     */
    private AnalysedSQLQuery semanticAnalyse (
        String query,
        ServerQueryContext queryContext,
        AnalyserCookie analyserCookie) throws AnalyserException, JavaCCException {
            
        QueryAnalyserImpl analyser = new QueryAnalyserImpl ();
        // A fresh analyser per call keeps each query's parse and analysis separate.
        return analyser.semanticAnalyse (query, queryContext, analyserCookie);
    }


    /**
     * Parse and perform semantic analysis on a procedure call.
     *
     * @param sql The query we wish to parse.
     * @param queryContext The @see ServerQueryContext for error reporting
     * @return The Procedure object that the call was parsed into.
     * @throws AnalyserException Error messages given by the analyser.
     * @throws JavaCCException JavaCC error.
     */
    public Procedure parseAndAnalyseProcedure (String sql,
        ServerQueryContext queryContext)
        throws AnalyserException, JavaCCException {

        // The cast holds because parseParameterizedProcedure returns the ParsedProcedure produced
        // by the parser.
        ParsedParameterizedQuery pq = parseParameterizedProcedure (sql);
        return analyseProcedure ((ParsedProcedure)pq, queryContext);
    }


    /**
     * Extracts parameters from a procedure call command.
     *
     * @param sql String that contains the procedure call command
     *
     * @return ParsedProcedure instance having all parameters of the given command
     *
     * @throws AnalyserParseException
     *         if Java JavaCC parser has thrown ParseException
     */
    public ParsedParameterizedQuery parseParameterizedProcedure (String sql)
                                                 throws AnalyserException, JavaCCException {

        Reader rd = new StringReader (sql);
        // A new parser reads the whole SQL string for each call.
        SQLParser parser = new SQLParser (rd, "");

        try {
            ParsedProcedure parsedProcedure = parser.startStoredProcedure ();

            return parsedProcedure;
        } catch (ParseException e) {
            // Both ParseException and TokenMgrError are turned into AnalyserParseException
            // carrying the same message. Callers therefore see one exception type for both
            // syntactic and lexical failures.
            throw new AnalyserParseException (e.getMessage ());
        } catch (TokenMgrError e) {
            throw new AnalyserParseException (e.getMessage ());
        }
    }


    /**
     * Analyze a parsed procedure call command.
     *
     * @param parsedProcedure
     * @param queryContext Context providing resources and info needed for
     *                   the analysis.
     *
     * @return Procedure instance for the given parsed command
     *
     * @throws AnalyserException
     *         if the given procedure is not supported
     */
    public Procedure analyseProcedure (
        ParsedProcedure parsedProcedure,
        ServerQueryContext queryContext
    ) throws AnalyserException {

        // Two parallel arrays are built in argument order. The type codes drive the signature
        // lookup, and the arguments themselves are kept for the returned Procedure. For example,
        // call p('a', 1) yields types for the string and the integer, in that order.
        int[] argsTypes = new int [parsedProcedure.getArguments ().size ()];
        final ProcedureArgument[] args = new ProcedureArgument[argsTypes.length];
        for (int i = 0; i < argsTypes.length; i++) {
            argsTypes[i] = parsedProcedure.getArguments ().get (i).getType ();
            args[i] = parsedProcedure.getArguments ().get (i);
        }

        // The signature is found by procedure name plus the argument type array. An unknown name
        // and an unsupported type combination raise different exceptions, handled separately
        // below.
        try {
            // Lookup procedure signature from procedures repository
            final ProcedureSignature signature = ProceduresRepository
                    .getSignature (parsedProcedure.getName (), argsTypes);

            // Only based on recorded signature, wrap the call with a Procedure
            return new Procedure () {
                // The returned Procedure only exposes the resolved signature and the parsed
                // arguments. Nothing is executed here.
                public ProcedureSignature getSignature () {
                    return signature;
                }

                public ProcedureArgument[] getArguments () {
                    return args;
                }

                public ResultType getResultType () {
                    // A new ResultType is built on each call. Every method reads the signature's
                    // output description directly, so nothing is cached.
                    return new ResultType () {
                        public int getColumnCount () {
                            return signature.getOutputColumnCount ();
                        }

                        // Display size and column size both come from the signature's output
                        // column size.
                        public int getColumnDisplaySize (int column) {
                            return signature.getOutputColumnSize (column);
                        }

                        public String getColumnName (int column) {
                            return signature.getOutputName (column);
                        }

                        public int getColumnSize (int column) {
                            return signature.getOutputColumnSize (column);
                        }

                        public QualifiedName getColumnTable (int column) {
                            // Procedure output columns have no source table, so null is returned
                            // for every column.
                            return null;
                        }

                        public int getColumnType (int column) {
                            return signature.getOutputType (column);
                        }

                        public int getPrecision (int column) {
                            return signature.getOutputColumnPrecision (column);
                        }

                        public int getScale (int column) {
                            return signature.getOutputColumnScale (column);
                        }
                    };
                }

                // close does nothing, because the wrapper holds no resources of its own.
                public void close () {
                }
            };
        } catch (ProcedureNotFoundException e) {
            // The log message names the built-in routine that lists available procedures, so an
            // administrator can look up the valid names.
            AdminLog.Error ("Procedure '" +
                    parsedProcedure.getName () + "' does not exist. " +
                    "Please execute 'call " +
                    ProcedureGetProcedures.getRoutineEntry ().getName () +
                    "' to see the exhausting list of available procedures " +
                    "or contact the support.");

            // The error code is sent with the procedure name as its argument, and the lookup
            // exception is kept as the cause.
            throw new AnalyserParseException (
                    "ROUTINE_NOT_FOUND",
                    new String[] { parsedProcedure.getName () }, e);
        } catch (ProcedureSignatureNotSupportedException e) {
            // The signature key reported by the exception is logged, together with the routine
            // that lists the supported signatures.
            AdminLog.Error ("Procedure '" +
                    parsedProcedure.getName () + "' does not have such a signature:" +
                    " " + e.getSignatureKey () + ". " +
                    "Please execute 'call " +
                    ProcedureGetProcedureSignatures.getRoutineEntry ().getName () +
                    "' to see the exhausting list of signatures available " +
                    "or contact the support.");

            // Both the procedure name and the rejected signature key are passed as message
            // arguments, and the original exception is kept as the cause.
            throw new AnalyserParseException (
                    "ROUTINE_SIGNATURE_NOT_SUPPORTED",
                    new String[] { parsedProcedure.getName (),
                                   e.getSignatureKey () },
                    e);
        }
    }
}
