/*
 * Supplies the Connection Server wrapper through the WrapperFactory contract. One method hands
 * back a new CSWrapper built from the caller's node info, properties and bootstrap context. The
 * other returns a fixed, indented XML-style catalogue of the network layers the wrapper offers and
 * the databases each layer reaches. The catalogue is put together purely by string concatenation
 * from indentation constants and a few prebuilt fragments. The class keeps no mutable state and
 * imposes no order between its two methods. Its text layout depends on where the Constants.EOL
 * separator is placed between fragments, and the fragments do not all follow the same rule for
 * that.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.datafederator.server.util.Constants;
import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.Wrapper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperFactory;

import java.util.Properties;

/**
 * This class is responsible for creating the wrapper and returning the list of supported
 * network layers and databases
 */
public class CSWrapperFactory implements WrapperFactory {

    /**
     * One indentation step of four spaces, and the catalogue shows nesting depth by repeating it.
     * NetworkLayer tags sit at this level, one step below the unindented NetworkLayers root. The
     * deeper constants are built from this one, so changing it shifts every level at once. Being
     * public, these widths can be read from any class, so changing them may affect more than this
     * catalogue.
     */
    public static final String SINGLE_INDENT_SPACE = "    ";
    /**
     * Two steps (four plus four, so eight spaces), built when the class initialises. It indents
     * each Databases opening and closing tag inside a NetworkLayer.
     */
    public static final String DOUBLE_INDENT_SPACE = SINGLE_INDENT_SPACE + SINGLE_INDENT_SPACE;
    /**
     * Three steps (eight plus four, so twelve spaces), used to indent every Database entry,
     * whether it is written in line or comes from a prebuilt fragment.
     */
    public static final String TRIPLE_INDENT_SPACE = DOUBLE_INDENT_SPACE + SINGLE_INDENT_SPACE;

    /**
     * Shared pair of PostgreSQL entries spliced into both the JDBC and the ODBC lists, so editing
     * it changes both layers at once. Unlike the prebuilt layer blocks, it begins with
     * Constants.EOL plus twelve spaces and ends with no separator. That matches the in-line
     * entries, and every splice point is followed by Constants.EOL + TRIPLE_INDENT_SPACE before
     * the next Database tag. To add a third entry, append another EOL, indent and tag here, never
     * a trailing EOL. Otherwise the following separator would leave a blank line in both lists.
     */
    private static final String POST_GRE_SQL_LIST = Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"PostgreSQL 8\"/>"
            + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"PostgreSQL 9\"/>";

    /**
     * Complete OData layer block holding a single database. It follows the opposite convention to
     * POST_GRE_SQL_LIST: it starts directly with four spaces and no separator, and it ends with
     * Constants.EOL after the closing tag. In getWrapperInfo it is therefore preceded by an
     * explicit EOL and followed directly by SINGLE_INDENT_SPACE for the Simba JDBC layer. Its text
     * is five lines, each ending in the separator: the NetworkLayer tag at four spaces, Databases
     * at eight, the one Database at twelve, the closing Databases at eight and the closing
     * NetworkLayer at four.
     */
    private static final String ODATA_LIST = SINGLE_INDENT_SPACE + "<NetworkLayer name=\"OData\">" + Constants.EOL + DOUBLE_INDENT_SPACE + "<Databases>"
            + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Generic OData 2.0\"/>" + Constants.EOL + DOUBLE_INDENT_SPACE + "</Databases>"
            + Constants.EOL + SINGLE_INDENT_SPACE + "</NetworkLayer>" + Constants.EOL;

    /**
     * Complete DB2 CAE layer block listing eleven DB2 releases, laid out like ODATA_LIST with a
     * leading indent and a trailing separator. getWrapperInfo places it first, right after the
     * root tag and one separator. It then appends SINGLE_INDENT_SPACE directly, relying on the
     * trailing EOL here to start the JDBC layer on a new line. Several of these names also appear
     * in the JDBC and ODBC lists, and each layer keeps its own copy. A release offered through
     * more than one layer must therefore be added to each block separately.
     */
    private static final String DB2_CAE_LIST = SINGLE_INDENT_SPACE + "<NetworkLayer name=\"DB2 CAE\">" + Constants.EOL + DOUBLE_INDENT_SPACE + "<Databases>"
            + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"DB2 v9\"/>" + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"DB2 UDB v8\"/>"
            + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"DB2 10 for LUW\"/>" + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"DB2 10.5 for LUW\"/>" + Constants.EOL + TRIPLE_INDENT_SPACE
            + "<Database name=\"DB2 UDB for iSeries v5\"/>" + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"DB2 for i v6\"/>" + Constants.EOL + TRIPLE_INDENT_SPACE
            + "<Database name=\"DB2 for i v7\"/>" + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"DB2 UDB for z/OS v8\"/>" + Constants.EOL + TRIPLE_INDENT_SPACE
            + "<Database name=\"DB2 for z/OS v9\"/>" + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"DB2 10 for z/OS\"/>" + Constants.EOL + TRIPLE_INDENT_SPACE
            + "<Database name=\"DB2 for z/OS v11\"/>" + Constants.EOL + DOUBLE_INDENT_SPACE + "</Databases>" + Constants.EOL + SINGLE_INDENT_SPACE + "</NetworkLayer>" + Constants.EOL;

    /**
     * Creates a CSWrapper.
     */
    @Override
    public Wrapper getWrapper(InfoNode wrapperInfo, Properties nodeProps, BootstrapContext bootstrapContext) throws WrapperException {
        // Builds a new CSWrapper on every call and passes the node information, node properties
        // and bootstrap context straight to its constructor without inspecting them here. Nothing
        // is cached, so two calls give two distinct wrapper objects. Nothing here catches
        // exceptions, so anything the constructor throws reaches the caller unchanged.
        return new CSWrapper(wrapperInfo, nodeProps, bootstrapContext);
    }

    /**
     * This function provides the list of network layers along with the associated database
     */
    @Override
    public String getWrapperInfo() {
        // Returns the whole catalogue as one concatenated string. A NetworkLayers root holds
        // thirteen NetworkLayer elements in a fixed order: DB2 CAE, JDBC, ODBC, OLE DB, Oracle
        // OCI, Sybase CTL, JCO, BO OC, XML, Web Services, OData, Simba JDBC, Simba ODBC. Each
        // wraps a Databases list of Database name entries. In-line blocks put Constants.EOL before
        // each tag, while the two prebuilt layer blocks end with it, so moving a layer means
        // shifting its separator. Names are inserted verbatim without XML escaping, so an
        // ampersand or angle bracket must be written pre-escaped. The final closing tag has no
        // trailing separator.
        return "<NetworkLayers>" 
                + Constants.EOL + DB2_CAE_LIST

                + SINGLE_INDENT_SPACE + "<NetworkLayer name=\"JDBC\">" + Constants.EOL + DOUBLE_INDENT_SPACE + "<Databases>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"DB2 v9\"/>" + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"DB2 UDB v8\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"DB2 10 for LUW\"/>" + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"DB2 10.5 for LUW\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"DB2 10 for z/OS\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"DB2 for z/OS v11\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Generic JDBC datasource\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"GreenPlum 3\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"GreenPlum 4\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"HP Neoview\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Informix Dynamic Server 10\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Informix Dynamic Server 11\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Informix Dynamic Server 2000\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MaxDB 7.7\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS SQL Server 2005\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS SQL Server 2008\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS SQL Server 2012\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS SQL Server 2014\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MySQL 5\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Netezza Server\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Netezza Server 4\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Netezza Server 5\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Netezza Server 6\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Netezza Server 7\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"IBM Puredata (Netezza) Server 6\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"IBM Puredata (Netezza) Server 7\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Oracle 10\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Oracle 11\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Oracle Exadata\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Oracle 12\"/>"
                + POST_GRE_SQL_LIST + Constants.EOL + TRIPLE_INDENT_SPACE
                + "<Database name=\"Progress OpenEdge 10\"/>" + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Progress OpenEdge 11\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase Adaptive Server 15\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase Adaptive Server Enterprise 15\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase Adaptive Server Enterprise 15.5\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase Adaptive Server Enterprise 16.0\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase ASIQ 12\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase IQ 15\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase IQ 16\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase SQL Anywhere 10\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase SQL Anywhere 11\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase SQL Anywhere 12\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase SQL Anywhere 16\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Teradata 12\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Teradata 13\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Teradata 14\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Teradata 15\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"SAP HANA database 1.0\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"SAP High-Performance Analytic Appliance "
                + "(SAP HANA) 1.0\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Apache Hadoop HIVE\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Apache Hadoop Hive 0.7\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Apache Hadoop Hive 0.8\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Apache Hadoop Hive 0.9\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Apache Hadoop Hive 0.10\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Apache Hadoop Hive 0.12\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Cloudera Impala 1.0 Simba JDBC4\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Amazon EMR HIVE\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Amazon EMR Hive 0.7\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Amazon EMR Hive 0.8\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"HP Vertica 6.1\"/>"
                + Constants.EOL + DOUBLE_INDENT_SPACE + "</Databases>" + Constants.EOL + SINGLE_INDENT_SPACE + "</NetworkLayer>"

                + Constants.EOL + SINGLE_INDENT_SPACE + "<NetworkLayer name=\"ODBC\">" + Constants.EOL + DOUBLE_INDENT_SPACE + "<Databases>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Cloudera Impala 1.0 Simba ODBC\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"DB2 UDB for iSeries v5\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"DB2 for i v6\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"DB2 for i v7\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Excel Spreadsheet\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Generic ODBC datasource\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Generic ODBC3 datasource\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"GreenPlum 3\"/>" + Constants.EOL + TRIPLE_INDENT_SPACE
                + "<Database name=\"GreenPlum 4\"/>" + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"HP Neoview\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Informix Dynamic Server 10\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Informix Dynamic Server 11\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE
                + "<Database name=\"Informix Dynamic Server 2000\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Informix XPS 8.4\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Informix XPS 8.5\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MaxDB 7.7\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS Access 2002\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS Access 2003\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS Access 2007\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS Access 2010\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS Excel 2003\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS Excel 2007\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS Excel 2010\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS SQL Server 2005\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS SQL Server 2008\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS SQL Server 2012\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS SQL Server 2014\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MySQL 5\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Netezza Server\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Netezza Server 4\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Netezza Server 5\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Netezza Server 6\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Netezza Server 7\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"IBM Puredata (Netezza) Server 6\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"IBM Puredata (Netezza) Server 7\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Oracle 10\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Oracle 11\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Oracle 12\"/>"
                + POST_GRE_SQL_LIST + Constants.EOL + TRIPLE_INDENT_SPACE
                + "<Database name=\"Progress OpenEdge 10\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Progress OpenEdge 11\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase ASIQ 12\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase IQ 15\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase IQ 16\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase SQL Anywhere 10\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase SQL Anywhere 11\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase SQL Anywhere 12\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase SQL Anywhere 16\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Teradata 12\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Teradata 13\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Teradata 14\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Teradata 15\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"SAP HANA database 1.0\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"SAP High-Performance Analytic Appliance "
                + "(SAP HANA) 1.0\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Text Files\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"HP Vertica 6.1\"/>"
                + Constants.EOL + DOUBLE_INDENT_SPACE + "</Databases>" + Constants.EOL + SINGLE_INDENT_SPACE + "</NetworkLayer>"

                + Constants.EOL + SINGLE_INDENT_SPACE + "<NetworkLayer name=\"OLE DB\">" + Constants.EOL + DOUBLE_INDENT_SPACE + "<Databases>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS SQL Server 2005\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS SQL Server 2008\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS SQL Server 2012\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"MS SQL Server 2014\"/>"
                + Constants.EOL + DOUBLE_INDENT_SPACE + "</Databases>" + Constants.EOL + SINGLE_INDENT_SPACE + "</NetworkLayer>"

                + Constants.EOL + SINGLE_INDENT_SPACE + "<NetworkLayer name=\"Oracle OCI\">" + Constants.EOL + DOUBLE_INDENT_SPACE + "<Databases>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Oracle 10\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Oracle 11\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Oracle EBS\"/>" 
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Oracle Exadata\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Oracle 12\"/>"
                + Constants.EOL + DOUBLE_INDENT_SPACE + "</Databases>" + Constants.EOL + SINGLE_INDENT_SPACE + "</NetworkLayer>"

                + Constants.EOL + SINGLE_INDENT_SPACE + "<NetworkLayer name=\"Sybase CTL\">" + Constants.EOL + DOUBLE_INDENT_SPACE + "<Databases>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase Adaptive Server 15\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase Adaptive Server Enterprise 15\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase Adaptive Server Enterprise 15.5\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Sybase Adaptive Server Enterprise 16.0\"/>"
                + Constants.EOL + DOUBLE_INDENT_SPACE + "</Databases>" + Constants.EOL + SINGLE_INDENT_SPACE + "</NetworkLayer>"

                + Constants.EOL + SINGLE_INDENT_SPACE + "<NetworkLayer name=\"JCO\">" + Constants.EOL + DOUBLE_INDENT_SPACE + "<Databases>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"SAP ERP 6\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"mySAP ERP 2004\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"SAP R/3 Release 4\"/>"
                + Constants.EOL + DOUBLE_INDENT_SPACE + "</Databases>" + Constants.EOL + SINGLE_INDENT_SPACE + "</NetworkLayer>"

                + Constants.EOL + SINGLE_INDENT_SPACE + "<NetworkLayer name=\"BO OC\">" + Constants.EOL + DOUBLE_INDENT_SPACE + "<Databases>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Text Files\"/>" + Constants.EOL + DOUBLE_INDENT_SPACE + "</Databases>"
                + Constants.EOL + SINGLE_INDENT_SPACE + "</NetworkLayer>"

                + Constants.EOL + SINGLE_INDENT_SPACE + "<NetworkLayer name=\"XML\">" + Constants.EOL + DOUBLE_INDENT_SPACE + "<Databases>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"XML Files\"/>" + Constants.EOL + DOUBLE_INDENT_SPACE + "</Databases>"
                + Constants.EOL + SINGLE_INDENT_SPACE + "</NetworkLayer>"

                + Constants.EOL + SINGLE_INDENT_SPACE + "<NetworkLayer name=\"Web Services\">" + Constants.EOL + DOUBLE_INDENT_SPACE + "<Databases>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Web Services (WSDL 1.1)\"/>"
                + Constants.EOL + DOUBLE_INDENT_SPACE + "</Databases>" + Constants.EOL + SINGLE_INDENT_SPACE + "</NetworkLayer>"

                + Constants.EOL + ODATA_LIST 
                + SINGLE_INDENT_SPACE + "<NetworkLayer name=\"Simba JDBC\">" + Constants.EOL + DOUBLE_INDENT_SPACE + "<Databases>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Salesforce.com\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Amazon Redshift\"/>" + Constants.EOL + DOUBLE_INDENT_SPACE + "</Databases>"
                + Constants.EOL + SINGLE_INDENT_SPACE + "</NetworkLayer>"
                + Constants.EOL + SINGLE_INDENT_SPACE + "<NetworkLayer name=\"Simba ODBC\">" + Constants.EOL + DOUBLE_INDENT_SPACE + "<Databases>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Salesforce.com\"/>"
                + Constants.EOL + TRIPLE_INDENT_SPACE + "<Database name=\"Amazon Redshift\"/>" + Constants.EOL + DOUBLE_INDENT_SPACE + "</Databases>"
                + Constants.EOL + SINGLE_INDENT_SPACE + "</NetworkLayer>"

                + Constants.EOL + "</NetworkLayers>";
    }
}
