/*
 * Produces one row per SessionParameterName constant, with the constant's name, the connection's
 * current value for it and a localized description. The entry from getRoutineEntry exposes a
 * single signature with no arguments and creates a new execution for each call. next walks the
 * enum by position through currentRow and calls fillHolders. fillHolders reads the settings from
 * the connection context as each row is built, so the values reflect the session during iteration,
 * not at construction. Nothing is held open, so close and cancel have no work to do.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.common.i18n.LocaleHelper;
import com.torvevia.datafederator.server.core.CoreLocalizationHelper;
import com.torvevia.datafederator.server.core.SessionParameterName;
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

import java.util.Locale;

/**
 * Implementation of the procedure getSessionParameters that returns the name,
 * value and description of each session parameter
 */
public class ProcedureGetSessionParameters extends AbstractBuiltInProcedure
{
   private static final String NAME = "getSessionParameters"; //$NON-NLS-1$
   private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_SESSION_PARAMETERS"; //$NON-NLS-1$

   /**
    * Holder indexes follow this order: 0 name, 1 value, 2 description.
    */
   private static final String[] COLUMN_NAMES = new String[]
   {"NAME", "VALUE", "DESCRIPTION"}; //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
   private static final int[] COLUMN_TYPES = new int[]
   {WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING};

   private static final ProcedureSignature SIGNATURE =
         new ProcedureSignatureImpl(ProcedureGetSessionParameters.NAME, new int[]
         {}, ProcedureGetSessionParameters.COLUMN_TYPES, ProcedureGetSessionParameters.COLUMN_NAMES);

   /**
    * Placed before paramName.toString() to form the resource key of a parameter's description. If
    * toString gives CATALOG, the key is DESCRIPTION_OF_SESSION_PARAMETER_CATALOG, which is looked
    * up in the connection's locale.
    */
   private static final String PARAM_DESCRIPTION_PREFIX = "DESCRIPTION_OF_SESSION_PARAMETER_"; //$NON-NLS-1$

   public static ProcedureEntry getRoutineEntry()
   {
      return new ProcedureEntry()
      {
         private final ProcedureSignature[] signatures = new ProcedureSignature[]
         {ProcedureGetSessionParameters.SIGNATURE};

         public String getName()
         {
            return ProcedureGetSessionParameters.NAME;
         }

         public String getDescription(Locale locale)
         {
            return ProcedureDescriptionHelper.getDescription(ProcedureGetSessionParameters.DESCRIPTION_KEY, locale);
         }

         public ProcedureSignature[] getSignatures()
         {
            return this.signatures;
         }

         public ProcedureExecution getInstance(ProcedureSignature signature, ProcedureArgument[] arguments,
               ServerQueryContext queryContext) throws LeSelectException
         {
            return new ProcedureGetSessionParameters(signature, arguments, queryContext);
         }
      };
   }

   /**
    * Position in SessionParameterName.values() of the next row to emit. It only ever increases, so
    * the row set cannot be restarted.
    */
   private int currentRow = 0;

   public ProcedureGetSessionParameters(ProcedureSignature signature, ProcedureArgument[] arguments,
         ServerQueryContext queryContext) throws LeSelectException
   {
      super(signature, arguments, queryContext);
   }

   @Override
   public boolean next() throws LeSelectException
   {
      // The bound is the number of enum constants, so with N constants next returns true N times
      // and false after that. values() returns a new array on each call, always in declaration
      // order.
      if (currentRow < SessionParameterName.values().length)
      {
         // Holders are filled before the increment, so the first call reads constant 0.
         fillHolders();
         currentRow += 1;
         return true;
      }
      else
      {
         return false;
      }
   }

   private void fillHolders() throws LeSelectException
   {
      // currentRow still holds the index of the row being built, because next increments it only
      // after this method returns.
      final SessionParameterName paramName = SessionParameterName.values()[currentRow];
      // locale serves both the LOCALE row and the description lookup, while dataLocale is used
      // only for the DATA_LOCALE row. Both are re-read for every row.
      final Locale locale = this.queryContext.getConnectionContext().getLocale();
      final Locale dataLocale = this.queryContext.getConnectionContext().getDataLocale();

      ((StringHolder) valueHolders[0]).isNull = false;
      ((StringHolder) valueHolders[0]).value = paramName.toString();
      // Each known parameter copies its current connection setting into column 1, with isNull set
      // when that setting is null.
      switch (paramName)
      {
         case CATALOG:
            final String catalog = this.queryContext.getConnectionContext().getCatalog();
            ((StringHolder) valueHolders[1]).isNull = catalog == null;
            ((StringHolder) valueHolders[1]).value = catalog;
            break;
         case SCHEMA:
            final String schema = this.queryContext.getConnectionContext().getSchema();
            ((StringHolder) valueHolders[1]).isNull = schema == null;
            ((StringHolder) valueHolders[1]).value = schema;
            break;
         case COMP:
            // The COMP and SORT values come from the connection's comparison and sort collation
            // objects, through their collation parameter.
            final String comp = this.queryContext.getConnectionContext().getCompCollation().getCollationParameter();
            ((StringHolder) valueHolders[1]).isNull = comp == null;
            ((StringHolder) valueHolders[1]).value = comp;
            break;
         case SORT:
            final String sort = this.queryContext.getConnectionContext().getSortCollation().getCollationParameter();
            ((StringHolder) valueHolders[1]).isNull = sort == null;
            ((StringHolder) valueHolders[1]).value = sort;
            break;
         case LOCALE:
            // Locale codes are derived from the Locale objects through LocaleHelper, not read as
            // stored strings.
            final String localeCode = LocaleHelper.getLocaleCode(locale);
            ((StringHolder) valueHolders[1]).isNull = localeCode == null;
            ((StringHolder) valueHolders[1]).value = localeCode;
            break;
         case DATA_LOCALE:
            final String dataLocaleCode = LocaleHelper.getDataLocaleCode(dataLocale);
            ((StringHolder) valueHolders[1]).isNull = dataLocaleCode == null;
            ((StringHolder) valueHolders[1]).value = dataLocaleCode;
            break;
         // A constant without a case here still gets a row with its name and description, but its
         // value is null.
         default:
            ((StringHolder) valueHolders[1]).isNull = true;
            ((StringHolder) valueHolders[1]).value = null;
            break;
      }

      ((StringHolder) valueHolders[2]).isNull = false;
      ((StringHolder) valueHolders[2]).value = CoreLocalizationHelper
            .getLocalizedMessage(ProcedureGetSessionParameters.PARAM_DESCRIPTION_PREFIX + paramName.toString(), locale);
   }

   @Override
   public void close()
   {
      // Not available
   }

   @Override
   public String getName()
   {
      return ProcedureGetSessionParameters.NAME;
   }

   @Override
   public void cancel()
   {
      // Not available
   }

}
