package com.torvevia.datafederator.server.params;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives a test a server whose home is a given directory with an empty server.properties: its startup
 * parameters, or a connection of the embedded driver, which starts the core on its first connection.
 */
public final class TestServerHome {

    private TestServerHome() {
    }

    /** Points the server home and configuration file properties at home and an empty server.properties in it. */
    public static void configure(File home) throws IOException {
        File conf = new File(home, "server.properties");
        // createNewFile leaves an existing file as it is, so a reused home keeps its
        // configuration.
        conf.createNewFile();
        System.setProperty(StartupParameters.LESELECT_HOME_PARAMETER, home.getPath());
        System.setProperty(StartupParameters.SERVERCONFIG_FILE_PARAMETER, conf.getPath());
    }

    public static void clearProperties() {
        System.clearProperty(StartupParameters.LESELECT_HOME_PARAMETER);
        System.clearProperty(StartupParameters.SERVERCONFIG_FILE_PARAMETER);
    }

    public static void start(File home) throws IOException {
        // The properties must be set before createInstance reads them.
        configure(home);
        StartupParameters.createInstance(null);
    }

    public static void stop() {
        // Shuts down in the reverse order of start, then clears the properties so the next
        // configure starts clean.
        InstallParameters.shutdownAllInstallParameters();
        StartupParameters.getInstance().shutdown();
        clearProperties();
    }

    /** Whether the test database at url (user dftest) answers; logins time out after 3 seconds from now on. */
    public static boolean testDatabaseRunning(String url) {
        // The login timeout is global to DriverManager and applies to every later connection in
        // this JVM.
        DriverManager.setLoginTimeout(3);
        try (Connection c = DriverManager.getConnection(url, "dftest", "dftest")) {
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /** A connection of the embedded driver as sysadmin; the driver creates the startup parameters of home. */
    public static Connection connectEmbeddedDriver(File home) throws Exception {
        configure(home);
        // Loading the class registers the driver with DriverManager before the URL is used.
        Class.forName("com.torvevia.datafederator.server.api.LSDriver");
        return DriverManager.getConnection("jdbc:datafederator:", "sysadmin", "sysadmin");
    }

    /** Drops the given connectors and closes con (the last connection stops the embedded server), then clears the properties. */
    public static void disconnect(Connection con, String... connectors) throws SQLException {
        if (con != null) {
            for (String connector : connectors) {
                // IF EXISTS lets a caller name a connector that a skipped or failed test never
                // created.
                execute(con, "DROP CONNECTOR IF EXISTS \"" + connector + "\"");
            }
            con.close();
        }
        // Runs even when con is null, as it is when setup stopped before connecting.
        clearProperties();
    }

    public static void execute(Connection con, String sql) throws SQLException {
        try (Statement s = con.createStatement()) {
            s.execute(sql);
        }
    }

    /** The first n columns of each row, joined by '|'; n = 0: label=value of the first column. */
    public static List<String> rows(Connection con, String sql, int n) throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            // Columns beyond the result's width are ignored: n = 5 on 3 columns joins 3.
            int count = Math.min(n, rs.getMetaData().getColumnCount());
            while (rs.next()) {
                if (n == 0) {
                    rows.add(rs.getMetaData().getColumnLabel(1) + "=" + rs.getString(1));
                    continue;
                }
                // String.valueOf and append both write a null value as "null", giving rows like
                // "Dave|null".
                StringBuilder row = new StringBuilder(String.valueOf(rs.getString(1)));
                for (int i = 2; i <= count; i++) {
                    row.append('|').append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
