package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.OrderByFragment;

/**
 * Partial implementation of the <code>OrderByFragment</code> interface.
 * <p>
 * This just manages the string representation of the order by statement.
 *
 */
class DefaultOrderByFragment implements OrderByFragment
{

	/**
	 * Return the string to return in order to order by a column asc.
	 *
	 * @return "ASC"
	 */
	protected String getAscendingFragment() {
		return "ASC";
	}

	/**
	 * Return the string to return in order to order by a column desc.
	 *
	 * @return "DESC"
	 */
	protected String getDescendingFragment() {
		return "DESC";
	}

	/**
	 * Constructs an DefaultOrderByFragment instance.
	 */
	DefaultOrderByFragment() {

		// The prefix is written up front, so a fragment with no columns returns "ORDER BY " alone.
		fragment.append("ORDER BY ");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addColumn(String columnId, boolean ascending) {

		// first suppresses the comma before the first column, giving for example "ORDER BY a ASC,
		// b DESC".
		if (first) {
			first = false;
		} else {
			fragment.append(", ");
		}
		fragment.append(columnId);
		fragment.append(" ");
		if (ascending) {
			fragment.append(getAscendingFragment());
		} else {
			fragment.append(getDescendingFragment());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFragmentString() {

		return fragment.toString();
	}

	/**
	 * The ORDER BY statement in the form of a <code>String</code>
	 */
	private StringBuffer fragment = new StringBuffer();

	/**
	 * A <code>boolean<code> to detect if the ORDER BY clause is emepty.
	 */
	private boolean first = true;

}
