/*
 * Lists every routine entry in the procedures repository with its name and a localized
 * description, as a built-in procedure taking no arguments. The constructor captures the
 * connection's locale and a repository entry iterator. Each next() advances the iterator, and
 * fillHolders writes the entry's name and its description in that locale into the two holders.
 * close() drops the iterator and the current entry.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.engine.executor.procedures.ProceduresRepository;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Iterator;
import java.util.Locale;

public class ProcedureGetProcedures extends AbstractBuiltInProcedure
{
    private static final String NAME = "getProcedures";
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_PROCEDURES";

    /**
     * Two string columns, in the same order as the holders in fillHolders: index 0 holds the
     * procedure name and index 1 its description.
     */
    private static final String[] COLUMN_NAMES = {"PROCEDURE_NAME", "PROCEDURE_DESCRIPTION"};
    private static final int[] COLUMN_TYPES = {WrapperTypes.STRING, WrapperTypes.STRING};
    /**
     * No input types, so only a call without arguments matches this signature.
     */
    private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME,
                                                                                   new int[0],
                                                                                   COLUMN_TYPES, COLUMN_NAMES);

    public static ProcedureEntry getRoutineEntry()
    {
        return new ProcedureEntry()
        {
            private final ProcedureSignature[] signatures = new ProcedureSignature[] { SIGNATURE };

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
                // Each call builds a new execution with its own iterator, so concurrent calls do
                // not share a position.
                return new ProcedureGetProcedures(sign, args, context);
            }
        };
    }

    /**
     * Entry read by the most recent successful next(); fillHolders reads its name and description
     * from it.
     */
    private ProcedureEntry current = null;

    private Iterator<ProcedureEntry> entryIterator = null;

    /**
     * Used in the constructor to obtain the locale.
     */
    private ConnectionContext connectionContext = null;

    /**
     * Fixed at construction and passed to each entry's getDescription, so every row of one
     * execution is described in the same locale.
     */
    private Locale locale;

    /**
     * Construct a new procedure to get the list of procedures.
     * @param signature signature which has matched this procedure during expand phase.
     * @param arguments arguments given to the procedure.
     */
    public ProcedureGetProcedures(ProcedureSignature signature, ProcedureArgument[] arguments, ServerQueryContext queryContext) throws LeSelectException
    {
        super(signature, arguments, queryContext);
        connectionContext = queryContext.getConnectionContext();
        locale = connectionContext.getLocale();
        // The iterator is obtained once here; next() only advances it and never restarts it.
        entryIterator = ProceduresRepository.routineEntryIterator();
    }

    /**
     * {@inheritDoc}
     */
    public void cancel()
    {
        // Noop operation
    }

    /**
     * {@inheritDoc}
     */
    public void close()
    {
        entryIterator = null;
        current = null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean next() throws LeSelectException
    {
        // Returns false once the entries are exhausted without touching the holders, so they keep
        // the last row's values.
        if (entryIterator.hasNext())
        {
            current = entryIterator.next();
            fillHolders();
            return true;
        }
        else
        {
            return false;
        }
    }

    public String getName()
    {
        return NAME;
    }

    /**
     * Both columns are always flagged non-null. The description is whatever the entry's
     * getDescription returns for the captured locale.
     */
    private void fillHolders()
    {
        //NAME
        ((StringHolder) valueHolders[0]).isNull = false;
        ((StringHolder) valueHolders[0]).value = current.getName();

        //DESCRIPTION
        ((StringHolder) valueHolders[1]).isNull = false;
        ((StringHolder) valueHolders[1]).value = current.getDescription(locale);
    }
}
