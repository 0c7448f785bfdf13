/*
 * Translates LIKE and NOT LIKE for Sybase IQ and inherits every other translation from
 * JdbcExpressionTranslator under the dialect name "SYBASE_ASIQ". The pattern is wrapped in REPLACE
 * calls so that each '[' becomes '[[]' and matches a literal bracket. When no ESCAPE argument is
 * given, the inherited searchStringEscape character is also put in brackets.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.wrappers.Common.Translator;

public class SybaseIQCapabilities extends JdbcExpressionTranslator
{
    public SybaseIQCapabilities(TranslationContext translationContext, Translator funcTranslator)
        throws WrapperException
    {
        super(translationContext, "SYBASE_ASIQ", funcTranslator);
    }


    /** Converts LIKE predicate to string expression.
     * Overwritten to escape the '[' character of the pattern. */
    @Override
    public String likeToString(String[] args, WrapperExpressionMetaData[] argsMetaData)
            throws DatabaseWrapperException
    {
        // The inner REPLACE has to run first. For an escape character e, the outer REPLACE turns e
        // into [e]. Done the other way round, the '[' it adds would itself become '[[]'. For
        // example, 'a[b' becomes 'a[[]b'.
        if (args[2] == null)
        {
            return "(" + args[0] + " LIKE " + "REPLACE("
                    + "REPLACE(" + args[1] + ", '[', '[[]'),'" + searchStringEscape +"', '["
                    + searchStringEscape + "]'))";
        }
        else
        {
            // With an explicit ESCAPE, only '[' is bracketed and args[2] is passed through
            // unchanged.
            return "(" + args[0] + " LIKE "
                   + "REPLACE(" + args[1] + ", " + "'['," + "'[[]')"
                   + " ESCAPE " + args[2] + ")";

        }
    }


    /** Converts NOT LIKE predicate to string expression.
     * Overwritten to escape the '[' character of the pattern. */
    @Override
    public String notLikeToString(String[] args, WrapperExpressionMetaData[] argsMetaData)
            throws DatabaseWrapperException
    {
        // Builds the same two cases as likeToString, with NOT LIKE in place of LIKE.
        if (args[2] == null)
        {
            return "(" + args[0] + " NOT LIKE " + "REPLACE("
                    + "REPLACE(" + args[1] + ", '[', '[[]'),'" + searchStringEscape +"', '["
                    + searchStringEscape + "]'))";
        }
        else
        {
            return "(" + args[0] + " NOT LIKE "
                   + "REPLACE(" + args[1] + ", " + "'['," + "'[[]')"
                   + " ESCAPE " + args[2] + ")";
        }
    }
}
