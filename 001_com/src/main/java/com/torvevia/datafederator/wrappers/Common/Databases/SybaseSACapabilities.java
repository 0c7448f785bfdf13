/*
 * Translates LIKE and NOT LIKE for Sybase SA by rewriting the pattern argument with nested REPLACE
 * calls. Every other translation comes from JdbcExpressionTranslator. Each '[' in the pattern
 * becomes '[[]', so it matches itself instead of opening a character class.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.wrappers.Common.Translator;

public class SybaseSACapabilities extends JdbcExpressionTranslator
{
    /**
     * Registers the dialect name "SYBASESA" with the inherited translator.
     */
    public SybaseSACapabilities(TranslationContext translationContext, Translator funcTranslator)
        throws WrapperException
    {
        super(translationContext, "SYBASESA", funcTranslator);
    }


    /** Converts LIKE predicate to string expression.
     * Overwritten to escape the '[' character of the pattern. */
    @Override
    public String likeToString(String[] args, WrapperExpressionMetaData[] argsMetaData)
            throws DatabaseWrapperException
    {
        // When args[2] is null, no ESCAPE clause is emitted. The searchStringEscape character is
        // then wrapped as [e] after '[' has been bracketed; that order stops the added '[' from
        // being doubled again. For example, 'x[y' becomes 'x[[]y'.
        if (args[2] == null)
        {
            return "(" + args[0] + " LIKE " + "REPLACE("
                    + "REPLACE(" + args[1] + ", '[', '[[]'),'" + searchStringEscape +"', '["
                    + searchStringEscape + "]'))";
        }
        else
        {
            // When an ESCAPE argument exists, only '[' is rewritten and the escape expression is
            // appended as given.
            return "(" + args[0] + " LIKE "
                   + "REPLACE(" + args[1] + ", " + "'['," + "'[[]')"
                   + " ESCAPE "
                   + args[2] + ")";
        }
    }


    /** Converts NOT LIKE predicate to string expression.
     * Overwritten to escape the '[' character of the pattern. */
    @Override
    public String notLikeToString(String[] args, WrapperExpressionMetaData[] argsMetaData)
            throws DatabaseWrapperException
    {
        // Builds the NOT LIKE form of likeToString and uses the same ordering of the two REPLACE
        // calls.
        if (args[2] == null)
        {
            return "(" + args[0] + " NOT LIKE "
                   + "REPLACE("
                   + "REPLACE(" + args[1] + ", '[', '[[]'),'" + searchStringEscape +"', '["
                   + searchStringEscape + "]'))";
        }
        else
        {
            // Appends the caller's ESCAPE expression unchanged, as in likeToString.
            return "(" + args[0] + " NOT LIKE "
                   + "REPLACE(" + args[1] + ", " + "'['," + "'[[]')"
                   + " ESCAPE " + args[2] + ")";
        }
    }
}
