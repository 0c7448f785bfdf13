/*
 * Select fragment whose projection override passes each call straight to DefaultSelectFragment and
 * adds no behaviour of its own.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.DefaultSelectFragment;

/**
 * <code>SelectFragment</code> for SAP NetWeaver BI.
 */

public class SapNWBISelectFragment extends DefaultSelectFragment {
	@Override
	public void addProjection(String expression, String alias) {
		super.addProjection(expression, alias);
	}
}
