package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A syntax error found by one of the JavaCC parsers of the engine. The message arguments come
 * from constructExpectedMessage: the text found, its line, its column and the expected tokens.
 */
public class JavaCCException extends LeSelectException {

    public static final String SYNTAX_ERROR = "SYNTAX_ERROR";

    public JavaCCException(Object[] args) {
        super(QueryEngineExceptionHelper.COMPONENT, SYNTAX_ERROR, args);
    }

    /**
     * Builds the 4 message arguments from the fields of a ParseException: the image of the first
     * token not accepted (its token text for the end of input), its line and column, and the
     * token sequences that were expected there, each written with tokenImage and separated by
     * ", ".
     */
    public static Object[] constructExpectedMessage(int kind, int line, int col, String image,
            int[][] expected, String[] tokenImage) {
        // Kind 0 is the end of input, whose image is not useful. The token text at index 0 is
        // shown instead.
        String found = (kind == 0) ? tokenImage[0] : image;
        // Duplicate expected sequences are dropped, and the order in which they were first seen is
        // kept.
        Set<String> sequences = new LinkedHashSet<String>();
        for (int i = 0; i < expected.length; i++) {
            StringBuffer sequence = new StringBuffer();
            for (int j = 0; j < expected[i].length; j++) {
                if (j > 0) {
                    sequence.append(' ');
                }
                // The tokens of one sequence are joined by spaces. For example, {3, 7} gives
                // tokenImage[3] + " " + tokenImage[7].
                sequence.append(tokenImage[expected[i][j]]);
            }
            sequences.add(sequence.toString());
        }
        StringBuffer sb = new StringBuffer();
        for (String sequence : sequences) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(sequence);
        }
        // The order must match the message arguments: found, line, column, expected.
        return new Object[] { found, Integer.valueOf(line), Integer.valueOf(col), sb.toString() };
    }
}
