/*
 * Wraps a QueryNodeMetadata as a ResultType. Count, type, name, table, size and scale pass through
 * unchanged, while display size and precision are computed by LSJdbcHelper from the column's type
 * and size. The only state is the wrapped reference, so the object reflects any later change to
 * that metadata.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryNodeMetadata;
import com.torvevia.datafederator.server.engine.ResultType;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/**
 * @pattern Adapter
 * Adapts the QueryNodeMetadata an existing wrapper interface.
 * Used to benefit from the provided metadata conveniences methods with handling of type instead
 * of having to rewrite them here.
 */
public class ResultTypeImpl
implements ResultType
{
	private QueryNodeMetadata metaData;

	public ResultTypeImpl(QueryNodeMetadata metaData)
	{
		this.metaData = metaData;
	}

	@Override
	public int getColumnCount()
	{
		return metaData.getColumnCount();
	}

	@Override
	public int getColumnType(int index)
	{
		return metaData.getColumnType(index);
	}

	@Override
	public String getColumnName(int index)
	{
		return metaData.getColumnName(index);
	}

	@Override
	public QualifiedName getColumnTable(int index)
	{
		return metaData.getColumnTable(index);
	}

	/**
	 * Writes one line per column: the prefix, the name, the wrapper type name and the table.
	 * Unlike QueryNodeMetadataImpl, it adds no position number and no binding mark.
	 */
	public String toString(String prefix) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < metaData.getColumnCount(); i++) {
			sb.append(prefix);
			sb.append(metaData.getColumnName(i));
			sb.append(": ");
			// A type code that LSJdbcHelper rejects does not stop the listing. The message is
			// traced and "!UNKNOWN TYPE!" is written in place of the type name.
			try {
                sb.append(LSJdbcHelper.wrapperTypeName(metaData.getColumnType(i)));
            } catch (LeSelectException e) {
                TraceLog.S(e.getMessage());
                sb.append("!UNKNOWN TYPE!");
            }
			sb.append(" [");
			sb.append(" table=" + metaData.getColumnTable(i));
			sb.append(" ]");
			sb.append("\n");
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toString("");
	}

	@Override
	public int getColumnSize(int c)
	{
		return metaData.getColumnSize(c);
	}

	@Override
	public int getColumnDisplaySize(int c)
	{
		// Display size here and precision below both come from the type and size together, while
		// scale is read straight from the metadata.
		return LSJdbcHelper.wrapperTypeColumnDisplaySize(metaData.getColumnType(c), metaData.getColumnSize(c));
	}

	@Override
	public int getPrecision(int c)
	{
		return LSJdbcHelper.wrapperTypePrecision(metaData.getColumnType(c), metaData.getColumnSize(c));
	}

	@Override
	public int getScale(int c)
	{
		return metaData.getColumnScale(c);
	}

}
