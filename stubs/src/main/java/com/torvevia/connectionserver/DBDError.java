/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   a database error, with the SQLSTATE and native code of the driver's SQLException. */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

import java.sql.SQLException;

public class DBDError extends CSException {
    private final String state;
    private final int rdbmsError;

    public DBDError(String message, String state, int rdbmsError) {
        super(message);
        this.state = state;
        this.rdbmsError = rdbmsError;
    }

    DBDError(SQLException e) {
        this(e.getMessage(), e.getSQLState(), e.getErrorCode());
        initCause(e);
    }

    public String State() {
        return state;
    }

    public int RDBMSError() {
        return rdbmsError;
    }
}
