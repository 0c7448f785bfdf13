/*
 * Translates expressions into SQL text, passing the name "Excel" to JdbcExpressionTranslator and
 * overriding selected hooks while inheriting the rest. Every numeric literal is wrapped in an {FN
 * CONVERT(..., SQL_DOUBLE)} escape, a null literal becomes the bare word NULL, and ORDER BY always
 * uses the column-expression option. When the inherited supportsBoolean flag is false, boolean
 * expressions are rewritten through nested IIF calls into 1/0/NULL or true/false/NULL values, so
 * they can be selected or tested for null.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Translator;

import java.math.BigDecimal;

public class ExcelCapabilities extends JdbcExpressionTranslator
{
    /**
     * Shared by the literal methods and the generated IIF text.
     */
    private static final String NULL = "NULL";

    public ExcelCapabilities(TranslationContext translationContext,Translator functionTranslator) throws WrapperException
    {
        super(translationContext,"Excel", functionTranslator);
    }

    /*
     * Numeric literals are converted to SQL_DOUBLE
     */
    @Override
    public String intToString(int value, boolean isNull)
            throws WrapperException
    {

        if (isNull)
        {
            return NULL;
        }
        else
        {
            // For 42 this yields "{FN CONVERT(42, SQL_DOUBLE)}"; value is ignored whenever isNull
            // is true.
            return "{FN CONVERT(" + Integer.toString(value) + ", SQL_DOUBLE)}";
        }

    }

    /*
     * Numeric literals are converted to SQL_DOUBLE
     */
    @Override
    public String decimalToString(BigDecimal value,
            boolean isNull) throws WrapperException
    {
        // isNull is checked before value is touched, so a null BigDecimal is fine when isNull is
        // true.
        if (isNull)
        {
            return NULL;
        }
        else
        {
            // BigDecimal.toString can use exponent form: new BigDecimal("1E+3") gives "{FN
            // CONVERT(1E+3, SQL_DOUBLE)}".
            return "{FN CONVERT(" + value.toString() + ", SQL_DOUBLE)}";
        }
    }

    /*
     * Numeric literals are converted to SQL_DOUBLE
     */
    @Override
    public String doubleToString(double value, boolean isNull)
            throws WrapperException
    {
        if (isNull)
        {
            return NULL;
        }
        else
        {
            return "{FN CONVERT(" + Double.toString(value) + ", SQL_DOUBLE)}";
        }
    }

    @Override
    public int getOrderByOption(int options)
    {
        // The requested options are ignored; every ORDER BY uses the column-expression form.
        return ORDER_BY_OPTION_COLUMN_EXPRESSION;
    }

    /*
     * Without boolean support, a boolean expression is turned into an integer:
     * IIF( ( {expr} ), 1, IIF( (NOT ( {expr} )), 0, NULL ))
     */
    @Override
    public String evaluateToString(int argumentsType,String argument,WrapperExpressionMetaData metaData)
    {
        // 2 is the boolean type code
        if (argumentsType == WrapperTypes.BOOLEAN
                && !metaData.isNull() && !supportsBoolean)
        {
            // For the argument "A>1" the result is "IIF(  ( A>1 ),  1,  IIF(  (NOT ( A>1 )),  0,
            // NULL ))". The argument text appears twice, and the inner IIF yields NULL when
            // neither the expression nor its negation is true. metaData is only read for BOOLEAN
            // arguments, and a null literal is returned unchanged.
            StringBuffer buffer = new StringBuffer();
            buffer.append("IIF( ");
            buffer.append(" ( ");
            buffer.append(argument);
            buffer.append(" ), ");
            buffer.append(" 1, ");
            buffer.append(" IIF( ");
            buffer.append(" (NOT ( ");
            buffer.append(argument);
            buffer.append(" )), ");
            buffer.append(" 0, ");
            buffer.append(NULL);
            buffer.append(" ))");
            return buffer.toString();
        }
        else
            return argument;
    }

    
    @Override
    public String isNotNullToString(int argumentType, String argument) throws WrapperException
    {
        if (argumentType == WrapperTypes.BOOLEAN && !supportsBoolean)
        {
            // The same nested IIF turns the expression into true, false or NULL so the null test
            // has a value to check. Unlike evaluateToString, there is no metaData check here;
            // isNullToString uses the identical form with IS NULL.
            return "(IIF((" + argument + "), true, IIF(NOT(" + argument + "), false, NULL))) IS NOT NULL";
        }
        else {
                    return "( " + argument + " IS NOT NULL)" ;
        }
    }

    @Override
    public String isNullToString(int argumentType, String argument)
            throws WrapperException
    {
        if (argumentType == WrapperTypes.BOOLEAN && ! supportsBoolean)
        {
            return "(IIF((" + argument + "), true, IIF(NOT(" + argument + "), false, NULL))) IS NULL";
        }
        else {
            return "( " + argument + " IS NULL)" ;
        }
    }

}
