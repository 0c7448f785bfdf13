/*
 * Builds the source definer's connection errors, each pairing a numeric code inherited from the
 * superclass with a message or a cause. The constructors are private, so callers get instances
 * only through the static create methods, one per kind of failure. Some messages are fixed English
 * text held here. The two query-server initialization messages are looked up through Messages by
 * key and this class.
 */
package com.torvevia.datafederator.sourcedefiner.connection;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.Messages;

import java.text.MessageFormat;

public class ConnectionException extends DataFederatorSourceDefinerException
{

    private static final long     serialVersionUID                    = 3932773157528238737L;

    private static final String   CONNECTION_NO_TABLES                = "The source contains no tables";
    private static final String   CONNECTION_NOT_INITIALIZED          = "The connection to Query Server is closed or not initialized";
    /**
     * MessageFormat turns the doubled quotes into literal quotes around the version, so 7 gives
     * Version '7' of Query Server is unsupported.
     */
    private static final String   UNSUPPORTED_QUERY_SERVER_VERSION    = "Version ''{0}'' of Query Server is unsupported.";

    private static final String   QUERY_SERVER_CONNECTION_INIT_FAIL   = "ConnectionException.QUERY_SERVER_CONNECTION_INIT_FAIL";
    private static final String   CONNECTION_FACTORY_NOT_INITIALIZED  = "ConnectionException.CONNECTION_FACTORY_NOT_INITIALIZED";

    private ConnectionException(int code, Throwable cause)
    {
        super(code, cause);
    }

    private ConnectionException(int code, String message)
    {
        super(code, message);
    }

    private ConnectionException(int code, String message, Throwable cause)
    {
        super(code, message, cause);
    }

    /**
     * Wraps any lower-level failure under the general connection code with no message of its own;
     * QueryServerConnectionCS routes every CSException here.
     */
    public static ConnectionException createConnectionException(Throwable cause)
    {
        return new ConnectionException(CODE_CONNNECTION, cause);
    }

    public static ConnectionException createConnectionNoTables()
    {
        return new ConnectionException(CODE_CONNECTION_NO_TABLES, CONNECTION_NO_TABLES);
    }

    public static ConnectionException createConnectionNotInitialized()
    {
        return new ConnectionException(
                CODE_CONNECTION_NOT_INITIALIZED,
                CONNECTION_NOT_INITIALIZED);
    }

    public static ConnectionException createUnsupportedQueryServerVersion(int version)
    {
        // MessageFormat applies locale number formatting to the int, so a version of 1200 may
        // appear with a grouping separator, such as 1,200.
        String message = MessageFormat.format(UNSUPPORTED_QUERY_SERVER_VERSION, version);
        return new ConnectionException(CODE_UNSUPPORTED_QUERY_SERVER_VERSION, message);
    }

    public static ConnectionException createQueryServerInitializationException(Throwable cause)
    {
        String message = Messages.getString(QUERY_SERVER_CONNECTION_INIT_FAIL, ConnectionException.class);
        return new ConnectionException(CODE_QUERY_SERVER_INIT, message,
                cause);
    }

    public static ConnectionException createQueryServerConnectionFactoryInit()
    {
        String message = Messages.getString(CONNECTION_FACTORY_NOT_INITIALIZED, ConnectionException.class);
        return new ConnectionException(CODE_CONNECTION_FACTORY_NOT_INIT, message);
    }

}
