/*
 * Walks a query operation tree bottom-up and checks its scans, projections and selections against
 * the XML metadata. validate visits children before their parent, so each SCAN node records its
 * table in tables and itself in tmpScanTree before any PROJECTION or SELECTION above it is
 * handled. Projection variables are looked up as column paths in the metadata. Under the "ws"
 * protocol, a selection's bind variables are handed to the last scan seen. The tables list and
 * tmpScanTree belong to the instance and are not reset between validate calls.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Impl;

import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLMetaData;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.PredicateOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ProjectionOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ScanOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.WSScanOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.SQLAnalyser;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.DataAccessManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SQLAnalyserImpl implements SQLAnalyser {

    private XMLMetaData metaData = null;
    private List tables = null; //used to store all the table names appearing in the SQLOperationTree
    private DataAccessManager dam = null;
    /**
     * The most recent SCAN node visited; a later SELECTION node passes its bind variables to it.
     */
    private ScanOpTree tmpScanTree = null;
    
    public SQLAnalyserImpl(XMLMetaData metaData, DataAccessManager dataAccessManager) {
        this.metaData = metaData;
        tables = new LinkedList();
        this.dam = dataAccessManager;
    }

    public void validate(SQLOpTree queryOpTree) {
        List children = queryOpTree.getChildren();
        for(int i=0; i<children.size(); i++) {
            validate((SQLOpTree) children.get(i));
        }

        String type = queryOpTree.getType();

        if("PROJECTION".equals(type)) {
            ProjectionOpTree pot = (ProjectionOpTree) queryOpTree;
            List vars = pot.getVariables();
            for(int i=0; i<vars.size(); i++) {
                // Splits on a literal dot, so "A.A1" gives table "A" and column "A1", which the
                // else branch looks up directly.
                String[] parts = ((String)vars.get(i)).split("\\.");
                String[] conf = null;
                if (null == parts[0]) { //if we don't have anything before the dot, we have to search in each table
                    // The first table, in scan order, whose metadata knows the column wins; with
                    // no match conf stays null.
                    for(int j=0; j<tables.size(); j++) {
                        conf = getColumnConfFromMetaDatas((String) tables.get(j), parts[1]);
                        if(conf != null) {
                            break;
                        }
                    }
                }
                else { //for sure we know the tableName
                    conf = getColumnConfFromMetaDatas(parts[0], parts[1]);
                }
            }
        }

        else if("SCAN".equals(type)) {
            ScanOpTree sot = (ScanOpTree) queryOpTree;
            // Overwritten by every scan, so with several scans a selection binds to the one
            // visited last before it.
            tmpScanTree = sot;
            String tableName = sot.getTable();
            if(tableName != null) {
                // Names are appended in visit order and duplicates are kept.
                tables.add(tableName);
                // Null when the metadata has no path for the table.
                String[] conf = getTableConfFromMetaDatas(tableName); 
                if(conf != null) {
                    if (dam.getProtocol().equals("ws")){
                    }
                }
            }
        }
        else if("SELECTION".equals(type)) {
            PredicateOpTree pot = (PredicateOpTree) queryOpTree;
            Map m = pot.getBindVariables();
            // A selection visited before any scan has no scan to bind to and is skipped.
            if (tmpScanTree != null){
                if (dam.getProtocol().equals("ws")){
                    ((WSScanOpTree)tmpScanTree).setParameters(m);
                }
            }
        }
    }
    
    /**
     * Packs path, operation and first namespace into a three-element array, or returns null when
     * the table has no path; a table with a path must also have a non-null, non-empty namespace
     * array or this throws.
     */
    private String[] getTableConfFromMetaDatas(String tableName) {
        String path = metaData.getTablePath(tableName);
        String operation = metaData.getTableOperation(tableName);
        String[] namespace = metaData.getTableNamespace(tableName);

        if(path != null) {
            String[] rez = new String[3];
            rez[0] = path;
            rez[1] = operation;
            rez[2] = namespace[0];

            return rez;
        }
        
        return null;
    }

    /**
     * Returns a two-element array of the column path and a type slot that is always null here, or
     * null when the metadata has no path for the column.
     */
    private String[] getColumnConfFromMetaDatas(String tableName, String columnName) {
        String path = metaData.getColumnPath(tableName, columnName);
        String type = null;
        if(path != null) {
            String[] rez = new String[2];
            rez[0] = path;
            rez[1] = type;
            
            return rez;
        }

        return null;
    }
}
