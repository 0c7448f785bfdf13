package com.sap.datafederator.analyzer.tree;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Helper class for operation / comparison type related information.
 */
public class Matrix {
	/**
	 * Row and column indexes for the operation tables CLASS1 to CLASS3, in the order INTEGER,
	 * DECIMAL, DOUBLE, STRING, NULL.
	 */
	private static final int INT 			= 0;
	private static final int DECIMAL 		= 1;
	private static final int DOUBLE 		= 2;
	private static final int STRING 		= 3;
	private static final int NULL 			= 4;
	/**
	 * The conversion indexes reuse 4, so CONV_TIMESTAMP and NULL share a value; the two index
	 * families are used with different tables.
	 */
	private static final int CONV_TIMESTAMP = 4;
	private static final int CONV_TIME 		= 5;
	private static final int CONV_DATE 		= 6;
	private static final int CONV_BOOLEAN 	= 7;
	private static final int CONV_NULL 	    = 8;
	
	private static final int UNKNOWN = -1;

	/**
	 * Rows are the left operand index and columns the right one; null means the pair is not
	 * allowed, e.g. STRING with STRING.
	 */
	private static final Type[][] CLASS1 = {
			//		0		 1			2		   3		4	
			{Type.INTEGER, Type.DECIMAL, Type.DOUBLE,  Type.INTEGER,  Type.INTEGER}, //0
			{Type.DECIMAL, Type.DECIMAL, Type.DECIMAL, Type.DECIMAL, Type.DECIMAL},	 //1
			{Type.DOUBLE,  Type.DECIMAL, Type.DOUBLE,  Type.DOUBLE,  Type.DOUBLE},	 //2
			{Type.INTEGER, Type.DECIMAL, Type.DOUBLE,  null,         null},          //3
			{Type.INTEGER, Type.DECIMAL, Type.DOUBLE,  null,         Type.NULL}      //4
	};

	/**
	 * Like CLASS1, except that STRING with STRING or NULL gives STRING.
	 */
	private static final Type[][] CLASS2 = {{Type.INTEGER, Type.DECIMAL, Type.DOUBLE, Type.INTEGER, Type.INTEGER},
			{Type.DECIMAL, Type.DECIMAL, Type.DECIMAL, Type.DECIMAL, Type.DECIMAL},
			{Type.DOUBLE,  Type.DECIMAL, Type.DOUBLE,  Type.DOUBLE,  Type.DOUBLE},
			{Type.INTEGER, Type.DECIMAL, Type.DOUBLE,  Type.STRING,  Type.STRING},
			{Type.INTEGER, Type.DECIMAL, Type.DOUBLE,  Type.STRING,  Type.NULL}
	};

	/**
	 * Only pairs where at least one side is INTEGER give a result, which is always INTEGER.
	 */
	private static final Type[][] CLASS3 = {
			{Type.INTEGER, Type.INTEGER, Type.INTEGER, Type.INTEGER, Type.INTEGER}, //0
			{Type.INTEGER, null, 		 null,         null,         null}, 			 //1
			{Type.INTEGER, null, 		 null,         null,         null}, 			 //2
			{Type.INTEGER, null, 		 null,         null,         null}, 			 //3
			{Type.INTEGER, null, 		 null,         null,         null} 			 //4
	};

	/**
	 * Rows and columns follow the conversion indexes; the ninth column is NULL, which every type
	 * accepts.
	 */
	private static final boolean[][] CONVERTIBLE_TYPE_MATRIX = {
			{true,  false, false, false, false, false, false, false, true}, //INTEGER
			{true,  true,  true,  false, false, false, false, false, true}, //DECIMAL
			{true,  false, true,  false, false, false, false, false, true}, //DOUBLE
			{true,  true,  true,  true,  true,  true,  true, true,   true}, //STRING/TEXT
			{false, false, false, false, true,  true,  true,  false, true}, //TIMESTAMP
			{false, false, false, false, false, true,  false, false, true}, //TIME
			{false, false, false, false, false, false, true,  false, true}, //DATE
			{false, false, false, false, false, false, false, true, true},  //BOOLEAN
	};

	/**
	 * Eight by eight, with no NULL row or column; getComparableType rejects NULL before indexing.
	 */
	private static final Type[][] COMPARABLE_TYPE_MATRIX = {
			//          INTEGER       DECIMAL 	 DOUBLE     STRING      TIMESTAMP   TIME        DATE        BOOLEAN
			{Type.INTEGER, Type.DECIMAL, Type.DOUBLE,  Type.INTEGER,  null,         null,        null, 		null},    //INTEGER
			{Type.DECIMAL, Type.DECIMAL, Type.DECIMAL, Type.DECIMAL, null,         null,        null,		null},    //DECIMAL
			{Type.DOUBLE,  Type.DECIMAL, Type.DOUBLE,  Type.DOUBLE,  null,         null,        null,		null},    //DOUBLE
			{Type.INTEGER, Type.DECIMAL, Type.DOUBLE,  Type.STRING,  Type.TIMESTAMP, Type.TIME, Type.DATE, Type.BOOLEAN},//STRING
			{null,         null,         null,          Type.TIMESTAMP, Type.TIMESTAMP, Type.TIMESTAMP, Type.TIMESTAMP, 	null},
			{null,         null,         null,          Type.TIME,      Type.TIMESTAMP, Type.TIME,      Type.TIMESTAMP, 	null},
			{null,         null,         null,          Type.DATE,      Type.TIMESTAMP, Type.TIMESTAMP, Type.DATE, 		    null},
			{null, 		   null,         null,          Type.BOOLEAN,      null,           null,              null, 		    Type.BOOLEAN},
	};

	/**
	 * This method checks if two conversionTypes of source columns may be used for an operation
	 * @param left conversionType for a source column
	 * @param right conversionType for a source colunm
	 * @return the new conversionType if input is appropriate for an operation, null otherwise
	 */
	public static Type getClass1Type(Type left, Type right) {
		int leftIndex = getOperatorIndex(left);
		int rightIndex = getOperatorIndex(right);
		if (leftIndex == UNKNOWN || rightIndex == UNKNOWN) {
			return null;
		}
		
		return CLASS1[leftIndex][rightIndex];
	}

	/**
	 * This method checks if two conversionTypes may be used for an operation
	 * @param left conversionType for a source column
	 * @param right conversionType for a source colunm
	 * @return the new conversionType if input is appropriate for an operation, null otherwise
	 */

	public static Type getClass2Type(Type left, Type right) {
		int leftIndex = getOperatorIndex(left);
		int rightIndex = getOperatorIndex(right);
		if (leftIndex == UNKNOWN || rightIndex == UNKNOWN) {
			return null;
		}

		return CLASS2[leftIndex][rightIndex];
	}

	/**
	 * This method checks if two conversionTypes may be used for an operation
	 * @param left conversionType for a source column
	 * @param right conversionType for a source colunm
	 * @return the new conversionType if input is appropriate for an operation, null otherwise
	 */
	public static Type getClass3Type(Type left, Type right) {
		int leftIndex = getOperatorIndex(left);
		int rightIndex = getOperatorIndex(right);
		if (leftIndex == UNKNOWN || rightIndex == UNKNOWN) {
			return null;
		}

		return CLASS3[leftIndex][rightIndex];
	}

	/**
	 * This method checks whether two conversionTypes of two sourcecolumns are convertable into each other
	 * @param columnMappingType conversionType of a SourceColumn
	 * @param formulaType conversionType of a SourceColumn
	 * @return true if both may be converted into each other, false otherwise
	 */
	public static boolean isConvertible(Type columnMappingType, Type formulaType) {
		int leftIndex = getConvertIndex(columnMappingType);
		int rightIndex = getConvertIndex(formulaType);
		// A NULL left side is rejected because the matrix has no NULL row; indexing it would go
		// past the array.
		if (leftIndex == UNKNOWN || rightIndex == UNKNOWN || leftIndex == CONV_NULL) {
			return false;
		}

		return CONVERTIBLE_TYPE_MATRIX[leftIndex][rightIndex];
	}
	
	/**
	 * This method provides a weird but working logic to check the transformation of a restricted String constant into any of the timestamp family types
	 * @param columnMappingType conversionType of a SourceColumn
	 * @param formulaType conversionType of a SourceColumn
	 * @param formula this formula is used if check based on column mapping and formula type fails
	 * @return true if both may be converted into each other, false otherwise
	 */
	public static boolean isConvertible(Type columnMappingType, Type formulaType, Formula formula) {
		boolean returnValue;
		
		returnValue = isConvertible(columnMappingType, formulaType);
		if (returnValue){
			return true;
		}
		
		if (formula!=null) {
			// Parentheses are peeled off so that a wrapped constant like ('12') is still checked
			// by value.
			while (formula.getKind() == Formula.Kind.PARENTHESIS && formula.getChildren().size() == 1) {
				formula = formula.getChildren().get(0);
			}	
		}
		
		if (formula!=null && formula.getKind()== Formula.Kind.CONSTANT) {
			String value = ((Constant)formula).getValue();
			if (columnMappingType==Type.DATE || columnMappingType==Type.TIME || columnMappingType==Type.TIMESTAMP) {
				try {
					// Accepts full timestamp text, e.g. "2001-02-03 04:05:06".
					Timestamp.valueOf(value); //test 1: just transform string into timestamp (just works for input convertable to date/time/timestamp)
					return true;
				}
				catch (IllegalArgumentException exception) {
					try { //test 2: prepend a fixed date to the input and test (just works for input convertable to time)
						// Checks for a time alone, e.g. "04:05:06" becomes "1000-01-01
						// 04:05:06.0".
						String test = "1000-01-01 " + value +".0";
						Timestamp.valueOf(test);
						return true;
					}
					catch (IllegalArgumentException e) { //test 3: append midnight to the input (just works for input convertable to date)
						try {
							// Checks for a date alone, e.g. "2001-02-03" becomes "2001-02-03
							// 00:00:00.0".
							String test = value + " 00:00:00.0";
							Timestamp.valueOf(test);
							return true;
						}
						catch (IllegalArgumentException ex) {
							// A date-family column returns here, so the numeric checks below never
							// run for it.
							return false;
						}
					}
				}
			}
			if (columnMappingType==Type.INTEGER){
				try {
					Integer.valueOf(value).intValue();
					return true;
				} catch (NumberFormatException e){
					//nothing to do here
				}
			}
			if (columnMappingType==Type.DOUBLE){
				try {
					Double.valueOf(value).doubleValue();
					return true;
				} catch (NumberFormatException e){
					//nothing to do here
				}
			}
			if (columnMappingType==Type.DECIMAL){
				try {
					new BigDecimal(value);
					return true;
				} catch (NumberFormatException e) {
					//nothing to do here
				}
			}
		}	

		return false;
	}

	/**
	 * This method checks whether two conversionTypes of two sourcecolumns may be compared against each other
	 * @param lType conversionType of a SourceColumn
	 * @param rType conversionType of a SourceColumn
	 * @return the new conversionType if both branches of the comparison are appropriate for a comparison, null otherwise
	 */
	public static Type getComparableType(Type lType, Type rType) {
		int leftIndex = getConvertIndex(lType);
		int rightIndex = getConvertIndex(rType);
		// A NULL on either side gives null, since the matrix has no NULL entries.
		if (leftIndex == UNKNOWN || rightIndex == UNKNOWN || leftIndex == CONV_NULL || rightIndex == CONV_NULL) {
			return null;
		}
		
		return COMPARABLE_TYPE_MATRIX[leftIndex][rightIndex];
	}

	private static int getOperatorIndex(Type type) {
		if (type == null) {
			return UNKNOWN;
		}
		
		switch (type) {
		case INTEGER:
			return INT;
		case DECIMAL:
			return DECIMAL;
		case DOUBLE:
			return DOUBLE;
		case STRING:
			return STRING;
		case NULL:
			return NULL;
		default:
			return UNKNOWN;
		}
	}

	private static int getConvertIndex(Type type) {
		if (type == null) {
			return UNKNOWN;
		}
		
		switch (type) {
		case INTEGER:
			return INT;
		case DECIMAL:
			return DECIMAL;
		case DOUBLE:
			return DOUBLE;
		case STRING:
			return STRING;
		case NULL:
			// NULL maps to the last column of CONVERTIBLE_TYPE_MATRIX, not to the operation table
			// index.
			return CONV_NULL;
		case TIMESTAMP:
			return CONV_TIMESTAMP;
			case TIME:
			return CONV_TIME;
			case DATE:
			return CONV_DATE;
			case BOOLEAN:
			return CONV_BOOLEAN;
		default:
			return UNKNOWN;
		}
	}
}
