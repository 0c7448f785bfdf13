/*
 * Indexed list of arithmetic expressions, read by count and position.
 */
package com.torvevia.datafederator.server.engine;

public interface ProjectList {
	public int countExpressions();
	public ArithmeticExpression getExpression(int index);
}
