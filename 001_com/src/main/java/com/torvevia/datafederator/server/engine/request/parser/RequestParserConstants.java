/*
 * Token kind numbers and lexical state numbers for the request parser, plus a table of printable
 * token images. The handlers read a token's kind and the parse exception's image table when they
 * build a syntax error message, so each kind number here must match its position in tokenImage.
 */
package com.torvevia.datafederator.server.engine.request.parser;

public interface RequestParserConstants
{

    // RegularExpression Id.
    int EOF = 0;
    /**
     * Kinds 1 to 4, 24 to 27 and 29 to 32 have no constant here, yet they still fill slots in
     * tokenImage as whitespace images.
     */
    int WITH = 5;
    int FOR = 6;
    int SELECT = 7;
    int HELP = 8;
    int CALL = 9;
    int EXECUTE = 10;
    int OPTREE = 11;
    int DDL = 12;
    int DROP_STATISTICS = 13;
    int DIGIT = 14;
    int OTHER = 15;
    int EQUAL = 16;
    int COMMA = 17;
    int LETTER = 18;
    int IDENTIFIER = 19;
    int INT_LITERAL = 20;
    int DECIMAL_LITERAL = 21;
    int QUOTED_STRING_LITERAL = 22;
    int MULTI_LINE_STRING = 23;
    int ELEMENT = 28;
    int SCC_COLUMN = 33;
    int SCC_TABLE = 34;
    int SCC_EQUAL = 35;
    int SCC_COMMA = 36;
    int SCC_DOT = 37;
    int SCC_IDENTIFIER = 38;
    int SCC_INT_LITERAL = 39;
    int SCC_DELIMITED_IDENTIFIER = 40;

    // Lexical states.
    int DEFAULT = 0;
    int QUERY = 1;
    int WHITE_SPACE_SEPARATED_LIST = 2;
    int STATISTICS_COMMANDS_CONTEXT = 3;

    /**
     * Indexed by kind, so tokenImage[SELECT], slot 7, is "select" and tokenImage[SCC_COLUMN], slot
     * 33, is "column".
     */
    String[] tokenImage = { "<EOF>", "\" \"", "\"\\r\"", "\"\\t\"", "\"\\n\"", "\"with\"", "\"for\"", "\"select\"", "\"HELP\"", "\"CALL\"", "\"EXECUTE\"", "\"OPTREE\"", "<DDL>",
            "\"DROP STATISTICS\"", "<DIGIT>", "<OTHER>", "\"=\"", "\",\"", "<LETTER>", "<IDENTIFIER>", "<INT_LITERAL>", "<DECIMAL_LITERAL>", "<QUOTED_STRING_LITERAL>",
            "<MULTI_LINE_STRING>", "\" \"", "\"\\r\"", "\"\\t\"", "\"\\n\"", "<ELEMENT>", "\" \"", "\"\\r\"", "\"\\t\"", "\"\\n\"", "\"column\"", "\"table\"", "<SCC_EQUAL>", "<SCC_COMMA>",
            "\".\"", "<SCC_IDENTIFIER>", "<SCC_INT_LITERAL>", "<SCC_DELIMITED_IDENTIFIER>", };

}
