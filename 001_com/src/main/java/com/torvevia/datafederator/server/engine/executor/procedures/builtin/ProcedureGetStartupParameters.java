/*
 * Lists the server's startup parameters as name and value rows, only for administrator
 * connections. The constructor checks the privilege, then takes a Properties object from
 * StartupParameters and an enumeration over its property names. next advances that enumeration,
 * remembers the current name and fills the holders from the same Properties object. close drops
 * all three references, so it must be the last call.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.params.StartupParameters;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/**
 * 
 * Implementation of the procedure getStartupParameters that returns the list of
 * startup parameters of the server.
 * 
 */
public class ProcedureGetStartupParameters extends AbstractBuiltInProcedure
{
   private static final String NAME = "getStartupParameters"; //$NON-NLS-1$
   private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_STARTUP_PARAMETERS"; //$NON-NLS-1$

   /**
    * Holder index 0 is the parameter name, index 1 its value.
    */
   private static final String[] COLUMN_NAMES = new String[]
   {"NAME", "VALUE"}; //$NON-NLS-1$ //$NON-NLS-2$
   private static final int[] COLUMN_TYPES = new int[]
   {WrapperTypes.STRING, WrapperTypes.STRING};

   private static final ProcedureSignature SIGNATURE =
         new ProcedureSignatureImpl(ProcedureGetStartupParameters.NAME, new int[]
         {}, ProcedureGetStartupParameters.COLUMN_TYPES, ProcedureGetStartupParameters.COLUMN_NAMES);

   public static ProcedureEntry getRoutineEntry()
   {
      return new ProcedureEntry()
      {
         private final ProcedureSignature[] signatures = new ProcedureSignature[]
         {ProcedureGetStartupParameters.SIGNATURE};

         public String getName()
         {
            return ProcedureGetStartupParameters.NAME;
         }

         public String getDescription(Locale locale)
         {
            return ProcedureDescriptionHelper.getDescription(ProcedureGetStartupParameters.DESCRIPTION_KEY, locale);
         }

         public ProcedureSignature[] getSignatures()
         {
            return this.signatures;
         }

         public ProcedureExecution getInstance(ProcedureSignature signature, ProcedureArgument[] arguments,
               ServerQueryContext queryContext) throws LeSelectException
         {
            return new ProcedureGetStartupParameters(signature, arguments, queryContext);
         }
      };
   }

   /**
    * These fields share one cursor state: currentParamName is the name last returned by
    * enumParamName, and fillHolders reads its value from startupParametersProps.
    */
   private Properties startupParametersProps;
   private Enumeration<String> enumParamName;
   private String currentParamName;

   /**
    * @param queryContext
    *           Query context, including authenticated connection context and
    *           query session related data.
    * @throws LeSelectException
    *            If connection is not an administrator connection
    */
   public ProcedureGetStartupParameters(ProcedureSignature signature, ProcedureArgument[] arguments,
         ServerQueryContext queryContext) throws LeSelectException
   {
      super(signature, arguments, queryContext);
      // The admin check runs before any parameter is read. A connection without admin rights gets
      // an insufficient-privilege error for this signature, and nothing is loaded.
      if (!queryContext.getConnectionContext().isAdmin())
         throw ProcedureExceptionHelper.insufficientPrivilege(getSignature());
      this.startupParametersProps = StartupParameters.getInstance().listStartupParameters();
      // Properties.propertyNames also covers names held in the object's defaults, so the rows
      // include every name that getProperty can resolve.
      this.enumParamName = (Enumeration<String>) this.startupParametersProps.propertyNames();
   }

   /**
    * Does nothing.
    */
   @Override
   public void cancel()
   {
   }

   @Override
   public void close()
   {
      // After these are cleared, next would dereference a null enumeration, so next must not
      // follow close.
      this.enumParamName = null;
      this.startupParametersProps = null;
      this.currentParamName = null;
   }

   @Override
   public boolean next() throws LeSelectException
   {
      // Row order is whatever the Properties enumeration yields, which has no defined sorting.
      if (this.enumParamName.hasMoreElements())
      {
         this.currentParamName = this.enumParamName.nextElement();
         fillHolders();
         return true;
      }
      else
         return false;
   }

   @Override
   public String getName()
   {
      return ProcedureGetStartupParameters.NAME;
   }

   /**
    * The value column comes from getProperty, which also consults default properties. Both columns
    * are marked non-null.
    */
   private void fillHolders()
   {
      ((StringHolder) this.valueHolders[0]).isNull = false;
      ((StringHolder) this.valueHolders[0]).value = this.currentParamName;

      ((StringHolder) this.valueHolders[1]).isNull = false;
      ((StringHolder) this.valueHolders[1]).value = this.startupParametersProps.getProperty(this.currentParamName);
   }

}
