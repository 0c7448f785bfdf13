package com.torvevia.datafederator.server.core.metadatamanager;

/**
 * Match zero or more occurences of any character. 
 */
class MatchPercent extends Matcher {
  
  /**
   * Returns ISCONFORM once any suffix position matches the rest of the chain, otherwise
   * CANBECONFORM, because more characters could still make it match.
   */
  public int matches ( String str, int startIndex) {
    if ( this.next == null) {
      // Nothing after the  % , matches anything.
      return WildCardsFilter.ISCONFORM;
    }

    // match 0 or n characters, starting from startIndex to end of string.
    int l = str.length();
    int retCode = WildCardsFilter.CANBECONFORM;
    // Stops at the first matching position; str.length() itself is not tried, so a trailing empty
    // match is never attempted here.
    for ( int i = startIndex; i < l && retCode != WildCardsFilter.ISCONFORM; i++) {
      if( next.matches( str, i) == WildCardsFilter.ISCONFORM ) { // Match
        retCode = WildCardsFilter.ISCONFORM;
      }
    }
    return retCode;
  }

  public String toString () {
    return "%";
  }
}
