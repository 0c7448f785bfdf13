package com.sap.datafederator.analyzer.tree;

import java.util.LinkedList;

/**
 * 
 * Formula represents a formula that is to be interpreted as an
 * expression returning a single value.
 * 
 * Formula instances can be combined to formula trees.
 * 
 * @invariant There is an especially defined enum type within the Formula interface
 *            that associates each class implementing Formula with exactly one Kind. I.e. the implementing class
 *            is specified by the implemented Formula class and vice versa.
 * 
 *
 */
public interface Formula {
	
	/**
	 * Gets the formula type information, tracking the class associated with a formula.
	 * Within Formula and its implementing classes, this information is aimed to
	 * substitute expensive instanceof method calls.
	 * @return the formula type information.
	 */
	public Kind getKind();
	
	/**
	 * Creates a display string for this formula, representing this formula or
	 * formula tree, respectively, by a string that may be associated with a terminal input as 
	 * expression needed for yielding this formula value. For deriving column
	 * reference display strings, the default column reference renderer is used.
	 * @return the display string for this formula or formula tree, initially given
	 *         by the user in SQL query text.
	 */
	public abstract String toDisplayString();
	
	/**
	 * Creates a display string for this formula, representing this formula or
	 * formula tree, respectively, by a string that may be associated with a terminal input as 
	 * expression needed for yielding this formula value. For deriving column
	 * reference display strings, the given column reference renderer is used.
	 * @return the display string for this formula or formula tree, initially given
	 *         by the user in SQL query text.
	 */
	public abstract String toDisplayString(ColumnRefRenderer renderer);
	
	/**
	 * Gets the formula children.
	 * @return the formula children.
	 */
	public abstract LinkedList<Formula> getChildren();

	/**
	 * Gets the references to the scolumns referenced in this formula and in all its children.
	 * @return all the source columns directly referenced by the formula and also by its children.
	 */
	public abstract SourceColumnRef[] getReferencedSourceColumns();

	/**
	 * Creates a short string for this formula containing only the first subtree and the top
	 * level operator. Other subtrees are replaced with the three dots string.
	 * This is for debug mode, to have a readable shorter version of the full string.
	 * @return the display string for this formula or formula tree
	 */
	public abstract String printFragment();
	
	/**
	 * Checks whether or not containsAggregateFunctions is to be evaluated stating whether any aggregate
	 * function call is referenced in this formula tree node.
	 * @return a boolean value that yields as true iff a aggregate function are called either
	 *         in the formula node itself or in one or more formula nodes in the subtree of it.
	 */
	public abstract boolean containsAggregateFunctions();
	
	/**
	 * Gets the type to which a formula has to be converted before being evaluated within the mapper.
	 * Accordingly the late binding problem has to be solved by the mapper.
	 * @return the type to be converted to.
	 */
	public Type getConversionType();
	
	/**
	 * Sets the type to which a formula has to be converted before being evaluated within the mapper.
	 * By that rule the late binding problem has to be solved by the mapper.
	 * @param type the type to convert to.
	 */
	public void setConversionType(Type type);
	
	/**
	 * Formula type class information. This enumeration is intended to substitute
	 * expensive instanceof method calls.
	 */
	public enum Kind {
	
		/**
		 * Leaf holding a literal value. See Constant.
		 */
		CONSTANT,
		
		/**
		 * Leaf referencing a source column. See SourceColumnRef.
		 */
		SCOLUMNREF,
		
		/**
		 * Holder for a reference to the target column. See TColumnRef.
		 */
		TCOLUMNREF,
		
		/**
		 * Holder for an ArithmeticOperation. See ArithmeticOperation.
		 */
		ARITHMETIC,
		
		/**
		 * Holder for a LogicalOperation. See LogicalOperation.
		 */
		LOGICAL,
		
		/**
		 * Holder for Comparison. see Comparison.
		 */
		COMPARISON,
		
		/**
		 * Holder for an Interval.
		 */
		INTERVAL,
		
		/**
		 * Holder for a FunctionCall.
		 */
		FUNCTIONCALL,
		
		/**
		 * Holder for an UnaryMinus.
		 */
		UNARY,
		
		/**
		 * Holder for a ParenthesisWrap.
		 */
		PARENTHESIS,
		
		/**
		 * Holder for a CaseStatement.
		 */
		CASESTMT,
		
		/**
		 * Leaf for a CaseToken.
		 */
		CASE,
		
		/**
		 * Leaf for a DefaultToken.
		 */
		DEFAULT,
		
		/**
		 * Holder for a EnumComparison.
		 */
		ENUM_COMPARISON,
		
		/**
		 * Holder for a NotCondition.
		 */
		NOT_CONDITION;
		
	}
}
