/*
 * Returns one JDBC-style row of fourteen string columns for each table matched by catalog, schema
 * and table-name pattern arguments. The entry offers a three-argument and a four-argument
 * signature. The constructor opens the metadata table iterator from the first three arguments,
 * with a missing or empty table pattern widened to "%". Each next() advances that iterator and
 * fillHolders copies the current table's fields into the holders; close() closes the iterator.
 */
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
import com.torvevia.datafederator.server.metadata.DatabaseMetaDataDictionary;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.TableIterator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Built-In procedure that returns the tables that matches a pattern. Catalog and Schema names can be specified for
 * narrowing the search. Only tables that match all conditions are returned.
 */
public class ProcedureGetTables extends AbstractBuiltInProcedure
{

  /**
   * The procedure name.
   */
  private static final String NAME = "getTables";

  /**
   * The description code for the procedure.
   */
  private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_TABLES";

  /**
   * The output columns names.
   */
  private static final String[] COLUMN_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS",
      "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION", "SOURCE_TABLE_TYPE",
      "SOURCE_TABLE_CAT", "SOURCE_TABLE_SCHEM", "SOURCE_TABLE_NAME"};

  /**
   * The output columns types.
   */
  private static final int[] COLUMN_TYPES =
  {
      WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING,
      WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING,
      WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING,
      WrapperTypes.STRING, WrapperTypes.STRING};

  /**
   * The procedure signature (short version).
   */
  private static final ProcedureSignature SHORT_SIGNATURE = new ProcedureSignatureImpl(NAME, new int[]
  {WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING}, COLUMN_TYPES, COLUMN_NAMES);

  /**
   * The procedure signature (extended version).
   */
  private static final ProcedureSignature FULL_SIGNATURE = new ProcedureSignatureImpl(NAME, new int[]
  {WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING}, COLUMN_TYPES, COLUMN_NAMES);

  /**
   * The iterator on tables.
   */
  private TableIterator tables;

  /**
   * @return The built-in procedure entry.
   */
  public static ProcedureEntry getRoutineEntry()
  {
    // Both signatures share the same output columns, so every execution fills the same fourteen
    // holders whichever signature was chosen.
    return new ProcedureEntry()
    {

      private final ProcedureSignature[] signatures =
      {SHORT_SIGNATURE, FULL_SIGNATURE};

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
        // A fresh instance is built per execution, so each call gets its own table iterator.
        return new ProcedureGetTables(signature, args, queryContext);
      }

    };
  }

  /**
   * Creates a new instance.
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
  public ProcedureGetTables(ProcedureSignature signature, ProcedureArgument[] args, ServerQueryContext queryContext)
      throws LeSelectException
  {
    super(signature, args, queryContext);

    MetaDataManager metadataManager = MetaDataManager.getInstance();
    DatabaseMetaDataDictionary metadata = metadataManager.getDatabaseMetaDataDictionary(queryContext.getQuerySession());
    // A null or empty table pattern becomes "%", the JDBC wildcard for any name, so omitting it
    // lists every table. The catalog and schema are passed through unchanged, possibly null.
    String tableNamePattern = args[2].stringValue();
    if (tableNamePattern == null || tableNamePattern.length() == 0)
    {
      tableNamePattern = "%";
    }
    tables = metadata.getTablesJDBC(args[0].stringValue(), args[1].stringValue(), tableNamePattern);
  }

  /**
   * {@inheritDoc}
   */
  public void cancel()
  {
    // Noop
  }

  /**
   * {@inheritDoc}
   */
  public void close()
  {
    // Closes the iterator opened in the constructor, releasing whatever it holds.
    tables.close();
  }

  /**
   * {@inheritDoc}
   */
  public String getName()
  {
    return NAME;
  }

  /**
   * {@inheritDoc}
   */
  public boolean next() throws LeSelectException
  {
    // Each true return leaves the holders filled for exactly one table.
    if (tables.next())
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
   * Holder indexes follow COLUMN_NAMES. The first four columns are always non-null, with
   * TABLE_TYPE taken from the type's enum name(). TYPE_CAT through REF_GENERATION (indexes 5 to 9)
   * are always null. REMARKS and the four source columns are null exactly when the iterator
   * returns null for them.
   */
  private void fillHolders()
  {
    // TABLE_CAT
    ((StringHolder)valueHolders[0]).isNull = false;
    ((StringHolder)valueHolders[0]).value = tables.getCatalogName();
    // TABLE_SCHEM
    ((StringHolder)valueHolders[1]).isNull = false;
    ((StringHolder)valueHolders[1]).value = tables.getSchemaName();
    // TABLE_NAME
    ((StringHolder)valueHolders[2]).isNull = false;
    ((StringHolder)valueHolders[2]).value = tables.getTableName();
    // TABLE_TYPE
    ((StringHolder)valueHolders[3]).isNull = false;
    ((StringHolder)valueHolders[3]).value = tables.getTableType().name();
    // REMARKS
    if (tables.getDescription() == null)
    {
      ((StringHolder)valueHolders[4]).isNull = true;
    }
    else
    {
      ((StringHolder)valueHolders[4]).isNull = false;
      ((StringHolder)valueHolders[4]).value = tables.getDescription();
    }
    // TYPE_CAT
    ((StringHolder)valueHolders[5]).isNull = true;
    // TYPE_SCHEM
    ((StringHolder)valueHolders[6]).isNull = true;
    // TYPE_NAME
    ((StringHolder)valueHolders[7]).isNull = true;
    // SELF_REFERENCING_COL_NAME
    ((StringHolder)valueHolders[8]).isNull = true;
    // REF_GENERATION
    ((StringHolder)valueHolders[9]).isNull = true;
    // SOURCE_TABLE_TYPE
    if (tables.getSourceTableType() == null)
    {
      ((StringHolder)valueHolders[10]).isNull = true;
    }
    else
    {
      ((StringHolder)valueHolders[10]).isNull = false;
      ((StringHolder)valueHolders[10]).value = tables.getSourceTableType();
    }
    // SOURCE_TABLE_CAT
    String sourceCatalogName = tables.getSourceCatalogName();
    // Each source name is read once into a local so that the null test and the stored value come
    // from the same call.
    if (sourceCatalogName == null)
    {
      ((StringHolder)valueHolders[11]).isNull = true;
    }
    else
    {
      ((StringHolder)valueHolders[11]).isNull = false;
      ((StringHolder)valueHolders[11]).value = sourceCatalogName;
    }
    // SOURCE_TABLE_SCHEM
    String sourceSchemaName = tables.getSourceSchemaName();
    // A null source schema yields a null SOURCE_TABLE_SCHEM column rather than an empty string.
    if (sourceSchemaName == null)
    {
      ((StringHolder)valueHolders[12]).isNull = true;
    }
    else
    {
      ((StringHolder)valueHolders[12]).isNull = false;
      ((StringHolder)valueHolders[12]).value = sourceSchemaName;
    }
    // SOURCE_TABLE_NAME
    String sourceTableName = tables.getSourceTableName();
    // The last column, SOURCE_TABLE_NAME, follows the same null-to-null mapping as the other
    // source columns.
    if (sourceTableName == null)
    {
      ((StringHolder)valueHolders[13]).isNull = true;
    }
    else
    {
      ((StringHolder)valueHolders[13]).isNull = false;
      ((StringHolder)valueHolders[13]).value = sourceTableName;
    }
  }
}
