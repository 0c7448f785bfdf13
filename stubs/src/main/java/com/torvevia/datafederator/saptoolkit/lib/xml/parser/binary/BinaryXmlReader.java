/* Stand-in for the binary XML parser of the SAP toolkit, com.torvevia.datafederator.saptoolkit (outside code, not in this
   tree): reads, node by node, the one simple binary XML format that the JCo stand-in's BW systems write into I_BXDATA
   (the format of a real BW system is not known here). The format: the 4 bytes "BXML", then nodes, each one kind byte
   (1 start element, 2 end element, 3 text) followed by the element's local name or the text in DataOutput.writeUTF form. */
package com.torvevia.datafederator.saptoolkit.lib.xml.parser.binary;

import com.torvevia.datafederator.saptoolkit.lib.xml.parser.binary.exceptions.BinaryXmlException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BinaryXmlReader {
    public static final byte[] MAGIC = {'B', 'X', 'M', 'L'};

    public static final byte START_ELEMENT = 1, END_ELEMENT = 2, TEXT = 3;

    private final DataInputStream in;

    /** True when the current node is a start element, false for an end element. */
    public boolean isStartElement;

    private short nodeType;

    private String value;

    public BinaryXmlReader(InputStream input) throws IOException, BinaryXmlException {
        in = new DataInputStream(input);
        for (byte b : MAGIC) {
            if (in.read() != b) {
                throw new BinaryXmlException("Not binary XML data");
            }
        }
    }

    /** Moves to the next node; @return false at the end of the data */
    public boolean read() throws IOException, BinaryXmlException {
        int kind = in.read();
        if (kind < 0) {
            return false;
        }
        if (kind < START_ELEMENT || kind > TEXT) {
            throw new BinaryXmlException("Unknown node kind " + kind);
        }
        nodeType = (short) (kind == TEXT ? 3 : 1);
        isStartElement = kind == START_ELEMENT;
        value = in.readUTF();
        return true;
    }

    /** @return 1 for an element (start or end), 3 for text */
    public short getNodeType() {
        return nodeType;
    }

    public String getLocalName() {
        return value;
    }

    public String getTextValue() {
        return value;
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            // nothing to release beyond the stream
        }
    }
}
