/*
 * Reads the rows of a remote query result one chunk at a time. The constructor polls the metadata
 * until the server has it, pausing as the server asks, so an error in the query surfaces there.
 * next steps a row index through the current chunk and fetches the next one when it runs out,
 * polling again on empty chunks. getObject decodes the current row's value from column arrays
 * whose layout depends on the SQL type, and the typed getters convert from that value. close
 * releases the remote result and, when it owns it, the statement, which cancel addresses directly.
 */
package com.torvevia.datafederator.common.communication;

import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.DataChunk;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.DataColumn;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.LeSelectRemoteException;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBPreparedStatement;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSet;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSetColumnMetaData;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSetMetaData;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBStatement;
import com.torvevia.datafederator.common.communication.siteinterface.SiteException;
import com.torvevia.datafederator.common.communication.siteinterface.SiteResultSet;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.SystemException;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Rows of a remote result set, read chunk by chunk. The server answers an empty, not last chunk (or
 * an empty metadata) while the result is not ready, with the time to wait before asking again.
 */
public class CorbaSiteResultSet implements SiteResultSet {

    private final ORBResultSet resultSet;
    /** ORBStatement or ORBPreparedStatement the result comes from, for cancel and close. */
    private final org.omg.CORBA.Object statement;
    /** Whether closing this result also closes its statement (one statement per query). */
    private final boolean closeStatement;
    /**
     * Column descriptions from the first ready metadata, fixed for the life of the result.
     */
    private final ORBResultSetColumnMetaData[] columns;
    /**
     * chunk and row locate the current row: row indexes chunk's column arrays and starts at -1, so
     * the first next moves it to 0.
     */
    private DataChunk chunk;
    private int row = -1;
    /**
     * Set once the last chunk is used up; next then returns false without any remote call.
     */
    private boolean end = false;
    private boolean closed = false;
    /**
     * Updated by every getObject, and also set for a type this class cannot decode.
     */
    private boolean wasNull = false;

    /**
     * Waits for the metadata, so that an error of the query is thrown here.
     * @param waitingTime milliseconds the server asked to wait after executeQuery
     */
    public CorbaSiteResultSet(ORBResultSet resultSet, int waitingTime, org.omg.CORBA.Object statement,
                              boolean closeStatement) throws SiteException {
        this.resultSet = resultSet;
        this.statement = statement;
        this.closeStatement = closeStatement;
        try {
            // The first pause uses the delay executeQuery returned; getMetaData refills wait, so
            // each further round waits as long as the server last asked.
            IntHolder wait = new IntHolder(waitingTime);
            ORBResultSetMetaData md;
            do {
                pause(wait.value);
                md = resultSet.getMetaData(wait);
                // the "not ready" metadata has no column and says scrollable; real ones say not scrollable
            } while (md.columns.length == 0 && md.scrollable);
            this.columns = md.columns;
        } catch (LeSelectRemoteException e) {
            throw CorbaSite.convert(e);
        } catch (SystemException e) {
            throw new SiteException(e.toString(), e);
        }
    }

    /**
     * Zero or a negative delay means asking again at once; an interrupt becomes a SiteException.
     */
    private static void pause(int millis) throws SiteException {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                throw new SiteException("Interrupted while waiting for the server", e);
            }
        }
    }

    /**
     * Available right after construction, before any call to next.
     */
    public ORBResultSetColumnMetaData[] getColumns() {
        return columns;
    }

    public boolean next() throws SiteException {
        if (closed) {
            throw new SiteException("Result set closed");
        }
        if (end) {
            return false;
        }
        // row moves before the chunk is checked: if it passes chunk.rowCount, a new chunk is read
        // and row restarts at 0.
        row++;
        try {
            // Loops because a chunk may arrive empty: rowCount 0 and not last means not ready, so
            // it waits and reads again; rowCount 0 and last ends the rows on the next pass, since
            // row 0 is not below 0.
            while (chunk == null || row >= chunk.rowCount) {
                // Only a used-up chunk marked last ends the result, so a last chunk holding rows
                // still yields them first.
                if (chunk != null && chunk.isLast) {
                    end = true;
                    return false;
                }
                IntHolder wait = new IntHolder();
                chunk = resultSet.readData(wait);
                row = 0;
                // A chunk with rows, or a last one, is returned to without any pause.
                if (chunk.rowCount == 0 && !chunk.isLast) {
                    pause(wait.value);
                }
            }
        } catch (LeSelectRemoteException e) {
            throw CorbaSite.convert(e);
        } catch (SystemException e) {
            throw new SiteException(e.toString(), e);
        }
        return true;
    }

    /** Whether the last value read was SQL NULL. */
    public boolean wasNull() {
        return wasNull;
    }

    /**
     * The value of a column of the current row as Integer, Double, Date, Time, Timestamp, byte[]
     * (BLOB), BigDecimal, String or Boolean; null for SQL NULL.
     */
    public Object getObject(int column) throws SiteException {
        // Valid only after next returned true and before the end or close; columns count from 1,
        // so column 1 reads index 0.
        if (closed || chunk == null || end || column < 1 || column > chunk.columns.length) {
            throw new SiteException("No value at column " + column + " of the current row");
        }
        DataColumn c = chunk.columns[column - 1];
        // nullity is indexed by column first, then by row.
        wasNull = chunk.nullity[column - 1][row];
        if (wasNull) {
            return null;
        }
        // The discriminator is the java.sql.Types code telling which array holds the column's
        // values.
        switch (c.discriminator()) {
        case Types.INTEGER:
            return Integer.valueOf(c.integerColumn()[row]);
        case Types.DOUBLE:
            return Double.valueOf(c.doubleColumn()[row]);
        case Types.DATE:
            // Dates and times take two ints per row and timestamps three, e.g. row 2 of a
            // timestamp column reads ints 6 and 7 as millis and int 8 as nanos.
            return new Date(millis(c.dateColumn(), row * 2));
        case Types.TIME:
            return new Time(millis(c.timeColumn(), row * 2));
        case Types.TIMESTAMP:
            Timestamp ts = new Timestamp(millis(c.timestampColumn(), row * 3));
            // setNanos replaces the fraction of a second carried by the millis with the nanos
            // sent.
            ts.setNanos(c.timestampColumn()[row * 3 + 2]);
            return ts;
        case Types.BLOB:
            // A BLOB column holds two longs per row, an id and a length; the bytes themselves are
            // fetched from the server only now.
            return readBlob(c.blobColumn()[row * 2], c.blobColumn()[row * 2 + 1]);
        case Types.DECIMAL:
            return new BigDecimal(c.decimalColumn()[row]);
        case Types.VARCHAR:
            return c.stringColumn()[row];
        case Types.BIT:
            return Boolean.valueOf(c.booleanColumn()[row]);
        default:
            // A type not handled here reads as SQL NULL rather than failing.
            wasNull = true;
            return null;
        }
    }

    /** Millis sent as (high, low) ints. */
    private static long millis(int[] values, int index) {
        // The low int is masked to unsigned before the OR so that its sign does not spill into the
        // high bits, e.g. (0, -1) gives 4294967295.
        return ((long) values[index] << 32) | (values[index + 1] & 0xffffffffL);
    }

    private byte[] readBlob(long blobId, long length) throws SiteException {
        try {
            // Parts are appended, the first from readBlobChunk and each following one from
            // nextBlobChunk, until a part is empty or the announced length is reached.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) length);
            byte[] part = resultSet.readBlobChunk(blobId);
            while (part.length > 0) {
                out.write(part, 0, part.length);
                if (out.size() >= length) {
                    break;
                }
                part = resultSet.nextBlobChunk();
            }
            return out.toByteArray();
        } catch (LeSelectRemoteException e) {
            throw CorbaSite.convert(e);
        } catch (SystemException e) {
            throw new SiteException(e.toString(), e);
        }
    }

    public String getString(int column) throws SiteException {
        Object value = getObject(column);
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation, e.g. 1E+3 prints as 1000.
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(int column) throws SiteException {
        Object value = getObject(column);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // BIT values map to 1 or 0; any other value is parsed from its text, so a VARCHAR holding
        // 12.5 works and one holding abc raises SiteException.
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new SiteException("Not a number at column " + column + ": " + value, e);
        }
    }

    public Timestamp getTimestamp(int column) throws SiteException {
        Object value = getObject(column);
        if (value == null || value instanceof Timestamp) {
            return (Timestamp) value;
        }
        // Date and Time values are java.util.Date subclasses and keep their millis; any other
        // value must be text in the yyyy-[m]m-[d]d hh:mm:ss[.f...] form that Timestamp.valueOf
        // reads.
        if (value instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        try {
            return Timestamp.valueOf(value.toString().trim());
        } catch (IllegalArgumentException e) {
            throw new SiteException("Not a timestamp at column " + column + ": " + value, e);
        }
    }

    public void close() throws SiteException {
        if (closed) {
            return;
        }
        // Marked closed before the remote calls, so a second close does nothing even if this one
        // fails.
        closed = true;
        try {
            resultSet.close();
            // The statement is closed only when this result owns it; otherwise it stays open for
            // its owner.
            if (closeStatement && statement instanceof ORBStatement) {
                ((ORBStatement) statement).close();
            } else if (closeStatement) {
                ((ORBPreparedStatement) statement).close();
            }
        } catch (LeSelectRemoteException e) {
            throw CorbaSite.convert(e);
        } catch (SystemException e) {
            throw new SiteException(e.toString(), e);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void cancel() throws SiteException {
        try {
            // Unlike close, cancel goes to the statement, whatever state this result is in, which
            // stops the query it runs.
            if (statement instanceof ORBStatement) {
                ((ORBStatement) statement).cancel();
            } else {
                ((ORBPreparedStatement) statement).cancel();
            }
        } catch (SystemException e) {
            throw new SiteException(e.toString(), e);
        }
    }
}
