package com.sap.datafederator.analyzer.tree;

import com.sap.datafederator.analyzer.SQLAnalyzeException;
import com.sap.tracelog.TraceLog;

import java.util.Comparator;

/**
 * Compares two operators' ("operators" including everything except
 * const / var, but includes e.g. fct and brackets)
 * precedence.
 */
public class OperatorPrecedence implements Comparator<Formula>{
	
	/**
	 * Declared from loosest to tightest binding; compare subtracts ordinals, so reordering changes
	 * the results.
	 */
	private enum Priority { OR, AND, NOT, COMPARISON, ADDITION, MULTIPLICATION, POWER, ATOMIC }
	
	private Priority getOperationPriority(Formula formula) throws SQLAnalyzeException {
		Formula.Kind kind = formula.getKind();
		switch (kind) {
			case ARITHMETIC:
				ArithmeticOperation op = (ArithmeticOperation) formula;
				ArithmeticOperation.Operator opCode = (ArithmeticOperation.Operator) op.getOperator();
				switch (opCode) {
					case ADD:
					case SUB:
						return Priority.ADDITION;
					case MUL: 
					case DIV:
					case IDIV:
					case MOD:
						return Priority.MULTIPLICATION;
					case POW:
						return Priority.POWER;
					default:
						TraceLog.Error("Unkown operation:" + kind.name());
						throw new SQLAnalyzeException("UnknownOperationException", kind.name());
				}
			case COMPARISON:
				return Priority.COMPARISON;
			case LOGICAL:
				LogicalOperation logicalOp = (LogicalOperation) formula;
				LogicalOperation.Operator logicalOpCode = (LogicalOperation.Operator) logicalOp.getOperator();
				switch (logicalOpCode) {
					case AND:
						return Priority.AND;
					case OR:
						return Priority.OR;
					default:
						TraceLog.Error("Unkown operation:" + kind.name());
						throw new SQLAnalyzeException("UnknownOperationException", kind.name());
				}
			case CONSTANT:
				return Priority.ATOMIC;
			// Case parts and parenthesis wraps have no priority and cause an exception.
			case CASE:
			case CASESTMT:
			case DEFAULT:
				TraceLog.Error("Unkown operation:" + kind.name());
				throw new SQLAnalyzeException("UnknownOperationException", kind.name());
				
			case ENUM_COMPARISON:
				return Priority.ATOMIC;
			case FUNCTIONCALL:
				return Priority.ATOMIC;
			case INTERVAL:
				return Priority.ATOMIC;

			case PARENTHESIS:
				TraceLog.Error("Unkown operation:" + kind.name());
				throw new SQLAnalyzeException("UnknownOperationException", kind.name());
			case NOT_CONDITION:
				return Priority.NOT;
			case SCOLUMNREF:
			case TCOLUMNREF:
				return Priority.ATOMIC;
			// Unary minus is treated as atomic, binding tighter than any binary operator.
			case UNARY:
				return Priority.ATOMIC;
			default:
				TraceLog.Error("Unkown operation:" + kind.name());
				throw new SQLAnalyzeException("UnknownOperationException", kind.name());
		}
	}

	/**
	 * Compares two formulas with respect to the precedence of their top level operators,
	 * e.g. +, * etc.
	 * @param o1 the first formula
	 * @param o2 the second formula
	 * @return a number < 0 if o1 binds less tightly than o2, and > 0 if o1 binds more tightly than o2.
	 */
	public static int comparePrecedence(Formula o1, Formula o2) {
		return new OperatorPrecedence().compare(o1, o2);
	}

	/**
	 * Compares two formulas with respect to the precedence of their top level operators,
	 * e.g. +, * etc.
	 * @param o1 the first formula
	 * @param o2 the second formula
	 * @return a number < 0 if o1 binds less tightly than o2, and > 0 if o1 binds more tightly than o2
	 */
	public int compare(Formula o1, Formula o2) {
		try {
			Priority p1 = getOperationPriority(o1);
			Priority p2 = getOperationPriority(o2);
			// Gives a negative result when o1 binds less tightly, e.g. ADDITION minus
			// MULTIPLICATION is 4 - 5 = -1.
			return p1.ordinal() - p2.ordinal();
		} catch (SQLAnalyzeException e) {
			// Comparator cannot throw checked exceptions, so the analyze exception is wrapped.
			throw new RuntimeException(e);
		}
	}
	
}
