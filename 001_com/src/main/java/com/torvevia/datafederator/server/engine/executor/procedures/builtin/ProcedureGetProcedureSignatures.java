/*
 * Produces one row per parameter of every procedure signature that the procedures repository
 * iterator yields, as a built-in procedure that takes no arguments. The constructor takes a
 * signature iterator from the repository, and next() walks it lazily. next() keeps the current
 * signature, a zero-based signature counter and a zero-based parameter index as shared state, and
 * fillHolders turns that state into the five result columns. The signature counter restarts at
 * zero whenever the procedure name changes between consecutive signatures, so the numbering
 * follows the iterator's order. close() drops the iterator and resets the counters.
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
import com.torvevia.datafederator.server.engine.executor.procedures.ProceduresRepository;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Iterator;
import java.util.Locale;

public class ProcedureGetProcedureSignatures extends AbstractBuiltInProcedure
{
    private static final String NAME = "getProcedureSignatures";
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_PROCEDURE_SIGNATURES";

    /**
     * Five result columns whose indices match COLUMN_TYPES and the holder positions in
     * fillHolders. SIGNATURE_SEQ, PARAMETER_SEQ and PARAMETER_DATA_TYPE are the integer columns.
     */
    private static final String[] COLUMN_NAMES = {"PROCEDURE_NAME", "SIGNATURE_SEQ", "PARAMETER_SEQ",
                                                  "PARAMETER_DATA_TYPE", "PARAMETER_TYPE_NAME"};
    private static final int[]    COLUMN_TYPES = {WrapperTypes.STRING, WrapperTypes.INTEGER, WrapperTypes.INTEGER,
                                                  WrapperTypes.INTEGER, WrapperTypes.STRING};

    /**
     * The input type array is empty, so only a call with no arguments matches.
     */
    private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME,
                                                                                   new int[0],
                                                                                   COLUMN_TYPES, COLUMN_NAMES);

    public static ProcedureEntry getRoutineEntry()
    {
        return new ProcedureEntry()
        {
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

            @Override
            public ProcedureExecution getInstance(ProcedureSignature sign, ProcedureArgument[] args, ServerQueryContext context) throws LeSelectException
            {
                return new ProcedureGetProcedureSignatures(sign, args, context);
            }
        };
    }

    /**
     * Signature whose parameters are being emitted. It is null before the first row and after
     * close().
     */
    private ProcedureSignature current = null;

    /**
     * Taken once in the constructor; next() only advances it.
     */
    private Iterator<ProcedureSignature> signatureIterator = null;

    /**
     * Zero-based position of current among consecutive signatures that share its procedure name.
     * It is reported as value + 1.
     */
    private int indexOfSignature = 0;

    /**
     * Zero-based index of the parameter being emitted. It is also 0 for a parameterless signature,
     * where fillHolders treats it as out of range.
     */
    private short indexOfParameter = 0;

    /**
     * Set by the constructor so that the first next() call fetches the first signature instead of
     * trying to advance a parameter of a null current.
     */
    private boolean firstTime;

    /**
     * Construct a new procedure to get the list of signatures.
     * @param signature signature which has matched this procedure during expand phase.
     * @param arguments arguments given to the procedure.
     */
    public ProcedureGetProcedureSignatures(ProcedureSignature signature, ProcedureArgument[] arguments, ServerQueryContext queryContext) throws LeSelectException
    {
        super(signature, arguments, queryContext);
        signatureIterator = ProceduresRepository.signatureIterator();
        firstTime = true;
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
        signatureIterator = null;
        current = null;
        indexOfSignature = 0;
        indexOfParameter = 0;
    }

    /**
     * {@inheritDoc}
     */
    public boolean next() throws LeSelectException
    {
        // One row per parameter of each signature; a signature without parameters yields a single row.
        if (firstTime)
        {
            firstTime = false;
            if (!signatureIterator.hasNext())
            {
                return false;
            }
            else
            {
                indexOfParameter = 0;
                indexOfSignature = 0;
                current = signatureIterator.next();
                fillHolders();
                return true;
            }
        }
        else
        {
            // Stays on the same signature while parameters remain. For zero parameters the bound
            // is -1, so 0 < -1 fails and the single null-parameter row is not repeated.
            if (indexOfParameter < (current.getParameterTypes().length - 1))
            {
                indexOfParameter++;
                fillHolders();
                return true;
            }
            else
            {
                if (!signatureIterator.hasNext())
                {
                    return false;
                }
                else
                {
                    // The old name is kept before advancing so the new signature can be compared
                    // with it. Example: signatures a(STRING,INTEGER) then a() give rows (a,1,1),
                    // (a,1,2), (a,2,null).
                    String currentName = current.getProcedureName();
                    current = signatureIterator.next();
                    if (!currentName.equals(current.getProcedureName()))
                    {
                        indexOfSignature = 0;
                    }
                    else
                    {
                        indexOfSignature++;
                    }
                    indexOfParameter = 0;
                    fillHolders();
                    return true;
                }
            }
        }
    }

    public String getName()
    {
        return NAME;
    }

    /**
     * Turns the counters into 1-based column values. When indexOfParameter is not below the
     * parameter count, which happens only for a signature with no parameters, the three parameter
     * columns are null. Otherwise the wrapper type is converted with
     * LSJdbcHelper.wrapperTypeToLeSelectType, and the type name is looked up from that converted
     * value.
     */
    private void fillHolders() throws LeSelectException
    {
        //PROCEDURE
        ((StringHolder) valueHolders[0]).isNull = false;
        ((StringHolder) valueHolders[0]).value = current.getProcedureName();

        //SIGNATURE
        ((IntHolder) valueHolders[1]).isNull = false;
        ((IntHolder) valueHolders[1]).value = indexOfSignature + 1;

        //PARAM POS
        ((IntHolder) valueHolders[2]).isNull = indexOfParameter >= current.getParameterTypes().length;
        ((IntHolder) valueHolders[2]).value = indexOfParameter >= current.getParameterTypes().length ? 0 : indexOfParameter + 1;

        //DATA TYPE
        ((IntHolder) valueHolders[3]).isNull = indexOfParameter >= current.getParameterTypes().length;
        ((IntHolder) valueHolders[3]).value = indexOfParameter >= current.getParameterTypes().length ? 0 : LSJdbcHelper.wrapperTypeToLeSelectType(current.getParameterTypes()[indexOfParameter]);

        //TYPE NAME
        ((StringHolder) valueHolders[4]).isNull = indexOfParameter >= current.getParameterTypes().length;
        ((StringHolder) valueHolders[4]).value = indexOfParameter >= current.getParameterTypes().length ? null : LSJdbcHelper.leSelectTypeName(LSJdbcHelper.wrapperTypeToLeSelectType(current.getParameterTypes()[indexOfParameter]));

    }
}
