/*
 * Lists federated schemas as four-column rows, each giving a schema and catalog name together with
 * the names they map to in the underlying source. The entry returned by getRoutineEntry advertises
 * two signatures and builds a new execution for each call. The constructor resolves which catalog
 * to list and opens a SchemaIterator from the session's metadata dictionary. next advances that
 * iterator and copies its current entry into the value holders, and close releases the iterator.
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
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.DatabaseMetaDataDictionary;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.SchemaIterator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Implementation of the getSchemas procedure
 */
public class ProcedureGetSchemas extends AbstractBuiltInProcedure
{
   private static final String NAME = "getSchemas"; //$NON-NLS-1$
   private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_SCHEMAS"; //$NON-NLS-1$

   /**
    * Column order fixes the holder index used in fillHolders: 0 schema, 1 catalog, 2 source
    * schema, 3 source catalog.
    */
   private static final String[] COLUMN_NAMES =
   {"TABLE_SCHEM", "TABLE_CATALOG", "SOURCE_TABLE_SCHEM", "SOURCE_TABLE_CATALOG"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
   private static final int[] COLUMN_TYPES =
   {WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING};

   /**
    * Signature with no input arguments, used when the caller names no catalog.
    */
   private static final ProcedureSignature SIGNATURE_ALL =
         new ProcedureSignatureImpl(ProcedureGetSchemas.NAME, new int[]
         {}, ProcedureGetSchemas.COLUMN_TYPES, ProcedureGetSchemas.COLUMN_NAMES);
   /**
    * Signature taking one string argument, the catalog to list.
    */
   private static final ProcedureSignature SIGNATURE_CATALOG =
         new ProcedureSignatureImpl(ProcedureGetSchemas.NAME, new int[]
         {WrapperTypes.STRING}, ProcedureGetSchemas.COLUMN_TYPES, ProcedureGetSchemas.COLUMN_NAMES);

   public static ProcedureEntry getRoutineEntry()
   {
      return new ProcedureEntry()
      {
         // Both signatures lead to the same constructor, which tells them apart by the length of
         // the argument array.
         private final ProcedureSignature[] signatures = new ProcedureSignature[]
         {ProcedureGetSchemas.SIGNATURE_ALL, ProcedureGetSchemas.SIGNATURE_CATALOG};

         public String getName()
         {
            return ProcedureGetSchemas.NAME;
         }

         public String getDescription(Locale locale)
         {
            return ProcedureDescriptionHelper.getDescription(ProcedureGetSchemas.DESCRIPTION_KEY, locale);
         }

         public ProcedureSignature[] getSignatures()
         {
            return this.signatures;
         }

         public ProcedureExecution getInstance(ProcedureSignature signature, ProcedureArgument[] arguments,
               ServerQueryContext queryContext) throws LeSelectException
         {
            return new ProcedureGetSchemas(signature, arguments, queryContext);
         }
      };
   }

   /**
    * Opened in the constructor and owned by this execution until close.
    */
   private SchemaIterator schemas;

   public ProcedureGetSchemas(ProcedureSignature signature, ProcedureArgument[] arguments,
         ServerQueryContext queryContext) throws LeSelectException
   {
      super(signature, arguments, queryContext);

      final ConnectionContext connectionContext = queryContext.getConnectionContext();
      final MetaDataManager metadataManager = MetaDataManager.getInstance();
      final DatabaseMetaDataDictionary metadata =
            metadataManager.getDatabaseMetaDataDictionary(queryContext.getQuerySession());
      // A non-null first argument wins; otherwise the connection's current catalog is used. For
      // example, getSchemas() on a connection whose catalog is C lists the schemas of C, and
      // passing NULL gives the same result as passing nothing.
      String catalog = null;
      if (arguments.length != 0 && !arguments[0].isNull())
      {
         catalog = arguments[0].stringValue();
      }
      else
      {
         catalog = connectionContext.getCatalog();
      }
      // A null catalog means there was no usable argument and the connection has no current
      // catalog. In that case the overload without a catalog is used to list schemas.
      if (catalog == null)
         schemas = metadata.getSchemas();
      else
         schemas = metadata.getSchemas(catalog);
   }

   @Override
   public void cancel()
   {
      // Not available

   }

   @Override
   public void close()
   {
      // Releases the iterator opened by the constructor.
      schemas.close();
   }

   @Override
   public String getName()
   {
      return ProcedureGetSchemas.NAME;
   }

   @Override
   public boolean next() throws LeSelectException
   {
      // Holders are refreshed only when the iterator moves to an entry; when it returns false they
      // keep the previous row's values.
      if (schemas.next())
      {
         fillHolders();
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Copies the iterator's current entry into the four string holders in column order and marks
    * every column non-null, whatever the iterator returns.
    */
   private void fillHolders()
   {
      ((StringHolder) valueHolders[0]).isNull = false;
      ((StringHolder) valueHolders[0]).value = schemas.getSchemaName();
      ((StringHolder) valueHolders[1]).isNull = false;
      ((StringHolder) valueHolders[1]).value = schemas.getCatalogName();
      ((StringHolder) valueHolders[2]).isNull = false;
      ((StringHolder) valueHolders[2]).value = schemas.getSourceSchemaName();
      ((StringHolder) valueHolders[3]).isNull = false;
      ((StringHolder) valueHolders[3]).value = schemas.getSourceCatalogName();
   }
}
