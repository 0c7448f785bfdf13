package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.SubQueryFragment;

/**
 * Partial implementation of the <code>SubQueryFragment</code> interface.
 * <p>
 * This uses the ANSI pair of delimiters by default.
 *
 */
public class DefaultSubQueryFragment implements SubQueryFragment
{

	/**
	 * Constructs an DefaultSubQueryFragment.
	 */
	public DefaultSubQueryFragment() {

		super();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPrefixString() {

		// A subquery is wrapped as "(" query ")".
		return "(";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSuffixString() {

		return ")";
	}

}
