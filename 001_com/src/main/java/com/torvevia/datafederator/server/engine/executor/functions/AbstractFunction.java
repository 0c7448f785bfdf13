package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.expressions.AbstractExpNode;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;

/**
 * Base implementation for functions
 */
public abstract class AbstractFunction extends AbstractExpNode {

    /**
     * Output.
     */
    protected ValueHolder result = null;

    /**
     * arguments-nodes
     */
    protected AbstractExpNode[] arguments = null;

    /**
     * Holder of argument values
     */
    protected ValueHolder[] argumentHolders = null;

    /**
     * Argument types.
     */
    protected int[] argumentTypes = null;

    /**
     * Argument sizes.
     */
    protected int[] argumentSizes = null;

    /**
     * Argument scales.
     */
    protected int[] argumentScales = null;

    /**
     * Function expression
     *
     * @param resultType     result type
     * @param arguments      Arguments
     * @throws LeSelectException data error
     */
    protected AbstractFunction(int resultType, ExpressionNode[] arguments) throws LeSelectException {
        // The result holder is created from the declared result type, so subclasses may cast
        // result to the holder class that type maps to.
        super(resultType);
        // Every argument must be an AbstractExpNode; any other ExpressionNode makes the cast below
        // throw ClassCastException.
        this.arguments = new AbstractExpNode[arguments.length];
        argumentTypes = new int[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            this.arguments[i] = (AbstractExpNode) arguments[i];
            // Argument types are fixed here at construction, while sizes and scales wait until
            // variable sizes are known.
            argumentTypes[i] = this.arguments[i].getOutputType();
        }
        // Holders stay empty until connectOutputHolders runs; compute before that fails on a null
        // holder.
        argumentHolders = new ValueHolder[arguments.length];
        result = ValueHolder.createValueHolder(resultType);
    }

    /**
     * Recursively initializes the result connections of all statements and
     * expressions in the array of variable holders, which is passed as parameter.
     * Imagine, that you develop the _first_ expression tree and you do not
     * know the concrete holders you want to put the results into. You have
     * only an array of abstract "VN{i}" names. Only in another step you
     * will determine the "VN{I} <--> ValueHolder" binding and the resulting
     * expression will know what to do. This is done by this function.
     */
    @Override
    public ValueHolder connectOutputHolders(ValueHolder[] variables)
        throws LeSelectException {

        // connect each argument to its output holder and return the holder of this function's result
        for (int i = 0; i < argumentHolders.length; i++) {
            // Each slot keeps the holder its argument writes to, so later reads see values without
            // copying.
            argumentHolders[i] = arguments[i].connectOutputHolders(variables);
        }
        return result;
    }

    /**
     * Computes all arguments.
     *
     * @return if result is null because of an argument
     * @throws LeSelectException data error
     */
    protected boolean computeArguments()
        throws LeSelectException {
        // All arguments are evaluated before any null check, so every argument is computed even
        // when an earlier one is null.
        for (int i = 0; i < arguments.length; i++) {
            arguments[i].compute();
        }
        for (int i = 0; i < argumentHolders.length; i++) {
            // Any single null argument makes the whole result null; there is no per-function null
            // handling at this level.
            if (argumentHolders[i].isNull) {
                result.isNull = true;
                return true;
            }
        }
        // The flag must be cleared on every non-null row because the same result holder is reused
        // across rows.
        result.isNull = false;
        return false;
    }

    /**
     * Some functions with variable result type (such as concat) need to know the size of the first
     * argument to compute the output size. The argument sizes and scales are computed only once.
     *
     * @param variableSizes size of variables.
     * @param variableScales scales of variables.
     * @throws LeSelectException Data error.
     */
    protected void computeArgumentSizesAndScales(int[] variableSizes, int[] variableScales)
            throws LeSelectException {
        // The first call wins; later calls with different variable sizes get the cached values
        // back.
        if (argumentSizes != null) {
            return;
        }
        argumentSizes = new int[arguments.length];
        argumentScales = new int[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            argumentSizes[i] = arguments[i].getOutputSize(variableSizes, variableScales);
            argumentScales[i] = arguments[i].getOutputScale(variableSizes, variableScales);
        }
    }

    /**
     * @see ExpressionNode#getOutputSize(int[], int[])
     */
    @Override
    public int getOutputSize(int[] variableSizes, int[] variableScales)
        throws LeSelectException {
        computeArgumentSizesAndScales(variableSizes, variableScales);
        return getOutputSize();
    }

    /**
     * @return size of the output, once the argument sizes and scales are known
     */
    public int getOutputSize() {
        // The default size depends only on the result type; -1 means no argument-derived size is
        // passed in.
        return LSJdbcHelper.wrapperTypeColumnSize(getOutputType(), -1);
    }

    /**
     * @see ExpressionNode#getOutputScale(int[], int[])
     */
    @Override
    public int getOutputScale(int[] variableSizes, int[] variableScales)
        throws LeSelectException {
        computeArgumentSizesAndScales(variableSizes, variableScales);
        return getOutputScale();
    }

    /**
     * @return scale of the output, once the argument sizes and scales are known
     */
    public int getOutputScale() {
        // Same default rule as the size: the scale comes from the result type alone.
        return LSJdbcHelper.wrapperTypeScale(getOutputType(), -1);
    }

    /**
     * Returns expression in a printable form.
     *
     * @param   variableNames Variable array, which is used in the description of the
     *          expression. The count of entries has to be identical to the
     *          number of input expressions. The maps from {VN[X]} to {variableNames[X]}.
     * @return  internal representation of the expression
     */
    @Override
    public String toString(String[] variableNames) {
        StringBuffer sb = new StringBuffer();
        sb.append("function:");
        sb.append(getName());
        sb.append("(");
        for (int i = 0; i < arguments.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(arguments[i].toString(variableNames));
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Get the SQL output name of this function.
     *
     * @return the SQL output name of this function
     */
    public abstract String getName();

    /**
     * get the function id
     * @return function id
     */
    public abstract short getFunctionId();

    /**
     * Returns expression as SQL string.
     * @param input      Expression to external variables.
     * @param wrapperTranslator  expression translator
     * @return  sql-text of this expression
     * @throws WrapperException in case of wrapper error
     */
    @Override
    public String toString(WrapperExpressionTranslator wrapperTranslator, String[] input)
            throws WrapperException {

            // Each argument is translated first, then wrapped by the translator according to its
            // type before the call is built.
            String[] newArguments = new String[argumentTypes.length];
            for (int i = 0; i < newArguments.length; i++) {
                newArguments[i] =
                    wrapperTranslator.functionArgumentToString(argumentTypes[i],
                                                               arguments[i].toString(wrapperTranslator, input),
                                                               arguments[i]);
            }
            return (wrapperTranslator.functionToString(getName(),
                                                     resultType,
                                                     argumentTypes,
                                                     newArguments,
                                                     arguments, null));
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#getNodeType()
     */
    @Override
    public ExpressionNode.ExpressionNodeType getNodeType() {
        return ExpressionNode.ExpressionNodeType.FUNCT;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#getInputExpressionNodes()
     */
    @Override
    public ExpressionNode[] getInputExpressionNodes() {
        return arguments;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.expressions.AbstractExpNode#checkResultConsistency()
     */
    @Override
    public void checkResultConsistency() throws LeSelectException {
        // The shared value field is pointed at the result holder so the parent check inspects this
        // function's output.
        value = result;
        super.checkResultConsistency();
    }
}
