/*
 * Forwards each operation and table name to DefaultUpdateFragment with the temporary flag forced
 * to false, dropping the caller's value.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.UpdateFragment;

/**
 * <p>
 * MaxDB UpdateFragment implementation.
 * <p>
 */
public class MaxDBUpdateFragment extends DefaultUpdateFragment
{

	@Override
	public void setOperation(UpdateFragment.Operation operation, String tableName, boolean temporary) {
		super.setOperation(operation, tableName, false);
	}
}
