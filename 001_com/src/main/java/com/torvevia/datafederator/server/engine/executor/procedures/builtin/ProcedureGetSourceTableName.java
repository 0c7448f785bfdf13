/*
 * Maps a federated catalog, schema and table to names on the source side, returning at most one
 * row. The constructor rejects any null argument and fetches the session's DatabaseMetaData. The
 * first next checks that the catalog exists, asks that catalog's ServerSource to translate the
 * schema name and fills four holders. Every later call returns false, because nextCalled is
 * already set. Nothing is opened, so close and cancel do nothing.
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
import com.torvevia.datafederator.server.metadata.DatabaseMetaData;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.ServerSource;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Retrieves the name of the source schema and catalog corresponding to the
 * specified federated table.
 * 
 */
public class ProcedureGetSourceTableName extends AbstractBuiltInProcedure
{
   private static final String NAME = "getSourceTableName"; //$NON-NLS-1$
   private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_SOURCE_TABLE_COMMAND"; //$NON-NLS-1$
   /**
    * Indexed by argument position to name the offending argument in the error, so its order must
    * match the signature: 0 catalog, 1 schema, 2 table.
    */
   private static final String[] ARGUMENT_NAMES = new String[]
   {"CATALOG", "SCHEMA", "TABLE"};

   /**
    * Holder indexes: 0 source, 1 catalog, 2 schema, 3 table.
    */
   private static final String[] COLUMN_NAMES =
   {"SOURCE", "CATALOG", "SCHEMA", "TABLE"}; //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
   private static final int[] COLUMN_TYPES =
   {WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING};

   /**
    * Three string inputs: catalog, schema and table.
    */
   private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(ProcedureGetSourceTableName.NAME,
         new int[]
         {WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING}, ProcedureGetSourceTableName.COLUMN_TYPES,
         ProcedureGetSourceTableName.COLUMN_NAMES);

   public static ProcedureEntry getRoutineEntry()
   {
      return new ProcedureEntry()
      {
         private final ProcedureSignature[] signatures = new ProcedureSignature[]
         {ProcedureGetSourceTableName.SIGNATURE};

         public String getName()
         {
            return ProcedureGetSourceTableName.NAME;
         }

         public String getDescription(Locale locale)
         {
            return ProcedureDescriptionHelper.getDescription(ProcedureGetSourceTableName.DESCRIPTION_KEY, locale);
         }

         public ProcedureSignature[] getSignatures()
         {
            return this.signatures;
         }

         public ProcedureExecution getInstance(ProcedureSignature signature, ProcedureArgument[] arguments,
               ServerQueryContext queryContext) throws LeSelectException
         {
            return new ProcedureGetSourceTableName(signature, arguments, queryContext);
         }
      };
   }

   /**
    * Set by the first next so that the single row is produced only once.
    */
   private boolean nextCalled;
   private DatabaseMetaData dbMd = null;

   public ProcedureGetSourceTableName(ProcedureSignature signature, ProcedureArgument[] arguments,
         ServerQueryContext queryContext) throws LeSelectException
   {
      super(signature, arguments, queryContext);
      // Each argument must be non-null. The first null argument aborts construction with an
      // invalid-value error that names it through ARGUMENT_NAMES.
      for (int i = 0; i < arguments.length; i++)
      {
         if (arguments[i].isNull())
         {
            throw ProcedureExceptionHelper.invalidArgumentValue(ProcedureGetSourceTableName.ARGUMENT_NAMES[i],
                  arguments[i].stringValue());
         }
      }
      final MetaDataManager metadataManager = MetaDataManager.getInstance();
      this.dbMd = metadataManager.getDatabaseMetaData(queryContext.getQuerySession());
   }

   @Override
   public void cancel()
   {
   }

   @Override
   public void close()
   {
   }

   @Override
   public boolean next() throws LeSelectException
   {
      if (!this.nextCalled)
      {
         this.nextCalled = true;
         ServerSource source = null;
         // An unknown catalog gives an empty result, not an error. Later calls stay empty because
         // the flag is already set.
         if (this.dbMd.isCatalogExist(this.arguments[0].stringValue()))
         {
            source = this.dbMd.getCatalogSession(this.arguments[0].stringValue());
            // Only the schema argument is translated through the source. The catalog argument goes
            // unchanged into column 0 and the table argument unchanged into column 3. For
            // arguments (C, S, T), the row is C, S's source catalog, S's source schema, T.
            final String dfSchemaName = this.arguments[1].stringValue();
            setValue(0, this.arguments[0].stringValue());
            setValue(1, source.getSourceCatalogName(dfSchemaName));
            setValue(2, source.getSourceSchemaName(dfSchemaName));
            setValue(3, this.arguments[2].stringValue());
            return true;
         }
         else
         {
            return false;
         }
      }
      else
      {
         return false;
      }
   }

   /**
    * isNull follows the value. A null value leaves the holder's earlier value in place, so readers
    * must test isNull before reading value.
    */
   private void setValue(int index, String value)
   {
      ((StringHolder) this.valueHolders[index]).isNull = value == null;
      if (value != null)
         ((StringHolder) this.valueHolders[index]).value = value;
   }
}
