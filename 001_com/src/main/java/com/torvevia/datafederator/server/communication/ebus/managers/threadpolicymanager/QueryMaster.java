/*
 * Tracks one query execution for a session: the statement it runs, the data chunk pool it fills, a
 * pending SQL exception, and the closing, closed and cancel flags shared with thread pool
 * commands. A query is built from plain SQL or from a PreparedStatementMaster, and it reserves
 * data chunk memory in canExecute before it runs. It runs through executeQuery, which passes the
 * query itself to the driver, and becomes initialised once metadata is read and data remain.
 * Closing is asynchronous: setToBeClosed queues a CLOSE command, and reset later frees the pool
 * and the reserved memory, re-arms a waiting re-execute command and wakes threads blocked in
 * waitUntilClosed.
 */
package com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager;

import com.torvevia.datafederator.common.api.LSPreparedStatement;
import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.api.LSResultSetMetaData;
import com.torvevia.datafederator.common.api.LSStatement;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSetColumnMetaData;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSetMetaData;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.communication.ebus.managers.AsyncStepSpecKeeper;
import com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager.BlobChunkManager;
import com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager.DataChunkManager;
import com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager.DataChunkMemoryManager;
import com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager.DataChunkPool;
import com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager.ManagedDataChunk;
import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.LSStatementId;
import com.torvevia.datafederator.server.communication.ebus.module.ORBSessionContext;
import com.torvevia.datafederator.server.managers.LSManagerException;
import com.torvevia.datafederator.server.managers.LSManagerExceptionHelper;
import com.torvevia.datafederator.server.managers.LSManagerFatalError;
import com.sap.tracelog.Context;
import com.sap.tracelog.TraceLog;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Keeps reference on Query execution states.
 *
 */
public class QueryMaster extends RSObserverImpl implements LSStatementId, ExceptionKeeper, AsyncStepSpecKeeper {

	private String query;
	
	/**
	 * Set as soon as a close is requested, before the queued command runs reset; volatile because
	 * it is read without the lock.
	 */
	private volatile boolean closing;

	/**
	 * Set only by reset, and it makes later resets no-ops; waitUntilClosed waits for it.
	 */
	private volatile boolean closed;

	private boolean cancel;

	/**
	 * True only after initialize read metadata and the pool still had data; reset clears it.
	 */
	private volatile boolean isInitialised;

	private DataChunkPool dataPool;

	/**
	 * Command waiting to retry this query; reset and the result set observer mark it executable.
	 */
	private Command reexecuteCommand;

	private Executor executor;

	private volatile boolean sentDataChunk;

	private LSConnection connection;
	
	private LSStatement           statement;
	
	private ORBResultSetMetaData  metadata;	

	volatile SQLException exception;

	/**
	 * Decides in closeStatement whether the whole statement is closed or only its result set.
	 */
	private final boolean isPrepared;

	private volatile boolean canAnticipateClose;

	/**
	 * reservedDataChunkMemory counts only while this is true; getReservedMemory reports 0
	 * otherwise.
	 */
	private boolean hasOneDataChunkReserved;

	private long    reservedDataChunkMemory;

	private Context.AsyncStepSpec asyncStepSpec;

	private ORBSessionContext context;

	public QueryMaster(String query, LSConnection connection, ORBSessionContext context, Executor executor) {
		this.isPrepared = false;
		this.query = query;
		
		this.connection = connection;
		
		this.context = context;
		this.executor = executor;
		closing         = false;
		closed          = false;
		cancel          = false;
		sentDataChunk   = false;
        isInitialised   = false;
        canAnticipateClose = true;
        hasOneDataChunkReserved = false;
        // Captured from the trace context of the creating thread, so later asynchronous steps can
        // be traced against it.
        asyncStepSpec = Context.Updater.get().makeAsyncStepSpec();
	}

	public QueryMaster(PreparedStatementMaster preparedStatementMaster, ORBSessionContext context, Executor executor) {
		this.isPrepared = true;
		this.query = preparedStatementMaster.getQuery();
		
		this.connection = preparedStatementMaster.getConnection();
		try {
		    // A pending error or cancel on the prepared master becomes this query's pending
		    // exception instead of being thrown, and statement stays null.
		    this.statement  = preparedStatementMaster.getStatement();
		}
		catch (SQLException e) {
			setException(e);
		}
		this.context = context;
		this.executor = executor;
		closing         = false;
		closed          = false;
		cancel          = false;
		sentDataChunk   = false;
        isInitialised   = false;
        canAnticipateClose = true;
        hasOneDataChunkReserved = false;
        asyncStepSpec = Context.Updater.get().makeAsyncStepSpec();
	}

	final synchronized void reset() {
        // The closed flag makes reset run its body once; later calls do nothing.
        if (!closed) {
            closed = true;
            if (isInitialised) {
                // A true result means the pool released the chunk, so the reservation is cleared
                // here and not returned again below.
                if (dataPool.close()) {
                    // Released dataChunk
                    hasOneDataChunkReserved = false;
                }
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("Closed query was initialised: " + getQuery());
                }
            }
            else {
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("Closed query was not initialised: " + getQuery());
                }
            }
            // Memory still reserved, for example when the query never became initialised, goes
            // back to the memory manager.
            if (hasOneDataChunkReserved) {
                giveBackReservedMemory();
            }
            isInitialised = false;
            dataPool = null;
            canAnticipateClose = true;
            // A command that was waiting on this query is made runnable, then dropped so it is not
            // re-armed twice.
            if (reexecuteCommand != null) {
                // Retry to execute Query
                reexecuteCommand.setAsExecutable();
                reexecuteCommand = null;
            }
            // Wakes every thread blocked in waitUntilClosed, which now sees closed set.
            notifyAll();
        }
	}

	public final String getQuery() {
		return query;
	}

	public final boolean isClosing() {
		return closing;
	}

	public final boolean isClosed() {
		return closed;
	}

	/**
     * Sets Query as closing and queues an asynchronous close command.
     */
	public final void setToBeClosed() {
	    // isClosed stays false until the queued command calls reset on a pool thread.
	    if (!closed) {
	        closing = true;
	        // Adds Command for closePending asynchronous action
	        Command c = new Command(Command.CLOSE, this);
	        ThreadPoolManager.getInstance().addCommand(c, 2);
	    }
	}


	/**
	 * Cancels the driver statement, flags the query as canceled and closes it.
	 */
	public final void cancel() {
		// Cancel driver execution
	    try {
	        // Called before cancel is set, because getStatement throws once the flag is on; for a
	        // plain query with no statement yet, one is created here.
	        getStatement().cancel();
	    } catch (SQLException e) {
	        TraceLog.S(e, "Error on LSDriver statement cancel." );
	    }
		// Notify client
	    cancel = true;
		// Pass to close state
	    setToBeClosed();

        // Lets waiters that passed waitOnCancel false return at once instead of waiting for the
        // close.
        synchronized (this) { // Notifies a waitUntilClosed
            notifyAll(); 
        }  
	}

	/**
	 * Blocks the caller until the Query is Closed.
	 *
	 * @throws SQLException the pending exception, if one was set.  
	 */
	public synchronized void waitUntilClosed(boolean waitOnCancel) throws SQLException {
	    // Loops until an error arrives, the query closes, or it is canceled while the caller asked
	    // not to wait on cancel; after a cancel with waitOnCancel true, the wait lasts until
	    // reset.
	    while (exception == null && !closed && (!cancel || waitOnCancel)) {
	        try {
                wait();
            }
            catch (InterruptedException e) {
                // Should not happen !
            }
	    }
        // The error is taken and cleared, so only one waiter receives it.
        if (exception != null) {
            SQLException e = getException();
            throw e;
        }
    }

	final DataChunkPool getDataPool() {
		return dataPool;
	}

	protected QueryMaster getQueryMaster() {
		return this;
	}

	final Command getReexecuteCommand() {
		return reexecuteCommand;
	}

	final void setReexecuteCommand(Command reexecuteCommand) {
		this.reexecuteCommand = reexecuteCommand;
	}

	protected final LSStatement getStatement() throws SQLException {
		if (cancel) {
		    // Statement.cancel()
		    throw LSManagerExceptionHelper.getCancelException(getConnection().getLocale());
		}
		
		// A plain query creates its statement lazily on first use; a prepared query already holds
		// one from its master.
		if (statement == null) {
			statement = connection.lsCreateStatement();
		}
		return statement;
	}
	
	ORBSessionContext getContext() {
		return context;
	}
	
    // Implements ExceptionKeeper
    //////////////////////////////////////
    /**
     * Sets the Exception.
     *
     * @param e the Exception to set.
     */
    public final synchronized void setException(SQLException e) {
        if (exception != null) {
            exception.setNextException(e);
        }
        else {
            exception = e;
        }
        // If is now closing raise active Monitor when setException
        if (closing) {
            notify();
        }
    }

    /**
     * Gets the Exception and clears it.
     *
     * @return the Exception, <code>null</code> if none.
     */
    public final synchronized SQLException getException() {
        SQLException e = exception;
        exception = null;
        return e;
    }

    // Fetch data interface
    //////////////////////////////
    // Get a BlobChunkManager
    public final BlobChunkManager getBlobChunkManager() throws SQLException {
        if (cancel) {
            // Statement.cancel()
            throw LSManagerExceptionHelper.getCancelException(getConnection().getLocale());
        }

        return DataChunkManager.getInstance().getBlobChunkManager(dataPool);
    }

    // Get a DataChunk
    public final ManagedDataChunk getDataChunk() throws SQLException {
        // Order of checks: a pending error first, with a cancel exception in front of it if
        // canceled, then cancel alone, then the executor supplies the chunk.
        SQLException exc = null;
        // getDataChunk if : exception
        if (exception != null) {
            exc = getException();
            if (exc != null) {
                if (cancel) {
                    // and Statement.cancel()
                    SQLException lse = LSManagerExceptionHelper.getCancelException(getConnection().getLocale());
                    lse.setNextException(exc);
                    exc = lse;
                }
                // Exception is thrown, so return to client
                throw exc;
            }
        }
        if (cancel) {
            // Statement.cancel()
            throw LSManagerExceptionHelper.getCancelException(getConnection().getLocale());
        }

        return getExecutor().getDataChunk(this);
    }

	final Executor   getExecutor() {
		return executor;
	}

	final boolean isSentDataChunk() {
		return sentDataChunk;
	}

	final void setSentDataChunk(boolean sentDataChunk) {
		this.sentDataChunk = sentDataChunk;
	}

	final boolean isInitialised() {
	    return isInitialised;
	}

	final boolean isPrepared() {
		return isPrepared;
	}

    /**
     * Stores the pool first, because the data-end check below reads it through getDataPool.
     */
    void initialize(DataChunkPool dataPool) {
		this.dataPool = dataPool;

        try {
            TraceLog.S("Init query MetaData entity.");
            
            // Reads the statement's current result set, so the statement must already have one.
            LSResultSetMetaData meta = getStatement().lsGetResultSet().lsGetMetaData();

            int nbrOfColumns = meta.getColumnCount();
            ORBResultSetColumnMetaData[] resultMD = new ORBResultSetColumnMetaData[nbrOfColumns];
            for (int i = 0; i < nbrOfColumns; i++) {
            	String name = "" + meta.getColumnName(i + 1);
            	int resultType = meta.getColumnType(i+1);
            	String table = "" + meta.getTableName(i + 1);
            	int size = meta.getColumnDisplaySize(i + 1);
            	int precision = meta.getPrecision(i+1);
            	int scale = meta.getScale(i+1);
            	resultMD[i] = new ORBResultSetColumnMetaData(name, resultType, table, size, precision, scale);
            }
            metadata = new ORBResultSetMetaData(resultMD, false/* can't determine scroll type*/);
			
			/* QueryMaster is initialised if metadata could be got and there are data to send */
			this.isInitialised = !getDataPool().isDataEnd();
		} catch (SQLException e) {
			// Any failure while reading metadata becomes the pending error instead of being
			// thrown.
			setException(e);
			/* QueryMaster is not initialised if an exception occured */
			this.isInitialised = false;
		}
	}

    protected ORBResultSetMetaData getMetaData() throws SQLException {
        SQLException exc = null;
        
        TraceLog.S("Call to getmetadata.");

        // metadata if : exception
        if (exception != null) {
            exc = getException();
            if (exc != null) {
                if (cancel) {
                    // and Statement.cancel()
                    SQLException lse = LSManagerExceptionHelper.getCancelException(getConnection().getLocale());
                    lse.setNextException(exc);
                    exc = lse;
                }
                TraceLog.S(exc, "Exception on getmetadata:");
                
                // exception is thrown, so return to client
                throw exc;
            }
        }

        // metadata if : canceled
        if (cancel) {
            TraceLog.S("Cancel throw on getmetadata");
            
        	// Statement.cancel()
            throw LSManagerExceptionHelper.getCancelException(getConnection().getLocale());
        }

        // Returns metadata only while initialised, so it is null before initialize, after reset
        // and when no data remained.
        if (isInitialised) {
        	
        	return metadata;
        }
        else
        	return null;
    }

    final void closeStatement() throws SQLException {
        if (statement != null) {
            // A plain statement belongs to this query and is closed; for a prepared one only the
            // result set is closed, leaving the statement in its PreparedStatementMaster.
            if (!isPrepared) {
                statement.close();
            }
            else // Closes ResultSet
            {
				LSResultSet rs = statement.lsGetResultSet();
				if (rs != null)
                    rs.close();
            }
        }
    }
  
    final LSResultSet executeQuery() throws SQLException {
		LSResultSet rs;

		/* Execute the query (either statement or preparedStatement) */
		LSStatement statement = getStatement();
		// A prepared statement runs without SQL text, and a plain one runs the stored query;
		// either way this object is passed as the observer.
		if (statement instanceof PreparedStatement) {
			rs = ((LSPreparedStatement)statement).lsExecuteQuery(this);
		} else {
			rs = getStatement().lsExecuteQuery(getQuery(), this);
		}
    	
    	return rs;
    }
    
	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.
	 * communication.ebus.managers.querymanager.LSStatementId
	 * #getConnection()
	 */
	public final LSConnection getConnection() {
		return connection;
	}
	
	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.communication.ebus.managers.querymanager.LSStatementId#setCanNotAnticipateClose()
	 */
	public final void setCanNotAnticipateClose() {
		this.canAnticipateClose = false;
	}
	public final boolean getCanAnticipateClose() {
		return canAnticipateClose;
	}

	/**
	 * Returns whether the query may run now: true when a chunk is reserved, false when memory is
	 * short, so the caller retries later.
	 */
	public final boolean canExecute() {
		// No check for cancel, as it can be executed and later Query.cancel can reject it...
		if (!isClosing() && !isClosed()) {
			if (!this.hasOneDataChunkReserved) {
				// With no row count configured, a default chunk is reserved; otherwise an
				// initialised query reserves its pool's chunk size and a new one reserves by row
				// count.
				if (context.getDataChunkRows() <= 0) {
					this.reservedDataChunkMemory = DataChunkMemoryManager.getInstance().testAndTakeDataChunk();
					if (this.reservedDataChunkMemory > 0) {
						// Reserved a dataChunk
						this.hasOneDataChunkReserved = true;
					}
					else {
						TraceLog.Warning("Could not reserve a dataChunk for Query '" + getQuery() + "'. No more memory for now. Trying later.");
					}
				}
				else {
					if (isInitialised()) {
						// Reserve only the neededSize
						long size = getDataPool().getDataChunkSize();
                        try {
                            // All or nothing: a chunk size of 4096 is either fully granted, giving
                            // 4096, or refused, giving 0.
                            this.reservedDataChunkMemory = DataChunkMemoryManager.getInstance().testAndTakeDataChunkSize(size, this) ? size : 0;
                        }
                        catch (LSManagerException e) {
                            // A reservation failure becomes the pending error, and no chunk is
                            // marked reserved unless the amount is positive.
                            setException(e);
                        }
					}
					else {
					    try {
	                        this.reservedDataChunkMemory = DataChunkMemoryManager.getInstance().testAndTakeDataChunkRows(context.getDataChunkRows(), this);
                        }
                        catch (LSManagerException e) {
                            setException(e);
                        }
					}
					if (this.reservedDataChunkMemory > 0) {
						// Reserved one DataChunk
						this.hasOneDataChunkReserved = true;
					}
				}
			}
			
			return this.hasOneDataChunkReserved;
		}
		// If Query is closing or already closed then return true to cleanup it
		return true;
	}

	public final void giveBackReservedMemory() {
		// Releasing without a reservation is an internal error, which stops the same memory from
		// being returned twice.
		if (!this.hasOneDataChunkReserved) {
            throw new LSManagerFatalError(LSManagerExceptionHelper.COMPONENT, getConnection().getLocale(), "INTERNAL_ERROR", new String[] { "bad call" });
		}
		this.hasOneDataChunkReserved = false;
		// Returns the exact amount taken in canExecute.
		DataChunkMemoryManager.getInstance().giveBackDataChunkSizeAsFree(this.reservedDataChunkMemory);
	}

	public final long getReservedMemory() {
		return this.hasOneDataChunkReserved ? this.reservedDataChunkMemory : 0;
	}

    public com.sap.tracelog.Context.AsyncStepSpec getAsyncStepSpec() {
        return this.asyncStepSpec;
    }

}
