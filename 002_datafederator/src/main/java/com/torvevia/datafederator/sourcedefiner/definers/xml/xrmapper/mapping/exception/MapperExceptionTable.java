package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception;

/**
 * Contains the XRMapper exception messages.
 */
public class MapperExceptionTable
{
    public MapperExceptionTable()
    {
    }

    // IOException
    public static final String IOEXCEPTION = " I/O Exception";

    // SAXException
    public static final String SAXEXCEPTION = " SAX parse Exception";

    // Unrecognized schema aware types
    public static final String UNRECOGNIZEDTYPES = " Unsuported XML Schema types :";

    // XML file not found
    public static final String FILENOTFOUND = "The File was not found :";
}
