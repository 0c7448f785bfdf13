/*
 * Copies rows from a RemoteResultSet into an in-memory list, one row per bufferize call, then
 * replays them in arrival order through next and the typed getters. Only bufferize advances the
 * provider; next only consumes the list, removing each row as it becomes current. Each getter
 * reads a column of the current row and records that column's null flag for wasNull.
 */
package com.torvevia.datafederator.server.engine.executor.parallel;

import com.torvevia.datafederator.common.LeSelectWarning;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorResultSet;
import com.torvevia.datafederator.server.engine.executor.connector.RemoteResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.typeconversions.ConversionException;
import com.torvevia.datafederator.server.util.typeconversions.ValueHolder;
import com.sap.tracelog.TraceLog;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * In-memory result set. Used to bufferize the data retrieved from the wrapper so that the underlying connection can be
 * released.<br>
 * Not thread safe.<br>
 * 
 */
public class MemoryResultSet implements ConnectorResultSet
{

    /**
     * Rows not yet read, oldest first: bufferize appends at the end and next takes from the front,
     * so each row is returned at most once.
     */
    private final List<ValueHolder[]> tupleList;
    /**
     * The row the getters read. Both next and bufferize set it, so right after a bufferize call
     * the getters see the row just fetched until next replaces it. It is null until one of them
     * succeeds.
     */
    private ValueHolder[] currentTuple;
    /**
     * Warning of the last row fetched from the provider, replaced rather than merged on each
     * successful bufferize; may be null.
     */
    private LeSelectWarning warnings;
    /**
     * Null flag of the column read by the most recent getter.
     */
    private boolean wasNull;
    private RemoteResultSet provider;

    /**
     * Create an empty result set - use bufferize method to fill.
     */
    public MemoryResultSet(RemoteResultSet rs)
    {
        provider = rs;
        tupleList = new ArrayList<ValueHolder[]>();
    }

    /**
     * Bufferize next tuple if available.<br>
     * 
     * @return True if data available, False otherwise.
     * @throws LeSelectException
     */
    public boolean bufferize() throws LeSelectException
    {
        // A false return leaves the list, the current row and the warnings unchanged, so an
        // exhausted provider adds nothing.
        boolean byPassed = provider.next();
        if (byPassed)
        {

            // update warnings
            warnings = provider.getWarnings();
            if (warnings != null)
            {
                TraceLog.Warning(warnings, "Connector result set warning: " + warnings.getMessage());
            }

            // bufferize tuples
            currentTuple = provider.getCurrentTuple();
            tupleList.add(currentTuple);
        }
        return byPassed;
    }

    public void close()
    {
        // Only the provider is closed; rows already buffered stay in the list, and next can still
        // return them.
        provider.close();
    }

    public BigDecimal getBigDecimal(int columnIndex) throws LeSelectException
    {
        try
        {
            // Column indexes are 1-based, so getInt(1) reads element 0. The null flag is stored
            // before the conversion, so wasNull reflects this column even if the conversion then
            // fails.
            wasNull = currentTuple[columnIndex - 1].isNull;
            return currentTuple[columnIndex - 1].decimalValue();
        }
        catch (ConversionException e)
        {
            // A failed value conversion is reported as LeSelectConversionException.
            throw new LeSelectConversionException(e);
        }
        catch (Exception e)
        {
            // Any other failure, such as index 0, an index past the row length, or no current row
            // yet, becomes LeSelectInternalException.
            throw new LeSelectInternalException(e);
        }
    }

    public InputStream getBinaryStream(int columnIndex) throws LeSelectException
    {
        try
        {
            wasNull = currentTuple[columnIndex - 1].isNull;
            return currentTuple[columnIndex - 1].binaryValue();
        }
        catch (ConversionException e)
        {
            throw new LeSelectConversionException(e);
        }
        catch (Exception e)
        {
            throw new LeSelectInternalException(e);
        }
    }

    public Blob getBlob(int columnIndex) throws LeSelectException
    {
        try
        {
            wasNull = currentTuple[columnIndex - 1].isNull;
            return currentTuple[columnIndex - 1].blobValue();
        }
        catch (ConversionException e)
        {
            throw new LeSelectConversionException(e);
        }
        catch (Exception e)
        {
            throw new LeSelectInternalException(e);
        }
    }

    public boolean getBoolean(int columnIndex) throws LeSelectException
    {
        try
        {
            wasNull = currentTuple[columnIndex - 1].isNull;
            return currentTuple[columnIndex - 1].booleanValue();
        }
        catch (ConversionException e)
        {
            throw new LeSelectConversionException(e);
        }
        catch (Exception e)
        {
            throw new LeSelectInternalException(e);
        }
    }

    public ValueHolder[] getCurrentTuple() throws LeSelectException
    {
        // Returns the same array the getters read, or null if no row has been fetched or consumed
        // yet.
        return currentTuple;
    }

    public Date getDate(int columnIndex) throws LeSelectException
    {
        try
        {
            wasNull = currentTuple[columnIndex - 1].isNull;
            return currentTuple[columnIndex - 1].dateValue();
        }
        catch (ConversionException e)
        {
            throw new LeSelectConversionException(e);
        }
        catch (Exception e)
        {
            throw new LeSelectInternalException(e);
        }
    }

    public double getDouble(int columnIndex) throws LeSelectException
    {
        try
        {
            wasNull = currentTuple[columnIndex - 1].isNull;
            return currentTuple[columnIndex - 1].doubleValue();
        }
        catch (ConversionException e)
        {
            throw new LeSelectConversionException(e);
        }
        catch (Exception e)
        {
            throw new LeSelectInternalException(e);
        }
    }

    public int getInt(int columnIndex) throws LeSelectException
    {
        try
        {
            wasNull = currentTuple[columnIndex - 1].isNull;
            return currentTuple[columnIndex - 1].intValue();
        }
        catch (ConversionException e)
        {
            throw new LeSelectConversionException(e);
        }
        catch (Exception e)
        {
            throw new LeSelectInternalException(e);
        }
    }

    public String getString(int columnIndex) throws LeSelectException
    {
        try
        {
            wasNull = currentTuple[columnIndex - 1].isNull;
            return currentTuple[columnIndex - 1].stringValue();
        }
        catch (ConversionException e)
        {
            throw new LeSelectConversionException(e);
        }
        catch (Exception e)
        {
            throw new LeSelectInternalException(e);
        }
    }

    public Time getTime(int columnIndex) throws LeSelectException
    {
        try
        {
            wasNull = currentTuple[columnIndex - 1].isNull;
            return currentTuple[columnIndex - 1].timeValue();
        }
        catch (ConversionException e)
        {
            throw new LeSelectConversionException(e);
        }
        catch (Exception e)
        {
            throw new LeSelectInternalException(e);
        }
    }

    public Timestamp getTimestamp(int columnIndex) throws LeSelectException
    {
        try
        {
            wasNull = currentTuple[columnIndex - 1].isNull;
            return currentTuple[columnIndex - 1].timestampValue();
        }
        catch (ConversionException e)
        {
            throw new LeSelectConversionException(e);
        }
        catch (Exception e)
        {
            throw new LeSelectInternalException(e);
        }
    }

    public LeSelectWarning getWarnings()
    {
        // Holds only the latest provider warning, not one per buffered row, so it may belong to a
        // later row than the one next has made current.
        return warnings;
    }

    public boolean isClosed()
    {
        // Reports closed whenever no unread rows remain, so a result set with nothing buffered yet
        // also counts as closed, whether or not close was called.
        return tupleList.isEmpty();
    }

    public boolean next() throws LeSelectException
    {

        // Reads only from the buffer and never calls the provider, so rows that were never
        // bufferized are not reached here.
        boolean hasNext = !tupleList.isEmpty();
        if (hasNext)
        {
            // Removing the row makes this a single pass: a row cannot be revisited, and the list
            // shrinks to empty as rows are read.
            currentTuple = tupleList.remove(0);
        }
        return hasNext;
    }

    public boolean wasNull() throws LeSelectException
    {
        // Meaningful only after a getter call; it reports the flag left by the latest getter,
        // whichever column that was.
        return wasNull;
    }

}
