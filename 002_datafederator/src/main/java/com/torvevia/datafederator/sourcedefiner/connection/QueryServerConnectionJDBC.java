/*
 * Wraps one JDBC connection opened through DriverManager and answers metadata and query requests
 * against it. The constructor opens the shared connection field. getColumnsMetadata,
 * getQueryResult and getTablesMetadata each obtain it through getConnection, which rejects a
 * missing or closed connection. They read DatabaseMetaData or a result set into beans, and close
 * their result sets and statements before returning or before rethrowing a SQLException, leaving
 * the connection open. After close, those three methods fail. getQueryServerVersion hands the
 * product version text to DatabaseVersionParser.
 */
package com.torvevia.datafederator.sourcedefiner.connection;

import com.torvevia.datafederator.sourcedefiner.connection.impl.DatabaseVersionParser;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class QueryServerConnectionJDBC
    implements QueryServerConnection {
  /**
   * Java regex class intersection of negated ranges: once stringIsXmlValid wraps it in outer
   * brackets, a character matches only if it lies in none of these control ranges, so a name
   * containing \x07 fails.
   */
  private static final String XML11_RESTRICTED_CHARS = "[^\\x01-\\x08]&&[^\\x0B-\\x0C]&&"
      + "[^\\x0E-\\x1F]&&[^\\x7F-\\x84]&&[^\\x86-\\x9F]";
  /**
   * 1-based positions in the DatabaseMetaData result sets, read by index because metadata column
   * names vary by driver; getTables gives the table name, type and remarks at 3, 4 and 5.
   */
  private static final int TABLE_NAME_INDEX = 3;
  private static final int TABLE_TYPE_INDEX = 4;
  private static final int TABLE_REMARKS_INDEX = 5;
  /**
   * getPrimaryKeys gives the column name at 4 and the key name at 6; getIndexInfo gives the
   * indexed column name at 9.
   */
  private static final int PK_COLUMN_NAME_INDEX = 4;
  private static final int PK_NAME_INDEX = 6;
  private static final int UNIQUE_COLUMN_NAME = 9;
  /**
   * getColumns positions: name 4, SQL type 5, size 7, decimal digits 9, nullable flag 11, remarks
   * 12.
   */
  private static final int COLUMN_NAME_INDEX = 4;
  private static final int COLUMN_DATA_TYPE_INDEX = 5;
  private static final int COLUMN_SIZE_INDEX = 7;
  private static final int COLUMN_NULLABLE_INDEX = 11;
  private static final int COLUMN_REMARKS_INDEX = 12;
  private static final int COLUMN_SCALE_INDEX = 9;
  private static final String LESELECT_DRIVER = "LeSelect.ThinDriver.ThinDriver";
  /* Fields */
  private Connection connection = null;

  public QueryServerConnectionJDBC(String connectURL, String user, String password)
      throws SQLException {
    try {
      // Loading the class by name lets the driver register itself with DriverManager before
      // getConnection; a missing class surfaces as an unchecked RuntimeException, while a refused
      // connection propagates as SQLException.
      Class.forName(LESELECT_DRIVER);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }

    connection = DriverManager.getConnection(connectURL, user, password);
  }

  public void close() {
    if(connection == null) {
      return;
    }
    // When close fails the field is dropped, so isClosed reports true and getConnection rejects
    // later calls; after a successful close the field stays set, but isClosed on it answers true.
    try {
      connection.close();
    } catch (SQLException e) {
      // Par précaution, on termine la connection...
      connection = null;
    }
  }

  /**
   * Builds one bean per column, marked as primary key or unique from two earlier metadata reads.
   * getPrimaryKeys and getIndexInfo take exact names, so schema and table are passed raw there,
   * while getColumns takes LIKE patterns and so receives them with %, _ and backslash escaped.
   */
  public List<ColumnMetadataBean> getColumnsMetadata(String catalog, String schema, String tabName)
      throws ConnectionException {
    ResultSet cols = null;
    ResultSet pks = null;
    ResultSet uniques = null;
    Connection connection = null;

    try {
      connection = getConnection();
      DatabaseMetaData dmd = connection.getMetaData();

      // Recherche des clefs primaires
      pks = dmd.getPrimaryKeys(catalog, schema, tabName);

      // Maps column name to key name; each column of a composite key maps to the same key name.
      Map<String, String> pKeys = new HashMap<String, String>();

      while (pks.next()) {
        String columnName = pks.getString(PK_COLUMN_NAME_INDEX);
        String pkName = pks.getString(PK_NAME_INDEX);
        pKeys.put(columnName, pkName);
      }

      // Détermination des colonnes uniques
      uniques = dmd.getIndexInfo(catalog, schema, tabName, true, false);
      HashSet<String> pUniques = new HashSet<String>();

      // A column is flagged unique if it appears in any row of any unique index.
      while (uniques.next()) {
        pUniques.add(uniques.getString(UNIQUE_COLUMN_NAME));
      }

      List<ColumnMetadataBean> columns = new ArrayList<ColumnMetadataBean>();

      cols = dmd.getColumns(catalog, WildcardQuoter.quote(schema, "%_\\", '\\'), WildcardQuoter
          .quote(tabName, "%_\\", '\\'), null);

      while (cols.next()) {
        String cName = cols.getString(COLUMN_NAME_INDEX);
        int sqlType = cols.getInt(COLUMN_DATA_TYPE_INDEX);
        int cSize = cols.getInt(COLUMN_SIZE_INDEX);

        ColumnMetadataBean c =
            new ColumnMetadataBean(cName, cSize, sqlType, cols.getString(COLUMN_NULLABLE_INDEX),
                cols.getString(COLUMN_REMARKS_INDEX), cols.getInt(COLUMN_SCALE_INDEX));

        if (pKeys.containsKey(cName)) {
          c.setIsPrimaryKey();
          c.setPkName(pKeys.get(cName));
        }

        if (pUniques.contains(cName)) {
          c.setUnique();
        }

        columns.add(c);
      }

      pks.close();
      cols.close();
      uniques.close();
      return columns;
    } catch (SQLException e) {
      // Closes whichever result sets were opened before the failure; the connection stays open.
      handleSQLException(cols);
      handleSQLException(uniques);
      handleSQLException(pks, connection);
      throw ConnectionException.createConnectionException(e);
    }
  }

  /**
   * Runs the query and reads the whole result into memory: first a metadata bean per column built
   * from labels, then one Tuple per row.
   */
  public QueryResult getQueryResult(String query)
      throws ConnectionException {
    List<Tuple> tuples = new ArrayList<Tuple>();
    Statement st = null;
    ResultSet rs = null;
    Connection connection = null;

    try {
      connection = getConnection();
      st = connection.createStatement();
      rs = st.executeQuery(query);

      ResultSetMetaData rm = rs.getMetaData();

      int n = rm.getColumnCount();

      List<ColumnMetadataBean> metadata = new ArrayList<ColumnMetadataBean>(n);

      for (int i = 1; i <= n; i++) {
        String name = rm.getColumnLabel(i);
        int sqlType = rm.getColumnType(i);
        int size = rm.getColumnDisplaySize(i);

        metadata.add(new ColumnMetadataBean(name, sqlType, size));
      }

      int rowId = 0;

      while (rs.next()) {
        rowId++;
        Column[] row = new Column[n];

        for (int i = 1; i <= n; i++) {
          Object columnValue = rs.getObject(i);
          // wasNull must come straight after getObject for the same column, since it reports on
          // the last value read.
          boolean isNull = rs.wasNull();
          // Tuple positions are 0-based and JDBC's are 1-based, so column i lands at i - 1; the
          // Column gets the column name, while the metadata above uses the label, and the two
          // differ when the query aliases a column.
          row[i - 1] = new Column(columnValue, rm.getColumnName(i), isNull);
        }
        tuples.add(new Tuple(row));
      }

      rs.close();
      st.close();

      return new QueryResult(tuples, metadata, false);
    } catch (SQLException e) {
      handleSQLException(rs, st, connection);

      throw ConnectionException.createConnectionException(e);
    }
  }

  public List<TableMetadataBean> getTablesMetadata(String catalog, String schema, String tabName,
      String[] types)
      throws ConnectionException {
    // protection du _ & % en cas de bases de données ieS...!
    schema = WildcardQuoter.quote(schema, "%_\\", '\\');
    ResultSet rs = null;
    Connection connection = null;

    try {
      connection = getConnection();
      DatabaseMetaData dmd = connection.getMetaData();
      ArrayList<TableMetadataBean> tList = new ArrayList<TableMetadataBean>();

      rs = dmd.getTables(catalog, schema, tabName, types);

      /*
       * ATTENTION : les noms de colonnes des tables de metadatas ne sont pas standard. Il faut être
       * rigoriste sur le récupération des colonnes!
       */
      while (rs.next()) {
        String name = rs.getString(TABLE_NAME_INDEX);

        // Names containing restricted control characters are skipped silently rather than failing
        // the call.
        if (stringIsXmlValid(name)) {
          tList.add(new TableMetadataBean(name, rs.getString(TABLE_TYPE_INDEX), rs
              .getString(TABLE_REMARKS_INDEX)));
        }
      }

      // Any warning left on the result set turns the call into a ConnectionException, even though
      // rows were already read.
      SQLWarning e = rs.getWarnings();

      if (e != null) {
        throw ConnectionException.createConnectionException(e);
      }

      rs.close();

      return tList;
    } catch (SQLException e) {
      handleSQLException(rs, connection);
      throw ConnectionException.createConnectionException(e);
    }
  }

  public boolean isClosed() {
    // A missing connection and a failing isClosed check both count as closed.
    if(connection == null) {
      return true;
    }
    try {
      return connection.isClosed();
    } catch (SQLException e) {
      return true;
    }
  }

  /**
   * Met à disposition une connexion active
   * @return connection
   * @throws ConnectionException
   * @throws SQLException
   */
  private Connection getConnection()
      throws ConnectionException, SQLException {
    if(connection == null || connection.isClosed()) {
      throw ConnectionException.createConnectionNotInitialized();
    }
    return connection;
  }

  /*
   * Traitement des exceptions.
   */
  private void handleSQLException(ResultSet rs, Statement st, Connection c) {
    // Closes the result set before the statement; close errors are ignored so the exception built
    // from the caller's original SQLException is the one reported.
    try {
      if(rs != null) {
        rs.close();
      }
      if(st != null) {
        st.close();
      }
    } catch (SQLException e) {
    }
  }

  private void handleSQLException(ResultSet rs, Connection c) {
    try {
      if(rs != null) {
        rs.close();
      }
    } catch (SQLException e) {
    }
  }

  private void handleSQLException(ResultSet rs) {
    try {
      if(rs != null) {
        rs.close();
      }
    } catch (SQLException e) {
    }
  }

  /**
   * Null or blank names count as valid; otherwise every character must pass the class in
   * XML11_RESTRICTED_CHARS, so "ORDERS" passes.
   */
  private static final boolean stringIsXmlValid(String name) {
    if(name == null || name.trim().length() == 0) {
      return true;
    }

    return name.matches("([" + XML11_RESTRICTED_CHARS + "])*");
  }

  public String getQueryServerVersion()
      throws ConnectionException {
    String version = null;
    try {
      // Reads the field directly, so unlike the other calls it does not go through getConnection's
      // check.
      version = connection.getMetaData().getDatabaseProductVersion();
    } catch (SQLException e) {
      throw ConnectionException.createConnectionException(e);
    }

    // Keeps only the version token, e.g. "Server - 2.1 build" gives "2.1".
    return DatabaseVersionParser.parseDatabaseVersion(version);
  }
}
