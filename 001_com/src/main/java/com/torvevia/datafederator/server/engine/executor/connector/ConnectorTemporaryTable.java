/*
 * Manages a temporary table created on a remote source for the lifetime of one use. The
 * constructor reserves an ID from the connector's shared generator, gets the table name from the
 * expression translator, and runs a CREATE statement built through the SQL dialect. insert then
 * runs one INSERT per row, writing each value as a literal with the translator. close runs DROP
 * and only then returns the ID. Every statement goes out through the owning ConnectorStatement as
 * an update wrapped in a fixed-SQL query.
 */
package com.torvevia.datafederator.server.engine.executor.connector;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.engine.executor.semijoin.TempTableMetaData;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.spi.wrapper.InvalidUnionQueryException;
import com.torvevia.datafederator.spi.wrapper.SQLDialect;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.UpdateFragment;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.spi.wrapper.WrapperUnionQuery;
import com.torvevia.datafederator.spi.wrapper.service.UIDGenerator;

public class ConnectorTemporaryTable {

	private ConnectorStatement wps;
	private Connector wpc;
	private WrapperExpressionTranslator wet;
	private WrapperQueryContext wrapperQueryContext;
	private SQLDialect dialect;

	private int id;
	private TempTableMetaData metadata;
	private UIDGenerator uidGenerator;

	/**
	 * columnTypes sets the column count, so columnSizes and columnScales need at least that many
	 * entries or the loop below throws ArrayIndexOutOfBoundsException.
	 */
	ConnectorTemporaryTable(ConnectorStatement wps, TranslationContext translationContext,
			WrapperQueryContext wrapperQueryContext, UIDGenerator uidGenerator, int[] columnTypes, int[] columnSizes, int[] columnScales) throws LeSelectException {
		
		metadata = new TempTableMetaData(columnTypes, columnSizes, columnScales);
		
		this.wps = wps;
		this.wrapperQueryContext = wrapperQueryContext;
		// The translator comes from the statement's connector, so the table lives on the same
		// wrapper connection as the statement.
		wpc = wps.getWrapperProxyConnection();

		wet = wpc.getExpressionTranslator(translationContext);
		
		this.uidGenerator = uidGenerator;
		// A result of -1 means the generator has no ID free, for example once MAX_TEMPORARY_TABLES
		// tables are open, and creation stops before any SQL runs.
		this.id = uidGenerator.reserveID();
		if (id == -1) throw ConnectorExceptionHelper.tooManyTemporaryTables();
		
		// The name depends only on the reserved ID, so two live tables never share a name while
		// IDs stay reserved.
		QualifiedName qualifiedTableName = new QualifiedName(null, null, wet.getTemporaryTableName(id));
		metadata.setTableName(qualifiedTableName);
		
		dialect = wet.getDialect();
		
		// create table
		UpdateFragment ddlFragment = dialect.createUpdateFragment();
		ddlFragment.setOperation(UpdateFragment.Operation.CREATE, metadata.getName(), true);
		// Column names also come from the translator by position, such as index 0 for the first
		// column, and are kept in the metadata so later inserts and callers can refer to the
		// columns.
		String columnNames[] = new String[columnTypes.length];
		for (int ii = 0; ii < columnTypes.length; ii++) {
			String columnName=wet.getTemporaryColumnName(ii);
			columnNames[ii]=columnName;
			String columnDeclaration = wet.getColumnDefinition(columnName, columnTypes[ii], columnSizes[ii], columnScales[ii]);
			ddlFragment.addColumn(columnDeclaration);
		}
		metadata.setColumnNames(columnNames);
		String sql=ddlFragment.getFragmentString();
		
		WrapperQuery query=createWrapperQuery(sql);
		// The table exists on the source only after this update succeeds; a failure here is thrown
		// out of the constructor.
		wps.executeUpdate(query, wrapperQueryContext);
	}
	
	/**
	 * Runs one INSERT per call, with the values given as literals and not as bound parameters.
	 * values must line up by position with the column types, and the table must not have been
	 * closed yet.
	 */
	public void insert(ValueHolder[] values) throws LeSelectException {
		try {
			UpdateFragment ddlFragment = dialect.createUpdateFragment();
			ddlFragment.setOperation(UpdateFragment.Operation.INSERT, metadata.getName(), true);
			for (int ii = 0; ii < values.length; ii++) {
				String value;
				// The null flag goes to every converter, so the translator can write NULL no
				// matter what the holder's typed accessor returns.
				boolean isNull = values[ii].isNull;
				// internal SQL type codes of the column
				switch (metadata.getColumnType(ii)) {
				case WrapperTypes.INTEGER:
					value = wet.intToString(values[ii].intValue(), isNull);
					break;
				case WrapperTypes.BOOLEAN:
					value = wet.booleanToString(values[ii].booleanValue(), isNull);
					break;
				case WrapperTypes.DOUBLE:
					value = wet.doubleToString(values[ii].doubleValue(), isNull);
					break;
				case WrapperTypes.STRING:
					value = wet.stringToString(values[ii].stringValue(), isNull);
					break;
				case WrapperTypes.BINARY:
					// Binary and BLOB columns cannot be written as literals, so inserting into
					// them fails with an unsupported-operation error.
					throw LeSelectExceptionHelper.unsupportedOperation("insert BINARY");
				case WrapperTypes.TIMESTAMP:
					value = wet.timestampString(values[ii].timestampValue(), isNull);
					break;
				case WrapperTypes.TIME:
					value = wet.timeToString(values[ii].timeValue(), isNull);
					break;
				case WrapperTypes.DATE:
					value = wet.dateToString(values[ii].dateValue(), isNull);
					break;
				// A column declared as NULL type always receives the NULL literal, whatever the
				// holder contains.
				case WrapperTypes.NULL:
					value = wet.nullToString();
					break;
				case WrapperTypes.DECIMAL:
					value = wet.decimalToString(values[ii].decimalValue(), isNull);
					break;
				case WrapperTypes.BLOB:
					throw LeSelectExceptionHelper.unsupportedOperation("insert BLOB");
				default:
					throw new LeSelectInternalException("Unknown type");
				}
				ddlFragment.addValue(value);
			}
			String sql=ddlFragment.getFragmentString();
			WrapperQuery query=createWrapperQuery(sql);
			wps.executeUpdate(query, wrapperQueryContext);
		} catch (WrapperException e) {
			throw LeSelectExceptionHelper.createFromWrapper(wpc.getWrapperReference(), e);
		}
	}
	
	public void commit() throws LeSelectException {

	}

	/**
	 * The DROP must succeed before the ID goes back to the generator, so the ID is not reused
	 * while a table with that name may still exist.
	 */
	public void close() throws LeSelectException {
		UpdateFragment ddlFragment = dialect.createUpdateFragment();
		ddlFragment.setOperation(UpdateFragment.Operation.DROP, metadata.getName(), true);
		String sql=ddlFragment.getFragmentString();
		WrapperQuery query=createWrapperQuery(sql);
		wps.executeUpdate(query, wrapperQueryContext);
		uidGenerator.returnID(id);
	}

	public TempTableMetaData getMetadata() {
		return metadata;
	}

	public String getTemporaryTableName() {
		return metadata.getName();
	}
	
	public String getTemporaryColumnName(int index) {
		return metadata.getColumnName(index);
	}

	/**
	 * Wraps ready-made SQL as a query object: the same text is returned with or without a
	 * parameter set, conversion to a union query is refused, and the expected result is one
	 * INTEGER column.
	 */
	private WrapperQuery createWrapperQuery(final String sql) {
		return new WrapperQuery() {
	
			public String getPartialOpTreeQuery() {
				return null;
			}
			
			public WrapperUnionQuery toUnionQuery() throws InvalidUnionQueryException {
				throw new InvalidUnionQueryException();
			}
	
			public boolean isSimple() {
				return false;
			}
	
			public int[] getExpectedResultTypes() {
				return new int[]{WrapperTypes.INTEGER};
			}
	
			public int[] getExpectedResultSizes() {
				return new int[]{LSJdbcHelper.wrapperTypeColumnSize(WrapperTypes.INTEGER, -1)};
			}
	
			public String getSQLString(WrapperQueryParameterSet parameterSet) {
				return sql;
			}
	
			public String getSQLString() {
				return sql;
			}
			
		};
	}

}
