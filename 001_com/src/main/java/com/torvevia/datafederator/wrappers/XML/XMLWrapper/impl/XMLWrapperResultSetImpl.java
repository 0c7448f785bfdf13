/*
 * Streams rows of an XTable out of one XML input or a sequence of inputs. Opening with a stream
 * list opens the list, keeps it, and opens its first stream. next then walks the tuples of the
 * current stream; when they run out, it opens the next stream with the same encoding and bumps the
 * table's file ID and stream name before it continues. Values are read only as strings, cut at a
 * fixed limit; every other typed getter throws, and supportsConversions returns false.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.InputStreamList;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XMLWrapperResultSet;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable;
import com.torvevia.datafederator.wrappers.XML.metadata.XMLWrapperResultSetMetaDataImpl;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XResultSet;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class XMLWrapperResultSetImpl implements XMLWrapperResultSet
{

  private XTable xtable;
  private XResultSet xrs;
  /**
   * Tuple last returned by next; getString reads from it.
   */
  private XTuple current;
  private boolean wasnull;
  private boolean opened;
  /**
   * Remains null after opening a single stream, so next then ends when that stream's tuples run
   * out.
   */
  private InputStreamList isl;
  private String overallEncoding;
  
  public XMLWrapperResultSetImpl(XTable xtable) {
    this.xtable = xtable;
    wasnull = false;
    opened = false;
    isl=null;
  }
  public void open(InputStream is, String encoding) throws WrapperException {
    // A fresh XResultSet is made per stream, so moving to the next input discards the previous
    // one's state.
    xrs = xtable.createResultSet(); 
    overallEncoding = encoding;
    xrs.open(is, encoding);    
    opened = true;
  }  
  public boolean next() throws WrapperException {
    if (!opened){
      throw new WrapperException ("ResultSet not initilized");
    }
    if (xrs.hasNext()){
      current = xrs.next();
      wasnull = false;
      return true;
    } else if (isl!=null && isl.hasMoreStreams()) {
      open(isl.getNextStream(),overallEncoding);
      // The file ID is advanced only for streams after the first; the first stream keeps the
      // table's starting ID.
      xtable.incrementFileID();
      xtable.setCurrentStreamName(isl.getCurrentStreamName());
      return next();
    } else
    return false;
  }

  public boolean wasNull() throws WrapperException {
    return wasnull;
  }

  public String getString(int columnIndex) throws WrapperException {
   if (!opened){
      throw new WrapperException ("ResultSet not initilized");
    }
   Object value = current.getValue(columnIndex);
   if (value ==null){
     wasnull = true;
     return null;
   } else {
     wasnull = false;
     // Values shorter than MappingConstants.MAXSIZESTRING are returned whole; longer ones keep
     // their first MAXSIZESTRING characters, and ones of exactly that length pass through
     // substring unchanged.
     if (value.toString().length()<MappingConstants.MAXSIZESTRING) return value.toString();
     return value.toString().substring(0,MappingConstants.MAXSIZESTRING);
   }
  }

  public boolean getBoolean(int columnIndex) throws WrapperException {    
    throw new WrapperException ("XMLWrapper: Wrong Data Type");
  }

  public int getInt(int columnIndex) throws WrapperException {
    throw new WrapperException ("XMLWrapper: Wrong Data Type");
  }

  public double getDouble(int columnIndex) throws WrapperException {
    throw new WrapperException ("XMLWrapper: Wrong Data Type");
  }

  public BigDecimal getBigDecimal(int columnIndex) throws WrapperException {
    throw new WrapperException ("XMLWrapper: Wrong Data Type");
  }

  public InputStream getBinaryStream(int columnIndex) throws WrapperException {
    throw new WrapperException ("XMLWrapper: Wrong Data Type");
  }

  public Blob getBlob(int columnIndex) throws WrapperException {
    throw new WrapperException ("XMLWrapper: Wrong Data Type");
  }

  public Timestamp getTimestamp(int columnIndex) throws WrapperException {
    throw new WrapperException ("XMLWrapper: Wrong Data Type");
  }

  public Date getDate(int columnIndex) throws WrapperException {
    throw new WrapperException ("XMLWrapper: Wrong Data Type");
  }

  public Time getTime(int columnIndex) throws WrapperException {
    throw new WrapperException ("XMLWrapper: Wrong Data Type");
  }

  public WrapperWarning getWarnings() throws WrapperException {
    return null;
  }

  
  public void close() {
    opened=false;
    xtable = null;
      // An XMLException from closing the underlying result set is swallowed.
      try {
        xrs.close();
      } catch (XMLException e) {
        // ignore  
      }
  }

  public void open(InputStreamList isl, String encoding) throws WrapperException{
    isl.open();
    // An empty list leaves the result set unopened, so next and getString then throw the
    // not-initialized exception.
    if (isl.hasMoreStreams()){
      this.isl= isl;
      open(isl.getNextStream(),encoding);
      xtable.setCurrentStreamName(isl.getCurrentStreamName());
    } 
  }
  /**
   * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#getMetaData()
   */
  public WrapperResultSetMetaData getMetaData() throws WrapperException {
    if (!opened) 
      throw new WrapperException ("ResultSet not initilized");
      return new XMLWrapperResultSetMetaDataImpl(xtable);
    
  }
  /**
   * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#isClosed()
   */
  public boolean isClosed() {
    // Also true before the first open.
    return !opened;
  }

  public boolean supportsConversions() throws WrapperException {    
    return false;
  }
  
}
