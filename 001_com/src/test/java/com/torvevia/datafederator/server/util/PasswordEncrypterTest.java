package com.torvevia.datafederator.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class PasswordEncrypterTest {

    /** Runs the tool as a user does (it ends with System.exit); returns exit code and both outputs. */
    private static String[] run(String... args) throws Exception {
        // The tool runs in a child JVM because its System.exit would end the test JVM.
        String[] cmd = new String[4 + args.length];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = PasswordEncrypter.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).start();
        // Both outputs are read to their end before waitFor, so waitFor returns the exit code of a
        // finished process.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { String.valueOf(p.waitFor()), out, err };
    }

    @Test
    void printsTheSha1DigestOfThePassword() throws Exception {
        String[] r = run("secret");
        assertEquals("0", r[0]);
        // SHA-1("secret") = e5e9fa1b...663f05f4; each byte is written without its leading zero ("05" -> "5"),
        // the form the stored digests are compared with.
        assertEquals("Encrypted password: e50f935ab6fdf41f76e2d39ee0054dcd4289f9b", r[1].trim());
    }

    @Test
    void withoutExactlyOneArgumentPrintsUsageAndFails() throws Exception {
        // With no argument the tool exits with 1 and writes its usage to stderr.
        String[] r = run();
        assertEquals("1", r[0]);
        assertTrue(r[2].startsWith("Usage: java PasswordEncrypter <password>"), r[2]);
    }
}
