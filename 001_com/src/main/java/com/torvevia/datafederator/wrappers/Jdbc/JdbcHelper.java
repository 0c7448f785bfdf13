/*
 * Static conversions for the JDBC wrapper: JDBC type codes to wrapper types, type names to JDBC
 * codes, table names to optionally quoted SQL, isolation levels to names, and source-type names to
 * database codes. addCastedType fills a caller-supplied override map, keyed by database type name,
 * which toWrapperType later consults before mapping. jdbcTypeToLeSelectType is the one place where
 * JDBC codes become wrapper types.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Databases.DatabaseHelper;
import java.sql.Connection;
import java.sql.Types;
import java.util.Map;

public class JdbcHelper
{
  /**
   * Largest column size still treated as an integer; nine decimal digits always fit in a 32-bit
   * int (999,999,999 is below 2,147,483,647).
   */
  private static final int MAX_INT_SIZE = 9;

  /**
   * An override entry for the database's own type name wins over the driver-reported sqlType. A
   * null map, a null name or a missing entry keeps sqlType.
   */
  static int toWrapperType(
    String databaseType,
    int sqlType,
    int columnSize,
    int decimalDigits,
    Map<String, Integer> castedTypes)
  {
    int jtype;

    if (castedTypes == null || databaseType == null)
    {
      jtype = sqlType;
    }
    else
    {
      Integer castedJdbcType = castedTypes.get(databaseType);
      if (castedJdbcType == null)
      {
        jtype = sqlType;
      }
      else
      {
        jtype = castedJdbcType.intValue();
      }
    }
    // BIGINT, NUMERIC and DECIMAL all map to DECIMAL first. For example, NUMERIC(5,0) then becomes
    // INTEGER because it has no decimal digits and its size 5 lies in 1..9. NUMERIC(10,0), a size
    // of 0, or any nonzero digit count stays DECIMAL.
    int lsType = jdbcTypeToLeSelectType(jtype);

    // small decimals without digits are handled as integers
    if (lsType == WrapperTypes.DECIMAL && decimalDigits == 0 && columnSize > 0 && columnSize <= MAX_INT_SIZE)
      lsType = WrapperTypes.INTEGER;

    return lsType;
  }

  /**
   * Stores the JDBC code under databaseType and replaces any earlier entry. An unknown type name
   * throws before the map is touched.
   */
  static void addCastedType(
    String databaseType,
    String jdbcType,
    Map<String, Integer> castedTypes)
    throws JdbcWrapperException
  {
    castedTypes.put(databaseType, new Integer(stringJdbcTypeToIntJdbcType(jdbcType)));
  }

  /**
   * With addSchema, the table name must start with the schema and a dot. Table SALES.ORDERS with
   * schema SALES gives "SALES"."ORDERS" when quoted and SALES.ORDERS when not; table ORDERS throws
   * schemaNotFoundInTable.
   */
  static String genQuotedTableName(String table, boolean addSchema, String schema, boolean quotedNames)
    throws JdbcWrapperException
  {
    String quotes;

    if (quotedNames)
    {
      quotes = "\"";
    }
    else
    {
      quotes = "";
    }
    if (addSchema)
    {
      // Only the first schema.length()+1 characters are split off, so a dotted remainder such as
      // SALES.A.B keeps A.B as one quoted part.
      if (table.startsWith(schema+"."))
        {
          String s = quotes + schema + quotes + "."
                 + quotes
                 + table.substring(schema.length()+1)
                 + quotes;
        return s;
      }
      else {
        throw JdbcWrapperExceptionHelper.schemaNotFoundInTable(table);
      }
    }
    else
    {
      // Without addSchema, the whole name, dots included, is wrapped in one pair of quotes.
      return quotes + table + quotes;
    }
}

  /**
   * Codes not listed, such as BLOB, CLOB and the binary types, fall to the default and become
   * WrapperTypes.NULL, the same as Types.NULL itself.
   */
  private static int jdbcTypeToLeSelectType(int jtype)
  {
    int type;
    switch (jtype)
    {
    case Types.BIT:
      type = WrapperTypes.BOOLEAN;
      break;
    case Types.TINYINT:
    case Types.SMALLINT:
    case Types.INTEGER:
      type = WrapperTypes.INTEGER;
      break;
    case Types.BIGINT:
    case Types.NUMERIC:
    case Types.DECIMAL:
      type = WrapperTypes.DECIMAL;
      break;
    case Types.LONGVARCHAR:
    case Types.CHAR:
    case Types.VARCHAR:
      type = WrapperTypes.STRING;
      break;
    case Types.NULL:
      type = WrapperTypes.NULL;
      break;
    case Types.FLOAT:
    case Types.REAL:
    case Types.DOUBLE:
      type = WrapperTypes.DOUBLE;
      break;
    case Types.DATE:
      type = WrapperTypes.DATE;
      break;
    case Types.TIME:
      type = WrapperTypes.TIME;
      break;
    case Types.TIMESTAMP:
      type = WrapperTypes.TIMESTAMP;
      break;
    default :
      type = WrapperTypes.NULL;
      break;
    }
    return type;
  }

  /**
   * Names are compared case-insensitively in the order shown. Binary and large-object names are
   * accepted here even though jdbcTypeToLeSelectType later maps them to NULL, and any other name
   * throws datatypeNotSupported.
   */
  private static int stringJdbcTypeToIntJdbcType(String stype)
    throws JdbcWrapperException
  {
    /**
    * This method should understand a bigger set of Jdbc Type names. It
    * would be better to delegate this translation to the driver manager, but
    * there's no method for that. Only a constant translation is possible.
    */

    /* INTEGER */
    if (stype.equalsIgnoreCase("TINYINT"))
    {
      return Types.TINYINT;
    }
    if (stype.equalsIgnoreCase("SMALLINT"))
    {
      return Types.SMALLINT;
    }
    if (stype.equalsIgnoreCase("INTEGER"))
    {
      return Types.INTEGER;
    }
    //todo the difference between BOOLEAN and BIT ?!
    if (stype.equalsIgnoreCase("BIT"))
    {
      return Types.BIT;
    }
    if (stype.equalsIgnoreCase("BIGINT"))
    {
      return Types.BIGINT;
    }
    /* FLOATING POINT */
    if (stype.equalsIgnoreCase("REAL"))
    {
      return Types.REAL;
    }
    //todo the difference between REAL and FLOAT ?!
    if (stype.equalsIgnoreCase("FLOAT"))
    {
      return Types.FLOAT;
    }
    if (stype.equalsIgnoreCase("DOUBLE"))
    {
      return Types.DOUBLE;
    }
    /* DECIMAL */
    //todo the difference between DECIMAL and NUMERIC ?!
    if (stype.equalsIgnoreCase("DECIMAL"))
    {
      return Types.DECIMAL;
    }
    if (stype.equalsIgnoreCase("NUMERIC"))
    {
      return Types.NUMERIC;
    }
    /* CHARACTER */
    //todo what about the different "varchar"
    if (stype.equalsIgnoreCase("CHAR"))
    {
      return Types.CHAR;
    }
    if (stype.equalsIgnoreCase("VARCHAR"))
    {
      return Types.VARCHAR;
    }
    if (stype.equalsIgnoreCase("LONGVARCHAR"))
    {
      return Types.LONGVARCHAR;
    }
    if (stype.equalsIgnoreCase("LONGVARBINARY"))
    {
      return Types.LONGVARBINARY;
    }
    /* DATE */
    if (stype.equalsIgnoreCase("DATE"))
    {
      return Types.DATE;
    }
    if (stype.equalsIgnoreCase("TIME"))
    {
      return Types.TIME;
    }
    if (stype.equalsIgnoreCase("TIMESTAMP"))
    {
      return Types.TIMESTAMP;
    }
    /* NULL !!! */
    if (stype.equalsIgnoreCase("NULL"))
    {
      return Types.NULL;
    }
    if (stype.equalsIgnoreCase("BINARY"))
    {
      return Types.BINARY;
    }
    if (stype.equalsIgnoreCase("BLOB"))
    {
      return Types.BLOB;
    }
    if (stype.equalsIgnoreCase("CLOB"))
    {
      return Types.CLOB;
    }
    if (stype.equalsIgnoreCase("VARBINARY"))
    {
      return Types.VARBINARY;
    }
    throw JdbcWrapperExceptionHelper.datatypeNotSupported(stype);
  }

  /**
   * Returns null for any value other than the five Connection isolation constants.
   */
  static String isolationLevelToString(int isolationLevel)
  {
    switch (isolationLevel)
    {
    case Connection.TRANSACTION_NONE :
      return "TRANSACTION_NONE";
    case Connection.TRANSACTION_READ_UNCOMMITTED :
      return "TRANSACTION_READ_UNCOMMITED";
    case Connection.TRANSACTION_READ_COMMITTED :
      return "TRANSACTION_READ_COMMITED";
    case Connection.TRANSACTION_REPEATABLE_READ :
      return "TRANSACTION_REPEATABLE_READ";
    case Connection.TRANSACTION_SERIALIZABLE :
      return "TRANSACTION_SERIALIZABLE";
    default :
      return null;
    }
  }

  /**
   * Receives the source type name and returns the matching database code,
   * or -1 if the type is unknown.
   */
  public static int getDatabaseCode(String sourceType)
  {
    //TODO : we must refactor the way we manage rdbms types
    if (sourceType == null)
    {
      // Null is checked first because the equalsIgnoreCase calls below are invoked on sourceType.
      return -1;
    }
    else if (sourceType.equalsIgnoreCase("ORACLE8"))
    {
      return DatabaseHelper.DATABASE_ORACLE8;
    }
    else if (sourceType.equalsIgnoreCase("ORACLE9"))
    {
      return DatabaseHelper.DATABASE_ORACLE9;
    }
    else if (sourceType.equalsIgnoreCase("ORACLE10"))
    {
      return DatabaseHelper.DATABASE_ORACLE10;
    }
    else if (sourceType.equalsIgnoreCase("SQLSERVER"))
    {
      return DatabaseHelper.DATABASE_SQLSERVER;
    }
    else if (sourceType.equalsIgnoreCase("SQLSERVER2005"))
    {
      return DatabaseHelper.DATABASE_SQLSERVER2005;
    }
    else if (sourceType.equalsIgnoreCase("MYSQL"))
    {
      return DatabaseHelper.DATABASE_MYSQL;
    }
    else if (sourceType.equalsIgnoreCase("DB2"))
    {
      return DatabaseHelper.DATABASE_DB2;
    }
    else if (sourceType.equalsIgnoreCase("ISERIES"))
    {
      return DatabaseHelper.DATABASE_DB2_ISERIES;
    }
    else if (sourceType.equalsIgnoreCase("ZSERIES"))
    {
      return DatabaseHelper.DATABASE_DB2_ZSERIES;
    }
    else if (sourceType.equalsIgnoreCase("SAS"))
    {
      return DatabaseHelper.DATABASE_SAS;
    }
    else if (sourceType.equalsIgnoreCase("ACCESS"))
    {
      return DatabaseHelper.DATABASE_MSACCESS;
    }
    else if (sourceType.equalsIgnoreCase("DATAFEDERATOR"))
    {
      return DatabaseHelper.DATABASE_DATAFEDERATOR;
    }
    else if (sourceType.equalsIgnoreCase("GENERIC"))
    {
      return DatabaseHelper.DATABASE_GENERIC;
    }
    // Names must match exactly apart from case, so surrounding spaces or unlisted variants also
    // give -1.
    return -1;
  }
}
