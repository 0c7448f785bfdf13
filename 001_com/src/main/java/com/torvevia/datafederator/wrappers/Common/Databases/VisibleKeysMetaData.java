/*
 * Presents a list of KeyInfo entries as a forward-only Keys cursor. next moves to the following
 * entry, and the other getters read the current one. No entry is current until next has returned
 * true, and close drops both the iterator and the current entry.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.Keys;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

import java.util.Iterator;
import java.util.List;

/**
 * Implementation of Keys over a list of KeyInfo.
 */

public class VisibleKeysMetaData implements Keys {
  /**
   * Iterator on keys
   */
  private Iterator keyInfoIt;

  private KeyInfo keyInfo;

  /**
   * Constructor
   * 
   * @param keyInfoList
   *          The keys to iterate over.
   */
  public VisibleKeysMetaData(List<KeyInfo> keyInfoList) {
    keyInfoIt = keyInfoList.iterator();
  }

  @Override
  public void close() {
    keyInfoIt = null;
    keyInfo = null;
  }

  @Override
  public int getColumnCount() throws WrapperException {
    // keyInfo stays null until next has succeeded, so calling this first throws a
    // NullPointerException.
    return keyInfo.getColumnNames().size();
  }

  @Override
  public String getColumnName(int index) throws WrapperException {
    // The index is 1-based: index 1 reads element 0 of the column name list.
    return (String) keyInfo.getColumnNames().get(index - 1);
  }

  @Override
  public String getName() throws WrapperException {
    return keyInfo.getKeyName();
  }

  @Override
  public boolean isPrimary() throws WrapperException {
    return keyInfo.isPrimary();
  }

  @Override
  public boolean next() throws WrapperException {
    if (keyInfoIt.hasNext()) {
      keyInfo = (KeyInfo) keyInfoIt.next();
      return true;
    }
    return false;
  }

}
