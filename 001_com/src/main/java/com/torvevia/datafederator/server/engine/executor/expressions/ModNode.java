/*
 * Computes the integer remainder of the left operand divided by the right; the result is null when
 * either operand is null or the divisor is zero. connectOutputHolders must run before compute: it
 * links both children and creates an integer or null result holder from resultType. compute
 * evaluates both children first and then reads their holders, so the result always reflects the
 * current values.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.NullHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Arithmetic expression "mod" expression node.
 */
public class ModNode extends AbstractBinaryNode
{

  /**
   * Input values holders
   */
  private ValueHolder leftValue, rightValue;

  /**
   * 
   * @param left
   * @param right
   * @param resultType
   * @throws LeSelectException
   */
  public ModNode(ExpressionNode left, ExpressionNode right, int resultType) throws LeSelectException
  {
    super(left, right, resultType);
  }

  public ValueHolder connectOutputHolders(ValueHolder[] variables) throws LeSelectException
  {
    leftValue = left.connectOutputHolders(variables);
    rightValue = right.connectOutputHolders(variables);

    // result types: 1 integer, 9 null
    switch (resultType)
    {
      case WrapperTypes.INTEGER:
        value = new IntHolder();
        break;
      case WrapperTypes.NULL:
        value = new NullHolder();
        break;
      default:
        // Only integer and null result types are accepted; any other type fails here before any
        // row is computed, with the type number in the message.
        throw new LeSelectInternalException("Internal error: type " + resultType);
    }
    return value;
  }

  /**
   * 
   * {@inheritDoc}
   */
  public void compute() throws LeSelectException
  {
    left.compute();
    right.compute(); 

    // Either operand being null gives a null result with its value reset to 0, so an earlier
    // remainder is not left behind.
    if (leftValue.isNull || rightValue.isNull)
    {
      value.isNull = true;
      switch (resultType)
      {
        case WrapperTypes.INTEGER:
          ((IntHolder) value).value = 0;
          break;
        case WrapperTypes.NULL:
          break;
        default:
          throw new LeSelectInternalException("Internal error");
      }
    }
    else
    {
      value.isNull = false;
      switch (resultType)
      {
        case WrapperTypes.INTEGER:
          // The divisor is checked before applying % because Java integer remainder by zero throws
          // ArithmeticException; the early return keeps the null flag that replaces the false set
          // just above.
          int rightValueInt = rightValue.intValue();
          if (rightValueInt == 0)
          // Modulus by 0 gives a null result
          {
            ((IntHolder) value).value = 0;
            value.isNull = true;
            return;
          }
          ((IntHolder) value).value = leftValue.intValue() % rightValueInt;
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
    return "(" + left.toString(variableNames) + " % " + right.toString(variableNames) + ")";
  }

  /**
   * 
   * {@inheritDoc}
   */
  public String toString(WrapperExpressionTranslator wrapperTranslator, String[] variableNames) throws WrapperException
  {
    // Uses the same arithmetic translator call as the other binary operators, with "%" as the
    // operator and both operand types passed along.
    return wrapperTranslator.arithmeticToString("%", new int[]{left.getOutputType(), right.getOutputType()},
                                                new String[]{left.toString(wrapperTranslator, variableNames),
                                                  right.toString(wrapperTranslator, variableNames)});
  }

  public ExpressionNode.ExpressionNodeType getNodeType()
  {
    return ExpressionNode.ExpressionNodeType.MODULUS;
  }

}
