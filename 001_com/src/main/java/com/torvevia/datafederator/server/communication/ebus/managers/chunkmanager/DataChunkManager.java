/*
 * Builds, fills and sizes column-oriented data chunks from a result set, keeping each chunk's
 * memory charge in step with DataChunkMemoryManager. setupSizes, with setupTupleSizes on first
 * use, derives per-tuple byte estimates, the rows per chunk and the chunk's memory size, and
 * stores them on the pool. genDataChunk reads those pool values, reserves memory and allocates one
 * typed array per column plus nullity and warning arrays. fillDataChunk then copies rows until the
 * result set ends or the memory estimate would pass the declared size, and adjusts the declared
 * size afterwards. Date and time values are shifted to the client timezone and stored as pairs of
 * 32-bit halves.
 */
package com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.api.LSResultSetMetaData;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.DataColumn;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.LeSelectRemoteWarning;
import com.torvevia.datafederator.server.communication.ebus.managers.EBUSManagersInstallParameters;
import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.AbstractMaster;
import com.torvevia.datafederator.server.communication.ebus.module.ORBSessionContext;
import com.torvevia.datafederator.server.communication.ebus.module.WarningConverter;
import com.torvevia.datafederator.server.managers.LSManagerException;
import com.torvevia.datafederator.server.managers.LSManagerExceptionHelper;
import com.torvevia.datafederator.server.managers.LSManagerFatalError;
import com.torvevia.datafederator.server.util.Constants;
import com.sap.tracelog.TraceLog;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The DataChunkManager is a singleton factory for ManagedDataChunk instances
 * and data chunk pools.
 */
public final class DataChunkManager
    {
    public static final long        MILLIS_PER_SECOND                        = 1000;
    public static final long        SECONDS_PER_MINUTE                       = 60;
    public static final long        MINUTES_PER_HOUR                         = 60;
    public static final long        HOURS_PER_DAY                            = 24;

    /**
     * Worked value: 24 * 60 * 60 * 1000 = 86,400,000 milliseconds in a day, computed entirely in
     * long arithmetic.
     */
    public static final long        MILLIS_PER_DAY                           = HOURS_PER_DAY
                                                                                 * MINUTES_PER_HOUR
                                                                                 * SECONDS_PER_MINUTE
                                                                                 * MILLIS_PER_SECOND;

    /**
     * Created eagerly when the class loads; getInstance hands out this one instance.
     */
    private static final DataChunkManager DATACHUNKMANAGER                         = new DataChunkManager();
    /**
     * A chunk with zero rows, no columns and no warnings. getEmptyChunk returns this same instance
     * on every call, so any change made to it would be seen by every caller.
     */
    private static final ManagedDataChunk EMPTYCHUNK                               =
                                                                                          new ManagedDataChunk(
                                                                                                  0,
                                                                                                  new DataColumn[0],
                                                                                                  new LeSelectRemoteWarning[0],
                                                                                                  new boolean[0][0],
                                                                                                  false,
                                                                                                  0);

    // Memory reserved in each data chunk for its warnings
    private final static long       DATA_CHUNK_RESERVE_FOR_WARNINGS          = 1000;

    /**
     * Read once at class initialisation from the install parameters. fillDataChunk adds it to the
     * declared size when deciding whether a chunk's declared memory should be readjusted.
     */
    private final static long       MEM_GAP_SIZE                             = EBUSManagersInstallParameters
                                                                                     .getInstance()
                                                                                     .getLong(
                                                                                             "com.torvevia.datafederator.communication.ebus.managers.min_datachunk_memory_gap_threshold_before_readjusting");

    /**
     * Same key string as the one read for MEM_GAP_SIZE above.
     */
    private final static String     MEM_GAP_PARAMETER                        = "com.torvevia.datafederator.communication.ebus.managers.min_datachunk_memory_gap_threshold_before_readjusting";


    private DataChunkManager()
        {
        // Private constructor for a singleton
        }

    /**
     * With a security manager installed, checkPackageAccess runs on a fixed package name first,
     * and a SecurityException it throws propagates before the instance is returned. Without one,
     * the singleton is returned directly.
     */
    public static final DataChunkManager getInstance() throws SecurityException
        {
        SecurityManager secMan;

        secMan = System.getSecurityManager();
        if (secMan != null)
            {
            secMan
                    .checkPackageAccess("com.torvevia.datafederator.server.managers.ChunkManager");
            }

        return DATACHUNKMANAGER;
        }

    /**
     * Returns a new, empty chunk sized from the pool's settings, or null when memory cannot be
     * reserved. With alreadyReservedMem at 0, it tries to reserve the pool's full chunk size and,
     * if refused, returns null for the caller to handle. A nonzero value means the caller already
     * holds that much; the chunk is declared with it and then readjusted. Example: memSize 100000,
     * tuple estimate 500 and 120000 held gives 100500 < 120000, so it is shrunk to 100000; with
     * 80000 held it asks for 20000 more.
     */
    final ManagedDataChunk genDataChunk(DataChunkPool dataPool, AbstractMaster master, long alreadyReservedMem)
            throws SQLException
        {
        LSResultSetMetaData resultMetaData;
        int dataChunkRows;
        long memSize;
        boolean needReadjustMemory=true;
    
        resultMetaData = dataPool.getResultSetMetaData();
        dataChunkRows = dataPool.getDataChunkRows();
        memSize = dataPool.getDataChunkSize();
        DataChunkMemoryManager memManager = DataChunkMemoryManager.getInstance();
        
        // Exactly memSize is reserved in this branch, so the readjustment step further down is not
        // needed.
        if(alreadyReservedMem==0)
            {
            //We need to request chunk for the sources
            if(memManager.testAndTakeDataChunkSize(memSize, master))
                {
                //all went ok. we got it
                alreadyReservedMem=memSize;
                //no need to call for readjustment later.
                needReadjustMemory=false;
                }
            else
                {
                //could not get more memory. pass it to the calling context 
                //to deal with it
                return null;
                }
            }
        
        // One DataColumn per result column. Chunk columns count from 0, while metadata columns
        // count from 1, hence i + 1.
        DataColumn[] dataColumns = new DataColumn[resultMetaData
                .getColumnCount()];
        
        for (int i = 0; i < resultMetaData.getColumnCount(); i++)
        {
            dataColumns[i] = new DataColumn();
            // Array length per type: one slot per row for scalars; DATE and TIME take two ints per
            // row (high and low 32 bits of a millisecond value); TIMESTAMP takes three (the two
            // halves plus nanos); BLOB takes two longs (blob id and length). Example: 100 rows of
            // TIMESTAMP give int[300].
            switch (resultMetaData.getColumnType(i + 1))
            {
            case Types.INTEGER:
                dataColumns[i].integerColumn(new int[dataChunkRows]);
                break;
            case Types.DOUBLE:
                dataColumns[i].doubleColumn(new double[dataChunkRows]);
                break;
            case Types.DATE :
                dataColumns[i].dateColumn(new int[dataChunkRows*2]);
                break;
            case Types.TIME :
                dataColumns[i].timeColumn(new int[dataChunkRows*2]);
                break;
            case Types.TIMESTAMP :
                dataColumns[i].timestampColumn(new int[dataChunkRows*3]);
                break;
            case Types.BLOB :
                dataColumns[i].blobColumn(new long[dataChunkRows * 2]);
                break;
            case Types.DECIMAL:
                // Decimal values are carried as strings, which fillDataChunk writes with
                // toPlainString.
                dataColumns[i].decimalColumn(new String[dataChunkRows]);
                break;
            case Types.NULL:
                dataColumns[i].nullColumn(new boolean[dataChunkRows]);
                break;
            case Types.VARCHAR:
                dataColumns[i].stringColumn(new String[dataChunkRows]);
                break;
            case Types.BIT:
                dataColumns[i].booleanColumn(new boolean[dataChunkRows]);
                break;
            // Either exception here leaves the method before any chunk is built.
            case Types.LONGVARBINARY:
                throw new LSManagerException(LSManagerExceptionHelper.COMPONENT,
                        master.getConnection().getLocale(),
                        "DEPRECATED_LONGVARBINARY", Constants.VOID_ARGUMENTS);
            default:
                throw new LSManagerFatalError(LSManagerExceptionHelper.COMPONENT,
                        master.getConnection().getLocale(), "UNSUPPORTED_TYPE",
                        new String[]{String.valueOf(resultMetaData.getColumnType(i + 1))});
            }
        }
        // One nullity flag per column per row, set by fillDataChunk for each row it reads.
        boolean[][] newNullity = new boolean[resultMetaData.getColumnCount()][];
        for (int i=0; i<newNullity.length;i++)
            {
            newNullity[i]=new boolean[dataChunkRows];
            }
    
        // One extra slot holds the warnings left after the last row
        LeSelectRemoteWarning[] newWarnings = new LeSelectRemoteWarning[dataChunkRows+1];

        // The chunk starts not marked last; its base size comes from the pool, where setupSizes
        // stored it.
        ManagedDataChunk dChunk = 
            new ManagedDataChunk(dataChunkRows,
                dataColumns,
                newWarnings,
                newNullity,
                false,
                dataPool.getBaseSize());

        // The declared size starts at what is actually held, so the comparisons below and in
        // fillDataChunk measure against the real reservation.
        dChunk.setNewDeclaredSize( alreadyReservedMem );
        
        //The memory already reserved may not match what this chunk needs:
        //give back the excess or try to take the missing part.
        if(needReadjustMemory)
            {
            // Shrinks only when the reservation exceeds the needed size by more than one estimated
            // tuple; a smaller excess is kept as it is.
            if(memSize+dataPool.getEstimatedTupleSize()<alreadyReservedMem)
                {
                memManager.readjust(dChunk, memSize);
                }
            else if(memSize>alreadyReservedMem)
                {
                //first check if that is acceptable
                if(memManager.testAndTakeDataChunkSize(memSize-alreadyReservedMem, master))
                    {
                    // The declared size grows only after the extra reservation succeeds. If it is
                    // refused, the chunk keeps the smaller declared size, so fillDataChunk's
                    // memory check stops filling it sooner.
                    dChunk.setNewDeclaredSize(memSize);
                    }
                }
            }
        return dChunk;
        }
        
    /**
     * Copies rows from the result set into the chunk, starting at row 0. It returns true when the
     * result set runs out (chunk marked last, rowCount set to the rows read) and false when it
     * stops because one more estimated tuple would exceed the declared size, or because every
     * preallocated row is filled. additionalMemSize counts variable-size memory beyond the base
     * size: string characters and warnings. On SQLException, rowCount is cut to the rows read and
     * the exception is rethrown. On every path, the finally block readjusts the declared size.
     */
    public final boolean fillDataChunk(DataChunkPool dataPool, ManagedDataChunk dataChunk, LSResultSet resultSet,
            AbstractMaster master) throws SQLException
        {
        int row = 0;
        LeSelectRemoteWarning warning;
        long tsv;
        int ms;
        int ls;

        long additionalMemSize = 0;
        
        // Capacity is the warnings length minus its trailing extra slot. Setting rowCount to it
        // lets the loop run up to capacity, and lets clearRemainingRows, which clears from row up
        // to rowCount, reach every unfilled slot.
        dataChunk.rowCount=dataChunk.warnings.length-1; //Patch as not really filled yet

        LSResultSetMetaData resultMetaData=resultSet.lsGetMetaData();
        try
        {
            
            // Preset so a chunk that stops before the end of the result set still has a defined
            // trailing warning.
            dataChunk.warnings[dataChunk.warnings.length-1] = WarningConverter.EMPTYWARNING; // Patch
            
            if (TraceLog.S.wouldTrace())
                {
                TraceLog.S("DataChunk: Number of rows to be filled in = "+dataChunk.rowCount);
                }
            
            // Ends when every preallocated row is filled, when next() returns false (return true),
            // or when the memory check breaks out.
            while (row < dataChunk.rowCount)
            {
                if (resultSet.next())
                    {
                    // Building data columns
                    // The columns are numbered from 1 in JDBC SQL, but from
                    // 0 in ManagedDataChunk.
                    for (int i = 0; i < resultMetaData.getColumnCount(); i++)
                        {
                        String s;
                        
                        // Each case reads the column with the getter for its SQL type. The nullity
                        // flag is set afterwards from wasNull, which refers to the getter just
                        // called.
                        switch (resultMetaData.getColumnType(i + 1))
                            {
                            case Types.INTEGER :
                                dataChunk.columns[i].integerColumn()[row] =
                                    resultSet.getInt(i + 1);
                                break;
                            case Types.DOUBLE :
                                dataChunk.columns[i].doubleColumn()[row] =
                                    resultSet.getDouble(i + 1);
                                break;
                            case Types.DATE :
                                Date da = resultSet.getDate(i+1);
                                if(da!=null)
                                    {
                                    // The adjusted millisecond value is split into two ints. The
                                    // unsigned shift keeps the high half free of sign extension,
                                    // and the cast keeps the low 32 bits. Example:
                                    // 0x0000000100000005 gives ms = 1 and ls = 5.
                                    tsv=adjustWithTimezone(da.getTime(), dataPool.getClientJVMTimezone(), dataPool.getTimezoneAdjustAlg());

                                    ms = (int) (tsv >>> 32);
                                    ls = (int) tsv;

                                    dataChunk.columns[i].dateColumn()[row*2] = ms;
                                    dataChunk.columns[i].dateColumn()[row*2+1] = ls;
                                    }
                                else
                                    {
                                    // A null date is stored as 0,0. The nullity flag, set from
                                    // wasNull below, is what marks it as null.
                                    dataChunk.columns[i].dateColumn()[row*2] = 0;
                                    dataChunk.columns[i].dateColumn()[row*2+1] = 0;
                                    }
                                break;
                            case Types.TIME :
                                Time t = resultSet.getTime(i+1);
                                if(t!=null)
                                    {
                                    // Same split as DATE: two ints per row at row*2 and row*2+1.
                                    tsv=adjustWithTimezone(t.getTime(), dataPool.getClientJVMTimezone(), dataPool.getTimezoneAdjustAlg());

                                    ms = (int) (tsv >>> 32);
                                    ls = (int) tsv;
                                    
                                    dataChunk.columns[i].timeColumn()[row*2] = ms;
                                    dataChunk.columns[i].timeColumn()[row*2 + 1] = ls;
                                    }
                                else
                                    {
                                    dataChunk.columns[i].timeColumn()[row*2] = 0;
                                    dataChunk.columns[i].timeColumn()[row*2 + 1] = 0;
                                    }
                                break;
                            case Types.TIMESTAMP :
                                Timestamp ts = resultSet.getTimestamp(i+1);
                                if(ts!=null)
                                    {
                                    // Timestamps use three ints per row. The third holds getNanos,
                                    // the whole fractional second in nanoseconds, next to the two
                                    // halves of the millisecond value.
                                    tsv=adjustWithTimezone(ts.getTime(), dataPool.getClientJVMTimezone(), dataPool.getTimezoneAdjustAlg());

                                    int nanos=ts.getNanos();
                                    
                                    ms = (int) (tsv >>> 32);
                                    ls = (int) tsv;
                                    
                                    dataChunk.columns[i].timestampColumn()[row*3] = ms;
                                    dataChunk.columns[i].timestampColumn()[row*3 + 1] = ls;
                                    dataChunk.columns[i].timestampColumn()[row*3 + 2] = nanos;
                                    }
                                else
                                    {
                                    dataChunk.columns[i].timestampColumn()[row*3] = 0;
                                    dataChunk.columns[i].timestampColumn()[row*3 + 1] = 0;
                                    dataChunk.columns[i].timestampColumn()[row*3 + 2] = 0;
                                    }
                                break;
                            case Types.BLOB :
                                Blob b = resultSet.getBlob(i+1);
                                if(b==null)
                                    {
                                    // A null blob is stored as id -1 with length 0.
                                    dataChunk.columns[i].blobColumn()[row*2] = -1;
                                    dataChunk.columns[i].blobColumn()[row*2 + 1] = 0;
                                    }
                                else
                                    {
                                    // Each non-null blob is registered with the pool's blob
                                    // manager, and the returned id is stored beside the blob's
                                    // length. The master is also flagged through
                                    // setCanNotAnticipateClose whenever a non-null blob is seen.
                                    int blobId=dataPool.getBlobChunkManager().registerBlob(b);
                                    //FIXME: support lazy blob management so that closing
                                    //is not prevented?
                                    master.setCanNotAnticipateClose();
                                    dataChunk.columns[i].blobColumn()[row*2] = blobId;
                                    dataChunk.columns[i].blobColumn()[row*2 + 1] = b.length();
                                    }
                                break;
                            case Types.BIT:
                                // BIT columns are stored as booleans.
                                dataChunk.columns[i].booleanColumn()[row]
                                                   = resultSet.getBoolean(i+1);
                                break;
                            // genDataChunk already refuses this type when allocating, so this case
                            // is reached only for a chunk whose columns were built some other way.
                            case Types.LONGVARBINARY:
                                //NOTE - these types are no more supported.
                                throw new LSManagerFatalError(LSManagerExceptionHelper.COMPONENT,
                                        master.getConnection().getLocale(), "UNSUPPORTED_TYPE",
                                        new String[]{String.valueOf(resultMetaData.getColumnType(i + 1))});
                            case Types.NULL:
                                //NOTE - That way the next is_null test will be happy
                                //       without need to hardcode null.
                                 dataChunk.columns[i].nullColumn()[row]
                                                   = false;
                                break;
                            // toPlainString avoids exponent notation, so 1E+3 is stored as "1000".
                            // Memory grows by two bytes per character: "1234.50" adds 14 bytes.
                            case Types.NUMERIC:
                            case Types.DECIMAL:
                                BigDecimal bd = resultSet.getBigDecimal(i+1);
                                // Null is stored as an empty string here
                                // (the nullity array also records it)
                                s = (bd == null) ? "" : bd.toPlainString();
                                dataChunk.columns[i].decimalColumn()[row]
                                              = s;
                                
                                // Two bytes per char
                                additionalMemSize += s.length()*2;
                                
                                break;
                            case Types.VARCHAR:
                                // Strings are charged at two bytes per character, like decimals; a
                                // null charges nothing because it is stored as an empty string.
                                s = resultSet.getString(i+1);
                                // Null is stored as an empty string here
                                // (the nullity array also records it)
                                s = (s == null) ? "" : s;
                                dataChunk.columns[i].stringColumn()[row]
                                              = s;
                                
                                // Two bytes per char
                                additionalMemSize += s.length()*2;
                                break;
                            default:
                                throw new LSManagerFatalError(LSManagerExceptionHelper.COMPONENT,
                                    master.getConnection().getLocale(), "UNSUPPORTED_TYPE",
                                    new String[]{String.valueOf (resultMetaData.getColumnType(i + 1))});
                            }
                        // Building the column for nullity
                        dataChunk.nullity[i][row] =
                                (resultMetaData.getColumnType(i+1) == Types.NULL)?
                                        true:resultSet.wasNull();
                        }
                    // Fill the warnings array
                    warning = WarningConverter.convert(resultSet.getWarnings());
                    // Each filled row gets its own warning, and computeWarningMem adds its
                    // estimated size to the chunk's variable memory.
                    dataChunk.warnings[row] = warning;
                    additionalMemSize+=computeWarningMem(warning);
                    row++;
                    }
                else
                    {
                    // End of the result set: the chunk is complete and marked as the last one.
                    dataChunk.isLast = true;
                    
                    //clear the slots past the last filled row
                    clearRemainingRows(dataChunk, row, resultMetaData);
                    // rowCount may only be lowered after clearing, because clearRemainingRows uses
                    // the old rowCount as its upper bound.
                    dataChunk.rowCount=row;

                    // Warnings left after the last row go into the extra slot
                    warning = WarningConverter.convert(resultSet.getWarnings());
                    dataChunk.warnings[dataChunk.warnings.length-1] = warning;
                    additionalMemSize+=computeWarningMem(warning);

                    // Readjusts when the used size plus one tuple is below the declared size plus
                    // the gap, or when the used size exceeds the declared size. The finally block
                    // then applies its own check on the way out as well.
                    long dataChunkSize=dataChunk.getBaseSize()+additionalMemSize;
                    if(dataChunkSize+dataPool.getEstimatedTupleSize()<dataChunk.getDeclaredSize()+MEM_GAP_SIZE
                            || dataChunkSize>dataChunk.getDeclaredSize())
                        {
                        DataChunkMemoryManager.getInstance().readjust(dataChunk, dataChunkSize);
                        }

                    if (TraceLog.S.wouldTrace())
                        {
                        TraceLog.S("DataChunk: Last dataChunk has " + row + " rows filled of "
                            + (dataChunk.warnings.length-1)+" maximum preallocated rows.");
                        }
                    // The finally block still runs after this return.
                    return true;
                    }
                
                //Check if memory is exceeded for this chunk. If so stop filling in
                //and break off from this method (the chunk is not complete yet).
                if(dataChunk.getDeclaredSize()<dataChunk.getBaseSize()+additionalMemSize+dataPool.getEstimatedTupleSize())
                    {
                    //clear the slots past the last filled row
                    clearRemainingRows(dataChunk, row, resultMetaData);
                    // Cleared before rowCount is lowered, as in the end-of-results branch. The
                    // break leads to a return of false, since rows may remain.
                    dataChunk.rowCount=row;
                    break;
                    }
                }
            }
        catch (SQLException e)
            {
            //clear the slots past the last filled row
            clearRemainingRows(dataChunk, row, resultMetaData);
            // Same clear-then-cut order; the exception is rethrown after the finally block runs.
            dataChunk.rowCount=row;
            throw e;
            }
        finally
            {
            // set how much memory was used in that chunk
            // and change memory size accordingly. 
            long dataChunkSize=dataChunk.getBaseSize()+additionalMemSize;
            
            // Runs on every exit path. Example: base 10000, added 2000, tuple estimate 500,
            // declared 20000, gap 1000 gives 12500 < 21000, so the declared size becomes 12500. If
            // the used size were 25000 against 20000 declared, the second branch sets it to 25000.
            if(dataChunkSize+dataPool.getEstimatedTupleSize()<dataChunk.getDeclaredSize()+MEM_GAP_SIZE)
                {
                //it is too much - readjust to value needed plus estimate of
                //one row.
                DataChunkMemoryManager.getInstance().readjust(dataChunk, dataChunkSize+dataPool.getEstimatedTupleSize());
                }
            else if(dataChunkSize>dataChunk.getDeclaredSize())
                {
                //it is too little - readjust it to the actual occupied size
                DataChunkMemoryManager.getInstance().readjust(dataChunk, dataChunk.getBaseSize()+additionalMemSize);
                }

            // Only non-last chunks are traced here; the last chunk was already traced in its own
            // branch.
            if (TraceLog.S.wouldTrace() && !dataChunk.isLast)
                {
                TraceLog.S("DataChunk: Filled " + row + " rows "+" of "
                    + (dataChunk.warnings.length-1)+" maximum preallocated rows.");
                }
            }

        // Not the last chunk: more rows may remain in the result set.
        return false;
        }
    
    /**
     * Without a client timezone the value is returned unchanged. An unknown algorithm code is
     * logged as an error and also returns the value unchanged.
     */
    private long adjustWithTimezone(long onServerTS, TimeZone clientJVMTimezone, int timezoneAdjustAlg)
        {
        if(clientJVMTimezone != null)
            {
            switch(timezoneAdjustAlg)
                {
                case ORBSessionContext.JVM_CALENDAR_ADJUSTMENT : // through calendar
                    return adjustWithTimezoneThroughCalendar(onServerTS, clientJVMTimezone);             

                case ORBSessionContext.JVM_TIMEZONE_OFFSET_ADJUSTMENT : // fix point heuristic
                    return adjustWithTimezoneFixPointHeuristic(onServerTS, clientJVMTimezone);
                    
                case ORBSessionContext.NONE_ADJUSTMENT : // no adjustment
                    return onServerTS;
                    
                default :
                    TraceLog.Error("Internal error: Unknown timezone adjustment algorithm.");
                    }
                
            }
        return onServerTS;
        }

    /**
     * Finds the client instant whose wall-clock time matches the server's wall-clock time for
     * onServerTS. Adding the server offset gives the server wall time counted as if it were UTC.
     * The client offset is then subtracted, guessed first from the raw offset and then from the
     * offset at that guess. Example: server UTC+1, value 0 gives tsv 3600000 (01:00); client UTC-5
     * with no DST gives 3600000 + 18000000 = 21600000, which is 01:00 in the client zone.
     */
    private long adjustWithTimezoneFixPointHeuristic(long onServerTS, TimeZone clientJVMTimezone)
        {
        TimeZone serverJVMTimezone = TimeZone.getDefault();
        
        // First detour through UTC
        int serverOffset = serverJVMTimezone.getOffset(onServerTS);
        long tsv=onServerTS+serverOffset;
                    
        int clientRawOffset = clientJVMTimezone.getRawOffset();
                    
        long clv = tsv - clientRawOffset;
        int clientHeuristicOffset=clientJVMTimezone.getOffset(clv);
        clv = tsv-clientHeuristicOffset;
        // Double computation to get daylight savings right.
        int clientOffset = clientJVMTimezone.getOffset(clv);
        // The two offsets differ when the first guess lands across a daylight-saving change from
        // the result; one further correction is applied and no more.
        if(clientHeuristicOffset!=clientOffset)
            {
            clv = tsv-clientOffset;
            }
        return clv;
        }
    
    /**
     * Reads the calendar fields of the instant in the server's default timezone and rebuilds the
     * same fields in the client timezone. Example: 01:00:00.000 on a date in UTC+1 becomes 01:00
     * on that date in UTC-5, i.e. 21600000 when the value is 0. clear() drops the current time
     * Calendar.getInstance starts with, so only the fields set here count. Milliseconds are set
     * separately because this set overload has no millisecond argument.
     */
    @SuppressWarnings("boxing")
    private long adjustWithTimezoneThroughCalendar(long onServerTS, TimeZone clientJVMTimezone)
        {
        //First compute in server TZ what each field in Calendar corresponds to.
        Calendar srcCal = Calendar.getInstance();
        srcCal.setTimeInMillis(onServerTS);
        int year=srcCal.get(Calendar.YEAR);
        int month=srcCal.get(Calendar.MONTH);
        int day=srcCal.get(Calendar.DAY_OF_MONTH);
        int hourOfDay=srcCal.get(Calendar.HOUR_OF_DAY);
        int minute=srcCal.get(Calendar.MINUTE);
        int second=srcCal.get(Calendar.SECOND);
        int ms=srcCal.get(Calendar.MILLISECOND);
        
        //Then compute in client TZ, putting in the same Calendar field values
        Calendar destCal = Calendar.getInstance(clientJVMTimezone);
        destCal.clear();
        destCal.set(year, month, day, hourOfDay, minute, second);
        destCal.set(Calendar.MILLISECOND, ms);
        return destCal.getTimeInMillis();
        }
    
    //clear the slots between row and the chunk's row count
    private void clearRemainingRows(ManagedDataChunk dataChunk, int row, LSResultSetMetaData resultMetaData) throws SQLException
        {
        // Clears slots from row up to the current rowCount, so callers must call it before
        // lowering rowCount. String and decimal slots get "" rather than holding null, warning
        // slots get EMPTYWARNING, and other column types keep whatever their arrays hold.
        for(int i = 0; i < dataChunk.columns.length; i++)
            {
            switch(resultMetaData.getColumnType(i + 1))
                {
                case Types.DECIMAL:
                case Types.NUMERIC:
                    for(int j = row; j < dataChunk.rowCount; j++)
                        {
                        // Null is stored as an empty string here
                        dataChunk.columns[i].decimalColumn()[j] = "";
                        }
                    break;
                case Types.VARCHAR:
                    for(int j = row; j < dataChunk.rowCount; j++)
                        {
                        // Null is stored as an empty string here
                        dataChunk.columns[i].stringColumn()[j] = "";
                       }
                    break;
                //NOTE - other column types need no clearing.
                }
            }
        for(int i = row; i < dataChunk.rowCount; i++)
            {
            dataChunk.warnings[i] = WarningConverter.EMPTYWARNING;
            }
        }
    
    /**
     * Returns 0 when the warning is the EMPTYWARNING instance (a reference comparison). Otherwise
     * it adds a fixed part, 76 per message and two bytes per character of each class and message.
     * The loop indexes messages by class index, so messages must be at least as long as classes.
     * Example: one code, class "ABC", a 10-character message: 8 + 18*3 = 62, +76 = 138, +(3+10)*2
     * = 164.
     */
    private long computeWarningMem(LeSelectRemoteWarning warning)
        {
        long memSize=0;
        if(warning!=WarningConverter.EMPTYWARNING)
            {
            //array size:
            //12 for the codes,classes,messages pointers + 2 for length + 6 header base
          memSize += 8+(14+warning.codes.length*4)*3;
          memSize+=76*warning.messages.length;
  
          for(int i = 0; i<warning.classes.length;i++)
            {
            //two bytes per char
            memSize+=(warning.classes[i].length()+warning.messages[i].length())*2;
            }
            }
        return memSize;
        }

    /**
     * Factory method for DataChunkPool instances.
     * 
     * @param resultMetaData result set meta data
     * @param context
     * @param master associated master. Must be non null
     * @return a DataChunkPool instance
     * @throws SQLException
     */
    public final DataChunkPool getDataPool(LSResultSetMetaData resultMetaData, ORBSessionContext context, AbstractMaster master)
            throws SQLException
        {
        // The DataChunkPoolImpl system property picks the pool kind and defaults to "Pool",
        // compared ignoring case. Only "pool" yields a DataChunkPoolImpl, sized by
        // master.getDataChunksNumber(); every other value returns null.
        String dataPoolImpl=System.getProperty("DataChunkPoolImpl", "Pool");
        if ( dataPoolImpl.equalsIgnoreCase("circularqueue"))
            {
            }
        if ( dataPoolImpl.equalsIgnoreCase("pool"))
                {
                return new DataChunkPoolImpl(master.getDataChunksNumber(), resultMetaData, context, master);
                }
        else if (dataPoolImpl.equalsIgnoreCase("dynamiccircularqueue"))
            {
            return null;
            }
        else
            {
            return null;
            }
        }

    /**
     * Returns the BlobChunkManager of the given data pool.
     * @param dataPool the data pool associated to the blobs
     * 
     * @return the pool's BlobChunkManager, or null if there is no pool
     */
    public final BlobChunkManager getBlobChunkManager(DataChunkPool dataPool)
        {
        // A null pool gives a null manager instead of an exception.
        if(dataPool!=null)
            {
            return dataPool.getBlobChunkManager();
            }
        else
            {
            return null;
            }
        }

    /**
     * Returns an EmptyDataChunk instance
     * 
     * @return an EmptyDataChunk instance
     */
    public final ManagedDataChunk getEmptyChunk()
        {
        return EMPTYCHUNK;
        }
    
    /**
     * Derives rows per chunk and bytes per chunk and stores both on the pool for genDataChunk.
     * Tuple sizes are computed only once per pool. The base size is 79 plus 42 per column plus the
     * warning reserve. A preset positive row count is kept and only sized; otherwise rows come
     * from the desired maximum chunk size. Example: 3 columns give a base of 1205; with tuple
     * estimate 300 and a maximum size of 1000000, that is 998795/300 = 3329 rows.
     */
    public void setupSizes(DataChunkPool pool) throws SQLException
        {
        LSResultSetMetaData resultMetaData = pool.getResultSetMetaData();
        int dataChunkRows = pool.getDataChunkRows();
        long memSize;
        
        if (TraceLog.S.wouldTrace())
            {
            TraceLog.S("Setup sizes of data chunk pool. Initial rows:"+dataChunkRows);
            }
        
        DataChunkMemoryManager memManager=DataChunkMemoryManager.getInstance();
        
        if(!pool.isTupleSizesConfigured())
            setupTupleSizes(pool);
        
        // base size (struct ) + # of columns * 42
        long baseSize=79+resultMetaData.getColumnCount()*42;
        
        baseSize+=DATA_CHUNK_RESERVE_FOR_WARNINGS;
    
        if(dataChunkRows<=0)
            {
            dataChunkRows=(int) ((memManager.getDataChunkDesiredMaxSize()-baseSize)/(pool.getEstimatedTupleSize()));
            if (TraceLog.S.wouldTrace())
                {
                TraceLog.S("Setup sizes of data chunk pool. Desired number of rows:"+dataChunkRows);
                }
            
            
            // Capped at the desired maximum row count, and raised to at least 1 when the division
            // gives 0.
            if (dataChunkRows>memManager.getDataChunkDesiredMaxRows())
                {
                dataChunkRows = memManager.getDataChunkDesiredMaxRows();
                }
            else if (dataChunkRows==0)
                {
                dataChunkRows = 1;
                }
    
            memSize=baseSize+(dataChunkRows*pool.getEstimatedTupleSize());
            if (TraceLog.S.wouldTrace())
                {
                TraceLog.S("Setup sizes of data chunk pool. Number of rows to be considered:"+dataChunkRows+". Memory it would take:"+memSize);
                }
    
            // A chunk below the desired minimum size gets just enough rows to pass it, and this
            // can exceed the row cap above. Example: 1000 rows take 301205 bytes; a minimum of
            // 500000 gives 498795/300 + 1 = 1663 rows and 500105 bytes.
            if(memSize<memManager.getDataChunkDesiredMinSize())
                {
                dataChunkRows=(int) ((memManager.getDataChunkDesiredMinSize()-baseSize)/(pool.getEstimatedTupleSize()))+1;
                memSize=baseSize+(dataChunkRows*pool.getEstimatedTupleSize());
                }
            pool.setDataChunkRows(dataChunkRows);
            }
        else
            {
            memSize=baseSize+(pool.getDataChunkRows()*pool.getEstimatedTupleSize());
            }
        
        // Adds the fixed part of every row. The warning reserve is removed again before storing,
        // so the pool's base size excludes it while the chunk size (memSize) includes it.
        baseSize+=dataChunkRows*pool.getBaseTupleSize();
        
        if (TraceLog.S.wouldTrace())
            {
            TraceLog.S("Setup sizes of data chunk pool. Final number of rows:"+dataChunkRows+". Base memory it takes:"+baseSize+". Estimated memory it will take:"+memSize);
            }

        pool.setBaseSize(baseSize-DATA_CHUNK_RESERVE_FOR_WARNINGS);
        pool.setDataChunkSize(memSize);
        }

    /**
     * Adds a fixed byte count per column type to the base tuple size. Strings and decimals also
     * add an estimate of two bytes per display character to the additional size. Columns of
     * unsupported types add nothing. Example: an INTEGER and a VARCHAR of display size 50 give
     * base 4 + 42 + 2 + 4 = 52 and an estimated tuple of 152.
     */
    private void setupTupleSizes(DataChunkPool pool) throws SQLException
        {
        LSResultSetMetaData resultMetaData = pool.getResultSetMetaData();

        long additionalTupleSize=0;
        long baseTupleSize=0;
        
        for (int i=1; i<=resultMetaData.getColumnCount(); i++)
            {
            switch (resultMetaData.getColumnType(i))
            {
            case Types.INTEGER :
                baseTupleSize+=4;
                break;
            case Types.DOUBLE :
                baseTupleSize+=8;
                break;
            case Types.DATE :
                baseTupleSize+=8;
                break;
            case Types.TIME :
                baseTupleSize+=8;
                break;
            case Types.TIMESTAMP :
                baseTupleSize+=12;
                break;
            case Types.BLOB :
                baseTupleSize+=16;
                break;
            case Types.BIT :
                baseTupleSize+=1;
                break;
            case Types.NULL:
                //NOTE: use 1 for booleans
                baseTupleSize+=1;
                break;
            case Types.DECIMAL:
                int decimalSize = resultMetaData.getColumnDisplaySize(i);
                
                // A display size of zero or less falls back to 20 characters; a size above the
                // configured maximum is capped at it.
                if(decimalSize<=0)
                    {
                    TraceLog.S("Unknown or bad display size "+decimalSize+" for column "+i
                        + " of type Decimal. "
                        + "Estimating it at "+20+" chars.");
                    decimalSize = 20;
                    }
                else if(decimalSize>Constants.MAX_ESTIMATED_DECIMAL_SIZE)
                    {
                    TraceLog.Warning("Too big display size for decimal column "+i + ":"+decimalSize+". Estimating it at "+Constants.MAX_ESTIMATED_DECIMAL_SIZE);
                    decimalSize = Constants.MAX_ESTIMATED_DECIMAL_SIZE;
                    }
                else
                    {
                    if (TraceLog.S.wouldTrace())
                        {
                        TraceLog.S("Display size for decimal column "+i+":"+ decimalSize);
                        }
                    }
               
                baseTupleSize+=42;
                // Some memory is pushed in the chunk size
                additionalTupleSize+=decimalSize*2L;
                break;
            case Types.VARCHAR:
                int stringSize = resultMetaData.getColumnDisplaySize(i);
                // Same bounds as decimals, with 256 characters as the fallback for an unknown
                // size.
                if(stringSize<=0)
                    {
                    TraceLog.S("Unknown or bad display size "+stringSize+" for column "+i+
                        " of type String. Estimating" +
                        " it at "+256+" chars.");
                    stringSize = 256;
                    }
                else if(stringSize>Constants.MAX_ESTIMATED_STRING_SIZE)
                    {
                    TraceLog.Warning("Too big display size for string column "+i + ":"+stringSize+". Estimating it at "+Constants.MAX_ESTIMATED_STRING_SIZE);
                    stringSize = Constants.MAX_ESTIMATED_STRING_SIZE;
                    }
                else
                    {
                    if (TraceLog.S.wouldTrace())
                        {
                        TraceLog.S("Display size for string column "+i+":"+ stringSize);
                        }
                    }
                baseTupleSize+=42;
                // Some memory is pushed in the chunk size
                additionalTupleSize+=stringSize*2L;
                break;
            
            // Falls through to the default case, so this type logs both warnings and adds nothing.
            case Types.LONGVARBINARY:
                TraceLog.Warning("Unsupported column LONGVARBINARY. "+
                    "Not counting in tuple size.");
                // falls through
            default:
                TraceLog.Warning("Unsupported column type. "+
                    "Not counting in tuple size.");
                break;
            }

        }
        
        // Adds the column count plus 4 to the fixed part of every tuple.
        baseTupleSize+=resultMetaData.getColumnCount()+4;
        
        pool.setBaseTupleSize(baseTupleSize);
        pool.setEstimatedTupleSize(baseTupleSize+additionalTupleSize);

        // Marks the pool so later setupSizes calls reuse these tuple sizes instead of recomputing
        // them.
        pool.setTupleSizesConfigured();
        }
    }
