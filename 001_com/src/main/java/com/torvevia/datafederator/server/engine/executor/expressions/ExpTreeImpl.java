package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.sap.tracelog.TraceLog;

/**
 * Implementation of a tree of Expression Nodes. This class provide routine
 * to compute the result of such a tree. An expression tree is evaluated this way:<ul>
 * <li> It is first created from an ExpressionNode. This ExpressionNode is then
 * the root node of the created tree.
 * <li> The tree is "connected" to the calling node: All its variables
 * (i.e. connections with other operators) are bound to ValueHolders of the
 * calling operator.
 * <li> The tree can then be evaluated to compute it's value.
 * </ul>
 */
public class ExpTreeImpl implements ExpressionTree {

    /**
     * The root of the tree.
     */
    private AbstractExpNode eNode;

    /**
     * Create a new tree using eNode as the root.
     * 
     * @param eNode the root of the created tree.
     */
    public ExpTreeImpl(ExpressionNode eNode) {
        // The root must be an AbstractExpNode; any other ExpressionNode fails here with a
        // ClassCastException rather than later during evaluation.
        this.eNode = (AbstractExpNode) eNode;
    }

    /**
     * @return The type of the result of the expression.
     */
    public int getOutputType() {
        return eNode.getOutputType();
    }

    public int getOutputSize(int[] variablesSize,
            int[] variablesPrecision) throws LeSelectException {
        // Records the concrete root class before delegating, so a failure in size computation can
        // be traced to the node type.
        TraceLog.S(eNode.getClass());
        return eNode.getOutputSize(variablesSize, variablesPrecision);
    }

    public int getOutputScale(int[] variablesSize,
            int[] variablesPrecision) throws LeSelectException {
        TraceLog.S(eNode.getClass());
        return eNode.getOutputScale(variablesSize, variablesPrecision);
    }

    /**
     * Build the links between the tree's nodes and the parent node in
     * charge of evaluating the epxression.
     * <p>
     * First the root is connected (with the vector of parent input
     * holders).
     * Then recursivelly all nodes are connected to their children.
     * In the end the Tree can be computed.
     * 
     * @param inputValues the output holders of the parent operator
     * using the tree.
     * @return the outputHolder (root's output holder)
     */
    public ValueHolder connectOutputHolders(ValueHolder[] inputValues) throws LeSelectException {
        return this.eNode.connectOutputHolders(inputValues);
    }

    /**
     * Evaluate the expression.
     * The result can then be accessed on the result holder
     * (ValueHolder returned by
     * <code>connectOutputHolders</code>).
     */
    public void compute() throws LeSelectException {
        // Only ArithmeticException is converted; LeSelectException from the nodes passes through
        // unchanged.
        try {
            this.eNode.compute();
            // Consistency is checked only after a successful compute, so a failing computation
            // never reaches this check.
            this.eNode.checkResultConsistency();
        } catch (java.lang.ArithmeticException arE) {
            // Wraps the runtime error into the checked engine exception, keeping the original as
            // cause; integer division by zero in IDivNode surfaces this way.
            LeSelectException newEx = new LeSelectException(arE.toString());
            newEx.initCause(arE);
            throw newEx;
        }
    }

    /**
     * Returns the tree in string format.
     * Corresponds to the root's toString().
     */
    public String toString(String[] inputNames) {
        return this.eNode.toString(inputNames);
    }

    public String toString(WrapperReference wrapper, WrapperExpressionTranslator translator,
            String[] inputNames) throws LeSelectException {
        // The exception built here is not thrown, so execution continues to the translation with a
        // null translator; the resulting failure is then reported through the generic catch below.
        if (translator == null) {
            LeSelectExceptionHelper.createFromBadWrapper(wrapper, new IllegalArgumentException());
        }
        try {
            return this.eNode.toString(translator, inputNames);
        } catch (WrapperException wE) {
            throw LeSelectExceptionHelper.createFromWrapper(wrapper, wE);
        } catch (Exception e) {
            // this methods returns the native SQL translation of wrapper
            // expressions: if something goes wrong, considered it as a
            // bad wrapper...
            throw LeSelectExceptionHelper.createFromBadWrapper(wrapper, e);
        }
    }

    /**
     * Returns the tree in string format.
     * Corresponds to the root's toString().
     */
    public String toString() {
        return this.eNode.toString();
    }

    public boolean isConstant() {
        return this.eNode.isConstant();
    }

    public boolean isNull() {
        return this.eNode.isNull();
    }

    public ExpressionNode getRootNode() {
        return eNode;
    }

}
