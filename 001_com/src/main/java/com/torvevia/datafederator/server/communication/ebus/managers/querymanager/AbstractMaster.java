/*
 * Keeps the per-statement state that QueryManager reads and updates between client calls: the
 * current waiting-time series, a first-chunk flag, and a one-shot flag asking for the waits to be
 * restarted. Subclasses supply the metadata, statement, connection and reserved memory.
 * DataChunkPoolImpl asks for the reserved memory only when it creates its first chunk, and passes
 * zero for later ones.
 */
package com.torvevia.datafederator.server.communication.ebus.managers.querymanager;

import com.torvevia.datafederator.common.api.LSStatement;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSetMetaData;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.communication.ebus.managers.EBUSManagersInstallParameters;
import com.torvevia.datafederator.server.managers.timemanager.WaitingTimeSeries;

import java.sql.SQLException;

/**
 * This class can be used when we do not know the concrete class used.
 * <br/>
 * QueryMaster - PreparedStatementMaster
 *
 */
public abstract class AbstractMaster implements LSStatementId
{

    private static final String SIZE_OF_PRECREATED_DATAPOOL = "com.torvevia.datafederator.communication.ebus.managers.size_of_precreated_datapool";

    private WaitingTimeSeries waitingsSeries;
    protected abstract ORBResultSetMetaData getMetaData() throws SQLException;
    protected abstract LSStatement getStatement() throws SQLException;
    /**
     * Cleared by QueryManager the first time it restarts the waits, which tells it to build a new
     * series rather than readjust the existing one.
     */
    private boolean firstDataChunk = true;

    /* this flag tells waitings computers must be restarted
     */
    private boolean reinitWaitings = false;

    public AbstractMaster()
    {
    }

    final void setWaitingsSeries(WaitingTimeSeries wts)
    {
        this.waitingsSeries = wts;
    }

    final WaitingTimeSeries getWaitingsSeries()
    {
        return this.waitingsSeries;
    }

    final boolean isFirstDataChunk() {
        return this.firstDataChunk;
    }

    final void clearFirstDataChunkFlag() {
        this.firstDataChunk = false;
    }

    /**
     * Test-and-clear: returns true once after setReinitWaitings and false on later calls until it
     * is set again, so each delivered chunk triggers at most one restart of the waits.
     */
    final boolean shouldReinitWaitings() {
        if (this.reinitWaitings) {
            this.reinitWaitings = false;
            return true;
        }
        return false;
    }

    final void setReinitWaitings() {
        this.reinitWaitings = true;
    }
    public abstract LSConnection getConnection();

    public final int getDataChunksNumber()
    {

        // Read from the install parameters on each call rather than cached.
        return EBUSManagersInstallParameters.getInstance().getInt(SIZE_OF_PRECREATED_DATAPOOL);
    }

    public abstract void setCanNotAnticipateClose();
    public abstract long getReservedMemory();
}
