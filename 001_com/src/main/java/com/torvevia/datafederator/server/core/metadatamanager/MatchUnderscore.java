package com.torvevia.datafederator.server.core.metadatamanager;

import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;

/**
 * Match a single unknown character.
 */
class MatchUnderscore extends Matcher {

  public int matches ( String str, int startIndex) {
    // startIndex may equal the length but never go past it.
    if ( startIndex > str.length()) {
  throw new LeSelectFatalError( "Internal error");
}

    // At the end of the string, a further character could still match.
    if (startIndex == str.length()) {
      return WildCardsFilter.CANBECONFORM;
    }
    if ( this.next != null) {
      // Consumes exactly one character and defers the result to the following matcher.
      int subMatches = this.next.matches( str, startIndex + 1);
      return subMatches ;
    }
    else {
  // As the last matcher, only the final character of the string conforms.
  return ( ( startIndex + 1 == str.length()) ? WildCardsFilter.ISCONFORM : WildCardsFilter.CANNOTBECONFORM );
}
  }

  public String toString () {
    return "_";
  }
}
