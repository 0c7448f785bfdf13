package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Translator;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * This class represents the capabilities of a SAS database.
 * This class extends default JdbcExpressionTranslator.
 * 
 * Type codes used below: 1, 3, 10 numeric; 4 string; 6 timestamp; 7 time; 8 date.
 */
public class SasCapabilities extends JdbcExpressionTranslator
{
    /**
     * SQL fragment standing in for a null numeric or boolean literal; it is a division by zero,
     * not the keyword NULL.
     */
    private static final String NULL_INTEGER = "1/0";
    /**
     * An empty quoted string stands in for a null string literal and for the untyped null.
     */
    private static final String NULL_VARCHAR = "''";
    /**
     * Boolean literals are written as comparisons that always hold or always fail.
     */
    private static final String TRUE = "(1 = 1)";
    private static final String FALSE = "(0 = 1)";

    /** Should we overwrite comparison operators with issue on NULL values ? */
    private boolean m_addCompensationPredicates;


    /**
     * Constructor of the SASCapabilities class.
     * @param translationContext  the translation context
     * @param funcTranslator  function emulator for the database
     * @param addCompensationPredicates  true if IS NOT NULL predicates are added to filters
     */
    public SasCapabilities(TranslationContext translationContext,
                           Translator funcTranslator,
                           boolean addCompensationPredicates)
        throws WrapperException
    {
        super(translationContext, "SAS", funcTranslator);
        m_addCompensationPredicates = addCompensationPredicates;
    }

    
    /**
     * Converts comparison to String command.
     * 
     * @param comparator the comparison
     * @param argTypes the types of the arguments
     * @param args the arguments
     * @param argsMetaData the arguments meta data
     * 
     * @return String command
     */
    @Override
    public String comparisonToString(String comparator,
                                     int[] argTypes,
                                     String[] args,
                                     WrapperExpressionMetaData[] argsMetaData)
        throws WrapperException
    {
        // Arguments of mixed type are first wrapped in INPUT conversions so both sides of the
        // comparison share a type.
        String[] wrappedArgs = wrap(comparator, argTypes, args);

        StringBuffer sb = new StringBuffer();

        sb.append("(");
        sb.append(wrappedArgs[0]);
        sb.append(" ");
        sb.append(comparator);
        sb.append(" ");
        sb.append(wrappedArgs[1]);
        // For equality only one IS NOT NULL guard is added, and only when neither side is a
        // non-null constant; if either side is one, no guard is emitted.
        if (comparator.equals("="))
        {
            if (!isNotNullConstant(args, argTypes, argsMetaData, 0) &&
                !isNotNullConstant(args, argTypes, argsMetaData, 1))
                if (!isNotNullConstant(args, argTypes, argsMetaData, 0))
                    addExtraCondition(sb, args, argTypes, argsMetaData, 0);
                else
                    addExtraCondition(sb, args, argTypes, argsMetaData, 1);
        }
        else
        {
            // Every other comparator gets a guard on each argument that is not a non-null
            // constant.
            addExtraConditions(sb, args, argTypes, argsMetaData);
        }
        sb.append(")");
        return sb.toString();
    }


    /**
     * Converts between with predicate to String command.
     *
     * @param argTypes the types of the arguments
     * @param args the arguments
     * @param argsMetaData the arguments meta data
     *
     * @return String command
     */
    @Override
    public String betweenToString(int[] argTypes, String[] args,
                                  WrapperExpressionMetaData[] argsMetaData)
        throws WrapperException
    {
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append(args[0]);
        sb.append(" >= ");
        sb.append(args[1]);
        sb.append(" AND ");
        sb.append(args[0]);
        sb.append(" <= ");
        sb.append(args[2]);
        // Guards are appended inside the outer parentheses so they bind with AND to the whole
        // range test.
        addExtraConditions(sb, args, argTypes, argsMetaData);
        sb.append(")");
        return sb.toString();
    }


    /**
     * Converts not between with predicate to string command
     * 
     * @param argTypes types of the arguments
     * @param args arguments
     * @param argsMetaData arguments meta data
     * 
     * @return String command 
     */
    @Override
    public String notBetweenToString(int[] argTypes, String[] args,
                                     WrapperExpressionMetaData[] argsMetaData)
        throws WrapperException
    {
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append("(");
        sb.append(args[0]);
        sb.append(" < ");
        sb.append(args[1]);
        sb.append(" OR ");
        sb.append(args[0]);
        sb.append(" > ");
        sb.append(args[2]);
        sb.append(")");
        // The OR pair has its own parentheses so the appended AND guards apply to both branches,
        // not just the second.
        addExtraConditions(sb, args, argTypes, argsMetaData);
        sb.append(")");
        return sb.toString();
    }


    /**
     * Converts like with predicate to string command
     * 
     * @param args arguments
     * @param argsMetaData arguments meta data
     * 
     * @return String command
     */
    @Override
    public String likeToString(String[] args,
                               WrapperExpressionMetaData[] argsMetaData)
        throws WrapperException
    {
            // Every LIKE operand is treated as a string when deciding which guards to add.
            int[] argTypes = {WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING};
    
            StringBuffer sb = new StringBuffer();
            sb.append("(");
            sb.append(args[0]);
            sb.append(" LIKE ");
            sb.append(args[1]);
            // A null escape argument means no ESCAPE clause; guards then cover only the value and
            // the pattern, since indexing the null third argument would fail.
            if (args[2] == null)
            {
                addExtraCondition(sb, args, argTypes, argsMetaData, 0);
                addExtraCondition(sb, args, argTypes, argsMetaData, 1);
            }
            else
            {
                sb.append(" ESCAPE ");
                sb.append(args[2]);
                addExtraConditions(sb, args, argTypes, argsMetaData);
            }
            sb.append(")");
            return sb.toString();
    }


    /**
     * Converts not Like with predicate to String command
     *
     * @param args arguments
     * @param argsMetaData arguments meta data
     *
     * @return String command
     */
    @Override
    public String notLikeToString(String[] args,
                                  WrapperExpressionMetaData[] argsMetaData)
        throws WrapperException
    {
            // Every NOT LIKE operand is treated as a string when deciding which guards to add.
            int[] argTypes = {WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING};

            StringBuffer sb = new StringBuffer();
            sb.append("(");
            sb.append(args[0]);
            sb.append(" NOT LIKE ");
            sb.append(args[1]);
            // Same rule as likeToString: without an escape only the first two arguments are
            // guarded.
            if (args[2] == null)
            {
                addExtraCondition(sb, args, argTypes, argsMetaData, 0);
                addExtraCondition(sb, args, argTypes, argsMetaData, 1);
            }
            else
            {
                sb.append(" ESCAPE ");
                sb.append(args[2]);
                addExtraConditions(sb, args, argTypes, argsMetaData);
            }
            sb.append(")");
            return sb.toString();

    }


    /**
     * Converts Date value to String command.
     *
     * @param value date value
     * @param isNull true if date is NULL
     *
     * @return String command
     */
    @Override
    public String dateToString(Date value, boolean isNull) throws WrapperException
    {
        if (isNull)
        {
            // A null date is produced by reading an empty string with the date informat.
            return "INPUT('', date.)";
        }

        // JDBC escape syntax; Date.toString gives yyyy-mm-dd, e.g. {d '2001-02-03'}.
        return "{d '" + value.toString() + "'}";
    }


    /**
     * Converts timestamp type to String command.
     * 
     * @param value Timestamp value
     * @param isNull true if value is NULL
     * 
     * @return String command
     */
    @Override
    public String timestampString(Timestamp value,
                                  boolean isNull)
        throws WrapperException
    {
        if (isNull)
        {
            return "INPUT('', datetime.)";
        }

        // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f..., e.g. {ts '2001-02-03 04:05:06.0'}.
        return "{ts '" + value.toString() + "'}";
    }


    /**
     * Converts time type to String command.
     *
     * @param value time value
     * @param isNull true if value is NULL
     *
     * @return String command
     */
    @Override
    public String timeToString(Time value, boolean isNull) throws WrapperException
    {
        if (isNull)
        {
            return "INPUT('', time.)";
        }

        // Time.toString gives hh:mm:ss, e.g. {t '04:05:06'}.
        return "{t '" + value.toString() + "'}";
    }


    /**
     * Converts Integer type to String command.
     *
     * @param value Integer value
     * @param isNull true if value is NULL
     *
     * @return String command
     */
    @Override
    public String intToString(int value, boolean isNull) throws WrapperException
    {
        if (isNull)
            return NULL_INTEGER;
        else
            return Integer.toString(value);
    }


    /**
     * Converts Lognumeric value to String command.
     *
     * @param value longnumeric value
     * @param isNull true if value is NULL
     *
     * @return String command
     */
    @Override
    public String decimalToString(BigDecimal value, boolean isNull) throws WrapperException
    {
        if (isNull)
            return NULL_INTEGER;
        else
            return value.toString();
    }


    /**
     * Converts Double type to String command.
     *
     * @param value double value
     * @param isNull true if value is NULL
     *
     * @return String command
     */
    @Override
    public String doubleToString(double value, boolean isNull) throws WrapperException
    {
        if (isNull)
            return NULL_INTEGER;
        else
            return Double.toString(value);
    }


    /**
     * Converts Boolean type to String command.
     *
     * @param value boolean value
     * @param isNull true if value is NULL
     *
     * @return String command
     */
    @Override
    public String booleanToString(boolean value, boolean isNull) throws WrapperException
    {
        if (isNull)
            return NULL_INTEGER;
        else if (value)
            return TRUE;
        else
            return FALSE;
    }


    /**
     * Converts String value to String command.
     *
     * @param value string value
     * @param isNull true if value is NULL
     *
     * @return String command
     */
    @Override
    public String stringToString(String value, boolean isNull) throws WrapperException
    {
        if (isNull)
            return NULL_VARCHAR;
        else
            return "'" + value.replaceAll("'", "''") + "'";
    }


    /**
     * Converts projection to String command.
     * At the top level, date and time values are formatted as strings.
     *
     * @param type the projection type
     * @param value the value projection
     * @param distinct true if the projection is distinct
     * @param inSetOperator true if the projection is inside a set operator
     * @param level the nesting level
     *
     * @return String command
     */
    @Override
    public String projectToString(int type,
                                  String value,
                                  boolean distinct,
                                  boolean inSetOperator,
                                  int level)
    {
        // Only the outermost projection is reformatted; nested levels keep native values so
        // enclosing expressions still see dates and times.
        if (level != 0)
            return value;

        switch (type)
        {
            case WrapperTypes.TIMESTAMP : // timestamp
                // A null timestamp projects as '' and otherwise as the date and time of day joined
                // by a space.
                return "CASE WHEN " + value + " IS NULL THEN '' ELSE " +
                       "(PUT(DATEPART(" + value + "), YYMMDD10.) || ' ' || " +
                       "PUT(" + value + ", TOD10.1)) END";
            case WrapperTypes.TIME : // time
                return "CASE WHEN " + value + " IS NULL THEN '' ELSE " +
                       "PUT(" + value + ", TIME8.) END";
            case WrapperTypes.DATE : // date
                return "CASE WHEN " + value + " IS NULL THEN '' ELSE " +
                       "PUT(" + value + ", YYMMDD10.) END";
        }

        return value;
    }

    /**
     * Converts evaluate function to String command.
     *
     * @param operation type of operation
     * @param expr the expression
     * @param metaData the meta data
     *
     * @return String command
     */
    @Override
    public String evaluateToString(int operation,
                                   String expr,
                                   WrapperExpressionMetaData metaData)
    {
        return expr;
    }


    /**
     * Converts INVALUES to a list of String commands.
     * 
     * @param types types of the arguments
     * @param values the values arguments
     * 
     * @return String command
     */
    @Override
    public String inValuesToString(int[] types,
                                   String values[])
        throws WrapperException
    {
        return super.inValuesToString(types, values);
    }


    /**
     * Converts NOT INVALUES to a list of String commands.
     *
     * @param types types of the arguments
     * @param values the values arguments
     *
     * @return String command
     */
    @Override
    public String notInValuesToString(int[] types,
                                      String values[])
        throws WrapperException
    {
        return super.notInValuesToString(types, values);
    }


    /**
     * Converts nulltype to String command.
     * 
     * @return String command
     */
    @Override
    public String nullToString()
    {
        return NULL_VARCHAR;
    }


    /**
     * Converts a binary operation to String command.
     * 
     * @param op the binary operation
     * @param types the types of the arguments
     * @param args the arguments
     * 
     * @return String command
     */
    @Override
    public String arithmeticToString(String op,
                                     int[] types,
                                     String[] args)
        throws WrapperException
    {
        if (op.equalsIgnoreCase("+"))
        {
            // String + string becomes concatenation, and a null on either side yields '' rather
            // than the result of CATT.
            if (types[0] == WrapperTypes.STRING && types[1] == WrapperTypes.STRING)
            {
                return "CASE WHEN " + args[0] + " IS NULL OR " + args[1] +
                       " IS NULL" + " THEN '' ELSE " + 
                       "CATT(" + args[0] + "," + args[1] + ") END";
            }
        }

        // A numeric operand mixed with a string operand has the string side parsed as a number;
        // other type pairs are passed on unchanged.
        String[] newArgs = args;
        switch (types[0])
        {
            case WrapperTypes.INTEGER  :
            case WrapperTypes.DOUBLE  :
            case WrapperTypes.DECIMAL :
                switch (types[1])
                {
                    case WrapperTypes.STRING :
                        // A fresh array is built so the caller's args array is never modified.
                        newArgs = new String[args.length];
                        newArgs[0] = args[0];
                        newArgs[1] = convertToNumeric(args[1]);
                        break;
                }
                break;
            case WrapperTypes.STRING :
                switch (types[1])
                {
                    case WrapperTypes.INTEGER  :
                    case WrapperTypes.DOUBLE  :
                    case WrapperTypes.DECIMAL :
                        newArgs = new String[args.length];
                        newArgs[0] = convertToNumeric(args[0]);
                        newArgs[1] = args[1];
                        break;
                }
                break;
        }
        
        return super.arithmeticToString(op, types, newArgs);
    }


    /**
     * Wrap arguments.
     * 
     * @param op the binary operation
     * @param types the types of the arguments
     * @param args the arguments
     * 
     * @return String command
     */
    private String[] wrap(String op, int[] types, String[] args)
    {
        // Conversion is only considered when some argument's type differs from the first one's.
        boolean differentType = false;
        int firstType = types[0];

        for (int i = 1; i < args.length; i++)
        {
            if (types[i] != firstType)
            {
                differentType = true;
                break;
            }
        }

        String[] newArgs = args;

        if (differentType)
        {
            // Only the six comparison operators get conversions; any other operator returns args
            // unchanged.
            if (op.equals("=")  ||
                op.equals(">")  ||
                op.equals("<")  ||
                op.equals(">=") ||
                op.equals("<=") ||
                op.equals("<>"))
            {
                switch (types[0])
                {
                    case WrapperTypes.INTEGER  :
                    case WrapperTypes.DOUBLE  :
                    case WrapperTypes.DECIMAL :
                        switch (types[1])
                        {
                            case WrapperTypes.STRING :
                                newArgs = new String[args.length];
                                newArgs[0] = args[0];
                                newArgs[1] = convertToNumeric(args[1]);
                                break;
                        }
                        break;
                    case WrapperTypes.STRING :
                        switch (types[1])
                        {
                            case WrapperTypes.INTEGER  :
                            case WrapperTypes.DOUBLE  :
                            case WrapperTypes.DECIMAL :
                                newArgs = new String[args.length];
                                newArgs[0] = convertToNumeric(args[0]);
                                newArgs[1] = args[1];
                                break;
                            // A string compared with a date, time or timestamp is parsed with the
                            // informat that matches the other side's type.
                            case WrapperTypes.TIMESTAMP :
                            case WrapperTypes.TIME :
                            case WrapperTypes.DATE :
                                newArgs = new String[args.length];
                                newArgs[0] = convertToDateTime(args[0], types[1]);
                                newArgs[1] = args[1];
                                break;
                        }
                        break;
                    case WrapperTypes.TIMESTAMP :
                    case WrapperTypes.TIME :
                    case WrapperTypes.DATE : 
                        switch (types[1])
                        {
                            case WrapperTypes.STRING :
                                newArgs = new String[args.length];
                                newArgs[0] = args[0];
                                newArgs[1] = convertToDateTime(args[1], types[0]);
                                break;
                        }
                        break;
                }
            }
        }

        return newArgs;
    }


    /**
     * Converts to numeric input string.
     * 
     * @param arg string input
     * 
     * @return string
     */     
    private String convertToNumeric(String arg)
    {
        return "INPUT(" + arg + ", E.)";
    }


    /**
     * Converts to time input string.
     *
     * @param arg string input
     *
     * @return string
     */
    private String convertToTime(String arg)
    {
        return "INPUT(" + arg + ", ANYDTTME10.)"; 
    }


    /**
     * Converts to date input string.
     *
     * @param arg string input
     *
     * @return string
     */
    private String convertToDate(String arg)
    {
        return "INPUT(" + arg + ", ANYDTDTE10.)";
    }


    /**
     * Converts to timestamp input string.
     *
     * @param arg string input
     *
     * @return string
     */
    private String convertToTimestamp(String arg)
    {
        return "INPUT(" + arg + ", ANYDTDTM19.)";
    }


    /**
     * Converts string to date or time type.
     * 
     * @param arg string input
     * @param type date or time type
     * 
     * @return string
     */
    private String convertToDateTime(String arg, int type)
    {
        switch (type)
        {
            case WrapperTypes.TIMESTAMP :
                return convertToTimestamp(arg);
            case WrapperTypes.TIME :
                return convertToTime(arg);
            case WrapperTypes.DATE :
                return convertToDate(arg);
        }

        // Types other than 6, 7 and 8 are returned as given.
        return arg;
    }


    /**
     * Add compensation filter on each of the arguments.
     * 
     * @param sb String buffer
     * @param args arguments
     * @param argTypes argument types
     * @param argsMetaData arguments meta data
     */
    private void addExtraConditions(StringBuffer sb, 
                                    String[] args, 
                                    int[] argTypes,
                                    WrapperExpressionMetaData[] argsMetaData)
    {
        for (int i = 0; i < args.length; i++)
        {
            addExtraCondition(sb, args, argTypes, argsMetaData, i);
        }
    }


    /**
     * Add compensation filter on an arguments.
     * 
     * @param sb String buffer
     * @param args arguments
     * @param argTypes argument types
     * @param argsMetaData arguments meta data 
     * @param i the argument number
     */
    private void addExtraCondition(StringBuffer sb, 
                                   String[] args, 
                                   int[] argTypes,
                                   WrapperExpressionMetaData[] argsMetaData, 
                                   int i)
    {
        // Guards are only added when the constructor enabled compensation predicates; otherwise
        // nothing is appended.
        if (m_addCompensationPredicates)
        {
            if (!isNotNullConstant(args, argTypes, argsMetaData, i))
            {
                sb.append(" AND ");
                sb.append(args[i]);
                // Each guard starts with AND, so the buffer must already hold a complete
                // condition.
                sb.append(" IS NOT NULL");
            }
        }
    }


    /**
     * True if expression is a not null constant.
     * 
     * @param args arguments
     * @param argTypes argument types
     * @param argsMetaData arguments meta data
     * @param i the argument number
     * 
     * @return true if expression is a not null constant
     */
    private boolean isNotNullConstant(String[] args, 
                                      int[] argTypes,
                                      WrapperExpressionMetaData[] argsMetaData, 
                                      int i)
    {
        if (argsMetaData[i].isConstant())
        {
            // For strings, args[i] is a quoted literal, so the loop skips the first and last
            // characters, which are the quotes.
            if (argTypes[i] == WrapperTypes.STRING)
            {
                if (argsMetaData[i].isNull())
                {
                    return false;
                }
                else
                {
                    // a string constant made only of blanks counts as null
                    for (int j = 1; j < args[i].length() - 1 ; j++)
                    {
                        if (args[i].charAt(j) != ' ')
                        {
                            return true;
                        }
                    }
                    // A string literal of only blanks, or the empty literal '', counts as possibly
                    // null, so it is still guarded.
                    return false;
                }        
            }
            else
            {
                return !argsMetaData[i].isNull();
            }
        }

        // Non-constant expressions may evaluate to null and always get a guard.
        return false;
    }
}
