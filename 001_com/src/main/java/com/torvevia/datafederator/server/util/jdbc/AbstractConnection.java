package com.torvevia.datafederator.server.util.jdbc;

import com.torvevia.datafederator.common.JdbcException;
import com.sap.tracelog.TraceLog;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;

/**
 * An abstract connection that only allows read-only operations. This class exists in order to supply
 * "default" SQL Jdbc implementation where ResultSet with only forward access and read only
 * concurrency type is supported. This implementation does not support any kind of transaction
 * (commit, rollback, savepoint)
 */
public abstract class AbstractConnection implements Connection {

    // Warnings
    // --------

    public SQLWarning getWarnings() throws JdbcException {
        // No warning
        return null;
    }

    /**
     * There is nothing to clear, since getWarnings always returns null.
     */
    public void clearWarnings() throws JdbcException {
        // Nothing to do
    }

    // Statement
    // ---------

    public abstract Statement createStatement() throws JdbcException;

    public Statement createStatement(final int resultSetType, final int resultSetConcurrency)
            throws JdbcException {
        // Only forward only, read only cursors are supported
        if ((resultSetType != ResultSet.TYPE_FORWARD_ONLY)
                || (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)) {
            throw new JdbcNotImplementedException(
                    "createStatement: TYPE_FORWARD_ONLY and CONCUR_READ_ONLY are the only supported type and concurrency");
        }
        return createStatement();
    }

    public Statement createStatement(final int resultSetType, final int resultSetConcurrency,
            final int resultSetHoldability) throws JdbcException {
        // Only forward only, read only cursors are supported, no cursor over commit
        if ((resultSetType != ResultSet.TYPE_FORWARD_ONLY)
                || (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)
                || (resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT)) {
            throw new JdbcNotImplementedException(
                    "createStatement: TYPE_FORWARD_ONLY, CONCUR_READ_ONLY and HOLD_CURSORS_OVER_COMMIT are "
                            + "the only supported values");
        }
        return createStatement();
    }

    /**
     * The flag is dropped, so isReadOnly still reports true after setReadOnly(false).
     */
    public void setReadOnly(final boolean readOnly) throws JdbcException {
        // We don't care : if true, no update operations should be explicitly authorized in
        // subclasses. If False, no update will be allowed anyway
    }

    public boolean isReadOnly() throws JdbcException {
        // The guard keeps the message string from being built when tracing is off.
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Calling isReadOnly: true");
        }
        // This is always true, whatever setReadOnly was given; no call on this class changes it.
        return true;
    }

    /**
     * The SQL comes back unchanged, including null, with no escape translation.
     */
    public String nativeSQL(final String sql) throws JdbcException {
        // We don't do anything, we return the supplied sql
        return sql;
    }

    /**
     * The level is dropped; getTransactionIsolation still reports TRANSACTION_NONE after any call
     * here.
     */
    public void setTransactionIsolation(final int level) throws JdbcException {
        // Nothing to do, no transaction is allowed, and only one transaction is performed anyway
    }

    /**
     * Always TRANSACTION_NONE, matching the no-op setTransactionIsolation.
     */
    public int getTransactionIsolation() throws JdbcException {
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Calling getTransactionIsolation: " + Connection.TRANSACTION_NONE);
        }
        return Connection.TRANSACTION_NONE;
    }

    /**
     * The argument is dropped; getAutoCommit stays true even after setAutoCommit(false).
     */
    public void setAutoCommit(final boolean autoCommit) throws JdbcException {
        // Nothing to do, we force auto commit mode
    }

    // Transaction : not authorized
    // ----------------------------

    public boolean getAutoCommit() throws JdbcException {
        // We force auto commit mode
        return true;
    }

    /**
     * This succeeds silently, unlike rollback(Savepoint), which throws; callers that roll back
     * after an error do not get a second exception here.
     */
    public void rollback() throws JdbcException {
        // Only auto commit mode is allowed, so anyway, do nothing
    }

    /**
     * Every savepoint operation throws, even though commit() and rollback() with no arguments
     * quietly succeed.
     */
    public void releaseSavepoint(final Savepoint savepoint) throws JdbcNotImplementedException {
        // Only read-only connection throws this exception
        throw new JdbcNotImplementedException("releaseSavepoint(Savepoint)");
    }

    /**
     * This is a silent no-op that agrees with getAutoCommit returning true, so callers that commit
     * out of habit do not fail.
     */
    public void commit() throws JdbcException {
        // Nothing to do, in order to have a commit mode set to true in our case
    }

    /**
     * This always throws, so no Savepoint is ever handed out for the other savepoint methods to
     * receive.
     */
    public Savepoint setSavepoint() throws JdbcNotImplementedException {
        // Only read-only connection throws this exception
        throw new JdbcNotImplementedException("setSavepoint()");
    }

    public Savepoint setSavepoint(final String name) throws JdbcNotImplementedException {
        // Only read-only connection throws this exception
        throw new JdbcNotImplementedException("setSavepoint(String)");
    }

    public void rollback(final Savepoint savepoint) throws JdbcNotImplementedException {
        // Only read-only connection throws this exception
        throw new JdbcNotImplementedException("rollback(Savepoint)");
    }

    // Callable
    // --------
    public CallableStatement prepareCall(final String sql) throws JdbcNotImplementedException {
        // Only read only connection throws this exception
        throw new JdbcNotImplementedException("prepareCall(String)");
    }

    /**
     * Callable statements are refused whatever the type, concurrency or holdability arguments are.
     */
    public CallableStatement prepareCall(final String sql, final int resultSetType,
            final int resultSetConcurrency) throws JdbcNotImplementedException {
        // Only read only connection throws this exception
        throw new JdbcNotImplementedException("prepareCall(String, int, int)");
    }

    public CallableStatement prepareCall(final String sql, final int resultSetType,
            final int resultSetConcurrency, final int resultSetHoldability)
            throws JdbcNotImplementedException {
        // Only read only connection throws this exception
        throw new JdbcNotImplementedException("prepareCall(String, int, int, int)");
    }

    // PreparedStatement
    // -----------------
    public abstract PreparedStatement prepareStatement(String sql) throws JdbcException;

    public PreparedStatement prepareStatement(final String sql, final int resultSetType,
            final int resultSetConcurrency) throws JdbcException {
        // Only forward only, read only cursors are supported
        if ((resultSetType != ResultSet.TYPE_FORWARD_ONLY)
                || (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)) {
            throw new JdbcNotImplementedException(
                    "prepareStatement: TYPE_FORWARD_ONLY and CONCUR_READ_ONLY are the only supported type and concurrency");
        }
        return prepareStatement(sql);
    }

    public PreparedStatement prepareStatement(final String sql, final int resultSetType,
            final int resultSetConcurrency, final int resultSetHoldability) throws JdbcException {
        // Only forward only, read only cursors are supported, no cursor over commit
        if ((resultSetType != ResultSet.TYPE_FORWARD_ONLY)
                || (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)) {
            throw new JdbcNotImplementedException(
                    "prepareStatement: TYPE_FORWARD_ONLY, CONCUR_READ_ONLY and HOLD_CURSORS_OVER_COMMIT are "
                            + "the only supported values");
        }
        return prepareStatement(sql);
    }

    public PreparedStatement prepareStatement(final String sql, final int autoGeneratedKeys)
            throws JdbcException {
        // Generated keys are not returned
        return prepareStatement(sql);
    }

    /**
     * The column indexes are dropped; no generated keys come back for them.
     */
    public PreparedStatement prepareStatement(final String sql, final int[] columnIndexes)
            throws JdbcException {
        // Generated keys are not returned
        return prepareStatement(sql);
    }

    /**
     * The column names are dropped, as with the index variant.
     */
    public PreparedStatement prepareStatement(final String sql, final String[] columnNames)
            throws JdbcException {
        // Generated keys are not returned
        return prepareStatement(sql);
    }

    // Misc
    // ----
    public Map getTypeMap() {
        // The shared empty map cannot be changed; a caller that adds entries gets
        // UnsupportedOperationException.
        return Collections.EMPTY_MAP;
    }

    /**
     * The map is dropped, so getTypeMap stays empty after this call.
     */
    public void setTypeMap(final Map map) throws JdbcException {
        // Nothing to do
    }

    // Holdability : no holdability authorized
    // ---------------------------------------

    public void setHoldability(final int holdability) throws JdbcException {
        // Nothing to do
    }

    /**
     * This always reports HOLD_CURSORS_OVER_COMMIT, whatever setHoldability was given.
     */
    public int getHoldability() throws JdbcException {
        // Holding of cursor over commit is always possible
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    // JDBC 4.1 (required by the java.sql interfaces of Java 7 and later)
    // --------------------------------------------------------------------

    public void setSchema(final String schema) throws JdbcException {
        throw new JdbcNotImplementedException("setSchema(String)");
    }

    public void abort(final java.util.concurrent.Executor executor) throws JdbcException {
        throw new JdbcNotImplementedException("abort(Executor)");
    }

    public void setNetworkTimeout(final java.util.concurrent.Executor executor, final int milliseconds)
            throws JdbcException {
        throw new JdbcNotImplementedException("setNetworkTimeout(Executor, int)");
    }

    /**
     * No network timeout is ever set, so this is always 0.
     */
    public int getNetworkTimeout() throws JdbcException {
        return 0;
    }
}
