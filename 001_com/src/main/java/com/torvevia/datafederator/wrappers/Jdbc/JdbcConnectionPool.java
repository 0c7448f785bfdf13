package com.torvevia.datafederator.wrappers.Jdbc;

import com.sap.tracelog.TraceLog;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class manages the connection pool for one user. Each pool is limited by its own maximum size (see the
 * parameters) and a pool manager. The limit is used to avoid opening too much connection with one user. The purpose
 * of the pool manager is to maintain the sum of all pools under the installation maxConnections parameter.
 */
class JdbcConnectionPool {

    // =================================================================================================================
    // Extra classes
    // =================================================================================================================

    /**
     * This class associates a number of references with one connection. It is in fact a pair [connection, count],
     * which is later put in the lists and maps.
     */
    private class ConnectionReference {
        private Connection connection;
        private int state;
        static final int STATE_INVALID = 0;
        static final int STATE_SUSPECT = 1;
        static final int STATE_VALID = 2;
        private int refCount;
        private long timestamp;

        ConnectionReference(Connection connection) {
            refCount = 0;
            this.connection = connection;
            this.state = STATE_VALID;
        }

        /**
         * Change the current state of this reference
         *
         * @param state :
         *            one of the  STATE_* constants
         */
        void setState(int state) {
            this.state = state;
        }

        /**
         * Get the current reference state
         *
         * @return one of  STATE_*  constants
         */
        int getState() {
            return state;
        }

        /**
         * When this reference was used for the last time
         *
         * @return
         */
        long getLastUse() {
            return timestamp;
        }

        /**
         * Acquire this reference, which will mark it used. If the reference was already used, then its refCount is
         * incremented by 1.
         *
         * @return a connection from the reference
         */
        Connection acquire() {
            refCount++;
            return connection;
        }

        /**
         * Releases a previously acquired reference
         */
        void release() {
            if (refCount == 0) {
                TraceLog.Error("Internal error: reference counter = 0. "
                        + " Wrapper is in a corrupted state !");
                return;
            }
            refCount--;
            timestamp = System.currentTimeMillis();
        }

        /**
         * Gets this reference's connection.
         *
         * @return
         */
        Connection getConnection() {
            return connection;
        }

        /**
         * For debug purposes. Gets the count of this reference. If the reference is not used, count = 0
         *
         * @return
         */
        int getCount() {
            return refCount;
        }
    }

    // =================================================================================================================
    // Constants
    // =================================================================================================================

    private static final List<JdbcConnectionPool> INSTANCES = new ArrayList<JdbcConnectionPool>();

    private static final String SQLSTATE_CONNECTION_FAILURE_CLASS = "08";

    // =================================================================================================================
    // Members
    // =================================================================================================================

    private Driver driver;
    private String url;
    private Properties connectionProperties;
    private int transactionIsolation;
    private Hashtable<String, String> sessionProperties;
    private boolean setReadOnly;
    private int maxPoolSize;
    private int maxConnectionIdleTime;
    private String connectionTestQuery;
    private int connectionFailureDetectionOnError;
    private List<String> connectionFailureSQLStates;
    private String alterSessionQuery;

    private List<ConnectionReference> freeReferences = new ArrayList<ConnectionReference>();            // list of free refs (not used)
    private List<ConnectionReference> usedReferences = new ArrayList<ConnectionReference>();            // list of used refs
    private Map<Connection, ConnectionReference> connectionsMap = new HashMap<Connection, ConnectionReference>();

    private String name;                        // a name to identify this pool
    private JdbcConnectionPoolManager poolManager; // the manager that will control the max connections
    private JdbcCredential credential;

    // =================================================================================================================
    // Connection Reaper (one reaper for all connection pools)
    // =================================================================================================================

    private static final String REAPER_CYCLE_TIME_PARAMETER = "com.torvevia.datafederator.connectors.jdbc_connection_reaper_cycle_time";
    private static final int REAPER_CYCLE_TIME = JdbcWrapperInstallParameters.getInstance().getInt(REAPER_CYCLE_TIME_PARAMETER);

    private static final Thread CONNECTION_REAPER;
    static {
        // Need to init the reaper here
        CONNECTION_REAPER = new Thread() {
            public void run() {
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("Connection reaper started for " + getName());
                }
                while (true) {
                    try {
                        sleep(REAPER_CYCLE_TIME);
                    } catch (InterruptedException e) {
                    }
                    reapAllConnections();
                }
            }
        };
        CONNECTION_REAPER.setName("ConnectionReaper");
        CONNECTION_REAPER.setPriority(Thread.MIN_PRIORITY);
        CONNECTION_REAPER.setDaemon(true);
        CONNECTION_REAPER.start();
    }

    // =================================================================================================================
    // Constructors
    // =================================================================================================================

    JdbcConnectionPool(Driver driver,
                       JdbcWrapperParameters params,
                       JdbcCredential credential,
                       JdbcConnectionPoolManager poolManager)
            throws JdbcWrapperException {
        this.driver = driver;
        this.credential = credential;
        this.poolManager = poolManager;
        this.name = "pool[" + credential.getUserName() + "," + params.getConnectionUrl() + "]";
        this.url = params.getConnectionUrl();
        this.connectionProperties = params.getConnectionProperties();
        this.transactionIsolation = params.getTransactionIsolation();
        this.sessionProperties = params.getSessionProperties();
        this.setReadOnly = params.getSetReadOnly();
        this.alterSessionQuery = params.getAlterSessionQuery();
        this.maxPoolSize = params.getMaxPoolSize();
        this.maxConnectionIdleTime = params.getMaxConnectionIdleTime();
        this.connectionTestQuery = params.getConnectionTestQuery();
        if (this.connectionTestQuery != null && this.connectionTestQuery.length() == 0) {
            this.connectionTestQuery = null;
        }
        connectionFailureDetectionOnError = params.getConnectionFailureDetectionOnError();
        connectionFailureSQLStates = params.getConnectionFailureSQLStates();
        // Creating the pool opens one connection up front and returns it to the free list, so a
        // bad URL, bad credentials or an unreachable database fails the constructor instead of the
        // first real acquire. Registration with the reaper happens only after that check succeeds.
        release(acquire());
        register(this);
    }

    // =================================================================================================================
    // Methods
    // =================================================================================================================

    /**
     * Acquires a jdbc connection from the pool. If some free connections remain in the pool, one of them will be
     * returned to the caller and will be flagged used. Otherwise, if max connections limit is not reached, a new
     * connection will be established. The connection is flagged used and is put in a specific list (list of used
     * connections).
     *
     * @return a jdbc connection
     */
    Connection acquire()
            throws JdbcConnectionFailsException, JdbcWrapperException {
        // All pool state is guarded by the shared pool manager, not by this pool, so one lock
        // serializes every pool using that manager. The manager's reserve and return counts stay
        // consistent with the lists this way.
        synchronized (poolManager) {
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("Acquiring a connection for " + getName());
                logPoolInfo();
            }
            // A null reference means there were no free connections and the manager refused a new
            // reservation; this is reported as exhaustion, not as a connection failure.
            ConnectionReference connectionRef = getConnectionRef();
            if (connectionRef == null) {
                throw JdbcWrapperExceptionHelper.connectionsExhausted();
            }
            // The same reference can be acquired more than once through the free list only if it
            // was put back there, so in practice each acquire here starts a reference at count
            // one.
            return connectionRef.acquire();
        }
    }

    /**
     * Releases a connection from the pool. The connection must be acquired previously by the acquire() method, i.e.
     * this connection must be in the used connections list. The released connection will be put in the free connections
     * list. If maxPoolSize is reached, the connection will be closed. If the connection was closed, the connection will
     * be physically deleted (it will not return in the free list).
     *
     * @param connection
     */
    void release(Connection connection) {
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Releasing a connection for " + getName());
        }
        synchronized (poolManager) {
            // The map is the single record of which connections this pool owns; a connection
            // missing from it was already removed by the reaper or by an earlier release, or was
            // never pooled here.
            ConnectionReference connectionRef = connectionsMap.get(connection);
            if (connectionRef == null) {
                try {
                    if (!connection.isClosed()) {
                        // Unknown connection not closed: dropping it and log a warning
                        TraceLog.Warning("A dropped connection has been left opened !");
                        // closeConnection also returns a slot to the manager, so a foreign or
                        // already-dropped open connection still gives back one reservation here.
                        closeConnection(connection);
                    }
                } catch (SQLException e) {
                    TraceLog.S(e, "Checking if connection is closed failed. Ignoring");
                }
                return;
            }
            // Releasing a shared reference only lowers its count; the connection goes back to a
            // list only when the last holder releases it.
            connectionRef.release();
            if (connectionRef.getCount() == 0) {
                // Last reference: look where to put it
                usedReferences.remove(connectionRef);
                try {
                    if (connection.isClosed()) {
                        // Connection is closed: keep it away from the pool !
                        TraceLog.S("Connection " + connection + " is closed," +
                                " we do not reinsert it in the free list");
                        // A connection that is already closed is not closed again, so only the
                        // manager reservation is returned here.
                        connectionsMap.remove(connection);
                        poolManager.returnConnection();
                        return;
                    }
                } catch (SQLException e) {
                    // If the closed check fails, the code falls through and decides by state and
                    // pool size as though the connection were open.
                    TraceLog.S("An error occurred while trying to check if connection is closed");
                }
                int state = connectionRef.getState();
                // Invalid references were marked by reportError after a connection failure; they
                // are closed rather than recycled.
                if (state == ConnectionReference.STATE_INVALID) {
                    // Connect validity error: ignore this connection
                    TraceLog.S("Connection " + connection + " is invalid," +
                            " we do not reinsert it in the free list");
                    closeConnection(connection);
                    connectionsMap.remove(connection);
                    TraceLog.S("Connection " + connection + " deleted" +
                            " from the pool");
                } else if (maxPoolSize != 0 && freeReferences.size() >= maxPoolSize) {
                    // maxPoolSize reached, close the connection
                    TraceLog.S("maxPoolSize reached, we do not reinsert connection in the free list");
                    closeConnection(connection);
                    connectionsMap.remove(connection);
                    TraceLog.S("Connection " + connection + " deleted" +
                            " from the pool");
                } else {
                    // Free references are appended and taken from the front, so the oldest free
                    // connection is reused first.
                    freeReferences.add(connectionRef);
                    TraceLog.S("Connection " + connection + " added" +
                            " to the free list");
                }
            }
            if (TraceLog.S.wouldTrace()) {
                logPoolInfo();
            }
        }
    }

    /**
     * Closes one connection from the free connections list, give some hope to other pools that a new connection
     * may be available
     *
     * @return true if something is found in the free connection list
     */
    boolean closeOneFreeConnection() {
        // This method takes no lock itself; callers are expected to hold the pool manager lock, as
        // the other list changes do. The connection is removed from connectionsMap after closing.
        if (freeReferences.size() > 0) {
            TraceLog.S("Closing a free connection of the pool");
            ConnectionReference connectionRef = freeReferences.remove(0);
            Connection connection = connectionRef.getConnection();
            try {
                connection.close();
            } catch (SQLException e) {
                TraceLog.S(e, "An error occurred while trying to close free connection" + connection);
            }
            connectionsMap.remove(connection);
            // Returning the slot is what lets another pool under the same manager open a new
            // connection.
            poolManager.returnConnection();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if this pool does not have any connection in use.
     *
     * @return true if the pool has no connection in use
     */
    boolean isIdle() {
        return (usedReferences.size() == 0);
    }

    /**
     * If some connections are currently in use, they will be released
     */
    void forceIdle() {
        TraceLog.S("forceIdle: releasing all used connections");
        // The loop iterates over a copy because release removes entries from usedReferences.
        Iterator<ConnectionReference> it = new ArrayList<ConnectionReference>(usedReferences).iterator();
        while (it.hasNext()) {
            ConnectionReference connectionRef = it.next();
            // The count is brought down to one first so that the final call goes through
            // release(Connection) and runs the full free-list and closing logic exactly once.
            while (connectionRef.getCount() > 1) {
                connectionRef.release();
            }
            release(connectionRef.getConnection());
        }
    }

    /**
     * To get the credentials of this pool
     *
     * @return
     */
    JdbcCredential getJdbcCredential() {
        return credential;
    }

    /**
     * Releases a connection after an error. Checks the exception cause, and if it is a connection error again
     * suspects all valid connections
     *
     * @param connection
     * @param sqlException exception to check for connection error
     */
    void releaseOnError(Connection connection, SQLException sqlException) {
        reportError(connection, sqlException);
        release(connection);
    }

    /**
     * Reports an error after a use of a connection. Checks the exception cause, and if it is a connection error
     * again suspects all valid connections
     *
     * @param connection
     * @param sqlException exception to check for connection error
     */
    void reportError(Connection connection, SQLException sqlException) {
        boolean connectionFailure = false;
        // The value 1 selects detection by SQLState and 2 selects detection by test query; any
        // other value turns detection off, so no connection is ever marked invalid.
        switch (connectionFailureDetectionOnError) {
            case JdbcWrapperParameters.SQLSTATE_FAILURE_DETECTION: // sqlstate based detection
                TraceLog.S("Connection failure detection: sqlstate based");
                connectionFailure = isAConnectionFailure(sqlException);
                break;
            case JdbcWrapperParameters.TEST_QUERY_FAILURE_DETECTION: // test query based detection
                TraceLog.S("Connection failure detection: test query based");
                connectionFailure = isDead(connection);
                break;
        }
        if (connectionFailure) {
            // The reference can be missing if the connection was already removed from the pool;
            // the other connections are still put under suspicion.
            ConnectionReference connectionRef = connectionsMap.get(connection);
            if (connectionRef != null) {
                connectionRef.setState(ConnectionReference.STATE_INVALID);
                TraceLog.S("Connection " + connection + " set as invalid");
            }
            // A connection failure puts the other connections in doubt: retest them
            suspectValidFreeReferences();
            suspectValidUsedReferences();
        }
    }

    /**
     * Gets the name of this pool. Mainly used for debug or statistic purposes
     *
     * @return
     */
    String getName() {
        return name;
    }

    /**
     * Returns a string representing the current state of the pool. Mainly used for debug or statistic purposes
     *
     * @return
     */
    String getState() {
        synchronized (poolManager) {
            return getPoolInfo();
        }
    }

    /**
     * Closes everything
     */
    void close() {
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Closing " + getName());
        }
        // Unregistering first stops the reaper from picking this pool up again on its next cycle.
        unregister(this);
        TraceLog.S("Closing all connections of the pool");
        // Each close here also returns one reservation to the manager, including connections that
        // are still in use.
        Iterator<Connection> it = connectionsMap.keySet().iterator();
        while (it.hasNext()) {
            Connection connection = it.next();
            closeConnection(connection);
        }
        connectionsMap.clear();
        freeReferences.clear();
        usedReferences.clear();
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Closed " + getName());
        }
    }

    // =================================================================================================================
    // Private methods
    // =================================================================================================================

    /**
     * Builds a connection to the database in reaction to a get call
     *
     * @return a new connection
     */
    private Connection buildConnection()
            throws JdbcConnectionFailsException, JdbcWrapperException {
        Connection connection;
        try {
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("Connecting to database as user '" +
                        credential.getUserName() +
                        "' using url: " + url);
            }
            // The copy keeps the stored connection properties free of the user and password
            // entries.
            Properties info = new Properties();
            info.putAll(connectionProperties);
            info.setProperty("user", credential.getUserName());
            info.setProperty("password", credential.getPassword());
            if (TraceLog.S.wouldTrace()) {
                StringBuffer sb = new StringBuffer();
                sb.append("{");
                String key;
                for (Iterator it = info.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    key = (String) entry.getKey();
                    // The password value is masked in the trace output only; the real value is
                    // still passed to the driver.
                    if (key.equalsIgnoreCase("password")) {
                        sb.append(key + "=***, ");
                    } else {
                        sb.append(key + "=" + entry.getValue() + ", ");
                    }
                }
                sb.append("}");
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("Creating jdbc connection with properties: " + sb.toString());
                }
            }
            connection = driver.connect(url, info);
        } catch (SQLException e) {
            throw JdbcWrapperExceptionHelper.connectionFailed(url, e);
        }
        // By the JDBC Driver contract, connect returns null when the driver does not accept the
        // URL, so null is reported as an invalid URL and not as a failed connection.
        if (connection == null) {
            throw JdbcWrapperExceptionHelper.invalidUrl(url);
        }
        TraceLog.S("Connected");
        try {
            // TRANSACTION_NONE as the configured level means the driver default isolation is kept.
            if (transactionIsolation != Connection.TRANSACTION_NONE) {
                int initialTransactionIsolation = connection.getTransactionIsolation();
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("Initial transaction isolation: " +
                            JdbcHelper.isolationLevelToString(initialTransactionIsolation));
                }
                // A connection that reports TRANSACTION_NONE does not support transactions, so no
                // level is set on it.
                if (initialTransactionIsolation != Connection.TRANSACTION_NONE) {
                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("Setting new transaction isolation level: " +
                                JdbcHelper.isolationLevelToString(transactionIsolation));
                    }
                    connection.setTransactionIsolation(transactionIsolation);
                }
            }
            if (setReadOnly) {
                connection.setReadOnly(true);
            }
            // Session properties are applied only when an alter-session query template is
            // configured; otherwise they are ignored.
            if (alterSessionQuery != null) {
                Enumeration<String> names = sessionProperties.keys();
                while (names.hasMoreElements()) {
                    String name = names.nextElement();
                    String value = sessionProperties.get(name);
                    setSessionProperty(connection, name, value);
                }
            }
            return connection;
        } catch (SQLException e) {
            // Any setup failure closes the fresh connection directly; getConnectionRef returns its
            // reservation to the manager.
            try {
                connection.close();
            } catch (SQLException closeException) {
                TraceLog.S(closeException,
                           "An error occurred while trying to close the connection. Ignoring.");
            }
            throw JdbcWrapperExceptionHelper.reportedSQLException(e);
        }
    }

    /**
     * Checks if the sql state exception is a connection failure
     *
     * @param sqlException
     * @return true if the sql state says that a connection failure occured
     */
    private boolean isAConnectionFailure(SQLException sqlException) {
        String sqlState = sqlException.getSQLState();
        if (sqlState == null) {
            TraceLog.S("No SQLState for this exception");
            return false;
        }
        TraceLog.S("SQLState exception is: " + sqlState);
        // SQLState class 08 is the standard connection-exception class, so any state that starts
        // with 08 counts as a failure, along with the configured extra states.
        if (sqlState.startsWith(SQLSTATE_CONNECTION_FAILURE_CLASS) ||
                connectionFailureSQLStates.contains(sqlState)) {
            TraceLog.S("This is a connection failure");
            return true;
        }
        TraceLog.S("This is not a connection failure");
        return false;
    }

    /**
     * Sets a session property
     *
     * @param connection
     * @param name       of the property
     * @param value      of the property
     * @throws SQLException
     */
    private void setSessionProperty(Connection connection, String name, String value)
            throws SQLException {
        // The template receives {0} as the property name and {1} as the value. For example, a
        // template that sets {0} to {1}, with name "A" and value "B", yields a query setting A to
        // B. Any quotes in the template follow MessageFormat's quoting rules.
        String query = MessageFormat.format(alterSessionQuery, new String[] {name, value});
        // The statement is not closed here; it stays open until the connection is closed.
        Statement statement = connection.createStatement();
        statement.executeUpdate(query);
    }

    /**
     * Registers a connection pool. By default this happens at creation time
     *
     * @param pool
     */
    private static void register(JdbcConnectionPool pool) {
        synchronized (INSTANCES) {
            INSTANCES.add(pool);
        }
    }

    /**
     * Unregisters a connection pool. By default this happens at close time
     *
     * @param pool
     */
    private static void unregister(JdbcConnectionPool pool) {
        synchronized (INSTANCES) {
            INSTANCES.remove(pool);
        }
    }

    /**
     * Used by the reaper. For each pool, it closes extra (or unused) connections. Simply calls reapConnections() for
     * each connection pool.
     */
    private static void reapAllConnections() {
        List<JdbcConnectionPool> theCopy;
        synchronized (INSTANCES) {
            // The snapshot lets the reaper work without holding the INSTANCES lock while each pool
            // takes its own manager lock, so register and unregister are not blocked meanwhile.
            theCopy = new ArrayList<JdbcConnectionPool>(INSTANCES);
        }
        for (Iterator<JdbcConnectionPool> it = theCopy.iterator(); it.hasNext();) {
            JdbcConnectionPool pool = it.next();
            pool.reapConnections();
        }
    }

    /**
     * Method used by the reaper. This method does 2 different things:
     * <br>1- For the free connections from the pool, the state machine here is complex:
     * <br>- If a connection is too much idle, it is closed and deleted from the pool
     * <br>- If a connection is flagged valid, then we have seen it on acquire or release and it is probably alive, we ignore it
     * <br>- If a connection is flagged suspect, then the connection should be tested with a test query. In fact
     * several scenario may occur here:
     * <br>  - During the test, the connection is dead and has to be removed from the pool.
     * <br>  - The test query is undefined and the connection has to be removed.
     * <br>  - During the test, the connection is in valid state and we reset the flag to STATE_VALID.
     * <br>2- For used connections: if a connection is invalid, it is closed and removed from the pool. A suspect
     * connection is tested the same way as a free one.
     */
    private void reapConnections() {
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("ReapConnections begin for " + getName());
            logPoolInfo();
        }
        synchronized (poolManager) {
            // First loop: physical delete a free connection which is too much idle or dead
            ConnectionReference connectionRef;
            Connection connection;
            int state;
            Iterator<ConnectionReference> it = freeReferences.iterator();
            // The timestamp is set only on release. With an idle limit of 60000 ms, a free
            // connection last released more than 60 seconds before this pass is removed. An idle
            // time of zero turns idle reaping off.
            long stale = System.currentTimeMillis() - maxConnectionIdleTime;
            while (it.hasNext()) {
                connectionRef = it.next();
                connection = connectionRef.getConnection();
                state = connectionRef.getState();
                boolean removeIt = false;
                // The idle check comes before the state check, so an idle suspect connection is
                // closed without running the test query.
                if (maxConnectionIdleTime != 0 &&
                        connectionRef.getLastUse() < stale) {
                    // Maximum connection idle time reached: removing the connection
                    TraceLog.S("Connection max idle time reached: removing it");
                    removeIt = true;
                } else if (state == ConnectionReference.STATE_SUSPECT) {
                    // The connection is suspect: check it
                    TraceLog.S("Connection is suspect: checking it");
                    // A suspect connection that cannot be tested is dropped rather than trusted.
                    if (connectionTestQuery == null) {
                        // No testQuery defined: removing it
                        TraceLog.S("No testQuery to check it: removing it");
                        removeIt = true;
                    } else {
                        if (isDead(connection)) {
                            removeIt = true;
                        } else {
                            // The connection is alive: set STATE_VALID
                            TraceLog.S("Resetting state to valid");
                            connectionRef.setState(ConnectionReference.STATE_VALID);
                        }
                    }
                }
                if (removeIt) {
                    TraceLog.S("Removing connection " + connection);
                    closeConnection(connection);
                    it.remove();
                    connectionsMap.remove(connection);
                }
            }
            // Second loop: the used connections
            it = usedReferences.iterator();
            while (it.hasNext()) {
                connectionRef = it.next();
                connection = connectionRef.getConnection();
                state = connectionRef.getState();
                boolean removeIt = false;
                // A used connection that is removed here disappears from connectionsMap, so the
                // holder's later release only finds it closed through the unknown-connection
                // branch.
                if (state == ConnectionReference.STATE_INVALID) {
                    removeIt = true;
                } else if (state == ConnectionReference.STATE_SUSPECT) {
                    if (connectionTestQuery == null) {
                        // No testQuery defined: removing it
                        TraceLog.S("No testQuery to check it: removing it");
                        removeIt = true;
                    } else {
                        if (isDead(connection)) {
                            removeIt = true;
                        } else {
                            // The connection is alive: set STATE_VALID
                            TraceLog.S("Resetting state to valid");
                            connectionRef.setState(ConnectionReference.STATE_VALID);
                        }
                    }
                }
                if (removeIt) {
                    closeConnection(connection);
                    it.remove();
                    connectionsMap.remove(connection);
                }
            }
        }
        if (TraceLog.S.wouldTrace()) {
            logPoolInfo();
            TraceLog.S("ReapConnections end for " + getName());
        }
    }

    /**
     * Gets a connection reference. If a free connection exists in the pool, its ref will be returned. Else, we will
     * attempt to create a new connection.
     *
     * @return
     */
    private ConnectionReference getConnectionRef()
            throws JdbcConnectionFailsException, JdbcWrapperException {
        ConnectionReference connectionRef = null;
        if (freeReferences.size() > 0) {
            TraceLog.S("Returning a free connection from the pool");
            // Taking from the front keeps reuse in FIFO order, which gives the reaper the most
            // time to expire connections at the tail.
            connectionRef = freeReferences.remove(0);
            usedReferences.add(connectionRef);
            return connectionRef;
        } else {
            // The reservation is taken before connecting so that concurrent pools cannot go over
            // the manager's overall limit.
            if (poolManager.reserveConnection()) {
                // Can create a new connection
                TraceLog.S("Creating a new connection");
                Connection connection;
                try {
                    connection = buildConnection();
                } catch (JdbcWrapperException e) {
                    // Only JdbcWrapperException is caught here. The reservation is given back on
                    // every path where buildConnection threw.
                    poolManager.returnConnection();
                    throw e;
                }
                connectionRef = new ConnectionReference(connection);
                usedReferences.add(connectionRef);
                connectionsMap.put(connection, connectionRef);
                return connectionRef;
            } else {
                // Really out of connections
                TraceLog.S("Can not create a new connection");
                return null;
            }
        }
    }

    /**
     * Suspects all valid free connections of the pool
     *
     * @see #suspectValidReferences(List)
     */
    private void suspectValidFreeReferences() {
        TraceLog.S("Suspecting free references: begin");
        suspectValidReferences(freeReferences);
        TraceLog.S("Suspecting free references: end");
    }

    /**
     * Suspects all valid used connections of the pool
     *
     * @see #suspectValidReferences(List)
     */
    private void suspectValidUsedReferences() {
        TraceLog.S("Suspecting used references: begin");
        suspectValidReferences(usedReferences);
        TraceLog.S("Suspecting used references: end");
    }

    /**
     * Sets STATE_SUSPECT for all references from a given list that are STATE_VALID. Loops on the list and checks for
     * STATE_VALID references. To be done after a communication error has occured
     *
     * @param references - the list to check
     */
    void suspectValidReferences(List<ConnectionReference> references) {
        // This takes the manager lock, so it is safe from both reportError and other callers; Java
        // locks are reentrant, so holding the lock already is fine.
        synchronized (poolManager) {
            Iterator<ConnectionReference> it = references.iterator();
            while (it.hasNext()) {
                ConnectionReference ref = it.next();
                if (ref.getState() == ConnectionReference.STATE_VALID) {
                    ref.setState(ConnectionReference.STATE_SUSPECT);
                }
            }
        }
    }

    /**
     * Is a connection dead ? To be able to answer this, a connection test query must be specified.
     *
     * @param connection
     * @return true if the test query failed on the connection
     */
    private boolean isDead(Connection connection) {
        // Without a test query, a connection is never reported dead, so query-based detection on
        // error does nothing.
        if (connectionTestQuery == null) {
            TraceLog.Warning("No test query defined. Can not check if connection is dead");
            return false;
        }
        TraceLog.S("Testing connection with test query: " + connectionTestQuery);
        Statement st = null;
        try {
            st = connection.createStatement();
            st.execute(connectionTestQuery);
        } catch (SQLException sqlException) {
            TraceLog.S("Connection " + connection + " seems to be dead");
            // Any SQLException from the test query counts as death, including errors in the query
            // itself.
            return true; // This is not worth a warning
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                    TraceLog.S(e, "An exception occurred while trying to close a statement. Ignoring");
                }
            }
        }
        TraceLog.S("Connection " + connection + " seems to be alive");
        return false;
    }

    /**
     * Closes a connection.
     *
     * @param connection
     */
    private void closeConnection(Connection connection) {
        try {
            connection.close();
        } catch (SQLException sqlException) {
            TraceLog.S(sqlException,
                       "An error occurred while trying to close the connection. Ignoring.");
        }
        // Every close through this method gives back exactly one manager reservation, whether or
        // not close threw.
        poolManager.returnConnection();
    }

    /**
     * If at trace enable, log pool info
     */
    private void logPoolInfo() {
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S(getPoolInfo());
        }
    }

    /**
     * Returns a string containing pool info
     *
     * @return pool info
     */
    private String getPoolInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append("Connections for " + getName() + ":" +
                " free=" + freeReferences.size() +
                ", used=" + usedReferences.size());
        sb.append(" { ");
        int index;
        ConnectionReference ref;
        for (index = 0; index < usedReferences.size(); index++) {
            ref = usedReferences.get(index);
            // Only the reference counts of the used connections are listed, one number per used
            // connection.
            sb.append(ref.getCount() + " ");
        }
        sb.append("}");
        return sb.toString();
    }

}
