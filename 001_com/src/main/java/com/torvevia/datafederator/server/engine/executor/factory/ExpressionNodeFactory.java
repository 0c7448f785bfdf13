/*
 * Turns an analyser parse tree of Node objects into an executable expression tree, recursing over
 * children and building each node through the given ExpressionFactory. Variables, aggregates and
 * analytic functions all become variable nodes: their position in the expression is mapped through
 * an index array to a value-holder index. The four-argument genExpressionNode lets the left and
 * right operands of a binary operator or IN list map positions through different index arrays. The
 * three-argument form passes the same array for both sides. Constants and typed parameters go
 * through generateConstant, which dispatches on the wrapper type.
 */
package com.torvevia.datafederator.server.engine.executor.factory;

import com.torvevia.datafederator.common.i18n.LocaleHelper;
import com.torvevia.datafederator.server.engine.AnalyserException;
import com.torvevia.datafederator.server.engine.ExpressionFactory;
import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.analyser.AggregateVariableImpl;
import com.torvevia.datafederator.server.engine.analyser.AnalyserSemanticException;
import com.torvevia.datafederator.server.engine.analyser.AnalyticFunctionImpl;
import com.torvevia.datafederator.server.engine.analyser.Constant;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.ParsedNativeExpression;
import com.torvevia.datafederator.server.engine.analyser.VariableImpl;
import com.torvevia.datafederator.server.engine.executor.expressions.NativeExpression;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionRepository;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.torvevia.datafederator.server.util.collate.LocaleCollation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Holds no state; every method is static and receives the expression factory on each call.
 */
public class ExpressionNodeFactory {
  
  /**
   * Builds a two-operand operator, with child 0 resolved through leftIndex and child 1 through
   * rightIndex.
   */
  private static ExpressionNode genBinaryOperator( ExpressionFactory expressionFactory, Node node, int[] leftIndex, int[] rightIndex) throws LeSelectException {
    // Node types with no matching executable operator map to OTHER and are rejected as an internal
    // error.
    ExpressionNode.ExpressionNodeType op=Node.nodeOperatorToExpressionOperator( node.getType());
    if (op==ExpressionNode.ExpressionNodeType.OTHER)
      throw new AnalyserException("INTERNAL_ERROR", new Object[] {"invalid node type while generating binary operator"});
    // Exactly two children are required; any other count is rejected before either child is
    // translated.
    if (node.getNumberOfChildren()!=2)
      throw new AnalyserException("INTERNAL_ERROR", new Object[] {"more than 2 arguments while generating binary operator"});
    ExpressionNode left=genExpressionNode( expressionFactory, node.getChild( 0), leftIndex);
    ExpressionNode right=genExpressionNode( expressionFactory, node.getChild( 1), rightIndex);
    // The conversion type depends on both generated operands and the operator, so both children
    // must be built before this call.
    int conversionType=expressionFactory.binaryTypeConversion( left, op, right);
    ExpressionNode[] args = new ExpressionNode[2];
    args[0] = left;
    args[1] = right;
    return expressionFactory.genOperator( op, args, conversionType);
  }
  /**
   * Generate expression nodes tree from the given parse tree
   * @param expressionFactory the Expression factory
   * @param node Node to be translated
   * @param indexOfVariables an array with the indexes of the variables  
   *   referencing each variable used in the expression 
   * @return ExpressionNode the node of an ExpressionTree
   * @throws LeSelectException
   */
  public static ExpressionNode genExpressionNode( ExpressionFactory expressionFactory, Node node, int[] indexOfVariables) throws LeSelectException {
    Constant constant;
    VariableImpl variable;
    AggregateVariableImpl aggVariable;
    AnalyticFunctionImpl analyticFunc;
    int varType,pos,vhindex;
    switch ( node.getType()) {
      case Node.CONSTANT:
        return generateConstant( expressionFactory, node.getConstant());
      case Node.VARIABLE:
        variable=node.getVariable();
        varType=variable.getType();
        pos=variable.getPosition();
        // pos is the variable's position within the expression and indexOfVariables maps it to a
        // holder: pos 1 with indexOfVariables {4,7} gives holder 7, which the VariableNode later
        // binds in connectOutputHolders.
        vhindex=indexOfVariables[pos];
        return expressionFactory.genVariable( vhindex, varType);
      case Node.PARAMETER:
        // A parameter whose type is -1 stays a runtime parameter with type -1 and is not marked
        // automatic.
        if (node.getParameter().getType() == -1) {
          return expressionFactory.genParameter(node.getParameter().getIndex(), -1, false);
        }
        // A typed parameter is folded into a constant node, since its value is already known to
        // the analyser.
        return generateConstant( expressionFactory, node.getParameter());
      case Node.INTERNAL_PARAMETER:
        // Internal parameters are always generated as STRING and not automatic.
        return expressionFactory.genParameter(node.getParameter().getIndex(), WrapperTypes.STRING, false);
        //Note: Parameter type is not taken into consideration as the real type will be retrieved when
        // the parameter is bound
      case Node.AUTO_PARAMETER:
        // Auto parameters keep their analysed type and are flagged automatic with true.
        return expressionFactory.genParameter(node.getParameter().getIndex(), node.getParameter().getType(), true);
      case Node.NOT:
        // NOT takes only its first child and negates the translated subtree.
        return expressionFactory.genNotNode(genExpressionNode(expressionFactory, node.getChild(0), indexOfVariables));
      case Node.IN: 
      case Node.NOT_IN:
        // IN lists reuse the two-array overload, passing the same array for the tested value and
        // the list elements.
        return genExpressionNode( expressionFactory, node, indexOfVariables, indexOfVariables);
      case Node.FUNCTION:
        ExpressionNode[] nodes;
        Collation returnCollation;
        // Uppercasing with Locale.ENGLISH keeps the lookup independent of the JVM default locale.
        if (FunctionRepository.isLocaleSensitive(node.getFunction().getName().toUpperCase(Locale.ENGLISH)))
        {
           // For locale-sensitive functions the last argument names the locale and must be a
           // literal constant.
           Node localeNode = node.getChild(node.getNumberOfChildren() - 1);
           if (localeNode.getType() != Node.CONSTANT)
              throw new AnalyserSemanticException("FUNCTIONS_PARAMETERS_CONSTANT_EXPECTED", new Object[] {"1", node.getFunction().getName()});

           constant = localeNode.getConstant();
           String param=constant.stringValue();
           Locale locale = LocaleHelper.getLocale(param);
           
           // An unrecognised locale string is rejected at analysis time rather than at execution.
           if (locale == null)
              throw new AnalyserSemanticException("FUNCTIONS_INVALID_CONSTANT", new Object[] {param, node.getFunction().getName()});
           returnCollation = new LocaleCollation(locale);
        }
        else
        {
           // Other functions get the collation configured as the default.
           returnCollation = CollationFactory.getCollation(CollationFactory.getDefaultCollationParameter());
        }
        // Every child, including a trailing locale constant, is translated and passed as an
        // argument.
        nodes = new ExpressionNode[node.getNumberOfChildren()];
        for (int i = 0; i < node.getNumberOfChildren(); i++) 
          nodes[i] = genExpressionNode( expressionFactory, node.getChild( i), indexOfVariables);
        return expressionFactory.genFunction(node.getFunction().getName(), node.getResultType(),
           returnCollation, nodes);
      case Node.AGGREGATE:
        aggVariable=node.getAggregateVariable();
        // The aggregate is read as an already computed value, so only its result type and holder
        // index are needed.
        varType=aggVariable.getResultType();
        pos=aggVariable.getPosition();
        vhindex=indexOfVariables[pos];
        return expressionFactory.genVariable( vhindex, varType);
      case Node.ANALYTIC_FUNCTION:
        analyticFunc=node.getAnalyticFunction();
        // Analytic functions are likewise resolved to a variable holding their result, using the
        // same position-to-holder mapping.
        varType=analyticFunc.getResultType();
        pos=analyticFunc.getPosition();
        vhindex=indexOfVariables[pos];
        return expressionFactory.genVariable( vhindex, varType);
      case Node.NATIVE_EXPRESSION:
          ParsedNativeExpression parseTreeNode=(ParsedNativeExpression)node.getObject();
          ExpressionNode[] inputNodes=new ExpressionNode[node.getNumberOfChildren()];
          for (int i=0;i<node.getNumberOfChildren();i++)
              inputNodes[i]=genExpressionNode( expressionFactory, node.getChild( i), indexOfVariables);
          // Native expressions are built directly rather than through the factory, carrying the
          // parsed expression and the translated inputs.
          return new NativeExpression( parseTreeNode, node.getResultType(), inputNodes);
      default:
        // Any remaining node type is treated as a binary operator with both sides using the same
        // index array.
        return genBinaryOperator( expressionFactory, node, indexOfVariables, indexOfVariables);
    }
  }
  /**
   * Generate an expression node corresponding to a constant.
   * @param expressionFactory the expression factory
   * @param cst constant stored in the internal format
   * @return ExpressionNode a node representing the constant value
   * 
   * @throws AnalyserException
   */
  public static ExpressionNode generateConstant( ExpressionFactory expressionFactory, Constant cst) throws LeSelectException {
    try {
    
      // Nulls are checked first so that a typed null keeps its declared type.
      if ( cst.isNull()) {
          return expressionFactory.genNullConstant( cst.getType());
      }
      switch ( cst.getType()) {
        case WrapperTypes.BOOLEAN:
          Boolean b=Boolean.valueOf(cst.booleanValue());
          return expressionFactory.genConstant( b.booleanValue());
        case WrapperTypes.INTEGER:
          Integer i=Integer.valueOf(cst.intValue());
          return expressionFactory.genConstant( i.intValue());
        case WrapperTypes.DOUBLE:
          Double dbl=Double.valueOf(cst.doubleValue());
          return expressionFactory.genConstant( dbl.doubleValue());
        case WrapperTypes.DATE:
          return expressionFactory.genConstant( cst.dateValue());
        case WrapperTypes.TIMESTAMP:
          return expressionFactory.genConstant( cst.timestampValue());
        case WrapperTypes.TIME:
          return expressionFactory.genConstant( cst.timeValue());
        case WrapperTypes.STRING:
          String s=cst.stringValue();
          return expressionFactory.genConstant( s);
        case WrapperTypes.DECIMAL:
          return expressionFactory.genConstant( cst.decimalValue());
        // An untyped null constant is generated with type NULL.
        case WrapperTypes.NULL:
          return expressionFactory.genNullConstant( WrapperTypes.NULL);
      }
    } catch ( NumberFormatException e) {
      throw new AnalyserException("INTERNAL_ERROR", new Object[] {"invalid constant value while generating constant"});
    }
    // Types not handled by the switch fall through to this error.
    throw new AnalyserException("INTERNAL_ERROR", new Object[] {"invalid constant type while generating constant"});
  }
  /**
   * Generate expression nodes tree from the given parse tree
   * @param expressionFactory the expression factory
   * @param node Node to be translated
   * @param leftIndex an array with the indexes of the variables  
   *   referencing each variable used in the expression left operand
   * @param rightIndex same, for the right operand    
   * @return ExpressionNode the node of an ExpressionTree
   * @throws LeSelectException
   */
  public static ExpressionNode genExpressionNode( ExpressionFactory expressionFactory, Node node, int[] leftIndex, int[] rightIndex) throws LeSelectException {
    ExpressionNode left;
    int conversionType;
    // CONSTANT and VARIABLE are rejected here; those nodes must go through the single-array
    // overload.
    switch ( node.getType()) {
      case Node.CONSTANT:
      case Node.VARIABLE:
        throw new AnalyserException("INTERNAL_ERROR", new Object[] {"invalid node type while generating expression"});
      case Node.IN: 
      case Node.NOT_IN:
          // The tested value is resolved with leftIndex, while each list element below uses
          // rightIndex.
          left=genExpressionNode( expressionFactory, node.getChild(0), leftIndex);
          Node collection=node.getChild(1);
          ExpressionNode[] constants=new ExpressionNode[collection.getNumberOfChildren()];
          for (int i=0;i<collection.getNumberOfChildren();i++) {
              constants[i]=genExpressionNode( expressionFactory, collection.getChild(i), rightIndex);
          }
          // The conversion type is derived from the tested value and only the first list element;
          // an empty list would make constants[0] throw ArrayIndexOutOfBoundsException.
          conversionType=expressionFactory.binaryTypeConversion( left, Node.nodeOperatorToExpressionOperator( node.getType()), constants[0]);
          // The negation flag is true only for NOT_IN, so IN and NOT_IN share one node kind.
          return expressionFactory.genInNode( node.getType() == Node.NOT_IN, conversionType , left, constants);
      default:
        // Every other node type is handled as a binary operator with separate left and right index
        // arrays.
        return genBinaryOperator( expressionFactory, node, leftIndex, rightIndex);
    }
  }
}
