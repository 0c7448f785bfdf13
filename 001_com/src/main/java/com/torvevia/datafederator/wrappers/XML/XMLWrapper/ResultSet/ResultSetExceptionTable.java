/*
 * Message texts for result set errors: an uninitialized result set, a wrong column index, a null
 * input stream and an XML parse failure.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet;

/** 
  *  The exception table of the result set
  *
  */

public class ResultSetExceptionTable {

   public static final String NOTINITIALIZED = "ResultSet not initilized";
   public static final String BADCOLUMNINDEX = "Wrong Column Index";
   public static final String NULLINPUTSTREAM = "The InputStream is NULL"; 
   public static final String XPPPARSEREXCEPTION = "XML Parse Exception";
   
}
