package com.torvevia.datafederator.server.engine;

/**
 * Boolean (conditional) expressions tree
 */
public class BooleanExpression {

    /**
     * Package-private constructor, so instances can only be created within this package.
     */
    BooleanExpression() {
    }

}
