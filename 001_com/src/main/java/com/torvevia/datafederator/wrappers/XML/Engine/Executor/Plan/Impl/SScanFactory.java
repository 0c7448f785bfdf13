/*
 * Builds structural scans that all read from one SharedXResultSet, created in the constructor over
 * a namespace-aware pull parser. Each createStructuralScan or createORStructuralScan call turns
 * its column description into parallel path and name arrays. It registers those arrays with a row
 * predicate through addEvaluator and wraps the returned evaluator id in an operator tree bound to
 * the same shared result set. Bindings and input stream listeners added here go to that shared
 * result set, so every scan made by one factory sees them.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLMetaData;
import com.torvevia.datafederator.wrappers.XML.Commons.ResultSet.SharedXResultSet;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.BoundVariable;
import com.torvevia.datafederator.wrappers.XML.Engine.Exception.EngineException;
import com.torvevia.datafederator.wrappers.XML.Engine.Exception.EngineExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.DataAccessManager;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.BasicPredicate;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.IntValueStore;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SScanFactory {

  /**
   * The result set shared by every scan this factory creates; each scan reads its own tuples from
   * it by the evaluator id that addEvaluator returned.
   */
  private SharedXResultSet sharedRS;
  
  /**
   * Creates the shared XResultSet that will be used by all scans.
   */
  public SScanFactory(DataAccessManager dam, XMLMetaData xmm, String tableName, Map bindings) throws EngineException {    
    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XmlPullParser parser = null;
      parser = factory.newPullParser();
      // Namespace processing is also switched on as a parser feature, on top of the factory flag
      // set above.
      parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
      this.sharedRS = new SharedXResultSet(parser, dam, xmm, tableName, bindings);       
     
    }
    catch (XmlPullParserException e) {
      // A parser setup failure is reported with the access manager's data pattern, not with the
      // parser's own message.
      throw EngineExceptionFactory.xmlParseException(dam.getDataPattern());
    }   
  }

  public SScanOpTreeImpl createStructuralScan(String tableName, String pkPath, Map attPaths, List<TupleValueComparator> fkIDs) throws XMLException {
    String [] paths = null;
    String [] names = null;
    
    // A null attribute map leaves both arrays null, and they are passed to addEvaluator as null.
    if (attPaths != null) {
      paths = new String [attPaths.size()];
      names = new String [attPaths.size()];
      
      int i = 0;
      // Both arrays are filled in the map's key iteration order, so names[i] names paths[i]; that
      // order depends on the Map implementation passed in.
      Iterator it = attPaths.keySet().iterator();
      while (it.hasNext()) {
        String name = (String) it.next();
        String path = (String) attPaths.get(name);
        paths[i] = path;
        names[i] = name;
        ++i;
      }     
    } 
    
    // The foreign-key comparators become this evaluator's row predicate, and the same list goes to
    // the operator tree as its tuple value predicate.
    BasicPredicate predicate = new SScanBasicPredicate(fkIDs);
    // The returned id is what the scan later passes to sharedRS.next to get only its own tuples.
    int id = this.sharedRS.addEvaluator(pkPath, paths, names, predicate);
    
    return new SScanOpTreeImpl(id, tableName, this.sharedRS, fkIDs);
  }

  public SScanOpTreeImpl createStructuralScan(String tableName, String pkPath, List<Column> columns, List<TupleValueComparator> conditions) throws XMLException {
    String [] paths = null;
    String [] names = null;
    
    if (columns != null) {
      paths = new String [columns.size()];
      names = new String [columns.size()];
      
      int i = 0;
      for ( Column c: columns ) {
        paths[i] = c.getPath();
        // This overload names columns by their qualified name, while the OR overload for column
        // lists uses the plain name.
        names[i] = c.getQualifiedName();
        ++i;
      }     
    } 
    
    BasicPredicate predicate = new SScanBasicPredicate(conditions);
    int id = this.sharedRS.addEvaluator(pkPath, paths, names, predicate);
    
    return new SScanOpTreeImpl(id, tableName, this.sharedRS, conditions);
  }

  public ORSScanOpTreeImpl createORStructuralScan(String tableName, String pkPath, Map attPaths, String[] orPaths, List<TupleValueComparator> fkIDs) throws XMLException {
    // attPaths and orPaths must both be non-null here, since their sizes are read to size the
    // arrays.
    int[] orIndices = new int[orPaths.length];
    String [] paths = new String [attPaths.size() + orPaths.length];
    String [] names = new String [attPaths.size() + orPaths.length];
    
    int i = 0;
    int keyId = 0;
    
    Iterator it = attPaths.keySet().iterator();
    while (it.hasNext()) {
      String name = (String) it.next();
      String path = (String) attPaths.get(name);
      paths[i] = path;
      names[i] = name;
      ++i;
    }
    
    // Key paths go after the attribute paths and get generated names. With 2 attributes, table T
    // and 2 orPaths, slots 2 and 3 hold the key paths named key:T:0 and key:T:1, and orIndices
    // becomes {2, 3}.
    for (int j = 0; j < orPaths.length; j++) {
      paths[i] = orPaths[j];
      names[i] = "key:" + tableName + ":" + keyId++;
      orIndices[j] = i;
      ++i;
    }

    // The predicate and the operator tree receive the same orIndices, the positions of the key
    // columns in the evaluator's arrays.
    BasicPredicate bp = new ORScanBasicPredicate(orIndices, fkIDs);
    int id = this.sharedRS.addEvaluator(pkPath, paths, names, bp);
    
    return new ORSScanOpTreeImpl(id, tableName, this.sharedRS, orIndices, fkIDs);
  }

  public ORSScanOpTreeImpl createORStructuralScan(String tableName, String pkPath, List<Column> columns, String[] orPaths, List<TupleValueComparator> conditions) throws XMLException {
    int[] orIndices = new int[orPaths.length];
    String[] paths = new String[columns.size() + orPaths.length];
    String[] names = new String[columns.size() + orPaths.length];
    
    int i = 0;
    int keyId = 0;
    
    for ( Column c: columns ) {
      paths[i] = c.getPath();
      // Plain column names here, unlike the qualified names in the non-OR list overload.
      names[i] = c.getName();
      ++i;
    }
    
    for (int j = 0; j < orPaths.length; j++) {
      paths[i] = orPaths[j];
      names[i] = "key:" + tableName + ":" + keyId++;
      orIndices[j] = i;
      ++i;
    }

    BasicPredicate bp = new ORScanBasicPredicate(orIndices, conditions);
    int id = this.sharedRS.addEvaluator(pkPath, paths, names, bp);
    
    return new ORSScanOpTreeImpl(id, tableName, this.sharedRS, orIndices, conditions);
  }

  /**
   * Bindings go to the shared result set, so they affect every scan reading from it.
   */
  public void addBindings(Map<String, BoundVariable> pbindings) {
    this.sharedRS.addBindings(pbindings);    
  }
  
  /**
   * Listeners are registered on the shared result set, not on a single scan.
   */
  public void addInputStreamListener(List<IntValueStore> valueStore) {
    this.sharedRS.addInputStreamListener(valueStore);    
  }
}
