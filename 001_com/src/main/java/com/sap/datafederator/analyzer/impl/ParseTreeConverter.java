/*
 * Turns an expression tree built by the engine's analyser into the analyze service's public
 * Formula tree. convert reads each node's type code and hands the node to a matching private
 * method, which builds the output object and calls convert again on the operands, so the output
 * mirrors the input depth-first. Every built formula gets its conversion type from getType, which
 * maps the node's result type through LSJdbcHelper to a Type. The nested static converters
 * translate node and aggregate codes into operator enums or function names. The class holds no
 * fields, so one instance can convert any number of trees.
 */
package com.sap.datafederator.analyzer.impl;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.analyser.AggregateVariableImpl;
import com.torvevia.datafederator.server.engine.analyser.Function;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.VariableImpl;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.UnknownWrapperTypeException;
import com.sap.datafederator.analyzer.SQLAnalyzeException;
import com.sap.datafederator.analyzer.tree.ArithmeticOperation;
import com.sap.datafederator.analyzer.tree.ColumnRef;
import com.sap.datafederator.analyzer.tree.Comparison;
import com.sap.datafederator.analyzer.tree.Constant;
import com.sap.datafederator.analyzer.tree.EnumComparison;
import com.sap.datafederator.analyzer.tree.Formula;
import com.sap.datafederator.analyzer.tree.FormulaLeaf;
import com.sap.datafederator.analyzer.tree.FunctionCall;
import com.sap.datafederator.analyzer.tree.Interval;
import com.sap.datafederator.analyzer.tree.LogicalOperation;
import com.sap.datafederator.analyzer.tree.NotCondition;
import com.sap.datafederator.analyzer.tree.SourceColumnRef;
import com.sap.datafederator.analyzer.tree.Type;
import com.sap.datafederator.service.exception.CheckedLeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a LE select parsed expression to the tree of public classes in the
 * analyze service
 */

public class ParseTreeConverter {

    // dispatches on the node type code of the parsed expression
    public Formula convert(Node input) throws SQLAnalyzeException {
        // Worked trace: for A.X + 1 > 2 the root GREATER_THAN node goes to convertComparison with
        // operator GT; its left child, a PLUS node, becomes an ADD ArithmeticOperation over the
        // column reference A.X and the constant 1, and its right child becomes the constant 2.
        int nodeType = input.getType();
        switch (nodeType) {
        case Node.VARIABLE: return convertColumnRef(input);
        case Node.CONSTANT: return convertConstant(input);

        case Node.AND:
        case Node.OR: return convertLogicalOperation(input);

        case Node.PLUS:
        case Node.MINUS:
        case Node.MULTIPLY:
        case Node.DIVIDE:
        case Node.INT_DIVIDE:
        case Node.MODULUS:
        case Node.POWER:
            return convertArithmeticOperation(input);

        case Node.NOT: return convertNotCondition(input);

        case Node.IN: return convertEnumComparison(input);
        case Node.NOT_IN: return convertEnumComparison(input);

        case Node.BETWEEN:
        case Node.NOT_BETWEEN: return convertInterval(input);

        case Node.EQUAL:
        case Node.NOT_EQUAL:
        case Node.LESS_EQUAL:
        case Node.LESS_THAN:
        case Node.GREATER_EQUAL:
        case Node.GREATER_THAN:
            return convertComparison(input);

        case Node.LIKE:
        case Node.NOT_LIKE:
            return convertLike(input);

        // IS NULL and IS NOT NULL share one method; ComparisonOperatorConverter tells them apart
        // by the node type code.
        case Node.IS_NOT_NULL:
        case Node.IS_NULL:
            return convertIsNotNull(input);

        case Node.FUNCTION: return convertFunctionCall(input);
        case Node.AGGREGATE: return convertAggregation(input);

        // Any other node code is logged with its SQL text and reported as a checked
        // UNSUPPORTED_EXPRESSION_ID error carrying that text.
        default:
            TraceLog.Error("Unsupported expression: "+input.toSQLString());
            throw new SQLAnalyzeException(SQLAnalyzeException.UNSUPPORTED_EXPRESSION_ID, input.toSQLString());
        }
    }

    /**
     * Operands are converted first, in child order, then the function name is read from the node's
     * Function object.
     */
    private FunctionCall convertFunctionCall(Node input) throws SQLAnalyzeException {
        int count = input.getNumberOfChildren();
        // With zero children the list stays null rather than empty, so FunctionCall receives null
        // for a call without arguments.
        List<Formula> children = null;
        if (count > 0) {
            children = new ArrayList<Formula>(count);
        }
        for (int i = 0; i < count; i++) {
            children.add(convert(input.getChild(i)));
        }

        Function obj = (Function) input.getObject();
        FunctionCall output = new FunctionCall(obj.getName(), children, false);

        Type type = getType(input);
        output.setConversionType(type);

        return output;
    }

    /**
     * The single operand is taken from the aggregate object's input node, not from this node's
     * children; the DISTINCT flag is copied and the call is flagged as an aggregation.
     */
    private FunctionCall convertAggregation(Node input) throws SQLAnalyzeException {
        AggregateVariableImpl obj = (AggregateVariableImpl) input.getObject();
        List<Formula> children = new ArrayList<Formula>(1);
        children.add(convert((Node) obj.getInputNode()));
        // An aggregate code other than AVG, COUNT, MIN, MAX or SUM makes AggregationConverter
        // throw an unchecked RuntimeException instead of SQLAnalyzeException.
        FunctionCall output = new FunctionCall(AggregationConverter.convert(obj.getAggregateFunction()), children, obj.isDistinct());
        output.setIsAggregation(true);
        output.setConversionType(getType(input));

        return output;
    }

    /**
     * Both the type and the conversion type of the column reference come from the node's result
     * type.
     */
    private ColumnRef convertColumnRef(Node input) throws SQLAnalyzeException {
        VariableImpl variable = (VariableImpl) input.getObject();
        QualifiedName tableQName = variable.getQualifiedTableName();
        // A column without a qualified table name keeps a null table name.
        String tableName = null;
        if (tableQName != null) {
            tableName = tableQName.getTable();
        }
        FormulaLeaf output = new SourceColumnRef(tableName, variable.getColumnName());
        Type type = getType(input);
        output.setType(type);
        output.setConversionType(getType(input));
        return (ColumnRef)output;
    }

    /**
     * The value is kept as text from stringValue, paired with the node's result type, which is
     * also its conversion type.
     */
    private Constant convertConstant(Node input) throws SQLAnalyzeException {
        com.torvevia.datafederator.server.engine.analyser.Constant obj = (com.torvevia.datafederator.server.engine.analyser.Constant) input.getObject();
        Constant output = new Constant(obj.stringValue(), getType(input));
        output.setConversionType(getType(input));
        return output;
    }

    private Type getType(Node node) throws SQLAnalyzeException {
        int type;
        try {
            type = LSJdbcHelper.wrapperTypeToLeSelectType(node.getResultType());
        } catch (UnknownWrapperTypeException e) {
            TraceLog.Error(e, e);
            throw new SQLAnalyzeException(SQLAnalyzeException.DF_EXCEPTION_ID, new CheckedLeSelectException(e), e.getLocalizedMessage());
        }
        return Type.get(type);
    }

    /**
     * Child 0 is the left operand and child 1 the right; the operator comes from the node code,
     * for example LESS_EQUAL gives LE.
     */
    private Comparison convertComparison(Node input) throws SQLAnalyzeException {
        Comparison output = new Comparison(ComparisonOperatorConverter.convert(input.getType()), convert(input.getChild(0)), convert(input
                .getChild(1)));
        output.setConversionType(getType(input));
        return output;
    }

    private Comparison convertIsNotNull(Node input) throws SQLAnalyzeException {
        Comparison output = new Comparison(ComparisonOperatorConverter.convert(input.getType()), convert(input.getChild(0)), convert(input
                .getChild(1)));
        output.setConversionType(getType(input));
        return output;
    }

    /**
     * The pattern is the first child of child 1, not child 1 itself, so a LIKE node's second child
     * must have a child of its own.
     */
    private Comparison convertLike(Node input) throws SQLAnalyzeException {
        Comparison output = new Comparison(ComparisonOperatorConverter.convert(input.getType()), convert(input.getChild(0)), convert(input
                .getChild(1).getChild(0)));
        output.setConversionType(getType(input));
        output.setConversionType(getType(input));
        return output;
    }

    private NotCondition convertNotCondition(Node input) throws SQLAnalyzeException {
        NotCondition output = new NotCondition(NotCondition.Operator.NOT, convert(input.getChild(0)));
        output.setConversionType(getType(input));
        return output;
    }

    /**
     * Child 0 is the tested value and child 1 is the list node whose children form the value list.
     */
    private EnumComparison convertEnumComparison(Node input) throws SQLAnalyzeException {
        EnumComparison output = new EnumComparison(EnumComparisonConverter.convert(input.getType()), convert(input.getChild(0)),
                convertConstantArray(input.getChild(1)));
        output.setConversionType(getType(input));
        return output;
    }

    /**
     * Each list element is read directly as a constant rather than dispatched through convert, so
     * a non-constant element fails the cast in convertConstant.
     */
    private Constant[] convertConstantArray(Node input) throws SQLAnalyzeException {
        int count = input.getNumberOfChildren();
        Constant[] output = new Constant[count];
        for(int i = 0; i < count; i++ ) {
            output[i] = convertConstant(input.getChild(i));
            // Replaces the conversion type convertConstant set from the element with the result
            // type of the list node.
            output [i].setConversionType(getType(input));
        }
        return output;
    }

    /**
     * Child 1 holds the lower and upper bounds as its two children; the constructor takes lower
     * bound, tested value, upper bound, with both bounds inclusive.
     */
    private Interval convertInterval(Node input) throws SQLAnalyzeException {
        Interval output = new Interval(Interval.BoundsType.IN_IN, convert(input.getChild(1).getChild(0)), convert(input.getChild(0)),
                convert(input.getChild(1).getChild(1)));
        output.setConversionType(getType(input));
        return output;
    }

    /**
     * Child 0 and child 1 are the left and right operands; for example a MODULUS node becomes MOD
     * over them.
     */
    private ArithmeticOperation convertArithmeticOperation(Node input) throws SQLAnalyzeException {
        ArithmeticOperation output = new ArithmeticOperation(ArithmeticOperatorConverter.convert(input.getType()), convert(input.getChild(0)),
                convert(input.getChild(1)));
        output.setConversionType(getType(input));
        return output;
    }

    /**
     * Converts exactly children 0 and 1 as the two operands.
     */
    private LogicalOperation convertLogicalOperation(Node input) throws SQLAnalyzeException {
        LogicalOperation output = new LogicalOperation(LogicalOperatorConverter.convert(input.getType()), convert(input.getChild(0)),
                convert(input.getChild(1)));
        output.setConversionType(getType(input));
        return output;
    }

    /**
     * Covers every code that convert routes to convertComparison, convertLike and
     * convertIsNotNull, so its default branch is not reached from convert.
     */
    private static class ComparisonOperatorConverter {
        static public Comparison.Operator convert(int op) {
            switch(op) {
            case Node.GREATER_EQUAL: return Comparison.Operator.GE;
            case Node.GREATER_THAN: return Comparison.Operator.GT;
            case Node.LESS_EQUAL: return Comparison.Operator.LE;
            case Node.LESS_THAN: return Comparison.Operator.LT;
            case Node.NOT_EQUAL: return Comparison.Operator.NE;
            case Node.EQUAL: return Comparison.Operator.EQ;

            case Node.LIKE: return Comparison.Operator.LIKE;
            case Node.NOT_LIKE: return Comparison.Operator.NOT_LIKE;

            case Node.IS_NULL: return Comparison.Operator.ISNULL;
            case Node.IS_NOT_NULL: return Comparison.Operator.ISNOTNULL;

            default: throw new RuntimeException("");
            }
        }
    }

    /**
     * Any code other than IN or NOT_IN raises a RuntimeException with an empty message, as in the
     * other converters.
     */
    private static class EnumComparisonConverter {
        static public EnumComparison.Operator convert(int op) {
            switch(op) {
            case Node.IN: return EnumComparison.Operator.IN;
            case Node.NOT_IN: return EnumComparison.Operator.NOT_IN;
            default: throw new RuntimeException( "" );
            }
        }
    }

    private static class LogicalOperatorConverter {
        static public LogicalOperation.Operator convert(int op) {
            switch(op) {
            case Node.AND: return LogicalOperation.Operator.AND;
            case Node.OR: return LogicalOperation.Operator.OR;
            default: throw new RuntimeException( "" );
            }
        }
    }

    /**
     * Maps each of the seven arithmetic codes that convert accepts to its operator.
     */
    private static class ArithmeticOperatorConverter {
        static public ArithmeticOperation.Operator convert(int op) {
            switch(op) {
            case Node.PLUS: return ArithmeticOperation.Operator.ADD;
            case Node.MINUS: return ArithmeticOperation.Operator.SUB;
            case Node.MULTIPLY: return ArithmeticOperation.Operator.MUL;
            case Node.DIVIDE: return ArithmeticOperation.Operator.DIV;
            case Node.INT_DIVIDE: return ArithmeticOperation.Operator.IDIV;
            case Node.MODULUS: return ArithmeticOperation.Operator.MOD;
            case Node.POWER: return ArithmeticOperation.Operator.POW;
            default: throw new RuntimeException( "" );
            }
        }
    }

    /**
     * Returns the SQL name of the aggregate as text, which convertAggregation uses as the function
     * name.
     */
    private static class AggregationConverter {
        static public String convert(int op) {
            switch(op) {
            case AggregateFunction.AVG: return "AVG";
            case AggregateFunction.COUNT: return "COUNT";
            case AggregateFunction.MIN: return "MIN";
            case AggregateFunction.MAX: return "MAX";
            case AggregateFunction.SUM: return "SUM";
            default: throw new RuntimeException( "" );
            }
        }
    }
}
