/*
 * Holds one SAS library name and its location as a value pair. Equality and hash code cover both
 * fields and tolerate nulls, so a freshly built instance with the same two strings matches one
 * already stored in a list; libref deletion finds its target this way.
 */
package com.torvevia.datafederator.sourcedefiner.definers.sas.impl;

import com.torvevia.datafederator.sourcedefiner.definers.sas.LibRef;

/**
 * Implementation of the LibRef interface
 */
public class LibRefImpl implements LibRef {
  
  /**
   * Name of the library
   */
  private String libName;
  
  /**
   * Location of its SAS DataSets
   */
  private String libLocation;
  
  /**
   * Constructor.
   * @param name Name
   * @param location Location
   */
  public LibRefImpl(String name, String location) {
    this.libName = name;
    this.libLocation = location;
  }
  
  /**
   * {@inheritDoc}
   */
  public String getLibName() {
    return this.libName;
  }

  /**
   * {@inheritDoc}
   */
  public String getLibLocation() {
    return this.libLocation;
  }

  /**
   * {@inheritDoc}
   */
  public int hashCode() {
    // Combines both fields with the usual 31-multiplier scheme, a null field counting as 0; for
    // example, with both fields null, result goes 1, then 31*1+0 = 31, then 31*31+0 = 961.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((libLocation == null) ? 0 : libLocation.hashCode());
    result = prime * result + ((libName == null) ? 0 : libName.hashCode());
    return result;
  }

  /**
   * {@inheritDoc}
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // An exact class match is required rather than instanceof, so a subclass instance never equals
    // a plain LibRefImpl.
    if (getClass() != obj.getClass()) {
      return false;
    }
    LibRefImpl other = (LibRefImpl) obj;
    if (libLocation == null) {
      if (other.libLocation != null) {
        return false;
      }
    } else if (!libLocation.equals(other.libLocation)) {
      return false;
    }
    if (libName == null) {
      if (other.libName != null) {
        return false;
      }
    } else if (!libName.equals(other.libName)) {
      return false;
    }
    return true;
  }
}
