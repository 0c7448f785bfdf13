/*
 * Token kind numbers and display images for the DDL grammar. tokenImage is indexed by kind, so
 * tokenImage[CREATE], at index 10, is "\"create\"". Slots 1 to 4 (whitespace) and slots 37 and 38
 * ("=" and ",") have no named constant.
 */
package com.torvevia.datafederator.server.engine.parsers.ddl.parser;

public interface DDLParserConstants {
  int EOF = 0;
  int COMMENT = 5;
  int INT_LITERAL = 6;
  int FLOAT_LITERAL = 7;
  int QUOTED_STRING_LITERAL = 8;
  int DELIMITED_IDENTIFIER = 9;
  int CREATE = 10;
  int ALTER = 11;
  int DROP = 12;
  int SET = 13;
  int CATALOG = 14;
  int FROM = 15;
  int TO = 16;
  int SYSTEM = 17;
  /**
   * DEFAULT_T is the kind of the "default" keyword and is separate from DEFAULT below.
   */
  int DEFAULT_T = 18;
  int PROPERTIES = 19;
  int RESET = 20;
  int ALL = 21;
  int REFRESH = 22;
  int RENAME = 23;
  int RESTRICT = 24;
  int CASCADE = 25;
  int IF = 26;
  int EXISTS = 27;
  int TEMPORARY = 28;
  int CONNECTOR = 29;
  int CONFIGURATION = 30;
  int OPTION = 31;
  int SESSION = 32;
  int BOOLEAN_LITERAL = 33;
  int IDENTIFIER = 34;
  int LETTER = 35;
  int DIGIT = 36;

  /**
   * DEFAULT is a lexical state number, not a token kind; it equals EOF only by value.
   */
  int DEFAULT = 0;

  /**
   * Entry order must match the kind numbers, because inserting an entry shifts the image of every
   * later kind.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "<COMMENT>",
    "<INT_LITERAL>",
    "<FLOAT_LITERAL>",
    "<QUOTED_STRING_LITERAL>",
    "<DELIMITED_IDENTIFIER>",
    "\"create\"",
    "\"alter\"",
    "\"drop\"",
    "\"set\"",
    "\"catalog\"",
    "\"from\"",
    "\"to\"",
    "\"system\"",
    "\"default\"",
    "\"properties\"",
    "\"reset\"",
    "\"all\"",
    "\"refresh\"",
    "\"rename\"",
    "\"restrict\"",
    "\"cascade\"",
    "\"if\"",
    "\"exists\"",
    "\"temporary\"",
    "\"connector\"",
    "\"configuration\"",
    "\"option\"",
    "\"session\"",
    "<BOOLEAN_LITERAL>",
    "<IDENTIFIER>",
    "<LETTER>",
    "<DIGIT>",
    "\"=\"",
    "\",\"",
  };

}
