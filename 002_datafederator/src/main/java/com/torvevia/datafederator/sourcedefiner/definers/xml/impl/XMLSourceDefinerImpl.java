package com.torvevia.datafederator.sourcedefiner.definers.xml.impl;

import com.torvevia.datafederator.designer.old.xml.InfoNode;
import com.torvevia.datafederator.designer.old.xml.InfoNodeEnumeration;
import com.torvevia.datafederator.designer.old.xml.SimpleDocumentFactory;
import com.torvevia.datafederator.sourcedefiner.Column;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.ParsingException;
import com.torvevia.datafederator.sourcedefiner.Table;
import com.torvevia.datafederator.sourcedefiner.common.Type;
import com.torvevia.datafederator.sourcedefiner.connection.ConnectionException;
import com.torvevia.datafederator.sourcedefiner.connection.QueryResult;
import com.torvevia.datafederator.sourcedefiner.connection.Tuple;
import com.torvevia.datafederator.sourcedefiner.definers.xml.GenerationMode;
import com.torvevia.datafederator.sourcedefiner.definers.xml.Protocol;
import com.torvevia.datafederator.sourcedefiner.definers.xml.XMLConfiguration;
import com.torvevia.datafederator.sourcedefiner.definers.xml.XMLSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.XMLNodeTree;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.MapperException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.NotSupportedBaseTypeException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl.XMLNodeTreeImpl;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl.XSSchemaManager;
import com.torvevia.datafederator.sourcedefiner.impl.DataFederatorSourceDefinerImpl;
import com.torvevia.datafederator.sourcedefiner.impl.TableImpl;
import com.torvevia.datafederator.sourcedefiner.impl.WDCreatorService;
import com.torvevia.datafederator.sourcedefiner.impl.WDCreatorServiceImpl;
import com.torvevia.datafederator.sourcedefiner.tools.FileBrowser;

import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/** Implementation of the source definer for XML sources. */
public class XMLSourceDefinerImpl extends DataFederatorSourceDefinerImpl
        implements XMLSourceDefiner {
    /** XML definer driver name. */
    private static final String DRIVER_NAME_VALUE = "SAP Business Objects XML Driver";

    /** Driver version. */
    private static final String DRIVER_VERSION_VALUE = "1.0";

    private static final String DRIVER_NAME = "Driver Name";

    private static final String DRIVER_VERSION = "Driver Version";

    /** DTD for the xml_wrapper. */
    private static final String DOCTYPE_SYSTEM = "leselect:dtd/xml_wrapper.dtd";

    /** XSL used to create the wrapper definition. */
    private static final String WD_XSL_PATH = "com/torvevia/datafederator/sourcedefiner/definers/xml/wd.xsl";

    /** Roots. */
    private final static String ELEMENT_ROOTS = "ROOTS";

    private static final String COMMAND_GET_XSD = "getXSD";

    private static final String MESSAGE = "Message";

    private static final String LABEL = "Label";

    /** Schema manager. */
    private XSSchemaManager schemaManager;

    /** Tree like a map for quick access. Convention: both map are side by side. */
    private Map<XMLNodeTreeImpl, Map<String, List<XMLNodeTreeImpl>>> xmlRoots;

    /** File browser for this definer. */
    private FileBrowser fileBrowser;

    private static final String WD_TEMPLATE_FTP = "<!DOCTYPE Wrapper SYSTEM \"leselect:dtd/text_wrapper.dtd\">"
            + "<Wrapper WrapperName=\"TextWrapper\">"
            + "    <Parameters>"
            + "        <Connection"
            + "            protocol=\"{0}\""
            + "            host=\"{1}\""
            + "            port=\"{2}\""
            + "            username=\"{3}\""
            + "            password=\"{4}\""
            + "            />"
            + "        <Table file = \"{5}\" name=\"FILE\">"
            + "            <Column name = \"DATA\" type = \"string\"/>"
            + "        </Table>"
            + "    </Parameters>"
            + "</Wrapper>";

    private static final String WD_TEMPLATE_SMB = "<!DOCTYPE Wrapper SYSTEM \"leselect:dtd/text_wrapper.dtd\">"
            + "<Wrapper WrapperName=\"TextWrapper\">"
            + "    <Parameters>"
            + "        <Connection"
            + "            protocol=\"{0}\""
            + "            host=\"{1}\""
            + "            username=\"{2}\""
            + "            password=\"{3}\""
            + "            />"
            + "        <Table file = \"{4}\" name=\"FILE\">"
            + "            <Column name = \"DATA\" type = \"string\"/>"
            + "        </Table>" + "    </Parameters>" + "</Wrapper>";

    /** Query template sent to the server. */
    private final static String QUERY_TEMPLATE = "select V.DATA from \"{0}\".\"PUBLIC\".\"FILE\" V";

    /** {@inheritDoc} */
    @Override
    public XMLConfiguration getConfiguration() {
        return (XMLConfiguration) super.getConfiguration();
    }

    /** @see DataFederatorSourceDefinerImpl#clearDefiner() */
    @Override
    protected void clearDefiner() {
        super.clearDefiner();
        xmlRoots = null;
        schemaManager = null;
    }

    /**
     * Constructor.
     */
    public XMLSourceDefinerImpl() {
        super(new XMLConfigurationImpl());
    }

    /** {@inheritDoc} */
    @Override
    protected TableImpl createNewTable() {
        return new XMLTableImpl(this);
    }

    /** {@inheritDoc} */
    @Override
    protected String createWDFile() throws DataFederatorSourceDefinerException {
        Document doc = null;
        try {
            doc = SimpleDocumentFactory.newDocument();
        } catch (ParserConfigurationException e) {
            throw ParsingException.createParsingException(e);
        }
        // The definer state, including the node trees under ROOTS, goes into a SOURCE element,
        // which the XSL then turns into the wrapper definition.
        exportToDom(doc, doc.createElement("SOURCE"));
        WDCreatorService wdCreator = WDCreatorServiceImpl.getInstance();
        return wdCreator.createWD(doc, WD_XSL_PATH, DOCTYPE_SYSTEM);
    }

    /** {@inheritDoc} */
    @Override
    protected String testSourceConnection()
            throws DataFederatorSourceDefinerException {
        Protocol protocol = getConfiguration().getProtocol();
        // For ftp and smb the remote side is browsed to check that it can be reached. The browser
        // is kept for getFileBrowser, and it is always closed, even when browsing fails.
        if (Protocol.ftp == protocol || Protocol.smb == protocol) {
            FileBrowser fileBrowser = null;
            XMLConfiguration conf = getConfiguration();
            fileBrowser = new FileBrowser(conf.getProtocol(), conf.getHost(),
                    conf.getPort(), conf.getUser(), conf.getPassword(),
                    getQueryServerConnection(), this, getWrapperAddress()
                            .getConnectorName());
            this.fileBrowser = fileBrowser;
            try {
                fileBrowser.open();
                fileBrowser.browse("");
            } finally {
                fileBrowser.close();
            }
        }
        // The ping result is a small XML document with the driver name and version as Message
        // elements.
        try {
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element description = doc.createElement("PingResults");
            doc.appendChild(description);
            addMessage(doc, description, DRIVER_NAME, DRIVER_NAME_VALUE);
            addMessage(doc, description, DRIVER_VERSION, DRIVER_VERSION_VALUE);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer();
            StringWriter xmlOut = new StringWriter();
            StreamResult result = new StreamResult(xmlOut);
            DOMSource source = new DOMSource(doc);
            t.transform(source, result);
            return xmlOut.toString();
        } catch (ParserConfigurationException e) {
            throw ParsingException.createParsingException(e);
        } catch (TransformerException e) {
            throw ParsingException.createParsingException(e);
        }
    }

    @Override
    public void generateElementsAndAttributesTrees()
            throws DataFederatorSourceDefinerException {
        // The schema manager is replaced first, and then every root gets its own name-to-nodes
        // map. If initTree fails part way, xmlRoots holds only the roots that were already done.
        schemaManager = generateElementsAndAttributesTree();
        /* Generate all trees. */
        xmlRoots = new HashMap<XMLNodeTreeImpl, Map<String, List<XMLNodeTreeImpl>>>();
        for (XMLNodeTreeImpl root : schemaManager.getRoots()) {
            Map<String, List<XMLNodeTreeImpl>> nodesByName = new HashMap<String, List<XMLNodeTreeImpl>>();
            try {
                root.initTree(nodesByName);
            } catch (NotSupportedBaseTypeException e) {
                throw XMLNodeTreeException.createTreeInitializationException(e);
            }
            xmlRoots.put(root, nodesByName);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<XMLNodeTree> getElementsAndAttributesTrees()
            throws DataFederatorSourceDefinerException {
        if (xmlRoots == null) {
            throw XMLNodeTreeException.createTreeNotInitializedException();
        }
        List<XMLNodeTreeImpl> nodes = new ArrayList<XMLNodeTreeImpl>();
        nodes.addAll(xmlRoots.keySet());
        // A new list of the roots is returned, so changing it does not change xmlRoots. Its order
        // follows the HashMap.
        return (List<XMLNodeTree>) (List<? extends XMLNodeTree>) nodes;
    }

    /** {@inheritDoc} */
    @Override
    public void selectElementsAndAttributes(String paths[])
            throws XMLNodeTreeException {
        if (xmlRoots == null) {
            throw XMLNodeTreeException.createTreeNotInitializedException();
        }
        // Paths are grouped by the element path without its final attribute. A path with no
        // attribute still adds an empty list, and tagSelection reads that empty list as "select
        // all attributes and PCDATA".
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        /* Parse paths and put the result in map. */
        SimplePathImpl[] sPaths = new SimplePathImpl[paths.length];
        for (int i = 0; i < paths.length; i++) {
            sPaths[i] = new SimplePathImpl(paths[i]);
            String path = sPaths[i].getPathWithoutAttribute();
            String attribute = sPaths[i].getFinalChild();
            List<String> valueList = map.get(path);
            if (valueList == null) {
                valueList = new ArrayList<String>();
                map.put(path, valueList);
            }
            if (attribute != null) {
                valueList.add(attribute);
            }
        }
        /* Select all elements or attributes specified in each path. */
        for (String path : map.keySet()) {
            /* Find the right tree. */
            SimplePath keyPath = new SimplePathImpl(path);
            XMLNodeTreeImpl root = getCorrespondingRoot(keyPath);
            if (root == null) {
                throw XMLNodeTreeException.createPathNotFoundException(path);
            }
            /* Tag selection */
            try {
                tagSelection(root, keyPath.getChild(), map.get(path));
            } catch (XMLNodeTreeException e) {
                this.unselectAll(root);
                throw e;
            }
        }
    }

    /**
     * Unselect all nodes and attributes of a tree.
     *
     * @param tree
     *            the tree to unselect.
     */
    private void unselectAll(XMLNodeTreeImpl tree) {
        tree.setSelected(false);
        tree.setPCDATASelected(false);
        XMLNodeTreeImpl[] children = tree.getXMLAttributesChildNodes();
        for (XMLNodeTreeImpl child : children) {
            unselectAll(child);
        }
        children = tree.getXMLElementChildNodes();
        for (XMLNodeTreeImpl child : children) {
            unselectAll(child);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void generateTables() throws DataFederatorSourceDefinerException {
        // This requires that the trees have already been generated or imported; if they have not,
        // xmlRoots is null and this throws NullPointerException.
        // Clear all tables.
        clearTables();
        for (XMLNodeTreeImpl root : xmlRoots.keySet()) {
            generateTablesSchemas(root);
        }
    }

    /**
     * Get a created root by its name.
     *
     * @param rootName
     *            the name of the root
     *
     * @return the root the root
     */
    /* package */XMLNodeTreeImpl getRootByName(String rootName) {
        for (XMLNodeTreeImpl root : xmlRoots.keySet()) {
            if (root.getName().equals(rootName)) {
                return root;
            }
        }
        return null;
    }

    /**
     * Generate the element and attribute trees associated with the data source.
     *
     * @return list of element and attribute trees.
     * @throws DataFederatorSourceDefinerException
     *             DataFederatorSourceDefinerException
     */
    private XSSchemaManager generateElementsAndAttributesTree()
            throws DataFederatorSourceDefinerException {
        // Any earlier deployment is undeployed before the connector is deployed again, so the XSD
        // is read from a fresh deployment that matches the current configuration.
        String connectorName = getWrapperAddress().getConnectorName();
        /* Undeploy if previously deployed. */
        undeploy(connectorName);
        /* Deploy. */
        executeDeploy(connectorName, true, null);
        /* Query the XSD. */
        String[] params = { getWrapperAddress().getConnectorName(),
                COMMAND_GET_XSD };
        // Only the first column of the first tuple is read. An empty result makes get(0) throw
        // IndexOutOfBoundsException.
        List<Tuple> results = executeConnectorCommandQuery(params);
        Tuple tuple = results.get(0);
        String schemaString = (String) tuple.getValue(0);
        /* Throws exception as appropriate */
        validateSchemaString(schemaString);

        XSSchemaManager xsm = null;
        try {
            xsm = new XSSchemaManager(0, schemaString, null);
        } catch (XmlPullParserException e) {
            throw XMLConfigurationException.createXSDException(e);
        } catch (MapperException e) {
            throw XMLConfigurationException.createXSDException(e);
        } catch (SAXException e) {
            throw XMLConfigurationException.createXSDException(e);
        } catch (ParserConfigurationException e) {
            throw XMLConfigurationException.createXSDException(e);
        }
        // A schema that parses but declares no root element is rejected here, so the rest of the
        // class can count on at least one root.
        if (xsm != null) {
            if (xsm.getRoots().size() == 0) {
                throw XMLConfigurationException.createXSDExceptionNoRoot();
            }
        }
        return xsm;
    }

    /**
     * Verify that the XSD is valid else throws an exception
     *
     * @param schemaString
     *            the xsd
     * @throws XMLConfigurationException
     */
    private void validateSchemaString(String schemaString)
            throws XMLConfigurationException {
        /* Throw an exception at runtime if the schema editor throws an exception */
        if (schemaString.toLowerCase(Locale.ENGLISH).startsWith("<error")) {
            Throwable t = new Throwable(schemaString.substring(7, schemaString
                    .length() - 8));
            throw XMLConfigurationException.createXSDException(t);
        }
    }

    /**
     * Find the tree associated with a non-terminal part of a path. Such part
     * corresponds to a root since the path is given from the root to the
     * terminal part.
     *
     * @param nonTerminalPath
     *            path without the terminal part.
     *
     * @return the root (tree) containing the searched path.
     */
    private XMLNodeTreeImpl getCorrespondingRoot(SimplePath nonTerminalPath) {
        for (XMLNodeTreeImpl root : xmlRoots.keySet()) {
            if (root.getName().equals(nonTerminalPath.getName())) {
                return root;
            }
        }
        return null;
    }

    /**
     * Scan a tree to find a terminal path. The search continues deeply into the
     * tree, following the path. Selection is tagged with the convention that
     * tagging a leaf also tag its parent. Then selecting a table consists in
     * tagging the root and visiting every leaf to tag parent-child nodes.
     *
     * @param node
     *            the tree to tag.
     * @param path
     *            the remaining path to follow.
     * @param attributes
     *            the attributes to tag.
     *
     * @throws XMLNodeTreeException
     *             when attributes cannot be found.
     */
    private void tagSelection(XMLNodeTreeImpl node, SimplePath path,
            List<String> attributes) throws XMLNodeTreeException {

        if (path != null) {
            /* While the path is not null, look for the next child. */
            String name = path.getName();
            XMLNodeTreeImpl[] children = node.getXMLElementChildNodes();
            boolean foundPath = false;
            for (XMLNodeTreeImpl child : children) {
                if (child.getName().equals(name)) {
                    /* Look for the next part of the path. */
                    tagSelection(child, path.getChild(), attributes);
                    foundPath = true;
                }
            }
            if (!foundPath) {
                String invalidPath = node.getPath() + "/" + name;
                throw XMLNodeTreeException
                        .createPathNotFoundException(invalidPath);
            }
        } else {
            /* Once the leaf is reached tag the node. */

            if (node.isComplex()) {
                /* If complex type. They have only children nodes. */
                node.setSelected(true);
                XMLNodeTreeImpl[] children = node.getAttributes();
                // An empty list means select everything: all attributes, plus PCDATA when the node
                // has any.
                if (attributes.size() == 0) {
                    /*
                     * If the attribute list is empty, select all the
                     * attributes: #ALL
                     */
                    for (XMLNodeTreeImpl child : children) {
                        child.setSelected(true);
                    }
                    /* All the element attributes have been tagged */
                    if (node.hasPCDATA()) {
                        node.setPCDATASelected(true);
                    }
                } else {
                    /* Else, find each of the corresponding children. */
                    for (XMLNodeTreeImpl child : children) {
                        if (attributes.contains(child.getName())) {
                            child.setSelected(true);
                            /* remove the child visited */
                            attributes.remove(child.getName());
                        }
                    }
                    /*
                     * If it remains an item in the attribute list labeled
                     * ##PCDATA##, it is a PCDATA
                     */
                    if (attributes.contains("##PCDATA##")
                            && node.hasPCDATA()) {
                        node.setPCDATASelected(true);
                        attributes.remove("##PCDATA##");

                    }
                    /*
                     * If (again) the list is not empty, an attribute is unknown
                     */
                    if (attributes.size() > 0) {
                        String invalidPath = node.getPath();
                        throw XMLNodeTreeException
                                .createPathNotFoundException(invalidPath + "/"
                                        + attributes.get(0));
                    }
                }
            } else {
                /*
                 * A simple element is selected through its parent: if this
                 * simple element is selected, then select its parent!
                 */
                if (node.getParent() != null) {
                    node.getParent().setSelected(true);
                    node.setSelected(true);
                }
            }
        }
    }

    /**
     * Generate one table per concept name found in the tree.
     *
     * @param root
     *            the tree.
     */
    private void generateTablesSchemas(XMLNodeTreeImpl root) {
        Set<String> set = xmlRoots.get(root).keySet();
        for (Iterator<String> it = set.iterator(); it.hasNext();) {
            String conceptName = it.next();
            // Create the associated table.
            XMLTableImpl selTable = (XMLTableImpl) createNewTable();
            selTable.setName(conceptName);
            selTable.setRootName(root.getName());
            selTable.setVertexName(conceptName);
            List<Selection> selections = getSelections(root, conceptName, false);
            // A concept name with no selected complex node gives no table.
            if (selections.size() > 0) {
                GenerationMode genMode = getConfiguration()
                        .getGenerationMode();
                /*
                 * Update the table schema considering the parents of the
                 * element.
                 */
                updateTableSchema(selections, selTable, genMode);
                addTable(selTable);
            }
        }
    }

    /**
     * Get the selections under a specific node in a tree. Each list maybe be
     * merged afterward.
     *
     * @param root
     *            the root.
     * @param tableName
     *            the name of the nodes to find corresponding selections in
     *            the tree.
     * @param generated
     *            <code>true</code> to show generated table
     *            <code>false</code> otherwise.
     *
     * @return a list of partial selections under a given node.
     */
    List<Selection> getSelections(XMLNodeTreeImpl root, String tableName,
            boolean generated) {
        List<Selection> selections = new ArrayList<Selection>();
        // Look up the nodes with this name in the map.
        List<XMLNodeTreeImpl> blocks = xmlRoots.get(root).get(tableName);
        if (blocks != null) {
            for (int i = 0; i < blocks.size(); i++) {
                XMLNodeTreeImpl item = blocks.get(i);
                Selection sel = getSelection(item, generated, null);
                if (sel != null) {
                    selections.add(sel);
                }
            }
            return selections;
        }
        return selections;
    }

    /**
     * Create a partial selection for an element of the root.
     *
     * @param block
     *            the element to create a partial selection.
     * @param generated
     *            <code>true</code> to show generated nodes,
     *            <code>false</code> otherwise.
     * @param filter
     *            unused.
     *
     * @return a partial selection, or <code>null</code> if the block is not a
     *         selected complex element.
     */
    private Selection getSelection(XMLNodeTreeImpl block, boolean generated,
            List<String> filter) {
        List<XMLNodeTreeImpl> ancestorsChecked = new ArrayList<XMLNodeTreeImpl>();
        List<XMLNodeTreeImpl> parentsChecked = new ArrayList<XMLNodeTreeImpl>();
        /*
         * Important part, if the block after selection is an attribute item,
         * don't create a block in the XMLSourceDefinerImpl because it is not a
         * concept, so nothing will be created.
         */
        if (block.isSelected() && !block.isAttribute() && block.isComplex()) {
            /* Now compute ancestors if any. */
            XMLNodeTreeImpl ancestor = block.getParent();
            int i = 0;
            /* Node root is reached when parent is null */
            boolean rootReached = ancestor != null;
            while (rootReached) {
                if (ancestor.isSelected() && !generated) {
                    /* Add the ancestor; the first one is the parent. */
                    ancestorsChecked.add(ancestor);
                    if (i == 0) {
                        parentsChecked.add(ancestor);
                    }
                }
                ancestor = ancestor.getParent();
                i++;
                /* Root is reached when parent is null */
                rootReached = ancestor != null;
            }
            int ai;

            // Now computes attributes (remain the same for normal or
            // de-normalized models).
            List<XMLNodeTreeImpl> atts = new ArrayList<XMLNodeTreeImpl>();
            XMLNodeTreeImpl[] list = block.getAttributes();

            if (list != null) {
                for (ai = 0; ai < list.length; ai++) {
                    XMLNodeTreeImpl att = list[ai];
                    if (att.isSelected() && !generated) {
                        atts.add(att);
                    }
                }
            }
            Selection sel = new Selection(block, parentsChecked,
                    ancestorsChecked, atts, block.isPCDATASelected());
            return sel;
        }

        return null;

    }

    /**
     * Compute the schema of the table with respect to the partial selections.
     *
     * @param selections
     *            the list of partial sub-selections under each parent table.
     * @param selTable
     *            the new table.
     * @param mode
     *            generation mode: <code>normalized</code> or
     *            <code>de-normalized</code>.
     */
    private void updateTableSchema(List<Selection> selections,
            XMLTableImpl selTable, GenerationMode mode) {
        int si;
        selections.size();
        XMLColumnImpl[] colsTab = selTable.getColumns();
        List<XMLColumnImpl> cols = new ArrayList<XMLColumnImpl>();
        for (XMLColumnImpl col : colsTab) {
            cols.add(col);
        }
        // Columns start from the table's existing columns and are matched by name with case
        // ignored, so an attribute that differs only in case from an existing column does not get
        // a new column.
        List<Column> removedForeignKeys = new ArrayList<Column>();
        /* First look for the columns, verify if they already exist */
        for (si = 0; si < selections.size(); si++) {
            Selection sel = selections.get(si);
            // Add first the attributes to the table.
            List<XMLNodeTreeImpl> atts = sel.getAttributes();
            if (atts != null) {
                for (int j = 0; j < atts.size(); j++) {
                    XMLNodeTreeImpl item = atts.get(j);
                    boolean found = false;
                    for (int k = 0; k < cols.size(); k++) {
                        XMLColumnImpl itemk = cols.get(k);
                        if (itemk.getName().equalsIgnoreCase(item.getName())) {
                            found = true;
                        }
                        if (itemk.belongsToForeignKey()) {
                            removedForeignKeys.add(itemk);
                        }
                    }
                    if (!found) {
                        // Creates the column.
                        XMLColumnImpl column = selTable.createColumn();
                        column.setName(item.getName());
                        column.setType(Type.STRING);
                        column.setSize(255);
                        selTable.setColumn(column);
                    }
                }
            }
            // Add the PCDATA column if the node value is selected.
            if (sel.isPCDATASelected()) {
                boolean found = false;
                for (int k = 0; k < cols.size(); k++) {
                    XMLColumnImpl itemk = cols.get(k);
                    if (itemk.getName().equalsIgnoreCase("PCDATA")) {
                        found = true;
                    }
                    if (itemk.belongsToForeignKey()) {
                        removedForeignKeys.add(itemk);
                    }
                }
                if (!found) {
                    // Creates the column.
                    XMLColumnImpl column = selTable.createColumn();
                    column.setName("PCDATA");
                    column.setType(Type.STRING);
                    column.setSize(255);
                    selTable.setColumn(column);
                }
            }
        }

        // The name of the primary key column is chosen by adding zeros until it no longer clashes
        // with a column that is not a key. For example, if a plain column is called xs_ID, the key
        // becomes xs_ID0.
        String proposedId = "xs_ID";
        String attKey = getPrimaryKeyName(proposedId, selTable);
        Column pk = selTable.getColumnByName(attKey);
        while (pk != null && !pk.isPartOfPrimaryKey()) {
            proposedId += "0";
            attKey = getPrimaryKeyName(proposedId, selTable);
            pk = selTable.getColumnByName(attKey);
        }
        // A key column is created only when no existing primary-key column already has the chosen
        // name.
        if (pk == null || !pk.isPartOfPrimaryKey()) {
            // Create a primary key attribute
            XMLColumnImpl att = new XMLColumnImpl();
            att.setName(attKey);
            att.setType(Type.STRING);
            att.setPrimaryKey(true);
            att.setSize(255);
            selTable.setColumn(att);
            cols.add(att);
        }
        Map<String, String> foreignKeyAdded = new HashMap<String, String>();
        for (si = 0; si < selections.size(); si++) {
            Selection sel = selections.get(si);

            // Parents in normalized mode, all ancestors otherwise.
            List<XMLNodeTreeImpl> blocks = null;
            if (mode == GenerationMode.normalized) {
                blocks = sel.getParents();
            } else {
                blocks = sel.getAncestors();
            }
            XMLNodeTreeImpl currentVertex = sel.getSelection();

            XMLNodeTreeImpl realParent = currentVertex.getParent();
            for (int bi = 0; bi < blocks.size(); bi++) {
                // Information about if it is an ancestor or a parent.
                XMLNodeTreeImpl item = blocks.get(bi);
                String parent = item.getName();
                String fKeyName = getForeignKeyName(item.getName() + "_ID",
                        selTable);

                XMLColumnImpl old = getFKAlreadyExist(parent, cols);
                // An existing foreign key to the same ancestor name is kept rather than added
                // again. It is downgraded from "parent:" to "ancestor:" when this selection's real
                // parent is a different node with that name.
                if (old != null) {
                    // If there are two foreign keys with same name, keep the
                    // first one.
                    String oldFK = old.getForeignKeyName();
                    if (oldFK.startsWith("parent") && !item.equals(realParent)) {
                        old.setForeignKey("ancestor:" + parent);
                    }
                } else {
                    // create the column corresponding to the foreignKeyID
                    // pointing to the parents class.
                    XMLColumnImpl col = selTable.createColumn();
                    col.setName(fKeyName);
                    col.setType(Type.STRING);
                    col.setSize(255);
                    String projCols = getProjectableColumns(currentVertex, item);
                    col.setProjectableColumns(projCols);

                    // Mark whether the key points to the direct parent or to
                    // another ancestor.
                    if (!item.equals(realParent)) {
                        // The foreign key is stored as "kind:name". getFKAlreadyExist splits it on
                        // the first colon, so element names must not be read as containing the
                        // prefix.
                        col.setForeignKey("ancestor:" + parent);
                    } else {
                        col.setForeignKey("parent:" + parent);
                    }
                    foreignKeyAdded.put(fKeyName, fKeyName);
                    cols.add(col);
                    selTable.setColumn(col);
                }
            }
        }

        for (int i = 0; i < removedForeignKeys.size(); i++) {
            Column atti = removedForeignKeys.get(i);
            if (!cols.contains(atti)) {
                cols.remove(atti);
            }
        }

        // A URL that uses ';', '*' or '?' can match several files, so each row also needs a
        // file_ID key to tell which file it came from.
        if (isXMLFileNameUsePatterns()) {
            String proposedFileId = getFileIdAttributeName(selTable);
            // create the column corresponding to the attribute if it is used.
            XMLColumnImpl col = selTable.createColumn();
            col.setName(proposedFileId);
            col.setType(Type.STRING);
            col.setSize(255);
            col.setPrimaryKey(true);
            col.setPropertySystem("fileId");
            selTable.setColumn(col);
            cols.add(col);
        }
    }

    /**
     * Indicates if the xml url is using patterns.
     *
     * @return true if pattern used.
     */
    private boolean isXMLFileNameUsePatterns() {
        String xmlUrl = getConfiguration().getXMLURL();
        if (xmlUrl == null) {
            return false;
        }
        boolean usePatterns = false;
        if (xmlUrl != null && xmlUrl.length() > 0) {
            usePatterns = !Pattern.matches("[^;*?]*", xmlUrl);
        }
        return usePatterns;
    }

    /**
     * Gives a name that is not used for the attribute corresponding to indicate
     * if the url has been used.
     *
     * @param table
     *            the table being built.
     *
     * @return name.
     */
    private String getFileIdAttributeName(XMLTableImpl table) {
        Column found;
        String proposedName = "file_ID";
        found = null;
        // Zeros are added until the name is free: file_ID, then file_ID0, then file_ID00, and so
        // on.
        while ((found = table.getColumnByName(proposedName)) != null) {
            proposedName += "0";
        }
        return proposedName;
    }

    /**
     * Produces a semicolon-separated list of columns which enable a pseudo
     * projection.
     *
     * @param from
     *            current vertex
     * @param to
     *            parent vertex.
     * @return list of columns in the projection.
     */
    private String getProjectableColumns(XMLNodeTreeImpl from, XMLNodeTreeImpl to) {

        // Find the child of the target vertex on the way up from the current vertex.
        XMLNodeTreeImpl parent = from.getParent();
        XMLNodeTreeImpl child = from;

        while ((parent != null) && !parent.equals(to)) {
            child = parent;
            parent = parent.getParent();
        }

        String[] cols = child.getSProjectableColumns();
        StringBuffer sb = new StringBuffer();
        if (cols != null) {
            for (int i = 0; i < cols.length; i++) {
                sb.append(cols[i]);
                if (i < cols.length - 1) {
                    sb.append(";");
                }
            }
        }
        return sb.toString();

    }

    /**
     * Find a column that is already a foreign key to the given ancestor.
     *
     * @param ancestorName
     *            the ancestor of the currentVertex
     * @param cols
     *            the columns we have.
     * @return the existing foreign key column, or <code>null</code>.
     */
    private XMLColumnImpl getFKAlreadyExist(String ancestorName,
            List<XMLColumnImpl> cols) {
        for (int i = 0; i < cols.size(); i++) {
            XMLColumnImpl item = cols.get(i);
            String isFk = item.getForeignKeyName();
            if (isFk != null) {
                int index = isFk.indexOf(":");
                // index > 1 requires a prefix of at least two characters before the colon. The
                // text after the first colon is compared with the ancestor name.
                if (index > 1) {
                    isFk = isFk.substring(index + 1);
                    if (isFk.equals(ancestorName)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * change pk until found a name that is not already in table.
     *
     * @param keyName
     *            name of the attribute being added.
     * @param table
     *            the table being built.
     *
     * @return name.
     */
    private String getPrimaryKeyName(String keyName, XMLTableImpl table) {
        Column col = table.getColumnByName(keyName);
        if (col != null) {
            if (col.isPartOfPrimaryKey()) {
                return keyName;
            }
            // A name taken by a column that is not a key gets a zero appended, and the check
            // repeats. A name that is already a primary key is reused as it is.
            return getPrimaryKeyName(keyName + "0", table);
        }
        return keyName;
    }

    /**
     * change FK until found a name that is not already in table.
     *
     * @param keyName
     *            name of the attribute being added.
     * @param table
     *            the table being built.
     *
     * @return name.
     */
    private String getForeignKeyName(String keyName, XMLTableImpl table) {
        XMLColumnImpl col = (XMLColumnImpl) table.getColumnByName(keyName);
        if (col != null) {
            if (col.belongsToForeignKey()) {
                return keyName;
            }
            // The same rule applies to foreign keys: a name that is already a foreign key is
            // reused, and any other clash adds a zero.
            return getForeignKeyName(keyName + "0", table);
        }
        return keyName;
    }

    /** {@inheritDoc} */
    @Override
    public void selectAllElementsAndAttributes() throws XMLNodeTreeException {
        if (xmlRoots == null) {
            throw XMLNodeTreeException.createTreeNotInitializedException();
        }
        for (XMLNodeTreeImpl root : xmlRoots.keySet()) {
            tagAllElementsAndAttributes(root);
        }
    }

    /**
     * Tag all elements on a dedicated tree.
     *
     * @param node
     *            the tree to tag.
     *
     * @throws XMLNodeTreeException
     *             thrown when initialization of the tree is failed.
     */
    private void tagAllElementsAndAttributes(XMLNodeTreeImpl node)
            throws XMLNodeTreeException {
        node.setSelected(true);
        // Attributes never get PCDATA selected; only elements with PCDATA do.
        if (!node.isAttribute() && node.hasPCDATA()) {
            node.setPCDATASelected(true);
        }
        XMLNodeTreeImpl[] children = null;
        try {
            children = node.getChildNodes();
        } catch (NotSupportedBaseTypeException e) {
            throw XMLNodeTreeException.createTreeInitializationException(e);
        }
        if (children != null) {
            for (XMLNodeTreeImpl child : children) {
                tagAllElementsAndAttributes(child);
            }
        }
        if (node.getAttributes() != null) {
            for (XMLNodeTreeImpl child : node.getAttributes()) {
                tagAllElementsAndAttributes(child);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void exportToDom(Document doc, Element element) {
        super.exportToDom(doc, element);

        if (xmlRoots != null) {
            Element roots = doc.createElement(ELEMENT_ROOTS);
            element.appendChild(roots);
            for (XMLNodeTreeImpl root : xmlRoots.keySet()) {
                root.exportToDom(doc, roots);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void importInfoNode(InfoNode info) {
        super.importInfoNode(info);
        // Only the first ROOTS element is read. The name maps are rebuilt from the imported nodes
        // because only the trees themselves are stored in the export.
        InfoNodeEnumeration lotEnum = info.getElements(ELEMENT_ROOTS);
        if (lotEnum.hasMoreElements()) {
            xmlRoots = new HashMap<XMLNodeTreeImpl, Map<String, List<XMLNodeTreeImpl>>>();
            InfoNode lotInfo = lotEnum.nextElement();
            InfoNodeEnumeration ts = lotInfo
                    .getElements("XMLNODE");
            while (ts.hasMoreElements()) {
                InfoNode tableInfo = ts.nextElement();
                // Each imported XMLNODE is a separate root tree with its own name map.
                XMLNodeTreeImpl node = createXMLNodeTreeImpl();
                node.importInfoNode(tableInfo);
                Map<String, List<XMLNodeTreeImpl>> mapByName = new HashMap<String, List<XMLNodeTreeImpl>>();
                createMapByName(mapByName, node);
                xmlRoots.put(node, mapByName);
            }
        }
    }

    /**
     * Create an instance of XMLNodeTreeImpl.
     *
     * @return a new node.
     */
    private XMLNodeTreeImpl createXMLNodeTreeImpl() {
        return new XMLNodeTreeImpl();
    }

    /**
     * Every element and attribute in the tree is indexed by name, so nodes that share a name end
     * up in one list, which later becomes one table.
     */
    private void createMapByName(Map<String, List<XMLNodeTreeImpl>> map,
            XMLNodeTreeImpl node) {
        List<XMLNodeTreeImpl> nodes = map.get(node.getName());
        if (nodes == null) {
            nodes = new ArrayList<XMLNodeTreeImpl>();
            map.put(node.getName(), nodes);
        }
        nodes.add(node);
        // If getChildNodes fails, children keeps the empty array, so the walk still goes on to the
        // attributes.
        XMLNodeTreeImpl[] children = new XMLNodeTreeImpl[0];
        try {
            children = node.getChildNodes();
        } catch (NotSupportedBaseTypeException e) {
            // Should not happen here since we create the definer from an info
            // node
            e.printStackTrace();
        }
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                createMapByName(map, children[i]);
            }
        }
        children = node.getAttributes();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                createMapByName(map, children[i]);
            }
        }

    }

    /**
     * Add a message to the DOM root element.
     *
     * @param doc
     *            the XML document.
     * @param desc
     *            root document.
     * @param label
     *            label of the parameter.
     * @param data
     *            value of the parameter.
     */
    private void addMessage(Document doc, Element desc, String label,
            String data) {
        Element parameter = doc.createElement(MESSAGE);
        parameter.setAttribute(LABEL, label);
        parameter.appendChild(doc.createTextNode(data));
        desc.appendChild(parameter);
    }

    /** {@inheritDoc} */
    @Override
    public Table[] getTables() {
        return super.getTables();
    }

    /** {@inheritDoc} */
    @Override
    public FileBrowser getFileBrowser() {
        return fileBrowser;
    }

    @Override
    public List<Tuple> getFileContent(String fileName) throws ConnectionException {
        String deployString;
        /*
         * This method requires an assertion: the connection has been
         * successfully tested.
         */
        XMLConfiguration xmlconfiguration = getConfiguration();
        Protocol protocol = xmlconfiguration.getProtocol();
        String protocolName = protocol.name();
        String userName = xmlconfiguration.getUser();
        String password = xmlconfiguration.getPassword();
        String hostName = xmlconfiguration.getHost();
        String port = xmlconfiguration.getPort();
        /* Creating the deployment informations. */
        deployString = "";
        if (Protocol.ftp.equals(protocol)) {
            // The argument order must match the placeholders of the FTP template: {0} protocol,
            // {1} host, {2} port, {3} user, {4} password, {5} file. Every value is escaped first
            // because MessageFormat pastes it straight into a double-quoted attribute of the
            // wrapper definition.
            Object[] args = {
                    escapeAttributeValue(protocolName),
                    escapeAttributeValue(hostName),
                    (port == null) ? "" : escapeAttributeValue(port),
                    (userName == null) ? "" : escapeAttributeValue(userName),
                    (password == null) ? "" : escapeAttributeValue(password),
                    escapeAttributeValue(fileName)
            };
            deployString = MessageFormat.format(WD_TEMPLATE_FTP, args);
        } else if (Protocol.smb.equals(protocol)) {
            // The SMB template has no port, so the indices shift: {0} protocol, {1} host, {2}
            // user, {3} password, {4} file. Keep this array in step with the template if either
            // one changes.
            Object[] args = {
                    escapeAttributeValue(protocolName),
                    escapeAttributeValue(hostName),
                    (userName == null) ? "" : escapeAttributeValue(userName),
                    (password == null) ? "" : escapeAttributeValue(password),
                    escapeAttributeValue(fileName)
            };
            deployString = MessageFormat.format(WD_TEMPLATE_SMB, args);
        }
        // For a protocol other than ftp or smb, deployString stays empty and that empty definition
        // is what gets deployed.
        deploy(getWrapperAddress().getConnectorName(), deployString, false,
                null);
        Object[] args = {
            getWrapperAddress().getConnectorName()
        };
        // The connector name fills {0} and ends up as a double-quoted catalog name in the query.
        String viewQuery = MessageFormat.format(QUERY_TEMPLATE, args);
        /* Getting results. */
        try {
            QueryResult qr = getQueryServerConnection()
                    .getQueryResult(viewQuery);
            List<Tuple> list = qr.getResults();

            return list;
        } finally {
            /* Wipe out deployment. */
            undeploy(getWrapperAddress().getConnectorName());
        }
    }

    /**
     * Encode a value for use inside a double-quoted XML attribute.
     *
     * @param value
     *            the raw value.
     * @return the encoded value, or <code>null</code> if value is null.
     */
    private static String escapeAttributeValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
