package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.JoinFragment;

/**
 * Partial implementation of the <code>JoinFragment</code> interface.
 * <p>
 * This implementation manages the parts and builds them into the string representation for use.
 *
 */
public abstract class DefaultJoinFragment implements JoinFragment
{

	/**
	 * The FROM part of the join fragment
	 */
	protected StringBuffer fromPart = new StringBuffer();

	/**
	 * The WHERE part of the join fragment
	 */
	protected StringBuffer wherePart = new StringBuffer();

	/**
	 * The join type represented by this join fragment
	 */
	private int joinType;

	/**
	 * Constructs a DefaultJoinFragment.
	 *
	 * @param joinType	The type of join to be represented by this fragment.
	 */
	public DefaultJoinFragment(int joinType) {

		// The type is fixed for the fragment's lifetime, and getJoinType is final, so subclasses
		// cannot change it.
		this.joinType = joinType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getJoinType() {

		return joinType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFromFragmentString() {

		return fromPart.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getWhereFragmentString() {

		// Nothing shown writes wherePart; it stays empty unless a subclass appends to it.
		return wherePart.toString();
	}

}
