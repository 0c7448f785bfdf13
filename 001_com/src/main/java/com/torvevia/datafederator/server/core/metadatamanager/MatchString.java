package com.torvevia.datafederator.server.core.metadatamanager;

/**
 * Matches a given literal string.
 * If the remaining part of the checked string is a prefix of the literal,
 * the string can still become conform.
 */
class MatchString extends Matcher {
  
  /**
   * The unescaped literal to match.
   */
  String str;
  int length;
  
  MatchString( String str) {
    this.str = str; 
    this.length = str.length();
  }

  public int matches ( String str, int startIndex) {
    // Try to match from the beginning of receiving string
    boolean matches = this.str.regionMatches( 0, str, startIndex, this.length);
    if ( matches){
      if ( this.next != null ) {
        //check with startIndex "translated" with the length of internal string.
        return this.next.matches( str, startIndex + this.length);
      }
      // With nothing after it, only an exact end of string conforms: "ab" against "abc" at 0 gives
      // 3.
      return ( ( str.length() == startIndex + this.length) ? WildCardsFilter.ISCONFORM : WildCardsFilter.CANNOTBECONFORM ); 
    }
    // Another try if str, beginning at startIndex,  is a part of internal string 
    String subString = str.substring( startIndex);
    // The rest of the input is a prefix of the literal, so more input could still complete the
    // match.
    boolean startsWith = this.str.startsWith( subString);
    if ( startsWith ) {
      if ( next == null ) {
        return WildCardsFilter.CANBECONFORM;
      }
      else {
        // Asks the following matchers whether an empty remainder could still conform.
        int subMatches = next.matches( "", 0);
        return ( ( subMatches != WildCardsFilter.CANNOTBECONFORM) ? WildCardsFilter.CANBECONFORM : WildCardsFilter.CANNOTBECONFORM );
      }
    }
    return WildCardsFilter.CANNOTBECONFORM;
  }

  public String toString () {
    return "(" + this.str + ")";
  }
}
