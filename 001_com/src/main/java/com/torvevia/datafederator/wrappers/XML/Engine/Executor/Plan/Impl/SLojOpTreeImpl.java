package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ProjectionOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SJoinOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SLojOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ScanOpTree;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.WritableXTuple;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class contains all methods needed to execute a simple left outer join.
 * It inherits attributes and methods from SQLOpTreeImpl and implements
 * SLojOpTree interface.
 * 
 */
public class SLojOpTreeImpl extends SQLOpTreeImpl implements SLojOpTree {

  /**
   * Index of the child that produced the last tuple; open resets it to -1 so the first non-null
   * child is accepted.
   */
  private int last;
  
  // For each table, a map from a checked id to the ids of its children.
  // When the value of a checked id is null, all its children are set to null.
  List<Map<Integer, List<Integer>>> nullableIDs = new LinkedList<Map<Integer, List<Integer>>>();

  
  /**
   * One list per table of {first, last} path-index pairs; modifyTuple clears the value slots for
   * these ranges.
   */
  List<List<int[]>> childPathRange = new LinkedList<List<int[]>>();

  /**
   * Default constructor
   */
  
  public SLojOpTreeImpl() {
      
  }
  
  /**
   * Adds the list of child ids for a table.
   * @param  id the identifer of the table.
   * @param plojNullableIDs the list of ids to nullable.
   */
  public void addNullableIDs(int id, Map<Integer, List<Integer>> plojNullableIDs) {
      // Inserts at position id, so ids must be added in increasing order from 0; an id greater
      // than the current size throws IndexOutOfBoundsException.
      nullableIDs.add(id, plojNullableIDs);
  }
  
  
  /**
   * Adds the path ranges for each table. For a table i, the range will contains
   * the path indexes of every child.
   * @param pathRange the path ranges of the children..
   */
  public void addChildPathRange(List<int[]> pathRange) {
      childPathRange.add(pathRange);
      
  }
  
   
  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl.SQLOpTreeImpl#clearChildren()
   */
  public void clearChildren() {
      this.children = new LinkedList();
  }
  
  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl.SQLOpTreeImpl#getType()
   */
  public String getType() {
      return "SLOJ";
  }
  
  
  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree#close()
   */
  public void close() {
    for( int i = 0; i < this.children.size(); i++) {
      ((SQLOpTree)this.children.get(i)).close();
    }
  }

  
  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree#next()
   */
  public XTuple next() throws XMLException {

    XTuple tmp = null;
    
    // Children are pulled in order; a child with index at least last is returned, and an earlier
    // child resets last and restarts the scan at 0.
    for (int i = 0; i < this.children.size(); i++) {
      if ((tmp = ((SQLOpTree)this.children.get(i)).next()) == null){
        
      }
      else if( last == i ) {        
        this.last = i;
        modifyTuple(i,(WritableXTuple)tmp);
        return tmp;
      }
      else if(last <= i ){
        this.last = i;
        modifyTuple(i,(WritableXTuple)tmp);
        return tmp;
      }
      else {
        if (i < this.children.size()){
          this.last = i;
          // Setting i to -1 makes the loop start again at child 0 after the increment.
          i = -1;
        }        
      }
      
    }
    // Null is returned only after a full pass in which every child returned null.
    return null;
  }

  
  /**
   * Clears slots a tuple from child id must not carry; tuple slots are path index + 1 because slot
   * 0 holds a separate leading value.
   */
  private void modifyTuple(int id, WritableXTuple tuple) throws XMLException {
    
    Integer toCheckID;
    Map<Integer, List<Integer>> toNullIDs;
    Iterator<Integer> it;
    if( nullableIDs.get(id) != null ) {
      toNullIDs = nullableIDs.get(id);

      it = toNullIDs.keySet().iterator();
      while (it.hasNext()) {
          toCheckID = it.next();
          try {
            // When the checked id is null, every dependent id is cleared too, e.g. checked id 2
            // reads slot 3 and dependent id 4 clears slot 5.
            if( tuple.getValue(toCheckID+1) == null ){
                  List<Integer> toChange = toNullIDs.get(toCheckID);
                  for (int i = 0; i < toChange.size(); i++) {                              
                      tuple.setValue(toChange.get(i)+1,null);
                 }
            }
          }
          catch (WrapperException e) {
              throw XMLExceptionFactory.errorWrapperException(e.getLocalizedMessage());              
          }
      }      
    }

    List<int[]> childRanges = childPathRange.get(id);
    // Clears the ranges of every later table: range {3,5} clears slots 4 through 6.
    for( int i = id + 1; i < childRanges.size(); i++ ) {
        int[] toMakeNull = childRanges.get(i);
        for( int j = toMakeNull[0] + 1; j <= toMakeNull[1] + 1; j++ ) {
            tuple.setValue(j, null);
        }    
    }
    
  }
 
  
  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree#open()
   */
  public void open() throws XMLException {
    this.last = -1;
    for( int i = 0; i < this.children.size(); i++) {
      ((SQLOpTree)this.children.get(i)).open();
    }
    
  }

  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SLojOpTree#getAllPaths()
   */
  public Map getAllPaths() {
      SQLOpTree child = null;
      Map paths = new LinkedHashMap();
      Map childPaths = null;      
      String childName = null;
      String childPath = null;
      for (int i = 0; i < this.children.size(); i++) {
          child = (SQLOpTree)this.children.get(i);
          if ("SJOIN".equals(child.getType())) {
              childPaths = ((SJoinOpTree)child).getAttributePaths();
              paths.putAll(childPaths);
          } 
          else if ("SCAN".equals(child.getType())) {
              childPaths = ((ScanOpTree)child).getTextPaths();
                  childName = ((ScanOpTree)child).getTable();
                  childPath = ((ScanOpTree)child).getTablePath();
                  childPaths.put(childName, childPath);
                  paths.put(childName, childPaths);
              
          } 
          else if ("SLOJ".equals(child.getType())) {
              paths.putAll(((SLojOpTreeImpl)child).getAllPaths());            
          }
          else if ("PROJECTION".equals(child.getType())) {
              paths.putAll(((ProjectionOpTree)child).getAllPaths());
          }
      }
      return paths;
  }






}
