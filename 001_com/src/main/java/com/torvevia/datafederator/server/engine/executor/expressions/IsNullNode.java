package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Boolean expression "is null" expression node.
 */
public class IsNullNode extends AbstractUnaryNode
{
  /**
   * Boolean result
   */
  private BooleanHolder value;

  /**
   * The operand value holder
   */
  private ValueHolder nodeValue;

  /**
   * 
   * Unary expression, "is null" operator
   * @param node The operand for the "is null" operator
   * @throws LeSelectException
   */
  public IsNullNode(ExpressionNode node) throws LeSelectException
  {
    // The operand is the only child; the second argument is the result type code passed to the
    // base class.
    super(node, WrapperTypes.BOOLEAN);
  }

  /**
   * Must run before compute, since compute reads the holders wired here; the result holder is
   * created fresh on each call.
   */
  public ValueHolder connectOutputHolders(ValueHolder[] variables) throws LeSelectException
  {
    nodeValue = input.connectOutputHolders(variables);
    value = new BooleanHolder();
    return value;
  }

  public void compute() throws LeSelectException
  {
    input.compute();
    // Unlike most operators, a null operand gives a non-null result here.
    value.isNull = false;
    // Reads only the operand's null flag, so it works for any holder type.
    value.value = nodeValue.isNull;

  }

  /**
   * 
   * {@inheritDoc}
   */
  public String toString(String[] variableNames)
  {
    return "( " + input.toString(variableNames) + " is null" + " )";
  }

  /**
   * 
   * @param wrapperTranslator
   * @param variableNames
   * @return the string representation
   * {@inheritDoc}
   */
  public String toString(WrapperExpressionTranslator wrapperTranslator, String[] variableNames) throws WrapperException
  {
    // The operand's output type is passed so the translator can render the test for that source
    // type.
    return wrapperTranslator.isNullToString(input.getOutputType(), input.toString(wrapperTranslator, variableNames));
  }

  public ExpressionNode.ExpressionNodeType getNodeType()
  {
    return ExpressionNode.ExpressionNodeType.IS_NULL;
  }
}
