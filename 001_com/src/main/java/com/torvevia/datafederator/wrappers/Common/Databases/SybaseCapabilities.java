package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.wrappers.Common.Translator;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * This class represents the capabilities of a Sybase database.
 */

public class SybaseCapabilities extends DatabaseExpressionTranslator
{
    /**
     * Constructor of the Sybase ASE capabilities.
     */
    public SybaseCapabilities(TranslationContext translationContext, Translator funcTranslator)
        throws WrapperException
    {
        super(translationContext, "SYBASE_ASE", funcTranslator);
    }


    /**
     * Converts binary operation to string expression.
     * Overwrite because Sybase expects integer operands to perform integer
     * division.
     */
    @Override
    public String arithmeticToString(String op, int[] argTypes, String[] args)
            throws WrapperException
    {
        if (op.equals("//"))
        {
            // Integer division: both operands are cast to INT, so 7.9 // 2.1 gives 7 / 2 = 3.
            return  "CAST(" + args[0] + " AS INT) / CAST(" + args[1] + " AS INT)";
        }
        else
        {
            return super.arithmeticToString(op, argTypes, args);
        }
    }


    /**
     * Converts string value to string expression.
     * Overwrite to give NULL strings a varchar type.
     */
    @Override
    public String stringToString(String value, boolean isNull) throws WrapperException
    {
        if (isNull)
        {
            // A bare NULL has no type; the cast gives it varchar so it can be used where a string
            // is expected.
            return "cast(NULL as varchar)";
        }
        else
        {
            return super.stringToString(value, isNull);
        }
    }


    /**
     * Converts LIKE predicate to string expression.
     * Overwritten to escape the '[' character of the pattern.
     */
    @Override
    public String likeToString(String[] args, WrapperExpressionMetaData[] argsMetaData)
            throws DatabaseWrapperException
    {
        if (args[2] == null)
        {
            // Without an ESCAPE clause, a '[' in the pattern becomes '[[]' so it matches
            // literally; the default search escape is then wrapped in brackets so it is also a
            // literal.
            return "(" + args[0] + " LIKE " + "STR_REPLACE("
                    + "STR_REPLACE(" + args[1] + ", '[', '[[]'),'" + searchStringEscape +"', '["
                    + searchStringEscape + "]'))";
        }
        else
        {
            // With an explicit ESCAPE only '[' is bracketed; the escape argument keeps its own
            // meaning.
            return "(" + args[0] + " LIKE "
                   + "STR_REPLACE(" + args[1] + ", " + "'['," + "'[[]')"
                   + " ESCAPE " + args[2] + ")";

        }
    }


    /**
     * Converts NOT LIKE predicate to string expression.
     * Overwritten to escape the '[' character of the pattern.
     */
    @Override
    public String notLikeToString(String[] args, WrapperExpressionMetaData[] argsMetaData)
            throws DatabaseWrapperException
    {
        if (args[2] == null)
        {
            // Same rewriting of the pattern as in likeToString, for the negated form.
            return "(" + args[0] + " NOT LIKE " + "STR_REPLACE("
                    + "STR_REPLACE(" + args[1] + ", '[', '[[]'),'" + searchStringEscape +"', '["
                    + searchStringEscape + "]'))";
        }
        else
        {
            return "(" + args[0] + " NOT LIKE "
                   + "STR_REPLACE(" + args[1] + ", " + "'['," + "'[[]')"
                   + " ESCAPE " + args[2] + ")";
        }
    }


    /**
     * Dashes are removed, so 2001-02-03 becomes '20010203' before conversion.
     */
    @Override
    public String dateToString(Date value, boolean isNull) throws WrapperException
    {
        if (isNull)
            return "CAST(NULL AS DATE)";
        else
            return "CONVERT(DATE, '" + value.toString().replaceAll("-", "") + "')";
    }


    /**
     * Time.toString gives hh:mm:ss, e.g. '04:05:06'.
     */
    @Override
    public String timeToString(Time value, boolean isNull) throws WrapperException
    {
        if (isNull)
            return "CAST(NULL AS TIME)";
        else
            return "CONVERT(TIME, '" + value.toString() + "')";
    }


    /**
     * Only the dashes are removed, e.g. '20010203 04:05:06.0'; colons and the fraction are kept.
     */
    @Override
    public String timestampString(Timestamp value, boolean isNull) throws WrapperException
    {
        if (isNull)
            return "CAST(NULL AS DATETIME)";
        else
            return "CONVERT(DATETIME, '" + value.toString().replaceAll("-", "") + "')";
    }
}
