/*
 * Projects rows from the first child operator onto a chosen list of column names, and reports the
 * table and column paths that its children supply for those columns. Columns are kept as plain
 * strings, either bare or as "table.column", and the paths and types maps use the "table.column"
 * form as keys. Each call to next() pulls one child tuple, copies its slot 0 and then looks up
 * each column by name. getAllPaths checks each child's type string, recurses into joins and
 * projections, and keeps only the tables that supply a path for one of the columns; getMaxScanPath
 * then uses PathTools to choose one table from that result. open() and close() visit children in
 * the same order and stop after the first SCAN child.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.ResultSet.Impl.NamedXTupleImpl;
import com.torvevia.datafederator.wrappers.XML.Commons.ResultSet.NamedXTuple;
import com.torvevia.datafederator.wrappers.XML.Engine.Exception.EngineExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ProjectionOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SJoinOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ScanOpTree;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.Tools.PathTools;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class contains all methods needed to execute a projection operator. It
 * inherits attributes and methods from SQLOpTreeImpl and implements
 * ProjectionOpTree interface.
 * 
 */
public class ProjectionOpTreeImpl extends SQLOpTreeImpl  implements ProjectionOpTree {
 
  /** List of variables */
  private List variables = new LinkedList();
  
  /**
   * Maps a "table.column" key to its path string; getTextPaths reads it in the order of the
   * variables list.
   */
  private Map paths = new LinkedHashMap();
  
  /**
   * Maps the same "table.column" keys to type strings, filled by setVariableType.
   */
  private Map types = new LinkedHashMap();
    
  /** 
   * Default constructor
   */
  public ProjectionOpTreeImpl() {
          
  }
  
  /**
   * Stores the name exactly as given; path lookups and tuple lookups later use this exact string,
   * so a bare name only matches a key that is also bare.
   */
  public void addVariable(String columnName) {
      this.variables.add(columnName);
  }

  /**
   * Stores the name as "table.column", for example ("id", "book") becomes "book.id", which is the
   * same form setVariablePath uses for its keys.
   */
  public void addVariable(String columnName, String tableName) {
      this.variables.add(tableName + "." + columnName);
  }
  
  /**
   * The key is built as table + "." + column, so it matches the entries added by
   * addVariable(columnName, tableName).
   */
  public void setVariablePath(String variableTable, String variableName, String path) {
      this.paths.put(variableTable + "." + variableName, path);
  }
  
  public void setVariableType(String variableTable, String variableName, String type) {
      this.types.put(variableTable + "." + variableName, type);
  }

  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl.SQLOpTreeImpl#getType()
   */
  public String getType() {
      // Parent operators compare this tag with string literals to decide which cast to use on this
      // child.
      return "PROJECTION";
  }
  

  
  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl.SQLOpTreeImpl#clearChildren()
   */
  public void clearChildren() {
      // Overrides the base version, which sets the list to null, so addChild still works after the
      // children are cleared.
      this.children = new LinkedList();
  }

  
  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ProjectionOpTree#getVariables()
   */
  public List getVariables() {
      // Returns the field itself, so any change a caller makes to the list changes the columns
      // this operator projects.
      return this.variables;
  }

  
  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree#open()
   */
  public void open() throws XMLException {
      // Opens children in order and returns right after opening the first SCAN child, so any
      // children after it are never opened; close() follows the same rule.
      for(int i = 0; i < this.children.size(); i++) {
          ((SQLOpTree)this.children.get(i)).open();
          // The cast requires every child to extend SQLOpTreeImpl.
          if ("SCAN".equals(((SQLOpTreeImpl)this.children.get(i)).getType())) {
              return;
          }
      }
      
  }
  
  /**
   * Returns one entry per variable, in list order, with null where no path was stored; for
   * example, variables [book.id, book.title] with only book.id set give ["<path of book.id>",
   * null].
   */
  public String[] getTextPaths() {
      String paths[] = null;
      List ps = new LinkedList();
      for( int j = 0; j < this.variables.size(); j++) {
          String variableName = (String)this.variables.get(j);
          ps.add(this.paths.get(variableName));
      }
      paths = (String[]) ps.toArray(new String[ps.size()]);
      return paths;      
      
  }

  
  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree#next()
   */
  public XTuple next() throws XMLException {
     // Only child 0 is ever read; i is fixed at 0.
     int i = 0;
     if ( i < this.children.size() ) {
        // The child must return a NamedXTuple, because each column is looked up by name on it.
        NamedXTuple t = (NamedXTuple)((SQLOpTree)this.children.get(i)).next();
        if ( t == null) {
           return null;
        } else {
           // The array is one longer than the variable list: slot 0 copies the child's slot 0 by
           // position and slots 1..n hold the variables, so 2 variables give an array of length 3.
           Object[] values = new Object[this.variables.size() + 1];
          try {
            values[0] = t.getValue(0);
           }
           catch (WrapperException e) {
              EngineExceptionFactory.invalidTupleValueException(new Integer(i).toString());
          }
            for (int j = 0; j < variables.size(); j++) {
               // Looks up the value under the variable string itself, so the string must match a
               // column name in the child tuple.
               values[j+1] = t.getValue((String)variables.get(j));
            }
            // The name array holds only the variables, which is one entry fewer than the value
            // array.
            return (XTuple) new NamedXTupleImpl(values, (String[]) this.variables.toArray(new String[this.variables.size()]));
         }
     } 
     // Reached only when there are no children.
     return null;
  }

  
  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree#close()
   */
  public void close() {
      // Children are closed in the same order open() opened them, stopping after the first SCAN
      // child.
      for(int i = 0; i < this.children.size(); i++) {
          ((SQLOpTree)this.children.get(i)).close();
          if ("SCAN".equals(((SQLOpTreeImpl)this.children.get(i)).getType())) {
              return;
          }
      }
      
  }
  
  
  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ProjectionOpTree#getAllPaths()
   */
  public Map getAllPaths() {
      // Builds a map from table name to an inner map of variable to path, plus the table's own
      // name mapped to its table path; a child adds an entry only if it supplies a path for at
      // least one variable, and the result is empty if none does.
      SQLOpTree child = null;
      Map paths = new LinkedHashMap();
      Map childPaths = null;
      Map toAddPaths = null;
      Iterator it = null;
      String variableName = null;
      String childName = null;
      String childPath = null;
      for (int i = 0; i < this.children.size(); i++) {
          child = (SQLOpTree)this.children.get(i);
          // A new inner map is made per child, not per table, so when one child yields several
          // matching tables, every key added for that child points to the same growing map.
          toAddPaths = new LinkedHashMap();
          // For an SJOIN child, any matching inner table is stored under the child's max-scan
          // table name and path, so several matching tables end up under one key.
          if ("SJOIN".equals(child.getType())) {
              Map allChildPaths = ((SJoinOpTree)child).getAttributePaths();
              it = allChildPaths.keySet().iterator();
              while (it.hasNext()) {
                  childPaths = (Map)allChildPaths.get(it.next());
                  boolean added = false;
                  for (int j = 0; j < this.variables.size(); j++) {
                      variableName = (String)this.variables.get(j);
                      if (childPaths.get(variableName) != null) {
                          toAddPaths.put(variableName, childPaths.get(variableName));
                          added = true;
                      }
                  }
                  if (added) {
                      // getMaxScanPath is called twice here, and each call recomputes it over the
                      // whole subtree.
                      childName = ((SJoinOpTree)child).getMaxScanPath()[0];
                      childPath = ((SJoinOpTree)child).getMaxScanPath()[1];
                      toAddPaths.put(childName, childPath);
                      paths.put(childName, toAddPaths);
                  }
              }
          } else if ("SCAN".equals(child.getType())) {
              childPaths = ((ScanOpTree)child).getTextPaths();
              boolean added = false;
                  for (int j = 0; j < this.variables.size(); j++) {
                      variableName = (String)this.variables.get(j);
                      if (childPaths.get(variableName) != null) {
                          toAddPaths.put(variableName, childPaths.get(variableName));
                          added = true;
                      }
                  }
              if (added) {
                  childName = ((ScanOpTree)child).getTable();
                  childPath = ((ScanOpTree)child).getTablePath();
                  toAddPaths.put(childName, childPath);
                  paths.put(childName, toAddPaths);
              }
          } else if ("SLOJ".equals(child.getType())) {
               Map tablesPaths = ((SLojOpTreeImpl)child).getAllPaths();
               String tableName = null;
               String tablePath = null;
               it = tablesPaths.keySet().iterator();
               while (it.hasNext()) {
                   tableName = (String)it.next();
                   childPaths = (Map)tablesPaths.get(tableName);
                   boolean added = false;
                   for (int j = 0; j < this.variables.size(); j++) {
                       variableName = (String)this.variables.get(j);
                       if (childPaths.get(variableName) != null) {
                           toAddPaths.put(variableName, childPaths.get(variableName));
                           added = true;
                       }
                   }
                   if (added) {
                       tablePath = (String)childPaths.get(tableName);
                       toAddPaths.put(tableName, tablePath);
                       paths.put(tableName, toAddPaths);
                   }
               }
           }
           else if ("PROJECTION".equals(child.getType())) {
               Map tablesPaths = ((ProjectionOpTree)child).getAllPaths();
               String tableName = null;
               String tablePath = null;
               it = tablesPaths.keySet().iterator();
               while (it.hasNext()) {
                   tableName = (String)it.next();
                   childPaths = (Map)tablesPaths.get(tableName);
                   boolean added = false;
                   for (int j = 0; j < this.variables.size(); j++) {
                       variableName = (String)this.variables.get(j);
                       if (childPaths.get(variableName) != null) {
                           toAddPaths.put(variableName, childPaths.get(variableName));
                           added = true;
                       }
                   }
                   if (added) {
                       tablePath = (String)childPaths.get(tableName);
                       toAddPaths.put(tableName, tablePath);
                       paths.put(tableName, toAddPaths);
                   }
               }
          }
      }
      // The map is a LinkedHashMap, so its keys keep the order of the children, and getMaxScanPath
      // depends on that order.
      return paths;
  }

  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ProjectionOpTree#getMaxScanPath()
   */
  public String[] getMaxScanPath() {
      // Returns null when getAllPaths is empty; otherwise it returns {tableName, tablePath} for
      // the table that wins the pairwise PathTools comparisons.
      String[] res = null;
      Map localPaths = getAllPaths();
      Iterator it = localPaths.keySet().iterator();
      if (it.hasNext()) {
          String maxName = (String)it.next();
          // Each table's own path is read from its inner map under the table's own name.
          String maxPath = (String)((Map)localPaths.get(maxName)).get(maxName);
          String tempName = null;
          String tempPath = null;
          int k = -1;
          while (it.hasNext()) {
              k = -1;
              tempName = (String)it.next();
              tempPath = (String)((Map)localPaths.get(tempName)).get(tempName);
              // The current pick is always passed at index 0; a result of 1 switches to the later
              // table, and any other result keeps the earlier one, so ties go to the table seen
              // first.
              k = PathTools.getLongestPathsIndice(new String[] {maxPath, tempPath});
              if (k == 1) {
                  maxName = tempName;
                  maxPath = tempPath;
              }
          }
          res = new String[] {maxName, maxPath};
      }
      return res;
  }
  


 


   
   
}
