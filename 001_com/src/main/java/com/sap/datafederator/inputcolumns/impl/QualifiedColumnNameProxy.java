/*
 * Adapts the engine's QualifiedColumnName to the IQualifiedColumnName interface so validation
 * results can be returned as that type; both overrides delegate unchanged to the superclass.
 */
package com.sap.datafederator.inputcolumns.impl;

import com.torvevia.datafederator.server.engine.QualifiedColumnName;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.sap.datafederator.inputcolumns.IQualifiedColumnName;

public class QualifiedColumnNameProxy extends QualifiedColumnName implements IQualifiedColumnName {

	public QualifiedColumnNameProxy(QualifiedName qualifiedName, String tableAlias, String columnName) {
		super(qualifiedName, tableAlias, columnName);
	}

	@Override
	public String getAlias() {
		return super.getAlias();
	}

	@Override
	public String getColumnName() {
		return super.getColumnName();
	}
}
