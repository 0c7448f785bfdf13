/*
 * Remembers the parameters for one kind of Query Server connection, connection-server or JDBC, and
 * builds a new connection from them on each getQueryServerConnection call. The constructor used
 * sets the type and stores the parameters in a Properties table. getQueryServerConnection reads
 * them back to pick and call the matching connection class. Failures while opening are rethrown as
 * query-server initialization ConnectionExceptions.
 */
package com.torvevia.datafederator.sourcedefiner.connection;

import com.torvevia.connectionserver.Environment;
import com.sap.connectivity.foundation.api.CSException;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

public class QueryServerConnectionFactory
{
    public static enum QueryServerConnectionType
    {
        CS("Connection server implementation"), JDBC("JDBC implementation");

        private String name;

        QueryServerConnectionType(String name)
        {
            this.name = name;
        }
    }

    private QueryServerConnectionType type = null;

    /**
     * Holds Strings for JDBC, but an Environment and a Map for the connection-server kind, so
     * those are read back with get and a cast. Being a Hashtable, it throws NullPointerException
     * when put is given a null value, so env, connect string, URL, user and password must be
     * non-null.
     */
    private Properties                props = null;

    private static final String       CS_ENV              = "environment";
    private static final String       CS_CONNECT_STRING   = "cs_connect_string";
    private static final String       CS_PROPERTIES         = "properties";

    private static final String       JDBC_URL            = "url";
    private static final String       JDBC_USER           = "user";
    private static final String       JDBC_PASSWORD       = "password";

    /**
     * 
     * @param envIn
     * @param connectStringIn
     * @param properties
     */
    public QueryServerConnectionFactory(Environment envIn, String connectStringIn, Map<String, Object> properties)
    {
        // Created before initialization so the init method can clear and fill it.
        this.props = new Properties();
        initializeInstanceForCS(envIn, connectStringIn, properties);
    }

    public QueryServerConnectionFactory(String urlIn, String userIn, String passwordIn)
    {
        this.props = new Properties();
        initializeInstanceForJDBC(urlIn, userIn, passwordIn);
    }

    private void initializeInstanceForCS(Environment envIn, String connectStringIn, Map<String, Object> properties)
    {
        this.type = QueryServerConnectionType.CS;
        this.props.clear();
        
        this.props.put(QueryServerConnectionFactory.CS_ENV, envIn);
        this.props.put(QueryServerConnectionFactory.CS_CONNECT_STRING, connectStringIn);
        // Leaving the key out when no map is given is what later selects the
        // QueryServerConnectionCS constructor without properties.
        if (properties != null)
        {
            this.props.put(QueryServerConnectionFactory.CS_PROPERTIES, properties);
        }
    }

    private void initializeInstanceForJDBC(String connectURLIn, String userIn, String passwordIn)
    {
        this.type = QueryServerConnectionType.JDBC;
        this.props.clear();
        this.props.put(QueryServerConnectionFactory.JDBC_URL, connectURLIn);
        this.props.put(QueryServerConnectionFactory.JDBC_USER, userIn);
        this.props.put(QueryServerConnectionFactory.JDBC_PASSWORD, passwordIn);
    }

    /**
     * Returns a fresh connection on each call, which the caller must close; a driver SQLException
     * and a CSException both become the same initialization exception.
     */
    public QueryServerConnection getQueryServerConnection() throws ConnectionException
    {
        QueryServerConnection connection = null;
        
        // case of connection to JDBC Drivers
        if (this.type == QueryServerConnectionType.JDBC)
        {
            try
            {
                connection = getQueryServerConnectionJDBC();
            }
            catch (SQLException e)
            {
                throw ConnectionException.createQueryServerInitializationException(e);
            }
        }
        else
            if (this.type == QueryServerConnectionType.CS)
            {
                try
                {
                    connection = getQueryServerConnectionCS();
                }
                catch (CSException e)
                {
                    throw ConnectionException.createQueryServerInitializationException(e);
                }
            }

        if (connection != null)
        {
            return connection;
        }

        // Reached only when type is neither JDBC nor CS, since both builders return a new object
        // or throw.
        throw ConnectionException.createQueryServerConnectionFactoryInit();
    }

    private QueryServerConnection getQueryServerConnectionCS() throws CSException
    {
        Environment env = (Environment) this.props.get(QueryServerConnectionFactory.CS_ENV);
        String connectString = (String) this.props.get(QueryServerConnectionFactory.CS_CONNECT_STRING);
        
        // The cast cannot be checked at runtime because the map's type arguments are erased; the
        // stored value came from the CS constructor.
        @SuppressWarnings("unchecked")
        Map<String, Object> properties = (Map<String, Object> )this.props.get(QueryServerConnectionFactory.CS_PROPERTIES);
        
	if (properties == null) 
	{
	    return new QueryServerConnectionCS(env, connectString);
	}
	else
	{
	    return new QueryServerConnectionCS(env, connectString, properties);
	}
    }

    /**
     * getProperty returns the Strings that the JDBC constructor stored.
     */
    private QueryServerConnection getQueryServerConnectionJDBC() throws SQLException
    {
        return new QueryServerConnectionJDBC(this.props.getProperty(QueryServerConnectionFactory.JDBC_URL),
                this.props.getProperty(QueryServerConnectionFactory.JDBC_USER), this.props
                        .getProperty(QueryServerConnectionFactory.JDBC_PASSWORD));
    }
}
