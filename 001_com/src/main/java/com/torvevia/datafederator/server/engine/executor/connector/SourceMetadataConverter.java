/*
 * Maps values reported by wrapper metadata into the server's metadata forms: input status codes,
 * column scale and size, and data types. Each static method only delegates to an existing helper
 * and keeps no state, so the results depend entirely on those helpers.
 */
package com.torvevia.datafederator.server.engine.executor.connector;

import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.metadata.DataType;
import com.torvevia.datafederator.server.metadata.InputStatus;

public class SourceMetadataConverter {

   public static InputStatus convertInputStatus(int wrappermetadataType){
      return InputStatus.getInputStatus(wrappermetadataType);
   }

   public static int convertColumnScale(int type,int dataScale){
      return LSJdbcHelper.wrapperTypeScale(type, dataScale);
   }

   public static int convertColumnSize(int type,int dataSize){
      return LSJdbcHelper.wrapperTypeColumnSize(type, dataSize);
   }

   public static DataType convertColumnDataType(int wrapperDataType){
      return DataType.fromWrapperType(wrapperDataType);
   }
}
