/*
 * Holds a named native query: the data source ID, the SQL text, the projected column metadata and
 * the parameters with their wrapper types. toSQLString turns these into one comma-separated
 * statement that can be parsed again. It writes the quoted data source, then the quoted SQL, then
 * each column as a quoted name plus a type name, then each parameter as a quoted value plus a type
 * name, or NULL. toString gives only the name and the SQL, for display.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.UnknownWrapperTypeException;
import com.torvevia.datafederator.server.util.Util;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.util.List;

/**
 * Container class for prepared native queries. It holds the data source, the SQL
 * expression, the projected columns and the parameters of a native query.
 */
public class ParsedNativeQuery {
    
    /**
     * The identifier for this query.
     */
    private String name;
    
    /**
     * The ID of the data source to execute the query.
     */
    private String dataSourceID;
    
    /** 
     * The SQL expression. 
     */
    private String sqlExpression;
    
    /**
     * The list of columns being projected by this native query.
     */
    private List<ColumnMetaData> columnMetaDataList;
    
    /**
     * The list of parameters needed for this statement.
     */
    private List<ParsedNativeParameter> parameterList;
    
    /**
     * The lists are stored as given. toSQLString loops over the column list with no null check, so
     * it needs a non-null column list, while the parameter list may be null.
     */
    public ParsedNativeQuery(String name, String dataSourceID, String sqlExpression, List<ColumnMetaData> columnMetaDataList, List<ParsedNativeParameter> parameterList) {
        this.name = name;
        this.dataSourceID = dataSourceID;
        this.sqlExpression = sqlExpression;
        this.columnMetaDataList = columnMetaDataList;
        this.parameterList = parameterList;
    }
    
    public String getDataSourceID() 
    {
        return dataSourceID;
    }
    
    public String getSQLExpression() 
    {
        return sqlExpression;
    }
    
    public List<ColumnMetaData> getColumnMetaDataList() 
    {
        return columnMetaDataList;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    /**
     * @param name
     */
    public void setName(String name) 
    {
        this.name = name;
    }
    
    
    public List<ParsedNativeParameter> getParameterList() 
    {
        return parameterList;
    }

    /**
     * Returns the name and the SQL expression of this query.
     */
    public String toString() {
    	StringBuilder buffer = new StringBuilder();
    	buffer.append(name);
    	buffer.append(" : ");
    	buffer.append(sqlExpression);
    	return buffer.toString();
    }   
    
    /**
     * Outputs this parse-able query as a statement that can be reparsed.
     */
    public String toSQLString() {
        // With data source DS1, SQL "SELECT a FROM t" and one column A, the output starts
        // "DS1",'SELECT a FROM t',"A" and then the type name of column A.
        StringBuilder buffer = new StringBuilder();

        // The data source ID is double-quoted with inner double quotes escaped, while the SQL text
        // below is single-quoted.
        buffer.append("\"");
        buffer.append(Util.doEscapeDoubleQuoted(this.getDataSourceID()));
        buffer.append("\"");

        buffer.append(",");
        buffer.append("'");
        buffer.append(Util.doEscapeSimpleQuoted(this.getSQLExpression()));
        buffer.append("'");
        
        for (ColumnMetaData columnMedata: this.getColumnMetaDataList()) {
            buffer.append(",");
            buffer.append("\"");
            buffer.append(Util.doEscapeDoubleQuoted(columnMedata.getName()));
            buffer.append("\"");
            buffer.append(" ");
            
            int wrapperType = columnMedata.getType();
            // Starts at 0 so that an unknown wrapper type is logged and the type name for 0 is
            // appended instead of the whole serialization failing.
            int leSelectType = 0;
    		try
			{
				leSelectType = LSJdbcHelper.wrapperTypeToLeSelectType(wrapperType);
			}
			catch (UnknownWrapperTypeException e)
			{
    			TraceLog.Error("Unknown type of column: " + columnMedata.getName());
    			TraceLog.Error(e);
			}
            buffer.append(LeSelectTypes.typeName(leSelectType));
        }
        
        // When the parameter list is null, the output ends after the columns.
        if (this.getParameterList() != null) {

            for (ParsedNativeParameter param: this.getParameterList()) {
    
                int wrapperType = param.getType();
                buffer.append(",");
                
                // null wrapper type
                if (wrapperType == WrapperTypes.NULL) {
                	// A parameter of the NULL wrapper type is written as a bare NULL, with no
                	// quoted value and no type name.
                	buffer.append("NULL");
                }
                else {
                
	                buffer.append("'");
	                buffer.append(Util.doEscapeSimpleQuoted(param.getValue()));
	                buffer.append("'");
                    
                    buffer.append(" ");
                    
                    // Same fallback as for the columns: if the wrapper type is unknown, the error
                    // is logged and the type name for 0 is written.
                    int leSelectType = 0;
            		try
        			{
        				leSelectType = LSJdbcHelper.wrapperTypeToLeSelectType(wrapperType);
        			}
        			catch (UnknownWrapperTypeException e)
        			{
            			TraceLog.Error("Unknown type of column: " + param.getValue());
            			TraceLog.Error(e);
        			}
                    buffer.append(LeSelectTypes.typeName(leSelectType));
                }
            }
        }
        return buffer.toString();
    }
    
}
