/*
 * Sized, indexed collection that returns individual binding patterns by position.
 */
package com.torvevia.datafederator.server.legacycore;

public interface BindingPatterns {
   public int size();

   public BindingPattern getBindingPattern(int thePatternIndex);
}
