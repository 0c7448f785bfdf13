/*
 * Turns the aggregate function signatures supplied by AggregateFunction into rows, one row per
 * parameter, so a client can see each overload's return type and parameter types. The constructor
 * takes an iterator of signatures from AggregateFunction and the procedure reads nothing from its
 * arguments. Each next call either steps to the next parameter of the current signature or pulls
 * the next signature. fillHolders then copies that signature and the two counters into the
 * inherited valueHolders row. A signature with no parameters still yields one row, with its three
 * parameter columns set to null.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.functions.Signature;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Iterator;
import java.util.Locale;

/**
 * Procedure that return all aggregate functions signatures
 */
public class ProcedureGetAggregateFunctionSignatures extends AbstractBuiltInProcedure
{
    /**
     * Name under which the procedure is registered, returned by both the entry and the execution's
     * getName.
     */
    private static final String                             NAME                      = "getAggregateFunctionSignatures";

    /**
     * Key that ProcedureDescriptionHelper resolves, per locale, into the description text.
     */
    private static final String                             DESCRIPTION_KEY           = "DESCRIPTION_GET_AGGREGATE_FUNCTION_SIGNATURES";

    /**
     * SIGNATURE_SEQ and PARAMETER_SEQ are 1-based counters, the DATA_TYPE columns carry codes from
     * LSJdbcHelper.wrapperTypeToLeSelectType, and the TYPE_NAME columns hold the matching names.
     */
    private static final String[]                           COLUMN_NAMES              = {"AGGREGATE_FUNCTION_NAME",
            "SIGNATURE_SEQ", "RETURN_DATA_TYPE", "RETURN_TYPE_NAME", "PARAMETER_SEQ", "PARAMETER_DATA_TYPE",
            "PARAMETER_TYPE_NAME"                                                      };

    /**
     * fillHolders casts holders by position to StringHolder or IntHolder, so this order must stay
     * aligned with those casts and with COLUMN_NAMES.
     */
    private static final int[]                              COLUMN_TYPES              = {WrapperTypes.STRING, WrapperTypes.INTEGER,
            WrapperTypes.INTEGER, WrapperTypes.STRING, WrapperTypes.INTEGER, WrapperTypes.INTEGER, WrapperTypes.STRING};

    /**
     * The empty parameter-type array means the procedure is called with no arguments.
     */
    private static final ProcedureSignature                 SIGNATURE                 = new ProcedureSignatureImpl(
                                                                                               NAME,
                                                                                               new int[0],
                                                                                               COLUMN_TYPES,
                                                                                               COLUMN_NAMES);

    /**
     * @return the entry points of this procedure
     */
    public static ProcedureEntry getRoutineEntry()
    {
        // Each getInstance call on this entry builds a new execution, so the iterator and counters
        // below belong to a single query.
        return new ProcedureEntry()
        {
            /** The signatures of the procedure */
            private final ProcedureSignature[] signatures = new ProcedureSignature[]{
                    ProcedureGetAggregateFunctionSignatures.SIGNATURE};

            /**
             * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry#getName()
             */
            public String getName()
            {
                return ProcedureGetAggregateFunctionSignatures.NAME;
            }

            /**
             * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry#getDescription(java.util.Locale)
             */
            public String getDescription(final Locale locale)
            {
                // The description is looked up again for each requested locale rather than cached.
                return ProcedureDescriptionHelper.getDescription(
                                                                 ProcedureGetAggregateFunctionSignatures.DESCRIPTION_KEY,
                                                                 locale);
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
                return new ProcedureGetAggregateFunctionSignatures(sign, args, context);
            }
        };
    }

    /** An iterator over all aggregate function signatures */
    private Iterator<Signature> signatures    = null;

    /** The current aggregate function signature */
    private Signature           signature;

    /** An index of the signature */
    private int                 indexOfSignature;

    /** An index of the parameter */
    private short               indexOfParameter;

    /** A flag to determine if this is the first time that this object is used */
    private boolean             firstTime;

    /**
     * Constructor
     *
     * @param signature the signature of the procedure
     * @param arguments the argument of the procedure
     * @param context the QueryContext of the query
     * @exception LeSelectException
     */
    public ProcedureGetAggregateFunctionSignatures(final ProcedureSignature signature,
                                                   final ProcedureArgument[] arguments,
                                                   final ServerQueryContext context) throws LeSelectException
    {
        // The base constructor runs first; valueHolders, which fillHolders writes into, is
        // inherited from AbstractBuiltInProcedure.
        super(signature, arguments, context);

        this.indexOfSignature = 0;
        this.indexOfParameter = 0;
        // The iterator is taken once; rows follow the order it yields signatures, and the overload
        // numbering in next depends on that order.
        this.signatures = AggregateFunction.getAggregateFunctionSignatureIterator();
        // Makes the first next call load the first signature instead of advancing from a current
        // signature that does not exist yet.
        this.firstTime = true;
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
        // Releases the iterator and current signature so the execution keeps no references once
        // the query is done.
        this.signatures = null;
        this.signature = null;
        this.indexOfSignature = 0;
        this.indexOfParameter = 0;
        this.firstTime = false;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#next()
     */
    public boolean next() throws LeSelectException
    {
        // On the first call there is no current signature, so the counter test further down would
        // dereference null; this branch loads the first signature instead.
        if (this.firstTime)
        {
            this.firstTime = false;

            // An empty iterator gives an empty result, and no holder is filled.
            if (!this.signatures.hasNext())
            {
                // No signature
                return false;
            }
            else
            {
                this.indexOfParameter = 0;
                this.indexOfSignature = 0;
                this.signature = this.signatures.next();

                // fillHolders writes the name, indexOfSignature + 1, and the return type code and
                // name. While indexOfParameter is below the parameter count it also writes
                // indexOfParameter + 1 and that parameter's type code and name; otherwise the
                // three parameter columns are null.
                fillHolders();

                return true;
            }
        }

        // Moves to a new signature once the last parameter has been emitted. With 2 parameters,
        // rows use index 0, then 1, and at 1 >= 1 the next call moves on. With 0 parameters, 0 >=
        // -1 holds, so the signature yields only its single row.
        if (this.indexOfParameter >= (this.signature.getParametersCount() - 1))
        {
            // The next row is a new signature
            if (!this.signatures.hasNext())
            {
                // No more signatures
                return false;
            }
            // Kept so an overload of the same function can be told apart from a different
            // function.
            final String currentName = this.signature.getName();
            this.signature = this.signatures.next();

            // Overloads are numbered 1, 2, ... only while signatures of the same name arrive one
            // after another. Any change of name restarts the count, so SIGNATURE_SEQ relies on the
            // iterator keeping each name's signatures together.
            if (!currentName.equals(this.signature.getName()))
            {
                this.indexOfSignature = 0;
            }
            else
            {
                this.indexOfSignature++;
            }

            // Every new signature starts at its first parameter, or at the single null-parameter
            // row if it has none.
            this.indexOfParameter = 0;
            fillHolders();

            return true;
        }

        // Moving to the next parameter
        this.indexOfParameter++;
        // Same signature, next parameter: columns 0 to 3 are rewritten with unchanged values and
        // only the parameter columns differ.
        fillHolders();

        return true;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#getName()
     */
    public String getName()
    {
        return ProcedureGetAggregateFunctionSignatures.NAME;
    }

    /**
     * Fill in the holders with the information of the current signature
     *
     * @exception LeSelectException
     */
    private void fillHolders() throws LeSelectException
    {
        ((StringHolder)this.valueHolders[0]).isNull = false;
        ((StringHolder)this.valueHolders[0]).value = this.signature.getName();

        ((IntHolder)this.valueHolders[1]).isNull = false;
        ((IntHolder)this.valueHolders[1]).value = this.indexOfSignature + 1;

        ((IntHolder)this.valueHolders[2]).isNull = false;
        ((IntHolder)this.valueHolders[2]).value = LSJdbcHelper.wrapperTypeToLeSelectType(this.signature.getOutputType());

        ((StringHolder)this.valueHolders[3]).isNull = false;
        ((StringHolder)this.valueHolders[3]).value = LSJdbcHelper.leSelectTypeName(
                                                                                   LSJdbcHelper.wrapperTypeToLeSelectType(this.signature.getOutputType()));

        ((IntHolder)this.valueHolders[4]).isNull = this.indexOfParameter >= this.signature.getParametersCount();
        ((IntHolder)this.valueHolders[4]).value = this.indexOfParameter >= this.signature.getParametersCount() ? 0
                                                                                                               : this.indexOfParameter + 1;

        ((IntHolder)this.valueHolders[5]).isNull = this.indexOfParameter >= this.signature.getParametersCount();
        ((IntHolder)this.valueHolders[5]).value = this.indexOfParameter >= this.signature.getParametersCount()
                                                                                                               ? 0
                                                                                                               : LSJdbcHelper.wrapperTypeToLeSelectType(this.signature.getParameterType(this.indexOfParameter));

        ((StringHolder)this.valueHolders[6]).isNull = this.indexOfParameter >= this.signature.getParametersCount();
        ((StringHolder)this.valueHolders[6]).value = this.indexOfParameter >= this.signature.getParametersCount()
                                                                                                               ? null
                                                                                                               : LSJdbcHelper.leSelectTypeName(
                                                                                                                                               LSJdbcHelper.wrapperTypeToLeSelectType(this.signature.getParameterType(this.indexOfParameter)));
    }
}
