package com.torvevia.datafederator.wrappers.XML.dtd.parser;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.sap.tracelog.TraceLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parses InputStream and get the DTD content out, whatever the file extension.
 */
public class DTDFileReader {
    private final static String DEFAULT_FILE_CHARSET_NAME = "UTF-8";
    private String dtdDef = null;

    /**
     * This public method could be used to parse a inputstream, and, get the
     * DTD content as a string.
     *
     * @param is InputStream
     * @throws XMLException
     */
    public void parse(InputStream is) throws XMLException {
        // The whole stream is buffered in memory before decoding; the buffer size only sets the
        // chunk size of each read.
        int bufferSize = 256;
        byte[] buffer = new byte[bufferSize];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String dtdString;
        try {
            int len;
            // The loop stops at end of stream (-1); a read returning 0 would also end it early.
            while ( (len = is.read(buffer)) > 0) {
                bytes.write(buffer, 0, len);
            }
            // decode once so multi-byte characters split across reads stay intact
            dtdString = bytes.toString(DEFAULT_FILE_CHARSET_NAME);
        } catch (IOException e) {
            throw XMLExceptionFactory.inputStreamError(e.getLocalizedMessage());
        }

        // The check runs before the string is built, so the concatenation costs nothing when
        // tracing is off.
        if (TraceLog.S.wouldTrace()) TraceLog.S("DTD string is:" + dtdString);

        dtdDef = removeHeader(dtdString);
    }

    /**
     * Remove the header part, for example:
     * <?xml version="1.0" encoding="iso-8859-1"?>\n<!DOCTYPE......
     *
     * @param dtdString DTD whole string
     * @return DTD content after the first "?>" if a "<?" exists
     */
    private String removeHeader(String dtdString) {
        // This cuts after the first "?>" in the text, even when that "?>" comes before the "<?".
        // If "<?" appears with no "?>", indexOf gives -1, so +2 drops only the first character.
        if (dtdString.indexOf("<?") > -1)
            return dtdString.substring(dtdString.indexOf("?>") + 2);
        else
            return dtdString;
    }

    /**
     * return the DTD definition
     * @return DTD definition
     */
    public String getDTDDefinition() {
        return dtdDef;
    }
}
