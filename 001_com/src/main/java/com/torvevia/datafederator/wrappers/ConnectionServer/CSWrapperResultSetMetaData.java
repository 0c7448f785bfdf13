/*
 * Answers column metadata queries from a connection-server description set, turning one-based
 * column indexes into zero-based ones. The isNativeDescribe flag chooses whether a column's type
 * comes from its source SQL type or from its assigned Java type. The result set passes false, so
 * types reflect the Java types set before execution, while a standalone describe passes true.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.ColumnDescription;
import com.torvevia.connectionserver.DescriptionSet;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;

/**
 * Class used to describe the types and names of columns of a result set.
 * 
 */
class CSWrapperResultSetMetaData implements WrapperResultSetMetaData {
  private DescriptionSet descriptions;
  private boolean        isNativeDescribe;

  CSWrapperResultSetMetaData(DescriptionSet descriptions, boolean isNativeDescribe) {
    this.descriptions = descriptions;
    this.isNativeDescribe = isNativeDescribe;
  }

  public int getColumnCount() throws WrapperException {
    return descriptions.size();
  }

  /**
   * The column size is cast to int, so only its low 32 bits are kept.
   */
  public int getColumnSize(int columnIndex) throws WrapperException {
    return (int) descriptions.get(columnIndex - 1)
        .ColumnSize();
  }

  /**
   * Both converters map the connection-server type to the federator's type code; which one runs
   * depends only on the flag fixed at construction.
   */
  public int getColumnType(int columnIndex) throws WrapperException {
    if (isNativeDescribe) {
      return CSHelper.convertCSSQLtoDF(descriptions
          .get(columnIndex - 1).DataType());
    }
    return CSHelper.convertCSJavaToDF(descriptions
        .get(columnIndex - 1).JAVADataType());
  }

  public String getColumnName(int columnIndex) throws WrapperException {
    return descriptions.get(columnIndex - 1).Name();
  }

  public int getColumnScale(int columnIndex) throws WrapperException {
    return (int) descriptions.get(columnIndex - 1)
        .DecimalDigits();
  }
}
