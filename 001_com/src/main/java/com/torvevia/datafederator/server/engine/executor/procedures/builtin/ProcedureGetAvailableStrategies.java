/*
 * Built-in procedure that lists the strategies offered by one wrapper, named by its single STRING
 * argument. The constructor rejects null arguments, opens that wrapper's session through the query
 * session, and asks the connection metadata for the available strategies in the connection's
 * locale. next() walks the returned WrapperStrategies, copying key, name, type and default flag
 * into four holders, and close() releases both the strategies and the session. Wrapper failures
 * become LeSelectException: a WrapperException goes through createFromWrapper, and any other
 * exception through createFromBadWrapper.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperStrategies;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

public class ProcedureGetAvailableStrategies extends AbstractBuiltInProcedure
{
    private static final String NAME = "getAvailableStrategies";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_AVAILABLE_STRATEGIES";

    /**
     * Also used by the constructor to name a rejected argument by position, so a null arguments[0]
     * is reported as STRATEGY_KEY.
     */
    private static final String[] COLUMN_NAMES =
    { "STRATEGY_KEY", "STRATEGY_NAME", "STRATEGY_TYPE", "DEFAULT" };

    private static final int[] COLUMN_TYPES =
    { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.BOOLEAN };

    /**
     * The one STRING argument is the text used to build the WrapperReference.
     */
    private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME, // name
            new int[]
            { WrapperTypes.STRING }, // arguments
            COLUMN_TYPES, // result types
            COLUMN_NAMES // column names
    );

    public static ProcedureEntry getRoutineEntry()
    {
        return new ProcedureEntry()
        {
            private final ProcedureSignature[] SIGNATURES =
            { SIGNATURE };

            public String getName()
            {
                return NAME;
            }

            public String getDescription(Locale locale)
            {
                return ProcedureDescriptionHelper.getDescription(
                        DESCRIPTION_KEY,
                        locale);
            }

            public ProcedureSignature[] getSignatures()
            {
                return SIGNATURES;
            }

            public ProcedureExecution getInstance(
                    ProcedureSignature signature,
                    ProcedureArgument[] arguments,
                    ServerQueryContext queryContext) throws LeSelectException
            {
                return new ProcedureGetAvailableStrategies(
                        signature,
                        arguments,
                        queryContext);
            }
        };
    }
    
    // The strategies
    private WrapperStrategies results;

    // The wrapper reference
    private WrapperReference wr;

    // The session
    private WrapperSession session;

    /**
     * When this constructor fails, it closes the session itself before throwing, since the caller
     * never gets an instance on which to call close().
     */
    public ProcedureGetAvailableStrategies(ProcedureSignature signature, ProcedureArgument[] arguments, ServerQueryContext queryContext) throws LeSelectException
    {

        super(signature, arguments, queryContext);

        // Every argument is checked before any session is opened, so a null argument fails without
        // touching the wrapper.
        for (int i = 0; i < arguments.length; i++)
        {
            // reject arguments without a value
            if (arguments[i].isNull())
                throw ProcedureExceptionHelper.invalidArgumentValue(
                        COLUMN_NAMES[i],
                        arguments[i].stringValue());
        }

        // The connection context is only used here for its locale.
        ConnectionContext connectionContext = queryContext.getConnectionContext();

        // recupere directement la session wrapper par la connection
        wr = new WrapperReference(arguments[0].stringValue());
        // From here on, this execution is responsible for the session: it is closed either in the
        // catch blocks below or in close().
        session = queryContext.getQuerySession().getWrapperSession(wr);

        // results stays null when the metadata call fails, and close() and next() both test for
        // that.
        this.results = null;
        try
        {
            // Covers the whole chain of calls, so a failure in getConnection or getMetaData is
            // caught as well as one in getAvailableStrategies.
            this.results = session.getConnection().getMetaData().getAvailableStrategies(connectionContext.getLocale());
        }
        catch (WrapperException e)
        {
            // The session is closed before rethrowing, because no instance reaches the caller to
            // be closed later.
            session.close();
            throw LeSelectExceptionHelper.createFromWrapper(wr, e);
        }
        catch (Exception e)
        {
            // Any non-wrapper exception from the chain is reported as a bad-wrapper error, with
            // the session closed first.
            session.close();
            throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
        }
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#cancel()
     */
    public void cancel()
    {
        // ignored
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#close()
     */
    public void close()
    {
        // The null check makes a second close() a no-op, and the session is closed only together
        // with the results.
        if (results != null)
        {
            results.close();
            session.close();
            // Clearing results after closing stops a repeated close from closing twice and makes
            // next() return false afterwards.
            results = null;
        }
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#getName()
     */
    public String getName()
    {
        return NAME;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#next()
     */
    public boolean next() throws LeSelectException
    {
        try
        {
            // A closed or never-opened result set ends the iteration with false rather than a
            // NullPointerException.
            if ((results == null) || !results.next())
            {
                return false;
            }

            fillHolders();
            return true;
        }
        catch (WrapperException e)
        {
            // Errors during iteration are mapped the same way as in the constructor, but the
            // session is left open here for close() to release.
            throw LeSelectExceptionHelper.createFromWrapper(wr, e);
        }
        catch (Exception e)
        {
            throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
        }
    }

    /**
     * All four values are read from the iterator before any holder is written, so an exception
     * from a getter leaves the previous row's holders as they were.
     */
    private void fillHolders() throws WrapperException
    {
        // steal variables from the iterator
        String key = results.getStrategyKey();
        String name = results.getStrategyName();
        String type = results.getStrategyType();
        // Every holder, the default flag included, is marked non-null even when a getter returns
        // null.
        boolean isDefault = results.isDefaultStrategy();

        // The holders are inherited from the base class, so they can be
        // accessed directly.
        // The value are, of course, different for each indice...
        ((StringHolder) this.valueHolders[0]).isNull = false;
        ((StringHolder) this.valueHolders[0]).value = key;

        ((StringHolder) this.valueHolders[1]).isNull = false;
        ((StringHolder) this.valueHolders[1]).value = name;

        ((StringHolder) this.valueHolders[2]).isNull = false;
        ((StringHolder) this.valueHolders[2]).value = type;

        ((BooleanHolder) this.valueHolders[3]).isNull = false;
        ((BooleanHolder) this.valueHolders[3]).value = isDefault;

    }
}
