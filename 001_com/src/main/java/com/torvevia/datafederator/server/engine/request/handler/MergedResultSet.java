/*
 * Merges per-column statistics rows from a local statistics iterator and any number of site result
 * sets into one read-only result set whose rows hold 14 values. The constructor reads each input's
 * first row as its head. When no rows are buffered, next() picks the smallest catalog, schema and
 * table among the heads and folds each input's consecutive rows for that table into a map keyed by
 * column name, summing counters for duplicates. Buffered rows are then returned one per call in
 * column-name order until the map is empty, and the next table is picked. Getters read the current
 * row and record the column for wasNull, and lsClose releases every input and the query context
 * once.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.JdbcException;
import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.api.LSResultSetMetaData;
import com.torvevia.datafederator.common.communication.siteinterface.SiteException;
import com.torvevia.datafederator.common.communication.siteinterface.SiteResultSet;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.BasicResultSetMetaData;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.RecordedStatisticsIterator;
import com.torvevia.datafederator.server.monitoring.QueryInfo;
import com.torvevia.datafederator.server.util.jdbc.AbstractResultSet;
import com.torvevia.datafederator.server.util.jdbc.JdbcNotImplementedException;
import com.sap.tracelog.TraceLog;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * Facility to merge result set from several connectors, with local statistics
 */
public class MergedResultSet extends AbstractResultSet implements LSResultSet {
    /**
     * Slot of each value in a tuple array; every tuple is allocated with exactly 14 slots to cover
     * indexes 0 to 13, and a site result set is read at slot + 1 because its columns are 1-based.
     */
    private static final int CATALOG_IDX = 0;
    private static final int SCHEMA_IDX = 1;
    private static final int TABLE_IDX = 2;
    private static final int COLUMN_IDX = 3;
    private static final int CARDINALITY_IDX = 4;
    private static final int TIMESTAMP_IDX = 5;
    private static final int USER_CARDINALITY_IDX = 6;
    private static final int USER_TIMESTAMP_IDX = 7;
    private static final int CONNECTOR_CARDINALITY_IDX = 8;
    private static final int CONNECTOR_TIMESTAMP_IDX = 9;
    private static final int POLICY_IDX = 10;
    private static final int USAGE_WEIGHT_IDX = 11;
    private static final int LAST_TIME_REQUESTED_IDX = 12;
    private static final int NUMBER_OF_REQUESTS_IDX = 13;

    /**
     * Rows of the table being drained, keyed by column name; the TreeMap order makes next() return
     * them sorted by column name, and an empty map tells next() to gather the next table.
     */
    private TreeMap<PartialStatisticID, Object[]> map;
    private RecordedStatisticsIterator localInput;
    /**
     * Never null after the constructor, so the loops over it need no null check.
     */
    private SiteResultSet[] remoteInputs;
    /**
     * Head row of each remote input, aligned with remoteInputs; a null slot means that input is
     * exhausted or its first read failed, and a non-null array is overwritten in place for each
     * later row of the same input.
     */
    private Object[][] remoteTuples;
    /**
     * Head row of the local input with the same rules: null once exhausted, unreadable or when
     * there is no local input, otherwise reused for each following row.
     */
    private Object[] localTuple;
    /**
     * Row the getters read; set by next() and null until next() has returned true once.
     */
    private Object[] output;
    /**
     * Zero-based column of the most recent getter call, read by wasNull; it is 0 until a getter
     * runs.
     */
    private int currentColumnIndex;
    private LSResultSetMetaData metadata;
    private int remoteSiteCount;

    private ComparatorImpl comarator = new ComparatorImpl();
    /**
     * Catalog, schema and table of the group being gathered, written by computeCurrentTableName
     * and tested by match.
     */
    private String[] currentTableName;

    /**
     * Count of rows returned by next(), reported by getRow; 0 before the first row, 1 on the
     * first.
     */
    private int currentRowIndex = 0;
    
    /**
     * Set to null by lsClose, so isOpened and the close guard both rely on this field alone.
     */
    private ServerQueryContext queryContext;

    /**
     * Creates the merged result set and reads the first row of every input
     * 
     * @param queryContext
     * @param localResultSet local statistics
     * @param remoteResultSets statistics from several connectors
     * @throws LeSelectException
     */
    public MergedResultSet(ServerQueryContext queryContext, RecordedStatisticsIterator localResultSet,
            SiteResultSet[] remoteResultSets) throws LeSelectException {
        currentTableName = new String[3];
        map = new TreeMap<PartialStatisticID, Object[]>();
        this.metadata = new BasicResultSetMetaData(RecordedStatisticsHandler.COLUMN_NAMES,
                RecordedStatisticsHandler.COLUMN_TYPES);
        this.queryContext = queryContext;
        
        localInput = localResultSet;
        // A null array becomes an empty one so that every loop over the remote inputs simply runs
        // zero times.
        if (remoteResultSets == null) { // prevent null
            remoteInputs = new SiteResultSet[0];
        } else {
            remoteInputs = remoteResultSets;
        }
        remoteSiteCount = remoteInputs.length;
        // Must run after remoteSiteCount is set, since init sizes remoteTuples from it.
        init();
    }

    @Override
    public int findColumn(String columnName) throws JdbcException {
        // Case-insensitive scan; the first matching name wins and its zero-based position is
        // shifted to JDBC's 1-based index, so the first name returns 1.
        for (int i = 0; i < RecordedStatisticsHandler.COLUMN_NAMES.length; i++) {
            if (columnName.equalsIgnoreCase(RecordedStatisticsHandler.COLUMN_NAMES[i])) {
                return i + 1; // because rs are 1-indexed
            }
        }

        throw new JdbcException("Column " + columnName + " not found");
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws JdbcException {
        throw new JdbcNotImplementedException("getAsciiStream");
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws JdbcException {
        // Records the column for wasNull and returns the cell as stored; the cardinality, usage
        // weight and request count cells are built as BigDecimal, so this getter reads them
        // without conversion.
        currentColumnIndex = columnIndex - 1;
        return (BigDecimal) output[currentColumnIndex];
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws JdbcException {
        throw new JdbcNotImplementedException("getBinaryStream");
    }

    @Override
    public Blob getBlob(int columnIndex) throws JdbcException {
        throw new JdbcNotImplementedException("getBlob");
    }

    @Override
    public boolean getBoolean(int columnIndex) throws JdbcException {
        currentColumnIndex = columnIndex - 1;
        // The cell must hold a non-null Boolean: the cast does no conversion and unboxing null
        // throws NullPointerException.
        return (Boolean) output[currentColumnIndex];
    }

    @Override
    public byte getByte(int columnIndex) throws JdbcException {
        currentColumnIndex = columnIndex - 1;
        return (Byte) output[currentColumnIndex];
    }

    @Override
    public byte[] getBytes(int columnIndex) throws JdbcException {
        throw new JdbcNotImplementedException("getBytes");
    }

    @Override
    public Date getDate(int columnIndex) throws JdbcException {
        currentColumnIndex = columnIndex - 1;
        return (Date) output[currentColumnIndex];
    }

    @Override
    public double getDouble(int columnIndex) throws JdbcException {
        currentColumnIndex = columnIndex - 1;
        return (Double) output[currentColumnIndex];
    }

    @Override
    public float getFloat(int columnIndex) throws JdbcException {
        currentColumnIndex = columnIndex - 1;
        return (Float) output[currentColumnIndex];
    }

    @Override
    public int getInt(int columnIndex) throws JdbcException {
        currentColumnIndex = columnIndex - 1;
        // Only an Integer cell passes this cast; the numeric cells filled by getTuple are
        // BigDecimal, which getBigDecimal, getObject or getString return instead.
        return (Integer) output[currentColumnIndex];
    }

    @Override
    public long getLong(int columnIndex) throws JdbcException {
        currentColumnIndex = columnIndex - 1;
        return (Long) output[currentColumnIndex];
    }

    @Override
    public Object getObject(int columnIndex) throws JdbcException {
        currentColumnIndex = columnIndex - 1;
        return output[currentColumnIndex];
    }

    @Override
    public short getShort(int columnIndex) throws JdbcException {
        currentColumnIndex = columnIndex - 1;
        return (Short) output[currentColumnIndex];
    }

    @Override
    public String getString(int columnIndex) throws JdbcException {
        currentColumnIndex = columnIndex - 1;
        // Returns null for an empty cell rather than calling toString on it; wasNull still reports
        // true because the column was recorded above.
        if (output[currentColumnIndex] == null) {
        	return null;
        }
        // toString gives text for any stored class, so a BigDecimal cell of 42 yields "42" and a
        // Timestamp cell yields its Timestamp text.
        return output[currentColumnIndex].toString();
    }

    @Override
    public Time getTime(int columnIndex) throws JdbcException {
        currentColumnIndex = columnIndex - 1;
        return (Time) output[currentColumnIndex];
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws JdbcException {
        currentColumnIndex = columnIndex - 1;
        // The cardinality timestamps and the last request time are all stored as Timestamp, so
        // this getter reads them directly.
        return (Timestamp) output[currentColumnIndex];
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws JdbcException {
        throw new JdbcNotImplementedException("getUnicodeStream");
    }


	@Override
	public boolean isOpened() {
		// Only lsClose sets the context to null, so this stays true until the first close.
		return queryContext != null;
	}

	@Override
	public void lsClose() {
		// The null test makes a second close a no-op, so inputs and context are released once.
		if (queryContext != null) {
			// close the site result sets
	        for (int i = 0; i < remoteSiteCount; i++) {
	            try {
	                // A failure on one site is logged and the loop goes on, so the remaining sites
	                // and the local input are still closed.
	                remoteInputs[i].close();
	            } catch (SiteException e) {
	                // if we fail to close, there is nothing we can do
	                TraceLog.Error(e, e);
	            }
	        }
	        if (localInput != null) {
	            localInput.close();
	        }
	        // The status is set to CLOSED while the context is still usable, before the context
	        // itself is closed and dropped.
	        queryContext.getQueryInfo().setStatus(QueryInfo.QueryStatus.CLOSED);
			queryContext.close();
			queryContext = null;
		}
	}
	
	@Override
    public LSResultSetMetaData lsGetMetaData() throws LSDriverException {
        return metadata;
    }

    private void init() throws LeSelectException {
        // Slots start null, which marks an input whose first row is missing or unreadable.
        remoteTuples = new Object[remoteSiteCount][];
        // init remote set
        for (int i = 0; i < remoteSiteCount; i++) {
            try {
                if (remoteInputs[i].next()) {
                    // Each head gets a fresh 14-slot array, which later reads of the same input
                    // then overwrite in place.
                    remoteTuples[i] = getTuple(new Object[14], remoteInputs[i]);
                }
            } catch (SiteException e) {
                // If we can't read the RS, then don't consider it
                TraceLog.Error(e, e);
            }
        }

        // init local set
        try {
            // The local input may be absent; a failed first read leaves localTuple null so only
            // remote rows are merged.
            if (localInput != null && localInput.next() == true) {
                localTuple = getTuple(new Object[14], localInput);
            }
        } catch (MetaDataException e) {
            // If we can't read the local statistics, then don't consider them
            TraceLog.Error(e, e);
        }

    }

    /**
     * Chooses the table whose rows are merged next, starting from the local head row. A remote
     * head row replaces the candidate when the comparator orders the candidate after it. Only
     * catalog, schema and table are compared. Returns false when every input is exhausted.
     */
    private boolean computeCurrentTableName() {
        // Starting from the local head means the local row wins a tie, because a remote row
        // replaces the candidate only when the comparator returns a positive result; among remotes
        // the lowest index wins ties. Example: local head (C, S, T2) against remote head (C, S,
        // T1) compares positive, so T1 is chosen.
        Object[] min = localTuple;
        for (int i = 0; i < remoteSiteCount; i++) {
            if (remoteTuples[i] != null) {
                if (min == null) {
                    min = remoteTuples[i];
                } else {
                    if (comarator.compare(min, remoteTuples[i]) > 0) {
                        min = remoteTuples[i];
                    }
                }
            }
        }

        // there is no set with data
        if (min == null) {
            return false;
        }
        currentTableName[0] = (String) min[CATALOG_IDX];
        currentTableName[1] = (String) min[SCHEMA_IDX];
        currentTableName[2] = (String) min[TABLE_IDX];

        return true;
    }

    @Override
    public boolean next() throws LSDriverException {
        // A new table is gathered only after every buffered row of the previous one has been
        // returned.
        if (map.isEmpty()) {
            if (computeCurrentTableName() == false) {
                return false;
            }

            for (int i = 0; i < remoteSiteCount; i++) {
                if (remoteTuples[i] != null) {
                    try {
                        // match both tests the head and folds it into the map, so each pass
                        // consumes one row of the current table; the loop stops at the first row
                        // of another table, leaving it as the head. Example: rows T1.a, T1.b, T2.a
                        // consume T1.a and T1.b and stop with T2.a as head. This gives one group
                        // per table only if each input is ordered by catalog, schema and table.
                        while (match(remoteTuples[i])) {
                            boolean result = remoteInputs[i].next();
                            if (result == false) {
                                // A null head marks the input as exhausted, and the break keeps
                                // the old array from being matched again.
                                remoteTuples[i] = null;
                                break;
                            }
                            // Overwriting the head in place is possible because match stored a
                            // copy in the map, not this array.
                            remoteTuples[i] = getTuple(remoteTuples[i], remoteInputs[i]);
                        }
                    } catch (SiteException e) {
                        // Unlike init, which skips an unreadable site, a failure while advancing a
                        // site ends next() with an unchecked exception.
                        throw new RuntimeException(e);
                    }
                }
            }

            if (localTuple != null) {
                while (match(localTuple)) {
                    boolean result = false;
                    try {
                        // If reading fails, result stays false, so the local input is treated as
                        // exhausted from here on.
                        result = localInput.next();
                    } catch (MetaDataException e) {
                        TraceLog.Error(e, e);
                    }
                    if (result == false) {
                        localTuple = null;
                        break;
                    }
                    localTuple = getTuple(localTuple, localInput);
                }
            }            

            // Returns false if no input row matched the chosen table.
            if (map.isEmpty()) {
                return false;
            }
        }

        // firstKey is the smallest column name, a null name first; removing it drains the map so
        // that, once empty, the next call gathers another table.
        output = map.remove(map.firstKey());
        // Increment both row number and the related query info
        currentRowIndex++;
        // The query's row counter advances together with the local index, once per row returned.
        queryContext.getQueryInfo().incrementNbRows();
        return true;
    }

    private boolean match(Object[] inputTuple) {
        // currentTableName entries are the receivers of equals here, so the chosen head must carry
        // non-null catalog, schema and table names.
        if (currentTableName[2].equals(inputTuple[TABLE_IDX]) && currentTableName[1].equals(inputTuple[SCHEMA_IDX])
                && currentTableName[0].equals(inputTuple[CATALOG_IDX])) {
            PartialStatisticID id = new PartialStatisticID((String) inputTuple[COLUMN_IDX]);

            Object[] tuple = map.get(id);
            if (tuple == null) {
                tuple = new Object[14];
                // The row is copied because the caller reuses the head array for the next input
                // row, which would otherwise rewrite the stored row.
                System.arraycopy(inputTuple, 0, tuple, 0, 14);
                map.put(id, tuple);
            } else {
                // update the usage weight
                BigDecimal weight1 = (BigDecimal) tuple[USAGE_WEIGHT_IDX];
                BigDecimal weight2 = (BigDecimal) inputTuple[USAGE_WEIGHT_IDX];
                // Counters are summed across inputs, for example usage weights 2 and 3 become 5;
                // the cardinalities, their timestamps and the policy stay those of the first row
                // stored for this column, which comes from the lowest-index remote input holding
                // it, or from the local input if none does.
                tuple[USAGE_WEIGHT_IDX] = weight1.add(weight2);

                // update nb requests
                BigDecimal usage1 = (BigDecimal) tuple[NUMBER_OF_REQUESTS_IDX];
                BigDecimal usage2 = (BigDecimal) inputTuple[NUMBER_OF_REQUESTS_IDX];
                tuple[NUMBER_OF_REQUESTS_IDX] = usage1.add(usage2);

                // update timestamp;
                Timestamp lastUse1 = (Timestamp) tuple[LAST_TIME_REQUESTED_IDX];
                Timestamp lastUse2 = (Timestamp) inputTuple[LAST_TIME_REQUESTED_IDX];
                // Keeps the later of the two request times; on equal times the stored one is kept.
                if (lastUse1.compareTo(lastUse2) < 0) {
                    tuple[LAST_TIME_REQUESTED_IDX] = lastUse2;
                }
            }
            return true;
        }
        return false;
    }

    private Object[] getTuple(Object[] tuple, RecordedStatisticsIterator iterator) {
        // Writes into the array it is given and returns it, so the head array is refilled without
        // allocating.
        tuple[CATALOG_IDX] = iterator.getCatalogName();
        tuple[SCHEMA_IDX] = iterator.getSchemaName();
        tuple[TABLE_IDX] = iterator.getTableName();
        tuple[COLUMN_IDX] = iterator.getColumnName();

        if (iterator.isValueAvailable()) {
            // Each value and its update time are set or cleared together, so an unavailable value
            // reads as null, and wasNull reports true, in both columns.
            tuple[CARDINALITY_IDX] = new BigDecimal(iterator.getValue());
            tuple[TIMESTAMP_IDX] = new Timestamp(iterator.getLastUpdateTime());
        } else {
            tuple[CARDINALITY_IDX] = null;
            tuple[TIMESTAMP_IDX] = null;
        }
        if (iterator.isUserValueAvailable()) {
            tuple[USER_CARDINALITY_IDX] = new BigDecimal(iterator.getUserValue());
            tuple[USER_TIMESTAMP_IDX] = new Timestamp(iterator.getUserLastUpdateTime());
        } else {
            tuple[USER_CARDINALITY_IDX] = null;
            tuple[USER_TIMESTAMP_IDX] = null;
        }
        if (iterator.isSourceValueAvailable()) {
            tuple[CONNECTOR_CARDINALITY_IDX] = new BigDecimal(iterator.getSourceValue());
            tuple[CONNECTOR_TIMESTAMP_IDX] = new Timestamp(iterator.getSourceLastUpdateTime());
        } else {
            tuple[CONNECTOR_CARDINALITY_IDX] = null;
            tuple[CONNECTOR_TIMESTAMP_IDX] = null;
        }
        // The policy is stored as the name string of the constant the iterator returns.
        tuple[POLICY_IDX] = iterator.getPolicy().name();
        tuple[USAGE_WEIGHT_IDX] = new BigDecimal(iterator.getUsageWeight());
        // the last request time is kept in minutes, the timestamp needs milliseconds
        tuple[LAST_TIME_REQUESTED_IDX] = new Timestamp(iterator.getLastRequestTime() * 60000L);
        tuple[NUMBER_OF_REQUESTS_IDX] = new BigDecimal(iterator.getNumberOfRequests());
        return tuple;
    }

    private Object[] getTuple(Object[] tuple, SiteResultSet input) {
        // If a read fails, the slots not yet assigned keep the values left from the previous row
        // of this array, or null in a fresh array, and the partly filled tuple is still returned.
        try {
            tuple[CATALOG_IDX] = input.getString(CATALOG_IDX + 1);
            tuple[SCHEMA_IDX] = input.getString(SCHEMA_IDX + 1);
            tuple[TABLE_IDX] = input.getString(TABLE_IDX + 1);
            tuple[COLUMN_IDX] = input.getString(COLUMN_IDX + 1);
            tuple[CARDINALITY_IDX] = input.getBigDecimal(CARDINALITY_IDX + 1);
            tuple[TIMESTAMP_IDX] = input.getTimestamp(TIMESTAMP_IDX + 1);
            tuple[USER_CARDINALITY_IDX] = input.getBigDecimal(USER_CARDINALITY_IDX + 1);
            tuple[USER_TIMESTAMP_IDX] = input.getTimestamp(USER_TIMESTAMP_IDX + 1);
            tuple[CONNECTOR_CARDINALITY_IDX] = input.getBigDecimal(CONNECTOR_CARDINALITY_IDX + 1);
            tuple[CONNECTOR_TIMESTAMP_IDX] = input.getTimestamp(CONNECTOR_TIMESTAMP_IDX + 1);
            tuple[POLICY_IDX] = input.getString(POLICY_IDX + 1);
            tuple[USAGE_WEIGHT_IDX] = input.getBigDecimal(USAGE_WEIGHT_IDX + 1);
            tuple[LAST_TIME_REQUESTED_IDX] = input.getTimestamp(LAST_TIME_REQUESTED_IDX + 1);
            tuple[NUMBER_OF_REQUESTS_IDX] = input.getBigDecimal(NUMBER_OF_REQUESTS_IDX + 1);
        } catch (SiteException e) {
            // If we can't read, ignore
            TraceLog.Error(e, e);
        }
        return tuple;
    }

    /**
     * Map key for one column's merged row; the TreeMap uses compareTo only, and a null column name
     * is allowed and sorts before any other name.
     */
    private class PartialStatisticID implements Comparable<PartialStatisticID> {
        private String name;

        PartialStatisticID(String name) {
            this.name = name;
        }

        @Override
        public int compareTo(PartialStatisticID o) {
            return compare(name, o.name);
        }

        /**
         * Null-first ordering, for example null, then "A", then "B"; two null names compare as
         * equal and so share one map entry.
         */
        private int compare(String s1, String s2) {
            if (s1 == null) {
                if (s2 == null) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                if (s2 == null) {
                    return 1;
                } else {
                    // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                    return s1.compareTo(s2);
                }
            }
        }
        
        @Override
        public boolean equals(Object o){
        	
        	// Agrees with compareTo: two null names are equal, a null and a non-null name are not,
        	// otherwise the names are compared with String.equals.
        	if (name == null) {
        		if (((PartialStatisticID) o).name == null) {
        			return true;
        		}
        		else{
        			return false;
        		}
        	}
        	
        	if (((PartialStatisticID) o).name == null) {
    			return false;
    		}
        	
        	if(name.equals(((PartialStatisticID) o).name)){
        		return true;
        	}
        	else{
        		return false;
        	}
        }
        
        @Override
        public int hashCode(){
            // A null name hashes to 0, which keeps hashCode consistent with equals.
            if (name != null) {
                return name.hashCode();
            }
            else{
            	return 0;
            }
        }
    }

    /**
     * Orders head rows by catalog, then schema, then table, each in case-sensitive String order;
     * all three values must be non-null Strings for the casts and compareTo calls.
     */
    private class ComparatorImpl implements Comparator<Object[]> {
        @Override
        public int compare(Object[] o1, Object[] o2) {
            int result = ((String) o1[CATALOG_IDX]).compareTo((String) o2[CATALOG_IDX]); // Catalog
            if (result != 0) {
                return result;
            }
            result = ((String) o1[SCHEMA_IDX]).compareTo((String) o2[SCHEMA_IDX]); // Schema
            if (result != 0) {
                return result;
            }
            return ((String) o1[TABLE_IDX]).compareTo((String) o2[TABLE_IDX]); // Table
        }
    }

    @Override
	public void close() throws SQLException {
		// Both close paths share lsClose and its guard, so calling close after lsClose does
		// nothing.
		this.lsClose();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// Returns the same metadata object as lsGetMetaData, built from the handler's column names
		// and types.
		return metadata;
	}

	@Override
	public int getRow() throws SQLException {
		// Counts rows returned so far, so it is the 1-based number of the current row.
		return currentRowIndex;
	}

	/**
	 * Tests the column recorded by the last getter on the current row, so a row must be current
	 * before it is called.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		// Call directly the output array
		return (output[currentColumnIndex] == null);
	}

	@Override
	public int getHoldability() throws SQLException {
		// Unsupported operations throw JdbcNotImplementedException, with the method name taken
		// from ExceptionHelper.
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public boolean isClosed() throws SQLException {
		// The open state is reported only by isOpened; this method throws.
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x,
			long length) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());

	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream,
			long length) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	/**
	 * Accepts the call and stores nothing, as do the next two overloads.
	 */
	@Override
	public void updateCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		// Do nothing
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		// Do nothing		
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		// Do nothing		
	}
	@Override
	public void updateCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		// This label-and-length overload throws, unlike the three ignored overloads above it.
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());		
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());

	}

	@Override
	public void updateClob(String columnLabel, Reader reader)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());		
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());		
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());		
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());

	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());

	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());

	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());		
	}

	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateNClob(String columnLabel, NClob nClob)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateNString(int columnIndex, String nString)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());

	}

	@Override
	public void updateNString(String columnLabel, String nString)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());

	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject)
			throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());

	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Wrapper lookup is unsupported; both isWrapperFor and unwrap throw.
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}
}
