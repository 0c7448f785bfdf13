/*
 * Keeps rows in a list of in-memory pages and, once pages are saved, in a temporary file that is
 * read back one page set at a time. The page limit is a capacity rounded up to whole pages: writes
 * add pages up to it and then report overflow. The mode field enforces the call order openCreate,
 * write and save, close, openRead, load and read, then reopen or close. One RandomAccessFile
 * descriptor carries both buffered data streams, so in marking mode each loaded page set is
 * written back in place to keep its marks. Tuple addresses, made of a page index and an in-page
 * offset, drive random access and multi-column comparisons.
 */
package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.BufferFile;
import com.torvevia.datafederator.server.engine.executor.ComparisonResult;
import com.torvevia.datafederator.server.engine.executor.RandomAccessBufferFile;
import com.torvevia.datafederator.server.engine.executor.TupleAddress;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.AdminLog;
import com.sap.tracelog.TraceLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

/** A BufferFileImpl is a Java implementation of a BufferFile. */
public class BufferFileImpl implements RandomAccessBufferFile {

    static final String prefix = "LeSelectBuffer";
    static final String suffix = ".dat";

    /**
     * Lifecycle states held in mode. VOID is the state before creation and after a read-mode
     * close. CREATE holds while rows are written and saved, CREATE_DONE after close ends creation,
     * and READ between openRead and close.
     */
    protected static final int VOID_MODE = 0;
    protected static final int CREATE_MODE = 1;
    protected static final int CREATE_DONE_MODE = 2;
    protected static final int READ_MODE = 3;

    /**
     * Most lifecycle methods check this value before acting and throw an internal error when they
     * are called out of order.
     */
    protected int mode; // initial : VOID_MODE

    /**
     * Running total of rows written to the temporary file by save and removeAndSaveBuffer; both
     * openCreate overloads reset it to zero.
     */
    protected int savedSize = 0;

    /**
     * Part of the output chain built on raf's descriptor. Because the stream shares its file
     * pointer with raf, a seek on raf decides where the next flushed bytes land.
     */
    private FileOutputStream fos;

    private BufferedOutputStream bos;

    private DataOutputStream dos;

    /**
     * Part of the input chain on the same descriptor. Its buffering reads ahead, so raf's file
     * pointer can run past the position actually consumed by dis.
     */
    private FileInputStream fis;

    private BufferedInputStream bis;

    private DataInputStream dis;

    /**
     * Becomes non-null on the first spill. After a create-mode close it is closed but keeps its
     * reference, which is how openRead and isOnDisk tell a spilled buffer from one held only in
     * memory.
     */
    private RandomAccessFile raf;

    /**
     * Temporary file obtained from the query's disk proxy on the first spill; it is deleted by a
     * read-mode close or by freeResources.
     */
    private File tempFile;

    /**
     * Pages held as Buffer objects. The list is raw, so every access casts its elements.
     */
    protected ArrayList buffers; // initial : empty ArrayList

    /**
     * Upper bound on the pages that write and writeCurrentOf may allocate. It is computed by
     * rounding a capacity up to whole pages, or set to the current page count by openCreate(),
     * removeBuffer and removeAndSaveBuffer.
     */
    protected int maxBuffers;

    /**
     * Index in buffers of the page holding the cursor. rewind, seek and the page-crossing loops in
     * read, current and forward move it.
     */
    protected int currentIndex;

    /**
     * The last position where data was pushed to the disk
     */
    private long lastOutputPosition;

    /**
     * When true, the file is opened read-write and each page set read from disk is written back at
     * its old position, so per-row marks survive a reopen.
     */
    private boolean marking;

    /**
     * True after a reopen, until the next load.
     */
    private boolean firstRead;

    /**
     * The number of pages saved to disk.
     */
    protected int nbSavedPages = 0;

    /**
     * Number of pages filled by the last, partial load; reopen writes back only these pages before
     * restarting at the start of the file. Example: with three pages and a load that fills page 0
     * and then fails on page 1, it becomes 1.
     */
    private int saveOnReopen;

    /**
     * Supplies the disk proxy that creates the temporary file.
     */
    ServerQueryContext query;

    /**
     * Creates a BufferFileImpl object, using the provided capacity
     *
     * @param initialCapacity
     *            The capacity the buffer should be able to use
     * @throws LeSelectException
     *             if an error occured
     */
    BufferFileImpl(ServerQueryContext query, int initialCapacity, boolean marking)
            throws LeSelectException
    {
        this.query = query;
        this.marking = marking;
        // Ceiling division of the capacity by the page size. For example, a capacity of 1000 with
        // pages of 256 gives 4 pages, and a capacity of 0 gives 0.
        this.maxBuffers = computeBuffers(initialCapacity);

        // Only the list's storage is reserved here. No page exists until openCreate adds the first
        // one, so cursor methods called before that see no current page.
        this.buffers = new ArrayList(maxBuffers);
        this.mode = VOID_MODE;
    }

    /**
     * Open the buffer for creation, with a first buffer built from the
     * provided values.
     *
     * @param vh
     *            vector of values for creating the first buffer
     * @param offset
     *            from which the vector should be used
     * @param length
     *            of the buffer
     * @throws LeSelectException
     *             if an error occured
     */
    public void openCreate(ValueHolder[] vh, int offset, int length)
            throws LeSelectException
    {

        // Creation starts only from the void state. A buffer that is being read or has finished
        // creation must be closed from read mode, or freed, before it can be recreated.
        if (mode != VOID_MODE) {
            throw new LeSelectInternalException(
                "Internal error: can not openCreate bufferFile!");
        }
        mode = CREATE_MODE;
        // getCapacity returns maxBuffers times the page size, so this recomputation yields the
        // same page count: 4 pages of 256 give 1024, which maps back to 4.
        maxBuffers = computeBuffers(getCapacity());
        // Earlier pages are dropped, and the first page is built from the given row with the
        // configured page size.
        buffers = new ArrayList(maxBuffers);

        buffers.add(new Buffer(vh, offset, length, BufferManagerParameters.getInstance().getBufferSize(), marking));

        // The cursor starts on that first page, and the saved counters restart because nothing
        // from this creation is on disk yet.
        currentIndex = 0;

        savedSize = 0;
        nbSavedPages = 0;
    }

    /**
     * Frees all the current resources used by this BufferFileImpl.
     */
    public void freeResources() throws LeSelectException
    {
        // Each stream and the file are closed independently, and a failure is only logged, so one
        // failing close does not stop the others or the deletion of the temporary file.
        if (dos != null) {
            try {
                dos.flush();
                dos.close();
            } catch (IOException e) {
                TraceLog.S("There was an exception closing the streams");
            }
            dos = null;
        }

        if (dis != null) {
            try {
                dis.close();
            } catch (IOException e) {
                TraceLog.S("There was an exception closing the streams");
            }
            dis = null;
        }
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                TraceLog.S("There was an exception closing the streams");
            }
            raf = null;
        }
        // The file is deleted even if it was never fully written. A failed deletion is only logged
        // here, unlike a read-mode close, which throws.
        if (tempFile != null) {
            boolean ok = tempFile.delete();
            if (!ok) {
                TraceLog.S("Unable to delete temporary file " + tempFile);
            }
        }

        // Returning to void allows openCreate to run again.
        mode = VOID_MODE;
    }

    public void close() throws LeSelectException
    {

        // Ending creation flushes pending output and closes the file. raf keeps its reference so
        // that openRead knows data was spilled and reopens the file.
        if (mode == CREATE_MODE) {
            // dos is null when nothing was ever saved; the data then lives only in memory and raf
            // stays null.
            if (dos != null) {
                try {
                    dos.flush();
                    dos = null;
                    raf.close();
                } catch (IOException e) {
                    throw BufferManagerExceptionHelper.cannotCloseTempFile(
                            tempFile,
                            e);
                }
            }
            mode = CREATE_DONE_MODE;
        } else if (mode == READ_MODE) {
            // Ending reading: in marking mode, buffered write-backs are flushed first so that
            // marks reach the file before it is closed and deleted.
            if (raf != null) {
                try {
                    if (marking && dos != null) {
                        dos.flush();
                        dos.close();
                        dos = null;
                    }
                    if (dis != null) {
                        dis.close();
                    }
                    dis = null;
                    raf.close();
                } catch (IOException e) {
                    TraceLog.S("There was an exception closing the streams");
                }

                if (TraceLog.S.wouldTrace()) {
                }

                // The temporary file is deleted on a read-mode close of a spilled buffer. A
                // failure is reported to the admin log and raised as an error.
                boolean ok = tempFile.delete();
                if (!ok) {
                    AdminLog.Warning("Cannot delete temporary file "
                            + tempFile
                            + ". This problem could cause "
                            + "a future shortage of disk space.");
                    throw BufferManagerExceptionHelper
                            .cannotDeleteTempFile(tempFile);
                }
                // Clearing raf makes isOnDisk false, and load returns false from then on.
                raf = null;
            }
            // A read-mode close returns to void, so the same object can be recreated with
            // openCreate.
            mode = VOID_MODE;
        } else {
            // Closing in void or create-done mode is an internal error.
            throw new LeSelectInternalException(
                "Internal Error: Can not close BufferFile !");
        }
    }

    /**
     * Open the buffer for reading
     *
     * @throws LeSelectException
     *             if the buffer couldn't be reset
     */
    public void openRead() throws LeSelectException
    {
        // Reading requires a finished creation, so rows written without a close cannot be read.
        if (mode != CREATE_DONE_MODE) {
            throw new LeSelectInternalException(
                "Internal Error: Can not openRead bufferFile; it should be created before!");
        }
        try {
            // Only a spilled file is reopened, read-only unless marks are written back. A buffer
            // that stayed in memory keeps raf null and is read straight from its pages.
            if (raf != null) {
                raf = new RandomAccessFile(tempFile, marking ? "rw" : "r");
            }
        } catch (IOException e) {
            TraceLog.Error(e, e.getMessage());
            AdminLog
                    .Error(e, "An IO exception occured. Please contact the support. " + e.getMessage());
            throw BufferManagerExceptionHelper
                    .cannotCreateTempFile(tempFile, e);
        }

        mode = READ_MODE;
        // In marking mode no partial page set is pending yet, so a reopen before any load writes
        // nothing back.
        if (marking) {
            saveOnReopen = 0;
        }
        // The cursor goes to page 0, which requires at least one page. For a spilled buffer dis is
        // still null, so the first load builds the input chain at offset 0.
        rewind();

    }

    /**
     * (Re)open the buffer for reading.
     *
     * @throws LeSelectException
     *             if the buffer couldn't be reset
     */
    public void reopen() throws LeSelectException
    {
        // Only a buffer that is being read can restart.
        if (mode != READ_MODE) {
            throw new LeSelectInternalException(
                "Internal Error: Can not reopen bufferFile !");
        }
        // dis is non-null only after a load from the temporary file. A buffer held purely in
        // memory just rewinds over its pages, keeping their rows.
        if (dis != null) {
            try {
                if (marking && dos != null) {

                    // The pages filled by the last partial load were never written back by a later
                    // load, so they are saved here at the position their data was read from.
                    raf.seek(lastOutputPosition);
                    if (saveOnReopen > 0) {
                        for (int i = 0; i < saveOnReopen; i++) {
                            getBuffer(i).save(dos);
                        }
                    }
                    saveOnReopen = 0;
                    dos.flush();
                    // The next pass reads from offset 0 and writes back from offset 0 as well.
                    // firstRead makes the next load skip its write-back, because nothing from the
                    // new pass is in memory yet.
                    lastOutputPosition = 0;
                    firstRead = true;
                }
                // Closing the old input stream and raf releases the descriptor before the file is
                // opened again.
                dis.close();
                raf.close();
                // The file is opened again, writable only in marking mode, with a fresh stream
                // chain. Any read-ahead held in the old buffered input stream is discarded, and
                // reading starts at the beginning.
                raf = new RandomAccessFile(tempFile, marking ? "rw" : "r");

                // The new input chain starts at offset 0 of the reopened file.
                fis = new FileInputStream(raf.getFD());
                bis = new BufferedInputStream(fis);
                dis = new DataInputStream(bis);
                // The output chain is rebuilt so that write-backs go through the new descriptor
                // and share its pointer.
                if (marking) {
                    fos = new FileOutputStream(raf.getFD());
                    bos = new BufferedOutputStream(fos);
                    dos = new DataOutputStream(bos);
                }
                // Pages are emptied because the next load refills them from the file.
                clear();
            } catch (IOException e) {
                throw BufferManagerExceptionHelper.cannotReopenTempFile(
                        tempFile,
                        e);
            }
        }
        rewind();
    }

    /**
     * Is the buffer open?
     *
     * @return true if the buffer is open for reading or creation, false
     *         otherwise
     */
    public boolean isOpen() throws LeSelectException
    {
        // CREATE_DONE counts as closed: neither writing nor reading is allowed until openRead.
        return mode == READ_MODE || mode == CREATE_MODE;
    }

    /**
     * Write the current element of the provided BufferFile at the end of this
     * BufferFileImpl.
     *
     * @param sourceBufferFile
     *            the provided BufferFileImpl
     * @return true if the buffer can contain this data, false otherwise, which
     *         means an overflow has occured
     * @throws LeSelectException
     *             if an error occurred while accessing this BufferFileImpl
     */
    public boolean writeCurrentOf(BufferFile sourceBufferFile)
            throws LeSelectException
    {

        // The source must be a BufferFileImpl. The row copied is the one at the cursor of the
        // source's current page.
        BufferFileImpl sbf = (BufferFileImpl) sourceBufferFile;

        // This fails when openCreate has not yet added a first page.
        if (getCurrentBuffer() == null) {
            throw new LeSelectInternalException(
                "Internal error: currentBuffer is null !");
        }
        // Fast path: the row fits in the current page.
        if (getCurrentBuffer().writeCurrentOf(sbf.getCurrentBuffer())) {
            return true;
        }

        // On the last page, a new page is allocated with the source page's column types and
        // capacity, unless the page limit is reached. In that case false signals overflow, so the
        // caller can save or enlarge. When pages remain after a clear, the next existing page is
        // reused instead.
        if (currentIsLast()) {
            // automatic allocate a new page
            if (buffers.size() == maxBuffers) {
                return false;
            }
            buffers.add(new Buffer(sbf.getCurrentBuffer().getTypes(), sbf.getCurrentBuffer().capacity(), marking));
            currentIndex++;
        } else {
            currentIndex++;
        }
        // The row goes into the new or reused page, and that page's answer is returned directly.
        return getCurrentBuffer().writeCurrentOf(sbf.getCurrentBuffer());

    }

    /**
     * Write values in the current Buffer. If the current Buffer is full a new
     * Buffer is created
     *
     * @param vh
     *            the element to write
     * @param offset
     *            from where values should be copied
     * @param length
     *            of the value holders
     * @return true if everything went fine
     * @throws LeSelectException
     *             if an error occurred while accessing the buffer
     */
    public boolean write(ValueHolder[] vh, int offset, int length)
            throws LeSelectException
    {

        if (getCurrentBuffer() == null) {
            throw new LeSelectInternalException(
                "Internal error: currentBuffer is null !");
        }
        // Fast path: the values fit in the current page.
        if (getCurrentBuffer().write(vh, offset, length)) {
            return true;
        }

        // Same growth rule as writeCurrentOf, except that a new page copies the column types and
        // capacity of this file's own current page.
        if (currentIsLast()) {
            // automatic allocate a new page
            if (buffers.size() == maxBuffers) {
                return false;
            }
            buffers.add(new Buffer(getCurrentBuffer().getTypes(),
                    getCurrentBuffer().capacity(), marking));
            currentIndex++;
        } else {
            currentIndex++;
        }

        return getCurrentBuffer().write(vh, offset, length);

    }

    /**
     * Read the next element of the buffer.
     *
     * @param vh
     *            the value holder to read into
     * @param offset
     *            index from which firt value should be written
     * @param length
     *            the max number of columns allowed
     * @return false if there is there no more element, true otherwise
     * @throws LeSelectException
     *             if the buffer is not opened
     */
    public boolean read(ValueHolder[] vh, int offset, int length)
            throws LeSelectException
    {

        if (getCurrentBuffer() == null) {
            throw new LeSelectInternalException(
                "Internal error: currentBuffer is null !");
        }
        // A false result from the page means it has no more rows. The loop then moves to the next
        // page, rewinds it and tries again, so empty pages are skipped. Example: pages holding 2,
        // 0 and 3 rows yield 5 rows, then false on the last page.
        boolean ok = getCurrentBuffer().read(vh, offset, length);

        while (!ok) {
            if (currentIsLast()) {
                return false;
            }
            currentIndex++;
            getCurrentBuffer().rewind();
            ok = getCurrentBuffer().read(vh, offset, length);
        }
        return true;
    }

    /**
     * Read the current element. It is not incremented by this call.
     *
     * @param vh
     *            the value holder to read into
     * @param offset
     *            index from which firt value should be written
     * @param length
     *            the max number of columns allowed
     * @return false if the cursor is after the last element, true otherwise
     * @throws LeSelectException
     *             if the buffer is not opened
     */
    public boolean current(ValueHolder[] vh, int offset, int length)
            throws LeSelectException
    {

        if (getCurrentBuffer() == null) {
            throw new LeSelectInternalException(
                "Internal error: currentBuffer is null !");
        }
        // Works like read but does not advance within the page. Crossing to the next page still
        // moves currentIndex, so the file cursor changes when the current page is exhausted.
        boolean ok = getCurrentBuffer().current(vh, offset, length);

        while (!ok) {
            if (currentIsLast()) {
                return false;
            }
            currentIndex++;
            getCurrentBuffer().rewind();
            ok = getCurrentBuffer().current(vh, offset, length);
        }
        return true;
    }

    /**
     * Increments the cursor on the buffer.
     *
     * @return true if the operation was successfull.
     */
    public boolean forward() throws LeSelectException
    {
        if (getCurrentBuffer() == null) {
            throw new LeSelectInternalException(
                "Internal error: currentBuffer is null !");
        }
        // When the page cannot advance, the cursor moves to the next page, rewinds it and calls
        // forward on it. The loop continues only while it lands on empty pages.
        boolean ok = getCurrentBuffer().forward();

        while (!ok) {
            if (currentIsLast()) {
                return false;
            }
            currentIndex++;
            getCurrentBuffer().rewind();
            ok = !getCurrentBuffer().isEmpty();
            getCurrentBuffer().forward();
        }
        return true;
    }

    /**
     * Put the cursor at the begining.
     *
     * @throws LeSelectException
     *             if the buffer is not opened
     */
    public void rewind() throws LeSelectException
    {
        // Requires at least one page: with an empty list getCurrentBuffer returns null.
        currentIndex = 0;
        getCurrentBuffer().rewind();
    }

    /**
     * Save the buffers in the dos stream
     *
     * @throws LeSelectException
     *             if the buffer is not opened, or is not in CREATE mode.
     */
    public void save() throws LeSelectException
    {
        if (TraceLog.S.wouldTrace()) {
        }
        // Saving is allowed only while creating, and the temporary file is created on the first
        // save.
        if (mode != CREATE_MODE) {
            throw new LeSelectInternalException(
                "Internal error, can not save data: bufferFile not open for creation!");
        }
        if (dos == null) {
            try {
                createTempFile();
            } catch (IOException e) {
                AdminLog
                        .Error(e, "An IO exception occured. Please contact the support. " + e.getMessage());
                throw BufferManagerExceptionHelper.cannotCreateTempFile(
                        tempFile,
                        e);
            }
        }
        // Pages are appended in list order after whatever earlier saves wrote. The pages stay in
        // memory afterwards.
        for (int i = 0; i < buffers.size(); i++) {
            getBuffer(i).save(dos);
        }
        // The counters grow by the in-memory row count and by the page count, empty pages
        // included. Example: 3 pages holding 256, 256 and 10 rows add 522 rows and 3 pages.
        savedSize += size();
        nbSavedPages += buffers.size();
    }

    /**
     * Creates the temporary file on the disk for writing.
     */
    private void createTempFile() throws IOException, LeSelectException
    {
        // The file's name and location come from the query's disk proxy.
        tempFile = GlobalMemoryManagerImpl.getInstance().getDiskProxy(query).createTempFile();

        // Opened read-write, because the data streams are layered on this descriptor.
        raf = new RandomAccessFile(tempFile, "rw");

        // The output chain wraps raf's descriptor, so the data streams and raf share one file
        // pointer.
        fos = new FileOutputStream(raf.getFD());
        bos = new BufferedOutputStream(fos);
        dos = new DataOutputStream(bos);
    }

    /**
     * Load the next buffer from the dis stream
     *
     * @return true if sucess, false otherwise
     * @throws LeSelectException
     *             if the buffer is not opened, or it is not in READ mode.
     */
    public boolean load() throws LeSelectException
    {
        // Later loads continue from the current stream position; the offset 0 matters only for the
        // first load, which positions the file.
        return load(0);
    }

    /**
     * Load the next buffer from the dis stream
     *
     * @return true if sucess, false otherwise
     * @throws LeSelectException
     *             if the buffer is not opened, or it is not in READ mode.
     */
    public boolean load(long pos) throws LeSelectException
    {
        // A buffer held in memory has nothing on disk, so nothing can be loaded.
        if (raf == null) {
            return false;
        }

        if (mode != READ_MODE) {
            throw new LeSelectInternalException(
                "Internal error, can not read data: bufferFile not open for reading!");
        }
        // First load: the input chain is built after seeking to pos. In marking mode the output
        // chain is built too, and write-backs start where reading started.
        if (dis == null) {
            try {
                raf.seek(pos);
                fis = new FileInputStream(raf.getFD());
                bis = new BufferedInputStream(fis);
                dis = new DataInputStream(bis);
                if (marking) {
                    lastOutputPosition = raf.getFilePointer();
                    // The output chain is rebuilt on the reopened descriptor, so writes go
                    // through the same descriptor as reads and land at raf's current pointer.
                    fos = new FileOutputStream(raf.getFD());
                    bos = new BufferedOutputStream(fos);
                    dos = new DataOutputStream(bos);
                    firstRead = false;
                }
            } catch (IOException e) {
                throw BufferManagerExceptionHelper.cannotOpenTempFile(
                        tempFile,
                        e);
            }
        } else {
            // Later loads in marking mode first write the page set read by the previous load back
            // over its old location. They then restore the pointer so that reading continues where
            // it stopped.
            if (marking) {
                if (firstRead) {
                    // first load after a reopen: nothing to write back yet
                    firstRead = false;
                } else {
                    try {
                        // The pointer recorded here includes whatever the buffered input stream
                        // read ahead, which is why it is restored exactly rather than recomputed.
                        long lastInputPosition = raf.getFilePointer();
                        raf.seek(lastOutputPosition);
                        for (int i = 0; i < buffers.size(); i++) {
                            getBuffer(i).save(dos);
                        }
                        dos.flush();
                        // The next write-back starts right after the pages just written, so
                        // successive write-backs follow each other in file order and line up with
                        // the successive page sets read.
                        lastOutputPosition = raf.getFilePointer();
                        raf.seek(lastInputPosition);
                    } catch (IOException e) {
                        LeSelectException exception = BufferManagerExceptionHelper
                                .cannotWriteTempFile(tempFile, e);
                        AdminLog
                                .Error(e, "An IO exception occured. Please contact the support. " + e.getMessage());
                        throw exception;
                    }
                }
            }
        }
        boolean somethingLoaded = false;

        // Pages are emptied and then refilled in order until one finds no more data. The result is
        // true if at least page 0 received data.
        clear();
        for (int i = 0; i < buffers.size(); i++) {
            if (getBuffer(i).load(dis)) {
                somethingLoaded = true;
            } else {
                // The index of the first page that got no data equals the number of pages filled,
                // and reopen writes back exactly that many.
                if (marking) {
                    saveOnReopen = i;
                }
                break;
            }
        }
        return somethingLoaded;
    }

    /** Clear the buffer */
    public void clear() throws LeSelectException
    {
        // Clears every page and moves the cursor to page 0. At least one page is needed, because
        // rewind reads the current page.
        for (int i = 0; i < buffers.size(); i++) {
            getBuffer(i).clear();
        }
        rewind();
    }

    /**
     * @return current buffer size
     */
    public int size() throws LeSelectException
    {
        // Counts only rows held in memory; savedSize reports the rows already written to the file.
        int cs = 0;
        for (int i = 0; i < buffers.size(); i++) {
            cs += getBuffer(i).size();
        }
        return cs;
    }

    /**
     * @return buffer size saved on disk
     */
    public int savedSize() throws LeSelectException
    {
        return savedSize;
    }

    /**
     * @return true if the buffer is empty, false otherwise
     **/
    public boolean isClean() throws LeSelectException
    {
        // Looks only at page 0, which write and writeCurrentOf fill before any later page.
        return getBuffer(0).isEmpty();
    }

    /**
     * Is the max buffers capacity reached?
     *
     * @return true if all buffers are allocated and the last one is full,
     *         false otherwise
     */
    public boolean overflow() throws LeSelectException
    {
        // True only when no new page may be allocated and the last page is full, which is the
        // state in which write returns false.
        return (buffers.size() == maxBuffers && getLastBuffer().isFull());
    }

    /**
     * @return true if the current buffer is the last one and is underflowed
     */
    public boolean underflow() throws LeSelectException
    {
        // Combines "cursor on the last page" with that page's own underflow test.
        return currentIsLast() && getCurrentBuffer().underflow();
    }

    public boolean isOnDisk() throws LeSelectException
    {
        // Stays true from the first spill through the create-mode close and reading, until a
        // read-mode close clears raf.
        return raf != null;
    }

    /**
     * Print buffers
     */
    public void show() throws LeSelectException
    {
        for (int i = 0; i < buffers.size(); i++) {
            getBuffer(i).show();
        }
    }

    /**
     * @return max nb buffers * buffer capacity
     */
    public int getCapacity() throws LeSelectException
    {
        // Example: 4 pages of 256 give a capacity of 1024.
        return (maxBuffers * BufferManagerParameters.getInstance()
                .getBufferSize());
    }

    /**
     * Adapts the number of buffers to the new capacity.
     *
     * @return true if buffers had to be dropped, false otherwise
     */
    public boolean fitCapacity(int newCapacity) throws LeSelectException
    {
        // The new limit is the capacity rounded up to pages; shrinking to 600 with pages of 256
        // gives 3.
        this.maxBuffers = computeBuffers(newCapacity);

        if (maxBuffers < buffers.size()) {
            // Pages beyond the new limit are removed from the end together with their rows. The
            // cursor is reset to page 0 because it may have pointed at a removed page.
            for (int i = buffers.size() - 1; i >= maxBuffers; i--) {
                // drop the exceeding buffers
                buffers.remove(i);
            }
            rewind();
            return true;
        } else {
            // Growing only raises the limit and reserves list space; pages are still allocated
            // when a write needs one.
            buffers.ensureCapacity(maxBuffers);

            return false;
        }
    }

    /**
     * Get the data coded in this column.
     *
     * @param col
     *            the column number
     * @return an int representing the column coding.
     */
    public int getType(int col) throws LeSelectException
    {
        // Column types come from the current page, so a page must exist.
        return getCurrentBuffer().getTypes()[col];
    }

    /**
     * Is this column null ?
     *
     * @param col
     *            the column number
     * @return true if the column is null.
     */
    public boolean isNull(int col) throws LeSelectException
    {
        // This and the following typed getters read the given column of the row at the current
        // page's cursor and leave the cursor where it is.
        return (getCurrentBuffer().isNull(col));
    }

    /**
     * Get an int from a column.
     *
     * @param col
     *            the column number
     * @return the int at this column
     * @exception LeSelectException
     *                if column is not of type int.
     */
    public int getInt(int col) throws LeSelectException
    {
        return (getCurrentBuffer().getInt(col));
    }

    /**
     * Get a boolean from a column.
     *
     * @param col
     *            the column number
     * @return the boolean at this column
     * @exception LeSelectException
     *                if column is not of type boolean.
     */
    public boolean getBoolean(int col) throws LeSelectException
    {
        return (getCurrentBuffer().getBoolean(col));
    }

    /**
     * Get a double from a column
     *
     * @param col
     *            the column number
     * @return the double at this column
     * @exception LeSelectException
     *                if column is not of type double.
     */
    public double getDouble(int col) throws LeSelectException
    {
        return (getCurrentBuffer().getDouble(col));

    }

    /**
     * Get a BigDecimal from a column
     *
     * @param col
     *            the column number
     * @return the BigDecimal at this column
     */
    public BigDecimal getBigDecimal(int col) throws LeSelectException
    {
        return (getCurrentBuffer().getBigDecimal(col));

    }

    /**
     * Get a String from a column
     *
     * @param col
     *            the column number
     * @return the String at this column
     * @exception LeSelectException
     *                if column is not of type String.
     */
    public String getString(int col) throws LeSelectException
    {
        return (getCurrentBuffer().getString(col));
    }

    /**
     * Get a Timestamp from a column
     *
     * @param col
     *            the column number
     * @return the Timestamp at this column
     * @exception LeSelectException
     *                if column is not of type timestamp.
     */
    public Timestamp getTimestamp(int col) throws LeSelectException
    {
        return (getCurrentBuffer().getTimestamp(col));
    }

    /**
     * Get a Date from a column
     *
     * @param col
     *            the column number
     * @return the Date at this column
     * @exception LeSelectException
     *                if column is not of type Date.
     */
    public Date getDate(int col) throws LeSelectException
    {
        return (getCurrentBuffer().getDate(col));
    }

    /**
     * Get a Time from a column
     *
     * @param col
     *            the column number
     * @return the Time at this column
     * @exception LeSelectException
     *                if column is not of type Time.
     */
    public Time getTime(int col) throws LeSelectException
    {
        return (getCurrentBuffer().getTime(col));
    }

    /**
     * Get an Binary InputStream from a column
     *
     * @param col
     *            the column number
     * @return the information at this column
     * @exception LeSelectException
     *                if column is not of type Binary Data.
     */
    public InputStream getBinary(int col) throws LeSelectException
    {
        return (getCurrentBuffer().getBinary(col));
    }

    /**
     * Get a Blob Object at the specified position
     *
     * @param col
     *            column
     * @return Blob
     */
    public Blob getBlob(int col) throws LeSelectException
    {
        return (getCurrentBuffer().getBlob(col));
    }

    /**
     * Checks whether two tuples of this buffer file are equal on the given
     * columns.
     *
     * @param bufferID1
     * @param offset1
     * @param bufferID2
     * @param offset2
     * @param columnsIndex
     * @param collations
     * @return true if the tuples match
     * @throws LeSelectException
     */
    public boolean compare(int bufferID1, int offset1, int bufferID2,
            int offset2, int columnsIndex[], Collation collations[])
            throws LeSelectException
    {
        // Starts as a match, so an empty column list returns true.
        boolean matching = true;

        // Both rows are in this file. A null page entry yields no match.
        Buffer b1 = (Buffer) buffers.get(bufferID1);
        if (b1 == null) {
            return false;
        }
        Buffer b2 = (Buffer) buffers.get(bufferID2);
        if (b2 == null) {
            return false;
        }

        // Cursor positions are saved and restored at the end, because the comparison seeks both
        // pages.
        int currentPos1 = b1.tell(); // for save/restore
        int currentPos2 = b2.tell(); //

        // Column types are taken from the first page and applied to both rows.
        int[] types = b1.getTypes();

        for (int i = 0; i < columnsIndex.length; i++) {
            int col = columnsIndex[i];

            // Each read is preceded by a seek because both IDs may name the same page, in which
            // case seeking b2 also moves b1.
            b1.seek(offset1);
            boolean b1IsNull = b1.isNull(col);
            b2.seek(offset2);
            boolean b2IsNull = b2.isNull(col);
            // Two nulls match; a null against a value does not.
            if (b1IsNull) {
                matching = b2IsNull;
            } else if (b2IsNull) {
                matching = false;
            } else {
                switch (types[col]) {
                case WrapperTypes.INTEGER:
                    int i1, i2;
                    b1.seek(offset1);
                    i1 = b1.getInt(col);
                    b2.seek(offset2);
                    i2 = b2.getInt(col);
                    matching = i1 == i2;
                    break;

                case WrapperTypes.BOOLEAN:
                    boolean bo1, bo2;
                    b1.seek(offset1);
                    bo1 = b1.getBoolean(col);
                    b2.seek(offset2);
                    bo2 = b2.getBoolean(col);
                    matching = bo1 == bo2;
                    break;

                case WrapperTypes.DOUBLE:
                    double d1, d2;
                    b1.seek(offset1);
                    d1 = b1.getDouble(col);
                    b2.seek(offset2);
                    d2 = b2.getDouble(col);
                    matching = d1 == d2;
                    break;

                case WrapperTypes.STRING:
                    String s1, s2;
                    b1.seek(offset1);
                    s1 = b1.getString(col);
                    b2.seek(offset2);
                    s2 = b2.getString(col);
                    // Strings are matched through the collation at the same list position as the
                    // column.
                    matching = collations[i].equals(s1, s2);
                    break;

                case WrapperTypes.BINARY:
                case WrapperTypes.BLOB:
                    // Binary and blob columns cannot be matched and raise an internal error.
                    throw new LeSelectInternalException("Not supported !");

                case WrapperTypes.TIMESTAMP:
                    Timestamp ts1, ts2;
                    b1.seek(offset1);
                    ts1 = b1.getTimestamp(col);
                    b2.seek(offset2);
                    ts2 = b2.getTimestamp(col);
                    matching = ts1.equals(ts2);
                    break;

                case WrapperTypes.TIME:
                    Time t1, t2;
                    b1.seek(offset1);
                    t1 = b1.getTime(col);
                    b2.seek(offset2);
                    t2 = b2.getTime(col);
                    matching = t1.equals(t2);
                    break;

                case WrapperTypes.DATE:
                    Date da1, da2;
                    b1.seek(offset1);
                    da1 = b1.getDate(col);
                    b2.seek(offset2);
                    da2 = b2.getDate(col);
                    matching = da1.equals(da2);
                    break;

                // A column typed NULL always matches.
                case WrapperTypes.NULL:
                    matching = true;
                    break;

                case WrapperTypes.DECIMAL:
                    BigDecimal bd1, bd2;
                    b1.seek(offset1);
                    bd1 = b1.getBigDecimal(col);
                    b2.seek(offset2);
                    bd2 = b2.getBigDecimal(col);
                    // compareTo is used rather than equals, so 1.0 and 1.00 match despite their
                    // different scales.
                    matching = bd1.compareTo(bd2) == 0;
                    break;

                default:
                    throw new LeSelectInternalException(
                        "Internal error: invalid type !");

                }

            }

            // The first column that does not match ends the loop.
            if (!matching) {
                break;
            }
        }

        b1.seek(currentPos1);
        b2.seek(currentPos2);
        return matching;
    }

    /**
     * Does the current element is marked ?
     *
     * @return true if the current element is marked, false otherwise
     * @throws UnsupportedBufferOperationException
     */
    public boolean isMarked() throws UnsupportedBufferOperationException
    {
        if (getCurrentBuffer() == null) {
            throw new UnsupportedBufferOperationException(
                "Internal error: currentBuffer is null !");
        }
        // Marks live in the current page. In marking mode, load and reopen write them back to the
        // file.
        return getCurrentBuffer().isMarked();
    }

    /**
     * Mark the current element.
     *
     * @throws UnsupportedBufferOperationException
     */
    public void mark() throws UnsupportedBufferOperationException
    {
        if (getCurrentBuffer() == null) {
            throw new UnsupportedBufferOperationException(
                "Internal error: currentBuffer is null !");
        }
        // Needs a current page, like isMarked.
        getCurrentBuffer().mark();
    }

    /**
     * Returns -1, 0 or 1 by comparing the row at the cursor with the row held in vh. Key column
     * col is read from the page and from vh at offset + col.
     */
    public int compareCurrent(ValueHolder[] vh, int offset, int[] keysIndex,
            int[] conversionTypes, Collation[] collations)
    {

        // Reads at the cursor without seeking, so the cursor must already be on the row of
        // interest.
        Buffer b1 = getCurrentBuffer();
        int result = 0;

        for (int i = 0; i < keysIndex.length; i++) {
            int col = keysIndex[i];

            boolean b1IsNull = b1.isNull(col);
            boolean b2IsNull = vh[offset + col].isNull;
            // Nulls sort first: a null against a value gives -1, a value against a null gives 1,
            // and two nulls pass to the next key.
            if (b1IsNull) {
                result = b2IsNull ? 0 : -1;
                if (result != 0) {
                    return result;
                }

                continue;
            } else if (b2IsNull) {
                result = 1;
                return result;
            }
            try {
                // The comparison type comes from conversionTypes, not from the page's column
                // types. A type code not listed compares as equal.
                switch (conversionTypes[i]) {
                case WrapperTypes.INTEGER:
                    int i1, i2;
                    i1 = b1.getInt(col);
                    i2 = vh[offset + col].intValue();
                    if (i1 != i2) {
                        return (i1 < i2) ? -1 : 1;
                    }

                    break;

                case WrapperTypes.BOOLEAN:
                    boolean bo1, bo2;
                    bo1 = b1.getBoolean(col);
                    bo2 = vh[offset + col].booleanValue();
                    if (bo1 != bo2) {
                        return (!bo1) ? -1 : 1;
                    }

                    break;

                case WrapperTypes.DOUBLE:
                    double d1, d2;
                    d1 = b1.getDouble(col);
                    d2 = vh[offset + col].doubleValue();
                    if (d1 != d2) {
                        return (d1 < d2) ? -1 : 1;
                    }

                    break;

                case WrapperTypes.STRING:
                    String s1, s2;
                    s1 = b1.getString(col);
                    s2 = vh[offset + col].stringValue();

                    result = collations[i].compare(s1, s2);
                    if (result != 0) {
                        return (result < 0) ? -1 : 1;
                    }

                    break;

                // Timestamps, times and dates are compared through the string forms of both sides,
                // character by character.
                case WrapperTypes.TIMESTAMP:
                    String ts1, ts2;
                    ts1 = b1.getString(col);
                    ts2 = vh[offset + col].stringValue();
                    result = ts1.compareTo(ts2);
                    if (result != 0) {
                        return (result < 0) ? -1 : 1;
                    }

                    break;

                case WrapperTypes.TIME:
                    String t1, t2;
                    t1 = b1.getString(col);
                    t2 = vh[offset + col].stringValue();
                    result = t1.compareTo(t2);
                    if (result != 0) {
                        return (result < 0) ? -1 : 1;
                    }

                    break;

                case WrapperTypes.DATE:
                    String dt1, dt2;
                    dt1 = b1.getString(col);
                    dt2 = vh[offset + col].stringValue();
                    result = dt1.compareTo(dt2);
                    if (result != 0) {
                        return (result < 0) ? -1 : 1;
                    }

                    break;

                case WrapperTypes.DECIMAL:
                    BigDecimal bd1, bd2;
                    int b;
                    bd1 = b1.getBigDecimal(col);
                    bd2 = vh[offset + col].decimalValue();
                    b = bd1.compareTo(bd2);
                    if (b != 0) {
                        return (b < 0) ? -1 : 1;
                    }

                    break;

                }

            } catch (LeSelectException e) {
                // A failed read makes the key count as equal, and the next key is tried.
                result = 0;
            }

        }
        // Returns 0 when every key is equal or skipped.
        return 0;
    }

    /**
     * Same as the other overload, except that order[i] is true for ascending and false for
     * descending and flips the sign of each key's result.
     */
    public int compareCurrent(ValueHolder[] vh, int offset, int[] keysIndex,
            boolean[] order, int[] conversionTypes, Collation[] collations)
    {

        Buffer b1 = getCurrentBuffer();
        int result = 0;

        for (int i = 0; i < keysIndex.length; i++) {
            int col = keysIndex[i];

            boolean b1IsNull = b1.isNull(col);
            boolean b2IsNull = vh[offset + col].isNull;
            boolean asc = order[i];

            // Nulls sort first when ascending and last when descending: a null against a value
            // returns -1 ascending and 1 descending.
            if (b1IsNull) {
                result = b2IsNull ? 0 : (asc ? -1 : 1);
                if (result != 0) {

                    return result;
                }

                continue;
            } else if (b2IsNull) {
                result = asc ? 1 : -1;
                return result;
            }
            try {
                switch (conversionTypes[i]) {
                case WrapperTypes.INTEGER:
                    int i1, i2;
                    i1 = b1.getInt(col);
                    i2 = vh[offset + col].intValue();
                    if (i1 != i2) {
                        // Example: 3 against 5 gives -1 ascending and 1 descending.
                        return (i1 < i2) ? (asc ? -1 : 1) : (asc ? 1 : -1);
                    }

                    break;

                case WrapperTypes.BOOLEAN:
                    boolean bo1, bo2;
                    bo1 = b1.getBoolean(col);
                    bo2 = vh[offset + col].booleanValue();
                    if (bo1 != bo2) {
                        // false sorts before true when ascending.
                        return (!bo1) ? (asc ? -1 : 1) : (asc ? 1 : -1);
                    }

                    break;

                case WrapperTypes.DOUBLE:
                    double d1, d2;
                    d1 = b1.getDouble(col);
                    d2 = vh[offset + col].doubleValue();
                    if (d1 != d2) {
                        return (d1 < d2) ? (asc ? -1 : 1) : (asc ? 1 : -1);
                    }

                    break;

                case WrapperTypes.STRING:
                    String s1, s2;
                    s1 = b1.getString(col);
                    s2 = vh[offset + col].stringValue();

                    result = collations[i].compare(s1, s2);
                    if (result != 0) {
                        return (result < 0) ? (asc ? -1 : 1) : (asc ? 1 : -1);
                    }

                    break;

                // Here temporal values are compared as objects, unlike the string comparison in
                // the other overload.
                case WrapperTypes.TIMESTAMP:
                    Timestamp ts1, ts2;
                    ts1 = b1.getTimestamp(col);
                    ts2 = vh[offset + col].timestampValue();
                    result = ts1.compareTo(ts2);
                    if (result != 0) {
                        return (result < 0) ? (asc ? -1 : 1) : (asc ? 1 : -1);
                    }

                    break;

                case WrapperTypes.TIME:
                    Time t1, t2;
                    t1 = b1.getTime(col);
                    t2 = vh[offset + col].timeValue();
                    result = t1.compareTo(t2);
                    if (result != 0) {
                        return (result < 0) ? (asc ? -1 : 1) : (asc ? 1 : -1);
                    }

                    break;

                case WrapperTypes.DATE:
                    Date dt1, dt2;
                    dt1 = b1.getDate(col);
                    dt2 = vh[offset + col].dateValue();
                    result = dt1.compareTo(dt2);
                    if (result != 0) {
                        return (result < 0) ? (asc ? -1 : 1) : (asc ? 1 : -1);
                    }

                    break;

                case WrapperTypes.DECIMAL:
                    BigDecimal bd1, bd2;
                    int b;
                    bd1 = b1.getBigDecimal(col);
                    bd2 = vh[offset + col].decimalValue();
                    b = bd1.compareTo(bd2);
                    if (b != 0) {
                        return (b < 0) ? (asc ? -1 : 1) : (asc ? 1 : -1);
                    }

                    break;

                }

            } catch (LeSelectException e) {
                result = 0;
            }

        }

        return 0;

    }

    /**
     *
     * @param t1
     * @param t2
     * @param columnsIndex
     * @param order
     * @param collations
     * @return
     */
    public int compare(TupleAddress t1, TupleAddress t2, int[] columnsIndex,
            boolean[] order, Collation[] collations)
    {

        // t2 may belong to another buffer file, while t1 is looked up in this one.
        BufferFileImpl tt2 = (BufferFileImpl) t2.getBufferFile();

        int bufferID1 = ((TupleAddressImpl) t1).bufferId;
        int bufferID2 = ((TupleAddressImpl) t2).bufferId;
        int offset1 = ((TupleAddressImpl) t1).bufferOffset;
        int offset2 = ((TupleAddressImpl) t2).bufferOffset;

        int result = 0;

        Buffer b1 = (Buffer) buffers.get(bufferID1);
        Buffer b2 = (Buffer) tt2.buffers.get(bufferID2);

        // The positions of both pages are saved and restored because each key seeks them; both
        // addresses may point into the same page.
        int currentPos1 = b1.tell(); // for save/restore
        int currentPos2 = b2.tell(); //

        // Types come from t1's page and are applied to both rows.
        int[] types = b1.getTypes();

        for (int i = 0; i < columnsIndex.length; i++) {
            int col = columnsIndex[i];
            boolean asc = order[i];

            b1.seek(offset1);
            boolean b1IsNull = b1.isNull(col);
            b2.seek(offset2);
            boolean b2IsNull = b2.isNull(col);

            // Two nulls continue to the next key. Otherwise nulls come first ascending and last
            // descending.
            if (b1IsNull) {
                if (b2IsNull) {
                    continue;
                } else {
                    result = (asc) ? -1 : 1;
                }
            } else if (b2IsNull) {
                result = (asc) ? 1 : -1;

            } else {
                try {
                    switch (types[col]) {
                    case WrapperTypes.INTEGER:
                        int i1, i2;
                        b1.seek(offset1);
                        i1 = b1.getInt(col);
                        b2.seek(offset2);
                        i2 = b2.getInt(col);
                        if (i1 != i2) {
                            if (i1 < i2) {
                                result = (asc) ? -1 : 1;
                            } else {
                                result = (asc) ? 1 : -1;
                            }
                        }

                        break;

                    case WrapperTypes.BOOLEAN:
                        boolean bo1, bo2;
                        b1.seek(offset1);
                        bo1 = b1.getBoolean(col);
                        b2.seek(offset2);
                        bo2 = b2.getBoolean(col);
                        if (bo1 != bo2) {
                            // For differing keys, asc == bo1 gives 1, so true sorts after false
                            // ascending and before it descending. Example: ascending with bo1 true
                            // and bo2 false gives 1.
                            result = (asc == bo1) ? 1 : -1;
                        }
                        break;

                    case WrapperTypes.DOUBLE:
                        double d1, d2;
                        b1.seek(offset1);
                        d1 = b1.getDouble(col);
                        b2.seek(offset2);
                        d2 = b2.getDouble(col);
                        if (d1 != d2) {
                            if (d1 < d2) {
                                result = (asc) ? -1 : 1;
                            } else {
                                result = (asc) ? 1 : -1;
                            }
                        }
                        break;

                    case WrapperTypes.STRING:
                        String s1, s2;
                        b1.seek(offset1);
                        s1 = b1.getString(col);
                        b2.seek(offset2);
                        s2 = b2.getString(col);
                        // The collation's result is not normalized, so its magnitude may exceed 1;
                        // descending only flips the sign.
                        result = collations[i].compare(s1, s2);
                        if (!asc) {
                            result = -result;
                        }
                        break;

                    case WrapperTypes.TIMESTAMP:
                    case WrapperTypes.TIME:
                    case WrapperTypes.DATE:
                        Comparable o1, o2;
                        b1.seek(offset1);
                        // Temporal columns are read as comparable objects and compared with
                        // compareTo.
                        o1 = b1.getObjectComparable(col);
                        b2.seek(offset2);
                        o2 = b2.getObjectComparable(col);
                        result = o1.compareTo(o2);
                        if (!asc) {
                            result = -result;
                        }
                        break;

                    case WrapperTypes.DECIMAL:
                        BigDecimal bd1, bd2;
                        int b;
                        b1.seek(offset1);
                        bd1 = b1.getBigDecimal(col);
                        b2.seek(offset2);
                        bd2 = b2.getBigDecimal(col);
                        b = bd1.compareTo(bd2);
                        if (b != 0) {
                            if (b < 0) {
                                result = (asc) ? -1 : 1;
                            } else {
                                result = (asc) ? 1 : -1;
                            }
                        }
                        break;
                    }

                } catch (LeSelectException e) {
                    // A failed read makes the key count as equal.
                    result = 0;
                }

            }

            // The first deciding key ends the loop, and positions are then restored.
            if (result != 0) {
                break;
            }
        }

        b1.seek(currentPos1);
        b2.seek(currentPos2);

        return result;
    }

    /**
     *
     * @param t1
     * @param t2
     * @param columnsIndex1
     * @param columnsIndex2
     * @param order
     * @param conversionTypes
     * @param collations
     * @return
     */
    public int compare(TupleAddress t1, TupleAddress t2, int[] columnsIndex1,
            int[] columnsIndex2, boolean[] order, int[] conversionTypes,
            Collation[] collations)
    {

        // Like the ordered address comparison, but t1 reads columnsIndex1[i] and t2 reads
        // columnsIndex2[i], and conversionTypes gives the type of each key pair, so the two rows
        // may have different layouts.
        BufferFileImpl tt2 = (BufferFileImpl) t2.getBufferFile();

        int bufferID1 = ((TupleAddressImpl) t1).bufferId;
        int bufferID2 = ((TupleAddressImpl) t2).bufferId;
        int offset1 = ((TupleAddressImpl) t1).bufferOffset;
        int offset2 = ((TupleAddressImpl) t2).bufferOffset;

        int result = 0;

        Buffer b1 = (Buffer) buffers.get(bufferID1);
        Buffer b2 = (Buffer) tt2.buffers.get(bufferID2);

        int currentPos1 = b1.tell(); // for save/restore
        int currentPos2 = b2.tell(); //

        int[] types = b1.getTypes();

        for (int i = 0; i < columnsIndex1.length; i++) {
            int col1 = columnsIndex1[i];
            int col2 = columnsIndex2[i];
            boolean asc = order[i];

            b1.seek(offset1);
            boolean b1IsNull = b1.isNull(col1);
            b2.seek(offset2);
            boolean b2IsNull = b2.isNull(col2);

            if (b1IsNull) {
                if (b2IsNull) {
                    continue;
                } else {
                    result = (asc) ? -1 : 1;
                }
            } else if (b2IsNull) {
                result = (asc) ? 1 : -1;
            } else {
                try {
                    // conversionTypes[i] picks the read method for both sides; a code not listed
                    // leaves the key equal.
                    switch (conversionTypes[i]) {
                    case WrapperTypes.INTEGER:
                        int i1, i2;
                        b1.seek(offset1);
                        i1 = b1.getInt(col1);
                        b2.seek(offset2);
                        i2 = b2.getInt(col2);
                        if (i1 != i2) {
                            if (i1 < i2) {
                                result = (asc) ? -1 : 1;
                            } else {
                                result = (asc) ? 1 : -1;
                            }
                        }

                        break;

                    case WrapperTypes.BOOLEAN:
                        boolean bo1, bo2;
                        b1.seek(offset1);
                        bo1 = b1.getBoolean(col1);
                        b2.seek(offset2);
                        bo2 = b2.getBoolean(col2);
                        if (bo1 != bo2) {
                            result = (asc == bo1) ? 1 : -1;
                        }
                        break;

                    case WrapperTypes.DOUBLE:
                        double d1, d2;
                        b1.seek(offset1);
                        d1 = b1.getDouble(col1);
                        b2.seek(offset2);
                        d2 = b2.getDouble(col2);
                        if (d1 != d2) {
                            if (d1 < d2) {
                                result = (asc) ? -1 : 1;
                            } else {
                                result = (asc) ? 1 : -1;
                            }
                        }
                        break;

                    case WrapperTypes.STRING:
                        String s1, s2;
                        b1.seek(offset1);
                        s1 = b1.getString(col1);
                        b2.seek(offset2);
                        s2 = b2.getString(col2);
                        result = collations[i].compare(s1, s2);
                        if (!asc) {
                            result = -result;
                        }
                        break;

                    case WrapperTypes.TIMESTAMP:
                    case WrapperTypes.TIME:
                    case WrapperTypes.DATE:
                        Comparable o1, o2;
                        b1.seek(offset1);
                        o1 = b1.getObjectComparable(col1);
                        b2.seek(offset2);
                        o2 = b2.getObjectComparable(col2);
                        result = o1.compareTo(o2);
                        if (!asc) {
                            result = -result;
                        }
                        break;

                    case WrapperTypes.DECIMAL:
                        BigDecimal bd1, bd2;
                        int b;
                        b1.seek(offset1);
                        bd1 = b1.getBigDecimal(col1);
                        b2.seek(offset2);
                        bd2 = b2.getBigDecimal(col2);
                        b = bd1.compareTo(bd2);
                        if (b != 0) {
                            if (b < 0) {
                                result = (asc) ? -1 : 1;
                            } else {
                                result = (asc) ? 1 : -1;
                            }
                        }
                        break;
                    }

                } catch (LeSelectException e) {
                    result = 0;
                }

            }

            if (result != 0) {
                break;
            }
        }

        b1.seek(currentPos1);
        b2.seek(currentPos2);

        return result;
    }

    /**
     * Ascending, nulls-first comparison of two addressed rows on the same column positions. It
     * follows the ordered overload without the sign flips.
     */
    public int compare(TupleAddress t1, TupleAddress t2, int[] columnsIndex,
            Collation[] collations)
    {

        BufferFileImpl tt2 = (BufferFileImpl) t2.getBufferFile();

        int bufferID1 = ((TupleAddressImpl) t1).bufferId;
        int bufferID2 = ((TupleAddressImpl) t2).bufferId;
        int offset1 = ((TupleAddressImpl) t1).bufferOffset;
        int offset2 = ((TupleAddressImpl) t2).bufferOffset;

        int result = 0;

        Buffer b1 = (Buffer) buffers.get(bufferID1);
        Buffer b2 = (Buffer) tt2.buffers.get(bufferID2);

        int currentPos1 = b1.tell(); // for save/restore
        int currentPos2 = b2.tell(); //

        int[] types = b1.getTypes();

        for (int i = 0; i < columnsIndex.length; i++) {
            int col = columnsIndex[i];

            b1.seek(offset1);
            boolean b1IsNull = b1.isNull(col);
            b2.seek(offset2);
            boolean b2IsNull = b2.isNull(col);

            if (b1IsNull) {
                if (b2IsNull) {
                    continue;
                } else {
                    result = -1;
                }
            } else if (b2IsNull) {
                result = 1;
            } else {
                try {
                    switch (types[col]) {
                    case WrapperTypes.INTEGER:
                        int i1, i2;
                        b1.seek(offset1);
                        i1 = b1.getInt(col);
                        b2.seek(offset2);
                        i2 = b2.getInt(col);
                        if (i1 != i2) {
                            if (i1 < i2) {
                                result = -1;
                            } else {
                                result = 1;
                            }
                        }

                        break;

                    case WrapperTypes.BOOLEAN:
                        boolean bo1, bo2;
                        b1.seek(offset1);
                        bo1 = b1.getBoolean(col);
                        b2.seek(offset2);
                        bo2 = b2.getBoolean(col);
                        if (bo1 != bo2) {
                            // false sorts before true.
                            result = (!bo1) ? -1 : 1;
                        }
                        break;

                    case WrapperTypes.DOUBLE:
                        double d1, d2;
                        b1.seek(offset1);
                        d1 = b1.getDouble(col);
                        b2.seek(offset2);
                        d2 = b2.getDouble(col);
                        if (d1 != d2) {
                            if (d1 < d2) {
                                result = -1;
                            } else {
                                result = 1;
                            }
                        }
                        break;

                    case WrapperTypes.STRING:
                        String s1, s2;
                        b1.seek(offset1);
                        s1 = b1.getString(col);
                        b2.seek(offset2);
                        s2 = b2.getString(col);
                        // The collation's result is returned as is.
                        result = collations[i].compare(s1, s2);
                        break;

                    case WrapperTypes.TIMESTAMP:
                    case WrapperTypes.TIME:
                    case WrapperTypes.DATE:
                        Comparable o1, o2;
                        b1.seek(offset1);
                        o1 = b1.getObjectComparable(col);
                        b2.seek(offset2);
                        o2 = b2.getObjectComparable(col);
                        result = o1.compareTo(o2);
                        break;

                    case WrapperTypes.DECIMAL:
                        BigDecimal bd1, bd2;
                        int b;
                        b1.seek(offset1);
                        bd1 = b1.getBigDecimal(col);
                        b2.seek(offset2);
                        bd2 = b2.getBigDecimal(col);
                        b = bd1.compareTo(bd2);
                        if (b != 0) {
                            if (b < 0) {
                                result = -1;
                            } else {
                                result = 1;
                            }
                        }
                        break;

                    }

                } catch (LeSelectException e) {
                    result = 0;
                }

            }

            if (result != 0) {
                break;
            }
        }

        b1.seek(currentPos1);
        b2.seek(currentPos2);

        return result;

    }

    /**
     * Ascending, nulls-first comparison in which each side reads its own column list and
     * conversionTypes gives the type of each key pair.
     */
    public int compare(TupleAddress t1, TupleAddress t2, int[] columnsIndex1,
            int[] columnsIndex2, int[] conversionTypes, Collation[] collations)
    {

        BufferFileImpl tt2 = (BufferFileImpl) t2.getBufferFile();

        int bufferID1 = ((TupleAddressImpl) t1).bufferId;
        int bufferID2 = ((TupleAddressImpl) t2).bufferId;
        int offset1 = ((TupleAddressImpl) t1).bufferOffset;
        int offset2 = ((TupleAddressImpl) t2).bufferOffset;

        int result = 0;

        Buffer b1 = (Buffer) buffers.get(bufferID1);
        Buffer b2 = (Buffer) tt2.buffers.get(bufferID2);

        int currentPos1 = b1.tell(); // for save/restore
        int currentPos2 = b2.tell(); //

        for (int i = 0; i < columnsIndex1.length; i++) {
            int col1 = columnsIndex1[i];
            int col2 = columnsIndex2[i];

            b1.seek(offset1);
            boolean b1IsNull = b1.isNull(col1);
            b2.seek(offset2);
            boolean b2IsNull = b2.isNull(col2);

            if (b1IsNull) {
                if (b2IsNull) {
                    continue;
                }
                result = -1;
            } else if (b2IsNull) {
                result = 1;
            } else {
                try {
                    switch (conversionTypes[i]) {
                    case WrapperTypes.INTEGER:
                        int i1, i2;
                        b1.seek(offset1);
                        i1 = b1.getInt(col1);
                        b2.seek(offset2);
                        i2 = b2.getInt(col2);
                        if (i1 != i2) {
                            if (i1 < i2) {
                                result = -1;
                            } else {
                                result = 1;
                            }
                        }

                        break;

                    case WrapperTypes.BOOLEAN:
                        boolean bo1, bo2;
                        b1.seek(offset1);
                        bo1 = b1.getBoolean(col1);
                        b2.seek(offset2);
                        bo2 = b2.getBoolean(col2);
                        if (bo1 != bo2) {
                            result = (!bo1) ? -1 : 1;
                        }
                        break;

                    case WrapperTypes.DOUBLE:
                        double d1, d2;
                        b1.seek(offset1);
                        d1 = b1.getDouble(col1);
                        b2.seek(offset2);
                        d2 = b2.getDouble(col2);
                        if (d1 != d2) {
                            if (d1 < d2) {
                                result = -1;
                            } else {
                                result = 1;
                            }
                        }
                        break;

                    case WrapperTypes.STRING:
                        String s1, s2;
                        b1.seek(offset1);
                        s1 = b1.getString(col1);
                        b2.seek(offset2);
                        s2 = b2.getString(col2);
                        result = collations[i].compare(s1, s2);
                        break;

                    case WrapperTypes.TIMESTAMP:
                    case WrapperTypes.TIME:
                    case WrapperTypes.DATE:
                        Comparable o1, o2;
                        b1.seek(offset1);
                        o1 = b1.getObjectComparable(col1);
                        b2.seek(offset2);
                        o2 = b2.getObjectComparable(col2);
                        result = o1.compareTo(o2);
                        break;

                    case WrapperTypes.DECIMAL:
                        BigDecimal bd1, bd2;
                        int b;
                        b1.seek(offset1);
                        bd1 = b1.getBigDecimal(col1);
                        b2.seek(offset2);
                        bd2 = b2.getBigDecimal(col2);
                        b = bd1.compareTo(bd2);
                        if (b != 0) {
                            if (b < 0) {
                                result = -1;
                            } else {
                                result = 1;
                            }
                        }
                        break;

                    }

                } catch (LeSelectException e) {
                    result = 0;
                }

            }

            if (result != 0) {
                break;
            }
        }

        b1.seek(currentPos1);
        b2.seek(currentPos2);

        return result;
    }

    /**
     * Compares two addressed rows like the ascending two-list overload. It also records whether
     * either side met a null among the keys examined and hands all three facts to
     * ComparisonResult.getResult.
     */
    public ComparisonResult newCompare(TupleAddress t1, TupleAddress t2, int columnsIndex1[], int[] columnsIndex2, int conversionTypes[], Collation collations[])
    {
        BufferFileImpl tt2 = (BufferFileImpl) t2.getBufferFile();
        int bufferID1 = ((TupleAddressImpl) t1).bufferId;
        int bufferID2 = ((TupleAddressImpl) t2).bufferId;
        int offset1 = ((TupleAddressImpl) t1).bufferOffset;
        int offset2 = ((TupleAddressImpl) t2).bufferOffset;
        Buffer b1 = (Buffer) buffers.get(bufferID1);
        Buffer b2 = (Buffer) tt2.buffers.get(bufferID2);
        int currentPos1 = b1.tell(); // for save/restore
        int currentPos2 = b2.tell(); //
        // order stays 0 while keys are equal; the first deciding key sets it and ends the loop.
        int order = 0;
        boolean leftKeyContainsNull = false;
        boolean rightKeyContainsNull = false;

        for (int i = 0; i < columnsIndex1.length; i++) {
            int col1 = columnsIndex1[i];
            int col2 = columnsIndex2[i];
            b1.seek(offset1);
            boolean b1IsNull = b1.isNull(col1);
            b2.seek(offset2);
            boolean b2IsNull = b2.isNull(col2);

            // Both-null keys set both flags and leave order at 0, so comparison goes on. A
            // one-sided null sets that side's flag and decides with null first. Example: (null, 3)
            // against (null, 5) sets both flags and gives order -1.
            if (b1IsNull) {
                leftKeyContainsNull = true;
                if (b2IsNull) {
                    rightKeyContainsNull = true;
                } else {
                    order--;
                }
            } else if (b2IsNull) {
                order++;
                rightKeyContainsNull = true;
            } else  {
                try {
                    switch (conversionTypes[i]) {
                    case WrapperTypes.INTEGER:
                        int i1, i2;
                        b1.seek(offset1);
                        i1 = b1.getInt(col1);
                        b2.seek(offset2);
                        i2 = b2.getInt(col2);
                        // Starting from 0, one decrement or increment gives -1 or 1.
                        if (i1 < i2) {
                            order--;
                        } else if (i1 != i2) {
                            order++;
                        }
                        break;

                    case WrapperTypes.BOOLEAN:
                        boolean bo1, bo2;
                        b1.seek(offset1);
                        bo1 = b1.getBoolean(col1);
                        b2.seek(offset2);
                        bo2 = b2.getBoolean(col2);
                        if (bo1 != bo2) {
                            if (!bo1) {
                                order--;
                            } else {
                                order++;
                            }
                        }
                        break;

                    case WrapperTypes.DOUBLE:
                        double d1, d2;
                        b1.seek(offset1);
                        d1 = b1.getDouble(col1);
                        b2.seek(offset2);
                        d2 = b2.getDouble(col2);
                        if (d1 < d2) {
                            order--;
                        } else if (d1 != d2) {
                            order++;
                        }
                        break;

                    case WrapperTypes.STRING:
                        String s1, s2;
                        b1.seek(offset1);
                        s1 = b1.getString(col1);
                        b2.seek(offset2);
                        s2 = b2.getString(col2);
                        // String keys take the collation's result directly, which is not
                        // normalized to -1, 0 or 1.
                        order = collations[i].compare(s1, s2);
                        break;

                    case WrapperTypes.TIMESTAMP:
                    case WrapperTypes.TIME:
                    case WrapperTypes.DATE:
                        Comparable o1, o2;
                        b1.seek(offset1);
                        o1 = b1.getObjectComparable(col1);
                        b2.seek(offset2);
                        o2 = b2.getObjectComparable(col2);
                        order = o1.compareTo(o2);
                        break;

                    case WrapperTypes.DECIMAL:
                        BigDecimal bd1, bd2;
                        b1.seek(offset1);
                        bd1 = b1.getBigDecimal(col1);
                        b2.seek(offset2);
                        bd2 = b2.getBigDecimal(col2);
                        order = bd1.compareTo(bd2);
                        break;

                    }

                } catch (LeSelectException e) {
                    // A failed read makes the whole comparison undefined, instead of skipping the
                    // key as the other overloads do.
                    return ComparisonResult.UNDEFINED;
                }

            }

            if (order != 0) {
                break;
            }
        }

        b1.seek(currentPos1);
        b2.seek(currentPos2);

        return ComparisonResult.getResult(order, leftKeyContainsNull,
                rightKeyContainsNull);
    }

    /**
     * Get the current tuple address.
     *
     * @param tupleAddress
     * @return <code>TupleAddress</code> of the current tuple.
     */
    public TupleAddress getCurrentTupleAddress(TupleAddress tupleAddress)
    {
        // The address is the current page index plus the cursor offset within that page.
        int bOffset = getCurrentBuffer().tell();
        // A given address object is overwritten and returned instead of allocating a new one, so
        // callers can reuse one instance. It must be a TupleAddressImpl.
        if (tupleAddress == null) {
            return new TupleAddressImpl(this, currentIndex, bOffset);
        } else {
            TupleAddressImpl ta = (TupleAddressImpl) tupleAddress;
            ta.bufferFile = this;
            ta.bufferId = currentIndex;
            ta.bufferOffset = bOffset;
            return ta;
        }
    }

    /**
     *
     * @param tupleAddress
     * @param vh
     * @param offset
     * @param length
     * @return
     * @throws LeSelectException
     */
    public boolean read(TupleAddress tupleAddress, ValueHolder vh[],
            int offset, int length) throws LeSelectException
    {
        // The address's page index is looked up in this file; its bufferFile field is not
        // consulted.
        TupleAddressImpl ta = (TupleAddressImpl) tupleAddress;
        // The page's cursor is saved so that the random read leaves sequential reading where it
        // was.
        int savepos = getBuffer(ta.bufferId).tell();

        getBuffer(ta.bufferId).seek(ta.bufferOffset);
        // current reads without advancing, so the row at the address is the one copied into vh;
        // currentIndex is not changed.
        boolean ok = getBuffer(ta.bufferId).current(vh, offset, length);

        if (!ok) {
            return false;
        }

        // set current position to the position before read
        getBuffer(ta.bufferId).seek(savepos);
        return true;
    }

    /**
     * Copy the tuple at the given <code>TupleAddress</code> into the current
     * <code>Buffer</code> of this <code>RandomAccessBufferFile</code>.
     *
     * @param tupleAddress
     *            <code>TupleAddress</code> of the <code>BufferFile</code>
     *            that we want to put in this <code>RandomAccessBufferFile</code>
     * @return new <code>TupleAddress</code> of the current <code>Tuple</code>,
     *         or null if it could not be written
     * @throws LeSelectException
     */
    public TupleAddress write(TupleAddress tupleAddress)
            throws LeSelectException
    {
        // Copies a row addressed in any buffer file into this file's current page.
        TupleAddressImpl ta = (TupleAddressImpl) tupleAddress;
        BufferFileImpl fromBufferFile = (BufferFileImpl) ta.bufferFile;

        int bufferId = ta.bufferId;
        int offset = ta.bufferOffset;

        Buffer fromBuffer = fromBufferFile.getBuffer(bufferId);
        int savePos = fromBuffer.tell();
        // The source page is positioned at the address and restored afterwards on both paths, so
        // the source's own cursor is undisturbed.
        fromBuffer.seek(offset);

        // No page is added here. When the current page refuses the row, null is returned.
        if (getCurrentBuffer().writeCurrentOf(fromBuffer)) {
            fromBuffer.seek(savePos);
            // The passed address object is reused for the result, so after this call it points at
            // the copy in this file rather than at the source row.
            return getCurrentTupleAddress(tupleAddress);
        }
        fromBuffer.seek(savePos);
        return null;
    }

    /**
     *
     * @param tupleAddress
     * @param vh
     * @param offset
     * @param length
     * @return
     * @throws LeSelectException
     */
    public boolean write(TupleAddress tupleAddress, ValueHolder vh[],
            int offset, int length) throws LeSelectException
    {

        // Overwrites the row at an address in this file with the values in vh. The cursor moves to
        // the addressed page and offset.
        TupleAddressImpl ta = (TupleAddressImpl) tupleAddress;
        BufferFileImpl fromBufferFile = (BufferFileImpl) ta.bufferFile;

        currentIndex = ta.bufferId;
        int offsetInBuffer = ta.bufferOffset;
        getCurrentBuffer().seek(offsetInBuffer);
        return getCurrentBuffer().write(vh, offset, length, offsetInBuffer);
    }

    /**
     * Set the current tuple within this <code>BufferFile</code> to the given
     * tuple address.
     *
     * @param tupleAddress
     *            <code>TupleAddress</code> from this
     *            <code>RandomAccessBufferFile</code>.
     */
    public void seek(TupleAddress tupleAddress)
    {
        TupleAddressImpl ta = (TupleAddressImpl) tupleAddress;

        // The page lookup comes first, so an invalid page index fails before currentIndex changes.
        Buffer buffer = getBuffer(ta.bufferId);
        currentIndex = ta.bufferId;
        buffer.seek(ta.bufferOffset);
    }

    /**
     * Get the position in the <code>BufferFile</code>. In a
     * <code>BufferFile</code> I know which bufferId I am in, and the size of
     * each buffer.
     *
     * @return position in the <code>BufferFile</code>.
     * @throws LeSelectException
     */
    public int tell() throws LeSelectException
    {
        // Treats each page as holding bufferSize positions: page 2 at offset 10 with pages of 256
        // gives 522.
        return currentIndex * getBufferCapacity() + getCurrentBuffer().tell();
    }

    void addBuffer(Buffer buffer)
    {
        // Adopting a page beyond the limit raises maxBuffers, so overflow and write stay
        // consistent with the list size.
        buffers.add(buffer);

        if (maxBuffers < buffers.size()) {
            maxBuffers = buffers.size();
        }

        // A cursor of -1, as left by removeAndSaveBuffer on a one-page list, moves to the new
        // first page.
        if (currentIndex == -1) {
            currentIndex = 0;
        }
    }

    Buffer removeBuffer()
    {
        // Returns null on an empty list. Otherwise the last page is taken and the limit shrinks to
        // the remaining count, so write reports overflow instead of allocating a replacement.
        if (buffers.size() == 0) {
            return null;
        }
        Buffer buffer = (Buffer) buffers.remove(buffers.size() - 1);
        maxBuffers = buffers.size();
        return buffer;
    }

    ArrayList getBuffers()
    {
        // Returns the live list, so changes made through it bypass the maxBuffers and currentIndex
        // bookkeeping.
        return buffers;
    }

    public Buffer removeAndSaveBuffer() throws LeSelectInternalException,
            LeSelectException
    {
        // Spills the first page to the temporary file and hands it back to the caller, shrinking
        // the list and the page limit by one. An empty list gives null.
        if (buffers.size() == 0) {
            return null;
        }
        Buffer toSave = (Buffer) buffers.remove(0);
        // Page indexes shift down by one, so the cursor index follows them; from 0 it becomes -1
        // until addBuffer adds a page.
        currentIndex -= 1;
        maxBuffers = buffers.size();
        if (toSave.isEmpty()) {
            // An empty page is refused with an error.
            throw BufferManagerExceptionHelper.emptyBuffer(maxBuffers);
        }
        if (mode != CREATE_MODE) {
            throw new LeSelectInternalException(
                "Internal error, can not save data: bufferFile not open for creation!");
        }
        // Same lazy creation of the temporary file as in save.
        if (dos == null) {
            try {
                createTempFile();
            } catch (IOException e) {
                AdminLog
                        .Error(e, "An IO exception occured. Please contact the support. " + e.getMessage());
                throw BufferManagerExceptionHelper.cannotCreateTempFile(
                        tempFile,
                        e);
            }
        }
        // Appended after the pages saved earlier; the counters grow by its row count and by one
        // page.
        toSave.save(dos);
        savedSize += toSave.size();
        if (toSave.size() > 0) {
            nbSavedPages++;
        }
        return toSave;
    }

    public void openCreate() throws LeSelectException
    {
        // Restarts creation over the existing pages. A buffer that is still being read is closed
        // first, which deletes its temporary file.
        if (mode == READ_MODE) {
            close();
        }
        mode = CREATE_MODE;
        currentIndex = 0;
        savedSize = 0;
        nbSavedPages = 0;
        // The limit becomes the current page count, so no page is added beyond those kept.
        maxBuffers = buffers.size();
        // clear is skipped on an empty list because its rewind needs a current page.
        if (buffers.size() > 0) {
            clear();
        }
    }

    public int getUsedPagesCount()
    {
        return buffers.size();
    }

    public int savedPagesCount()
    {
        return nbSavedPages;
    }

    static int getMinCapacity() throws LeSelectException
    {
        // One page's worth of rows.
        return (1 * BufferManagerParameters.getInstance().getBufferSize());
    }

    static int getBufferCapacity() throws LeSelectException
    {
        return BufferManagerParameters.getInstance().getBufferSize();
    }

    Buffer getCurrentBuffer()
    {
        // Null signals that no page exists; public callers turn it into an internal error.
        if (buffers.size() == 0) {
            return null;
        }
        return (Buffer) buffers.get(currentIndex);
    }

    int getCurrentBufferID()
    {
        return currentIndex;
    }

    boolean setCurrentBuffer(int bufferID)
    {
        // Accepts only indexes of existing pages. Otherwise the cursor is unchanged and false is
        // returned; the chosen page is not rewound.
        if (bufferID <= buffers.size() - 1 && bufferID >= 0) {
            currentIndex = bufferID;
            return true;
        }
        return false;
    }

    public RandomAccessFile getRAF()
    {
        return raf;
    }

    public void setRAF(RandomAccessFile raf)
    {
        // Replacing raf changes isOnDisk and whether load reads from disk. The stream fields keep
        // whatever descriptor they were built on until they are rebuilt.
        this.raf = raf;
    }

    private Buffer getBuffer(int pos)
    {
        // Throws IndexOutOfBoundsException for an index outside the list.
        return (Buffer) buffers.get(pos);
    }

    private Buffer getLastBuffer()
    {
        // Needs a non-empty list.
        return (Buffer) buffers.get(buffers.size() - 1);
    }

    private boolean currentIsLast()
    {
        // With no pages this compares against -1.
        return currentIndex == buffers.size() - 1;
    }

    private int computeBuffers(int size) throws LeSelectException
    {
        // Integer division, plus one more page when a remainder was lost: 512 with pages of 256
        // gives 2, and 513 gives 3.
        int buffers = size / BufferManagerParameters.getInstance().getBufferSize();
        if (BufferManagerParameters.getInstance().getBufferSize()
                * buffers != size) {
            buffers++;
        }
        return buffers;
    }
}
