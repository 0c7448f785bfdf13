package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionFactory;
import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.QueryParameterSetImpl;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionRepository;
import com.torvevia.datafederator.server.engine.semantic.TypeCheck;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A factory of expression nodes.
 */
public class ExpressionFactoryImpl implements ExpressionFactory {

    private QueryParameterSet queryParameterSet;

    private QueryContext queryContext;

    /**
     * Comparison collation taken once from the connection context and shared by every comparison,
     * BETWEEN, IN and function node this factory builds.
     */
    private Collation collation = null;

    /**
     * Constructor.
     * Build the factory.
     */
    public ExpressionFactoryImpl(QueryContext queryContext) {
        // Each factory owns its own parameter set, so parameter numbers are deduplicated only
        // within one factory.
        queryParameterSet = new QueryParameterSetImpl();
        this.queryContext = queryContext;
        // Requires a non-null connection context at construction time.
        this.collation = queryContext.getConnectionContext().getCompCollation();
    }

    /**
     * Check the types of an expression to be evaluated
     * and return the resulting type.
     * 
     * @param argNode1 the first argument
     * @param op the operator
     * @param argNode2 the second argument
     * @return the type of the result of the expression.
     * @throws LeSelectException in case of type problems
     */
    public int binaryTypeConversion(
            ExpressionNode argNode1, ExpressionNode.ExpressionNodeType op, ExpressionNode argNode2)
            throws LeSelectException {
        return TypeCheck.binaryTypeConversion(
                argNode1.getOutputType(),
                op,
                argNode2.getOutputType());
    }

    /**
     * Generate a custom binary operator.
     * 
     * @param node1 the first argument
     * @param op the operator
     * @param node2 the second argument
     * @param conversionType the type to where node1 and node2 must
     * be converted (if necessary)
     * 
     * @return the expression node
     * @throws LeSelectException
     */
    public ExpressionNode genBinaryOperator(
            ExpressionNode node1,
            ExpressionNode.ExpressionNodeType op,
            ExpressionNode node2,
            int conversionType)
            throws LeSelectException {
        // A conversion type of -1 means type checking produced no common type; building a node
        // from it is treated as an internal error.
        if (conversionType == -1) {
            throw new LeSelectInternalException("Internal error");
        }
        TraceLog.S("Generating binary operator " + op + ", result conversionType " + LSJdbcHelper.wrapperTypeName(conversionType));
        ExpressionNode opNode;
        // Logical, LIKE and null-test operators ignore conversionType; IS_NULL and IS_NOT_NULL
        // also ignore node2.
        switch (op) {
            case AND:
                opNode = new AndNode(node1, node2);
                break;
            case OR:
                opNode = new OrNode(node1, node2);
                break;

            case PLUS:
                opNode = new PlusNode(node1, node2, conversionType);
                break;
            case MINUS:
                opNode = new MinusNode(node1, node2, conversionType);
                break;
            case MULT:
                opNode = new MulNode(node1, node2, conversionType);
                break;
            case DIV:
                opNode = new DivNode(node1, node2, conversionType);
                break;
            case INT_DIV:
                opNode = new IDivNode(node1, node2, conversionType);
                break;
            case POWER:
                opNode = new PowNode(node1, node2, conversionType);
                break;
            case MODULUS:
                opNode = new ModNode(node1, node2, conversionType);
                break;

            // All six comparisons share ComparisonNode and differ only by comparer, so they all
            // honour the factory collation.
            case GREATER_THAN:
                opNode = new ComparisonNode(node1, node2, ComparisonNode.GreaterThanComparer, conversionType, collation);
                break;
            case LESS_THAN:
                opNode = new ComparisonNode(node1, node2, ComparisonNode.LessThanComparer, conversionType, collation);
                break;

            case EQUAL:
                opNode = new ComparisonNode(node1, node2, ComparisonNode.EqualComparer, conversionType, collation);
                break;

            case GREATER_EQUAL:
                opNode = new ComparisonNode(node1, node2, ComparisonNode.GreaterEqComparer, conversionType, collation);
                break;
            case LESS_EQUAL:
                opNode = new ComparisonNode(node1, node2, ComparisonNode.LessEqComparer, conversionType, collation);
                break;
            case NOT_EQUAL:
                opNode = new ComparisonNode(node1, node2, ComparisonNode.NotEqComparer, conversionType, collation);
                break;

            case INTERVAL:
                opNode = new IntervalNode(node1, node2, conversionType);
                break;
            case BETWEEN:
                opNode = new BetweenNode(node1, node2, conversionType, collation);
                break;

            case NOT_BETWEEN:
                opNode = new NotBetweenNode(node1, node2, conversionType, collation);
                break;

            case LIKE_PARAM:
                opNode = new LikeParamNode(node1, node2);
                break;
            case LIKE:
                opNode = new LikeNode(node1, node2);
                break;
            case NOT_LIKE:
                opNode = new NotLikeNode(node1, node2);
                break;

            case IS_NULL:
                opNode = new IsNullNode(node1);
                break;
            case IS_NOT_NULL:
                opNode = new IsNotNullNode(node1);
                break;

            // Any operator not listed, including IN and NOT, must be built through its dedicated
            // gen method.
            default:
                throw new LeSelectInternalException("Internal error: operator " + op);
        }
        return opNode;
    }

    /**
     * Generate a variable.
     * A Variable defines a pointer on an external holder (owned by an
     * embbeding operator). Therefore we represent it with an integer index
     * corresponding to the order of the holders in an array.
     * 
     * @param colIndex index of the variable in the variable array.
     * @param sqlType type of the variable.
     * @return the variable node.
     * @throws LeSelectException UnexpectedError
     */
    public ExpressionNode genVariable(int colIndex, int sqlType)
            throws LeSelectException {
        return new VariableNode(colIndex, sqlType);
    }

    /**
     * Generate a constant.
     * 
     * @param d the string value of the constant.
     * @return the constant node.
     * @throws LeSelectException UnexpectedError
     */
    public ExpressionNode genConstant(String d) throws LeSelectException {
        return new StringConstant(d);
    }

    /**
     * Generate a constant.
     * 
     * @param d the int value of the constant.
     * @return the constant node.
     * @throws LeSelectException UnexpectedError
     */
    public ExpressionNode genConstant(int d) throws LeSelectException {
        return new IntegerConstant(d);
    }

    /**
     * Generate a constant.
     * 
     * @param d the double value of the constant.
     * @return the constant node.
     * @throws LeSelectException UnexpectedError
     */
    public ExpressionNode genConstant(double d) throws LeSelectException {
        return new DoubleConstant(d);
    }

    /**
     * Generate a constant.
     * 
     * @param b the decimal value of the constant.
     * @return the constant node.
     * @throws LeSelectException UnexpectedError
     */
    public ExpressionNode genConstant(BigDecimal b) throws LeSelectException {
        return new DecimalConstant(b);
    }

    /**
     * Generate a constant.
     * 
     * @param b the boolean value of the constant.
     * @return the constant node.
     * @throws LeSelectException UnexpectedError
     */
    public ExpressionNode genConstant(boolean b) throws LeSelectException {
        return new BooleanConstant(b);
    }

    /**
     * Generate a constant.
     * 
     * @param d the date value of the constant.
     * @return the constant node.
     * @throws LeSelectException UnexpectedError
     */
    public ExpressionNode genConstant(Date d) throws LeSelectException {
        return new DateConstant(d);
    }

    /**
     * Generate a constant.
     * 
     * @param t the time value of the constant.
     * @return the constant node.
     * @throws LeSelectException UnexpectedError
     */
    public ExpressionNode genConstant(Time t) throws LeSelectException {
        return new TimeConstant(t);
    }

    /**
     * Generate a constant.
     * 
     * @param t the timestamp value of the constant.
     * @return the constant node.
     * @throws LeSelectException UnexpectedError
     */
    public ExpressionNode genConstant(Timestamp t) throws LeSelectException {
        return new TimestampConstant(t);
    }

    /**
     * Generate a NULL constant of the given type; returns null for type 5.
     */
    public ExpressionNode genNullConstant(int type) throws LeSelectException {
        ConstantNode c = null;
        // A type with no case here gets an untyped NullConstant, while type 5 returns null itself;
        // callers must handle a null node for that type.
        switch (type) {
            case WrapperTypes.INTEGER:
                c = new IntegerConstant();
                break;
            case WrapperTypes.DOUBLE:
                c = new DoubleConstant();
                break;
            case WrapperTypes.BOOLEAN:
                c = new BooleanConstant();
                break;
            case WrapperTypes.STRING:
                c = new StringConstant();
                break;
            case WrapperTypes.BINARY:
                break;
            case WrapperTypes.DECIMAL:
                c = new DecimalConstant();
                break;
            case WrapperTypes.TIME:
                c = new TimeConstant();
                break;
            case WrapperTypes.DATE:
                c = new DateConstant();
                break;
            case WrapperTypes.TIMESTAMP:
                c = new TimestampConstant();
                break;
            default:
                c = new NullConstant();
                break;
        }
        return c;
    }

    /**
     * Generate a parameter, or return the one already registered under
     * the same number.
     * 
     * @param paramNum the number of the parameter.
     * @param paramType the type of the parameter.
     * @return the expression node for the parameter.
     * @throws LeSelectException UnexpectedError
     */
    public ExpressionNode genParameter(int paramNum, int paramType, boolean isAuto)
            throws LeSelectException {
        // Parameters are shared by number: a second request for the same number returns the first
        // node, and its type and isAuto arguments are ignored.
        Object old = queryParameterSet.getParameter(paramNum);
        if (old != null) {
            return (ExpressionNode) old;
        }
        ParameterNode param = null;
        // A type of -1 creates a parameter whose type is not yet known.
        if (paramType == -1) {
            param = new ParameterNode(paramNum);
        } else {
            param = new ParameterNode(paramNum, paramType, isAuto);
        }
        // Registration must follow creation so later lookups for this number find the same node.
        queryParameterSet.addParameter(param);
        return param;
    }

    /**
     * Generate an interval node from the cossesponding BETWEEN query
     * node .
     * 
     * @param inf the lower bound
     * @param sup the upper bound
     * @param resultType the type of the interval
     */
    public ExpressionNode genInterval(
            ExpressionNode inf,
            ExpressionNode sup,
            int resultType)
            throws LeSelectException {
        return new IntervalNode(inf, sup, resultType);
    }

    public ExpressionNode genOperator(
            ExpressionNode.ExpressionNodeType operatorType,
            ExpressionNode[] operands,
            int resultType)
            throws LeSelectException {
        ExpressionNode newNode;
        // Only binary operators are supported; any other operand count is an internal error.
        if (operands.length == 2) {
            newNode = genBinaryOperator(
                    operands[0],
                    operatorType,
                    operands[1],
                    resultType);
        } else {
            throw new LeSelectInternalException("Internal error: operator " + operatorType);
        }
        return newNode;
    }

    public ExpressionNode genInNode(boolean isNot, int resultType, ExpressionNode operand, ExpressionNode[] elements) throws LeSelectException {
        if (isNot) {
            return new NotInNode(resultType, collation, operand, elements);
        } else {
            return new InNode(resultType, collation, operand, elements);
        }
    }

    public ExpressionNode genNotNode(ExpressionNode node) throws LeSelectException {
        return new NotNode(node);
    }

    public ExpressionNode genFunction(String name, int resultType, ExpressionNode[] children) throws LeSelectException {
        return FunctionRepository.generateFunction(name, resultType, this.collation, children, queryContext);
    }

    /**
     * Lets the caller replace the factory collation for this function; the parameter name implies
     * a non-null value is expected.
     */
    public ExpressionNode genFunction(String name, int resultType, Collation notNullCollation, ExpressionNode[] children) throws LeSelectException {
        return FunctionRepository.generateFunction(name, resultType, notNullCollation, children, queryContext);
    }

    public ExpressionTree genExpressionTree(ExpressionNode rootNode) throws LeSelectException {
        return new ExpTreeImpl(rootNode);
    }

    public ExpressionNode genNativeExpression(
            String qualifiedInstruction,
            int resultType,
            ExpressionNode[] args) throws LeSelectException {
        return new NativeExpression(qualifiedInstruction, resultType, args);
    }

    public QueryParameterSet getParameterSet() {
        return queryParameterSet;
    }

    public Collation getCompCollation() {
        return this.collation;
    }

}
