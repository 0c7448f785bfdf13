package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.common.util.ParameterizedString;
import com.torvevia.datafederator.server.metadata.Source;

/**
 * ParsedNativeExpression holds the data source as well as the parsed native
 * expression string of a passthrough expression.
 *
 * Examples for passthrough SQL 
 *   SELECT PASSTHROUGH ( 'NATIVE SQL') FROM fact GROUP BY..
 *   SELECT DA.* FROM PASSTHROUGH ('SELECT ... FROM CUSTOMERS') DA
 */
public class ParsedNativeExpression {
    private ParameterizedString parameterizedString;
    private String dataSourceID;
    private Source source;
    
    public ParsedNativeExpression(String dataSourceID, String nativeExpressionString) throws AnalyserParseException {
        this.dataSourceID = dataSourceID;
        // The native string is parsed at construction; a parse failure throws
        // AnalyserParseException, so no object is built.
        this.parameterizedString = new ParameterizedString(nativeExpressionString);
    }

    
    /**
     * Used only by duplicate, which sets every field itself.
     */
    private ParsedNativeExpression() {
    }
    
    /**
     * returns the dataSourceID
     */
    public String getDataSourceID() {
        return this.dataSourceID;
    }
    
    /**
     * returns the unparsed native expression string
     */
    public String getNativeExpressionString() {
        return parameterizedString.getUnParsedString();
    }
    
    
    public StringBuilder bind(String[] args) {
        return  parameterizedString.bind(args);
    }
    
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        
        buffer.append(dataSourceID);
        buffer.append(", '");
        buffer.append(parameterizedString.getUnParsedString());
        buffer.append("'");
        return buffer.toString();
    }

    /**
     * returns a new copy of this object
     */
    ParsedNativeExpression duplicate () {
        ParsedNativeExpression duplicate = new ParsedNativeExpression();
        // The parameterized string is cloned; the data source ID and source are shared with the
        // copy.
        duplicate.parameterizedString = (ParameterizedString) this.parameterizedString.clone();
        duplicate.dataSourceID = this.dataSourceID;
        duplicate.source = this.source;
        return duplicate;
    }
    
    
    public boolean equals(Object obj) {

        if ( !(obj instanceof ParsedNativeExpression) ) {
            return false;
        }
        
        ParsedNativeExpression other = (ParsedNativeExpression) obj;

        // check data source
        if ( dataSourceID.equals(other.getDataSourceID()) != true ) {
            return false;
        }
            
        // data sources match, compare the expression strings
        if ( parameterizedString.getUnParsedString().equals(other.parameterizedString.getUnParsedString()) != true ) {
            return false;
        } else {
            return true;
        }
    }
       
    public int hashCode() {     
        // Hashes the ParameterizedString object while equals compares its unparsed string.
        return parameterizedString.hashCode() ^ dataSourceID.hashCode();
    }

    public int getBindingArgumentCount() {
        return parameterizedString.getParameterCount();
    }


    public Source getSource() {
        return source;
    }


    public void setSource(Source source) {
        this.source = source;
    }


}
