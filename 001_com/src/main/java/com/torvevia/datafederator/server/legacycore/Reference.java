package com.torvevia.datafederator.server.legacycore;

/**
 * <code>Reference</code> is a common interface for several classes that serve
 * the same purpose: refer to objects. Although we don't give a default
 * implementation for references, we require that all implementing classes
 * define the four methods listed here. This is a quality indicator.
 */
public interface Reference {

  /** Indicates whether some object has the same name. */
  boolean equals(Object object);

  /** Returns a hash code for this object. */
  int hashCode();

  /** Returns a human readable string describing the referenced object. */
  String toString();
  
  /**
   * Text for showing to users; kept separate from toString.
   */
  String getHumanReadable();
}
