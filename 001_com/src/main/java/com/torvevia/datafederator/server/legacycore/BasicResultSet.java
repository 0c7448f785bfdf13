/*
 * Serves an in-memory table of strings as an LSResultSet tied to a server query context. The
 * constructor records an estimated output tuple size in the query info. Each successful next call
 * counts a delivered row, and lsClose closes both the rows and the context.
 */
package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.api.LSResultSetMetaData;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.util.jdbc.GenericResultSet;

public class BasicResultSet extends GenericResultSet implements LSResultSet {

   protected ServerQueryContext queryContext;

   private BasicResultSetMetaData resultSetMetaData;

   public BasicResultSet(
      final ServerQueryContext queryContext,
      final String[] columnNames,
      final int[] columnTypes,
      final String[][] data) {
      super(columnNames, columnTypes, data);
      this.queryContext = queryContext;

      // Estimated memory size of one output tuple
      int size = 0;
      // The estimate is the sum of the per-column sizes, so two columns sized 8 and 16 give a
      // tuple size of 24.
      for (final int element : columnTypes) {
         size += LSJdbcHelper.wrapperTypeJavaMemorySize(element, -1);
      }
      this.queryContext.getQueryInfo().setOuputTupleSize(size);
   }

   @Override
   public boolean isOpened() {
      return true;
   }

   @Override
   public LSResultSetMetaData lsGetMetaData() throws LSDriverException {
      // The metadata is built on the first request and the same object is returned afterwards.
      if (resultSetMetaData == null) {
         resultSetMetaData = new BasicResultSetMetaData(columnNames, columnTypes);
      }
      return resultSetMetaData;
   }

   @Override
   public void lsClose() {
      close();
      queryContext.close();
   }

   @Override
   public boolean next() {
      final boolean result = super.next();

      // Only a successful advance is counted, so the final false from next adds no row.
      if (result) {
         queryContext.getQueryInfo().incrementNbRows();
      }

      return result;
   }

}
