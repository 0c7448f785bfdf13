/*
 * Implements NOT BETWEEN by reusing the BETWEEN node's evaluation and flipping each typed
 * comparison it relies on. The comparisons cover int, double, decimal, boolean, collated string,
 * timestamp, date and time operands. The right child is an interval node that holds both bounds.
 * The translated form unpacks that interval into three operands and passes them to the
 * translator's NOT BETWEEN builder.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * This class implements the NOT BETWEEN ... AND ... operator for column
 * expressions.
 */
public class NotBetweenNode extends BetweenNode
{
	/**
	 * Each compare override returns the negation of the inherited check on the same value and
	 * bounds, so the result is true exactly when BetweenNode's comparison is false.
	 */
	protected boolean compare(int o, int l, int r)
	{
		return !super.compare(o, l, r);
	}

	protected boolean compare(double o, double l, double r)
	{
		return !super.compare(o, l, r);
	}

	protected boolean compare(BigDecimal o, BigDecimal l, BigDecimal r)
	{
		return !super.compare(o, l, r);
	}

	protected boolean compare(boolean o, boolean l, boolean r)
	{
		return !super.compare(o, l, r);
	}

	/**
	 * The collation is passed through unchanged, so the negated string result uses the same
	 * ordering that BETWEEN would use.
	 */
	protected boolean compare(String o, String l, String r,
			Collation collation)
	{
		return !super.compare(o, l, r, collation);
	}

	protected boolean compare(Timestamp o, Timestamp l, Timestamp r)
	{
		return !super.compare(o, l, r);
	}

	protected boolean compare(Date o, Date l, Date r)
	{
		return !super.compare(o, l, r);
	}

	protected boolean compare(Time o, Time l, Time r)
	{
		return !super.compare(o, l, r);
	}

	/**
	 * All state, including the interval child and the compare type, is set up by BetweenNode's
	 * constructor.
	 */
	public NotBetweenNode(ExpressionNode left, ExpressionNode interval, int compareType, Collation compareCollation) throws LeSelectException
	{
		super(left, interval, compareType, compareCollation);
	}
	
    public String toString(String[] variableNames)
	{
		// The interval child is printed as a whole, so its own toString decides how the bounds
		// appear.
		return "(" + left.toString(variableNames) + " not between "
				+ right.toString(variableNames) + ")";
	}
    
	@Override
    public String toString(WrapperExpressionTranslator wrapperTranslator, String[] variableNames) throws WrapperException
    {
		// right must be an IntervalNode, otherwise these casts throw ClassCastException. Its left
		// and right children are the lower and upper bounds, and the types, translated strings and
		// metadata arrays all follow the order value, lower, upper.
		return wrapperTranslator.notBetweenToString(
				                                       new int[]{left.getOutputType(),
						                                     ((AbstractBinaryNode)right).left.getOutputType(),
						                                     ((AbstractBinaryNode)right).right.getOutputType()},
						                               new String[]{left.toString(wrapperTranslator, variableNames),
								                                    ((IntervalNode)right).toStringInf(wrapperTranslator, variableNames),
								                                    ((IntervalNode)right).toStringSup(wrapperTranslator, variableNames)
                                                                   },
                                      new WrapperExpressionMetaData[]{left, ((AbstractBinaryNode)right).left, ((AbstractBinaryNode)right).right}
                                  );
    }


    /**
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#getNodeType()
     */
    public ExpressionNode.ExpressionNodeType getNodeType()
    {
        return ExpressionNode.ExpressionNodeType.NOT_BETWEEN;
    }

}
