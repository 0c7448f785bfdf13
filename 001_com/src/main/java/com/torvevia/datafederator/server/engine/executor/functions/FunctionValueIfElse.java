/*
 * Implements a four-argument function that compares its first two arguments and returns the third
 * when they are equal, or the fourth when they differ or when either of the first two is null. The
 * static getFunctionEntry gives the registry the overload list and a factory that builds instances
 * with the requested result type, collation and child nodes. compute evaluates child expressions
 * lazily: it computes only the arguments it needs and reads each value back from argumentHolders
 * at the same index. The output size and scale come from the declared metadata of the third and
 * fourth arguments only.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

public class FunctionValueIfElse extends AbstractCollationSensitiveFunction
{
	/**
	 * Both the instance's getName and the registry entry's getName return this value, so the two
	 * report the same name.
	 */
	public static final String    NAME                   = "valueIfElse";

	/**
	 * Resource key passed to FunctionDescriptionHelper to produce the locale-specific description
	 * of this function.
	 */
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_VALUEIFELSE";
	/**
	 * Category reported by the entry; getCategory translates its key the same way as the
	 * description.
	 */
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.SYSTEM;
	/**
	 * Private, so instances come only from the entry's getInstance, which forwards the chosen
	 * result type, collation and child nodes unchanged.
	 */
	private FunctionValueIfElse( int resultType, Collation collation, ExpressionNode[] arguments) throws LeSelectException
	{
		super( resultType, collation, arguments);
	}

	public String getName()
	{
		return NAME;
	}

	/**
	 * Repository identifier for this function, returned alongside NAME by the same instance.
	 */
	public short getFunctionId() {
		return FunctionRepository.VALUE_IF_ELSE;
	}
	/**
	 * Evaluation order is argument 0, then argument 1, then exactly one of arguments 2 and 3, and
	 * the branch not taken is never computed. For example valueIfElse(5, 5, 'a', 'b') yields 'a',
	 * valueIfElse(5, 6, 'a', 'b') yields 'b', and valueIfElse(null, 5, 'a', 'b') yields 'b'
	 * without evaluating 5 or 'a'.
	 */
	public void compute() throws LeSelectException 
	{
		// Every case of the switch below assigns this flag and the default throws, so the initial
		// false is never what decides the branch.
		boolean areEqual = false;
		arguments[0].compute();
		// With a null first argument no comparison is made: the fourth argument is returned at
		// once and argument 1 is never evaluated.
		if(argumentHolders[0].isNull)
		{			
			arguments[3].compute();
			result.setFrom(argumentHolders[3]);
			return;			
		}
		
		arguments[1].compute();
		// A null second argument takes the same path, so a null on either side behaves like a
		// mismatch and returns the fourth argument.
		if(argumentHolders[1].isNull)
		{			
			arguments[3].compute();
			result.setFrom(argumentHolders[3]);
			return;
		}
		
		// From here on both compared values are known to be non-null.
		result.isNull = false;
		// Compare the first two arguments; equal picks the third, otherwise the fourth
		switch (argumentHolders[0].getType())
		{
			// The switch keys only on the first argument's type; every registered signature gives
			// the first two parameters the same type, so the second holder is read with the same
			// accessor.
			case ScalarTypeId.INTEGER:
				areEqual = argumentHolders[0].intValue() == argumentHolders[1].intValue();
				break;
			case ScalarTypeId.BOOLEAN:
				areEqual = (argumentHolders[0].booleanValue())==(argumentHolders[1].booleanValue());
				break;
			case ScalarTypeId.DOUBLE:
				areEqual = argumentHolders[0].doubleValue() == argumentHolders[1].doubleValue();
				break;
			case ScalarTypeId.STRING:
				// Equality here is decided by the function's collation rather than by exact
				// character match, so strings that collation treats as equal select the third
				// argument.
				areEqual = collation.equals(argumentHolders[0].stringValue(), argumentHolders[1].stringValue());
				break;
			// For this case and the TIME, DATE and DECIMAL cases below, equality means compareTo
			// returns zero, i.e. the two values order the same.
			case ScalarTypeId.TIMESTAMP:
				areEqual = argumentHolders[0].timestampValue().compareTo(argumentHolders[1].timestampValue()) == 0;
				break;
			case ScalarTypeId.TIME:
				areEqual = argumentHolders[0].timeValue().compareTo(argumentHolders[1].timeValue()) == 0;
				break;
			case ScalarTypeId.DATE:
				areEqual = argumentHolders[0].dateValue().compareTo(argumentHolders[1].dateValue()) == 0;
				break;
			case ScalarTypeId.DECIMAL:
				areEqual = argumentHolders[0].decimalValue().compareTo(argumentHolders[1].decimalValue()) == 0;
				break;
			default:
				// Any first-argument type other than the eight handled above ends evaluation with
				// an internal exception whose message includes resultType.
				throw new LeSelectInternalException("Internal error: " + resultType);
		}
		
		if (areEqual)
		{
			arguments[2].compute();
			result.setFrom(argumentHolders[2]);
			
		}
		else
		{
			arguments[3].compute();
			result.setFrom(argumentHolders[3]);
		}
		
	}
	
    /**
     * Static, so the size can be derived from plain type, size and scale arrays; getOutputSize
     * passes the instance's own metadata. Only indexes 2 and 3 are read, so the arrays need at
     * least four entries, and the compared arguments never affect the result. The type is taken
     * from index 2, which every signature gives the same type as index 3.
     */
    public static int computeOutputSize( int[] types, int[] sizes, int[] scales)
    {
    	switch (types[2])
    	{
    		// A string result must hold either branch, so the larger declared length wins: sizes
    		// 10 and 25 give 25, and equal sizes give sizes[2].
    		case ScalarTypeId.STRING: return (sizes[2] < sizes[3]) ? sizes[3] : sizes[2];
    		// Decimal precision is delegated to LSJdbcHelper with the precision and scale of both
    		// branches.
    		case ScalarTypeId.DECIMAL: return LSJdbcHelper.computeBiggestDecimalPrecision( sizes[2], scales[2], sizes[3], scales[3]);
    		// Every other type gets the column size LSJdbcHelper reports for the type at index 2.
    		default: return LSJdbcHelper.wrapperTypeColumnSize( types[2], -1);
    	}
    }

	public int getOutputSize()
    {
        return computeOutputSize( argumentTypes, argumentSizes, argumentScales);
    }

    /**
     * Mirrors computeOutputSize: only a DECIMAL result combines both branches' precision and
     * scale, and any other type gets what wrapperTypeScale returns for the index-2 type.
     */
    public static int computeOutputScale( int[] types, int[] sizes, int[] scales)
    {
    	if (types[2]==ScalarTypeId.DECIMAL) 
    	{
    		return LSJdbcHelper.computeBiggestDecimalScale( sizes[2], scales[2], sizes[3], scales[3]);
    	}
    	else return LSJdbcHelper.wrapperTypeScale( types[2], -1);
    }

	public int getOutputScale()
    {
        return computeOutputScale( argumentTypes, argumentSizes, argumentScales);
    }
    
    /**
     * Builds a new registry entry on each call; its getInstance ignores the query context and
     * passes the collation through to the constructor.
     */
    public static com.torvevia.datafederator.server.engine.executor.functions.FunctionEntry getFunctionEntry() 
    { 
    	return new FunctionEntry() 
    	{
    		// Sixty-four overloads, pairing each of eight compared types with each of eight result
    		// types. The first two parameters always share a type and the last two share the
    		// result type, which compute's single switch and the index-2 lookups in the size and
    		// scale methods rely on.
    		private final Signature[] signatures = 
    			{				
    				new SignatureImpl( ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.STRING, ScalarTypeId.STRING, ScalarTypeId.STRING, ScalarTypeId.STRING}),
    				new SignatureImpl( ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE, ScalarTypeId.STRING, ScalarTypeId.STRING}),
    				new SignatureImpl( ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL, ScalarTypeId.STRING, ScalarTypeId.STRING}),
    				new SignatureImpl( ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP, ScalarTypeId.STRING, ScalarTypeId.STRING}),
    				new SignatureImpl( ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.INTEGER, ScalarTypeId.INTEGER, ScalarTypeId.STRING, ScalarTypeId.STRING}),
    				new SignatureImpl( ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.DATE, ScalarTypeId.DATE, ScalarTypeId.STRING, ScalarTypeId.STRING}),
    				new SignatureImpl( ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN, ScalarTypeId.STRING, ScalarTypeId.STRING}),
    				new SignatureImpl( ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.TIME, ScalarTypeId.TIME, ScalarTypeId.STRING, ScalarTypeId.STRING}),
    				new SignatureImpl( ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.STRING, ScalarTypeId.STRING, ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE}),
    				new SignatureImpl( ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE}),
    				new SignatureImpl( ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL, ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE}),
    				new SignatureImpl( ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP, ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE}),
    				new SignatureImpl( ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.INTEGER, ScalarTypeId.INTEGER, ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE}),
    				new SignatureImpl( ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.DATE, ScalarTypeId.DATE, ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE}),
    				new SignatureImpl( ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN, ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE}),
    				new SignatureImpl( ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.TIME, ScalarTypeId.TIME, ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE}),
    				new SignatureImpl( ScalarTypeId.DECIMAL, NAME, new int[] {ScalarTypeId.STRING, ScalarTypeId.STRING, ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL}),
    				new SignatureImpl( ScalarTypeId.DECIMAL, NAME, new int[] {ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE, ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL}),
    				new SignatureImpl( ScalarTypeId.DECIMAL, NAME, new int[] {ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL}),
    				new SignatureImpl( ScalarTypeId.DECIMAL, NAME, new int[] {ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP, ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL}),
    				new SignatureImpl( ScalarTypeId.DECIMAL, NAME, new int[] {ScalarTypeId.INTEGER, ScalarTypeId.INTEGER, ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL}),
    				new SignatureImpl( ScalarTypeId.DECIMAL, NAME, new int[] {ScalarTypeId.DATE, ScalarTypeId.DATE, ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL}),
    				new SignatureImpl( ScalarTypeId.DECIMAL, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN, ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL}),
    				new SignatureImpl( ScalarTypeId.DECIMAL, NAME, new int[] {ScalarTypeId.TIME, ScalarTypeId.TIME, ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL}),
    				new SignatureImpl( ScalarTypeId.TIMESTAMP, NAME, new int[] {ScalarTypeId.STRING, ScalarTypeId.STRING, ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP}),
    				new SignatureImpl( ScalarTypeId.TIMESTAMP, NAME, new int[] {ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE, ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP}),
    				new SignatureImpl( ScalarTypeId.TIMESTAMP, NAME, new int[] {ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL, ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP}),
    				new SignatureImpl( ScalarTypeId.TIMESTAMP, NAME, new int[] {ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP}),
    				new SignatureImpl( ScalarTypeId.TIMESTAMP, NAME, new int[] {ScalarTypeId.INTEGER, ScalarTypeId.INTEGER, ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP}),
    				new SignatureImpl( ScalarTypeId.TIMESTAMP, NAME, new int[] {ScalarTypeId.DATE, ScalarTypeId.DATE, ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP}),
    				new SignatureImpl( ScalarTypeId.TIMESTAMP, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN, ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP}),
    				new SignatureImpl( ScalarTypeId.TIMESTAMP, NAME, new int[] {ScalarTypeId.TIME, ScalarTypeId.TIME, ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP}),
    				new SignatureImpl( ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.STRING, ScalarTypeId.STRING, ScalarTypeId.INTEGER, ScalarTypeId.INTEGER}),
    				new SignatureImpl( ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE, ScalarTypeId.INTEGER, ScalarTypeId.INTEGER}),
    				new SignatureImpl( ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL, ScalarTypeId.INTEGER, ScalarTypeId.INTEGER}),
    				new SignatureImpl( ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP, ScalarTypeId.INTEGER, ScalarTypeId.INTEGER}),
    				new SignatureImpl( ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.INTEGER, ScalarTypeId.INTEGER, ScalarTypeId.INTEGER, ScalarTypeId.INTEGER}),
    				new SignatureImpl( ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.DATE, ScalarTypeId.DATE, ScalarTypeId.INTEGER, ScalarTypeId.INTEGER}),
    				new SignatureImpl( ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN, ScalarTypeId.INTEGER, ScalarTypeId.INTEGER}),
    				new SignatureImpl( ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.TIME, ScalarTypeId.TIME, ScalarTypeId.INTEGER, ScalarTypeId.INTEGER}),
    				new SignatureImpl( ScalarTypeId.DATE, NAME, new int[] {ScalarTypeId.STRING, ScalarTypeId.STRING, ScalarTypeId.DATE, ScalarTypeId.DATE}),
    				new SignatureImpl( ScalarTypeId.DATE, NAME, new int[] {ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE, ScalarTypeId.DATE, ScalarTypeId.DATE}),
    				new SignatureImpl( ScalarTypeId.DATE, NAME, new int[] {ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL, ScalarTypeId.DATE, ScalarTypeId.DATE}),
    				new SignatureImpl( ScalarTypeId.DATE, NAME, new int[] {ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP, ScalarTypeId.DATE, ScalarTypeId.DATE}),
    				new SignatureImpl( ScalarTypeId.DATE, NAME, new int[] {ScalarTypeId.INTEGER, ScalarTypeId.INTEGER, ScalarTypeId.DATE, ScalarTypeId.DATE}),
    				new SignatureImpl( ScalarTypeId.DATE, NAME, new int[] {ScalarTypeId.DATE, ScalarTypeId.DATE, ScalarTypeId.DATE, ScalarTypeId.DATE}),
    				new SignatureImpl( ScalarTypeId.DATE, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN, ScalarTypeId.DATE, ScalarTypeId.DATE}),
    				new SignatureImpl( ScalarTypeId.DATE, NAME, new int[] {ScalarTypeId.TIME, ScalarTypeId.TIME, ScalarTypeId.DATE, ScalarTypeId.DATE}),
    				new SignatureImpl( ScalarTypeId.BOOLEAN, NAME, new int[] {ScalarTypeId.STRING, ScalarTypeId.STRING, ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN}),
    				new SignatureImpl( ScalarTypeId.BOOLEAN, NAME, new int[] {ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE, ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN}),
    				new SignatureImpl( ScalarTypeId.BOOLEAN, NAME, new int[] {ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL, ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN}),
    				new SignatureImpl( ScalarTypeId.BOOLEAN, NAME, new int[] {ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP, ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN}),
    				new SignatureImpl( ScalarTypeId.BOOLEAN, NAME, new int[] {ScalarTypeId.INTEGER, ScalarTypeId.INTEGER, ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN}),
    				new SignatureImpl( ScalarTypeId.BOOLEAN, NAME, new int[] {ScalarTypeId.DATE, ScalarTypeId.DATE, ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN}),
    				new SignatureImpl( ScalarTypeId.BOOLEAN, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN}),
    				new SignatureImpl( ScalarTypeId.BOOLEAN, NAME, new int[] {ScalarTypeId.TIME, ScalarTypeId.TIME, ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN}),
    				new SignatureImpl( ScalarTypeId.TIME, NAME, new int[] {ScalarTypeId.STRING, ScalarTypeId.STRING, ScalarTypeId.TIME, ScalarTypeId.TIME}),
    				new SignatureImpl( ScalarTypeId.TIME, NAME, new int[] {ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE, ScalarTypeId.TIME, ScalarTypeId.TIME}),
    				new SignatureImpl( ScalarTypeId.TIME, NAME, new int[] {ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL, ScalarTypeId.TIME, ScalarTypeId.TIME}),
    				new SignatureImpl( ScalarTypeId.TIME, NAME, new int[] {ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP, ScalarTypeId.TIME, ScalarTypeId.TIME}),
    				new SignatureImpl( ScalarTypeId.TIME, NAME, new int[] {ScalarTypeId.INTEGER, ScalarTypeId.INTEGER, ScalarTypeId.TIME, ScalarTypeId.TIME}),
    				new SignatureImpl( ScalarTypeId.TIME, NAME, new int[] {ScalarTypeId.DATE, ScalarTypeId.DATE, ScalarTypeId.TIME, ScalarTypeId.TIME}),
    				new SignatureImpl( ScalarTypeId.TIME, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN, ScalarTypeId.TIME, ScalarTypeId.TIME}),
    				new SignatureImpl( ScalarTypeId.TIME, NAME, new int[] {ScalarTypeId.TIME, ScalarTypeId.TIME, ScalarTypeId.TIME, ScalarTypeId.TIME})
    			};
    		
    		
    		// Returns the same NAME as the instance's getName.
    		public String getName() 
    		{ 
    			return NAME; 
    		}
  
    		// Looks up the localized text for DESCRIPTION_KEY in the requested locale.
    		public String getDescription(Locale locale)
    		{
    			return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
    		}
    		
    		// Translates the SYSTEM category key into the requested locale.
    		public String getCategory(Locale locale)
    		{
    			return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);	
    		}
    		
    		// Returns the entry's own array, not a copy, so a caller that writes into it changes
    		// this entry's overloads.
    		public Signature[] getSignatures()
    		{ 
    			return signatures; 
    		}
    		
    		// The caller supplies retType after choosing a signature; queryContext is not used.
    		public com.torvevia.datafederator.server.engine.ExpressionNode getInstance( int retType, Collation collation, com.torvevia.datafederator.server.engine.ExpressionNode[] childs, QueryContext queryContext) 
    		throws LeSelectException 
    		{ 
    			return new FunctionValueIfElse( retType, collation, childs); 
    		}
    	}; 

    }


}
