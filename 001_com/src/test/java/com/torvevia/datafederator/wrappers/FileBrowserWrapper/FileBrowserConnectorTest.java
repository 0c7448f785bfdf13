/*
 * Runs a minimal FTP server in a daemon thread over a temporary directory tree, points a file
 * browser connector at it, and checks the rows its FILES table returns for a queried path and for
 * the default directory. start builds the tree, opens the listening socket and starts the accept
 * loop before creating the connector with that socket's port. session answers one control
 * connection, and each LIST is served over the passive data socket opened by the PASV before it.
 */
package com.torvevia.datafederator.wrappers.FileBrowserWrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static com.torvevia.datafederator.server.params.TestServerHome.execute;
import static com.torvevia.datafederator.server.params.TestServerHome.rows;

import com.torvevia.datafederator.server.params.TestServerHome;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A file browser connector listing the directories of an FTP server that the test runs on 127.0.0.1. */
class FileBrowserConnectorTest {

    private static ServerSocket ftp;
    private static Connection con;

    @BeforeAll
    static void start(@TempDir File home, @TempDir File root) throws Exception {
        // The tree holds one subdirectory, one file and an entry named old,D; the expected listing
        // below leaves old,D out although the fake server lists it.
        new File(root, "data/sub").mkdirs();
        Files.writeString(new File(root, "data/a.xml").toPath(), "<a/>");
        Files.writeString(new File(root, "data/old,D").toPath(), "hidden");
        // Port 0 picks a free port, backlog 5, bound to loopback only; the chosen port goes into
        // the connector configuration.
        ftp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            // One connection is served at a time; any exception is swallowed and the loop accepts
            // again until stop closes the socket, when accept fails and isClosed ends the loop.
            while (!ftp.isClosed()) {
                try (Socket c = ftp.accept()) {
                    session(c, root);
                } catch (Exception e) {
                    // next session
                }
            }
        });
        // Daemon, so a thread still blocked in accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        con = TestServerHome.connectEmbeddedDriver(home);
        execute(con, "CREATE CONNECTOR \"files\" CONFIGURATION = '<Wrapper WrapperName=\"FileBrowserWrapper\"><Parameters>"
                + "<Connection protocol=\"ftp\" host=\"127.0.0.1\" port=\"" + ftp.getLocalPort()
                + "\" username=\"u\" password=\"p\"/></Parameters></Wrapper>'");
    }

    @AfterAll
    static void stop() throws Exception {
        TestServerHome.disconnect(con, "files");
        ftp.close();
    }

    @Test
    void listsTheQueriedDirectory() throws Exception {
        // Type ids sort SELF 1, PARENT 2, DIR 3, FILE 4, which fixes the row order; the parent of
        // /data is reported as /.
        assertEquals(List.of("/data|.|1|SELF", "/|..|2|PARENT", "/data/sub|sub|3|DIR", "/data/a.xml|a.xml|4|FILE"),
                rows(con, "SELECT F.\"filePath\", F.\"fileName\", F.\"fileTypeID\", F.\"fileTypeName\" FROM \"files\".\"PUBLIC\".\"FILES\" F"
                        + " WHERE F.\"queryPath\" = '/data' ORDER BY F.\"fileTypeID\", F.\"fileName\"", 4));
    }

    @Test
    void listsTheDefaultDirectoryThroughAJoin() throws Exception {
        // The join feeds the default directory path into queryPath; the expected rows show it is /
        // here, whose only entry is data.
        assertEquals(List.of("/|.|1|SELF", "/|..|2|PARENT", "/data|data|3|DIR"),
                rows(con, "SELECT F.\"filePath\", F.\"fileName\", F.\"fileTypeID\", F.\"fileTypeName\" FROM \"files\".\"PUBLIC\".\"FILES\" F,"
                        + " \"files\".\"PUBLIC\".\"DEFAULT_DIR\" D WHERE F.\"queryPath\" = D.\"defaultDirPath\" ORDER BY F.\"fileTypeID\", F.\"fileName\"", 4));
    }

    /** The FTP commands the file browser sends: login, PWD, CWD, passive LIST. */
    private static void session(Socket c, File root) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = c.getOutputStream();
        String cwd = "/";
        ServerSocket data = null;
        reply(out, "220 ready");
        for (String line; (line = in.readLine()) != null;) {
            String cmd = line.split(" ")[0].toUpperCase();
            String arg = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1) : "";
            if (cmd.equals("CWD")) {
                // A relative argument is appended to cwd; cwd changes only when that directory
                // exists under root, otherwise 550 is sent and cwd stays.
                String dir = arg.startsWith("/") ? arg : cwd + "/" + arg;
                boolean ok = new File(root, dir).isDirectory();
                cwd = ok ? dir : cwd;
                reply(out, ok ? "250 ok" : "550 no such directory");
            } else if (cmd.equals("PWD")) {
                reply(out, "257 \"" + cwd + "\"");
            } else if (cmd.equals("PASV")) {
                data = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                // The port goes out as two bytes: for port 50000, 50000/256 = 195 and 50000%256 =
                // 80, giving 195,80.
                reply(out, "227 Entering Passive Mode (127,0,0,1," + data.getLocalPort() / 256 + "," + data.getLocalPort() % 256 + ")");
            } else if (cmd.equals("LIST")) {
                // LIST needs a PASV first: otherwise data is null and the exception ends the
                // session. The 150 reply is sent only once the client has connected to the data
                // socket.
                try (Socket d = data.accept()) {
                    reply(out, "150 listing");
                    for (File f : new File(root, cwd).listFiles()) {
                        d.getOutputStream().write(((f.isDirectory() ? "d" : "-") + "rw-r--r-- 1 u g 1 Jan 01 2020 " + f.getName() + "\r\n")
                                .getBytes(StandardCharsets.UTF_8));
                    }
                }
                // The data socket is closed after each listing, so every LIST needs a fresh PASV.
                data.close();
                reply(out, "226 done");
            } else if (cmd.equals("QUIT")) {
                reply(out, "221 bye");
                return;
            } else {
                // USER gets 331 so a password follows, SYST names a Unix system, and any other
                // command, such as PASS, is accepted with 230.
                reply(out, cmd.equals("USER") ? "331 password" : cmd.equals("SYST") ? "215 UNIX Type: L8" : "230 ok");
            }
        }
    }

    private static void reply(OutputStream out, String text) throws Exception {
        // Each reply ends in CRLF and is flushed at once so the client sees it before sending its
        // next command.
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
