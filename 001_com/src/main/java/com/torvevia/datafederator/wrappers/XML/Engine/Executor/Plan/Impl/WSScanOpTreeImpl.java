/*
 * Scan operator for a web-service table. The constructor sets up an XResultSetFactory over a pull
 * parser. open builds the result set from the inherited key and column paths and gets an input
 * stream list from a web-service connection node made from the table, metadata and parameters. It
 * then opens the result set on the first stream with the connection's data encoding. Parameters
 * are read in open, so setParameters has to be called first for them to take effect.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.Connection.ConnectionInfoNodeFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLMetaData;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.InputStreamList;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.XMLInputStreamListFactory;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.WSScanOpTree;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.DataAccessManager;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XResultSetFactory;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WSScanOpTreeImpl extends AbstractScanOpTreeImpl implements
                WSScanOpTree {

        private XMLMetaData xmm;
        // this is a map name->value
        private Map parameters;
        private DataAccessManager dam;

        public WSScanOpTreeImpl(String tableName, XMLMetaData xmm,
                        DataAccessManager dam) throws XMLException {
                super(tableName);
                this.dam = dam;
                this.xmm = xmm;
                // Starts the inherited paths map empty; the table name is set again on the
                // inherited field.
                this.paths = new HashMap();
                this.tableName = tableName;

                try {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        XmlPullParser parser = factory.newPullParser();
                        // The factory keeps this parser, and result sets created in open read
                        // through it.
                        this.rsFactory = new XResultSetFactory(parser);
                }
                catch (XmlPullParserException e) {
                        throw XMLExceptionFactory.xmlParseError(e.getLocalizedMessage());
                }
        }

        /**
         * Builds a result set with a limit argument of 5, then fetches the input streams, and only
         * then opens the result set on a stream.
         */
        public void open() throws XMLException {

                // create xresultset
                this.xrs = this.rsFactory.createRS(this.keyPath, this.columnPaths,
                                null, 5);

                // Kept in the field, so close releases it.
                this.isl = XMLInputStreamListFactory
                                .getInputStreamList(ConnectionInfoNodeFactory
                                                .createWSConnectionInfoNode(this.cin, this.xmm, this.tableName,
                                                                this.parameters));
                this.dam.getDataStreamList(this.tableName, this.parameters,
                                this.xmm);

                // open
                if (isl != null) {
                        // With a null stream list, xrs is created but never opened.
                        isl.open();
                        // Only the first stream is opened here; when the list has no streams, the
                        // result set stays unopened.
                        if (isl.hasMoreStreams()) {
                                try {
                                        this.xrs.open(isl.getNextStream(), this.cin.getDataEncoding());
                                }
                                catch (WrapperException e) {
                                        // A wrapper failure while opening the result set is
                                        // rethrown as XMLException with the same message.
                                        throw XMLExceptionFactory
                                                        .errorWrapperException(e.getLocalizedMessage());
                                }

                        }
                }

        }

        /**
         * The map goes from parameter name to value and is read by open when it builds the
         * connection node.
         */
        public void setParameters(Map parameters) {
                this.parameters = parameters;
        }

}
