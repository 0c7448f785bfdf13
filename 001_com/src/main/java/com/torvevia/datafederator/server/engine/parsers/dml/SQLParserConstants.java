package com.torvevia.datafederator.server.engine.parsers.dml;

public interface SQLParserConstants {
  int EOF = 0;
  int FROM = 6;
  int SELECT = 7;
  int DISTINCT = 8;
  int WHERE = 9;
  int GROUP = 10;
  int ORDER = 11;
  int BY = 12;
  int HAVING = 13;
  int DESC = 14;
  int ASC = 15;
  int AS = 16;
  int UNION = 17;
  int INTERSECT = 18;
  int EXCEPT = 19;
  int WITH = 20;
  int USING = 21;
  int ON = 22;
  int MERGE = 23;
  int MERGING = 24;
  int NATIVE = 25;
  int EXPRESSION = 26;
  int NATURAL = 27;
  int JOIN = 28;
  int CROSS = 29;
  int INNER = 30;
  int OUTER = 31;
  int LEFT = 32;
  int RIGHT = 33;
  int FULL = 34;
  int ESCAPE = 35;
  /**
   * The images "oj" and "fn" are the JDBC escape keywords; the braces that enclose them are the
   * unnamed kinds at slots 100 and 101.
   */
  int OUTER_JOIN_JDBC = 36;
  int FUNCTION_JDBC = 37;
  int OVER = 38;
  int PARTITION = 39;
  int CASE = 40;
  int WHEN = 41;
  int THEN = 42;
  int ELSE = 43;
  int END = 44;
  int COALESCE = 45;
  int CALL = 46;
  int CAST = 47;
  int CONVERT = 48;
  int NULL_LITERAL = 49;
  int BOOL_LITERAL = 50;
  int AND = 51;
  int OR = 52;
  int IN = 53;
  int ANY = 54;
  int SOME = 55;
  int ALL = 56;
  int EXISTS = 57;
  int BETWEEN = 58;
  int COMPARISON_OPERATOR = 59;
  int LIKE = 60;
  int NOT = 61;
  int MULT = 62;
  int PLUS = 63;
  int MINUS = 64;
  int DIVIDE = 65;
  /**
   * INT_DIVIDE ("//") and POWER ("**") are separate kinds from DIVIDE ("/") and MULT ("*"), though
   * each shares its leading character.
   */
  int INT_DIVIDE = 66;
  int POWER = 67;
  int MOD = 68;
  int IS = 69;
  int PARAMETER = 70;
  int OPEN_HINT = 71;
  int CLOSE_HINT = 72;
  int SINGLE_LINE_COMMENT = 73;
  int INT_LITERAL = 74;
  int FLOAT_LITERAL = 75;
  int SCIENTIFIC_NOTATION_LITERAL = 76;
  int DATE_LITERAL = 77;
  int TIME_LITERAL = 78;
  int TIMESTAMP_LITERAL = 79;
  int DELIMITED_IDENTIFIER = 80;
  int QUOTED_STRING_LITERAL = 81;
  int IDENTIFIER = 82;
  int URLCHAR = 83;
  int LETTER = 84;
  int DIGIT = 85;
  /**
   * EQUAL jumps to 88 because 86 and 87 are kinds without a named constant.
   */
  int EQUAL = 88;

  /**
   * DEFAULT, HINT and COMMENT number lexical states 0 to 2, not token kinds. HINT equals kind 1
   * only by value.
   */
  int DEFAULT = 0;
  int HINT = 1;
  int COMMENT = 2;

  /**
   * The order must stay aligned with the kind numbers, since each entry's position is its kind.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"/*\"",
    "\"from\"",
    "\"select\"",
    "\"distinct\"",
    "\"where\"",
    "\"group\"",
    "\"order\"",
    "\"by\"",
    "\"having\"",
    "\"desc\"",
    "\"asc\"",
    "\"as\"",
    "\"union\"",
    "\"intersect\"",
    "\"except\"",
    "\"with\"",
    "\"using\"",
    "\"on\"",
    "\"merge\"",
    "\"merging\"",
    "\"native\"",
    "\"expression\"",
    "\"natural\"",
    "\"join\"",
    "\"cross\"",
    "\"inner\"",
    "\"outer\"",
    "\"left\"",
    "\"right\"",
    "\"full\"",
    "\"escape\"",
    "\"oj\"",
    "\"fn\"",
    "\"over\"",
    "\"partition\"",
    "\"case\"",
    "\"when\"",
    "\"then\"",
    "\"else\"",
    "\"end\"",
    "\"coalesce\"",
    "\"call\"",
    "\"cast\"",
    "\"convert\"",
    "\"null\"",
    "<BOOL_LITERAL>",
    "\"and\"",
    "\"or\"",
    "\"in\"",
    "\"any\"",
    "\"some\"",
    "\"all\"",
    "\"exists\"",
    "\"between\"",
    "<COMPARISON_OPERATOR>",
    "\"like\"",
    "\"not\"",
    "\"*\"",
    "\"+\"",
    "\"-\"",
    "\"/\"",
    "\"//\"",
    "\"**\"",
    "\"%\"",
    "\"is\"",
    "\"?\"",
    "\"/*+\"",
    "\"*/\"",
    "<SINGLE_LINE_COMMENT>",
    "<INT_LITERAL>",
    "<FLOAT_LITERAL>",
    "<SCIENTIFIC_NOTATION_LITERAL>",
    "<DATE_LITERAL>",
    "<TIME_LITERAL>",
    "<TIMESTAMP_LITERAL>",
    "<DELIMITED_IDENTIFIER>",
    "<QUOTED_STRING_LITERAL>",
    "<IDENTIFIER>",
    "<URLCHAR>",
    "<LETTER>",
    "<DIGIT>",
    "\"*/\"",
    "<token of kind 87>",
    "\"=\"",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\";\"",
    "\",\"",
    "\"(\"",
    "\")\"",
    "\".\"",
    "\"{\"",
    "\"}\"",
  };

}
