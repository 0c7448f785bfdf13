/*
 * Result set metadata that adds the LSResultSetMetaData type to the generic column name and type
 * metadata, with no new behaviour.
 */
package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.api.LSResultSetMetaData;
import com.torvevia.datafederator.server.util.jdbc.GenericResultSetMetaData;

public class BasicResultSetMetaData extends GenericResultSetMetaData implements LSResultSetMetaData {

   public BasicResultSetMetaData(final String theColumnNames[], final int theColumnTypes[]) {
      super(theColumnNames, theColumnTypes);
   }

}
