/*
 * Marker subtype of JDBC result set metadata; it adds no methods.
 */
package com.torvevia.datafederator.common.api;

import java.sql.ResultSetMetaData;

public interface LSResultSetMetaData extends ResultSetMetaData
{
}
