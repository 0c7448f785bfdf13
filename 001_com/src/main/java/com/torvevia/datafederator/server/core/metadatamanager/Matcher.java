package com.torvevia.datafederator.server.core.metadatamanager;

/**
 * Element of the chain of matchers built from a wild cards filter.
 * matches() returns one of the WildCardsFilter conformity codes.
 */
abstract class Matcher {
  
  /**
   * Null marks the last matcher of the chain.
   */
  protected Matcher next = null;
  
  public void setNext ( Matcher m) {
    this.next = m;
  }

  /**
   * startIndex is the position in str where this element starts matching, from 0 to str.length().
   */
  public abstract int matches ( String str, int startIndex);

}
