/*
 * Declares a JDBC-like row reader. next moves to the following row, the typed getters read the
 * current row by column index, and getColumnCount and getColumnType describe the columns.
 */
package com.torvevia.datafederator.spi.wrapper;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

public interface BindingsResultSet {
   public boolean next() throws SQLException;
   public boolean isSynchronizingRow() throws SQLException;
   /**
    * Needed because getBoolean, getInt and getDouble return primitives and cannot report a null
    * column value on their own.
    */
   public boolean wasNull() throws SQLException;
   public String  getString       (int columnIndex) throws SQLException;
   public boolean getBoolean      (int columnIndex) throws SQLException;
   public int     getInt          (int columnIndex) throws SQLException;
   public double  getDouble       (int columnIndex) throws SQLException;
   public BigDecimal getBigDecimal(int columnIndex) throws SQLException;
   public InputStream getBinaryStream(int columnIndex) throws SQLException;
   public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException;
   public java.sql.Date getDate(int columnIndex) throws SQLException;
   public java.sql.Time getTime(int columnIndex) throws SQLException;
   public int         getColumnCount() throws SQLException;
   public int         getColumnType(int column) throws SQLException;
}
