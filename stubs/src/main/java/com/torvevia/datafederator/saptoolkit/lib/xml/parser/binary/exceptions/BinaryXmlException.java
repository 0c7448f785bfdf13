/* Stand-in for the binary XML parser of the SAP toolkit, com.torvevia.datafederator.saptoolkit (outside code, not in this
   tree): the data is not in the binary XML format (see BinaryXmlReader). */
package com.torvevia.datafederator.saptoolkit.lib.xml.parser.binary.exceptions;

public class BinaryXmlException extends Exception {
    private static final long serialVersionUID = 1L;

    public BinaryXmlException(String message) {
        super(message);
    }
}
