/*
 * Acts as the connection object of the web-service wrapper. It hands out statements and prepared
 * statements bound to the wrapper and principal given at construction, and exposes the wrapper's
 * metadata. It also answers two text commands: one returns the WSDL descriptor listing, and the
 * other runs a plan query through a fresh statement and renders its rows as an XML-like string,
 * escaping each value with escapeXml. CommandWrapperQuery carries the plan text to that statement.
 * close does nothing, so the connection holds no resources of its own.
 */
package com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl;

import com.torvevia.datafederator.spi.wrapper.InvalidUnionQueryException;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperUnionQuery;
import com.torvevia.datafederator.wrappers.XML.Commons.WrapperInterface.XMLWrapperExpressionTranslator;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.MetaData.WSDLDescriptor;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.WSWrapper;

public class WSWrapperConnectionImpl implements WrapperConnection
{

    /**
     * Wrapper and principal are fixed at construction and passed to every statement this
     * connection creates.
     */
    private WSWrapper wrapper;
    private WrapperPrincipal principal;


    public WSWrapperConnectionImpl(WSWrapper wrapper, WrapperPrincipal principal)
    {
        this.wrapper = wrapper;
        this.principal = principal;
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.WrapperConnection#createStatement()
     */
    public WrapperStatement createStatement() throws WrapperException
    {

        // Each call creates a new statement; none is cached or tracked by the connection.
        return new WSWrapperStatementImpl(wrapper, principal);
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.WrapperConnection#prepareStatement(com.torvevia.datafederator.spi.wrapper.WrapperQuery,
     *      com.torvevia.datafederator.spi.wrapper.WrapperQueryContext)
     */
    public WrapperPreparedStatement prepareStatement(WrapperQuery query,
            WrapperQueryContext context) throws WrapperException
    {

        // The query context is not passed on; only wrapper, principal and query reach the prepared
        // statement.
        return new WSWrapperPreparedStatementImpl(wrapper, principal, query);
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.WrapperConnection#supportsPreparedStatements()
     */
    public boolean supportsPreparedStatements() throws WrapperException
    {
        return true;
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.WrapperConnection#getMetaData()
     */
    public WrapperMetaData getMetaData() throws WrapperException
    {

        // Metadata is taken from the wrapper's metadata manager on each call.
        return wrapper.getMetaDataManager().getWrapperMetaData();
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.WrapperConnection#getExpressionTranslator(com.torvevia.datafederator.spi.wrapper.TranslationContext)
     */
    public WrapperExpressionTranslator getExpressionTranslator(TranslationContext context)
            throws WrapperException
    {
        
        // A new XML expression translator is built for each translation context.
        return new XMLWrapperExpressionTranslator(context);
    }

    /**
     * @see WrapperConnection#close()
     */
    public void close() throws WrapperException
    {
        
    }
    
    /**
     * @see com.torvevia.datafederator.spi.wrapper.WrapperConnection#executeCommand(java.lang.String)
     */
    
    public String[] executeCommand( String command ) throws WrapperException
    {
        // The command name is the first whitespace-separated token and is matched without regard
        // to case, e.g. "GetServiceMetadata x" selects the metadata branch. An unrecognised name
        // falls through to the final null.
        command = command.trim();
        String[] tokens = command.split( "\\s" );
        if( tokens.length > 0 )
        {
            String commandName = tokens[ 0 ];
            
            if( "getservicemetadata".equalsIgnoreCase( commandName ) )
            {
                // Get the service metadata: list of WSDL files and schemas.
                if( wrapper.getServiceMetaData()!= null )
                {
                    WSDLDescriptor desc = wrapper.getServiceMetaData().getWSDLDescriptor();
                    return desc.toStringArray();
                }
                else
                {
                    return new String[]{ "<error> <msg> Could not retrieve the WSDL content. <msg> </error>" }; 
                }
            }
            else if( "executeplanquery".equalsIgnoreCase( commandName ) )
            {
                
                // The query is everything from the first "<plan>" to the end of the command, e.g.
                // "executeplanquery <plan>...</plan>" passes "<plan>...</plan>". Without "<plan>",
                // the invalid-command error is returned.
                int planStart = command.indexOf( "<plan>" );
                String queryString = planStart >= 0 ? command.substring( planStart ) : "";
                
                if( queryString.length() > 0 )
                {
                    WrapperStatement st = createStatement();
                    WrapperResultSet rs = st.executeQuery( new CommandWrapperQuery( queryString ), null );
                    // The output has the form <result><resultset>, then one <tuple> line per row
                    // with one <v> element per column, then </resultset></result>, all returned as
                    // a single string.
                    StringBuffer result = new StringBuffer( "<result>" );
                    WrapperResultSetMetaData metadata = rs.getMetaData();
                    if( metadata!= null )
                    {
                        result.append( "<resultset>\n" );
                        int columnNumber = metadata.getColumnCount();
                        while( rs.next() )
                        {
                            result.append( "<tuple>" );
                            // Result set columns are numbered from 1 up to the column count.
                            for( int i = 1; i <= columnNumber; i++ )
                            {
                                // Values are appended with XML escaping, and a null value is
                                // written as the text "null".
                                result.append( "<v>" + escapeXml( rs.getString( i ) ) + "</v>" );
                            }
                            result.append( "</tuple>\n" );
                        }
                        rs.close();
                        st.close();
                        result.append( "</resultset>" );
                    }
                    else
                    {
                        result.append( "<error>Null result set metadata</error>" );
                    }
                    result.append( "</result>" );
                    return new String[]{ result.toString() };
                }
                else
                {
                    return new String[]{ "<error>Invalid command</error>" };
                }
            }
        }
        // Returned for any command name other than the two handled above.
        return null;
    }

    /**
     * Replaces the five XML special characters with entities, and String.valueOf turns a null
     * value into "null". For example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
     */
    private static String escapeXml( String value )
    {
        String text = String.valueOf( value );
        StringBuffer escaped = new StringBuffer( text.length() );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            switch( c )
            {
                case '<': escaped.append( "&lt;" ); break;
                case '>': escaped.append( "&gt;" ); break;
                case '&': escaped.append( "&amp;" ); break;
                case '"': escaped.append( "&quot;" ); break;
                case '\'': escaped.append( "&apos;" ); break;
                default: escaped.append( c );
            }
        }
        return escaped.toString();
    }

    /**
     * A minimal query that holds only the plan text and exposes it through toString; every other
     * accessor returns null or false.
     */
    private class CommandWrapperQuery implements WrapperQuery
    {

        private String queryString;

        public CommandWrapperQuery(String query)
        {
            this.queryString = query;
        }

        /**
         * @see com.torvevia.datafederator.spi.wrapper.WrapperQuery#toUnionQuery()
         */
        public WrapperUnionQuery toUnionQuery() throws InvalidUnionQueryException
        {
            return null;
        }

        /**
         * @see com.torvevia.datafederator.spi.wrapper.WrapperQuery#isSimple()
         */
        public boolean isSimple()
        {
            return false;
        }

        /**
         * @see com.torvevia.datafederator.spi.wrapper.WrapperQuery#getPartialOpTreeQuery()
         */
        public String getPartialOpTreeQuery()
        {
            return null;
        }

        /**
         * @see com.torvevia.datafederator.spi.wrapper.WrapperQuery#getSQLString()
         */
        public String getSQLString()
        {
            return null;
        }

        /**
         * @see com.torvevia.datafederator.spi.wrapper.WrapperQuery#getSQLString(com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet)
         */
        public String getSQLString(WrapperQueryParameterSet parameterSet)
        {
            return null;
        }

        /**
         * @see com.torvevia.datafederator.spi.wrapper.WrapperQuery#getExpectedResultSizes()
         */
        public int[] getExpectedResultSizes()
        {
            return null;
        }

        /**
         * @see com.torvevia.datafederator.spi.wrapper.WrapperQuery#getExpectedResultTypes()
         */
        public int[] getExpectedResultTypes()
        {
            return null;
        }

        /**
         * @see java.lang.Object#toString()
         */
        public String toString()
        {
            return queryString;
        }
    }

}
