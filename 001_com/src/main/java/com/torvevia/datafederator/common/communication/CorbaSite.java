/*
 * Opens a client session to a remote query server over CORBA. open connects to host:port and reads
 * one text line holding the server object's reference, then resolves it with the client ORB shared
 * by all instances. It checks that the server accepts this client's communication version, then
 * asks for a connection with the merged properties. executeQuery and getConnection need the
 * connection that open sets, and after close getConnection fails. Remote errors become
 * SiteException, and convert rebuilds the server's error chain as linked SQLExceptions for
 * CorbaSiteResultSet to reuse too.
 */
package com.torvevia.datafederator.common.communication;

import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.CommVersionData;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.LeSelectRemoteException;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.LeSelectServer;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.LeSelectServerHelper;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBConnection;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBProperties;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBPropertiesHolder;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBStatement;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.VersionData;
import com.torvevia.datafederator.common.communication.siteinterface.Site;
import com.torvevia.datafederator.common.communication.siteinterface.SiteException;
import com.torvevia.datafederator.common.communication.siteinterface.SiteResultSet;
import com.torvevia.datafederator.server.communication.ebus.module.CommunicationCompatibility;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Client of the CORBA module of a server: the IOR of its LeSelectServer is read as one line from
 * the server's IOR port, then a connection is opened with getConnection.
 */
public class CorbaSite implements Site {

    /** Connection properties the server requires as integers, with the values sent by default. */
    private static final String ROWS_AT_A_TIME = "rowsAtATime";
    private static final String DEFAULT_ROWS_AT_A_TIME = "1000";
    private static final String BINARY_CHUNK_SIZE = "binaryChunkSize";
    private static final String DEFAULT_BINARY_CHUNK_SIZE = "32768";

    /** One client ORB per JVM. */
    private static ORB orb;

    /**
     * Address of the socket that hands out the server's reference; the remote calls themselves go
     * wherever that reference points.
     */
    private final String host;
    private final int port;
    /**
     * Set by open: server answers getVersion, while connection carries the statements and is null
     * before open and after close.
     */
    private LeSelectServer server;
    private ORBConnection connection;

    public CorbaSite(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Synchronized so that concurrent first opens create one ORB; it is created lazily and shared
     * by every CorbaSite of the JVM.
     */
    private static synchronized ORB getORB() {
        if (orb == null) {
            // Same setting as the server module: the glassfish ORB's gmbal fails on Java 17 without it.
            System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
            orb = ORB.init(new String[0], null);
        }
        return orb;
    }

    public void open(Properties props) throws SiteException {
        try {
            String ior;
            // The socket only fetches the reference: the finally closes it right after the first
            // line, whether or not reading succeeds.
            Socket socket = new Socket(host, port);
            try {
                // ISO-8859-1 turns each byte into one char; readLine gives null when the server
                // closes without sending a line.
                ior = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1")).readLine();
            } finally {
                socket.close();
            }
            if (ior == null) {
                throw new SiteException("No IOR sent by server " + host + ":" + port);
            }
            // trim drops spaces or a stray carriage return around the reference before
            // string_to_object, and narrow yields the typed server stub.
            server = LeSelectServerHelper.narrow(getORB().string_to_object(ior.trim()));
            CommVersionData version = server.getCommVersion();
            // The server states the lowest client version it accepts, e.g. minSiteCommVersion 3
            // against a client version of 2 fails here, while an equal or higher client version
            // passes.
            if (version.minSiteCommVersion > CommunicationCompatibility.getCommModuleVersion()) {
                throw new SiteException("Server " + host + ":" + port + " needs communication version "
                    + version.minSiteCommVersion + ", this client has " + CommunicationCompatibility.getCommModuleVersion());
            }
            // Defaults go in first so that caller props with the same names replace them, e.g.
            // props holding rowsAtATime=50 sends 50 while the binary chunk size stays 32768.
            Properties p = new Properties();
            p.setProperty(ROWS_AT_A_TIME, DEFAULT_ROWS_AT_A_TIME);
            p.setProperty(BINARY_CHUNK_SIZE, DEFAULT_BINARY_CHUNK_SIZE);
            for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                p.setProperty(name, props.getProperty(name));
            }
            // Flattened into two parallel arrays, names[i] paired with values[i], as ORBProperties
            // carries them; i counts the pairs, so both arrays are full when the loop ends.
            String[] names = new String[p.size()];
            String[] values = new String[p.size()];
            int i = 0;
            for (Enumeration e = p.propertyNames(); e.hasMoreElements(); i++) {
                names[i] = (String) e.nextElement();
                values[i] = p.getProperty(names[i]);
            }
            // Assigned only on success, so a failed open leaves connection as it was.
            this.connection = server.getConnection(new ORBProperties(names, values), new ORBPropertiesHolder());
        } catch (LeSelectRemoteException e) {
            throw convert(e);
        } catch (IOException e) {
            // IOException covers the socket connect and read, SystemException the ORB failing to
            // resolve or reach the server.
            throw new SiteException("Cannot read the IOR of server " + host + ":" + port + ": " + e.getMessage(), e);
        } catch (SystemException e) {
            throw new SiteException("Cannot reach server " + host + ":" + port + ": " + e, e);
        }
    }

    public SiteResultSet executeQuery(String query) throws SiteException {
        ORBStatement statement = null;
        try {
            // Each query gets its own statement, handed to the result set with closeStatement true
            // so that closing the result also closes it; the server fills waitingTime with the
            // delay before the result can be asked for.
            statement = getConnection().getStatement();
            IntHolder waitingTime = new IntHolder();
            return new CorbaSiteResultSet(statement.executeQuery(query, waitingTime), waitingTime.value, statement, true);
        } catch (LeSelectRemoteException e) {
            // On failure no result set owns the statement, so it is closed here before the error
            // is reported; it is still null if getStatement itself failed.
            closeQuietly(statement);
            throw convert(e);
        } catch (SystemException e) {
            closeQuietly(statement);
            throw new SiteException(e.toString(), e);
        }
    }

    private static void closeQuietly(ORBStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception ignore) {
                // the query error is the one reported
            }
        }
    }

    public void close() throws SiteException {
        // close before open, or a second close, does nothing.
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (LeSelectRemoteException e) {
            throw convert(e);
        } catch (SystemException e) {
            throw new SiteException(e.toString(), e);
        } finally {
            // Cleared even when the remote close fails, so the session counts as closed and a
            // later close does nothing.
            connection = null;
        }
    }

    /** The open remote connection (for the JDBC thin driver). */
    public ORBConnection getConnection() throws SiteException {
        if (connection == null) {
            throw new SiteException("Connection closed");
        }
        return connection;
    }

    /** Name and database version of the server. */
    public VersionData getVersion() throws SiteException {
        try {
            return server.getVersion();
        } catch (LeSelectRemoteException e) {
            throw convert(e);
        } catch (SystemException e) {
            throw new SiteException(e.toString(), e);
        }
    }

    /**
     * Turns a server error into a SiteException whose cause is the SQLException chain it describes,
     * one entry (message, SQL state, code) per exception the server chained.
     */
    public static SiteException convert(LeSelectRemoteException e) {
        SQLException first = null;
        SQLException last = null;
        // Index i of messages, sqlStates and codes describes one server error; entries are linked
        // in order with setNextException, e.g. two messages give first then second, and first's
        // message becomes the SiteException message.
        for (int i = 0; i < e.messages.length; i++) {
            SQLException sqle = new SQLException(e.messages[i], e.sqlStates[i], e.codes[i]);
            if (first == null) {
                first = sqle;
            } else {
                last.setNextException(sqle);
            }
            last = sqle;
        }
        // A remote error with no entries still becomes a SiteException, with the remote exception
        // as its direct cause.
        if (first == null) {
            return new SiteException("Server error", e);
        }
        // The remote exception becomes the cause of the first SQLException so that it stays
        // reachable, and SiteException.getSQLException then returns first.
        first.initCause(e);
        return new SiteException(first.getMessage(), first);
    }
}
