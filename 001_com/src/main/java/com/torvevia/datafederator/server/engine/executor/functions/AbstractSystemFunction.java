package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * base class for functions that return the same result at each call
 */
public abstract class AbstractSystemFunction extends AbstractFunction {

    /**
     * Function expression
     *
     * @param resultType     result type
     * @param arguments      argument expressions
     * @throws LeSelectException data error
     */
    protected AbstractSystemFunction(int resultType, ExpressionNode[] arguments) throws LeSelectException {
        // Arguments are still wired through the parent, even though the value does not depend on
        // rows.
        super(resultType, arguments);
    }

    /**
     * @return The constant value of the function
     */
    abstract ValueHolder getValue();

    /*
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#isConstant()
     */
    @Override
    public final boolean isConstant() {
        // The value cannot ever change, so it is a constant...
        return true;
    }

    /*
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#isNull()
     */
    @Override
    public final boolean isNull() {
        // The null state comes from getValue, not from the result holder filled during compute.
        return getValue().isNull;
    }

    /**
     * @see AbstractExpNode#toString(String[])
     */
    @Override
    public String toString(String[] variableNames) {
        // Arguments are never printed, since a constant result does not depend on them.
        return "function:" + getName() + "()";
    }
}
