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
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Built-in procedure <code>pingConnector</code>: pings the connector named by the first argument
 * and returns its ping information as a single row.
 */
public class ProcedurePingConnector extends AbstractBuiltInProcedure
{

	/** The procedure name */
	private static final String NAME= "pingConnector";  //$NON-NLS-1$

	/** The I18N identifier for the description */
	private static final String DESCRIPTION_KEY= "DESCRIPTION_PING_CONNECTOR";  //$NON-NLS-1$

	/** The result column name */
	private static final String[] COLUMN_NAMES= { "RESULT" };  //$NON-NLS-1$

	/** The result column type */
	private static final int[] COLUMN_TYPES= { WrapperTypes.STRING };

	/** The procedure signature */
	private static final ProcedureSignature SIGNATURE= new ProcedureSignatureImpl(NAME, new int[] { WrapperTypes.STRING }, COLUMN_TYPES, COLUMN_NAMES);

	/**
	 * Gets the procedure entry for this procedure.
	 * 
	 * @return the procedure entry
	 */
	public static ProcedureEntry getRoutineEntry()
	{
		return new ProcedureEntry()
		{
			private final ProcedureSignature[] signatures= { SIGNATURE };

			public String getName()
			{
				return NAME;
			}

			public String getDescription(Locale pLocale)
			{
				return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, pLocale);
			}

			public ProcedureSignature[] getSignatures()
			{
				return signatures;
			}

			public ProcedureExecution getInstance(ProcedureSignature pSignature, ProcedureArgument[] pArguments, ServerQueryContext pQueryContext) throws LeSelectException
			{
				return new ProcedurePingConnector(pSignature, pArguments, pQueryContext);
			}
		};
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////

	/** flag indicating whether next() was already called */
	private boolean nextCalled= false;

	/** ping information returned by the connector */
	private String pingResults;

	/**
	 * Constructor of <code>ProcedurePingConnector</code>.
	 * 
	 * @param pSignature
	 *            the signature of this procedure
	 * @param pArguments
	 *            the arguments of this procedure - only the first argument is used. must not be <code>null</code>
	 * @param pQueryContext
	 *            the context of the query during which this procedure is performed. must not be <code>null</code>
	 * @throws LeSelectException if the argument is null, privileges are insufficient or the ping fails
	 */
	public ProcedurePingConnector(ProcedureSignature pSignature, ProcedureArgument[] pArguments, ServerQueryContext pQueryContext) throws LeSelectException
	{
		super(pSignature, pArguments, pQueryContext);
		// Only the first argument is read; a SQL NULL connector name is rejected before any
		// privilege check or session is opened.
		if (pArguments[0].isNull())
		{
			throw ProcedureExceptionHelper.invalidArgumentValue("connector", pArguments[0].stringValue()); //$NON-NLS-1$
		}
		// The VIEW_CONNECTOR check runs before the wrapper session is obtained, so an unauthorized
		// caller never causes a connection to the connector.
		if (!pQueryContext.getConnectionContext().checkAuthorization(DBAction.VIEW_CONNECTOR, pArguments[0].stringValue()))
		{
			throw ProcedureExceptionHelper.insufficientPrivilege(getSignature());
		}
		final WrapperSession session;
		final WrapperReference wr= new WrapperReference(pArguments[0].stringValue());
		// The session is acquired outside the try block, so if getWrapperSession throws there is
		// no session for the finally block to close.
		session= pQueryContext.getQuerySession().getWrapperSession(wr);
		try
		{
			// The ping happens eagerly in the constructor; next() only publishes the stored
			// result, so a failing ping surfaces when the procedure is instantiated.
			pingResults= session.getConnection().getMetaData().getPingInfo();
		}
		catch (WrapperException we)
		{
			// Wrapper-level failures are converted into a LeSelectException tied to the connector
			// reference, matching the constructor's declared exception.
			throw LeSelectExceptionHelper.createFromWrapper(wr, we);
		}
		finally
		{
			// The session is closed on both success and failure; only the ping string outlives it.
			session.close();
		}
	}

	public void cancel()
	{
	}

	public void close()
	{
	}

	public String getName()
	{
		return NAME;
	}

	public boolean next() throws LeSelectException
	{
		// Produces exactly one row: the first call fills the result holder and returns true, and
		// every later call returns false.
		if (!nextCalled)
		{
			nextCalled= true;
			((StringHolder) valueHolders[0]).isNull= (pingResults==null);
			((StringHolder) valueHolders[0]).value= pingResults;
			return true;
		}
		return false;
	}
}
