/*
 * Holds an expression written in a source's own language, which this engine never evaluates:
 * compute and connectOutputHolders always throw, so the node is only useful once translated. For
 * translation, the argument nodes are translated in order, their text is bound into the stored
 * expression string, and the result is wrapped in parentheses. A separate readable form lists the
 * result type, the quoted expression text and the arguments.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.analyser.ParsedNativeExpression;
import com.torvevia.datafederator.server.engine.common.util.ParameterizedString;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * This class implements Native Expressions.
 * A native expression is an expression string that is evaluated natively
 * by an underlying database. Its parameters are bound from the input nodes
 * when it is translated; it cannot be computed locally.
 */
public class NativeExpression extends AbstractExpNode
{
    ParsedNativeExpression semanticTreeNode;
    /**
     * Argument nodes whose translated text fills the expression's parameters, in array order. The
     * array given to the constructor is kept as is and also returned by getInputExpressionNodes.
     */
    private ExpressionNode[] inputNodes; 

    public NativeExpression(ParsedNativeExpression semanticTreeNode, int resultType, ExpressionNode[] bindingArguments) throws LeSelectException
    {
        super(resultType);
        this.semanticTreeNode = semanticTreeNode;
        inputNodes = bindingArguments;
    }

    public NativeExpression(String nativeExpressionString, int resultType, ExpressionNode[] bindingArguments) throws LeSelectException
    {
        super(resultType);
        // The raw string is wrapped in a ParsedNativeExpression so both constructors leave the
        // same kind of state for the rest of the class.
        semanticTreeNode = new ParsedNativeExpression(null, nativeExpressionString);
        inputNodes = bindingArguments;
    }


    @Override
    public void compute() throws LeSelectException
    {
        // Any attempt to evaluate this node locally ends here with an exception; the same holds
        // for connecting holders below.
        throw new LeSelectInternalException("Cannot compute native expression.");
    }

    @Override
    public ValueHolder connectOutputHolders(ValueHolder[] variables)
            throws LeSelectException
    {
        throw new LeSelectInternalException("Cannot compute native expression.");
    }

    @Override
    public String toString(String[] variableNames)
    {
        StringBuilder sb = new StringBuilder("nativeExpression(");

        sb.append(WrapperTypes.typeName(getOutputType()));
        sb.append(", ");
        sb.append('\'');
        sb.append(semanticTreeNode.getNativeExpressionString());
        sb.append('\'');

        // One argument is appended per input node, each after a comma, so a node with no inputs
        // prints only the type and the quoted text.
        for (int i = 0; i < inputNodes.length; i++)
        {
            sb.append(", ");
            sb.append(inputNodes[i].toString(variableNames));
        }

        sb.append(")");

        return sb.toString();
    }

    @Override
    public String toString(WrapperExpressionTranslator wrapperTranslator,
            String[] variableNames) throws WrapperException
    {
        String[] parameters = new String[inputNodes.length];

        for (int i = 0; i < parameters.length; i++)
        {
            // Each argument is translated with the same translator, so nested nodes come out in
            // the target source's syntax; parameters[i] always comes from inputNodes[i].
            parameters[i] = ((AbstractExpNode)inputNodes[i]).toString(wrapperTranslator, variableNames);
        }

        ParameterizedString parameterizedString = new ParameterizedString(semanticTreeNode.getNativeExpressionString());

        // bind substitutes the translated arguments into the native text and returns a builder, so
        // the parentheses can be added in place.
        StringBuilder buffer = parameterizedString.bind(parameters);

        // The parentheses keep the bound text as a single operand when a caller embeds it in a
        // larger expression.
        buffer.insert(0, '(');
        buffer.append(')');

        return buffer.toString();
    }

    @Override
    public ExpressionNode[] getInputExpressionNodes()
    {
        return inputNodes;
    }

    @Override
    public ExpressionNode.ExpressionNodeType getNodeType()
    {
        return ExpressionNode.ExpressionNodeType.NATIVE_EXPRESSION;
    }

}
