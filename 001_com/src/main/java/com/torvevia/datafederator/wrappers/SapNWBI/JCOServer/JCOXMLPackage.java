package com.torvevia.datafederator.wrappers.SapNWBI.JCOServer;

import com.torvevia.datafederator.saptoolkit.lib.xml.parser.binary.BinaryXmlReader;
import com.torvevia.datafederator.saptoolkit.lib.xml.parser.binary.exceptions.BinaryXmlException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperExceptionHelper;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperRuntimeExceptionHelper;
import com.sap.conn.jco.JCoTable;
import com.sap.tracelog.TraceLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the JCOPackage interface adapted to parse binary XML packages.
 * The first row is parsed on construction, the following rows are parsed on the fly.
 */
public class JCOXMLPackage implements JCOPackage {

    private BinaryXmlReader reader = null;
    private boolean isEmpty;
    private int byteLength;

    Map<String, String> columnValues;

    public JCOXMLPackage(byte[] input) {
        InputStream in = new ByteArrayInputStream(input);
        try {
            reader = new BinaryXmlReader(in);
            byteLength = input.length;

            columnValues = new HashMap<String, String>();

            // Reads ahead one row so isEmpty is known at construction; the read-ahead row is the
            // one the row iterator reads first.
            if (this.nextRow()) {
                isEmpty = false;
            } else {
                // The reader is closed at end of data here and in every error path of this class.
                reader.close();
                isEmpty = true;
            }

        } catch (BinaryXmlException e) {
            if (reader != null) {
                reader.close();
            }
            TraceLog.Error(e, e.getMessage());
            // Parse errors become runtime errors because the constructor cannot throw the checked
            // exception.
            throw SapNWBIWrapperRuntimeExceptionHelper.internalError(e.getLocalizedMessage());

        } catch (IOException e) {
            if (reader != null) {
                reader.close();
            }
            TraceLog.Error(e, e.getMessage());
            throw SapNWBIWrapperRuntimeExceptionHelper.internalError(e.getLocalizedMessage());

        } catch (SapNWBIWrapperException e) {
            TraceLog.Error(e, e.getMessage());
            throw SapNWBIWrapperRuntimeExceptionHelper.internalError(e.getLocalizedMessage());
        }

    }

    public JCoTable getJCoTable() {
        return null;
    }

    public boolean isXMLPackage() {
        return true;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public int getNumberOfBytes() {
        return byteLength;
    }

    /**
     * Parse the next result of the xml reader
     * 
     * @return true if sucessfull, else false
     */
    public boolean nextRow() throws SapNWBIWrapperException {
        try {
            while (reader.read()) {
                short type = reader.getNodeType();

                if (type == 1) { // element node
                    if (reader.isStartElement) {
                        String localName = reader.getLocalName();
                        
                        if ("item".equals(localName)) {
                            this.fetchRowValues();
                            return true;
                        }
                    }
                }
            }
        } catch (IOException e) {
            reader.close();
            throw SapNWBIWrapperExceptionHelper.internalError(e.getLocalizedMessage());
        } catch (BinaryXmlException e) {
            reader.close();
            throw SapNWBIWrapperExceptionHelper.internalError(e.getLocalizedMessage());
        }

        reader.close();
        return false;
    }

    /**
     * Return the field values of the current row
     */
    public Map<String, String> getRowValues() throws SapNWBIWrapperException {
        return columnValues;
    }

    /**
     * Fetch the values of the current row in the hashmap
     */
    private void fetchRowValues() throws SapNWBIWrapperException {
        // Text is held until its closing tag; a column with no text node is stored as null.
        String currentTextValue = null;

        // The same map is reused for each row, so values from getRowValues are overwritten by the
        // next nextRow call.
        columnValues.clear();

        try {
            while (reader.read()) {
                short type = reader.getNodeType();

                if (type == 1) { // element node
                    String columnName = reader.getLocalName();

                    if (reader.isStartElement) { // Nothing to do for the opening tag
                        continue;
                    }
                    // A closing element, put the column name and value in the map
                    if ("item".equals(columnName)) { // End of the row, exit
                        return;
                    } else {
                        columnValues.put(columnName, currentTextValue);
                        currentTextValue = null;
                    }
                } else if (type == 3) { // Text node: save text value to put it at the closing tag
                    currentTextValue = reader.getTextValue();
                }
            }
        } catch (IOException e) {
            reader.close();
            throw SapNWBIWrapperExceptionHelper.internalError(e.getLocalizedMessage());
        } catch (BinaryXmlException e) {
            reader.close();
            throw SapNWBIWrapperExceptionHelper.internalError(e.getLocalizedMessage());
        }

        reader.close();
        // Reaching the end inside an "item" means the XML is cut off.
        throw SapNWBIWrapperExceptionHelper.internalError("Wrong XML result.");
    }
}
