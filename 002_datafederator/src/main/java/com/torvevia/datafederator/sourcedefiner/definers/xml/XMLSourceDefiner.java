package com.torvevia.datafederator.sourcedefiner.definers.xml;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.Table;
import com.torvevia.datafederator.sourcedefiner.connection.ConnectionException;
import com.torvevia.datafederator.sourcedefiner.connection.Tuple;
import com.torvevia.datafederator.sourcedefiner.definers.xml.impl.XMLNodeTreeException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.XMLNodeTree;
import com.torvevia.datafederator.sourcedefiner.tools.FileBrowser;

import java.util.List;

/**
 * Allows the definition of data sources of type "XML".
 * 
 * Class Diagram :
 * com.torvevia.datafederator.sourcedefiner.definers.xml.XMLSourceDefiner
 */

public interface XMLSourceDefiner extends DataFederatorSourceDefiner {

    /**
     * Generate the tree of the elements and attributes (nodes) of the xml source.
     * 
     * @throws {@linkplain
     * com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException} sous jacente.
     */
    public void generateElementsAndAttributesTrees() throws DataFederatorSourceDefinerException;

    
    
    /**  Returns the list of trees associated with the given xml file.
    	 */
    public List<XMLNodeTree> getElementsAndAttributesTrees() throws DataFederatorSourceDefinerException;
    
    
    /**
     * Checks and stores the elements and attributes carried to tables made up nodes (elements or attributes) of the xml file.
     * 
     * @parameter selectedPaths the xml paths selected by the user
     * @throws {@linkplain
     * com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException} sous jacente.
     */
    public void selectElementsAndAttributes(String[] selectedPaths) throws XMLNodeTreeException;

    
    
    /** 
     * Select all the elements (from the tree) to generate a table(e.g. customers) for each of them.
     * @throws XMLNodeTreeException 
     */
    public void selectAllElementsAndAttributes() throws XMLNodeTreeException;
    
    
    
    /**
     * Generates {@link Table tables}, replacing any tables that may exist.
     * 
     * @throws {@link DataFederatorSourceDefinerException} sous jacente.
     */
    public void generateTables() throws DataFederatorSourceDefinerException;

    
    
    /**
     * Returns an array of {@link Table tables} created by the
     * {@link XMLSourceDefiner}, or an empty array if the 'xml' source has not
     * been browsed.
     * 
     * @return an array of {@link Table tables} created by the
     * {@link XMLSourceDefiner}
     */
    public Table[] getTables();
    
    
    
    /**
     * Gets the File Browser.
     * @return
     */
    public FileBrowser getFileBrowser();
  

    /**
     * Returns the rows read for the table at the given path; failures surface as
     * ConnectionException rather than source definer exceptions.
     */
    public List<Tuple> getFileContent(String tablePath) throws ConnectionException;

}
