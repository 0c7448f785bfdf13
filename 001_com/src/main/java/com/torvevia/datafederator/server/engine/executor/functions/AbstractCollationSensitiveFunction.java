package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

/**
 * Base class for functions that compare strings: they compare through the collation of the query.
 */
public abstract class AbstractCollationSensitiveFunction extends AbstractFunction {

    /**
     * Collation used to compare strings.
     */
    protected Collation collation;

    /**
     * @param resultType result type
     * @param collation  collation to compare strings with
     * @param arguments  Arguments
     * @throws LeSelectException data error
     */
    protected AbstractCollationSensitiveFunction(int resultType, Collation collation, ExpressionNode[] arguments)
            throws LeSelectException {
        super(resultType, arguments);
        // Set only after super(...) returns, so it is still null while the AbstractFunction
        // constructor runs; nothing that constructor calls back may rely on it.
        this.collation = collation;
    }
}
