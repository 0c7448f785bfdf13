/*
 * Scan node that reads tuples from XML input streams. open builds a fresh pull parser and
 * result-set factory, then creates a result set from keyPath, columnPaths and columnNames, gets
 * the connection's stream list and opens its first stream. next hands out tuples until the result
 * set runs dry, and close releases the result set and the stream list. The column arrays must be
 * filled by initColumns before open, because createRS reads them at that point.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.Connection.ReadOnlyConnectionInfoNode;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.InputStreamList;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.XMLInputStreamListFactory;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XResultSet;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XResultSetFactory;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AbstractScanOpTree  extends SQLOpTreeImpl

{

        /**
         * Replaced on every open, so each open parses with a new parser.
         */
        XResultSetFactory rsFactory;
        String keyPath = null;
        XResultSet xrs = null;
        /**
         * Parallel to columnNames: columnPaths[i] is the path for columnNames[i].
         */
        String []columnPaths = null;
        String []columnNames = null;
        ReadOnlyConnectionInfoNode cin;
        InputStreamList isl = null;
        /**
         * True only when a stream was actually opened; next and close check it before touching
         * xrs.
         */
        boolean opened;


        public AbstractScanOpTree (ReadOnlyConnectionInfoNode cin)
        {
                this.cin = cin;
        }

        public AbstractScanOpTree ()
        {
        }



        /**
         * A parser configuration failure is rethrown as an XML parse error. opened is reset so a
         * failed open leaves the node reading as empty.
         */
        private void initParser ()throws XMLException
        {
                try
                {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance ();
                        XmlPullParser parser = factory.newPullParser ();
                        rsFactory = new XResultSetFactory (parser);
                }
                catch (XmlPullParserException e)
                {
                        throw XMLExceptionFactory.errorXMLParse (e.getLocalizedMessage ());
                }
                opened = false;
        }

        /**
         * Must be called before next. Failures while creating the result set or opening the stream
         * are rethrown as data initialization errors.
         */
        public void open () throws XMLException
        {
                initParser ();
                try
                {
                        // False when the connection gives no stream list or an empty one; next
                        // then returns null at once.
                        opened = initAndOpenXResultSet ();
                }
                catch (WrapperException e)
                {
                        throw XMLExceptionFactory.dataInitializationError (e.getLocalizedMessage ());
                }
        }

        public XTuple next ()  throws  XMLException
        {
                // Without an opened stream the scan reads as empty, so an unopened xrs is never
                // touched.
                if (! opened) return null;
                try
                {
                        if (!xrs.hasNext())
                        	return null;
                        return xrs.next();

                }
                catch (WrapperException e)
                {
                        throw XMLExceptionFactory.dataInitializationError (e.getLocalizedMessage());
                }
        }

        /**
         * Marks the node closed and releases the result set, with its stream, and the stream
         * list.
         */
        public void close ()
        {
                try
                {
                        // An exception from closing the result set is dropped, so the stream list
                        // below is still closed.
                        if (opened) xrs.close ();
                }
                catch (XMLException e)
                {
                        // ignore
                }
                // The stream list is closed even when none of its streams was opened.
                if (isl != null) isl.close ();
                opened = false;
        }

        /**
         * Entries follow the map's key order, and the two arrays stay paired. For example, {"name"
         * -> "/a/name"} gives columnNames[0]="name" and columnPaths[0]="/a/name".
         */
        void initColumns (Map columnsData)
        {
                columnPaths = new String [columnsData.size()];
                columnNames = new String [columnsData.size()];
                int i = 0;
                for (Iterator it = columnsData.keySet().iterator();  it.hasNext();)
                {
                        String columnName = (String)it.next();
                        String columnPath = (String)columnsData.get(columnName);
                        columnPaths [i] = columnPath;
                        columnNames[i] = columnName;
                        i++;
                }
        }

        /**
         * Concatenates the maps in array order, keeping repeated names. Two maps with 2 and 1
         * entries give arrays of length 3, with the first map's columns first.
         */
        void initColumns (Map[] columnsData)
        {
                List columnsPathList = new LinkedList();
                List columnsNameList = new LinkedList();
                for (int j = 0; j < columnsData.length; j++)
                {

                        for (Iterator it = columnsData[j].keySet().iterator();  it.hasNext();)
                        {
                                String columnName = (String)it.next();
                                String columnPath = (String)columnsData[j].get(columnName);
                                columnsPathList.add(columnPath);
                                columnsNameList.add(columnName);
                        }
                }
                columnPaths = (String [])columnsPathList.toArray(new String[columnsPathList.size()]);
                columnNames = (String [])columnsNameList.toArray(new String[columnsNameList.size()]);



        }

        /**
         * Returns true only when the first stream of the list was opened with the connection's
         * data encoding. The result set is created even when no stream follows.
         */
        boolean initAndOpenXResultSet ()throws WrapperException
        {
                xrs = rsFactory.createRS (keyPath, columnPaths, columnNames);
                isl = XMLInputStreamListFactory.getInputStreamList (cin);
                if (isl != null)
                {
                        isl.open ();
                        if (isl.hasMoreStreams ())
                        {
                                xrs.open (isl.getNextStream(), cin.getDataEncoding());
                                return true;
                        }
                }
                return false;
        }

        /**
         * Drops the child list reference itself instead of emptying the list.
         */
        public void clearChildren()
        {
                children = null;
        }

}
