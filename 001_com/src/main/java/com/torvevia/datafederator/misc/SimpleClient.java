/*
 * Sends each command-line argument as one query line over a single socket connection and prints
 * the server's reply lines to standard output. Host, port and stack-trace display come from system
 * properties and fall back to localhost, 3334 and off. Queries go strictly in argument order, and
 * each reply is read before the next query is sent. An I/O failure ends the whole run, and the
 * finally block closes the writer, reader and socket in that order.
 */
package com.torvevia.datafederator.misc;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;

/**
 *
 * A simple client which queries and displays results from a LeSelectSimpleServer.
 */
public class SimpleClient {
    /**
     * The default encoding for reading and writing in the module
     */
    private static final String DEFAULT_FILE_CHARSET_NAME = "UTF-8";

    /**
     * Default server port.
     */
    private static final int DEFAULT_PORT = 3334;

    /**
     * Display the utility usage.
     */
    private static void usage() {
        System.out.println("Usage: java [-Dproperties] com.torvevia.datafederator.misc.SimpleClient "
                           + "query1 [... queryN] ");
        System.out.println("     properties are:");
        System.out.println("       - leselect.util.simpleclient.host:");
        System.out.println("          server host to connect to " + "(defaults to localhost)");
        System.out.println("       - leselect.util.simpleclient.port:");
        System.out.println("          server port to connect to. (defaults to " + DEFAULT_PORT + ")");
        System.out.println("       - leselect.util.simpleclient.stacktrace: ON/OFF,");
        System.out.println("          if value is 'ON', show stack trace when an error occurs");
        System.out.println("          (defaults to OFF).");
        System.out.println();
    }

    /**
     * Runs the SimpleClient program.
     * <p>
     * If the property 'leselect.util.simpleclient.stacktrace' is set to 'ON', and if an error occurs, it displays the
     * stack trace.
     * 
     * @param args program arguments
     * @throws Exception if an error occurs
     */
    public static void main(String[] args) throws Exception {
        // With no queries there is nothing to send, so the usage text is printed and no connection
        // is opened.
        if (args.length == 0) {
            usage(); // Point to Usage
            return;
        }

        // property 'leselect.util.simpleclient.host'
        String host = System.getProperty("leselect.util.simpleclient.host");

        // property 'leselect.util.simpleclient.port'
        String portStr = System.getProperty("leselect.util.simpleclient.port");
        // property 'leselect.util.simpleclient.stacktrace'
        String stackTrace = System.getProperty("leselect.util.simpleclient.stacktrace");

        // The check is case-insensitive: "on", "On" and "ON" all enable traces, while any value
        // other than on or off, such as "yes", stops the program before it connects.
        boolean showStackTrace;
        if (stackTrace == null) {
            showStackTrace = false;
        } else {
            if (stackTrace.equalsIgnoreCase("ON")) {
                showStackTrace = true;
            } else if (stackTrace.equalsIgnoreCase("OFF")) {
                showStackTrace = false;
            } else {
                throw new Exception("Wrong value for parameter 'stacktrace'");
            }
        }

        // server host
        if (host == null) {
            host = "localhost";
        }

        // server port
        int port;
        // A port such as "33a4" makes parseInt fail, and the error is rethrown as a plain
        // Exception naming the parameter.
        if (portStr == null) {
            port = DEFAULT_PORT;
        } else {
            try {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException nfe) {
                throw new Exception("Wrong value for parameter 'port'");
            }
        }

        Socket s = null;
        PrintWriter toClient = null;
        BufferedReader fromClient = null;

        // One socket carries every query, so the server sees them in the same order as the
        // arguments.
        try {
            s = new Socket(host, port);

            toClient = new PrintWriter(new BufferedOutputStream(s.getOutputStream()));
            fromClient = new BufferedReader(new InputStreamReader(s.getInputStream(), DEFAULT_FILE_CHARSET_NAME));

            int i = 0;
            while (i < args.length) {
                String query = args[i];
                toClient.println(query);
                // The output stream is buffered, so without this flush the query could stay in the
                // client while readLine waits for a reply that never comes.
                toClient.flush();

                String line;
                // The first readLine blocks until the server answers, and reading goes on only
                // while ready() reports more data already buffered. A null line means the server
                // closed the stream: this reply ends, but the loop still tries to send the next
                // query.
                do {
                    line = fromClient.readLine();
                    if (line == null) {
                        break;
                    }
                    System.out.println(line);
                } while (fromClient.ready());

                i++;
            }
        } catch (IOException e) {
            // Only I/O failures are caught here, and the message is printed; the bad-value
            // exceptions thrown earlier escape from main.
            System.out.println(e.toString());
            if (showStackTrace) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                pw.close();
                System.out.println(sw.toString());
            }
        } finally {
            // Close errors are swallowed so that one failing close does not stop the later ones;
            // the socket is always the last to close.
            if (toClient != null) {
                toClient.close();
            }
            if (fromClient != null) {
                try {
                    fromClient.close();
                } catch (IOException e) {
                }
            }
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
