/*
 * Drives statement execution for remote clients. Exec methods wrap a query or prepared statement
 * in a QueryMaster, queue it on the thread pool and return at once; fetch methods then poll that
 * master for metadata or data chunks. Exec and fetch replies also fill an IntHolder with how long
 * the client should wait before calling again, taken from a WaitingTimeSeries stored on the
 * master. The series is replaced or readjusted as results appear, so the order exec, getMetaData,
 * getDataChunk shapes the delays.
 */
package com.torvevia.datafederator.server.communication.ebus.managers.querymanager;

import com.torvevia.datafederator.common.api.LSPreparedStatement;
import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSetColumnMetaData;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSetMetaData;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.communication.ebus.managers.EBUSManagersInstallParameters;
import com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager.BlobChunkManager;
import com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager.DataChunkManager;
import com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager.ManagedDataChunk;
import com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager.Command;
import com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager.PrecreateExecutor;
import com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager.PreparedStatementMaster;
import com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager.QueryMaster;
import com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager.ThreadPoolManager;
import com.torvevia.datafederator.server.communication.ebus.module.ORBSessionContext;
import com.torvevia.datafederator.server.managers.LSManagerException;
import com.torvevia.datafederator.server.managers.LSManagerExceptionHelper;
import com.torvevia.datafederator.server.managers.timemanager.TimeManagerFactory;
import com.torvevia.datafederator.server.managers.timemanager.WaitingTimeSeries;
import org.omg.CORBA.IntHolder;

import java.sql.SQLException;

/**
 * Executes queries and prepared statements through the thread pool
 * and computes the time the client should wait before coming back.
 *
 */
public final class QueryManager
{
    /**
     * Read once at class load. The key strings they use are compile-time constants declared below,
     * which Java allows to be referenced before their declaration.
     */
    private static final int 
        DEFAULT_CLIENT_COMEBACK_DELAY = EBUSManagersInstallParameters.getInstance().getInt(QueryManager.INITIAL_TIME_CLIENT_WAITS_FOR_FIRST_ROW),
        DEFAULT_RESULT_READY_DELAY = EBUSManagersInstallParameters.getInstance().getInt(QueryManager.INITIAL_TIME_CLIENT_WAITS_FOR_FOLLOWING_ROWS);
    private static final String 
        INITIAL_TIME_CLIENT_WAITS_FOR_FIRST_ROW = "com.torvevia.datafederator.communication.ebus.managers.initial_time_client_waits_for_first_row",
        INITIAL_TIME_CLIENT_WAITS_FOR_FOLLOWING_ROWS = "com.torvevia.datafederator.communication.ebus.managers.initial_time_client_waits_for_following_rows",
        MAX_TIME_TO_WAIT_FOR_NEXT_CHUNK = "com.torvevia.datafederator.communication.ebus.managers.max_time_to_wait_for_next_chunk";
    /**
     * Shared zero-column metadata sent while the real metadata is not yet available, so
     * getMetaData never returns null.
     */
    private static final ORBResultSetMetaData EMPTYMETADATA = new ORBResultSetMetaData(new ORBResultSetColumnMetaData[0], true);

    //feed query
    public final static LSStatementId execThroughThreadPolicyPrecreateExecutor(
            final String query,
            final LSConnection lsC,
            final ORBSessionContext context,
            final IntHolder waitingTime) {


        // Execution runs on the thread pool; this method only queues the command and returns the
        // handle, so results are fetched later through getMetaData and getDataChunk.
        final LSStatementId qid = new QueryMaster(query, lsC, context, PrecreateExecutor.getInstance());
        final Command c = new Command(Command.EXEC, qid);
        //         Launch through thread pool
        ThreadPoolManager.getInstance().addCommand(c);
        //         Return right query ID

        final TimeManagerFactory tmf = new TimeManagerFactory(null, lsC.getConnectionContext());
        // A fresh series set to the first-row delay; its next value becomes the client's first
        // wait.
        final WaitingTimeSeries wts = tmf.getBoundedLoseWaitingSeries(1);
        wts.adjustToValue(DEFAULT_CLIENT_COMEBACK_DELAY);
        ((AbstractMaster)qid).setWaitingsSeries(wts);
        waitingTime.value = wts.nextWaiting();
        return qid;
    }

    /**
     * Polls the QueryMaster for its next chunk; qid must be a QueryMaster or the cast throws
     * ClassCastException. A chunk means wait 0 and arms the reinit flag; no chunk returns an empty
     * chunk plus a wait. Trace: a chunk is delivered, wait 0; the next poll is empty, the flag is
     * consumed and, this being the first time, a new series at the max next-chunk time is built,
     * one value skipped and the second returned; a further empty poll takes the next value of that
     * same series; after another chunk, the existing series is readjusted instead of rebuilt.
     */
    public final static ManagedDataChunk getDataChunk(final LSStatementId qid, final IntHolder waitingTime) throws SQLException {
        //        asks for next data buffer
        ManagedDataChunk dc = ((QueryMaster)qid).getDataChunk();
        /* housekeeping
         * if no data chunk is available, an empty chunk is returned
         * and the waiting time for the client is computed
         */
        if (dc == null) {
            // An empty chunk instead of null, so the caller always has a chunk to return.
            dc = DataChunkManager.getInstance().getEmptyChunk();
            if (((AbstractMaster) qid).shouldReinitWaitings()) {
                // Only the first restart builds a new series; later restarts readjust the one
                // already on the master.
                if (((AbstractMaster) qid).isFirstDataChunk()) {
                    // create new waiting time series
                    final TimeManagerFactory tmf = new TimeManagerFactory(null, ((AbstractMaster) qid).getConnection().getConnectionContext());
                    final WaitingTimeSeries wts = tmf.getBoundedLoseWaitingSeries(1);
                    wts.adjustToValue(EBUSManagersInstallParameters.getInstance().getInt(MAX_TIME_TO_WAIT_FOR_NEXT_CHUNK));
                    ((AbstractMaster)qid).setWaitingsSeries(wts);
                    ((AbstractMaster) qid).clearFirstDataChunkFlag();
                    wts.nextWaiting(); //skip first waitings
                    waitingTime.value = wts.nextWaiting();
                } else {
                    final WaitingTimeSeries wts = ((AbstractMaster) qid).getWaitingsSeries();
                    wts.adjustToValue(EBUSManagersInstallParameters.getInstance().getInt(MAX_TIME_TO_WAIT_FOR_NEXT_CHUNK));
                    wts.nextWaiting(); //skip first waitings
                    waitingTime.value = wts.nextWaiting();
                }
            } else {
                // No chunk since the last empty reply: keep stepping the current series, which may
                // still be the one set by exec or getMetaData.
                waitingTime.value = ((AbstractMaster) qid).getWaitingsSeries().nextWaiting();
            }
        } else {
            ((AbstractMaster) qid).setReinitWaitings();
            // The client should poll again immediately while chunks keep arriving.
            waitingTime.value = 0;
        }

        return dc;
    }

    /**
     * Returns EMPTYMETADATA plus the next wait of the current series while metadata is not ready.
     * Once it is ready, installs a new series at the following-rows delay, which getDataChunk then
     * uses until the first chunk arrives.
     */
    public final static ORBResultSetMetaData getMetaData(final LSStatementId qid, final IntHolder waitingTime) throws SQLException {
        ORBResultSetMetaData md = null;
        md = ((AbstractMaster)qid).getMetaData();

        // do some housekeeping
        if (md == null) {
            md = EMPTYMETADATA;
            final WaitingTimeSeries wts = ((AbstractMaster)qid).getWaitingsSeries(); // use same computer, because not modified
            waitingTime.value = wts.nextWaiting();
        } else {
            final TimeManagerFactory tmf = new TimeManagerFactory(null, ((AbstractMaster)qid).getConnection().getConnectionContext());
            final WaitingTimeSeries wts = tmf.getBoundedLoseWaitingSeries(1);
            wts.adjustToValue(DEFAULT_RESULT_READY_DELAY);
            ((AbstractMaster)qid).setWaitingsSeries(wts);
            waitingTime.value = wts.nextWaiting();
        }
        return md;
    }

    /**
     * qid must be a QueryMaster or the cast throws ClassCastException.
     */
    public final static BlobChunkManager getBlobChunkManager(final LSStatementId qid) throws SQLException {
        return ((QueryMaster)qid).getBlobChunkManager();
    }

    //prepared query

    public static LSStatementId prepareThroughThreadPolicy(final String query, final LSConnection connection) throws SQLException {
        // Only builds the prepared master; nothing is queued, so no waiting time is computed here.
        return new PreparedStatementMaster(query, connection);
    }

    public static LSStatementId execPreparedThroughThreadPolicyPrecreateExecutor(final LSStatementId lsPreparedStatementId, final ORBSessionContext context, final IntHolder waitingsTime) {
        // Each execution gets a new QueryMaster built from the prepared master and is queued like
        // a plain query; the series uses the prepared statement's connection context.
        final LSStatementId qid = new QueryMaster((PreparedStatementMaster)lsPreparedStatementId, context, PrecreateExecutor.getInstance());
        final Command c = new Command(Command.EXEC, qid);
        //         Launch through thread pool
        ThreadPoolManager.getInstance().addCommand(c);
        //         Return right query ID
        final TimeManagerFactory tmf = new TimeManagerFactory(null, ((AbstractMaster)lsPreparedStatementId).getConnection().getConnectionContext());
        final WaitingTimeSeries wts = tmf.getBoundedLoseWaitingSeries(1);
        wts.adjustToValue(DEFAULT_CLIENT_COMEBACK_DELAY);
        ((AbstractMaster)qid).setWaitingsSeries(wts);
        waitingsTime.value = wts.nextWaiting();
        return qid;
    }
    public static void setParameter(final LSStatementId lsPreparedStatementId, final int index, final String value, final int type) throws SQLException{
        // The type is checked before the statement is fetched, so an unsupported type fails with
        // UNSUPPORTED_CLIENT_TYPE and leaves the parameters untouched.
        if (!LeSelectTypes.isSupported(type))
            throw new LSManagerException( 
                    LSManagerExceptionHelper.COMPONENT,
                    ((AbstractMaster)lsPreparedStatementId).getConnection().getLocale(),
                    "UNSUPPORTED_CLIENT_TYPE",
                    new String[] { String.valueOf(type) } );
        final LSPreparedStatement statement = (LSPreparedStatement)((AbstractMaster)lsPreparedStatementId).getStatement();

        // A null value is sent as SQL NULL of the given type; otherwise the string is passed to
        // setInternal with that type.
        if (value == null) statement.setNull(index, type);
        else statement.setInternal(index, value, type);
    }

    /**
     * Just clear parameters.
     * @param lsPreparedStatementId
     * @throws SQLException
     */
    public static void clearParameters(final LSStatementId lsPreparedStatementId) throws SQLException{
        // The cast requires a handle whose statement is an LSPreparedStatement.
        final LSPreparedStatement statement = (LSPreparedStatement)((AbstractMaster)lsPreparedStatementId).getStatement();
        statement.clearParameters();
    }

}
