package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.server.metadata.InputStatus;

/**
 * Common tunings for metadata: InputMetaData and OutputMetadata.
 * These tunings are
 * needed by the Metadata interface.
 */
public interface CommonMetaData {
   /**
    * Column indices passed to the getters follow the caller's indexing convention; this interface
    * does not fix the base.
    */
   public int getColumnCount();

   public String getColumnName(int theColumnIndex);

   public String getColumnDescription(int theColumnIndex);

   public int getColumnSize(int theColumnIndex);

   public int getColumnScale(int theColumnIndex);

   public InputStatus getColumnInputStatus(int theColumnIndex);

   public int getColumnType(int theColumnIndex);

   public boolean getColumnIsNullable(int theColumnIndex);

   public BindingPatterns getRestrictedAccesses();
}
