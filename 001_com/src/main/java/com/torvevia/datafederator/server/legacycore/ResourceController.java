package com.torvevia.datafederator.server.legacycore;

import java.util.Iterator;

/**
 * <code>ResourceController</code> is the interface that has to be
 * implemented by all the controllers in charge of LeSelect resources (wrappers
 * and tables).
 */
public interface ResourceController {

  /** Returns the name of the resource. */
  String getName();

  /** Returns the property names. */
  Iterator getPropertyNames();

  /**
   * Returns the canonical property of the property named <code>name</code>,
   * or <code>null</code> if not found.
   */
  String getCanonicalPropertyName(String name);

  /**
   * Returns <code>true</code> if the value <code>value</code> is valid for
   * the property of name <code>name</code>; returns <code>false</code>
   * otherwise or if a problem occurs.
   */
  boolean isValidPropertyValue(String name, String value);
}
