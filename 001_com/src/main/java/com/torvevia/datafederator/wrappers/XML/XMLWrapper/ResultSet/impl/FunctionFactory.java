/*
 * Builds an XFunction from text such as "count(T.col)". The text must be a single call with at
 * most one qualifier level. Only the name count is accepted, and it yields an XCountFunctionImpl
 * over the trimmed text between the parentheses. Any other shape or name raises the
 * not-supported-function error.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XFunction;
import com.sap.tracelog.TraceLog;

public class FunctionFactory {

    public static XFunction createFunction(String functionText, int index) throws XMLException {
       
        functionText = functionText.trim();
        
        // Letters and underscores only: "count( T.col )" matches with variable "T.col", and
        // "count()" matches with an empty variable. "count(*)" and "count(col1)" fall outside the
        // pattern and are rejected.
        String regEx = "[\\s]*[a-zA-Z_]+[\\s]*(\\()[\\s]*([a-zA-Z_]*[\\.])?[a-zA-Z_]*[\\s]*(\\))[\\s]*";
        
        if (functionText.matches(regEx)){
        
            TraceLog.S("Func text is:"+functionText);
            String    funcName   = functionText.substring(0,functionText.indexOf("(")).trim();
            String    variableName = functionText.substring(functionText.indexOf("(")+1,functionText.indexOf(")")).trim();

            TraceLog.S("Func name is:"+funcName);
            TraceLog.S("Variable name is:"+variableName);
            
            // Case-sensitive, so "COUNT(x)" passes the pattern but is rejected here.
            if ("count".equals(funcName)){
                return new XCountFunctionImpl(variableName);
            }   else {
                throw XMLExceptionFactory.errorNotSupportedFunction(funcName);
            }  

        } else {
        	TraceLog.S("No function matching:"+functionText);
            throw XMLExceptionFactory.errorNotSupportedFunction(functionText);
        }        

    }
}
