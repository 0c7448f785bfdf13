package com.torvevia.datafederator.misc;

import com.torvevia.datafederator.server.communication.simple.SimpleModuleInstallParameters;
import com.torvevia.datafederator.server.params.StartupParameters;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 *
 * Sends a shutdown command to the backend
 */
public class ShutdownServer {

    /**
     * The default encoding for reading and writing in the module
     */
    private static final String DEFAULT_FILE_CHARSET_NAME = "UTF-8";

    /**
     * The socket port on which the module opens a new connection
     */
    private static final String P_SIMPLE_MODULE_PORT = "com.torvevia.datafederator.server.comm.simple.port";

    /**
     * The host of the backend server
     */
    private static final String DEFAULT_HOST = "localhost";

    /**
     * The command to execute: shutdown
     */
    private final static String SHUTDOWN_COMMAND = "SHUTDOWN";

    /**
     * Display the utility usage.
     */
    private static void usage() {
        System.out.println("Usage: java [-Dproperty=value] com.torvevia.datafederator.misc.ShutdownServer");
        System.out.println("     property can be any property included:");
        System.out.println("      - com.torvevia.datafederator.server.configuration");
        System.out.println("      - com.torvevia.datafederator.server.comm.simple.port");
        System.out.println();
    }

    /**
     * Runs the ShutdownServer program.
     * <p>
     * It requires no arguments.
     * 
     * @param args program arguments
     * @throws Exception if an error occurs
     */
    public static void main(String[] args) throws Exception {
        // Any argument at all prints the usage and exits, because settings come only from system
        // properties.
        if (args.length != 0) {
            usage(); // Point to usage
            return;
        }

        // This must run before the port is read, since getInstance appears to depend on the
        // startup parameters being created.
        StartupParameters startParams = StartupParameters.createInstance(null);

        SimpleModuleInstallParameters parameters = SimpleModuleInstallParameters.getInstance();

        int port = parameters.getInt(P_SIMPLE_MODULE_PORT);

        Socket s = null;
        PrintWriter toClient = null;
        BufferedReader fromClient = null;

        try {
            s = new Socket(DEFAULT_HOST, port);

            toClient = new PrintWriter(new BufferedOutputStream(s.getOutputStream()));
            fromClient = new BufferedReader(new InputStreamReader(s.getInputStream(), DEFAULT_FILE_CHARSET_NAME));

            String query = SHUTDOWN_COMMAND;
            toClient.println(query);
            toClient.flush();

            // Reading stops at end of stream or as soon as no more input is buffered, so a reply
            // that arrives slowly may be printed only in part.
            String line;
            do {
                line = fromClient.readLine();
                if (line == null) {
                    break;
                }
                System.out.println(line);
            } while (fromClient.ready());
        } catch (IOException e) {
            // A connection or I/O failure is only printed, and the finally block still shuts down
            // the startup parameters.
            e.printStackTrace();
        } finally {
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
            // This runs on every path, including failure, so the startup parameters created above
            // are always shut down.
            startParams.shutdown();
        }
    }
}
