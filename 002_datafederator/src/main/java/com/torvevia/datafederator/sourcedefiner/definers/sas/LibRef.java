package com.torvevia.datafederator.sourcedefiner.definers.sas;

/**
 * Represents a Library for SAS source.
 */
public interface LibRef {
  /**
   * Gets the name of this Library.
   * @return Name
   */
  String getLibName();

  /**
   * Gets the location of this Library, can be OS specific.
   * @return Location
   */
  String getLibLocation();
}
