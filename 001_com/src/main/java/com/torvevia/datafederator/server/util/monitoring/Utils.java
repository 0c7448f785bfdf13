package com.torvevia.datafederator.server.util.monitoring;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Monitoring utils class.
 * 
 */
public abstract class Utils
{
    /**
     * Get String prefix of provided String until char is found.
     * @param input String to extract prefix from.
     * @param separator pattern indicating prefix terminal character.
     * @return the prefix, or the full input if delimiter has not been found
     */
    public static String getPrefix(String input, char separator)
    {
        int index = input.indexOf(separator);
        // get prefix only if found oterwise just returns the input
        if(index > 0)
        {
            return input.substring(0, input.indexOf(separator));
        }
        else
        {
            return input;
        }
    }

    /**
     * Transform an input string into an array of String.
     * The input String can a collection of token separated by spaces.
     * @param string String to tokenize.
     * @return tokenized input String in an array of String.
     */
    public static String[] getStringArray(String string)
    {
      // The default delimiters are spaces, tabs and newlines; an empty or blank string gives an
      // empty array.
      StringTokenizer lexer = new StringTokenizer(string);
      ArrayList<String> tokens = new ArrayList<String>();
       
      while(lexer.hasMoreTokens())
      {
         tokens.add(lexer.nextToken());
      }
       
      return tokens.toArray(new String[tokens.size()]);
    }
}
