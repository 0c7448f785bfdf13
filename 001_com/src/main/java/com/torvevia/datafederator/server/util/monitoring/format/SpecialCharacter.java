/*
 * Named character constants, including comma, line breaks, tab, quote, space and vertical bar.
 */
package com.torvevia.datafederator.server.util.monitoring.format;

public interface SpecialCharacter {
    char ESC = '\\';
    char COMMA = ',';
    char LF = '\n';
    char CR = '\r';
    char HTAB = '\t';
    char QUOTE = '\"';
    char SPACE = ' ';
    char VBAR = '|';
}
