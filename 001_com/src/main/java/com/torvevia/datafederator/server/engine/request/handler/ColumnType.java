package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;

/**
 * A column of the result of a request handler: its name and wrapper type. A size, precision or
 * scale of -1 means the default one of the type.
 */
public class ColumnType {

	private String name;

	private int type;

	private int size;

	private int precision;

	private int scale;

	public ColumnType(String name, int type, int size, int precision, int scale) {
		this.name = name;
		this.type = type;
		this.size = size;
		this.precision = precision;
		this.scale = scale;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getSize() {
		// Size, precision and scale go through LSJdbcHelper together with the type, which turns
		// the stored -1 into the type's default.
		return LSJdbcHelper.wrapperTypeColumnSize(type, size);
	}

	public int getPrecision() {
		return LSJdbcHelper.wrapperTypePrecision(type, precision);
	}

	public int getScale() {
		return LSJdbcHelper.wrapperTypeScale(type, scale);
	}

	public int getDisplaySize() {
		// Derived from the stored size, not from getSize().
		return LSJdbcHelper.wrapperTypeColumnDisplaySize(type, size);
	}
}
