package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * An interface to be implemented by all reusable cursors.
 */
public interface ModuleIterator {

  /**
   * Opens an iterator
   */
  void open() throws LeSelectException;

  /**
   * Positions the iterator on the next tuple.
   * 
   * @param row the current row
   * @return true if a next row exists
   * @throws LeSelectException
   */
  boolean next(ValueHolder[] row) throws LeSelectException;

  /**
   * Closes an iterator
   */
  void close();

  /**
   * Set a flag to quit asap
   */
  void cancel();

}
