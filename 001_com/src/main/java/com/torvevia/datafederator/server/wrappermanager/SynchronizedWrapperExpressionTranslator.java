/*
 * Forwards each WrapperExpressionTranslator call to a wrapped translator while holding a shared
 * monitor. Turning literals, predicates, functions, aliases and projection, order-by or group-by
 * expressions into SQL text thus happens one call at a time across the threads using that monitor.
 * Results come back unchanged, and a WrapperException thrown by the delegate passes out with the
 * lock released. The dialect it reports is wrapped in SynchronizedSQLDialect with the same
 * monitor, so fragment building stays under that lock. setUseIndexInOrderBy is its one method that
 * returns nothing.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.SQLDialect;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Locale;

public class SynchronizedWrapperExpressionTranslator
    implements WrapperExpressionTranslator
{

    /**
     * Neither argument is checked. A null translator fails with NullPointerException on the first
     * forwarded call, and a null monitor fails on entering the first synchronized block.
     */
    public SynchronizedWrapperExpressionTranslator(WrapperExpressionTranslator wrapperExpressionTranslator, Object monitor)
    {
        super();
        this.wrapperExpressionTranslator = wrapperExpressionTranslator;
        this.monitor = monitor;
    }

    public String aggregateToString(String aggregateName, int argumentType, String metadata, boolean isExpressionArgument) throws WrapperException
    {
        synchronized (monitor)
        {
            // The four arguments reach the delegate unchanged; the wrapper does no mapping of
            // argumentType or the metadata string.
            return wrapperExpressionTranslator.aggregateToString(aggregateName, argumentType, metadata, isExpressionArgument);
        }
    }

    public String analyticToString(String aggregateName, int[] argTypes, int[] partitionColumnIndexes, int[] orderColumnIndexes, boolean[] ascFlags, String[] operators) throws WrapperException
    {
        synchronized (monitor)
        {
            // The lock guards the translator, not the caller's arrays. They are passed as they
            // are, so the caller must keep them unchanged for the length of the call.
            return wrapperExpressionTranslator.analyticToString(aggregateName, argTypes, partitionColumnIndexes, orderColumnIndexes, ascFlags, operators);
        }
    }

    public String arithmeticToString(String op, int[] argTypes, String[] metadata) throws WrapperException
    {
        synchronized (monitor)
        {
            // argTypes and metadata reach the delegate in the order given; matching their lengths
            // is left to the delegate.
            return wrapperExpressionTranslator.arithmeticToString(op, argTypes, metadata);
        }
    }

    public String betweenToString(int[] argumentTypes, String[] metadata, WrapperExpressionMetaData[] argumentsMetaData) throws WrapperException
    {
        synchronized (monitor)
        {
            // Between and not-between are separate delegate methods. Each is forwarded on its own,
            // with no shared logic in the wrapper.
            return wrapperExpressionTranslator.betweenToString(argumentTypes, metadata, argumentsMetaData);
        }
    }

    public String booleanToString(boolean value, boolean isNull) throws WrapperException
    {
        synchronized (monitor)
        {
            // As with the other literal methods in this class, the value and its isNull flag go to
            // the delegate together, and the wrapper makes no null decision of its own.
            return wrapperExpressionTranslator.booleanToString(value, isNull);
        }
    }

    public String comparisonToString(String comparator, int[] argTypes, String[] metadata, WrapperExpressionMetaData[] wrapperExpressionMetaData) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.comparisonToString(comparator, argTypes, metadata, wrapperExpressionMetaData);
        }
    }

    public String createColumnAlias(int columnAliasID)
    {
        synchronized (monitor)
        {
            // The alias and reference builders throw no checked exception, as the interface
            // declares. An unchecked exception from the delegate still leaves the block and
            // releases the lock.
            return wrapperExpressionTranslator.createColumnAlias(columnAliasID);
        }
    }

    public String createColumnExpression(int tableAliasId, String columnName, int columnAliasID, String tableAlias)
    {
        synchronized (monitor)
        {
            // The numeric tableAliasId and the textual tableAlias are both passed through
            // unchanged.
            return wrapperExpressionTranslator.createColumnExpression(tableAliasId, columnName, columnAliasID, tableAlias);
        }
    }

    public String createTableAlias(int tableAliasID)
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.createTableAlias(tableAliasID);
        }
    }

    public String createTableReference(int tableAliasID, String tableReference)
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.createTableReference(tableAliasID, tableReference);
        }
    }

    public String dateToString(Date value, boolean isNull) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.dateToString(value, isNull);
        }
    }

    public String decimalToString(BigDecimal value, boolean isNull) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.decimalToString(value, isNull);
        }
    }

    public String doubleToString(double value, boolean isNull) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.doubleToString(value, isNull);
        }
    }

    public String evaluateToString(int txType, String expression, WrapperExpressionMetaData metaData)
    {
        synchronized (monitor)
        {
            // evaluateToString, groupByExpressionToString, orderByExpressionToString and
            // projectToString all take the same txType code. It goes to the delegate without any
            // check or mapping.
            return wrapperExpressionTranslator.evaluateToString(txType, expression, metaData);
        }
    }

    public String functionArgumentToString(int argType, String argText, WrapperExpressionMetaData metaData) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.functionArgumentToString(argType, argText, metaData);
        }
    }

    public String functionToString(String opName, int returnType, int[] argTypes, String[] metaData, WrapperExpressionMetaData[] wrapperExpressionMetaData, Locale clientLocale) throws WrapperException
    {
        synchronized (monitor)
        {
            // The client locale is forwarded alongside the function arguments, so any
            // locale-dependent text comes from the delegate.
            return wrapperExpressionTranslator.functionToString(opName, returnType, argTypes, metaData, wrapperExpressionMetaData, clientLocale);
        }
    }

    public SQLDialect getDialect()
    {
        synchronized (monitor)
        {
            // A new SynchronizedSQLDialect is built on each call. Two calls therefore return
            // distinct objects even when the delegate returns the same dialect, and an identity
            // comparison between them is false.
            return new SynchronizedSQLDialect(wrapperExpressionTranslator.getDialect(), monitor);
        }
    }

    public int getOrderByOption(int orderByOption)
    {
        synchronized (monitor)
        {
            // The integer option goes in and comes back exactly as the delegate maps it.
            return wrapperExpressionTranslator.getOrderByOption(orderByOption);
        }
    }

    public String groupByExpressionToString(int txType, String expression)
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.groupByExpressionToString(txType, expression);
        }
    }

    public String inValuesToString(int[] argTypes, String[] metadata) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.inValuesToString(argTypes, metadata);
        }
    }

    public String intToString(int value, boolean isNull) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.intToString(value, isNull);
        }
    }

    public String isNotNullToString(int argType, String argText) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.isNotNullToString(argType, argText);
        }
    }

    public String isNullToString(int argType, String argText) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.isNullToString(argType, argText);
        }
    }

    public String likeToString(String[] metadata, WrapperExpressionMetaData[] wrapperExpressionMetaData) throws WrapperException
    {
        synchronized (monitor)
        {
            // The plain and negated forms of LIKE, IN and BETWEEN are separate delegate methods,
            // each forwarded on its own.
            return wrapperExpressionTranslator.likeToString(metadata, wrapperExpressionMetaData);
        }
    }

    public String logicalToString(String op, String[] metadata) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.logicalToString(op, metadata);
        }
    }

    public String notBetweenToString(int[] argumentTypes, String[] metadata, WrapperExpressionMetaData[] argumentsMetaData) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.notBetweenToString(argumentTypes, metadata, argumentsMetaData);
        }
    }

    public String notInValuesToString(int[] argTypes, String[] metadata) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.notInValuesToString(argTypes, metadata);
        }
    }

    public String notLikeToString(String[] metadata, WrapperExpressionMetaData[] wrapperExpressionMetaData) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.notLikeToString(metadata, wrapperExpressionMetaData);
        }
    }

    public String nullToString()
    {
        synchronized (monitor)
        {
            // Even calls with no arguments take the lock, so they cannot overlap
            // setUseIndexInOrderBy or any other call on the monitor.
            return wrapperExpressionTranslator.nullToString();
        }
    }

    public String orderByExpressionToString(int txType, String expression)
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.orderByExpressionToString(txType, expression);
        }
    }

    public String parameterToString()
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.parameterToString();
        }
    }

    public String projectToString(int txType, String expression, boolean isRowLevelTx, boolean allowColumnAlias, int publicQueryLevel)
    {
        synchronized (monitor)
        {
            // All five arguments, including the row-level and column-alias flags and
            // publicQueryLevel, reach the delegate unchanged.
            return wrapperExpressionTranslator.projectToString(txType, expression, isRowLevelTx, allowColumnAlias, publicQueryLevel);
        }
    }

    public void setUseIndexInOrderBy(boolean useIndexInOrderBy)
    {
        synchronized (monitor)
        {
            // The setting is forwarded under the same lock that orderByExpressionToString and
            // getOrderByOption take. A call already running in one of them on another thread
            // finishes before the new setting reaches the delegate.
            wrapperExpressionTranslator.setUseIndexInOrderBy(useIndexInOrderBy);
        }
    }

    public String stringToString(String value, boolean isNull) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.stringToString(value, isNull);
        }
    }

    public String timeToString(Time value, boolean isNull) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.timeToString(value, isNull);
        }
    }

    public String timestampString(Timestamp value, boolean isNull) throws WrapperException
    {
        synchronized (monitor)
        {
            // The timestamp literal uses timestampString, the name the interface declares, and not
            // the toString pattern of the other literals.
            return wrapperExpressionTranslator.timestampString(value, isNull);
        }
    }

    public String variableToString(int argType, String argText)
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.variableToString(argType, argText);
        }
    }

    public String getColumnDefinition(String columnName, int columnType, int nativePrecision, int nativeScale)
    {
        synchronized (monitor)
        {
            // The native precision and scale reach the delegate unchanged; turning them into a
            // column type string is entirely the delegate's.
            return wrapperExpressionTranslator.getColumnDefinition(columnName, columnType, nativePrecision, nativeScale);
        }
    }

    public String getTemporaryColumnName(int idx)
    {
        synchronized (monitor)
        {
            // Each index is its own locked call. Making names for indexes 0, 1 and 2 takes and
            // releases the monitor three times, so the set is not produced atomically.
            return wrapperExpressionTranslator.getTemporaryColumnName(idx);
        }
    }

    public String getTemporaryTableName(int idx)
    {
        synchronized (monitor)
        {
            return wrapperExpressionTranslator.getTemporaryTableName(idx);
        }
    }

    private WrapperExpressionTranslator wrapperExpressionTranslator;

    /**
     * Shared lock object. The same instance goes into the SynchronizedSQLDialect built by
     * getDialect, so both objects lock on one monitor.
     */
    private Object monitor;
}
