/*
 * Tests whether a value lies inside an inclusive interval and writes the outcome into a reused
 * boolean holder. The right child must be an IntervalNode, because the interval's lower and upper
 * bound holders are read from it after wiring. compareType, fixed at construction, picks the typed
 * compare overload that compute uses. Any null among the value and the two bounds makes the result
 * null, and an unsupported type code raises an internal error.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class BetweenNode extends AbstractBinaryNode
{
    /**
     * Result holder, created in connectOutputHolders and refilled by each compute.
     */
    private BooleanHolder value;
    /**
     * Holders of the tested value and of the interval's lower and upper bounds, read by compute.
     */
    private ValueHolder leftValue, infValue, supValue;
    private int compareType;
    /**
     * Used only by the string comparison.
     */
    private Collation compareCollation;

    protected boolean compare(int o, int l, int r) {
        return (o >= l) && (o <= r);
    }

    protected boolean compare(double o, double l, double r) {
        return (o >= l) && (o <= r);
    }

    protected boolean compare(BigDecimal o, BigDecimal l, BigDecimal r) {
        return (o.compareTo(l) >= 0) && (o.compareTo(r) <= 0);
    }

    /**
     * Orders false before true: the result is true when o and l are both false or when o and r are
     * both true. For l=false, r=true any o passes; for l=true, r=false no o passes.
     */
    protected boolean compare(boolean o, boolean l, boolean r) {
        return (!o & !l) | (o & r);
    }

    protected boolean compare(String o, String l, String r, Collation collation) {
        return (collation.compare(o, l) >= 0) && (collation.compare(o, r) <= 0);
    }
    
    /**
     * Both ends are inclusive, since equality is tested alongside after and before.
     */
    protected boolean compare(Timestamp o, Timestamp l, Timestamp r) {
        return (o.equals(l) || o.after(l)) && (o.equals(r) || o.before(r));
    }

    protected boolean compare(Date o, Date l, Date r) {
        return (o.equals(l) || o.after(l)) && (o.equals(r) || o.before(r));
    }

    protected boolean compare(Time o, Time l, Time r) {
        return (o.equals(l) || o.after(l)) && (o.equals(r) || o.before(r));
    }

    /**
     * Creates a new BetweenNode object with the specified terms to compare
     *
     * @param term the first term of the comparison
     * @param interval full between interval.
     * @param compareType comparison type (date, datetime, string, number)
     * @param compareCollation comparison collation (if comparison type is string)
     * @throws LeSelectException
     */
    public BetweenNode(ExpressionNode term, ExpressionNode interval, int compareType, Collation compareCollation)
        throws LeSelectException
    {
        // result type 2: boolean
        super(term, interval, WrapperTypes.BOOLEAN);
        // Both are stored as given; the collation is read only when compareType selects string
        // comparison.
        this.compareType = compareType;
        this.compareCollation = compareCollation;
    }

	/**
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#connectOutputHolders(com.torvevia.datafederator.server.engine.executor.holders.ValueHolder[])
	 */
    @Override
	public ValueHolder connectOutputHolders(ValueHolder[] terms) throws LeSelectException{
    	   	
        leftValue =left.connectOutputHolders(terms);
        // The interval's own output holder is ignored, since only its bound holders are needed.
        right.connectOutputHolders(terms);
        // Bound holders can be read only after the interval has been wired in the line above.
        infValue = ((IntervalNode)right).getInfValue();
        supValue = ((IntervalNode)right).getSupValue();
                        
        this.value = new BooleanHolder();

        return this.value;
	}
	
	/**
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#compute()
	 */
    @Override
	public void compute() throws LeSelectException{
        left.compute();
        right.compute();
    	
        // If the value or either bound is null, the test is unknown: null result, value false.
        if (leftValue.isNull || infValue.isNull || supValue.isNull) {
        	value.isNull = true;
        	value.value = false;
        } 
        else {
        	value.isNull = false;
        	// type codes: 1 int, 2 boolean, 3 double, 4 string, 6 datetime, 7 time, 8 date, 10 decimal
        	switch (compareType) {
        	// Each case reads all three holders in the same typed form, so all operands must match
        	// compareType.
        	case WrapperTypes.DATE:
        	    value.value = compare(leftValue.dateValue(), infValue.dateValue(), supValue.dateValue());
        	    break;
        	case WrapperTypes.TIMESTAMP:
            	value.value = compare(leftValue.timestampValue(), infValue.timestampValue(), supValue.timestampValue());
            	break;
        	case WrapperTypes.DECIMAL:
            	value.value = compare(leftValue.decimalValue(), infValue.decimalValue(), supValue.decimalValue());
            	break;
        	case WrapperTypes.STRING:
           	    value.value = compare(leftValue.stringValue(), infValue.stringValue(), supValue.stringValue(), compareCollation);
           	    break;
        	case WrapperTypes.TIME:
           	    value.value = compare(leftValue.timeValue(), infValue.timeValue(), supValue.timeValue());
           	    break;
        	case WrapperTypes.INTEGER:
            	value.value = compare(leftValue.intValue(), infValue.intValue(), supValue.intValue());
            	break;
        	case WrapperTypes.DOUBLE:
            	value.value = compare(leftValue.doubleValue(), infValue.doubleValue(), supValue.doubleValue());
            	break;
        	case WrapperTypes.BOOLEAN:
        		value.value = compare(leftValue.booleanValue(), infValue.booleanValue(), supValue.booleanValue());
        		break;
        	default:
        		// Reached for any type code outside the eight cases above.
        		throw  new LeSelectInternalException("Internal error");
        	}
        }				
	}
	
	/**
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#toString(java.lang.String[])
	 */
    @Override
	public String toString(String[] columnNames){
        return "(" + left.toString(columnNames) + " between "  + right.toString(columnNames) + ")";
	}
	
	/**
	 * Translates this expression with the given wrapper translator.
	 */
    @Override
	public String toString(WrapperExpressionTranslator wrapperTranslator, String[] columnNames) throws WrapperException{
    	//get types of operands
    	int []operandTypes=new int[3];
    	
    	operandTypes[0]=left.getOutputType();
    	// The interval is cast to AbstractBinaryNode to reach its bound children, so it must be
    	// both an IntervalNode and a binary node.
    	operandTypes[1]=((AbstractBinaryNode)right).left.getOutputType();
    	operandTypes[2]=((AbstractBinaryNode)right).right.getOutputType();
    	//get expression operands
    	String []operands=new String[3];
    	operands[0]=left.toString(wrapperTranslator,columnNames);
    	// Bounds are translated separately, so the translator gets three operands instead of one
    	// interval string.
    	operands[1]=((IntervalNode)right).toStringInf(wrapperTranslator,columnNames);
    	operands[2]=((IntervalNode)right).toStringSup(wrapperTranslator,columnNames);
    	//get operand metadata
    	WrapperExpressionMetaData []operandInfos=new  WrapperExpressionMetaData[3];
		operandInfos[0]=left;
		operandInfos[1]=((AbstractBinaryNode)right).left;
		operandInfos[2]=((AbstractBinaryNode)right).right;

    	// Types, translated strings and metadata are all in the same order: tested value, lower
    	// bound, upper bound.
    	return wrapperTranslator.betweenToString(operandTypes, operands,operandInfos);
	}		

    /**
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#getNodeType()
     */
	public ExpressionNodeType getNodeType()
	{
		return ExpressionNodeType.BETWEEN;
	}
	
	/**
	 * return the "between" variable node
	 * @return the "between" variable node
	 */
	public VariableNode getVariable(){
		// Holds only when the tested term is a VariableNode; for any other term the cast throws
		// ClassCastException.
		return (VariableNode) left;
	}
	
	/**
	 * return the interval node
	 * @return the interval node
	 */
	public IntervalNode getInterval(){
		return (IntervalNode) right;
	}
}
