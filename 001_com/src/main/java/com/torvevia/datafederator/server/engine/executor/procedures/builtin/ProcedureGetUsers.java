package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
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
 * Built-In procedure that returns the names of the users.
 */
public class ProcedureGetUsers extends AbstractBuiltInProcedure
{

  /**
   * The procedure name.
   */
  private static final String NAME = "getUsers";

  /**
   * The description code for the procedure.
   */
  private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_USERS";

  /**
   * The output columns names.
   */
  private static final String[] COLUMN_NAMES =
  {"NAME"};

  /**
   * The output columns types.
   */
  private static final int[] COLUMN_TYPES =
  {WrapperTypes.STRING};

  /**
   * The procedure signature.
   */
  private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME, new int[]
  {}, COLUMN_TYPES, COLUMN_NAMES);

  /**
   * @return The built-in procedure entry.
   */
  public static ProcedureEntry getRoutineEntry()
  {
    return new ProcedureEntry()
    {

      private final ProcedureSignature[] signatures =
      {ProcedureGetUsers.SIGNATURE};

      public String getName()
      {
        return NAME;
      }

      public String getDescription(Locale locale)
      {
        return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
      }

      public ProcedureSignature[] getSignatures()
      {
        return signatures;
      }

      public ProcedureExecution getInstance(ProcedureSignature signature, ProcedureArgument[] args,
          ServerQueryContext queryContext) throws LeSelectException
      {
        return new ProcedureGetUsers(signature, args, queryContext);
      }

    };
  }

  private Iterator<String> usersIterator = null;

  /**
   * Create a new instance.
   * 
   * @param signature
   *          the procedure signature
   * @param args
   *          the argument(s)
   * @param queryContext
   *          the server-side query context on which this procedure is executed
   * @throws LeSelectException
   *           if an error occurs
   */
  public ProcedureGetUsers(ProcedureSignature signature, ProcedureArgument[] args, ServerQueryContext queryContext)
      throws LeSelectException
  {
    super(signature, args, queryContext);

    // The user list is requested on behalf of the connected user. What that user may see is
    // decided by the SecurityManager.
    usersIterator = com.torvevia.datafederator.server.security.SecurityManager.getInstance().getUsers(
        queryContext.getConnectionContext().getUser());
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
    // Dropping the iterator means a call to next() after close fails with a NullPointerException.
    usersIterator = null;

  }

  /**
   * {@inheritDoc}
   */
  public boolean next() throws LeSelectException
  {
    // One row per user name, in the order the iterator returns them. Rows end when the iterator is
    // exhausted.
    if (usersIterator.hasNext())
    {
      ((StringHolder)valueHolders[0]).isNull = false;
      ((StringHolder)valueHolders[0]).value = usersIterator.next();
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getName()
  {
    return NAME;
  }

}
