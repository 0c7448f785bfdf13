/*
 * Declares the contract for creating BufferFile objects and sharing a pool of pages among them.
 * Files are created for a tuple size, shared or empty, and pages can be registered, added, saved
 * out or loaded back per file. Pool-wide counts of used, allocated, available and maximum pages
 * can be queried, and the maximum can be changed.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;

public interface BufferFileManager {

  void registerPages(BufferFile buffer) throws LeSelectException;

  BufferFile createBufferFile(int tupleSize) throws LeSelectException;

  BufferFile createSharedBufferFile(int tupleSize) throws LeSelectException;

  BufferFile createEmptyBufferFile() throws LeSelectException;

  void freeNotUsedPages();

  void getBackNotUsedPages(int neededPages);

  void freeAllPages();

  void free(BufferFile buffer) throws LeSelectException;

  /**
   * Declares LeSelectInternalException alongside LeSelectException, so implementations may throw
   * either checked type.
   */
  int freeAndSave(BufferFile file, int neededPages) throws LeSelectInternalException, LeSelectException;

  int incrementAndLoad(BufferFile file, int neededPages) throws LeSelectException;

  boolean incrementPages(BufferFile file) throws LeSelectException;

  int incrementPages(BufferFile file, int neededPages) throws LeSelectException;

  boolean hasMorePages();

  boolean hasMorePages(int neededPages);

  int getUsedPagesCount();

  int getAllocatedPagesCount();

  int getMaxPages();

  int getAvailablePagesCount();

  void setMaxPages(int maxPages);

  void status();

  Schema getSchema();

  boolean adjustTupleSizeAndNumberOfPages();

}
