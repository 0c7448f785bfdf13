package com.torvevia.datafederator.sourcedefiner.checkers.impl;

import com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Checker of property represented by a list of values
 */
public class ListPropertyChecker implements PropertyCheckerInterface {

  /**
   * List of items for a given property.
   */
  private List<PropertyListItem> list;

  /**
   * Buffer of values available.
   */
  private List<String> values = new ArrayList<String>();

  /**
   * Constructor.
   */
  public ListPropertyChecker() {
    // Items and their values are kept in parallel lists, so items should only be added through
    // addPropertyListItem.
    list = new ArrayList<PropertyListItem>();
  }

  /**
   * Definition of an available value.
   * 
   * @param item The binding to add.
   */
  public void addPropertyListItem(PropertyListItem item) {
    list.add(item);
    // A duplicate value is stored twice, which does not change the outcome of contains.
    values.add(item.getValue());
  }

  /**
   * Verify whether the given value is valid in the context of an enumeration.
   */
  public boolean isValid(String value) {
    // The match is exact and case-sensitive; with no items registered, every value is invalid.
    return values.contains(value);
  }

  /**
   * Return the list of underlying items.
   * 
   * @return An array of PropertyListItem instances.
   */
  public PropertyListItem[] getListItems() {
    // A fresh array is returned each call, so callers cannot alter the internal list through it.
    return list.toArray(new PropertyListItem[list.size()]);
  }

}
