package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.engine.executor.functions.FunctionEntry;
import com.torvevia.datafederator.server.engine.executor.functions.Signature;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class provides helper methods to work with Aggregate functions:
 * <ul>
 *   <li>Wrapper capability</li>
 *   <li>Incremental grouping</li>
 *   <li>...</li>
 * </ul>
 */
public class AggregateFunction {  

	public static final int AVG = 1;
	public static final int COUNT = 2;
	public static final int MIN = 3;
	public static final int MAX = 4;
	public static final int SUM = 5;
	
	private static final Map<String, FunctionEntry> AGGREGATE_FUNCTION_ENTRIES = new TreeMap<String, FunctionEntry>();
	
    private static final Map<String, Signature> AGGREGATE_FUNCTION_SIGNATURES = new  TreeMap<String, Signature>();
	
	public static final String AGGREGATE_FUNCTION_CATEGORY_KEY = "AGGREGATE_FUNCTION_CATEGORY";
	  
    
    static {
    	// Scratch array passed to toArray; with more than one signature in the list, toArray
    	// allocates a fresh array, so no entry shares this one.
    	Signature[] signatures = new Signature[1];
    	FunctionEntry aggregate;
    	List<Signature> signaturesAsList = new ArrayList<Signature>();
    	
    	//avg
    	signaturesAsList.add(new AggregateFunctionSignature(AVG, WrapperTypes.INTEGER, WrapperTypes.DECIMAL));
    	// Each signature is built from the aggregate id, the argument type code and the result
    	// type code; AVG and SUM map every accepted numeric input to result type 10.
    	signaturesAsList.add(new AggregateFunctionSignature(AVG, WrapperTypes.DECIMAL, WrapperTypes.DECIMAL));
    	signaturesAsList.add(new AggregateFunctionSignature(AVG, WrapperTypes.DOUBLE, WrapperTypes.DECIMAL));
    	
    	// The list is cleared after each entry is built, so every aggregate gets only its own
    	// signatures.
    	aggregate = new AggregateFunctionEntry(AVG, signaturesAsList.toArray(signatures));
    	// Entries are keyed by lower-case SQL name in a TreeMap, so iteration follows name order,
    	// not the order of the id constants.
    	AGGREGATE_FUNCTION_ENTRIES.put(aggregate.getName(), aggregate);
    	signaturesAsList.clear();
    	
    	//sum
    	signaturesAsList.add(new AggregateFunctionSignature(SUM, WrapperTypes.INTEGER, WrapperTypes.DECIMAL));
    	signaturesAsList.add(new AggregateFunctionSignature(SUM, WrapperTypes.DECIMAL, WrapperTypes.DECIMAL));
    	signaturesAsList.add(new AggregateFunctionSignature(SUM, WrapperTypes.DOUBLE, WrapperTypes.DECIMAL));
    	
    	aggregate = new AggregateFunctionEntry(SUM, signaturesAsList.toArray(signatures));
    	AGGREGATE_FUNCTION_ENTRIES.put(aggregate.getName(), aggregate);
    	signaturesAsList.clear();
    	
    	//min
    	signaturesAsList.add(new AggregateFunctionSignature(MIN, WrapperTypes.INTEGER, WrapperTypes.INTEGER));
    	// MIN and MAX keep the argument type as their result type, the same rule getResultType
    	// applies.
    	signaturesAsList.add(new AggregateFunctionSignature(MIN, WrapperTypes.DECIMAL, WrapperTypes.DECIMAL));
    	signaturesAsList.add(new AggregateFunctionSignature(MIN, WrapperTypes.DOUBLE, WrapperTypes.DOUBLE));
    	signaturesAsList.add(new AggregateFunctionSignature(MIN, WrapperTypes.BOOLEAN, WrapperTypes.BOOLEAN));
    	signaturesAsList.add(new AggregateFunctionSignature(MIN, WrapperTypes.STRING, WrapperTypes.STRING));
    	signaturesAsList.add(new AggregateFunctionSignature(MIN, WrapperTypes.DATE, WrapperTypes.DATE));
    	signaturesAsList.add(new AggregateFunctionSignature(MIN, WrapperTypes.TIME, WrapperTypes.TIME));
    	signaturesAsList.add(new AggregateFunctionSignature(MIN, WrapperTypes.TIMESTAMP, WrapperTypes.TIMESTAMP));
    	signaturesAsList.add(new AggregateFunctionSignature(MIN, WrapperTypes.NULL, WrapperTypes.NULL));
    	
    	aggregate = new AggregateFunctionEntry(MIN, signaturesAsList.toArray(signatures));
    	AGGREGATE_FUNCTION_ENTRIES.put(aggregate.getName(), aggregate);
    	signaturesAsList.clear();
    	
    	//max
    	signaturesAsList.add(new AggregateFunctionSignature(MAX, WrapperTypes.INTEGER, WrapperTypes.INTEGER));
    	signaturesAsList.add(new AggregateFunctionSignature(MAX, WrapperTypes.DECIMAL, WrapperTypes.DECIMAL));
    	signaturesAsList.add(new AggregateFunctionSignature(MAX, WrapperTypes.DOUBLE, WrapperTypes.DOUBLE));
    	signaturesAsList.add(new AggregateFunctionSignature(MAX, WrapperTypes.BOOLEAN, WrapperTypes.BOOLEAN));
    	signaturesAsList.add(new AggregateFunctionSignature(MAX, WrapperTypes.STRING, WrapperTypes.STRING));
    	signaturesAsList.add(new AggregateFunctionSignature(MAX, WrapperTypes.DATE, WrapperTypes.DATE));
    	signaturesAsList.add(new AggregateFunctionSignature(MAX, WrapperTypes.TIME, WrapperTypes.TIME));
    	signaturesAsList.add(new AggregateFunctionSignature(MAX, WrapperTypes.TIMESTAMP, WrapperTypes.TIMESTAMP));
    	signaturesAsList.add(new AggregateFunctionSignature(MAX, WrapperTypes.NULL, WrapperTypes.NULL));
    	
    	aggregate = new AggregateFunctionEntry(MAX, signaturesAsList.toArray(signatures));
    	AGGREGATE_FUNCTION_ENTRIES.put(aggregate.getName(), aggregate);
    	signaturesAsList.clear();
    	
    	//count
    	signaturesAsList.add(new AggregateFunctionSignature(COUNT, WrapperTypes.INTEGER, WrapperTypes.INTEGER));
    	// COUNT accepts every listed argument type and always returns type 1, matching
    	// getResultType.
    	signaturesAsList.add(new AggregateFunctionSignature(COUNT, WrapperTypes.DECIMAL, WrapperTypes.INTEGER));
    	signaturesAsList.add(new AggregateFunctionSignature(COUNT, WrapperTypes.DOUBLE, WrapperTypes.INTEGER));
    	signaturesAsList.add(new AggregateFunctionSignature(COUNT, WrapperTypes.BOOLEAN, WrapperTypes.INTEGER));
    	signaturesAsList.add(new AggregateFunctionSignature(COUNT, WrapperTypes.STRING, WrapperTypes.INTEGER));
    	signaturesAsList.add(new AggregateFunctionSignature(COUNT, WrapperTypes.DATE, WrapperTypes.INTEGER));
    	signaturesAsList.add(new AggregateFunctionSignature(COUNT, WrapperTypes.TIME, WrapperTypes.INTEGER));
    	signaturesAsList.add(new AggregateFunctionSignature(COUNT, WrapperTypes.TIMESTAMP, WrapperTypes.INTEGER));
    	signaturesAsList.add(new AggregateFunctionSignature(COUNT, WrapperTypes.NULL, WrapperTypes.INTEGER));
    	
    	aggregate = new AggregateFunctionEntry(COUNT, signaturesAsList.toArray(signatures));
    	AGGREGATE_FUNCTION_ENTRIES.put(aggregate.getName(), aggregate);
    	
    	// Signature keys join the function name with the type name of the first parameter, so two
    	// signatures of one function with the same argument type would overwrite each other.
    	Iterator<FunctionEntry> iter = AGGREGATE_FUNCTION_ENTRIES.values().iterator();
    	while(iter.hasNext()) {
    		aggregate = iter.next();
    		for(Signature sign : aggregate.getSignatures()) {
    			AGGREGATE_FUNCTION_SIGNATURES.put(sign.getName() + WrapperTypes.typeName(sign.getParameterType(0)), sign);
    		}
    	}
    }

	/**
	 * Iterates in name order; the backing map is filled only by the static block.
	 */
	public static Iterator<FunctionEntry> getAggregateFunctionEntryIterator() {
		return AGGREGATE_FUNCTION_ENTRIES.values().iterator();
	}

	/**
	 * Iterates in key order, meaning function name followed by argument type name.
	 */
	public static Iterator<Signature> getAggregateFunctionSignatureIterator() {
		return AGGREGATE_FUNCTION_SIGNATURES.values().iterator();
	}

    
    /**
     * Get the type (id) of the given sql function name. 
     * @param functionName The sql function name.
     */
    public static int getFunctionType( String functionName ) {
        // Matching ignores case; a null name throws NullPointerException, and an unknown name
        // returns -1 rather than throwing.
        if ( functionName.equalsIgnoreCase( "count" ) ) {
            return COUNT;
        }
        if ( functionName.equalsIgnoreCase( "max" ) ) {
            return MAX;
        }
        if ( functionName.equalsIgnoreCase( "min" ) ) {
            return MIN;
        }
        if ( functionName.equalsIgnoreCase( "avg" ) ) {
            return AVG;
        }
        if ( functionName.equalsIgnoreCase( "sum" ) ) {
            return SUM;
        }
        return -1;
    }

    /**
     * Fetches the sql name of the representation of the given aggregate function type.
     * 
     * @param type aggregate function type.
     */
    public static String getName( int type ) {
        // Inverse of getFunctionType for the five ids; any other value yields "unknown", which
        // also becomes the entry and signature name.
        switch ( type ) {
        case COUNT: return "count";
        case MAX: return "max";
        case MIN: return "min";
        case AVG: return "avg";
        case SUM: return "sum";
        default: return "unknown";
        }
    }
    
    /**
     * Key passed to FunctionDescriptionHelper for localized text; ids outside the five map to the
     * UNKNOWN key.
     */
    public static String getDescriptionKey( int type ) {
        switch ( type ) {
        case COUNT: return "DESCRIPTION_AGGREGATE_COUNT";
        case MIN: return "DESCRIPTION_AGGREGATE_MIN";
        case MAX: return "DESCRIPTION_AGGREGATE_MAX";
        case AVG: return "DESCRIPTION_AGGREGATE_AVG";
        case SUM: return "DESCRIPTION_AGGREGATE_SUM";
            
        default: return "DESCRIPTION_AGGREGATE_UNKNOWN";
        }
    }

    /**
     * AVG and SUM accept only type codes 3, 1 and 10 and always return 10; MIN and MAX pass the
     * argument type through; COUNT ignores its argument.
     */
    public static int getResultType( int aggFunction, int argumentType ) throws LeSelectException {
        switch ( aggFunction ) {
        case AggregateFunction.AVG:
            if ( argumentType != WrapperTypes.DOUBLE 
                    && argumentType != WrapperTypes.INTEGER
                    && argumentType != WrapperTypes.DECIMAL)
                throw new LeSelectException("aggregate AVG can be only applied to INTEGER, DOUBLE or DECIMAL data" );
            return WrapperTypes.DECIMAL;
        case AggregateFunction.COUNT:            
            return WrapperTypes.INTEGER;
        case AggregateFunction.SUM:
            if ( argumentType != WrapperTypes.DOUBLE 
                    && argumentType != WrapperTypes.INTEGER
                    && argumentType != WrapperTypes.DECIMAL)
                throw new LeSelectException("aggregate SUM can be only applied to INTEGER, DOUBLE or DECIMAL data" );
            return WrapperTypes.DECIMAL;
        case AggregateFunction.MIN:            
        case AggregateFunction.MAX:            
            return argumentType;
        default:
            throw new LeSelectException( "Unknown aggregate" ); 
        }
    }
    
    /**
     * For a given aggregate function, if cast is needed on the operand, indicates
     * the cast function that is necessary.
     *  
     * @param aggFunction The aggregate function to check
     * @param argumentType The operand's type 
     * @return the id representing the cast function
     */
    public static int getCastFunction( int aggFunction, int argumentType ) {
        // Only AVG, SUM and COUNT request a cast on the operand; -1 means none is needed.
        switch ( aggFunction ) {
        case AggregateFunction.AVG:
            //TODO: avg with operand type not numeric. 
                return ComposedFunction.CASTDECIMAL_FCT_ID;
        case AggregateFunction.COUNT:            
            return ComposedFunction.CASTINTEGER_FCT_ID;
        case AggregateFunction.SUM:
             // TODO: sum with operand type not numeric. 
                return ComposedFunction.CASTDECIMAL_FCT_ID;
        default:
            return -1; 
        }
    }


    /**
     * Must agree with getResultType: the same aggregates reject the same argument types, so both
     * calls fail together.
     */
    static public int getResultSize( int aggFunction, int argumentType, int argumentSize, int argumentScale ) throws LeSelectException {
        switch ( aggFunction ) {
        case AggregateFunction.AVG:
            if ( argumentType != WrapperTypes.DOUBLE 
                    && argumentType != WrapperTypes.INTEGER
                    && argumentType != WrapperTypes.DECIMAL)
                throw new LeSelectException("aggregate AVG can be only applied to INTEGER, DOUBLE or DECIMAL data" );
            return LSJdbcHelper.getAvgDecimalPrecision( argumentType, argumentSize, argumentScale );
        case AggregateFunction.COUNT:            
            // COUNT's precision depends only on its fixed result type 1, never on the argument.
            return LSJdbcHelper.wrapperTypePrecision( WrapperTypes.INTEGER, -1 );
        case AggregateFunction.SUM:
            if ( argumentType != WrapperTypes.DOUBLE 
                            && argumentType != WrapperTypes.INTEGER
                            && argumentType != WrapperTypes.DECIMAL)
                        throw new LeSelectException("aggregate SUM can be only applied to INTEGER, DOUBLE or DECIMAL data" );
            return LSJdbcHelper.getSumDecimalPrecision( argumentType, argumentSize, argumentScale );
        case AggregateFunction.MIN:            
        case AggregateFunction.MAX:            
            return argumentSize;
        default:
            throw new LeSelectException( "Unknown aggregate" ); 
        }
    }
    
    /**
     * Mirrors getResultSize case for case; changing the accepted types in one without the other
     * makes size and scale disagree.
     */
    static public int getResultScale( int aggFunction, int argumentType, int argumentSize, int argumentScale ) throws LeSelectException {
        switch ( aggFunction ) {
        case AggregateFunction.AVG:
            if ( argumentType != WrapperTypes.DOUBLE 
                    && argumentType != WrapperTypes.INTEGER
                    && argumentType != WrapperTypes.DECIMAL)
                throw new LeSelectException("aggregate AVG can be only applied to INTEGER, DOUBLE or DECIMAL data" );
            return LSJdbcHelper.getAvgDecimalScale( argumentType, argumentSize, argumentScale );
        case AggregateFunction.COUNT:            
            return LSJdbcHelper.wrapperTypeScale( WrapperTypes.INTEGER, -1 );
        case AggregateFunction.SUM:
            if ( argumentType != WrapperTypes.DOUBLE 
                            && argumentType != WrapperTypes.INTEGER
                            && argumentType != WrapperTypes.DECIMAL)
                        throw new LeSelectException("aggregate SUM can be only applied to INTEGER, DOUBLE or DECIMAL data" );
            return LSJdbcHelper.getSumDecimalScale( argumentType, argumentSize, argumentScale );
         case AggregateFunction.MIN:            
         case AggregateFunction.MAX:            
             return argumentScale;            
        default:
            throw new LeSelectException( "Unknown aggregate" ); 
        }
    }
    
    /**
     * Aggregates whose value changes when duplicate rows are added; MIN and MAX are absent because
     * duplicates cannot move an extremum.
     */
    private static final int[] DUPLICATE_SENSITIVE = 
        new int[] { AVG, COUNT, SUM };
    
    /**
     * @param aggFunction Aggregate function
     * @return true if the aggregate function is duplicate sensitive, false otherwise.<br/>
     * An aggregate function is <strong>duplicate sensitive</strong> if it changes 
     * its return value when there are additional duplicate rows within the specified 
     * set.
     */
    public static final boolean isDuplicateSensitive( int aggFunction ) {
        for ( int i = 0; i < DUPLICATE_SENSITIVE.length; i++ ) {
            if ( aggFunction == DUPLICATE_SENSITIVE[ i ] )
                return true;
        }
        return false;
    }
    
    /**
     * For a given aggregate function, indicate if the Incremental
     * is allowed for horizontal grouping or not. <br/>
     * The max, min aren't duplicate sensitive so allowed for horizontal grouping.
     * @param aggregateFunction aggregate function
     * @param withDistinct <code>true</code> if there are distinct keyword, 
     *        <code>false</code> otherwise
     * @return <code>true</code> incremental can be granted for horizontal grouping
     *         <code>false</code> otherwise
     */
    static public final boolean isICUponHorizontalGrouping( int aggregateFunction, 
                                                           boolean withDistinct ) {
        // DISTINCT COUNT and DISTINCT SUM cannot be combined from partial groups, since the same
        // value may appear in several partials; AVG returns false because it must first be
        // decomposed.
        switch (aggregateFunction) {
        case AggregateFunction.COUNT:
            return withDistinct ? false : true;
        case AggregateFunction.MIN:            
        case AggregateFunction.MAX:
            return true;
        case AggregateFunction.SUM:
            return withDistinct ? false : true;
        default:
            return false;
        }
    }
    
    /**
     * When reducing a grouping sets, can the aggregate function be used in 
     * the incremental query?
     * @param aggregateFunction aggregate function
     * @param withDistinct <code>true</code> if there are distinct keyword, 
     *        <code>false</code> otherwise
     * @return <code>true</code> if the aggregate function can be incremental
     *         <code>false</code> otherwise
     */
    static public final boolean isICUponGroupingSetReduction( int aggregateFunction, 
                                                              boolean withDistinct ) {
        // Uses the same rule as isICUponHorizontalGrouping; keep the two in step.
        switch (aggregateFunction) {
        case AggregateFunction.COUNT:
            return withDistinct ? false : true;
        case AggregateFunction.MIN:            
        case AggregateFunction.MAX:
            return true;
        case AggregateFunction.SUM:
            return withDistinct ? false : true;
        default:
            return false;
        }
    }

    /**
     * Indicate if a transformation to preserve "null" values has to be applied on 
     * the aggregated values.<br/>
     * Example (suppose that c2 is "null"):<br/>
     *  <li>
     *      <code>select count(c1), count(c2)</code><br/>
     *      with this aggregation  c2 will never give null => then transformation has 
     *          to be applied.
     *  </li>
     *  <li>
     *      <code>select max(c1), max(c2)</code><br/>
     *      with this aggregation an information will be give if the group is null 
     *      or not
     *  </li>
     * 
     * @param aggregateFunction
     * @return <code>true</code> transformation to null transformation to preserve null
     *         <code>false</code> otherwise
     */
    static public final boolean isNullPreserving( int aggregateFunction ) {
        // Only COUNT returns a non-null value for an all-null group, so only COUNT needs the null
        // transformation; unknown ids default to true.
        switch (aggregateFunction) {
        case AggregateFunction.COUNT:
            return false;
        case AggregateFunction.MIN:            
        case AggregateFunction.MAX:
        case AggregateFunction.SUM:
            return true;
        default:
            return true;
        }
    }    
    

    /**
     * throw an exception if the aggregate function does not have a 
     * aggregate function whose domain is null (like count( c1 )) then it is 
     * possible to transform null with the given function 
     * scalar function to apply on the argument <br/>
     * example for c3 is null:
     * <br/><code>select count( c1 ), count( c2 ), count( c3 )</code><br/>
     * count( c3 ) => count( null2one( c3 ) )<br/>
     * with c3 the mapping become null map to 1 non-null map to 1<br/>
     * so count( null2one( c3 ) ) => count( c3 )
     * @param aggregateFunction The aggregate function
     * @return The scalar function to transform a null value.
     * @throws LeSelectException if the aggregate does not the domain admit null
     */
    static public final int getNullTransformationFunction( int aggregateFunction ) throws LeSelectException {
        // Only COUNT has a null transformation; any other aggregate raises error 10401, so check
        // isNullPreserving first.
        if ( aggregateFunction == COUNT )
            return 3;
        throw new LeSelectException("AGGREGAT " + aggregateFunction + " does" +
                    " not need null transformation ", 
                10401);
    }
    
    /**
     * throw an exception if the aggregate function does not have a 
     * aggregate function whose when attibute is null and there is only a 
     * single line (like count( c1 )) then it is 
     * possible to transform  <br/>
     * example for c3 is null:
     * <br/><code>select count( c1 ), count( c2 ), count( c3 )</code><br/>
     * count( c3 ) => count( null2one( c3 ) )<br/>
     * with c3 the mapping become null map to 1 non-null map to 0<br/> as count(c1) = 1
     * @param aggregateFunction The aggregate function
     * @return The scalar function to transform a null value.
     * @throws LeSelectException if the aggregate does not 
     */
    static public final int getNullTransformationOnSingleValueFunction( int aggregateFunction ) throws LeSelectException {
        // Like getNullTransformationFunction but for the single-row case; again only COUNT is
        // accepted.
        if ( aggregateFunction == COUNT )
            return 1;
        throw new LeSelectException("AGGREGAT " + aggregateFunction + " does" +
                " not need null transformation ", 
            10401);
    }

    /**
     * Derive the equivalent incremental aggregate function for the 
     * given parameter
     * @param aggregateFunction The aggregate function to transform in incremental
     * @param withDistinct <code>true</code> if there are distinct keyword,
     *                     <code>false</code> otherwise
     * @return The incremental aggregate function
     * @throws LeSelectException If the incremental query is not a rule
     *                               related to this aggregate function
     *                               in the product. 
     */
    static public final int deriveIncrementalFunction( int aggregateFunction,
                                                       boolean withDistinct )
                                                        throws LeSelectException {
        // A partial COUNT or SUM is combined by summing the partials; for example counts 3 and 4
        // from two partials give 7.
        if ((aggregateFunction==AggregateFunction.COUNT) ||  
            (aggregateFunction==AggregateFunction.SUM)) {
            if ( ! withDistinct ) {
            	// sum( COUNT ( C1 ) )  <=> COUNT ( C1 ) 
            	// sum( SUM   ( C1 ) )  <=> SUM   ( C1 ) 
                return AggregateFunction.SUM;
            } else {
                // Partial distinct sets may overlap, so summing them would count shared values
                // twice.
                throw new LeSelectException("AGGREGAT " + aggregateFunction + 
                                        "With Distinct does" +
                                        " not support incremental grouping", 
                                        10401);
            }
        } else if ((aggregateFunction==AggregateFunction.MAX) ||
                   (aggregateFunction==AggregateFunction.MIN)) {
        	// max( MIN ( C1 ) )  <=> MIN ( C1 )
        	// min( MAX ( C1 ).)  <=> MAX ( C1 )
            // derived function will be the same as this one 
            return aggregateFunction;
        } else {
            // AVG falls through here: it has to be decomposed before incremental grouping.
            throw new LeSelectException("AGGREGAT " + aggregateFunction + " not" +
                                    " supported incremental grouping",
                                    10401);
        }
    }
    
    /**
     * Derive the equivalent incremental aggregate function to apply after Incremental Query 
     * for the given parameter (currently only with COUNT capability)
     * @param aggregateFunction The aggregate function to transform
     *  when an incremental query is applied
     * @param withDistinct <code>true</code> if there are distinct keyword,
     *                     <code>false</code> otherwise
     *
     * @return The incremental post function or -1 if no post treatment is required
     * @throws LeSelectException If the incremental query is not a rule
     *                               related to this aggregate function
     *                               in the product. 
     */
    static public final int deriveIncrementalPostFunction( int aggregateFunction,
                                                           boolean withDistinct )
                                                            throws LeSelectException {
        // withDistinct is not consulted; COUNT always gets post function 3 and every other
        // aggregate gets -1.
        if ( aggregateFunction == AggregateFunction.COUNT) {
            return 3;
        } else {
          return -1; 

        }

    }
    
    /**
     * Indicates that the aggregate function needs a decomposition formula
     * to be pushed.<br>
     * Example: "avg(x)" may be decomposed in "sum(x) / count(x)", and the
     * "sum" and the "count" aggregates may be pushed independently
     *  
     * @param aggregateFunction The aggregate function to transform
     * @return boolean indicating if the aggregate function has a decomposition formula
     */
    static public boolean needDecompositionBeforePushing( int aggregateFunction )
    {
    	// Only AVG is rebuilt from other aggregates; see getDecompositionFormula.
    	switch (aggregateFunction) {
        case AVG:
            return true;
        default:
            return false;
        }    	
    }
    
    /**
     * Indicates that an aggregate function needs a post treatment when rewriting a query containing it. 
     * @param aggregateFunction The aggregate function to transform
     * @return boolean indicating if the aggregate function needs a post treatment
     */
    static public boolean needPostTreatmentOnRewriting( int aggregateFunction )
    {
    	// Only COUNT is flagged, matching deriveIncrementalPostFunction, which gives a post
    	// function only for COUNT.
    	switch (aggregateFunction) {
        case COUNT:
            return true;
        default:
            return false;
        }    	
    }

    
    /**
     * Returns the aggregate functions composing the decomposition formula
     * to be pushed inside the query: the analyser modifies the query 
     * (modifying the aggregates in the SELECT list and adding a new
     * expression just after in the SELECT list) so that the new expression
     * calculates the initial aggregate:<br>
     * Example: "avg(x)" is duplicated in the SELECT list, and is replaced
     * by "count(x)" and "sum(x)"; an additionnal expression is added with "x / y" 
     * (and post-aggregated later on).
     * 
     * @param aggregateFunction The aggregate function to transform
     * @return an array containing the decomposition formula (may be empty for identity,
     *             may be 3 elements for "x/y+z" formula...). returns null if none.
     */
    static public int[] getDecompositionFormula( int aggregateFunction )
    {
    	switch (aggregateFunction) {
        case AVG:
        	// The layout is COUNT, SUM, COUNT, three entries for an AVG; callers that index into
        	// it depend on this exact order.
        	int[] formula = new int[3];
        	formula[0] = COUNT;
        	formula[1] = SUM;
        	formula[2] = COUNT;
            return formula;
        default:
            return null;
        }    
    }


	static public int getEquivalentFunctionOnSingleValue(
			int aggregateFunction)
			throws LeSelectException {
		// Only COUNT has a replacement on a single value (1); the other four return -1, and
		// unknown ids throw.
		switch (aggregateFunction) {
		case COUNT:
			return ComposedFunction.DENULLIFY_FCT_ID;
		case SUM:
		case AVG:
		case MIN:
		case MAX:
		    return -1;
		default:
			throw new LeSelectException("AGGREGAT " + aggregateFunction + " not" +
				" supported for equivalent function",
				10401);
		}
	}

	/**
	 * Aggregate used to recombine already grouped values: COUNT becomes SUM over the partial
	 * counts, while SUM, MIN and MAX stay the same; AVG is rejected.
	 */
	static public final int derivePostGroupingAggFunc(
			int aggregateFunction) throws LeSelectException {
		switch (aggregateFunction) {
			case COUNT : // count( C1 ) x. COUNT( sum( X ) ) group by y =>
						 // COUNT (count( X ) group by y, y ))
				return SUM;
			case SUM : // sum( sum( X ) ) group by y => sum (sum (X), y)
				return SUM;
			case MIN :
				return MIN;
			case MAX :
				return MAX;
			default :
				throw new LeSelectException("AGGREGAT " + aggregateFunction + " not" +
					" supported for post grouping",
					10401);
		}
	}	
	

}
