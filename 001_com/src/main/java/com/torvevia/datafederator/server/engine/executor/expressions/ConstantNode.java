package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Returns a constant value.
 */
public abstract class ConstantNode extends AbstractExpNode {

    /** Constructor */
    protected ConstantNode(int resultType) throws LeSelectException {
        super(resultType);
    }

    /**
     * The value
     *
     * @return a ValueHolder
     */
    public abstract ValueHolder getValue();

    /**
     * A constant hands out its own holder and never reads from src. compute() is empty because the
     * value never changes.
     */
    @Override
    public ValueHolder connectOutputHolders(ValueHolder[] src) {
        return getValue();
    }

    @Override
    public void compute() {
    }

    @Override
    public ExpressionNodeType getNodeType() {
        return ExpressionNodeType.CONSTANT;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public boolean isNull() {
        return getValue().isNull;
    }

    /**
     * Column sizes do not matter to a constant, so this delegates to the subclass's size and
     * scale.
     */
    @Override
    public int getOutputSize(int[] columnSizes, int[] columnScales) throws LeSelectException {
        return getOutputSize();
    }

    @Override
    public int getOutputScale(int[] columnSizes, int[] columnScales) throws LeSelectException {
        return getOutputScale();
    }

    /**
     * Returns a constant's size.
     *
     * @return size
     * @throws LeSelectException Exception if the operation fails.
     */
    public int getOutputSize() throws LeSelectException {
        return (LSJdbcHelper.wrapperTypeColumnSize(this.resultType, -1));
    }

    /**
     * Returns a constant's scale.
     *
     * @return scale
     * @throws LeSelectException Exception if the operation fails.
     */
    public int getOutputScale() throws LeSelectException {
        return (LSJdbcHelper.wrapperTypeScale(this.resultType, -1));
    }

    /**
     * A constant has no input nodes and returns null, not an empty array, so callers must check
     * for null.
     */
    @Override
    public ExpressionNode[] getInputExpressionNodes() {
        return null;
    }

    /**
     * Returns a constant's value in a string format.
     *
     * @return constant value
     */
    public String stringValue() {
        // The conversion error is caught and turned into null, so a null return can mean either a
        // NULL value or a failed conversion.
        try {
            return getValue().stringValue();
        } catch (LeSelectConversionException e) {
            // Should not occur
            return null;
        }
    }
}
