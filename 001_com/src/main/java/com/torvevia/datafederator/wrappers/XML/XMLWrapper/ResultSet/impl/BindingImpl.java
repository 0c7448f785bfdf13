/*
 * Parses one equality condition of the form [table.]attribute = constant. The constructor only
 * stores the text, so init must run before any getter is useful. init trims the text, removes
 * enclosing parentheses, splits it around "=" and splits any table qualifier off the attribute.
 * getCondition returns the text as init left it.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.sap.tracelog.TraceLog;

public class BindingImpl implements Binding {
    
    private String binding;
    private String attName;
    private String tableName;
    private String constant;
    
    public BindingImpl(String cond){
        binding = cond;
    }
    
    public void init() throws XMLException{
        binding = binding.trim();

        // Only one leading "(" and one trailing ")" are removed, so "((a = 1))" keeps its inner
        // pair.
        if (binding.startsWith("(")){
            binding = binding.substring(1);
        }
        if (binding.endsWith(")")){
           binding = binding.substring(0,binding.length()-1);
        }

        // Splits on "=" with any surrounding whitespace and needs exactly two parts: "a = 1"
        // passes, "a = b = c" gives three parts, and "a =" gives one because split drops the
        // trailing empty part.
        String regEx = "[\\s]*(=)[\\s]*";
        
        String[] parts = binding.split(regEx);
        
        if (parts.length!=2){
            throw XMLExceptionFactory.errorNotSupportedPredicate(binding);
        } else {
            // A dot after the first character marks a qualifier, so "T . col" gives table T and
            // attribute col; an unqualified name leaves tableName null.
            if (parts[0].indexOf(".")>0){
                String regExF = "[\\s]*(\\.)[\\s]*";
                String[] vals = parts[0].split(regExF);
                tableName = vals[0].trim();
                attName = vals[1].trim();
            } else {
                attName = parts[0].trim();
            }
            constant = parts[1].trim();
            TraceLog.S("Binding Attribute Name:"+attName);
            TraceLog.S("Binding Table Name:"+tableName);
            TraceLog.S("constant:"+constant);
        }
        
        
    }

    public String getAttributeName() {
        return attName;
    }

    public String getConstantAsString() {
        // Quotes are stripped whenever the constant contains a quote, so "'x'" becomes x. The
        // result replaces the stored constant, so
        // repeat calls see the stripped value.
        if (constant.indexOf("'")>=0){
            constant = constant.substring(constant.indexOf("'")+1,constant.lastIndexOf("'"));
        }
        return constant;
    }

    public String getTableName() {
        return tableName;
    }

    public String getCondition(){
        return binding; 
    }
}
