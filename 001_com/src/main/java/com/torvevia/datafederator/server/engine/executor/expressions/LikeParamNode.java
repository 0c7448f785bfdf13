/*
 * Carries the pattern and escape-character operands of a like expression as its two children, with
 * no result value of its own. After connectOutputHolders links both children, the enclosing like
 * node reads their holders through the two getters. compute only refreshes the children so those
 * holders hold current values. When printed, the escape part is dropped if the escape operand
 * prints as NULL:STRING.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Holds the pattern and escape character operands of a "like" expression.
 */
public class LikeParamNode extends AbstractBinaryNode
{
  private ValueHolder patternValue;

  private ValueHolder escapeCharValue;

  public LikeParamNode(ExpressionNode pattern, ExpressionNode escapeChar) throws LeSelectException
  {
    super(pattern, escapeChar, WrapperTypes.STRING);
  }

  public ValueHolder connectOutputHolders(ValueHolder[] variables) throws LeSelectException
  {
    patternValue = left.connectOutputHolders(variables);
    escapeCharValue = right.connectOutputHolders(variables);
    // Returns null because there is no single result; callers fetch the two holders through the
    // getters after this call, since both fields stay null until it runs.
    return null;
  }

  /**
   * @return Returns the patternValue.
   */
  public ValueHolder getPatternValue()
  {
    return patternValue;
  }

  /**
   * @return Returns the escapeCharValue.
   */
  public ValueHolder getEscapeCharValue()
  {
    return escapeCharValue;
  }

  /**
   * 
   * {@inheritDoc}
   */
  public boolean isConstant()
  {
    // True only when both pattern and escape are constant nodes; the like node then compiles its
    // regex once and reuses it for every later compute.
    return (right.getNodeType() == ExpressionNode.ExpressionNodeType.CONSTANT
      && left.getNodeType() == ExpressionNode.ExpressionNodeType.CONSTANT);
  }

  /**
   * 
   * {@inheritDoc}
   */
  public void compute() throws LeSelectException
  {
    left.compute();
    right.compute();
  }

  /**
   * 
   * {@inheritDoc}
   */
  public String toString(String[] variableNames)
  {
    String p = left.toString(variableNames);
    String ec = right.toString(variableNames);
    // An escape operand printing as NULL:STRING, in any letter case, means no escape was given, so
    // only the pattern text is returned.
    if (ec.equalsIgnoreCase("NULL:STRING"))
      return p;

    return p + " ESCAPE " + ec;
  }

  /**
   * 
   * @param wrapperTranslator
   * @param variableNames
   * @return the string representation
   * @throws WrapperException
   */
  String patternToString(WrapperExpressionTranslator wrapperTranslator, String[] variableNames) throws WrapperException
  {
    return left.toString(wrapperTranslator, variableNames);
  }

  /**
   * 
   * @param wrapperTranslator
   * @param variableNames
   * @return the string representation
   * @throws WrapperException
   */
  String escapeCharToString(WrapperExpressionTranslator wrapperTranslator, String[] variableNames) throws WrapperException
  {
    // The plain form is checked first so that a missing escape gives the translator null rather
    // than a translated null constant.
    String ec = right.toString(variableNames);
    if (ec.equalsIgnoreCase("NULL:STRING"))
      return null;

    return right.toString(wrapperTranslator, variableNames);
  }

  /**
   * Not translated on its own; always returns null.
   */
  public String toString(WrapperExpressionTranslator wrapperTranslator, String[] variableNames) throws WrapperException
  {
    return null;
  }

  public ExpressionNode.ExpressionNodeType getNodeType()
  {
    return ExpressionNode.ExpressionNodeType.LIKE_PARAM;
  }
}
