package com.torvevia.datafederator.server.metadata;

/**
 * Iterator on meta data objects
 * 
 */
public interface MetaDataIterator {

  /**
   * Position the iterator on the next item
   * 
   * @return true if there is a next item, false otherwise
   * @throws MetaDataException in case of any error
   */
  boolean next() throws MetaDataException;

  /**
   * Closes the iterator
   * 
   */
  void close();
}
