package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.legacycore.BindingPattern;
import com.torvevia.datafederator.server.legacycore.BindingPatterns;
import com.torvevia.datafederator.server.util.Constants;

import java.util.List;

/** Container of access patterns.
 * This class holds all the available access patterns for a function with 
 * binding restrictions. Binding patterns are expected to be "sorted" 
 * when added to this instance.
 */
public class BindingPatternsImpl implements BindingPatterns {
  /** All binding patterns. */
  private List bindingPatterns;
  
  /** Constructor.
   * @param bindingPatterns a List of BindingPattern instances. Must not be null.
   */
  public BindingPatternsImpl(final List bindingPatterns) {
    // The list is kept by reference, and later changes the caller makes to it are seen through
    // size and getBindingPattern.
    this.bindingPatterns = bindingPatterns; 
  }
  
  /**
   * @see com.torvevia.datafederator.server.legacycore.BindingPatterns#size()
   */
  @Override
  public int size() {
    return bindingPatterns.size();
  }

  /** Get the access pattern corresponding to the given position. */
  @Override
  public BindingPattern getBindingPattern(final int index) {
    // Elements must be BindingPattern instances, otherwise this cast throws ClassCastException.
    return (BindingPattern) bindingPatterns.get(index);
  }
  
  /** To string
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<AccessPatterns>");
    sb.append(Constants.EOL);
    for (int i = 0; i < bindingPatterns.size(); i++) {
      sb.append(getBindingPattern(i).toString());
      sb.append(Constants.EOL);
    }
	  // Each pattern is followed by EOL, so the closing tag starts on its own line; with no
	  // patterns only the opening and closing tags are printed.
	  sb.append("</AccessPatterns>");
    return sb.toString();
  }
}
