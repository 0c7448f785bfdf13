/*
 * Lists the aggregate functions that AggregateFunction provides, one row per function, with its
 * name and its description and category in the connection's locale. The constructor captures the
 * locale from the query's connection context and takes an iterator of function entries, and the
 * procedure reads nothing from its arguments. Each next call advances that iterator by one entry,
 * and fillHolders copies the entry's fields into the inherited valueHolders row that the caller
 * reads. When the iterator runs out, next returns false; close then drops the iterator and the
 * current entry.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionEntry;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Iterator;
import java.util.Locale;

/**
 * Procedure that lists the available aggregate functions
 */
public class ProcedureGetAggregateFunctions extends AbstractBuiltInProcedure
{
    /** Procedure unique name */
    private static final String   NAME                                     = "getAggregateFunctions";

    /** Procedure description key to be internationalized */
    private static final String   DESCRIPTION_KEY                          = "DESCRIPTION_GET_AGGREGATE_FUNCTIONS";

    /** Result set column names */
    private static final String[] COLUMN_NAMES                             = { "AGGREGATE_FUNCTION_NAME",
            "AGGREGATE_FUNCTION_DESCRIPTION", "AGGREGATE_FUNCTION_CATEGORY" };

    /** Result set column types */
    private static final int[]    COLUMN_TYPES                             = { WrapperTypes.STRING, WrapperTypes.STRING,
            WrapperTypes.STRING                                                 };

    /** Procedure signature */
    private static final ProcedureSignature SIGNATURE                      = new ProcedureSignatureImpl(
                                                                                                         NAME,
                                                                                                         new int[0],
                                                                                                         COLUMN_TYPES,
                                                                                                         COLUMN_NAMES);

    /**
     * @return the entry points of this procedure
     */
    public static ProcedureEntry getRoutineEntry()
    {
        // Each getInstance call builds a new execution, so the iterator, current entry and locale
        // belong to a single query and are never shared.
        return new ProcedureEntry()
        {
            /** The signature of the procedure */
            private final ProcedureSignature[] signatures = new ProcedureSignature[]{SIGNATURE};

            /**
             * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry#getName()
             */
            public String getName()
            {
                return NAME;
            }

            /**
             * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry#getDescription(java.util.Locale)
             */
            public String getDescription(final Locale locale)
            {
                // The description is resolved through the key for whichever locale is asked for,
                // not the connection's locale.
                return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
            }

            /**
             * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry#getSignatures()
             */
            public ProcedureSignature[] getSignatures()
            {
                // The same array, created once per entry object, is returned on every call.
                return signatures;
            }

            /**
             * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry#getInstance(com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature,
             *      com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument[],
             *      com.torvevia.datafederator.server.engine.ServerQueryContext)
             */
            public ProcedureExecution getInstance(final ProcedureSignature sign,
                                                  final ProcedureArgument[] args,
                                                  final ServerQueryContext context) throws LeSelectException
            {
                // The signature and arguments go only to the base class; this procedure reads no
                // argument.
                return new ProcedureGetAggregateFunctions(sign, args, context);
            }
        };
    }

    /** Current function */
    private FunctionEntry         currentFunction                          = null;

    /** An iterator over all aggregate functions */
    private Iterator<FunctionEntry> functionEntryIterator                  = null;

    /** Connection context */
    private ConnectionContext     connectionContext                        = null;

    /** Current locale */
    private Locale                locale;

    /**
     * Constructor
     *
     * @param signature the signature of the procedure
     * @param arguments the argument of the procedure
     * @param context the QueryContext of the query
     * @exception LeSelectException
     */
    public ProcedureGetAggregateFunctions(final ProcedureSignature signature,
                                          final ProcedureArgument[] arguments,
                                          final ServerQueryContext context) throws LeSelectException
    {
        // The base constructor runs first; valueHolders, which fillHolders fills, is inherited
        // from AbstractBuiltInProcedure.
        super(signature, arguments, context);
        // The context must carry a connection context, since its locale is read on the next line.
        this.connectionContext = context.getConnectionContext();
        // The locale is read once here, and every row of this execution is localized with this
        // value.
        this.locale = this.connectionContext.getLocale();
        // The iterator is taken once, so rows come out in the order AggregateFunction's iterator
        // yields the entries.
        this.functionEntryIterator = AggregateFunction.getAggregateFunctionEntryIterator();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#cancel()
     */
    public void cancel()
    {
    // Nothing to do
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#close()
     */
    public void close()
    {
        // Releases the references held for the query; next reads the iterator, so it is not meant
        // to be called after close.
        this.functionEntryIterator = null;
        this.currentFunction = null;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#next()
     */
    public boolean next() throws LeSelectException
    {
        // Each call produces exactly one function row. An empty iterator gives an empty result,
        // and the holders are left untouched.
        if (this.functionEntryIterator.hasNext())
        {
            // The entry is stored in a field because fillHolders reads it from there instead of
            // taking it as a parameter.
            this.currentFunction = this.functionEntryIterator.next();
            // All three columns are set non-null: the entry's name, plus its description and
            // category, both localized with the captured locale.
            fillHolders();
            return true;
        }

        // No more function
        return false;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#getName()
     */
    public String getName()
    {
        return NAME;
    }

    /**
     * Fill in the holders with the information of the current function
     */
    private void fillHolders()
    {
        ((StringHolder)valueHolders[0]).isNull = false;
        ((StringHolder)valueHolders[0]).value = this.currentFunction.getName();

        ((StringHolder)valueHolders[1]).isNull = false;
        ((StringHolder)valueHolders[1]).value = this.currentFunction.getDescription(this.locale);

        ((StringHolder)valueHolders[2]).isNull = false;
        ((StringHolder)valueHolders[2]).value = this.currentFunction.getCategory(this.locale);
    }
}
