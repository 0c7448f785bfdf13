package com.torvevia.datafederator.server.core.metadatamanager;

import com.sap.tracelog.TraceLog;

/**
 * This class implements the % and _ wild cards used in the pattern
 * arguments of the DatabaseMetaData methods.
 */

public class WildCardsFilter {

  // Return codes for matches()
  public static final int ISCONFORM = 1;
  public static final int CANBECONFORM = 2;
  public static final int CANNOTBECONFORM = 3;
  
  /** 
   * The filter used during construction, that is checked by 
   * getConform() and used for the default returned value of 
   * getPattern(). It can be null.
   */
  private String filter;
  
  /**
   * The first matching element.
   */
  private Matcher matchersHead;
  
  /** 
   * The last matcher that was inserted. It is used to quickly insert a matcher 
   * in the chain. 
   */
  private Matcher matchersTail;
  
  /** True if the filter contains wild cards (% or _), false otherwise. */
  private boolean containsWildCards = false;
  
  /** 
   * Cache for the String representation of this filter.
   */
  private String stringRepresentation = null;
  
  /**
   * Create a new WildCardsFilter object.
   * @param filter the filter used to check a string against some wild cards.
   *               It can be null, in such case any string will match it.
   */
  public WildCardsFilter( final String filter) {
    this.filter = filter;

    // No work is needed if null filter
    if ( filter == null) {
      // A null filter counts as wildcarded, since it matches anything.
      containsWildCards = true;
      return;
      }
    int length = this.filter.length();
    
    // An empty filter builds no matchers; getConform handles it on its own.
    if (length == 0 ) {
      return;
    }
    
    // Initialize matching fields
    matchersHead = null;
    matchersTail = null;
    // Parse the filter and adds the needed matchers
    int i = 0;
    while ( i < length) {
      char nextChar = this.filter.charAt( i);
      if (nextChar == '%' || nextChar == '_' ) {
        // add the new matcher
        if ( nextChar == '%') {
          addMatcher( new MatchPercent());
        }
        else {
          addMatcher( new MatchUnderscore());
        }
        // update the filter characteristics
        containsWildCards = true;
        // continue with next characters
        i++;
      }
      else {  // Add a matcher for the following string
        int firstIndex = i;

        // Look for the next wildcard, and detect any 'escape' sequence
        char previousChar = '%'; 
        boolean foundWildCards = false;
        boolean containsEscapes = false;
        while ( i < length && !foundWildCards) {
          nextChar = this.filter.charAt( i);
          // A wildcard preceded by a single backslash is literal and stays in this string.
          foundWildCards = 
            ( nextChar == '%' || nextChar == '_') && previousChar != '\\';
          // A double backslash resets the state, so the second one does not escape the next
          // character.
          previousChar = 
            nextChar == '\\' && previousChar != '\\' ? '\\' : '%';
          containsEscapes = containsEscapes || previousChar == '\\';
          i++;
        }
            
        if ( foundWildCards) {
          // The wildcard that ended the literal is left to be parsed by the outer loop as its own
          // matcher.
          i--; // step back the next 'wild card' character
        }

        // Update the filter characteristics and create the matcher
        String literal = this.filter.substring( firstIndex, i);
        if ( containsEscapes) {
          StringBuffer tmpBuffer = new StringBuffer();
          // Keep for the matcher the 'unescaped' literal
          for ( int charIndex = 0; charIndex < literal.length(); charIndex++) {
            nextChar = literal.charAt( charIndex);
            if ( nextChar == '\\') {
              // Drops a single escaping backslash and keeps one backslash out of each escaped
              // pair.
              if ( previousChar == '\\') {
                tmpBuffer.append( nextChar);
              }
            }
            else {
              if ( nextChar == '\\' && previousChar == '\\') {
                tmpBuffer.append( '\\');
              }
              tmpBuffer.append( nextChar);
            }
            previousChar = 
              nextChar == '\\' && previousChar != '\\' ? '\\' : '%';
          }
          // A trailing lone backslash escapes nothing, so it is kept literally.
          if ( previousChar == '\\') {
            tmpBuffer.append( '\\');
          }
          literal = tmpBuffer.toString();
        }
        addMatcher( new MatchString( literal));
      }
    } // while (i< length)

    if ( TraceLog.S.wouldTrace()) {
      StringBuffer sb = new StringBuffer();
      for ( Matcher tmp = this.matchersHead; tmp != null; tmp = tmp.next) {
        sb.append( tmp.toString());
      }
      TraceLog.S( "Filter is: " + sb);
    }
  }
  
  /**
   * Accessor for the filter pattern that was passed at construction.
   * @return the filter used to construct this object; it can be null.
   */
  public String getPattern() {
    return this.filter;
  }    

  /**
   * Check the specified string against the filter wild cards.
   * @param str the string to check
   * @return <dl>
   * <dt>CANNOTBECONFORM</dt><dd>if the string cannot conform to the filter.</dd>
   * <dt>CANBECONFORM</dt><dd>if the string could still conform to the filter.</dd>
   * <dt>ISCONFORM</dt><dd>if it does conform to the filter.</dd></dl>
   */
  public int getConform( String str) { 
    
    // A null filter or a single "%" matches anything
    if ( this.filter == null || this.filter.equals( "%")) {
    	// A lone "%" short-circuits the matcher chain.
    	return ISCONFORM;
    }
    
    // Empty input against an empty filter conforms, any other input cannot; str must not be null
    // here.
    if ( this.filter.length() == 0) {
    // An empty filter only matches the empty string
      return (str.length() == 0) ? ISCONFORM : CANNOTBECONFORM ;
    }
    // Codes come back from the whole chain starting at the head element.
    return this.matchersHead.matches( str, 0);
  }

  /** 
   * Accessor for a non empty String representation of this filter.
   * @return the string representation of this filter
   */
  public String toString() {
    if ( this.stringRepresentation == null) {
      buildStringRepresentation();
    }
    return this.stringRepresentation;
  }
  
  /**
   * Check if the filter contains wild cards characters (% or _).
   * @return true if wild cards are in the filter, false otherwise
   */
  public boolean containsWildCards() {
    return this.containsWildCards;
  }
  
  /*---------------------------------------------------------------------*/
  /*             p r i v a t e              m e t h o d s                */
  /*---------------------------------------------------------------------*/
  
  /**
   * Append a matcher to the internal matchers chain.
   * @param newMatcher the matcher to append
   */
  private void addMatcher( Matcher newMatcher) {
    // The tail pointer keeps appends constant-time while the chain is being built.
    if ( this.matchersHead == null) {
      this.matchersTail = newMatcher;
      this.matchersHead = this.matchersTail;
    }
    else {
      this.matchersTail.setNext( newMatcher);
      this.matchersTail = newMatcher;
    }
  }
    
  /**
   * Build the internal String representation from the matchers structure, 
   * for debug purpose.
   */
  private void buildStringRepresentation() {
    // Null or empty filters have no matchers, so their representation is a placeholder.
    if ( this.matchersHead ==  null) {
      this.stringRepresentation = "<match anything>";
    }
    else {
      StringBuffer sb = new StringBuffer();
      for ( Matcher tmp = this.matchersHead; tmp != null; tmp = tmp.next) {
        sb.append( tmp.toString());
      }
      this.stringRepresentation = sb.toString();
    }
  }
  /**
   * Test method...
   * @param argv is an array of modulo-two strings
   */
  public static void main(String[] argv) {
    // Arguments come in filter, string pairs, so an odd count is rejected.
    if ( (argv.length < 2) ||  (argv.length % 2 != 0) ) {
      System.out.println( "Arguments: filter string ...");
      System.exit( 1);
    }
    for ( int i = 0 ; i < argv.length ; i=i+2) {
      String filter = argv[ i];
      String s = argv[ i + 1];
      
      WildCardsFilter wf = new WildCardsFilter( filter);
      int r = wf.getConform( s);
      System.out.print("Comparing  " + filter + " " + s +"  gives  ");
      if (r == ISCONFORM) {
        System.out.println( "ISCONFORM");
      } else if ( r == CANBECONFORM) {
        System.out.println( "CANBECONFORM");
      } else {
        System.out.println( "CANNOTBECONFORM");
    }
    }
  }
}
