/* Stand-in for the passport library com.sap.jdsr (not served by any registry): a passport as bytes: a marker, then
 * its fields in constructor order (ints as 4 bytes, byte arrays as a length, -1 for null, and the bytes). */
package com.sap.jdsr.passport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class EncodeDecode {
    private static final int MARKER = 0x2A505054;

    private EncodeDecode() {
    }

    public static byte[] encodeBytePassport(DSRPassport p) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(MARKER);
            out.writeInt(p.version);
            out.writeInt(p.traceFlag);
            write(out, p.systemId);
            out.writeInt(p.service);
            write(out, p.user);
            write(out, p.action);
            out.writeInt(p.actionType);
            write(out, p.prevSystemId);
            write(out, p.transId);
            write(out, p.clientNumber);
            out.writeInt(p.systemType);
            write(out, p.rootContextId);
            write(out, p.connectionId);
            out.writeInt(p.connectionCounter);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** @return the passport, or null when the bytes are not one. */
    public static DSRPassport decodeBytePassport(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            if (in.readInt() != MARKER) {
                return null;
            }
            DSRPassport p = new DSRPassport(in.readInt(), in.readInt(), read(in), in.readInt(), read(in), read(in),
                    in.readInt(), read(in), read(in), read(in), in.readInt(), read(in), read(in), in.readInt());
            return in.available() == 0 ? p : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void write(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b == null ? -1 : b.length);
        if (b != null) {
            out.write(b);
        }
    }

    private static byte[] read(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < -1 || n > in.available()) {
            throw new IOException("bad length " + n);
        }
        if (n == -1) {
            return null;
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }
}
