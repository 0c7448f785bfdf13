/*
 * Combines two child operators row by row: each next() pulls one tuple from child 0 and one from
 * child 1, and either joins them into a ComposedNamedXTuple or returns whichever one is not null.
 * It also reports path data for planning: getAttributePaths merges the per-table path maps of both
 * sides, and getMaxScanPath uses PathTools to choose between the table paths of the two sides.
 * Children are handled by their type string, and only the children at indexes 0 and 1 are read by
 * next() and the path methods.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.ResultSet.ComposedNamedXTuple;
import com.torvevia.datafederator.wrappers.XML.Commons.ResultSet.NamedXTuple;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ProjectionOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SJoinOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ScanOpTree;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.Tools.PathTools;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * This class contains all methods needed to execute a simple join operator. It
 * inherits attributes and methods from SQLOpTreeImpl and implements
 * SJoinOpTree interface.
 * 
 */
public class SJoinOpTreeImpl extends SQLOpTreeImpl implements SJoinOpTree {

    /**
     * Default constructor
     */
    public SJoinOpTreeImpl() {

    }

    /**
     * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree#open()
     */
    public void open() throws XMLException {
        // Opens every child; unlike the projection, it does not stop after a SCAN child.
        for (int i = 0; i < this.children.size(); i++) {
            ((SQLOpTree) this.children.get(i)).open();
        }
    }

    /**
     * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl.SQLOpTreeImpl#getType()
     */
    public String getType() {
        // Parent operators check this tag before casting to SJoinOpTree.
        return "SJOIN";
    }

    /**
     * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl.SQLOpTreeImpl#clearChildren()
     */
    public void clearChildren() {
        // Keeps a fresh empty list instead of the base class's null, so children can be added
        // again.
        this.children = new LinkedList();
    }

    /**
     * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree#close()
     */
    public void close() {
        // Closes every child in order.
        for (int i = 0; i < this.children.size(); i++) {
            ((SQLOpTree) this.children.get(i)).close();
        }

    }

    /**
     * Gives next tuple
     * 
     * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree#next()
     */
    public XTuple next() throws XMLException {
        // Both children are advanced on every call, so the nth left tuple is always paired with
        // the nth right tuple.
        NamedXTuple leftT = (NamedXTuple) ((SQLOpTree) this.children.get(0))
                .next();
        NamedXTuple rightT = (NamedXTuple) ((SQLOpTree) this.children.get(1))
                .next();

        // When both sides are exhausted, rightT is null and so is the result, which marks the end
        // of the rows.
        if (leftT == null) {
            return (XTuple) rightT;
        } else if (rightT == null) {
            return (XTuple) leftT;
        } else {
            return new ComposedNamedXTuple(leftT,rightT);
        }
    }

    /**
     * Returns a map from table name to an inner map of column paths that also holds the table's
     * own path under its name; the left side's map is filled first and the right side is then
     * merged in.
     */
    public Map getAttributePaths() {
        SQLOpTree left = (SQLOpTree) this.children.get(0);
        Map leftPaths = null;
        if ("SJOIN".equals(left.getType())) {
            leftPaths = ((SJoinOpTree) left).getAttributePaths();
        } else if ("SCAN".equals(left.getType())) {
            String tableName = ((ScanOpTree) left).getTable();
            String tablePath = ((ScanOpTree) left).getTablePath();
            Map paths = ((ScanOpTree) left).getTextPaths();
            // Stores the table path under the table name, which is the key that
            // ProjectionOpTreeImpl.getAllPaths later reads.
            paths.put(tableName, tablePath);
            leftPaths = new LinkedHashMap();
            leftPaths.put(tableName, paths);
        } else if ("PROJECTION".equals(left.getType())) {
            leftPaths = ((ProjectionOpTree) left).getAllPaths();
        }
        SQLOpTree right = (SQLOpTree) this.children.get(1);
        Map rightPaths = null;
        if ("SJOIN".equals(right.getType())) {
            rightPaths = ((SJoinOpTree) right).getAttributePaths();
        } else if ("SCAN".equals(right.getType())) {
            String tableName = ((ScanOpTree) right).getTable();
            String tablePath = ((ScanOpTree) right).getTablePath();
            Map paths = ((ScanOpTree) right).getTextPaths();
            paths.put(tableName, tablePath);
            rightPaths = new LinkedHashMap();
            rightPaths.put(tableName, paths);
        } else if ("PROJECTION".equals(right.getType())) {
            rightPaths = ((ProjectionOpTree) right).getAllPaths();
        }
        // A table name that appears on both sides keeps the right side's inner map.
        leftPaths.putAll(rightPaths);
        return leftPaths;

    }

    public String[] getMaxScanPath() {
        SQLOpTree left = (SQLOpTree) this.children.get(0);
        String leftPath = null;
        String leftTableName = null;
        if ("SJOIN".equals(left.getType())) {
            // getMaxScanPath is evaluated twice, and each call recomputes it over the left
            // subtree.
            leftPath = ((SJoinOpTree) left).getMaxScanPath()[1];
            leftTableName = ((SJoinOpTree) left).getMaxScanPath()[0];
        } else if ("SCAN".equals(left.getType())) {
            leftPath = ((ScanOpTree) left).getTablePath();
            leftTableName = ((ScanOpTree) left).getTable();
        } else if ("PROJECTION".equals(left.getType())) {
            leftPath = ((ProjectionOpTree) left).getMaxScanPath()[1];
            leftTableName = ((ProjectionOpTree) left).getMaxScanPath()[0];
        }
        SQLOpTree right = (SQLOpTree) this.children.get(1);
        String rightPath = null;
        String rightTableName = null;
        if ("SJOIN".equals(right.getType())) {
            rightPath = ((SJoinOpTree) right).getMaxScanPath()[1];
            rightTableName = ((SJoinOpTree) right).getMaxScanPath()[0];
        } else if ("SCAN".equals(right.getType())) {
            rightPath = ((ScanOpTree) right).getTablePath();
            rightTableName = ((ScanOpTree) right).getTable();
        } else if ("PROJECTION".equals(right.getType())) {
            rightPath = ((ProjectionOpTree) right).getMaxScanPath()[1];
            rightTableName = ((ProjectionOpTree) right).getMaxScanPath()[0];
        }

        // A result of 0 keeps the left side; any other value selects the right side.
        int i = PathTools.getLongestPathsIndice(new String[] { leftPath,
                rightPath });
        if (i == 0) {
            return new String[] { leftTableName, leftPath };
        } else {
            return new String[] { rightTableName, rightPath };
        }

    }

}
