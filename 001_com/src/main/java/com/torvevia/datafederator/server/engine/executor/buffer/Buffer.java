/*
 * Holds a fixed-capacity block of rows in column-major form: each column owns one typed array
 * sized to the capacity, plus a parallel row-indexed null-flag array, and optionally one mark flag
 * per row. Rows enter from value holders or by copying another buffer's cursor row, and leave
 * through holders or through typed getters that convert the stored value on request. A single
 * cursor, current, is shared by writing, reading, seeking and every typed getter, while last
 * records the highest filled row, so writes are normally followed by rewind before reads. save
 * writes the filled rows in a fixed binary layout that load reads back into a buffer with the same
 * column types and marking setting.
 */
package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.server.engine.executor.holders.BinaryHolder;
import com.torvevia.datafederator.server.engine.executor.holders.BlobHolder;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DateHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimeHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.TimestampHelper;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Storage class which holds a rectangular array of data tuples.
 * This class represents a main memory buffer that holds data read
 * from the input data source.
 */
public class Buffer {
    /**
     * Number of rows each column array holds; it is fixed at construction, and sequential writes
     * stop storing once the cursor reaches it.
     */
    private int           capacity;
    /**
     * Index of the highest row written so far, or -1 when empty; size() is last + 1 and reads stop
     * after this row. Writes only raise it, clear resets it and load replaces it.
     */
    private int           last;
    /**
     * Cursor row index shared by writes, reads and all typed getters; -1 means before the first
     * row, and a value above last means the cursor has run past the end.
     */
    private int           current;
    /**
     * One array per column, its element type chosen from the column's type code (int[], boolean[],
     * double[] or an object array); a NULL-typed column holds no array at all, only null flags.
     */
    private Object []     columns;
    /**
     * Indexed nulls[column][row]; a true flag means the value is null, and writes then leave the
     * data slot as it was, so readers must check the flag before trusting the stored value.
     */
    private boolean [][]  nulls;
    // column type codes: 1 int, 2 boolean, 3 double, 4 string, 5 binary,
    // 6 timestamp, 7 time, 8 date, 9 null, 10 decimal, 11 blob
    private int []        type;
    /**
     * Per-row mark flags, allocated only when marking is enabled; otherwise null, and mark and
     * isMarked throw instead of touching it.
     */
    private boolean [] 	  marks;
    /**
     * Set only by the marking constructors; it also decides whether save and load write and read
     * the mark flags after the column data.
     */
    private boolean       marking;
    
    /**
     * Builds column storage from the types of holders[offset] through holders[offset + length -
     * 1], so column i takes the type of holder offset + i; the holders' values are not copied.
     * Marking is off, and the cursor and last both start at -1, meaning empty.
     */
    Buffer(ValueHolder [] holders, int offset, int length, int capacity)
    throws LeSelectException {
    	
        columns = new Object[length];
        nulls = new boolean[length][capacity];
        marking = false;
        marks = null;
        type = new int[length];
        
        for (int i=0;i<length;i++) {
        	type[i] = holders[i + offset].getType();
        	switch(type[i]) {
        		case WrapperTypes.INTEGER:
        			columns[i] = new int[capacity];
        			break;
        		case WrapperTypes.BOOLEAN:
        			columns[i] = new boolean[capacity];
        			break;
        		case WrapperTypes.DOUBLE:
        			columns[i] = new double[capacity];
        			break;
        		case WrapperTypes.STRING:
        			columns[i] = new String[capacity];
        			break;
        		case WrapperTypes.BINARY:
        			columns[i] = new InputStream[capacity];
        			break;
        		case WrapperTypes.TIMESTAMP:
        			columns[i] = new Timestamp[capacity];
        			break;
        		case WrapperTypes.TIME:
        			columns[i] = new Time[capacity];
        			break;
        		case WrapperTypes.DATE:
        			columns[i] = new Date[capacity];
        			break;
        		// NULL-typed columns get no data array; the NULL branches in every other switch
        		// skip the data array, so columns[i] is never dereferenced for such a column.
        		case WrapperTypes.NULL:
        			columns[i] = null;
        			break;
        		case WrapperTypes.DECIMAL:
        			columns[i] = new BigDecimal[capacity];
        			break;
        		case WrapperTypes.BLOB:
        			columns[i] = new Blob[capacity];
        			break;
        		// An unknown type code aborts construction with an internal exception rather than
        		// leaving a column without storage.
        		default:
        			throw new LeSelectInternalException("Internal error: invalid type!");
        	}
        }
        this.capacity = capacity;
        // -1 for both means no rows and a cursor before the first row; the first write or read
        // increments current to row 0.
        last = -1;
        current = -1;
    }

    /**
     * Same as the holder-based constructor, then, when marking is true, allocates one mark flag
     * per row of capacity; with marking false, marks stays null.
     */
    Buffer(ValueHolder [] holders, int offset, int length, int capacity, boolean marking)
    throws LeSelectException {
    	this(holders, offset, length, capacity);
    	this.marking = marking;
    	if (marking) {
    		marks = new boolean[capacity];
    	}
    }

    /**
     * Builds empty column storage straight from a list of type codes, one column per entry, each
     * sized to capacity rows; otherwise it matches the holder-based constructor.
     */
    Buffer(int [] type, int capacity)
    throws LeSelectException {
    	
        int length = type.length;
        columns = new Object[length];
        nulls = new boolean[length][capacity];
        marking = false;
        marks = null;
        this.type = new int[length];
        
        for (int i=0;i<length;i++) {
        	// Codes are copied element by element into a new array, so later changes to the
        	// caller's array do not change this buffer's column types.
        	this.type[i] = type[i];
        	switch(type[i]) {
        		case WrapperTypes.INTEGER:
        			columns[i] = new int[capacity];
        			break;
        		case WrapperTypes.BOOLEAN:
        			columns[i] = new boolean[capacity];
        			break;
        		case WrapperTypes.DOUBLE:
        			columns[i] = new double[capacity];
        			break;
        		case WrapperTypes.STRING:
        			columns[i] = new String[capacity];
        			break;
        		case WrapperTypes.BINARY:
        			columns[i] = new InputStream[capacity];
        			break;
        		case WrapperTypes.TIMESTAMP:
        			columns[i] = new Timestamp[capacity];
        			break;
        		case WrapperTypes.TIME:
        			columns[i] = new Time[capacity];
        			break;
        		case WrapperTypes.DATE:
        			columns[i] = new Date[capacity];
        			break;
        		case WrapperTypes.NULL:
        			columns[i] = null;
        			break;
        		case WrapperTypes.DECIMAL:
        			columns[i] = new BigDecimal[capacity];
        			break;
        		case WrapperTypes.BLOB:
        			columns[i] = new Blob[capacity];
        			break;
        		default:
        			throw new LeSelectInternalException("Internal error: invalid type!");
        	}
        }
        this.capacity = capacity;
        last = -1;
        current = -1;
    }

    /**
     * Type-code variant that can also enable per-row marks; marks are allocated only when marking
     * is true.
     */
    Buffer(int [] type, int capacity, boolean marking)
    throws LeSelectException {
    	this(type, capacity);
    	this.marking = marking;
    	if (marking) {
    		marks = new boolean[capacity];
    	}
    }

    /**
     * Adds the current tuple of a given buffer to this buffer.
     * @param source the source buffer.
     * @return <code>true</code> if adding was successful, otherwise <code>false</code>
     */
    public boolean writeCurrentOf(Buffer source) throws LeSelectException {
        // Stores the source buffer's cursor row in the slot after this buffer's cursor: the cursor
        // moves first, then the slot is checked against capacity. Each source column i is fetched
        // through the source getter for this buffer's column type, so the source's conversions
        // apply; for example, an INTEGER column here filled from a source STRING value "42" stores
        // 42, while "4x" raises a conversion exception.
        current++;
        // Fullness is detected only after incrementing, so with capacity 3 the fourth call leaves
        // current at 3, stores nothing and returns false.
        if(current == capacity)
            return false;
        // Rewriting earlier rows after a rewind leaves last unchanged, so the buffer still reports
        // its previous size.
        if(current > last) {
            last = current;
        }
        // The mark is carried over from the source row; a source built without marking throws, and
        // that is caught and treated as unmarked.
        if(marking) {
        	try {
        		if(source.isMarked()) {
        			marks[current] = true;
        		} else {
        			marks[current] = false;
        		}
        	} catch (UnsupportedBufferOperationException ex) {
        		marks[current] = false;
        	}
        }
        
        // Columns are matched by position and the count comes from the source, so this buffer
        // needs at least as many columns as the source. The source's isNull and getters read its
        // cursor row, moving a source cursor of -1 onto row 0.
        for(int i=0; i<source.length(); i++) {
            if(source.isNull(i)) {
                nulls[i][current] = true;
            } else {
                nulls[i][current] = false;
                // Dispatch is on this buffer's column type, not the source's; the source getter
                // does any conversion.
                switch(type[i]) {
                    case WrapperTypes.INTEGER:
                        ((int [])columns[i])[current] = source.getInt(i);
                        break;
                    case WrapperTypes.BOOLEAN:
                        ((boolean [])columns[i])[current] = source.getBoolean(i);
                        break;
                    case WrapperTypes.DOUBLE:
                        ((double [])columns[i])[current] = source.getDouble(i);
                        break;
                    case WrapperTypes.STRING:
                        ((String [])columns[i])[current] = source.getString(i);
                        break;
                    case WrapperTypes.BINARY:
                        ((InputStream [])columns[i])[current] = source.getBinary(i);
                        break;
                    case WrapperTypes.TIMESTAMP:
                        ((Timestamp [])columns[i])[current] = source.getTimestamp(i);
                        break;
                    case WrapperTypes.TIME:
                        ((Time [])columns[i])[current] = source.getTime(i);
                        break;
                    case WrapperTypes.DATE:
                        ((Date [])columns[i])[current] = source.getDate(i);
                        break;
                    case WrapperTypes.NULL:
                        break;
                    case WrapperTypes.DECIMAL:
                        ((BigDecimal [])columns[i])[current] = source.getBigDecimal(i);
                        break;
                    case WrapperTypes.BLOB:
                        ((Blob [])columns[i])[current] = source.getBlob(i);
                        break;
                    default:
                        throw new LeSelectInternalException("Internal error: invalid type!");
                }
            }
        }
        return true;
    }

    /**
     * Adds a tuple to this buffer.
     * @param holders the set of tuples to be added
     * @param offset the offset in the tupple.
     * @param length the number of columns to be added
     * @return <code>true</code> if adding was successful, otherwise <code>false</code>
     */
    public boolean write(ValueHolder [] holders, int offset, int length)
    throws LeSelectException {
        // Advances the cursor and copies holders[offset + i] into column i of that row, for i from
        // 0 to length - 1. When full it leaves the cursor at capacity and returns false with
        // nothing stored. After a rewind it overwrites rows from 0 without lowering last.
        current++;
        if(current == capacity)
            return false;
        if(current > last) {
            last = current;
        }
        // A freshly written row is unmarked; mark() must be called afterwards to flag it.
        if(marking) {
        	marks[current] = false;
        }
        // Each holder is cast to the holder class of its column's type, so a holder of another
        // class fails with ClassCastException. A null holder only sets the flag, leaving the older
        // value in the data slot.
        for(int i=0;i<length;i++) {
            if(holders[i + offset].isNull) {
                nulls[i][current] = true;
            } else {
                nulls[i][current] = false;
                switch(type[i]) {
                    case WrapperTypes.INTEGER:
                        {
                            IntHolder ih = (IntHolder)holders[i + offset];
                            ((int [])columns[i])[current] = ih.value;
                        }
                        break;
                    case WrapperTypes.BOOLEAN:
                        {
                            BooleanHolder bh = (BooleanHolder)holders[i + offset];
                            ((boolean [])columns[i])[current] = bh.value;
                        }
                        break;
                    case WrapperTypes.DOUBLE:
                        {
                            DoubleHolder dh = (DoubleHolder)holders[i + offset];
                            ((double [])columns[i])[current] = dh.value;
                        }
                        break;
                    case WrapperTypes.STRING:
                        {
                            StringHolder sh = (StringHolder)holders[i + offset];
                            ((String [])columns[i])[current] = sh.value;
                        }
                        break;
                    case WrapperTypes.BINARY:
                        {
                            BinaryHolder bih = (BinaryHolder)holders[i + offset];
                            ((InputStream [])columns[i])[current] = bih.value;
                        }
                        break;
                    case WrapperTypes.TIMESTAMP:
                        {
                            TimestampHolder tsh = (TimestampHolder)holders[i + offset];
                            ((Timestamp [])columns[i])[current] = tsh.value;
                        }
                        break;
                    case WrapperTypes.TIME:
                        {
                            // Time and date holders expose their value through getValue rather
                            // than a public field.
                            TimeHolder th = (TimeHolder)holders[i + offset];
                            ((Time [])columns[i])[current] = th.getValue();
                        }
                        break;
                    case WrapperTypes.DATE:
                        {
                            DateHolder dah = (DateHolder)holders[i + offset];
                            ((Date [])columns[i])[current] = dah.getValue();
                        }
                        break;
                    case WrapperTypes.NULL:
                        break;
                    case WrapperTypes.DECIMAL:
                        {
                            DecimalHolder bdh = (DecimalHolder)holders[i + offset];
                            ((BigDecimal [])columns[i])[current] = bdh.value;
                        }
                        break;
                    case WrapperTypes.BLOB:
                        {
                            BlobHolder blh = (BlobHolder)holders[i + offset];
                            ((Blob [])columns[i])[current] = blh.value;
                        }
                        break;
                    default:
                        throw new LeSelectInternalException("Internal error: invalid type!");
                }
            }
        }
        return true;
    }

    /**
     * Writes one row at the given index without moving the sequential cursor for later calls: the
     * cursor is set there for the copy and restored afterwards. It returns false only when the
     * index equals capacity. An index beyond last raises last to it, so writing index 4 into an
     * empty buffer makes size() 5.
     */
    public boolean write(ValueHolder [] holders, int offset, int length, int offsetInBuffer)
    throws LeSelectException {
    	// Saved so the sequential cursor used by write, read and the getters is unaffected by this
    	// positional write.
    	int savePos = current;
    	current = offsetInBuffer;
    	
        if(current == capacity)
            return false;
        if(current > last) {
            last = current;
        }
        if(marking) {
        	marks[current] = false;
        }
        for(int i=0;i<length;i++) {
            if(holders[i + offset].isNull) {
                nulls[i][current] = true;
            } else {
                nulls[i][current] = false;
                switch(type[i]) {
                    case WrapperTypes.INTEGER:
                        {
                            IntHolder ih = (IntHolder)holders[i + offset];
                            ((int [])columns[i])[current] = ih.value;
                        }
                        break;
                    case WrapperTypes.BOOLEAN:
                        {
                            BooleanHolder bh = (BooleanHolder)holders[i + offset];
                            ((boolean [])columns[i])[current] = bh.value;
                        }
                        break;
                    case WrapperTypes.DOUBLE:
                        {
                            DoubleHolder dh = (DoubleHolder)holders[i + offset];
                            ((double [])columns[i])[current] = dh.value;
                        }
                        break;
                    case WrapperTypes.STRING:
                        {
                            StringHolder sh = (StringHolder)holders[i + offset];
                            ((String [])columns[i])[current] = sh.value;
                        }
                        break;
                    case WrapperTypes.BINARY:
                        {
                            BinaryHolder bih = (BinaryHolder)holders[i + offset];
                            ((InputStream [])columns[i])[current] = bih.value;
                        }
                        break;
                    case WrapperTypes.TIMESTAMP:
                        {
                            TimestampHolder tsh = (TimestampHolder)holders[i + offset];
                            ((Timestamp [])columns[i])[current] = tsh.value;
                        }
                        break;
                    case WrapperTypes.TIME:
                        {
                            TimeHolder th = (TimeHolder)holders[i + offset];
                            ((Time [])columns[i])[current] = th.getValue();
                        }
                        break;
                    case WrapperTypes.DATE:
                        {
                            DateHolder dah = (DateHolder)holders[i + offset];
                            ((Date [])columns[i])[current] = dah.getValue();
                        }
                        break;
                    case WrapperTypes.NULL:
                        break;
                    case WrapperTypes.DECIMAL:
                        {
                            DecimalHolder bdh = (DecimalHolder)holders[i + offset];
                            ((BigDecimal [])columns[i])[current] = bdh.value;
                        }
                        break;
                    case WrapperTypes.BLOB:
                        {
                            BlobHolder blh = (BlobHolder)holders[i + offset];
                            ((Blob [])columns[i])[current] = blh.value;
                        }
                        break;
                    default:
                        throw new LeSelectInternalException("Internal error: invalid type!");
                }
            }
        }
        // Restoring here means a later write() continues after the saved cursor, not after
        // offsetInBuffer; the early false return above happens before this restore and leaves the
        // cursor at capacity.
        current = savePos;
        return true;
    }

    /**
     * Flags the cursor row, so it must follow the write or seek that put the cursor on that row.
     * Throws when the buffer was built without marking.
     */
    public void mark() throws UnsupportedBufferOperationException {
    	if(marking) {
    		marks[current] = true;
    	} else {
    		throw new UnsupportedBufferOperationException("Buffer wasn't enabled for marking");
    	}
    }
    
    /**
     * Reports the mark of the cursor row; unlike the getters it does not move a cursor of -1 onto
     * row 0. Throws UnsupportedBufferOperationException when marking is off.
     */
    public boolean isMarked() throws UnsupportedBufferOperationException {
    	if(marking) {
    		return marks[current];
    	} else {
    		throw new UnsupportedBufferOperationException("Buffer wasn't enabled for marking");
    	}
    }
    
    /**
     * Reads  a tuple from this buffer.
     * @param holders the set of holders which receive the tuple
     * @param offset the offset in the tupple.
     * @param length the number of columns to be read
     * @return <code>true</code> if reading was successful, otherwise (end of buffer) <code>false</code>
     */
    public boolean read(ValueHolder [] holders, int offset, int length)
    throws LeSelectException {
        // Advances the cursor, then delegates to current(), so after rewind the first call returns
        // row 0. Once the rows run out it returns false with the cursor past last, where
        // underflow() reports true; with rows 0 to 2, the fourth call moves current to 3 and
        // returns false.
        current++;
        if(current(holders, offset, length))
        {
            return true;
        }
        return false;
    }

    /**
     * Reads  a tuple from this buffer WITHOUT changing the current position.
     * @param holders the set of holders which receive the tuple
     * @param offset the offset in the tupple.
     * @param length the number of columns to be read
     * @return <code>true</code> if reading was successful, otherwise (end of buffer) <code>false</code>
     */
    public boolean current(ValueHolder [] holders, int offset, int length)
    throws LeSelectException {
        // Moves a cursor still at -1 onto row 0, so calling this before any read returns the first
        // row, and a read() afterwards continues with row 1.
        if(current < 0) {
            current = 0;
        }
        // This also covers an empty buffer: the cursor is moved to 0 while last is -1, so false
        // comes back.
        if(current > last)
            return false;
        // Only the first length columns are filled, from holders[offset] onward, and holder i +
        // offset must be of the holder class for column i's type. A null row sets only the
        // holder's isNull flag, so its value field keeps whatever it held before.
        for(int i=0; i<length; i++) {
            if(nulls[i][current]) {
                holders[i + offset].isNull = true;
            } else {
                holders[i + offset].isNull = false;
                switch(type[i]) {
                    case WrapperTypes.INTEGER:
                        {
                            IntHolder ih = (IntHolder)holders[i + offset];
                            ih.value = ((int [])columns[i])[current];
                        }
                        break;
                    case WrapperTypes.BOOLEAN:
                        {
                            BooleanHolder bh = (BooleanHolder)holders[i + offset];
                            bh.value = ((boolean [])columns[i])[current];
                        }
                        break;
                    case WrapperTypes.DOUBLE:
                        {
                            DoubleHolder dh = (DoubleHolder)holders[i + offset];
                            dh.value = ((double [])columns[i])[current];
                        }
                        break;
                    case WrapperTypes.STRING:
                        {
                            StringHolder sh = (StringHolder)holders[i + offset];
                            sh.value = ((String [])columns[i])[current];
                        }
                        break;
                    case WrapperTypes.BINARY:
                        {
                            BinaryHolder bih = (BinaryHolder)holders[i + offset];
                            bih.value = ((InputStream [])columns[i])[current];
                        }
                        break;
                    case WrapperTypes.TIMESTAMP:
                        {
                            TimestampHolder tsh = (TimestampHolder)holders[i + offset];
                            tsh.value = ((Timestamp [])columns[i])[current];
                        }
                        break;
                    case WrapperTypes.TIME:
                        {
                            TimeHolder th = (TimeHolder)holders[i + offset];
                            // Time and date holders receive their value through setValue rather
                            // than a field assignment.
                            th.setValue(((Time [])columns[i])[current]);
                        }
                        break;
                    case WrapperTypes.DATE:
                        {
                            DateHolder dah = (DateHolder)holders[i + offset];
                            dah.setValue(((Date [])columns[i])[current]);
                        }
                        break;
                    case WrapperTypes.NULL:
                        break;
                    case WrapperTypes.DECIMAL:
                        {
                            DecimalHolder bdh = (DecimalHolder)holders[i + offset];
                            bdh.value = ((BigDecimal [])columns[i])[current];
                        }
                        break;
                    case WrapperTypes.BLOB:
                        {
                            BlobHolder blh =(BlobHolder)holders[i + offset];
                            blh.value = ((Blob [])columns[i])[current];
                        }
                        break;
                    default:
                        throw new LeSelectInternalException("Internal error: invalid type!");
                }
            }
        }
        return true;
    }

    /**
     * Moves the cursor one row without reading. Stepping from last onto last + 1 returns false but
     * still moves, so underflow() becomes true; a cursor already past last stays put. With last =
     * 2, forward from 1 gives 2 and true, and from 2 gives 3 and false. On an empty buffer the
     * cursor goes from -1 to 0 and false is returned.
     */
    public boolean forward() {
        if(current == last) {
            current = current + 1;
            return false;
        }
        if(current > last) {
            return false;
        }
        current = current + 1;
        return true;
    }

    /**
     * True once the cursor has passed the last row, for example after read() or forward() returned
     * false; an empty buffer with cursor -1 is not in underflow until one of those moves it.
     */
    public boolean underflow() {
        if(current > last) {
            return true;
        }
        return false;
    }

    /**
     * Puts the cursor before row 0 and keeps the data and last, so the next read returns row 0 and
     * the next write overwrites row 0.
     */
    public void rewind() {
        current = -1;
    }

    /**
     * Empties the buffer logically; the column arrays keep their old contents, which reads cannot
     * reach because they stop at last.
     */
    public void clear() {
        last = -1;
        current = -1;
    }

    /**
     * Empty means no row has been written since construction or clear, or that load read a saved
     * empty buffer.
     */
    public boolean isEmpty() {
        return last == -1;
    }

    /**
     * Full when the highest written row is the final slot; a positional write to capacity - 1
     * makes this true even if lower rows were never written.
     */
    public boolean isFull() {
        return last == (capacity - 1);
    }

    /**
     * Writes last, then, column by column, every row from 0 to last as a null flag followed by the
     * value for non-null rows, then the mark flags when marking is on. The layout carries no
     * column types or capacity, so load must run on a buffer with the same types in the same order
     * and the same marking setting. One INTEGER column holding 7 then null writes int 1, false,
     * int 7, true.
     */
    public void save(DataOutputStream dos)
    throws LeSelectException {
        boolean [] isNullArray = null;
        int [] intArray;
        int row;
        boolean [] boolArray;
        double [] doubleArray;
        String [] stringArray;
        Timestamp [] tsArray;
        Timestamp ts;
        long milliseconds;
        int nanoseconds;
        Time[] timeArray;
        Date[] dateArray;
        BigDecimal[] bigDecimalArray;
        BigDecimal bigDec;
        BigInteger bigInt;
        byte[] bytes;
        int len, scale;
    	
        try {
        	// last goes first rather than size, so an empty buffer writes -1 and no rows follow,
        	// and load restores it as empty.
        	dos.writeInt(last);
            // Each column is written in full before the next, not row by row, so the stream must
            // be read back in the same column order.
            for(int i=0; i<columns.length; i++) {
                isNullArray = nulls[i];
                switch(type[i]) {
                    case WrapperTypes.INTEGER:
                        intArray = (int [])columns[i];
                        for(row=0; row<=last; row++) {
                            if(isNullArray[row]) {
                                dos.writeBoolean(true);
                            } else {
                                dos.writeBoolean(false);
            					dos.writeInt(intArray[row]);
                            }
                        }
                        break;
                    case WrapperTypes.BOOLEAN:
                        boolArray = (boolean [])columns[i];
                        for(row=0; row<=last; row++) {
                            if(isNullArray[row]) {
                                dos.writeBoolean(true);
                            } else {
                                dos.writeBoolean(false);
                            	dos.writeBoolean(boolArray[row]);
                            }
                        }
                        break;
                    case WrapperTypes.DOUBLE:
                        doubleArray = (double [])columns[i];
                        for(row=0; row<=last; row++) {
                            if(isNullArray[row]) {
                                dos.writeBoolean(true);
                            } else {
                                dos.writeBoolean(false);
                            	dos.writeDouble(doubleArray[row]);
                            }
                        }
                        break;
                    case WrapperTypes.STRING:
                        stringArray = (String [])columns[i];
                        for(row=0; row<=last; row++) {
                            if(isNullArray[row]) {
                                dos.writeBoolean(true);
                            } else {
                                dos.writeBoolean(false);
                            	// writeUTF stores a two-byte length followed by modified UTF-8,
                            	// and throws UTFDataFormatException, an IOException caught below,
                            	// when the encoded string exceeds 65535 bytes.
                            	dos.writeUTF(stringArray[row]);
                            }
                        }
                        break;
                    case WrapperTypes.TIMESTAMP: {
                        tsArray = (Timestamp [])columns[i];
                        for(row=0; row<=last; row++) {
                            if(isNullArray[row]) {
                                dos.writeBoolean(true);
                            } else {
                                dos.writeBoolean(false);
                                ts = tsArray[row];
                                // getTime already includes whole milliseconds of the fraction, and
                                // the full nanosecond fraction is stored separately so load can
                                // restore it exactly; a value at .123456789 seconds writes epoch
                                // milliseconds ending in 123 and the int 123456789.
                                milliseconds = ts.getTime();
                                nanoseconds = ts.getNanos();
                                dos.writeLong(milliseconds);
                                dos.writeInt(nanoseconds);
                            }
                        }
                    } break;
                    case WrapperTypes.TIME: {
                        //we ignore nanoseconds precision beyond milliseconds.
                        timeArray = (Time [])columns[i];
                        for(row=0; row<=last; row++) {
                            if(isNullArray[row]) {
                                dos.writeBoolean(true);
                            } else {
                                dos.writeBoolean(false);
                                // Only the epoch milliseconds are written; load rebuilds a Time
                                // from that single long.
                                dos.writeLong(timeArray[row].getTime());
                            }
                        }
                    } break;
                    case WrapperTypes.DATE: {
                        //we ignore nanoseconds precision beyond milliseconds.
                        dateArray = (Date [])columns[i];
                        for(row=0; row<=last; row++) {
                            if(isNullArray[row]) {
                                dos.writeBoolean(true);
                            } else {
                                dos.writeBoolean(false);
                                dos.writeLong(dateArray[row].getTime());
                            }
                        }
                    } break;
                    // NULL columns write nothing, not even null flags; load marks every row of
                    // such a column null instead.
                    case WrapperTypes.NULL:
                        break;
                    case WrapperTypes.DECIMAL:
                        bigDecimalArray = (BigDecimal [])columns[i];
                        for(row=0; row<=last; row++) {
                            if(isNullArray[row]) {
                                dos.writeBoolean(true);
                            } else {
                                dos.writeBoolean(false);
                                bigDec = bigDecimalArray[row];
                                // A decimal is stored as the two's-complement bytes of its
                                // unscaled value, preceded by their count and followed by the
                                // scale; 12.34 has unscaled value 1234 and scale 2, so it writes
                                // int 2, bytes 0x04 0xD2, int 2.
                                bigInt = bigDec.unscaledValue();
                                bytes = bigInt.toByteArray();
                                len = bytes.length;
                                scale = bigDec.scale();
                                dos.writeInt(len);
                                dos.write(bytes);
                                dos.writeInt(scale);
                            }
                        }
                    break;
                    // Column types with no case here, binary and blob included, end in an internal
                    // exception.
                    default:
                        throw new LeSelectInternalException("Internal error: invalid type!");
                }
            }
            // Marks follow all column data and are written only when marking is on; load reads
            // them under the same condition.
            if(marking) {
	            for(row=0; row<=last; row++) {
	                dos.writeBoolean(marks[row]);
	            }
            }
        } catch(IOException e) {
        	// The IOException is logged, then rethrown as the exception built by
        	// BufferManagerExceptionHelper.createFileIOException.
        	TraceLog.Error(e,"Buffer File save error.");
            throw BufferManagerExceptionHelper.createFileIOException(e);
        }
    }

    /**
     * Refills this buffer from the layout save writes, replacing last and rewinding the cursor;
     * rows 0 to last are overwritten, null values are flagged, and object-typed slots for null
     * rows are also set to null. It returns false only when the stream ends before the row count,
     * which lets a caller read buffers saved one after another until false comes back.
     */
    public boolean load(DataInputStream dis)
    throws LeSelectException {
        int [] intArray;
        int row;
        boolean itemIsNull;
        boolean [] boolArray;
        double [] doubleArray;
        String [] stringArray;
        Timestamp [] tsArray;
        long milliseconds;
        int nanoseconds;
        Timestamp ts;
        Time[] timeArray;
        Date[] dateArray;
        BigDecimal[] decimalArray;
        BigDecimal bigDec;
        BigInteger bigInt;
        byte [] bytes;
        int len;
        int scale;
        
        try {
            last = dis.readInt();
        } catch(EOFException e) {
                return false;
        } catch(IOException e) {
            throw BufferManagerExceptionHelper.createFileIOException(e);
        }
        // Rewinding here means the first read() after a load returns row 0.
        current = -1;
       	try {
	        for(int i=0; i<columns.length; i++) {
	            switch(type[i]) {
	                case WrapperTypes.INTEGER:
	                    intArray = (int [])columns[i];
	                    for(row=0; row<=last; row++) {
	                        itemIsNull = dis.readBoolean();
	                        if(itemIsNull) {
	                            nulls[i][row] = true;
	                        } else {
	                            nulls[i][row] = false;
	                            intArray[row] = dis.readInt();
	                        }
	                    }
	                    break;
	                case WrapperTypes.BOOLEAN:
	                    boolArray = (boolean [])columns[i];
	                    for(row=0; row<=last; row++) {
	                        itemIsNull = dis.readBoolean();
	                        if(itemIsNull) {
	                            nulls[i][row] = true;
	                        } else {
	                            nulls[i][row] = false;
	                            boolArray[row] = dis.readBoolean();
	                        }
	                    }
	                    break;
	                case WrapperTypes.DOUBLE:
	                    doubleArray = (double [])columns[i];
	                    for(row=0; row<=last; row++) {
	                        itemIsNull = dis.readBoolean();
	                        if(itemIsNull) {
	                            nulls[i][row] = true;
	                        } else {
	                            nulls[i][row] = false;
	                            doubleArray[row] = dis.readDouble();
	                        }
	                    }
	                    break;
	                case WrapperTypes.STRING:
	                    stringArray = (String [])columns[i];
	                    for(row=0; row<=last; row++) {
	                        itemIsNull = dis.readBoolean();
	                        if(itemIsNull) {
	                            nulls[i][row] = true;
	                            // Object-typed columns get null in the slot of a null row, while
	                            // primitive columns keep their old value, hidden by the flag.
	                            stringArray[row] = null;
	                        } else {
	                            nulls[i][row] = false;
	                            stringArray[row] = dis.readUTF();
	                        }
	                    }
	                    break;
	                case WrapperTypes.TIMESTAMP: {
	                    tsArray = (Timestamp [])columns[i];
	                    for(row=0; row<=last; row++) {
	                        itemIsNull = dis.readBoolean();
	                        if(itemIsNull) {
	                            nulls[i][row] = true;
	                            tsArray[row] = null;
	                        } else {
	                            nulls[i][row] = false;
	                            milliseconds =dis.readLong();
	                            nanoseconds = dis.readInt();
	                            // new Timestamp(millis) sets the fraction to whole milliseconds,
	                            // and setNanos then overwrites the full fraction; milliseconds
	                            // ending in 123 with nanos 123456789 give .123456789 rather than
	                            // .123.
	                            ts = new Timestamp(milliseconds);
	                            ts.setNanos(nanoseconds);
	                            tsArray[row] = ts;
	                        }
	                    }
	                } break;
	                case WrapperTypes.TIME: {
	                    //we ignore nanoseconds precision beyond milliseconds.
	                    timeArray = (Time [])columns[i];
	                    for(row=0; row<=last; row++) {
	                        itemIsNull = dis.readBoolean();
	                        if(itemIsNull) {
	                            nulls[i][row] = true;
	                            timeArray[row] = null;
	                        } else {
	                            nulls[i][row] = false;
	                            timeArray[row] = new Time(dis.readLong());
	                        }
	                    }
	                } break;
	                case WrapperTypes.DATE: {
	                    //we ignore nanoseconds precision beyond milliseconds.
	                    dateArray = (Date [])columns[i];
	                    for(row=0; row<=last; row++) {
	                        itemIsNull = dis.readBoolean();
	                        if(itemIsNull) {
	                            nulls[i][row] = true;
	                            dateArray[row] = null;
	                        } else {
	                            nulls[i][row] = false;
	                            dateArray[row] = new Date(dis.readLong());
	                        }
	                    }
	                } break;
	                // Nothing was written for NULL columns, so nothing is read; each row up to
	                // last is flagged null.
	                case WrapperTypes.NULL: {
	                    for(row=0; row<=last; row++) {
	                        nulls[i][row] = true;
	                    }
	                } break;
	                case WrapperTypes.DECIMAL:
	                    decimalArray = (BigDecimal [])columns[i];
	                    for(row=0; row<=last; row++) {
	                        itemIsNull = dis.readBoolean();
	                        if(itemIsNull) {
	                            nulls[i][row] = true;
	                            decimalArray[row] = null;
	                        } else {
	                            nulls[i][row] = false;
	                            // The count prefix sizes the byte array exactly, and readFully
	                            // reads all len bytes or throws EOFException; int 2, bytes 0x04
	                            // 0xD2, int 2 rebuild BigInteger 1234 and then BigDecimal 12.34.
	                            len = dis.readInt();
	                            bytes = new byte[len];
	                            dis.readFully(bytes,0,len);
	                            scale=  dis.readInt();
	                            bigInt = new BigInteger(bytes);
	                            bigDec = new BigDecimal(bigInt,scale);
	                            decimalArray[row] = bigDec;
	                        }
	                    }
	                break;
	                default:
	                    throw new LeSelectInternalException("Internal error: invalid type!");
	            }
	        }
	        // Marks are read only when marking is on, matching how save wrote them; if the setting
	        // differs from the one used by save, every later value read from the stream is
	        // misaligned.
	        if(marking) {
	            for(row=0; row<=last; row++) {
	                marks[row] = dis.readBoolean();
	            }
	        }
       	} catch (IOException ex) {
       		// Any failure after the row count, including an early end of stream, is logged and
       		// rethrown; rows read before the failure stay in place.
       		TraceLog.S(ex, ex.getMessage());
       		throw BufferManagerExceptionHelper.createFileIOException(ex);
       	}
        return true;
    }

    /**
     * Dumps the content of this buffer to stdout
     */
    public void show() throws LeSelectException {
        Timestamp ts;
        Time t;
        Date d;

        // Prints rows 0 to last, with the values of one row separated by ", ", <NULL> for flagged
        // values and fixed placeholders for binary and blob columns.
        for(int row=0; row<=last; row++) {
            for(int i=0; i<columns.length; i++) {
                if(nulls[i][row]) {
                    System.out.print("<NULL>");
                } else {
                    switch(type[i]) {
                        case WrapperTypes.INTEGER:
                            System.out.print(((int [])columns[i])[row]);
                            break;
                        case WrapperTypes.BOOLEAN:
                            System.out.print(((boolean [])columns[i])[row]);
                            break;
                        case WrapperTypes.DOUBLE:
                            System.out.print(((double [])columns[i])[row]);
                            break;
                        case WrapperTypes.STRING:
                            System.out.print(((String [])columns[i])[row]);
                            break;
                        case WrapperTypes.BINARY:
                            System.out.print("<BINARY>");
                            break;
                        case WrapperTypes.TIMESTAMP:
                            ts = ((Timestamp [])columns[i])[row];
                            System.out.print(ts.toString());
                            break;
                        case WrapperTypes.TIME:
                            t = ((Time [])columns[i])[row];
                            System.out.print(t.toString());
                            break;
                        case WrapperTypes.DATE:
                            d = ((Date [])columns[i])[row];
                            System.out.print(d.toString());
                            break;
                        case WrapperTypes.NULL:
                            System.out.print("NULL");
                            break;
                        case WrapperTypes.DECIMAL:
                            System.out.print(((BigDecimal [])columns[i])[row]);
                            break;
                        case WrapperTypes.BLOB:
                            System.out.print("<BLOB>");
                            break;
                        default:
                            throw new LeSelectInternalException("Internal error: invalid type!");
                    }
                }
                if(i != (columns.length-1)) {
                    System.out.print(", ");
                }
            }
        }
    }

    /**
     * Puts the cursor on an existing row; positions outside 0 to last return false and leave the
     * cursor where it was, so seek(0) on an empty buffer fails because last is -1.
     */
    public boolean seek(int pos) {
        if(pos<=last && pos>=0) {
            current = pos;
            return true;
        }
        return false;
    }

    /**
     * Returns the raw cursor, which may be -1 before the first read or last + 1 after the rows run
     * out.
     */
    public int tell() {
        return current;
    }

    /**
     * Returns the buffer's own type array rather than a copy, so callers must not modify it.
     */
    public int [] getTypes() {
        return type;
    }

    public int capacity() {
        return capacity;
    }

    /**
     * Returns the number of rows stored in this buffer
     * @return the size of this buffer.
     */
    public int size() {
        // Counts every index up to last, including rows a positional write skipped over; last = 2
        // gives 3, and an empty buffer gives 0.
        return last + 1;
    }

    /**
     * Returns the number of columns stored in this buffer
     * @return the number of columns.
     */
    public int length() {
        // The count comes from the type array, so NULL-typed columns are included.
        return type.length;
    }

    /**
     * Like the getters, moves a cursor of -1 onto row 0, so calling it before the first read()
     * makes the next read() return row 1.
     */
    public boolean isNull(int col) {
        if(current < 0) {
            current = 0;
        }
        return nulls[col][current];
    }

    /**
     * Returns column col of the cursor row as an int, converting from the stored type; it does not
     * consult the null flag, so callers check isNull first. A null string or a NULL column gives
     * 0, and binary, temporal and blob columns throw a conversion exception.
     */
    public int getInt(int col)
    throws LeSelectException {
        // The shared cursor itself is moved here, so this call also changes where the next read()
        // lands.
        if(current < 0) {
            current = 0;
        }
        boolean b;
        double d;
        int i;
        String s;

        switch(type[col]) {
            case WrapperTypes.INTEGER:
                return ((int [])columns[col])[current];
            case WrapperTypes.BOOLEAN:
                b = ((boolean [])columns[col])[current];
                return (b ? 1 : 0);
            case WrapperTypes.DOUBLE:
                d = ((double [])columns[col])[current];
                // The cast truncates toward zero and clamps to the int range: 2.9 gives 2, -2.9
                // gives -2 and 1e12 gives 2147483647.
                return (int)(d);
            case WrapperTypes.STRING:
                s = ((String [])columns[col])[current];
                if(s == null) {
                    return 0;
                }
                try {
                    // Surrounding spaces are trimmed first, so " 42 " gives 42, while a fraction
                    // such as "4.2" fails and becomes a conversion exception carrying the trimmed
                    // text.
                    i = Integer.parseInt(s.trim());
                } catch(NumberFormatException e) {
                    throw new LeSelectConversionException(s.trim(), WrapperTypes.INTEGER);
                }
                return i;
            case WrapperTypes.BINARY: {
            	throw new LeSelectConversionException(type[col], WrapperTypes.INTEGER);
            }
            case WrapperTypes.TIMESTAMP: {
                throw new LeSelectConversionException(type[col], WrapperTypes.INTEGER);
            }
            case WrapperTypes.TIME: {
                throw new LeSelectConversionException(type[col], WrapperTypes.INTEGER);
            }
            case WrapperTypes.DATE: {
                throw new LeSelectConversionException(type[col], WrapperTypes.INTEGER);
            }
            case WrapperTypes.NULL: {
                return 0;
            }
            case WrapperTypes.DECIMAL: {
            	// intValue drops the fraction and keeps only the low 32 bits, so 12.99 gives 12
            	// and values beyond the int range wrap.
            	return ((BigDecimal [])columns[col])[current].intValue();
            }
            case WrapperTypes.BLOB: {
                throw new LeSelectConversionException(type[col], WrapperTypes.INTEGER);
            }
            default:
                throw new LeSelectInternalException("Internal error: invalid type!");
        }
    }

    /**
     * Returns column col of the cursor row as a double; booleans become 1.0 or 0.0, a null string
     * or a NULL column gives 0.0, and binary, temporal and blob columns throw. The null flag is
     * not checked here.
     */
    public double getDouble(int col)
    throws LeSelectException {
        if(current < 0) {
            current = 0;
        }
        boolean b;
        double d;
        String s;

        switch(type[col]) {
            case WrapperTypes.INTEGER:
                return ((int [])columns[col])[current];
            case WrapperTypes.BOOLEAN:
                b = ((boolean [])columns[col])[current];
                return (b ? 1.0 : 0.0);
            case WrapperTypes.DOUBLE:
                return ((double [])columns[col])[current];
            case WrapperTypes.STRING:
                s = ((String [])columns[col])[current];
                if(s == null) {
                    return 0.0;
                }
                try {
                    // Double.valueOf accepts the usual Java number forms after trimming, so "1e3"
                    // gives 1000.0 and " -0.5 " gives -0.5; any other text raises a conversion
                    // exception.
                    d = Double.valueOf(s.trim()).doubleValue();
                } catch(NumberFormatException e) {
                    throw new LeSelectConversionException(s.trim(), WrapperTypes.DOUBLE);
                }
                return d;
            case WrapperTypes.BINARY: {
            	throw new LeSelectConversionException(type[col], WrapperTypes.DOUBLE);
            }
            case WrapperTypes.TIMESTAMP: {
                throw new LeSelectConversionException(type[col], WrapperTypes.DOUBLE);
            }
            case WrapperTypes.TIME: {
                throw new LeSelectConversionException(type[col], WrapperTypes.DOUBLE);
            }
            case WrapperTypes.DATE: {
                throw new LeSelectConversionException(type[col], WrapperTypes.DOUBLE);
            }
            case WrapperTypes.NULL: {
                return 0.0;
            }
            case WrapperTypes.DECIMAL: {
            	// doubleValue keeps only double precision, so 0.1000000000000000001 comes back as
            	// 0.1.
            	return ((BigDecimal [])columns[col])[current].doubleValue();
            }
            case WrapperTypes.BLOB: {
                throw new LeSelectConversionException(type[col], WrapperTypes.DOUBLE);
            }
            default:
                throw new LeSelectInternalException("Internal error: invalid type!");
        }
    }

    /**
     * Returns column col of the cursor row as a BigDecimal; unlike getInt and getDouble, a null
     * string and a NULL column give null rather than zero. Binary, temporal and blob columns
     * throw.
     */
    public BigDecimal getBigDecimal(int col)
    throws LeSelectException {
        if(current < 0) {
            current = 0;
        }
        boolean b;
        String s;

        switch(type[col]) {
            case WrapperTypes.INTEGER:
                // The int constructor is exact with scale 0, so 42 gives 42.
                return new BigDecimal(((int [])columns[col])[current]);
            case WrapperTypes.BOOLEAN:
                b = ((boolean [])columns[col])[current];
                // Built from a double, so true gives 1 with scale 0 and false gives 0.
                return new BigDecimal(b ? 1.0 : 0.0);
            case WrapperTypes.DOUBLE:
                // Going through Double.toString keeps the short decimal form, so 0.1 becomes 0.1
                // instead of the full binary expansion
                // 0.1000000000000000055511151231257827021181583404541015625 that new
                // BigDecimal(0.1) would give.
                return new BigDecimal(Double.toString(
                    ((double [])columns[col])[current]));
            case WrapperTypes.STRING:
                s = ((String [])columns[col])[current];
                if(s == null) {
                    return null;
                }
                try {
                    // BigDecimal parsing accepts trimmed text such as "12.34" or "1E+3"; other
                    // text raises a conversion exception.
                    return new BigDecimal(s.trim());
                } catch(NumberFormatException e) {
                    throw new LeSelectConversionException(s.trim(), WrapperTypes.DECIMAL);
                }
            case WrapperTypes.BINARY: {
            	throw new LeSelectConversionException(type[col], WrapperTypes.DECIMAL);
            }
            case WrapperTypes.TIMESTAMP: {
                throw new LeSelectConversionException(type[col], WrapperTypes.DECIMAL);
            }
            case WrapperTypes.TIME: {
                throw new LeSelectConversionException(type[col], WrapperTypes.DECIMAL);
            }
            case WrapperTypes.DATE: {
                throw new LeSelectConversionException(type[col], WrapperTypes.DECIMAL);
            }
            case WrapperTypes.NULL: {
                return null;
            }
            case WrapperTypes.DECIMAL: {
            	return ((BigDecimal [])columns[col])[current];
            }
            case WrapperTypes.BLOB: {
                throw new LeSelectConversionException(type[col], WrapperTypes.DECIMAL);
            }
            default:
                throw new LeSelectInternalException("Internal error: invalid type!");
        }
    }

    /**
     * Returns column col as a boolean: numbers are true when nonzero, decimals are compared
     * through doubleValue, a null string or a NULL column is false, and binary, temporal and blob
     * columns throw.
     */
    public boolean getBoolean(int col)
    throws LeSelectException {
        if(current < 0) {
            current = 0;
        }
        String s;

        switch(type[col]) {
            case WrapperTypes.INTEGER:
                return (((int [])columns[col])[current] != 0);
            case WrapperTypes.BOOLEAN:
                return ((boolean [])columns[col])[current];
            case WrapperTypes.DOUBLE:
                return (((double [])columns[col])[current] != 0.0);
            case WrapperTypes.STRING:
                s = ((String [])columns[col])[current];
                if(s == null) {
                    return false;
                }
                // The emptiness test uses the untrimmed string, while the F and FALSE tests trim,
                // so "" and " f " are false, but "0", "no" and a string of spaces are true.
                if(s.length() == 0) {
                    return false;
                }
                if(s.trim().equalsIgnoreCase("F")) {
                    return false;
                }
                if(s.trim().equalsIgnoreCase("FALSE")) {
                    return false;
                }
                return true;
            case WrapperTypes.BINARY: {
            	throw new LeSelectConversionException(type[col], WrapperTypes.BOOLEAN);
            }
            case WrapperTypes.TIMESTAMP: {
                throw new LeSelectConversionException(type[col], WrapperTypes.BOOLEAN);
            }
            case WrapperTypes.TIME: {
                throw new LeSelectConversionException(type[col], WrapperTypes.BOOLEAN);
            }
            case WrapperTypes.DATE: {
                throw new LeSelectConversionException(type[col], WrapperTypes.BOOLEAN);
            }
            case WrapperTypes.NULL: {
                return false;
            }
            case WrapperTypes.DECIMAL: {
            	// Compared through doubleValue, so 0.00 is false and 0.5 is true.
            	return (((BigDecimal [])columns[col])[current].doubleValue() != 0.0);
            }
            case WrapperTypes.BLOB: {
                throw new LeSelectConversionException(type[col], WrapperTypes.BOOLEAN);
            }
            default:
                throw new LeSelectInternalException("Internal error: invalid type!");
        }
    }

    /**
     * Returns column col as text: numbers through String.valueOf, booleans as "T" or "F", temporal
     * values through toString and decimals through BigDecimal.toString; a NULL column gives null,
     * and binary or blob columns throw.
     */
    public String getString(int col)
    throws LeSelectException {
        if(current < 0) {
            current = 0;
        }
        boolean b;

        switch(type[col]) {
            case WrapperTypes.INTEGER:
                return String.valueOf(((int [])columns[col])[current]);
            case WrapperTypes.BOOLEAN:
                // Only the boolean branch consults the null flag, returning null for a null row;
                // the temporal branches return null only when the stored object itself is null.
                if(isNull(col)) {
                    return null;
                }
                b = ((boolean [])columns[col])[current];
                return (b? "T" : "F");
            case WrapperTypes.DOUBLE:
                // String.valueOf uses Java's double format, so 3.0 gives "3.0" and 1e7 gives
                // "1.0E7".
                return String.valueOf(((double [])columns[col])[current]);
            case WrapperTypes.STRING:
                return ((String [])columns[col])[current];
            case WrapperTypes.BINARY: {
            	throw new LeSelectConversionException(type[col], WrapperTypes.STRING);
            }
            case WrapperTypes.TIMESTAMP: {
                Timestamp t2 = ((Timestamp [])columns[col])[current];
                if(t2 != null) {
                    return t2.toString();
                } else {
                    return null;
                }
            }
            case WrapperTypes.TIME: {
                Time tt = ((Time [])columns[col])[current];
                if(tt != null) {
                    return tt.toString();
                } else {
                    return null;
                }
            }
            case WrapperTypes.DATE: {
                Date dd = ((Date [])columns[col])[current];
                if(dd != null) {
                    return dd.toString();
                } else {
                    return null;
                }
            }
            case WrapperTypes.NULL: {
                return null;
            }
            case WrapperTypes.DECIMAL: {
            	// BigDecimal.toString may use exponent notation: unscaled 1 with scale -3 prints
            	// "1E+3".
            	return ((BigDecimal [])columns[col])[current].toString();
            }
            case WrapperTypes.BLOB: {
                throw new LeSelectConversionException(type[col], WrapperTypes.STRING);
            }
            default:
                throw new LeSelectInternalException("Internal error: invalid type!");
        }
    }


    /**
     * Returns column col as a Timestamp; strings are parsed, time and date values are widened to a
     * Timestamp at the same epoch milliseconds, and numeric, boolean, binary, NULL, decimal and
     * blob columns throw a conversion exception.
     */
    public Timestamp getTimestamp(int col)
    throws LeSelectException {
        if(current < 0) {
            current = 0;
        }
        Timestamp res;
        String s;

        switch(type[col]) {
            case WrapperTypes.INTEGER: {
                throw new LeSelectConversionException(type[col], WrapperTypes.TIMESTAMP);
            }
            case WrapperTypes.BOOLEAN: {
                throw new LeSelectConversionException(type[col], WrapperTypes.TIMESTAMP);
            }
            case WrapperTypes.DOUBLE: {
                throw new LeSelectConversionException(type[col], WrapperTypes.TIMESTAMP);
            }
            case WrapperTypes.STRING: {
                s = ((String [])columns[col])[current];
                if(s== null) {
                    return null;
                }
                try {
                    // Timestamp.valueOf needs the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...]
                    // after trimming; a date without a time part is rejected and becomes a
                    // conversion exception.
                    res = Timestamp.valueOf(s.trim());
                } catch(IllegalArgumentException e) {
                    throw new LeSelectConversionException(s.trim(), WrapperTypes.TIMESTAMP);
                }
                return res;
            }
            case WrapperTypes.BINARY: {
            	throw new LeSelectConversionException(type[col], WrapperTypes.TIMESTAMP);
            }
            case WrapperTypes.TIMESTAMP:
                return ((Timestamp [])columns[col])[current];
            case WrapperTypes.TIME:
                // The new Timestamp carries the same epoch milliseconds as the stored Time or
                // Date.
                return new Timestamp(((Time [])columns[col])[current].getTime());
            case WrapperTypes.DATE:
                return new Timestamp(((Date [])columns[col])[current].getTime());
            case WrapperTypes.NULL: {
                throw new LeSelectConversionException(type[col], WrapperTypes.TIMESTAMP);
            }
            case WrapperTypes.DECIMAL: {
                throw new LeSelectConversionException(type[col], WrapperTypes.TIMESTAMP);
            }
            case WrapperTypes.BLOB: {
                throw new LeSelectConversionException(type[col], WrapperTypes.TIMESTAMP);
            }
            default:
                throw new LeSelectInternalException("Internal error: invalid type!");
        }
    }

    /**
     * Returns column col as a Date; strings are parsed, timestamps go through
     * TimestampHelper.toDate, and every other type, time included, throws a conversion exception.
     */
    public Date getDate(int col)
    throws LeSelectException {
        if(current < 0) {
            current = 0;
        }
        Date res;
        String s;

        switch(type[col]) {
            case WrapperTypes.INTEGER: {
                throw new LeSelectConversionException(type[col], WrapperTypes.DATE);
            }
            case WrapperTypes.BOOLEAN: {
                throw new LeSelectConversionException(type[col], WrapperTypes.DATE);
            }
            case WrapperTypes.DOUBLE: {
                throw new LeSelectConversionException(type[col], WrapperTypes.DATE);
            }
            case WrapperTypes.STRING: {
                s = ((String [])columns[col])[current];
                if(s== null) {
                    return null;
                }
                try {
                    // Date.valueOf expects only the yyyy-[m]m-[d]d form after trimming; text it
                    // rejects raises a conversion exception.
                    res = Date.valueOf(s.trim());
                } catch(IllegalArgumentException e) {
                    throw new LeSelectConversionException(s.trim(), WrapperTypes.DATE);
                }
                return res;
            }
            case WrapperTypes.BINARY:
            	throw new LeSelectConversionException(type[col], WrapperTypes.DATE);
            case WrapperTypes.TIMESTAMP:
                return TimestampHelper.toDate(((Timestamp [])columns[col])[current]);
            case WrapperTypes.TIME: {
                throw new LeSelectConversionException(type[col], WrapperTypes.DATE);
            }
            case WrapperTypes.DATE:
                return ((Date [])columns[col])[current];
            case WrapperTypes.NULL: {
                throw new LeSelectConversionException(type[col], WrapperTypes.DATE);
            }
            case WrapperTypes.DECIMAL: {
                throw new LeSelectConversionException(type[col], WrapperTypes.DATE);
            }
            case WrapperTypes.BLOB: {
                throw new LeSelectConversionException(type[col], WrapperTypes.DATE);
            }
            default:
                throw new LeSelectInternalException("Internal error: invalid type!");
        }
    }

    /**
     * Returns column col as a Time; strings are parsed, timestamps go through
     * TimestampHelper.toTime, and every other type, date included, throws a conversion exception.
     */
    public Time getTime(int col)
    throws LeSelectException {
        if(current < 0) {
            current = 0;
        }
        Time res;
        String s;

        switch(type[col]) {
            case WrapperTypes.INTEGER: {
                throw new LeSelectConversionException(type[col], WrapperTypes.TIME);
            }
            case WrapperTypes.BOOLEAN: {
                throw new LeSelectConversionException(type[col], WrapperTypes.TIME);
            }
            case WrapperTypes.DOUBLE: {
                throw new LeSelectConversionException(type[col], WrapperTypes.TIME);
            }
            case WrapperTypes.STRING: {
                s = ((String [])columns[col])[current];
                if(s== null) {
                    return null;
                }
                try {
                    // Time.valueOf expects the hh:mm:ss form after trimming; text it rejects
                    // raises a conversion exception.
                    res = Time.valueOf(s.trim());
                } catch(IllegalArgumentException e) {
                    throw new LeSelectConversionException(s.trim(), WrapperTypes.TIME);
                }
                return res;
            }
            case WrapperTypes.BINARY:
            	throw new LeSelectConversionException(type[col], WrapperTypes.TIME);
            case WrapperTypes.TIMESTAMP:
                return TimestampHelper.toTime(((Timestamp [])columns[col])[current]);
            case WrapperTypes.TIME:
                return ((Time [])columns[col])[current];
            case WrapperTypes.DATE: {
                throw new LeSelectConversionException(type[col], WrapperTypes.TIME);
            }
            case WrapperTypes.NULL: {
                throw new LeSelectConversionException(type[col], WrapperTypes.TIME);
            }
            case WrapperTypes.DECIMAL: {
                throw new LeSelectConversionException(type[col], WrapperTypes.TIME);
            }
            case WrapperTypes.BLOB: {
                throw new LeSelectConversionException(type[col], WrapperTypes.TIME);
            }
            default:
                throw new LeSelectInternalException("Internal error: invalid type!");
        }
    }

    /**
     * Only binary columns return a value, and that value is the stored InputStream object itself,
     * not a copy; every other type throws a conversion exception.
     */
    public InputStream getBinary(int col)
    throws LeSelectException {
        if(current < 0) {
            current = 0;
        }
        switch(type[col]) {
            case WrapperTypes.INTEGER:
            	throw new LeSelectConversionException(type[col], WrapperTypes.BINARY);
            case WrapperTypes.BOOLEAN:
            	throw new LeSelectConversionException(type[col], WrapperTypes.BINARY);
            case WrapperTypes.DOUBLE:
            	throw new LeSelectConversionException(type[col], WrapperTypes.BINARY);
            case WrapperTypes.STRING:
            	throw new LeSelectConversionException(type[col], WrapperTypes.BINARY);
            case WrapperTypes.BINARY:
                return ((InputStream [])columns[col])[current];
            case WrapperTypes.TIMESTAMP:
            	throw new LeSelectConversionException(type[col], WrapperTypes.BINARY);
            case WrapperTypes.TIME:
            	throw new LeSelectConversionException(type[col], WrapperTypes.BINARY);
            case WrapperTypes.DATE:
            	throw new LeSelectConversionException(type[col], WrapperTypes.BINARY);
            case WrapperTypes.NULL:
            	throw new LeSelectConversionException(type[col], WrapperTypes.BINARY);
            case WrapperTypes.DECIMAL:
            	throw new LeSelectConversionException(type[col], WrapperTypes.BINARY);
            case WrapperTypes.BLOB: {
            	throw new LeSelectConversionException(type[col], WrapperTypes.BINARY);
            }
            default:
                throw new LeSelectInternalException("Internal error: invalid type!");
        }
    }

    /**
     * Only blob columns return a value, the stored Blob reference; every other known type throws a
     * conversion exception.
     */
    public Blob getBlob(int col)
    throws LeSelectException {
        if(current < 0) {
            current = 0;
        }
        switch(type[col]) {
	        case WrapperTypes.INTEGER:
	        case WrapperTypes.BOOLEAN:
	        case WrapperTypes.DOUBLE:
	        case WrapperTypes.STRING:
	        case WrapperTypes.BINARY:
	        case WrapperTypes.TIMESTAMP:
	        case WrapperTypes.TIME:
	        case WrapperTypes.DATE:
	        case WrapperTypes.NULL:
            case WrapperTypes.DECIMAL:
            	throw new LeSelectConversionException(type[col], WrapperTypes.BLOB);
            case WrapperTypes.BLOB: {
                return ((Blob [])columns[col])[current];
            }
            default:
                throw new LeSelectInternalException("Internal error: invalid type!");
        }
    }

    /**
     * Returns the cursor row's value as a Comparable for string and temporal columns; int, boolean
     * and double columns, and every other type, raise an internal exception. The null flag is not
     * consulted, and the returned object may itself be null.
     */
    public Comparable getObjectComparable(int col)
    throws LeSelectException {
        if(current < 0) {
            current = 0;
        }
        switch(type[col]) {
               case WrapperTypes.INTEGER: 
               case WrapperTypes.BOOLEAN:
               case WrapperTypes.DOUBLE:
                   throw new LeSelectInternalException("Internal error: type is not Comparable!");
               case WrapperTypes.STRING:
                   return (Comparable) ((String [])columns[col])[current];
               case WrapperTypes.TIMESTAMP:
                   return (Comparable) ((Timestamp [])columns[col])[current];
               case WrapperTypes.TIME:
                   return (Comparable) ((Time [])columns[col])[current];
               case WrapperTypes.DATE:
                   return (Comparable) ((Date [])columns[col])[current];
               default:
                   throw new LeSelectInternalException("Internal error: type is not Comparable!");
           }
    }
    
  
}
