/*
 * Adapts the JDBC expression translator to DB2 SQL. Date, time and timestamp literals go through
 * DB2's conversion functions, and each null literal built here is wrapped in a cast that gives it
 * a type. A few arithmetic operators are rewritten as DB2 functions, and anything not handled here
 * uses the inherited translation.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Translator;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class DB2Capabilities extends JdbcExpressionTranslator
{

    public DB2Capabilities(TranslationContext translationContext, Translator functionTranslator)
        throws WrapperException {
        super(translationContext, "DB2", functionTranslator);
    }

    @Override
    public String timestampString(Timestamp value, boolean isNull) throws WrapperException
    {
        if(isNull)
            return "cast(NULL as timestamp)";
        // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f. The space becomes a dash and the colons
        // become dots, giving the yyyy-mm-dd-hh.mm.ss.f form passed to timestamp(). The value is
        // read only when isNull is false.
        String strValue = value.toString().replace(" ", "-").replace(":", ".");
        return "timestamp('" + strValue + "')";
    }

    @Override
    public String timeToString(Time value, boolean isNull) throws WrapperException
    {
        if(isNull)
            return "cast(NULL as time)";
        // Time.toString yields hh:mm:ss, which is passed unchanged to time().
        String strValue = value.toString();
        return "time('" + strValue + "')";
    }

    @Override
    public String dateToString(Date value, boolean isNull) throws WrapperException
    {
        if(isNull)
            return "cast(NULL as date)";
        // Date.toString yields yyyy-mm-dd, which is passed unchanged to date().
        String strValue = value.toString();
        return "date('" + strValue + "')";
    }

    @Override
    public String decimalToString(BigDecimal value, boolean isNull) throws WrapperException
    {
        if(isNull)
            return "cast(NULL as decimal)";
        return super.decimalToString(value, isNull);
    }

    @Override
    public String doubleToString(double value, boolean isNull) throws WrapperException
    {
        if(isNull)
            return "cast(NULL as double)";
        return super.doubleToString(value, isNull);
    }

    @Override
    public String intToString(int value, boolean isNull) throws WrapperException
    {
        if(isNull)
            return "cast(NULL as integer)";
        return super.intToString(value, isNull);
    }

    @Override
    public String stringToString(String value, boolean isNull) throws WrapperException
    {
        // A null string is typed as varchar(1), the same text nullToString returns for an untyped
        // null.
        if(isNull)
            return "cast(NULL as varchar(1))";
        return super.stringToString(value, isNull);
    }

    @Override
    public String nullToString()
    {
        return "cast(NULL as varchar(1))";
    }

    @Override
    public String arithmeticToString(String operator, int[] argumentsType, String[] arguments)
        throws WrapperException
    {
        // Exponent and remainder become POWER and MOD calls. Integer division is sent on as a
        // plain "/" with no extra truncation. "+" becomes CONCAT only when both argument types are
        // STRING, so a string plus a number falls through.
        if( operator.equals("^") )
            return "POWER(" + arguments[0] + ", " + arguments[1] + ")";
        else if( operator.equals("%") )
            return "MOD(" +  arguments[0] + ", " + arguments[1] + ")";
        else if( operator.equals("//") )
            return super.arithmeticToString("/", argumentsType, arguments);
        // type 4: string concatenation
        else if( operator.equals("+") && argumentsType[0] == WrapperTypes.STRING && argumentsType[1] == WrapperTypes.STRING )
            return "CONCAT(" + arguments[0] + ", " + arguments[1] + ")";

        // Every other operator, including "+" on mixed types, uses the inherited translation.
        return super.arithmeticToString( operator, argumentsType, arguments );
    }
}
