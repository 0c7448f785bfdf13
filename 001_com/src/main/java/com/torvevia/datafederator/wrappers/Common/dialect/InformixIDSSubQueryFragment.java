/*
 * Wraps subqueries for Informix IDS as TABLE (MULTISET( query )) instead of plain parentheses; the
 * prefix and suffix are fixed strings.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.SubQueryFragment;

public class InformixIDSSubQueryFragment implements SubQueryFragment
{

	/**
	 * Constructs an InformixIDSSubQueryFragment.
	 */
	public InformixIDSSubQueryFragment() {
		super();
	}

	@Override
	public String getPrefixString() {
		return "TABLE (MULTISET(";
	}

	@Override
	public String getSuffixString() {
		return "))";
	}
}
