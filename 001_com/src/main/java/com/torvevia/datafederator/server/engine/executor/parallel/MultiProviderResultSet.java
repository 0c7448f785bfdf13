package com.torvevia.datafederator.server.engine.executor.parallel;

import com.torvevia.datafederator.common.LeSelectWarning;
import com.torvevia.datafederator.server.engine.executor.ExecutorExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorResultSet;
import com.torvevia.datafederator.server.engine.executor.connector.RemoteResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.typeconversions.ValueHolder;
import com.sap.tracelog.TraceLog;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Executor result set encapsulating two source result sets.<br>
 * 
 * Tuples are bufferized in memory so that the source connection can be closed early. Two results sets are used:<br>
 * - MemoryResultSet where data are stored<br>
 * - the connector result set the data come from<br>
 * User will traverse first the MemoryResultSet before fetching the remaining data from the connector result set.<br>
 * When built from an exception, no result set is held and the error is available through getException.<br>
 * 
 */
public class MultiProviderResultSet implements ConnectorResultSet
{

    private SourceQueryTask task;
    private MemoryResultSet buffer;
    private RemoteResultSet crs;
    private ConnectorResultSet delegate;
    private LeSelectWarning warning;
    private LeSelectException exception;

    /**
     * Construct a result set holding an execution error.
     * 
     * @param e error raised by the source query
     */
    public MultiProviderResultSet(Exception e)
    {
        // A LeSelectException is kept as it is; any other exception is wrapped so that
        // getException always returns a LeSelectException.
        if (e instanceof LeSelectException)
        {
            this.exception = (LeSelectException) e;
        }
        else
        {
            this.exception = new LeSelectException(ExecutorExceptionHelper.COMPONENT, "source query execution error", e);
        }
    }

    /**
     * Construct a result set for a query.
     * 
     * Data would be bufferized and connection unlocked.
     * 
     * @param task source query task
     * @param crs result set sent by Wrapper
     */
    public MultiProviderResultSet(final SourceQueryTask task, RemoteResultSet crs)
    {
        if (crs == null)
        {
            // A null result set leaves buffer, crs and delegate null, so only getException and
            // toString can be used on this object.
            this.exception = new LeSelectException("ResultSet discarded by the query");
        }
        else
        {
            this.crs = crs;
            this.buffer = new MemoryResultSet(crs);
            this.delegate = buffer;
            this.task = task;
        }
    }

    /**
     * Bufferize next tuple in memory.<br>
     * 
     * @return True if tuple is available, False otherwise.
     */
    public boolean bufferizeNextTuple() throws LeSelectException
    {
        // Once the connector result set is closed, buffering stops and always returns false.
        if (crs.isClosed())
        {
            return false;
        }
        else
        {
            boolean byPassed = false;
            try
            {
                byPassed = buffer.bufferize();
            }
            catch (LeSelectException e)
            {
                // On a buffering error the source connection is closed and the timer registration
                // is removed before the exception is rethrown, so neither is left behind.
                crs.close();

                // Unregister timer in case of error
                SourceQueryScheduler.getInstance().unRegisterFromTimer(task);
                throw e;
            }
            // When the source is exhausted, the timer registration is removed before the
            // connection is closed.
            if (!byPassed)
            {

                // Unregister timer => avoid to catch connection still active
                SourceQueryScheduler.getInstance().unRegisterFromTimer(task);

                // Close source connection early
                crs.close();
            }

            return byPassed;
        }
    }

    public void close()
    {
        // Fields are set to null after closing, so a second close does nothing. Any later call
        // that reaches buffer or crs raises a NullPointerException.
        if (buffer != null)
        {
            buffer.close();
            buffer = null;
        }
        if (crs != null)
        {
            crs.close();
            crs = null;
        }
    }

    public BigDecimal getBigDecimal(int columnIndex) throws LeSelectException
    {
        return delegate.getBigDecimal(columnIndex);
    }

    public InputStream getBinaryStream(int columnIndex) throws LeSelectException
    {
        return delegate.getBinaryStream(columnIndex);
    }

    public Blob getBlob(int columnIndex) throws LeSelectException
    {
        return delegate.getBlob(columnIndex);
    }

    public boolean getBoolean(int columnIndex) throws LeSelectException
    {
        return delegate.getBoolean(columnIndex);
    }

    public ValueHolder[] getCurrentTuple() throws LeSelectException
    {
        // Tuples are only reachable through the typed getters, because the delegate changes during
        // traversal.
        throw new LeSelectInternalException("Illegal call");
    }

    public Date getDate(int columnIndex) throws LeSelectException
    {
        return delegate.getDate(columnIndex);
    }

    public double getDouble(int columnIndex) throws LeSelectException
    {
        return delegate.getDouble(columnIndex);
    }

    public LeSelectException getException() throws LeSelectException
    {
        return this.exception;
    }

    public int getInt(int columnIndex) throws LeSelectException
    {
        return delegate.getInt(columnIndex);
    }

    public String getString(int columnIndex) throws LeSelectException
    {
        return delegate.getString(columnIndex);
    }

    public Time getTime(int columnIndex) throws LeSelectException
    {
        return delegate.getTime(columnIndex);
    }

    public Timestamp getTimestamp(int columnIndex) throws LeSelectException
    {
        return delegate.getTimestamp(columnIndex);
    }

    public LeSelectWarning getWarnings() throws LeSelectException
    {
        return warning;
    }

    /**
     * Throws a NullPointerException when the object was built from an exception or has already
     * been closed.
     */
    public boolean isClosed()
    {
        return buffer.isClosed() && crs.isClosed();
    }

    public boolean next() throws LeSelectException
    {
        // Buffered tuples are returned first. When the buffer is empty, reading switches once to
        // the connector result set for any tuples that were not buffered.
        boolean hasNext = delegate.next();
        if (!hasNext && delegate == buffer)
        {
            delegate = crs;
            // If the connector result set is already closed, hasNext stays false and the switch to
            // it still sticks.
            if (!delegate.isClosed())
            {
                hasNext = crs.next();
            }
        }

        if (hasNext)
        {
            // Warnings are refreshed only when a tuple was actually read, so the last warning
            // remains after the end of the data.
            warning = delegate.getWarnings();
            if (warning != null)
            {
                TraceLog.Warning(warning);
            }
        }

        return hasNext;

    }

    @Override
    public String toString()
    {
        return "MultiRS[" + this.task + "]";
    }

    public boolean wasNull() throws LeSelectException
    {
        return delegate.wasNull();
    }

}
