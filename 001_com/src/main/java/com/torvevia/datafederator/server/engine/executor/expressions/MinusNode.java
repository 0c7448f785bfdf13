/*
 * Subtracts the right operand from the left for integer, double or decimal results, and a null on
 * either side gives a null result. connectOutputHolders must run before compute: it links both
 * children, keeps their holders, and allocates the result holder that matches resultType. compute
 * then refills that holder on every call, after computing both children. For decimal results,
 * precision and scale are derived from both operands through LSJdbcHelper; other result types take
 * values that depend only on the type. The translator form passes the "-" operator with both
 * operand types and their translated strings.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.NullHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Numeric expression "minus" expression node.
 */
public class MinusNode extends AbstractBinaryNode
{

  /**
   * Input value holders
   */
  ValueHolder leftValue, rightValue;

  /**
   * Minus operator
   * @param left
   * @param right
   * @param resultType
   * @throws LeSelectException
   */
  public MinusNode(ExpressionNode left, ExpressionNode right, int resultType) throws LeSelectException
  {
    super(left, right, resultType);
  }

  public ValueHolder connectOutputHolders(ValueHolder[] variables) throws LeSelectException
  {
    leftValue = left.connectOutputHolders(variables);
    rightValue = right.connectOutputHolders(variables);

    // result types: 1 integer, 3 double, 10 decimal, 9 null
    switch (resultType)
    {
      case WrapperTypes.INTEGER:
        value = new IntHolder();
        break;
      case WrapperTypes.DOUBLE:
        value = new DoubleHolder();
        break;
      case WrapperTypes.DECIMAL:
        value = new DecimalHolder();
        break;
      case WrapperTypes.NULL:
        value = new NullHolder();
        break;
      default:
        // Any other result type fails here, at connect time, before any row is computed.
        throw new LeSelectInternalException("Internal error");
    }
    return value;
  }

  /**
   * {@inheritDoc}
   */
  public int getOutputSize(int[] variableSizes, int[] variableScales) throws LeSelectException
  {
    // A decimal result's precision depends on both operands, so each child reports its own type,
    // size and scale from the same variable arrays before the helper combines them.
    if (resultType == WrapperTypes.DECIMAL)
    {
      int leftType = left.getOutputType();
      int leftPrecision = left.getOutputSize(variableSizes, variableScales);
      int leftScale = left.getOutputScale(variableSizes, variableScales);

      int rightType = right.getOutputType();
      int rightPrecision = right.getOutputSize(variableSizes, variableScales);
      int rightScale = right.getOutputScale(variableSizes, variableScales);

      return LSJdbcHelper.computePlusMinusDecimalPrecision(leftType, leftPrecision, leftScale, rightType, rightPrecision,
                                                           rightScale);
    }
    else
    {
      // Non-decimal types get a size fixed by the result type alone, so the operands are not
      // consulted.
      return LSJdbcHelper.wrapperTypeColumnSize(resultType, -1);
    }

  }

  /**
   * {@inheritDoc}
   */
  public int getOutputScale(int[] variableSizes, int[] variableScales) throws LeSelectException
  {
    // Only decimal results derive scale from both operands; the other types use the value from
    // wrapperTypeScale.
    if (resultType == WrapperTypes.DECIMAL)
    {
      int leftType = left.getOutputType();
      int leftPrecision = left.getOutputSize(variableSizes, variableScales);
      int leftScale = left.getOutputScale(variableSizes, variableScales);

      int rightType = right.getOutputType();
      int rightPrecision = right.getOutputSize(variableSizes, variableScales);
      int rightScale = right.getOutputScale(variableSizes, variableScales);

      return LSJdbcHelper.computePlusMinusDecimalScale(leftType, leftPrecision, leftScale, rightType, rightPrecision,
                                                       rightScale);
    }
    else
    {
      return LSJdbcHelper.wrapperTypeScale(resultType, -1);
    }

  }

  /**
   * 
   * {@inheritDoc}
   */
  public void compute() throws LeSelectException
  {
    left.compute();
    right.compute();

    // A null operand makes the result null; the value is still reset for its type, so the number
    // from an earlier call does not stay in the holder.
    if (leftValue.isNull || rightValue.isNull)
    {
      value.isNull = true;
      // The holder's own type was chosen from resultType at connect time, so both switches follow
      // the same four cases.
      switch (value.getType())
      {
        case WrapperTypes.INTEGER:
          ((IntHolder) value).value = 0;
          break;
        case WrapperTypes.DOUBLE:
          ((DoubleHolder) value).value = 0;
          break;
        case WrapperTypes.DECIMAL:
          ((DecimalHolder) value).value = null;
          break;
        // A null-typed holder has no value field to clear, so only the null flag changes.
        case WrapperTypes.NULL:
          break;
        default:
          throw new LeSelectInternalException("Internal error");
      }
    }
    else
    {
      value.isNull = false;
      switch (value.getType())
      {
        case WrapperTypes.INTEGER:
          ((IntHolder) value).value = leftValue.intValue() - rightValue.intValue();
          break;
        case WrapperTypes.DOUBLE:
          ((DoubleHolder) value).value = leftValue.doubleValue() - rightValue.doubleValue();
          break;
        case WrapperTypes.DECIMAL:
          ((DecimalHolder) value).value = leftValue.decimalValue().subtract(rightValue.decimalValue());
          break;
        default:
          throw new LeSelectInternalException("Internal error");
      }
    }
  }

  /**
   * 
   * {@inheritDoc}
   */
  public String toString(String[] variableNames)
  {
    return "(" + left.toString(variableNames) + " - " + right.toString(variableNames) + ")";
  }

  /**
   * 
   * {@inheritDoc}
   */
  public String toString(WrapperExpressionTranslator wrapperTranslator, String[] variableNames) throws WrapperException
  {
    // Each operand's output type goes along with its translated text, so the translator can render
    // the "-" operator for those types.
    return wrapperTranslator.arithmeticToString("-", new int[]{left.getOutputType(), right.getOutputType()},
                                                new String[]{left.toString(wrapperTranslator, variableNames),
                                                  right.toString(wrapperTranslator, variableNames)});
  }

  public ExpressionNode.ExpressionNodeType getNodeType()
  {
    return ExpressionNode.ExpressionNodeType.MINUS;
  }

}
