/*
 * Encodes a three-way key comparison together with whether the left and right keys contain a null,
 * as one constant per combination. getResult maps an int comparison and two null flags to the
 * matching constant, and the accessors read the order and flags back.
 */
package com.torvevia.datafederator.server.engine.executor;

/**
 * Utility class to geth the result of a comparison of 2 keys within a hashtable.
 *
 */
public enum ComparisonResult{

  /**
   * UNDEFINED has order -99, so isLess, isEqual and isGreat all return false for it, while both
   * null flags are true.
   */
  UNDEFINED(-99, true, true),
  LESS_AND_NONE_KEY_NULL(-1, false, false),
  LESS_AND_LEFT_KEY_NULL(-1, true, false),
  LESS_AND_RIGHT_KEY_NULL(-1, false, true),
  LESS_AND_BOTH_KEY_NULL(-1, true, true),
  EQUAL_AND_NONE_KEY_NULL(0, false, false),
  /**
   * Only two equal constants exist: equal with nulls in both keys, or in neither.
   */
  EQUAL_AND_BOTH_KEY_NULL(0, true, true),
  GREAT_AND_NONE_KEY_NULL(1, false, false),
  GREAT_AND_LEFT_KEY_NULL(1, true, false),
  GREAT_AND_RIGHT_KEY_NULL(1, false, true),
  GREAT_AND_BOTH_KEY_NULL(1, true, true),
  ;

  private int order;

  private boolean leftKeyContainsNull;
  private boolean rightKeyContainsNull;

  ComparisonResult(int order, boolean leftKeyContainsNull, boolean rightKeyContainsNull) {
    this.order = order;
    this.leftKeyContainsNull = leftKeyContainsNull;
    this.rightKeyContainsNull = rightKeyContainsNull;
  }

  public boolean isLess() {
    return order == -1;
  }

  public boolean isEqual() {
    return order == 0;
  }

  public boolean isGreat() {
    return order == 1;
  }

  public boolean leftKeyContainsNull() {
    return leftKeyContainsNull;
  }

  public boolean rightKeyContainsNull() {
    return rightKeyContainsNull;
  }

  public boolean noneKeyContainsNull() {
    return (leftKeyContainsNull || rightKeyContainsNull) == false;
  }

  public boolean bothKeyContainsNull() {
    return leftKeyContainsNull && rightKeyContainsNull;
  }

  public boolean eitherKeyContainsNull() {
    return leftKeyContainsNull || rightKeyContainsNull;
  }

  public static ComparisonResult getResult(int cmpResult, boolean leftKeyContainsNull, boolean rightKeysContainsNull){
    switch(cmpResult){
      case -1:
        if(leftKeyContainsNull){
          if(rightKeysContainsNull){
            return LESS_AND_BOTH_KEY_NULL;
          } else {
            return LESS_AND_LEFT_KEY_NULL;
          }
        } else {
          if(rightKeysContainsNull){
            return LESS_AND_RIGHT_KEY_NULL;
          } else {
            return LESS_AND_NONE_KEY_NULL;
          }
        }
      case 0:
        // For 0 only leftKeyContainsNull is read; e.g. getResult(0, true, false) yields
        // EQUAL_AND_BOTH_KEY_NULL and getResult(0, false, true) yields EQUAL_AND_NONE_KEY_NULL.
        if(leftKeyContainsNull){
          return EQUAL_AND_BOTH_KEY_NULL;
        } else {
          return EQUAL_AND_NONE_KEY_NULL;
        }
      case 1:
        if(leftKeyContainsNull){
          if(rightKeysContainsNull){
            return GREAT_AND_BOTH_KEY_NULL;
          } else {
            return GREAT_AND_LEFT_KEY_NULL;
          }
        } else {
          if(rightKeysContainsNull){
            return GREAT_AND_RIGHT_KEY_NULL;
          } else {
            return GREAT_AND_NONE_KEY_NULL;
          }
        }
    }
    // Any cmpResult other than -1, 0 or 1, such as 2 or -5, falls through to UNDEFINED.
    return UNDEFINED;
  }
}
