/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   a job is one java.sql.Connection and its current statement. Describe prepares the SQL (binding the parameters) and describes
   it from the statement's ResultSetMetaData; Execute(descriptions) and Execute() run that prepared statement, Execute() binding
   the parameters again with their current values; Execute(sql) runs the SQL directly. ARRAY_FETCH_SIZE is the JDBC fetch size. */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class Job {
    private final JdbcEnvironment environment;
    private final JobPropertySet properties;
    private Connection connection;
    private Statement statement;
    private ParameterSet parameters;
    private DescriptionSet descriptions;
    private final List<CSException> errors = new ArrayList<CSException>();

    Job(JdbcEnvironment environment, Connection connection, JobPropertySet properties) {
        this.environment = environment;
        this.connection = connection;
        this.properties = properties;
    }

    public DescriptionSet Describe(String sql) throws CSException {
        return Describe(sql, null);
    }

    public DescriptionSet Describe(String sql, ParameterSet parameters) throws CSException {
        try {
            closeStatement();
            statement = open().prepareStatement(sql);
            this.parameters = parameters;
            bind();
            ResultSetMetaData metaData = ((PreparedStatement) statement).getMetaData();
            if (metaData == null) {
                throw new CSException("The statement returns no result set: " + sql);
            }
            descriptions = describe(metaData);
            return descriptions;
        } catch (SQLException e) {
            throw new DBDError(e);
        }
    }

    public ResultSet Execute(DescriptionSet descriptions) throws CSException {
        if (!(statement instanceof PreparedStatement)) {
            throw new CSException("No described statement to execute");
        }
        this.descriptions = descriptions;
        try {
            PreparedStatement prepared = (PreparedStatement) statement;
            prepared.setFetchSize(properties.getIntProperty("ARRAY_FETCH_SIZE"));
            boolean query = prepared.execute();
            return result(prepared, query, descriptions);
        } catch (SQLException e) {
            throw new DBDError(e);
        }
    }

    public ResultSet Execute() throws CSException {
        try {
            bind();
        } catch (SQLException e) {
            throw new DBDError(e);
        }
        return Execute(descriptions);
    }

    public ResultSet Execute(String sql) throws CSException {
        try {
            closeStatement();
            statement = open().createStatement();
            statement.setFetchSize(properties.getIntProperty("ARRAY_FETCH_SIZE"));
            boolean query = statement.execute(sql);
            return result(statement, query, query ? describe(statement.getResultSet().getMetaData()) : new DescriptionSet());
        } catch (SQLException e) {
            throw new DBDError(e);
        }
    }

    public void Abort() throws CSException {
        try {
            if (statement != null) {
                statement.cancel();
            }
        } catch (SQLException e) {
            throw new DBDError(e);
        }
    }

    public JobPropertySet Properties() {
        return properties;
    }

    /** The warnings of the last execution. */
    public List<CSException> Errors() {
        return errors;
    }

    public boolean isClosed() {
        return connection == null;
    }

    public void close() {
        if (connection != null) {
            try {
                closeStatement();
                connection.close();
            } catch (SQLException e) {
                // the connection is given up anyway
            }
            connection = null;
        }
    }

    /** An XML document of Message elements whose Label attribute names each value. */
    public String PingInfo() throws CSException {
        try {
            DatabaseMetaData metaData = open().getMetaData();
            StringBuilder xml = new StringBuilder("<PingResults>");
            message(xml, "Driver name", metaData.getDriverName());
            message(xml, "Driver version", metaData.getDriverVersion());
            message(xml, "DBMS name", metaData.getDatabaseProductName());
            message(xml, "DBMS version", metaData.getDatabaseProductName() + " - " + metaData.getDatabaseProductVersion() + " ");
            return xml.append("</PingResults>").toString();
        } catch (SQLException e) {
            throw new DBDError(e);
        }
    }

    private static void message(StringBuilder xml, String label, String text) {
        xml.append("<Message Label=\"").append(label).append("\">")
            .append(String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;")).append("</Message>");
    }

    private Connection open() throws CSException {
        if (connection == null) {
            throw new CSException("The job is closed");
        }
        return connection;
    }

    private void bind() throws SQLException {
        if (parameters != null) {
            for (int i = 0; i < parameters.size(); i++) {
                ((PreparedStatement) statement).setObject(i + 1, parameters.get(i).value());
            }
        }
    }

    private DescriptionSet describe(ResultSetMetaData metaData) throws SQLException {
        DescriptionSet set = new DescriptionSet();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            SQLType type = SQLType.of(metaData.getColumnType(i));
            set.add(new ColumnDescription(metaData.getColumnLabel(i), type, environment.binding(type),
                metaData.getColumnDisplaySize(i), metaData.getPrecision(i), metaData.getScale(i)));
        }
        return set;
    }

    private ResultSet result(Statement executed, boolean query, DescriptionSet set) throws SQLException {
        errors.clear();
        for (SQLWarning w = executed.getWarnings(); w != null; w = w.getNextWarning()) {
            errors.add(new DBDError(w));
        }
        return query ? new ResultSet(executed.getResultSet(), set, -1) : new ResultSet(null, set, executed.getUpdateCount());
    }

    private void closeStatement() throws SQLException {
        if (statement != null) {
            statement.close();
            statement = null;
        }
    }
}
