/*
 * Provides a leaf expression node that computes nothing itself and instead exposes a ValueHolder
 * picked by its index from an array shared by the executor. connectOutputHolders must run before
 * the node's value is read, because until then no holder is bound. The same index selects the
 * variable's name, size and scale from the parallel arrays passed to the toString, getOutputSize
 * and getOutputScale methods.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.sap.tracelog.TraceLog;

/***********************************************************************************
 * 
 * ExpressionNode subclass holding a reference to a ValueHolder
 * 
 ***********************************************************************************/
public class VariableNode extends AbstractExpNode {
  /**
   * Index of the variable this holder receives data from.
   */
  public int index;
/***********************************************************************************
 * Constructor. 
 ***********************************************************************************/  
  public VariableNode(int index, int resultType) throws LeSelectException {
    // The result type comes from the caller; the node never infers it from the holder it is later
    // connected to.
    super( resultType);
    this.index=index;
    
  }
/***********************************************************************************
 * Connect a VariableNode to a ValueHolder
 ***********************************************************************************/    
  public ValueHolder connectOutputHolders( ValueHolder[] holders) throws LeSelectException  {
    // Only the upper bound is checked here: with 3 holders, index 3 fails with the message "3
    // variables, index 3".
    if (index>=holders.length)
      throw new LeSelectInternalException("Internal error: "+holders.length+" variables, index "+index);
    TraceLog.S("Connecting variable at index "+index);
    // The holder itself is shared, so any value written into holders[index] is seen through this
    // node; that is why compute has nothing to do.
    value=holders[index];
    return value;
  }
/***********************************************************************************
 * Returns the type of the node, ExpressionNodeType.VARIABLE
 ***********************************************************************************/  
  public ExpressionNode.ExpressionNodeType getNodeType() {
    return ExpressionNode.ExpressionNodeType.VARIABLE;
  }
/***********************************************************************************
 * toString method ( internal syntax) 
 ***********************************************************************************/  
  public String toString( String[] variableNames) {
    // Without names the placeholder uses the index, so index 2 prints as "[var2]".
    if (variableNames!=null)
      return variableNames[index];
    else
      return "[var"+index+"]";
  }
/***********************************************************************************
 * toString method (wrapper syntax)
 ***********************************************************************************/  
  public String toString( WrapperExpressionTranslator wrapperTranslator, String[] variableNames) throws WrapperException {
    // Unlike the other toString, this one has no null fallback; variableNames must be non-null and
    // hold an entry at index.
    return wrapperTranslator.variableToString( resultType, variableNames[index]);    
  }
/***********************************************************************************
 * Returns the size of the variable indicated by index
 ***********************************************************************************/  
  public int getOutputSize(int[] variableSizes, int[] variableScales) throws LeSelectException {
    // The scales array is ignored here; only the size at this node's index matters.
    return variableSizes[index];
  }
/***********************************************************************************
 * Returns the scale of the variable indicated by index
 ***********************************************************************************/    
  public int getOutputScale(int[] variableSizes, int[] variableScales) throws LeSelectException {
    // The scale comes straight from the variable's entry; the sizes array is not consulted.
    return variableScales[index];
  }
/***********************************************************************************
 * No effect
 ***********************************************************************************/    
  public void compute() {
  }
/***********************************************************************************
 * Returns null
 ***********************************************************************************/  
  public ExpressionNode[] getInputExpressionNodes() {
    // A variable has no input nodes, so it ends any walk over the tree's children.
    return null;
  }

}
