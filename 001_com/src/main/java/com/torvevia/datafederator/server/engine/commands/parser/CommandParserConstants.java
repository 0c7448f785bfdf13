/*
 * Token kind numbers, lexical state numbers and printable token images for the command parser;
 * each kind constant is an index into tokenImage.
 */
package com.torvevia.datafederator.server.engine.commands.parser;

public interface CommandParserConstants {

  int EOF = 0;
  int EXECUTE = 5;
  int DIGIT = 6;
  int OTHER = 7;
  int EQUAL = 8;
  int COMMA = 9;
  int LETTER = 10;
  int IDENTIFIER = 11;
  int OPTION_NAME = 12;
  int INTEGER_LITERAL = 13;
  int DECIMAL_LITERAL = 14;
  int QUOTED_STRING_LITERAL = 15;
  int MULTI_LINE_STRING = 16;

  /**
   * Lexical states are numbered apart from token kinds, so DEFAULT and EOF share the value 0.
   */
  int DEFAULT = 0;
  int QUERY = 1;

  /**
   * Entries 1 to 4 are whitespace and 17 to 20 are brackets; none of these has a named kind
   * constant here.
   */
  String[] tokenImage = new String[] {
      "<EOF>",
      "\" \"",
      "\"\\r\"",
      "\"\\t\"",
      "\"\\n\"",
      "\"EXECUTE\"",
      "<DIGIT>",
      "<OTHER>",
      "\"=\"",
      "\",\"",
      "<LETTER>",
      "<IDENTIFIER>",
      "<OPTION_NAME>",
      "<INTEGER_LITERAL>",
      "<DECIMAL_LITERAL>",
      "<QUOTED_STRING_LITERAL>",
      "<MULTI_LINE_STRING>", 
      "\"(\"", 
      "\")\"",
      "\"[\"",
      "\"]\"",
  };

}
