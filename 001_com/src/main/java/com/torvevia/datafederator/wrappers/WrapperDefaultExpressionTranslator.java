/*
 * Builds SQL92 text fragments for a Java wrapper out of operand strings that are already
 * translated and out of literal values, with one method for each kind of expression. Callers nest
 * the results into larger expressions. Literal methods return NULL when their null flag is set.
 * When supportsBoolean is false, truth values become (1 = 1) and (1 = 0), and comparisons between
 * two predicates are rewritten into AND/OR/NOT forms by booleanComparisonToLogicalString, which
 * uses logicalToString and booleanToString. The requires...CollateClause and add...CollateClause
 * hooks do nothing here, and the predicate, projection, grouping and ordering methods call them at
 * the points where a subclass can insert collation text.
 */
package com.torvevia.datafederator.wrappers;

import com.torvevia.datafederator.spi.wrapper.SQLDialect;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.dialect.SQL92Dialect;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * This class is an implementation of the {@link WrapperExpressionTranslator}
 * interface. This class should be used as default implementation in JAVA
 * wrappers
 */
public class WrapperDefaultExpressionTranslator implements WrapperExpressionTranslator
{
    /**
     * Comparison collation name, copied from the TranslationContext in the constructor; the base
     * addCompCollateClause returns its argument without reading it.
     */
    protected String       compCollation;

    /**
     * Sort collation name, taken from the context the same way and likewise not read by the base
     * addSortCollateClause.
     */
    protected String       sortCollation;

    protected boolean      compCollationCompatible = false;

    protected boolean      sortCollationCompatible = false;

    /**
     * Read by getOrderByOption; because it defaults to false, ORDER BY uses column aliases unless
     * setUseIndexInOrderBy(true) is called.
     */
    protected boolean      useIndexInOrderBy       = false;

    /**
     * Defaults to false, so boolean literals, boolean variables, boolean comparisons, null tests
     * on predicates and projected predicates are written as 1/0 or CASE forms instead of native
     * true/false.
     */
    protected boolean      supportsBoolean         = false;

    protected boolean      useUnicodeStrings;

    /**
     * Only the two collation names come from the context; every boolean flag keeps its field
     * default until its setter is called, so the translator must be configured before it
     * translates anything.
     */
    public WrapperDefaultExpressionTranslator(TranslationContext context)
    {
        compCollation = context.getCompCollation();

        sortCollation = context.getSortCollation();

    }

    public void setCompCollationCompatible(boolean value)
    {
        compCollationCompatible = value;
    }

    public void setSortCollationCompatible(boolean value)
    {
        sortCollationCompatible = value;
    }

    public void setUnicodeStrings(boolean value)
    {
        useUnicodeStrings = value;
    }

    public void setSupportsBoolean(boolean supportsBoolean)
    {
        this.supportsBoolean = supportsBoolean;
    }

    /**
     * For example, 3 gives "T3"; createColumnExpression and createTableReference both build on
     * this, so changing the prefix changes every table reference.
     */
    public String createTableAlias(int tableAliasID)
    {
        return "T" + tableAliasID;
    }

    public String createColumnAlias(int columnAliasID)
    {
        return "C" + columnAliasID;
    }

    /**
     * A negative columnAliasID means the column has no alias and the raw reference is used: (2, _,
     * -1, "NAME") gives "T2.NAME", while (2, _, 5, _) gives "T2.C5"; tableReference is not used.
     */
    public String createColumnExpression(int tableAliasID, String tableReference, int columnAliasID, String columnReference)
    {
        if (columnAliasID < 0)
        {
            return createTableAlias(tableAliasID) + "." + columnReference;
        }
        else
        {
            return createTableAlias(tableAliasID) + "." + createColumnAlias(columnAliasID);
        }
    }

    /**
     * The tableReference argument is not used; a table is written only as its alias, such as "T4".
     */
    public String createTableReference(int tableAlias, String tableReference)
    {
        return createTableAlias(tableAlias);
    }

    /**
     * Every index array holds positions in variableNames, and orderByOrder runs parallel to
     * orderByIndexes, with true meaning asc. Example: "RANK", no columns, partition {0}, order {1}
     * with {false}, names {"A","B"} gives "RANK() over (partition by A order by B desc)".
     */
    public String analyticToString(String functionName, int[] columnIndexes, int[] partitionIndexes, int[] orderByIndexes, boolean[] orderByOrder, String[] variableNames) throws WrapperException
    {

        StringBuffer sb = new StringBuffer();

        sb.append(functionName);
        sb.append("(");
        for (int j = 0; j < columnIndexes.length; j++)
        {
            if (j > 0)
            {
                sb.append(", ");
            }
            sb.append(variableNames[columnIndexes[j]]);
        }

        sb.append(") over (");

        // With no partition indexes the whole partition clause is left out; the trailing space
        // separates it from "order by".
        if (partitionIndexes.length != 0)
        {
            sb.append("partition by ");

            for (int j = 0; j < partitionIndexes.length; j++)
            {
                if (j > 0)
                {
                    sb.append(", ");
                }
                sb.append(variableNames[partitionIndexes[j]]);
            }

            sb.append(" ");
        }
        sb.append("order by ");

        for (int j = 0; j < orderByIndexes.length; j++)
        {
            if (j > 0)
            {
                sb.append(", ");
            }
            sb.append(variableNames[orderByIndexes[j]]);
            if (orderByOrder[j])
            {
                sb.append(" asc");
            }
            else
            {
                sb.append(" desc");
            }
        }

        sb.append(")");

        return sb.toString();
    }

    /**
     * Only arguments[0] and arguments[1] are used, so this is a binary operator: ("+", {"A","B"})
     * gives "(A + B)". The parentheses keep precedence correct once the result is nested.
     */
    public String arithmeticToString(String op, int[] argumentTypes, String[] arguments) throws WrapperException
    {
        return "(" + arguments[0] + " " + op + " " + arguments[1] + ")";
    }

    /**
     * arguments[0] is the value tested, [1] the low bound and [2] the high bound. The test is
     * split into two comparisons so each can carry a collate clause: {"X","1","5"} gives "(X >= 1
     * AND X <= 5)". Collation is added only when every entry in types requires it.
     */
    public String betweenToString(int[] types, String[] arguments, WrapperExpressionMetaData[] metadata) throws WrapperException
    {

        StringBuffer sb = new StringBuffer();

        sb.append("(");

        String expression = arguments[0] + " >= " + arguments[1];
        if (requiresCompCollateClause(types))
        {
            expression = addCompCollateClause(expression);
        }

        sb.append(expression);

        sb.append(" AND ");

        expression = arguments[0] + " <= " + arguments[2];
        if (requiresCompCollateClause(types))
        {
            expression = addCompCollateClause(expression);
        }
        sb.append(expression);
        sb.append(")");

        return sb.toString();
    }

    /**
     * The complement of betweenToString by De Morgan's law: {"X","1","5"} gives "(X < 1 OR X >
     * 5)".
     */
    public String notBetweenToString(int[] types, String[] arguments, WrapperExpressionMetaData[] metadata) throws WrapperException
    {

        StringBuffer sb = new StringBuffer();

        sb.append("(");

        String expression = arguments[0] + " < " + arguments[1];
        if (requiresCompCollateClause(types))
        {
            expression = addCompCollateClause(expression);
        }
        sb.append(expression);
        sb.append(" OR ");

        expression = arguments[0] + " > " + arguments[2];
        if (requiresCompCollateClause(types))
        {
            expression = addCompCollateClause(expression);
        }
        sb.append(expression);
        sb.append(")");

        return sb.toString();
    }

    /**
     * Without native booleans, the literals become predicates that are always true or always
     * false, so they can stand in a WHERE clause. booleanComparisonToLogicalString detects
     * constants by comparing text with these exact strings, so the two methods must stay in step.
     */
    public String booleanToString(boolean value, boolean isNull) throws WrapperException
    {

        if (isNull)
        {
            return "NULL";
        }

        if (!supportsBoolean)
        {
            if (value)
            {
                return "(1 = 1)";
            }
            else
            {
                return "(1 = 0)";
            }
        }

        return Boolean.toString(value);
    }

    /**
     * When both operands are booleans and the dialect has no boolean type, the operands are
     * predicates and cannot be compared with a plain operator, so the comparison is rewritten into
     * logical form.
     */
    public String comparisonToString(String comparator, int[] argumentTypes, String[] arguments, WrapperExpressionMetaData[] metadata) throws WrapperException
    {
        // type 2 is the boolean type
        if (argumentTypes[0] == WrapperTypes.BOOLEAN && argumentTypes[1] == WrapperTypes.BOOLEAN && !supportsBoolean)
        {
            return booleanComparisonToLogicalString(comparator, arguments);
        }

        // The collate clause wraps the whole "a op b" text, and the parentheses are added
        // afterwards.
        String expression = arguments[0] + " " + comparator + " " + arguments[1];
        if (requiresCompCollateClause(argumentTypes))
        {
            expression = addCompCollateClause(expression);
        }
        return "(" + expression + ")";
    }

    /**
     * Date.toString gives the yyyy-mm-dd form, which is quoted here as a string literal.
     */
    public String dateToString(Date value, boolean isNull) throws WrapperException
    {
        if (isNull)
        {
            return "NULL";
        }

        return "'" + value.toString() + "'";
    }

    /**
     * BigDecimal.toString can use exponent notation; for example, new BigDecimal("1E+3") prints as
     * "1E+3".
     */
    public String decimalToString(BigDecimal value, boolean isNull) throws WrapperException
    {
        if (isNull)
        {
            return "NULL";
        }
        return value.toString();
    }

    /**
     * Double.toString switches to exponent form for large or small values; for example, 1e10
     * prints as "1.0E10".
     */
    public String doubleToString(double value, boolean isNull) throws WrapperException
    {
        if (isNull)
        {
            return "NULL";
        }
        return Double.toString(value);
    }

    /**
     * Arguments are joined with ", " in the order given, and the types, metadata and locale are
     * not consulted: ("UPPER", {"T1.C0"}) gives "UPPER(T1.C0)", and an empty array gives
     * "UPPER()".
     */
    public String functionToString(String functionName, int resultType, int[] functionArgumentType, String[] arguments, WrapperExpressionMetaData[] metadata, Locale locale) throws WrapperException
    {
        StringBuffer sb = new StringBuffer(functionName);
        sb.append("(");
        for (int i = 0; i < arguments.length; i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            sb.append(arguments[i]);
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * The argument is put in parentheses only when binary collation applies; in the base class it
     * comes back unchanged.
     */
    public String functionArgumentToString(int type, String argument, WrapperExpressionMetaData metadata) throws WrapperException
    {
        if (requiresBinaryCollateClause(type))
        {
            return "(" + addBinaryCollateClause(argument) + ")";
        }
        else
        {
            return argument;
        }
    }

    /**
     * Plain COUNT(x) does not compare values, so it skips the comparison collation, while
     * COUNT(DISTINCT x) and other aggregates keep it. Example: ("SUM", _, "T1.C0", true) gives
     * "SUM(DISTINCT T1.C0)".
     */
    public String aggregateToString(String aggregateName, int argumentType, String argument, boolean distinct) throws WrapperException
    {
        StringBuffer sb = new StringBuffer();

        sb.append(aggregateName);
        sb.append("(");

        if (distinct)
        {
            sb.append("DISTINCT ");
        }

        String expression = argument;

        if (requiresCompCollateClause(argumentType))
        {
            if (distinct || !aggregateName.equalsIgnoreCase("COUNT"))
            {
                expression = addCompCollateClause(expression);
            }

        }

        sb.append(expression);
        sb.append(")");

        return sb.toString();
    }

    public String intToString(int value, boolean isNull) throws WrapperException
    {
        if (isNull)
        {
            return "NULL";
        }

        return Integer.toString(value);
    }

    /**
     * arguments[0] is the value tested and the rest form the list; only types[0] decides
     * collation, which is applied only to the left operand. The loop starts at 1 and puts
     * separators before every entry after the first: {"X","1","2"} gives "(X IN (1, 2))".
     */
    public String inValuesToString(int[] types, String[] arguments) throws WrapperException
    {
        StringBuffer sb = new StringBuffer();
        sb.append("(");

        String expression = arguments[0];
        if (requiresCompCollateClause(types[0]))
        {
            expression = addCompCollateClause(expression);
        }

        sb.append(expression);
        sb.append(" IN (");

        for (int i = 1; i < arguments.length; i++)
        {
            if (i > 1)

            {
                sb.append(", ");
            }

            sb.append(arguments[i]);

        }
        sb.append("))");

        return sb.toString();
    }

    /**
     * Same layout as inValuesToString: {"X","1","2"} gives "(X NOT IN (1, 2))".
     */
    public String notInValuesToString(int[] types, String[] arguments) throws WrapperException
    {

        StringBuffer sb = new StringBuffer();

        String expression = arguments[0];
        if (requiresCompCollateClause(types[0]))
        {
            expression = addCompCollateClause(expression);

        }

        sb.append("(");
        sb.append(expression);
        sb.append(" NOT IN (");

        for (int i = 1; i < arguments.length; i++)
        {
            if (i > 1)
            {
                sb.append(", ");
            }

            sb.append(arguments[i]);
        }

        sb.append("))");

        return sb.toString();
    }

    /**
     * A predicate cannot be null-tested directly without boolean support, so a CASE turns it into
     * 'true', 'false', or NULL when its value is unknown, and that value is then tested. The
     * argument text appears twice in the output.
     */
    public String isNotNullToString(int argumentType, String argument) throws WrapperException
    {
        if (argumentType == WrapperTypes.BOOLEAN && !supportsBoolean)
        {
            return "((CASE WHEN (" + argument + ") THEN 'true' WHEN NOT (" + argument + ") THEN 'false' ELSE NULL END) " + " IS NOT NULL)";
        }

        return "( " + argument + " IS NOT NULL)";
    }

    /**
     * Mirror of isNotNullToString, ending in IS NULL instead.
     */
    public String isNullToString(int argumentType, String argument) throws WrapperException
    {
        if (argumentType == WrapperTypes.BOOLEAN && !supportsBoolean)
        {
            return "((CASE WHEN (" + argument + ") THEN 'true' WHEN NOT (" + argument + ") THEN 'false' ELSE NULL END) " + " IS NULL)";
        }

        return "( " + argument + " IS NULL)";
    }

    /**
     * arguments[0] is the subject, [1] the pattern and [2] the escape character, or null to leave
     * out ESCAPE: {"X","'a%'",null} gives "(X LIKE 'a%')". The binary collation check uses the
     * string type constant because it is not given the operand types.
     */
    public String likeToString(String[] arguments, WrapperExpressionMetaData[] metadata) throws WrapperException
    {
        StringBuffer sb = new StringBuffer();

        sb.append("(");
        // type 4 is the string type
        if (requiresBinaryCollateClause(WrapperTypes.STRING))
        {
            sb.append(addBinaryCollateClause(arguments[0]));
        }
        else
        {
            sb.append(arguments[0]);
        }
        sb.append(" LIKE ");
        sb.append(arguments[1]);
        if (arguments[2] != null)
        {
            sb.append(" ESCAPE ");
            sb.append(arguments[2]);
        }
        sb.append(")");

        return sb.toString();
    }

    /**
     * Same argument layout as likeToString, producing NOT LIKE.
     */
    public String notLikeToString(String[] arguments, WrapperExpressionMetaData[] metadata) throws WrapperException
    {
        StringBuffer sb = new StringBuffer();

        sb.append("(");
        if (requiresBinaryCollateClause(WrapperTypes.STRING))
        {
            sb.append(addBinaryCollateClause(arguments[0]));
        }
        else
        {
            sb.append(arguments[0]);
        }
        sb.append(" NOT LIKE ");
        sb.append(arguments[1]);
        if (arguments[2] != null)
        {
            sb.append(" ESCAPE ");
            sb.append(arguments[2]);
        }
        sb.append(")");

        return sb.toString();
    }

    /**
     * Two arguments give the infix form; any other count gives the prefix form and uses only
     * arguments[0]: ("NOT", {"A"}) gives "(NOT A)". booleanComparisonToLogicalString builds every
     * rewrite from this method.
     */
    public String logicalToString(String op, String[] arguments) throws WrapperException
    {
        if (arguments.length == 2)
        {
            return "(" + arguments[0] + " " + op + " " + arguments[1] + ")";
        }
        else
        {
            return "(" + op + " " + arguments[0] + ")";
        }
    }

    public String nullToString()
    {
        return "NULL";
    }

    /**
     * The JDBC positional placeholder, bound later by the statement.
     */
    public String parameterToString()
    {
        return "?";
    }

    /**
     * Each single quote is doubled, so it's becomes 'it''s'; the quote has no special meaning as a
     * replaceAll regex.
     */
    public String stringToString(String value, boolean isNull) throws WrapperException

    {
        if (isNull)
        {
            return "NULL";
        }
        return "'" + value.replaceAll("'", "''") + "'";
    }

    /**
     * Timestamp.toString gives yyyy-mm-dd hh:mm:ss with fractional seconds.
     */
    public String timestampString(Timestamp value, boolean isNull) throws WrapperException
    {
        if (isNull)
        {
            return "NULL";
        }
        return "'" + value.toString() + "'";
    }

    /**
     * Time.toString gives hh:mm:ss.
     */
    public String timeToString(Time value, boolean isNull) throws WrapperException
    {
        if (isNull)
        {
            return "NULL";
        }
        return "'" + value.toString() + "'";
    }

    /**
     * A boolean column is held as a number when there is no native type (getColumnDefinition
     * declares it as BIT), so using it as a condition needs "(col = 1)".
     */
    public String variableToString(int type, String argument)

    {
        if (type == WrapperTypes.BOOLEAN && !supportsBoolean)
        {
            return "(" + argument + " = " + "1)";
        }

        return argument;
    }

    /**
     * The reverse of variableToString: a predicate becomes 1, 0 or NULL so it can be returned as a
     * value. It is skipped when the metadata marks the value as null. metadata is dereferenced
     * only for BOOLEAN, so it must be non-null for that type.
     */
    public String evaluateToString(int type, String expression, WrapperExpressionMetaData metadata)
    {
        if (type == WrapperTypes.BOOLEAN && !metadata.isNull())
        {
            if (!supportsBoolean)
            {
                StringBuffer sb = new StringBuffer("CASE ");

                sb.append(" WHEN ");
                sb.append(expression);
                sb.append(" THEN 1 WHEN NOT ");
                sb.append(expression);
                sb.append(" THEN 0");

                sb.append(" ELSE NULL");

                sb.append(" END");

                return sb.toString();
            }
        }

        return expression;
    }

    /**
     * Collation matters only where projected values are compared with each other, that is under
     * DISTINCT or inside a set operator; level is not consulted.
     */
    public String projectToString(int type, String argument, boolean distinct, boolean inSetOperator, int level)
    {
        String expression = argument;

        if (requiresCompCollateClause(type) && (distinct || inSetOperator))
        {
            expression = addCompCollateClause(expression);
        }

        return expression;
    }

    public void setUseIndexInOrderBy(boolean value)
    {
        this.useIndexInOrderBy = value;
    }

    /**
     * The type argument is ignored; the choice depends only on useIndexInOrderBy.
     */
    public int getOrderByOption(int type)
    {
        if (useIndexInOrderBy)
        {
            return ORDER_BY_OPTION_COLUMN_INDEX;
        }
        else
        {
            return ORDER_BY_OPTION_COLUMN_ALIAS;
        }
    }

    /**
     * Ordering uses the sort collation hooks, not the comparison ones used by predicates and GROUP
     * BY.
     */
    public String orderByExpressionToString(int type, String argument)
    {
        String expression = argument;

        if (requiresSortCollateClause(type))
        {
            expression = addSortCollateClause(expression);
        }
        return expression;
    }

    /**
     * Grouping compares values for equality, so it uses the comparison collation.
     */
    public String groupByExpressionToString(int type, String argument)
    {
        String expression = argument;

        if (requiresCompCollateClause(type))
        {
            expression = addCompCollateClause(expression);
        }
        return expression;
    }

    /**
     * Every call returns the shared SQL92Dialect instance.
     */
    public SQLDialect getDialect()
    {
        return SQL92Dialect.getInstance();
    }

    /**
     * These three add hooks return the text unchanged; subclasses override them together with the
     * matching requires hooks to add COLLATE text.
     */
    protected String addSortCollateClause(String argument)
    {
        return argument;
    }

    protected String addCompCollateClause(String argument)
    {
        return argument;
    }

    protected String addBinaryCollateClause(String argument)
    {
        return argument;
    }

    /**
     * The base class never asks for collation, so every collate branch in the class stays inactive
     * unless these hooks are overridden.
     */
    protected boolean requiresCompCollateClause(int type)
    {
        return false;
    }

    protected boolean requiresSortCollateClause(int type)
    {
        return false;
    }

    protected boolean requiresBinaryCollateClause(int type)
    {
        return false;
    }

    /**
     * An operand counts as a constant only when its text exactly matches booleanToString's output,
     * such as "(1 = 0)"; any other text is treated as a predicate. Example: "=" with "(1 = 1)" and
     * "P" returns "P". Two constants become a 0/1 comparison, so "(1 = 1)" < "(1 = 0)" gives "(1 <
     * 0)".
     */
    protected final String booleanComparisonToLogicalString(String comparator, String[] arguments) throws WrapperException
    {
        String b0 = arguments[0];
        String b1 = arguments[1];

        String falseConstant = booleanToString(false, false);
        String trueConstant = booleanToString(true, false);

        // Returned where the ordering can never hold, with false ordered below true, as in x <
        // false or true < x.
        String falseCondition = "(0 = 1)";

        // both operands are constants: compare them as 0/1 values
        if (b0.equals(falseConstant) || b0.equals(trueConstant))
        {
            if (b1.equals(falseConstant) || b1.equals(trueConstant))
            {
                int i0 = b0.equals(falseConstant) ? 0 : 1;
                int i1 = b1.equals(falseConstant) ? 0 : 1;

                return "(" + i0 + " " + comparator + " " + i1 + ")";
            }
        }

        // Equality of two predicates holds when both are true or both are false, which is the
        // general (a AND b) OR (NOT a AND NOT b) case; a constant side reduces it to the other
        // side or its negation.
        if (comparator.equals("="))
        {
            if (b0.equals(falseConstant))
            {
                return logicalToString("NOT", new String[] { b1 });
            }
            else if (b1.equals(falseConstant))
            {
                return logicalToString("NOT", new String[] { b0 });
            }
            else if (b0.equals(trueConstant))
            {
                return b1;
            }
            else if (b1.equals(trueConstant))
            {
                return b0;
            }
            else
            {
                return logicalToString("OR", new String[] { logicalToString("AND", arguments),
                        logicalToString("AND", 
                                new String[] { logicalToString("NOT", new String[] {b0}), 
                                               logicalToString("NOT", new String[] {b1}) })
                });
            }
        }
        else if (comparator.equals("<>"))
        {
            // For <> the result holds when exactly one side is true, giving (a OR b) AND (NOT a OR
            // NOT b) in the general case.
            if (b0.equals(falseConstant))
            {
                return b1;
            }
            else if (b1.equals(falseConstant))
            {
                return b0;
            }
            else if (b0.equals(trueConstant))
            {
                return logicalToString("NOT", new String[] { b1 });
            }
            else if (b1.equals(trueConstant))
            {
                return logicalToString("NOT", new String[] { b0 });
            }
            else
            {
                return logicalToString("AND", new String[] {logicalToString("OR", arguments),
                      logicalToString("OR",
                              new String[] {logicalToString("NOT", new String[] { b0 }),
                                            logicalToString("NOT", new String[] { b1 })})});
            }
        }
        else if (comparator.equals("<"))
        {
            // Only false < true holds, so the general case is NOT b0 AND b1; a false b0 leaves
            // just b1, and a true b1 leaves NOT b0.
            if (b0.equals(falseConstant))
            {
                return b1;
            }
            else if (b1.equals(falseConstant))
            {
                return falseCondition;
            }
            else if (b0.equals(trueConstant))
            {
                return falseCondition;
            }
            else if (b1.equals(trueConstant))
            {
                return logicalToString("NOT", new String[] { b0 });
            }
            else
            {
                return logicalToString("AND", 
                        new String[] { logicalToString("NOT", new String[]{b0}),
                                       b1 });
            }
        }
        else if (comparator.equals("<="))
        {
            // <= fails only for true <= false, so the general case joins the < case with the two
            // equality cases; with false on the left it becomes (NOT b1 OR b1), which holds
            // whenever b1 is known.
            if (b0.equals(falseConstant))
            {
                return logicalToString("OR", new String[] {logicalToString("NOT", new String[] { b1 }), b1});
            }
            else if (b1.equals(falseConstant))
            {
                return logicalToString("NOT", new String[] { b0 });
            }
            else if (b0.equals(trueConstant))
            {
                return b1;
            }
            else if (b1.equals(trueConstant))
            {
                return logicalToString("OR", new String[] { logicalToString("NOT", new String[]{b0}), b0 });
            }
            else
            {
                return logicalToString("OR", new String[] {
                        logicalToString("AND", new String[]{logicalToString("NOT", new String[]{b0}), b1}),
                        logicalToString("OR",  new String[]{logicalToString("AND", new String[]{b0, b1}),
                               logicalToString("AND", new String[] {logicalToString("NOT", new String[]{b0}),
                                                                    logicalToString("NOT", new String[]{b1})})})});
            }
        }
        else if (comparator.equals(">"))
        {
            // Mirror of <: only true > false holds, so the general case is b0 AND NOT b1.
            if (b0.equals(falseConstant))
            {
                return falseCondition;
            }
            else if (b1.equals(falseConstant))
            {
                return b0;
            }
            else if (b0.equals(trueConstant))
            {
                return logicalToString("NOT", new String[] { b1 });
            }
            else if (b1.equals(trueConstant))
            {
                return falseCondition;
            }
            else
            {
                return logicalToString("AND",
                         new String[] {b0, 
                                       logicalToString("NOT", new String[]{b1}) });
            }
        }
        else if (comparator.equals(">="))
        {
            // Mirror of <=: it fails only for false >= true, so a true b1 leaves just b0, and a
            // false b0 leaves NOT b1.
            if (b0.equals(falseConstant))
            {
                return logicalToString("NOT", new String[] { b1 });
            }
            else if (b1.equals(falseConstant))
            {
                return logicalToString("OR", new String[] { logicalToString("NOT", new String[] { b0 }), b0 });
            }
            else if (b0.equals(trueConstant))
            {
                return logicalToString("OR", new String[] { logicalToString("NOT", new String[] { b1 }), b1 });
            }
            else if (b1.equals(trueConstant))
            {
                return b0;
            }
            else
            {
                return logicalToString("OR",
                        new String[] {logicalToString("AND", new String[] {logicalToString("NOT", new String[] {b1}),
                                      b0}),
                                      logicalToString("OR", new String[] {logicalToString("AND", new String[] {b0, b1}),
                                      logicalToString("AND", new String[] {logicalToString("NOT", new String[] {b0}),
                                      logicalToString("NOT", new String[] {b1})})})});
                        
            }
        }

        // Comparators other than the six handled above fall back to plain infix text.
        return "(" + b0 + " " + comparator + " " + b1 + ")";
    }

    /**
     * The array overload is true only when every type requires collation; an empty array gives
     * true. Subclasses override the single-type hook, which this loop calls.
     */
    private final boolean requiresCompCollateClause(int[] types)
    {

        for (int type : types)
        {
            if (!requiresCompCollateClause(type))
                return false;
        }

        return true;
    }

    /**
     * size is used only for VARCHAR length and DECIMAL precision, and scale only for TIMESTAMP and
     * DECIMAL: ("C0", STRING, 20, 0) gives "C0 VARCHAR(20)". Unknown types get the same " NULL"
     * suffix as the NULL type.
     */
    public String getColumnDefinition(String columnName, int wrapperType, int size, int scale)
    {
        switch (wrapperType)
        {

            case WrapperTypes.INTEGER:
            {
                return columnName + " INT";
            }

            case WrapperTypes.BOOLEAN:
            {
                return columnName + " BIT";
            }

            case WrapperTypes.DOUBLE:
            {
                return columnName + " DOUBLE";
            }

            case WrapperTypes.STRING:
            {
                return columnName + " VARCHAR(" + size + ")";
            }

            case WrapperTypes.BINARY:
            {
                return columnName + " BINARY";
            }

            case WrapperTypes.TIMESTAMP:
            {
                return columnName + " TIMESTAMP(" + scale + ")";
            }

            case WrapperTypes.TIME:
            {
                return columnName + " TIME";
            }

            case WrapperTypes.DATE:
            {
                return columnName + " DATE";
            }

            case WrapperTypes.NULL:
            {
                return columnName + " NULL";
            }

            case WrapperTypes.DECIMAL:
            {
                return columnName + " DECIMAL(" + size + "," + scale + ")";
            }

            case WrapperTypes.BLOB:
            {
                return columnName + " BLOB";
            }

            default:
            {
                return columnName + " NULL";
            }
        }
    }

    /**
     * For example, 4 gives "TMP4".
     */
    public String getTemporaryTableName(int id)
    {

        return "TMP" + id;
    }

    /**
     * Uses the same "C" prefix as createColumnAlias, so temporary column 2 and column alias 2 are
     * both "C2".
     */
    public String getTemporaryColumnName(int id)
    {
        return "C" + id;
    }

}
